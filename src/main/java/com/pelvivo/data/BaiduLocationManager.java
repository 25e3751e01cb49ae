/*
 * Starts the Baidu map engine and keeps the latest location it reports in the public curr_location
 * field, which other code reads directly and which stays null until the first non-null report
 * arrives.
 */
package com.pelvivo.data;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKLocationManager;

public class BaiduLocationManager {
	private final String key="YOUR_BAIDU_MAP_KEY";
	public BMapManager bMapManager;
	public MKLocationManager mkLocationManager;
	public Location curr_location=null;
	
	public LocationListener listener=new LocationListener(){
		@Override
		public void onLocationChanged(Location location) {
			if(location!=null){
				try {
					curr_location=location;					
				} catch (Exception e) {
					Log.v("LocationListener Exception", e.getMessage());
				}
			}
		}
	};
	
	public BaiduLocationManager(Context context){
		bMapManager = new BMapManager(context); 
		// Calls run in this order: init before getLocationManager, and the listener is registered
		// before start.
		bMapManager.init(key,null); 
		
		mkLocationManager=bMapManager.getLocationManager();
		mkLocationManager.requestLocationUpdates(listener);
		bMapManager.start();
	}
}
