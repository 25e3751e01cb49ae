/* Stand-in for the Baidu map SDK 1.x (com.baidu.mapapi): only the members the app calls. */
package com.baidu.mapapi;

public class MapController {
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 12;

    public void setCenter(GeoPoint point) {
        center = point;
    }

    public int setZoom(int level) {
        zoom = Math.max(3, Math.min(MapView.MAX_ZOOM, level));
        return zoom;
    }
}
