/*
 * Runs one place's check-in screen: it fills the header from the launching Intent's location
 * extras, fetches this place's sign-in summary, posts a new check-in with an optional mood line,
 * and opens follow-up screens for photos, comments, history, map and the users who signed in here.
 * Each network call runs on a plain Thread that posts its outcome to a MyHandler bound to the
 * creating thread's Looper, so toasts and label updates happen on that thread. The shared state is
 * the summary string result plus signInCount, signInSuccess and registerId, all written by
 * HistorySignInRecord and read later by the handler and the button methods. Requests are &-joined
 * strings sent in the body or query to servlets under BaseUrl.baseUrlStr.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.FinalData;
import com.pelvivo.data.MyApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SignIn extends Activity {

	private Button btnSignIn;
	private EditText etMood;
	private MyHandler myHandler;
	/**
	 * Address from the "locationAddr" extra, sent as the location field of every request.
	 */
	private String currLocationStr = "";
	private TextView tvLocation;
	/**
	 * Nine &-separated summary fields from the last HistorySignInRecord reply: 0 friend count, 1
	 * friend ids, 2 followed-user count, 3 their ids, 4 other-user count, 5 their ids, 6 visitor
	 * total, 7 photo total, 8 comment total.
	 */
	private String result = "";
	/**
	 * The user's own sign-in count here as last reported by the server; each new reply is compared
	 * with it to decide whether a sign-in took effect.
	 */
	private int signInCount = 0;
	private boolean signInSuccess = false;
	/**
	 * Taken from reply field 10 and 0 when absent or unparsable; a positive value gates photo
	 * upload and changes how ExpandUserType counts visitors.
	 */
	private int registerId = 0;
	/**
	 * Parsed from the "actionId" extra and appended to every request body.
	 */
	private int actId = 0;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in);

		ApplicationManager.runningContexts.add(this);

		// Views must be bound first, because InitView writes into btnSignIn and tvLocation.
		InStanceView();
		InitView();
	}

	private void InStanceView() {
		tvLocation = (TextView) findViewById(R.sign_in_id.tvCurrentLoaction);
		tvLocation.requestFocus();
		etMood = (EditText) findViewById(R.sign_in_id.etMood);
		btnSignIn = (Button) findViewById(R.sign_in_id.btnSignIn);
		signInCount = 0;
	}

	private void InitView() {
		// Reset on every load, including a refresh, so the handler's success branch only sees a
		// flag set by the newest reply.
		signInSuccess = false;
		String[] weeks = FinalData.weeks;
		Calendar cal = Calendar.getInstance();
		Date time = cal.getTime();
		// Date.getDay gives 0 for Sunday up to 6 for Saturday, so FinalData.weeks needs at least
		// seven entries in that order.
		btnSignIn.setText(weeks[time.getDay()]);

		// 初始化当前位置信息
		currLocationStr = getIntent().getStringExtra("locationAddr");
		((TextView) findViewById(R.sign_in_id.tvCurrentLoactionName)).setText(getIntent()
				.getStringExtra("locationName"));
		tvLocation.setText(currLocationStr);
		try {
			// A missing extra makes parseInt throw on null, and a non-numeric one throws too; both
			// leave actId 0.
			actId = Integer.parseInt(getIntent().getStringExtra("actionId"));
		} catch (Exception e) {
			actId = 0;
		}

		LoadCurrLocationSignInHistory();
	}

	/**
	 * Fetches this place's summary on a worker thread, then posts obj 1 with arg2 0, which the
	 * handler treats as a refresh of the count labels rather than a sign-in result. The message is
	 * sent even when no request was made because coordinates are missing.
	 */
	public void LoadCurrLocationSignInHistory() {
		final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载此处的签到信息..", true);
		dialog.show();
		Looper looper = Looper.myLooper();
		// Bound to the calling thread's Looper so handleMessage runs there, not on the worker
		// thread that sends to it.
		myHandler = new MyHandler(looper);
		new Thread() {
			@Override
			public void run() {
				// Without both coordinate extras no summary request is made.
				if (getIntent().getStringExtra("lati") != null
						&& getIntent().getStringExtra("longi") != null) {
					HistorySignInRecord(((MyApp) getApplication()).getLoginUser().getUserId(),
							getIntent().getStringExtra("lati"), getIntent().getStringExtra("longi"),
							currLocationStr);
				}

				Message message = myHandler.obtainMessage(1, 1, 0, 1);
				myHandler.sendMessage(message);

				dialog.dismiss();
			}
		}.start();
	}

	public void onSignIn(View v) {

		String review = etMood.getText().toString();
		// An empty mood is allowed and later sent as a single space; only a non-empty
		// all-whitespace mood, or one over 255 characters, is refused before any request.
		if (review.length() > 0 && review.trim().length() <= 0) {
			Toast.makeText(SignIn.this, "签到心情不能为空字符串", Toast.LENGTH_SHORT).show();
		} else if (review.length() > 255) {
			Toast.makeText(SignIn.this, "签到心情不能超过255个字符", Toast.LENGTH_SHORT).show();
		} else {
			final ProgressDialog dialog = ProgressDialog.show(this, "", "正在签到...", true);
			dialog.show();
			Looper looper = Looper.myLooper();
			myHandler = new MyHandler(looper);

			new Thread() {
				@Override
				public void run() {
					if (getIntent().getStringExtra("lati") != null
							&& getIntent().getStringExtra("longi") != null) {
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						// & is dropped because it separates the fields of the request body: a mood
						// of "a&b" would otherwise add a field and shift actId.
						String comment = etMood.getText().toString().replace("'", "’")
								.replace("&", "");
						Message messsage = null;
						// An empty mood becomes " ", so the comment field between its separators
						// is never blank.
						if (comment == null || comment.length() <= 0) {
							comment = " ";
						}
						Calendar calendar = Calendar.getInstance();
						// SignInToNet only reports whether the request went out; the success toast
						// depends on the follow-up HistorySignInRecord finding a higher count and
						// setting signInSuccess.
						boolean isSignSuccess = SignInToNet(((MyApp) getApplication())
								.getLoginUser().getUserId(), currLocationStr,
								dateFormat.format(calendar.getTime()),
								getIntent().getStringExtra("lati"),
								getIntent().getStringExtra("longi"), comment);
						if (isSignSuccess) {
							HistorySignInRecord(
									((MyApp) getApplication()).getLoginUser().getUserId(),
									getIntent().getStringExtra("lati"), getIntent()
											.getStringExtra("longi"), currLocationStr);

							// obj 1 with arg2 1 selects the handler's sign-in branch; obj 3 gives
							// the busy toast.
							messsage = myHandler.obtainMessage(1, 1, 1, 1);
						} else {
							messsage = myHandler.obtainMessage(1, 1, 1, 3);
						}
						myHandler.sendMessage(messsage);
					} else {
						// obj 0 gives the missing-GPS toast.
						Message messsage = myHandler.obtainMessage(1, 1, 1, 0);
						myHandler.sendMessage(messsage);
					}
					dialog.dismiss();
				}
			}.start();
		}
	}

	public void RefreshLocationInfo(View v) {
		InitView();
	}

	/**
	 * Posts a discourse query for this place and actId to SignInTotalServlet and opens the comment
	 * list with the extracted reply. A non-200 status counts a failed attempt and retries, up to
	 * three; a 200 reply or an exception leaves after one pass through the break at the loop's
	 * end.
	 */
	private void CurrLoactionDiscourseList() {
		final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载数据...");
		dialog.show();
		myHandler = new MyHandler(Looper.myLooper());
		new Thread() {
			@Override
			public void run() {
				int responseCode = -1;
				int connectionCount = 0;
				BaseUrl bu = new BaseUrl();
				String data = "discourse" + "&" + getIntent().getStringExtra("lati") + "&"
						+ getIntent().getStringExtra("longi") + "&" + currLocationStr + "&"
						+ actId + "&";
				while (responseCode == -1 && connectionCount < 3) {
					try {
						URL url = new URL(bu.baseUrlStr + "SignInTotalServlet");
						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						connection.setDoInput(true);
						connection.setDoOutput(true);
						connection.connect();

						OutputStream os = connection.getOutputStream();
						os.write(data.getBytes("utf-8"));
						os.flush();
						os.close();

						responseCode = connection.getResponseCode();
						if (responseCode != HttpURLConnection.HTTP_OK) {
							responseCode = -1;
							connectionCount++;
							continue;
						}
						InputStream is = connection.getInputStream();
						// The reply is read into a fixed 10 KB buffer, so anything longer is cut;
						// trim also strips the unused zero bytes left at the end of the buffer.
						byte[] b = new byte[1024 * 10];
						int off = 0, n;
						while (off < b.length && (n = is.read(b, off, b.length - off)) > 0) {
							off += n;
						}
						is.close();
						String dataStr = new String(b, "utf-8").trim();
						// Here the reply is cut at the first '}' after the first '{', and only when
						// it also contains '}' and '&'.
						if (dataStr.contains("{") && dataStr.contains("}") && dataStr.contains("&")) {
							dataStr = dataStr.substring(dataStr.indexOf("{") + 1,
									dataStr.indexOf("}"));
						} else {
							dataStr = dataStr.replace("{", "").replace("}", "");
						}
						if (dataStr.length() > 0) {
							Intent intent = new Intent(SignIn.this,
									CurrLoctionSignInDiscourseList.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("data", dataStr);
							intent.putExtra("locationName",
									getIntent().getStringExtra("locationName") + "的评论("
											+ result.split("&")[8] + ")");
							intent.putExtra("searchStr", data);
							startActivity(intent);
						}
					} catch (MalformedURLException e) {
						// Error texts travel as a String obj; the handler cannot parse them as a
						// number and shows them through its case 4.
						Message message = myHandler.obtainMessage(4, "向服务器发送请求失败，请检查网络链接是否正确");
						myHandler.sendMessage(message);
					} catch (IOException e) {
						Message message = myHandler.obtainMessage(4, "读取数据发生异常，请检查网络链接是否正确");
						myHandler.sendMessage(message);
					}
					break;
				}
				// Reached only after three non-200 statuses, since every other outcome breaks out
				// of the loop.
				if (connectionCount >= 3) {
					Message message = myHandler.obtainMessage(4, "请求超时，请再试一次");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}
		}.start();
	}

	/**
	 * Same request pattern as the comment list, but with a "photo" query and no trailing
	 * separator; it opens the photo list with the place name, a title carrying result field 7 (the
	 * photo total) and the "distance" extra.
	 */
	private void CurrLoactionPhotoList() {
		final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载数据...");
		dialog.show();
		myHandler = new MyHandler(Looper.myLooper());
		new Thread() {
			@Override
			public void run() {
				int responseCode = -1;
				int connectionCount = 0;
				String data = "photo" + "&" + getIntent().getStringExtra("lati") + "&"
						+ getIntent().getStringExtra("longi") + "&" + currLocationStr + "&"
						+ actId;
				BaseUrl bu = new BaseUrl();
				while (responseCode == -1 && connectionCount < 3) {
					try {
						URL url = new URL(bu.baseUrlStr + "SignInTotalServlet");
						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						connection.setDoInput(true);
						connection.setDoOutput(true);
						connection.connect();

						OutputStream os = connection.getOutputStream();
						os.write(data.getBytes("utf-8"));
						os.flush();
						os.close();

						responseCode = connection.getResponseCode();
						if (responseCode != HttpURLConnection.HTTP_OK) {
							responseCode = -1;
							connectionCount++;
							continue;
						}
						InputStream is = connection.getInputStream();
						byte[] b = new byte[1024 * 10];
						int off = 0, n;
						while (off < b.length && (n = is.read(b, off, b.length - off)) > 0) {
							off += n;
						}
						is.close();
						String dataStr = new String(b, "utf-8").trim();
						if (dataStr.contains("{") && dataStr.contains("}") && dataStr.contains("&")) {
							dataStr = dataStr.substring(dataStr.indexOf("{") + 1,
									dataStr.indexOf("}"));
						} else {
							dataStr = dataStr.replace("{", "").replace("}", "");
						}
						if (dataStr.length() > 0) {
							Intent intent = new Intent(SignIn.this,
									CurrLoctionSignInPhotoList.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("data", dataStr);
							intent.putExtra("locationName",
									getIntent().getStringExtra("locationName"));
							intent.putExtra("total",
									getIntent().getStringExtra("locationName") + "的照片("
											+ result.split("&")[7] + ")");
							intent.putExtra("distance", getIntent()
									.getStringExtra("distance"));
							startActivity(intent);
						}
					} catch (MalformedURLException e) {
						Message message = myHandler.obtainMessage(4, "向服务器发送请求失败，请检查网络链接是否正确");
						myHandler.sendMessage(message);
					} catch (IOException e) {
						Message message = myHandler.obtainMessage(4, "读取数据发生异常，请检查网络链接是否正确");
						myHandler.sendMessage(message);
					}
					break;
				}
				if (connectionCount >= 3) {
					Message message = myHandler.obtainMessage(4, "请求超时，请再试一次");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}
		}.start();
	}

	/**
	 * 签到，保存其它签到信息到服务器
	 * 
	 * @param id
	 * @param currLocationStr
	 * @param signInDate
	 * @param lati
	 * @param longi
	 */
	public boolean SignInToNet(int id, String currLocationStr, String signInDate, String lati,
			String longi, String comment) {
		BaseUrl bu = new BaseUrl();
		// Body layout is id&location&yyyy-MM-dd HH:mm&lat&lng&comment&actId, seven fields in that
		// order.
		String data = id + "&" + currLocationStr + "&" + signInDate + "&" + lati + "&" + longi
				+ "&" + comment + "&" + actId;

		boolean isSuccess = false;
		try {
			URL url = new URL(bu.baseUrlStr + "SignInServlet");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.connect();

			OutputStream output = connection.getOutputStream();
			output.write(data.getBytes("utf-8"));
			output.flush();
			output.close();
			// Reading the status makes the request complete; the value itself is not kept, so the
			// method returns true once the body is sent and any status is read, and false on an
			// IOException.
			connection.getResponseCode();
			isSuccess = true;
		} catch (MalformedURLException e) {

		} catch (IOException e) {

		}
		return isSuccess;
	}

	/**
	 * 根据经纬度获取此处的签到历史记录
	 * 
	 * @param user_id
	 * @param lati
	 * @param longi
	 * @param locationStr
	 */
	public void HistorySignInRecord(int user_id, String lati, String longi, String locationStr) {
		int responseCode = -1;
		int connectCount = 0;
		BaseUrl bu = new BaseUrl();
		// Longitude comes before latitude here, the reverse of the sign-in body.
		String dataStr = longi + "&" + lati + "&" + locationStr + "&" + user_id + "&" + actId;
		// A non-200 status ends the loop through its condition, because responseCode no longer
		// holds -1; only an IOException thrown before the status is read leads to another attempt,
		// up to three in all.
		while (responseCode == -1 && connectCount < 3) {
			try {
				connectCount++;
				URL url = new URL(bu.baseUrlStr + "SignInRecordServlet");
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.connect();

				OutputStream os = connection.getOutputStream();
				os.write(dataStr.getBytes("utf-8"));
				os.flush();
				os.close();

				responseCode = connection.getResponseCode();
				String str = null;
				switch (responseCode) {
				case HttpURLConnection.HTTP_OK:
					InputStream is = connection.getInputStream();
					byte[] b = new byte[1024 * 10];
					int off = 0, n;
					while (off < b.length && (n = is.read(b, off, b.length - off)) > 0) {
						off += n;
					}
					is.close();
					str = new String(b, "utf-8").trim();

					if (str.contains("{") && str.contains("}")) {
						// lastIndexOf keeps inner braces: "{3&a}b}" becomes "3&a}b".
						str = str.substring(str.indexOf("{") + 1, str.lastIndexOf("}"));
					} else {
						str = str.replace("{", "").replace("}", "");
					}

					String[] values = str.trim().split("&");

					// A reply with fewer than ten fields returns early, leaving result,
					// signInCount, signInSuccess and registerId as they were.
					if (values.length < 10) {
						return;
					}

					int histroyCount = 0;
					try {
						// Field 0 is the user's count here; an unparsable value stays 0, which
						// never exceeds signInCount.
						histroyCount = Integer.parseInt(values[0]);
					} catch (Exception e) {
					}
					// With signInCount 2, a reply count of 3 sets signInSuccess and stores 3; a
					// second reply of 3 clears it. On the first load any earlier count sets the
					// flag, but arg2 0 keeps the handler from showing the success toast.
					if (histroyCount > signInCount) {
						signInSuccess = true;
						signInCount = histroyCount;
					} else {
						signInSuccess = false;
					}

					// result keeps fields 1 to 9 only, dropping the count in field 0 and the id in
					// field 10.
					result = values[1] + "&" + values[2] + "&" + values[3] + "&" + values[4] + "&"
							+ values[5] + "&" + values[6] + "&" + values[7] + "&" + values[8] + "&"
							+ values[9];

					try {
						// A reply of exactly ten fields has no index 10; the out-of-bounds
						// exception lands in the catch and registerId becomes 0.
						registerId = Integer.parseInt(values[10]);
					} catch (Exception e) {
						registerId = 0;
					}
					break;
				default:
					continue;
				}
			} catch (IOException e) {
				continue;
			}
			break;
		}
	}

	/**
	 * Requests the user's whole sign-in history by id through a query string and opens
	 * SignInHistory with the extracted reply; an empty reply gives the "not signed in yet" toast.
	 */
	public void LoadSignInHistoryRecord(View v) {
		final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载数据..", true);
		dialog.show();
		myHandler = new MyHandler(Looper.myLooper());
		new Thread() {
			@Override
			public void run() {
				int responseCode = -1;
				int connectCount = 0;
				BaseUrl bu = new BaseUrl();

				while (responseCode == -1 && connectCount < 3) {
					try {
						URL url = new URL(bu.baseUrlStr + "SignInRecordServlet?id="
								+ ((MyApp) getApplication()).getLoginUser().getUserId());
						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						connection.connect();
						connectCount++;

						responseCode = connection.getResponseCode();
						if (responseCode != HttpURLConnection.HTTP_OK) {
							// As in HistorySignInRecord, responseCode now holds the status, so
							// this continue ends the loop through its condition.
							continue;
						}
						InputStream is = connection.getInputStream();
						byte[] data = new byte[1024 * 10];
						int off = 0, n;
						// Same fixed 10 KB read as the other requests; trim below removes the
						// unused zero bytes.
						while (off < data.length && (n = is.read(data, off, data.length - off)) > 0) {
							off += n;
						}
						is.close();

						String dataStr = new String(data, "utf-8").trim();
						if (dataStr.contains("{") && dataStr.contains("}")) {
							dataStr = dataStr.substring(dataStr.indexOf("{") + 1,
									dataStr.lastIndexOf("}")).trim();
						} else {
							dataStr = dataStr.replace("{", "").replace("}", "").trim();
						}
						if (dataStr != null && dataStr.length() > 0) {
							Intent intent = new Intent(SignIn.this, SignInHistory.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("listData", dataStr);
							intent.putExtra("userId", ((MyApp) getApplication()).getLoginUser()
									.getUserId());
							// the header's title, and later pages of the same unfiltered history (0 = every activity)
							intent.putExtra("signInTotal", "签到记录");
							intent.putExtra("actID", "0");
							startActivity(intent);
						} else {
							Message message = myHandler.obtainMessage(0, "你还未签到过，快去签到吧!");
							myHandler.sendMessage(message);
						}
					} catch (UnsupportedEncodingException e) {
						Message message = myHandler.obtainMessage(0, "请求网络资源地址不正确,请检查网络链接是否正常");
						myHandler.sendMessage(message);
					} catch (IOException e) {
						Message message = myHandler.obtainMessage(0, "读取签到历史信息发生异常，请稍候再试!");
						myHandler.sendMessage(message);
					}
					break;
				}
				if (connectCount >= 3) {
					Message message = myHandler.obtainMessage(0, "请求超时，请再试一次!");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}
		}.start();
	}

	public void GoBackToIndex(View v) {
		this.finish();
	}

	public void UpLoadSignInPhoto(View v) {
		// Upload needs a sign-in record here (registerId from the last summary) and mounted
		// external storage; for registerId 42 the upload screen gets the folder
		// "signIn_images/42/" and the directory name "42".
		if (registerId > 0) {
			String status = Environment.getExternalStorageState();
			if (status.equals(Environment.MEDIA_MOUNTED)) {
				Intent intent = new Intent(SignIn.this, OpenFileResource.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				BaseUrl bu = new BaseUrl();
				String urlStr = bu.baseUrlStr + "SignInPhotoServlet";
				String imagePath = "signIn_images/" + registerId + "/";
				intent.putExtra("urlStr", urlStr);
				intent.putExtra("imagePath", imagePath);
				intent.putExtra("dirName", registerId + "");
				startActivity(intent);
			} else {
				Toast.makeText(this, "SD卡不存在,请插入SD卡后再使用", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "你还未在此处签到过，请先签到然后再上传签到图片", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onRestart() {
		// A positive successCount with a non-empty first_photo_file in MyApp marks photos uploaded
		// while this screen was hidden; the label "5张照片" with successCount 2 becomes "7张照片".
		if (((MyApp) getApplication()).successCount > 0
				&& ((MyApp) getApplication()).first_photo_file.length() > 0) {
			int total = 0;
			try {
				total = Integer.parseInt(((TextView) findViewById(R.signin_id.tvPhotoTotal))
						.getText().toString().replace("张照片", "").trim());
			} catch (Exception e) {
			}

			int photoNum = total + ((MyApp) getApplication()).successCount;
			((TextView) findViewById(R.signin_id.tvPhotoTotal)).setText(photoNum + "张照片");
			((MyApp) getApplication()).successCount = 0;
			((MyApp) getApplication()).first_photo_file = "";
			((MyApp) getApplication()).bitmap = null;
			((MyApp) getApplication()).registerId = "";
		}
		super.onRestart();
	}

	/**
	 * Toggles the panel of visitor groups. When registerId is positive the user is one of the
	 * counted visitors, so the panel needs a total above 1; a total of 1 with registerId 5 shows
	 * the "only you" toast. An unreadable label counts as 0.
	 */
	public void ExpandUserType(View v) {
		int total = 0;
		try {
			total = Integer.parseInt(((TextView) findViewById(R.signin_id.tvPersonTotal))
					.getText().toString().replace("人来过", "").trim());
		} catch (Exception e) {
		}

		View view = findViewById(R.signin_id.signInQueryLayout);
		if (registerId > 0) {
			if (total > 1) {
				if (view.getVisibility() == View.GONE) {
					view.setVisibility(View.VISIBLE);
				} else if (view.getVisibility() == View.VISIBLE) {
					view.setVisibility(View.GONE);
				}
			} else {
				Toast.makeText(this, "除了自己之外，暂时没有任何用户在这里签到过，⊙﹏⊙b", Toast.LENGTH_LONG).show();
			}
		} else {
			if (total == 0) {
				Toast.makeText(this, "暂时没有任何用户在这里签到过，带头签到一个", Toast.LENGTH_LONG).show();
			} else {
				if (view.getVisibility() == View.GONE) {
					view.setVisibility(View.VISIBLE);
				} else if (view.getVisibility() == View.VISIBLE) {
					view.setVisibility(View.GONE);
				}
			}
		}

	}

	public void LoadSignInPhoto(View v) {
		int total = 0;
		try {
			// An unreadable label counts as zero and blocks the request like a real zero.
			total = Integer.parseInt(((TextView) findViewById(R.signin_id.tvPhotoTotal)).getText()
					.toString().replace("张照片", "").trim());
		} catch (Exception e) {
		}

		if (total != 0) {
			CurrLoactionPhotoList();
		} else {
			Toast.makeText(this, "暂时没有发现任何用户上传的签到照片", Toast.LENGTH_LONG).show();
		}
	}

	public void LoadSignInDiscouse(View v) {
		int total = 0;
		try {
			// An unreadable label counts as zero and blocks the request like a real zero.
			total = Integer.parseInt(((TextView) findViewById(R.signin_id.tvReviewTotal))
					.getText().toString().replace("条评论", "").trim());
		} catch (Exception e) {
		}

		if (total != 0) {
			CurrLoactionDiscourseList();
		} else {
			Toast.makeText(this, "暂时没有任何用户在这里发表评论", Toast.LENGTH_LONG).show();
		}
	}

	public void LoadSignInMap(View v) {
		Intent intent = new Intent(SignIn.this, SignInMap.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The map screen gets the same coordinate extras this screen was started with.
		intent.putExtra("lati", getIntent().getStringExtra("lati"));
		intent.putExtra("longi", getIntent().getStringExtra("longi"));
		startActivity(intent);
	}

	public void LoadSignInFriends(View v) {
		// Field 1 of result holds the comma-separated ids of friends who signed in here; they are
		// queried as user type 1.
		if (resultField(1).trim().length() > 0) {
			QuerySignInUserInfo("正在加载在此签到过的好友用户信息..", 1, resultField(1));
		} else {
			Toast.makeText(this, "暂时还没有好友在此签到过", Toast.LENGTH_LONG).show();
		}
	}

	public void LoadSignInFocus(View v) {
		// Field 3 holds the followed users' ids, queried as user type 2.
		String userIds = resultField(3).trim();
		if (userIds.length() > 0) {
			QuerySignInUserInfo("正在加载在此签到过的我关注的用户的信息..", 2, userIds);
		} else {
			Toast.makeText(this, "暂时还没有我关注的用户在此签到过", Toast.LENGTH_LONG).show();
		}
	}

	public void LoadSignInNormalUsers(View v) {
		// Field 5 holds the other users' ids, queried as user type 3.
		if (resultField(5).trim().length() > 0) {
			QuerySignInUserInfo("正在加载在此签到过的其他用户信息..", 3, resultField(5));
		} else {
			Toast.makeText(this, "暂时还没有其他用户在此签到过", Toast.LENGTH_LONG).show();
		}
	}

	/** A field of result; empty while no summary reply (or a short one) has been parsed. */
	private String resultField(int index) {
		String[] values = result.split("&");
		return index < values.length ? values[index] : "";
	}

	/**
	 * Queries PersonsQueryServlet for at most the first ten ids of a comma-separated list (12 ids
	 * send only the first 10) and opens QueryResult. User types 1, 2 and 3 map to search types 4,
	 * 5 and 6, and the full id list is passed along as "userIds".
	 */
	public void QuerySignInUserInfo(String showMsg, final int userType, final String ids) {
		final ProgressDialog dialog = ProgressDialog.show(this, "", showMsg, true);
		dialog.show();
		myHandler = new MyHandler(Looper.myLooper());
		new Thread() {
			@Override
			public void run() {
				if (ids != null && ids.trim().length() > 0) {
					int responseCode = -1;
					int connectCount = 0;

					String searchIds = "";
					String[] userIds = ids.split(",");
					// 最多查询前10个用户
					if (userIds.length > 10) {
						for (int i = 0; i <= 9; i++) {
							if (searchIds.trim().length() <= 0) {
								searchIds += userIds[i];
							} else {
								searchIds += "," + userIds[i];
							}
						}
					} else {
						for (int i = 0; i <= userIds.length - 1; i++) {
							if (searchIds.trim().length() <= 0) {
								searchIds += userIds[i];
							} else {
								searchIds += "," + userIds[i];
							}
						}
					}
					BaseUrl bu = new BaseUrl();
					// Any status ends the loop because responseCode is set; an IOException keeps
					// it at -1 and retries with an error toast each time, up to three attempts.
					while (responseCode == -1 && connectCount < 3) {
						try {
							connectCount++;
							URL url = new URL(bu.baseUrlStr + "PersonsQueryServlet?ids="
									+ searchIds + "&userType=" + userType + "&userId="
									+ ((MyApp) getApplication()).getLoginUser().getUserId());
							HttpURLConnection connection = (HttpURLConnection) url.openConnection();
							connection.connect();

							responseCode = connection.getResponseCode();
							if (responseCode == HttpURLConnection.HTTP_OK) {
								InputStream is = connection.getInputStream();
								byte[] b = new byte[1024 * 10];
								int off = 0, n;
								while (off < b.length && (n = is.read(b, off, b.length - off)) > 0) {
									off += n;
								}
								is.close();

								connection.disconnect();

								String dataStr = new String(b, "utf-8").trim();
								if (dataStr.contains("{") && dataStr.contains("}")) {
									dataStr = dataStr.substring(dataStr.indexOf("{") + 1,
											dataStr.lastIndexOf("}")).trim();
								} else {
									dataStr = dataStr.replace("{", "").replace("}", "").trim();
								}
								// A usable reply must contain both & and ;, otherwise the "no
								// matching users" toast is posted.
								if (dataStr != null && dataStr.trim().length() > 0
										&& dataStr.contains("&") && dataStr.contains(";")) {
									Intent intent = new Intent(SignIn.this, QueryResult.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra("result", dataStr);
									switch (userType) {
									case 1:
										intent.putExtra("searchType", 4);
										break;
									case 2:
										intent.putExtra("searchType", 5);
										break;
									case 3:
										intent.putExtra("searchType", 6);
										break;
									default:
										break;
									}
									intent.putExtra("userIds", ids);
									startActivity(intent);
								} else {
									Message message = myHandler.obtainMessage(0, "没有查找到符合条件的用户信息");
									myHandler.sendMessage(message);
								}

							}
						} catch (IOException e) {
							Message message = myHandler.obtainMessage(0, "读取用户数据发送异常，请检查网络链接是否可用");
							myHandler.sendMessage(message);
						}
					}
				} else {
					Message message = myHandler.obtainMessage(0, "未能找到在此处签到过的用户信息");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}
		}.start();
	}

	/**
	 * Decodes worker results on the Looper it was built with: obj is parsed as a number to pick a
	 * case, and non-numeric text falls to case 4 and is shown as-is. Only obj and arg2 are read;
	 * what and arg1 are not.
	 */
	class MyHandler extends Handler {

		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			if (message != null) {
				int state;
				try {
					state = Integer.parseInt(message.obj.toString());
				} catch (NumberFormatException e) {
					// 文本消息直接显示
					state = 4;
				}
				switch (state) {
				case 0:
					Toast.makeText(SignIn.this, "很抱歉，未能找到当前的GPS位置信息！", Toast.LENGTH_SHORT)
							.show();
					break;
				case 1:
					// arg2 1 marks a message from onSignIn, arg2 0 a plain summary load.
					if (message.arg2 == 1 && signInSuccess) {
						Toast.makeText(SignIn.this, "签到成功！", Toast.LENGTH_SHORT).show();
						if (actId > 0)
							((MyApp) getApplication()).actionIndex = 1;
						// The comment total (result field 8) is refreshed only when a mood was
						// typed, which is also when the field is cleared.
						if (etMood.getText().toString().trim().length() > 0) {
							((TextView) findViewById(R.signin_id.tvReviewTotal)).setText(result
									.split("&")[8] + "条评论");

							etMood.setText("");
						}
						// A count of 1 means this was the user's first sign-in here, so the
						// visitor total in field 6 has grown.
						if (signInCount == 1) {
							((TextView) findViewById(R.signin_id.tvPersonTotal)).setText(result
									.split("&")[6] + "人来过");
						}
					} else if (message.arg2 == 1 && !signInSuccess) {
						Toast.makeText(SignIn.this, "签到失败，请再试一次！", Toast.LENGTH_SHORT).show();
					} else {
						tvLocation.requestFocus();
						// An empty result means no summary was parsed yet, so the sign-in state is
						// reset instead of filling labels.
						if (result.length() <= 0) {
							signInCount = 0;
							signInSuccess = false;
						} else {
							// result is only set from a reply of at least ten fields, so indexes 0
							// to 8 exist here.
							String[] values = result.split("&");
							((TextView) findViewById(R.signin_id.tvPersonTotal)).setText(values[6]
									+ "人来过");
							((TextView) findViewById(R.signin_id.tvFriendsInfo)).setText("好友("
									+ values[0] + ")");
							((TextView) findViewById(R.signin_id.tvFocusInfo)).setText("关注("
									+ values[2] + ")");
							((TextView) findViewById(R.signin_id.tvNormalInfo)).setText("其他("
									+ values[4] + ")");
							((TextView) findViewById(R.signin_id.tvPhotoTotal)).setText(values[7]
									+ "张照片");
							((TextView) findViewById(R.signin_id.tvReviewTotal)).setText(values[8]
									+ "条评论");
						}
					}
					break;
				case 2:
					Toast.makeText(SignIn.this, "很抱歉，服务器发生异常，暂时不能签到！", Toast.LENGTH_SHORT)
							.show();
					break;
				case 3:
					Toast.makeText(SignIn.this, "很抱歉，服务器未繁忙，请再试一次！", Toast.LENGTH_SHORT).show();
					break;
				case 4:
					Toast.makeText(SignIn.this, message.obj.toString(), Toast.LENGTH_LONG).show();
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * 创建菜单选项
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The profile entry is added only for a logged-in user with a positive id.
		if (((MyApp) getApplication()).getLoginUser().getUserId() > 0) {
			menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "个人资料").setIcon(
					getResources().getDrawable(R.drawable.own));
		}

		menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, "系统设置").setIcon(
				getResources().getDrawable(R.drawable.system_set));

		menu.add(Menu.NONE, Menu.FIRST + 2, Menu.NONE, "切换账号").setIcon(
				getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(Menu.NONE, Menu.FIRST + 3, Menu.NONE, "退出程序").setIcon(
				getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 设置操作事件的动作
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST:
			((MyApp) getApplication()).setViewUser(null);

			final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载个人资料...");
			dialog.show();
			new Thread() {
				@Override
				public void run() {
					Intent intent = new Intent(SignIn.this, PersonPage.class);
					startActivity(intent);
					dialog.dismiss();
				}
			}.start();

			break;
		case Menu.FIRST + 1:
			final ProgressDialog s_dialog = ProgressDialog.show(this, "", "正在进入系统设置页面...");
			s_dialog.show();
			new Thread() {
				@Override
				public void run() {
					Intent intent = new Intent(SignIn.this, SystemSetManager.class);
					startActivity(intent);
					s_dialog.dismiss();
				}
			}.start();
			break;
		case Menu.FIRST + 2:
			final ProgressDialog p_dialog = ProgressDialog.show(this, "", "正在切换账号重新登录...");
			p_dialog.show();
			new Thread() {
				@Override
				public void run() {
					// Login is started before RemoveListener and ExitSystem run and this activity
					// finishes.
					Intent intent = new Intent(SignIn.this, Login.class);
					startActivity(intent);
					ApplicationManager.RemoveListener();

					ApplicationManager.ExitSystem();
					p_dialog.dismiss();
					SignIn.this.finish();
				}
			}.start();
			break;
		case Menu.FIRST + 3:
			new AlertDialog.Builder(SignIn.this).setTitle("退出提示").setMessage("确定要退出应用程序?")
					.setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							// If either exit call throws, this activity is finished instead.
							try {
								ApplicationManager.RemoveListener();
								ApplicationManager.ExitSystem();
							} catch (Exception e) {
								SignIn.this.finish();
							}
						}
					}).setNegativeButton("继续使用", null).show();
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
