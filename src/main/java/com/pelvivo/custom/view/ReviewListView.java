/*
 * Shows review rows as plain children of a LinearLayout, one for each entry in the adapter's list.
 * setAdapter gives the adapter a Handler on the calling thread's Looper and then adds every row.
 * Later the adapter posts numbered messages so that rows are added or refreshed on that thread.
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
import android.widget.Toast;

import com.pelvivo.view.R;

import java.util.Map;

/**
 * 自定义ReviewListView,用于姿势评论时候的数据显示
 * 
 */
public class ReviewListView extends LinearLayout {
	private Context context;
	private ReviewListAdapter adapter;
	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

	public ReviewListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void setAdapter(ReviewListAdapter adapter) {
		this.adapter = adapter;
		adapter.setListener(new MyHandler(Looper.myLooper()));
		AddView();
	}

	public ReviewListAdapter getAdapter() {
		return adapter;
	}

	/**
	 * 添加view
	 */
	private void AddView() {
		for (int i = 0; i <= adapter.getAdapterData().size() - 1; i++) {
			// Passing i as the index keeps child order equal to list order, which case 2 relies
			// on.
			addView(adapter.getView(i, null, null),i);
		}
	}

	class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg == null) {
				return;
			}

			switch (msg.what) {
			case 0:
				Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_LONG)
						.show();
				break;
			case 1:
				// Appends the row for the list index carried in obj.
				addView(adapter.getView(Integer.parseInt(msg.obj.toString()), null, null));
				break;
			case 2:
				// Refreshes only the photo of the child at that position, read again from its map.
				int position = Integer.parseInt(msg.obj.toString());
				ImageView ivItem = (ImageView) getChildAt(position).findViewById(
						R.review_item_id.ivItem);
				ivItem.setImageBitmap((Bitmap) ((Map) adapter.getAdapterData()
						.get(position)).get("photo"));
				break;
			case 3:
				// Index 0 places the new row above all the others.
				addView(adapter.getView(Integer.parseInt(msg.obj.toString()), null, null),0);
				break;
			default:
				break;

			}
		}

	}

	/**
	 * 子项点击触发接口
	 */
	public interface OnChildClickListener {
		void onChildClick(View parent, int gPosition, int cPosition, long id);
	}

}
