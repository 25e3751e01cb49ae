/*
 * Edits the detail fields of the activity held in the shared CommonHelper.action: InitView fills
 * the form from that object, and three save paths write the form back to it after
 * ValidateUserInput passes. The three paths are the Save button (SaveActDetail), the "保存" button
 * in the dialog from GoBackToCreateAct, and the same dialog shown for the hardware Back key. On
 * success each path sets CommonHelper.hasActDetail to true and finishes. If validation fails, it
 * sets the flag to false and the screen stays open.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.pelvivo.tool.CommonHelper;

//活动说明
public class ActDetail extends Activity {
	
	/**
	 * These view references are bound once in LoadView, then read by InitView, the validator and
	 * all three save paths.
	 */
	private EditText etActDes;
	private EditText etMaxAmount;
	private EditText etMobileNum;
	private EditText etFeeDes;
	private CheckBox cbPublic;
	private RadioGroup rbtnGroups;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_detail);
		
		// LoadView must run before InitView, because InitView writes into the fields that LoadView
		// assigns.
		LoadView();
		InitView();
	}
	
	private void LoadView(){
		// Gives initial focus to the title view, so no edit field starts focused.
		findViewById(R.create_acitiviy.tvDetailTitle).requestFocus();
		etActDes = (EditText)findViewById(R.create_acitiviy.etActivityDes);
		etMaxAmount = (EditText)findViewById(R.create_acitiviy.etActivityMaxAmount);
		etMobileNum = (EditText)findViewById(R.create_acitiviy.etMobileNum);
		etFeeDes = (EditText)findViewById(R.create_acitiviy.etFeeDes);
		cbPublic = (CheckBox)findViewById(R.create_acitiviy.cbIsPublic);
		rbtnGroups = (RadioGroup)findViewById(R.create_acitiviy.rbtnGroups);
	}

	private void InitView(){				

		// Every widget is filled from CommonHelper.action, so that object must be set before this
		// screen opens.
		etActDes.setText(CommonHelper.action.getActIntroduce());
		
		// Fee type ids 0, 1 and 2 map to the three radio buttons. Any other id leaves the radios
		// in their layout state.
		switch(CommonHelper.action.getFeeTypeId()){
			case 0:
				((RadioButton)findViewById(R.create_acitiviy.rbtnFree)).setChecked(true);
				((RadioButton)findViewById(R.create_acitiviy.rbtnFemaleFree)).setChecked(false);
				((RadioButton)findViewById(R.create_acitiviy.rbtnPersonPay)).setChecked(false);
				break;
			case 1:
				((RadioButton)findViewById(R.create_acitiviy.rbtnFree)).setChecked(false);
				((RadioButton)findViewById(R.create_acitiviy.rbtnFemaleFree)).setChecked(true);
				((RadioButton)findViewById(R.create_acitiviy.rbtnPersonPay)).setChecked(false);
				break;
			case 2:
				((RadioButton)findViewById(R.create_acitiviy.rbtnFree)).setChecked(false);
				((RadioButton)findViewById(R.create_acitiviy.rbtnFemaleFree)).setChecked(false);
				((RadioButton)findViewById(R.create_acitiviy.rbtnPersonPay)).setChecked(true);
				break;
		}
		
		// The text "null" is the sentinel the save paths store for a blank fee description. For
		// example, saving an empty field stores "null", and reopening the screen shows an empty
		// field again.
		if(CommonHelper.action.getActFeeIntroduce().equals("null")){
			etFeeDes.setText("");
		}else{
			etFeeDes.setText(CommonHelper.action.getActFeeIntroduce().trim());
		}
	
		// "0" is what the save paths store for a blank maximum, so it is shown as an empty field
		// rather than as 0.
		if(CommonHelper.action.getLimitCount().equals("0")){
			etMaxAmount.setText("");
		}else{
			etMaxAmount.setText(CommonHelper.action.getLimitCount());
		}
		
		// Only the value 1 checks the box; every other value leaves it unchecked.
		cbPublic.setChecked(CommonHelper.action.getIsOpen() == 1 ? true : false);
		
		etMobileNum.setText(CommonHelper.action.getContactMobile());
	}
	
	/**
	 * The checks run in order, and only the first failure shows a toast. The description must be
	 * non-blank after trimming. The length limits use the untrimmed text, so 98 characters plus
	 * three trailing spaces (101) fail. The maximum amount is not checked here.
	 */
	private boolean ValidateUserInput(){
		boolean isTrue = false;
		if(etActDes.getText().toString().trim().length() <= 0){
			Toast.makeText(ActDetail.this, "为了能让更多的好友关注你的活动，请输入活动详情描述", Toast.LENGTH_LONG).show();
		}else if(etActDes.getText().toString().length() > 100){
			Toast.makeText(ActDetail.this, "活动描述不能超过100个字符", Toast.LENGTH_SHORT).show();
		}else if(etFeeDes.getText().toString().length() > 100){
			Toast.makeText(ActDetail.this, "费用描述不能超过100个字符", Toast.LENGTH_SHORT).show();
		}else if(etMobileNum.getText().toString().trim().length()<=0){
			Toast.makeText(ActDetail.this, "请填写活动联系电话", Toast.LENGTH_SHORT).show();
		}else{
			isTrue = true;
		}
		
		return isTrue;
	}
	
	/**
	 * Leaves at once only when all four text fields are blank after trimming. The checkbox and the
	 * radio choice never trigger the dialog.
	 */
	public void GoBackToCreateAct(View view){

		
		if((etMaxAmount.getText().toString().trim().length()<=0&&etActDes.getText().toString().trim().length()<=0
				&&etFeeDes.getText().toString().trim().length()<=0&&etMobileNum.getText().toString().trim().length()<=0)){
			this.finish();
		}else{
			// "确定" discards the edits. "保存" runs the same save steps as SaveActDetail.
			new AlertDialog.Builder(ActDetail.this).setTitle("提示").setMessage("活动说明尚未保存，确定不保存活动说明资料?")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActDetail.this.finish();
				
				}
			}).setNegativeButton("保存", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// AlertDialog buttons dismiss the dialog when clicked, so on failure the toast
					// shows and the user stays on the form without the dialog.
					if(ValidateUserInput()){
						
						try {
							// Straight apostrophes become typographic ones and ampersands are
							// removed before trimming. For example, "Tom's & Jerry" becomes "Tom’s
							// Jerry", with two spaces left inside.
							String des = etActDes.getText().toString().replace("\'", "’").replace("&", "").trim();
							CommonHelper.action.setActIntroduce(des);
						} catch (Exception e) {
							Toast.makeText(ActDetail.this, e.getMessage(), Toast.LENGTH_LONG).show();
						}
						
						int feeId = 0;
						
						// With no button checked the group reports -1, which matches no case, so
						// feeId stays 0 (free).
						switch(rbtnGroups.getCheckedRadioButtonId()){
							case R.create_acitiviy.rbtnFree:
								feeId = 0;
								break;
							case R.create_acitiviy.rbtnFemaleFree:
								feeId = 1;
								break;
							case R.create_acitiviy.rbtnPersonPay:
								feeId = 2;
								break;
						}
						
						CommonHelper.action.setFeeTypeId(feeId);
						
						String feeDes = etFeeDes.getText().toString().replace("\'", "’").replace("&", "").trim();
						// A blank fee description is stored as "null", which InitView turns back
						// into an empty field.
						if(feeDes.length() <= 0 ){
							feeDes = "null";
						}
						
						CommonHelper.action.setActFeeIntroduce(feeDes);
						
						// A blank maximum is stored as "0". Any other text is stored trimmed,
						// exactly as typed.
						if(etMaxAmount.getText().toString().trim().length() <= 0){
							CommonHelper.action.setLimitCount("0");
						}else{
							CommonHelper.action.setLimitCount(etMaxAmount.getText().toString().trim());
						}
						
						CommonHelper.action.setIsOpen(cbPublic.isChecked() ? 1 : 0);
						
						CommonHelper.action.setContactMobile(etMobileNum.getText().toString().trim());
						
						// The flag is set only after every field has been copied into
						// CommonHelper.action.
						CommonHelper.hasActDetail = true;
						
						ActDetail.this.finish();
					}else{
						CommonHelper.hasActDetail = false;
					}
				}
			}).show();
		}
	}
	
	//当点击系统回退时的提示
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than Back go to the default handling, and their result is returned unchanged.
		if(keyCode != KeyEvent.KEYCODE_BACK){
			return super.onKeyDown(keyCode, event);
		}
	        //是否响应Touch按键消息
	        boolean isHandler = true;
	        // Unlike GoBackToCreateAct, Back always shows the dialog, even when every field is
	        // empty.
	        if(keyCode==KeyEvent.KEYCODE_BACK){
	            isHandler=false;
	            new AlertDialog.Builder(ActDetail.this).setTitle("提示").setMessage("活动说明尚未保存，确定不保存活动说明资料?")
	            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActDetail.this.finish();
					}
				}).setNegativeButton("保存", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// This body repeats the save steps in GoBackToCreateAct and
							// SaveActDetail, so a change to how fields are stored must be made in
							// all three places.
							if(ValidateUserInput()){
								
								try {
									String des = etActDes.getText().toString().replace("\'", "’").replace("&", "").trim();
									CommonHelper.action.setActIntroduce(des);
								} catch (Exception e) {
									Toast.makeText(ActDetail.this, e.getMessage(), Toast.LENGTH_LONG).show();
								}
								
								int feeId = 0;
								
								switch(rbtnGroups.getCheckedRadioButtonId()){
									case R.create_acitiviy.rbtnFree:
										feeId = 0;
										break;
									case R.create_acitiviy.rbtnFemaleFree:
										feeId = 1;
										break;
									case R.create_acitiviy.rbtnPersonPay:
										feeId = 2;
										break;
								}
								
								CommonHelper.action.setFeeTypeId(feeId);
								
								String feeDes = etFeeDes.getText().toString().replace("\'", "’").replace("&", "").trim();
								if(feeDes.length() <= 0 ){
									feeDes = "null";
								}
								
								CommonHelper.action.setActFeeIntroduce(feeDes);
								
								if(etMaxAmount.getText().toString().trim().length() <= 0){
									CommonHelper.action.setLimitCount("0");
								}else{
									CommonHelper.action.setLimitCount(etMaxAmount.getText().toString().trim());
								}
								
								CommonHelper.action.setIsOpen(cbPublic.isChecked() ? 1 : 0);
								
								CommonHelper.action.setContactMobile(etMobileNum.getText().toString().trim());
								
								CommonHelper.hasActDetail = true;
								
								ActDetail.this.finish();
							}else{
								CommonHelper.hasActDetail = false;
							}
					}
				}).show();
	            
	        }
	        // Only Back reaches here; every other key returned super's result above.
	        return isHandler;
	}
	
	/**
	 * Saves straight away with no confirmation dialog, using the same validation and field
	 * conversions as the dialog paths.
	 */
	public void SaveActDetail(View view){
		if(ValidateUserInput()){
			
			try {
				String des = etActDes.getText().toString().replace("\'", "’").replace("&", "").trim();
				CommonHelper.action.setActIntroduce(des);
			} catch (Exception e) {
				Toast.makeText(ActDetail.this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
			
			int feeId = 0;
			
			switch(rbtnGroups.getCheckedRadioButtonId()){
				case R.create_acitiviy.rbtnFree:
					feeId = 0;
					break;
				case R.create_acitiviy.rbtnFemaleFree:
					feeId = 1;
					break;
				case R.create_acitiviy.rbtnPersonPay:
					feeId = 2;
					break;
			}
			
			CommonHelper.action.setFeeTypeId(feeId);
			
			String feeDes = etFeeDes.getText().toString().replace("\'", "’").replace("&", "").trim();
			if(feeDes.length() <= 0 ){
				feeDes = "null";
			}
			
			CommonHelper.action.setActFeeIntroduce(feeDes);
			
			// The empty-to-"0" rule here must match the check in InitView, or a blank limit would
			// show as 0 on the next visit.
			if(etMaxAmount.getText().toString().trim().length() <= 0){
				CommonHelper.action.setLimitCount("0");
			}else{
				CommonHelper.action.setLimitCount(etMaxAmount.getText().toString().trim());
			}
			
			CommonHelper.action.setIsOpen(cbPublic.isChecked() ? 1 : 0);
			
			CommonHelper.action.setContactMobile(etMobileNum.getText().toString().trim());
			
			CommonHelper.hasActDetail = true;
			
			ActDetail.this.finish();
		}else{
			// Clearing the flag on failure means a failed save attempt also resets any earlier
			// successful save.
			CommonHelper.hasActDetail = false;
		}
	}
	
	/**
	 * Holds no resources of its own, so it only calls the superclass.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		
	}

}
