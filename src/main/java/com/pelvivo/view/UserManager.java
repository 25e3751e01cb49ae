/*
 * Shows the logged-in user's contacts in three tabs: friends grouped in an expandable list, users
 * they follow, and users following them, the last two in a paged flat list. Each loader posts a
 * text command to UserQueryServlet on a worker thread, tries up to three times, keeps the reply
 * text between braces, and parses records split by ';' into fields split by '&'. The workers hand
 * parsed rows to a UserMangerHandler created on the main looper, which makes all adapter and
 * footer changes. AsyncTasks then download avatars and patch those rows in place. The other
 * buttons and menu items open further screens or exit the app.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.pelvivo.adapter.QueryUserAdapter;
import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.custom.view.MyExpandableListView;
import com.pelvivo.custom.view.MyFriendListViewAdapter;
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

public class UserManager extends Activity{
	/**
	 * Expandable friend list. Handler message 2 rebuilds its adapter on every friend-list load,
	 * and the adapter is then filled group by group.
	 */
	private MyExpandableListView elvFriendList; 

	/**
	 * Main-thread handler, replaced by a new instance at the start of each load. Worker threads
	 * and the list-building helpers read it through this field.
	 */
	private UserMangerHandler myHandler; 

	/**
	 * Flat list shared by both follow tabs. It is visible only while the expandable friend list is
	 * hidden.
	 */
	private ListView lvUsers; 

	/**
	 * Adapter of lvUsers, replaced by handler messages 5 and 8. AsyncLoadUserImage compares
	 * against this field to notice that the adapter was replaced.
	 */
	private QueryUserAdapter adapter;
	private NotificationManager nitifyManager; 
	/**
	 * Id of the notification that is cancelled whenever this screen resumes.
	 */
	private int notifyManagerId=622;
		/**
		 * Zero-based page sent by the follow loaders. Opening a tab resets it to 0, and the
		 * footer's more button raises it.
		 */
		private int pageIndex=0;
		private View footView=null;
		private int userType=0;
		/**
		 * Registers this screen in runningContexts, and onDestroy removes it again. Any failure
		 * during setup shows a toast and finishes the screen.
		 */
		@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.user_manager);
			ApplicationManager.runningContexts.add(this);
			nitifyManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// Views must be looked up before InitView starts the friend-list load, because that
			// load uses them.
			InstanceView();
			InitView();
			setViewListener();//设置事件监听
		} catch (Exception e) {
			Toast.makeText(UserManager.this, "好友列表加载初始化失败，请再试一次", Toast.LENGTH_LONG).show();
			finish();
		} 
	}
	private void InstanceView(){
		elvFriendList=(MyExpandableListView)findViewById(R.user_manager_id.elvFriendList);
		lvUsers=(ListView)findViewById(R.user_manager_id.lvUsers);
	}
	/**
	 * First load of the friend tab. A failure only shows a toast and leaves the screen open.
	 */
	private void InitView(){
		try {
			LoadMyFriendList();
		} catch (Exception e) { 
			Toast.makeText(UserManager.this, "加载好友列表失败，请单击所有好友重新加载", Toast.LENGTH_LONG).show();
		}
	}	
	/**
	 * Click handler for the friends tab that reloads the list from the server.
	 */
	public void RefreshMyFriend(View v){
		try {
			LoadMyFriendList();
		} catch (Exception e) { 
			Toast.makeText(UserManager.this, "加载好友列表失败，请单击所有好友重新加载", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * 通过返回的结果，加载数据
	 * */
	private void setViewAdapter(String dataStr ){ 
		Message message;
		try {  
			// Message 2 installs an empty friend adapter first. Every later message is queued
			// behind it on the same handler, so groups and items land in the fresh adapter in the
			// order they are sent.
			message = myHandler.obtainMessage(2,""); 
			myHandler.sendMessage(message);
			if(dataStr.trim().length()>0){
				// g_index and i_index track the group and child position each user will hold in
				// the adapter, so the avatar task can find that row later.
				boolean isFirstGroup=true;
				int g_index=-1;
				int i_index=-1;
				// Each record reads group&userId&petName&remark&photoUrl. Records with fewer than
				// five fields are skipped, and a non-numeric user id throws into the catch below.
				String user_data[] = dataStr.split(";");
				if(user_data!=null && user_data[0].trim().length()>0){
					String before_groupName="";
					for(int i=0;i<=user_data.length-1;i++ ){
						String user_info[]=user_data[i].split("&");
						if(user_info!=null && user_info.length>=5){
							User user=new User();
							user.setUserId(Integer.parseInt(user_info[1]));
							user.setPetName(user_info[2]);
							user.setRemark(user_info[3]);
							user.setPhotoUrl(user_info[4]);
							user.setPhoto(BitmapFactory.decodeResource(getResources(), R.drawable.d));
							// Records must arrive grouped by name. A change of name opens a new
							// group, and case 3 always appends to the last group, so records of
							// one group that arrive split apart produce two groups with the same
							// name.
							if(!before_groupName.equals(user_info[0])){
								before_groupName=user_info[0];
								g_index++;
								i_index=-1;
								message = myHandler.obtainMessage(1, user_info[0]);
								myHandler.sendMessage(message);
								// The logged-in user is placed at the top of the first group only.
								// For example, records A&5, A&6, B&7 give group 0 holding the
								// login user, 5 and 6 at children 0, 1 and 2, and group 1 holding
								// 7 at child 0.
								if(isFirstGroup){
									isFirstGroup=false;
									message = myHandler.obtainMessage(3, ((MyApp)getApplication()).getLoginUser() );//登陆用户
									myHandler.sendMessage(message); 
									i_index++;
								}
								message = myHandler.obtainMessage(3, user );
								myHandler.sendMessage(message); 
								i_index++;
								//异步加载用户头像
								if(!user.getPhotoUrl().equals("null")){
									new AsyncLoader().execute(String.valueOf(g_index),user.getPhotoUrl(),String.valueOf(i_index));
								} 

							}else{
								message = myHandler.obtainMessage(3, user );
								myHandler.sendMessage(message); 
								i_index++;
								if(!user.getPhotoUrl().equals("null")){
									new AsyncLoader().execute(String.valueOf(g_index),user.getPhotoUrl(),String.valueOf(i_index));
								}
							} 
						}
					}

				}
			}else{//分组有我的个人信息

				// An empty reply still shows one group that holds only the logged-in user.
				message = myHandler.obtainMessage(1, "未分组");
				myHandler.sendMessage(message); 
				message = myHandler.obtainMessage(3, ((MyApp)getApplication()).getLoginUser() );//登陆用户
				myHandler.sendMessage(message); 
			} 
		} catch (Exception e) { 
			// Any parse error turns into a toast shown on the main thread.
			message = myHandler.obtainMessage(0, "加载好友列表失败，请单击所有好友重新加载");
			myHandler.sendMessage(message);
		} 
	}
	private void setViewListener(){
		// Tapping a row in either follow tab loads that user's details on a worker thread through
		// CommonMethod.LoadUserInfo. The call gets a handler newly created on this (main) looper.
		lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view, 
					final int index, long position) { 
				try {


					final ProgressDialog dialog=ProgressDialog.show(UserManager.this, "", "正在加载用户详细资料...");
					dialog.show();
					myHandler = new UserMangerHandler(Looper.myLooper());//子线程更新ui
					new Thread(){ 
						public void run() { 
							CommonMethod cm=new CommonMethod();
							// index is the tapped row's position and is used directly as the
							// data-source index.
							cm.LoadUserInfo(myHandler,UserManager.this, adapter.getDataSource().get(index).getUserId(),getApplication());
							dialog.dismiss();
						};
					}.start(); 
				} catch (Exception e) {
					Toast.makeText(UserManager.this, "加载用户资料失败，请检查网络连接设置是否正确", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * 退出用户管理页面
	 * */
	public void ExitUserManager(View v){
		// The app exits only after the user confirms. Listeners are cleared before ExitSystem is
		// called.
		new AlertDialog.Builder(this)
		.setTitle("退出提示")
		.setMessage("确定要退出吗?")
		.setPositiveButton("退出",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {  
				ApplicationManager.RemoveListener(); //清除监听器
				ApplicationManager.ExitSystem();
			}
		})
		.setNegativeButton("继续使用", null)
		.show();
	}
	/**
	 * 加载我的朋友列表
	 * */
	public void LoadMyFriendList() {
		try {
			// Clears the old rows before the new adapter arrives through message 2.
			elvFriendList.removeAllViews();//清除原有列表数据
			setViewFocus(R.user_manager_id.btnMyFriend,R.user_manager_id.btnFocusMe,R.user_manager_id.btnMyFocus);
			findViewById(R.user_manager_id.svFriendList).setVisibility(View.VISIBLE);
			elvFriendList.setVisibility(View.VISIBLE);
			lvUsers.setVisibility(View.GONE);//用户列表隐藏
			
			final ProgressDialog dialog=ProgressDialog.show(UserManager.this, "", "正在加载好友列表...");//加载进度对话框显示
			dialog.show(); 
			// Created here on the main thread so the worker below can post UI changes to it.
			myHandler = new UserMangerHandler(Looper.myLooper());//子线程更新ui
			new Thread(){
				public void run() { 
					int connectionCount = 0;
					int responseCode = -1;
					// The request body is queryFriendUser&<userId>.
					String osData = "queryFriendUser&"+((MyApp) getApplication()).getLoginUser().getUserId();
					BaseUrl bu=new BaseUrl();
					// At most three attempts. A non-200 status resets responseCode to -1 and tries
					// again, and so does an IOException before any status arrives. A malformed
					// URL, or an IOException after a status, shows a toast and leaves through the
					// break.
					while ((responseCode == -1) && connectionCount < 3) {
						URL baseUrl;
						try {
							baseUrl = new URL(bu.baseUrlStr+"UserQueryServlet");
							HttpURLConnection conn = (HttpURLConnection) baseUrl.openConnection();
							conn.setDoInput(true);
							conn.setDoOutput(true);
							// Counted before connect, so a connection that fails still uses up an
							// attempt.
							++connectionCount;
							conn.connect();
							conn.getOutputStream().write(osData.getBytes("utf-8"));
							conn.getOutputStream().flush();
							conn.getOutputStream().close();
							responseCode = conn.getResponseCode();
							if (responseCode == 200) { 
								InputStream is= conn.getInputStream();
								// The reply is capped at 102400 bytes; anything beyond that is not
								// read.
								byte buf[]=new byte[1024*100]; //尽量先分配大空间，否则容易数据流还原
								//循环读取，直到缓冲区满或数据读完
								int len=0;
								int count;
								try {
									// read may return fewer bytes than requested, so the loop
									// continues until the buffer is full or the stream reports its
									// end.
									while(len<buf.length && (count=is.read(buf,len,buf.length-len))>0){
										len+=count;
									}
								} finally {
									is.close();
									conn.disconnect();
								}
								// Decodes the whole buffer, including its unused zero bytes. trim
								// removes them, because they are below the space character,
								// together with any real leading and trailing whitespace.
								String result=new String(buf,"utf-8").trim();  
								// Keeps only the text between the first '{' and the first '}'; for
								// example ok{A&5&x&r&null} becomes A&5&x&r&null. If only one kind
								// of brace is present, it is simply removed.
								if(result.contains("{") && result.contains("}")){
									result=result.substring(result.indexOf("{")+1, result.indexOf("}"));
								}else{
									result=result.replace("{", "").replace("}", "");
								} 
								// Parsing runs here on the worker thread; setViewAdapter only
								// posts messages.
								setViewAdapter (result);//加载分组列表
							}else{
								responseCode = -1;
								continue;
							}
						} catch (MalformedURLException e) {
							Message message = myHandler.obtainMessage(0, "网络链接地址不正确，请检查网络链接是否可用");
							myHandler.sendMessage(message);
						} catch (IOException e) {
							if(responseCode==-1) continue;//no response code: try again
							Message message = myHandler.obtainMessage(0, "读取我的好友信息发生异常，请检查网络链接是否可用");
							myHandler.sendMessage(message);
						}
						// Reached after a success or after a reported error, and ends the
						// attempts.
						break;
					}
					// The timeout toast appears only when all three attempts got no 200. A
					// malformed URL leaves the loop before any attempt is counted, so it shows
					// only its own toast.
					if(responseCode==-1 && connectionCount>=3){//提交严重，连接失败 
						Message message = myHandler.obtainMessage(0, "请求超时，请稍后再试");
						myHandler.sendMessage(message);
					}
					Message message = myHandler.obtainMessage(3, "");
					myHandler.sendMessage(message);
					dialog.dismiss();
				}
			}.start();
		}catch(Exception e1){
			Toast.makeText(UserManager.this, "加载好友列表失败，请单击所有好友重新加载", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 进入活动管理
	 * */
	public void OpenActivityMananger(View v){
		final ProgressDialog dialog=ProgressDialog.show(UserManager.this, "", "正在加载活动管理数据,请稍候...");
		dialog.show();  
		// The next screen is started from a worker thread while the progress dialog shows, and the
		// dialog is dismissed once startActivity returns.
		new Thread(){
			public void run() { 
				startActivity(new Intent(UserManager.this,MyActivityManager.class)); 
				dialog.dismiss();
			}
		}.start();
	}
	/**
	 * 个人资料
	 * */
	public void ManagerPersonInfo(View v){ 
		// Only a logged-in user (id above 0) reaches the personal page, with viewUser cleared
		// first. Anyone else gets the dialog from CommonMethod.ShowDialog.
		if(((MyApp) getApplication()).getLoginUser().getUserId()>0){//登陆用户
			((MyApp) getApplication()).setViewUser(null);
			final ProgressDialog dialog=ProgressDialog.show(UserManager.this, "", "正在加载个人资料,请稍候...");
			dialog.show();  
			new Thread(){
				public void run() { 
					startActivity(new Intent(UserManager.this,PersonPage.class)); 
					dialog.dismiss();
				}
			}.start();
		}else{
			CommonMethod cm=new CommonMethod();
			cm.ShowDialog(this, this.getLayoutInflater(), this);
		} 
	}
	/**
	 * 签到
	 * */
	public void SignIn(View v){
		// Uses the same login check as ManagerPersonInfo before opening the sign-in address list.
		if(((MyApp) getApplication()).getLoginUser().getUserId()>0){//登陆用户
			final ProgressDialog dialog=ProgressDialog.show(UserManager.this, "", "正在进入签到页面,请稍候...");
			dialog.show();  
			new Thread(){
				public void run() { 
					startActivity(new Intent(UserManager.this,SignInAddrsssList.class)); 
					dialog.dismiss();
				}
			}.start();
		}else{
			CommonMethod cm=new CommonMethod();
			cm.ShowDialog(this, this.getLayoutInflater(), this);
		}

	}

	/**
	 * 加载我的关注用户
	 * */
	public void LoadMyFocusUser(View v){
		// Resets paging and records tab 1, so the more button fetches further pages of this tab.
		pageIndex=0;
		userType=1;
		SetListViewInit(1);//查询我关注的用户
		LoadMyFocus(false);
	}
	/**
	 * 加载我用户列表
	 * */
	private void LoadMyFocus(final boolean isAdd){
		final ProgressDialog dialog=ProgressDialog.show(UserManager.this, "", "正在加载我关注的用户的资料...");
		dialog.show(); 
		new Thread(){
			public void run() { 
				int connectionCount = 0;
				int responseCode = -1;
				// The body is queryFocusUser&<userId>&<pageIndex>. pageIndex is read when the
				// thread runs, after any footer click has already raised it.
				String osData = "queryFocusUser&"+((MyApp) getApplication()).getLoginUser().getUserId()+"&" +pageIndex;
				BaseUrl bu=new BaseUrl();
				// Same three-attempt loop, 100 KB read and brace trimming as in LoadMyFriendList.
				while ((responseCode == -1) && connectionCount < 3) {
					URL baseUrl;
					try {
						baseUrl = new URL(bu.baseUrlStr+"UserQueryServlet");
						HttpURLConnection conn = (HttpURLConnection) baseUrl.openConnection();
						conn.setDoInput(true);
						conn.setDoOutput(true);
						++connectionCount;
						conn.connect();
						conn.getOutputStream().write(osData.getBytes("utf-8"));
						conn.getOutputStream().flush();
						conn.getOutputStream().close();
						responseCode = conn.getResponseCode();
						if (responseCode == 200) { 
							InputStream is= conn.getInputStream();
							byte buf[]=new byte[1024*100]; //尽量先分配大空间，否则容易数据流还原
							//循环读取，直到缓冲区满或数据读完
							int len=0;
							int count;
							try {
								while(len<buf.length && (count=is.read(buf,len,buf.length-len))>0){
									len+=count;
								}
							} finally {
								is.close();
								conn.disconnect();
							}
							String result=new String(buf,"utf-8").trim();  
							if(result.contains("{") && result.contains("}")){
								result=result.substring(result.indexOf("{")+1, result.indexOf("}"));
							}else{
								result=result.replace("{", "").replace("}", "");
							}  
							// An empty page means no follows at all on the first page, or the end
							// of the list when isAdd is set.
							if(result.trim().length()>0){
								LoadListView(result,isAdd);//加载用户列表 
							}else{//无数据,提示
								if(!isAdd){
									Message message = myHandler.obtainMessage(0, "你暂时还没有对任何用户进行过关注");
									myHandler.sendMessage(message);
								}else{
									Message message = myHandler.obtainMessage(0, "当前已是最后一页");
									myHandler.sendMessage(message);
								}
							} 
						}else{
							responseCode = -1;
							continue;
						}
					} catch (MalformedURLException e) {
						Message message = myHandler.obtainMessage(0, "网络链接地址不正确，请检查网络链接是否可用");
						myHandler.sendMessage(message);
					} catch (IOException e) {
						if(responseCode==-1) continue;//no response code: try again
						Message message = myHandler.obtainMessage(0, "读取我关注的用户数据失败，请检查网络链接是否可用");
						myHandler.sendMessage(message);
					}
					break;
				}
				if(responseCode==-1 && connectionCount>=3){//提交严重，连接失败 
					Message message = myHandler.obtainMessage(0, "请求超时，请稍后再试");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}
		}.start();
	}
	/**
	 * Type 1 or 2 picks the highlighted tab; any other value only switches visibility. It then
	 * creates myHandler and queues message 5, so a fresh empty adapter exists before the loader's
	 * rows arrive.
	 */
	private void SetListViewInit(int type){
		//设置导航栏
		switch(type){
		case 1: //我关注的用户
			setViewFocus(R.user_manager_id.btnMyFocus,R.user_manager_id.btnMyFriend,R.user_manager_id.btnFocusMe);
			break;
		case 2://查询关注我用户
			setViewFocus(R.user_manager_id.btnFocusMe,R.user_manager_id.btnMyFriend,R.user_manager_id.btnMyFocus);
			break;
		}
		findViewById(R.user_manager_id.svFriendList).setVisibility(View.GONE);
		elvFriendList.setVisibility(View.GONE);
		lvUsers.setVisibility(View.VISIBLE);
		myHandler = new UserMangerHandler(Looper.myLooper());//子线程更新ui 
		Message message = myHandler.obtainMessage(5, "");
		myHandler.sendMessage(message); 
	}
	/**
	 * 加载ListView列表主线程
	 * @param str
	 */
	private void LoadListView(String str,boolean isAdd){ 

		// Runs on the loader's worker thread. Every change it makes reaches the lists only through
		// myHandler messages.
		if(str!=null && str.trim().length()>0){
			Message message=new Message(); 
			final String users[]=str.split(";");
			if(users!=null && users.length>0){//加数据 
				// Ten or more records mean another page may exist. On the first page, message 8
				// adds the more footer and resets the adapter once more; on later pages nothing is
				// sent and the footer stays. With fewer records, a first page sends message 5 and
				// a later page sends message 9, and both remove the footer.
				if(users.length>=10){//加载下一页按钮
					if(!isAdd){
						message=myHandler.obtainMessage(8,"");
						myHandler.sendMessage(message);
					} 
				}else{
					if(!isAdd){
						message=myHandler.obtainMessage(5,"");
						myHandler.sendMessage(message);
					}else{
						message=myHandler.obtainMessage(9,"");
						myHandler.sendMessage(message);
					} 
				}
				for(int i=0;i<=users.length-1;i++){
					// Each record reads userId&petName&remark&photoUrl; shorter records are
					// skipped.
					String user_info[]= users[i].split("&");
					if(user_info!=null && user_info.length>=4){  
						User user=new User();
						user.setUserId(Integer.parseInt(user_info[0]));
						user.setPetName(user_info[1] );
						user.setRemark(user_info[2]);
						user.setPhoto(BitmapFactory.decodeResource(getResources(), R.drawable.d));//先用默认头像
						user.setPhotoUrl(user_info[3]);
						// Message 4 appends the user on the main thread and starts its avatar
						// download.
						message = myHandler.obtainMessage(4, user);
						myHandler.sendMessage(message );
					}
				} 
			}else{//没有找到数据
				message = myHandler.obtainMessage(0, "没有找到任何用户资料" );
				myHandler.sendMessage(message );
			}
		}else{//没有找到数据 
			Message message = myHandler.obtainMessage(0, "没有找到任何用户资料" );
			myHandler.sendMessage(message );
		} 
	}
	/**
	 * 查询好友
	 */
	public void searchGoodFriend(View v){
		final ProgressDialog dialog=ProgressDialog.show(UserManager.this, "", "正在进入查询好友界面...");
		dialog.show(); 
		// Opens QueryManager from a worker thread, like the other navigation buttons.
		new Thread(){
			public void run() { 
				startActivity(new Intent(UserManager.this,QueryManager.class));  
				dialog.dismiss(); 
			}
		}.start();
	} 
	/**
	 * 查询关注我的
	 */
	public void LoadFocusMeUsers(View v){
		// Same as LoadMyFocusUser, but for tab 2.
		pageIndex=0;
		userType=2;
		SetListViewInit(2);//查询关注我的用户
		LoadFoucsMeUsers(false);
	}
	/**
	 * 加载关注我的用户列
	 * */
	private void LoadFoucsMeUsers(final boolean isAdd){
		final ProgressDialog dialog=ProgressDialog.show(UserManager.this, "", "正在加载关注我的用户的资料...");
		dialog.show(); 
		new Thread(){
			public void run() { 
				int connectionCount = 0;
				int responseCode = -1;
				// The body is queryFoucsMeUser&<userId>&<pageIndex>. Apart from that, this loader
				// matches LoadMyFocus step for step, including its read-failure text.
				String osData = "queryFoucsMeUser&"+((MyApp) getApplication()).getLoginUser().getUserId()+"&" +pageIndex;
				BaseUrl bu=new BaseUrl();
				while ((responseCode == -1) && connectionCount < 3) {
					URL baseUrl;
					try {
						baseUrl = new URL(bu.baseUrlStr+"UserQueryServlet");
						HttpURLConnection conn = (HttpURLConnection) baseUrl.openConnection();
						conn.setDoInput(true);
						conn.setDoOutput(true);
						++connectionCount;
						conn.connect();
						conn.getOutputStream().write(osData.getBytes("utf-8"));
						conn.getOutputStream().flush();
						conn.getOutputStream().close();
						responseCode = conn.getResponseCode();
						if (responseCode == 200) { 
							InputStream is= conn.getInputStream();
							byte buf[]=new byte[1024*100]; //尽量先分配大空间，否则容易数据流还原
							//循环读取，直到缓冲区满或数据读完
							int len=0;
							int count;
							try {
								while(len<buf.length && (count=is.read(buf,len,buf.length-len))>0){
									len+=count;
								}
							} finally {
								is.close();
								conn.disconnect();
							}
							String result=new String(buf,"utf-8").trim();  
							if(result.contains("{") && result.contains("}")){
								result=result.substring(result.indexOf("{")+1, result.indexOf("}"));
							}else{
								result=result.replace("{", "").replace("}", "");
							}  
							if(result.trim().length()>0){
								LoadListView(result,isAdd);//加载用户列表 
							}else{//无数据,提示
								if(!isAdd){
									Message message = myHandler.obtainMessage(0, "暂时还没有用户对你进行过关注");
									myHandler.sendMessage(message);
								}else{
									Message message = myHandler.obtainMessage(0, "当前已是最后一页");
									myHandler.sendMessage(message);
								}
							} 
						}else{
							responseCode = -1;
							continue;
						}
					} catch (MalformedURLException e) {
						Message message = myHandler.obtainMessage(0, "网络链接地址不正确，请检查网络链接是否可用");
						myHandler.sendMessage(message);
					} catch (IOException e) {
						if(responseCode==-1) continue;//no response code: try again
						Message message = myHandler.obtainMessage(0, "读取我关注的用户数据失败，请检查网络链接是否可用");
						myHandler.sendMessage(message);
					}
					break;
				}
				if(responseCode==-1 && connectionCount>=3){//提交严重，连接失败 
					Message message = myHandler.obtainMessage(0, "请求超时，请稍后再试");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}
		}.start();
	}
	/**
	 * 导航栏按钮设置焦点样式
	 * @param requestFocusViewId
	 * @param clearFocusViewArg1Id
	 * @param clearFocusViewArg2Id
	 */
	public void setViewFocus(int requestFocusViewId,int clearFocusViewArg1Id,int clearFocusViewArg2Id){ 
		// The first id becomes focusable in touch mode and takes focus, while the other two lose
		// that ability, so only one tab shows the focused style.
		findViewById(requestFocusViewId).setFocusableInTouchMode(true);
		findViewById(requestFocusViewId).requestFocus();
		findViewById(clearFocusViewArg1Id).setFocusableInTouchMode(false);
		findViewById(clearFocusViewArg2Id).setFocusableInTouchMode(false); 
	}
	/**
	 * Item 1 (personal info) is added only for a logged-in user. Ids 1 to 4 match the cases
	 * handled in onOptionsItemSelected.
	 */
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) { 
		if(((MyApp) getApplication()).getLoginUser().getUserId()>0){ 
			menu.add(0,1, 0, "个人资料").setIcon(getResources().getDrawable(R.drawable.own)); 
		}
		menu.add(0,2, 0, "系统设置").setIcon(getResources().getDrawable(R.drawable.system_set)); 
		menu.add(0,3, 0, "切换账号").setIcon(getResources().getDrawable(R.drawable.switch_user_login)); 
		menu.add(0,4, 0, "退出程序").setIcon(getResources().getDrawable(R.drawable.exit_system)); 
		return super.onCreateOptionsMenu(menu);
	}
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId()) { 
		case 1:{//个人资料 
			((MyApp) getApplication()).setViewUser(null);
			final ProgressDialog dialog=ProgressDialog.show(this, "",  "正在加载个人资料...");
			dialog.show(); 
			new Thread(){
				public void run() { 
					startActivity(new Intent(UserManager.this,PersonPage.class)); 
					dialog.dismiss();
				}
			}.start(); 
			break; 
		} 
		case 2:{//系统设置 
			final ProgressDialog s_dialog=ProgressDialog.show(this, "",  "正在进入系统设置页面...");
			s_dialog.show(); 
			new Thread(){
				public void run() { 
					startActivity(new Intent(UserManager.this,SystemSetManager.class)); 
					s_dialog.dismiss();
				}
			}.start();  
			break;
		}
		// Starts Login first, then clears listeners and calls ExitSystem.
		case 3:{//切换账号
			final ProgressDialog p_dialog=ProgressDialog.show(this, "",  "正在切换账号重新登录...");
			p_dialog.show(); 
			new Thread(){
				public void run() { 
					startActivity(new Intent(UserManager.this,Login.class)); 
					ApplicationManager.RemoveListener(); //清除监听器
					ApplicationManager.ExitSystem();
					p_dialog.dismiss(); 
				}
			}.start();   
			break;
		}
		case 4:{//退出程序
			new AlertDialog.Builder(this)
			.setTitle("退出提示")
			.setMessage("确定要退出应用程序?")
			.setPositiveButton("退出程序",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {  
					// If exiting throws, this screen is at least finished.
					try {
						ApplicationManager.RemoveListener(); //清除监听器
						ApplicationManager.ExitSystem();
					} catch (Exception e) { 
						finish();
					} 
				}
			})
			.setNegativeButton("继续使用", null)
			.show(); 
			break;
		}
		} 

		// Each case breaks out to this call, so the superclass result is what gets returned.
		return super.onOptionsItemSelected(item); 
	}
	/**
	 * Back shows the exit confirmation. The method returns false for every key and never calls the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {  
			new AlertDialog.Builder(this)
			.setTitle("退出提示")
			.setMessage("确定要退出应用程序?")
			.setPositiveButton("退出",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {  
					try {
						ApplicationManager.RemoveListener(); //清除监听器
						ApplicationManager.ExitSystem();
					} catch (Exception e) { 
						finish();
					} 
				}
			})
			.setNegativeButton("继续使用", null)
			.show();
		}
		return false;
	} 
	@Override
	protected void onResume() {
		super.onResume();
		// Cancels notification 622 each time the screen comes back to the foreground.
		if(nitifyManager!=null) nitifyManager.cancel(notifyManagerId);
	}
	@Override
	public void onAttachedToWindow() { 
		super.onAttachedToWindow();
	} 
	private void AddFootView(){
		lvUsers.removeFooterView(footView);//one "more" footer at a time
		footView=getLayoutInflater().inflate(R.layout.foot_view, null);
		Button btnMore=(Button)footView.findViewById(R.foot_view_id.btnMore);
		btnMore.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View arg0) {
				// Raises the page before reloading. The loader runs with isAdd true, so its rows
				// are appended to the current adapter.
				pageIndex++;
				// userType 0 matches no case, so a click does nothing before a follow tab has been
				// opened.
				switch(userType){
				case 1://加载我关注的用户
					LoadMyFocus(true);
					break;
				case 2://我粉丝用户 
					LoadFoucsMeUsers(true);
					break; 
				}
			}
		});
		lvUsers.addFooterView(footView);
	}
	/**
	 * 异步加载用户头像
	 * 参数依次为：列表offset，服务器图片地址
	 */
	class AsyncLoadUserImage extends AsyncTask<String, Integer, Integer>{ 
		/**
		 * Adapter captured when the task is created. If message 5 or 8 replaces it before the
		 * download ends, the photo is not written into the new list.
		 */
		private final QueryUserAdapter owner=adapter;
		private Bitmap photo;
		private boolean loaded=false;
		@Override
		protected Integer doInBackground(String... params) {
			try {
				Bitmap bm=CommonMethod.LoadImageFromDistance(UserManager.this, params[1]);
				photo=bm;
				loaded=true;
			} catch (NumberFormatException e) { 

			} catch (Exception e) { 

			} 
			// The position string becomes the result even when the download fails; in that case
			// loaded stays false.
			return Integer.parseInt(params[0]);
		}
		@Override
		protected void onPostExecute(Integer result ) {  
			if(loaded && owner==adapter) owner.getDataSource().get(result).setPhoto(photo);
			// The current adapter is refreshed in every case, whether or not the photo was
			// written.
			adapter.notifyDataSetChanged();
			super.onPostExecute(result);
		} 
	}
	/**
	 * 异步加载用户头像
	 * 参数依次为：组offset，服务器图片地址，子项offset
	 */
		class AsyncLoader extends AsyncTask<String, Integer, String[]>{
			/**
			 * Bitmap and success flag are set on the background thread and read in onPostExecute
			 * on the main thread.
			 */
			private Bitmap photo;
			private boolean loaded=false;

			@Override
			protected String[] doInBackground(String... params) {  
				try {
					// Download failures are swallowed, so loaded stays false and the default
					// avatar remains.
					Bitmap bm=CommonMethod.LoadImageFromDistance(UserManager.this, params[1]);
					photo=bm;
					loaded=true;
				} catch (NumberFormatException e) { 

				} catch (Exception e) { 

				}
				return params;
			} 
			@Override
			protected void onPostExecute(String[] params ) { 
				
				super.onPostExecute(params);
				try {
					// Group and child positions come from setViewAdapter. If that position no
					// longer exists, the catch ignores it.
					if(loaded) elvFriendList.getAdapter().getItemsData().get(Integer.parseInt(params[0])).get(Integer.parseInt(params[2])).setPhoto(photo);
				} catch (Exception e) { 

				}
				// Refreshes only the child row addressed by the group and child positions.
				elvFriendList.getAdapter().notifyItemDataChanged(Integer.parseInt(params[0]), Integer.parseInt(params[2]));
			}

		}
		 
	@Override
	public void onDestroy() { 
		// Removes the registration made in onCreate.
		ApplicationManager.runningContexts.remove(this);
		super.onDestroy(); 
	}
	/**
	 * 子线程更新UI控件
	 */
	class UserMangerHandler extends Handler{ 
		/**
		 * Every instance in this file is created on the main looper, and it applies all list
		 * changes. Codes: 0 toast, 1 new friend group, 2 empty friend adapter, 3 friend into last
		 * group, 4 row into flat list, 5 empty flat adapter without footer, 6 and 7 tab switches,
		 * 8 footer plus empty flat adapter, 9 footer removal.
		 */
		public UserMangerHandler(Looper looper){
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg!=null){
				switch(msg.what){
				case 0://toast
					Toast.makeText(UserManager.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
					break;
				case 1://添加分组名称到适配器
					// A group name and its empty child list are added together, so group and item
					// indices stay aligned.
					elvFriendList.getAdapter().getGroupData().add(msg.obj.toString() );
					elvFriendList.getAdapter().getItemsData().add(new ArrayList<User>());
					elvFriendList.getAdapter().notifyGroupDataSetChanged();
					break;
				case 2://初化适配器
					List<String> groups2=new ArrayList<String>();
					List<List<User>> items2=new ArrayList<List<User>>();
					MyFriendListViewAdapter f_adapter=new MyFriendListViewAdapter(UserManager.this, UserManager.this, UserManager.this.getLayoutInflater(), groups2, items2);
					elvFriendList.setAdapter(f_adapter);  
					break;
				case 3://添加好友项到适配器
					try { 
						// Appends to the last group, so the message 1 for this user's group must
						// have been handled first.
						elvFriendList.getAdapter().getItemsData().get(elvFriendList.getAdapter().getGroupSize()-1).add((User)msg.obj);
						elvFriendList.getAdapter().notifyItemsDataSetChanged(); 
					} catch (Exception e) { 
						Toast.makeText(UserManager.this, e.getMessage(), Toast.LENGTH_LONG);
					} 
					break;
				case 4://添加我关注的用户或者查询用户
					User user=(User)msg.obj;
					adapter.getDataSource().add(user);
					adapter.notifyDataSetChanged();
					if(!user.getPhotoUrl().equals("null")){
						// The position read right after the add is where the avatar task writes
						// the downloaded photo.
						new AsyncLoadUserImage().execute(String.valueOf(adapter.getCount()-1),user.getPhotoUrl());
					}
					break;
				case 5://初始化查询用户数据源
					lvUsers.removeFooterView(footView);//a new list starts without the last list's "more" footer
					List<User> datas=new ArrayList<User>();
					adapter=new QueryUserAdapter(UserManager.this, UserManager.this.getLayoutInflater(), datas);
					lvUsers.setAdapter(adapter);
					break;
				case 6://设置标签焦点，主要用于我的，查询
					// obj must be the text 1 or 2. Any other number only switches visibility.
					switch(Integer.parseInt(msg.obj.toString())){
					case 1://设置按钮焦点到我关注的用户上
						setViewFocus(R.user_manager_id.btnMyFocus,R.user_manager_id.btnMyFriend,R.user_manager_id.btnFocusMe);
						break;
					case 2://设置按钮焦点到查询关注我的用户
						setViewFocus(R.user_manager_id.btnFocusMe,R.user_manager_id.btnMyFriend,R.user_manager_id.btnMyFocus);
						break;
					}
					elvFriendList.setVisibility(View.GONE);
					lvUsers.setVisibility(View.VISIBLE);
					break;
				case 7 : 
					setViewFocus(R.user_manager_id.btnMyFriend,R.user_manager_id.btnFocusMe,R.user_manager_id.btnMyFocus);
					elvFriendList.setVisibility(View.VISIBLE);
					lvUsers.setVisibility(View.GONE);
					break;
				case 8: //加载下一页按钮 
					AddFootView();//加下一页按钮 
					List<User> datas1=new ArrayList<User>();
					adapter=new QueryUserAdapter(UserManager.this, UserManager.this.getLayoutInflater(), datas1);
					lvUsers.setAdapter(adapter);
					break;
				case 9://移除下一页按钮
					lvUsers.removeFooterView(footView);
					break;
				} 
			}

		}

	} 
}
