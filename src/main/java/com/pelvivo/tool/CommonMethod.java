/*
 * Groups the app's shared helpers: image downloads with a bundled fallback bitmap, bitmap scaling,
 * input checks, date and number helpers, a notification helper, and the login and registration
 * dialogs with their server calls. The dialog flows validate input on the UI thread, then move
 * network work to a new background thread, which reports outcomes as Messages to the static
 * myHandler. That handler is a CommonHandler bound to the caller's looper; it closes dialogs,
 * shows toasts and chains further steps. Server replies are a ';'-separated record wrapped in
 * braces, parsed into a User and stored on the MyApp application as either the viewed user or the
 * logged-in user. The own_dialog progress dialog is opened before each worker starts and is closed
 * by the handler. Remembered credentials are written to config.dat in the internal files
 * directory, and OnLogin reads them back to prefill its form.
 */
package com.pelvivo.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
import com.pelvivo.entity.User;
import com.pelvivo.view.PersonPage;
import com.pelvivo.view.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonMethod {
	/**
	 * Progress dialog shown while a login or registration worker runs. The handler dismisses it
	 * and sets it to null, so later messages, which also test for null, skip it.
	 */
	private ProgressDialog own_dialog=null;
	/**
	 * Static, so one handler is shared by all instances. It is replaced on each login or
	 * registration submit, and isExistsUser, RegisterNewUser and AutoLogin post to it, so they can
	 * run only after it has been assigned.
	 */
	private static CommonHandler myHandler=null;
	
	public CommonMethod()
	{
		
	}
	
	/**
	 * Uses reflection to set the mShowing flag declared on the superclass of the dialog's runtime
	 * class (Dialog, when an AlertDialog is passed). The flows below clear it after a failed
	 * check, which keeps the dialog open, and set it back to true right before dismiss() so the
	 * dialog is seen as showing. Reflection failures are printed and ignored, leaving the flag as
	 * it was.
	 */
	static public void AlertDialogShowController(DialogInterface dialog,boolean isVisable)
	{
		try {
			Field field = dialog.getClass().getSuperclass().getDeclaredField( "mShowing" ) ;
			field.setAccessible(true);
			field.set(dialog,isVisable);
			} catch (SecurityException e) {e.printStackTrace();} 
			  catch (NoSuchFieldException e) {e.printStackTrace();} 
			  catch (IllegalArgumentException e){e.printStackTrace();} 
			  catch (IllegalAccessException e) {e.printStackTrace();}		
	}
	
	/**
	 * Downloads baseImageUrlStr + imagePath and decodes it into a bitmap. The loop retries only
	 * while no HTTP status has been read (res_code still -1), with at most three attempts, so a
	 * reply of any status, even 404, ends it after one try. A non-200 status, an undecodable body
	 * or a failed attempt ends in the bundled d drawable instead of null.
	 */
	public static Bitmap LoadImageFromDistance(Context context,String imagePath) 
	{
		Bitmap image_bm = null;
		int res_code=-1;
		int ConnectCount=0;
		BaseUrl bu=new BaseUrl();
		while(res_code==-1&&ConnectCount<3)
		{
			ConnectCount++;
			try 
			{
				URL image_url = new URL(bu.baseImageUrlStr+imagePath);
				HttpURLConnection con=(HttpURLConnection)image_url.openConnection();
				con.connect();
				// Once a status is stored the loop condition fails, so a non-200 reply also stops
				// retrying. An IOException thrown before this line keeps res_code at -1 and leads
				// to another attempt.
				res_code=con.getResponseCode();
				if(res_code==HttpURLConnection.HTTP_OK)
				{
					InputStream is=con.getInputStream();
					image_bm = BitmapFactory.decodeStream(is);
					is.close();
				}
				con.disconnect();
			} 
			catch (MalformedURLException e)
			{
				// A failed attempt stores the fallback at once. A later successful decode
				// overwrites it.
				image_bm=BitmapFactory.decodeResource(context.getResources(), R.drawable.d);
			} 
			catch (IOException e)
			{
				image_bm=BitmapFactory.decodeResource(context.getResources(), R.drawable.d);
			}			
		}
		// Covers a non-200 status and a stream that BitmapFactory could not decode, since both
		// leave image_bm null.
		if(image_bm==null)
		{
			image_bm=BitmapFactory.decodeResource(context.getResources(), R.drawable.d);
		}	
		return image_bm;
	}
	
	/**
	 * Uses the same retry rule as LoadImageFromDistance: at most three attempts, repeated only
	 * while no status has been received. It fetches the caller's URL directly and falls back to
	 * the error drawable.
	 */
	public static Bitmap DownLoadImageFromDistance(Context context,URL image_url) 
	{
		Bitmap image_bm = null;
		int res_code=-1;
		int ConnectCount=0;
		while(ConnectCount<3&&res_code==-1)
		{
			ConnectCount++;
			try 
			{
				HttpURLConnection con=(HttpURLConnection)image_url.openConnection();
				con.connect();
				res_code=con.getResponseCode();
				if(res_code==HttpURLConnection.HTTP_OK)
				{
					InputStream is=con.getInputStream();
					image_bm = BitmapFactory.decodeStream(is);
					is.close();
				}
				con.disconnect();
			}
			catch (MalformedURLException e)
			{
				image_bm=BitmapFactory.decodeResource(context.getResources(), R.drawable.error);
			}
			catch (IOException e)
			{
				image_bm=BitmapFactory.decodeResource(context.getResources(), R.drawable.error);
			}
		}
		if(image_bm==null)
		{
			image_bm=BitmapFactory.decodeResource(context.getResources(), R.drawable.error);
		}	
		return image_bm;
	}
	
	/**
	 * Builds the URL as SignInImageUrlStr + register_id + "/" + imagePath, so register_id "7" and
	 * imagePath "a.jpg" request the prefix followed by "7/a.jpg". The retry rule and the
	 * error-drawable fallback match the other download methods.
	 */
	public static Bitmap LoadImageFromDistance(Context context,String imagePath,String register_id) 
	{
		Bitmap image_bm = null;
		int res_code=-1;
		int ConnectCount=0;
		BaseUrl bu=new BaseUrl();
		while(res_code==-1&&ConnectCount<3)
		{
			ConnectCount++;
			try 
			{
				URL image_url = new URL(bu.SignInImageUrlStr+register_id+"/"+imagePath);
				HttpURLConnection con=(HttpURLConnection)image_url.openConnection();
				con.connect();
				res_code=con.getResponseCode();
				if(res_code==HttpURLConnection.HTTP_OK)
				{
					InputStream is=con.getInputStream();
					image_bm = BitmapFactory.decodeStream(is);
					is.close();
				}
				con.disconnect();
			}
			catch (MalformedURLException e)
			{
				image_bm=BitmapFactory.decodeResource(context.getResources(), R.drawable.error);
			}
			catch (IOException e)
			{
				image_bm=BitmapFactory.decodeResource(context.getResources(), R.drawable.error);
			}
		}
		if(image_bm==null)
		{
			image_bm=BitmapFactory.decodeResource(context.getResources(), R.drawable.error);
		}	
		return image_bm;
	}
	
	public static boolean validateEmailFormat(String strEmail)
	{
		Pattern emailPattern=Pattern.compile("[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+",Pattern.CASE_INSENSITIVE);
		Matcher m=emailPattern.matcher(strEmail);
		return m.matches();
	}

    
    /**
     * Stretches the bitmap to exactly ScaleWidth x ScaleHeight and ignores the aspect ratio. For
     * example, a 200x100 source scaled to 100x100 uses scaleW 0.5 and scaleH 1.0. A null source is
     * returned as null.
     */
    public static Bitmap ScaleImage(int ScaleWidth,int ScaleHeight,Bitmap bitmapSource)
    {
    	Bitmap scaleBitmap=null;
    	if(bitmapSource!=null)
    	{
    		int width=bitmapSource.getWidth();
    		int height=bitmapSource.getHeight();
        	float scaleW=(float)ScaleWidth/(float)width;
        	float scaleH=(float)ScaleHeight/(float)height;
        	Matrix matrix=new Matrix();
        	matrix.postScale(scaleW, scaleH);
        	// The final true asks createBitmap to filter while it applies the scale matrix.
        	scaleBitmap=Bitmap.createBitmap(bitmapSource, 0, 0, width,height, matrix, true);
    	}
    	if(scaleBitmap==null)
    		scaleBitmap=bitmapSource;
    	return scaleBitmap;
    }    
    
    /**
     * Blocking call that fetches the profile for userId, stores it as the viewed user through
     * setUserInfo, and opens PersonPage. Every report to myhandler is a what 0 message with its
     * text in obj. The call waits on network I/O for the profile and again for the photo.
     */
    public void LoadUserInfo(Handler myhandler,Context context,int userId,Application app)
    {
    	int res_code=-1;
		int ConnectCount=0;
		String UserInfo="";
		BaseUrl bu=new BaseUrl();
		// At most three attempts, repeated only while no status code has been read. A reply of any
		// status ends the loop.
		while(res_code==-1&&ConnectCount<3)
		{
			ConnectCount+=1;
			try 
			{
				// The id is appended to the UserQueryServlet query string.
				URL url = new URL(bu.baseUrlStr+"UserQueryServlet?userId="+userId);
				HttpURLConnection con=(HttpURLConnection)url.openConnection();
				con.connect();
				res_code=con.getResponseCode();
				if(res_code==HttpURLConnection.HTTP_OK)
				{
					InputStream is=con.getInputStream();
					byte arry[] = readAll(is);
			  		is.close();
			  		UserInfo = (new String(arry,"utf-8").trim());
			  		// Keeps only the text between the first '{' and the last '}', so
			  		// "{1;nick;...}" becomes "1;nick;...". If both braces are not present, any
			  		// single brace is removed instead.
			  		if(UserInfo!=null&&UserInfo.contains("{")&&UserInfo.contains("}"))
			  		{
			  			UserInfo=UserInfo.substring(UserInfo.indexOf("{")+1, UserInfo.lastIndexOf("}"));
			  		}
			  		else
			  		{
			  			UserInfo=UserInfo.replace("{", "").replace("}", "");
			  		}
			  		if(UserInfo!=null&&UserInfo.length()>0)
					{
			  			try
			  			{
			  				setUserInfo(UserInfo,context,app,myhandler);
			  				Intent pp=new Intent(context,PersonPage.class);
			  				// When the record has fewer than 43 fields, setUserInfo posts an error
			  				// and stores nothing, so the page is opened only for a complete
			  				// record.
			  				if(UserInfo.split(";").length>=43)
			  				context.startActivity(pp);
			  			}
			  			catch(Exception e)
			  			{
			  				Message message=myhandler.obtainMessage(0, "加载用户资料失败，请再试一次");
							myhandler.sendMessage(message);				  				
			  			}
					}
					else
					{
						Message message=myhandler.obtainMessage(0, "加载用户资料失败，请再试一次");
						myhandler.sendMessage(message);
					}
					// A 200 reply ends the loop whether or not the parse succeeded.
					break;
				}
			}
			catch (MalformedURLException e)
			{
				Message message=myhandler.obtainMessage(0, "向服务器发送请求失败，请检查网络连接是否可用");
				myhandler.sendMessage(message);
			}
			catch (IOException e)
			{
				// An IOException before getResponseCode leaves res_code at -1 and is retried
				// without a message. Once a status has been read, the error is reported and the
				// loop ends, because res_code is no longer -1.
				if(res_code!=-1)
				{
					Message message=myhandler.obtainMessage(0, "读取用户数据发送异常，请检查网络连接是否可用");
					myhandler.sendMessage(message);
				}
			}
		}
		// Reached on any non-200 status, and also after three attempts that never got a status. A
		// MalformedURLException therefore produces three error messages followed by this one.
		if(res_code!=HttpURLConnection.HTTP_OK)
		{
			Message message=myhandler.obtainMessage(0, "加载用户资料请求超时，请再试一次");
			myhandler.sendMessage(message);			
		}
    }
    
    /**
     * Parses a ';'-separated record of at least 43 fields into a User by fixed position and stores
     * it on MyApp as the viewed user. Null or empty input does nothing. A short record posts an
     * error to myhandler. app is cast to MyApp without a check.
     */
    public void setUserInfo(String UserInf,Context context,Application app,Handler myhandler)
    {
    	if(UserInf!=null&&UserInf.length()>0)
		{
			final String split=";";
			String UserInfo=UserInf;
			// String.split drops trailing empty strings. A record whose last fields are empty can
			// therefore come back with fewer than 43 elements and be rejected.
			String[] infos=UserInfo.split(split);
			if(infos!=null&&infos.length>=43)
			{
				User user=new User();
				// Each numeric field keeps 0 when it does not parse; for example, an empty id
				// field gives user id 0. The same pattern repeats for every integer field below.
				int data_value=0;
				try
				{
					data_value=Integer.parseInt(infos[0]);
				}
				catch(Exception e)
				{ }
				user.setUserId(data_value);
				user.setPetName(infos[1]);
				user.setSex(infos[2]);
				user.setRemark(infos[3]);
				user.setRegisterDate(infos[4]);
				user.setLastLoginDate(infos[5]);
				user.setPhotoUrl(infos[6]);
				// Downloads the photo synchronously, with up to three attempts, so building the
				// user blocks on the network.
				user.setPhoto(CommonMethod.LoadImageFromDistance(context, infos[6]));
				try
				{
					data_value=Integer.parseInt(infos[7]);
					user.setHunterCoin(data_value);
				}
				catch(Exception e)
				{
					user.setHunterCoin(0);
				}
				user.setEmail(infos[8]);
				user.setQQ(infos[9]);
				user.setMSN(infos[10]);
				user.setPhoneNum(infos[11]);
				user.setBlog(infos[12]);
				user.setKaiXin(infos[13]);
				user.setRenRen(infos[14]);
				user.setMobileNum(infos[15]);
				user.setFavDes1(infos[16]);
				user.setFavDes2(infos[17]);
				user.setFavDes3(infos[18]);
				// Star sign and blood type are both parsed first and set together afterwards. Each
				// keeps 0 on bad input.
				int Star_data_value=0;
				try
				{
					Star_data_value=Integer.parseInt(infos[19]);
				}
				catch(Exception e)
				{ }
				int Blood_data_value=0;
				try
				{
					Blood_data_value=Integer.parseInt(infos[20]);
				}
				catch(Exception e)
				{ }
				user.setStar(Star_data_value);
				user.setBloodType(Blood_data_value);
				user.setStatusDes(infos[21]);
				user.setBirthDay(infos[22]);
				user.setCurrProvince(infos[23]);
				user.setCurrCity(infos[24]);
				user.setCurrDistrict(infos[25]);
				user.setBirthPlace_Province(infos[26]);
				user.setBirthPlace_City(infos[27]);
				user.setBirthPlace_District(infos[28]);
				int age_value=0;
				try
				{
					age_value=Integer.parseInt(infos[29]);
				}
				catch(Exception e)
				{ }
				user.setAge(age_value);
				int income_value=0;
				try
				{
					income_value=Integer.parseInt(infos[30]);
				}
				catch(Exception e)
				{ }			
				user.setIncome(income_value);
				int house_type_value=0;
				try
				{
					house_type_value=Integer.parseInt(infos[31]);
				}
				catch(Exception e)
				{ }			
				user.setHouseType(house_type_value);
				int car_type_value=0;
				try
				{
					car_type_value=Integer.parseInt(infos[32]);
				}
				catch(Exception e)
				{ }			
				user.setCarType(car_type_value);
				user.setOccupation(infos[33]);
				int height_value=0;
				try
				{
					height_value=Integer.parseInt(infos[34]);
				}
				catch(Exception e)
				{ }			
				user.setHeight(height_value);
				int weight_value=0;
				try
				{
					weight_value=Integer.parseInt(infos[35]);
				}
				catch(Exception e)
				{ }			
				user.setWeight(weight_value);	
				int fitness_value=0;
				try
				{
					fitness_value=Integer.parseInt(infos[36]);
				}
				catch(Exception e)
				{ }			
				user.setFitnessType(fitness_value);
				int fav1_Id=0;
				try
				{
					fav1_Id=Integer.parseInt(infos[37]);
				}
				catch(Exception e)
				{ }			
				user.setFav1Id(fav1_Id);	
				int fav2_Id=0;
				try
				{
					fav2_Id=Integer.parseInt(infos[38]);
				}
				catch(Exception e)
				{ }			
				user.setFav2Id(fav2_Id);
				int fav3_Id=0;
				try
				{
					fav3_Id=Integer.parseInt(infos[39]);
				}
				catch(Exception e)
				{ }			
				user.setFav3Id(fav3_Id);	
				int fav1_typeId=0;
				try
				{
					fav1_typeId=Integer.parseInt(infos[40]);
				}
				catch(Exception e)
				{ }			
				user.setFav1TypeId(fav1_typeId);	
				int fav2_typeId=0;
				try
				{
					fav2_typeId=Integer.parseInt(infos[41]);
				}
				catch(Exception e)
				{ }			
				user.setFav2TypeId(fav2_typeId);	
				int fav3_typeId=0;
				try
				{
					fav3_typeId=Integer.parseInt(infos[42]);
				}
				catch(Exception e)
				{ }			
				user.setFav3TypeId(fav3_typeId);	
				// Replaces the application's viewed user. setLoginUserInfo uses the same layout
				// but stores the login user instead.
				MyApp me_app=(MyApp)app;
				me_app.setViewUser(user);
			}
			else
			{
				Message message=myhandler.obtainMessage(0, "读取用户数据发送异常，请检查网络连接是否可用");
				myhandler.sendMessage(message);
			}
		}
    }
    
	/**
	 * Parses DATE1 as "yyyy-MM-dd HH:mm". Returns 1 when DATE1 is later than date2 and -1 when it
	 * is earlier. Returns 0 when the two are equal to the millisecond, and also when DATE1 cannot
	 * be parsed or either argument is null, because every exception is swallowed. Seconds in date2
	 * still count, so a DATE1 of 10:30 compared with 10:30:20 on the same day gives -1.
	 */
	public static int compare_date(String DATE1, Date date2) 
	{
		// The parser uses the default time zone and locale. parse(String) also accepts extra text
		// after the minutes.
		SimpleDateFormat thisSimp=new SimpleDateFormat("yyyy-MM-dd HH:mm");
		int usedTime=0;
		try
		{
			if((thisSimp.parse(DATE1).getTime()) > date2.getTime())  
			{   
				usedTime=1;
			}  
			else if((thisSimp.parse(DATE1).getTime()) < date2.getTime())  
			{   
				usedTime=-1;
			}
		}
		catch(Exception exception)
		{ 
		}
		return usedTime;
	}	    
    
	/**
	 * Posts an ongoing notification (FLAG_ONGOING_EVENT keeps it from being cleared by the user)
	 * with default lights; tapping it opens cls. Reusing notifyManagerId replaces the earlier
	 * notification that has the same id.
	 */
	public static void showNotification(int iconRes,String tickerText,String contentTitle,String contentText,Context c,Class<?> cls,
			NotificationManager nitifyManager,int notifyManagerId)
	{
		Notification notification=new Notification(iconRes,tickerText,System.currentTimeMillis());
		notification.flags |=Notification.FLAG_ONGOING_EVENT;
		notification.defaults=Notification.DEFAULT_LIGHTS;
		// With request code 0 and no flags, an existing matching PendingIntent for the same
		// activity is reused as it is.
		PendingIntent pt=PendingIntent.getActivity(c, 0, new Intent(c, cls), 0);
		notification.setLatestEventInfo(c, contentTitle, contentText, pt);
		nitifyManager.notify(notifyManagerId, notification);
	}
	
	/**
	 * Returns kilometres per degree of longitude at the fixed average latitude -22.570106. sin(90
	 * - |lat|) equals cos(lat), which is about 0.9234. The equatorial circumference of 40075 km
	 * times 0.9234, divided by 360, gives about 102.8 km.
	 */
	public static double GetLongiDistance(double center_lati)
    {
		double average_lati=-22.570106;
		double Radus=Math.sin(Math.toRadians(90-Math.abs(average_lati)));
		double longiDistance=40075.0*Radus/360;
		return longiDistance;
    }
    
	/**
	 * Rounds to six significant digits using HALF_DOWN. For example, 123.4567891 becomes 123.457,
	 * and 0.001234567 becomes 0.00123457. The exact binary value of the double is what gets
	 * rounded, so a decimal that looks like a tie may still round up.
	 */
	public static double GetDicimalValue(double value)
    {
    	MathContext mc=new MathContext(6,RoundingMode.HALF_DOWN);
		BigDecimal bd=new BigDecimal(value,mc);
    	return bd.doubleValue();
    }
	
	/**
	 * Asks a logged-out user to log in or register. The Login button opens OnLogin. The Register
	 * button builds the registration form in its own dialog and validates it on the UI thread. If
	 * the form is valid, a background thread checks and registers the e-mail, and the result
	 * reaches CommonHandler as what 1, 2 or 4. The Cancel button only closes the prompt.
	 */
	public void ShowDialog(final Context context,final LayoutInflater inflater,final Activity act)
	{
		AlertDialog dialog=new AlertDialog.Builder(context).setTitle("操作提示").setMessage("你尚未登录，只有登录用户可执行此操作,现在就进行登录或注册一个新用户?")
		.setPositiveButton("登录",new DialogInterface.OnClickListener() 
		{			
				@Override
				public void onClick(DialogInterface arg0, int arg1) 
				{
					OnLogin(context,inflater,act);
				}
		}).setNeutralButton("注册", new DialogInterface.OnClickListener() 
		{					
			@Override
			public void onClick(DialogInterface arg0, int arg1) 
			{
				View newRegister=inflater.inflate(R.layout.new_register, null);
				final EditText etEmail=(EditText)newRegister.findViewById(R.new_register_id.etEmail);
				final EditText etPetName=(EditText)newRegister.findViewById(R.new_register_id.etNickName);
				final EditText etPwd=(EditText)newRegister.findViewById(R.new_register_id.etPwd);
				final EditText etPwdConfirm=(EditText)newRegister.findViewById(R.new_register_id.etPwdConfirm);
				final RadioButton rbtnMan=(RadioButton)newRegister.findViewById(R.new_register_id.rbtnMan);
				final RadioButton rbtnWoman=(RadioButton)newRegister.findViewById(R.new_register_id.rbtnWoMan);
				final AlertDialog register_dialog=new AlertDialog.Builder(context).setView(newRegister).create();
				register_dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface arg0, int arg1,
							KeyEvent arg2) {
						// Returning false leaves every key, Back included, to the dialog's default
						// handling.
						return false;
					}
				});
				register_dialog.show();
				register_dialog.getWindow().setType(2004);
				newRegister.findViewById(R.new_register_id.btnRegister).setOnClickListener(
						new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								// The checks run in a fixed order and stop at the first failure.
								// That failure shows a toast and clears mShowing, so the register
								// dialog stays open for correction.
								if(etEmail.getText().toString().length()<=0)
								{
									Toast.makeText(context, "请输入电子邮件地址", Toast.LENGTH_SHORT).show();
									AlertDialogShowController(register_dialog,false);
								}
								else if(etEmail.getText().toString().length()>50)
								{
									Toast.makeText(context, "电子邮件地址地址长度不能超过50位", Toast.LENGTH_SHORT).show();
									AlertDialogShowController(register_dialog,false);
								}
								else if(!validateEmailFormat(etEmail.getText().toString()))
								{
									Toast.makeText(context, "电子邮件地址格式不正确", Toast.LENGTH_SHORT).show();
									AlertDialogShowController(register_dialog,false);
								}
								else if(etPetName.getText().toString().getBytes().length>20)
								{
									Toast.makeText(context, "昵称长度不能超过20位", Toast.LENGTH_SHORT).show();
									AlertDialogShowController(register_dialog,false);
								}
								else if(etPwd.getText().toString().length()<=0)
								{
									Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
									AlertDialogShowController(register_dialog,false);
								}
								else if(etPwd.getText().toString().length()>20)
								{
									Toast.makeText(context, "密码长度不能超过20位", Toast.LENGTH_SHORT).show();
									AlertDialogShowController(register_dialog,false);
								}
								else if(!validateStringFormat(etPwd.getText().toString()))
								{
									Toast.makeText(context, "密码只能包含[a-zA-Z0-9]以及下划线'_'", Toast.LENGTH_SHORT).show();
									AlertDialogShowController(register_dialog,false);
								}
								else if(etPwdConfirm.getText().toString().length()<=0)
								{
									Toast.makeText(context, "请输入确认密码", Toast.LENGTH_SHORT).show();
									AlertDialogShowController(register_dialog,false);
								}
								else if(etPwdConfirm.getText().toString().length()>20)
								{
									Toast.makeText(context, "确认密码长度不能超过20位", Toast.LENGTH_SHORT).show();
									AlertDialogShowController(register_dialog,false);
								}
								else if(!validateStringFormat(etPwdConfirm.getText().toString()))
								{
									Toast.makeText(context, "确认密码只能包含[a-zA-Z0-9]以及下划线'_'", Toast.LENGTH_SHORT).show();
									AlertDialogShowController(register_dialog,false);
								}								
								else if(!etPwd.getText().toString().equals(etPwdConfirm.getText().toString()))
								{
									Toast.makeText(context, "密码与确认密码输入不一致", Toast.LENGTH_SHORT).show();
									AlertDialogShowController(register_dialog,false);
								}
								else
								{
									// The progress dialog and the handler are created on the
									// thread running the click, before the worker starts. The
									// worker's messages are therefore handled on this looper, and
									// own_dialog already exists when they arrive.
									own_dialog=ProgressDialog.show(context, "", "正在注册新用户...");
									own_dialog.show();
									myHandler=new CommonHandler(Looper.myLooper(),context,act);
									new Thread()
									{public void run()
									 {
										boolean isExists=isExistsUser(etEmail.getText().toString());
										TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
										int Sex=0;
										// Sex is 1 only when the male button is checked; any other
										// state sends 0.
										if(rbtnMan.isChecked())
										{
											Sex=1;
										}
										else if(rbtnWoman.isChecked())
										{
											Sex=0;
										}
										// The payload is password&nickname&sex&email&subscriberId.
										// Apostrophes and '&' in the nickname become full-width
										// look-alikes, and validation keeps '&' out of the
										// password and the e-mail, so the '&' separator still
										// yields five parts. A null subscriber id is appended as
										// the text "null".
										String importSubscriberId=etPwd.getText().toString()
												+"&"+etPetName.getText().toString().replace("'", "’").replace("&", "＆")
												+"&"+Sex+"&"+etEmail.getText().toString()
												+"&"+getSubscriberId(mTelephonyMgr);
										// Registration is tried only when isExistsUser reports the
										// e-mail as unknown. isExistsUser also returns false after
										// a network error.
										if(!isExists)
										{
											if(RegisterNewUser(importSubscriberId))
											{
												// Saves "1&email&password", the three-part layout
												// that OnLogin reads back as a remembered login,
												// before what 1 starts the automatic login.
												RecordUserLoginInfo(context,"1&"+etEmail.getText().toString()+"&"+etPwd.getText().toString());
												Message message = myHandler.obtainMessage(1, register_dialog);
											    myHandler.sendMessage(message);
											}
											else
											{
												Message message = myHandler.obtainMessage(2, register_dialog);
											    myHandler.sendMessage(message);
											}
										}
										else
										{
											Message message = myHandler.obtainMessage(4, register_dialog);
										    myHandler.sendMessage(message);
										}							
									 }
									}.start();
								}
							}
					});
				// Restores mShowing before dismiss(), so a dialog whose flag was cleared by a
				// failed check still closes.
				newRegister.findViewById(R.new_register_id.btnCancel).setOnClickListener(
						new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								AlertDialogShowController(register_dialog,true);
								register_dialog.dismiss();
							}
					});
			}										
			}).setNegativeButton("取消", null).create();
			dialog.show();
			dialog.getWindow().setType(2004);
	}
		
	public static boolean validateStringFormat(String str)
	{
		// Accepts one or more letters, digits or underscores and nothing else: "abc_12" passes,
		// while "ab-c" fails, as does a string with no characters. CASE_INSENSITIVE does not
		// change the result for this pattern.
		Pattern emailPattern=Pattern.compile("^\\w+$",Pattern.CASE_INSENSITIVE);
		Matcher m=emailPattern.matcher(str);
		return m.matches();
	}
	/**
	 * Returns null instead of throwing when reading the subscriber id raises a SecurityException.
	 * Callers that concatenate the result then get the text "null".
	 */
	private static String getSubscriberId(TelephonyManager tm)
	{
		try
		{
			return tm.getSubscriberId();
		}
		catch(SecurityException e)
		{
			return null;
		}
	}
	/** 读取流中的全部数据（服务器的回复可能分多次到达） */
	public static byte[] readAll(InputStream is) throws IOException
	{
		// Copies the stream in 10 KB chunks until read() returns -1, so it blocks until the server
		// closes the stream. An empty stream yields an empty array. The caller still closes the
		// stream.
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		byte buf[]=new byte[10240];
		int n;
		while((n=is.read(buf))!=-1)
			bos.write(buf,0,n);
		return bos.toByteArray();
	}
	/**
	 * Asks UserServlet whether emailAddr is registered; returns true only when a 200 reply
	 * contains "exists". Errors are posted to the static myHandler, which must already be set, and
	 * the method then returns false.
	 */
	private boolean isExistsUser(String emailAddr)
	{
		boolean isExists=false;
		int ConnectCount=0;
		int res_code=-1;
		BaseUrl bu=new BaseUrl();
		while(res_code==-1&&ConnectCount<3)
		{
			try 
			{
				// emailAddr is placed into the query string exactly as given.
				URL url = new URL(bu.baseUrlStr+"UserServlet?email="+emailAddr);
				HttpURLConnection con=(HttpURLConnection)url.openConnection();
				con.connect();
				ConnectCount++;
				res_code=con.getResponseCode();
				if(res_code==HttpURLConnection.HTTP_OK)
				{
					InputStream is=con.getInputStream();
					byte arry[] = new byte[10240];
			  		// Reads at most 10240 bytes with a single read(). The unused part of the
			  		// buffer stays zero, and trim() strips those NUL characters together with any
			  		// whitespace.
			  		is.read(arry);
			  		is.close();
			  		String exists_result=new String(arry,"utf-8").trim();
			  		if(exists_result.length()>0&&exists_result.contains("exists"))
			  		{
			  			isExists=true;
			  		}
			  		else
			  		{
			  			isExists=false;
			  		}
			  		break;
				}
			} 
			catch(MalformedURLException e) 
			{
				Message message = myHandler.obtainMessage(0, "网络中断，请检查网络设置是否正确");
				myHandler.sendMessage(message);
			} 
			catch(IOException e) 
			{
				Message message = myHandler.obtainMessage(0, "网络中断，请检查网络设置是否正确");
				myHandler.sendMessage(message);
			}
			break;
		}
		if(ConnectCount>=3)
		{
			Message message = myHandler.obtainMessage(0, "连接超时，请再试一次");
			myHandler.sendMessage(message);
			isExists=false;
		}
		return isExists;
	}
	/**
	 * POSTs the '&'-joined registration payload as UTF-8 to UserServlet. A 200 reply counts as
	 * success when the text between the first '{' and the first '}' is not blank: "{42}" gives
	 * true and "{}" gives false. Network errors are posted to myHandler and the method returns
	 * false.
	 */
	private boolean RegisterNewUser(String importSubscriberId)
	{
		boolean isSuccess=false;
		int ConnectCount=0;
		int res_code=-1;
		BaseUrl bu=new BaseUrl();
		while(res_code==-1&&ConnectCount<3)
		{
			try 
			{
				URL url = new URL(bu.baseUrlStr+"UserServlet");
				HttpURLConnection con=(HttpURLConnection)url.openConnection();
				// setDoOutput must be set before connect() so that getOutputStream is allowed. The
				// body is flushed and closed before the status is read.
				con.setDoInput(true);
				con.setDoOutput(true);
				con.connect();
				OutputStream os=con.getOutputStream();
				os.write(importSubscriberId.getBytes("utf-8"));
				os.flush();
				os.close();
				res_code=con.getResponseCode();
				if(res_code==HttpURLConnection.HTTP_OK)
				{
					InputStream is=con.getInputStream();
					byte arry[] = new byte[10240];
			  		is.read(arry);
			  		is.close();
			  		String result=new String(arry,"utf-8").trim();
			  		if(result.contains("{")&&result.contains("}"))
			  		{
			  			result=result.substring(result.indexOf("{")+1, result.indexOf("}"));
			  		}
			  		else
			  		{
			  			result=result.replace("{", "").replace("}", "");
			  		}
			  		if(result.trim().length()>0)
			  		{
			  			isSuccess=true;
			  		}
			  		else
			  		{
			  			isSuccess=false;
			  		}
			  		break;
				}
			}
			catch(MalformedURLException e) 
			{
				Message message = myHandler.obtainMessage(0, "网络中断，请检查网络设置是否正确");
				myHandler.sendMessage(message);
			} 
			catch(IOException e) 
			{
				Message message = myHandler.obtainMessage(0, "网络中断，请检查网络设置是否正确");
				myHandler.sendMessage(message);
			}
			break;
		}
		if(ConnectCount>=3)
		{
			Message message = myHandler.obtainMessage(0, "连接超时，请再试一次");
			myHandler.sendMessage(message);
			isSuccess=false;
		}		
		return isSuccess;
	}
	
	/**
	 * Uses the same 43-field layout and parsing as setUserInfo, but stores the result on MyApp as
	 * the logged-in user.
	 */
	public void setLoginUserInfo(String UserInf,Context context,Application app,Handler myhandler)
    {
    	if(UserInf!=null&&UserInf.length()>0)
		{
			final String split=";";
			String UserInfo=UserInf;
			String[] infos=UserInfo.split(split);
			if(infos!=null&&infos.length>=43)
			{
				User user=new User();
				int data_value=0;
				try
				{
					data_value=Integer.parseInt(infos[0]);
				}
				catch(Exception e)
				{ }
				user.setUserId(data_value);
				user.setPetName(infos[1]);
				user.setSex(infos[2]);
				user.setRemark(infos[3]);
				user.setRegisterDate(infos[4]);
				user.setLastLoginDate(infos[5]);
				user.setPhotoUrl(infos[6]);
				// Both callers of this method run on background threads, so this blocking photo
				// download stays off the UI thread.
				user.setPhoto(CommonMethod.LoadImageFromDistance(context, infos[6]));
				try
				{
					data_value=Integer.parseInt(infos[7]);
					user.setHunterCoin(data_value);
				}
				catch(Exception e)
				{
					user.setHunterCoin(0);
				}
				user.setEmail(infos[8]);
				user.setQQ(infos[9]);
				user.setMSN(infos[10]);
				user.setPhoneNum(infos[11]);
				user.setBlog(infos[12]);
				user.setKaiXin(infos[13]);
				user.setRenRen(infos[14]);
				user.setMobileNum(infos[15]);
				user.setFavDes1(infos[16]);
				user.setFavDes2(infos[17]);
				user.setFavDes3(infos[18]);
				int Star_data_value=0;
				try
				{
					Star_data_value=Integer.parseInt(infos[19]);
				}
				catch(Exception e)
				{ }
				int Blood_data_value=0;
				try
				{
					Blood_data_value=Integer.parseInt(infos[20]);
				}
				catch(Exception e)
				{ }
				user.setStar(Star_data_value);
				user.setBloodType(Blood_data_value);
				user.setStatusDes(infos[21]);
				user.setBirthDay(infos[22]);
				user.setCurrProvince(infos[23]);
				user.setCurrCity(infos[24]);
				user.setCurrDistrict(infos[25]);
				user.setBirthPlace_Province(infos[26]);
				user.setBirthPlace_City(infos[27]);
				user.setBirthPlace_District(infos[28]);
				int age_value=0;
				try
				{
					age_value=Integer.parseInt(infos[29]);
				}
				catch(Exception e)
				{ }
				user.setAge(age_value);
				int income_value=0;
				try
				{
					income_value=Integer.parseInt(infos[30]);
				}
				catch(Exception e)
				{ }			
				user.setIncome(income_value);
				int house_type_value=0;
				try
				{
					house_type_value=Integer.parseInt(infos[31]);
				}
				catch(Exception e)
				{ }			
				user.setHouseType(house_type_value);
				int car_type_value=0;
				try
				{
					car_type_value=Integer.parseInt(infos[32]);
				}
				catch(Exception e)
				{ }			
				user.setCarType(car_type_value);
				user.setOccupation(infos[33]);
				int height_value=0;
				try
				{
					height_value=Integer.parseInt(infos[34]);
				}
				catch(Exception e)
				{ }			
				user.setHeight(height_value);
				int weight_value=0;
				try
				{
					weight_value=Integer.parseInt(infos[35]);
				}
				catch(Exception e)
				{ }			
				user.setWeight(weight_value);	
				int fitness_value=0;
				try
				{
					fitness_value=Integer.parseInt(infos[36]);
				}
				catch(Exception e)
				{ }			
				user.setFitnessType(fitness_value);
				int fav1_Id=0;
				try
				{
					fav1_Id=Integer.parseInt(infos[37]);
				}
				catch(Exception e)
				{ }			
				user.setFav1Id(fav1_Id);	
				int fav2_Id=0;
				try
				{
					fav2_Id=Integer.parseInt(infos[38]);
				}
				catch(Exception e)
				{ }			
				user.setFav2Id(fav2_Id);
				int fav3_Id=0;
				try
				{
					fav3_Id=Integer.parseInt(infos[39]);
				}
				catch(Exception e)
				{ }			
				user.setFav3Id(fav3_Id);	
				int fav1_typeId=0;
				try
				{
					fav1_typeId=Integer.parseInt(infos[40]);
				}
				catch(Exception e)
				{ }			
				user.setFav1TypeId(fav1_typeId);	
				int fav2_typeId=0;
				try
				{
					fav2_typeId=Integer.parseInt(infos[41]);
				}
				catch(Exception e)
				{ }			
				user.setFav2TypeId(fav2_typeId);	
				int fav3_typeId=0;
				try
				{
					fav3_typeId=Integer.parseInt(infos[42]);
				}
				catch(Exception e)
				{ }			
				user.setFav3TypeId(fav3_typeId);	
				MyApp me_app=(MyApp)app;
				// Stores the parsed user as the logged-in user. This method sends no success
				// message, so its callers send their own.
				me_app.setLoginUser(user);
			}
			else
			{
				Message message=myhandler.obtainMessage(0, "读取用户数据发送异常，请检查网络连接是否可用");
				myhandler.sendMessage(message);
			}
		}
    }
	
	/**
	 * Logs in using only the device subscriber id. It runs right after a successful registration,
	 * on a thread started by handler case 1. Outcomes go to myHandler: what 3 after the user is
	 * stored, what 5 on a connection error, and what 6 when no record is found or no 200 reply
	 * arrives, which reopens the login dialog.
	 */
	private void AutoLogin(Context context,Application app)
	{
		int ConnectCount=0;
		TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		int res_code=-1;
		BaseUrl bu=new BaseUrl();
		while(res_code==-1&&ConnectCount<3)
		{
			ConnectCount+=1;
			try
			{
				// A null subscriber id is sent as imsi=null.
				URL login_url = new URL(bu.baseUrlStr+"LoginServlet?imsi="+getSubscriberId(mTelephonyMgr));
				HttpURLConnection con=(HttpURLConnection)login_url.openConnection();
				con.setDoInput(true);
				con.connect();
				res_code=con.getResponseCode();
				if(res_code==HttpURLConnection.HTTP_OK)
				{
					InputStream is=con.getInputStream();
					byte arry[] = readAll(is);
			  		is.close();
			  		String UserInfo = (new String(arry,"utf-8").trim());
			  		if(UserInfo.contains("{")&&UserInfo.contains("}"))
			  		{
			  			UserInfo=UserInfo.substring(UserInfo.indexOf("{")+1, UserInfo.lastIndexOf("}"));
			  		}
			  		else
			  		{
			  			UserInfo=UserInfo.replace("{", "").replace("}", "");
			  		}
			  		if(UserInfo.length()>0)
			  		{
			  			// The user is stored before what 3 is sent, so the login user is already
			  			// set when the progress dialog closes.
			  			setLoginUserInfo(UserInfo,context,app,myHandler);
						Message message = myHandler.obtainMessage(3,"");
						myHandler.sendMessage(message);						    	
			  		}
			  		else//用户信息不存在
			  		{
			  			Message message = myHandler.obtainMessage(6, "未发现历史登录记录，请尝试手动登录");
					    myHandler.sendMessage(message);
			  		}
			  		break;
				}
			}
			catch(MalformedURLException e) 
			{
				Message message = myHandler.obtainMessage(5,"连接服务器地址不正确或服务器连接已关闭");
				myHandler.sendMessage(message);
			}
			catch (IOException e) 
			{
				// Same rule as in LoadUserInfo: failures before a status are retried without a
				// message, and after a status the error is reported and the loop ends.
				if(res_code!=-1)
				{
					Message message = myHandler.obtainMessage(5,"验证个人信息发生异常，请检查网络链接是否正常");
					myHandler.sendMessage(message);
				}
			}
		}
		// A MalformedURLException therefore produces three what 5 messages followed by this what
		// 6, which reopens the login dialog.
		if(res_code!=HttpURLConnection.HTTP_OK)
		{
			Message message = myHandler.obtainMessage(6, "自动登录请求超时，请尝试手动登录");
		    myHandler.sendMessage(message);
		}
	}
	
	private void OnLogin(final Context context,final LayoutInflater inflater,final Activity act)
	{
		// Shows the login dialog, prefilled from config.dat, and validates input on the UI thread.
		// A worker thread then POSTs "email&password&subscriberId" to LoginServlet. Outcomes reach
		// CommonHandler as what 8 on success, or as what 7 with arg1 set from 0 to 3 to give the
		// reason.
		final View view=inflater.inflate(R.layout.new_login, null);
		// 登录前清空查看对象
		final MyApp app=(MyApp)act.getApplication();
		// Clears the viewed and favourite users before any login attempt, so no earlier profile
		// stays attached to the new session.
		app.setViewUser(null);
		app.setFavUser(null);
		final EditText etLoginId=(EditText)view.findViewById(R.new_login_id.etLoginId);
		final EditText etLoginPwd=(EditText)view.findViewById(R.new_login_id.etLoginPwd);
		final CheckBox ckbRemindPwd=(CheckBox)view.findViewById(R.new_login_id.cbRememberPwd);
		final CheckBox ckbAutoLogin=(CheckBox)view.findViewById(R.new_login_id.cbAutoLogin);
		view.findViewById(R.new_login_id.tvLoginId).requestFocus();
		// Registered before the saved settings are loaded, so ticking auto-login while restoring a
		// four-part record also ticks remember-password. Whenever auto-login becomes checked, the
		// listener turns remember-password on.
		ckbAutoLogin.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() 
				{
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean arg1) 
					{
						ckbAutoLogin.setChecked(arg1);
						if(!ckbRemindPwd.isChecked()&&ckbAutoLogin.isChecked())
						{
							ckbRemindPwd.setChecked(true);
						}
					}	
		});
		// Restoring is skipped only when external storage reports MEDIA_UNMOUNTED, even though the
		// file itself is read from the internal files directory.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED))
		{
				
		}
		else
		{
			String sdCardRootPath=context.getFilesDir().getPath();
			FileHandler fh=new FileHandler();
			// Splits the saved record on '&'. The login worker writes "1&id&pwd" (3 parts) for
			// remember only, and "1&id&pwd&1" (4 parts) for remember plus auto. With neither
			// option it writes "id&"; split drops the trailing empty part, leaving 1 part that
			// holds the id.
			String[] cust_info=fh.readBinaryFile(sdCardRootPath+"/juhao/config.dat").trim().split("&");
			switch(cust_info.length)
			{
				case 1:
					etLoginId.setText(cust_info[0]);
					break;
				case 3:
					if(cust_info[0].contains("1"))
					ckbRemindPwd.setChecked(true);
					etLoginId.setText(cust_info[1]);
					etLoginPwd.setText(cust_info[2]);
					break;
				case 4:
					etLoginId.setText(cust_info[1]);
					etLoginPwd.setText(cust_info[2]);
					if(cust_info[3].contains("1"))
					ckbAutoLogin.setChecked(true);
					break;
				// Any other part count, such as the 2 parts of "&1", leaves the form empty.
				default:break;
			}
		}
		
		// Switches the background of the field's surrounding layout between the focused and normal
		// drawables.
		etLoginId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					view.findViewById(R.new_login_id.loginIdLayout).setBackgroundResource(R.drawable.edittext_focus);
				}
				else
				{
					view.findViewById(R.new_login_id.loginIdLayout).setBackgroundResource(R.drawable.edittext_normal);
				}
			}
		});
		
		etLoginPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					view.findViewById(R.new_login_id.loginPwdLayout).setBackgroundResource(R.drawable.edittext_focus);
				}
				else
				{
					view.findViewById(R.new_login_id.loginPwdLayout).setBackgroundResource(R.drawable.edittext_normal);
				}
			}
		});
		
		// Created before the button listeners are attached, because each listener and the worker's
		// messages refer to login_dialog.
		final AlertDialog login_dialog=new AlertDialog.Builder(context).setView(view).create();
		login_dialog.show();
		login_dialog.getWindow().setType(2004);
		view.findViewById(R.new_login_id.btnLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first failing check shows a toast and clears mShowing so the dialog stays
				// open. The password must be word characters only, but its length is not checked
				// here.
				if(etLoginId.getText().toString().length()<=0)
				{
					Toast.makeText(context, "请输入登录的Email账号", Toast.LENGTH_SHORT).show();
					AlertDialogShowController(login_dialog,false);
				}
				else if(!validateEmailFormat(etLoginId.getText().toString()))
				{
					Toast.makeText(context, "输入Email账号格式不正确", Toast.LENGTH_SHORT).show();
					AlertDialogShowController(login_dialog,false);
				}
				else if(etLoginPwd.getText().toString().length()<=0)
				{
					Toast.makeText(context, "请输入登录密码", Toast.LENGTH_SHORT).show();
					AlertDialogShowController(login_dialog,false);
				}
				else if(!validateStringFormat(etLoginPwd.getText().toString()))
				{
					Toast.makeText(context, "密码格式不正确", Toast.LENGTH_SHORT).show();
					AlertDialogShowController(login_dialog,false);
				}
				else
				{
					own_dialog=ProgressDialog.show(context, "", "正在登录...",true);
					own_dialog.show();
					myHandler=new CommonHandler(Looper.myLooper(),context,act);
					new Thread()
					{public void run()
					 {					
						TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
						// Validation keeps '&' out of the e-mail and the password, so the three
						// parts stay separable.
						String importSubscriberId=etLoginId.getText().toString()+"&"+etLoginPwd.getText().toString()
								+"&"+mTelephonyMgr.getSubscriberId();
						int res_code=-1;
						int ConnectCount=0;
						BaseUrl bu=new BaseUrl();
						while(res_code==-1&&ConnectCount<3)
						{
							ConnectCount++;
							try
							{
								URL dataUrl = new URL(bu.baseUrlStr+"LoginServlet");
								HttpURLConnection con=(HttpURLConnection)dataUrl.openConnection();	
								con.setDoOutput(true);
								con.setDoInput(true);
								// Only the connect phase is limited to 3000 ms; no read timeout is
								// set here.
								con.setConnectTimeout(3000);
								con.connect();
								// An OutputStreamWriter created without a charset encodes with the
								// platform default.
								OutputStreamWriter writer=new OutputStreamWriter(con.getOutputStream());
								writer.write(importSubscriberId);
								writer.flush();
								writer.close();
								res_code=con.getResponseCode();
								if(res_code==HttpURLConnection.HTTP_OK)
								{
									InputStream is=con.getInputStream();
									byte arry[] = readAll(is);
							  		is.close();
							  		String UserInfo = (new String(arry,"utf-8").trim());
							  		if(UserInfo.contains("{")&&UserInfo.contains("}"))
							  		{
							  			UserInfo=UserInfo.substring(UserInfo.indexOf("{")+1, UserInfo.lastIndexOf("}"));
							  		}
							  		else
							  		{
							  			UserInfo=UserInfo.replace("{", "").replace("}", "");
							  		}
							  		if(UserInfo.length()>0)
							  		{
							  			// Builds the record that OnLogin parses back; see the part
							  			// counts there.
							  			String content="";
							  			if(ckbRemindPwd.isChecked())
							  			{
							  				content="1&"+etLoginId.getText().toString()+"&"+etLoginPwd.getText().toString();
								    	}
							  			if(ckbAutoLogin.isChecked())
							  			{
							  				content=content+"&1";
								    	}
							  			if(!ckbRemindPwd.isChecked()&&!ckbAutoLogin.isChecked())
							  			{
							  				content=etLoginId.getText().toString()+"&";
								    	}
								    	RecordUserLoginInfo(context,content);
								    	// Success is sent before setLoginUserInfo runs, so the
								    	// handler may close the dialogs and show its toast before
								    	// the login user is stored and the photo downloaded.
								    	Message message = myHandler.obtainMessage(8, login_dialog);
										myHandler.sendMessage(message);
										setLoginUserInfo(UserInfo,context,act.getApplication(),myHandler);
							  		}
							  		else//用户信息不存在
							  		{
							  			// A 200 reply with an empty body means the credentials
							  			// were rejected. arg1 selects the handler's toast: 0 for
							  			// wrong credentials, 1 for a bad URL, 2 for a read error,
							  			// 3 for no 200 reply.
							  			Message message = myHandler.obtainMessage(7, login_dialog);
									    message.arg1=0;
									    myHandler.sendMessage(message);
							  		}
							  		break;
								}
							}
							catch(MalformedURLException e) 
							{
								Message message = myHandler.obtainMessage(7, login_dialog);
							    message.arg1=1;
							    myHandler.sendMessage(message);
							}
							catch (IOException e) 
							{
								if(res_code!=-1)
								{
									Message message = myHandler.obtainMessage(7, login_dialog);
								    message.arg1=2;
								    myHandler.sendMessage(message);
								}
							}
						}
						// Sends arg1 3 on any non-200 status and after three attempts without a
						// status. This can follow earlier arg1 1 messages.
						if(res_code!=HttpURLConnection.HTTP_OK)
						{
							Message message = myHandler.obtainMessage(7, login_dialog);
						    message.arg1=3;
						    myHandler.sendMessage(message);
						}
					}
					}.start();
				}
			}
		});
		view.findViewById(R.new_login_id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restores mShowing first, so a dialog left open by a failed check can be
				// dismissed.
				AlertDialogShowController(login_dialog,true);
				login_dialog.dismiss();
			}
		});
	}
	
	/**
	 * Inner, non-static handler, so it reads and clears the enclosing instance's own_dialog and
	 * can call OnLogin and AutoLogin. It runs on the looper given to its constructor. Message
	 * codes: 0 toasts the obj text; 1 means registration done; 2 means registration failed; 3
	 * means auto-login done; 4 means the e-mail is taken; 5 means an auto-login error; 6 reopens
	 * the login dialog; 7 means login failed, with the reason in arg1; 8 means login done.
	 */
	class CommonHandler extends Handler
	{
		private Context context;
		private Activity activity;
		
		public CommonHandler(Looper looper,Context c,Activity act)
		{
			super(looper);
			context=c;
			activity=act;
		}
		
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			if(msg==null)
				return;
			switch (msg.what) 
			{
				case 0:
					// Every sender of what 0 in this class passes the message text as obj.
					Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_LONG).show();
					break;
				case 1://注册成功后自动登录
					// The progress dialog stays open with new text. AutoLogin then runs on its own
					// thread because it blocks on the network, and its what 3, 5 or 6 closes the
					// progress dialog.
					DialogInterface dialog1=(DialogInterface)msg.obj;
					if(dialog1!=null)
					{
						AlertDialogShowController(dialog1,true);
						dialog1.dismiss();
					}
					if(own_dialog!=null)
					{
						own_dialog.setMessage("注册成功,自动登录中...");
					}
					new Thread() {
						public void run() {
							AutoLogin(context,activity.getApplication());
						}
					}.start();
					break;
				case 2:
					if(own_dialog!=null)
					{
						own_dialog.dismiss();
						own_dialog=null;
					}
					Toast.makeText(context, "很遗憾，请再试一次", Toast.LENGTH_LONG).show();
					DialogInterface dialog2=(DialogInterface)msg.obj;
					if(dialog2!=null)
					{
						AlertDialogShowController(dialog2,false);
						dialog2.dismiss();
					}
					break;
				case 3:
					if(own_dialog!=null)
					{
						own_dialog.dismiss();
						own_dialog=null;
					}
					break;
				case 4:
					if(own_dialog!=null)
					{
						own_dialog.dismiss();
						own_dialog=null;
					}
					Toast.makeText(context, "邮箱已被注册，请重新填写邮箱地址", Toast.LENGTH_LONG).show();
					DialogInterface dialog4=(DialogInterface)msg.obj;
					if(dialog4!=null)
					{
						AlertDialogShowController(dialog4,false);
						dialog4.dismiss();
					}
					break;
				case 5:
					if(own_dialog!=null)
					{
						own_dialog.dismiss();
						own_dialog=null;
					}
					Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_LONG).show();
					break;
				case 6:
					if(own_dialog!=null)
					{
						own_dialog.dismiss();
						own_dialog=null;
					}
					Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_LONG).show();
					// Reopens the login dialog so the user can log in by hand after auto-login
					// found no record or timed out.
					OnLogin(context,activity.getLayoutInflater(),activity);
					break;
				case 7:
					DialogInterface dialog7=(DialogInterface)msg.obj;
					// The login dialog is not dismissed here. Clearing mShowing keeps it open, so
					// the user can correct the input and try again.
					if(dialog7!=null)
					{
						AlertDialogShowController(dialog7,false);
					}
					if(own_dialog!=null)
					{
						own_dialog.dismiss();
						own_dialog=null;
					}
					switch (msg.arg1) 
					{
						case 0:Toast.makeText(context, "用户名或密码不正确", Toast.LENGTH_LONG).show();break;
						case 1:Toast.makeText(context, "连接服务器失败，请检查网络链接是否正常", Toast.LENGTH_LONG).show();break;
						case 2:Toast.makeText(context, "验证用户登录信息失败，请检查网络链接是否正常", Toast.LENGTH_LONG).show();break;
						case 3:Toast.makeText(context, "登录超时，请再试一次", Toast.LENGTH_LONG).show();break;
						default:break;
					}
					break;
				case 8:
					// Closes the login dialog, restoring mShowing first so the dismissal goes
					// through, and then closes the progress dialog.
					DialogInterface dialog8=(DialogInterface)msg.obj;
					if(dialog8!=null)
					{
						AlertDialogShowController(dialog8,true);
						dialog8.dismiss();
					}
					if(own_dialog!=null)
					{
						own_dialog.dismiss();
						own_dialog=null;
					}
					Toast.makeText(context, "登录成功", Toast.LENGTH_LONG).show();
					break;
				default: break;
			}
		}
	}
	/**
	 * Saves content to config.dat in a subdirectory of the internal files directory, creating the
	 * directory and the file if they are absent. The write goes through
	 * FileHandler.writeBitDataToFile, and file errors are swallowed. The write is skipped only
	 * when external storage reports MEDIA_UNMOUNTABLE.
	 */
	public void RecordUserLoginInfo(Context context,String content)
	{
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTABLE))
		{
		}
		else
		{	
			String sdCardRootPath=context.getFilesDir().getPath();
			try
			{
				File file=new File(sdCardRootPath+"/juhao");
				// mkdir creates only this single level below the files directory returned by
				// getFilesDir.
				if(!file.exists()&&!file.isDirectory())
				{
					file.mkdir();
				}
				File txt_file=new File(sdCardRootPath+"/juhao/config.dat");
				if(!txt_file.exists())
				{
					txt_file.createNewFile();
				}
				FileHandler handler=new FileHandler();
				handler.writeBitDataToFile(content, txt_file);
			}
			catch(FileNotFoundException fe)
			{
			}		
			catch(IOException ie)
			{
			}
		}		
	}
	//按比例缩放图片
	public static Bitmap SampleSizeScaleImage(int new_height,String imagePath)
	{
		// Decodes in two passes. The first pass, with inJustDecodeBounds, returns no bitmap and
		// only fills outWidth and outHeight. The second pass decodes with inSampleSize set to the
		// longer side divided by new_height, truncated and at least 1. A 3000x2000 file with
		// new_height 500 gives 6, and a 400x300 file gives 0, which is raised to 1.
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inJustDecodeBounds=true;
		Bitmap tmpb=BitmapFactory.decodeFile(imagePath,options);
		options.inJustDecodeBounds=false;
		int be=0;
		// A square image takes the height branch, which gives the same value.
		if(options.outWidth>options.outHeight)
		{
			be=(int)(options.outWidth/(float)new_height);
		}
		else
		{
			be=(int)(options.outHeight/(float)new_height);
		}
		if(be<=0)
			be=1;
		options.inSampleSize=be;
		tmpb=BitmapFactory.decodeFile(imagePath,options);
		return tmpb;
	}

    
    /**
     * Shrinks each axis only when the source exceeds the limit on that axis, and never enlarges.
     * The axes are scaled independently, so 800x300 fitted into 400x400 gets scale_w 0.5 and
     * scale_h 1 and becomes 400x300, which changes the aspect ratio. A null source is returned as
     * null.
     */
    public static Bitmap NewScaleImage(int new_width,int new_height,Bitmap bitmapSource)
    {
    	Bitmap scaleBitmap=null;
    	if(bitmapSource!=null)
    	{
    		int old_width=bitmapSource.getWidth();
    		int old_height=bitmapSource.getHeight();
    		float scale_w=1;
    		float scale_h=1;
    		if(old_width>new_width)
    			scale_w=(float)new_width/((float)old_width);
    		if(old_height>new_height)
    		{
    			scale_h=(float)new_height/((float)old_height);
    		}
    		if(scale_w>0||scale_h>0)
    		{
    			Matrix matrix=new Matrix();
    			matrix.postScale(scale_w, scale_h);
        		try
        		{
        			scaleBitmap=Bitmap.createBitmap(bitmapSource, 0, 0, old_width,old_height, matrix, true);
        		}
        		catch(Exception e)
        		{}
    		}
    	}
    	// If createBitmap threw, the unscaled source is returned instead.
    	if(scaleBitmap==null)
    		scaleBitmap=bitmapSource;
    	return scaleBitmap;
    }
}
