/*
 * Shows one friend's sign-in comment with its list of replies, and lets the logged-in user post a
 * reply. The header comes from intent extras and the bitmap held in MyApp. The first page of
 * replies comes from the 'data' extra, and later pages come from the 'urlStr' extra with pageIndex
 * appended. Network work runs on plain threads, which report back through MyHandler messages on
 * the main looper, and those messages make every view and adapter change. The adapter is built by
 * a DELAY_LIST or NO_MORE message, or by PUBLISH_SUCCESS when none exists, so that message must be
 * queued before any ADD_CARD.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.custom.view.SignInReviewListAdapter;
import com.pelvivo.custom.view.SignInReviewListView;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.CommonMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class SignInCommentReply extends Activity {
	private ImageView ivPerson;
	private TextView tvPetName;
	private TextView tvComment;
	private TextView tvPublishTime;
	private SignInReviewListView lvReviews;
	private SignInReviewListAdapter adapter;
	private EditText etReview;
	private TextView tvTotal;
	/**
	 * Zero-based page number appended to the 'urlStr' extra. Page 0 arrives in the 'data' extra,
	 * so the first LoadMoreData request asks for page 1; it is stepped back when a load-more
	 * brings no 200 body.
	 */
	private int pageIndex=0;
	/**
	 * Footer row for loading more replies. VISIBLE means further pages may exist and GONE means
	 * the list is complete; PUBLISH_SUCCESS reads this state to decide how to insert a new reply.
	 */
	private View footerView;
	/**
	 * Recreated on the main looper whenever a publish or load-more starts; every instance posts to
	 * the same queue, so messages keep their order.
	 */
	private MyHandler myHandler;
	/**
	 * Seeded from the 'replyCount' extra and raised by one for each successful publish; drives the
	 * tvTotal label.
	 */
	private int total=0;//总的回复人数
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.signin_comment_reply_list);	
		
		ApplicationManager.runningContexts.add(this);
		
		// Views must be looked up before InitView, because the messages it queues are handled
		// against these fields.
		InstanceView();
		
		InitView();
	}
	
	//实例化控件
	private void InstanceView()
	{
		etReview=(EditText)findViewById(R.signin_comment_reply_list_id.etReview);
		lvReviews=(SignInReviewListView)findViewById(R.signin_comment_reply_list_id.lvReviews);
		tvTotal=(TextView)findViewById(R.signin_comment_reply_list_id.tvReviews);
		// Moves focus onto the count label so the reply field does not hold focus when the screen
		// opens.
		tvTotal.requestFocus();
		footerView=(View)findViewById(R.signin_comment_reply_list_id.moreLayout);
		ivPerson=(ImageView)findViewById(R.signin_comment_reply_list_id.ivPerson);
		tvPetName=(TextView)findViewById(R.signin_comment_reply_list_id.tvPetName);
		tvComment=(TextView)findViewById(R.signin_comment_reply_list_id.tvMoodComment);
		tvPublishTime=(TextView)findViewById(R.signin_comment_reply_list_id.tvCommentDate);
	}
	
	//初始化视图
	private void InitView()
	{
		// UPDATE_USER_HEAD is queued before the worker starts, so the header and total are set
		// before any list message is handled.
		myHandler=new MyHandler(Looper.myLooper());
		Message msg=myHandler.obtainMessage(MyHandler.UPDATE_USER_HEAD,"");
		myHandler.sendMessage(msg);
		
		new Thread(){
			public void run(){
				// The first page is parsed off the UI thread with hasDelayed false, so
				// LoadListView also queues the adapter-creating message.
				LoadListView(getIntent().getStringExtra("data"),false);
			}
		}.start();
	}
	
	//通过服务器返回的字符串解析数据并显示
	//formate:replyId&petName&photoUrl&comment&signinTime&replyCount&userId;
	private void LoadListView(String sign_in_data,boolean hasDelayed)
	{
		if(sign_in_data!=null&&sign_in_data.length()>0)
		{
			// Input that is null, empty, or only ';' characters (split drops trailing empty
			// strings, leaving zero records) ends in ONLY_TOTAL, which only sets the label.
			String[] com_recods=sign_in_data.split(";");
			if(com_recods!=null&&com_recods.length>0)
			{
				// Five or more records count as a full page. On a first load DELAY_LIST builds the
				// adapter and shows the footer; on a load-more nothing is sent, so the adapter and
				// visible footer stay. Fewer records mean the last page: NO_MORE on a first load,
				// HIDE_FOOTER later. For example, three records on page 2 append three rows and
				// hide the footer.
				if(com_recods.length>=5)
				{
					//有分页
					if(!hasDelayed)
					{
						Message msg=myHandler.obtainMessage(MyHandler.DELAY_LIST,"");
						myHandler.sendMessage(msg);
					}
				}
				else
				{
					//没有分页
					if(!hasDelayed)
					{
						Message msg=myHandler.obtainMessage(MyHandler.NO_MORE,"");
						myHandler.sendMessage(msg);
					}
					else
					{
						Message msg=myHandler.obtainMessage(MyHandler.HIDE_FOOTER,"");
						myHandler.sendMessage(msg);
					}
				}
				// Runs after the adapter message is queued, so each ADD_CARD finds an adapter. A
				// record with fewer than seven '&' fields is skipped.
				for(int index=0;index<=com_recods.length-1;index++)
				{
					String[] datas=com_recods[index].split("&");
					if(datas.length>=7)
					{
						AddListItem(index,datas[0],datas[1],datas[2],datas[3],datas[4],datas[5],datas[6]);
					}
				}
			}
			else
			{
				Message msg=myHandler.obtainMessage(MyHandler.ONLY_TOTAL,
							"还没有好友发表评论，自己顶一个");
				myHandler.sendMessage(msg);
			}	
		}
		else
		{
			Message msg=myHandler.obtainMessage(MyHandler.ONLY_TOTAL,
					"还没有好友发表评论，自己顶一个");
			myHandler.sendMessage(msg);		
		}
	}
	
	//装配到适配器
	//replyId&petName&photoUrl&comment&signinTime&replyCount&userId;
	private void AddListItem(int index,String replyId,String petName,String photoUrl,String comment,String signInTime,
							 String replyCount,String userId)
	{
		Map<String,Object> map=new HashMap<String, Object>();
		map.put("replyId", replyId);
		map.put("petName", petName);
		map.put("reviewComment", comment);
		map.put("date",signInTime);
		map.put("replyCount",replyCount);
		// Each row starts with a bundled placeholder picture, which AsyncLoader replaces once the
		// download succeeds.
		map.put("photo",BitmapFactory.decodeResource(getResources(), R.drawable.d));	
		map.put("photoUrl",photoUrl);
		map.put("userId", userId);
		Message msg=myHandler.obtainMessage(MyHandler.ADD_CARD, map);
		myHandler.sendMessage(msg);
	}
	
	//发表评论
	public void PublishReview(View v)
	{
		// Blank text and text longer than 255 characters after trimming are rejected before any
		// request; the untrimmed text is what gets sent.
		if(etReview.getText().toString().trim().length()<=0){
			Toast.makeText(SignInCommentReply.this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
		}
		else if(etReview.getText().toString().trim().length()>255){
			Toast.makeText(SignInCommentReply.this, "评论内容不能超过255个字符", Toast.LENGTH_SHORT).show();
		}
		else{
			final ProgressDialog dialog=ProgressDialog.show(this, "", "正在提交评论数据...");
			dialog.show();
			myHandler=new MyHandler(Looper.myLooper());
			
			new Thread()
			{
				public void run(){
					int failed_connection_count=0;
					int status_code=-1;//http状态码
					
					// Time taken when the worker starts, formatted as month, day, hour and minute;
					// PUBLISH_SUCCESS shows it as the new row's date.
					Calendar cal=Calendar.getInstance();
					SimpleDateFormat sdf=new SimpleDateFormat("MM月dd日 HH时mm分");
					
					String addr_str="FriendSignInServlet";//需要请求的地址
					String review_comment="";//提交的评论数据
					
					// Payload is userId&register_comment_id&text. Any '&' is removed from the text
					// and ''' becomes '’', so the text cannot add extra fields.
					review_comment=((MyApp)getApplication()).getLoginUser().getUserId()+"&"
								   +getIntent().getIntExtra("register_comment_id", 0)+"&"
								   +etReview.getText().toString()
							.replace("'", "’").replace("&","");
					//注意如果第一次连接失败，其后剩余的时间中，将不再连接
					BaseUrl bu=new BaseUrl();
					// Retries only while getResponseCode keeps returning -1, at most three times.
					// A MalformedURLException or IOException posts one toast and leaves the loop.
					// The counter rises only after connect() returns.
					while(failed_connection_count<3&&status_code==-1)
					{
						try{
							
							// 创建一个url对象
							URL url=new URL(new StringBuilder(String.valueOf(bu.baseUrlStr)).append(addr_str).toString());
							
							HttpURLConnection connection=(HttpURLConnection)url.openConnection();
							
							connection.setDoOutput(true);
							connection.setDoInput(true);
												
							//建立连接
							connection.connect();
							//标识连接次数
							failed_connection_count++;
							OutputStream outputStream = connection.getOutputStream();
							outputStream.write(review_comment.getBytes("utf-8"));
							outputStream.flush();
							outputStream.close();
							
							status_code=connection.getResponseCode();
							
							if(status_code==200)
							{
								InputStream dis = connection.getInputStream(); 
								byte[] body=CommonMethod.readAll(dis);
								dis.close();
								String succeess=new String(body,"utf-8");
								
								// Only the text between the first '{' and the first '}' is kept,
								// e.g. 'x{success&42}y' becomes 'success&42'. The words are tested
								// in the order success, exists, fail, and a 200 body matching none
								// of them posts nothing.
								if(succeess.contains("{")&&succeess.contains("}"))
								{
									succeess=succeess.substring(succeess.indexOf("{")+1,succeess.indexOf("}"));
								}
								else
								{
									succeess=succeess.replace("{", "").replace("}", "");
								}
								if(succeess.contains("success"))
								{
									//发表成功，刷新列表数据
									Message msg=myHandler.obtainMessage(MyHandler.PUBLISH_SUCCESS,
											new String[]{succeess,sdf.format(cal.getTime())});
									myHandler.sendMessage(msg);
								}
								else if(succeess.contains("exists"))
								{
									//您已经发表过同样的评论
									Message msg=myHandler.obtainMessage(MyHandler.SHOW_INFO,
											"你已经发表过同样的评论!");
									myHandler.sendMessage(msg);
								}
								else if(succeess.contains("fail"))
								{
									Message msg=myHandler.obtainMessage(MyHandler.SHOW_INFO,
											"评论失败,请再试一次!");
									myHandler.sendMessage(msg);
								}//if
							}//if
							else
							{
								Message msg=myHandler.obtainMessage(MyHandler.SHOW_INFO,
										"评论失败,请再试一次!");
								myHandler.sendMessage(msg);
							}
						}
						catch (MalformedURLException e) {
							Message msg=myHandler.obtainMessage(MyHandler.SHOW_INFO,"提交回复数据发生异常，请检查网络链接是否可用");
							myHandler.sendMessage(msg);
							break;
						} 
						catch (IOException e) {
							Message msg=myHandler.obtainMessage(MyHandler.SHOW_INFO,"提交回复数据发生异常，请检查网络链接是否可用");
							myHandler.sendMessage(msg);
							break;
						}
					}//while
					if(failed_connection_count>=3)
					{
						Message msg=myHandler.obtainMessage(MyHandler.SHOW_INFO,"请求超时，请再试一次");
						myHandler.sendMessage(msg);
					}
					// Dismissed on the worker after the loop, whether the loop ended by an answer,
					// an exception break or the attempt limit.
					dialog.dismiss();
				}//run
			}.start();
		}//else
	}//PublishReview
	
	//取消回复
	public void CancelReview(View v)
	{
		CanclePublishReviewHanler(1);
	}
	
	//取消发表评论
	private void CanclePublishReviewHanler(final int flag)
	{
		// Flag 1 (cancel button) only clears the field after confirmation; flags 2 (back-to-list
		// button) and 3 (back key) also finish. With an empty field no dialog appears and every
		// flag finishes at once, so cancel on an empty field closes the screen.
		if(etReview.getText().toString().length()>0)
		{
			new AlertDialog.Builder(this)
			.setMessage("确认要放弃发表已经输入的评论?") 
			.setPositiveButton("确定", new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){
				switch (flag) {
				case 3:
				case 2:finish();break;
				}
				etReview.setText("");
				tvTotal.requestFocus();
				}}).setNegativeButton("取消", null).show();
		}//if
		else
		{
			finish();
		}
	}
	
	//返回到好友状态列表
	public void BackToFriendStatus(View v)
	{
		CanclePublishReviewHanler(2);
	}
	
	//加载更多数据
	public void LoadMoreData(View v){
		// The page advances before the request; LoadReplyList steps it back when nothing loads, so
		// the next tap asks for the same page again.
		pageIndex++;
		LoadReplyList(true);
	}
		
		//加载好友状态评论列表
		public void LoadReplyList(final boolean hasDelayed){
			
			final ProgressDialog dialog=ProgressDialog.show(this, "", "正在加载更多评论数据...");
			dialog.show();
			myHandler=new MyHandler(Looper.myLooper());
			
			new Thread(){
				public void run(){
					int status_code=-1;//Http状态码
					int failted_connection_count=0;
					boolean loaded=false;
					
					// The page number is appended as text, e.g. pageIndex 2 adds '2' to the end of
					// the 'urlStr' extra; pageIndex is read only once, here.
					String addr_str=getIntent().getStringExtra("urlStr")+pageIndex;
					
					// Unlike publishing, a caught exception does not leave the loop: status_code
					// stays -1, so up to three attempts each post an error toast, followed by the
					// timeout toast.
					while(status_code==-1&&failted_connection_count<3)
					{
						try {
							// url对象
							failted_connection_count++;
							URL url=new URL(addr_str);
							
							// 发送请求
							HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
							urlConnection.setDoInput(true);
							urlConnection.connect();
							
							status_code=urlConnection.getResponseCode();
							
							if(status_code==200)
							{
								// 返回结点
								InputStream dis = urlConnection.getInputStream(); 
								byte[] body=CommonMethod.readAll(dis);
								dis.close();
								loaded=true;
								
								// The body is trimmed, then cut to the text inside the first
								// braces, the same way as a publish reply.
								String sign_in_data=new String(body,"utf-8").trim();
								
								if(sign_in_data.contains("{")&&sign_in_data.contains("}"))
								{
									sign_in_data=sign_in_data.substring(sign_in_data.indexOf("{")+1,sign_in_data.indexOf("}"));
								}
								else
								{
									sign_in_data=sign_in_data.replace("{", "").replace("}", "");
								}
								
								// A non-empty body goes through LoadListView with this hasDelayed
								// value. An empty one means no replies: a first load sets the
								// placeholder label, and a load-more shows a last-page toast and
								// hides the footer.
								if(sign_in_data.trim().length()>0)
								{
									LoadListView(sign_in_data,hasDelayed);
								}
								else
								{
									if(!hasDelayed)
									{
										Message msg=myHandler.obtainMessage(MyHandler.ONLY_TOTAL,
												"还没有好友发表评论，自己顶一个");
										myHandler.sendMessage(msg);
									}
									else
									{
										Message msg=myHandler.obtainMessage(MyHandler.ONLY_INFO,
												"当前已是最后一页");
										myHandler.sendMessage(msg);
									}
									
								}
							}
						} catch (MalformedURLException e) {
							Message msg=myHandler.obtainMessage(MyHandler.SHOW_INFO, "网络链接发生异常，暂时不能查看评论信息");
							myHandler.sendMessage(msg);
						} catch (IOException e) {
							Message msg=myHandler.obtainMessage(MyHandler.SHOW_INFO, "网络链接发生异常，暂时不能查看评论信息");
							myHandler.sendMessage(msg);
						}
					}
					if(status_code==-1&&failted_connection_count>=3)
					{
						Message msg=myHandler.obtainMessage(MyHandler.SHOW_INFO, "请求超时，请再试一次");
						myHandler.sendMessage(msg);
					}
					// A non-200 answer, or failure on every attempt, leaves loaded false; stepping
					// the page back keeps pageIndex at the last page actually shown.
					if(hasDelayed&&!loaded)
						pageIndex--;
					dialog.dismiss();
				}
			}.start();
		}

	
	// What this screen left in MyApp for the screen below, kept aside while a screen opened from
	// here runs, so onRestart only applies what that screen left.
	private int[] leftBelow;

	@Override
	public void onStop() {
		super.onStop();
		// Counts are put aside only when another screen covers this one, because a finishing
		// screen gets no onRestart to restore them.
		if (!isFinishing()) {
			leftBelow = ((MyApp) getApplication()).putAsideCounts();
		}
	}

	//从评论列表的记录返回时刷新上一个页面的评论列表
	@Override
	public void onRestart()
	{
		super.onRestart();
		
		MyApp appData=((MyApp)getApplication());
		
		// Values left by a reply screen opened from this list. For example, actionIndex 1 with
		// successCount 2 turns row 1's replyCount '3' into 5, stored as an Integer and read back
		// through toString.
		if(appData.actionIndex>=0&&appData.successCount>0)
		{
			int replyCount=Integer.parseInt(adapter.getAdapterData().get(appData.actionIndex).get("replyCount").toString());
			replyCount+=appData.successCount;
			adapter.getAdapterData().get(appData.actionIndex).put("replyCount", replyCount);
			adapter.refeshDataSet(appData.actionIndex);
			appData.actionIndex=-1;//恢复初始值
			appData.successCount=0;//恢复默认值
		}
		((MyApp) getApplication()).restoreCounts(leftBelow);
		leftBelow = null;
	}
	
	//后退键监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Back always goes through the discard check with flag 3; the method returns false for
			// every key.
			CanclePublishReviewHanler(3);
		}
		return false;
	}
	
	//回收图片资源
		@Override
		public void onDestroy()
		{
			super.onDestroy();
			((MyApp)getApplication()).bitmap=null;
		}
		
		//创建菜单
		public boolean onCreateOptionsMenu(Menu menu) {
			// The profile entry is offered only to a user with a positive id; items 2 to 4 are
			// added for everyone.
			if(((MyApp)getApplication()).getLoginUser().getUserId()>0)
			{
				menu.add(0, 1, 0, "个人资料").setIcon(getResources().getDrawable(R.drawable.own));
			}
			menu.add(0, 2, 0, "系统设置").setIcon(getResources().getDrawable(R.drawable.system_set));
			menu.add(0, 3, 0, "切换账号").setIcon(getResources().getDrawable(R.drawable.switch_user_login));
			menu.add(0, 4, 0, "退出程序").setIcon(getResources().getDrawable(R.drawable.exit_system));
			return super.onCreateOptionsMenu(menu);
		}
		
		//菜单项点击事件处理
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			
			case 1:
				((MyApp)getApplication()).setViewUser(null);
				final ProgressDialog dialog=ProgressDialog.show(this, "", "正在加载个人资料...");
				dialog.show();
				new Thread(){
					public void run(){
						startActivity(new Intent(SignInCommentReply.this, PersonPage.class));
						dialog.dismiss();
					}
				}.start();
				
				break;
			
			case 2:
				final ProgressDialog  s_dialog=ProgressDialog.show(this, "", "正在进入系统设置页面...");
				s_dialog.show();
				new Thread(){
					public void run(){
						startActivity(new Intent(SignInCommentReply.this, SystemSetManager.class));
						s_dialog.dismiss();
					}
				}.start();
				break;
			
			case 3:
				final ProgressDialog p_dialog=ProgressDialog.show(this, "", "正在切换账号重新登录...");
				p_dialog.show();
				new Thread(){
					public void run(){
						startActivity(new Intent(SignInCommentReply.this, Login.class));
						// Login is started first, then listeners are removed and
						// ApplicationManager exits, and finally this screen finishes.
						ApplicationManager.RemoveListener();
						ApplicationManager.ExitSystem();
						p_dialog.dismiss();
						finish();
					}
				}.start();
				break;
				
			case 4:
				new AlertDialog.Builder(this)
				.setTitle("退出提示")
				.setMessage("确定要退出应用程序?")  
				.setPositiveButton("退出程序", new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){try{ApplicationManager.RemoveListener();ApplicationManager.ExitSystem();}catch(Exception e){finish();}}})
				.setNegativeButton("继续使用", null).show();
				break;
			}
			return super.onOptionsItemSelected(item);
		}
		
	//处理加载图片的异步消息
	class AsyncLoader extends AsyncTask<String,Integer,Integer>{
		private final Map<String,Object> row;
		private Object photo;
		private boolean loaded=false;

		AsyncLoader(Map<String,Object> row){
			this.row=row;
		}

		@Override
		protected Integer doInBackground(String...params){
			try{
				photo=CommonMethod.LoadImageFromDistance(SignInCommentReply.this, params[1]);
				loaded=true;
			}catch(NumberFormatException e){
			}catch(Exception e){
			}
			return Integer.parseInt(params[0]);
		}

		@Override
		protected void onPostExecute(Integer pos){
			// The row is found again by indexOf rather than by the queued position, because
			// publishing can insert or remove rows during the download. If the row is gone (-1),
			// the photo is stored but no row is refreshed.
			int index=adapter.getAdapterData().indexOf(row);
			if(loaded)
				row.put("photo", photo);
			if(index>=0)
				adapter.notifyItemDataSetChanged(index);
			super.onPostExecute(pos);
		}
	}
	
	//用于刷新评论列表的Handler
	class MyHandler extends Handler{
		public static final int SHOW_INFO=0;
		public static final int PUBLISH_SUCCESS=1;
		public static final int NO_MORE=2;
		public static final int DELAY_LIST=3;
		public static final int ONLY_TOTAL=4;
		public static final int ONLY_INFO=5;
		public static final int ADD_CARD=6;
		public static final int HIDE_FOOTER=7;
		public static final int UPDATE_USER_HEAD=8;
		
		public MyHandler(Looper looper){
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(msg!=null){
				switch(msg.what){
				case SHOW_INFO:
					Toast.makeText(SignInCommentReply.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
					break;
				case DELAY_LIST:
					footerView.setVisibility(View.VISIBLE);
					//更新适配器
					adapter=new SignInReviewListAdapter(SignInCommentReply.this, getLayoutInflater(),
										new ArrayList<Map<String,Object>>(),
										(MyApp)getApplication(),
										1);
					lvReviews.setAdapter(adapter);
					break;
				case ADD_CARD://添加一个数据项
					Map<String,Object> new_map=(Map<String,Object>)msg.obj;
					adapter.getAdapterData().add(new_map);
					adapter.notifyDataSetChanged();
					// A photoUrl of the literal text 'null' means no picture; otherwise the loader
					// gets the new row's position, count-1.
					if(!new_map.get("photoUrl").toString().equals("null"))
						new AsyncLoader(new_map).execute(String.valueOf(adapter.getCount()-1),new_map.get("photoUrl").toString());
					break;
				case PUBLISH_SUCCESS:
					Toast.makeText(SignInCommentReply.this, "评论成功!", Toast.LENGTH_SHORT).show();
					String[] datas=(String[])msg.obj;
					// For example, the inner body 'success&42' gives reply id '42'.
					String register_comment_id=datas[0].split("&")[1];
					MyApp app=(MyApp)getApplication();
					
					if(adapter==null){
						//更新适配器
						adapter=new SignInReviewListAdapter(SignInCommentReply.this, getLayoutInflater(),
											new ArrayList<Map<String,Object>>(),
											(MyApp)getApplication(),
											1);
						lvReviews.setAdapter(adapter);
					}
					//把本条评论加入到扩展列表中
					Map<String,Object> map=new HashMap<String, Object>();
					map.put("replyId", register_comment_id);
					map.put("petName", app.getLoginUser().getPetName());
					// The reply text is read from the field here, before the field is cleared
					// below.
					map.put("reviewComment", etReview.getText().toString());
					map.put("date",datas[1]);
					map.put("replyCount",0);
					map.put("photo",app.getLoginUser().getPhoto());	
					map.put("photoUrl",app.getLoginUser().getPhotoUrl());
					map.put("userId", app.getLoginUser().getUserId());
					etReview.setText("");
					tvTotal.requestFocus();
					// With five or more rows the list keeps its length. If the footer is shown,
					// the last row is dropped for the new one. If the footer is hidden on page 0,
					// the same happens and the footer appears. If the footer is hidden after
					// paging (pageIndex>0), the reply is simply appended. With fewer than five
					// rows the list grows by one.
					if(adapter.getCount()>=5)
					{
						if(footerView.getVisibility()==View.GONE)
						{
							if(pageIndex>0)
							{
								adapter.getAdapterData().add(map);
								adapter.notifyDataSetChanged(0);
							}
							else
							{
								lvReviews.removeViewAt(adapter.getCount()-1);
								adapter.getAdapterData().remove(adapter.getCount()-1);
								adapter.getAdapterData().add(map);
								adapter.notifyDataSetChanged(0);
								footerView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							lvReviews.removeViewAt(adapter.getCount()-1);
							adapter.getAdapterData().remove(adapter.getCount()-1);
							adapter.getAdapterData().add(map);
							adapter.notifyDataSetChanged(0);
						}
					}
					else
					{
						adapter.getAdapterData().add(map);
						adapter.notifyDataSetChanged(0);
					}
					total++;
					if(total>0)
						tvTotal.setText("共有"+total+"位好友参加了评论");
					else
						tvTotal.setText("还没有好友发表评论，抢个沙发");
					//记录下当前操作记录成功标识和当前的操作索引,以便返回到朋友圈时刷新
					app.actionIndex=getIntent().getIntExtra("index",0);
					app.successCount++;//操作成功计数变量值增1
					break;
				case NO_MORE:
					adapter=new SignInReviewListAdapter(SignInCommentReply.this, getLayoutInflater(),
							new ArrayList<Map<String,Object>>(),
							(MyApp)getApplication(),
							1);
					lvReviews.setAdapter(adapter);
					break;
				case HIDE_FOOTER:
					footerView.setVisibility(View.GONE);
					break;
				case ONLY_TOTAL:
					tvTotal.setText(msg.obj.toString());
					break;
				case ONLY_INFO:
					Toast.makeText(SignInCommentReply.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					footerView.setVisibility(View.GONE);
					break;
				// Fills the header from extras and MyApp.bitmap; with a replyCount of 0, tvTotal
				// keeps its current text.
				case UPDATE_USER_HEAD:
					if(((MyApp)getApplication()).bitmap!=null)
					{
						ivPerson.setImageBitmap(((MyApp)getApplication()).bitmap);
					}
					tvPetName.setText(getIntent().getStringExtra("petName"));
					tvComment.setText(getIntent().getStringExtra("comment"));
					tvPublishTime.setText(getIntent().getStringExtra("date"));
					
					total=getIntent().getIntExtra("replyCount",0);
					if(total>0)
					{
						tvTotal.setText("共有"+total+"位好友参加了评论");
					}
					break;
				}
			}//if
		}
	}
}
