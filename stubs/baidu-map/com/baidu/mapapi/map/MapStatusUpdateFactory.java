// Stand-in for the Baidu map SDK (com.baidu.mapapi), which is not available: only what Dw.java calls.
package com.baidu.mapapi.map;

public class MapStatusUpdateFactory {

	public static MapStatusUpdate newMapStatus(MapStatus status) {
		return new MapStatusUpdate(status);
	}
}
