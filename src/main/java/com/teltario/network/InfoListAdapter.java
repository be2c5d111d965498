/*
 * Lists WifiDeviceInfo records added with addItem, showing SSID, BSSID and either the vendor or a
 * this-device label. Each row's action button reports its record to the hosting context through
 * ItemSelectionListener. A Handler bound to the creating thread redraws the list when it receives
 * MSG_REFRESH, so another thread can trigger a refresh by sending that message.
 */
package com.teltario.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.aiextender.R;

import app.nettool.WifiDeviceInfo;

import java.util.ArrayList;

/**
 * 資訊清單使用的 Adapter 物件。
 *
 */
public class InfoListAdapter extends BaseAdapter {

    @SuppressWarnings("unused")
    private final int MSG_REFRESH = 1;

    private Context context = null;
    private LayoutInflater inflater = null;

    private ArrayList items = null;

    public InfoListAdapter(Context context) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList();
    }

    public void clear() {
        this.items.clear();
    }

    @Override
    public WifiDeviceInfo getItem(int position) {
        // Positions outside 0..size-1 return null.
        if ((position < 0) || (position > (items.size() - 1))) {
            return null;
        }
        return (WifiDeviceInfo) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 加入一個新的項目到列表中。
     * 
     * @param item
     */
    public void addItem(WifiDeviceInfo item) {
        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InfoViewHolder holder;
        WifiDeviceInfo item = null;

        // Rows are inflated once and reused; the holder stored in the tag keeps the four child
        // views so rebinding skips findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.info_row_layout, null);
            holder = new InfoViewHolder();

            holder.ssidView = (TextView) convertView.findViewById(R.id.titleText);
            holder.bssidView = (TextView) convertView.findViewById(R.id.subtitleText);
            holder.vendorView = (TextView) convertView.findViewById(R.id.detailText);
            holder.actionButton = (Button) convertView.findViewById(R.id.actionButton);
            convertView.setTag(holder);
        } else {
            holder = (InfoViewHolder) convertView.getTag();
        }

        // When the position is out of range, the recycled row keeps its old text, but its button
        // listener is still replaced below.
        if ((position < 0) || (position > (items.size() - 1))) {
            item = null;
        } else {
            item = (WifiDeviceInfo) items.get(position);
        }
        if (item != null) {
            holder.ssidView.setText(item.ssid);
            holder.bssidView.setText(item.bssid);
            // 如果是本機
            if (item.bssid.equals(WifiScanner.getInstance().getCurrentBssid())) {
                // A match with WifiScanner's current BSSID replaces the vendor text with the
                // thisDevice string resource.
                holder.vendorView.setText(this.context.getString(R.string.thisDevice));
            }
            else {
                holder.vendorView.setText(item.vendor);
            }
        }
        
        // 處理按鈕
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                WifiDeviceInfo item;
                // The item is looked up again at click time, so a list that was cleared or shrunk
                // since binding passes null to onItemSelected.
                if ((position < 0) || (position > (items.size() - 1))) {
                    item = null;
                } else {
                    item = (WifiDeviceInfo) items.get(position);
                }
                
                // The adapter's context must implement ItemSelectionListener; this cast is what
                // connects a button press to the activity.
                ItemSelectionListener listener = (ItemSelectionListener) context;
                if (listener != null) {
                    listener.onItemSelected(item);
                }
            }
        });

        return convertView;
    }

    // Handler that refreshes the list view
    Handler handler = new Handler() {
        // Only MSG_REFRESH is handled; other codes fall through to the base Handler.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REFRESH:
                notifyDataSetChanged();
                break;
            }
            super.handleMessage(msg);
        }
    }; // Handler end

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
