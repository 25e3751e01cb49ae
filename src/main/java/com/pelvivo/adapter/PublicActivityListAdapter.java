/*
 * Lists public activities as rows with an icon, fee badge, state button, title, date and address,
 * and opens a detail screen when the state button is clicked. A click shows a progress dialog,
 * makes a MyHandler on the clicking thread's looper and starts a worker thread running
 * LoadActivityDetailInfo. That method asks CreateActivityServlet for the activity up to three
 * times, takes the text inside the first braces of the reply, and starts ActivityDetailInfo with
 * the row's "origiData" and the reply joined by "&". Failures are posted as text to myHandler, and
 * the dialog is dismissed once the worker returns.
 */
package com.pelvivo.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.configer.BaseUrl;
import com.pelvivo.tool.CommonMethod;
import com.pelvivo.tool.MyHandler;
import com.pelvivo.view.ActivityDetailInfo;
import com.pelvivo.view.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PublicActivityListAdapter extends BaseAdapter
{
    /**
     * Sent as userId in the detail query.
     */
    private int loginUserId = 0;
	private Context context;
	private LayoutInflater layoutInflater;
	private List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
	/**
	 * Replaced on each click; LoadActivityDetailInfo posts only to the latest one, and it is null
	 * until some row has been clicked.
	 */
	private MyHandler myHandler;
	
	/**
	 * Passed unchanged to the detail screen as the "appType" extra.
	 */
	private int appType = 1;
	
	public PublicActivityListAdapter(Context c,LayoutInflater inflater,List<Map<String,Object>> p_list,int userId,int app_type)
	{
		context = c;
		layoutInflater = inflater;
		list = p_list;
		loginUserId = userId;
		appType = app_type;
	}
	
	public int getAppType()
	{
		return appType;
	}
	@Override
	public int getCount() 
	{
		return list.size();
	}

	@Override
	public Object getItem(int index) 
	{
		return list.get(index);
	}

	@Override
	public long getItemId(int index) 
	{
		return index;
	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}
	@Override
	public View getView(final int index, View view, ViewGroup viewGroup) 
	{
		try
		{
			final Map<String,Object> map = list.get(index);
			if(view==null)
				view = layoutInflater.inflate(R.layout.public_act_item,null);
			((ImageView)view.findViewById(R.public_act_item.ivItem)).setImageBitmap((Bitmap)map.get("image"));//显示图标
			
			//显示费用类型标识，未知类型显示免费的图标
			int feeTypeIndex = Integer.parseInt(map.get("feeType").toString());
			// A "feeType" that is not a number throws in parseInt and goes to the toast; "2" gives
			// the aa badge, while 5 or -1 gives free.
			int feeIndicateResId = R.drawable.free;
			switch(feeTypeIndex)
			{
			case 0:
				feeIndicateResId = R.drawable.free;
				break;
			case 1:
				feeIndicateResId = R.drawable.female_free;
				break;
			case 2:
				feeIndicateResId = R.drawable.aa;				
				break;
			default:
				feeIndicateResId = R.drawable.free;
				break;
			}
			((ImageView)view.findViewById(R.public_act_item.ivFeeType)).setImageResource(feeIndicateResId);//显示费用类型标识
			
			Button btnActState = (Button)view.findViewById(R.public_act_item.btnActState);
			// Only these three exact strings change the background; any other state text keeps
			// whatever background the reused button had.
			String actState = map.get("actState").toString();
			if(actState.equals("未开始"))
			{
				btnActState.setBackgroundResource(R.drawable.have);
			}
			else if(actState.equals("已举行"))
			{
				btnActState.setBackgroundResource(R.drawable.haved);
			}
			else if(actState.equals("进行中"))
			{
				btnActState.setBackgroundResource(R.drawable.having);
			}
			btnActState.setText(actState);
			((TextView)view.findViewById(R.public_act_item.tvActTitle)).setText(map.get("title").toString());
			((TextView)view.findViewById(R.public_act_item.tvActDate)).setText(map.get("date").toString());
			((TextView)view.findViewById(R.public_act_item.tvActAddr)).setText(map.get("addr").toString().trim());
			// Set on every bind so the click uses this row's index and map, not those of a row the
			// view showed before.
			btnActState.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) 
				{
					final ProgressDialog dialog = ProgressDialog.show(context, "", "正在加载活动详细信息，请稍候...");
					dialog.show();
					// The click runs on the looper of the thread that handles it, so the worker's
					// messages are handled back on that thread.
					myHandler = new MyHandler(Looper.myLooper(),context);
					Thread thread = new Thread()
					{
						public void run()
						{
							LoadActivityDetailInfo(index,map.get("origiData").toString(),Integer.parseInt(map.get("actId").toString()),map.get("photoUrl").toString());
							// Runs after the load returns, whether it opened the screen, posted an
							// error or gave up.
							dialog.dismiss();
						}
					};
					thread.start();
				}
				
			});
		}
		catch(Exception e)
		{
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return view;
	}
	
	public List<Map<String,Object>> getAdapterData()
	{
		return list;
	}
	
	public void LoadActivityDetailInfo(int index,String origiData,int actId,String imageUrl)
	{
		BaseUrl bu = new BaseUrl();
		// The loop repeats only while responseCode is still -1, meaning an exception hit before
		// getResponseCode returned. Any HTTP answer, even an error code, ends it after that try.
		// For example, two IOExceptions then 200 make three tries and post two error messages
		// before the screen opens.
		int repeatTimesOfConnection = 0;							//记录请求的次数
		int responseCode = -1;
		while(responseCode==-1&&repeatTimesOfConnection<3)
		{
			repeatTimesOfConnection++;
			HttpURLConnection con = null;
			try
			{
				//构造URL对象
				URL url = new URL(bu.baseUrlStr+"CreateActivityServlet?actId="+actId+"&userId="+loginUserId+"&handler=query");
				//打开连接
				con = (HttpURLConnection)url.openConnection();
				//打开输入流，获取服务端的返回输出
				con.setDoInput(true);
				//开始连接
				con.connect();
				//得到响应码
				responseCode = con.getResponseCode();
				if(responseCode==HttpURLConnection.HTTP_OK)
				{
					//得到输入流
					InputStream inputStream = con.getInputStream();
					byte[] body;
					try
					{
						//从输入流读取内容
						body = CommonMethod.readAll(inputStream);
					}
					finally
					{
						inputStream.close();
					}
					//将字节数组转换为字符串
					String result = new String(body,"utf-8");
					// trim drops surrounding whitespace.
					result = result.trim();
					if(result.contains("{")&&result.contains("}"))
					{
						// For example, " {a=1&b=2} " becomes "a=1&b=2"; text after the first "}"
						// is dropped.
						result = result.substring(result.indexOf("{")+1,result.indexOf("}"));
					}
					else
					{
						// Without both braces, any lone brace is removed and the rest kept.
						result = result.replace("{", "");
						result = result.replace("}", "");
					}
					if(result.length()>0)
					{
						// A non-empty reply without "&" opens nothing and posts no message.
						if(result.contains("&"))
						{
							Intent intent = new Intent();
							// Needed because startActivity is called with the adapter's context,
							// which need not be an Activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setClass(context, ActivityDetailInfo.class);
							intent.putExtra("index", index);
							intent.putExtra("image", imageUrl);
							intent.putExtra("ActDetailStr", origiData+"&"+result);
							
							intent.putExtra("appType", appType);
							context.startActivity(intent);
						}
					}
					else
					{
						// Reached for an empty body; the loop still ends because a response code
						// was set.
						Message message = myHandler.obtainMessage(0, "加载活动详细数据失败，请再试一次");
						myHandler.sendMessage(message);
					}
				}
				else if(responseCode!=-1)
				{
					Message message = myHandler.obtainMessage(0, "加载活动详细数据失败，请再试一次");
					myHandler.sendMessage(message);
				}
			}
			catch(MalformedURLException mue)
			{
				Message message = myHandler.obtainMessage(0, "网络链接地址不正确，请检查网络链接是否正常");
				myHandler.sendMessage(message);
			}
			catch(IOException ioe)
			{
				Message message = myHandler.obtainMessage(0, "读取数据发生异常，请检查网络链接是否正常");
				myHandler.sendMessage(message);
			}
			finally
			{
				// Each attempt opens and closes its own connection.
				if(con!=null)
					con.disconnect();
			}
		}
		// True only after three attempts with no response code; each of them has already posted
		// its own exception message before this one.
		if(responseCode==-1&&repeatTimesOfConnection>=3)
		{
			Message message = myHandler.obtainMessage(0, "请求超时，请稍后再试");
			myHandler.sendMessage(message);
		}
	}
}
