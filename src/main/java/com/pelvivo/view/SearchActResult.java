/*
 * Shows activities from a search result passed in as a ';'-separated string of '&'-separated
 * fields, lets the user page in more results from the server, and opens a detail screen for a
 * tapped row. Parsing and network code post numbered messages to MyHandler, which builds the
 * adapter, adds rows, toggles the 'more' footer and shows toasts on the main thread. Each row
 * starts with a placeholder image that AsyncLoader replaces once the photo is downloaded.
 * pageIndex is shared between the footer button and the search request, and an options menu leads
 * to profile, settings, account switch and exit.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvivo.adapter.PublicActivityListAdapter;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SearchActResult extends Activity 
{
	private ListView lvResult;
	/**
	 * Null until MyHandler handles message 2 or 4, which each replace it with a fresh empty
	 * adapter; read by the click listener, AsyncLoader and message 1.
	 */
	private PublicActivityListAdapter adapter=null;
	/**
	 * Recreated on the current looper before each request; every place that creates it runs on the
	 * main thread, so its messages are handled there even when sent from worker threads.
	 */
	private MyHandler myHandler;
	/**
	 * Starts at 0 for the data given at start-up.
	 */
	private int pageIndex=0;
	/**
	 * Holds the 'more' button; added by message 2 and removed by message 3.
	 */
	private View footView=null;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.search_act_result_list);
		// Paired with the removal in onDestroy.
		ApplicationManager.runningContexts.add(this);
		// Must run before InitView, because messages queued by InitView use lvResult when they are
		// handled.
		this.InstanceView();
		this.InitView();
		this.SetViewListener();
	}
	private void InstanceView()
	{
		this.lvResult=(ListView)this.findViewById(R.search_act_result_list_id.lvResult);
	}
	private void InitView()
	{
		this.myHandler=new MyHandler(Looper.myLooper());
		// The 'data' extra must be non-null, since SetAdapter trims it.
		String dataStr=this.getIntent().getStringExtra("data");
		this.SetAdapter(dataStr,false);
	}
	/**
	 * Parses a result string and queues messages in a fixed order: first the adapter or footer
	 * message chosen by the row count, then one message 1 per row. The handler processes messages
	 * in order, so the adapter exists before rows arrive. It runs on the main thread at start-up
	 * and on the request thread afterwards, and it touches views only through myHandler.
	 */
	private void SetAdapter(String dataStr,boolean isAdd)
	{
		if(dataStr.trim().length()>0)
		{
			String[] items=dataStr.split(";");
			if(items.length>0)
			{
				// Fewer than 10 rows means there is no further page. A first load sends message 4,
				// an adapter with no footer; a later page sends message 3, which removes the
				// footer. For example, 7 rows on the first load send message 4 and then seven
				// message 1s.
				if(items.length<10)
				{
					if(!isAdd)
					{
						Message message=this.myHandler.obtainMessage(4,"");
						this.myHandler.sendMessage(message);						
					}else
					{
						Message message=this.myHandler.obtainMessage(3,"");
						this.myHandler.sendMessage(message);		
					}
				}else
				{
					// 10 or more rows on a first load send message 2 (footer plus adapter); a full
					// later page sends nothing here, keeping the current adapter and footer.
					if(!isAdd)
					{
						Message message=this.myHandler.obtainMessage(2,"");
						this.myHandler.sendMessage(message);						
					}
				}
				for(int i=0;i<=items.length-1;i++)
				{
					String[] values=items[i].split("&");
					// Rows with fewer than 10 '&' fields are skipped without notice; field 6 is
					// never read.
					if(values!=null && values.length>=10)
					{
						Map<String, Object> map=new HashMap<String,Object>();
						// fields 0-4 joined by '&', later prefixed to the detail data in
						// LoadActivityDetailInfo.
						map.put("origiData", values[0]+"&"+values[1]+"&"+values[2]+"&"+values[3]+"&"+values[4]);
						map.put("actId", values[0]);
						map.put("title", values[1]);
						map.put("des", values[2]);
						map.put("addr", values[3]);
						map.put("feeType", values[4]);
						map.put("date", values[5]);
						// Placeholder until AsyncLoader swaps in the downloaded photo.
						map.put("image", BitmapFactory.decodeResource(this.getResources(),R.drawable.d));
						map.put("start_date", values[7]);
						map.put("end_date", values[8]);
						Date nowDate=Calendar.getInstance().getTime();
						// compare_date(start, now) > 0 gives '未开始'; otherwise compare_date(end,
						// now) < 0 gives '已举行'; any other case gives '进行中'.
						if(CommonMethod.compare_date(values[7], nowDate)>0)
						{
							map.put("actState","未开始");
						}else if(CommonMethod.compare_date(values[8], nowDate)<0)
						{
							map.put("actState","已举行");
						}else if(true)
						{
							map.put("actState","进行中");
						}
						// The text 'null' marks a row with no photo; message 1 skips the download
						// for it.
						map.put("photoUrl", values[9]);
						Message message=this.myHandler.obtainMessage(1,map);
						this.myHandler.sendMessage(message);
					}
				}
			}
		}else
		{
			// Empty or blank data only toasts; no adapter is set, so the list stays empty.
			Message message=this.myHandler.obtainMessage(0,"没有发现任何热门活动，赶快去创建一个公开活动吧");
			this.myHandler.sendMessage(message);
		}
		
	}
	private void SetViewListener()
	{
		this.lvResult.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, final int index,
					long id) 
			{
				final Map<String, Object> map=(Map<String, Object>)adapter.getAdapterData().get(index);
				//开始加载活动详细资料
				//首先访问服务器，读取活动详细数据
				try {
					// The detail request runs on a new thread, which dismisses this dialog whether
					// it succeeded or not.
					final ProgressDialog dialog=ProgressDialog.show(SearchActResult.this,"","正在加载活动详细信息...");
					dialog.show();
					// Built on the main looper so the worker's messages are shown on the UI
					// thread.
					myHandler=new MyHandler(Looper.myLooper());
					new Thread()
					{
						public void run()
						{
							try 
							{
								// Exceptions that LoadActivityDetailInfo does not catch itself,
								// such as a failed actId parse, end in the generic toast below.
								LoadActivityDetailInfo(index,map.get("origiData").toString(),Integer.parseInt(map.get("actId").toString()),map.get("photoUrl").toString(),adapter.getAppType());								
							} catch (Exception e) 
							{
								Message message=myHandler.obtainMessage(0,"暂时不能加载活动详细信息");
								myHandler.sendMessage(message);
							}
							dialog.dismiss();
						}
					}.start();
				} catch (Exception e)
				{
					Toast.makeText(SearchActResult.this,e.getMessage(),Toast.LENGTH_LONG).show();	
				}
			}
		});
	}
	private void AddFootView()
	{
		this.footView=this.getLayoutInflater().inflate(R.layout.foot_view,null);
		Button btnMore=(Button)this.footView.findViewById(R.foot_view_id.btnMore);
		btnMore.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// Incremented before the request, so it counts the pages requested so far; a
				// failed request takes it back.
				pageIndex+=1;
				SearchActivity(true);
			}
		});
		this.lvResult.addFooterView(this.footView);
	}
	 /**
	  * Posts the search string to ActivitySearchServlet on a worker thread and feeds a non-empty
	  * reply to SetAdapter with the same isAdd. In this class it is called only with true, from
	  * the footer button.
	  */
	 private void SearchActivity(final boolean isAdd)
	 {
		 final ProgressDialog dialog=ProgressDialog.show(SearchActResult.this,"","正在加载更多的活动...");
		 dialog.show();
		 this.myHandler=new MyHandler(Looper.myLooper());
		 new Thread()
		 {
			 public void run()
			 {
				 int responseCode=-1,connectionCount=0;
				 BaseUrl bu=new BaseUrl();
				 // Up to three attempts while the status is not 200; a network error before a 200
				 // is retried silently. A read error after a 200 or a bad URL stops the loop at
				 // once, after its own toast. A failed "more" request takes the page index back.
				 while(responseCode!=200 && connectionCount<3)
				 {
		        	 connectionCount+=1;
		        	 HttpURLConnection connection=null;
		        	 try
		        	 {
		        		 URL url=new URL(bu.baseUrlStr+"ActivitySearchServlet");
		        		 connection=(HttpURLConnection)url.openConnection();
		        		 connection.setDoInput(true);
		        		 connection.setDoOutput(true);
		        		 connection.connect();
		        		 OutputStream os=connection.getOutputStream();
		        		 // The request body is the searchStr extra with field 0 set to the page index.
		        		 os.write(getIntent().getStringExtra("searchStr").replaceFirst("^[^&]*", String.valueOf(pageIndex)).getBytes("utf-8"));
		        		 os.flush();
		        		 os.close();
		        		 responseCode=connection.getResponseCode();
		        		 if(responseCode==200)
		        		 {
		        			 InputStream is=connection.getInputStream();
		        			 byte[] body=CommonMethod.readAll(is);
		        			 is.close();
		        			 String result=new String(body,"utf-8");
		        			 // Every brace is dropped, so a reply '{a&b;c&d}' becomes 'a&b;c&d'.
		        			 result=result.replace("{", "").replace("}","").trim();
		        			 if(result.length()>0)
		        			 {
		        				 SetAdapter(result,isAdd);
		        			 }else
		        			 {
		        				 // An empty reply only toasts. On a 'more' request pageIndex keeps
		        				 // its new value and the footer stays.
		        				 if(!isAdd)
		        				 {
		        					 Message message=myHandler.obtainMessage(0,"抱歉,没有找到符合搜索条件的活动");
		        					 myHandler.sendMessage(message);
		        				 }else
		        				 {
		        					 Message message=myHandler.obtainMessage(0,"当前已是最后一页");
		        					 myHandler.sendMessage(message);
		        				 }
		        			 }
		        		 }
		        	 } catch (MalformedURLException e) 
		        	 {
		        		 if(isAdd)
		        			 pageIndex-=1;
		        		 Message message=myHandler.obtainMessage(0,"发送服务器请求失败,请检查网络连接是否正确");
						 myHandler.sendMessage(message);
						 break;
		        	 }catch(IOException e)
		        	 {
		        		 if(responseCode!=200)
		        			 continue;
		        		 if(isAdd)
		        			 pageIndex-=1;
		        		 Message message=myHandler.obtainMessage(0,"读取活动数据发生异常,请检查网络连接是否正确");
						 myHandler.sendMessage(message);
						 break;
		        	 }finally
		        	 {
		        		 if(connection!=null)
		        			 connection.disconnect();
		        	 }
				 }
				 // Reached only after three attempts that ended with a non-200 status or a silent
				 // network error. For example, statuses 500, 500 and 503 give three attempts and
				 // then this toast. The cases that broke out of the loop have already reported.
				 if(responseCode!=200 && connectionCount>=3)
				 {
					 if(isAdd)
						 pageIndex-=1;
					 Message message=myHandler.obtainMessage(0,"请求超时，请再试一次");
					 myHandler.sendMessage(message);
				 }
				 // Dismissed on every way out of the loop.
				 dialog.dismiss();
			 }			 
		 }.start();
	 }
	 /**
	  * Fetches the detail data for actId as the logged-in user with a GET to
	  * CreateActivityServlet, then starts ActivityDetailInfo when the reply is usable. It runs on
	  * the worker thread started by the list click and reports through myHandler. Exceptions other
	  * than MalformedURLException and IOException propagate to that thread's catch.
	  */
	 public void LoadActivityDetailInfo(int index,String origiData,int actId,String imageUrl,int appType)
	 {
		 int connectionCount=0,responseCode=-1;
		 BaseUrl bu=new BaseUrl();
		 // Retries, silently, only while no response code has been read. Any response, even one
		 // other than 200, ends the loop.
		 while(responseCode==-1 && connectionCount<3)
		 {
			 // Every attempt is counted, including one whose connect fails.
			 connectionCount+=1;
			 HttpURLConnection connection=null;
			 try
			 {
		        	URL url=new URL(bu.baseUrlStr+"CreateActivityServlet?actId="+actId+"&userId="+((MyApp)getApplication()).getLoginUser().getUserId()+"&handler=query");
		        	connection=(HttpURLConnection)url.openConnection();
		        	connection.setDoInput(true);
		        	connection.connect();
		        	responseCode=connection.getResponseCode();
		        	if(responseCode==200)
		        	{
		        		InputStream is=connection.getInputStream();
		        		byte[] body=CommonMethod.readAll(is);
		        		is.close();
		        		String data=new String(body,"utf-8").trim();
		        		// Keeps the text between the first '{' and the first '}', so 'x{5&y}'
		        		// gives '5&y'; otherwise any lone brace is removed.
		        		if(data.contains("{") && data.contains("}"))
		        		{
		        			data=data.substring(data.indexOf("{")+1, data.indexOf("}"));
		        		}else
		        		{
			        		data=data.replace("{","").replace("}","");
		        		}
		        		if(data.length()>0)
		        		{
		        			// A non-empty reply without '&' ends silently, with no screen and no
		        			// toast.
		        			if(data.contains("&"))
		        			{
		        				Intent intent=new Intent(this,ActivityDetailInfo.class);
		        				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        				intent.putExtra("index", index);
		        				intent.putExtra("image", imageUrl);
		        				// The row's origiData (fields 0-4), then '&', then the detail
		        				// fields.
		        				intent.putExtra("ActDetailStr", origiData+"&"+data);
		        				intent.putExtra("appType", appType);
		        				this.startActivity(intent);
		        			}
		        		}else
		        		{
        					Message message=myHandler.obtainMessage(0,"加载活动详细数据失败，请再试一次");
        					myHandler.sendMessage(message);
		        		}
		        	}else
		        	{
		        		// A non-200 status also ends the loop, because responseCode is no longer
		        		// -1.
		        		Message message=myHandler.obtainMessage(0,"加载活动详细数据失败，请再试一次");
		        		myHandler.sendMessage(message);
		        	}
			 }catch(MalformedURLException e)
			 {
				 Message message=myHandler.obtainMessage(0,"网络链接地址错误，请检查网络连接是否正确");
				 myHandler.sendMessage(message);
				 break;
			 }catch(IOException e)
			 {
				 if(responseCode==-1)
					 continue;
				 Message message=myHandler.obtainMessage(0,"读取数据失败，请检查网络连接是否正确");
				 myHandler.sendMessage(message);
				 break;
			 }finally
			 {
				 if(connection!=null)
					 connection.disconnect();
			 }
		 }
		 // Only three failed connects reach this point. A 404 on the first attempt toasts once
		 // above and is never retried.
		 if(responseCode==-1 && connectionCount>=3)
		 {
			 Message message=myHandler.obtainMessage(0,"加载活动详细数据失败，请再试一次");
			 myHandler.sendMessage(message);
		 }
	 }
	 public void GoBackToActSearch(View v)
	 {
		 this.finish();
	 }
	@Override
	public void onDestroy()
	{
		// Undoes the registration made in onCreate.
		ApplicationManager.runningContexts.remove(this);
		super.onDestroy();
	}
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The profile entry (id 1) appears only when the logged-in user's id is above 0; ids 2-4
		// always appear and match the cases in onOptionsItemSelected.
		if(((MyApp)this.getApplication()).getLoginUser().getUserId()>0)
		{
			menu.add(0,1,0,"个人资料").setIcon(this.getResources().getDrawable(R.drawable.own));
		}
		menu.add(0,2,0,"系统设置").setIcon(this.getResources().getDrawable(R.drawable.system_set));
		menu.add(0,3,0,"切换账号").setIcon(this.getResources().getDrawable(R.drawable.switch_user_login));
		menu.add(0,4,0,"退出程序").setIcon(this.getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case 1:
				((MyApp)this.getApplication()).setViewUser(null);
				final ProgressDialog dialog=ProgressDialog.show(this,"","正在加载个人资料...");
				dialog.show();
				// The next screen is started from a background thread, with this activity as the
				// context; the dialog is dismissed there.
				new Thread()
				{
					public void run()
					{
						startActivity(new Intent(SearchActResult.this,PersonPage.class));
						dialog.dismiss();
					}
				}.start();
				break;
			case 2:
				final ProgressDialog s_dialog=ProgressDialog.show(this,"","正在进入系统设置页面...");
				s_dialog.show();
				new Thread()
				{
					public void run()
					{
						startActivity(new Intent(SearchActResult.this,SystemSetManager.class));
						s_dialog.dismiss();
					}
				}.start();
				break;
			case 3:
				final ProgressDialog p_dialog=ProgressDialog.show(this,"","正在切换账号重新登录...");
				p_dialog.show();
				new Thread()
				{
					public void run()
					{
						// Login is started before ApplicationManager's exit calls, and this
						// activity finishes last.
						startActivity(new Intent(SearchActResult.this,Login.class));
						ApplicationManager.RemoveListener();
						ApplicationManager.ExitSystem();
						p_dialog.dismiss();
						finish();
					}
				}.start();
				break;
			case 4:
				new AlertDialog.Builder(this).setTitle("退出提示").setMessage("确定要退出应用程序?").setPositiveButton("退出程序",new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) 
					{
						try 
						{
							ApplicationManager.RemoveListener();
							ApplicationManager.ExitSystem();
						} catch (Exception e) 
						{
							// If either exit call throws, only this activity closes.
							finish();
						}
					}
				}).setNegativeButton("继续使用",null).show();
				break;
		}
		// Every item still passes to the superclass after its case runs.
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Downloads one row's photo; params[0] is the row index as text and params[1] the photo URL.
	 * Any failure leaves the placeholder. onPostExecute refreshes the list on the UI thread either
	 * way.
	 */
	class AsyncLoader extends AsyncTask<String,Integer,Integer>
	{
		@Override
		protected Integer doInBackground(String... params)
		{
			try 
			{
				Bitmap bm=CommonMethod.LoadImageFromDistance(SearchActResult.this,params[1]);
				// Puts the bitmap into the row's map inside the adapter's data list, which the
				// following refresh redraws.
				Map<String,Object> map=(Map<String,Object>)adapter.getAdapterData().get(Integer.parseInt(params[0]));
				map.put("image",bm);
			}catch(NumberFormatException e)
			{
			}
			catch (Exception e) 
			{
			}
			return Integer.parseInt(params[0]);
		}
		@Override
		protected void onPostExecute(Integer index) 
		{
			adapter.notifyDataSetChanged();
			super.onPostExecute(index);
		}
	}
	/**
	 * Applies messages on the looper it was built with; what selects the action and obj carries
	 * the toast text or a row map. Messages with a null obj are ignored, and every sender in this
	 * class passes a non-null obj.
	 */
	public class MyHandler extends Handler 
	{
	
		public MyHandler(Looper looper) 
		{
			super(looper);
		}
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if(msg!=null && msg.obj!=null)
			{
				try
				{
					switch(msg.what)
					{
						case 0:
							Toast.makeText(SearchActResult.this,msg.obj.toString(),Toast.LENGTH_LONG).show();	
							break;
						case 1:
							Map<String, Object> map=(Map<String, Object>)msg.obj;
							adapter.getAdapterData().add(map);
							adapter.notifyDataSetChanged();
							if(!map.get("photoUrl").toString().equals("null"))
							{
								// Downloads the photo for the adapter's last position, passed as
								// text.
								new AsyncLoader().execute(adapter.getCount()-1+"",map.get("photoUrl").toString());
							}
							break;
						case 2:
							// The footer is added before the adapter is set; on older platform
							// versions ListView accepts footers only before setAdapter.
							AddFootView();
							adapter=new PublicActivityListAdapter(SearchActResult.this,getLayoutInflater(),new ArrayList<Map<String,Object>>(),((MyApp)getApplication()).getLoginUser().getUserId(),1);
							lvResult.setAdapter(adapter);
							break;
						case 3:
							lvResult.removeFooterView(footView);
							break;
						case 4:
							// The same fresh adapter as message 2, but with no footer.
							adapter=new PublicActivityListAdapter(SearchActResult.this,getLayoutInflater(),new ArrayList<Map<String,Object>>(),((MyApp)getApplication()).getLoginUser().getUserId(),1);
							lvResult.setAdapter(adapter);
							break;
					}
				}catch(Exception e)
				{
					// Any failure while handling a message becomes a short toast.
					Toast.makeText(SearchActResult.this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}
}
