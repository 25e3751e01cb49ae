/*
 * Runs a sign-up screen: it reads an email, nickname, password, confirmation and a sex choice,
 * checks them on the UI thread, then does the network work on a background thread. That thread
 * first queries UserServlet with a GET to see if the email is taken, and only if not sends the
 * form as an ampersand-joined body. Results reach the UI as Handler messages: what 0 carries a
 * message to toast, and what 1 means success. The network methods send through myHandler, so it
 * must be set before they run, which RegisterUser does.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.pelvivo.configer.BaseUrl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Register extends Activity {
	/**
	 * Created anew on each RegisterUser call and shared with the worker thread, which posts every
	 * outcome through it.
	 */
	private RegisterHandler myHandler;
	private EditText etEmail, etPwd, etPetName, etPwdConfirm;
	private RadioButton rbtnMan, rbtnWoman;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		InstanceView();
		SetViewListener();
	}

	private void InstanceView() {
		etEmail = (EditText) findViewById(R.register_id.etEmail);
		etPetName = (EditText) findViewById(R.register_id.etNickName);
		etPwd = (EditText) findViewById(R.register_id.etPwd);
		etPwdConfirm = (EditText) findViewById(R.register_id.etPwdConfirm);

		rbtnMan = (RadioButton) findViewById(R.register_id.rbtnMan);
		rbtnWoman = (RadioButton) findViewById(R.register_id.rbtnWoMan);
	}

	private void SetViewListener() {
		// The two listeners keep the buttons opposite each other; setChecked only notifies when
		// the state actually changes, so the mirrored calls settle instead of looping.
		rbtnMan.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				rbtnMan.setChecked(isChecked);
				rbtnWoman.setChecked(!isChecked);
			}
		});

		rbtnWoman.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				rbtnMan.setChecked(!isChecked);
				rbtnWoman.setChecked(isChecked);
			}
		});
	}

	public void RegisterUser(View v) {
		if (ValidataUserInput()) {
			//验证通过就开始创建新用户
			final ProgressDialog dialog = ProgressDialog.show(Register.this, "", "正在注册新用户...");
			dialog.show();
			// Bound to the calling thread's looper, so messages sent from the worker are handled
			// on this thread, where Toast and finish can run.
			myHandler = new RegisterHandler(Looper.myLooper());
			new Thread() {
				public void run() {
					// If the existence check hits a network error it returns false, so
					// registration is still attempted after that error message is posted.
					boolean isExists = isExistsUser();
					if (!isExists) {
						if (RegisterNewUser()) {
							Message message = myHandler.obtainMessage(1, "");
							myHandler.sendMessage(message);
						} else {
							Message message = myHandler.obtainMessage(0, "很遗憾，请再试一次");
							myHandler.sendMessage(message);
						}
					} else {
						Message message = myHandler.obtainMessage(0, "邮箱已被注册，请重新填写邮箱地址");
						myHandler.sendMessage(message);
					}
					dialog.dismiss();
				}
			}.start();
		}
	}

	public boolean ValidataUserInput() {
		// Checks run in order and stop at the first failure, showing one toast; only when all pass
		// does the method return true.
		boolean isCorrect = false;
		if (etEmail.getText().toString().length() <= 0) {
			Toast.makeText(Register.this, "请输入电子邮件地址", Toast.LENGTH_SHORT).show();
		} else if (etEmail.getText().toString().length() > 50) {
			Toast.makeText(Register.this, "电子邮件地址地址长度不能超过50位", Toast.LENGTH_SHORT).show();
		} else if (!validateEmailFormat(etEmail.getText().toString())) {
			Toast.makeText(Register.this, "电子邮件地址格式不正确", Toast.LENGTH_SHORT).show();
		} else if (etPetName.getText().toString().getBytes().length > 20) {
			// Measures bytes in the platform default charset, so characters that encode to several
			// bytes use up the 20-unit limit faster than ASCII.
			Toast.makeText(Register.this, "昵称长度不能超过20位", Toast.LENGTH_SHORT).show();
		} else if (etPwd.getText().toString().length() <= 0) {
			Toast.makeText(Register.this, "请输入密码", Toast.LENGTH_SHORT).show();
		} else if (etPwd.getText().toString().length() > 20) {
			Toast.makeText(Register.this, "密码长度不能超过20位", Toast.LENGTH_SHORT).show();
		} else if (!validateStringFormat(etPwd.getText().toString())) {
			Toast.makeText(Register.this, "密码只能包含[a-zA-Z0-9]以及下划线'_'", Toast.LENGTH_SHORT).show();
		} else if (etPwdConfirm.getText().toString().length() <= 0) {
			Toast.makeText(Register.this, "请输入确认密码", Toast.LENGTH_SHORT).show();
		} else if (etPwdConfirm.getText().toString().length() > 20) {
			Toast.makeText(Register.this, "确认密码长度不能超过20位", Toast.LENGTH_SHORT).show();
		} else if (!validateStringFormat(etPwdConfirm.getText().toString())) {
			Toast.makeText(Register.this, "确认密码只能包含[a-zA-Z0-9]以及下划线'_'", Toast.LENGTH_SHORT).show();
		} else if (!etPwd.getText().toString().equals(etPwdConfirm.getText().toString())) {
			Toast.makeText(Register.this, "密码与确认密码输入不一致", Toast.LENGTH_SHORT).show();
		} else {
			isCorrect = true;
		}
		return isCorrect;
	}

	public boolean validateEmailFormat(String strEmail) {
		Pattern pattern = Pattern.compile("[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(strEmail);
		return matcher.matches();
	}

	public boolean validateStringFormat(String input) {
		// Accepts only letters, digits and underscore, at least one character; the
		// case-insensitive flag changes nothing for \w.
		Pattern pattern = Pattern.compile("^\\w+$", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(input);
		return matcher.matches();
	}

	/**
	 * Reads until the buffer is full or the stream ends; unread space stays zero, and callers'
	 * trim() removes those trailing zero characters because trim drops every char at or below a
	 * space. Longer responses are cut at the buffer size.
	 */
	private static void readFully(InputStream is, byte[] buffer) throws IOException {
		int len = 0, n;
		while (len < buffer.length && (n = is.read(buffer, len, buffer.length - len)) != -1) {
			len += n;
		}
	}

	public boolean isExistsUser() {
		boolean isExists = false;
		int connectionCount = 0;
		int responseCode = -1;
		BaseUrl bu = new BaseUrl();
		// Repeats only while getResponseCode yields -1, meaning no valid HTTP reply; any real
		// status ends the loop, and a status other than 200 gives false.
		while (responseCode == -1 && connectionCount < 3) {
			HttpURLConnection connection = null;
			try {
				URL url = new URL(bu.baseUrlStr + "UserServlet" + "?email="
						+ etEmail.getText().toString());
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();
				connectionCount++;
				responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream is = connection.getInputStream();
					byte[] buffer = new byte[10240];
					try {
						readFully(is, buffer);
					} finally {
						is.close();
					}
					String response = new String(buffer, "utf-8").trim();
					// Any 200 reply whose text contains "exists" counts as taken.
					if (response.length() > 0 && response.contains("exists")) {
						isExists = true;
					} else {
						isExists = false;
					}
				} else {
					isExists = false;
				}
			} catch (MalformedURLException e) {
				Message message = myHandler.obtainMessage(0, "网络中断，请检查网络设置是否正确");
				myHandler.sendMessage(message);
				break;
			} catch (IOException e) {
				Message message = myHandler.obtainMessage(0, "网络中断，请检查网络设置是否正确");
				myHandler.sendMessage(message);
				break;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		// Once three attempts have been counted, a timeout message is sent and false is returned,
		// even if the last attempt produced a reply.
		if (connectionCount >= 3) {
			Message message = myHandler.obtainMessage(0, "连接超时，请再试一次");
			myHandler.sendMessage(message);
			isExists = false;
		}
		return isExists;
	}

	public boolean RegisterNewUser() {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int sex = 0;
		// Sex is sent as 1 when the man button is checked and 0 otherwise.
		if (rbtnMan.isChecked()) {
			sex = 1;
		}
		String subscriberId = null;
		try {
			// The lookup may throw SecurityException without the phone-state permission; a null id
			// is then concatenated as the text "null".
			subscriberId = mTelephonyMgr.getSubscriberId();
		} catch (SecurityException e) {
			subscriberId = null;
		}
		// Fields are joined with "&" in the order password, nickname, sex, email, subscriber id;
		// apostrophes and ampersands in the nickname become fullwidth forms so they cannot be read
		// as separators.
		String data = etPwd.getText().toString() + "&"
				+ etPetName.getText().toString().replace("'", "’").replace("&", "＆") + "&" + sex
				+ "&" + etEmail.getText().toString() + "&" + subscriberId;

		boolean isSuccess = false;
		int connectionCount = 0;
		int responseCode = -1;
		BaseUrl bu = new BaseUrl();
		while (responseCode == -1 && connectionCount < 3) {
			try {
				URL url = new URL(bu.baseUrlStr + "UserServlet");
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.connect();
				OutputStream os = connection.getOutputStream();
				os.write(data.getBytes("utf-8"));
				os.flush();
				os.close();

				responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream is = connection.getInputStream();
					byte[] buffer = new byte[10240];
					readFully(is, buffer);
					is.close();
					String response = new String(buffer, "utf-8").trim();
					// Success means non-blank text between the first "{" and the first "}": "{42}"
					// yields "42" and succeeds, "{}" yields "" and fails. With no braces, any
					// non-blank reply counts.
					if (response.contains("{") && response.contains("}")) {
						response = response.substring(response.indexOf("{") + 1,
								response.indexOf("}"));
					} else {
						response = response.replace("{", "").replace("}", "");
					}
					if (response.trim().length() > 0) {
						isSuccess = true;
					} else {
						isSuccess = false;
					}
				}
			} catch (MalformedURLException e) {
				Message message = myHandler.obtainMessage(0, "网络中断，请检查网络设置是否正确");
				myHandler.sendMessage(message);
				break;
			} catch (IOException e) {
				Message message = myHandler.obtainMessage(0, "网络中断，请检查网络设置是否正确");
				myHandler.sendMessage(message);
				break;
			}
		}
		if (connectionCount >= 3) {
			Message message = myHandler.obtainMessage(0, "连接超时，请再试一次");
			myHandler.sendMessage(message);
			isSuccess = false;
		}
		return isSuccess;
	}

	public void CancelRegister(View v) {
		finish();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Both what codes are handled here: 0 toasts the text in obj, 1 toasts success, sets result 1
	 * for the calling activity and closes this screen.
	 */
	public class RegisterHandler extends Handler {
		public RegisterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			if (message == null || message == null)
				return;
			switch (message.what) {
			case 0: {
				Toast.makeText(Register.this, message.obj.toString(), Toast.LENGTH_SHORT).show();
			}
				break;
			case 1: {
				Toast.makeText(Register.this, "注册成功,将自动登录进入系统!", Toast.LENGTH_LONG).show();
				Register.this.setResult(1);
				Register.this.finish();
			}
				break;
			}
		}
	}
}
