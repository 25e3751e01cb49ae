/*
 * Holds one user's profile: identity and avatar, contact accounts, three favourite slots, personal
 * details, two sets of place fields and a group of match preferences, all as getter/setter pairs
 * over private fields. Numeric fields default to 0 and text to empty strings, so a fresh User
 * returns null only from getPhoto. No setter validates or cross-checks values.
 */
package com.pelvivo.entity;

import android.graphics.Bitmap;

public class User {
	//用户ID
	private int userId = 0;
	//用户昵称
	private String petName = "";
	//性别
	private String sex = "";
	//个人说明
	private String remark = "";
	//注册日期
	private String registerDate = "";
	//上次登录日期
	private String lastLoginDate = "";
	//头像网络
	private String photoUrl = "";
	//头像
	private Bitmap photo;
	//用户金币
	private int hunterCoin = 0;
	//用户E-Mail
	private String email = "";
	//用户QQ号
	private String QQ = "";
	//用户MSN
	private String MSN = "";
	//用户联系电话
	private String Phone_num = "";
	//用户博客
	private String Blog = "";
	//用户开心网
	private String Kaixin = "";
	//用户人人
	private String RenRen = "";
	//用户手机号
	private String Mobile_num = "";
	//兴趣爱好说明
	private String fav_des1 = "";
	//兴趣爱好ID
	private int fav1Id = 0;
	//兴趣爱好类型ID
	private int fav1TypeId = 0;
	//兴趣爱好说明
	private String fav_des2 = "";
	//兴趣爱好ID
	private int fav2Id = 0;
	//兴趣爱好类型ID
	private int fav2TypeId = 0;
	//兴趣爱好说明
	private String fav_des3 = "";
	//兴趣爱好ID
	private int fav3Id = 0;
	//兴趣爱好类型ID
	private int fav3TypeId = 0;
	//星座
	private int star = 0;
	//血型
	private int blood_type = 0;
	//状态描述
	private String status_des = "";
	//心情ID
	private int moodId = 0;
	//出生年月
	private String birthday = "";
	//目前居住省
	private String curr_province = "";
	//目前居住市
	private String curr_city = "";
	//目前居住区
	private String curr_district = "";
	//出生地省
	private String birthPlace_province = "";
	//出生地市
	private String birthPlace_city = "";
	//出生地区
	private String birthPlace_district = "";	
	//年龄
	private int age = 0;
	//籍贯
	private String birthPlace = "";
	//收入情况
	private int income = 0;
	//住房情况
	private int house_type = 0;
	//购车情况
	private int car_type = 0;
	//职业
	private String occupation = "";
	//身高
	private int height = 0;
	//体重
	private int weight = 0;
	//健身频率
	private int fitness_type = 0;
	//可匹配星座
	private int matchStarId = 0;
	//可匹配星座说明
	private String matchStarDes = "";
	//可匹配拜访
	private int matchFloodId = 0;
	//可匹配拜访说明
	private String matchFloodDes = "";
	//可匹配兴趣字串
	private String matchFavStr = "";	
	
	/**
	 * Leaves all fields at their declared defaults; callers fill the rest through the setters.
	 */
	public User() {						
	}	
	
	/**
	 * Sets only id, nickname, avatar URL and bitmap, going through the setters; a null bitmap is
	 * stored as null and everything else keeps its default.
	 */
	public User(int user_Id, String pet_name, String photo_url, Bitmap photo) {
		this.setUserId(user_Id);
		this.setPetName(pet_name);
		this.setPhotoUrl(photo_url);
		this.setPhoto(photo);
	}
	
	//设置用户ID 
    public void setUserId(int user_Id) {
            this.userId = user_Id;
    }	
	//获取用户ID 
    public int getUserId() {
            return this.userId;
    }
	//设置用户昵称
	public void setPetName(String pet_name) {
		this.petName = pet_name;
	}	
	//获取用户昵称
	public String getPetName() {
		return this.petName;
	}	
	//设置性别
	public void setSex(String sex) {
		// Sex is text here, not an int code like the other profile choices, so any string is
		// stored.
		this.sex = sex;
	}	
	//获取性别
	public String getSex() {
		return this.sex;
	}		
	//设置个人说明
	public void setRemark(String remark) {
		this.remark = remark;
	}	
	//获取个人说明
	public String getRemark() {
		return this.remark;
	}		

	//设置注册日期
	public void setRegisterDate(String regDate) {
		// Register and last-login dates are plain strings with no parsing, defaulting to empty.
		this.registerDate = regDate;
	}	
	//获取注册日期
	public String getRegisterDate() {
		return this.registerDate;
	}	

	//设置上次登录日期
	public void setLastLoginDate(String lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}	
	//获取上次登录日期
	public String getLastLoginDate() {
		return this.lastLoginDate;
	}	
	
	//设置头像URL
	public void setPhotoUrl(String photo_url) {
		// The URL and the bitmap below are independent; setting one does not load or clear the
		// other, so callers keep them in step.
		this.photoUrl = photo_url;
	}	
	//获取头像URL
	public String getPhotoUrl() {
		return this.photoUrl;
	}	
	//设置头像
	public void setPhoto(Bitmap bitmap) {
		// Keeps the Bitmap reference as given, so whoever recycles that bitmap affects this user
		// too.
		this.photo = bitmap;
	}	
	//获取头像
	public Bitmap getPhoto() {
		return this.photo;
	}		
	
	//设置海王币
	public void setHunterCoin(int hunterCoin) {
		// Any int is accepted, including negatives; the class does no arithmetic on the coin
		// count.
		this.hunterCoin = hunterCoin;
	}	
	//获取海王币
	public int getHunterCoin() {
		return this.hunterCoin;
	}	
	
	//设置用户E-Mail
	public void setEmail(String email) {
		// The contact fields from here down to the mobile number are all strings defaulting to
		// empty, with no format check.
		this.email = email;
	}	
	//获取用户E-Mail
	public String getEmail() {
		return this.email;
	}	
	
	//设置QQ号
	public void setQQ(String QQ) {
		this.QQ = QQ;
	}	
	//获取QQ号
	public String getQQ() {
		return this.QQ;
	}		
	
	//设置MSN
	public void setMSN(String msn) {
		MSN = msn;
	}	
	//获取MSN号
	public String getMSN() {
		return MSN;
	}		
	
	//设置公司号码
	public void setPhoneNum(String phoneNum) {
		Phone_num = phoneNum;
	}	
	//获取公司号码
	public String getPhoneNum() {
		return Phone_num;
	}	
	
	//设置博客地址
	public void setBlog(String blogAddr) {
		Blog = blogAddr;
	}	
	//获取博客地址
	public String getBlog() {
		return Blog;
	}			
	
	//设置KaiXin
	public void setKaiXin(String kaixinAcct) {
		// The setter is spelled setKaiXin and the getter getKaixin, so a search for one name
		// misses the other.
		Kaixin = kaixinAcct;
	}	
	//获取Kaixin
	public String getKaixin() {
		return Kaixin;
	}		
	
	//设置RenRen
	public void setRenRen(String renrenAcct) {
		RenRen = renrenAcct;
	}	
	//获取RenRen
	public String getRenRen() {
		return RenRen;
	}			
	
	//设置手机号
	public void setMobileNum(String mobileNum) {
		// Mobile_num is separate from Phone_num; the two setters write different fields.
		Mobile_num = mobileNum;
	}	
	//获取手机号
	public String getMobileNum() {
		return Mobile_num;
	}			
	
	//设置兴趣爱好1说明
	public void setFavDes1(String favDes1) {
		// The three favourite slots each pair a description with an id and a type id; nothing ties
		// the three values in a slot together, so updating one leaves the others as they were.
		fav_des1 = favDes1;
	}	
	//获取兴趣爱好1说明
	public String getFavDes1() {
		return fav_des1;
	}		
	
	//设置兴趣爱好1ID
	public void setFav1Id(int fav1_Id) {
		fav1Id = fav1_Id;
	}	
	//获取兴趣爱好1ID
	public int getFav1Id() {
		return fav1Id;
	}		
	
	//设置兴趣爱好1类别ID
	public void setFav1TypeId(int fav1_typeId) {
		fav1TypeId = fav1_typeId;
	}	
	//获取兴趣爱好1类别ID
	public int getFav1TypeId() {
		return fav1TypeId;
	}		
	
	//设置兴趣爱好2说明
	public void setFavDes2(String favDes2) {
		fav_des2 = favDes2;
	}	
	//获取兴趣爱好2说明
	public String getFavDes2() {
		return fav_des2;
	}		
	
	//设置兴趣爱好2ID
	public void setFav2Id(int fav2_Id) {
		fav2Id = fav2_Id;
	}	
	//获取兴趣爱好2ID
	public int getFav2Id() {
		return fav2Id;
	}		
	
	//设置兴趣爱好2类别ID
	public void setFav2TypeId(int fav2_typeId) {
		fav2TypeId = fav2_typeId;
	}	
	//获取兴趣爱好2类别ID
	public int getFav2TypeId() {
		return fav2TypeId;
	}		
	
	//设置兴趣爱好3说明
	public void setFavDes3(String favDes3) {
		fav_des3 = favDes3;
	}	
	//获取兴趣爱好3说明
	public String getFavDes3() {
		return fav_des3;
	}		
	
	//设置兴趣爱好3ID
	public void setFav3Id(int fav3_Id) {
		fav3Id = fav3_Id;
	}	
	//获取兴趣爱好3ID
	public int getFav3Id() {
		return fav3Id;
	}		
	
	//设置兴趣爱好3类别ID
	public void setFav3TypeId(int fav3_typeId) {
		fav3TypeId = fav3_typeId;
	}	
	//获取兴趣爱好3类别ID
	public int getFav3TypeId() {
		return fav3TypeId;
	}		
	
	//设置星座
	public void setStar(int star) {
		// Star sign, blood type and mood are stored as int codes with default 0; this class holds
		// no table of what each code means.
		this.star = star;
	}	
	//获取星座
	public int getStar() {
		return star;
	}			
	
	//设置血型
	public void setBloodType(int bloodType) {
		this.blood_type = bloodType;
	}	
	//获取血型
	public int getBloodType() {
		return blood_type;
	}			
	
	//设置状态描述
	public void setStatusDes(String statusDes) {
		this.status_des = statusDes;
	}	
	//获取状态描述
	public String getStatusDes() {
		return status_des;
	}			
	
	//设置心情ID
	public void setMoodId(int mood_Id) {
		moodId = mood_Id;
	}	
	//获取心情ID
	public int getMoodId() {
		return moodId;
	}			
	
	//设置出生年月日
	public void setBirthDay(String birthDay) {
		// Birthday is free text and age is stored separately; setting one does not recompute the
		// other.
		birthday = birthDay;
	}	
	//获取出生年月日
	public String getBirthDay() {
		return birthday;
	}		
		
	//设置住处省份
	public void setCurrProvince(String province) {
		// Current residence uses three fields, birthplace another three plus the single birthPlace
		// string; none of these are kept in step with each other.
		curr_province = province;
	}	
	//获取住处省份
	public String getCurrProvince() {
		return curr_province;
	}		
		
	//设置住处市份
	public void setCurrCity(String city) {
		curr_city = city;
	}	
	//获取住处市份
	public String getCurrCity() {
		return curr_city;
	}		
		
	//设置住处区
	public void setCurrDistrict(String district) {
		curr_district = district;
	}	
	//获取住处区
	public String getCurrDistrict() {
		return curr_district;
	}		
	
	//设置出生地省份
	public void setBirthPlace_Province(String province) {
		birthPlace_province = province;
	}	
	//获取出生地省份
	public String getBirthPlace_Province() {
		return birthPlace_province;
	}		
		
	//设置出生地市
	public void setBirthPlace_City(String city) {
		birthPlace_city = city;
	}	
	//获取出生地市
	public String getBirthPlace_City() {
		return birthPlace_city;
	}		
		
	//设置出生地区
	public void setBirthPlace_District(String district) {
		birthPlace_district = district;
	}	
	//获取出生地区
	public String getBirthPlace_District() {
		return birthPlace_district;
	}		
	
	//设置年龄
	public void setAge(int age) {
		// So a user whose birthday was set but whose age was not still reports age 0.
		this.age = age;
	}	
	//获取年龄
	public int getAge() {
		return age;
	}			
	
	//设置籍贯
	public void setBirthPlace(String birth_place) {
		birthPlace = birth_place;
	}	
	//获取籍贯
	public String getBirthPlace() {
		return birthPlace;
	}			
	
	//设置收入情况
	public void setIncome(int income) {
		// Income, housing, car and fitness are int codes defaulting to 0; any int is accepted.
		this.income = income;
	}	
	//获取收入情况
	public int getIncome() {
		return income;
	}			
	
	//设置住房情况
	public void setHouseType(int houseType) {
		house_type = houseType;
	}	
	//获取住房情况
	public int getHouseType() {
		return house_type;
	}			
	
	//设置购车情况
	public void setCarType(int carType) {
		car_type = carType;
	}	
	//获取购车情况
	public int getCarType() {
		return car_type;
	}			
	
	//设置职业状况
	public void setOccupation(String occupation) {
		this.occupation = occupation;
	}	
	//获取职业状况
	public String getOccupation() {
		return occupation;
	}			
	
	//设置身高情况
	public void setHeight(int height) {
		// Height and weight are ints with default 0, and no unit or range is enforced here.
		this.height = height;
	}	
	//获取身高情况
	public int getHeight() {
		return height;
	}			
	
	//设置体重情况
	public void setWeight(int weight) {
		this.weight = weight;
	}	
	//获取体重情况
	public int getWeight() {
		return weight;
	}			
	
	//设置健身频率
	public void setFitnessType(int fitnessType) {
		fitness_type = fitnessType;
	}	
	//获取健身频率
	public int getFitnessType() {
		return fitness_type;
	}			
	
	/**
	 * The star-sign id and its description are set separately, so changing the id does not update
	 * matchStarDes.
	 */
	public void setMatchStarId(int starId) {
		matchStarId = starId;
	}	
	public int getMatchStarId() {
		return matchStarId;
	}			
	
	public void setMatchStarDes(String matchStarDes) {
		this.matchStarDes = matchStarDes;
	}	
	public String getMatchStarDes() {
		return matchStarDes;
	}				
	
	/**
	 * Same id-and-description pairing as the star fields, with the two values set separately as
	 * well.
	 */
	public void setMatchFloodId(int floodId) {
		matchFloodId = floodId;
	}	
	public int getMatchFloodId() {
		return matchFloodId;
	}			
	
	public void setMatchFloodDes(String matchFloodDes) {
		this.matchFloodDes = matchFloodDes;
	}	
	public String getMatchFloodDes() {
		return matchFloodDes;
	}			
	
	/**
	 * matchFavStr is a single string; this class imposes no separator or format on how several
	 * favourites are packed into it.
	 */
	public void setMatchFavStr(String mFavStr) {
		matchFavStr = mFavStr;
	}	
	
	public String getMatchFavStr() {
		return matchFavStr;
	}

}
