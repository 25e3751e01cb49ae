/*
 * Shows one point on a map with a pin, centred and zoomed fully in. onCreate first binds the
 * activity to the map manager held by the application's location manager, then adds itself to the
 * shared running-contexts list, finds the map view and places the point. The point arrives as
 * decimal-degree strings in the "lati" and "longi" intent extras. The options menu matches the one
 * in SignInUser, and onDestroy takes the activity off the running-contexts list again.
 */
package com.pelvivo.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.data.MyApp;
import com.pelvivo.data.MyOverlay;

public class SignInMap extends MapActivity
{
	BMapManager mBMapMan;
	private MapView mapView;
	private MapController mapController;
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setContentView(R.layout.sign_in_map);
		// Runs before InstanceView, so the map view found there belongs to an activity already
		// initialised with the application's shared map manager.
		super.initMapActivity(((MyApp) getApplication()).getLocationManager().bMapManager);
		// Paired with the remove in onDestroy.
		ApplicationManager.runningContexts.add(this);
		InstanceView();
		InitView();
	}
	
	private void InstanceView()
	{
		mapView = (MapView) findViewById(R.sign_in_map_id.bmapsView);
		mapController = mapView.getController();
	}
	
	private void InitView()
	{
		mapView.setTraffic(true);
		mapView.setBuiltInZoomControls(true);
		// Degrees are scaled to integer micro-degrees and truncated: "31.2304" gives 31230400. If
		// either extra is missing, parseDouble throws, so callers must always supply both.
		GeoPoint point = new GeoPoint((int) (Double.parseDouble(getIntent().getStringExtra("lati")) * 1E6), 
									  (int) (Double.parseDouble(getIntent().getStringExtra("longi")) * 1E6));
		// The overlay draws the pin_venue bitmap at the same point that the map is then centred
		// on.
		mapView.getOverlays().add(new MyOverlay(point, BitmapFactory.decodeResource(getResources(), R.drawable.pin_venue)));
		mapController.setCenter(point);
		mapController.setZoom(mapView.getMaxZoomLevel());
	}
	
	@Override 
	public  void onDestroy(){ 
		ApplicationManager.runningContexts.remove(this);
		super.onDestroy(); 
	}
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/** -----------------------------------扩展菜单---------------------------------------- */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The profile entry (id 1) is added only when the logged-in user has a positive id.
		// Entries 2 to 4 are always present.
		if (((MyApp)this.getApplication()).getLoginUser().getUserId() > 0)
		{
			menu.add(Menu.NONE , 1, Menu.NONE, "个人资料").setIcon(getResources().getDrawable(R.drawable.own));
		}
		menu.add(Menu.NONE , 2, Menu.NONE, "系统设置").setIcon(getResources().getDrawable(R.drawable.system_set));
		menu.add(Menu.NONE , 3, Menu.NONE, "切换账号").setIcon(getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(Menu.NONE , 4, Menu.NONE, "退出程序").setIcon(getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		ProgressDialog dialog;
		switch(item.getItemId())
		{
			case 1:
				((MyApp) this.getApplication()).setViewUser(null);
				dialog = ProgressDialog.show(SignInMap.this,"","正在加载个人资料...");
				dialog.show();
				final ProgressDialog dialog1 = dialog;
				new Thread()
				{
					public void run()
					{
						SignInMap.this.startActivity(new Intent(SignInMap.this, PersonPage.class));
						dialog1.dismiss();
					}
				}.start();
				break;
			case 2:
				dialog = ProgressDialog.show(SignInMap.this,"","正在进入系统设置页面...");
				dialog.show();
				final ProgressDialog s_dialog = dialog;
				new Thread()
				{
					public void run()
					{
						SignInMap.this.startActivity(new Intent(SignInMap.this,SystemSetManager.class));
						s_dialog.dismiss();
					}
				}.start();
				break;
			case 3:
				dialog = ProgressDialog.show(SignInMap.this,"","正在切换账号重新登录...");
				dialog.show();
				final ProgressDialog p_dialog = dialog;
				new Thread()
				{
					public void run()
					{
						// Login is started before ExitSystem runs, and this activity finishes
						// last.
						SignInMap.this.startActivity(new Intent(SignInMap.this,Login.class));
						ApplicationManager.RemoveListener();
						ApplicationManager.ExitSystem();
						p_dialog.dismiss();
						SignInMap.this.finish();
					}
				}.start();
				break;
			case 4:
				// Exit asks for confirmation first. If RemoveListener or ExitSystem throws, only
				// this activity is finished.
				new AlertDialog.Builder(this)
				 			   .setTitle("退出提示")
				 			   .setMessage("确定要退出应用程序?")
				 			   .setPositiveButton("退出程序", 
				 			    		  new DialogInterface.OnClickListener()
				 			    		  {
				 							  public void onClick(DialogInterface dialogInterface, int which)
				 							  {
				 								  try 
				 								  {
				 									  ApplicationManager.RemoveListener();
				 									  ApplicationManager.ExitSystem();
				 								  } 
				 								  catch (Exception e) 
				 								  {
				 									  SignInMap.this.finish();
				 								  }	  
				 							  }						 
				 			    		  }).setNegativeButton("继续使用", null).show();
				 			   break;
		}
		// Every case, handled or not, returns the superclass result.
		return super.onOptionsItemSelected(item);
	}
	/** -----------------------------------扩展菜单---------------------------------------- */
}
