package com.pelvivo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 后台新消息提醒服务。
 */
public class MessageService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
