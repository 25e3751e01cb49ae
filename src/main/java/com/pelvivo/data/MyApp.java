package com.pelvivo.data;

import android.app.Application;
import android.graphics.Bitmap;

import com.pelvivo.entity.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Process-wide holder shared by activities; fields are plain and unsynchronised, so readers see
 * whatever was last assigned.
 */
public class MyApp extends Application {
	private BaiduLocationManager bLocationManager;
	private User loginUser;		
	private User viewUser=null;
	private User favUser = null;
	//选择类别ID
	public int actionIndex = -1;
	// 选择的chatID或者act ID
	public String selectIds = "";
	//头像暂存文件名称
	public String first_photo_file = "";
	//图片显示缓存
	public Bitmap bitmap = null;	
	//成功次数
	public int successCount = 0;
	//关注的聊天对象
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	//用户注册结果
	public String createResult = "";
	//注册ID
	public String registerId = "";
	
	/**
	 * Sets aside what a screen left here for the screen below it (actionIndex, successCount) while a
	 * screen opened from it runs; returns the kept values for restoreCounts.
	 */
	public int[] putAsideCounts(){
		int[] kept = { actionIndex, successCount };
		actionIndex = -1;
		successCount = 0;
		return kept;
	}
	
	public void restoreCounts(int[] kept){
		if (kept != null) {
			actionIndex = kept[0];
			successCount = kept[1];
		}
	}
	
	public void setLocationManager(BaiduLocationManager mLocationManager){
		bLocationManager=mLocationManager;
	}
	
	public BaiduLocationManager getLocationManager(){
		// Returns null until setLocationManager has been called.
		return this.bLocationManager;
	}	
	
	public void setLoginUser(User user){
		loginUser=user;
	}
	
	public User getLoginUser(){
		return loginUser;
	}	
	
	public void setViewUser(User user){
		viewUser=user;
	}
	
	public User getViewUser(){
		// View and fav users both start as null; callers must check before use.
		return viewUser;
	}	
	
	public void setFavUser(User user){
		favUser=user;
	}
	
	public User getFavUser(){
		return favUser;
	}
	
}
