// Stand-in for the Baidu map SDK (com.baidu.mapapi), which is not available: only what Dw.java calls.
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor();
	}
}
