/*
 * Shows matched users as rows with a photo, pet name and age, and a row's button prepares that
 * user's match details and opens FavDes. ConcatStringArray compares the user's three interest ids
 * with those of the login user captured at construction. It writes the matched interest text and
 * the star and blood-type pairings onto the user, then hands the user to MyApp through setFavUser
 * before the activity starts.
 */
package com.pelvivo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.data.FinalData;
import com.pelvivo.data.MyApp;
import com.pelvivo.entity.User;
import com.pelvivo.view.FavDes;
import com.pelvivo.view.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 适配器
 * 匹配结果里的每个队员信息明细
 *
 */
public class FavResultListAdapter extends BaseAdapter {
	
	private List<User> list = new ArrayList<User>();
	private Context context;
	private LayoutInflater layoutInflater;
	private MyApp myApp;
	/**
	 * Taken once from MyApp in the constructor, so this adapter does not see a later login change.
	 */
	private User loginUser;
	/**
	 * 构造方法
	 * @param p_context
	 * @param p_inflater
	 * @param p_list
	 * @param app
	 */
	public FavResultListAdapter(Context p_context,
								LayoutInflater p_inflater,
								List<User> p_list,
								MyApp app)
	{
		this.list = p_list;
		this.context = p_context;
		this.layoutInflater = p_inflater;
		this.myApp = app;
		this.loginUser = app.getLoginUser();
	}
	
	/**
	 * 获取列表项数据源 
	 * @return
	 */
	public List<User> getDataSource( ){
		return list;
	}

	public int getCount( ) {
		return list.size( );
	}

	public Object getItem(int position ) {
		return list.get( position );
	}

	public long getItemId(int position ) {
		return position;
	}

	public View getView(int index, View itemView, ViewGroup parent ) {
		try 
		{
			final User user = list.get(index);
			if( itemView == null )
				itemView = layoutInflater.inflate( R.layout.fav_result_item, null );
			// For a non-null user, the name line shows age 3 as "3岁" and age 0 or below as 年龄不详.
			if(user!=null){
				((ImageView)itemView.findViewById(R.fav_result_item_id.ivItem)).setImageBitmap(user.getPhoto());//宠物头像
				((TextView)itemView.findViewById(R.fav_result_item_id.tvPetName)).setText(user.getPetName()+"\n"+(user.getAge()>0?user.getAge()+"岁":"年龄不详"));
				Button btn = (Button)itemView.findViewById(R.fav_result_item_id.tvFav);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// Must run before startActivity so that MyApp already holds the chosen
						// user.
						ConcatStringArray(user, user.getPhoto());
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						intent.setClass(context, FavDes.class);
						context.startActivity(intent);
					}
				});
			}
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return itemView;
	}
	
	/**
	 * 拼接兴趣
	 */
	private void ConcatStringArray(User user, Bitmap orgiBitmap) {
		//呈现匹配兴趣
        String favStr="";
		// Each of the login user's interests is kept if it equals any of the user's three ids;
		// user ids (3,5,7) against login ids (5,2,7) yield FavDes1 and FavDes3 joined by 、.
		if(user.getFav1Id()==loginUser.getFav1Id()
			||user.getFav2Id()==loginUser.getFav1Id()
			||user.getFav3Id()==loginUser.getFav1Id()){
			favStr+=loginUser.getFavDes1() ;
		}

		if(user.getFav1Id()==loginUser.getFav2Id()
				||user.getFav2Id()==loginUser.getFav2Id()
				||user.getFav3Id()==loginUser.getFav2Id()){
			// The 、 separator is added only after a non-blank earlier entry.
			if(favStr.trim().length()>0){
				favStr+=("、"+loginUser.getFavDes2());
			}else{
				favStr+=loginUser.getFavDes2();
			}
		}
		
		if(user.getFav1Id()==loginUser.getFav3Id()
				||user.getFav2Id()==loginUser.getFav3Id()
				||user.getFav3Id()==loginUser.getFav3Id()){
		    if(favStr.trim().length()>0){
		    	favStr+=("、"+loginUser.getFavDes3());
			}else{
				favStr+=loginUser.getFavDes3();
			}
		}
		// Set even when nothing matched, in which case the user gets an empty string.
		user.setMatchFavStr(favStr);
		
		//星座配对
		if(user.getMatchStarId()>0 && !user.getMatchStarDes().contains(" VS ")){
			// Runs only when a star id is set and the description lacks " VS ", so pressing the
			// button again does not add the prefix twice; both ids index FinalData.stars directly.
			user.setMatchStarDes(FinalData.stars[loginUser.getStar()]+" VS "+FinalData.stars[user.getMatchStarId()]+"。"+user.getMatchStarDes());
		}
		
		//血型配对
		if(user.getMatchFloodId()>0 && !user.getMatchFloodDes().contains(" VS ")){
			// Same once-only guard for blood types, indexing FinalData.blood_types with the login
			// and matched ids.
			user.setMatchFloodDes(FinalData.blood_types[loginUser.getBloodType()]+" VS "+FinalData.blood_types[user.getMatchFloodId()]+"。"+user.getMatchFloodDes());
		}
		
		// Restores the bitmap that was read at click time before the user is stored.
		user.setPhoto(orgiBitmap);
		myApp.setFavUser(user);
	}
}
