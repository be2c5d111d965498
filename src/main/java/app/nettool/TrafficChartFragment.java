/*
 * Shows two bar charts of network traffic read from a SQLite file that is refreshed into app
 * storage whenever the view is created. onCreateView styles both charts and their axis label
 * formatters, shows a blocking spinner dialog and starts DownloadDbTask off the main thread. The
 * task either reuses the local file, when its size matches the size kept in shared preferences, or
 * downloads a new copy, then posts message 3 so loadDatabase runs on the handler's thread.
 * loadDatabase stores the file size, opens the helper and calls loadMacChart, which fills the
 * top-MAC chart and the spinner; picking a MAC calls loadAppChart for that MAC's top apps.
 */
package app.nettool;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.teltario.aiextender.R;
import com.teltario.network.WifiScanner;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Random;

public class TrafficChartFragment extends Fragment {
	private final int modeTotal = 1;
	private final int modeApps = 2;
	private final int modeDevices = 3;
	private View rootView = null;
	private BarChart macChart = null;
	private BarChart appChart = null;
	private Spinner macSpinner = null;
	private WifiScanner wifiScanner = WifiScanner.getInstance();
	private boolean loading = false;
	private TrafficDatabaseHelper dbHelper = null;
	/**
	 * One HostEntry per bar of the MAC chart, in query order (largest total first); entry k
	 * matches the bar at x = k + 0.5 and spinner position k.
	 */
	private ArrayList macEntries = new ArrayList();
	private int topMacCount = 5;
	private int topAppCount = 5;
	/**
	 * One name per app in the app chart, indexed by app number; loadAppChart writes at most
	 * topAppCount names, and topAppCount is 5 like this length.
	 */
	private String[] appNames = new String[5];
	/**
	 * Length of the time window used by both queries and shown in the days label.
	 */
	private int days = 7;
	private ProgressDialog progressDialog = null;
	private Context context = null;

	public TrafficChartFragment() {
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.context = getActivity();

		rootView = inflater.inflate(R.layout.fragment_traffic_chart, container, false);
		macChart = rootView.findViewById(R.id.mac_chart);
		appChart = rootView.findViewById(R.id.app_chart);
		macSpinner = rootView.findViewById(R.id.mac_spinner);
		TextView daysLabel = rootView.findViewById(R.id.days_label);
		daysLabel.setText(days + " " + getString(R.string.days));

		macChart.setScaleMinima(2.f, 1.f);
		macChart.setScaleXEnabled(false);
		macChart.setScaleYEnabled(true);

		macChart.getAxisLeft().setStartAtZero(false);

		macChart.setNoDataText("");

		// Both Y axes start at zero with their labels hidden; each bar's value is drawn above it
		// instead.
		macChart.getAxisLeft().setAxisMinimum(0.f);
		macChart.getAxisLeft().setDrawLabels(false);
		macChart.getAxisRight().setAxisMinimum(0.f);
		macChart.getAxisRight().setDrawLabels(false);

		macChart.getXAxis().setDrawLabels(true);

		macChart.getLegend().setEnabled(false);
		macChart.setDrawGridBackground(true);

		macChart.setDescription("");
		macChart.setNoDataTextDescription("Loading...");
		macChart.setMaxVisibleValueCount(50);
		macChart.setDrawBarShadow(false);
		macChart.setDrawValueAboveBar(true);

		// X-axis style
		AxisBase xAxis = macChart.getXAxis();
		xAxis.setDrawGridLines(true);
		xAxis.setGranularity(1.f);
		xAxis.setCenterAxisLabels(true);
		// The axis runs from 0 to 5 in steps of 1, one unit per bar slot, and bars sit at k + 0.5
		// so each is centred in its slot.
		xAxis.setAxisMaximum(topAppCount);
		xAxis.setAxisMinimum(0.f);

		xAxis.setValueFormatter(new IAxisValueFormatter() {

			@Override
			public String getFormattedValue(float value, AxisBase axis) {

				// One bar per MAC at k+0.5, so the truncated axis value is the MAC's index: 3.0
				// maps to macEntries[3].
				int index = Integer.valueOf(String.valueOf((int) value)).intValue();

				// Slots with no MAC, such as index 4 when only three MACs came back, get an empty
				// label.
				if (index < 0 || index > macEntries.size() - 1) {
					return "";
				}

				HostEntry entry = (HostEntry) macEntries.get(index);

				return entry.address;
			}

			@Override
			public int getDecimals() {
				return 0;
			}

		});

		appChart.setScaleMinima(2.f, 1.f);
		appChart.setScaleXEnabled(false);
		appChart.setScaleYEnabled(true);

		appChart.getAxisLeft().setStartAtZero(false);

		appChart.setNoDataText("");

		appChart.getAxisLeft().setAxisMinimum(0.f);
		appChart.getAxisLeft().setDrawLabels(false);
		appChart.getAxisRight().setAxisMinimum(0.f);
		appChart.getAxisRight().setDrawLabels(false);

		appChart.getXAxis().setDrawLabels(true);

		appChart.getLegend().setEnabled(false);
		appChart.setDrawGridBackground(true);

		appChart.setDescription("");
		appChart.setNoDataTextDescription("Loading...");
		appChart.setMaxVisibleValueCount(50);
		appChart.setDrawBarShadow(false);
		appChart.setDrawValueAboveBar(true);

		xAxis = appChart.getXAxis();
		xAxis.setDrawGridLines(true);
		xAxis.setGranularity(2.f); // s/r/s/r ...
		xAxis.setCenterAxisLabels(true);
		// Two units per app: app k has its TX bar at 2k + 0.5 and its RX bar at 2k + 1.5, so five
		// apps span 0 to 10.
		xAxis.setAxisMaximum(topAppCount * 2);
		xAxis.setAxisMinimum(0.f);

		xAxis.setValueFormatter(new IAxisValueFormatter() {

			@Override
			public String getFormattedValue(float value, AxisBase axis) {

				// A bar's x value truncates to 2k or 2k + 1 and halving gives the app number; for
				// example 5.0 gives 5, then app 2.
				int index = Integer.valueOf(String.valueOf((int) value)).intValue();
				index = index / 2; // s/r/s/r ...

				if (index < 0 || index > appNames.length - 1) {
					return "";
				}

				return appNames[index];
			}

			@Override
			public int getDecimals() {
				return 0;
			}

		});

		// Running the update here means each new view re-checks the database file and rebuilds
		// both charts.
		startDatabaseUpdate();

		return rootView;
	}

	private void startDatabaseUpdate() {
		String dbUrl = "https://files.example/TrafficAnalyzer.db";

		// The file lives in the app's private files directory under a fixed name; this path
		// travels through the task and the handler back to loadDatabase.
		String storagePath = context.getFilesDir().toString();
		String dbDownloadPath = storagePath + "/TrafficAnalyzer.db";

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Update database...");
		progressDialog.setIndeterminate(true);
		// The dialog cannot be dismissed by the user; loadDatabase dismisses it on each of its
		// paths: missing file, success and exception.
		progressDialog.setCancelable(false);
		progressDialog.show();

		// Argument 0 is the source URL and argument 1 the destination path, in the order
		// downloadDatabase reads them.
		new DownloadDbTask().execute(dbUrl, dbDownloadPath);
	}

	private void loadDatabase(String dbPath) {
		try {
			File file = new File(dbPath);
			// No file at the path means neither a download nor an earlier copy is there, so the
			// charts stay empty.
			if (!file.exists()) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				return;
			}

			long dbSize = file.length();
			// This size is what downloadDatabase compares with the server's Content-Length next
			// time to decide whether to skip the download; commit writes it before the charts
			// load.
			SharedPreferences.Editor editor = context.getSharedPreferences(NetConstants.prefsName, Context.MODE_PRIVATE).edit();
			editor.putLong("traffic_analyzer_db_file_size", dbSize);
			editor.commit();

			if (dbHelper == null) {
				dbHelper = TrafficDatabaseHelper.getInstance(getActivity(), dbPath);
			}

			loadMacChart(days);

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception ex) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	public static TrafficChartFragment newInstance() {
		return new TrafficChartFragment();
	}

	/**
	 * A Handler made with no arguments binds to the looper of the thread that constructs the
	 * fragment, so the task's messages are handled there, where the views may be touched.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1: { // reload
				BarData data = appChart.getData();
				data.notifyDataChanged();
				appChart.notifyDataSetChanged();
			}
				break;
			// obj carries the database path; downloadDatabase sends this once per run, whether it
			// reused, downloaded or failed.
			case 3: { // load database

				if (msg.obj != null) {
					loadDatabase((String) msg.obj);
				}

			}
				break;
			}

			super.handleMessage(msg);
		} // handleMessage
	};

	private void loadMacChart(int days) {

		if (dbHelper == null) {
			return;
		}

		try {
			// Cleared first so the label formatter and the spinner only see this query's MACs.
			macEntries.clear();

			SQLiteDatabase db = dbHelper.getWritableDatabase();

			// Timestamps are in seconds, so the window is [ts - days * 86400, ts); with days = 7
			// it starts 604800 seconds back.
			long ts = System.currentTimeMillis() / 1000;

			String sql = "SELECT mac, SUM(tx) AS tx, SUM(rx) AS rx, (SUM(tx) + SUM(rx)) AS total " 
					+ "FROM traffic " 
					+ "WHERE timestamp >= " + (ts - days * 24 * 60 * 60) 
					+ " AND timestamp < " + ts + " " // [X, Y)
					+ "GROUP BY mac "
					+ "ORDER BY total DESC " 
					+ "LIMIT " + topMacCount;

			macChart.clear();

			ArrayList barDataSets = new ArrayList();
			Cursor cursor = db.rawQuery(sql, null);
			// With no rows isAfterLast is true at once and the loop body never runs.
			cursor.moveToFirst();
			int index = 0;
			while (!cursor.isAfterLast()) {

				String mac = cursor.getString(0);
				long tx = cursor.getLong(1);
				long rx = cursor.getLong(2);
				long total = cursor.getLong(3);

				Log.e("SQLiteDBTestingActivity", mac + ", tx=" + String.valueOf(tx) + ", rx=" + String.valueOf(rx) + ", total=" + String.valueOf(total));

				// Address and label both hold the MAC; the spinner shows address and queries by
				// label.
				HostEntry entry = new HostEntry();
				entry.address = mac;
				entry.label = mac;
				macEntries.add(entry);

				ArrayList yVals = new ArrayList();
				// Each MAC gets its own data set holding one bar, which lets each bar take its own
				// random colour; the third MAC's bar sits at 2.5.
				yVals.add(new BarEntry(index + 0.5f, total));

				// Random color
				Random rnd = new Random();
				int color = Color.argb(0xff, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));

				BarDataSet barDataSet = new BarDataSet(yVals, "Total");
				barDataSet.setColor(color);
				barDataSet.setDrawValues(true);

				barDataSets.add(barDataSet);

				cursor.moveToNext();
				index++;
			}

			cursor.close();

			db.close();

			// With no rows no data is set, and the cleared chart shows its empty no-data text.
			if (barDataSets.size() > 0) {
				BarData barData = new BarData(barDataSets);

				barData.setValueFormatter(new MillisFormatter());

				macChart.setData(barData);

				// A width of 0.5 fills half of each one-unit slot, centred on k + 0.5.
				macChart.getBarData().setBarWidth(0.5f);
			}

			// Select box
			String[] macs = new String[macEntries.size()];
			for (int i = 0; i < macEntries.size(); i++) {
				HostEntry entry = (HostEntry) macEntries.get(i);
				macs[i] = entry.address;
			}

			ArrayAdapter<String> macsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, macs);

			macsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			macSpinner.setAdapter(macsAdapter);

			// Spinner reports its initial selection too, so the first MAC's apps load without a
			// tap.
			macSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView parent, View view, int pos, long id) {

					HostEntry entry = (HostEntry) macEntries.get(pos);
					if (entry == null) {
						return;
					}

					loadAppChart(entry.label, TrafficChartFragment.this.days);
				}

				@Override
				public void onNothingSelected(AdapterView parent) {
				}
			});

		} catch (Exception ex) {
		}
	}

	private void loadAppChart(String mac, int days) {

		if (dbHelper == null) {
			return;
		}

		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			long ts = System.currentTimeMillis() / 1000;

			// Same time window as the MAC chart but for one MAC, grouped by app and capped at
			// topAppCount rows, which keeps writes inside appNames.
			String sql = "SELECT SUM(tx) AS tx, SUM(rx) AS rx, (SUM(tx) + SUM(rx)) AS total, app_name " + "FROM traffic " + "WHERE mac=? AND ( " + "timestamp >= " + (ts - days * 24 * 60 * 60)
					+ " AND timestamp < " + ts // [X, Y)
					+ " ) "
					+ "GROUP BY app_name " + "ORDER BY total DESC " + "LIMIT " + topAppCount;

			// The MAC address is bound as an argument, not spliced into the SQL
			Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(mac) });
			cursor.moveToFirst();

			// Clearing here drops the previous MAC's bars before the new ones are built.
			appChart.clear();
			ArrayList barDataSets = new ArrayList();
			int index = 0;
			while (!cursor.isAfterLast()) {

				long tx = cursor.getLong(0);
				long rx = cursor.getLong(1);
				long total = cursor.getLong(2);
				String appName = cursor.getString(3);

				Log.e("SQLiteDBTestingActivity", appName + ", tx=" + String.valueOf(tx) + ", rx=" + String.valueOf(rx));

				ArrayList txEntry = new ArrayList();
				// Here index is 2k for app k, giving TX at 2k + 0.5 and RX at 2k + 1.5; the second
				// app has its bars at 2.5 and 3.5.
				txEntry.add(new BarEntry(index + 0.5f, tx));

				BarDataSet barTxDataSet = new BarDataSet(txEntry, "TX");
				barTxDataSet.setColor(Color.argb(0xff, 0x0e, 0x7b, 0xea));
				barTxDataSet.setDrawValues(true);
				barDataSets.add(barTxDataSet);

				ArrayList rxEntry = new ArrayList();
				rxEntry.add(new BarEntry(index + 1.5f, rx));

				BarDataSet barRxDataSet = new BarDataSet(rxEntry, "RX");
				barRxDataSet.setColor(Color.argb(0xff, 0xea, 0x0e, 0x4c));
				barRxDataSet.setDrawValues(true);
				barDataSets.add(barRxDataSet);

				// index / 2 is the app number k, the same halving the axis formatter applies.
				appNames[index / 2] = appName;

				cursor.moveToNext();
				index += 2;
			}

			cursor.close();

			db.close();

			if (barDataSets.size() > 0) {
				BarData barData = new BarData(barDataSets);
				barData.setValueFormatter(new MillisFormatter());

				appChart.setData(barData);
				appChart.getBarData().setBarWidth(0.5f);
			} else {
				// With no rows the cleared chart shows this description in place of bars.
				appChart.setNoDataTextDescription("No data!");
			}

		} catch (Exception ex) {
			Log.e("SQLiteDBTestingActivity", ex.getMessage());
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Runs the file check and download off the main thread and reports back only through the
	 * fragment's handler; its progress and done hooks are empty.
	 */
	class DownloadDbTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... sUrl) {
			return downloadDatabase(sUrl);
		}

		protected String downloadDatabase(String... sUrl) {
			// Read before the try so the failure path can still send the path on.
			String dbDownloadPath = sUrl[1];
			try {
				URL url = new URL(sUrl[0]);
				URLConnection connection = url.openConnection();
				connection.connect();

				// Content-Length as an int, and the server's modification time, taken before any
				// body is read.
				int fileSize = connection.getContentLength();
				long updatedDate = connection.getLastModified();

				// Check the db file length
				SharedPreferences pref = context.getSharedPreferences(NetConstants.prefsName, Context.MODE_PRIVATE);
				long fileLength = pref.getLong("traffic_analyzer_db_file_size", 0);

				// Equal length with the file present counts as unchanged; length is the only thing
				// compared.
				if (fileLength == fileSize && new File(dbDownloadPath).exists()) { // The same, loading existing file
					Message msg = new Message();
					msg.what = 3;
					msg.obj = new String(dbDownloadPath);
					handler.sendMessage(msg);

					// Returning here skips the message at the end, so one message 3 is sent per
					// run.
					return null;
				}

				// Download the file beside the old copy, which it replaces only once it is whole
				File partFile = new File(dbDownloadPath + ".part");
				InputStream input = new BufferedInputStream(url.openStream(), 8192);
				OutputStream output = new FileOutputStream(partFile);
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;

					// Update progress
					publishProgress("" + (int) ((total * 100) / fileSize));

					// Write data to file
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
				// Replaces the previous copy at the final path in one rename.
				partFile.renameTo(new File(dbDownloadPath));
			} catch (Exception e) {
				// After a failure control falls through to message 3, so loadDatabase still opens
				// any older copy at the path, or dismisses the dialog if there is none.
				Log.e("Error: ", e.getMessage());
				final String errorText = "Fail to update database!(" + e.getMessage() + ")";
				// Toasts have to be made on the main thread
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show();
					}
				});
			}

			// Reached after a finished download or a failure, handing the path to loadDatabase on
			// the handler's thread.
			Message msg = new Message();
			msg.what = 3;
			msg.obj = new String(dbDownloadPath);
			handler.sendMessage(msg);

			return null;
		}

		protected void onDownloadProgress(String... progress) {

		}

		@Override
		protected void onPostExecute(String result) {
			onDownloadDone(result);
		}

		protected void onDownloadDone(String result) {

		}

		@Override
		protected void onProgressUpdate(String... progress) {
			onDownloadProgress(progress);
		}
	}

}
