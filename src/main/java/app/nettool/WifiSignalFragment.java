/*
 * Plots the signal level of the current Wi-Fi connection as a live line chart of the latest 20
 * samples, one per second. onCreate fetches the WifiManager; onCreateView styles the chart, reads
 * the SSID, takes a first sample and schedules RefreshTask on a Timer every second. The timer
 * thread only bumps tick and posts message 2, so refreshChart, which reads the connection and
 * rebuilds the chart, runs on the handler's thread. onDestroyView cancels the task and timer and
 * drops queued refresh messages.
 */
package app.nettool;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teltario.aiextender.R;
import com.teltario.network.WifiScanner;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WifiSignalFragment extends Fragment {

	private final int unusedType = 1;
	private final int unusedLimit = 2;
	private View rootView = null;
	private TextView ssidLabel = null;
	private LineChart signalChart = null;
	private WifiScanner wifiScanner = WifiScanner.getInstance();
	/**
	 * Guards refreshChart against running again while a rebuild is in progress.
	 */
	private boolean refreshing = false;
	private RefreshTask refreshTask = null;
	Handler handler;
	Timer timer = null;
	private WifiManager wifiManager = null;
	private String ssid = "";
	/**
	 * X value of the next sample; the timer thread increments it before each refresh message.
	 */
	private int tick = 0;
	/**
	 * Chart entries with x = tick and y = signal level, oldest first, at most 20.
	 */
	private ArrayList samples = new ArrayList();

	public WifiSignalFragment() {
		// Created in the constructor, so it binds to the looper of the thread that builds the
		// fragment.
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case 1: {
					LineData lineData = signalChart.getData();
					lineData.notifyDataChanged();
					signalChart.notifyDataSetChanged();

					break;
				}
				case 2: {
					refreshChart();
				}
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	public static WifiSignalFragment newInstance() {
		return new WifiSignalFragment();
	}

	private void refreshChart() {
		// No sample is taken while the manager is missing or Wi-Fi is off; tick still advances, so
		// the next sample lands further along the x axis.
		if (wifiManager == null) {
			return;
		}

		if (wifiManager != null && !wifiManager.isWifiEnabled()) {
			return;
		}

		if (refreshing) {
			return;
		}

		refreshing = true;

		WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		int rssi = connectionInfo.getRssi();

		// Caps the window at 20 by dropping the oldest sample before the 21st is added.
		if (samples.size() >= 20) {
			samples.remove(0);
		}

		// calculateSignalLevel(rssi, 100) maps RSSI to a level from 0 to 99, which fits the 0 to
		// 100 axis.
		samples.add(new Entry(tick, WifiManager.calculateSignalLevel(rssi, 100)));

		ssidLabel.setText(ssid + " " + getString(R.string.signal_strength) + ": " + WifiManager.calculateSignalLevel(rssi, 100) + " %");

		// Set style for chart
		LineDataSet dataSet = new LineDataSet(samples, ssid);
		dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
		dataSet.setCubicIntensity(0.2f);
		dataSet.setDrawCircles(false);
		dataSet.setColor(Color.rgb(255, 0, 0));
		dataSet.setLineWidth(3.0f);
		dataSet.setCircleRadius(3.0f);
		dataSet.setDrawCircleHole(false);
		dataSet.setValueTextSize(12.0f);
		dataSet.setDrawFilled(false);

		LineData data = new LineData(dataSet);
		data.setDrawValues(false);

		signalChart.setData(data);
		signalChart.invalidate();
		signalChart.getLegend().setEnabled(false);

		refreshing = false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Stops further refresh messages once the views are gone, and drops those already queued:
		// refreshChart needs the views and the activity. The Timer's thread ends too; the next view
		// makes a new Timer.
		if (refreshTask != null) {
			refreshTask.cancel();
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		handler.removeMessages(2);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context ctx = getActivity().getApplicationContext();
		wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
	}

	class RefreshTask extends TimerTask {
		public RefreshTask() {
		}

		@Override
		public void run() {
			tick++;
			handler.sendEmptyMessage(2);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootView = inflater.inflate(R.layout.fragment_wifi_signal, container, false);
		signalChart = rootView.findViewById(R.id.signal_chart);
		ssidLabel = rootView.findViewById(R.id.ssid_label);
		signalChart.setVisibility(View.VISIBLE);

		signalChart.setDrawGridBackground(false);
		signalChart.setDescription("");
		signalChart.setNoDataTextDescription("Loading...");

		signalChart.setScaleMinima(1.f, 1.f);
		signalChart.setScaleXEnabled(false);
		signalChart.setScaleYEnabled(false);

		YAxis yAxisLeft = signalChart.getAxisLeft();
		yAxisLeft.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
		yAxisLeft.setDrawGridLines(true);
		yAxisLeft.setGranularityEnabled(true);
		yAxisLeft.setAxisMinimum(0.f);
		yAxisLeft.setAxisMaximum(100.f);
		yAxisLeft.setYOffset(-9.f);
		yAxisLeft.setTextColor(Color.rgb(255, 192, 56));

		YAxis yAxisRight = signalChart.getAxisRight();
		yAxisRight.setEnabled(false);

		// Reset so each new view starts at x = 0 with an empty history.
		tick = 0;
		samples.clear();

		ssid = wifiManager.getConnectionInfo().getSSID();
		// getSSID returns the name wrapped in double quotes when it is valid UTF-8; those quotes
		// are stripped for display.
		ssid = ssid.replace("\"", "");
		ssidLabel.setText(ssid);

		// When not connected the whole view is hidden while sampling still runs.
		if (!wifiScanner.isWifiConnected()) {
			rootView.setVisibility(View.GONE);
		}

		refreshChart();
		
		// Cancels a task left from an earlier view so only one task posts refreshes; an existing
		// Timer is reused.
		if (refreshTask != null) {
			refreshTask.cancel();
		}

		if (timer == null) {
			timer = new Timer();
		}
		refreshTask = new RefreshTask();
		// Delay 0 makes the first run immediate, then every 1000 ms; that first run samples at
		// tick 1, after the direct call's tick 0.
		timer.schedule(refreshTask, 0L, 1000L);

		return rootView;
	}

}
