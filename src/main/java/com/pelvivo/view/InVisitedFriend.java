/*
 * Shows a checkable list of friends, built from a delimited string passed in the intent, for
 * either an activity invitation or a picture share depending on the invisit_type extra. onCreate
 * binds the list view, sets the title and button text, then parses the data into row maps. The
 * rows go through MyHandler, which first installs an empty adapter and then appends the rows,
 * while AsyncLoader fetches each remote avatar and writes it back into its row map by index.
 * Confirming joins the checked ids into MyApp.selectIds and closes the screen; cancelling or Back
 * asks for confirmation first.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.adapter.InvisitedListViewAdapter;
import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.CommonMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InVisitedFriend extends Activity {

	/**
	 * Holds the InvisitedListViewAdapter whose row maps every other method reads and mutates.
	 */
	private ListView lvFreeFriends;
	private MyHandler myHandler;
	/**
	 * Remembers whether the last toggle checked all rows, so the next toggle clears them.
	 */
	private boolean isSelectAll = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invisited_friend);
		// Registers this activity in the shared context list kept by ApplicationManager.
		ApplicationManager.runningContexts.add(this);
		try {
			InstanceStateView();
			InitView();
		} catch (Exception e) {
			// Any failure during setup, such as a missing friendData extra making split throw, is
			// shown as a toast instead of closing the screen.
			Toast.makeText(InVisitedFriend.this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private void InstanceStateView() {
		lvFreeFriends = (ListView) findViewById(R.invisited_friend_id.lvFreeFriends);
	}

	private void InitView() {
		// Type 1 is an invitation and type 2 a share; any other value keeps the layout's default
		// title and button text.
		switch (getIntent().getIntExtra("invisit_type", 0)) {
		// 活动邀请
		case 1:
			((TextView) findViewById(R.invisited_friend_id.tvTitle)).setText("活动邀请");
			((Button) findViewById(R.invisited_friend_id.btnHandle)).setText("邀请好友");
			break;
		// 图片分享
		case 2:
			((TextView) findViewById(R.invisited_friend_id.tvTitle)).setText("图片分享");
			((Button) findViewById(R.invisited_friend_id.btnHandle)).setText("分享给好友");
			break;
		default:
			break;
		}
		LoadListView(getIntent().getStringExtra("friendData"));
	}

	// 加载填充ListView，数据格式为 userId&petName&remark&image;...
	public void LoadListView(String dataStr) {
		// Messages go to the current thread's looper and are handled in order after this method
		// returns, so the what=3 adapter exists before any what=1 row is appended.
		myHandler = new MyHandler(Looper.myLooper());
		Message message = myHandler.obtainMessage(3, "");
		myHandler.sendMessage(message);

		String dataStrArr[] = dataStr.split(";");
		if (dataStrArr.length > 0) {
			int row = 0;
			// Example: "5&Tom&null&null;9&Amy&hi&pic.jpg" gives row 0 for user 5 with an empty
			// remark and the placeholder image, and row 1 for user 9 whose image is fetched with
			// index "1".
			for (int i = 0; i <= dataStrArr.length - 1; i++) {
				String elementData[] = dataStrArr[i].split("&");
				// Entries with fewer than four fields are skipped without using up a row index, so
				// each index still matches the order of the appended rows.
				if (elementData != null && elementData.length >= 4) {
					Map<String, Object> listViewItem = new HashMap<String, Object>();
					listViewItem.put("userId", elementData[0]);
					listViewItem.put("petName", elementData[1].replace("null", ""));
					listViewItem.put("remark", elementData[2].replace("null", ""));
					// Every row starts with the bundled placeholder bitmap until AsyncLoader
					// replaces it.
					listViewItem.put("image", BitmapFactory.decodeResource(getResources(), R.drawable.d));
					listViewItem.put("isChecked", false);
					message = myHandler.obtainMessage(1, listViewItem);
					myHandler.sendMessage(message);
					// An image field of "null" keeps the placeholder. The index passed is the
					// row's position in the list.
					if (!elementData[3].equals("null"))
						new AsyncLoader().execute(String.valueOf(row), elementData[3]);
					// Incremented only for accepted entries, keeping the index passed to
					// AsyncLoader in step with the adapter's list positions.
					row++;
				}
			}
		}
	}

	public void SelectAllFriend() {
		for (Map<String, Object> map : ((InvisitedListViewAdapter) lvFreeFriends.getAdapter()).getAdapterData()) {
			map.put("isChecked", true);
			((InvisitedListViewAdapter) lvFreeFriends.getAdapter()).notifyDataSetChanged();
		}
	}

	// 全选或取消全选
	public void DisSelectAllFriend(View v) {
		// Toggles between checking and unchecking every row; the flag only changes here, not when
		// single rows are ticked.
		if (!isSelectAll) {
			isSelectAll = true;
			SelectAllFriend();
		} else {
			isSelectAll = false;
			for (Map<String, Object> map : ((InvisitedListViewAdapter) lvFreeFriends.getAdapter()).getAdapterData()) {
				map.put("isChecked", false);
				((InvisitedListViewAdapter) lvFreeFriends.getAdapter()).notifyDataSetChanged();
			}
		}
	}

	// 确定选择
	public void ConfirmSelect(View v) {
		String selectFormatIds = "";
		// Example: selectIds holding "12" and "7" builds "12,7,", and the trailing comma is then
		// cut to give "12,7".
		for (String str : ((InvisitedListViewAdapter) lvFreeFriends.getAdapter()).selectIds) {
			selectFormatIds += str + ",";
		}
		if (selectFormatIds.length() > 0) {
			if (selectFormatIds.contains(","))
				selectFormatIds = selectFormatIds.substring(0, selectFormatIds.lastIndexOf(","));
		}
		// An empty result means nothing was picked, so the screen stays open with a hint instead
		// of writing MyApp.selectIds.
		if (selectFormatIds.length() > 0) {
			MyApp application = (MyApp) getApplication();
			application.selectIds = selectFormatIds;
			this.finish();
		} else {
			Toast.makeText(InVisitedFriend.this, "你尚未选择任何好友用户", Toast.LENGTH_LONG).show();
		}
	}

	// 取消选择
	public void CancleSelect(View v) {
		// Same confirmation dialogs as the Back key; confirming finishes the activity without
		// setting MyApp.selectIds.
		switch (getIntent().getIntExtra("invisit_type", 0)) {
		// 活动邀请
		case 1:
			new AlertDialog.Builder(InVisitedFriend.this).setTitle("邀请提示").setMessage("确定不邀请其他好友一起参加活动?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							InVisitedFriend.this.finish();
						}
					}).setNegativeButton("取消", null).show();
			break;
		// 图片分享
		case 2:
			new AlertDialog.Builder(InVisitedFriend.this).setTitle("分享提示").setMessage("确定不与其他好友一起分享美图?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							InVisitedFriend.this.finish();
						}
					}).setNegativeButton("取消", null).show();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// For an invisit_type other than 1 or 2 no dialog appears, yet the Back key is still
			// consumed below, so the screen stays open.
			switch (getIntent().getIntExtra("invisit_type", 0)) {
			// 活动邀请
			case 1:
				new AlertDialog.Builder(InVisitedFriend.this).setTitle("邀请提示").setMessage("确定不邀请其他好友一起参加活动?")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								InVisitedFriend.this.finish();
							}
						}).setNegativeButton("取消", null).show();
				break;
			// 图片分享
			case 2:
				new AlertDialog.Builder(InVisitedFriend.this).setTitle("分享提示").setMessage("确定不与其他好友一起分享美图?")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								InVisitedFriend.this.finish();
							}
						}).setNegativeButton("取消", null).show();
				break;
			default:
				break;
			}
		}
		// Back is consumed here; other keys get the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	public void onDestroy() {
		super.onDestroy();
	}

	// 设置菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The personal profile entry is added only when the logged-in user has a positive id.
		if (((MyApp) getApplication()).getLoginUser().getUserId() > 0)
			menu.add(Menu.NONE, Menu.FIRST, 0, "个人资料").setIcon(this.getResources().getDrawable(R.drawable.own));
		menu.add(Menu.NONE, Menu.FIRST + 1, 0, "系统设置").setIcon(this.getResources().getDrawable(R.drawable.system_set));
		menu.add(Menu.NONE, Menu.FIRST + 2, 0, "切换账号").setIcon(this.getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(Menu.NONE, Menu.FIRST + 3, 0, "退出程序").setIcon(this.getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// 个人资料
		case Menu.FIRST:
			((MyApp) getApplication()).setViewUser(null);
			final ProgressDialog dialog = ProgressDialog.show(InVisitedFriend.this, "", "正在加载个人资料...");
			dialog.show();
			new Thread() {
				public void run() {
					startActivity(new Intent(InVisitedFriend.this, PersonPage.class));
					dialog.dismiss();
				}
			}.start();
			break;
		// 系统设置
		case Menu.FIRST + 1:
			final ProgressDialog s_dialog = ProgressDialog.show(InVisitedFriend.this, "", "正在进入系统设置页面...");
			s_dialog.show();
			new Thread() {
				public void run() {
					startActivity(new Intent(InVisitedFriend.this, SystemSetManager.class));
					s_dialog.dismiss();
				}
			}.start();
			break;
		// 切换账号
		case Menu.FIRST + 2:
			// Switching accounts opens Login first, then detaches listeners and exits through
			// ApplicationManager, and finally finishes this activity.
			final ProgressDialog p_dialog = ProgressDialog.show(InVisitedFriend.this, "", "正在切换账号重新登录...");
			p_dialog.show();
			new Thread() {
				public void run() {
					startActivity(new Intent(InVisitedFriend.this, Login.class));
					ApplicationManager.RemoveListener();
					ApplicationManager.ExitSystem();
					p_dialog.dismiss();
					InVisitedFriend.this.finish();
				}
			}.start();
			break;
		// 退出
		case Menu.FIRST + 3:
			new AlertDialog.Builder(InVisitedFriend.this).setTitle("退出提示").setMessage("确定要退出应用程序?")
					.setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// If the shared exit steps throw, only this activity is finished.
							try {
								ApplicationManager.RemoveListener();
								ApplicationManager.ExitSystem();
							} catch (Exception even) {
								InVisitedFriend.this.finish();
							}
						}
					}).setNegativeButton("继续使用", null).show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// 异步加载
	class AsyncLoader extends AsyncTask<String, Integer, Integer> {
		/**
		 * params[0] is the row index as text and params[1] the image reference taken from the
		 * friend data.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected Integer doInBackground(String... params) {
			// Any load or lookup failure is ignored, leaving the placeholder bitmap in that row.
			try {
				Bitmap bitmap = CommonMethod.LoadImageFromDistance(InVisitedFriend.this, params[1]);
				((Map<String, Object>) ((InvisitedListViewAdapter) lvFreeFriends.getAdapter()).getAdapterData().get(Integer.parseInt(params[0])))
						.put("image", bitmap);
			} catch (NumberFormatException e) {
			} catch (Exception e) {
			}
			// Returns the row index; onPostExecute runs on the main thread and redraws the list so
			// the new bitmap appears.
			return Integer.parseInt(params[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				((InvisitedListViewAdapter) lvFreeFriends.getAdapter()).notifyDataSetChanged();
				super.onPostExecute(result);
			} catch (Exception ex) {
			}
		}
	}

	// 消息句柄
	class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Message codes: 0 shows msg.obj as a toast, 1 appends a row map, 3 replaces the adapter
		 * with a new empty one.
		 */
		public void handleMessage(Message msg) {
			if (msg == null)
				return;
			switch (msg.what) {
			case 0:
				Toast.makeText(InVisitedFriend.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
				break;
			case 1:
				try {
					((InvisitedListViewAdapter) lvFreeFriends.getAdapter()).getAdapterData().add((Map<String, Object>) msg.obj);
					((InvisitedListViewAdapter) lvFreeFriends.getAdapter()).notifyDataSetChanged();
				} catch (Exception e) {
				}
				break;
			case 3:
				// The list passed here becomes the adapter's data, which later what=1 messages and
				// AsyncLoader fill by position.
				List<Map<String, Object>> listViewData = new ArrayList<Map<String, Object>>();
				InvisitedListViewAdapter listViewAdapter = new InvisitedListViewAdapter(InVisitedFriend.this, getLayoutInflater(), listViewData);
				lvFreeFriends.setAdapter(listViewAdapter);
				break;
			}
		}
	}
}
