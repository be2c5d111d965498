/*
 * Backs a list of checkboxes, one per name added with addName, whose first tick comes from
 * WifiScanner.isFiltered. getView binds each CheckItem to a recycled row, and a click listener
 * writes the box's state straight back into that item, so reading the items later gives the user's
 * choices. Callers add or clear names and then call notifyDataSetChanged to redraw.
 */
package com.teltario.network;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.teltario.aiextender.R;

import java.util.ArrayList;

/**
 * 清單顯示使用的 adapter 物件
 *
 */
public class CheckableAdapter extends BaseAdapter {

    @SuppressWarnings("unused")
	private Context context = null;
    private LayoutInflater inflater = null;  

    private ArrayList items = null;
    

    /**
     * 建立 CheckableAdapter 物件。
     * @param context
     */
    public CheckableAdapter(Context context) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList();
    }

    /**
     * 清除資料清單
     */
    public void clear() {
        this.items.clear();
    }

    @Override
    public CheckItem getItem(int position) {
        // Out-of-range positions, including any position on an empty list, return null instead of
        // throwing.
        if ((position < 0) || (position > (items.size() - 1))) {
            return null;
        }
        return (CheckItem) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 加入一項目。
     * @param ssid
     */
    public void addName(String ssid) {
        CheckItem item = new CheckItem(ssid);
        
        // The constructor's default tick is overwritten here: only names that WifiScanner reports
        // as filtered start checked.
        if (WifiScanner.getInstance().isFiltered(ssid) == true) {
            item.checked = true;
        }
        else {
            item.checked = false;
        }
        
        items.add(item);
    }

    /**
     * 取得目前資料數量。
     */
    public int getItemCount() {
        return items.size();
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckViewHolder holder;  
        CheckItem item =null;  

        // The listener is attached once per inflated row and finds its item through the checkbox
        // tag set below, so a recycled row always updates the item it currently shows.
        if (convertView == null){   
            convertView = inflater.inflate(R.layout.check_row_layout, null);  
            holder = new CheckViewHolder();  
            
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            convertView.setTag(holder);  
            
            // 處理點選項目
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    CheckItem item = (CheckItem)cb.getTag();
                    item.checked = cb.isChecked();
                }
            });
        }
        else{  
            holder = (CheckViewHolder) convertView.getTag();  
        }  
        
        // If the position is out of range, the row is returned with its previous text and tick.
        if ((position<0)||(position>(items.size()-1))) {  
            item =null;  
        } else {  
            item = (CheckItem)items.get(position);  
        }
        
        if (item!=null){  
            holder.checkBox.setText(item.name);
            holder.checkBox.setChecked(item.checked) ;
            holder.checkBox.setTag(item);
        }  
          
        return convertView;  
    }
    
    @Override  
    public void notifyDataSetChanged() {  
        super.notifyDataSetChanged();
    }  

}
