/*
 * Lists the users who signed in to an activity, ten per page, and opens a user's sign-in history
 * when a row is tapped. The first page arrives as raw text in the "data" extra. Later pages, and
 * refreshes, are fetched from CreateActivityServlet on a worker thread. LoadListView parses the
 * text off the UI thread and posts each outcome as a coded message to QueryUserHandler, which
 * alone touches the adapter and list view. AsyncLoader replaces placeholder photos as downloads
 * finish. pageIndex is shared by the footer button, the fetch thread and the position passed to
 * each photo loader.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvivo.adapter.SignInUserAdapter;
import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
import com.pelvivo.entity.User;
import com.pelvivo.tool.CommonMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SignInUser extends Activity 
{
	private ListView lvUsers;
	
	/**
	 * Replaced by a fresh adapter on handler codes 2 and 3. Users appended before that replacement
	 * would be lost, so the code 2 or 3 message is always sent first.
	 */
	private SignInUserAdapter adapter;
	/**
	 * Recreated on the main looper before each worker thread starts. Worker threads only send
	 * messages to it.
	 */
	private QueryUserHandler handler;
	
	/**
	 * Zero-based page number. It is advanced by the footer button and taken back by a failed
	 * append.
	 */
	private int pageIndex = 0;
	/**
	 * Stays null until a first page of ten or more records arrives.
	 */
	private View footView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in_user_list);
		ApplicationManager.runningContexts.add(this);
		InstanceView();
		InitView();
		SetViewListener();
	}
	private void InstanceView()
	{
		lvUsers = (ListView) findViewById(R.sign_in_user_list_id.lvUsers);
	}
	private void InitView()
	{
		final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载签到用户资料...");
		dialog.show();
		// InitView runs from onCreate, so myLooper is the main looper, and the worker's messages
		// are handled on the UI thread.
		handler = new QueryUserHandler(Looper.myLooper());
		new Thread()
		{
			public void run()
			{
				LoadListView(getIntent().getStringExtra("data"),false);
				dialog.dismiss();
			}
		}.start();
	}
	
	private void LoadListView(String str, boolean IsAdd)
	{
		if (str != null && str.trim().length() > 0)
		{
			// Records are separated by ";" and fields by "&", in the order id, nickname, photo URL
			// or "null", remark, kaixin. For example, "7&Ann&null&hi&3" gives user 7 with no
			// remote photo.
			String[] UserStrArr = str.split(";");
			if (UserStrArr != null && UserStrArr.length > 0)
			{
				// Ten or more records means more pages may exist. A first load then sends code 3
				// (new adapter plus footer), and an append keeps the footer. With fewer records, a
				// first load sends code 2 and an append sends code 4 to remove the footer. These
				// messages are queued before any code 1, so the adapter exists before users are
				// added.
				if (UserStrArr.length >= 10)
				{
					if (!IsAdd)
					{
						Message message_0 = handler.obtainMessage(3, "");
						handler.sendMessage(message_0);
					}
				}
				else
				{
					if (!IsAdd)
					{
						Message message_0 = handler.obtainMessage(2, "");
						handler.sendMessage(message_0);
					}
					else
					{
						Message message_0 = handler.obtainMessage(4, "");
						handler.sendMessage(message_0);
					}
				}
				int i = 0;
				for (; i <= UserStrArr.length - 1; i++)
				{
					String[] detailstr = UserStrArr[i].split("&"); 
					// Records with fewer than five fields are skipped without a message.
					if (detailstr != null && detailstr.length >= 5)
					{
						User user = new User();
						user.setUserId(Integer.parseInt(detailstr[0]));
						user.setPetName(detailstr[1]);
						user.setRemark(detailstr[3]);
						// A placeholder photo is shown until AsyncLoader supplies a downloaded
						// one.
						user.setPhoto(BitmapFactory.decodeResource(getResources(), R.drawable.d));
						user.setKaiXin(detailstr[4]);
						Message message_1 = handler.obtainMessage(1, user);
						handler.sendMessage(message_1);
						// Example: page 2, record 3 gives list position 23. The photo goes to
						// this user object, wherever its row is by then.
						if (!detailstr[2].equals("null"))//异步从链接加载图片
							new AsyncLoader(user).execute(String.valueOf(pageIndex * 10 + i),detailstr[2]);
					}
				}
			}
			else
			{
				Message message_0 = handler.obtainMessage(0,"没有找到任何用户资料");
				handler.sendMessage(message_0);
			}
		}
		else
		{
			// Null or blank input ends as a code 0 toast, and nothing is added.
			Message message_0 = handler.obtainMessage(0,"没有找到任何用户资料");
			handler.sendMessage(message_0);
		}
	}
	
	/**
	 * params[0] is the list position as text and params[1] is the photo URL. The download runs in
	 * doInBackground, and the position is parsed back as the result, which onPostExecute does not
	 * use.
	 */
	class AsyncLoader extends AsyncTask<String, Integer, Integer>
	{
		private final User user;
		private Bitmap bm;
		
		AsyncLoader(User user)
		{
			this.user = user;
		}
		
		@Override
		protected Integer doInBackground(String... params)
		{
			try 
			{
				// Any exception leaves bm null, so the placeholder photo stays.
				bm = CommonMethod.LoadImageFromDistance(SignInUser.this, params[1]);
			} 
			catch (NumberFormatException e) 
			{
				
			}
			catch (Exception e)
			{
				
			}
			
			return Integer.parseInt(params[0]);
		}
		@Override
		protected void onPostExecute(Integer result) 
		{
			//在界面线程中写回图片
			if (bm != null)
				user.setPhoto(bm);
			// The list is refreshed even when the download failed.
			adapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}
	private void SetViewListener()
	{
		lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,	long id)
			{
				final ProgressDialog dialog = ProgressDialog.show(SignInUser.this, "", "正在加载个人活动签到记录..",true);
				dialog.show();
				// The listener runs on the UI thread, so this handler is again bound to the main
				// looper.
				handler = new QueryUserHandler(Looper.myLooper());
				new Thread()
				{
					public void run()
					{
						int responseCode = -1;
						int i = 0;
						int userId = ((User) adapter.getDataSource().get(position)).getUserId();
						BaseUrl bu = new BaseUrl();
						// The loop repeats only while getResponseCode returns -1, for at most 3
						// attempts; a try without a response code is retried silently. Any real
						// status code or other exception ends it through break.
						while (responseCode == -1 && i < 3)
						{
							HttpURLConnection connection = null;
							try {
								i++;
								// Only the first page of the user's history for this activity
								// (actID) is requested.
								URL url = new URL(bu.baseUrlStr + "SignInRecordServlet?id=" + userId + "&actionId=" + getIntent().getStringExtra("actID") + "&pageIndex=0");
								connection = (HttpURLConnection) url.openConnection();
								connection.connect();
								responseCode = connection.getResponseCode();
								if (responseCode == 200)
								{
									InputStream is = connection.getInputStream();
									// The whole reply is read before it is parsed.
									byte[] body = CommonMethod.readAll(is);
									is.close();
									// Keeps the text between the first "{" and the last "}". For
									// example, "{a;b}" gives "a;b". Without both braces, any stray
									// brace is removed instead.
									String data = new String(body, "utf-8").trim();
									if (data.contains("{") && data.contains("}"))
										data = data.substring(data.indexOf("{") + 1, data.lastIndexOf("}"));
									else
										data = data.replace("{", "").replace("}", "");
									if (data != null && data.length() > 0)
									{
										Intent intent = new Intent(SignInUser.this,SignInHistory.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.putExtra("listData", data);
										intent.putExtra("userId", userId);
										intent.putExtra("actID", getIntent().getStringExtra("actID"));
										// The label wraps the user's kaixin value: "5" gives
										// "签到记录(5)", and "null" is blanked, giving "签到记录()".
										intent.putExtra("signInTotal", "签到记录(" + ((User) adapter.getDataSource().get(position)).getKaixin().replace("null","") + ")");
										startActivity(intent);
									}
									else
									{
										Message message_1 = handler.obtainMessage(0,"查找用户用户签到记录失败，请再试一次");
										handler.sendMessage(message_1);
									}
								}
								else
								{
									Message message_1 = handler.obtainMessage(0,"查找用户用户签到记录失败，请再试一次");
									handler.sendMessage(message_1);
								}
							} 
							catch (UnsupportedEncodingException e) 
							{
								Message message_1 = handler.obtainMessage(0,"请求网络资源地址不正确,请检查网络链接是否正常");
								handler.sendMessage(message_1);
							}
							catch (IOException e) 
							{
								// An IOException before any response code goes back to the loop
								// for another attempt. After a code has arrived, it ends as a
								// toast.
								if (responseCode == -1)
									continue;
								Message message_1 = handler.obtainMessage(0,"读取签到历史信息发生异常，请稍候再试!");
								handler.sendMessage(message_1);
							}
							finally
							{
								if (connection != null)
									connection.disconnect();
							}
							break;
						}
						// The timeout toast appears only when all three attempts ended without a
						// response code.
						if (i >= 3 && responseCode == -1)//网络连接超时
						{
							Message message_1 = handler.obtainMessage(0,"请求超时，请再试一次!");
							handler.sendMessage(message_1);
						}
						dialog.dismiss();
					}
				}.start();		
			}
		});
	}
	
	public void GoBackToActDetail(View v)
	{
		finish();
	}
	
	/**
	 * Fetches page pageIndex. IsAdd is true when the footer button appends the next page, and
	 * false for a fresh first-page load from RefreshUserList.
	 */
	public void GetActSignInUsersInfo(final boolean IsAdd)
	{
		final ProgressDialog dialog = ProgressDialog.show(SignInUser.this, "", "正在加载所有签到用户的资料...");
		dialog.show();
		handler = new QueryUserHandler(Looper.myLooper());
		new Thread()
		{
			@Override
			public void run()
			{
				int i = 0;
				int responseCode = -1;
				BaseUrl bu = new BaseUrl();
				while (responseCode == -1 && i < 3)//网络连接不成功
				{
					HttpURLConnection connection = null;
					try
					{
						i++;
						URL url = new URL(bu.baseUrlStr + "CreateActivityServlet?actId=" + getIntent().getStringExtra("actID") + "&handler=querySignInUser&pageIndex=" + pageIndex);
						connection = (HttpURLConnection) url.openConnection();
						connection.setDoInput(true);
						connection.connect();
						responseCode = connection.getResponseCode();
						if (responseCode == 200)//网络连接成功，且请求内容正确
						{
							InputStream is = connection.getInputStream();
							byte[] body = CommonMethod.readAll(is);
							is.close();
							String data = new String(body,"utf-8").trim();
							// Keeps the text between the first "{" and the first "}". For example,
							// "{1&a&null&r&2}" gives "1&a&null&r&2".
							if (data.contains("{") && data.contains("}"))
								data = data.substring(data.indexOf("{") + 1, data.indexOf("}"));
							else
								data = data.replace("{", "").replace("}", "");
							if (data.trim().length() > 0)
								LoadListView(data,IsAdd);
							else//用户数据没有
							{
								// An empty reply means there are no sign-ins on a first load, or
								// no further page on an append.
								if (!IsAdd)
								{
									Message message_u = handler.obtainMessage(0,"暂时还没有用户在活动中签到过");
									handler.sendMessage(message_u);
								}
								else
								{
									Message message_u = handler.obtainMessage(0,"当前已经是最后一页");
									handler.sendMessage(message_u);
								}
							}
						}
						else
						{
							// For an append, pageIndex is taken back so that the next "more" tap
							// asks for the same page again.
							if (IsAdd)
								pageIndex--;
							Message messages = handler.obtainMessage(0, "读取活动签到用户数据失败，请检查网络链接是否可用");
							handler.sendMessage(messages);
						}
					}
					catch (MalformedURLException e)
					{
						if (IsAdd)
							pageIndex--;
						Message messages = handler.obtainMessage(0, "网络链接地址不正确，请检查网络链接是否可用");
						handler.sendMessage(messages);
					}
					catch (IOException e)
					{
						if (responseCode == -1)
							continue;
						if (IsAdd)
							pageIndex--;
						Message messages = handler.obtainMessage(0, "读取活动签到用户数据失败，请检查网络链接是否可用");
						handler.sendMessage(messages);
					}
					finally
					{
						if (connection != null)
							connection.disconnect();
					}
					break;
				}
				// An append that timed out on all three attempts also takes pageIndex back.
				if (i >= 3 && responseCode == -1)//请求超时，请稍后再试
				{
					if (IsAdd)
						pageIndex--;
					Message messages = handler.obtainMessage(0, "请求超时，请稍后再试");
					handler.sendMessage(messages);
				}
				dialog.dismiss();
			}
		}.start();
	}
	
	/**
	 * Each code maps to one UI action: 0 shows msg.obj as a toast, 1 appends the User in msg.obj,
	 * 2 installs an empty adapter, 3 does the same after adding the footer, and 4 removes the
	 * footer.
	 */
	class QueryUserHandler extends Handler
	{
		public QueryUserHandler(Looper looper)
		{
			super(looper);
		}
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg != null)
			{
				switch (msg.what)
				{
				case 0:
					// Duration 1 is the value of Toast.LENGTH_LONG.
					Toast.makeText(SignInUser.this, msg.obj.toString(), 1).show();
					break;
				case 1:
					adapter.getDataSource().add((User) msg.obj);
					adapter.notifyDataSetChanged();
					break;
				case 2:
					List<User> userList = new ArrayList<User>();
					adapter = new SignInUserAdapter(SignInUser.this, SignInUser.this.getLayoutInflater(), userList, getIntent().getStringExtra("actID"));
					lvUsers.setAdapter(adapter);
					break;
				case 3:
					// The footer is added before setAdapter, the order older ListView versions
					// need for footers.
					AddFootView();
					List<User> UserList = new ArrayList<User>();
					adapter = new SignInUserAdapter(SignInUser.this, SignInUser.this.getLayoutInflater(), UserList, getIntent().getStringExtra("actID"));
					lvUsers.setAdapter(adapter);
					break;
				case 4:
					lvUsers.removeFooterView(footView);
					break;
				}
			}
		}
	}
	
	/**
	 * Restarts at page 0 and drops the footer. The reload then installs a new adapter through code
	 * 2 or 3.
	 */
	public void RefreshUserList(View v)
	{
		pageIndex = 0;
		lvUsers.removeFooterView(footView);
		GetActSignInUsersInfo(false);
	}
	
	/**
	 * A new footer view is inflated on each call. Only code 3, sent for first-page loads of ten or
	 * more records, calls this.
	 */
	private void AddFootView()
	{
		footView = getLayoutInflater().inflate(R.layout.foot_view, null);
		Button btnMore = (Button) footView.findViewById(R.foot_view_id.btnMore);
		btnMore.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Advanced before the fetch, so the request asks for the next page and new
				// positions continue from pageIndex * 10; a failed fetch takes it back.
				pageIndex++;
				GetActSignInUsersInfo(true);
			}
		});
		lvUsers.addFooterView(footView);
	}
	
	@Override
	public void onDestroy()
	{
		ApplicationManager.runningContexts.remove(this);
		super.onDestroy();
	}
	/** -----------------------------------扩展菜单---------------------------------------- */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (((MyApp)this.getApplication()).getLoginUser().getUserId() > 0)
		{
			menu.add(Menu.NONE , 1, Menu.NONE, "个人资料").setIcon(getResources().getDrawable(R.drawable.own));
		}
		menu.add(Menu.NONE , 2, Menu.NONE, "系统设置").setIcon(getResources().getDrawable(R.drawable.system_set));
		menu.add(Menu.NONE , 3, Menu.NONE, "切换账号").setIcon(getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(Menu.NONE , 4, Menu.NONE, "退出程序").setIcon(getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		ProgressDialog dialog;
		switch(item.getItemId())
		{
			// Ids 1 to 4 match the entries added in onCreateOptionsMenu.
			case 1:
				((MyApp) this.getApplication()).setViewUser(null);
				dialog = ProgressDialog.show(SignInUser.this,"","正在加载个人资料...");
				dialog.show();
				final ProgressDialog dialog1 = dialog;
				new Thread()
				{
					public void run()
					{
						SignInUser.this.startActivity(new Intent(SignInUser.this, PersonPage.class));
						dialog1.dismiss();
					}
				}.start();
				break;
			case 2:
				dialog = ProgressDialog.show(SignInUser.this,"","正在进入系统设置页面...");
				dialog.show();
				final ProgressDialog s_dialog = dialog;
				new Thread()
				{
					public void run()
					{
						SignInUser.this.startActivity(new Intent(SignInUser.this,SystemSetManager.class));
						s_dialog.dismiss();
					}
				}.start();
				break;
			case 3:
				dialog = ProgressDialog.show(SignInUser.this,"","正在切换账号重新登录...");
				dialog.show();
				final ProgressDialog p_dialog = dialog;
				new Thread()
				{
					public void run()
					{
						// Login is started before ExitSystem runs, and this activity finishes
						// last.
						SignInUser.this.startActivity(new Intent(SignInUser.this,Login.class));
						ApplicationManager.RemoveListener();
						ApplicationManager.ExitSystem();
						p_dialog.dismiss();
						SignInUser.this.finish();
					}
				}.start();
				break;
			case 4:
				// If RemoveListener or ExitSystem throws after confirmation, only this activity is
				// finished.
				new AlertDialog.Builder(this)
				 			   .setTitle("退出提示")
				 			   .setMessage("确定要退出应用程序?")
				 			   .setPositiveButton("退出程序", 
				 			    		  new DialogInterface.OnClickListener()
				 			    		  {
				 							  public void onClick(DialogInterface dialogInterface, int which)
				 							  {
				 								  try 
				 								  {
				 									  ApplicationManager.RemoveListener();
				 									  ApplicationManager.ExitSystem();
				 								  } 
				 								  catch (Exception e) 
				 								  {
				 									  SignInUser.this.finish();
				 								  }	  
				 							  }						 
				 			    		  }).setNegativeButton("继续使用", null).show();
				 			   break;
		}
		// Every case, handled or not, returns the superclass result.
		return super.onOptionsItemSelected(item);
	}
	/** -----------------------------------扩展菜单---------------------------------------- */
}
