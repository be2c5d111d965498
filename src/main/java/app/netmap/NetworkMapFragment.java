/*
 * Shows the engine's discovered devices as a scrolling list: a header row for the gateway, then
 * one card per device that passes the type filter. Each card carries live rates, a speed chart and
 * an action panel driven by the device's operation log. onCreateView takes the engine singleton,
 * registers stateListener and fills NetworkMapAdapter, whose rebuildItems copies and filters the
 * engine's device list and puts the gateway first. Engine ticks reach stateListener, which moves
 * the pull-to-refresh spinner by discoverState and rebuilds the list, and a pull starts device,
 * Wi-Fi and WAN discovery. A Handler loop re-posts refreshTask until stopRefresh, and onDestroy
 * stops it and unregisters the listener before dropping manager.
 */
package app.netmap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.teltario.aiextender.CustomSpeedLineChart;
import com.teltario.aiextender.EditDeviceSettingsActivity;
import com.teltario.aiextender.R;

import app.extender.RouterDevice;
import app.extender.ClientInfo;
import app.extender.ExtenderEngine;
import app.extender.ExtenderSession;
import app.extender.LogHelper;
import app.extender.TimestampedRecord;

import java.util.ArrayList;

/**
 * manager, adapter and swipeRefresh are shared by the listener, the adapter's bind code and the
 * dialogs, so they are set in onCreateView, and manager is cleared only in onDestroy after the
 * listener is removed.
 */
public class NetworkMapFragment extends Fragment {

    /**
     * Columns for the list: 1 or less gives a single-column LinearLayoutManager, more gives a
     * grid. Set from the "column-count" argument in onCreate.
     */
    private int columnCount = 1;
    /**
     * Non-null only while the refresh loop runs; startRefresh and stopRefresh use it as the
     * running flag, and onCreateView posts to it right after startRefresh.
     */
    private Handler handler = null;
    /**
     * Delay between refreshTask runs in milliseconds, as Handler.postDelayed takes it, so the loop
     * fires about once a second.
     */
    private long refreshInterval = 1000;
    /**
     * Incremented once per refreshTask run, after onTick returns.
     */
    private long updateCount = 0;
    /**
     * Engine singleton, taken in onCreateView; the listener, the adapter and the refresh callbacks
     * read its discoverState, devices, gatewayIp and flags.
     */
    private ExtenderEngine manager = null;
    /**
     * Created in onCreateView only when the layout holds a RecyclerView; stateListener and the
     * firmware dialog call its rebuildItems.
     */
    private NetworkMapAdapter adapter = null;
    /**
     * Set only when the inflated root view is a SwipeRefreshLayout, which is why the code checks
     * it for null before each use.
     */
    private SwipeRefreshLayout swipeRefresh = null;

    //region Lifecycle

    public static NetworkMapFragment newInstance(int columnCount) {
        // Stores the count under "column-count", the same key onCreate reads, so the value comes
        // back through the arguments Bundle when the fragment is re-created.
        NetworkMapFragment fragment = new NetworkMapFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stops the Handler loop first, then unregisters stateListener while manager is still set;
     * clearing manager before the removal would leave the listener registered with the engine
     * singleton.
     */
    @Override
    public void onDestroy() {
        stopRefresh();
        manager.removeTimeListener(stateListener);
        manager = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    //endregion

    //region User Interface

    public void openAihomeApp() {
        // Asks the package manager for a launch intent for the package named here; the result is
        // null when no launchable activity for it exists on the device.
        Intent i = getActivity().getPackageManager().getLaunchIntentForPackage("com.teltario.aihome");
        if (i == null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + "com.teltario.aihome"));
            startActivity(intent);
        } else {
            startActivity(i);
        }
    }

    public void openDeviceDetail(String macAddress) {
        // A null or empty MAC leaves the current screen as it is, so taps on rows without an
        // address do nothing.
        if (macAddress == null || macAddress.isEmpty()) {
            return;
        }
        // The detail screen receives the address under the "MAC" extra key.
        Intent i = new Intent(getActivity(), EditDeviceSettingsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("MAC", macAddress);
        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * Asks whether to start a live firmware update on device. The positive button starts the
     * update on a new ExtenderSession. The neutral button deletes every state 11 record from the
     * device's operation log and rebuilds the list, which removes the warning panel unless an
     * older entry sets another one. Cancelling with back or an outside tap only closes the dialog
     * and leaves the log and the row unchanged.
     */
    public void showFirmwareUpdateDialog(final RouterDevice device) {
        String title = getString(R.string.wizard_warning);
        String message = getString(R.string.wizard_remove_message);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        dialog.setPositiveButton(R.string.wizard_remove, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface diag, int id)
            {
                diag.dismiss();
                device.startFirmwareLiveUpdateInThread(new ExtenderSession());
            }
        });
        dialog.setNeutralButton(R.string.wizard_close, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface diag, int id)
            {
                diag.dismiss();
                // Walks from the end so that removing entry i does not shift entries still to be
                // checked; for a log of states [3, 11, 11] both 11s go and the 3 stays.
                for (int i = device.operationLog.size() - 1; i >= 0; i--) {
                    TimestampedRecord log = (TimestampedRecord) device.operationLog.get(i);
                    if (log.state == 11) {
                        device.operationLog.remove(i);
                    }
                }
                // Rebinds every row so the panel follows the trimmed log; the bind loop then finds
                // the next-newest handled state, if there is one.
                adapter.rebuildItems();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

            }
        });
        dialog.create().show();
    }

    /**
     * A cancelable dialog with one OK button that only dismisses it; the action panels use it to
     * explain a row's current state.
     */
    public void showMessage(String title, String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface diag, int id)
            {
                diag.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

            }
        });
        dialog.create().show();
    }

    /**
     * Removes every pending callback, including the one-shot runnable posted in onCreateView, and
     * clears handler so startRefresh can start the loop again. A second call returns at once.
     */
    public void stopRefresh() {
        if (handler == null) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    /**
     * Starts a loop only when none is running, so repeated calls never stack two refreshTask
     * chains. The first run comes after one refreshInterval, not at once.
     */
    public void startRefresh() {
        if (handler != null) {
            return;
        }
        handler = new Handler();
        handler.postDelayed(refreshTask, refreshInterval);
    }

    public void onTick() {
        //do nothing
    }

    /**
     * Schedules its next run before doing the tick work, on the thread that created handler.
     * stopRefresh ends the chain by removing the pending post and clearing handler.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(refreshTask, refreshInterval);
            onTick();
            updateCount++;
        }
    };

    /**
     * Called by the engine on its ticks and branches on manager.discoverState; every path returns
     * true. In state 1 it turns the spinner on and returns without a rebuild. State 2 stops the
     * spinner and rebuilds, and state 3 stops a running spinner and rebuilds. Any other state, and
     * state 1 or 3 when the spinner is already where that state puts it, falls through to a plain
     * rebuild.
     */
    ExtenderEngine.TimeListener stateListener = new ExtenderEngine.TimeListener() {
        @Override
        public boolean onTick(long time) {
            if (manager.discoverState == 1) {
                if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
                    LogHelper.logMessage("AiExtender", "NetworkMapFragment updateUI " + time);
                    swipeRefresh.setRefreshing(true);
                    return true;
                }
            }
            else if (manager.discoverState == 2) {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
                adapter.rebuildItems();
                return true;
            }
            else if (manager.discoverState == 3) {
                // Acts only while a spinner shows, so the log line and the stop call happen once
                // per refresh; later ticks in state 3 reach the plain rebuild below.
                if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                    LogHelper.logMessage("AiExtender", "NetworkMapFragment updateUI " + time);
                    swipeRefresh.setRefreshing(false);
                    adapter.rebuildItems();
                    return true;
                }
            }
            // Reached by every state not handled above, so the list is rebuilt on most ticks.
            adapter.rebuildItems();
            return true;
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the default of one column stays.
        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; the fragment manager adds the returned view to container.
        View view = inflater.inflate(R.layout.fragment_networkmap_list, container, false);

        View recyclerView = view.findViewById(R.id.recycler_list);
        // Each view creation registers stateListener with the engine singleton; onDestroy is where
        // it is removed.
        manager = ExtenderEngine.getInstance();
        manager.addTimeListener(stateListener);
        // List setup runs only if recycler_list is a RecyclerView; otherwise adapter stays null.
        if (recyclerView instanceof RecyclerView) {
            Context context = recyclerView.getContext();
            RecyclerView recycler = (RecyclerView) recyclerView;
            if (columnCount <= 1) {
                recycler.setLayoutManager(new LinearLayoutManager(context));
            }
            else {
                recycler.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
            // rebuildItems fills the items before the adapter is attached, so the first layout
            // already has the gateway header.
            adapter = new NetworkMapAdapter();
            adapter.rebuildItems();
            recycler.setAdapter(adapter);
        }

        // The layout's root doubles as the pull-to-refresh container when it is a
        // SwipeRefreshLayout.
        if (view instanceof SwipeRefreshLayout) {
            swipeRefresh = (SwipeRefreshLayout) view;
            swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.mprimary));
            // A pull starts device, Wi-Fi and WAN discovery without waiting for them. The spinner
            // is not stopped here; stateListener stops it on a later tick from discoverState.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    LogHelper.logMessage("AiExtender", "NetworkMapFragment onRefresh");
                    manager.discoverDevicesAsync(new ExtenderSession());
                    manager.discoverWifiAsync();
                    manager.checkWanAsync(new ExtenderSession());
                }
            });
        }

        // startRefresh must run first because it creates handler, which the post below uses.
        startRefresh();
        // Posted rather than run directly, so it runs on a later turn of the main loop after
        // onCreateView has returned. It shows the spinner when discoverState is already 1 at
        // creation, since stateListener only turns it on at a tick.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (manager.discoverState == 1 && swipeRefresh != null) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        });

        return view;
    }

    /**
     * Adapter over items, a copy of the engine's device list built by rebuildItems with the
     * gateway always at index 0. Position 0 uses view type 0 and HeaderViewHolder, and every other
     * position uses type 1 and DeviceViewHolder, so onBindViewHolder can cast by position.
     */
    public class NetworkMapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Raw list of RouterDevice, cleared and refilled in place on each rebuildItems call.
         */
        private ArrayList items = new ArrayList();

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 marks the header at position 0; onCreateViewHolder inflates the header layout
            // for it.
            return position == 0 ? 0 : 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // The header shows WAN reachability, the gateway name, the count of online devices and
            // a badge; its device is the gateway that rebuildItems put at index 0.
            if (position == 0) {
                RouterDevice device = (RouterDevice) items.get(position);
                HeaderViewHolder h = (HeaderViewHolder) holder;
                if (manager.wanReachable) {
                    h.statusText.setText(R.string.netmap_connected);
                    h.statusIcon.setImageResource(R.drawable.netmap_icon_status);
                }
                else {
                    h.statusText.setText(R.string.netmap_disconnected);
                    h.statusIcon.setImageResource(R.drawable.netmap_icon_status_s);
                }
                // Underscores in the gateway's name are shown as spaces, so "RT_AC68U" is
                // shown as "RT AC68U".
                h.nameText.setText(device.name.replace("_", " "));
                // Starts at index 1 to skip the gateway itself; with three listed devices of which
                // two report "Online", the header shows 2 and the online icon.
                int onlineCount = 0;
                for (int i = 1; i < items.size(); i++) {
                    RouterDevice item = (RouterDevice) items.get(i);
                    if (item.status.equals("Online")) {
                        onlineCount++;
                    }
                }
                h.countText.setText(String.valueOf(onlineCount));
                if (onlineCount > 0) {
                    h.countIcon.setImageResource(R.drawable.netmap_icon_status);
                }
                else {
                    h.countIcon.setImageResource(R.drawable.netmap_icon_status_s);
                }
                // The badge needs the gateway's connectionState to be "Connected" and at least one
                // device to be online; otherwise GONE removes it from the layout.
                if (device.connectionState.equals("Connected") && onlineCount > 0) {
                    h.badge.setVisibility(View.VISIBLE);
                }
                else {
                    h.badge.setVisibility(View.GONE);
                }
                // The placeholder gateway from rebuildItems has an empty type, so it never gets a
                // click action. The listener is cleared in that case so a recycled header does not
                // keep an old one.
                if (device.type.length() > 0) {
                    h.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAihomeApp();
                        }
                    });
                }
                else {
                    h.root.setOnClickListener(null);
                }
            }
            else {
                RouterDevice device = (RouterDevice) items.get(position);
                DeviceViewHolder dvh = (DeviceViewHolder) holder;
                dvh.device = device;

                // Status line: empty when status is empty, "OFFLINE" for "Offline", "NEED LOGIN"
                // when online but the connection failed or auth failed, and a rate summary when
                // online and "Connected". Every other combination leaves it empty.
                String statusText = "";
                if (!device.status.equals("")) {
                    if (device.status.equals("Offline")) {
                        statusText = "OFFLINE";
                    }
                    else if (!device.status.equals("") && device.status.equals("Online")) {
                        if (device.connectionState.equals("Failed") || device.connectionState.equals("Auth failed")) {
                            statusText = "NEED LOGIN";
                        }
                        else if (device.connectionState.equals("Connected")) {
                            // Download is the largest of the internet receive rate, with a
                            // negative value counted as 0, and the wired and three Wi-Fi transmit
                            // rates, rounded up to KB. With internetRxRate 2048, wiredTxRate 0 and
                            // wifi0TxRate 5000 the maximum is 5000, and ceil(5000 / 1024.0) gives
                            // 5.
                            long maxDownloads = 0;
                            if (0 > device.internetRxRate) {
                                maxDownloads = 0;
                            }
                            else {
                                maxDownloads = device.internetRxRate;
                            }
                            if (maxDownloads <= device.wiredTxRate) {
                                maxDownloads = device.wiredTxRate;
                            }
                            if (maxDownloads <= device.wifi0TxRate) {
                                maxDownloads = device.wifi0TxRate;
                            }
                            if (maxDownloads <= device.wifi1TxRate) {
                                maxDownloads = device.wifi1TxRate;
                            }
                            if (maxDownloads <= device.wifi2TxRate) {
                                maxDownloads = device.wifi2TxRate;
                            }
                            maxDownloads = (long) Math.ceil(maxDownloads / 1024.0);

                            // Upload pairs the internet transmit rate with the wired and Wi-Fi
                            // receive rates and rounds up the same way, so 1 to 1024 gives 1 and
                            // 1025 gives 2; a negative internet rate stays at 0.
                            long maxUploads = 0;
                            if (0 <= device.internetTxRate) {
                                maxUploads = device.internetTxRate;
                            }
                            if (maxUploads <= device.wiredRxRate) {
                                maxUploads = device.wiredRxRate;
                            }
                            if (maxUploads <= device.wifi0RxRate) {
                                maxUploads = device.wifi0RxRate;
                            }
                            if (maxUploads <= device.wifi1RxRate) {
                                maxUploads = device.wifi1RxRate;
                            }
                            if (maxUploads <= device.wifi2RxRate) {
                                maxUploads = device.wifi2RxRate;
                            }
                            maxUploads = (long) Math.ceil(maxUploads / 1024.0);

                            statusText = "Download   " + maxDownloads + " KB   |   Upload   " + maxUploads + " KB";
                        }
                    }
                }
                // The line icon follows status only, so an online device that needs a login still
                // shows the online line.
                if (device.status.equals("Online")) {
                    dvh.typeIcon.setImageResource(R.drawable.netmap_line_online);
                }
                else {
                    dvh.typeIcon.setImageResource(R.drawable.netmap_line_offline);
                }
                // Router, DSL and Cable Modem types get the router icon; every other type gets the
                // access point icon.
                if (device.type.equals("Router") || device.type.equals("DSL") || device.type.equals("Cable Modem")) {
                    dvh.deviceIcon.setImageResource(R.drawable.ic_router_white);
                }
                else {
                    dvh.deviceIcon.setImageResource(R.drawable.ic_access_point);
                }
                dvh.nameText.setText(device.name);
                dvh.modelText.setText(device.hostString);

                // The address line falls back to ssid when there are no wireless
                // entries. Otherwise it lists every entry's SSID, one per line.
                String ssids = device.ssid;
                for (int i = 0; i < device.wirelessEntries.size(); i++) {
                    ClientInfo clientInfo = (ClientInfo) device.wirelessEntries.get(i);
                    if (i == 0) {
                        ssids = clientInfo.ssid;
                    }
                    else {
                        ssids += "\n" + clientInfo.ssid;
                    }
                }
                dvh.addressText.setText(ssids);
                dvh.statusText.setText(statusText);
                // Reset on each bind because rows are recycled; if no log entry has a handled
                // state, the panel stays hidden.
                dvh.actionView.setVisibility(View.GONE);
                // the newest log entry with a known state decides the action panel
                for (int i = device.operationLog.size() - 1; i >= 0; i--) {
                    // Entries whose state has no branch here are passed over, so an older entry
                    // can still decide; state 1 ends the search with the panel hidden. For a log
                    // ending in states [3, 7], 7 is passed over and 3 shows the open-detail panel.
                    final TimestampedRecord log = (TimestampedRecord) device.operationLog.get(i);
                    if (log.state == 1) {
                        break;
                    }
                    else if (log.state == 2) {
                        dvh.actionIcon.setImageResource(R.drawable.netmap_more);
                        dvh.actionText.setText(R.string.wizard_configuring_extender);
                        dvh.actionView.setVisibility(View.VISIBLE);
                        dvh.actionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMessage(getString(R.string.wizard_configuring_extender), "");
                            }
                        });
                        dvh.progressBar.setVisibility(View.GONE);
                        dvh.warningIcon.setVisibility(View.GONE);
                        break;
                    }
                    else if (log.state == 3) {
                        dvh.actionIcon.setImageResource(R.drawable.netmap_go);
                        dvh.actionText.setText(R.string.fragment_device_open);
                        dvh.actionView.setVisibility(View.VISIBLE);
                        // The MAC travels in the view tag and the click reads it back from the
                        // view, so a recycled panel opens the device it was last bound to.
                        dvh.actionView.setTag(device.macAddress);
                        dvh.actionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String address = (String)v.getTag();
                                LogHelper.logMessage("AiExtender", "onClick " + address);
                                openDeviceDetail(address);
                            }
                        });
                        dvh.progressBar.setVisibility(View.GONE);
                        dvh.warningIcon.setVisibility(View.GONE);
                        break;
                    }
                    else if (log.state == 4) {
                        dvh.actionIcon.setImageResource(R.drawable.netmap_alert);
                        dvh.actionText.setText(R.string.netmap_loading);
                        dvh.actionView.setVisibility(View.VISIBLE);
                        dvh.actionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMessage(getString(R.string.netmap_loading), getString(R.string.netmap_loading_notes));
                            }
                        });
                        // States 4, 12 and 13 show the progress bar; states 5 and 11 show the
                        // warning icon instead.
                        dvh.progressBar.setVisibility(View.VISIBLE);
                        dvh.warningIcon.setVisibility(View.GONE);
                        break;
                    }
                    else if (log.state == 5) {
                        dvh.actionIcon.setImageResource(R.drawable.netmap_alert);
                        dvh.actionText.setText(R.string.firmware_upgrading);
                        dvh.actionView.setVisibility(View.VISIBLE);
                        dvh.actionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMessage(getString(R.string.firmware_upgrading_title), getString(R.string.firmware_upgrading_notes) + "\n\n" + getString(R.string.firmware_do_poweroff));
                            }
                        });
                        dvh.progressBar.setVisibility(View.GONE);
                        dvh.warningIcon.setVisibility(View.VISIBLE);
                        break;
                    }
                    else if (log.state == 11) {
                        dvh.actionIcon.setImageResource(R.drawable.netmap_alert);
                        dvh.actionText.setText(R.string.wizard_warning);
                        dvh.actionView.setVisibility(View.VISIBLE);
                        // The click handler keeps this row's device, so the update dialog acts on
                        // the device that was bound when the panel was set up.
                        final RouterDevice target = device;
                        dvh.actionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showFirmwareUpdateDialog(target);
                            }
                        });
                        dvh.progressBar.setVisibility(View.GONE);
                        dvh.warningIcon.setVisibility(View.VISIBLE);
                        break;
                    }
                    else if (log.state == 12) {
                        dvh.actionIcon.setImageResource(R.drawable.netmap_alert);
                        dvh.actionText.setText(R.string.wizard_step_4);
                        dvh.actionView.setVisibility(View.VISIBLE);
                        dvh.actionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMessage(getString(R.string.wizard_step_4), getString(R.string.wizard_remove_message));
                            }
                        });
                        dvh.progressBar.setVisibility(View.VISIBLE);
                        dvh.warningIcon.setVisibility(View.GONE);
                        break;
                    }
                    else if (log.state == 13) {
                        dvh.actionIcon.setImageResource(R.drawable.netmap_alert);
                        dvh.actionText.setText(R.string.wizard_step_3);
                        dvh.actionView.setVisibility(View.VISIBLE);
                        dvh.actionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMessage(getString(R.string.wizard_step_3), getString(R.string.wizard_remove_message));
                            }
                        });
                        dvh.progressBar.setVisibility(View.VISIBLE);
                        dvh.warningIcon.setVisibility(View.GONE);
                        break;
                    }
                    else if (log.state == 14) {
                        dvh.actionIcon.setImageResource(R.drawable.netmap_alert);
                        dvh.actionText.setText(R.string.wizard_step_2);
                        dvh.actionView.setVisibility(View.VISIBLE);
                        dvh.actionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // log is final, so the dialog shows the label of the entry that
                                // matched when the row was bound.
                                showMessage(getString(R.string.wizard_step_2), log.label);
                            }
                        });
                        dvh.progressBar.setVisibility(View.GONE);
                        dvh.warningIcon.setVisibility(View.GONE);
                        break;
                    }
                    else if (log.state == 15) {
                        dvh.actionIcon.setImageResource(R.drawable.netmap_alert);
                        dvh.actionText.setText(R.string.wizard_step_1);
                        dvh.actionView.setVisibility(View.VISIBLE);
                        dvh.actionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMessage(getString(R.string.wizard_step_1), log.label);
                            }
                        });
                        dvh.progressBar.setVisibility(View.GONE);
                        dvh.warningIcon.setVisibility(View.GONE);
                        break;
                    }
                }

                // Hidden first so a recycled row does not keep another device's card; it is shown
                // again below only when autoReconnect is set.
                dvh.loginCard.setVisibility(View.GONE);
                if (device.autoReconnect) {
                    // The "[SSID]" placeholder in the string resource is replaced with the
                    // address-line text, which may hold several SSIDs on separate lines.
                    dvh.loginText.setText(getString(R.string.repeater_try_login).replace("[SSID]", ssids));
                    final RouterDevice target = device;
                    final DeviceViewHolder dvHolder = dvh;
                    dvh.loginButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing the device's flag keeps the card hidden on later binds too,
                            // not only in this view.
                            target.autoReconnect = false;
                            dvHolder.loginCard.setVisibility(View.GONE);
                        }
                    });
                    dvh.loginCard.setVisibility(View.VISIBLE);
                }

                // The client count shows only while connected, and even then is hidden for product
                // ids containing "RP-" or "WMP-".
                if (device.connectionState.equals("Connected")) {
                    dvh.signalText.setText(String.valueOf(device.clientCount));
                    dvh.signalText.setVisibility(View.VISIBLE);
                    dvh.signalLabel.setVisibility(View.VISIBLE);
                    if (device.productId.contains("RP-") || device.productId.contains("WMP-")) {
                        dvh.signalText.setVisibility(View.GONE);
                        dvh.signalLabel.setVisibility(View.GONE);
                    }
                }
                else {
                    dvh.signalText.setVisibility(View.GONE);
                    dvh.signalLabel.setVisibility(View.GONE);
                }

                if (device.connectionState.equals("Connected")) {
                    // Works on shallow copies of the ten rate histories, so the sizes measured
                    // below still bound the reads if the device's lists change meanwhile.
                    ArrayList internetRxHistory = (ArrayList)device.internetRxRateHistory.clone();
                    ArrayList internetTxHistory = (ArrayList)device.internetTxRateHistory.clone();
                    ArrayList wiredRxHistory = (ArrayList)device.wiredRxRateHistory.clone();
                    ArrayList wiredTxHistory = (ArrayList)device.wiredTxRateHistory.clone();
                    ArrayList wifi0RxHistory = (ArrayList)device.wifi0RxRateHistory.clone();
                    ArrayList wifi0TxHistory = (ArrayList)device.wifi0TxRateHistory.clone();
                    ArrayList wifi1RxHistory = (ArrayList)device.wifi1RxRateHistory.clone();
                    ArrayList wifi1TxHistory = (ArrayList)device.wifi1TxRateHistory.clone();
                    ArrayList wifi2RxHistory = (ArrayList)device.wifi2RxRateHistory.clone();
                    ArrayList wifi2TxHistory = (ArrayList)device.wifi2TxRateHistory.clone();
                    // count is the shortest of the ten lengths, so every index below it exists in
                    // all copies; with lengths 40, 38 and 45 among them, count is 38.
                    int count = internetRxHistory.size();
                    if (internetTxHistory.size() < count) {
                        count = internetTxHistory.size();
                    }
                    if (wiredRxHistory.size() < count) {
                        count = wiredRxHistory.size();
                    }
                    if (wiredTxHistory.size() < count) {
                        count = wiredTxHistory.size();
                    }
                    if (wifi0RxHistory.size() < count) {
                        count = wifi0RxHistory.size();
                    }
                    if (wifi0TxHistory.size() < count) {
                        count = wifi0TxHistory.size();
                    }
                    if (wifi1RxHistory.size() < count) {
                        count = wifi1RxHistory.size();
                    }
                    if (wifi1TxHistory.size() < count) {
                        count = wifi1TxHistory.size();
                    }
                    if (wifi2RxHistory.size() < count) {
                        count = wifi2RxHistory.size();
                    }
                    if (wifi2TxHistory.size() < count) {
                        count = wifi2TxHistory.size();
                    }

                    // peak rate per sample in KB over the last 30 samples
                    float[] downloadSpeeds = new float[30];
                    // The chart always gets 30 points, newest last: index = count - 30 + i puts
                    // the last sample in slot 29. With count 12, slots 0 to 17 get 0 and slots 18
                    // to 29 read samples 0 to 11.
                    for (int i = 0; i < 30; i++) {
                        int index = count - 30 + i;
                        if (index < 0) {
                            downloadSpeeds[i] = 0;
                            continue;
                        }
                        // Entries are unboxed as Long before widening to float, so any other boxed
                        // type in a history throws ClassCastException here.
                        float internetRate = (long)internetRxHistory.get(index);
                        float wiredRate = (long)wiredTxHistory.get(index);
                        float wifi0Rate = (long)wifi0TxHistory.get(index);
                        float wifi1Rate = (long)wifi1TxHistory.get(index);
                        float wifi2Rate = (long)wifi2TxHistory.get(index);
                        float speed = 0;
                        if (0 > internetRate) {
                            speed = 0;
                        }
                        else {
                            speed = internetRate;
                        }
                        if (speed <= wiredRate) {
                            speed = wiredRate;
                        }
                        if (speed <= wifi0Rate) {
                            speed = wifi0Rate;
                        }
                        if (speed <= wifi1Rate) {
                            speed = wifi1Rate;
                        }
                        if (speed <= wifi2Rate) {
                            speed = wifi2Rate;
                        }
                        // Divided by 1024 without rounding, unlike the status line, so the chart
                        // keeps fractions: 1536 becomes 1.5.
                        downloadSpeeds[i] = speed / 1024;
                    }
                    // Same windowing as downloads, pairing internet transmit with the wired and
                    // Wi-Fi receive rates, as the upload figure in the status line does.
                    float[] uploadSpeeds = new float[30];
                    for (int i = 0; i < 30; i++) {
                        int index = count - 30 + i;
                        if (index < 0) {
                            uploadSpeeds[i] = 0;
                            continue;
                        }
                        float internetRate = (long)internetTxHistory.get(index);
                        float wiredRate = (long)wiredRxHistory.get(index);
                        float wifi0Rate = (long)wifi0RxHistory.get(index);
                        float wifi1Rate = (long)wifi1RxHistory.get(index);
                        float wifi2Rate = (long)wifi2RxHistory.get(index);
                        float speed = 0;
                        if (0 > internetRate) {
                            speed = 0;
                        }
                        else {
                            speed = internetRate;
                        }
                        if (speed <= wiredRate) {
                            speed = wiredRate;
                        }
                        if (speed <= wifi0Rate) {
                            speed = wifi0Rate;
                        }
                        if (speed <= wifi1Rate) {
                            speed = wifi1Rate;
                        }
                        if (speed <= wifi2Rate) {
                            speed = wifi2Rate;
                        }
                        uploadSpeeds[i] = speed / 1024;
                    }
                    // Both arrays hold 30 values, aligned slot by slot in time.
                    dvh.speedChart.setData(downloadSpeeds, uploadSpeeds);
                    dvh.speedChart.setVisibility(View.VISIBLE);
                }
                else {
                    dvh.speedChart.setVisibility(View.GONE);
                }

                // The whole card opens the detail screen for the MAC read back from its tag;
                // openDeviceDetail ignores a null or empty one.
                dvh.card.setTag(device.macAddress);
                dvh.card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String address = (String)v.getTag();
                        LogHelper.logMessage("AiExtender", "onClick " + address);
                        openDeviceDetail(address);
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType comes from getItemViewType: 0 inflates the header layout, anything else the
            // device card.
            if (viewType == 0) {
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_networkmap_header, parent, false));
            }
            else {
                return new DeviceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_networkmap_item, parent, false));
            }
        }

        /**
         * Called from onCreateView, stateListener and the firmware dialog. Each call rebuilds
         * items from scratch out of manager.devices and redraws the whole list, so it must run on
         * the main thread while manager is set.
         */
        public void rebuildItems() {
            items.clear();
            items.addAll(manager.devices);

            // Walks backwards so removals do not skip entries. When forceMatch is set, nothing is
            // filtered. Otherwise entries with webdavIsNotDefault "0" are dropped, and so is anything
            // whose type is not Repeater, PLC or WMP.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (manager.forceMatch) {
                    break;
                }
                RouterDevice device = (RouterDevice)items.get(i);
                if (device.webdavIsNotDefault.equalsIgnoreCase("0")) {
                    items.remove(i);
                }
                else if (device.type.equals("Repeater") || device.type.equals("PLC") || device.type.equals("WMP")) {

                }
                else {
                    items.remove(i);
                }
            }

            RouterDevice gateway = null;
            // The gateway is looked up in the engine's full list, not the filtered one. The first
            // online device whose hostString equals gatewayIp, ignoring case, wins.
            for (int i = 0; i < manager.devices.size(); i++) {
                gateway = (RouterDevice)manager.devices.get(i);
                if (gateway.status.equals("Online") && gateway.hostString.equalsIgnoreCase(manager.gatewayIp)) {
                    break;
                }
                gateway = null;
            }

            // With no online match, a placeholder gateway is made from gatewayIp with status
            // "Online" and an empty type, so the header still shows and getItemCount is never 0
            // after a rebuild.
            if (gateway == null) {
                gateway = new RouterDevice();
                gateway.status = "Online";
                gateway.name = manager.gatewayIp;
                gateway.hostString = manager.gatewayIp;
                gateway.type = "";
            }

            // Inserted after filtering, so the type filter never sees the gateway and the header
            // stays at position 0.
            items.add(0, gateway);

            // Signals a full change, so every visible row is rebound, including the header's
            // online count.
            notifyDataSetChanged();
        }

        /**
         * Looks up the device card's views once per inflation so binding does not repeat
         * findViewById; device is set to the row's RouterDevice on each bind.
         */
        public class DeviceViewHolder extends RecyclerView.ViewHolder {
            public final View root;
            public final CardView card;
            public final ImageView typeIcon;
            public final ImageView deviceIcon;
            public final TextView nameText;
            public final TextView modelText;
            public final TextView addressText;
            public final TextView statusText;
            public final TextView signalText;
            public final TextView signalLabel;
            public final View actionView;
            public final ImageView actionIcon;
            public final TextView actionText;
            public final ProgressBar progressBar;
            public final ImageView warningIcon;
            public final CustomSpeedLineChart speedChart;
            public final CardView loginCard;
            public final TextView loginText;
            public final TextView loginButton;
            public RouterDevice device;

            public DeviceViewHolder(View v) {
                super(v);
                root = v;
                card = v.findViewById(R.id.device_card_item);
                typeIcon = v.findViewById(R.id.item_type_icon);
                deviceIcon = v.findViewById(R.id.item_device_icon);
                nameText = v.findViewById(R.id.item_name_text);
                modelText = v.findViewById(R.id.item_model_text);
                addressText = v.findViewById(R.id.item_address_text);
                statusText = v.findViewById(R.id.item_status_text);
                signalText = v.findViewById(R.id.item_signal_text);
                signalLabel = v.findViewById(R.id.item_signal_label);
                actionView = v.findViewById(R.id.item_action_panel);
                actionIcon = v.findViewById(R.id.item_action_icon);
                actionText = v.findViewById(R.id.item_action_text);
                progressBar = v.findViewById(R.id.item_action_progress);
                warningIcon = v.findViewById(R.id.item_action_warning);
                speedChart = v.findViewById(R.id.item_internet_speed);
                loginCard = v.findViewById(R.id.card_login_suggest);
                loginText = v.findViewById(R.id.textSuggest);
                loginButton = v.findViewById(R.id.buttonSuggest);
            }

            @Override
            public String toString() {
                return super.toString();
            }
        }

        /**
         * Looks up the header layout's views once; badge, badgeIcon and badgeText use the same ids
         * as the device card's action panel, looked up inside the header layout.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public final View root;
            public final ImageView icon;
            public final TextView nameText;
            public final TextView statusText;
            public final TextView countText;
            public final ImageView statusIcon;
            public final ImageView countIcon;
            public final View badge;
            public final ImageView badgeIcon;
            public final TextView badgeText;

            public HeaderViewHolder(View v) {
                super(v);
                root = v;
                icon = v.findViewById(R.id.item_type_icon);
                statusText = v.findViewById(R.id.header_status_text);
                nameText = v.findViewById(R.id.header_name_text);
                countText = v.findViewById(R.id.item_count_text);
                statusIcon = v.findViewById(R.id.item_status_icon);
                countIcon = v.findViewById(R.id.item_count_icon);
                badge = v.findViewById(R.id.item_action_panel);
                badgeIcon = v.findViewById(R.id.item_action_icon);
                badgeText = v.findViewById(R.id.item_action_text);
            }

            @Override
            public String toString() {
                return super.toString();
            }
        }
    }

    //endregion
}
