/*
 * Shows the reviews for one activity, lets the user page through more of them and post a new
 * review. The first page comes in the "reviewList_data" intent extra and is parsed on a worker
 * thread by LoadListView. Each parsed row and each state change is sent as a Message to
 * ActReviewHandler, which owns every change to the adapter, the header text and the footer. "Load
 * more" fetches the "urlStr" extra plus pageIndex over HTTP and feeds the result back through
 * LoadListView. A posted review goes to ActionCommentServlet and is added to the list by the
 * handler, and AsyncLoader fills in row photos one row at a time.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.custom.view.ReviewListAdapter;
import com.pelvivo.custom.view.ReviewListView;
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
import java.util.List;
import java.util.Map;

public class ReviewList extends Activity {

	private EditText etReView;
	private TextView tvReviews;
	private ReviewListView lvReviews;
	private View footerView;
	
	private ReviewListAdapter adapter = null;
	private ActReviewHandler handler;
	
	private int pageIndex = 0; //分页查询页索引
	/**
	 * Header count. The handler sets it to the adapter's row count after a plain append, and adds
	 * one when a new review replaces the last shown row, so it can exceed the rows on screen.
	 */
	private int total = 0; //总评论数
	
	//菜单项ID
	private final static int OwnerCenter = 1;
	/**
	 * Option menu item ids, matched in onOptionsItemSelected; OwnerCenter is only added for a
	 * logged-in user id above 0.
	 */
	private final static int SystemSet = 2;
	private final static int SwitchUserLogin = 3;
	private final static int ExitSystem = 4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.review_list);
		// Registered in ApplicationManager's shared runningContexts list, which the menu's
		// switch-account and exit actions act on.
		ApplicationManager.runningContexts.add(this);
		
		// Views must be bound before InitView starts the worker thread, because the handler
		// messages it triggers touch lvReviews, tvReviews and footerView.
		InstanceView();
		InitView();
		SetViewListener();
	}
	
	/**
	 * 初始化视图组件方法
	 */
	private void InstanceView(){
		lvReviews = (ReviewListView) findViewById(R.act_detail_info.lvReviews);
		tvReviews = (TextView)findViewById(R.act_detail_info.tvReviews);
		// Focus goes to the header so the input field does not start focused; the focus listener
		// then swaps the placeholder in and out.
		tvReviews.requestFocus();
		etReView = (EditText)findViewById(R.act_detail_info.etReview);
		footerView = findViewById(R.review_list_id.moreLayout);
	}
	
	/**
	 * 初始化视图组件数据方法
	 */
	private void InitView(){
		// Bound to the current looper (the UI thread in onCreate), so handleMessage runs there
		// even though messages are sent from worker threads. It must exist before the thread below
		// starts.
		handler = new ActReviewHandler(Looper.myLooper());
		
		new Thread() {

			@Override
			public void run() {
				LoadListView(getIntent().getStringExtra("reviewList_data"), false);
			}
		}.start();
	}
	
	/**
	 * 评论输入框焦点变化时切换提示文字
	 */
	private void SetViewListener(){
		etReView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The placeholder text acts as a hint. It returns in gray when focus leaves an
				// empty field and is cleared to black text when the field gains focus while still
				// showing it.
				if(!hasFocus && etReView.getText().toString().length()<=0 ){
					etReView.setText("活动给不给力,我来说两句...");
					etReView.setTextColor(Color.GRAY);
				}else if(hasFocus && etReView.getText().toString().trim().equals("活动给不给力,我来说两句...")){
					etReView.setText("");
					etReView.setTextColor(Color.BLACK);
				}
			}
		});
	}
	
	/**
	 * Records are split on ";" and fields on "&" in the order petName, photoUrl, comment, time,
	 * userId; records with fewer than 5 fields are skipped. Example:
	 * "tom&null&hi&t1&7;ann&u2&ok&t2&3" on first load gives 2 records, under 5, so
	 * LOAD_REVIEW_INFO_FAIL creates an empty adapter, and then two ADD_REVIEW_SUCCESS messages
	 * fill it.
	 */
	public void LoadListView(String dataStr,boolean isAppend){
		if(dataStr.length()>0){
			String[] items = dataStr.split(";");
			if(items!=null && items.length>0){ //说明加载的是评论数据
				/**说明:
				 * 一页按5条评论数据判断是否加载完毕
				 * 首次加载时,数据不少于5条则显示加载更多View布局,否则只初始化数据源
				 * 分页加载时,数据少于5条则隐藏加载更多View布局
				 */
				if(items.length <5){
					// The setup message is queued before any row message on the same handler, so
					// on a first load the adapter exists before rows are added. An append with 5
					// or more records sends no setup message and adds rows to the existing
					// adapter.
					if(!isAppend){
						Message message = handler.obtainMessage(LOAD_REVIEW_INFO_FAIL, "");
						handler.sendMessage(message);
					}else{ //分页加载
						Message message = handler.obtainMessage(LOAD_FINISH, "");
						handler.sendMessage(message);
					}
				}else{
					if(!isAppend){
						Message message = handler.obtainMessage(MoreReview_VISIBILITY, "");
						handler.sendMessage(message);
					}
				}
				
				for(int i=0; i<=items.length-1; i++){
					String[] values = items[i].split("&");
					if(values!=null && values.length>=5){
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("petName", values[0]);
						// Every row starts with the bundled placeholder image; AsyncLoader swaps
						// in the real photo later if photoUrl is not "null".
						map.put("photo", BitmapFactory.decodeResource(getResources(), R.drawable.d));
						map.put("comment", values[2]);
						map.put("comment_time", values[3]);
						map.put("photoUrl", values[1]);
						map.put("userId",values[4]);
						
						// One message per row, so rows are appended on the UI thread in server
						// order.
						Message message = handler.obtainMessage(ADD_REVIEW_SUCCESS, map);
						handler.sendMessage(message);
					}
				}
			}else{ //说明活动暂时还没有任何人给予评论
				Message message = handler.obtainMessage(LOAD_REVIEW_NULL, "活动暂时还没有任何人给予评论");
				handler.sendMessage(message);
			}
		}else{
			Message message = handler.obtainMessage(LOAD_REVIEW_NULL, "活动暂时还没有任何人给予评论");
			handler.sendMessage(message);
		}
	}
	
	/**
	 * 关闭发布评论方法
	 * @param v
	 */
	public void CancelReview(View v){
		// Public and taking a View so a layout click attribute can call it.
		CancelPublishReview();
	}
	
	/**
	 * 取消评论方法
	 */
	private void CancelPublishReview(){
		// Asks only when the field holds real text, neither empty nor the placeholder. Confirming
		// restores the placeholder and moves focus away; otherwise nothing changes.
		if(!etReView.getText().toString().trim().equals("活动给不给力,我来说两句...") && 
				etReView.getText().toString().length()>0){
			new AlertDialog.Builder(ReviewList.this)
			.setMessage("确定要放弃发表已输入的评论吗?")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					etReView.setText("活动给不给力,我来说两句...");
					etReView.setTextColor(Color.GRAY);
					tvReviews.requestFocus();
					dialog.dismiss();
				}
			})
			.setNegativeButton("取消",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
	}
	
	/**
	 * 发布评论方法
	 * @param v
	 */
	public void PublishReview(View v){
		// The trimmed text is rejected when empty or equal to the placeholder, and when longer
		// than 255 characters; only then is the request sent.
		if(etReView.getText().toString().trim().length()<=0 || 
				etReView.getText().toString().trim().equals("活动给不给力,我来说两句...")){
			Toast.makeText(ReviewList.this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
		}else{
			
			if(etReView.getText().toString().trim().length()> 255){
				Toast.makeText(ReviewList.this, "评论内容不能超过255个字符", Toast.LENGTH_SHORT).show();
			}else{
				final ProgressDialog dialog = ProgressDialog.show(ReviewList.this, "", "正在提交活动评论数据...");
				dialog.show();
				
				// Recreated on the calling UI thread's looper so replies from the worker below
				// reach handleMessage there.
				handler = new ActReviewHandler(Looper.myLooper());
				
				new Thread(){

					@Override
					public void run() {
						int temp_index = 0;
						int result = -1;
						Calendar cal = Calendar.getInstance();
						SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String data_time = sdf.format(cal.getTime());
						
						// Payload is "actID&userId&comment&time". Ampersands are removed from the
						// comment so it cannot add a field, and straight single quotes become a
						// typographic one.
						String comStr = getIntent().getStringExtra("actID") + "&" +
								((MyApp)getApplication()).getLoginUser().getUserId() + "&" +
								etReView.getText().toString().replace("'", "’").replace("&", "") + "&" +
								data_time;
						
						BaseUrl bu = new BaseUrl();
						
						// Only a response code of -1 retries, through the continue below; any
						// other outcome reaches the break or leaves result non-negative, ending
						// the loop. Three -1 codes leave temp_index at 3 and trigger the timeout
						// message after the loop.
						while(temp_index<3 && result == -1){
							HttpURLConnection conn = null;
							try{
								URL url = new URL(bu.baseUrlStr + "ActionCommentServlet");//Url连接地址
								conn = (HttpURLConnection)url.openConnection();//打开Url连接对象
								
								conn.setDoOutput(true); //设置允许输出
								conn.setDoInput(true); //设置允许输入
								conn.connect();
								// Counted after connect, so an exception from connect leaves
								// temp_index at 0 and goes straight to the error message and
								// break.
								temp_index++;
								
								OutputStream ops = conn.getOutputStream(); //获取连接输出流
								ops.write(comStr.getBytes("utf-8")); //写入输出数据信息
								ops.flush();
								ops.close(); //关闭流
								
								result = conn.getResponseCode(); //获取响应码
								
								if(result == HttpURLConnection.HTTP_OK){
									InputStream is = conn.getInputStream();
									// One read into a 10 KB buffer. The reply is tested with
									// contains, so the unused zero bytes in the decoded string do
									// not affect the match.
									byte[] dataBuffer = new byte[1024*10]; //初始化响应数据缓冲区
									is.read(dataBuffer);
									is.close();
									String returnStr = new String(dataBuffer, "utf-8");
									
									//后台Servlet返回数据格式：success 返回成功, fail 或 exists 返回相应错误
									if(returnStr.contains("success")){
										// Sends the same time string that was posted so the new
										// row shows the time stored on the server.
										Message message = handler.obtainMessage(PUBLISH_REVIEW_FINISH, data_time);
										handler.sendMessage(message);
									}
									else if(returnStr.contains("fail")){
										Message message = handler.obtainMessage(LOAD_REVIEW_FAIL, "评论失败,请再试一次!");
										handler.sendMessage(message);
									}
									else if(returnStr.contains("exists")){
										Message message = handler.obtainMessage(LOAD_REVIEW_FAIL, "你已经发表过同样的评论!");
										handler.sendMessage(message);
									}
								}else{
									// A real non-200 code sends a failure toast; the continue then
									// ends the loop because result is no longer -1.
									if(result != -1){
										Message message = handler.obtainMessage(LOAD_REVIEW_FAIL, "评论失败,请再试一次!");
										handler.sendMessage(message);
									}
									continue; //未取得有效响应码时重试
								}
							}catch (MalformedURLException e) {
								Message message = handler.obtainMessage(LOAD_REVIEW_FAIL, "提交评论数据发送异常，请检查网络链接是否可用!");
								handler.sendMessage(message);
							}catch (IOException e) {
								Message message = handler.obtainMessage(LOAD_REVIEW_FAIL, "提交评论数据发送异常，请检查网络链接是否可用!");
								handler.sendMessage(message);
							}finally{
								if(conn != null){
									conn.disconnect();
								}
							}

							break;
						}

						if(result == -1 && temp_index >= 3){
							Message message = handler.obtainMessage(LOAD_REVIEW_FAIL, "请求超时，请稍后再试");
							handler.sendMessage(message);
						}
						dialog.dismiss();
					}
					
				}.start();
			}
		}
	}
	
	/**
	 * 返回上一层活动
	 * @param v
	 */
	public void GoBackToActDetail(View v){
		// Same confirmation as CancelPublishReview, but it finishes the activity after confirming,
		// or at once when nothing was typed.
		if(!etReView.getText().toString().trim().equals("活动给不给力,我来说两句...") && 
				etReView.getText().toString().length()>0){
			new AlertDialog.Builder(ReviewList.this)
			.setMessage("确定要放弃发表已输入的评论吗?")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					etReView.setText("活动给不给力,我来说两句...");
					etReView.setTextColor(Color.GRAY);
					tvReviews.requestFocus();
					dialog.dismiss();
					finish();
				}
			})
			.setNegativeButton("取消",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}else{
			finish();
		}
	}
	
	
	/**
	 * 加载更多数据
	 * @param v
	 */
	public void LoadMoreData(View v){
		// The next page number is appended to the "urlStr" extra by LoadReviewInfos.
		pageIndex += 1;
		LoadReviewInfos(true);
	}
	
	/**
	 * 加载活动评论数据方法
	 * @param isAppend 是否是追加数据
	 */
	public void LoadReviewInfos(final boolean isAppend){
		final ProgressDialog dialog = ProgressDialog.show(ReviewList.this, "", "正在加载更多活动评论数据...");
		dialog.show();
		
		handler = new ActReviewHandler(Looper.myLooper());
		new Thread(){

			@Override
			public void run() {
				int temp_index = 0;
				int result = -1;
				// Example: a "urlStr" of "...page=" with pageIndex 2 requests "...page=2".
				String urlStr = getIntent().getStringExtra("urlStr") + pageIndex;
				while(result == -1 && temp_index<3){
					try {
						URL url = new URL(urlStr);
						HttpURLConnection conn = (HttpURLConnection)url.openConnection();
						conn.setDoInput(true);
						conn.connect();
						temp_index++;
						
						result = conn.getResponseCode();
						if(result == HttpURLConnection.HTTP_OK){
							InputStream is = conn.getInputStream(); //获取数据输入流
							byte[] body = CommonMethod.readAll(is);
							is.close();
							// trim() strips surrounding whitespace from the whole body.
							String dataStr = new String(body,"utf-8").trim();
							// Keeps the text between the first "{" and the first "}", e.g.
							// "{a&b&c&d&e}" becomes "a&b&c&d&e"; otherwise any lone brace is
							// stripped.
							if(dataStr.contains("{")&&dataStr.contains("}")){
								dataStr = dataStr.substring(dataStr.indexOf("{")+1,dataStr.indexOf("}"));
							}else{
								dataStr = dataStr.replace("{", "").replace("}", "");
							}
							
							// Rows are parsed here on the worker thread. An empty body means no
							// data on the first page, or the end of the list when appending, which
							// also hides the footer.
							if(dataStr.trim().length()>0){
								LoadListView(dataStr, isAppend);
							}else{
								if(!isAppend){
									Message message = handler.obtainMessage(LOAD_REVIEW_FAIL, "没有查到任何与活动相关的评论数据，请再试一次");
									handler.sendMessage(message);
								}else{
									Message message = handler.obtainMessage(LOAD_ALL_COMPLETE, "当前已是最后一页");
									handler.sendMessage(message);
								}
							}
						}else{
							// Same retry rule as publishing: only a -1 response code loops again,
							// up to 3 attempts.
							continue; //未取得有效响应码时重试
						}
					}catch (MalformedURLException e1) {
						Message message = handler.obtainMessage(LOAD_REVIEW_FAIL, "网络链接地址不正确，请检查网络链接是否可用");
						handler.sendMessage(message);
					}catch (IOException e) {
						Message message = handler.obtainMessage(LOAD_REVIEW_FAIL, "读取活动评论数据失败，请检查网络链接是否可用");
						handler.sendMessage(message);
					}

					break;
				}
				
				if(result == -1 && temp_index>=3){
					Message message = handler.obtainMessage(LOAD_REVIEW_FAIL, "请求超时，请稍后再试");
					handler.sendMessage(message);
				}
				dialog.dismiss();
			}
			
		}.start();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the same discard confirmation as the back button in the layout; other
		// keys are not handled here.
		if(keyCode == KeyEvent.KEYCODE_BACK){ //捕捉手机Back按钮事件代码
			if(!etReView.getText().toString().trim().equals("活动给不给力,我来说两句...") && 
					etReView.getText().toString().length()>0){
				new AlertDialog.Builder(ReviewList.this)
				.setMessage("确定要放弃发表已输入的评论吗?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						etReView.setText("活动给不给力,我来说两句...");
						etReView.setTextColor(Color.GRAY);
						tvReviews.requestFocus();
						dialog.dismiss();
						finish();
					}
				})
				.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}else{
				finish();
			}
		}
		return false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(((MyApp)this.getApplication()).getLoginUser().getUserId()>0){
			menu.add(0,OwnerCenter, 0, "个人资料").setIcon(getResources().getDrawable(R.drawable.own));
		}
		menu.add(0, SystemSet, 0, "系统设置").setIcon(getResources().getDrawable(R.drawable.system_set));
		menu.add(0, SwitchUserLogin, 0, "切换账号").setIcon(getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(0, ExitSystem, 0, "退出程序").setIcon(getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case OwnerCenter:
			((MyApp)ReviewList.this.getApplication()).setViewUser(null);
			final ProgressDialog dialog = ProgressDialog.show(ReviewList.this, "", "正在加载个人资料...");
			dialog.show();
			
			new Thread(){

				@Override
				public void run() {
					startActivity(new Intent(ReviewList.this,PersonPage.class));
					dialog.dismiss();
				}
				
			}.start();
			
			break;
		case SystemSet:
			final ProgressDialog s_dialog = ProgressDialog.show(ReviewList.this, "", "正在进入系统设置页面...");
			s_dialog.show();
			
			new Thread(){

				@Override
				public void run() {
					startActivity(new Intent(ReviewList.this,SystemSetManager.class));
					s_dialog.dismiss();
				}
				
			}.start();
			break;
		case SwitchUserLogin:
			final ProgressDialog p_dialog = ProgressDialog.show(ReviewList.this, "", "正在切换账号重新登录...");
			p_dialog.show();
			
			new Thread(){

				@Override
				public void run() {
					// Starts the login screen, runs ApplicationManager's RemoveListener and
					// ExitSystem, then finishes this activity.
					startActivity(new Intent(ReviewList.this,Login.class));
					//销毁所有已打开的界面
					ApplicationManager.RemoveListener();
					ApplicationManager.ExitSystem();
					
					p_dialog.dismiss();
					ReviewList.this.finish();
				}
				
			}.start();
			
			break;
		case ExitSystem:
			new AlertDialog.Builder(ReviewList.this).setTitle("退出提示").setMessage("确定要退出应用程序?")
			.setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// If the app-wide exit throws, only this activity is closed.
					try{
						ApplicationManager.RemoveListener();
						ApplicationManager.ExitSystem();
					}catch(Exception ex){
						ReviewList.this.finish();
					}
				}
			}).setNegativeButton("继续使用", null).show();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	

	/**
	 * 活动评论Handler消息类型
	 */
	private final static int LOAD_REVIEW_FAIL = 0;
	/**
	 * Message codes sent from worker threads and dispatched by ActReviewHandler; msg.obj is a
	 * String except for ADD_REVIEW_SUCCESS, which carries a row map.
	 */
	private final static int PUBLISH_REVIEW_FINISH = 1;
	private final static int LOAD_REVIEW_INFO_FAIL = 2;
	private final static int ADD_REVIEW_SUCCESS = 3;
	private final static int LOAD_REVIEW_NULL = 4;
	private final static int LOAD_ALL_COMPLETE = 5;
	private final static int LOAD_MORE_DATA = 6;
	private final static int LOAD_FINISH = 7;
	private final static int MoreReview_VISIBILITY = 8;
	/**
	 * 活动评论ListView显示Handler
	 *
	 */
	class ActReviewHandler extends Handler{

		public ActReviewHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg!=null){
				switch(msg.what){
				case LOAD_REVIEW_FAIL:
					Toast.makeText(ReviewList.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case LOAD_REVIEW_INFO_FAIL:
					// A first page with under 5 rows gets an empty adapter without showing the
					// footer; the row messages that follow fill it.
					List<Map<String, Object>> top_empty = new ArrayList<Map<String,Object>>();
					adapter = new ReviewListAdapter(ReviewList.this, ReviewList.this, getLayoutInflater(), top_empty);
					
					lvReviews.setAdapter(adapter);
					break;
				case ADD_REVIEW_SUCCESS:
					// Requires an adapter already set by a setup message queued earlier. The new
					// row's index is count minus 1, e.g. the third row is loaded with index "2";
					// the literal string "null" as photoUrl means no photo to fetch.
					Map<String, Object> new_map = (Map<String, Object>)msg.obj;
					adapter.getAdapterData().add(new_map); //将新增数据添加到数据源
					adapter.notifyDataSetChanged();
					tvReviews.setText("活动评论("+adapter.getCount()+")");
					total = adapter.getCount();
					
					if(!new_map.get("photoUrl").toString().equals("null")){
						AsyncLoader al = new AsyncLoader();
						al.execute(String.valueOf(adapter.getCount()-1),new_map.get("photoUrl").toString());
					}
					break;
				case LOAD_REVIEW_NULL:
					tvReviews.setText(msg.obj.toString());
					break;
				case LOAD_ALL_COMPLETE:
					Toast.makeText(ReviewList.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					footerView.setVisibility(View.GONE);
					break;
				case LOAD_MORE_DATA:
					footerView.setVisibility(View.VISIBLE);
					break;
				case LOAD_FINISH: //设置加载更多模块不可见
					footerView.setVisibility(View.GONE);
					break;
				case PUBLISH_REVIEW_FINISH:
					Toast.makeText(ReviewList.this, "评论成功!", Toast.LENGTH_SHORT).show();
					tvReviews.requestFocus();
					//如果评论视图为空
					if(adapter==null){
						List<Map<String, Object>> top = new ArrayList<Map<String,Object>>();
						adapter = new ReviewListAdapter(ReviewList.this, ReviewList.this, getLayoutInflater(), top);
						lvReviews.setAdapter(adapter);
					}
					
					//构造評論数据源
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("petName", ((MyApp)getApplication()).getLoginUser().getPetName());
					map.put("photo", ((MyApp)getApplication()).getLoginUser().getPhoto());
					// Uses the field's text at handling time, not the payload string, so the shown
					// comment keeps any ampersands or quotes that the payload changed.
					map.put("comment", etReView.getText().toString());
					map.put("comment_time", msg.obj.toString());
					map.put("userId",((MyApp)getApplication()).getLoginUser().getUserId());
					
					//更新视图
					if(adapter.getCount()>=5){
						if(footerView.getVisibility()==View.GONE){ //说明底部的加载更多模块不可见
							if(pageIndex<=0){ //说明当前是第一页
								//移除最后一项后追加新评论
								lvReviews.removeViewAt(adapter.getCount()-1);
								adapter.getAdapterData().remove(adapter.getCount()-1);
								adapter.getAdapterData().add(map);
								adapter.notifyDataSetChanged(0);
								footerView.setVisibility(View.VISIBLE);
								total += 1;
							}else{ //不是第一页
								adapter.getAdapterData().add(map);
								adapter.notifyDataSetChanged(0);
								
								total = adapter.getCount();
							}
						}else{ //说明底部的加载更多视图可见
							//先去除最后一项数据,再替换为新评论
							lvReviews.removeViewAt(adapter.getCount()-1);
							adapter.getAdapterData().remove(adapter.getCount()-1);
							adapter.getAdapterData().add(map);
							adapter.notifyDataSetChanged(0);
							total += 1;
						}
					}else{
						adapter.getAdapterData().add(map);
						adapter.notifyDataSetChanged(0);
						
						total = adapter.getCount();
					}
					
					// The header shows total, which can be larger than the visible row count after
					// a replacement.
					if(adapter.getAdapterData().size()>0){
						tvReviews.setText("活动评论(" + total + "条)");
					}else{
						tvReviews.setText("活动暂时还没有任何人给予评论");
					}
					
					//恢复评论输入框提示文字
					etReView.setText("活动给不给力,我来说两句...");
					etReView.setTextColor(Color.GRAY);
					break;
				case MoreReview_VISIBILITY:
					// A full first page (5 or more rows) shows the footer and gets an empty
					// adapter that the queued row messages then fill.
					footerView.setVisibility(View.VISIBLE);
					//初始化首次加载为空数据的数据源
					List<Map<String, Object>> top_frist = new ArrayList<Map<String,Object>>();
					adapter = new ReviewListAdapter(ReviewList.this, ReviewList.this, getLayoutInflater(), top_frist);
					lvReviews.setAdapter(adapter);
					
					break;
				default:
					break;
				}
			}
		}
		
	}
	
	/**
	 * params[0] is the row index as text and params[1] the photo URL; the index is returned so
	 * onPostExecute knows which row to update.
	 */
	class AsyncLoader extends AsyncTask<String, Integer, Integer>{

		/**
		 * Written in doInBackground and read in onPostExecute; both stay null when the load
		 * failed.
		 */
		private Object photo;
		private String photoUrl;

		@Override
		protected Integer doInBackground(String... params) {
			try {
				// Any failure is ignored and the row keeps its placeholder. The image is put into
				// the row on the UI thread, only while that row still holds this URL.
				photoUrl = params[1];
				photo = CommonMethod.LoadImageFromDistance(ReviewList.this,params[1]);
				
			} catch (NumberFormatException e) {
			} catch (Exception e) {
			}
			// Parsed after the try, so the index reaches onPostExecute even when the image load
			// failed, where a null photo stops the update.
			return Integer.parseInt(params[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Guards against the list changing during the load. For example, if a new review
			// replaced row 4 meanwhile, its photoUrl differs and the old image is dropped.
			if(photo != null && result < adapter.getAdapterData().size()
					&& photoUrl.equals(adapter.getAdapterData().get(result).get("photoUrl"))){
				adapter.getAdapterData().get(result).put("photo", photo);
				adapter.notifyItemDataSetChanged(result);
			}
			super.onPostExecute(result);
		}
	} 
	
}
