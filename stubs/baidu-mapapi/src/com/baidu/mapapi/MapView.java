/* Stand-in for the Baidu map SDK 1.x (com.baidu.mapapi): only the members the app calls. */
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A plain view that keeps the overlays, centre and zoom, draws the overlays and hands a tap to them. */
public class MapView extends View {
    static final int MAX_ZOOM = 18;
    final MapController controller = new MapController();
    private final List<Overlay> overlays = new ArrayList<>();
    private final Projection projection = new Projection(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    /**
     * Does nothing in this stub, whereas the Baidu SDK's MapView shows or hides its live traffic
     * layer.
     */
    public void setTraffic(boolean traffic) {
    }

    /**
     * Also empty here, whereas the SDK's MapView shows or hides its built-in zoom buttons.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public Projection getProjection() {
        return projection;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : new ArrayList<>(overlays)) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
            List<Overlay> copy = new ArrayList<>(overlays);
            for (int i = copy.size() - 1; i >= 0; i--) {
                if (copy.get(i).onTap(point, this)) {
                    break;
                }
            }
            invalidate();
        }
        return true;
    }
}
