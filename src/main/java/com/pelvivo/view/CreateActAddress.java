/*
 * Lets the user set an activity's location, which is stored in the shared CommonHelper.action
 * object, using a map and cascading province, city and county spinners. On start the stored point
 * is pinned and centred. If no province is stored, the point is reverse-geocoded through
 * currLocationListener; otherwise the spinners are restored from the stored names. A point picked
 * on the map reaches MyHandler, which reverse-geocodes it through searchListener and asks for
 * confirmation. A typed address is either geocoded (mode 1) or saved as typed (mode 2), and
 * inputAddrSearchListener handles both replies.
 */
package com.pelvivo.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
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
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.pelvivo.data.FinalData;
import com.pelvivo.data.MyApp;
import com.pelvivo.data.MyOverlay;
import com.pelvivo.tool.CommonHelper;

public class CreateActAddress extends MapActivity {

	/**
	 * Cascading selectors. Every read below treats position 0 as nothing chosen. The city and
	 * county lists are rebuilt from FinalData whenever the level above changes.
	 */
	private Spinner spProvinces, spCities, spCounties;
	/**
	 * One search client is shared by all three listeners. Each request is preceded by an init
	 * call, and the listener bound last receives the reply.
	 */
	private MKSearch mkSearch;
	private EditText etAddr;
	private TextView tvCurrLaction, tvAddress;
	private MapView mapView;
	/**
	 * Pin for the current point. It is given myHandler so that map picks come back to MyHandler.
	 */
	private MyOverlay overlay;
	private MapController mapController;
	private MyHandler myHandler;
	/**
	 * Only the mode-1 search in SearchInputLocation creates this dialog. inputAddrSearchListener
	 * uses its non-null state to tell that such a search is waiting.
	 */
	private ProgressDialog dialog;
	
	// 1: search an address on the map, 2: enter and save the address directly
	private int handleType = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_address);
		// Uses the same app-wide map manager that InitView later passes to MKSearch.init.
		super.initMapActivity(((MyApp)getApplication()).getLocationManager().bMapManager);
		
		// Views are looked up first, then filled from stored data; spinner listeners are attached
		// last.
		LoadView();
		InitView();
		SetViewListener();
	}
	
	private void LoadView(){
		
		//让标题获取焦点，不让文本框强制焦点
		findViewById(R.create_acitiviy.tvAddressTitle).requestFocus();
		
		spProvinces = (Spinner)findViewById(R.create_activity_id.spProvinces);
		spCities = (Spinner)findViewById(R.create_activity_id.spCities);
		spCounties = (Spinner)findViewById(R.create_activity_id.spCounties);
		etAddr = (EditText)findViewById(R.create_activity_id.etActivityLocation);
		mapView = (MapView)findViewById(R.create_activity_map_id.bmapsView);
		tvCurrLaction = (TextView)findViewById(R.create_activity.tvCurrLaction);
		tvAddress = (TextView)findViewById(R.create_activity_id.tvAddress);
	}
	
	private void InitView(){
		
		// Created on the looper of the thread running onCreate, so messages from the overlay are
		// handled on that thread.
		myHandler = new MyHandler(Looper.myLooper());
		
		mkSearch = new MKSearch();
		MKSearch.setPoiPageCapacity(20);
		mkSearch.init(((MyApp)getApplication()).getLocationManager().bMapManager, currLocationListener);
		
		setSpinnerAdapter(FinalData.provinces, spProvinces);
		
		// Stored coordinates are in degrees, and GeoPoint takes microdegrees: latitude 39.9
		// becomes (int)(39.9 * 1e6) = 39900000.
		GeoPoint point = new GeoPoint((int)(CommonHelper.action.getActLati() * 1e6),
				(int)(CommonHelper.action.getActLongi() * 1e6));
		
		// With no stored province, the stored point's address is looked up; the reply arrives in
		// currLocationListener.
		if(CommonHelper.action.getActProvince() == null 
				|| CommonHelper.action.getActProvince().trim().length() <= 0){
			
			tvCurrLaction.setText("正在查找当前位置...");
			mkSearch.reverseGeocode(point);
		}else{
			
			tvCurrLaction.setText("当前选择的位置：\n\t" + CommonHelper.action.getActDetailAddr());
			etAddr.setText(CommonHelper.action.getActStreet());
			
			int pIndex = getSelectProvinceIndex(CommonHelper.action.getActProvince());
			
			// Index 0 means no match, or a null or empty name, so the spinners keep their
			// defaults.
			if(pIndex > 0){
				
				spProvinces.setSelection(pIndex, true);
				setSpinnerAdapter(FinalData.citys[pIndex], spCities);
				
				int cIndex = getSelectCityIndex(CommonHelper.action.getActCity(), pIndex);
				spCities.setSelection(cIndex, true);
				// getSelectedItemPosition() here returns pIndex, just set on the province spinner.
				setSpinnerAdapter(FinalData.county[spProvinces.getSelectedItemPosition()][cIndex], spCounties);
				
				int dIndex = getSelectDistrictIndex(CommonHelper.action.getActDistrict(), pIndex, cIndex);
				spCounties.setSelection(dIndex, true);
			}
		}
		
		mapView.setTraffic(true);
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();
		overlay = new MyOverlay(point, 
				  				BitmapFactory.decodeResource(getResources(), R.drawable.pin_venue));
		overlay.setContext(this, myHandler);
		mapView.getOverlays().add(overlay);
		// Centres on the stored point at the closest zoom the view allows.
		mapController.setCenter(point);
		mapController.setZoom(mapView.getMaxZoomLevel());
	}
	
	private void SetViewListener(){
		
		spProvinces.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int index,
					long position) {
				// The adapter row index is the position in FinalData.provinces, so citys[index] is
				// that province's city list.
				setSpinnerAdapter(FinalData.citys[index], spCities);
				// Tries to keep the stored city within the new list; if no entry matches, position
				// 0 is selected.
				spCities.setSelection(getSelectCityIndex(CommonHelper.action.getActCity(), index), true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Falls back to the first entry when the spinner reports no selection.
				spProvinces.setSelection(0);
			}
		});
		
		spCities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> apapterView, View view, int index,
					long poistion) {
				// The county list is indexed by both the province position and this city position.
				setSpinnerAdapter(FinalData.county[spProvinces.getSelectedItemPosition()][index], spCounties);
				// Reselects the stored district within the new county list, or position 0 if it is
				// not present.
				spCounties.setSelection(getSelectDistrictIndex(CommonHelper.action.getActDistrict(), spProvinces.getSelectedItemPosition(), index), true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				spCities.setSelection(0);
			}
		});
	}
	
	/**
	 * Returns the position of the first entry in FinalData.provinces that occurs as a substring of
	 * provinceStr. The index starts at -1 and is incremented before each test, so it equals the
	 * current entry's position. With entries {"P0","P1"} and input "P1x", the first test fails at
	 * index 0 and the second succeeds at 1. Null, empty or unmatched input gives 0.
	 */
	private int getSelectProvinceIndex(String provinceStr){
		
		int index = -1;
		
		if(provinceStr != null && provinceStr.length() > 0){
			
			boolean isSelect = false;
			for(String str : FinalData.provinces){
			
				index ++;
				if(provinceStr.contains(str)){
					
					isSelect = true;
					break;
				}
			}
			
			if(!isSelect){
				
				index = 0;
			}
		}
		else{
			index = 0;
		}
		
		return index;
	}
	
	/**
	 * Same substring search as for provinces, but only within the city list of province pindex.
	 * Null, empty or unmatched input gives 0.
	 */
	private int getSelectCityIndex(String cityStr, int pindex){
		
		int index = -1;
		
		if(cityStr != null && cityStr.length() > 0){
			
			boolean isSelect = false;
			
			String[] cities = FinalData.citys[pindex];
			for(String str : cities){
				
				index ++;
				if(cityStr.contains(str)){
					
					isSelect = true;
					break;
				}
			}
			
			if(!isSelect){
				
				index = 0;
			}
		}
		else
			index = 0;
		
		return index;
	}
	
	/**
	 * Unlike the province and city searches, the district must equal a list entry exactly; a name
	 * that only contains an entry does not match.
	 */
	private int getSelectDistrictIndex(String districtStr, int pindex, int cindex){
		
		int index = -1;
		
		if(districtStr != null && districtStr.length() > 0){
			
			boolean isSelect = false;
			String[] counties = FinalData.county[pindex][cindex];
			
			for(String str : counties){
				
				index ++;
				if(str.equals(districtStr)){
					isSelect = true;
					break;
				}
			}
			
			if(!isSelect){
				index = 0;
			}
		}
		else
			index = 0;
		
		return index;
	}
	
	/**
	 * Replaces the spinner's whole list with a new adapter over datas, so any earlier selection in
	 * it is replaced.
	 */
	private void setSpinnerAdapter(String[] datas, Spinner spinner){
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,datas);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}
	
	/**
	 * Reply to the start-up reverse geocode in InitView. Only the address callback does anything.
	 */
	MKSearchListener currLocationListener = new MKSearchListener() {
		
		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult results, int error) {
		}
		
		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult results, int error) {
		}
		
		@Override
		public void onGetPoiResult(MKPoiResult results, int type, int epoitype) {
		}
		
		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult results, int error) {
		}
		
		@Override
		public void onGetAddrResult(MKAddrInfo results, int error) {
			if(results != null){
				
				if(results.strAddr != null){
					
					tvCurrLaction.setText("我当前的位置：\n\t" + results.strAddr);
				}
				else
					tvCurrLaction.setText("未能找到你当前的位置");
				
				// The street and its trimmed number are joined without a separator: street "S"
				// with number " 12 " gives "S12".
				String street = results.addressComponents.street;
				
				if(results.addressComponents.streetNumber != null
						&& results.addressComponents.streetNumber.trim().length() > 0){
					
					street+=results.addressComponents.streetNumber.trim();
				}
				
				// The spinners are only moved when the province name matches a list entry past
				// position 0.
				int pIndex = getSelectProvinceIndex(results.addressComponents.province);
				if(pIndex > 0){
					
					spProvinces.setSelection(pIndex, true);
					setSpinnerAdapter(FinalData.citys[pIndex], spCities);
					int cIndex = getSelectCityIndex(results.addressComponents.city, pIndex);
					
					spCities.setSelection(cIndex, true);
					setSpinnerAdapter(FinalData.county[pIndex][cIndex], spCounties);
					int dIndex = getSelectDistrictIndex(results.addressComponents.district, pIndex, cIndex);
					
					spCounties.setSelection(dIndex, true);
				}
				
				// The reply's names and point are stored even when they matched no spinner entry.
				CommonHelper.action.setActProvince(results.addressComponents.province);
				CommonHelper.action.setActCity(results.addressComponents.city);
				CommonHelper.action.setActDistrict(results.addressComponents.district);
				// Converts microdegrees back to degrees: 39900000 / 1e6 = 39.9.
				CommonHelper.action.setActLati(results.geoPt.getLatitudeE6() / 1e6);
				CommonHelper.action.setActLongi(results.geoPt.getLongitudeE6() / 1e6);
				CommonHelper.action.setActStreet(street);
				CommonHelper.action.setActDetailAddr(results.strAddr);
				
				// Marks that an activity address is now stored.
				CommonHelper.hasActAddr = true;
			}
			else{
			
				tvCurrLaction.setText("未能找到你当前的位置");
			}
		}
	};

	/**
	 * Reply to the reverse geocode of a point picked on the map. It is bound in MyHandler just
	 * before the request.
	 */
	MKSearchListener searchListener = new MKSearchListener() {
		
		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult results, int error) {
		}
		
		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult results, int error) {
		}
		
		@Override
		public void onGetPoiResult(MKPoiResult results, int type, int epoitype) {
		}
		
		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult results, int error) {
		}
		
		@Override
		public void onGetAddrResult(final MKAddrInfo result, int error) {
			if(result != null){
				
				if(result.strAddr != null){
					
					tvCurrLaction.setText("当前选择的位置：\n\t" + result.strAddr);
					// Nothing is stored until the user confirms. The coordinates were already
					// written by MyHandler when the point was picked, so only the names and street
					// are set here.
					new AlertDialog.Builder(CreateActAddress.this)
								   .setTitle("提示")
								   .setMessage("确定要将活动地址更改为当前地图上点选的位置?")
								   .setPositiveButton("确定", 
										   new DialogInterface.OnClickListener() {
											
												@Override
												public void onClick(DialogInterface dialog, int which) {
													CommonHelper.action.setActProvince(result.addressComponents.province);
													CommonHelper.action.setActCity(result.addressComponents.city);
													CommonHelper.action.setActDistrict(result.addressComponents.district);
													String street = result.addressComponents.street;
													if(result.addressComponents.streetNumber != null
															&& result.addressComponents.streetNumber.trim().length() > 0){
														
														street+=result.addressComponents.streetNumber.trim();
													}
													
													CommonHelper.action.setActStreet(street);
													CommonHelper.action.setActDetailAddr(result.strAddr);
													CommonHelper.hasActAddr = true;
													
													// Moves the spinners to match the confirmed address,
													// as currLocationListener does.
													int pIndex = getSelectProvinceIndex(result.addressComponents.province);
													
													if(pIndex > 0){
														
														spProvinces.setSelection(pIndex, true);
														setSpinnerAdapter(FinalData.citys[pIndex], spCities);
														int cIndex = getSelectCityIndex(result.addressComponents.city, pIndex);
														
														spCities.setSelection(cIndex, true);
														setSpinnerAdapter(FinalData.county[pIndex][cIndex], spCounties);
														int dIndex = getSelectDistrictIndex(result.addressComponents.district, pIndex, cIndex);
														
														spCounties.setSelection(dIndex, true);
													}
												}
											}
										)
								   .setNegativeButton("取消", null)
								   .show();
				}
				else{
				
					tvCurrLaction.setText("未能找到你当前选择位置的地理信息");
				}
			}
			else{
				
				tvCurrLaction.setText("未能找到你当前选择位置的地理信息");
			}
		}
	};
	
	/**
	 * Reply to the geocode started by SearchInputLocation in either mode.
	 */
	MKSearchListener inputAddrSearchListener = new MKSearchListener() {
		
		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult walkingResult, int error) {
		}
		
		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult transitResult, int error) {
		}
		
		@Override
		public void onGetPoiResult(MKPoiResult poiResult, int type, int error) {
		}
		
		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult drivingResult, int error) {
		}
		
		@Override
		public void onGetAddrResult(MKAddrInfo addr, int error) {
			if(addr != null){
				
				// Only a mode-1 search opens the progress dialog. In mode 2 this block is normally
				// skipped, and the address already saved as typed is kept.
				if(dialog != null){
					
					dialog.dismiss();
					dialog = null;
					
					findViewById(R.create_acitiviy.searchLayout).setVisibility(View.GONE);
					findViewById(R.create_activity.currLocationLayout).setVisibility(View.VISIBLE);
					
					
					if(addr.strAddr != null)
						tvCurrLaction.setText("当前选择的位置：\n\t" + addr.strAddr);
					else
						tvCurrLaction.setText("当前选择的位置：\n\t" + etAddr.getText().toString());
					
					// Replaces every overlay with a single pin at the geocoded point, then centres
					// and zooms to it.
					mapView.getOverlays().clear();
					mapView.getOverlays().add(new MyOverlay(addr.geoPt, 
										  BitmapFactory.decodeResource(getResources(), R.drawable.pin_venue)));
					
					mapController.setCenter(addr.geoPt);
					mapController.setZoom(mapView.getMaxZoomLevel());
					
					CommonHelper.action.setActLati(addr.geoPt.getLatitudeE6() / 1e6);
					CommonHelper.action.setActLongi(addr.geoPt.getLongitudeE6() / 1e6);
					// Each name falls back to the spinner choice, or to "" when that spinner is at
					// position 0.
					if(addr.addressComponents != null && addr.addressComponents.province != null)
						CommonHelper.action.setActProvince(addr.addressComponents.province);
					else
						CommonHelper.action.setActProvince(spProvinces.getSelectedItemPosition() > 0 ? spProvinces.getSelectedItem().toString() : "");
					
					if(addr.addressComponents != null && addr.addressComponents.city != null)
						CommonHelper.action.setActCity(addr.addressComponents.city);
					else
						CommonHelper.action.setActCity(spCities.getSelectedItemPosition() > 0 ? spCities.getSelectedItem().toString() : "");
					if(addr.addressComponents != null && addr.addressComponents.district != null)
						CommonHelper.action.setActDistrict(addr.addressComponents.district);
					else
						CommonHelper.action.setActDistrict(spCounties.getSelectedItemPosition() > 0 ? spCounties.getSelectedItem().toString() : "");
					
					// The typed text is used as the street unless the reply has both a street and
					// a non-blank number.
					if(addr.addressComponents == null || addr.addressComponents.street == null
							|| addr.addressComponents.streetNumber == null
							|| addr.addressComponents.streetNumber.trim().length() <= 0){
						CommonHelper.action.setActStreet(etAddr.getText().toString());
					}else{
						
						String street = addr.addressComponents.street;
						street+=addr.addressComponents.streetNumber.trim();
						CommonHelper.action.setActStreet(street);
					}
					
					// Without a formatted address in the reply, the detail is the chosen province,
					// city and county joined with the typed text, skipping any spinner left at
					// position 0.
					if(addr.addressComponents == null || addr.strAddr == null)
						CommonHelper.action.setActDetailAddr((spProvinces.getSelectedItemPosition() > 0 ? spProvinces.getSelectedItem().toString() : "")
								+ (spCities.getSelectedItemPosition() > 0 ? spCities.getSelectedItem().toString() : "")
								+ (spCounties.getSelectedItemPosition() > 0 ? spCounties.getSelectedItem().toString() : "")
								+ etAddr.getText().toString());
					else
						CommonHelper.action.setActDetailAddr(addr.strAddr);
					
					CommonHelper.hasActAddr = true;
				}
				
				// In mode 2 the screen closes after the reply whether or not a dialog was open.
				if(handleType == 2)
					finish();
			}
			else{
				
				if(dialog != null){
					
					dialog.dismiss();
					dialog = null;
				}
				
				// Mode 1 reports the failure and stays open. Mode 2 closes, since the typed
				// address was already saved before the search.
				if(handleType == 1)
					Toast.makeText(CreateActAddress.this, "未能找到你要查到的地点信息", Toast.LENGTH_LONG).show();
				else
					finish();
			}
		}
	};
	
	/**
	 * Receives messages from the map overlay: what 1 carries a picked GeoPoint, and what 0 carries
	 * text to show as a toast.
	 */
	public class MyHandler extends Handler{

		public MyHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Any other message code is ignored.
			super.handleMessage(msg);
			
			if(msg != null){
				
				switch(msg.what){
					
					// a point was picked on the map
					case 1:
						
						// The picked point's coordinates are stored immediately, before the
						// address lookup replies or the user confirms.
						GeoPoint point = (GeoPoint)msg.obj;
						CommonHelper.action.setActLati(point.getLatitudeE6() / 1e6);
						CommonHelper.action.setActLongi(point.getLongitudeE6() / 1e6);
						// Rebinds the shared search client so that this reverse geocode's reply
						// reaches searchListener.
						mkSearch.init(((MyApp)getApplication()).getLocationManager().bMapManager, searchListener);
						mkSearch.reverseGeocode(point);
						mapController.setCenter(point);
						
						// The replacement pin is also given this handler, so later picks keep
						// arriving here.
						overlay = new MyOverlay(point, 
								  				BitmapFactory.decodeResource(getResources(), R.drawable.pin_venue));
						overlay.setContext(CreateActAddress.this, myHandler);
						mapView.getOverlays().clear();
						mapView.getOverlays().add(overlay);
						
						break;
						
					case 0:
						
						Toast.makeText(CreateActAddress.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
						break;
				}
			}
		}
	}

	/**
	 * Opens the search panel in mode 1 (look up on the map), but only if the panel is hidden. The
	 * county row is hidden in this mode.
	 */
	public void searchLocation(View v){
		
		View view = findViewById(R.create_acitiviy.searchLayout);
		
		if(view.getVisibility() == View.GONE){
			
			handleType = 1;
			etAddr.setText("");
			findViewById(R.create_activity_id.districtLayout).setVisibility(View.GONE);
			
			((Button)findViewById(R.create_activity_id.btnSearch)).setText("查找");
			tvAddress.setText("提示：建议填写详细地址后再查询");
			
			view.setVisibility(View.VISIBLE);
			findViewById(R.create_activity.currLocationLayout).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reads the chosen names, leaving "" for a spinner at position 0, and the typed street. It
	 * then either geocodes them (mode 1) or stores them directly (mode 2).
	 */
	public void SearchInputLocation(View v){
		
		String city = "";
		String province = "";
		String district = "";
		
		if(spProvinces.getSelectedItemPosition() > 0)
			province = spProvinces.getSelectedItem().toString();
		if(spCities.getSelectedItemPosition() > 0)
			city = spCities.getSelectedItem().toString();
		if(spCounties.getSelectedItemPosition() > 0)
			district = spCounties.getSelectedItem().toString();
		String street = etAddr.getText().toString();
		
		switch(handleType){
			
			case 1:
				// The geocode query is the typed street, or city plus county when no street is
				// typed. The region is province plus city plus county. With province "A", city
				// "B", county "C" and street "D", the call is geocode("D", "ABC").
				String cityForLocation = "";
				if(street.trim().length() > 0)
					cityForLocation+=street;
				
				if(cityForLocation.trim().length() <= 0){
					
					if(city.trim().length() > 0)
						cityForLocation+=city;
					if(district.trim().length() > 0)
						cityForLocation+=district;
				}
				
				if(province.trim().length() > 0)
					city = province.trim() + city.trim();
				if(district.trim().length() > 0)
					city = city.trim() + district.trim();
				
				// A blank query is refused, and no dialog or request is started.
				if(cityForLocation.trim().length() > 0){
					
					dialog = ProgressDialog.show(this, "", "正在查找...");
					dialog.show();
					
					// Rebinds the search client so the reply reaches inputAddrSearchListener.
					mkSearch.init(((MyApp)getApplication()).getLocationManager().bMapManager, inputAddrSearchListener);
					mkSearch.geocode(cityForLocation.trim(), city);
				}else{
					
					Toast.makeText(this, "查询的地址信息不能为空", Toast.LENGTH_LONG).show();
				}
				
				break;
				
			case 2:
				
				// Mode 2 saves nothing unless a province is chosen.
				if(province.trim().length() <= 0){
					
					Toast.makeText(this, "活动地址至少包括省份信息", Toast.LENGTH_LONG).show();
				}
				else{
					
					findViewById(R.create_acitiviy.searchLayout).setVisibility(View.GONE);
					findViewById(R.create_activity.currLocationLayout).setVisibility(View.VISIBLE);
					tvCurrLaction.setText("当前选择的位置：\n\t" + new StringBuilder(province).append(city).append(district).append(street).toString().trim());
					
					CommonHelper.action.setActProvince(province);
					CommonHelper.action.setActCity(city);
					CommonHelper.action.setActDistrict(district);
					CommonHelper.action.setActStreet(street);
					// The detail address is the plain concatenation of province, city, county and
					// street.
					CommonHelper.action.setActDetailAddr(new StringBuilder(province).append(city).append(district).append(street).toString());
					
					// The coordinates are set to -1. No progress dialog is opened on this path, so
					// inputAddrSearchListener normally closes the screen without overwriting them.
					CommonHelper.action.setActLati(-1);
					CommonHelper.action.setActLongi(-1);
					
					CommonHelper.hasActAddr = true;
					
					// This variable, declared under case 1, shares the switch block's scope, so it
					// is reassigned here. The query is built the same way as in mode 1, but the
					// region passed is the city alone.
					cityForLocation = "";
					if(street.trim().length() > 0)
						cityForLocation+=street;
					
					if(cityForLocation.trim().length() <= 0){
						
						if(city.trim().length() > 0)
							cityForLocation+=city;
						if(district.trim().length() > 0)
							cityForLocation+=district;
					}
					
					mkSearch.init(((MyApp)getApplication()).getLocationManager().bMapManager, inputAddrSearchListener);
					mkSearch.geocode(cityForLocation.trim(), city);
				}
				break;
		}
	}
	
	/**
	 * Closes the search panel and shows the current-location panel again, without changing the
	 * stored address.
	 */
	public void HideSearchLayout(View v){
		
		findViewById(R.create_acitiviy.searchLayout).setVisibility(View.GONE);
		findViewById(R.create_activity.currLocationLayout).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Opens the search panel in mode 2 (save as typed). The field is prefilled with the stored
	 * street, and the county row is shown.
	 */
	public void InputActAddr(View v){
		
		handleType = 2;
		etAddr.setText(CommonHelper.action.getActStreet());
		
		((Button)findViewById(R.create_activity_id.btnSearch)).setText("保存");
		tvAddress.setText("建议填写举行活动的省市区街道详细地址");
		
		findViewById(R.create_acitiviy.searchLayout).setVisibility(View.VISIBLE);
		findViewById(R.create_activity_id.districtLayout).setVisibility(View.VISIBLE);
		findViewById(R.create_activity.currLocationLayout).setVisibility(View.GONE);
	}
	
	public void GoBackToCreateAct(View v){
		
		this.finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
