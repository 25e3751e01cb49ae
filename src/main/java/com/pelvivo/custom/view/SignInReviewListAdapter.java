/*
 * Builds one row view per entry of a list of maps and drives the actions behind each row. getView
 * binds the photo, pet name, comment, date and reply count from the entry's map, and attaches two
 * click handlers. The photo starts a background user-info load. The review area, depending on
 * s_type, fetches replies over HTTP on a background thread and opens a reply screen. Background
 * work and the notify methods report only through messages to the SignInReviewListView.MyHandler
 * given to setListener, so that handler must be set before any click or notify call, because each
 * of them dereferences it.
 */
package com.pelvivo.custom.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.CommonMethod;
import com.pelvivo.view.R;
import com.pelvivo.view.RegisterUserReply;
import com.pelvivo.view.SignInPhotoCommentReply;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SignInReviewListAdapter
{
	/**
	 * Backing entries; the constructor replaces this default with the caller's list, so later
	 * changes to that list are seen here by index.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private LayoutInflater layoutInflater;
	private Context context;
	private MyApp app;
	/**
	 * Handler that owns every screen update: messages with what 0 carry toast text, and 1 to 4 are
	 * row updates handled by the view.
	 */
	private SignInReviewListView.MyHandler myHandler;
	/**
	 * 1 selects sign-in story replies and 2 sign-in photo replies; any other value makes the
	 * review area do nothing when clicked.
	 */
	private int s_type;

	public SignInReviewListAdapter(Context c, LayoutInflater inflater,
			List<Map<String, Object>> p_list, MyApp myApp, int signin_type)
	{
		context = c;
		layoutInflater = inflater;
		list = p_list;
		app = myApp;
		s_type = signin_type;
	}

	public void setListener(SignInReviewListView.MyHandler handler)
	{
		myHandler = handler;
	}

	/**
	 * Returns the row for list entry index, inflating a new one unless a view is passed in to be
	 * rebound. A missing map key makes toString throw; the outer catch turns that into a toast,
	 * and the view is still returned, possibly only partly bound.
	 */
	public View getView(final int index, View view, ViewGroup viewGroup)
	{
		try
		{
			final Map<String, Object> map = list.get(index);
			if (view == null)
			{
				view = layoutInflater
						.inflate(R.layout.signin_comment_reply_item, null);
			}
			ImageView ivPerson = (ImageView) view
					.findViewById(R.signin_comment_reply_item_id.ivPerson);
			ivPerson.setImageBitmap((Bitmap) map.get("photo"));
			ivPerson.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					final ProgressDialog dialog = ProgressDialog.show(context,
							"", "正在加载用户详细资料...");
					dialog.show();
					// Runs off the UI thread, so results reach the screen only through myHandler.
					new Thread()
					{
						public void run()
						{
							// A missing or non-numeric userId stays 0 and is treated as a guest;
							// for example "abc" leads to the guest message instead of a load.
							int userId = 0;
							try
							{
								userId = Integer
										.parseInt(map.get("userId").toString());
							}
							catch (Exception e)
							{

							}
							if (userId > 0)
							{
								CommonMethod cm = new CommonMethod();
								cm.LoadUserInfo(myHandler, context, userId, app);
								dialog.dismiss();
							}
							else
							{
								Message message = myHandler.obtainMessage(0,
										"用户为游客身份,暂无用户的详细资料");
								myHandler.sendMessage(message);
								dialog.dismiss();
							}
						}
					}.start();
				}
			});
			TextView tvPetName = (TextView) view
					.findViewById(R.signin_comment_reply_item_id.tvPetName);
			tvPetName.setText(map.get("petName").toString());

			TextView tvReviewComment = (TextView) view
					.findViewById(R.signin_comment_reply_item_id.tvReviewComment);
			tvReviewComment.setText(map.get("reviewComment").toString());

			TextView tvReviewPublishDate = (TextView) view
					.findViewById(R.signin_comment_reply_item_id.tvReviewPublishDate);
			tvReviewPublishDate.setText(map.get("date").toString());

			TextView tvReply = (TextView) view
					.findViewById(R.signin_comment_reply_item_id.tvReply);
			// Unparsable or missing counts fall back to 0, so a value "3" shows " 3" with the
			// review icon, while "x" shows " +" with the add icon.
			int replyCount = 0;
			try
			{
				replyCount = Integer
						.parseInt(map.get("replyCount").toString());
			}
			catch (Exception e)
			{
				
			}
			if (replyCount > 0)
			{
				ImageView ivPoint = (ImageView) view
						.findViewById(R.signin_comment_reply_item_id.ivPoint);
				ivPoint.setImageResource(R.drawable.review);
				tvReply.setText(" " + replyCount);
			}
			else
			{
				ImageView ivPoint = (ImageView) view
						.findViewById(R.signin_comment_reply_item_id.ivPoint);
				ivPoint.setImageResource(R.drawable.add_review);
				tvReply.setText(" +");
			}

			View reviewLayout = view
					.findViewById(R.signin_comment_reply_item_id.reviewLayout);
			reviewLayout.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Re-read at click time, so a count updated in the map after binding is the
					// one passed on.
					int replyCount = 0;
					try
					{
						replyCount = Integer.parseInt(map.get("replyCount")
								.toString());
					}
					catch (Exception e)
					{

					}
					// replyId is parsed here with no fallback, so it must be numeric for either
					// branch.
					switch (s_type)
					{
					case 1:
						LoadReplyList(
								Integer.parseInt(map.get("replyId").toString()),
								index, (Bitmap) map.get("photo"),
								map.get("petName").toString(), map.get(
										"reviewComment").toString(), map.get(
										"date").toString(), replyCount);
						break;
					case 2:
						LoadPhotoReplyList(Integer.parseInt(map.get("replyId")
								.toString()), index, (Bitmap) map.get("photo"),
								map.get("petName").toString(), map.get(
										"reviewComment").toString(), map.get(
										"date").toString(), replyCount);
						break;
					default:
						break;
					}
				}
			});
		}
		catch (Exception e)
		{
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return view;
	}

	// 载入签到故事的评论回复数据

	private void LoadReplyList(final int replyId, final int index,
			final Bitmap bitmap, final String petName, final String comment,
			final String date, final int replyCount)
	{
		// Fetches the story replies for replyId on a background thread, then opens
		// RegisterUserReply with the extracted body and the row's values; the dialog is dismissed
		// after the loop ends.
		final ProgressDialog dialog = ProgressDialog.show(context, "",
				"正在签到评论回复数据...");
		dialog.show();
		new Thread()
		{
			public void run()
			{
				int responseCode = -1;
				int connectionCount = 0;
				BaseUrl bu = new BaseUrl();
				// The pageIndex parameter is left without a value, and this same string is passed
				// on as the urlStr extra.
				String urlStr = bu.baseUrlStr
						+ "SignInUserReplyServlet?replyId=" + replyId
						+ "&pageIndex=";
				// Only a response code of -1 repeats the request, up to three tries. Any real
				// status ends the loop after one try, and a non-200 status ends it with no
				// message.
				while (responseCode == -1 && connectionCount < 3)
				{
					connectionCount += 1;
					try
					{
						// 加载回复数据
						URL url = new URL(urlStr);
						HttpURLConnection connection = (HttpURLConnection) url
								.openConnection();
						connection.setDoInput(true);
						connection.connect();
						responseCode = connection.getResponseCode();
						if (responseCode == 200)
						{
							InputStream is = connection.getInputStream();
							byte[] body;
							try
							{
								body = CommonMethod.readAll(is);
							}
							finally
							{
								is.close();
								connection.disconnect();
							}
							// The body is decoded as UTF-8 and cut to the text between the first {
							// and the first }, so "{a,b}" becomes "a,b". If only one brace or none
							// is present, stray braces are just removed.
							String dataStr = new String(body, "utf-8").trim();
							if (dataStr.contains("{") && dataStr.contains("}"))
							{
								dataStr = dataStr.substring(dataStr
										.indexOf("{") + 1, dataStr
										.indexOf("}"));
							}
							else
							{
								dataStr = dataStr.replace("{", "");
								dataStr = dataStr.replace("}", "");
							}
							Intent intent = new Intent(context,
									RegisterUserReply.class);
							// Needed because context may not be an Activity, and starting an
							// activity from a non-Activity context requires a new task.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("data", dataStr);
							intent.putExtra("index", index);
							// The photo is handed over through the shared MyApp field rather than
							// the intent, so the started screen has to read it from there.
							app.bitmap = bitmap;
							intent.putExtra("petName", petName);
							intent.putExtra("comment", comment);
							intent.putExtra("date", date);
							intent.putExtra("replyId", replyId);
							intent.putExtra("urlStr", urlStr);
							intent.putExtra("replyCount", replyCount);
							context.startActivity(intent);
						}
						else
						{
							connection.disconnect();
							continue;
						}
					}
					catch (MalformedURLException e)
					{
						// A malformed URL or an I/O failure stops retrying at once and reports
						// through the handler.
						Message message = myHandler.obtainMessage(0,
								"网络链接发生异常，暂时不能查看签到心情信息");
						myHandler.sendMessage(message);
						break;
					}
					catch (IOException e)
					{
						Message message = myHandler.obtainMessage(0,
								"网络链接发生异常，暂时不能查看签到心情信息");
						myHandler.sendMessage(message);
						break;
					}
				}
				// Reached only when all three tries returned -1, leaving connectionCount at 3.
				if (responseCode == -1 && connectionCount >= 3)
				{
					Message message = myHandler.obtainMessage(0, "请求超时，请再试一次");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}
		}.start();
	}

	// 加载签到相片的评论

	private void LoadPhotoReplyList(final int replyId, final int index,
			final Bitmap bitmap, final String petName, final String comment,
			final String date, final int replyCount)
	{
		// Same flow as LoadReplyList, but against the photo reply servlet keyed by
		// photo_comment_id. It opens SignInPhotoCommentReply and sends separate messages for URL
		// and read failures.
		final ProgressDialog dialog = ProgressDialog.show(context, "",
				"正在加载签到回复数据...");
		dialog.show();
		new Thread()
		{
			public void run()
			{
				int responseCode = -1;
				int connectionCount = 0;
				BaseUrl bu = new BaseUrl();
				String urlStr = bu.baseUrlStr
						+ "SignInPhotoReplyServlet?photo_comment_id=" + replyId
						+ "&pageIndex=";
				while (responseCode == -1 && connectionCount < 3)
				{
					connectionCount += 1;
					try
					{
						URL url = new URL(urlStr);
						HttpURLConnection connection = (HttpURLConnection) url
								.openConnection();
						connection.setDoInput(true);
						connection.connect();
						responseCode = connection.getResponseCode();
						if (responseCode == 200)
						{
							InputStream is = connection.getInputStream();
							byte[] body;
							try
							{
								body = CommonMethod.readAll(is);
							}
							finally
							{
								is.close();
								connection.disconnect();
							}
							String dataStr = new String(body, "utf-8").trim();
							if (dataStr.contains("{") && dataStr.contains("}"))
							{
								dataStr = dataStr.substring(dataStr
										.indexOf("{") + 1, dataStr
										.indexOf("}"));
							}
							else
							{
								dataStr = dataStr.replace("{", "");
								dataStr = dataStr.replace("}", "");
							}
							Intent intent = new Intent(context,
									SignInPhotoCommentReply.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("data", dataStr);
							intent.putExtra("index", index);
							app.bitmap = bitmap;
							intent.putExtra("petName", petName);
							intent.putExtra("comment", comment);
							intent.putExtra("date", date);
							intent.putExtra("replyId", replyId);
							intent.putExtra("urlStr", urlStr);
							intent.putExtra("replyCount", replyCount);
							context.startActivity(intent);
						}
						else
						{
							connection.disconnect();
							continue;
						}
					}
					catch (MalformedURLException e)
					{
						Message message = myHandler.obtainMessage(0,
								"向服务器发送请求失败，请查看网络连接是否正确");
						myHandler.sendMessage(message);
						break;
					}
					catch (IOException e)
					{
						Message message = myHandler.obtainMessage(0,
								"读取数据发生异常，请查看网络连接是否正确");
						myHandler.sendMessage(message);
						break;
					}
				}
				if (responseCode == -1 && connectionCount >= 3)
				{
					Message message = myHandler.obtainMessage(0, "请求超时，请再试一次");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}
		}.start();
	}

	/**
	 * Returns the live list, not a copy, so the view's handler reads the same maps the rows were
	 * bound from.
	 */
	public List<Map<String, Object>> getAdapterData()
	{
		return list;
	}

	public int getCount()
	{
		return list.size();
	}

	/**
	 * Asks the view to append a row for the last entry, so add the entry to the list before
	 * calling. The index is boxed here, and the handler parses it back from its text.
	 */
	public void notifyDataSetChanged()
	{
		// 加入数据末尾
		Message message = myHandler.obtainMessage(0x01, (list.size() - 1));
		myHandler.sendMessage(message);
	}

	/**
	 * Asks the view to rebind the photo of child index from the list entry at the same index.
	 */
	public void notifyItemDataSetChanged(int index)
	{
		Message message = myHandler.obtainMessage(0x02, Integer.valueOf(index));
		myHandler.sendMessage(message);
	}

	/**
	 * The position argument is not used: the last list entry is turned into a row and inserted at
	 * the top, so afterwards child 0 shows the last list entry.
	 */
	public void notifyDataSetChanged(int position)
	{
		Message message = myHandler.obtainMessage(0x03, list.size() - 1);
		myHandler.sendMessage(message);
	}

	/**
	 * Asks the view to redraw the reply count of child position from the list entry at the same
	 * index, using the same 0 fallback as getView.
	 */
	public void refeshDataSet(int position)
	{
		Message message = myHandler.obtainMessage(0x04, Integer.valueOf(position));
		myHandler.sendMessage(message);
	}
}
