/*
 * Walks the setup wizard under Robolectric through the device list, the connecting and sign-in
 * status, welcome, room, parent network, per-band Wi-Fi, login and applying pages, then the home
 * screen's map. Shared state lives in the QisController singleton, which the pages fill in and the
 * tests read back, and in ExtenderEngine, reset and powered on before each test and powered off
 * after. The navigation helpers chain: start, pickDevice, toWelcomePage, toParentNetworkPage and
 * toLoginPage each build on the one before, so a test enters at the page it needs. find, field and
 * form look in the fragment now in the wizard's frame. await steps the main looper with real
 * sleeps so work on other threads can finish.
 */
package com.valvibex.aiwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.extender.ExtenderEngine;
import app.extender.QisController;
import app.wizard.ApplyingSettingFragment;
import app.wizard.NetworkStatusFragment;
import app.wizard.RoomSelectFragment;
import app.wizard.WifiScanFragment;
import app.wizard.WizardStatusFragment;

import com.teltario.aiextender.HostWifi;
import com.teltario.aiextender.MainActivity;
import com.valvibex.DUTUtil.DUTUtil;
import com.valvibex.DUTUtil.DUTUtilInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The setup wizard's jobs, page by page, started as the home screen starts it (MainActivity.startWizard: the
 * phone's scan goes to QisController, then AiWizardLightMainActivity starts), against the device stand-in; and
 * one whole run from the home screen's wizard button to the configured extender on the network map.
 */
@RunWith(RobolectricTestRunner.class)
public class AiWizardLightMainActivityTest {
    /**
     * The Robolectric application, used for permissions, the Wi-Fi and location services and
     * shared preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The singleton the wizard pages fill in; tests read its fields back to see what each page
     * kept.
     */
    private final QisController qis = QisController.getInstance();
    /**
     * The wizard under test; start, recreate and the whole-run test each replace it, and page and
     * find look only in this one.
     */
    private AiWizardLightMainActivity wizard;
    /**
     * The controller from start, kept for recreate and leave.
     */
    private ActivityController<AiWizardLightMainActivity> run;

    @Before
    public void setUp() throws Exception {
        HostWifi.connect();
        HostWifi.extenderInRange();
        // Location granted and GPS on let the scan page scan straight away; the permission test
        // takes both back.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps(true);
        // A fresh engine instance for each test, powered on with the application; tearDown powers
        // it off.
        ExtenderEngine.resetInstance().powerOn(app);
    }

    @After
    public void tearDown() {
        // Several tests set extender.address; clearing it keeps the value from reaching the next
        // test.
        System.clearProperty("extender.address");
        ExtenderEngine.getInstance().powerOff();
    }

    @Test
    public void deviceListShowsTheUnconfiguredExtender() throws Exception {
        start();
        ListView list = find(R.id.listView);
        // The list stays disabled while a scan runs, so an enabled list means the results are in.
        assertTrue(await(list::isEnabled, 10));
        assertEquals("Set up your repeater", wizard.getSupportActionBar().getTitle());
        // App version and library version, joined by one space.
        assertEquals(qis.appVersion + " " + DUTUtil.libVersionText(), this.<TextView>find(R.id.textView_AppInfo).getText());
        // Only the extender comes through from the phone's scan: one row, its SSID as title and
        // BSSID as subtitle.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(extender().SSID, text(row, R.id.text_label));
        assertEquals(extender().BSSID, text(row, R.id.text_subtitle));
        assertEquals(R.drawable.ui3_rssi_3_bkg_on, drawable(row.findViewById(R.id.imageview_item)));
    }

    @Test
    public void emptyListShowsStepsAndSwipeRescans() throws Exception {
        ScanResult extender = extender();
        List<ScanResult> others = wifi().getScanResults();
        others.remove(extender);
        // Without the extender in the scan results the list falls back to help rows.
        shadowOf(wifi()).setScanResults(others);
        start();
        ListView list = find(R.id.listView);
        assertTrue(await(list::isEnabled, 10));
        // Three rows: the no-device notice, then the steps; row 2, Step 2, tells the user to pull
        // the list down.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("No new device found", text(list.getAdapter().getView(0, null, list), R.id.text_label));
        View step = list.getAdapter().getView(2, null, list);
        assertEquals("Step 2", text(step, R.id.text_label));
        assertTrue(text(step, R.id.text_subtitle).startsWith("Pull down this list"));
        assertEquals(R.drawable.setup_wifi_2, drawable(step.findViewById(R.id.imageview_item)));

        others.add(extender);
        shadowOf(wifi()).setScanResults(others);
        SwipeRefreshLayout swipe = find(R.id.swipe_refresh_layout);
        // The refresh listener sits in SwipeRefreshLayout's private mListener field; calling it
        // directly does what a pull does.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // A rescan disables the list at once; once enabled again, the extender, back in the
        // results, is row 0.
        assertFalse(list.isEnabled());
        assertTrue(await(list::isEnabled, 10));
        assertEquals(extender.SSID, text(list.getAdapter().getView(0, null, list), R.id.text_label));
    }

    @Test
    public void locationPermissionAndSettingsPaths() throws Exception {
        // No permission and GPS off: starting the wizard both asks for the permission and opens
        // the location settings screen.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps(false);
        start();
        // 300 ms of looper time lets both requests go out.
        idleFor(300);
        Intent settings = shadowOf(wizard).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        String[] asked = shadowOf(wizard).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // Answering the request with a denial shows a toast.
        wizard.onRequestPermissionsResult(shadowOf(wizard).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Location Permission denied.", ShadowToast.getTextOfLatestToast());

        // With a rationale due, scanWifi shows the explanation dialog and makes no new request, as
        // assertSame shows; its positive button then makes one.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        gps(true);
        ShadowActivity.PermissionsRequest first = shadowOf(wizard).getLastRequestedPermission();
        ((WifiScanFragment) page()).scanWifi();
        androidx.appcompat.app.AlertDialog why = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(why.getWindow().getDecorView(), android.R.id.message).startsWith("Your location will be used"));
        assertSame(first, shadowOf(wizard).getLastRequestedPermission());
        why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotSame(first, shadowOf(wizard).getLastRequestedPermission());
        // Drains every started activity: with GPS back on, none may be the location settings
        // screen.
        for (Intent started; (started = shadowOf(wizard).getNextStartedActivity()) != null; ) {
            assertFalse(Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(started.getAction()));
        }
    }

    @Test
    public void connectingJoinsTheDeviceAndSignsInOrShowsTheFailurePage() throws Exception {
        start();
        // With extender.address set the join still succeeds but sign-in fails.
        System.setProperty("extender.address", "10.77.0.9");
        pickDevice();
        assertTrue(page() instanceof WizardStatusFragment);
        // While connecting the page shows progress and the toolbar is hidden; the toolbar comes
        // back with the result.
        assertEquals("Connecting to your repeater…", this.<TextView>find(R.id.progressLabel).getText());
        assertEquals(View.INVISIBLE, wizard.findViewById(R.id.toolbar).getVisibility());
        assertTrue(await(() -> find(R.id.resultLayout).getVisibility() == View.VISIBLE, 40));
        // WifiInfo wraps the SSID in double quotes.
        assertEquals("\"" + extender().SSID + "\"", wifi().getConnectionInfo().getSSID());
        assertEquals("Cannot sign in to the repeater.", text(find(R.id.row2), R.id.itemValue));
        assertTrue(text(find(R.id.row3), R.id.itemValue).startsWith("The device did not answer"));
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.toolbar).getVisibility());

        System.clearProperty("extender.address");
        // With the property cleared, the retry button signs in and the run reaches the welcome
        // page with the product id read from the device.
        find(R.id.fakeLoginButton).performClick();
        assertEquals(View.VISIBLE, find(R.id.progressLayout).getVisibility());
        assertTrue(await(() -> page() instanceof NetworkStatusFragment, 40));
        assertEquals("RP-VX10", qis.routerProductId);
    }

    @Test
    public void watchdogsTurnASilentConnectOrSignInIntoFailure() throws Exception {
        start();
        pickDevice();
        // idleFor moves the looper clock with no real waiting; the connect watchdog fires between
        // 59 and 62 seconds of looper time and shows the connect failure.
        idleFor(59000);
        assertEquals(View.GONE, find(R.id.resultLayout).getVisibility());
        idleFor(3000);
        assertEquals(View.VISIBLE, find(R.id.resultLayout).getVisibility());
        assertEquals("Cannot connect to the repeater.", text(find(R.id.row2), R.id.itemValue));
        // The failure text names the default router's BSSID in upper case.
        assertTrue(text(find(R.id.row3), R.id.itemValue).contains(qis.defaultRouter.bssid.toUpperCase()));

        // The retry signs in directly; its watchdog fires between 99 and 102 seconds after the
        // signing-in label shows, setting signInState to -2.
        find(R.id.fakeLoginButton).performClick();
        assertTrue(await(() -> "Signing in to your repeater…".contentEquals(this.<TextView>find(R.id.progressLabel).getText()), 30));
        idleFor(99000);
        assertEquals(View.GONE, find(R.id.resultLayout).getVisibility());
        idleFor(3000);
        assertEquals(View.VISIBLE, find(R.id.resultLayout).getVisibility());
        assertEquals(-2, qis.signInState);
        assertEquals("Cannot sign in to the repeater.", text(find(R.id.row2), R.id.itemValue));
        assertTrue(page() instanceof WizardStatusFragment);
        assertTrue(await(() -> !qis.papScanResults.isEmpty(), 30)); // the late sign-in ends, keeping -2
        assertEquals(-2, qis.signInState);
    }

    @Test
    public void welcomePageShowsTheDeviceAndGoesOnOnlyForExtenders() throws Exception {
        toWelcomePage();
        // The product row shows the id read from the device, the detected WAN type and the default
        // image; the fourth row's button is hidden.
        View product = find(R.id.listViewRowNode2);
        assertEquals("RP-VX10", text(product, R.id.email));
        assertEquals(qis.wanTypeDetected, text(product, R.id.description));
        assertEquals(R.drawable.aiwizard_img_router_default, drawable(product.findViewById(R.id.imageView1)));
        assertEquals(View.INVISIBLE, find(R.id.listViewRowNode4).findViewById(R.id.button1).getVisibility());

        // With the other model set, Next keeps the welcome page; the extender model is restored
        // before the second press, which goes on to the rooms.
        app.extender.PageState extenderModel = qis.deviceModel;
        qis.deviceModel = QisController.DeviceModels.modelAsus;
        find(R.id.listViewRowNode3).findViewById(R.id.button1).performClick();
        idle();
        assertTrue(page() instanceof NetworkStatusFragment);
        qis.deviceModel = extenderModel;
        find(R.id.listViewRowNode3).findViewById(R.id.button1).performClick();
        idle();
        assertTrue(page() instanceof RoomSelectFragment);
    }

    @Test
    public void roomPageTakesARoomOrANamedOne() throws Exception {
        toWelcomePage();
        next(R.id.listViewRowNode3);
        ListView rooms = find(R.id.listView1);
        // Thirteen rooms; the last row, 12, asks for a name.
        assertEquals(13, rooms.getCount());
        pickRow(rooms, 12);
        AlertDialog other = ShadowAlertDialog.getLatestAlertDialog();
        // OK with no name typed closes the dialog and keeps the room page.
        other.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(other.isShowing());
        assertTrue(page() instanceof RoomSelectFragment);

        pickRow(rooms, 12);
        other = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) other.findViewById(R.id.editText)).setText("Guest Room");
        other.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("GuestRoom", qis.papWireless);
        assertTrue(page() instanceof NetworkSelectFragment);

        // Back returns to the rooms, and row 0 stores LivingRoom in the same field.
        wizard.onBackPressed();
        idle();
        pickRow(find(R.id.listView1), 0);
        assertEquals("LivingRoom", qis.papWireless);
        assertTrue(page() instanceof NetworkSelectFragment);
    }

    @Test
    public void parentNetworkPageTakesANetworkTheDeviceSees() throws Exception {
        toParentNetworkPage();
        // Filled in with the phone's current network.
        assertEquals(HostWifi.SSID, field(R.id.section_input_first).getText());
        find(R.id.network_select_network_text).performClick();
        ListView seen = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.connect_network_list);
        // Three networks the device sees; row 1 is HomeNetwork_5G with the 5 GHz band icon and the
        // high-signal icon, and tapping it fills the name field.
        assertEquals(3, seen.getAdapter().getCount());
        View row = seen.getAdapter().getView(1, null, seen);
        assertEquals("HomeNetwork_5G", text(row, R.id.listitem_text_title));
        assertEquals(R.drawable.ic_5g, drawable(row.findViewById(R.id.listitem_network_band_icon)));
        assertEquals(R.drawable.rssi_high, drawable(row.findViewById(R.id.listitem_network_signal_icon)));
        row.performClick();
        assertEquals("HomeNetwork_5G", field(R.id.section_input_first).getText());

        // The name is checked first: HomeNetwork_5G with "short" gets the key message, while " "
        // with the same key gets the name message.
        field(R.id.section_input_second).setText("short");
        next(R.id.next_button);
        assertEquals("The password of HomeNetwork_5G must be 8 to 63 characters, or 64 hex digits.", ShadowToast.getTextOfLatestToast());
        field(R.id.section_input_first).setText(" ");
        next(R.id.next_button);
        assertEquals("Invalid network name (SSID).", ShadowToast.getTextOfLatestToast());
        assertTrue(page() instanceof NetworkSelectFragment);

        // Accepted: band 0 becomes the parent name plus _RPT, band 1 plus _RPT5G, and the parent
        // key is copied to band 1.
        field(R.id.section_input_first).setText(HostWifi.SSID);
        field(R.id.section_input_second).setText("homenetwork-key");
        next(R.id.next_button);
        assertTrue(page() instanceof SsidPasswordFragment);
        assertEquals("HomeNetwork_RPT", qis.wifiBands.get(0).ssid);
        assertEquals("HomeNetwork_RPT5G", qis.wifiBands.get(1).ssid);
        assertEquals("homenetwork-key", qis.wifiBands.get(1).wpaPsk);
    }

    @Test
    public void parentNetworkPageKeepsAPickedNetworkOnlyWhileItsSsidStands() throws Exception {
        toParentNetworkPage();
        find(R.id.network_select_network_text).performClick();
        ListView seen = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.connect_network_list);
        View open = seen.getAdapter().getView(2, null, seen);
        // Row 2 is open, its subtitle the BSSID and Open System.
        assertEquals("02:00:00:00:30:01, Open System", text(open, R.id.listitem_text_subtitle));
        open.performClick();
        // Typing another name drops the picked open network, so the key is checked again and
        // "short" is refused.
        field(R.id.section_input_first).setText(HostWifi.SSID);
        field(R.id.section_input_second).setText("short");
        next(R.id.next_button);
        assertTrue(page() instanceof NetworkSelectFragment); // the open network no longer skips the key check
        field(R.id.section_input_second).setText("homenetwork-key");
        next(R.id.next_button);
        // The BSSID and WPA2-Personal stored are the host network's, the one whose name is now
        // typed.
        assertEquals(HostWifi.BSSID, qis.papBssid);
        assertEquals("WPA2-Personal", qis.papAuthMode);
    }

    @Test
    public void extenderWifiPageTakesSsidsAndPasswordsPerBand() throws Exception {
        toParentNetworkPage();
        field(R.id.section_input_second).setText("homenetwork-key");
        next(R.id.next_button);
        // Two bands: 2.4GHz first, the third container hidden.
        assertEquals("2.4GHz", text(find(R.id.ssidPassword_ssid_container1), R.id.iconLabelForm_titleTextView));
        assertEquals(View.GONE, find(R.id.ssidPassword_ssid_container3).getVisibility());
        CustomLightEditText ssid1 = form(R.id.ssidPassword_ssid_container1), ssid2 = form(R.id.ssidPassword_ssid_container2);
        CustomLightEditText key1 = form(R.id.ssidPassword_password_container1), key2 = form(R.id.ssidPassword_password_container2);
        // Band 2 starts from the parent name plus _RPT5G; typing band 1's name and key then sets
        // band 2 to Den_5G and the same key.
        assertEquals("HomeNetwork_RPT5G", ssid2.getText());
        ssid1.setText("Den");
        key1.setText("den-key-42");
        assertEquals("Den_5G", ssid2.getText());
        assertEquals("den-key-42", key2.getText());

        // Same network as the parent: after confirming, both names become the parent's and band 2
        // takes its key.
        find(R.id.ssidPassword_sameNetworkTextView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(HostWifi.SSID, ssid1.getText());
        assertEquals(HostWifi.SSID, ssid2.getText());
        assertEquals("homenetwork-key", key2.getText());

        // An empty band 1 name is refused first, then the short band 2 key.
        ssid1.setText("");
        next(R.id.ssidPassword_nextButton);
        assertEquals("The network name of 2.4GHz is not valid.", ShadowToast.getTextOfLatestToast());
        ssid1.setText("Den");
        key2.setText("short");
        next(R.id.ssidPassword_nextButton);
        assertEquals("The password of 5GHz must be 8 to 63 characters, or 64 hex digits.", ShadowToast.getTextOfLatestToast());
        // Retyping band 1's key copies it over band 2's short one, leaving only the weak-key
        // warning; its OK goes on, with 12345678 stored for band 2 too.
        key1.setText("12345678");
        next(R.id.ssidPassword_nextButton);
        AlertDialog weak = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Weak password", shadowOf(weak).getTitle());
        assertTrue(page() instanceof SsidPasswordFragment);
        weak.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(page() instanceof CredentialsFragment);
        assertEquals("Den_5G", qis.wifiBands.get(1).ssid);
        assertEquals("12345678", qis.wifiBands.get(1).wpaPsk);
    }

    @Test
    public void loginPageKeepsTheAccountRules() throws Exception {
        toLoginPage();
        // The account starts as admin.
        assertEquals("admin", field(R.id.section_input_first).getText());
        // Each refused entry with the start of its toast: an account opening with a hyphen, a
        // 3-letter password against the 5-to-16 range, admin as password, and a confirmation that
        // differs.
        String[][] refused = {
                {"-owner", "good-pass-1", "good-pass-1", "The account must be"},
                {"owner", "abc", "abc", "The password must be 5 to 16"},
                {"owner", "admin", "admin", "Do not use \"admin\""},
                {"owner", "good-pass-1", "good-pass-2", "The passwords do not match."}};
        for (String[] entry : refused) {
            credentials(entry[0], entry[1], entry[2]);
            assertTrue(entry[3], ShadowToast.getTextOfLatestToast().startsWith(entry[3]));
        }
        credentials("owner", "qwertyuiop", "qwertyuiop");
        AlertDialog weak = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Weak password", shadowOf(weak).getTitle());
        // Declining the weak-password warning keeps the login page, yet the account has already
        // been stored.
        weak.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(page() instanceof CredentialsFragment);
        assertEquals("owner", qis.loginAccount);
    }

    @Test
    public void wholeRunFromTheHomeScreenPutsTheConfiguredExtenderOnTheMap() throws Exception {
        // This run starts from the home screen: the engine from setUp is powered off and a new
        // instance made without powerOn.
        ExtenderEngine.getInstance().powerOff();
        ExtenderEngine.resetInstance();
        // Terms of use marked accepted in the home screen's preferences before it starts.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("isAcceptTermsofUse", true).commit();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            View wizardButton = home.get().findViewById(com.teltario.aiextender.R.id.wizard_button);
            assertTrue(await(() -> wizardButton.getVisibility() == View.VISIBLE, 60));
            wizardButton.performClick();
            // The intent the home screen started for result builds the wizard, so its result can
            // later be handed back.
            Intent started = shadowOf(home.get()).getNextStartedActivityForResult().intent;
            wizard = Robolectric.buildActivity(AiWizardLightMainActivity.class, started).setup().get();
            toParentNetworkPage();
            field(R.id.section_input_second).setText("homenetwork-key");
            next(R.id.next_button);
            form(R.id.ssidPassword_ssid_container1).setText("Den");
            form(R.id.ssidPassword_password_container1).setText("den-key-42");
            next(R.id.ssidPassword_nextButton);
            credentials("owner", "Owner-pass-7", "Owner-pass-7");

            assertTrue(page() instanceof ApplyingSettingFragment);
            // Applying hides the toolbar and ignores back.
            assertEquals(View.INVISIBLE, wizard.findViewById(R.id.toolbar).getVisibility());
            wizard.onBackPressed();
            assertTrue(page() instanceof ApplyingSettingFragment);
            // Up to 60 seconds for the add-networks request; its suggestions carry band 1's Den
            // with its key and band 2's Den_5G.
            assertTrue(await(() -> shadowOf(wizard).peekNextStartedActivityForResult() != null, 60));
            Intent add = shadowOf(wizard).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, add.getAction());
            ArrayList<WifiNetworkSuggestion> suggested = add.getParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST);
            assertEquals("Den", suggested.get(0).getSsid());
            assertEquals("den-key-42", suggested.get(0).getPassphrase());
            assertEquals("Den_5G", suggested.get(1).getSsid());
            ArrayList<Integer> added = new ArrayList<>();
            added.add(Settings.ADD_WIFI_RESULT_SUCCESS);
            // One success entry in the result list, returned with RESULT_OK; the wizard then
            // finishes with RESULT_OK.
            shadowOf(wizard).receiveResult(add, Activity.RESULT_OK,
                    new Intent().putIntegerArrayListExtra(Settings.EXTRA_WIFI_NETWORK_RESULT_LIST, added));
            idle();
            assertTrue(wizard.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

            DUTUtil device = new DUTUtil();
            device.hostAddress("127.0.0.1", 80, 0);
            assertEquals(0, device.authorization("owner", "Owner-pass-7", null, ""));
            DUTUtilInteger mode = new DUTUtilInteger(0);
            device.RT_getOperationMode(mode, null);
            assertEquals(1, mode.getIntvalue());
            StringBuilder config = new StringBuilder();
            device.RT_getRepeaterConfig(config);
            JSONObject wlc = new JSONObject(config.toString()).getJSONArray("wlc").getJSONObject(0);
            assertEquals(HostWifi.SSID, wlc.getString("wlc_ssid"));
            assertEquals("homenetwork-key", wlc.getString("wlc_wpa_psk"));
            JSONObject wl5 = new JSONObject(config.toString()).getJSONArray("wl").getJSONObject(1);
            assertEquals("Den_5G", wl5.getString("wl_ssid"));
            assertEquals("den-key-42", wl5.getString("wl_wpa_psk"));

            // The wizard's result goes back to the home screen; its map must then list the device,
            // connected, row 1 starting with Den, while the engine keeps one device.
            shadowOf(home.get()).receiveResult(started, Activity.RESULT_OK, null);
            idle();
            RecyclerView map = home.get().findViewById(com.teltario.aiextender.R.id.recycler_list);
            assertEquals(View.GONE, home.get().findViewById(com.teltario.aiextender.R.id.main_content_empty).getVisibility());
            assertTrue(await(() -> map.getAdapter().getItemCount() == 2 && "Connected".equals(ExtenderEngine.getInstance().devices.get(0).connectionState)
                    && text(map.findViewHolderForAdapterPosition(1).itemView, com.teltario.aiextender.R.id.item_address_text).startsWith("Den\n"), 90));
            assertEquals(1, ExtenderEngine.getInstance().devices.size());
        } finally {
            // Whatever the outcome the home screen ends and the device goes back to defaults with
            // the new account, so later tests find it unconfigured.
            home.get().finish();
            home.pause().stop().destroy();
            factoryReset("owner", "Owner-pass-7");
        }
    }

    @Test
    public void backStepsThroughThePagesAndTheMenuHelpsOrCloses() throws Exception {
        start();
        // Help starts a chooser wrapping a multi-attachment send with two content URIs, the second
        // from the app's file provider.
        assertTrue(wizard.onOptionsItemSelected(new RoboMenuItem(R.id.action_help)));
        Intent chooser = shadowOf(wizard).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        assertEquals("content", files.get(0).getScheme());
        assertEquals("com.teltario.aiextender.fileprovider", files.get(1).getAuthority());

        pickDevice();
        // Back while connecting keeps the status page, and the run still reaches the welcome page.
        wizard.onBackPressed();
        idle();
        assertTrue(page() instanceof WizardStatusFragment);
        assertTrue(await(() -> page() instanceof NetworkStatusFragment, 40));
        next(R.id.listViewRowNode3);
        // From the rooms back goes to the welcome page, and from there to the device list.
        wizard.onBackPressed();
        idle();
        assertTrue(page() instanceof NetworkStatusFragment);
        wizard.onBackPressed();
        idle();
        assertTrue(page() instanceof WifiScanFragment);

        // The close item finishes with RESULT_CANCELED.
        wizard.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wizard).getResultCode());
    }

    @Test
    public void turningTheScreenKeepsThePageAndTheRun() throws Exception {
        toWelcomePage();
        next(R.id.listViewRowNode3);
        // recreate returns a new activity; the room page comes back, the product id in qis is
        // unchanged, and the run goes on from it.
        wizard = run.recreate().get();
        idle();
        assertTrue(page() instanceof RoomSelectFragment);
        assertEquals("RP-VX10", qis.routerProductId);
        pickRow(find(R.id.listView1), 0);
        assertTrue(page() instanceof NetworkSelectFragment);
    }

    @Test
    public void leavingTheConnectingPageStopsItsPolls() throws Exception {
        start();
        pickDevice();
        // Closes and destroys the wizard in the middle of the connect.
        leave();
        idleFor(62000); // the connect timeout and the polls after it find no page
        assertTrue(await(() -> qis.connectState != 0, 60)); // the connect ends unwatched
    }

    @Test
    public void leavingTheApplyingPageStopsItsPolls() throws Exception {
        toLoginPage();
        // With the property set the device is away during the apply; leave then ends the wizard.
        System.setProperty("extender.address", "10.77.0.9");
        credentials("owner", "Owner-pass-7", "Owner-pass-7");
        assertTrue(page() instanceof ApplyingSettingFragment);
        leave();
        idleFor(62000);
        assertTrue(await(() -> qis.applyState == -1, 90)); // the apply ends while the device is still away
    }

    // ------------------------------------------------------------------ helpers

    /** As MainActivity.startWizard: the phone's scan results to the controller, then the wizard. */
    private void start() {
        // A copy of the scan list goes to the controller before the wizard starts, and the device
        // list reads it from there.
        qis.refreshUnconfiguredDevices(app, new ArrayList<>(wifi().getScanResults()));
        run = Robolectric.buildActivity(AiWizardLightMainActivity.class).setup();
        wizard = run.get();
    }

    /** The menu's close, then the activity goes. */
    private void leave() {
        // The close item first, then the lifecycle end, so the pages are gone while the run's work
        // goes on.
        wizard.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        run.pause().stop().destroy();
    }

    private void pickDevice() throws Exception {
        ListView list = find(R.id.listView);
        // Waits up to 10 seconds for the scan, then taps row 0, the first device.
        assertTrue(await(list::isEnabled, 10));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
    }

    private void toWelcomePage() throws Exception {
        start();
        pickDevice();
        assertTrue(await(() -> page() instanceof NetworkStatusFragment, 40));
    }

    private void toParentNetworkPage() throws Exception {
        toWelcomePage();
        next(R.id.listViewRowNode3);
        pickRow(find(R.id.listView1), 0);
    }

    private void toLoginPage() throws Exception {
        toParentNetworkPage();
        field(R.id.section_input_second).setText("homenetwork-key");
        next(R.id.next_button);
        next(R.id.ssidPassword_nextButton);
    }

    private void credentials(String account, String password, String confirm) {
        field(R.id.section_input_first).setText(account);
        field(R.id.section_input_second).setText(password);
        field(R.id.section_input_third).setText(confirm);
        next(R.id.next_button);
    }

    private void factoryReset(String account, String password) throws Exception {
        DUTUtil device = new DUTUtil();
        device.connectTimeout(30);
        device.hostAddress("127.0.0.1", 80, 0);
        // Resets only when sign-in with the given account returns 0; the discovery afterwards runs
        // either way.
        if (device.authorization(account, password, null, "") == 0) {
            device.RT_factoryDefault();
        }
        DUTUtil.deviceDiscover(30000, new ArrayList<>());
    }

    /** Clicks the page's Next: the view itself, or the button inside a row. */
    private void next(int id) {
        View view = find(id);
        (view instanceof android.widget.Button ? view : view.findViewById(R.id.button1)).performClick();
        idle();
    }

    private void pickRow(ListView list, int position) {
        // Builds the row view afresh for the click, then runs the looper.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private CustomLightEditText field(int section) {
        // The edit text inside one input section of the current page.
        return find(section).findViewById(R.id.listitem_input_edittext);
    }

    private CustomLightEditText form(int container) {
        // The edit text inside one labelled form container of the current page.
        return find(container).findViewById(R.id.iconLabelForm_editText);
    }

    private Fragment page() {
        return wizard.getSupportFragmentManager().findFragmentById(R.id.as_light_fragment_frame);
    }

    private <T extends View> T find(int id) {
        // Looks only in the current page's view; requireView throws if the page has none yet.
        return page().requireView().findViewById(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int drawable(ImageView view) {
        // The resource id the drawable was loaded from, as Robolectric records it.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    private ScanResult extender() {
        // The first open result (capabilities exactly [ESS]) whose SSID starts with the model's
        // prefix; null when none is in range.
        for (ScanResult seen : wifi().getScanResults()) {
            if (seen.capabilities.equals("[ESS]") && seen.SSID.startsWith(QisController.DeviceModels.modelAsus.ssidPrefix)) {
                return seen;
            }
        }
        return null;
    }

    private void gps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private static void idle() {
        // Runs what is due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Moves the looper clock by ms and runs what falls due, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper in step with the clock until the condition holds, at most the given seconds. */
    private static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // seconds * 4 rounds of 250 ms real sleep plus 250 ms looper time: await(..., 40) allows
        // 160 rounds, about 40 seconds of each. It returns the last check instead of asserting, so
        // callers assert.
        for (int i = 0; i < seconds * 4 && !condition.getAsBoolean(); i++) {
            Thread.sleep(250);
            idleFor(250);
        }
        return condition.getAsBoolean();
    }
}
