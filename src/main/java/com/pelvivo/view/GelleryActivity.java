/*
 * Shows the photos of one album in a strip of thumbnails and a strip of full-size images, and lets
 * the owner set the album cover or upload more photos. The photo list comes from the "photoNames"
 * extra: a background thread turns each entry into a map that both strips share, and sends it to a
 * MyHandler on the UI looper, which appends it to an adapter and starts an AsyncLoader or
 * FullAsyncLoader to download the image. Picking a photo in either strip moves the other strip to
 * the same position and fetches its review count from the server. The cover change, the review
 * list and the review count each run plain HTTP requests on worker threads and report back through
 * handler messages. Photos added while the activity was stopped arrive through the MyApp list in
 * onRestart, and are scaled from their local file path instead of being downloaded.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.adapter.GalleryAdapter;
import com.pelvivo.adapter.GalleryFullAdapter;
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

public class GelleryActivity extends Activity {
	private Gallery gallery;
	private Gallery galleryFull;
	private Button btnOpenLight;
	private Button btnReview;
	/**
	 * Position of the photo picked in either strip, kept equal in both; -1 until the first click
	 * or selection, and the cover and review actions refuse to run while it is negative.
	 */
	private int photoIndex=-1;
	/**
	 * Owner of the album being viewed; it is part of every image download URL, so it must be set
	 * before any loader runs.
	 */
	private int user_Id=0;
	/**
	 * Replaced by a new handler on each network action, always on the caller's looper; worker
	 * threads read this field when they send, so their messages reach whichever handler is
	 * current, all bound to the same UI queue.
	 */
	private MyHandler myHandler;
	/**
	 * Non-null only while the first album load is running; the first finished full-size download
	 * cancels it and clears it, so the tool bar is shown only once.
	 */
	private Toast toast;
	/**
	 * Tracks which of the two color sets LightControl last applied; false means the button offers
	 * to turn the light on.
	 */
	private boolean isLight=false;
	/**
	 * Last review count known for the current photo, set by message code 9 and by onRestart, and
	 * passed to the review list as its total.
	 */
	private int reviewCount=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		// Registers this activity with ApplicationManager; its other entries in this code are the
		// listener removal and system exit called from the menu.
		ApplicationManager.runningContexts.add(this);
		// InstanceView runs first so the views and user_Id are ready before InitView starts
		// filling the galleries.
		InstanceView();
		InitView();
		SetViewListener();
	}
	
	/**
	 * Both adapters are created together, either by message code 2 or in onRestart; their data
	 * lists grow in step, so index i in one matches index i in the other.
	 */
	GalleryAdapter adapter=null;
	private GalleryFullAdapter adapterFull=null;
	
	private void InstanceView()
	{
		gallery=(Gallery) findViewById(R.gallery_id.gallery);
		galleryFull=(Gallery) findViewById(R.gallery_id.galleryFull);
		btnOpenLight=(Button) findViewById(R.gallery_id.btnOpenLight);
		btnReview=(Button) findViewById(R.gallery_id.btnReview);
		
		/*以下是对传入的userId值进行判断，其代表用户正在浏览哪个用户的相册*/
		/**如果userId与用户登录信息中的userId相等则代表用户是浏览自己的相册*/
		if(getIntent().getIntExtra("userId",0)==((MyApp) getApplication()).getLoginUser().getUserId())
		{
			//设置指定控件为可见状态
			findViewById(R.gallery_id.btnSetCover).setVisibility(View.VISIBLE);
			findViewById(R.gallery_id.btnUpLoadImage).setVisibility(View.VISIBLE);
			// The extra matches the logged-in user, so the album is the user's own; a missing
			// extra defaults to 0 and so counts as own only when the login id is also 0.
			user_Id=((MyApp) getApplication()).getLoginUser().getUserId();
		}else
		{
			//设置指定控件为隐藏状态
			findViewById(R.gallery_id.btnSetCover).setVisibility(View.GONE);
			findViewById(R.gallery_id.btnUpLoadImage).setVisibility(View.GONE);
			// Someone else's album: downloads use the id passed in, and the cover and upload
			// buttons stay hidden.
			user_Id=getIntent().getIntExtra("userId",0);
		}
	}
	
	private void InitView()
	{
		((TextView) findViewById(R.gallery_id.tvPhotoAlbum)).setText(getIntent().getStringExtra("dirName"));
		// Starts loading; the album title comes from the "dirName" extra, while URLs use the
		// "photoAlbum" extra.
		LoadPhotosFromPhotoAblum();
	}
	
	private void SetViewListener()
	{
		/**指定相册缩略图listview的item选中时要执行的操作*/
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			// Positions reported by the thumbnail strip are used directly as indexes into the
			// full-size adapter, which relies on both lists holding the same photos in the same
			// order.
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				photoIndex=arg2;
				galleryFull.setSelection(photoIndex);
				
				//加载照片的评论数量
				LoadPhotoReviewCount(((Photo) ((Map<String,Object>) adapterFull.GetAdapterData().get(arg2)).get("photo")).getPhotoId());
				
				//如果相片已经加载则重新加载
				if(((Map<String,Object>) adapterFull.GetAdapterData().get(arg2)).get("bitmap")!=null)
				{
					Photo photo=(Photo) ((Map<String,Object>) adapterFull.GetAdapterData().get(arg2)).get("photo");
					// The loader writes its result to the entry at photo.index, so the index has
					// to be stamped on the Photo before the task starts.
					photo.index=arg2;
					new FullAsyncLoader().execute(photo);
				}
			}
		});
		
		/**指定相册full图片listview的item选中时要执行的操作*/
		galleryFull.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				// A click on the full image opens the review list for it; the review button calls
				// the same method.
				photoIndex=arg2;
				gallery.setSelection(photoIndex);
				//加载评论数据 (off the UI thread, as the review button does)
				LoadPhotoReviewList(arg1);
			}
			
		});
		
		//为full图片设置图片素材选择后的触发事件
		galleryFull.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				// Selection, for example by swiping, also fires when the adapter first gets data,
				// which is how the first photo's count and image are fetched.
				photoIndex=arg2;
				gallery.setSelection(photoIndex);
				
				//加载照片的评论数量
				LoadPhotoReviewCount(((Photo) ((Map<String,Object>) adapterFull.GetAdapterData().get(arg2)).get("photo")).getPhotoId());
				
				//如果相片没有加载进去则开始加载
				if(((Map<String,Object>) adapterFull.GetAdapterData().get(arg2)).get("bitmap")==null)
				{
					Photo photo=(Photo) ((Map<String,Object>) adapterFull.GetAdapterData().get(arg2)).get("photo");
					photo.index=arg2;
					// Only entries with a null bitmap start a download, so revisiting a photo that
					// is loaded, or one added locally in onRestart with an empty-string bitmap,
					// never triggers one.
					new FullAsyncLoader().execute(photo);
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) {
				// Nothing is selected, so both strips and photoIndex fall back to position 0.
				photoIndex=0;
				galleryFull.setSelection(0);
				gallery.setSelection(0);
			}
		});
	}
	
	/**
	 * 是否开启灯光事件
	 * @param v
	 */
	public void LightControl(View v)
	{
		// Each call swaps between two fixed sets of background colors on the same four views and
		// relabels the button with the opposite action.
		if(isLight)
		{
			btnOpenLight.setText("开灯");
			findViewById(R.gallery_id.scActGallery).setBackgroundColor(0xff131313);
			findViewById(R.gallery_id.separatorLayout).setBackgroundColor(0xff343434);
			findViewById(R.gallery_id.galleryFull).setBackgroundColor(0xff232323);
			findViewById(R.gallery_id.toolLayout).setBackgroundColor(0xff232323);
			
			isLight=false;
		}else
		{
			btnOpenLight.setText("关灯");
			findViewById(R.gallery_id.scActGallery).setBackgroundColor(0xffe6e6e6);
			findViewById(R.gallery_id.separatorLayout).setBackgroundColor(0xffd1d1d1);
			findViewById(R.gallery_id.galleryFull).setBackgroundColor(0xfff1f1f1);
			findViewById(R.gallery_id.toolLayout).setBackgroundColor(0xfff1f1f1);
			isLight=true;
		}
	}
	
	public void UpdatePhotoAlbumFirstFile(View v)
	{
		// The adapter is created only by a code 2 message or by onRestart, so an album without
		// photos has none.
		if(adapter!=null && adapter.GetAdapterData().size()>0 && photoIndex>=0)
		{
			//在设置相册封面前显示滚动条
			 final ProgressDialog dialog = ProgressDialog.show(this,"","正在设置相册封面...");
			 dialog.show();
			
			 //新建handler对象，用于发送网络访问的消息
			 myHandler=new MyHandler(Looper.myLooper());
			
			// The request runs on a worker thread; results come back as code 0 messages that
			// MyHandler shows as toasts.
			new Thread(){
				 @Override
					public void run() {
						int connectionCount=0;
						int responseCode=-1;
						// Request body, fields joined by "&": the action name, the file of the
						// chosen photo, the login user id and the album, for example
						// "updateFirstFile&a.jpg&7&trip".
						String data="updateFirstFile&"+((Photo) ((Map<String,Object>) adapterFull.GetAdapterData().get(photoIndex)).get("photo")).getPhotoFile()+"&"+((MyApp) getApplication()).getLoginUser().getUserId()+"&"+getIntent().getStringExtra("photoAlbum");
						BaseUrl bu=new BaseUrl();
						
						// Up to three tries, stopping as soon as any HTTP status has been read.
						while(connectionCount<3 && responseCode==-1)
						{
							try {
								connectionCount++;
								URL url=new URL(bu.baseUrlStr+"LoadImageServlet");
								HttpURLConnection conn=(HttpURLConnection) url.openConnection();
								conn.setDoInput(true);
								conn.setDoOutput(true);
								conn.connect();
								//获取输出流
								OutputStream os=conn.getOutputStream();
								//写数据值输出流中
								os.write(data.getBytes("utf-8"));
								os.flush();
								os.close();
								
								// From here responseCode is no longer -1, so even a later read
								// failure ends the loop instead of retrying.
								responseCode=conn.getResponseCode();
								//请求成功
								if(responseCode==200)
								{
									InputStream is=conn.getInputStream();
									byte[] b=new byte[1024];
									// Only one read into a 1024-byte buffer is made; the reply is
									// taken as text and trimmed, which also drops the unused zero
									// bytes.
									is.read(b);
									is.close();
									String flagStr=new String(b,"utf-8").trim();
									// Any reply containing "success" counts as done; the thumbnail
									// bitmap of the chosen photo is then stored in MyApp and two
									// MyApp fields are reset.
									if(flagStr!=null && flagStr.contains("success"))
									{
										//修改MyApp实例中的统计信息
										((MyApp) getApplication()).bitmap=(Bitmap)((Map<String,Object>) adapter.GetAdapterData().get(photoIndex)).get("bitmap");
										((MyApp) getApplication()).successCount=0;
										((MyApp) getApplication()).first_photo_file="";
										Message message=myHandler.obtainMessage(0,"已经成功设置为相册封面");
										myHandler.sendMessage(message);
										
									}else
									{
										Message message=myHandler.obtainMessage(0,"设置相册封面失败，请再试一次");
										myHandler.sendMessage(message);
									}
								}else
								{
									Message message=myHandler.obtainMessage(0,"设置相册封面失败，请再试一次");
									myHandler.sendMessage(message);
								}
							} catch (MalformedURLException e) {
								Message message=myHandler.obtainMessage(0,"网络链接中断，暂时不能设置相册封面");
								myHandler.sendMessage(message);
								break;
							} catch (IOException e) {
								// A try without a reply is retried; after the third the timeout below is shown.
								if(responseCode==-1) continue;
								Message message=myHandler.obtainMessage(0,"网络链接中断，暂时不能设置相册封面");
								myHandler.sendMessage(message);
							}
							// Ends the loop once a status is known; a failed try that got no
							// status skips this through continue.
							if(responseCode!=-1) break;
						}
						
						//如果请求完成了3次后还未能获取响应数据则认为请求超时
						if(responseCode==-1 &&  connectionCount>=3)
						{
							// Reached only after three tries that all failed before a status was
							// read.
							Message message=myHandler.obtainMessage(0,"请求超时，请稍后再试");
							myHandler.sendMessage(message);
						}
						
						// The progress dialog is closed whatever the result.
						dialog.dismiss();
					}
			 }.start();
		}else
		{
			Toast.makeText(this,"相册中暂时没有任何图片，请上传图片后再使用",Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * 上传照片到远程服务器端
	 * @param v
	 */
	public void UploadImageToDistance(View v)
	{
		// Uploading goes through OpenFileResource and needs mounted external storage; otherwise
		// only a toast is shown.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			Intent intent=new Intent(this,OpenFileResource.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			/**将PhotoAlbumServlet地址和要上传照片的路径放到intent对象中，以便传到OpenFileResource界面*/
			BaseUrl bu=new BaseUrl();
			String urlStr=bu.baseUrlStr+"PhotoAlbumServlet";
			// Server-side folder for the upload, for example "7/trip/" for user 7 and album
			// "trip"; it uses the login id, since the upload button is shown only on the user's
			// own album.
			String imagePath=((MyApp) getApplication()).getLoginUser().getUserId()+"/"+getIntent().getStringExtra("photoAlbum")+"/";
			intent.putExtra("urlStr", urlStr);
			intent.putExtra("imagePath", imagePath);
			//将相册名称也传到下一个Activity中去
			intent.putExtra("dirName",getIntent().getStringExtra("photoAlbum"));
			startActivity(intent);
			
		}else
		{
			Toast.makeText(this,"SD卡不存在,请插入SD卡后再使用",Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 从相册中加载照片到Gallery中
	 */
	private void LoadPhotosFromPhotoAblum()
	{
		//如果相册中含有照片则执行加载事件
		if(getIntent().getStringArrayExtra("photoNames")[0].trim().length()>0)
		{
			//隐藏包含设置封面和选择相册上传两个按钮的布局layout
			findViewById(R.gallery_id.toolLayout).setVisibility(View.GONE);
			
			// Kept in a field so FullAsyncLoader can cancel it once the first full image arrives.
			toast=Toast.makeText(this,"正在加载相册中的照片,请稍候",Toast.LENGTH_LONG);
			toast.show();
			
			// Created on the UI looper before the thread starts, so every message of this load is
			// handled on the UI thread.
			myHandler=new MyHandler(Looper.myLooper());
			//发送消息以初始化两个Gallery的数据适配器
			Message message=myHandler.obtainMessage(2,"");
			// Code 2 is queued before any code 1, 3 or 4 message, and the queue handles them in
			// order, so the adapters exist before entries are added.
			myHandler.sendMessage(message);
			new Thread(){

				@Override
				public void run() {
					//加载指定相册的缩略图
					for(int i=0;i<=getIntent().getStringArrayExtra("photoNames").length-1;i++)
					{
						String fileName=getIntent().getStringArrayExtra("photoNames")[i];
						// Each name has the form "id&file": "12&a.jpg" gives a Photo with id 12
						// and file "a.jpg"; a name without "&" or with a non-numeric id throws on
						// this worker thread.
						Photo photo=new Photo(Integer.parseInt(fileName.split("&")[0]),fileName.split("&")[1],""); 
						Map<String,Object> map=new HashMap<String,Object>();
						map.put("bitmap",null);
						map.put("photo",photo);
						// The thumbnail map and the full-size map share one Photo object, so the
						// index stamped on it by one also holds for the other while the two lists
						// stay in step.
						map.put("loaded",0);
						Message message=myHandler.obtainMessage(1,map);
						myHandler.sendMessage(message);
						
						/*加载指定相册的full图片，第一张图片要优先加载，
						 *为了防止出现操作的界面相册没有图片可浏览，所以确保第一张图片必然在相册中*/
						Map<String,Object> full_map=new HashMap<String,Object>();
						full_map.put("bitmap",null);
						full_map.put("photo",photo);
						full_map.put("loaded",0);
						// Only the first photo goes through code 3, which also downloads its full
						// image and review count; later photos go through code 4 and are
						// downloaded when selected.
						if(i==0)
						{
							message=myHandler.obtainMessage(3,full_map);
							myHandler.sendMessage(message);	
						}else
						{
							message=myHandler.obtainMessage(4,full_map);
							myHandler.sendMessage(message);
						}	
					}
				}
			}.start();
		}else
		{
			//当新建的相册不含有照片时，隐藏包含设置封面和选择相册上传两个按钮的布局layout
			findViewById(R.gallery_id.toolLayout).setVisibility(View.GONE);
		}
	}
	
	/**
	 * 关闭当前页面的事件
	 * @param v
	 */
	public void ReturnPhotoAlbums(View v)
	{
		// Closes this screen and returns to whatever started it.
		finish();
	}
	
	/**
	 * 关闭当前页面的事件处理方法
	 * @param v
	 */
	public void GoBackToPhotoAlbumList(View v)
	{
		finish();
	}
	
	/**
	 * 加载指定图片的评论数据
	 * @param v
	 */
	public void LoadPhotoReviewList(View v)
	{
		// Same guard as the cover action: an adapter with data and a photo chosen.
		if(adapter!=null && adapter.GetAdapterData().size()>0 && photoIndex>=0)
		{
			 final ProgressDialog dialog = ProgressDialog.show(this,"","正在下载相片评论数据...");
			 dialog.show();
			 // LoadReviewInfos sends its error messages through myHandler, so a handler on the UI
			 // looper has to be in place before the thread starts.
			 myHandler=new MyHandler(Looper.myLooper());
			 
			 new Thread(){
				 public void run()
				{
					 // The photo id is taken from the full-size list at photoIndex, which matches
					 // the thumbnail list at the same index.
					 LoadReviewInfos(((Photo) ((Map<String,Object>) adapterFull.GetAdapterData().get(photoIndex)).get("photo")).getPhotoId());
					 dialog.dismiss();
				}
			 }.start();
		}else
		{
			Toast.makeText(this,"相册中暂时没有任何图片，请上传图片后再使用",Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * 加载指定图片的评论数据
	 * @param photoId 图片在数据库中的id编号
	 */
	public void LoadReviewInfos(int photoId)
	{
		int connectionCount=0;
		int responseCode=-1;
		BaseUrl bu=new BaseUrl();
		// The page index is left empty for this first request; this URL is also passed on as
		// "p_urlStr".
		String urlStr=bu.baseUrlStr+"LoadImageServlet?photoId="+photoId+"&pageIndex=";
		
		//如果在3次连接中都未能获取到评论数据则视为超时
		while(responseCode==-1 && connectionCount<3)
		{
			try {
				connectionCount++;
				URL url=new URL(urlStr);
				HttpURLConnection conn=(HttpURLConnection)url.openConnection();
				conn.setDoInput(true);
				conn.connect();
				
				responseCode=conn.getResponseCode();
				if(responseCode==200)
				{
					InputStream is=conn.getInputStream();
					// Reads the whole reply, unlike the fixed 1024-byte reads used by the other
					// requests.
					byte[] b=CommonMethod.readAll(is);
					is.close();
					
					String data=new String(b,"utf-8").trim();
					if(data.contains("{")&&data.contains("}"))
					{
						// Keeps the text between the first "{" and the first "}": "x{a,b}y" gives
						// "a,b"; a reply with only one brace just has it removed.
						data=data.substring(data.indexOf("{")+1,data.indexOf("}"));
					}else
					{
						data=data.replace("{", "").replace("}", "");
					}
					
					//跳到照片评论显示界面
					Intent intent=new Intent(this,PhotoReviewList.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("reviewList_data",data);
					intent.putExtra("photoId",photoId);
					intent.putExtra("handlerParam","photoReview");
					// The review total is the count last received through code 9 or onRestart, not
					// a value taken from this reply.
					intent.putExtra("reviewTotal",reviewCount);
					//通过Intent对象来向PhotoReviewList传递动态加载评论数据时所需要访问的地址字符串
					intent.putExtra("urlStr",bu.baseUrlStr+"LoadImageServlet");
					intent.putExtra("p_urlStr",urlStr);
					startActivity(intent);
				}else
				{
					Message message=myHandler.obtainMessage(0,"读取相片评论数据失败，请稍后再试");
					myHandler.sendMessage(message);
				}
			} catch (MalformedURLException e) {
				Message message=myHandler.obtainMessage(0,"向服务器发送请求失败，请检查网络连接是否正常");
				myHandler.sendMessage(message);
				break;
			} catch (IOException e) {
				// A try without a reply is retried; after the third the timeout below is shown.
				if(responseCode==-1) continue;
				Message message=myHandler.obtainMessage(0,"读取相片评论数据发生异常，请检查网络连接是否正常");
				myHandler.sendMessage(message);
			}
			// Any status, including a non-200 one, ends the retries; only tries that failed before
			// a status was read are repeated.
			if(responseCode!=-1) break;
		}
		
		//如果请求完成了3次后还未能获取响应数据则认为请求超时
		if(responseCode==-1 &&  connectionCount>=3)
		{
			Message message=myHandler.obtainMessage(0,"请求超时，请稍后再试");
			myHandler.sendMessage(message);
		}
	}
	
	/**
	 * Downloads one thumbnail from the album's "thumbnail/" folder on the server and stores it in
	 * the thumbnail adapter's entry at photo.index; spaces in the base URL, album and file name
	 * are replaced with "%20".
	 */
	class AsyncLoader extends AsyncTask<Photo,Integer,Bitmap>
	{
		@Override
		protected Bitmap doInBackground(Photo... params) {
			try {
				BaseUrl bu=new BaseUrl();
				//读取相册中照片缩略图的地址
				URL url=new URL(bu.downLoadImageUrlStr.replace(" ", "%20")+user_Id+"/"+getIntent().getStringExtra("photoAlbum").replace(" ", "%20")+"/"+"thumbnail/"+params[0].getPhotoFile().replace(" ", "%20"));
				
				((Map<String,Object>)adapter.GetAdapterData().get(params[0].index)).put("bitmap",CommonMethod.DownLoadImageFromDistance(GelleryActivity.this,url));
				((Map<String,Object>)adapter.GetAdapterData().get(params[0].index)).put("loaded",1);
				// The bitmap is written straight into the shared map, so the task returns null and
				// onPostExecute only needs to refresh the strip.
				System.gc();
	   		} catch (MalformedURLException e) {
			}
			// A malformed URL skips the store, which leaves the entry with a null bitmap and
			// "loaded" at 0.
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap bm) {
			super.onPostExecute(bm);
			// Runs on the UI thread and redraws the strip so the new bitmap appears.
			adapter.notifyDataSetChanged();
			System.gc();
		}
	}
	
	/**
	 * Same as AsyncLoader, but fetches the full-size file from the album folder and writes it to
	 * the full-size adapter.
	 */
	class FullAsyncLoader extends AsyncTask<Photo,Integer,Bitmap>
	{
		@Override
		protected Bitmap doInBackground(Photo... params) {
			try {
				BaseUrl bu=new BaseUrl();
				//读取相册中照片full图片的地址
				URL url=new URL(bu.downLoadImageUrlStr.replace(" ", "%20")+user_Id+"/"+getIntent().getStringExtra("photoAlbum").replace(" ", "%20")+"/"+params[0].getPhotoFile().replace(" ", "%20"));
				((Map<String,Object>)adapterFull.GetAdapterData().get(params[0].index)).put("bitmap",CommonMethod.DownLoadImageFromDistance(GelleryActivity.this,url));
				((Map<String,Object>)adapterFull.GetAdapterData().get(params[0].index)).put("loaded",1);
				System.gc();
			} catch (MalformedURLException e) {  
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap bm) {
			super.onPostExecute(bm);
			// The first finished full image ends the loading state: the tool bar comes back, and
			// the toast is cancelled and cleared so this runs only once.
			if(toast!=null)
			{
				findViewById(R.gallery_id.toolLayout).setVisibility(View.VISIBLE);	
				toast.cancel();
				toast=null;
			}
			adapterFull.notifyDataSetChanged();
			System.gc();
		}
	}
	
	/**
	 * 当该界面重新显示时执行的onRestart()方法
	 */
	@Override
	public void onRestart() {
		//动态显示图片的评论数量
		if(((MyApp) getApplication()).successCount>0 && ((MyApp) getApplication()).list.size()<=0)
		{
			// A positive successCount with no new photos waiting is shown as the current photo's
			// review count and then reset, so it is applied only once.
			btnReview.setText("评论("+((MyApp) getApplication()).successCount+")");
			reviewCount=((MyApp) getApplication()).successCount;
			((MyApp) getApplication()).successCount=0;
		}
		
		/**当选择的相片存在并大于0时，则开始创建两个Gallery的适配器，并且分解出所保存的相片路径*/
		if(((MyApp) getApplication()).list.size()>0)	
		{
			//将上传照片时所用到的一些button按钮显示出来
			findViewById(R.gallery_id.toolLayout).setVisibility(View.VISIBLE);
			
			//初始化缩略图的数据适配器
			if(adapter==null)
			{
				// The adapters may still be null when the album was empty at creation, because
				// code 2 is sent only when photos exist.
				List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
				adapter=new GalleryAdapter(list,this,getLayoutInflater());
				gallery.setAdapter(adapter);
			}
			
			/**初始化Full大图片的数据适配器*/
			if(adapterFull==null)
			{
				List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
				adapterFull=new GalleryFullAdapter(list,this,getLayoutInflater());
				galleryFull.setAdapter(adapterFull);
			}
			
			// A fresh handler on the UI looper receives the code 7 and 8 messages queued below.
			myHandler=new MyHandler(Looper.myLooper());
			
			//将需要显示的最新图片显示在相册中
			for(Map<String,Object> map : ((MyApp) getApplication()).list)
			{
				// Each gallery gets its own copy of the map; "" marks it non-null so no
				// network download starts, and codes 5 and 6 later fill in bitmaps from its local
				// filePath.
				map.put("loaded",0);
				map.put("bitmap","");
				Message message=myHandler.obtainMessage(7,map);
				myHandler.sendMessage(message);
				
				Map<String,Object> full_map=new HashMap<String,Object>(map);
				full_map.put("loaded",0);
				full_map.put("bitmap","");
				message=myHandler.obtainMessage(8,full_map);
				myHandler.sendMessage(message);
			}
			((MyApp) getApplication()).list=new ArrayList<Map<String,Object>>();
		}
		// Photos are queued first; they are added when the queue runs after this returns.
		super.onRestart();
	}
	
	/**
	 * 加载指定图片的评论数量值
	 * @param photoId 图片的id编号
	 */
	private void LoadPhotoReviewCount(final int photoId)
	{
		//新建handler对象，用于发送网络访问的消息
		myHandler=new MyHandler(Looper.myLooper());
		
		// Fetches the review count of one photo on a worker thread and hands it to the UI as a
		// code 9 message.
		new Thread(){
			@Override
			public void run() {
				int responseCode=-1;
				int connectCount=0;
				// Request body for CommonServlet, for example "userPhotoReviewTotal&12" for photo
				// 12.
				String data="userPhotoReviewTotal&"+photoId;
				BaseUrl bu=new BaseUrl();
				
				// The unconditional break at the end of the body means a single try is made,
				// despite the loop.
				while(responseCode==-1 && connectCount<3)
				{
					try {
						URL url=new URL(bu.baseUrlStr+"CommonServlet");
						HttpURLConnection conn=(HttpURLConnection)url.openConnection();
						conn.setDoOutput(true);
						conn.setDoInput(true);
						
						//业务逻辑方面：先连接，后发送参数信息
						conn.connect();
						OutputStream os=conn.getOutputStream();
						//写数据值输出流中
						os.write(data.getBytes("utf-8"));
						os.flush();
						os.close();
						
						responseCode=conn.getResponseCode();
						// A non-200 status sends no message, so the button keeps its previous
						// text.
						if(responseCode==200)
						{
							InputStream is=conn.getInputStream();
							byte[] b=new byte[1024];
							is.read(b);
							is.close();
							String dataStr=new String(b,"utf-8").trim();
							if(dataStr.contains("{")&&dataStr.contains("}"))
							{
								// Takes the text between the braces, as for the review list: "{5}"
								// yields "5".
								dataStr=dataStr.substring(dataStr.indexOf("{")+1,dataStr.indexOf("}"));
							}else
							{
								dataStr=dataStr.replace("{","").replace("}","");
							}
							Message message=myHandler.obtainMessage(9,dataStr);
							myHandler.sendMessage(message);
						}
					} catch (MalformedURLException e) {
						// Network failures report "0", which code 9 shows as a button with no
						// count.
						myHandler.sendMessage(myHandler.obtainMessage(9,"0"));
					} catch (IOException e) {
						myHandler.sendMessage(myHandler.obtainMessage(9,"0"));
					}
					break;
				}
			}	
		}.start();
	}
	
	/**
	 * Handles the codes the activity sends itself: 0 shows a toast, 1 to 4 build the two strips
	 * from the server list, 5 to 8 add locally picked photos, and 9 shows a review count.
	 */
	class MyHandler extends Handler
	{
		public MyHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg!=null)
			{
				switch(msg.what)
				{
					case 0:
						// Code 0: obj holds the text to show.
						Toast.makeText(GelleryActivity.this,msg.obj.toString(),Toast.LENGTH_LONG).show();
						break;
					case 1:
						// 传入界面进行显示
						Map<String, Object> map=(Map<String, Object>)msg.obj;
						// Code 1: appends a thumbnail entry and downloads its image; the new last
						// index becomes the Photo's index.
						adapter.GetAdapterData().add(map);
						adapter.notifyDataSetChanged();
						Photo photo=(Photo) map.get("photo");
						photo.index=adapter.getCount()-1;
						new AsyncLoader().execute(photo);
						System.gc();
						break;
					case 2:
						//初始化缩略图的数据适配器
						List<Map<String,Object>> list=new ArrayList<Map<String,Object>> ();
						// Code 2: new empty adapters for both strips; this replaces any lists held
						// before.
						adapter=new GalleryAdapter (list,GelleryActivity.this,getLayoutInflater());
						gallery.setAdapter(adapter);
						
						/*初始化Full大图片的数据适配器*/
						List<Map<String,Object>> listFull=new ArrayList<Map<String,Object>>();
						adapterFull=new GalleryFullAdapter(listFull,GelleryActivity.this,getLayoutInflater());
						galleryFull.setAdapter(adapterFull);
						break;
					case 3:
						// Code 3: the first full-size entry, whose review count and image are
						// loaded at once so the first view is complete.
						Map<String, Object> full_map=(Map<String, Object>)msg.obj;
						adapterFull.GetAdapterData().add(full_map);
						adapterFull.notifyDataSetChanged();
						
						//对新添加进来的第一张图片进行评论数量的读取
						Photo photo_1=(Photo) full_map.get("photo");
						photo_1.index=adapterFull.getCount()-1;
						
						//加载照片的评论数量
						LoadPhotoReviewCount(photo_1.getPhotoId());
						// photo_1.index was just set to the last position, so the download fills
						// this entry.
						new FullAsyncLoader().execute(photo_1);
						System.gc();
						break;
					case 4:
						// Code 4: later full-size entries are only listed; their images are
						// downloaded when they are selected.
						Map<String, Object> full_map_2=(Map<String, Object>)msg.obj;
						adapterFull.GetAdapterData().add(full_map_2);
						adapterFull.notifyDataSetChanged();
						System.gc();
						break;	
					// Code 5: arg1 is the thumbnail index and obj the local file path; the image
					// is scaled here, inside handleMessage on the handler's looper, and stored
					// with "loaded" set to 1.
					case 5:
						//缩略图片的压缩
						((Map<String, Object>)adapter.GetAdapterData().get(msg.arg1)).put("bitmap",CommonMethod.SampleSizeScaleImage(100,msg.obj.toString()));
						((Map<String, Object>)adapter.GetAdapterData().get(msg.arg1)).put("loaded",1);
						adapter.notifyDataSetChanged();
						System.gc();
						break;
					// Code 6: like code 5 for the full-size strip, with a sample-size step
					// followed by a resize.
					case 6:
						//大图片的压缩
						((Map<String, Object>)adapterFull.GetAdapterData().get(msg.arg1)).put("bitmap",CommonMethod.NewScaleImage(500,375,CommonMethod.SampleSizeScaleImage(375,msg.obj.toString())));
						((Map<String, Object>)adapterFull.GetAdapterData().get(msg.arg1)).put("loaded",1);
						adapterFull.notifyDataSetChanged();
						System.gc();
						break;
					case 7:
						// Code 7: appends a local photo to the thumbnail strip and records its
						// index before any later add can shift the count.
						Map<String, Object> thumbMap=(Map<String, Object>)msg.obj;
						adapter.GetAdapterData().add(thumbMap);
						final int thumbIndex=adapter.getCount()-1;
						adapter.notifyDataSetChanged();
						
						// The thread only sends code 5 with the entry's "filePath" and index; the
						// scaling itself runs in handleMessage.
						new Thread(){
							public void run()
							{
								//对新添加进来的图片实行缩略图的图片压缩和压缩后显示
								Message message=myHandler.obtainMessage(5,thumbMap.get("filePath").toString());
								message.arg1=thumbIndex;
								myHandler.sendMessage(message);
							}
						}.start();
						System.gc();
						break;
					case 8:
						// Code 8: the full-size counterpart of code 7, leading to a code 6
						// message.
						Map<String, Object> fullMap=(Map<String, Object>)msg.obj;
						adapterFull.GetAdapterData().add(fullMap);
						final int fullIndex=adapterFull.getCount()-1;
						adapterFull.notifyDataSetChanged();
						
						new Thread(){
							public void run()
							{
								//对新添加进来的图片实行full图片的图片压缩和压缩后显示
								Message message=myHandler.obtainMessage(6,fullMap.get("filePath").toString());
								message.arg1=fullIndex;
								myHandler.sendMessage(message);
							}
						}.start();
						System.gc();
						break;	
					case 9:
						try{
							// Code 9: a reply that is not a whole number counts as 0.
							reviewCount=Integer.parseInt(msg.obj.toString());
						}catch(Exception e)
						{
							reviewCount=0;
						}
						
						// Only a positive count is shown in the button label.
						if(reviewCount>0)
							btnReview.setText("评论("+reviewCount+")");
						else
							btnReview.setText("评论");
						System.gc();
						break;	
				}
			}
		}
	}
	
	/**
	 * 创建菜单的事件方法
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The profile entry is offered only when the login user id is positive; the other three
		// entries are always added.
		if(((MyApp) getApplication()).getLoginUser().getUserId()>0)
			menu.add(Menu.NONE,Menu.FIRST,0,"个人资料").setIcon(getResources().getDrawable(R.drawable.own));
		menu.add(Menu.NONE,Menu.FIRST+1,0,"系统设置").setIcon(getResources().getDrawable(R.drawable.system_set));
		menu.add(Menu.NONE,Menu.FIRST+2,0,"切换账号").setIcon(getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(Menu.NONE,Menu.FIRST+3,0,"退出程序").setIcon(getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * 创建菜单项后其选项的按钮点击处理事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case Menu.FIRST:
			{
				((MyApp) getApplication()).setViewUser(null);
				//在跳到个人资料页面前设置一个显示滚动进度条
				final ProgressDialog dialog = ProgressDialog.show(this,"","正在加载个人资料...");
				dialog.show();
				
				// The activity is started from a worker thread while the dialog shows, and the
				// dialog is dismissed right after the start call returns.
				new Thread(){
					public void run()
					{
						startActivity(new Intent(GelleryActivity.this,PersonPage.class));
						dialog.dismiss();
					}
				}.start();
				
			}break;
			
			case Menu.FIRST+1:
			{
				//设置一个显示滚动进度条
				final ProgressDialog s_dialog = ProgressDialog.show(this,"","正在进入系统设置页面...");
				s_dialog.show();
				
				new Thread(){
					public void run()
					{
						startActivity(new Intent(GelleryActivity.this,SystemSetManager.class));
						s_dialog.dismiss();
					}
				}.start();
			}break;
			
			case Menu.FIRST+2:
			{
				//设置一个显示滚动进度条
				final ProgressDialog p_dialog = ProgressDialog.show(this,"","正在切换账号重新登录...");
				p_dialog.show();
					
				new Thread(){
					public void run()
					{
						// Login is started before ApplicationManager tears down the running
						// contexts, and this activity is finished last.
						startActivity(new Intent(GelleryActivity.this,Login.class));
						ApplicationManager.RemoveListener();
						ApplicationManager.ExitSystem();
						p_dialog.dismiss();
						finish();
					}
				}.start();
			}break;
			
			case Menu.FIRST+3:
			{
				new AlertDialog.Builder(this)
				.setTitle("退出提示")
				.setMessage("确定要退出应用程序?")
				.setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) 
					{
						// If ApplicationManager throws while exiting, this activity at least
						// finishes itself.
						try {
							ApplicationManager.RemoveListener();
							ApplicationManager.ExitSystem();
						} catch (Exception e) {
							finish();
						}
					}
				}).setNegativeButton("继续使用", null).show();
			}break;
		}
		// Every menu choice falls through to the default handling for its return value.
		return super.onOptionsItemSelected(item);
	}
}
