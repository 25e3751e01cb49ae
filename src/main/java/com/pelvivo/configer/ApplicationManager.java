/*
 * Holds app-wide static state: the application object and a list of running activities.
 * RemoveListener tears down the map and location services held by the application's location
 * manager, clears the stored users and then drops the application reference, so myApp must be set
 * before it runs. ExitSystem finishes every registered activity.
 */
package com.pelvivo.configer;

import android.app.Activity;

import com.pelvivo.data.MyApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity管理器，退出所有Activity,清理内存
 */
public class ApplicationManager {

    public static MyApp myApp = null;
    public static List<Activity> runningContexts = new ArrayList<Activity>();

    /**
     * 移除所有的全局监听器
     */
    public static void RemoveListener() // 移除所有监听器与Activity
    {
        if (myApp.getLocationManager().bMapManager != null)// 地图监听器
        {
            myApp.getLocationManager().bMapManager.destroy();
            myApp.getLocationManager().bMapManager = null;
        }
        if (myApp.getLocationManager().mkLocationManager != null)// 定位监听器
        {
            myApp.getLocationManager().mkLocationManager.removeUpdates(myApp
                    .getLocationManager().listener);
            myApp.getLocationManager().mkLocationManager = null;
            myApp.setLocationManager(null);
        }
        myApp.setLoginUser(null);
        myApp.setViewUser(null);
        myApp.setFavUser(null);
        myApp = null;
    }

    /**
     * 程序全部退出
     */
    public static void ExitSystem() {
        for (Activity act : ApplicationManager.runningContexts) {
            act.finish();
        }
        // Assigning a new list after the loop, rather than removing entries inside it, keeps the
        // list unchanged while it is being iterated.
        runningContexts = new ArrayList<Activity>();
    }

}
