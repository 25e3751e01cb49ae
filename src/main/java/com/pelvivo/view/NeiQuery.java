/*
 * Lets the user pick a search radius, a number of past days and a user type, then sends them to
 * the server's PersonsQueryServlet and opens QueryResult with the returned records. The seek bar
 * listeners keep the distance and day fields and their labels in step, and QueryFriends reads
 * those fields, the spinner and the intent's data, lati and longi extras on a worker thread. That
 * thread builds one '&'-separated string, posts it up to three times, and hands any status text to
 * a MyHandler. The options menu gives the same four navigation and exit actions as the app's other
 * screens.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.CommonMethod;
import com.pelvivo.tool.MyHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NeiQuery extends Activity {
	/**
	 * Metres, always a whole number of kilometres: (progress + 1) * 1000, so the smallest value is
	 * 1000.
	 */
	private int distance;// 距离数据（米）
	/**
	 * At least 1, since it is seek bar progress plus one; it sets how far back the query window
	 * starts.
	 */
	private int day;// 时间数据（天）
	private TextView tvPromixty;// 距离
	private TextView tvDate;// 时间
	private SeekBar sbPromixty;
	private SeekBar sbDate;
	private Spinner spUserTypes;
	/**
	 * Taken unchanged from the "data" intent extra and sent as the sixth field of the query
	 * string.
	 */
	private String favIds="";
	/**
	 * Created anew on each query; the worker thread sends it what-0 messages whose object is the
	 * text to report.
	 */
	private MyHandler myhandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.query);
		ApplicationManager.runningContexts.add(this);
		// 加载控件
		LoadView();
		// 初始化数据
		InitView();
		// 设置控件响应事件
		setViewListener();
	}

	// 加载控件
	public void LoadView() {
		tvPromixty = (TextView) findViewById((R.query_id.tvPromixty));
		tvDate = (TextView) findViewById(R.query_id.tvDate);
		sbPromixty = (SeekBar) findViewById(R.query_id.sbPromixty);
		sbDate = (SeekBar) findViewById(R.query_id.sbDate);
		spUserTypes=(Spinner)findViewById(R.query_id.spUserTypes);
	}

	/**
	 * 控件初始化数据
	 */
	public void InitView() {
		// Must run after LoadView, because the lines below read the seek bars found there.
		favIds=getIntent().getStringExtra("data");
		// Example: progress 4 gives distance 5000 and the label "5公里范围之内"; progress 0 gives 1000
		// and 1 km.
		distance = (sbPromixty.getProgress() + 1) * 1000;
		day = sbDate.getProgress() + 1;
		tvPromixty.setText((sbPromixty.getProgress() + 1) + "公里范围之内");
		tvDate.setText(day + "天之内");
		ArrayAdapter<String> utypes = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, new String[] { "全部用户","我的好友","我关注的用户", "普通用户" });
		utypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Spinner positions 0 to 3 follow this array order, and ArrayAdapter reports an item's
		// position as its id, so the query sends 0 to 3 as the user type.
		spUserTypes.setAdapter(utypes);
	}

	// 设置控件响应事件
	public void setViewListener() {
		// 距离拖动条事件
		this.sbPromixty
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Kept here so the worker thread reads the latest radius when a query
						// starts; the label uses the same +1 offset.
						distance = (progress + 1) * 1000;
						tvPromixty.setText(progress + 1 + "公里范围之内");
					}
				});
		// 日期拖动条事件
		this.sbDate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Same +1 offset as InitView, so progress 6 means 7 days.
				day = progress + 1;
				tvDate.setText(day + "天之内");
			}
		});
	}

	/**
	 * 查找附近所有用户
	 * 
	 * @param v
	 */
	public void QueryFriends(View v) {
		final ProgressDialog dialog = ProgressDialog.show(NeiQuery.this, "",
				"正在查找在附件签到过的用户...");
		dialog.show();
		// Bound to the looper of the thread that calls QueryFriends, so messages sent from the
		// worker are handled on that thread.
		myhandler = new MyHandler(Looper.myLooper(), NeiQuery.this);
		new Thread() {
			public void run() {
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
				Calendar calendar = Calendar.getInstance();
				Date end = calendar.getTime();
				calendar.setTime(end);
				// Window start is now minus day days; with day 7 the query covers the last 7 days,
				// both ends formatted to the minute.
				calendar.add(Calendar.DATE, -day);
				Date begin = calendar.getTime();
				HttpURLConnection con = null;
				URL url = null;
				OutputStream output = null;
				int responseCode = -1;
				int connectCount = 0;
				// Layout: begin&end&distance&lati&longi&favIds&type&, with a trailing '&' after
				// every field; a missing extra is appended as the text "null".
				String searchStr = "";
				searchStr += dateFormat.format(begin)+ "&";// 开始时间
				searchStr += dateFormat.format(end)+ "&";// 结束时间
				searchStr += distance + "&";// 距离
				searchStr += NeiQuery.this.getIntent().getStringExtra("lati")+ "&";// 当前位置的纬度
				searchStr += NeiQuery.this.getIntent().getStringExtra("longi")+ "&";// 当前位置的经度
				searchStr += NeiQuery.this.favIds+ "&";// 好友的ID数据
				searchStr +=NeiQuery.this.spUserTypes.getSelectedItemId()+ "&";//用户的类型
				BaseUrl bu = new BaseUrl();
				// Up to three attempts; responseCode stays -1 until an attempt gets a usable
				// answer.
				while (responseCode == -1 && connectCount < 3) {
					try {
						connectCount++;
						url = new URL(bu.baseUrlStr + "PersonsQueryServlet");
						con = (HttpURLConnection) url.openConnection();
						con.setDoOutput(true);
						con.setDoInput(true);
						con.connect();
						//添加请求参数
						output = con.getOutputStream();
						// The body is the raw search string in UTF-8, not named form parameters.
						output.write(searchStr.getBytes("utf-8"));
						output.flush();
						output.close();
						responseCode = con.getResponseCode();
						if (responseCode == 200) {
							InputStream input = con.getInputStream();
							// The stream is read until it ends.
							// 将数据读取到字节数组
							byte[] body = CommonMethod.readAll(input);
							// 关闭输入流
							input.close();
							String temp = new String(body, "utf-8").trim();
							// Keeps what lies between the first '{' and the last '}': " {a},{b} "
							// becomes "a},{b"; with only one kind of brace present, the braces are
							// just removed.
							if (temp.contains("{") && temp.contains("}"))
								temp = temp.substring(temp.indexOf("{") + 1,
										temp.lastIndexOf("}"));
							else
								temp = temp.replace("{", "").replace("}", "");
							//如果查询到用户记录
							if(temp!=null&&temp.length()>0)
							{
								//打开新页面并将结果传递给新页面
								Intent queryResult=new Intent(NeiQuery.this, QueryResult.class);
								queryResult.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								// QueryResult gets the stripped records, search type 3 and the
								// exact search string sent.
								queryResult.putExtra("result", temp);
								queryResult.putExtra("searchType", 3);
								queryResult.putExtra("searchStr", searchStr);
								NeiQuery.this.startActivity(queryResult);
							}
							else
							{
								Message msg=myhandler.obtainMessage(0, "没有找到符合条件的用户信息");
								myhandler.sendMessage(msg);
							}
								
						} else {
							// Any non-200 status is treated as no response, so the loop tries
							// again.
							responseCode = -1;
						}
					} catch (MalformedURLException ex) {
						Message msg=myhandler.obtainMessage(0, "网络链接异常，请检查网络链接是否可用");
						myhandler.sendMessage(msg);
						// Leaves at once without the timeout message, since that needs three
						// attempts.
						break;
					} catch (IOException ex) {
						// A failure before a status code arrives leaves -1 and retries silently; a
						// failure after a status, such as while reading the body, is reported and
						// ends the loop below.
						if (responseCode != -1) {
							Message msg=myhandler.obtainMessage(0, "读取数据发生异常，请检查网络链接是否可用");
							myhandler.sendMessage(msg);
						}
					} finally {
						if (con != null) {
							con.disconnect();
						}
					}
					// Any status other than -1 ends the loop, whether the attempt succeeded or
					// failed while reading.
					if (responseCode != -1) {
						break;
					}
				}
				// Reached only when all three attempts got no usable status.
				if (responseCode == -1 && connectCount >= 3) {
					Message msg=myhandler.obtainMessage(0, "请求超时，请稍后再试");
					myhandler.sendMessage(msg);
				}
				// Runs on every exit from the loop, so the progress dialog never stays up.
				dialog.dismiss();
			}
		}.start();
	}
	/**
	 * 返回到查询管理界面
	 * @param v
	 */
	public void GoBackToQueryManager(View v)
	{
		finish();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	 /**
     * 加载选项菜单
     */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// The profile entry, id 1, is added only when the logged-in user's id is positive.
		if (((MyApp) getApplication()).getLoginUser().getUserId() > 0)
		{
        	MenuItem ownMenu=menu.add(0,1,0, "个人资料");
        	ownMenu.setIcon(getResources().getDrawable(R.drawable.own));
		}
        MenuItem setMenu=menu.add(0, 2, 0,"系统设置");
        setMenu.setIcon(getResources().getDrawable(R.drawable.system_set));
        MenuItem loginMenu=menu.add(0,3, 0,"切换账号");
        loginMenu.setIcon(getResources().getDrawable(R.drawable.switch_user_login));
        MenuItem exitMenu=menu.add(0,4, 0,"退出程序");
        exitMenu.setIcon(getResources().getDrawable(R.drawable.exit_system));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
	        // Cases match the ids given in onCreateOptionsMenu; the view user is cleared before
	        // the profile page opens.
	        case 1:
	        	((MyApp) getApplication()).setViewUser(null);
	        	final ProgressDialog dialog = ProgressDialog.show(NeiQuery.this,"","正在加载个人资料...");
				dialog.show();
				new Thread() {
					public void run() {
						Intent person=new Intent(NeiQuery.this,PersonPage.class);
						NeiQuery.this.startActivity(person);
						dialog.dismiss();
					}
				}.start();
	        	break;
	        case 2:
	        	final ProgressDialog s_dialog = ProgressDialog.show(NeiQuery.this,"","正在进入系统设置页面...");
				s_dialog.show();
				new Thread() {
					public void run() {
						Intent setuser=new Intent(NeiQuery.this,SystemSetManager.class);
						NeiQuery.this.startActivity(setuser);
							s_dialog.dismiss();
					}
				}.start();
        		break;
        	case 3:
        		final ProgressDialog p_dialog = ProgressDialog.show(NeiQuery.this,"","正在切换账号重新登录...");
				p_dialog.show();
				new Thread() {
					public void run() {
						Intent login=new Intent(NeiQuery.this,Login.class);
						NeiQuery.this.startActivity(login);
						// Login is started before the listeners are removed and ExitSystem runs,
						// then this screen finishes.
						ApplicationManager.RemoveListener();
						ApplicationManager.ExitSystem();
						p_dialog.dismiss();
						NeiQuery.this.finish();
					}
				}.start();
				break;
	        case 4:
	        	new AlertDialog.Builder(NeiQuery.this).setTitle("退出提示").setMessage("确定要退出应用程序?")
				.setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try
						{
							ApplicationManager.RemoveListener();
							ApplicationManager.ExitSystem();
						}
						catch(Exception e)
						{
							// If shutting down throws, only this screen is closed.
							NeiQuery.this.finish();
						}
					
					}
				}).setNegativeButton("继续使用", null).show();
	        	break;
        }
        
        return super.onOptionsItemSelected(item);
    }
}
