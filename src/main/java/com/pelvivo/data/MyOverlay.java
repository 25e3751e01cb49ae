/*
 * Map overlay that draws one bitmap at a fixed geographic point. After setContext supplies a
 * handler, each tap on the map becomes a message for that handler carrying the tapped coordinates.
 */
package com.pelvivo.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Message;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.pelvivo.view.CreateActAddress;

public class MyOverlay extends Overlay {
    private GeoPoint  geoPoint;
    private Bitmap bitmap;
    private CreateActAddress.MyHandler myHandler;
    private Context context;
    Paint paint=new Paint();
    
    public MyOverlay(GeoPoint geoPoint, Bitmap bitmap) {        
    	this.geoPoint = geoPoint;
    	this.bitmap = bitmap;
    }
    
    public void setContext(Context mContext, CreateActAddress.MyHandler mHandler) {        
    	this.context = mContext;
    	this.myHandler=mHandler;
    }
    
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Drawing happens only in the non-shadow pass, with the bitmap's top-left corner at the
		// projected pixel rather than centred on it.
		if(!shadow){
			Point loc=mapView.getProjection().toPixels(geoPoint, null);
			canvas.drawBitmap(bitmap, loc.x, loc.y, paint);
		}
		super.draw(canvas, mapView, shadow);
	}
    
    // 点击地图时把点击位置的经纬度发给handler
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
    	if(this.context != null){
    		Message msg;
    		msg =	myHandler.obtainMessage(1, p);
    		// Coordinates go as integer microdegrees, e.g. a latitude of 39.9 degrees becomes
    		// 39900000 in arg1; the point itself is also in obj, with what set to 1.
    		msg.arg1 = p.getLatitudeE6();
    		msg.arg2 = p.getLongitudeE6();
     		myHandler.sendMessage(msg);   	
    	}
		return super.onTap(p, mapView);
	}
}
