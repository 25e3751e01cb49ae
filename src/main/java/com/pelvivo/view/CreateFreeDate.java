/*
 * Lets the user pick a start and end date and time for a free period, check them and send them to
 * a server. The two date text views hold underlined "year-month-day" text and the two spinners
 * list FinalData.timeZones; validation, the request body and the result intent all read the choice
 * back from these same four views. Submitting runs the HTTP request on a worker thread, which
 * reports outcomes as what=0 text messages on myHandler. After a "success" reply it sets result
 * code 200 with extras describing the period and finishes.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.FinalData;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.CalendarKit;
import com.pelvivo.tool.MyHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CreateFreeDate extends Activity {

	/**
	 * Dates are written as year-month-day with no zero padding and are parsed back both by
	 * splitting on "-" and with the "yyyy-MM-dd" patterns below.
	 */
	private TextView tvStartDate, tvEndDate;
	/**
	 * Both spinners use the same timeZones array; position 0 is never sent as its own label but as
	 * "00:00" for the start and "23:59" for the end.
	 */
	private Spinner spStartTime, spEndTime;
	/**
	 * Created anew on every submit, on the looper of the thread that handles the click, so the
	 * worker thread's messages are handled there.
	 */
	private MyHandler myHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_free_date);
		LoadView();
		InitView();
	}

	/**
	 * 初始化界面组件
	 */
	public void LoadView() {
		spStartTime = (Spinner) findViewById(R.create_free_date_id.spStartTime);
		spEndTime = (Spinner) findViewById(R.create_free_date_id.spEndTime);

		tvStartDate = (TextView) findViewById(R.create_free_date_id.tvStartDate);
		tvEndDate = (TextView) findViewById(R.create_free_date_id.tvEndDate);
	}

	/**
	 * 初始化组件状态
	 */
	public void InitView() {
		setSpinnerAdapter(FinalData.timeZones, spStartTime); // 初始化活动开始时间
		setSpinnerAdapter(FinalData.timeZones, spEndTime); // 初始化活动结束时间
		Calendar c = Calendar.getInstance();
		// Pre-selects the start slot from the current time; the end spinner instead gets a fixed
		// index that ignores the clock.
		setSelect(c, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		spEndTime.setSelection(49, true);
	}

	/**
	 * Rounds the time up to the next half-hour label and shows the date in both date views.
	 * Examples: 14:10 gives "14:30"; 14:45 gives "15:00"; 23:40 gives "00:00" and moves c to the
	 * next day. The hour is not zero-padded, so the label is matched by exact string, and if no
	 * entry matches, the start spinner keeps its position.
	 */
	private void setSelect(Calendar c, int hour, int minute)
	{
		String str = "";
		// 设置当前日期和当前时间
		str = hour + ":";
		if (minute / 30 > 0) {
			if (hour <= 22) {
				str = (hour + 1) + ":00";
			} else {
				str = "00:00";
				c.add(Calendar.DATE, 1); // 跨天显示
			}
		} else {
			str += "30";
		}
		// c may already be advanced by a day here, so both date views show that next day after a
		// rollover.
		String dateStr = c.get(Calendar.YEAR) + "-"
				+ (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DATE);
		tvStartDate.setText(Html.fromHtml("<u>" + dateStr + "</u>"));
		tvEndDate.setText(Html.fromHtml("<u>" + dateStr + "</u>"));

		for (int i = 0; i <= FinalData.timeZones.length - 1; i++) {
			if (str.equals(FinalData.timeZones[i])) {
				spStartTime.setSelection(i, true);
				break;
			}
		}
	}
	/**
	 * 设置spinner控件的适配器（用于设置spinner控件数据源）
	 * @param datas-(数据源)
	 * @param spinner-(spinner控件)
	 */
	public void setSpinnerAdapter(String[] datas, Spinner spinner) {
		//传入上下文（当前Activity类），数据源都是使用string类型,系统调用了系统自带的spinner
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, datas);
		// 系统风格
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 将adapter 添加到spinner中
		spinner.setAdapter(adapter);
	}

	/**
	 * 选择开始时间
	 * 
	 * @param v
	 */
	public void SelectStartDate(View v) {
		// getText() holds the plain text without the underline tags, so splitting "y-m-d" gives
		// year, 1-based month and day; the month is shifted to the 0-based value that DatePicker
		// expects.
		String values[] = tvStartDate.getText().toString().split("-");
		SelectDate(0, Integer.parseInt(values[0]),
				Integer.parseInt(values[1]) - 1, Integer.parseInt(values[2]));
	}

	/**
	 * 选择结束时间
	 * 
	 * @param v
	 */
	public void SelectEndDate(View v) {
		String values[] = tvEndDate.getText().toString().split("-");
		SelectDate(1, Integer.parseInt(values[0]),
				Integer.parseInt(values[1]) - 1, Integer.parseInt(values[2]));
	}

	/**
	 * 时间选择控件
	 * 
	 * @param flag
	 *            （控件标识符）
	 * @param year
	 *            （年）
	 * @param month
	 *            （月）
	 * @param day
	 *            （日）
	 */
	public void SelectDate(final int flag, int year, int month, int day) {
		// 加载日期选择布局
		View view = getLayoutInflater().inflate(R.layout.date, null);
		// The picker starts at the date already shown; no change listener is attached, so only the
		// OK button writes the result.
		final DatePicker dpSelect = (DatePicker) view.findViewById(R.id.dpStart);
		dpSelect.init(year, month, day, null); // 初始化控件，绑定传入的日期
		new AlertDialog.Builder(CreateFreeDate.this)
				.setView(view)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									// DatePicker months are 0-based, so 1 is added to keep the
									// displayed format the same as setSelect's.
									String dateStr = dpSelect.getYear() + "-"
											+ (dpSelect.getMonth() + 1) + "-"
											+ dpSelect.getDayOfMonth();
									// flag 0 writes the start date view and flag 1 the end view;
									// any other value changes nothing.
									switch (flag) {
									case 0:
										tvStartDate.setText(Html
												.fromHtml("<u>" + dateStr
														+ "</u>"));
										break;
									case 1:
										tvEndDate.setText(Html.fromHtml("<u>"
												+ dateStr + "</u>"));
										break;
									}
								} catch (Exception e) {
									Toast.makeText(
											CreateFreeDate.this,
											e.getMessage(),
											Toast.LENGTH_SHORT).show();
								}
							}
						}).setNegativeButton("取消", null).show();
	}

	/**
	 * 创建空闲日历
	 * 
	 * @param v
	 */
	public void CreateNewFreeDate(View v) {
		// Nothing is sent unless every check in ValidateUserInput passes; that method shows its
		// own toast on failure.
		if (ValidateUserInput()) {
			final ProgressDialog dialog = ProgressDialog.show(this, "",
				"正在创建空闲日历,请稍候...");
			dialog.show();
			myHandler = new MyHandler(Looper.myLooper(), this);
			Thread thread = new Thread() { // 在子线程中发送请求
				public void run() {
					CreateFreeDateRecord();
					dialog.dismiss();
				}
			};
			thread.start(); // 启动线程
		}
	}

	/**
	 * 创建空闲日历记录（发送创建活动请求）
	 */
	private void CreateFreeDateRecord() {
		// Payload format is "userId&startDate startTime&endDate endTime", with position 0 replaced
		// as described for the spinners.
		int connectionCount = 0; // 设置请求“超时”计数标记
		int responseCode = -1;
		// 用户ID&开始日期 开始时间&结束日期 结束时间
	    String out_data = ((MyApp)getApplication()).getLoginUser().getUserId()+"&"
				+ (tvStartDate.getText()) + " " 
				+ ((spStartTime.getSelectedItemPosition() == 0) ? "00:00"
						: spStartTime.getSelectedItem().toString())+"&"
				+ (tvEndDate.getText()) + " " 
				+ ((spEndTime.getSelectedItemPosition() == 0) ? "23:59"
						: spEndTime.getSelectedItem().toString());
		BaseUrl bu = new BaseUrl(); // 加载Servlet服务基本地址包含路径
		// A new connection is tried only while no response code has been obtained, up to three
		// attempts in all.
		while (responseCode == -1 && connectionCount < 3) { //“超时”次数控制为3次
			HttpURLConnection connection = null;
			try {
				connectionCount++;
				URL url = new URL(bu.baseUrlStr+"FreeDateServlet");
				connection = (HttpURLConnection) url
						.openConnection(); // 打开链接对象
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.connect();
				// 获取向服务器写数据流
				OutputStream os = connection.getOutputStream();
				os.write(out_data.getBytes("utf-8"));
				os.flush();
				os.close();
				// 获取服务器返回信息
				responseCode = connection.getResponseCode();
				// A response code other than 200 ends the loop with a single failure message and
				// no retry.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream is = connection.getInputStream(); // 获取网络输入流
					// Only one read of at most 1024 bytes is made; trimming removes the unused
					// zero bytes after decoding, and the reply is matched by substring.
					byte b[] = new byte[1024];
					is.read(b);
					is.close();
					String data = new String(b, "utf-8");
					data = data.trim();
					if(data.length()>0)
					{
						// 返回含success表示创建成功，含exists表示与其他空闲日历重复相交
						if(data.contains("success")){
							Message message = myHandler.obtainMessage(0, "创建空闲日历成功");
							myHandler.sendMessage(message);
							//创建空闲日历后的界面操作
							boolean isSameDay = tvStartDate.getText().toString().equals(tvEndDate.getText().toString());
							Intent intent = new Intent();
							intent.putExtra("startDate", tvStartDate.getText().toString().replace("-", "/"));
							intent.putExtra("startDate_DayOfWeek", getDayOfWeekByDate(tvStartDate.getText().toString()));
							// For a single day, "timeZone" holds the time range, e.g. labels a and
							// b give "a - b"; across days it holds the end date with "/"
							// separators instead.
							intent.putExtra("timeZone", !isSameDay ? tvEndDate.getText().toString().replace("-", "/") : (spStartTime.getSelectedItemPosition() == 0 ? "00:00"
											: spStartTime.getSelectedItem().toString())
									+ " - "
									+ (spEndTime.getSelectedItemPosition() == 0 ? "23:59"
											: spEndTime.getSelectedItem().toString()));
							intent.putExtra("endDate_DayOfWeek", getDayOfWeekByDate(tvEndDate.getText().toString()));
							intent.putExtra("haved", 0); //是否为“已安排”
							intent.putExtra("sameday", isSameDay ? 1 : 0); //是否时间为同一天
							// The caller receives code 200 together with these extras.
							setResult(200, intent);
							finish();
						}else if(data.contains("exists")){
							Message message = myHandler.obtainMessage(0, "当前空闲时间区域同空闲日历记录发生重复交叉，请重新选择空闲日历起始时间");
							myHandler.sendMessage(message);
						}else{
							Message message = myHandler.obtainMessage(0, "创建失败，请再试一次");
							myHandler.sendMessage(message);
						}
					}else{
						Message message = myHandler.obtainMessage(0, "创建失败，请再试一次");
						myHandler.sendMessage(message);
					}
				} else {
					Message message = myHandler.obtainMessage(0, "创建失败，请再试一次");
					myHandler.sendMessage(message);
				}
			} catch (MalformedURLException e) {
				Message message = myHandler.obtainMessage(0, "网络连接地址不正确，请检查网络链接是否正常");
				myHandler.sendMessage(message);
			} catch (IOException e) {
				// a try that got no response code is retried; the timeout message reports the last one
				if (responseCode != -1) {
					Message message = myHandler.obtainMessage(0, "读取数据发生异常，请检查网络链接是否正常");
					myHandler.sendMessage(message);
				}
			} finally {
				// Each attempt disconnects its own connection, whether it succeeded or threw.
				if (connection != null) {
					connection.disconnect();
				}
			}
			// This break ends the loop once the server has answered with a response code.
			if (responseCode != -1) break;
		}
		// Reached with -1 only when all three attempts ended without any response code.
		if(responseCode == -1 && connectionCount >= 3)
		{
			Message message = myHandler.obtainMessage(0, "请求超时，请稍后再试");
			myHandler.sendMessage(message);
		}
	}

	/*
	 * 返回日期字符串（xxxx-xx-xx）属于星期几
	 */
	private String getDayOfWeekByDate(String dateStr) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String result = ""; //用来存放“星期几”
		try {
			Date date = sdf.parse(dateStr); // 把字符串转化为日期
			result = FinalData.weekStrs[date.getDay()];
		} catch (ParseException e) {
		} 
		return result;		
	}

	/**
	 * 输入验证
	 * 
	 * @return
	 */
	public boolean ValidateUserInput() {
		boolean isTrue = false; //默认输入不合法
		//活动起始日期验证
		if (!ValidateDate(tvStartDate.getText().toString())) {
			Toast.makeText(this, "请选择活动的开始时间", Toast.LENGTH_SHORT).show();
		} 
		//判断开始时间是否早于当前时间
		else if (compare_currDate(tvStartDate.getText().toString()
				+ " "
				+ ((spStartTime.getSelectedItemPosition() == 0) ? "00:00"
						: spStartTime.getSelectedItem().toString()))<=0) {
			Toast.makeText(this, "开始时间不能早于当前时间", Toast.LENGTH_SHORT).show();
		} 
		//活动结束日期验证
		else if (!ValidateDate(tvEndDate.getText().toString())) {
			Toast.makeText(this, "请选择活动的结束时间", Toast.LENGTH_SHORT).show();
		} 
		//判断结束时间是否早于当前时间
		else if(compare_currDate(tvEndDate.getText().toString()
				+ " "
				+ ((spEndTime.getSelectedItemPosition() == 0) ? "23:59"
						: spEndTime.getSelectedItem().toString()))<=0)
		{
			Toast.makeText(this, "活动结束时间不能早于当前时间", Toast.LENGTH_SHORT).show();
		}
		//活动起始时间，结束时间互动时验证
		else if (compare_date(tvStartDate.getText() + " "
				+ ((spStartTime.getSelectedItemPosition() == 0) ? "00:00"
						: spStartTime.getSelectedItem().toString()),tvEndDate.getText()
						+ " "
						+ ((spEndTime.getSelectedItemPosition() == 0) ? "23:59"
								: spEndTime.getSelectedItem().toString())) >= 0) {
			Toast.makeText(this, "活动的结束时间不能早于活动开始时间", Toast.LENGTH_LONG).show();
		}else {
			isTrue = true; //验证合法
		}
		return isTrue;
	}

	/**
	 * 时间合理性验证，只能验证格式如xxxx-xx-xx的字符串
	 * 
	 * @param dateStr
	 * @return 
	 */
	public boolean ValidateDate(String dateStr) {
		boolean isTrue = false;
		try {
			isTrue = CalendarKit.isLagelDateOfString(dateStr);
		} catch (Exception e) {

		}
		return isTrue;
	}

	/**
	 * 时间比较,只能比较精度为分钟的时间数据类型
	 * 
	 * @param DATE1
	 * @param DATE2
	 * @return
	 */
	public int compare_date(String DATE1, String DATE2) {
		int i = 0;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			Date dt1 = df.parse(DATE1);
			Date dt2 = df.parse(DATE2);
			if (dt1.getTime() > dt2.getTime()) {
				i = 1;
			} else if (dt1.getTime() < dt2.getTime()) {
				i = -1;
			} else {
				i = 0;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return i;
	}
	/**
	 * 当前时间与字符串时间的时间比较,只能比较精度为分钟的时间数据类型
	 * 
	 * @param dateStr
	 * @return
	 */
	public int compare_currDate(String dateStr) {
		int i = 0;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Calendar calendar = Calendar.getInstance();
		try{
			if(df.parse(dateStr).getTime() > calendar.getTime().getTime()){
				i = 1;
			}else if(df.parse(dateStr).getTime() < calendar.getTime().getTime()){
				i = -1;
			}
			else {
				i = 0;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return i;
	}

	/**
	 * 取消创建活动
	 * 
	 * @param v
	 */
	public void CancelCreateFreeDate(View v) {
		new AlertDialog.Builder(this).setMessage("正在创建空闲日历，确定要离开吗?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	/**
	 * 返回“空闲日历管理”
	 * 
	 * @param v
	 */
	public void GoBackToFreeDateManager(View v) {
		new AlertDialog.Builder(this).setMessage("正在创建空闲日历，确定要离开吗?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back shows the leave confirmation, and returning true consumes the key so the activity
		// is not closed at once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setMessage("正在创建空闲日历，确定要离开吗?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();
			return true;
		}
		// Only Back is consumed here; every other key goes to the default handling.
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
