/*
 * Binds gallery cells from maps: while a map's "loaded" value is "0" the cell shows its loading
 * layout, otherwise that layout is hidden and the map's "bitmap" is drawn. Data changes reach the
 * grid through the list from GetAdapterData, followed by notifyDataSetChanged.
 */
package com.pelvivo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvivo.view.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActGalleryAdapter extends BaseAdapter {
	private List<Map<String, Object>> list=new ArrayList<Map<String, Object>>();
	private Context context;
	private LayoutInflater layoutInflater;
	
	public ActGalleryAdapter(List<Map<String, Object>> p_list,Context c,LayoutInflater inflater)
	{
		list=p_list;
		context=c;
		layoutInflater=inflater;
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
	public View getView(int position, View view, ViewGroup parent) {
		Map<String,Object> map=list.get(position);
		try
		{
			if (view==null)
			{
				view=layoutInflater.inflate(R.layout.gallery_item, null);
			}
			// "loaded" must be present; a missing key throws, which the catch turns into a toast,
			// and the view is returned as it stood.
			if (map.get("loaded").toString().equals("0"))
			{
				view.findViewById(R.gallery_item_id.LoadPhotoLayout).setVisibility(View.VISIBLE);
			}
			else
			{
				view.findViewById(R.gallery_item_id.LoadPhotoLayout).setVisibility(View.GONE);
				((ImageView)view.findViewById(R.gallery_item_id.ivItem)).setImageBitmap((Bitmap)map.get("bitmap"));
			}
		}
		catch(Exception ex)
		{
			Toast.makeText(context,ex.getMessage(),Toast.LENGTH_SHORT).show();
		}
		return view;
	}
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	/**
	 * Returns the list itself, so any edit made through it is what the next getView reads.
	 */
	public List<Map<String, Object>> GetAdapterData()
	{
		return list;
	}
}
