/*
 * Shows one row per sign-in summary and, for person rows, opens a list of the friends, followed
 * users or ordinary users behind each count. getView binds each map in the list to a row, and each
 * of the three count buttons and texts calls QuerySignInUserInfo with a type and an id string.
 * That method shows a progress dialog and queries the server on a new thread, trying up to three
 * times. A matching reply starts QueryResult, and any other outcome posts a text message to a
 * MyHandler made on the calling thread's looper.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.configer.BaseUrl;
import com.pelvivo.tool.CommonMethod;
import com.pelvivo.tool.MyHandler;
import com.pelvivo.view.QueryResult;
import com.pelvivo.view.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/// <summary>
/// 签到用户列表信息适配器
/// </summary>
public class SignInAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Each entry is a map keyed by "photo", "total", "unit", "title", "persons" and, for person
	 * rows, the count and id keys read in getView.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Replaced on every query, so a message goes to the handler of the latest query.
	 */
	private MyHandler queryHandler;
	/**
	 * Sent with every query as the userId parameter.
	 */
	private int userId;

	public SignInAdapter(Context c, LayoutInflater inflater,
			List<Map<String, Object>> p_list, int user_id) {
		// The caller's list itself is kept, not a copy, so getAdapterData returns that same list.
		this.context = c;
		this.layoutInflater = inflater;
		this.list = p_list;
		this.userId = user_id;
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
		// The id is just the position, so it changes when rows are inserted or removed.
		return index;
	}

	@Override
	public View getView(int index, View v, ViewGroup parent) {
		try 
		{
			final Map<String, Object> map = list.get(index);
			
			// Recycled rows keep their old contents. A person row sets every field below again; any
			// other row is inflated anew, so no person row's counts or listeners stay on it.
			if (v == null || !String.valueOf(map.get("persons")).equals("persons")) {
				v = layoutInflater.inflate(R.layout.signin_history_list_item, null);
			}
			
			// 设置背景
			switch(index)
			{
				// Index 0 gets the top background and index 3 the bottom one; 1, 2 and every index
				// above 3 get the middle one.
				case 0: //设置最上角样式
					v.setBackgroundResource(R.drawable.sign_in_total_top_bg);
					break;
				case 1:
				case 2:
					v.setBackgroundResource(R.drawable.sign_in_total_middle_bg);
					break;
				case 3: // 底边划线
					v.setBackgroundResource(R.drawable.sign_in_total_bottom_bg);
					break;
				default:
					v.setBackgroundResource(R.drawable.sign_in_total_middle_bg);
					break;
			}
			
			ImageView ivItem = (ImageView) v.findViewById(R.signin_history_list_item_id.ivItem);
			ivItem.setImageBitmap((Bitmap) map.get("photo"));

			// 设置标题,签到人数
			TextView textView = (TextView) v.findViewById(R.signin_history_list_item_id.tvTitle);
			// The three values are joined with no separator; for total 12, unit "x" and title "y"
			// the text is "12xy". A missing key throws here and is caught below.
			textView.setText(map.get("total").toString() + map.get("unit").toString() + map.get("title").toString());
			
			// 只有人员记录项才设置好友、关注和普通用户信息
			if(map.get("persons").toString().equals("persons"))
			{
				// 设置好友按钮和数量
				Button btnGoodFriend = (Button) v.findViewById(R.signin_history_list_item_id.btnGoodFriend);
				// Each count has a button and a text that run the same query; type 1 sends the
				// friend ids.
				btnGoodFriend.setOnClickListener(new Button.OnClickListener()
				{
					@Override
					public void onClick(View arg0) {
						QuerySignInUserInfo(1,map.get("friendIds").toString());
					}
				});
				
				textView = (TextView) v.findViewById(R.signin_history_list_item_id.tvFriendsInfo);
				textView.setText("好友" + "(" + map.get("friendCount").toString() + ")");
				textView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0) {
						QuerySignInUserInfo(1,map.get("friendIds").toString());
					}
				});
	
				// 设置关注按钮和数量
				Button btnFocus = (Button) v.findViewById(R.signin_history_list_item_id.btnFocus);
				btnFocus.setOnClickListener(new Button.OnClickListener()
				{
					@Override
					public void onClick(View arg0) {
						QuerySignInUserInfo(2,map.get("focusIds").toString());
					}
				});
				
				textView = (TextView) v.findViewById(R.signin_history_list_item_id.tvFocusInfo);
				textView.setText("关注" + "(" + map.get("focusCount").toString() + ")");
				textView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0) {
						QuerySignInUserInfo(2,map.get("focusIds").toString());
					}
				});
				
				// 设置普通用户，以及数量
				Button btnNormalUser = (Button) v.findViewById(R.signin_history_list_item_id.btnNormalUser);
				btnNormalUser.setOnClickListener(new Button.OnClickListener()
				{
					@Override
					public void onClick(View arg0) {
						QuerySignInUserInfo(3,map.get("normalIds").toString());
					}
				});
				
				textView = (TextView) v.findViewById(R.signin_history_list_item_id.tvNormalInfo);
				textView.setText("普通用户" + "(" + map.get("normalCount").toString() + ")");
				textView .setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0) {
						QuerySignInUserInfo(3,map.get("normalIds").toString());
					}
				});
			}
		}
		catch(Exception e)
		{
			// Any failure while binding shows the exception message, and the row is still returned
			// with whatever was set before the failure.
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		return v;
	}
	
	/// <summary>
	/// 向服务器发出请求，查询客户信息
	/// </summary>
	/// <param name="type">信息类型  1 = 好友; 2 = 关注; 3 = 普通用户;</param>
	/// <param name="ids">用户ID字符串</param>
	public void QuerySignInUserInfo(final int type, final String ids)
	{
		// 显示进度条
		String title = "";
		String msg = "正在加载签到用户信息，请稍候..";
		// The dialog is indeterminate and is dismissed by the worker thread once it finishes.
		final ProgressDialog dialog = ProgressDialog.show(context,title, msg, true);
		dialog.show();

		// The handler uses the looper of the thread that calls this method, so a call from a
		// thread without a looper fails here.
		queryHandler = new MyHandler(Looper.myLooper(), context);
		new Thread()
		{
			@Override
			public void run()
			{
				// 如果用户ID字符串为空，直接提示未能找到签到过的用户信息
				if(ids != null && ids.length() > 0) {
					int responseCode = -1;
					int connectCount = 0;  // 链接次数
					
					BaseUrl bu = new BaseUrl();
					// The loop repeats only while no response code has been read, so only attempts
					// that throw are retried. After three failures, or once a status other than -1
					// arrives, it ends.
					while (responseCode == -1 && connectCount < 3) {
						connectCount++;
						try {
							// The ids string is appended as given, with no URL encoding.
							URL url = new URL(bu.baseUrlStr
									+ "PersonsQueryServlet?ids=" + ids
									+ "&userType=" + type + "&userId=" + userId);
							HttpURLConnection connection = (HttpURLConnection) url
									.openConnection();
							connection.connect();
							responseCode = connection.getResponseCode();
	
							if (responseCode == 200) {
								InputStream inStream = connection.getInputStream();
								byte[] body = CommonMethod.readAll(inStream);
								inStream.close();
								
								// trim strips surrounding whitespace from the whole response.
								String data = new String(body, "utf-8").trim();
								if(data.contains("{") && data.contains("}"))
								{
									// The text between the first "{" and the last "}" is kept;
									// "x{a&b;c}" becomes "a&b;c".
									data = data.substring(data.indexOf("{")+1, data.lastIndexOf("}"));
								}
								else
								{
									data = data.replace("{", "").replace("}", ""); // 去掉"{"与}"字符 
								}
								// 匹配的信息包含'&'和';'字符时，才算成功的匹配到查询条件的信息
								if (data != null && data.trim().length() > 0
										&& data.contains("&") && data.contains(";")) {
									// QueryResult receives the matched text as "result", the ids
									// as "userIds" and a searchType chosen from type.
									Intent intent = new Intent(context,QueryResult.class);
									// This flag lets startActivity work from a Context that is not
									// an Activity.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

									// 将匹配的信息字符串传入手机查询列表页面
									intent.putExtra("result", data);
									
									// Types 1, 2 and 3 map to searchType 4, 5 and 6; any other
									// type adds no searchType.
									switch (type) {
									case 1:
										intent.putExtra("searchType", 4); // 设置查询到的信息类型
										break;
									case 2:
										intent.putExtra("searchType", 5); // 设置查询到的信息类型
										break;
									case 3:
										intent.putExtra("searchType", 6);
										break;
									default:
										break;
									}
									intent.putExtra("userIds", ids);
									// 打开查询结果页面
									context.startActivity(intent);
								}
								else
								{
									Message msg = new Message();
									msg.obj = "没有查找到符合条件的用户信息";
									queryHandler.sendMessage(msg);
								}
								// After a 200 reply the loop ends whether or not anything matched.
								break;
							}
						} catch (IOException e) {
							// Every attempt that throws sends its own message, so up to three
							// messages can be posted.
							Message msg = new Message();
							msg.obj = e.getMessage();
							queryHandler.sendMessage(msg);
						}
					}
				}
				else
				{
					Message msg = new Message();
					msg.obj = "未能找到在此处签到过的用户信息";
					queryHandler.sendMessage(msg);
				}
				// Reached on every path, including an empty ids string and three failed attempts.
				dialog.dismiss();
			}
			}.start();
	}
}
