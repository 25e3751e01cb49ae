/*
 * Shows a search form whose four spinners pick age range, sex, star sign and blood type, with sex
 * preset from the logged-in user held by MyApp. The button handler joins the picks and the user's
 * own fields into one ampersand-separated body and posts it to CityQueryServlet on a worker
 * thread. A usable reply opens QueryResult; every failure becomes a text message sent to a
 * MyHandler tied to the caller's looper. The options menu opens the profile, settings or login
 * screens, or exits through ApplicationManager.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.FinalData;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.MyHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Views must be bound by LoadView before InitView fills them, so onCreate keeps that order.
 */
public class CityQuery extends Activity {
	
	private Spinner spAgeRange;	//年龄范围
	
	private Spinner spSexs;	//性别
	
	private Spinner spStars;	//星座
	
	private Spinner spBloodTypes;   //血型
	
    private MyHandler myHandler;     //主线程处理
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cityquery);
        
        //把当前上下文添加到全局List集合里面
        ApplicationManager.runningContexts.add(this);
        LoadView();
        InitView();
    }
    
    //进行初始化
    private void LoadView(){
    	spAgeRange = (Spinner)findViewById(R.cityquery.spAgeRange);
    	spSexs     = (Spinner)findViewById(R.cityquery.spSexs);
    	spStars    = (Spinner)findViewById(R.cityquery.spStars);
    	spBloodTypes = (Spinner)findViewById(R.cityquery.spBloodTypes);
    }
    
    //设置Spinner候选内容
    private void InitView(){
    	setSpinnerAdapter(this, FinalData.ageRanges, spAgeRange);
        setSpinnerAdapter(this,FinalData.sexs, spSexs);
        setSpinnerAdapter(this, FinalData.stars, spStars);
        setSpinnerAdapter(this, FinalData.blood_types, spBloodTypes);
        
        //默认设置为系统当前用户的异性
        if(((MyApp)getApplication()).getLoginUser().getSex().equals("男")){
        	// The request later sends this position minus one, so position 1 goes out as 0,
        	// position 2 as 1 and position 0 as -1.
        	spSexs.setSelection(1,true);
        }else{
        	spSexs.setSelection(2,true);
        }
    }
    
    /**
     * The context parameter is unused; the adapter is always built on this activity.
     */
    private void setSpinnerAdapter(Context context, String[] data,Spinner spinner){
    	//为Spinner准备内容适配器
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, data);
        //设置列表框选择列表类型
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //设置下拉列表的内容适配器
        spinner.setAdapter(adapter);   
    }
    
    //按属性城市搜索
    public void queryUserBySelectedInfo(View v){
    	// The dialog is created here on the calling thread and dismissed by the worker at the end
    	// of run.
    	final ProgressDialog dialog = ProgressDialog.show(this, "", "正在查询，请稍候...");
		dialog.show();
		// Built from the calling thread's looper so that messages the worker sends are handled on
		// that thread rather than the worker.
		myHandler = new MyHandler(Looper.myLooper(),this);
    	new Thread() {
    		public void run() {
    			//服务器返回处理状态
    			int serverState = -1;
    			//远程HTTP连接超时时重连次数
    			int errorCount = 0;
    			// Age position p above 0 becomes the bounds p*10 and p*10+9, so position 2 sends
    			// "20&29", while position 0 sends "0&0". Star and blood type go as raw positions,
    			// the user's sex as 1 or 0, then the current and birthplace province, city and
    			// district, each field followed by "&", the last one included.
    			String osData = ((MyApp)getApplication()).getLoginUser().getUserId() + "&"
    			          + (spAgeRange.getSelectedItemPosition()>0?(spAgeRange.getSelectedItemPosition()*10):0) + "&" + (spAgeRange.getSelectedItemPosition()>0?(spAgeRange.getSelectedItemPosition()*10+9):0) + "&" 
    					  + (spSexs.getSelectedItemPosition()-1) + "&"
    					  + (spStars.getSelectedItemPosition()) + "&"
    					  + (spBloodTypes.getSelectedItemPosition()) + "&"
    				      + (((MyApp)getApplication()).getLoginUser().getSex().equals("男")?1:0) + "&" 
    					  + ((MyApp)getApplication()).getLoginUser().getCurrProvince() + "&" + ((MyApp)getApplication()).getLoginUser().getCurrCity() + "&" + ((MyApp)getApplication()).getLoginUser().getCurrDistrict() + "&"
    					  + ((MyApp)getApplication()).getLoginUser().getBirthPlace_Province() + "&" + ((MyApp)getApplication()).getLoginUser().getBirthPlace_City() + "&" + ((MyApp)getApplication()).getLoginUser().getBirthPlace_District() + "&" ;
    			//获取baseUrl地址
    			final BaseUrl baseUrl = new BaseUrl();
    			//取得返回状态或发生异常时跳出循环
                while (errorCount<3 && serverState==-1 ) {
                	// The counter rises before the attempt, so the loop makes at most three tries.
                	errorCount++;
                	HttpURLConnection conn = null;
                	try {
                		URL url = new URL(baseUrl.baseUrlStr + "CityQueryServlet");//设置连接地址
                		//打开到此URL的连接
                		conn = (HttpURLConnection) url.openConnection();
                		conn.setDoInput(true);
                		//设置doOutput属性为true表示将使用此urlConnection写入数据
                		conn.setDoOutput(true);
                		//连接
                		conn.connect();
                		//获取输出流，向服务器写入数据
                		OutputStream os = conn.getOutputStream();
                		os.write(osData.getBytes("utf-8"));
                		os.flush();
                		os.close();	
            			//获取服务器返回状态码
            			serverState = conn.getResponseCode();
                		if (serverState == HttpURLConnection.HTTP_OK) {	
                			//得到服务器返回字符串
                			InputStream in = conn.getInputStream();
                			byte data[] = new byte[1024*10];
                			int total = 0;
                			int count;
                			//读取直到缓冲区满或数据结束
                			while (total < data.length && (count = in.read(data, total, data.length - total)) > 0) {
                				total += count;
                			}
                			in.close();
                			// The whole buffer is decoded, and trim strips the unused trailing
                			// zero bytes along with outer spaces.
                			String queryUserData = new String (data,"utf-8").trim();
                			if(queryUserData.contains("{") && queryUserData.contains("}")){
                				// Keeps only the text between the first "{" and the first "}",
                				// with the braces dropped; with no braces the whole reply is kept.
                				queryUserData =  queryUserData.substring(queryUserData.indexOf("{")+1, queryUserData.indexOf("}"));
                			}
                			//如果没有找到用户或信息不完整
                			if(queryUserData.length()<=0 || !queryUserData.contains("&") || !queryUserData.contains(";")){
                				Message message = myHandler.obtainMessage(0,"没有找到符合搜索条件的用户信息");
            					myHandler.sendMessage(message);
            					
                			}else{
                				Intent intent = new Intent(CityQuery.this,QueryResult.class);
            					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            					// The result view gets the trimmed reply, search type 2 and the
            					// exact request body that was sent.
            					intent.putExtra("result", queryUserData);
            					intent.putExtra("searchType", 2);
            					intent.putExtra("searchStr", osData);
            					startActivity(intent);
                			}
                		} else {
                			Message message = myHandler.obtainMessage(0,"网络发生异常，请稍候再试");
                			myHandler.sendMessage(message);
                		}
        			} catch (MalformedURLException e) {
        				Message message = myHandler.obtainMessage(0,"网络链接地址发生异常，请稍候再试");
    					myHandler.sendMessage(message);
    					// After a bad URL the loop stops at once rather than retrying.
    					break;	
        			} catch (IOException e) {
        				Message message = myHandler.obtainMessage(0,"网络发生异常，请稍候再试");
    					myHandler.sendMessage(message);
        				// Any I/O failure also ends the loop, so such errors are never retried.
        				break;
        			} finally {
        				if (conn != null) {
        					conn.disconnect();
        				}
        			}
        		}
        		//设置超时错误信息
                if (serverState == -1 && errorCount >= 3) {
        			Message message = myHandler.obtainMessage(0,"请求超时，请再试一次");
        			myHandler.sendMessage(message);
        		}  
    			// Runs on every path out of the loop, so the dialog closes whether the search
    			// succeeded or not.
    			dialog.dismiss();  	
    		}  
    	}.start();
    }

    //返回查询模块
    public void GoBackToQueryManager(View v){
    	// Closes only this screen and returns to the previous activity.
    	finish();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
  //点击菜单键产生的选项菜单的选项按钮
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The profile entry appears only for a user id above zero; the other three entries are
		// always added.
		if(((MyApp)getApplication()).getLoginUser().getUserId() > 0){
			menu.add(Menu.NONE, Menu.FIRST + 0,0, "个人资料").setIcon(
					getResources().getDrawable(R.drawable.own));
		}
		menu.add(Menu.NONE, Menu.FIRST + 1,0, "系统设置").setIcon(
				getResources().getDrawable(R.drawable.system_set));
		menu.add(Menu.NONE, Menu.FIRST + 2,0, "切换账号").setIcon(
				getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(Menu.NONE, Menu.FIRST + 3,0, "退出程序").setIcon(
				getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST + 0:
			((MyApp)getApplication()).setViewUser(null);
			final ProgressDialog dialog = ProgressDialog.show(CityQuery.this, "", "正在加载个人资料...");
			dialog.show();
	     	new Thread() {
	     		@Override
	     		public void run() {
	     			startActivity(new Intent(CityQuery.this, PersonPage.class)); 	
	     			dialog.dismiss();
	     		}  
	     	}.start();
			
			break;
		case Menu.FIRST + 1:
			final ProgressDialog s_dialog = ProgressDialog.show(CityQuery.this, "", "正在进入系统设置页面...");
			s_dialog.show();
	    	new Thread() {
	    		@Override
	    		public void run() {
	    			startActivity(new Intent(CityQuery.this, SystemSetManager.class));
	    			s_dialog.dismiss();
	    		}  
	    	}.start();
			break;
		case Menu.FIRST + 2:
			final ProgressDialog p_dialog = ProgressDialog.show(CityQuery.this, "", "正在切换账号重新登录...");
			p_dialog.show();
	     	new Thread() {
	     		@Override
	     		public void run() {
	     			// Login is started before ApplicationManager is told to remove listeners and
	     			// exit; this activity is then dismissed and finished.
	     			startActivity(new Intent(CityQuery.this, Login.class));
	     			ApplicationManager.RemoveListener();  	
	    			ApplicationManager.ExitSystem();
	    			p_dialog.dismiss();
	    			finish();
	     		}  
	     	}.start();
			
			break;
		case Menu.FIRST + 3:
			new AlertDialog.Builder(this)
			.setTitle("退出提示")
			.setMessage("确定要退出应用程序?")
			.setPositiveButton("退出程序",new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface arg0,
								int arg1) {
							// If either ApplicationManager call throws, finish at least closes
							// this activity.
							try {
								ApplicationManager.RemoveListener();
								ApplicationManager.ExitSystem();
							} catch (Exception e) {
								finish();
							}

						}
					})
			.setNegativeButton("继续使用", null)
			.show();
			break;
		}
		// Every case falls through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}
 
}
