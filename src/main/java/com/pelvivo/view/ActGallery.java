/*
 * Shows an event's photo album as two linked galleries, a thumbnail strip and a full-size viewer,
 * kept on the same index through photoIndex. Photo rows come from parallel string arrays in the
 * launching intent. A worker thread posts them to MyHandler, which builds the adapters and starts
 * the image downloads. Network work for review counts, review lists, the friend list and sharing
 * runs on plain threads that report back through numbered handler messages. Photos added through
 * the upload screen are picked up from the application object in onRestart and decoded from local
 * file paths.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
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

/*
 * 活动照片浏览界面显示类
 */
public class ActGallery extends Activity{
	
	//照片缩略图样Gallery
	private Gallery gallery;
	//照片预览大图Gallery
	private Gallery galleryFull;
	
	//点评Button
	private Button btnReview;
	
	//开关灯Button
	private Button btnOpenLight;
	
	//Adapter
	private GalleryAdapter adapter;
	/**
	 * Backs galleryFull; its row list is the one read by every photoIndex lookup, so it must hold
	 * a row for each thumbnail row at the same position.
	 */
	private ActGalleryAdapter actAdapter;
	
	//照片选择索引
	private int photoIndex=0;
	
	//Handler消息处理器
	private MyHandler myHandler;
	
	// Toast
	private Toast toast;
	
	//开关灯标识
	private boolean isLight=false;
	
	//点评数量
	private int reviewCount=0;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_gallery);
        
        // Order matters: views must be found before InitView posts messages that set adapters on
        // them, and before listeners are attached.
        InstanceView();
        InitView();
        SetViewListener();
    }
    
    //实例化View
    private void InstanceView()
    {
    	galleryFull=(Gallery)findViewById(R.act_gallery_id.galleryFull);
    	gallery=(Gallery)findViewById(R.act_gallery_id.gallery);
    	btnOpenLight=(Button)findViewById(R.act_gallery_id.btnOpenLight);
    	btnReview=(Button)findViewById(R.act_gallery_id.btnReview);
    	
    	//如果登录用户没有参加此活动，则不显示上传图片按钮
    	if(getIntent().getIntExtra("attended", 0)!=1)
    	{
	    	// The upload button is hidden unless the intent's attended extra is exactly 1; a
	    	// missing extra defaults to 0 and hides it.
	    	View btnUpLoad=findViewById(R.act_gallery_id.btnUpLoad);
			btnUpLoad.setVisibility(View.GONE);
    	}
    }
    
    //初始化View
    private void InitView()
    {
	    // Start at the first photo; the full-size gallery's selection listener moves it from here.
	    photoIndex=0;
	    LoadPhotos();
    }
    
    //View事件监听
    private void SetViewListener()
    {
    	// Tapping a thumbnail moves the full-size gallery to the same position and refreshes the
    	// review count for that photo.
    	gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				//改变照片选择索引
				photoIndex=position;
				
				//选择跟随点击
				galleryFull.setSelection(photoIndex);
				
				LoadPhotoReviewCount(((Photo)actAdapter.GetAdapterData().get(position).get("photo")).getPhotoId());
				
				//触发异步下载高清图片
				if(actAdapter.GetAdapterData().get(position).get("bitmap")!=null)
				{
					Photo p=(Photo)actAdapter.GetAdapterData().get(position).get("photo");
					// Photo.index tells the loader which adapter row to fill with the downloaded
					// bitmap.
					p.index=position;
					new FullAsyncLoader().execute(p);
				}
			}
    		
    	});
    	
    	// Tapping the full-size image opens the review list for it without a progress dialog.
    	galleryFull.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				photoIndex=position;
				gallery.setSelection(photoIndex);
				//加载此图片的点评信息
				myHandler = new MyHandler(Looper.myLooper());
				new Thread()
				{
					public void run()
					{
						LoadReviewInfos(((Photo)actAdapter.GetAdapterData().get(photoIndex).get("photo")).getPhotoId());
					}
				}.start();
			}
    		
    	});
    	
    	// Swiping in the full-size gallery keeps the thumbnail strip in step and fetches the
    	// review count; a row whose bitmap is still null starts its full-size download here, so
    	// images load as the user reaches them.
    	galleryFull.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				photoIndex=position;
				gallery.setSelection(photoIndex);
				
				LoadPhotoReviewCount(((Photo)actAdapter.GetAdapterData().get(position).get("photo")).getPhotoId());
				
				//触发异步下载高清图片
				if(actAdapter.GetAdapterData().get(position).get("bitmap")==null)
				{
					Photo p=(Photo)actAdapter.GetAdapterData().get(position).get("photo");
					p.index=position;
					new FullAsyncLoader().execute(p);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With nothing selected both galleries return to the first photo.
				photoIndex=0;
				galleryFull.setSelection(0);
				gallery.setSelection(0);
			}
    		
    	});
    }
    
    //加载活动照片
    private void LoadPhotos()
    {
    	// Only the first name is checked; an empty or blank first name is taken to mean the album
    	// has no photos, and the toolbar is hidden instead.
    	String photoName=getIntent().getStringArrayExtra("photoNames")[0];
		
		//检测是否有照片数据
		if(photoName.trim().length()>0)
		{
			toast=Toast.makeText(this,"正在加载活动照片...", Toast.LENGTH_LONG);
			toast.show();
			
			// Message 2 goes out before the worker thread starts, so the handler creates both
			// adapters before any row message from that thread is handled on the same looper.
			myHandler=new MyHandler(Looper.myLooper());
			//初始化Adapter
			Message message = myHandler.obtainMessage(2,"");
			myHandler.sendMessage(message);
			//启动线程加载网络图片信息
			new Thread() {
		        public void run() {
		        
		        	//遍历所有活动照片信息
			        for(int i=0;i<=getIntent().getStringArrayExtra("photoNames").length-1;i++)
			        {
			        	// photoIds, photoNames and photoDates are read as parallel arrays: entry i
			        	// of each makes photo i, so they must be the same length and photoIds must
			        	// hold integers.
			        	Photo photo=new Photo(Integer.parseInt(getIntent().getStringArrayExtra("photoIds")[i]),
					    		getIntent().getStringArrayExtra("photoNames")[i],
					        	getIntent().getStringArrayExtra("photoDates")[i]);
					    
					    //缩略图
				        Map<String,Object> map=new HashMap<String,Object>();
				        // A null bitmap marks a row not yet downloaded; loaded moves from 0 to 1
				        // once a download or decode finishes.
				        map.put("bitmap", null);
				        map.put("photo", photo);
				        map.put("loaded", 0);
				        
				        //传递消息到Handler
				        Message message = myHandler.obtainMessage(1, map);
				        myHandler.sendMessage(message);
					
				        //大图
				        Map<String,Object> full_map=new HashMap<String,Object>();
				        full_map.put("bitmap", null);
				        full_map.put("photo", photo);
				        full_map.put("loaded", 0);
				        
				        // Only the first photo goes out as message 3, which also loads its review
				        // count and full-size image; the rest go as message 4 and download when
				        // selected.
				        if(i==0)
				        {
					        message = myHandler.obtainMessage(3, full_map);
				        	myHandler.sendMessage(message);
				        }
				        else
				        {
				        	message = myHandler.obtainMessage(4, full_map);
				        	myHandler.sendMessage(message);
				        }

			        }
		        }
			} .start();
		}
		else
		{
			View separatorLayout=findViewById(R.act_gallery_id.toolLayout);
			separatorLayout.setVisibility(View.GONE);
		}
    }
    
    //菜单加载
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	super.onCreateOptionsMenu(menu);
    	
    	//添加用户选项
    	menu.add(0, 1, 0, "分享");
    	menu.add(0, 2, 0, "点评");
    	// Upload is offered only when attended is 1, the same rule that hides the upload button.
    	if(getIntent().getIntExtra("attended", 0)==1)
    		menu.add(0, 3, 0, "上传照片");
    	
    	return true;
	}
    
    //菜单选项触发
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	super.onOptionsItemSelected(item);
		
		//分享
		if(item.getItemId()==1)
		{
			// With no full-size rows there is no current photo to share, so only a toast is shown.
			if(actAdapter.GetAdapterData().size()>0)
			{
				final ProgressDialog dialog=ProgressDialog.show(this, "", "正在加载好友数据...");  
				dialog.show();
				myHandler = new MyHandler(Looper.myLooper());
				new Thread()
				{
					public void run()
					{
						// LoadFriendsInfo blocks on the network in this thread and opens the
						// friend screen itself; the dialog closes when it returns, whatever the
						// outcome.
						LoadFriendsInfo();
						dialog.dismiss();
					}
				}.start();
			}
			else
			{
				Toast.makeText(this, "当前活动相册中没有任何图片，暂时不能对活动图片进行分享", Toast.LENGTH_LONG).show();
			}
		}
		//评论
		else if(item.getItemId()==2)
		{
			if(actAdapter.GetAdapterData().size()>0)
			{
				final ProgressDialog dialog=ProgressDialog.show(this, "", "正在下载相片评论数据...");  
				dialog.show();
				myHandler = new MyHandler(Looper.myLooper());
				new Thread()
				{
					public void run()
					{
						// photoIndex is read when the thread runs, so it names the photo on screen
						// at that moment.
						LoadReviewInfos(((Photo)actAdapter.GetAdapterData().get(photoIndex).get("photo")).getPhotoId());
						dialog.dismiss();
					}
				}.start();
			}
			else
			{
				Toast.makeText(this, "当前活动相册中没有任何图片，暂时不能对活动图片进行评论", Toast.LENGTH_LONG).show();
			}
		}
		//上传照片
		else if(item.getItemId()==3)
		{
			// Uploading is offered only while external storage is mounted.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				//进入图片上传页面
				Intent intent =new Intent(this, OpenFileResource.class);
				
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				BaseUrl bu=new BaseUrl();
				String urlStr=bu.baseUrlStr+ "ActionPhotoAlbumServlet";
				// Example: actId "17" gives "actionList_images/17/".
				String imagePath="actionList_images/"+this.getIntent().getStringExtra("actId")+"/";
				
				intent.putExtra("urlStr", urlStr);
				intent.putExtra("imagePath", imagePath);
				intent.putExtra("dirName", getIntent().getStringExtra("actId"));
				this.startActivity(intent);
			}
			else
			{
				Toast.makeText(this, "SD卡不存在,请插入SD卡后再使用",Toast.LENGTH_SHORT).show();
			}
		}
		
		return true;
    }
    
    //加载此图片的点评信息
    public void LoadReviewInfos(int photoId)
    {
    	int countTime=0;
		int responseCode=-1;
		BaseUrl bu=new BaseUrl();
	    // The URL ends with an empty pageIndex value; it goes to the review list unchanged as
	    // p_urlStr.
	    String urlStr=bu.baseUrlStr+"ActionPhotoCommentServlet?photoId="+photoId+"&pageIndex=";
	    
		// Up to 3 attempts, but any real status code ends the loop. Only a try without a status
		// is retried, silently; any other exception stops at once after posting a toast.
		while(responseCode==-1&&countTime<3)
		{
			//连接计数
			countTime+=1;
			HttpURLConnection connection=null;
			try
			{
				URL url=new URL(urlStr);
				connection=(HttpURLConnection)url.openConnection();
				
				connection.setDoInput(true);
				connection.connect();
				
				responseCode=connection.getResponseCode();
				
				if(responseCode==HttpURLConnection.HTTP_OK)
				{
					InputStream is=connection.getInputStream();
					// The whole reply is read before it is parsed.
					byte[] body=CommonMethod.readAll(is);
					is.close();
					
					String data=new String(body, "utf-8");
					data=data.trim();
					// The reply body is cut to the text between the first "{" and the first "}";
					// example: " {a;b}x " trims to "{a;b}x" and becomes "a;b". With only one brace
					// or none, any braces are just removed.
					if(data.contains("{")&&data.contains("}"))
					{
						data=data.substring(data.indexOf("{")+1, data.indexOf("}"));
					}
					else
					{
						data=data.replace("{", "");
						data=data.replace("}", "");
					}

					//进入图片评论列表
					Intent intent=new Intent(ActGallery.this,PhotoReviewList.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					intent.putExtra("reviewList_data", data);
					intent.putExtra("photoId", photoId);
					// reviewCount is whatever message 9 last stored, so it may belong to an
					// earlier photo if that count has not come back yet.
					intent.putExtra("reviewTotal", reviewCount);
					
					intent.putExtra("urlStr", bu.baseUrlStr+"ActionPhotoCommentServlet");
					intent.putExtra("p_urlStr", urlStr);
					ActGallery.this.startActivity(intent);
					
					break;
				}
				else
				{
					// A non-200 status sets responseCode, so the loop ends after this toast
					// without a retry.
					Message message = myHandler.obtainMessage(0,"读取相片评论数据发生异常，请检查网络连接是否正常");
					myHandler.sendMessage(message);
				}
				
			}catch(MalformedURLException e)
			{
				Message message = myHandler.obtainMessage(0,"向服务器发送请求失败，请检查网络连接是否正常");
				myHandler.sendMessage(message);
				
				break;
			}catch(IOException e)
			{
				// Failures before a status arrives are retried; once a status is known, a read
				// failure is reported and the loop stops.
				if(responseCode==-1)
					continue;
				Message message = myHandler.obtainMessage(0,"读取相片评论数据发生异常，请检查网络连接是否正常");
				myHandler.sendMessage(message);
				
				break;
			}finally
			{
				if(connection!=null)
					connection.disconnect();
			}
			
			
		}
		
		// Reached only when all three tries ended without any status.
		if(responseCode==-1&&countTime>=3)
		{
			Message message = myHandler.obtainMessage(0,"请求超时，请稍后再试");
			myHandler.sendMessage(message);
		}
    }
    
    /*
     * 加载登录用户好友数据
     */
    public void LoadFriendsInfo()
    {
		int countTime=0;
		int responseCode=-1;
		
    	BaseUrl bu=new BaseUrl();
	    
		while(responseCode==-1&&countTime<3)
		{
			//连接计数
			countTime+=1;
			HttpURLConnection connection=null;
	    	try
	    	{
				// The query carries the logged-in user's id; getLoginUser must return a user here.
				URL url=new URL(bu.baseUrlStr+"ActPhotoShareServlet?userId="+((MyApp)getApplication()).getLoginUser().getUserId());
				connection=(HttpURLConnection)url.openConnection();
				
				connection.setDoInput(true);
				connection.connect();
				
				responseCode=connection.getResponseCode();
				
				if(responseCode==HttpURLConnection.HTTP_OK)
				{
					InputStream is=connection.getInputStream();
					byte[] body=CommonMethod.readAll(is);
					is.close();
					
					String data=new String(body, "utf-8");
					data=data.trim();
					if(data.contains("{")&&data.contains("}"))
					{
						data=data.substring(data.indexOf("{")+1, data.indexOf("}"));
					}
					else
					{
						data=data.replace("{", "");
						data=data.replace("}", "");
					}
					
					// An empty body after brace stripping means no friends were found, and a toast
					// is shown instead of the friend screen.
					if(data.length()>0)
					{
						//显示搜索的好友信息
						Intent intent=new Intent(this,InVisitedFriend.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						intent.putExtra("friendData", data);
						// Type 2 is passed to the friend screen along with the raw friend data.
						intent.putExtra("invisit_type", 2);
						ActGallery.this.startActivity(intent);
					}
					else
					{
						Message message = myHandler.obtainMessage(0,"未能查找到任何好友信息");
						myHandler.sendMessage(message);
					}
						
					// Any 200 reply ends the loop, with or without friend data.
					break;
				}
				else
				{
					Message message = myHandler.obtainMessage(0,"读取好友数据发生异常，请检查网络连接是否正常");
					myHandler.sendMessage(message);
				}
			}catch(MalformedURLException e)
			{
				Message message = myHandler.obtainMessage(0,"下载好友数据请求地址不正确，请检查网络连接是否正常");
				myHandler.sendMessage(message);
				break;
				
			}catch(IOException e)
			{
				if(responseCode==-1)
					continue;
				Message message = myHandler.obtainMessage(0,"读取好友数据发生异常，请检查网络连接是否正常");
				myHandler.sendMessage(message);
				break;
			}finally
			{
				if(connection!=null)
					connection.disconnect();
			}
		}
		
		if(responseCode==-1&&countTime>=3)
		{
			Message message = myHandler.obtainMessage(0,"请求超时，请稍后再试");
			myHandler.sendMessage(message);
		}
		
    }
    
    //重启
    @Override
    public void onRestart()
    {
    	//判断选中的好友是空的,没有选中不进行分享
    	if(((MyApp)getApplication()).selectIds.length()>0)
    	{
    		// A non-empty selectIds on return means friends were picked, so the current photo is
    		// shared with them on a worker thread.
    		myHandler = new MyHandler(Looper.myLooper());
    		new Thread()
    		{
    			public void run()
    			{
    				SharedActivityPhotoWithFriend();
    			}
    		}.start();
    	}
    	
    	//评论重回
    	if(((MyApp)getApplication()).successCount>0&&((MyApp)getApplication()).list.size()<=0)
    	{
    		// The count is shown only when nothing new was uploaded; it is then cleared so a later
    		// restart does not show it again.
    		btnReview.setText("评论("+((MyApp)getApplication()).successCount+")");
    		//保存评论数
    		reviewCount=((MyApp)getApplication()).successCount;
    		((MyApp)getApplication()).successCount=0;
    	}
    	
    	//新上传的图片
    	if(((MyApp)getApplication()).list.size()>0)
    	{
    		// The toolbar may have been hidden by LoadPhotos when the album started empty.
    		findViewById(R.act_gallery_id.toolLayout).setVisibility(View.VISIBLE);
    		
			// When the album started empty no message 2 was sent, so the adapters may still be
			// null and must be made here before rows are added.
			if(adapter==null)
			{
				//初始化Adapter
			    List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
			    adapter=new GalleryAdapter(list, this, getLayoutInflater());
			    gallery.setAdapter(adapter);
			}
			if(actAdapter==null)
			{
				//初始化Adapter
				List<Map<String,Object>> act_list=new ArrayList<Map<String,Object>>();
			    actAdapter=new ActGalleryAdapter(act_list, this, getLayoutInflater());
			    galleryFull.setAdapter(actAdapter);
			}
			myHandler = new MyHandler(Looper.myLooper());
			
			for(Map<String,Object> map:((MyApp)getApplication()).list)
			{
				// Uploaded rows get "" rather than null as their bitmap, so selecting them never
				// starts a network download. The map goes to the thumbnail list and a copy of it
				// to the full-size list.
				map.put("loaded", 0);
				// Uploaded rows get "" rather than null as their bitmap, so selecting them never
				// starts a network download.
				map.put("bitmap", "");
				//缩略图
		        Message message = myHandler.obtainMessage(7, map);
		        myHandler.sendMessage(message);
				
		        map.put("loaded", 0);
				map.put("bitmap", "");
				//全屏图
		        message = myHandler.obtainMessage(8, new HashMap<String,Object>(map));
		        myHandler.sendMessage(message);
			}
    		
			((MyApp)getApplication()).successCount=0;
			((MyApp)getApplication()).list=new ArrayList<>();
    	}
    	
    	// The shared upload list is replaced rather than cleared, so the maps just posted to the
    	// handler stay valid.
    	super.onRestart();
    }
    
    //分享
    public void SharedActPhotoWithFriend(View v)
    {
    	// Layout click handler with the same behaviour as the Share menu item.
    	if(actAdapter.GetAdapterData().size()>0)
		{
			final ProgressDialog dialog=ProgressDialog.show(this, "", "正在加载好友数据...");  
			dialog.show();
			myHandler = new MyHandler(Looper.myLooper());
			new Thread()
			{
				public void run()
				{
					LoadFriendsInfo();
					dialog.dismiss();
				}
			}.start();
		}
		else
		{
			Toast.makeText(this, "当前活动相册中没有任何图片，暂时不能对活动图片进行分享", Toast.LENGTH_LONG).show();
		}
    }
    
    //评论
    public void ReviewActPhoto(View v)
    {
    	// Layout click handler with the same behaviour as the Review menu item.
    	if(actAdapter.GetAdapterData().size()>0)
		{
			final ProgressDialog dialog=ProgressDialog.show(this, "", "正在下载相片评论数据...");  
			dialog.show();
			myHandler = new MyHandler(Looper.myLooper());
			new Thread()
			{
				public void run()
				{
					LoadReviewInfos(((Photo)actAdapter.GetAdapterData().get(photoIndex).get("photo")).getPhotoId());
					dialog.dismiss();
				}
			}.start();
		}
		else
		{
			Toast.makeText(this, "当前活动相册中没有任何图片，暂时不能对活动图片进行评论", Toast.LENGTH_LONG).show();
		}
    }
    
    //上传
    public void UploadImages(View v)
    {
    	// Layout click handler with the same behaviour as the Upload menu item, including the
    	// storage check.
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			//进入图片上传页面
			Intent intent =new Intent(this, OpenFileResource.class);
			
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			BaseUrl bu=new BaseUrl();
			String urlStr=bu.baseUrlStr+ "ActionPhotoAlbumServlet";
			String imagePath="actionList_images/"+this.getIntent().getStringExtra("actId")+"/";
			
			intent.putExtra("urlStr", urlStr);
			intent.putExtra("imagePath", imagePath);
			intent.putExtra("dirName", getIntent().getStringExtra("actId"));
			this.startActivity(intent);
		}
		else
		{
			Toast.makeText(this, "SD卡不存在,请插入SD卡后再使用",Toast.LENGTH_SHORT).show();
		}
    }
    
    //开关灯控制
    public void LightControl(View v)
    {
    		// Swaps the background of four areas between two palettes and updates the button
    		// label; isLight records which palette is applied.
    		if(isLight)
    		{
    			btnOpenLight.setText("开灯");
    			findViewById(R.act_gallery_id.scActGallery).setBackgroundColor(0xff131313); 
        		findViewById(R.act_gallery_id.separatorLayout).setBackgroundColor(0xff343434); 
        		findViewById(R.act_gallery_id.galleryFull).setBackgroundColor(0xff232323);
        		findViewById(R.act_gallery_id.toolLayout).setBackgroundColor(0xff232323);
        		isLight=false;
    		}
    		else
    		{
    			btnOpenLight.setText("关灯");
    			findViewById(R.act_gallery_id.scActGallery).setBackgroundColor(0xffe6e6e6); 
        		findViewById(R.act_gallery_id.separatorLayout).setBackgroundColor(0xffd1d1d1); 
        		findViewById(R.act_gallery_id.galleryFull).setBackgroundColor(0xfff1f1f1);
        		findViewById(R.act_gallery_id.toolLayout).setBackgroundColor(0xfff1f1f1);
        		isLight=true;
    		}
    }
    
    /**
	* 提交选中的好友数据
	*/
    private void SharedActivityPhotoWithFriend()
	{
	    int countTime=0;
		int responseCode=-1;
		// Body is photo id, user id and selectIds joined by "&"; example: photo 12 and user 5 give
		// "12&5&" followed by selectIds.
		String dataStr=((Photo)actAdapter.GetAdapterData().get(photoIndex).get("photo")).getPhotoId()+"&"+((MyApp)getApplication()).getLoginUser().getUserId()+"&"+((MyApp)getApplication()).selectIds;
		BaseUrl bu=new BaseUrl();
		
		while(responseCode==-1&&countTime<3)
		{
			HttpURLConnection connection=null;
		    try
		    {
				URL url=new URL(bu.baseUrlStr+"ActPhotoShareServlet");
				connection=(HttpURLConnection)url.openConnection();
				
				connection.setDoOutput(true);
				
				//连接计数
				countTime+=1;
				
				connection.connect();
				
				OutputStream os=connection.getOutputStream();
				os.write(dataStr.getBytes("utf-8"));
				os.flush();
				os.close();
				
				responseCode=connection.getResponseCode();
				
				if(responseCode==HttpURLConnection.HTTP_OK)
				{
					// On success the selection is cleared, so the next onRestart does not share
					// again.
					myHandler.sendMessage(myHandler.obtainMessage(0, "已经将图片分享给选择的好友"));
						
					((MyApp)getApplication()).selectIds="";
				}
			}
			catch(MalformedURLException e)
			{
				// An exception shows its message as a toast, or "null" when it has none, and the
				// loop goes on while no status has arrived.
				myHandler.sendMessage(myHandler.obtainMessage(0, String.valueOf(e.getMessage())));
			}
			catch(IOException e)
			{
				myHandler.sendMessage(myHandler.obtainMessage(0, String.valueOf(e.getMessage())));
			}
			finally
			{
				if(connection!=null)
					connection.disconnect();
			}
		}
		
		if(responseCode==-1&&countTime>=3)
		{
			myHandler.sendMessage(myHandler.obtainMessage(0, "请求超时，请稍后再试"));
		}
	}
    
    //活动详情栏返回
    public void GoBackToActDetail(View v)
    {
    	this.finish();
    }
    
    //加载图片点评数量
    private void LoadPhotoReviewCount(int photoId)
    {
    	// Each call starts its own thread, so quick swipes can have several counts in flight; the
    	// button shows whichever reply the handler gets last.
    	myHandler = new MyHandler(Looper.myLooper());
    	new Thread()
		{
			public void run()
			{
				int responseCode=-1;
				int connectCount=0;
				// Example: photo 42 sends "actPhotoReviewTotal&42" as the POST body.
				String data="actPhotoReviewTotal"+"&"+photoId;
				BaseUrl bu=new BaseUrl();
				
				while(responseCode==-1&&connectCount<3)
				{
					connectCount++;
					HttpURLConnection connection=null;
					try {
						URL url=new URL(bu.baseUrlStr+"CommonServlet");
						connection=(HttpURLConnection) url.openConnection();
						connection.setDoOutput(true);
						connection.setDoInput(true);
						connection.connect();
						
						//提交数据
						OutputStream os=connection.getOutputStream();
						os.write(data.getBytes("utf-8"));
						os.flush();
						os.close();
						
						responseCode=connection.getResponseCode();
						
						if(responseCode==HttpURLConnection.HTTP_OK)
						{
							InputStream is=connection.getInputStream();
							byte[] body=CommonMethod.readAll(is);
							is.close();
							
							String dataStr=new String(body, "utf-8").trim();
							if(dataStr.contains("{")&&dataStr.contains("}"))
							{
								dataStr=dataStr.substring(dataStr.indexOf("{")+1, dataStr.indexOf("}"));
							}
							else
							{
								dataStr=dataStr.replace("{", "");
								dataStr=dataStr.replace("}", "");
							}
							
							// The stripped reply goes to message 9, which parses it as an integer.
							Message message = myHandler.obtainMessage(9,dataStr);
					    	myHandler.sendMessage(message);
							
							break;
						}
						
					} catch (MalformedURLException e) {
						// A bad URL or a read failure after a status shows the count as 0; a
						// non-200 status ends the loop with no message, leaving the button as it
						// was.
						myHandler.sendMessage(myHandler.obtainMessage(9,"0"));
						break;
					} catch (IOException e) {
						// A try without a reply is retried silently; the count shows 0 after the third.
						if(responseCode==-1)
							continue;
						myHandler.sendMessage(myHandler.obtainMessage(9,"0"));
						break;
					} finally {
						if(connection!=null)
							connection.disconnect();
					}
				}
				if(responseCode==-1&&connectCount>=3)
				{
					// Three tries without a status also reset the count to 0.
					myHandler.sendMessage(myHandler.obtainMessage(9,"0"));
				}
			}
		}.start();
    }
    
    /**
     * Runs on the looper it was given, which for every instance here is the UI thread's. Each what
     * value picks one adapter update or UI change.
     */
    class MyHandler extends Handler
	{
	
		public MyHandler(Looper looper)
		{
			super(looper);
		}
	
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			if(msg!=null)
			{
				//Toast 信息
				if(msg.what==0)
					Toast.makeText(ActGallery.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
				//缩略图
				else if(msg.what==1)
				{
					Map<String,Object> map=(Map<String,Object>)msg.obj;
					adapter.GetAdapterData().add(map);
					adapter.notifyDataSetChanged();
					
					Photo p=(Photo)map.get("photo");
					// The row was just appended, so its position is the new count minus one; the
					// thumbnail loader writes its bitmap back to that row.
					p.index=adapter.getCount()-1;//得到当前新增加数据的索引位置
					new AsyncLoader().execute(p);
					
					System.gc();
				}
				//初始化缩略图Adapter
				else if(msg.what==2)
				{
					//初始化Adapter
				    List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
				    // Message 2 replaces both adapters with empty ones; sent once per load, before
				    // any row messages.
				    adapter=new GalleryAdapter(list, ActGallery.this, getLayoutInflater());
				    gallery.setAdapter(adapter);
					
					//初始化Adapter
					List<Map<String,Object>> act_list=new ArrayList<Map<String,Object>>();
				    actAdapter=new ActGalleryAdapter(act_list, ActGallery.this, getLayoutInflater());
				    galleryFull.setAdapter(actAdapter);
				}
				//全屏图 显示第一幅
				else if(msg.what==3)
				{
					Map<String,Object> full_map=(Map<String,Object>)msg.obj;
					actAdapter.GetAdapterData().add(full_map);
					actAdapter.notifyDataSetChanged();
					
					Photo p=(Photo)full_map.get("photo");
					// Message 3 is sent only for the first photo, so this index is 0 on a normal
					// load.
					p.index=actAdapter.getCount()-1;//得到当前新增加数据的索引位置
					
					//加载图片评论数量
					LoadPhotoReviewCount(p.getPhotoId());
					new FullAsyncLoader().execute(p);
					
					System.gc();
				}
				//全屏图 显示其他
				else if(msg.what==4)
				{
					Map<String,Object> full_map=(Map<String,Object>)msg.obj;
					actAdapter.GetAdapterData().add(full_map);
					actAdapter.notifyDataSetChanged();
					
					System.gc();
				}
				//生成缩略图
				else if(msg.what==5)
				{
					// Message 5: obj is a local file path, arg1 the thumbnail row to fill with the
					// scaled-down image.
					adapter.GetAdapterData().get(msg.arg1).put("bitmap", CommonMethod.SampleSizeScaleImage(100, msg.obj.toString()));
					adapter.GetAdapterData().get(msg.arg1).put("loaded", 1);
					adapter.notifyDataSetChanged();
					System.gc();
				}
				//生成全屏
				else if(msg.what==6)
				{
					// Message 6: obj is a local file path and arg1 the full-size row; the file is
					// sample-scaled with 375, then passed with 500 and 375 to NewScaleImage.
					actAdapter.GetAdapterData().get(msg.arg1).put("bitmap", CommonMethod.NewScaleImage(500, 375, CommonMethod.SampleSizeScaleImage(375, msg.obj.toString())));
					actAdapter.GetAdapterData().get(msg.arg1).put("loaded", 1);
					actAdapter.notifyDataSetChanged();
					System.gc();
				}
				//选择图片生成缩略图
				else if(msg.what==7)
				{
					// Message 7: an uploaded photo's row joins the thumbnail list; its map must
					// hold a filePath entry.
					final Map<String,Object> tlist=(Map<String,Object>)msg.obj;
					adapter.GetAdapterData().add(tlist);
					adapter.notifyDataSetChanged();
					final int thumbIndex=adapter.getCount()-1;
					
					new Thread()
					{
						public void run()
						{
							// Decoding is handed on as message 5 rather than done here, so the new
							// row appears before its image is ready.
							Message message = myHandler.obtainMessage(5, tlist.get("filePath").toString());
					        // arg1 carries the adapter position that message 5 writes the decoded
					        // bitmap into, taken before this thread starts.
					        message.arg1 = thumbIndex;
					        myHandler.sendMessage(message);
						}
					}.start();
					
					System.gc();
				}
				//选择图片生成全屏
				else if(msg.what==8)
				{
					final Map<String,Object> full_map=(Map<String,Object>)msg.obj;
					// Message 8: an uploaded photo's copied row joins the full-size list, then is
					// decoded by message 6.
					actAdapter.GetAdapterData().add(full_map);
					actAdapter.notifyDataSetChanged();
					final int fullIndex=actAdapter.getCount()-1;
					
					new Thread()
					{
						public void run()
						{
							Message message = myHandler.obtainMessage(6, full_map.get("filePath").toString());
					        // arg1 carries the full-size adapter position that message 6 writes
					        // into, taken before this thread starts.
					        message.arg1 = fullIndex;
					        myHandler.sendMessage(message);
						}
					}.start();
					
					System.gc();
				}
				//更新评论数量
				else if(msg.what==9)
				{
					//设置评论数量
					try {
						// Any reply that is not an integer, such as empty text, counts as 0; a
						// count of 0 shows the plain label.
						reviewCount=Integer.parseInt(msg.obj.toString());
					} catch (Exception e) {
						reviewCount=0;
					}
					
					if(reviewCount>0)
						btnReview.setText("评论("+reviewCount+")");
					else
						btnReview.setText("评论");
					
					System.gc();
				}
			}
		}
	}
    
    //异步加载网络图片
    class AsyncLoader extends AsyncTask<Photo, Integer, Bitmap> 
    {
    	@Override
		protected Bitmap doInBackground(Photo... params)
		{

			try 
			{
				BaseUrl bu=new BaseUrl();
				// Thumbnail URL is the image base with spaces turned to %20, then actId,
				// "/thumbnail/" and the file name; example: actId 17 and "a b.jpg" end in
				// "17/thumbnail/a%20b.jpg".
				URL url=new URL(bu.ActionImageUrlStr.replace(" ", "%20")+getIntent().getStringExtra("actId")+"/thumbnail/"+params[0].getPhotoFile().replace(" ", "%20"));
				// The bitmap is written straight into the row at Photo.index; nothing is returned,
				// so onPostExecute only has to refresh the gallery.
				adapter.GetAdapterData().get(params[0].index).put("bitmap", CommonMethod.DownLoadImageFromDistance(ActGallery.this, url));
				adapter.GetAdapterData().get(params[0].index).put("loaded", 1);
				System.gc();
			} 
			catch (MalformedURLException e) 
			{
			}
			
	        // A malformed URL leaves the row with a null bitmap and loaded at 0.
	        return null;
		}

	    @Override
	    protected void onPostExecute(Bitmap bm)
	    {
	    	super.onPostExecute(bm);

    		adapter.notifyDataSetChanged();
    		System.gc();
	    }
	}
    
  //加载图片异步加载器
    class FullAsyncLoader extends AsyncTask<Photo, Integer, Bitmap> 
    {
    	
    	@Override
		protected Bitmap doInBackground(Photo... params)
		{

			try 
			{
				BaseUrl bu=new BaseUrl();
				// Same URL as the thumbnail loader without the "/thumbnail" part.
				URL url=new URL(bu.ActionImageUrlStr.replace(" ", "%20")+getIntent().getStringExtra("actId")+"/"+params[0].getPhotoFile().replace(" ", "%20"));
				actAdapter.GetAdapterData().get(params[0].index).put("bitmap", CommonMethod.DownLoadImageFromDistance(ActGallery.this, url));
				actAdapter.GetAdapterData().get(params[0].index).put("loaded", 1);
				System.gc();
			} 
			catch (MalformedURLException e) 
			{
			}
			
	        return null;
		}

	    @Override
	    protected void onPostExecute(Bitmap bm) 
	    {
	    	super.onPostExecute(bm);

	         //全屏图要在图片加载出现第一张后
	         if(toast!=null)
	         {
	        	 // Only the first finished full-size load sees a non-null toast: it shows the
	        	 // toolbar, cancels the loading toast and clears the field so later loads skip
	        	 // this.
	        	 findViewById(R.act_gallery_id.toolLayout).setVisibility(View.VISIBLE);
	        	 toast.cancel();
	        	 toast=null;
	         }
	         
	         actAdapter.notifyDataSetChanged();
	         System.gc();
	         
	    }
	}
}
