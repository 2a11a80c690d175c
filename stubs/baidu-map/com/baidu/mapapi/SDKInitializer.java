// Stand-in for the Baidu map SDK (com.baidu.mapapi), which is not available: only what Dw.java calls.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
