/*
 * Callback contract for map touch events and for supplying a Baidu map GeoPoint when the location
 * changes.
 */
package com.pelvivo.view_interface;

import com.baidu.mapapi.GeoPoint;

public interface OnTouchListener {
	/**
	 * 用户触碰地图的监听者
	 */
	public void onTouch();
	/**
	 * 位置改变时
	 */
	public  GeoPoint onLoationcChanged();
}
