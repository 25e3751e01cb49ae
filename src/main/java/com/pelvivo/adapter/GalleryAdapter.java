/*
 * Binds image maps to small gallery cells, showing a loading layout while a map's loaded value is
 * "0" and the map's bitmap otherwise.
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

public class GalleryAdapter extends BaseAdapter{

	private LayoutInflater layoutInflater;

	private List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();

	private Context context;

	public GalleryAdapter(List<Map<String,Object>> bitmaps,Context c,LayoutInflater inflater){
		// The caller's list is held by reference; GetAdapterData returns it so entries can be
		// changed in place before notifyDataSetChanged.
		this.list=bitmaps;
		this.context=c;
		this.layoutInflater=inflater;
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {

		// Read outside the try, so a bad index throws to the caller instead of showing a Toast.
		Map<String,Object> map=this.list.get(index);

		try{
			if(convertView==null){
				convertView=layoutInflater.inflate(R.layout.small_gallery_item, null);
			}

			// loaded must be present, since toString on a missing key throws and the catch only
			// shows a Toast; 8 is the value of View.GONE.
			if(map.get("loaded").toString().equals("0")){
				convertView.findViewById(R.small_gallery_item_id.ivItem).setVisibility(8);
				convertView.findViewById(R.small_gallery_item_id.LoadPhotoLayout).setVisibility(View.VISIBLE);
			}else{
				convertView.findViewById(R.small_gallery_item_id.LoadPhotoLayout).setVisibility(8);
				((ImageView)(convertView.findViewById(R.small_gallery_item_id.ivItem))).setImageBitmap((Bitmap)map.get("bitmap"));
			}

		}catch(Exception e){
			// Errors are only shown; the view is returned either way.
			Toast.makeText(this.context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return convertView;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	//返回适配数据
	public List<Map<String,Object>> GetAdapterData(){
		return list;
	}
}
