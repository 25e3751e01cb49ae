/*
 * Shows search results, User objects drawn as listitemresult rows with a photo, nickname and age.
 * A null user leaves the inflated or recycled row as it is, and binding errors become a toast.
 */
package com.pelvivo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.entity.User;
import com.pelvivo.view.R;

import java.util.ArrayList;
import java.util.List;

public class ResultListAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater layoutInflater;
	private List<User> list = new ArrayList<User>();
	
	public ResultListAdapter(Context p_context,LayoutInflater p_inflater,List<User> p_list)
	{
		list = p_list;
		context = p_context;
		layoutInflater = p_inflater;
	}
	
	/**
	 * Returns the list the rows are read from, not a copy.
	 */
	public List<User> getDataSource()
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
			User user = list.get(position);
			if(convertView==null)
				convertView = layoutInflater.inflate(R.layout.listitemresult, null);
			// An age above zero is shown with "岁", so 25 shows "25岁"; zero or a negative age shows
			// "年龄不详".
			if(user!=null)
			{
				((ImageView)convertView.findViewById(R.result_item_id.ivItem)).setImageBitmap(user.getPhoto());
				((TextView)convertView.findViewById(R.result_item_id.tvPetName)).setText(user.getPetName());
				((TextView)convertView.findViewById(R.result_item_id.tvBirthPlace)).setText(user.getAge()>0?user.getAge()+"岁":"年龄不详");
			}
		}
		catch(Exception e)
		{
			// Fields set before a failing one keep their new values; later ones keep the reused
			// row's.
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return convertView;
	}

}
