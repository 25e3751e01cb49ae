/*
 * Shows the logged-in user's friends who have created activities, fetched page by page from
 * MyFriendActServlet on worker threads. Each response holds records separated by ";" with fields
 * separated by "&", and the worker posts them as messages to LoadActFriendListHandle. On the main
 * looper, that handler creates the adapter, appends rows, adds or removes the "load more" footer
 * and shows toasts. Tapping a row fetches that friend's activity list on another thread and opens
 * LoadFriendActList with the raw data, while AsyncLoader swaps each row's placeholder picture for
 * the downloaded photo. pageIndex is shared by these paths: LoadFriends resets it and the footer
 * button increments it.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.pelvivo.adapter.ActFriendListAdapter;
import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
import com.pelvivo.service.MessageService;
import com.pelvivo.tool.CommonMethod;
import com.pelvivo.tool.MyHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Act_MyFriendList extends Activity {

	/**
	 * Zero-based page number sent as pageIndex; it stays 0 until the footer button is pressed.
	 */
	private int pageIndex = 0;
	private ListView lvFriendsList;
	/**
	 * Stays null until AddFootView runs; handler cases 4 and 5 and LoadFriends remove this view
	 * from the list.
	 */
	private View footView = null;
	/**
	 * Replaced on every call to LoadAllFriendsWithActivity, always bound to the looper of the
	 * calling thread, which is the main thread for every caller here.
	 */
	private LoadActFriendListHandle handler;
	/**
	 * Created in the row click listener before its worker thread starts, because
	 * LoadActivityListInfo posts its toasts through it.
	 */
	private MyHandler myHandler;
	/**
	 * Built only by handler cases 2 and 3, so it is null until the first page's response has been
	 * handled; case 1 appends rows to it.
	 */
	ActFriendListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_friends_act_list);
		// 把当前的Activity添加到容器中
		ApplicationManager.runningContexts.add(this);
		// The list view must be looked up before SetViewListener attaches to it and before the
		// handler later sets its adapter.
		InstancedView();
		InitView();
		SetViewListener();
	}

	private void InstancedView() {
		lvFriendsList = (ListView) findViewById(R.my_friends_act_list_id.lvFriendsList);
	}

	private void InitView() {
		LoadAllFriendsWithActivity(false);
	}

	private void SetViewListener() {
		lvFriendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int index, long arg3) {

				final ProgressDialog dialog = ProgressDialog.show(
						Act_MyFriendList.this, "", "正在加载好友创建的活动..");
				dialog.show();
				// Created here on the main thread so that the toast messages sent from the worker
				// thread below are shown on the UI looper.
				myHandler = new MyHandler(Looper.myLooper(), Act_MyFriendList.this);
				new Thread() {
					public void run() {
						// index is the clicked position in the adapter data; the row map stores
						// userId as a string, so it is parsed back to an int for the friend id.
						LoadActivityListInfo(Integer
								.parseInt(adapter.getAdapterData().get(index)
										.get("userId").toString()),Act_MyFriendList.this);
						dialog.dismiss();
					}
				}.start();

			}
		});
	}

	/**
	 * isAppend false means a first load, whose messages 2 or 3 replace the adapter; true means the
	 * next page is appended to the existing rows.
	 */
	public void LoadAllFriendsWithActivity(final boolean isAppend) {

		final ProgressDialog dialog = ProgressDialog.show(
				Act_MyFriendList.this, "", "正在加载创建活动的好友列表...");
		dialog.show();
		handler = new LoadActFriendListHandle(Looper.myLooper());
		new Thread() {
			public void run() {
				int connectionCount = 0;
				int responseCode = -1;
				BaseUrl bu = new BaseUrl();
				// The unconditional break at the end of the body means each call makes a single
				// attempt, so connectionCount is at most 1 afterwards.
				while (responseCode == -1 && connectionCount < 3) {
					try {
						URL url = new URL(bu.baseUrlStr
								+ "MyFriendActServlet?handler=loadFriends"
								+ "&userId="
								+ ((MyApp) getApplication()).getLoginUser()
										.getUserId()+"&pageIndex="+pageIndex);
						HttpURLConnection connection = (HttpURLConnection) url
								.openConnection();
						connection.setDoInput(true);
						connection.connect();
						connectionCount++;

						responseCode = connection.getResponseCode();
						// Any status other than 200 sends no message; the dialog is simply
						// dismissed.
						if (responseCode == 200) {
							InputStream is = connection.getInputStream();
							byte[] body = CommonMethod.readAll(is);
							is.close();
							String data = new String(body, "utf-8");
							data = data.trim();
							// Keeps only the text between the first "{" and the first "}", e.g.
							// "{5&Tom&hi&a.png&2}" becomes "5&Tom&hi&a.png&2".
							if (data.contains("{") && data.contains("}")) {
								data = data.substring(data.indexOf("{") + 1,
										data.indexOf("}"));
							} else {
								data = data.replace("{", "").replace("}", "");
							}
							// A body without "&" holds no complete record, so it counts as empty.
							if (data.length() > 0 && data.contains("&")) {
								LoadListView(data,isAppend);
							} else {
								// An empty first page only shows a toast, while an empty later
								// page sends message 5, which also removes the footer.
								if(!isAppend){//第一次加载
								   Message message = handler.obtainMessage(0,
										"没有发现任何有创建活动的好友信息，赶快去创建一个公开活动吧");
								   handler.sendMessage(message);
								}else{
									Message message = handler.obtainMessage(5,
											"当前已是最后一页");
									handler.sendMessage(message);
								}
							}
						}
					} catch (MalformedURLException e) {
						Message message = handler
								.obtainMessage(0, "链接服务器失败，请检查网络链接是否正常");
						handler.sendMessage(message);
					} catch (IOException e) {
						Message message = handler
								.obtainMessage(0, "读取数据失败，请检查网络链接是否正常");
						handler.sendMessage(message);
					}
					break;
				}
				if (connectionCount >= 3) {
					Message message = handler.obtainMessage(0, "请求超时，请稍后再试");
					handler.sendMessage(message);
				}
				dialog.dismiss();
			}
		}.start();
	}

	
	//加载查询到的结果
	public void LoadListView(String dataStr,boolean isAppend) {
		if (dataStr != null && dataStr.trim().length() > 0) {
			String[] items = dataStr.split(";");
			if (items != null && items.length > 0) {
				// Ten or more records are treated as a full page, so a first load adds the footer
				// (3); fewer records mean no further page, e.g. 7 records on page 0 send 2 and no
				// footer, while a short appended page sends 4 to remove it.
				if(items.length >= 10){//添加加载更多的视图
					if(!isAppend){
						Message message = handler.obtainMessage(3,"");
					    handler.sendMessage(message);
					}
				}else{
					if(!isAppend){//第一次加载
					    Message message = handler.obtainMessage(2,"");
					    handler.sendMessage(message);
					}else{//移除掉加载更多按钮
						Message message = handler.obtainMessage(4,"");
					    handler.sendMessage(message);
					}
				}
				// Every row message is sent after the 2 or 3 message, so the handler's FIFO queue
				// guarantees the adapter exists before rows are added.
				for (int i = 0; i <= items.length - 1; i++) {
					String[] values = items[i].split("&");
					// Field order is userId, petName, remark, photoUrl, actAmount; records with
					// fewer than five fields are skipped, and the text "null" is stripped from
					// name and remark.
					if (values != null && values.length >= 5) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("userId", values[0]);
						map.put("petName", values[1].replace("null", ""));
						map.put("remark", values[2].replace("null", ""));
						// A bundled drawable serves as the placeholder until AsyncLoader replaces
						// the image.
						map.put("image", BitmapFactory.decodeResource(
								getResources(), R.drawable.d));
						map.put("actAmount", values[4]);
						map.put("photoUrl", values[3]);
						Message message = handler.obtainMessage(1,map);
						handler.sendMessage(message);
					}
				}
			} else {
				Message message = handler.obtainMessage(0,
						"没有发现任何有创建活动的好友信息，赶快去创建一个公开活动吧");
				handler.sendMessage(message);
			}
		} else {
			Message message = handler
					.obtainMessage(0, "没有发现任何有创建活动的好友信息，赶快去创建一个公开活动吧");
			handler.sendMessage(message);
		}
	}

	//加载这个好友距有的活动信息
	public void LoadActivityListInfo(int friendId,Context context) {
		int connectionCount = 0;
		int responseCode = -1;
		BaseUrl bu = new BaseUrl();
		while (responseCode == -1 && connectionCount < 3) {
			try {
				String urlStr=bu.baseUrlStr
						+ "MyFriendActServlet?handler=loadActList"
						+ "&userId="
						+ ((MyApp) getApplication()).getLoginUser().getUserId()
						+"&friendId="+friendId+"&pageIndex=";
				URL url = new URL(urlStr);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				connectionCount++;
				responseCode = connection.getResponseCode();
				if (responseCode == 200) {
					InputStream is = connection.getInputStream();
					byte[] body = CommonMethod.readAll(is);
					is.close();
					String data = new String(body, "utf-8");
					data = data.trim();
					if (data.contains("{") && data.contains("}")) {
						data = data.substring(data.indexOf("{") + 1,
								data.indexOf("}"));
					} else {
						data = data.replace("{", "").replace("}", "");
					}
					// A non-empty body without "&" neither opens the list nor shows a toast.
					if(data.length() > 0){
						if (data.contains("&")) {
							Intent intent=new Intent();
							// The request URL travels with the data so the opened screen receives
							// the same query string; showType 1 and the title are passed alongside
							// it.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setClass(context,LoadFriendActList.class);
							intent.putExtra("data", data);
							intent.putExtra("title","好友发起的活动");
							intent.putExtra("urlStr", urlStr);
							intent.putExtra("showType", 1);
							context.startActivity(intent);
						}
					}else{
						Message message = myHandler
					    .obtainMessage(0, "好友最近还没有发起任何活动，创建一个活动邀请好友参加");
					    myHandler.sendMessage(message);
					}
				}
			} catch (MalformedURLException e) {
				Message message = myHandler.obtainMessage(0,
						"网络链接地址错误，请检查网络链接是否可用");
				myHandler.sendMessage(message);
			} catch (IOException e) {
				Message message = myHandler.obtainMessage(0,
						"读取数据失败，请检查网络链接是否可用");
				myHandler.sendMessage(message);
			}
			break;
		}
		// This toast fires only if three connections were counted without any response code being
		// read.
		if (responseCode == -1 && connectionCount >= 3) {
			Message message = myHandler.obtainMessage(0, "请求超时，请稍后再试");
			myHandler.sendMessage(message);
		}
	}
	public void GoBackToActManager(View v) {
		finish();
	}

	/**
	 * Going back to page 0 and removing any footer lets a full first page add exactly one fresh
	 * footer via message 3.
	 */
	public void LoadFriends(View v) {
		pageIndex = 0;
		if (lvFriendsList.getFooterViewsCount() > 0) {
			lvFriendsList.removeFooterView(footView);
		}
		LoadAllFriendsWithActivity(false);
	}
	private void AddFootView() {
		footView = getLayoutInflater().inflate(R.layout.foot_view, null);
		Button btnMore = (Button) footView.findViewById(R.foot_view_id.btnMore);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Incremented before the request, so the reload asks the server for the next page
				// and appends it.
				pageIndex++;
				LoadAllFriendsWithActivity(true);
			}
		});
		lvFriendsList.addFooterView(footView);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The profile entry appears only for a logged-in user with a positive id.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids 1 to 4 match those added in onCreateOptionsMenu.
		switch (item.getItemId()) {
		case 1:
			((MyApp) getApplication()).setViewUser(null);
			final ProgressDialog dialog = ProgressDialog.show(
					Act_MyFriendList.this, "", "正在加载个人资料...");
			dialog.show();
			new Thread() {
				public void run() {
					startActivity(new Intent(Act_MyFriendList.this,
							PersonPage.class));
					dialog.dismiss();
				}
			}.start();
			break;
		case 2:
			final ProgressDialog s_dialog = ProgressDialog.show(
					Act_MyFriendList.this, "", "正在进入系统设置页面...");
			s_dialog.show();
			// 进入系统设置页面
			new Thread() {
				public void run() {
					startActivity(new Intent(Act_MyFriendList.this,
							SystemSetManager.class));
					s_dialog.dismiss();
				}
			}.start();
			break;
		case 3:
			final ProgressDialog p_dialog = ProgressDialog.show(
					Act_MyFriendList.this, "", "正在切换账号重新登录...");
			p_dialog.show();
			// 切换用户
			new Thread() {
				// The Login screen is started first, then the message service is stopped and the
				// application manager exits, and this activity finishes last.
				public void run() {
					startActivity(new Intent(Act_MyFriendList.this,
							Login.class));
					stopService(new Intent(Act_MyFriendList.this,
							MessageService.class));
					ApplicationManager.RemoveListener();
					ApplicationManager.ExitSystem();
					p_dialog.dismiss();
					finish();
				}
			}.start();
			break;
		case 4:
			new AlertDialog.Builder(Act_MyFriendList.this)
					.setTitle("退出提示")
					.setMessage("确定要退出应用程序?")
					.setPositiveButton("退出程序",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// If the manager's exit throws, at least this activity is
									// finished.
									try {
										ApplicationManager.RemoveListener();
										ApplicationManager.ExitSystem();
									} catch (Exception e) {
										finish();
									}
								}
							}).setNegativeButton("继续使用", null).show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Because it is bound to the main looper, every change to the adapter, the footer and the list
	 * view happens on the UI thread.
	 */
	class LoadActFriendListHandle extends Handler {

		public LoadActFriendListHandle(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			if (message != null) {
				switch (message.what) {
				case 0:// 显示提示信息
					// A duration of 1 is Toast.LENGTH_LONG.
					Toast.makeText(Act_MyFriendList.this, message.obj.toString(),
							1).show();
					break;
				case 1:// 添加一条数据到视图中
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>) message.obj;
					adapter.getAdapterData().add(map);
					adapter.notifyDataSetChanged();
					// 加载图片
					if(!map.get("photoUrl").toString().equals("null")){
				    AsyncLoader async = new AsyncLoader();
				    async.execute(String.valueOf(adapter.getCount() - 1),
							map.get("photoUrl").toString());
					}
					break;
				case 2:
					List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
					adapter = new ActFriendListAdapter(
							Act_MyFriendList.this, getLayoutInflater(), list,
							((MyApp) getApplication()).getLoginUser().getUserId());
					lvFriendsList.setAdapter(adapter);
					break;
				case 3:// 第一次数据加载完成
					AddFootView();
					List<Map<String, Object>> list1 = new ArrayList<Map<String, Object>>();
					adapter = new ActFriendListAdapter(
							Act_MyFriendList.this, getLayoutInflater(), list1,
							((MyApp) getApplication()).getLoginUser().getUserId());
					lvFriendsList.setAdapter(adapter);
					break;
				case 4:
					lvFriendsList.removeFooterView(footView);
					break;
				case 5:
					Toast.makeText(Act_MyFriendList.this, message.obj.toString(),1).show();
					// Unlike case 4, this also shows the "last page" toast before dropping the
					// footer.
					lvFriendsList.removeFooterView(footView);
					break;
				}
			}
		}
	}

	/**
	 * Takes the row position as a string in params[0] and the photo URL in params[1]. The
	 * downloaded image is written into the adapter captured when the task was created, even if a
	 * later first-page reload has replaced the adapter field.
	 */
	class AsyncLoader extends AsyncTask<String, Integer, Integer> {
		private final ActFriendListAdapter target = adapter;
		private Object image;
		private boolean loaded = false;

		@Override
		protected Integer doInBackground(String... params) {
			try {
				image = CommonMethod.LoadImageFromDistance(
						Act_MyFriendList.this, params[1]);
				loaded = true;
			} catch (NumberFormatException ex) {

			} catch (Exception ex) {
			}
			// Download errors are swallowed and leave loaded false, but the position is still
			// returned to onPostExecute.
			return Integer.parseInt(params[0]);
		}

		@Override
		protected void onPostExecute(Integer integer) {
			try {
				// On failure the placeholder stays; the refresh is always issued on the current
				// adapter field.
				if (loaded) {
					target.getAdapterData().get(integer).put("image", image);
				}
				adapter.notifyDataSetChanged();
				super.onPostExecute(integer);
			} catch (Exception ex) {
			}
		}

	}
}
