/*
 * Binds check-in photo rows, each map giving an avatar, a pet name, a comment, a date, a load flag
 * with the photo, a reply count and two ids, and opens a row's comments when its reply area is
 * tapped. getView binds the main fields and then, in a separately guarded step, the reply icon,
 * the count and the listener. The listener passes the row index and the shown count to
 * LoadReplyList, which shows a progress dialog, fetches the comments on a new thread, and then
 * either starts SignInPhotoReviewList with the reply text or posts a text message to the handler.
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
import com.pelvivo.tool.CommonMethod;
import com.pelvivo.tool.MyHandler;
import com.pelvivo.view.R;
import com.pelvivo.view.SignInPhotoReviewList;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CurrLocationPhotoAdapter extends BaseAdapter {
	
	private List<Map<String, Object>> list=new ArrayList<Map<String, Object>>();
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Compared with each photo's register_user_id to tell the review screen whether the logged-in
	 * user posted the photo.
	 */
	private int loginUserId;
	private MyHandler myHandler;
	
	public CurrLocationPhotoAdapter(
			Context c,
			LayoutInflater inflater,
			List<Map<String, Object>> p_list,
			Application application,
			int p_loginUserId)
	{
		context=c;
		layoutInflater=inflater;
		list=p_list;
		loginUserId=p_loginUserId;
	}
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	public List<Map<String, Object>> getAdapterData()
	{
		return list;
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int index) {
		return list.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(final int index, View view, ViewGroup viewGroup) {
		final Map<String,Object> map;
		try
		{		
			// If binding fails, the toast below returns the row early, so the reply icon and count
			// are not set and the reply listener is cleared.
			map = list.get(index);
			if (view==null)
			{
				view=layoutInflater.inflate(R.layout.curr_location_sign_in_photo_item, null);	
			}
			((ImageView)view.findViewById(R.curr_location_sign_in_photo_item_id.ivPerson)).setImageBitmap((Bitmap)map.get("photo"));
			((TextView)view.findViewById(R.curr_location_sign_in_photo_item_id.tvPetName)).setText(map.get("petName").toString());																						
			((TextView)view.findViewById(R.curr_location_sign_in_photo_item_id.tvPhotoComment)).setText(map.get("comment").toString());
			((TextView)view.findViewById(R.curr_location_sign_in_photo_item_id.tvDate)).setText(map.get("date").toString());
			// A "loaded" value of "0" shows the loading layout; any other value, such as "1",
			// hides it and draws "SignInPhoto".
			if (map.get("loaded").toString().equals("0"))
			{
				view.findViewById(R.curr_location_sign_in_photo_item_id.LoadPhotoLayout).setVisibility(View.VISIBLE);
			}
			else
			{
				view.findViewById(R.curr_location_sign_in_photo_item_id.LoadPhotoLayout).setVisibility(View.GONE);
				((ImageView)view.findViewById(R.curr_location_sign_in_photo_item_id.ivSignInPhoto)).setImageBitmap((Bitmap)map.get("SignInPhoto"));
			}		
		}
		catch(Exception ex)
		{
			Toast.makeText(context,ex.getMessage(),Toast.LENGTH_SHORT).show();
			if (view!=null)
			{
				view.findViewById(R.curr_location_sign_in_photo_item_id.replyLayout).setOnClickListener(null);
			}
			return view;
		}
		try
		{
			int replycount=0;
			try
			{
				replycount=Integer.parseInt(map.get("replyCount").toString());
			}
			catch(Exception ex1)
			{
				// a missing or malformed count is shown as no replies
			}
			// Copied to a final local so the anonymous listener can capture it.
			final int shownReplyCount=replycount;
			TextView tvReplyCount=(TextView)view.findViewById(R.curr_location_sign_in_photo_item_id.tvReplyCount);
			// A count of 3 shows the review icon with " 3"; a count of 0 or less shows the add
			// icon with " +".
			if (replycount>0)
			{
				((ImageView)view.findViewById(R.curr_location_sign_in_photo_item_id.ivReply)).setImageResource(R.drawable.review);
				tvReplyCount.setText(" "+replycount);
			}
			else
			{
				((ImageView)view.findViewById(R.curr_location_sign_in_photo_item_id.ivReply)).setImageResource(R.drawable.add_review);
				tvReplyCount.setText(" +");
			}
			
			view.findViewById(R.curr_location_sign_in_photo_item_id.replyLayout).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The reply count is the one shown above. photoId and register_user_id
					// must be integer strings when tapped.
					LoadReplyList(Integer.parseInt(map.get("photoId").toString()),Integer.parseInt(map.get("register_user_id").toString()),index,shownReplyCount);
				}});
		}
		catch(Exception ex)
		{
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return view;
	}	
	//加载评论列表
	public void LoadReplyList(final int photoId,final int register_user_id,final int photoIndex,final int replyCount)
	{
		// Runs on the thread that handled the click, so the dialog and the handler belong to it;
		// the worker dismisses the dialog once the loop ends.
		final ProgressDialog dialog=ProgressDialog.show(context, "", "正在加载评论数据，请稍候...");
		dialog.show();
		myHandler=new MyHandler(Looper.myLooper(),context);
		new Thread(){
		public void run()
		{ 
			int num=0; //重新获取连接计数
			int hr=-1;
			BaseUrl bu=new BaseUrl();
			// Built once before the loop, so every retry and the review screen use the same query,
			// with pageIndex left empty.
			String urlStr=bu.baseUrlStr+"SignInPhotoCommentServlet?photoId="+photoId+"&pageIndex=";
			// Up to three counted attempts while the status stays -1; any other non-200 status
			// ends the loop with no message.
			while(hr==-1&num<3)
			{
				HttpURLConnection conn=null;
				try
				{
					URL url=new URL(urlStr);
					conn=(HttpURLConnection)url.openConnection();
					conn.setDoInput(true);
					conn.connect();
					num++;
					hr=conn.getResponseCode();
					if (hr==200)
					{
						InputStream is=conn.getInputStream();
						byte[] body=CommonMethod.readAll(is);
						is.close();
						String searchResult=new String(body,"utf-8").trim();
						// Keeps the text between the first braces, so "ab{c}" gives "c" and "{}"
						// gives an empty string.
						if (searchResult.contains("{")&&searchResult.contains("}"))
						{
							searchResult=searchResult.substring(searchResult.indexOf("{")+1, searchResult.indexOf("}"));
						}
						else
						{
							searchResult=searchResult.replace("{", "").replace("}", "");
						}
						// Any 200 reply opens the screen, even when the trimmed text is empty;
						// urlStr carries the servlet address without a query, and searchUrlStr
						// carries the full request.
						Intent intent=new Intent(context, SignInPhotoReviewList.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("reviewList_data", searchResult);
						intent.putExtra("photoId", photoId);
						intent.putExtra("urlStr",bu.baseUrlStr+"SignInPhotoCommentServlet");
						// True only when the two ids are equal, for example 7 and 7.
						intent.putExtra("isLoginUser", loginUserId==register_user_id);	
						// Carries the count shown in the row, not one read from this reply.
						intent.putExtra("reviewTotal",replyCount);
						intent.putExtra("index",photoIndex);
						intent.putExtra("searchUrlStr",urlStr);
						context.startActivity(intent);
						break;
					}
				}
				catch(MalformedURLException ex1)
				{
					Message message=myHandler.obtainMessage(0, "访问的网络资源地址不正确");
					myHandler.sendMessage(message);
					break;
				}
				catch(IOException ex2)
				{
					Message message=myHandler.obtainMessage(0, "读取评论数据发生异常");
					myHandler.sendMessage(message);
					break;
				}
				finally
				{
					if (conn!=null)
					{
						conn.disconnect();
					}
				}
			}
			// Reports a timeout only when three attempts were counted and none of them read a
			// status.
			if (hr==-1&num>=3)
			{
				Message message=myHandler.obtainMessage(0, "请求超时，请稍后再试");
				myHandler.sendMessage(message);
			}
			dialog.dismiss();
		}
	}.start();
	}
}
