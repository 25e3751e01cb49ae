/*
 * Binds photo-album maps to grid cells showing a cover image, album name and photo count. Position
 * 0 is special: when isCreateUser is set it becomes a create-album tile with its own background
 * and the image and texts hidden. Otherwise it is drawn like every other album. Each branch sets
 * the background and the visibility of all three views, so a recycled cell is reset whichever kind
 * it showed before.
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

public class GridViewAdapter extends BaseAdapter{

	private LayoutInflater layoutInflater;
	private List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
	private Context context;
	/**
	 * Set at construction; it only decides how position 0 is drawn.
	 */
	private boolean isCreateUser=false;//是否是创建用户

	public GridViewAdapter(Context c,LayoutInflater inflater,List<Map<String,Object>> arrayList,boolean isCreateUser){
		this.context=c;
		this.layoutInflater=inflater;
		// Kept by reference and returned by getAdapterData, so edits to it followed by
		// notifyDataSetChanged change the grid.
		this.list=arrayList;
		this.isCreateUser=isCreateUser;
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
	public View getView(int index, View convertView, ViewGroup parent) {
		try{
			Map<String,Object> map=this.list.get(index);

			if(convertView==null){
				// Inflated only when no recycled cell is offered.
				convertView=layoutInflater.inflate(R.layout.photo_dir_item, null);
			}

			if(convertView!=null){

				// For example, with isCreateUser true, 4 maps give one create tile and 3 albums,
				// and map 0 needs no keys; with it false all 4 are albums and map 0 needs image,
				// dirName and dirPhotoNum.
				if(index!=0){
					convertView.findViewById(R.photo_dir_item_id.itemLayout).setBackgroundResource(R.drawable.person_gallery_bg);

					ImageView ivPhoto=(ImageView)convertView.findViewById(R.photo_dir_item_id.ivFirst);
					ivPhoto.setImageBitmap((Bitmap)map.get("image"));
					ivPhoto.setVisibility(View.VISIBLE);

					TextView tvDirName=(TextView)convertView.findViewById(R.photo_dir_item_id.tvDirName);
					tvDirName.setText(map.get("dirName").toString());
					tvDirName.setVisibility(View.VISIBLE);

					TextView tvDirPhotoNum=(TextView)convertView.findViewById(R.photo_dir_item_id.tvDirPhotoNum);
					// A dirPhotoNum of 12 gives 共12张.
					tvDirPhotoNum.setText("共"+map.get("dirPhotoNum").toString()+"张");
					tvDirPhotoNum.setVisibility(View.VISIBLE);
				}else{
					if(isCreateUser){
						// The texts below use INVISIBLE, which keeps their space in the layout,
						// while the image uses GONE.
						convertView.findViewById(R.photo_dir_item_id.itemLayout).setBackgroundResource(R.drawable.create_photoalbum__bg);

						ImageView ivPhoto=(ImageView)convertView.findViewById(R.photo_dir_item_id.ivFirst);
						ivPhoto.setVisibility(View.GONE);

						TextView tvDirName=(TextView)convertView.findViewById(R.photo_dir_item_id.tvDirName);
						tvDirName.setVisibility(View.INVISIBLE);

						TextView tvDirPhotoNum=(TextView)convertView.findViewById(R.photo_dir_item_id.tvDirPhotoNum);
						tvDirPhotoNum.setVisibility(View.INVISIBLE);
					}else{
						convertView.findViewById(R.photo_dir_item_id.itemLayout).setBackgroundResource(R.drawable.person_gallery_bg);

						ImageView ivPhoto=(ImageView)convertView.findViewById(R.photo_dir_item_id.ivFirst);
						ivPhoto.setImageBitmap((Bitmap)map.get("image"));
						ivPhoto.setVisibility(View.VISIBLE);

						TextView tvDirName=(TextView)convertView.findViewById(R.photo_dir_item_id.tvDirName);
						tvDirName.setText(map.get("dirName").toString());
						tvDirName.setVisibility(View.VISIBLE);

						TextView tvDirPhotoNum=(TextView)convertView.findViewById(R.photo_dir_item_id.tvDirPhotoNum);
						tvDirPhotoNum.setText("共"+map.get("dirPhotoNum").toString()+"张");
						tvDirPhotoNum.setVisibility(View.VISIBLE);
					}
				}
			}

		}catch(Exception e){
			// A missing key makes toString throw; the failure is only shown as a Toast and the
			// cell is returned as far as it got.
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return convertView;
	}

	//获得适配器数据
	public List<Map<String,Object>> getAdapterData(){
		return list;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
