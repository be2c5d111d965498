/*
 * Feeds the scan-result list: each ScanEntry row shows SSID, BSSID, vendor, level, frequency,
 * channel, a signal bar, a band icon and a lock icon. Whenever a row is bound while its entry
 * still has the NODATA vendor, a background thread queries the vendor lookup service with the
 * BSSID, stores the answer in the entry and sends MSG_REFRESH to the handler. The handler then
 * redraws the list on the thread that created the adapter. insertItem and clear change the list,
 * and callers redraw with notifyDataSetChanged.
 */
package com.teltario.network;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltario.aiextender.R;

import app.nettool.NetConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class ScanResultAdapter extends BaseAdapter {

    private final int MSG_REFRESH = 1;

    private Context context = null;
    private LayoutInflater inflater = null;

    /**
     * When an entry is inserted in the middle, insertItem replaces this reference with a new list.
     */
    private ArrayList items = null;

    public ScanResultAdapter(Context context) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList();
    }
    
    /**
     * Reads the whole stream as UTF-8 text in 1024-char chunks and closes the stream in the
     * finally block; a null stream yields an empty string.
     */
    private static String readStream(InputStream inputStream) throws IOException {  
        if (inputStream != null) {
            Writer writer = new StringWriter();
            
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                 }
             } finally {
                 inputStream.close();
             }  
            return writer.toString();
        }        
        return "";    
    }
    
    /**
     * Writes "mac=" plus the BSSID to the connection's output stream at
     * NetConstants.vendorLookupUrl and returns the response text. Any non-200 status or any
     * exception gives an empty string, which the caller stores as the vendor, so that entry is not
     * looked up again.
     */
    public static String lookupVendor(String bssid) {
        URL url;
        try {
            url = new URL(NetConstants.vendorLookupUrl);
            HttpURLConnection httpUrlConnection = (HttpURLConnection)url.openConnection();
            // The read and connect timeouts are 20000 ms each; when one expires, the exception
            // path returns an empty string.
            httpUrlConnection.setReadTimeout(20000);
            httpUrlConnection.setConnectTimeout(20000);
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setUseCaches(false);
            
            // write parameter
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            OutputStream writer = httpUrlConnection.getOutputStream();
            BufferedWriter writerBuffer = new BufferedWriter(new OutputStreamWriter(writer, "UTF-8")); 
            writerBuffer.write("mac=" + bssid);   
            writerBuffer.flush();
            writerBuffer.close();
            
            // Only an HTTP 200 response is read; any other status disconnects and yields empty
            // text.
            if (httpUrlConnection.getResponseCode() !=  HttpURLConnection.HTTP_OK) {
                httpUrlConnection.disconnect();
                return "";
            }
            
            return readStream(httpUrlConnection.getInputStream());
        }
        catch (Exception ex) {
            ex.getMessage();
        }
        return "";
    }
    
    /**
     * One new thread per lookup. A position out of range when the answer arrives, e.g. after
     * clear, drops the result; otherwise it goes to the entry the row showed when the lookup
     * started, even if rows were inserted since.
     */
    private  void fetchVendorAsync(final String bssid, final int position) {
        // This is only called from getView for a non-null entry, so position is in range here; the
        // entry is captured before the thread starts.
        final ScanEntry entry = (ScanEntry) items.get(position);
        Thread thread = new Thread() {
            @Override
            public void run() {
                String vendor = lookupVendor(bssid);
                if ((position < 0) || (position > (items.size() - 1))) {
                    return;
                }
                // This write happens on the worker thread; the handler message makes the UI thread
                // read it again and redraw.
                entry.vendor = vendor;
                // 通知主執行緒更新畫面
                handler.sendEmptyMessage(MSG_REFRESH);
            }
        };
        
        thread.start();
    }

    public void clear() {
        this.items.clear();
    }

    @Override
    public ScanEntry getItem(int position) {
        if ((position < 0) || (position > (items.size() - 1))) {
            return null;
        }
        return (ScanEntry) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inserts entry before the item at position, or appends it when position is past the end;
     * negative positions are ignored. Example: [A,B,C] at position 1 becomes [A,entry,B,C];
     * position 3 or more on that list appends, as does any position of 0 or above on an empty
     * list.
     */
    public void insertItem(int position, ScanEntry entry) {
        if (position < 0) {
            return;
        }
        if (position > (items.size() - 1)) {
            items.add(entry);
        } else {
            // A middle insert builds a fresh list holding the items before position, then the new
            // entry, then the rest, and swaps it in as the adapter's list.
            ArrayList listTemp = new ArrayList();
            for (int i = 0; i < position; i++) {
                listTemp.add(items.get(i));
            }
            listTemp.add(entry);
            for (int i = position; i < items.size(); i++) {
                listTemp.add(items.get(i));
            }
            items = (ArrayList) listTemp.clone();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScanViewHolder holder;
        ScanEntry entry = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.scan_row_layout, null);
            holder = new ScanViewHolder();
            holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.rowLayout);
            holder.ssidView = (TextView) convertView.findViewById(R.id.ssidText);
            holder.bssidView = (TextView) convertView.findViewById(R.id.detailText);
            holder.vendorView = (TextView) convertView.findViewById(R.id.vendorText);
            holder.levelView = (TextView) convertView.findViewById(R.id.levelText);
            holder.frequencyView = (TextView) convertView.findViewById(R.id.frequencyText);
            holder.channelView = (TextView) convertView.findViewById(R.id.channelText);
            holder.signalBar = (ProgressBar) convertView.findViewById(R.id.signalBar);
            holder.onIcon = (ImageView) convertView.findViewById(R.id.onIcon);
            holder.offIcon = (ImageView) convertView.findViewById(R.id.offIcon);
            holder.lockIcon = (ImageView) convertView.findViewById(R.id.lockIcon);
            // 設定 SignalBar 最大值
            holder.signalBar.setMax(100);
            convertView.setTag(holder);
        } else {
            holder = (ScanViewHolder) convertView.getTag();
        }

        // An out-of-range position leaves the recycled row showing whatever it last bound.
        if ((position < 0) || (position > (items.size() - 1))) {
            entry = null;
        } else {
            entry = (ScanEntry) items.get(position);
        }
        if (entry != null) {
            ScanResult scanResult = entry.scanResult;
            // The text fields and the vendor lookup depend on scanResult; the bar, icons and
            // background below are still bound when it is null.
            if (scanResult != null) {
                holder.ssidView.setText(scanResult.SSID);
                holder.bssidView.setText(scanResult.BSSID);
                holder.vendorView.setText(entry.vendor); // 顯示廠商名稱
                // 顯示訊號強度 (dBm)
                holder.levelView.setText(String.valueOf(scanResult.level) + " dBm");
                holder.frequencyView.setText(String.valueOf(scanResult.frequency) + " MHZ");
                String frequency = String.valueOf(scanResult.frequency);
                // channelByFrequency is keyed by the frequency as a decimal string; an unknown
                // frequency shows an empty channel.
                Map<String, String> map = NetConstants.channelByFrequency;
                String channel = "";
                if (map.containsKey(frequency)) {
                    channel = map.get(frequency);
                }

                holder.channelView.setText(channel);
                
                // NODATA is the ScanEntry default; once any lookup result is stored, even an empty
                // string, later binds skip the lookup.
                if (entry.vendor.equals("NODATA")) {
                    fetchVendorAsync(scanResult.BSSID, position);
                }
            }
            // progress is shown against the bar maximum of 100 set when the row was inflated.
            holder.signalBar.setProgress(entry.progress);
            if (entry.in24GHzBand == true) {
                holder.onIcon.setVisibility(View.VISIBLE);
                holder.offIcon.setVisibility(View.GONE);
            } else {
                holder.onIcon.setVisibility(View.GONE);
                holder.offIcon.setVisibility(View.VISIBLE);
            }

            if (entry.secured == true) {
                holder.lockIcon.setVisibility(View.VISIBLE);
            } else {
                holder.lockIcon.setVisibility(View.GONE);
            }

            // The background always follows highlighted, so a reused row drops a previous entry's
            // highlight.
            if (entry.highlighted == true) {
                holder.rowLayout.setBackgroundColor(context.getResources().getColor(R.color.colorHighlight));
            }
            else {
                holder.rowLayout.setBackgroundColor(context.getResources().getColor(R.color.colorNormal));
            }
        }

        return convertView;
    }

    // Handler that refreshes the list view
    Handler handler = new Handler() {
        // Runs on the thread that created the adapter and turns the vendor thread's MSG_REFRESH
        // into a redraw.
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
