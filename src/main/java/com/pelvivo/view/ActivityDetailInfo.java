/*
 * Shows one activity's details, parsed from an "&"-separated string passed in the intent, and
 * decides which join, leave, cancel, invite and sign-in controls the logged-in user sees. onCreate
 * must call InstanceView before InitView, because InitView fills the view fields and parses the
 * string into actId and the counters and flags that later actions share. Each network action runs
 * on its own worker thread with up to three tries. The worker posts its outcome to an
 * ActivityHandler or MyHandler bound to the main looper, which updates views or shows toasts.
 * State also crosses screens through MyApp's selectIds and actionIndex fields, which onRestart
 * checks when the page comes back into view.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Calendar;
import java.util.Date;

/**
 * 活动详细信息界面
 */
public class ActivityDetailInfo extends Activity {
	
	private ImageView ivActImage;
	private TextView tvActTitle;
	private TextView tvActType;
	private TextView tvCreateUser;
	private TextView tvActStartTime;
	private TextView tvActLastAppDate;
	private TextView tvActAddr;
	private TextView tvAmount_Limit;
	private TextView tvActDes;
	private TextView tvFeeType;
	private TextView tvFeeDes;
	private TextView tvContacts;
	private TextView tvAppInfo;
	private TextView tvSignInInfo;
	private TextView tvCurrentTime;
	
	/**
	 * Receives the apply, decline and leave results. It is recreated on the main thread before
	 * each such request, and the worker reads this field at the moment it posts.
	 */
	private ActivityHandler actHandler;
	/**
	 * Only turns message text into toasts. Each click that starts a request replaces it with a new
	 * instance.
	 */
	private MyHandler myhandler;//本Activity内的Handler
	
	private Button btnSignIn;//活动签到按钮
	private Button btnAppAct;//活动参加按钮
	private Button btnCancelAct;//取消参加活动或删除活动
	/**
	 * Starts from field 16 of the detail string, goes up by one on a successful apply and down by
	 * one (never below zero) on a successful leave, and is redrawn in tvAppInfo each time.
	 */
	private int appAmount = 0;//已报名用户数量
	/**
	 * InitView and CancelAttendActivty compare this with the logged-in user's id to switch into
	 * creator mode.
	 */
	private int createActionUserId = 0;//活动创建者的用户id
	/**
	 * -1 by default. InitView sets it to 0 when the invite flag in field 18 is "1", which makes
	 * GoBackToActList ask before leaving. A successful apply sets it to 1 and a decline sets it to
	 * 2; both values skip that prompt.
	 */
	private int appStatus = -1;//返回活动分页列表界面前，保存一下当前的报名状态
	/**
	 * Copied from field 19. When it equals "1", leaving an invitation does not send the ignore
	 * request.
	 */
	private String orgiAppStatus = "";//判断当前用户打开此页面时，是已报名或者是尚未报名
	/**
	 * Field 0 of the detail string; every request URL and every page opened from here carries it.
	 */
	private String actId = "";//活动ID
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_info);
        // Any exception from view lookup or parsing, such as a missing field or a non-numeric
        // number in the detail string, lands in the catch. The catch undoes the registration in
        // runningContexts and closes the page.
        try
        {
        
        	ApplicationManager.runningContexts.add(this);
        	InstanceView();
        	InitView();
        	// This thread is started only after InitView, so actId is already filled in when
        	// updateActMsgState builds its URL.
        	new Thread()
        	{
    			@Override
    			public void run() {
    		         //更新活动留言状态
    				updateActMsgState();
    			}
    		}.start();
        }
        catch(Exception e)
        {
        	Toast.makeText(this, "暂时不能加载活动详细信息,请稍后再试", Toast.LENGTH_SHORT).show();
        	ApplicationManager.runningContexts.remove(this);
        	finish();
        }
    }
    
    /**
     * 实例化页面各控件
     */
    private void InstanceView()
    {
    	ivActImage=(ImageView)findViewById(R.act_detail_info.ivActImage);
    	tvActTitle=(TextView)findViewById(R.act_detail_info.tvActTitle);
    	tvActTitle.requestFocus();
    	tvCreateUser=(TextView)findViewById(R.act_detail_info.tvCreateUser);
    	tvActType=(TextView)findViewById(R.act_detail_info.tvActivityType);
    	tvActStartTime=(TextView)findViewById(R.act_detail_info.tvActStartTime);
    	tvActLastAppDate=(TextView)findViewById(R.act_detail_info.tvLastApp);
    	tvActAddr=(TextView)findViewById(R.act_detail_info.tvActAddr);
    	tvAmount_Limit=(TextView)findViewById(R.act_detail_info.tvAmount_Limit);
    	tvActDes=(TextView)findViewById(R.act_detail_info.tvActDetail);
    	tvFeeType=(TextView)findViewById(R.act_detail_info.tvFeeType);
    	tvContacts=(TextView)findViewById(R.act_detail_info.tvContacts);
    	tvAppInfo=(TextView)findViewById(R.act_detail_info.tvAppInfo);
    	tvFeeDes=(TextView)findViewById(R.act_detail_info.tvFeeDes);
    	btnAppAct=(Button)findViewById(R.act_detail_info.btnAppAct);
    	btnCancelAct=(Button)findViewById(R.act_detail_info.tvCancelActivity);
    	// The sign-in button is looked up in the R.act_detail_id group, while every other view
    	// comes from R.act_detail_info.
    	btnSignIn=(Button)findViewById(R.act_detail_id.btnSignIn);
    	tvCurrentTime=(TextView)findViewById(R.act_detail_info.tvCurrentTime);
    	tvSignInInfo=(TextView)findViewById(R.act_detail_info.tvSignInInfo);
    }
    
    /**
     * 将上一页面保存的活动详细信息显示在页面各控件上
     */
    private void InitView()
    {
    	//将活动信息分拆并显示出来
    	String[] values=getIntent().getStringExtra("ActDetailStr").split("&");
    	// Field positions used below: 0 id, 1 title, 2 description, 3 address, 4 fee code, 5
    	// creator id, 6 creator name, 7 start, 8 end, 11 phone, 12 apply deadline, 13 head limit,
    	// 14 and 15 the two type levels, 16 apply count, 17 joined flag, 18 invite flag, 19
    	// initial status, 20 fee note, 21 sign-in count.
    	actId=values[0];
    	if(ivActImage!=null)
    	{
    		// The picture comes from the separate "image" extra, not from the detail string.
    		ivActImage.setImageBitmap(CommonMethod.LoadImageFromDistance(this, getIntent().getStringExtra("image")));
    	}
    	if(tvActTitle!=null)
    	{
    		tvActTitle.setText(values[1]);
    	}
    	//取得并设置活动创建者的用户名
    	if(tvCreateUser!=null)
    	{
    		// The creator name is wrapped in an HTML underline, for example "<u>name</u>", which
    		// marks it as the tappable link to LoadCreaterUserInfo.
    		tvCreateUser.setText(Html.fromHtml("<u>"+values[6]+"</u>"));
    	}
    	if(tvActType!=null)
    	{
    		//将一级活动及二级活动放在同一个TextView上展示
    		tvActType.setText(values[14]+"\t"+values[15]);
    	}
    	if(tvActStartTime!=null)
    	{
    		//将活动起止日期放在同一个TextView上展示
    		tvActStartTime.setText(values[7]+" 至 "+values[8]);
    	}
    	if(tvActLastAppDate!=null)
    	{
    		tvActLastAppDate.setText("报名截止："+values[12]);
    	}
    	if(tvActAddr!=null)
    	{
    		// The literal text "null" is stripped and the rest trimmed before testing. A value of
    		// "null" or of only spaces therefore hides the address row instead of printing it.
    		if(values[3].replace("null", "").trim().length()>0)
    		{
    			tvActAddr.setText("活动地点："+values[3].replace("null", "").trim());
    		}
    		else
			{
				tvActAddr.setVisibility(View.GONE);
			}
    	}
    	if(tvAmount_Limit!=null)
    	{
    		// "0" means there is no cap. Any other text is shown unchanged, so "20" gives 人数上限：20.
    		if(values[13].equals("0"))
    		{
    			tvAmount_Limit.setText("人数上限：没有限制");
    		}
    		else
    		{
    			tvAmount_Limit.setText("人数上限："+values[13]);
    		}
    	}
    	if(tvActDes!=null)
    	{
    		tvActDes.setText(values[2]);
    	}
    	if(tvFeeType!=null)
    	{
    		String feeType="";
    		// Codes 0, 1 and 2 map to labels, and any other integer leaves the label empty. A
    		// non-numeric code throws, and onCreate's catch receives it.
    		switch(Integer.parseInt(values[4]))
    		{
    			case 0:feeType="免费";break;
    			case 1:feeType="女士免费";break;
    			case 2:feeType="AA制";break;
    			default:break;
    		}
    		tvFeeType.setText("活动费用："+feeType);
    	}
    	if(tvFeeDes!=null)
    	{
    		try
    		{
    			// Field 20 may be missing from a shorter array or may read "null". Both cases end
    			// with an empty note instead of an error.
    			tvFeeDes.setText("费用说明："+values[20].replace("null", ""));
    		}
    		catch(Exception e)
    		{
    			tvFeeDes.setText("费用说明：");
    		}
    	}
    	if(tvContacts!=null)
    	{
    		tvContacts.setText("联系电话："+values[11]);
    	}
    	//显示签到人数并初始化热点签到按键
    	if(btnSignIn!=null)
    	{
    		// The count is shown underlined. The button is reset to enabled here, and onRestart
    		// may disable it later after a sign-in.
    		tvSignInInfo.setText(Html.fromHtml("<u>"+values[21]+"人签到</u>"));
    		btnSignIn.setEnabled(true);
    		btnSignIn.setText("热点签到");
    	}
    	tvCurrentTime.setVisibility(View.GONE);
    	if(tvAppInfo!=null)
    	{
    		try
    		{
    			// A missing or non-numeric count is treated the same as zero applicants rather
    			// than failing the whole page.
    			appAmount=Integer.parseInt(values[16]);
    			if(appAmount>0)
    			{
    				tvAppInfo.setText(Html.fromHtml("<u>"+appAmount+"人报名</u>"));
    			}
    			else//没人报名
    			{
    				tvAppInfo.setText("没人报名");
    			}
    		}
    		catch(Exception e2)
    		{
    			tvAppInfo.setText("没人报名");
    		}
    	}
    	//根据活动创建人和是否已报名显示底部控件状态
    	createActionUserId=Integer.parseInt(values[5]);
    	// The creator sees the cancel button relabelled 取消活动 and no join button. Everyone else
    	// sees join or leave depending on the joined flag in field 17.
    	if(btnCancelAct!=null && btnAppAct!=null)
    	{
    		//activity.userId==loginUser.userId表示当前登录用户为该活动创建者
    		if(createActionUserId==((MyApp)getApplication()).getLoginUser().getUserId())
    		{
    			btnCancelAct.setText("取消活动");
    			btnAppAct.setVisibility(View.GONE);
    		}
    		else //当前登录用户为非活动创建者
    		{
    			// "0" means the current user has not joined yet, so only the join button is shown.
    			if(values[17].equals("0"))//用户未参加此活动
        		{
        			btnAppAct.setEnabled(true);//参加活动按键可用
        			btnAppAct.setText("我要参加");
        			btnCancelAct.setVisibility(View.GONE);
        		}
        		else//已报名
        		{
        			btnAppAct.setEnabled(false);//参加活动按键不可用
            		btnAppAct.setText("你已报名");
            		btnAppAct.setVisibility(View.GONE);
            		btnCancelAct.setVisibility(View.VISIBLE);//显示取消活动按键
        		}
    			// This is saved only for non-creators and is read later by GoBackToActList.
    			orgiAppStatus=values[19];//保存初始的报名/签到状态
    			
    			//values[18]为1时，离开页面前提示是否忽略邀请
				if(values[18].equals("1"))
				{
					// appStatus 0 makes leaving the page ask whether to ignore the invitation.
					appStatus=0;
				}
				//appType为1且尚未报名的已登录用户，显示“不想参加”按钮
				if(getIntent().getIntExtra("appType", 0)==1)
				{
					// 不想参加 appears only when three things hold: the page was opened with appType
					// 1, the join button is still enabled (the user has not joined), and a user is
					// logged in. It reuses btnCancelAct, and CancelAttendActivty separates this
					// case from a plain leave with the same test.
					if(btnAppAct.isEnabled() && ((MyApp)getApplication()).getLoginUser().getUserId()>0)
					{
						btnCancelAct.setVisibility(View.VISIBLE);//显示取消参加活动按钮
						btnCancelAct.setText("不想参加");
					}
					else
        			{
        				btnCancelAct.setVisibility(View.GONE);//隐藏取消参加活动按钮
        			}
				}
        		else
        		{
        			btnCancelAct.setVisibility(View.GONE);//隐藏取消参加活动按钮
        		}
    		}
    	}
    	
    	// Start and end strings are compared with now through CommonMethod.compare_date. As used
    	// here, a positive result means the date is after now and a negative one means before.
    	// This gives three states: not started, ended and in progress.
    	Date nowDate = Calendar.getInstance().getTime();
    	if(CommonMethod.compare_date(values[7], nowDate)>0)//开始时间大于当前时间
    	{
    		// Not started: the sign-in area and button are hidden, but join and leave keep the
    		// state set above.
    		findViewById(R.act_detail_info.signInLayout).setVisibility(View.GONE);
    		if(btnSignIn!=null)
    		{
    			btnSignIn.setVisibility(View.GONE);//不显示签到按键
    		}
    	}
    	else//当前时间大于开始时间,分为已结束和开始进行两种状态
    	{
    		if(CommonMethod.compare_date(values[8], nowDate)<0)
    		{
    			if(btnSignIn!=null)
        		{
        			btnSignIn.setVisibility(View.GONE);//不显示签到按键
        		}
    			// Ended: besides the sign-in button, the whole action bar handleLayout is hidden.
    			findViewById(R.act_detail_info.handleLayout).setVisibility(View.GONE);
    		}
    		else//开始进行
    		{
    			//活动进行中，报名已经关闭
    			btnAppAct.setVisibility(View.GONE);
    			// In progress: join, leave and invite are hidden no matter what the creator or
    			// joined checks above set.
    			btnCancelAct.setVisibility(View.GONE);
    			
    			findViewById(R.act_detail_info.btnInvisitAct).setVisibility(View.GONE);
    			
    			//未参加活动，隐藏签到按键
    			if(values[17].equals("0"))
    			{
    				btnSignIn.setVisibility(View.GONE);
    				// For a user who has not joined, the action bar is hidden once all four of its
    				// buttons are gone.
    				if(btnAppAct.getVisibility()==View.GONE && btnCancelAct.getVisibility()==View.GONE && findViewById(R.act_detail_info.btnInvisitAct).getVisibility()==View.GONE && btnSignIn.getVisibility()==View.GONE)
    				{
    					findViewById(R.act_detail_info.handleLayout).setVisibility(View.GONE);
    				}
    			}
    			else//已参加活动，显示签到按键
    			{
        			// A user who has joined gets the sign-in button during the activity.
        			btnSignIn.setVisibility(View.VISIBLE);
    			}
    		}
    	}
    }
    
    /**
     * 点击显示活动评论列表
     * @param v
     */
    public void LoadReviewInfos(View v)
    {
    	// The dialog is shown on the main thread, and the worker below dismisses it when it
    	// finishes, whatever the outcome.
    	final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载活动评论数据...");
    	dialog.show();
    	// Bound to the calling thread's looper, which is the main one for a click handler, so the
    	// toasts it shows run on the UI thread.
    	myhandler=new MyHandler(Looper.myLooper(), ActivityDetailInfo.this);
		new Thread()
		{
			public void run()
			{
				int n = 0;
				int responseCode=-1;
				BaseUrl bu = new BaseUrl();
				// The URL ends at "pageIndex=" with no value. The same string is handed to
				// ReviewList as urlStr.
				String urlStr = bu.baseUrlStr+"ActionCommentServlet?actionId="+actId+"&pageIndex=";
				// The loop repeats only while responseCode stays -1, the value HttpURLConnection
				// returns when no valid status line is read. Any real status ends the loop after
				// one try, and only 200 is acted on. A bad URL or IOException posts a message and
				// breaks out. Three tries that all give -1 post the timeout text below.
				while (responseCode==-1 && n < 3) {
					try {
						URL url = new URL(urlStr);
						HttpURLConnection connection = (HttpURLConnection) url
								.openConnection();
						connection.setDoInput(true);
						connection.connect();
						n++;
						responseCode = connection.getResponseCode();
						if (responseCode == 200) {

							InputStream is = connection.getInputStream();
							// CommonMethod.readAll collects the whole body. The other requests in
							// this class do a single read into a fixed buffer instead.
							byte[] body = CommonMethod.readAll(is);
							is.close();

							String data = new String(body, "utf-8").trim();
							//处理返回的数据
							if (data.contains("{") && data.contains("}")) {
								// Keeps only the text between the first "{" and the first "}", so
								// "{a&b;c}" becomes "a&b;c". If either brace is missing, any stray
								// brace is simply removed.
								data = data.substring(data.indexOf("{") + 1,
										data.indexOf("}"));
							}
							else
							{
								data = data.replace("{", "").replace("}", "");
							}
							
							Intent intent=new Intent(ActivityDetailInfo.this,ReviewList.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("reviewList_data", data);
							intent.putExtra("actID", actId);
							intent.putExtra("urlStr", urlStr);
							startActivity(intent);

						}
					} catch (MalformedURLException e) {
						Message message=myhandler.obtainMessage(0, "网络链接地址不正确，请检查网络链接是否可用");
						myhandler.sendMessage(message);
						break;
					} catch (IOException e) {
						Message message=myhandler.obtainMessage(0, "读取活动评论数据失败，请检查网络链接是否可用");
						myhandler.sendMessage(message);
						break;
					}
				}
				if (responseCode==-1 && n >= 3) {
					Message message=myhandler.obtainMessage(0, "请求超时，请稍后再试");
					myhandler.sendMessage(message);
				}
				//去除加载动画
				dialog.dismiss();
			}
		}.start();
    }
    
    /**
     * 申请参加活动，未登录时显示登录对话框
     * @param v
     */
    public void ApplyAttendActivty(View v)
    {
    	// A positive user id means someone is logged in. Otherwise CommonMethod.ShowDialog runs
    	// and no request is sent.
    	if(((MyApp)getApplication()).getLoginUser().getUserId()>0)
    	{
	    	ApplyAttendActivity(1);
    	}
    	else
    	{
    		CommonMethod cm = new CommonMethod();
        	cm.ShowDialog(this, getLayoutInflater(), this);
    	}
    }
    
    /**
     * 申请参加活动
     * @param app_status
     */
    private void ApplyAttendActivity(final int app_status)
    {
    	//创建ProgressDialog对象
	    final ProgressDialog p_dialog = ProgressDialog.show(this, "", "正在提交活动申请数据...");
	    p_dialog.show();
	    // Created on the main thread before the worker starts, because the worker posts every
	    // outcome through actHandler.
	    actHandler=new ActivityHandler(Looper.myLooper(), ActivityDetailInfo.this);
	    new Thread()
	    {
			public void run()
			{
				int n = 0;
				int responseCode=-1;
				while (responseCode==-1 && n < 3) {
					int userIdFrom=0;
					try
					{
						// The inviter's id comes from the intent and stays 0 when the extra is
						// absent. Only a positive id is added to the URL.
						userIdFrom=getIntent().getIntExtra("userIdFrom", 0);
					}
					catch(Exception e)
					{
						
					}
					try {
						BaseUrl bu = new BaseUrl();
						// app_status goes to the server unchanged: 1 from the join button, 2 from
						// 不想参加, and 3 when an invitation is ignored on leaving.
						String urlStr=bu.baseUrlStr+ "CreateActivityServlet?actId="+actId
								+ "&userId="+((MyApp)getApplication()).getLoginUser().getUserId()
								+"&handler=insert&app_status="+app_status;
						//活动邀请人信息
						if(userIdFrom>0)	
						{
							urlStr+="&userIdFrom="+userIdFrom;
						}
						URL url = new URL(urlStr);
						HttpURLConnection connection = (HttpURLConnection) url
								.openConnection();
						connection.setDoInput(true);
						connection.connect();
						n++;
						responseCode = connection.getResponseCode();
						//请求成功
						if (responseCode == 200) {
							InputStream is = connection.getInputStream();
							// At most 10240 bytes are taken in one read call. Unfilled buffer
							// bytes decode to NUL characters, which trim() then removes.
							byte[] b = new byte[10240];
							is.read(b);
							is.close();

							String data = new String(b, "utf-8");
							// what 2 carries the reply and the status joined by "&", for example
							// "success&1". ActivityHandler splits them apart again.
							Message message =actHandler.obtainMessage(2, data.trim()+"&"+app_status);
							actHandler.sendMessage(message);

						}
					} catch (MalformedURLException e) {
						Message message =actHandler.obtainMessage(0, "网络地址不正确,请检查网络链接是否可用");
						actHandler.sendMessage(message);
						break;
					} catch (IOException e) {
						Message message =actHandler.obtainMessage(0, "提交活动申请数据失败,请检查网络链接是否可用");
						actHandler.sendMessage(message);
						break;
					}
				}
				if (responseCode==-1 && n >= 3) {
					Message message =actHandler.obtainMessage(0, "请求超时，请稍后再试");
					actHandler.sendMessage(message);
				}
				
				//去除加载动画
				p_dialog.dismiss();
			}
	    }.start();
    }
    
    /**
     * 取消参加活动或删除活动，根据是否为活动的创建者判定是删除还是退出
     * @param v
     */
	public void CancelAttendActivty(View v)
    {
    	// Leave and cancel both require a logged-in user. Otherwise the same
    	// CommonMethod.ShowDialog path is used as for joining.
    	if(((MyApp)getApplication()).getLoginUser().getUserId()>0)
    	{
    		if(createActionUserId==((MyApp)getApplication()).getLoginUser().getUserId())//创建该活动的用户取消活动
        	{
        		// The creator is switched to the deletion form: the detail, total and extension
        		// sections are hidden and deleteLayout asks for a reason.
        		findViewById(R.act_detail_info.detailLayout).setVisibility(View.GONE);
        		findViewById(R.act_detail_info.totalLayout).setVisibility(View.GONE);
        		findViewById(R.act_detail_info.actExtLayout).setVisibility(View.GONE);
        		findViewById(R.act_detail_info.deleteLayout).setVisibility(View.VISIBLE);
        		
        		// The button stays disabled while the reason is being entered; CancelDeleteAct
        		// turns it back on.
        		btnCancelAct.setEnabled(false);//填写取消原因期间禁用该按键
        	}
        	else//非活动创建用户
        	{
        		//“不想参加”按钮：以app_status=2提交
        		if(getIntent().getIntExtra("appType", 0)==1 && btnAppAct.isEnabled())
        		{
        			// Same test as InitView's 不想参加 case. The decline is sent as app_status 2, and
        			// a success closes the page in ActivityHandler.
        			ApplyAttendActivity(2);
        		}
        		else
        		{
        			new AlertDialog.Builder(this)
                .setMessage("确定要退出活动吗?")
                .setPositiveButton("确定",new DialogInterface.OnClickListener()
                {
                	//退出活动
    				@Override
    				public void onClick(DialogInterface dialog, int arg1) {
    					dialog.dismiss();
    					//创建ProgressDialog对象    
    				    final ProgressDialog p_dialog = ProgressDialog.show(ActivityDetailInfo.this, "", "正在提交退出活动申请...");    
    				    p_dialog.show(); 
    				    // Created in onClick, on the main thread, before the worker starts,
    				    // because cancelAppActivity posts only to actHandler.
    				    actHandler=new ActivityHandler(Looper.myLooper(), ActivityDetailInfo.this);
    					new Thread()
    				    {
    						public void run()
    						{
    							cancelAppActivity();
    							//去除加载动画
    							p_dialog.dismiss();
    						}
    				    }.start();
    				}
                }).setNegativeButton("取消", null).show();//显示对话框
        		}
        	}
    	}
    	else
    	{
    		CommonMethod cm = new CommonMethod();
        	cm.ShowDialog(this, getLayoutInflater(), this);
    	}
    }
    
    /**
     * 申请退出活动
     */
    private void cancelAppActivity() {
		
		// Runs on the caller's thread, a worker here, and sends handler=delete for the current
		// user. A reply containing "success" posts what 1; any other 200 reply posts what 0.
		// Retries follow the same -1 rule as the other requests.
		int n = 0;
		int responseCode=-1;
		BaseUrl bu = new BaseUrl();
		while (responseCode==-1 && n < 3) {
			try {
				URL url = new URL(bu.baseUrlStr+ "CreateActivityServlet?actId="+actId
										+ "&userId="+((MyApp)getApplication()).getLoginUser().getUserId()
										+"&handler=delete");
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				n++;
				responseCode = connection.getResponseCode();
				if (responseCode == 200) {
					InputStream is = connection.getInputStream();
					// A 1024-byte buffer is enough for the short status word checked below; trim()
					// drops the unused NUL bytes.
					byte[] b = new byte[1024];
					is.read(b);
					is.close();

					String data = new String(b, "utf-8").trim();
					//退出活动成功
					if (data.length() > 0 && data.contains("success")) 
					{
						Message message =actHandler.obtainMessage(1, "");
						actHandler.sendMessage(message);
					}
					else//退出活动失败
					{
						Message message =actHandler.obtainMessage(0, "申请参加请求失败，请再试一次");
						actHandler.sendMessage(message);
					}
				}
			} catch (MalformedURLException e) {
				Message message =actHandler.obtainMessage(0, "网络地址不正确,请检查网络链接是否可用");
				actHandler.sendMessage(message);
				break;
			} catch (IOException e) {
				Message message =actHandler.obtainMessage(0, "提交退出活动申请数据失败,请检查网络链接是否可用");
				actHandler.sendMessage(message);
				break;
			}
		}
		
		if (responseCode==-1 && n >= 3) {
			Message message =actHandler.obtainMessage(0, "请求超时，请稍后再试");
			actHandler.sendMessage(message);
		}
	}
    
    /**
     * 删除活动时，确认删除活动按键
     * @param v
     */
    public void ConfirmDeleteAct(View v)
    {
    	final EditText etCancelActReason=(EditText)findViewById(R.act_detail_info.etCancelActReason);
    	// The reason must be 1 to 140 characters long. For example, 0 or 141 characters is refused
    	// with a toast and nothing is sent.
    	if(etCancelActReason.getText().toString().length()<=0)
		{
			Toast.makeText(this, "取消活动原因必须填写", Toast.LENGTH_SHORT).show();
		}
		else if(etCancelActReason.getText().toString().length()>140)
		{
			Toast.makeText(this, "取消活动原因不能超过140个字符", Toast.LENGTH_SHORT).show();
		}
		else
		{
			final ProgressDialog dialog = ProgressDialog.show(this, "", "正在删除活动相关数据...");
        	dialog.show();
        	myhandler=new MyHandler(Looper.myLooper(), ActivityDetailInfo.this);
    		new Thread()
    		{
    			public void run()
    			{
    				int n = 0;
    				int responseCode=-1;
    				//活动号、用户号与取消原因的组合
    				final String dataStr=actId+"&"+((MyApp)getApplication()).getLoginUser().getUserId()+"&"+etCancelActReason.getText().toString().replace("'", "’").replace("&", "");
    				// The body built above is "actId&userId&reason". In the reason, apostrophes
    				// become ’ and every "&" is dropped, so the reason cannot split into extra
    				// fields.
    				BaseUrl bu = new BaseUrl();
    				while (responseCode==-1 && n < 3) {
    					try {
    						URL url = new URL(bu.baseUrlStr+ "DeleteActivityServlet");
    						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    						// Output is enabled so dataStr is sent as the request body, and it is
    						// written before the status code is read.
    						connection.setDoOutput(true);
    						connection.setDoInput(true);
    						connection.connect();
    						n++;
    						
    						OutputStream os = connection.getOutputStream();
    		    			os.write(dataStr.getBytes("utf-8"));
    		    			os.flush();
    		    			os.close();
    		    			  
    						responseCode = connection.getResponseCode();
    						if (responseCode == 200) {
    							InputStream is = connection.getInputStream();
    							byte[] b = new byte[1024];
    							is.read(b);
    							is.close();
    							
    							String data = new String(b, "utf-8").trim();
    							if (data.contains("{") && data.contains("}")) {
    								data = data.substring(data.indexOf("{") + 1,
    										data.indexOf("}"));
    							}
    							else
    							{
    								data = data.replace("{", "").replace("}", "");
    							}
    							// A non-empty reply counts only if it contains "success". In that
    							// case MyApp.actionIndex is set from the "index" extra (-1 if
    							// absent), 活动已取消 is posted and the page closes. An empty reply
    							// posts the failure text, and a non-empty reply without "success"
    							// posts nothing.
    							if(data.length()>0)
    							{
    								if (data.contains("success")) 
        							{
        								MyApp myApp = (MyApp) getApplication();
        								myApp.actionIndex = getIntent().getIntExtra("index",-1);
        								Message message =myhandler.obtainMessage(0, "活动已取消");
        								myhandler.sendMessage(message);
        								
        								ActivityDetailInfo.this.finish();
        							}
    							}
    							else//取消活动失败
    							{
    								Message message =myhandler.obtainMessage(0, "取消活动请求失败，请再试一次");
    								myhandler.sendMessage(message);
    							}
    						}
    					} catch (MalformedURLException e) {
    						Message message =myhandler.obtainMessage(0, "网络链接地址不正确，请检查网络链接是否可用");
    						myhandler.sendMessage(message);
    						break;
    					} catch (IOException e) {
    						Message message =myhandler.obtainMessage(0, "读取活动相册数据失败，请检查网络链接是否可用");
    						myhandler.sendMessage(message);
    						break;
    					}
    				}
    				if (responseCode==-1 && n >= 3) {
    					Message message =myhandler.obtainMessage(0, "请求超时，请稍后再试");
    					myhandler.sendMessage(message);
    				}
    				//去除加载动画
    				dialog.dismiss();
    			}
    		}.start();
		}
    }
    
    /**
     * 取消删除活动，继续显示本页面
     * @param v
     */
    public void CancelDeleteAct(View v)
    {
    	((EditText)findViewById(R.act_detail_info.etCancelActReason)).setText("");
    	// Undoes what CancelAttendActivty did for the creator: the reason is cleared and the
    	// normal sections are shown again.
    	findViewById(R.act_detail_info.totalLayout).setVisibility(View.VISIBLE);
		findViewById(R.act_detail_info.detailLayout).setVisibility(View.VISIBLE);
		findViewById(R.act_detail_info.deleteLayout).setVisibility(View.GONE);
		findViewById(R.act_detail_info.actExtLayout).setVisibility(View.VISIBLE);
		
		btnCancelAct.setEnabled(true);
    }
    
    /**
     * 邀请好友参加活动按键
     * @param v
     */
    public void InvisitedFriend(View v)
    {
    	// Only a logged-in user can invite. The friend list is loaded here, and the invitations
    	// themselves are sent later from onRestart.
    	if(((MyApp)getApplication()).getLoginUser().getUserId()>0)
    	{
    		final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载好友数据...");
        	dialog.show();
        	myhandler=new MyHandler(Looper.myLooper(), ActivityDetailInfo.this);
    		new Thread()
    		{
    			public void run()
    			{
    				int n = 0;
    				int responseCode=-1;
    				BaseUrl bu = new BaseUrl();
    				while (responseCode==-1 && n < 3) {
    					try {
    					// The URL carries the activity and the current user, so the reply is that
    					// user's friends for this activity.
    					URL url = new URL(bu.baseUrlStr+"InvisFriendAttActServlet?actId="
    										+ actId+"&userId="+((MyApp)getApplication()).getLoginUser().getUserId());
    					HttpURLConnection connection = (HttpURLConnection) url
    									.openConnection();
    					connection.setDoInput(true);
    					connection.connect();
						n++;
						responseCode = connection.getResponseCode();
						if (responseCode == 200) 
						{
							InputStream is = connection.getInputStream();
							byte[] b = new byte[10240];
							is.read(b);
							is.close();

							String data = new String(b, "utf-8").trim();
							//处理返回的数据
							if (data.contains("{") && data.contains("}")) {
								data = data.substring(data.indexOf("{") + 1,
										data.indexOf("}"));
							}
							else
							{
								data = data.replace("{", "").replace("}", "");
							}
							//有关联的好友时打开邀请页面
							if(data.length()>0)
			    			{
		    					Intent intent=new Intent(ActivityDetailInfo.this,InVisitedFriend.class);
			     				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			     				intent.putExtra("friendData", data);
			     				intent.putExtra("invisit_type", 1);
			     				startActivity(intent);
			     				
			     				//去除加载动画
			    				dialog.dismiss();
			    			}
			    			else//没有关联的好友，无法邀请
			    			{
			    				Message message =myhandler.obtainMessage(0, "加载好友信息失败，请再试一次");
				     			myhandler.sendMessage(message);
			    			}
		    			}
    					} catch (MalformedURLException e) {
							Message message =myhandler.obtainMessage(0, "加载好友信息发生异常，请检查网络链接是否可用");
			     			myhandler.sendMessage(message);
			     			break;
    					} catch (IOException e) {
    						Message message =myhandler.obtainMessage(0, "加载好友信息发生异常，请检查网络链接是否可用");
			     			myhandler.sendMessage(message);
			     			break;
    					}
    				}
    				if (responseCode==-1 && n >= 3) {
    					Message message =myhandler.obtainMessage(0, "请求超时，请稍后再试");
    					myhandler.sendMessage(message);
    				}
    				//去除加载动画
    				dialog.dismiss();
    		}
    	}.start();
    	}
    	else
    	{
    		CommonMethod cm = new CommonMethod();
        	cm.ShowDialog(this, getLayoutInflater(), this);
    	}
    }
    
    /**
     * 邀请好友参加活动
     */
    private void InvisitedFriendActivity()
    {
    	// Called from onRestart's worker. It sends MyApp.selectIds as the friends parameter and
    	// posts through whatever MyHandler the last click created. Only a reply containing
    	// "success" posts the confirmation and clears selectIds, so a later restart does not send
    	// them again; an empty reply posts the failure text.
    	int n=0;
    	int responseCode=-1;
    	BaseUrl bu = new BaseUrl();
    	while (responseCode==-1 && n < 3) {
    		try {
				URL url = new URL(bu.baseUrlStr+"CreateActivityServlet?actId="+actId+"&friends="+((MyApp)getApplication()).selectIds+"&handler=invisited&userId="+((MyApp)getApplication()).getLoginUser().getUserId());
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				n++;
				responseCode = connection.getResponseCode();
				//请求成功
				if (responseCode == 200) {

					InputStream is = connection.getInputStream();
					byte[] b = new byte[1024];
					is.read(b);
					is.close();

					String data = new String(b, "utf-8").trim();
					if(data.length()>0)
					{
						if (data.contains("success")) 
						{
							Message message =myhandler.obtainMessage(0, "已经向选择的好友发送了邀请请求");
				     		myhandler.sendMessage(message);
				     		
				     		((MyApp)getApplication()).selectIds="";//重置所选的好友信息
						}
					}
					else
					{
						Message message =myhandler.obtainMessage(0, "向选择的好友发送了邀请请求失败，请再试一次");
						myhandler.sendMessage(message);
					}
				}
			} catch (MalformedURLException e) {
				Message message =myhandler.obtainMessage(0, "向服务器发送请求失败，请检查网络设置是否正确");
     			myhandler.sendMessage(message);
     			break;
			} catch (IOException e) {
				Message message =myhandler.obtainMessage(0, "向服务器发送请求失败，请检查网络设置是否正确");
     			myhandler.sendMessage(message);
     			break;
			}
    	}
    	if (responseCode==-1 && n >= 3) {
			Message message =myhandler.obtainMessage(0, "请求超时，请稍后再试");
			myhandler.sendMessage(message);
		}
    }
    
    /**
     * 返回按键
     * @param v
     */
    public void GoBackToActList(View v)
    {
    	// Only appStatus 0, an invitation that has not been joined or declined on this page,
    	// triggers the prompt. Every other value closes the page at once.
    	if(appStatus==0)//离开本页面时，提示是否忽略邀请
    	{
    		new AlertDialog.Builder(this)
	        .setTitle("邀请提示")
	        .setMessage("确定忽略此邀请活动吗?")
	        .setPositiveButton("确定",new DialogInterface.OnClickListener()
	        {
	    		@Override
				public void onClick(DialogInterface arg0, int arg1) 
	    		{
					//初始状态不为1时，以app_status=3提交忽略
	        		if(!orgiAppStatus.equals("1"))
	        		{
	        			// Unless the initial status was "1", app_status 3 is sent, and then the
	        			// page closes straight away. The request thread keeps running after
	        			// finish.
	        			ApplyAttendActivity(3);
	        		}
	        		ActivityDetailInfo.this.finish();
				}
		     }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				// Cancelling the prompt does nothing, so the user stays on the page.
				@Override
				public void onClick(DialogInterface arg0, int arg1) 
				{
					
				}
			}).show();//显示对话框
    	}
    	else
    	{
    		ActivityDetailInfo.this.finish();
    	}
    }
    
    /**
     * 点击显示活动相册
     * @param v
     */
    public void LoadActPhotoAlbum(View v)
    {
    	final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载活动相册数据...");
    	dialog.show();
    	myhandler=new MyHandler(Looper.myLooper(), ActivityDetailInfo.this);
    	new Thread()
    	{
    		public void run()
    		{
    			int n = 0;
    			int responseCode=-1;
    			BaseUrl bu = new BaseUrl();
    			while (responseCode==-1 && n < 3) {
    				try {
    					// The album is fetched for the activity id alone, with no user id.
    					URL url = new URL(bu.baseUrlStr+"ActionPhotoAlbumServlet?actionId="+actId);
    					HttpURLConnection connection = (HttpURLConnection) url
    									.openConnection();
    					connection.setDoInput(true);
    					connection.connect();
    					n++;
    					responseCode = connection.getResponseCode();
    					if (responseCode == 200) {
    						InputStream is = connection.getInputStream();
    						byte[] b = new byte[10240];
    						is.read(b);
    						is.close();

							String data = new String(b, "utf-8").trim();
							if (data.contains("{") && data.contains("}")) {
								data = data.substring(data.indexOf("{") + 1,
										data.indexOf("}"));
							}
							else
							{
								data = data.replace("{", "").replace("}", "");
							}
							
							// Non-empty data opens the gallery. With no photos, a user who still
							// sees an enabled join button only gets a toast. Anyone else gets a
							// toast and an empty gallery, so they can upload.
							if(data.length()>0)
							{
								LoadGallery(data);
							}
							else//没有活动相册
							{
								//没有参加活动
							    if(btnAppAct.isEnabled() && btnAppAct.getVisibility()!=View.GONE)
								{
									Message message =myhandler.obtainMessage(0, "活动尚未上传照片,参加活动后可以上传活动图片");
					     			myhandler.sendMessage(message);
								}
								else//已参加活动
								{
									Message message =myhandler.obtainMessage(0, "活动尚未上传照片，你已经参加活动，可立即上传活动图片");
					     			myhandler.sendMessage(message);
					     			
					     			LoadGallery(data);
								}
							}
						}
					} catch (MalformedURLException e) {
						Message message =myhandler.obtainMessage(0, "向服务器发送请求失败，请检查网络设置是否正确");
		     			myhandler.sendMessage(message);
		     			break;
					} catch (IOException e) {
						Message message =myhandler.obtainMessage(0, "向服务器发送请求失败，请检查网络设置是否正确");
		     			myhandler.sendMessage(message);
		     			break;
					}
    			}
    			if (responseCode==-1 && n >= 3) {
					Message message =myhandler.obtainMessage(0, "请求超时，请稍后再试");
					myhandler.sendMessage(message);
				}
				//去除加载动画
				dialog.dismiss();
    		}
    	}.start();
    }

	/**
	 * 加载活动相册
	 * @param dataStr
	 */
	private void LoadGallery(String dataStr)
	{
		// Items are separated by ";" and each one is "id&name&date". For example,
		// "5&a.jpg&d1;6&b.jpg&d2" builds photoIds "5&6&", and split turns that into ["5","6"]
		// because it drops the trailing empty piece. Items with fewer than three fields are
		// skipped. Empty input leaves each array holding one empty string.
		String[] items=dataStr.split(";");
		String photoIds="";
		String photoNames="";
		String photoDates="";
		for(String item:items)
		{
			String[] values=item.split("&");
			if(values.length>=3)
			{
				photoIds+=values[0]+"&";
				photoNames+=values[1]+"&";
				photoDates+=values[2]+"&";
			}
		}
		Intent intent=new Intent(this,ActGallery.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// attended is 0 while the join button is visible and enabled, otherwise 1. This is the
		// same test LoadActPhotoAlbum uses to pick its message.
		if(btnAppAct.isEnabled() && btnAppAct.getVisibility()!=View.GONE)
		{
			intent.putExtra("attended", 0);
		}
		else
		{
			intent.putExtra("attended", 1);
		}
		intent.putExtra("photoIds", photoIds.split("&"));
		intent.putExtra("photoNames", photoNames.split("&"));
		intent.putExtra("photoDates", photoDates.split("&"));
		intent.putExtra("actId", actId);
		startActivity(intent);
	}
	
	/**
	 * 加载活动创建者用户资料
	 * @param v
	 */
	public void LoadCreaterUserInfo(View v)
	{
		final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载活动创建者的用户资料");
		dialog.show();
		// Created before the worker starts, because the handler is passed to
		// CommonMethod.LoadUserInfo together with the creator id saved in InitView.
		myhandler=new MyHandler(Looper.myLooper(), ActivityDetailInfo.this);
		new Thread()
		{
			public void run()
			{
				CommonMethod cm = new CommonMethod();
				cm.LoadUserInfo(myhandler, ActivityDetailInfo.this, createActionUserId, getApplication());
				//去除加载动画
				dialog.dismiss();
			}
		}.start();
	}
	
	/**
	 * 热点签到处理
	 */
	public void SignIn(View v)
	{
		if(((MyApp)getApplication()).getLoginUser().getUserId()>0)
    	{
			final ProgressDialog dialog = ProgressDialog.show(this, "", "正在进入签到页面...");
			dialog.show();
			// Waits one second on the worker, then opens SignInAddrsssList. The activity id is
			// re-read as the first field of ActDetailStr, the same value as actId.
			new Thread() {
				public void run() {
					try {
						// 延时1秒后进入签到页面
						sleep(1000);
						Intent intent=new Intent(ActivityDetailInfo.this,SignInAddrsssList.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("actionId", getIntent().getStringExtra("ActDetailStr").split("&")[0]);
						startActivity(intent);
					} catch (InterruptedException e) {
						// On interrupt the dialog is dismissed here, and again after the catch, so
						// the dialog closes on both paths.
						dialog.dismiss();
					}
					dialog.dismiss();
				}
			}.start();
    	}
    	else
    	{
    		CommonMethod cm = new CommonMethod();
        	cm.ShowDialog(this, getLayoutInflater(), this);
    	}
	}
	
	/**
	 * 活动创建者点击查看活动报名用户
	 * @param v
	 */
	public void GetActApplyUsersInfo(View v)
	{
		final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载报名用户的资料...");
		dialog.show();
		myhandler=new MyHandler(Looper.myLooper(), ActivityDetailInfo.this);
		new Thread()
		{
			public void run()
			{
				int n = 0;
				int responseCode = -1;
				BaseUrl bu = new BaseUrl();
				while (responseCode==-1 && n < 3) {
					try {
						// Asks for the first page (pageIndex 0) of the applicant list through the
						// queryApplyUser handler.
						URL url = new URL(bu.baseUrlStr
								+ "CreateActivityServlet?actId=" + actId
								+"&handler=queryApplyUser&pageIndex=0");
						HttpURLConnection connection = (HttpURLConnection) url
								.openConnection();
						connection.setDoInput(true);
						connection.connect();
						n++;
						responseCode = connection.getResponseCode();
						if (responseCode == 200) {
							InputStream is = connection.getInputStream();
							byte[] b = new byte[10240];
							is.read(b);
							is.close();
							
							String data = new String(b, "utf-8").trim();
							if (data.contains("{") && data.contains("}")) {
								data = data.substring(data.indexOf("{") + 1,
										data.indexOf("}"));
							} else {
								data = data.replace("{", "").replace("}", "");
							}
							// QueryUser is opened even when the trimmed data is empty, unlike the
							// sign-in list below, which checks first.
							Intent intent=new Intent(ActivityDetailInfo.this,QueryUser.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("data", data);
							intent.putExtra("actID", actId);
							startActivity(intent);
						}
					} catch (MalformedURLException e) {
						Message message =myhandler.obtainMessage(0, "网络链接地址不正确，请检查网络链接是否可用");
						myhandler.sendMessage(message);
						break;
					} catch (IOException e) {
						Message message =myhandler.obtainMessage(0, "读取活动报名用户数据失败，请检查网络链接是否可用");
						myhandler.sendMessage(message);
						break;
					}
				}
				if (responseCode==-1 && n >= 3) {
					Message message =myhandler.obtainMessage(0, "请求超时，请稍后再试");
					myhandler.sendMessage(message);
				}
				//去除加载动画
				dialog.dismiss();
			}
		}.start();
	}
	
	/**
	 * 活动创建者点击查看活动签到用户
	 * @param v
	 */
	public void GetActSignInUsersInfo(View v)
	{
		final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载所有签到用户的资料...");
		dialog.show();
		myhandler=new MyHandler(Looper.myLooper(), ActivityDetailInfo.this);
		new Thread()
		{
			public void run()
			{
				int n = 0;
				int responseCode = -1;
				BaseUrl bu = new BaseUrl();
				while (responseCode==-1 && n < 3) {
					try {
						URL url = new URL(bu.baseUrlStr
								+ "CreateActivityServlet?actId=" + actId
								+"&handler=querySignInUser&pageIndex=0");
						HttpURLConnection connection = (HttpURLConnection) url
								.openConnection();
						connection.setDoInput(true);
						connection.connect();
						n++;
						responseCode = connection.getResponseCode();
						if (responseCode == 200) {
							InputStream is = connection.getInputStream();
							byte[] b = new byte[10240];
							is.read(b);
							is.close();
							
							String data = new String(b, "utf-8").trim();
							if (data.contains("{") && data.contains("}")) {
								data = data.substring(data.indexOf("{") + 1,
										data.indexOf("}"));
							} else {
								data = data.replace("{", "").replace("}", "");
							}
							// An empty list posts a toast instead of opening SignInUser.
							if(data.trim().length()>0)
							{
								Intent intent=new Intent(ActivityDetailInfo.this,SignInUser.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("data", data);
								intent.putExtra("actID", actId);
								startActivity(intent);
							}
							else//还没有用户在活动中签到过
							{
								Message message =myhandler.obtainMessage(0, "暂时还没有用户在活动中签到过");
								myhandler.sendMessage(message);
							}
						}
					} catch (MalformedURLException e) {
						Message message =myhandler.obtainMessage(0, "网络链接地址不正确，请检查网络链接是否可用");
						myhandler.sendMessage(message);
						break;
					} catch (IOException e) {
						Message message =myhandler.obtainMessage(0, "读取活动签到用户数据失败，请检查网络链接是否可用");
						myhandler.sendMessage(message);
						break;
					}
				}
				if (responseCode==-1 && n >= 3) {
					Message message =myhandler.obtainMessage(0, "请求超时，请稍后再试");
					myhandler.sendMessage(message);
				}
				//去除加载动画
				dialog.dismiss();
			}
		}.start();
	}
	
	/**
     * 更新活动消息状态
     */
    public void updateActMsgState()
    {
    	// A GET to LeaveMessageServlet with handle=updateActMsgState for this activity and user.
    	// No response body is read, no toast is posted, and any exception silently ends the loop.
    	// It runs on the worker started in onCreate.
    	int n = 0;
		int responseCode=-1;
		BaseUrl bu = new BaseUrl();
		while (responseCode==-1 && n < 3) {
			try {
				URL url = new URL(bu.baseUrlStr+ "LeaveMessageServlet?handle=updateActMsgState&actId="
										+ actId +"&userId="+((MyApp)getApplication()).getLoginUser().getUserId());
    			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    			connection.connect();
    			n++;
    			responseCode = connection.getResponseCode();
    		}
			catch (MalformedURLException e) {
				break;
			} catch (IOException e) {
				break;
			}
    	}
    }
    
    //创建Menu菜单
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Item 1 appears only for a logged-in user. Ids 1 to 4 are the values
    	// onOptionsItemSelected switches on.
    	if(((MyApp)getApplication()).getLoginUser().getUserId()>0)
    	{
    		menu.add(0, 1, 0, "个人资料").setIcon(getResources().getDrawable(R.drawable.own)); 
    	}
    	menu.add(0, 2, 0, "系统设置").setIcon(getResources().getDrawable(R.drawable.system_set));
    	menu.add(0, 3, 0, "切换账号").setIcon(getResources().getDrawable(R.drawable.switch_user_login));
    	menu.add(0, 4, 0, "退出程序").setIcon(getResources().getDrawable(R.drawable.exit_system));
    	return super.onCreateOptionsMenu(menu);
    }

    //菜单事件处理方法
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
			// Clears MyApp's viewUser before opening PersonPage. The page is started from a worker
			// thread, which also dismisses the dialog.
			case 1:
				((MyApp)getApplication()).setViewUser(null);
				final ProgressDialog dialog = ProgressDialog.show(this, "", "正在加载个人资料...");
				dialog.show();
				new Thread()
				{
					public void run()
					{
						startActivity(new Intent(ActivityDetailInfo.this, PersonPage.class));
						dialog.dismiss();
					}
				}.start();
				break;
		    case 2:
		    	final ProgressDialog s_dialog = ProgressDialog.show(this, "", "正在进入系统设置页面...");
		    	s_dialog.show();
		    	new Thread()
				{
					public void run()
					{
						startActivity(new Intent(ActivityDetailInfo.this, SystemSetManager.class));
						s_dialog.dismiss();
					}
				}.start();
		    	break;
		    case 3:
		    	final ProgressDialog p_dialog = ProgressDialog.show(this, "", "正在切换账号重新登录...");
		    	p_dialog.show();
		    	new Thread()
				{
					public void run()
					{
		    	// Login is opened first, and only then are ApplicationManager.RemoveListener and
		    	// ExitSystem called.
		    	startActivity(new Intent(ActivityDetailInfo.this, Login.class));
    			ApplicationManager.RemoveListener();
    			ApplicationManager.ExitSystem();
    			p_dialog.dismiss();
				}
		}.start();
		break;
    case 4:
    	//退出程序
			new AlertDialog.Builder(this)
		      .setTitle("退出提示")
		      .setMessage("确定要退出应用程序?")
		      .setPositiveButton("退出程序",new DialogInterface.OnClickListener()
		       {
				@Override
				public void onClick(DialogInterface arg0, int arg1) 
				{
					// If either exit call throws, this page is at least closed.
					try
					{
		    			ApplicationManager.RemoveListener();
		    			
		    			ApplicationManager.ExitSystem();
					}
					catch(Exception e2)
					{
						finish();
					}
				}
		    }).setNegativeButton("继续使用", null).show();//显示对话框
			break;
    }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}
    
    @Override
   	protected void onResume() {
   		super.onResume();
   	}
	
	@Override
    public void onRestart() {
		//已选择好友时，发送活动邀请
    		if(((MyApp)getApplication()).selectIds.length()>0)
        	{
        		new Thread()
    			{
        			public void run()
        			{
        				InvisitedFriendActivity();//邀请好友参加活动
        			}
        		}.start();
        	}
  
    	//判断点击“热点签到”后，用户是否已完成签到
    	if(((MyApp)getApplication()).actionIndex==1)
    	{
    		// actionIndex 1 is taken as a finished sign-in: the button is disabled and relabelled,
    		// and the field is reset to -1 so this happens only once. ConfirmDeleteAct writes the
    		// same field from the "index" extra.
    		btnSignIn.setEnabled(false);
    		btnSignIn.setText("已签到");
    		((MyApp)getApplication()).actionIndex=-1;
    	}
		super.onRestart();
    }
	
	@Override
   	public void onDestroy() {
		
   		super.onDestroy();
      	}
	
	/**
	 * Runs on the looper given at construction, the main one here, so it may change views. what 0
	 * shows obj as a toast. what 1 handles a successful leave. what 2 handles the apply or decline
	 * reply packed as "reply&status".
	 */
	public class ActivityHandler extends Handler
    {
    	private Context context;
    	public ActivityHandler(Looper looper,Context context)
		{
			super(looper);
			this.context=context;
		}
    	@Override
		public void handleMessage(Message message)
		{
    		//提交活动申请请求结果
			if(message!=null)
			{
				if(message.what==0)
				{
				  	String messageStr=message.obj.toString();
			     	Toast.makeText(context, messageStr, Toast.LENGTH_SHORT).show();
				}
				else if(message.what==1)//退出活动成功
				{
					//更新报名人数
					try
					{
						// The count never drops below zero. For example, 1 becomes 0 and the label
						// shows 没人报名.
						if(appAmount>=1)
						{
							appAmount--;
						}
						if(appAmount>0)
						{
							tvAppInfo.setText(Html.fromHtml("<u>"+appAmount+"人报名</u>"));
						}
						else
						{
							tvAppInfo.setText("没人报名");
						}
					}	
					catch(Exception e)
					{
						tvAppInfo.setText("暂时未能统计");
					}
					
	    			//更新报名按键显示内容
	    			btnAppAct.setEnabled(true);
	    			btnAppAct.setText("我要参加");
	    			// The buttons return to the not-joined state, the same as InitView sets up
	    			// when field 17 is "0".
	    			btnAppAct.setVisibility(View.VISIBLE);
	    			btnCancelAct.setVisibility(View.GONE);
				}
				else if(message.what==2)
				{
					String messageStr=message.obj.toString();
					String data=messageStr.split("&")[0];
					// The status is the last value added by ApplyAttendActivity, so "success&1"
					// gives data "success" and status 1.
					int app_status=Integer.parseInt(messageStr.split("&")[1]);
					if (data.length()>0)
					{
		    			if(data.contains("success"))//报名成功
		    			{
		    				if(app_status==1)
		    				{
		    					//更新报名人数并提示
		    					try
		    					{
		    						// A successful join raises the count, turns the join button
		    						// into leave, and sets appStatus 1 so that leaving no longer
		    						// prompts.
		    						appAmount++;
		    						tvAppInfo.setText(Html.fromHtml("<u>"+appAmount+"人报名</u>"));
		    					}	
		    					catch(Exception e)
		    					{
		    						tvAppInfo.setText("暂时未能统计");
		    					}
		    					
		    					//更新报名按键显示内容
				    			btnAppAct.setEnabled(false);
				    			btnAppAct.setText("你已报名");
				    			btnAppAct.setVisibility(View.GONE);
				    			btnCancelAct.setVisibility(View.VISIBLE);
				    			
				    			//成功参加活动
				    			appStatus=1;
				    			
		    		     		Toast.makeText(ActivityDetailInfo.this, "已经成功报名!", Toast.LENGTH_SHORT).show();
		    				}
		    				else if(app_status==2)//成功退出活动
		    				{
		    					// A successful decline closes the page. A success with status 3
		    					// falls through both branches and does nothing here.
		    					appStatus=2;
		    					ActivityDetailInfo.this.finish();
		    				}
		    			}
		    			else if(data.contains("exceed"))//名额已满
		    			{
		    				//报名人数更新
		    				try
		    				{
		    					// Full: the count is redrawn unchanged and the join button is
		    					// disabled with 名额已满.
		    					tvAppInfo.setText(Html.fromHtml("<u>"+appAmount+"人报名</u>"));
		    				}
		    				catch(Exception e)
		    				{
		    					tvAppInfo.setText("暂时未能统计");
		    				}
		    				//报名按键显示内容
			    			btnAppAct.setEnabled(false);
			    			btnAppAct.setText("名额已满");
		    				
			     			Toast.makeText(ActivityDetailInfo.this, "活动参加名额已满，请返回活动列表重新选择活动", Toast.LENGTH_SHORT).show();
		    			}
		    			else if(data.contains("busy"))
		    			{
		    				// busy means the user already has another activity at this time.
		    				Toast.makeText(ActivityDetailInfo.this, "当前活动时间段内已经安排有其它活动，请重新选择个人活动时间安排", Toast.LENGTH_LONG).show();
		    			}
					}
					else
					{
						// An empty reply is shown as a failed request.
						Toast.makeText(ActivityDetailInfo.this, "申请参加请求失败，请再试一次", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
    }
    
    /**
     * Shows the text of every message as a toast, whatever its what code. Every sender in this
     * class posts a String as obj.
     */
    public class MyHandler extends Handler
    {
    	private Context context;
    	public MyHandler(Looper looper,Context context)
		{
			super(looper);
			this.context=context;
		}
    	@Override
		public void handleMessage(Message message)
		{
    		if(message!=null)
    		{
    			String msg=message.obj.toString();
    			if(msg!=null)
    			{
    				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    			}
    		}
    	}
    }
}
