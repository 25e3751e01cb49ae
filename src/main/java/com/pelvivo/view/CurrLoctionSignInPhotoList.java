/*
 * Shows a paged list of sign-in photos for one location, built from a semicolon-separated string
 * passed in the launching Intent. A worker thread slices five records per page out of that string
 * and posts messages to MyHandler on the main looper. It first sends one message that creates the
 * adapter or adds or removes the "load more" footer, then one message per record carrying a row
 * map. The handler appends each row and starts AsyncLoader and DownLoadAsyncLoader, which later
 * write the avatar and sign-in photo back into that row by position. pageIndex, adapter and
 * footView are shared across these threads and steps.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.adapter.CurrLocationPhotoAdapter;
import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.CommonMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CurrLoctionSignInPhotoList extends Activity {
	/**
	 * Created in InitView on the thread running onCreate, so every adapter and footer change runs
	 * on the UI thread even when a worker thread requests it.
	 */
	private MyHandler myHandler;
	private ListView lvPhotoList;
	private TextView tvPhotoAlbumInfo;
	private CurrLocationPhotoAdapter adapter;
	/**
	 * Zero-based page number. Page n covers records n*5 to n*5+4 of the "data" extra.
	 */
	private int pageIndex = 0;
	/**
	 * Inflated only in AddFootView, which runs only when the first page holds a full five records.
	 */
	private View footView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.curr_location_sign_in_photo_list);
		// Registers this activity in the shared ApplicationManager list of running contexts.
		ApplicationManager.runningContexts.add(this);
		//实例化控件
		InstanceView();
		//初始化数据
		InitView();
	}

	/**
	 * 实例化控件
	 */
	private void InstanceView() {
		lvPhotoList = (ListView)findViewById(R.curr_location_sign_in_photo_list_id.lvPhotoList);
		tvPhotoAlbumInfo = (TextView)findViewById(R.curr_location_sign_in_photo_list_id.tvPhotoAlbumInfo);
	}
	
	/**
	 * 初始化数据
	 */
	private void InitView() {
		tvPhotoAlbumInfo.setText(this.getIntent().getStringExtra("total"));
		// The handler must exist before the thread below starts, because that thread sends every
		// result through it.
		myHandler = new MyHandler(Looper.myLooper());
		//加载相册列表数据
		new Thread(){
			public void run() {
				// Parsing runs off the UI thread. add=false makes the handler build a fresh
				// adapter.
				SetListAdapter(getIntent().getStringExtra("data"),false);
			};
		}.start();
	}
	
	/***
	 * 为列表绑定数据
	 */
	private void SetListAdapter(String dstr,boolean add){		
		if(dstr!=null && dstr.length()>0){
			//含义参考数据接口
			String ds[] = dstr.split(";");
			//人工分页，模拟给定的每页显示数目pageSize
			int index = 0;
			ArrayList<String> list = new ArrayList<String>();
			// With 12 records and pageIndex 2, i runs from 10 to 11 and the list gets 2 items.
			// With pageIndex 3 the start index 15 is past the end, so the list stays empty.
			for(int i=pageIndex*5;i<=ds.length-1;i++){
				list.add(ds[i]);
				index++;
				if(index>=5){
					break;
				}
			}	
			Message message = new Message();
			if(list!=null && list.size()>0){
				// A full page means more may follow. On first load, 3 adds the footer and builds
				// the adapter. On load-more, 6 matches no case in MyHandler, so the footer stays.
				// A short page sends 2 (adapter without footer) on first load, or 4 (remove
				// footer) on load-more.
				if(list.size()>=5){
					if(!add){ 
						message = myHandler.obtainMessage(3, "");
					}else{//加载更多
						message = myHandler.obtainMessage(6, "");
					}
				}else{					
					if(!add){
						message = myHandler.obtainMessage(2, "");
					}else{
						message = myHandler.obtainMessage(4, "");
					}
				}
				//初始化adapter
				myHandler.sendMessage(message);

				//绑定数据
				for(int i=0;i<=list.size()-1;i++){				
					// The adapter message was queued on the same handler before any row message,
					// so the adapter exists when the rows arrive. Records with fewer than 9 '&'
					// fields are dropped.
					String[] items = list.get(i).split("&");
					if(items!=null && items.length>=9){						
						AddListItem(i,items[0],items[1],items[2],items[3],items[4],items[5],items[6],items[7],items[8]);
					}
				}
			}else{//取得的数据为空
				// An empty page only matters for load-more, where it removes the footer. For
				// example, 10 records at pageIndex 2 start at index 10 and find nothing. On first
				// load nothing is sent, so no adapter is built.
				message = myHandler.obtainMessage(4, "");
				if(add){//判断加载更多后数据是否为空
					myHandler.sendMessage(message);
				}
			}
		}
	}
	
	/**
	 * Builds one row map from the nine record fields in order and posts it as message 1. Every row
	 * starts with a scaled default avatar that AsyncLoader may replace.
	 */
	private void AddListItem(int index,
			                 String register_user_id,
                             String petName,
                             String user_photoFile,
                             String photoId,
                             String signIn_photoFile,
                             String comment,
                             String dateStr,
                             String replyCount,
                             String registerId) {		
		Map<String, Object> map = new HashMap<String, Object>();
		//显示默认头像
		Bitmap bm = CommonMethod.ScaleImage(80, 80, BitmapFactory.decodeResource(getResources(), R.drawable.d));			
		map.put("photo", bm);
		map.put("petName", petName);
		// The "comment" entry shows the Intent's locationName and distance as
		// locationName(distance), not the record's own comment field.
		map.put("comment", this.getIntent().getStringExtra("locationName")+"("+this.getIntent().getStringExtra("distance")+")");
		map.put("date", dateStr);
		map.put("photoId", photoId);
		map.put("register_user_id", register_user_id);
		map.put("replyCount", replyCount);
		// The literal text "null" marks a record without a sign-in photo. Such a row gets the
		// error drawable and loaded=1 at once. Other rows wait with loaded=0 until
		// DownLoadAsyncLoader fills them.
		if(!signIn_photoFile.equals("null")){
			map.put("loaded", 0);
			map.put("SignInPhoto", null);
		}else{
			map.put("loaded", 1);
			map.put("SignInPhoto", BitmapFactory.decodeResource(getResources(), R.drawable.error));
		}
		map.put("user_photoFile", user_photoFile);//用户头像路径
		map.put("signIn_photoFile", signIn_photoFile);//签到照片下载路径
		map.put("registerId", registerId);
		Message message =myHandler.obtainMessage(1, map);
		myHandler.sendMessage(message);
	}
	
	/**
	 * 返回签到首页
	 */
	public void GoBackSignInIndex(View v){
		// Finishing closes this screen and returns to the activity beneath it.
		this.finish();
	}
	
	/**
	 * 添加底部“加载更多”
	 */
	private void AddFootView(){
		// Runs from MyHandler case 3 on the UI thread, before the adapter is set.
		footView = this.getLayoutInflater().inflate(R.layout.foot_view, null);
		Button btnMore = (Button)footView.findViewById(R.foot_view_id.btnMore);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The page number rises on the UI thread before the worker reads it, so each click
				// asks for the next five records.
				pageIndex = pageIndex + 1;
				//获取更多的数据		
				new Thread(){
					public void run() {
						SetListAdapter(getIntent().getStringExtra("data"),true);
					};
				}.start();
			}
		});
		lvPhotoList.addFooterView(footView);
	}
	
	@Override
	public void onRestart(){
		MyApp app = (MyApp) this.getApplication();
		// actionIndex -1 means nothing is pending. When a row index and a positive count are
		// stored on MyApp, that row's replyCount is overwritten with the count. Both fields are
		// then reset, so the update applies once.
		if(app.actionIndex!=-1 && app.successCount>0){
			adapter.getAdapterData().get(app.actionIndex).put("replyCount",app.successCount);
			adapter.notifyDataSetChanged();
			app.actionIndex = -1;
			app.successCount = 0;
		}
		super.onRestart();
	}
	
	/**********************菜单相关事件的处理 start********************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The profile entry appears only for a logged-in user whose id is above 0.
		if((((MyApp)this.getApplication()).getLoginUser().getUserId())>0){
			menu.add(0, 1, 0, "个人资料").setIcon(this.getResources().getDrawable(R.drawable.own));
		}
		menu.add(0, 2, 0, "系统设置").setIcon(this.getResources().getDrawable(R.drawable.system_set));
		menu.add(0, 3, 0, "切换账号").setIcon(this.getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(0, 4, 0, "退出程序").setIcon(this.getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}
	
	/**菜单选项事件**/
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
			case 1://个人主页
				((MyApp)this.getApplication()).setViewUser(null);
				final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载个人资料...");
				dialog.show();
				// Each menu action starts the next activity from a worker thread, then dismisses
				// its progress dialog from that same thread.
				new Thread(){
					public void run() {
						startActivity(new Intent(CurrLoctionSignInPhotoList.this,PersonPage.class));
						dialog.dismiss();
					};
				}.start();
				break;
			case 2://系统设置
				final ProgressDialog s_dialog = ProgressDialog.show(this, "", "正在进入系统设置页面...");
				s_dialog.show();
				new Thread(){
					public void run() {
						startActivity(new Intent(CurrLoctionSignInPhotoList.this,SystemSetManager.class));
						s_dialog.dismiss();
					};
				}.start();
				break;
			case 3://切换账号重新登录
				final ProgressDialog p_dialog = ProgressDialog.show(this, "", "正在切换账号重新登录...");
				p_dialog.show();
				new Thread(){
					public void run() {
						startActivity(new Intent(CurrLoctionSignInPhotoList.this,Login.class));
						// After Login is launched, the ApplicationManager listener removal and
						// exit run before this activity finishes.
						ApplicationManager.RemoveListener();
						ApplicationManager.ExitSystem();
						p_dialog.dismiss();
						finish();
					};
				}.start();
				break;
			case 4://退出系统
				new AlertDialog.Builder(this).setTitle("退出提示")
			    .setMessage("确定要退出应用程序?")
			    .setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	try{
			        		ApplicationManager.RemoveListener();
			        		ApplicationManager.ExitSystem();
			        	}catch (Exception e) {
			        		// If exiting throws, only this activity is closed.
			        		finish();
						}
			        }
			    })
			    .setNegativeButton("继续使用", null)
			    .show();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	/**********************菜单相关事件的处理 end********************************/
	
	/**
	 * 异步加载图片
	 */
	class AsyncLoader extends AsyncTask<String, Integer, Integer>{
		/**
		 * Stays -1 unless params[0] parses. In that case the task only refreshes the list and
		 * writes no row.
		 */
		private int position = -1;
		private Object photo;
		@Override
		protected Integer doInBackground(String... params) {
			try {
				//params[0]为列表中的位置，params[1]为头像地址
				int index = Integer.parseInt(params[0]);
				photo = CommonMethod.LoadImageFromDistance(CurrLoctionSignInPhotoList.this, params[1]);
				position = index;
			} catch (NumberFormatException e) {
				
			}
			return 0;
		}
		@Override
		protected void onPostExecute(Integer index) {
			super.onPostExecute(index);
			if(position>=0){
				adapter.getAdapterData().get(position).put("photo", photo);
			}
			// The list is refreshed even when no row was written.
			adapter.notifyDataSetChanged();
		}
	}	
	
	/**
	 * 异步下载图片加载
	 */
	class DownLoadAsyncLoader extends AsyncTask<String, Integer, Bitmap>{
		private int position = -1;
		private Object signInPhoto;
		@Override
		protected Bitmap doInBackground(String... params) {
			try {	
				int index = Integer.parseInt(params[0]);
				// params[2] is the row's registerId, passed to the loader along with the photo
				// path.
				signInPhoto = CommonMethod.LoadImageFromDistance(CurrLoctionSignInPhotoList.this, params[1],params[2]);
				position = index;
	    	} catch (NumberFormatException e) {
			}
			return null;
		}
		@Override
		protected void onPostExecute(Bitmap bm) {
			if(position>=0){
				adapter.getAdapterData().get(position).put("SignInPhoto", signInPhoto);
				// loaded switches to 1 together with the stored photo, so the row stops waiting.
				adapter.getAdapterData().get(position).put("loaded", 1);
			}
			adapter.notifyDataSetChanged();
			super.onPostExecute(bm);
		}
	}	
	
	/**
	 * handler
	 */
	class MyHandler extends Handler{
		public MyHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg!=null){
				switch(msg.what){
					case 0:
						// Message 0 only shows msg.obj as a long toast.
						Toast.makeText(CurrLoctionSignInPhotoList.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
					break;
					case 1:						
						@SuppressWarnings("unchecked")
						Map<String,Object> map = (Map<String,Object>)msg.obj;
						// Rows are appended in message order. getCount()-1 after the add is taken
						// as the new row's position, which both loaders use to write back.
						adapter.getAdapterData().add(map);
						adapter.notifyDataSetChanged();
						//加载用户头像
                    	if(!map.get("user_photoFile").toString().equals("null")){
    						AsyncLoader loader = new AsyncLoader();
	    					loader.execute(String.valueOf(adapter.getCount()-1),map.get("user_photoFile").toString());
                    	}
                    	//加载签到照片
                    	if(!map.get("signIn_photoFile").toString().equals("null")){
                    		DownLoadAsyncLoader loader = new DownLoadAsyncLoader();
	    					loader.execute(String.valueOf(adapter.getCount()-1),map.get("signIn_photoFile").toString(),map.get("registerId").toString());
                    	}
					break;
					case 2://初始化adapter
						List<Map<String, Object>> adapterData = new ArrayList<Map<String, Object>>();
						// Each adapter build starts from an empty list and receives the current
						// login user id.
						adapter = new CurrLocationPhotoAdapter(CurrLoctionSignInPhotoList.this,CurrLoctionSignInPhotoList.this.getLayoutInflater(),adapterData,CurrLoctionSignInPhotoList.this.getApplication(),((MyApp)CurrLoctionSignInPhotoList.this.getApplication()).getLoginUser().getUserId());
						lvPhotoList.setAdapter(adapter);						
					break;
					case 3:
						// The footer goes in before setAdapter, because older ListView versions
						// reject addFooterView once an adapter is set.
						AddFootView();
						//初始化adapter
						adapterData = new ArrayList<Map<String, Object>>();
						adapter = new CurrLocationPhotoAdapter(CurrLoctionSignInPhotoList.this,CurrLoctionSignInPhotoList.this.getLayoutInflater(),adapterData,CurrLoctionSignInPhotoList.this.getApplication(),((MyApp)CurrLoctionSignInPhotoList.this.getApplication()).getLoginUser().getUserId());
						lvPhotoList.setAdapter(adapter);
					break;
					case 4://移除footView
						lvPhotoList.removeFooterView(footView);
					break;
					case 5:
						// Message 5 shows msg.obj, then drops the footer so no further page can be
						// requested.
						Toast.makeText(CurrLoctionSignInPhotoList.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
						//加载数据异常不取后台数据
						lvPhotoList.removeFooterView(footView);
					break;
				}
			}
		}
	}
}
