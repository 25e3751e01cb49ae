/*
 * Shows the message board of the user whose id arrives in the "userId" intent extra, and lets the
 * logged-in user post a message to it. Work runs on plain threads that send numbered messages to a
 * MyHandler bound to the main looper, and that handler does all view and adapter updates. On
 * start, a count request runs first; its reply (what 7) sets the title and only then loads the
 * first page. Later pages come from the footer button, and a successful post (what 3) puts the new
 * entry at the top. The pageIndex, count, adapter and myHandler fields are shared by all of these
 * paths.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.adapter.LeaveWordAdapter;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each network method builds a new MyHandler on the calling thread's looper and stores it in
 * myHandler before starting its thread. The worker threads read that field each time they send a
 * message.
 */
public class LeaveWorkActivity extends Activity {
	private ListView lvLeaveWords;
	private MyHandler myHandler;
	/**
	 * Page number sent to LeaveWordServlet; it starts at 0 and only the footer button raises it,
	 * so pages are never reloaded from 0 within one activity.
	 */
	private int pageIndex = 0;
	private LeaveWordAdapter adapter = null;
	private TextView tvReview;
	/**
	 * Message total shown as "留言(n)"; it is set from the count reply (what 7) and raised by one
	 * for each successful post (what 3).
	 */
	private int count = 0;
	private EditText etLeaveWord;
	/**
	 * Holds the footer most recently added by AddFootView, which is the one that case 4 removes.
	 */
	private View footView = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leave_word_list);

		// Adds this activity to the shared ApplicationManager.runningContexts collection, before
		// any view work.
		ApplicationManager.runningContexts.add(this);

		InstanceView();
		InitView();
		SetViewListener();
	}

	/**
	 * 实例化所有组件
	 */
	private void InstanceView() {
		this.lvLeaveWords = (ListView) this
				.findViewById(R.leave_word_id.lvLeaveWords);
		this.tvReview = (TextView) this
				.findViewById(R.leave_word_id.tvReviews);
		this.tvReview.requestFocus();

		// etLeaveWord is assigned before the branch, so it is non-null even when the input area is
		// hidden; GoBackToPersonPage, onKeyDown and case 5 read it in both cases.
		etLeaveWord = (EditText) this
				.findViewById(R.leave_word_id.etLeaveMessage);

		// 如果查看的是登录用户自己的留言，则隐藏留言输入区域
		if (this.getIntent().getIntExtra("userId", 0) == ((MyApp) this
				.getApplication()).getLoginUser().getUserId()) {
			// The extra defaults to 0, so a missing "userId" only hides the input when the
			// logged-in user's id is also 0.
			this.findViewById(R.leave_word_id.leaveMessageLayout).setVisibility(
					View.GONE);
		} else {
			this.etLeaveWord = (EditText) this
					.findViewById(R.leave_word_id.etLeaveMessage);
		}
	}

	/**
	 * 初始化部分视图内容
	 */
	private void InitView() {
		// Loading the list is not started here; it is chained from case 7, once the count reply
		// has been handled.
		this.CaleLeaveWordTitle();
	}

	/**
	 * 计算并显示留言个数
	 */
	private void CaleLeaveWordTitle() {
		// onCreate calls this on the main thread, so the handler delivers its messages on the UI
		// thread, where views may be changed.
		this.myHandler = new MyHandler(Looper.myLooper());
		// 实例化查询被调Url异步线程
		new Thread() {
			public void run() {
				// 请求次数
				int connectionCount = 0;
				// 响应状态
				int responseCode = -1;

				BaseUrl bu = new BaseUrl();
				while (responseCode == -1 && connectionCount < 3) {
					try {
						// 定义请求地址
						final URL url = new URL(bu.baseUrlStr
								+ "CommonServlet?handler=leaveWordCount&userId="
								+ LeaveWorkActivity.this.getIntent()
										.getIntExtra("userId", 0));
						// 打开连接
						HttpURLConnection httpConnection = (HttpURLConnection) url
								.openConnection();
						httpConnection.setDoInput(true);
						// 建立连接
						httpConnection.connect();

						// 递增发送次数
						connectionCount++;
						// 获取返回状态
						responseCode = httpConnection.getResponseCode();

						// 如果服务器响应正常
						if (responseCode == HttpURLConnection.HTTP_OK) {
							// 接收返回信息
							InputStream in = httpConnection.getInputStream();
							byte[] b = new byte[10240];
							in.read(b);
							in.close();
							// 转换编码
							String data = new String(b, "utf-8").trim();
							// The count is taken from between the first "{" and the first "}",
							// e.g. "{12}" gives "12". Text without both braces just has any brace
							// removed. Case 7 turns anything that is not a number into 0.
							if (data.contains("{") && data.contains("}")) {
								data = data.substring(data.indexOf("{") + 1,
										data.indexOf("}"));
							} else {
								data = data.replace("{", "").replace("}", "");
							}

							// 发送消息，让主线程对UI进行更新(留言个数)
							Message message = LeaveWorkActivity.this.myHandler
									.obtainMessage(7, data);
							// what 7 both shows the count and starts LoadLeaveWord(false), so the
							// first page is requested only after a count reply arrives.
							LeaveWorkActivity.this.myHandler
									.sendMessage(message);
						}
					} catch (MalformedURLException e) {
						// 发送toast提示网络错误
						LeaveWorkActivity.this.myHandler.sendMessage(LeaveWorkActivity.this.myHandler
								.obtainMessage(0, "网络链接不正确,请检查网络设置是否正确"));
					} catch (IOException e) {
						// 发送toast提示网络错误
						LeaveWorkActivity.this.myHandler.sendMessage(LeaveWorkActivity.this.myHandler
								.obtainMessage(0, "网络链接不正确,请检查网络设置是否正确"));
					}
					break;
				}
			}
		}.start();
	}

	/**
	 * 加载留言数据
	 * 
	 * @param isAdd
	 *            是否为添加
	 */
	private void LoadLeaveWord(final boolean isAdd) {
		// 留言进度条提示
		final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载留言数据...");
		// isAdd false means the first page: an empty result shows the "no messages" title and a
		// new adapter is built. isAdd true means a further page: items are appended, and an empty
		// result only shows a "last page" toast.
		dialog.show();
		// Rebinds myHandler to this caller's looper. The footer click and case 7 both call this on
		// the main thread.
		this.myHandler = new MyHandler(Looper.myLooper());
		// 实例化查询被调Url异步线程
		new Thread() {
			public void run() {
				// 请求次数
				int connectionCount = 0;
				// 响应状态
				int responseCode = -1;
				BaseUrl bu = new BaseUrl();
				while (responseCode == -1 && connectionCount < 3) {
					try {
						// 递增发送次数
						connectionCount++;
						// 定义请求地址
						final URL url = new URL(bu.baseUrlStr
								+ "LeaveWordServlet?userId="
								+ LeaveWorkActivity.this.getIntent()
										.getIntExtra("userId", 0) + "&pageIndex="
								+ pageIndex);
						// 打开连接
						HttpURLConnection httpConnection = (HttpURLConnection) url
								.openConnection();
						httpConnection.setDoInput(true);
						// 建立连接
						httpConnection.connect();

						// 获取返回状态
						responseCode = httpConnection.getResponseCode();

						// 如果服务器响应正常
						if (responseCode == HttpURLConnection.HTTP_OK) {
							// 接收返回信息
							InputStream in = httpConnection.getInputStream();
							byte[] body;
							try {
								// The whole body is read through CommonMethod.readAll. The stream
								// is closed and the connection released in the finally block, even
								// when reading throws.
								body = CommonMethod.readAll(in);
							} finally {
								in.close();
								httpConnection.disconnect();
							}
							// 转换编码
							String data = new String(body, "utf-8");

							// Every brace is removed and the text trimmed, leaving records like
							// "7&3&Ann&null&hi&when" separated by ";", which setAdapter splits.
							data = data.replace("{", "").replace("}", "")
									.trim();
							if (data.trim().length() > 0) {
								// what 6 is sent before setAdapter sends its what-1 items, from
								// the same thread to the same handler, so the new adapter exists
								// before any item is added to it.
								if (!isAdd) {
									// 开始初始化Adapter
									Message message = LeaveWorkActivity.this.myHandler
											.obtainMessage(6, "");
									LeaveWorkActivity.this.myHandler
											.sendMessage(message);
								}
								// 绑定留言数据
								setAdapter(data, isAdd);
							} else {
								if (!isAdd) {
									// 没有数据显示
									Message message = LeaveWorkActivity.this.myHandler
											.obtainMessage(5, "暂时还没有人来留过言");
									LeaveWorkActivity.this.myHandler
											.sendMessage(message);
								} else {
									// 发送没有数据显示
									Message message = LeaveWorkActivity.this.myHandler
											.obtainMessage(0, "当前已是最后一页");
									LeaveWorkActivity.this.myHandler
											.sendMessage(message);
								}
							}
						}
					} catch (MalformedURLException e) {
						// 发送toast提示网络错误
						Message message = LeaveWorkActivity.this.myHandler
								.obtainMessage(0, "网络链接不正确,请检查网络设置是否正确");
						LeaveWorkActivity.this.myHandler.sendMessage(message);
					} catch (IOException e) {
						// 发送toast提示网络错误
						Message message = LeaveWorkActivity.this.myHandler
								.obtainMessage(0, "网络链接不正确,请检查网络设置是否正确");
						LeaveWorkActivity.this.myHandler.sendMessage(message);
					}
					break;
				}
				if (connectionCount >= 3) {
					// 发送toast提示请求超时
					Message message = LeaveWorkActivity.this.myHandler
							.obtainMessage(0, "请求超时,请稍候再试");
					LeaveWorkActivity.this.myHandler.sendMessage(message);
				}
				// 关闭提示
				dialog.dismiss();
			}
		}.start();
	}

	/**
	 * 绑定留言数据到ListView
	 * 
	 * @param dataStr
	 *            要绑定的数据源
	 * @param isAdd
	 *            是否是"更多留言"请求
	 */
	private void setAdapter(String dataStr, boolean isAdd) {
		Message message;
		// 分割数据源
		if (dataStr.trim().length() > 0) {
			// A page of 10 or more records keeps the "more" footer; fewer removes it. For example,
			// 7 records send one what 4 and then up to 7 what-1 item messages.
			Object[] arrays = dataStr.split(";");

			// 是否显示footView
			if (arrays.length >= 10) {
				// 刷新留言个数
				message = this.myHandler.obtainMessage(2, "");
				this.myHandler.sendMessage(message);
			} else {
				// 隐藏footView
				message = this.myHandler.obtainMessage(4, "");
				this.myHandler.sendMessage(message);
			}

			// This runs on the worker thread, so each row is handed to the handler as its own what
			// 1 message instead of touching the adapter here.
			if (arrays != null && arrays.length > 0) {
				for (int i = 0; i <= arrays.length - 1; i++) {
					String[] items = arrays[i].toString().split("&");
					// Records with fewer than 6 "&"-separated fields are skipped; fields are
					// msgId, userId, petName, photoUrl, text and date, in that order.
					if (items != null && items.length >= 6) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("msgId", items[0]);
						map.put("userId", items[1]);
						map.put("petName", items[2]);
						map.put("photoUrl", items[3]);
						// Each row starts with the bundled drawable as its image; AsyncLoader
						// later replaces it in the same map when a photo loads.
						map.put("image", BitmapFactory.decodeResource(
								this.getResources(), R.drawable.d));
						map.put("leaveword", items[4]);
						map.put("date", items[5]);
						message = this.myHandler.obtainMessage(1, map);
						this.myHandler.sendMessage(message);
					}
				}
			} else {
				// 当前没有数据，刷新留言个数
				message = this.myHandler.obtainMessage(2, "暂时还没有人来留过言");
				this.myHandler.sendMessage(message);
			}
		} else {
			// 当前没有数据，刷新留言个数
			message = this.myHandler.obtainMessage(2, "暂时还没有人来留过言");
			this.myHandler.sendMessage(message);
		}
	}

	/**
	 * 组件事件设置
	 */
	private void SetViewListener() {
		// ListView的选择事件
		this.lvLeaveWords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// arg2 is the clicked position, used to look up that row's map in the adapter's data
			// source.
			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {
				// 获取选择项
				int userId = 0;
				// A missing adapter, a missing row or a non-numeric userId leaves userId at 0,
				// which takes the guest branch below.
				try {
					userId = Integer.parseInt(((Map<?, ?>) LeaveWorkActivity.this.adapter
							.getDataSource().get(arg2)).get("userId")
							.toString());
				} catch (Exception e) {
				}
				if (userId > 0) {
					// 查询数据进度条
					final ProgressDialog dialog = ProgressDialog.show(
							LeaveWorkActivity.this, "", "正在加载用户详细资料...");
					dialog.show();
					// The new handler is bound to the main looper, because item clicks arrive on
					// the UI thread; LoadUserInfo receives it to report back.
					LeaveWorkActivity.this.myHandler = new MyHandler(
							Looper.myLooper());
					// 启动获取用户详细资料
					new Thread() {
						public void run() {
							CommonMethod cm = new CommonMethod();
							// The id is parsed again from the same row; it already parsed to a
							// number above, so this parse succeeds for the same arg2.
							cm.LoadUserInfo(
									LeaveWorkActivity.this.myHandler,
									LeaveWorkActivity.this,
									Integer.parseInt(((Map<?, ?>) LeaveWorkActivity.this.adapter
											.getDataSource().get(arg2)).get(
											"userId").toString()),
									LeaveWorkActivity.this.getApplication());
							dialog.dismiss();
						}
					}.start();
				} else {
					// Rows with userId 0 or below, or ones that could not be read, get this toast
					// and no request.
					Toast.makeText(LeaveWorkActivity.this, "用户为游客身份，暂时无用户资料可查看",
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * 自定义异步加载用户头像
	 * 参数: params[0]为数据项下标, params[1]为头像地址
	 */
	class AsyncLoader extends AsyncTask<String, Integer, Integer> {
		// 要更新头像的数据项
		Map<String, Object> item;

		/**
		 * Any failure while loading the photo is swallowed, so the row keeps its placeholder
		 * image; only the put into item changes the row.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			try {
				// 获取图片数据
				Bitmap bm = CommonMethod.LoadImageFromDistance(
						LeaveWorkActivity.this, params[1]);
				// 更新数据
				item.put("image", bm);
			} catch (NumberFormatException e) {
			} catch (Exception e) {
			}

			// Returns the row index passed by case 1 as params[0]; onPostExecute does not use it.
			return Integer.parseInt(params[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread after the photo has been stored in the shared row map, so
			// redrawing the list shows the new image.
			LeaveWorkActivity.this.adapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	/**
	 * 自定义Handler，根据msg.what更新界面并弹出提示信息Toast
	 */
	class MyHandler extends Handler {
		/**
		 * 使用指定Looper构造
		 */
		public MyHandler(Looper looper) {
			// Messages are handled on the given looper's thread; every caller here passes the main
			// looper.
			super(looper);
		}

		/**
		 * 接收消息方法
		 */
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				// what codes: 0 toast, 1 append row, 2 count title, 3 posted message, 4 drop
				// footer, 5 empty title, 6 new adapter with footer, 7 count reply.
				switch (msg.what) {
				case 0:
					// 弹出提示
					Toast.makeText(LeaveWorkActivity.this, msg.obj.toString(),
							Toast.LENGTH_LONG).show();
					break;
				// Appends a parsed row, then starts a photo load unless photoUrl is the literal
				// text "null".
				case 1:
					// 编译数据源
					Map<String, Object> map = (Map<String, Object>) msg.obj;
					// 更新数据源
					LeaveWorkActivity.this.adapter.getDataSource().add(
							(Map<String, Object>) msg.obj);
					// 刷新界面数据
					LeaveWorkActivity.this.adapter.notifyDataSetChanged();
					// 判断是否加载用户头像
					if (!map.get("photoUrl").toString().equals("null")) {
						// 启动异步计算获取用户头像
						AsyncLoader task = new AsyncLoader();
						task.item = map;
						// params[0] is adapter.getCount() - 1 as text, taken right after the
						// append; params[1] is the photo address.
						task.execute(
								LeaveWorkActivity.this.adapter.getCount() - 1
										+ "", map.get("photoUrl").toString());
					}
					break;
				// Shows the stored count only; msg.obj is not read, so the no-message text sent
				// with what 2 does not appear.
				case 2:
					LeaveWorkActivity.this.tvReview.setText("留言("
							+ LeaveWorkActivity.this.count + ")");
					break;
				// Sent by LeaveMessageToDistance with the send time as msg.obj, once the server's
				// reply contains "true".
				case 3:
					// 弹出提示
					Toast.makeText(LeaveWorkActivity.this, "留言成功",
							Toast.LENGTH_LONG).show();
					// 组织用户数据源
					Map<String, Object> _map = new HashMap<String, Object>();
					// The local entry gets msgId 0 and the login user's own photo object as
					// "image", so no photo load is started for it.
					_map.put("msgId", 0);
					_map.put("userId",
							((MyApp) LeaveWorkActivity.this.getApplication())
									.getLoginUser().getUserId());
					_map.put("petName",
							((MyApp) LeaveWorkActivity.this.getApplication())
									.getLoginUser().getPetName());
					_map.put("image",
							((MyApp) LeaveWorkActivity.this.getApplication())
									.getLoginUser().getPhoto());
					// The text is read from the input box while this message is handled, before
					// the box is cleared below.
					_map.put("leaveword", LeaveWorkActivity.this.etLeaveWord
							.getText().toString().trim());
					_map.put("date", msg.obj.toString());
					// the first message on an empty board: no list was bound yet
					if (LeaveWorkActivity.this.adapter == null) {
						LeaveWorkActivity.this.adapter = new LeaveWordAdapter(LeaveWorkActivity.this,
								LeaveWorkActivity.this.getLayoutInflater(), new ArrayList<Map<String, Object>>());
						LeaveWorkActivity.this.lvLeaveWords.setAdapter(LeaveWorkActivity.this.adapter);
					}
					// Inserted at index 0 so the new message shows at the top, above rows that
					// came from the server.
					LeaveWorkActivity.this.adapter.getDataSource().add(0, _map);
					LeaveWorkActivity.this.adapter.notifyDataSetChanged();
					// Raises the shown total by one without asking the server again; e.g. a count
					// of 4 becomes "留言(5)".
					LeaveWorkActivity.this.count += 1;
					LeaveWorkActivity.this.tvReview.setText("留言("
							+ LeaveWorkActivity.this.count + ")");
					// 清空留言内容
					LeaveWorkActivity.this.etLeaveWord.setText("");
					LeaveWorkActivity.this.tvReview.requestFocus();
					break;
				// Removes the footer held in footView; if footView is still null because no
				// first-page data came in, there is nothing of ours to remove.
				case 4:
					// 删除底部加载更多按钮
					lvLeaveWords.removeFooterView(footView);
					break;
				// Used when the first page is empty: the title shows the given text instead of a
				// count.
				case 5:
					LeaveWorkActivity.this.tvReview.setText(msg.obj.toString());
					// 清空留言内容
					LeaveWorkActivity.this.etLeaveWord.setText("");
					LeaveWorkActivity.this.tvReview.requestFocus();
					break;
				case 6:
					// The footer is added before setAdapter, which older ListView versions require
					// for footers. Each first-page load adds one and replaces footView.
					AddFootView();
					// 初始化Adapter
					List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
					LeaveWorkActivity.this.adapter = new LeaveWordAdapter(
							LeaveWorkActivity.this,
							LeaveWorkActivity.this.getLayoutInflater(), data);
					LeaveWorkActivity.this.lvLeaveWords
							.setAdapter(LeaveWorkActivity.this.adapter);
					break;
				case 7:
					// 获取留言个数
					try {
						// Falls back to 0 for any text that is not an integer, so the title still
						// shows and the list load still starts.
						LeaveWorkActivity.this.count = Integer.parseInt(msg.obj
								.toString());
					} catch (Exception e) {
						LeaveWorkActivity.this.count = 0;
					}
					LeaveWorkActivity.this.tvReview.setText("留言("
							+ LeaveWorkActivity.this.count + ")");
					// 请求数据
					LeaveWorkActivity.this.LoadLeaveWord(false);
					break;
				}
			}
		}
	}

	/**
	 * 留言事件
	 * 
	 * @param v
	 */
	public void PublishLeaveWord(View v) {
		// 如果留言为空，则提示
		if (this.etLeaveWord.getText().toString().trim().length() <= 0) {
			// Both limits use the trimmed text, so "  hi " counts as 2 characters; more than 140
			// is refused.
			Toast.makeText(LeaveWorkActivity.this, "留言内容不能为空", Toast.LENGTH_SHORT)
					.show();
		} else if (this.etLeaveWord.getText().toString().trim().length() > 140) {
			Toast.makeText(LeaveWorkActivity.this, "留言内容不能超过140个字符",
					Toast.LENGTH_SHORT).show();
		} else {
			// 留言进度条提示
			final ProgressDialog dialog = ProgressDialog.show(this, "",
					"正在提交留言数据...");
			dialog.show();
			// The handler is rebuilt on the UI thread here, so what 3 and what 0 from the post
			// reach the main thread.
			this.myHandler = new MyHandler(Looper.myLooper());
			new Thread() {
				public void run() {
					// The untrimmed text is sent; the trim only applies to the check above and to
					// the entry built in case 3.
					LeaveWorkActivity.this
							.LeaveMessageToDistance(LeaveWorkActivity.this.etLeaveWord
									.getText().toString());
					// 关闭提示
					dialog.dismiss();
				}
			}.start();
		}
	}

	/**
	 * 提交留言数据
	 * 
	 * @param messageStr
	 *            留言内容
	 */
	private void LeaveMessageToDistance(String messageStr) {
		// 当前发送信息时时间
		Calendar calendar = Calendar.getInstance();
		// The time is taken on the device before sending; case 3 shows this value as the entry's
		// date.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateStr = format.format(calendar.getTime());

		// 响应状态
		int connectionCount = 0;
		int responseCode = -1;

		// Body format is sender&receiver&text&2. In the text, "&" and ";" become their full-width
		// forms so they cannot split fields or records. For example, users 5 and 9 with "a&b;c"
		// give "5&9&a＆b；c&2".
		String dataStr = ((MyApp) this.getApplication()).getLoginUser()
				.getUserId()
				+ "&"
				+ this.getIntent().getIntExtra("userId", 0)
				+ "&"
				+ messageStr.replace("&", "＆").replace(";", "；") + "&" + 2;

		BaseUrl bu = new BaseUrl();
		while (responseCode == -1 && connectionCount < 3) {
			try {
				// 定义请求地址
				URL url = new URL(bu.baseUrlStr + "MessageServlet");
				// 打开连接
				HttpURLConnection httpConnection = (HttpURLConnection) url
						.openConnection();
				// 设置请求模式
				httpConnection.setDoOutput(true);
				// 建立连接
				httpConnection.connect();

				// 发送数据到远程
				OutputStream out = httpConnection.getOutputStream();
				// setDoOutput(true) makes HttpURLConnection send a POST, with the UTF-8 body
				// written here.
				out.write(dataStr.getBytes("utf-8"));
				out.flush();
				out.close();

				// 获取返回状态值
				responseCode = httpConnection.getResponseCode();
				// 如果服务器响应正常
				if (responseCode == HttpURLConnection.HTTP_OK) {
					// A non-200 status sends no message, so neither a success entry nor an error
					// toast appears.
					InputStream in = httpConnection.getInputStream();
					byte[] b = new byte[1024];
					in.read(b);
					in.close();
					// 转换编码，分析请求结果
					String data = new String(b, "utf-8");
					// 判断请求是否成功
					if (data.contains("true")) {
						// Success is decided by the reply text containing "true" anywhere.
						Message message = myHandler.obtainMessage(3, dateStr);
						myHandler.sendMessage(message);
					} else {
						// 请求失败
						Message message = myHandler.obtainMessage(0, "很遗憾，请再试一次");
						myHandler.sendMessage(message);
					}
				}
			} catch (MalformedURLException e) {
				// 请求失败
				Message message = myHandler.obtainMessage(0, "网络链接不可用,请查看网络链接是否可用");
				myHandler.sendMessage(message);
			} catch (IOException e) {
				// 请求失败
				Message message = myHandler.obtainMessage(0,
						"提交数据失败,请查看网络链接是否可用");
				myHandler.sendMessage(message);
			}
			break;
		}
		if (connectionCount >= 3) {
			// 请求超时
			Message message = myHandler.obtainMessage(0, "请求超时，请再试一次");
			myHandler.sendMessage(message);
		}
	}

	/**
	 * 清除输入内容
	 * 
	 * @param v
	 */
	public void CancelLeaveWord(View v) {
		// Only the input box is cleared; nothing is sent.
		this.etLeaveWord.setText("");
	}

	/**
	 * 添加加载更多按钮控件
	 */
	private void AddFootView() {
		// The footer is inflated without a parent; ListView.addFooterView below places it.
		footView = this.getLayoutInflater().inflate(R.layout.foot_view, null);
		Button btnMore = (Button) footView.findViewById(R.foot_view_id.btnMore);
		btnMore.setText("更多留言");
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 累加PageIndex
				pageIndex += 1;
				// 获取数据
				LoadLeaveWord(true);
			}
		});
		// Clicking "更多留言" raises pageIndex by one and loads that page with isAdd true, appending
		// to the current adapter.
		this.lvLeaveWords.addFooterView(footView);
	}

	/**
	 * 返回个人主页
	 * 
	 * @param v
	 */
	public void GoBackToPersonPage(View v) {
		// Unsent text asks for confirmation before finishing; an empty box finishes at once.
		if (this.etLeaveWord.getText().toString().trim().length() > 0) {
			new AlertDialog.Builder(LeaveWorkActivity.this).setTitle("提示")
					.setMessage("确定不发表已经输入的留言?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					}).setNegativeButton("取消", null).show();
		} else {
			this.finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than Back go to the superclass, but its result is discarded, so onKeyDown
		// returns false for them.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			super.onKeyDown(keyCode, event);
		}
		// 是否已处理该按键
		boolean isHandler = false;

		// Back always returns true, so the system does not finish the activity itself; finish()
		// runs here or from the dialog's confirm button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.etLeaveWord.getText().toString().trim().length() > 0) {
				new AlertDialog.Builder(LeaveWorkActivity.this)
						.setTitle("提示")
						.setMessage("确定不发表已经输入的留言?")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										finish();
									}
								}).setNegativeButton("取消", null).show();
			} else {
				this.finish();
			}

			// 返回true则屏蔽系统返回键
			isHandler = true;
		}

		return isHandler;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 如果登录用户不为游客
		if (((MyApp) this.getApplication()).getLoginUser().getUserId() > 0) {
			// 添加当前用户个人资料功能菜单项
			menu.add(0, 1, 0, "个人资料").setIcon(
					this.getResources().getDrawable(R.drawable.own));
		}
		// Item ids 1 to 4 are the cases in onOptionsItemSelected; id 1 is only added when the
		// login user's id is above 0.
		menu.add(0, 2, 0, "系统设置").setIcon(
				this.getResources().getDrawable(R.drawable.system_set));
		menu.add(0, 3, 0, "切换账号").setIcon(
				this.getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(0, 4, 0, "退出程序").setIcon(
				this.getResources().getDrawable(R.drawable.exit_system));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each branch shows a progress dialog or a confirm dialog; the superclass result is
		// returned for every item.
		switch (item.getItemId()) {
		case 1:
			((MyApp) this.getApplication()).setViewUser(null);
			// 加载个人资料进度条
			final ProgressDialog dialog = ProgressDialog.show(this, "",
					"正在加载个人资料...");
			dialog.show();
			new Thread() {
				public void run() {
					// 直接启动个人主页
					Intent intent = new Intent(LeaveWorkActivity.this,
							PersonPage.class);
					startActivity(intent);
					dialog.dismiss();
				}
			}.start();
			break;
		case 2:
			final ProgressDialog s_dialog = ProgressDialog.show(this, "",
					"正在进入系统设置页面...");
			s_dialog.show();
			new Thread() {
				public void run() {
					Intent intent = new Intent(LeaveWorkActivity.this,
							SystemSetManager.class);
					startActivity(intent);
					s_dialog.dismiss();
				}
			}.start();
			break;
		case 3:
			final ProgressDialog p_dialog = ProgressDialog.show(this, "",
					"正在切换账号重新登录...");
			p_dialog.show();
			// The login screen is started before ApplicationManager.RemoveListener and ExitSystem
			// run, and this activity is finished last.
			new Thread() {
				public void run() {
					// 开启登录页面
					Intent intent = new Intent(LeaveWorkActivity.this,
							Login.class);
					startActivity(intent);
					// 取消所有的调用监听
					ApplicationManager.RemoveListener();
					// 结束所有进程
					ApplicationManager.ExitSystem();
					// 关闭进度条
					p_dialog.dismiss();
					// 关闭当前页面
					LeaveWorkActivity.this.finish();
				}
			}.start();
			break;
		case 4:
			new AlertDialog.Builder(this).setTitle("退出提示").setMessage("确定要退出应用程序?")
					.setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// If either ApplicationManager call throws, only this activity is
							// finished.
							try {
								// 取消所有的调用监听
								ApplicationManager.RemoveListener();
								// 结束所有进程
								ApplicationManager.ExitSystem();
							} catch (Exception e) {
								LeaveWorkActivity.this.finish();
							}
						}
					}).setNegativeButton("继续使用", null).show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
