/*
 * Draws nearby Wi-Fi networks as a line chart: one smooth hump per network, centered on its
 * channel, with a height set by signal level. onCreateView builds the chart and band radio
 * buttons, calls refreshChart, and starts a Timer task every 2000 ms that scans on the timer
 * thread and posts MSG_REFRESH. The handler then rebuilds the whole chart from WifiScanner's
 * current entries. The band choice, the trusted-only preference and the text filter decide which
 * networks appear, and onDetach stops the timer.
 */
package com.teltario.network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.teltario.aiextender.R;

import app.nettool.NetConstants;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WifiChartFragment extends Fragment {

    @SuppressWarnings("unused")
    private final int MSG_DATA_CHANGED = 1;
    /**
     * Sent by RefreshTask to request a redraw.
     */
    private final int MSG_REFRESH = 2;
    
    private View rootView = null;
    private LineChart chart = null;
    
    private RadioGroup bandGroup = null;
    private RadioButton band24Radio = null;
    private RadioButton band5Radio = null;
    private RadioButton bandAllRadio = null;
    
    /**
     * The same scanner instance is used by the timer thread to scan and by the handler to read
     * entries.
     */
    private WifiScanner wifiScanner = WifiScanner.getInstance();
    /**
     * Holds the currently scheduled task; onCreateView cancels it before scheduling a replacement,
     * and onDetach cancels it along with the timer.
     */
    private RefreshTask refreshTask;
    
    // 背景資料更新旗標
    private boolean updating = false;

    // 過濾字串
    String filterText = "";
    
    // 更新排程物件
    Timer timer = null;

    // 訊息處理物件
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

            case MSG_DATA_CHANGED:
                // 資料異動，更新介面
                chart.getData().notifyDataChanged(); // let the chart know it's data
                               // changed
                chart.notifyDataSetChanged(); // refresh
                break;

            case MSG_REFRESH:
                // 收到重新整理請求，由背景工作更新資料
                refreshChart();
                break;
            }
            super.handleMessage(msg);
        }

    };
    
    /**
     * 工作執行緒，負責掃描網路並發送資料更新訊息。
     *
     */
    class RefreshTask extends TimerTask {
        /**
         * Runs on the Timer thread, so it only scans and posts MSG_REFRESH. All chart changes happen
         * in the handler.
         */
        public void run() {
            if (! wifiScanner.isWifiEnabled()) {
                // 無線網路為停止狀態，放棄動作。
                return;
            }
            // 掃描網路
            wifiScanner.scan();
            // 重新整理資料
            handler.sendEmptyMessage(MSG_REFRESH);
        }
    }

    public static WifiChartFragment newInstance() {
        return new WifiChartFragment();
    }

    /**
     * 重新整理資料。
     */
    private void refreshChart() {
        // While Wi-Fi is off, drawing is skipped, so the chart keeps its last data and the root
        // view keeps its visibility.
        if (! wifiScanner.isWifiEnabled()) {
            return;
        }
        
        updateChart();
    }

    /**
     * 依目前的無線網路掃描結果重新繪出線圖。
     */
    private void updateChart() {

        // 工作執行緒正在更新資料時，不繼續本次更新動作
        if (updating == true && getActivity() != null) {
            // Returns early only while a previous update is still marked running and the fragment
            // is attached.
            return;
        }
        
        try {
            // The flag is set before the work and cleared after the catch, so an exception still
            // resets it.
            updating = true;

            // Generate line data set
            ArrayList dataSets = new ArrayList();
            
            // read preferences
            SharedPreferences settings = getActivity().getSharedPreferences(NetConstants.prefsName, Context.MODE_PRIVATE);
            // With filter_function on, only SSIDs that WifiScanner reports as filtered are drawn.
            boolean filterMode = settings.getBoolean("filter_function", false);

            // create a dataset and give it a type
            Iterator<?> iter = wifiScanner.getBssidList().iterator();
            ArrayList<Entry> entries = null;
            ScanEntry inputEntry = null;
            ScanResult inputResult = null;
            int i = 0, position = -1, progress = 0;
            LineDataSet lineDataSet;
            
            // The axis limits are channel numbers, widened past each band's channels because every
            // curve reaches 6 channels either side of its center.
            XAxis xAxis = chart.getXAxis();
            // xaxis setting - 頻道從 1 ~ 14
            if (band24Radio.isChecked()) {
                xAxis.setAxisMinimum(-10);
                xAxis.setAxisMaximum(50);
            }
            // xaxis setting - 頻道從 36 ~ 165
            else if (band5Radio.isChecked()) {
                xAxis.setAxisMinimum(30);
                xAxis.setAxisMaximum(160);
            } else {
                xAxis.setAxisMinimum(-10);
                xAxis.setAxisMaximum(160);
            }

            while (iter.hasNext()) {
                // A BSSID with no entry is skipped.
                inputEntry = wifiScanner.getEntry((String) iter.next());
                if (inputEntry == null) {
                    continue;
                }

                inputResult = inputEntry.scanResult;
                String ssid = inputResult.SSID;

                if ((filterMode == true) && (wifiScanner.isFiltered(ssid) == false)) {
                    // filter mode is on and the ssid is not trusted
                    continue;
                }
                
                // The text filter is a substring match against the lower-cased SSID; empty text
                // lets every network through.
                if ((filterText.equals("") == false) && (ssid.toLowerCase().indexOf(this.filterText) == -1)) {
                    continue;
                }

                // 2.4G
                if (band24Radio.isChecked() && (inputEntry.in24GHzBand == false)) {
                    continue;
                }
                
                // 5G
                if (band5Radio.isChecked() && (inputEntry.in24GHzBand == true)) {
                    continue;
                }

                // Reaching this point means the network passed every filter; with All checked,
                // neither band test above skips it.
                entries = new ArrayList<Entry>();

                // calculateSignalLevel maps dBm onto 0..99, which fits under the left axis maximum
                // of 110.
                progress = WifiManager.calculateSignalLevel(inputResult.level, 100);

                String frequency = String.valueOf(inputResult.frequency);
                Map<String, String> map = NetConstants.channelByFrequency;
                // A frequency missing from channelByFrequency stays at channel 0. A map value is
                // parsed from the text after "Ch", so a value such as "Ch11" gives 11.
                int channel = 0;
                if (map.containsKey(frequency)) {
                    String channelStr = map.get(frequency);
                    channel = Integer.valueOf(channelStr.substring(channelStr
                            .indexOf("Ch") + 2));
                }
                // Three points form the curve: zero at channel-6, the signal at the channel, and
                // zero at channel+6. For channel 11 and progress 70 they are (5,0), (11,70) and
                // (17,0).
                entries.add(new Entry(channel - 6, 0f));
                entries.add(new Entry(channel, progress));
                entries.add(new Entry(channel + 6, 0f));

                // Create a data set for Wi-Fi single
                lineDataSet = new LineDataSet(entries, ssid);
                // Horizontal Bezier smooths the three points into a hump rather than a triangle.
                lineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                lineDataSet.setColor(inputEntry.color);

                // Remember the data set of the connected network
                if (inputResult.BSSID.equals(wifiScanner.getCurrentBssid())) {
                    // i counts only the data sets actually added, so position indexes dataSets
                    // even when filters skipped networks.
                    position = i;
                    lineDataSet.setLineWidth(1f);
                    lineDataSet.setDrawFilled(true);
                } else {
                    // Other networks get dashed outlines without fill, so the connected network
                    // stands out.
                    lineDataSet.setDrawFilled(false);
                    lineDataSet.setLineWidth(1f);
                    lineDataSet.enableDashedLine(10, 5, 0);
                }
                
                lineDataSet.setFillColor(inputEntry.color);
                lineDataSet.setFillAlpha(30);
                lineDataSet.setDrawCircles(false);
                lineDataSet.setDrawCircleHole(false);
                lineDataSet.setCircleRadius(3f);
                lineDataSet.setCircleColor(inputEntry.color);
                lineDataSet.setValueTextSize(12f);

                i++;

                dataSets.add(lineDataSet); // add to series dataset
            }
            
            // move the connected network's data set to the end so it is not hidden
            if (position != -1) {
                // Appending first and then removing at position keeps the index valid: [A,B,C]
                // with A connected becomes [A,B,C,A], then [B,C,A], so A is drawn last, on top.
                dataSets.add(dataSets.get(position));
                dataSets.remove(position);
            }
            
            // let the linedataset be a linedata
            LineData data = new LineData(dataSets);
            data.setDrawValues(false);

            // Create a graph to display the results
            chart.clear();
            chart.setData(data);
            // The view is hidden when it was created with Wi-Fi off; show it once Wi-Fi is on.
            rootView.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }

        updating = false;
    }


    /**
     * 取消更新排程工作。
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // The task and the Timer's thread end here. onCreateView makes a new Timer.
        if (this.refreshTask != null) {
            this.refreshTask.cancel();
            // Cancelling only happens when a task was scheduled; timer is nulled because a
            // cancelled Timer cannot take new tasks.
            timer.cancel();
            timer = null;
        }
    }
    
    /**
     * 儲存目前的濾網設定。
     * @param filterText
     */
    public void setFilter(String filterText) {
        // Redraws immediately with the new text, and each timer refresh keeps applying it.
        this.filterText = filterText;
        
        // 更新內容
        refreshChart();
    }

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

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.chart_layout, container, false);

        chart = (LineChart) rootView.findViewById(R.id.chart);
        
        // band selector
        bandGroup = (RadioGroup) rootView.findViewById(R.id.bandGroup);
        band24Radio = (RadioButton) rootView.findViewById(R.id.band24Radio);
        band5Radio = (RadioButton) rootView.findViewById(R.id.band5Radio);
        bandAllRadio = (RadioButton) rootView.findViewById(R.id.bandAllRadio);

        // Switching band redraws at once instead of waiting up to 2000 ms for the timer.
        bandGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                refreshChart();
            }
        });

        // Zoom is fixed: the minimum x scale is 2 and both scale gestures are disabled.
        chart.setScaleMinima(2f, 1f);
        chart.setScaleXEnabled(false);
        chart.setScaleYEnabled(false);
        chart.getAxisLeft().setStartAtZero(true);
        chart.setNoDataText("No data");
        chart.setExtraBottomOffset(20f);
        // The left and right axes both span 0..110, above the 0..99 signal range.
        chart.getAxisLeft().setAxisMinimum(0f);
        chart.getAxisLeft().setAxisMaximum(110f);

        chart.getAxisRight().setAxisMinimum(0f);
        chart.getAxisRight().setAxisMaximum(110f);

       chart.setDrawGridBackground(true);
       chart.setDescription("");
        chart.setNoDataTextDescription("Loading...");
       
         chart.getXAxis().setDrawGridLines(true);
        
       // A recreated view starts with no text filter.
       this.filterText = "";

        // refresh
        if (wifiScanner.isWifiEnabled() == false) {
            // With Wi-Fi off, the whole view stays hidden until a later updateChart succeeds.
            rootView.setVisibility(View.GONE);
        }
        refreshChart();
        chart.setVisibility(View.VISIBLE);

        // A task left from an earlier view is cancelled so only one RefreshTask runs; the Timer is
        // reused if onDetach has not nulled it.
        if (this.refreshTask != null) {
            this.refreshTask.cancel();
        }

        if (timer == null) {
            timer = new Timer();
        }
        // The new task runs immediately and then every 2000 ms on the Timer's own thread.
        this.refreshTask = new RefreshTask();
        // 用 schedule 來啟動排程
        timer.schedule(refreshTask, 0, 2000);

        return rootView;
    }

}
