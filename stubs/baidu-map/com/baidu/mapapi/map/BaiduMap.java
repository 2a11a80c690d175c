// Stand-in for the Baidu map SDK (com.baidu.mapapi), which is not available: only what Dw.java calls.
package com.baidu.mapapi.map;

public class BaiduMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public void setMapType(int type) {
	}

	public void setMapStatus(MapStatusUpdate update) {
	}

	public void addOverlay(OverlayOptions options) {
	}
}
