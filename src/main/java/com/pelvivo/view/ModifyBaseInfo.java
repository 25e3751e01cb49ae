/*
 * Lets the logged-in user edit their nickname, signature and sex, starting from the user object
 * held by the application. On create, the fields are filled from that object. getModifyData
 * compares the fields with the object and builds an update fragment that names only the changed
 * columns. Saving validates the input, then posts "base&userId&fragment" to the server on a worker
 * thread with up to three attempts; a reply containing "true" copies the new values back into the
 * application's user object and closes the screen. The back key and both return buttons share one
 * rule: if there are unsaved changes, ask for confirmation, otherwise close.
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
import android.widget.RadioButton;
import android.widget.Toast;

import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.MyHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ModifyBaseInfo extends Activity {
	private EditText etPetName;
	private EditText etRemark;
	private RadioButton rbtnMan;
	private RadioButton rbtnWoman;
    private MyHandler myHandler;
	@Override
	public void  onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baseinfo);		
		InstanceView();
		InitView();
	}
	private void InstanceView(){	
		// Gives focus to the label, so neither edit box holds focus when the screen opens.
		findViewById(R.mbaseInfo_id.tvPetName).requestFocus();
		etPetName=(EditText)findViewById(R.mbaseInfo.etPetName);
		etRemark=(EditText)findViewById(R.mbaseInfo.etRemark);
		rbtnMan=(RadioButton)findViewById(R.mbaseInfo.rbtnMan);
		rbtnWoman=(RadioButton)findViewById(R.mbaseInfo.rbtnWoMan);
	}
	private void InitView(){
		// Removes every occurrence of the text "null", so a stored "null" is shown as an empty
		// field.
		etPetName.setText(((MyApp)getApplication()).getLoginUser().getPetName().replace("null", ""));
		etRemark.setText(((MyApp)getApplication()).getLoginUser().getRemark().replace("null", ""));
		// Any stored sex other than the male label, including an empty one, checks the woman
		// button.
		if(((MyApp)getApplication()).getLoginUser().getSex().equals("男")){
			rbtnMan.setChecked(true);
			rbtnWoman.setChecked(false);
		}
		else{
			rbtnMan.setChecked(false);
			rbtnWoman.setChecked(true);
		}
	}
	/*点击保存按钮时特触发*/
	public void SavePersonBaseInfo(View v){
		final String modifyData=getModifyData();
		// An empty fragment means nothing changed, so the else branch shows the success toast and
		// closes without contacting the server.
		if(modifyData.length()>0){
		if(ValidateUserInput()){
			final ProgressDialog dialog = ProgressDialog.show(this, "", "正在保存个人基本信息...");
			dialog.show();
			// Created here on the UI thread's looper, so the worker thread can post its result
			// text back to this thread.
			myHandler=new MyHandler(Looper.myLooper(), this);
			new Thread(){
				@Override
				public void run(){
					HttpURLConnection conn = null;
					int i = 0;
					// Stays -1 until a response code is read; i counts the attempts.
					int code = -1;
					// For example, user 42 changing only sex to man sends "base&42& sex=1".
					String data = "base&"+((MyApp)getApplication()).getLoginUser().getUserId()+"&"+modifyData;
					BaseUrl bu=new BaseUrl();
					// Retries only while no response code has been read, with at most three
					// attempts.
					while ((code == -1) && (i < 3)) {
						try {
							URL url=new URL(bu.baseUrlStr+"ModifyUserInfoServlet");
							i++;
							conn=(HttpURLConnection) url.openConnection();
							conn.setDoOutput(true);
							conn.connect();
							OutputStream output = conn.getOutputStream();
							output.write(data.getBytes("utf-8"));
							output.flush();
							output.close();
							code = conn.getResponseCode();
							if(code == 200){
								InputStream is = conn.getInputStream();
								// Reads at most 100 bytes in one read call; any reply containing
								// "true" counts as success.
								byte[] b = new byte[100];
								is.read(b);
								is.close();
								String res = new String(b).trim();
								if(res.contains("true")){
										Message message=myHandler.obtainMessage(0, "修改个人基本信息成功");
										myHandler.sendMessage(message);
									/*保存的同时也要修改全局变量中的值*/
									((MyApp)getApplication()).getLoginUser().setSex(rbtnMan.isChecked()?"男":"女");
									((MyApp)getApplication()).getLoginUser().setPetName(etPetName.getText().toString());
									((MyApp)getApplication()).getLoginUser().setRemark(etRemark.getText().toString());
									ModifyBaseInfo.this.finish();
								}
								else{
									    Message message=myHandler.obtainMessage(0, "修改个人基本信息失败，请再试一次");
										myHandler.sendMessage(message);
								}
							}
							else{
								Message message=myHandler.obtainMessage(0, "修改个人基本信息失败，请再试一次");
								myHandler.sendMessage(message);
							}
						}catch (final MalformedURLException e) {
							        Message message=myHandler.obtainMessage(0, "提交个人基本信息修改数据失败，请检查网络链接是否可用");
							        myHandler.sendMessage(message);
						} catch (IOException e) {
							// A failure after a code was read is reported. A failure before it
							// leaves code at -1, so the loop retries without a message.
							if (code != -1) {
									Message message=myHandler.obtainMessage(0, "提交个人基本信息修改数据失败，请检查网络链接是否可用");
									myHandler.sendMessage(message);
							}
						} finally {
							if (conn != null) {
								conn.disconnect();
							}
						}
						// Any response code, including a non-200 one, ends the loop, so only
						// attempts that got no response are retried.
						if (code != -1) {
							break;
						}
					}
					// Three attempts with no response code give the timeout message.
					if ((code == -1) && (i >= 3)) {
						Message message=myHandler.obtainMessage(0, "请求超时，请再试一次");
						myHandler.sendMessage(message);
					}
					// Reached on every path after the loop, so the progress dialog always closes.
					dialog.dismiss();
				}
		}.start();
		}
		}else{
			Toast.makeText(this, "个人基本信息保存成功", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	/*点击返回按钮时触发*/
	public void ReturnBeforePage(View v){
		/*下面需要进行用户数据的比较*/
		
			if(getModifyData().length()>0){
				// The cancel button's empty listener only lets the dialog close, which keeps the
				// user on this screen.
				new AlertDialog.Builder(this).setTitle("修改提示").setMessage("修改的资料尚未提交，确定要离开?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {			
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								ModifyBaseInfo.this.finish();
							}
						}) .setNegativeButton("取消", new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								
							}
						}).show();
		}else{
			this.finish();
		}
	}
	public boolean ValidateUserInput(){
		// Checks the rules in order and shows only the first failing rule's toast. Limits:
		// nickname up to 20 characters, signature up to 200, and neither may contain a single
		// quote.
		boolean isCorrect=false;	
		if(etPetName.getText().toString().length()>20){
			Toast.makeText(this, "昵称长度不能超过20位", Toast.LENGTH_SHORT).show();
		}
		else if(etPetName.getText().toString().contains("'")){
			Toast.makeText(this, "昵称不能包含单引号", Toast.LENGTH_SHORT).show();
		}
		else if(etRemark.getText().toString().length()>200){
			Toast.makeText(this, "个性签名长度不能超过200位", Toast.LENGTH_SHORT).show();
		}
		else if(etRemark.getText().toString().contains("'")){
			Toast.makeText(this, "个性签名不能包含单引号", Toast.LENGTH_SHORT).show();
		}
		else{
			isCorrect=true;
		}
		return isCorrect;
	}
	/*该方法用于提取用户的全局变量值与屏幕上编辑框的值比较，如有变化，则返回给服务器段的数据*/
	public String getModifyData(){
		// Changed columns are joined with " , ". For example, a new nickname "Bo" plus a switch to
		// woman gives " pet_name='Bo' , sex=0".
		String updateSql="";
		/*得到修改的数据添加进updateSql；*/
		if(!etPetName.getText().toString().equals(((MyApp)getApplication()).getLoginUser().getPetName()))
		{
			// Nickname is checked first, so it never needs a leading comma.
			updateSql+=" pet_name='"+etPetName.getText().toString()+"'";
		}
		// Turns the radio state into the stored sex label for the comparison, but writes sex as 1
		// for man and 0 for woman.
		if(!(rbtnMan.isChecked()?"男":"女").equals(((MyApp)getApplication()).getLoginUser().getSex())){
			if(updateSql.length()<=0){
			updateSql+=" sex="+(rbtnMan.isChecked()?1:0);							}
			else{
				updateSql+=" , sex="+(rbtnMan.isChecked()?1:0);
			}
		}
		// The remark assignment ends with a trailing space.
		if(!etRemark.getText().toString().equals(((MyApp)getApplication()).getLoginUser().getRemark()))
		{
			if(updateSql.length()<=0){
			updateSql+=" remark='"+etRemark.getText().toString()+"' ";
			}
			else{
				updateSql+=" , remark='"+etRemark.getText().toString()+"' ";
			}
		}
		return updateSql;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Returning true consumes the back key, so only the dialog or the explicit finish closes
		// the screen; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			/*下面需要进行用户数据的比较*/		
				if(getModifyData().length()>0){
					new AlertDialog.Builder(this).setTitle("修改提示").setMessage("修改的资料尚未提交，确定要离开?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {			
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									ModifyBaseInfo.this.finish();
								}
							}) .setNegativeButton("取消", new DialogInterface.OnClickListener() {							
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									
								}
							}).show();
			}else{
				this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Same unsaved-change check as ReturnBeforePage, bound to another button.
	 */
	public void GoBackToPersonPage(View v){
		/*下面需要进行用户数据的比较*/		
		if(getModifyData().length()>0){
			new AlertDialog.Builder(this).setTitle("修改提示").setMessage("修改的资料尚未提交，确定要离开?")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {			
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							ModifyBaseInfo.this.finish();
						}
					}) .setNegativeButton("取消", new DialogInterface.OnClickListener() {							
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							
						}
					}).show();
	}else{
		this.finish();
	}
}
	@Override
	public void  onDestroy(){
		super.onDestroy();
	}
}
