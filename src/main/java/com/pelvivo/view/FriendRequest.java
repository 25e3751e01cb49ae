/*
 * Displays one incoming friend request and lets the user accept it into a chosen friend group.
 * Everything shown comes from intent extras: petName, content, date, a '&'-separated list of group
 * names in "data" and a photoUrl, while msgId and user_id_from are used in requests. InitView
 * fills the views, starts an AsyncLoader for the photo and starts a thread that marks the message
 * as read through LeaveMessageServlet. AddNewFriend posts the confirmation on a worker thread,
 * making up to three attempts, and reports each outcome as a Message to a MyHandler built on the
 * calling thread's looper. The options menu has the same four items as FriendNewStatus.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.CommonHelper;
import com.pelvivo.tool.CommonMethod;
import com.pelvivo.tool.MyHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FriendRequest extends Activity {
	private ImageView ivPerson;// 显示发起方用户头像
	private TextView tvPetName;// 发起方昵称
	private TextView tvContent;// 验证信息
	private TextView tvDate;// 获取请求日期--距离当前时间
	private Spinner spUserGroups;// 好友分组

	/**
	 * Null until AddNewFriend creates it.
	 */
	private MyHandler myhandler;// 消息处理类

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_request);

		// 将类本身添加到运行界面环境的集合中
		ApplicationManager.runningContexts.add(FriendRequest.this);

		InstanceView();
		InitView();

	}

	// 实例控件
	private void InstanceView() {
		ivPerson = (ImageView) findViewById(R.friend_request_id.ivPerson);
		tvPetName = (TextView) findViewById(R.friend_request_id.tvPetName);
		tvContent = (TextView) findViewById(R.friend_request_id.tvContent);
		tvDate = (TextView) findViewById(R.friend_request_id.tvDate);
		spUserGroups = (Spinner) findViewById(R.friend_request_id.spUserGorups);
	}

	// 初始化数据值
	private void InitView() {
		// 设置人物图片为默认图片
		Bitmap bm = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.d);
		// 重新调整指定的图片大小
		Bitmap bm_temp_person = CommonMethod.ScaleImage(80, 80, bm);
		// The default picture, scaled to 80 by 80, stays in place unless the loader returns a
		// bitmap.
		ivPerson.setImageBitmap(bm_temp_person);

		tvPetName.setText(this.getIntent().getStringExtra("petName"));
		tvContent.setText(this.getIntent().getStringExtra("content"));
		tvDate.setText(this.getIntent().getStringExtra("date"));

		// For example, a "data" value of "Family&Friends" gives two spinner entries; the selected
		// entry becomes the group field posted by AddNewFriend.
		setSpinnerAdapter(FriendRequest.this, this.getIntent()
				.getStringExtra("data").split("&"), spUserGroups);

		// The literal string "null" means there is no photo to fetch.
		if (!this.getIntent().getStringExtra("photoUrl").equals("null")) {
			// 异步加载图片
			AsyncLoader async_person = new AsyncLoader();
			async_person.execute(this.getIntent().getStringExtra("photoUrl"));
		}
		
		// The read-state request is sent every time this page is created.
		updateActMsgState();
	}
	
	// 更新该行为已读
	public void updateActMsgState() {
		new Thread() {
			public void run() {
				int connectionCount = 0;
				int responseCode = -1;
				// 获取服务器基础Url
				BaseUrl bu = new BaseUrl();
				while (responseCode == -1 && connectionCount < 3) {
					try {
						// The request is a GET that carries msgId from the intent, with 0 used
						// when that extra is missing; only the status code is checked and the body
						// is never read.
						URL url = new URL(
								new StringBuilder(String.valueOf(bu.baseUrlStr))
										.append("LeaveMessageServlet?handle=updateState&msgId=")
										.append(FriendRequest.this.getIntent().getIntExtra("msgId", 0)).toString());
						HttpURLConnection connection = (HttpURLConnection) url
								.openConnection();
						connection.connect();
						connectionCount++;
						responseCode = connection.getResponseCode();
						if (responseCode == 200) {
							// Unread ids are kept as strings, so msgId 42 is removed as "42".
							CommonHelper.unReadMsgIds.remove(FriendRequest.this
									.getIntent().getIntExtra("msgId", 0) +"");
						}
					} catch (MalformedURLException ex) {

					} catch (IOException ex) {
						
					}
					break;
				}
			}
		}.start();
	}

	// 设置下拉框的值
	public void setSpinnerAdapter(Context context, String[] datas,
			Spinner spinner) {
		// Both layouts are platform built-ins that show plain text items.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,datas);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	// 异步加载图片
	class AsyncLoader extends AsyncTask<String, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			// Any exception is swallowed and null is returned, which leaves the default picture in
			// place.
			Bitmap bm = null;
			try {
				// 从服务创建图片
				bm = CommonMethod.LoadImageFromDistance(FriendRequest.this, params[0]);
			} catch (NumberFormatException e) {
			} catch (Exception ex) {
			}
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			if (bm != null) {
				ivPerson.setImageBitmap(bm);
			}
			super.onPostExecute(bm);
		}
	}

	// 返回功能
	public void GoBack(View v) {
		this.finish();
	}

	// 确认添加好友
	public void AddNewFriend(View v) {
		final ProgressDialog dialog = ProgressDialog.show(FriendRequest.this,
				"", "正在添加好友...");
		dialog.show();
		// MyHandler is built on the looper of the calling thread, which is the UI thread when a
		// button triggers this, so messages sent from the worker thread are delivered there.
		myhandler = new MyHandler(Looper.myLooper(), FriendRequest.this); // 消息交流channel

		Thread thread = new Thread() {
			public void run() {
				// 默认请求不成功
				int connectionCount = 0;
				// -1 means no status has been received yet. The loop runs while no status is held
				// and fewer than three attempts have been made.
				int responseCode = -1;
				// 建立需要参数发送的数据
				String strData = "confirm"
						+ "&"
						+ ((MyApp) getApplication()).getLoginUser()
								.getUserId()
						+ "&"
						+ FriendRequest.this.getIntent().getIntExtra(
								"user_id_from", 0) + "&"
						+ spUserGroups.getSelectedItem().toString();

				BaseUrl bu = new BaseUrl();

				// 连接服务器，发起请求并返回结果
				while (responseCode == -1 && connectionCount < 3) {
					// The counter goes up before the try block, so attempts that throw still count
					// toward the limit of three.
					connectionCount++;// 连接计数增加
					try {
						URL url = new URL(new StringBuilder(String.valueOf(bu.baseUrlStr))
								.append("LeaveMessageServlet").toString());
						HttpURLConnection connection = (HttpURLConnection) url
								.openConnection();
						// 需要添加请求参数
						connection.setDoInput(true);
						// Enabling output lets the request carry a body, which HttpURLConnection
						// sends as a POST.
						connection.setDoOutput(true);
						connection.connect();

						// 统一中文格式输出
						OutputStream os = connection.getOutputStream();
						// The body is strData encoded as UTF-8. For example, login user 7
						// accepting requester 12 into the group Friends sends
						// "confirm&7&12&Friends".
						os.write(strData.getBytes("utf-8"));
						os.flush();
						os.close();

						responseCode = connection.getResponseCode();
						// 连接成功，获取信息参数
						if (responseCode == 200) {
							InputStream is = connection.getInputStream();
							byte[] b = new byte[1024];
							// The response is read once into a 1024-byte buffer. The keyword
							// checks use contains, so the trailing zero bytes in the decoded
							// string do not affect them.
							is.read(b);
							is.close();
							String result = new String(b, "utf-8");
							// The keywords are checked in the order true, fail, exist. A 200 reply
							// that contains none of them sends no message, yet still ends the
							// loop.
							if (result.contains("true")) {
								Message message = myhandler.obtainMessage(0,
										"添加好友成功");
								myhandler.sendMessage(message);
								FriendRequest.this.finish();
							} else if (result.contains("fail")) {
								Message message = myhandler.obtainMessage(0,
										"添加好友失败，请再试一次");
								myhandler.sendMessage(message);
							} else if (result.contains("exist")) {
								Message message = myhandler.obtainMessage(0,
										"用户已经在你的好友列表中");
								myhandler.sendMessage(message);
							}
						}

					} catch (MalformedURLException ex) {
						Message message = myhandler.obtainMessage(0,
								"网络链接不可用");
						myhandler.sendMessage(message);
						// A bad URL stops at once without further attempts; because the counter is
						// still below three, no timeout message follows.
						break;
					} catch (IOException ex) {
						// An IOException that occurs before any status arrives is silent and the
						// request is tried again; one that occurs after a status was read reports
						// a submit failure.
						if (responseCode != -1) {
							Message message = myhandler.obtainMessage(0,
									"提交数据失败，请查看网络链接是否可用");
							myhandler.sendMessage(message);
						}
					}
					if (responseCode == 200) {
						break;
					}
					// Resetting the status to -1 lets a non-200 reply count as a failed attempt so
					// that the loop keeps going.
					responseCode = -1;
				}
				// For example, if attempt 1 throws while connecting and attempts 2 and 3 both get
				// a 500, the counter reaches 3 while the status is back at -1, so the timeout
				// message is sent.
				if (connectionCount >= 3 && responseCode != 200) {
					Message message = myhandler.obtainMessage(0, "请求超时，请再试一次");
					myhandler.sendMessage(message);
				}

				// The dialog is dismissed on every path out of the loop, including success, where
				// the page has already been asked to finish.
				dialog.dismiss();
			}
		};
		thread.start();
	}

	// 取消添加好友
	public void CancelAddFriend(View v) {
		// Leaves the page without sending anything to the server.
		this.finish();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	// =====================================================================================
	// 以下为菜单操作设置
	// =====================================================================================

	// 添加菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// 未成功登录之前不能进行修改个人资料操作
		if (((MyApp) this.getApplication()).getLoginUser().getUserId() > 0) {
			// The profile item is only offered once a user with an id above 0 is logged in.
			menu.add(Menu.NONE, Menu.FIRST, 0, "个人资料").setIcon(
					getResources().getDrawable(R.drawable.own));
		}

		menu.add(Menu.NONE, Menu.FIRST + 1, 0, "系统设置").setIcon(
				getResources().getDrawable(R.drawable.system_set));
		menu.add(Menu.NONE, Menu.FIRST + 2, 0, "切换账号").setIcon(
				getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(Menu.NONE, Menu.FIRST + 3, 0, "退出程序").setIcon(
				getResources().getDrawable(R.drawable.exit_system));

		return super.onCreateOptionsMenu(menu);
	}

	// 添加菜单具体实现
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// 修改个人资料
		case Menu.FIRST:
			((MyApp) this.getApplication()).setViewUser(null);// 登录用户的个人资料
			final ProgressDialog dialog_own = ProgressDialog.show(
					FriendRequest.this, "", "正在加载个人资料...");
			dialog_own.show();
			new Thread() {
				public void run() {// 启动页面
					startActivity(new Intent(FriendRequest.this,
							PersonPage.class));
					dialog_own.dismiss();
				}
			}.start();

			break;
		// 系统设置
		case Menu.FIRST + 1:
			final ProgressDialog s_dialog = ProgressDialog
					.show(FriendRequest.this, "", "正在进入系统设置页面...");
			s_dialog.show();
			new Thread() {
				public void run() {
					startActivity(new Intent(FriendRequest.this,
							SystemSetManager.class));
					s_dialog.dismiss();
				}
			}.start();
			break;
		// 切换账号
		case Menu.FIRST + 2:
			final ProgressDialog p_dialog = ProgressDialog
					.show(FriendRequest.this, "", "正在切换账号重新登录...");
			p_dialog.show();
			new Thread() {
				public void run() {
					// As in the other page, Login is started before the listener is removed and
					// ExitSystem is called, and this page finishes last.
					startActivity(new Intent(FriendRequest.this, Login.class));
					ApplicationManager.RemoveListener();
					ApplicationManager.ExitSystem();
					p_dialog.dismiss();
					// 结束当前页面
					FriendRequest.this.finish();
				}
			}.start();
			break;
		// 退出程序
		case Menu.FIRST + 3:
			new AlertDialog.Builder(this)
					.setTitle("退出提示")
					.setMessage("确定要退出应用程序?")
					.setPositiveButton("退出程序",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialoginterface,
										int i) {
									// If either call throws, only this page is finished.
									try {
										ApplicationManager.RemoveListener();
										ApplicationManager.ExitSystem();
									} catch (Exception ex) {
										FriendRequest.this.finish();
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
