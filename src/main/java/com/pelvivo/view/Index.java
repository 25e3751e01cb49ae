/*
 * Shows a home screen that lists public "hot" activities fetched from the server, and starts
 * MessageService if it is not already running. Each network method builds a URL from BaseUrl and
 * retries up to three times while no HTTP response code has come back. It keeps only the text
 * between the first '{' and the first '}', then splits it into ';'-separated records of
 * '&'-separated fields. Worker threads change the list and show toasts only by posting to
 * MyHandler, whose message codes reset the adapter, append rows, or remove the "more" footer.
 * AsyncLoader later fills each row's picture, and the exit dialogs can minimize to a notification
 * that onResume cancels.
 */
package com.pelvivo.view;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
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

import com.baidu.mapapi.MapActivity;
import com.pelvivo.adapter.PublicActivityListAdapter;
import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.BaiduLocationManager;
import com.pelvivo.data.MyApp;
import com.pelvivo.service.MessageService;
import com.pelvivo.tool.CommonMethod;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Index extends MapActivity {
	private NotificationManager nitifyManager;
	/**
	 * One id serves both for posting the "minimized" notification and for cancelling it in
	 * onResume.
	 */
	private int notifyManagerId = 62210119;
	public Location curr_location = null;
	private PublicActivityListAdapter adapter = null;
	private MyHandler myHandler;
	/**
	 * The page number is reset to 0 by a refresh and incremented by the footer button before
	 * loading, and it is sent as the pageIndex query parameter.
	 */
	private int pageIndex = 0;// 当前页码
	private ListView lvPublicActivs;
	/**
	 * Kept in a field so that handler cases 3 and 4 can remove this same footer instance from the
	 * list.
	 */
	private View footView = null;

	/**
	 * The order matters: the list view must be found before setListener attaches its click
	 * listener, and InitView adds the footer and starts the first load. Any exception shows a
	 * toast and exits the whole application.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main);
			ApplicationManager.runningContexts.add(this);
			InstanceView();
			setListener();
			InitView();
			// 启动服务
			StartService();

		} catch (Exception e) {
			Toast.makeText(this, "首页初始化失败，请重新登录再试一次", Toast.LENGTH_LONG)
					.show();
			ApplicationManager.ExitSystem();
		}
	}

	// 启动服务
	private void StartService() {
		// Every running service is scanned by class name, so MessageService is started only when
		// no running instance is found.
		ActivityManager myAM = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> myList = myAM
				.getRunningServices(Integer.MAX_VALUE);
		boolean isRun = false;
		for (ActivityManager.RunningServiceInfo runService : myList) {
			if (runService.service.getClassName().equals(
					"com.pelvivo.service.MessageService")) {
				isRun = true;
				break;
			}
		}
		if (!isRun) {
			Intent service = new Intent(this, MessageService.class);
			startService(service);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void InstanceView() {
		lvPublicActivs = (ListView) findViewById(R.index_id.lvPublicActivs);
	}

	private void InitView() {
		// The footer is added before any adapter is set, because AddFootView calls addFooterView
		// on the list.
		AddFootView();// 添加底部视图
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				"正在加载热门活动信息...");
		dialog.show();
		// A new handler is bound to the calling thread's looper, which is the UI thread here, so
		// work posted from the worker thread runs on the UI thread.
		myHandler = new MyHandler(Looper.myLooper());
		final Thread thread = new Thread() {
			@Override
			public void run() {
				// Passing false makes the loader first post code 2, which replaces the adapter
				// with an empty one before rows arrive.
				LoadHotActivity(false);
				dialog.dismiss();
			}
		};
		thread.start();
	}

	// 创建活动信息
	public void CreateNewActivity(View view) {
		// The activity-type list is fetched on a worker thread, and CreateActivity is opened from
		// that thread once the list arrives.
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				"正在加载创建活动基本数据");
		dialog.show();
		myHandler = new MyHandler(Looper.myLooper());
		final Thread thread = new Thread() {
			@Override
			public void run() {
				LoadActivityTypes();
				dialog.dismiss();
			}
		};
		thread.start();
	}

	// 加载活动类型
	public void LoadActivityTypes() {
		int timeOutCount = 0;
		int responCode = -1;
		BaseUrl bu = new BaseUrl();
		// The loop repeats only while responCode is still -1, meaning no response code was
		// received. A non-200 code ends the loop with no message.
		while (responCode == -1 && timeOutCount < 3) {
			timeOutCount++;
			try {
				URL url = new URL(bu.baseUrlStr
						+ "CreateNewActivityServlet?actTypeId=0");
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				responCode = connection.getResponseCode();
				if (responCode == HttpURLConnection.HTTP_OK) {
					InputStream is = connection.getInputStream();
					// The whole body is read.
					byte[] body = CommonMethod.readAll(is);
					is.close();
					String data = new String(body, "utf-8");
					// The body is cut to the text inside the first brace pair, for example
					// "{1&Sport;2&Music}" becomes "1&Sport;2&Music". With only one brace or none,
					// the braces are simply stripped.
					if (data.contains("{") && data.contains("}")) {
						data = data.substring(data.indexOf("{") + 1,
								data.indexOf("}"));
					} else {
						data = data.replace("{", "").replace("}", "");
					}
					// An empty result, or one without any '&', means no usable type; the user sees
					// a toast and the loop stops.
					if (data.length() <= 0 || !data.contains("&")) {
						Message message = myHandler.obtainMessage(0, "加载查询条件数据失败，请再试一次");
						myHandler.sendMessage(message);
						break;
					}
					String[] result = data.split(";");
					if (result.length <= 0) {
						break;
					}
					// A placeholder entry with id 0 goes first. For "1&Sport;2&Music" the ids
					// become "0&1&2&", which splits to ["0","1","2"] because split drops the
					// trailing empty string.
					String actTypeIdsStr = "0&";
					String actTypeDesesStr = "请选择类&";
					for (String itemStr : result) {
						String[] itemArry = itemStr.split("&");
						// Records with fewer than two fields are skipped, and fields beyond the
						// second are ignored.
						if (itemArry.length >= 2) {
							actTypeIdsStr += itemArry[0] + "&";
							actTypeDesesStr += itemArry[1] + "&";
						}
					}

					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("actClassIds", actTypeIdsStr.split("&"));
					intent.putExtra("actClassDeses", actTypeDesesStr
							.split("&"));
					intent.setClass(Index.this, CreateActivity.class);
					// No break follows this call; the loop still ends because responCode now holds
					// 200.
					startActivity(intent);
				}
			} catch (MalformedURLException e) {
				Message message = myHandler.obtainMessage(0, "加载查询条件数据时网络异常，请稍后再试");
				myHandler.sendMessage(message);
			} catch (IOException e) {
				Message message = myHandler.obtainMessage(0, "加载查询条件数据发生异常，请稍后再试");
				myHandler.sendMessage(message);
			}
		}
		// This is reached only after three attempts that all failed before a response code was
		// received.
		if (responCode == -1 && timeOutCount >= 3) {
			Message message = myHandler.obtainMessage(0, "请求超时，请再试一次");
			myHandler.sendMessage(message);
		}
	}

	// 刷新活动信息
	public void RefreshHotActivity(View view) {
		// Handler case 3 may have removed the footer at the last page, so a refresh puts it back.
		if (lvPublicActivs.getFooterViewsCount() <= 0) {
			AddFootView();
		}
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				"正在刷新热门活动信息...");
		dialog.show();
		myHandler = new MyHandler(Looper.myLooper());
		final Thread thread = new Thread() {
			@Override
			public void run() {
				// The page is reset on the worker thread just before the load, so the request asks
				// for page 0.
				pageIndex = 0;
				LoadHotActivity(false);
				dialog.dismiss();
			}
		};
		thread.start();
	}

	private void setListener() {
		// The location manager is stored in the application object, and that object is also
		// published through ApplicationManager.myApp.
		BaiduLocationManager locationManager = new BaiduLocationManager(this);
		MyApp myApp = (MyApp) getApplication();
		myApp.setLocationManager(locationManager);
		ApplicationManager.myApp = myApp;
		nitifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The footer is added after the rows, so for a row the clicked position equals its index
		// in the adapter data.
		lvPublicActivs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int index, long id) {
				final ProgressDialog dialog = ProgressDialog.show(Index.this,
						"", "正在加载活动详细信息...");
				dialog.show();
				myHandler = new MyHandler(Looper.myLooper());
				@SuppressWarnings("unchecked")
				final Map<String, Object> map = (Map<String, Object>) adapter
						.getAdapterData().get(index);
				final Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							// The row's five joined fields, its id, and its photo URL are passed
							// on. A missing key or a non-numeric actId lands in the catch and
							// shows a toast.
							LoadActivityDetailInfo(Index.this, index, map.get(
									"origiData").toString(), Integer
									.parseInt(map.get("actId").toString()), map
									.get("photoUrl").toString());
						} catch (Exception e) {
							Message message = myHandler.obtainMessage(0,
									"加载该活动详细信息发生异常，暂时不能查看该活动的详细信息");
							myHandler.sendMessage(message);
						}
						dialog.dismiss();
					}
				};
				thread.start();
			}
		});
	}

	/*
	 * 签到
	 */
	public void SignIn(View view) {
		// A progress dialog is shown while a worker thread starts the sign-in screen and then
		// dismisses the dialog; the next three methods follow the same pattern for other screens.
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				"正在进入签到页面,请稍候...");
		dialog.show();
		final Thread thread = new Thread() {
			@Override
			public void run() {
				startActivity(new Intent(Index.this, SignInAddrsssList.class));
				dialog.dismiss();
			}
		};
		thread.start();
	}

	/*
	 * 个人信息管理
	 */
	public void ManagerPersonInfo(View view) {
		((MyApp) getApplication()).setViewUser(null);
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				"正在加载个人资料...");
		dialog.show();
		final Thread thread = new Thread() {
			@Override
			public void run() {
				startActivity(new Intent(Index.this, PersonPage.class));
				dialog.dismiss();
			}
		};
		thread.start();
	}

	/*
	 * 搜索
	 */
	public void searchGoodFriend(View view) {
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				"正在加载好友资料...");
		dialog.show();
		final Thread thread = new Thread() {
			@Override
			public void run() {
				startActivity(new Intent(Index.this, UserManager.class));
				dialog.dismiss();
			}
		};
		thread.start();
	}

	/*
	 * 活动管理
	 */
	public void OpenActivityMananger(View view) {
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				"正在加载活动管理数据...");
		dialog.show();
		final Thread thread = new Thread() {
			@Override
			public void run() {
				startActivity(new Intent(Index.this, MyActivityManager.class));
				dialog.dismiss();
			}
		};
		thread.start();
	}

	/**
	 * GPS路线编写
	 * */
	public void GPSRouteManager(View view) {
		// This feature only shows a short "not available yet" toast.
		Toast.makeText(this, "暂时不能使用", Toast.LENGTH_SHORT).show();
	}

	/*
	 * 加载热门活动信息
	 */
	public void LoadHotActivity(boolean isAdd) {
		// When isAdd is true, the rows are appended to the current list and an empty page means
		// the last page was reached. When isAdd is false, the list is rebuilt from page 0.
		int timeOutCount = 0;
		int responCode = -1;
		BaseUrl bu = new BaseUrl();
		while (responCode == -1 && timeOutCount < 3) {
			timeOutCount++;
			try {
				URL url = new URL(bu.baseUrlStr + "CreateActivityServlet"
						+ "?pageIndex=" + pageIndex);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				responCode = connection.getResponseCode();
				if (responCode == HttpURLConnection.HTTP_OK) {
					InputStream is = connection.getInputStream();
					byte[] body;
					// The stream is closed and the connection is dropped even if reading fails;
					// that IOException then reaches the outer catch with responCode already set.
					try {
						body = CommonMethod.readAll(is);
					} finally {
						is.close();
						connection.disconnect();
					}
					String data = new String(body, "utf-8").trim();
					if (data.contains("{") && data.contains("}")) {
						data = data.substring(data.indexOf("{") + 1,
								data.indexOf("}"));
					} else {
						data = data.replace("{", "").replace("}", "");
					}
					// An empty page shows an "no hot activities" toast on a first load. When
					// appending, it sends code 3, which shows "already the last page" and removes
					// the footer.
					if (data.length() <= 0 || !data.contains("&")) {
						if (!isAdd) {
							Message message = myHandler.obtainMessage(0,
									"没有发现任何热门活动，赶快去创建一个公开活动吧");
							myHandler.sendMessage(message);
						} else {
							Message message = myHandler.obtainMessage(3, "");
							myHandler.sendMessage(message);
						}
						break;
					}

					LoadListView(data, isAdd);
					break;
				}
			} catch (MalformedURLException e) {
				Message message = myHandler.obtainMessage(0, "网络连接异常，已尝试再次连接");
				myHandler.sendMessage(message);
			} catch (IOException e) {
				// A responCode of -1 means the failure came before any response, so the loop
				// retries quietly. Otherwise a toast is shown and the loop ends.
				if (responCode != -1) {
					Message message = myHandler.obtainMessage(0, "读取数据时发生异常，已尝试再次读取");
					myHandler.sendMessage(message);
				}
			}
		}
		if (responCode == -1 && timeOutCount >= 3) {
			Message message = myHandler.obtainMessage(0, "请求超时，请稍后再试");
			myHandler.sendMessage(message);
		}
	}

	/**
	 * Each record becomes one row map, which is sent to the handler as code 1. When isAdd is
	 * false, code 2 is posted first, and because the handler's queue keeps order, the reset runs
	 * before any row is added.
	 */
	public void LoadListView(String data, boolean isAdd) {
		String[] result = data.split(";");
		if (result != null && result.length > 0) {
			if (!isAdd) {
				Message message = myHandler.obtainMessage(2, "");
				myHandler.sendMessage(message);
			}
			for (int recordIndex = 0; recordIndex <= result.length - 1; recordIndex++) {
				String[] itemArray = result[recordIndex].split("&");
				// Records need at least ten fields. Fields 0 to 5 and 7 to 9 are read, and field 6
				// is not.
				if (itemArray == null || itemArray.length < 10) {
					continue;
				}
				Map<String, Object> item = new HashMap<String, Object>();
				// Fields 0 to 4 are joined back with '&'. LoadActivityDetailInfo later adds the
				// server's detail text to this string.
				item.put("origiData", itemArray[0] + "&" + itemArray[1] + "&"
						+ itemArray[2] + "&" + itemArray[3] + "&"
						+ itemArray[4]);
				// 原始数据
				item.put("actId", itemArray[0]);// 活动ID
				// Every row starts with a bundled drawable, and AsyncLoader replaces it when a
				// photo URL is given.
				item.put("image", BitmapFactory.decodeResource(getResources(),
						R.drawable.d));// 头像数据
				item.put("title", itemArray[1]);// 活动主题
				item.put("des", itemArray[2]);// 活动描述
				item.put("addr", itemArray[3]);// 活动地址
				item.put("feeType", itemArray[4]);// 收费类型
				item.put("date", itemArray[5]);// 活动时间
				item.put("start_date", itemArray[7]);// 开始时间
				item.put("end_date", itemArray[8]);// 结束时间
				Date nowDate = Calendar.getInstance().getTime();
				// The state is "not started" when compare_date is positive for the start date,
				// "held" when it is negative for the end date, and "in progress" otherwise.
				// onRestart repeats the same test.
				if (CommonMethod.compare_date(itemArray[7], nowDate) > 0) {
					item.put("actState", "未开始");
				} else if (CommonMethod.compare_date(itemArray[8], nowDate) < 0) {
					item.put("actState", "已举行");
				} else {
					item.put("actState", "进行中");
				}
				item.put("photoUrl", itemArray[9]);// 头像路径
				// Position of the record within this response; the row's place in the adapter's
				// list is taken when the row is added.
				item.put("index", recordIndex);
				// The map itself is handed to the UI thread, so the handler and AsyncLoader share
				// this object.
				Message message = myHandler.obtainMessage(1, item);
				myHandler.sendMessage(message);
			}
		}
	}

	/**
	 * This inflates a fresh footer each time and replaces the stored reference to it.
	 */
	private void AddFootView() {
		footView = getLayoutInflater().inflate(R.layout.foot_view, null);
		Button btnMore = (Button) footView.findViewById(R.foot_view_id.btnMore);
		btnMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The page is advanced before the load starts, so the request asks for the next
				// page and its rows are appended.
				pageIndex++;
				final ProgressDialog dialog = ProgressDialog.show(Index.this,
						"", "正在加载更多热门活动信息...");
				dialog.show();
				myHandler = new MyHandler(Looper.myLooper());
				final Thread thread = new Thread() {
					@Override
					public void run() {
						LoadHotActivity(true);
						dialog.dismiss();
					}
				};
				thread.start();
			}
		});
		lvPublicActivs.addFooterView(footView);
	}

	/**
	 * 重新启动
	 * */
	@Override
	public void onRestart() {
		// 判断活动状态
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> data = adapter != null ? adapter.getAdapterData() : null;
		// When the screen comes back, every row's state label is recomputed against the current
		// time, because it may have changed while the screen was away.
		if (null != data) {
			for (Map<String, Object> item : data) {
				Date nowDate = Calendar.getInstance().getTime();
				if (CommonMethod.compare_date(item.get("start_date").toString(),
						nowDate) > 0) {
					item.put("actState", "未开始");
				} else if (CommonMethod.compare_date(item.get("end_date")
						.toString(), nowDate) < 0) {
					item.put("actState", "已举行");
				} else {
					item.put("actState", "进行中");
				}
				adapter.notifyDataSetChanged();
			}
		}
		// 移除 actionIndex 对应的活动
		MyApp myApp = (MyApp) getApplication();
		// A row position other than -1 stored in the application object is removed from the list,
		// and the field is then reset to -1 so that the same row is not removed twice.
		if (myApp.actionIndex != -1 && data != null) {
			adapter.getAdapterData().remove(myApp.actionIndex);
			adapter.notifyDataSetChanged();
			myApp.actionIndex = -1;
		}
		super.onRestart();
	}

	// 加载活动详细信息
	public void LoadActivityDetailInfo(Context context, int index,
			String origiData, int actId, String image) {
		// This asks the server for one activity's details for the logged-in user, then opens
		// ActivityDetailInfo with the row's basic fields followed by the returned detail fields.
		int timeOutCount = 0;
		int responCode = -1;
		BaseUrl bu = new BaseUrl();
		while (responCode == -1 && timeOutCount < 3) {
			timeOutCount++;
			try {
				URL url = new URL(bu.baseUrlStr + "CreateActivityServlet"
						+ "?actId=" + actId + "&userId="
						+ ((MyApp) getApplication()).getLoginUser().getUserId()
						+ "&handler=" + "query");
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				responCode = connection.getResponseCode();
				if (responCode == HttpURLConnection.HTTP_OK) {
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
					if (data.length() <= 0) {
						Message message = myHandler.obtainMessage(0,
								"加载活动详细数据失败，请再试一次");
						myHandler.sendMessage(message);
						break;
					}
					// A reply with no '&' ends the method quietly, with no toast.
					if (!data.contains("&")) {// 如果没有数据添加
						break;
					}
					Intent params = new Intent();
					params.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					params.setClass(context, ActivityDetailInfo.class);
					params.putExtra("index", index);
					params.putExtra("image", image);
					// For example, origiData "7&Hike&desc&Park&free" plus data "x&y" gives
					// "7&Hike&desc&Park&free&x&y".
					params.putExtra("ActDetailStr", origiData + "&" + data);
					params.putExtra("appType", 2);// 2表示是从首页跳转
					context.startActivity(params);
					break;
				}
			} catch (MalformedURLException e) {
				Message message = myHandler.obtainMessage(0, "网络链接地址错误，请检查网络链接是否可用");
				myHandler.sendMessage(message);
			} catch (IOException e) {
				// A responCode of -1 means the failure came before any response and the loop
				// retries. Once a code exists, a toast is shown and the loop ends.
				if (responCode != -1) {
					Message message = myHandler.obtainMessage(0, "读取数据失败，请再试一次");
					myHandler.sendMessage(message);
				}
			}
		}
		if (responCode == -1 && timeOutCount >= 3) {
			Message message = myHandler.obtainMessage(0, "加载活动详细数据失败，请再试一次");
			myHandler.sendMessage(message);
		}
	}

	// handler处理
	public class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Message codes: 0 shows obj as a long toast, 1 appends a row map, 2 installs a new empty
		 * adapter, 3 shows a last-page toast and removes the footer, and 4 only removes the
		 * footer.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			if (message != null) {
				switch (message.what) {
				case 0:
					Toast.makeText(Index.this, message.obj.toString(),
							Toast.LENGTH_LONG).show();
					break;
				case 1:// 活动信息数据处理
					try {
						Map<String, Object> item = (Map<String, Object>) message.obj;
						// The row's place is size minus one right after the add, and that position
						// goes to AsyncLoader as its first parameter.
						adapter.getAdapterData().add(item);
						adapter.notifyDataSetChanged();
						// The photo is downloaded only when the URL field is not the literal text
						// "null".
						if (!item.get("photoUrl").toString().equals("null")) {
							AsyncLoader loader = new AsyncLoader();
							loader.item = item;
							loader.execute(String.valueOf(adapter
									.getAdapterData().size() - 1), item.get("photoUrl")
									.toString());
						}
					} catch (Exception e) {
						// 数据异常时忽略该条记录
					}
					break;
				case 2:
					// The adapter starts with an empty list that case 1 then fills, and it is
					// given the logged-in user's id.
					adapter = new PublicActivityListAdapter(Index.this,
							getLayoutInflater(),
							new ArrayList<Map<String, Object>>(),
							((MyApp) getApplication()).getLoginUser()
									.getUserId(), 2);
					lvPublicActivs.setAdapter(adapter);
					break;
				case 3:// 没有数据处理
					Toast.makeText(Index.this, "当前已是最后一页",
							Toast.LENGTH_LONG).show();
					lvPublicActivs.removeFooterView(footView);
					break;
				case 4:// 隐藏底部栏
					lvPublicActivs.removeFooterView(footView);
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu ids 1, 2 and 3 are the ones that onOptionsItemSelected switches on.
		menu.add(0, 1, 0, "个人资料").setIcon(
				getResources().getDrawable(R.drawable.own));
		menu.add(0, 2, 0, "切换账号").setIcon(
				getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(0, 3, 0, "退出程序").setIcon(
				getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:// 个人资料
			((MyApp) getApplication()).setViewUser(null);
			final ProgressDialog dialog = ProgressDialog.show(this, "",
					"正在加载个人资料,请稍候...");
			dialog.show();
			final Thread thread = new Thread() {
				@Override
				public void run() {
					startActivity(new Intent(Index.this, PersonPage.class));
					dialog.dismiss();
				}
			};
			thread.start();
			break;
		case 2:// 切换账号重新登录
			final ProgressDialog p_dialog = ProgressDialog.show(this, "",
					"正在切换账号重新登录...");
			p_dialog.show();
			// Login is started and this screen is finished from the worker thread, and only then
			// is the dialog dismissed.
			final Thread closeThread = new Thread() {
				@Override
				public void run() {
					startActivity(new Intent(Index.this, Login.class));
					finish();
					p_dialog.dismiss();
				}
			};
			closeThread.start();
			break;
		case 3:// 退出程序
			// "Exit" stops the whole application through ApplicationManager. "Minimize" posts a
			// notification with notifyManagerId and finishes only this screen.
			new AlertDialog.Builder(this)
					.setTitle("退出提示")
					.setMessage("确定要退出吗?")
					.setPositiveButton("退出程序",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									ApplicationManager.ExitSystem();
								}
							})
					.setNeutralButton("最小化",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									CommonMethod.showNotification(
											R.drawable.a_logo, "正在最小化到任务栏",
											"同城交友", "在线", Index.this,
											Index.class, nitifyManager,
											notifyManagerId);
									finish();
								}
							}).setNegativeButton("继续使用", null).show();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// 退出程序
	public void ExitSystem(View view) {
		// The same exit dialog is opened from a button, but here both exit and minimize end by
		// calling ApplicationManager.ExitSystem.
		new AlertDialog.Builder(this)
				.setTitle("退出提示")
				.setMessage("确定要退出吗?")
				.setPositiveButton("退出程序",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								ApplicationManager.ExitSystem();
							}
						})
				.setNeutralButton("最小化",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								CommonMethod.showNotification(
										R.drawable.a_logo, "正在最小化到任务栏",
										"同城交友", "在线", Index.this,
										Index.class, nitifyManager,
										notifyManagerId);
								ApplicationManager.ExitSystem();
							}
						}).setNegativeButton("继续使用", null).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Home both open the exit dialog and are consumed there.
		if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
			// In this dialog, "exit" only finishes this screen instead of the whole application.
			new AlertDialog.Builder(this)
					.setTitle("退出提示")
					.setMessage("确定要退出吗?")
					.setPositiveButton("退出",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									finish();
								}
							})
					.setNeutralButton("最小化",
							new AlertDialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									CommonMethod.showNotification(
											R.drawable.a_logo, "正在最小化到任务栏",
											"同城交友", "在线", Index.this,
											Index.class, nitifyManager,
											notifyManagerId);
									finish();
								}
							}).setNegativeButton("继续使用", null).show();
			// Returning true consumes the key, so the default back action does not run.
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This clears the minimize notification on return. nitifyManager is set in setListener, so
		// onCreate must have reached that call first.
		nitifyManager.cancel(notifyManagerId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on a map, so MapActivity is told false.
		return false;
	}

	// 异步方式加载图片
	class AsyncLoader extends AsyncTask<String, Integer, Integer> {
		// The row this download belongs to, set before execute.
		Map<String, Object> item;

		/**
		 * params[0] is the row position as text and params[1] is the photo URL. The bitmap is
		 * written straight into the shared row map, and any error is shown as a toast through the
		 * handler.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			try {
				Bitmap bm = CommonMethod.LoadImageFromDistance(Index.this,
						params[1]);
				item.put("image", bm);
			} catch (NumberFormatException e) {
				myHandler.obtainMessage(0, String.valueOf(e.getMessage())).sendToTarget();
			} catch (Exception e) {
				myHandler.obtainMessage(0, String.valueOf(e.getMessage())).sendToTarget();
			}
			// The position is returned even when the download failed, so onPostExecute still runs.
			return Integer.parseInt(params[0]);
		}

		@Override
		protected void onPostExecute(Integer index) {
			// This runs on the UI thread, so the list redraws with the new bitmap that was put
			// into the row map.
			adapter.notifyDataSetChanged();
			super.onPostExecute(index);
		}
	}

	// 加载好友动态
	public void LoadFriendActStatus(View v) {
		// Friend status data is fetched on a worker thread. If it is not empty, FriendNewStatus
		// opens with the raw text between the braces.
		final ProgressDialog dialog = ProgressDialog.show(Index.this, "",
				"正在加载好友动态数据，请稍候...");
		dialog.show();
		myHandler = new MyHandler(Looper.myLooper());
		final Thread thread = new Thread() {
			@Override
			public void run() {
				int timeOutCount = 0;
				int responCode = -1;
				BaseUrl bu = new BaseUrl();
				while (responCode == -1 && timeOutCount < 3) {
					timeOutCount++;
					try {
						URL url = new URL(bu.baseUrlStr
								+ "FriendSignInServlet" + "?userId="
								+ ((MyApp) getApplication()).getLoginUser()
										.getUserId());
						HttpURLConnection connection = (HttpURLConnection) url
								.openConnection();
						connection.setDoInput(true);
						connection.connect();
						responCode = connection.getResponseCode();
						// Only HTTP 200 is handled, and any other code ends the loop with no
						// message.
						switch (responCode) {
						case HttpURLConnection.HTTP_OK:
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
							if (data.length() <= 0) {
								Message message = myHandler.obtainMessage(0,
										"暂时没有任何好友动态信息");
								myHandler.sendMessage(message);
								// This break leaves only the switch; the while loop then stops
								// because responCode is no longer -1.
								break;
							}
							// 转换页面
							Intent intent = new Intent(Index.this,
									FriendNewStatus.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("data", data);
							startActivity(intent);
							break;
						}
					} catch (MalformedURLException e) {
						Message message = myHandler.obtainMessage(0,
								"网络链接发生异常，暂时不能查看好友动态信息");
						myHandler.sendMessage(message);
					} catch (IOException e) {
						Message message = myHandler.obtainMessage(0,
								"网络链接发生异常，暂时不能查看好友动态信息");
						myHandler.sendMessage(message);
					}
				}
				// This is reached only after three attempts without any response code, and the
				// dialog is dismissed in every case.
				if (responCode == -1 && timeOutCount >= 3) {
					Message message = myHandler.obtainMessage(0, "请求超时，请再试一次");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}
		};
		thread.start();
	}
}
