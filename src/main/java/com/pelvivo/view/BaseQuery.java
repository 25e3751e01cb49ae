/*
 * Runs a map-based search screen where the user picks province, city, county, age range, sex and
 * mood, then posts those choices to the server and opens QueryResult with the reply. onCreate
 * binds the spinners, registers the cascade listeners and queues message 1 to MyHandler, which
 * fills the lists on the main thread and starts a reverse geocode of the last known location. The
 * geocode callback preselects the matching province and city and closes the start-up dialog.
 * queryUserBySelectedInfo sends the request on a worker thread with up to three attempts and
 * reports failures back through MyHandler as toasts.
 */
package com.pelvivo.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.FinalData;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.CommonMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 基本查询
 */
public class BaseQuery extends MapActivity{
	/**
	 * The province, city and county spinners form a cascade: FinalData.citys is indexed by
	 * province position and FinalData.county by province then city position, so their selected
	 * positions must stay in step.
	 */
	private Spinner spProvinces;
	private Spinner spCities;
	private Spinner spCounties;
	private Spinner spAgeRange;
	private Spinner spSexs;
	private Spinner spMoods;

	/**
	 * Shown during start-up and set to null once dismissed, so the geocode callback and the
	 * no-location branch close it only once between them.
	 */
	private ProgressDialog init_dialog = null;
	private MKSearch mkSearch;
	
	
	/**
	 * 初始化listener
	 */
	MKSearchListener currLocationListener = new MKSearchListener() {
		// Runs after mkSearch.reverseGeocode from MyHandler; it closes the start-up dialog whether
		// or not an address came back.
		@Override
		public void onGetAddrResult(MKAddrInfo result, int iError) {
			if (result != null) {
				int pIndex = getSelectProvinceIndex(result.addressComponents.province);
				// Index 0 is the default entry. The city list is replaced and a city picked only
				// when a real province matched; the pick is posted after the province listener's rebuild.
				if (pIndex>0) {//定位的省不是默认项
					spProvinces.setSelection(pIndex,true);
					setSpinnerAdapter(BaseQuery.this, FinalData.citys[pIndex], spCities);
					spCities.post(() -> spCities.setSelection(getSelectCityIndex(result.addressComponents.city,pIndex), true));
				}
			}
			if(init_dialog != null){
				init_dialog.dismiss();
				init_dialog = null;
			}
		}
		// Only reverseGeocode is issued through mkSearch, so the route and POI callbacks are left
		// empty.
		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult res,int error) {
		}
		@Override
		public void onGetPoiResult(MKPoiResult res, int type, int error) {
		}
		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult res,int error) {
		}
		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res,int error) {
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basequery);
		
		// Adds this activity to the shared ApplicationManager.runningContexts list.
		ApplicationManager.runningContexts.add(BaseQuery.this);
		
		LoadView();

		// Must follow LoadView, because the queued message 1 and the listeners read the spinner
		// fields.
		InitView();

		setViewListener();
	}

	/**
	 * 初始化组建
	 */
	public void LoadView(){
		spProvinces = (Spinner)findViewById(R.basequery.spProvinces);
		spCities = (Spinner)findViewById(R.basequery.spCities);
		spCounties = (Spinner)findViewById(R.basequery.spCounties);
		spAgeRange = (Spinner)findViewById(R.basequery.spAgeRange);
		spSexs = (Spinner)findViewById(R.basequery.spSexs);
		spMoods = (Spinner)findViewById(R.basequery.spMoods);
	}

	/**
	 * 初始化组建信息
	 */
	public void InitView(){
		mkSearch = new MKSearch();
		MKSearch.setPoiPageCapacity(20);
		// The listener passed here receives the reverse-geocode result, and the shared BMapManager
		// comes from the application's location manager.
		mkSearch.init(((MyApp)getApplication()).getLocationManager().bMapManager, currLocationListener);

		init_dialog = ProgressDialog.show(BaseQuery.this, "", "正在初始化页面数据...");
		init_dialog.show();

		// Posting message 1 defers filling the spinners until onCreate returns, so setViewListener
		// has already attached the listeners and the first province fill cascades into the city
		// and county lists.
		myHandler = new MyHandler(Looper.myLooper());
		Message message = myHandler.obtainMessage(1, "");
		myHandler.sendMessage(message);
	}

	/**
	 * 查找省下拉列表的默认选择项
	 * @param title 省份名称
	 * @return 选择项的下标
	 */
	private int getSelectProvinceIndex(String title){
		// Scans FinalData.provinces and returns the position of the first entry that the located
		// name contains; with entries {A, B, C} and title "xBy" the loop stops at index 1. An
		// empty title or no match gives 0, the default entry.
		boolean isSelect = false;
		int index = -1;
		if(title.length() > 0){
			//查找省份
			for(String str : FinalData.provinces){
				index++;
				if(title.contains(str)){
					isSelect = true;
					break;
				}
			}
			if(!isSelect){
				index=0;//未匹配则默认选第一项
			}
		}else{
			index = 0;//未匹配则默认选第一项
		}
		return index;
	}

	/**
	 * 查找城市下拉列表的默认选择项
	 * @param title 城市名称
	 * @return 选择项的下标
	 */
	private int getSelectCityIndex(String title,int pindex){
		// Works the same way as the province lookup, but over the city row
		// FinalData.citys[pindex], so pindex must be a valid province position.
		boolean isSelect = false;
		int index = -1;
		if(title.length() > 0){
			String[] cities = FinalData.citys[pindex];
			for(String str : cities){
				index++;
				if(title.contains(str)){
					isSelect = true;
					break;
				}
			}
			if(!isSelect){
				index=0;//未匹配则默认选第一项
			}
		}else{
			index = 0;//未匹配则默认选第一项
		}
		return index;
	}

	/**
	 * 查找区县下拉列表的默认选择项
	 * @param title 区县名称
	 * @return 选择项的下标
	 */
	public int getSelectDistrictIndex(String title,int pindex,int cindex){
		// Unlike the two lookups above, this one needs an exact match, and index is only advanced
		// after the comparison, so the first entry equal to title yields 0, the second 1, and so
		// on.
		boolean isSelect = false;
		int index = 0;
		if(title.length() > 0){
			String[] counties = FinalData.county[pindex][cindex];
			for(String str : counties){
				if(str.equals(title)){
					isSelect = true;
					break;
				}
				index++;
			}
			if(!isSelect){
				index=0;//未匹配则默认选第一项
			}
		}else{
			index = 0;//未匹配则默认选第一项
		}
		return index;
	}

	/**
	 * 设置组件监听事件
	 */
	public void setViewListener(){
		//给省份下拉列表绑定监听，以便选择省时做出相应的城市变化
		spProvinces.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> apapterView, View view,
					int selectIndex, long poistion) {
				// Each province pick replaces the city list, and that in turn fires the city
				// listener below to refill the counties.
				setSpinnerAdapter(BaseQuery.this, FinalData.citys[selectIndex], spCities);
			}
			@Override
			public void onNothingSelected(AdapterView<?> apapterView) {}
		});

		//给城市下拉列表绑定监听，以便选择市时做出相应的区县变化
		spCities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> apapterView, View view,
					int selectIndex, long poistion) {
				// Reads the province position at the time of the event, so it relies on the city
				// adapter having been built from that same province row.
				setSpinnerAdapter(BaseQuery.this,
						FinalData.county[spProvinces.getSelectedItemPosition()][selectIndex],
						spCounties);
			}
			@Override
			public void onNothingSelected(AdapterView<?> apapterView) {}
		});
	}

	/**
	 * 为下拉列表控件设置数据源
	 * @param datas 数据源
	 * @param spinner 设置数据源的下拉列表控件
	 */
	public void setSpinnerAdapter(Context context,String[] datas,Spinner spinner){
		// Builds a new adapter on every call, replacing the spinner's whole list.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, 
				android.R.layout.simple_spinner_item, 
				datas);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	/**
	 * Re-created on the current looper before each query, so worker-thread messages are handled on
	 * the thread that called it.
	 */
	private MyHandler myHandler;
	/**
	 * 查询符合条件的用户
	 */
	public void queryUserBySelectedInfo(View v){
		final ProgressDialog dialog = ProgressDialog.show(BaseQuery.this, "", "正在查询，请稍候...");
		dialog.show();
		myHandler = new MyHandler(Looper.myLooper());

		new Thread(){
			@Override
			public void run() {
				int reqCount = 0;
				int rCode = -1;

				// Builds the request body as fields joined by "&", with one after the last field
				// too: user id, sex, age low, age high, mood id, province, city, county. Sex
				// position 0 becomes -1. Age position 2 gives 20 and 29, and position 0 gives 0
				// and 0. A default place position sends a single space, and the mood position
				// indexes the "moodIds" extra, which parallels the "moodDeses" list shown in the
				// spinner.
				String osData = new StringBuilder()
				.append(((MyApp)getApplication()).getLoginUser().getUserId()).append("&")
				.append(spSexs.getSelectedItemPosition()-1).append("&")
				.append((spAgeRange.getSelectedItemPosition() > 0)?spAgeRange.getSelectedItemPosition()*10:0).append("&")
				.append((spAgeRange.getSelectedItemPosition() > 0)?spAgeRange.getSelectedItemPosition()*10+9:0).append("&")
				.append(getIntent().getStringArrayExtra("moodIds")[spMoods.getSelectedItemPosition()]).append("&")
				.append((spProvinces.getSelectedItemPosition() > 0)?FinalData.provinces[spProvinces.getSelectedItemPosition()]:" ").append("&")
				.append((spCities.getSelectedItemPosition() > 0)?FinalData.citys[spProvinces.getSelectedItemPosition()][spCities.getSelectedItemPosition()]:" ").append("&")
				.append((spCounties.getSelectedItemPosition() > 0)?FinalData.county[spProvinces.getSelectedItemPosition()][spCities.getSelectedItemPosition()][spCounties.getSelectedItemPosition()]:" ").append("&")
				.toString();

				BaseUrl bu = new BaseUrl();		
				// The loop keeps going only while rCode is still -1. It ends once a 200 status
				// comes back.
				while(reqCount < 3 && rCode == -1){
					HttpURLConnection httpConn = null;
					try {
						reqCount++;
						// The endpoint is the configured base URL with "BaseQueryServlet"
						// appended.
						URL url = new URL(new StringBuilder().append(bu.baseUrlStr).append("BaseQueryServlet").toString());
						httpConn = (HttpURLConnection) url.openConnection();
						httpConn.setDoInput(true);
						httpConn.setDoOutput(true);
						httpConn.connect();

						OutputStream out = httpConn.getOutputStream();
						out.write(osData.getBytes("utf-8"));
						out.flush();
						out.close();

						// Any status other than 200 is reset to -1 below and retried. After three
						// such replies the loop condition ends it and only the timeout toast is
						// posted.
						rCode = httpConn.getResponseCode();
						if (rCode == 200) {
							InputStream in = httpConn.getInputStream();  
							byte[] body = CommonMethod.readAll(in);
							in.close();
							String data = new String(body, "utf-8").trim();
							// Keeps the text between the first "{" and the first "}": a reply of
							// "x{abc}y" yields "abc". Without both braces, any stray brace is
							// stripped instead.
							if(data.contains("{") && data.contains("}")){
								data = data.substring(data.indexOf("{")+1, data.indexOf("}"));
							}else{
								data = data.replace("{", "").replace("}", "");
							}
							// A non-empty body opens QueryResult, passing the raw body, search
							// type 1 and the request string.
							if(data.trim().length()>0){//查询成功
								Intent intent = new Intent(BaseQuery.this,QueryResult.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("result", data);
								intent.putExtra("searchType", 1);
								intent.putExtra("searchStr", osData);
								startActivity(intent);
							}else{//没有找到符合搜索条件的用户信息
								Message m = myHandler.obtainMessage(0, "没有找到符合搜索条件的用户信息");
								myHandler.sendMessage(m);
							}
						} else {
							rCode = -1;
							continue;
						}
					} catch (MalformedURLException e) {
						// Posts the address message, and the break below ends the loop. With
						// reqCount at 1 the timeout check after the loop does not fire.
						Message m = myHandler.obtainMessage(0, "网络链接地址发生异常，请稍候再试");
						myHandler.sendMessage(m);
					} catch (IOException e) {
						// The first two I/O failures retry. The third posts the network message
						// and breaks, and because rCode is -1 with reqCount at 3, the timeout
						// message is posted as well.
						rCode = -1;
						if (reqCount < 3) {
							continue;
						}
						Message m = myHandler.obtainMessage(0, "网络发生异常，请稍候再试");
						myHandler.sendMessage(m);
					} finally {
						if (httpConn != null) {
							httpConn.disconnect();
						}
					}
					// An attempt that reaches here ends the loop.
					break;
				}
				// Reached by three non-200 replies or three I/O failures.
				if(rCode == -1 && reqCount >=3) {//响应超时
					Message m = myHandler.obtainMessage(0, "请求超时，请再试一次");
					myHandler.sendMessage(m);
				}
				// Called on every path, success or failure, once the loop ends.
				dialog.dismiss();
			}
		}.start();
	}

	/**
	 * 从基本查询返回到查询管理器，即回退一级页面
	 */
	public void GoBackToQueryManager(View v){
		finish();
	}

	/**
	 * Message 0 shows msg.obj as a long toast, and message 1 performs the deferred page set-up.
	 */
	class MyHandler extends Handler{
		public MyHandler(Looper L){
			super(L);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(null != msg){
				switch(msg.what){
				case 0:
					Toast.makeText(BaseQuery.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
					break;
				case 1://初始化页面
					// Setting the province adapter fires the province listener, which fills cities
					// and then counties for the default entries.
					setSpinnerAdapter(BaseQuery.this, FinalData.provinces, spProvinces);
					setSpinnerAdapter(BaseQuery.this, FinalData.ageRanges, spAgeRange);
					setSpinnerAdapter(BaseQuery.this, FinalData.sexs, spSexs);
					setSpinnerAdapter(BaseQuery.this, getIntent().getStringArrayExtra("moodDeses"), spMoods);
					// Preselects position 1 when the logged-in user's sex is "男" and position 2
					// otherwise.
					if(((MyApp)getApplication()).getLoginUser().getSex().equals("男")){
						spSexs.setSelection(1,true);//男
					}else{
						spSexs.setSelection(2,true);	//女
					}

					Location location = ((MyApp)getApplication()).getLocationManager().curr_location;
					if (location != null) { //获取地址信息
						// Converts degrees to the integer microdegrees GeoPoint takes: a latitude
						// of 39.9 becomes 39900000.
						GeoPoint gp = new GeoPoint((int)(location.getLatitude() * 1000000), 
								(int)(location.getLongitude() * 1000000));
						mkSearch.reverseGeocode(gp);
					}else{//如果获取位置信息失败
						// With no location no geocode is started, so the start-up dialog has to be
						// closed here.
						if(init_dialog != null){
							init_dialog.dismiss();
							init_dialog = null;
						}
					}	
					break;
				}
			}
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this method, and returning false reports that no route is being
		// shown.
		return false;
	}

	/**
	 * Activity销毁时候的处理事件
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 初始化菜单组件
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The profile item is added only for a logged-in user, one whose id is above 0.
		if(((MyApp)getApplication()).getLoginUser().getUserId()>0){//如果是登录用户
			menu.add(Menu.NONE, Menu.FIRST, 0, "个人资料").setIcon(getResources().getDrawable(R.drawable.own));
		}
		menu.add(Menu.NONE, Menu.FIRST+1, 0, "系统设置").setIcon(getResources().getDrawable(R.drawable.system_set));
		menu.add(Menu.NONE, Menu.FIRST+2, 0, "切换账号").setIcon(getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(Menu.NONE,Menu.FIRST + 3, 0,"退出程序").setIcon(getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Activity选择事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {  //根据选择的按钮值,跳转到不同的页面
		case Menu.FIRST: //跳转到个人资料页面
			((MyApp)getApplication()).setViewUser(null);
			final ProgressDialog dialog = ProgressDialog.show(BaseQuery.this, "", "正在加载个人资料...");
			dialog.show();
			new Thread(){
				@Override
				public void run() {
					BaseQuery.this.startActivity(new Intent(BaseQuery.this, PersonPage.class));
					dialog.dismiss();
				}
			}.start();
			break;
		case Menu.FIRST+1://跳转到设置界面
			final ProgressDialog s_dialog = ProgressDialog.show(BaseQuery.this, "", "正在进入系统设置页面...");
			s_dialog.show();
			new Thread(){
				@Override
				public void run() {
					BaseQuery.this.startActivity(new Intent(BaseQuery.this, SystemSetManager.class));
					s_dialog.dismiss();
				}
			}.start();
			break;
		case Menu.FIRST+2://跳转到登录界面，通过启动Login，实现账号切换功能
			final ProgressDialog p_dialog = ProgressDialog.show(BaseQuery.this, "", "正在切换账号重新登录...");
			p_dialog.show();
			new Thread(){
				@Override
				public void run() {
					// Login is started first. The listeners are then removed and the app exit
					// routine runs before this activity finishes.
					BaseQuery.this.startActivity(new Intent(BaseQuery.this, Login.class));
					ApplicationManager.RemoveListener();
					ApplicationManager.ExitSystem();
					p_dialog.dismiss();
					BaseQuery.this.finish();
				}
			}.start();
			break;
		case Menu.FIRST+3://退出系统
			new AlertDialog.Builder(BaseQuery.this)
			.setTitle("退出提示")
			.setMessage("确定要退出应用程序?")
			.setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try{
						ApplicationManager.RemoveListener();
						ApplicationManager.ExitSystem();
					}catch (Exception e) {
						// If the exit calls throw, only this activity is closed.
						BaseQuery.this.finish();
					}
				}
			})
			.setNegativeButton("继续使用", null)
			.show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
