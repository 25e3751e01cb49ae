/* Stand-in for the Baidu map SDK 1.x (com.baidu.mapapi): only the members the app calls. */
package com.baidu.mapapi;

public class MKAddrInfo {
    public String strAddr;
    public GeoPoint geoPt;
    public MKGeocoderAddressComponent addressComponents = new MKGeocoderAddressComponent();
}
