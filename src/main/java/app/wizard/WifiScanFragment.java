/*
 * Shows the access points that QisController holds as unconfigured devices, and refreshes them
 * with a Wi-Fi scan that first asks for fine location permission and for location to be switched
 * on. onCreateView builds the adapter, starts a Handler through startPolling and connects a Play
 * services location client when available. Scans start from onResume while scanCount is 0, or from
 * a swipe; scanWifi calls startScan and, 5 seconds later on the same handler, asks QisController
 * to refresh its device list and rebuilds the adapter's rows. Tapping an access point row hands it
 * to QisController and moves the host activity to its next step. onDestroyView stops the handler,
 * which cancels every pending delayed step.
 */
package app.wizard;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valvibex.DUTUtil.DUTUtil;
import com.valvibex.aiwizard.AiWizardLightMainActivity;
import com.valvibex.aiwizard.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import app.extender.QisController;
import app.extender.LogWrapper;
import app.extender.ScanResult2;

import java.util.ArrayList;

// Fragment listing the Wi-Fi scan results
public class WifiScanFragment extends Fragment {
    // Google API client for location services
    private GoogleApiClient locationClient;
    /**
     * Set in onCreateView to the QisController singleton; in this file it only supplies the app
     * version text.
     */
    QisController controller = null;
    /**
     * Created in onCreateView; the delayed step of scanWifi calls refreshItems on it, so it must
     * exist before any scan runs.
     */
    WifiListAdapter adapter = null;
    ListView listView = null;
    View placeholderView = null;
    SwipeRefreshLayout refreshLayout = null;
    /**
     * BSSID of the current Wi-Fi connection, trimmed and upper-cased, or "" when the connection
     * info has no BSSID. refreshItems compares it with each access point's BSSID, ignoring case,
     * to mark the connected one. onCreateView and each scanWifi update it.
     */
    String connectedBssid = "";
    /**
     * Set once in onCreateView; isGpsEnabled reads it to decide between the Play services settings
     * dialog and the system location settings screen.
     */
    private boolean playServicesAvailable;

    /**
     * Null until startPolling runs and null again after stopPolling; onResume and scanWifi post
     * their delayed work to it.
     */
    private Handler handler = null;
    /**
     * Period, in milliseconds, between runs of pollRunnable.
     */
    private long refreshIntervalMs = 2000;
    private long tickCount = 0;


    /**
     * Number of scanWifi calls since the last reset. onResume starts an automatic scan only while this
     * is 0. It is set back to 0 when location permission is granted and when a scan returns no
     * access points. Example: first resume, count 0, scan, count 1. If that scan finds 3 APs, the
     * count stays 1 and later resumes do not rescan; a swipe still does.
     */
    private int scanCount=0;

    /**
     * Posts its own next run before calling onPollTick, so it fires every refreshIntervalMs until
     * stopPolling removes it from the handler. A run that throws has already scheduled the next
     * one.
     */
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(pollRunnable, refreshIntervalMs);
            onPollTick();
            tickCount++;
        }
    };

    /**
     * Returns whether the GPS provider is on, and when it is off also starts a prompt to turn
     * location on. The answer to that prompt is not part of the return value, so the call returns
     * false while the prompt is still open. When LocationManager is null it returns false and
     * shows no prompt.
     */
    private boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsIsEnabled = false;
        if (lm != null) {
            gpsIsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Log.d("k99", "GPS enabled : " + gpsIsEnabled);
            if (!gpsIsEnabled) {
                // requestLocationSettings needs locationClient, which onCreateView builds only when this
                // flag is true.
                if (playServicesAvailable) {
                    // Ask for the location settings through Play services
                    requestLocationSettings();
                } else {
                    // Open the system location settings
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Request code 2011 marks the return from the system location settings screen;
                    // startActivityForResult on a fragment delivers the result to this fragment's
                    // onActivityResult.
                    startActivityForResult(intent, 2011);
                }
            }
        }

        return gpsIsEnabled;
    }

    /**
     * Returns false whenever permission is not held at the moment of the call, even though a
     * request is started. The grant or denial is delivered to onRequestPermissionsResult under request code 2012.
     */
    private boolean checkLocationPermission() {
        Log.d("k99", "Version M");

        boolean gotPermission = true;

        // Checks only ACCESS_FINE_LOCATION; no other permission is requested here.
        int hasLocationPermission =
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial that did not block further asking. The request is then
            // sent only when the user presses OK, so closing the dialog another way sends no
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setTitle("Require location services");
                alertBuilder.setMessage("Your location will be used to get Wi-Fi scanning result and setup your Repeater.");
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WifiScanFragment.this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2012);
                    }
                });
                alertBuilder.show();
            } else {
                Log.d("k99", "No explanation needed!");
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2012);
            }
            // Set on both branches, because the request is asynchronous and permission is not held
            // yet.
            gotPermission = false;
        }
        Log.d("k99", "Has location permission : " + gotPermission);
        return gotPermission;
    }

    /**
     * Any result other than ConnectionResult.SUCCESS, such as missing, disabled or outdated Play
     * services, counts as unavailable.
     */
    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int errorCode = availability.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
        return (errorCode == ConnectionResult.SUCCESS);
    }

    /**
     * locationClient is assigned only here, so it stays null when Play services is unavailable.
     * connect() returns before the connection is made.
     */
    private void connectLocationClient() {
        locationClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
                .addApi(LocationServices.API)
                .build();
        locationClient.connect();
    }

    /**
     * Stores the section number in the arguments under "section_number", which keeps it across
     * fragment re-creation.
     */
    public static WifiScanFragment newInstance(int sectionNumber) {
        WifiScanFragment fragment = new WifiScanFragment();

        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The location request is never used to receive locations; it only tells checkLocationSettings
     * what accuracy and intervals, 30 s and at fastest 5 s, the device must allow.
     * setAlwaysShow(true) asks Play services to show the dialog even when the user turned it down
     * before.
     */
    private void requestLocationSettings() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30000L);
        locationRequest.setFastestInterval(5000L);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);


        // Register listener here
        LocationServices.SettingsApi.checkLocationSettings(locationClient, builder.build()).setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Result apiResult) {
                onSettingsResult((LocationSettingsResult) apiResult);
            }

            public void onSettingsResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                result.getLocationSettingsStates();
                // Only SUCCESS and RESOLUTION_REQUIRED are handled; any other status code falls
                // out of the switch with no action and no log.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.d("k99", "GPS Enable");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied; let the user resolve them.
                        try {
                            Log.d("k99", "Location settings are not satisfied.");
                            // The resolution is started on the activity, not the fragment, so its
                            // result under request code 2010 reaches the activity's
                            // onActivityResult.
                            status.startResolutionForResult(WifiScanFragment.this.getActivity(), 2010);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears every pending post on the handler, including a scan's 5-second refresh step, so
        // no step touches listView or refreshLayout after their view is gone.
        stopPolling();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        LogWrapper.logDebug("AiWizard", "ASLightConnectToDeviceFragment onPause");

        super.onPause();
    }


    /**
     * Handles only request code 2012 from checkLocationPermission. The first denied entry shows a
     * toast and returns without resetting scanCount, so no automatic rescan follows. An empty
     * grantResults array, as when the request is interrupted, shows "Error". Example: grantResults
     * {GRANTED} resets scanCount to 0, and the next onResume posts a new scan.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2012) {
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // Permission denied.
                        Log.d("AiExtender", "Permission denied :" + permissions[i]);
                        Log.d("k99", "Permission denied : " + permissions[i]);
                        Toast.makeText(getActivity(), "Location Permission denied.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                Log.d("k99", "Permission granted!");
                // Allows onResume to start a fresh automatic scan now that the permission is held.
                scanCount=0;
            } else {
                Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {

        LogWrapper.logDebug("AiWizard", "ASLightConnectToDeviceFragment onResume");

        super.onResume();

        // Uses the handler created by startPolling in onCreateView; the scan itself is posted 250 ms later
        // rather than run inline.
        if ( scanCount == 0 ){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Shows the refresh spinner and hides the list while scanning; the 5-second
                    // step in scanWifi reverses all three changes.
                    refreshLayout.setRefreshing(true);
                    listView.setEnabled(false);
                    listView.setVisibility(View.INVISIBLE);
                    scanWifi();
                }
            }, 250);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Returns early when the fragment has no activity. The cast requires the host to be an
        // AppCompatActivity with a support action bar.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null)
            return;

        // The title shown while this fragment is active is the application name with "router"
        // replaced by "repeater"; onStop clears it again.
        activity.getSupportActionBar().setTitle(getString(R.string.application_name_aiwizard).replace("router", "repeater"));
    }

    @Override
    public void onStop() {
        super.onStop();

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null)
            return;

        // Clears the title that onStart set, so the next screen does not keep it.
        activity.getSupportActionBar().setTitle("");
    }

    /**
     * Always returns true. Missing permission or GPS is only logged, and the scan and the delayed
     * refresh still go ahead. Any exception in the body is caught and logged; if it comes before
     * the postDelayed call, no refresh step is posted for this scan.
     */
    public boolean scanWifi()
    {
        // The count goes up before anything can fail, so a failed scan still stops onResume from
        // starting another until something resets the count.
        scanCount++;
        Log.d("k99", "scanWifi "+scanCount);
        try {

            // Check permission
            boolean hasPermission = checkLocationPermission();
            if (!hasPermission) {
                Log.d("k99", "scanWifi no permission" );
            }
            // Can open a settings dialog or screen as a side effect; that is why the scan should
            // start from a visible fragment.
            boolean gpsEnabled = isGpsEnabled();
            if (gpsEnabled == false) {
                Log.d("k99", "scanWifi no gps eanble");
            }

            // Hidden here as well as in onResume because a swipe refresh enters scanWifi directly.
            listView.setEnabled(false);
            listView.setVisibility(View.INVISIBLE);
            // Uses the application context to get WifiManager; startScan's results are not read
            // here but through QisController in the delayed step.
            WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            //get a scan
            if (wm != null)
                wm.startScan();

            // The BSSID is read again on every scan because the device may have joined another
            // network since the view was created.
            if (wm != null && wm.getConnectionInfo().getBSSID() != null)
                connectedBssid = wm.getConnectionInfo().getBSSID().trim().toUpperCase();
            else
                connectedBssid = "";

            // Results are read 5000 ms after startScan rather than on a scan-complete broadcast.
            // refreshUnconfiguredDevices runs first, then refreshItems copies QisController's
            // unconfiguredDevices.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Stops the spinner that either onResume or the swipe gesture started, then
                    // shows the list again.
                    refreshLayout.setRefreshing(false);
                    listView.setEnabled(true);
                    listView.setVisibility(View.VISIBLE);

                    // The null second argument is passed as given; refreshItems only reads
                    // QisController's unconfiguredDevices after this call returns.
                    QisController.getInstance().refreshUnconfiguredDevices(getActivity(), null);

                    adapter.refreshItems();
                }

            }, 5000);
        } catch ( Exception e ) {
            Log.d("k99", "scanWifi exception" );
        }

        return true;
    }

    /**
     * Setting handler to null lets startPolling create a new one later. Until then, onResume and
     * scanWifi must not run, since both post to handler.
     */
    public void stopPolling(){
        // Returns quietly when already stopped, so calling it twice does nothing.
        if ( handler == null )
            return;

        // A null token removes every callback and message, so pollRunnable and any pending
        // onResume or scanWifi steps are all dropped.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    /**
     * Returns quietly when a handler already exists, so pollRunnable is never scheduled twice. new
     * Handler() binds to the calling thread's Looper, the main thread when called from
     * onCreateView.
     */
    public void startPolling(){
        if ( handler != null ) {
            return;
        }

        handler = new Handler();
        handler.postDelayed(pollRunnable, refreshIntervalMs);
    }

    /**
     * Called every refreshIntervalMs by pollRunnable; it has no body, so the timer does nothing
     * visible.
     */
    public void onPollTick(){
    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called; both only defer
        // to the superclass.
        setHasOptionsMenu(true);    // Menu
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_qis_wifi_scan, container, false);

        controller = QisController.getInstance();

        final TextView txtVersion = (TextView) rootView .findViewById(R.id.textView_AppInfo);
        // Joins the controller's app version and the library version with one space.
        txtVersion.setText( controller.appVersion + " " + DUTUtil.libVersionText() );

        WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Read before the first refreshItems so the connected access point is already marked in
        // the initial list.
        if (wm != null && wm.getConnectionInfo().getBSSID() != null)
            connectedBssid = wm.getConnectionInfo().getBSSID().trim().toUpperCase();
        else
            connectedBssid = "";

        adapter = new WifiListAdapter(getActivity());
        // Fills the list from whatever QisController held before any scan. When that list is
        // empty, the instruction rows are shown and scanCount is reset to 0.
        adapter.refreshItems();

        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter( adapter );
        listView.setOnItemClickListener(adapter);
        // The list stays disabled and hidden until a scan's delayed step shows it.
        listView.setEnabled(false);
        listView.setVisibility(View.INVISIBLE);

        // Must run before onResume, which posts to the handler without a null check.
        startPolling();

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(
                -15753896,
                -2407369,
                -12417548,
                -740352);
        // A swipe scans regardless of scanCount; the layout starts its own spinner, and scanWifi's
        // delayed step stops it.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reload
                scanWifi();
            }
        });


        // Connect the location client when Play services is available
        playServicesAvailable = isPlayServicesAvailable();
        // Set before any scan can run, because onResume waits 250 ms and a swipe needs the
        // finished view; isGpsEnabled reads the flag and may then use locationClient.
        if (playServicesAvailable == true) {
            connectLocationClient();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    /**
     * Keeps four parallel lists indexed by row position. labels, subtitles and rowTypes always
     * have the same length. scanResults matches them when access points exist and is empty when
     * only instruction rows are shown. getCount uses labels.size().
     */
    public class WifiListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private LayoutInflater inflater;
        private Context context;
        public ArrayList labels = new ArrayList();
        public ArrayList subtitles = new ArrayList();
        public ArrayList rowTypes = new ArrayList();   // row type
        public ArrayList scanResults = new ArrayList();

        @Override
        public int getCount() {
            return labels.size();
        }


        @Override
        public String getItem(int position) {
            // Returns the row's label text, not the ScanResult2.
            return labels.get(position).toString();
        }

        @Override
        public long getItemId(int position) {
            // The id equals the position; onItemClick depends on this to index the lists with id.
            return position;
        }


        /**
         * Rebuilds every row from QisController's unconfiguredDevices. Each access point becomes a
         * "Type2" row: its SSID, with the connected-device title added when its BSSID equals
         * connectedBssid ignoring case, and its upper-cased BSSID as subtitle. Example: two access
         * points, the second one connected, give labels [ssidA, "ssidB (<connected title>)"] and
         * rowTypes [Type2, Type2]. With no access points it builds one Title1 row and two Step
         * rows of instructions instead.
         */
        public void refreshItems() {
            scanResults.clear();
            // Copies the element references into the adapter's own list, so later changes to the
            // controller's list only show up after the next refreshItems.
            scanResults.addAll(QisController.getInstance().unconfiguredDevices);

            labels.clear();
            subtitles.clear();
            rowTypes.clear();

            for (int n = 0; n < scanResults.size(); n++) {
                ScanResult2 ap = (ScanResult2) scanResults.get(n);
                if (ap.bssid.equalsIgnoreCase(connectedBssid)) {
                    labels.add(ap.ssid + " (" + getString(R.string.setup_wifi_connected_device_selection_title) + ")");
                }else {
                    labels.add(ap.ssid);
                }
                subtitles.add(ap.bssid.toUpperCase());
                rowTypes.add("Type2");
            }
            if ( scanResults.size() > 0 ) {
                notifyDataSetChanged();
            }else{
                labels.add(getString(R.string.setup_wifi_scan_title));
                labels.add(getString(R.string.setup_wifi_1));
                labels.add(getString(R.string.setup_wifi_2));

                subtitles.add("");
                subtitles.add(getString(R.string.setup_wifi_instruction_1));
                subtitles.add(getString(R.string.setup_wifi_instruction_2));

                rowTypes.add("Title1");
                rowTypes.add("Step");
                rowTypes.add("Step");

                // Rebuild list view
                notifyDataSetChanged();

                // Writes the outer fragment's scanCount, so an empty result lets the next onResume
                // scan again automatically.
                scanCount = 0;
            }
        }

        public WifiListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * Inflates a new row on every call and never reuses convertView. The layout is chosen by
         * the row type string, ignoring case. Every layout used must contain a text_label view,
         * since the label is set for all types. refreshItems itself only produces Type2, Title1
         * and Step rows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = null;

            if (rowTypes.get(position).toString().equalsIgnoreCase("Section")) {
                rowView = inflater.inflate(R.layout.listview_section, parent, false);
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Type1")) {
                rowView = inflater.inflate(R.layout.listview_type1, parent, false);
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Type2")) {
                rowView = inflater.inflate(R.layout.listview_type2, parent, false);
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Type3")) {
                rowView = inflater.inflate(R.layout.listview_type3, parent, false);
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Switch")) {
                rowView = inflater.inflate(R.layout.listview_switch, parent, false);
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Input1")) {
                rowView = inflater.inflate(R.layout.listview_input1, parent, false);
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Input2")) {
                rowView = inflater.inflate(R.layout.listview_input2, parent, false);
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Selection")) {
                rowView = inflater.inflate(R.layout.listview_selection, parent, false);
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Image")) {
                rowView = inflater.inflate(R.layout.listview_image, parent, false);
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Progress1")) {
                rowView = inflater.inflate(R.layout.listview_progress_image2, parent, false);
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Progress2")) {
                rowView = inflater.inflate(R.layout.listview_progress_image3, parent, false);
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Button1")) {
                rowView = inflater.inflate(R.layout.listview_button1, parent, false);
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Button2")) {
                rowView = inflater.inflate(R.layout.listview_button3, parent, false);
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Title1")) {
                rowView = inflater.inflate(R.layout.listview_title1, parent, false);
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Title2")) {
                rowView = inflater.inflate(R.layout.listview_title2, parent, false);
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Title3")) {
                rowView = inflater.inflate(R.layout.listview_title3, parent, false);
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Step")) {
                rowView = inflater.inflate(R.layout.listview_step, parent, false);
            }

            final TextView labelText = (TextView) rowView.findViewById(R.id.text_label);
            labelText.setText(labels.get(position).toString());


            if (rowTypes.get(position).toString().equalsIgnoreCase("Section")) {

            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Type1")) {
                final TextView subtitleText = (TextView) rowView.findViewById(R.id.text_subtitle);
                subtitleText.setText(subtitles.get(position).toString());
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Type2")) {
                final TextView subtitleText = (TextView) rowView.findViewById(R.id.text_subtitle);
                subtitleText.setText(subtitles.get(position).toString());

                // Set RSSI
                if (scanResults.size() > 0) {
                    // calculateSignalLevel maps the RSSI onto levels 0 to 4. Levels 0 and 1 share
                    // the lowest icon, so level 2 shows rssi_1, level 3 shows rssi_2 and level 4
                    // shows rssi_3.
                    final int level = WifiManager.calculateSignalLevel(((ScanResult2) scanResults.get(position)).level, 5);
                    ImageView imageviewRssiLevel = (ImageView) rowView.findViewById(R.id.imageview_item);
                    imageviewRssiLevel.setVisibility(View.VISIBLE);
                    switch (level) {
                        case 0:
                            imageviewRssiLevel.setImageResource(R.drawable.ui3_rssi_0_bkg_on);
                            break;
                        case 1:
                            imageviewRssiLevel.setImageResource(R.drawable.ui3_rssi_0_bkg_on);
                            break;
                        case 2:
                            imageviewRssiLevel.setImageResource(R.drawable.ui3_rssi_1_bkg_on);
                            break;
                        case 3:
                            imageviewRssiLevel.setImageResource(R.drawable.ui3_rssi_2_bkg_on);
                            break;
                        case 4:
                            imageviewRssiLevel.setImageResource(R.drawable.ui3_rssi_3_bkg_on);
                            break;
                        default:
                            imageviewRssiLevel.setImageResource(R.drawable.ui3_rssi_0_bkg_on);
                            break;
                    }
                }
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Type3")) {
                final TextView subtitleText = (TextView) rowView.findViewById(R.id.text_subtitle);
                subtitleText.setText(subtitles.get(position).toString());
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Switch")) {
                Switch switchToggle = (Switch) rowView.findViewById(R.id.switch_toggle);
                // The toggle is checked only when the subtitle is "ON", ignoring case; any other
                // text leaves it unchecked.
                if (subtitles.get(position).toString().equalsIgnoreCase("ON")) {
                    switchToggle.setChecked(true);
                } else {
                    switchToggle.setChecked(false);
                }
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Input1")) {
                final TextView subtitleText = (TextView) rowView.findViewById(R.id.text_subtitle);
                subtitleText.setText(subtitles.get(position).toString());
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Input2")) {
                final TextView subtitleText = (TextView) rowView.findViewById(R.id.text_subtitle);
                subtitleText.setText(subtitles.get(position).toString());
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Selection")) {
                final TextView subtitleText = (TextView) rowView.findViewById(R.id.text_subtitle);
                subtitleText.setText(subtitles.get(position).toString());
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Image")) {

            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Progress1")) {
                WebView webview = (WebView) rowView.findViewById(R.id.webview);
                webview.setBackgroundColor(Color.TRANSPARENT);
                webview.setHorizontalScrollBarEnabled(false);
                webview.setVerticalScrollBarEnabled(false);
                // Both progress row types load the same local HTML asset into a transparent
                // WebView with no scroll bars.
                webview.loadUrl("file:///android_asset/aiwizard_gif_loading.html");
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Progress2")) {
                WebView webview = (WebView) rowView.findViewById(R.id.webview);
                webview.setBackgroundColor(Color.TRANSPARENT);
                webview.setHorizontalScrollBarEnabled(false);
                webview.setVerticalScrollBarEnabled(false);
                webview.loadUrl("file:///android_asset/aiwizard_gif_loading.html");
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Button1")) {
                Button btnOption = (Button) rowView.findViewById(R.id.button_option);
                btnOption.setText(subtitles.get(position).toString());
                // The button text is set but the button is hidden, so a Button1 row shows only its
                // label.
                btnOption.setVisibility(View.GONE);
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Button2")) {
                Button btnOption = (Button) rowView.findViewById(R.id.button_option);
                btnOption.setText(subtitles.get(position).toString());
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Title1")) {
                final TextView subtitleText = (TextView) rowView.findViewById(R.id.text_subtitle);
                subtitleText.setText(subtitles.get(position).toString());
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Title2")) {
                final TextView subtitleText = (TextView) rowView.findViewById(R.id.text_subtitle);
                subtitleText.setText(subtitles.get(position).toString());
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Title3")) {
                final TextView subtitleText = (TextView) rowView.findViewById(R.id.text_subtitle);
                subtitleText.setText(subtitles.get(position).toString());
            } else if (rowTypes.get(position).toString().equalsIgnoreCase("Step")) {
                final TextView subtitleText = (TextView) rowView.findViewById(R.id.text_subtitle);
                subtitleText.setText(subtitles.get(position).toString());
                final ImageView imageviewItem = (ImageView) rowView.findViewById(R.id.imageview_item);
                // Picks the step image by comparing the label with string resources. The two
                // instruction rows built by refreshItems match setup_wifi_1 and setup_wifi_2 and
                // get their drawables; a label that matches none of the three keeps the layout's
                // default image.
                if (labels.get(position).toString().equalsIgnoreCase(getString(R.string.setup_wifi_1))) {
                    imageviewItem.setImageResource(R.drawable.setup_wifi_1);
                } else if (labels.get(position).toString().equalsIgnoreCase(getString(R.string.setup_wifi_2))) {
                    imageviewItem.setImageResource(R.drawable.setup_wifi_2);
                } else if (labels.get(position).toString().equalsIgnoreCase(getString(R.string.aiwizard_dashboard_3_subtitle))) {
                    imageviewItem.setImageResource(R.drawable.aiwizard_dashboard_3);
                }
            }

            // The tag is the position plus 1000; onItemClick only logs it. Example: position 2 is
            // tagged 1002.
            rowView.setTag(position + 1000);

            return rowView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LogWrapper.logDebug("DemoAiWizard", "onItemClick " + view.getTag() + " " + position + " " + id);

            // The id is the position given by getItemId, so it indexes rowTypes and scanResults
            // directly.
            int nId = (int) id;
            if (rowTypes.get(nId).toString().equalsIgnoreCase("Section")) {

            } else if (rowTypes.get(nId).toString().equalsIgnoreCase("Type1")) {

            } else if (rowTypes.get(nId).toString().equalsIgnoreCase("Type2")) {
                // Guards against a stale Type2 row when scanResults is empty.
                if (scanResults.size() == 0)
                    return;

                ScanResult2 ap = (ScanResult2) scanResults.get(nId);
                LogWrapper.logDebug("AiWizard", "Connecting to " + ap.ssid + "(" + ap.bssid.toUpperCase() + ")");
                QisController controller = QisController.getInstance();
                controller.reset();
                // reset runs before initialize so the chosen access point starts from cleared
                // controller state. The next line's cast requires the host to be an
                // AiWizardLightMainActivity, whose clickNextButton is then called with null.
                controller.initialize(getActivity(), ap);
                ((AiWizardLightMainActivity) getActivity()).clickNextButton(null);

            } else if (rowTypes.get(nId).toString().equalsIgnoreCase("Type3")) {
            } else if (rowTypes.get(nId).toString().equalsIgnoreCase("Switch")) {
            } else if (rowTypes.get(nId).toString().equalsIgnoreCase("Input1")) {
            } else if (rowTypes.get(nId).toString().equalsIgnoreCase("Input2")) {
            } else if (rowTypes.get(nId).toString().equalsIgnoreCase("Selection")) {
            } else if (rowTypes.get(nId).toString().equalsIgnoreCase("Image")) {
            } else if (rowTypes.get(nId).toString().equalsIgnoreCase("Progress1")) {
            } else if (rowTypes.get(nId).toString().equalsIgnoreCase("Progress2")) {
            } else if (rowTypes.get(nId).toString().equalsIgnoreCase("Button1")) {
            } else if (rowTypes.get(nId).toString().equalsIgnoreCase("Button2")) {
            } else if (rowTypes.get(nId).toString().equalsIgnoreCase("Title1")) {

            } else if (rowTypes.get(nId).toString().equalsIgnoreCase("Title2")) {

            } else if (rowTypes.get(nId).toString().equalsIgnoreCase("Title3")) {

            } else if (rowTypes.get(nId).toString().equalsIgnoreCase("Step")) {
            }
        }
    }
}
