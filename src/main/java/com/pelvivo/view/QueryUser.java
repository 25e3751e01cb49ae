/*
 * Shows the users who applied to an activity as a paged list. The first page comes from the
 * intent's "data" extra and later pages from an HTTP request carrying pageIndex. Worker threads
 * parse ';'-separated records of '&'-separated fields and post numbered messages to
 * QueryUserHandler on the UI thread. There, a what 2 or 3 message builds a fresh adapter (3 also
 * adds a "more" footer), what 1 appends one user, what 4 drops the footer and what 0 shows a
 * toast. A page's 2 or 3 message is sent before its user messages, because those messages add to
 * the adapter that message creates.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvivo.adapter.QueryUserAdapter;
import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
import com.pelvivo.entity.User;
import com.pelvivo.tool.CommonMethod;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class QueryUser extends Activity {
	private ListView lvUsers;
	/**
	 * Page requested from the server: the footer button increments it before fetching, a failed
	 * appended fetch decrements it, and refresh resets it to 0.
	 */
	private int pageIndex=0;
	private QueryUserHandler handler;
	QueryUserAdapter adapter;
	/**
	 * Footer holding the "more" button; stays null until the first what 3 message is handled.
	 */
	private View footView=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.query_user_list);
		ApplicationManager.runningContexts.add(this);
		InstanceView();
		InitView();
		SetViewListener();
	}

	private void InstanceView() {
		lvUsers = (ListView) findViewById(R.query_user_list_id.lvUsers);
	}

	private void InitView() {
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				"正在加载用户资料...");
		dialog.show();
		// The looper here is the UI thread's, so messages posted from the worker thread below are
		// handled on the UI thread.
		handler = new QueryUserHandler(Looper.myLooper());
		new Thread() {
			public void run() {
				// isAdd is false because this is the first page, so the handler starts a new
				// adapter.
				LoadListView(getIntent().getStringExtra("data"),false);
				dialog.dismiss();
			}
		}.start();
	}

	/**
	 * Ten or more records count as a full page: a first page sends 3 (adapter with footer). Fewer
	 * records send 2 on a first page, or 4 on an appended page to remove the footer. Then each
	 * record with at least four fields is posted as what 1; e.g. "5&Tom&hi&null;6&Ann&yo&u" sends
	 * 2, then two 1 messages.
	 */
	private void LoadListView(String strData,boolean isAdd) {
		if (strData != null && strData.trim().length() > 0) {
			String[] datas = strData.split(";");
			// The count includes records later skipped for having too few fields.
			if(datas.length>=10){
				if(!isAdd){
					Message msg=handler.obtainMessage(3,"");
					handler.sendMessage(msg);
				}
			}
			else{
				if(!isAdd){
					Message msg=handler.obtainMessage(2,"");
					handler.sendMessage(msg);
				}
				else{
					Message msg=handler.obtainMessage(4,"");//表示有数据但是小于10条,移去脚部按钮
					handler.sendMessage(msg);
				}
			}
				
			// Input such as ";" passes the trim check but splits to an empty array, so it reaches
			// the no-data toast here.
			if (datas != null && datas.length > 0) {
				for (int i = 0; i <= datas.length - 1; i++) {
					String[] item = datas[i].split("&");
					if (item != null && item.length >= 4) {
						User currentUser=new User();
						currentUser.setUserId(Integer.parseInt(item[0]));
						currentUser.setPetName(item[1]);
						currentUser.setRemark(item[2]);
						// Placeholder image shown until AsyncLoader replaces it with the
						// downloaded photo.
						currentUser.setPhoto(BitmapFactory.decodeResource(getResources(),R.drawable.d));
						// The literal text "null" in this field marks a user without a photo; the
						// handler starts no download for it.
						currentUser.setPhotoUrl(item[3]);
						Message msg = handler.obtainMessage(1,
								currentUser);
						handler.sendMessage(msg);
					}
				}
			} else {
				Message msg = handler.obtainMessage(0, "没有找到任何用户资料");
				handler.sendMessage(msg);
			}
		} else {
			Message msg = handler.obtainMessage(0, "没有找到任何用户资料");
			handler.sendMessage(msg);
		}
	}

	private void SetViewListener() {
		lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				final ProgressDialog dialog = ProgressDialog.show(QueryUser.this,
						"","正在加载用户详细资料...");
				dialog.show();
				// The new handler is passed to CommonMethod.LoadUserInfo, which receives the
				// clicked row's user id.
				handler = new QueryUserHandler(Looper.myLooper());
				new Thread(){
					public void run(){
						CommonMethod cm=new CommonMethod();
						cm.LoadUserInfo(handler,QueryUser.this,adapter.getDataSource().get(position).getUserId(), getApplication());
						dialog.dismiss();
					}
				}.start();
			}
		});
	}
	
	public void GoBackToActDetail(View v){
		finish();
	}
	
	//加载活动报名用户资料信息列表
	public void GetActApplyUsersInfo(final boolean isAdd){
		final ProgressDialog dialog=ProgressDialog.show(this,"",
					"正在加载更多报名用户的资料...");
		dialog.show();
		handler=new QueryUserHandler(Looper.myLooper());
		new Thread(){
			public void run(){
				int connectionCount=0;
				int statusCode=-1;;
				boolean loaded=false;
				BaseUrl bu=new BaseUrl();
				while(statusCode==-1&&connectionCount<3)
				{
					try{
						connectionCount++;
						URL url=new URL(bu.baseUrlStr+"CreateActivityServlet?actId="+
								getIntent().getStringExtra("actID")
								+"&handler=queryApplyUser&&pageIndex="+pageIndex);
						HttpURLConnection conn=(HttpURLConnection)url.openConnection();
						conn.setDoInput(true);
						conn.connect();
						statusCode=conn.getResponseCode();
						if(statusCode==HttpURLConnection.HTTP_OK){
							InputStream is=conn.getInputStream();
							byte[] body=CommonMethod.readAll(is);
							is.close();
							String strData=new String(body,"utf-8").trim();
							loaded=true;
							//判断是否正常数据,如果包含{和}说明返回正常
							if(strData.contains("{")&&strData.contains("}")){
								strData=strData.substring(strData.indexOf("{")+1, strData.indexOf("}"));
							}
							else{
								strData=strData.replace("{", "");
								strData=strData.replace("}", "");
							}
							// An empty payload means failure on a first page and "last page" on an
							// appended one. loaded is already true here, so pageIndex is not
							// rolled back.
							if(strData.trim().length()>0){
								LoadListView(strData,isAdd);
							}
							else{
								if(!isAdd){
									Message msg=handler.obtainMessage(0,"查询活动报名用户资料失败，请再试一次");
									handler.sendMessage(msg);
								}
								else{
									Message msg=handler.obtainMessage(0,"当前已是最后一页");
									handler.sendMessage(msg);
								}
							}
						}
					}catch(MalformedURLException ex){
						Message msg=handler.obtainMessage(0,"网络链接地址不正确，请检查网络链接是否可用");
						handler.sendMessage(msg);
						break;
					}catch(IOException i){
						// An IOException after a status was received (while reading the body)
						// shows a toast. One before that shows nothing and lets the loop retry.
						if(statusCode!=-1){
							Message msg=handler.obtainMessage(0,"读取活动评论数据失败，请检查网络链接是否可用" );
							handler.sendMessage(msg);
						}
					}
					
					if(statusCode!=-1) break;
				}
				// Three failed connects give the timeout toast; any status other than 200 gives
				// the failure toast.
				if(statusCode==-1&&connectionCount>=3){
					Message msg=handler.obtainMessage(0,"请求超时，请稍后再试" );
					handler.sendMessage(msg);
				}
				else if(statusCode!=-1&&statusCode!=HttpURLConnection.HTTP_OK){
					Message msg=handler.obtainMessage(0,"查询活动报名用户资料失败，请再试一次");
					handler.sendMessage(msg);
				}
				// An appended page that delivered no body undoes the footer's increment, so the
				// next tap asks for the same page again.
				if(isAdd&&!loaded){
					pageIndex--;
				}
					
				dialog.dismiss();
			}
		}.start();
	}
	
	/**
	 * @param v
	 * 刷新用户用户按钮
	 */
	public void RefreshUserList(View v){
		// Back to page 0 with isAdd false, so the handler replaces the adapter and the old rows
		// are dropped.
		pageIndex=0;
		GetActApplyUsersInfo(false);
	}
	
	//异步加载图片工具类。
		class AsyncLoader extends AsyncTask<String, Integer, Integer> {
			@Override
			protected Integer doInBackground(String... params) {
				try {
					
					Bitmap b = CommonMethod.LoadImageFromDistance(QueryUser.this, params[1]);
					adapter.getDataSource().get(Integer.parseInt(params[0]))
							.setPhoto(b);

				} catch (NumberFormatException e) {
					return Integer.parseInt(params[0]);
				} catch (Exception e) {
					return Integer.parseInt(params[0]);
				}
				return Integer.parseInt(params[0]);
			}

			protected void onPostExecute(Integer i) {
				// Runs on the UI thread and redraws the rows so the new photo appears.
				adapter.notifyDataSetChanged();
				// 加载图片完毕并将其显示
				super.onPostExecute(i);
			}
		}
		
		/**
		 * Each tap advances pageIndex and then fetches with isAdd true, so the handler appends
		 * rows to the current adapter instead of replacing it.
		 */
		private void AddFootView(){
			footView=getLayoutInflater().inflate(R.layout.foot_view, null);
			Button btnMore=(Button)footView.findViewById(R.foot_view_id.btnMore);
			btnMore.setOnClickListener(new View.OnClickListener(){
				public void onClick(View arg0) {
					pageIndex++;
					GetActApplyUsersInfo(true);
				}
			});
			lvUsers.addFooterView(footView);
		}	
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		/**
		 * 显示选择菜单
		 */
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// "Personal info" is offered only when the logged-in user has a positive id.
			if (((MyApp) getApplication()).getLoginUser().getUserId() > 0) {
				menu.add(0, 1, 0, "个人资料").setIcon(
						getResources().getDrawable(R.drawable.own));
			}
			menu.add(0, 2, 0, "系统设置").setIcon(
					getResources().getDrawable(R.drawable.system_set));
			menu.add(0, 3, 0, "切换账号").setIcon(
					getResources().getDrawable(R.drawable.switch_user_login));
			menu.add(0, 4, 0, "退出程序").setIcon(
					getResources().getDrawable(R.drawable.exit_system));
			return super.onCreateOptionsMenu(menu);
		}

		/**
		 * 菜单单机监听器
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			// The case values are the item ids given to menu.add above.
			switch (item.getItemId()) {
			case 1:
				final MyApp app1 = ((MyApp) getApplication());
				app1.setViewUser(null);
				final Intent intent1 = new Intent(QueryUser.this,
						PersonPage.class);
				final ProgressDialog dialog = ProgressDialog.show(QueryUser.this,
						"", "正在加载个人资料...");
				dialog.show();
				new Thread() {
					@Override
					public void run() {
						startActivity(intent1);
						dialog.dismiss();
					}
				}.start();
				break;
			// 系统设置
			case 2:
				final ProgressDialog s_dialog = ProgressDialog.show(
						QueryUser.this, "", "正在进入系统设置页面...");
				s_dialog.show();
				final Intent intent2 = new Intent(QueryUser.this,
						SystemSetManager.class);
				new Thread() {
					public void run() {
						QueryUser.this.startActivity(intent2);
						s_dialog.dismiss();
					}
				}.start();
				break;
			// 切换账号
			case 3:
				final ProgressDialog p_dialog = ProgressDialog.show(QueryUser.this,
						"", "正在切换账号重新登录...");
				p_dialog.show();
				final Intent toHome = new Intent(QueryUser.this, Login.class);
				new Thread() {
					public void run() {
						QueryUser.this.startActivity(toHome);
						// 切换账号时，直接将所有打开的Activity全部关闭，MainAvtivity全部结束
						ApplicationManager.RemoveListener();
						ApplicationManager.ExitSystem();

						p_dialog.dismiss();
						finish();
					}
				}.start();
				break;
			// 退出程序
			case 4:
				new AlertDialog.Builder(QueryUser.this).setTitle("退出提示")
						.setMessage("确定要退出应用程序?")
						.setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {

									ApplicationManager.RemoveListener();
									ApplicationManager.ExitSystem();
								} catch (Exception ex) {
									QueryUser.this.finish();
								}

							}
						}).setNegativeButton("继续使用", null).show();
				break;
			}// end_switch

			return super.onOptionsItemSelected(item);
		}
		class QueryUserHandler extends Handler {
			public QueryUserHandler(Looper lopper) {
				super(lopper);
			}

			/**
			 * The what values come from LoadListView and GetActApplyUsersInfo: 0 shows obj as a
			 * toast, 1 appends a User, 2 and 3 reset the list, and 4 drops the footer.
			 */
			public void handleMessage(Message message) {
				super.handleMessage(message);
				if (message != null) {
					switch (message.what) {
					case 0:
						Toast.makeText(QueryUser.this,
								message.obj.toString(), Toast.LENGTH_LONG).show();
						break;
					case 1:
						User u=(User)message.obj;
						adapter.getDataSource().add(u);
						adapter.notifyDataSetChanged();
						if(!u.getPhotoUrl().equals("null"))
						{
							AsyncLoader uloader = new AsyncLoader();
							// The index is getCount()-1, read right after u was added, so the
							// loader updates the row just appended.
							uloader.execute(String.valueOf(adapter.getCount()-1),u.getPhotoUrl());
						}
						break;
					case 2:
						if(footView!=null) lvUsers.removeFooterView(footView);
						List<User> userList=new ArrayList<User>();
		    			// Replacing the adapter with an empty list discards the previous rows and
		    			// starts a fresh listing.
		    			adapter=new QueryUserAdapter(QueryUser.this, 
		    								getLayoutInflater(),userList);
		    			lvUsers.setAdapter(adapter);
						break;
					case 3:
						if(footView!=null) lvUsers.removeFooterView(footView);
						// The old footer is removed before a new one is added, so at most one
						// footer exists, and it is in place before setAdapter.
						AddFootView();
						List<User> userList2=new ArrayList<User>();
		    			adapter=new QueryUserAdapter(QueryUser.this, 
		    								getLayoutInflater(),userList2);
		    			lvUsers.setAdapter(adapter);
						break;
					case 4:
						// Sent when an appended page has fewer than ten records, so "more"
						// disappears after the last page.
						lvUsers.removeFooterView(footView);
						break;
					}
				}

			}
		}
}
