/*
 * Binds place rows, each map giving a photo, a location name, an address and a distance, into a
 * row layout whose ids are set by the constructor. The public constructor passes the
 * customer_address_item layout and its ids; the protected one lets a subclass reuse the same
 * binding with another layout that has matching views.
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

public class Customer_address_list_Adapter extends BaseAdapter {
	private List<Map<String, Object>> list=new ArrayList<Map<String, Object>>();
	private Context context;
	private LayoutInflater layoutInflater;
	// 行布局及其照片、名称、地址、距离的ID
	private int layoutId, photoId, nameId, addrId, distanceId;
	
	public Customer_address_list_Adapter(Context c,LayoutInflater inflater,List<Map<String, Object>> p_list)
	{
		this(c, inflater, p_list, R.layout.customer_address_item, R.custom_address_item_id.ivItem, R.custom_address_item_id.tvLocationName,
				R.custom_address_item_id.tvLocationAddr, R.custom_address_item_id.tvLocationDistance);
	}

	/**
	 * getView passes these ids to findViewById as given, so each must name a view inside layoutId,
	 * an ImageView for photoId and a TextView for the rest; otherwise the cast throws and a toast
	 * is shown.
	 */
	protected Customer_address_list_Adapter(Context c,LayoutInflater inflater,List<Map<String, Object>> p_list,
			int layoutId, int photoId, int nameId, int addrId, int distanceId)
	{
		context=c;
		layoutInflater=inflater;
		list=p_list;
		this.layoutId=layoutId;
		this.photoId=photoId;
		this.nameId=nameId;
		this.addrId=addrId;
		this.distanceId=distanceId;
	}
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	/**
	 * Returns the adapter's own list; changes made through it show only after
	 * notifyDataSetChanged.
	 */
	public List<Map<String, Object>> getAdapterData()
	{
		return list;
	}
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
		try
		{
		    final Map<String,Object> map=list.get(index);
		    if (view==null)
		    {
		    	view=layoutInflater.inflate(layoutId, null);    	
		    }	
		    ((ImageView)view.findViewById(photoId)).setImageBitmap((Bitmap)map.get("photo"));	   
			((TextView)view.findViewById(nameId)).setText(map.get("locationName").toString());
			((TextView)view.findViewById(addrId)).setText(map.get("locationAddr").toString());	
			((TextView)view.findViewById(distanceId)).setText(map.get("distance").toString());		
		}
		catch(Exception ex)
		{
			Toast.makeText(context,ex.getMessage(),Toast.LENGTH_SHORT).show();
		}
		return view;
	}

}
