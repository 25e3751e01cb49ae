/*
 * Binds image maps to full-size gallery cells, showing a loading overlay while a map's loaded
 * value is "0" and hiding it to show the map's bitmap otherwise.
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

public class GalleryFullAdapter extends BaseAdapter{

	private LayoutInflater layoutInflater;

	private List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();

	private Context context;

	public GalleryFullAdapter(List<Map<String,Object>> p_list,Context c,LayoutInflater inflater){
		// Held by reference; GetAdapterData returns this same list for in-place updates followed
		// by notifyDataSetChanged.
		this.list=p_list;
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

		// Outside the try, so an out-of-range index throws to the caller rather than showing a
		// Toast.
		Map<String,Object> map=this.list.get(index);

		try{
			if(convertView==null){
				convertView=layoutInflater.inflate(R.layout.gallery_item, null);
			}

			// Only the overlay's visibility is switched here; 8 is the value of View.GONE.
			if(map.get("loaded").toString().equals("0")){
				convertView.findViewById(R.gallery_item_id.LoadPhotoLayout).setVisibility(View.VISIBLE);
			}else{
				convertView.findViewById(R.gallery_item_id.LoadPhotoLayout).setVisibility(8);
				((ImageView)(convertView.findViewById(R.gallery_item_id.ivItem))).setImageBitmap((Bitmap)map.get("bitmap"));
			}

		}catch(Exception e){
			// A missing loaded key throws here and is only reported, with the view still returned.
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
