/* Stand-in for the Baidu map SDK 1.x (com.baidu.mapapi): only the members the app calls. */
package com.baidu.mapapi;

public class MKPoiInfo {
    public String name;
    public String address;
    public String phoneNum = "";
    public GeoPoint pt;
    /** 0 a place, 1 a bus stop, 3 a subway station. */
    public int ePoiType;
}
