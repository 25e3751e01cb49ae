/*
 * Shows each message with what 0 as a long Toast of String.valueOf(obj), so a null obj shows
 * "null"; it ignores every other what value and runs on the looper it is given.
 */
package com.pelvivo.tool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * 通用消息处理：what 为 0 时以 Toast 显示 obj 的文字。
 */
public class MyHandler extends Handler {
	private Context context;

	public MyHandler(Looper looper, Context ctx) {
		super(looper);
		this.context = ctx;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			Toast.makeText(context, String.valueOf(msg.obj), Toast.LENGTH_LONG).show();
		}
	}
}
