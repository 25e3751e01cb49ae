/*
 * Backs an expandable friend list: groupInfos holds the group names, and itemInfos holds the users
 * of each group at the same index. Group rows show the name and an expand or collapse icon. Child
 * rows show a user's photo, pet name and remark, and hide the separator below the last user of a
 * group. Ids are plain positions.
 */
package com.pelvivo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.entity.User;
import com.pelvivo.view.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 好友列表适配器
 */
public class FriendListAdapter extends BaseExpandableListAdapter {

	private List<String> groupInfos = new ArrayList<String>();
	/**
	 * Must stay the same length as groupInfos, because getChildrenCount and getChildView index it
	 * by group position.
	 */
	private List<List<User>> itemInfos = new ArrayList<List<User>>();
	private Context context;
	private LayoutInflater layoutInflater;

	/**
	 * 适配器设置
	 * @param c
	 * @param inflater
	 * @param groupList
	 * @param items
	 */
	public FriendListAdapter(Context c, LayoutInflater inflater, List<String> groupList, List<List<User>> items) {
		this.context = c;
		this.groupInfos = groupList;
		this.itemInfos = items;
		this.layoutInflater = inflater;
	}

	@Override
	public void notifyDataSetChanged() {
		try {
		    // Any exception from the base notification is dropped without notice.
		    super.notifyDataSetChanged();
		}catch (Exception e) {}
	}
	
	/**
	 * 获取列表项组别数据源 
	 * @return
	 */
	public List<String> getGroupDataSource( ){
		return groupInfos;
	}

	/**
	 *  获取列表项子数据源 
	 * @return
	 */
	public List<List<User>> getDataSource( ){
		return itemInfos;
	}
	
	/**
	 * 获取子项
	 * @param groupPosition
	 * @param childPosition
	 * @return
	 */
	public Object getChild(int groupPosition, int childPosition) {
		// Throws IndexOutOfBoundsException for a position outside either list.
		return itemInfos.get(groupPosition).get(childPosition);
	}

	/**
	 * 获取子项 id
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * 好友信息桥接
	 */
	public View getChildView(final int groupPosition, final int childPosition, 
			                 boolean isLastChild,final View view, ViewGroup parent) {
		final User user; 
		View itemView = view;
		try {
			user = itemInfos.get(groupPosition).get(childPosition);
			if(itemView==null){
				itemView = layoutInflater.inflate(R.layout.friend_item, null);
			}
			// Pet name and remark drop each literal "null" text, so "null" shows empty and
			// "nullCat" shows "Cat".
			if(user!=null){
				((ImageView)itemView.findViewById(R.friend_item_id.ivPerson)).setImageBitmap(user.getPhoto());
				((TextView)itemView.findViewById(R.friend_item_id.tvPetName)).setText(user.getPetName().replace("null", ""));
				((TextView)itemView.findViewById(R.friend_item_id.tvRemark)).setText(user.getRemark().replace("null", ""));
			}
			// In a group of 4 users, only childPosition 3 hides spLayout; the else branch restores
			// the separator on reused views.
			if( itemInfos.get(groupPosition).size( )-1 == childPosition )
			{
				itemView.findViewById( R.friend_item_id.spLayout ).setVisibility( View.GONE );
			}
			else
			{
				itemView.findViewById( R.friend_item_id.spLayout ).setVisibility( View.VISIBLE );
			}
		} catch (Exception e) {Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show( );}
		return itemView;
	}

	/**
	 * 获取某一组的子项数量
	 */
	public int getChildrenCount(int groupPosition) {
		return itemInfos.get(groupPosition).size();
	}

	/**
	 * 获取组
	 */
	public Object getGroup(int groupPosition) {
		return groupInfos.get(groupPosition);
	}

	/**
	 * 获取组的数量
	 */
	public int getGroupCount( ){
		int count =0;
		// A null group list counts as 0 groups, so the list shows nothing.
		if(groupInfos!=null){
			count = groupInfos.size();
		}
		return count;
	}

	/**
	 * 获取组Id
	 */
    public long getGroupId(int groupPosition ){
		return groupPosition;
	}

    /**
     * 设置组名称
     */
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent){
		View groupView = view;
		try {
			if(groupView ==null )
			{
				 groupView = layoutInflater.inflate(R.layout.group, null);
			}
			if(isExpanded)
				((ImageView)groupView.findViewById(R.expandlv_group.ivGroup)).setImageResource(R.drawable.group_expand);
			else
				((ImageView)groupView.findViewById(R.expandlv_group.ivGroup)).setImageResource(R.drawable.group_collapse);
			((TextView)groupView.findViewById( R.expandlv_group.tvGroup )).setText(groupInfos.get( groupPosition ));
		} catch (Exception e) {
			// On failure, a toast is shown and null is returned instead of the group row.
			groupView = null;
			Toast.makeText(context, "加载好友分组发生异常", Toast.LENGTH_SHORT).show();
		}
		return groupView;
	}

	@Override
	public boolean hasStableIds( ) {
		// Ids are positions, which change whenever the lists change.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
