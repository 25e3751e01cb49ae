package com.pelvivo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
import com.pelvivo.entity.User;
import com.pelvivo.tool.CommonHelper;
import com.pelvivo.view.FriendRequest;
import com.pelvivo.view.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台新消息提醒服务：定时查询登录用户未读的好友请求，每条新请求发一条通知，点击通知打开FriendRequest。
 */
public class MessageService extends Service {
	// 查询间隔（毫秒）
	private static final long pollMillis = 30000;
	private static final String CHANNEL_ID = "newMessage";
	private Thread pollThread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (pollThread == null) {
			pollThread = new Thread() {
				public void run() {
					while (!isInterrupted()) {
						LoadUnReadMessage();
						try {
							Thread.sleep(pollMillis);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			};
			pollThread.start();
		}
		return START_STICKY;
	}

	/**
	 * 查询未读好友请求，回复为 {分组1&分组2;消息ID&用户ID&昵称&头像&日期&内容;…}
	 */
	private void LoadUnReadMessage() {
		User loginUser = ((MyApp) getApplication()).getLoginUser();
		if (loginUser == null || loginUser.getUserId() <= 0) {
			return; // 未登录或游客
		}
		try {
			URL url = new URL(new BaseUrl().baseUrlStr + "LeaveMessageServlet?handle=unread&userId=" + loginUser.getUserId());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			if (connection.getResponseCode() != 200) {
				return;
			}
			InputStream is = connection.getInputStream();
			byte[] b = new byte[1024 * 10];
			int len = 0, count;
			while (len < b.length && (count = is.read(b, len, b.length - len)) > 0) {
				len += count;
			}
			is.close();
			String data = new String(b, 0, len, "utf-8").trim();
			if (!data.contains("{") || !data.contains("}")) {
				return;
			}
			String[] records = data.substring(data.indexOf("{") + 1, data.lastIndexOf("}")).split(";");
			for (int i = 1; i < records.length; i++) {
				String[] values = records[i].split("&");
				if (values.length >= 6 && CommonHelper.unReadMsgIds.add(values[0])) {
					ShowNotification(values, records[0]);
				}
			}
		} catch (Exception e) {
			// 网络不可用时等待下次查询
		}
	}

	private void ShowNotification(String[] values, String groups) {
		int msgId = Integer.parseInt(values[0]);
		Intent intent = new Intent(this, FriendRequest.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("msgId", msgId);
		intent.putExtra("user_id_from", Integer.parseInt(values[1]));
		intent.putExtra("petName", values[2]);
		intent.putExtra("photoUrl", values[3]);
		intent.putExtra("date", values[4]);
		intent.putExtra("content", values[5]);
		intent.putExtra("data", groups);
		PendingIntent pt = PendingIntent.getActivity(this, msgId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "新消息", NotificationManager.IMPORTANCE_DEFAULT));
		int defaults = (CommonHelper.isVoiceNotify ? Notification.DEFAULT_SOUND : 0)
				| (CommonHelper.isShakeNotify ? Notification.DEFAULT_VIBRATE : 0)
				| (CommonHelper.isLightNotify ? Notification.DEFAULT_LIGHTS : 0);
		Notification notification = new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.friend_request)
				.setTicker("新的好友请求")
				.setContentTitle(values[2] + " 请求加你为好友")
				.setContentText(values[5])
				.setContentIntent(pt)
				.setAutoCancel(true)
				.build();
		notification.defaults = defaults;
		manager.notify(msgId, notification);
	}

	@Override
	public void onDestroy() {
		if (pollThread != null) {
			pollThread.interrupt();
		}
		super.onDestroy();
	}
}
