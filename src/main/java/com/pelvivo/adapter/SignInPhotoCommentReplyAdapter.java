/*
 * Binds a list of comment-reply maps to rows, showing each reply's avatar bitmap, nickname, text
 * and date, and uses the caller's list as its data.
 */
package com.pelvivo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.view.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SignInPhotoCommentReplyAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater layoutInflater;
	private List<Map<String, Object>> list=new ArrayList<Map<String,Object>>();
	
	//初始化
	public SignInPhotoCommentReplyAdapter(Context c,LayoutInflater inflater,List<Map<String, Object>> p_list) {
		this.context=c;
		this.layoutInflater=inflater;
		// Keeps the caller's list itself, so changes made through getAdapterData appear after
		// notifyDataSetChanged.
		this.list=p_list;
	}
	
	//更新列表信息
	public void notifyDataSetChanged(){
		super.notifyDataSetChanged();
	}
	//获取List
	public List<Map<String, Object>> getAdapterData(){
		return this.list;
	}

	//获取列表总数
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
	public View getView(int index, View view, ViewGroup viewGroup) {
		try {
			// Each map needs photo, petName, reviewComment and date. A missing text key throws,
			// and the catch shows the error in a toast and returns the row as bound so far.
			Map<String, Object> map=list.get(index);
			if(view==null){
				// Reused rows skip inflation, and every field is overwritten below.
				view=layoutInflater.inflate(R.layout.signin_photo_comment_reply_item, null);
			}
			
			((ImageView)view.findViewById(R.signin_photo_comment_reply_item_id.ivPerson)).setImageBitmap((Bitmap)map.get("photo"));//头像
			((TextView)view.findViewById(R.signin_photo_comment_reply_item_id.tvPetName)).setText(map.get("petName").toString());//用户昵称
			((TextView)view.findViewById(R.signin_photo_comment_reply_item_id.tvReplyComment)).setText(map.get("reviewComment").toString());//回复内容
			((TextView)view.findViewById(R.signin_photo_comment_reply_item_id.tvReplyPublishDate)).setText(map.get("date").toString());//发表回复日期
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), 0).show();
		}
		return view;
	}
}
