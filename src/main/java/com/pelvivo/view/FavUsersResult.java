/*
 * Turns the string passed in the intent extra "data" into a list of matched users and shows them
 * in a ListView through FavResultListAdapter, filling in each photo from a worker thread. Records
 * are split on semicolons, and the fields within a record on ampersands. Tapping a row hands the
 * user's id, a MyHandler and the application to CommonMethod.LoadUserInfo on a worker thread. The
 * class's own LoadUserInfo queries UserQueryServlet directly and parses a reply of at least 43
 * semicolon fields through setUserInfo into a User. It stores that User on MyApp as both view user
 * and fav user, then opens PersonPage. The options menu matches the one in FavDes.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.adapter.FavResultListAdapter;
import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
import com.pelvivo.entity.User;
import com.pelvivo.tool.CommonMethod;
import com.pelvivo.tool.MyHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FavUsersResult extends Activity {

	private TextView tvHeader;
	private ListView lvFavList;
	
	/**
	 * Recreated on each row click with the looper of the clicking thread, then read by the worker
	 * thread started in the same click.
	 */
	private MyHandler myhandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fav_query_result);
		
		ApplicationManager.runningContexts.add(this);
		
		InstanceView();
		InitView();
		setViewListener();
	}
	
	private void InstanceView(){
		tvHeader = (TextView)findViewById(R.favQueryResult_id.tvHeader);
		lvFavList = (ListView)findViewById(R.favQueryResult_id.lvFavList);
	}
	
	private void InitView(){

		Intent intent = getIntent();
		// A null or blank extra makes LoadListView show the no-match header instead of a list.
		String data = intent.getStringExtra("data");
		LoadListView(data);
	}
	
	/**
	 * Tries up to three connections while no response code has arrived. Any code other than -1
	 * ends the loop, so a 404, or a 200 with a short reply, is not retried; only failures before
	 * getResponseCode repeat. Example: three IOExceptions leave the code at -1 and the count at 3,
	 * which shows the timeout toast.
	 */
	public void LoadUserInfo(User user){
		
		int responseCode = -1;
		int connectCount = 0;
		
		BaseUrl bu = new BaseUrl();
		while((responseCode == -1) && (connectCount < 3)){
			
			try {
				// count every attempt, including ones that fail before a response arrives
				connectCount++;
				
				// For user id 42, the request is the base URL followed by
				// UserQueryServlet?userId=42.
				URL url = new URL(bu.baseUrlStr + "UserQueryServlet?userId=" + user.getUserId());
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();		
				// Only the connect timeout is set, at 3000 ms; no read timeout is set here.
				connection.setConnectTimeout(3000);					
				connection.connect();
				
				responseCode = connection.getResponseCode();				
				if(responseCode != 200){			
					connection.disconnect();						
					// Because responseCode is no longer -1, this continue ends the loop instead of
					// retrying.
					continue;
				}
				
				InputStream isr = connection.getInputStream();		
				byte[] body = CommonMethod.readAll(isr);
				isr.close();
				
				String userInfo = new String(body, "utf-8");
				
				// trim() strips surrounding whitespace from the reply.
				userInfo = userInfo.trim();
				// Example: a reply of {1;Ann;...} keeps the text between the first { and the last
				// }; when only one kind of brace is present, the braces are simply removed.
				if(userInfo.contains("{") && userInfo.contains("}")){
					userInfo = userInfo.substring(userInfo.indexOf("{") + 1, userInfo.lastIndexOf("}"));
				}
				else{
					userInfo = userInfo.replace("{", "").replace("}", "");
				}
			
				// String.split drops trailing empty strings, so a reply whose last fields are
				// empty can fall below 43 fields and is ignored; setUserInfo repeats the same
				// check.
				if(userInfo.split(";").length >= 43){
					
					this.setUserInfo(userInfo, user.getPhoto());
					
					Intent intent = new Intent(FavUsersResult.this, PersonPage.class);
					// PersonPage opens only after setUserInfo has stored the parsed user on MyApp,
					// and this list screen is then finished.
					startActivity(intent);
					FavUsersResult.this.finish();
				}
			}
			catch(MalformedURLException maex){
				continue;
			} 
			catch (IOException e) {
				continue;
			}
		}
		
		// The toast appears only when all three attempts ended without any response code; a
		// duration of 0 is Toast.LENGTH_SHORT.
		if(responseCode == -1 && connectCount == 3){
			Toast.makeText(FavUsersResult.this, "操作超时，请再试一次", 0).show();
		}
	}
	
	private void setViewListener(){

		lvFavList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int arg2, long arg3) {
				
				try{
					@SuppressWarnings("unchecked")
					final User user = (User)((FavResultListAdapter)(lvFavList.getAdapter())).getDataSource().get(arg2);
					
					if(user != null){
						final ProgressDialog dialog = ProgressDialog.show(FavUsersResult.this, "", "正在加载用户资料...");
						dialog.show();
						
						myhandler = new MyHandler(Looper.myLooper(), FavUsersResult.this);
						
						new Thread(){
							
							@Override
							public void run(){
								CommonMethod cm = new CommonMethod();
								// LoadUserInfo runs here, off the UI thread, and receives the
								// handler bound to the looper of the clicking thread.
								cm.LoadUserInfo(myhandler, FavUsersResult.this, user.getUserId(), FavUsersResult.this.getApplication());
								
								// The dialog is dismissed once LoadUserInfo returns, whatever its
								// outcome.
								dialog.dismiss();
							}	
						}.start();
					}
					else{
						Toast.makeText(FavUsersResult.this, "暂时无法加载用户资料", Toast.LENGTH_LONG).show();
					}
				}catch(Exception err){
					Toast.makeText(FavUsersResult.this, "加载用户资料失败，请检查网络连接设置是否正确", Toast.LENGTH_LONG).show();
				}
			}
		});	
	}
	
	/**
	 * Maps fields 0 to 42 of the semicolon-split reply by position onto a new User. Numeric fields
	 * that fail to parse become 0, and text fields are copied as they stand. Input without a
	 * semicolon, or with fewer than 43 fields, changes nothing.
	 */
	private void setUserInfo(String userInfo, Bitmap bitmap){
		
		if(userInfo.length() > 0 && userInfo.contains(";")){
			
			String items[] = userInfo.split(";");
			if(items.length >= 43){
			
				User user = new User();
				
				int userId = 0;
				try{
					userId = Integer.parseInt(items[0]);					
				}catch(Exception err){
					
				}
				
				user.setUserId(userId);
				user.setPetName(items[1]);
				user.setSex(items[2]);
				user.setRemark(items[3]);
				user.setRegisterDate(items[4]);
				user.setLastLoginDate(items[5]);
				user.setPhotoUrl(items[6]);
			
				// The photo is loaded on the calling thread from the URL in field 6; the list
				// makes the same call only on worker threads.
				user.setPhoto(CommonMethod.LoadImageFromDistance(FavUsersResult.this, items[6]));
				
				try{
					// Unlike the other numeric fields, the hunter-coin fallback of 0 is set inside
					// the catch.
					user.setHunterCoin(Integer.parseInt(items[7]));
				}
				catch(Exception err){
					user.setHunterCoin(0);
				}
				
				user.setEmail(items[8]);
				user.setQQ(items[9]);
				user.setMSN(items[10]);
				user.setPhoneNum(items[11]);
				user.setBlog(items[12]);
				user.setKaiXin(items[13]);
				user.setRenRen(items[14]);
				user.setMobileNum(items[15]);
				user.setFavDes1(items[16]);
				user.setFavDes2(items[17]);
				user.setFavDes3(items[18]);
	
				int star = 0;
				try{
					star = Integer.parseInt(items[19]);
				}catch(Exception err){
					
				}
				
				int bloodType = 0;
				try{
					bloodType = Integer.parseInt(items[20]);
				}catch(Exception err){
					
				}
				
				user.setStar(star);
				user.setBloodType(bloodType);		
				user.setStatusDes(items[21]);
				user.setBirthDay(items[22]);
				user.setCurrProvince(items[23]);
				user.setCurrCity(items[24]);
				user.setCurrDistrict(items[25]);
				user.setBirthPlace_Province(items[26]);
				user.setBirthPlace_City(items[27]);
				user.setBirthPlace_District(items[28]);
			
				int age = 0;
				try{
					age = Integer.parseInt(items[29]);		
				}catch(Exception err){
					
				}
				
				user.setAge(age);
				
				// Fields 30 to 32 carry the income, house and car type ids, each defaulting to 0.
				int incomeTypeId = 0;
				try{
					incomeTypeId = Integer.parseInt(items[30]);
				}
				catch(Exception err){
					
				}
			
				user.setIncome(incomeTypeId);

				int houseTypeId = 0;
				try{
					houseTypeId = Integer.parseInt(items[31]);				
				}
				catch(Exception err){
					
				}
				
				user.setHouseType(houseTypeId);
				
				int carTypeId = 0;
				try{
					carTypeId = Integer.parseInt(items[32]);
				}
				catch(Exception err){
					
				}
				
				user.setCarType(carTypeId);
				user.setOccupation(items[33]);
				
				int height = 0;
				try{
					height = Integer.parseInt(items[34]);
				}catch(Exception err){
					
				}
				
				user.setHeight(height);
	
				int weight = 0;
				try{
					weight = Integer.parseInt(items[35]);
				}catch(Exception err){
					
				}
				
				user.setWeight(weight);
				
				int fitnessTypeId = 0;
				try{
					fitnessTypeId = Integer.parseInt(items[36]);
				}
				catch(Exception err){
					
				}
			
				user.setFitnessType(fitnessTypeId);
				
				// Fields 37 to 42 hold three fav ids followed by their three type ids, in that
				// order.
				int fav1_Id = 0;
				try{
					fav1_Id = Integer.parseInt(items[37]);
				}
				catch(Exception err){
					
				}
			
				user.setFav1Id(fav1_Id);
				
				int fav2_Id = 0;
				try{
					fav2_Id = Integer.parseInt(items[38]);
				}
				catch(Exception err){
					
				}
			
				user.setFav2Id(fav2_Id);
				
				int fav3_Id = 0;
				try{
					fav3_Id = Integer.parseInt(items[39]);
				}
				catch(Exception err){
					
				}
			
				user.setFav3Id(fav3_Id);
				
				int fav1_typeId = 0;
				try{
					fav1_typeId = Integer.parseInt(items[40]);
				}
				catch(Exception err){
					
				}
			
				user.setFav1TypeId(fav1_typeId);
				
				int fav2_typeId = 0;
				try{
					fav2_typeId = Integer.parseInt(items[41]);
				}
				catch(Exception err){
					
				}
			
				user.setFav2TypeId(fav2_typeId);
				
				int fav3_typeId = 0;
				try{
					fav3_typeId = Integer.parseInt(items[42]);
				}
				catch(Exception err){
					
				}
			
				user.setFav3TypeId(fav3_typeId);

				// One User object becomes both the view user and the fav user, so FavDes reads
				// this same instance through getFavUser.
				MyApp app = ((MyApp)(FavUsersResult.this.getApplication()));
				app.setViewUser(user);
				
				app.setFavUser(user);
			}
		}
	}
	
	/**
	 * Expects records such as id&a&b&x&age&starDes&floodDes&starId&floodId&fav1&fav2&fav3,
	 * separated by semicolons. Field 3 is not read here, and fields 1 and 2 go straight to the
	 * User constructor.
	 */
	private void LoadListView(String dataStr){

		if(dataStr != null && dataStr.trim().length() > 0){
		
			String[] items = dataStr.split(";");
			int userId = 0;
			
			List<User> list = new ArrayList<User>();
			if(items != null && items.length > 0){
	
				for(String item : items){
					
					String values[] = item.split("&");
					if(values != null && values.length > 0){
						
						try{
							userId = Integer.parseInt(values[0].trim());
							// A record with fewer than three fields throws here, and one with
							// fewer than seven throws at values[5] or values[6]. The outer catch
							// then skips that record, though in the second case its photo thread
							// is already running.
							final User user = new User(userId, values[1].trim(), values[2].trim(), null);
							
							int age = 0;
							try{
								// A missing or unparsable age falls back to 0, as do the numeric
								// fields 7 to 11 below.
								age = Integer.parseInt(values[4].trim());
							}
							catch(Exception err){}
							
							user.setAge(age);
							// Each photo is fetched and scaled to 60x60 on a worker thread; the UI
							// thread then sets it and refreshes the list, which is already shown.
							new Thread(){
								public void run(){
									final Bitmap photo = CommonMethod.ScaleImage(60, 60, 
											CommonMethod.LoadImageFromDistance(FavUsersResult.this, user.getPhotoUrl()));
									// LoadListView runs on the UI thread during onCreate, so this
									// posted runnable cannot run before the setAdapter call below.
									runOnUiThread(new Runnable(){
										public void run(){
											user.setPhoto(photo);
											((FavResultListAdapter)(lvFavList.getAdapter())).notifyDataSetChanged();
										}
									});
								}
							}.start();
							user.setMatchStarDes(values[5].trim());
							user.setMatchFloodDes(values[6].trim());
							
							int starId = 0;
							try{
								starId = Integer.parseInt(values[7].trim());
							}
							catch(Exception err){}
							
							user.setMatchStarId(starId);
							
							int floodId = 0;
							try{
								floodId = Integer.parseInt(values[8].trim());
							}
							catch(Exception err){}
							
							user.setMatchFloodId(floodId);
							
							int fav1_Id = 0;
							try{
								fav1_Id = Integer.parseInt(values[9].trim());
							}
							catch(Exception err){}
							
							user.setFav1Id(fav1_Id);
							
							int fav2_Id = 0;
							try{
								fav2_Id = Integer.parseInt(values[10].trim());
							}
							catch(Exception err){}
							
							user.setFav2Id(fav2_Id);
							
							int fav3_Id = 0;
							try{
								fav3_Id = Integer.parseInt(values[11].trim());
							}
							catch(Exception err){}
							
							user.setFav3Id(fav3_Id);
							
							list.add(user);
						}
						catch(Exception err){
							// The failed record is left out of the list, and its exception message
							// is shown as a short toast.
							Toast.makeText(FavUsersResult.this, err.getMessage(), 0).show();
						}
					}
				}
				
				lvFavList = (ListView)findViewById(R.favQueryResult_id.lvFavList);
	
				// The adapter is built from the records that parsed, in their order in the string,
				// which is the order the click handler relies on.
				FavResultListAdapter adapter = new FavResultListAdapter(FavUsersResult.this, getLayoutInflater(), list, 
						(MyApp)(FavUsersResult.this.getApplication()));
				
				lvFavList.setAdapter(adapter);
			}
		}
		else{
			//没有找到用户数据
			tvHeader.setText("没有找到和你有缘分的用户信息");
		}
	}
	
	public void GoBackToQueryManager(View v){
		FavUsersResult.this.finish();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	public boolean onCreateOptionsMenu(Menu menu){
		
		if(((MyApp)(FavUsersResult.this.getApplication())).getLoginUser().getUserId() > 0){
			// As in FavDes, the personal-data item is added only for a login user with a positive
			// id.
			menu.add(0, 1, 0, "个人资料").setIcon(FavUsersResult.this.getResources().getDrawable(R.drawable.own));
		}
		
		menu.add(0, 2, 0, "系统设置").setIcon(FavUsersResult.this.getResources().getDrawable(R.drawable.system_set));
		menu.add(0, 3, 0, "切换账号").setIcon(FavUsersResult.this.getResources().getDrawable(R.drawable.switch_user_login));	
		menu.add(0, 4, 0, "退出程序").setIcon(FavUsersResult.this.getResources().getDrawable(R.drawable.exit_system));
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
		switch(item.getItemId()){
		
			case 1:				
				((MyApp)(FavUsersResult.this.getApplication())).setViewUser(null);
				final ProgressDialog dialog = ProgressDialog.show(FavUsersResult.this, "", "正在加载个人资料...");
				dialog.show();
				
				new Thread(){
					
					@Override
					public void run(){
						
						Intent my_intent = new Intent(FavUsersResult.this, PersonPage.class);
						startActivity(my_intent);
						dialog.dismiss();	
					}
					
				}.start();
				
				break;
			
			case 2:
				final ProgressDialog s_dialog = ProgressDialog.show(FavUsersResult.this, "", "正在进入系统设置页面...");
				s_dialog.show();
				
				new Thread(){			
					public void run(){
						Intent sset_intent = new Intent(FavUsersResult.this, SystemSetManager.class);
						startActivity(sset_intent);
						s_dialog.dismiss();
					}					
				}.start();
				
				break;

			case 3:
				final ProgressDialog p_dialog = ProgressDialog.show(FavUsersResult.this, "", "正在切换账号重新登录...");
				p_dialog.show();
				
				new Thread(){
					@Override
					public void run(){
						Intent intent3 = new Intent(FavUsersResult.this, Login.class);
						startActivity(intent3);
						// Login is started first; then the listener is removed and ExitSystem runs
						// before this activity finishes.
						ApplicationManager.RemoveListener();
						ApplicationManager.ExitSystem();
						p_dialog.dismiss();
						
						FavUsersResult.this.finish();
					}			
				}.start();

				break;
				
			case 4:
				new AlertDialog.Builder(FavUsersResult.this)
				.setTitle("退出提示").setMessage("确定要退出应用程序?")
				.setPositiveButton("退出程序", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					
						try{
							ApplicationManager.RemoveListener();
							ApplicationManager.ExitSystem();
						}catch(Exception err){
							// If exiting throws, only this activity is finished.
							FavUsersResult.this.finish();
						}
					}})
				.setNegativeButton("继续使用",null).show();
				
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
