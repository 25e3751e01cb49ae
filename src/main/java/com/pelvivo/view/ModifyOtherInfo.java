/*
 * Lets the logged-in user edit income, housing, car and body-type choices plus occupation, height
 * and weight, and sends only the changed fields to the server. onCreate binds the widgets and
 * fills them from the user object held by MyApp. getModifyData compares every widget with that
 * same object and builds a comma-separated assignment string, which is empty when nothing differs.
 * That string drives the save button, the back key and both return buttons. Saving runs on a
 * worker thread that reports through MyHandler messages and, on a "true" reply, copies the widget
 * values back into the user object.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.FinalData;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.MyHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ModifyOtherInfo extends Activity {

	/**
	 * Spinner positions are compared directly with the user's stored integer codes and saved as
	 * those codes, so each FinalData array's order has to line up with the codes the server uses.
	 */
	private Spinner spInComeTypes, spHoursTypes, spCarTypes, spFitnessTypes;
	private EditText etWork, etHeight, etWeight;
	/**
	 * Created anew on each save, bound to the looper of the thread that handles the click, so
	 * messages sent from the worker thread are handled there.
	 */
	private MyHandler myHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.otherinfo);
		// LoadView has to run first, because InitView writes into the fields it assigns.
		LoadView();
		InitView();
	}

	/**
	 * LoadView加载控件到对象
	 */
	public void LoadView() {
		this.findViewById(R.modifyOther.tvInComeType).requestFocus();
		spInComeTypes = (Spinner) this
				.findViewById(R.modifyOther.spInComeType);
		spHoursTypes = (Spinner) this.findViewById(R.modifyOther.spHoursType);
		spCarTypes = (Spinner) this.findViewById(R.modifyOther.spCarType);
		spFitnessTypes = (Spinner) this
				.findViewById(R.modifyOther.spFitnessType);
		etWork = (EditText) this.findViewById(R.modifyOther.etWork);
		etHeight = (EditText) this.findViewById(R.modifyOther.etHeight);
		etWeight = (EditText) this.findViewById(R.modifyOther.etWeight);
	}

	/**
	 * InitView初始化View的View显示
	 */
	public void InitView() {
		// Adapters are attached before any setSelection call, since a selection index refers to
		// the adapter's items.
		setSpinnerAdapter(this, FinalData.income_types, spInComeTypes);
		setSpinnerAdapter(this, FinalData.house_types, spHoursTypes);
		setSpinnerAdapter(this, FinalData.cars_types, spCarTypes);
		setSpinnerAdapter(this, FinalData.somatotypes, spFitnessTypes);
		// Each value is read in its own try, so one failing getter only blanks its own field and
		// the rest are still filled.
		try {
			etHeight.setText(String.valueOf(((MyApp) this.getApplication()).getLoginUser()
					.getHeight()));
		} catch (Exception e) {
			etHeight.setText("");
		}
		try {
			etWeight.setText(String.valueOf(((MyApp) this.getApplication()).getLoginUser()
					.getWeight()));
		} catch (Exception e) {
			etWeight.setText("");
		}
		// Every literal "null" is stripped, anywhere in the text: "nullwork" shows as "work".
		// getModifyData applies the same replace, so an untouched field does not count as a
		// change.
		etWork.setText(((MyApp) this.getApplication()).getLoginUser()
				.getOccupation().replace("null", ""));
		try {
			// The stored code is used as the position. If the call throws, the first entry is
			// selected instead.
			spInComeTypes.setSelection(
					((MyApp) this.getApplication()).getLoginUser().getIncome(),
					true);
		} catch (Exception e) {
			spInComeTypes.setSelection(0, true);
		}
		try {
			spHoursTypes.setSelection(
					((MyApp) this.getApplication()).getLoginUser()
							.getHouseType(), true);
		} catch (Exception e) {
			spHoursTypes.setSelection(0, true);
		}
		try {
			spCarTypes.setSelection(
					((MyApp) this.getApplication()).getLoginUser().getCarType(),
					true);
		} catch (Exception e) {
			spCarTypes.setSelection(0, true);
		}
		try {
			spFitnessTypes.setSelection(
					((MyApp) this.getApplication()).getLoginUser()
							.getFitnessType(), true);
		} catch (Exception e) {
			spFitnessTypes.setSelection(0, true);
		}
	}

	/**
	 * 设置Spinner的数据适配器
	 * 
	 * @param context
	 *            上下文，数据，Spinner对象
	 */
	public void setSpinnerAdapter(Context context, String[] data, Spinner spinner) {
		// The closed spinner uses the simple item layout, and the open list uses the dropdown
		// layout set on the next line.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, data);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	/**
	 * 保存修改的个人其它信息，并与服务器同步
	 */
	public void SavePersonOtherInfo(View v) {
		// Besides building the string, this call writes "0" into an empty height or weight field
		// before anything else reads them.
		final String modifyData = getModifyData();
		// An empty result means either that nothing changed or that getModifyData caught an
		// exception. Both cases go to the else branch below.
		if (modifyData.length() > 0) {
			if (ValidateContactInfo()) {
				final ProgressDialog dialog = ProgressDialog.show(this, "",
						"正在保存个人其它信息...");
					dialog.show();
				myHandler = new MyHandler(Looper.myLooper(), ModifyOtherInfo.this);
				new Thread() {
					@Override
					public void run() {
					// A responseCode of -1 means no response yet. For example, two IOExceptions
					// before getResponseCode leave it at -1 with the count at 1 and then 2; a
					// third attempt returning 200 sets it and ends the loop. If the third also
					// fails, the count reaches 3 and the timeout message is sent.
					int connectionCount = 0, responseCode = -1;
					BaseUrl bu = new BaseUrl();
					while (responseCode == -1 && connectionCount < 3) {
							HttpURLConnection connection = null;
							try {
								URL url = new URL(new StringBuilder(String.valueOf(bu.baseUrlStr))
										.append("ModifyUserInfoServlet")
											.toString());
								connection = (HttpURLConnection) url
										.openConnection();
								connection.setDoOutput(true);
								// Counted before connect, so an attempt that fails while
								// connecting still uses up one of the three tries.
								connectionCount++;
								connection.connect();
								// The body is "other&", the user id, "&" and the change string.
								// For example, "other&42& Revenue=2 , height=170" (the change
								// string starts with a space).
								String dataStr = "other&"
									+ ((MyApp) getApplication()).getLoginUser()
											.getUserId() + "&" + modifyData;
							connection.getOutputStream().write(
									dataStr.getBytes("utf-8"));
								connection.getOutputStream().flush();
								connection.getOutputStream().close();
								responseCode = connection.getResponseCode();
								if (responseCode == HttpURLConnection.HTTP_OK) {
								// Only one read of at most 100 bytes is made. Success is any reply
								// whose trimmed text contains "true".
								byte[] b = new byte[100];
									connection.getInputStream().read(b);
									connection.getInputStream().close();
								if (new String(b).trim().contains("true")) {
									Message message = myHandler.obtainMessage(
											0, "修改个人其它信息成功");
									// The success message is queued before the user object is
									// updated, and the screen is closed only after all seven
									// values are copied.
									myHandler.sendMessage(message);
									// 更新到LoginUser对象中
									((MyApp) getApplication())
											.getLoginUser()
											.setIncome(
													spInComeTypes
															.getSelectedItemPosition());
									((MyApp) getApplication())
											.getLoginUser()
											.setHouseType(
													spHoursTypes
															.getSelectedItemPosition());
									((MyApp) getApplication())
											.getLoginUser()
											.setCarType(
													spCarTypes
															.getSelectedItemPosition());
									((MyApp) getApplication())
											.getLoginUser()
											.setFitnessType(
													spFitnessTypes
															.getSelectedItemPosition());
									((MyApp) getApplication())
											.getLoginUser()
											.setOccupation(
													etWork.getText().toString());
									((MyApp) getApplication())
											.getLoginUser()
											.setHeight(
												Integer.parseInt(etHeight
														.getText().toString()));
									((MyApp) getApplication())
											.getLoginUser()
											.setWeight(
												Integer.parseInt(etWeight
														.getText().toString()));
									// Closes the screen once the user object holds the saved
									// values. Height and weight parse here because getModifyData
									// already parsed them, after turning blanks into "0".
									finish();
								} else {
									Message message = myHandler.obtainMessage(
											0, "修改个人其它信息失败，请再试一次");
									myHandler.sendMessage(message);
								}
							} else {
								Message message = myHandler.obtainMessage(
										0, "修改个人其它信息失败，请再试一次");
								myHandler.sendMessage(message);
							}
						} catch (MalformedURLException e) {
								Message message = myHandler
										.obtainMessage(0,
												"提交个人其它信息修改数据失败，请检查网络链接是否可用");
								myHandler.sendMessage(message);
							} catch (IOException e) {
								// a try that got no response code is retried; the timeout message reports the last one
								if (responseCode != -1) {
									Message message = myHandler
											.obtainMessage(0,
													"提交个人其它信息修改数据失败，请检查网络链接是否可用");
									myHandler.sendMessage(message);
								}
							} finally {
								if (connection != null) {
									connection.disconnect();
								}
							}
							// Any attempt that got a response code ends the loop, whether it
							// succeeded or not. Only attempts with no response are retried.
							if (responseCode != -1) {
								break;
							}
						}
						// Reached only when all three attempts ended without a response code.
						if (responseCode == -1 && connectionCount >= 3) {
							Message message = myHandler.obtainMessage(0,
									"请求超时，请再试一次");
							myHandler.sendMessage(message);
						}
						// The progress dialog closes on every exit from the loop, after whichever
						// message was sent.
						dialog.dismiss();
					}
				}.start();
				}
		} else {// 修改什么都没做修改完成直接提醒
			// getModifyData also returns "" when height or weight is not numeric. For example,
			// "abc" makes parseInt throw there, so these checks show an error instead of the
			// success toast.
			try {
				Integer.parseInt(etHeight.getText().toString());
			} catch (NumberFormatException e) {
				Toast.makeText(this, "身高输入有误", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				Integer.parseInt(etWeight.getText().toString());
			} catch (NumberFormatException e) {
				Toast.makeText(this, "体重输入有误", Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(this, "个人其它信息保存成功", Toast.LENGTH_SHORT).show();
			this.finish();
		}
			}

	/**
	 * 返回上一页，判断改动的资料没有提交时要提醒
	 */
	public void ReturnBeforePage(View v) {
		// Nothing is sent here: a non-empty change string only triggers a confirmation dialog. The
		// negative button does nothing, so the dialog closes and the screen stays open.
		if (getModifyData().length() > 0) {
			new AlertDialog.Builder(this)
					.setTitle("修改提示")
					.setMessage("修改的资料尚未提交，确定要离开?")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									ModifyOtherInfo.this.finish();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
								}
							}).show();
		} else {
			this.finish();
		}
	}

	/**
	 * 获得修改了的资料拼成的sql语句
	 */
	public String getModifyData() {
		// Each changed field adds a fragment, with no comma before the first. For example, a
		// changed income of 2 and a changed height of 170 give " Revenue=2 , height=170". Any
		// exception resets the result to "", which callers read as "no changes".
		String updateSql = "";
		// an emptied height or weight is sent as 0
		if (etHeight.getText().toString().trim().length() == 0) etHeight.setText("0");
		if (etWeight.getText().toString().trim().length() == 0) etWeight.setText("0");
		try {
			// Compares the selected position with the stored code and sends the position.
			if (spInComeTypes.getSelectedItemPosition() != ((MyApp) this
					.getApplication()).getLoginUser().getIncome()) {
				updateSql = updateSql + " Revenue="
						+ spInComeTypes.getSelectedItemPosition();
			}
			if (spHoursTypes.getSelectedItemPosition() != ((MyApp) this
					.getApplication()).getLoginUser().getHouseType()) {
				if (updateSql.length() <= 0) {
					updateSql = updateSql + " house="
							+ spHoursTypes.getSelectedItemPosition();
				} else {
					updateSql = updateSql + " , house="
							+ spHoursTypes.getSelectedItemPosition();
				}
			}
			if (spCarTypes.getSelectedItemPosition() != ((MyApp) this
					.getApplication()).getLoginUser().getCarType()) {
				if (updateSql.length() <= 0) {
					updateSql = updateSql + " car="
							+ spCarTypes.getSelectedItemPosition();
				} else {
					updateSql = updateSql + " , car="
							+ spCarTypes.getSelectedItemPosition();
				}
			}
			if (spFitnessTypes.getSelectedItemPosition() != ((MyApp) this
					.getApplication()).getLoginUser().getFitnessType()) {
				if (updateSql.length() <= 0) {
					updateSql = updateSql + " fitness="
							+ spFitnessTypes.getSelectedItemPosition();
				} else {
					updateSql = updateSql + " , fitness="
							+ spFitnessTypes.getSelectedItemPosition();
				}
			}
			// The occupation is wrapped in single quotes, which is why ValidateContactInfo rejects
			// text containing a quote.
			if (!etWork.getText().toString()
					.equals(((MyApp) this.getApplication()).getLoginUser()
							.getOccupation().replace("null", ""))) {
				if (updateSql.length() <= 0) {
					updateSql = updateSql + " Occupation='"
							+ etWork.getText().toString() + "'";
				} else {
					updateSql = updateSql + " , Occupation='"
							+ etWork.getText().toString() + "'";
				}
			}
			// The comparison uses the parsed integer but appends the raw text, so "0170" counts as
			// 170 in the comparison and is sent as "0170".
			if (Integer.parseInt(etHeight.getText().toString()) != ((MyApp) this
					.getApplication()).getLoginUser().getHeight()) {
				if (updateSql.length() <= 0) {
					updateSql = updateSql + " height="
							+ etHeight.getText().toString();
				} else {
					updateSql = updateSql + " , height="
							+ etHeight.getText().toString();
				}
			}
			if (Integer.parseInt(etWeight.getText().toString()) != ((MyApp) this
					.getApplication()).getLoginUser().getWeight()) {
				if (updateSql.length() <= 0) {
					updateSql = updateSql + " weight="
							+ etWeight.getText().toString();
				} else {
					updateSql = updateSql + " , weight="
							+ etWeight.getText().toString();
				}
			}
		} catch (Exception e) {
			updateSql = "";
		}
		return updateSql;
	}

	/**
	 * ValidateContactInfo验证输入是否正确
	 */
	public boolean ValidateContactInfo() {
		// Checks run in order, and only the first failure is shown as a toast. Height must be
		// 0–250 and weight 0–350 (inclusive), and empty text skips a check. This is called only
		// after getModifyData returned text, so both fields already parsed as integers there.
		boolean isCorrect = false;
		if (etWork.getText().toString().length() > 0
				&& etWork.getText().toString().contains("'")) {
			Toast.makeText(this, "MSN账号输入有误，不能包含单引号", Toast.LENGTH_SHORT)
					.show();
		} else if (etHeight.getText().toString().length() > 0
				&& (Integer.parseInt(etHeight.getText().toString()) < 0 || Integer
						.parseInt(etHeight.getText().toString()) > 250)) {
			Toast.makeText(this, "身高输入有误", Toast.LENGTH_SHORT).show();
		} else if (etWeight.getText().toString().length() > 0
				&& (Integer.parseInt(etWeight.getText().toString()) < 0 || Integer
						.parseInt(etWeight.getText().toString()) > 350)) {
			Toast.makeText(this, "体重输入有误", Toast.LENGTH_SHORT).show();
		} else {
			isCorrect = true;
		}
		return isCorrect;
	}

	// 点击系统的后退键时，提示修改未提交的信息
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed in both branches. Leaving depends on the dialog when there are
		// changes, and other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Calling getModifyData can write "0" into an empty height or weight field even if the
			// user then stays on the screen.
			if (getModifyData().length() > 0) {
				new AlertDialog.Builder(ModifyOtherInfo.this)
						.setTitle("修改提示")
						.setMessage("修改的资料尚未提交，确定要离开?")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										ModifyOtherInfo.this.finish();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
									}
								}).show();
			} else {
				ModifyOtherInfo.this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * GoBackToPersonPage返回个人界面，判断改动的资料没有提交时要提醒
	 */
	public void GoBackToPersonPage(View v) {
		// Same check and dialog as ReturnBeforePage: leaves at once when nothing differs,
		// otherwise asks for confirmation first.
		if (getModifyData().length() > 0) {
			new AlertDialog.Builder(this)
					.setTitle("修改提示")
					.setMessage("修改的资料尚未提交，确定要离开?")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									ModifyOtherInfo.this.finish();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
								}
							}).show();
				} else {
					this.finish();
				}
		}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
