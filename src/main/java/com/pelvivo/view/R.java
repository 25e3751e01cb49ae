package com.pelvivo.view;

public final class R {
    public static final class act_detail_info {
        public static final int actExtLayout=0x7f0d0018;
        public static final int btnAppAct=0x7f0d0013;
        public static final int btnInvisitAct=0x7f0d0014;
        public static final int deleteLayout=0x7f0d0016;
        public static final int detailLayout=0x7f0d0004;
        public static final int etCancelActReason=0x7f0d0017;
        public static final int etReview=0x7f0d001a;
        public static final int handleLayout=0x7f0d0012;
        public static final int ivActImage=0x7f0d0000;
        public static final int lvReviews=0x7f0d001c;
        public static final int reViewLayout=0x7f0d0019;
        public static final int signInLayout=0x7f0d0010;
        public static final int totalLayout=0x7f0d000d;
        public static final int tvActAddr=0x7f0d0006;
        public static final int tvActDetail=0x7f0d0009;
        public static final int tvActStartTime=0x7f0d0005;
        public static final int tvActTitle=0x7f0d0001;
        public static final int tvActivityType=0x7f0d0003;
        public static final int tvAmount_Limit=0x7f0d0008;
        public static final int tvAppInfo=0x7f0d000f;
        public static final int tvCancelActivity=0x7f0d0015;
        public static final int tvContacts=0x7f0d000a;
        public static final int tvCreateUser=0x7f0d0002;
        public static final int tvCurrentTime=0x7f0d000e;
        public static final int tvFeeDes=0x7f0d000c;
        public static final int tvFeeType=0x7f0d000b;
        public static final int tvLastApp=0x7f0d0007;
        public static final int tvReviews=0x7f0d001b;
        public static final int tvSignInInfo=0x7f0d0011;
    }
    public static final class act_detail_id {
        public static final int btnSignIn=0x7f0e0000;
    }
    public static final class act_friend_item {
        public static final int ivItem=0x7f0a0000;
        public static final int totalLayout=0x7f0a0003;
        public static final int tvPetName=0x7f0a0001;
        public static final int tvRemark=0x7f0a0002;
        public static final int tvTotal=0x7f0a0004;
    }
    public static final class act_gallery_id {
        public static final int btnOpenLight=0x7f0b0006;
        public static final int btnReview=0x7f0b0007;
        public static final int btnUpLoad=0x7f0b0001;
        public static final int gallery=0x7f0b0002;
        public static final int galleryFull=0x7f0b0004;
        public static final int scActGallery=0x7f0b0000;
        public static final int separatorLayout=0x7f0b0003;
        public static final int toolLayout=0x7f0b0005;
    }
    public static final class act_manager_id {
        public static final int btnFocusAct=0x7f0c0003;
        public static final int btnFriendAct=0x7f0c0002;
        public static final int btnHotAct=0x7f0c0001;
        public static final int btnMyAct=0x7f0c0000;
        public static final int lvActivities=0x7f0c0004;
    }
    public static final class attr {
    }
    public static final class basequery {
        public static final int spAgeRange=0x7f110000;
        public static final int spCities=0x7f110003;
        public static final int spCounties=0x7f110004;
        public static final int spMoods=0x7f110005;
        public static final int spProvinces=0x7f110002;
        public static final int spSexs=0x7f110001;
    }
    public static final class cityquery {
        public static final int spAgeRange=0x7f130000;
        public static final int spBloodTypes=0x7f130003;
        public static final int spSexs=0x7f130001;
        public static final int spStars=0x7f130002;
    }
    public static final class create_acitiviy {
        public static final int cbIsPublic=0x7f060010;
        public static final int etActivityDes=0x7f060009;
        public static final int etActivityMaxAmount=0x7f06000f;
        public static final int etActivityName=0x7f060012;
        public static final int etFeeDes=0x7f06000e;
        public static final int etMobileNum=0x7f060011;
        public static final int rbtnFemaleFree=0x7f06000c;
        public static final int rbtnFree=0x7f06000b;
        public static final int rbtnGroups=0x7f06000a;
        public static final int rbtnPersonPay=0x7f06000d;
        public static final int searchLayout=0x7f060001;
        public static final int spActClasses=0x7f060014;
        public static final int spActTypes=0x7f060015;
        public static final int spEndTime=0x7f060005;
        public static final int spLastAppTime=0x7f060007;
        public static final int spStartTime=0x7f060003;
        public static final int tvActType=0x7f060013;
        public static final int tvAddressTitle=0x7f060000;
        public static final int tvDetailTitle=0x7f060008;
        public static final int tvEndDate=0x7f060004;
        public static final int tvLastAppDate=0x7f060006;
        public static final int tvStartDate=0x7f060002;
    }
    public static final class create_activity {
        public static final int currLocationLayout=0x7f070001;
        public static final int ivAddr=0x7f070004;
        public static final int ivDate=0x7f070003;
        public static final int ivDetail=0x7f070005;
        public static final int searchButton=0x7f070000;
        public static final int tvCurrLaction=0x7f070002;
    }
    public static final class create_activity_id {
        public static final int btnSearch=0x7f080006;
        public static final int districtLayout=0x7f080003;
        public static final int etActivityLocation=0x7f080005;
        public static final int spCities=0x7f080002;
        public static final int spCounties=0x7f080004;
        public static final int spProvinces=0x7f080001;
        public static final int tvAddress=0x7f080000;
    }
    public static final class create_activity_map_id {
        public static final int bmapsView=0x7f090000;
    }
    public static final class create_custom_address_id {
        public static final int etLocationAddr=0x7f140001;
        public static final int etLocationName=0x7f140000;
        public static final int etLocationPhoneNum=0x7f140003;
        public static final int spLocationTypes=0x7f140002;
    }
    public static final class create_free_date_id {
        public static final int spEndTime=0x7f150003;
        public static final int spStartTime=0x7f150001;
        public static final int tvEndDate=0x7f150002;
        public static final int tvStartDate=0x7f150000;
    }
    public static final class create_friend_group_id {
        public static final int etGroupName=0x7f160000;
    }
    public static final class create_galley_id {
        public static final int ckbSectet=0x7f170001;
        public static final int etPhotoAblum=0x7f170000;
    }
    public static final class curr_location_sign_in_discourse_item_id {
        public static final int ivPerson=0x7f180000;
        public static final int ivPoint=0x7f180005;
        public static final int reviewLayout=0x7f180004;
        public static final int tvComment=0x7f180002;
        public static final int tvPetName=0x7f180001;
        public static final int tvPubTime=0x7f180003;
        public static final int tvReplyCount=0x7f180006;
    }
    public static final class curr_location_sign_in_discourse_list_id {
        public static final int lvDiscourseList=0x7f190001;
        public static final int tvHeader=0x7f190000;
    }
    public static final class curr_location_sign_in_photo_item_id {
        public static final int LoadPhotoLayout=0x7f1a0003;
        public static final int ivPerson=0x7f1a0000;
        public static final int ivReply=0x7f1a0007;
        public static final int ivSignInPhoto=0x7f1a0004;
        public static final int replyLayout=0x7f1a0006;
        public static final int tvDate=0x7f1a0005;
        public static final int tvPetName=0x7f1a0001;
        public static final int tvPhotoComment=0x7f1a0002;
        public static final int tvReplyCount=0x7f1a0008;
    }
    public static final class curr_location_sign_in_photo_list_id {
        public static final int lvPhotoList=0x7f1b0001;
        public static final int tvPhotoAlbumInfo=0x7f1b0000;
    }
    public static final class custom_address_item_id {
        public static final int ivItem=0x7f1c0000;
        public static final int tvLocationAddr=0x7f1c0002;
        public static final int tvLocationDistance=0x7f1c0003;
        public static final int tvLocationName=0x7f1c0001;
    }
    public static final class customer_address_list_id {
        public static final int conditionLayout=0x7f1d0001;
        public static final int etSearch=0x7f1d0000;
        public static final int lvCustomAddrList=0x7f1d0004;
        public static final int spDistance=0x7f1d0003;
        public static final int spLocationType=0x7f1d0002;
    }
    public static final class discourse_list_id {
        public static final int btnPublish=0x7f200000;
        public static final int lvDiscourse=0x7f200001;
    }
    public static final class discouse_item_id {
        public static final int ivPerson=0x7f1f0000;
        public static final int ivReviewPoint=0x7f1f0004;
        public static final int reviewLayout=0x7f1f0003;
        public static final int tvCommentDate=0x7f1f0002;
        public static final int tvDiscourse=0x7f1f0005;
        public static final int tvMoodComment=0x7f1f0001;
    }
    public static final class drawable {
        public static final int a_logo=0x7f020000;
        public static final int aa=0x7f020001;
        public static final int act_detail_bg=0x7f020002;
        public static final int act_detail_content_title_bg=0x7f020003;
        public static final int act_detail_gellery_bg=0x7f020004;
        public static final int act_detail_gellery_focus=0x7f020005;
        public static final int act_detail_gellery_normal=0x7f020006;
        public static final int act_detail_review_bg=0x7f020007;
        public static final int act_detail_review_focus=0x7f020008;
        public static final int act_detail_review_normal=0x7f020009;
        public static final int act_gellery_focus=0x7f02000a;
        public static final int act_gellery_focus_bg=0x7f02000b;
        public static final int act_gellery_layout_bg=0x7f02000c;
        public static final int act_gellery_normal=0x7f02000d;
        public static final int act_gellery_normal_bg=0x7f02000e;
        public static final int act_nei_search=0x7f02000f;
        public static final int act_review_et_bg=0x7f020010;
        public static final int act_review_et_focus=0x7f020011;
        public static final int act_review_et_normal=0x7f020012;
        public static final int act_review_focus=0x7f020013;
        public static final int act_review_focus_bg=0x7f020014;
        public static final int act_review_layout_bg=0x7f020015;
        public static final int act_review_normal=0x7f020016;
        public static final int act_review_normal_bg=0x7f020017;
        public static final int act_title_bg=0x7f020018;
        public static final int act_type_bg=0x7f020019;
        public static final int activity=0x7f02001a;
        public static final int activity_focus=0x7f02001b;
        public static final int add=0x7f02001c;
        public static final int add_act_btn_bg=0x7f02001d;
        public static final int add_act_focus=0x7f02001e;
        public static final int add_act_normal=0x7f02001f;
        public static final int add_photo=0x7f020020;
        public static final int add_review=0x7f020021;
        public static final int addr_focus=0x7f020022;
        public static final int addr_normal=0x7f020023;
        public static final int advance_search_btn_bg=0x7f020024;
        public static final int advance_search_focus=0x7f020025;
        public static final int advance_search_normal=0x7f020026;
        public static final int app_act_bg=0x7f020027;
        public static final int app_act_focus=0x7f020028;
        public static final int app_act_normal=0x7f020029;
        public static final int app_total=0x7f02002a;
        public static final int bank=0x7f02002b;
        public static final int base_search=0x7f02002c;
        public static final int bg=0x7f02002d;
        public static final int btn_tootl_bg=0x7f02002e;
        public static final int bus=0x7f02002f;
        public static final int cancel_act_bg=0x7f020030;
        public static final int cancel_act_focus=0x7f020031;
        public static final int cancel_act_normal=0x7f020032;
        public static final int city_search=0x7f020033;
        public static final int create_act_bg=0x7f020034;
        public static final int create_act_focus=0x7f020035;
        public static final int create_act_normal=0x7f020036;
        public static final int create_location_btn_bg=0x7f020037;
        public static final int create_location_focus=0x7f020038;
        public static final int create_location_normal=0x7f020039;
        public static final int create_photoalbum__bg=0x7f02003a;
        public static final int create_photoalbum_focus=0x7f02003b;
        public static final int create_photoalbum_normal=0x7f02003c;
        public static final int d=0x7f02003d;
        public static final int date_focus=0x7f02003e;
        public static final int date_normal=0x7f02003f;
        public static final int detail_focus=0x7f020040;
        public static final int detail_normal=0x7f020041;
        public static final int dialog_style_xml_color=0x7f020042;
        public static final int dl_bg=0x7f020043;
        public static final int edit_user_info_btn_bg=0x7f020044;
        public static final int edit_user_info_focus=0x7f020045;
        public static final int edit_user_info_normal=0x7f020046;
        public static final int edittext=0x7f020047;
        public static final int edittext_focus=0x7f020048;
        public static final int edittext_normal=0x7f020049;
        public static final int error=0x7f02004a;
        public static final int exact_search=0x7f02004b;
        public static final int exit_btn=0x7f02004c;
        public static final int exit_focus=0x7f02004d;
        public static final int exit_normal=0x7f02004e;
        public static final int exit_system=0x7f02004f;
        public static final int fav_search=0x7f020050;
        public static final int female_free=0x7f020051;
        public static final int fgx=0x7f020052;
        public static final int focus_act_bg=0x7f020053;
        public static final int focus_act_focus=0x7f020054;
        public static final int focus_act_normal=0x7f020055;
        public static final int focus_user_btn_bg=0x7f020056;
        public static final int focus_user_focus=0x7f020057;
        public static final int focus_user_normal=0x7f020058;
        public static final int folder=0x7f020059;
        public static final int free=0x7f02005a;
        public static final int free_have=0x7f02005b;
        public static final int free_haved=0x7f02005c;
        public static final int friend=0x7f02005d;
        public static final int friend_btn_bg=0x7f02005e;
        public static final int friend_focus=0x7f02005f;
        public static final int friend_item_bg=0x7f020060;
        public static final int friend_normal=0x7f020061;
        public static final int friend_request=0x7f020062;
        public static final int friends_focus=0x7f020063;
        public static final int gallery=0x7f020064;
        public static final int gallery_normal=0x7f020065;
        public static final int gellery_focus=0x7f020066;
        public static final int gps=0x7f020067;
        public static final int gps_focus=0x7f020068;
        public static final int group_bg=0x7f020069;
        public static final int group_collapse=0x7f02006a;
        public static final int group_expand=0x7f02006b;
        public static final int group_header_collapse=0x7f02006c;
        public static final int group_header_expand=0x7f02006d;
        public static final int group_point_bg=0x7f02006e;
        public static final int group_point_focus=0x7f02006f;
        public static final int have=0x7f020070;
        public static final int haved=0x7f020071;
        public static final int having=0x7f020072;
        public static final int help=0x7f020073;
        public static final int hot_act_bg=0x7f020074;
        public static final int hot_act_focus=0x7f020075;
        public static final int hot_act_normal=0x7f020076;
        public static final int hotel=0x7f020077;
        public static final int icon=0x7f020078;
        public static final int index_person=0x7f020079;
        public static final int ktv=0x7f02007a;
        public static final int leave_message=0x7f02007b;
        public static final int levae_message=0x7f02007c;
        public static final int like=0x7f02007d;
        public static final int location_detail_bg=0x7f02007e;
        public static final int location_normal=0x7f02007f;
        public static final int login_horizontal=0x7f020080;
        public static final int login_horizontal1=0x7f020081;
        public static final int login_title=0x7f020082;
        public static final int login_vertical=0x7f020083;
        public static final int logo=0x7f020084;
        public static final int menu_bg=0x7f020085;
        public static final int menu_focus=0x7f020086;
        public static final int menu_item_bg=0x7f020087;
        public static final int message_bg=0x7f020088;
        public static final int modify_person_info__bg=0x7f020089;
        public static final int modify_person_info_focus=0x7f02008a;
        public static final int modify_person_info_normal=0x7f02008b;
        public static final int modify_pwd=0x7f02008c;
        public static final int my_act_bg=0x7f02008d;
        public static final int my_act_focus=0x7f02008e;
        public static final int my_act_normal=0x7f02008f;
        public static final int nei_search=0x7f020090;
        public static final int nei_search_btn_bg=0x7f020091;
        public static final int nei_search_btn_focus=0x7f020092;
        public static final int nei_search_btn_normal=0x7f020093;
        public static final int net_set=0x7f020094;
        public static final int no_resources=0x7f020095;
        public static final int normal_focus=0x7f020096;
        public static final int normal_user_btn_bg=0x7f020097;
        public static final int normal_user_focus=0x7f020098;
        public static final int normal_user_normal=0x7f020099;
        public static final int own=0x7f02009a;
        public static final int own_define_btn_bg=0x7f02009b;
        public static final int own_define_focus=0x7f02009c;
        public static final int own_define_normal=0x7f02009d;
        public static final int person_gallery=0x7f02009e;
        public static final int person_gallery_bg=0x7f02009f;
        public static final int person_info_bg=0x7f0200a0;
        public static final int person_tool_bg=0x7f0200a1;
        public static final int person_tool_focus=0x7f0200a2;
        public static final int person_tool_normal=0x7f0200a3;
        public static final int person_total_focus=0x7f0200a4;
        public static final int person_total_normal=0x7f0200a5;
        public static final int person_totoal_bg=0x7f0200a6;
        public static final int person_up_load_photo_btn=0x7f0200a7;
        public static final int person_up_load_photo_focus=0x7f0200a8;
        public static final int person_up_load_photo_normal=0x7f0200a9;
        public static final int personpage_bg=0x7f0200aa;
        public static final int photo=0x7f0200ab;
        public static final int photo_bg=0x7f0200ac;
        public static final int photo_bg_focus=0x7f0200ad;
        public static final int photo_layout_bg=0x7f0200ae;
        public static final int pin_venue=0x7f0200af;
        public static final int point_bg=0x7f0200b0;
        public static final int point_focus=0x7f0200b1;
        public static final int point_normal=0x7f0200b2;
        public static final int progress=0x7f0200b3;
        public static final int progress_show=0x7f0200b4;
        public static final int refresh_btn=0x7f0200b5;
        public static final int refresh_focus=0x7f0200b6;
        public static final int refresh_normal=0x7f0200b7;
        public static final int register=0x7f0200b8;
        public static final int restaurant=0x7f0200b9;
        public static final int return_btn_bg=0x7f0200ba;
        public static final int return_focus=0x7f0200bb;
        public static final int return_normal=0x7f0200bc;
        public static final int review=0x7f0200bd;
        public static final int review_bg=0x7f0200be;
        public static final int review_bg_focus=0x7f0200bf;
        public static final int review_layout_bg=0x7f0200c0;
        public static final int review_list_title=0x7f0200c1;
        public static final int s_activity=0x7f0200c2;
        public static final int scenic_spot=0x7f0200c3;
        public static final int sdcard=0x7f0200c4;
        public static final int search_bottom_bg=0x7f0200c5;
        public static final int search_location_btn_bg=0x7f0200c6;
        public static final int search_location_btn_focus=0x7f0200c7;
        public static final int search_location_btn_normal=0x7f0200c8;
        public static final int search_middle_bg=0x7f0200c9;
        public static final int search_top_bg=0x7f0200ca;
        public static final int set=0x7f0200cb;
        public static final int shape=0x7f0200cc;
        public static final int sign_in_act_bg=0x7f0200cd;
        public static final int sign_in_calendar=0x7f0200ce;
        public static final int sign_in_focus=0x7f0200cf;
        public static final int sign_in_location_icon=0x7f0200d0;
        public static final int sign_in_map=0x7f0200d1;
        public static final int sign_in_normal=0x7f0200d2;
        public static final int sign_in_photo=0x7f0200d3;
        public static final int sign_in_preson=0x7f0200d4;
        public static final int sign_in_review=0x7f0200d5;
        public static final int sign_in_tool_bg=0x7f0200d6;
        public static final int sign_in_total_bottom_bg=0x7f0200d7;
        public static final int sign_in_total_bottom_focus=0x7f0200d8;
        public static final int sign_in_total_bottom_normal=0x7f0200d9;
        public static final int sign_in_total_middle_bg=0x7f0200da;
        public static final int sign_in_total_middle_focus=0x7f0200db;
        public static final int sign_in_total_middle_normal=0x7f0200dc;
        public static final int sign_in_total_point_normal=0x7f0200dd;
        public static final int sign_in_total_top_bg=0x7f0200de;
        public static final int sign_in_total_top_focus=0x7f0200df;
        public static final int sign_in_total_top_normal=0x7f0200e0;
        public static final int sign_in_up_load_photo_btn_bg=0x7f0200e1;
        public static final int signin_total=0x7f0200e2;
        public static final int small_gallery_item_bg=0x7f0200e3;
        public static final int snack=0x7f0200e4;
        public static final int spy_bg=0x7f0200e5;
        public static final int spy_horizontal=0x7f0200e6;
        public static final int spy_vertical=0x7f0200e7;
        public static final int subway=0x7f0200e8;
        public static final int supermarket=0x7f0200e9;
        public static final int switch_user_login=0x7f0200ea;
        public static final int system_set=0x7f0200eb;
        public static final int tavern=0x7f0200ec;
        public static final int title_bg=0x7f0200ed;
        public static final int title_btn_bg_n=0x7f0200ee;
        public static final int title_btn_bg_s=0x7f0200ef;
        public static final int tool_bg=0x7f0200f0;
        public static final int total_bg=0x7f0200f1;
        public static final int up_load_photo_focus=0x7f0200f2;
        public static final int up_load_photo_normal=0x7f0200f3;
        public static final int up_photo_btn_focus=0x7f0200f4;
        public static final int up_photo_btn_normal=0x7f0200f5;
        public static final int upload_photo_btn_bg=0x7f0200f6;
        public static final int visiable_bg=0x7f0200f7;
    }
    public static final class expandlv_group {
        public static final int ivGroup=0x7f300000;
        public static final int listView1=0x7f6d0004;
        public static final int tvGroup=0x7f300001;
    }
    public static final class expandlv_item {
        public static final int tvitem=0x7f330000;
    }
    public static final class favQueryResult_id {
        public static final int lvFavList=0x7f210001;
        public static final int tvHeader=0x7f210000;
    }
    public static final class fav_des_id {
        public static final int ivPic=0x7f230000;
        public static final int tvFavMatch=0x7f230002;
        public static final int tvFloodMatch=0x7f230004;
        public static final int tvPersonInfo=0x7f230001;
        public static final int tvStarMatch=0x7f230003;
    }
    public static final class fav_result_item_id {
        public static final int ivItem=0x7f220000;
        public static final int tvFav=0x7f220002;
        public static final int tvPetName=0x7f220001;
    }
    public static final class file_resource {
        public static final int btnAddImages=0x7f240003;
        public static final int btnPause=0x7f240005;
        public static final int btnUpload=0x7f240004;
        public static final int checkedLayout=0x7f240006;
        public static final int lvFiles=0x7f240001;
        public static final int tvSelectFile=0x7f240000;
        public static final int uploadLayout=0x7f240002;
    }
    public static final class file_resource_item_id {
        public static final int ckbUpload=0x7f250004;
        public static final int fileItemLayout=0x7f250000;
        public static final int ivItem=0x7f250001;
        public static final int ivPoint=0x7f250003;
        public static final int tvFileName=0x7f250002;
    }
    public static final class foot_view_id {
        public static final int btnMore=0x7f260000;
    }
    public static final class free_time_id {
        public static final int bottomLayout=0x7f270003;
        public static final int btnAdd=0x7f270000;
        public static final int lvFreeDateList=0x7f270002;
        public static final int tvHeader=0x7f270001;
    }
    public static final class free_time_item_id {
        public static final int startDate=0x7f280001;
        public static final int startDateLayout=0x7f280000;
        public static final int startDate_DayOfWeek=0x7f280002;
        public static final int timeZone=0x7f280003;
    }
    public static final class friend_item_id {
        public static final int ivPerson=0x7f290000;
        public static final int spLayout=0x7f290003;
        public static final int tvPetName=0x7f290001;
        public static final int tvRemark=0x7f290002;
    }
    public static final class friend_new_status_id {
        public static final int lvFriendStatus=0x7f2a0000;
    }
    public static final class friend_request_handle_id {
        public static final int ivPerson=0x7f2c0000;
        public static final int spUserGorups=0x7f2c0004;
        public static final int tvContent=0x7f2c0002;
        public static final int tvDate=0x7f2c0003;
        public static final int tvPetName=0x7f2c0001;
    }
    public static final class friend_request_id {
        public static final int ivPerson=0x7f2b0000;
        public static final int spUserGorups=0x7f2b0004;
        public static final int tvContent=0x7f2b0002;
        public static final int tvDate=0x7f2b0003;
        public static final int tvPetName=0x7f2b0001;
    }
    public static final class friend_status_item_id {
        public static final int btnReply=0x7f2d0004;
        public static final int ivPerson=0x7f2d0000;
        public static final int tvCommentDate=0x7f2d0003;
        public static final int tvMoodComment=0x7f2d0002;
        public static final int tvPetName=0x7f2d0001;
    }
    public static final class gallery_id {
        public static final int btnOpenLight=0x7f2e0007;
        public static final int btnReview=0x7f2e0009;
        public static final int btnSetCover=0x7f2e0008;
        public static final int btnUpLoadImage=0x7f2e0002;
        public static final int gallery=0x7f2e0003;
        public static final int galleryFull=0x7f2e0005;
        public static final int scActGallery=0x7f2e0000;
        public static final int separatorLayout=0x7f2e0004;
        public static final int toolLayout=0x7f2e0006;
        public static final int tvPhotoAlbum=0x7f2e0001;
    }
    public static final class gallery_item_id {
        public static final int LoadPhotoLayout=0x7f2f0000;
        public static final int ivItem=0x7f2f0001;
    }
    public static final class id {
        public static final int btnToRegister=0x7f1e0001;
        public static final int dpStart=0x7f1e0000;
    }
    public static final class index_id {
        public static final int btnFriendRequest=0x7f390004;
        public static final int btnLeaveMessage=0x7f390003;
        public static final int ivPerson=0x7f390000;
        public static final int lvPublicActivs=0x7f390005;
        public static final int tvPetName=0x7f390001;
        public static final int tvcurrLocation=0x7f390002;
    }
    public static final class invisited_friend_id {
        public static final int btnHandle=0x7f310002;
        public static final int lvFreeFriends=0x7f310001;
        public static final int tvTitle=0x7f310000;
    }
    public static final class invisited_friend_item {
        public static final int ckbInvisit=0x7f320003;
        public static final int ivItem=0x7f320000;
        public static final int tvPetName=0x7f320001;
        public static final int tvRemark=0x7f320002;
    }
    public static final class layout {
        public static final int act_address=0x7f030000;
        public static final int act_date_select=0x7f030001;
        public static final int act_detail=0x7f030002;
        public static final int act_friend_item=0x7f030003;
        public static final int act_gallery=0x7f030004;
        public static final int act_manager=0x7f030005;
        public static final int activity_detail_info=0x7f030006;
        public static final int baseinfo=0x7f030007;
        public static final int basequery=0x7f030008;
        public static final int cityquery=0x7f030009;
        public static final int create_activity=0x7f03000a;
        public static final int create_custom_address=0x7f03000b;
        public static final int create_free_date=0x7f03000c;
        public static final int create_friend_group=0x7f03000d;
        public static final int create_gallery=0x7f03000e;
        public static final int curr_location_sign_in_discourse_item=0x7f03000f;
        public static final int curr_location_sign_in_discourse_list=0x7f030010;
        public static final int curr_location_sign_in_photo_item=0x7f030011;
        public static final int curr_location_sign_in_photo_list=0x7f030012;
        public static final int customer_address_item=0x7f030013;
        public static final int customer_address_list=0x7f030014;
        public static final int date=0x7f030015;
        public static final int discourse_item=0x7f030016;
        public static final int discourse_list=0x7f030017;
        public static final int fav_query_result=0x7f030018;
        public static final int fav_result_item=0x7f030019;
        public static final int favdes=0x7f03001a;
        public static final int file_resource=0x7f03001b;
        public static final int file_resource_item=0x7f03001c;
        public static final int foot_view=0x7f03001d;
        public static final int free_time=0x7f03001e;
        public static final int free_time_item=0x7f03001f;
        public static final int friend_item=0x7f030020;
        public static final int friend_new_status=0x7f030021;
        public static final int friend_request=0x7f030022;
        public static final int friend_request_handle=0x7f030023;
        public static final int friend_status_item=0x7f030024;
        public static final int gallery=0x7f030025;
        public static final int gallery_item=0x7f030026;
        public static final int group=0x7f030027;
        public static final int invisited_friend=0x7f030028;
        public static final int invisited_friend_item=0x7f030029;
        public static final int item=0x7f03002a;
        public static final int leave_word_item=0x7f03002b;
        public static final int leave_word_list=0x7f03002c;
        public static final int listitem=0x7f03002d;
        public static final int listitemresult=0x7f03002e;
        public static final int login=0x7f03002f;
        public static final int main=0x7f030030;
        public static final int modify_login_pwd=0x7f030031;
        public static final int modifycontact=0x7f030032;
        public static final int modifyfav=0x7f030033;
        public static final int modifyitem=0x7f030034;
        public static final int mulit_query=0x7f030035;
        public static final int my_focuses_act_list=0x7f030036;
        public static final int my_friend_act_list=0x7f030037;
        public static final int my_friends_act_list=0x7f030038;
        public static final int new_login=0x7f030039;
        public static final int new_message_set=0x7f03003a;
        public static final int new_register=0x7f03003b;
        public static final int otherinfo=0x7f03003c;
        public static final int person_page=0x7f03003d;
        public static final int photo_dir_item=0x7f03003e;
        public static final int photo_review_list=0x7f03003f;
        public static final int photoalbum=0x7f030040;
        public static final int precision_query=0x7f030041;
        public static final int public_act_item=0x7f030042;
        public static final int query=0x7f030043;
        public static final int query_user_item=0x7f030044;
        public static final int query_user_list=0x7f030045;
        public static final int register=0x7f030046;
        public static final int register_user_reply_item=0x7f030047;
        public static final int register_user_reply_list=0x7f030048;
        public static final int result=0x7f030049;
        public static final int review_item=0x7f03004a;
        public static final int review_list=0x7f03004b;
        public static final int search_act=0x7f03004c;
        public static final int search_act_result_list=0x7f03004d;
        public static final int sign_in=0x7f03004e;
        public static final int sign_in_address_item=0x7f03004f;
        public static final int sign_in_address_list=0x7f030050;
        public static final int sign_in_map=0x7f030051;
        public static final int sign_in_photo_review_item=0x7f030052;
        public static final int sign_in_photo_review_list=0x7f030053;
        public static final int sign_in_user_item=0x7f030054;
        public static final int sign_in_user_list=0x7f030055;
        public static final int signin_comment_reply_item=0x7f030056;
        public static final int signin_comment_reply_list=0x7f030057;
        public static final int signin_gallery=0x7f030058;
        public static final int signin_history=0x7f030059;
        public static final int signin_history_list_item=0x7f03005a;
        public static final int signin_photo_comment_reply_item=0x7f03005b;
        public static final int signin_photo_comment_reply_list=0x7f03005c;
        public static final int small_gallery_item=0x7f03005d;
        public static final int start=0x7f03005e;
        public static final int system_set_manager=0x7f03005f;
        public static final int unread_message_item=0x7f030060;
        public static final int unread_message_list=0x7f030061;
        public static final int user_manager=0x7f030062;
    }
    public static final class leave_word_id {
        public static final int etLeaveMessage=0x7f350001;
        public static final int leaveMessageLayout=0x7f350000;
        public static final int lvLeaveWords=0x7f350003;
        public static final int tvReviews=0x7f350002;
    }
    public static final class leave_word_item_id {
        public static final int ivPerson=0x7f340000;
        public static final int tvLeaveWord=0x7f340002;
        public static final int tvLeaveWordDate=0x7f340003;
        public static final int tvPetName=0x7f340001;
    }
    public static final class listItem {
        public static final int ivItem=0x7f360000;
        public static final int ivPhotoPoint=0x7f360005;
        public static final int ivReviewPoint=0x7f360008;
        public static final int photoLayout=0x7f360004;
        public static final int reviewLayout=0x7f360007;
        public static final int tvDiscourse=0x7f360009;
        public static final int tvLastSignDate=0x7f360003;
        public static final int tvLocation=0x7f360001;
        public static final int tvSignInNumber=0x7f360002;
        public static final int tvPhotoNumber=0x7f360006;
    }
    public static final class login_id {
        public static final int cbAutoLogin=0x7f380009;
        public static final int cbRememberPwd=0x7f380008;
        public static final int etLoginId=0x7f380005;
        public static final int etLoginPwd=0x7f380007;
        public static final int ivLogo=0x7f380002;
        public static final int ivTitle=0x7f380000;
        public static final int loginIdLayout=0x7f380003;
        public static final int loginLayout=0x7f380001;
        public static final int loginPwdLayout=0x7f380006;
        public static final int showLayout=0x7f38000a;
        public static final int tvLoginId=0x7f380004;
        public static final int tvShow=0x7f38000b;
    }
    public static final class mContactInfo {
        public static final int etBlog=0x7f3b0004;
        public static final int etMSN=0x7f3b0002;
        public static final int etMobileNum=0x7f3b0007;
        public static final int etQQ=0x7f3b0001;
        public static final int etRenren=0x7f3b0006;
        public static final int etTelNum=0x7f3b0003;
        public static final int etkaixin=0x7f3b0005;
        public static final int tvQQ=0x7f3b0000;
    }
    public static final class mbaseInfo {
        public static final int btnReturn=0x7f100005;
        public static final int btnSave=0x7f100004;
        public static final int etPetName=0x7f100000;
        public static final int etRemark=0x7f100003;
        public static final int rbtnMan=0x7f100001;
        public static final int rbtnWoMan=0x7f100002;
    }
    public static final class mbaseInfo_id {
        public static final int tvPetName=0x7f0f0000;
    }
    public static final class modifyOther {
        public static final int btnReturn=0x7f450009;
        public static final int btnSave=0x7f450008;
        public static final int etHeight=0x7f450005;
        public static final int etWeight=0x7f450006;
        public static final int etWork=0x7f450004;
        public static final int spCarType=0x7f450003;
        public static final int spFitnessType=0x7f450007;
        public static final int spHoursType=0x7f450002;
        public static final int spInComeType=0x7f450001;
        public static final int tvInComeType=0x7f450000;
    }
    public static final class modify_login_pwd_id {
        public static final int ckbShowPwd=0x7f3a0004;
        public static final int etConfirmPwd=0x7f3a0003;
        public static final int etNewPwd=0x7f3a0002;
        public static final int etOrigiPwd=0x7f3a0001;
        public static final int tvTitle=0x7f3a0000;
    }
    public static final class modifyfav {
        public static final int spBloodTypes=0x7f3c0001;
        public static final int spCities=0x7f3c000b;
        public static final int spCounties=0x7f3c000c;
        public static final int spFavTypes1=0x7f3c0004;
        public static final int spFavTypes2=0x7f3c0006;
        public static final int spFavTypes3=0x7f3c0008;
        public static final int spFavs1=0x7f3c0005;
        public static final int spFavs2=0x7f3c0007;
        public static final int spFavs3=0x7f3c0009;
        public static final int spMoods=0x7f3c0002;
        public static final int spProvinces=0x7f3c000a;
        public static final int spStars=0x7f3c0000;
        public static final int spcurr_Cities=0x7f3c000e;
        public static final int spcurr_Counties=0x7f3c000f;
        public static final int spcurr_Provinces=0x7f3c000d;
        public static final int tvBirthday=0x7f3c0003;
    }
    public static final class modifyitem {
        public static final int RgpItems=0x7f3d0000;
        public static final int rbtnbase=0x7f3d0001;
        public static final int rbtncontact=0x7f3d0002;
        public static final int rbtnfav=0x7f3d0003;
        public static final int rbtnother=0x7f3d0004;
    }
    public static final class mulit_query_id {
        public static final int etLikeSearch=0x7f3e0003;
        public static final int etSearch=0x7f3e0001;
        public static final int likeSearchLayout=0x7f3e0002;
        public static final int precisionSearchLayout=0x7f3e0000;
    }
    public static final class my_focuses_act_list_id {
        public static final int lvFocusesList=0x7f3f0000;
    }
    public static final class my_friend_act_list_id {
        public static final int lvFriendActList=0x7f400001;
        public static final int tvTitle=0x7f400000;
    }
    public static final class my_friends_act_list_id {
        public static final int lvFriendsList=0x7f410000;
    }
    public static final class new_login_id {
        public static final int btnCancel=0x7f420008;
        public static final int btnLogin=0x7f420007;
        public static final int cbAutoLogin=0x7f420006;
        public static final int cbRememberPwd=0x7f420005;
        public static final int etLoginId=0x7f420002;
        public static final int etLoginPwd=0x7f420004;
        public static final int loginIdLayout=0x7f420000;
        public static final int loginPwdLayout=0x7f420003;
        public static final int tvLoginId=0x7f420001;
    }
    public static final class new_message_id {
        public static final int ckbLight=0x7f430002;
        public static final int ckbShake=0x7f430001;
        public static final int ckbVoice=0x7f430000;
    }
    public static final class new_register_id {
        public static final int btnCancel=0x7f440007;
        public static final int btnRegister=0x7f440006;
        public static final int etEmail=0x7f440000;
        public static final int etNickName=0x7f440001;
        public static final int etPwd=0x7f440004;
        public static final int etPwdConfirm=0x7f440005;
        public static final int rbtnMan=0x7f440002;
        public static final int rbtnWoMan=0x7f440003;
    }
    public static final class person_page {
        public static final int FreeDateTotalLayout=0x7f46000b;
        public static final int PhotoAlbumTotalLayout=0x7f460009;
        public static final int SignInTotalLayout=0x7f46000f;
        public static final int bottomPhotoAlbumTotal=0x7f460012;
        public static final int bttoomPhotoAlbumTotalLayout=0x7f460011;
        public static final int editLayout=0x7f460007;
        public static final int ivUser=0x7f460001;
        public static final int toolsLayout=0x7f460008;
        public static final int tvAge=0x7f460005;
        public static final int tvAttendActTotal=0x7f46000d;
        public static final int tvCreaterActTotal=0x7f46000e;
        public static final int tvCurrLocation=0x7f460006;
        public static final int tvFreeDateTotal=0x7f46000c;
        public static final int tvMood=0x7f460003;
        public static final int tvPetName=0x7f460002;
        public static final int tvPhotoAlbumTotal=0x7f46000a;
        public static final int tvSex=0x7f460004;
        public static final int tvSignInTotal=0x7f460010;
        public static final int tvTitle=0x7f460000;
    }
    public static final class person_page_id {
        public static final int btnAddFocus=0x7f470001;
        public static final int btnAddFriend=0x7f470000;
        public static final int personInfoLayout=0x7f470002;
    }
    public static final class photo_dir_item_id {
        public static final int itemLayout=0x7f480000;
        public static final int ivFirst=0x7f480001;
        public static final int tvDirName=0x7f480002;
        public static final int tvDirPhotoNum=0x7f480003;
    }
    public static final class photo_review_list {
        public static final int etReview=0x7f490000;
        public static final int lvReviews=0x7f490002;
        public static final int tvReviews=0x7f490001;
    }
    public static final class photo_review_list_id {
        public static final int moreLayout=0x7f4a0000;
    }
    public static final class photoalbum {
        public static final int btnUpload=0x7f4b0000;
        public static final int gvPhotoDirs=0x7f4b0001;
    }
    public static final class precision_query_id {
        public static final int etEmail=0x7f4c0000;
    }
    public static final class public_act_item {
        public static final int btnActState=0x7f4d0004;
        public static final int ivFeeType=0x7f4d0002;
        public static final int ivItem=0x7f4d0000;
        public static final int tvActAddr=0x7f4d0003;
        public static final int tvActDate=0x7f4d0005;
        public static final int tvActTitle=0x7f4d0001;
    }
    public static final class query_id {
        public static final int btnSearch=0x7f120000;
        public static final int sbDate=0x7f120003;
        public static final int sbPromixty=0x7f120001;
        public static final int spUserTypes=0x7f120005;
        public static final int tvDate=0x7f120004;
        public static final int tvPromixty=0x7f120002;
    }
    public static final class query_user_item_id {
        public static final int ivPerson=0x7f4e0000;
        public static final int tvPetName=0x7f4e0001;
        public static final int tvRemark=0x7f4e0002;
    }
    public static final class query_user_list_id {
        public static final int lvUsers=0x7f4f0000;
    }
    public static final class register_id {
        public static final int etEmail=0x7f500000;
        public static final int etNickName=0x7f500001;
        public static final int etPwd=0x7f500004;
        public static final int etPwdConfirm=0x7f500005;
        public static final int rbtnMan=0x7f500002;
        public static final int rbtnWoMan=0x7f500003;
    }
    public static final class register_user_reply_item_id {
        public static final int ivPerson=0x7f510000;
        public static final int tvPetName=0x7f510001;
        public static final int tvReplyComment=0x7f510002;
        public static final int tvReplyPublishDate=0x7f510003;
    }
    public static final class register_user_reply_list_id {
        public static final int etReview=0x7f520005;
        public static final int ivPerson=0x7f520000;
        public static final int lvReviews=0x7f520007;
        public static final int moreLayout=0x7f520008;
        public static final int reviewLayout=0x7f520004;
        public static final int tvCommentDate=0x7f520003;
        public static final int tvMoodComment=0x7f520002;
        public static final int tvPetName=0x7f520001;
        public static final int tvReviews=0x7f520006;
    }
    public static final class result_id {
        public static final int lvResult=0x7f530002;
        public static final int tvHeader=0x7f530000;
        public static final int tvResult=0x7f530001;
    }
    public static final class result_item_id {
        public static final int ivItem=0x7f370000;
        public static final int tvBirthPlace=0x7f370002;
        public static final int tvPetName=0x7f370001;
    }
    public static final class review_item_id {
        public static final int ivItem=0x7f540000;
        public static final int tvComment=0x7f540002;
        public static final int tvCommentTime=0x7f540003;
        public static final int tvPetName=0x7f540001;
    }
    public static final class review_list_id {
        public static final int moreLayout=0x7f550000;
    }
    public static final class search_act_result_list_id {
        public static final int lvResult=0x7f570000;
    }
    public static final class search_activity_id {
        public static final int etSearchKey=0x7f560002;
        public static final int sbDate=0x7f560000;
        public static final int search_act_moreSearchLayout=0x7f560004;
        public static final int spActClasses=0x7f560009;
        public static final int spActTypes=0x7f56000a;
        public static final int spCities=0x7f560006;
        public static final int spCounties=0x7f560007;
        public static final int spProvinces=0x7f560005;
        public static final int tvActType=0x7f560008;
        public static final int tvDate=0x7f560001;
        public static final int tvMore=0x7f560003;
    }
    public static final class sign_in_address_id {
        public static final int etSearch=0x7f5b0000;
        public static final int lvSignInAddrList=0x7f5b0004;
        public static final int searchResultLayout=0x7f5b0001;
        public static final int spDistance=0x7f5b0002;
        public static final int tvTitle=0x7f5b0003;
    }
    public static final class sign_in_address_item_id {
        public static final int ivItem=0x7f5a0000;
        public static final int tvLocationAddr=0x7f5a0002;
        public static final int tvLocationDistance=0x7f5a0003;
        public static final int tvLocationName=0x7f5a0001;
    }
    public static final class sign_in_id {
        public static final int btnSignIn=0x7f580003;
        public static final int etMood=0x7f580002;
        public static final int tvCurrentLoaction=0x7f580001;
        public static final int tvCurrentLoactionName=0x7f580000;
        public static final int tvSignInfoTotal=0x7f580004;
    }
    public static final class sign_in_map_id {
        public static final int bmapsView=0x7f5c0000;
    }
    public static final class sign_in_photo_review_item_id {
        public static final int btnReply=0x7f5d0004;
        public static final int ivItem=0x7f5d0000;
        public static final int tvComment=0x7f5d0002;
        public static final int tvCommentTime=0x7f5d0003;
        public static final int tvPetName=0x7f5d0001;
    }
    public static final class sign_in_photo_review_list_id {
        public static final int etReview=0x7f5e0001;
        public static final int lvReviews=0x7f5e0003;
        public static final int moreLayout=0x7f5e0004;
        public static final int reViewLayout=0x7f5e0000;
        public static final int tvReviews=0x7f5e0002;
    }
    public static final class sign_in_user_item_id {
        public static final int ivPerson=0x7f5f0000;
        public static final int tvDetail=0x7f5f0003;
        public static final int tvPetName=0x7f5f0001;
        public static final int tvRemark=0x7f5f0002;
    }
    public static final class sign_in_user_list_id {
        public static final int lvUsers=0x7f600000;
    }
    public static final class signin_comment_reply_item_id {
        public static final int ivPerson=0x7f610000;
        public static final int ivPoint=0x7f610005;
        public static final int reviewLayout=0x7f610004;
        public static final int tvPetName=0x7f610001;
        public static final int tvReply=0x7f610006;
        public static final int tvReviewComment=0x7f610002;
        public static final int tvReviewPublishDate=0x7f610003;
    }
    public static final class signin_comment_reply_list_id {
        public static final int etReview=0x7f620005;
        public static final int ivPerson=0x7f620000;
        public static final int lvReviews=0x7f620007;
        public static final int moreLayout=0x7f620008;
        public static final int reviewLayout=0x7f620004;
        public static final int tvCommentDate=0x7f620003;
        public static final int tvMoodComment=0x7f620002;
        public static final int tvPetName=0x7f620001;
        public static final int tvReviews=0x7f620006;
    }
    public static final class signin_gallery_id {
        public static final int btnOpenLight=0x7f630006;
        public static final int btnReview=0x7f630007;
        public static final int btnUpLoad=0x7f630001;
        public static final int gallery=0x7f630002;
        public static final int galleryFull=0x7f630004;
        public static final int scActGallery=0x7f630000;
        public static final int separatorLayout=0x7f630003;
        public static final int toolLayout=0x7f630005;
    }
    public static final class signin_history_id {
        public static final int btnSignIn=0x7f640000;
        public static final int lvSignInRecord=0x7f640002;
        public static final int tvListInfo=0x7f640001;
    }
    public static final class signin_history_list_item_id {
        public static final int btnFocus=0x7f650005;
        public static final int btnGoodFriend=0x7f650003;
        public static final int btnNormalUser=0x7f650007;
        public static final int ivItem=0x7f650000;
        public static final int signInQueryLayout=0x7f650002;
        public static final int tvFocusInfo=0x7f650006;
        public static final int tvFriendsInfo=0x7f650004;
        public static final int tvNormalInfo=0x7f650008;
        public static final int tvTitle=0x7f650001;
    }
    public static final class signin_id {
        public static final int signInQueryLayout=0x7f590001;
        public static final int tvFocusInfo=0x7f590003;
        public static final int tvFriendsInfo=0x7f590002;
        public static final int tvMap=0x7f590007;
        public static final int tvNormalInfo=0x7f590004;
        public static final int tvPersonTotal=0x7f590000;
        public static final int tvPhotoTotal=0x7f590005;
        public static final int tvReviewTotal=0x7f590006;
    }
    public static final class signin_photo_comment_reply_item_id {
        public static final int ivPerson=0x7f660000;
        public static final int tvPetName=0x7f660001;
        public static final int tvReplyComment=0x7f660002;
        public static final int tvReplyPublishDate=0x7f660003;
    }
    public static final class signin_photo_comment_reply_list_id {
        public static final int etReview=0x7f670005;
        public static final int ivPerson=0x7f670000;
        public static final int lvReviews=0x7f670007;
        public static final int moreLayout=0x7f670008;
        public static final int reviewLayout=0x7f670004;
        public static final int tvCommentDate=0x7f670003;
        public static final int tvMoodComment=0x7f670002;
        public static final int tvPetName=0x7f670001;
        public static final int tvReviews=0x7f670006;
    }
    public static final class small_gallery_item_id {
        public static final int LoadPhotoLayout=0x7f680000;
        public static final int ivItem=0x7f680001;
    }
    public static final class start_id {
        public static final int ivTitle=0x7f690000;
    }
    public static final class string {
        public static final int CommitReViewStr=0x7f040019;
        public static final int ContactInfoStr=0x7f040008;
        public static final int LocationAndSignInStr=0x7f040011;
        public static final int MyPhotoAblumStr=0x7f040018;
        public static final int actDetail=0x7f04001e;
        public static final int actListDetail=0x7f04001f;
        public static final int app_name=0x7f040001;
        public static final int attentionStr=0x7f040013;
        public static final int baseInfoStr=0x7f040007;
        public static final int baseQueryStr=0x7f04000d;
        public static final int birthdayStr=0x7f04001a;
        public static final int cancelActReason=0x7f040028;
        public static final int cancelActivity=0x7f040020;
        public static final int cancelSelect=0x7f040024;
        public static final int cityQueryStr=0x7f04000e;
        public static final int confirmSelect=0x7f040023;
        public static final int createAlbum=0x7f040016;
        public static final int currLocationStr=0x7f040002;
        public static final int disSelect=0x7f040022;
        public static final int endDate=0x7f04001c;
        public static final int favQueryStr=0x7f04000f;
        public static final int favStr=0x7f040015;
        public static final int goodFriendStr=0x7f040004;
        public static final int hello=0x7f040000;
        public static final int lastApplyDate=0x7f04001d;
        public static final int leaveMessageStr=0x7f040014;
        public static final int makeFriendStr=0x7f040012;
        public static final int modifyStr=0x7f04000a;
        public static final int myFocusStr=0x7f040005;
        public static final int neighbourStr=0x7f04000b;
        public static final int otherUserStr=0x7f040006;
        public static final int photoListStr=0x7f040009;
        public static final int precisionStr=0x7f04000c;
        public static final int returnStr=0x7f040017;
        public static final int searchUserStr=0x7f040010;
        public static final int selectAll=0x7f040021;
        public static final int signInHistory=0x7f040027;
        public static final int signInStr=0x7f040003;
        public static final int signInTotal=0x7f040025;
        public static final int startDate=0x7f04001b;
        public static final int upload=0x7f040026;
    }
    public static final class style {
        public static final int AppTheme=0x7f050000;
    }
    public static final class styleable {
        public static final int[] Gallery={
            0x0101004c
        };
        public static final int Gallery_android_galleryItemBackground=0;
    };
    public static final class system_set_id {
        public static final int modifyPwdLayout=0x7f6a0000;
    }
    public static final class unread_message_item_id {
        public static final int ivPerson=0x7f6b0000;
        public static final int tvContent=0x7f6b0002;
        public static final int tvDate=0x7f6b0003;
        public static final int tvPetName=0x7f6b0001;
    }
    public static final class unread_message_list_id {
        public static final int lvUsers=0x7f6c0000;
    }
    public static final class user_manager_id {
        public static final int btnFocusMe=0x7f6d0002;
        public static final int btnMyFocus=0x7f6d0001;
        public static final int btnMyFriend=0x7f6d0000;
        public static final int elvFriendList=0x7f6d0004;
        public static final int lvUsers=0x7f6d0005;
        public static final int svFriendList=0x7f6d0003;
    }
}
