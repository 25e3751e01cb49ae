/*
 * Binds a list of friend maps to rows that show a photo, nickname and remark with a checkbox, and
 * gathers the "userId" of ticked rows in the public selectIds list. Each row's map keeps its own
 * tick state under "isChecked", so the box is restored from data when a view is reused. getView
 * fills a row from its map, and the checkbox listener writes the tick state back to that map and
 * to selectIds. Any exception while binding is shown as a toast, and the view is still returned.
 */
package com.pelvivo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.view.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InvisitedListViewAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater layoutInflater;
	private List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();//数据源集合
	/**
	 * Holds the userId string of each ticked row at most once; callers read and clear it directly.
	 */
	public List<String> selectIds = new ArrayList<String>();
	
	public InvisitedListViewAdapter(Context c,LayoutInflater inflater,List<Map<String,Object>> p_list)
	{
		context = c;
		layoutInflater = inflater;
		// The list is kept by reference, so getAdapterData hands back the very list the rows are
		// drawn from.
		list = p_list;
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}
	
	public List<Map<String,Object>> getAdapterData()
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
	public View getView(int position,View convertView,ViewGroup parent) {
		try
		{
		    // Declared final so the checkbox listener below captures this row's map, not the one
		    // bound later.
		    final Map<String,Object> map = list.get(position);//map对象
		    if(convertView==null)
		    {
		        convertView = layoutInflater.inflate(R.layout.invisited_friend_item, null);
		    }
			((ImageView)convertView.findViewById(R.invisited_friend_item.ivItem)).setImageBitmap((Bitmap)map.get("image"));//显示头像
			((TextView)convertView.findViewById(R.invisited_friend_item.tvPetName)).setText((map.get("petName")).toString());//显示昵称
			((TextView)convertView.findViewById(R.invisited_friend_item.tvRemark)).setText((map.get("remark")).toString());//显示备注信息
			CheckBox cbkInvisit = (CheckBox)convertView.findViewById(R.invisited_friend_item.ckbInvisit);
			// The initial box state comes from the row's "isChecked" value, and only "true" (any
			// case) ticks it. The row's own listener is set first, so a change of state on rebind
			// ("select all") updates selectIds for this row; ticking later updates selectIds and the map.
			cbkInvisit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) 
				{
					map.put("isChecked", isChecked);
					if(isChecked)
					{
						// The contains check keeps ids unique, so rebinding a ticked row fires the
						// listener again without adding a second copy.
						if(!selectIds.contains(map.get("userId").toString()))
							selectIds.add(map.get("userId").toString());
					}
					else
					{
						if(selectIds.contains(map.get("userId").toString()))
							selectIds.remove(map.get("userId").toString());
					}
					
				}
				
			});
			// A missing "isChecked" throws here and goes to the toast, leaving the box as the
			// reused view had it.
			cbkInvisit.setChecked(Boolean.parseBoolean(map.get("isChecked").toString()));
		}
		catch(Exception e)
		{
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return convertView;
	}

}
