/*
 * Lays out a two-level friend list as plain child views instead of a list widget: each group
 * header from the adapter is followed by a hidden vertical container holding that group's child
 * rows. setAdapter gives the adapter a Handler bound to the calling thread's Looper and then
 * builds every row. After that, the adapter posts numbered messages so that this view adds, moves,
 * refreshes or removes rows on that thread. Containers are found again by ID, computed as base
 * plus group index plus one, so the group indexes in messages must match positions in the adapter
 * data.
 */
package com.pelvivo.custom.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.data.MyApp;
import com.pelvivo.entity.User;
import com.pelvivo.tool.CommonMethod;
import com.pelvivo.view.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义ExpandableListView 主要用于创建二级可展开的listview
 */
public class MyExpandableListView extends LinearLayout {

    /** 组下子项布局ID的基数，子项布局ID = 基数 + 组id + 1 */
    private static final int GROUP_CHILD_ID_BASE = 2137849860;

    LinearLayout ownLinearLayout;// 本空间下的总布局
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    private MyFriendListViewAdapter adapter;
    private Context context;

    public MyExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Must run on a thread with a Looper, normally the UI thread, because the handler is built
     * from Looper.myLooper() and later touches views; the handler is set before AddView so that
     * later messages reach this view.
     */
    public void setAdapter(MyFriendListViewAdapter mfla) {
        adapter = mfla;
        adapter.setListener(new MyHandler(Looper.myLooper()));
        AddView();
    }

    public MyFriendListViewAdapter getAdapter() {
        return adapter;
    }

    /**
     * AddView()方法添加好友项并添加好友的子项
     */
    private void AddView() {
        // Each group adds its header and a hidden container with ID GROUP_CHILD_ID_BASE + i + 1.
        // An empty group gets an empty container.
        for (int i = 0; i <= adapter.getGroupData().size() - 1; i++) {
            // Header and container are added in turn, so the children of this layout alternate
            // between a group header and its container.
            addView(adapter.getGroupView(i, false, null));// 加载组项，显示好友的组名
            List<User> childList = (List<User>) adapter.getItemsData().get(i);
            {
                LinearLayout childLayout = new LinearLayout(context);
                childLayout.setOrientation(LinearLayout.VERTICAL);
                childLayout.setLayoutParams(layoutParams);
                // For group 0 the container ID is 2137849860 + 0 + 1 = 2137849861; the handler
                // uses the same sum to find it again.
                childLayout.setId(GROUP_CHILD_ID_BASE + i + 1);
                // Containers start GONE, so at first the list shows only the group headers.
                childLayout.setVisibility(View.GONE);
                this.addView(childLayout);
                if (childList.size() > 0) {// 如果子项的数目大于0则加载子项相关
                    for (int j = 0; j <= childList.size() - 1; j++) {
                        childLayout.addView(adapter.getChildView(i, j, false, null));
                    }
                }
            }
        }
    }

    /**
     * Runs on the Looper given at construction; msg.what picks the change, arg1 is a group index,
     * arg2 is a child index within that group, and obj carries text, a group index as a string, or
     * a dialog.
     */
    class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                switch (msg.what) {

                // Shows msg.obj as a long toast.
                case 0:
                    Toast.makeText(context, msg.obj.toString(),
                            Toast.LENGTH_LONG).show();
                    break;

                // If the container cannot be found, the lookup returns null. The resulting
                // exception is shown as a toast.
                case 1:
                    // 动态添加子项，arg1为组id，arg2为子项id
                    try {
                        // 通过findviewById找到组，再通过组找到子项，就找到了对应的item
                        LinearLayout childLayout = (LinearLayout) findViewById(GROUP_CHILD_ID_BASE
                                + msg.arg1 + 1);
                        // With arg1 = 2 and arg2 = 3, this builds the view for child 3 of group 2
                        // and appends it to the container with ID base + 3, so the adapter data
                        // must already hold that child.
                        childLayout.addView(adapter.getChildView(msg.arg1,
                                msg.arg2, false, null));
                    } catch (Exception e) {
                        Toast.makeText(context, e.getMessage(), 1).show();
                    }
                    break;
                case 2:
                    /** 修改头像时 ，会动态的改变头像 */
                    ImageView ivPerson = (ImageView) ((LinearLayout) findViewById(GROUP_CHILD_ID_BASE
                            + msg.arg1 + 1)).getChildAt(msg.arg2).findViewById(
                            R.friend_item_id.ivPerson);
                    ivPerson.setImageBitmap(((User) ((List) adapter.getItemsData()
                            .get(msg.arg1)).get(msg.arg2)).getPhoto());
                    break;
                case 3:
                    /** 添加组时 动态添加组，并无组的内容 */
                    addView(adapter.getGroupView(Integer.parseInt(msg.obj
                            .toString()), false, null));
                    ScrollView sv = new ScrollView(context);// 创建一个滚动条

                    sv.setLayoutParams(layoutParams);
                    LinearLayout childLayout = new LinearLayout(context);// 创建一个线性布局，此为组下布局
                    childLayout.setOrientation(LinearLayout.VERTICAL);
                    childLayout.setLayoutParams(layoutParams);
                    childLayout.setId(GROUP_CHILD_ID_BASE
                            + Integer.parseInt(msg.obj.toString()) + 1);
                    childLayout.setVisibility(View.GONE);
                    // Unlike in AddView, a group added here has its container wrapped in a
                    // ScrollView, which case 5 handles when it removes a group.
                    sv.addView(childLayout);// 将子项布局放入滚动条中
                    addView(sv);// 将滚动条放入总的线性布局中
                    break;
                case 4:
                    /** 组名称修改后，动态的去刷新组 */
                    ((TextView) findViewById(Integer.parseInt(msg.obj
                            .toString())).findViewById(R.expandlv_group.tvGroup))
                            .setText((CharSequence) adapter.getGroupData().get(
                                    Integer.parseInt(msg.obj.toString())));
                    break;
                case 5:
                    /** 删除分组并判断删除后无分组时重新为其加载总的模板 */
                    /** 动态的删除组 */
                    removeView(findViewById(Integer.parseInt(msg.obj.toString())));// 先找到对应Id的组并删除
                    View g_childView = findViewById(GROUP_CHILD_ID_BASE
                            + Integer.parseInt(msg.obj.toString()) + 1);
                    // If the container sits inside a ScrollView added by case 3, the ScrollView is
                    // removed together with it; otherwise the container itself is removed.
                    removeView(g_childView != null && g_childView.getParent() != MyExpandableListView.this
                            ? (View) g_childView.getParent() : g_childView);// 删除对应Id的组的子项

                    /**
                     * 若删除后，已经无组 则 重新加载一个新的总项目
                     */
                    if (adapter.getGroupData().size() <= 0) {
                        removeAllViews();// 先移除出所有视图再做添加
                        adapter.getGroupData().add("未分组");
                        addView(adapter.getGroupView(0, false, null));
                        ScrollView new_sv = new ScrollView(context);// 创建一个滚动条
                        new_sv.setLayoutParams(layoutParams);
                        LinearLayout new_childLayout = new LinearLayout(context);// 创建一个线性布局，此为组下布局
                        new_childLayout.setOrientation(LinearLayout.VERTICAL);
                        new_childLayout.setLayoutParams(layoutParams);
                        new_childLayout.setId(GROUP_CHILD_ID_BASE + 0 + 1);
                        new_childLayout.setVisibility(View.GONE);

                        // 加入集合，显示自己已经登录的用户信息
                        adapter.getItemsData().add(new ArrayList<User>());
                        ((List<User>) adapter.getItemsData()
                                .get(0))
                                .add(((MyApp) adapter.activity
                                        .getApplication()).getLoginUser());

                        View cv = adapter.getChildView(0, 0, false, null);
                        new_childLayout.addView(cv);// 将子项布局放入滚动条中
                        new_sv.addView(new_childLayout);
                        addView(new_sv);// 将滚动条与组对象放入自定义项中

                    }
                    break;
                case 6:
                    /** 删除某一分组的某一个成员时，将它加入其他组 */

                    // 移除原始组内的的某个成员
                    LinearLayout o_childLayout = (LinearLayout) findViewById(GROUP_CHILD_ID_BASE
                            + msg.arg1 + 1);// 先找到对应Id的组
                    View o_userView = o_childLayout.getChildAt(msg.arg2);
                    o_childLayout.removeView(o_userView);// 移除对应的item
                    int groupId = Integer.parseInt(msg.obj.toString());

                    // 并添加到目标组内
                    LinearLayout n_childLayout = (LinearLayout) findViewById(GROUP_CHILD_ID_BASE
                            + groupId + 1);// 先找到对应的组
                    // Builds the view from the target group's last child, so the user must already
                    // be appended to that group's list; for example, if group 1 now holds 4 users,
                    // child 3 is shown.
                    View cV = adapter.getChildView(groupId,
                            ((List) adapter.getItemsData().get(groupId)).size() - 1,
                            false, null);
                    n_childLayout.addView(cV);// 将数据项目取出并添加到目标组内

                    break;
                case 7:
                    /** 删除特定组的相关元素项目 **/
                    LinearLayout d_childLayout = (LinearLayout) findViewById(GROUP_CHILD_ID_BASE
                            + msg.arg1 + 1);// 先找到对应Id的组
                    View d_userView = d_childLayout.getChildAt(msg.arg2);
                    d_childLayout.removeView(d_userView);// 移除对应的item
                    break;
                case 8:
                    /** 关闭提示语句对话框 */
                    DialogInterface di = (DialogInterface) msg.obj;
                    // Case 8 passes true to the dialog helper and then dismisses the dialog; case
                    // 9 passes false and leaves the dialog open.
                    CommonMethod.AlertDialogShowController(di, true);
                    di.dismiss();
                    break;
                case 9:
                    /** 开启提示语句对话框 */
                    CommonMethod.AlertDialogShowController(
                            (DialogInterface) msg.obj, false);
                    break;
                default:
                    break;

                }

            }
        }

    }

    /**
     * 子项点击触发接口
     */
    public interface OnChildClickListener {
        /**
         * Callback for child clicks that receives the group position, the child position and an
         * ID.
         */
        void onChildClick(View parent, int gPosition, int cPosition, long id);
    }

}
