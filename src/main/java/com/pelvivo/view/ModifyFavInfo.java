/*
 * Lets the logged-in user edit a profile: star, blood type, birthday, three favourite type/item
 * pairs, and birthplace and current place as province/city/county cascades. onCreate binds the
 * views, attaches the cascade listeners, then queues message 1 to MyHandler, which fills the
 * spinners and selects the values stored on MyApp's login user, or reverse-geocodes the device
 * location through MKSearch. getModifyData compares each control with the login user and builds a
 * comma-joined list of column assignments, empty when nothing changed; saving and the leave
 * prompts depend on it. Favourite ids and descriptions are kept as parallel arrays in the
 * activity's own Intent extras, filled by LoadFavs or the placeholder branch and read by index at
 * save time.
 */
package com.pelvivo.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.FinalData;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.CommonMethod;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ModifyFavInfo extends MapActivity {

	/**
	 * Province, city and county spinners form cascades: each province or city selection replaces
	 * the adapter of the next spinner down, using rows of FinalData.citys and FinalData.county
	 * chosen by the current positions.
	 */
	private Spinner spStars,spBloodTypes,spProvinces,spCities,spCounties,spcurr_Provinces,spcurr_Cities,spcurr_Counties;
	private Spinner spFav1Types,spFav2Types,spFav3Types,spFavs1,spFavs2,spFavs3;
	private TextView tvBirthday;
	private MyHandler myHandler;
	/**
	 * Set by InitView. Whichever init path finishes (the handler or the reverse-geocode listener)
	 * dismisses it and sets it back to null, so the second path skips the dismiss.
	 */
	private ProgressDialog init_dialog=null;
	/**
	 * Created in InitView with currLocationListener, which receives the reverse-geocode result
	 * requested by MyHandler.
	 */
	private MKSearch mkSearch;
	
  	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: the views must be bound before listeners are attached, and listeners must
		// exist before InitView's queued message calls them directly. Any exception in these steps
		// shows a toast and closes the screen.
		try
		{
			setContentView(R.layout.modifyfav);
			LoadView();
			setViewListener();
			InitView();
		}
		catch(Exception ex)
		{
			Toast.makeText(this, "加载个人缘分信息失败，请稍后再试", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	public void LoadView()
	{
		spStars=(Spinner)findViewById(R.modifyfav.spStars);
		spBloodTypes=(Spinner)findViewById(R.modifyfav.spBloodTypes);
		spProvinces=(Spinner)findViewById(R.modifyfav.spProvinces);
		spCities=(Spinner)findViewById(R.modifyfav.spCities);
		spCounties=(Spinner)findViewById(R.modifyfav.spCounties);
		spcurr_Provinces=(Spinner)findViewById(R.modifyfav.spcurr_Provinces);
		spcurr_Cities=(Spinner)findViewById(R.modifyfav.spcurr_Cities);
		spcurr_Counties=(Spinner)findViewById(R.modifyfav.spcurr_Counties);
		tvBirthday=(TextView)findViewById(R.modifyfav.tvBirthday);
		spFav1Types=(Spinner)findViewById(R.modifyfav.spFavTypes1);
		spFavs1=(Spinner)findViewById(R.modifyfav.spFavs1);
		spFav2Types=(Spinner)findViewById(R.modifyfav.spFavTypes2);
		spFavs2=(Spinner)findViewById(R.modifyfav.spFavs2);
		spFav3Types=(Spinner)findViewById(R.modifyfav.spFavTypes3);
		spFavs3=(Spinner)findViewById(R.modifyfav.spFavs3);
	}
	
	public void InitView()
	{
		mkSearch=new MKSearch();
		// A static setting on MKSearch, applied before this instance is initialised with the app's
		// shared map manager.
		MKSearch.setPoiPageCapacity(20);
		mkSearch.init(((MyApp)getApplication()).getLocationManager().bMapManager, currLocationListener);
		init_dialog = ProgressDialog.show(this, "", "正在初始化页面数据...");
		init_dialog.show();
		// The handler uses the calling thread's looper (the UI thread in onCreate). Sending
		// message 1 defers spinner filling until after onCreate returns.
		myHandler=new MyHandler(Looper.myLooper());
		Message message=myHandler.obtainMessage(1, "");
		myHandler.sendMessage(message);
	}
	
	/**
	 * Shows a DatePicker preset to year/month/day (month zero-based) and, on confirm, writes the
	 * date for the given flag. Only flag 0 (birthday) has an effect.
	 */
	public void SelectDate(final int flag,int year,int month,int day) 
	{
		View dateView=getLayoutInflater().inflate(R.layout.date, null);
		final DatePicker dpSelect = (DatePicker)dateView.findViewById(R.id.dpStart);
		dpSelect.init(year, month, day, null);
		new AlertDialog.Builder(this).setView(dateView).setPositiveButton("确定",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try
				{
					// The picker month is zero-based, so index 2 is written as 3. No zero padding
					// is added, which is the form SelectBirtdhDate splits on '-'.
					String dateStr=new StringBuilder().append(dpSelect.getYear()).append("-").append((dpSelect.getMonth()+1)).append("-").append(dpSelect.getDayOfMonth()).toString();
					switch(flag)
					{
						case 0:
							tvBirthday.setText(Html.fromHtml("<u>"+dateStr+"</u>"));
							break;
						default:
							break;
					}
				}
				catch(Exception ex)
				{
					Toast.makeText(ModifyFavInfo.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}).setNegativeButton("取消",null).show();
	}
	
	/**
	 * Linear search of the named Intent array for an exact match. For example, {placeholder, "A",
	 * "B"} with "B" gives 2. An empty string, a missing array or no match all give 0, the
	 * placeholder position.
	 */
	public int getUserSelectFavDesIndex(String favDesStr,String intentFavDesIndex)
	{
		int index=0;
		if(favDesStr.length()>0)
		{
			String [] favDeses=getIntent().getStringArrayExtra(intentFavDesIndex);
			if(favDeses==null) return index;
			boolean isSelect=false;
			for(String favDes:favDeses)
			{
				if(favDes.equals(favDesStr))
				{
					isSelect=true;
					break;
				}
				index++;
			}
			if(!isSelect) index=0;
		}
		return index;
	}
	
	/**
	 * Same search over the "favTypeIds" extra. The caller passes an int id as text, and the match
	 * position becomes the type spinner position. Empty or unmatched input gives 0.
	 */
	public int getUserSelectFavTypeIdIndex(String favTypeIdStr)
	{
		int index=0;
		if(favTypeIdStr.length()>0)
		{
			String [] favTypeIds=getIntent().getStringArrayExtra("favTypeIds");
			boolean isSelect=false;
			for(String favTypeId:favTypeIds)
			{
				if(favTypeId.equals(favTypeIdStr))
				{
					isSelect=true;
					break;
				}
				index++;
			}
			if(!isSelect) index=0;
		}
		return index;
	}
	
	/**
	 * Same search over the "moods" Intent extra. It returns 0 for an empty string or when nothing
	 * matches.
	 */
	public int getUserSelectMoodIndex(String moodStr)
	{
		int index=0;
		if(moodStr.length()>0)
		{
			String [] moods=getIntent().getStringArrayExtra("moods");
			boolean isSelect=false;
			for(String mood:moods)
			{
				if(mood.equals(moodStr))
				{
					isSelect=true;
					break;
				}
				index++;
			}
			if(!isSelect) index=0;
		}
		return index;
	}
	
	private int getSelectProvinceIndex(String provinceStr)
	{
		// Starts at -1 and increments before each test, so a match on the first element returns 0.
		// The test is contains(), so a longer text that includes a province name (such as a
		// geocoded name with a suffix) still matches. Empty or unmatched input gives 0.
		int index=-1;
		if(provinceStr.length()>0)
		{
			boolean isSelect=false;
			for(String province:FinalData.provinces)
			{
				index++;
				if(provinceStr.contains(province))
				{
					isSelect=true;
					break;
				}
			}
			if(!isSelect) index=0;
		}
		else
			index=0;
		return index;
	}
	
	private int getSelectCityIndex(String cityStr,int pindex)
	{
		int index=-1;
		if(cityStr.length()>0)
		{
			boolean isSelect=false;
			// pindex must be a valid row of FinalData.citys. Matching works as in
			// getSelectProvinceIndex: contains() is used, and 0 is returned when nothing matches.
			String[] cities=FinalData.citys[pindex];
			for(String city:cities)
			{
				index++;
				if(cityStr.contains(city))
				{
					isSelect=true;
					break;
				}
			}
			if(!isSelect) index=0;
		}
		else
			index=0;
		return index;
	}
	
	public int getSelectDistrictIndex(String districtStr,int pindex,int cindex)
	{
		int index=-1;
		if(districtStr.length()>0)
		{
			boolean isSelect=false;
			// Unlike the province and city lookups, a county must equal the text exactly. The
			// county row is chosen by both the province and city positions.
			String[] counties=FinalData.county[pindex][cindex];
			for(String county:counties)
			{
				index++;
				if(county.equals(districtStr))
				{
					isSelect=true;
					break;
				}
			}
			if(!isSelect) index=0;
		}
		else
			index=0;
		return index;
	}
	
	public void setViewListener()
	{
		spProvinces.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView,
					View view, int index, long position) {
				// Replacing the city adapter fires the city listener below, which reads the
				// province spinner's current position to pick the county row.
				setSpinnerAdapter(ModifyFavInfo.this, FinalData.citys[index], spCities);
			}
			public void onNothingSelected(AdapterView<?> adapterView) {
				spCities.setSelection(0);
			}
		});
		
		spCities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView,
					View view, int index, long position) {
				// Uses spProvinces' live position as the first index, so the province must be
				// selected before the city list is used.
				setSpinnerAdapter(ModifyFavInfo.this, FinalData.county[spProvinces.getSelectedItemPosition()][index],spCounties);
			}
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		
		spcurr_Provinces.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView,
					View view, int index, long position) {
				setSpinnerAdapter(ModifyFavInfo.this, FinalData.citys[index], spcurr_Cities);
			}
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		
		spcurr_Cities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView,View view, int index, long position) {
				setSpinnerAdapter(ModifyFavInfo.this, FinalData.county[spcurr_Provinces.getSelectedItemPosition()][index],spcurr_Counties);
			}
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		
		spFav1Types.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int index, long id) {
				// Position 0 is the type placeholder. It stores one-element id and description
				// arrays ("0" plus the placeholder text), so the by-position lookups in
				// getModifyData and the save thread resolve favourite id "0" at spinner position
				// 0.
				if(index==0) 
				{
					getIntent().putExtra("fav1Ids", new String[]{"0"});
					getIntent().putExtra("favdes1", new String[]{"请选择"});
					setSpinnerAdapter(ModifyFavInfo.this, new String[]{"请选择"}, spFavs1);
				}
				else
					LoadFavs(index,"fav1Ids","favdes1",spFavs1);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spFav2Types.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int index, long id) {
				if(index==0) 
				{
					getIntent().putExtra("fav2Ids", new String[]{"0"});
					getIntent().putExtra("favdes2", new String[]{"请选择"});
					setSpinnerAdapter(ModifyFavInfo.this, new String[]{"请选择"}, spFavs2);
				}
				else
					LoadFavs(index,"fav2Ids","favdes2",spFavs2);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spFav3Types.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int index, long id) {
				if(index==0) 
				{
					getIntent().putExtra("fav3Ids", new String[]{"0"});
					getIntent().putExtra("favdes3", new String[]{"请选择"});
					setSpinnerAdapter(ModifyFavInfo.this, new String[]{"请选择"}, spFavs3);
				}
				else
					LoadFavs(index,"fav3Ids","favdes3",spFavs3);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * The tag holds the last array given to this spinner. Arrays.equals treats two nulls as equal,
	 * so a null array on a spinner with no tag returns without setting an adapter.
	 */
	public void setSpinnerAdapter(Context context,String [] datas,Spinner spinner)
	{
		// the same list again (a posted selection callback) keeps the selection made meanwhile
		if(java.util.Arrays.equals((String[])spinner.getTag(),datas))return;
		spinner.setTag(datas);
		// A new adapter replaces the list, so the previous selection is not carried over.
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, datas);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
	}
	
	public void SavePersonFavInfo(View v)
	{
		final String modifyData=getModifyData();
		// An empty diff means nothing changed. The screen then reports success and closes without
		// contacting the server.
		if(modifyData.length()>0)
		{
			final ProgressDialog dialog = ProgressDialog.show(this, "", "正在保存个人缘分信息...");
			dialog.show();
			// Recreated on the calling thread's looper, so the worker thread's what=0 messages are
			// shown as toasts on that thread.
			myHandler=new MyHandler(Looper.myLooper());
			Thread modifyThread=new Thread(){
				@Override
				public void run() {
					int connectionCount=0;int responseCode=-1;
					BaseUrl bu=new BaseUrl();
					// Up to three attempts. Any response code ends the loop, so only failures that
					// happen before a code is read (responseCode still -1) are retried.
					while(responseCode==-1&&connectionCount<3)
					{
						try {
							connectionCount++;
							URL url = new URL(new StringBuilder().append(bu.baseUrlStr).append("ModifyUserInfoServlet").toString());
						    HttpURLConnection connection = (HttpURLConnection)  url.openConnection();
						    // Enabling output makes HttpURLConnection send the request as a POST.
						    // The body is written after connect.
						    connection.setDoOutput(true);   
						    connection.connect(); 
						    // Body layout: "fav", the user id, 1 when the stored sex equals the
						    // male label (otherwise 0), then the assignment list from
						    // getModifyData, joined with '&'.
						    String dataStr=new StringBuilder().append("fav").append("&").append(((MyApp)getApplication()).getLoginUser().getUserId()).append("&").append(((MyApp)getApplication()).getLoginUser().getSex().equals("男")?1:0).append("&").append(modifyData).toString();
							connection.getOutputStream().write(dataStr.getBytes("utf-8")); 		
							connection.getOutputStream().flush(); 	
							connection.getOutputStream().close(); 
						    responseCode=connection.getResponseCode();
						    if(responseCode==200)
						    {
								// Reads at most 100 bytes in a single read. trim() then strips the
								// unused zero bytes before the "true" check.
								byte[] b=new byte[100];
								connection.getInputStream().read(b);
								connection.getInputStream().close(); 
						    	if(new String(b).trim().contains("true"))
						    	{
						    		((MyApp)getApplication()).getLoginUser().setStar(spStars.getSelectedItemPosition());
						    		((MyApp)getApplication()).getLoginUser().setBloodType(spBloodTypes.getSelectedItemPosition());
						    		((MyApp)getApplication()).getLoginUser().setBirthDay(tvBirthday.getText().toString().equals(tvBirthday.getTag())?((MyApp)getApplication()).getLoginUser().getBirthDay():tvBirthday.getText().toString());
						    		((MyApp)getApplication()).getLoginUser().setFav1Id(Integer.parseInt(getIntent().getStringArrayExtra("fav1Ids")[spFavs1.getSelectedItemPosition()]));
						    		((MyApp)getApplication()).getLoginUser().setFavDes1(spFavs1.getSelectedItem().toString().replace("请选择", ""));
						    		((MyApp)getApplication()).getLoginUser().setFav1TypeId(Integer.parseInt(getIntent().getStringArrayExtra("favTypeIds")[spFav1Types.getSelectedItemPosition()]));
						    	    ((MyApp)getApplication()).getLoginUser().setFav2Id(Integer.parseInt(getIntent().getStringArrayExtra("fav2Ids")[spFavs2.getSelectedItemPosition()]));
						    		((MyApp)getApplication()).getLoginUser().setFavDes2(spFavs2.getSelectedItem().toString().replace("请选择", ""));
						    		((MyApp)getApplication()).getLoginUser().setFav2TypeId(Integer.parseInt(getIntent().getStringArrayExtra("favTypeIds")[spFav2Types.getSelectedItemPosition()]));
						    	    ((MyApp)getApplication()).getLoginUser().setFav3Id(Integer.parseInt(getIntent().getStringArrayExtra("fav3Ids")[spFavs3.getSelectedItemPosition()]));
						    		((MyApp)getApplication()).getLoginUser().setFavDes3(spFavs3.getSelectedItem().toString().replace("请选择", ""));
						    		((MyApp)getApplication()).getLoginUser().setFav3TypeId(Integer.parseInt(getIntent().getStringArrayExtra("favTypeIds")[spFav3Types.getSelectedItemPosition()]));
						    		((MyApp)getApplication()).getLoginUser().setBirthPlace_Province(spProvinces.getSelectedItemPosition()>0?spProvinces.getSelectedItem().toString():"");
						    		((MyApp)getApplication()).getLoginUser().setBirthPlace_City(spCities.getSelectedItemPosition()>0?spCities.getSelectedItem().toString():"");
						    		((MyApp)getApplication()).getLoginUser().setBirthPlace_District(spCounties.getSelectedItemPosition()>0?spCounties.getSelectedItem().toString():"");
						    		((MyApp)getApplication()).getLoginUser().setCurrProvince(spcurr_Provinces.getSelectedItemPosition()>0?spcurr_Provinces.getSelectedItem().toString():"");
						    		((MyApp)getApplication()).getLoginUser().setCurrCity(spcurr_Cities.getSelectedItemPosition()>0?spcurr_Cities.getSelectedItem().toString():"");
						    		((MyApp)getApplication()).getLoginUser().setCurrDistrict(spcurr_Counties.getSelectedItemPosition()>0?spcurr_Counties.getSelectedItem().toString():"");
						    		Message message=myHandler.obtainMessage(0,"修改个人缘分信息成功");
						    		myHandler.sendMessage(message);
						    		// Runs after the success toast is queued. The handler still
						    		// shows the toast after the activity starts finishing.
						    		ModifyFavInfo.this.finish();
						    	}
						    	else
						    	{
						    		Message message=myHandler.obtainMessage(0,"修改个人缘分信息失败，请再试一次");
						    		myHandler.sendMessage(message);
						    	}
						    }
						} catch (MalformedURLException e) {
				    		Message message=myHandler.obtainMessage(0,"提交个人缘分信息修改数据失败，请检查网络链接是否可用");
				    		myHandler.sendMessage(message);
						} catch (IOException e) {
							// a try that got no response code is retried; the timeout message reports the last one
							if(responseCode!=-1)
							{
					    		Message message=myHandler.obtainMessage(0,"提交个人缘分信息修改数据失败，请检查网络链接是否可用");
					    		myHandler.sendMessage(message);
							}
						}
						// A non-200 code ends the loop (the code is no longer -1), so this failure
						// message is sent once.
						if(responseCode!=-1&&responseCode!=200)
						{
							Message message=myHandler.obtainMessage(0,"修改个人缘分信息失败，请再试一次");
							myHandler.sendMessage(message);
						}
					}
					// Reached only when all three attempts failed before any response code was
					// read.
					if(responseCode==-1&&connectionCount>=3)
					{
						Message message=myHandler.obtainMessage(0,"请求超时，请再试一次");
						myHandler.sendMessage(message);
					}
					dialog.dismiss();
				}
			};
			modifyThread.start();
		}
		else
		{
			Toast.makeText(this, "个人缘分信息保存成功", Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}
	
	public String getModifyData()
	{
		// Builds a list of assignments, with the first one unprefixed and later ones prefixed " ,
		// ". For example, star moved to 3 and blood type to 1 gives " star=3 , blood_Type=1".
		// Stored strings have the text "null" removed first, so a stored "null" counts as empty.
		String updateSql="";
		// Star and blood type are compared as spinner positions against the stored ints.
		if(spStars.getSelectedItemPosition()!=((MyApp)getApplication()).getLoginUser().getStar())
		{
			updateSql=new StringBuilder().append(updateSql).append(" star=").append(spStars.getSelectedItemPosition()).toString();
		}
		if(spBloodTypes.getSelectedItemPosition()!=((MyApp)getApplication()).getLoginUser().getBloodType())
		{
			if(updateSql.length()<=0)
				updateSql=new StringBuilder().append(updateSql).append(" blood_Type=").append(spBloodTypes.getSelectedItemPosition()).toString();
			else
				updateSql=new StringBuilder().append(updateSql).append(" , blood_Type=").append(spBloodTypes.getSelectedItemPosition()).toString();
		}
		// Skipped while the text equals the tag, i.e. today's default date that was never changed.
		// The tag is null when a stored birthday exists, and then only the comparison with the
		// stored value applies.
		if(!tvBirthday.getText().toString().equals(tvBirthday.getTag())&&!tvBirthday.getText().toString().equals(((MyApp)getApplication()).getLoginUser().getBirthDay().replace("null", "")))
		{
			if(updateSql.length()<=0)
				updateSql=new StringBuilder().append(updateSql).append(" birthday='").append(tvBirthday.getText().toString()).append("'").toString();
			else
				updateSql=new StringBuilder().append(updateSql).append(" , birthday='").append(tvBirthday.getText().toString()).append("'").toString();
		}
		// The comparison uses description text with the placeholder removed, but the value sent is
		// the id at the same spinner position in the fav1Ids extra.
		String fav1Des=spFavs1.getSelectedItem().toString().replace("请选择", "");
		if(!fav1Des.equals(((MyApp)getApplication()).getLoginUser().getFavDes1().replace("null", "")))
		{
			if(updateSql.length()<=0)
				updateSql=new StringBuilder().append(updateSql).append(" favorite1=").append(getIntent().getStringArrayExtra("fav1Ids")[spFavs1.getSelectedItemPosition()]).toString();
			else
				updateSql=new StringBuilder().append(updateSql).append(" , favorite1=").append(getIntent().getStringArrayExtra("fav1Ids")[spFavs1.getSelectedItemPosition()]).toString();
		}
		String fav2Des=spFavs2.getSelectedItem().toString().replace("请选择", "");
		if(!fav2Des.equals(((MyApp)getApplication()).getLoginUser().getFavDes2().replace("null", "")))
		{
			if(updateSql.length()<=0)
				updateSql=new StringBuilder().append(updateSql).append(" favorite2=").append(getIntent().getStringArrayExtra("fav2Ids")[spFavs2.getSelectedItemPosition()]).toString();
			else
				updateSql=new StringBuilder().append(updateSql).append(" , favorite2=").append(getIntent().getStringArrayExtra("fav2Ids")[spFavs2.getSelectedItemPosition()]).toString();
		}
		String fav3Des=spFavs3.getSelectedItem().toString().replace("请选择", "");
		if(!fav3Des.equals(((MyApp)getApplication()).getLoginUser().getFavDes3().replace("null", "")))
		{
			if(updateSql.length()<=0)
				updateSql=new StringBuilder().append(updateSql).append(" favorite3=").append(getIntent().getStringArrayExtra("fav3Ids")[spFavs3.getSelectedItemPosition()]).toString();
			else
				updateSql=new StringBuilder().append(updateSql).append(" , favorite3=").append(getIntent().getStringArrayExtra("fav3Ids")[spFavs3.getSelectedItemPosition()]).toString();
		}
		// Position 0 counts as no choice (empty string). Birthplace fields use columns
		// province2/city2/district2, and the current place uses province/city/district.
		String province=spProvinces.getSelectedItemPosition()>0?spProvinces.getSelectedItem().toString():"";
		if(!province.equals(((MyApp)getApplication()).getLoginUser().getBirthPlace_Province().replace("null", "")))
		{
			if(updateSql.length()<=0)
				updateSql=new StringBuilder().append(updateSql).append(" province2='").append(province).append("'").toString();
			else
				updateSql=new StringBuilder().append(updateSql).append(" , province2='").append(province).append("'").toString();
		}
		String city=spCities.getSelectedItemPosition()>0?spCities.getSelectedItem().toString():"";
		if(!city.equals(((MyApp)getApplication()).getLoginUser().getBirthPlace_City().replace("null", "")))
		{
			if(updateSql.length()<=0)
				updateSql=new StringBuilder().append(updateSql).append(" city2='").append(city).append("'").toString();
			else
				updateSql=new StringBuilder().append(updateSql).append(" , city2='").append(city).append("'").toString();
		}
		String district=spCounties.getSelectedItemPosition()>0?spCounties.getSelectedItem().toString():"";
		if(!district.equals(((MyApp)getApplication()).getLoginUser().getBirthPlace_District().replace("null", "")))
		{
			if(updateSql.length()<=0)
				updateSql=new StringBuilder().append(updateSql).append(" district2='").append(district).append("'").toString();
			else
				updateSql=new StringBuilder().append(updateSql).append(" , district2='").append(district).append("'").toString();
		}
		String curr_province=spcurr_Provinces.getSelectedItemPosition()>0?spcurr_Provinces.getSelectedItem().toString():"";
		if(!curr_province.equals(((MyApp)getApplication()).getLoginUser().getCurrProvince().replace("null", "")))
		{
			if(updateSql.length()<=0)
				updateSql=new StringBuilder().append(updateSql).append(" province='").append(curr_province).append("'").toString();
			else
				updateSql=new StringBuilder().append(updateSql).append(" , province='").append(curr_province).append("'").toString();
		}
		String curr_city=spcurr_Cities.getSelectedItemPosition()>0?spcurr_Cities.getSelectedItem().toString():"";
		if(!curr_city.equals(((MyApp)getApplication()).getLoginUser().getCurrCity().replace("null", "")))
		{
			if(updateSql.length()<=0)
				updateSql=new StringBuilder().append(updateSql).append(" city='").append(curr_city).append("'").toString();
			else
				updateSql=new StringBuilder().append(updateSql).append(" , city='").append(curr_city).append("'").toString();
		}
		String curr_district=spcurr_Counties.getSelectedItemPosition()>0?spcurr_Counties.getSelectedItem().toString():"";
		if(!curr_district.equals(((MyApp)getApplication()).getLoginUser().getCurrDistrict().replace("null", "")))
		{
			if(updateSql.length()<=0)
				updateSql=new StringBuilder().append(updateSql).append(" district='").append(curr_district).append("'").toString();
			else
				updateSql=new StringBuilder().append(updateSql).append(" , district='").append(curr_district).append("'").toString();
		}
		
		return updateSql;
	}
	
	public void ReturnBeforePage(View v)
	{
		// Asks for confirmation only when getModifyData reports unsaved changes. Otherwise it
		// closes at once.
		if(getModifyData().length()>0)
		{
			new AlertDialog.Builder(this).setTitle("修改提示").setMessage("修改的资料尚未提交，确定要离开?").setPositiveButton("确定",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ModifyFavInfo.this.finish();
				}
			}).setNegativeButton("取消",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}
		else
			this.finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both branches return true, so the back key never falls through to the default handling,
		// which would close the screen without the prompt.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			if(getModifyData().length()>0)
			{
				new AlertDialog.Builder(this).setTitle("修改提示").setMessage("修改的资料尚未提交，确定要离开?").setPositiveButton("确定",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ModifyFavInfo.this.finish();
					}
				}).setNegativeButton("取消",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			}
			else
				this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Parses yyyy-MM-dd and rejects dates later than now, showing a toast. If parsing fails, the
	 * stack trace is printed and the method still returns true.
	 */
	public boolean ValidateDate(String dateStr)
	{
		boolean isTrue=true;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar=Calendar.getInstance();
		try {
			if(df.parse(dateStr).getTime()>calendar.getTime().getTime())
			{
				isTrue=false;
				Toast.makeText(this, "出生日期不能大于当前日期", Toast.LENGTH_SHORT).show();
			}
			else if(df.parse(dateStr).getTime()<=calendar.getTime().getTime())
				isTrue=true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isTrue;
	}
	
    /**
     * Fetches the items of the favourite type at position index (favTypeIds runs parallel to the
     * type spinner list) and stores the id and description arrays under the given Intent keys for
     * spinner. It runs on the caller's thread and returns only when done.
     */
    public void LoadFavs(int index,String favIdsIndex,String favDesesIndex,Spinner spinner)
    {
		BaseUrl bu=new BaseUrl();
		int connectionCount=0;int responseCode=-1;
		while(responseCode==-1&&connectionCount<3)
		{
			try {
			    // count the attempt up front so a failing connect cannot retry forever
			    connectionCount++;
			    URL url = new URL(new StringBuilder().append(bu.baseUrlStr).append("UserFavoriteServlet?favtypeId=").append(getIntent().getStringArrayExtra("favTypeIds")[index]).toString());
			    HttpURLConnection connection = (HttpURLConnection)  url.openConnection();
			    connection.setDoInput(true);
			    connection.connect();
				// A non-200 code leaves the loop, because responseCode is no longer -1, without
				// any message.
				responseCode=connection.getResponseCode();
			    if(responseCode==200)
			    {
			    	InputStream is=connection.getInputStream();
			    	byte[] body;
			    	try {
			    		body=CommonMethod.readAll(is);
			    	} finally {
			    		is.close();
			    		connection.disconnect();
			    	}
			    	String data=new String(body,"utf-8");
			    	// Keeps only the text between the first '{' and the first '}'. Without both
			    	// braces, any stray brace is removed.
			    	if(data.contains("{")&&data.contains("}"))
			    		data=data.substring(data.indexOf("{")+1, data.indexOf("}"));
			    	else
			    		data=data.replace("{", "").replace("}", "");
			    	if(data.length()>0&&data.contains("&"))
			    	{
			    		String [] items=data.split(";");
			    		if(items.length>0)
			    		{
			    			// Index 0 of both lists is the placeholder, id "0". For a body
			    			// "{5&A;7&B}" the ids become {"0","5","7"} and the descriptions
			    			// {placeholder,"A","B"}. split drops the trailing empty field left by
			    			// the final '&'.
			    			String favIdsStr="0&";
			    			String favDesesStr="请选择&";
			    			for(String item:items)
			    			{
			    				String [] values=item.split("&");
			    				// Items without both an id and a description are skipped, so
			    				// positions in the two arrays stay aligned.
			    				if(values.length>=2)
			    				{
			    					favIdsStr=new StringBuilder().append(favIdsStr).append(values[0]).append("&").toString();
			    					favDesesStr=new StringBuilder().append(favDesesStr).append(values[1]).append("&").toString();
			    				}
			    			}
			    			getIntent().putExtra(favIdsIndex, favIdsStr.split("&"));
				    		getIntent().putExtra(favDesesIndex, favDesesStr.split("&"));
				    		setSpinnerAdapter(ModifyFavInfo.this, favDesesStr.split("&"), spinner);
			    		}
				    	// Success exits the retry loop even when no item had two fields. In that
				    	// case only the placeholder pair would have been built, and it is never
				    	// stored because the items check fails first.
				    	break;
			    	}
			    	else
			    	{
			    		// A body without '&' is treated as a failed load. The Intent keys and
			    		// spinner are left as they were.
			    		Toast.makeText(ModifyFavInfo.this, "加载查询条件数据失败，请再试一次", Toast.LENGTH_SHORT).show();
			    		return;
			    	}
			    }
			} catch (MalformedURLException e) {
				Toast.makeText(ModifyFavInfo.this, e.getMessage(), Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				// The attempt is retried only if no response code was read yet, up to the
				// three-attempt limit.
				Toast.makeText(ModifyFavInfo.this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
    }
    
    /**
     * MapActivity requires this method. The screen displays no routes.
     */
    @Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Runs on the looper it was given. what=0 shows msg.obj as a long toast, and what=1 performs
	 * the one-time page initialisation.
	 */
	class MyHandler extends Handler
    {
    	public MyHandler(Looper looper) {
    		super(looper);
    	}
    	public void handleMessage(Message msg)
    	{
    		super.handleMessage(msg);
    		if(msg!=null)
    		{
    			switch (msg.what) {
				case 0:
					Toast.makeText(ModifyFavInfo.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
					break;
				case 1:
					setSpinnerAdapter(ModifyFavInfo.this, FinalData.stars, spStars);
					setSpinnerAdapter(ModifyFavInfo.this, FinalData.blood_types, spBloodTypes);
					setSpinnerAdapter(ModifyFavInfo.this, FinalData.provinces, spProvinces);
					setSpinnerAdapter(ModifyFavInfo.this, FinalData.provinces, spcurr_Provinces);
					// All three type spinners are filled from the same "fav1TypeDeses" list, which
					// is parallel to "favTypeIds".
					setSpinnerAdapter(ModifyFavInfo.this, getIntent().getStringArrayExtra("fav1TypeDeses"), spFav1Types);
					setSpinnerAdapter(ModifyFavInfo.this, getIntent().getStringArrayExtra("fav1TypeDeses"), spFav2Types);
					setSpinnerAdapter(ModifyFavInfo.this, getIntent().getStringArrayExtra("fav1TypeDeses"), spFav3Types);
					spStars.setSelection(((MyApp)getApplication()).getLoginUser().getStar(),true);
					spBloodTypes.setSelection(((MyApp)getApplication()).getLoginUser().getBloodType(),true);
					// Without a stored birthday, today's date is shown and also kept in the tag.
					// getModifyData and the save thread use the tag to tell an untouched default
					// from a chosen date.
					if(((MyApp)getApplication()).getLoginUser().getBirthDay().replace("null", "").length()<=0)
					{
						Calendar c=Calendar.getInstance();
						String dateStr=new StringBuilder().append(c.get(Calendar.YEAR)).append("-").append((c.get(Calendar.MONTH)+1)).append("-").append(c.get(Calendar.DAY_OF_MONTH)).toString();
						tvBirthday.setText(Html.fromHtml("<u>"+dateStr+"</u>"));
						tvBirthday.setTag(dateStr);
					}
					else
						tvBirthday.setText(Html.fromHtml("<u>"+((MyApp)getApplication()).getLoginUser().getBirthDay().replace("null", "")+"</u>"));
					spFav1Types.setSelection(getUserSelectFavTypeIdIndex(String.valueOf(((MyApp)getApplication()).getLoginUser().getFav1TypeId())),true);
					spFav2Types.setSelection(getUserSelectFavTypeIdIndex(String.valueOf(((MyApp)getApplication()).getLoginUser().getFav2TypeId())),true);
					spFav3Types.setSelection(getUserSelectFavTypeIdIndex(String.valueOf(((MyApp)getApplication()).getLoginUser().getFav3TypeId())),true);
					// The listener is called directly so that LoadFavs fills the favourite list
					// before the next line selects the stored favourite. The later callback from
					// setSelection finds an identical list and, through the tag check in
					// setSpinnerAdapter, keeps that selection.
					spFav1Types.getOnItemSelectedListener().onItemSelected(spFav1Types,null,spFav1Types.getSelectedItemPosition(),0);
					spFavs1.setSelection(getUserSelectFavDesIndex(((MyApp)getApplication()).getLoginUser().getFavDes1(),"favdes1"),true);
					spFav2Types.getOnItemSelectedListener().onItemSelected(spFav2Types,null,spFav2Types.getSelectedItemPosition(),0);
					spFavs2.setSelection(getUserSelectFavDesIndex(((MyApp)getApplication()).getLoginUser().getFavDes2(),"favdes2"),true);
					spFav3Types.getOnItemSelectedListener().onItemSelected(spFav3Types,null,spFav3Types.getSelectedItemPosition(),0);
					spFavs3.setSelection(getUserSelectFavDesIndex(((MyApp)getApplication()).getLoginUser().getFavDes3(),"favdes3"),true);
					// Each level is selected, and then its listener is called so the next list
					// exists before the next lookup uses the new position: province, then city,
					// then county.
					spProvinces.setSelection(getSelectProvinceIndex(((MyApp)getApplication()).getLoginUser().getBirthPlace_Province().replace("null", "")),true);
					spProvinces.getOnItemSelectedListener().onItemSelected(spProvinces,null,spProvinces.getSelectedItemPosition(),0);
					spCities.setSelection(getSelectCityIndex(((MyApp)getApplication()).getLoginUser().getBirthPlace_City().replace("null", ""),spProvinces.getSelectedItemPosition()),true);
					spCities.getOnItemSelectedListener().onItemSelected(spCities,null,spCities.getSelectedItemPosition(),0);
					spCounties.setSelection(getSelectDistrictIndex(((MyApp)getApplication()).getLoginUser().getBirthPlace_District().replace("null", ""),spProvinces.getSelectedItemPosition(),spCities.getSelectedItemPosition()),true);
					// Stored current-place parts are restored if any part is non-blank. Otherwise
					// the device location is reverse-geocoded, and currLocationListener fills the
					// spinners and closes the dialog.
					if(((MyApp)getApplication()).getLoginUser().getCurrProvince().replace("null", "").trim().length()>0||((MyApp)getApplication()).getLoginUser().getCurrCity().replace("null", "").trim().length()>0||((MyApp)getApplication()).getLoginUser().getCurrDistrict().replace("null", "").trim().length()>0)
					{
						spcurr_Provinces.setSelection(getSelectProvinceIndex(((MyApp)getApplication()).getLoginUser().getCurrProvince().replace("null", "")),true);
						spcurr_Provinces.getOnItemSelectedListener().onItemSelected(spcurr_Provinces,null,spcurr_Provinces.getSelectedItemPosition(),0);
						spcurr_Cities.setSelection(getSelectCityIndex(((MyApp)getApplication()).getLoginUser().getCurrCity().replace("null", ""),spcurr_Provinces.getSelectedItemPosition()),true);
						spcurr_Cities.getOnItemSelectedListener().onItemSelected(spcurr_Cities,null,spcurr_Cities.getSelectedItemPosition(),0);
						spcurr_Counties.setSelection(getSelectDistrictIndex(((MyApp)getApplication()).getLoginUser().getCurrDistrict().replace("null", ""),spcurr_Provinces.getSelectedItemPosition(),spcurr_Cities.getSelectedItemPosition()),true);
						if (init_dialog != null) {
							init_dialog.dismiss();
							init_dialog = null;
						}
					}
					else
					{
						Location location = ((MyApp) getApplication()).getLocationManager().curr_location;
						if(location!=null){
							// Degrees are converted to integer microdegrees, as GeoPoint expects.
							// For example, a latitude of 31.5 becomes 31500000.
							GeoPoint p = new GeoPoint(
									(int) (location.getLatitude() * 1E6),
									(int) (location.getLongitude() * 1E6));
							mkSearch.reverseGeocode(p);
						}
						else
						{
							// With no known location, nothing fills the current-place spinners, so
							// the dialog is closed here.
							if (init_dialog != null) {
								init_dialog.dismiss();
								init_dialog = null;
							}
						}
					}
					break;
				default:
					break;
				}
    		}
    	}
    }
	
	MKSearchListener currLocationListener = new MKSearchListener(){
		 @Override
		 public void onGetAddrResult(MKAddrInfo result, int iError) {
			 if (result != null) {
				 int pIndex=getSelectProvinceIndex(result.addressComponents.province);
				 if(pIndex>0)
				 {
					 spcurr_Provinces.setSelection(pIndex,true);
					 // The adapters are set here directly instead of through the cascade
					 // listeners, so the city and county lookups can use indexes known before the
					 // spinners' own callbacks run.
					 setSpinnerAdapter(ModifyFavInfo.this, FinalData.citys[pIndex], spcurr_Cities);
					 int cIndex=getSelectCityIndex(result.addressComponents.city,pIndex);
					 spcurr_Cities.setSelection(cIndex,true);
					 setSpinnerAdapter(ModifyFavInfo.this, FinalData.county[pIndex][cIndex],spcurr_Counties);
					 spcurr_Counties.setSelection(getSelectDistrictIndex(result.addressComponents.district,pIndex,cIndex),true);
					 
				 }
			 }
			 if (init_dialog != null) {
					init_dialog.dismiss();
					init_dialog = null;
			 }
		 }
		 @Override
		 public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {}
		 @Override
		 public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {}
		 @Override
		 public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {}
		 @Override
		 public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {}
    };
    
	/**
	 * Reopens the picker at the shown date. The text must be three numbers joined by '-', or
	 * parseInt throws. The month is reduced by one for DatePicker.
	 */
	public void SelectBirtdhDate(View v)
	{
		String [] values=tvBirthday.getText().toString().split("-");
		SelectDate(0, Integer.parseInt(values[0]), Integer.parseInt(values[1])-1, Integer.parseInt(values[2]));
	}
	
	public void GoBackToPersonPage(View v)
	{
		if(getModifyData().length()>0)
		{
			new AlertDialog.Builder(this).setTitle("修改提示").setMessage("修改的资料尚未提交，确定要离开?").setPositiveButton("确定",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ModifyFavInfo.this.finish();
				}
			}).setNegativeButton("取消",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}
		else
			this.finish();
	}
	
    @Override
	public void onDestroy() {
		super.onDestroy();
	}
}
