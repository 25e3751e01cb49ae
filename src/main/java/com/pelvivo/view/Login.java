/*
 * Shows the login screen, fills it from a '&'-separated config file in the app's private files
 * directory, and signs the user in through a server servlet on a background thread. The login,
 * guest and register buttons each create a LoginHandler on the calling thread's looper before any
 * worker thread starts. Workers report back with what=1 messages, which show a toast and hide the
 * progress overlay. A successful login writes the checkbox choices back to the config file, turns
 * the reply into a User stored on MyApp, and then opens the next activity. An activity result with
 * code 1 starts an IMSI-based automatic login.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
import com.pelvivo.entity.User;
import com.pelvivo.service.NetState;
import com.pelvivo.tool.CommonMethod;
import com.pelvivo.tool.FileHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 用户登录界面类
 */
public class Login extends Activity {

	/**
	 * Email account input; its text is sent to the server and, after a successful login, written
	 * to the config file.
	 */
	private EditText etLoginId;
	private EditText etLoginPwd;
	/**
	 * Remember-password flag; it decides whether the password is written to the config file on
	 * success.
	 */
	private CheckBox ckbRemindPwd;
	private CheckBox ckbAutoLogin;
	/**
	 * Replaced by every action that starts a worker thread; worker code reads this field, so it
	 * must be assigned before the thread starts.
	 */
	private LoginHandler handler;
    /**
     * Both image views are swapped by orientation in onCreate and again in onConfigurationChanged.
     */
    private ImageView ivTitle;
    private ImageView ivLogo;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
        
        //根据屏幕方向更换logo图片
        ivLogo = (ImageView)findViewById(R.login_id.ivLogo);
        ivTitle = (ImageView)findViewById(R.login_id.ivTitle);
        // Landscape shows the wide title image with the logo; portrait shows the vertical title
        // image and removes the logo from the layout. Any other orientation value keeps the layout
        // defaults.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	ivTitle.setImageResource(R.drawable.bg);
        	ivLogo.setVisibility(View.VISIBLE);
        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        	ivTitle.setImageResource(R.drawable.login_vertical);
        	ivLogo.setVisibility(View.GONE);
        }
		// Init runs after the image views are bound, so its toast appears over the laid-out
		// screen.
		Init();
	}
	
	
	/**
	 * 初始化操作
	 */
	private void Init()
	{
	    //进入登录页面时重新初始化一次用户对象
	    MyApp appinfo = (MyApp)getApplication();
	    // Clearing all three shared users here means later screens see only the user that this
	    // screen's login path sets.
	    appinfo.setLoginUser(null);
	    appinfo.setViewUser(null);
	    appinfo.setFavUser(null);
		
		//初始化控件
		InitControl();
		
		//初始化事件
		SetViewListener();
		
		//监测网络服务是否正常，如果网络未设置则提示用户
		if (!NetState.InspactNetState(getApplicationContext())) {
			// Only a warning; the login controls stay usable without a network.
			Toast.makeText(this, "未发现可用的网络连接，请打开网络连接后再登录",Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * 初始化界面上的各个控件
	 */
	private void InitControl()
	{
		etLoginId = (EditText)findViewById(R.login_id.etLoginId);
		etLoginPwd = (EditText)findViewById(R.login_id.etLoginPwd);
		ckbRemindPwd = (CheckBox)findViewById(R.login_id.cbRememberPwd);
		ckbAutoLogin = (CheckBox)findViewById(R.login_id.cbAutoLogin);
		// Moving focus to the label keeps the id field from taking focus and showing its focused
		// background on open.
		findViewById(R.login_id.tvLoginId).requestFocus(); //不设置此项时,总是定位在用户
		// Fires both on user taps and on programmatic setChecked calls that change the state,
		// including the one in the case 4 branch below.
		ckbAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			//勾选自动登录时自动勾选记住密码
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ckbAutoLogin.setChecked(isChecked);
				// Turning auto-login on also turns remember-password on; turning auto-login off
				// leaves remember-password unchanged.
				if (!ckbRemindPwd.isChecked() && ckbAutoLogin.isChecked())
				{
					ckbRemindPwd.setChecked(true);
				}
			}
		});
		
		//显示上次用户登录的信息
		File filesDir = getFilesDir();
		if (filesDir != null)
		{
			String rootPath = filesDir.getPath();
			FileHandler fh = new FileHandler();
			
			// Same path that RecordUserLoginInfo writes. UserLogin writes it as 'id&' (one field
			// after split, because trailing empty strings are dropped), '1&id&pwd' (three fields)
			// or '1&id&pwd&1' (four fields).
			String strUserInfo = fh.readBinaryFile(rootPath + "/juhao/config.dat");
			//应用私有目录中的配置文件(与启动页、修改密码共用),如果只有一项信息则是用户登录邮箱帐号
			String[] strUserInfoArray = strUserInfo.trim().split("&");
			// Field counts other than 1, 3 or 4 (for example 2 from '&1') match no case and leave
			// the inputs empty.
			switch (strUserInfoArray.length)
			{
			    case 1:
			    {
			    	//即只记录了登录帐号
			    	etLoginId.setText(strUserInfoArray[0]);
			    }
			    break;
			    case 3:
			    {
			    	//依次表示记住密码，登录邮箱帐号，登录密码
			    	if (strUserInfoArray[0].contains("1"))
			    	{
			    		ckbRemindPwd.setChecked(true);
			    	}
			    	etLoginId.setText(strUserInfoArray[1]);
			    	etLoginPwd.setText(strUserInfoArray[2]);
			    }
			    break;
			    // Field 0 is not read here; checking auto-login fires the listener above, which
			    // checks remember-password as well.
			    case 4:
			    {
			    	//依次表示记住密码，登录邮箱帐号，登录密码，自动登录
			    	etLoginId.setText(strUserInfoArray[1]);
			    	etLoginPwd.setText(strUserInfoArray[2]);
			    	if (strUserInfoArray[3].contains("1"))
			    	{
			    		ckbAutoLogin.setChecked(true);
			    	}
			    }
			    break;
			}
		}
	}
	
	/**
	 * 设置视图的事件监听器
	 */
	private void SetViewListener()
	{
		// Each input swaps the background of its enclosing layout on focus changes, so the
		// highlight follows focus.
		etLoginId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
				{
					findViewById(R.login_id.loginIdLayout).setBackgroundResource(R.drawable.edittext_focus);
				}
				else {
					findViewById(R.login_id.loginIdLayout).setBackgroundResource(R.drawable.edittext_normal);
				}
			}
		});
        
		etLoginPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
				{
					findViewById(R.login_id.loginPwdLayout).setBackgroundResource(R.drawable.edittext_focus);
				}
				else {
					findViewById(R.login_id.loginPwdLayout).setBackgroundResource(R.drawable.edittext_normal);
				}
			}
		});
	}
	
	
	/**
	 * 登录按钮点击事件处理方法
	 * 
	 * @param v
	 */
	public void onLogin(View v)
	{
		//结合输入格式校验规范进行数据校验
		if (etLoginId.getText().toString().length() <= 0)
		{
			// Checks run in order and stop at the first failure with a single toast: empty id,
			// email format, empty password, then password format. Only input that passes all four
			// reaches the network.
			Toast.makeText(this, "请输入登录的Email账号", Toast.LENGTH_SHORT).show();
		}
		else if (!CommonMethod.validateEmailFormat(etLoginId.getText().toString()))
		{
			Toast.makeText(this, "输入Email账号格式不正确", Toast.LENGTH_SHORT).show();
		}
		else if (etLoginPwd.getText().toString().length()<=0)
		{
			Toast.makeText(this, "请输入登录密码", Toast.LENGTH_SHORT).show();
		}
		else if (!CommonMethod.validateStringFormat(etLoginPwd.getText().toString()))
		{
			Toast.makeText(this, "密码格式不正确", Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Shows the overlay; LoginHandler hides it when a worker sends any what=1 message.
			findViewById(R.login_id.showLayout).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.login_id.tvShow)).setText("正在登录...");
			
			// onLogin runs as a click callback, so this is the UI looper and the handler delivers
			// worker messages on the UI thread.
			Looper looper = Looper.myLooper(); 
			handler = new LoginHandler(looper);
			//在后台线程中执行登录
			new Thread()
			{
				@Override
				public void run() {
					UserLogin();
				}
			}.start();
		}
	}
	
	
	/**
	 * 用户登录
	 */
	private void UserLogin()
	{
		// Runs on the worker thread from onLogin and reads the inputs and checkboxes directly.
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		//未获取到响应码时重试，最多3次
		int responseCode = -1;
		// The loop repeats only while getResponseCode returns -1, which HttpURLConnection does
		// when the reply is not valid HTTP. Any real status ends the loop after that pass.
		int connectCount = 0;
		
		String data = etLoginId.getText().toString() + "&" + etLoginPwd.getText().toString() + "&" + mTelephonyMgr.getSubscriberId();
		
		BaseUrl bu = new BaseUrl();
		try 
		{
			while (responseCode==-1 && connectCount<3) {
				connectCount++;
				// The connection is built fresh on each pass, so a retry never reuses a failed
				// connection.
				URL url = new URL(bu.baseUrlStr + "LoginServlet");
				//允许输出时以Post方式提交数据
				HttpURLConnection connection  = (HttpURLConnection)url.openConnection();
				try {
				//允许对外输出数据
				connection.setDoOutput(true);
				//允许接收数据
				connection.setDoInput(true);
				//设置连接服务器的超时时间，如果规定时间内连接不成功则放弃连接
				connection.setConnectTimeout(3000);
				//连接到服务器
				connection.connect();
				//向服务器传递数据帐号
				OutputStream os = connection.getOutputStream();
				// With doOutput set, writing to the output stream makes HttpURLConnection send the
				// request as POST.
				os.write(data.getBytes("utf-8"));
				os.flush();
				os.close();
				//获取响应码
				responseCode = connection.getResponseCode();
				// Only 200 is read; any other status sends the connection-failure message and ends
				// the loop.
				if (responseCode == 200) {
					InputStream is = connection.getInputStream();
					byte[] b = CommonMethod.readAll(is);
					is.close();
					String userInfo = new String(b,"utf-8").trim();
					//提取字符串数据
					if (userInfo.contains("{") && userInfo.contains("}"))
					{
						// Keeps only the text between the first '{' and the last '}'. For example,
						// 'x{5;Tom;...}' becomes '5;Tom;...'. Without both braces, any single
						// brace is stripped instead.
						userInfo = userInfo.substring(userInfo.indexOf("{")+1,userInfo.lastIndexOf("}"));
					}
					else {
						userInfo = userInfo.replace("{", "").replace("}", "");
					}
					// An empty result such as '{}' is treated as wrong credentials.
					if (userInfo.length()>0) {
						//登录成功之后，记录是否记住密码并自动登录，以便下次进行使用
						String content = "";
						if (ckbRemindPwd.isChecked())
						{
							content = "1&"+etLoginId.getText().toString()+"&"+etLoginPwd.getText().toString();
						}
						if (ckbAutoLogin.isChecked()) {
							content += "&1";
						}
						if (!ckbRemindPwd.isChecked() && !ckbAutoLogin.isChecked()) {
							content = etLoginId.getText().toString()+"&";
						}
						// The config file is written before the reply is parsed, so the saved
						// choices are kept even if setUserInfo finds too few fields.
						RecordUserLoginInfo(content);
						//解析用户信息
						setUserInfo(userInfo);
						//跳转至主功能界面
						Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Starts the main screen before the success message is sent and this
                        // activity finishes.
                        startActivity(new Intent(this, MyActivityManager.class));
						// what=1 makes the handler show this text and hide the overlay.
						Message message = handler.obtainMessage(1, "登录成功");
                        handler.sendMessage(message);
                        this.finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
					else {
						//未获取到有效的用户信息
						Message message = handler.obtainMessage(1,"用户名或密码不正确");
						handler.sendMessage(message);
					}
				}
				else {
					// A non-200 status ends the loop, because responseCode is no longer -1.
					Message message = handler.obtainMessage(1,"连接服务器失败,请检查网络设置是否正确");
					handler.sendMessage(message);
				}
				} finally {
					// Disconnects in finally, so every pass releases its connection even when
					// writing or reading throws.
					connection.disconnect();
				}
			}
		} 
		catch (MalformedURLException e) {
			// The try wraps the whole loop, so any exception ends all remaining attempts at once.
			Message message = handler.obtainMessage(1,"连接服务器失败,请检查网络设置是否正确");
			handler.sendMessage(message);
		}
		catch (IOException e) {
			Message message = handler.obtainMessage(1,"连接服务器失败,请检查网络设置是否正确");
			handler.sendMessage(message);
		}
		// Only the count is checked, so this message also goes out when the third pass received a
		// status.
		if (connectCount>=3)
		{
			Message message = handler.obtainMessage(1,"登录超时，请再试一次");
			handler.sendMessage(message);
		}
	}
	
	
	//自动登录处理函数
	private void AutoLogin()
	{
		// Runs on the thread started by onActivityResult. Only the subscriber ID goes out, as the
		// imsi query parameter; no id or password is sent.
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		//未获取到响应码时重试，最多3次
		int responseCode = -1;
		int connectCount = 0;
		String imsi = null;
		// A SecurityException leaves imsi null, and concatenation then puts the text 'null' into
		// the query.
		try {
			imsi = mTelephonyMgr.getSubscriberId();
		} catch (SecurityException e) {
		}
		BaseUrl bu = new BaseUrl();
		try 
		{
			while (responseCode==-1 && connectCount<3) {
				connectCount++;
				// No output is written, so the request stays a GET.
				URL url = new URL(bu.baseUrlStr + "LoginServlet"+"?imsi="+imsi);
				HttpURLConnection connection  = (HttpURLConnection)url.openConnection();
				//允许接收数据
				connection.setDoInput(true);
				//设置连接服务器的超时时间，如果规定时间内连接不成功则放弃连接
				connection.setConnectTimeout(3000);
				//连接到服务器
				connection.connect();
				//获取响应码
				responseCode = connection.getResponseCode();
				if (responseCode == 200) {
					InputStream is = connection.getInputStream();
					byte[] b = CommonMethod.readAll(is);
					is.close();
					String userInfo = new String(b,"utf-8").trim();
					//提取字符串数据
					if (userInfo.contains("{") && userInfo.contains("}"))
					{
						userInfo = userInfo.substring(userInfo.indexOf("{")+1,userInfo.lastIndexOf("}"));
					}
					else {
						userInfo = userInfo.replace("{", "").replace("}", "");
					}
					// On success this path opens Index, writes no config file and sends no
					// message, so the overlay is not hidden by the handler.
					if (userInfo.length()>0) {
						//解析用户信息
						setUserInfo(userInfo);
						//跳转至主功能界面
						startActivity(new Intent(this, Index.class));
                        this.finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
					else {
						//未获取到有效的用户信息
						Message message = handler.obtainMessage(1,"未发现历史登录记录，请尝试手动登录");
						handler.sendMessage(message);
					}
				}
				else {
					Message message = handler.obtainMessage(1,"连接服务器失败,请检查网络设置是否正确");
					handler.sendMessage(message);
				}
			}
		} 
		catch (MalformedURLException e) {
			Message message = handler.obtainMessage(1,"连接服务器失败,请检查网络设置是否正确");
			handler.sendMessage(message);
		}
		catch (IOException e) {
			Message message = handler.obtainMessage(1,"连接服务器失败,请检查网络设置是否正确");
			handler.sendMessage(message);
		}
		// Same three-pass rule as in UserLogin, with its own timeout text.
		if (connectCount>=3)
		{
			Message message = handler.obtainMessage(1,"自动登录请求超时，请尝试手动登录");
			handler.sendMessage(message);
		}
	}
	
	
	/**
	 * 将用户登录信息记录到应用私有目录的配置文件中
	 * 
	 * @param content
	 */
	public void RecordUserLoginInfo(String content)
	{
		// I/O failures are caught and ignored, so the caller cannot tell whether the write
		// happened. The content replaces the file through FileHandler.
		File filesDir = getFilesDir();
		if(filesDir != null)
	    { 
			String rootPath = filesDir.getPath();
			try {
				File file = new File(rootPath + "/juhao");  
				// Creates only the one juhao level; getFilesDir itself already exists.
				if(!file.exists() && !file.isDirectory()) {  
					file.mkdir();  
				}  
				File txt_file = new File(rootPath + "/juhao/config.dat");
				if (!txt_file.exists())
					txt_file.createNewFile();
				FileHandler fileHandler = new FileHandler();
				fileHandler.writeBitDataToFile(content, txt_file);
			}
			catch(FileNotFoundException ex)
			{
			}
			catch (IOException e)
			{
			}
	    }
	}
	
	
	/**
	 * 以视图方式登录系统
	 * 
	 * @param v
	 */
	public void ViewUserLogin(View v)
	{
		// Guest entry: no input checks and no network call.
		findViewById(R.login_id.showLayout).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.login_id.tvShow)).setText("正在进入系统...");
		
		Looper looper = Looper.myLooper(); 
		handler = new LoginHandler(looper);
		//在后台线程中进入系统
		new Thread()
		{
			@Override
			public void run() {
				//以视图方式登录时，设置游客的用户信息
				setViewLoginUserInfo();
				Intent intent = new Intent();
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        // The worker thread starts the activity and finishes this one after setting the
		        // guest user.
		        startActivity(new Intent(Login.this, MyActivityManager.class));
		        // The empty text hides the overlay without a toast; see the length check in
		        // handleMessage.
		        Message message = handler.obtainMessage(1,"");
                handler.sendMessage(message);
		        Login.this.finish();
		        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}.start();
	}
	
	
	/**
	 * 退出登录，程序关闭
	 * @param v
	 */
	public void Exit(View v) {
		// Confirmation dialog; only the positive button finishes the activity, and the negative
		// button just closes the dialog.
		new AlertDialog.Builder(this).setTitle("登录提示") 
        .setMessage("确定要放弃登录?") 
        .setPositiveButton("退出", new DialogInterface.OnClickListener() {//添加确定按钮 
        @Override 
            public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件 
        	Login.this.finish(); 
            } 
        }) 
        .setNegativeButton("继续登录", null).show(); //不设置该事件，则单击此按钮退出对话框
	}
	
	
	/**
	 * 弹出注册界面
	 * 
	 * @param v
	 */
	public void onRegister(View v)
	{
		// ProgressDialog.show already displays the dialog; the worker dismisses it right after
		// requesting Register.
		final ProgressDialog dialog=ProgressDialog.show(this, "", "正在打开注册页面，请稍候...", true);
		dialog.show();
        // Creating the handler here gives AutoLogin a handler when the registration result
        // triggers it.
        Looper looper = Looper.myLooper(); 
		handler = new LoginHandler(looper);
		//在后台线程中打开注册界面
		new Thread()
		{
			@Override
			public void run() {
		         // Request code 1; onActivityResult checks only the result code.
		         startActivityForResult(new Intent(Login.this, Register.class),1);
		         dialog.dismiss();
			}
		}.start();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any activity result with code 1 starts AutoLogin; the request code is ignored.
		if(resultCode == 1)
		{
			//在后台线程中自动登录
			new Thread() {
				public void run() {
					AutoLogin();
				}
			}.start();
		}
	}
	
	
	/**
	 * 设置用户信息
	 * 
	 * @param userInfo
	 */
	private void setUserInfo(String userInfo)
	{
		// Expects ';'-separated fields in a fixed order, indices 0 to 42, so at least 43 are
		// needed. split drops trailing empty fields, so a reply ending in empty fields can fall
		// below 43 and leave the shared login user null.
		if (userInfo.length()>0 && userInfo.contains(";"))
		{
		    String[] userInfoArray = userInfo.split(";");
		    if (userInfoArray.length >= 43)
		    {
		    	//初始化一个User对象
		    	User user = new User();
		    	int userId=0;
		    	try
		    	{
		    		// Each numeric field that fails to parse falls back to 0 instead of rejecting
		    		// the whole reply. For example, an id field of 'abc' gives userId 0.
		    		userId = Integer.parseInt(userInfoArray[0]);
		    	}
		    	catch(Exception e)
		    	{
		    		
		    	}
		    	user.setUserId(userId);//用户Id
		    	user.setPetName(userInfoArray[1]);//用户昵称
		    	user.setSex(userInfoArray[2]);//用户性别
		    	user.setRemark(userInfoArray[3]);//用户备注
		    	user.setRegisterDate(userInfoArray[4]);//注册时间
		    	user.setLastLoginDate(userInfoArray[5]);//上次登录时间
		    	// Field 6 is both stored as the URL and passed to CommonMethod to load the photo
		    	// on this worker thread.
		    	user.setPhotoUrl(userInfoArray[6]);//个人图像
		    	
		    	//加载用户头像
		    	user.setPhoto(CommonMethod.LoadImageFromDistance(this, userInfoArray[6]));
		    	
		    	try
		    	{
		    		// The only numeric field that sets its fallback inside the catch; the others
		    		// rely on their preset 0.
		    		user.setHunterCoin(Integer.parseInt(userInfoArray[7]));//用户猎币
		    	}
		    	catch(Exception e)
		    	{
		    		user.setHunterCoin(0);
		    	}
		    	//联系方式
		    	user.setEmail(userInfoArray[8]);//用户邮箱
		    	user.setQQ(userInfoArray[9]);//用户Q联系方式
		    	user.setMSN(userInfoArray[10]);//用户msn联系方式
		    	user.setPhoneNum(userInfoArray[11]);//用户电话联系方式
		    	user.setBlog(userInfoArray[12]);//用户Blog联系方式
		    	user.setKaiXin(userInfoArray[13]);//用户kaixin001联系方式
		    	user.setRenRen(userInfoArray[14]);//用户人人网联系方式
		    	user.setMobileNum(userInfoArray[15]);//用户手机号码
		    	//频道爱好分类
		    	user.setFavDes1(userInfoArray[16]);//第一点爱好描述
		    	user.setFavDes2(userInfoArray[17]);//第二点爱好描述
		    	user.setFavDes3(userInfoArray[18]);//第三点爱好描述
		    	//频道个人信息分类
		    	int star=0,bloodType=0;
		    	try
		    	{
		    		// Fields 19 and 20 are numeric codes; text in either gives 0.
		    		star = Integer.parseInt(userInfoArray[19]);
		    	}
		    	catch(Exception e)
		    	{
		    		
		    	}
		    	try
		    	{
		    		bloodType = Integer.parseInt(userInfoArray[20]);
		    	}
		    	catch(Exception e)
		    	{
		    		
		    	}
		    	user.setStar(star);//所属星座

		    	user.setBloodType(bloodType);//血型信息
		    	user.setStatusDes(userInfoArray[21]);//用户个性签名
		    	user.setBirthDay(userInfoArray[22]);
		    	user.setCurrProvince(userInfoArray[23]);
		    	user.setCurrCity(userInfoArray[24]);
		    	user.setCurrDistrict(userInfoArray[25]);
		    	user.setBirthPlace_Province(userInfoArray[26]);
		    	user.setBirthPlace_City(userInfoArray[27]);
		    	user.setBirthPlace_District(userInfoArray[28]);
		    	
		    	
		    	int age=0,incomeTypeId=0,houseTypeId=0,carTypeId=0;
		    	try
		    	{
		    		// Fields 29 to 32 parse independently, so one bad value zeroes only that
		    		// field.
		    		age = Integer.parseInt(userInfoArray[29]);
		    	}
		    	catch(Exception e)
		    	{
		    		
		    	}
		    	try
		    	{
		    		incomeTypeId = Integer.parseInt(userInfoArray[30]);
		    	}
		    	catch(Exception e)
		    	{
		    		
		    	}
		    	try
		    	{
		    		houseTypeId = Integer.parseInt(userInfoArray[31]);
		    	}
		    	catch(Exception e)
		    	{
		    		
		    	}
		    	try
		    	{
		    		carTypeId = Integer.parseInt(userInfoArray[32]);
		    	}
		    	catch(Exception e)
		    	{
		    		
		    	}
		    	user.setAge(age);//用户年龄
		    	user.setIncome(incomeTypeId);//用户收入类型
		    	user.setHouseType(houseTypeId);//用户房产类型
		    	user.setCarType(carTypeId);//用户车子类型
		    	user.setOccupation(userInfoArray[33]);//用户职业
		    	int height=0,weight=0,fitnessTypeId=0;
		    	try
		    	{
		    		// Fields 34 to 36 follow the same parse-or-0 rule.
		    		height = Integer.parseInt(userInfoArray[34]);
		    	}
		    	catch(Exception e)
		    	{
		    		
		    	}
		    	try
		    	{
		    		weight = Integer.parseInt(userInfoArray[35]);
		    	}
		    	catch(Exception e)
		    	{
		    		
		    	}
		    	try
		    	{
		    		fitnessTypeId = Integer.parseInt(userInfoArray[36]);
		    	}
		    	catch(Exception e)
		    	{
		    		
		    	}		    	
		    	user.setHeight(height);//身高
		    	user.setWeight(weight);//体重
		    	user.setFitnessType(fitnessTypeId);//体质
		    	//频道爱好分类标记值
		    	int fav1_Id=0,fav2_Id=0,fav3_Id=0;
		    	try
		    	{
		    		// Fields 37 to 39 are the three interest ids; 40 to 42 below are their type
		    		// ids, in the same order.
		    		fav1_Id = Integer.parseInt(userInfoArray[37]);
		    	}
		    	catch(Exception e)
		    	{
		    		
		    	}
		    	try
		    	{
		    		fav2_Id = Integer.parseInt(userInfoArray[38]);
		    	}
		    	catch(Exception e)
		    	{
		    		
		    	}
		    	try
		    	{
		    		fav3_Id = Integer.parseInt(userInfoArray[39]);
		    	}
		    	catch(Exception e)
		    	{
		    		
		    	}		    	
		    	user.setFav1Id(fav1_Id);//频道爱好记录值
		    	user.setFav2Id(fav2_Id);//频道爱好记录值
		    	user.setFav3Id(fav3_Id);//频道爱好记录值
		    	//频道爱好分类类型值
		    	int fav1_typeId=0,fav2_typeId=0,fav3_typeId=0;
		    	try
		    	{
		    		fav1_typeId = Integer.parseInt(userInfoArray[40]);
		    	}
		    	catch(Exception e)
		    	{
		    		
		    	}
		    	try
		    	{
		    		fav2_typeId = Integer.parseInt(userInfoArray[41]);
		    	}
		    	catch(Exception e)
		    	{
		    		
		    	}
		    	try
		    	{
		    		fav3_typeId = Integer.parseInt(userInfoArray[42]);
		    	}
		    	catch(Exception e)
		    	{
		    		
		    	}
		    	user.setFav1TypeId(fav1_typeId);//频道爱好类型值
		    	user.setFav2TypeId(fav2_typeId);//频道爱好类型值
		    	user.setFav3TypeId(fav3_typeId);//频道爱好类型值
		    	
				// Stored only after every field is set, so readers never see a partly filled user.
				MyApp appinfo = (MyApp)getApplication();
				//利用继承Application共享用户资源
		    	appinfo.setLoginUser(user);
		    }
		}
	}
	
	
	/**
	 * 视图用户登录信息设置
	 */
	private void setViewLoginUserInfo(){
    	//初始化一个User对象
    	User user = new User();
    	// Guest user: id 0, every numeric field 0 and every text field empty, apart from the
    	// nickname and sex.
    	int userId=0;
    	user.setUserId(userId);//用户Id
    	user.setPetName("游客");//用户昵称
    	user.setSex("男");//用户性别
    	user.setRemark("");//用户备注
    	user.setRegisterDate("");//注册时间
    	user.setLastLoginDate("");//上次登录时间
    	user.setPhotoUrl("");//个人图像
    	// Passes an empty URL, so the photo is whatever CommonMethod returns for it.
    	user.setPhoto(CommonMethod.LoadImageFromDistance(this, ""));
    	user.setHunterCoin(0);//用户猎币
    	//联系方式
    	user.setEmail("");//用户邮箱
    	user.setQQ("");//用户Q联系方式
    	user.setMSN("");//用户msn联系方式
    	user.setPhoneNum("");//用户电话联系方式
    	user.setBlog("");//用户Blog联系方式
    	user.setKaiXin("");//用户kaixin001联系方式
    	user.setRenRen("");//用户人人网联系方式
    	user.setMobileNum("");//用户手机号码
    	//频道爱好分类
    	user.setFavDes1("");//第一点爱好描述
    	user.setFavDes2("");//第二点爱好描述
    	user.setFavDes3("");//第三点爱好描述
    	//频道个人信息分类
    	int star=0,bloodType=0;
    	user.setStar(star);//所属星座

    	user.setBloodType(bloodType);//血型信息
    	user.setStatusDes("");//用户个性签名
    	user.setBirthDay("");
    	user.setCurrProvince("");
    	user.setCurrCity("");
    	user.setCurrDistrict("");
    	user.setBirthPlace_Province("");
    	user.setBirthPlace_City("");
    	user.setBirthPlace_District("");
    	
    	
    	int age=0,incomeTypeId=0,houseTypeId=0,carTypeId=0;
    	user.setAge(age);//用户年龄
    	user.setIncome(incomeTypeId);//用户收入类型
    	user.setHouseType(houseTypeId);//用户房产类型
    	user.setCarType(carTypeId);//用户车子类型
    	user.setOccupation("");//用户职业
    	int height=0,weight=0,fitnessTypeId=0;
    	user.setHeight(height);//身高
    	user.setWeight(weight);//体重
    	user.setFitnessType(fitnessTypeId);//体质
    	//频道爱好分类标记值
    	int fav1_Id=0,fav2_Id=0,fav3_Id=0;
    	user.setFav1Id(fav1_Id);//频道爱好记录值
    	user.setFav2Id(fav2_Id);//频道爱好记录值
    	user.setFav3Id(fav3_Id);//频道爱好记录值
    	
    	//频道爱好分类类型值
    	int fav1_typeId=0,fav2_typeId=0,fav3_typeId=0;
    	user.setFav1TypeId(fav1_typeId);//频道爱好类型值
    	user.setFav2TypeId(fav2_typeId);//频道爱好类型值
    	user.setFav3TypeId(fav3_typeId);//频道爱好类型值
		//利用继承Application共享用户资源
		MyApp appinfo = (MyApp)getApplication();
    	// Replaces the user cleared in Init, just as setUserInfo does for a real login.
    	appinfo.setLoginUser(user);
	}
	
	
	//处理后台线程发送的消息，在UI线程中更新界面
	public class LoginHandler extends Handler{
	    /**
	     * The looper comes from the thread that created the handler, which is the UI thread in
	     * this activity's button callbacks.
	     */
	    public LoginHandler(Looper looper) {
	        super(looper);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	    	if (msg != null)	{
	    		// what 0 only shows a toast; what 1 also hides the overlay. Every sender in this
	    		// class passes a String obj, which toString needs to be non-null.
	    		switch (msg.what) {
				case 0:
				{
					Toast.makeText(Login.this, msg.obj.toString(),Toast.LENGTH_SHORT).show();
				}
				break;
				case 1:
				{
					// Whitespace-only text skips the toast but still hides the overlay.
					if(msg.obj.toString().trim().length() > 0)  //消息为空时不提示
						Toast.makeText(Login.this, msg.obj.toString(),Toast.LENGTH_SHORT).show();
					
					findViewById(R.login_id.showLayout).setVisibility(View.GONE);
				}
				break;
				default:
				break;
				}
	        }
	    }   
	}
	
	/**
	 * 警告：勿在onDestroy()内写入需要用到的业务逻辑
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
    @Override
    protected void onResume() {
         super.onResume();
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
         // Repeats onCreate's orientation swap for a configuration change delivered to this
         // activity.
         if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
        	ivTitle.setImageResource(R.drawable.bg);
         	ivLogo.setVisibility(View.VISIBLE);
         }
         else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        	 ivTitle.setImageResource(R.drawable.login_vertical);
        	 ivLogo.setVisibility(View.GONE);
         } 
	}
	
	/** 
	 * 处理Home键和返回键，提示是否退出程序
	 */  
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Both keys open the same exit confirmation as Exit and the menu item.
    	if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK)
	    {  	
        	new AlertDialog.Builder(this).setTitle("登录提示") 
            .setMessage("确定要放弃登录?") 
            .setPositiveButton("退出程序", new DialogInterface.OnClickListener() {//添加确定按钮 
            @Override 
                public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件 
            	Login.this.finish(); 
                } 
            }) 
            .setNegativeButton("继续登录", null).show(); //不设置该事件，则单击此按钮退出对话框
	    }    	
    	// Returns false for every key, so the event is reported as not handled.
    	return false;
    }
	
	@Override
    public void onAttachedToWindow() {
         super.onAttachedToWindow();
    }
	
	/** 创建菜单 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The ids FIRST+0 and FIRST+1 must match the cases in onOptionsItemSelected.
        menu.add(Menu.NONE, Menu.FIRST + 0, 0, "网络设置").setIcon(getResources().getDrawable(R.drawable.own));
        menu.add(Menu.NONE, Menu.FIRST + 1, 0, "退出程序").setIcon(getResources().getDrawable(R.drawable.exit_system));
        return super.onCreateOptionsMenu(menu);
    }

    /** 添加菜单选择事件 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case Menu.FIRST + 0:
        {
    	    // Opens the system wireless settings in a new task.
    	    Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
    	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	    startActivity(intent);
        }
        	break;
        case Menu.FIRST + 1: {
        	new AlertDialog.Builder(this).setTitle("登录提示") 
            .setMessage("确定要放弃登录?") 
            .setPositiveButton("退出程序", new DialogInterface.OnClickListener() {//添加确定按钮 
            @Override 
                public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件 
            	Login.this.finish(); 
                } 
            }) 
            .setNegativeButton("继续登录", null).show(); //不设置该事件，则单击此按钮退出对话框
            
        }
        	break;
        default:
        	break;
        }
        // Always defers to the superclass result, after either case has been handled.
        return super.onOptionsItemSelected(item);
    } 
	
}
