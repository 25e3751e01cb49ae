/*
 * Decides at launch whether to try an automatic login or go straight to the Login screen. Init
 * first clears the application's login, view and favourite users. InitControl then sets autoLogin
 * from a saved config file. If it is set, AutoLogin runs on a background thread: it calls the
 * login servlet with the phone's subscriber id, and setUserInfo turns the semicolon-separated
 * reply into the application's login user. The flow opens MyActivityManager on success and Login
 * otherwise, posting a message to handler on failure paths. The class can also post an ongoing
 * notification, which onResume cancels, and swaps the title image when orientation changes.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
import com.pelvivo.entity.User;
import com.pelvivo.tool.CommonMethod;
import com.pelvivo.tool.FileHandler;
import com.pelvivo.tool.MyHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class StartActivity extends Activity {
	/**
	 * Set to true only by InitControl; it picks between the background login attempt and going
	 * straight to Login.
	 */
	private boolean autoLogin = false;
	/**
	 * Created only in the auto-login branch of Init, which is the only path that runs AutoLogin,
	 * so the handler exists before any of its messages are sent.
	 */
	private MyHandler handler;
	/**
	 * The same id is used to post the notification and to cancel it in onResume.
	 */
	private int notifyManagerId = 6221;
	private ImageView ivTitle;
	private NotificationManager nitifyManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		ivTitle = (ImageView) findViewById(R.start_id.ivTitle);
		nitifyManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		// Runs after ivTitle and nitifyManager are assigned, so any later callbacks can use them.
		Init();

	}

	private void Init() {
		// Any exception while reading the config leaves autoLogin false, so the user simply lands
		// on Login.
		try {
			InitControl();
		} catch (Exception ex) {

		}
		//进入应用程序清空用户资料
		MyApp app = (MyApp) getApplication();
		// Clearing these first means AutoLogin's later null check only passes if setUserInfo built
		// a user in this launch.
		app.setLoginUser(null);
		app.setViewUser(null);
		app.setFavUser(null);
		if (autoLogin) {// 自动登录
			// Looper.myLooper() here is the looper of the thread running onCreate, so messages
			// from the worker thread are handled on that thread.
			handler = new MyHandler(Looper.myLooper(), this);
			new Thread() {
				public void run() {
					AutoLogin();
				}
			}.start();

		} else {
			startActivity(new Intent(this, Login.class));
			// Finishing removes this screen from the back stack; the same is done after every
			// redirect in AutoLogin.
			finish();
		}
	}

	/**
	 * 返回公网IP及端口号
	 * 
	 * @return IP:端口，解析失败时返回主机名:端口
	 */
	public static String AnsysisPublicIp() {
		// Fallback returned when DNS lookup fails; the port 1987 is appended in both cases.
		String resultStr = "server.example:1987";
		try {
			InetAddress url = InetAddress.getByName("server.example");
			resultStr = url.getHostAddress() + ":1987"; // 得到公网IP地址
		} catch (UnknownHostException e) {

		}
		return resultStr;
	}

	/**
	 * 读取配置文件中的自动登录设置
	 */
	private void InitControl() {
		// Runs for every storage state except unmounted, although the file is read from the app's
		// internal files directory.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_UNMOUNTED)) {
			String sdCardRootPath = getFilesDir().getPath();
			FileHandler fh = new FileHandler();
			String[] values = fh.readBinaryFile(sdCardRootPath + "/juhao/"
					+ "config.dat").trim().split("&");
			// Only a config with exactly four "&"-separated fields is used, e.g. "a&b&c&1" gives
			// values[3]="1" and turns autoLogin on; three or five fields leave it off.
			// contains("1") also matches values like "10".
			switch (values.length) {
			case 4:
				if (values[3].contains("1")) {
					this.autoLogin = true;
				}
				break;

			default:
				break;
			}

		}
	}

	/**
	 * 自动登录
	 */
	private void AutoLogin() {

		// The subscriber id is appended to the query string as returned, without URL encoding.
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		int responseCode = -1;
		int connectCount = 0;
		// 连接服务器
		BaseUrl bu = new BaseUrl();
		// responseCode stays -1 until a response code is read, so the loop only repeats attempts
		// that failed before any response arrived; at most three requests are made.
		while (responseCode == -1 && connectCount < 3) { // 最多尝试连接三次
			connectCount++;
			try {
				URL url = new URL(bu.baseUrlStr + "LoginServlet?imsi="
						+ mTelephonyMgr.getSubscriberId()); // 使用IMSI串码登录
				// 打开url连接
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();

				// 允许读取响应
				connection.setDoInput(true);
				// 连接超时3秒
				connection.setConnectTimeout(3000);
				connection.connect();

				// 获得返回代码
				responseCode = connection.getResponseCode();
				// Only a 200 reply is read; any other code falls through to the timeout branch
				// below.
				if (responseCode == 200) {
					// 获得响应流
					InputStream is = connection.getInputStream();
					// At most 10240 bytes are kept; a longer body is cut off at that length.
					byte[] b = new byte[10240];
					int total = 0;
					int len;
					while (total < b.length
							&& (len = is.read(b, total, b.length - total)) > 0) {
						total += len;
					}
					is.close();
					// The whole buffer is decoded, and trim drops the unused zero-filled tail
					// along with surrounding whitespace.
					String userInfo = new String(b, "utf-8").trim();
					// Keeps only the text between the first "{" and the last "}", e.g.
					// "x{1;Tom;...}y" becomes "1;Tom;...". Without both braces, any stray brace is
					// just removed.
					if (userInfo.contains("{") && userInfo.contains("}")) {
						userInfo = userInfo.substring(
								userInfo.indexOf("{") + 1,
								userInfo.lastIndexOf("}"));
					} else {
						userInfo = userInfo.replace("{", "").replace("}", "");
					}
					if (userInfo.length() > 0) {
						setUserInfo(userInfo);
					}
					// The login user is non-null only if setUserInfo found enough fields;
					// otherwise the user is sent to Login with a message.
					if (((MyApp) getApplication()).getLoginUser() != null) {
						startActivity(new Intent(this, MyActivityManager.class));
						finish();
						this.overridePendingTransition(
								android.R.anim.fade_in,
								android.R.anim.fade_out);
						return;
					} else {
						Message message = handler
								.obtainMessage(
										0,
										"未发现历史登录记录，请尝试手动登录");
						handler.sendMessage(message);
						startActivity(new Intent(this, Login.class));
						finish();
						this.overridePendingTransition(
								android.R.anim.fade_in,
								android.R.anim.fade_out);
						return;
					}

				}

			} catch (MalformedURLException e) {
				// 显示连接服务器失败提示
				Message message = handler
						.obtainMessage(0, "连接服务器地址不正确或服务器连接已关闭");
				handler.sendMessage(message);
				startActivity(new Intent(this, Login.class));
				finish();
				this.overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
				return;

			} catch (IOException e) {
				// An IOException before any response code, on the first or second attempt,
				// retries. On the third attempt, or after a code was read, it goes to Login.
				if (responseCode == -1 && connectCount < 3) { // 未连上时继续尝试
					continue;
				}
				// 显示验证信息失败提示，请尝试手动登录
				Message message = handler.obtainMessage(0,
						"验证个人信息失败，请尝试手动登录");
				handler.sendMessage(message);
				startActivity(new Intent(this, Login.class));
				finish();
				this.overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
				return;
			}
			// Reached when a non-200 code was returned, which also ends the loop, or when the
			// third attempt read -1 without an exception.
			if (connectCount >= 3 || responseCode != -1) { // 三次未连上或服务器未返回成功时 转到手动登录
				Message message = handler.obtainMessage(0,
						"自动登录请求超时，请尝试手动登录");
				handler.sendMessage(message);
				startActivity(new Intent(this, Login.class));
				finish();
				this.overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		}
	}

	private void setUserInfo(String userInfo) {
		int userId = 0;
		int hunterCoin = 0;
		int star = 0;
		int bloodType = 0;
		int age = 0;
		int income = 0;
		int houseType = 0;
		int carType = 0;
		int height = 0;
		int weight = 0;
		int fitnessType = 0;
		int fav1_Id = 0;
		int fav2_Id = 0;
		int fav3_Id = 0;
		int fav1_typeId = 0;
		int fav2_typeId = 0;
		int fav3_typeId = 0;
		// String.split drops trailing empty strings, so a record whose last fields are empty
		// yields fewer than 43 items. It is then rejected and no login user is set.
		if (userInfo.length() > 0 && userInfo.contains(";")) {
			// 返回信息的顺序
			// 0-userId 1-petName 2-sex 3-remark 4-registerDate 5-lastLoginDate
			// 6-photoUrl 7-hunterCoin 8-email 9-qq 10-msn 11-phoneNum 12-blog
			// 13-kaixin 14-renren 15-mobileNum 16-favDes1 17-favDes2 18-favDes3
			// 19-star 20-bloodType 21-statusDes 22-birthDay 23-CurrProvince
			// 24-CurrCity 25-CurrDistrict 26-BirthPlace_Province
			// 27-BirthPlace_City 28-BirthPlace_District 29-age 30-income
			// 31-houseType 32-carType 33-occupation 34-height 35-weight
			// 36-fitnessType 37-fav1_Id 38-fav2_Id 39-fav3_Id 40-fav1_typeId
			// 41-fav2_typeId 42-fav3_typeId
			String[] itemValues = userInfo.split(";");
			if (itemValues.length >= 43) {

				User user = new User();
				try {
					// Each numeric field that is missing or not an integer stays 0, as initialised
					// above.
					userId = Integer.parseInt(itemValues[0]);
				} catch (Exception ex) {
				}
				user.setUserId(userId);
				user.setPetName(itemValues[1]);
				user.setSex(itemValues[2]);
				user.setRemark(itemValues[3]);
				user.setRegisterDate(itemValues[4]);
				user.setLastLoginDate(itemValues[5]);
				// The photo is then fetched through CommonMethod.LoadImageFromDistance from the
				// same URL, on the calling thread, before the remaining fields are set.
				user.setPhotoUrl(itemValues[6]);
				// 从服务器下载图像 并设置user
				user.setPhoto(CommonMethod.LoadImageFromDistance(this,
						itemValues[6]));

				try {
					hunterCoin = Integer.parseInt(itemValues[7]);
				} catch (Exception ex) {
					hunterCoin = 0;
				}
				user.setHunterCoin(hunterCoin);
				user.setEmail(itemValues[8]);
				user.setQQ(itemValues[9]);
				user.setMSN(itemValues[10]);
				user.setPhoneNum(itemValues[11]);
				user.setBlog(itemValues[12]);
				user.setKaiXin(itemValues[13]);
				user.setRenRen(itemValues[14]);
				user.setMobileNum(itemValues[15]);
				user.setFavDes1(itemValues[16]);
				user.setFavDes2(itemValues[17]);
				user.setFavDes3(itemValues[18]);
				try {
					star = Integer.parseInt(itemValues[19]);
				} catch (Exception ex) {

				}
				try {
					bloodType = Integer.parseInt(itemValues[20]);
				} catch (Exception ex) {

				}
				user.setStar(star);
				user.setBloodType(bloodType);
				user.setStatusDes(itemValues[21]);
				user.setBirthDay(itemValues[22]);
				user.setCurrProvince(itemValues[23]);
				user.setCurrCity(itemValues[24]);
				user.setCurrDistrict(itemValues[25]);
				user.setBirthPlace_Province(itemValues[26]);
				user.setBirthPlace_City(itemValues[27]);
				user.setBirthPlace_District(itemValues[28]);
				try {
					age = Integer.parseInt(itemValues[29]);
				} catch (Exception ex) {

				}
				user.setAge(age);
				try {
					income = Integer.parseInt(itemValues[30]);
				} catch (Exception ex) {

				}
				user.setIncome(income);
				try {
					houseType = Integer.parseInt(itemValues[31]);
				} catch (Exception ex) {

				}
				user.setHouseType(houseType);
				try {
					carType = Integer.parseInt(itemValues[32]);
				} catch (Exception ex) {

				}
				user.setCarType(carType);
				user.setOccupation(itemValues[33]);
				try {
					height = Integer.parseInt(itemValues[34]);
				} catch (Exception ex) {

				}
				user.setHeight(height);
				try {
					weight = Integer.parseInt(itemValues[35]);
				} catch (Exception ex) {

				}
				user.setWeight(weight);
				try {
					fitnessType = Integer.parseInt(itemValues[36]);
				} catch (Exception ex) {

				}
				user.setFitnessType(fitnessType);
				try {
					fav1_Id = Integer.parseInt(itemValues[37]);
				} catch (Exception ex) {

				}
				user.setFav1Id(fav1_Id);
				try {
					fav2_Id = Integer.parseInt(itemValues[38]);
				} catch (Exception ex) {

				}
				user.setFav2Id(fav2_Id);
				try {
					fav3_Id = Integer.parseInt(itemValues[39]);
				} catch (Exception ex) {

				}
				user.setFav3Id(fav3_Id);
				try {
					fav1_typeId = Integer.parseInt(itemValues[40]);
				} catch (Exception ex) {

				}
				user.setFav1TypeId(fav1_typeId);
				try {
					fav2_typeId = Integer.parseInt(itemValues[41]);
				} catch (Exception ex) {

				}
				user.setFav2TypeId(fav2_typeId);
				try {
					fav3_typeId = Integer.parseInt(itemValues[42]);
				} catch (Exception ex) {

				}
				user.setFav3TypeId(fav3_typeId);

				MyApp app = (MyApp) getApplication();
				// The user is published only after every field is filled, so AutoLogin never sees
				// a partly built user.
				app.setLoginUser(user);
			}
		}
	}

	/**
	 * 打开显示NotificationBar的方法
	 * 
	 * @param icons
	 *            显示图标
	 * @param tickertext
	 *            在状态条上显示的提示信息
	 * @param title
	 *            显示提示标题
	 * @param content
	 *            显示的具体信息
	 */
	public void showNotification(int icons, String tickertext, String title,
			String content) {
		Notification notification = new Notification(icons, tickertext,
				System.currentTimeMillis());
		// An ongoing-event notification cannot be cleared by the user; it stays until cancelled
		// with notifyManagerId.
		notification.flags |= Notification.FLAG_ONGOING_EVENT; // 设置为持续显示的通知
		// 创建一个启动其他Activity的Intent 点开后跳转到控制界面
		PendingIntent pt = PendingIntent.getActivity(StartActivity.this, 0,
				new Intent(StartActivity.this, StartActivity.class), 0);
		// Tapping the notification starts StartActivity again through the pending intent.
		notification.setLatestEventInfo(StartActivity.this, title, content, pt);
		nitifyManager.notify(notifyManagerId, notification);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to the foreground removes the notification posted by showNotification.
		nitifyManager.cancel(notifyManagerId);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only landscape and portrait swap the image; any other orientation leaves the current
		// image unchanged.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ivTitle.setImageResource(R.drawable.spy_horizontal);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			ivTitle.setImageResource(R.drawable.spy_vertical);
		}

	}

}
