/*
 * Holds the fields of one activity as plain getter/setter pairs, with defaults so an unset
 * instance still has usable values: a placeholder title, a fixed early default date, start 00:00
 * and end 23:59, fee type 2, open flag 1 and coordinates of -1. Dates, times and the head count
 * are kept as text, and the class checks no format, range or ordering between them.
 */
package com.pelvivo.entity;

public class Action {
	//活动ID
	private int actionId = 0;
	//活动标题
	private String actionTitle = "聚好活动";
	//活动类别ID
	private int actClassId = 0;
	//活动类型ID
	private int actTypeId = 0;	
	//活动开始日期
	private String actStartDate = "1971-01-01";
	//活动开始时间
	private String actStartTime = "00:00";
	//活动结束日期
	private String actEndDate = "1971-01-01";
	//活动结束时间
	private String actEndTime = "23:59";	
	//活动活动最后报名日期
	private String actLastAppDate = "1971-01-01";
	//活动活动最后报名时间
	private String actLastAppTime = "00:00";	
	//地址省
	private String actProvince = "";
	//地址市
	private String actCity = "";
	//地址区
	private String actDistrict = "";
	//地址街道
	private String actStreet = "";
	//详细地址
	private String actDetailAddr;
	//活动介绍
	private String actIntroduce = "";		
	//费用类型ID
	private int feeTypeId = 2;
	//活动费用介绍
	private String actFeeIntroduce = " ";
	//活动人数限制
	private String limitCount = "";
	//是否公开
	private int isOpen = 1;
	//联系电话
	private String contactMobile = "";
	//活动纬度
	private double	actLati=-1;
	//活动经度
	private double	actLongi=-1;
	
	//设置活动ID
	public void setActionId(int actId) {
		// The id defaults to 0 and keeps that value until a caller sets one; this class gives 0 no
		// special meaning.
		this.actionId = actId;
	}	
	//获取活动ID
	public int getActionId() {
		return this.actionId;
	}		
	//设置活动标题
	public void setActionTitle(String actTitle) {
		this.actionTitle = actTitle;
	}	
	//获取活动标题
	public String getActionTitle() {
		return this.actionTitle;
	}
	//设置活动类别ID
	public void setActClassId(int actionClassId) {
		this.actClassId = actionClassId;
	}	
	//获取活动类别ID
	public int getActClassId() {
		return this.actClassId;
	}			
	//设置活动活动类型ID
	public void setActTypeId(int actionTypeId) {
		this.actTypeId = actionTypeId;
	}	
	//获取活动类型ID
	public int getActTypeId() {
		return this.actTypeId;
	}		
	//设置活动开始日期
	public void setActStartDate(String startDate) {
		// Any string is accepted; nothing compares the start date with the end or last-application
		// dates, so an end before the start is kept as given.
		this.actStartDate = startDate;
	}	
	//获取活动开始日期
	public String getActStartDate() {
		return this.actStartDate;
	}	
	//设置活动开始时间
	public void setActStartTime(String startTime) {
		// Times are stored as text; the start default 00:00 and end default 23:59 span a full day
		// when a caller sets only dates.
		this.actStartTime = startTime;
	}	
	//获取活动开始时间
	public String getActStartTime() {
		return this.actStartTime;
	}		
	//设置活动结束日期
	public void setActEndDate(String endDate) {
		this.actEndDate = endDate;
	}	
	//获取活动结束日期
	public String getActEndDate() {
		return this.actEndDate;
	}	
	//设置活动结束时间
	public void setActEndTime(String endTime) {
		this.actEndTime = endTime;
	}	
	//获取活动结束时间
	public String getActEndTime() {
		return this.actEndTime;
	}			
	//设置活动最后报名日期
	public void setActLastAppDate(String lastAppDate) {
		this.actLastAppDate = lastAppDate;
	}	
	//获取活动最后报名日期
	public String getActLastAppDate() {
		return this.actLastAppDate;
	}		
	//设置活动最后报名时间
	public void setActLastAppTime(String lastAppTime) {
		this.actLastAppTime = lastAppTime;
	}	
	//获取活动最后报名时间
	public String getActLastAppTime() {
		return this.actLastAppTime;
	}		
	//设置活动地址省
	public void setActProvince(String province) {
		// Province, city, district and street are separate strings defaulting to empty, while
		// actDetailAddr has no default and stays null until setActDetailAddr is called.
		this.actProvince = province;
	}	
	//获取活动地址省
	public String getActProvince() {
		return this.actProvince;
	}		
	//设置活动地址市
	public void setActCity(String city) {
		this.actCity = city;
	}	
	//获取活动地址市
	public String getActCity() {
		return this.actCity;
	}		
	//设置活动地址区
	public void setActDistrict(String district) {
		this.actDistrict = district;
	}	
	//获取活动地址区
	public String getActDistrict() {
		return this.actDistrict;
	}		
	//设置活动地址街道
	public void setActStreet(String street) {
		this.actStreet = street;
	}	
	//获取活动地址街道
	public String getActStreet() {
		return this.actStreet;
	}			
	//设置活动介绍
	public void setActIntroduce(String introduce) {
		this.actIntroduce = introduce;
	}	
	//获取活动介绍
	public String getActIntroduce() {
		return this.actIntroduce;
	}			
	//设置活动费用类型ID
	public void setFeeTypeId(int typeId) {
		// Fee type starts at 2 rather than 0, so an Action built without setting it reports 2.
		this.feeTypeId = typeId;
	}	
	//获取活动费用类型ID
	public int getFeeTypeId() {
		return this.feeTypeId;
	}				
	//设置活动费用介绍
	public void setActFeeIntroduce(String introduce) {
		this.actFeeIntroduce = introduce;
	}	
	//获取活动费用介绍
	public String getActFeeIntroduce() {
		return this.actFeeIntroduce;
	}						
	//设置活动人数限制
	public void setLimitCount(String count) {
		// The head-count limit is a string defaulting to empty; callers must parse it themselves
		// if they need a number.
		this.limitCount = count;
	}	
	//获取活动人数限制
	public String getLimitCount() {
		return this.limitCount;
	}		
	//设置是否公开
	public void setIsOpen(int isPublic) {
		// Stored as an int with default 1; any value is accepted, not just 0 and 1.
		this.isOpen = isPublic;
	}	
	//获取是否公开
	public int getIsOpen() {
		return this.isOpen;
	}		
	//设置联系电话
	public void setContactMobile(String mobile) {
		this.contactMobile = mobile;
	}	
	//获取联系电话
	public String getContactMobile() {
		return this.contactMobile;
	}	
	//设置活动纬度
	public void setActLati(double latitude){
		// Both coordinates start at -1 and are stored exactly as passed, with no range check.
		actLati = latitude;
	}
	//设置活动经度
	public void setActLongi(double longitude){
		actLongi = longitude;
	}
	//获取活动纬度
	public double getActLati(){
		return actLati;
	}
	//获取活动经度
	public double getActLongi(){
		return actLongi;
	}
	
	//设置活动地址
	public void setActDetailAddr(String detailAddr){
		this.actDetailAddr = detailAddr;
	}
	//获取活动地址
	public String getActDetailAddr(){
		// Returns null, not an empty string, when no detail address has been set, unlike the other
		// address getters.
		return actDetailAddr;
	}
}
