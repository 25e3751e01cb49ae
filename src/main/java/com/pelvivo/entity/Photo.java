/*
 * Holds one photo's id, file name and upload date, filled through the constructor; the date is
 * kept as text and nothing is parsed.
 */
package com.pelvivo.entity;

public class Photo {
	//相片ID
	private int photoId = 0;
	//文件名称
	private String photoFile = "";
	//文件上传日期
	private String upLoadDate = "";
	/**
	 * A public counter with default 0 that no method here reads or writes; callers set it
	 * directly.
	 */
	public int index = 0;
	
	public Photo(int photo_id, String photo_FileName, String photo_upLoadDate) {
		this.setPhotoId(photo_id);
		this.setPhotoFile(photo_FileName);
		this.setPhotoUpLoadDate(photo_upLoadDate);
	}
	
	//设置相片ID
	public void setPhotoId(int photo_id) {
		this.photoId = photo_id;
	}	
	//获取相片ID
	public int getPhotoId() {
		return this.photoId;
	}	
	//设置文件名称
	public void setPhotoFile(String photo_FileName) {
		this.photoFile = photo_FileName;
	}	
	//获取文件名称
	public String getPhotoFile() {
		return this.photoFile;
	}	
	//设置文件上传时间
	public void setPhotoUpLoadDate(String photo_upLoadDate) {
		this.upLoadDate = photo_upLoadDate;
	}	
	//获取文件上传时间
	public String getPhotoUpLoadDate() {
		return this.upLoadDate;
	}	
}
