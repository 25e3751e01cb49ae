/*
 * Shows a list of sign-in records, one map per row, and lets the viewer open or add photos and
 * comments for each record. getView binds each row and attaches click handlers. When a record has
 * no photos or comments and the viewer is the logged-in user, the handlers offer to add one;
 * otherwise they start a worker thread that fetches data from the server and opens a gallery or
 * comment list screen. Worker threads report back through handlers built on the clicking thread's
 * looper: myHandler for loading errors and signInHandler for comment submission results. A
 * successful comment sets the row's reviewCount to 1 in the shared list and refreshes the adapter.
 */
package com.pelvivo.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.configer.BaseUrl;
import com.pelvivo.tool.CommonMethod;
import com.pelvivo.tool.MyHandler;
import com.pelvivo.view.DiscourseList;
import com.pelvivo.view.OpenFileResource;
import com.pelvivo.view.R;
import com.pelvivo.view.SignInGallery;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SignInListViewAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Replaced by the constructor argument, so the adapter holds the caller's list itself;
	 * getAdapterData returns that same list, and the handler edits its maps in place.
	 */
	private List<Map<String, Object>> list =new ArrayList<Map<String,Object>>();
	
	/**
	 * Row position recorded when the add-photo screen is opened from a row; it starts at 0.
	 */
	public int selectIndex;//用户选中的位置
	/**
	 * When true, a row with no photos or comments still shows that area with a "+" so the viewer
	 * can add one; when false, those areas are hidden.
	 */
	private boolean isLoginUser=false;
	private int registerUserId;//签到用户ID
	/**
	 * Recreated on each comment submission; AddNewRegisterComment posts every result through
	 * whichever instance is current.
	 */
	private SignInDiscourseHandler signInHandler;
	/**
	 * Recreated on each load click with the looper of the clicking thread; the loaders send what 0
	 * messages carrying an error text through it.
	 */
	private MyHandler myHandler;
	
	//初始化
	public SignInListViewAdapter(Context c,LayoutInflater inflater,List<Map<String, Object>> p_list,
			boolean isLoginUser,int registerUserId) {
		this.context=c;
		this.layoutInflater=inflater;
		this.list=p_list;
		this.isLoginUser=isLoginUser;
		this.registerUserId=registerUserId;
		selectIndex=0;
	}
	
	//更新列表信息
	public void notifyDataSetChanged(){
		super.notifyDataSetChanged();
	}
	//获取List
	public List<Map<String, Object>> getAdapterData(){
		return this.list;
	}

	//获取列表总数
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int index) {
		return list.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The position doubles as the id, so an id is only stable while the list order is
		// unchanged.
		return index;
	}

	@Override
	public View getView(int index, View view, ViewGroup viewGroup) {
		try {
			final int i=index;
			// Each map must hold image, location, number, date, photoCount, reviewCount and
			// registerId. A missing key or a non-numeric count throws, and the outer catch shows
			// the error text in a toast and returns the row as bound so far.
			final Map<String, Object> map=list.get(index);
			if(view==null){
				// Rows are inflated once and reused afterwards, so every view below is set
				// explicitly instead of being assumed to be in its initial state.
				view=layoutInflater.inflate(R.layout.listitem, null);
			}
			// a row whose binding fails below keeps no listener of the row it showed before
			view.findViewById(R.listItem.photoLayout).setOnClickListener(null);
			view.findViewById(R.listItem.reviewLayout).setOnClickListener(null);
			
			((ImageView)view.findViewById(R.listItem.ivItem)).setImageBitmap((Bitmap)map.get("image"));//头像
			((TextView)view.findViewById(R.listItem.tvLocation)).setText(map.get("location").toString());//签到位置
			((TextView)view.findViewById(R.listItem.tvSignInNumber)).setText(map.get("number").toString()+"次签到");//签到次数
			((TextView)view.findViewById(R.listItem.tvLastSignDate)).setText(map.get("date").toString());//最后一次签到日期
			
			//图片
			final int photoCount=Integer.parseInt(map.get("photoCount").toString());
			TextView tvPhotoNumber=((TextView)view.findViewById(R.listItem.tvPhotoNumber));
			if(photoCount<=0){
				if(isLoginUser){
					view.findViewById(R.listItem.photoLayout).setVisibility(View.VISIBLE);
					((ImageView)view.findViewById(R.listItem.ivPhotoPoint)).setImageResource(R.drawable.add_photo);
					tvPhotoNumber.setText(" +");
				}
				else{
					view.findViewById(R.listItem.photoLayout).setVisibility(View.GONE);
				}
			}
			else{
				view.findViewById(R.listItem.photoLayout).setVisibility(View.VISIBLE);
				((ImageView)view.findViewById(R.listItem.ivPhotoPoint)).setImageResource(R.drawable.photo);
				tvPhotoNumber.setText(" "+String.valueOf(photoCount));
			}
			// Captures photoCount, i and map from this binding, so a recycled row gets a fresh
			// listener that refers to the record it now shows.
			view.findViewById(R.listItem.photoLayout).setOnClickListener(new View.OnClickListener() {//图片
				@Override
				public void onClick(View view) {
					if(photoCount<=0){
						if(isLoginUser){
							//加入新照片
							if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){//检查SD卡
								//记录用户当前选中的位置信息
								selectIndex=i;
								Intent intent=new Intent(context,OpenFileResource.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								BaseUrl baseUrl=new BaseUrl();
								String urlStr=baseUrl.baseUrlStr+"SignInPhotoServlet";
								String imagePath="signIn_images/"+map.get("registerId").toString()+"/";
								intent.putExtra("urlStr", urlStr);
								intent.putExtra("imagePath", imagePath);
								intent.putExtra("dirName", map.get("registerId").toString());
								context.startActivity(intent);
							}
							else{
								Toast.makeText(context,"SD卡不存在,请插入SD卡后再使用", 0).show();
							}
						}
					}
					else{
						//开启线程读取所有的图片名称
						final ProgressDialog dialog=ProgressDialog.show(context, "","正在加载签到图片数据...");
						dialog.show();
						// Built before the thread starts, so the loader's messages are handled on
						// this click's thread.
						myHandler=new MyHandler(Looper.myLooper(),context);
						
						new Thread(){
							public void run() {
								LoadAllSignInPhotoName(Integer.parseInt(map.get("registerId").toString()));
								dialog.dismiss();
							}
						}.start();
					}
				}
			});
			
			//留言
			final int reviewCount=Integer.parseInt(map.get("reviewCount").toString());
			final TextView tvDiscourse=((TextView)view.findViewById(R.listItem.tvDiscourse));
			tvDiscourse.setVisibility(View.VISIBLE);// a recycled row may have it hidden
			// Same rules as the photo area, except that the hidden case also hides the count text,
			// which is why that text is made visible again on every binding.
			if(reviewCount<=0){
				if(isLoginUser){
					view.findViewById(R.listItem.reviewLayout).setVisibility(View.VISIBLE);
					((ImageView)view.findViewById(R.listItem.ivReviewPoint)).setImageResource(R.drawable.add_review);
					tvDiscourse.setText(" +");
				}
				else{
					view.findViewById(R.listItem.reviewLayout).setVisibility(View.GONE);
					tvDiscourse.setVisibility(View.GONE);
				}
			}
			else{
				view.findViewById(R.listItem.reviewLayout).setVisibility(View.VISIBLE);
				((ImageView)view.findViewById(R.listItem.ivReviewPoint)).setImageResource(R.drawable.review);
				tvDiscourse.setText(" "+String.valueOf(reviewCount));
			}
			view.findViewById(R.listItem.reviewLayout).setOnClickListener(new View.OnClickListener() {//留言
				@Override
				public void onClick(View v) {
					if(reviewCount<=0){
						if(isLoginUser){
							//新加入留言
							try {
								final int index=i;
								final EditText etMood=new EditText(context);
								//强制设置输入框的宽度
								etMood.setWidth(450);
								etMood.setHint("心情如何，说两句...");
								new AlertDialog.Builder(context).setTitle("发表签到言论").setView(etMood)
										.setPositiveButton("确定",new DialogInterface.OnClickListener() {
											@Override
											public void onClick(final DialogInterface dialog, int arg1) {
												// The empty check trims whitespace, but the
												// 255-character limit counts the untrimmed text.
												// Either rejection shows a toast and closes the
												// dialog without sending anything.
												if(etMood.getText().toString().trim().length()<=0){
													Toast.makeText(context,"请输入要发表的心情", 0).show();
													
													CommonMethod.AlertDialogShowController(dialog,false);
													dialog.dismiss();
												}
												else if(etMood.getText().toString().length()>255){
													Toast.makeText(context,"心情内容不能超过255个字符", 0).show();
													
													CommonMethod.AlertDialogShowController(dialog,false);
													dialog.dismiss();
												}
												else{
													//开启线程发送此次留言到服务器保存并自动更新列表
													final ProgressDialog p_dialog=ProgressDialog.show(context, "","正在提交签到言论数据...");
													p_dialog.show();
													// Created on the click thread before the worker
													// starts, because the result handling touches the
													// adapter and the dialogs.
													signInHandler=new SignInDiscourseHandler(Looper.myLooper());
													
													new Thread(){
														public void run() {
															//替换'并去除&,&用作提交数据的分隔符
															AddNewRegisterComment(Integer.parseInt(map.get("registerId").toString()),
																	etMood.getText().toString().replace("'","’").replace("&", ""),index,dialog);
															p_dialog.dismiss();
														};
													}.start();
												}
											}
										}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int arg1) {
												//当点击取消即隐藏此对话框
												CommonMethod.AlertDialogShowController(dialog,true);
												dialog.dismiss();
											}
										}).show();
							} catch (Exception e) {
								Toast.makeText(context, e.getMessage(), 0).show();
							}
						}
					}
					else{
						//开启线程读取此次留言的所有数据
						LoadMoodList(Integer.parseInt(map.get("registerId").toString()),i);
					}
				}
			});
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), 0).show();
		}
		return view;
	}
	
	//读取所有的留言数据
	private void LoadMoodList(final int registerId,final int index){
		// Fetches a record's comments on a worker thread and opens the comment list with the raw
		// data; the progress dialog is dismissed at the end of the thread whatever the outcome.
		final ProgressDialog dialog=ProgressDialog.show(context, "","正在加载签到言论数据...");
		dialog.show();
		myHandler=new MyHandler(Looper.myLooper(),context);
		
		new Thread(){
			public void run() {
				InputStream inputStream =null;
				
				int responseResult=-1;
				int connectionCount=0;
				BaseUrl baseUrl=new BaseUrl();
				String urlStr=baseUrl.baseUrlStr+"SignInDiscourseServlet?registerId="+registerId+"&pageIndex=";
				// Up to three attempts, but only an IOException raised before a response code
				// arrives leads to another try; every other outcome reaches the break after the
				// first pass. For example, two connect failures followed by a 200 use all three
				// attempts and open the list.
				while(responseResult==-1&&connectionCount<3){
					connectionCount++;
					
					HttpURLConnection connection=null;
					try {
						URL url=new URL(urlStr);
						connection=(HttpURLConnection)url.openConnection();
						connection.setDoInput(true);
						connection.connect();
						
						responseResult=connection.getResponseCode();
						if(responseResult==HttpURLConnection.HTTP_OK){
							//获取传过来的数据
							inputStream=connection.getInputStream();
				        	
					    	//接受网络传过来的数据
							byte[] buffer=CommonMethod.readAll(inputStream);
				        	inputStream.close();
				        	
				        	String dataStr=new String(buffer,"utf-8").trim();
							
							// Keeps only the text between the first "{" and the first "}", so
							// "{3&hi;4&ok}" becomes "3&hi;4&ok"; without such a pair, any stray
							// brace is removed.
							if(dataStr.contains("{")&&dataStr.contains("}")){
								dataStr=dataStr.substring(dataStr.indexOf("{")+1, dataStr.indexOf("}"));
							}
							else{
								dataStr=dataStr.replace("{", "").replace("}", "");
							}
				        	
							if(dataStr.length()>0){
								//启动留言列表
								Intent intent=new Intent(context,DiscourseList.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("data", dataStr);
								intent.putExtra("registerId", registerId);
								intent.putExtra("index", index);
								// The list screen also gets the row position, the owner id, the
								// login flag and the request URL, so it can act for the same row.
								intent.putExtra("registerUserId", registerUserId);
								intent.putExtra("isLoginUser", isLoginUser);
								intent.putExtra("urlStr", urlStr);
								context.startActivity(intent);
							}
							else{
								Message message=myHandler.obtainMessage(0, "加载签到言论数据失败,请再试一次");
							    myHandler.sendMessage(message);
					        }
						}
						else{
							Message message=myHandler.obtainMessage(0, "加载签到言论数据失败,请再试一次");
						    myHandler.sendMessage(message);
						}
					} catch (MalformedURLException e) {
						Message message=myHandler.obtainMessage(0, "网络链接发生异常，暂时不能查看签到言论信息");
					    myHandler.sendMessage(message);
					} catch (IOException e) {
						if(responseResult==-1) continue;
						Message message=myHandler.obtainMessage(0, "网络链接发生异常，暂时不能查看签到言论信息");
					    myHandler.sendMessage(message);
					} finally {
						// Runs on every pass, including one that goes on to retry, so each attempt
						// closes its own stream and connection.
						if(inputStream!=null){
							try {
								inputStream.close();
							} catch (IOException e) {
							}
						}
						if(connection!=null){
							connection.disconnect();
						}
					}
					break;
				}
				
				// Reached only when all three attempts failed before a response code; this is
				// reported as a timeout.
				if(responseResult==-1&&connectionCount>=3){
					Message message=myHandler.obtainMessage(0, "请求超时，请再试一次");
				    myHandler.sendMessage(message);
				}
				
				dialog.dismiss();
			};
		}.start();
	}
	
	//新加入留言
	private void AddNewRegisterComment(int register_id,String comment,int index,DialogInterface dialog) {
		// Results go to signInHandler: on success, what 1 with the dialog and then what 2 with the
		// row index; on a non-200 status or a reply lacking "success", what 3 with the dialog; on
		// I/O errors or a timeout, what 0 with a text.
		OutputStream outputStream=null;
		int responseResult=-1;
		int connectCount=0;
		
		BaseUrl baseUrl=new BaseUrl();
		// The body is the record id and the comment joined by "&": id 12 and "good day" give
		// "12&good day". This is why "&" is stripped from the comment before the call.
		String data=String.valueOf(register_id)+"&"+comment;
		
		// Same retry rule as the comment loader: another attempt is made only when the IOException
		// came before a response code.
		while(responseResult==-1&&connectCount<3){
			connectCount++;
			try {
				URL url=new URL(baseUrl.baseUrlStr+"RegisterCommentServlet");
				HttpURLConnection connection=(HttpURLConnection)url.openConnection();
				connection.setDoInput(true);//允许从连接读取服务器返回的数据
				connection.setDoOutput(true);//允许向连接写入数据，提交的内容放在http正文内
				connection.connect();
				
				//把数据传给服务器
				outputStream=connection.getOutputStream();
				
				outputStream.write(data.getBytes("utf-8"));
				outputStream.flush();
				outputStream.close();
				
				responseResult=connection.getResponseCode();
				if(responseResult==HttpURLConnection.HTTP_OK){
					//获取服务器返回的数据
					InputStream input=connection.getInputStream();
					
					byte[] buffer=CommonMethod.readAll(input);
					input.close();
					
					String res=new String(buffer, "utf-8").trim();
					
					//如果返回的数据中包含success，那么表明数据提交到服务器端成功了
		            if(res.contains("success")){
		            	Message messaeg=signInHandler.obtainMessage(1, dialog);
		        		signInHandler.sendMessage(messaeg);
		        		
		        		// Posted after the dismiss message on the same handler, so the dialog is
		        		// handled before the row is refreshed.
		        		messaeg=signInHandler.obtainMessage(2,index);
		        		signInHandler.sendMessage(messaeg);
		            }
		            else{
		            	Message messaeg=signInHandler.obtainMessage(3, dialog);
		        		signInHandler.sendMessage(messaeg);
		            }
				}
				else{
					Message messaeg=signInHandler.obtainMessage(3, dialog);
					signInHandler.sendMessage(messaeg);
				}
			} catch (IOException e) {
				if(responseResult==-1) continue;
				Message messaeg=signInHandler.obtainMessage(0, "提交签到言论数据发生异常，请检查网络链接是否可用");
				signInHandler.sendMessage(messaeg);
			}
			break;
		}
		
		if(responseResult==-1&&connectCount>=3){
			Message messaeg=signInHandler.obtainMessage(0, "请求超时，请再试一次");
			signInHandler.sendMessage(messaeg);
		}
	}
	
	//读取所有的图片
	private void LoadAllSignInPhotoName(int registerId){
		// Fetches one record's photo entries using the same three-attempt rule and hands a
		// non-empty reply to LoadGallery. An empty reply sends an error through myHandler, while a
		// non-200 status ends the loop without a message.
		int connectionCount=0;
		int responseResult=-1;
		
		BaseUrl baseUrl=new BaseUrl();
		while(responseResult==-1&&connectionCount<3){
			connectionCount++;
			try {
				URL url=new URL(baseUrl.baseUrlStr+"SignInPhotoServlet?registerId="+registerId);
				HttpURLConnection connection=(HttpURLConnection)url.openConnection();
				connection.setDoInput(true);//允许从连接读取服务器返回的数据
				connection.connect();
				
				responseResult=connection.getResponseCode();
				if(responseResult==HttpURLConnection.HTTP_OK){
					//获取传过来的数据
					InputStream is=connection.getInputStream();
					
			    	//接受网络传过来的数据
					byte[] b=CommonMethod.readAll(is);
			    	is.close();
			    	
			    	String data=new String(b,"utf-8").trim();
					
					// Same brace trimming as the comment loader.
					if(data.contains("{")&&data.contains("}")){
						data=data.substring(data.indexOf("{")+1, data.indexOf("}"));
					}
					else{
						data=data.replace("{", "").replace("}", "");
					}
					
					if(data.length()>0){
						LoadGallery(data,registerId);
					}
					else{
						Message message=myHandler.obtainMessage(0, "加载签到图片数据失败，请再试一次");
				        myHandler.sendMessage(message);
			        }
				}
			} catch (MalformedURLException e) {
				Message message=myHandler.obtainMessage(0, "网络链接发生异常，暂时不能查看签到图片");
			    myHandler.sendMessage(message);
			} catch (IOException e) {
				if(responseResult==-1) continue;
				Message message=myHandler.obtainMessage(0, "网络链接发生异常，暂时不能查看签到图片");
			    myHandler.sendMessage(message);
			}
			break;
		}
		
		if(responseResult==-1&&connectionCount>=3){
			Message message=myHandler.obtainMessage(0, "请求超时，请再试一次");
		    myHandler.sendMessage(message);
		}
	}
	//加载图片库
	private void LoadGallery(String dataStr,int registerId){
		// 记录以";"分割,每条记录中数据以"&"分割：照片ID&照片名称&照片时间
	    String[] items=dataStr.split(";");
	    
		// Rebuilds three "&"-joined strings, skipping records with fewer than three fields, then
		// splits them into parallel arrays. For example, "5&a.jpg&d1;6&b.jpg&d2" gives ids
		// ["5","6"], because split drops the trailing empty field. If no record qualifies, each
		// array is [""].
		String photoIds="";
		String photoNames="";
		String photoDates="";
	    for(String s:items){
	    	String[] values=s.split("&");
	    	if(values.length>=3){
				photoIds+=(values[0]+"&");
				photoNames+=(values[1]+"&");
				photoDates+=(values[2]+"&");
	    	}
	    }
	    
	    //启动图片浏览并加入照片
		Intent intent=new Intent(context,SignInGallery.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("isLoginUser", isLoginUser);
		intent.putExtra("photoIds",photoIds.split("&"));
		intent.putExtra("photoNames", photoNames.split("&"));
		intent.putExtra("photoDates", photoDates.split("&"));
		intent.putExtra("registerId", registerId);
		context.startActivity(intent);
	}
	//处理签到言论提交结果
	class SignInDiscourseHandler extends Handler{
		/**
		 * Bound to the looper it is given, which is the one of the thread that pressed submit, so
		 * the dialog and list updates below run there.
		 */
		public SignInDiscourseHandler(Looper looper){
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg!=null)
			{
				// what 0 shows the text in obj. what 1 and what 3 carry the input dialog, passing
				// true to AlertDialogShowController on success and false on failure before
				// dismissing it. what 2 carries the row index.
				switch(msg.what){
				case 0:
					//异常处理时，msg.obj里包含消息内容
					Toast.makeText(context, msg.obj.toString(),Toast.LENGTH_LONG).show();
					break;
				case 1:
					//成功
					Toast.makeText(context, "发表心情成功",0).show();
					DialogInterface dialog=(DialogInterface)msg.obj;
					CommonMethod.AlertDialogShowController(dialog,true);
					dialog.dismiss();
					break;
				case 2:
					//刷新列表
					Map<String, Object> map=getAdapterData().get(Integer.parseInt(msg.obj.toString()));
					map.put("reviewCount", 1);
					notifyDataSetChanged();
					break;
				case 3:
					//失败
					Toast.makeText(context, "发表心情失败，请再试一次", 0).show();
					DialogInterface dialog1=(DialogInterface)msg.obj;
					CommonMethod.AlertDialogShowController(dialog1,false);
					dialog1.dismiss();
					break;
				}
			}
		}
	}
}
