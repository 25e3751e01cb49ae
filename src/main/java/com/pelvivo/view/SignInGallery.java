/*
 * Shows a registration's sign-in photos in two linked galleries: a thumbnail strip and a full-size
 * viewer. From here the user can review, share and upload the photos. Photo ids, names and dates
 * arrive as parallel string arrays in the launching Intent. A worker thread turns each photo into
 * list entries holding "bitmap", "photo" and "loaded" and posts them to MyHandler, whose numbered
 * cases run on the UI thread, add entries to the adapters and start AsyncLoader or FullAsyncLoader
 * downloads that fill "bitmap" in place. Comment, count and share requests run on their own
 * threads and report back through the same handler codes, while onRestart picks up friend choices,
 * review counts and uploaded files left in MyApp by other screens.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.Toast;

import com.pelvivo.adapter.ActGalleryAdapter;
import com.pelvivo.adapter.GalleryAdapter;
import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
import com.pelvivo.entity.Photo;
import com.pelvivo.tool.CommonMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignInGallery extends Activity {
	
	private Gallery galleryFull;//查看活动图片的组建
	private Gallery gallery;//预览活动图片缩略组建
	private GalleryAdapter adapter;//缩略图适配器
	private ActGalleryAdapter actAdapter;//预览图适配器
	private Button btnOpenLight,btnReview;
	/**
	 * Replaced by a new instance before most background jobs; every instance is created on the UI
	 * thread's looper, so messages from any worker are handled on the UI thread whichever instance
	 * the field holds.
	 */
	private MyHandler myHandler;//定义handler
	private Toast toast;//定义toast
	/**
	 * Shared by both galleries' listeners, ReviewActPhoto, LoadReviewInfos and
	 * SharedActivityPhotoWithFriend, which all index the full-size list with it.
	 */
	private int photoIndex=0;//当前图片的索引
	/**
	 * Starts false, so the first LightControl call applies the light colour set.
	 */
	private boolean isLight=false;//当前是否开灯
	/**
	 * Set by handler case 9 and by onRestart, and passed on as "reviewTotal" when the review list
	 * opens.
	 */
	private int reviewCount=0;//当前图片的评论数量
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.signin_gallery);
		
		//向程序管理对象中注册当前的Activity
		ApplicationManager.runningContexts.add(this);
	    
		// Order matters: InstanceView fills the view fields that LoadPhotos and the listeners use,
		// and LoadPhotos queues the message that builds the adapters the listeners read at click
		// time.
		InstanceView();//实例化界面组件
		InitView();//初始化界面组件
		SetViewListener();//设置界面组件的事件处理函数
		
	}
	/**
	 * 实例化界面组件
	 */
	private void InstanceView(){
		//实例化界面组件
		galleryFull=(Gallery)this.findViewById(R.signin_gallery_id.galleryFull);
		gallery=(Gallery)this.findViewById(R.signin_gallery_id.gallery);
		btnOpenLight=(Button)this.findViewById(R.signin_gallery_id.btnOpenLight);
		btnReview=(Button)this.findViewById(R.signin_gallery_id.btnReview);
		//判断显示何种按钮
		if(this.getIntent().getBooleanExtra("isLoginUser", false)==true){
			this.findViewById(R.signin_gallery_id.btnUpLoad).setVisibility(View.VISIBLE);
		}else{
			this.findViewById(R.signin_gallery_id.btnUpLoad).setVisibility(View.GONE);
		}
	}
	/**
	 * 初始化界面组件
	 */
	private void InitView(){
		photoIndex=0;//设置当前图片索引为0
		LoadPhotos();//加载活动图片
	}
	/**
	 * 设置界面组件的事件处理函数
	 */
	private void SetViewListener(){
		// Both lists are filled in the same order, so position arg2 names the same photo in the
		// strip and in the viewer.
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				//获取单击缩略图的索引
				photoIndex=arg2;
				//根据缩略图选项显示对应图片
				galleryFull.setSelection(photoIndex);
				LoadPhotoReviewCount(((Photo)(adapter.GetAdapterData().get(arg2)).get("photo")).getPhotoId());
				//当前图片已有缓存时重新异步加载大图
				if(actAdapter.GetAdapterData().get(arg2).get("bitmap")!=null){
					Photo photo=(Photo)(actAdapter.GetAdapterData().get(arg2).get("photo"));
					// index tells FullAsyncLoader which list entry to write the downloaded bitmap
					// into.
					photo.index=arg2;
					new FullAsyncLoader().execute(photo);
				}
			}
			
		});
		// A tap on the full-size image opens the review list for the photo at that position.
		galleryFull.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				//获取当前选中位置的图片
				photoIndex=arg2;
				gallery.setSelection(arg2);
				//根据当前图片索引加载评论数据并打开评论详细列表页面
				LoadReviewInfos(((Photo)(actAdapter.GetAdapterData().get(photoIndex).get("photo"))).getPhotoId());
			}
			
		});
		// Keeps the strip aligned and refreshes the review count on each selection, downloading
		// the full image only while its "bitmap" is still null. Entries added by onRestart store
		// "" rather than null, so they are never downloaded here.
		galleryFull.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				//获取当前选中位置的图片
				photoIndex=arg2;
				gallery.setSelection(arg2);
				LoadPhotoReviewCount(((Photo)(actAdapter.GetAdapterData().get(arg2)).get("photo")).getPhotoId());
				//判断当前图片有否缓存，如果有则不用异步加载
				if(actAdapter.GetAdapterData().get(arg2).get("bitmap")==null){
					Photo photo=(Photo)(actAdapter.GetAdapterData().get(arg2).get("photo"));
					photo.index=arg2;
					new FullAsyncLoader().execute(photo);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				//如果未选中任何图片，就默认为第一张图片
				photoIndex=0;
				galleryFull.setSelection(0);
				gallery.setSelection(0);
			}
			
		});
	}
	
    /**
     * 加载活动图片列表
     */
    private void LoadPhotos(){
    	// Requires the photoNames extra with at least one element; an empty first name means the
    	// registration has no photos, so only the tool bar is hidden and no adapter is created.
    	String[] photoNamesArray=this.getIntent().getStringArrayExtra("photoNames");
    	String photoStr=photoNamesArray[0];
    	if(photoStr.length()>0){//加载本地图片之前一定要至少有一张图片
    		// The toast field stays set until a FullAsyncLoader first completes, which cancels it
    		// and shows the tool bar.
    		toast=Toast.makeText(SignInGallery.this, "正在加载签到照片...", Toast.LENGTH_LONG);
    		toast.show();
    		myHandler=new MyHandler(Looper.myLooper());
			// Message 2 creates both adapters; it is queued on this thread before the worker
			// starts, so the handler processes it ahead of every entry the worker posts.
			Message message=myHandler.obtainMessage(2, "");
			myHandler.sendMessage(message);
    		new Thread(){
    			@Override
    			public void run(){
    				// photoIds, photoNames and photoDates are parallel arrays, so index i of each
    				// describes one photo, and every photoIds value must parse as an integer.
    				for(int i=0;i<=getIntent().getStringArrayExtra("photoNames").length-1;i++){
    					//获得图片数据对象
    	    			Photo photo=new Photo(Integer.parseInt(getIntent().getStringArrayExtra("photoIds")[i]),
    	    					getIntent().getStringArrayExtra("photoNames")[i],getIntent().getStringArrayExtra("photoDates")[i]);
    	    			//定义缩略图对象
    	    			Map<String,Object> map=new HashMap<String,Object>();
    	    			// The thumbnail and full-size entries are separate maps that share one
    	    			// Photo object; "bitmap" null with "loaded" 0 marks an image not fetched
    	    			// yet.
    	    			map.put("bitmap", null);
    	    			map.put("photo", photo);
    	    			map.put("loaded", 0);
    	    			//定义处理对象，向消息处理器中发消息
    					Message message=myHandler.obtainMessage(1, map);
    					myHandler.sendMessage(message);
    					//定义大图对象
    	    			Map<String,Object> full_map=new HashMap<String,Object>();
    	    			full_map.put("bitmap", null);
    	    			full_map.put("photo", photo);
    	    			full_map.put("loaded", 0);
    	    			// Only the first full-size entry goes through case 3, which also fetches
    	    			// its review count and image; the rest go through case 4 and are fetched
    	    			// when first selected.
    	    			if(i==0){//如果是第一张照片
    	    				//定义处理对象，向消息处理器中发消息
        					message=myHandler.obtainMessage(3, full_map);
        					myHandler.sendMessage(message);
    	    			}else{
    	    				//定义处理对象，向消息处理器中发消息
        					message=myHandler.obtainMessage(4, full_map);
        					myHandler.sendMessage(message);
    	    			}
    				}
    			}
    		}.start();
    		
    	}else{
    		this.findViewById(R.signin_gallery_id.toolLayout).setVisibility(View.GONE);
    	}
    }
	/**
	 * 从服务端加载图片评论数据列表并打开评论列表页面
	 * @param photoId 图片编号
	 */
	public void LoadReviewInfos(int photoId){
		final int finalPhotoId=photoId;
		//打开一个加载进度条
		final ProgressDialog dialog=ProgressDialog.show(SignInGallery.this, "", "正在加载图片的评论数据...");
		dialog.show();
		//定义处理对象，用于更新消息列表
		myHandler=new MyHandler(Looper.myLooper());
		//开启线程加载数据资源
    	new Thread(){
    		@Override
			public void run(){
    			int connectionCount=0,responseCode=-1;
    			BaseUrl bu=new BaseUrl();
		    	// pageIndex is left empty, so for photoId 42 the URL ends
		    	// "SignInPhotoCommentServlet?photoId=42&pageIndex="; the same string is passed on
		    	// as searchUrlStr.
		    	String urlStr=bu.baseUrlStr+"SignInPhotoCommentServlet?photoId="+finalPhotoId+"&pageIndex=";
		    	// The loop repeats only while getResponseCode reports -1, meaning no valid HTTP
		    	// status, for at most three connections. Any other status ends it, and an
		    	// exception sends a code 0 toast and breaks out.
		    	while(responseCode==-1&&connectionCount<3){
	    			try {
		    			URL url=new URL(urlStr);
		    			//打开连接对象
		    			HttpURLConnection connection=(HttpURLConnection)url.openConnection();
		    			connection.setDoInput(true);
		    			connection.connect();
		    			//记录重复连接次数
		    			connectionCount++;
		    			//判断是否连接成功
		    			responseCode=connection.getResponseCode();
		    			if(responseCode==HttpURLConnection.HTTP_OK){//代表连接成功
		    				InputStream is=connection.getInputStream();
		    				byte[] body=CommonMethod.readAll(is);
		    		        is.close();//关闭连接
		    		        String data=new String(body,"utf-8").trim();//将数据转为字符串值
		    		        // The payload is taken between the first "{" and the first "}", so
		    		        // "{abc}" becomes "abc"; without both braces any lone brace is
		    		        // stripped and the rest kept.
		    		        if(data.contains("{")&&data.contains("}")){
		    		        	data=data.substring(data.indexOf("{")+1,data.indexOf("}"));
		    		        }else{
		    		        	data=data.replace("{", "").replace("}", "");
		    		        }
		    		        //打开图片评论列表页面
		    		        Intent intent=new Intent(SignInGallery.this,SignInPhotoReviewList.class);
		    		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//以新任务方式启动
		    		        intent.putExtra("reviewList_data", data);//传递评论数据
		    		        intent.putExtra("photoId", finalPhotoId);
		    		        intent.putExtra("urlStr", bu.baseUrlStr+"SignInPhotoCommentServlet");
		                    // The list page receives the servlet URL for further requests, the
		                    // full query URL, the current position and the count last shown on
		                    // btnReview.
		                    intent.putExtra("isLoginUser", getIntent().getBooleanExtra("isLoginUser", false));
		    		        intent.putExtra("index", photoIndex);
		    		        intent.putExtra("searchUrlStr", urlStr);
		    		        intent.putExtra("reviewTotal", reviewCount);
		    		        SignInGallery.this.startActivity(intent);
		    			}else{
		    				continue;
		    			}
		    		} catch (MalformedURLException e) {
		    			Message message=myHandler.obtainMessage(0, "下载图片评论数据失败，请检查网络链接是否可用");
						myHandler.sendMessage(message);
		    		} catch (IOException e) {
		    			Message message=myHandler.obtainMessage(0, "下载图片评论数据失败，请检查网络链接是否可用");
						myHandler.sendMessage(message);
		    		}
	    			break;
	    		}
	    		// Reached with -1 only after three connections that gave no status, which is
	    		// reported as a timeout.
	    		if(responseCode==-1&&connectionCount>=3){
	    			Message message=myHandler.obtainMessage(0, "请求超时，请稍后再试");
    				myHandler.sendMessage(message);
	    		}
    			dialog.dismiss();
    		}
    	}.start();
	}
    /**
     * 从服务端下载当前用户的所有好友信息
     */
    public void LoadFriendsInfo(){
    	// Blocks on HTTP on the caller's thread, and SharedActPhotoWithFriend calls it from a
    	// worker. Requires a logged-in user in MyApp, whose id goes into the query string.
    	int connectionCount=0,responseCode=-1;
    	BaseUrl bu=new BaseUrl();
		while(responseCode==-1&&connectionCount<3){
			try {
    			URL url=new URL(bu.baseUrlStr+"ActPhotoShareServlet?userId="+((MyApp)getApplication()).getLoginUser().getUserId());
    			//打开连接对象
    			HttpURLConnection connection=(HttpURLConnection)url.openConnection();
    			connection.setDoInput(true);
    			connection.connect();
    			//记录重复连接次数
    			connectionCount++;
    			//判断是否连接成功
    			responseCode=connection.getResponseCode();
    			if(responseCode==HttpURLConnection.HTTP_OK){//代表连接成功
    				InputStream is=connection.getInputStream();
    				byte[] body=CommonMethod.readAll(is);
    		        is.close();//关闭连接
    		        String data=new String(body,"utf-8").trim();//将数据转为字符串值
    		        // Same brace trimming as in LoadReviewInfos.
    		        if(data.contains("{")&&data.contains("}")){
    		        	data=data.substring(data.indexOf("{")+1,data.indexOf("}"));
    		        }else{
    		        	data=data.replace("{", "").replace("}", "");
    		        }
    		        //如果有值，代表已经有好友信息
    		        if(data.length()>0){
    		        	//打开好友选择页面
    		        	Intent intent=new Intent(SignInGallery.this,InVisitedFriend.class);
    		        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//以新任务方式启动
    		        	intent.putExtra("friendData", data);//传递好友数据
    		        	intent.putExtra("invisit_type", 2);//图片分享
    		        	startActivity(intent);//打开好友选择页面
    		        }else{
    		        	// An empty payload means no friends were found, so only a toast appears.
    		        	Message message=myHandler.obtainMessage(0, "未能查找到任何好友信息");
    		        	myHandler.sendMessage(message);
    		        }
    			}else{
    				continue;
    			}
    		} catch (MalformedURLException e) {
    			Message message=myHandler.obtainMessage(0, "向服务器发送请求失败，请检查网络设置是否正确");
				myHandler.sendMessage(message);
    		} catch (IOException e) {
    			Message message=myHandler.obtainMessage(0, "读取好友信息失败，请检查网络链接是否可用");
				myHandler.sendMessage(message);
    		}
			break;
    	}
		if(responseCode==-1&&connectionCount>=3){
			Message message=myHandler.obtainMessage(0, "请求超时，请稍后再试");
			myHandler.sendMessage(message);
		}
    }
	
	/**
	 * 界面重新加载事件处理函数
	 */
	@Override
	public void onRestart(){
		//判断是否有选中任何好友
    	if(((MyApp)this.getApplication()).selectIds.length()>0){
    		//定义处理对象，用于更新消息列表
    		myHandler=new MyHandler(Looper.myLooper());
    		//发送分享请求到服务端 (off the UI thread; replies come through myHandler)
    		new Thread(){
    			public void run(){
    				SharedActivityPhotoWithFriend();
    			}
    		}.start();
    	}
    	//判断图片是否被评论过
    	if(((MyApp)this.getApplication()).successCount>0&&((MyApp)this.getApplication()).list.size()<=0){
    		btnReview.setText("评论("+((MyApp)this.getApplication()).successCount+")");
    		reviewCount=((MyApp)this.getApplication()).successCount;
    		((MyApp)this.getApplication()).successCount=0;//重新将评论计数置零
    	}
    	//判断从其它界面返回是否有新上传的图片需要显示
    	if(((MyApp)this.getApplication()).list.size()>0){
    		//判断是否有缩略图Adapter
    		if(adapter==null){
    			List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();//设置图片列表
    			adapter=new GalleryAdapter(list,this,this.getLayoutInflater());
		        gallery.setAdapter(adapter);//添加到gallery中
    		}
    		//判断是否有预览图Adapter
    		if(actAdapter==null){
    			List<Map<String,Object>> act_list=new ArrayList<Map<String,Object>>();//设置图片列表
    			actAdapter=new ActGalleryAdapter(act_list,this,this.getLayoutInflater());
    			galleryFull.setAdapter(actAdapter);
    		}
    	    //定义处理对象，用于更新消息列表
    		myHandler=new MyHandler(Looper.myLooper());
    		//循环添加上传的照片
    		for(Map<String,Object> map:((MyApp)this.getApplication()).list){
    			// The map is queued for thumbnails as 7 and a copy of it for full size as 8.
    			// Messages 5 and 6 later decode both images from its "filePath" entry.
    			map.put("loaded", 0);
    			map.put("bitmap", "");
    			Message message=myHandler.obtainMessage(7, map);
    			myHandler.sendMessage(message);
    			map.put("loaded", 0);
    			map.put("bitmap", "");
    			// The copy keeps the two galleries apart: case 5 writes the thumbnail into the
    			// queued map and case 6 writes the large image into the copy, whereas one shared
    			// map would let the second write replace the first.
    			message=myHandler.obtainMessage(8, new HashMap<String,Object>(map));
    			myHandler.sendMessage(message);
    		}
    		((MyApp)this.getApplication()).list=new ArrayList<Map<String,Object>>();//重新置上传列表为空
    	}
		super.onRestart();
	}
	/**
	 * 加载好友信息以分享当前活动图片
	 * @param v 点击的视图
	 */
	public void SharedActPhotoWithFriend(View v){
		// Checks that the album is non-empty; the friend lookup runs on a new thread because
		// LoadFriendsInfo blocks on HTTP.
		if(actAdapter.GetAdapterData().size()>0){
			//定义处理对象，用于更新消息列表
    		myHandler=new MyHandler(Looper.myLooper());
			//指定新的线程发送消息到服务端
			new Thread(){
				@Override
				public void run(){
					LoadFriendsInfo();//加载好友信息
				}
			}.start();
		}else{
			Toast.makeText(this, "当前活动相册中没有任何图片，暂时不能对活动图片进行分享", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * 评论当前活动图片
	 * @param v 点击的视图
	 */
	public void ReviewActPhoto(View v){
		// The check covers only an empty list; the review list opens for the photo at photoIndex.
		if(actAdapter.GetAdapterData().size()>0){
			//根据当前图片索引加载评论数据并打开评论详细列表页面
			LoadReviewInfos(((Photo)(actAdapter.GetAdapterData().get(photoIndex).get("photo"))).getPhotoId());
		}else{
			Toast.makeText(this, "当前签到相册中没有任何图片，暂时不能对签到图片进行评论", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * 上传图片事件监听函数
	 */
	public void UploadImages(View v){
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){//判断SD卡是否可用
			Intent intent=new Intent(this,OpenFileResource.class);
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//以新任务方式启动
		    //获取请求链接
		    BaseUrl bu=new BaseUrl();
		    String urlStr=bu.baseUrlStr+"SignInPhotoServlet";
		    // registerId defaults to 0 when absent; registerId 9 gives "signIn_images/9/" and
		    // dirName "9".
		    String imagePath="signIn_images/"+this.getIntent().getIntExtra("registerId", 0)+"/";
		    //向系统文件夹传参数，用于下一步操作
		    intent.putExtra("urlStr", urlStr);
		    intent.putExtra("imagePath", imagePath);
		    intent.putExtra("dirName", String.valueOf(this.getIntent().getIntExtra("registerId", 0)));//取出传递参数
		    //启动文件夹列表界面
		    startActivity(intent);
	    }else{
	    	Toast.makeText(this, "SD卡不存在,请插入SD卡后再使用", Toast.LENGTH_SHORT).show();
	    }
	}
    
    /**
     * 分享图片给选中的好友
     */
    private void SharedActivityPhotoWithFriend(){
    	int connectionCount=0,responseCode=-1;
    	// The POST body joins the photo id, the login user's id and selectIds with "&"; photo 17
    	// and user 5 give "17&5&" followed by selectIds.
    	String dataStr=String.valueOf(((Photo)(actAdapter.GetAdapterData().get(photoIndex)).get("photo")).getPhotoId())
    	+"&"+((MyApp)getApplication()).getLoginUser().getUserId()+"&"+((MyApp)getApplication()).selectIds;
    	BaseUrl bu=new BaseUrl();
		// Same retry rule as LoadReviewInfos: only a -1 status repeats, up to three connections.
		while(responseCode==-1&&connectionCount<3){
			try {
    			URL url=new URL(bu.baseUrlStr+"ActPhotoShareServlet");
    			//打开连接对象
    			HttpURLConnection connection=(HttpURLConnection)url.openConnection();
    			connection.setDoOutput(true);
    			connection.connect();
    			//记录重复连接次数
    			connectionCount++;
    			//向服务器端发送数据
    			OutputStream os=connection.getOutputStream();
    			os.write(dataStr.getBytes("utf-8"));//将数据转为指定编码写出
    			os.flush();
    			os.close();
    			//判断是否连接成功
    			responseCode=connection.getResponseCode();
    			if(responseCode==HttpURLConnection.HTTP_OK){//代表连接成功
    				Message message=myHandler.obtainMessage(0, "已经将图片分享给选择的好友");
					myHandler.sendMessage(message);//向消息处理器发送消息
					((MyApp)getApplication()).selectIds="";//成功之后，将选择的用户置为空值，方便下次选择
    			}else{
    				continue;
    			}
    		} catch (MalformedURLException e) {
    			Message message=myHandler.obtainMessage(0, "向服务器发送请求失败，请检查网络设置是否正确");
				myHandler.sendMessage(message);
    		} catch (IOException e) {
    			Message message=myHandler.obtainMessage(0, "读取好友信息失败，请检查网络链接是否可用");
				myHandler.sendMessage(message);
    		}
			break;
    	}
		if(responseCode==-1&&connectionCount>=3){
			Message message=myHandler.obtainMessage(0, "请求超时，请稍后再试");
			myHandler.sendMessage(message);
		}
    }
	
	public void GoBackToSignInHistroyList(View v){
		this.finish();
	}
	
	/**
	 * 开灯或关灯
	 */
	public void LightControl(View v){
		// isLight records which colour set is showing, and the button text names the other one.
		if(isLight==true){
			btnOpenLight.setText("开灯");
			this.findViewById(R.signin_gallery_id.scActGallery).setBackgroundColor(Color.rgb(0x13, 0x13, 0x13));
			this.findViewById(R.signin_gallery_id.separatorLayout).setBackgroundColor(Color.rgb(0x34, 0x34, 0x34));
			this.findViewById(R.signin_gallery_id.galleryFull).setBackgroundColor(Color.rgb(0x23, 0x23, 0x23));
			this.findViewById(R.signin_gallery_id.toolLayout).setBackgroundColor(Color.rgb(0x23, 0x23, 0x23));
			isLight=false;
		}else{
			btnOpenLight.setText("关灯");
			this.findViewById(R.signin_gallery_id.scActGallery).setBackgroundColor(Color.rgb(0xe6, 0xe6, 0xe6));
			this.findViewById(R.signin_gallery_id.separatorLayout).setBackgroundColor(Color.rgb(0xd1, 0xd1, 0xd1));
			this.findViewById(R.signin_gallery_id.galleryFull).setBackgroundColor(Color.rgb(0xf1, 0xf1, 0xf1));
			this.findViewById(R.signin_gallery_id.toolLayout).setBackgroundColor(Color.rgb(0xf1, 0xf1, 0xf1));
			isLight=true;
		}
	}
	/**
	 * 从服务端加载指定图片的评论数量
	 */
	private void LoadPhotoReviewCount(int photoId){
		//定义处理对象，用于更新消息列表
		myHandler=new MyHandler(Looper.myLooper());
		//开启线程加载数据资源
    	new Thread(){
    		@Override
			public void run(){
    			int responseCode=-1,connectCount=0;
    			// For photoId 42 the POST body is "registerPhotoReviewTotal&42".
    			String data="registerPhotoReviewTotal&"+photoId;
    			BaseUrl bu=new BaseUrl();
    			//依次访问服务端
    			while(responseCode==-1&&connectCount<3){
    				try {
    					URL url=new URL(bu.baseUrlStr+"CommonServlet");
    					HttpURLConnection connection=(HttpURLConnection)url.openConnection();
    					connection.setDoOutput(true);
    					connection.setDoInput(true);
    					connection.connect();
    					//记录重复连接次数
    					connectCount++;
    					OutputStream os=connection.getOutputStream();
    					os.write(data.getBytes("utf-8"));
    					os.flush();
    					os.close();
    					responseCode=connection.getResponseCode();
    					if(responseCode==HttpURLConnection.HTTP_OK){//代表连接成功
    						//获取数据
    						InputStream is=connection.getInputStream();
    						//定义数据缓冲区
    						byte[] b=new byte[1024];
    						is.read(b);//读数据
    						is.close();//关闭连接
    						//将数据转为字符串值
    						String dataStr=new String(b,"utf-8").trim();
    					    //判断数据是否完整
    						if(dataStr.contains("{")&&dataStr.contains("}")){
    							dataStr=dataStr.substring(dataStr.indexOf("{")+1,dataStr.indexOf("}"));
    						}else{
    							dataStr=dataStr.replace("{", "").replace("}", "");
    						}
    						//将评论数量发送到消息处理器
    						Message message=myHandler.obtainMessage(9, dataStr);
    						myHandler.sendMessage(message);//发送消息
    					}
    					// After any reply responseCode is no longer -1, so this continue ends the
    					// loop; only -1 repeats, up to three times.
    					continue;
    				} catch (MalformedURLException e) {
    					// A failure reports "0", which case 9 shows as a plain "评论".
    					myHandler.sendMessage(myHandler.obtainMessage(9, "0"));
    				} catch (IOException e) {
    					myHandler.sendMessage(myHandler.obtainMessage(9, "0"));
    				} break;
    			}
    		}
    	}.start();
	}
	
	
	/**
	 * Downloads one full-size image for the Photo passed in and stores it into the full-size list
	 * at Photo.index. The returned value goes unused, and the view refresh happens in
	 * onPostExecute on the UI thread.
	 */
	class FullAsyncLoader extends AsyncTask<Photo,Integer,Bitmap>{
		 
        /** 
         * 在后台线程中下载大图，并存入预览图适配器的数据中
         */
        @Override
        protected Bitmap doInBackground(Photo... params) {
            try{
	    		BaseUrl bu=new BaseUrl();
	      	    // Spaces in the base URL and the file name become %20, so registerId 9 and file "a
	      	    // b.jpg" give the base followed by "9/a%20b.jpg".
	      	    URL url=new URL(bu.SignInImageUrlStr.replace(" ", "%20")
	      			+getIntent().getIntExtra("registerId", 0)+"/"+params[0].getPhotoFile().replace(" ", "%20"));
	      	    Bitmap bm=CommonMethod.DownLoadImageFromDistance(SignInGallery.this,url);//加载远程图片
	      	    ((Map<String,Object>)actAdapter.GetAdapterData().get(params[0].index)).put("bitmap", bm);
	      	    ((Map<String,Object>)actAdapter.GetAdapterData().get(params[0].index)).put("loaded", 1);
	      	    System.gc();//回收内存资源
	    	}catch(MalformedURLException e){}
            // Only MalformedURLException is caught here, and the result is null on every path.
            return null;
        }
 
        /** 
         * 在UI线程中刷新预览图
         */
        @Override
        protected void onPostExecute(Bitmap bm) {
            super.onPostExecute(bm);
            //首张大图加载完成后显示工具栏并关闭提示
            if(toast!=null){
            	SignInGallery.this.findViewById(R.signin_gallery_id.toolLayout).setVisibility(View.VISIBLE);
            	toast.cancel();
            	toast=null;
            }
            actAdapter.notifyDataSetChanged();
            System.gc();//回收内存资源
        }
    }
	
	/**
	 * Works like FullAsyncLoader for thumbnails, which are fetched from the registration's
	 * "thumbnail/" folder and stored into the strip's list at Photo.index.
	 */
	class AsyncLoader extends AsyncTask<Photo,Integer,Bitmap>{
		 
        /** 
         * 在后台线程中下载缩略图，并存入缩略图适配器的数据中
         */
        @Override
        protected Bitmap doInBackground(Photo... params) {
            try{
	    		BaseUrl bu=new BaseUrl();
	    		URL url=new URL(bu.SignInImageUrlStr.replace(" ", "%20")+getIntent().getIntExtra("registerId", 0)+"/thumbnail/"+params[0].getPhotoFile().replace(" ", "%20"));
	      	    Bitmap bm=CommonMethod.DownLoadImageFromDistance(SignInGallery.this,url);//加载远程图片
	      	    ((Map<String,Object>)adapter.GetAdapterData().get(params[0].index)).put("bitmap", bm);
	      	    ((Map<String,Object>)adapter.GetAdapterData().get(params[0].index)).put("loaded", 1);
	      	    System.gc();//回收内存资源
	    	}catch(MalformedURLException e){}
            return null;
        }
 
        /** 
         * 在UI线程中刷新缩略图
         */
        @Override
        protected void onPostExecute(Bitmap bm) {
            super.onPostExecute(bm);
            // bm is null and unused; the refresh picks up the bitmap already stored in the list.
            adapter.notifyDataSetChanged();
            System.gc();//回收内存资源
        }
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
		// The profile item appears only for a user id above 0; the other three items are always
		// added.
		if(((MyApp)getApplication()).getLoginUser().getUserId()>0){//是否显示个人资料
			menu.add(0, 1, 0, "个人资料").setIcon(getResources().getDrawable(R.drawable.own));
		}
        menu.add(0, 2, 0, "系统设置").setIcon(getResources().getDrawable(R.drawable.system_set));
        menu.add(0, 3, 0, "切换账号").setIcon(getResources().getDrawable(R.drawable.switch_user_login));
        menu.add(0, 4, 0, "退出程序").setIcon(getResources().getDrawable(R.drawable.exit_system));
        return super.onCreateOptionsMenu(menu);
    }
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {//菜单项响应
            // The new activity is started from a worker thread, which then closes the progress
            // dialog.
            case 1:
            	//设置浏览对象为空
            	((MyApp)getApplication()).setViewUser(null);
	       		//打开一个加载进度条
	       		final ProgressDialog dialog=ProgressDialog.show(SignInGallery.this, "", "正在加载个人资料...");
	       		dialog.show();
            	new Thread(){
            		@Override
        			public void run(){
            			startActivity(new Intent(SignInGallery.this,PersonPage.class));
            			dialog.dismiss();
            		}
            	}.start();
                break;
            case 2:
            	//打开一个加载进度条
           		final ProgressDialog s_dialog=ProgressDialog.show(SignInGallery.this, "", "正在进入系统设置页面...");
           		s_dialog.show();
            	new Thread(){
            		@Override
        			public void run(){
            			startActivity(new Intent(SignInGallery.this,SystemSetManager.class));
            			s_dialog.dismiss();
            		}
            	}.start();
            	break;
            case 3:
            	//打开一个加载进度条
           		final ProgressDialog p_dialog=ProgressDialog.show(SignInGallery.this, "", "正在切换账号重新登录...");
           		p_dialog.show();
            	new Thread(){
            		@Override
        			public void run(){
            			startActivity(new Intent(SignInGallery.this,Login.class));
            			ApplicationManager.RemoveListener();//移除系统所有对象
            			ApplicationManager.ExitSystem();//退出系统
            			p_dialog.dismiss();
            			SignInGallery.this.finish();
            		}
            	}.start();
            	break;
            case 4:
	           AlertDialog.Builder builder=new AlertDialog.Builder(SignInGallery.this);//定义对话框构造器
	           // If exiting throws, the activity at least finishes itself.
	           builder.setTitle("退出提示").setMessage("确定要退出应用程序?").setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface arg0, int arg1) {
		        			try{
		        				ApplicationManager.RemoveListener();//移除系统所有对象
		        				ApplicationManager.ExitSystem();//退出系统
		        			}catch(Exception e){
		        				SignInGallery.this.finish();
		        			}
		            	}
		            }).setNegativeButton("继续使用", null).show();
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * 定义内部处理类，用于处理加载到的图片信息到界面
	 *
	 */
	class MyHandler extends Handler{

		public MyHandler(Looper looper){
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			//处理消息，在此方法中可以对图片数据进行处理
			if(msg!=null){
				switch(msg.what){
				   case 0:
					    Toast.makeText(SignInGallery.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
					    break;
				   // Appends the thumbnail and sets Photo.index to its new position, so
				   // AsyncLoader writes the bitmap into this entry.
				   case 1://显示缩略图片
					    Map<String,Object> map=(Map<String,Object>)msg.obj;//获取缩略图数据
						adapter.GetAdapterData().add(map);//添加缩略图数据
						adapter.notifyDataSetChanged();//通知添加
						Photo photo=(Photo)map.get("photo");
						photo.index=adapter.getCount()-1;
						new AsyncLoader().execute(photo);
						System.gc();
						break;
				   case 2:
					    // Replaces both adapters with empty lists, dropping any earlier entries,
					    // so this must be handled before cases 1, 3 and 4.
					    List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();//设置缩略图列表
					    adapter=new GalleryAdapter(list,SignInGallery.this,SignInGallery.this.getLayoutInflater());
				        gallery.setAdapter(adapter);//添加到gallery中
				        
				        List<Map<String,Object>> act_list=new ArrayList<Map<String,Object>>();//设置大图列表
				        actAdapter=new ActGalleryAdapter(act_list,SignInGallery.this,SignInGallery.this.getLayoutInflater());
				        galleryFull.setAdapter(actAdapter);
						break;
				   // Used only for the first photo: it also loads that photo's review count and
				   // starts its download, so the viewer opens on a picture.
				   case 3:
					    Map<String,Object> full_map=(Map<String,Object>)msg.obj;//获取活动图片数据
					    actAdapter.GetAdapterData().add(full_map);
					    actAdapter.notifyDataSetChanged();
					    Photo full_photo=(Photo)full_map.get("photo");
					    full_photo.index=actAdapter.getCount()-1;
					    LoadPhotoReviewCount(full_photo.getPhotoId());//加载图片评论数量
					    new FullAsyncLoader().execute(full_photo);
						System.gc();
						break;
				   // Later photos are appended without a download; galleryFull's selection
				   // listener fetches each one when it is first selected.
				   case 4:
					    Map<String,Object> f_map=(Map<String,Object>)msg.obj;//获取活动图片数据
					    actAdapter.GetAdapterData().add(f_map);
					    actAdapter.notifyDataSetChanged();
						System.gc();
						break;
				   // obj is the local file path and arg1 the thumbnail position set by case 7; the
				   // file is decoded here on the UI thread.
				   case 5://显示缩略图片
					   ((Map<String,Object>)adapter.GetAdapterData().get(msg.arg1)).put("bitmap", 
							    CommonMethod.SampleSizeScaleImage(100,msg.obj.toString()));//添加缩略图数据
					   ((Map<String,Object>)adapter.GetAdapterData().get(msg.arg1)).put("loaded", 1);
						adapter.notifyDataSetChanged();//通知添加
						System.gc();
						break;
				   // Same as case 5 for the full-size list, with arg1 set by case 8.
				   case 6:
					    ((Map<String,Object>)actAdapter.GetAdapterData().get(msg.arg1)).put("bitmap", CommonMethod.NewScaleImage(500,375, 
										  CommonMethod.SampleSizeScaleImage(375,msg.obj.toString())));
					    ((Map<String,Object>)actAdapter.GetAdapterData().get(msg.arg1)).put("loaded", 1);
					    actAdapter.notifyDataSetChanged();
						System.gc();
						break;
				   case 7://显示缩略图片
					   Map<String,Object> thumbMap=(Map<String,Object>)msg.obj;//获取缩略图数据
					   adapter.GetAdapterData().add(thumbMap);//添加缩略图数据
					   adapter.notifyDataSetChanged();//通知添加
					   final int thumbIndex=adapter.getCount()-1;
					   // The worker only posts message 5 back, and decoding happens in the
					   // handler.
					   new Thread(){
						   @Override
						   public void run(){
							   // arg1 is the position of the entry case 7 just added, taken
							   // before this thread starts.
							   Message message=myHandler.obtainMessage(5,thumbMap.get("filePath").toString());
							   message.arg1=thumbIndex;
							   myHandler.sendMessage(message);
						   }
					   }.start();
					   System.gc();
					   break;
				   case 8://显示大图
					   Map<String,Object> fullMap=(Map<String,Object>)msg.obj;//获取大图数据
					   actAdapter.GetAdapterData().add(fullMap);//添加大图数据
					   actAdapter.notifyDataSetChanged();//通知添加
					   final int fullIndex=actAdapter.getCount()-1;
					   // As in case 7, the worker only posts message 6 with the captured position.
					   new Thread(){
						   @Override
						   public void run(){
							   Message message=myHandler.obtainMessage(6,fullMap.get("filePath").toString());
							   message.arg1=fullIndex;
							   myHandler.sendMessage(message);
						   }
					   }.start();
					   System.gc();
					   break;
				   // A reply that does not parse as an integer counts as 0; "3" makes the button
				   // read "评论(3)", and 0 or less shows "评论".
				   case 9://加载图片评论数量
					   try{
						   reviewCount=Integer.parseInt(msg.obj.toString());
					   }catch(Exception e){
						   reviewCount=0;
					   }
					   if(reviewCount>0){
						   btnReview.setText("评论("+reviewCount+")");
					   }else{
						   btnReview.setText("评论");
					   }
					   System.gc();
					   break;
				}
			}
		}
	}
}
