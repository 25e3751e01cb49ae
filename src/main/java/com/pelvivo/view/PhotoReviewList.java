/*
 * Shows the comments on one photo and lets the logged-in user post a new one. Review data is a
 * semicolon-separated string of ampersand-separated fields. It comes first from the launching
 * intent and then page by page from the "p_urlStr" extra with pageIndex appended. Worker threads
 * parse it and post messages to ActPhotoReviewHandler, which makes every view and adapter change
 * on the looper that created it. Each list row is a map keyed petName, photo, comment,
 * comment_time, photoUrl and userId, and AsyncLoader later fills in a row's downloaded avatar.
 * Posting sends the comment to the "urlStr" extra and, on success, inserts a local row and
 * increments total.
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

public class PhotoReviewList extends Activity{
	private ReviewListView lvReviews;
	private TextView tvReviews;
	private EditText etReView;
	private View footerView;
	private ReviewListAdapter adapter = null;
	private ActPhotoReviewHandler handler;
	/**
	 * Page number appended to the "p_urlStr" extra. Page 0 is the data passed in the intent, and
	 * LoadMoreData increments it before each fetch, so the first "more" request asks for page 1.
	 */
	private int pageIndex=0;
	/**
	 * Review count shown in the header. GET_REVIEW_TOTAL seeds it from the "reviewTotal" extra,
	 * and each successful post adds one.
	 */
	private int total = 0;
	/**
	 * Written by the publish thread just before it sends SUCCESS and read by the handler when it
	 * builds the new row, so it must be set before that message is sent.
	 */
	private Object reviewerPhoto;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_review_list);
		ApplicationManager.runningContexts.add(this);
		
		
		// The order matters: InitView posts messages whose handling dereferences the view fields,
		// so InstanceView must assign them first.
		this.InstanceView();
		this.InitView();
		this.SetViewListener();
	}
	
	
	private void InstanceView(){
		this.lvReviews = (ReviewListView)this.findViewById(R.photo_review_list.lvReviews);
		this.tvReviews = (TextView)this.findViewById(R.photo_review_list.tvReviews);
		// Focus goes to the header so the comment box does not start focused; the listener in
		// SetViewListener shows the gray placeholder whenever the box loses focus while empty.
		this.tvReviews.requestFocus();
		this.etReView = (EditText)this.findViewById(R.photo_review_list.etReview);
		this.footerView = this.findViewById(R.photo_review_list_id.moreLayout);
		
	}
	
	private void InitView(){
		// Created in onCreate, so it binds to the main looper. handleMessage therefore runs on the
		// UI thread even when worker threads send the messages.
		this.handler = new ActPhotoReviewHandler(Looper.myLooper());
		
		// Queued before the loader thread starts, so the header count is handled before any
		// adapter or row message that the thread posts.
		Message message = this.handler.obtainMessage(ActPhotoReviewHandler.GET_REVIEW_TOTAL,"");
		this.handler.sendMessage(message);
		
		
		// Parsing of the first page runs off the UI thread. With isAppend false, LoadListView
		// queues a fresh-adapter message ahead of its rows.
		new Thread(){
			
			@Override
			public void run() {
				PhotoReviewList.this.LoadListView(PhotoReviewList.this.getIntent().getStringExtra("reviewList_data"), false);
			}
		}.start();
	}
	
	
	private void SetViewListener(){
		this.etReView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Untrimmed length is tested here, so text made only of spaces is left as it is on
				// blur; the trimmed comparison below clears the placeholder even if spaces
				// surround it.
				if(!hasFocus && PhotoReviewList.this.etReView.getText().toString().length() <= 0){
					PhotoReviewList.this.etReView.setText("看了照片,赞一个");
					PhotoReviewList.this.etReView.setTextColor(Color.GRAY);
				}
				else if(hasFocus && PhotoReviewList.this.etReView.getText().toString().trim().equals("看了照片,赞一个")){
					PhotoReviewList.this.etReView.setText("");
					PhotoReviewList.this.etReView.setTextColor(Color.BLACK);
				}
				
			}
		});
	}
	
	/**
	 * Message codes for all UI updates. ERROR_MSG, LAST_PAGE and GET_DEFAULT_TIP carry a String,
	 * SUCCESS carries the post timestamp, and ADD_DATA_ITEM carries a row map.
	 */
	class ActPhotoReviewHandler extends Handler{
		public final static int ERROR_MSG=0;
		public final static int SUCCESS=1;
		public final static int INIT_ADAPTER=2;
		public final static int INIT_ADAPTER_WITH_MORE=3;
		public final static int GET_DEFAULT_TIP=4;
		public final static int LAST_PAGE=5;
		public final static int ADD_DATA_ITEM=6;
		public final static int HIDE_BUTTON=7;
		public final static int GET_REVIEW_TOTAL=8;
		
		public ActPhotoReviewHandler(Looper looper){
			super(looper);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(msg != null){
				switch(msg.what){
				case ERROR_MSG:
					Toast.makeText(PhotoReviewList.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case SUCCESS:
					Toast.makeText(PhotoReviewList.this, "评论成功!", Toast.LENGTH_SHORT).show();
					PhotoReviewList.this.tvReviews.requestFocus();
					// If the first load posted only the default tip, no adapter exists yet, so an
					// empty one is attached before the new row is added.
					if(PhotoReviewList.this.adapter == null){
						List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
						PhotoReviewList.this.adapter = new ReviewListAdapter(PhotoReviewList.this, PhotoReviewList.this, PhotoReviewList.this.getLayoutInflater(), list);
						PhotoReviewList.this.lvReviews.setAdapter(adapter);
					}
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("petName", ((MyApp)PhotoReviewList.this.getApplication()).getLoginUser().getPetName());
					map.put("photo", PhotoReviewList.this.reviewerPhoto);
					// The text is read from the box now, before the lines below reset it to the
					// placeholder; the reset has to stay after this put.
					map.put("comment", PhotoReviewList.this.etReView.getText().toString());
					// The same timestamp that the publish thread sent in the request body, so the
					// local row shows the time that was submitted.
					map.put("comment_time", msg.obj.toString());
					map.put("userId",((MyApp)PhotoReviewList.this.getApplication()).getLoginUser().getUserId());
					// A page holds five rows. With five or more rows and no footer on page 0, the
					// last row is swapped for the new comment and the footer appears. For example,
					// 5 rows become 4 plus the new one, still 5. On later pages the row is
					// appended. When the footer is visible the last row is swapped, and with fewer
					// than five rows the new one is appended.
					if(PhotoReviewList.this.adapter.getCount()>=5){
						if(PhotoReviewList.this.footerView.getVisibility() == View.GONE){
							if(PhotoReviewList.this.pageIndex<=0){
								PhotoReviewList.this.lvReviews.removeViewAt(PhotoReviewList.this.adapter.getCount()-1);
								PhotoReviewList.this.adapter.getAdapterData().remove(PhotoReviewList.this.adapter.getCount()-1);
								PhotoReviewList.this.adapter.getAdapterData().add(map);
								PhotoReviewList.this.adapter.notifyDataSetChanged(0);
								PhotoReviewList.this.footerView.setVisibility(View.VISIBLE);
							}else{
								PhotoReviewList.this.adapter.getAdapterData().add(map);
								PhotoReviewList.this.adapter.notifyDataSetChanged(0);
							}
						}else{
							PhotoReviewList.this.lvReviews.removeViewAt(PhotoReviewList.this.adapter.getCount()-1);
							PhotoReviewList.this.adapter.getAdapterData().remove(PhotoReviewList.this.adapter.getCount()-1);
							PhotoReviewList.this.adapter.getAdapterData().add(map);
							PhotoReviewList.this.adapter.notifyDataSetChanged(0);
						}
					}else{
						PhotoReviewList.this.adapter.getAdapterData().add(map);
						PhotoReviewList.this.adapter.notifyDataSetChanged(0);
					}
					
					// The count is copied into the application's successCount so the value is
					// available outside this activity.
					PhotoReviewList.this.total +=1;
					((MyApp)PhotoReviewList.this.getApplication()).successCount = PhotoReviewList.this.total;
					PhotoReviewList.this.tvReviews.setText("图片评论("+PhotoReviewList.this.total+")");
					// Resets the box to the gray placeholder; the row above has already copied the
					// typed comment.
					PhotoReviewList.this.etReView.setText("看了照片,赞一个");
					PhotoReviewList.this.etReView.setTextColor(Color.GRAY);
					break;
				case GET_DEFAULT_TIP:
					PhotoReviewList.this.tvReviews.setText(msg.obj.toString());
					break;
				// Used for a first page of fewer than five rows, so no "more" footer is shown. Any
				// earlier adapter and its rows are replaced.
				case INIT_ADAPTER:
				{
					List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
					PhotoReviewList.this.adapter = new ReviewListAdapter(PhotoReviewList.this, PhotoReviewList.this, PhotoReviewList.this.getLayoutInflater(), list);
					PhotoReviewList.this.lvReviews.setAdapter(adapter);
					break;
				}
				// Used for a first page of five or more rows: the footer is shown because another
				// page may exist.
				case INIT_ADAPTER_WITH_MORE:
				{
					PhotoReviewList.this.footerView.setVisibility(View.VISIBLE);
					List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
					PhotoReviewList.this.adapter = new ReviewListAdapter(PhotoReviewList.this, PhotoReviewList.this, PhotoReviewList.this.getLayoutInflater(), list);
					PhotoReviewList.this.lvReviews.setAdapter(adapter);
					break;
				}
				case LAST_PAGE:
					Toast.makeText(PhotoReviewList.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					PhotoReviewList.this.footerView.setVisibility(View.GONE);
					break;
				case ADD_DATA_ITEM:
					// photoUrl is compared with the literal text "null". Any other value starts a
					// download whose first argument is the new row's position, meaning the last
					// index after the add.
					Map<String, Object> new_map = (Map<String, Object>)msg.obj;
					PhotoReviewList.this.adapter.getAdapterData().add(new_map);
					PhotoReviewList.this.adapter.notifyDataSetChanged();
					if(!new_map.get("photoUrl").toString().equals("null"))
						new AsyncLoader(new_map).execute(new String[]{String.valueOf(PhotoReviewList.this.adapter.getCount()-1),new_map.get("photoUrl").toString()});
					break;
				case HIDE_BUTTON:
					PhotoReviewList.this.footerView.setVisibility(View.GONE);
					break;
				case GET_REVIEW_TOTAL:
					// Defaults to 0 when the extra is absent, which selects the no-comments
					// message.
					PhotoReviewList.this.total = PhotoReviewList.this.getIntent().getIntExtra("reviewTotal", 0);
					if(PhotoReviewList.this.total > 0 )
						PhotoReviewList.this.tvReviews.setText("图片评论("+PhotoReviewList.this.total+")");
					else
						PhotoReviewList.this.tvReviews.setText("暂时还没有人对图片发表评论");
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Runs on worker threads and never touches views directly: it decides how the adapter is set
	 * up, then posts one ADD_DATA_ITEM per valid entry. The handler processes messages in order,
	 * so setup always precedes the rows. For example, "a&u&c&t&1;b&u&c&t&2" with isAppend false
	 * posts INIT_ADAPTER and then two rows. The same input with isAppend true posts HIDE_BUTTON,
	 * since fewer than five rows means this was the last page.
	 */
	public void LoadListView(String reviewList_data,boolean isAppend){
		if(reviewList_data!=null && reviewList_data.length()>0){
			String [] review_list = reviewList_data.split(";");
			
			
			// Input made only of separators, such as ";;", splits into an empty array and falls
			// through to the default tip.
			if(review_list!=null && review_list.length>0){
				if(review_list.length >= 5){
					if(!isAppend){
						Message message1 = this.handler.obtainMessage(ActPhotoReviewHandler.INIT_ADAPTER_WITH_MORE,"");
						this.handler.sendMessage(message1);
					}
				}else{
					if(!isAppend){
						Message message1 = this.handler.obtainMessage(ActPhotoReviewHandler.INIT_ADAPTER,"");
						this.handler.sendMessage(message1);
					}else{
						Message message1 = this.handler.obtainMessage(ActPhotoReviewHandler.HIDE_BUTTON,"");
						this.handler.sendMessage(message1);
					}
				}
				for(String review : review_list){
					// petName&photoUrl&comment&comment_time&userId
					String [] review_detail = review.split("&");
					
					// Entries with fewer than five fields are skipped, and extra fields are
					// ignored. split drops trailing empty strings, so "a&u&c&t&" yields four
					// fields and is skipped.
					if(review_detail!=null && review_detail.length>=5){
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("petName", review_detail[0]);
						// The row starts with a bundled drawable as its avatar; AsyncLoader swaps
						// in the downloaded image if the download succeeds.
						map.put("photo", BitmapFactory.decodeResource(this.getResources(), R.drawable.d));
						map.put("comment", review_detail[2]);
						map.put("comment_time", review_detail[3]);
						map.put("photoUrl", review_detail[1]);
						map.put("userId",review_detail[4]);
						Message message = this.handler.obtainMessage(ActPhotoReviewHandler.ADD_DATA_ITEM,map);
						this.handler.sendMessage(message);
						
					}
				}
				
				
			}else{
				Message message1 = this.handler.obtainMessage(ActPhotoReviewHandler.GET_DEFAULT_TIP,"相片暂时还没有任何人给予评论");
				this.handler.sendMessage(message1);
			}
		}else{
			Message message1 = this.handler.obtainMessage(ActPhotoReviewHandler.GET_DEFAULT_TIP,"相片暂时还没有任何人给予评论");
			this.handler.sendMessage(message1);
		}
		
	}
	
	/**
	 * The confirmation appears only when the box holds real text. If it holds the placeholder or
	 * is empty, nothing happens.
	 */
	public void CancelReview(View realBtnView){
		if(!this.etReView.getText().toString().trim().equals("看了照片,赞一个") && this.etReView.getText().toString().length()>0)
			new AlertDialog.Builder(this).setMessage("确定要放弃发表已输入的评论吗?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PhotoReviewList.this.etReView.setText("看了照片,赞一个");
					PhotoReviewList.this.etReView.setTextColor(Color.GRAY);
					PhotoReviewList.this.tvReviews.requestFocus();
					dialog.dismiss();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		
	}
	
	/**
	 * The trimmed text must be non-empty, must not be the placeholder, and must be at most 140
	 * characters; only then is a request sent.
	 */
	public void PublishReview(View realBtnView){
		if(this.etReView.getText().toString().trim().length()>0 && !this.etReView.getText().toString().equals("看了照片,赞一个")){
			
			if(this.etReView.getText().toString().trim().length()>140){
				Toast.makeText(this, "评论内容不能超过140个字符", Toast.LENGTH_SHORT).show();
			}else{
				final ProgressDialog dialog = ProgressDialog.show(this, "", "正在提交相片评论数据...");
				dialog.show();
				
				// A new handler on the same looper replaces the field. Messages already queued are
				// still delivered to the earlier instance, which handles them the same way.
				this.handler = new ActPhotoReviewHandler(Looper.myLooper());
				
				new Thread(){
					@Override
					public void run(){
						final int maxConnectTime = 3;
						int connectTime = 0;
						int statusCode = -1;
						Calendar cal = Calendar.getInstance();
						// This timestamp goes both into the request body and into the SUCCESS
						// message, so the local row and the server record share one value.
						String timestampStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
						
						// Request body is photoId&userId&comment&timestamp, optionally prefixed by
						// handlerParam. Apostrophes become ’ and ampersands are removed from the
						// comment so it cannot add extra "&" fields.
						String jsonAttr = PhotoReviewList.this.getIntent().getIntExtra("photoId", -1) + "&" + ((MyApp)PhotoReviewList.this.getApplication()).getLoginUser().getUserId()
										  + "&" + PhotoReviewList.this.etReView.getText().toString().replace("'", "’").replace("&", "") + "&" + timestampStr;
						// For example, photo 12, user 3, comment "a&b" gives "12&3&ab&" followed
						// by the timestamp. With handlerParam "x" the body becomes "x&12&3&ab&"
						// followed by the timestamp.
						String handlerParam = PhotoReviewList.this.getIntent().getStringExtra("handlerParam");
						if(handlerParam!=null && handlerParam.length()>0)
							jsonAttr = handlerParam + "&" + jsonAttr;
						Message message;
						
						// the loop body runs at most once
						while(connectTime<maxConnectTime && statusCode == -1){
							try {
								URL url = new URL(PhotoReviewList.this.getIntent().getStringExtra("urlStr"));
								HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
								httpConn.setDoOutput(true);
								httpConn.setDoInput(true);
								
								httpConn.connect();
								
								// Counted only after connect returns; an exception from
								// openConnection or connect skips the increment.
								connectTime+=1;
								
								OutputStream os = httpConn.getOutputStream();
								os.write(jsonAttr.getBytes("utf-8"));
								os.flush();
								os.close();
								
								statusCode = httpConn.getResponseCode();
								
								// A non-200 status posts no message, so the user only sees the
								// progress dialog close.
								if(statusCode == HttpURLConnection.HTTP_OK){
									InputStream is = httpConn.getInputStream();
									// The reply is read with one read call into a 10240-byte
									// buffer and matched by substring in the order success, fail,
									// exists. A reply that matches none of them posts nothing.
									byte[] b = new byte[10240];
									is.read(b);
									is.close();
									String resultStr = new String(b,"utf-8");
									
									if(resultStr.contains("success")){
										// The avatar is loaded and scaled to 80 by 80 on this
										// worker thread before SUCCESS is sent, because the
										// handler puts reviewerPhoto into the new row.
										PhotoReviewList.this.reviewerPhoto = CommonMethod.ScaleImage(80, 80, CommonMethod.LoadImageFromDistance(PhotoReviewList.this, ((MyApp)PhotoReviewList.this.getApplication()).getLoginUser().getPhotoUrl()));
										message = PhotoReviewList.this.handler.obtainMessage(ActPhotoReviewHandler.SUCCESS, timestampStr);
										PhotoReviewList.this.handler.sendMessage(message);
									}else if(resultStr.contains("fail")){
										message = PhotoReviewList.this.handler.obtainMessage(ActPhotoReviewHandler.ERROR_MSG, "评论失败,请再试一次!");
										PhotoReviewList.this.handler.sendMessage(message);
									}else if(resultStr.contains("exists")){
										message = PhotoReviewList.this.handler.obtainMessage(ActPhotoReviewHandler.ERROR_MSG, "你已经发表过同样的评论!");
										PhotoReviewList.this.handler.sendMessage(message);
									}
								}
							} catch (MalformedURLException e) {
								message = PhotoReviewList.this.handler.obtainMessage(ActPhotoReviewHandler.ERROR_MSG, "提交评论数据请求地址不正确，请检查网络连接是否正常");
								PhotoReviewList.this.handler.sendMessage(message);
							} catch (IOException e) {
								message = PhotoReviewList.this.handler.obtainMessage(ActPhotoReviewHandler.ERROR_MSG, "提交相片评论数据发生异常，请检查网络连接是否正常");
								PhotoReviewList.this.handler.sendMessage(message);
							}
							break;
						}
						
						if(statusCode == -1 && connectTime>=maxConnectTime){
							message = PhotoReviewList.this.handler.obtainMessage(ActPhotoReviewHandler.ERROR_MSG, "请求超时，请稍后再试");
							PhotoReviewList.this.handler.sendMessage(message);
						}
							
						// Reached on every path through the thread, including exceptions, so the
						// dialog always closes after any outcome message has been queued.
						dialog.dismiss();
					}
				}.start();
				
			}
		}else{
			Toast.makeText(this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Same confirmation as CancelReview, but confirming also finishes the activity. With no typed
	 * comment it finishes immediately.
	 */
	public void GoBackToActGallery(View backBtnView){
		if(!this.etReView.getText().toString().trim().equals("看了照片,赞一个") && this.etReView.getText().toString().length()>0)
			new AlertDialog.Builder(this).setMessage("确定要放弃发表已输入的评论吗?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PhotoReviewList.this.etReView.setText("看了照片,赞一个");
					PhotoReviewList.this.etReView.setTextColor(Color.GRAY);
					PhotoReviewList.this.tvReviews.requestFocus();
					dialog.dismiss();
					finish();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		else
			this.finish();
	}
	
	
	
	/**
	 * The increment happens on the UI thread before the worker starts, so the fetch reads the new
	 * page number.
	 */
	public void LoadMoreData(View realBtnview){
		this.pageIndex+=1;
		
		new Thread(){
			@Override
			public void run() {
				// Both loaders fetch "p_urlStr" plus pageIndex with isAppend true; the presence of
				// handlerParam only chooses which method runs.
				if(PhotoReviewList.this.getIntent().getStringExtra("handlerParam")!=null && PhotoReviewList.this.getIntent().getStringExtra("handlerParam").length()>0)
					LoadReviewInfos(true);
				else
					LoadActPhotoReview(true);
			}
		}.start();
	}
	
	public void LoadReviewInfos(boolean isAppend){
		final int maxConnectTime = 3;
		int connectTime = 0;
		int statusCode = -1;
		// The extra is used as a prefix and the page number is concatenated directly, so page 2
		// adds "2" to the end.
		String urlStr = this.getIntent().getStringExtra("p_urlStr")+this.pageIndex;
		Message message;
		
		while(statusCode == -1 && connectTime<maxConnectTime){
			try {
				URL url = new URL(urlStr);
				HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
				
				httpConn.setDoInput(true);
				
				httpConn.connect();
				
				connectTime+=1;
				
				statusCode = httpConn.getResponseCode();
				
				if(statusCode == HttpURLConnection.HTTP_OK){
					InputStream is = httpConn.getInputStream();
					byte[] body;
					try{
						body = CommonMethod.readAll(is);
					}finally{
						is.close();
						httpConn.disconnect();
					}
					String reviewDatas = new String(body,"utf-8").trim();
					// The payload is the text between the first "{" and the first "}". For
					// example, "{a&u&c&t&1}" becomes "a&u&c&t&1". If either brace is missing, any
					// stray brace is simply removed.
					if(reviewDatas.contains("{") && reviewDatas.contains("}"))
						reviewDatas = reviewDatas.substring(reviewDatas.indexOf("{")+1,reviewDatas.indexOf("}"));
					else
						reviewDatas = reviewDatas.replace("{", "").replace("}", "");
					
					// An empty payload on the first load shows the no-comments tip. On a "more"
					// load it posts LAST_PAGE, which hides the footer.
					if(reviewDatas.trim().length()>0)
						this.LoadListView(reviewDatas,isAppend);
					else if(!isAppend){
						message  = PhotoReviewList.this.handler.obtainMessage(ActPhotoReviewHandler.GET_DEFAULT_TIP, "相片暂时还没有任何人给予评论");
						PhotoReviewList.this.handler.sendMessage(message);
					}else{
						message = this.handler.obtainMessage(ActPhotoReviewHandler.LAST_PAGE, "当前已是最后一页");
						this.handler.sendMessage(message);
					}
						
				}
			} catch (MalformedURLException e) {
				message = this.handler.obtainMessage(ActPhotoReviewHandler.ERROR_MSG, "向服务器发送请求失败，请检查网络连接是否正常");
				this.handler.sendMessage(message);
			} catch (IOException e) {
				message = this.handler.obtainMessage(ActPhotoReviewHandler.ERROR_MSG, "读取相片评论数据发生异常，请检查网络连接是否正常");
				this.handler.sendMessage(message);
			}
			break;
		}
		
		if(statusCode == -1 && connectTime>=maxConnectTime){
			message = this.handler.obtainMessage(ActPhotoReviewHandler.ERROR_MSG, "请求超时，请稍后再试");
			this.handler.sendMessage(message);
		}
	}
	
	/**
	 * Performs the same request, parsing and messages as LoadReviewInfos. LoadMoreData calls it
	 * when the intent has no handlerParam.
	 */
	public void LoadActPhotoReview(boolean isAppend){
		final int maxConnectTime = 3;
		int connectTime = 0;
		int statusCode = -1;
		String urlStr = this.getIntent().getStringExtra("p_urlStr")+this.pageIndex;
		Message message;
		
		while(statusCode == -1 && connectTime<maxConnectTime){
			try {
				URL url = new URL(urlStr);
				HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
				
				httpConn.setDoInput(true);
				
				httpConn.connect();
				
				connectTime+=1;
				
				statusCode = httpConn.getResponseCode();
				
				if(statusCode == HttpURLConnection.HTTP_OK){
					InputStream is = httpConn.getInputStream();
					byte[] body;
					try{
						body = CommonMethod.readAll(is);
					}finally{
						is.close();
						httpConn.disconnect();
					}
					String reviewDatas = new String(body,"utf-8").trim();
					if(reviewDatas.contains("{") && reviewDatas.contains("}"))
						reviewDatas = reviewDatas.substring(reviewDatas.indexOf("{")+1,reviewDatas.indexOf("}"));
					else
						reviewDatas = reviewDatas.replace("{", "").replace("}", "");
					
					if(reviewDatas.trim().length()>0)
						this.LoadListView(reviewDatas,isAppend);
					else if(!isAppend){
						message  = PhotoReviewList.this.handler.obtainMessage(ActPhotoReviewHandler.GET_DEFAULT_TIP, "相片暂时还没有任何人给予评论");
						PhotoReviewList.this.handler.sendMessage(message);
					}else{
						message = this.handler.obtainMessage(ActPhotoReviewHandler.LAST_PAGE, "当前已是最后一页");
						this.handler.sendMessage(message);
					}
						
				}
			} catch (MalformedURLException e) {
				message = this.handler.obtainMessage(ActPhotoReviewHandler.ERROR_MSG, "向服务器发送请求失败，请检查网络连接是否正常");
				this.handler.sendMessage(message);
			} catch (IOException e) {
				message = this.handler.obtainMessage(ActPhotoReviewHandler.ERROR_MSG, "读取相片评论数据发生异常，请检查网络连接是否正常");
				this.handler.sendMessage(message);
			}
			break;
		}
		
		if(statusCode == -1 && connectTime>=maxConnectTime){
			message = this.handler.obtainMessage(ActPhotoReviewHandler.ERROR_MSG, "请求超时，请稍后再试");
			this.handler.sendMessage(message);
		}
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back asks for confirmation only when a real comment has been typed; otherwise the
			// activity finishes straight away.
			if(!this.etReView.getText().toString().trim().equals("看了照片,赞一个") && this.etReView.getText().toString().length()>0)
				new AlertDialog.Builder(this).setMessage("确定要放弃发表已输入的评论吗?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PhotoReviewList.this.etReView.setText("看了照片,赞一个");
						PhotoReviewList.this.etReView.setTextColor(Color.GRAY);
						PhotoReviewList.this.tvReviews.requestFocus();
						dialog.dismiss();
						finish();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			else
				this.finish();
		}
		// Returns false for every key, so the event is always reported as not handled.
		return false;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The profile item is added only for a logged-in user id above zero, so Menu.FIRST can be
		// selected only in that case.
		if(((MyApp)this.getApplication()).getLoginUser().getUserId()>0)
			menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "个人资料").setIcon(this.getResources().getDrawable(R.drawable.own));
		menu.add(Menu.NONE, Menu.FIRST+1, Menu.NONE, "系统设置").setIcon(this.getResources().getDrawable(R.drawable.system_set));
		menu.add(Menu.NONE, Menu.FIRST+2, Menu.NONE, "切换账号").setIcon(this.getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(Menu.NONE, Menu.FIRST+3, Menu.NONE, "退出程序").setIcon(this.getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case Menu.FIRST:
				((MyApp)PhotoReviewList.this.getApplication()).setViewUser(null);
				final ProgressDialog dialog = ProgressDialog.show(PhotoReviewList.this, "", "正在加载个人资料...");
				dialog.show();
				new Thread(){
					@Override
					public void run(){
						PhotoReviewList.this.startActivity(new Intent(PhotoReviewList.this,PersonPage.class));
						dialog.dismiss();
					}
				}.start();
				break;
			case Menu.FIRST+1:
				final ProgressDialog s_dialog = ProgressDialog.show(PhotoReviewList.this, "", "正在进入系统设置页面...");
				s_dialog.show();
				new Thread(){
					@Override
					public void run(){
						PhotoReviewList.this.startActivity(new Intent(PhotoReviewList.this,SystemSetManager.class));
						s_dialog.dismiss();
					}
				}.start();
				break;
			// Login is started before ApplicationManager's exit calls run, and this activity
			// finishes last.
			case Menu.FIRST+2:
				final ProgressDialog p_dialog = ProgressDialog.show(PhotoReviewList.this, "", "正在切换账号重新登录...");
				p_dialog.show();
				new Thread(){
					@Override
					public void run(){
						PhotoReviewList.this.startActivity(new Intent(PhotoReviewList.this,Login.class));
						ApplicationManager.RemoveListener();
						ApplicationManager.ExitSystem();
						p_dialog.dismiss();
						PhotoReviewList.this.finish();
					}
				}.start();
				break;
			case Menu.FIRST+3:
				new AlertDialog.Builder(PhotoReviewList.this).setTitle("退出提示").setMessage("确定要退出应用程序?")
				.setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If the exit calls throw, the code falls back to finishing only this
						// activity.
						try{
							ApplicationManager.RemoveListener();
							ApplicationManager.ExitSystem();
						}catch(Exception e){
							PhotoReviewList.this.finish();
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
	 * Downloads one row's avatar. params[0] is the row index as text and params[1] is the URL. The
	 * row map is held directly so it can be found again after other rows have shifted.
	 */
	class AsyncLoader extends AsyncTask<String, Integer, Integer>{
		private final Map<String,Object> row;
		private Object photo;
		private boolean loaded = false;

		AsyncLoader(Map<String,Object> row){
			this.row = row;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Integer doInBackground(String... params) {
			// Any exception leaves loaded false, and the row keeps its bundled avatar.
			try{
				this.photo = CommonMethod.LoadImageFromDistance(PhotoReviewList.this, params[1]);
				this.loaded = true;
			}catch(NumberFormatException exc){
				
			}catch(Exception ex){
				
			}
			// Parsed outside the try; ADD_DATA_ITEM always passes a String.valueOf integer here.
			return Integer.parseInt(params[0]);
		}
		
		@Override
		protected void onPostExecute(Integer index){
			if(this.loaded)
				this.row.put("photo", this.photo);
			// The row's position is looked up again at completion instead of using the passed
			// index, because SUCCESS may have removed rows in the meantime. A row no longer
			// present gives -1 and no refresh.
			int current = PhotoReviewList.this.adapter.getAdapterData().indexOf(this.row);
			if(current >= 0)
				PhotoReviewList.this.adapter.notifyItemDataSetChanged(current);
			super.onPostExecute(index);
		}
		
	}
}
