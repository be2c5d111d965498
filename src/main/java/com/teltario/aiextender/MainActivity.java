/*
 * Main screen of the extender app. onCreate powers on the shared ExtenderEngine and builds a
 * tabbed pager and a navigation drawer. An empty view covers the content until a qualifying device
 * is found. While resumed, and once the terms are accepted, stateListener is registered with the
 * engine. It polls the engine's state codes, turning each 2 into 3 so that a result is handled
 * once. Starting the setup wizard (request 1001) sets controller.suspended, and onActivityResult
 * clears it. After a successful setup it inserts a locally built RouterDevice and schedules
 * repeated rediscovery. The engine is powered off and reset only when the activity is finishing.
 */
package com.teltario.aiextender;

import com.google.android.gms.common.api.GoogleApiClient;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.extender.ClientInfo;
import app.extender.ExtenderEngine;
import app.extender.ExtenderSession;
import app.extender.LogHelper;
import app.extender.RouterDevice;
import app.extender.NetworkProfile;
import app.extender.QisController;
import app.extender.TimestampedRecord;
import app.extender.WifiApInfo;
import app.netmap.DeviceListFragment;
import app.netmap.FaqFragment;
import app.netmap.NetworkMapFragment;

import com.teltario.network.Activity_NetworkToolCard;
import com.valvibex.DUTUtil.DUTUtil;
import com.valvibex.aiwizard.AiWizardLightMainActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.LinkedList;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationServices;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {


	/**
	 * Engine singleton fetched in onCreate. onDestroy sets it to null after powerOff.
	 */
	private ExtenderEngine controller = null;
	/**
	 * Also serves as the refresh flag: null means stopped, and startRefresh and stopRefresh test
	 * it to stay idempotent.
	 */
	private Handler handler = null;
	/**
	 * Milliseconds between refreshTask runs.
	 */
	private long refreshDelay = 1000;
	private long tickCount = 0;

	private View emptyView = null;
	/**
	 * Read by stateListener. A status of 2 is handled once by moving it to 3, and then the field
	 * is cleared.
	 */
	private ExtenderSession pendingRequest;
	/**
	 * Dismissed and cleared when pendingRequest completes.
	 */
	private androidx.fragment.app.DialogFragment activeFragment;
	private View drawerView = null;
	private TextView statusText = null;
	private ProgressBar progressBar = null;
	private Button wizardButton = null, faqButton = null, networkToolButton = null;
	private boolean playServicesAvailable;
	private GoogleApiClient locationClient;


	/**
	 * Posts its next run before calling onRefreshTick, so ticks repeat every refreshDelay ms until
	 * stopRefresh removes all callbacks from the handler.
	 */
	public Runnable refreshTask = new Runnable() {
		public void run() {
			handler.postDelayed(refreshTask, refreshDelay);
			onRefreshTick();
			++tickCount;
		}
	};

	public void stopRefresh() {
		// already stopped
		if ( handler == null ) return;
		// A null token removes every pending callback and message, including the already scheduled
		// refreshTask.
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}

	public void startRefresh() {
		// already started
		if ( handler != null ) return;
		// Created in onResume, so it binds to the main thread's looper and onRefreshTick runs on
		// the UI thread.
		handler = new Handler();
		handler.postDelayed(refreshTask, refreshDelay);
	}

	/**
	 * Empty hook. It runs on every tick and once from onCreate.
	 */
	public void onRefreshTick() {}

	public boolean showDeviceInfo() {
		// The toast shows vendor, app version and library version, each on its own line.
		String info = controller.vendor + "\n" + controller.appVersion;
		String message = info + "\n" + controller.libVersion;
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		return true;
	}

	private void openNetworkTool() {

		Intent intent = new Intent(MainActivity.this, Activity_NetworkToolCard.class);
		startActivity(intent);
	}
	/**
	 * Hands the raw ScanResult of each engine Wi-Fi entry to QisController, then launches the
	 * wizard with request code 1001. suspended stays true until onActivityResult sees that code.
	 */
	private void startWizard() {
		ArrayList<ScanResult> scanResults = new ArrayList<>();
		{
			ArrayList<WifiApInfo> wifiList = new ArrayList<>();
			// The engine's list is copied into a local list before the loop reads it by index.
			wifiList.addAll(controller.wifiScanResults);
			for ( int i=0; i<wifiList.size(); ++i ) {
				WifiApInfo w = wifiList.get(i);
				scanResults.add(w.scanResult);
			}
		}
		QisController.getInstance().refreshUnconfiguredDevices(this, scanResults);
		Intent intent = new Intent(MainActivity.this, AiWizardLightMainActivity.class);
		startActivityForResult(intent, 1001);
		controller.suspended = true;
	}
	private void openFaq(){
		Intent intent = new Intent(MainActivity.this, FaqActivity.class);
		startActivity(intent);
	}
	private void showTermsDialog() {
		String PrivacyPolicy = getString(R.string.setup_exit_auth_term_privacy_policy);
		String OfficialSite = getString(R.string.setup_exit_auth_term_official_site);
		// Both link labels are formatted into toc_text. indexOf then finds the first occurrence of
		// each label, and a URLSpan covers exactly that label's length.
		String termsText = String.format(getString(R.string.toc_text), PrivacyPolicy, OfficialSite);

		SpannableString termsSpan = SpannableString.valueOf(termsText);

		int index_privacy = termsText.indexOf( PrivacyPolicy );
		int private_policy_link_length =  PrivacyPolicy.length();

		termsSpan.setSpan(
			new URLSpan( "https://www.vendor.example/Terms_of_Use_Notice_Privacy_Policy/Privacy_Policy" ),
			index_privacy,
			 (index_privacy + private_policy_link_length),
			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		int index_official = termsText.indexOf( OfficialSite );
		int link_length =  OfficialSite.length();

		termsSpan.setSpan(
			new URLSpan( "https://www.vendor.example/Terms_of_Use_Notice_Privacy_Policy/Official-Site" ),
			index_official,
			 (index_official + link_length),
			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(termsSpan);
		builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// onResume skips the engine while terms are unaccepted, so agreeing does that
					// work here. One immediate tick processes the current state, the engine
					// resumes, and the listener is registered.
					stateListener.onTick(System.currentTimeMillis());
					controller.resume();
					controller.addTimeListener(stateListener);
					SharedPreferences preference = getPreferences(MODE_PRIVATE);
					SharedPreferences.Editor editor = preference.edit();
					editor.putBoolean("isAcceptTermsofUse", true);
					// commit writes the acceptance to this activity's preferences synchronously,
					// under the key isAcceptTermsofUse.
					editor.commit();
					controller.termsAccepted = true;
					dialog.dismiss();
				}
			});
		builder.setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Declining closes the main screen.
					finish();
				}
			});
		// Back and outside taps cannot dismiss the dialog, so the user must agree or decline.
		builder.setCancelable(false);
		// The dialog is shown before its message view is looked up, because that view exists only
		// once the dialog has been built.
		final AlertDialog dialog = builder.create();
		dialog.show();
		// Make the textview clickable
		TextView messageView = (TextView)dialog.findViewById(android.R.id.message);
		if (messageView != null) {
			messageView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	public boolean openFeedback() {
		ExtenderEngine.getInstance().sendFeedback(this);
		return true;
	}

	private boolean isPlayServicesAvailable() {
		int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		// Any result other than SUCCESS, such as services missing or needing an update, counts as
		// unavailable.
		if (errorCode == ConnectionResult.SUCCESS) {
			return true;
		}
		return false;
	}
	/**
	 * Created only when Play services were available in onCreate. onStart and onStop skip connect and
	 * disconnect while this stays null.
	 */
	private void connectLocationClient(){
		locationClient = new GoogleApiClient.Builder(this)
			.addApi(LocationServices.API)
			.build();

		locationClient.connect();
	}

	/**
	 * Keeps two parallel lists, filled in step by addFragment. Position i gives both the fragment
	 * and its tab title, so both lists must always be the same length. They are raw LinkedLists,
	 * which is why getters cast.
	 */
	public class MainPagerAdapter extends FragmentPagerAdapter {

		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void addFragment(Fragment f, String title) {
			fragments.add(f);
			titles.add(title);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return (CharSequence) titles.get(position);
		}
		
		@Override
		public Fragment getItem(int position) {
			return (Fragment) fragments.get(position);
		}

		// Fragments restored after a recreation are found again by this id. Keyed by title, a
		// tab added in beta mode does not take over the restored fragment of the tab after it.
		@Override
		public long getItemId(int position) {
			return titles.get(position).hashCode();
		}

		LinkedList fragments = new LinkedList<Fragment>();
		LinkedList titles = new LinkedList<String>();
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The home id does nothing here, but it still reaches the drawer close below.
		if (id == android.R.id.home) {
		}
		else if (id == R.id.action_about) {
			Intent intent = new Intent(MainActivity.this, AboutActivity.class);
			startActivity(intent);
		}
		else if (id == R.id.nav_feedback) {
			openFeedback();
		}
		else if (id == R.id.action_routerguide) {
			Intent intent = new Intent(MainActivity.this, RepeaterGuideActivity.class);
			startActivity(intent);
		}
		else if (id == R.id.action_power_line_adapter) {
			Intent intent = new Intent(MainActivity.this, PowerlineGuideActivity.class);
			startActivity(intent);
		}
		else if (id == R.id.action_besplace) {
			Intent intent = new Intent(MainActivity.this, RepeaterBestPlaceActivity.class);
			startActivity(intent);
		}
		else if(id == R.id.action_network_tool){
			openNetworkTool();
		}

		// The drawer closes after every item, and true marks the item as selected.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(Gravity.START);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1001 is the setup wizard, 2010 and 2011 are GPS enable requests, and any other
		// code clears suspended and rediscovers.
		LogHelper.logMessage("AiExtender", "MainActivity onActivityResult " + requestCode + " " + resultCode);

		if(requestCode == 1001){
			// Cleared whatever the result, undoing the flag that startWizard or stateListener set.
			controller.suspended = false;

			if ( resultCode == RESULT_OK ) {
				Log.i("AiExtender", "MainActivity onActivityResult RESULT_OK");
				// remove local extender
				for ( int i=controller.devices.size()-1; i>=0; --i ) {
					RouterDevice device = controller.devices.get(i);
					if (device.macAddress.equalsIgnoreCase(QisController.getInstance().routerMac)) {
						controller.devices.remove(device);
					}
				}
                // add local extender
                QisController qis = QisController.getInstance();
                String productId = qis.routerProductId;
                String firmwareVersion = qis.routerFirmware;
				String macAddress = qis.routerMac;
				String ssid = qis.routerSsid;

				String adminName = qis.loginAccount;
				String adminPassword = qis.loginPassword;

                // The new device starts as Offline and Restarting at address 0, with login details
                // and product data taken from QisController's router fields.
                RouterDevice device = new RouterDevice();
                device.initUtil();
                device.status = "Offline";
				device.discoverySource = "Local";
                device.connectionState = "Restarting";
                device.productId = productId;
                device.ssid = ssid;
                device.firmwareVersion = firmwareVersion;
                device.macAddress = macAddress;
                device.ipAddress = 0;
                device.webdavIsNotDefault = "";
                device.enableWebDav = "";
                device.enableAae = "";
                device.aaeDeviceId = "";
                device.apiLevel = "";
                device.name = productId;
                // Router is the default, and the first matching substring wins. For example,
                // "PL-XY" fails the RT-, BRT-, DSL-, CM- and RP- checks and becomes "PLC". An id
                // with no listed prefix stays "Router".
                device.type = "Router";
                if ( productId.contains("RT-") ) {
                    device.type = "Router";
                }
                else if ( productId.contains("BRT-") ) {
                    device.type = "Router";
                }
                else if ( productId.contains("DSL-") ) {
                    device.type = "DSL";
                }
                else if ( productId.contains("CM-") ) {
                    device.type = "Cable Modem";
                }
                else if ( productId.contains("RP-") ) {
                    device.type = "Repeater";
                }
                else if ( productId.contains("PL-") ) {
                    device.type = "PLC";
                }
                else if ( productId.contains("WMP-") ) {
                    device.type = "WMP";
                }
                device.nickname = "My " + productId;
                // Built from the same 0 as ipAddress, so hostString and host agree with it.
                device.hostString = DUTUtil.inetNtoA(0);

                device.hostPort = 80;
                device.hostProtocol = "http";
                device.username = adminName;
                device.password = adminPassword;
                device.host = device.hostString;
                device.port = 80;
                // The literal comparison is always false, so protocol is always 0, in line with
                // hostProtocol "http" and port 80.
                device.protocol = ("http".equalsIgnoreCase("https"))? 1: 0;
                device.sslEnabled = false;


				// Adds one ClientInfo per band in qis.wifiBands, carrying only that band's unit.
				for ( int i=0; i<qis.wifiBands.size(); ++i ) {
					NetworkProfile np = qis.wifiBands.get(i);
					ClientInfo c = new ClientInfo();
					c.band = np.unit;
                    device.wirelessEntries.add(c);
				}

                // The operation log gets one record with an empty label and state 4.
                TimestampedRecord record = new TimestampedRecord();
				record.label = "";
                record.state = 4;
                device.operationLog.add(record);

                device.autoReconnect = true;

                // Index 0 puts the freshly set-up device first in the engine's list, before its
                // worker starts.
                controller.devices.add(0, device);
                device.startWorker();

        	controller.discoverDevicesAsync(new ExtenderSession());
        	controller.discoverDeviceInfos();

		// Six rediscoveries run 30 s apart, from 30,000 to 180,000 ms. The restart check for the
		// new device follows at 190,000 ms, ten seconds after the last one.
		controller.scheduleDiscoverAfterSetup(30*1000);
                controller.scheduleDiscoverAfterSetup(60*1000);
                		controller.scheduleDiscoverAfterSetup(90*1000);
		controller.scheduleDiscoverAfterSetup(120*1000);
		controller.scheduleDiscoverAfterSetup(150*1000);
		controller.scheduleDiscoverAfterSetup(180*1000);

		controller.scheduleRestartCheck(190*1000, device);
				// A device now exists, so the empty view is hidden if it is still showing.
				if (emptyView.getVisibility() == View.VISIBLE) {
					emptyView.setVisibility(View.GONE);
				}
			}
		}
		else if ( requestCode == 2010 ){
			// Both GPS requests are only logged.
			if ( resultCode == RESULT_OK )
				Log.d("k99", "Enabled Google API GPS Success");
			else
				Log.d("k99", "Enabled Google API GPS failed");
		}
		else if ( requestCode == 2011 ){
			if ( resultCode == RESULT_OK )
				Log.d("k99", "Enabled GPS Success");
			else
				Log.d("k99", "Enabled GPS failed");
		}
		else {
			// The fallback branch for every other request code: the engine resumes discovery and
			// refreshes device info.
			controller.suspended = false;
        	controller.discoverDevicesAsync(new ExtenderSession());
        	controller.discoverDeviceInfos();
		}
		// Reached after every branch, so the superclass also sees each result.
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Back closes an open drawer first and leaves the activity only when the drawer is shut.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogHelper.logMessage("AiExtender", "MainActivity onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");

		controller = ExtenderEngine.getInstance();

		// Runs before any engine field is read below, such as libInitialized, forceMatch or
		// devices.
		controller.powerOn(this);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(
    		this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.main_navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

		// keep the screen on
		if( controller.libInitialized){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		ViewPager viewPager = (ViewPager)findViewById(R.id.main_content);

		// Two tabs, map then FAQ, or three with the device list between them when forceMatch is
		// set.
		MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
		adapter.addFragment(NetworkMapFragment.newInstance(0), getString(R.string.netmap_title));
		if ( controller.forceMatch ) {
			adapter.addFragment(DeviceListFragment.newInstance(0), getString(R.string.netlist_tab));
		}
		adapter.addFragment(FaqFragment.newInstance(0), getString(R.string.FAQ_title));
		viewPager.setAdapter(adapter);

		TabLayout tabLayout = (TabLayout)findViewById(R.id.tab_layout);
		tabLayout.setupWithViewPager(viewPager);

		onRefreshTick();

		{
			emptyView = findViewById(R.id.main_content_empty);
			drawerView = findViewById(R.id.drawer_layout);
			statusText = (TextView) findViewById(R.id.status_content);
			progressBar = (ProgressBar)findViewById(R.id.progress_bar);
			wizardButton = (Button)findViewById(R.id.wizard_button);
			faqButton = (Button)findViewById(R.id.faq_button);
			networkToolButton = (Button)findViewById(R.id.network_tool_button);

			// The same check stateListener repeats after discovery. For example, with forceMatch
			// false, a "Router" device does not count, while a "Repeater" whose webdavIsNotDefault
			// is "" does.
			boolean bHasRouter = false;
			// A device counts if its webdavIsNotDefault is not "0" and forceMatch is set or its type is
			// one of the three listed.
			for ( int i= controller.devices.size()-1; i>=0; --i ) {
				RouterDevice d = controller.devices.get(i);
				if ( !d.webdavIsNotDefault.equalsIgnoreCase("0") ) {
					if ( controller.forceMatch || ( d.type.equals("Repeater") || d.type.equals("PLC")  || d.type.equals("WMP") ) ) {
						bHasRouter = true;
						break;
					}
				}
			}

			if(bHasRouter) {
				emptyView.setVisibility(View.GONE);
			}else{
				// Detecting state: the bar animates from 0 to 150 over 6000 ms. The three buttons
				// stay hidden until stateListener reveals them after discovery.
				statusText.setText(R.string.status_detecting);
				progressBar.setMax(150);
				progressBar.setProgress(0);
				ObjectAnimator loading_anim = ObjectAnimator.ofInt(progressBar, "progress", 0, 150).setDuration(6000);
				loading_anim.start();
				wizardButton.setVisibility(View.GONE);
				faqButton.setVisibility(View.GONE);
				networkToolButton.setVisibility((View.GONE));

				// Setting a listener makes the empty view clickable, so taps on it do not reach
				// the pager beneath.
				emptyView.setOnClickListener(new Button.OnClickListener(){
					public void onClick(View v) {
					}
				});

				wizardButton.setOnClickListener(new Button.OnClickListener(){
					public void onClick(View v) {
						startWizard();
					}
				});

				faqButton.setOnClickListener(new Button.OnClickListener(){
					public void onClick(View v) {
						openFaq();
					}
				});
				networkToolButton.setOnClickListener(new Button.OnClickListener(){
					public void onClick(View v) {
						openNetworkTool();
					}
				});
			}
		}

		// Device discovery and the WAN check start on every onCreate, each with its own new
		// session.
		controller.discoverDevicesAsync(new ExtenderSession());
		controller.checkWanAsync(new ExtenderSession());

		// Until the terms are accepted, the empty view is forced visible even if a device was
		// found.
		if ( !controller.termsAccepted ) {
			emptyView.setVisibility(View.VISIBLE);
			showTermsDialog();
		}

		// The assignment stores the availability check and connects the location client only when
		// it succeeds.
		if ( playServicesAvailable = isPlayServicesAvailable() ) {
			connectLocationClient();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		LogHelper.logMessage("AiExtender", "MainActivity onDestroy");
		// Only a finishing activity whose engine is still powered tears the engine down and resets
		// the singleton, so the next onCreate gets a new instance. A recreation such as a rotation
		// keeps it.
		if (isFinishing() && controller != null  && controller.powered ) {
			controller.powerOff();
			controller = null;
			ExtenderEngine.resetInstance();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_device_info) {
			return showDeviceInfo();
		}
		else if (id == R.id.action_feedback) {
			openFeedback();
			return true;
		}
		else if (id == R.id.action_exit) {
			finish();
			return true;
		}
		else if (id == R.id.action_wizard) {
			// No return here, so after the wizard starts the item also passes to the superclass.
			startWizard();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		LogHelper.logMessage("AiExtender", "MainActivity onPause");
		// Undoes onResume in order: the listener stops first so no tick runs against a paused
		// engine, then the engine pauses and the refresh stops.
		controller.removeTimeListener(stateListener);
		controller.pause();
		stopRefresh();

		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    // For request 2012, the first denied permission shows a toast and ends the check. An empty
	    // result array, as when the request is interrupted, shows "Error".
	    if (requestCode == 2012) {
	        if (grantResults.length > 0) {
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
	                	Log.d("AiExtender", "Permission denied :" + permissions[i]);
						Log.d("k99", "Permission denied : " + permissions[i]);

						Toast.makeText(this, "Location Permission denied.", Toast.LENGTH_SHORT).show();

	                	return;
          			}
       			}
                Log.d("k99", "Permission granted!");
	        }
	        else {
	            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
	        }
	    }
	    else {
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }

	}
	@Override
	protected void onResume() {
		LogHelper.logMessage("AiExtender", "MainActivity onResume");
		super.onResume();
		// Before acceptance, the terms dialog's agree button does this instead. Refresh starts
		// regardless.
		if ( controller.termsAccepted ) {
			controller.resume();
			controller.addTimeListener(stateListener);
		}
		startRefresh();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Null unless Play services were available in onCreate.
		if(locationClient != null) {
			locationClient.connect();
		}
	}
	@Override
	public void onStop(){
		super.onStop();
		if(locationClient != null) {
			locationClient.disconnect();
		}
	}

	/**
	 * The engine calls this with the current time. It returns true after every pass.
	 */
	ExtenderEngine.TimeListener stateListener = new ExtenderEngine.TimeListener() {
		@Override
		public boolean onTick(long currentTime) {
			// Discovery finished (2) is marked handled (3) once. If the empty view is still up,
			// the device check runs again. A match hides the view. Otherwise the spinner gives way
			// to the wizard, FAQ and network tool buttons.
			if ( controller.discoverState == 2 ) {
				controller.discoverState = 3;
				if( emptyView.getVisibility() == View.VISIBLE ){
					boolean bHasRouter = false;
					for ( int i= controller.devices.size()-1; i>=0; --i ) {
						RouterDevice d = controller.devices.get(i);
						if ( !d.webdavIsNotDefault.equalsIgnoreCase("0") ) {
							if ( controller.forceMatch || ( d.type.equals("Repeater") || d.type.equals("PLC")  || d.type.equals("WMP") ) ) {
								bHasRouter = true;
								break;
							}
						}
					}

					if(bHasRouter) {
						emptyView.setVisibility(View.GONE);
					}else{
						statusText.setVisibility(View.GONE);
						progressBar.setVisibility(View.GONE);
						wizardButton.setVisibility(View.VISIBLE);
						faqButton.setVisibility(View.VISIBLE);
						networkToolButton.setVisibility(View.VISIBLE);
					}
				}
			}

			// A completed request is handled once. Any open dialog fragment is dismissed. A result
			// of 1 starts the wizard as startWizard does, passing the application context and
			// request code 1001. Then the request is dropped.
			if (pendingRequest != null && pendingRequest.status == 2 ) {
				pendingRequest.status = 3;

				if ( activeFragment != null ) {
					activeFragment.dismiss();
					activeFragment = null;
				}

				if ( pendingRequest.result == 1 ) {
					Log.d("k99", "WiFi discover Success!");
					ArrayList<ScanResult> scanResults = new ArrayList<>();
					{
						ArrayList<WifiApInfo> wifiList = new ArrayList<>();
						wifiList.addAll(controller.wifiScanResults);
						for ( int i=0; i<wifiList.size(); ++i ) {
							WifiApInfo w = wifiList.get(i);

							scanResults.add(w.scanResult);
						}
					}
					QisController.getInstance().refreshUnconfiguredDevices(getApplicationContext(), scanResults);
					Intent intent = new Intent(MainActivity.this, AiWizardLightMainActivity.class);
					startActivityForResult(intent, 1001);
					controller.suspended = true;
				}
				else {
					Log.d("k99", "WiFi discover failed");
				}

				pendingRequest = null;
			}

            // Wi-Fi state 2 is only marked handled here.
            if ( controller.wifiState == 2 ) {
				controller.wifiState = 3;
			}
			return true;
		}
	};
}
