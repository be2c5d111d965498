/*
 * Shows an editing screen for one extender device, picked from the ExtenderEngine device list by
 * the MAC extra, with one card per repeater WLAN slot, one card per wireless network with an
 * authentication spinner, and an account card whose form depends on device.chpassSupport. onCreate
 * copies each field's first value into the saved arrays. The change checks compare current text
 * against those copies, and the result enables the toolbar save item. Saving validates input and
 * may ask an extra confirmation for weak passwords, then a final one. It then writes the edits
 * into ClientInfo objects tagged on the fields and starts background device requests. A time
 * listener, registered only between onResume and onPause, polls those requests and finishes the
 * activity with a result once the restart request completes.
 */
package com.teltario.aiextender;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;

import app.extender.RouterDevice;
import app.extender.ClientInfo;
import app.extender.ExtenderEngine;
import app.extender.ExtenderSession;
import app.extender.LogWrapper;
import app.extender.QisController;
import app.extender.WifiStringUtils;
import util.FieldValidator;

import java.util.ArrayList;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

public class EditDeviceSettingsActivity extends AppCompatActivity {
    /**
     * Set in onCreate to the first entry of aiManager.devices whose macAddress matches the MAC
     * extra, ignoring case.
     */
    private RouterDevice device;
    /**
     * Set to true when the user accepts the weak-password dialog for the account, so that the next
     * saveSettings pass skips that prompt. wifiFieldWatcher resets both confirmation flags on any
     * edit in the fields it watches, so a weak password typed after confirming is prompted for
     * again.
     */
    private boolean accountChangeConfirmed = false;
    private boolean wlanChangeConfirmed    = false;
    /**
     * Created only after the final confirmation. It is not cancelable, and only connectionListener
     * dismisses it, when applyRequest reaches status 2.
     */
    private ProgressDialog progressDialog;

    /**
     * Assigned only when an account change is applied. Whether it is non-null becomes the
     * NEED_LOGIN result extra.
     */
    private ExtenderSession loginRequest;
    /**
     * The restart request. connectionListener finishes the activity when this one completes, not
     * when the other requests do.
     */
    private ExtenderSession applyRequest;

    /**
     * Becomes true in addAccountSection when the device reports chpassSupport. It selects which
     * validation rules, change rules and account request form are used.
     */
    private boolean adminMode = false;

    /* ---- Admin mode fields ---- */
    private EditText  usernameField, passwordField;
    /**
     * In admin mode the text of newPasswordField is what gets sent under the current_password key.
     */
    private EditText  newPasswordField, confirmPasswordField;
    /**
     * Error labels under the admin fields. accountFieldWatcher hides all four on every edit, then
     * shows at most one again.
     */
    private TextView  usernameError, passwordError, newPasswordError, confirmPasswordError;
    /**
     * Looked up only at the end of onCreate, after all cards are built. isInputValid uses it to
     * scroll back to the account card.
     */
    private NestedScrollView scrollView;

    /* ---- WLAN (repeater) fields ---- */
    private EditText[]  wlanSsidFields;
    /**
     * These three arrays and savedWlanSettings share the index of device.repeaterWlcEntries.
     */
    private EditText[]  wlanPasswordFields;
    private ImageView[] wlanEyeIcons;

    /* ---- WiFi wireless config fields ---- */
    private Toolbar     toolbar;
    /**
     * These four arrays and savedWifiAuthSettings share the index of device.wirelessEntries.
     */
    private EditText[]  wifiSsidFields;
    private EditText[]  wifiPasswordFields;
    private ImageView[] wifiEyeIcons;
    private Spinner[]   wifiAuthSpinners;

    /**
     * Raw list of EditText: the SSID fields of activated WLAN slots plus every wireless SSID
     * field. saveSettings validates each one when a network change is saved.
     */
    private ArrayList ssidFieldList;
    /**
     * Password counterparts of ssidFieldList, built under the same rules.
     */
    private ArrayList passwordFieldList;
    /**
     * Login-card mode only: [0] is the username and [1] the password, both trimmed as first shown.
     */
    private String[] savedCredentials;
    /**
     * One row per WLAN slot holding {ssid, password}, trimmed at build time and compared by
     * isWlanCredentialsChanged.
     */
    private String[][] savedWlanSettings;
    /**
     * One row per wireless network holding {ssid, password, spinner label}, taken at build time
     * and compared by isWifiAuthChanged.
     */
    private String[][] savedWifiAuthSettings;
    /**
     * Copied from device.username before the account card is built. In admin mode a username equal
     * to it does not count as a change.
     */
    private String originalUsername;
    private ExtenderEngine aiManager;

    /**
     * The engine calls onTick repeatedly. Each request is checked for status 2 and handled at most
     * once, because handling moves it to status 3. Returning true on every tick keeps the listener
     * active.
     */
    ExtenderEngine.TimeListener connectionListener = new ExtenderEngine.TimeListener() {
        @Override
        public boolean onTick(long currentTime) {
            // A request in status 2 has received its response; it is moved to status 3.
            if (loginRequest != null && loginRequest.status == 2) {
                // Status moves to 3 before acting, so later ticks skip this response.
                loginRequest.status = 3;
                // A result of 1 is treated as success and the device list is persisted. Any other
                // result only shows a toast about the username and password.
                if (loginRequest.result == 1) {
                    ExtenderEngine.getInstance().saveDevices();
                } else {
                    Toast.makeText(EditDeviceSettingsActivity.this, R.string.default_username_password_error, Toast.LENGTH_LONG).show();
                }
            }
            if (applyRequest != null && applyRequest.status == 2) {
                applyRequest.status = 3;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // The restart completing closes the screen whatever its outcome. NEED_LOGIN is
                // true whenever this activity started an account request.
                Intent returnIntent = new Intent();
                Bundle extras = new Bundle();
                extras.putBoolean("NEED_LOGIN", loginRequest != null);
                returnIntent.putExtras(extras);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
            return true;
        }
    };

    /**
     * Validates the account input fields. Scrolls to and focuses the first
     * invalid field and returns false on the first validation failure.
     */
    private boolean isInputValid() {
        // Get the login view top.
        View loginView = (View) usernameField.getParent().getParent();
        // The scroll target is computed once, as the grandparent's top plus the username field's
        // top. For example, 900 + 40 gives 940. Every failure below scrolls to that same row,
        // whichever field failed.
        int loginViewTop = loginView.getTop();

        int scrollY = loginViewTop + usernameField.getTop();
        // In admin mode FieldValidator hints are empty strings when input is valid. The first
        // non-empty hint is shown in its label and stops validation.
        if (adminMode) {
            String username = usernameField.getText().toString().trim();
            String usernameHint = FieldValidator.usernameHint(this, username, device.maxLenHttpName);
            if (!usernameHint.isEmpty()) {
                usernameError.setText(usernameHint);
                usernameError.setVisibility(View.VISIBLE);
                usernameField.requestFocus();
                scrollView.smoothScrollTo(0, scrollY);
                return false;
            }
            String password = passwordField.getText().toString().trim();
            // The password hint also depends on the entered username and the device territory
            // code, not only on length limits.
            String passwordHint = FieldValidator.passwordHint(this, password, username, device.maxLenHttpPasswd, device.territoryCode);
            if (!passwordHint.isEmpty()) {
                passwordError.setText(passwordHint);
                passwordError.setVisibility(View.VISIBLE);
                passwordField.requestFocus();
                scrollView.smoothScrollTo(0, scrollY);
                return false;
            }
            String newPassword = newPasswordField.getText().toString().trim();
            // An empty newPasswordField fails here. Its label reuses the confirm_new_password
            // text.
            if (newPassword.isEmpty()) {
                newPasswordError.setVisibility(View.VISIBLE);
                newPasswordError.setText(R.string.confirm_new_password);
                newPasswordField.requestFocus();
                scrollView.smoothScrollTo(0, scrollY);
                return false;
            }
            String confirmPassword = confirmPasswordField.getText().toString().trim();
            // The confirm field is matched against passwordField, the value sent under the
            // password key.
            if (!confirmPassword.equals(password)) {
                confirmPasswordField.requestFocus();
                confirmPasswordError.setVisibility(View.VISIBLE);
                confirmPasswordError.setText(R.string.wifi_different_pwd);
                scrollView.smoothScrollTo(0, scrollY);
                return false;
            }
        } else {
            // Login-card mode validates through QisController and shows no error label. It only
            // focuses and scrolls, and the caller shows the toast.
            if (!QisController.getInstance().isValidRouterName(usernameField.getText().toString().trim())) {
                usernameField.requestFocus();
                scrollView.smoothScrollTo(0, scrollY);
                return false;
            }
            String loginPassword = passwordField.getText().toString().trim();
            // The password must pass isValidWepKey and must not be the literal "admin".
            if (!QisController.getInstance().isValidWepKey(loginPassword)
                    || passwordField.getText().toString().trim().equals("admin")) {
                passwordField.requestFocus();
                scrollView.smoothScrollTo(0, scrollY);
                return false;
            }
        }
        return true;
    }

    /**
     * Runs in stages: account, then WLAN slots and wireless networks. Any stage can return early,
     * either on invalid input or to show a weak-password dialog whose OK sets a flag and calls
     * saveSettings again from the top. messageText gathers one paragraph per changed section. For
     * example, if the account and a WLAN slot changed, the message is the account text, a blank
     * line, the wireless text, a blank line, then the update notice.
     */
    private void saveSettings() {
        StringBuilder messageText = new StringBuilder();
        boolean accountChanged = isAccountChanged();
        Log.d("AiExtender", "isUserDataChanged : " + accountChanged);
        if (accountChanged) {
            if (!isInputValid()) {
                Toast.makeText(EditDeviceSettingsActivity.this, R.string.wifi_invalid, Toast.LENGTH_SHORT).show();
                return;
            }
            // Only the login password is checked for weakness here. Once the user confirms,
            // accountChangeConfirmed skips this prompt on the re-run.
            if (aiManager.isWeakPassword(passwordField.getText().toString().trim()) && !accountChangeConfirmed) {
                confirmAccountChange();
                return;
            }
            messageText.append(getString(R.string.configure_acount_confirm));
            messageText.append("\n\n");
        }
        // Both network checks run even when the account is unchanged. Their values are captured
        // for the confirmation click below.
        boolean wlanChanged = isWlanCredentialsChanged();

        boolean wifiAuthChanged = isWifiAuthChanged();

        Log.d("AiExtender", "isPAPChanged : " + wlanChanged);
        Log.d("AiExtender", "isEXTChanged : " + wifiAuthChanged);

        // When either network set changed, every field in the two lists is validated, not only the
        // edited ones. WLAN slots disabled in onCreate are absent from the lists and are never
        // checked.
        if (wlanChanged || wifiAuthChanged) {
            for(ListIterator li = ssidFieldList.listIterator(); li.hasNext();) {
                EditText ssidField = (EditText) li.next();
                String ssid = ssidField.getText().toString().trim();
                if (!WifiStringUtils.isValidSsid(ssid, device.utf8SsidSupport)) {
                    ssidField.requestFocus();
                    Toast.makeText(EditDeviceSettingsActivity.this, R.string.wifi_invalid, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            for(ListIterator li = passwordFieldList.listIterator(); li.hasNext();){
                EditText passwordField = (EditText) li.next();
                String password = passwordField.getText().toString().trim();
                if (!FieldValidator.isValidWifiKey(password)) {
                    passwordField.requestFocus();
                    Toast.makeText(EditDeviceSettingsActivity.this, R.string.wifi_invalid, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Only wireless passwords are tested for weakness, and the loop bound comes from
            // wifiSsidFields because the wireless arrays share one index.
            for (int i = 0; i < wifiSsidFields.length; i++) {
                if (aiManager.isWeakPassword(wifiPasswordFields[i].getText().toString().trim()) && !wlanChangeConfirmed) {
                    confirmWlanChange();
                    return;
                }
            }
            messageText.append(getString(R.string.configure_wireless_confirm));
            messageText.append("\n\n");
        }
        messageText.append(getString(R.string.need_update_confirm));
        // Cancel only closes the dialog and leaves the edits in the fields. OK applies them
        // through the handler below.
        AlertDialog.Builder builder = new AlertDialog.Builder(EditDeviceSettingsActivity.this);
        builder.setMessage(messageText.toString());
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            // Uses the three change flags computed before the dialog opened. Requests are started
            // in a fixed order: account, then repeater config, then restart.
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                boolean isNeedRestart = false;
                boolean isNeedUpdateWlan = false;
                boolean isNeedUpdateEXT = false;

                if (accountChanged) {
                    isNeedRestart = true;
                    String username = usernameField.getText().toString().trim();
                    String password = passwordField.getText().toString().trim();
                    // Admin mode sends a JSON object with username, password and current_password,
                    // and setAuthAccountInThread returns the session to watch. A JSONException is
                    // only logged, and loginRequest keeps its earlier value.
                    if (adminMode) {
                        String current_password = newPasswordField.getText().toString().trim();
                        JSONObject jObj = new JSONObject();
                        try {
                            jObj.put("username", username);
                            jObj.put("password", password);
                            jObj.put("current_password", current_password);
                            loginRequest = device.setAuthAccountInThread(jObj);
                        } catch (JSONException e) {
                            Log.d("AiExtender", "EditDeviceSettingsActivity - Changing account exception", e);
                        }
                    } else {
                        // Login-card mode creates the session here and hands it to the device
                        // call.
                        loginRequest = new ExtenderSession();
                        device.changeLoginAccountInThread(loginRequest, username, password);
                    }
                }

                if (wlanChanged) {
                    isNeedRestart = true;
                    isNeedUpdateWlan = true;
                    // Writes into the ClientInfo tagged on each SSID field, the same object taken
                    // from device.repeaterWlcEntries. Every slot is written, including disabled
                    // ones, which still hold their original text.
                    for (int i = 0; i < wlanSsidFields.length; i++) {
                        ClientInfo client = (ClientInfo) wlanSsidFields[i].getTag();
                        client.ssid = wlanSsidFields[i].getText().toString().trim();
                        client.wpaPsk = wlanPasswordFields[i].getText().toString().trim();
                    }
                }

                if (wifiAuthChanged) {
                    isNeedRestart = true;
                    isNeedUpdateEXT = true;
                    for (int i = 0; i < wifiSsidFields.length; i++) {
                        // Tag set in onCreate to the entry of device.wirelessEntries at this
                        // index.
                        ClientInfo client = (ClientInfo) wifiSsidFields[i].getTag();
                        client.ssid = wifiSsidFields[i].getText().toString().trim();
                        String password = wifiPasswordFields[i].getText().toString().trim();
                        client.wpaPsk = password;
                        String authMode = client.authMode;
                        String cryptoMode = client.crypto;
                        // A spinner hidden for an unrecognised mode gives no label, so the mode stays.
                        String auth_name = wifiAuthSpinners[i].getVisibility() == View.VISIBLE
                                ? wifiAuthSpinners[i].getSelectedItem().toString() : "";

                        // Maps the spinner label to the device's auth and crypto values, the
                        // reverse of the selection mapping in onCreate. "Open System" also clears
                        // the password and the crypto mode.
                        if (auth_name.equals("Open System")) {
                            password = "";
                            authMode = "open";
                            cryptoMode = "";
                        } else if (auth_name.equals("WPA2-Personal")) {
                            authMode = "psk2";
                            cryptoMode = "aes";
                        } else if (auth_name.equals("WPA/WPA2-Personal")) {
                            authMode = "pskpsk2";
                            cryptoMode = "aes";
                        } else if (auth_name.equals("WPA3-Personal")) {
                            authMode = "sae";
                            cryptoMode = "aes";
                        } else if (auth_name.equals("WPA2/WPA3-Personal")) {
                            authMode = "psk2sae";
                            cryptoMode = "aes";
                        } else {
                            LogWrapper.logDebug("AiWizard", "showConfirmDialog wl_auth_mode_x else case");
                        }

                        // Mode, crypto and the possibly cleared password are applied only when the
                        // mode actually changes. If the mode stays "open", client.wpaPsk keeps
                        // the field text set above.
                        if (!client.authMode.equals(authMode)) {
                            client.authMode = authMode;
                            client.crypto = cryptoMode;
                            client.wpaPsk = password;
                            LogWrapper.logDebug("AiWizard", "showConfirmDialog wl_auth_mode_x = " + authMode);
                            LogWrapper.logDebug("AiWizard", "showConfirmDialog wl_crypto = " + cryptoMode);
                        }
                    }

                }
                // The repeater config request uses an untracked session. Only the restart request
                // that follows is watched by connectionListener.
                if (isNeedUpdateWlan || isNeedUpdateEXT) {
                    device.setRepeaterConfigInThread(new ExtenderSession());
                }
                // True when any of the three sections changed, so the restart is requested once
                // even if several did.
                if (isNeedRestart) {
                    applyRequest = new ExtenderSession();
                    device.restartServiceInThread(applyRequest);
                }
                // The dialog blocks the screen until connectionListener sees the restart request
                // reach status 2.
                progressDialog = new ProgressDialog(EditDeviceSettingsActivity.this);
                progressDialog.setMessage(getString(R.string.reboot_wait_message));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Shared by the four admin-card fields. It gives live hints while typing and refreshes the
     * save item.
     */
    private TextWatcher accountFieldWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Finds which field changed by comparing the hash code of the Editable it was given
            // with each field's current Editable.
            int now_id = s.hashCode();
            String text = s.toString().trim();
            // All four labels are hidden first, so only the field being edited can show an error
            // afterward.
            newPasswordError.setVisibility(View.INVISIBLE);
            usernameError.setVisibility(View.INVISIBLE);
            passwordError.setVisibility(View.INVISIBLE);
            confirmPasswordError.setVisibility(View.INVISIBLE);
            // Real-time validation: surface FieldValidator hints as the user types.
            if (now_id == usernameField.getText().hashCode()) {
                // Empty text shows no hint while typing. isInputValid still rejects it on save.
                String err = text.isEmpty() ? "" : FieldValidator.usernameHint(EditDeviceSettingsActivity.this, text, device.maxLenHttpName);
                if (!err.isEmpty()) {
                    usernameError.setText(err);
                    usernameError.setVisibility(View.VISIBLE);
                } else {
                    usernameError.setVisibility(View.INVISIBLE);
                }
            } else if (now_id == passwordField.getText().hashCode()) {
                String username = usernameField.getText().toString().trim();
                String err = text.isEmpty() ? "" : FieldValidator.passwordHint(EditDeviceSettingsActivity.this, text, username, device.maxLenHttpPasswd, device.territoryCode);
                if (!err.isEmpty()) {
                    passwordError.setText(err);
                    passwordError.setVisibility(View.VISIBLE);
                } else {
                    passwordError.setVisibility(View.INVISIBLE);
                }
            } else if (now_id == confirmPasswordField.getText().hashCode()) {
                confirmPasswordError.setVisibility(View.INVISIBLE);
            } else if (now_id == newPasswordField.getText().hashCode()) {
                newPasswordError.setVisibility(View.INVISIBLE);
            }
            updateSaveMenu();
        }
    };

    /**
     * Attached to the WLAN, wireless and login-card fields. Any edit there clears both
     * weak-password confirmations, so a password changed after confirming is checked again.
     */
    private TextWatcher wifiFieldWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            accountChangeConfirmed = false;
            wlanChangeConfirmed = false;
            updateSaveMenu();
        }
    };

    /**
     * Moves the cursor to the end of the text whenever focus changes, both on gaining and on
     * losing focus.
     */
    private View.OnFocusChangeListener selectEndOnFocus = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditText field = (EditText) v;
            field.setSelection(field.getText().toString().length());
        }
    };

    // ===== Helper: add account section (admin card or simple login card) =====

    private void addAccountSection(ViewGroup container, LinearLayout.LayoutParams params) {
        // Devices with chpassSupport get the admin card and admin-mode rules. All others get the
        // simple login card.
        if (device.chpassSupport) {
            adminMode = true;
            addAdminCard(container, params);
        } else {
            addLoginCard(container, params);
        }
    }

    /**
     * Inflates one login_item layout that holds four rows. The password, current-password and
     * confirm rows each contain an edit text with the same id, so each lookup is scoped to its row
     * view.
     */
    private void addAdminCard(ViewGroup container, LinearLayout.LayoutParams params) {
        CardView card = new CardView(this);
        card.setRadius(getResources().getDimensionPixelSize(R.dimen.cardview_default_radius));
        card.setMaxCardElevation(getResources().getDimensionPixelSize(R.dimen.cardview_default_elevation));
        card.setCardElevation(getResources().getDimensionPixelSize(R.dimen.cardview_default_elevation));

        View cardContent = LayoutInflater.from(this).inflate(R.layout.login_item, card, false);
        int pad = getResources().getDimensionPixelSize(R.dimen.only_one_large_padding);
        cardContent.setPadding(pad, pad, pad, pad);

        // Username
        usernameField = cardContent.findViewById(R.id.edittext_login_username);
        // The placeholders are replaced as literal text rather than through String.format.
        // Example: with maxLenHttpName 32, the hint's "%1$@" becomes "2" and "%2$@" becomes
        // "32".
        String hint = getString(R.string.ai_length_hint)
                .replace("%1$@", Integer.toString(2))
                .replace("%2$@", Integer.toString(device.maxLenHttpName));
        usernameField.setHint(hint);
        // Prefilled with the stored username, so leaving it untouched does not count as a change
        // in isAccountChanged.
        usernameField.setText(originalUsername);
        // The length filter stops typing beyond maxLenHttpName characters, matching the hint's
        // upper bound.
        usernameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(device.maxLenHttpName)});
        usernameField.addTextChangedListener(accountFieldWatcher);
        usernameError = cardContent.findViewById(R.id.username_error_textview);

        // Login password
        View pwdView = cardContent.findViewById(R.id.layout_login_password);
        passwordField = pwdView.findViewById(R.id.edittext_login_password);
        passwordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(device.maxLenHttpPasswd)});
        // The password hint gives the territory's minimum length and the device's maximum. For
        // example, a minimum of 8 and maxLenHttpPasswd 32 put "8" and "32" into the placeholders.
        String pwdHint = getString(R.string.ai_length_hint)
                .replace("%1$@", Integer.toString(FieldValidator.minPasswordLength(device.territoryCode)))
                .replace("%2$@", Integer.toString(device.maxLenHttpPasswd));
        passwordField.setHint(pwdHint);
        passwordField.addTextChangedListener(accountFieldWatcher);
        ImageView togglePwdIcon = pwdView.findViewById(R.id.imageview_login_password_toggle);
        togglePwdIcon.setOnClickListener(v -> togglePasswordVisibility(togglePwdIcon, v));
        passwordError = cardContent.findViewById(R.id.password_error_textview);

        // Current password (sent as current_password)
        View newPwdView = cardContent.findViewById(R.id.layout_new_password);
        // This field gets no length filter or hint here. Its text is sent as current_password.
        newPasswordField = newPwdView.findViewById(R.id.edittext_login_password);
        newPasswordField.addTextChangedListener(accountFieldWatcher);
        ImageView toggleNewIcon = newPwdView.findViewById(R.id.imageview_login_password_toggle);
        toggleNewIcon.setOnClickListener(v -> toggleNewPasswordVisibility(toggleNewIcon, v));
        newPasswordError = cardContent.findViewById(R.id.layout_new_password_error_textview);

        // Confirm password
        View confirmView = cardContent.findViewById(R.id.layout_confirm_password);
        confirmPasswordField = confirmView.findViewById(R.id.edittext_login_password);
        confirmPasswordField.setHint(R.string.confirm_new_password);
        confirmPasswordField.addTextChangedListener(accountFieldWatcher);
        ImageView toggleConfirmIcon = confirmView.findViewById(R.id.imageview_login_password_toggle);
        toggleConfirmIcon.setOnClickListener(v -> toggleConfirmPasswordVisibility(toggleConfirmIcon, v));
        confirmPasswordError = cardContent.findViewById(R.id.confirm_password_error_textview);

        card.addView(cardContent);
        container.addView(card, params);
    }

    /**
     * Reuses the wireless card layout with its labels retitled for login and password. Typing is
     * capped at 20 characters for the username and 16 for the password.
     */
    private void addLoginCard(ViewGroup container, LinearLayout.LayoutParams params) {
        CardView card = new CardView(this);
        card.setRadius(getResources().getDimensionPixelSize(R.dimen.cardview_default_radius));
        card.setMaxCardElevation(getResources().getDimensionPixelSize(R.dimen.cardview_default_elevation));
        card.setCardElevation(getResources().getDimensionPixelSize(R.dimen.cardview_default_elevation));

        View cardContent = LayoutInflater.from(this).inflate(R.layout.card_export_item, card, false);

        TextView ssid = cardContent.findViewById(R.id.textview_ssid);
        ssid.setText(R.string.login);
        TextView pwd = cardContent.findViewById(R.id.textview_password);
        pwd.setText(R.string.wireless_password);

        usernameField = cardContent.findViewById(R.id.edittext_ssid);
        usernameField.setText(device.username);
        usernameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        usernameField.addTextChangedListener(wifiFieldWatcher);
        passwordField = cardContent.findViewById(R.id.edittext_password);
        passwordField.setText(device.password);
        passwordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        passwordField.addTextChangedListener(wifiFieldWatcher);
        passwordField.setOnFocusChangeListener(selectEndOnFocus);

        final ImageView toggleEye = cardContent.findViewById(R.id.imageview_toggle_password);
        toggleEye.setImageResource(R.drawable.ic_eye_visible);
        toggleEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null transformation means the text is currently visible, so it gets masked.
                // Either way the cursor moves to the end.
                if (passwordField.getTransformationMethod() == null) {
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    toggleEye.setImageResource(R.drawable.ic_eye_visible);
                } else {
                    passwordField.setTransformationMethod(null);
                    toggleEye.setImageResource(R.drawable.ic_eye_hidden);
                }
                passwordField.setSelection(passwordField.getText().length());
            }
        });

        // The snapshot is taken after the fields are filled, so isAccountChanged reports false
        // until the user edits.
        savedCredentials = new String[2];
        savedCredentials[0] = usernameField.getText().toString().trim();
        savedCredentials[1] = passwordField.getText().toString().trim();

        card.addView(cardContent);
        container.addView(card, params);
    }

    // ===== Helper: check if WiFi auth config changed =====

    private boolean isWifiAuthChanged() {
        // Compares each wireless row's SSID, password and spinner label with its snapshot and
        // stops at the first difference. With no wireless entries it returns false. A hidden
        // spinner keeps its initial selection, so it always matches its snapshot.
        boolean changed = false;
        for (int i = 0; i < wifiSsidFields.length; i++) {
            if (!savedWifiAuthSettings[i][0].equals(wifiSsidFields[i].getText().toString().trim())
                    || !savedWifiAuthSettings[i][1].equals(wifiPasswordFields[i].getText().toString().trim())
                    || !savedWifiAuthSettings[i][2].equals(wifiAuthSpinners[i].getSelectedItem().toString())) {
                changed = true;
                break;
            }
        }
        return changed;
    }

    // ===== Helper: check if WLAN credentials changed =====

    private boolean isWlanCredentialsChanged() {
        // Compares each WLAN slot, including disabled ones, against its snapshot. With no slots it
        // returns false.
        boolean changed = false;
        for (int i = 0; i < wlanSsidFields.length; i++) {
            if (!savedWlanSettings[i][0].equals(wlanSsidFields[i].getText().toString().trim())
                    || !savedWlanSettings[i][1].equals(wlanPasswordFields[i].getText().toString().trim())) {
                changed = true;
                break;
            }
        }
        return changed;
    }


    /**
     * Admin mode counts as changed when the username is non-empty and differs from
     * originalUsername, or when any of the three password fields holds text. For example, clearing
     * the username alone is not a change. Login-card mode compares both fields with
     * savedCredentials.
     */
    private boolean isAccountChanged() {
        if (adminMode) {
            String cur = usernameField.getText().toString().trim();
            boolean changed = (!cur.isEmpty() && !cur.equals(originalUsername));
            if (!passwordField.getText().toString().trim().isEmpty()) {
                changed = true;
            }
            if (!newPasswordField.getText().toString().trim().isEmpty()) {
                changed = true;
            }
            if (!confirmPasswordField.getText().toString().trim().isEmpty()) {
                changed = true;
            }
            return changed;
        } else {
            return (!savedCredentials[0].equals(usernameField.getText().toString().trim())
                    || !savedCredentials[1].equals(passwordField.getText().toString()));
        }
    }

    // ===== Helper: toggle password visibility =====

    private void togglePasswordVisibility(ImageView icon, View v) {
        // A null transformation means the text is visible, so this masks it and shows
        // ic_eye_visible. Otherwise it reveals the text and shows ic_eye_hidden. The cursor then
        // moves to the end.
        if (passwordField.getTransformationMethod() == null) {
            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            icon.setImageResource(R.drawable.ic_eye_visible);
        } else {
            passwordField.setTransformationMethod(null);
            icon.setImageResource(R.drawable.ic_eye_hidden);
        }
        passwordField.setSelection(passwordField.getText().length());
    }

    /**
     * Same toggle as togglePasswordVisibility, applied to the current-password row.
     */
    private void toggleNewPasswordVisibility(ImageView icon, View v) {
        if (newPasswordField.getTransformationMethod() == null) {
            newPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            icon.setImageResource(R.drawable.ic_eye_visible);
        } else {
            newPasswordField.setTransformationMethod(null);
            icon.setImageResource(R.drawable.ic_eye_hidden);
        }
        newPasswordField.setSelection(newPasswordField.getText().length());
    }

    /**
     * Same toggle, applied to the confirm-password row.
     */
    private void toggleConfirmPasswordVisibility(ImageView icon, View v) {
        if (confirmPasswordField.getTransformationMethod() == null) {
            confirmPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            icon.setImageResource(R.drawable.ic_eye_visible);
        } else {
            confirmPasswordField.setTransformationMethod(null);
            icon.setImageResource(R.drawable.ic_eye_hidden);
        }
        confirmPasswordField.setSelection(confirmPasswordField.getText().length());
    }

    /**
     * Called from the text watchers, the spinner listener and the end of onCreate. It enables save
     * only when some section differs from its snapshot.
     */
    private void updateSaveMenu() {
        LogWrapper.logDebug("AiWizard", "prepareOptionsMenu");
        MenuItem item = toolbar.getMenu().findItem(R.id.nav_save);

        if (item != null) {
            boolean isEnableSave = isAccountChanged() || isWifiAuthChanged() || isWlanCredentialsChanged();
            item.setEnabled(isEnableSave);
            // A disabled save item is dimmed to alpha 100 of 255.
            item.getIcon().setAlpha(isEnableSave ? 255 : 100);
        }
    }

    /**
     * Shows the option labels in a list with an OK button that dismisses the dialog.
     */
    private void showOptionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditDeviceSettingsActivity.this);
        String[] options = new String[]{
                getString(R.string.edit_name),
                getString(R.string.remote_access),
                getString(R.string.assign_master),
                getString(R.string.network_tools),
                getString(R.string.reboot_extender)
        };
        builder.setItems(options, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * OK sets accountChangeConfirmed and reruns saveSettings from the start, which then passes the
     * weak-password check and goes on to the network stage. Cancel leaves the flag false.
     */
    private void confirmAccountChange() {
        String title = getString(R.string.default_username_password_dialog_title);
        String message = getString(R.string.default_username_password_dialog_message) + "\n"
                + getString(R.string.need_update_confirm);
        AlertDialog.Builder builder = new AlertDialog.Builder(EditDeviceSettingsActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                accountChangeConfirmed = true;
                saveSettings();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * OK sets wlanChangeConfirmed and reruns saveSettings, so the account stage is evaluated again
     * before the wireless weak-password check is skipped.
     */
    private void confirmWlanChange() {
        String title = getString(R.string.default_password_dialog_title);
        String message = getString(R.string.default_password_dialog_message) + "\n"
                + getString(R.string.need_update_confirm);
        AlertDialog.Builder builder = new AlertDialog.Builder(EditDeviceSettingsActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                wlanChangeConfirmed = true;
                saveSettings();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the screen in order: resolve the device, WLAN slot cards, wireless cards, then
        // the account card last. Each field's text is set before its watcher is attached, so
        // filling the screen triggers no watcher calls.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ai_edit_device);

        aiManager = ExtenderEngine.getInstance();

        // Get intent parameter
        Bundle extras = getIntent().getExtras();
        // The MAC extra is required and is matched without regard to case.
        String mac = extras.getString("MAC");
        for (int i = 0; i < aiManager.devices.size(); i++) {
            RouterDevice asusDevice = aiManager.devices.get(i);
            if (mac.equalsIgnoreCase(asusDevice.macAddress)) {
                device = asusDevice;
                break;
            }
        }

        ssidFieldList = new ArrayList();
        passwordFieldList = new ArrayList();

        LinearLayout container = findViewById(R.id.local_settings_root_layout);

        // Setup toolbar
        toolbar = findViewById(R.id.toolbar_wizard_card);
        if (toolbar != null) {
            toolbar.setTitle(R.string.edit_device);
            toolbar.setNavigationIcon(R.drawable.ic_back);
            toolbar.setBackgroundColor(getResources().getColor(R.color.divider_color));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            // The options menu supplies the nav_save item that updateSaveMenu enables and
            // disables.
            toolbar.inflateMenu(R.menu.options_menu);

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int menuId = item.getItemId();
                    switch (menuId) {
                        case R.id.nav_options:
                            showOptionsDialog();
                            break;
                        case R.id.nav_save:
                            saveSettings();
                            break;
                    }
                    // Returning false after handling leaves default menu processing in place.
                    return false;
                }
            });
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Every card shares these layout params: full width, centered, with an equal margin on
        // each side.
        int dim = getResources().getDimensionPixelSize(R.dimen.cardview_default_margin);
        params.gravity = Gravity.CENTER;
        params.setMargins(dim, dim, dim, dim);

        // WLAN slot cards
        int wlanCount = device.repeaterWlcEntries.size();
        wlanSsidFields = new EditText[wlanCount];
        wlanPasswordFields = new EditText[wlanCount];
        wlanEyeIcons = new ImageView[wlanCount];
        savedWlanSettings = new String[wlanCount][2];
        for (int i = 0; i < wlanCount; i++) {
            CardView cardView = new CardView(this);
            cardView.setRadius(getResources().getDimensionPixelSize(R.dimen.cardview_default_radius));
            cardView.setMaxCardElevation(getResources().getDimensionPixelSize(R.dimen.cardview_default_elevation));
            cardView.setCardElevation(getResources().getDimensionPixelSize(R.dimen.cardview_default_elevation));

            View cardViewItem = inflater.inflate(R.layout.card_export_item, cardView, false);

            ClientInfo client = (ClientInfo) device.repeaterWlcEntries.get(i);
            // A slot counts as activated only when it already has an SSID. Inactive slots are
            // dimmed and disabled below.
            boolean isActivated = client.ssid.length() != 0;

            StringBuilder bandStr = new StringBuilder();
            bandStr.append(getString(R.string.parent_ap_ssid));
            int band = -1;
            try {
                // A band that is not a number is logged and leaves band at -1, which adds no
                // suffix.
                band = Integer.valueOf(client.band);
            } catch (NumberFormatException ex) {
                Log.d("AiExtender", "Parse wlc index exception.", ex);
            }
            // Bands 0, 1 and 2 get a suffix. Any other value leaves the bare label.
            switch (band) {
                case 0:
                    bandStr.append("(2.4GHz)");
                    break;
                case 1:
                    bandStr.append("(5GHz)");
                    break;
                case 2:
                    bandStr.append("(5GHz-2)");
                    break;
            }
            TextView ssidLabel = cardViewItem.findViewById(R.id.textview_ssid);
            ssidLabel.setText(bandStr.toString());
            TextView pwLabel = cardViewItem.findViewById(R.id.textview_password);
            pwLabel.setText(R.string.wireless_password);

            wlanSsidFields[i] = cardViewItem.findViewById(R.id.edittext_ssid);
            wlanSsidFields[i].setText(client.ssid);
            // SSIDs are capped at 32 characters and passwords at 64.
            wlanSsidFields[i].setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
            wlanSsidFields[i].addTextChangedListener(wifiFieldWatcher);

            wlanPasswordFields[i] = cardViewItem.findViewById(R.id.edittext_password);
            wlanPasswordFields[i].setText(client.wpaPsk);
            wlanPasswordFields[i].setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
            wlanPasswordFields[i].setOnFocusChangeListener(selectEndOnFocus);
            wlanPasswordFields[i].addTextChangedListener(wifiFieldWatcher);

            wlanEyeIcons[i] = cardViewItem.findViewById(R.id.imageview_toggle_password);
            wlanEyeIcons[i].setImageResource(R.drawable.ic_eye_visible);
            // The icon's tag records the state: "hide" means masked. Each click swaps the tag, the
            // icon and the transformation together.
            wlanEyeIcons[i].setTag("hide");
            final int index = i;
            wlanEyeIcons[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String tag = (String) v.getTag();
                    if (tag.equalsIgnoreCase("hide")) {
                        wlanPasswordFields[index].setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        wlanEyeIcons[index].setImageResource(R.drawable.ic_eye_hidden);
                        wlanEyeIcons[index].setTag("show");
                    } else {
                        wlanPasswordFields[index].setTransformationMethod(PasswordTransformationMethod.getInstance());
                        wlanEyeIcons[index].setImageResource(R.drawable.ic_eye_visible);
                        wlanEyeIcons[index].setTag("hide");
                    }
                    boolean isPasswordFocused = wlanPasswordFields[index].hasFocus();
                    if (isPasswordFocused) {
                        wlanPasswordFields[index].setSelection(wlanPasswordFields[index].getText().toString().length());
                    }
                }
            });
            // Snapshot taken after the fields are filled, for isWlanCredentialsChanged.
            savedWlanSettings[i][0] = wlanSsidFields[i].getText().toString().trim();
            savedWlanSettings[i][1] = wlanPasswordFields[i].getText().toString().trim();

            cardView.addView(cardViewItem);
            container.addView(cardView, params);

            // Only activated slots are validated on save. Inactive ones are drawn at 20% opacity
            // with their fields and icon disabled.
            if (isActivated) {
                ssidFieldList.add(wlanSsidFields[i]);
                passwordFieldList.add(wlanPasswordFields[i]);
            } else {
                cardViewItem.setAlpha(0.2f);
                wlanSsidFields[i].setEnabled(false);
                wlanPasswordFields[i].setEnabled(false);
                wlanEyeIcons[i].setEnabled(false);
            }
            // The ClientInfo is stored on the SSID field so the confirmation handler can write
            // edits straight back to it.
            wlanSsidFields[i].setTag(client);
        }

        //Wireless
        int wirelessCount = device.wirelessEntries.size();
        wifiSsidFields = new EditText[wirelessCount];
        wifiPasswordFields = new EditText[wirelessCount];
        wifiEyeIcons = new ImageView[wirelessCount];
        wifiAuthSpinners = new Spinner[wirelessCount];
        savedWifiAuthSettings = new String[wirelessCount][3];
        for (int i = 0; i < wirelessCount; i++) {
            CardView cardView = new CardView(this);
            cardView.setRadius(getResources().getDimensionPixelSize(R.dimen.cardview_default_radius));
            cardView.setMaxCardElevation(getResources().getDimensionPixelSize(R.dimen.cardview_default_elevation));
            cardView.setCardElevation(getResources().getDimensionPixelSize(R.dimen.cardview_default_elevation));

            View cardViewItem = inflater.inflate(R.layout.card_export_auth_item, cardView, false);

            ClientInfo client = (ClientInfo) device.wirelessEntries.get(i);
            StringBuilder bandStr = new StringBuilder();
            bandStr.append(getString(R.string.wifi_ssid));
            try {
                // Unlike the WLAN cards, a parse failure here skips the switch entirely, leaving
                // the bare label.
                int band = Integer.parseInt(client.band);
                switch (band) {
                    case 0:
                        bandStr.append("(2.4GHz)");
                        break;
                    case 1:
                        bandStr.append("(5GHz)");
                        break;
                    case 2:
                        bandStr.append("(5GHz-2)");
                        break;
                }
            } catch (NumberFormatException ex) {
                Log.d("AiExtender", "Parse wl index exception.", ex);
            }

            TextView ssidLabel = cardViewItem.findViewById(R.id.textview_ssid);
            ssidLabel.setText(bandStr.toString());
            final TextView pwLabel = cardViewItem.findViewById(R.id.textview_password);
            pwLabel.setText(R.string.wireless_password);

            wifiSsidFields[i] = cardViewItem.findViewById(R.id.edittext_ssid);
            wifiSsidFields[i].setText(client.ssid);
            wifiSsidFields[i].setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
            wifiSsidFields[i].addTextChangedListener(wifiFieldWatcher);

            wifiPasswordFields[i] = cardViewItem.findViewById(R.id.edittext_password);
            wifiPasswordFields[i].setText(client.wpaPsk);
            wifiPasswordFields[i].setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
            wifiPasswordFields[i].setOnFocusChangeListener(selectEndOnFocus);
            wifiPasswordFields[i].addTextChangedListener(wifiFieldWatcher);

            wifiEyeIcons[i] = cardViewItem.findViewById(R.id.imageview_toggle_password);
            wifiEyeIcons[i].setImageResource(R.drawable.ic_eye_visible);
            wifiEyeIcons[i].setTag("hide");
            final int index = i;
            wifiEyeIcons[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String tag = (String) v.getTag();
                    if (tag.equalsIgnoreCase("hide")) {
                        wifiPasswordFields[index].setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        wifiEyeIcons[index].setImageResource(R.drawable.ic_eye_hidden);
                        wifiEyeIcons[index].setTag("show");
                    } else {
                        wifiPasswordFields[index].setTransformationMethod(PasswordTransformationMethod.getInstance());
                        wifiEyeIcons[index].setImageResource(R.drawable.ic_eye_visible);
                        wifiEyeIcons[index].setTag("hide");
                    }
                    boolean isPasswordFocused = wifiPasswordFields[index].hasFocus();
                    if (isPasswordFocused) {
                        wifiPasswordFields[index].setSelection(wifiPasswordFields[index].getText().toString().length());
                    }
                }
            });

            TextView authTitle = cardViewItem.findViewById(R.id.wifi_authentication_label_textview);
            authTitle.setText(R.string.wifi_auth);

            Spinner authSpinner = cardViewItem.findViewById(R.id.wifi_authentication_spinner);
            wifiAuthSpinners[i] = authSpinner;

            // Positions 0 to 2 always exist. Positions 3 and 4 exist only when the device reports
            // wpa3Support, and the selection mapping below relies on that order.
            ArrayList<String> authList = new ArrayList<String>();
            authList.add("Open System");
            authList.add("WPA2-Personal");
            authList.add("WPA/WPA2-Personal");
            if (device.wpa3Support) {
                authList.add("WPA3-Personal");
                authList.add("WPA2/WPA3-Personal");
            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, authList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            authSpinner.setAdapter(dataAdapter);

            LogWrapper.logDebug("AiWizard", "onCreate wl.wl_auth_mode_x = " + client.authMode);
            // Selects the spinner row that matches the device's auth mode, ignoring case. An
            // unrecognised mode, or a WPA3 mode without wpa3Support, hides the title and spinner.
            // The save handler then keeps the mode unchanged.
            if (client.authMode.equalsIgnoreCase("open")) {
                authSpinner.setSelection(0);
            } else if (client.authMode.equalsIgnoreCase("psk2")) {
                authSpinner.setSelection(1);
            } else if (client.authMode.equalsIgnoreCase("pskpsk2")) {
                authSpinner.setSelection(2);
            } else if (device.wpa3Support && client.authMode.equalsIgnoreCase("sae")) {
                authSpinner.setSelection(3);
            } else if (device.wpa3Support && client.authMode.equalsIgnoreCase("psk2sae")) {
                authSpinner.setSelection(4);
            } else {
                authTitle.setVisibility(View.GONE);
                authSpinner.setVisibility(View.GONE);
            }

            final int spinnerIndex = i;
            authSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selection = (String) parent.getItemAtPosition(position);
                    LogWrapper.logDebug("AiWizard", "onItemSelected " + position + " " + selection);
                    // "Open System" hides the password label, field and eye icon. The field stays
                    // in passwordFieldList.
                    if (selection.equalsIgnoreCase("Open System")) {
                        pwLabel.setVisibility(View.GONE);
                        wifiPasswordFields[spinnerIndex].setVisibility(View.GONE);
                        wifiEyeIcons[spinnerIndex].setVisibility(View.GONE);
                    } else {
                        pwLabel.setVisibility(View.VISIBLE);
                        wifiPasswordFields[spinnerIndex].setVisibility(View.VISIBLE);
                        wifiEyeIcons[spinnerIndex].setVisibility(View.VISIBLE);
                    }
                    // A new selection can differ from the snapshot, so the save item is refreshed
                    // here.
                    updateSaveMenu();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    LogWrapper.logDebug("AiWizard", "onNothingSelected");
                }
            });

            // The snapshot includes the selected label, so a spinner change alone enables save.
            savedWifiAuthSettings[i][0] = wifiSsidFields[i].getText().toString().trim();
            savedWifiAuthSettings[i][1] = wifiPasswordFields[i].getText().toString().trim();
            savedWifiAuthSettings[i][2] = authSpinner.getSelectedItem().toString();

            LogWrapper.logDebug("AiWizard", "onCreate authSpinner " + authSpinner.getSelectedItem().toString());

            cardView.addView(cardViewItem);
            container.addView(cardView, params);
            // Every wireless field joins the validation lists, unlike WLAN slots, which join only
            // when activated.
            ssidFieldList.add(wifiSsidFields[i]);
            passwordFieldList.add(wifiPasswordFields[i]);
            // The ClientInfo tag here plays the same role as on the WLAN cards.
            wifiSsidFields[i].setTag(client);
        }

        // Must be set before addAccountSection, because the admin card fills the username field
        // from it.
        originalUsername = device.username;
        addAccountSection(container, params);
        scrollView = findViewById(R.id.local_settings_scrollview_of_view);
        // The first call, made after every card and snapshot exists, sets the initial save state,
        // normally disabled.
        updateSaveMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops while paused. A request left at status 2 is handled after the next
        // onResume.
        ExtenderEngine.getInstance().removeTimeListener(connectionListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the listener that drives request handling and closes the screen after the
        // restart.
        ExtenderEngine.getInstance().addTimeListener(connectionListener);
    }
}
