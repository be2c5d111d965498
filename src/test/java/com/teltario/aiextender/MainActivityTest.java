/*
 * Exercises the home screen under Robolectric, with HostWifi putting the phone on Wi-Fi and the
 * extender engine reset before each test. It covers the terms dialog, the empty-state overlay, the
 * device card on the network map, beta mode, the FAQ web tab, the drawer and options menu, and the
 * feedback mail. Background work runs on real threads while the main looper is paused, so waitFor
 * advances the looper clock a second at a time and polls a condition, while idle only advances it.
 * extenderSetUp talks to the device directly through DUTUtil to leave it set up or at factory
 * settings, and acceptTerms writes the preference that lets most tests skip the terms dialog.
 * After each test any live screen is torn down and the engine powered off.
 */
package com.teltario.aiextender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.extender.ClientInfo;
import app.extender.ExtenderEngine;
import app.extender.RouterDevice;
import app.extender.TimestampedRecord;

import com.google.android.material.navigation.NavigationView;
import com.teltario.network.Activity_NetworkToolCard;
import com.valvibex.DUTUtil.DUTUtil;
import com.valvibex.DUTUtil.DUTUtilInteger;
import com.valvibex.aiwizard.AiWizardLightMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The home screen's jobs, each started from the launcher activity with the phone on the stand-in's Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * MAC of the extender as tests expect it from the engine; extender() matches it ignoring case.
     */
    private static final String MAC = "02:1E:47:3C:7A:10";
    private Context context;
    /**
     * Controller of the newest home screen; launch replaces it, relaunch and close tear it down.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void connect() throws Exception {
        HostWifi.connect();
        context = RuntimeEnvironment.getApplication();
        ExtenderEngine.resetInstance();
    }

    @After
    public void close() {
        // Skips a screen that is already destroyed, as a test may leave it after declining the
        // terms.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.get().finish();
            controller.pause().stop().destroy();
        }
        // Stops the engine singleton after each test; the next @Before then resets it.
        ExtenderEngine.getInstance().powerOff();
    }

    @Test
    public void firstStartAsksForTheTermsUntilAgreed() {
        MainActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        Spanned text = (Spanned) ((TextView) dialog.findViewById(android.R.id.message)).getText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        // The terms message carries two links, and the first one spans the privacy policy text.
        assertEquals(2, links.length);
        assertEquals(context.getString(R.string.setup_exit_auth_term_privacy_policy),
                text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(200);
        // Declining the terms finishes the home screen, and relaunching without acceptance shows
        // the dialog again.
        assertTrue(activity.isFinishing());
        relaunch();

        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        assertFalse(dialog.isShowing());
        // Accepting dismisses the dialog and sets termsAccepted on the engine.
        assertTrue(ExtenderEngine.getInstance().termsAccepted);
        relaunch();
        // No new dialog is made after acceptance, so the latest recorded one is the accepted
        // dialog, now dismissed.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(ExtenderEngine.getInstance().termsAccepted);
    }

    @Test
    public void withoutASetUpExtenderTheOverlayOffersWizardFaqAndNetworkTool() throws Exception {
        // The device is put back to factory settings before the home screen starts.
        extenderSetUp(false);
        acceptTerms();
        MainActivity activity = launch();
        View overlay = activity.findViewById(R.id.main_content_empty);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Until discovery finishes the status reads detecting and the wizard button stays hidden.
        assertText(context.getString(R.string.status_detecting), activity.findViewById(R.id.status_content));
        View wizard = activity.findViewById(R.id.wizard_button);
        assertEquals(View.GONE, wizard.getVisibility());
        waitFor(() -> wizard.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // found, but still at its factory settings: not on the map
        assertEquals(1, ExtenderEngine.getInstance().devices.size());
        // Only the header row, at position 0, is on the map: no device card.
        assertEquals(1, mapRows(activity).getAdapter().getItemCount());

        wizard.performClick();
        // The wizard starts for a result, and starting it suspends the engine.
        assertEquals(AiWizardLightMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(ExtenderEngine.getInstance().suspended);
        activity.findViewById(R.id.faq_button).performClick();
        assertStarted(activity, FaqActivity.class);
        activity.findViewById(R.id.network_tool_button).performClick();
        assertStarted(activity, Activity_NetworkToolCard.class);
    }

    @Test
    public void savedExtenderSignsInShowsItsCardAndRefreshes() throws Exception {
        extenderSetUp(true);
        acceptTerms();
        MainActivity activity = launch();
        // Waits until the device's newest operation log state is 3.
        waitFor(() -> newestState(extender()) == 3);
        // no stored login yet: the card offers to log in with other credentials
        RecyclerView.ViewHolder card = card(activity);
        assertText(context.getString(R.string.fragment_device_open), card.itemView.findViewById(R.id.item_action_text));
        card.itemView.findViewById(R.id.item_action_panel).performClick();
        Intent settings = assertStarted(activity, EditDeviceSettingsActivity.class);
        // The action panel and the card body both start the settings screen with the MAC as the
        // engine holds it, here in upper case.
        assertEquals(MAC, settings.getStringExtra("MAC"));
        card.itemView.findViewById(R.id.device_card_item).performClick();
        assertEquals(MAC, assertStarted(activity, EditDeviceSettingsActivity.class).getStringExtra("MAC"));
        extender().username = "admin";
        // Credentials set on the engine's device object are what the relaunch saves and then signs
        // in with.
        extender().password = "admin";

        // stopped and started again: the saved login signs in
        activity = relaunch();
        assertEquals("admin", extender().password);
        waitFor(() -> "Connected".equals(extender().connectionState));
        assertEquals(View.GONE, activity.findViewById(R.id.main_content_empty).getVisibility());
        card = card(activity);
        assertText("RP-VX10", card.itemView.findViewById(R.id.item_name_text));
        // The model line of the card shows the device address, 127.0.0.1.
        assertText("127.0.0.1", card.itemView.findViewById(R.id.item_model_text));
        String ssid = ((ClientInfo) extender().wirelessEntries.get(0)).ssid;
        // The address line starts with the first band's SSID followed by a newline.
        assertTrue(((TextView) card.itemView.findViewById(R.id.item_address_text)).getText().toString().startsWith(ssid + "\n"));
        assertText("Download   0 KB   |   Upload   0 KB", card.itemView.findViewById(R.id.item_status_text));
        View chart = card.itemView.findViewById(R.id.item_internet_speed);
        assertEquals(View.VISIBLE, chart.getVisibility());
        Field series = CustomSpeedLineChart.class.getDeclaredField("firstSeries");
        series.setAccessible(true);
        // firstSeries is private, so it is read by reflection; the chart holds 30 points.
        assertEquals(30, ((float[]) series.get(chart)).length);

        // every 10 s the client list and link rates refresh; the WAN check runs once a minute
        ExtenderEngine engine = ExtenderEngine.getInstance();
        engine.wanReachable = true;
        // Setting wanReachable and notifying the time listeners redraws the header at position 0
        // as connected.
        engine.notifyTimeListeners();
        idle(200);
        TextView gateway = (TextView) mapRows(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.header_status_text);
        assertText(context.getString(R.string.netmap_connected), gateway);
        // Waits for the periodic refresh to fill 4 clients and a non-empty 2.4 GHz link rate.
        waitFor(() -> extender().clients.size() == 4 && extender().wirelessRate2g.length() > 0);
        engine.wanCheckState = 0;
        // Resetting wanCheckState to 0 starts a WAN check; once it reaches 2 the header reads
        // disconnected, replacing the connected status set by hand.
        waitFor(() -> engine.wanCheckState == 2);
        idle(200);
        assertText(context.getString(R.string.netmap_disconnected),
                mapRows(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.header_status_text));

        // pull to refresh discovers again
        extender().status = "Offline";
        engine.notifyTimeListeners();
        idle(200);
        // An Offline status shows as OFFLINE on the card after the next notify.
        assertText("OFFLINE", card(activity).itemView.findViewById(R.id.item_status_text));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) mapRows(activity).getParent();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // activity is reassigned above, so the lambda below needs a final copy.
        final MainActivity home = activity;
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Done once the spinner stops and the card shows traffic figures again, meaning the new
        // discovery brought the device back online.
        waitFor(() -> !swipe.isRefreshing() && ((TextView) card(home).itemView.findViewById(R.id.item_status_text))
                .getText().toString().equals("Download   0 KB   |   Upload   0 KB"));
    }

    @Test
    public void cardActionFollowsTheNewestOperationLogState() throws Exception {
        extenderSetUp(true);
        acceptTerms();
        MainActivity activity = launch();
        // discovery signs the new extender in twice (both rounds see it Disconnected), each time without a login
        waitFor(() -> ExtenderEngine.getInstance().discoverState == 3 && failedSignIns() == 2);
        String[] texts = {context.getString(R.string.netmap_loading), context.getString(R.string.firmware_upgrading),
                context.getString(R.string.wizard_step_4)};
        int[] states = {4, 5, 12};
        // Appends states 4, 5 and 12 in turn; each changes the card's action text to the matching
        // string.
        for (int i = 0; i < states.length; i++) {
            log(states[i], "");
            assertText(texts[i], card(activity).itemView.findViewById(R.id.item_action_text));
        }
        // The last state, 12, leaves the action progress indicator visible.
        assertEquals(View.VISIBLE, card(activity).itemView.findViewById(R.id.item_action_progress).getVisibility());

        // a newer firmware: the panel offers the update; "Not now" drops the offer
        log(11, "3.0.0.4.386_25790");
        View panel = card(activity).itemView.findViewById(R.id.item_action_panel);
        assertText(context.getString(R.string.wizard_warning), panel.findViewById(R.id.item_action_text));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.item_action_warning).getVisibility());
        panel.performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertText(context.getString(R.string.wizard_remove), offer.getButton(DialogInterface.BUTTON_POSITIVE));
        // The positive button reads wizard_remove; the neutral one is pressed to dismiss.
        offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(200);
        // With the offer dropped, the card returns to the text for state 12, the state before 11.
        assertText(context.getString(R.string.wizard_step_4), card(activity).itemView.findViewById(R.id.item_action_text));
        log(1, "");
        // A newest state of 1 hides the action panel.
        assertEquals(View.GONE, card(activity).itemView.findViewById(R.id.item_action_panel).getVisibility());
    }

    @Test
    public void betaModeFromAboutShowsTheDeviceListWithClients() throws Exception {
        extenderSetUp(true);
        acceptTerms();
        MainActivity activity = launch();
        waitFor(() -> extender() != null);
        extender().username = "admin";
        extender().password = "admin";
        activity = relaunch();
        waitFor(() -> "Connected".equals(extender().connectionState));
        // Signed in, the pager shows two pages.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.main_content)).getAdapter().getCount());

        Intent about = drawer(activity, R.id.action_about, AboutActivity.class);
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        View version = aboutScreen.findViewById(R.id.version);
        // Five taps on the version row switch on beta mode, which a toast confirms.
        for (int i = 0; i < 5; i++) {
            version.performClick();
        }
        assertEquals("Beta Mode", ShadowToast.getTextOfLatestToast());
        // Recreating the home screen picks up beta mode, and page 1 becomes the device list tab.
        controller.recreate();
        activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.main_content);
        assertEquals(context.getString(R.string.netlist_tab), pager.getAdapter().getPageTitle(1));
        pager.setCurrentItem(1);
        waitFor(() -> extender().clients.size() == 4);
        idle(200);
        // The list is reached by climbing two parents from a row's client ListView.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.listview_status).getParent()).getParent();
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertText("RP-VX10", row.findViewById(R.id.textview_name));
        ListView clients = row.findViewById(R.id.listview_status);
        assertEquals(4, clients.getAdapter().getCount());
        // The row lists the device's 4 clients, Desk-PC first.
        assertEquals("Desk-PC", clients.getAdapter().getItem(0));
    }

    @Test
    public void faqTabLoadsThePageAndTellsWhenItFails() {
        acceptTerms();
        MainActivity activity = launch();
        WebView web = activity.findViewById(R.id.web_view);
        assertEquals(context.getString(R.string.faq_url), shadowOf(web).getLastLoadedUrl());
        // an image or script of the page that fails leaves the page shown
        shadowOf(web).getWebViewClient().onReceivedError(web, request(false), null);
        assertEquals(View.GONE, activity.findViewById(R.id.textview_message).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        // A main-frame error hides the page and shows the failed-internet message; the code and
        // description are those of a failed name lookup.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(true), new WebResourceError() {
            public int getErrorCode() {
                return -2;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        TextView message = activity.findViewById(R.id.textview_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertText(context.getString(R.string.failed_internet), message);
        assertEquals(View.GONE, web.getVisibility());

        // FaqActivity loads the same FAQ URL on its own.
        FaqActivity screen = Robolectric.buildActivity(FaqActivity.class).setup().get();
        assertEquals(context.getString(R.string.faq_url), shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void drawerAndOptionsMenuOpenTheirScreens() {
        acceptTerms();
        MainActivity activity = launch();
        drawer(activity, R.id.action_routerguide, RepeaterGuideActivity.class);
        drawer(activity, R.id.action_power_line_adapter, PowerlineGuideActivity.class);
        Intent bestPlace = drawer(activity, R.id.action_besplace, RepeaterBestPlaceActivity.class);
        drawer(activity, R.id.action_network_tool, Activity_NetworkToolCard.class);
        Activity guide = Robolectric.buildActivity(RepeaterBestPlaceActivity.class, bestPlace).setup().get();
        // texts collects every TextView in the guide's view tree, and the best-place text must be
        // among them.
        assertTrue(texts(guide.getWindow().getDecorView()).contains(context.getString(R.string.home_best_place_text)));

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, drawer(activity, R.id.action_about, AboutActivity.class)).setup().get();
        assertText("Northwind Labs", about.findViewById(R.id.deviceName).findViewById(R.id.value));
        assertText("1.0", about.findViewById(R.id.version).findViewById(R.id.value));
        about.findViewById(R.id.version).performClick();
        // A single tap on the version row toasts the library version text.
        assertEquals(DUTUtil.libVersionText(), ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.officialSite).performClick();
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The official-site row opens a view intent whose URL ends in /Official-Site.
        assertTrue(link.getDataString().endsWith("/Official-Site"));

        shadowOf(activity).clickMenuItem(R.id.action_device_info);
        // The device-info item toasts name, app version and library version joined by newlines.
        assertEquals("Northwind Labs\n1.0\n" + DUTUtil.libVersionText(), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.action_wizard);
        assertEquals(AiWizardLightMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedbackMailCarriesScreenshotAndLog() throws Exception {
        // Clears the FileProvider cache before and after, so this test resolves its own folders
        // and leaves none behind.
        forgetFileProviderRoots();
        acceptTerms();
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two attachments, the screenshot as .jpg then the log as .txt, both shared as content
        // URIs.
        assertEquals(2, files.size());
        assertTrue(files.get(0).getLastPathSegment().endsWith(".jpg"));
        assertTrue(files.get(1).getLastPathSegment().endsWith(".txt"));
        for (Uri file : files) {
            assertEquals("content", file.getScheme());
        }
        NavigationView drawer = activity.findViewById(R.id.main_navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        // The drawer's feedback item starts the same chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        forgetFileProviderRoots();
    }

    // ---------------------------------------------------------------- helpers

    /** FileProvider keeps the first folders it resolved for the JVM's life; each test here has folders of its own. */
    private static void forgetFileProviderRoots() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    private MainActivity launch() {
        // setup() takes the screen through create, start and resume; the 200 ms idle lets posted
        // startup work run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(200);
        return controller.get();
    }

    /** Stops the app as the user would (saving its devices) and starts it again. */
    private MainActivity relaunch() {
        if (!controller.get().isDestroyed()) {
            controller.get().finish();
            controller.pause().stop().destroy();
        }
        return launch();
    }

    private void acceptTerms() {
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("isAcceptTermsofUse", true).commit();
    }

    /** Leaves the stand-in set up, as the wizard does, or at its factory settings. */
    private static void extenderSetUp(boolean setUp) throws Exception {
        DUTUtil.deviceDiscover(20000, new ArrayList());
        DUTUtil dut = new DUTUtil();
        dut.init("");
        dut.hostAddress("127.0.0.1", 80, 0);
        assertEquals(0, dut.authorization("admin", "admin", new DUTUtilInteger(0), ""));
        StringBuilder out = new StringBuilder();
        dut.RT_getNVRAM("x_Setting", out);
        // The setting counts as done when the NVRAM output contains "1" in quotes.
        boolean now = out.toString().contains("\"1\"");
        if (setUp && !now) {
            dut.RT_enableXSetting();
        } else if (!setUp && now) {
            // A factory reset is followed by another discovery before the test goes on.
            dut.RT_factoryDefault();
            DUTUtil.deviceDiscover(20000, new ArrayList());
        }
    }

    private static RouterDevice extender() {
        for (RouterDevice device : ExtenderEngine.getInstance().devices) {
            if (device.macAddress.equalsIgnoreCase(MAC)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Gives 0 when the device is missing or its log is empty, else the state of the last entry.
     */
    private static int newestState(RouterDevice device) {
        if (device == null || device.operationLog.isEmpty()) {
            return 0;
        }
        return ((TimestampedRecord) device.operationLog.get(device.operationLog.size() - 1)).state;
    }

    private static int failedSignIns() {
        int count = 0;
        // extender() is looked up on every step; if the device is missing the loop ends at once
        // and the count is 0.
        for (int i = 0; extender() != null && i < extender().operationLog.size(); i++) {
            count += ((TimestampedRecord) extender().operationLog.get(i)).state == 3 ? 1 : 0;
        }
        return count;
    }

    /**
     * Appends a record and notifies the listeners so the card rebinds, then idles so the rebind
     * runs.
     */
    private void log(int state, String label) {
        TimestampedRecord record = new TimestampedRecord();
        record.state = state;
        record.label = label;
        extender().operationLog.add(record);
        ExtenderEngine.getInstance().notifyTimeListeners();
        idle(200);
    }

    private static RecyclerView mapRows(Activity activity) {
        return activity.findViewById(R.id.recycler_list);
    }

    private static RecyclerView.ViewHolder card(Activity activity) {
        RecyclerView rows = mapRows(activity);
        // Requires exactly the header plus one device card and returns the card at position 1,
        // which is null if that row is not bound.
        assertEquals(2, rows.getAdapter().getItemCount());
        return rows.findViewHolderForAdapterPosition(1);
    }

    private static Intent drawer(MainActivity activity, int item, Class<?> screen) {
        NavigationView drawer = activity.findViewById(R.id.main_navigation_view);
        // The drawer item must report that it was handled; the intent it started is returned.
        assertTrue(drawer.getMenu().performIdentifierAction(item, 0));
        return assertStarted(activity, screen);
    }

    private static Intent assertStarted(Activity activity, Class<?> screen) {
        // Takes and consumes the next started intent, failing with the screen's simple name if
        // none was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void assertText(String expected, View view) {
        assertEquals(expected, ((TextView) view).getText().toString());
    }

    private static String texts(View view) {
        // Depth first, each TextView's text followed by a newline: a layout holding TextViews Hi
        // and Yo gives "Hi\nYo\n".
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the app's clock in steps of one second while the background work goes on, for at most 90 s. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round advances the looper 1000 ms and then sleeps 50 ms of real time so background
        // threads can progress; after 300 rounds the condition is checked once more and the test
        // fails with timed out.
        for (int i = 0; i < 300; i++) {
            idle(1000);
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // Minimal request for onReceivedError; only isForMainFrame varies, and it decides whether
        // the failure replaces the page.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse("https://www.vendor.example/support/FAQ/");
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public java.util.Map<String, String> getRequestHeaders() {
                return new java.util.HashMap<String, String>();
            }
        };
    }
}
