/*
 * Binds file entries, stored as maps, to rows with an icon, a name and either an upload checkbox
 * or a point marker. For entries whose enableUpLoad is 0, the checkbox toggles isChecked in the
 * map. When a waiting-to-upload entry is ticked while ignore is 0, a dialog offers to remove it
 * from the list. The ignore flag is shared by all rows: the caller sets it through setIgnore, and
 * the dialog's third button sets it to 1 so later ticks skip the prompt.
 */
package com.pelvivo.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.view.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 文件列表适配器
 *
 */
public class FileListViewAdapter extends BaseAdapter{
	
	private List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Stays -1 until setIgnore is called; the removal prompt appears only while it is 0.
	 */
	private int ignore = -1;
	
	/**
	 * 构造方法，适配器初始化
	 * @param c
	 * @param inflater
	 * @param pList
	 */
	public FileListViewAdapter(Context c,LayoutInflater inflater,List<Map<String,Object>> pList){
		context = c;
		layoutInflater = inflater;
		list = pList;
	}
	
	/**
	 * 设置是否保存此判断列表
	 * @param ignore_flag	不判断
	 */
	public void setIgnore(int ignore_flag ){
		this.ignore = ignore_flag;
	}
	
	/**
	 * 获取文件列表数据源
	 * @return List<Map<String,Object>>
	 */
	public List<Map<String,Object>> getAdapterData()
	{
		// The same list object that the removal dialog edits, so callers see removed entries gone.
		return list;
	}
	
	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int index, View view, ViewGroup parent) {
		try {
			final Map<String,Object> map = list.get( index );
			if( view == null )
				{
					view = layoutInflater.inflate( R.layout.file_resource_item, null );
				}
			
			// root entries get the drawable on the whole row; others color only the inner layout.
			if(map.get("FileType").equals("root")){
				view.setBackgroundResource( R.drawable.sign_in_total_middle_bg );//文件夹背景框
			}else{
				view.findViewById(R.file_resource_item_id.fileItemLayout).setBackgroundColor(0xfff2f2f2 );
			}
			
			// visible is compared as text, so only "true" shows the map's image and any other
			// value shows the location_normal resource.
			if(map.get("visible").toString().equals("true")){
				((ImageView)view.findViewById( R.file_resource_item_id.ivItem )).setImageBitmap((Bitmap)map.get("image"));//文件夹
			}else{
				((ImageView)view.findViewById( R.file_resource_item_id.ivItem )).setImageResource(R.drawable.location_normal);//文件夹
			}
			((TextView)view.findViewById( R.file_resource_item_id.tvFileName )).setText(map.get("fileName").toString());
			
			// 0 selects checkbox mode; any other value hides the checkbox and shows ivPoint.
			if(Integer.parseInt(map.get( "enableUpLoad" ).toString())==0){
				view.findViewById( R.file_resource_item_id.ivPoint ).setVisibility( View.GONE );
				CheckBox ckbUpload = (CheckBox)view.findViewById( R.file_resource_item_id.ckbUpload);
				// The value is 0 here, which equals View.VISIBLE.
				ckbUpload.setVisibility(Integer.parseInt(map.get( "enableUpLoad" ).toString()));
				ckbUpload.setChecked(Boolean.parseBoolean(map.get("isChecked").toString()));
				ckbUpload.setText(map.get("textStr").toString());
				// textColor must parse as a decimal integer color value.
				ckbUpload.setTextColor( Integer.parseInt(map.get( "textColor" ).toString()) );
				ckbUpload.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// State before the toggle; the prompt below needs it to be false, meaning
						// the box has just been ticked.
						final boolean isChecked = Boolean.parseBoolean(map.get("isChecked").toString());
						map.put("isChecked", !isChecked);
						if(map.get("textStr").equals("等待上传") && !isChecked && Integer.parseInt(map.get( "enableUpLoad" ).toString())==0 && ignore==0){
							new AlertDialog.Builder(context).setMessage("确定要将此图片从待上传图片列表中移除?")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// index is the position captured when this row was bound.
									list.remove(index);
									notifyDataSetChanged();
								}
							})
							.setNegativeButton("取消", null)
							.setNeutralButton("不在提示", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Removes the entry and stops further prompts for every row of
									// this adapter.
									ignore = 1;
									list.remove(index);
									notifyDataSetChanged();
								}
							}).show();	
						}
					}
				});
			}else{
				view.findViewById( R.file_resource_item_id.ckbUpload ).setVisibility( View.GONE );
				view.findViewById( R.file_resource_item_id.ivPoint ).setVisibility( View.VISIBLE );
			}
		} catch (Exception e) {Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();}
		return view;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
