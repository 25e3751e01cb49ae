/*
 * Shows nearby sign-in places as list rows. It reuses Customer_address_list_Adapter for the map
 * rows and only passes the sign_in_address_item layout and its icon, name, address and distance
 * view ids.
 */
package com.pelvivo.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.pelvivo.view.R;

import java.util.List;
import java.util.Map;

/**
 * 附近签到地点的行：与自定义地点相同的数据，使用 sign_in_address_item 布局。
 */
public class Sign_in_address_list_Adapter extends Customer_address_list_Adapter {

	public Sign_in_address_list_Adapter(Context c, LayoutInflater inflater, List<Map<String, Object>> p_list) {
		super(c, inflater, p_list, R.layout.sign_in_address_item, R.sign_in_address_item_id.ivItem,
				R.sign_in_address_item_id.tvLocationName, R.sign_in_address_item_id.tvLocationAddr,
				R.sign_in_address_item_id.tvLocationDistance);
	}
}
