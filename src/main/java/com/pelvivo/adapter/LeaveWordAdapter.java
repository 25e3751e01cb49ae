/*
 * Shows message-board entries, each a map with "image", "petName", "date" and "leaveword", as
 * leave_word_item rows. getView inflates only when no recycled view is passed, then fills the four
 * views through text. Binding errors become a toast.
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

public class LeaveWordAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater layoutInflater;
	private List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
	
	public LeaveWordAdapter(Context p_context,LayoutInflater p_inflater,List<Map<String,Object>> p_list)
	{
		list = p_list;
		context = p_context;
		layoutInflater = p_inflater;
	}
	
	/**
	 * Returns the same list the rows read, so edits followed by notifyDataSetChanged redraw them.
	 */
	public List<Map<String,Object>> getDataSource()
	{
		return list;
	}
	
	@Override
	public int getCount() 
	{
		return list.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		try
		{
			Map<String,Object> map = list.get(position);
			if(convertView==null)
				convertView = layoutInflater.inflate(R.layout.leave_word_item, null);
			// A null entry skips filling, so the row keeps whatever the inflated or reused view
			// shows. A value stored as exactly "null"
			// shows empty. The date gets the "发表于" prefix.
			if(map!=null)
			{
				((ImageView)convertView.findViewById(R.leave_word_item_id.ivPerson)).setImageBitmap((Bitmap)map.get("image"));
				((TextView)convertView.findViewById(R.leave_word_item_id.tvPetName)).setText(text(map.get("petName")));
				((TextView)convertView.findViewById(R.leave_word_item_id.tvLeaveWordDate)).setText("发表于" +  text(map.get("date")));
				((TextView)convertView.findViewById(R.leave_word_item_id.tvLeaveWord)).setText(text(map.get("leaveword")));
			}
		}
		catch(Exception e)
		{
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return convertView;
	}
	
	/**
	 * A null value throws at toString; getView catches it, so fields set before it show new data
	 * and later ones keep old. For example, a null "date" leaves the new nickname with the reused
	 * row's message.
	 */
	private static String text(Object value)
	{
		String s = value.toString();
		return "null".equals(s) ? "" : s;
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}

}
