/*
 * Binds comment rows into recycled review_item views, each map giving an avatar bitmap under
 * "photo", a pet name, the comment text and its time.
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

public class ActivityReviews_ListAdapter extends BaseAdapter {

	private List<Map<String, Object>> list=new ArrayList<Map<String, Object>>();
	private Context context;
	private LayoutInflater layoutInflater;
	
	public ActivityReviews_ListAdapter(Context p_context,LayoutInflater p_inflater,List<Map<String, Object>> p_list)
	{
		list=p_list;
		context=p_context;
		layoutInflater=p_inflater;
	}
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	/**
	 * The list returned is the adapter's own; after adding or removing entries, call
	 * notifyDataSetChanged so that getCount and the rows match.
	 */
	public List<Map<String, Object>> getDataSource()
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
	public View getView(int index, View itemView, ViewGroup parent) {
		try
		{
			Map<String,Object> map= list.get(index);		
			if (itemView==null)
			{
				itemView= layoutInflater.inflate(R.layout.review_item, null);
			}		
			((ImageView)itemView.findViewById(R.review_item_id.ivItem)).setImageBitmap((Bitmap)map.get("photo"));
			((TextView)itemView.findViewById(R.review_item_id.tvPetName)).setText(map.get("petName").toString()+"  ");
			((TextView)itemView.findViewById(R.review_item_id.tvComment)).setText(map.get("comment").toString());
			((TextView)itemView.findViewById(R.review_item_id.tvCommentTime)).setText(map.get("comment_time").toString());
		}
		catch(Exception ex)
		{
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return itemView;
	}

}
