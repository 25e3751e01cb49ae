/*
 * A LinearLayout that shows every adapter entry as its own child view, with no recycling, and
 * applies later row changes that the adapter sends as handler messages. setAdapter builds a
 * MyHandler on the calling thread's looper, gives it to the adapter and adds one child per entry.
 * It should run on the UI thread so that background work in the adapter can change views through
 * the handler.
 */
package com.pelvivo.custom.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.view.R;

import java.util.Map;

public class SignInReviewListView extends LinearLayout
{
	private SignInReviewListAdapter adapter;
	private Context context;
	public SignInReviewListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	// 所有子View被点击的时候执行。
	public interface OnChildClickListener
	{
		public void onChildClick(View child, final int groupPosition,
				final int childPosition, final long id);
	}

	LayoutParams layoutParams = new LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

	public void setAdapter(SignInReviewListAdapter adapter)
	{
		// 绑定适配器
		this.adapter = adapter;
		// Bound to the calling thread's looper so that handleMessage runs there, where the views
		// may be touched.
		MyHandler myHandler = new MyHandler(Looper.myLooper());
		adapter.setListener(myHandler);
		// The listener must be set before rows are built, since their click handlers and the
		// notify calls use it.
		AddView();
	}

	public SignInReviewListAdapter getAdapter()
	{
		return adapter;
	}

	/**
	 * Decodes the what codes sent by the adapter: 0 shows msg.obj as a toast, 1 appends a row, 3
	 * prepends one, and 2 and 4 update an existing child.
	 */
	class MyHandler extends Handler
	{
		public MyHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg != null)
			{
				switch (msg.what)
				{
				case 0:
					Toast.makeText(context,
							msg.obj.toString(), Toast.LENGTH_LONG)
							.show();
					break;
				case 1:
					// 在末尾添加数据
					addView(adapter.getView(
							Integer.parseInt(msg.obj.toString()), null, null));
					break;
				case 2:
					// 加载用户签到头像
					int index = Integer.parseInt(msg.obj.toString());
					// Looks up the child by the list index, so this relies on child order matching
					// list order.
					ImageView img = (ImageView) getChildAt(index)
							.findViewById(R.signin_comment_reply_item_id.ivPerson);
					img.setImageBitmap((Bitmap) adapter.getAdapterData()
							.get(index).get("photo"));
					break;
				case 3:
					// 在顶部插入数据
					addView(adapter.getView(
							Integer.parseInt(msg.obj.toString()), null, null),
							0);
					break;
				case 4:
					// 刷新回复数量
					int position = Integer.parseInt(msg.obj.toString());
					TextView tvReply = (TextView) getChildAt(position)
							.findViewById(R.signin_comment_reply_item_id.tvReply);
					int replyCount = 0;
					try
					{
						replyCount = Integer.parseInt(adapter.getAdapterData().get(position)
								.get("replyCount").toString());
					}
					catch (Exception e)
					{

					}
					if (replyCount > 0)
					{
						ImageView imgAddReview = (ImageView) getChildAt(position)
								.findViewById(R.signin_comment_reply_item_id.ivPoint);
						imgAddReview.setImageResource(R.drawable.review);
						tvReply.setText(" " + replyCount);
					}
					else
					{
						ImageView imgAddReview = (ImageView) getChildAt(position)
								.findViewById(R.signin_comment_reply_item_id.ivPoint);
						imgAddReview.setImageResource(R.drawable.add_review);
						tvReply.setText(" +");
					}
					break;
				}
			}
		}
	}
	private void AddView()
	{
		// Inserts rows at positions 0 to size-1 in list order. An empty list adds nothing, and
		// existing children are kept, so calling setAdapter again adds rows alongside them.
		for (int i = 0; i <= adapter.getAdapterData().size() - 1; i++)
		{
			// 数据添加到视图中
			View view = adapter.getView(i, null, null);
			addView(view, i);
		}
	}
}
