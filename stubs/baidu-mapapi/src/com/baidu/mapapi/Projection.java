/* Stand-in for the Baidu map SDK 1.x (com.baidu.mapapi): only the members the app calls. */
package com.baidu.mapapi;

import android.graphics.Point;

/** Maps points to pixels linearly around the view's centre; each zoom level doubles the scale. */
public class Projection {
    private final MapView view;

    Projection(MapView view) {
        this.view = view;
    }

    private double microDegreesPerPixel() {
        return 360e6 / (256.0 * (1 << view.controller.zoom));
    }

    public Point toPixels(GeoPoint point, Point out) {
        Point result = out == null ? new Point() : out;
        double scale = microDegreesPerPixel();
        result.x = view.getWidth() / 2 + (int) Math.round((point.getLongitudeE6() - view.controller.center.getLongitudeE6()) / scale);
        result.y = view.getHeight() / 2 - (int) Math.round((point.getLatitudeE6() - view.controller.center.getLatitudeE6()) / scale);
        return result;
    }

    public GeoPoint fromPixels(int x, int y) {
        double scale = microDegreesPerPixel();
        return new GeoPoint(view.controller.center.getLatitudeE6() - (int) Math.round((y - view.getHeight() / 2) * scale),
                view.controller.center.getLongitudeE6() + (int) Math.round((x - view.getWidth() / 2) * scale));
    }
}
