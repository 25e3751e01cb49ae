/*
 * Shows User objects as rows with a photo, nickname and remark. The public constructor picks
 * query_user_item and its view IDs; the protected one lets a subclass give another layout and
 * three view IDs, which getView uses as given. Binding errors become a toast.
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

public class QueryUserAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater layoutInflater;
	private List<User> list = new ArrayList<User>();
	// 行布局及其头像、昵称、备注的ID
	private int layoutId, personId, petNameId, remarkId;
	
	public QueryUserAdapter(Context p_context,LayoutInflater p_inflater,List<User> p_list)
	{
		// Delegates so the default layout and IDs go through the same path as a subclass's.
		this(p_context, p_inflater, p_list, R.layout.query_user_item, R.query_user_item_id.ivPerson,
				R.query_user_item_id.tvPetName, R.query_user_item_id.tvRemark);
	}

	/**
	 * The IDs must exist in the layout; a missing one makes findViewById return null, and the cast
	 * row then ends in the toast.
	 */
	protected QueryUserAdapter(Context p_context,LayoutInflater p_inflater,List<User> p_list,
			int layoutId, int personId, int petNameId, int remarkId)
	{
		list = p_list;
		context = p_context;
		layoutInflater = p_inflater;
		this.layoutId = layoutId;
		this.personId = personId;
		this.petNameId = petNameId;
		this.remarkId = remarkId;
	}
	
	/**
	 * The same list the rows read, so changes show after notifyDataSetChanged.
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
				convertView = layoutInflater.inflate(layoutId, null);
			// A null user skips filling, so the row keeps what the inflated or reused view shows.
			// A nickname or remark stored as exactly "null" shows empty.
			if(user!=null)
			{
				((ImageView)convertView.findViewById(personId)).setImageBitmap(user.getPhoto());
				((TextView)convertView.findViewById(petNameId)).setText(text(user.getPetName()));
				((TextView)convertView.findViewById(remarkId)).setText(text(user.getRemark()));
			}
		}
		catch(Exception e)
		{
			// A null nickname or remark throws in text and lands here.
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return convertView;
	}
	
	private static String text(String value)
	{
		// Only the exact lowercase "null" is blanked; "NULL" is shown as is.
		return value.equals("null") ? "" : value;
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}

}
