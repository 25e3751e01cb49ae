/*
 * Shows replies, each a map with "photo", "petName", "reviewComment" and "date", as
 * register_user_reply_item rows. An outer try covers fetching the row and inflating; an inner try
 * covers filling the four views. Either failure is shown as a toast, and the view is still
 * returned.
 */
package com.pelvivo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.view.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RegisterUserReplyAdapter extends BaseAdapter
{
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Replaced by the constructor's list, so the adapter reads the caller's own list.
     */
    private List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
    
    public RegisterUserReplyAdapter(Context c,LayoutInflater inflater,List<Map<String,Object>> p_list)
    {
        context = c;
        layoutInflater = inflater;
        list = p_list;
    }
    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }
    
    /**
     * Returns that same list, so caller edits show after notifyDataSetChanged.
     */
    public List<Map<String,Object>> getAdapterData()
    {
        return list;
    }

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
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) 
    {
        try
        {
            // An index out of range throws here, skips inflation and reaches the outer toast.
            Map<String,Object> map = list.get(index);
            if(convertView==null)
            {
                convertView = layoutInflater.inflate(R.layout.register_user_reply_item, null);
            }
            // A missing field throws at its toString and stops here: earlier views show the new
            // row, later ones keep recycled text. For example, no "reviewComment" gives the new
            // photo and name with the old comment and date.
            try
            {
                ((ImageView)convertView.findViewById(R.register_user_reply_item_id.ivPerson)).setImageBitmap((Bitmap)map.get("photo"));
                ((TextView)convertView.findViewById(R.register_user_reply_item_id.tvPetName)).setText(map.get("petName").toString());
                ((TextView)convertView.findViewById(R.register_user_reply_item_id.tvReplyComment)).setText(map.get("reviewComment").toString());
                ((TextView)convertView.findViewById(R.register_user_reply_item_id.tvReplyPublishDate)).setText(map.get("date").toString());
            }
            catch(Exception eee)
            {
                Toast.makeText(context, eee.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception e)
        {
            // Catches only what escapes the inner block, such as the row lookup or inflation.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return convertView;
    }

}
