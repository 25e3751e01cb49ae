/*
 * Shows a list of free-calendar records for either the logged-in user or another viewed user. The
 * initial records arrive as a string extra in the launching intent, and further pages come over
 * HTTP. A background thread parses the records and posts numbered messages to MyHandler, which
 * runs on the looper that created it and is the one place the adapter, header, footer and toasts
 * are changed. Rows are appended in message order, so the message that creates the adapter is
 * always queued before the row messages that fill it.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.adapter.FreeTimeListViewAdapter;
import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.CommonMethod;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The intent supplies "userId", "data", "urlStr", "showMsg" and "viewPet_Name"; comparing "userId"
 * with the logged-in user's id decides whether the screen is in owner or visitor mode.
 */
public class FreeDateManager extends Activity {
	private TextView tvHeader;
	private ListView lvFreeDateList;
	private MyHandler myHandler;
	private FreeTimeListViewAdapter adapter;
	/**
	 * Page number appended to the "urlStr" extra; it is raised by one on each "more" click before
	 * the next request is made.
	 */
	private int pageIndex = 0;
	/**
	 * Footer holding the load-more button; it is inflated only when a first page has more than 10
	 * records.
	 */
	private View footView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.free_time);
		// Registers this activity in the shared context list that ApplicationManager keeps.
		ApplicationManager.runningContexts.add(this);

		// The views must be bound before InitView starts the parser thread, because the handler
		// writes to them.
		InstanceView();
		InitView();
	}
	
	private void InstanceView(){
		tvHeader = (TextView)findViewById(R.free_time_id.tvHeader);
		lvFreeDateList = (ListView)findViewById(R.free_time_id.lvFreeDateList);
		// A missing "userId" extra defaults to 0, so a logged-in user with a nonzero id sees that
		// list in visitor mode and the add button is hidden.
		if(getIntent().getIntExtra("userId", 0) != ((MyApp)getApplication()).getLoginUser().getUserId())
			((View)findViewById(R.free_time_id.btnAdd)).setVisibility(View.GONE);
	}

	private void InitView() {
		// The handler is bound to the calling thread's looper, the UI thread here, so the
		// background thread below can only reach views through messages.
		myHandler = new MyHandler(Looper.myLooper());
		new Thread() {
			public void run() {
				setViewAdapter(getIntent().getStringExtra("data"), false);
			}
		}.start();
	}
	
	/**
	 * Parses records separated by ";", with fields separated by "&", and posts a header message,
	 * then a list-setup message, then one row message per record. When isAppend is true, rows go
	 * into the existing adapter instead of a new one.
	 */
	private void setViewAdapter(String dataStr, boolean isAppend) {
		if (dataStr.trim().length() > 0) {
			// A string such as ";;" passes the trim check but splits into zero elements, so it
			// reaches the same "no records" header as an empty string.
			String[] dataList = dataStr.split(";");
			if (dataList != null && dataList.length > 0) {
				if(getIntent().getIntExtra("userId", 0) != ((MyApp)getApplication()).getLoginUser().getUserId()){
					Message message = myHandler.obtainMessage(7, new StringBuilder("以下是 ").append(getIntent().getStringExtra("viewPet_Name")).append(" 的所有空闲日历记录：").toString());
					myHandler.sendMessage(message);
				} else {
					Message message = myHandler.obtainMessage(6, "以下是你的所有空闲日历记录：");
					myHandler.sendMessage(message);
				}
				// For example, 11 records on a first load send message 3, which adds the footer,
				// while 10 or fewer send message 2. On an append, a page of 10 or fewer sends
				// message 4, which removes the footer, and a page of more than 10 sends nothing,
				// so the footer stays.
				if (dataList.length > 10) {
					if (!isAppend) {
						Message message = myHandler.obtainMessage(3, "");
						myHandler.sendMessage(message);
					}
				} else {
					if (!isAppend) {
						Message message = myHandler.obtainMessage(2, "");
						myHandler.sendMessage(message);
					} else {
						Message message = myHandler.obtainMessage(4, "");
						myHandler.sendMessage(message);
					}
				}
				for (String order : dataList) {
					String[] dataValue = order.split("&");
					// Records with fewer than six fields are skipped without a message; fields
					// beyond the sixth are ignored.
					if (dataValue != null && dataValue.length >= 6) {
						Map<String, Object> orderData = new HashMap<String, Object>();
						orderData.put("startDate", dataValue[0]);
						orderData.put("startDate_DayOfWeek", dataValue[1]);
						orderData.put("timeZone", dataValue[2]);
						orderData.put("endDate_DayOfWeek", dataValue[3]);
						Date nowDate = Calendar.getInstance().getTime();
						// Field 4 is compared with the current time: a positive result marks the
						// record with haved 0, and anything else marks it 1.
						if (CommonMethod.compare_date(dataValue[4],nowDate) > 0) {
							orderData.put("haved", 0);
						} else {
							orderData.put("haved", 1);
						}
						// Only the exact text "1" in field 5 sets sameday to 1; any other value
						// sets 0.
						if (dataValue[5].equals("1"))
							orderData.put("sameday", 1);
						else
							orderData.put("sameday", 0);

						Message message = myHandler.obtainMessage(1,orderData);
						myHandler.sendMessage(message);
					}
				}
			} else {
				if(getIntent().getIntExtra("userId", 0) != ((MyApp)getApplication()).getLoginUser().getUserId()){
					Message message = myHandler.obtainMessage(7, new StringBuilder(String.valueOf(getIntent().getStringExtra("viewPet_Name"))).append("还未创建任何空闲日历记录！").toString());
					myHandler.sendMessage(message);
				} else {
					Message message = myHandler.obtainMessage(6, "你还未创建任何空闲日历记录！");
					myHandler.sendMessage(message);
				}
			}
		} else {
			if(getIntent().getIntExtra("userId", 0) != ((MyApp)getApplication()).getLoginUser().getUserId()){
				Message message = myHandler.obtainMessage(7, new StringBuilder(String.valueOf(getIntent().getStringExtra("viewPet_Name"))).append("还未创建任何空闲日历记录！").toString());
				myHandler.sendMessage(message);
			} else {
				Message message = myHandler.obtainMessage(6, "你还未创建任何空闲日历记录！");
				myHandler.sendMessage(message);
			}
		}
	}
	
	public void GoBackToActManager(View v){
		finish();
	}
	
	public void CreateNewFreeDateRecord(View v){
		Intent intent = new Intent(this,CreateFreeDate.class);
		startActivityForResult(intent,200);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The branch checks the result code 200, not the request code, and expects CreateFreeDate
		// to return the same six keys used for parsed rows.
		if(resultCode == 200)
		{
			Map<String, Object> orderData = new HashMap<String, Object>();
			orderData.put("startDate", data.getStringExtra("startDate"));
			orderData.put("startDate_DayOfWeek", data.getStringExtra("startDate_DayOfWeek"));
			orderData.put("timeZone", data.getStringExtra("timeZone"));
			orderData.put("endDate_DayOfWeek", data.getStringExtra("endDate_DayOfWeek"));
			orderData.put("haved", data.getIntExtra("haved", 0));
			orderData.put("sameday", data.getIntExtra("sameday", 1));
			// 没有任何记录时列表还未绑定Adapter
			if (adapter == null) {
				adapter = new FreeTimeListViewAdapter(this, new ArrayList<Map<String, Object>>(), getLayoutInflater());
				lvFreeDateList.setAdapter(adapter);
			}
			// Inserting at index 0 puts the newly created record at the top, above the records
			// that were loaded.
			adapter.getAdapterData().add(0,orderData);
			//更新Adapter数据
			adapter.notifyDataSetChanged();
			// Only the owner can reach this point, because the add button is hidden in visitor
			// mode, so the owner header is shown.
			tvHeader.setText("以下是你的所有空闲日历记录：");
		}
	}
	
	private void LoadFreeDataList(boolean isAppend) {
		// The dialog is dismissed at the end of the worker thread on every path, including the
		// error paths.
		final ProgressDialog dialog = ProgressDialog.show(this, "",getIntent().getStringExtra("showMsg"));
		dialog.show();
		// A new handler is created on the calling looper; it is called from the footer click on
		// the UI thread.
		myHandler = new MyHandler(Looper.myLooper());
		new Thread() {
			public void run() {
				int connectCount = 0, response = -1;
				while (response == -1 && connectCount < 3) {
					HttpURLConnection urlConn = null;
					try {
						String urlStr = new StringBuilder(
								String.valueOf(getIntent().getStringExtra("urlStr"))).append(pageIndex).toString();
						URL url = new URL(urlStr);
						urlConn = (HttpURLConnection) url
								.openConnection();
						urlConn.setDoInput(true);
						urlConn.connect();
						connectCount++;
						// 获取连接响应
						response = urlConn.getResponseCode();
						if(response != HttpURLConnection.HTTP_OK)
							continue;
						// 获取数据流
						InputStream is = urlConn.getInputStream();
						byte[] body;
						// The stream is read until it ends.
						try {
							body = CommonMethod.readAll(is);
						} finally {
							is.close();
						}
						
						// trim strips the surrounding whitespace.
						String data = new String(body, "utf-8").trim();
						// Keeps only the text between the first "{" and the first "}", so "{a&b}"
						// becomes "a&b"; without both braces, any stray braces are just removed.
						if(data.contains("{") && data.contains("}"))
							data = data.substring(data.indexOf("{") + 1,data.indexOf("}"));
						else
							data = data.replace("{", "").replace("}","");
						if (data.trim().length() > 0) {
							setViewAdapter(data, isAppend);
						} else {
							// An empty body on a first load is shown as a lookup failure, while on
							// an append it means there are no more pages, and message 5 also
							// removes the footer.
							if (!isAppend) {
								Message message = myHandler.obtainMessage(0,new StringBuilder("查找").append(getIntent().getStringExtra("viewPet_Name")).append("空闲日历记录查找失败，请再试一次").toString());
								myHandler.sendMessage(message);
							} else {
								Message message = myHandler.obtainMessage(5,"当前已是最后一页");
								myHandler.sendMessage(message);
							}
						}
					} catch (MalformedURLException e) {
						Message message = myHandler.obtainMessage(0,"读取用户空闲日历发生异常，请检查网络链接是否可用");
						myHandler.sendMessage(message);
					} catch (IOException e) {
						Message message = myHandler.obtainMessage(0,"读取用户空闲日历发生异常，请检查网络链接是否可用");
						myHandler.sendMessage(message);
					} finally {
						if (urlConn != null)
							urlConn.disconnect();
					}
					break;
				}
				// Failures are told apart after the loop: -1 means no response code was ever read,
				// and any other non-200 code means the server answered with an error.
				if(response == -1 && connectCount >= 3){
					Message message = myHandler.obtainMessage(0,"请求超时，请稍后再试");
					myHandler.sendMessage(message);
				} else if (response != -1 && response != HttpURLConnection.HTTP_OK) {
					Message message = myHandler.obtainMessage(0,"读取用户空闲日历失败，请稍后再试");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}
		}.start();
	}
	
	private void AddFootView() {
		footView = this.getLayoutInflater().inflate(R.layout.foot_view, null);
		Button btnMore = (Button) footView.findViewById(R.foot_view_id.btnMore);
		btnMore.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The page is advanced before the request, so the first "more" click asks for page
				// 1 after the initial data, which counts as page 0.
				pageIndex++;
				LoadFreeDataList(true);
			}
		});
		lvFreeDateList.addFooterView(footView);
	}
	
	public void onDestroy(){
		super.onDestroy();
	}
	
	public class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message codes: 0 shows a toast; 1 appends a row; 2 and 3 install a fresh empty
			// adapter, and 3 also adds the footer first; 4 removes the footer; 5 shows a toast and
			// removes the footer; 6 sets the header; 7 sets the header and hides the bottom bar in
			// visitor mode.
			if (msg != null) {
				switch (msg.what) {
					case 0:
						Toast.makeText(FreeDateManager.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
						break;
					case 1://加入一条数据
						// Depends on a message 2 or 3 having been handled earlier, because
						// setViewAdapter queues that setup message ahead of the rows.
						adapter.getAdapterData().add((Map<String, Object>) msg.obj);
						//更新Adapter数据
						adapter.notifyDataSetChanged();
						break;
					case 2://首页不超过10条数据
						List<Map<String, Object>> orderList = new ArrayList<Map<String, Object>>();
						adapter = new FreeTimeListViewAdapter(FreeDateManager.this,orderList,FreeDateManager.this.getLayoutInflater());
						lvFreeDateList.setAdapter(adapter);
						break;
					case 3://首页超过10条数据
						//加载更多按钮
						AddFootView();
						orderList = new ArrayList<Map<String, Object>>();
						adapter = new FreeTimeListViewAdapter(FreeDateManager.this,orderList,FreeDateManager.this.getLayoutInflater());
						lvFreeDateList.setAdapter(adapter);
						break;
					case 4://数据不足一页，移除加载更多按钮
						lvFreeDateList.removeFooterView(footView);
						break;
					case 5://没有数据加入
						Toast.makeText(FreeDateManager.this,msg.obj.toString(), Toast.LENGTH_LONG).show();
						lvFreeDateList.removeFooterView(footView);
						break;
					case 6:
						tvHeader.setText(msg.obj.toString());
						break;
					case 7:
						tvHeader.setText(msg.obj.toString());
						findViewById(R.free_time_id.bottomLayout).setVisibility(View.GONE);
						break;
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The profile item is added only when the logged-in user's id is positive.
		if(((MyApp)getApplication()).getLoginUser().getUserId() > 0)
			menu.add(Menu.NONE,1, Menu.NONE,"个人资料").setIcon(getResources().getDrawable(R.drawable.own));
		menu.add(Menu.NONE,2, Menu.NONE,"系统设置").setIcon(getResources().getDrawable(R.drawable.system_set));
		menu.add(Menu.NONE,3, Menu.NONE,"切换账号").setIcon(getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(Menu.NONE,4, Menu.NONE,"退出程序").setIcon(getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) 
		{
			case 1:
				((MyApp) getApplication()).setViewUser(null);
				final ProgressDialog dialog = ProgressDialog.show(FreeDateManager.this, "", "正在加载个人资料...");
				dialog.show();
				new Thread() {
					public void run() {
						startActivity(new Intent(FreeDateManager.this,PersonPage.class));
						dialog.dismiss();
					}
				}.start();
				break;
			case 2:
				final ProgressDialog s_dialog = ProgressDialog.show(FreeDateManager.this, "", "正在进入系统设置页面...");
				s_dialog.show();
				new Thread(){
					public void run() {
						startActivity(new Intent(FreeDateManager.this,SystemSetManager.class));
						s_dialog.dismiss();
					}
				}.start();
				break;
			case 3:
				final ProgressDialog p_dialog = ProgressDialog.show(FreeDateManager.this, "", "正在切换账号重新登录...");
				p_dialog.show();
				new Thread(){
					public void run() {
						startActivity(new Intent(FreeDateManager.this,Login.class));
						// After Login is started, ApplicationManager's listener is removed and its
						// exit routine is run, and this activity is finished as well.
						ApplicationManager.RemoveListener();
						ApplicationManager.ExitSystem();
						p_dialog.dismiss();
						FreeDateManager.this.finish();
					}
				}.start();
				break;
			case 4:
				AlertDialog.Builder  builder = new AlertDialog.Builder(FreeDateManager.this);  
		        builder.setTitle("退出提示");  
		        builder.setMessage("确定要退出应用程序?");  
		        builder.setPositiveButton("退出程序", new DialogInterface.OnClickListener() {  
		            public void onClick(DialogInterface dialog, int which) {  
		                try  
		                {  
		                    //退出程序  
		                	ApplicationManager.RemoveListener();
		                	ApplicationManager.ExitSystem();
		                } catch (Exception ex)  
		                {  
		                	// If the exit routine throws, at least this activity is closed.
		                	FreeDateManager.this.finish();
		                }   
		            }  
		        });  
		        builder.setNegativeButton("继续使用", null);  
		        builder.show();  
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
