/*
 * Binds each map in the caller's list to a friend-status row (avatar, pet name, mood text, date
 * and a reply button) and opens the reply screen when that button is tapped. A tap reads the row's
 * fields and calls LoadReplyList. LoadReplyList shows a progress dialog and fetches the comment's
 * replies on a new thread, trying up to three times. On HTTP 200 it starts SignInCommentReply with
 * the reply text and the row's fields as extras. The avatar is passed through the application
 * object rather than the intent, and failures go as text messages to a handler built on the
 * tapping thread.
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
import android.widget.Button;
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

public class FriendStatusAdapter extends BaseAdapter{

	//数据源
	private List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();

	private Context context;

	private LayoutInflater layoutInflater;

	/**
	 * Rebuilt on every LoadReplyList call from the calling thread's looper, so the worker's error
	 * messages are handled on that thread; a later tap replaces it.
	 */
	private MyHandler myHandler;

	/**
	 * Must be a MyApp, because LoadReplyList casts it to hand over the avatar bitmap.
	 */
	private Application app;

	public FriendStatusAdapter(Context c,LayoutInflater inflater,List<Map<String,Object>> p_list,Application application){
		this.context=c;
		this.layoutInflater=inflater;
		// The list is kept by reference, and getAdapterData returns the same object, so callers
		// edit it in place and then call notifyDataSetChanged.
		this.list=p_list;
		this.app=application;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public List<Map<String,Object>> getAdapterData(){
		return this.list;
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift whenever the list is reordered.
		return position;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		try{
			final Map<String,Object> map=this.list.get(index);
			// Rows are recycled, so every text, the image and the click listener are set again on
			// each call to replace the previous row's values.
			if(convertView==null){
				convertView=layoutInflater.inflate(R.layout.friend_status_item, null);
			}
			/******************************赋初始值********************************************/
			final Bitmap bm=(Bitmap)map.get("photo");

			((ImageView)(convertView.findViewById(R.friend_status_item_id.ivPerson))).setImageBitmap(bm);

			((TextView)(convertView.findViewById(R.friend_status_item_id.tvPetName))).setText(map.get("petName").toString());

			((TextView)(convertView.findViewById(R.friend_status_item_id.tvMoodComment))).setText(map.get("moodComment").toString());

			((TextView)(convertView.findViewById(R.friend_status_item_id.tvCommentDate))).setText(map.get("date").toString());

			// Throws if replyCount is missing or not a number; the catch then shows the message,
			// and a recycled row keeps its old label and listener.
			int replyCount=Integer.parseInt(map.get("replyCount").toString());

			Button btnReply=(Button)(convertView.findViewById(R.friend_status_item_id.btnReply));
			// For example a count of 3 gives the label 评论(3); zero shows 评论 alone.
			if(replyCount>0){
				btnReply.setText("评论("+replyCount+")");
			}else{
				btnReply.setText("评论");
			}
			/******************************事件********************************************/

			btnReply.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {

					// Values are read from the row's map at tap time, so later edits to that map
					// are seen; a non-numeric commentId or register_userId throws out of onClick.
					int register_comment_id=Integer.parseInt(map.get("commentId").toString());

					String petName=map.get("petName").toString();
					String moodComment=map.get("moodComment").toString();
					String date=map.get("date").toString();
					int register_userId=Integer.parseInt(map.get("register_userId").toString());
					LoadReplyList(register_comment_id,index,bm,petName,moodComment,date,register_userId);

				}

			});


		}catch(Exception e){
			// Any binding failure, such as a missing key, only shows its message and still returns
			// the view.
			Toast.makeText(this.context, e.getMessage(),Toast.LENGTH_SHORT).show();
		}
		return convertView;
	}

	//加载具体评论
	public void LoadReplyList(final int register_comment_id,final int index,final Bitmap bitmap,final String petName,final String comment,final String date,final int register_userId){

		// Shown on the calling thread before the worker starts; the worker dismisses it when its
		// loop ends.
		final ProgressDialog dialog=ProgressDialog.show(context,"","正在加载评论数据，请稍候...");
		dialog.show();

		myHandler=new MyHandler(Looper.myLooper(),context);

		new Thread(){

			public void run(){

				// response stays -1 only while each try fails with an exception before a status
				// arrives; any status ends the loop, and one other than 200 ends it without a
				// message or new screen.
				int response=-1;
				int count=0;

				BaseUrl bu=new BaseUrl();

				final int connectTimes=3;

				// For example, three failed connections leave count at 3 and response at -1, which
				// sends one error message per failure plus the timeout message below.
				while (response==-1 && count<connectTimes) {
					count++;
					HttpURLConnection conn=null;
					try {
						URL url=new URL(bu.baseUrlStr+"FriendSignInServlet?register_comment_id="+register_comment_id);
						conn=(HttpURLConnection) url.openConnection();
						conn.setDoInput(true);
						conn.connect();
						response=conn.getResponseCode();

						if(response==HttpURLConnection.HTTP_OK){
							InputStream is=conn.getInputStream();
							byte[] body;
							try{
								// Closed in finally so the stream is released even if reading
								// fails.
								body=CommonMethod.readAll(is);
							}finally{
								is.close();
							}
							String dataStr=new String(body,"utf-8").trim();

							// Keeps only the text between the first { and the first }; for example
							// [{a:1}] becomes a:1, while text lacking either brace just has its
							// braces removed.
							if(dataStr.contains("{") && dataStr.contains("}")){
								dataStr=dataStr.substring(dataStr.indexOf("{")+1, dataStr.indexOf("}"));
							}else{
								dataStr=dataStr.replace("{", "");
								dataStr=dataStr.replace("}", "");
							}

							Intent intent=new Intent(context,SignInCommentReply.class);
							// Needed for startActivity to work when context is not an Activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("data", dataStr);//评论信息
							intent.putExtra("register_comment_id", register_comment_id);
							intent.putExtra("index", index);//点击的第index条评论
							intent.putExtra("petName", petName);//评论人昵称
							intent.putExtra("comment", comment);//评论内容
							intent.putExtra("date", date);//评论发表时间
							intent.putExtra("register_userId", register_userId);//评论用户id
							// The same servlet query, ending in pageIndex= with no value.
							intent.putExtra("urlStr", bu.baseUrlStr+"FriendSignInServlet?register_comment_id="+register_comment_id+"&pageIndex=");
							// Read from the list at index when the response arrives, not from the
							// values copied at tap time.
							intent.putExtra("replyCount", Integer.parseInt(String.valueOf(list.get(index).get("replyCount"))));

							((MyApp)app).bitmap=bitmap;//评论者头像

							context.startActivity(intent);

							// Leaves the retry loop once the screen is started; finally still
							// disconnects.
							break;
						}

					} catch (MalformedURLException e) {
						String responseMsg="网络链接发生异常，暂时不能查看评论信息";
						Message message=myHandler.obtainMessage(0,responseMsg);
						myHandler.sendMessage(message);
					} catch (IOException e) {
						String responseMsg="网络链接发生异常，暂时不能查看评论信息";
						Message message=myHandler.obtainMessage(0,responseMsg);
						myHandler.sendMessage(message);
					} finally {
						if(conn!=null){
							conn.disconnect();
						}
					}
				}

				if(response==-1 && count>=connectTimes){
					String responseMsg="请求超时，请再试一次";
					Message message=myHandler.obtainMessage(0,responseMsg);
					myHandler.sendMessage(message);
				}

				// Reached after success, a non-200 status or three failed tries.
				dialog.dismiss();
			}
		}.start();
	}
}
