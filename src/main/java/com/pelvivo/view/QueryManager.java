/*
 * An Android activity that gives the user several ways to find other users: nearby users by
 * location and hobbies, exact lookup by email, keyword search, a hometown search, a compatibility
 * search and a basic query page. Each button handler checks the logged-in user held by MyApp,
 * shows a ProgressDialog and then runs network requests or activity starts on a new Thread. Every
 * request builds its URL from BaseUrl.baseUrlStr and is tried up to three times while no HTTP
 * status has been received. The reply body is cut down to the text between braces and then either
 * opens a result activity or sends a text message to myhandler, which shows it as a Toast.
 * Handlers whose work can post to myhandler assign a new MyHandler before starting their thread,
 * so the field is set by the time the background code uses it.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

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

public class QueryManager extends Activity {

	/**
	 * Shared between the UI code and the worker threads and replaced on each search action; it is
	 * bound to the looper of the thread that creates it, so its Toasts appear on that thread.
	 */
	private MyHandler myhandler;
	private NotificationManager nitifyManager;
	/**
	 * Only the notification with this id is cancelled in onResume.
	 */
	private int notifyManagerId = 4522; // 删除通知的Id

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.mulit_query);
		// Adds this activity to the shared ApplicationManager.runningContexts collection.
		ApplicationManager.runningContexts.add(this);
		// Fetched once here so that onResume can cancel the notification.
		this.nitifyManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	// 查找周围好友
	public void QueryUser(View v) {
		// A userId above zero counts as logged in; otherwise CommonMethod.ShowDialog shows the
		// not-logged-in dialog.
		if (((MyApp) this.getApplication()).getLoginUser().getUserId() > 0) {
			// 判断是否获取了当前位置
			final Location curr_location = ((MyApp) this.getApplication())
					.getLocationManager().curr_location;
			// A null location means the location manager has no current fix yet, so the search is
			// refused with a Toast.
			if (curr_location != null) {
				final User loginUser = ((MyApp) this.getApplication())
						.getLoginUser();
				// Only the first hobby is required; the second and third are added to the request
				// only when they are set.
				if (loginUser.getFav1Id() > 0) {
					final ProgressDialog dialog = ProgressDialog
							.show(QueryManager.this, "", "正在进入谁在附近查询页面...");
					dialog.show();
					// Assigned here although this path never posts a message.
					this.myhandler = new MyHandler(Looper.myLooper(),
							QueryManager.this);
					new Thread() {
						public void run() {
							// The ids are joined with commas, and only the third is added without
							// one: hobbies 3, 0, 7 give "3,7", hobbies 3, 5, 0 give "3,5," and
							// hobbies 3, 5, 7 give "3,5,7".
							String favIds = "";
							if (loginUser.getFav1Id() > 0)
								favIds += loginUser.getFav1Id() + ",";
							if (loginUser.getFav2Id() > 0)
								favIds += loginUser.getFav2Id() + ",";
							if (loginUser.getFav3Id() > 0)
								favIds += loginUser.getFav3Id();
							Intent intent = new Intent();
							// The value has the form userId&favIds, e.g. "12&3,5,7"; longitude and
							// latitude are passed to NeiQuery as separate string extras.
							String data = ((MyApp) QueryManager.this
									.getApplication()).getLoginUser()
									.getUserId()
									+ "&" + favIds;
							intent.putExtra("data", data);
							intent.putExtra("longi", String.valueOf(curr_location.getLongitude()));
							intent.putExtra("lati", String.valueOf(curr_location.getLatitude()));
							intent.setClass(QueryManager.this, NeiQuery.class);
							QueryManager.this.startActivity(intent);
							dialog.dismiss();
						}
					}.start();
				} else
					Toast.makeText(this,
							"未能找到你的个人爱好信息，请先完善个人爱好信息", Toast.LENGTH_LONG)
							.show();
			} else
				Toast.makeText(this, "无法取得您当前的位置，暂时不能使用查找好友功能",
						Toast.LENGTH_LONG).show();
		} else {
			// 给出未登录系统对话框
			CommonMethod cm = new CommonMethod();
			cm.ShowDialog(QueryManager.this, QueryManager.this
					.getLayoutInflater(), QueryManager.this);
		}
	}

	// 处理精确搜索的布局
	public void HandlePrecisionLayout(View v) {
		// Toggles the exact-search panel between GONE and VISIBLE; an INVISIBLE panel is left as
		// it is.
		View view = this.findViewById(R.mulit_query_id.precisionSearchLayout);
		if (view.getVisibility() == View.GONE)
			view.setVisibility(View.VISIBLE);
		else if (view.getVisibility() == View.VISIBLE)
			view.setVisibility(View.GONE);
	}

	// 精确查询好友
	public void PrecisionQuery(View v) {
		final EditText etQueryEmail = (EditText) this
				.findViewById(R.mulit_query_id.etSearch);
		// The input is trimmed before both the empty check and the format check, so input made
		// only of spaces is treated as empty.
		if (etQueryEmail.getText().toString().trim().length() <= 0)
			Toast.makeText(this, "请输入要查询的Email账号", Toast.LENGTH_SHORT).show();
		else {
			// 验证Email的格式
			if (!CommonMethod.validateEmailFormat(etQueryEmail.getText()
					.toString().trim()))
				Toast.makeText(this, "输入的Email账号格式不正确", Toast.LENGTH_SHORT)
						.show();
			else {
				final ProgressDialog progress_dialog = ProgressDialog.show(
						QueryManager.this, "", "正在查询，请稍候...");
				progress_dialog.show();
				// Created on the calling thread before the worker starts, because
				// PrecisionQueryUser posts its result messages to it from the worker.
				this.myhandler = new MyHandler(Looper.myLooper(),
						QueryManager.this);
				new Thread() {
					public void run() {
						QueryManager.this.PrecisionQueryUser(etQueryEmail
								.getText().toString().trim());
						// Dismissed only after PrecisionQueryUser returns, which is after all of
						// its retries.
						progress_dialog.dismiss();
					}
				}.start();
			}
		}
	}

	// 访问网络查询数据
	public void PrecisionQueryUser(String emailStr) {
		// responseCode stays -1 until getResponseCode returns, so the loop only retries failures
		// that happen before a status arrives. Any status ends the loop, and a non-200 status ends
		// it without a message. Example: attempts 1 and 2 throw IOException while connecting, and
		// attempt 3 gets 200 and is processed.
		int connectionCount = 0;
		int responseCode = -1;
		BaseUrl bu = new BaseUrl();

		while (responseCode == -1 && connectionCount < 3) {
			connectionCount++; // 连接次数加1
			HttpURLConnection connection = null;
			try {
				// A GET request with the trimmed email appended as the email query parameter.
				URL url = new URL(bu.baseUrlStr
						+ "PrecisionQueryServlet?email=" + emailStr);
				connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				responseCode = connection.getResponseCode();
				if (responseCode == 200) {
					InputStream is = connection.getInputStream();
					byte[] body = CommonMethod.readAll(is);
					is.close();
					// trim() removes every char up to ' ', so whitespace and control characters
					// at both ends are stripped.
					String dataStr = new String(body, "utf-8");
					dataStr = dataStr.trim(); // 删除前后空格

					// 去掉除 { } 之间的内容
					if (dataStr.contains("{") && dataStr.contains("}"))
						dataStr = dataStr.substring(dataStr.indexOf("{") + 1,
								dataStr.lastIndexOf("}"));
					else
						dataStr = dataStr.replace("{", "").replace("}", "");

					if (dataStr != null && dataStr.length() > 0) {
						int userId = 0;
						try {
							// A body that is not a number gives userId 0, which is still passed on
							// to LoadUserInfo.
							userId = Integer.parseInt(dataStr);
						} catch (Exception ex) {
							userId = 0;
						}

						// 取得用户信息
						CommonMethod cm = new CommonMethod();
						// Hands myhandler, this activity and the application to
						// CommonMethod.LoadUserInfo together with the parsed id.
						cm.LoadUserInfo(myhandler, QueryManager.this, userId,
								QueryManager.this.getApplication());
					} else {
						// 没有找到满足条件的用户信息
						Message message = myhandler.obtainMessage(0,
								"没有找到符合条件的好友信息");
						myhandler.sendMessage(message);
					}
				}
			} catch (MalformedURLException e) {
				Message message = myhandler.obtainMessage(0,
						"网络链接异常，请检查网络链接是否可用");
				myhandler.sendMessage(message);
				// Retrying cannot fix a malformed URL, so the loop stops here. The timeout message
				// below is then skipped unless this was already the third attempt.
				break;
			} catch (IOException e) {
				// A failure after a status was received, such as while reading the body, posts a
				// read-error message, and the loop ends because responseCode is no longer -1.
				// Earlier failures are silent and lead to another attempt.
				if (responseCode != -1) {
					Message message = myhandler.obtainMessage(0,
							"读取数据发生异常，请检查网络链接是否可用");
					myhandler.sendMessage(message);
				}
			} finally {
				// Releases the connection after every attempt, whether it succeeded or failed.
				if (connection != null)
					connection.disconnect();
			}
		}

		// Reached only when all three attempts failed before any status arrived.
		if (responseCode == -1 && connectionCount >= 3) {
			// 超时操作
			Message message = myhandler.obtainMessage(0, "请求超时，请稍后再试");
			myhandler.sendMessage(message);
		}
	}

	// 模糊搜索按钮处理事件
	public void HandleLikeLayout(View v) {
		// Same GONE/VISIBLE toggle as HandlePrecisionLayout, but for the keyword search panel.
		View view = this.findViewById(R.mulit_query_id.likeSearchLayout);
		if (view.getVisibility() == View.GONE)
			view.setVisibility(View.VISIBLE);
		else if (view.getVisibility() == View.VISIBLE)
			view.setVisibility(View.GONE);
	}

	// 模糊搜索
	public void LikeQuery(View v) {
		EditText etLikeSearch = (EditText) this
				.findViewById(R.mulit_query_id.etLikeSearch);
		if (etLikeSearch.getText().toString().trim().length() <= 0)
			Toast.makeText(this, "请输入要查询昵称或者个性签名关键字",
					Toast.LENGTH_SHORT).show();
		else {
			// 判断关键字的长度
			if (etLikeSearch.getText().toString().trim().length() > 20)
				Toast.makeText(this, "关键字长度不能超过20个字符", Toast.LENGTH_SHORT)
						.show();
			else {
				LikeQueryByPage(etLikeSearch.getText().toString().trim());
			}
		}
	}

	// 模糊搜索功能
	private void LikeQueryByPage(final String keyWord) {
		final ProgressDialog dialog = ProgressDialog.show(QueryManager.this,
				"", "正在查询，请稍候...");
		dialog.show();
		this.myhandler = new MyHandler(Looper.myLooper(), QueryManager.this);
		new Thread() {
			public void run() {
				int connectionCount = 0;
				int responseCode = -1;
				// The POST body has the form likeSearch&keyword&, e.g. "likeSearch&sun&". The same
				// string goes to QueryResult as searchStr.
				String osData = "likeSearch&" + keyWord
						+ "&";
				BaseUrl bu = new BaseUrl();

				while (connectionCount < 3 && responseCode == -1) {
					connectionCount++;
					try {
						URL url = new URL(bu.baseUrlStr + "CommonServlet");
						HttpURLConnection connection = (HttpURLConnection) url
								.openConnection();
						connection.setDoInput(true);
						// Setting doOutput makes HttpURLConnection send a POST. The body is
						// written after connect and before the status is read.
						connection.setDoOutput(true); // 设置该连接可向服务器写数据
						connection.connect();
						OutputStream os = connection.getOutputStream();
						os.write(osData.getBytes("utf-8"));
						os.flush();
						os.close();

						responseCode = connection.getResponseCode();
						if (responseCode == 200) {
							InputStream is = connection.getInputStream();
							byte[] b = CommonMethod.readAll(is);
							is.close();
							String data = new String(b, "utf-8").trim();

							// 去掉除 { } 之间的内容
							if (data.contains("{") && data.contains("}"))
								data = data.substring(data.indexOf("{") + 1,
										data.indexOf("}"));
							else
								data = data.replace("{", "").replace("}", "");

							if (data.trim().length() > 0) {
								Intent intent = new Intent(QueryManager.this,
										QueryResult.class);
								// The new-task flag is set on the intent because the activity is
								// started from the worker thread.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("result", data);
								// The result page receives the raw record text and searchType 7.
								intent.putExtra("searchType", 7); // 7表示模糊搜索
								intent.putExtra("searchStr", osData);
								QueryManager.this.startActivity(intent);
							} else {
								// 没有找到符合条件的用户信息
								Message message = myhandler.obtainMessage(0,
										"没有找到符合搜索条件的用户信息");
								myhandler.sendMessage(message);
							}
						}
					} catch (MalformedURLException e) {
						Message message = myhandler.obtainMessage(0,
								"网络链接地址发生异常，请稍候再试");
						myhandler.sendMessage(message);
						break;
					} catch (IOException e) {
						// Same rule as the other loops: an IOException after a status posts a
						// message, and one before a status leads to another attempt.
						if (responseCode != -1) {
							Message message = myhandler.obtainMessage(0,
									"网络发生异常，请稍候再试");
							myhandler.sendMessage(message);
						}
					}
				}

				// Timeout only after three attempts without any status; the dialog is then
				// dismissed whatever the outcome.
				if (responseCode == -1 && connectionCount >= 3) {
					// 超时操作
					Message message = myhandler.obtainMessage(0, "请求超时，请再试一次");
					myhandler.sendMessage(message);
				}
				dialog.dismiss();
			}
		}.start();
	}

	// 查找好友处理事件
	public void searchUser(View v) {
		// No login check here. LoadMoods fetches the mood list on the worker and then opens
		// BaseQuery.
		final ProgressDialog dialog = ProgressDialog.show(QueryManager.this,
				"", "正在进入基本查询页面...");
		dialog.show();
		this.myhandler = new MyHandler(Looper.myLooper(), QueryManager.this);
		new Thread() {
			public void run() {
				QueryManager.this.LoadMoods(BaseQuery.class);
				dialog.dismiss();
			}
		}.start();
	}

	// 同城老乡处理事件
	public void searchCityUser(View v) {
		// Requires login, then checks the current province, city and district and the birthplace
		// province, city and district in order; the first empty field marks the profile
		// incomplete.
		if (((MyApp) this.getApplication()).getLoginUser().getUserId() > 0) {
			boolean result = true;
			if (((MyApp) this.getApplication()).getLoginUser()
					.getCurrProvince().length() <= 0)
				result = false;
			else if (((MyApp) this.getApplication()).getLoginUser()
					.getCurrCity().length() <= 0)
				result = false;
			else if (((MyApp) this.getApplication()).getLoginUser()
					.getCurrDistrict().length() <= 0)
				result = false;
			else if (((MyApp) this.getApplication()).getLoginUser()
					.getBirthPlace_Province().length() <= 0)
				result = false;
			else if (((MyApp) this.getApplication()).getLoginUser()
					.getBirthPlace_City().length() <= 0)
				result = false;
			else if (((MyApp) this.getApplication()).getLoginUser()
					.getBirthPlace_District().length() <= 0)
				result = false;

			// With a complete profile CityQuery is opened directly, with no network request from
			// this class.
			if (result) {
				final ProgressDialog dialog = ProgressDialog.show(
						QueryManager.this, "", "正在进入同城老乡查询页面...");
				dialog.show();
				this.myhandler = new MyHandler(Looper.myLooper(),
						QueryManager.this);
				new Thread() {
					public void run() {
						QueryManager.this.startActivity(new Intent(
								QueryManager.this, CityQuery.class));
						dialog.dismiss();
					}
				}.start();
			} else {
				// With an incomplete profile, LoadMoods with ModifyFavInfo fetches the moods and
				// then the hobby types before opening ModifyFavInfo.
				Toast.makeText(this, "籍贯信息和当前位置信息不完整，请完善资料后再使用",
						Toast.LENGTH_LONG).show();
				final ProgressDialog dialog = ProgressDialog.show(
						QueryManager.this, "", "正在进入修改个人缘分信息页面...");
				dialog.show();
				this.myhandler = new MyHandler(Looper.myLooper(),
						QueryManager.this);
				new Thread() {
					public void run() {
						QueryManager.this.LoadMoods(ModifyFavInfo.class);
						dialog.dismiss();
					}
				}.start();
			}
		} else {
			// 给出未登录系统对话框
			CommonMethod cm = new CommonMethod();
			cm.ShowDialog(QueryManager.this, QueryManager.this
					.getLayoutInflater(), QueryManager.this);
		}
	}

	// 看看缘分的满足条件的用户
	public void searchFavUser(View v) {
		if (((MyApp) this.getApplication()).getLoginUser().getUserId() > 0) {
			// An empty sex field sends the user straight to ModifyBaseInfo, with no dialog and no
			// worker thread.
			if (((MyApp) this.getApplication()).getLoginUser().getSex()
					.length() <= 0) {
				Toast.makeText(this, "性别信息不完整,请完善性别信息后再使用", Toast.LENGTH_SHORT)
						.show();
				QueryManager.this.startActivity(new Intent(QueryManager.this,
						ModifyBaseInfo.class));
			} else {
				// Nine more fields must be set: the three birthplace parts and the birthday must
				// be non-empty, and the three hobbies, star and blood type must each be above
				// zero.
				boolean result = true;
				if (((MyApp) this.getApplication()).getLoginUser()
						.getBirthPlace_Province().length() <= 0)
					result = false;
				else if (((MyApp) this.getApplication()).getLoginUser()
						.getBirthPlace_City().length() <= 0)
					result = false;
				else if (((MyApp) this.getApplication()).getLoginUser()
						.getBirthPlace_District().length() <= 0)
					result = false;
				else if (((MyApp) this.getApplication()).getLoginUser()
						.getBirthDay().length() <= 0)
					result = false;
				else if (((MyApp) this.getApplication()).getLoginUser()
						.getFav1Id() <= 0)
					result = false;
				else if (((MyApp) this.getApplication()).getLoginUser()
						.getFav2Id() <= 0)
					result = false;
				else if (((MyApp) this.getApplication()).getLoginUser()
						.getFav3Id() <= 0)
					result = false;
				else if (((MyApp) this.getApplication()).getLoginUser()
						.getStar() <= 0)
					result = false;
				else if (((MyApp) this.getApplication()).getLoginUser()
						.getBloodType() <= 0)
					result = false;

				if (result) {
					final ProgressDialog dialog = ProgressDialog.show(
							QueryManager.this, "", "正在查找与你有缘分的用户...");
					dialog.show();
					this.myhandler = new MyHandler(Looper.myLooper(),
							QueryManager.this);

					new Thread() {
						public void run() {
							int connectionCount = 0;
							int responseCode = -1;
							// The body has ten &-separated fields: a sex code (1 for "男", 0
							// otherwise), birthplace province, city and district, birthday, three
							// hobby ids, star and blood type.
							String dataStr = ((MyApp) QueryManager.this
									.getApplication()).getLoginUser().getSex()
									.equals("男") ? "1":"0";
							dataStr += "&"
									+ ((MyApp) QueryManager.this
											.getApplication()).getLoginUser()
											.getBirthPlace_Province() + "&"
									+ ((MyApp) QueryManager.this
											.getApplication()).getLoginUser()
											.getBirthPlace_City()
									+ "&"
									+ ((MyApp) QueryManager.this
											.getApplication()).getLoginUser()
											.getBirthPlace_District() + "&"
									+ ((MyApp) QueryManager.this
											.getApplication()).getLoginUser()
											.getBirthDay() + "&"
									+ ((MyApp) QueryManager.this
											.getApplication()).getLoginUser()
											.getFav1Id() + "&"
									+ ((MyApp) QueryManager.this
											.getApplication()).getLoginUser()
											.getFav2Id() + "&"
									+ ((MyApp) QueryManager.this
											.getApplication()).getLoginUser()
											.getFav3Id() + "&"
									+ ((MyApp) QueryManager.this
											.getApplication()).getLoginUser()
											.getStar() + "&"
									+ ((MyApp) QueryManager.this
											.getApplication()).getLoginUser()
											.getBloodType();

							BaseUrl bu = new BaseUrl();
							// Same retry rule as the other loops, here for a POST to
							// UserFavoriteServlet.
							while (connectionCount < 3 && responseCode == -1) {
								connectionCount++;
								try {
									URL url = new URL(bu.baseUrlStr
											+ "UserFavoriteServlet");
									HttpURLConnection connection = (HttpURLConnection) url
											.openConnection();
									connection.setDoInput(true);
									connection.setDoOutput(true);
									connection.connect();

									OutputStream os = connection
											.getOutputStream();
									os.write(dataStr.getBytes("utf-8"));
									os.flush();
									os.close();

									responseCode = connection
											.getResponseCode();
									if (responseCode == 200) {
										InputStream is = connection
												.getInputStream();
										byte[] b = CommonMethod.readAll(is);
										is.close();
										String str = new String(b, "utf-8")
												.trim();
										// Cuts at the last "}" like PrecisionQueryUser, and in the
										// no-brace case also trims the text.
										if (str.contains("{")
												&& str.contains("}"))
											str = str.substring(
													str.indexOf("{") + 1, str
															.lastIndexOf("}"));
										else
											str = str.replace("{", "").replace(
													"}", "").trim();
										// A result needs both "&" and ";", so "5&Name" counts as
										// no match while "5&Name;" opens FavUsersResult.
										if (str.length() > 0
												&& str.contains("&")
												&& str.contains(";")) {
											Intent intent = new Intent(
													QueryManager.this,
													FavUsersResult.class);
											intent
													.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											intent.putExtra("data", str);
											QueryManager.this
													.startActivity(intent);
										} else {
											// 没有查到符合条件的用户信息
											Message message = myhandler
													.obtainMessage(
															0,
															"没有查到和你有缘分的用户信息,请修改个人信息后再试一次");
											myhandler.sendMessage(message);
										}
									}
								} catch (MalformedURLException e) {
									Message message = myhandler.obtainMessage(
											0, "网络链接异常，请检查网络链接是否可用");
									myhandler.sendMessage(message);
									break;
								} catch (IOException e) {
									if (responseCode != -1) {
										Message message = myhandler.obtainMessage(
												0, "读取数据发生异常，请检查网络链接是否可用");
										myhandler.sendMessage(message);
									}
								}
							}

							if (responseCode == -1 && connectionCount >= 3) {
								// 超时操作
								Message message = myhandler.obtainMessage(0,
										"请求超时，请稍后再试");
								myhandler.sendMessage(message);
							}
							// Dismissed after the loop, on success, failure or timeout alike.
							dialog.dismiss();
						}
					}.start();
				} else {
					// 提示修改缘分信息
					Toast.makeText(this, "个人缘分信息不完整,请完善缘分信息后再使用",
							Toast.LENGTH_LONG).show();
					// This call runs on a worker thread.
					this.myhandler = new MyHandler(Looper.myLooper(),
							QueryManager.this);
					// Unlike the other branches, no progress dialog is shown; LoadMoods and then
					// LoadFavTypes run one after the other on this worker.
					new Thread() {
						public void run() {
							QueryManager.this.LoadMoods(ModifyFavInfo.class);
						}
					}.start();
				}
			}
		} else {
			// 给出未登录系统对话框
			CommonMethod cm = new CommonMethod();
			cm.ShowDialog(QueryManager.this, QueryManager.this
					.getLayoutInflater(), QueryManager.this);
		}
	}

	// 取得查询条件
	public void LoadMoods(Class<?> cls) {
		// Blocking network code, called from worker threads; it needs myhandler to be assigned
		// already, because every failure path posts to it.
		int connectionCount = 0;
		int responseCode = -1;
		BaseUrl bu = new BaseUrl();

		while (responseCode == -1 && connectionCount < 3) {
			connectionCount++;
			try {
				// A GET for the mood list; the body is expected as records "id&desc" separated by
				// ";".
				URL url = new URL(bu.baseUrlStr
						+ "BaseQueryServlet?queryParam=mood");
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				responseCode = connection.getResponseCode();
				if (responseCode == 200) {
					InputStream is = connection.getInputStream();
					byte[] b = CommonMethod.readAll(is);
					is.close();
					// There is no trim here.
					String data = new String(b, "utf-8");
					// 去掉除 { } 之间的内容
					if (data.contains("{") && data.contains("}"))
						data = data.substring(data.indexOf("{") + 1, data
								.indexOf("}"));
					else
						data = data.replace("{", "").replace("}", "");

					// Any non-empty body containing "&" is accepted; otherwise a load-failure
					// message is posted.
					if (data.length() > 0 && data.contains("&")) {
						// Prepends a prompt entry with id 0, so index 0 of the resulting lists is
						// the "choose a mood" option.
						data = "0&请选择心情;" + data;
						// For ModifyFavInfo the raw records go on to LoadFavTypes, which opens the
						// page itself after a second request.
						if (cls == ModifyFavInfo.class)
							LoadFavTypes(data.split(";"));
						else {
							// 跳到查询页面
							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							String moodIds = "";
							String moodDeses = "";
							// Splits the records into two parallel arrays. Example:
							// "0&P;1&Happy;2&Sad" gives moodIds "0&1&2&", which splits into
							// ["0","1","2"]; the trailing empty piece is dropped by split.
							String[] items = data.split(";");
							if (items != null && items.length > 0) {
								for (String str : items) {
									String values[] = str.split("&");
									moodIds += values[0] + "&";
									moodDeses += values[1] + "&";
								}
							}
							intent.putExtra("moodIds", moodIds.split("&"));
							intent.putExtra("moodDeses", moodDeses.split("&"));
							// Opens whichever class the caller passed, e.g. BaseQuery from
							// searchUser.
							intent.setClass(QueryManager.this, cls);
							QueryManager.this.startActivity(intent);
						}
					} else {
						Message message = myhandler
								.obtainMessage(0, "加载查询条件数据失败，请再试一次");
						myhandler.sendMessage(message);
					}
				}
			} catch (MalformedURLException e) {
				Message message = myhandler.obtainMessage(0, "网络链接异常，请检查网络链接是否可用");
				myhandler.sendMessage(message);
				break;
			} catch (IOException e) {
				if (responseCode != -1) {
					Message message = myhandler.obtainMessage(0, "读取数据发生异常，请检查网络链接是否可用");
					myhandler.sendMessage(message);
				}
			}
		}

		if (responseCode == -1 && connectionCount >= 3) {
			// 超时操作
			Message message = myhandler.obtainMessage(0, "请求超时，请稍后再试");
			myhandler.sendMessage(message);
		}
	}

	// 取得爱好类型并进入修改缘分信息页面
	public void LoadFavTypes(String[] moods) {
		// Runs on the worker right after LoadMoods and carries the mood records through to
		// ModifyFavInfo unchanged.
		int connectionCount = 0;
		int responseCode = -1;
		BaseUrl bu = new BaseUrl();

		while (responseCode == -1 && connectionCount < 3) {
			connectionCount++;
			try {
				// A GET for the hobby types with favtypeId=0; the reply uses the same "id&desc;"
				// record format as the moods.
				URL url = new URL(bu.baseUrlStr
						+ "UserFavoriteServlet?favtypeId=0");
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				responseCode = connection.getResponseCode();

				if (responseCode == 200) {
					InputStream is = connection.getInputStream();
					byte[] b = CommonMethod.readAll(is);
					is.close();
					String data = new String(b, "utf-8");
					// 去掉除 { } 之间的内容
					if (data.contains("{") && data.contains("}"))
						data = data.substring(data.indexOf("{") + 1, data
								.indexOf("}"));
					else
						data = data.replace("{", "").replace("}", "");

					if (data.length() > 0 && data.contains("&")) {
						// Seeds both lists with a prompt at index 0 (id 0), in the same way as the
						// mood list.
						String favTypeIdsStr = "0&";
						String favTypeDesesStr = "请选择类型&";
						String[] items = data.split(";");
						if (items.length > 0) {
							for (String str : items) {
								String values[] = str.split("&");
								// Records with fewer than two fields are skipped, e.g. a lone "9".
								if (values.length >= 2) {
									favTypeIdsStr += values[0] + "&";
									favTypeDesesStr += values[1] + "&";
								}
							}

							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// ModifyFavInfo receives the mood records, the type ids and the type
							// descriptions, with each id and its description at the same index.
							intent.putExtra("moods", moods);
							intent.putExtra("favTypeIds", favTypeIdsStr
									.split("&"));
							intent.putExtra("fav1TypeDeses", favTypeDesesStr
									.split("&"));
							intent.setClass(QueryManager.this,
									ModifyFavInfo.class);
							QueryManager.this.startActivity(intent);
						}
					} else {
						Message message = myhandler
								.obtainMessage(0, "加载查询条件数据失败，请再试一次");
						myhandler.sendMessage(message);
					}
				}
			} catch (MalformedURLException e) {
				Message message = myhandler.obtainMessage(0, "网络链接异常，请检查网络链接是否可用");
				myhandler.sendMessage(message);
				break;
			} catch (IOException e) {
				if (responseCode != -1) {
					Message message = myhandler.obtainMessage(0, "读取数据发生异常，请检查网络链接是否可用");
					myhandler.sendMessage(message);
				}
			}
		}

		if (responseCode == -1 && connectionCount >= 3) {
			// 超时操作
			Message message = myhandler.obtainMessage(0, "请求超时，请稍后再试");
			myhandler.sendMessage(message);
		}
	}

	// 返回用户管理页面
	public void GoBackToUserManager(View v) {
		// Closes this screen and returns to whatever activity is below it.
		this.finish();
	}

	// 自定义一个消息处理器类
	public class MyHandler extends Handler {

		/**
		 * Used as the Context for the Toasts shown by handleMessage.
		 */
		private Context context;

		public MyHandler(Looper looper, Context context) {
			// Binding to the given looper makes handleMessage run on that looper's thread.
			super(looper);
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				// Every sender in this class passes the text as obj with what 0, and what is
				// ignored here.
				String messageStr = msg.obj.toString();
				if (messageStr != null)
					Toast.makeText(context, messageStr, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The profile item is added only for a logged-in user; the other three items are always
		// added, with ids Menu.FIRST+1 to Menu.FIRST+3.
		if (((MyApp) this.getApplication()).getLoginUser().getUserId() > 0)
			menu
					.add(Menu.NONE, Menu.FIRST, 0, "个人资料")
					.setIcon(
							this.getResources().getDrawable(R.drawable.own));
		menu.add(Menu.NONE, Menu.FIRST + 1, 0, "系统设置").setIcon(
				this.getResources().getDrawable(R.drawable.system_set));
		menu.add(Menu.NONE, Menu.FIRST + 2, 0, "切换账号").setIcon(
				this.getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(Menu.NONE, Menu.FIRST + 3, 0, "退出程序").setIcon(
				this.getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST: {
			((MyApp) this.getApplication()).setViewUser(null);
			final ProgressDialog dialog = ProgressDialog.show(QueryManager.this,
					"", "正在加载个人资料...");
			dialog.show();
			new Thread() {
				public void run() {
					QueryManager.this.startActivity(new Intent(
							QueryManager.this, PersonPage.class));
					dialog.dismiss();
				}
			}.start();
			break;
		}
		case Menu.FIRST + 1: {
			final ProgressDialog s_dialog = ProgressDialog.show(
					QueryManager.this, "", "正在进入系统设置页面...");
			s_dialog.show();
			new Thread() {
				public void run() {
					QueryManager.this.startActivity(new Intent(
							QueryManager.this, SystemSetManager.class));
					s_dialog.dismiss();
				}
			}.start();
			break;
		}
		case Menu.FIRST + 2: {
			final ProgressDialog p_dialog = ProgressDialog.show(
					QueryManager.this, "", "正在切换账号重新登录...");
			p_dialog.show();
			new Thread() {
				public void run() {
					// Login is started first, and only then are the location listener removed and
					// ApplicationManager.ExitSystem called.
					QueryManager.this.startActivity(new Intent(
							QueryManager.this, Login.class));
					ApplicationManager.RemoveListener(); // 移除位置监听器
					ApplicationManager.ExitSystem();
					p_dialog.dismiss();
				}
			}.start();
			break;
		}
		case Menu.FIRST + 3: {
			new AlertDialog.Builder(QueryManager.this).setTitle("退出提示")
					.setMessage("确定要退出应用程序?").setPositiveButton("退出程序",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface arg0,
										int arg1) {
									// If removing the listener or exiting throws, only this
									// activity is finished.
									try {
										ApplicationManager
												.RemoveListener(); // 移除位置监听器
										ApplicationManager.ExitSystem();
									} catch (Exception e) {
										QueryManager.this.finish();
									}

								}

							}).setNegativeButton("继续使用", null).show();
			break;
		}
		default:
			break;
		}
		// The base class result is returned for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On every resume the notification with notifyManagerId is cancelled, if one is showing.
		if (this.nitifyManager != null) // 取消此程序发出的通知
		{
			this.nitifyManager.cancel(notifyManagerId);
		}
	}

}
