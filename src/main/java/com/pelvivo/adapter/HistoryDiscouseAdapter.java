/*
 * Binds each map in the caller's list to a sign-in comment row (avatar, pet name, comment, date
 * and a reply counter) and opens the reply screen when the counter area is tapped. A tap reads the
 * row's ids and texts and passes them to LoadReplyList. LoadReplyList shows a progress dialog,
 * then requests the comment's replies on a new thread with up to three tries. On HTTP 200 it
 * starts SignInCommentReply with the reply text and row fields as extras and puts the avatar in
 * the shared MyApp object. Reply counts that are missing or not numeric fall back to 0, and errors
 * go to a handler made on the tapping thread.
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

public class HistoryDiscouseAdapter extends BaseAdapter{

	//数据源
	private List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Replaced on every LoadReplyList call with one bound to the calling thread's looper.
	 */
	private MyHandler myHandler;
	/**
	 * Must be a MyApp, since LoadReplyList casts it to store the avatar.
	 */
	private Application app;

	public HistoryDiscouseAdapter(Context c,LayoutInflater inflater,List<Map<String,Object>> p_list,Application application){
		this.context=c;
		this.layoutInflater=inflater;
		// Kept by reference; getAdapterData returns the same list for in-place edits before
		// notifyDataSetChanged.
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
		// Ids are positions and change if the list is reordered.
		return position;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		try{
			final Map<String,Object> map=this.list.get(index);
			// Recycled rows get every view and the click listener set again below.
			if(convertView==null){
				convertView=layoutInflater.inflate(R.layout.curr_location_sign_in_discourse_item, null);
			}
			/******************************赋初始值********************************************/

			((ImageView)(convertView.findViewById(R.curr_location_sign_in_discourse_item_id.ivPerson))).setImageBitmap((Bitmap)map.get("photo"));

			((TextView)(convertView.findViewById(R.curr_location_sign_in_discourse_item_id.tvPetName))).setText(map.get("petName").toString());

			((TextView)(convertView.findViewById(R.curr_location_sign_in_discourse_item_id.tvComment))).setText(map.get("comment").toString());

			((TextView)(convertView.findViewById(R.curr_location_sign_in_discourse_item_id.tvPubTime))).setText(map.get("date").toString());

			// Starts at 0 and stays 0 if replyCount is missing or not a number, so a bad count
			// draws the row as unreplied instead of aborting the bind.
			int replyCount=0;

			try{
				replyCount=Integer.parseInt(map.get("replyCount").toString());
			}catch(Exception e){

			}
			TextView tvReplyCount=(TextView)convertView.findViewById(R.curr_location_sign_in_discourse_item_id.tvReplyCount);
			// For example 5 shows the review icon with " 5"; 0 shows the add_review icon with "+".
			if(replyCount>0){
				((ImageView)(convertView.findViewById(R.curr_location_sign_in_discourse_item_id.ivPoint))).setImageResource(R.drawable.review);
				tvReplyCount.setText(" "+replyCount);
			}else{
				((ImageView)(convertView.findViewById(R.curr_location_sign_in_discourse_item_id.ivPoint))).setImageResource(R.drawable.add_review);
				tvReplyCount.setText("+");
			}
			/******************************事件********************************************/

			convertView.findViewById(R.curr_location_sign_in_discourse_item_id.reviewLayout).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					// A failure reading the map here shows a fixed message rather than the
					// exception text used for binding errors.
					try{
						// This list uses the keys register_comment_id and register_user_id for the
						// ids; a missing or non-numeric value lands in the catch.
						LoadReplyList(Integer.parseInt(map.get("register_comment_id").toString()),index,
								(Bitmap)map.get("photo"),map.get("petName").toString(),
								map.get("comment").toString(),map.get("date").toString(),
								Integer.parseInt(map.get("register_user_id").toString()));
					}catch(Exception e){
						Toast.makeText(context, "暂时不能加载评论内容", Toast.LENGTH_LONG).show();
					}
				}
			});
		}catch(Exception e){
			// Other binding failures, such as a missing text key, are only shown, and the view is
			// still returned.
			Toast.makeText(this.context, e.getMessage(),Toast.LENGTH_SHORT).show();
		}
		return convertView;
	}

	//加载具体评论
	public void LoadReplyList(final int register_comment_id,final int index,final Bitmap bitmap,final String petName,final String comment,final String date,final int register_userId){

		// Shown on the tapping thread; the worker dismisses it when its loop finishes.
		final ProgressDialog dialog=ProgressDialog.show(context,"","正在加载评论数据，请稍候...");
		dialog.show();

		myHandler=new MyHandler(Looper.myLooper(),context);

		new Thread(){

			public void run(){

				// Stays -1 only while tries fail with an exception before a status arrives; any
				// status ends the loop, and a status other than 200 ends it with no message or new
				// screen.
				int response=-1;
				int count=0;

				BaseUrl bu=new BaseUrl();

				final int connectTimes=3;

				// For example, three failed connections leave count at 3 and response at -1: three
				// error messages, then the timeout message below.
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
								// The stream is closed in finally even when reading fails.
								body=CommonMethod.readAll(is);
							}finally{
								is.close();
							}
							String dataStr=new String(body,"utf-8").trim();

							// Keeps what lies between the first { and the first }, so [{a:1}]
							// becomes a:1; text lacking either brace only has its braces stripped.
							if(dataStr.contains("{") && dataStr.contains("}")){
								dataStr=dataStr.substring(dataStr.indexOf("{")+1, dataStr.indexOf("}"));
							}else{
								dataStr=dataStr.replace("{", "");
								dataStr=dataStr.replace("}", "");
							}

							Intent intent=new Intent(context,SignInCommentReply.class);
							// Lets startActivity work when context is not an Activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("data", dataStr);//评论信息
							intent.putExtra("register_comment_id", register_comment_id);
							intent.putExtra("index", index);//点击的第index条评论
							intent.putExtra("petName", petName);//评论人昵称
							intent.putExtra("comment", comment);//评论内容
							intent.putExtra("date", date);//评论发表时间
							intent.putExtra("register_userId", register_userId);//评论用户id
							// Same query with a trailing pageIndex= that has no value.
							intent.putExtra("urlStr", bu.baseUrlStr+"FriendSignInServlet?register_comment_id="+register_comment_id+"&pageIndex=");
							int replyCount=0;
							try{
								// Re-read from the list at response time; String.valueOf turns a
								// null into "null", which also fails parsing and leaves 0.
								replyCount=Integer.parseInt(String.valueOf(list.get(index).get("replyCount")));
							}catch(NumberFormatException e){
							}
							intent.putExtra("replyCount", replyCount);

							((MyApp)app).bitmap=bitmap;//评论者头像

							context.startActivity(intent);

							// Stops retrying once the screen is started; finally still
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

				// Runs after success, a non-200 status or three failed tries.
				dialog.dismiss();
			}
		}.start();
	}
}
