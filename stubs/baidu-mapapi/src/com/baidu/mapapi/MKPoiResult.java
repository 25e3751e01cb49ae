/* Stand-in for the Baidu map SDK 1.x (com.baidu.mapapi): only the members the app calls. */
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKPoiResult {
    ArrayList<MKPoiInfo> pois = new ArrayList<>();
    ArrayList<MKPoiResult> multi;
    int pageIndex;
    int numPages;

    public ArrayList<MKPoiResult> getMultiPoiResult() {
        return multi;
    }

    public ArrayList<MKPoiInfo> getAllPoi() {
        return pois;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getNumPages() {
        return numPages;
    }
}
