/*
 * Shows a page of user search results, lets the user load further pages, and opens a user's
 * profile when a row is tapped. onCreate reads the first page from the launching intent as a
 * delimited string. A footer button later fetches page pageIndex from a server servlet, chosen by
 * searchType, on a worker thread. Loader threads change the list only by sending MyHandler
 * messages. The handler is bound to the main looper and, in the order the messages were sent,
 * swaps in fresh adapters, appends rows, adds or removes the footer and shows toasts. Each row
 * starts with a bundled placeholder avatar, which AsyncLoadUserImage replaces once the real one is
 * downloaded.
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
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.adapter.ResultListAdapter;
import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
import com.pelvivo.entity.User;
import com.pelvivo.tool.CommonMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class QueryResult extends Activity {
	private TextView tvResult, tvTitle;
	public static final String ser_key = "ser";
	private MyHandler myHandler;
	private ResultListAdapter adapter;
	private ListView lvResult;
	/**
	 * Zero-based page number. Page 0 is the data passed in the intent, and each footer click adds
	 * one before a fetch. A failed network read on a follow-up page subtracts one again, so the
	 * next click asks for the same page.
	 */
	private int pageIndex = 0;
	/**
	 * Created by AddFootView only when the first page holds 10 or more records, and null
	 * otherwise. Follow-up pages can only be started from this footer, so removeFooterView always
	 * has a view to act on.
	 */
	private View footView = null;
	/**
	 * Chooses both the header texts in InitView and the loader the footer button calls: 1 basic, 2
	 * same city, 3 nearby, 4 to 6 check-in users (friends, followed, others), 7 fuzzy query. It
	 * defaults to 1 when the intent carries no value.
	 */
	private int searchType = 1;
	/**
	 * Comma-separated user IDs, read from the intent only for search types 4 to 6.
	 * QuerySignInUserInfo slices them into pages of 10 instead of sending a search string.
	 */
	private String userIds = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result);
		// 保存该Activity上下文
		ApplicationManager.runningContexts.add(this);
		// Views must be looked up before InitView, because InitView writes the header texts and
		// builds the list.
		InstanceView();
		String dataStr = getIntent().getStringExtra("result");
		InitView(dataStr);
		SetViewListener();
	}

	private void InstanceView() {
		tvResult = (TextView) this.findViewById(R.result_id.tvResult);
		tvTitle = (TextView) this.findViewById(R.result_id.tvHeader);
		lvResult = (ListView) this.findViewById(R.result_id.lvResult);
	}

	// 初始化结果显示
	private void InitView(String dataStr) {
		// Every case picks a header and a summary line. Whether the trimmed result string is
		// non-empty is the only thing that decides between the summary and the not-found text.
		searchType = this.getIntent().getIntExtra("searchType", 1);
		switch (searchType) {
		case 1:
			tvTitle.setText("基本搜索");
			if (dataStr.trim().length() > 0) {
				tvResult.setText("以下是符合基本搜索条件的用户：");
			} else {
				tvResult.setText("没有找到符合搜索条件的用户");
			}
			break;
		case 2:
			tvTitle.setText("同城搜索");
			if (dataStr.trim().length() > 0) {
				tvResult.setText("以下是符合同城搜索条件的用户：");
			} else {
				tvResult.setText("没有找到符合搜索条件的用户");
			}
			break;
		case 3:
			tvTitle.setText("谁在附近");
			if (dataStr.trim().length() > 0) {
				tvResult.setText("以下是在最近在附件签到的用户：");
			} else {
				tvResult.setText("没有找到符合搜索条件的用户");
			}
			break;
		case 4:
			// 加载最近在此签到过的好友
			tvTitle.setText("有谁来过");
			if (dataStr.trim().length() > 0) {
				tvResult.setText("最近在此签到的好友：");
			} else {
				tvResult.setText("没有找到符合搜索条件的用户");
			}
			// Only types 4 to 6 read this extra; for every other type userIds stays null.
			userIds = this.getIntent().getStringExtra("userIds");
			break;
		case 5:
			// 加载最近在此签到过的关注的用户
			tvTitle.setText("有谁来过");
			if (dataStr.trim().length() > 0) {
				tvResult.setText("最近在此签到的关注人：");
			} else {
				tvResult.setText("没有找到符合搜索条件的用户");
			}
			userIds = this.getIntent().getStringExtra("userIds");
			break;
		case 6:
			// 加载最近在此签到过的其他用户
			tvTitle.setText("有谁来过");
			if (dataStr.trim().length() > 0) {
				tvResult.setText("最近在此签到的其他用户：");
			} else {
				tvResult.setText("没有找到符合搜索条件的用户");
			}
			userIds = this.getIntent().getStringExtra("userIds");
			break;
		case 7:
			// 模糊查询
			tvTitle.setText("模糊查询");
			if (dataStr.trim().length() > 0) {
				tvResult.setText("以下是匹配模糊查询条件的用户：");
			} else {
				tvResult.setText("没有找到符合搜索条件的用户");
			}
			break;

		default:
			break;
		}
		// 查询后结果列表
		myHandler = new MyHandler(Looper.myLooper());
		// The handler created just above uses the main looper, so the messages LoadListView posts
		// are handled after onCreate returns. This re-reads the same result extra that was passed
		// in as dataStr.
		LoadListView(this.getIntent().getStringExtra("result"), false);
	}

	private void SetViewListener() {
		// 查询结果列表
		lvResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked row's position is used directly as an index into the adapter's data
				// source.
				final User user = (User) adapter.getDataSource().get(position);
				if (user != null) {
					try {
						final ProgressDialog dialog = ProgressDialog.show(
								QueryResult.this, "", "正在加载用户详细资料...");
						dialog.show();
						// The profile load runs off the main thread and is handed myHandler and
						// this activity. The worker dismisses the progress dialog after
						// LoadUserInfo returns.
						new Thread() {
							@Override
							public void run() {
								CommonMethod cm = new CommonMethod();
								cm.LoadUserInfo(myHandler, QueryResult.this,
										user.getUserId(), getApplication());
								dialog.dismiss();
							}
						}.start();
					} catch (Exception e) {
						// This catch only sees failures while showing the dialog or starting the
						// thread; exceptions thrown inside the worker thread do not reach it.
						Toast.makeText(QueryResult.this,
								"加载用户资料失败，请检查网络连接设置是否正确", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	// 初始化搜索结果列表
	private void LoadListView(String dataStr, boolean isAdd) {
		// 格式如：用户ID&用户昵称&用户头像&用户年龄;用户ID&用户昵称&用户头像&用户年龄;用户ID&用户昵称&用户头像&用户年龄
		if (dataStr != null && dataStr.trim().length() > 0) {
			// May run on the main thread (first page) or on a loader thread, so it changes no
			// views itself and only queues MyHandler messages. Example: "5&a&p.jpg&23;6&b&null&x"
			// gives two items; the second age fails to parse and stays 0.
			String[] items = dataStr.split(";");
			if (items != null && items.length > 0) {
				// 判断是否需要添加FootView，数目不够10的为最后一页
				if (items.length >= 10) {
					if (!isAdd) {
						Message message = myHandler
								.obtainMessage(MyHandler.INSTANTIATE_FOOT, "");
						myHandler.sendMessage(message);
					}
				} else {
					// 移去底部控件
					if (!isAdd) {
						Message message = myHandler
								.obtainMessage(MyHandler.REMOVE_FOOT, "");
						myHandler.sendMessage(message);
					} else {
						Message message = myHandler.obtainMessage(
								MyHandler.REMOVE_FOOT_1, "");
						myHandler.sendMessage(message);
					}
				}
				// 循环添加用户节点
				for (String s : items) {
					String[] values = s.split("&");
					// A record with fewer than three fields or a non-numeric ID throws and becomes
					// a toast carrying the exception message instead of a row. An empty record
					// between two separators fails the same way.
					if (values != null && values.length > 0) {
						try {
							User user = new User(Integer.parseInt(values[0]),
									values[1], values[2], null);
							int age = 0;
							// A missing or non-numeric fourth field is swallowed, so the age stays
							// 0.
							try {
								age = Integer.parseInt(values[3]);
							} catch (Exception e) {

							}
							// Every row starts with the bundled placeholder drawable;
							// ADD_USER_NODE later starts the avatar download that replaces it.
							user.setPhoto(BitmapFactory.decodeResource(
									getResources(), R.drawable.d));
							user.setAge(age);
							Message message = myHandler.obtainMessage(
									MyHandler.ADD_USER_NODE, user);
							myHandler.sendMessage(message);
						} catch (Exception e) {
							Message message = myHandler.obtainMessage(
									MyHandler.DISPLAY_ERROR_MESSAGE,
									e.getMessage());
							myHandler.sendMessage(message);
						}
					}
				}
			} else {
				// A string made only of separators, such as ";;", splits into an empty array and
				// lands here.
				Message message = myHandler.obtainMessage(
						MyHandler.DISPLAY_ERROR_MESSAGE, "没有找到符合条件的用户资料");
				myHandler.sendMessage(message);
			}
		} else {
			Message message = myHandler.obtainMessage(
					MyHandler.DISPLAY_ERROR_MESSAGE, "没有找到符合条件的用户资料");
			myHandler.sendMessage(message);
		}
	}

	// 退出搜索结果
	public void ExitUserQueryResult(View v) {
		// Takes a View only so it matches a click-handler signature; it just finishes this
		// activity.
		this.finish();
	}

	// 添加底部控件
	private void AddFootView() {
		// Called only when handling INSTANTIATE_FOOT, on the main thread.
		footView = this.getLayoutInflater().inflate(R.layout.foot_view, null);
		Button btnMore = (Button) footView.findViewById(R.foot_view_id.btnMore);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page is advanced before dispatch, and each loader reads pageIndex when its
				// thread builds the request.
				pageIndex += 1;
				// Uses the same numbering as InitView. Each loader gets true, so its rows are
				// appended and an empty reply counts as the last page.
				switch (searchType) {
				case 1:
					BaseQuery(true);
					break;
				case 2:
					CityMeetingSearch(true);
					break;
				case 3:
					NeiSearch(true);
					break;
				case 4:
					LoadSignInFriends(true);
					break;
				case 5:
					LoadSignInFocus(true);
					break;
				case 6:
					LoadSignInNormalUsers(true);
					break;
				case 7:
					LikeQueryByPage(true);
					break;

				default:
					break;
				}
			}
		});
		lvResult.addFooterView(footView);
	}

	// 基本搜索过程
	private void BaseQuery(final boolean isAdd) {
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				"正在查询，请稍候...");
		dialog.show();
		// Replaces myHandler with one on the calling thread's looper, which is the main looper
		// because the footer click is what calls this.
		myHandler = new MyHandler(Looper.myLooper());
		new Thread() {
			@Override
			public void run() {
				int connectionCount = 0, responseCode = -1;
				BaseUrl bu = new BaseUrl();
				// The search string and page number are joined with no separator: "S" with page 2
				// becomes "S2".
				String osData = getIntent().getStringExtra("searchStr")
						+ ""
						+ (pageIndex);
				// Up to three attempts, repeated only while responseCode is -1. A non-200 reply
				// resets it and continues. A 200 reply or a caught exception reaches the break
				// below, ending the loop after one pass. The count is raised only after connect()
				// succeeds, so a failed connect goes to the IOException branch without counting.
				while (connectionCount < 3 && responseCode == -1) {
					try {
						URL url = new URL(bu.baseUrlStr
								+ "BaseQueryServlet");
						HttpURLConnection connection;
						connection = (HttpURLConnection) url.openConnection();
						connection.setDoInput(true);
						connection.setDoOutput(true);
						connection.connect();
						connectionCount++;
						OutputStream os = connection.getOutputStream();
						os.write(osData.getBytes("utf-8"));
						os.flush();
						os.close();
						responseCode = connection.getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_OK) {
							InputStream is = connection.getInputStream();
							// At most 10240 bytes are read and the rest is ignored. The whole
							// buffer is decoded, and trim() drops its unused zero bytes because
							// they count as whitespace.
							byte[] b = new byte[10240];
							int len = 0, n;
							while (len < b.length
									&& (n = is.read(b, len, b.length - len)) != -1) {
								len += n;
							}
							is.close();
							// {用户ID&用户昵
							// 称&用户头像&年龄;用户ID&用户昵称&用户头像&年龄;用户ID&用户昵称&用户头像&年龄}
							String data = new String(b, "utf-8").trim();
							// The list is taken between the first "{" and the first "}":
							// "{1&a&u&20;2&b&u&30}" yields "1&a&u&20;2&b&u&30". Without both
							// braces, any lone brace is stripped.
							if (data.contains("{") && data.contains("}")) {
								// 找到匹配模式
								data = data.substring(data.indexOf("{") + 1,
										data.indexOf("}"));
							} else {
								data = data.replace("{", "").replace("}", "");
							}
							// 解析结果列表

							if (data.trim().length() > 0) {
								LoadListView(data, isAdd);
							} else {
								// An empty first page toasts not-found. An empty follow-up page
								// shows the last-page toast and also removes the footer, through
								// DISPLAY_ERROR_MESSAGE1.
								if (!isAdd) {
									Message message = myHandler
											.obtainMessage(
													MyHandler.DISPLAY_ERROR_MESSAGE,
													"没有找到符合搜索条件的用户信息");
									myHandler.sendMessage(message);
								} else {
									Message message = myHandler
											.obtainMessage(
													MyHandler.DISPLAY_ERROR_MESSAGE1,
													"当前已是最后一页");
									myHandler.sendMessage(message);
								}
							}
						} else {
							responseCode = -1;
							continue;
						}
					} catch (MalformedURLException e) {
						Message message = myHandler.obtainMessage(
								MyHandler.DISPLAY_ERROR_MESSAGE, "网络链接地址发生异常，请稍候再试");
						myHandler.sendMessage(message);
					} catch (IOException e) {
						if (isAdd) {
							// Undoes the footer click's increment, so the next click requests the
							// same page again.
							pageIndex -= 1;
						}
						Message message = myHandler.obtainMessage(
								MyHandler.DISPLAY_ERROR_MESSAGE, "网络发生异常，请稍候再试");
						myHandler.sendMessage(message);
					}
					break;
				}
				// Reached after three non-200 replies in a row. The dialog below is dismissed from
				// this worker thread on every path that leaves run normally.
				if (responseCode == -1 && connectionCount >= 3) {
					Message message = myHandler.obtainMessage(
							MyHandler.DISPLAY_ERROR_MESSAGE, "请求超时，请再试一次");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}
		}.start();
	}

	// 同城搜索过程
	private void CityMeetingSearch(final boolean isAdd) {

		// Same flow as BaseQuery, against CityQueryServlet, with two differences. The attempt
		// counter is raised before each try, so a failed connect counts too. Braces are stripped
		// only when both are present; a lone brace stays in the data.
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				"正在查询，请稍候...");
		dialog.show();
		myHandler = new MyHandler(Looper.myLooper());
		new Thread() {
			@Override
			public void run() {
				int connectionCount = 0, responseCode = -1;
				String osData = getIntent().getStringExtra("searchStr")
						+ ""
						+ (pageIndex);
				BaseUrl bu = new BaseUrl();
				while (connectionCount < 3 && responseCode == -1) {
					connectionCount++;
					try {
						URL url = new URL(bu.baseUrlStr
								+ "CityQueryServlet");
						HttpURLConnection connection;
						connection = (HttpURLConnection) url.openConnection();
						connection.setDoInput(true);
						connection.setDoOutput(true);
						connection.connect();
						OutputStream os = connection.getOutputStream();
						os.write(osData.getBytes("utf-8"));
						os.flush();
						os.close();
						responseCode = connection.getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_OK) {
							InputStream is = connection.getInputStream();
							byte[] b = new byte[10240];
							int len = 0, n;
							while (len < b.length
									&& (n = is.read(b, len, b.length - len)) != -1) {
								len += n;
							}
							is.close();
							// {用户ID&用户昵称&用户头像&年龄;用户ID&用户昵称&用户头像&年龄;用户ID&用户昵称&用户头像&年龄}
							String data = new String(b, "utf-8").trim();
							if (data.contains("{") && data.contains("}")) {
								// 找到匹配模式
								data = data.substring(data.indexOf("{") + 1,
										data.indexOf("}"));
							}
							// 解析结果列表
							if (data.trim().length() > 0) {
								LoadListView(data, isAdd);
							} else {
								if (!isAdd) {
									Message message = myHandler
											.obtainMessage(
													MyHandler.DISPLAY_ERROR_MESSAGE,
													"没有找到符合搜索条件的用户信息");
									myHandler.sendMessage(message);
								} else {
									Message message = myHandler
											.obtainMessage(
													MyHandler.DISPLAY_ERROR_MESSAGE1,
													"当前已是最后一页");
									myHandler.sendMessage(message);
								}
							}
						} else {
							responseCode = -1;
							continue;
						}
					} catch (MalformedURLException e) {
						Message message = myHandler.obtainMessage(
								MyHandler.DISPLAY_ERROR_MESSAGE, "网络链接地址发生异常，请稍候再试");
						myHandler.sendMessage(message);
					} catch (IOException e) {
						if (isAdd) {
							pageIndex -= 1;
						}
						Message message = myHandler.obtainMessage(
								MyHandler.DISPLAY_ERROR_MESSAGE, "网络发生异常，请稍候再试");
						myHandler.sendMessage(message);
					}
					break;
				}
				if (responseCode == -1 && connectionCount >= 3) {
					Message message = myHandler.obtainMessage(
							MyHandler.DISPLAY_ERROR_MESSAGE, "请求超时，请再试一次");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}
		}.start();
	}

	// 谁在附近签到过的进行处理
	private void NeiSearch(final boolean isAdd) {
		// Same request and retry flow as BaseQuery, sent to PersonsQueryServlet. Here the list
		// runs from the first "{" to the last "}", so a "}" inside the payload stays in the data.
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				"正在查找在附件签到过的用户...");
		dialog.show();
		myHandler = new MyHandler(Looper.myLooper());
		new Thread() {
			@Override
			public void run() {
				int responseCode = -1, connectCount = 0;
				String osData = getIntent().getStringExtra("searchStr")
						+ ""
						+ (pageIndex);
				BaseUrl bu = new BaseUrl();
				while (responseCode == -1 && connectCount < 3) {
					try {
						// 使用获取附近用户信息的方法
						URL url = new URL(bu.baseUrlStr
								+ "PersonsQueryServlet");

						HttpURLConnection connection;
						connection = (HttpURLConnection) url.openConnection();
						connection.setDoOutput(true);
						connection.setDoInput(true);
						connection.connect();
						connectCount++;
						OutputStream os = connection.getOutputStream();
						os.write(osData.getBytes("utf-8"));
						os.flush();
						os.close();
						responseCode = connection.getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_OK) {
							// 准备获取结果数据
							InputStream is = connection.getInputStream();
							byte[] b = new byte[10240];
							int len = 0, n;
							while (len < b.length
									&& (n = is.read(b, len, b.length - len)) != -1) {
								len += n;
							}
							is.close();

							String dataStr = new String(b, "utf-8").trim();
							if (dataStr.contains("{")
									&& dataStr.contains("}")) {
								dataStr = dataStr.substring(
										dataStr.indexOf("{") + 1,
										dataStr.lastIndexOf("}"));
							} else {
								dataStr = dataStr.replace("{", "").replace(
										"}", "");
							}
							// 解析拿到的用户资料列表
							if (dataStr != null && dataStr.length() > 0) {
								LoadListView(dataStr, isAdd);
							} else {
								if (!isAdd) {
									Message message = myHandler
											.obtainMessage(
													MyHandler.DISPLAY_ERROR_MESSAGE,
													"没有找到符合搜索条件的用户信息");
									myHandler.sendMessage(message);
								} else {
									Message message = myHandler
											.obtainMessage(
													MyHandler.DISPLAY_ERROR_MESSAGE1,
													"当前已是最后一页");
									myHandler.sendMessage(message);
								}
							}
						} else {
							responseCode = -1;
							continue;
						}
					} catch (MalformedURLException e) {
						Message message = myHandler.obtainMessage(
								MyHandler.DISPLAY_ERROR_MESSAGE, "网络链接异常，请检查网络链接是否可用");
						myHandler.sendMessage(message);
					} catch (IOException e) {
						Message message = myHandler.obtainMessage(
								MyHandler.DISPLAY_ERROR_MESSAGE,
								"读取数据发生异常，请检查网络链接是否可用");
						myHandler.sendMessage(message);
						if (isAdd) {
							pageIndex -= 1;
						}
					}
					break;
				}
				if (responseCode == -1 && connectCount >= 3) {
					Message message = myHandler.obtainMessage(
							MyHandler.DISPLAY_ERROR_MESSAGE, "请求超时，请稍后再试");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}
		}.start();
	}

	// 加载好友在此处签到的信息
	public void LoadSignInFriends(boolean isAdd) {
		// Reached only from the footer for search type 4, whose userIds InitView read. The type
		// codes passed on are 1 friends, 2 followed users, 3 other users.
		if (userIds.trim().length() > 0) {
			QuerySignInUserInfo("正在加载更多在此签到过的好友用户信息..", 1, isAdd);
		} else {
			Toast.makeText(this, "暂时还没有好友在此签到过", Toast.LENGTH_LONG).show();
		}
	}

	// 加载我关注的用户在此处签到的信息
	public void LoadSignInFocus(boolean isAdd) {
		// Reached only from the footer for search type 5.
		if (userIds.trim().length() > 0) {
			QuerySignInUserInfo("正在加载更多在此签到过的我关注的用户的信息..", 2, isAdd);
		} else {
			Toast.makeText(this, "暂时还没有我关注的用户在此签到过", Toast.LENGTH_LONG)
					.show();
		}
	}

	// 加载其他用户在此处签到的信息
	public void LoadSignInNormalUsers(boolean isAdd) {
		// Reached only from the footer for search type 6.
		if (userIds.trim().length() > 0) {
			QuerySignInUserInfo("正在加载更多在此签到过的其他用户信息..", 3, isAdd);
		} else {
			Toast.makeText(this, "暂时还没有其他用户在此签到过", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Unlike the other loaders, this one picks the page on the client. It sends the next 10 IDs
	 * from userIds as a GET query, together with the user type and the logged-in user's ID, and
	 * parses the reply like the other loaders do.
	 */
	public void QuerySignInUserInfo(String showMsg, final int userType,
			final boolean isAdd) {
		final ProgressDialog dialog = ProgressDialog.show(this, "", showMsg,
				true);
		dialog.show();
		myHandler = new MyHandler(Looper.myLooper());
		new Thread() {
			@Override
			public void run() {
				// 根据签到信息拿到的用户ID查询
				// 拿出用户ID串，进行分割，拼接成查询参数
				if (userIds != null && userIds.trim().length() > 0) {
					String[] ids = userIds.split(",");
					String searchIds = "";
					// 从第pageIndex页开始，取该页的用户ID
					int varCount = 0;
					// Example: 23 IDs at pageIndex 2 give i from 20 to 22, so searchIds holds
					// three comma-joined IDs. At pageIndex 3 the loop body never runs and
					// searchIds stays empty.
					for (int i = pageIndex * 10; i <= ids.length - 1; i++) {
						varCount++;// 提升一个ID显示，计数器++
						if (searchIds.trim().length() <= 0) {
							searchIds = searchIds + ids[i];
						} else {
							searchIds = searchIds + "," + ids[i];
						}
						if (varCount >= 10)// 十个一页，显示的用户信息不能超过10条
							break;
					}
					int responseCode = -1, connectCount = 0;
					BaseUrl bu = new BaseUrl();
					// Every pass that gets a response ends in continue. A 200 keeps responseCode
					// set, so the loop stops; any other code resets it to -1 and tries again, for
					// at most three counted connects. Only the catch blocks reach the break.
					while (responseCode == -1 && connectCount < 3) {
						try {
							// 使用获取附近用户信息的方法
							URL url = new URL(

							bu.baseUrlStr
									+ "PersonsQueryServlet?ids=" + searchIds + "&userType=" + userType
									+ "&userId=" + ((MyApp)getApplication()).getLoginUser().getUserId());

							HttpURLConnection connection;
							connection = (HttpURLConnection) url.openConnection();
							connection.connect();
							connectCount++;
							responseCode = connection.getResponseCode();
							if (responseCode == HttpURLConnection.HTTP_OK) {
								// 准备获取结果数据
								InputStream is = connection.getInputStream();
								byte[] b = new byte[10240];
								int len = 0, n;
								while (len < b.length
										&& (n = is.read(b, len, b.length - len)) != -1) {
									len += n;
								}
								is.close();
								// 关闭连接
								connection.disconnect();
								// 取出数据，解析成用户列表展示出来
								String dataStr = new String(b, "utf-8").trim();
								if (dataStr.contains("{") && dataStr.contains("}")) {
									dataStr = dataStr.substring(dataStr.indexOf("{") + 1, dataStr.lastIndexOf("}")).trim();
								} else {
									dataStr = dataStr.replace("{", "").replace("}", "").trim();
								}
								// 解析拿到的用户资料列表
								if (dataStr != null && dataStr.trim().length() > 0) {
									LoadListView(dataStr, isAdd);
								} else {
									if (!isAdd) {
										Message message = myHandler.obtainMessage(
												MyHandler.DISPLAY_ERROR_MESSAGE,
												"没有找到符合搜索条件的用户信息");
										myHandler.sendMessage(message);
									} else {
										Message message = myHandler.obtainMessage(
												MyHandler.DISPLAY_ERROR_MESSAGE1,
												"当前已是最后一页");
										myHandler.sendMessage(message);
									}
								}
							} else {
								responseCode = -1;
							}
							continue;
						} catch (MalformedURLException e) {
							Message message = myHandler.obtainMessage(
									MyHandler.DISPLAY_ERROR_MESSAGE,
									"网络链接异常，请检查网络链接是否可用");
							myHandler.sendMessage(message);
						} catch (IOException e) {
							Message message = myHandler.obtainMessage(
									MyHandler.DISPLAY_ERROR_MESSAGE,
									"读取用户数据发送异常，请检查网络链接是否可用");
							myHandler.sendMessage(message);
							if (isAdd) {
								pageIndex -= 1;
							}
						}
						break;
					}
					if (responseCode == -1 && connectCount >= 3) {
						Message message = myHandler.obtainMessage(
								MyHandler.DISPLAY_ERROR_MESSAGE, "请求超时，请稍后再试");
						myHandler.sendMessage(message);
					}
				} else {
					// Reached when userIds is null or blank; no request is made.
					Message message = myHandler.obtainMessage(
							MyHandler.DISPLAY_ERROR_MESSAGE, "未能找到在此处签到过的用户信息");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}
		}.start();
	}

	// 模糊查询过程
	private void LikeQueryByPage(final boolean isAppend) {
		// Same flow as BaseQuery, posting to CommonServlet for the fuzzy query; isAppend plays the
		// role of isAdd.
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				"正在查询，请稍候...");
		dialog.show();
		myHandler = new MyHandler(Looper.myLooper());
		new Thread() {
			@Override
			public void run() {
				int connectionCount = 0, responseCode = -1;
				String osData = getIntent().getStringExtra("searchStr")
						+ ""
						+ (pageIndex);
				BaseUrl bu = new BaseUrl();
				while (connectionCount < 3 && responseCode == -1) {
					try {
						URL url = new URL(bu.baseUrlStr
								+ "CommonServlet");
						HttpURLConnection connection;
						connection = (HttpURLConnection) url.openConnection();
						connection.setDoInput(true);
						connection.setDoOutput(true);
						connection.connect();
						connectionCount++;
						OutputStream os = connection.getOutputStream();
						os.write(osData.getBytes("utf-8"));
						os.flush();
						os.close();
						responseCode = connection.getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_OK) {
							InputStream is = connection.getInputStream();
							byte[] b = new byte[10240];
							int len = 0, n;
							while (len < b.length
									&& (n = is.read(b, len, b.length - len)) != -1) {
								len += n;
							}
							is.close();
							// {用户ID&用户昵
							// 称&用户头像&年龄;用户ID&用户昵称&用户头像&年龄;用户ID&用户昵称&用户头像&年龄}
							String data = new String(b, "utf-8").trim();
							if (data.contains("{") && data.contains("}")) {
								// 找到匹配模式
								data = data.substring(data.indexOf("{") + 1,
										data.indexOf("}"));
							} else {
								data = data.replace("{", "").replace("}", "");
							}
							// 解析结果列表
							if (data.trim().length() > 0) {
								LoadListView(data, isAppend);
							} else {
								if (!isAppend) { // 新的查询
									Message message = myHandler
											.obtainMessage(
													MyHandler.DISPLAY_ERROR_MESSAGE,
													"没有找到符合搜索条件的用户信息");
									myHandler.sendMessage(message);
								} else {
									Message message = myHandler
											.obtainMessage(
													MyHandler.DISPLAY_ERROR_MESSAGE1,
													"当前已是最后一页");
									myHandler.sendMessage(message);
								}
							}
						} else {
							responseCode = -1;
							continue;
						}
					} catch (MalformedURLException e) {
						Message message = myHandler.obtainMessage(
								MyHandler.DISPLAY_ERROR_MESSAGE, "网络链接地址发生异常，请稍候再试");
						myHandler.sendMessage(message);
					} catch (IOException e) {
						if (isAppend) {
							pageIndex -= 1;
						}
						Message message = myHandler.obtainMessage(
								MyHandler.DISPLAY_ERROR_MESSAGE, "网络发生异常，请稍候再试");
						myHandler.sendMessage(message);
					}
					break;
				}
				if (responseCode == -1 && connectionCount >= 3) {
					Message message = myHandler.obtainMessage(
							MyHandler.DISPLAY_ERROR_MESSAGE, "请求超时，请再试一次");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}
		}.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// 创建选单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 如果未登录，不显示个人资料
		if (((MyApp) getApplication()).getLoginUser().getUserId() > 0)
			menu.add(0, 1, 0, "个人资料").setIcon(getResources().getDrawable(R.drawable.own));
		// Item IDs 1 to 4 match the cases in onOptionsItemSelected. Item 1 is added above only
		// when the logged-in user's ID is positive.
		menu.add(0, 2, 0, "系统设置").setIcon(getResources().getDrawable(R.drawable.system_set));
		menu.add(0, 3, 0, "切换账号").setIcon(getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(0, 4, 0, "退出程序").setIcon(getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}

	// 选单选项被点击
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:// 点击个人资料
			// 先清除原先的用户信息，避免冲突
			((MyApp) getApplication()).setViewUser(null);
			final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载个人资料...");
			dialog.show();
			// startActivity is called from a worker thread. The dialog is dismissed as soon as the
			// start request is issued, not when the new page appears.
			new Thread() {
				@Override
				public void run() {
					// 进入个人资料主页
					startActivity(new Intent(QueryResult.this, PersonPage.class));
					dialog.dismiss();
				}
			}.start();
			break;
		case 2:// 点击系统设置
			final ProgressDialog s_dialog = ProgressDialog.show(this, "",
					"正在进入系统设置页面...");
			s_dialog.show();
			new Thread() {
				@Override
				public void run() {
					// 进入系统设置页面
					startActivity(new Intent(QueryResult.this,
							SystemSetManager.class));
					s_dialog.dismiss();
				}
			}.start();
			break;
		case 3:// 点击切换用户
			final ProgressDialog p_dialog = ProgressDialog.show(this, "",
					"正在切换账号重新登录...");
			p_dialog.show();
			// Login is started before ApplicationManager tears down the running activities, and
			// this activity is finished last.
			new Thread() {
				public void run() {
					startActivity(new Intent(QueryResult.this, Login.class));
					ApplicationManager.RemoveListener();
					ApplicationManager.ExitSystem();
					p_dialog.dismiss();
					finish();
				}
			}.start();

			break;
		case 4:// 点击退出应用
			// Exit happens only on the positive button. If RemoveListener or ExitSystem throws,
			// this activity is still finished.
			new AlertDialog.Builder(this)
					.setTitle("退出提示")
					.setMessage("确定要退出应用程序?")
					.setPositiveButton("退出程序",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										ApplicationManager.RemoveListener();
										ApplicationManager.ExitSystem();
									} catch (Exception e) {
										QueryResult.this.finish();
									}
								}
							}).setNegativeButton("继续使用", null).show();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// 异步加载用户头像
	class AsyncLoadUserImage extends AsyncTask<String, Integer, Integer> {
		/**
		 * params[0] is the row index as text and params[1] the avatar URL, both supplied by
		 * ADD_USER_NODE. The bitmap is fetched and stored on the user at that index in the
		 * background. Any failure is swallowed, leaving the placeholder, and the index is still
		 * returned.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			try {
				Bitmap bm = CommonMethod.LoadImageFromDistance(QueryResult.this,
						params[1]);
				User user = (User) adapter.getDataSource().get(
						Integer.parseInt(params[0]));
				// 添加获取的用户头像图片
				user.setPhoto(bm);
			} catch (NumberFormatException e) {
			} catch (Exception e) {
			}
			return Integer.parseInt(params[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the main thread after the download and redraws the list so the new avatar
			// shows.
			adapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	// 消息处理机制
	public class MyHandler extends Handler {

		/**
		 * Every instance created in this class gets the main looper, so handleMessage may change
		 * views.
		 */
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				switch (msg.what) {
				// Appends to whichever adapter the earlier INSTANTIATE_FOOT or REMOVE_FOOT message
				// installed. A photo URL equal to the text "null" means no avatar download.
				// Otherwise the new row's position, adapter.getCount() - 1, is passed to the image
				// task as text.
				case ADD_USER_NODE:
					User user = (User) msg.obj;
					adapter.getDataSource().add(user);
					adapter.notifyDataSetChanged();
					// 加载用户头像
					if (!user.getPhotoUrl().equals("null")) {
						new AsyncLoadUserImage().execute(adapter.getCount() - 1
								+ "", user.getPhotoUrl());
					}
					break;
				case DISPLAY_ERROR_MESSAGE:
					Toast.makeText(QueryResult.this, msg.obj.toString(),
							Toast.LENGTH_LONG).show();
					break;
				// The footer is attached before setAdapter, and then an empty adapter replaces any
				// previous one. This message is queued ahead of the page's row messages.
				case INSTANTIATE_FOOT:
					AddFootView();
					List<User> list = new ArrayList<User>();
					adapter = new ResultListAdapter(QueryResult.this,
							getLayoutInflater(), list);
					lvResult.setAdapter(adapter);
					break;
				// Only installs a fresh empty adapter; a first load with fewer than 10 results
				// never had a footer to remove.
				case REMOVE_FOOT:
					List<User> list1 = new ArrayList<User>();
					adapter = new ResultListAdapter(QueryResult.this,
							getLayoutInflater(), list1);
					lvResult.setAdapter(adapter);
					break;
				case REMOVE_FOOT_1:
					// Sent for a short follow-up page: the footer is removed, but the existing
					// adapter and its rows stay.
					lvResult.removeFooterView(footView);
					break;
				case DISPLAY_ERROR_MESSAGE1:
					Toast.makeText(QueryResult.this, msg.obj.toString(),
							Toast.LENGTH_LONG).show();
					// Same toast as DISPLAY_ERROR_MESSAGE, plus footer removal, because no further
					// page exists.
					lvResult.removeFooterView(footView);
					break;
				}
			}
		}

		/**
		 * Message codes matched on msg.what. LoadListView and the loaders send them, and
		 * handleMessage ignores any other code.
		 */
		public static final int ADD_USER_NODE = 1;
		public static final int DISPLAY_ERROR_MESSAGE = 0;
		public static final int INSTANTIATE_FOOT = 3;
		public static final int REMOVE_FOOT = 2;
		public static final int REMOVE_FOOT_1 = 4;
		public static final int DISPLAY_ERROR_MESSAGE1 = 5;
	}
}
