/*
 * Shows the mood comments posted at one location, first from a record string passed in the Intent
 * and then page by page from a server. Records are split by ";" and fields by "&" on worker
 * threads, and each row or list state change is posted as a Message to MyHandler. The handler
 * applies it on the main thread: it builds the adapter, appends rows, adds or removes the "more"
 * footer, and starts AsyncLoader to fetch each row's photo. SetListAdapter sends an
 * adapter-creating message (code 2 or 3) before any row message (code 1), and the handler
 * processes them in that order. The page number, adapter and handler are fields shared across
 * these steps.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.adapter.HistoryDiscouseAdapter;
import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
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

public class CurrLoctionSignInDiscourseList extends Activity{
	
	private ListView lvDiscourseList;
	private TextView tvHeader;
	private View footView;
	
	/**
	 * Zero-based page number appended to the search string; the footer button raises it before a
	 * request, and a request that ends without HTTP 200 lowers it again.
	 */
	private int pageIndex=0;
		
	private MyHandler myHandler;
	HistoryDiscouseAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.curr_location_sign_in_discourse_list);
		ApplicationManager.runningContexts.add(this);
		InstanceView();
		InitView();
	}
	
	private void InstanceView(){
		lvDiscourseList=(ListView)this.findViewById(R.curr_location_sign_in_discourse_list_id.lvDiscourseList);
		tvHeader=(TextView)this.findViewById(R.curr_location_sign_in_discourse_list_id.tvHeader);
	}
	
	private void InitView(){
		tvHeader.setText(this.getIntent().getStringExtra("locationName"));
		// Bound to the looper of the calling thread, which is the main thread in onCreate, so the
		// worker thread's messages are handled there.
		myHandler=new MyHandler(Looper.myLooper());		
		new Thread(){
			@Override
			public void run() {
				// The first page comes from the "data" extra with isAdd false, so the handler
				// builds a new adapter rather than appending to an old one.
				SetListAdapter(CurrLoctionSignInDiscourseList.this.getIntent().getStringExtra("data"), false);//第一次请求数据
			}
		}.start();
	}
	
	/**
	 * With 10 or more records, a first load sends code 3 (footer plus new adapter) and a later
	 * page sends no list message. With fewer records, a first load sends code 2 (adapter only) and
	 * a later page sends code 4 (remove footer). For example, 7 records on a "more" page give code
	 * 4 followed by 7 code-1 rows.
	 */
	private void SetListAdapter(String dataStr, boolean isAdd){
		if(dataStr!=null && dataStr.length()>0){
			String[] items=dataStr.split(";");
			// split drops trailing empty strings, so a string such as ";;" gives zero items and
			// puts the empty-list text in the header.
			if(items!=null && items.length>0){
				if(items.length>=10){
					if(!isAdd){
						Message message = myHandler.obtainMessage(3,"");
						myHandler.sendMessage(message);
					}
				}else{//不足10条数据，表明无更多数据
					if(!isAdd){
						Message message = myHandler.obtainMessage(2,"");
						myHandler.sendMessage(message);
					}else{
						Message message = myHandler.obtainMessage(4,"");
						myHandler.sendMessage(message);
					}
				}
				for(int i=0;i<=items.length-1;i++){
					String[] values=items[i].split("&");
					// Records with fewer than 7 fields are skipped without notice.
					if(values!=null && values.length>=7){
						// Field order in a record: 0 comment id, 1 comment text, 2 date, 3 user
						// id, 4 pet name, 5 photo file, 6 reply count.
						AddListItem(i, values[4], values[5], values[1], values[2], values[0], values[3], values[6]);
					}
				}
			}else{
				Message message = myHandler.obtainMessage(6,"还没有用户在这里发表心情言论");
				myHandler.sendMessage(message);
			}
		}else{
			Message message = myHandler.obtainMessage(6,"还没有用户在这里发表心情言论");
			myHandler.sendMessage(message);
		}
	}
	
	/**
	 * Each row starts with the drawable scaled to 80 by 80 as a placeholder photo. The map is
	 * posted as code 1, so the adapter's list is changed only on the handler's thread.
	 */
	private void AddListItem(int index, String petName, String photoFile, String comment, String dateStr, String register_comment_id, String register_user_id, String replyCount){
		Map<String, Object> map=new HashMap<String, Object>();
		map.put("photo", CommonMethod.ScaleImage(80, 80, BitmapFactory.decodeResource(this.getResources(), R.drawable.d)));
		map.put("petName", petName);
		map.put("comment", comment);
		map.put("date", dateStr);
		map.put("register_comment_id", register_comment_id);
		map.put("register_user_id", register_user_id);
		map.put("replyCount", replyCount);
		map.put("photoFile", photoFile);
		Message message = myHandler.obtainMessage(1,map);
		myHandler.sendMessage(message);
	}
	
	/**
	 * params[0] is the row position as text and params[1] the photo file. The position is parsed
	 * in the background, and the bitmap then replaces that row's "photo" entry on the main thread.
	 */
	class AsyncLoader extends AsyncTask<String, Integer, Bitmap>{
		private int position;

		@Override
		protected Bitmap doInBackground(String... params) {
			try{
				position = Integer.parseInt(params[0]);
				return CommonMethod.LoadImageFromDistance(CurrLoctionSignInDiscourseList.this, params[1]);
			}catch(NumberFormatException e){
				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap bm) {
			// A null bitmap, including one returned after a bad position string, keeps the
			// placeholder, but the list is still refreshed.
			if(bm!=null){
				((Map<String, Object>) adapter.getAdapterData().get(position)).put("photo", bm);
			}
			adapter.notifyDataSetChanged();
			super.onPostExecute(bm);
		}
		
	}
	
	class MyHandler extends Handler{

		public MyHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg!=null){
				// Codes 0 and 5 show a toast, and 5 also removes the footer. Code 1 appends a row,
				// codes 2 and 3 install an empty adapter (3 adds the footer first), 4 removes the
				// footer, and 6 puts text in the header.
				switch(msg.what){
					case 0://错误提示
						Toast.makeText(CurrLoctionSignInDiscourseList.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
						break;
					case 1://添加数据到listview中
						Map<String, Object> map=(Map<String, Object>)msg.obj;
						adapter.getAdapterData().add(map);
						adapter.notifyDataSetChanged();
						// The literal text "null" marks a row without a photo. Otherwise the
						// loader gets the adapter count minus one, the position of the row just
						// appended.
						if(!map.get("photoFile").toString().equals("null")){
							new AsyncLoader().execute(new String[]{String.valueOf(adapter.getCount()-1), map.get("photoFile").toString()});
						}
						break;
					case 2:
						List<Map<String, Object>> list=new ArrayList<Map<String, Object>>();
						adapter=new HistoryDiscouseAdapter(CurrLoctionSignInDiscourseList.this, CurrLoctionSignInDiscourseList.this.getLayoutInflater(),list,getApplication());
						lvDiscourseList.setAdapter(adapter);
						break;
					case 3:
						// The footer is added before setAdapter, the order older ListView versions
						// require for footers.
						AddFootView();
						List<Map<String, Object>> list1=new ArrayList<Map<String, Object>>();
						adapter=new HistoryDiscouseAdapter(CurrLoctionSignInDiscourseList.this, CurrLoctionSignInDiscourseList.this.getLayoutInflater(),list1,getApplication());
						lvDiscourseList.setAdapter(adapter);
						break;
					case 4:
						lvDiscourseList.removeFooterView(footView);
						break;
					case 5:
						Toast.makeText(CurrLoctionSignInDiscourseList.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
						lvDiscourseList.removeFooterView(footView);
						break;
					case 6:
						tvHeader.setText(msg.obj.toString());
						break;
				}
			}
		}
	}
	/**
	 * 获取当前心情言论列表
	 */
	private void CurrLoactionDiscourseList(boolean isAdd){	
		final ProgressDialog dialog=ProgressDialog.show(this, "", "正在加载更多签到说所...");
		dialog.show();	
		// Called from the footer button, so this handler is again bound to the main thread's
		// looper.
		myHandler=new MyHandler(Looper.myLooper());
		new Thread(){
			@Override
			public void run() {
				int responseCode=-1, connectionCount=0;
				BaseUrl bu=new BaseUrl();
				// Request body is the "searchStr" extra with the page number appended; if it ends
				// with "page=" and pageIndex is 2, the body ends with "page=2".
				String data=CurrLoctionSignInDiscourseList.this.getIntent().getStringExtra("searchStr")+pageIndex;
				// At most three tries. A non-200 reply without an exception simply counts as one
				// try.
				while(responseCode!=HttpURLConnection.HTTP_OK && connectionCount < 3){
					HttpURLConnection connection=null;
					try{
						URL url=new URL(bu.baseUrlStr+"SignInTotalServlet");
						connection=(HttpURLConnection)url.openConnection();
						connection.setDoInput(true);
						connection.setDoOutput(true);
						connection.connect();
						OutputStream os=connection.getOutputStream();
						try{
							os.write(data.getBytes("utf-8"));
							os.flush();
						}finally{
							os.close();
						}
						responseCode=connection.getResponseCode();
						if(responseCode==HttpURLConnection.HTTP_OK){
							InputStream is=connection.getInputStream();
							byte[] body;
							try{
								body=CommonMethod.readAll(is);
							}finally{
								is.close();
							}
							// trim strips any whitespace surrounding the body.
							String dataStr=new String(body, "utf-8").trim();
							// With "{", "}" and "&", only the text between the first "{" and the
							// first "}" is kept, e.g. "x{a&b}y" gives "a&b". Otherwise only the
							// braces are removed.
							if(dataStr.contains("{") && dataStr.contains("}") && dataStr.contains("&")){
								dataStr=dataStr.substring(dataStr.indexOf("{")+1,dataStr.indexOf("}"));
							}else{
								dataStr=dataStr.replace("{", "").replace("}", "");
							}
							// An empty result tells the user no data was found on a first load, or
							// on a later page shows that this is the last page and removes the
							// footer.
							if(dataStr.length()>0){
								SetListAdapter(dataStr, isAdd);
							}else{
								if(!isAdd){
									Message message = myHandler.obtainMessage(0,"未能查找到相关的签到说说数据，请稍后再试");
									myHandler.sendMessage(message);
								}else{
									Message message = myHandler.obtainMessage(5,"当前已是最后一页");
									myHandler.sendMessage(message);
								}
							}
							// Leaving here skips connectionCount++, so success on the first try
							// leaves the count at 0 and no timeout message is sent.
							break;
						}
					}catch(MalformedURLException e){
						Message message = myHandler.obtainMessage(0,"向服务器发送请求失败，请检查网络设置是否正确");
						myHandler.sendMessage(message);
						// A bad URL stops retrying at once; responseCode stays -1, so the page
						// number is rolled back below.
						break;
					}catch(IOException e){
						// A failed try without a reply is retried, and the timeout below reports it.
						if(responseCode==HttpURLConnection.HTTP_OK){
							Message message = myHandler.obtainMessage(0,"读取数据发生异常，请检查网络设置是否正确");
							myHandler.sendMessage(message);
						}
					}finally{
						if(connection!=null){
							connection.disconnect();
						}
					}
					connectionCount++;
				}
				// True only when the loop ran out all three tries without a break.
				if(connectionCount>=3){
					Message message = myHandler.obtainMessage(0,"请求超时，请再试一次");
					myHandler.sendMessage(message);
				}	
				if(responseCode!=HttpURLConnection.HTTP_OK){
					// Rolling back means the next button press requests the same page again; after
					// a failed click from page 1 to 2, pageIndex returns to 1 and the next click
					// asks for 2.
					pageIndex--;
				}
				dialog.dismiss();
			}
		}.start();
		
	}
	
	/**
	 * 返回按钮
	 * @param v
	 */
	public void GoBackSignInIndex(View v){		
		finish();
	}
	
	@Override
	public void onRestart(){
		MyApp app=(MyApp)getApplication();
		// A row index of -1 means no pending update. The count of new replies is added to that
		// row's replyCount, then both values are reset so it applies only once.
		if(app.actionIndex!=-1 && app.successCount>0){
			Map<String, Object> row=(Map<String, Object>) adapter.getAdapterData().get(app.actionIndex);
			// replyCount is read back as text and stored as an Integer; a row showing "3" with
			// successCount 2 becomes 5.
			row.put("replyCount", Integer.parseInt(row.get("replyCount").toString())+app.successCount);
			adapter.notifyDataSetChanged();
			app.actionIndex=-1;
			app.successCount=0;
		}
		super.onRestart();
	}
	
	/**
	 * 添加底部视图
	 */
	private void AddFootView(){		
		// A new footer is inflated on each call, and the field keeps the latest one for codes 4
		// and 5 to remove.
		footView = getLayoutInflater().inflate(R.layout.foot_view, null);
		Button btnMore=(Button)footView.findViewById(R.foot_view_id.btnMore);
		btnMore.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The page is raised before the request, and CurrLoactionDiscourseList lowers it
				// if the request does not get HTTP 200.
				pageIndex++;
				CurrLoactionDiscourseList(true);
			}	    	
	    });	    
		lvDiscourseList.addFooterView(footView);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MyApp app=(MyApp)getApplication();
		// The profile item appears only when the logged-in user has a positive id.
		if(app.getLoginUser().getUserId()>0){
			menu.add(0, 1, 0, "个人资料").setIcon(this.getResources().getDrawable(R.drawable.own));
		}
	    menu.add(0, 2, 0, "系统设置").setIcon(this.getResources().getDrawable(R.drawable.system_set));
	    menu.add(0, 3, 0, "切换账号").setIcon(this.getResources().getDrawable(R.drawable.switch_user_login));
	    menu.add(0, 4, 0, "退出程序").setIcon(this.getResources().getDrawable(R.drawable.exit_system));
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case 1://个人资料
			((MyApp)getApplication()).setViewUser(null);
			final ProgressDialog dialog=ProgressDialog.show(this, "", "正在加载个人资料...");
			dialog.show();
			new Thread(){
				@Override
				public void run() {
					startActivity(new Intent(CurrLoctionSignInDiscourseList.this, PersonPage.class));
					dialog.dismiss();
				}
				
			}.start();
			break;
		case 2://系统设置
			final ProgressDialog s_dialog=ProgressDialog.show(this, "", "正在进入系统设置页面...");
			s_dialog.show();
			new Thread(){
				@Override
				public void run() {
					startActivity(new Intent(CurrLoctionSignInDiscourseList.this, SystemSetManager.class));		
					s_dialog.dismiss();
				}		
			}.start();
			break;
		case 3://切换账号
			final ProgressDialog p_dialog=ProgressDialog.show(this, "", "正在切换账号重新登录...");
			p_dialog.show();
			new Thread(){
				@Override
				public void run() {
					// Login is started before RemoveListener and ExitSystem run, and this activity
					// finishes last.
					startActivity(new Intent(CurrLoctionSignInDiscourseList.this, Login.class));
					ApplicationManager.RemoveListener();
					ApplicationManager.ExitSystem();
					p_dialog.dismiss();
					finish();
				}				
			}.start();
			break;
		case 4://退出程序
			new AlertDialog.Builder(this)
		    .setTitle("退出提示")
		    .setMessage("确定要退出应用程序?")
		    .setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
		        
		        @Override
		        public void onClick(DialogInterface arg0, int arg1) {
		        	// If either exit call throws, only this activity is finished.
		        	try{
		        		ApplicationManager.RemoveListener();
		            	ApplicationManager.ExitSystem();
		        	}catch(Exception e){
		        		finish();
		        	}		        	
		        }
		    })
		    .setNegativeButton("继续使用",null)
		    .show(); 
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
