/*
 * Shows the logged-in user's followed users who have created activities, one page at a time, and
 * opens a chosen user's activity list. Each server request runs on a plain thread that parses a
 * brace-wrapped reply of ';'-separated, '&'-delimited records and reports back only through
 * Message objects. List and footer changes therefore happen in LoadActFocusListHandle on the
 * thread that started the load. For a first page the handler gets message 2 or 3 to build a fresh
 * adapter before the message-1 rows; because one handler processes them in order, the rows go into
 * that new adapter. pageIndex, footView and adapter are shared by the loaders, the More button and
 * the handler.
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

public class Act_MyFocusList extends Activity {
	/**
	 * Replaced by every LoadAllFoucsUserList call and bound to the caller's looper; LoadListView
	 * also posts through it, so it must be set before the worker thread starts.
	 */
	private LoadActFocusListHandle handler;
	private ListView lvFocusesList;
	private MyHandler myHandler;
	/**
	 * Stays null until the handler receives message 2 or 3; row clicks and message 1 read it, so
	 * they depend on a first page having been built.
	 */
	ActFriendListAdapter adapter;
	/**
	 * Zero-based page number sent as the pageIndex query value; the More button adds one before
	 * appending, and LoadFocuses resets it to 0.
	 */
	private int pageIndex = 0;
	/**
	 * Created by AddFootView only when a first page has 10 or more records; removed on refresh,
	 * after a short appended page, or when an appended page is empty.
	 */
	private View footView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_focuses_act_list);
		ApplicationManager.runningContexts.add(this);
		// The list view must be looked up before the first load and the click listener use it.
		this.InstancedView();
		this.InitView();
		this.SetViewListener();
	}

	private void InstancedView() {
		this.lvFocusesList = (ListView) this
				.findViewById(R.my_focuses_act_list_id.lvFocusesList);
	}

	private void InitView() {
		this.LoadAllFoucsUserList(false);
	}

	private void SetViewListener() {
		this.lvFocusesList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int index, long arg3) {
						// Copied into a final local so the worker thread can read the clicked
						// position, which indexes the adapter data directly: the third row gives
						// index 2 and that map's userId.
						final int index1 = index;
						final ProgressDialog dialog = ProgressDialog.show(
								Act_MyFocusList.this, "",
								"正在加载关注人创建的活动...");
						dialog.show();

						// Built on the looper of the click's thread so LoadActivityListInfo can
						// post its failure messages back there; a new one is made on every click.
						myHandler = new MyHandler(Looper.myLooper(),
								Act_MyFocusList.this);
						new Thread() {
							public void run() {
								LoadActivityListInfo(
										Integer.parseInt(adapter
												.getAdapterData().get(index1)
												.get("userId").toString()),
										Act_MyFocusList.this);
								// Dismissed from the worker thread once the request finishes,
								// whatever the outcome.
								dialog.dismiss();
							}
						}.start();
					}
				});
	}

	/* 加载用户创建的活动信息列表 */
	public void LoadActivityListInfo(int friendId, Context context) {
		// Requests one followed user's activities on a worker thread. When the reply holds records
		// it starts LoadFriendActList with the records, the request URL and showType 2; problems
		// are reported only through myHandler.
		int connectionCount = 0;
		int responseCode = -1;
		BaseUrl bu = new BaseUrl();
		// Loops again only while getResponseCode yields -1, so at most three connections are made.
		// Any real status, 200 or not, ends the loop at the while test; success or a caught
		// exception ends it at the break.
		while (responseCode == -1 && connectionCount < 3) {
			try {
				String urlStr = bu.baseUrlStr
						+ "MyFriendActServlet?handler=loadFocusActList"
						+ "&userId="
						+ ((MyApp) this.getApplication()).getLoginUser()
								.getUserId() + "&friendId=" + friendId
						+ "&pageIndex=";
				URL url = new URL(urlStr);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();

				connection.setDoInput(true);
				connection.connect();

				// Counted only after connect() returns; a connect failure goes to the IOException
				// branch and the break, with no retry.
				connectionCount++;
				responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream is = connection.getInputStream();
					byte[] body = CommonMethod.readAll(is);
					is.close();
					String data = new String(body, "utf-8").trim();
					// Keeps only the text between the first '{' and the first '}', so
					// '{7&Ann&hi&null&2;}' becomes '7&Ann&hi&null&2;'. Without both braces, a lone
					// brace is simply removed.
					if (data.contains("{") && data.contains("}")) {
						data = data.substring(data.indexOf("{") + 1,
								data.indexOf("}"));
					} else {
						data = data.replace("{", "").replace("}", "");
					}
					if (data.length() > 0) {
						// A non-empty reply without '&' holds no records and is dropped without
						// any message.
						if (data.contains("&")) {
							Intent intent = new Intent();
							// NEW_TASK lets the start work even when the passed context is not an
							// Activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setClass(context, LoadFriendActList.class);
							intent.putExtra("data", data);
							intent.putExtra("title", "关注人发起的活动");
							intent.putExtra("urlStr", urlStr);
							intent.putExtra("showType", 2);
							context.startActivity(intent);
						}
					} else {
						Message message = myHandler.obtainMessage(0, "加载关注人创建的活动数据失败，请再试一次");
						myHandler.sendMessage(message);
					}
				} else {
					continue;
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
		// Reached only after three -1 responses, so it reports a timeout.
		if (responseCode == -1 && connectionCount >= 3) {
			Message message = myHandler.obtainMessage(0, "请求超时，请稍后再试");
			myHandler.sendMessage(message);
		}
	}

	/* 加载有活动的关注人列表 */
	public void LoadAllFoucsUserList(boolean isAppend) {
		// Loads one page on a worker thread. With isAppend false the list is rebuilt from page
		// pageIndex; with true the page is added below the existing rows.
		final boolean isAppend1 = isAppend;
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				"正在加载有活动的关注人列表...");
		dialog.show();
		// A new handler per call, on the caller's looper, so the list, footer and toasts are
		// updated on that thread.
		handler = new LoadActFocusListHandle(Looper.myLooper());
		new Thread() {
			public void run() {
				int connectionCount = 0;
				int responseCode = -1;
				BaseUrl bu = new BaseUrl();
				while (responseCode == -1 && connectionCount < 3) {
					try {
						URL url = new URL(bu.baseUrlStr
								+ "MyFriendActServlet?handler=loadFocus&userId="
								+ ((MyApp) Act_MyFocusList.this.getApplication())
										.getLoginUser().getUserId()
								+ "&pageIndex=" + pageIndex);
						HttpURLConnection connection = (HttpURLConnection) url
								.openConnection();

						connection.setDoInput(true);
						connection.connect();

						connectionCount++;
						responseCode = connection.getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_OK) {
							InputStream is = connection.getInputStream();
							byte[] body = CommonMethod.readAll(is);
							is.close();
							String data = new String(body, "utf-8").trim();
							if (data.contains("{") && data.contains("}")) {
								data = data.substring(data.indexOf("{") + 1,
										data.indexOf("}"));
							} else {
								data = data.replace("{", "").replace("}", "");
							}
							// An empty reply, or one without '&', means no rows. A first load
							// sends message 0 (nobody has activities yet); an append sends message
							// 5 (last page), which also drops the footer.
							if (data.length() > 0 && data.contains("&")) {
								LoadListView(data, isAppend1);
							} else {
								if (!isAppend1) {
									Message message = handler.obtainMessage(0,
											"暂时还没有关注人创建活动");
									handler.sendMessage(message);
								} else {
									Message message = handler.obtainMessage(5,
											"当前已是最后一页");
									handler.sendMessage(message);
								}
							}
						} else {
							continue;
						}
					} catch (MalformedURLException e) {
						Message message = handler.obtainMessage(0,
								"网络链接地址错误，请检查网络链接是否可用");
						handler.sendMessage(message);
					} catch (IOException e) {
						Message message = handler.obtainMessage(0,
								"读取数据失败，请检查网络链接是否可用");
						handler.sendMessage(message);
					}
					break;
				}
				if (responseCode == -1 && connectionCount >= 3) {
					Message message = handler.obtainMessage(0, "请求超时，请稍后再试");
					handler.sendMessage(message);
				}
				// Closed on the worker thread after every path, including errors.
				dialog.dismiss();
			}
		}.start();
	}

	/**
	 * Runs on the loader's worker thread and only posts messages: one layout message first, then
	 * one message 1 per record. For example, 12 records on a first load give message 3 then twelve
	 * message 1s; 4 records on an append give message 4 then four rows.
	 */
	public void LoadListView(String dataStr, boolean isAppend) {
		if (dataStr.trim().length() > 0) {
			String[] items = dataStr.split(";");
			if (items != null && items.length > 0) {
				// With 10 or more records, a first load gets a fresh adapter with a More footer
				// (3) and an append changes nothing. With fewer, a first load builds a footerless
				// adapter (2) and an append drops the footer (4).
				if (items.length >= 10) {
					if (!isAppend) {
						Message message = handler.obtainMessage(3, "");
						handler.sendMessage(message);
					}
				} else {
					if (!isAppend) {
						Message message = handler.obtainMessage(2, "");
						handler.sendMessage(message);
					} else {
						Message message = handler.obtainMessage(4, "");
						handler.sendMessage(message);
					}
				}
				for (int i = 0; i <= items.length - 1; i++) {
					String[] values = items[i].split("&");
					// Records with fewer than five fields are skipped. Fields are read in the
					// order userId, petName, remark, photoUrl, actAmount, and a default drawable
					// stands as the image until the photo arrives.
					if (values != null && values.length >= 5) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("userId", values[0]);
						map.put("petName", values[1]);
						map.put("remark", values[2]);
						map.put("image", BitmapFactory.decodeResource(
								getResources(), R.drawable.d));
						map.put("actAmount", values[4]);
						map.put("photoUrl", values[3]);
						Message message = handler.obtainMessage(1, map);
						handler.sendMessage(message);
					}
				}
			} else {
				Message message = handler.obtainMessage(0, "暂时还没有关注人创建活动");
				handler.sendMessage(message);
			}
		} else {
			Message message = handler.obtainMessage(0, "暂时还没有关注人创建活动");
			handler.sendMessage(message);
		}
	}

	public void GoBackToActManager(View v) {
		finish();
	}

	/**
	 * Restarts at page 0 and removes an existing footer, so a full first page can add a single new
	 * one.
	 */
	public void LoadFocuses(View v) {
		pageIndex = 0;
		if (this.lvFocusesList.getFooterViewsCount() > 0)
			this.lvFocusesList.removeFooterView(this.footView);
		this.LoadAllFoucsUserList(false);
	}

	private void AddFootView() {
		this.footView = getLayoutInflater().inflate(R.layout.foot_view, null);
		Button btnMore = (Button) this.footView
				.findViewById(R.foot_view_id.btnMore);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Advances the page before the request so the loader fetches the next page and
				// appends it.
				pageIndex += 1;
				LoadAllFoucsUserList(true);
			}
		});
		this.lvFocusesList.addFooterView(this.footView);
	}

	/* Handle START */
	class LoadActFocusListHandle extends Handler {
		public LoadActFocusListHandle(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			// Applies each worker message on the handler's looper: 0 toast, 1 add a row, 2 new
			// adapter, 3 footer plus new adapter, 4 remove footer, 5 toast and remove footer.
			if (message != null) {
				switch (message.what) {
				case 0:
					Toast.makeText(Act_MyFocusList.this, message.obj.toString(),
							Toast.LENGTH_LONG).show();
					break;
				case 1:
					Map<String, Object> map = (Map<String, Object>) message.obj;
					adapter.getAdapterData().add(map);
					adapter.notifyDataSetChanged();
					// The literal text 'null' marks a user without a photo. Otherwise the photo is
					// fetched for position count minus one, the row just added.
					if (!map.get("photoUrl").toString().equals("null")) {
						new AsyncLoader().execute(new String[] {
								String.valueOf(adapter.getCount() - 1),
								map.get("photoUrl").toString() });
					}
					break;
				case 2:
					List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
					// Replacing the adapter clears previously shown rows; this page's rows follow
					// as message 1.
					adapter = new ActFriendListAdapter(
							Act_MyFocusList.this,
							Act_MyFocusList.this.getLayoutInflater(),
							list,
							((MyApp) Act_MyFocusList.this.getApplication())
									.getLoginUser().getUserId());
					lvFocusesList.setAdapter(adapter);
					break;
				case 3:
					// The footer goes in before the new adapter is set on the list.
					AddFootView();
					List<Map<String, Object>> list1 = new ArrayList<Map<String, Object>>();
					adapter = new ActFriendListAdapter(
							Act_MyFocusList.this,
							Act_MyFocusList.this.getLayoutInflater(),
							list1,
							((MyApp) Act_MyFocusList.this.getApplication())
									.getLoginUser().getUserId());
					lvFocusesList.setAdapter(adapter);
					break;
				case 4:
					lvFocusesList.removeFooterView(footView);
					break;
				case 5:
					Toast.makeText(Act_MyFocusList.this, message.obj.toString(),
							Toast.LENGTH_LONG).show();
					lvFocusesList.removeFooterView(footView);
					break;
				}
			}
		}
	}

	/* Handle END */

	/* 图片加载AsyncLoader START */
	class AsyncLoader extends AsyncTask<String, Integer, Integer> {
		// Taken on the UI thread when the task is created, so the image goes to the adapter that
		// held the row.
		private final ActFriendListAdapter target = adapter;
		/**
		 * Written only in the background and read in onPostExecute when loaded is true.
		 */
		private Object image;
		private boolean loaded = false;

		@Override
		protected Integer doInBackground(String... params) {
			// Any failure while fetching leaves loaded false, so the row keeps its default
			// drawable; the row position parsed from params[0] is returned either way.
			try {
				image = CommonMethod.LoadImageFromDistance(
						Act_MyFocusList.this, params[1]);
				loaded = true;
			} catch (NumberFormatException e) {
			} catch (Exception e) {
			}
			return Integer.parseInt(params[0]);
		}

		@Override
		protected void onPostExecute(Integer index) {
			// When the image loaded it replaces the row's default image, and notifyDataSetChanged
			// redraws. Exceptions here, such as a position outside target's data, are swallowed.
			try {
				if (loaded)
					target.getAdapterData().get(index).put("image", image);
				target.notifyDataSetChanged();
				super.onPostExecute(index);
			} catch (Exception e) {
			}
		}
	}

	/* 图片加载AsyncLoader END */

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/* 创建 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The profile entry is offered only when the logged-in user id is positive.
		if (((MyApp) this.getApplication()).getLoginUser().getUserId() > 0)
			menu.add(Menu.NONE, Menu.FIRST, 0, "个人资料").setIcon(
					getResources().getDrawable(R.drawable.own));
		menu.add(Menu.NONE, Menu.FIRST + 1, 0, "系统设置").setIcon(
				getResources().getDrawable(R.drawable.system_set));
		menu.add(Menu.NONE, Menu.FIRST + 2, 0, "切换账号").setIcon(
				getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(Menu.NONE, Menu.FIRST + 3, 0, "退出程序").setIcon(
				getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}

	/* 菜单响应 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST:
			((MyApp) Act_MyFocusList.this.getApplication()).setViewUser(null);
			final ProgressDialog dialog = ProgressDialog.show(this, "",
					"正在加载个人资料...");
			dialog.show();
			// Each entry starts its activity from a worker thread and closes its progress dialog
			// there.
			new Thread() {
				@Override
				public void run() {
					Act_MyFocusList.this.startActivity(new Intent(
							Act_MyFocusList.this, PersonPage.class));
					dialog.dismiss();
				}
			}.start();
			break;
		case Menu.FIRST + 1:
			final ProgressDialog s_dialog = ProgressDialog.show(this, "",
					"正在进入系统设置页面...");
			s_dialog.show();
			new Thread() {
				@Override
				public void run() {
					Act_MyFocusList.this.startActivity(new Intent(
							Act_MyFocusList.this, SystemSetManager.class));
					s_dialog.dismiss();
				}
			}.start();
			break;
		case Menu.FIRST + 2:
			final ProgressDialog p_dialog = ProgressDialog.show(this, "",
					"正在切换账号重新登录...");
			p_dialog.show();
			new Thread() {
				public void run() {
					// Opens Login first, then calls RemoveListener and ExitSystem, and finally
					// closes this activity.
					startActivity(new Intent(Act_MyFocusList.this, Login.class));
					ApplicationManager.RemoveListener();
					ApplicationManager.ExitSystem();
					p_dialog.dismiss();
					finish();
				}
			}.start();
			break;
		case Menu.FIRST + 3:
			new AlertDialog.Builder(Act_MyFocusList.this)
					.setTitle("退出提示")
					.setMessage("确定要退出应用程序?")
					.setPositiveButton("退出程序",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									try {
										ApplicationManager.RemoveListener();
										ApplicationManager.ExitSystem();
									} catch (Exception exit) {
										// If exiting throws, only this activity is finished.
										Act_MyFocusList.this.finish();
									}
								}
							}).setNegativeButton("继续使用", null).show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
