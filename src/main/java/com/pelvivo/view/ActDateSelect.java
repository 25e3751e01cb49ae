/*
 * Lets the user pick the start date, end date and registration-deadline date of the activity held
 * in CommonHelper.action, and a time from FinalData.timeZones for each. onCreate binds the views,
 * then InitView fills the spinners and preselects stored values, or defaults taken from the
 * current clock. Tapping a date text opens a DatePicker dialog through SelectDate, which writes
 * the picked date back into that text. Saving happens from SaveActDate or from the "保存" button of
 * the back dialog. Each save path runs ValidateUserInput, copies the six values into the shared
 * CommonHelper.action, and sets the static CommonHelper.hasActDate flag.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.data.FinalData;
import com.pelvivo.tool.CommonHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The selected dates live only as the text of the three TextViews, and the selected times only as
 * the spinner positions. Validation and saving read them back from those widgets.
 */
public class ActDateSelect extends Activity {

	private Spinner spStartTime, spEndTime, spLastAppTime;
	private TextView tvStartDate, tvEndDate, tvLastAppDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_date_select);

		// LoadView must run before InitView, because InitView dereferences the spinner and
		// TextView fields that LoadView assigns.
		LoadView();
		InitView();
	}

	public void LoadView() {
		spStartTime = (Spinner) findViewById(R.create_acitiviy.spStartTime);
		spEndTime = (Spinner) findViewById(R.create_acitiviy.spEndTime);
		spLastAppTime = (Spinner) findViewById(R.create_acitiviy.spLastAppTime);
		tvStartDate = (TextView) findViewById(R.create_acitiviy.tvStartDate);
		tvEndDate = (TextView) findViewById(R.create_acitiviy.tvEndDate);
		tvLastAppDate = (TextView) findViewById(R.create_acitiviy.tvLastAppDate);
	}

	public void InitView() {
		setSpinnerAdapter(FinalData.timeZones, spStartTime);
		setSpinnerAdapter(FinalData.timeZones, spEndTime);
		setSpinnerAdapter(FinalData.timeZones, spLastAppTime);

		// The same Calendar is passed to setSelect and then used for dateStr, so a rolled-over
		// start slot makes the default date text show the next day.
		Calendar c = Calendar.getInstance();
		int startIndex = 0;
		if (CommonHelper.action.getActStartTime().equals("00:00")) {
			startIndex = setSelect(c, c.get(Calendar.HOUR_OF_DAY),
					c.get(Calendar.MINUTE));
		}
		// Calendar.MONTH is zero-based, hence the +1. Months and days are not zero-padded, and the
		// later parsing and splitting accept that form.
		String dateStr = c.get(Calendar.YEAR) + "-"
				+ (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DATE);

		// A stored date equal to the placeholder literal counts as unset, and the view then shows
		// dateStr instead. The end date and deadline below follow the same rule.
		if (!CommonHelper.action.getActStartDate().equals("1971-01-01")) {
			tvStartDate.setText(Html.fromHtml("<u>"
					+ CommonHelper.action.getActStartDate() + "</u>"));
		} else {
			tvStartDate.setText(Html.fromHtml("<u>" + dateStr + "</u>"));
		}

		if (!CommonHelper.action.getActStartTime().equals("00:00")) {
			spStartTime.setSelection(
					selectIndex(CommonHelper.action.getActStartTime()), true);
		} else {
			spStartTime.setSelection(startIndex, true);
		}

		if (!CommonHelper.action.getActEndDate().equals("1971-01-01")) {
			tvEndDate.setText(Html.fromHtml("<u>"
					+ CommonHelper.action.getActEndDate() + "</u>"));
		} else {
			tvEndDate.setText(Html.fromHtml("<u>" + dateStr + "</u>"));
		}

		// The end time uses "23:59" as its unset value, while the start time and deadline use
		// "00:00". When unset, the end spinner is set to a fixed position.
		if (!CommonHelper.action.getActEndTime().equals("23:59")) {
			spEndTime.setSelection(
					selectIndex(CommonHelper.action.getActEndTime()), true);
		} else {
			spEndTime.setSelection(49, true);
		}

		if (!CommonHelper.action.getActLastAppDate().equals("1971-01-01")) {
			tvLastAppDate.setText(Html.fromHtml("<u>"
					+ CommonHelper.action.getActLastAppDate() + "</u>"));
		} else {
			tvLastAppDate.setText(Html.fromHtml("<u>" + dateStr + "</u>"));
		}

		if (!CommonHelper.action.getActLastAppTime().equals("00:00")) {
			spLastAppTime.setSelection(
					selectIndex(CommonHelper.action.getActLastAppTime()), true);
		} else {
			// This calls setSelect again with the same Calendar, which can advance it a further
			// day. dateStr was already built, so the date texts are not affected.
			spLastAppTime.setSelection(
					setSelect(c, c.get(Calendar.HOUR_OF_DAY),
							c.get(Calendar.MINUTE)), true);
		}
	}

	/**
	 * Each spinner gets its own adapter over the same shared array.
	 */
	private void setSpinnerAdapter(String[] datas, Spinner spinner) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, datas);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	/*
	 * 根据当前时间计算下一个半点时间在时间列表中的位置
	 */
	private int setSelect(Calendar c, int hour, int minute) {
		// The result is the next half-hour slot as text. For 14:10, minute/30 is 0, giving
		// "14:30". For 14:45, minute/30 is 1, giving "15:00". The hour is not zero-padded, so the
		// string must match a list entry exactly, or the index stays at 0.
		String str = hour + ":";
		if (minute / 30 > 0) {
			if (hour <= 22) {
				hour = hour + 1;
				str = hour + ":00";
			} else {
				// From 23:30 on, the slot wraps to "00:00" and the caller's Calendar moves one day
				// forward. InitView builds its date text after the start-time call.
				str = "00:00";
				c.add(Calendar.DATE, 1);
			}
		} else {
			str = str + "30";
		}

		int index = 0;
		for (int i = 0; i <= FinalData.timeZones.length - 1; i++) {
			if (str.equals(FinalData.timeZones[i])) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * This is a linear search for an exact string match. A stored time that is not in the list
	 * selects position 0, not an error.
	 */
	private int selectIndex(String str) {
		int index = 0;
		for (int i = 0; i <= FinalData.timeZones.length - 1; i++) {
			if (str.equals(FinalData.timeZones[i])) {
				index = i;
				break;
			}
		}
		return index;
	}

	/*
	 * 选择活动的开始日期
	 */
	public void SelectStartDate(View v) {
		String[] date;
		// getText() returns the plain characters without the underline markup, so splitting on "-"
		// yields year, month and day. The month is decremented because DatePicker months are
		// zero-based.
		date = tvStartDate.getText().toString().split("-");
		SelectDate(0, Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1,
				Integer.parseInt(date[2]));
	}

	/*
	 * 选择活动的结束日期
	 */
	public void SelectEndDate(View v) {
		String[] date;
		date = tvEndDate.getText().toString().split("-");
		SelectDate(1, Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1,
				Integer.parseInt(date[2]));
	}

	/*
	 * 选择活动的截至报名日期
	 */
	public void SelectLastAppDate(View v) {
		String[] date;
		date = tvLastAppDate.getText().toString().split("-");
		SelectDate(2, Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1,
				Integer.parseInt(date[2]));
	}

	/**
	 * flag picks the target view: 0 is the start date, 1 the end date, 2 the registration
	 * deadline, and any other value changes nothing. A new dialog and DatePicker are inflated on
	 * each call, and init gets no change listener. The picked date is therefore read only when the
	 * positive button is pressed, and cancelling leaves the text untouched.
	 */
	public void SelectDate(final int flag, int year, int month, int day) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.date, null);

		final DatePicker dpSelect = (DatePicker) layout
				.findViewById(R.id.dpStart);
		dpSelect.init(year, month, day, null);

		new AlertDialog.Builder(this).setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						try {
							String dateStr;
							// The text is rebuilt in the same unpadded year-month-day form that
							// InitView uses, so the SelectXxxDate methods can split it again.
							dateStr = dpSelect.getYear() + "-"
									+ (dpSelect.getMonth() + 1) + "-"
									+ dpSelect.getDayOfMonth();
							switch (flag) {
							case 0:
								tvStartDate.setText(Html.fromHtml("<u>"
										+ dateStr + "</u>"));
								break;
							case 1:
								tvEndDate.setText(Html.fromHtml("<u>" + dateStr
										+ "</u>"));
								break;
							case 2:
								tvLastAppDate.setText(Html.fromHtml("<u>"
										+ dateStr + "</u>"));
								break;
							default:
								break;
							}
						} catch (Exception ex) {
							Toast.makeText(ActDateSelect.this, ex.getMessage(),
									Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	/*
	 * 验证用户输入的日期，如果用户选择的活动的开始时间早于当前时间，结束时间早于当前时间
	 * ，开始时间晚于结束时间，截止报名时间早于当前时间，截止报名时间晚于开始时间 ，提示用户
	 */
	public boolean ValidateUserInput() {
		// The checks run in order, and only the first failing one shows a toast. A spinner at
		// position 0 is read as "00:00", or "23:59" for the end time, which matches what the save
		// paths store. The start time must be strictly after now (<= 0 fails) and strictly before
		// the end (>= 0 fails). The deadline may equal now (only < 0 fails). The deadline may also
		// equal the start, since only a start earlier than the deadline fails.
		boolean isTrue = false;
		// 如果用户选择的活动的开始时间早于当前时间
		if (compare_currDate(tvStartDate.getText().toString()
				+ " "
				+ ((spStartTime.getSelectedItemPosition() == 0) ? "00:00"
						: spStartTime.getSelectedItem().toString())) <= 0) {
			Toast.makeText(ActDateSelect.this, "活动开始时间不能早于当前时间",
					Toast.LENGTH_SHORT).show();
		} else if (compare_currDate(tvEndDate.getText().toString()
				+ " "
				+ ((spEndTime.getSelectedItemPosition() == 0) ? "23:59"
						: spEndTime.getSelectedItem().toString())) <= 0) {
			// 如果用户选择的活动的结束时间早于当前时间
			Toast.makeText(ActDateSelect.this, "活动结束时间不能早于当前时间",
					Toast.LENGTH_SHORT).show();
		} else if (compare_date(
				tvStartDate.getText()
						+ " "
						+ ((spStartTime.getSelectedItemPosition() == 0) ? "00:00"
								: spStartTime.getSelectedItem().toString()),
				tvEndDate.getText()
						+ " "
						+ ((spEndTime.getSelectedItemPosition() == 0) ? "23:59"
								: spEndTime.getSelectedItem().toString())) >= 0) {
			// 如果用户选择的活动的开始时间晚于结束时间
			Toast.makeText(ActDateSelect.this, "活动的结束时间不能早于活动开始时间",
					Toast.LENGTH_LONG).show();
		} else if (compare_currDate(tvLastAppDate.getText().toString()
				+ " "
				+ ((spLastAppTime.getSelectedItemPosition() == 0) ? "00:00"
						: spLastAppTime.getSelectedItem().toString())) < 0) {
			// 如果用户选择的活动的截止报名时间早于当前时间
			Toast.makeText(ActDateSelect.this, "活动的截止报名时间不能早于当前时间",
					Toast.LENGTH_SHORT).show();
		} else if (compare_date(
				tvStartDate.getText()
						+ " "
						+ ((spStartTime.getSelectedItemPosition() == 0) ? "00:00"
								: spStartTime.getSelectedItem().toString()),
				tvLastAppDate.getText()
						+ " "
						+ ((spLastAppTime.getSelectedItemPosition() == 0) ? "00:00"
								: spLastAppTime.getSelectedItem().toString())) < 0) {
			// 如果用户选择的活动的截至时间晚于开始时间
			Toast.makeText(ActDateSelect.this, "活动的截止报名时间不能晚于活动开始时间",
					Toast.LENGTH_LONG).show();
		} else {
			isTrue = true;
		}

		return isTrue;
	}

	/*
	 * 用于比较日期
	 */
	private int compare_date(String DATE1, String DATE2) {
		// It returns 1, -1 or 0 by comparing the parsed millisecond times. A parse failure is
		// printed and also yields 0, so to ValidateUserInput it looks like equal times.
		int i = 0;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			// Each branch parses both strings again. The result is the same, because the pattern
			// has no seconds or zone fields.
			if (df.parse(DATE1).getTime() > df.parse(DATE2).getTime()) {
				i = 1;
			} else if (df.parse(DATE1).getTime() < df.parse(DATE2).getTime()) {
				i = -1;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return i;
	}

	/*
	 * 用于比较指定日期和当前时间
	 */
	private int compare_currDate(String dateStr) {
		int result = 0;
		// The parsed text has minute precision, but the current time carries seconds and
		// milliseconds. A result of 0 therefore occurs mostly on a parse failure, which makes the
		// start-time check fail.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Calendar calendar = Calendar.getInstance();
		try {
			if (df.parse(dateStr).getTime() > calendar.getTime().getTime()) {
				result = 1;
			} else if (df.parse(dateStr).getTime() < calendar.getTime()
					.getTime()) {
				result = -1;
			} else {
				result = 0;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/*
	 * 返回上一界面
	 */
	public void GoBackToCreateAct(View v) {
		// "确定" discards the edits and finishes. "保存" runs the same validate-then-copy steps as
		// SaveActDate.
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("活动时间尚未保存，确定不保存活动时间?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton("保存", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// When validation fails, the toast from ValidateUserInput is shown, the
						// dialog closes, and the activity stays open for correction.
						if (ValidateUserInput() == true) {
							CommonHelper.action.setActStartDate(tvStartDate
									.getText().toString());
							CommonHelper.action.setActEndDate(tvEndDate
									.getText().toString());
							CommonHelper.action.setActLastAppDate(tvLastAppDate
									.getText().toString());
							CommonHelper.action
									.setActStartTime((spStartTime
											.getSelectedItemPosition() == 0) ? "00:00"
											: spStartTime
													.getSelectedItem()
													.toString());
							CommonHelper.action.setActEndTime((spEndTime
									.getSelectedItemPosition() == 0) ? "23:59"
									: spEndTime.getSelectedItem().toString());
							CommonHelper.action
									.setActLastAppTime((spLastAppTime
											.getSelectedItemPosition() == 0) ? "00:00"
											: spLastAppTime
													.getSelectedItem()
													.toString());

							// hasActDate is static shared state. Other screens can read it to tell
							// whether a valid date set was saved.
							CommonHelper.hasActDate = true;

							finish();
						} else {
							CommonHelper.hasActDate = false;
						}
					}
				}).show();
	}

	/*
	 * 保存活动的时间到CommonHelper类的上下文
	 */
	public void SaveActDate(View v) {
		// A spinner at position 0 is stored as "00:00", or "23:59" for the end time as validated. hasActDate records
		// whether the last save attempt passed validation, and the activity finishes only on
		// success.
		if (ValidateUserInput() == true) {
			CommonHelper.action.setActStartDate(tvStartDate.getText()
					.toString());
			CommonHelper.action
					.setActEndDate(tvEndDate.getText().toString());
			CommonHelper.action.setActLastAppDate(tvLastAppDate.getText()
					.toString());
			CommonHelper.action.setActStartTime((spStartTime
					.getSelectedItemPosition() == 0) ? "00:00" : spStartTime
					.getSelectedItem().toString());
			CommonHelper.action.setActEndTime((spEndTime
					.getSelectedItemPosition() == 0) ? "23:59" : spEndTime
					.getSelectedItem().toString());
			CommonHelper.action
					.setActLastAppTime((spLastAppTime
							.getSelectedItemPosition() == 0) ? "00:00"
							: spLastAppTime.getSelectedItem().toString());

			CommonHelper.hasActDate = true;

			finish();
		} else {
			CommonHelper.hasActDate = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK shows the same discard-or-save dialog as GoBackToCreateAct and returns false. The
		// case falls through to default. Every other key returns super.onKeyDown's result.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		boolean isHandler = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			isHandler = false;
			// The activity stays open behind this dialog until one of its buttons calls finish().
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("活动时间尚未保存，确定不保存活动时间?")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							})
					.setNegativeButton("保存",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (ValidateUserInput() == true) {
										CommonHelper.action
												.setActStartDate(tvStartDate
														.getText().toString());
										CommonHelper.action.setActEndDate(tvEndDate
												.getText().toString());
										CommonHelper.action
												.setActLastAppDate(tvLastAppDate
														.getText().toString());
										CommonHelper.action
												.setActStartTime((spStartTime
														.getSelectedItemPosition() == 0) ? "00:00"
														: spStartTime
																.getSelectedItem()
																.toString());
										CommonHelper.action
												.setActEndTime((spEndTime
														.getSelectedItemPosition() == 0) ? "23:59"
														: spEndTime.getSelectedItem()
																.toString());
										CommonHelper.action
												.setActLastAppTime((spLastAppTime
														.getSelectedItemPosition() == 0) ? "00:00"
														: spLastAppTime
																.getSelectedItem()
																.toString());

										CommonHelper.hasActDate = true;

										finish();
									} else {
										CommonHelper.hasActDate = false;
									}
								}
							}).show();
		default:
			break;
		}
		return isHandler;
	}
}
