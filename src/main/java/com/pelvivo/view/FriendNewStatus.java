/*
 * Shows a list of friends' recent posts built from one delimited string passed in the "data"
 * intent extra. onCreate registers the activity with ApplicationManager and binds the ListView.
 * LoadListView then splits the string into records, and AddListItem appends one map per record to
 * the FriendStatusAdapter's data list. Each row starts with a default picture, and for each row
 * with a photo id an AsyncLoader fetches the real picture off the UI thread and writes it back
 * into the row with the same index. onRestart applies reply counts that another page left in
 * MyApp, and the options menu opens the profile, settings or login pages or exits.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvivo.adapter.FriendStatusAdapter;
import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.CommonMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendNewStatus extends Activity {
	private ListView lvFriendStatus;// 好友状态列表
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.friend_new_status);

		// 将类本身添加到运行界面环境的集合中
		ApplicationManager.runningContexts.add(FriendNewStatus.this);

		// InstanceView must run first because LoadListView reads lvFriendStatus.
		InstanceView();
		InitView();
	}

	// 实例化界面控件
	private void InstanceView() {
		lvFriendStatus = (ListView) this
				.findViewById(R.friend_new_status_id.lvFriendStatus);
	}

	// --初始化控件
	private void InitView() {
		String arg = getIntent().getStringExtra("data");
		LoadListView(arg);
	}

	// 加载好友状态
	private void LoadListView(String arg) {
		List<Map<String, Object>> InitData = new ArrayList<Map<String, Object>>();
		// The adapter starts with an empty list and is attached before any rows exist; AddListItem
		// reaches that list through getAdapter().getAdapterData(), so rows can only be added after
		// setAdapter.
		FriendStatusAdapter adapter = new FriendStatusAdapter(
				FriendNewStatus.this, getLayoutInflater(), InitData,
				getApplication());
		// 为listview设置适配器
		lvFriendStatus.setAdapter(adapter);

		// Records are separated by ';' and fields by '&'. For example,
		// "5&Amy&ab12&Hello&today&2&9" gives commentId 5, petName Amy, photoUUID ab12, moodComment
		// Hello, date today, replyCount 2 and register_userId 9. Records with fewer than seven
		// fields are skipped, and any extra fields are ignored.
		String Datas[] = arg.split(";");// 拆分好友新动态

		// i is the record's position in Datas and is passed on as the index the loader uses to
		// find its row.
		for (int i = 0; i <= Datas.length - 1; i++) {
			String item[] = Datas[i].split("&");
			if (item.length >= 7) {
				AddListItem(i, item[0], item[1], item[2], item[3], item[4],
						item[5], item[6]);
			}
		}
	}

	// 加载每一条好友动态信息--每条动态信息为一个hashmap
	private void AddListItem(int index, String commentId, String petName,
			String photoUUID, String moodComment, String date,
			String replyCount, String register_userId) {
		// photoUUID is not stored in the row; it is only used to start the loader below.
		Map<String, Object> hashmap = new HashMap<String, Object>();
		hashmap.put("commentId", commentId);
		hashmap.put("petName", petName);
		hashmap.put("moodComment", moodComment);
		hashmap.put("date", date);
		hashmap.put("replyCount", replyCount);
		hashmap.put("register_userId", register_userId);

		// 建立一张默认人物图片
		Bitmap bm = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.d);
		// Each row gets its own decoded copy of the default picture, which stays in place until
		// the loader replaces it.
		hashmap.put("photo", bm);

		// 将所有的好友信息进行设置更新
		((FriendStatusAdapter) lvFriendStatus.getAdapter()).getAdapterData()
				.add(hashmap);
		((FriendStatusAdapter) lvFriendStatus.getAdapter())
				.notifyDataSetChanged();

		// The literal string "null" means the record has no photo, so the row keeps the default
		// picture.
		if (!photoUUID.equals("null")) {
			// 异步加载人物图片
			AsyncLoader async_person = new AsyncLoader();
			// The index travels as a String because every AsyncTask parameter here is a String.
			async_person.execute(String.valueOf(index), photoUUID);
		}
	}

	// 异步线程加载类-用于加载所有的好友动态信息的人物图片
	class AsyncLoader extends AsyncTask<String, Integer, Bitmap> {
		/**
		 * This stays -1 if loading throws before params[0] is parsed; onPostExecute then changes
		 * no row and only refreshes the list.
		 */
		private int index = -1;

		/**
		 * Runs off the UI thread: it loads the photo for params[1] for the row at index
		 * params[0]; onPostExecute stores it under "photo" in that row.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bm = null;
			try {
				bm = CommonMethod.LoadImageFromDistance(
						FriendNewStatus.this, params[1]);
				index = Integer.parseInt(params[0]);
			} catch (final Exception ex) {
				// A Toast needs the UI thread; this runs on a worker.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(FriendNewStatus.this, ex.getMessage(),
								Toast.LENGTH_LONG).show();
					}
				});
			}

			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			// The row is looked up by the index passed at execute time, and whatever bitmap came
			// back is stored under "photo".
			if (index >= 0) {
				((Map) ((FriendStatusAdapter) lvFriendStatus.getAdapter())
						.getAdapterData().get(index)).put("photo", bm);
			}
			((FriendStatusAdapter) lvFriendStatus.getAdapter())
					.notifyDataSetChanged();

			super.onPostExecute(bm);
		}
	}

	// 返回首页
	public void BackToIndex(View v) {
		this.finish();
	}

	// 再次进入该页面
	public void onRestart() {
		super.onRestart();
		// When returning from another page, MyApp.actionIndex names the row and successCount holds
		// the number of replies added there. -1 or 0 means there is nothing to apply, and both are
		// reset so the update is applied only once.
		if (((MyApp) getApplication()).actionIndex != -1 && ((MyApp)getApplication()).successCount > 0) {
			Map row = (Map) ((FriendStatusAdapter) lvFriendStatus.getAdapter())
					.getAdapterData().get(((MyApp) getApplication()).actionIndex);
			// replyCount starts as the String from the record and becomes an Integer after the
			// first update; toString followed by parseInt handles both forms. For example, "2"
			// plus a successCount of 3 stores 5.
			row.put("replyCount", Integer.parseInt(row.get("replyCount").toString())
					+ ((MyApp) getApplication()).successCount);
			((FriendStatusAdapter) lvFriendStatus.getAdapter())
					.notifyDataSetChanged();
			((MyApp) getApplication()).actionIndex = -1;
			((MyApp) getApplication()).successCount = 0;
		}
		
	}
	// =====================================================================================
	// 以下为菜单操作设置
	// =====================================================================================

	// 添加菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// 未成功登录之前不能进行修改个人资料操作
		if (((MyApp) this.getApplication()).getLoginUser().getUserId() > 0) {
			// Menu.FIRST is 1, so the four items have ids 1 to 4, which onOptionsItemSelected
			// matches. The profile item is only added when the logged-in user id is above 0.
			menu.add(Menu.NONE, Menu.FIRST, 0, "个人资料").setIcon(
					getResources().getDrawable(R.drawable.own));
		}

		menu.add(Menu.NONE, Menu.FIRST + 1, 0, "系统设置").setIcon(
				getResources().getDrawable(R.drawable.system_set));
		menu.add(Menu.NONE, Menu.FIRST + 2, 0, "切换账号").setIcon(
				getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(Menu.NONE, Menu.FIRST + 3, 0, "退出程序").setIcon(
				getResources().getDrawable(R.drawable.exit_system));

		return super.onCreateOptionsMenu(menu);
	}

	// 添加菜单具体实现
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// 修改个人资料
		case Menu.FIRST:
			((MyApp) this.getApplication()).setViewUser(null);// 登录用户的个人资料
			final ProgressDialog dialog_own = ProgressDialog.show(
					FriendNewStatus.this, "", "正在加载个人资料...");
			dialog_own.show();
			// The worker thread starts the page and then dismisses the dialog once startActivity
			// returns.
			new Thread() {
				public void run() {// 启动页面
					startActivity(new Intent(FriendNewStatus.this,
							PersonPage.class));
					dialog_own.dismiss();
				}
			}.start();

			break;
		// 系统设置
		case Menu.FIRST + 1:
			final ProgressDialog s_dialog = ProgressDialog
					.show(FriendNewStatus.this, "", "正在进入系统设置页面...");
			s_dialog.show();
			new Thread() {
				public void run() {
					startActivity(new Intent(FriendNewStatus.this,
							SystemSetManager.class));
					s_dialog.dismiss();
				}
			}.start();
			break;
		// 切换账号
		case Menu.FIRST + 2:
			final ProgressDialog p_dialog = ProgressDialog
					.show(FriendNewStatus.this, "", "正在切换账号重新登录...");
			p_dialog.show();
			new Thread() {
				public void run() {
					// The Login page is started before the listener is removed and ExitSystem is
					// called, and this page finishes last.
					startActivity(new Intent(FriendNewStatus.this, Login.class));
					ApplicationManager.RemoveListener();
					ApplicationManager.ExitSystem();
					p_dialog.dismiss();
					// 结束当前页面
					FriendNewStatus.this.finish();
				}
			}.start();
			break;
		// 退出程序
		case Menu.FIRST + 3:
			new AlertDialog.Builder(this)
					.setTitle("退出提示")
					.setMessage("确定要退出应用程序?")
					.setPositiveButton("退出程序",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialoginterface,
										int i) {
									// If either call throws, only this page is finished.
									try {
										ApplicationManager.RemoveListener();
										ApplicationManager.ExitSystem();
									} catch (Exception ex) {
										FriendNewStatus.this.finish();
									}
								}
							}).setNegativeButton("继续使用", null).show();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
