/*
 * Screen where the logged-in user changes their login password. Input is checked on the UI thread,
 * then a worker thread reads the saved login record from the app's files directory, compares the
 * typed old password locally when one is stored, and calls the server's modifyLoginPwd request.
 * Outcomes travel back as Messages to MyHandler on the caller's looper, which dismisses the
 * progress dialog, shows toasts and, on success, rewrites the saved record with the new password.
 * The worker sets loginId, remindPwd and autoLogin, and the handler reads them so the rewritten
 * record keeps its earlier layout.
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
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.FileHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class ModifyUserLoginPwd extends Activity{
	
	private EditText etOrigiPwd;
	private EditText etNewPwd;
	private EditText etConfirmPwd;
	private CheckBox cbkShowPwd;
	/**
	 * Stays null until a valid submit shows it, which is why the handler checks for null before
	 * dismissing.
	 */
	private ProgressDialog dialog=null;
	private MyHandler myHandler;
	/**
	 * Set by the worker from how many fields the saved record had, then read by the success branch
	 * of MyHandler to rebuild the record in the same shape.
	 */
	private boolean remindPwd=false;
	private boolean autoLogin=false;
	private String loginId="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  this.setContentView(R.layout.modify_login_pwd);
	  ApplicationManager.runningContexts.add(this);
	  InstanceView();
	  SetViewListener();
	}
	
	private void InstanceView(){
		// Moving focus to the title keeps it off the password fields when the screen opens.
		this.findViewById(R.modify_login_pwd_id.tvTitle).requestFocus();
		this.etOrigiPwd=(EditText)this.findViewById(R.modify_login_pwd_id.etOrigiPwd);
		this.etNewPwd=(EditText)this.findViewById(R.modify_login_pwd_id.etNewPwd);
		this.etConfirmPwd=(EditText)this.findViewById(R.modify_login_pwd_id.etConfirmPwd);
		this.cbkShowPwd=(CheckBox)this.findViewById(R.modify_login_pwd_id.ckbShowPwd);
	}
	
	private void SetViewListener(){
		this.cbkShowPwd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// All three fields switch together; the variation flag is combined with
				// TYPE_CLASS_TEXT so the masked or visible mode takes effect on a text field.
				if(cbkShowPwd.isChecked()){
				  etOrigiPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
				  etNewPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
				  etConfirmPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
				}
				else{
				  etOrigiPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
				  etNewPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
				  etConfirmPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
				}
			}
		});
	}
	
	public void UpdateUserLoginPwd(View v){
		// Built on the calling thread's looper, so messages sent from the worker thread are
		// handled on this thread and may touch views.
		myHandler=new MyHandler(Looper.myLooper());
		if(ValidateInput()==true){
		   dialog=ProgressDialog.show(ModifyUserLoginPwd.this, "", "正在验证密码信息...");
		   dialog.show();
		   new Thread(){
				public void run(){
				    String origiPwd="";
					// check the sdcard is exist or not
					if(!Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)){
					   String sdCardRootPath=getFilesDir().getPath();
					   FileHandler fh=new FileHandler();
					   // The record is trimmed and split on "&"; Java's split drops trailing empty
					   // strings, so "abc&" gives one field, "1&abc&pw" three and "1&abc&pw&1"
					   // four.
					   String[] values=fh.readBinaryFile(sdCardRootPath+"/juhao/config.dat").trim().split("&");
					   // Any other field count leaves loginId unchanged and origiPwd empty, which
					   // sends the request down the server-check branch below.
					   switch(values.length){
					   case 1:
						   loginId=values[0];
						   break;
					   case 3:
						   loginId=values[1];
						   origiPwd=values[2];
						   remindPwd=true;
						   break;
					   case 4:
						   loginId=values[1];
						   origiPwd=values[2];
						   remindPwd=true;
						   autoLogin=true;
						   break;
					   }
					}
					// When a password is stored, the old password is checked against it here and a
					// mismatch is reported without contacting the server.
					if(origiPwd.trim().length()>0){
					   if(origiPwd.equals(etOrigiPwd.getText().toString())==false){
				    	   Message message=myHandler.obtainMessage(1, "原登录密码不正确");
		   	               myHandler.sendMessage(message);
					   }
					   else{
					       // Agree to update the loginPwd for user
						   Message message=myHandler.obtainMessage(3, "正在设置新的用户密码...");
						   myHandler.sendMessage(message);
						   // Once the local check has passed, the server call receives an empty
						   // original password instead of the typed one.
						   origiPwd="";
						   SubmitUserData(origiPwd, ((MyApp)getApplication()).getLoginUser().getUserId(), etNewPwd.getText().toString());
					   }
					}else{
					   // Agree to update the loginPwd for user
					   SubmitUserData(etOrigiPwd.getText().toString(), ((MyApp)getApplication()).getLoginUser().getUserId(), etNewPwd.getText().toString());
					}
				}
			}.start(); 
		}
	}
	
	private void SubmitUserData(String origiPwd,int userId,String newPwd){
	    HttpURLConnection connection;
	    int responseCode=-1;
	    int connectionCount=0;
	    InputStream is;
	    URL url;
	    BaseUrl bu=new BaseUrl();
		// Only attempts whose response code stays -1 are repeated, up to three attempts; an
		// exception, a success or any other response code ends the loop.
		while(responseCode==-1 && connectionCount<3){
			connectionCount++;
			try {
				// Both passwords are URL-encoded as UTF-8 and the numeric user id is sent in the
				// loginId parameter.
				url=new URL(bu.baseUrlStr+"CommonServlet?handler=modifyLoginPwd&loginId="+userId+"&loginPwd="+URLEncoder.encode(newPwd, "utf-8")+"&oLoginPwd="+URLEncoder.encode(origiPwd, "utf-8"));
				connection=(HttpURLConnection)url.openConnection();
				connection.connect();
				responseCode=connection.getResponseCode();
				if(responseCode==HttpURLConnection.HTTP_OK){
					//send request to server success, then check page data submit is success or not
					is=connection.getInputStream();
					// A single read of at most 100 bytes; any bytes it does not fill stay zero,
					// and the keyword checks below still work on the decoded text.
					byte[] b=new byte[100];
					is.read(b);
					is.close();
					String result=new String(b, "utf-8");
					// "failmatch" is tested before "fail" because the longer word also contains
					// "fail" and would otherwise be reported as a general failure.
					if(result.contains("success")){
						//modify user login pwd success
						Message message=myHandler.obtainMessage(2, "登录密码修改成功");
						myHandler.sendMessage(message);
					    break;
					}else if(result.contains("failmatch")){
						//original pwd is invalid
						Message message=myHandler.obtainMessage(1, "原登录密码不正确");
						myHandler.sendMessage(message);
					}
					else if(result.contains("fail")){
						//modify user login pwd fail
						Message message=myHandler.obtainMessage(1, "修改登录密码失败，请再试一次");
						myHandler.sendMessage(message);
					}
					else{
						Message message=myHandler.obtainMessage(1, "修改登录密码失败，请再试一次");
						myHandler.sendMessage(message);
					}
				}else if(responseCode!=-1){
					Message message=myHandler.obtainMessage(1, "修改登录密码失败，请再试一次");
					myHandler.sendMessage(message);
				}
			} catch (MalformedURLException e) {
				Message message=myHandler.obtainMessage(1, "向服务器发送请求失败，请检查网络设置是否正确");
   	            myHandler.sendMessage(message);
   	            // Exceptions stop the attempts at once and are not retried.
   	            break;
			} catch (IOException e) {
				Message message=myHandler.obtainMessage(1, "向服务器提交数据失败，请检查网络设置是否正确");
   	            myHandler.sendMessage(message);
   	            break;
			} 
		}
		// Sent whenever the counter reached 3, that is, after a third attempt was made.
		if(connectionCount>=3){
			//all connection attempts used up
			Message message=myHandler.obtainMessage(1, "请求超时，请稍后再试");
			myHandler.sendMessage(message);
		}
	}
	
	/**
	 * method for record user login info
	 * 
	 * @param content
	 * **/
	public void RecordUserLoginInfo(String content){
		// Creates the juhao folder and config.dat under the app's files directory if they are
		// absent, then hands the content to FileHandler to write.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTABLE))
		{
			//create the folder and file for application config file when it is not exist
			String rootPath=getFilesDir().getPath();
			try{
				File file=new File(rootPath+"/juhao");
				if(file.exists()==false&&file.isDirectory()==false){
					file.mkdir(); 
				}
				File txt_file=new File(rootPath+"/juhao/config.dat");
				if(!txt_file.exists()){
					txt_file.createNewFile();
				}
				FileHandler handler=new FileHandler();
				handler.writeBitDataToFile(content, txt_file);
			}catch(FileNotFoundException e){
				Toast.makeText(this, "保存登录信息失败", 1).show();
			}
			catch(IOException e){
				Toast.makeText(this, "保存登录信息失败", 1).show();
			}
		}
	}
	
	private boolean ValidateInput(){
		// Checks run in order and stop at the first failing rule, so only one toast appears; each
		// field must hold 1 to 20 characters.
		boolean isCorrect=true;
		if(this.etOrigiPwd.getText().toString().length()<=0){
			Toast.makeText(this, "请输入原登录密码", 1).show();
			isCorrect=false;
		}
		else if(this.etOrigiPwd.getText().toString().length()>20){
			Toast.makeText(this, "原登录密码长度不能大于20位", 1).show();
			isCorrect=false;
		}
		else if(this.etNewPwd.getText().toString().length()<=0){
			Toast.makeText(this, "请输入新登录密码", 1).show();
			isCorrect=false;
		}
		else if(this.etNewPwd.getText().toString().length()>20){
		    Toast.makeText(this, "新登录密码长度不能大于20位", 1).show();
			isCorrect=false;
		}
		else if(this.etConfirmPwd.getText().toString().length()<=0){
			Toast.makeText(this, "请输入新的确认登录密码", 1).show();
			isCorrect=false;
		}
		else if(this.etConfirmPwd.getText().toString().length()>20){
		    Toast.makeText(this, "新的确认登录密码长度不能大于20位", 1).show();
			isCorrect=false;
		}
		else if(this.etConfirmPwd.getText().toString().equals(this.etNewPwd.getText().toString())==false){
			Toast.makeText(this, "两次输入的新密码不一致", 1).show();
			isCorrect=false;
		}
		return isCorrect;
	}
	
	public void ClearInputInfo(View v){
		this.etOrigiPwd.setText("");
		this.etNewPwd.setText("");
		this.etConfirmPwd.setText("");
	}
	
	public void GoBack(View v){
		// Closes at once when both new-password fields are empty; otherwise the user confirms
		// before losing the typed password.
		if(this.etNewPwd.getText().toString().length()<=0 && this.etConfirmPwd.getText().toString().length()<=0){
		   finish();	
		}else{
		   new AlertDialog.Builder(this).setTitle("提示").setMessage("确定要放弃修改已输入的新登录密码?")
			  .setPositiveButton("放弃修改",
				    new DialogInterface.OnClickListener() {				
				 @Override
				 public void onClick(DialogInterface dialog, int which) {
					ModifyUserLoginPwd.this.finish();
				 }
			  })
			  .setNegativeButton("继续修改", null).show();
		}
	};
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        super.onKeyDown(keyCode, event);
        if(keyCode ==KeyEvent.KEYCODE_BACK){
        	if(this.etNewPwd.getText().toString().length()<=0 && this.etConfirmPwd.getText().toString().length()<=0){
      		   finish();	
      		}
        	else{
			   new AlertDialog.Builder(this).setTitle("提示").setMessage("确定要放弃修改已输入的新登录密码?")
				  .setPositiveButton("放弃修改",
					    new DialogInterface.OnClickListener() {				
					 @Override
					 public void onClick(DialogInterface dialog, int which) {
						ModifyUserLoginPwd.this.finish();
					 }
				  })
				  .setNegativeButton("继续修改", null).show();
			   // False is returned only while the confirmation dialog is shown; every other path
			   // returns true.
			   return false;
        	}
        }
        return true;  
    }
	@Override
    public void onDestroy(){
		super.onDestroy();
	}
	
	/**
	 * Message codes: 0 shows a toast, 1 reports an error, 2 reports success and rewrites the saved
	 * record, 3 changes the progress text.
	 */
	class MyHandler extends Handler{

		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg!=null){
				switch(msg.what){
				case 0:
					Toast.makeText(ModifyUserLoginPwd.this, msg.obj.toString(), 1).show();
					break;
				// Errors close the progress dialog before the toast so the screen becomes usable
				// again.
				case 1:
					//excute error
					if(dialog!=null)
				       dialog.dismiss();
				    Toast.makeText(ModifyUserLoginPwd.this, msg.obj.toString(), 1).show();
					break;
				case 2:
					//excute success, clear the content for the edittext
					String content="";
					// Example: with loginId "abc", new password "xyz" and both flags set, content
					// becomes "1&abc&xyz&1"; with neither flag it becomes "abc&", which reads back
					// as one field.
					if(remindPwd){
						content="1&"+loginId+"&"+etNewPwd.getText().toString();
					}
					if(autoLogin){
						content+="&1";
					}
					if(!remindPwd && !autoLogin){
						content=loginId+"&";
					}
					RecordUserLoginInfo(content);
					if(dialog!=null)
				       dialog.dismiss();
				    Toast.makeText(ModifyUserLoginPwd.this, msg.obj.toString(), 1).show();
				    // set the current txtTitle focus and clear the input content for the edittext
				    findViewById(R.modify_login_pwd_id.tvTitle).requestFocus();
				    etOrigiPwd.setText("");
				    etNewPwd.setText("");
				    etConfirmPwd.setText("");
					break;
				case 3:
					//show the message for tip
					dialog.setMessage(msg.obj.toString());
					break;
				default:
					break;
				}
			}
		}
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The personal profile entry is added only when the logged-in user's id is above zero.
		if(((MyApp)this.getApplication()).getLoginUser().getUserId()>0){
		   menu.add(0,1,0,"个人资料").setIcon(this.getResources().getDrawable(R.drawable.own));
		}
		menu.add(0,2,0,"系统设置").setIcon(this.getResources().getDrawable(R.drawable.system_set));
		menu.add(0,3,0,"切换账号").setIcon(this.getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(0,4,0,"退出程序").setIcon(this.getResources().getDrawable(R.drawable.exit_system)); 
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
    	case 1:
    		((MyApp)this.getApplication()).setViewUser(null);
    		//call the person page to show the detail person info for the current login user
			final ProgressDialog dialog=ProgressDialog.show(this, "", "正在加载个人资料...");
			dialog.show();
			new Thread(){
				// The target screen is started from a worker thread, and the progress dialog is
				// closed right after the start call returns.
				public void run(){
					startActivity(new Intent(ModifyUserLoginPwd.this, PersonPage.class));
					dialog.dismiss();
				}
			}.start();    				
			break;
    	case 2:
    		//call the system set manager page
			final ProgressDialog s_dialog=ProgressDialog.show(this, "", "正在进入系统设置页面...");
			s_dialog.show();
			new Thread(){
				public void run(){
					startActivity(new Intent(ModifyUserLoginPwd.this, SystemSetManager.class));
					s_dialog.dismiss();
				}
			}.start();
			break;
    	case 3:
			final ProgressDialog p_dialog=ProgressDialog.show(ModifyUserLoginPwd.this, "", "正在切换账号重新登录...");
			p_dialog.show();
			new Thread(){
				public void run(){
					startActivity(new Intent(ModifyUserLoginPwd.this, Login.class));
					// After the login screen is started, ApplicationManager's listeners are
					// removed and ExitSystem is called before this activity finishes.
					ApplicationManager.RemoveListener();
					ApplicationManager.ExitSystem();
					p_dialog.dismiss();
					finish();
				}
			}.start();
			break;
    	case 4:
			//exit full system
			new AlertDialog.Builder(this).setTitle("退出提示").setMessage("确定要退出应用程序?")
				  .setPositiveButton("退出程序",
						    new DialogInterface.OnClickListener() {				
						 @Override
						 public void onClick(DialogInterface dialogInterface, int i) {
							// If the app-wide exit throws, the handler falls back to finishing
							// only this activity.
							try{
								ApplicationManager.RemoveListener();
						        ApplicationManager.ExitSystem();
						    }catch(Exception ex){
							    // exit system 
							    finish();
						    }
						}
					})
					.setNegativeButton("继续使用", null).show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
