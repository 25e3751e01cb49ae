/* Stand-in for the Baidu map SDK 1.x (com.baidu.mapapi): only the members the app calls. */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
    final Context context;
    private final MKLocationManager locationManager;

    public BMapManager(Context context) {
        this.context = context;
        this.locationManager = new MKLocationManager(context);
    }

    public boolean init(String key, Object generalListener) {
        return true;
    }

    public MKLocationManager getLocationManager() {
        return locationManager;
    }

    public boolean start() {
        return true;
    }

    public void destroy() {
    }
}
