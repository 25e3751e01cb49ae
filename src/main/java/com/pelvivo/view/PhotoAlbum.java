/*
 * Shows a user's photo albums as a grid. The owner can also create albums and pick one for
 * uploading, and any viewer can open an album's photos in GelleryActivity. onCreate queues
 * LOADGRIDVIEW, then a worker posts INITDATA with the album record string from the "data" extra,
 * and MyHandler fills the adapter rows on its looper thread. Network calls run on worker threads
 * and report back through handler messages keyed by arg1. Row 0 is the create-album tile when the
 * viewed userId extra equals the login user's id, and dirIndex marks the row that onRestart
 * updates from shared MyApp fields.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelvivo.adapter.GridViewAdapter;
import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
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

public class PhotoAlbum extends Activity {
	private GridView gvPhotoDirs;
	private int dirIndex=0;		//下一个被单击的下标
	private GridViewAdapter adapter;
	/**
	 * Replaced by InitView, UploadImageToDistance and the create dialog with a handler on the
	 * calling thread's looper; worker threads post through whichever instance is current.
	 */
	private MyHandler handler;
	/**
	 * Whose files the thumbnail URLs point at; set in INITDATA to the login user's id for the
	 * owner, else to the userId extra.
	 */
	private int user_id=0;
	/**
	 * Album ids of rows 1..n in row order, rebuilt by UploadImageToDistance; spinner position p in
	 * the upload dialog maps to ids.get(p).
	 */
	List<Integer> ids=new ArrayList<Integer>();
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoalbum);
		ApplicationManager.runningContexts.add(PhotoAlbum.this);
		// Order matters: InitView uses gvPhotoDirs found by LoadView, and the listeners set last
		// read the adapter InitView arranges.
		LoadView();
		InitView();
		setViewListener();
	}
	
	private void LoadView(){
		this.gvPhotoDirs=(GridView)findViewById(R.photoalbum.gvPhotoDirs);
		int userId=this.getIntent().getIntExtra("userId", 0);
		// The upload button shows only when the userId extra equals the logged-in user's id; a
		// missing extra gives 0.
		if(userId==((MyApp)this.getApplication()).getLoginUser().getUserId()){
			this.findViewById(R.photoalbum.btnUpload).setVisibility(View.VISIBLE);
		}else{
			this.findViewById(R.photoalbum.btnUpload).setVisibility(View.GONE);
		}
	}
	
	private void InitView(){
		// The worker dismisses this dialog once LoadGridView has posted its message, before the
		// handler has filled the grid.
		final ProgressDialog dialog=ProgressDialog.show(PhotoAlbum.this, "", "正在加载个人相册,请稍侯...");
		dialog.show();
		Looper looper=Looper.myLooper();
		this.handler=new MyHandler(looper);
		// LOADGRIDVIEW is queued before the worker starts, so the empty adapter exists before
		// INITDATA arrives through the same queue. obtainMessage sets what, but handleMessage
		// switches on arg1, so arg1 is set too.
		Message message=handler.obtainMessage(MyHandler.MSG.LOADGRIDVIEW,"");
		message.arg1=MyHandler.MSG.LOADGRIDVIEW;
		handler.sendMessage(message);
		new Thread(){
			public void run(){
				LoadGridView(PhotoAlbum.this.getIntent().getStringExtra("data"));
				dialog.dismiss();
			}
		}.start();
	}
	
	private void setViewListener(){
		this.gvPhotoDirs.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Owner's grid: row 0 opens the create dialog, an album with count 0 still opens
				// GelleryActivity with one empty name so photos can be added, and other albums
				// load their names. A visitor's empty album only shows a toast.
				dirIndex=position;
				int userId=PhotoAlbum.this.getIntent().getIntExtra("userId", 0);
				if(userId==((MyApp)PhotoAlbum.this.getApplication()).getLoginUser().getUserId()){
					if(position!=0){
						// dirPhotoNum is a String from the server record or an Integer for rows
						// built here, so toString then parseInt handles both.
						int photoNum=Integer.parseInt(((Map<String,Object>)PhotoAlbum.this.adapter.getAdapterData().get(PhotoAlbum.this.dirIndex)).get("dirPhotoNum").toString());
						if(photoNum<=0){
							Toast.makeText(PhotoAlbum.this, "该相册暂时没有上传的图片,快上传几张美图吧", Toast.LENGTH_LONG).show();
							Intent intent=new Intent(PhotoAlbum.this,GelleryActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("photoNames", new String[]{""});
							intent.putExtra("photoAlbum", ((Map<String, Object>)PhotoAlbum.this.adapter.getAdapterData().get(PhotoAlbum.this.dirIndex)).get("dirId").toString());
							intent.putExtra("dirName", ((Map<String, Object>)PhotoAlbum.this.adapter.getAdapterData().get(PhotoAlbum.this.dirIndex)).get("dirName").toString());
							intent.putExtra("userId", PhotoAlbum.this.getIntent().getIntExtra("userId", 0));
							startActivity(intent);
						}else{
							final ProgressDialog dialog=ProgressDialog.show(PhotoAlbum.this, "", "正在加载相册信息...");
							dialog.show();
							new Thread(){
								public void run(){
									// The row's dirId is passed, not its name;
									// LoadPhotoAlbumPhotos also reads dirIndex, set above from the
									// same position.
									LoadPhotoAlbumPhotos(((Map<String, Object>)adapter.getAdapterData().get(position)).get("dirId").toString());
									dialog.dismiss();
								}
							}.start();
						}
					}else{
						AddNewPhotoAblum();
					}
				}else{
					int photoNum=Integer.parseInt(((Map<String,Object>)PhotoAlbum.this.adapter.getAdapterData().get(PhotoAlbum.this.dirIndex)).get("dirPhotoNum").toString());
					if(photoNum<=0){
						Toast.makeText(PhotoAlbum.this, "该相册暂时没有上传的图片", Toast.LENGTH_LONG).show();
					}else{
						final ProgressDialog dialog=ProgressDialog.show(PhotoAlbum.this, "", "正在加载相册信息...");
						dialog.show();
						new Thread(){
							public void run(){
								LoadPhotoAlbumPhotos(((Map<String, Object>)adapter.getAdapterData().get(position)).get("dirId").toString());
								dialog.dismiss();
							}
						}.start();
					}
				}
			}
			
		});
		
		this.gvPhotoDirs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Keeps dirIndex in step with keyboard or trackball selection, not only with
				// clicks.
				dirIndex=position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				gvPhotoDirs.setSelection(0);
			}
			
		});
	}
	
	private void LoadGridView(String photoAblumInfo){
		// An empty string is accepted only for the owner, whose grid still needs the create tile.
		// For a visitor the message keeps arg1 at 0, which is MSG.SHOWMESSAGE, so the handler
		// toasts the text and the activity finishes.
		if(photoAblumInfo.trim().length()<=0 && PhotoAlbum.this.getIntent().getIntExtra("userId", 0)!=((MyApp)PhotoAlbum.this.getApplication()).getLoginUser().getUserId()){
			//如果浏览的用户没有任何一个相册
			Message message=new Message();
			message.obj="用户还没有创建过任何相册";
			handler.sendMessage(message);
			finish();
		}else{
			//有相册信息或浏览的是自己的相册时，交给Handler初始化相册数据
			Message message=new Message();
			message.arg1=MyHandler.MSG.INITDATA;
			message.obj=photoAblumInfo;
			handler.sendMessage(message);
		}
	}
	
	//上传图片至远程
	public void UploadImageToDistance(View view){
		// More than one row is needed because row 0 is the create tile, so size 1 means no album
		// yet.
		if(gvPhotoDirs!=null && adapter.getAdapterData().size()>1){
			final ProgressDialog dialog=ProgressDialog.show(PhotoAlbum.this, "", "正在加载当前所有相册信息...");
			dialog.show();
			Looper looper=Looper.myLooper();
			// Called from a click, so this handler runs on the main looper; the worker below posts
			// through it.
			this.handler=new MyHandler(looper);
			new Thread(){
				public void run(){
					String photoAlbumStr="";
					ids=new ArrayList<Integer>();
					List<Map<String, Object>> data=adapter.getAdapterData();
					// Row 0 is skipped. Names are joined with commas for the message, and ids are
					// filled in the same order. For example, rows [tile, Trip/7, Home/9] give
					// "Trip,Home" and ids [7, 9].
					for(int i=1;i<=data.size()-1;i++){
						Map<String,Object> item=data.get(i);
						if(photoAlbumStr.trim().length()<=0){
							photoAlbumStr+=item.get("dirName").toString();
						}else{
							photoAlbumStr+=","+item.get("dirName").toString();
						}
						ids.add(Integer.parseInt(item.get("dirId").toString()));
					}
					// The joined names ride along only as obj; the handler rebuilds the spinner
					// labels from rows 1..n and reads ids, which the worker has filled before
					// posting.
					Message message=handler.obtainMessage(MyHandler.MSG.UPLOADIMAGE,photoAlbumStr);
					message.arg1=MyHandler.MSG.UPLOADIMAGE;
					handler.sendMessage(message);
					dialog.dismiss();
				}
			}.start();
		}else{
			Toast.makeText(this, "请创建一个新的相册之后再上传照片", 0).show();
		}
	}
	
	/**
	 * Shows datas in the spinner using the platform's simple item and drop-down layouts.
	 */
	public void setSpinnerAdapter(Context context,String[] datas,Spinner spinner){
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,datas);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}
	
	//回到上一级页面
	public void GoBackToPersonPage(View view){
		finish();
	}
	
	// The owner's album total goes back to PersonPage.onRestart in successCount.
	@Override
	public void finish(){
		// Row 0 is the tile, so a grid of the tile plus 3 albums reports 3.
		if(adapter!=null && getIntent().getIntExtra("userId", 0)==((MyApp)getApplication()).getLoginUser().getUserId())
			((MyApp)getApplication()).successCount=adapter.getAdapterData().size()-1;
		super.finish();
	}
	
	public void AddNewPhotoAblum(){
		LayoutInflater inflater=getLayoutInflater();
		View v=inflater.inflate(R.layout.create_gallery, null);
		final EditText etPhotoAblum=(EditText)v.findViewById(R.create_galley_id.etPhotoAblum);
		final CheckBox ckbSectet=(CheckBox)v.findViewById(R.create_galley_id.ckbSectet);
		new AlertDialog.Builder(this).setTitle("请输入相册名称").setIcon(android.R.drawable.ic_input_add).setView(v).setPositiveButton("确定",new DialogInterface.OnClickListener(){

			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// Empty and over-20-character names are refused with a toast, and the dialog goes
				// to AlertDialogShowController with false; success and cancel pass true before the
				// dialog is dismissed.
				if(etPhotoAblum.getText().toString().length()<=0){
					Toast.makeText(PhotoAlbum.this, "请输入新相册名称", 0).show();
					CommonMethod.AlertDialogShowController(dialog, false);
				}else{
					int nameLentgth=etPhotoAblum.getText().toString().length();
					if(nameLentgth>20){
						Toast.makeText(PhotoAlbum.this, "新相册名称长度不能超过20位", Toast.LENGTH_LONG).show();
						CommonMethod.AlertDialogShowController(dialog, false);
					}else{
						final ProgressDialog p_dialog=ProgressDialog.show(PhotoAlbum.this, "", "正在创建新相册,请稍侯...");
						p_dialog.show();
						Looper looper=Looper.myLooper();
						// A fresh handler on this thread's looper receives the worker's results,
						// including the dialog to close or keep.
						handler=new MyHandler(looper);
						
						new Thread(){
							public void run(){
								// The name and checkbox are read on the worker thread; the
								// builder's dialog is handed along so the handler can close it on
								// success.
								AddNewItemToGridView(etPhotoAblum.getText().toString(),ckbSectet.isChecked(),dialog);
								p_dialog.dismiss();
							}
						}.start();
						
					}
				}
			}
			
		}).setNegativeButton("取消", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				CommonMethod.AlertDialogShowController(dialog, true);
				dialog.dismiss();
			}
			
		}).show();
	}
	
	//添加新相册
	public void AddNewItemToGridView(final String photoAblumName,final boolean isSecret,final DialogInterface dialog){
		//检查相册名称是否已存在
		Boolean isExists=false;
		// The match is exact and case-sensitive over every row, including the owner's tile, whose
		// dirName is the string "null".
		for(Map<String, Object> item : adapter.getAdapterData()){
			if(item.get("dirName").toString().equals(photoAblumName)){
				isExists=true;
				break;
			}
		}
		if(!isExists){
			//在服务器创建新相册，返回相册编号
			int photo_dir_id=this.CreateNewPhotoAlbum(photoAblumName,isSecret);
			if(photo_dir_id>0){
				// Handled in order: the toast, then the new row is appended at the end with the
				// default icon and count 0, then the create dialog is closed.
				Message message=handler.obtainMessage(MyHandler.MSG.SHOWMESSAGE, "相册创建成功");
				message.arg1=MyHandler.MSG.SHOWMESSAGE;
				handler.sendMessage(message);
				Map<String,Object> data=new HashMap<String,Object>();
				data.put("image", BitmapFactory.decodeResource(this.getResources(),android.R.drawable.ic_menu_gallery));
				data.put("dirName", photoAblumName);
				data.put("dirPhotoNum",0);
				data.put("dirId", photo_dir_id);
				message=handler.obtainMessage(MyHandler.MSG.INSERTIMAGE, data);
				message.arg1=MyHandler.MSG.INSERTIMAGE;
				handler.sendMessage(message);
				
				message=handler.obtainMessage(MyHandler.MSG.CLOSEDIALOG, dialog);
				message.arg1=MyHandler.MSG.CLOSEDIALOG;
				handler.sendMessage(message);
				
			}else{
				Message message=handler.obtainMessage(MyHandler.MSG.SHOWMESSAGE, "相册创建失败，请再试一次");
				message.arg1=MyHandler.MSG.SHOWMESSAGE;
				handler.sendMessage(message);
			}
		}else{
			
			// The dialog is passed with false so the user can change the duplicate name.
			Message message=handler.obtainMessage(MyHandler.MSG.VISIBLEDIALOG, dialog);
			message.arg1=MyHandler.MSG.VISIBLEDIALOG;
			handler.sendMessage(message);
			
			message=handler.obtainMessage(MyHandler.MSG.SHOWMESSAGE, "相册已存在，不能重复添加");
			message.arg1=MyHandler.MSG.SHOWMESSAGE;
			handler.sendMessage(message);
		}
	}
	
	
	
	public int CreateNewPhotoAlbum(String photoAblumName,boolean isSecret){
		HttpURLConnection connection;
		URL url;
		int count=0;
		int response_code=-1;
		int photo_dir_id=0;
		BaseUrl bu=new BaseUrl();
		
		// One attempt is made: the break at the end of the body leaves the loop whether or not a
		// response came back, so count is at most 1.
		while(count<3 && response_code==-1){
			try {
				url=new URL(bu.baseUrlStr + "LoadImageServlet");
				connection=(HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.connect();
				count++;
				
				// Body is "createPhotoAblum&<userId>/<name>&<1 or 0>"; for example, user 5 making
				// secret album Trip sends "createPhotoAblum&5/Trip&1".
				String data = "createPhotoAblum&" + ((MyApp)this.getApplication()).getLoginUser().getUserId()+"/"+photoAblumName+"&"+(isSecret?1:0);
				OutputStream os = connection.getOutputStream();
				os.write(data.getBytes("utf-8"));
				os.flush();
				os.close();
				response_code = connection.getResponseCode();
				if(response_code==HttpURLConnection.HTTP_OK){
					InputStream is=connection.getInputStream();
					// A single read of up to 10240 bytes; unused bytes stay zero, and trim drops
					// them because it removes every char at or below space.
					byte[] b=new byte[10240];
					is.read(b);
					is.close();
					String result=new String(b,"utf-8");
					result=result.trim();
					if(result!=null && result.contains("{") && result.contains("}")){
						// The id sits between the first "{" and the last "}", so "{12}" gives 12;
						// text that does not parse leaves photo_dir_id at 0.
						result=result.substring(result.indexOf("{")+1, result.lastIndexOf("}"));
					}
					try{
						photo_dir_id=Integer.parseInt(result);
					}catch(Exception ex){
					}
				}
			} catch (MalformedURLException e) {
				Message message=this.handler.obtainMessage(MyHandler.MSG.SHOWMESSAGE, "网络链接中断，请检查网络设置是否正确");
				message.arg1=MyHandler.MSG.SHOWMESSAGE;
				this.handler.sendMessage(message);
			} catch (IOException e) {
				Message message=this.handler.obtainMessage(MyHandler.MSG.SHOWMESSAGE, "提交新相册数据失败，请检查网络设置是否正确");
				message.arg1=MyHandler.MSG.SHOWMESSAGE;
				this.handler.sendMessage(message);
			}
			break;
		}
		//若请求超时，显示相关信息
		if(response_code==-1 && count>=3){
			Message message=handler.obtainMessage(MyHandler.MSG.SHOWMESSAGE, "请求超时，请稍后再试");
			handler.sendMessage(message);
		}
		return photo_dir_id;
	}
	
	//获取指定相册文件名称
	public void LoadPhotoAlbumPhotos(String photoAblumName){
		// The count is compared as text, so "0" and Integer 0 both count as empty; the row comes
		// from dirIndex, not from the id passed in.
		if(!this.adapter.getAdapterData().get(this.dirIndex).get("dirPhotoNum").toString().equals("0")){
			//请求中携带被浏览用户的编号
			HttpURLConnection connection;
			URL url=null;
			int count=0;
			int response_code=-1;
			BaseUrl bu=new BaseUrl();
			// Up to three tries while no response code has come back; an IOException before
			// getResponseCode keeps response_code at -1 and loops again.
			while(count<3 && response_code==-1){
				try {
					count++;
					url=new URL(bu.baseUrlStr + "LoadImageServlet");
					connection=(HttpURLConnection)url.openConnection();
					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.connect();
					// Body is "getPhotoNames&<userId>&<dirId>"; both branches send the userId
					// extra's value, since the first runs only when it equals the login id. User
					// 42 and album 7 give "getPhotoNames&42&7".
					String data="getPhotoNames&";
					if(this.getIntent().getIntExtra("userId", 0)==((MyApp)this.getApplication()).getLoginUser().getUserId()){
						data+=((MyApp)this.getApplication()).getLoginUser().getUserId()+"&";
					}else{
						data+=this.getIntent().getIntExtra("userId", 0)+"&";
					}
					data+=photoAblumName;
					OutputStream os=connection.getOutputStream();
					os.write(data.getBytes("utf-8"));
					os.flush();
					os.close();
					response_code=connection.getResponseCode();
					if(response_code==HttpURLConnection.HTTP_OK){
						InputStream is=connection.getInputStream();
						// Unlike CreateNewPhotoAlbum, the whole body is read here through
						// CommonMethod.readAll.
						byte[] body=CommonMethod.readAll(is);
						is.close();
						String fileNames=new String(body,"utf-8");
						fileNames=fileNames.trim();
						if(fileNames.contains("{") && fileNames.contains("}")){
							// This cut ends at the first "}", and the names inside are split on
							// ";", so "{a.jpg;b.jpg}" gives two names.
							fileNames=fileNames.substring(fileNames.indexOf("{")+1, fileNames.indexOf("}"));
						}
						// An empty result after the cut is reported as a load failure instead of
						// opening the gallery.
						if(fileNames.length()>0){
							Intent intent=new Intent(this,GelleryActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("photoNames", fileNames.split(";"));
							intent.putExtra("photoAlbum", ((Map<String, Object>)adapter.getAdapterData().get(dirIndex)).get("dirId").toString());
							intent.putExtra("dirName", ((Map<String, Object>)adapter.getAdapterData().get(dirIndex)).get("dirName").toString());
							intent.putExtra("userId", this.getIntent().getIntExtra("userId", 0));
							startActivity(intent);
						}else{
							Message message=handler.obtainMessage(MyHandler.MSG.SHOWMESSAGE, "加载相册内容失败，请再试一次");
							handler.sendMessage(message);
						}
					}
				} catch (MalformedURLException e) {
					Message message=handler.obtainMessage(MyHandler.MSG.SHOWMESSAGE, e.getMessage());
					handler.sendMessage(message);
				} catch (IOException e) {
					// Without a response code the request is tried again, and the timeout below tells of it.
					if(response_code!=-1){
						Message message=handler.obtainMessage(MyHandler.MSG.SHOWMESSAGE, e.getMessage());
						handler.sendMessage(message);
					}
				}
			}
			//若请求超时，显示相关信息
			if(response_code==-1 && count>=3){
				Message message=handler.obtainMessage(MyHandler.MSG.SHOWMESSAGE, "加载相册内容超时，请稍后再试");
				handler.sendMessage(message);
			}
		}else{
			Message message=handler.obtainMessage(MyHandler.MSG.SHOWMESSAGE, "相册空空如也，没有可查看的相片");
			handler.sendMessage(message);
		}
	}
	
	//编辑相册信息
	class EditItemAsyncTask extends AsyncTask<Integer,Integer,String>{

		@Override
		protected String doInBackground(Integer... params) {
			adapter.getAdapterData().get(params[0]).put("dirPhotoNum", params[1]);
			return null;
		}
		
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			//通知相册编辑完成
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Downloads a cover for row params[0], given as a decimal string, from URL params[1] and
	 * stores it as that row's image. A bad index or URL leaves the row unchanged, and the grid is
	 * refreshed either way.
	 */
	class AsyncLoader extends AsyncTask<String, Integer, Bitmap>{

		@Override
		protected Bitmap doInBackground(String... params) {
			try {
				int index=Integer.parseInt(params[0]);
				URL url=new URL(params[1]);
				adapter.getAdapterData().get(index).put("image", DownLoadImageFromDistance(url));
			} catch (NumberFormatException e) {

			} catch (MalformedURLException e) {

			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap bm){
			adapter.notifyDataSetChanged();
			super.onPostExecute(bm);
		}
		
	}
	
	
	@Override
	public void onRestart(){
		MyApp application=(MyApp)this.getApplication();
		//如果上一个activity传回的bitmap不为空，就修正相册封面
		if(application.bitmap!=null){
			adapter.getAdapterData().get(dirIndex).put("image", application.bitmap);
			adapter.notifyDataSetChanged();
			application.bitmap=null;
		}
		//上传成功后，修正相片数和相册封面
		if(application.successCount>0){
			// Counts add up, so "3" plus successCount 2 stores 5; starting from "0", the album
			// also takes the first uploaded file as its cover.
			int origiPhotoNum=Integer.parseInt(adapter.getAdapterData().get(this.dirIndex).get("dirPhotoNum").toString());
			int photoNum=origiPhotoNum+application.successCount;
			if(origiPhotoNum<=0){
				//原相册为空时，用第一张上传的照片作为相册封面
				BaseUrl bu=new BaseUrl();
				// URL is downLoadImageUrlStr + loginUserId/dirId/file with spaces as %20; unlike
				// the INITDATA thumbnail URLs, it has no thumbnail segment.
				String urlStr=bu.downLoadImageUrlStr.replace(" ", "%20")+application.getLoginUser().getUserId()+"/"+adapter.getAdapterData().get(dirIndex).get("dirId").toString()+"/"+application.first_photo_file.replace(" ", "%20");
				new AsyncLoader().execute(new String[]{String.valueOf(dirIndex),urlStr});
			}
			adapter.getAdapterData().get(dirIndex).put("dirPhotoNum", photoNum);
			adapter.notifyDataSetChanged();
			application.successCount=0;
			application.list=new ArrayList<Map<String,Object>>();
			application.first_photo_file="";
			application.bitmap=null;
		}
		
		super.onRestart();
	}
	
	public Bitmap DownLoadImageFromDistance(URL url){
		int index=0;
		HttpURLConnection connection=null;
		int response_code=-1;
		Bitmap bm = null;
		// Up to three tries while no response code has arrived; a non-200 reply ends the loop with
		// bm still null. Every failure path falls back to the gallery icon, and the connection is
		// disconnected after each try.
		while(index<3 && response_code==-1){
			try {
				//每次尝试都计数，连接失败时最多重试3次
				index++;
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();
				response_code=connection.getResponseCode();
				if(response_code==HttpURLConnection.HTTP_OK){
					InputStream is=connection.getInputStream();
					bm=BitmapFactory.decodeStream(is);
					is.close();
				}
			} catch (MalformedURLException e) {
				bm=BitmapFactory.decodeResource(this.getResources(), android.R.drawable.ic_menu_gallery);
			} catch (IOException e) {
				bm=BitmapFactory.decodeResource(this.getResources(), android.R.drawable.ic_menu_gallery);
			} finally {
				if(connection!=null){
					connection.disconnect();
				}
			}
		}
		if(bm==null){
			bm=BitmapFactory.decodeResource(this.getResources(), android.R.drawable.ic_menu_gallery);
		}
		return bm;
	}
		
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		// Personal info is offered only to a login user with a positive id; the other three items
		// are always added.
		if(((MyApp)this.getApplication()).getLoginUser().getUserId()>0)
		menu.add(Menu.NONE, MyHandler.MENU.PERSONINFO, Menu.NONE, "个人资料").setIcon(getResources().getDrawable(R.drawable.own));
		menu.add(Menu.NONE, MyHandler.MENU.SYSTEMSET, Menu.NONE, "系统设置").setIcon(getResources().getDrawable(R.drawable.system_set));
		menu.add(Menu.NONE, MyHandler.MENU.SWITCHUSER, Menu.NONE, "切换账号").setIcon(getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(Menu.NONE, MyHandler.MENU.EXITSYSTEM, Menu.NONE, "退出程序").setIcon(getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item){
		switch(item.getItemId())
		// 根据id判断点击了哪个menu item
		{
		//个人信息
		case MyHandler.MENU.PERSONINFO:
			{
				((MyApp)this.getApplication()).setViewUser(null);
				// The view user was set to null just before this; startActivity is then called
				// from the worker thread, which dismisses the dialog right after.
				final ProgressDialog dialog=ProgressDialog.show(PhotoAlbum.this, "", "正在加载个人资料...");
				dialog.show();
				new Thread(){
					public void run(){
						startActivity(new Intent(PhotoAlbum.this,PersonPage.class));
						dialog.dismiss();
					}
				}.start();
			}
			break;
		//系统设置
		case MyHandler.MENU.SYSTEMSET:
			{
				final ProgressDialog s_dialog=ProgressDialog.show(PhotoAlbum.this, "", "正在进入系统设置页面...");
				s_dialog.show();
				new Thread(){
					public void run(){
						startActivity(new Intent(PhotoAlbum.this,SystemSetManager.class));
						s_dialog.dismiss();
					}
				}.start();
			}
			break;
			//切换账号
			case MyHandler.MENU.SWITCHUSER:
				{
					// Login is started first, then RemoveListener and ExitSystem run, and this
					// activity finishes last.
					final ProgressDialog p_dialog=ProgressDialog.show(PhotoAlbum.this, "", "正在切换账号重新登录...");
					p_dialog.show();
					new Thread(){
						public void run(){
							startActivity(new Intent(PhotoAlbum.this,Login.class));
							ApplicationManager.RemoveListener();
							ApplicationManager.ExitSystem();
							p_dialog.dismiss();
							finish();
						}
					}.start();
				}
			break;
			//退出程序
			case MyHandler.MENU.EXITSYSTEM:
				{
					new AlertDialog.Builder(PhotoAlbum.this).setTitle("退出提示").setMessage("确定要退出应用程序?").setPositiveButton("退出程序",new DialogInterface.OnClickListener(){

	    					public void onClick(DialogInterface dialog,
	    							int which) {
	    						// If either ApplicationManager call throws, only this activity is
	    						// finished.
	    						try{
		    						ApplicationManager.RemoveListener();
		    						ApplicationManager.ExitSystem();
		    					}catch(Exception e){
		    						PhotoAlbum.this.finish();
		    					}
	    					}
	    					
	    					
	    			}).setNegativeButton("继续使用", null).show();
				}
			break;
		}
		return super.onOptionsItemSelected(item);
    }
	
	
	
	public class MyHandler extends Handler{
		/**
		 * Codes carried in arg1, not in what; a Message left at its default arg1 of 0 is handled
		 * as SHOWMESSAGE.
		 */
		public final static class MSG{
			public final static int SHOWMESSAGE=0;
			public final static int INITDATA=1;
			public final static int INSERTIMAGE=2;
			public final static int CLOSEDIALOG=3;
			public final static int VISIBLEDIALOG=4;
			public final static int UPLOADIMAGE=5;
			public final static int LOADGRIDVIEW=6;
		}
		
		/**
		 * Item ids for the options menu, added in onCreateOptionsMenu and matched in
		 * onOptionsItemSelected.
		 */
		public final static class MENU{
			//个人资料
			public final static int PERSONINFO=1;
			//系统设置
			public final static int SYSTEMSET=2;
			//切换账号
			public final static int SWITCHUSER=3;
			//退出程序
			public final static int EXITSYSTEM=4;
		}
		public MyHandler(Looper looper){
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(msg!=null){
				// Every sender must set obj, since it is turned into a String here even when it
				// holds a map or a dialog; LOADGRIDVIEW sends an empty string.
				String data=msg.obj.toString();
				switch(msg.arg1){
					case MSG.INITDATA:
					{
						if(data.trim().length()<=0){
							// -1 marks an empty record string; for the owner, the tile record
							// added next still gives one row.
							dirIndex=-1;
						}
						//如果本人登陆，在数据前加入新建相册项目，在此处加入
						if(PhotoAlbum.this.getIntent().getIntExtra("userId", 0)==((MyApp)PhotoAlbum.this.getApplication()).getLoginUser().getUserId()){
							// Each record is "cover&name&count&dirId" and records are separated by
							// ";". The tile record "null&null&0&0" makes row 0 the create-album tile.
							data="null&null&0&0;"+data;
							user_id=((MyApp)PhotoAlbum.this.getApplication()).getLoginUser().getUserId();
						}else{
							user_id=PhotoAlbum.this.getIntent().getIntExtra("userId", 0);
						}
						
						List<String> showThumbnailDatas=new ArrayList<String>();
						// split drops trailing empty strings, so the owner's "null&null&0&0;" with
						// no albums yields one record, the tile.
						String[] photoablums=data.split(";");
						//收集各相册缩略图的下载地址
						BaseUrl bu=new BaseUrl();
						for(int i=0;i<=photoablums.length-1;i++){
							String[] items=photoablums[i].split("&"); 
							Map<String,Object> map=new HashMap<String,Object>();
							// The owner's row 0, the tile, gets no image entry.
							if(i!=0 || user_id!=((MyApp)PhotoAlbum.this.getApplication()).getLoginUser().getUserId()){
								map.put("image", BitmapFactory.decodeResource(PhotoAlbum.this.getResources(),android.R.drawable.ic_menu_gallery));
							}
							
							if(PhotoAlbum.this.getIntent().getIntExtra("userId", 0)==((MyApp)PhotoAlbum.this.getApplication()).getLoginUser().getUserId()){
								if(items[0]!=null && !items[0].equals("null") && items[0].length()>0 && i!=0){
									// Each entry is "row&url". For example, row 1 of user 42 with
									// record "a.jpg&Trip&3&7" gives "1&" + downLoadImageUrlStr +
									// "42/7/thumbnail/a.jpg"; the owner's row 0 is skipped.
									showThumbnailDatas.add(i+"&"+bu.downLoadImageUrlStr.replace(" ", "%20") + user_id+"/"+items[3].replace(" ", "%20")+"/thumbnail/"+items[0].replace(" ","%20"));
								}
							}else{
								if(items[0]!=null && !items[0].equals("null") && items[0].length()>0){
									showThumbnailDatas.add(i+"&"+bu.downLoadImageUrlStr.replace(" ", "%20") + user_id+"/"+items[3].replace(" ", "%20")+"/thumbnail/"+items[0].replace(" ","%20"));
								}
							}
							map.put("dirName", items[1]);
							map.put("dirPhotoNum", items[2]);
							map.put("dirId", items[3]);
							// Rows go in at index i into the list that starts empty from
							// LOADGRIDVIEW, so row order follows record order.
							adapter.getAdapterData().add(i,map);
							adapter.notifyDataSetChanged();
						}
						//异步下载各相册的缩略图
						for(String data2:showThumbnailDatas){
							if(!data2.equals("null")){
								// The entry is split on "&" again: part 0 is the row index and
								// part 1 the URL.
								new AsyncLoader().execute(data2.split("&")[0],data2.split("&")[1]);
							}
						}
					}
						break;
					case MSG.INSERTIMAGE:
					{
						adapter.getAdapterData().add((Map<String,Object>)msg.obj);
						adapter.notifyDataSetChanged();
					}
						break;
					case MSG.CLOSEDIALOG:
					{
						DialogInterface dialog=(DialogInterface)msg.obj;
						CommonMethod.AlertDialogShowController(dialog, true);
						dialog.dismiss();
					}
						break;
					case MSG.VISIBLEDIALOG:
					{
						DialogInterface dialog=(DialogInterface)msg.obj;
						CommonMethod.AlertDialogShowController(dialog, false);
					}
						break;
					case MSG.UPLOADIMAGE:
					{
						final Spinner spinner=new Spinner(PhotoAlbum.this);
						
						// Labels come from rows 1..n, the same rows and order as ids, so spinner
						// position p names the album ids.get(p).
						final String[] photoAlbumStr=new String[ids.size()];
						for(int i=0;i<photoAlbumStr.length;i++){
							photoAlbumStr[i]=adapter.getAdapterData().get(i+1).get("dirName").toString();
						}
						setSpinnerAdapter(PhotoAlbum.this,photoAlbumStr,spinner);
						new AlertDialog.Builder(PhotoAlbum.this).setTitle("请选择将要上传照片的相册").setView(spinner).setPositiveButton("添加照片", new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
									// Position p maps to row p+1 because row 0 is the tile;
									// onRestart later updates that row's count and cover.
									dirIndex=spinner.getSelectedItemPosition()+1;
									//进入加载图片页面
									Intent intent=new Intent(PhotoAlbum.this,OpenFileResource.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									
									//上传地址及图片存放路径
									String urlStr=new BaseUrl().baseUrlStr + "PhotoAlbumServlet";
									// Path is "<loginUserId>/<dirId>/", so user 5 and album 7 give
									// "5/7/"; the same dirId also goes out as the dirName extra.
									String imagePath=((MyApp)PhotoAlbum.this.getApplication()).getLoginUser().getUserId()+"/"+ids.get(spinner.getSelectedItemPosition())+"/";
									if(PhotoAlbum.this.getIntent().getIntExtra("userId", 0)==((MyApp)PhotoAlbum.this.getApplication()).getLoginUser().getUserId()){
										dirIndex=spinner.getSelectedItemPosition()+1;
									}else{
										dirIndex=spinner.getSelectedItemPosition();
									}
									
									intent.putExtra("urlStr", urlStr);
									intent.putExtra("imagePath", imagePath);
									intent.putExtra("dirName",String.valueOf(ids.get(spinner.getSelectedItemPosition())));
									startActivity(intent);
								}else{
									Toast.makeText(PhotoAlbum.this, "SD卡不存在,请插入SD卡后再使用", 0).show();
								}
								
							}
							
						}).setNegativeButton("取消", null).show();
					}
						break;
					case MSG.LOADGRIDVIEW:
					{
						List<Map<String,Object>> data2 = new ArrayList<Map<String, Object>>();
						// The last argument tells the adapter whether the viewer owns these
						// albums.
						adapter=new GridViewAdapter(PhotoAlbum.this,PhotoAlbum.this.getLayoutInflater(),data2,PhotoAlbum.this.getIntent().getIntExtra("userId",0)==((MyApp)PhotoAlbum.this.getApplication()).getLoginUser().getUserId());
						gvPhotoDirs.setAdapter(adapter);
					}
						break;
					case MSG.SHOWMESSAGE:
						Toast.makeText(PhotoAlbum.this, data,Toast.LENGTH_LONG).show();
						break;
				}
			}
		}
	}
}
