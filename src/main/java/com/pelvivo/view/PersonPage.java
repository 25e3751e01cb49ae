/*
 * Shows one user's profile page: the logged-in user's own, or another user that MyApp holds as the
 * view user. From it the user can also open the related screens for friends, follows, messages,
 * albums, free-date calendars, activities, sign-ins and mood. onCreate picks the user, and setView
 * fetches the counters synchronously through LoadUserTotal, then builds the collapsible info
 * groups in LoadExpandListView. Most action handlers show a ProgressDialog, create a MyHandler on
 * the calling thread's Looper and run an HTTP request on a new Thread. Results come back either by
 * starting another Activity straight from that thread or as a Message whose what code (0 to 4)
 * MyHandler turns into toasts and view changes. viewUser_id, viewPet_Name, isFriend, isFocus, the
 * two mood lists and index are the state these paths share, and most request loops repeat only
 * while getResponseCode returns -1.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.custom.view.MyExpandableListViewAdapter;
import com.pelvivo.data.FinalData;
import com.pelvivo.data.MyApp;
import com.pelvivo.entity.User;
import com.pelvivo.tool.CommonMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity for the profile page; it expects MyApp to hold a logged-in user, while an optional view
 * user selects whose page opens.
 */
public class PersonPage extends Activity {
	private TextView tvFreeDateTotal;
	private TextView tvAttendActTotal;
	private TextView tvCreaterActTotal;
	private TextView tvSignInTotal;
	private TextView tvPhotoAlbumTotal;
	private TextView bottomPhotoAlbumTotal;
	private ImageView ivUser;
	/**
	 * Rebuilt by each action on the thread that starts it (the UI thread for button and dialog
	 * callbacks) and read by the worker threads when they post results, so handleMessage runs on
	 * that thread's Looper; workers that post through it need it set before they start.
	 */
	private MyHandler myHandler;
	/**
	 * Id of the profile shown, set by setView; most requests below put it in their URL or body,
	 * and it is compared with the login user's id to tell the own page from someone else's.
	 */
	private int viewUser_id = 0;
	/**
	 * Display name of the shown user, inserted into toasts and dialog texts; some messages strip
	 * the text null from it first and others use it as is.
	 */
	private String viewPet_Name = "";
	/**
	 * Set true by LoadUserTotal when the first counter field is not "0"; it hides the add-friend
	 * button, keeps the counter layouts visible and makes the activity queries ask with open=true.
	 */
	private boolean isFriend = false;
	/**
	 * Whether the login user follows the shown user; set from the second counter field and flipped
	 * by TakeFoucs after a success reply, so it decides whether the next follow request says add
	 * or cancel.
	 */
	private boolean isFocus = false;
	/**
	 * Parallel to moodDesList: entry i of both comes from the same id&description pair in the mood
	 * reply, and index picks one pair.
	 */
	private  ArrayList<String> moodIdList=new ArrayList<String>();
	private  ArrayList<String> moodDesList=new ArrayList<String>();
	/**
	 * Obtained in onCreate and used only in onResume to cancel the notification with id
	 * notifyManagerId.
	 */
	private NotificationManager nitifyManager = null;
	private int notifyManagerId=62452452;
	@Override
	 public void onCreate(Bundle savedInstanceState) {
		// Any exception during layout, the counter request or view filling ends in the catch
		// below, which shows a toast and closes the page; a null login user from MyApp would end
		// here as well.
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.person_page);
			// Must run before setView, because LoadUserTotal writes into the TextView fields
			// cached here.
			InstanceView();
			ApplicationManager.runningContexts.add(this);
			nitifyManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			// Without a view user the page shows the login user's own profile; onDestroy clears
			// the view user, so a page opened later without a new choice falls back to this case.
			if(((MyApp)getApplication()).getViewUser()==null)
			setView(((MyApp)getApplication()).getLoginUser(),((MyApp)getApplication()).getLoginUser().getUserId());
			else setView(((MyApp)getApplication()).getViewUser(),((MyApp)getApplication()).getLoginUser().getUserId());
		}catch(Exception ex)
		{
			Toast.makeText(this, "用户资料加载失败，暂时无法查看用户个人主页", Toast.LENGTH_LONG).show();
			this.finish();
		}
		
	}
	
	/**
	 * Caches the six counter TextViews that LoadUserTotal, onRestart and the click handlers read
	 * and write.
	 */
	private void InstanceView()
	{
		tvFreeDateTotal=(TextView)findViewById(R.person_page.tvFreeDateTotal);
		tvAttendActTotal=(TextView)findViewById(R.person_page.tvAttendActTotal);
		tvCreaterActTotal=(TextView)findViewById(R.person_page.tvCreaterActTotal);
		tvSignInTotal=(TextView)findViewById(R.person_page.tvSignInTotal);
		tvPhotoAlbumTotal=(TextView)findViewById(R.person_page.tvPhotoAlbumTotal);
		bottomPhotoAlbumTotal=(TextView)findViewById(R.person_page.bottomPhotoAlbumTotal);
		
	}
	
	/**
	 * 获取页面数据
	 */
	private void setView(User user,int login_userId)
	{
		// A null user shows a toast and closes the page without touching any view.
		if(user!=null)
		{
			viewUser_id=user.getUserId();
			viewPet_Name=user.getPetName();
			// LoadUserTotal runs its HTTP request on the calling thread, here the UI thread, and
			// may call finish(); finish only schedules the close, so the rest of this method still
			// runs and fills the page.
			LoadUserTotal();
			ivUser=(ImageView)findViewById(R.person_page.ivUser);
			// A Bitmap already held by the User is used when present; otherwise the image is
			// fetched from getPhotoUrl through CommonMethod.LoadImageFromDistance.
			if(user.getPhoto()==null)
				ivUser.setImageBitmap(CommonMethod.LoadImageFromDistance(this, user.getPhotoUrl()));
			else ivUser.setImageBitmap(user.getPhoto());
			TextView tvTitle=(TextView)findViewById(R.person_page.tvTitle);
			// The own page hides toolsLayout and another user's page hides editLayout, so each set
			// of controls appears only on one kind of page.
			if(user.getUserId()==login_userId)
			{
				tvTitle.setText("我的主页");
				findViewById(R.person_page.toolsLayout).setVisibility(View.GONE);
				
			}else
			{
				tvTitle.setText("好友主页");
				findViewById(R.person_page.editLayout).setVisibility(View.GONE);
			}
			LoadExpandListView(user);
		}else
		{
			Toast.makeText(this, "用户资料为空，无法加载用户资料", Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}
	
	/**
	 * Posts queryUserTotalInfo&loginId&viewId to UserQueryServlet and reads a reply of at least
	 * seven &-separated fields: friend flag, follow flag, then free-date, created-activity,
	 * attended-activity, sign-in and album counts. For example {1&0&3&5&2&7&4} marks a friend who
	 * is not followed and sets the counters 3, 5, 2, 7 and 4, with the bottom label 个人相册(4).
	 */
	private void LoadUserTotal()
	{
		int connectionCount=0;
		int responseCode=-1;
		String dataStr="queryUserTotalInfo&"+((MyApp)getApplication()).getLoginUser().getUserId()+"&"+viewUser_id;
		BaseUrl bu=new BaseUrl();
		// connectionCount is not advanced in this method; the loop ends after any status other
		// than -1, because responseCode then fails the test, or at the break after the try.
		while (connectionCount<3&&responseCode==-1) {
		 try {
				URL url=new URL(bu.baseUrlStr+"UserQueryServlet");
				HttpURLConnection connection=(HttpURLConnection)url.openConnection();
				// With setDoOutput(true) HttpURLConnection sends a POST, and dataStr becomes its
				// body.
				connection.setDoOutput(true);
				connection.connect();
				OutputStream os=connection.getOutputStream();
				os.write(dataStr.getBytes("utf-8"));
				os.flush();
				os.close();
				// The status is read only after the body has been written and the stream closed.
				responseCode=connection.getResponseCode();
				if(responseCode==HttpURLConnection.HTTP_OK)
				{
				InputStream is=connection.getInputStream();
				byte[] b=CommonMethod.readAll(is);
				is.close();
				String result=new String(b,"utf-8").trim();
				// Braces are removed everywhere in the reply, not only at its ends, before it is
				// split on &.
				result=result.replace("{", "").replace("}", "").trim();
				if(result.length()>0)
				{
					
					String[] values=result.split("&");
					// A reply with fewer than seven fields shows a load failure toast and closes
					// the page; an empty reply closes it with the network toast below.
					if(values.length>=7)
					{
						// Any friend-flag value other than "0" counts as true, and the same holds
						// for the follow flag below.
						if(!(values[0].trim()).equals("0"))
						{
							this.isFriend=true;
							findViewById(R.person_page_id.btnAddFriend).setVisibility(View.GONE);
						}
						if(!(values[1].trim()).equals("0"))
						{
							this.isFocus=true;
							Button btnFocus=(Button)findViewById(R.person_page_id.btnAddFocus);
							btnFocus.setBackgroundResource(R.drawable.edit_user_info_btn_bg);
							btnFocus.setText("取消关注");
						}	
						// For a stranger (neither the login user nor a friend) the free-date,
						// sign-in and bottom album layouts are hidden and the top album layout is
						// shown instead.
						if(((MyApp)getApplication()).getLoginUser().getUserId()!=this.viewUser_id&&!isFriend)
						{
							findViewById(R.person_page.FreeDateTotalLayout).setVisibility(LinearLayout.GONE);
							findViewById(R.person_page.SignInTotalLayout).setVisibility(LinearLayout.GONE);
							findViewById(R.person_page.bttoomPhotoAlbumTotalLayout).setVisibility(LinearLayout.GONE);
							findViewById(R.person_page.PhotoAlbumTotalLayout).setVisibility(LinearLayout.VISIBLE);
						}
						
						// Field order is [2] free dates, [3] created activities, [4] attended
						// activities, [5] sign-ins, [6] albums, so [4] goes to the attended view
						// set on the next line and [3] to the created view after it.
						tvFreeDateTotal.setText(values[2].trim());
						tvAttendActTotal.setText(values[4].trim());
						tvCreaterActTotal.setText(values[3].trim());
						tvSignInTotal.setText(values[5].trim());
						tvPhotoAlbumTotal.setText(values[6].trim());
						bottomPhotoAlbumTotal.setText("个人相册("+values[6].trim()+")");
					}else
					{
						Toast.makeText(this, "加载个人信息失败,请稍候再试", Toast.LENGTH_LONG).show();
						this.finish();
					}
				}else{Toast.makeText(this, "网络链接不可用,暂时无法查看个人信息", Toast.LENGTH_LONG).show();this.finish();}
				}
				else continue;
		} 
		catch (MalformedURLException e) {
			// Both failure kinds show the same toast and close the page, then leave the loop
			// through the break below.
			Toast.makeText(this, "网络链接不可用,暂时无法查看个人信息", Toast.LENGTH_LONG).show();
			this.finish();
		} catch (IOException e) {
			Toast.makeText(this, "网络链接不可用,暂时无法查看个人信息", Toast.LENGTH_LONG).show();
			this.finish();
		}
		break;
		}
		if(connectionCount>=3)
		{
			Toast.makeText(this, "加载个人信息失败,请稍候再试", Toast.LENGTH_LONG).show();
			this.finish();
		}

	}
	
	/**
	 * Fills the header views, then up to four collapsible groups: base info, contacts, fate info
	 * and other info. Each group name is added together with its item list only when the list is
	 * non-empty, so groups and items stay index-aligned for MyExpandableListViewAdapter. Every
	 * string field goes through replace("null", ""), so a value sent as the text null shows as
	 * empty, and the word is also removed inside longer values.
	 */
	@SuppressWarnings("unchecked")
	private void LoadExpandListView(User user)
	{
		//设置个人主页基本信息
		 ((TextView)findViewById(R.person_page.tvPetName)).setText((user.getPetName().replace("null", "")));
		 ((TextView)findViewById(R.person_page.tvSex)).setText((user.getSex().replace("null", "")));
		 ((TextView)findViewById(R.person_page.tvAge)).setText(user.getAge()>0?user.getAge()+"岁":"年龄不详");
		 ((TextView)findViewById(R.person_page.tvCurrLocation)).setText(((user.getCurrCity().replace("null", ""))+(user.getCurrDistrict().replace("null", ""))).length()>0?((user.getCurrCity().replace("null", ""))+(user.getCurrDistrict().replace("null", ""))):"");
		 // The mood line is shown only when the status text is non-blank after removing null;
		 // otherwise its view is hidden.
		 if(user.getStatusDes().replace("null", "").trim().length()>0)
			((TextView)findViewById(R.person_page.tvMood)).setText(user.getStatusDes().replace("null", ""));
		 else ((TextView)findViewById(R.person_page.tvMood)).setVisibility(View.GONE);
		// A failure anywhere below skips the whole list and shows one toast, for example a star or
		// blood-type index outside FinalData's arrays; the header views set above stay as they
		// are.
		try{
			
			//加载更多个人信息
			List<String> groups=new ArrayList<String>();
			// Holds one item list per entry in groups, in the same order.
			List<List<String>> items = new ArrayList<List<String>>();
			ArrayList<String> groups_baseInfoItems=new ArrayList<String>();
			if(user.getPetName().replace("null", "").length()>0)
				groups_baseInfoItems.add("昵称："+user.getPetName().replace("null", ""));
			if(user.getSex().replace("null", "").length()>0)
				groups_baseInfoItems.add("性别："+user.getSex().replace("null", ""));
			if(user.getRemark().replace("null", "").length()>0)
				groups_baseInfoItems.add("个性签名："+user.getRemark().replace("null", ""));
			if(user.getRegisterDate().replace("null","").length()>0)
				groups_baseInfoItems.add("注册时间："+user.getRegisterDate().replace("null", ""));
			if(user.getLastLoginDate().replace("null","").length()>0)
				groups_baseInfoItems.add("最近登录："+user.getLastLoginDate().replace("null", ""));
			// A coin count of 0 or less is left out.
			if(user.getHunterCoin()>0)
				groups_baseInfoItems.add("猎人金币数："+user.getHunterCoin());
			// An empty base-info list adds neither a group name nor an item list, and the same
			// rule holds for each group below.
			if(groups_baseInfoItems.size()>0)
			{
				groups.add("基本信息");
				items.add(groups_baseInfoItems);
			}
			
			ArrayList<String> groups_ContactsInfoItems=new ArrayList<String>();
			if(user.getQQ().replace("null","").length()>0)
				groups_ContactsInfoItems.add("QQ："+user.getQQ().replace("null", ""));
			if(user.getMSN().replace("null","").length()>0)
				groups_ContactsInfoItems.add("MSN："+user.getMSN().replace("null", ""));
			if(user.getBlog().replace("null","").length()>0)
				groups_ContactsInfoItems.add("博客："+user.getBlog().replace("null", ""));
			if(user.getEmail().replace("null","").length()>0)
				groups_ContactsInfoItems.add("E-mail："+user.getEmail().replace("null", ""));
			if(user.getMobileNum().replace("null","").length()>0)
				groups_ContactsInfoItems.add("手机："+user.getMobileNum().replace("null", ""));
			if(groups_ContactsInfoItems!=null&&groups_ContactsInfoItems.size()>0)
			{
			groups.add("联系方式");
			items.add(groups_ContactsInfoItems);
			}
			ArrayList<String> groups_FavInfoItems=new ArrayList<String>();
			if(user.getFavDes1().replace("null","").length()>0)
				groups_FavInfoItems.add("爱好1："+user.getFavDes1().replace("null", ""));
			if(user.getFavDes2().replace("null","").length()>0)
				groups_FavInfoItems.add("爱好2："+user.getFavDes2().replace("null", ""));
			if(user.getFavDes3().replace("null","").length()>0)
				groups_FavInfoItems.add("爱好3："+user.getFavDes3().replace("null", ""));
			// Star and blood type are indexes into FinalData arrays; 0 means unset and is skipped,
			// while other values are looked up without a range check.
			if(user.getStar()>0)
				groups_FavInfoItems.add("星座："+FinalData.stars[user.getStar()]);
			if(user.getBloodType()>0)
				groups_FavInfoItems.add("血型："+FinalData.blood_types[user.getBloodType()]);
			if(user.getStatusDes().replace("null","").length()>0)
				groups_FavInfoItems.add("心情："+user.getStatusDes().replace("null", ""));
			if(user.getBirthDay().replace("null","").length()>0)
				groups_FavInfoItems.add("生日："+user.getBirthDay().replace("null", ""));
			// The residence line appears when any of province, city or district is non-empty, and
			// the three parts are joined without separators; the hometown line below works the
			// same way.
			if(user.getCurrProvince().replace("null","").length()>0||user.getCurrCity().replace("null","").length()>0||user.getCurrDistrict().replace("null","").length()>0)
				groups_FavInfoItems.add("当前居住地："+user.getCurrProvince().replace("null", "")+user.getCurrCity().replace("null", "")+user.getCurrDistrict().replace("null", ""));
			if(user.getBirthPlace_Province().replace("null","").length()>0||user.getBirthPlace_City().replace("null","").length()>0||user.getBirthPlace_District().replace("null","").length()>0)
				groups_FavInfoItems.add("家乡："+user.getBirthPlace_Province().replace("null", "")+user.getBirthPlace_City().replace("null", "")+user.getBirthPlace_District().replace("null", ""));
			if(groups_FavInfoItems!=null&&groups_FavInfoItems.size()>0)
			{
				groups.add("缘分信息");
				items.add(groups_FavInfoItems);
			}
			ArrayList<String> groups_otherInfoItems=new ArrayList<String>();
			// When the index lookup throws, income falls back to printing the raw number, while
			// house, car and body type are simply left out.
			if(user.getIncome()>0){try{groups_otherInfoItems.add("收入："+FinalData.income_types[user.getIncome()]);}catch(Exception ex){groups_otherInfoItems.add("收入："+user.getIncome());}}
			if(user.getHouseType()>0){try{groups_otherInfoItems.add("房子："+FinalData.house_types[user.getHouseType()]);}catch(Exception ex){}}
			if(user.getCarType()>0){try{groups_otherInfoItems.add("汽车："+FinalData.cars_types[user.getCarType()]);}catch(Exception ex){} }
			if(user.getOccupation().replace("null","").length()>0)
				groups_otherInfoItems.add("职业："+user.getOccupation().replace("null", ""));
			if(user.getHeight()>0)
				groups_otherInfoItems.add("身高："+user.getHeight()+"cm");
			if(user.getWeight()>0)
				groups_otherInfoItems.add("体重："+user.getWeight()+"kg");
			if(user.getFitnessType()>0){try{ groups_otherInfoItems.add("体型："+FinalData.somatotypes[user.getFitnessType()]);}catch(Exception ex){}}
			// The first test is on the fate-info list built above, so only the size of the
			// other-info list decides whether this group appears.
			if(groups_FavInfoItems!=null&&groups_otherInfoItems.size()>0)
			{
				groups.add("其他信息");
				items.add(groups_otherInfoItems);
			}
			LinearLayout layout=(LinearLayout)findViewById(R.person_page_id.personInfoLayout);
			// Clearing first matters because onRestart calls this method again; without it the
			// groups would be added a second time.
			layout.removeAllViews();
			MyExpandableListViewAdapter adapter=new MyExpandableListViewAdapter(this, this, getLayoutInflater(), groups, items);
			adapter.AddView(layout);
		}catch(Exception ex)
		{
			// A duration of 1 equals Toast.LENGTH_LONG; the same value is used in MyHandler.
			Toast.makeText(this, "加载个人信息发送异常，可能暂时无法查看个人信息!", 1).show();
		}
	}
	
	/**
	 * 加为好友
	 * @param v
	 */
	public void MakeFriends(View v)
	{
		// Requests are sent only for a login user with a positive id; otherwise
		// CommonMethod.ShowDialog is called instead.
		if(((MyApp)this.getApplication()).getLoginUser().getUserId()>0)
	    {
		final ProgressDialog dialog=ProgressDialog.show(PersonPage.this, "", "正在发送添加好友请求...");
		dialog.show();
		// Built on the Looper of the thread running this click handler, the UI thread, so the
		// worker's messages are handled there.
		myHandler=new MyHandler(Looper.myLooper());
		new Thread()
		{
			public void run()
			{
			// The POST body is loginId&viewId, sent to FriendServlet.
			String dataStr=((MyApp)PersonPage.this.getApplication()).getLoginUser().getUserId()+"&"+viewUser_id;
			int connectionCount=0;
			int responseCode=-1;
			BaseUrl bu=new BaseUrl();
			String httpUrl=bu.baseUrlStr;
			while(connectionCount<3&&responseCode==-1)
			{
				try 
				{
					URL url=new URL(httpUrl+"FriendServlet");
					HttpURLConnection connection=(HttpURLConnection)url.openConnection();
					connection.setDoOutput(true);
					connection.connect();
					// Counts an attempt only after connect() returns; an exception before that
					// leaves the loop through the catch and break.
					connectionCount++;
					OutputStream os=connection.getOutputStream();
					os.write(dataStr.getBytes("utf-8"));
					os.flush();
					os.close();
					responseCode=connection.getResponseCode();
					if(responseCode==HttpURLConnection.HTTP_OK)
					{
						InputStream is = connection.getInputStream();
						byte[] b = CommonMethod.readAll(is);
						is.close();
						String data = new String(b, "utf-8");
						data = data.trim();
						if(data.length()>0){
						// Reply keywords are tried in this order with contains, and a reply
						// matching none of them posts no message.
						if(data.contains("existsFriend"))
						{
							Message message = myHandler.obtainMessage(0,viewPet_Name.replace("null", " ")+"已经是你的好友不能重复添加");
							myHandler.sendMessage(message);
						}else if(data.contains("existsMsg"))
						{
							Message message = myHandler.obtainMessage(0,"你已向"+viewPet_Name.replace("null", " ")+"发出了好友添加请求");
							myHandler.sendMessage(message);
						}else if(data.contains("successMsg"))
						{
							Message message = myHandler.obtainMessage(0,"添加好友请求成功，等待"+viewPet_Name.replace("null", " ")+"回复添加好友确认信息");
							myHandler.sendMessage(message);
						}else if(data.contains("failMsg"))
						{
							Message message = myHandler.obtainMessage(0,"添加好友请求失败，请再试一次");
							myHandler.sendMessage(message);
						}
						}
					}
					// Returns to the loop test: any status other than -1 ends the loop, while -1
					// (no valid HTTP status) starts another attempt, up to three.
					continue;
				}catch(MalformedURLException ex)
				{Message message = myHandler.obtainMessage(0, "网络链接不可用");myHandler.sendMessage(message);
				
				}
				catch(IOException ex)
				{Message message = myHandler.obtainMessage(0, "提交数据失败，请查看网络链接是否可用");myHandler.sendMessage(message);}
				// Reached only after an exception, so a failed connection is not retried.
				break;
			}
			// After three attempts the timeout toast is posted as well.
			if(connectionCount>=3){Message message = myHandler.obtainMessage(0, "请求超时，请再试一次");myHandler.sendMessage(message);}
			// The progress dialog is closed whatever the outcome.
			dialog.dismiss();
			}
		}.start();
	    }else{CommonMethod cm=new CommonMethod();cm.ShowDialog(this, getLayoutInflater(), PersonPage.this);}
	}
	
	/**
	 * 关注好友
	 * @param v
	 */
	public void TakeFoucs(View v)
	{
		// Same login check as MakeFriends: a non-positive id calls CommonMethod.ShowDialog instead
		// of sending.
		if(((MyApp)this.getApplication()).getLoginUser().getUserId()>0)
	    {
		String message="";
		// The progress text follows the current follow state: adding when not followed, cancelling
		// when followed.
		if(!isFocus)message="正在添加对"+viewPet_Name+"的关注...";
		else message="正在取消对"+viewPet_Name+"的关注...";	
		final ProgressDialog dialog=ProgressDialog.show(PersonPage.this, "",message);
		dialog.show();
		myHandler=new MyHandler(Looper.myLooper());
		new Thread()
		{
			public void run()
			{
			// Body is loginId&viewId&add or &cancel, chosen from isFocus when the worker builds
			// it, and posted to MyFocusServlet.
			String dataStr=((MyApp)PersonPage.this.getApplication()).getLoginUser().getUserId()+"&"+viewUser_id+"&"+(!isFocus?"add":"cancel");
			int connectionCount=0;
			int responseCode=-1;
			BaseUrl bu=new BaseUrl();
			String httpUrl=bu.baseUrlStr;
			while(connectionCount<3&&responseCode==-1)
			{
				try 
				{
					URL url=new URL(httpUrl+"MyFocusServlet");
					HttpURLConnection connection=(HttpURLConnection)url.openConnection();
					connection.setDoOutput(true);
					connection.connect();
					connectionCount++;
					OutputStream os=connection.getOutputStream();
					os.write(dataStr.getBytes("utf-8"));
					os.flush();
					os.close();
					responseCode=connection.getResponseCode();
					if(responseCode==HttpURLConnection.HTTP_OK)
					{
						InputStream is = connection.getInputStream();
						byte[] b = CommonMethod.readAll(is);
						is.close();
						String data = new String(b, "utf-8");
						data = data.trim();
						if(data.length()>0){
						// isFocus is read again here to pick how the reply is parsed, matching the
						// verb chosen for the body.
						if(!isFocus){
						// exists is tested before success, so a reply containing both words is
						// treated as already followed.
						if(data.contains("exists"))
						{
							Message message = myHandler.obtainMessage(0,"你已经对"+viewPet_Name+"进行了关注");
							myHandler.sendMessage(message);
						}else if(data.contains("success"))
						{
							// what 1 makes MyHandler restyle the button as the cancel-follow
							// button; isFocus is set before the message is sent.
							Message message = myHandler.obtainMessage(1,"关注"+viewPet_Name+"成功");
							isFocus=true;
							myHandler.sendMessage(message);
						}else if(data.contains("fail"))
						{
							Message message = myHandler.obtainMessage(0,"很遗憾，请再试一次");
							myHandler.sendMessage(message);
						}
						}
						else
						{
							if(data.contains("success"))
							{
								// what 2 makes MyHandler restore the plain follow button; isFocus
								// goes back to false after the message is sent.
								Message message = myHandler.obtainMessage(2,"你已经取消对"+viewPet_Name+"的关注");
								myHandler.sendMessage(message);
								isFocus=false;
							}else if(data.contains("fail"))
							{
								Message message = myHandler.obtainMessage(0,"很遗憾，请再试一次");
								myHandler.sendMessage(message);
							}
						}
						}
					}
					else continue;
				}catch(MalformedURLException ex)
				{Message message = myHandler.obtainMessage(0, "网络链接不可用");myHandler.sendMessage(message);
				
				}
				catch(IOException ex)
				{Message message = myHandler.obtainMessage(0, "提交数据失败，请查看网络链接是否可用");myHandler.sendMessage(message);}
				break;
			}
			if(connectionCount>=3){Message message = myHandler.obtainMessage(0, "请求超时，请再试一次");myHandler.sendMessage(message);}
			dialog.dismiss();
			}
		}.start();
	    }else{CommonMethod cm=new CommonMethod();cm.ShowDialog(this, getLayoutInflater(), PersonPage.this);}
	}
	
	/**
	 * 留言
	 * @param v
	 */
	public void LeaveMessage(View v)
	{
		
		// No login check here: the worker starts LeaveWorkActivity with the shown user's id as
		// userId and then closes the dialog.
		final ProgressDialog dialog=ProgressDialog.show(PersonPage.this, "", "正在进入留言板...");
		dialog.show();
		new Thread()
		{
			public void run()
			{
				Intent intent=new Intent(PersonPage.this, LeaveWorkActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("userId", viewUser_id);
				startActivity(intent);
				dialog.dismiss();
			}
		}.start();
	
	}
	
	/**
	 * 进入个人相册
	 * @param v
	 */
	public void EnterPhotoAlbum(View v)
	{
		// Compares the album counter text with "0" exactly; that text comes trimmed from the
		// counter reply or from onRestart.
		if(!tvPhotoAlbumTotal.getText().toString().equals("0"))
		{
		final ProgressDialog dialog=ProgressDialog.show(PersonPage.this, "", "正在进入个人相册,请稍侯...");
		dialog.show();
		myHandler=new MyHandler(Looper.myLooper());
		new Thread()
		{
			public void run()
			{
				LoadPhotoInfo();
				dialog.dismiss();
			}
		}.start();
		}
		else
		{
			// With zero albums the owner can still open the album screen, while anyone else only
			// gets a toast.
			if(((MyApp)this.getApplication()).getLoginUser().getUserId()==viewUser_id)
			{
				final ProgressDialog dialog=ProgressDialog.show(PersonPage.this, "", "正在进入个人相册,请稍侯...");
				dialog.show();
				myHandler=new MyHandler(Looper.myLooper());
				new Thread()
				{
					public void run()
					{
						LoadPhotoInfo();
						dialog.dismiss();
					}
				}.start();
			}
			else Toast.makeText(this, "用户还没有创建过任何相册", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 获取个人相册信息
	 */
	public void LoadPhotoInfo()
	{
		// GETs PhotoAlbumServlet for viewUser_id, with visible=all on the own page and
		// visible=public otherwise, then hands the text between the first { and the first } to
		// PhotoAlbum; a reply {x;y} becomes the data extra x;y. It runs on the worker thread and
		// posts failures through myHandler, which EnterPhotoAlbum sets first.
		int connectionCount=0;
		int responseCode=-1;
		BaseUrl bu=new BaseUrl();
		String httpUrl=bu.baseUrlStr;
		String urlStr=httpUrl+"PhotoAlbumServlet?userId="+viewUser_id;
		if(((MyApp)this.getApplication()).getLoginUser().getUserId()==viewUser_id)urlStr+="&visible=all";
		else urlStr+="&visible=public";
		while(connectionCount<3&&responseCode==-1)
		{
			try {
				URL url=new URL(urlStr);
				HttpURLConnection connection=(HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				connectionCount++;
				// The body is read before the status is checked, so a status that makes
				// getInputStream throw ends in the IOException branch below.
				InputStream is=connection.getInputStream();
				byte[] b=CommonMethod.readAll(is);
				is.close();
				responseCode=connection.getResponseCode();
				if(responseCode==HttpURLConnection.HTTP_OK)
				{
					String photoAblumsInfo=new String(b,"utf-8").trim();
					// When both braces are present only the text between the first { and the first
					// } is kept; otherwise any stray brace is removed.
					if(photoAblumsInfo.contains("{")&&photoAblumsInfo.contains("}"))
						photoAblumsInfo=photoAblumsInfo.substring(photoAblumsInfo.indexOf("{")+1, photoAblumsInfo.indexOf("}"));
					else photoAblumsInfo=photoAblumsInfo.replace("{", "").replace("}", "");
					if(photoAblumsInfo.trim().length()>0)
					{
						Intent intent=new Intent(PersonPage.this,PhotoAlbum.class);
					    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    intent.putExtra("userId", viewUser_id);
					    intent.putExtra("data", photoAblumsInfo);
					    startActivity(intent);
					}else
					{
						// An empty album list still opens PhotoAlbum for the owner, with empty
						// data; another user gets a message instead.
						if(((MyApp)PersonPage.this.getApplication()).getLoginUser().getUserId()==viewUser_id)
						{
							Intent intent=new Intent(PersonPage.this,PhotoAlbum.class);
						    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						    intent.putExtra("userId", viewUser_id);
						    intent.putExtra("data", photoAblumsInfo);
						    startActivity(intent);
						}else
						{
							Message message=myHandler.obtainMessage(0,"用户还没有创建过任何相册");
							myHandler.sendMessage(message);
						}
					}
				}
				else continue;
			}catch(MalformedURLException ex)
			{
				Message message=myHandler.obtainMessage(0,"读取相册数据发生异常，请检查网络链接是否可用");
				myHandler.sendMessage(message);
			}catch(IOException ex)
			{
				Message message=myHandler.obtainMessage(0,"读取相册数据发生异常，请检查网络链接是否可用");
				myHandler.sendMessage(message);
			}
			break;
		}
		// The timeout message is sent only when three attempts all returned -1.
		if(responseCode==-1&&connectionCount>=3)
		{
			Message message=myHandler.obtainMessage(0,"请求超时，请稍后再试");
			myHandler.sendMessage(message);
		}
	}
	
	/**
	 * 修改个人信息
	 * @param v
	 */
	public void ModifyPersonInfo(View v)
	{
		// Asks which section to edit with the radio buttons of the modifyitem layout; the checked
		// button picks the editor, and if none is checked, OK does nothing.
		final View mv=getLayoutInflater().inflate(R.layout.modifyitem, null);
		new AlertDialog.Builder(this).setTitle("修改个人信息").setView(mv).setPositiveButton("确定", new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog,
				int which) {
			if(((RadioButton)mv.findViewById(R.modifyitem.rbtnbase)).isChecked())
			{
				final ProgressDialog dialog1=ProgressDialog.show(PersonPage.this, "", "正在进入修改个人基本信息界面...");
			    dialog1.show();
			    myHandler=new MyHandler(Looper.myLooper());
			    new Thread()
			    {
			    	public void run()
			    	{startActivity(new Intent(PersonPage.this, ModifyBaseInfo.class));
			    	dialog1.dismiss();
			    	}
			    }.start();
				
			}else if(((RadioButton)mv.findViewById(R.modifyitem.rbtncontact)).isChecked())
			{
				final ProgressDialog dialog2=ProgressDialog.show(PersonPage.this, "", "正在进入修改个人联系信息界面...");
			    dialog2.show();
			    myHandler=new MyHandler(Looper.myLooper());
			    new Thread()
			    {
			    	public void run()
			    	{
			    	startActivity(new Intent(PersonPage.this, ModifyContactInfo.class));
			    	dialog2.dismiss();
			    	}
			    }.start();
				
			}else if(((RadioButton)mv.findViewById(R.modifyitem.rbtnfav)).isChecked())
			{
				final ProgressDialog dialog3=ProgressDialog.show(PersonPage.this, "", "正在进入修改个人缘分信息界面...");
			    dialog3.show();
			    myHandler=new MyHandler(Looper.myLooper());
			    new Thread()
			    {
			    	public void run()
			    	{
			    		// The fate-info editor needs its type list first, so LoadFavTypes fetches
			    		// it on this worker thread and starts ModifyFavInfo itself.
			    		LoadFavTypes(null);
			    	
			    	dialog3.dismiss();
			    	}
			    }.start();
			    
			}
			else if(((RadioButton)mv.findViewById(R.modifyitem.rbtnother)).isChecked())
			{
				final ProgressDialog dialog4=ProgressDialog.show(PersonPage.this, "", "正在进入修改个人其它信息界面...");
			    dialog4.show();
			    myHandler=new MyHandler(Looper.myLooper());
			    new Thread()
			    {
			    	public void run()
			    	{startActivity(new Intent(PersonPage.this, ModifyOtherInfo.class));
			    	dialog4.dismiss();
			    	}
			    }.start();
			}
		}}).setNegativeButton("取消", null).show();
	}
	
	/**
	 * 更新心情
	 * @param v
	 */
	public void RefreshPersonMood(View v)
	{
		// LoadMoods posts the mood list as what 3, and MyHandler then opens the mood chooser on
		// the UI thread.
		final ProgressDialog dialog=ProgressDialog.show(PersonPage.this, "", "正在加载心情基本数据...");
		dialog.show();
		myHandler=new MyHandler(Looper.myLooper());
		new Thread()
		{
		
			public void run() 
			{
		    LoadMoods();
			
			dialog.dismiss();
			}
		}.start();
	}
	
	/**
	 * On return to this page the own profile is rebuilt from the login user, which can have
	 * changed, for example the mood set by MyHandler. A positive MyApp.successCount replaces both
	 * album counters and is then reset to 0, so each value is applied once.
	 */
	public void onRestart()
	{
		if(viewUser_id==((MyApp)getApplication()).getLoginUser().getUserId())
		LoadExpandListView(((MyApp)getApplication()).getLoginUser());
		if(((MyApp)getApplication()).successCount>0){
			this.tvPhotoAlbumTotal.setText(String.valueOf(((MyApp)getApplication()).successCount));
			this.bottomPhotoAlbumTotal.setText("个人相册("+String.valueOf(((MyApp)getApplication()).successCount)+")");
			((MyApp)getApplication()).successCount=0;
			}
				super.onRestart();
	}
	
	/**
	 * 加载用户爱好类型
	 */
	public void LoadFavTypes(String[] moods)
	{
		// GETs UserFavoriteServlet?favtypeId=0, expects ;-separated id&description entries between
		// braces, and starts ModifyFavInfo with two parallel arrays headed by the placeholder id 0
		// and 请选择类型. For a body {5&A;7&B} the extras are favTypeIds [0,5,7] and fav1TypeDeses
		// [请选择类型,A,B]; split drops the empty piece after the final &.
		int connectionCount=0;
		int responseCode=-1;
		BaseUrl bu=new BaseUrl();
		while(connectionCount<3&&responseCode==-1)
		{
			try {
				URL url=new URL(bu.baseUrlStr+"UserFavoriteServlet?favtypeId=0");
				HttpURLConnection connection=(HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				connectionCount++;
				responseCode=connection.getResponseCode();
				if(responseCode==HttpURLConnection.HTTP_OK)
				{
				InputStream is=connection.getInputStream();
			    byte[] b=CommonMethod.readAll(is);
			    is.close();
			    String data=new String(b,"utf-8");
			    if(data.contains("{")&&data.contains("}"))
					data=data.substring(data.indexOf("{")+1, data.indexOf("}"));
					else data=data.replace("{", "").replace("}", "");
			    // A body without any & counts as a failed load and is reported through myHandler.
			    if(data.length()>0&&data.contains("&"))
			    {
			    	String[] items=data.split(";");
			    	if(items.length>0)
			    	{
			    		
			    		String favTypeIdsStr="0&";
			    		String favTypeDesesStr="请选择类型&";
			    		for(String item:items)
			    		{
			    			String[] values=item.split("&");
			    			// Entries with fewer than two &-parts are skipped, which keeps the two
			    			// arrays the same length.
			    			if(values.length>=2)
			    			{
			    				favTypeIdsStr+=values[0]+"&";
			    				favTypeDesesStr+=values[1]+"&";
			    			}
			    		}
			    		Intent intent=new Intent();
			    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    		intent.putExtra("favTypeIds", favTypeIdsStr.split("&"));
			    		intent.putExtra("fav1TypeDeses", favTypeDesesStr.split("&"));
			    		intent.setClass(PersonPage.this, ModifyFavInfo.class);
			    		startActivity(intent);
			    	}
			    	
			    }else
			    {
			    	Message message=myHandler.obtainMessage(0, "加载查询条件数据失败，请再试一次");
			    	myHandler.sendMessage(message);
			    }
				}
				else continue;
			}catch(MalformedURLException ex)
			{
				Message message=myHandler.obtainMessage(0, "读取查询条件数据发生异常，请检查网络链接是否可用");
		    	myHandler.sendMessage(message);
			}catch(IOException ex)
			{
				Message message=myHandler.obtainMessage(0, "读取查询条件数据发生异常，请检查网络链接是否可用");
		    	myHandler.sendMessage(message);
			}
			break;
		}
		if(responseCode==-1&&connectionCount>=3)
		{
			Message message=myHandler.obtainMessage(0, "请求超时，请稍后再试");
	    	myHandler.sendMessage(message);
		}
	}
	
	/**
	 * 加载基本心情数据
	 */
	public void LoadMoods()
	{
		// GETs the mood list from BaseQueryServlet and forwards the text between the braces to
		// MyHandler as what 3, where the chooser dialog is built; on failure it posts only status
		// messages.
		int connectionCount=0;
		int responseCode=-1;
		BaseUrl bu=new BaseUrl();
		while(connectionCount<3&&responseCode==-1)
		{
			try {
				URL url=new URL(bu.baseUrlStr+"BaseQueryServlet?queryParam=mood");
				HttpURLConnection connection=(HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				connectionCount++;
				responseCode=connection.getResponseCode();
				if(responseCode==HttpURLConnection.HTTP_OK)
				{
				InputStream is=connection.getInputStream();
			    byte[] b=CommonMethod.readAll(is);
			    is.close();
			    String data=new String(b,"utf-8");
			    if(data.contains("{")&&data.contains("}"))
					data=data.substring(data.indexOf("{")+1, data.indexOf("}"));
					else data=data.replace("{", "").replace("}", "");
			    // A body without any & is treated as a failed load.
			    if(data.length()>0&&data.contains("&"))
			    {
							Message message=myHandler.obtainMessage(3,data);
							myHandler.sendMessage(message);
			    }else
			    {
			    	Message message=myHandler.obtainMessage(0, "加载基本心情数据失败，请再试一次");
			    	myHandler.sendMessage(message);
			    }
				}
				else continue;
			}catch(MalformedURLException ex)
			{
				Message message=myHandler.obtainMessage(0, "加载基本心情数据失败，请检查网络链接是否可用");
		    	myHandler.sendMessage(message);
			}catch(IOException ex)
			{
				Message message=myHandler.obtainMessage(0, "加载基本心情数据失败，请检查网络链接是否可用");
		    	myHandler.sendMessage(message);
			}
			break;
		}
		if(responseCode==-1&&connectionCount>=3)
		{
			Message message=myHandler.obtainMessage(0, "请求超时，请稍候再试");
	    	myHandler.sendMessage(message);
		}
	}
	
	/**
	 * 基本数据加载方法
	 * @param cls
	 */
	public void LoadMoods(final Class<?>cls)
	{
		// Makes the same mood request, puts 请选择心情 in front and splits the result on &. For cls
		// ModifyFavInfo it calls LoadFavTypes with that array; otherwise it starts cls with the
		// array as the moods extra. Failures are reported with Toast directly instead of
		// myHandler, and Toast.makeText needs a thread with a Looper, so this variant suits
		// callers on such a thread.
		int connectionCount=0;
		int responseCode=-1;
		BaseUrl bu=new BaseUrl();
		while(connectionCount<3&&responseCode==-1)
		{
			try {
				URL url=new URL(bu.baseUrlStr+"BaseQueryServlet?queryParam=mood");
				HttpURLConnection connection=(HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				connectionCount++;
				responseCode=connection.getResponseCode();
				if(responseCode==HttpURLConnection.HTTP_OK)
				{
				InputStream is=connection.getInputStream();
			    byte[] b=CommonMethod.readAll(is);
			    is.close();
			    String data=new String(b,"utf-8");
			    if(data.contains("{")&&data.contains("}"))
					data=data.substring(data.indexOf("{")+1, data.indexOf("}"));
					else data=data.replace("{", "").replace("}", "");
			    if(data.length()>0&&data.contains("&"))
			    {
			    	data="请选择心情&"+data;
			    	if(cls==ModifyFavInfo.class)LoadFavTypes(data.split("&"));
			    	else
			    	{
			    		Intent intent=new Intent();
			    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    		intent.putExtra("moods", data.split("&"));
			    		intent.setClass(PersonPage.this, cls);
			    		startActivity(intent);
			    	}
			    }else
			    {
			    	Toast.makeText(PersonPage.this, "加载查询条件数据失败，请再试一次", Toast.LENGTH_SHORT).show();
			    }
				}
				else continue;
			}catch(MalformedURLException ex)
			{
		    	// Exception toasts show the exception's own message text.
		    	Toast.makeText(PersonPage.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
			}catch(IOException ex)
			{
		    	Toast.makeText(PersonPage.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		}
		if(responseCode==-1&&connectionCount>=3)
		{
	    	Toast.makeText(PersonPage.this, "请求超时，请稍候再试", Toast.LENGTH_SHORT).show();
		}
	}

	 /**
	  * Closes the page; onDestroy then clears the view user.
	  */
	 public void GoBack(View v)
	 {
		 finish();
	 }
	
	 /**
	  * 进入空闲日历管理页面
	  * @param v
	  */
	 public void LoadFreeDateManager(View v)
	 {
		 // With a zero count another user's calendar is refused with a toast, while the owner
		 // still opens it through the same loader.
		 if(tvFreeDateTotal.getText().toString().equals("0"))
		 {
			 if(((MyApp)this.getApplication()).getLoginUser().getUserId()!=viewUser_id)
			 Toast.makeText(this, viewPet_Name+"暂时没有创建过空闲日历", Toast.LENGTH_SHORT).show();
			 else{
				 final ProgressDialog dialog=ProgressDialog.show(PersonPage.this, "", "正在加载"+viewPet_Name+"的个人空闲日历数据...");
					dialog.show();
					myHandler=new MyHandler(Looper.myLooper());
					new Thread()
					{
					
						public void run() 
						{
							LoadFreeDataList("正在加载"+viewPet_Name+"的个人空闲日历数据...");
						
						dialog.dismiss();
						}
					}.start();
			 }
		 }else
		 {
			 final ProgressDialog dialog=ProgressDialog.show(PersonPage.this, "", "正在加载"+viewPet_Name+"的个人空闲日历数据...");
				dialog.show();
				myHandler=new MyHandler(Looper.myLooper());
				new Thread()
				{
				
					public void run() 
					{
						LoadFreeDataList("正在加载"+viewPet_Name+"的个人空闲日历数据...");
					
					dialog.dismiss();
					}
				}.start();
		 }
	 }
	 
	/**
	 * 加载用户空闲日程信息
	 */
	private void LoadFreeDataList(String showMsg) {
		// GETs FreeDateServlet for viewUser_id with an empty pageIndex, and on an OK reply it
		// starts FreeDateManager even when the data is empty. The request URL is passed on as
		// urlStr, together with showMsg and the user's id and name.
		int connectionCount=0;
		int responseCode=-1;
		BaseUrl bu=new BaseUrl();
		String httpUrl=bu.baseUrlStr;
		while (connectionCount<3&&responseCode==-1) {
			try {
				String urlStr=httpUrl+"FreeDateServlet?userId="+viewUser_id+"&handler=select&pageIndex=";
				URL url=new URL(urlStr);
				HttpURLConnection connection=(HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				connectionCount++;
				responseCode=connection.getResponseCode();
				if(responseCode==HttpURLConnection.HTTP_OK)
				{
					InputStream is=connection.getInputStream();
					byte[] b=CommonMethod.readAll(is);
					is.close();
					String data=new String(b,"utf-8").trim();
					if(data.contains("{")&&data.contains("}"))
						data=data.substring(data.indexOf("{")+1, data.indexOf("}"));
					else data=data.replace("{", "").replace("}", "");
					// No emptiness check comes before this start, unlike the activity and album
					// loaders.
					Intent intent=new Intent(this, FreeDateManager.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("userId", viewUser_id);
					intent.putExtra("data", data);
					intent.putExtra("viewPet_Name", viewPet_Name);
					intent.putExtra("showMsg", showMsg);
					intent.putExtra("urlStr", urlStr);
					startActivity(intent);
				}
				else continue;
			} catch (MalformedURLException ex) {
				Message message=myHandler.obtainMessage(0,"读取用户空闲日历发生异常，请检查网络链接是否可用");
		        myHandler.sendMessage(message);
			} catch (IOException ex) {
				Message message=myHandler.obtainMessage(0,"读取用户空闲日历发生异常，请检查网络链接是否可用");
		        myHandler.sendMessage(message);
			}
			break;
		}
		if(connectionCount>=3&&responseCode==-1)
		{Message message=myHandler.obtainMessage(0, "请求超时，请稍后再试");
		myHandler.sendMessage(message);}
	}
	 
	/**
	 * 查看用户参加的聚会
	 * @param v
	 */
	public void LoadUserAttendActivities(View v) 
	 {
		 // A counter of exactly "0" never sends a request; the else branch only shows a toast that
		 // depends on whose page this is.
		 if(!tvAttendActTotal.getText().toString().equals("0"))
		 {
			 final ProgressDialog dialog=ProgressDialog.show(PersonPage.this, "", "正在加载用户参加的活动,...");
				dialog.show();
				myHandler=new MyHandler(Looper.myLooper());
				new Thread()
				{
					public void run() 
					{
						int connectionCount=0;
						int responseCode=-1;
						BaseUrl bu=new BaseUrl();
						String httpUrl=bu.baseUrlStr;
						// The query URL ends in pageIndex= with no value; that exact string is
						// passed to LoadFriendActList as urlStr.
						String urlStr=httpUrl+"CreateActivityServlet?viewUserId="+viewUser_id+"&handler=viewUserQuery";
						// open=true is sent when the page is the viewer's own or isFriend is set,
						// and open=false otherwise.
						if(((MyApp)PersonPage.this.getApplication()).getLoginUser().getUserId()==viewUser_id||isFriend)urlStr+="&open=true&pageIndex=";
						else urlStr+="&open=false&pageIndex=";
						while (connectionCount<3&&responseCode==-1) {
							try {
								URL url=new URL(urlStr);
								HttpURLConnection connection=(HttpURLConnection)url.openConnection();
								connection.setDoInput(true);
								connection.connect();
								connectionCount++;
								responseCode=connection.getResponseCode();
								if(responseCode==HttpURLConnection.HTTP_OK)
								{
									InputStream is=connection.getInputStream();
								    byte[] b=CommonMethod.readAll(is);
								    is.close();
								    String data=new String(b,"utf-8").trim();
								    if(data.contains("{")&&data.contains("}"))
										data=data.substring(data.indexOf("{")+1, data.indexOf("}"));
										else data=data.replace("{", "").replace("}", "");
								    // A body without any & is taken to mean no activities and only
								    // posts a message.
								    if(data.length()>0&&data.contains("&"))
								    {
							    		Intent intent=new Intent(PersonPage.this, LoadFriendActList.class);
							    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							    		intent.putExtra("data", data);
							    		intent.putExtra("urlStr", urlStr);
							    		intent.putExtra("title", "参加的聚会");
							    		// showType 3 marks the attended list; the created list
							    		// below uses 4 with the same screen.
							    		intent.putExtra("showType", 3);
							    		startActivity(intent);
								    }else
								    {
								    	Message message=myHandler.obtainMessage(0,"用户暂时没有参加任何活动");
										myHandler.sendMessage(message);
								    }
								}
								else continue;
							}catch(MalformedURLException ex)
							{
								Message message=myHandler.obtainMessage(0,"网络链接地址错误，请检查网络链接是否可用");
								myHandler.sendMessage(message);
							}catch(IOException ex)
							{
								Message message=myHandler.obtainMessage(0,"读取数据失败，请再试一次");
								myHandler.sendMessage(message);
							}
							break;
						}
						if(responseCode==-1&&connectionCount>=3)
						{
							Message message=myHandler.obtainMessage(0, "请求超时，请稍后再试");
					    	myHandler.sendMessage(message);
						}
						dialog.dismiss();
					}
				}.start();
			}else
			{
				if(((MyApp)PersonPage.this.getApplication()).getLoginUser().getUserId()==this.viewUser_id)
					Toast.makeText(this, "你暂时还没有参加任何活动", Toast.LENGTH_SHORT).show();
				else Toast.makeText(this, viewPet_Name+"暂时没有参加任何活动", Toast.LENGTH_SHORT).show();
				
			}
	 }
	/**
	 * 查看用户组织的聚会
	 * @param v
	 */
	public void LoadUserCreateActivities(View v) 
	 {
		// Same flow as the attended list, but with handler=viewUserCreateActsQuery, a different
		// title and showType 4.
		if(!tvCreaterActTotal.getText().toString().equals("0"))
		 {
			 final ProgressDialog dialog=ProgressDialog.show(PersonPage.this, "", "正在加载用户创建的活动...");
				dialog.show();
				myHandler=new MyHandler(Looper.myLooper());
				new Thread()
				{
					public void run() 
					{
						int connectionCount=0;
						int responseCode=-1;
						BaseUrl bu=new BaseUrl();
						String httpUrl=bu.baseUrlStr;
						String urlStr=httpUrl+"CreateActivityServlet?viewUserId="+viewUser_id+"&handler=viewUserCreateActsQuery";
						if(((MyApp)PersonPage.this.getApplication()).getLoginUser().getUserId()==viewUser_id||isFriend)urlStr+="&open=true&pageIndex=";
						else urlStr+="&open=false&pageIndex=";
						while (connectionCount<3&&responseCode==-1) {
							try {
								URL url=new URL(urlStr);
								HttpURLConnection connection=(HttpURLConnection)url.openConnection();
								connection.setDoInput(true);
								connection.connect();
								connectionCount++;
								responseCode=connection.getResponseCode();
								if(responseCode==HttpURLConnection.HTTP_OK)
								{
									InputStream is=connection.getInputStream();
								    byte[] b=CommonMethod.readAll(is);
								    is.close();
								    String data=new String(b,"utf-8").trim();
								    if(data.contains("{")&&data.contains("}"))
										data=data.substring(data.indexOf("{")+1, data.indexOf("}"));
										else data=data.replace("{", "").replace("}", "");
								    if(data.length()>0&&data.contains("&"))
								    {
							    		Intent intent=new Intent(PersonPage.this, LoadFriendActList.class);
							    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							    		intent.putExtra("data", data);
							    		intent.putExtra("title", "组织的聚会");
							    		intent.putExtra("urlStr", urlStr);
							    		// showType 4 tells LoadFriendActList this is the
							    		// organised-activity list.
							    		intent.putExtra("showType", 4);
							    		startActivity(intent);
								    }else
								    {
								    	Message message=myHandler.obtainMessage(0,"用户暂时没有组织任何聚会");
										myHandler.sendMessage(message);
								    }
								}
								else continue;
							}catch(MalformedURLException ex)
							{
								Message message=myHandler.obtainMessage(0,"网络链接地址错误，请检查网络设置是否正确");
								myHandler.sendMessage(message);
							}catch(IOException ex)
							{
								Message message=myHandler.obtainMessage(0,"读取数据失败，请检查网络连接是否可用");
								myHandler.sendMessage(message);
							}
							break;
						}
						if(responseCode==-1&&connectionCount>=3)
						{
							Message message=myHandler.obtainMessage(0, "请求超时，请稍后再试");
					    	myHandler.sendMessage(message);
						}
						dialog.dismiss();
					}
				}.start();
			}else
			{
				if(((MyApp)PersonPage.this.getApplication()).getLoginUser().getUserId()==viewUser_id)
					Toast.makeText(this, "你暂时还没有组织过活动", Toast.LENGTH_SHORT).show();
				else Toast.makeText(this, viewPet_Name+"暂时没有组织任何活动", Toast.LENGTH_SHORT).show();
				
			}
	 }
	
	/**
	 * 加载个人签到记录
	 * @param v
	 */
	public void LoadSignInHistoryRecord(View v)
	{
		// A non-zero counter loads the records for anyone; with zero only the owner reaches the
		// same loader below.
		if(!tvSignInTotal.getText().toString().equals("0"))
		{
			// The final true argument makes the ProgressDialog indeterminate.
			final ProgressDialog dialog=ProgressDialog.show(PersonPage.this, "", "正在加载个人签到历史记录..",true);
			dialog.show();
			this.myHandler=new MyHandler(Looper.myLooper());
			new Thread()
			{
				public void run()
				{
					int responseCode = -1;
					int connectCount = 0;
					BaseUrl bu=new BaseUrl();
					String httpUrl=bu.baseUrlStr;
					while(responseCode==-1&&connectCount<3)
					{
						try
						{
						// Asks SignInRecordServlet for page 0; setDoInput is left at its default,
						// which is already true for HttpURLConnection.
						URL url= new URL(httpUrl+"SignInRecordServlet?id="+ PersonPage.this.viewUser_id+"&pageIndex=0");
						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						connection.connect();
						connectCount++;
						responseCode=connection.getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_OK) 
					    {
							InputStream is = connection.getInputStream();
							byte[] data = CommonMethod.readAll(is);
							is.close();
							String dataStr=new String(data, "utf-8").trim();
							// Unlike the other readers this keeps everything up to the last }, so
							// inner braces survive: {a{b}c} becomes a{b}c.
							if(dataStr.contains("{")&&dataStr.contains("}"))
								dataStr=dataStr.substring(dataStr.indexOf("{")+1,dataStr.lastIndexOf("}"));
							else dataStr=dataStr.replace("{", "").replace("}", "");
							if(dataStr!=null&&dataStr.length()>0)
							{
								Intent intent = new Intent(PersonPage.this,SignInHistory.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("listData",dataStr);
								intent.putExtra("userId", PersonPage.this.viewUser_id);
								// The SignInHistory title reuses the current sign-in counter text,
								// e.g. 签到记录(7) for a counter of 7.
								intent.putExtra("signInTotal","签到记录("+PersonPage.this.tvSignInTotal.getText().toString()+")");
								PersonPage.this.startActivity(intent);
							}else
							{
								Message message=PersonPage.this.myHandler.obtainMessage(0, "查找用户签到记录失败，请再试一次");
								PersonPage.this.myHandler.sendMessage(message);
							}
						}
						else continue;
						}catch(UnsupportedEncodingException ex)
						{
							// UnsupportedEncodingException is an IOException subclass caught
							// first; a MalformedURLException goes to the general IOException
							// branch.
							Message message=PersonPage.this.myHandler.obtainMessage(0, "请求网络资源地址不正确,请检查网络链接是否正常");
							PersonPage.this.myHandler.sendMessage(message);
						}catch(IOException ex)
						{
							Message message=PersonPage.this.myHandler.obtainMessage(0, "读取签到历史信息发生异常，请稍候再试!");
							PersonPage.this.myHandler.sendMessage(message);
						}
						break;
					}
					// Tests only the attempt count, so the timeout message is posted whenever
					// three attempts were made.
					if(connectCount>=3)
					{
						Message message=PersonPage.this.myHandler.obtainMessage(0, "请求超时，请再试一次!");
						PersonPage.this.myHandler.sendMessage(message);
					}
					dialog.dismiss();
				}
			}.start();
		}else
		{
			// The owner's zero-count path repeats the loader above; only the empty-result message
			// differs.
			if(((MyApp)PersonPage.this.getApplication()).getLoginUser().getUserId()==viewUser_id)
			{
				final ProgressDialog dialog=ProgressDialog.show(PersonPage.this, "", "正在加载个人签到历史记录..",true);
				dialog.show();
				this.myHandler=new MyHandler(Looper.myLooper());
				new Thread()
				{
					public void run()
					{
						int responseCode = -1;
						int connectCount = 0;
						BaseUrl bu=new BaseUrl();
						String httpUrl=bu.baseUrlStr;
						while(responseCode==-1&&connectCount<3)
						{
							try
							{
							URL url= new URL(httpUrl+"SignInRecordServlet?id="+ PersonPage.this.viewUser_id+"&pageIndex=0");
							HttpURLConnection connection = (HttpURLConnection) url.openConnection();
							connection.connect();
							connectCount++;
							responseCode=connection.getResponseCode();
							if (responseCode == HttpURLConnection.HTTP_OK) 
						    {
								InputStream is = connection.getInputStream();
								byte[] data = CommonMethod.readAll(is);
								is.close();
								String dataStr=new String(data, "utf-8").trim();
								if(dataStr.contains("{")&&dataStr.contains("}"))
									dataStr=dataStr.substring(dataStr.indexOf("{")+1,dataStr.lastIndexOf("}"));
								else dataStr=dataStr.replace("{", "").replace("}", "");
								if(dataStr!=null&&dataStr.length()>0)
								{
									Intent intent = new Intent(PersonPage.this,SignInHistory.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra("listData",dataStr);
									intent.putExtra("userId", PersonPage.this.viewUser_id);
									intent.putExtra("signInTotal","签到记录("+PersonPage.this.tvSignInTotal.getText().toString()+")");
									PersonPage.this.startActivity(intent);
								}else
								{
									// For the owner an empty result means no sign-ins yet rather
									// than a failed lookup.
									Message message=PersonPage.this.myHandler.obtainMessage(0, "你还未签到过");
									PersonPage.this.myHandler.sendMessage(message);
								}
							}
							else continue;
							}catch(UnsupportedEncodingException ex)
							{
								Message message=PersonPage.this.myHandler.obtainMessage(0, "请求网络资源地址不正确,请检查网络链接是否正常");
								PersonPage.this.myHandler.sendMessage(message);
							}catch(IOException ex)
							{
								Message message=PersonPage.this.myHandler.obtainMessage(0, "读取签到历史信息发生异常，请稍候再试!");
								PersonPage.this.myHandler.sendMessage(message);
							}
							break;
						}
						if(connectCount>=3)
						{
							Message message=PersonPage.this.myHandler.obtainMessage(0, "请求超时，请再试一次!");
							PersonPage.this.myHandler.sendMessage(message);
						}
						dialog.dismiss();
					}
				}.start();
			}else
			{
			  // Another user with a zero count gets only a toast and no request.
			  Toast.makeText(this, viewPet_Name+"还未签到过", Toast.LENGTH_SHORT).show();
			}
		}
	}
	 /**
	  * Clearing the view user lets the next page opened without a new choice show the login user's
	  * own profile, as onCreate does.
	  */
	 @Override
		public void onDestroy() 
	 {
		 ((MyApp)getApplication()).setViewUser(null);
		 super.onDestroy();
		}

	 /**
	  * Item ids 1, 2 and 3 are the cases handled in onOptionsItemSelected.
	  */
	 @Override
		public boolean onCreateOptionsMenu(Menu menu)
		{
			menu.add(0, 1, 0, "系统设置").setIcon(getResources().getDrawable(R.drawable.system_set));
			menu.add(0, 2, 0, "切换账号").setIcon(getResources().getDrawable(R.drawable.switch_user_login));
			menu.add(0, 3, 0, "退出程序").setIcon(getResources().getDrawable(R.drawable.exit_system));
			return super.onCreateOptionsMenu(menu);
		}
		
		 @Override
			public boolean onOptionsItemSelected(MenuItem item)
			{
				switch(item.getItemId())
				{
				case 1:
					// Starts SystemSetManager from a worker thread and then closes the progress
					// dialog.
					final ProgressDialog s_dialog=ProgressDialog.show(this, "", "正在进入系统设置页面...");
					s_dialog.show();
					new Thread()
				{
					public void run()
					{
						startActivity(new Intent(PersonPage.this,SystemSetManager.class));
						s_dialog.dismiss();
					}
				}.start();
					
					break;
				case 2:
		    	// Starts Login first and only then calls ApplicationManager.ExitSystem, both on a
		    	// worker thread.
		    	final ProgressDialog p_dialog=ProgressDialog.show(this, "", "正在切换账号重新登录...");
				p_dialog.show();
			  new Thread()
			   {
				public void run()
				{
					startActivity(new Intent(PersonPage.this,Login.class));
				    ApplicationManager.ExitSystem();
					p_dialog.dismiss();
				}}.start();
					
					break;
				case 3:
					// Exit needs a confirmation; if RemoveListener or ExitSystem throws, only this
					// page is closed.
					new AlertDialog.Builder(this).setTitle("退出提示").setMessage("确定要退出吗?").setPositiveButton("退出程序", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which)
					{
						try{ApplicationManager.RemoveListener();
						ApplicationManager.ExitSystem();}catch(Exception ex){PersonPage.this.finish();}
					}}).setNegativeButton("继续使用" , null).show();
				    break;
				}
				// Every case, handled or not, still returns the superclass result.
				return super.onOptionsItemSelected(item);
			}
			
			/**
			 * Each time the page comes to the front the notification with id notifyManagerId is
			 * cancelled, if the manager was obtained.
			 */
			protected void onResume() 
			{
				super.onResume();
				if(nitifyManager != null)
				{
						nitifyManager.cancel(notifyManagerId);
				}
			}
			
	/**
	 * Runs posted results on the Looper it was built with. what 0 shows obj as a toast, 1 and 2
	 * restyle the follow button, 3 turns mood data into a chooser dialog, and 4 applies a chosen
	 * mood index.
	 */
	class MyHandler extends Handler
	{
		public MyHandler(Looper looper)
		{
			super(looper);
		}
		
		public void handleMessage(Message message)
		{
			super.handleMessage(message);
			if(message!=null)
			{
				switch(message.what)
				{
				// obj holds the message text built by the worker.
				case 0:
					Toast.makeText(PersonPage.this, message.obj.toString(), 1).show();
					break;
				// Sent after a successful follow: the button becomes the cancel-follow button, as
				// LoadUserTotal sets it for an existing follow.
				case 1:
					Toast.makeText(PersonPage.this, message.obj.toString(), 1).show();
					Button btnFocus=(Button)findViewById(R.person_page_id.btnAddFocus);
					btnFocus.setBackgroundResource(R.drawable.edit_user_info_btn_bg);
					btnFocus.setText("取消关注");break;
				// Sent after a successful unfollow: background and text go back to the plain
				// follow button.
				case 2:
					Toast.makeText(PersonPage.this, message.obj.toString(), 1).show();
					Button btnFocus2=(Button)findViewById(R.person_page_id.btnAddFocus);
					btnFocus2.setBackgroundResource(R.drawable.person_tool_bg);
					btnFocus2.setText("关注");break;
                // Mood data is ;-separated id&description entries; 3&A;4&B gives moodIdList [3,4],
                // moodDesList [A,B] and the dialog choices A and B. Each entry needs both parts,
                // because values[1] is read unchecked.
                case 3:
                	String data=message.obj.toString();
					if(data.trim().length()>0)
			    	{
			    	String items[]=	data.split(";");
			    	 if(items!=null&&items.length>0)
			    	 {
			    		 String temp="";
			    		 // Both lists are cleared so a second load replaces the choices instead of
			    		 // appending to them.
			    		 moodIdList.clear();
			    		 moodDesList.clear();
			    		 for(String s:items)
			    		 {
			    			 String[] values=s.split("&");
			    			 moodIdList.add(values[0]);
			    			 moodDesList.add(values[1]);
			    			 temp+=values[1]+"&";
			    		 }
			    		 // The dialog preselects item 0, so index is reset to match; pressing 更新
			    		 // without tapping an item sends the first mood.
			    		 index=0;
			    		 // The same onclickListener handles both item taps and the positive
			    		 // button, and tells them apart by the which value.
			    		 new AlertDialog.Builder(PersonPage.this).setTitle("更新个人心情").setSingleChoiceItems(temp.split("&"), 0, onclickListener).setPositiveButton("更新", onclickListener).setNegativeButton("取消", null).show();
			    	 }else Toast.makeText(PersonPage.this, "加载基本心情数据失败,请再试一次", 1).show();
			    	}else Toast.makeText(PersonPage.this, "加载基本心情数据失败,请再试一次", 1).show();
					break;
				// obj carries the chosen index; its description is shown and stored as the login
				// user's status so that onRestart's rebuild shows it too, and this case then falls
				// through to default's break.
				case 4:
					((TextView)findViewById(R.person_page.tvMood)).setVisibility(View.VISIBLE);
					Toast.makeText(PersonPage.this, "更新心情成功", 1).show();
					((TextView)findViewById(R.person_page.tvMood)).setText(moodDesList.get(Integer.parseInt(message.obj.toString())));
					((MyApp)getApplication()).getLoginUser().setStatusDes(moodDesList.get(Integer.parseInt(message.obj.toString())));
				default:
					break;
				}
			}
		}
		
	}
	
	 /**
	  * Position chosen in the mood dialog; set by the listener on the UI thread and read by the
	  * update worker to pick the moodIdList entry.
	  */
	 private int index=0;
	 /**
	  * which is a list position (0 or more) for item taps and DialogInterface.BUTTON_POSITIVE (-1)
	  * for the update button; only the latter sends a request.
	  */
	 DialogInterface.OnClickListener onclickListener=new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) 
			{
				if(which>=0)
				{
					index=which;
				}else if(which==DialogInterface.BUTTON_POSITIVE)
				{
					final ProgressDialog dialog1=ProgressDialog.show(PersonPage.this, "", "正在更新个人心情...");
					dialog1.show();
					myHandler=new MyHandler(Looper.myLooper());
					new Thread()
					{
						public void run()
						{int connectionCount=0;
						int responseCode=-1;
						BaseUrl bu=new BaseUrl();
						String httpUrl=bu.baseUrlStr;
						while(connectionCount<3&&responseCode==-1)
						{
							try {
								// sexId is 1 when the login user's sex text is 男 and 0 otherwise;
								// moodId comes from moodIdList at index, and userId is
								// viewUser_id.
								URL url=new URL(httpUrl+"ModifyUserInfoServlet?"+"userId="+viewUser_id+"&sexId="+(((MyApp)getApplication()).getLoginUser().getSex().replace("null", "").equals("男")?"1":"0")+"&moodId="+moodIdList.get(index));
								HttpURLConnection connection=(HttpURLConnection)url.openConnection();
								connection.setDoInput(true);
								connection.connect();
								connectionCount++;
								responseCode=connection.getResponseCode();
								if(responseCode==HttpURLConnection.HTTP_OK)
								{
								InputStream is=connection.getInputStream();
							    byte[] b=CommonMethod.readAll(is);
							    is.close();
							    String data=new String(b,"utf-8");
							    if(data.contains("{")&&data.contains("}"))
									data=data.substring(data.indexOf("{")+1, data.indexOf("}"));
									else data=data.replace("{", "").replace("}", "");
							    if(data.length()>0)
							    {
							    	// "true" is tested before "false"; a match posts what 4 with
							    	// index, a reply with neither word posts nothing, and an empty
							    	// reply gets the failure message below.
							    	if(data.contains("true"))
							    	{
							    		Message message=myHandler.obtainMessage(4,index);
								    	myHandler.sendMessage(message);
							    	}else if(data.contains("false"))
							    	{
							    		Message message=myHandler.obtainMessage(0, "更新心情失败，请再试一次");
								    	myHandler.sendMessage(message);
							    	}
							    }else
							    {
							    	Message message=myHandler.obtainMessage(0, "加载基本心情数据失败，请再试一次");
							    	myHandler.sendMessage(message);
							    }
								}
								else continue;
							}catch(MalformedURLException ex)
							{
								Message message=myHandler.obtainMessage(0, "加载基本心情数据失败，请检查网络链接是否可用");
						    	myHandler.sendMessage(message);
							}catch(IOException ex)
							{
								Message message=myHandler.obtainMessage(0, "加载基本心情数据失败，请检查网络链接是否可用");
						    	myHandler.sendMessage(message);
							}
							break;
						}
						if(responseCode==-1&&connectionCount>=3)
						{
							Message message=myHandler.obtainMessage(0, "请求超时，请稍候再试");
					    	myHandler.sendMessage(message);
						}
						dialog1.dismiss();
						}
					}.start();
					
				}
			}};
}
