/*
 * Shows three check boxes for sound, vibration and light alerts on new messages, bound straight to
 * static flags in CommonHelper. InitView copies the flags into the boxes, and each click writes
 * the box's new state back at once, so other code reading those flags sees the change with no save
 * step. The screen registers itself in ApplicationManager.runningContexts on create and removes
 * itself on destroy, and offers the same four-item options menu as the app's other screens.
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
import android.widget.CheckBox;

import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.CommonHelper;

/**
 * 新消息的通知方式设置界面
 */
public class NewMessageNotifySet extends Activity {
	// 有没有声音、震动、灯光通知
	private CheckBox ckbVoice;
	private CheckBox ckbShake;
	private CheckBox ckbLight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_message_set);
		// 将Activity添加到正在运行的Activity集合中
		ApplicationManager.runningContexts.add(this);
		
		// 第一步：实例化控件
		InstanceView();
		// 第二步：给控件提供初始化数据
		InitView();
		// 第三步：给控件设置事件响应
		SetViewListener();
	}

	/**
	 * 实例化控件
	 */
	private void InstanceView() {
		// Runs before InitView, which needs these references.
		ckbVoice = (CheckBox) findViewById(R.new_message_id.ckbVoice);
		ckbShake = (CheckBox) findViewById(R.new_message_id.ckbShake);
		ckbLight = (CheckBox) findViewById(R.new_message_id.ckbLight);

	}

	/**
	 * 给控件提供初始化数据
	 */
	private void InitView() {
		//从CommonHelper中获取当前通知方式的设置
		ckbVoice.setChecked(CommonHelper.isVoiceNotify);
		// The boxes start from whatever the shared flags hold now, not from saved settings read
		// here.
		ckbShake.setChecked(CommonHelper.isShakeNotify);
		ckbLight.setChecked(CommonHelper.isLightNotify);

	}

	/**
	 * 给控件设置事件响应
	 */
	private void SetViewListener() {
		// 声音设置事件响应
		ckbVoice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A CheckBox has already toggled when its click listener runs, so isChecked gives
				// the new state.
				CommonHelper.isVoiceNotify = ckbVoice.isChecked();
			}
		});
		// 震动设置事件响应
		ckbShake.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                CommonHelper.isShakeNotify = ckbShake.isChecked();
			}
		});
		// 灯光设置事件响应
		ckbLight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                CommonHelper.isLightNotify = ckbLight.isChecked();
			}
		});
	}

	/**
	 * 返回上一界面
	 */
	public void GoBack(View v) {
		finish();//从当前Activity返回
	}

	@Override
	public void onDestroy() {
		// Undoes the registration made in onCreate, so the shared list drops this screen once it
		// is destroyed.
		ApplicationManager.runningContexts.remove(this);
		super.onDestroy();
	}

	/**
	 * 加载选项菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only a logged-in user with a positive id gets the profile entry, id 1.
		if (((MyApp) getApplication()).getLoginUser().getUserId() > 0) {
			MenuItem ownMenu = menu.add(0, 1, 0, "个人资料");
			ownMenu.setIcon(getResources().getDrawable(R.drawable.own));
		}
		MenuItem setMenu = menu.add(0, 2, 0, "系统设置");
		setMenu.setIcon(getResources().getDrawable(R.drawable.system_set));
		MenuItem loginMenu = menu.add(0, 3, 0, "切换账号");
		loginMenu.setIcon(getResources().getDrawable(
				R.drawable.switch_user_login));
		MenuItem exitMenu = menu.add(0, 4, 0, "退出程序");
		exitMenu.setIcon(getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 选项菜单点击事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			((MyApp) getApplication()).setViewUser(null);
			final ProgressDialog dialog = ProgressDialog.show(
					NewMessageNotifySet.this, "", "正在加载个人资料...");
			dialog.show();
			new Thread() {
				public void run() {
					Intent person = new Intent(NewMessageNotifySet.this,
							PersonPage.class);
					NewMessageNotifySet.this.startActivity(person);
					dialog.dismiss();
				}
			}.start();
			break;
		case 2:
			final ProgressDialog s_dialog = ProgressDialog.show(
					NewMessageNotifySet.this, "", "正在进入系统设置页面...");
			s_dialog.show();
			new Thread() {
				public void run() {
					Intent setuser = new Intent(NewMessageNotifySet.this,
							SystemSetManager.class);
					NewMessageNotifySet.this.startActivity(setuser);
					s_dialog.dismiss();
				}
			}.start();
			break;
		case 3:
			final ProgressDialog p_dialog = ProgressDialog.show(
					NewMessageNotifySet.this, "", "正在切换账号重新登录...");
			p_dialog.show();
			new Thread() {
				public void run() {
					Intent login = new Intent(NewMessageNotifySet.this,
							Login.class);
					NewMessageNotifySet.this.startActivity(login);
					// The login screen is started first, then listeners are removed and ExitSystem
					// runs before this screen finishes.
					ApplicationManager.RemoveListener();
					ApplicationManager.ExitSystem();
					p_dialog.dismiss();
					NewMessageNotifySet.this.finish();
				}
			}.start();
			break;
		case 4:
			new AlertDialog.Builder(NewMessageNotifySet.this).setTitle("退出提示")
					.setMessage("确定要退出应用程序?")
					.setPositiveButton("退出程序",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										ApplicationManager.RemoveListener();
										ApplicationManager.ExitSystem();
									} catch (Exception e) {
										// If shutting down throws, only this screen is closed.
										NewMessageNotifySet.this.finish();
									}

								}
							}).setNegativeButton("继续使用", null).show();
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
