/*
 * Turns the network name and password the user gives into a scan entry from the shared
 * QisController, then derives the extender's own band profiles before telling the host activity to
 * advance. The name comes either from a tap in a dialog that lists session.papScanResults through
 * NetworkListAdapter, or from typing in the SSID field. submitSelection matches that text against
 * the scan results, preferring a 5G entry, and copies the match's BSSID, auth mode and encryption
 * into the session. The dialog opens by itself when the session has no SSID yet. The networkDialog
 * field holds at most one dialog at a time.
 */
package com.valvibex.aiwizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.extender.LogWrapper;
import app.extender.NetworkProfile;
import app.extender.QisController;
import app.extender.ScanResult2;
import app.extender.WifiStringUtils;

import java.util.ArrayList;

/**
 * Page where the user picks, or types, the network to extend and its password, and writes them
 * into the shared QisController.
 */
public class NetworkSelectFragment extends Fragment {
    /**
     * SSID field; a dialog tap writes the chosen SSID here, and submitSelection reads it back
     * trimmed.
     */
    private CustomLightEditText ssidInput = null;
    private CustomLightEditText passwordInput = null;
    /**
     * Replaced by a new adapter each time showNetworkDialog runs.
     */
    private NetworkListAdapter networkAdapter = null;
    private ListView networkList = null;
    /**
     * The network dialog currently open, or null. It is cleared on a row tap, on Cancel and before
     * a new dialog replaces it.
     */
    private AlertDialog networkDialog = null;
    /**
     * Set by a tap in the network dialog or by an SSID match in the scan results. submitSelection
     * drops it once the SSID text no longer names it.
     */
    private ScanResult2 selectedNetwork = null;

    /* Custom callback for when list item is pressed */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each row's tag is its position, set in NetworkListAdapter.getView.
            LogWrapper.logDebug("AiWizard", "onClickListener " + v.getTag().toString());
            try {
                QisController session = QisController.getInstance();
                Integer position = (Integer) v.getTag();
                // The position indexes session.papScanResults directly, not the adapter's copy.
                // Both lists hold the same order from the moment reloadNetworks copied them, and
                // this bounds check skips taps once the session list has shrunk.
                if (position >= session.papScanResults.size()) {
                    return;
                }

                ScanResult2 selection = (ScanResult2) session.papScanResults.get(position.intValue());
                LogWrapper.logDebug("AiWizard", "onClickListener select " + selection.ssid);
                LogWrapper.logDebug("AiWizard", "onClickListener select " + selection.bssid);
                LogWrapper.logDebug("AiWizard", "onClickListener select " + selection.level);
                LogWrapper.logDebug("AiWizard", "onClickListener select " + selection.band);
                LogWrapper.logDebug("AiWizard", "onClickListener select " + selection.channel);
                LogWrapper.logDebug("AiWizard", "onClickListener select " + selection.authentication);
                LogWrapper.logDebug("AiWizard", "onClickListener select " + selection.encryption);
                LogWrapper.logDebug("AiWizard", "onClickListener select " + selection.wirelessMode);

                // Remembering the tapped entry lets submitSelection use its exact BSSID instead of
                // searching by name again, for as long as the SSID text still matches it.
                selectedNetwork = selection;
                ssidInput.setText(selection.ssid);
                // The tap closes the dialog and clears the field, so showNetworkDialog starts
                // fresh next time.
                if (networkDialog != null) {
                    if (networkDialog.isShowing()) {
                        networkDialog.dismiss();
                    }
                    networkDialog = null;
                }
            } catch (Exception ex) {
                LogWrapper.logDebug("AiWizard", "onClickListener exception");
            }
        }
    };

    /* Network list item adapter class */
    public class NetworkListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private Context context;
        private LayoutInflater inflater;
        /**
         * A snapshot of session.papScanResults taken by reloadNetworks; later scans do not change
         * it until that method runs again.
         */
        public ArrayList networks = new ArrayList();

        public NetworkListAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public String getItem(int position) {
            // Returns the SSID string, not the ScanResult2.
            return ((ScanResult2) networks.get(position)).ssid;
        }

        /* Clear and refill network list with latest scan results */
        public void reloadNetworks() {
            QisController session = QisController.getInstance();
            networks.clear();
            networks.addAll(session.papScanResults);
            // Tells the attached ListView to redraw its rows from the refreshed snapshot.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return networks.size();
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // A recycled row view is reused; only a new one is inflated.
            if (v == null) {
                v = this.inflater.inflate(R.layout.listitem_network, parent, false);
            }

            ScanResult2 result = (ScanResult2) networks.get(position);
            int rssi = result.level;
            int signal;
            // A non-negative level is shifted down by 100 to put it on the negative scale, so 40
            // becomes -60. A negative level is used as it is.
            if (rssi >= 0) {
                signal = rssi - 100;
            } else {
                signal = rssi;
            }

            ImageView signalIcon = (ImageView) v.findViewById(R.id.listitem_network_signal_icon);
            // Above -70 shows high, -80 to -70 inclusive shows mid, and lower shows low. For
            // example -60 is high, -75 is mid and -85 is low.
            if (signal > -70) {
                signalIcon.setImageResource(R.drawable.rssi_high);
            } else if (signal >= -80) {
                signalIcon.setImageResource(R.drawable.rssi_mid);
            } else {
                signalIcon.setImageResource(R.drawable.rssi_low);
            }

            TextView title = (TextView) v.findViewById(R.id.listitem_text_title);
            title.setText(result.ssid);
            TextView subTitle = v.findViewById(R.id.listitem_text_subtitle);
            // The subtitle shows the BSSID and authentication, for example "aa:bb:...,
            // WPA2-Personal"; after the two calls below it ends up visible.
            subTitle.setText(result.bssid + ", " + result.authentication);
            subTitle.setVisibility(View.GONE);
            subTitle.setVisibility(View.VISIBLE);

            ImageView bandIcon = (ImageView) v.findViewById(R.id.listitem_network_band_icon);
            // The band string is matched ignoring case. Any band other than 2G or 5G hides the
            // icon but keeps its space in the layout.
            if (result.band.equalsIgnoreCase("2G")) {
                bandIcon.setImageResource(R.drawable.ic_2g);
                bandIcon.setVisibility(View.VISIBLE);
            } else if (result.band.equalsIgnoreCase("5G")) {
                bandIcon.setImageResource(R.drawable.ic_5g);
                bandIcon.setVisibility(View.VISIBLE);
            } else {
                bandIcon.setVisibility(View.INVISIBLE);
            }

            // The position tag and the shared itemClickListener together make every row tap go
            // through the fragment's listener.
            v.setTag(Integer.valueOf(position));
            v.setOnClickListener(itemClickListener);

            return v;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Only logs. Taps are handled by the click listener set on each row in getView, and this
         * adapter is not registered as the list's item listener here.
         */
        @Override
        public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
            LogWrapper.logDebug("AiWizard", "onItemClick " + view.getTag() + " " + position + " " + id);
        }
    }

    /**
     * Builds the fragment with the section number stored in its arguments under "section_number".
     */
    public static NetworkSelectFragment newInstance(int sectionNumber) {
        NetworkSelectFragment fragment = new NetworkSelectFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's menu callbacks below are not invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem menuItem = menu.findItem(R.id.action_next);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            submitSelection();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void submitSelection() {
        // Index over session.wifiBands once the input has been accepted.
        int i = 0;
        QisController session = QisController.getInstance();
        // Both values are written to the session before validation, so rejected input is kept and
        // restored by onCreateView.
        session.papSsid = ssidInput.getText().trim();
        session.papPassword = passwordInput.getText().trim();
        // A network picked earlier counts only while the SSID field still names it.
        if (selectedNetwork != null && !session.papSsid.equals(selectedNetwork.ssid.trim())) {
            selectedNetwork = null;
        }
        // Searches the scan results for an exact, case-sensitive SSID match. Each match overwrites
        // selectedNetwork, and the loop stops at the first 5G match. So for [Home 2G, Home 5G,
        // Home 2G] it keeps the 5G entry, and for [Home 2G, Other, Home 2G] it keeps the last
        // entry.
        if (selectedNetwork == null) {
            int index = 0;
            while (index < session.papScanResults.size()) {
                ScanResult2 netInfo = (ScanResult2) session.papScanResults.get(index);
                if (session.papSsid.equals(netInfo.ssid)) {
                    LogWrapper.logDebug("AiWizard", "clickNextButton find pap scanresult " + netInfo.ssid + " " + netInfo.band);
                    selectedNetwork = netInfo;
                    if (netInfo.band.equalsIgnoreCase("5G")) {
                        break;
                    }
                }
                index++;
            }
        }
        // The matched entry supplies the BSSID, auth mode and encryption the later pages use.
        if (selectedNetwork != null) {
            session.papBssid = selectedNetwork.bssid;
            session.papAuthMode = selectedNetwork.authentication;
            session.papEncryption = selectedNetwork.encryption;
        } else {
            // A network not in the scan results keeps nothing of one submitted before it.
            session.papBssid = "";
            session.papAuthMode = "";
            session.papEncryption = "";
        }
        // The SSID rules depend on session.utf8SsidSupported; an invalid name shows a toast and
        // stops here.
        if (!WifiStringUtils.isValidSsid(session.papSsid, session.utf8SsidSupported)) {
            Toast.makeText(getActivity(), getString(R.string.wizard_error_invalid_ssid), Toast.LENGTH_SHORT).show();
        } else if (selectedNetwork != null && selectedNetwork.authentication.equalsIgnoreCase("Open System") || session.isValidWpaKey(session.papPassword)) {
            // Each band profile gets a name derived from the chosen SSID and the same password.
            // With SSID "Home", index 0 becomes "Home_RPT" and every later index becomes
            // "Home_RPT5G".
            while (i < session.wifiBands.size()) {
                NetworkProfile profile = session.wifiBands.get(i);
                if (i >= 1) {
                    profile.ssid = QisController.getInstance().papSsid + "_RPT5G";
                } else {
                    profile.ssid = QisController.getInstance().papSsid + "_RPT";
                }
                profile.wpaPsk = session.papPassword;
                i++;
            }
            ((AiWizardLightMainActivity) getActivity()).clickNextButton(null);
        } else {
            // The key-length message has its "[Name]" placeholder replaced with the SSID.
            Toast.makeText(getActivity(), getString(R.string.wizard_error_wpa_length_15).replace("[Name]", session.papSsid), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_selectnetwork, container, false);
        View headerView = rootView.findViewById(R.id.section_header);
        View ssidInputView = rootView.findViewById(R.id.section_input_first);
        View passwordInputView = rootView.findViewById(R.id.section_input_second);

        /* Get child views from the header section */
        TextView headerTitle = (TextView) headerView.findViewById(R.id.listitem_text_title);
        TextView headerSubTitle = (TextView) headerView.findViewById(R.id.listitem_text_subtitle);
        headerTitle.setText(R.string.wizard_hello);
        // The header subtitle shows the session's routerProductId.
        headerSubTitle.setText(QisController.getInstance().routerProductId);

        QisController session = QisController.getInstance();

        /* Get child views from the network ssid input section */
        TextView ssidTextView = (TextView) ssidInputView.findViewById(R.id.listitem_text_title);
        TextView ssidSubTextView = (TextView) ssidInputView.findViewById(R.id.listitem_text_subtitle);
        CustomLightEditText ssidInputEditText = (CustomLightEditText) ssidInputView.findViewById(R.id.listitem_input_edittext);
        ssidTextView.setText(R.string.wizard_ssid);
        ssidSubTextView.setText("");
        ssidInputEditText.setText(session.papSsid);
        ssidInputEditText.setHint(getString(R.string.wizard_new_network_name_hint));
        ssidInputEditText.editText.setInputType(145);
        ssidInput = ssidInputEditText;
        // The same 5G-preferring search as submitSelection runs for a saved SSID. This marks the
        // matching scan entry as selected when the page is rebuilt.
        if (session.papSsid.length() > 0) {
            for (int i = 0; i < session.papScanResults.size(); i++) {
                ScanResult2 netInfo = (ScanResult2) session.papScanResults.get(i);
                if (session.papSsid.equals(netInfo.ssid)) {
                    LogWrapper.logDebug("AiWizard", "onCreateView find pap scanresult " + netInfo.ssid + " " + netInfo.band);
                    selectedNetwork = netInfo;
                    if (netInfo.band.equalsIgnoreCase("5G")) {
                        break;
                    }
                }
            }
        }

        /* Get child views from the network password input section */
        TextView passwordTextView = (TextView) passwordInputView.findViewById(R.id.listitem_text_title);
        TextView passwordSubTextView = (TextView) passwordInputView.findViewById(R.id.listitem_text_subtitle);
        CustomLightEditText passwordInputEditText = (CustomLightEditText) passwordInputView.findViewById(R.id.listitem_input_edittext);
        passwordTextView.setText(R.string.wizard_password);
        passwordSubTextView.setText("");
        // The password field is put in password mode and prefilled from session.papPassword.
        passwordInputEditText.setPasswordEnabled(true);
        passwordInputEditText.setText(session.papPassword);
        passwordInputEditText.setHint(getString(R.string.wizard_password_hint));
        // The keyboard's submit action on the password field submits the page like the Next
        // button.
        passwordInputEditText.setCallback(new CustomLightEditText.EditorActionCallback() {
            @Override
            public boolean onSubmit() {
                submitSelection();
                return true;
            }
        });
        passwordInput = passwordInputEditText;

        /* Get child views from the network select text view */
        TextView selectNetworkTextView = (TextView) rootView.findViewById(R.id.network_select_network_text);
        // Tapping the "select network" text shrinks it to 0.95 and animates it back over 100 ms
        // before opening the network dialog.
        selectNetworkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogWrapper.logDebug("AiWizard", "selectNetworkTextView onClick");
                /* Animate text view to bounce back the click */
                view.setScaleX(0.95f);
                view.setScaleY(0.95f);
                view.animate().scaleX(1).scaleY(1).setDuration(100).start();
                showNetworkDialog();
            }
        });

        /* Get child views from the next button */
        Button nextButton = (Button) rootView.findViewById(R.id.next_button);
        // The Next button bounces from 1.2 back to 1 over 100 ms and then submits.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogWrapper.logDebug("AiWizard", "nextButton onClick");
                view.setScaleX(1.2f);
                view.setScaleY(1.2f);
                view.animate().scaleX(1).scaleY(1).setDuration(100).start();
                submitSelection();
            }
        });

        // The root view takes focus first, so no field starts focused. Whenever it gains focus
        // later, the soft keyboard is hidden.
        rootView.requestFocus();
        rootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // With no SSID saved yet, the network list opens straight away so the user can pick one.
        if (session.papSsid.length() == 0) {
            showNetworkDialog();
        }

        return rootView;
    }

    /* Show the network dialog for network selection */
    public void showNetworkDialog() {
        QisController.getInstance();
        // Builds a cancelable dialog around dialog_connectnetwork, whose list shows a new adapter
        // filled from the current scan results.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.wizard_scan_router_title);
        builder.setCancelable(true);
        View dialogView = View.inflate(getActivity(), R.layout.dialog_connectnetwork, null);
        builder.setView(dialogView);
        networkList = (ListView) dialogView.findViewById(R.id.connect_network_list);
        networkAdapter = new NetworkListAdapter(getActivity());
        networkAdapter.reloadNetworks();
        networkList.setAdapter(networkAdapter);
        // Cancel closes the dialog and clears the field, leaving the SSID field and
        // selectedNetwork as they were.
        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                networkDialog = null;
            }
        });

        /* Dismiss any existing dialogs */
        if (networkDialog != null) {
            if (networkDialog.isShowing()) {
                networkDialog.dismiss();
            }
            networkDialog = null;
        }

        networkDialog = builder.create();
        networkDialog.show();
        // getButton returns the neutral button only after show(), so the grey colour must be set
        // after showing the dialog.
        networkDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.GRAY);
    }

    /**
     * The lifecycle overrides from here to the end only delegate to Fragment and add no behaviour.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
