/*
 * Shows the profile of the user stored as the fav user on the MyApp application object: photo, pet
 * name with age, a shared-hobby sentence, and the best star and blood-type match texts. onCreate
 * registers the activity in ApplicationManager.runningContexts, binds the views in InstanceView
 * and fills them in InitView, in that order; onDestroy removes the registration. The options menu
 * leads to the personal page, system settings, a re-login, or an exit after confirmation.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.CommonMethod;

public class FavDes extends Activity {

	private ImageView ivPic;
	private TextView tvFavMatch;
	private TextView tvStarMatch;
	private TextView tvFloodMatch;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favdes);
		
		// Registers this activity in the shared runningContexts list; onDestroy removes it again
		// before calling the superclass.
		ApplicationManager.runningContexts.add(this);
		
		// InstanceView must run first, because InitView writes into the fields it fills, and those
		// stay null until then.
		InstanceView();
		InitView();
	}
	
	private void InstanceView(){
		ivPic = (ImageView)findViewById(R.fav_des_id.ivPic);
		tvFavMatch = (TextView)findViewById(R.fav_des_id.tvFavMatch);
		tvStarMatch = (TextView)findViewById(R.fav_des_id.tvStarMatch);
		tvFloodMatch = (TextView)findViewById(R.fav_des_id.tvFloodMatch);
	}
	
	private void InitView(){
		// The photo is fetched from its URL, on a worker thread, only when no bitmap is already held.
		if(((MyApp)(FavDes.this.getApplication())).getFavUser().getPhoto() != null){
			ivPic.setImageBitmap(((MyApp)(FavDes.this.getApplication())).getFavUser().getPhoto());	
		}
		else{
			new Thread(){
				public void run(){
					final Bitmap photo = CommonMethod.LoadImageFromDistance(FavDes.this, ((MyApp)(FavDes.this.getApplication())).getFavUser().getPhotoUrl());
					// Only the UI thread may change views, so the finished bitmap is posted back
					// here instead of being set on the worker thread.
					runOnUiThread(new Runnable(){
						public void run(){
							ivPic.setImageBitmap(photo);
						}
					});
				}
			}.start();
		}
		
		TextView tvPersonInfo = (TextView)findViewById(R.fav_des_id.tvPersonInfo);	
		// A pet name stored as exactly "null" shows empty. The age is appended after a tab.
		String petName = ((MyApp)(FavDes.this.getApplication())).getFavUser().getPetName();
		// Example: pet name Lily and age 23 give Lily, a tab, then 23岁; a pet name of "null"
		// leaves only the tab and the age.
		tvPersonInfo.setText((petName.equals("null") ? "" : petName)
				+ "\t" + ((MyApp)(FavDes.this.getApplication())).getFavUser().getAge() + "岁" );
		
		// When the shared-hobby string is empty, the text the layout gives tvFavMatch is left
		// unchanged.
		if(((MyApp)(FavDes.this.getApplication())).getFavUser().getMatchFavStr().length() > 0){
			tvFavMatch.setText("你们来自同一个城市，有着共同的话题和爱好：" + ((MyApp)(FavDes.this.getApplication())).getFavUser().getMatchFavStr() + "。");
		}
		
		SpannableString sp =new SpannableString("最佳星座匹配：" + ((MyApp)(FavDes.this.getApplication())).getFavUser().getMatchStarDes());
	        // The range 0 to 7 covers exactly the seven-character label prefix, so only the label
	        // is drawn at 28 px in the opaque blue color; the description after it keeps the
	        // default style.
	        sp.setSpan(new AbsoluteSizeSpan(28), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        sp.setSpan(new ForegroundColorSpan(0xFF0162B9), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        // The spannable is built in any case but shown only when a star-match description
	        // exists.
	        if(((MyApp)(FavDes.this.getApplication())).getFavUser().getMatchStarDes().length() > 0){
	        	tvStarMatch.setText(sp);
	        }
	        
	        // Same label styling and empty check as the star match, applied to the blood-type
	        // match text.
	        SpannableString sp1 =new SpannableString("最佳血型匹配：" + ((MyApp)(FavDes.this.getApplication())).getFavUser().getMatchFloodDes());
	        sp1.setSpan(new AbsoluteSizeSpan(28), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        sp1.setSpan(new ForegroundColorSpan(0xFF0162B9), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   
	        if(((MyApp)(FavDes.this.getApplication())).getFavUser().getMatchFloodDes().length() > 0){
	        	tvFloodMatch.setText(sp1);
	        }
	}
	
	/**
	 * Takes a View so it fits the click-handler signature; it only finishes this activity, which
	 * returns to the previous one on the back stack.
	 */
	public void GoBackToFavUserList(View v){
		FavDes.this.finish();
	}
	
	@Override
	public void onDestroy(){
		ApplicationManager.runningContexts.remove(this);
		super.onDestroy();
	}
	
	public boolean onCreateOptionsMenu(Menu menu){
		
		// The personal-data item appears only for a login user with a positive id; ids 1 to 4 are
		// the ones matched in onOptionsItemSelected.
		if(((MyApp)(FavDes.this.getApplication())).getLoginUser().getUserId() > 0){
			menu.add(0, 1, 0, "个人资料").setIcon(FavDes.this.getResources().getDrawable(R.drawable.own));
		}

		menu.add(0, 2, 0, "系统设置").setIcon(FavDes.this.getResources().getDrawable(R.drawable.system_set));
		menu.add(0, 3, 0, "切换账号").setIcon(FavDes.this.getResources().getDrawable(R.drawable.switch_user_login));	
		menu.add(0, 4, 0, "退出程序").setIcon(FavDes.this.getResources().getDrawable(R.drawable.exit_system));
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
		switch(item.getItemId()){
		
			case 1:				
				((MyApp)(FavDes.this.getApplication())).setViewUser(null);
				final ProgressDialog dialog = ProgressDialog.show(FavDes.this, "", "正在加载个人资料...");
				dialog.show();
				
				new Thread(){
					
					@Override
					public void run(){
						
						Intent my_intent = new Intent(FavDes.this, PersonPage.class);
						startActivity(my_intent);
						dialog.dismiss();	
					}
					
				}.start();
				
				break;
			
			case 2:
				final ProgressDialog s_dialog = ProgressDialog.show(FavDes.this, "", "正在进入系统设置页面...");
				s_dialog.show();
				
				new Thread(){			
					public void run(){
						Intent sset_intent = new Intent(FavDes.this, SystemSetManager.class);
						startActivity(sset_intent);
						s_dialog.dismiss();
					}					
				}.start();
				
				break;

			case 3:
				final ProgressDialog p_dialog = ProgressDialog.show(FavDes.this, "", "正在切换账号重新登录...");
				p_dialog.show();
				
				new Thread(){
					@Override
					public void run(){
						Intent intent3 = new Intent(FavDes.this, Login.class);
						startActivity(intent3);
						// Login is started before the listener is removed and ExitSystem runs;
						// this activity then finishes itself.
						ApplicationManager.RemoveListener();
						ApplicationManager.ExitSystem();
						p_dialog.dismiss();
						
						FavDes.this.finish();
					}			
				}.start();

				break;
				
			case 4:
				new AlertDialog.Builder(FavDes.this)
				.setTitle("退出提示").setMessage("确定要退出应用程序?")
				.setPositiveButton("退出程序", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					
						try{
							ApplicationManager.RemoveListener();
							ApplicationManager.ExitSystem();
						}catch(Exception err){
							// If removing the listener or exiting throws, this activity is at
							// least finished.
							FavDes.this.finish();
						}
					}})
				.setNegativeButton("继续使用",null).show();
				
				break;
		}
		
		// Every case falls through to the superclass result instead of returning true.
		return super.onOptionsItemSelected(item);
	}
}
