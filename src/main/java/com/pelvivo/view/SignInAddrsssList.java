/*
 * Lists places near the device's last known position so the user can pick one and open the sign-in
 * screen with its name, address, coordinates and distance. onCreate reads the position and
 * SearchCurrLocation reverse-geocodes it. The geocode callback stores province, city and district,
 * then posts message 4 to MyHandler, which starts SearchNeiborLocation's multi-keyword nearby
 * search. Every search resets the shared name, phone and distance lists and gives the ListView a
 * fresh adapter. The listener callbacks then filter duplicates, build rows through AddListItem,
 * request further result pages, and signal MyHandler to close the shared progress dialog or show
 * status text.
 */
package com.pelvivo.view;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.pelvivo.adapter.Sign_in_address_list_Adapter;
import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.data.FinalData;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.CommonMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search state is shared by both listeners, AddListItem and the search starters: poiNames,
 * poiPhoneNumbers, distances, resultCount and the adapter's rows. SearchNeiborLocation,
 * RefreshNeibor and SearchAddrListByKey reset all of it at the start of each search, so any new
 * piece of search state must be reset there too.
 */
public class SignInAddrsssList extends MapActivity {

    /**
     * 当前位置
     */
	private Location curr_location = null;
	/**
	 * 百度地图搜索类
	 */
	private MKSearch mkSearch;
	
	/**
	 * 搜索结果
	 */
	private int resultCount = 0; 
	
	/**
	 * 文本框控件
	 */
	private EditText etSearch;
	
	/**
	 * 地点列表
	 */
	private ListView lvSignInAddrList;
	
	/**
	 * 标题控件
	 */
	private TextView tvTitle;
	
	/**
	 * 距离选择列表
	 */
	private Spinner spDistance;
	  
	/**
	 * 等待对话框
	 */
	private ProgressDialog dialog = null;
	
	/**
	 * 处理消息
	 */
	private MyHandler myHandler;
	
	/**
	 * 地点名称列表
	 */
	private List<String> poiNames = new ArrayList<String> ();
	
	/**
	 * 地点电话列表
	 */
	private List<String> poiPhoneNumbers = new ArrayList<String> ();

	/**
	 * 地点距离列表
	 */
	private List<Float> distances = new ArrayList<Float> ();
	
	/**
	 * 当前省
	 */
	private String currProvince = "";
	
	/**
	 * 当前城市
	 */
	private String currCity = "";
	
	/**
	 * 当前市县
	 */
	private String currDistrict = "";
	
	/**
	 * 消息通知类
	 */
	private NotificationManager nitifyManager;
	
	/**
	 * 消息通知编号
	 */
	private int notifyManagerId = 655659;
	
	/**
	 * 周边搜索事件监听
	 */
    MKSearchListener searchListener = new MKSearchListener() {
        // Only POI results are handled by this listener, because SearchNeiborLocation binds it for
        // the multi-keyword nearby search; the address and route callbacks are left empty.
        public void onGetAddrResult(MKAddrInfo arg0, int arg1) {
        }
        public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {
        }
        // A response code of 0 with a non-null result counts as success, and each per-keyword
        // result from getMultiPoiResult is scanned. On failure, message 3 closes the progress
        // dialog and puts the given text in the title.
        public void onGetPoiResult(MKPoiResult poiResult, int arg1, int responseCode) {
            if (responseCode == 0 && poiResult != null){
                ArrayList<MKPoiResult> poiResultList = poiResult.getMultiPoiResult();
                if(poiResultList != null && poiResultList.size() > 0){
	                for(MKPoiResult tempResult : poiResultList){
	                	ArrayList<MKPoiInfo> poiInfos = tempResult.getAllPoi();
	                	if(poiInfos != null && poiInfos.size() > 0){
	                		for(MKPoiInfo poiInfo : poiInfos){
		                		// A place is added only when its phone and upper-cased name are
		                		// new to the lists and to the isExists checks. Those checks record
		                		// unseen values as a side effect, and && stops at the first
		                		// failing test, so reordering these conditions changes which
		                		// values get recorded.
		                		if(!poiPhoneNumbers.contains(poiInfo.phoneNum) && !SignInAddrsssList.this.isExistsPhoneNum(poiInfo.phoneNum) &&
		                				!poiNames.contains(poiInfo.name.toUpperCase()) && !SignInAddrsssList.this.isExistsAddrName(poiInfo.name.toUpperCase())){
		                		   poiNames.add(poiInfo.name.toUpperCase());
		                		   resultCount ++;
		                		   AddListItem(poiInfo);
		                		}else{
		                			// Types 1 and 3, which AddListItem labels as bus and subway
		                			// stops, get a second chance. They are rejected only when the
		                			// isExists helpers find their phone or name, or a longer
		                			// stored name containing it.
		                			if(poiInfo.ePoiType == 1 || poiInfo.ePoiType == 3){
		                				if(!SignInAddrsssList.this.isExistsPhoneNum(poiInfo.phoneNum) && 
		                						!SignInAddrsssList.this.isExistsAddrName(poiInfo.name.toUpperCase())){
		                		 			poiNames.add(poiInfo.name.toUpperCase());
				                		 	resultCount ++;
				                		 	AddListItem(poiInfo);
		                				}
		                			} 							                	
		                		}
	                		 }
	                	}	                	
	                    // Requests the next page of this keyword's result when one remains. For
	                    // example, page index 0 of 3 pages asks for page 1. That page arrives
	                    // through this same callback and appends to the current list rather than
	                    // replacing it.
	                    if(tempResult.getPageIndex() < tempResult.getNumPages() - 1){
	                        mkSearch.goToPoiPage(tempResult.getPageIndex() + 1);
	                    }
	                }	                	                
                }
                // Applies the same paging test to the outer result: a request is made while its
                // page index is below its page count minus one.
                if(poiResult.getPageIndex() < poiResult.getNumPages() - 1){
                    mkSearch.goToPoiPage(poiResult.getPageIndex() + 1);
                }	                                
            }else{
            	//发送消息
            	Message message = myHandler.obtainMessage(3,"未能找到附近地点信息");
            	// Message 3 makes MyHandler dismiss the progress dialog and show this text in the
            	// title.
            	myHandler.sendMessage(message);
            }
        }
        public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {}
		public void onGetWalkingRouteResult(MKWalkingRouteResult walkingRouteResult, int iError) {
		}        
    };
    
	/**
	 * 自定义搜索监听事件
	 */
    MKSearchListener customerMkSearchListener = new MKSearchListener() {
		// Serves the initial reverse geocode and the keyword searches started by RefreshNeibor and
		// SearchAddrListByKey. On a successful geocode it stores the region names that AddListItem
		// later strips from each address.
		public void onGetAddrResult(MKAddrInfo addrInfo, int addrResultCode) {
			if(addrResultCode == 0 && addrInfo != null){
				currProvince = addrInfo.addressComponents.province;
				currCity = addrInfo.addressComponents.city;
				currDistrict = addrInfo.addressComponents.district;
			}
			
        	//发送消息
        	Message message = myHandler.obtainMessage(4,"");
        	// Message 4 is posted whether or not geocoding succeeded, so the nearby search starts
        	// in both cases. Routing it through the handler makes SearchNeiborLocation run on the
        	// handler's looper instead of inside the map callback.
        	myHandler.sendMessage(message);
		}
		public void onGetDrivingRouteResult(MKDrivingRouteResult drivingRouteResult, int drivingRouteResultCode) { }
		// Handles results of poiSearchNearBy keyword searches. Unlike the multi-search callback, a
		// place whose name or phone is already known is always dropped, with no exception for stop
		// types.
		public void onGetPoiResult(MKPoiResult poiResult, int poiSearchResultType, int poiResultCode) {
			if(poiResultCode == 0 && poiResult != null){
				ArrayList<MKPoiInfo> poiInfos = poiResult.getAllPoi();
				if(poiInfos != null && poiInfos.size() > 0){
					for(MKPoiInfo poiInfo : poiInfos){
						//判断地点是否已存在列表中
						if(!poiNames.contains(poiInfo.name.toUpperCase()) && !SignInAddrsssList.this.isExistsAddrName(poiInfo.name.toUpperCase())
								&& !poiPhoneNumbers.contains(poiInfo.phoneNum)  && !SignInAddrsssList.this.isExistsPhoneNum(poiInfo.phoneNum)){
							poiNames.add(poiInfo.name.toUpperCase());
							resultCount++;
							AddListItem(poiInfo);
						}
					}
				}							
                // Fetches the next page while one remains; each page comes back through this
                // method and adds to the same list.
                if(poiResult.getPageIndex() < poiResult.getNumPages() - 1){
                    mkSearch.goToPoiPage(poiResult.getPageIndex() + 1);
                }				
			}else{
				//未找到
            	//发送消息
            	Message message = myHandler.obtainMessage(3,"未找到符合条件的地点");
            	myHandler.sendMessage(message);
			}
		}
		public void onGetTransitRouteResult(MKTransitRouteResult transitRouteResult, int transitRouteResultCode) { }
		public void onGetWalkingRouteResult(MKWalkingRouteResult walkingRouteResult, int walkingRouteResultCode) { }		    	
    };
    
    /**
     * The order of the setup calls matters. InstanceView must find the views before InitView
     * configures spDistance. InitView must create mkSearch and myHandler before
     * SearchCurrLocation, whose callback posts to myHandler. Without a known position, the screen
     * shows a toast and closes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in_address_list);
        //增加应用进程监听
        ApplicationManager.runningContexts.add(this);
        nitifyManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        //获得当前位置
        curr_location = ((MyApp)this.getApplication()).getLocationManager().curr_location;
        if(curr_location != null){
            this.InstanceView();
            this.InitView();
            this.SearchCurrLocation();
            this.SetViewListener();            
        }else {
        	Toast.makeText(this, "未能获得当前位置信息，暂时不能查询周边地点信息", Toast.LENGTH_LONG).show();
        	this.finish();
        }
    }

    /**
     * 初始化视图组件
     */
    private void InstanceView(){
        lvSignInAddrList = (ListView)findViewById(R.sign_in_address_id.lvSignInAddrList);
        tvTitle = (TextView)findViewById(R.sign_in_address_id.tvTitle);
        // Giving focus to the title means the search box does not start out focused.
        tvTitle.requestFocus();
        etSearch = (EditText)findViewById(R.sign_in_address_id.etSearch);
        spDistance = (Spinner)findViewById(R.sign_in_address_id.spDistance);
    }
    
    /**
     * 初始化组件
     */
    private void InitView(){
        //创建地图搜索类
    	mkSearch = new MKSearch();
        // Sets a page size of 20 for every search through the static setter. Larger result sets
        // arrive page by page through the listeners' goToPoiPage calls.
        MKSearch.setPoiPageCapacity(20);

        //创建选择距离适配器
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,FinalData.distances);
        //设置适配器样式
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //将适配器加入视图
        spDistance.setAdapter(adapter);
        //默认选中第二项
        spDistance.setSelection(1,true);
        
        // The handler is bound to the current looper, which is the main thread's since this runs
        // from onCreate. Later methods replace it with new instances on the same looper.
        myHandler = new MyHandler(Looper.myLooper());
    }
    
    /**
     * 设置事件监听
     */
    private void SetViewListener(){
        // Tapping a row passes that row's values to SignIn as strings. The keys read here are the
        // ones AddListItem puts into every row map, and actionId is forwarded unchanged from the
        // intent that opened this screen.
        lvSignInAddrList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
        		Map<String,Object> map = ((Sign_in_address_list_Adapter)lvSignInAddrList.getAdapter()).getAdapterData().get(position);
        		
        		Intent intent = new Intent();
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		intent.setClass(SignInAddrsssList.this, SignIn.class);
        		intent.putExtra("locationName", map.get("locationName").toString());
        		intent.putExtra("locationAddr", map.get("locationAddr").toString());
        		intent.putExtra("lati", map.get("lati").toString());
        		intent.putExtra("longi", map.get("longi").toString());
        		intent.putExtra("distance", map.get("distance").toString());
        		intent.putExtra("actionId", getIntent().getStringExtra("actionId"));
        		startActivity(intent);
			}
		});
        // Every spinner selection restarts the nearby category search with the new radius. This
        // discards the current list, even when it holds keyword results.
        spDistance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				SearchNeiborLocation();
			}
			// With no selection, the spinner is moved to index 2.
			public void onNothingSelected(AdapterView<?> arg0) {
				spDistance.setSelection(2);
			}
		});
    }

    /** 
     * 查找当前位置
     */
    public void SearchCurrLocation(){
    	//开始加载数据
    	dialog = ProgressDialog.show(this, "", "正在查找周边地区信息...");
    	// The dialog is kept in the shared field so that MyHandler can close it when the first
    	// result or an error arrives, and the back key can close it early.
    	dialog.show();
    	
        // Binds mkSearch to customerMkSearchListener before geocoding. Results go to whichever
        // listener the latest init call supplied, so init must come before the search call.
        mkSearch.init(((MyApp)this.getApplication()).getLocationManager().bMapManager, this.customerMkSearchListener);
        // Converts the position to integer microdegrees; for example, latitude 22.543123 becomes
        // 22543123, with the cast truncating toward zero.
        GeoPoint gp = new GeoPoint((int)(curr_location.getLatitude()*1e6),(int)(curr_location.getLongitude()*1e6));
        mkSearch.reverseGeocode(gp);
    }
    
	/**
     * 查找周边地点
     */
    public void SearchNeiborLocation(){    	
    	// The position can be null here only if the field was cleared after onCreate, for example
    	// by RefreshNeibor re-reading it.
    	if(curr_location != null){
        	// Fresh lists and an empty adapter drop the previous search's rows. The callbacks
        	// always add to whatever adapter the ListView holds when they run.
        	poiNames = new ArrayList<String>();
        	poiPhoneNumbers = new ArrayList<String> ();
        	distances = new ArrayList<Float> ();
        	//清空列表
        	List<Map<String, Object>> adapterData = new ArrayList<Map<String,Object>> ();
        	Sign_in_address_list_Adapter adapter = new Sign_in_address_list_Adapter(SignInAddrsssList.this,SignInAddrsssList.this.getLayoutInflater(), adapterData);
        	lvSignInAddrList.setAdapter(adapter);
        	
        	// resultCount restarts at 0, so the first new row (count 1) shows the result area
        	// again and closes the dialog through message 2.
        	resultCount = 0;
        	
            //初始化地图搜索
            mkSearch.init(((MyApp)this.getApplication()).getLocationManager().bMapManager, this.searchListener);
            
            //开始加载数据
            if(dialog == null){
            	// A dialog is created only when none is open. After the geocode step, the dialog
            	// from SearchCurrLocation is still showing and is reused.
            	dialog = ProgressDialog.show(this, "", "正在查找周边地区信息...");
            	dialog.show();
            }
            
            myHandler = new MyHandler(Looper.myLooper());
            
            // The radius in meters comes from the selected spinner text: the "m" is removed and
            // the rest is parsed, so an entry "500m" gives 500. A non-numeric entry would throw
            // NumberFormatException here on the UI thread.
            final int distance = Integer.parseInt(FinalData.distances[spDistance.getSelectedItemPosition()].replace("m", ""));
 
        	// The search call runs on a worker thread; results arrive through searchListener.
        	new Thread(){
        		@Override
				public void run() {
					// Ten category keywords are searched in one call, and each yields its own
					// entry in getMultiPoiResult.
					final String[] keys = {"KTV","公交站","超市","餐馆","饭店","酒店","旅馆","景点","地铁站","银行"};

	            	GeoPoint gp = new GeoPoint((int)(curr_location.getLatitude()*1e6),(int)(curr_location.getLongitude()*1e6));
	            	mkSearch.poiMultiSearchNearBy(keys, gp, distance);
				}            		
        	}.start();
    	}else{
    		// A Toast duration of 1 has the same value as Toast.LENGTH_LONG.
    		Toast.makeText(this,"未能获得当前位置信息，暂时不能查询周边地点信息" , 1).show();
    		this.finish();
    	}
    }
    
    /**
     * 重新搜索周边地点
     * @param v
     */
    public void RefreshNeibor(View v){
    	//获得当前位置
        curr_location = ((MyApp)this.getApplication()).getLocationManager().curr_location;
        if(curr_location != null){
        	// A blank search box reruns the nearby category search. Any text instead runs a
        	// keyword search within the selected radius, with results going to
        	// customerMkSearchListener.
        	if(etSearch.getText().toString().trim().length() <= 0){
        		SearchNeiborLocation();
        	}else{
        		if(curr_location != null){
                	poiNames = new ArrayList<String>();
                	poiPhoneNumbers = new ArrayList<String> ();
                	distances = new ArrayList<Float> ();
                	//清空列表
                	List<Map<String, Object>> adapterData = new ArrayList<Map<String,Object>> ();
                	Sign_in_address_list_Adapter adapter = new Sign_in_address_list_Adapter(SignInAddrsssList.this,SignInAddrsssList.this.getLayoutInflater(), adapterData);
                	lvSignInAddrList.setAdapter(adapter);
                	
                	resultCount = 0;
                	
                    //初始化地图搜索
                    mkSearch.init(((MyApp)SignInAddrsssList.this.getApplication()).getLocationManager().bMapManager, SignInAddrsssList.this.customerMkSearchListener);
            	    // Unlike SearchNeiborLocation, this always shows a new dialog and overwrites
            	    // the shared field with it.
            	    dialog = ProgressDialog.show(SignInAddrsssList.this, "","正在查找，请稍候...");
            	    dialog.show();
                	new Thread(){
                		@Override
						public void run() {
			            	// The worker reads the search box and spinner when it runs, not at the
			            	// moment the button was pressed.
			            	GeoPoint gp = new GeoPoint((int)(curr_location.getLatitude()*1e6),(int)(curr_location.getLongitude()*1e6));
			            	mkSearch.poiSearchNearBy(etSearch.getText().toString().trim(),gp,Integer.parseInt(FinalData.distances[spDistance.getSelectedItemPosition()].replace("m", "")));
						}            		
                	}.start();
            	}
        	}        	        	
        }else {Toast.makeText(this,"未能获得当前位置信息，暂时不能查询周边地点信息" , 1).show();}
    }
    
    /**
     * 根据关键字搜索地点列表
     * @param v
     */
    public void SearchAddrListByKey(View v){
    	// A keyword is required. Its results go through customerMkSearchListener, so places
    	// already listed by name or phone are dropped.
    	if(etSearch.getText().toString().trim().length() <= 0){
    		Toast.makeText(this, "请输入要搜索的关键字", Toast.LENGTH_SHORT).show();
    	}else{    	
    		if(curr_location != null){
            	poiNames = new ArrayList<String>();
            	poiPhoneNumbers = new ArrayList<String> ();
            	distances = new ArrayList<Float> ();
            	//清空列表
            	List<Map<String, Object>> adapterData = new ArrayList<Map<String,Object>> ();
            	Sign_in_address_list_Adapter adapter = new Sign_in_address_list_Adapter(SignInAddrsssList.this,SignInAddrsssList.this.getLayoutInflater(), adapterData);
            	lvSignInAddrList.setAdapter(adapter);
            	
            	resultCount = 0;
            	
                //初始化地图搜索
                mkSearch.init(((MyApp)SignInAddrsssList.this.getApplication()).getLocationManager().bMapManager, SignInAddrsssList.this.customerMkSearchListener);
        	    dialog = ProgressDialog.show(SignInAddrsssList.this, "","正在查找...");
        	    dialog.show();
            	new Thread(){
            		@Override
					public void run() {
		            	GeoPoint gp = new GeoPoint((int)(curr_location.getLatitude()*1e6),(int)(curr_location.getLongitude()*1e6));
		            	mkSearch.poiSearchNearBy(etSearch.getText().toString().trim() ,gp,Integer.parseInt(FinalData.distances[spDistance.getSelectedItemPosition()].replace("m", "")));
					}            		
            	}.start();
        	}else
        		Toast.makeText(this,"未能获得当前位置信息，暂时不能查询周边地点信息" , 1).show();
    	}
    }
    
    /**
     * 管理自定义地址
     * @param v
     */
    public void SearchCustomAddress(View v){
    	// Like the other navigation handlers, this shows a progress dialog, then starts the target
    	// activity and dismisses the dialog from a new thread.
    	final ProgressDialog p_dialog = ProgressDialog.show(this, "", "正在加载自定义地点列表...");
    	p_dialog.show();
    	
    	// Replacing myHandler does not lose queued messages: each message is delivered to the
    	// handler that sent it, and every MyHandler handles messages the same way.
    	myHandler = new MyHandler(Looper.myLooper());
    	
    	new Thread(){
    		@Override
			public void run() {
    			//启动自定义地址列表视图
            	startActivity(new Intent(SignInAddrsssList.this,CustomAddressList.class));
            	
            	p_dialog.dismiss();
			}    		
    	}.start();

    }
    
    
	@Override
	protected boolean isRouteDisplayed() {
		// Returning false tells the map activity base class that no route is displayed.
		return false;
	}
	
    /**
     * 获得两点的间距
     * @return
     */
    public float getDistance(double lati1,double longi1,double lati2,double longi2) {
        // Returns meters from Location.distanceBetween, taken from the first element of the result
        // array. Any exception leaves the result at 0.
        float distance = 0;
    	try {
            float[] mResults = new float[1];
            Location.distanceBetween(lati1, longi1,lati2, longi2,
                mResults);
            distance = mResults[0];
        } catch (Exception e) {
        }
        return distance;
    }
    
    /**
     * 添加Item
     * @param poiInfo
     */
	private void AddListItem(MKPoiInfo poiInfo){
		// Builds one row map holding name, icon, address, distance text and coordinates. The row
		// is inserted into the adapter at the index Sort returns for its distance, so Sort must
		// run once per added row.
		Map<String,Object> map = new HashMap<String,Object>();
		//处理公交或地铁站点名称
		if(poiInfo.ePoiType == 1){
			// Type 1 gets a bus suffix and icon, and type 3 a subway suffix and icon. The empty
			// branch further down keeps these icons unless a name keyword chooses another.
			map.put("locationName", poiInfo.name.trim() + "公交站");
			map.put("photo", BitmapFactory.decodeResource(this.getResources(), R.drawable.bus));
		}else if(poiInfo.ePoiType == 3){
			map.put("locationName", poiInfo.name.trim() + "地铁站");
			map.put("photo", BitmapFactory.decodeResource(this.getResources(), R.drawable.subway));
		}else{
			map.put("locationName", poiInfo.name.trim());
		}
		
		//判断所属分类图片
		if(poiInfo.name.toLowerCase().contains("ktv")){map.put("photo", BitmapFactory.decodeResource(this.getResources(), R.drawable.ktv));}
		else if(poiInfo.name.toLowerCase().contains("atm") || poiInfo.name.toLowerCase().contains("银行") || poiInfo.name.contains("支行")){map.put("photo", BitmapFactory.decodeResource(this.getResources(), R.drawable.bank));}
		else if(poiInfo.name.contains("超市") || poiInfo.name.contains("商场") || poiInfo.name.contains("百货") || poiInfo.name.contains("便利店") || poiInfo.name.contains("屈臣氏") || poiInfo.name.contains("商店") || poiInfo.name.contains("商行") || poiInfo.name.contains("华润万家")){map.put("photo", BitmapFactory.decodeResource(this.getResources(), R.drawable.supermarket));}
		else if(poiInfo.name.contains("宾馆") || poiInfo.name.contains("旅馆") || poiInfo.name.contains("招待所") || poiInfo.name.contains("公寓")){ map.put("photo", BitmapFactory.decodeResource(this.getResources(), R.drawable.hotel));}
		else if(poiInfo.name.contains("酒店")){ map.put("photo", BitmapFactory.decodeResource(this.getResources(), R.drawable.tavern));}
		else if(poiInfo.name.contains("酒家") || poiInfo.name.contains("酒楼") || poiInfo.name.contains("火锅") || poiInfo.name.contains("一品轩") || poiInfo.name.contains("猪肚鸡") || poiInfo.name.contains("肠粉") || poiInfo.name.contains("炖") || poiInfo.name.contains("煮")  || poiInfo.name.contains("菜馆") || poiInfo.name.contains("饭馆") || poiInfo.name.contains("酒吧") || poiInfo.name.contains("食坊") || poiInfo.name.contains("餐厅") 
				|| poiInfo.name.contains("咖啡厅") || poiInfo.name.contains("饭庄")|| poiInfo.name.contains("沙锅") || poiInfo.name.contains("一统香辣") || poiInfo.name.contains("汤钙骨") || poiInfo.name.contains("食府") || poiInfo.name.contains("乌江活鱼鸡煲") || poiInfo.name.contains("小肥羊") || poiInfo.name.contains("美食馆") || poiInfo.name.contains("餐馆") || poiInfo.name.contains("面庄") || poiInfo.name.contains("菜根香")  || poiInfo.name.contains("香稻村") 
				|| poiInfo.name.contains("饼坊") || poiInfo.name.contains("麻辣香锅") || poiInfo.name.contains("毛家菜") || poiInfo.name.contains("云香港式烧腊")|| poiInfo.name.contains("烧烤") || poiInfo.name.contains("蛋糕") || poiInfo.name.contains("鱼当家") || poiInfo.name.contains("客家") || poiInfo.name.contains("驴肉") || poiInfo.name.contains("鸡煲") || poiInfo.name.contains("乡村发现")) {map.put("photo", BitmapFactory.decodeResource(this.getResources(), R.drawable.restaurant));}
		else if(poiInfo.name.contains("肯德基") || poiInfo.name.contains("必胜客") || poiInfo.name.contains("麦当劳") || poiInfo.name.contains("快餐")  || poiInfo.name.contains("砂锅")  || poiInfo.name.contains("面包") || poiInfo.name.contains("肠粉") || poiInfo.name.contains("河粉") || poiInfo.name.contains("米粉") || poiInfo.name.contains("米线") 
				|| poiInfo.name.contains("粥面粉") || poiInfo.name.contains("拉面") || poiInfo.name.contains("牛肉") || poiInfo.name.contains("土菜馆") || poiInfo.name.contains("川菜馆") || poiInfo.name.contains("西饼") || poiInfo.name.contains("湘菜馆") 
				|| poiInfo.name.contains("合福记香辣田鸡腿") || poiInfo.name.contains("双皮奶") || poiInfo.name.contains("卤") || poiInfo.name.contains("饺子") || poiInfo.name.contains("凉茶") || poiInfo.name.contains("湖湘大碗菜")) { map.put("photo", BitmapFactory.decodeResource(this.getResources(), R.drawable.snack));}
		else if(poiInfo.name.contains("雕塑") || poiInfo.name.contains("欢乐") || poiInfo.name.contains("娱乐") || poiInfo.name.contains("旅行") || poiInfo.name.contains("圆筒") || poiInfo.name.contains("楼") ){
			// In this group, the single character "楼" matches many names, so any name that reaches
			// this test and contains it gets the scenic icon.
			map.put("photo", BitmapFactory.decodeResource(this.getResources(), R.drawable.scenic_spot));
		}else if(poiInfo.ePoiType == 1 || poiInfo.ePoiType == 3){
			//公交站和地铁站保留已设置的图片
		}else{
			// Places that match no group and are not stops get the default location icon.
			map.put("photo", BitmapFactory.decodeResource(this.getResources(), R.drawable.location_normal));
		}
		
		//处理名称,去掉地区信息
		String addr = poiInfo.address.replace(currProvince, "").replace(currCity, "").replace(currDistrict, "").trim();
		// Removes the region names stored by the geocode callback so only the local part of the
		// address remains. If nothing is left, city plus district are shown instead, with stop
		// types getting their own prefix below.
		if(addr.length() <= 0)
			addr = currCity + currDistrict;
		//处理地铁站和公交站
		if(poiInfo.ePoiType == 1)
			map.put("locationAddr", "可乘座公交: " + addr.replace("\n","").trim());
		else if(poiInfo.ePoiType == 3)
			map.put("locationAddr", "途经地铁: " + addr.replace("\n","").trim());
		else
			map.put("locationAddr",addr);
		
		// Converts microdegrees back to degrees; for example, 22543123 becomes 22.543123.
		double lati = poiInfo.pt.getLatitudeE6()/1E6;
		double longi = poiInfo.pt.getLongitudeE6()/1E6;
		float distance = this.getDistance(curr_location.getLatitude(), curr_location.getLongitude(), lati,longi); 		
		String distanceStr = "";
		// Distances under 1000 m show whole meters; larger ones show whole kilometers, truncated.
		// For example, 850.7 gives "850米" and 2345.0 gives "2公里", dropping the 345 m. In the meter
		// branch, distance/1000 truncates to 0, so the subtraction leaves the distance unchanged.
		if((int)((int)(distance/1000)) < 1)
			distanceStr += (int)(distance - (int)(distance/1000) * 1000)+ "米";
		else
			distanceStr += (int)(distance/1000) + "公里";		
		map.put("distance", distanceStr);
		map.put("lati", lati);
		map.put("longi", longi);
		
		// Only the first row of a search (resultCount 1) reveals the result area and sends message
		// 2 to close the dialog. Later rows just update the title count and the list.
		if(resultCount == 1){
			findViewById(R.sign_in_address_id.searchResultLayout).setVisibility(View.VISIBLE); //显示搜索结果区域
			
			//发送消息
			Message message = myHandler.obtainMessage(2,"");
			myHandler.sendMessage(message);
		}
    	
		//显示检索到的信息
		tvTitle.setText("内检索到" + resultCount + "条记录");
		
		//添加记录
		((Sign_in_address_list_Adapter)lvSignInAddrList.getAdapter()).getAdapterData().add(Sort(distance), map);
		((Sign_in_address_list_Adapter)lvSignInAddrList.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * 判断当前名称是否已存在
	 * @param addrName
	 * @return
	 */
	private boolean isExistsAddrName(String addrName){
		// Substring test against stored names: a stored "ABC PLAZA" makes "ABC" count as existing,
		// but not the reverse. An unseen name is appended to poiNames, so a second call with the
		// same name returns true.
		boolean isExists = false;
		for(String addrNameStr : poiNames){
			if(addrNameStr.contains(addrName)){
				isExists = true;
				break;
			}
		}
		
		if(!isExists)
			poiNames.add(addrName);
		
		return isExists;
	}
	
	/**
	 * 判断电话号码是否已存在
	 * @param phoneNum
	 * @return
	 */
	private boolean isExistsPhoneNum(String phoneNum){
		// A blank phone number is never recorded and never counts as existing, so places without a
		// phone are filtered by name only. Other numbers use the same substring test and are
		// recorded when unseen.
		if(phoneNum.trim().length() > 0){
			boolean isExists = false;
			for(String phoneNumStr : poiPhoneNumbers){
				if(phoneNumStr.contains(phoneNum)){
					isExists = true;
					break;
				}
			}
			
			if(!isExists && phoneNum.trim().length() > 0)
				poiPhoneNumbers.add(phoneNum);
			
			return isExists;
		}else{
			return false;
		}
	}
	
	/**
	 * 插入列表排序
	 * @param distance
	 * @return
	 */
	private int Sort(float distance){
		// Inserts the distance before the first stored value that is larger and returns that index
		// as the adapter position. For example, stored [100, 200] and 150 gives index 1 and [100,
		// 150, 200]. With an empty list, the result is 0.
		int addPosition = -1;
		if(distances.size() > 0){
			for(int i = 0; i <= distances.size() - 1; i++){
				if(distance < distances.get(i)){
					distances.add(i,distance);
					addPosition = i;
					break;
				}
			}
		}else
			distances.add(distance);
		//如果未找到要插入的位置
		if(addPosition == -1){
			// When no larger value exists, the index is taken from the list size before this
			// insert.
			addPosition = distances.size() - 1;
			distances.add(addPosition, distance);
		}
		return addPosition;
	}
	
	/**
     * 打开活动管理
     * @param v
     */
    public void OpenActivityMananger(View v){
    	//开始加载数据
    	final ProgressDialog dialog =  ProgressDialog.show(this, "", "正在加载热门活动...");
    	dialog.show();
    	
    	// startActivity runs on the worker thread, and the dialog is dismissed there once it
    	// returns.
    	new Thread(){
    		@Override
			public void run() {
    			//启动活动管理视图
            	startActivity(new Intent(SignInAddrsssList.this,MyActivityManager.class));
            	
            	dialog.dismiss();
			}    		
    	}.start();
    }      
    
    /**
     * 编辑个人信息
     * @param v
     */
    public void ManagerPersonInfo(View v){
    	//判断当前是否处于登陆状态
    	if(((MyApp)this.getApplication()).getLoginUser().getUserId() > 0){
        	((MyApp)getApplication()).setViewUser(null);
        	
        	//开始加载数据
        	final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载个人资料...");
        	dialog.show();
        	
        	new Thread(){
        		@Override
				public void run() {
        			//启动个人资料视图
                	startActivity(new Intent(SignInAddrsssList.this,PersonPage.class));
                	
                	dialog.dismiss();
				}    		
        	}.start();
    	}else{
    		//提示登陆或注册	    		
    		CommonMethod cm = new CommonMethod();
    		// When no user is logged in (user id 0 or below), CommonMethod shows its dialog
    		// instead of opening the profile.
    		cm.ShowDialog(SignInAddrsssList.this, SignInAddrsssList.this.getLayoutInflater(),SignInAddrsssList.this);
    	}
    }    
    
    /**
     * 查找好友
     * @param v
     */
    public void searchGoodFriend(View v){
    	//开始加载数据
    	final ProgressDialog dialog =ProgressDialog.show(this, "", "正在加载好友资料...");
    	dialog.show();
    	
    	new Thread(){
    		@Override
			public void run() {
    			//启动好友查找视图
            	startActivity(new Intent(SignInAddrsssList.this,UserManager.class));
            	
            	dialog.dismiss();
			}    		
    	}.start();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	//判断当前是否处于登陆状态
    	if(((MyApp)this.getApplication()).getLoginUser().getUserId() > 0){
    		// Item 1 is added only for a logged-in user; ids 1 to 4 match the cases in
    		// onOptionsItemSelected.
    		menu.add(0, 1, 0, "个人资料").setIcon(getResources().getDrawable(R.drawable.own));
    	}
    	menu.add(0, 2, 0, "系统设置").setIcon(getResources().getDrawable(R.drawable.system_set));
    	menu.add(0, 3, 0, "切换账号").setIcon(getResources().getDrawable(R.drawable.switch_user_login));
    	menu.add(0, 4, 0, "退出程序").setIcon(getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Each case opens another screen or exits. Every path still falls through to the base
    	// implementation's return value.
    	switch(item.getItemId()){
	    	//编辑个人资料
	    	case 1:
	        	((MyApp)getApplication()).setViewUser(null);	
	        	
	        	//开始加载数据
	        	final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载个人资料...");
	        	dialog.show();
	        	
	        	new Thread(){
	        		@Override
					public void run() {
	        			//启动个人资料视图
	                	startActivity(new Intent(SignInAddrsssList.this,PersonPage.class));
	                	
	                	dialog.dismiss();
					}    		
	        	}.start();
				break;
	
	    	//切换账号
	       	case 3:
	    		final ProgressDialog p_dialog = ProgressDialog.show(this, "", "正在切换账号重新登录...");
	    		p_dialog.show();
	    		
	    		// Starts Login before ApplicationManager.RemoveListener and ExitSystem run, then
	    		// this activity finishes itself.
	    		new Thread(){
	    			@Override
					public void run() {
	    				//启动登陆视图
		            	startActivity(new Intent(SignInAddrsssList.this,Login.class));
		            	//重置进程监听
		            	ApplicationManager.RemoveListener();
		            	ApplicationManager.ExitSystem();
				
		            	p_dialog.dismiss();
	    				SignInAddrsssList.this.finish();
					}        			
	    		}.start();
	    		break;
	    		
    		//退出程序
    		case 4:
    			new AlertDialog.Builder(this) 
    	        .setTitle("退出提示") 
    	        .setMessage("确定要退出应用程序?") 
    	        .setPositiveButton("退出程序", new DialogInterface.OnClickListener() { 
    	        	public void onClick(DialogInterface dialog, int whichButton) { 
                        // 点击"退出程序"后的操作 
    	        		try{
                            // If exiting through ApplicationManager throws, only this screen is
                            // finished.
                            ApplicationManager.RemoveListener();
                            ApplicationManager.ExitSystem();
    	        		}catch(Exception ex){
    	        			SignInAddrsssList.this.finish();
    	        		}
    	        	} 
    	        }) 
    	        .setNegativeButton("继续使用", null) 
    	        .show();	    			    		
    			break;
				
			//系统设置
	    	case 2:
        		final ProgressDialog s_dialog = ProgressDialog.show(SignInAddrsssList.this, "", "正在进入系统设置页面...");
        		s_dialog.show();
        		
        		new Thread(){
        			@Override
					public void run() {
        				//启动系统设置视图
                    	startActivity(new Intent(SignInAddrsssList.this,SystemSetManager.class));
                    	
                    	s_dialog.dismiss();
        			}        			
        		}.start();
        		break;        		
    	}
    	
    	return super.onOptionsItemSelected(item);
  }	
	
    /**
     * 设置windows 屏幕
     */
    public void onAttachedToWindow() {  
    	// On API levels below 14, the window type is set to TYPE_KEYGUARD before the window
    	// attaches.
    	if(android.os.Build.VERSION.SDK_INT < 14)
    		this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);  
    	super.onAttachedToWindow();      
    } 
    
	/**
	 * 监听返回键，有等待对话框时关闭对话框，否则关闭当前界面
	 */
	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		// Back first closes a pending progress dialog and clears the field, so a second back press
		// finishes the screen. The method returns false for every key, including back.
		if (KeyEvent.KEYCODE_BACK == KeyCode) {
			if(dialog != null){
				dialog.dismiss();
				dialog = null;
			}else{
				finish();
			}
		}
		return false;
	}  
	
	/**
	 * 取消消息通知
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Each return to the foreground cancels the notification posted under notifyManagerId.
		if(nitifyManager != null)
			nitifyManager.cancel(notifyManagerId);
	}
	
	/**
	 * Runs on the looper given at construction and reacts to numbered messages from the search
	 * callbacks and AddListItem.
	 */
	public class MyHandler extends Handler{
    	
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg == null)
				return;
			// Message codes: 0 shows a toast, 1 appends a row map at the end without sorting, 2
			// closes the dialog, 3 closes it and puts text in the title, and 4 starts the nearby
			// search.
			switch(msg.what){
				case 0:
					Toast.makeText(SignInAddrsssList.this, msg.obj.toString(), 1).show();
        			break;
        			
        		//将地点信息添加到列表
        		case 1:
        			((Sign_in_address_list_Adapter)lvSignInAddrList.getAdapter()).getAdapterData().add((Map<String, Object>)msg.obj);
        			((Sign_in_address_list_Adapter)lvSignInAddrList.getAdapter()).notifyDataSetChanged();
        			break;
        		
        		//提示用户完成搜索
        		case 2:
        	        // The null check is needed because the back key or an earlier message may
        	        // already have dismissed the dialog and cleared the field.
        	        if(dialog != null){
        	            dialog.dismiss();
        	            dialog = null;
        	        }
        	        break;	        	
        		
        		//提示信息
        		case 3:
        	        if(dialog != null){
        	            dialog.dismiss();
        	            dialog = null;
        	        }
        	        tvTitle.setText(msg.obj.toString());
        	        break;    			        				        		
        		//搜索地点
        		case 4:
        			// Message 4 comes from the geocode callback, so the nearby search always runs
        			// after the reverse geocode has answered.
        			SearchNeiborLocation();
        			break;
			}
		}
    }    
}
