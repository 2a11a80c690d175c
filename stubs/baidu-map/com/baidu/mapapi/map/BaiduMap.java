// Stand-in for the Baidu map SDK (com.baidu.mapapi), which is not available: only what Dw.java calls.
// Draws nothing; keeps the map type, the status (centre and zoom) and the overlays it is given.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public static final int MAP_TYPE_NORMAL = 1;

	private int mapType = MAP_TYPE_NORMAL;
	private MapStatus status;
	private final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();

	public void setMapType(int type) {
		mapType = type;
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = update.status;
	}

	public void addOverlay(OverlayOptions options) {
		overlays.add(options);
	}

	public int getMapType() {
		return mapType;
	}

	/** The last status set (null before any). */
	public MapStatus getMapStatus() {
		return status;
	}

	/** The overlays added, in order. */
	public List<OverlayOptions> getOverlays() {
		return overlays;
	}
}
