/*
 * Shows a paged list of activities as a ListView, filling it first from the "data" extra and then
 * from further pages fetched over HTTP. Background threads split the reply text into records and
 * fields and post each result as a Message to LoadFriendActListHandler. That handler runs on the
 * UI looper: it creates the adapter (what 2 or 3), adds rows (what 1), shows toasts (0 and 5) and
 * removes the "more" footer (4 and 5). Order matters: LoadListView posts 2 or 3 before any row
 * message, and the looper handles messages in the order they were sent, so the adapter exists when
 * the rows arrive. The footer button raises pageIndex and picks a loader by the "showType" extra,
 * and tapping a row fetches its details and opens ActivityDetailInfo.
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
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.adapter.PublicActivityListAdapter;
import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.CommonMethod;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadFriendActList extends Activity
{
	/**
	 * Null until the handler handles message 2 or 3, which each build a new adapter over an empty
	 * list; every later row, image and state update goes through its data list.
	 */
	private PublicActivityListAdapter adapter;
	/**
	 * Rebuilt before each background load from Looper.myLooper() on the thread that starts the
	 * load; each of those call sites runs on the UI thread, so all posted messages reach the UI
	 * looper. Worker threads read this field when they post, so a newer handler also receives an
	 * older thread's messages.
	 */
	private LoadFriendActListHandler myHandler;

	private ListView lvFriendActList;
	private TextView tvTitle;

	/**
	 * Zero-based page number that is appended to the "urlStr" extra. Only the footer button raises
	 * it, before each append load, and nothing resets it, so the second click requests urlStr +
	 * "2".
	 */
	private int pageIndex = 0;
	/**
	 * Set when message 3 inflates the footer and removed from the list on message 4 or 5.
	 */
	private View footView = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_friend_act_list);
		// Adds this activity to the running contexts that ApplicationManager keeps for the whole
		// app.
		ApplicationManager.runningContexts.add(this);
		// Views must be looked up first, because InitView writes tvTitle and starts the load that
		// posts to the list.
		InstancedView();
		InitView();
		SetViewListener();
	}

	/**
	 * 实例化视图
	 */
	private void InstancedView()
	{
		lvFriendActList = (ListView) findViewById(R.my_friend_act_list_id.lvFriendActList);
		tvTitle = (TextView) findViewById(R.my_friend_act_list_id.tvTitle);
	}

	/**
	 * 初始化视图
	 */
	private void InitView()
	{
		// If reading the "title" extra throws, the fixed list title is used instead.
		try
		{
			tvTitle.setText(getIntent().getStringExtra("title"));
		}
		catch (Exception ex)
		{
			tvTitle.setText("活动列表");
		}

		/* 加载活动列表 */
		myHandler = new LoadFriendActListHandler(Looper.myLooper());
		// The parsing runs off the UI thread, and each of its results comes back through
		// myHandler, which was just bound to this UI looper.
		new Thread()
		{
			@Override
			public void run()
			{
				// Parses the first page from the "data" extra with isAppend false, so LoadListView
				// posts message 2 or 3 and a fresh adapter is built.
				LoadListView(getIntent().getStringExtra("data"), false);
			}
		}.start();
	}

	/**
	 * 设置视图监听器
	 */
	private void SetViewListener()
	{
		/** 点击列表项时加载活动详细信息 */
		lvFriendActList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int index, long id) {
				final ProgressDialog dialog = ProgressDialog.show(LoadFriendActList.this, "",
						"正在加载活动详细信息，请稍候...");
				dialog.show();
				// LoadActivityDetailInfo reports failures through this handler, so it is bound to
				// the UI looper before the thread starts.
				myHandler = new LoadFriendActListHandler(Looper.myLooper());
				new Thread() {
					@Override
					public void run() {
						try {
							// Reads the origiData, actId and photoUrl fields that LoadListView
							// stored for this row. An index outside the data list, a missing field
							// or a non-numeric actId throws into the catch below, which shows a
							// toast.
							Map<String, Object> map = (Map<String, Object>) adapter
									.getAdapterData().get(index);
							LoadActivityDetailInfo(LoadFriendActList.this, index, map
									.get("origiData").toString(), Integer.parseInt(map.get(
									"actId").toString()), map.get("photoUrl").toString());
						}
						catch (Exception ex) {
							Message message = myHandler.obtainMessage(0, "暂时不能加载活动详细信息");
							myHandler.sendMessage(message);
						}
						// LoadActivityDetailInfo runs synchronously on this thread, so the dialog
						// closes only after the request has ended, whatever its outcome.
						dialog.dismiss();
					}
				}.start();
			}
		});

	}

	/**
	 * 加载活动列表
	 * 
	 * @param msgStr
	 *        活动数据，各条以“;”分隔，字段以“&”分隔
	 * @param isAppend
	 *        是否是加载更多
	 */
	public void LoadListView(String msgStr, boolean isAppend)
	{
		// Records are split on ";" and fields on "&". An empty or whitespace-only string goes
		// straight to the "no data" toast.
		if (msgStr.trim().length() > 0)
		{
			String[] msgArr = msgStr.split(";");
			if (msgArr != null && msgArr.length > 0)
			{
				// A page with 10 or more records is treated as full, so more may follow. On the
				// first page: 10 records post 3 (footer plus new adapter) and 7 records post 2
				// (new adapter, no footer). On an append: 7 records post 4 (footer removed), and
				// 10 post nothing, so the footer stays.
				if (msgArr.length >= 10) // 可能还有更多数据
				{
					if (!isAppend)
					{
						/* 初始化列表并增加footView */
						Message message = myHandler.obtainMessage(3, "");
						myHandler.sendMessage(message);
					}
				}
				else
				// 当前页已是最后一页数据
				{
					if (!isAppend)
					{
						Message message = myHandler.obtainMessage(2, "");
						myHandler.sendMessage(message);
					}
					else
					{
						Message message = myHandler.obtainMessage(4, "");
						myHandler.sendMessage(message);
					}
				}

				// Row messages are posted in record order after the 2 or 3 message, so the handler
				// adds rows to an adapter that already exists.
				for (int i = 0; i <= msgArr.length - 1; i++)
				{
					String[] _ArrItems = msgArr[i].split("&");
					// A record with fewer than 10 fields is skipped with no message. Fields 0 to 5
					// and 7 to 9 are read, and field 6 is not used.
					if (_ArrItems != null && _ArrItems.length >= 10)
					{
						Map<String, Object> map = new HashMap<String, Object>();
						// Rejoins the first five fields with "&". The detail screen later receives
						// this string followed by the detail reply.
						map.put("origiData", _ArrItems[0] + "&" + _ArrItems[1] + "&" + _ArrItems[2] + "&"
								+ _ArrItems[3] + "&" + _ArrItems[4]);
						map.put("actId", _ArrItems[0]); // 活动ID
						// Each row starts with a bundled drawable. AsyncLoader replaces it once
						// the photo at photoUrl is fetched.
						map.put("image", BitmapFactory.decodeResource(getResources(),
								R.drawable.d)); /* 加载聚会头像图标 */
						map.put("title", _ArrItems[1]); // 聚会标题
						map.put("des", _ArrItems[2]); // 聚会介绍
						map.put("addr", _ArrItems[3]); // 聚会地址
						map.put("feeType", _ArrItems[4]); // 费用类型
						map.put("date", _ArrItems[5]); /* 组织聚会时间 */
						map.put("start_date", _ArrItems[7]); // 聚会开始时间
						map.put("end_date", _ArrItems[8]); // 聚会结束时间

						// A start after now means not started. Otherwise an end before now means
						// already held, and anything else means in progress. An unparsable date
						// compares as 0, so a row whose start and end both fail to parse shows as
						// in progress.
						Date nowDate = Calendar.getInstance().getTime();
						int mark = compare_date(_ArrItems[7], nowDate);
						if (mark > 0) // 未开始
						{
							map.put("actState", "未开始");
						}
						else
						{
							mark = compare_date(_ArrItems[8], nowDate);
							if (mark < 0) // 已举行
							{
								map.put("actState", "已举行");
							}
							else
							// 进行中
							{
								map.put("actState", "进行中");
							}
						}

						map.put("photoUrl", _ArrItems[9]); /* 照片路径 */
						// Position within this page only, not within the whole list.
						map.put("index", i); // 序号
						Message message = myHandler.obtainMessage(1, map);
						myHandler.sendMessage(message);
					}
				}
			}
			else
			// 没有找到任何聚会
			{
				// Reached when the text holds only separators: ";;" splits to an empty array
				// because split drops trailing empty strings.
				Message message = myHandler.obtainMessage(0, "没有找到任何活动数据");
				myHandler.sendMessage(message);
			}
		}
		else
		{
			Message message = myHandler.obtainMessage(0, "没有找到任何活动数据");
			myHandler.sendMessage(message);
		}
	}

	/**
	 * 当重新进入页面时更新聚会状态
	 */
	@Override
	public void onRestart()
	{
		// Recomputes each row's state against the current time, so rows loaded earlier show their
		// new state when the user returns.
		List<Map<String, Object>> list = adapter != null ? adapter.getAdapterData() : null;
		if (list != null)
		{
			for (Map<String, Object> map : list)
			{
				Date nowDate = Calendar.getInstance().getTime();
				// start_date and end_date are present in every map that LoadListView builds, so
				// toString has a value to work on here.
				int mark = compare_date(map.get("start_date").toString(), nowDate);
				if (mark > 0) // 未开始
				{
					map.put("actState", "未开始");
				}
				else
				{
					mark = compare_date(map.get("end_date").toString(), nowDate);
					if (mark < 0) // 已举行
					{
						map.put("actState", "已举行");
					}
					else
					// 进行中
					{
						map.put("actState", "进行中");
					}
				}
				// Refreshes the list after each row is updated.
				adapter.notifyDataSetChanged();
			}
		}
		super.onRestart();
	}

	/**
	 * <b>function:</b> 比较DATE1与date2的先后
	 * 
	 * @param DATE1
	 *        日期1
	 * @param date2
	 *        日期2
	 * @return 1 日期1在日期2之后，-1 日期1在日期2之前，0 相同或无法解析
	 */
	public int compare_date(String DATE1, Date date2)
	{
		// Parsing uses minute precision in the default time zone, while date2 keeps its seconds.
		// So a time in the current minute counts as earlier once that minute has started: at 30
		// seconds past, the result is -1.
		int result = 0;

		// 比较时间，如果时间DATE1晚于date2,说明DATE1在date2的后面，结果为1，反之为-1
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try
		{
			// Text that does not match the pattern leaves result at 0, the same as equal times.
			Date date1 = df.parse(DATE1);

			// The comparison is on epoch milliseconds, so only the instant matters, not the text
			// form.
			if (date1.getTime() > date2.getTime())
			{
				result = 1;
			}
			else if (date1.getTime() < date2.getTime())
			{
				result = -1;
			}

			else
			{
				result = 0;
			}
		}
		catch (Exception exception)
		{
		}
		return result;
	}

	/**
	 * 返回到原先聚会列表
	 * 
	 * @param button
	 */
	public void GoBackToUserList(View button)
	{
		// Takes a View so it can serve as a click handler. It only finishes this activity.
		finish();
	}

	/**
	 * 加载活动详细信息
	 * 
	 * @param imageUrl
	 *        图标URL
	 * @param index
	 *        序号
	 * @param origiData
	 *        数据源
	 * @param actId
	 *        活动ID
	 */
	public void LoadActivityDetailInfo(Context context, int index, String origiData, int actId,
			String imageUrl)
	{
		// Counts completed connections. The loop repeats only while getResponseCode returns -1,
		// and it stops after three such attempts.
		int loop = 0;
		int responseCode = -1;
		BaseUrl bu = new BaseUrl();
		while (responseCode == -1 && loop < 3)
		{
			try
			{
				// Queries one activity for the logged-in user. The actId and userId values are
				// placed in the query string without encoding.
				URL url = new URL(bu.baseUrlStr + "CreateActivityServlet?actId=" + actId
						+ "&userId="
						+ ((MyApp) getApplication()).getLoginUser().getUserId() + "&handler=query");// 取得资源对象
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				loop++;
				responseCode = connection.getResponseCode();

				if (responseCode == HttpURLConnection.HTTP_OK)
				{
					InputStream is = connection.getInputStream();
					// The whole reply is read, then decoded as a whole and trimmed.
					String result_Upload;
					try
					{
						// The stream is closed and the connection dropped in the finally block,
						// even when reading or decoding throws.
						result_Upload = new String(CommonMethod.readAll(is), "utf-8").trim();
					}
					finally
					{
						is.close();
						connection.disconnect();
					}

					// Keeps only the text between the first "{" and the first "}", so "ok{12&a}"
					// becomes "12&a". If "}" comes first, substring throws, and the row-click
					// catch turns that into a toast.
					if (result_Upload.contains("{") && result_Upload.contains("}"))
					{
						int start = result_Upload.indexOf("{") + 1;
						int end = result_Upload.indexOf("}");
						result_Upload = result_Upload.substring(start, end);
					}
					else
					{
						result_Upload = result_Upload.replace("{", "");
						result_Upload = result_Upload.replace("}", "");
					}
					if (result_Upload.length() > 0)
					{
						// A reply containing "&" is taken as detail fields. "exceed" gives the
						// full-roster toast, and any other non-empty reply does nothing.
						if (result_Upload.contains("&"))
						{
							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setClass(context, ActivityDetailInfo.class);
							intent.putExtra("index", index);
							intent.putExtra("image", imageUrl);
							// ActivityDetailInfo receives the row's five list fields followed by
							// the fields from this reply.
							intent.putExtra("ActDetailStr", origiData + "&" + result_Upload);
							intent.putExtra("appType", 2);
							context.startActivity(intent);
						}
						else if (result_Upload.contains("exceed")) // 参加的人数已满了
						{
							Message message = myHandler.obtainMessage(0, "活动参加名额已满，请重新选择一个活动查看");
							myHandler.sendMessage(message);
						}
					}
					else
					{
						Message message = myHandler.obtainMessage(0, "加载活动详细数据失败，请再试一次");
						myHandler.sendMessage(message);
					}
				}
				else
				{
					// Goes back to the loop test. Only a status of -1 leads to another attempt;
					// any other non-OK status ends the loop without a message.
					connection.disconnect();
					continue;
				}
			}
			catch (MalformedURLException e)
			{
				// 链接网址不正确时会给出相应的提示
				Message message = myHandler.obtainMessage(0, "网络链接地址不正确，请请检查网络链接是否可用");
				myHandler.sendMessage(message);
			}
			catch (IOException e)
			{
				Message message = myHandler.obtainMessage(0, "读取活动详细数据失败，请检查网络链接是否可用");
				myHandler.sendMessage(message);
			}
			// Any pass that was not continued ends here, whether it succeeded or an exception was
			// reported.
			break;
		}

		/* 如果连接超时提醒用户 */
		if (responseCode == -1 && loop >= 3)
		{
			Message message = myHandler.obtainMessage(0, "请求超时，请稍后再试");
			myHandler.sendMessage(message);
		}
	}

	/**
	 * 加载更多用户参加的活动数据
	 */
	public void LoadUserAttendActivities(boolean isAppend)
	{
		// Loads the user's joined activities. The other four page loaders differ only in their
		// dialog and toast texts and in where urlStr is built.
		final ProgressDialog dialog = ProgressDialog.show(LoadFriendActList.this, "",
				"正在加载更多用户参加的活动...");
		dialog.show();
		// Bound on the UI thread, so LoadListView's messages from the worker below reach the list.
		myHandler = new LoadFriendActListHandler(Looper.myLooper());
		new Thread()
		{
			@Override
			public void run()
			{
				int loop = 0;
				URL url = null;
				int responseCode = -1;
				// pageIndex is read when the thread runs. A missing "urlStr" extra concatenates to
				// "null0", and new URL throws MalformedURLException, which gives the address
				// toast.
				String urlStr = getIntent().getStringExtra("urlStr") + pageIndex;
				while (responseCode == -1 && loop < 3)
				{
					try
					{
						url = new URL(urlStr);// 取得资源对象
						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						connection.setDoInput(true);
						connection.connect();
						loop++;
						responseCode = connection.getResponseCode();

						if (responseCode == HttpURLConnection.HTTP_OK)
						{
							InputStream is = connection.getInputStream();
							// The whole body is read before the stream is closed and the bytes are
							// decoded as UTF-8.
							byte[] body = CommonMethod.readAll(is);
							is.close();
							String result_Upload = new String(body, "utf-8").trim();

							if (result_Upload.contains("{") && result_Upload.contains("}"))
							{
								int start = result_Upload.indexOf("{") + 1;
								int end = result_Upload.indexOf("}");
								result_Upload = result_Upload.substring(start, end);
							}
							else
							{
								result_Upload = result_Upload.replace("{", "");
								result_Upload = result_Upload.replace("}", "");
							}
							// A reply without "&" counts as no data. On the first load it gives a
							// toast; on an append it posts 5, which shows "last page" and removes
							// the footer.
							if (result_Upload.length() > 0 && result_Upload.contains("&"))
							{
								// Runs on this worker thread and reaches the UI only through its
								// posted messages.
								LoadListView(result_Upload, isAppend);
							}
							else
							// 获取不到数据
							{
								if (!isAppend)
								{
									Message message = myHandler.obtainMessage(0, "用户暂时没有参加任何活动");
									myHandler.sendMessage(message);
								}
								else
								{
									Message message = myHandler.obtainMessage(5, "当前已是最后一页");
									myHandler.sendMessage(message);
								}
							}
						}
						else
						{
							continue;
						}
					}
					catch (MalformedURLException e)
					{
						// 链接网址不正确时会给出相应的提示
						Message message = myHandler.obtainMessage(0, "网络链接地址错误，请检查网络链接是否可用");
						myHandler.sendMessage(message);
					}
					catch (IOException e)
					{
						Message message = myHandler.obtainMessage(0, "读取数据失败，请检查网络链接是否可用");
						myHandler.sendMessage(message);
					}
					break;
				}

				/* 如果连接超时提醒用户 */
				if (responseCode == -1 && loop >= 3)
				{
					Message message = myHandler.obtainMessage(0, "请求超时，请稍后再试");
					myHandler.sendMessage(message);
				}
				// Dismissed only after every message for this load has been posted.
				dialog.dismiss();
			}
		}.start();
	}

	/**
	 * 加载更多用户创建的活动数据
	 */
	public void LoadUserCreateActivities(boolean isAppend)
	{
		final ProgressDialog dialog = ProgressDialog.show(LoadFriendActList.this, "",
				"正在加载更多用户创建的活动...");
		dialog.show();
		myHandler = new LoadFriendActListHandler(Looper.myLooper());
		new Thread()
		{
			@Override
			public void run()
			{
				int loop = 0;
				URL url = null;
				int responseCode = -1;
				// Same fetch-and-parse flow as LoadUserAttendActivities, showing the user's
				// created gatherings and its own empty-list message.
				String urlStr = getIntent().getStringExtra("urlStr") + pageIndex;
				while (responseCode == -1 && loop < 3)
				{
					try
					{
						url = new URL(urlStr);// 取得资源对象
						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						connection.setDoInput(true);
						connection.connect();
						loop++;
						responseCode = connection.getResponseCode();

						if (responseCode == HttpURLConnection.HTTP_OK)
						{
							InputStream is = connection.getInputStream();
							byte[] body = CommonMethod.readAll(is);
							is.close();
							String result_Upload = new String(body, "utf-8").trim();

							if (result_Upload.contains("{") && result_Upload.contains("}"))
							{
								int start = result_Upload.indexOf("{") + 1;
								int end = result_Upload.indexOf("}");
								result_Upload = result_Upload.substring(start, end);
							}
							else
							{
								result_Upload = result_Upload.replace("{", "");
								result_Upload = result_Upload.replace("}", "");
							}
							if (result_Upload.length() > 0 && result_Upload.contains("&"))
							{
								LoadListView(result_Upload, isAppend);
							}
							else
							// 获取不到数据
							{
								if (!isAppend)
								{
									// The empty first page for this loader reports that the user
									// has not organised any gathering.
									Message message = myHandler.obtainMessage(0, "用户暂时没有组织任何聚会");
									myHandler.sendMessage(message);
								}
								else
								{
									Message message = myHandler.obtainMessage(5, "当前已是最后一页");
									myHandler.sendMessage(message);
								}
							}
						}
						else
						{
							continue;
						}
					}
					catch (MalformedURLException e)
					{
						// 链接网址不正确时会给出相应的提示
						Message message = myHandler.obtainMessage(0, "网络链接地址错误，请检查网络设置是否正确");
						myHandler.sendMessage(message);
					}
					catch (IOException e)
					{
						Message message = myHandler.obtainMessage(0, "读取数据失败，请检查网络连接是否可用");
						myHandler.sendMessage(message);
					}
					break;
				}

				/* 如果连接超时提醒用户 */
				if (responseCode == -1 && loop >= 3)
				{
					Message message = myHandler.obtainMessage(0, "请求超时，请稍后再试");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}
		}.start();
	}

	/**
	 * 加载更多关注人创建的活动数据
	 */
	public void LoadActivityListInfo(boolean isAppend)
	{
		final ProgressDialog dialog = ProgressDialog.show(LoadFriendActList.this, "",
				"正在加载更多关注人创建的活动...");
		dialog.show();
		myHandler = new LoadFriendActListHandler(Looper.myLooper());
		new Thread()
		{
			@Override
			public void run()
			{
				int loop = 0;
				URL url = null;
				int responseCode = -1;
				// Here urlStr is rebuilt inside the loop, so every retry uses the current
				// pageIndex.
				while (responseCode == -1 && loop < 3)
				{
					try
					{
						String urlStr = getIntent().getStringExtra("urlStr") + pageIndex;
						url = new URL(urlStr);// 取得资源对象
						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						connection.setDoInput(true);
						connection.connect();
						loop++;
						responseCode = connection.getResponseCode();

						if (responseCode == HttpURLConnection.HTTP_OK)
						{
							InputStream is = connection.getInputStream();
							byte[] body = CommonMethod.readAll(is);
							is.close();
							String result_Upload = new String(body, "utf-8").trim();

							if (result_Upload.contains("{") && result_Upload.contains("}"))
							{
								int start = result_Upload.indexOf("{") + 1;
								int end = result_Upload.indexOf("}");
								result_Upload = result_Upload.substring(start, end);
							}
							else
							{
								result_Upload = result_Upload.replace("{", "");
								result_Upload = result_Upload.replace("}", "");
							}
							if (result_Upload.length() > 0 && result_Upload.contains("&"))
							{
								LoadListView(result_Upload, isAppend);
							}
							else
							// 获取不到数据
							{
								if (!isAppend)
								{
									// For followed users, an empty first page is reported as a
									// load failure that can be retried.
									Message message = myHandler.obtainMessage(0, "加载关注人创建的活动数据失败，请再试一次");
									myHandler.sendMessage(message);
								}
								else
								{
									Message message = myHandler.obtainMessage(5, "当前已是最后一页");
									myHandler.sendMessage(message);
								}
							}
						}
						else
						{
							continue;
						}
					}
					catch (MalformedURLException e)
					{
						// 链接网址不正确时会给出相应的提示
						Message message = myHandler.obtainMessage(0, "网络链接地址错误，请检查网络链接是否可用");
						myHandler.sendMessage(message);
					}
					catch (IOException e)
					{
						Message message = myHandler.obtainMessage(0, "读取数据失败，请检查网络链接是否可用");
						myHandler.sendMessage(message);
					}
					break;
				}

				/* 如果连接超时提醒用户 */
				if (responseCode == -1 && loop >= 3)
				{
					Message message = myHandler.obtainMessage(0, "请求超时，请稍后再试");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}
		}.start();
	}

	/**
	 * 获取更多好友创建的聚会
	 */
	public void LoadFriendActivityListInfo(boolean isAppend)
	{
		final ProgressDialog dialog = ProgressDialog.show(LoadFriendActList.this, "",
				"正在加载更多好友创建的活动...");
		dialog.show();
		myHandler = new LoadFriendActListHandler(Looper.myLooper());
		// Loads the next page of friends' activities, and its empty first page prompts the user to
		// create one.
		new Thread()
		{
			@Override
			public void run()
			{
				int loop = 0;
				URL url = null;
				int responseCode = -1;
				while (responseCode == -1 && loop < 3)
				{
					try
					{
						String urlStr = getIntent().getStringExtra("urlStr") + pageIndex;
						url = new URL(urlStr);// 取得资源对象
						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						connection.setDoInput(true);
						connection.connect();
						loop++;
						responseCode = connection.getResponseCode();

						if (responseCode == HttpURLConnection.HTTP_OK)
						{
							InputStream is = connection.getInputStream();
							byte[] body = CommonMethod.readAll(is);
							is.close();
							String result_Upload = new String(body, "utf-8").trim();

							if (result_Upload.contains("{") && result_Upload.contains("}"))
							{
								int start = result_Upload.indexOf("{") + 1;
								int end = result_Upload.indexOf("}");
								result_Upload = result_Upload.substring(start, end);
							}
							else
							{
								result_Upload = result_Upload.replace("{", "");
								result_Upload = result_Upload.replace("}", "");
							}
							if (result_Upload.length() > 0 && result_Upload.contains("&"))
							{
								LoadListView(result_Upload, isAppend);
							}
							else
							// 获取不到数据
							{
								if (!isAppend)
								{
									Message message = myHandler.obtainMessage(0,
											"好友最近还没有发起任何活动，创建一个活动邀请好友参加");
									myHandler.sendMessage(message);
								}
								else
								{
									Message message = myHandler.obtainMessage(5, "当前已是最后一页");
									myHandler.sendMessage(message);
								}
							}
						}
						else
						{
							continue;
						}
					}
					catch (MalformedURLException e)
					{
						// 链接网址不正确时会给出相应的提示
						Message message = myHandler.obtainMessage(0, "网络链接地址错误，请检查网络链接是否可用");
						myHandler.sendMessage(message);
					}
					catch (IOException e)
					{
						Message message = myHandler.obtainMessage(0, "读取数据失败，请检查网络链接是否可用");
						myHandler.sendMessage(message);
					}
					break;
				}

				/* 如果连接超时提醒用户 */
				if (responseCode == -1 && loop >= 3)
				{
					Message message = myHandler.obtainMessage(0, "请求超时，请稍后再试");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}
		}.start();
	}

	/**
	 * 增加footView
	 */
	private void AddFootView()
	{
		// Inflated only when message 3 arrives, which LoadListView sends only for a first-page
		// load of 10 or more records.
		footView = getLayoutInflater().inflate(R.layout.foot_view, null);
		Button btnMore = (Button) footView.findViewById(R.foot_view_id.btnMore);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The page number is raised before the loader starts, so the request asks for the
				// next page.
				pageIndex++;
				// The "showType" extra picks the loader that matches how the list was opened. Any
				// other value, including the default 0, raises pageIndex without loading anything.
				switch (getIntent().getIntExtra("showType", 0)) {
				case 1: /* 显示好友创建的聚会 */
					LoadFriendActivityListInfo(true);
					break;
				case 2: /* 显示用户关注人创建的聚会 */
					LoadActivityListInfo(true);
					break;
				case 3: /* 显示用户参加的活动 */
					LoadUserAttendActivities(true);
					break;
				case 4: /* 显示用户创建的聚会 */
					LoadUserCreateActivities(true);
					break;
				case 5: /* 查找附近的活动 */
					SearchNeiAct(true);
					break;
				}
			}
		});
		// The footer must be added before the adapter is set, because older ListView versions
		// reject addFooterView afterwards; handler case 3 keeps that order.
		lvFriendActList.addFooterView(footView);
	}

	/**
	 * 查找附近的活动
	 * 
	 * @param isAppend
	 *        是否是增加更多
	 */
	private void SearchNeiAct(boolean isAppend)
	{
		// Same flow for nearby activities, with its own texts for the "no activities nearby" and
		// timeout messages.
		final ProgressDialog dialog = ProgressDialog.show(LoadFriendActList.this, "",
				"正在查找更多附近的活动...");
		dialog.show();
		myHandler = new LoadFriendActListHandler(Looper.myLooper());
		new Thread()
		{
			@Override
			public void run()
			{
				int loop = 0;
				URL url = null;
				int responseCode = -1;
				// Built once per thread from the "urlStr" extra and the current pageIndex.
				String urlStr = getIntent().getStringExtra("urlStr") + pageIndex;
				while (responseCode == -1 && loop < 3)
				{
					try
					{
						url = new URL(urlStr);// 取得资源对象
						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						connection.setDoInput(true);
						connection.connect();
						loop++;
						responseCode = connection.getResponseCode();

						if (responseCode == HttpURLConnection.HTTP_OK)
						{
							InputStream is = connection.getInputStream();
							byte[] body = CommonMethod.readAll(is);
							is.close();
							String result_Upload = new String(body, "utf-8").trim();

							if (result_Upload.contains("{") && result_Upload.contains("}"))
							{
								int start = result_Upload.indexOf("{") + 1;
								int end = result_Upload.indexOf("}");
								result_Upload = result_Upload.substring(start, end);
							}
							else
							{
								result_Upload = result_Upload.replace("{", "");
								result_Upload = result_Upload.replace("}", "");
							}
							if (result_Upload.length() > 0 && result_Upload.contains("&"))
							{
								LoadListView(result_Upload, isAppend);
							}
							else
							// 获取不到数据
							{
								if (!isAppend)
								{
									Message message = myHandler.obtainMessage(0, "附近暂时还没有活动，快去创建一个活动");
									myHandler.sendMessage(message);
								}
								else
								{
									Message message = myHandler.obtainMessage(5, "当前已是最后一页");
									myHandler.sendMessage(message);
								}
							}
						}
						else
						{
							continue;
						}
					}
					catch (MalformedURLException e)
					{
						// 链接网址不正确时会给出相应的提示
						Message message = myHandler.obtainMessage(0, "向服务器发送请求失败，请检查网络链接是否可用");
						myHandler.sendMessage(message);
					}
					catch (IOException e)
					{
						Message message = myHandler.obtainMessage(0, "读取数据失败，请再试一次");
						myHandler.sendMessage(message);
					}
					break;
				}

				/* 如果连接超时提醒用户 */
				if (responseCode == -1 && loop >= 3)
				{
					Message message = myHandler.obtainMessage(0, "请求超时，请再试一次");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}
		}.start();
	}

	@Override
	public void onDestroy()
	{
		// Only calls the superclass, so nothing here is released or unregistered.
		super.onDestroy();
	}

	/********************************************************** Add System Menu ***********************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The profile item is added only when the logged-in user id is above 0. The ids 1 to 4 are
		// the cases handled in onOptionsItemSelected.
		if (((MyApp) getApplication()).getLoginUser().getUserId() > 0)
		{
			menu.add(0, 1, 0, "个人资料").setIcon(getResources().getDrawable(R.drawable.own));
		}
		menu.add(0, 2, 0, "系统设置").setIcon(getResources().getDrawable(R.drawable.system_set));
		menu.add(0, 3, 0, "切换账号").setIcon(
				getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(0, 4, 0, "退出程序").setIcon(getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case 1: // 进入个人资料
			((MyApp) getApplication()).setViewUser(null);
			final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载个人资料...");
			dialog.show();
			new Thread()
			{
				@Override
				public void run()
				{
					// The activity is started from a worker thread, and the dialog is dismissed
					// right after startActivity returns.
					startActivity(new Intent(LoadFriendActList.this, PersonPage.class));
					dialog.dismiss();
				}
			}.start();
			break;
		case 2:
			final ProgressDialog s_dialog = ProgressDialog.show(this, "", "正在进入系统设置页面...");
			s_dialog.show();
			new Thread()
			{
				@Override
				public void run()
				{
					startActivity(new Intent(LoadFriendActList.this, SystemSetManager.class));
					s_dialog.dismiss();
				}
			}.start();
			break;
		case 3: // 注销当前用户重新登录
			final ProgressDialog p_dialog = ProgressDialog.show(this, "", "正在切换账号重新登录...");
			p_dialog.show();
			new Thread()
			{
				@Override
				public void run()
				{
					// Login is started first, then the ApplicationManager listener is removed and
					// the exit routine runs, and this activity finishes last.
					startActivity(new Intent(LoadFriendActList.this, Login.class));
					ApplicationManager.RemoveListener();
					ApplicationManager.ExitSystem();
					p_dialog.dismiss();
					finish();
				}
			}.start();
			break;
		case 4: // 退出程序
			new AlertDialog.Builder(this).setTitle("退出提示").setMessage("确定要退出应用程序?")
					.setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which){
							// If the exit routine throws, only this activity finishes.
							try{
								ApplicationManager.RemoveListener();
								ApplicationManager.ExitSystem();
							}catch(Exception ex){
								finish();
							}
						}
					}).setNegativeButton("继续使用", null).show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 异步加载图片
	 */
	class AsyncLoader extends AsyncTask<String, Integer, Integer>
	{
		/**
		 * params[0] is the row position as text and params[1] is the photo URL. Any failure is
		 * swallowed, so the row keeps its bundled image.
		 */
		@Override
		protected Integer doInBackground(String... params)
		{
			try
			{
				((Map<String, Object>) adapter.getAdapterData().get(Integer.parseInt(params[0])))
						.put("image", CommonMethod.LoadImageFromDistance(LoadFriendActList.this,
								params[1]));
			}
			catch (NumberFormatException e)
			{
			}
			catch (Exception e)
			{
			}
			// This parses params[0] again outside the try, so text that is not a number throws
			// here.
			return Integer.parseInt(params[0]);
		}

		@Override
		protected void onPostExecute(Integer index)
		{
			/* 如果加载完成刷新数据 */
			try
			{
				// onPostExecute runs on the UI thread, so the list redraws with the new image.
				adapter.notifyDataSetChanged();
				super.onPostExecute(index);
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Runs on the looper passed to its constructor. Each caller passes the UI looper, so toasts
	 * and list changes happen on the UI thread.
	 */
	class LoadFriendActListHandler extends Handler
	{
		public LoadFriendActListHandler(Looper loop)
		{
			super(loop);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg != null)
			{
				switch (msg.what)
				{
				case 0:
					Toast.makeText(LoadFriendActList.this, msg.obj.toString(), Toast.LENGTH_LONG)
							.show();
					break;
				case 1:
					Map<String, Object> map = (Map<String, Object>) msg.obj;
					// Needs an adapter from an earlier message 2 or 3; rows are appended in the
					// order their messages were posted.
					adapter.getAdapterData().add(map);
					adapter.notifyDataSetChanged();
					// The literal text "null" in photoUrl means the row has no photo, so no image
					// load starts.
					if (!map.get("photoUrl").toString().equals("null"))
					{
						new AsyncLoader().execute(new String[]
						{ String.valueOf(adapter.getCount() - 1), map.get("photoUrl").toString() });
					}
					break;
				// Replaces any earlier adapter with an empty one, so the rows from the first page
				// start from scratch.
				case 2: // 初始化列表，不显示footView
					List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
					adapter = new PublicActivityListAdapter(LoadFriendActList.this,
							getLayoutInflater(), list,
							((MyApp) getApplication()).getLoginUser().getUserId(), 2);
					lvFriendActList.setAdapter(adapter);
					break;
				case 3: // 显示footView
					// Adds the footer before the new adapter is set, which is the order
					// addFooterView needs.
					AddFootView();
					List<Map<String, Object>> listMore = new ArrayList<Map<String, Object>>();
					adapter = new PublicActivityListAdapter(LoadFriendActList.this,
							getLayoutInflater(), listMore,
							((MyApp) getApplication()).getLoginUser().getUserId(), 2);
					lvFriendActList.setAdapter(adapter);
					break;
				case 4: // 已是最后一页，移除footView
					lvFriendActList.removeFooterView(footView);
					break;
				case 5:
					Toast.makeText(LoadFriendActList.this, msg.obj.toString(), Toast.LENGTH_LONG)
							.show();
					// Shows the "last page" text and removes the footer so no further pages are
					// requested.
					lvFriendActList.removeFooterView(footView);
					break;
				case 6:
					Toast.makeText(LoadFriendActList.this, "活动参加名额已满，请重新选择一个活动查看",
							Toast.LENGTH_LONG).show();
					// msg.obj is parsed as a row position, and List.remove(int) deletes the row at
					// that index.
					adapter.getAdapterData().remove(Integer.parseInt(msg.obj.toString()));
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

}
