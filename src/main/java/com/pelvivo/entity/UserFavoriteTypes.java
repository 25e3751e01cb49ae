/*
 * Pairs a favourite-type id, default 0, with its description, default empty string.
 */
package com.pelvivo.entity;

public class UserFavoriteTypes {
	 //兴趣爱好类型ID
     private int userfavTypeId = 0;
     //兴趣爱好类型说明
     private String userfavTypeDes = "";
     
     public void setUserFavTypeId(int user_favTypeId) {
		 this.userfavTypeId = user_favTypeId;
     }
     
     public int getUserFavTypeId() {
            return this.userfavTypeId;
     }
             
     public void setUserFavTypeDes(String user_FavTypeDes) {
    	 this.userfavTypeDes = user_FavTypeDes;
     }
                   
     /**
      * The getter is spelled getUserfavTypeDes while the setter is setUserFavTypeDes.
      */
     public String getUserfavTypeDes() {
         return this.userfavTypeDes;
     }         
}
