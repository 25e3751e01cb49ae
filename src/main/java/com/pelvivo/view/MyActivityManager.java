/*
 * Runs the main activity screen on a map-capable activity. Four list modes share one ListView: my
 * activities, public hot activities, friends with activities, and followed users with activities.
 * Each mode fetches one page of text from the server on a worker thread. A reply is plain text
 * between braces, with ';' between records and '&' between fields. The loaders parse it and post
 * the results to MyHandler, which makes every change to the list and dialogs on the main thread;
 * handlerFlag and pageIndex decide which loader and page the row click, refresh and More button
 * use.
 */
package com.pelvivo.view;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.mapapi.MapActivity;
import com.pelvivo.adapter.ActFriendListAdapter;
import com.pelvivo.adapter.PublicActivityListAdapter;
import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.BaiduLocationManager;
import com.pelvivo.data.MyApp;
import com.pelvivo.service.MessageService;
import com.pelvivo.tool.CommonMethod;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyActivityManager extends MapActivity {
	
    /**
     * Bound to the main looper. Each loader replaces it before starting its worker thread, and
     * every worker posts its rows, layout changes and toasts through it.
     */
    private MyHandler myHandler;
    
    /**
     * Current list mode: 1 my activities, 2 public hot activities, 3 friends with activities, 4
     * followed users with activities. It is 0 until the first load, and LoadHotActivity sets it to
     * 2. Modes 1 and 2 show adapter; modes 3 and 4 show userAdapter.
     */
    private int handlerFlag=0;
    
    private NotificationManager nitifyManager;
    
    /**
     * Fixed notification id that onResume cancels.
     */
    private int notifyManagerId=62210189;
    
    private ListView lvActivities;
    
    /**
     * Rows of activities for modes 1 and 2. Handler messages 2 and 13 replace it with an empty
     * adapter when a first page arrives; it is null before that.
     */
    private PublicActivityListAdapter adapter=null;
    
    /**
     * Zero-based page number appended to list requests. Every tab switch or refresh resets it to
     * 0, and the More button raises it by one before an append load.
     */
    private int pageIndex=0;
    
    /**
     * Rows of users for modes 3 and 4. Handler messages 9 and 10 replace it with an empty adapter.
     */
    private ActFriendListAdapter userAdapter;
    
    /**
     * The More footer. AddFootView inflates it; it stays null until a full first page has been
     * shown.
     */
    private View footView=null;
    
    /**
     * Progress dialog of the update download. The update prompt shows it; handler messages 5, 6
     * and 7 update or dismiss it.
     */
    private ProgressDialog dialog;
    
    /**
     * The downloaded update package. downFile sets it and onResume deletes it if it still exists.
     */
    private File tempFile=null;
   
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Any exception during setup shows a toast and closes the activity, so the screen is never
		// left half built.
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.act_manager);
			
			ApplicationManager.runningContexts.add(this);
			nitifyManager = (NotificationManager) MyActivityManager.this.getSystemService(Context.NOTIFICATION_SERVICE);
			
			//如果是游客身份，不会启动推送消息服务
			if(((MyApp)getApplication()).getLoginUser().getUserId()>0){

				//启动推送消息服务
				StartService();
			}
			
			// Order matters here. InstanceView must find lvActivities before InitView starts a
			// load whose handler messages set that view's adapter. SetViewListener then attaches
			// the row click handler to the same view.
			InstanceView();
			InitView();
			SetViewListener();
			
		}catch(Exception e){
			Toast.makeText(MyActivityManager.this, "活动首页加载初始化失败，请再试一次", Toast.LENGTH_LONG).show();
			finish();
		}
		
	}
	
	private void InstanceView(){
		lvActivities = (ListView) this.findViewById(R.act_manager_id.lvActivities);
	}

	/**
	 * 判断是否要启动服务
	*/
	private void StartService() {
		// Looks for MessageService among the running services by its class name, so it is not
		// started a second time. A stopped service is started when the user id is above 0. A
		// running one is stopped when the id is 0 or below.
		ActivityManager myAM = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
    	boolean isRun = false;
    	List<ActivityManager.RunningServiceInfo> myList = myAM.getRunningServices(Integer.MAX_VALUE);
    	for(ActivityManager.RunningServiceInfo runService : myList )
    	{
    		if(runService.service.getClassName().equals("com.pelvivo.service.MessageService"))
    		{
    			isRun = true;
    			break;
    		}
    	}
    	
    	if(!isRun)
		{
			//如果非游客身份，就启动推送消息服务
			if(((MyApp)getApplication()).getLoginUser().getUserId()>0){
				startService( new Intent(this, MessageService.class) );
			}
		}else{
			//当前已经切换为游客身份，不用启动服务
			if(((MyApp)getApplication()).getLoginUser().getUserId()<=0){
				stopService( new Intent(this, MessageService.class) );
			}
		}
	
	}

	/**
	 * Starts the version check, marks the hot tab button as selected and loads page 0 of public
	 * activities, replacing the list.
	 */
	private void InitView(){
		UpdateVersion();
		this.setViewFocus(R.act_manager_id.btnHotAct, R.act_manager_id.btnMyAct,R.act_manager_id.btnFriendAct,R.act_manager_id.btnFocusAct);
		this.LoadHotActivity(false);
	}
	
	/**
	 * Stores a new BaiduLocationManager on MyApp, where SearchNeiActivity later reads
	 * curr_location from it. Saves MyApp in ApplicationManager.myApp and sets the row click
	 * handler.
	 */
	private void SetViewListener() {
		//启动百度GPS定位服务
	    BaiduLocationManager locationManager=new BaiduLocationManager(this);
	    ((MyApp)getApplication()).setLocationManager(locationManager);
	    
	    //将MyApp对象保存到静态变量中	    
	    ApplicationManager.myApp=(MyApp)getApplication();
				
		//设置listview的事件点击
		lvActivities.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			// index is the clicked row position and is used directly as an index into the current
			// adapter's data. Modes 1 and 2 open the activity's details; modes 3 and 4 open the
			// clicked user's activities; mode 0 does nothing. Each branch shows a progress dialog,
			// sets myHandler on the main thread and does the network work on a new thread, which
			// dismisses the dialog when done.
			public void onItemClick(AdapterView<?> arg0, View arg1, final int index,long arg3) {
				
				try{
					switch(handlerFlag){
					case 1:
					case 2:
						{
							//查看公开活动具体信息
							@SuppressWarnings("unchecked")
							final Map<String,Object> map=(Map<String, Object>)adapter.getAdapterData().get(index);
							final ProgressDialog dialog=ProgressDialog.show(MyActivityManager.this, "", "正在加载活动详细信息...");
							dialog.show();
							
							// Created here on the main thread, so that error toasts posted from
							// the worker thread appear on the main thread.
							myHandler=new MyHandler(Looper.myLooper());
							new Thread(){
								@Override
								public void run() {
									try{
										// Passes the row's origiData, numeric actId and photo URL;
										// the last argument, 2, becomes the appType extra of the
										// detail screen.
										LoadActivityDetailInfo(index,map.get("origiData").toString(), Integer.parseInt(map.get("actId").toString()), map.get("photoUrl").toString(),2);

										dialog.dismiss();
									}catch (Exception e) {
										// A missing map key or a non-numeric actId lands here and
										// shows a toast instead of ending the worker thread.
										Message message=myHandler.obtainMessage(0,"暂时不能加载活动详细信息");
										myHandler.sendMessage(message);
										dialog.dismiss();
									}
									dialog.dismiss();
								}								
							}.start();						
						}
						break;
					case 3:
						{
							//查看好友参与的活动
							final ProgressDialog f_dialog=ProgressDialog.show(MyActivityManager.this, "", "正在加载好友创建的活动..");
							f_dialog.show();
							myHandler=new MyHandler(Looper.myLooper());
							new Thread(){
								@Override
								public void run() {
									// The clicked user's userId becomes friendId. The unchecked
									// cast relies on userAdapter holding the maps built by
									// LoadUserList.
									LoadActivityListInfo(Integer.parseInt(((Map<String, Object>)userAdapter.getAdapterData().get(index)).get("userId").toString()),MyActivityManager.this);
									f_dialog.dismiss();
								}
								
							}.start();
						}
						break;
					case 4:
						{
							//查看关注人参与的活动
							final ProgressDialog focus_dialog=ProgressDialog.show(MyActivityManager.this, "", "正在加载关注人创建的活动...");
							focus_dialog.show();
							
							myHandler=new MyHandler(Looper.myLooper());
							new Thread(){
								@Override
								public void run() {
									LoadFocusActListInfo(Integer.parseInt(((Map<String, Object>)userAdapter.getAdapterData().get(index)).get("userId").toString()),MyActivityManager.this);
									focus_dialog.dismiss();
								}
								
							}.start();
							
							
						}
						break;
					}
				}catch(Exception e){
					Toast.makeText(MyActivityManager.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
								
			}
			
		});
		
	}
	
	/**
	 * Runs on a worker thread and asks the server for actId's detail on behalf of the logged-in
	 * user. A reply with '&' between the braces opens ActivityDetailInfo, with ActDetailStr set to
	 * origiData, then '&', then the reply. For example, origiData "7&Hike&x&y&free" and reply
	 * "a&b" give "7&Hike&x&y&free&a&b". An empty reply posts an error toast. A non-empty reply
	 * without '&' starts nothing.
	 */
	public void LoadActivityDetailInfo(int index,String origiData,int actId,String imageUrl,int appType){
		int connectionCount=0;
		int responseCode=-1;
		BaseUrl bu=new BaseUrl();
		
		while(responseCode==-1 && connectionCount<3){
			try{
				URL url=new URL(bu.baseUrlStr+"CreateActivityServlet?actId="+actId+"&userId="+((MyApp)getApplication()).getLoginUser().getUserId()+"&handler=query");
				HttpURLConnection connection=(HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
				
				// connectionCount is raised only after connect returns. An exception before that
				// point goes straight to a catch, which posts a toast.
				connection.connect();				
				connectionCount++;
				responseCode=connection.getResponseCode();
				
				if(responseCode==HttpURLConnection.HTTP_OK){
					//获取数据
					byte[] b=new byte[10240];
					InputStream is=connection.getInputStream();
					int total=0;
					int n;
					// Fills the fixed buffer until the stream ends or the buffer is full, so a
					// reply is cut at 10240 bytes. Bytes left unused stay zero.
					while(total<b.length && (n=is.read(b,total,b.length-total))!=-1){
						total+=n;
					}
					is.close();
					
					// trim also strips the zero characters from the unused end of the buffer,
					// because they are below the space character.
					String data=new String(b,"utf-8").trim();
					// Keeps only the text between the first '{' and the first '}'; for example
					// "{12&Hike}" becomes "12&Hike". Without both braces, any single brace is
					// removed instead.
					if(data.contains("{") && data.contains("}")){
						//截取出有效数据
						data=data.substring(data.indexOf("{")+1,data.indexOf("}"));
					}else{
						//去除{}符号
						data=data.replace("{", "").replace("}","");
					}
			
					if(data.length()>0){
						//说明返回的有参加活动
						if(data.contains("&")){
							// The detail screen receives the row position, the photo URL, the
							// combined detail string and appType as extras.
							Intent intent=new Intent(this,ActivityDetailInfo.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							
							intent.putExtra("index", index);
							intent.putExtra("image", imageUrl);
							intent.putExtra("ActDetailStr", origiData+"&"+data);
							intent.putExtra("appType", appType);
							startActivity(intent);
						}
					}else{
						Message message=myHandler.obtainMessage(0, "加载活动详细数据失败，请再试一次");
						myHandler.sendMessage(message);
					}
				}
			}catch(MalformedURLException e){
				Message message=myHandler.obtainMessage(0, "网络链接地址错误，请检查网络链接是否可用");
				myHandler.sendMessage(message);
				
			}catch(IOException e){
				Message message=myHandler.obtainMessage(0, "读取数据失败，请再试一次");
				myHandler.sendMessage(message);
				
			}
			break;
		}
		
		if(connectionCount>=3){
			Message message=myHandler.obtainMessage(0, "加载活动详细数据失败，请再试一次");
			myHandler.sendMessage(message);
		}		
	}

	/**
	 * 加载好友发起的活动列表
	*/
	public void LoadActivityListInfo(int friendId,Context context) {
		
		// Runs on a worker thread and asks for the friend's activities with handler=loadActList. A
		// reply with '&' opens LoadFriendActList with the raw records, a title, the request URL
		// and showType 1. An empty reply shows a hint that the friend has not created any activity
		// yet.
		int connectionCount=0;
		int responseCode=-1;
		BaseUrl bu=new BaseUrl();
			
		while(responseCode==-1 && connectionCount<3){
			try{
				// The URL ends with "pageIndex=" and no value; this same string is handed to the
				// next screen as urlStr.
				String urlStr=bu.baseUrlStr+"MyFriendActServlet?"
					+"handler=loadActList&"
					+"userId="+((MyApp)getApplication()).getLoginUser().getUserId()+"&"
			        +"friendId="+friendId+"&"
			        +"pageIndex=";
				URL url=new URL(urlStr);
				HttpURLConnection connection=(HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
						
				connection.connect();
						
				connectionCount++;
				responseCode=connection.getResponseCode();
				if(responseCode==HttpURLConnection.HTTP_OK){
					//获取数据
					byte[] b=new byte[10240];
					InputStream is=connection.getInputStream();
					int total=0;
					int n;
					while(total<b.length && (n=is.read(b,total,b.length-total))!=-1){
						total+=n;
					}
					is.close();
							
					String data=new String(b,"utf-8").trim();
					if(data.contains("{") && data.contains("}")){
						//截取出有效数据
						data=data.substring(data.indexOf("{")+1,data.indexOf("}"));
					}else{
						//去除{}符号
						data=data.replace("{", "").replace("}","");
					}
								
					if(data.length()>0){
						//说明返回的有活动列表数据
						if(data.contains("&")){
							Intent intent=new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setClass(context, LoadFriendActList.class);
								    		    
							intent.putExtra("data", data);
							intent.putExtra("title", "好友发起的活动");
							intent.putExtra("urlStr", urlStr);
							intent.putExtra("showType", 1);
							context.startActivity(intent);
						}
								    	
					}else{
						Message message=myHandler.obtainMessage(0, "好友最近还没有发起任何活动，创建一个活动邀请好友参加");
						myHandler.sendMessage(message);
					}							
				}
						
			}catch(MalformedURLException e){
				Message message=myHandler.obtainMessage(0, "向服务器发送请求失败，请检查网络链接是否可用");
				myHandler.sendMessage(message);
			}catch(IOException e){
				Message message=myHandler.obtainMessage(0, "读取数据失败，请检查网络链接是否可用");
				myHandler.sendMessage(message);
			}
			break;
		}		
				
		if(responseCode==-1 && connectionCount>=3){
			Message message=myHandler.obtainMessage(0, "请求超时，请稍后再试");
			myHandler.sendMessage(message);
		}
				
	}
	
	public void LoadFocusActListInfo(int friendId,Context context) {	    	    
		// Works like LoadActivityListInfo but with handler=loadFocusActList, a title for followed
		// users and showType 2. An empty reply shows a load-failure toast instead of a hint.
		int connectionCount=0;
			int responseCode=-1;
			BaseUrl bu=new BaseUrl();
			
			while(responseCode==-1 && connectionCount<3){
				try{
					String urlStr=bu.baseUrlStr+"MyFriendActServlet?"
						+"handler=loadFocusActList&"
						+"userId="+((MyApp)getApplication()).getLoginUser().getUserId()+"&"
				        +"friendId="+friendId+"&"
				        +"pageIndex=";
					URL url=new URL(urlStr);
					HttpURLConnection connection=(HttpURLConnection)url.openConnection();
					connection.setDoInput(true);
							
					connection.connect();
							
					connectionCount++;
					responseCode=connection.getResponseCode();
					if(responseCode==HttpURLConnection.HTTP_OK){
						//获取数据
						byte[] b=new byte[10240];
						InputStream is=connection.getInputStream();
						int total=0;
						int n;
						while(total<b.length && (n=is.read(b,total,b.length-total))!=-1){
							total+=n;
						}
						is.close();
								
						String data=new String(b,"utf-8").trim();
						if(data.contains("{") && data.contains("}")){
							//截取出有效数据
							data=data.substring(data.indexOf("{")+1,data.indexOf("}"));
						}else{
							//去除{}符号
							data=data.replace("{", "").replace("}","");
						}
									
						if(data.length()>0){
							//说明返回的有活动列表数据
							if(data.contains("&")){
								Intent intent=new Intent();
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setClass(context, LoadFriendActList.class);
							    		    
								intent.putExtra("data", data);
								intent.putExtra("title", "关注人发起的活动");
								intent.putExtra("urlStr", urlStr);
								intent.putExtra("showType", 2);
								
								context.startActivity(intent);
							}
									    	
						}else{
							Message message=myHandler.obtainMessage(0, "加载关注人创建的活动数据失败，请再试一次");
							myHandler.sendMessage(message);
						}
								
					}
							
				}catch(MalformedURLException e){
					Message message=myHandler.obtainMessage(0, "网络链接地址错误，请检查网络链接是否可用");
					myHandler.sendMessage(message);
				}catch(IOException e){
					Message message=myHandler.obtainMessage(0, "读取数据失败，请检查网络链接是否可用");
					myHandler.sendMessage(message);
				}
				break;
			}		
					
			if(responseCode==-1 && connectionCount>=3){
				Message message=myHandler.obtainMessage(0, "请求超时，请稍后再试");
				myHandler.sendMessage(message);
			}
	}

	/**
	 * 刷新当前列表
	*/
	public void RefreshActivity(View v){
		
		//清除底部的更多按钮
		if(this.lvActivities.getFooterViewsCount()>0){
			// The footer is dropped before reloading. The reload adds it back only when its first
			// page is full, through message 13 or 10.
			lvActivities.removeFooterView(footView);
		}
		pageIndex=0;
		
		// Reloads page 0 of the current mode with isAppend false, so the list is replaced. In mode
		// 0 no case matches and nothing is loaded.
		switch(handlerFlag){
		case 1:
			//显示当前用户参与的活动
			handlerFlag=1;
			this.LoadMyActivityList(false);
			
			break;
		case 2:
			//显示最新对外公开活动
			handlerFlag=2;
			this.LoadHotActivity(false);
			
			break;
		case 3:
			//显示好友参与的活动
			handlerFlag=3;
			this.LoadAllFriendsWithActivity(false);
			
			break;
		case 4:
			//显示关注人
			handlerFlag=4;
			this.LoadAllFoucsUserList(false);
		}		
		
	}
	
	/**
	 * 查找附近的活动
	*/
	public void SearchNeiActivity(View v){
		//获取用户当前的位置信息
		Location curr_location=((MyApp)getApplication()).getLocationManager().curr_location;
		// Without a known position only a toast is shown and no request is made.
		if(curr_location!=null){
			//开始查找附近的活动
			this.SearchNeiAct(curr_location);
		}else{
			Toast.makeText(MyActivityManager.this, "无法取得你当前的GPS未知，暂时无法查找附件的活动", Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Asks the server for activities inside a box around the current position, sent as min and max
	 * latitude and longitude. For example, latitude 30.0 with diffLati 0.4 gives minLati 29.8 and
	 * maxLati 30.2. A reply with '&' opens LoadFriendActList with showType 5. An empty reply shows
	 * a hint to create an activity.
	 */
	private void SearchNeiAct(final Location curr_location){
		final ProgressDialog dialog=ProgressDialog.show(MyActivityManager.this, "", "正在查找附近的活动...");
		dialog.show();
		
		myHandler=new MyHandler(Looper.myLooper());
		new Thread(){	
			@Override
			public void run() {
				
				int connectionCount=0;
				int responseCode=-1;
				// The searched box is centred on the current position, half the offset each way.
				double latiLength=CommonMethod.GetLongiDistance(22.570106);
				double diffLati=CommonMethod.GetDicimalValue(50f/latiLength);  //方形范围,方便查找
						
				double diffLongi=CommonMethod.GetDicimalValue(0.45066845398437233);
				
				BaseUrl bu=new BaseUrl();
				// The URL ends with "pageIndex=" and no value; this same string is handed to the
				// next screen as urlStr.
				String urlStr=bu.baseUrlStr+"CommonServlet?"
		        	+"minLati="+(curr_location.getLatitude()-diffLati/2)+"&"
		            +"minLongi="+(curr_location.getLongitude()-diffLongi/2)+"&"
		            +"maxLati="+(curr_location.getLatitude()+diffLati/2)+"&"
		            +"maxLongi="+(curr_location.getLongitude()+diffLongi/2)+"&"
		            +"handler=neiActivity&"
		            +"pageIndex=";
				
				while(responseCode==-1 && connectionCount<3){
					try{
						URL url=new URL(urlStr);
						HttpURLConnection connection=(HttpURLConnection)url.openConnection();
						connection.setDoInput(true);
								
						connection.connect();
								
						connectionCount++;
						responseCode=connection.getResponseCode();
						if(responseCode==HttpURLConnection.HTTP_OK){
							//获取数据
							byte[] b=new byte[10240];
							InputStream is=connection.getInputStream();
							int total=0;
							int n;
							while(total<b.length && (n=is.read(b,total,b.length-total))!=-1){
								total+=n;
							}
							is.close();
									
							String data=new String(b,"utf-8").trim();
							if(data.contains("{") && data.contains("}")){
								//截取出有效数据
								data=data.substring(data.indexOf("{")+1,data.indexOf("}"));
							}else{
								//去除{}符号
								data=data.replace("{", "").replace("}","");
							}
										
							if(data.length()>0){
								//说明返回的有活动列表数据
								if(data.contains("&")){
									Intent intent=new Intent();
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setClass(MyActivityManager.this, LoadFriendActList.class);
								    		    
									intent.putExtra("data", data);
									intent.putExtra("title", "附近的活动");
									intent.putExtra("urlStr", urlStr);
									intent.putExtra("showType", 5);									
									startActivity(intent);
								}
										    	
							}else{
								Message message=myHandler.obtainMessage(0, "附近暂时还没有活动，快去创建一个活动");
								myHandler.sendMessage(message);
							}
									
						}
								
					}catch(MalformedURLException e){
						Message message=myHandler.obtainMessage(0, "向服务器发送请求失败，请检查网络链接是否可用");
						myHandler.sendMessage(message);
					}catch(IOException e){
						Message message=myHandler.obtainMessage(0, "读取数据失败，请再试一次");
						myHandler.sendMessage(message);
					}
					break;
				}		
						
				if(responseCode==-1 && connectionCount>=3){
					Message message=myHandler.obtainMessage(0, "请求超时，请再试一次");
					myHandler.sendMessage(message);
				}
				
				// Dismissed from the worker thread after the request has finished, whatever its
				// result.
				dialog.dismiss();
			}										
		}.start();
	}
	
	/**
	 * 创建新的活动
	*/
	public void CreateNewActivity(View v){
		//判断是否已经有用户登录
		if(((MyApp)getApplication()).getLoginUser().getUserId()>0){	
			//正在加载创建活动基本数据
			final ProgressDialog dialog=ProgressDialog.show(MyActivityManager.this, "", "正在加载创建活动基本数据...");
			dialog.show();
			
			// Logged-in users load the activity type lists on a worker thread and are then sent to
			// CreateActivity. Guests get the login prompt from CommonMethod instead.
			myHandler=new MyHandler(Looper.myLooper());
			new Thread(){
				@Override
				public void run() {					
					LoadActivityTypes(CreateActivity.class);
					dialog.dismiss();
				}	
			}.start();		
		}else{
			//未登陆，弹出登陆提示框
			CommonMethod cm=new CommonMethod();
			cm.ShowDialog(this, getLayoutInflater(), MyActivityManager.this);
		}		
	}
		
	/**
	 * Fetches all activity types with actTypeId 0 and starts cls with two parallel arrays, ids and
	 * descriptions. Each array begins with the placeholder id 0 and a "choose a type" label. For
	 * example, reply "{1&Sport;2&Music}" gives actClassIds ["0","1","2"], and actClassDeses holds
	 * the label, "Sport" and "Music". split drops the trailing empty string, and records with
	 * fewer than two fields are skipped.
	 */
	public void LoadActivityTypes(Class<?> cls){	
		
		int connectionCount=0;
		int responseCode=-1;
		BaseUrl bu=new BaseUrl();
			
		while(responseCode==-1 && connectionCount<3){
			try{
				URL url=new URL(bu.baseUrlStr+"CreateNewActivityServlet?actTypeId="+0);
				HttpURLConnection connection=(HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
						
				connection.connect();
						
				connectionCount++;
				responseCode=connection.getResponseCode();
				if(responseCode==HttpURLConnection.HTTP_OK){
					//获取数据
					byte[] b=new byte[10240];
					InputStream is=connection.getInputStream();
					int total=0;
					int n;
					while(total<b.length && (n=is.read(b,total,b.length-total))!=-1){
						total+=n;
					}
					is.close();
							
					String data=new String(b,"utf-8");
					if(data.contains("{") && data.contains("}")){
						//截取出有效数据
						data=data.substring(data.indexOf("{")+1,data.indexOf("}"));
					}else{
						//去除{}符号
						data=data.replace("{", "").replace("}","");
					}
								
					//说明返回的有活动类型数据
					if(data.length()>0 && data.contains("&")){
						String[] items=data.split(";");
						if(items.length>0){	
							String actTypeIdsStr="0&";
							String actTypeDesesStr="请选择类型&";
							for(String item:items){
								String[] values=item.split("&");
								if(values.length>=2){
									actTypeIdsStr+=values[0]+"&";
									actTypeDesesStr+=values[1]+"&";	
								}
							}
							Intent intent=new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("actClassIds", actTypeIdsStr.split("&"));
							intent.putExtra("actClassDeses", actTypeDesesStr.split("&"));
													
							intent.setClass(MyActivityManager.this, cls);
							startActivity(intent);
						}
					}else{
						Message message=myHandler.obtainMessage(0, "加载查询条件数据失败，请再试一次");
						myHandler.sendMessage(message);
					}
							
				}
						
			}catch(MalformedURLException e){
				//计入重试次数，最多重试3次
				connectionCount++;
				Message message=myHandler.obtainMessage(0, "加载查询条件数据时网络异常，请稍后再试");
				myHandler.sendMessage(message);
				// A failed attempt counts toward the limit and the loop goes round again, so up to
				// three attempts are made and each failure posts its own toast. After the third
				// failure with no response code, the timeout toast is posted as well.
				continue;
			}catch(IOException e){
				connectionCount++;
				Message message=myHandler.obtainMessage(0, "加载查询条件数据发生异常，请稍后再试");
				myHandler.sendMessage(message);
				continue;
			}
			// Any attempt that got a response code, data or not, leaves the loop here.
			break;
		}		
				
		if(responseCode==-1 && connectionCount>=3){
			Message message=myHandler.obtainMessage(0, "请求超时，请再试一次");
			myHandler.sendMessage(message);
		}
		
	}
	
	/**
	 * 加载所有已经创建活动的用户列表
	*/
	public void LoadActFriendList(View v){
		//判断是否已经有用户登录
		if(((MyApp)getApplication()).getLoginUser().getUserId()>0){	
			//清除底部的更多按钮
			if(this.lvActivities.getFooterViewsCount()>0){
				lvActivities.removeFooterView(footView);
			}
			
			// Switches to mode 3 from page 0. The footer is dropped, the friends button is marked,
			// and the handler rebuilds the list once the reply arrives.
			pageIndex=0;
			this.handlerFlag=3;
			this.setViewFocus(R.act_manager_id.btnFriendAct, R.act_manager_id.btnMyAct,R.act_manager_id.btnHotAct,R.act_manager_id.btnFocusAct);
			this.LoadAllFriendsWithActivity(false);
		}else{
			//未登陆，弹出登陆提示框
			CommonMethod cm=new CommonMethod();
			cm.ShowDialog(this, getLayoutInflater(), MyActivityManager.this);
		}		
	}	
	
	/**
	 * 加载所有好友创建的活动列表
	*/
	public void LoadAllFriendsWithActivity(final boolean isAppend){
		//正在加载创建活动的好友列表
		final ProgressDialog dialog=ProgressDialog.show(MyActivityManager.this, "", "正在加载创建活动的好友列表...");
		dialog.show();
		
		// The worker requests page pageIndex of friends who created activities, and LoadUserList
		// turns the records into rows. An empty first page sends 9, which shows an empty user
		// list, then a hint. An empty appended page sends 12, which shows a last-page toast and
		// removes the footer.
		myHandler=new MyHandler(Looper.myLooper());
		new Thread(){
			@Override
			public void run() {	
				
				int connectionCount=0;
				int responseCode=-1;
				BaseUrl bu=new BaseUrl();
				
				while(responseCode==-1 && connectionCount<3){
					try{
						URL url=new URL(bu.baseUrlStr+"MyFriendActServlet?"
							+"handler=loadFriends&"
							+"userId="+((MyApp)getApplication()).getLoginUser().getUserId()+"&"
					        +"pageIndex="+pageIndex);
						HttpURLConnection connection=(HttpURLConnection)url.openConnection();
						connection.setDoInput(true);
								
						connection.connect();
								
						connectionCount++;
						responseCode=connection.getResponseCode();
						if(responseCode==HttpURLConnection.HTTP_OK){
							//获取数据
							byte[] b=new byte[10240];
							InputStream is=connection.getInputStream();
							int total=0;
							int n;
							while(total<b.length && (n=is.read(b,total,b.length-total))!=-1){
								total+=n;
							}
							is.close();
									
							String data=new String(b,"utf-8").trim();
							if(data.contains("{") && data.contains("}")){
								//截取出有效数据
								data=data.substring(data.indexOf("{")+1,data.indexOf("}"));
							}else{
								//去除{}符号
								data=data.replace("{", "").replace("}","");
							}
										
							//说明返回的有好友列表数据
							if(data.length()>0 && data.contains("&")){
								LoadUserList(data,isAppend);
							}else if(!isAppend){
								// The empty adapter is posted before the hint, so the old rows are
								// gone when the toast appears.
								myHandler.sendEmptyMessage(9);
								Message message=myHandler.obtainMessage(0, "没有发现任何有创建活动的好友信息，赶快去创建一个公开活动吧");
								myHandler.sendMessage(message);
							}else{
								Message message=myHandler.obtainMessage(12, "当前已是最后一页");
								myHandler.sendMessage(message);
							}
									
						}
								
					}catch(MalformedURLException e){
						Message message=myHandler.obtainMessage(0, "链接服务器失败，请检查网络链接是否正常");
						myHandler.sendMessage(message);
					}catch(IOException e){
						Message message=myHandler.obtainMessage(0, "读取数据失败，请检查网络链接是否正常");
						myHandler.sendMessage(message);
					}
					break;
				}		
						
				if(connectionCount>=3){
					Message message=myHandler.obtainMessage(0, "请求超时，请稍后再试");
					myHandler.sendMessage(message);
				}
				
				dialog.dismiss();
			}					
		}.start();				
	}

	/**
	 * 查看有创建活动的关注人
	*/
	public void LoadActFocusList(View v){
		//判断是否已经有用户登录
		if(((MyApp)getApplication()).getLoginUser().getUserId()>0){	
			//清除底部的更多按钮
			if(this.lvActivities.getFooterViewsCount()>0){
				lvActivities.removeFooterView(footView);
			}
			
			// Switches to mode 4 from page 0. The footer is dropped, the followed-users button is
			// marked, and the list is rebuilt when the reply arrives.
			pageIndex=0;
			this.handlerFlag=4;
			this.setViewFocus(R.act_manager_id.btnFocusAct, R.act_manager_id.btnMyAct,R.act_manager_id.btnHotAct,R.act_manager_id.btnFriendAct);
			this.LoadAllFoucsUserList(false);
		}else{
			//未登陆，弹出登陆提示框
			CommonMethod cm=new CommonMethod();
			cm.ShowDialog(this, getLayoutInflater(), MyActivityManager.this);
		}		
	}

	/**
	 * 加载有创建活动的关注人列表
	 */
	public void LoadAllFoucsUserList(final boolean isAppend){
		//正在加载有活动的关注人列表
		final ProgressDialog dialog=ProgressDialog.show(MyActivityManager.this, "", "正在加载有活动的关注人列表...");
		dialog.show();
		// Works like LoadAllFriendsWithActivity but requests handler=loadFocus and uses its own
		// empty-list hint.
		myHandler=new MyHandler(Looper.myLooper());
		new Thread(){
			@Override
			public void run() {
				
				int connectionCount=0;
				int responseCode=-1;
				BaseUrl bu=new BaseUrl();
					
				while(responseCode==-1 && connectionCount<3){
					try{
						URL url=new URL(bu.baseUrlStr+"MyFriendActServlet?"
							+"handler=loadFocus&"
							+"userId="+((MyApp)getApplication()).getLoginUser().getUserId()+"&"
					        +"pageIndex="+pageIndex);
						HttpURLConnection connection=(HttpURLConnection)url.openConnection();
						connection.setDoInput(true);
								
						connection.connect();
								
						connectionCount++;
						responseCode=connection.getResponseCode();
						if(responseCode==HttpURLConnection.HTTP_OK){
							//获取数据
							byte[] b=new byte[10240];
							InputStream is=connection.getInputStream();
							int total=0;
							int n;
							while(total<b.length && (n=is.read(b,total,b.length-total))!=-1){
								total+=n;
							}
							is.close();
									
							String data=new String(b,"utf-8").trim();
							if(data.contains("{") && data.contains("}")){
								//截取出有效数据
								data=data.substring(data.indexOf("{")+1,data.indexOf("}"));
							}else{
								//去除{}符号
								data=data.replace("{", "").replace("}","");
							}
										
							//说明返回的有关注人列表数据
							if(data.length()>0 && data.contains("&")){
								LoadUserList(data,isAppend);
							}else if(!isAppend){
								myHandler.sendEmptyMessage(9);
								Message message=myHandler.obtainMessage(0, "暂时还没有关注人创建活动");
								myHandler.sendMessage(message);
							}else{
								Message message=myHandler.obtainMessage(12, "当前已是最后一页");
								myHandler.sendMessage(message);
							}							
						}						
					}catch(MalformedURLException e){
						Message message=myHandler.obtainMessage(0, "网络链接地址错误，请检查网络链接是否可用");
						myHandler.sendMessage(message);
					}catch(IOException e){
						Message message=myHandler.obtainMessage(0, "读取数据失败，请检查网络链接是否可用");
						myHandler.sendMessage(message);
					}
					break;
				}		
				
				if(responseCode==-1 && connectionCount>=3){
					Message message=myHandler.obtainMessage(0, "请求超时，请稍后再试");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}	
			
		}.start();				
	}

	/**
	 * 查看我参与的活动列表
	*/
	public void LoadMyActivityList(View v){
		//判断是否已经有用户登录
		if(((MyApp)getApplication()).getLoginUser().getUserId()>0){	
			//清除底部的更多按钮
			if(this.lvActivities.getFooterViewsCount()>0){
				lvActivities.removeFooterView(footView);
			}
			
			// Loads page 0 of the user's own activities in mode 1. onRestart also calls this with
			// a null view after an activity was created while another mode was showing.
			pageIndex=0;
			this.handlerFlag=1;
			this.setViewFocus(R.act_manager_id.btnMyAct, R.act_manager_id.btnHotAct,R.act_manager_id.btnFriendAct,R.act_manager_id.btnFocusAct);
			
			//开始加载数据
			handlerFlag=1;
			this.LoadMyActivityList(false);
			
		}else{
			//未登陆，弹出登陆提示框
			CommonMethod cm=new CommonMethod();
			cm.ShowDialog(this, getLayoutInflater(), MyActivityManager.this);
		}		
	}

	/**
	 * 加载我的活动数据
	*/
	private void LoadMyActivityList(final boolean isAppend) {
		//正在加载我的活动数据
		final ProgressDialog dialog=ProgressDialog.show(MyActivityManager.this, "", "正在加载我的活动数据...");
		dialog.show();
		
		// The worker requests page pageIndex with handler=personQuery and reads into a 20480-byte
		// buffer. LoadListView turns the records into rows. An empty first page sends 2, so an
		// empty activity list replaces the old one before the hint; an empty appended page sends 3
		// to remove the footer.
		myHandler=new MyHandler(Looper.myLooper());
		new Thread(){
			@Override
			public void run() {
				
				int connectionCount=0;
				int responseCode=-1;
				BaseUrl bu=new BaseUrl();
				
				while(responseCode==-1 && connectionCount<3){
					try{
						URL url=new URL(bu.baseUrlStr+"CreateActivityServlet?userId="+((MyApp)getApplication()).getLoginUser().getUserId()+"&handler=personQuery&pageIndex="+pageIndex);				
						HttpURLConnection connection=(HttpURLConnection)url.openConnection();
						connection.setDoInput(true);
						
						connection.connect();
						
						connectionCount++;
						responseCode=connection.getResponseCode();
						if(responseCode==HttpURLConnection.HTTP_OK){
							//获取数据
							byte[] b=new byte[20480];
							InputStream is=connection.getInputStream();
							int total=0;
							int n;
							while(total<b.length && (n=is.read(b,total,b.length-total))!=-1){
								total+=n;
							}
							is.close();
							
							String data=new String(b,"utf-8").trim();
							if(data.contains("{") && data.contains("}")){
								//截取出有效数据
								data=data.substring(data.indexOf("{")+1,data.indexOf("}"));
							}else{
								//去除{}符号
								data=data.replace("{", "").replace("}","");
							}
			
							//说明返回的有活动数据
							if(data.length()>0 && data.contains("&")){
								LoadListView(data,isAppend);									
							}else if(!isAppend){
								myHandler.sendEmptyMessage(2);
								Message message=myHandler.obtainMessage(0,"你还未参与任何活动，快去创建一个活动或者参加一个活动");
								myHandler.sendMessage(message);
							}else{
								Message message=myHandler.obtainMessage(3,"");
								myHandler.sendMessage(message);
							}							
						}						
					}catch(MalformedURLException e){
						Message message=myHandler.obtainMessage(0, "网络链接地址错误，请检查网络链接是否可用");
						myHandler.sendMessage(message);
					}catch(IOException e){
						Message message=myHandler.obtainMessage(0, "读取数据失败，请再试一次");
						myHandler.sendMessage(message);
					}
					break;
				}		
				
				if(responseCode==-1 && connectionCount>=3){
					Message message=myHandler.obtainMessage(0, "请求超时，请再试一次");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}	
			
		}.start();		
		
	}

	/**
	 * 查看活动首页的最新活动
	*/
	public void LoadAllHotActivity(View v){
		//清除底部的更多按钮
		if(this.lvActivities.getFooterViewsCount()>0){
			lvActivities.removeFooterView(footView);
		}
		
		// Switches to mode 2 from page 0 after dropping the footer and marking the hot tab button.
		pageIndex=0;
		this.handlerFlag=2;
		this.setViewFocus(R.act_manager_id.btnHotAct, R.act_manager_id.btnMyAct,R.act_manager_id.btnFriendAct,R.act_manager_id.btnFocusAct);
		
		//开始加载数据
		this.LoadHotActivity(false);		
	}

	
	/**
	 * 加载最新活动数据
	*/
	public void LoadHotActivity(final boolean isAppend) {

		//显示最近活动信息
		handlerFlag=2;
				
		//正在加载热门活动数据
		final ProgressDialog dialog=ProgressDialog.show(MyActivityManager.this, "", "正在加载热门活动数据...");			
		dialog.show();
				
		// handlerFlag is set to 2 on every call, including the call from InitView and the More
		// button. The request carries only pageIndex and no user id. Results follow the same path
		// as LoadMyActivityList: records go to LoadListView, an empty first page sends 2 and a
		// hint, an empty appended page sends 3.
		myHandler=new MyHandler(Looper.myLooper());
		new Thread(){
			@Override
			public void run() {					

				int connectionCount=0;
				int responseCode=-1;
				BaseUrl bu=new BaseUrl();
					
				while(responseCode==-1 && connectionCount<3){
					try{
						URL url=new URL(bu.baseUrlStr+"CreateActivityServlet?pageIndex="+pageIndex);				
						HttpURLConnection connection=(HttpURLConnection)url.openConnection();
						connection.setDoInput(true);
							
						connection.connect();
							
						connectionCount++;
						responseCode=connection.getResponseCode();
						if(responseCode==HttpURLConnection.HTTP_OK){
							//获取数据
							byte[] b=new byte[20480];
							InputStream is=connection.getInputStream();
							int total=0;
							int n;
							while(total<b.length && (n=is.read(b,total,b.length-total))!=-1){
								total+=n;
							}
							is.close();
								
							String data=new String(b,"utf-8").trim();
							if(data.contains("{") && data.contains("}")){
								//截取出有效数据
								data=data.substring(data.indexOf("{")+1,data.indexOf("}"));
							}else{
								//去除{}符号
								data=data.replace("{", "").replace("}","");
							}
				
							//说明返回的有活动数据
							if(data.length()>0 && data.contains("&")){
								LoadListView(data,isAppend);									
							}else if(!isAppend){
								myHandler.sendEmptyMessage(2);
								Message message=myHandler.obtainMessage(0,"没有发现任何热门活动，赶快去创建一个公开活动吧");
								myHandler.sendMessage(message);
							}else{
								Message message=myHandler.obtainMessage(3,"");
								myHandler.sendMessage(message);
							}
								
						}
							
					}catch(MalformedURLException e){
						Message message=myHandler.obtainMessage(0, "网络链接地址错误，请检查网络链接是否可用");
						myHandler.sendMessage(message);
					}catch(IOException e){
						Message message=myHandler.obtainMessage(0, "读取数据失败，请检查网络链接是否可用");
						myHandler.sendMessage(message);
					}
					break;
				}		
					
				if(responseCode==-1 && connectionCount>=3){
					Message message=myHandler.obtainMessage(0, "请求超时，请稍后再试");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}	
				
		}.start();
			
	}
	
	/**
	 * 设置按钮焦点
	 */
	public void setViewFocus(int requestFocusViewId,int clearFocusViewArg1Id,int clearFocusViewArg2Id,int clearFocusViewArg3Id){
		// Only the first button can take focus in touch mode, and it requests focus, so it shows
		// as the selected one. The other three lose touch-mode focusability.
		this.findViewById(requestFocusViewId).setFocusableInTouchMode(true);
		this.findViewById(requestFocusViewId).requestFocus();
		
		this.findViewById(clearFocusViewArg1Id).setFocusableInTouchMode(false);
		this.findViewById(clearFocusViewArg2Id).setFocusableInTouchMode(false);
		this.findViewById(clearFocusViewArg3Id).setFocusableInTouchMode(false);
	}

	/**
	 * Runs on the worker thread that received the reply. The layout message is posted before the
	 * rows, and the handler processes messages in order, so the new adapter from 13 or 2 exists
	 * before the first row message 1. Ten or more records count as a full page, and a full first
	 * page gets the More footer. A shorter first page gets an empty adapter with no footer; a
	 * shorter appended page removes the footer.
	 */
	public void LoadListView(String dataStr,boolean isAppend){		
				
		if(dataStr.trim().length()>0){
			String[] items=dataStr.split(";");
			
			if(items.length>0){				
				if(items.length>=10){
					if(!isAppend){
						//需要增加底部添加更多按钮
						Message message=myHandler.obtainMessage(13,"");
						myHandler.sendMessage(message);
					}
					
				}else{
					if(!isAppend){
						Message message=myHandler.obtainMessage(2,"");
						myHandler.sendMessage(message);
					}else{
						Message message=myHandler.obtainMessage(3,"");
						myHandler.sendMessage(message);
					}										
				}
				
				for(int i=0;i<=items.length-1;i++){
					String[] values=items[i].split("&");
					// Records with fewer than ten '&' fields are skipped. origiData keeps fields 0
					// to 4 joined by '&' for the detail request.
					if(values!=null && values.length>=10){
						Map<String,Object> map=new HashMap<String, Object>();
						map.put("origiData", values[0]+"&"+values[1]+"&"+values[2]+"&"+values[3]+"&"+values[4]);  //保存原有的数据
						map.put("actId", values[0]);
						map.put("title", values[1]);
						map.put("des", values[2]);
						map.put("addr", values[3]);
						map.put("feeType",values[4]);
						map.put("date", values[5]);
						// A bundled placeholder bitmap shows until AsyncLoader replaces it with
						// the downloaded photo.
						map.put("image",BitmapFactory.decodeResource(this.getResources(), R.drawable.d));
						map.put("start_date", values[7]);
						map.put("end_date", values[8]);
						Date nowDate=Calendar.getInstance().getTime();
						// A positive compare_date result for the start date marks the row "not
						// started". Otherwise a negative result for the end date marks it "held",
						// and anything else marks it "in progress".
						if(CommonMethod.compare_date(values[7], nowDate)>0)
							map.put("actState", "未开始");
						else if(CommonMethod.compare_date(values[8], nowDate)<0)
							map.put("actState", "已举行");
						else
							map.put("actState", "进行中");
						
						map.put("photoUrl", values[9]);						
						//借助于Handler更新UI
						Message message=myHandler.obtainMessage(1,map);
						myHandler.sendMessage(message);
					}
				}				
			}
		}else{						
			//通知主线程给用户提示信息
			Message message=myHandler.obtainMessage(0,"没有发现任何热门活动，赶快去创建一个公开活动吧");
			myHandler.sendMessage(message);
		}		
	}
	
	/**
	 * Follows the same page logic as LoadListView but with user messages. 10 adds the footer and
	 * an empty user list; 9 gives an empty list without a footer; 11 removes the footer when
	 * appending. Records need at least five fields: userId, name, remark, photo URL and activity
	 * count.
	 */
	public void LoadUserList(String dataStr,boolean isAppend){
		if(dataStr!=null && dataStr.trim().length()>0){
			String[] items=dataStr.split(";");																
			if(items!=null && items.length>0){
				if(items.length>=10){
					if(!isAppend){
						//需要增加底部添加更多按钮
						Message message=myHandler.obtainMessage(10,"");
						myHandler.sendMessage(message);
					}
				}else{
					if(!isAppend){
						Message message=myHandler.obtainMessage(9,"");
						myHandler.sendMessage(message);
					}else{
						Message message=myHandler.obtainMessage(11,"");
						myHandler.sendMessage(message);
					}					
				}
				for(int i=0;i<=items.length-1;i++){
					String[] values=items[i].split("&");
					if(values!=null && values.length>=5){
						Map<String, Object> map=new HashMap<String, Object>();
						map.put("userId", values[0]);
						// The text "null" is removed wherever it appears, so a name of "null"
						// becomes an empty string.
						map.put("petName", values[1].replace("null", ""));
						map.put("remark", values[2].replace("null", ""));
						map.put("image", BitmapFactory.decodeResource(this.getResources(), R.drawable.d));
						map.put("actAmount", values[4]);
						map.put("photoUrl", values[3]);							
							
						//借助于Handler更新UI
						Message message=myHandler.obtainMessage(8,map);
						myHandler.sendMessage(message);
					}
				}
			}else{
				switch(handlerFlag){
				case 3:
					{
						Message message=myHandler.obtainMessage(0,"没有发现任何有创建活动的好友信息，赶快去创建一个公开活动吧");
						myHandler.sendMessage(message);
					}
					break;
				default:
					break;
				}
			}
		}else{						
			switch(handlerFlag){
			case 3:
				{
					Message message=myHandler.obtainMessage(0,"没有发现任何有创建活动的好友信息，赶快去创建一个公开活动吧");
					myHandler.sendMessage(message);
				}
				break;
			default:
				break;
			}
		}
	}
		
	/**
	 * Each call inflates a new footer and replaces footView. The More button reloads the current
	 * mode with isAppend true, so rows are added to the existing adapter. Handler messages 10 and
	 * 13 call this before they set the new adapter.
	 */
	private void AddFootView() {
		
		footView=this.getLayoutInflater().inflate(R.layout.foot_view, null);
		Button btnMore=(Button)footView.findViewById(R.foot_view_id.btnMore);
		btnMore.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
				// The page number must be raised first, because the loader's worker thread builds
				// its URL from this field.
				pageIndex+=1;  //加载下一页 			
				switch(handlerFlag){
				case 1:
					//显示当前用户参与的活动					
					LoadMyActivityList(true);
					
					break;
				case 2:
					//显示最新对外公开活动
					LoadHotActivity(true);
					
					break;
				case 3:
					//显示好友参与的活动
					LoadAllFriendsWithActivity(true);
					
					break;
				case 4:
					//显示关注人
					LoadAllFoucsUserList(true);
				}						
			}					
		});
		
		//添加更多按钮
		this.lvActivities.addFooterView(footView);		
		
	}
	
	/**
	 * 搜索好友
	*/
	public void searchGoodFriend(View v){
		//判断是否已经有用户登录
		if(((MyApp)getApplication()).getLoginUser().getUserId()>0){	
			//正在加载好友资料
			final ProgressDialog dialog=ProgressDialog.show(MyActivityManager.this, "", "正在加载好友资料...");
			dialog.show();
						
			new Thread(){
				@Override
				public void run() {					
					// The activity is started from the worker thread, and the dialog closes right
					// after the start request returns.
					MyActivityManager.this.startActivity(new Intent(MyActivityManager.this,UserManager.class));
					dialog.dismiss();
				}	
			}.start();		
		}else{
			//未登陆，弹出登陆提示框
			CommonMethod cm=new CommonMethod();
			cm.ShowDialog(this, getLayoutInflater(), MyActivityManager.this);
		}		
	}

	/**
	 * 管理个人资料
	*/
	public void ManagerPersonInfo(View v){		
		((MyApp)getApplication()).setViewUser(null);  //浏览个人信息，先清空上次的信息
		
		//判断是否已经有用户登录
		if(((MyApp)getApplication()).getLoginUser().getUserId()>0){	
			//正在加载个人资料
			final ProgressDialog dialog=ProgressDialog.show(MyActivityManager.this, "", "正在加载个人资料...");
			dialog.show();
								
			new Thread(){
				@Override
				public void run() {					
					MyActivityManager.this.startActivity(new Intent(MyActivityManager.this,PersonPage.class));
					dialog.dismiss();
				}	
			}.start();		
		}else{
			//未登陆，弹出登陆提示框
			CommonMethod cm=new CommonMethod();
			cm.ShowDialog(this, getLayoutInflater(), MyActivityManager.this);
		}	
	}

	/**
	 * 我要签到
	*/
	public void SignIn(View v){
		// The dialog is shown before the login check, so the guest branch has to dismiss it too.
		final ProgressDialog dialog=ProgressDialog.show(MyActivityManager.this, "", "正在进入签到页面...");
		dialog.show();
		
		//判断是否已经有用户登陆,如果是游客身份，不允许签到
		if(((MyApp)getApplication()).getLoginUser().getUserId()>0){				
			new Thread(){
				@Override
				public void run() {
					MyActivityManager.this.startActivity(new Intent(MyActivityManager.this,SignInAddrsssList.class));
					dialog.dismiss();
				}				
			}.start();			
		}else{
			dialog.dismiss();
			Toast.makeText(MyActivityManager.this, "你当前是游客身份,暂时没有不能进行签到", Toast.LENGTH_LONG).show();
		}		
	}
	
	/**
	 * 轨迹管理
	*/
	public void GPSRouteManager(View v){
		Toast.makeText(MyActivityManager.this,"暂时不能使用", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onRestart() {
		//重新计算列表中各活动的状态
		List<Map<String,Object>> list=adapter!=null?adapter.getAdapterData():null;
		if(list!=null){
			for(Map<String,Object> map:list){
				Date nowDate=Calendar.getInstance().getTime();
				if(CommonMethod.compare_date(map.get("start_date").toString(), nowDate)>0)
					map.put("actState", "未开始");
				else if(CommonMethod.compare_date(map.get("end_date").toString(), nowDate)<0)
					map.put("actState", "已举行");
				else
					map.put("actState", "进行中");	
				adapter.notifyDataSetChanged();
			}
		}
			
		MyApp myApp=(MyApp)getApplication();
		// createResult holds ';'-separated records of a just-created activity. It is cleared
		// afterwards, so it is applied only once. On list 1, records with at least nine fields are
		// put at the top as not started, with the user's own photo. On any other list, or with no
		// list built yet, the "my activities" tab is opened from its first page instead.
		if(myApp.createResult!=null && myApp.createResult.length()>0 && handlerFlag==1 && adapter!=null){
			//刚创建活动成功，刷新活动列表
			String[] items=myApp.createResult.split(";");				
			if(items.length>0){
				for(String s:items){
					String[] values=s.split("&");
					if(values!=null && values.length>=9){
						Map<String,Object> map=new HashMap<String, Object>();
						map.put("origiData", values[0]+"&"+values[1]+"&"+values[2]+"&"+values[3]+"&"+values[4]);  //保存原有的数据
						map.put("actId", values[0]);
						map.put("title", values[1]);
						map.put("des", values[2]);
						map.put("addr", values[3]);
						map.put("feeType",values[4]);
						map.put("date", values[5]);								
						map.put("start_date", values[7]);
						map.put("end_date", values[8]);
						map.put("actState", "未开始");		
						map.put("photoUrl", myApp.getLoginUser().getPhotoUrl());	
						map.put("image",(myApp.getLoginUser().getPhoto()));
						//这里可以直接加载创建的活动数据
						adapter.getAdapterData().add(0,map);
						
						adapter.notifyDataSetChanged();
					}							
				}
			}
			// Reset to an empty string, so the length check fails on the next restart and the
			// records are added only once.
			myApp.createResult="";								
		}else if(myApp.createResult!=null && myApp.createResult.length()>0){
			//当前显示的不是我的活动列表，那么创建一个新的活动时，切换到我的活动列表
			this.LoadMyActivityList((View)null);
			
			myApp.createResult="";
		}
		
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		// Cancels the notification with notifyManagerId. A package file that downFile left behind
		// is deleted on the next resume.
		super.onResume();
		//清除通知
		if(nitifyManager!=null)
			nitifyManager.cancel(notifyManagerId);
		
		if(this.tempFile!=null && this.tempFile.exists()){
			this.tempFile.delete();
		}
	}
    
    /**
	 * 当点击事件后或者手机menu键才出发此方法
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item 1, the profile, is offered only to logged-in users. Items 1 to 4 are handled by
		// onOptionsItemSelected.
		if(((MyApp)getApplication()).getLoginUser().getUserId()>0){
			menu.add(0,1, 0, "个人资料").setIcon(this.getResources().getDrawable(R.drawable.own));	
		}
		menu.add(0,2, 0, "系统设置").setIcon(this.getResources().getDrawable(R.drawable.system_set));		
		menu.add(0,3, 0, "切换账号").setIcon(this.getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(0,4, 0, "退出程序").setIcon(this.getResources().getDrawable(R.drawable.exit_system));
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * 系统菜单点击事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()){
		case 1:
			{
				((MyApp)getApplication()).setViewUser(null);
				//个人资料，可以不用判断是否已经有用户登录
				
				//正在加载个人资料
				final ProgressDialog dialog=ProgressDialog.show(MyActivityManager.this, "", "正在加载个人资料...");
				dialog.show();
									
				new Thread(){
					@Override
					public void run() {					
						MyActivityManager.this.startActivity(new Intent(MyActivityManager.this,PersonPage.class));							
						dialog.dismiss();
					}	
				}.start();
			}				
			break;
		case 2:
			{
				//系统设置						
				final ProgressDialog s_dialog=ProgressDialog.show(MyActivityManager.this, "", "正在进入系统设置页面...");
				s_dialog.show();
				
				new Thread(){
					@Override
					public void run() {
						MyActivityManager.this.startActivity(new Intent(MyActivityManager.this,SystemSetManager.class));							
						s_dialog.dismiss();
					}					
				}.start();
			}				
			break;
		case 3: 			
			{
				//切换账号，重新登陆
				final ProgressDialog p_dialog=ProgressDialog.show(MyActivityManager.this, "", "正在切换账号重新登录...");
				p_dialog.show();
				
				new Thread(){
					@Override
					public void run() {
						// Login is started before ApplicationManager.RemoveListener and ExitSystem
						// run.
						MyActivityManager.this.startActivity(new Intent(MyActivityManager.this,Login.class));	
						
						ApplicationManager.RemoveListener();
						ApplicationManager.ExitSystem();						
						p_dialog.dismiss();
					}					
				}.start();
			}
			break;
		case 4:
			{
				//退出程序
				new AlertDialog.Builder(this).setTitle("退出提示").setMessage("确定要退出应用程序?").setPositiveButton("退出程序",
					new DialogInterface.OnClickListener() {								
						public void onClick(DialogInterface arg0, int arg1) {
							try{
								 // If either call throws, only this activity is finished.
								 ApplicationManager.RemoveListener();
								 ApplicationManager.ExitSystem();
							}catch(Exception e){
								MyActivityManager.this.finish();
							}						
						}
					}).setNegativeButton("继续使用", null).show();							
			}
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens the exit confirmation. The method returns false for every key, back
		// included, and never calls the superclass.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			new AlertDialog.Builder(this).setTitle("退出提示").setMessage("确定要退出应用程序?").setPositiveButton("退出程序",
				new DialogInterface.OnClickListener() {								
					public void onClick(DialogInterface arg0, int arg1) {
						try{
							 ApplicationManager.RemoveListener();
							 ApplicationManager.ExitSystem();
						}catch(Exception e){
							MyActivityManager.this.finish();
						}						
					}
				}).setNegativeButton("继续使用", null).show();
		}
		return false;
	}
	
	@Override
	public void onAttachedToWindow() {

		super.onAttachedToWindow();
	}
	
	 @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this method; false reports that no route is shown.
        return false;        
    }
    
    //更新程序版本
    private void UpdateVersion(){
    	// Sends the installed version name to the server on a worker thread. A reply holding '&'
    	// between braces is posted as message 4, which asks the user whether to update. An empty
    	// version name skips the check, and a network error ends the thread without a message.
    	myHandler=new MyHandler(Looper.myLooper());
    	
    	new Thread(){
			@Override
			public void run() {
				String versionName=getAppVersionName();
				if(versionName!=null && versionName.trim().length()>0){
					int connectionCount=0;
					int responseCode=-1;
					BaseUrl bu=new BaseUrl();
				
					while(responseCode==-1 && connectionCount<3){
						try{
							URL url=new URL(bu.baseUrlStr+"UpdateVersionServlet?version_id="+versionName);
							HttpURLConnection connection=(HttpURLConnection)url.openConnection();
							connection.setDoInput(true);
							
							connection.connect();
							
							connectionCount++;
							responseCode=connection.getResponseCode();
							if(responseCode==HttpURLConnection.HTTP_OK){
								//获取数据
								byte[] b=new byte[1024];
								InputStream is=connection.getInputStream();
								int total=0;
								int n;
								// The reply is read into a 1024-byte buffer, so anything longer is
								// cut there.
								while(total<b.length && (n=is.read(b,total,b.length-total))!=-1){
									total+=n;
								}
								is.close();						
										
								String data=new String(b,"utf-8").trim();
							    if(data.contains("{") && data.contains("}")){
							    	//截取出有效数据
							    	data=data.substring(data.indexOf("{")+1,data.indexOf("}")).trim();
							    }else{
							    	//去除{}符号
							    	data=data.replace("{", "").replace("}","").trim();
							    }
							    
							    if(data.length()>0){
							    	if(data.contains("&")){
							    		Message message=myHandler.obtainMessage(4,data);
										myHandler.sendMessage(message);
							    	}
							    }
							}
								
						}catch(MalformedURLException e){
							return;
						}catch(IOException e){
							return;
						}
						break;
					}		
				}
			}
    	}.start();
    	   		
    }

    /**
	 * 获取当前程序的版本名
	*/
	public String getAppVersionName(){
		  //获取packagemanager的实例   
		   String versionName="";
		   // Returns an empty string when the name is null or empty, or when the lookup throws.
		   try {
			   versionName=this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;          
		       if(versionName==null){
		    	   return "";
		       }
		       else{
		    	   if(versionName.length()<=0)
		    		   return "";	    	   
		       }		      
		  } catch (Exception e) {
			  versionName="";
		  }
		  
		  return versionName;
    
	}
    
	/**
	 * 搜索活动
	*/
	public void SearchActivity(View v){
		final ProgressDialog dialog=ProgressDialog.show(MyActivityManager.this, "", "正在进入活动搜索页面...");			
		dialog.show();
		
		// Same path as CreateNewActivity, but the type arrays go to SearchActivity, and no login
		// check is made.
		myHandler=new MyHandler(Looper.myLooper());
		new Thread(){					
			@Override
			public void run() {	
				
				LoadActivityTypes(SearchActivity.class);
				
				dialog.dismiss();
			}	
				
		}.start();			
	}

	
	/**
	 * Applies every UI change on the looper it was built with, which is always the main thread's
	 * here. 0 long toast; 1 add activity row and load its photo; 2 empty activity adapter; 3 and
	 * 11 remove the footer; 4 update prompt; 5 install; 6 progress text. 7 short toast and close
	 * the download dialog; 8 add user row; 9 empty user adapter; 10 and 13 footer plus empty
	 * adapter; 12 toast and remove footer.
	 */
	public class MyHandler extends Handler{
		public MyHandler(Looper L){
			super(L);		
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {			
			super.handleMessage(msg);
			
			if(msg!=null){
				switch(msg.what){
				case 0:
					{
						Toast.makeText(MyActivityManager.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
					}
					break;
				case 1:
					{
						Map<String, Object> map=(Map<String, Object>)msg.obj;							
						adapter.getAdapterData().add(map);
						adapter.notifyDataSetChanged();
						
						// A photo URL of "null" means no photo. Otherwise AsyncLoader gets the new
						// row's position, count minus one, and the URL.
						if(!map.get("photoUrl").toString().equals("null")){
							//加载头像
							new AsyncLoader().execute(String.valueOf(adapter.getCount()-1),map.get("photoUrl").toString());
						}
					}
					break;
				case 2:
					adapter=new PublicActivityListAdapter(MyActivityManager.this, getLayoutInflater(), new ArrayList<Map<String,Object>>(),((MyApp)getApplication()).getLoginUser().getUserId(),1);
					lvActivities.setAdapter(adapter);
					
					break;
				case 3:
					{
						lvActivities.removeFooterView(footView);		
					}
					break;
				case 4:
					//版本升级更新
					{
						// Reply fields: 1 is the download URL and 3 the update notes, for example
						// "x&URL&y&notes". A reply with fewer than four fields throws here.
						final String urlStr=msg.obj.toString().split("&")[1];
						
						new AlertDialog.Builder(MyActivityManager.this).setTitle("版本更新提示").setMessage("发现有新的版本可以更新，现在是否更新？\n\n本次更新信息：\n"+msg.obj.toString().split("&")[3]).setPositiveButton("立即更新",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
										//立即更新
										dialog=ProgressDialog.show(MyActivityManager.this, "更新提示", "正在下载更新apk...", true);
										dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
										dialog.show();
										
										downFile(urlStr);
									}
								}).setNegativeButton("以后再说",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface arg0, int arg1) {
											}
								}).show();
					}
					break;
				case 5:
					dialog.dismiss();
					// The dialog is closed before the installer opens for the file downFile
					// reported.
					Instanll((File)msg.obj);
					break;
				case 6:
					dialog.setMessage(msg.obj.toString());
					break;
				case 7:
					Toast.makeText(MyActivityManager.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					break;
				case 8:
					//显示关注人列表
					{
						Map<String, Object> map=(Map<String, Object>)msg.obj;							
						userAdapter.getAdapterData().add(map);
						userAdapter.notifyDataSetChanged();
						
						if(!map.get("photoUrl").toString().equals("null")){
							//加载头像
							new AsyncLoaderUserImage().execute(String.valueOf(userAdapter.getCount()-1),map.get("photoUrl").toString());
						}
					}
					break;
				case 9:
					{
						try{
							// Any error while removing the footer is ignored so the empty list is
							// still set.
							if(lvActivities.getFooterViewsCount()>0){
								lvActivities.removeFooterView(footView);
							}
						}catch(Exception e){
							
						}
						
						List<Map<String, Object>> list=new ArrayList<Map<String,Object>>();
						userAdapter=new ActFriendListAdapter(MyActivityManager.this, getLayoutInflater(), list, ((MyApp)getApplication()).getLoginUser().getUserId());
						lvActivities.setAdapter(userAdapter);
					}
					break;
				case 10:
					//加载底部更多按钮
					{
						AddFootView();
						
						List<Map<String, Object>> list=new ArrayList<Map<String, Object>>();
						userAdapter=new ActFriendListAdapter(MyActivityManager.this, getLayoutInflater(), list, ((MyApp)getApplication()).getLoginUser().getUserId());
						lvActivities.setAdapter(userAdapter);
					}
					break;
				case 11:
					{
						lvActivities.removeFooterView(footView);
					}
					break;
				//当前已是最后一页
				case 12:
					//显示提示信息
					Toast.makeText(MyActivityManager.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
					lvActivities.removeFooterView(footView);
					break;	
				case 13:
					{
						//加载底部更多按钮
						AddFootView();
						
						adapter=new PublicActivityListAdapter(MyActivityManager.this, getLayoutInflater(), new ArrayList<Map<String,Object>>(),((MyApp)getApplication()).getLoginUser().getUserId(),1);
						lvActivities.setAdapter(adapter);
					}
					break;
				}
			}
		}
	}
	
	
	/**
	 * 异步加载关注人头像
	 * @param params
	 * 1. int位置
	 * 2. String头像地址
	 */
    class AsyncLoaderUserImage extends AsyncTask<String,Integer,Integer>{
		// The adapter that held the row when the load started, so a reload does not get this image.
		private final ActFriendListAdapter target=userAdapter;

		/**
		 * params[0] is the row position and params[1] the photo URL. The loaded bitmap replaces
		 * the image in that row of target. Any failure keeps the placeholder.
		 */
		@Override
		protected Integer doInBackground(String... params) {

			try{
				@SuppressWarnings("unchecked")
				Map<String,Object> map=(Map<String,Object>)target.getAdapterData().get(Integer.parseInt(params[0]));
				map.put("image", CommonMethod.LoadImageFromDistance(MyActivityManager.this, params[1]));
			}catch(NumberFormatException e){
				
			}catch(Exception e){}
						
			return Integer.parseInt(params[0]);
		}

		@Override
		protected void onPostExecute(Integer index) {
			
			try{
				//更新列表			
				userAdapter.notifyDataSetChanged();		
				super.onPostExecute(index);
			}catch(Exception e){
				
			}			
		}
    	
    	
    }
	
	
    /**
	 * 异步加载头像
	 * @param params
	 * 1. int位置
	 * 2. String头像地址
	 */
    class AsyncLoader extends AsyncTask<String,Integer,Integer>{
		/**
		 * Captured when the task is created, so a list rebuilt meanwhile does not receive this
		 * image.
		 */
		private final PublicActivityListAdapter target=adapter;

		@Override
		protected Integer doInBackground(String... params) {

			try{
				// The bitmap is loaded before the row is looked up; the row is then read from
				// target by its position.
				Bitmap bm=CommonMethod.LoadImageFromDistance(MyActivityManager.this, params[1]);
				@SuppressWarnings("unchecked")
				Map<String,Object> map=(Map<String,Object>)target.getAdapterData().get(Integer.parseInt(params[0]));
				map.put("image", bm);
			}catch(NumberFormatException e){
				
			}catch(Exception e){}
						
			return Integer.parseInt(params[0]);
		}

		@Override
		protected void onPostExecute(Integer index) {
			//更新列表			
			adapter.notifyDataSetChanged();		
			super.onPostExecute(index);
		}
    	
    	
    }
    
    
/**
 * Saves the file in a fixed folder on external storage (created when missing), named after the
 * last '/' segment of url; for example ".../pkg/app.apk" gives app.apk. Progress is count / length ×
 * 100; for example 512000 of 2048000 bytes shows 25%.
 */
private void downFile(final String url){
    	
    	new Thread(){

			@Override
			public void run() {
				
				try {
					HttpClient client=new DefaultHttpClient();
					HttpGet get=new HttpGet(url);      //创建HttpGet对象 
					HttpResponse response=client.execute(get);
					HttpEntity entity=response.getEntity();
					
					long length=entity.getContentLength();
					InputStream is=entity.getContent();             //获取数据
					
					if(is!=null){
						// The file name is everything after the last '/' of url.
						tempFile=new File(Environment.getExternalStorageDirectory(),"/CityHunter/"+url.substring(url.lastIndexOf("/")+1));
						tempFile.getParentFile().mkdirs();
						BufferedInputStream bis=new BufferedInputStream(is);
						try{
						FileOutputStream fos=new FileOutputStream(tempFile);
						
						BufferedOutputStream bos=new BufferedOutputStream(fos);
						try{
				
						byte[] buffer=new byte[1024];
						int readLen=0;
						long count=0;
						int precent=0;
						while((readLen=bis.read(buffer))!=-1){
							bos.write(buffer,0,readLen);
							count+=readLen;
							precent=(int)(((double)count/length)*100);
							//通知下载进度
							Message message=myHandler.obtainMessage(6, "已下载"+precent+"%");
							myHandler.sendMessage(message);
						}
						
						// Buffered output is flushed before the streams close; both stream pairs
						// close in finally blocks, even when reading fails.
						bos.flush();
						}finally{
						bos.close();				
					
						fos.close();
						}
						}finally{
						is.close();
						
						bis.close();	
						}
						
						// The package is kept only when isSignedAsThisApp accepts it. Otherwise it
						// is deleted, message 7 reports the failure, and the installer is not
						// opened.
						if(!isSignedAsThisApp(tempFile)){
							tempFile.delete();
							Message message=myHandler.obtainMessage(7, "下载更新文件失败");
							myHandler.sendMessage(message);
							return;
						}
					}
					// Message 5 closes the dialog and opens the installer with tempFile.
					Message message=myHandler.obtainMessage(5, tempFile);
					myHandler.sendMessage(message);
				} catch (ClientProtocolException e) {
					Message message=myHandler.obtainMessage(7, "下载更新文件失败");
					myHandler.sendMessage(message);
				} catch (IOException e) {
					Message message=myHandler.obtainMessage(7, "下载更新文件失败");
					myHandler.sendMessage(message);
				}
								
			}    		
    	}.start();    			
    }
    
    /**
     * Reads the signatures and package name from the archive file. An unreadable archive, one
     * without signatures or one with another package name is rejected. The installed package's
     * signature array must then equal the archive's element by element, with the same count and
     * order. Any exception returns false.
     */
    private boolean isSignedAsThisApp(File file){
    	try{
    		PackageManager pm=getPackageManager();
    		PackageInfo archive=pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    		if(archive==null || archive.signatures==null || archive.signatures.length==0 || !getPackageName().equals(archive.packageName)){
    			return false;
    		}
    		Signature[] own=pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
    		return own!=null && Arrays.equals(own, archive.signatures);
    	}catch(Exception e){
    		return false;
    	}
    }
    
    /**
     * Opens the file with ACTION_VIEW and the package-archive MIME type, which the platform routes
     * to its installer.
     */
    void Instanll(File file){ 
    	 Intent intent = new Intent(Intent.ACTION_VIEW); 
    	 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	 intent.setAction(Intent.ACTION_VIEW); 
    	 intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive"); 
    	 startActivity(intent); 
    }  
     
}
