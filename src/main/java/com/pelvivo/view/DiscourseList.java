/*
 * Shows the comments on one sign-in record as a paged list and lets the logged-in user add one.
 * Records arrive as ';'-separated rows of '&'-separated fields: the first page comes from the
 * launching Intent, and later pages come from the server. Background threads parse or fetch this
 * data and post numbered messages to MyHandler, which changes the adapter and ListView on the main
 * thread. A new comment is POSTed, inserted at the top of the list and counted in MyApp for the
 * screen below. onStop and onRestart set those MyApp counts aside and restore them around screens
 * opened from here.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvivo.adapter.DiscouseAdapter;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows live in the list held by DiscouseAdapter and are changed in place, so each change is
 * followed by notifyDataSetChanged.
 */
public class DiscourseList extends Activity {

	private ListView lvDiscourse;
	/**
	 * Bound to the main looper, so background threads reach the UI only by sending it codes 0 to
	 * 8. A fresh instance replaces it before each publish or page load, and messages already
	 * queued still run on the earlier instance with the same handling.
	 */
	private MyHandler myHandler;
	// 保存当前页面所添加的FootView以便于删除
	private View footView = null;
	/**
	 * Null until message 5, 6 or 3 creates it; message 4 and onRestart use it without a null
	 * check.
	 */
	private DiscouseAdapter adapter;
	// ListView每显示10条数据Load更多数据,pageIndex用于保存点击"加载更多"的次数,即第几次加载
	private int pageIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.discourse_list);

		ApplicationManager.runningContexts.add(this);

		InstanceView();

		InitView();

	}

	private void InstanceView() {

		// 获取传入数据,判断是否为登录用户.如果是,则将底部的"发表签到言论"设为显示状态
		Intent intent = getIntent();
		// A missing extra reads as false, so the publish button stays hidden unless the caller
		// asks for it.
		boolean isLoginUser = intent.getBooleanExtra("isLoginUser", false);

		if (isLoginUser == true) {

			View btnPublish = findViewById(R.discourse_list_id.btnPublish);
			btnPublish.setVisibility(View.VISIBLE);

		} else {

			View btnPublish = findViewById(R.discourse_list_id.btnPublish);
			btnPublish.setVisibility(View.GONE);

		}

		lvDiscourse = (ListView) findViewById(R.discourse_list_id.lvDiscourse);

	}

	private void InitView() {

		// onCreate runs on the UI thread, so Looper.myLooper() here is the main looper and
		// MyHandler's work lands on the UI thread.
		myHandler = new MyHandler(Looper.myLooper());
		// The first page is parsed off the UI thread from the 'data' extra; isAdd false marks it
		// as the first load.
		new Thread() {
			public void run() {
				LoadListView(getIntent().getStringExtra("data"), false);
			}
		}.start();

	}

	/**
	 * Posts the setup code (6, 5 or 7) before one code-4 message per row, so the adapter exists
	 * before rows arrive, because the handler processes messages in the order they were sent.
	 */
	private void LoadListView(String data, boolean isAdd) {

		if (data != null && data.length() > 0) {

			// 分割数据

			String[] signInDatas = data.split(";");

			// split drops trailing empty strings, so data made only of separators, such as ';;',
			// yields an empty array and falls through to the no-comments toast.
			if (signInDatas != null && signInDatas.length > 0) {

				// 如果是第一次显示数据.则在此添加FootView
				if (signInDatas.length >= 10) {
					// Ten records make a full page. A full first page posts 6, which adds the
					// 'more' footer, while a full later page posts nothing and its rows join the
					// existing adapter.
					if (isAdd == false) {
						Message message = myHandler.obtainMessage(6, "");
						myHandler.sendMessage(message);
					}
				} else {
					// Fewer than ten records means no page follows: on the first load, 5 builds
					// the adapter without a footer, and on a later page, 7 removes the footer.
					if (isAdd == false) {
						Message message = myHandler.obtainMessage(5, "");
						myHandler.sendMessage(message);
					} else {
						Message message = myHandler.obtainMessage(7, "");
						myHandler.sendMessage(message);
					}
				}

				// Each row shows the logged-in user's pet name and photo, not anything taken from
				// the record.
				User loginUser = ((MyApp) getApplication()).getLoginUser();

				for (int i = 0; i < signInDatas.length; i++) {

					// 评论id,评论内容,评论日期,评论的评论数

					String[] resultStr = signInDatas[i].split("&");

					// Records with fewer than four fields are skipped, and extra fields are
					// ignored; '12&hi&d&3' gives id 12, text hi, date d and reply count 3.
					if (resultStr.length >= 4) {

						// 添加ListItem
						AddListItem(resultStr[0], loginUser.getPetName(),
								loginUser.getPhoto(), resultStr[1],
								resultStr[2], resultStr[3]);

					}

				}

			} else {

				Message message = myHandler.obtainMessage(0, "主人暂时没有发表签到言论");
				myHandler.sendMessage(message);

			}
		} else {

			Message message = myHandler.obtainMessage(0, "主人暂时没有发表签到言论");
			myHandler.sendMessage(message);

		}

	}

	/**
	 * Runs on a background thread, so the row is only packed here, under the keys that message 3
	 * and onRestart also use, and handed to MyHandler as code 4.
	 */
	private void AddListItem(String commentId, String petName, Bitmap photo,
			String moodComment, String date, String replyCount) {

		Map<String, Object> map = new HashMap<String, Object>();

		map.put("commentId", commentId);
		map.put("petName", petName);
		map.put("moodComment", moodComment);
		map.put("date", date);
		map.put("replyCount", replyCount);
		map.put("photo", photo);

		Message message = myHandler.obtainMessage(4, map);
		myHandler.sendMessage(message);

	}

	public void BackToSignInHistory(View view) {

		this.finish();

	}

	/**
	 * Click handler for the publish button: asks for text in a dialog, checks it, then submits
	 * from a background thread whose progress dialog closes when AddNewRegisterComment returns.
	 */
	public void PublishDiscourse(View view) {

		try {
			// 自定义弹出对话框,获取对话框中的文本内容
			final EditText etMood = new EditText(this);
			etMood.setWidth(450);
			etMood.setHint("来了就说点啥吧...");
			new AlertDialog.Builder(this).setTitle("发表签到言论")
					.setView(etMood)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog,
										int which) {

									// Text that is blank after trimming is refused; the 255 limit
									// below counts the untrimmed text.
									if (etMood.getText().toString().trim()
											.length() > 0) {

										// 简单验证完成后,获取参数信息,提交到数据库
										if (etMood.getText().toString().length() <= 255) {

											final ProgressDialog p_dialog = ProgressDialog
													.show(DiscourseList.this,
															"",
															"正在提交签到言论评论数据...");
											p_dialog.show();

											// This listener runs on the UI thread, so the new
											// handler is also bound to the main looper.
											myHandler = new MyHandler(
													Looper.myLooper());

											new Thread() {
												public void run() {
													// Single quotes become ’ and '&' is removed, because
													// '&' separates the id from the comment in the POST
													// body and the comment from the date in message 3.
													// registerId defaults to 0 when the extra is
													// missing.
													AddNewRegisterComment(
															getIntent()
																	.getIntExtra(
																			"registerId",
																			0),
															etMood.getText()
																	.toString()
																	.replace(
																			"'",
																			"’")
																	.replace(
																			"&",
																			""),
															getIntent()
																	.getIntExtra(
																			"index",
																			-1),
															dialog,
															DiscourseList.this);
													p_dialog.dismiss();
												}
											}.start();

										} else {

											Toast.makeText(
													DiscourseList.this,
													"言论内容不能超过255个字符",
													Toast.LENGTH_SHORT).show();

											// Validation failures pass the dialog to
											// CommonMethod.AlertDialogShowController with false
											// before dismissing it, while Cancel passes true.
											CommonMethod.AlertDialogShowController(
													dialog, false);
											dialog.dismiss();

										}

									} else {

										Toast.makeText(DiscourseList.this,
												"请输入要发表的言论",
												Toast.LENGTH_SHORT).show();

										CommonMethod.AlertDialogShowController(
												dialog, false);
										dialog.dismiss();

									}

								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									CommonMethod.AlertDialogShowController(
											dialog, true);
									dialog.dismiss();

								}
							}).show();

		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}

	}

	// 调用服务程序发表签到心情评论
	private void AddNewRegisterComment(int registerId, String comment,
			int index, DialogInterface dialog, Context context) {

		// result stays -1 until a response code is read, and any code, 200 or not, ends the loop.
		// Only attempts that throw before a status is read are retried, up to three in all.
		int result = -1;
		int tryCount = 0;
		Calendar calendar = Calendar.getInstance();
		// The new row's date is this device's time as yyyy/MM/dd HH:mm, since the reply is only
		// searched for 'success'.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		String date = sdf.format(calendar.getTime());
		// For registerId 7 and text hello the body is 7&hello.
		String parameters = registerId + "&" + comment;
		BaseUrl url = new BaseUrl();

		while (result == -1) {

			if (tryCount < 3) {

				tryCount += 1;

				// 定义连接对象,设置属性,连接网络
				// 返回状态信息,若成功,则将数据显示到ListView上
				try {

					URL urlPath = new URL(url.baseUrlStr
							+ "RegisterCommentServlet");
					HttpURLConnection connection = (HttpURLConnection) urlPath
							.openConnection();

					connection.setDoInput(true);
					connection.setDoOutput(true);

					connection.connect();

					OutputStream outStream = connection.getOutputStream();
					outStream.write(parameters.getBytes("utf-8"));
					outStream.flush();
					outStream.close();

					// Once a status is read, result is no longer -1, so this pass is the last one.
					result = connection.getResponseCode();

					if (result == 200) {

						int index_next = 0;
						InputStream inStream = connection.getInputStream();
						// The reply is taken with a single read into a 10 KB buffer, decoded with
						// the platform charset and trimmed, which also strips the zero bytes left
						// in the unused part of the buffer.
						byte[] data = new byte[1024 * 10];

						inStream.read(data);

						inStream.close();

						String data_temp = new String(data);

						data_temp = data_temp.trim();

						// The reply counts as a success if the text contains 'success' anywhere.
						// Code 1 then closes the input dialog, and code 3 carries 'comment&date'
						// for the new top row.
						index_next = data_temp.indexOf("success");
						if (index_next >= 0) {

							// 成功插入数据库
							Message message_success = myHandler
									.obtainMessage(1, dialog);
							myHandler.sendMessage(message_success);

							// 将评论内容传到消息队列,更新列表显示

							message_success = myHandler.obtainMessage(3,
									comment + "&" + date);
							myHandler.sendMessage(message_success);

						} else {

							// 插入数据库失败
							Message message_failure = myHandler.obtainMessage(
									2, dialog);
							myHandler.sendMessage(message_failure);

						}

					} else {

						// 插入数据库失败
						Message message_failure = myHandler.obtainMessage(2,
								dialog);
						myHandler.sendMessage(message_failure);

					}

				} catch (IOException e1) {

					// Without a status the request is tried again, and the timeout
					// message below tells of it.
					if (result != -1) {
						// Reached only after a status was read, so the loop ends after this toast.
						Message message = myHandler.obtainMessage(0,
								"提交签到言论数据发生异常，请检查网络链接是否可用");
						myHandler.sendMessage(message);
					}

				}

			} else {
				break;
			}

		}

		// Three attempts that each threw before any status leave result at -1, which shows the
		// timeout toast.
		if (result == -1 && tryCount >= 3) {
			Message message = myHandler.obtainMessage(0, "请求超时，请再试一次");
			myHandler.sendMessage(message);
		}

	}

	/**
	 * Keeps the inflated footer in footView so that messages 7 and 8 remove this same view; each
	 * call inflates a new one.
	 */
	private void AddFootView() {

		// 给ListView添加带有更多的button的布局
		footView = getLayoutInflater().inflate(R.layout.foot_view, null);
		Button btnMore = (Button) footView.findViewById(R.foot_view_id.btnMore);

		btnMore.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {

				// pageIndex rises before the request, and LoadMoodList lowers it again if the page
				// fails, so the next click asks for the same page.
				pageIndex += 1;
				LoadMoodList(true);

			}
		});

		lvDiscourse.addFooterView(footView);

	}

	/**
	 * Fetches page pageIndex from the server and hands the rows to LoadListView; isAppend tells it
	 * whether they follow rows already shown.
	 */
	private void LoadMoodList(final boolean isAppend) {

		final ProgressDialog dialog = ProgressDialog.show(DiscourseList.this,
				"", "正在加载更多签到言论...");
		dialog.show();

		myHandler = new MyHandler(Looper.myLooper());

		new Thread() {
			public void run() {

				// 请求返回的状态码
				int result = -1;
				int tryCount = 0;
				// The page number is appended as text, so pageIndex 2 requests the 'urlStr' extra
				// followed by '2'.
				String urlStr = getIntent().getStringExtra("urlStr")
						+ pageIndex;
				// Uses the same rule as AddNewRegisterComment: up to three attempts, repeated only
				// while no status has been read.
				while (result == -1) {

					if (tryCount < 3) {

						tryCount += 1;

						try {

							URL url = new URL(urlStr);
							HttpURLConnection connection = (HttpURLConnection) url
									.openConnection();

							connection.setDoInput(true);
							connection.connect();

							result = connection.getResponseCode();

							if (result == 200) {

								InputStream inStream = connection
										.getInputStream();
								byte[] body = CommonMethod.readAll(inStream);
								inStream.close();
								// 防止中文乱码,设置将bytes转为字符串的编码格式
								String data_temp = new String(body, "utf-8");
								data_temp = data_temp.trim();

								if (data_temp.contains("{")
										&& data_temp.contains("}")) {

									// Keeps the text between the first '{' and the first '}', so
									// '{1&a&d&0}' becomes '1&a&d&0'.
									data_temp = data_temp.substring(data_temp
											.indexOf("{") + 1, data_temp
											.indexOf("}"));
								} else {

									// Without both braces present, any single brace is removed and
									// the rest is kept.
									data_temp = data_temp.replace("{", "")
											.replace("}", "");

								}

								// 从data中获取数据,最后将数据封装起来
								if (data_temp.length() > 0) {

									// If this page has fewer than ten records, LoadListView posts
									// 7 and the footer goes away.
									LoadListView(data_temp, isAppend);

								} else {

									if (isAppend == false) {

										Message message = myHandler
												.obtainMessage(0, "加载签到言论数据失败,请再试一次");
										myHandler.sendMessage(message);

									} else {

										// An empty later page means nothing more is left: code 8
										// shows the toast and removes the footer.
										Message message = myHandler
												.obtainMessage(8, "当前已是最后一页");
										myHandler.sendMessage(message);

									}

								}

							}

						} catch (MalformedURLException e) {

							// MalformedURLException is caught here before the IOException branch,
							// so result stays -1. The attempt is then repeated, and the timeout
							// toast follows the third one.
							Message message = myHandler.obtainMessage(0,
									"网络链接发生异常，暂时不能查看签到言论信息");
							myHandler.sendMessage(message);

						} catch (IOException e) {

							// Without a status the request is tried again, and the timeout
							// message below tells of it.
							if (result != -1) {
								Message message = myHandler.obtainMessage(0,
										"网络链接发生异常，暂时不能查看签到言论信息");
								myHandler.sendMessage(message);
							}

						}

					} else {
						break;
					}

				}

				if (result == -1 && tryCount >= 3) {
					Message message = myHandler.obtainMessage(0, "请求超时，请再试一次");
					myHandler.sendMessage(message);
				}

				// Any failure on a later page, including a non-200 status, undoes the increment
				// made by the 'more' button.
				if (isAppend && result != 200) {
					pageIndex -= 1;
				}

				dialog.dismiss();

			}
		}.start();

	}

	@Override
	public void onDestroy() {

		super.onDestroy();

	}

	// What this screen left in MyApp for the screen below, kept aside while a screen opened from
	// here runs, so onRestart only applies what that screen left.
	private int[] leftBelow;

	@Override
	public void onStop() {
		super.onStop();
		// A finishing screen is not restarted, so putAsideCounts is skipped and leftBelow stays
		// null.
		if (!isFinishing()) {
			leftBelow = ((MyApp) getApplication()).putAsideCounts();
		}
	}

	@Override
	public void onRestart() {

		super.onRestart();

		// 返回上一页面之后,要更新评论数的显示
		MyApp myApp = (MyApp) getApplication();
		// For example, actionIndex 2 with successCount 2 turns row 2's reply count of 3 into 5.
		if (myApp.actionIndex >= 0 && myApp.successCount > 0) {

			// 更新评论数的显示

			int replyCount = Integer.parseInt(adapter.getAdapterData()
					.get(myApp.actionIndex).get("replyCount").toString());
			replyCount += myApp.successCount;

			// The count is stored back as an Integer while rows built here hold Strings; the
			// toString before parseInt reads either.
			adapter.getAdapterData().get(myApp.actionIndex)
					.put("replyCount", replyCount);
			adapter.notifyDataSetChanged();

			// 还原myApp默认值,便于下一次更新评论数时的操作
			myApp.actionIndex = -1;
			// These are cleared before restoreCounts runs, so what was set aside in onStop returns
			// only after the values just applied are reset.
			myApp.successCount = 0;

		}
		((MyApp) getApplication()).restoreCounts(leftBelow);
		leftBelow = null;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The profile item is added only when the user id is above 0.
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

		// Ids 1 to 4 match the items added in onCreateOptionsMenu.
		switch (item.getItemId()) {
		case 1: {
			// 个人资料
			((MyApp) getApplication()).setViewUser(null);
			// Clears MyApp's viewUser before PersonPage opens. Like items 2 and 3, this starts the
			// screen from a background thread that then dismisses the progress dialog.
			final ProgressDialog dialog = ProgressDialog.show(this, "",
					"正在加载个人资料...");
			dialog.show();
			new Thread() {
				public void run() {
					Intent intent = new Intent(DiscourseList.this,
							PersonPage.class);
					startActivity(intent);
					dialog.dismiss();
				}
			}.start();
			break;
		}

		case 2: {

			final ProgressDialog s_dialog = ProgressDialog.show(this, "",
					"正在进入系统设置页面...");
			s_dialog.show();
			new Thread() {
				public void run() {
					Intent intent = new Intent(DiscourseList.this,
							SystemSetManager.class);
					startActivity(intent);
					s_dialog.dismiss();
				}
			}.start();
			break;
		}
		case 3: {

			final ProgressDialog p_dialog = ProgressDialog.show(this, "",
					"正在切换账号重新登录...");
			p_dialog.show();
			new Thread() {
				public void run() {
					Intent intent = new Intent(DiscourseList.this, Login.class);
					startActivity(intent);
					ApplicationManager.RemoveListener();
					ApplicationManager.ExitSystem();
					p_dialog.dismiss();
					DiscourseList.this.finish();
				}
			}.start();

			break;

		}
		case 4: {
			new AlertDialog.Builder(this)
					.setTitle("退出提示")
					.setMessage("确定要退出应用程序?")
					.setPositiveButton(
							"退出程序",
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										ApplicationManager.RemoveListener();
										ApplicationManager.ExitSystem();
									} catch (Exception e) {
										// If the exit steps throw, only this screen is closed.
										DiscourseList.this.finish();
									}
								}

							}).setNegativeButton("继续使用", null).show();
			break;
		}
		}

		return super.onOptionsItemSelected(item);
	}

	// 创建一个消息处理器用于操作UI组件
	class MyHandler extends Handler {

		public MyHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Background threads change the adapter, ListView and footer only through these cases. obj
		 * is a String for codes 0, 3 and 8, the input DialogInterface for codes 1 and 2, and a row
		 * map for code 4.
		 */
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			if (msg != null) {
				switch (msg.what) {
				case 0: {

					Toast.makeText(DiscourseList.this, msg.obj.toString(),
							Toast.LENGTH_LONG).show();
					break;
				}
				// 发表签到心情成功
				case 1: {
					Toast.makeText(DiscourseList.this, "发表心情成功",
							Toast.LENGTH_SHORT).show();

					DialogInterface dialog1 = (DialogInterface) msg.obj;
					CommonMethod.AlertDialogShowController(dialog1, true);
					dialog1.dismiss();
					break;
				}
				// 发表签到心情失败
				case 2: {
					Toast.makeText(DiscourseList.this, "发表心情失败，请再试一次",
							Toast.LENGTH_SHORT).show();
					DialogInterface dialog1 = (DialogInterface) msg.obj;
					CommonMethod.AlertDialogShowController(dialog1, false);
					dialog1.dismiss();
					break;
				}

				// 更新列表中的数据
				case 3: {

					String resultStr = msg.obj.toString();
					// 获取当前登录者信息
					User loginUser = ((MyApp) getApplication()).getLoginUser();

					Map<String, Object> mapUnit = new HashMap<String, Object>();
					// The server id of the new comment is not known here, so the row gets id '0'
					// and a reply count of '0'.
					mapUnit.put("commentId", "0");
					mapUnit.put("petName", loginUser.getPetName());
					mapUnit.put("moodComment", resultStr.split("&")[0]);
					mapUnit.put("date", resultStr.split("&")[1]);
					mapUnit.put("replyCount", "0");
					mapUnit.put("photo", loginUser.getPhoto());

					// No adapter exists yet when the first load had no rows, so one is created
					// over an empty list.
					if (adapter == null) {
						adapter = new DiscouseAdapter(DiscourseList.this,
								getLayoutInflater(),
								new ArrayList<Map<String, Object>>(),
								getApplication(), getIntent().getIntExtra(
										"registerUserId", 0));
						lvDiscourse.setAdapter(adapter);
					}

					// 添加到listData中，并且更新显示
					if (adapter.getCount() >= 10) {

						// At ten rows or more, the bottom row is removed before the new one goes
						// on top, so the row count stays the same.
						int footViewsCount = 0;
						try {
							footViewsCount = lvDiscourse.getFooterViewsCount();
						} catch (Exception e) {
						}

						if (footViewsCount == 0) {

							// With no footer and pageIndex 0, the first load had fewer than ten
							// rows and has now reached ten, so the footer is added. With pageIndex
							// above 0, code 7 or 8 removed the footer, and the row is only
							// prepended.
							if (pageIndex <= 0) {
								adapter.getAdapterData().remove(
										adapter.getCount() - 1);
								adapter.notifyDataSetChanged();

								adapter.getAdapterData().add(0, mapUnit);
								adapter.notifyDataSetChanged();

								AddFootView();
							} else {
								adapter.getAdapterData().add(0, mapUnit);
								adapter.notifyDataSetChanged();
							}

						} else {
							adapter.getAdapterData().remove(
									adapter.getCount() - 1);
							adapter.notifyDataSetChanged();

							adapter.getAdapterData().add(0, mapUnit);
							adapter.notifyDataSetChanged();
						}

						// Setting a new adapter over the same list makes the ListView rebuild
						// along with the footer change above.
						List<Map<String, Object>> listData = adapter
								.getAdapterData();

						// 用现有数据创建一个新的adapter
						adapter = new DiscouseAdapter(DiscourseList.this,
								getLayoutInflater(), listData,
								getApplication(), getIntent().getIntExtra(
										"registerUserId", 0));

						// 再设置Adapter
						lvDiscourse.setAdapter(adapter);

					} else {
						adapter.getAdapterData().add(0, mapUnit);
						adapter.notifyDataSetChanged();

					}

					MyApp myApp = (MyApp) getApplication();
					// Records for the screen below which of its rows (the 'index' extra) gained a
					// comment; successCount rises by one per published comment.
					myApp.actionIndex = getIntent().getIntExtra("index", -1);
					myApp.successCount += 1;

					break;
				}

				// 向ListView添加一条数据
				case 4: {

					// 将数据添加到listData中
					adapter.getAdapterData().add((Map<String, Object>) msg.obj);
					// Rows are appended in the order LoadListView posted them.
					adapter.notifyDataSetChanged();

					break;
				}

				// 初始化ListView
				case 5: {

					// 创建空的listData并设置Adapter
					List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
					adapter = new DiscouseAdapter(DiscourseList.this,
							getLayoutInflater(), listData, getApplication(),
							getIntent().getIntExtra("registerUserId", 0));

					lvDiscourse.setAdapter(adapter);

					break;
				}

				// 初始化ListView,但是需要先添加FootView
				case 6: {

					// The footer is added before setAdapter for the new adapter.
					AddFootView();

					List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
					adapter = new DiscouseAdapter(DiscourseList.this,
							getLayoutInflater(), listData, getApplication(),
							getIntent().getIntExtra("registerUserId", 0));

					lvDiscourse.setAdapter(adapter);

					break;
				}

				// 加载的数据不足一页,应该移除FootView
				case 7: {

					lvDiscourse.removeFooterView(footView);

					break;
				}

				// 没有Load出数据,应该移除FootView
				case 8: {

					Toast.makeText(DiscourseList.this, msg.obj.toString(),
							Toast.LENGTH_LONG).show();

					lvDiscourse.removeFooterView(footView);

					break;
				}

				}

			}
		}
	}

}
