/*
 * Shows a user's sign-in history as a list. It starts from records carried in the launching Intent
 * and fetches further pages from a server, counted as ten records each, when the footer button is
 * pressed. Records are parsed on worker threads, and every view change goes through MyHandler
 * messages on the thread that created the handler, so the adapter is replaced or filled in the
 * order the messages were sent. Row photos are fetched by AsyncLoader and written into the
 * adapter's row map by position. On restart, counts left in the shared MyApp state are added to
 * the matching row and then reset.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.adapter.SignInListViewAdapter;
import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.CommonMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignInHistory extends Activity {

	/**
	 * Header text: either the no-sign-in notice or the total followed by how many records have
	 * been loaded.
	 */
	private TextView tvListInfo;
	
	private ListView lvSignIn;
	
	/**
	 * Created in LoadListView and again in LoadSignInRecord on the calling thread's looper; worker
	 * threads only post messages to it.
	 */
	private MyHandler myHandler;
	
	/**页码*/
	private int pageIndex = 0;
	/**
	 * Footer holding the load-more button; stays null until message 4 makes AddFootView inflate
	 * it, and message 5 removes it from the list.
	 */
	private View footView = null;
	
	/**
	 * Null until MyHandler handles message 2 or 4, each of which replaces it with one over a new
	 * empty list; rows, the photo loader and onRestart all read and change its data list.
	 */
	SignInListViewAdapter adapter; 
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin_history);
		
		// Registers this Activity in the list of running screens that ApplicationManager keeps.
		ApplicationManager.runningContexts.add(this);
		
		// Views are looked up before the load starts, because the handler messages the load sends
		// write to lvSignIn and tvListInfo.
		InstanceView();
		LoadListView();
		

	}
	
	private void InstanceView(){
		// Only the logged-in user's own history keeps the sign-in button; a missing userId extra
		// reads as 0.
		if(getIntent().getIntExtra("userId", 0) != ((MyApp)getApplication()).getLoginUser().getUserId()){
			findViewById(R.signin_history_id.btnSignIn).setVisibility(View.GONE);
		}
		lvSignIn = (ListView) findViewById(R.signin_history_id.lvSignInRecord);
		tvListInfo = (TextView) findViewById(R.signin_history_id.tvListInfo);
	}

	/**
	 * 加载listView
	 */
	@SuppressWarnings("unchecked")
	private void LoadListView() {
		// Built on the looper of the calling thread, here the main thread from onCreate, so
		// handleMessage can touch views while parsing runs on the thread below.
		myHandler = new MyHandler(Looper.myLooper());
		
		new Thread(){
			@Override
			public void run(){
				//从Intent中获取签到历史数据
				String dataStr = getIntent().getStringExtra("listData");
				
				// isAdd false makes the first page build a fresh adapter before any row is added.
				setListAdapter(dataStr,false);
			}
		}.start();
	}

	/**
	 * 数据绑定
	 * 
	 * @param dataStr
	 *            以";"分隔的签到记录
	 * @param isAdd
	 *            是否为加载更多
	 ***/
	private void setListAdapter(String dataStr,boolean isAdd) {
		// Records are separated by ';' and fields within a record by '&'; an all-blank string
		// shows a toast and creates no adapter.
		if (dataStr.trim().length() > 0) {
			String[] values = dataStr.trim().split(";");
			// A leading ';' leaves the first element blank, e.g. ";a&b" splits to ["", "a&b"];
			// that case puts the no-sign-in text in the header instead of a toast, again without
			// an adapter.
			if (values == null || values[0].trim().length() <= 0) {
					Message message = myHandler.obtainMessage(3, "你还未签到过，快来签到吧!");
					myHandler.sendMessage(message);
			}else {
				
				// Message 2 or 4 is queued before any message 1, and the handler takes messages in
				// order, so the new adapter exists before rows are appended to it.
				if(!isAdd){
					//是否有更多的按钮加载，如果记录大于或等于10那么就显示一个加载更多的按钮！
					if(values.length >= 10){
						Message message_fv = myHandler.obtainMessage(4, "");
						myHandler.sendMessage(message_fv);
					}else {
						Message message_fv = myHandler.obtainMessage(2, "");
						myHandler.sendMessage(message_fv);
					}
				}else {
					// A later page of fewer than 10 records removes the footer, so the button stops
					// offering more pages.
					if(values.length < 10){
						Message message_fv = myHandler.obtainMessage(5, "");
						myHandler.sendMessage(message_fv);
					}
				}
				
				//显示总记录及需要更新到UI的值
				Message message_info = myHandler.obtainMessage(3, getIntent().getStringExtra("signInTotal")+",已加载("+((pageIndex * 10) + values.length)+")");
				myHandler.sendMessage(message_info);
				
				// Records with fewer than seven '&' fields are skipped. The row index
				// pageIndex*10+i matches the row's list position only while each earlier page
				// added exactly ten rows; page 1 with i = 3 gives 13.
				for (int i = 0; i <= values.length - 1; i++) {
					String[] items = values[i].split("&");
					if (items != null && items.length >= 7) {
						// Field order in a record: 0 location, 1 date, 2 number, 3 registerId, 4
						// review count, 5 photo count, 6 first photo file name.
						AddSignItem(items[0],items[2],items[6],items[1],items[4],items[5],items[3],((pageIndex*10)+i));
					}
				}
			}
		}else {
			Message message = myHandler.obtainMessage(0, "你还未签到过，快来签到吧!");
			myHandler.sendMessage(message);
		}
	}

	/**
	 * 添加一个项
	 * @param location
	 * @param number
	 * @param first_photo_file
	 * @param dateStr
	 * @param discourseCount
	 * @param photoCount
	 * @param registerId
	 * @param index
	 */
	public void AddSignItem(String location,String number,String first_photo_file,String dateStr,String discourseCount,String photoCount,String registerId,int index) {
			// The row starts with the bundled location image; a loaded photo later replaces the
			// "image" entry at the same index.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("location", location);
			map.put("number", number);
			
			map.put("image", BitmapFactory.decodeResource(getResources(), R.drawable.location_normal));//异步加载图片
			
			map.put("date", dateStr);
			map.put("reviewCount", discourseCount);
			map.put("photoCount", photoCount);
			map.put("registerId", registerId);
			
			// The map is handed to the handler rather than added here, so the adapter list is
			// changed on the handler's thread.
			Message message = myHandler.obtainMessage(1, map);
			myHandler.sendMessage(message);
			
			// A file name equal to the text "null" starts no download; the index travels as a
			// string because every task parameter is a String.
			if(!first_photo_file.equals("null")){
				AsyncLoader loader = new AsyncLoader();
				loader.execute(index+"",first_photo_file,registerId);
			}
			
	}
	
	/**
	 * Parameters are row index, photo file name and registerId; the background step downloads and
	 * scales the photo, and the returned index tells onPostExecute which row to update.
	 */
	class AsyncLoader extends AsyncTask<String,Integer,Integer>{
		
		private Bitmap bm;
		
		
		@Override
		protected Integer doInBackground(String... params) {
			try{
				//缩放图片
				bm = CommonMethod.ScaleImage(120, 120,LoadImageFromDistance(params[1],params[2]));
			}catch(NumberFormatException nfe){
			}catch(Exception ex){
			}
			
			// Parsed after the download attempt, so the index reaches onPostExecute even when
			// loading failed.
			return Integer.parseInt(params[0]);
		}
		
		@Override
		protected void onPostExecute(Integer index){
			//在界面线程中写回图片
			if(bm != null){
				try{
					// An index past the end of the list throws and is ignored, leaving the rows
					// unchanged.
					adapter.getAdapterData().get(index).put("image", bm);
				}catch(Exception ex){
				}
			}
			
			// Refreshes the list even when no bitmap was stored.
			adapter.notifyDataSetChanged();
			super.onPostExecute(index);
		}
		
	}
	

	/**
	 * 从服务器读取签到图片，最多尝试3次，失败时返回默认图片
	 * @param imagePath
	 * @param registerId
	 * @return
	 */
	public Bitmap LoadImageFromDistance(String imagePath,String registerId) {
		Bitmap bitmap = null;
		int connectionCount = 0;
		int connectSuccess = -1;
		
		BaseUrl bu = new BaseUrl();
		
		// The loop repeats only while no response code has been read. Any HTTP status, including
		// an error, ends it, while an exception thrown before getResponseCode returns keeps
		// connectSuccess at -1, allowing up to three attempts.
		while (connectSuccess == -1 && connectionCount < 3) {
			
			HttpURLConnection conn = null;
			try {
				connectionCount++;
				// The image address is the configured base, then the registerId folder, then the
				// file name.
				URL imgUrl = new URL(bu.SignInImageUrlStr+ "/" + registerId +"/"+imagePath);
				conn = (HttpURLConnection) imgUrl
						.openConnection();
				conn.connect();

				connectSuccess = conn.getResponseCode();
				// A non-200 status leaves bitmap null, and BitmapFactory also returns null for a
				// stream it cannot decode.
				if (connectSuccess == HttpURLConnection.HTTP_OK) {
					InputStream inStream = conn.getInputStream();
					bitmap = BitmapFactory.decodeStream(inStream);
					inStream.close();
				}
			} catch (MalformedURLException e) {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.location_normal);
			} catch (IOException e) {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.location_normal);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		// Every path that ends without a decoded image falls back to the bundled location image.
		if(bitmap == null){
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.location_normal);
		}
		return bitmap;
	}

	/**
	 * 进入签到地址选择列表
	 * @param v
	 */
	public void SignIn(View v) {
		
		// Shows a progress dialog, waits one second on a worker thread, then opens the address
		// list and closes the dialog.
		final ProgressDialog dialog = ProgressDialog.show(this, "", "正在进入签到页面,请稍候...");
		dialog.show();
		// 启动另起一个线程
		new Thread() {
					public void run() {
						try {
							Thread.sleep(1000);
							startActivity(new Intent(SignInHistory.this,SignInAddrsssList.class));
						} catch (InterruptedException e) {
							dialog.dismiss();
						}

						dialog.dismiss();
					}

				}.start();
	}
	
	/**
	 * 返回到上一页面
	 * @param v
	 */
	public void GoBackToSignIn(View v){
		finish();
	}
	
	/**
	 * 第二次从后台跳到前台采取这个方法
	 */
	@Override
	public void onRestart(){

		//判断评论是从当前页面进去的那么就更新该当前位置
		// an upload's count (it sets first_photo_file) belongs to the photo branch below
		if(((MyApp)getApplication()).actionIndex != -1 && ((MyApp)getApplication()).successCount > 0 && ((MyApp)getApplication()).first_photo_file.length() == 0){
			
				// Review branch: runs when a row index is set in MyApp, reviews were added and no
				// photo file is pending. A reviewCount that fails to parse counts as 0, so 3 new
				// reviews on an unreadable count give 3.
				int origiCount = 0;
				try{
					origiCount = Integer.parseInt(adapter.getAdapterData().get(((MyApp)getApplication()).actionIndex).get("reviewCount").toString());
				}catch(Exception e){}
				
				origiCount = origiCount + ((MyApp)getApplication()).successCount;
				
				// Stores an Integer where AddSignItem stored a String; both print the same through
				// toString, which is how the counts are read.
				adapter.getAdapterData().get(((MyApp)getApplication()).actionIndex).put("reviewCount", origiCount);
				adapter.notifyDataSetChanged(); 
				
				((MyApp)getApplication()).actionIndex = -1;
				((MyApp)getApplication()).successCount = 0;
		}
		
		//如果有照片上传成功，就更新对应签到项的照片数
		if(adapter != null && ((MyApp)getApplication()).successCount > 0 && ((MyApp)getApplication()).first_photo_file.length() > 0){
			// The row is found by the registerId kept in MyApp; if no row matches, the shared
			// upload state is left as it is.
			int index = SelectIndex(((MyApp)getApplication()).registerId);
			if(index >= 0 ){
				
				int origiPhotoNum = Integer.parseInt(adapter.getAdapterData().get(index).get("photoCount").toString());
				int photoNum = origiPhotoNum + ((MyApp)getApplication()).successCount;
				adapter.getAdapterData().get(index).put("photoCount", photoNum);
				
				//如果是第一次添加图片则需要加载该图片
				if(origiPhotoNum <= 0){
					// A row that had no photos now shows the first uploaded one; spaces in its
					// name become %20 for the image address.
					new AsyncLoader().execute(index+"",((MyApp)getApplication()).first_photo_file.replace(" ", "%20"),adapter.getAdapterData().get(index).get("registerId").toString());
				}
				
				adapter.notifyDataSetChanged();
				
				((MyApp)getApplication()).successCount = 0;
				((MyApp)getApplication()).first_photo_file = "";
				((MyApp)getApplication()).bitmap = null;
				((MyApp)getApplication()).registerId = "";
				((MyApp)getApplication()).list = new ArrayList<Map<String, Object>>();
			}
		}
		super.onRestart();
	}
	
	
	/**
	 * Returns the first row whose registerId equals the given one, or -1; values are compared as
	 * strings.
	 */
	private int SelectIndex(String registerId){
		int index = -1;
		
		List<Map<String, Object>> list = adapter.getAdapterData();
		for(int i = 0 ; i <= list.size() - 1 ; i++){
			if(list.get(i).get("registerId").toString().equals(registerId)){
				index = i;break;
			}
		}
		
		return index;
	}
	
	class MyHandler extends Handler{
		
		public MyHandler(Looper looper){
			super(looper);
		}
		
		
		public void handleMessage(Message message){
			if(message != null){
				// Message codes: 0 toast, 1 append a row map, 2 new adapter without footer, 3
				// header text, 4 footer plus new adapter, 5 remove footer.
				switch (message.what) {
				case 0:
					Toast.makeText(SignInHistory.this, message.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case 1:
					// Relies on message 2 or 4 having been handled first, which the send order in
					// setListAdapter gives for a first page.
					adapter.getAdapterData().add((Map) message.obj);
					adapter.notifyDataSetChanged();
					break;
				case 2:
					boolean isLoginUser = false;
					if(getIntent().getIntExtra("userId", 0) == ((MyApp)getApplication()).getLoginUser().getUserId()){
						isLoginUser = true;
					}else {
						isLoginUser = false;
					}
					
					List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();;
					// The adapter gets the viewed user's id and whether that user is the one
					// logged in.
					adapter = new SignInListViewAdapter(SignInHistory.this,getLayoutInflater(),list,isLoginUser,getIntent().getIntExtra("userId", 0));
					lvSignIn.setAdapter(adapter);
					break;
				case 3:
					tvListInfo.setText(message.obj.toString());
					break;
				case 4:
					// The footer is attached before setAdapter, the order that older ListView
					// versions require.
					AddFootView();
					
					isLoginUser = false;
					if(getIntent().getIntExtra("userId", 0) == ((MyApp)getApplication()).getLoginUser().getUserId()){
						isLoginUser = true;
					}else {
						isLoginUser = false;
					}
					
					 list = new ArrayList<Map<String, Object>>();;
					adapter = new SignInListViewAdapter(SignInHistory.this,getLayoutInflater(),list,isLoginUser,getIntent().getIntExtra("userId", 0));
					lvSignIn.setAdapter(adapter);
					break;
				case 5:
					// Sent only for later pages, which can only be requested through the footer
					// button, so footView is set by then.
					lvSignIn.removeFooterView(footView);
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * 增加一个更多按钮
	 */
	private void AddFootView(){
			
			// Inflated without a parent; each click moves to the next page before the request, so
			// the address carries the new pageIndex.
			footView = getLayoutInflater().inflate(R.layout.foot_view, null);
			Button btnMore = (Button)footView.findViewById(R.foot_view_id.btnMore);
			btnMore.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					pageIndex++;
					LoadSignInRecord(true);
				}
				
			});
			
			lvSignIn.addFooterView(footView);
	}
	
	
	/**
	 * 更多签到记录
	 * @param isAdd
	 */
	private void LoadSignInRecord(final boolean isAdd){
		// Replaces myHandler with one on the calling thread's looper, the main thread when called
		// from the footer click.
		final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载个人签到历史记录..", true);
		dialog.show();
		myHandler = new MyHandler(Looper.myLooper());
		
		new Thread() {
			@Override
			public void run(){
				
				int success = -1;
				int connectTime = 0;
				
				String actionId = "0";
				
				try {
					// An absent actID extra yields null, which string concatenation writes into
					// the address as "null".
					actionId = getIntent().getStringExtra("actID");
				} catch (Exception e) {
				}
				
				BaseUrl bu = new BaseUrl();
				
				while (success == -1 && connectTime < 3) {
				try {
					// Asks for page pageIndex of this user's records, filtered by action id.
					URL url = new URL(bu.baseUrlStr + "SignInRecordServlet?id="+ getIntent().getIntExtra("userId", 0)+"&pageIndex="+ pageIndex+"&actionId="+actionId);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();

					connectTime++;
					success = conn.getResponseCode();

					if (success == HttpURLConnection.HTTP_OK) {
						InputStream inStream = conn.getInputStream();
						// The whole response is read before it is parsed. trim
						// strips every character up to U+0020.
						byte[] body = CommonMethod.readAll(inStream);
						//关闭数据流
						inStream.close();

						String dataStr = new String(body, "utf-8").trim();
						
						// Keeps the text between the first '{' and the last '}', so "{a&b;c&d}"
						// becomes "a&b;c&d"; without both braces, any stray brace is just removed.
						if(dataStr.contains("{") && dataStr.contains("}")){
							dataStr = dataStr.substring(dataStr.indexOf("{") + 1, dataStr.lastIndexOf("}"));
						}else {
							dataStr = dataStr.replace("{", "").replace("}", "");
						}
						
						
						// A body that is empty after trimming shows a failure toast for a first
						// page, or a last-page toast when loading more.
						if(dataStr != null && dataStr.length() > 0){
							setListAdapter(dataStr,isAdd);
						//如果数据为空
						}else {
							//处理消息并在UI中显示
							if(!isAdd){
								Message message = myHandler.obtainMessage(0, "查找用户签到记录失败，请再试一次");
								myHandler.sendMessage(message);
							}else {
								Message message = myHandler.obtainMessage(0, "当前已是最后一页");
								myHandler.sendMessage(message);
							}
						}
					}
				} catch (UnsupportedEncodingException e) {
					// UnsupportedEncodingException is caught before its parent IOException, so a
					// charset error gets its own text; a malformed address falls to the
					// IOException branch.
					Message message = myHandler.obtainMessage(0,"请求网络资源地址不正确,请检查网络链接是否正常");
					myHandler.sendMessage(message);

				} catch (IOException e) {
					Message message = myHandler.obtainMessage(0, "读取签到历史信息发生异常，请稍候再试!");
					myHandler.sendMessage(message);
				}

				// Ends the loop after its first pass whatever happened, so each call makes one
				// request.
				break;
			}
				if(connectTime >= 3){
					//处理超时消息
					Message message = myHandler.obtainMessage(0, "请求超时，请再试一次!");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
		}

		}.start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The profile entry is offered only when a user with a positive id is logged in; item ids
		// 1 to 4 match the cases in onOptionsItemSelected.
		if(((MyApp)getApplication()).getLoginUser().getUserId() > 0){
			menu.add(0, 1, 0, "个人资料").setIcon(getResources().getDrawable(R.drawable.own));
		}
		menu.add(0, 2, 0, "系统设置").setIcon(getResources().getDrawable(R.drawable.system_set));
		menu.add(0, 3, 0, "切换账号").setIcon(getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(0, 4, 0, "退出程序").setIcon(getResources().getDrawable(R.drawable.exit_system));

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			//个人资料
		  	case 1:
		  		//先将传递的用户ID值清空
		  		((MyApp)getApplication()).setViewUser(null);
		  		// setViewUser(null) resets the viewed user before the profile page is opened from
		  		// a worker thread.
		  		final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载个人资料...");
				dialog.show();
				// 启动另起一个线程
				new Thread() {
							public void run() {
								SignInHistory.this.startActivity(new Intent(SignInHistory.this,PersonPage.class));
								dialog.dismiss();
							}

						}.start();
		  		break;
		  	//系统设置
			case 2:
				final ProgressDialog s_dialog = ProgressDialog.show(this, "", "正在进入系统设置页面...");
				s_dialog.show();
				// 启动另起一个线程
				new Thread() {
							public void run() {
								SignInHistory.this.startActivity(new Intent(SignInHistory.this,SystemSetManager.class));

								s_dialog.dismiss();
							}

						}.start();
				break;
			case 3:
				final ProgressDialog p_dialog = ProgressDialog.show(this, "", "正在切换账号重新登录...");
				p_dialog.show();
				// 启动另起一个线程
				new Thread() {
							public void run() {
								// Login is started before ApplicationManager removes its listener
								// and exits, and then this screen finishes too.
								SignInHistory.this.startActivity(new Intent(SignInHistory.this,Login.class));
								ApplicationManager.RemoveListener();
								ApplicationManager.ExitSystem();
								p_dialog.dismiss();
								SignInHistory.this.finish();
							}

						}.start();
				break;
			case 4:
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle("退出提示")
				.setMessage("确定要退出应用程序?")
				.setPositiveButton("退出程序",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// If exiting throws, only this screen is closed.
								try {
									ApplicationManager.RemoveListener();
									ApplicationManager.ExitSystem();
								} catch (Exception e) {
									SignInHistory.this.finish();
								}
							}
						}).setNegativeButton("继续使用", null);
				builder.show();
				break;
			default:
				break;
	  	}
	  	return super.onOptionsItemSelected(item);
	  }


}
