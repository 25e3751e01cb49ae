/*
 * Supplies review rows built from maps to a ReviewListView and asks that view to change its rows
 * by posting numbered messages to the Handler that the view passes in through setListener. getView
 * fills one row with the photo, nickname, comment and time from one map. Tapping the photo loads
 * the user's details on a new thread. The notify methods depend on setListener having run, which
 * happens when the view receives this adapter.
 */
package com.pelvivo.custom.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.tool.CommonMethod;
import com.pelvivo.view.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 自定义ReviewListView的数据初始化方法
 */
public class ReviewListAdapter {
    private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    private Context context;
    private LayoutInflater layoutInflater;
    private ReviewListView.MyHandler myHandler;
    private Activity act;// 为获取application

    public ReviewListAdapter(Activity activity, Context context,
            LayoutInflater layoutInflater,
            List<Map<String, Object>> dataList) {
        this.context = context;
        this.layoutInflater = layoutInflater;
        this.list = dataList;
        this.act = activity;
    }

    /** 监听器 */
    public void setListener(ReviewListView.MyHandler mh) {
        this.myHandler = mh;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Each map needs the keys photo, userId, petName, comment and comment_time; a missing
            // text key throws, its message is toasted, and the partly filled row is still
            // returned.
            final Map<String, Object> map = list.get(position);
            // A row passed in is reused; ReviewListView always passes null, so a new row is
            // inflated each time.
            if(null == convertView)
                convertView = layoutInflater.inflate(R.layout.review_item, null);
            ImageView iv = (ImageView) convertView.findViewById(R.review_item_id.ivItem);
            iv.setImageBitmap((Bitmap) map.get("photo"));
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ProgressDialog pd = ProgressDialog.show(context, "",
                            "正在加载用户详细资料...");// 该进度对话框
                    pd.show();
                    new Thread() {
                        public void run() {
                            // userId stays 0 if the key is missing or not a number, which leads to
                            // the guest message below.
                            int userId = 0;
                            try {
                                userId = Integer
                                        .parseInt(map.get("userId").toString());
                            } catch (Exception e) {
                            }
                            if (userId > 0) {
                                CommonMethod cm = new CommonMethod();
                                // Runs on the worker thread and is handed the view's handler; the
                                // progress dialog is dismissed after the call returns.
                                cm.LoadUserInfo(myHandler, context, userId, act
                                        .getApplication());
                                pd.dismiss();
                            } else {
                                // what 0 makes ReviewListView show obj as a toast.
                                Message message = myHandler.obtainMessage(0,
                                        "用户为游客身份,暂无用户的详细资料");
                                myHandler.sendMessage(message);
                                pd.dismiss();
                            }

                        }
                    }.start();

                }
            });
            TextView tvPetName = (TextView) convertView.findViewById(R.review_item_id.tvPetName);
            tvPetName.setText(map.get("petName").toString()+"  ");
            TextView tvComment = (TextView) convertView.findViewById(R.review_item_id.tvComment);
            tvComment.setText(map.get("comment").toString());
            TextView tvCommentTime = (TextView) convertView.findViewById(R.review_item_id.tvCommentTime);
            tvCommentTime.setText(map.get("comment_time").toString());
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return convertView;
    }

    public int getCount() {
        return list.size();
    }

    public List<Map<String, Object>> getAdapterData() {
        return list;
    }

    public void notifyDataSetChanged() {
        // Sends what 1 with the last index, for example 5 for a six-item list, so the view appends
        // that entry at the end; the entry must be added to the list before this call.
        Message message = myHandler.obtainMessage(1, (list.size() - 1));
        myHandler.sendMessage(message);
    }

    public void notifyItemDataSetChanged(int position) {
        Message message = myHandler.obtainMessage(2, position);
        myHandler.sendMessage(message);
    }

    public void notifyDataSetChanged(int position) {
        // Sends what 3 with the last index, and the view inserts that entry at the top.
        Message message = myHandler.obtainMessage(3, (list.size() - 1));
        myHandler.sendMessage(message);
    }

}
