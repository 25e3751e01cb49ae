/*
 * Shows free-time slots as rows whose colors depend on haved; each slot is a map with startDate,
 * startDate_DayOfWeek, timeZone and haved. A haved value of "0" gives a highlighted blue row with
 * colored text, and any other value greys the row and all three texts.
 */
package com.pelvivo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.view.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 自由时间设置适配器
 *
 */
public class FreeTimeListViewAdapter extends BaseAdapter {

	private List<Map<String,Object>> datas = new ArrayList<Map<String,Object>>();
	private Context context;
	private LayoutInflater layoutInflater;
	
	/**
	 * 构造方法
	 * @param c
	 * @param dateList
	 * @param inflater
	 */
	public FreeTimeListViewAdapter(Context c,List<Map<String,Object>> dateList,LayoutInflater inflater){
		this.context = c;
		// Keeps the caller's list itself; getAdapterData returns it so the caller can edit it and
		// then call notifyDataSetChanged.
		this.datas = dateList;
		this.layoutInflater = inflater;
	}
	/**
	 * 获取列表项数据源 
	 * @return
	 */
	public List<Map<String,Object>> getAdapterData( ){
		return datas;
	}
	
	
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public int getCount() {
		return datas.size();
	}

	public Object getItem(int position) {
		return datas.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public View getView(final int index, View view, ViewGroup parent) {
		// Read before the try, so an index outside the list is not turned into a toast.
		final Map<String,Object> map = datas.get(index);
		try {
			if(view==null){
				view = layoutInflater.inflate(R.layout.free_time_item, null);
			}
			TextView tvStartDate = ((TextView)view.findViewById(R.free_time_item_id.startDate));
			// Each key must be present; a missing one throws and is shown as a toast.
			tvStartDate.setText(map.get("startDate").toString());
			TextView tvStartDate_DayOfWeek = (TextView)view.findViewById(R.free_time_item_id.startDate_DayOfWeek);
			tvStartDate_DayOfWeek.setText(map.get("startDate_DayOfWeek").toString());
			TextView timeZone = ((TextView)view.findViewById(R.free_time_item_id.timeZone));
			timeZone.setText(map.get("timeZone").toString());
			
			// Compared as text, so the Integer 0 and the string "0" both match, while "00" does
			// not.
			if(map.get("haved").toString().equals("0")){
				view.findViewById(R.free_time_item_id.startDateLayout).setBackgroundColor(0xffcdebf5);
				tvStartDate.setTextColor(0xff2f2f2f);
				tvStartDate_DayOfWeek.setTextColor(0xff945226);
				timeZone.setTextColor(0xff0162b9);
			}else{
				// Both branches set every color, so a reused row never keeps the other state's
				// colors.
				view.findViewById(R.free_time_item_id.startDateLayout).setBackgroundColor(0xfff2f2f2);
				tvStartDate.setTextColor(0xffcccccc);
				tvStartDate_DayOfWeek.setTextColor(0xffcccccc);
				timeZone.setTextColor(0xffcccccc);
			}
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return view;
		
	}	

}
