/*
 * Shows the reviews of one sign-in photo, lets the signed-in user post a new review, and pages in
 * more reviews on request. The first page, the review total and the URLs arrive as intent extras.
 * Worker threads parse or fetch text and post numbered messages to SignInPhotoReviewHandler, which
 * is the only code that changes the adapter and the views. Messages 2 or 3 build a fresh adapter
 * before the message 6 rows are added, and AsyncLoader later swaps each row's default picture for
 * the downloaded one. A successful post writes the running total and the intent's row index into
 * MyApp, and onRestart applies what a screen opened from here left there.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.custom.view.SignInReviewListAdapter;
import com.pelvivo.custom.view.SignInReviewListView;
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

public class SignInPhotoReviewList extends Activity {
	private SignInReviewListView lvReviews;
	private SignInReviewListAdapter adapter;
	private EditText etReView;
	private TextView tvReviews;
	/**
	 * Replaced by a new instance on the calling thread's looper before each network action; worker
	 * threads post through whichever instance the field holds at that moment, and every instance
	 * handles the same message codes.
	 */
	private SignInPhotoReviewHandler handler;
	/**
	 * The "more" layout: shown when a page holds at least 5 records, hidden when an appended page
	 * is short or empty.
	 */
	private View footerView;
	/**
	 * Last page loaded, where 0 is the page that came in through the intent; it moves forward only
	 * after a 200 response in append mode.
	 */
	private int pageIndex = 0;
	/**
	 * Review count shown in the header: seeded from the "reviewTotal" extra by message 8, raised
	 * by one for each successful post, and copied to MyApp.successCount.
	 */
	private int total = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views are looked up before InitView starts the loader thread, because the handler's
		// messages write to tvReviews, footerView and lvReviews.
		super.onCreate(savedInstanceState);
		// 填充视图
		setContentView(R.layout.sign_in_photo_review_list);
		// 添加到上下文列表
		ApplicationManager.runningContexts.add(this);
		// 视图实例化
		InstanceView();
		// 页面初始化
		InitView();
		// 设置事件监听
		SetViewListener();
	}

	/***
	 * 视图实例化
	 */
	private void InstanceView() {
		lvReviews = (SignInReviewListView) this
				.findViewById(R.sign_in_photo_review_list_id.lvReviews);
		tvReviews = (TextView) this
				.findViewById(R.sign_in_photo_review_list_id.tvReviews);
		// Parking focus on the header keeps the review box unfocused at start, so the focus
		// listener clears the placeholder only when the user moves into the box.
		tvReviews.requestFocus();
		etReView = (EditText) this
				.findViewById(R.sign_in_photo_review_list_id.etReview);
		footerView = (View) this
				.findViewById(R.sign_in_photo_review_list_id.moreLayout);
	}

	/***
	 * 页面初始化
	 */
	private void InitView() {
		// 创建Handler实例
		handler = new SignInPhotoReviewHandler(Looper.myLooper());
		// 获取之前页面的评论总数
		Message message = handler.obtainMessage(8, "");
		// Queued before the loader thread starts, so the header total is handled ahead of any list
		// message from that thread.
		handler.sendMessage(message);
		//获取之前页面的评论数据并展示
		new Thread() {
			public void run() {
				// Parsing runs off the UI thread; LoadListView only posts messages, so the adapter
				// is changed on the UI thread alone.
				LoadListView(getIntent().getStringExtra("reviewList_data"),
						false);
			};
		}.start();
	}

	/***
	 * 设置事件监听
	 */
	private void SetViewListener() {
		// 评论文本框获取焦点变化事件监听
		etReView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The gray text itself serves as the placeholder: leaving the box empty puts it
				// back, and entering a box that shows it clears it to black input. Other methods
				// compare the exact string to tell it from real input.
				if (!hasFocus
						&& etReView.getText().toString().length() <= 0) {
					etReView.setText("看了照片,赞一个");
					etReView.setTextColor(Color.GRAY);
				} else if (hasFocus
						&& etReView.getText().toString().trim()
								.equals("看了照片,赞一个")) {
					etReView.setText("");
					etReView.setTextColor(Color.BLACK);
				}
			}
		});
	}

	/***
	 * 加载宠物评论ListView
	 * 
	 * @param dataStr
	 *            评论数据
	 * @param isAppend
	 *            是否追加到现有列表
	 */
	public void LoadListView(String dataStr, boolean isAppend) {
		// Records are split on ";" and fields on "&", in the order petName, photoUrl, comment,
		// date, replyId, replyCount, userId. For example "a&b&c&d&e&f&g;x&y" yields one row,
		// because the second record has fewer than 7 fields and is skipped.
		if (dataStr != null && dataStr.length() > 0) {
			String[] dataArray = dataStr.split(";");
			// A string made only of separators, such as ";;", splits to an empty array and falls
			// through to the no-reviews message.
			if (dataArray.length > 0) {
				// 判断页面评论个数是否大于最大列表值
				if (dataArray.length >= 5) {
					if (!isAppend) {// 不追加列表，重建列表适配器
						// 设置列表底部更多视图可见
						Message message = handler.obtainMessage(3, "");
						handler.sendMessage(message);
					}
				} else {
					if (!isAppend) {// 不追加列表，重建列表适配器
						Message message = handler.obtainMessage(2, "");
						handler.sendMessage(message);
					} else {// 追加列表，设置列表底部更多视图不可见
						Message message = handler.obtainMessage(7, "");
						handler.sendMessage(message);
					}
				}
				// 解析数据
				for (String data : dataArray) {
					String[] inner_array = data.split("&");
					if (inner_array.length >= 7) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("petName", inner_array[0]);
						// Every row starts with a bundled drawable; message 6 starts AsyncLoader
						// to replace it unless photoUrl is the text "null".
						Bitmap bitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.d);
						map.put("photo", bitmap);
						map.put("reviewComment", inner_array[2]);
						map.put("date", inner_array[3]);
						map.put("replyId", inner_array[4]);
						map.put("replyCount", inner_array[5]);
						map.put("photoUrl", inner_array[1]);
						map.put("userId", inner_array[6]);
						// Each row is its own message 6 and is queued after the 2 or 3 above, so
						// the adapter already exists when the row is added.
						Message message = handler.obtainMessage(6, map);
						handler.sendMessage(message);
					}
				}
			} else {
				Message message = handler.obtainMessage(4, "相片暂时还没有任何人给予评论");
				handler.sendMessage(message);
			}
		} else {
			// Null or empty input sets the header to the no-reviews text through message 4; no
			// adapter is built on this path.
			Message message = handler.obtainMessage(4, "相片暂时还没有任何人给予评论");
			handler.sendMessage(message);
		}
	}

	/***
	 * 取消评论输入
	 * 
	 * @param v
	 */
	public void CancelReview(View v) {
		// 判断输入文本框内容是否存在
		if (etReView.getText().toString().trim().length() > 0
				&& !etReView.getText().toString().equals("看了照片,赞一个")) {
			// 确认是否放弃已输入的评论
			new AlertDialog.Builder(SignInPhotoReviewList.this)
					.setMessage("确定要放弃发表已输入的评论吗?")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Asked only when the box holds real input; confirming puts
									// back the gray placeholder and moves focus to the header, so
									// the box counts as empty again.
									etReView.setText("看了照片,赞一个");
									etReView.setTextColor(Color.GRAY);
									tvReviews.requestFocus();
									dialog.dismiss();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();// 取消弹出框
								}
							}).show();
		}
	}

	/***
	 * 发表照片评论
	 * 
	 * @param v
	 */
	public void PublishReview(View v) {
		// 判断用户是否输入评论内容
		if (etReView.getText().toString().trim().length() > 0
				&& !etReView.getText().toString().equals("看了照片,赞一个")) {
			// The limit is 140 UTF-16 chars of the trimmed text.
			if (etReView.getText().toString().trim().length() > 140) {
				Toast.makeText(SignInPhotoReviewList.this, "评论内容不能超过140个字符",
						Toast.LENGTH_SHORT).show();
			} else {
				// 弹出进度条
				final ProgressDialog dialog = ProgressDialog.show(
						SignInPhotoReviewList.this, "",
						"正在提交签到图片评论数据...");
				dialog.show();
				// 创建Handler
				handler = new SignInPhotoReviewHandler(Looper.myLooper());
				// 执行发送数据
				new Thread() {
					public void run() {
						int counter = 0;// 计数器
						int code = -1;// 响应代码
						// 获取系统当前时间
						Calendar calendar = Calendar.getInstance();
						// The timestamp is formatted here and also passed to message 1, so the new
						// row shows the same time that was sent.
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						String timeStr = simpleDateFormat.format(calendar
								.getTime());
						StringBuilder sb = new StringBuilder();
						// Payload is photoId&userId&comment&time, with photoId -1 if the extra is
						// missing. Apostrophes become ’ and "&" is removed from the comment so it
						// cannot add fields: photoId 12, userId 7 and comment "a&b's" give
						// "12&7&ab’s&" followed by the time.
						sb.append(
								getIntent().getIntExtra(
										"photoId", -1))
								.append("&")
								.append(((MyApp) SignInPhotoReviewList.this
										.getApplication()).getLoginUser()
										.getUserId())
								.append("&")
								.append(etReView.getText().toString()
										.replace("'", "’").replace("&", ""))
								.append("&").append(timeStr);
						// 取出自定义参数，进行评论数据提交
						String handlerParam = getIntent().getStringExtra(
								"handlerParam");
						String sendData = sb.toString();
						// An optional handlerParam extra becomes the first field, e.g. "p&12&7&…".
						if (handlerParam != null && handlerParam.length() > 0)
							sendData = new StringBuilder()
									.append(handlerParam).append("&")
									.append(sendData).toString();
						// Up to 3 attempts, repeated only while getResponseCode returns -1. An
						// IOException or a bad URL posts an error and breaks out at once, and any
						// status other than 200 ends the loop without a message.
						while (counter < 3 && code == -1) {
							HttpURLConnection con = null;
							try {
								URL url = new URL(getIntent().getStringExtra(
										"urlStr"));
								con = (HttpURLConnection) url
										.openConnection();
								// 设置链接属性 - 需要输出数据
								con.setDoOutput(true);
								// 需要输入数据
								con.setDoInput(true);
								con.connect();
								// Counted only after connect succeeds, so the timeout check below
								// fires only when three connected attempts all gave -1.
								counter++;
								// 发送数据
								OutputStream os = con.getOutputStream();
								byte[] buff = sendData.getBytes("utf-8");
								os.write(buff);
								os.flush();
								os.close();
								// 获取响应代码
								code = con.getResponseCode();
								switch (code) {
								case 200:
									// 获取输入流
									InputStream is = con.getInputStream();
									// 数组
									byte[] buff_response = new byte[1024];
									// 读取数据
									is.read(buff_response);
									// 关闭输入流
									is.close();

									// A single read of at most 1024 bytes; trim also strips the
									// unused zero bytes at the end of the buffer, since it removes
									// every char up to the space code.
									String result = new String(buff_response,
											"utf-8");// 解析结果数据
									result = result.trim();// 去掉空格、换行等特殊字符
									//如果返回的是成功
									if (result.contains("success")) {
										Message message = handler
												.obtainMessage(
														1,
														new StringBuilder()
																.append(timeStr)
																.append(";")
																.append(result)
																.toString());
										handler.sendMessage(message);
									} else if (result.contains("fail")) {
										// 返回失败
										Message message = handler
												.obtainMessage(
														0,
														"评论失败,请再试一次!");
										handler.sendMessage(message);
									}else if (result.contains("exists")) {
										// 重复提交
										Message message = handler
												.obtainMessage(
														0,
														"你已经发表过同样的评论!");
										handler.sendMessage(message);
									}
									break;
								}
							} catch (MalformedURLException ex) {
								Message message = handler
										.obtainMessage(
												0,
												"提交评论数据发送异常，请检查网络链接是否可用!");
								handler.sendMessage(message);
								break;
							} catch (IOException ex) {
								Message message = handler
										.obtainMessage(
												0,
												"提交评论数据发送异常，请检查网络链接是否可用!");
								handler.sendMessage(message);
								break;
							} finally {
								if (con != null)
									con.disconnect();
							}
						}
						// Only the all-attempts-returned-minus-one case gets the timeout text; the
						// other failures already posted their own message.
						if (code == -1 && counter >= 3) {
							Message message = handler.obtainMessage(
									0,
									"请求超时，请稍后再试");
							handler.sendMessage(message);
						}
						dialog.dismiss();
					}
				}.start();
			}
		} else
			Toast.makeText(SignInPhotoReviewList.this, "评论内容不能为空",
					Toast.LENGTH_SHORT).show();
	}

	// What this screen left in MyApp for the screen below, kept aside while a screen opened from
	// here runs, so onRestart only applies what that screen left.
	private int[] leftBelow;

	@Override
	public void onStop() {
		super.onStop();
		if (!isFinishing()) {
			// Held only when this screen stays under another one; onRestart hands the array back
			// to restoreCounts.
			leftBelow = ((MyApp) getApplication()).putAsideCounts();
		}
	}

	/***
	 * 继续页面功能处理
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		int index = ((MyApp) SignInPhotoReviewList.this.getApplication()).actionIndex;
		int count = ((MyApp) SignInPhotoReviewList.this.getApplication()).successCount;
		// actionIndex of 0 or more with successCount above 0 means a screen opened from here
		// changed replies on that row. The stored count may be a String from parsing or an
		// Integer, so it goes through toString: "3" plus 2 stores 5. Both values are reset so the
		// same change is not added twice.
		if (index >= 0) {
			if (count > 0) {
				int replyCount = Integer.parseInt(adapter
						.getAdapterData().get(index).get("replyCount").toString());
				replyCount += count;
				adapter.getAdapterData().get(index)
						.put("replyCount", replyCount);
				// 局部更新
				adapter.refeshDataSet(index);
				// 重置参数
				((MyApp) SignInPhotoReviewList.this.getApplication()).actionIndex = -1;
				((MyApp) SignInPhotoReviewList.this.getApplication()).successCount = 0;
			}
		}
		((MyApp) getApplication()).restoreCounts(leftBelow);
		// Restoring comes after the read above, otherwise that block would see this screen's own
		// values meant for the screen below; the array is cleared after use.
		leftBelow = null;
	}

	/***
	 * 返回签到图片页面
	 * 
	 * @param v
	 */
	public void GoBackToSignInGallery(View v) {
		// Same confirmation as CancelReview, but confirming leaves the screen; with no real input
		// the screen closes at once.
		if (etReView.getText().toString().trim().length() > 0
				&& !etReView.getText().toString().equals("看了照片,赞一个")) {
			// 确认是否放弃已输入的评论
			new AlertDialog.Builder(SignInPhotoReviewList.this)
					.setMessage("确定要放弃发表已输入的评论吗?")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();// 取消弹出框
									SignInPhotoReviewList.this.finish();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();// 取消弹出框
								}
							}).show();
		} else
			this.finish();
	}

	/***
	 * 加载更多数据
	 * 
	 * @param view
	 */
	public void LoadMoreData(View view) {
		// Wired to the footer, so it always asks for the next page.
		LoadReviewInfos(true);
	}

	/***
	 * 加载当前页的评论信息
	 */
	public void LoadReviewInfos(final boolean isAppend) {
		final ProgressDialog dialog = ProgressDialog.show(
				SignInPhotoReviewList.this, "", "正在加载更多图片评论数据...");
		dialog.show();
		// 创建Handler
		handler = new SignInPhotoReviewHandler(Looper.myLooper());
		// Worked out before the thread starts. pageIndex moves only after a 200 response in append
		// mode, so a failed fetch asks for the same page again next time.
		final int page = isAppend ? pageIndex + 1 : pageIndex;
		// 开启独立线程获取图片评论数据
		new Thread() {
			public void run() {
				int counter_error = 0;// 计数器
				int responseCode = -1;// 响应代码
				StringBuilder sb = new StringBuilder();
				// The page number is appended directly to the search URL, e.g. "...page=" with
				// page 2 gives "...page=2". Page 0 came in through the intent as
				// reviewList_data.
				sb.append(
						getIntent().getStringExtra(
								"searchUrlStr")).append(
						page);
				String urlStr = sb.toString();
				// Same retry rule as PublishReview: repeated only while the response code stays
				// -1, for at most 3 connected attempts.
				while (responseCode == -1 && counter_error < 3) {
					HttpURLConnection con = null;
					try {
						// 获取地址
						URL url = new URL(urlStr);
						// 开启连接
						con = (HttpURLConnection) url
								.openConnection();
						// 需要输入数据
						con.setDoInput(true);
						con.connect();// 连接
						counter_error++;
						// 获取响应代码
						responseCode = con.getResponseCode();
						switch (responseCode) {
						case 200:
							// 获取输入流
							InputStream is = con.getInputStream();
							// 读取数据
							byte[] body = CommonMethod.readAll(is);
							// 关闭输入流
							is.close();
							if (isAppend)
								pageIndex = page;

							String data = new String(body, "utf-8");// 解析结果数据
							data = data.trim();// 去掉空格、换行等特殊字符
							// 取出花括号内的内容
							if (data.contains("{")
									&& data.contains("}")) {
								// Keeps only the text between the first "{" and the first "}":
								// "{a&b;c}" gives "a&b;c". When only one brace is present it is
								// simply removed.
								data = data.substring(
										data.indexOf("{") + 1,
										data.indexOf("}"));
							} else
								data = data.replace("{", "").replace("}", "");
							// 判断数据是否为空
							if (data.trim().length() > 0) {
								// 加载页面数据
								LoadListView(data, isAppend);
							} else {
								// An empty payload on a first load means no reviews; on an
								// appended page it means the end was passed, so message 5 shows a
								// toast and hides the footer.
								if (!isAppend) {
									Message message = handler
											.obtainMessage(
													4,
													"相片暂时还没有任何人给予评论");
									handler.sendMessage(message);
								} else {
									// 已经是最后一页
									Message message = handler
											.obtainMessage(
													5,
													"当前已是最后一页");
									handler.sendMessage(message);
								}
							}
							break;
						}
					} catch (MalformedURLException ex) {
						Message message = handler
								.obtainMessage(
										0,
										"加载图片评论数据失败，请检查网络链接是否可用");
						handler.sendMessage(message);
						break;
					} catch (IOException ex) {
						Message message = handler
								.obtainMessage(
										0,
										"加载图片评论数据失败，请检查网络链接是否可用");
						handler.sendMessage(message);
						break;
					} finally {
						if (con != null)
							con.disconnect();
					}
				}
				if (responseCode == -1 && counter_error >= 3) {
					Message message = handler.obtainMessage(
							0,
							"请求超时，请稍后再试");
					handler.sendMessage(message);
				}
				dialog.dismiss();
			};
		}.start();
	}

	/***
	 * 加载异步图片对象
	 */
	class AsyncLoader extends AsyncTask<String, Integer, Integer> {
		/**
		 * Filled on the worker thread and read in onPostExecute; the adapter field may have been
		 * replaced by message 2 or 3 during the download, which is why both the row bound and the
		 * URL are checked.
		 */
		private Object photo;
		private String photoUrl;

		@Override
		protected Integer doInBackground(String... params) {
			try {
				// params[0] is the row index as text and params[1] the URL; any failure is
				// swallowed and leaves photo null, so the row keeps its default drawable.
				photoUrl = params[1];
				photo = CommonMethod.LoadImageFromDistance(
						SignInPhotoReviewList.this, params[1]);
			} catch (NumberFormatException e) {
			} catch (Exception e) {
			}
			return Integer.parseInt(params[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The image goes in on the UI thread, and only if that row still shows the same user.
			if (photo != null && result < adapter.getCount()) {
				Map<String, Object> item = adapter.getAdapterData().get(result);
				if (photoUrl.equals(String.valueOf(item.get("photoUrl"))))
					item.put("photo", photo);
			}
			// The row is refreshed even when no image arrived.
			adapter.notifyItemDataSetChanged(result);
			super.onPostExecute(result);
		}
	}

	/***
	 * 用于执行UI操作的Handler
	 */
	@SuppressWarnings("unchecked")
	class SignInPhotoReviewHandler extends Handler {
		public SignInPhotoReviewHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				// Codes: 0 and 5 show a toast (5 also hides the footer), 1 adds the user's posted
				// review, 2 and 3 install an empty adapter (3 also shows the footer), 4 sets the
				// header text, 6 adds one parsed row, 7 hides the footer, 8 shows the total from
				// the intent.
				switch (msg.what) {
				// 加载或提交评论数据失败
				case 0:
					Toast.makeText(SignInPhotoReviewList.this,
							msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				// 评论提交成功
				case 1: {
					// obj is "time;reply": index 0 becomes the row date and index 1 supplies the
					// replyId.
					String[] result_array = msg.obj.toString().split(";");
					String data = result_array[1];
					Toast.makeText(SignInPhotoReviewList.this, "评论成功!",
							Toast.LENGTH_SHORT).show();
					tvReviews.requestFocus();
					MyApp myApp_action = (MyApp) SignInPhotoReviewList.this
							.getApplication();
					// 实例化适配器
					if (adapter == null) {
						List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
						adapter = new SignInReviewListAdapter(
								SignInPhotoReviewList.this,
								getLayoutInflater(),
								mList,
								(MyApp) SignInPhotoReviewList.this
										.getApplication(),
								2);
						lvReviews.setAdapter(adapter);
					}
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("petName", myApp_action.getLoginUser().getPetName());
					map.put("photo", myApp_action.getLoginUser().getPhoto());
					map.put("reviewComment", etReView.getText()
							.toString());
					map.put("date", result_array[0]);
					map.put("replyId", data.split("&")[1]);
					map.put("replyCount", 0);
					map.put("photoUrl", myApp_action.getLoginUser()
							.getPhotoUrl());
					map.put("userId", myApp_action
							.getLoginUser().getUserId());
					// 判断评论数量是否已达到最大限量
					if (adapter.getCount() >= 5) {
						// 判断列表底部视图是否可见
						if (footerView.getVisibility() == View.GONE) {
							// 判断当前页码，是否是第一页的原数据
							if (pageIndex <= 0) {
								// With 5 or more rows, a hidden footer and the first page still
								// showing, the last row's view and data are dropped, the new row
								// added and the footer shown, so 5 rows stay on screen and the
								// rest wait for "more". After later pages with the footer hidden,
								// the row is just added.
								lvReviews.removeViewAt(adapter
										.getCount() - 1);
								adapter.getAdapterData().remove(
										adapter.getCount() - 1);
								adapter.getAdapterData().add(map);
								adapter.notifyDataSetChanged(0);
								footerView.setVisibility(View.VISIBLE);
							} else {
								// 放入适配器数据集
								adapter.getAdapterData().add(map);
								// 通知列表更新
								adapter.notifyDataSetChanged(0);
							}
						} else {
							// Footer already visible: the last row is swapped out for the new one,
							// keeping the row count unchanged.
							lvReviews.removeViewAt(adapter.getCount() - 1);
							adapter.getAdapterData().remove(
									adapter.getCount() - 1);
							adapter.getAdapterData().add(map);
							adapter.notifyDataSetChanged(0);
						}
					} else {
						// 放入适配器数据集
						adapter.getAdapterData().add(map);
						// 通知列表更新
						adapter.notifyDataSetChanged(0);
					}
					// 评论数+1
					total++;
					// Holds the new running total, not the number of posts made on this visit, and
					// pairs with actionIndex from the "index" extra.
					myApp_action.successCount = total;
					tvReviews.setText(new StringBuilder()
							.append("相片评论(").append(total).append("条)")
							.toString());
					myApp_action.actionIndex = SignInPhotoReviewList.this
							.getIntent().getIntExtra("index", -1);
					etReView.setText("看了照片,赞一个");
					etReView.setTextColor(Color.GRAY);
					break;
				}
				// 没有宠物图片评论
				case 4:
					tvReviews.setText(msg.obj.toString());
					break;
				// 加载宠物图片评论
				case 6:
					Map<String, Object> new_map = (Map<String, Object>) msg.obj;
					adapter.getAdapterData().add(new_map);
					adapter.notifyDataSetChanged();
					// The text "null" marks a row with no photo URL; otherwise the row just added,
					// at index count-1, gets its image loaded.
					if (!new_map.get("photoUrl").toString().equals("null"))
						new AsyncLoader().execute(new String[] {
								(adapter.getCount() - 1) + "",
								new_map.get("photoUrl").toString() });
					break;
				// 加载完整列表事件
				case 3:
					// Both 3 and 2 install a new adapter over an empty list, dropping any rows
					// shown before.
					footerView.setVisibility(View.VISIBLE);
					List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
					adapter = new SignInReviewListAdapter(
							SignInPhotoReviewList.this, getLayoutInflater(),
							mList, (MyApp) SignInPhotoReviewList.this
									.getApplication(),
							2);
					lvReviews.setAdapter(adapter);
					break;
				// 没有加载完整列表事件
				case 2:
					List<Map<String, Object>> ulist = new ArrayList<Map<String, Object>>();
					adapter = new SignInReviewListAdapter(
							SignInPhotoReviewList.this, getLayoutInflater(),
							ulist, (MyApp) SignInPhotoReviewList.this
									.getApplication(),
							2);
					lvReviews.setAdapter(adapter);
					break;
				case 7:
					footerView.setVisibility(View.GONE);
					break;
				case 8:
					// 获取之前页面的评论总数
					total = getIntent().getIntExtra(
							"reviewTotal", 0);
					// A total of 0 or less shows the no-reviews text instead of the count.
					if (total > 0)
						tvReviews.setText(new StringBuilder().append("图片评论(")
								.append(total).append(")").toString());
					else
						tvReviews.setText("暂时还没有人对图片发表评论");
					break;
				case 5:
					Toast.makeText(SignInPhotoReviewList.this,
							msg.obj.toString(), Toast.LENGTH_SHORT).show();
					// 设置列表底部更多视图不可见
					footerView.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
		}
	}

	/***
	 * 按键点击事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks the same question as the back button on screen; returning true consumes the
		// key so the default Back does not also close the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (etReView.getText().toString().trim().length() > 0
					&& !etReView.getText().toString().equals("看了照片,赞一个")) {
				// 确认是否放弃已输入的评论
				new AlertDialog.Builder(SignInPhotoReviewList.this)
						.setMessage("确定要放弃发表已输入的评论吗?")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();// 取消弹出框
										SignInPhotoReviewList.this.finish();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();// 取消弹出框
									}
								}).show();
			} else
				SignInPhotoReviewList.this.finish();
			return true;
		} else {
			// Every key other than Back gets the default handling.
			return super.onKeyDown(keyCode, event);
		}
	}

	/***
	 * 创建菜单选项
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Profile is offered only to a user whose id is above 0; the other three items are always
		// added.
		if (((MyApp) this.getApplication()).getLoginUser().getUserId() > 0)
			menu.add(Menu.NONE, 0x01, 0, "个人资料").setIcon(
					getResources().getDrawable(R.drawable.own));
		menu.add(Menu.NONE, 0x02, 0, "系统设置").setIcon(
				getResources().getDrawable(R.drawable.system_set));
		menu.add(Menu.NONE, 0x03, 0, "切换账号").setIcon(
				getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(Menu.NONE, 0x04, 0, "退出程序").setIcon(
				getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}

	/***
	 * 菜单点击事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// 显示个人主页
		case 0x01:
			((MyApp) SignInPhotoReviewList.this.getApplication())
					.setViewUser(null);
			final ProgressDialog dialog = ProgressDialog.show(
					SignInPhotoReviewList.this, "", "正在加载个人资料...");
			dialog.show();
			// 开启独立线程加载个人主页
			new Thread() {
				public void run() {
					// The dialog is dismissed right after startActivity returns, not when the new
					// screen has finished loading.
					startActivity(new Intent(SignInPhotoReviewList.this,
							PersonPage.class));
					dialog.dismiss();
				};
			}.start();
			break;
		// 系统设置
		case 0x02:
			final ProgressDialog s_dialog = ProgressDialog.show(
					SignInPhotoReviewList.this, "", "正在进入系统设置页面...");
			s_dialog.show();
			// 开启独立线程进入设置页面
			new Thread() {
				public void run() {
					startActivity(new Intent(SignInPhotoReviewList.this,
							SystemSetManager.class));
					s_dialog.dismiss();
				};
			}.start();
			break;
		// 切换登陆账号
		case 0x03:
			final ProgressDialog p_dialog = ProgressDialog.show(
					SignInPhotoReviewList.this, "", "正在切换账号重新登录...");
			p_dialog.show();
			// 开启独立线程切换登陆账号
			new Thread() {
				public void run() {
					// Login is started before ApplicationManager is shut down, then this screen
					// finishes.
					startActivity(new Intent(SignInPhotoReviewList.this,
							Login.class));
					ApplicationManager.RemoveListener();
					ApplicationManager.ExitSystem();
					p_dialog.dismiss();
					SignInPhotoReviewList.this.finish();
				};
			}.start();
			break;
		// 退出系统
		case 0x04:
			new AlertDialog.Builder(SignInPhotoReviewList.this)
					.setTitle("退出提示").setMessage("确定要退出应用程序?")
					.setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// If shutting down throws, only this screen is closed.
							try {
								ApplicationManager.RemoveListener();
								ApplicationManager.ExitSystem();
							} catch (Exception e) {
								SignInPhotoReviewList.this.finish();
							}
						}
					}).setNegativeButton("继续使用", null).show();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
