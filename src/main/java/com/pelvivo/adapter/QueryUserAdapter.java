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

/**
 * Search results as User objects, showing photo, nickname and remark.
 */
public class QueryUserAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater layoutInflater;
	private List<User> list = new ArrayList<User>();
	
	public QueryUserAdapter(Context p_context,LayoutInflater p_inflater,List<User> p_list)
	{
		list = p_list;
		context = p_context;
		layoutInflater = p_inflater;
	}
	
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
				convertView = layoutInflater.inflate(R.layout.query_user_item, null);
			// A null user skips filling, so the row keeps what the inflated or reused view shows.
			// Every "null" substring is removed from nickname and remark, so a stored "null" shows
			// empty.
			if(user!=null)
			{
				((ImageView)convertView.findViewById(R.query_user_item_id.ivPerson)).setImageBitmap(user.getPhoto());
				((TextView)convertView.findViewById(R.query_user_item_id.tvPetName)).setText(user.getPetName().replace("null", ""));
				((TextView)convertView.findViewById(R.query_user_item_id.tvRemark)).setText(user.getRemark().replace("null", ""));
			}
		}
		catch(Exception e)
		{
			// A null nickname or remark throws on replace and lands here.
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return convertView;
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}

}
