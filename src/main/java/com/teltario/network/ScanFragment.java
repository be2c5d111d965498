/*
 * Lets the user scan the local subnet for devices and lists what is found. The scan button posts
 * start or stop messages to a handler. startScan derives the address range from the shared
 * WifiScanner's local address and prefix length and runs a SubnetScanTask with this fragment as
 * its callback. The callbacks only post messages, and the handler applies every change to the
 * adapter, progress bar, status text and button on the thread it was created on. The scanning flag
 * is set in startScan and cleared by MSG_DONE, which both a stop and a progress of 100 send.
 */
package com.teltario.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teltario.aiextender.R;

import app.nettool.ScanCallback;
import nettool.SubnetScanTask;
import app.nettool.WifiDeviceInfo;

import util.NetUtils;

public class ScanFragment extends Fragment implements ScanCallback {

    /**
     * Message codes for the handler below; MSG_PROGRESS carries an Integer percent and MSG_STATUS
     * a String in obj.
     */
    private final int MSG_START_SCAN = 1;
    private final int MSG_STOP_SCAN = 2;
    private final int MSG_DONE = 3;
    private final int MSG_REFRESH = 4;
    private final int MSG_PROGRESS = 5;
    private final int MSG_STATUS = 6;

    private InfoListAdapter resultAdapter = null;
    private ListView      resultList = null;

    private View          rootView;
    private LinearLayout    progressContainer;
    private ProgressBar     progressBar;
    private TextView        statusText;
    private Button scanButton;

    /**
     * True from startScan until MSG_DONE is handled; it decides whether the button starts or stops
     * a scan.
     */
    private boolean       scanning = false;
    private SubnetScanTask scanTask = null;
    private WifiScanner         wifiScanner = WifiScanner.getInstance();

    public static ScanFragment newInstance() {
        return new ScanFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    private void startScan() {
        // Any active network passes this check, not only Wi-Fi; without one the alert is shown and
        // no view state changes.
        if (!WifiScanner.getInstance().isNetworkConnected()) {
            AlertDialog.Builder builder
                    = new AlertDialog.Builder( getActivity() );
            builder.setTitle("Alert");
            builder.setMessage("Please enable your internet first!");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
            return;
        }
        progressContainer.setVisibility(View.VISIBLE);
        scanButton.setText(getString(R.string.stopScan));
        scanning = true;
        // Results of the previous scan are dropped before the new task starts.
        resultAdapter.clear();
        handler.sendEmptyMessage(MSG_REFRESH);

        String localAddress = wifiScanner.getLocalAddress();
        int    prefixLength  = wifiScanner.getPrefixLength();
        long ip               = NetUtils.addressToLong(localAddress);

        // Address range of the local subnet; network and broadcast addresses are skipped below /31
        long rangeStart = 1;
        long rangeEnd   = 0;
        if (prefixLength < 31) {
            rangeStart = (ip >> (32 - prefixLength)) << (32 - prefixLength);
            rangeStart += 1;
            rangeEnd = rangeStart | (( 1 << (32 - prefixLength) ) - 1);
            rangeEnd -= 1;
        } else {
            rangeStart = (ip >> (32 - prefixLength)) << (32 - prefixLength);
            rangeEnd = rangeStart | (( 1 << (32 - prefixLength) ) - 1);
        }
        scanTask = new SubnetScanTask( getActivity() );
        scanTask.setCallback(this);
        scanTask.setRange(ip, rangeStart, rangeEnd);
        scanTask.execute();
    }

    private void stopScan() {
        if (scanTask != null) {
            // Both stop and cancel are called on the task before it is dropped; MSG_DONE then
            // resets the button and hides the progress even when no task was running.
            scanTask.stop();
            scanTask.cancel(true);
            scanTask = null;
        }
        handler.sendEmptyMessage(MSG_DONE);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is inflated once and kept; on later calls it is detached from its old parent
        // and returned, so the list and its results survive the fragment's view being rebuilt.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.scan_fragment, container, false);

            resultAdapter = new InfoListAdapter( getActivity() );
            resultList = (ListView) rootView.findViewById(R.id.deviceListView);
            resultList.setAdapter(resultAdapter);
            resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> aView, View view, int position, long id) {
                    // A null item is ignored; otherwise the device goes to the host activity,
                    // which must be an ItemSelectionListener.
                    WifiDeviceInfo item = resultAdapter.getItem(position);
                    if (item == null) {
                        return;
                    }

                    ItemSelectionListener callback = (ItemSelectionListener) getActivity();
                    if (callback != null) {
                        callback.onItemSelected(item);
                    }
                }
            });

            progressContainer = (LinearLayout) rootView.findViewById(R.id.progressContainer);

            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            progressBar.setMax(100);
            progressBar.setProgress(0);

            statusText = (TextView) rootView.findViewById(R.id.statusText);

            progressContainer.setVisibility(View.GONE);
            scanButton = (Button) rootView.findViewById(R.id.scanButton);
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!scanning) {
                        handler.sendEmptyMessage(MSG_START_SCAN);
                    } else {
                        handler.sendEmptyMessage(MSG_STOP_SCAN);
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        // Cancels a running task when the fragment leaves its activity.
        if (scanTask != null) {
            scanTask.cancel(true);
            scanTask = null;
        }
        super.onDetach();
    }

    // ScanCallback begin
    @Override
    public void onDeviceFound(Object object) {
        WifiDeviceInfo devInfo = (WifiDeviceInfo) object;
        // Non-null devices are added in arrival order; the refresh message redraws the list.
        if (devInfo == null) return;
        resultAdapter.addItem(devInfo);
        handler.sendEmptyMessage(MSG_REFRESH);
    }

    @Override
    public void onProgress(int progress, String status) {
        // Progress is clamped to 0..100, so 120 becomes 100 and -5 becomes 0. At 100 MSG_DONE is
        // queued before the progress and status messages, so the bar is set to 100 after its
        // container is hidden.
        if (progress < 0) progress = 0;
        if (progress >= 100) progress = 100;
        if (progress >= 100) {
            handler.sendEmptyMessage(MSG_DONE);
        }

        Message progressMessage = new Message();
        progressMessage.what = MSG_PROGRESS;
        progressMessage.obj = progress;
        handler.sendMessage(progressMessage);

        Message statusMessage = new Message();
        statusMessage.what = MSG_STATUS;
        statusMessage.obj = status;
        handler.sendMessage(statusMessage);
    }
    // ScanCallback end

    @SuppressWarnings("deprecation")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_START_SCAN:
                    startScan();
                    break;

                case MSG_STOP_SCAN:
                    stopScan();
                    break;

                case MSG_DONE:
                    // getString needs an attached fragment, so the button text is only reset while
                    // added; the flag and progress are reset regardless.
                    if (ScanFragment.this.isAdded()) {
                        scanButton.setText(getString(R.string.startScan));
                    }
                    scanning = false;
                    progressContainer.setVisibility(View.GONE);
                    break;

                case MSG_REFRESH:
                    resultAdapter.notifyDataSetChanged();
                    break;

                case MSG_PROGRESS:
                    Object percent = message.obj;
                    if (percent == null) {
                        break;
                    }
                    // obj holds the boxed int from onProgress.
                    progressBar.setProgress((Integer) percent);
                    break;

                case MSG_STATUS:
                    Object status = message.obj;
                    if (status == null) {
                        break;
                    }
                    statusText.setText((String) status);
                    break;
            }
            super.handleMessage(message);
        }
    };

}
