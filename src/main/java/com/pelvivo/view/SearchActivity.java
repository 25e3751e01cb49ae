/*
 * Drives an event search screen whose filters are a keyword, a cascading province/city/county
 * choice, an event class and type, and a day range. The province, city and county lists come from
 * FinalData tables, and event types are fetched from the server when a class is picked. The
 * caller's intent supplies the actClassIds and actClassDeses extras, and this screen writes
 * actTypeIds and actTypeDes back into the same intent so the type spinner's positions line up with
 * ids. On creation, a deferred handler message fills the spinners and starts a reverse geocode
 * whose answer preselects province and city. QueryActs POSTs the filters and opens the result
 * screen.
 */
package com.pelvivo.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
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
import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.FinalData;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.CommonMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SearchActivity extends MapActivity
{

	private EditText etSearchKey;
	private Spinner spProvinces;
	private Spinner spCities;
	private Spinner spCounties;
	private Spinner spActClasses;
	private Spinner spActTypes;
	private TextView tvDate;
	private TextView tvMore;

	private SeekBar sbDate;
	/**
	 * Number of days the search window covers, always the seek bar progress plus one.
	 */
	private int day;
	/**
	 * Posts toasts (what 0) and first-time setup (what 1) to the looper it was built on, so
	 * background threads can reach the UI.
	 */
	private MyHandler myHandler;
	private MKSearch mkSearch;
	
	/**
	 * Required by MapActivity; this screen draws no route.
	 */
	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.search_act);
		// Registered here and removed in onDestroy, so the application's running-context list
		// tracks this screen only while it lives.
		ApplicationManager.runningContexts.add(this);
		// Views must be looked up before InitView and SetViewListener use them.
		InstanceView();
		InitView();
		SetViewListener();
	}
	
	public void InstanceView() {
		etSearchKey = (EditText) findViewById(R.search_activity_id.etSearchKey);
		// Gives initial focus to the type label rather than the keyword box.
		findViewById(R.search_activity_id.tvActType).requestFocus();
		spProvinces = (Spinner) findViewById(R.search_activity_id.spProvinces);
		spCities = (Spinner) findViewById(R.search_activity_id.spCities);
		spCounties = (Spinner) findViewById(R.search_activity_id.spCounties);
		spActClasses = (Spinner) findViewById(R.search_activity_id.spActClasses);
		spActTypes = (Spinner) findViewById(R.search_activity_id.spActTypes);
		tvDate = (TextView) findViewById(R.search_activity_id.tvDate);
		tvMore = (TextView) findViewById(R.search_activity_id.tvMore);
		sbDate = (SeekBar) findViewById(R.search_activity_id.sbDate);
	}
	
	public void InitView() {
		mkSearch = new MKSearch();
		// The listener receives the reverse-geocode answer requested in the what 1 message
		// handling.
		mkSearch.init(((MyApp)getApplication()).getLocationManager().bMapManager, currLocationListener);
		init_dialog = ProgressDialog.show(this, "", "正在初始化页面数据...");
		init_dialog.show();
		myHandler = new MyHandler(Looper.myLooper());
		// Setup is posted instead of run inline, so it runs after onCreate returns and the dialog
		// is already on screen.
		Message message = myHandler.obtainMessage(1, "");
		myHandler.sendMessage(message);
	}
	
	/**
	 * Returns the position of the first FinalData.provinces entry that the address text contains,
	 * or 0 for empty or unmatched text. For example, if entry 2 is a substring of the text, the
	 * loop stops with index 2; a match on entry 0 also gives 0, which callers treat as no match.
	 */
	private int getSelectProvinceIndex(String provinceStr) {
		int index=-1;
		boolean isSelect=false;
		if(provinceStr.length()>0) {
			for(String province:FinalData.provinces) {
				index++;
				if(provinceStr.contains(province)) {
					isSelect=true;
					break;
				}
			}
			if(!isSelect) {
				index=0;
			}
		} else {
			index=0;
		}
		return index;
	}
	
	/**
	 * Same search as getSelectProvinceIndex, but over the city list of province pindex, with 0 for
	 * empty or unmatched text.
	 */
	private int getSelectCityIndex(String cityStr,int pindex) {		
		int index=-1;
		boolean isSelect=false;
		if(cityStr.length()>0) {
			for(String city:FinalData.citys[pindex]) {
				index++;
				if(cityStr.contains(city)) {
					isSelect=true;
					break;
				}
			}
			if(!isSelect) {
				index=0;
			}
		} else {
			index=0;
		}
		return index;
	}

	/**
	 * Replacing a spinner's adapter resets its selection, so on the province and city spinners
	 * this also leads their listeners to rebuild the next level down.
	 */
	public void setSpinnerAdapter(String[] datas, Spinner spinner) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, datas);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	public void SetViewListener() {

		spProvinces.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int index, long position) {
				// The city list is chosen by the province position, so FinalData.citys must have
				// one row per province entry.
				setSpinnerAdapter(FinalData.citys[index], spCities);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Falling back to entry 0 keeps a valid position for the city and county lookups.
				spProvinces.setSelection(0);

			}
		});

		spCities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> apapterView, View view,
					int index, long poistion) {
				// Counties are indexed by province position and then city position, so both
				// spinners must hold adapters built from the same FinalData rows.
				setSpinnerAdapter(FinalData.county[spProvinces
						.getSelectedItemPosition()][index], spCounties);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				spCities.setSelection(0);
			}
		});

		spActClasses.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int index, long id) {
				// Position 0 needs no server call: the type list is reset to the single
				// placeholder with id "0", keeping the ids and labels aligned.
				if (index == 0) {
					getIntent().putExtra("actTypeIds", new String[] { "0" });
					getIntent().putExtra("actTypeDes",
							new String[] { "请选择具体活动" });
					setSpinnerAdapter(new String[] { "请选择具体活动" }, spActTypes);
				}else{
					// 在后台线程中加载该分类的活动类型
					new Thread() {
						public void run() {
							// The network call runs on a background thread; LoadActs posts the
							// spinner update back to the UI thread itself.
							LoadActs(index,"actTypeIds", "actTypeDes", spActTypes);
						}
					}.start();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				spActClasses.setSelection(0);
				getIntent().putExtra("actTypeIds", new String[] { "0" });
				getIntent().putExtra("actTypeDes",
						new String[] { "请选择具体活动" });
			}
		});

		sbDate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress 0 means one day, so the window is never empty.
				day = progress + 1;
				tvDate.setText(new StringBuilder(String.valueOf(day))
						.append("天之内").toString());
			}
		});
	}

	/**
	 * Fetches the event types of class position index and stores their ids and labels as intent
	 * extras under the two given keys, then fills the spinner. The request uses the id at that
	 * position in the actClassIds extra, so the class spinner must have been built from the
	 * matching actClassDeses array.
	 */
	public void LoadActs(int index,String actTypeIdsIndex,String actTypeDesesIndex,Spinner spinner) {
		int connectionCount = 0;
		int responseCode = -1;
		BaseUrl bu = new BaseUrl();
		// Stops once any response code arrives, so only failures before a code is read are
		// retried, up to three attempts; a non-200 reply ends the loop with the failure toast.
		while (responseCode == -1 && connectionCount < 3) {
			connectionCount++;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(new StringBuilder(String.valueOf(bu.baseUrlStr)).append(
						"CreateNewActivityServlet?actTypeId=").append(getIntent()
						.getStringArrayExtra("actClassIds")[index]).toString());
				connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				responseCode = connection.getResponseCode();
				if(responseCode==HttpURLConnection.HTTP_OK) {
					InputStream is=connection.getInputStream();
					byte[] body=CommonMethod.readAll(is);
					is.close();
					String data=new String(body,"utf-8");
					// Only the text between the first "{" and the first "}" is parsed; without
					// both braces, any stray brace is dropped.
					if(data.contains("{")&&data.contains("}"))
						data=data.substring(data.indexOf("{")+1,data.indexOf("}"));
					else
						data=data.replace("{", "").replace("}", "");
					if(data.length()>0&&data.contains("&")) {
						// Items are separated by ";" and each is "id&label"; items with fewer than
						// two parts are skipped.
						String[] items=data.split(";");
						if(items.length>0) {
							// The placeholder is prepended so spinner position 0 keeps id "0". For
							// example, a body of {3&A;5&B} gives ids ["0","3","5"] and labels
							// [placeholder,"A","B"], since split drops the trailing empty piece.
							String actTypeIdsStr="0&";
							String actTypeDesesStr="请选择具体活动&";
							for(String item:items) {
								String[] values=item.split("&");
								if(values.length>=2) {
									actTypeIdsStr+=values[0]+"&";
									actTypeDesesStr+=values[1]+"&";
								}
							}
							getIntent().putExtra(actTypeIdsIndex, actTypeIdsStr.split("&"));
							getIntent().putExtra(actTypeDesesIndex, actTypeDesesStr.split("&"));
							final String[] actTypeDeses = actTypeDesesStr.split("&");
							// Adapters must be set on the UI thread, so the labels are passed
							// through a final copy.
							runOnUiThread(new Runnable() {
								public void run() {
									setSpinnerAdapter(actTypeDeses, spinner);
								}
							});
							return;
						}
					} else {
						// A reply with no "&" holds no items and is reported as a load failure
						// without retrying.
						myHandler.sendMessage(myHandler.obtainMessage(0, "加载查询条件数据失败，请再试一次"));
						return;
					}
				} else {
					myHandler.sendMessage(myHandler.obtainMessage(0, "加载查询条件数据失败，请再试一次"));
				}
			} catch (MalformedURLException e) {
				myHandler.sendMessage(myHandler.obtainMessage(0, String.valueOf(e.getMessage())));
			} catch (IOException e) {
				myHandler.sendMessage(myHandler.obtainMessage(0, String.valueOf(e.getMessage())));
			} finally {
				if (connection != null)
					connection.disconnect();
			}
		}		
	}

	/**
	 * Runs on the UI thread from a click, so the new handler is bound to the main looper before
	 * the worker thread starts.
	 */
	public void QueryActs(View v) {
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				"正在查找符合条件的活动...");
		dialog.show();
		myHandler = new MyHandler(Looper.myLooper());
		new Thread() {

			@Override
			public void run() {
				int responseCode = -1;
				int connectionCount = 0;
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
				Calendar calendar = Calendar.getInstance();
				Date startDate = calendar.getTime();
				calendar.setTime(startDate);
				// The window runs from now to now plus day days, both formatted to the minute.
				calendar.add(Calendar.DATE, day);
				Date endDate = calendar.getTime();
				String[] actTypeIds = getIntent()
						.getStringArrayExtra("actTypeIds");
				// The request body is nine "&"-separated fields: a leading "0", start, end,
				// keyword, province, city, county, class id and type id. Region fields are left
				// empty when position 0 is selected, and the type id is empty if no types were
				// ever stored.
				String data = new StringBuilder("0&")
						.append(dateFormat.format(startDate))
						.append("&")
						.append(dateFormat.format(endDate))
						.append("&")
						.append(etSearchKey.getText().toString())
						.append("&")
						.append(spProvinces.getSelectedItemPosition() > 0 ? spProvinces
								.getSelectedItem().toString()
								: "")
						.append("&")
						.append(spCities.getSelectedItemPosition() > 0 ? spCities
								.getSelectedItem().toString()
								: "")
						.append("&")
						.append(spCounties.getSelectedItemPosition() > 0 ? spCounties
								.getSelectedItem().toString()
								: "")
						.append("&")
						.append(getIntent().getStringArrayExtra("actClassIds")[spActClasses
				                .getSelectedItemPosition()])
						.append("&")
						.append(actTypeIds != null ? actTypeIds[spActTypes
				                .getSelectedItemPosition()] : "").toString();
				BaseUrl bu = new BaseUrl();
				// A non-200 reply retries through the continue below, up to three attempts, and
				// so does a network error before a 200, silently; any other exception posts its
				// message and the break ends the loop.
				while (responseCode != HttpURLConnection.HTTP_OK
						&& connectionCount < 3) {
					connectionCount++;
					HttpURLConnection connection = null;
					try {
						URL url = new URL(new StringBuilder(String.valueOf(bu.baseUrlStr))
								.append("ActivitySearchServlet").toString());
						connection = (HttpURLConnection) url
								.openConnection();
						connection.setDoInput(true);
						connection.setDoOutput(true);
						connection.connect();
						OutputStream os = connection.getOutputStream();
						os.write(data.getBytes("utf-8"));
						os.flush();
						os.close();
						responseCode = connection.getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_OK) {
							InputStream is = connection.getInputStream();
							byte[] body = CommonMethod.readAll(is);
							is.close();
							String result = new String(body, "utf-8");
							result = result.replace("{", "").replace("}", "")
									.trim();
							// Braces are stripped and the rest is passed as is; any non-empty text
							// counts as results.
							if (result.length() > 0) {
								Intent intent = new Intent(SearchActivity.this,
										SearchActResult.class);
								// The activity is started from a worker thread, and the new-task
								// flag is set on the intent.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("data", result);
								intent.putExtra("searchStr", data);
								startActivity(intent);
							} else {
								Message message = myHandler.obtainMessage(0,
										"抱歉,没有找到符合搜索条件的活动");
								myHandler.sendMessage(message);
							}
						}
						continue;
					} catch (MalformedURLException e) {
						Message message = myHandler.obtainMessage(0,
								"发送服务器请求失败,请检查网络连接是否正确");
						myHandler.sendMessage(message);
					} catch (IOException e) {
						if (responseCode != HttpURLConnection.HTTP_OK)
							continue;
						Message message = myHandler.obtainMessage(0,
								"读取活动数据发生异常,请检查网络连接是否正确");
						myHandler.sendMessage(message);
					} finally {
						if (connection != null)
							connection.disconnect();
					}
					break;
				}
				// Only a run that used all three attempts without a 200 gets the timeout toast;
				// the break paths have already posted their own message.
				if(responseCode != HttpURLConnection.HTTP_OK && connectionCount>=3) {
					Message message = myHandler.obtainMessage(0,"请求超时，请再试一次");
					myHandler.sendMessage(message);
				}
				dialog.dismiss();
			}
		}.start();
	}

	/**
	 * Toggles the extra filter layout and switches the underlined link text to match.
	 */
	public void ExpandManager(View v) {
		View view = findViewById(R.search_activity_id.search_act_moreSearchLayout);
		int visibility = view.getVisibility();
		if (visibility == View.VISIBLE) {
			view.setVisibility(View.GONE);
			tvMore.setText(Html.fromHtml("<u>更多查询条件>></u>"));
		} else {
			view.setVisibility(View.VISIBLE);
			tvMore.setText(Html.fromHtml("<u>收起</u>"));
		}
	}

	public void GoBackToActIndex(View v) {
		finish();
	}

	class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				switch (msg.what) {
				// Shows msg.obj as a long toast; senders always pass a string.
				case 0:
					Toast.makeText(SearchActivity.this, msg.obj.toString(),
							Toast.LENGTH_LONG).show();
					break;
				// Must run after onCreate so the spinners and intent extras are ready; the class
				// spinner labels come from the caller's actClassDeses extra.
				case 1:// 初始化数据
					tvMore.setText(Html.fromHtml("<u>更多查询条件>></u>"));
					setSpinnerAdapter(FinalData.provinces, spProvinces);
					setSpinnerAdapter(getIntent().getStringArrayExtra("actClassDeses"),
							spActClasses);
					spActClasses.setSelection(0,true);
					setSpinnerAdapter(new String[] { "请选择具体活动" }, spActTypes);
					// Read from the seek bar because onProgressChanged has not fired yet at this
					// point.
					day = sbDate.getProgress() + 1;
					tvDate.setText(new StringBuilder(String.valueOf(day))
							.append("天之内").toString());
					Location location = ((MyApp)getApplication()).getLocationManager().curr_location;
					if (location != null) {
						// GeoPoint takes whole microdegrees, so a latitude of 30.5 becomes
						// 30500000.
						mkSearch.reverseGeocode(new GeoPoint((int)(location.getLatitude() * 1000000),
								(int)(location.getLongitude() * 1000000)));
					}
					// Both this branch and the geocode callback check and clear init_dialog, so
					// whichever runs first dismisses it and the other does nothing.
					if(init_dialog!=null) {
						init_dialog.dismiss();
						init_dialog=null;
					}
					break;
				}
			}
		}
	}

	/**
	 * The startup progress dialog; set in InitView and nulled once dismissed.
	 */
	private ProgressDialog init_dialog = null;
	// 当前位置搜索监听器
	MKSearchListener currLocationListener = new MKSearchListener() {

		// Only onGetAddrResult is used; the route and POI callbacks are left empty.
		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult result, int error) {

		}

		@Override
		public void onGetPoiResult(MKPoiResult result, int type, int responseCode) {

		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult result, int error) {

		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult result, int error) {

		}

		@Override
		public void onGetAddrResult(MKAddrInfo result, int iError) {
			if (result != null) {
				int pIndex=getSelectProvinceIndex(result.addressComponents.province);
				// Position 0 is left alone, so an unknown address keeps the default selections.
				if(pIndex>0) {
					spProvinces.setSelection(pIndex, true);
					// Cities are rebuilt here, before selecting one, so the city index refers to
					// the new province's list; the pick is posted after the province listener's rebuild.
					setSpinnerAdapter(FinalData.citys[pIndex], spCities);
					spCities.post(() -> spCities.setSelection(getSelectCityIndex(result.addressComponents.city,pIndex),true));
				}
				if (init_dialog != null) {
					init_dialog.dismiss();
					init_dialog=null;
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		ApplicationManager.runningContexts.remove(this);
		super.onDestroy();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The profile entry appears only when the logged-in user has a positive id.
		if(((MyApp)getApplication()).getLoginUser().getUserId()>0) {
			menu.add(Menu.NONE,Menu.FIRST,0,"个人资料").setIcon(getResources().getDrawable(R.drawable.own));
		}
		menu.add(Menu.NONE,Menu.FIRST+1,0,"系统设置").setIcon(getResources().getDrawable(R.drawable.system_set));
		menu.add(Menu.NONE,Menu.FIRST+2,0,"切换账号").setIcon(getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(Menu.NONE,Menu.FIRST+3,0,"退出程序").setIcon(getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		
		switch(item.getItemId()) {
			// Clears the viewed user before opening the profile page.
			case Menu.FIRST:
				((MyApp)getApplication()).setViewUser(null);
				final ProgressDialog dialog = ProgressDialog.show(SearchActivity.this, "",
						"正在加载个人资料...");
				dialog.show();
				new Thread() {
					@Override
					public void run() {
							startActivity(new Intent(SearchActivity.this,
									PersonPage.class));
							dialog.dismiss();
					}
				}.start();
				break;
			case Menu.FIRST+1:
				final ProgressDialog s_dialog = ProgressDialog.show(SearchActivity.this, "","正在进入系统设置页面...");
				s_dialog.show();
				new Thread() {
					@Override
					public void run() {
							startActivity(new Intent(SearchActivity.this,
									SystemSetManager.class));
							s_dialog.dismiss();
					}
				}.start();
				break;
			// Starts the login screen first, then calls the application-wide teardown and finishes
			// this screen.
			case Menu.FIRST+2:
				final ProgressDialog p_dialog=ProgressDialog.show(SearchActivity.this, "", "正在切换账号重新登录...");
				p_dialog.show();
				new Thread() {
					@Override
					public void run() {
							startActivity(new Intent(SearchActivity.this, Login.class));
							ApplicationManager.RemoveListener();
							ApplicationManager.ExitSystem();
							p_dialog.dismiss();
							SearchActivity.this.finish();
					}
				}.start();
				break;
			case Menu.FIRST+3:
				new AlertDialog.Builder(this)
				.setTitle("退出提示")
				.setMessage("确定要退出应用程序?").setPositiveButton("退出程序",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										// If the application-wide teardown throws, only this
										// screen is closed.
										try {
											ApplicationManager.RemoveListener();
											ApplicationManager.ExitSystem();
										} catch (Exception e) {
											SearchActivity.this.finish();
										}
									}
								}).setNegativeButton("继续使用", null).show();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
