/*
 * Shows WifiScanner's current entries in a pull-to-refresh list through ScanResultAdapter.
 * updateList rebuilds the adapter from scratch, skipping disabled entries and those that fail the
 * trusted-only preference or the text filter, then posts MSG_REFRESH so the list redraws. A swipe
 * clears the list, scans, and one second later posts MSG_UPDATE to rebuild it. The root view and
 * adapter are created once and reused by later onCreateView calls.
 */
package com.teltario.network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.teltario.aiextender.R;

import app.nettool.NetConstants;

import java.util.Iterator;

/**
 * WifiListFragment 元件，顯示掃描結果清單。
 *
 */
public class WifiListFragment extends Fragment {

    @SuppressWarnings("unused")
    private final int MSG_CLEAR = 1;
    private final int MSG_UPDATE = 2;
    private final int MSG_REFRESH = 3;

    private View rootView = null; // Container for the components
    private ScanResultAdapter adapter = null; // Adapter for the scan results
    private ListView listView = null; // Listview of Activity
    private SwipeRefreshLayout refreshLayout;

    // wifi scanner 物件參考
    private WifiScanner wifiScanner = WifiScanner.getInstance();

    // 資料區正在更新
    private boolean loading = false;

    // 過濾字串
    String filterText = "";

    /**
     * 建立 WifiListFragment 物件。
     */
    public static WifiListFragment newInstance() {
        return new WifiListFragment();
    }

    /**
     * 訊息處理物件
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

            case MSG_CLEAR:
                // clear result list view first
                adapter.clear(); // empty the content of the listView
                adapter.notifyDataSetChanged();
                break;

            case MSG_UPDATE:
                // update the list
                updateList();
                break;

            case MSG_REFRESH:
                adapter.notifyDataSetChanged();
                break;
            }
            super.handleMessage(msg);
        }
    };

    private void updateList() {
        // loading blocks re-entry; it is cleared after the catch, so a failed rebuild does not
        // lock out later ones.
        if (loading == true) {
            return;
        }

        try {
            loading = true;
            // Each pass starts from an empty adapter, so entries the scanner dropped or that are
            // newly filtered out disappear.
            Iterator<?> iter = wifiScanner.getBssidList().iterator();
            ScanEntry inputEntry = null;
            // result list view
            adapter.clear();

            // read preferences
            SharedPreferences settings = getActivity().getSharedPreferences(NetConstants.prefsName, Context.MODE_PRIVATE);
            boolean filterMode = settings.getBoolean("filter_function", false);

            while (iter.hasNext()) {
                // Show network-info list
                inputEntry = wifiScanner.getEntry((String) iter.next());
                if (inputEntry == null) {
                    continue;
                }
                // Entries with enabled false never appear, whatever the filters.
                if (inputEntry.enabled == false) {
                    // 已停用項目，跳過。
                    continue;
                }

                String ssid = inputEntry.scanResult.SSID;

                if ((filterMode == true) && (wifiScanner.isFiltered(ssid) == false)) {
                    // filter mode is on and the ssid is not trusted
                    continue;
                }
                
                // The text filter is a substring match on the lower-cased SSID; an empty string
                // disables it.
                if ((filterText.equals("") == false) && (ssid.toLowerCase().indexOf(this.filterText) == -1)) {
                    continue;
                }

                // getCount()+1 is always past the end, so insertItem appends and the list keeps
                // the scanner's order.
                adapter.insertItem(adapter.getCount() + 1, inputEntry);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        loading = false;
        // Posting MSG_REFRESH queues notifyDataSetChanged after the current message, so the
        // ListView redraws once the rebuild is done.
        handler.sendEmptyMessage(MSG_REFRESH);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    public void setFilter(String filterText) {
        // Rebuilds the list at once with the new text.
        this.filterText = filterText;
        
        // 更新內容
        updateList();
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            refreshLayout.setRefreshing(true);
            final Toast toast = Toast.makeText(WifiListFragment.this.getActivity(), "Scanning...", Toast.LENGTH_SHORT);
            toast.show();

            // refresh the result list
            handler.sendEmptyMessage(MSG_CLEAR);

            // The clear message is queued, so the list empties only after onRefresh returns, by
            // which point scan has been called.
            wifiScanner.scan();

            // After 1000 ms, MSG_UPDATE rebuilds the list from whatever getBssidList then holds,
            // and the toast and spinner end together.
            Handler delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(MSG_UPDATE);
                    toast.cancel();

                    refreshLayout.setRefreshing(false);
                }
            }, 1000);
        }

    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a recreated view, the existing rootView, adapter and list are reused; the view is
        // detached from its old parent first because a view can have only one parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.list_layout, container, false);
            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
            refreshLayout.setOnRefreshListener(refreshListener);
            refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_green_light, android.R.color.holo_orange_light);

            // The adapter gets the activity as its context, which it uses for inflation and
            // colors.
            adapter = new ScanResultAdapter(this.getActivity());
            listView = (ListView) rootView.findViewById(R.id.listView);
            listView.setAdapter(adapter);
        }

        // Visibility is checked again on every call, so the list reappears once Wi-Fi is back on.
        if (wifiScanner.isWifiEnabled() == false) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
        }
        
        // Each new view starts unfiltered and is repopulated from the scanner.
        this.filterText = "";
        updateList();

        return rootView;
    }

}
