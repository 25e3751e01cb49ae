/*
 * Builds a two-level list of text rows directly into a given LinearLayout. For each group it
 * inflates a clickable header and, only when the group has items, a hidden container of item rows.
 * The header's view ID is its group index, and the container's ID is that index plus a base plus
 * one, which lets the click handler find and toggle the container through the activity. Inflation
 * failures are shown as toasts rather than thrown.
 */
package com.pelvivo.custom.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.view.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义ExpandableListView的数据初始化方法
 */
public class MyExpandableListViewAdapter {
    /** 组下子项布局ID的基数，子项布局ID = 基数 + 组id + 1 */
    private static final int GROUP_CHILD_ID_BASE = 2135359490;

    private List<String> groups = new ArrayList<String>();
    private List<List<String>> items = new ArrayList<List<String>>();
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    private Context context;
    private Activity activity;
    private LayoutInflater layoutInflater;

    public MyExpandableListViewAdapter(Activity act, Context context,
            LayoutInflater layoutInflater, List<String> groups,
            List<List<String>> items) {
        this.activity = act;
        this.context = context;
        this.layoutInflater = layoutInflater;
        this.groups = groups;
        this.items = items;
    }

    /**
     * groups and items are parallel lists, so items.get(i) must exist for every group index or get
     * throws.
     */
    public void AddView(LinearLayout ownLinearLayout) {
        for (int i = 0; i <= groups.size() - 1; i++) {
            AddGroupView(i, false, ownLinearLayout, groups.get(i));
            List<String> childList = items.get(i);
            // Empty groups get no container, so a click on their header finds nothing and returns
            // early.
            if (childList.size() > 0) {
                LinearLayout childLayout = new LinearLayout(context);
                childLayout.setOrientation(LinearLayout.VERTICAL);
                ownLinearLayout.setBackgroundColor(context.getResources()
                        .getColor(android.R.color.white));
                childLayout.setLayoutParams(layoutParams);
                // Group 2's container gets the ID 2135359490 + 2 + 1 = 2135359493, the same sum
                // the header's click handler computes from header ID 2.
                childLayout.setId(GROUP_CHILD_ID_BASE + i + 1);
                childLayout.setVisibility(View.GONE);
                ownLinearLayout.addView(childLayout);
                for (int j = 0; j <= childList.size() - 1; j++) {
                    AddChildView(j, false, childLayout, items.get(i).get(j));
                }
            }
        }
    }

    private void AddGroupView(int groupPosition, boolean isExpand,
            LinearLayout parent, String item) {
        try {
            View view = layoutInflater.inflate(R.layout.group, null);// 将组项布局化为组视图
            // The header ID is the group index, which the click handler adds to the base to reach
            // the container.
            view.setId(groupPosition);// 设置组项ID
            view.setClickable(true);
            view.setFocusable(true);
            // The tag holds the expanded flag as a Boolean; the click handler reads it back
            // through toString and flips it.
            view.setTag(isExpand);
            // 默认为关闭状况，显示关闭时的图片
            ImageView ivGroup = (ImageView) view
                    .findViewById(R.expandlv_group.ivGroup);
            ivGroup.setImageResource(R.drawable.point_normal);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The lookup goes through the activity, so the layout must already be attached
                    // to the activity's window for toggling to work.
                    if (activity.findViewById(v.getId() + GROUP_CHILD_ID_BASE + 1) == null) {
                        return;
                    }
                    boolean isExpand = Boolean.parseBoolean(v.getTag()
                            .toString());
                    // Collapsing shows the normal point image and hides the container; expanding
                    // shows the focus image and makes the container visible.
                    if (isExpand) {
                        isExpand = false;
                        ImageView ivGroup = (ImageView) v
                                .findViewById(R.expandlv_group.ivGroup);
                        ivGroup.setImageResource(R.drawable.point_normal);
                        activity.findViewById(
                                v.getId() + GROUP_CHILD_ID_BASE + 1).setVisibility(
                                View.GONE);
                    } else {
                        isExpand = true;
                        ImageView ivGroup = (ImageView) v
                                .findViewById(R.expandlv_group.ivGroup);
                        ivGroup.setImageResource(R.drawable.group_point_focus);
                        activity.findViewById(
                                v.getId() + GROUP_CHILD_ID_BASE + 1).setVisibility(
                                View.VISIBLE);
                    }
                    v.setTag(isExpand);
                }
            });
            TextView tvGroup = (TextView) view
                    .findViewById(R.expandlv_group.tvGroup);
            tvGroup.setText(item);
            parent.addView(view);
        } catch (Exception e) {
            Toast.makeText(context, "加载个人" + item + "失败", Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * Inflates one item row, sets its text and appends it to the group's container.
     */
    private void AddChildView(int groupPosition, boolean isExpand,
            LinearLayout parent, String item) {
        try {
            View view = layoutInflater.inflate(R.layout.item, null);
            TextView tvGroup = (TextView) view
                    .findViewById(R.expandlv_item.tvitem);
            tvGroup.setText(item);
            parent.addView(view);
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

}
