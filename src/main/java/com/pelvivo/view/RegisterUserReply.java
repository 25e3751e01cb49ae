/*
 * Shows one comment with its replies and lets the logged-in user post a reply to it. The header,
 * the reply count and the first page of replies arrive as intent extras. Later pages are fetched
 * over HTTP by appending a page number to the "urlStr" extra, and new replies are posted to a
 * servlet under BaseUrl. Reply data is ';'-separated rows of '&'-separated fields, parsed on
 * worker threads into row maps. Every view change is sent as a numbered Message to MyHandler on
 * the UI looper, so the order of sends fixes the order of updates, and AsyncLoader swaps
 * placeholder pictures for downloaded ones.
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

public class RegisterUserReply extends Activity{
	/**
	 * The "more" row under the list; case 3 shows it when a page holds at least five rows, and
	 * cases 5 and 7 hide it when no further page exists.
	 */
	private View footerView = null;
	/**
	 * Stays null until case 2 or 3 builds it, or until the first successful post; case 6 assumes
	 * it already exists.
	 */
	private ReviewListAdapter adapter = null;
	private ImageView ivPerson = null;
	private TextView tvPetName = null;
	private TextView tvComment = null;
	private TextView tvPublishTime = null;
	private EditText etReply = null;
	private TextView tvTotal = null;
	/**
	 * Page number appended to the "urlStr" extra; 0 is the page passed in the "data" extra, and
	 * each LoadMoreData call raises it by one before fetching.
	 */
	private int pageIndex = 0;
	private ReviewListView lvReplys = null;
	private MyHandler myHandler = null;
	/**
	 * Reply count shown in tvTotal; case 8 seeds it from the "replyCount" extra and case 1 adds
	 * one per successful post.
	 */
	private int total = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_user_reply_list);
        // Registers this screen with ApplicationManager, whose ExitSystem is called from the
        // options menu.
        ApplicationManager.runningContexts.add(RegisterUserReply.this);
        InstanceView();
        InitView();
	}

	private void InstanceView() {
		etReply = (EditText) this.findViewById(R.register_user_reply_list_id.etReview);
		lvReplys = (ReviewListView) this.findViewById(R.register_user_reply_list_id.lvReviews);
		tvTotal = (TextView) this.findViewById(R.register_user_reply_list_id.tvReviews);
		// Moves focus off the reply field so the screen opens with focus on the count label.
		tvTotal.requestFocus();
		footerView = this.findViewById(R.register_user_reply_list_id.moreLayout);
		
		ivPerson = (ImageView) this.findViewById(R.register_user_reply_list_id.ivPerson);
		tvPetName = (TextView) this.findViewById(R.register_user_reply_list_id.tvPetName);
		tvComment = (TextView) this.findViewById(R.register_user_reply_list_id.tvMoodComment);
		tvPublishTime = (TextView) this.findViewById(R.register_user_reply_list_id.tvCommentDate);
	}
	
	private void InitView() {
		// Bound to the looper of the thread running onCreate, which is the UI thread, so
		// handleMessage may touch views while the workers only send messages.
		myHandler = new MyHandler(Looper.myLooper());
		// Message 8 fills the header from the extras; it is queued before the worker starts, so it
		// is handled before any list message the worker sends.
		Message message = myHandler.obtainMessage(8, "");
		myHandler.sendMessage(message);
		
		new Thread(){
			@Override
			public void run() {
				LoadListView(getIntent().getStringExtra("data"), false);
			}
		}.start();
	}

	/**
	 * Runs on worker threads and touches no views. The first messages it sends choose the adapter
	 * and footer state: with isAppend false, case 3 (five or more rows) or case 2 (fewer) builds a
	 * fresh adapter. With isAppend true and fewer than five rows, case 7 hides the footer. Since
	 * one handler processes them in order, these always reach the UI before the case 6 row
	 * messages that follow.
	 */
	private void LoadListView(String dataStr, boolean isAppend) {
		String[] items = null;
		String[] values = null;
		if(dataStr != null && dataStr.length() > 0) {
			items = dataStr.split(";");
			if(items != null && items.length > 0) {
				// Five rows is taken as a full page, so a page of five or more keeps the "more"
				// footer and a shorter one marks the last page.
				if(items.length >= 5) {
					if(!isAppend) {
						Message message = myHandler.obtainMessage(3, "");
						myHandler.sendMessage(message);
					}
				} else {
					if(!isAppend) {
						Message message = myHandler.obtainMessage(2, "");
						myHandler.sendMessage(message);
					} else {
						Message message = myHandler.obtainMessage(7, "");
						myHandler.sendMessage(message);
					}
				}
			
				for(int i=0; i<=items.length-1; i++) {
					values = items[i].split("&");
					// Rows with fewer than five fields are skipped; e.g. "Tom&null&hi&t&7" becomes
					// name Tom, photo file "null", comment hi, time t, user 7.
					if(values.length >= 5) {
						AddListItem(i, values[0], values[1], values[2], values[3], values[4]);
					}
				}
			}
		} else {
			Message message = myHandler.obtainMessage(4, "还没有人对该评论进行回复");
			myHandler.sendMessage(message);
		}
	}
	
	/**
	 * Builds the row map with the placeholder drawable as its photo and hands it to case 6. The
	 * index argument is not stored.
	 */
	private void AddListItem(int index, String petName, String photoFile, String comment, String dateStr, String userId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("petName", petName);
		map.put("comment", comment);
		map.put("comment_time", dateStr);
		// Placeholder picture until AsyncLoader replaces the "photo" entry.
		map.put("photo", BitmapFactory.decodeResource(getResources(), R.drawable.d));
		map.put("photoFile", photoFile);
		map.put("userId", userId);
		
		Message message = myHandler.obtainMessage(6, map);
		myHandler.sendMessage(message);
	}
	
	public void PublishReview(View v) {
		String comment = etReply.getText().toString();
		// Length checks use the trimmed text, so whitespace-only input counts as empty, but the
		// untrimmed text is what gets sent.
		if(comment.trim().length() <= 0) {
			Toast.makeText(this, "回复内容不能为空", Toast.LENGTH_SHORT).show();
		} else if(comment.trim().length() > 255) {
			Toast.makeText(this, "回复内容不能超过255个字符", Toast.LENGTH_SHORT).show();
		} else {
			// Local time of the post, used only for the new row that case 1 adds on success.
			String dateStr = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(Calendar.getInstance().getTime());
			ReplyCommentReply(comment, dateStr);
		}
	}

	private void ReplyCommentReply(final String comment, final String dateStr) {
		final ProgressDialog dialog = ProgressDialog.show(this, "", "正在提交回复数据...");
		dialog.show();
		// Replaces the handler with one on the caller's looper; this method is reached from a
		// button click, so that is the UI looper and the fields read in handleMessage stay on the
		// UI thread.
		myHandler = new MyHandler(Looper.myLooper());
		
		new Thread(){
			@Override
			public void run() {
				int responseCode = -1;
				int connectionCount = 0;
				// Body is replyId&comment&userId; e.g. replyId 12, comment "hi" and user 7 give
				// "12&hi&7", with 0 sent when the extra is missing.
				String data = getIntent().getIntExtra("replyId",0)+"&"+comment+"&"+
							  ((MyApp)getApplication()).getLoginUser().getUserId();
				
				BaseUrl bu = new BaseUrl();
				// connectionCount is raised only after connect() succeeds, and the break at the
				// end of the body ends the loop after its first pass.
				while(responseCode == -1 && connectionCount < 3) {
					try {
						URL url = new URL(bu.baseUrlStr+"SignInDiscourseServlet");
						HttpURLConnection connection = (HttpURLConnection)url.openConnection();
						connection.setDoInput(true);
						connection.setDoOutput(true);
						connection.connect();
						
						connectionCount++;
						OutputStream os = connection.getOutputStream();
						os.write(data.getBytes("utf-8"));
						os.flush();
						os.close();
						
						responseCode = connection.getResponseCode();
						if(responseCode == HttpURLConnection.HTTP_OK) {
							InputStream is = connection.getInputStream();
					    	// Reads at most 100 bytes in one read call; only whether the text
					    	// contains "success" or "exists" matters.
					    	byte[] b = new byte[100];
					    	is.read(b);
					    	is.close();
					    	String result = new String(b, "utf-8").trim();
					    	
					    	if(result.contains("success")) {
					    		// Passes the post time to case 1, which builds the new row from
					    		// the reply field as it stands when the message is handled.
					    		Message message = myHandler.obtainMessage(1, dateStr);
					    		myHandler.sendMessage(message);
					    	}
					    	else if(result.contains("exists")) {
					    		Message message = myHandler.obtainMessage(0, "请不要重复发表同样的回复");
					    		myHandler.sendMessage(message);
					    	} else {
					    		Message message = myHandler.obtainMessage(0, "回复失败，请再试一次");
					    		myHandler.sendMessage(message);
					    	}
						} else {
							Message message = myHandler.obtainMessage(0, "回复失败，请再试一次");
							myHandler.sendMessage(message);
						}
					} catch (MalformedURLException e) {
						Message message = myHandler.obtainMessage(0, "提交回复数据发生异常，请检查网络链接是否可用");
				   		myHandler.sendMessage(message);
					} catch (IOException e) {
						Message message = myHandler.obtainMessage(0, "提交回复数据发生异常，请检查网络链接是否可用");
				   		myHandler.sendMessage(message);
					}
					break;
				}
				if(connectionCount >= 3) {
					Message message = myHandler.obtainMessage(0, "请求超时，请再试一次");
			   		myHandler.sendMessage(message);
				}
				
				dialog.dismiss();
			}
		}.start();
	}

	public void CancelReview(View v) {
		// Flag 1 means clear the typed reply without leaving the screen.
		CanclePublishReviewHanler(1);
	}

	public void LoadMoreData(View v) {
		// Raised before the fetch, so LoadReplyList asks for the next page.
		pageIndex++;
		LoadReplyList(true);
	}
	
	private void LoadReplyList(final boolean isAppend) {
		final ProgressDialog dialog = ProgressDialog.show(this, "", "正在签到评论回复数据...");
		dialog.show();
		
		new Thread(){
			@Override
			public void run() {
				int responseCode = -1;
				int connectionCount = 0;
				// The page number is appended as decimal digits; e.g. pageIndex 2 appends "2" to
				// the extra.
				String urlStr = getIntent().getStringExtra("urlStr")+pageIndex;
				
				while(responseCode == -1 && connectionCount < 3) {
					connectionCount++;
					try {
						URL url = new URL(urlStr);
						HttpURLConnection connection = (HttpURLConnection)url.openConnection();
						connection.setDoInput(true);
						connection.connect();

						responseCode = connection.getResponseCode();
						if(responseCode == HttpURLConnection.HTTP_OK) {
							InputStream is = connection.getInputStream();
					    	byte[] body = CommonMethod.readAll(is);
					    	is.close();
					    	
					    	String dataStr = new String(body, "utf-8").trim();
					    	// Keeps only the text between the first '{' and the first '}'; e.g.
					    	// "{a&b&c&d&e}" becomes "a&b&c&d&e".
					    	if(dataStr.contains("{") && dataStr.contains("}")) {
					    		dataStr = dataStr.substring(dataStr.indexOf("{")+1, dataStr.indexOf("}"));
					    	} else {
					    		dataStr = dataStr.replace("{", "").replace("}", "");
					    	}
					    	
					    	if(dataStr.trim().length() > 0) {
					    		LoadListView(dataStr, isAppend);
					    	} else {
					    		// An empty first page shows the no-replies text, while an empty
					    		// later page reports the last page and hides the footer through
					    		// case 5.
					    		if(!isAppend) {
					    			Message message = myHandler.obtainMessage(4, "还没有人对该评论进行回复");
					    			myHandler.sendMessage(message);
					    		} else {
					    			Message message = myHandler.obtainMessage(5, "当前已是最后一页");
						    		myHandler.sendMessage(message);
					    		}
					    	}
						} else {
							Message message = myHandler.obtainMessage(0, "网络链接发生异常，暂时不能查看签到心情信息");
							myHandler.sendMessage(message);
						}
					} catch (MalformedURLException e) {
						Message message = myHandler.obtainMessage(0, "网络链接发生异常，暂时不能查看签到心情信息");
			    		myHandler.sendMessage(message);
					} catch (IOException e) {
						Message message = myHandler.obtainMessage(0, "网络链接发生异常，暂时不能查看签到心情信息");
			    		myHandler.sendMessage(message);
					}
					break;
				}
				
				if(responseCode == -1 && connectionCount >= 3) {
					Message message = myHandler.obtainMessage(0, "请求超时，请再试一次");
		    		myHandler.sendMessage(message);
		    	}
				
				dialog.dismiss();
			}
		}.start();
	}
	
	/**
	 * Flag 1 is the cancel button, 2 the back button in the layout and 3 the hardware back key. If
	 * text has been typed, a dialog asks first and confirming clears it, finishing only for 2 or
	 * 3. With an empty field, only 2 and 3 close the screen.
	 */
	private void CanclePublishReviewHanler(final int flag) {
		if(etReply.getText().toString().length() > 0) {
			new AlertDialog.Builder(RegisterUserReply.this).setMessage("确认要放弃发表已经输入的回复?")
		    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					etReply.setText("");
					// Takes focus off the cleared reply field.
					tvTotal.requestFocus();
					switch(flag) {
					case 2:
					case 3:
						finish();
						break;
					}
				}
			})
			.setNegativeButton("取消", null)
			.show();
		} else {
			if(flag != 1) finish();
		}
	}
	
	public void BackToFriendReply(View v) {
		CanclePublishReviewHanler(2);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// The back key is routed to the cancel handler with flag 3, which decides whether to
			// finish the screen.
			CanclePublishReviewHanler(3);
        }
		// Returns false for every key.
		return false;
	}
	
	/**
	 * Runs on the looper it was built with. Code 0 shows a toast with the text in obj, 4 sets the
	 * count label, and the other codes change the list, footer or header as their cases show.
	 */
	class MyHandler extends Handler {
		public MyHandler(Looper loop) {
			super(loop);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg != null) {
				switch(msg.what) {
					case 0:
						Toast.makeText(RegisterUserReply.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
						break;
					case 1:
						Toast.makeText(RegisterUserReply.this, "回复成功", Toast.LENGTH_SHORT).show();
						
						// A post can succeed before any list was loaded, so an empty adapter is
						// built here if needed.
						if(adapter == null) {
							List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
							adapter = new ReviewListAdapter(RegisterUserReply.this, RegisterUserReply.this, RegisterUserReply.this.getLayoutInflater(), list);
							lvReplys.setAdapter(adapter);
						}
						
						MyApp app = (MyApp)getApplication();
						Map<String, Object> new_map = new HashMap<String, Object>();
						new_map.put("petName", app.getLoginUser().getPetName());
						// Takes the comment from the reply field, which is cleared only after this
						// row is built.
						new_map.put("comment", etReply.getText().toString());
						new_map.put("comment_time", msg.obj.toString());
						new_map.put("photo", app.getLoginUser().getPhoto());
						new_map.put("photoFile", app.getLoginUser().getPhotoUrl());
						new_map.put("userId", app.getLoginUser().getUserId());
						
						// Once the list holds five or more rows, the last row is normally dropped
						// for the new one; e.g. five rows with the footer showing stay at five,
						// the old fifth row now reachable through paging. With the footer hidden
						// after later pages were loaded, the reply is just appended.
						if(adapter.getCount() >= 5) {
							if(footerView.getVisibility() == View.GONE) {
								if(pageIndex > 0) {
									adapter.getAdapterData().add(new_map);
									adapter.notifyDataSetChanged(0);
								} else {
									lvReplys.removeViewAt(adapter.getCount()-1);
									adapter.getAdapterData().remove(adapter.getCount()-1);
									adapter.getAdapterData().add(new_map);
									adapter.notifyDataSetChanged(0);
									footerView.setVisibility(View.VISIBLE);
								}
							} else {
								lvReplys.removeViewAt(adapter.getCount()-1);
								adapter.getAdapterData().remove(adapter.getCount()-1);
								adapter.getAdapterData().add(new_map);
								adapter.notifyDataSetChanged(0);
							}
						} else {
							adapter.getAdapterData().add(new_map);
							adapter.notifyDataSetChanged(0);
						}
						
						total = total + 1;
						// Records on the shared MyApp which entry (the "index" extra, -1 if
						// absent) got a reply and counts successful posts.
						app.actionIndex = getIntent().getIntExtra("index", -1);
						app.successCount++;
						
						etReply.setText("");
						tvTotal.requestFocus();
				        tvTotal.setText("该评论现共有"+total+"条回复");
						break;
					case 2:
						List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
						adapter = new ReviewListAdapter(RegisterUserReply.this, RegisterUserReply.this, RegisterUserReply.this.getLayoutInflater(), list);
						lvReplys.setAdapter(adapter);
						break;
					case 3:
						// A full first page: the footer is shown and an empty adapter is set for
						// the case 6 rows that follow.
						footerView.setVisibility(View.VISIBLE);
						
						List<Map<String, Object>> list2 = new ArrayList<Map<String,Object>>();
						adapter = new ReviewListAdapter(RegisterUserReply.this, RegisterUserReply.this, RegisterUserReply.this.getLayoutInflater(), list2);
						lvReplys.setAdapter(adapter);
						break;
					case 4:
						tvTotal.setText(msg.obj.toString());
						break;
					case 5:
						Toast.makeText(RegisterUserReply.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
						footerView.setVisibility(View.GONE);
						break;
					case 6:
						Map<String, Object> map = (Map<String, Object>)msg.obj;
						adapter.getAdapterData().add(map);
						adapter.notifyDataSetChanged();
						
						// The photo file field holds the text "null" when there is no picture;
						// otherwise AsyncLoader gets the row's position and the file name.
						if(!map.get("photoFile").toString().equals("null")) {
							new AsyncLoader(map).execute(adapter.getCount()-1+"", map.get("photoFile").toString());
						}
						break;
					case 7:
						footerView.setVisibility(View.GONE);
						break;
					case 8:
						if(((MyApp)getApplication()).bitmap != null) {
							ivPerson.setImageBitmap(((MyApp)getApplication()).bitmap);
						}
						tvPetName.setText(getIntent().getStringExtra("petName"));
						tvComment.setText(getIntent().getStringExtra("comment"));
						tvPublishTime.setText(getIntent().getStringExtra("date"));
						
						// Seeds the running total from the extra, defaulting to 0, which selects
						// the no-replies text.
						total = getIntent().getIntExtra("replyCount", 0);
						if(total > 0) {
							tvTotal.setText("该评论现共有"+total+"条回复");
						} else {
							tvTotal.setText("还没有人对该评论进行回复");
						}
						break;
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu){
		// The personal-profile entry is added only when the logged-in user's id is above 0.
		if(((MyApp)getApplication()).getLoginUser().getUserId() > 0) {
			menu.add(0, 1, 0, "个人资料").setIcon(this.getResources().getDrawable(R.drawable.own));
		}
		menu.add(0, 2, 0, "系统设置").setIcon(this.getResources().getDrawable(R.drawable.system_set));
		menu.add(0, 3, 0, "切换账号").setIcon(this.getResources().getDrawable(R.drawable.switch_user_login));
        menu.add(0, 4, 0, "退出程序").setIcon(this.getResources().getDrawable(R.drawable.exit_system));
        return super.onCreateOptionsMenu(menu);
    }

    @Override  
    public boolean onOptionsItemSelected(MenuItem item){
    	switch(item.getItemId()) {
	    	case 1:
	    		((MyApp)getApplication()).setViewUser(null);
	    		final ProgressDialog dialog = ProgressDialog.show(RegisterUserReply.this, "", "正在加载个人资料...");
	    		dialog.show();
	    		
		    	// Starts the next screen from a worker thread while a progress dialog shows, then
		    	// dismisses it.
		    	new Thread() {
					@Override
					public void run() {
						startActivity(new Intent(RegisterUserReply.this, PersonPage.class));
						dialog.dismiss();
					}
		    	}.start();
	    		break;
			case 2:
				final ProgressDialog s_dialog = ProgressDialog.show(RegisterUserReply.this, "", "正在进入系统设置页面...");
				s_dialog.show();
		    	new Thread() {
					@Override
					public void run() {
						startActivity(new Intent(RegisterUserReply.this, SystemSetManager.class));
						s_dialog.dismiss();
					}
		    	}.start();
				break;
    		case 3:
    			final ProgressDialog p_dialog = ProgressDialog.show(RegisterUserReply.this, "", "正在切换账号重新登录...");
    			p_dialog.show();
		    	new Thread() {
					@Override
					public void run() {
						// Opens the login screen, then tears down the registered listener and
						// running screens before finishing this one.
						startActivity(new Intent(RegisterUserReply.this, Login.class));
						ApplicationManager.RemoveListener();
						ApplicationManager.ExitSystem();
						p_dialog.dismiss();
						finish();
					}
		    	}.start();
	    		break;
			case 4:
				new AlertDialog.Builder(this).setTitle("退出提示")
				.setMessage("确定要退出应用程序?").setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// If ExitSystem throws, only this screen is finished.
						try {
							ApplicationManager.RemoveListener();
							ApplicationManager.ExitSystem();
						} catch (Exception e) {
							RegisterUserReply.this.finish();
						}
					}
				}).setNegativeButton("继续使用", null).show();
				break;
    	}
        return super.onOptionsItemSelected(item);        
    }
    
	/**
	 * Downloads one row's picture off the UI thread and refreshes that row when done. params[0] is
	 * the row position as text and params[1] the picture file.
	 */
	class AsyncLoader extends AsyncTask<String, Integer, Integer> {
		private Map<String, Object> map = null;
		private Object photo = null;

		AsyncLoader(Map<String, Object> map) {
			this.map = map;
		}

		@Override
	    protected Integer doInBackground(String... params) {
			try {
				// If loading throws NumberFormatException, photo stays null and the row's photo is
				// later set to null.
				photo = CommonMethod.LoadImageFromDistance(RegisterUserReply.this, params[1]);
	        } catch (NumberFormatException e) {}
	        
	        return Integer.parseInt(params[0]);
	    }

		@Override
	    protected void onPostExecute(Integer item) {
			map.put("photo", photo);
			// Finds the row again by map content rather than by the passed position, since case 1
			// may have removed or shifted rows meanwhile; if the map is no longer in the list,
			// nothing is refreshed.
			int index = adapter.getAdapterData().indexOf(map);
			if(index >= 0) {
				adapter.notifyItemDataSetChanged(index);
			}
	        super.onPostExecute(item);
	    }
	}
}
