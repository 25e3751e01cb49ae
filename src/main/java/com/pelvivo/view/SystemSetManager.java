/*
 * Settings screen whose buttons open password change, system location and wireless settings, and
 * message-notification settings. It stays registered in ApplicationManager.runningContexts from
 * onCreate until onDestroy. Actions tied to the account are offered only when the login user's id
 * is above 0. Its options menu offers the profile, this settings page, account switching and exit.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.CommonMethod;

public class SystemSetManager extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_set_manager);
		// Paired with the removal in onDestroy, so the list only holds live instances of this
		// screen.
		ApplicationManager.runningContexts.add(this); // 将当前活动主窗体添加到堆栈下

	}

	/**
	 * 修改系统登录密码
	 * 
	 * @param v
	 */
	public void ModifyLoginPwd(View v) {
		MyApp app = (MyApp) getApplication();
		// Expects a non-null login user; an id above 0 counts as logged in, otherwise CommonMethod
		// shows its dialog instead.
		if (app.getLoginUser().getUserId() > 0) {
			startActivity(new Intent(this, ModifyUserLoginPwd.class));
		} else {
			CommonMethod cm = new CommonMethod();
			cm.ShowDialog(this, getLayoutInflater(), this);
		}

	}

	public void SetGPS(View v) {
		Intent intent = new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);
	}

	public void SetNetLink(View v) {
		Intent intent = new Intent(
				android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		// The wireless settings screen is started as a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SystemSetManager.this.startActivity(intent);
	}

	/**
	 * 设置留言页面提示
	 * 
	 * @param v
	 */
	public void LeaveWordNotify(View v) {
		startActivity(new Intent(this, NewMessageNotifySet.class));
	}

	/**
	 * 返回按钮事件
	 * 
	 * @param v
	 */
	public void GoBack(View v) {
		finish();
	}

	

	@Override
	public void onDestroy() {
		ApplicationManager.runningContexts.remove(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MyApp app = (MyApp) getApplication();
		// The profile entry is added only for a user with a positive id; items 2 to 4 are always
		// present.
		if (app.getLoginUser().getUserId() > 0) {
			menu.add(0, 1, 0, "个人资料").setIcon( // 进入个人资料页面
					getResources().getDrawable(R.drawable.own)); 
		}
		menu.add(0, 2, 0, "系统设置").setIcon(			// 进入系统设置页面
				getResources().getDrawable(R.drawable.system_set));
		menu.add(0, 3, 0, "切换账号").setIcon(			//重新登录
				getResources().getDrawable(R.drawable.switch_user_login)); 
		menu.add(0, 4, 0, "退出程序").setIcon(			//退出整个系统
				getResources().getDrawable(R.drawable.exit_system)); 

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 1:			//进入个人信息界面
			// 清空已绑定当前界面的用户实例
			MyApp app = (MyApp) getApplication();
			// The viewed user is cleared so the profile page starts from the login user's data.
			app.setViewUser(null);
			final ProgressDialog dialog = ProgressDialog.show(
					SystemSetManager.this, "", "正在加载个人资料...");
			// The dialog is dismissed right after the start request returns, not when the profile
			// page has loaded.
			dialog.show();
			new Thread() {
				public void run() {
					startActivity(new Intent(SystemSetManager.this,
							PersonPage.class));
					dialog.dismiss();
				}
			}.start();
			break;
		case 2:			//进入系统设置界面
			final ProgressDialog s_dialog = ProgressDialog.show(
					SystemSetManager.this, "", "正在进入系统设置页面...");
			s_dialog.show();
			new Thread() {
				public void run() {
					startActivity(new Intent(SystemSetManager.this,
							SystemSetManager.class));
					s_dialog.dismiss();
				}
			}.start();
			break;
		case 3: //切换账号之后重新需要登录 之前的实例必须清空
			final ProgressDialog p_dialog = ProgressDialog.show(
					SystemSetManager.this, "", "正在切换账号重新登录...");
			p_dialog.show();
			new Thread() {
				public void run() {
					// Login is started before listeners are removed and ExitSystem runs, and this
					// screen finishes last.
					startActivity(new Intent(SystemSetManager.this, Login.class));
					ApplicationManager.RemoveListener(); // 系统卸载所有侦听服务
					ApplicationManager.ExitSystem(); // 应用程序退出
					p_dialog.dismiss();
					finish();
				}
			}.start();
			break;

		case 4:			//退出系统
			new AlertDialog.Builder(this).setTitle("退出提示")
					.setMessage("确定要退出应用程序?")
					.setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// If removing listeners or exiting throws, only this window is closed.
							try {
								ApplicationManager.RemoveListener(); // 系统卸载所有侦听服务
								ApplicationManager.ExitSystem(); // 应用程序退出
							} catch (Exception ex) {
								finish();// 关闭窗口
							}

						}
					}).setNegativeButton("继续使用", null).show();
			break;
		}

		// Every menu choice, handled or not, also passes through the base implementation's result.
		return super.onOptionsItemSelected(item);
	}
}
