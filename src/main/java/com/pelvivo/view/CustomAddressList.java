/*
 * Shows user-created sign-in places near the device's current location and lets the user search
 * them, create a new one or open one to sign in. SearchByCondition builds an '&'-joined query from
 * the type spinner, the keyword box, the distance spinner and the current coordinates, and posts
 * it to the server on a worker thread. ResetListViewAdapter parses the reply and sends one message
 * per place, with an insertion position from Sort, to MyHandler. MyHandler, on the UI looper,
 * shows text messages as toasts and inserts place maps into the list adapter. The distances list
 * and the adapter are replaced together on each search, so positions from Sort match the freshly
 * emptied list.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelvivo.adapter.Customer_address_list_Adapter;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomAddressList extends Activity {

	/**
	 * Place list; each row is a map with photo, name, address, type, coordinates, phone and a
	 * formatted distance.
	 */
	private ListView lvCustomAddrList;
	private EditText etSearch;
	private Spinner spLocationType, spDistances;
	/**
	 * Device position at the time of the last load or refresh; searches and new places are
	 * measured from it.
	 */
	private Location curr_location;
	/**
	 * Distances of places added since the last search, kept in the order Sort inserts them, so
	 * each new place gets its matching list position.
	 */
	private List<Float> distances = new ArrayList<Float>();
	/**
	 * Created again on every search with the calling thread's looper, so its messages run on the
	 * UI thread.
	 */
	private MyHandler myHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customer_address_list);
		
		// Registers this screen in the shared runningContexts list.
		ApplicationManager.runningContexts.add(this);
		
		InstanceView();
		InitView();
		SetViewListener();
	}

	private void InstanceView() {
		lvCustomAddrList = (ListView) findViewById(R.customer_address_list_id.lvCustomAddrList);
		etSearch = (EditText) findViewById(R.customer_address_list_id.etSearch);
		spLocationType = (Spinner) findViewById(R.customer_address_list_id.spLocationType);
		spDistances = (Spinner) findViewById(R.customer_address_list_id.spDistance);
	}

	private void InitView() {
		// Location from the app's location manager; null until a fix exists.
		curr_location = ((MyApp) getApplication()).getLocationManager().curr_location;
		findViewById(R.customer_address_list_id.conditionLayout).requestFocus();
		setSpinnerAdapter(this, FinalData.locationTypes, spLocationType);
		setSpinnerAdapter(this, FinalData.distances, spDistances);
		// Default radius is the third entry of FinalData.distances.
		spDistances.setSelection(2, true);
		
		// Read again right before the null check, so the search uses the newest value.
		curr_location = ((MyApp) getApplication()).getLocationManager().curr_location;
		if (curr_location != null) {
			SearchByCondition();
		} else {
			Toast.makeText(this, "未能获得当前位置信息，暂时不能查询周边自定义地点信息", 1).show();
		}
	}
	
	private void SetViewListener() {
		lvCustomAddrList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				// The clicked row's map is passed to the sign-in screen as string extras; each of
				// the five keys must be present, because toString on a missing value throws.
				Map<String, Object> map = ((Customer_address_list_Adapter)lvCustomAddrList.getAdapter()).getAdapterData().get(index);
				Intent intent = new Intent();
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        intent.setClass(CustomAddressList.this, SignIn.class);
		        intent.putExtra("locationName", map.get("locationName").toString());
		    	intent.putExtra("locationAddr", map.get("locationAddr").toString());
		    	intent.putExtra("lati", map.get("lati").toString());
		    	intent.putExtra("longi", map.get("longi").toString());
		    	intent.putExtra("distance", map.get("distance").toString());
		    	startActivity(intent);
			}
		});
		
		// Picking a spinner entry starts no search; the chosen values are only read when a search
		// or refresh runs.
		spDistances.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// With nothing selected, the radius falls back to the third entry again.
				spDistances.setSelection(2);
			}
		});
		spLocationType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// With nothing selected, the type falls back to the first entry.
				spLocationType.setSelection(0);
			}
		});
	}
	
	public void setSpinnerAdapter(Context context, String[] datas, Spinner spinner) {
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, datas);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}
	/**
	 * Returns the great-circle distance in meters that Location.distanceBetween writes to
	 * results[0]; if any exception is thrown the result stays 0.
	 */
	public float getDistance(double lati, double longi, double setLati, double setLongi) {
		float distance = 0;
		try {
			float[] results = new float[1];
			Location.distanceBetween(lati, longi, setLati, setLongi, results);
			distance = results[0];
		} catch (Exception exp) {
		}
		return distance;
	}
	
	/**
	 * Opens the create screen with the current coordinates as strings under request code 200;
	 * without a location it only shows a toast.
	 */
	public void CreateNewCustomAddress(View v) {
		if (curr_location != null) {
			Intent intent = new Intent(this, CreateCustomAddress.class);
			intent.putExtra("lati", String.valueOf(curr_location.getLatitude()));
			intent.putExtra("longi", String.valueOf(curr_location.getLongitude()));
			startActivityForResult(intent, 200);
		} else {
			Toast.makeText(this, "未能获得当前位置信息，暂时不能查询周边地点信息", 1).show();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, and it must be 200, the value the create screen is
		// expected to set; the request code is ignored.
		if (resultCode == 200) {
			if (data != null) {
				final Map<String, Object> map = new HashMap<String, Object>();
				map.put("photo", BitmapFactory.decodeResource(getResources(),
						R.drawable.location_normal));
				map.put("locationName", data.getStringExtra("locationName"));
				map.put("locationAddr", data.getStringExtra("locationAddr"));
				map.put("locationType", data.getStringExtra("locationType"));
				map.put("longi", data.getStringExtra("longi"));
				map.put("lati", data.getStringExtra("lati"));
				map.put("phoneNum", data.getStringExtra("phoneNum"));
				
				// Coordinates that fail to parse stay 0, so the distance is then measured to the
				// point at latitude 0, longitude 0.
				double lati = 0;
				try {
					lati = Double.parseDouble(data.getStringExtra("lati"));
				} catch (Exception e) {}
				double longi = 0;
				try {
					longi = Double.parseDouble(data.getStringExtra("longi"));
				} catch (Exception e) {}
				
				float distance = 0;
				if (curr_location != null)
					distance = getDistance(curr_location.getLatitude(), curr_location.getLongitude(), lati, longi);
				// Under 1000 m the value is shown as whole meters, otherwise as truncated whole
				// kilometers; e.g. 850.7 gives "850米" and 2300 gives "2公里".
				if ((int) (distance / 1000) < 1)
					map.put("distance", "" + ((int) (distance - ((int) (distance / 1000) * 1000))) + "米");
				else
					map.put("distance", "" + (int) (distance / 1000) + "公里");
				((Customer_address_list_Adapter) lvCustomAddrList.getAdapter()).getAdapterData().add(0, map);
				((Customer_address_list_Adapter) lvCustomAddrList.getAdapter()).notifyDataSetChanged();
				
				// After the new place is put at the top of the list, a dialog offers to sign in
				// there right away, with the same extras a row click would pass.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("签到提示").setMessage("自定义签到地点创建成功，现在是否在此地签到?").setPositiveButton("立即签到", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Intent intent = new Intent();
				        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        intent.setClass(CustomAddressList.this, SignIn.class);
				        intent.putExtra("locationName", map.get("locationName").toString());
				    	intent.putExtra("locationAddr", map.get("locationAddr").toString());
				    	intent.putExtra("lati", map.get("lati").toString());
				    	intent.putExtra("longi", map.get("longi").toString());
				    	intent.putExtra("distance", map.get("distance").toString());
				    	startActivity(intent);
					}
				}).setNegativeButton("返回列表", null).show();
			}
		}
	}
	/**
	 * Refresh takes a new location reading before searching, so places are measured from where the
	 * device is now.
	 */
	public void RefreshCustomAddList(View v) {
		curr_location = ((MyApp) getApplication()).getLocationManager().curr_location;
		if (curr_location != null) {
			SearchByCondition();
		} else {
			Toast.makeText(this, "未能获得当前位置信息，暂时不能查询周边自定义地点信息", 1).show();
		}
	}
	/**
	 * Each search starts with a new empty adapter and a new distances list; results then arrive
	 * one row at a time through MyHandler.
	 */
	private void SearchByCondition() {
		List<Map<String, Object>> adapterDatas = new ArrayList<Map<String,Object>>();
		Customer_address_list_Adapter adapter = new Customer_address_list_Adapter(this, getLayoutInflater(), adapterDatas);
		lvCustomAddrList.setAdapter(adapter);
		distances = new ArrayList<Float>();
		final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载数据...");
		dialog.show();
		// Must be built on the UI thread, since the worker thread posts toasts and list changes
		// through it.
		myHandler = new MyHandler(Looper.myLooper());
		new Thread() {
			@Override
			public void run() {
				int state = -1;
				int reTry = 0;
				// The request body has five '&'-separated fields: type position minus 1 (the first
				// entry gives -1), the keyword or the literal "search" when the box is empty, the
				// radius with "m" removed (e.g. "500m" becomes 500), then latitude and longitude.
				String data = "" + (spLocationType.getSelectedItemPosition() - 1) + "&" 
						+ (etSearch.getText().toString().length() > 0 ? etSearch.getText().toString() : "search") + "&"
						+ Integer.parseInt(FinalData.distances[spDistances.getSelectedItemPosition()].replace("m", "")) + "&" +
						+ curr_location.getLatitude() + "&" + curr_location.getLongitude();
				BaseUrl baseUrl = new BaseUrl();
				// At most three attempts; only a non-200 status leads to another try.
				while (state == -1 && reTry < 3) {
					HttpURLConnection connet = null;
					try {
						// The query is written as the body of the request because output is
						// enabled on the connection.
						URL url = new URL(baseUrl.baseUrlStr + "InsertNewAddress");
						connet = (HttpURLConnection) url.openConnection();
						connet.setDoOutput(true);
						connet.setDoInput(true);
						connet.connect();
						OutputStream os = connet.getOutputStream();
						os.write(data.getBytes("utf-8"));
						os.flush();
						os.close();
						state = connet.getResponseCode();
						// For a non-200 response, state is reset to -1, so the loop tries again
						// after this continue until reTry reaches 3.
						if (state != HttpURLConnection.HTTP_OK) {
							// 响应无效时重试，最多3次
							state = -1;
							reTry++;
							continue;
						}
						InputStream ins = connet.getInputStream();
						byte[] body = CommonMethod.readAll(ins);
						ins.close();
						String result = new String(body, "utf-8");
						// Only the text between the first '{' and the first '}' is kept; without
						// both braces, any single brace is removed and the rest is used.
						if (result.contains("{") && result.contains("}"))
							result = result.substring(result.indexOf("{") + 1, result.indexOf("}"));
						else
							result = result.replace("{", "").replace("}", "");
						ResetListViewAdapter(result);
					} catch (MalformedURLException e) {
						Message message = myHandler.obtainMessage(0, "网络链接发生错误，请检查网络链接是否正常");
						myHandler.sendMessage(message);
					} catch (IOException e) {
						Message message = myHandler.obtainMessage(0, "读取数据发生错误，请检查网络链接是否正常");
						myHandler.sendMessage(message);
					} finally {
						if (connet != null)
							connet.disconnect();
					}
					// Reached after a parsed reply or an I/O error, so errors end the loop without
					// another attempt.
					break;
				}
				// Three non-200 replies in a row end in a timeout toast.
				if (reTry >= 3) {
					Message message = myHandler.obtainMessage(0, "请求超时，请再试一次");
					myHandler.sendMessage(message);
				}
				
				// Dismissed from the worker thread once the request finishes, whatever the
				// outcome.
				dialog.dismiss();
			}
		}.start();
	}
	/**
	 * Runs on the worker thread, so it changes nothing on screen; every row or notice goes to
	 * MyHandler as a message.
	 */
	private void ResetListViewAdapter(String result) {
		// 结构：名称&addr地址&类型&经度&纬度&phone电话，多条记录以;分隔
		if (result != null && result.trim().length() > 0) {
			String[] itemDatas = result.split(";");
			if (itemDatas != null && itemDatas.length > 0) {
				for (String locationInfo : itemDatas) {
					String[] datas = locationInfo.split("&");
					// Records with fewer than six fields are skipped without a message; extra
					// fields are ignored.
					if (datas.length >= 6) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("photo", BitmapFactory.decodeResource(getResources(),
								R.drawable.location_normal));
						map.put("locationName", datas[0]);
						map.put("locationAddr", datas[1].replace("addr", ""));
						map.put("locationType", datas[2]);
						// Longitude is the fourth field and latitude the fifth, the reverse of the
						// order in the request.
						map.put("longi", datas[3]);
						map.put("lati", datas[4]);
						map.put("phoneNum", datas[5].replace("phone", ""));
						
						double lati = 0;
						try {
							lati = Double.parseDouble(datas[4]);
						} catch (Exception e) {}
						double longi = 0;
						try {
							longi = Double.parseDouble(datas[3]);
						} catch (Exception e) {}
						
						float distance = 0;
						if (curr_location != null)
							distance = getDistance(curr_location.getLatitude(), curr_location.getLongitude(), lati, longi);
						if ((int) (distance / 1000) < 1)
							map.put("distance", "" + ((int) (distance - ((int) (distance / 1000) * 1000))) + "米");
						else
							map.put("distance", "" + (int) (distance / 1000) + "公里");
						// what 1 tells MyHandler to insert obj at the position stored in the
						// bundle under "index".
						Message message = new Message();
						message.obj = map;
						message.what = 1;
						Bundle bundle = new Bundle();
						// Sort is called here on the worker thread, one record at a time, so the
						// distances list grows in step with the rows sent.
						bundle.putInt("index", Sort(distance));
						message.setData(bundle);
						
						myHandler.sendMessage(message);
					}
				}
			} else {
				// Also shown when the reply holds only separators, so the split yields no records.
				Message message = myHandler.obtainMessage(0, "还没有用户创建自定义的签到地点，抢个沙发");
				myHandler.sendMessage(message);
			}
		} else {
			Message message = myHandler.obtainMessage(0, "还没有用户创建自定义的签到地点，抢个沙发");
			myHandler.sendMessage(message);
		}
	}
	/**
	 * Finds the first stored distance greater than the new one, inserts the new distance before it
	 * and returns that position; e.g. with [100, 500] a new 300 goes in at 1 and 1 is returned, so
	 * the row is placed in the list by distance.
	 */
	private int Sort(float distance) {
		int index = -1;
		if (distances.size() > 0) {
			for (int i = 0; i <= distances.size() - 1; i++) {
				if (distance < distances.get(i)) {
					distances.add(i, distance);
					index = i;
					break;
				}
			}
		} else {
			distances.add(distance);
		}
		if (index == -1) {
			index = distances.size() - 1;
			distances.add(index, distance);
		}
		return index;
	}
	/**
	 * Only searches when a keyword was typed; an empty box gives a toast.
	 */
	public void SearchAddrList(View view) {
		if (etSearch.getText().toString().length() <= 0) {
			Toast.makeText(this, "请输入要查找的关键字", 1).show();
		} else {
			SearchByCondition();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The profile entry appears only for a logged-in user with a positive id.
		if (((MyApp) getApplication()).getLoginUser().getUserId() > 0)
			menu.add(Menu.NONE, Menu.FIRST, 0, "个人资料").setIcon(getResources().getDrawable(R.drawable.own));
		menu.add(Menu.NONE, Menu.FIRST + 1, 0, "系统设置").setIcon(getResources().getDrawable(R.drawable.system_set));
		menu.add(Menu.NONE, Menu.FIRST + 2, 0, "切换账号").setIcon(getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(Menu.NONE, Menu.FIRST + 3, 0, "退出程序").setIcon(getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId()) { 
		case Menu.FIRST: {
			((MyApp) getApplication()).setViewUser(null);
			final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载个人资料...");
			dialog.show();
			new Thread() {
				public void run() {
					startActivity(new Intent(CustomAddressList.this, PersonPage.class));
					dialog.dismiss();
				}
			}.start();
		} break;
		case Menu.FIRST + 1: {
			final ProgressDialog s_dialog = ProgressDialog.show(this, "", "正在进入系统设置页面...");
			s_dialog.show();
			new Thread() {
				public void run() {
					startActivity(new Intent(CustomAddressList.this, SystemSetManager.class));
					s_dialog.dismiss();
				}
			}.start();
		} break;
		// Opens the login screen, then removes listeners and exits the system through
		// ApplicationManager before closing this screen.
		case Menu.FIRST + 2: {
			final ProgressDialog p_dialog = ProgressDialog.show(this, "", "正在切换账号重新登录...");
			p_dialog.show();
			new Thread() {
				public void run() {
					startActivity(new Intent(CustomAddressList.this, Login.class));
					ApplicationManager.RemoveListener();
					ApplicationManager.ExitSystem();
					p_dialog.dismiss();
					finish();
				}
			}.start();
		} break;
		case Menu.FIRST + 3: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle("退出提示").setMessage("确定要退出应用程序?").setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// If exiting through ApplicationManager throws, only this screen is closed.
					try {
						ApplicationManager.RemoveListener();
						ApplicationManager.ExitSystem();
					} catch (Exception e) {
						finish();
					}
				}
			}).setNegativeButton("继续使用", null).show();
		} break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// 运行在创建它的UI线程中，所以可以直接操作UI
	public class MyHandler extends Handler {
		/**
		 * The looper passed in decides which thread runs handleMessage.
		 */
		public MyHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages without obj are ignored; what 0 carries a toast text and what 1 carries a
			// row map with its list position.
			if (msg != null && msg.obj != null) {
				if (msg.what == 0) {
					Toast.makeText(CustomAddressList.this, msg.obj.toString(), 1).show();
				} else if (msg.what == 1){
					((Customer_address_list_Adapter) lvCustomAddrList.getAdapter()).getAdapterData().add(msg.getData().getInt("index"), (Map<String, Object>) msg.obj);
					((Customer_address_list_Adapter) lvCustomAddrList.getAdapter()).notifyDataSetChanged();
				}
			}
		}
	}
}
