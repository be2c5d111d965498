/*
 * Drives the extender settings screen under Robolectric against the device that DeviceStandIn
 * answers for, checking the card layout, field validation, the save flow and the options menu.
 * Each test opens the screen with an intent carrying the device's lower-cased MAC. That intent is
 * either built directly or taken from the one the home screen started on a card tap, and
 * open(Intent) then caches the toolbar and the card container. Cards follow a fixed order: one per
 * repeaterWlcEntries entry, one per wirelessEntries band, then the account card last, and the
 * tests index into them by those counts. Helpers type into fields, trigger save through the
 * toolbar menu and press dialog buttons, idling the main looper after clicks so posted work runs.
 */
package com.teltario.aiextender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.extender.ClientInfo;
import app.extender.ExtenderEngine;
import app.extender.ExtenderSession;
import app.extender.RouterDevice;

@RunWith(RobolectricTestRunner.class)
public class EditDeviceSettingsTest {
    /**
     * Device whose MAC opens the screen; tests read its fields after a save to see what the screen
     * sent, and use its entry counts to find cards.
     */
    private RouterDevice device;
    private EditDeviceSettingsActivity activity;
    private Toolbar toolbar;
    /**
     * Container whose children are the cards: parent entries first, then bands, then the account
     * card.
     */
    private ViewGroup cards;

    /** The extender's settings as the network map's caller starts them: the discovered device's MAC. */
    private void open() throws Exception {
        // The MAC extra is lower-cased, so the screen's device lookup is given lower-case text
        // whatever case the device reports.
        device = DeviceStandIn.discover();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditDeviceSettingsActivity.class);
        intent.putExtra("MAC", device.macAddress.toLowerCase());
        open(intent);
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume so its views exist; the 100
        // ms idle then lets work posted while opening run before views are looked up.
        activity = Robolectric.buildActivity(EditDeviceSettingsActivity.class, intent).setup().get();
        DeviceStandIn.idle(Duration.ofMillis(100));
        toolbar = activity.findViewById(R.id.toolbar_wizard_card);
        cards = activity.findViewById(R.id.local_settings_root_layout);
    }

    @Test
    public void cardTapOnTheMapShowsParentBandAndAdminCards() throws Exception {
        DeviceStandIn.setUp();
        // Writes the accepted-terms flag into the MainActivity preferences so the home screen does
        // not stop at the terms dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
                .putBoolean("isAcceptTermsofUse", true).commit();
        HostWifi.connect();
        // The engine singleton is reset after Wi-Fi is connected, so the home screen starts
        // discovery with no devices.
        ExtenderEngine.resetInstance();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rows = home.findViewById(R.id.recycler_list);
        // Waits, with a limit of 60, until the map has two rows, the header at 0 and the extender
        // card at 1, and the card row is bound.
        DeviceStandIn.await(() -> rows.getAdapter().getItemCount() == 2 && rows.findViewHolderForAdapterPosition(1) != null, 60);
        device = ExtenderEngine.getInstance().devices.get(0);
        DeviceStandIn.signIn(device);
        // Tapping the card starts the settings screen; the started intent is replayed through
        // open(Intent), so the screen gets exactly what the home screen sends.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.device_card_item).performClick();
        open(shadowOf(home).getNextStartedActivity());

        int parents = device.repeaterWlcEntries.size();
        int bands = device.wirelessEntries.size();
        assertEquals(2, parents);
        assertEquals(2, bands);
        // With 2 parent entries and 2 bands the container holds 2 + 2 + 1 = 5 cards, the extra one
        // being the account card.
        assertEquals(parents + bands + 1, cards.getChildCount());
        for (int i = 0; i < bands; i++) {
            ClientInfo band = (ClientInfo) device.wirelessEntries.get(i);
            View card = cards.getChildAt(parents + i);
            assertEquals(band.ssid, text(card, R.id.edittext_ssid));
            assertEquals(band.wpaPsk, text(card, R.id.edittext_password));
            Spinner auth = card.findViewById(R.id.wifi_authentication_spinner);
            // Each band's authentication spinner offers five choices, with WPA3-Personal at index
            // 3.
            assertEquals(5, auth.getCount());
            assertEquals("WPA3-Personal", auth.getItemAtPosition(3));
        }
        // The first band card's title is the SSID label with (2.4GHz) appended.
        assertEquals(activity.getString(R.string.wifi_ssid) + "(2.4GHz)", text(cards.getChildAt(parents), R.id.textview_ssid));
        View admin = cards.getChildAt(parents + bands);
        assertEquals(device.username, text(admin, R.id.edittext_login_username));
        assertEquals("2 to 32 characters", ((EditText) admin.findViewById(R.id.edittext_login_username)).getHint().toString());
    }

    @Test
    public void saveSendsLoginWifiAndRestartThenDeviceReportsThem() throws Exception {
        open();
        // The first band card sits right after the parent cards, at index
        // repeaterWlcEntries.size().
        View band = cards.getChildAt(device.repeaterWlcEntries.size());
        type(band, R.id.edittext_ssid, "Attic_Ext");
        ((Spinner) band.findViewById(R.id.wifi_authentication_spinner)).setSelection(1);
        // Spinner selection callbacks are delivered later, so the idle runs them before the key is
        // typed.
        DeviceStandIn.idle(Duration.ofMillis(100));
        type(band, R.id.edittext_password, "12345678");
        View admin = cards.getChildAt(cards.getChildCount() - 1);
        type(admin, R.id.edittext_login_username, "owner");
        // The three password fields share the id edittext_login_password inside different layouts,
        // so each is reached through its own layout; going by the later tests, layout_new_password
        // takes the current password and the other two take the new one.
        type(admin.findViewById(R.id.layout_login_password), R.id.edittext_login_password, "Tr4il#Blaze");
        type(admin.findViewById(R.id.layout_new_password), R.id.edittext_login_password, DeviceStandIn.PASSWORD);
        type(admin.findViewById(R.id.layout_confirm_password), R.id.edittext_login_password, "Tr4il#Blaze");

        save();
        // the Wi-Fi key is weak: asked first, then the confirm dialog
        clickOk(activity.getString(R.string.default_password_dialog_title));
        // Confirms the save; a waiting dialog then shows until the device round trip ends and the
        // activity finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        DeviceStandIn.await(activity::isFinishing, 30);
        assertFalse(waiting.isShowing());
        // The result intent tells the caller to sign in again, since the account changed.
        assertTrue(shadowResult().getBooleanExtra("NEED_LOGIN", false));

        // read back from the device with the new login
        assertEquals("owner", device.username);
        ExtenderSession readBack = new ExtenderSession();
        device.signInInThread(readBack);
        // A fresh session signs in on a background thread; its status reaching 2 is what the test
        // waits for before reading the refreshed fields.
        DeviceStandIn.await(() -> readBack.status == 2, 30);
        assertEquals("Connected", device.connectionState);
        ClientInfo band0 = (ClientInfo) device.wirelessEntries.get(0);
        assertEquals("Attic_Ext", band0.ssid);
        // WPA2 at spinner index 1 arrives on the device as authMode psk2 with aes crypto.
        assertEquals("psk2", band0.authMode);
        assertEquals("aes", band0.crypto);
        assertEquals("12345678", band0.wpaPsk);

        // the factory login again, for the other tests on the same stand-in
        JSONObject login = new JSONObject().put("username", DeviceStandIn.USERNAME).put("password", DeviceStandIn.PASSWORD);
        ExtenderSession restore = device.setAuthAccountInThread(login);
        DeviceStandIn.await(() -> restore.status == 2, 30);
        // The restore must report result 1, else later tests would meet the device with the
        // changed account.
        assertEquals(1, restore.result);
    }

    @Test
    public void wrongCurrentLoginShowsTheErrorToast() throws Exception {
        open();
        View admin = cards.getChildAt(cards.getChildCount() - 1);
        type(admin.findViewById(R.id.layout_login_password), R.id.edittext_login_password, "Tr4il#Blaze");
        // A wrong value in the current-password field makes the device refuse the account change.
        type(admin.findViewById(R.id.layout_new_password), R.id.edittext_login_password, "not-the-login");
        type(admin.findViewById(R.id.layout_confirm_password), R.id.edittext_login_password, "Tr4il#Blaze");
        save();
        // Only one dialog is confirmed here, and its title is left unchecked.
        clickOk(null);
        DeviceStandIn.await(activity::isFinishing, 30);
        assertEquals(activity.getString(R.string.default_username_password_error), ShadowToast.getTextOfLatestToast());
        // The refused change leaves device.password at its factory value.
        assertEquals(DeviceStandIn.PASSWORD, device.password);
    }

    @Test
    public void saveIsEnabledByEditsAndChecksFieldsFirst() throws Exception {
        open();
        MenuItem save = toolbar.getMenu().findItem(R.id.nav_save);
        // Save starts disabled and tracks whether any field differs from what was loaded:
        // appending x enables it, and restoring the original text disables it again.
        assertFalse(save.isEnabled());
        View band = cards.getChildAt(device.repeaterWlcEntries.size());
        String ssid = text(band, R.id.edittext_ssid);
        type(band, R.id.edittext_ssid, ssid + "x");
        assertTrue(save.isEnabled());
        type(band, R.id.edittext_ssid, ssid);
        assertFalse(save.isEnabled());

        // SSID of spaces only, then a WPA key under 8 characters: refused before any dialog
        type(band, R.id.edittext_ssid, "   ");
        assertRefused(R.string.wifi_invalid);
        type(band, R.id.edittext_ssid, "Attic");
        type(band, R.id.edittext_password, "1234567");
        assertRefused(R.string.wifi_invalid);
        type(band, R.id.edittext_password, "");

        // account: the device's limits (2 to 32 characters for the name, 5 to 32 for the password)
        View admin = cards.getChildAt(cards.getChildCount() - 1);
        EditText username = admin.findViewById(R.id.edittext_login_username);
        type(admin, R.id.edittext_login_username, "a");
        // One character is under the 2-character minimum, so the name error shows the range.
        assertEquals("2 to 32 characters", text(admin, R.id.username_error_textview));
        assertEquals(View.VISIBLE, admin.findViewById(R.id.username_error_textview).getVisibility());
        username.setText("abcdefghijklmnopqrstuvwxyz0123456789");
        // Setting 36 characters leaves 32 in the field, so the field itself caps input at 32.
        assertEquals(32, username.length());
        type(admin, R.id.edittext_login_username, "owner");
        View password = admin.findViewById(R.id.layout_login_password);
        // Ab1# has 4 characters, one under the 5-character minimum.
        type(password, R.id.edittext_login_password, "Ab1#");
        assertEquals("5 to 32 characters", text(admin, R.id.password_error_textview));
        type(password, R.id.edittext_login_password, "owner");
        // A password equal to the username is refused with its own message.
        assertEquals(activity.getString(R.string.password_same_as_username), text(admin, R.id.password_error_textview));
        type(password, R.id.edittext_login_password, "Tr4il#Blaze");
        // A valid password hides the error as INVISIBLE, keeping its space in the layout.
        assertEquals(View.INVISIBLE, admin.findViewById(R.id.password_error_textview).getVisibility());
        type(admin.findViewById(R.id.layout_confirm_password), R.id.edittext_login_password, "Tr4il#Blaze");
        assertRefused(R.string.wifi_invalid);
        // The confirmation matches but the current password is still empty, so save is refused and
        // the current-password field asks for it.
        assertEquals(activity.getString(R.string.confirm_new_password), text(admin, R.id.layout_new_password_error_textview));
        type(admin.findViewById(R.id.layout_new_password), R.id.edittext_login_password, DeviceStandIn.PASSWORD);
        type(admin.findViewById(R.id.layout_confirm_password), R.id.edittext_login_password, "Tr4il#Blaze!");
        assertRefused(R.string.wifi_invalid);
        // The confirmation differs by one trailing character, so save is refused with the mismatch
        // error under the confirm field.
        assertEquals(activity.getString(R.string.wifi_different_pwd), text(admin, R.id.confirm_password_error_textview));
    }

    @Test
    public void passwordIsCheckedAgainstThePasswordLimit() throws Exception {
        device = DeviceStandIn.discover();
        // The name limit is lowered to 20 before opening; the 25-character password below still
        // passes, so passwords are not measured against this limit.
        device.maxLenHttpName = 20;
        open(new Intent(RuntimeEnvironment.getApplication(), EditDeviceSettingsActivity.class).putExtra("MAC", device.macAddress.toLowerCase()));
        View admin = cards.getChildAt(cards.getChildCount() - 1);
        type(admin, R.id.edittext_login_username, "owner");
        type(admin.findViewById(R.id.layout_login_password), R.id.edittext_login_password, "Tr4il#Blaze-Tr4il#Blaze25");
        assertEquals(View.INVISIBLE, admin.findViewById(R.id.password_error_textview).getVisibility());
        type(admin.findViewById(R.id.layout_new_password), R.id.edittext_login_password, DeviceStandIn.PASSWORD);
        type(admin.findViewById(R.id.layout_confirm_password), R.id.edittext_login_password, "Tr4il#Blaze-Tr4il#Blaze25");
        save();
        // Passing every check shows a dialog instead of a refusal toast.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void unknownBandAndModeOpenAndSaveKeepsTheMode() throws Exception {
        device = DeviceStandIn.discover();
        ((ClientInfo) device.repeaterWlcEntries.get(0)).band = "";
        ClientInfo band0 = (ClientInfo) device.wirelessEntries.get(0);
        band0.authMode = "wpa2";
        open(new Intent(RuntimeEnvironment.getApplication(), EditDeviceSettingsActivity.class).putExtra("MAC", device.macAddress.toLowerCase()));
        assertEquals(activity.getString(R.string.parent_ap_ssid), text(cards.getChildAt(0), R.id.textview_ssid));
        View band = cards.getChildAt(device.repeaterWlcEntries.size());
        // With authMode wpa2 the band card hides its authentication spinner entirely.
        assertEquals(View.GONE, band.findViewById(R.id.wifi_authentication_spinner).getVisibility());
        type(band, R.id.edittext_ssid, "Attic_Ext");
        save();
        clickOk(activity.getString(R.string.default_password_dialog_title));
        // Two dialogs: the default-password one, then a second one whose title is not checked.
        clickOk(null);
        assertEquals("Attic_Ext", band0.ssid);
        // The new SSID reaches the device object while authMode stays wpa2, so the unlisted mode
        // survives the save.
        assertEquals("wpa2", band0.authMode);
    }

    @Test
    public void optionsDialogListsItsFiveItems() throws Exception {
        open();
        toolbar.getMenu().performIdentifierAction(R.id.nav_options, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(5, dialog.getListView().getAdapter().getCount());
        // The options item opens a list dialog of five entries, with reboot as the last, at index
        // 4.
        assertEquals(activity.getString(R.string.reboot_extender), dialog.getListView().getAdapter().getItem(4));
    }

    private void save() {
        toolbar.getMenu().performIdentifierAction(R.id.nav_save, 0);
    }

    /**
     * Clears the recorded dialogs first so one from an earlier step cannot fail the null check;
     * then expects the given toast and no new dialog.
     */
    private void assertRefused(int toast) {
        ShadowAlertDialog.reset();
        save();
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Checks the title only when one is given, presses the positive button, then idles 100 ms so
     * the click's follow-up work runs.
     */
    private void clickOk(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (title != null) {
            assertEquals(title, shadowOf(dialog).getTitle().toString());
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DeviceStandIn.idle(Duration.ofMillis(100));
    }

    private Intent shadowResult() {
        return shadowOf(activity).getResultIntent();
    }

    /**
     * setText fires the field's text watchers, which is how the screen's validation and
     * save-enable state see the edit.
     */
    private static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
