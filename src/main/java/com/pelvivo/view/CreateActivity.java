/*
 * Implements the screen for creating a new activity record. Activity classes arrive as the intent
 * arrays "actClassDeses" and "actClassIds", and choosing one loads its types over HTTP on a worker
 * thread; the type ids are kept back in the intent's extras. Date, address and detail are filled
 * on separate screens that share the static CommonHelper.action and the hasActDate, hasActAddr and
 * hasActDetail flags with this one. Submitting validates the input, posts an '&'-joined record,
 * and on success stores a summary in MyApp.createResult and finishes. Worker threads report text
 * through myHandler, which is built on the UI thread's looper.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
import com.pelvivo.entity.Action;
import com.pelvivo.tool.CommonHelper;
import com.pelvivo.tool.CommonMethod;
import com.pelvivo.tool.MyHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class CreateActivity extends Activity {
	private Spinner spActClasses;
	private Spinner spActTypes;
	private EditText etActTitle;
	/**
	 * Replaced before each background load or submit, always on the UI thread, so messages sent
	 * from the worker threads run on that thread's looper.
	 */
	private MyHandler myHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_activity);
		// Views must be found before InitView fills them, and filled before SetViewListener
		// attaches the class listener.
		LoadView();
		InitView();
		SetViewListener();
	}

	/**
	 * 加载View
	 */
	public void LoadView() {
		spActClasses = (Spinner) findViewById(R.create_acitiviy.spActClasses);
		spActTypes = (Spinner) findViewById(R.create_acitiviy.spActTypes);
		etActTitle = (EditText) findViewById(R.create_acitiviy.etActivityName);
		// Moving focus to the type label keeps the title field from starting out focused.
		findViewById(R.create_acitiviy.tvActType).requestFocus();
	}

	/**
	 * 初始化View
	 */
	public void InitView() {
		// Each visit starts a fresh shared Action and clears all three completion flags, so data
		// from an earlier, unfinished create is not reused.
		CommonHelper.action = new Action();
		CommonHelper.hasActDate = CommonHelper.hasActAddr = CommonHelper.hasActDetail = false;
		// 创建创建活动页面，加载活动分类数据
		setSpinnerAdapter(this.getIntent().getStringArrayExtra("actClassDeses"), spActClasses);
		// Spinner positions must match indexes into "actClassIds", because LoadActs and
		// CreateNewActivity both index that array by the selected class position.
		spActClasses.setSelection(0, true);
		// 活动类型，活动类型数据，在选择了活动分类之后，根据活动分类再进行获取
		setSpinnerAdapter(new String[] { "请选择" }, spActTypes);
	}

	/**
	 * 为下拉框设置适配器
	 * 
	 * @param datas 下拉框数据
	 * @param spinner 目标下拉框
	 */
	public void setSpinnerAdapter(String[] datas, Spinner spinner) {
		ArrayAdapter<String> adapter;
		// Each call replaces the spinner's adapter, and so its whole list, with the given array.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, datas);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	/**
	 * 设置View事件
	 */
	public void SetViewListener() {
		// 为spActClasses设置选择监听器
		spActClasses.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
					// Position 0 is the placeholder class, so no request is made; the type list
					// goes back to the single placeholder.
					if(index==0){
						//重置spActTypes
						CreateActivity.this.getIntent().putExtra("actTypeIds", new String[]{"0"});
						CreateActivity.this.getIntent().putExtra("actTypeDes", new String[]{"请选择"});
						CreateActivity.this.setSpinnerAdapter(new String[]{"请选择"}, spActTypes);
					}else{
						// 根据活动分类，在后台线程中加载对应的活动类型
						myHandler = new MyHandler(Looper.myLooper(), CreateActivity.this);
						new Thread() {
							public void run() {
								// The class position is passed as-is, and LoadActs maps it to a
								// server id through the "actClassIds" extra.
								LoadActs(index, "actTypeIds", "actTypeDes", spActTypes);
							}
						}.start();
					}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				spActClasses.setSelection(0);
			}

		});
	}

	/**
	 * 根据活动分类加载对应的活动类型
	 * 
	 * @param index 活动分类下标
	 * @param actTypeIdsIndex 保存活动类型id数组的键
	 * @param actTypeDesesIndex 保存活动类型描述数组的键
	 * @param spinner 显示活动类型的下拉框
	 */
	public void LoadActs(int index, String actTypeIdsIndex, String actTypeDesesIndex, Spinner spinner) {
		// Attempts are capped at 3; only a pass that throws before getResponseCode leaves
		// connectState at -1, so any HTTP status, 200 or not, ends the loop; a non-200 status
		// shows the failure toast.
		int reConnet = 0;// 重连次数
		int connectState = -1;
		BaseUrl bu = new BaseUrl();
		while (connectState == -1 && reConnet < 3) {
			HttpURLConnection huc = null;
			try {
				// The selected class id is sent as the query parameter actTypeId.
				URL url = new URL(bu.baseUrlStr
						+ "CreateNewActivityServlet?actTypeId=" + this.getIntent().getStringArrayExtra("actClassIds")[index]);
				huc = (HttpURLConnection) url.openConnection();
				huc.setDoInput(true);
				reConnet++;
				huc.connect();
				connectState = huc.getResponseCode();
				if (connectState == 200) {
					InputStream is = huc.getInputStream();
					// The whole reply is read before it is parsed.
					byte[] body = CommonMethod.readAll(is);
					is.close();
					String data = new String(body, "utf-8");
					// 去掉数据两端的{}
					if (data.contains("{") && data.contains("}")) {
						// Only the text between the first '{' and the first '}' is kept. For
						// example, a reply of "{1&Run;2&Swim}" becomes "1&Run;2&Swim".
						data = data.substring(data.indexOf("{") + 1, data.indexOf("}"));
					} else {
						data = data.replace("{", "").replace("}", "");
					}
					// Records are separated by ';' and each record is split into id and
					// description at '&'. A reply with no '&' holds no usable record and counts as
					// a failure.
					if (data.length() > 0 && data.contains("&")) {
						String[] items = data.split(";");
						if (items.length > 0) {
							// Both lists start with a placeholder (id "0", text 请选择), so spinner
							// position 0 is never a real type. For "1&Run;2&Swim" the ids become
							// ["0","1","2"] and the texts ["请选择","Run","Swim"]. Records with fewer
							// than two parts are skipped.
							String actTypeIdsStr = "0&";
							String actTypeDesesStr = "请选择&";
							String[] values;
							for (String item : items) {
								values = item.split("&");
								if (values.length >= 2) {
									actTypeIdsStr += values[0] + "&";
									actTypeDesesStr += values[1] + "&";
								}
							}
							// The id array is stored under the caller's key so CreateNewActivity
							// can later read the id at the selected spinner position.
							this.getIntent().putExtra(actTypeIdsIndex, actTypeIdsStr.split("&"));// 活动类型id数组
							this.getIntent().putExtra(actTypeDesesIndex, actTypeDesesStr.split("&"));
							final String[] actTypeDeses = actTypeDesesStr.split("&");
							// The spinner may only be changed on the UI thread, so the new adapter
							// is posted there.
							runOnUiThread(new Runnable() {
								public void run() {
									setSpinnerAdapter(actTypeDeses, spinner);
								}
							});
							return;
						}
					} else {
						myHandler.sendMessage(myHandler.obtainMessage(0, "加载查询条件数据失败，请再试一次"));
					}
				} else {
					myHandler.sendMessage(myHandler.obtainMessage(0, "加载查询条件数据失败，请再试一次"));
				}
			} catch (MalformedURLException e) {
				myHandler.sendMessage(myHandler.obtainMessage(0, e.getMessage()));
			} catch (IOException e) {
				myHandler.sendMessage(myHandler.obtainMessage(0, e.getMessage()));
			} finally {
				if (huc != null)
					huc.disconnect();
			}
		}
	}

	public void SetActDate(View v) {
			final ProgressDialog dialog = ProgressDialog.show(this, "",
					"正在初始化活动时间...");
			// The progress dialog is dismissed right after it is shown, and the date screen is
			// then started from a new thread.
			dialog.dismiss();
			new Thread() {
				@Override
				public void run() {
					// 打开活动时间选择页面
					CreateActivity.this.startActivity(new Intent(
							CreateActivity.this, ActDateSelect.class));
					dialog.dismiss();
				}
			}.start();
	}

	public void LoadActAddr(View v) {
		// curr_location comes from the app's location manager. When it is null, the address screen
		// is not opened and only a toast is shown.
		Location location = ((MyApp) this.getApplication())
				.getLocationManager().curr_location;
		// Coordinates equal to -1 on both axes mean none has been set, so the current fix is only
		// a default and never overwrites a chosen point.
		if (location != null) {
			// 尚未设置活动坐标时，使用当前位置
			if (CommonHelper.action.getActLati() == -1
					&& CommonHelper.action.getActLongi() == -1) {
				CommonHelper.action.setActLati(location.getLatitude());
				CommonHelper.action.setActLongi(location.getLongitude());
			}
			final ProgressDialog dialog = ProgressDialog.show(this, "",
					"正在加载活动地址...");
			dialog.dismiss();
			new Thread() {
				@Override
				public void run() {
					// 打开活动地址页面
					CreateActivity.this
							.startActivity(new Intent(CreateActivity.this,
									CreateActAddress.class));
					dialog.dismiss();
				}
			}.start();
		} else {
			Toast.makeText(this, "未能找到你当前的GPS未知信息，暂时不能创建活动,请稍后再试",
					Toast.LENGTH_LONG).show();
		}
	}

	public void SetActDetail(View v) {
			final ProgressDialog dialog = ProgressDialog.show(this, "",
					"正在初始化活动说明...");
			// As in SetActDate, the dialog is dismissed at once and the detail screen is opened
			// from a worker thread.
			dialog.dismiss();
			new Thread() {
				@Override
				public void run() {
					// 打开活动说明页面
					CreateActivity.this.startActivity(new Intent(
							CreateActivity.this, ActDetail.class));
					dialog.dismiss();
				}
			}.start();
	}

	public void CreateNewActivity(View v) {
		if (ValidateUserInput()) {
			// '&' is removed because the upload joins its fields with '&', and a title containing
			// one would shift every field after it. Single quotes become ’.
			CommonHelper.action.setActionTitle(etActTitle.getText().toString()
					.replace("'", "’").replace("&", "").trim());
			// The class is stored as its spinner position, not as the matching "actClassIds"
			// entry.
			CommonHelper.action.setActClassId(spActClasses.getSelectedItemPosition());
			// The type id is read from the array that LoadActs or the reset branch stored, indexed
			// by the same spinner position, so the two must stay in step.
			CommonHelper.action.setActTypeId(Integer.parseInt(this.getIntent().getStringArrayExtra("actTypeIds")[spActTypes.getSelectedItemPosition()]));
			final ProgressDialog dialog = ProgressDialog.show(this, "",
					"正在创建活动，请稍候...");
			dialog.show();
			myHandler = new MyHandler(Looper.myLooper(), this);
			// 开启线程，进行创建活动
			new Thread() {
				@Override
				public void run() {
					int reConnect = 0;// 重连次数
					int connectState = -1;
					String dataStr = "";
					// Builds 18 fields joined by '&', numbered 0 to 17 in the trailing notes. Date
					// and time pairs travel as one field with a space between them, and longitude
					// comes before latitude.
					dataStr += ((MyApp) CreateActivity.this.getApplication())
							.getLoginUser().getUserId()
							+ "&"// 0登陆用户id
							+ CommonHelper.action.getActStartDate()
							+ " "
							+ CommonHelper.action.getActStartTime()// 1
							+ "&"
							+ CommonHelper.action.getActEndDate()
							+ " "
							+ CommonHelper.action.getActEndTime()// 2
							+ "&"
							+ CommonHelper.action.getActProvince()
							+ "&"
							+ CommonHelper.action.getActCity()
							+ "&"
							+ CommonHelper.action.getActDistrict()// 3、4、5
							+ "&"
							+ CommonHelper.action.getActionTitle()// 6
							+ "&"
							+ CommonHelper.action.getActIntroduce()// 7
							+ "&"
							+ CommonHelper.action.getActLongi()
							+ "&"
							+ CommonHelper.action.getActLati()// 8、9
							+ "&"
							+ CommonHelper.action.getActStreet()// 10
							+ "&"
							+ CommonHelper.action.getContactMobile()// 11
							+ "&"
							+ CommonHelper.action.getActLastAppDate()
							+ " "
							+ CommonHelper.action.getActLastAppTime()// 12
							+ "&"
							+ CommonHelper.action.getLimitCount()// 13
							+ "&"
							+ CommonHelper.action.getIsOpen()
							+ "&"
							+ CommonHelper.action.getFeeTypeId()
							+ "&"
							+ CommonHelper.action.getActTypeId()// 14、15、16
							+ "&"
							+ CommonHelper.action.getActFeeIntroduce();// 17

					BaseUrl bu = new BaseUrl();
					while (connectState == -1 && reConnect < 3) {
						HttpURLConnection huc = null;
						try {
							reConnect++;
							URL url = new URL(
									bu.baseUrlStr + "CreateActivityServlet");
							huc = (HttpURLConnection) url
									.openConnection();
							huc.setDoOutput(true);
							huc.setDoInput(true);
							huc.connect();
							OutputStream os = huc.getOutputStream();
							// The record is sent as the raw UTF-8 request body, not as form
							// parameters.
							os.write(dataStr.getBytes("utf-8"));
							os.flush();
							os.close();
							connectState = huc.getResponseCode();
							if (connectState == 200) {
								InputStream is = huc.getInputStream();
								byte[] body = CommonMethod.readAll(is);
								is.close();
								String result = new String(body, "utf-8").trim();
								if (result.length() > 0) {
									if (result.contains("success")) {
										// The reply is expected as "success", then the new id,
										// then '&'. For example, "success42&" gives id 42, because
										// 7 is the length of "success".
										int id = Integer.parseInt(result
												.substring(
														result.indexOf("success") + 7,
														result.indexOf("&")));
										Message message = myHandler.obtainMessage(0, "创建活动成功");
										myHandler.sendMessage(message);
										// 拼接创建结果，保存到MyApp
										SimpleDateFormat df = new SimpleDateFormat("MM月dd日 HH时mm分");
										SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
										String startTime = CommonHelper.action.getActStartDate()+ " "+ CommonHelper.action.getActStartTime();
										// Cuts everything up to the first '-'. A value of the form
										// year-MM-dd HH:mm becomes MM-dd HH:mm, which sdf parses
										// and df rewrites in 月/日/时/分 form.
										startTime = startTime.substring(startTime.indexOf("-") + 1);
										String endTime = CommonHelper.action.getActEndDate()+ " " + CommonHelper.action.getActEndTime();
										endTime = endTime.substring(endTime.indexOf("-") + 1);
										// If either time fails to parse, the whole assignment is
										// skipped and createResult keeps its previous value. The
										// summary fields are id, title, introduction,
										// city+district+street, fee type, time range, class id,
										// full start and full end.
										try {
											((MyApp) CreateActivity.this.getApplication()).createResult = id
													+ "&"+ CommonHelper.action.getActionTitle()+ "&"
													+ CommonHelper.action.getActIntroduce()+ "&"
													+ CommonHelper.action.getActCity()+ CommonHelper.action.getActDistrict()+ CommonHelper.action.getActStreet()+ "&"
													+ CommonHelper.action.getFeeTypeId()+ "&"
													+ df.format(sdf.parse(startTime))+ "~"
													+ df.format(sdf.parse(endTime))+ ""// 5******活动时间
													+ "&"
													+ CreateActivity.this.getIntent().getStringArrayExtra("actClassIds")[spActClasses.getSelectedItemPosition()]
													+ "&"
													+ CommonHelper.action.getActStartDate()+ " "
													+ CommonHelper.action.getActStartTime()+ "&"
													+ CommonHelper.action.getActEndDate()+ " "
													+ CommonHelper.action.getActEndTime();
										} catch (ParseException e) {
										}
										// Clears the shared draft and flags before finishing, so
										// the next create starts empty.
										CommonHelper.action = null;
										CommonHelper.hasActAddr = false;
										CommonHelper.hasActDate = false;
										CommonHelper.hasActDetail = false;
										dialog.dismiss();
										CreateActivity.this.finish();
									} else {
										// A non-empty reply with neither "success" nor "busy"
										// sends no message.
										if (result.contains("busy")) {
											Message message = myHandler.obtainMessage(0,"当前活动时间段内已经安排有其它活动，请重新选择时间段");
											myHandler.sendMessage(message);
										}
									}
								} else {
									Message message = myHandler.obtainMessage(0, "网络忙,请再试一次");
									myHandler.sendMessage(message);
								}
							} else {
								Message message = myHandler.obtainMessage(0, "网络忙,请再试一次");
								myHandler.sendMessage(message);
							}
						} catch (MalformedURLException e) {
							Message message = myHandler.obtainMessage(0, "请求链接地址不正确，请检查网络链接是否正常");
							myHandler.sendMessage(message);
						} catch (IOException e) {
							// A try that got no response code is retried silently; the timeout
							// message below reports the third.
							if (connectState == -1)
								continue;
							Message message = myHandler.obtainMessage(0, "读取数据发生异常，请检查网络链接是否正常");
							myHandler.sendMessage(message);
						} finally {
							if (huc != null)
								huc.disconnect();
						}
						// This break ends the loop once the server has answered or the URL is bad.
						break;
					}
					// Reached when all three tries failed before a response code, i.e. only
					// through the IOException retry path.
					if (connectState == -1 && reConnect >= 3) {
						Message message = myHandler.obtainMessage(0, "请求超时，请稍后再试!");
						myHandler.sendMessage(message);
					}
					// Runs after every outcome, including the success branch, which has already
					// dismissed the dialog once.
					dialog.dismiss();
				}
			}.start();
		}
	}

	public void CancelCreateNewActivity(View view) {
		// Confirming discards the shared draft before closing. Cancel just closes the dialog.
		new AlertDialog.Builder(this).setMessage("正在创建活动，确定要离开?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						CommonHelper.action = null;
						CreateActivity.this.finish();
					}
				}).setNegativeButton("取消", null).show();
	}

	public boolean ValidateUserInput() {
		// Checks run in a fixed order, and only the first failing one shows its toast. Position 0
		// of the type spinner is always the placeholder, so it is rejected.
		boolean isTrue = false;
		// The maximum length is checked before trimming and before '&' is removed, so the stored
		// title may be shorter than what was checked.
		if (etActTitle.getText().toString().trim().length() <= 0) {
			Toast.makeText(this, "请填写活动名称", Toast.LENGTH_SHORT).show();
		} else if (etActTitle.getText().toString().length() > 20) {
			Toast.makeText(this, "活动名称不能超过20个字符", Toast.LENGTH_SHORT).show();
		} else if(spActTypes.getSelectedItemPosition()==0){
			Toast.makeText(this, "请选择具体活动类型", Toast.LENGTH_SHORT).show();
		}else if (CommonHelper.hasActDate == false) {
			Toast.makeText(this, "请补充完整活动时间资料", Toast.LENGTH_SHORT).show();
		} else if (CommonHelper.hasActAddr == false) {
			Toast.makeText(this, "请选择活动举行的地点", Toast.LENGTH_SHORT).show();
		} else if (CommonHelper.hasActDetail == false) {
			Toast.makeText(this, "请补充完整活动说明资料", Toast.LENGTH_SHORT).show();
		} else {
			isTrue = true;
		}
		return isTrue;
	}

	/**
	 * 返回活动管理
	 * 
	 * @param view
	 */
	public void GoBackToActManager(View view) {
		new AlertDialog.Builder(this).setMessage("正在创建活动，确定要离开?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						CommonHelper.action = null;
						CreateActivity.this.finish();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 捕获返回键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any back key press asks for confirmation, and confirming clears the shared draft and
		// finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("正在创建活动，确定要离开?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							CommonHelper.action = null;
							CreateActivity.this.finish();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							return;
						}
					}).show();
		}
		// Returns false for every key code, including back, without calling super.
		return false;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Runs when this screen becomes visible again after being stopped, for example on return
		// from the date, address or detail screens. Each icon is set to its focus or normal image
		// from the matching flag.
		if (CommonHelper.hasActDate) {
			((ImageView) findViewById(R.create_activity.ivDate))
					.setImageResource(R.drawable.date_focus);
		} else {
			((ImageView) findViewById(R.create_activity.ivDate))
					.setImageResource(R.drawable.date_normal);
		}
		if (CommonHelper.hasActAddr) {
			((ImageView) findViewById(R.create_activity.ivAddr))
					.setImageResource(R.drawable.addr_focus);
		} else {
			((ImageView) findViewById(R.create_activity.ivAddr))
					.setImageResource(R.drawable.addr_normal);
		}
		if (CommonHelper.hasActDetail) {
			((ImageView) findViewById(R.create_activity.ivDetail))
					.setImageResource(R.drawable.detail_focus);
		} else {
			((ImageView) findViewById(R.create_activity.ivDetail))
					.setImageResource(R.drawable.detail_normal);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The shared draft is dropped when the screen is destroyed, whatever the outcome.
		CommonHelper.action = null;
	}
}
