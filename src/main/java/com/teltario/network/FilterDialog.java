/*
 * Builds and shows a dialog for choosing which SSIDs the shared WifiScanner filters on. The
 * constructor inflates the view and selects the on/off radio from saved preferences. When the
 * filter is on, it reloads the saved names into the scanner. It then fills the checkable list from
 * the scanner's filter list and its last scan. show() wraps that view in an AlertDialog; OK writes
 * the switch and the checked names back to the scanner and preferences, then asks the host
 * activity to rescan through resetFilter. A new instance is built each time the dialog opens, so
 * it reflects the current preferences and scan.
 */
package com.teltario.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.nettool.NetConstants;

import com.teltario.aiextender.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Builds the SSID filter dialog. The list shows saved filter names first, then SSIDs from entries
 * enabled in the last scan that are not already listed.
 */
public class FilterDialog {

	private Context       context = null;
	private View          dialogView     = null;
	private CheckBox      selectAllBox = null;
	private CheckableAdapter listAdapter = null;
	private ListView      listView = null;
	private RadioGroup    modeGroup;
	private RadioButton   disableRadio;
	private RadioButton   enableRadio;
	private LinearLayout  filterContainer;
	
	private WifiScanner wifiScanner = null;

	public FilterDialog(Context context) {
		super();

		wifiScanner = WifiScanner.getInstance();

		this.context = context;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogView = layoutInflater.inflate(R.layout.filter_dialog, null);
		selectAllBox = (CheckBox)dialogView.findViewById(R.id.selectAllCheckBox);
		selectAllBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Copies the box's new state onto every row, then redraws the list so the rows
				// show it.
				int state = ((CheckBox)view).isChecked() ? 1 : 0;
				for (int i = 0; i < listAdapter.getItemCount(); ++i) {
					listAdapter.getItem(i).checked = (state != 0 ? true: false);
				}
				listAdapter.notifyDataSetChanged();
			}
		});

		modeGroup      = (RadioGroup)dialogView.findViewById(R.id.filterModeGroup);
		disableRadio   = (RadioButton)dialogView.findViewById(R.id.disableFilterRadio);
		enableRadio    = (RadioButton)dialogView.findViewById(R.id.enableFilterRadio);
		filterContainer = (LinearLayout)dialogView.findViewById(R.id.filterContainer);
		modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int radioButtonID) {
				// The checked button is told apart by the tag set on it in the layout, so a button
				// whose tag matches neither value leaves the visibility unchanged.
				RadioButton radioButton = (RadioButton)dialogView.findViewById(radioButtonID);
				String result = (String)radioButton.getTag();
				if (result.equals("disable_filter")) {
					filterContainer.setVisibility(View.GONE);
				} else if (result.equals("enable_filter")) {
					filterContainer.setVisibility(View.VISIBLE);
				}
			}
		});
		SharedPreferences settings = context.getSharedPreferences(NetConstants.prefsName, Context.MODE_PRIVATE);
		if (settings.getBoolean("filter_function", false) == false) {
			// Checking a button here also fires the listener above; the explicit visibility call
			// sets the same state.
			disableRadio.setChecked(true);
			filterContainer.setVisibility(View.GONE);
		} else {
			enableRadio.setChecked(true);
			filterContainer.setVisibility(View.VISIBLE);

			// Reloading from preferences replaces whatever names the scanner held, so the list
			// below starts from the saved names.
			WifiScanner.getInstance().clearFilter();
			try {
				List<String> filterList = Arrays.asList(settings.getString("filter_list", "").split("\t"));
				for (int i = 0; i < filterList.size(); ++i) {
					// An empty saved list splits into one empty name, which is no filter name.
					if (filterList.get(i).length() > 0) {
						WifiScanner.getInstance().addFilter(filterList.get(i));
					}
				}
			} catch (Exception e) {
			}
		}

		listAdapter = new CheckableAdapter(context);
		listView = (ListView)dialogView.findViewById(R.id.filterListView);
		listView.setAdapter(listAdapter);
		
		// bssidList holds the BSSIDs of the last scan in strongest-signal-first order, so new
		// SSIDs are appended in that order.
		Iterator iter = wifiScanner.getBssidList().iterator();
		listAdapter.clear();

		// When the filter is off, the scanner's list was not reloaded above, so these are whatever
		// names it already held.
		ArrayList ssidFilterList = WifiScanner.getInstance().getFilterList();
		for (int i = 0; i < ssidFilterList.size(); ++i) {
			listAdapter.addName((String)ssidFilterList.get(i));
		}
		while (iter.hasNext()) {
			String bssid = (String) iter.next();
			ScanEntry entry = wifiScanner.getEntry(bssid);
			if (entry == null) {
				continue;
			}
			ScanResult scanResult = entry.scanResult;
			if (scanResult == null) {
				continue;
			}
			// An empty SSID gives no name to filter on.
			if (scanResult.SSID.equals("")) {
				continue;
			}
			// Only entries seen in the last scan are enabled. The name check skips SSIDs already
			// listed, so an SSID sent by several BSSIDs appears once; matching is case-sensitive.
			if (entry.enabled) {
				boolean found = false;
				for (int i = 0; i < listAdapter.getItemCount(); ++i) {
					if ( listAdapter.getItem(i).name.equals(entry.scanResult.SSID) ) {
						found = true;
						break;
					}
				}
				if (found == false) {
					listAdapter.addName(entry.scanResult.SSID);
				}
			}
		}
	}

	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("SSID Filter");
		builder.setView(dialogView);
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences settings = context.getSharedPreferences(NetConstants.prefsName, Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = settings.edit();
				// When the filter is turned off only the switch is saved; filter_list and the
				// scanner's names keep their previous values.
				boolean enabled = enableRadio.isChecked();
				prefsEditor.putBoolean("filter_function", enabled);
				if (enabled) {
					// The scanner's list is rebuilt from the checked rows only; addFilter drops
					// duplicates.
					WifiScanner.getInstance().clearFilter();
					for (int i = 0; i < listAdapter.getItemCount(); ++i) {
						if (listAdapter.getItem(i).checked == true) {
							WifiScanner.getInstance().addFilter(listAdapter.getItem(i).name);
						}
					}

					ArrayList filterList = WifiScanner.getInstance().getFilterList();
					StringBuilder filterStr = new StringBuilder();
					// Each name is followed by a tab, so names a and b are saved as a, tab, b,
					// tab, which the loaders split back into the two names.
					for (String name : (ArrayList<String>)filterList) {
						filterStr.append(name);
						filterStr.append("\t");
					}
					prefsEditor.putString("filter_list", filterStr.toString());
				}
				prefsEditor.commit();
				dialog.dismiss();
				
				// The context is cast to ItemSelectionListener, so the dialog must be built from
				// an activity of that type; resetFilter then rescans so the new filter applies.
				ItemSelectionListener callback = (ItemSelectionListener)context;
				if (callback != null) {
					callback.resetFilter();
				}					
			}
		});
		builder.show();
	}
}
