/*
 * Builds rows for users who signed in to an activity. QueryUserAdapter gets the sign_in_user_item
 * layout and its photo, nickname and remark ids, and getView adds a sign-in count taken from
 * kaixin.
 */
package com.pelvivo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvivo.entity.User;
import com.pelvivo.view.R;

import java.util.List;

/**
 * 活动签到用户的行：头像、昵称、备注，以及 kaixin 字段中的签到次数。
 */
public class SignInUserAdapter extends QueryUserAdapter {
	public SignInUserAdapter(Context p_context, LayoutInflater p_inflater, List<User> p_list, String actId) {
		super(p_context, p_inflater, p_list, R.layout.sign_in_user_item, R.sign_in_user_item_id.ivPerson,
				R.sign_in_user_item_id.tvPetName, R.sign_in_user_item_id.tvRemark);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		User user = getDataSource().get(position);
		// The count is written only when there is a view, a user and a kaixin value. Every literal
		// "null" in kaixin is removed, so "3" shows 签到3次 and "null" shows 签到次.
		if (view != null && user != null && user.getKaixin() != null) {
			((TextView) view.findViewById(R.sign_in_user_item_id.tvDetail)).setText("签到" + user.getKaixin().replace("null", "") + "次");
		}
		return view;
	}
}
