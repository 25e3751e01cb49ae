/*
 * Shows comments left at a sign-in place and opens the reply page for the one tapped. getView
 * binds each map to a row with photo, pet name, comment, date and a reply count, then sets a click
 * listener on the review area that calls LoadReplyList with that row's values. LoadReplyList shows
 * a progress dialog and fetches the replies on a new thread, trying up to three times. It then
 * starts RegisterUserReply, with the photo handed over through the shared MyApp object, or it
 * posts a text message to a MyHandler.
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
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.MyHandler;
import com.pelvivo.view.R;
import com.pelvivo.view.RegisterUserReply;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/// <summary>
/// 签到用户评论回复的列表适配器
/// </summary>
public class SignInCommentReplyAdapter extends BaseAdapter
{
	/**
	 * Replaced in the constructor by the caller's list; each map needs "photo", "petName",
	 * "reviewComment", "date", "replyId" and may hold "replyCount".
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private LayoutInflater layoutInflater;
	private Context context;
	private MyApp app;
	/**
	 * Decides what happens when the server returns no reply text: open the reply page anyway, or
	 * show a message.
	 */
	private boolean isLoginUser;
	/**
	 * Replaced on every LoadReplyList call and bound to the calling thread's looper.
	 */
	private MyHandler myHandler;

	public SignInCommentReplyAdapter(Context c, LayoutInflater inflater,
			List<Map<String, Object>> p_list, boolean isLoginUser, MyApp myApp) {
		this.context = c;
		this.layoutInflater = inflater;
		// The caller's list itself is kept, not a copy.
		this.list = p_list;
		this.isLoginUser = isLoginUser;
		this.app = myApp;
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
		// The id is the position and is also passed on as the "index" extra.
		return index;
	}

	@Override
	public View getView(final int index, View v, ViewGroup parent) {
		try {
			// 将单元字符串展现在页面上
			final Map<String, Object> map = list.get(index);
			if (v == null) {
				v = layoutInflater.inflate(R.layout.signin_comment_reply_item, null);
			}
			// a row whose binding fails below keeps no listener of the row it showed before
			v.findViewById(R.signin_comment_reply_item_id.reviewLayout).setOnClickListener(null);
			
			//设置人物头像
			ImageView ivPerson = (ImageView) v.findViewById(R.signin_comment_reply_item_id.ivPerson);
			ivPerson.setImageBitmap((Bitmap) map.get("photo"));
			
			// 设置宠物的名字
			TextView textView = (TextView) v.findViewById(R.signin_comment_reply_item_id.tvPetName);
			// A missing key throws and is caught below, leaving the rest of the row unset.
			textView.setText(map.get("petName").toString());
			
			// 设置评论内容
			textView = (TextView) v.findViewById(R.signin_comment_reply_item_id.tvReviewComment);
			textView.setText(map.get("reviewComment").toString());
			
			// 设置评论公布日期
			textView = (TextView) v.findViewById(R.signin_comment_reply_item_id.tvReviewPublishDate);
			textView.setText(map.get("date").toString());
			
			// 设置回复的统计数字
			textView= (TextView) v.findViewById(R.signin_comment_reply_item_id.tvReply);
			int replyCount = 0;
			try
			{
				// A missing or non-numeric count stays 0, so the row shows the add icon and " +".
				replyCount = Integer.parseInt(map.get("replyCount").toString());
			}
			catch(Exception ex)
			{}
			
			if(replyCount > 0)
			{
				ImageView ivPoint = (ImageView) v.findViewById(R.signin_comment_reply_item_id.ivPoint);
				ivPoint.setImageResource(R.drawable.review);
				textView.setText(" " + replyCount);
			}
			else
			{
				ImageView ivPoint = (ImageView) v.findViewById(R.signin_comment_reply_item_id.ivPoint);
				ivPoint.setImageResource(R.drawable.add_review);
				textView.setText(" +");
			}
			
			// 设置监听事件
			View reviewLayout = v.findViewById(R.signin_comment_reply_item_id.reviewLayout);
			// The listener reads the map of this row when tapped, and a "replyId" that is not an
			// integer throws there, outside the try block.
			reviewLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0) {
					LoadReplyList(Integer.parseInt(map.get("replyId").toString()),index,(Bitmap) map.get("photo"),map.get("petName").toString()
							,map.get("reviewComment").toString(),map.get("date").toString());
				}
			});
		}
		catch(Exception e)
		{
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return v;
	}
	
	private void LoadReplyList(final int replyId, final int index, final Bitmap bitmap, final String petName,final String comment, final String date)
	{
		// 显示进度条
		String title = "";
		String msg = "正在签到心情数据，请稍候...";
		// Unlike the other dialog, this one is shown without the indeterminate flag.
		final ProgressDialog dialog = ProgressDialog.show(context, title, msg);
		dialog.show();

		myHandler = new MyHandler(Looper.myLooper(), context);
		new Thread()
		{
			@Override
			public void run() {
				int responseCode = -1;
				// 链接次数
				int connectionCount = 0;

				BaseUrl bu = new BaseUrl();
				// The loop repeats only while no response code has been read, so only attempts
				// that throw are retried.
				while (responseCode == -1 && connectionCount < 3) {
					connectionCount++;
					try {
						URL url = new URL(
								bu.baseUrlStr
										+ "SignInUserReplyServlet?replyId="
										+ replyId);
						HttpURLConnection connection = (HttpURLConnection) url
								.openConnection();
						connection.setDoInput(true);
						connection.connect();

						responseCode = connection.getResponseCode();
						if (responseCode == 200) {
							InputStream inStream = connection.getInputStream();
							// At most 10240 bytes are read, and longer replies are cut off. The
							// unused tail of the buffer stays zero, and the trim below removes
							// those NUL characters.
							byte[] b = new byte[1024 * 10];
							int off = 0, n;
							while (off < b.length && (n = inStream.read(b, off, b.length - off)) > 0) {
								off += n;
							}
							inStream.close();
							
							String data = new String(b, "utf-8").trim();
							if(data.contains("{") && data.contains("}"))
							{
								// The text ends at the first "}", not the last; "{a}{b}" becomes
								// "a".
								data = data.substring(data.indexOf("{")+1, data.indexOf("}"));
							}
							else
							{
								data = data.replace("{", "").replace("}", ""); // 去掉"{"与}"字符 
							}
							
							// 有回复数据时打开回复页面
							if (data.length() > 0) {
								Intent i = new Intent(context,RegisterUserReply.class);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.putExtra("data", data); // 返回的评论内容
								i.putExtra("index", index);
								i.putExtra("isLoginUser", isLoginUser);
								// The photo is passed through the shared MyApp field, not as an
								// extra, so the reply page reads it from there.
								app.bitmap = bitmap;
								i.putExtra("petName", petName);
								i.putExtra("comment", comment);
								i.putExtra("date", date);
								i.putExtra("replyId", replyId);

								context.startActivity(i);
							} 
							else 
							{
								// 是否是登陆用户
								if (!isLoginUser) // 非登陆用户，直接提示加载签到主人回复数据失败
								{
									Message msg = myHandler.obtainMessage(0,"加载签到主人回复数据失败,请再试一次");
									myHandler.sendMessage(msg);
								} 
								else 
								{
									Intent i = new Intent(context,RegisterUserReply.class);
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									i.putExtra("data", data); // 返回的评论内容
									i.putExtra("index", index);
									i.putExtra("isLoginUser", isLoginUser);
									app.bitmap = bitmap;
									i.putExtra("petName", petName);
									i.putExtra("comment", comment);
									i.putExtra("date", date);
									i.putExtra("replyId", replyId);
									context.startActivity(i);
								}
							}
						}
					} catch (MalformedURLException e) {
						// Every attempt that throws posts its own message before the next try.
						Message msg = myHandler
								.obtainMessage(0, "网络链接发生异常，暂时不能查看签到心情信息");
						myHandler.sendMessage(msg);
					} catch (IOException e) {
						Message msg = myHandler
								.obtainMessage(0, "网络链接发生异常，暂时不能查看签到心情信息");
						myHandler.sendMessage(msg);
					}
				}

				// This is true only after all three attempts threw, so the timeout text follows
				// their three network messages.
				if (responseCode == -1 && connectionCount >= 3) {
					Message msg = myHandler.obtainMessage(0, "请求超时，请再试一次");
					myHandler.sendMessage(msg);
				}
				// Reached on every path, including a status other than 200, which ends the loop
				// without any message.
				dialog.dismiss(); // 隐藏进度条
			}
		}.start();
	}
}
