/*
 * Lets the logged-in user edit seven contact fields and send only the changed ones to the server.
 * InitView fills the fields from the user held by MyApp. getModifyData compares each field with
 * that user and builds a comma-separated list of column='value' assignments. That list also serves
 * as the unsaved-changes test for the back key and both leave buttons. SavePersonContactInfo
 * validates, posts the list on a worker thread, reports through MyHandler and, on success, copies
 * the field texts into the MyApp user and finishes.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.MyHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModifyContactInfo extends Activity {
	/**
	 * One field per contact value, bound in LoadView; they must be bound before InitView,
	 * getModifyData or ValidateContactInfo run.
	 */
	private EditText etQQ, etMSN, etTelNum, etBlog, etKaixin, etRenren,etMobileNum;
	/**
	 * Created anew for each save on the looper of the thread that calls SavePersonContactInfo, so
	 * messages sent from the worker thread are handled on that thread.
	 */
	private MyHandler myHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modifycontact);
		//载入界面相关组件
		LoadView();
		/**
		 * 初始化界面的显示数据
		 */
		InitView();
	}

	/**
	 * 载入界面组件
	 */
	public void LoadView() {
		// Gives initial focus to the view with id tvQQ rather than to one of the EditText fields.
		findViewById(R.mContactInfo.tvQQ).requestFocus();
		etQQ = (EditText) findViewById(R.mContactInfo.etQQ);
		etMSN = (EditText) findViewById(R.mContactInfo.etMSN);
		etTelNum = (EditText) findViewById(R.mContactInfo.etTelNum);
		etBlog = (EditText) findViewById(R.mContactInfo.etBlog);
		etKaixin = (EditText) findViewById(R.mContactInfo.etkaixin);
		etRenren = (EditText) findViewById(R.mContactInfo.etRenren);
		etMobileNum = (EditText) findViewById(R.mContactInfo.etMobileNum);
	}

	/**
	 * 初始化界面显示数据
	 */
	public void InitView() {
		// replace removes every "null" substring, so a stored "null" shows as empty; getModifyData
		// applies the same replace, so untouched fields compare equal.
		etQQ.setText(((MyApp) getApplication()).getLoginUser().getQQ().replace(
				"null", ""));
		etMSN.setText(((MyApp) getApplication()).getLoginUser().getMSN()
				.replace("null", ""));
		etTelNum.setText(((MyApp) getApplication()).getLoginUser().getPhoneNum()
				.replace("null", ""));
		etBlog.setText(((MyApp) getApplication()).getLoginUser().getBlog()
				.replace("null", ""));
		etKaixin.setText(((MyApp) getApplication()).getLoginUser().getKaixin()
				.replace("null", ""));
		etRenren.setText(((MyApp) getApplication()).getLoginUser().getRenRen()
				.replace("null", ""));
		etMobileNum.setText(((MyApp) getApplication()).getLoginUser().getMobileNum()
				.replace("null", ""));
	}

	/**
	 * 保存个人联系信息
	 */
	public void SavePersonContactInfo(View v) {
		String modifyData=getModifyData();
		// An empty string means no field differs from the stored user, so no request is sent; the
		// page reports success and closes.
		if(modifyData.length()>0){//有修改数据
			if(ValidateContactInfo()){
				final ProgressDialog dialog = ProgressDialog.show(this, "", "正在保存个人联系信息...");
				dialog.show();
				// 启动线程界面提示handler
				myHandler = new MyHandler(Looper.myLooper(),this);
				new Thread() {
					public void run() {
						/** 保存個人信息的程序 */
						String urlStr = null;
						// 连接三次
						int connectNum = 0;
						int responseCode = -1;
						BaseUrl bu=new BaseUrl();
						// Retries only while no response code has been read; at most three
						// attempts.
						while (responseCode == -1 && connectNum < 3) {
							HttpURLConnection uConn = null;
							try {
								connectNum++;
								URL url = null;
								urlStr = bu.baseUrlStr + "ModifyUserInfoServlet";
								url = new URL(urlStr);
								uConn = (HttpURLConnection) url
										.openConnection();
								uConn.setDoOutput(true);
								uConn.connect();
								// Body is "contact&<userId>&<assignments>", e.g. userId 42 with
								// only QQ changed gives "contact&42& QQ='12345'".
								String dataStr ="contact"
										+ "&"
										+ ((MyApp) getApplication()).getLoginUser().getUserId()
										+ "&"+modifyData;
								uConn.getOutputStream().write(
										dataStr.getBytes("utf-8"));
								uConn.getOutputStream().flush();
								uConn.getOutputStream().close();
								responseCode = uConn.getResponseCode();
								if (responseCode == 200) {
									// Only the first 100 bytes of the reply are read; the save
									// counts as done if they contain "true".
									byte[] buffer = new byte[100];
									uConn.getInputStream().read(buffer);
									uConn.getInputStream().close();
									if (new String(buffer).trim().contains("true")) {
										// 修改成功
										Message message = myHandler
												.obtainMessage(0, "修改个人联系信息成功");
										// The local user is updated from the field texts so that
										// getModifyData sees no changes afterwards, then the page
										// closes.
										myHandler.sendMessage(message);
										//同步本地个人资料
										((MyApp) getApplication()).getLoginUser()
												.setQQ(etQQ.getText().toString());
										((MyApp) getApplication()).getLoginUser()
												.setMSN(etMSN.getText().toString());
										((MyApp) getApplication()).getLoginUser()
												.setPhoneNum(
														etTelNum.getText().toString());
										((MyApp) getApplication()).getLoginUser()
										.setBlog(etBlog.getText().toString());
										((MyApp) getApplication()).getLoginUser()
										.setKaiXin(etKaixin.getText().toString());
										((MyApp) getApplication()).getLoginUser()
										.setRenRen(etRenren.getText().toString());
										((MyApp) getApplication()).getLoginUser()
										.setMobileNum(etMobileNum.getText().toString());
										ModifyContactInfo.this.finish();
									} else {
										// 更新数据失败
										Message message = myHandler
												.obtainMessage(0, "修改个人联系信息失败，请再试一次");
										myHandler.sendMessage(message);
									}

								} else {
									// 非200响应，提示保存失败
									Message message = myHandler
											.obtainMessage(0, "修改个人联系信息失败，请再试一次");
									myHandler.sendMessage(message);
								}
							} catch (MalformedURLException e) {
								Message message = myHandler.obtainMessage(0,
										"提交个人联系信息修改数据失败，请检查网络链接是否可用");
								myHandler.sendMessage(message);
							} catch (IOException e) {
								// A response code of -1 means the failure came before any reply,
								// so the loop condition decides whether to try again; a failure
								// after a reply is reported once.
								if (responseCode == -1) {
									// 连接失败，由循环条件决定是否重试
									continue;
								}
								Message message = myHandler.obtainMessage(0,
										"提交个人联系信息修改数据失败，请检查网络链接是否可用");
								myHandler.sendMessage(message);
							} finally {
								if (uConn != null) {
									uConn.disconnect();
								}
							}
							// Every attempt that gets here ends the loop: a reply of any code, a
							// malformed URL, or an I/O error after a reply.
							break;
						}
						// Shown only when all three attempts failed before a reply; a
						// MalformedURLException leaves the loop at connectNum 1 and shows only its
						// own message.
						if (responseCode == -1 && connectNum >= 3) {
							// 连接多次无法连接
							Message message = myHandler.obtainMessage(0,
									"请求超时，请再试一次");
							myHandler.sendMessage(message);
						}
						// Reached on every outcome, so the progress dialog closes whether the save
						// worked or not.
						dialog.dismiss();
					}
				}.start();
			}
		}else{//没有修改数据
			Toast.makeText(ModifyContactInfo.this, "个人联系信息保存成功",
					Toast.LENGTH_SHORT).show();
			ModifyContactInfo.this.finish();
		}
	}

	/**
	 * 返回上一页面，有未提交的修改时先提示
	 */
	public void ReturnBeforePage(View v) {
		// Same confirm-before-leaving rule as onKeyDown and GoBackToPersonPage: finish at once if
		// nothing changed, else ask first.
		if (getModifyData().length() > 0) {
			// 有修改数据，提示
			new AlertDialog.Builder(ModifyContactInfo.this).setTitle("修改提示")
					.setMessage("修改的资料尚未提交，确定要离开?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									ModifyContactInfo.this.finish();
								}
							})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								// Cancel does nothing beyond closing the dialog, so the user stays
								// on the page with the edits intact.
								public void onClick(DialogInterface dialog,
										int which) {
								}
					}).show();
		} else {
			// 没有修改数据
			ModifyContactInfo.this.finish();
		}
	}
	/**
	 * 验证个人联系信息
	 */
	public boolean ValidateContactInfo(){
		// Checks run in order and only the first failure is toasted. QQ must be 5 to 10
		// characters, even when empty: "1234" fails, "12345" passes.
		boolean isCorrect=false;
		if(etQQ.getText().toString().length()>=5&&etQQ.getText().toString().length()<=10){
			// A single quote is refused because getModifyData wraps each value in single quotes.
			if(etMSN.getText().toString().length()>0&&etMSN.getText().toString().contains("'")){
				Toast.makeText(ModifyContactInfo.this,"MSN账号输入有误，不能包含单引号",Toast.LENGTH_SHORT).show();
			}else{
				if(etBlog.getText().toString().length()>0&&etBlog.getText().toString().contains("'")){
					Toast.makeText(ModifyContactInfo.this,"博客地址输入有误，不能包含单引号",Toast.LENGTH_SHORT).show();
				}else{
					// The mobile number is checked only when filled in; an empty field passes.
					if(etMobileNum.getText().toString().length()>0&&!validateMobile(etMobileNum.getText().toString())){
						Toast.makeText(ModifyContactInfo.this,"手机号码输入有误",Toast.LENGTH_SHORT).show();
					}else{
						// 其余字段同样会拼入更新语句，不允许包含单引号
						if(etQQ.getText().toString().contains("'")||etTelNum.getText().toString().contains("'")
								||etKaixin.getText().toString().contains("'")||etRenren.getText().toString().contains("'")){
							Toast.makeText(ModifyContactInfo.this,"联系信息输入有误，不能包含单引号",Toast.LENGTH_SHORT).show();
						}else{
							isCorrect=true;
						}
					}
				}
			}
		}else{
			Toast.makeText(ModifyContactInfo.this,"QQ号码输入有误,有效长度为5~10位",Toast.LENGTH_SHORT).show();
		}
		return isCorrect;
	}
	
	public boolean validateMobile(String mobile){
		 // Optional leading 0, then a prefix 130–139, 150–159 or 187–189, then exactly 8 digits:
		 // "13812345678" matches, "17012345678" does not.
		 Pattern p = Pattern.compile("^0{0,1}(13[0-9]|15[0-9]|153|156|18[7-9])[0-9]{8}$",Pattern.CASE_INSENSITIVE);
		  Matcher m = p.matcher(mobile);
		  return m.matches();
	}
	
	public boolean validateTelNum(String telNum){
		 // Optional area code of 0 plus 2–3 digits and a hyphen, a local part starting 2–9 with
		 // 7–8 digits, and an optional hyphen plus 1–4 digit extension, e.g. "010-62345678-12".
		 Pattern p = Pattern.compile("^(0[0-9]{2,3}\\-)?([2-9][0-9]{6,7})+(\\-[0-9]{1,4})?$",Pattern.CASE_INSENSITIVE);
		  Matcher m = p.matcher(telNum);
		  return m.matches();
	}
	
	/**
	 * 获取修改的数据
	 */
	public String getModifyData() {
		// Builds assignments for changed fields only, in a fixed order. If QQ and Blog changed,
		// the result is " QQ='12345' , Blog='x'"; if nothing changed, it is "".
		String updateSql = "";
		if (!etQQ.getText().toString().equals(
				((MyApp) getApplication()).getLoginUser().getQQ().replace("null",
						""))) {
			updateSql += " QQ='" + etQQ.getText().toString() + "'";
		}
		if (!etMSN.getText().toString().equals(
				((MyApp) getApplication()).getLoginUser().getMSN().replace(
						"null", ""))) {
			// The first changed field gets no leading comma; every later one is prefixed with " ,
			// ".
			if (updateSql.length() <= 0) {
				updateSql += " MSN='" + etMSN.getText().toString() + "'";
			} else {
				updateSql += " , MSN='" + etMSN.getText().toString() + "'";
			}
		}
		if (!etTelNum.getText().toString().equals(
				((MyApp) getApplication()).getLoginUser().getPhoneNum().replace(
						"null", ""))) {
			if (updateSql.length() <= 0) {
				updateSql += " Phone_num='" + etTelNum.getText().toString()
						+ "'";
			} else {
				updateSql += " , Phone_num='" + etTelNum.getText().toString()
						+ "'";
			}
		}
		if (!etBlog.getText().toString().equals(
				((MyApp) getApplication()).getLoginUser().getBlog().replace(
						"null", ""))) {
			if (updateSql.length() <= 0) {
				updateSql += " Blog='" + etBlog.getText().toString() + "'";
			} else {
				updateSql += " , Blog='" + etBlog.getText().toString() + "'";
			}
		}
		if (!etKaixin.getText().toString().equals(
				((MyApp) getApplication()).getLoginUser().getKaixin().replace(
						"null", ""))) {
			if (updateSql.length() <= 0) {
				updateSql += " kaixin='" + etKaixin.getText().toString() + "'";
			} else {
				updateSql += " , kaixin='" + etKaixin.getText().toString() + "'";
			}
		}
		if (!etRenren.getText().toString().equals(
				((MyApp) getApplication()).getLoginUser().getRenRen().replace(
						"null", ""))) {
			if (updateSql.length() <= 0) {
				updateSql += " renren='" + etRenren.getText().toString() + "'";
			} else {
				updateSql += " , renren='" + etRenren.getText().toString() + "'";
			}
		}
		if (!etMobileNum.getText().toString().equals(
				((MyApp) getApplication()).getLoginUser().getMobileNum().replace(
						"null", ""))) {
			if (updateSql.length() <= 0) {
				updateSql += " mobile_num='" + etMobileNum.getText().toString() + "'";
			} else {
				updateSql += " , mobile_num='" + etMobileNum.getText().toString() + "'";
			}
		}
		return updateSql;
	}
	
	/**
	 * 捕获返回按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the activity finishes only through the dialog
		// or the no-change branch; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getModifyData().length() > 0) {
				// 有修改数据，提示
				new AlertDialog.Builder(ModifyContactInfo.this).setTitle("修改提示")
						.setMessage("修改的资料尚未提交，确定要离开?")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										ModifyContactInfo.this.finish();
									}
								}).setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			} else {
				// 没有修改数据
				ModifyContactInfo.this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 返回我的联系信息页面
	 */
	public void GoBackToPersonPage(View v) {
		if (getModifyData().length() > 0) {
			// 有修改数据，提示
			new AlertDialog.Builder(ModifyContactInfo.this).setTitle("修改提示")
					.setMessage("修改的资料尚未提交，确定要离开?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									ModifyContactInfo.this.finish();
								}
							})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
					}).show();

		} else {
			// 没有修改数据
			ModifyContactInfo.this.finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
