/*
 * Binds friend rows from maps holding an image, an activity count, a user id, a pet name and a
 * remark, and lets a tap on a row's total area fetch that friend's activities. The tap shows a
 * progress dialog, builds a handler on the tapping thread and runs LoadActivityListInfo on a new
 * thread. That method calls the server with loginUserId and the friend's id, then either starts
 * LoadFriendActList with the trimmed reply text or posts a text message to the handler.
 */
package com.pelvivo.adapter;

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
import com.pelvivo.view.LoadFriendActList;
import com.pelvivo.view.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActFriendListAdapter extends BaseAdapter {
	
	private Context context;
	private List<Map<String, Object>> list=new ArrayList<Map<String, Object>>();
	private LayoutInflater layoutInflater;
	private MyHandler myHandler;
	private int loginUserId=0;
	
	public ActFriendListAdapter(Context c,LayoutInflater p_inflater,List<Map<String, Object>> p_list,int login_user_id)
	{
		context=c;
		layoutInflater=p_inflater;
		list=p_list;
		loginUserId=login_user_id;
	}
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	/**
	 * Returns the adapter's own list, so callers that change it must call notifyDataSetChanged
	 * before the rows follow.
	 */
	public List<Map<String, Object>> getAdapterData()
	{
		return list;
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int index, View view, ViewGroup parent) {
		try
		{
		    final Map<String,Object> map=list.get(index);
		    if (view==null)
		    {
		    	view=layoutInflater.inflate(R.layout.act_friend_item, null);    	
		    }
		    ((ImageView)view.findViewById(R.act_friend_item.ivItem)).setImageBitmap((Bitmap)map.get("image"));   
			TextView tv=(TextView)view.findViewById(R.act_friend_item.tvTotal);
			// For example, an actAmount of 5 shows as "5个活动".
			tv.setText(map.get("actAmount").toString()+"个活动");
			view.findViewById(R.act_friend_item.totalLayout).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					final ProgressDialog dialog=ProgressDialog.show(context, "","正在加载好友创建的活动...");
					dialog.show();
					// Created on the thread that runs the click, so messages the worker sends
					// later are handled on that thread's looper.
					myHandler=new MyHandler(Looper.myLooper(),context);
					new Thread(){
						public void run()
						{
							LoadActivityListInfo(index,Integer.parseInt(map.get("userId").toString())); 
							dialog.dismiss();
						}
					}.start();
				}});
			((TextView)view.findViewById(R.act_friend_item.tvPetName)).setText(map.get("petName").toString().replace("null", ""));
			((TextView)view.findViewById(R.act_friend_item.tvRemark)).setText(map.get("remark").toString().replace("null", ""));	
		}
		catch(Exception ex)
		{
			Toast.makeText(context,ex.getMessage(),Toast.LENGTH_SHORT).show();
		}
		return view;
	}
	//查询用户创建的活动列表
	public void LoadActivityListInfo(int index,int user_id)
	{
		int num=0; //重新获取连接计数
		int hr=-1;
		BaseUrl bu=new BaseUrl();
		// Repeats only while the status is -1, which HttpURLConnection gives for a reply that is
		// not valid HTTP, for at most three counted attempts; any other non-200 status ends the
		// loop with no message.
		while(hr==-1&num<3)
		{
			HttpURLConnection conn=null;
			try
			{
				String urlStr=bu.baseUrlStr+"MyFriendActServlet?handler=loadActList&userId="+loginUserId+"&friendId="+user_id+"&pageIndex=";
				URL url=new URL(urlStr);
				conn=(HttpURLConnection)url.openConnection();
				conn.setDoInput(true);
				conn.connect();
				num++;
				hr=conn.getResponseCode();
				if (hr==200)
				{
					InputStream is=conn.getInputStream();
					// trim strips surrounding whitespace from the full response text.
					byte[] body=CommonMethod.readAll(is);
					is.close();
					String searchResult=new String(body,"utf-8").trim();	
					// Keeps the text between the first "{" and the first "}", so "x{a&b}y" gives
					// "a&b"; when either brace is missing, any stray brace is removed and the rest
					// is kept.
					if (searchResult.contains("{")&&searchResult.contains("}"))
					{
						searchResult=searchResult.substring(searchResult.indexOf("{")+1, searchResult.indexOf("}"));
					}
					else
					{
						searchResult=searchResult.replace("{", "").replace("}", "");
					}
					if (searchResult.length()>0)
					{
						// Only a reply holding "&" opens the list screen; a nonempty reply without
						// it opens nothing and sends no message.
						if (searchResult.contains("&"))
						{
							Intent intent=new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setClass(context, LoadFriendActList.class);
							intent.putExtra("data", searchResult);
							intent.putExtra("title", "好友发起的活动");
							intent.putExtra("urlStr", urlStr);
							intent.putExtra("showType", 1);
							context.startActivity(intent);
						}	
					}
					else
					{
						Message message=myHandler.obtainMessage(0, "好友最近还没有发起任何活动，创建一个活动邀请好友参加");
						myHandler.sendMessage(message);
					}
					break;
				}
			}
			catch(MalformedURLException ex1)
			{
				Message message=myHandler.obtainMessage(0, "网络链接地址错误，请检查网络链接是否可用");
				myHandler.sendMessage(message);
				break;
			}
			catch(IOException ex2)
			{
				Message message=myHandler.obtainMessage(0, "读取数据失败，请检查网络链接是否可用");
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
		// Reports a timeout only when three attempts were counted and none of them read a status.
		if (hr==-1&num>=3)
		{
			Message message=myHandler.obtainMessage(0, "请求超时，请稍后再试");
			myHandler.sendMessage(message);
		}
	}

}
