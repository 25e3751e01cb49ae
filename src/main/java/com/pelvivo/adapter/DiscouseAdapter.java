/*
 * Binds a list of comment maps to rows that show an avatar, the comment text, its date and a reply
 * count, and opens the reply screen when a row's reply area is tapped. Each row's click passes
 * that comment's fields to LoadReplyList. LoadReplyList fetches reply data on a worker thread,
 * tries up to three times, and on an HTTP 200 starts SignInCommentReply with the trimmed response
 * and the comment details. The avatar bitmap goes through the shared MyApp instance instead of the
 * intent, and errors reach the user through a MyHandler built on the calling thread's looper.
 */
package com.pelvivo.adapter;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.CommonMethod;
import com.pelvivo.tool.MyHandler;
import com.pelvivo.view.R;
import com.pelvivo.view.SignInCommentReply;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/* 
 *  适配器
 *  评论信息 
 * */

public class DiscouseAdapter extends BaseAdapter{

	/**
	 * Row data; each map must hold photo (a Bitmap), moodComment, date, replyCount, commentId and
	 * petName, which getView and the click handler read.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>() ;
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * User id passed on to the reply screen as register_userId.
	 */
	private int registerUserId;
	private Application app;
	/**
	 * Recreated on every LoadReplyList call; the worker thread posts its messages to it.
	 */
	private MyHandler myHandler;
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	/**
	 * Returns the live list, so changes the caller makes show up after notifyDataSetChanged.
	 */
	public List<Map<String,Object>> getAdapterData( ){
		return list;
	}
	
	/**
	 * 构造方法
	 * @param c
	 * @param inflater
	 * @param p_list
	 */
	public DiscouseAdapter(Context c,LayoutInflater inflater,List<Map<String,Object>> p_list,Application application,int registerUserId){
		context = c;
		layoutInflater = inflater;
		list = p_list;
		this.app = application;
		this.registerUserId = registerUserId;
	}
	
	/**
	 * list长度
	 */
	public int getCount() {
		return list.size( );
	}

	/**
	 * 获取list对象
	 */
	public Object getItem(int arg0) {
		return list.get( arg0 );
	}

	/**
	 * list的索引
	 */
	public long getItemId(int index) {
		return index;
	}

	/**
	 * 控制视图显示
	 */
	public View getView(final int index, View view, ViewGroup viewGroup) {
		try 
		{ 
			// Views are reused; a missing key or a non-numeric replyCount throws, shows a toast
			// and leaves the row partly filled.
			final Map<String,Object> map = list.get( index );
			if( view == null ){
				view = layoutInflater.inflate(R.layout.discourse_item, null);		
			}
			final Bitmap bm = (Bitmap)map.get( "photo" );
			((ImageView)view.findViewById( R.discouse_item_id.ivPerson )).setImageBitmap(bm);//宠物头像
			((TextView)view.findViewById( R.discouse_item_id.tvMoodComment )).setText(map.get("moodComment").toString());//评论内容
			((TextView)view.findViewById( R.discouse_item_id.tvCommentDate )).setText(map.get("date").toString());//评论时间
			// Picks the icon and label: 3 replies shows the review icon with " 3", while 0 shows
			// add_review with " +".
			final int replyCount = Integer.parseInt(map.get( "replyCount" ).toString());
			final TextView tvReply = (TextView)view.findViewById( R.discouse_item_id.tvDiscourse );//查看评论回复
			if(replyCount>0){
				((ImageView)view.findViewById( R.discouse_item_id.ivReviewPoint )).setImageResource(R.drawable.review);
				tvReply.setText(" "+replyCount);
			}else{
				((ImageView)view.findViewById( R.discouse_item_id.ivReviewPoint )).setImageResource(R.drawable.add_review);
				tvReply.setText(" +");
			}
			view.findViewById(R.discouse_item_id.reviewLayout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Values come from the map captured for this position when the row was bound.
					LoadReplyList(Integer.parseInt(map.get("commentId").toString()),
								  index,	
								  bm,
								  map.get("petName").toString(),
								  map.get("moodComment").toString(),
								  map.get("date").toString(),
								  replyCount);
				}
			});
		} catch (Exception e) {Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show( );}
		return view;
	}

	/**
	 * 加载评论回复列表
	 * @param register_comment_id
	 * @param index 
	 * @param bitmap 
	 * @param petName 
	 * @param comment 
	 * @param date 
	 * @param replyCount
	 */
	public void LoadReplyList(final int register_comment_id, final int index, final Bitmap bitmap, final String petName, final String comment, final String date, final int replyCount) {
		final ProgressDialog dialog = ProgressDialog.show(context, "", "正在加载评论数据...");
		dialog.show( );
		// onClick runs on the UI thread, so Looper.myLooper() is the main looper and the worker's
		// messages are shown there.
		myHandler = new MyHandler(Looper.myLooper(), context);
		new Thread(){
			@SuppressWarnings("static-access")
			public void run( ){
				// responseCode stays -1 only while each attempt fails before a status arrives;
				// count caps the attempts at three.
				int responseCode = -1,count = 0;
				BaseUrl bu = new BaseUrl( );
				// pageIndex is left without a value, and this same string is passed to the reply
				// screen as urlStr.
				String urlStr = bu.baseUrlStr + "FriendSignInServlet?register_comment_id="+register_comment_id+"&pageIndex=";
				String dataStr;
				while( responseCode == -1 && count<3 ){
					HttpURLConnection connection = null;
					try {
						count++;
						URL url = new URL( urlStr );
						connection = (HttpURLConnection) url.openConnection();
						connection.setDoInput( true );
						connection.connect( );
						// Any status ends the loop because responseCode is no longer -1, but only
						// 200 opens the reply screen.
						responseCode = connection.getResponseCode( );
						if( responseCode == 200 ){//请求成功
							InputStream is = connection.getInputStream( ); 
							byte[] body = CommonMethod.readAll( is );
							is.close( );
							dataStr = new String(body,"utf-8").trim();
							// Keeps the text between the first { and the first }, so
							// "[{a:1},{b:2}]" becomes "a:1".
							if(dataStr.contains("{")&&dataStr.contains("}")){
								dataStr=dataStr.substring(dataStr.indexOf("{")+1,dataStr.indexOf("}"));
							}else{
								dataStr = dataStr.replace("{", "");
								dataStr = dataStr.replace("}", "");
							}
							
							//打开评论回复页
							Intent intent = new Intent(context,SignInCommentReply.class); 
							// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is
							// not an Activity.
							intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
							intent.putExtra("data", dataStr);
							intent.putExtra("register_comment_id", register_comment_id);
							intent.putExtra("index", index);
							intent.putExtra("petName", petName);
							intent.putExtra("comment", comment);
							intent.putExtra("date", date);
							intent.putExtra("register_userId", registerUserId);
							intent.putExtra("urlStr", urlStr);
							intent.putExtra("replyCount", replyCount);
							((MyApp)app).bitmap = bitmap;
							// The bitmap was placed in MyApp just before this call so the reply
							// screen can read it there.
							context.startActivity(intent);
						}
					} catch (MalformedURLException e) {
						// Sent after each failed attempt, so three failures give three of these
						// messages plus the timeout message below.
						Message msgMessage = myHandler.obtainMessage(0, "网络链接发生异常，暂时不能查看评论信息");
						myHandler.sendMessage(msgMessage);
					} catch (IOException e){
						Message msgMessage = myHandler.obtainMessage(0, "网络链接发生异常，暂时不能查看评论信息");
						myHandler.sendMessage(msgMessage);
					} finally {
						if( connection != null ){
							connection.disconnect( );
						}
					}
				}
				// Reached only when all three attempts threw before a status was read.
				if(responseCode==-1 && count>=3){
					Message msgMessage = myHandler.obtainMessage(0, "请求超时，请再试一次");
					myHandler.sendMessage(msgMessage);
				}
					// Runs whatever the outcome, from the worker thread.
					dialog.dismiss();
			}
		}.start();
	}
}
