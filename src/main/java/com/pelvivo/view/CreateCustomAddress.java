/*
 * Provides a screen for creating a custom check-in location: the user enters a name, an address
 * and a phone number and picks a type, while the coordinates come from the "longi" and "lati"
 * extras of the launching intent. Submitting validates the input, then a background thread posts
 * the fields to the server's InsertNewAddress endpoint and makes up to three attempts when no
 * response code is obtained. On a "success" reply the activity returns result code 200 with the
 * entered values. Other outcomes are sent as string messages to a MyHandler. The cancel button,
 * the back button and the hardware back key all share one discard confirmation.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.FinalData;
import com.pelvivo.tool.MyHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 创建自定义签到地点
 *
 */
public class CreateCustomAddress extends Activity {
	
	/**
	 * Created again on each submit; the worker thread sends it messages with what 0 and a
	 * user-facing string.
	 */
	private MyHandler myHandler;
	
	private EditText etLocationName,etLocationAddr,etLocationPhoneNum;
	
	private Spinner spLocationTypes;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_custom_address);
		// InstanceView must run before InitView, which sets the adapter on the spinner looked up
		// here.
		InstanceView();
		InitView();
	}
	
	/**
	 * 初始化控件
	 */
	private void InstanceView(){
		
		etLocationName = (EditText) findViewById(R.create_custom_address_id.etLocationName);
		
		etLocationAddr = (EditText) findViewById(R.create_custom_address_id.etLocationAddr);
		
		etLocationPhoneNum = (EditText) findViewById(R.create_custom_address_id.etLocationPhoneNum);
		
		spLocationTypes = (Spinner) findViewById(R.create_custom_address_id.spLocationTypes);
	}
	
	/**
	 * 初始化界面元素
	 */
	private void InitView(){
		// The first entry of the type list stands for "nothing chosen": ValidateUserInput rejects
		// position 0, and the posted type is the position minus one.
		ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, FinalData.locationTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spLocationTypes.setAdapter(adapter);
	}
	
	/**
	 * 检测用户输入的数据是否合法
	 * 
	 * @return 用户输入合法返回true,输入非法返回false
	 */
	private boolean ValidateUserInput(){
		// Checks run in order and only the first failure is shown, with lengths measured after
		// trimming. The name must be 1 to 50 characters, the address up to 255 and the phone up to
		// 15, and a type other than position 0 is required.
		boolean isCorrect = false;
		if(etLocationName.getText().toString().trim().length() <=  0){
			Toast.makeText(CreateCustomAddress.this, "地点名称不能为空", Toast.LENGTH_LONG).show();
		}else if(etLocationName.getText().toString().trim().length() > 50){
			Toast.makeText(CreateCustomAddress.this, "地点名称不能超过50个字符", Toast.LENGTH_LONG).show();
		}else if(etLocationAddr.getText().toString().trim().length() > 255){
			Toast.makeText(CreateCustomAddress.this, "地点详细地址不能超过255个字符", Toast.LENGTH_LONG).show();
		}else if(spLocationTypes.getSelectedItemPosition() == 0){
			Toast.makeText(CreateCustomAddress.this, "请选择地点类型", Toast.LENGTH_LONG).show();
		}else if(etLocationPhoneNum.getText().toString().trim().length() > 15){
			Toast.makeText(CreateCustomAddress.this, "地点联系电话不能超过15个字符", Toast.LENGTH_LONG).show();
		}else{
			isCorrect = true;
		}
		return isCorrect;
	}
	
	/**
	 * 提交所添加的自定义地点
	 * 
	 * @param v
	 */
	public void SubmitCustomAddress(View v){
		if(ValidateUserInput()){
			
			final ProgressDialog dialog = ProgressDialog.show(CreateCustomAddress.this, 
					"",
					"正在提交数据,请稍候...");
			dialog.show();
			// Looper.myLooper() here is the looper of the thread running this click handler, so
			// the worker's messages are handled there.
			myHandler = new MyHandler(Looper.myLooper(), CreateCustomAddress.this);
			new Thread(){
				public void run() {
					
					// A value of -1 means no response code has been read yet; it drives both the
					// retry loop and the IOException branch.
					int responseCode = -1;
					int connectionCount = 0;
					
					// Fields are joined with '&' in a fixed order: name, address, type, longitude,
					// latitude, phone; an '&' typed in the name or address is sent as '＆'. An empty
					// address or phone is sent as the literal "addr" or "phoneNum" so that no field
					// is blank.
					String dataStr = etLocationName.getText().toString().replace("&", "＆")+"&"+
									(etLocationAddr.getText().toString().length() > 0 ? etLocationAddr.getText().toString().replace("&", "＆") : "addr" )+"&"+
									(spLocationTypes.getSelectedItemPosition()-1) +"&"+
									getIntent().getStringExtra("longi")+"&"+
									getIntent().getStringExtra("lati")+"&"+
									(etLocationPhoneNum.getText().toString().length() > 0 ? etLocationPhoneNum.getText().toString() : "phoneNum" );
					
					BaseUrl bu = new BaseUrl();
					
					// Only failures before a response code is read count as attempts. For example,
					// two IOExceptions and then a reply leave connectionCount at 2 and handle that
					// reply.
					while(responseCode == -1 && connectionCount < 3){
						URL url;
						HttpURLConnection connection = null;
						try {
							
							url = new URL(bu.baseUrlStr+"InsertNewAddress");
							
							connection = (HttpURLConnection) url.openConnection();
							
							connection.setDoOutput(true);
							connection.setDoInput(true);
							connection.connect();
							
							OutputStream os = connection.getOutputStream();
							os.write(dataStr.getBytes("utf-8"));
							os.flush();
							os.close();
							
							responseCode = connection.getResponseCode();
							
							if(responseCode == 200){
								
								InputStream is = connection.getInputStream();
								
								// A single read of at most 1024 bytes; trim() then strips the
								// unused zero bytes along with any whitespace.
								byte[] b = new byte[1024];
								is.read(b);
								is.close();
								
								String result = new String(b,"utf-8").trim();
								
								// The checks run in the order success, fail, exists; a 200 body
								// that contains none of them sends no message.
								if(result.contains("success")){
									
									Intent intent = new Intent();
									intent.putExtra("locationName", etLocationName.getText().toString());
									intent.putExtra("locationAddr", etLocationAddr.getText().toString());
									// This extra holds the raw spinner position, while the posted
									// value is one less: position 3 is posted as 2 but returned as
									// 3.
									intent.putExtra("locationType", spLocationTypes.getSelectedItemPosition());
									intent.putExtra("longi", getIntent().getStringExtra("longi"));
									intent.putExtra("lati", getIntent().getStringExtra("lati"));
									intent.putExtra("phoneNum", etLocationPhoneNum.getText().toString());
									// The caller receives result code 200 with the entered fields
									// and the coordinates it supplied.
									CreateCustomAddress.this.setResult(200, intent);
									
									CreateCustomAddress.this.finish();
								}else if(result.contains("fail")){
									Message message = myHandler.obtainMessage(0, "请再试一次");
									myHandler.sendMessage(message);
								}else if(result.contains("exists")){
									Message message = myHandler.obtainMessage(0, "该自定义地点已存在,请修改资料后再提交");
									myHandler.sendMessage(message);
								}
							}
							
							// Any response code, including non-200 ones, ends the loop.
							if(responseCode != -1){
								break;
							}
							connectionCount++;
						} catch (MalformedURLException e) {
							Message message = myHandler.obtainMessage(0, "网络链接发生错误，请检查网络链接是否正常");
							myHandler.sendMessage(message);
							break;
						} catch (IOException e) {
							// An IOException after a response code has been read counts as a read
							// failure and stops retrying; before that point it counts as one
							// failed attempt.
							if(responseCode != -1){
								Message message = myHandler.obtainMessage(0, "读取数据发生错误，请检查网络链接是否正常");
								myHandler.sendMessage(message);
								break;
							}
							connectionCount++;
						} finally {
							if(connection != null){
								connection.disconnect();
							}
						}
					}
					
					// The count reaches 3 only when all three attempts failed before a response
					// code was read.
					if(connectionCount >= 3){
						Message message = myHandler.obtainMessage(0, "请求超时，请再试一次");
						myHandler.sendMessage(message);
					}

					// The progress dialog is closed whenever the loop exits, including after
					// finish() on success.
					dialog.dismiss();
				};
			}.start();
		}
	}
	
	/**
	 * 取消提交添加地点的按钮
	 * 
	 * @param v
	 */
	public void CancelCustomAddress(View v){
		
		CancelSubmit();
	}
	
	private void CancelSubmit(){
		// Confirmation is asked only when a text field holds non-blank text; a type chosen in the
		// spinner alone does not trigger it.
		if(etLocationName.getText().toString().trim().length() > 0 || 
				etLocationAddr.getText().toString().trim().length() > 0 || 
				etLocationPhoneNum.getText().toString().trim().length() > 0){
			new AlertDialog.Builder(CreateCustomAddress.this)
		     .setMessage("确定要放弃提交自定义签到地点资料?")
		     .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					CreateCustomAddress.this.finish();
					
				}
			})
		     .setNegativeButton("取消", null)
		     .show();
		}else{
			CreateCustomAddress.this.finish();
		}
	}
	
	/**
	 * 返回按钮
	 * 
	 * @param v
	 */
	public void GoBackToCustomAddrList(View v){
		CancelSubmit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandler = false;
		// Returning true for BACK stops the default handling, so leaving happens only through
		// CancelSubmit. Other keys go to super, but this method still returns false for them.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			CancelSubmit();
			isHandler = true;
		}else{
			super.onKeyDown(keyCode, event);
		}
		return isHandler;
	}

}
