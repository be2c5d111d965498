/*
 * Drives the wizard page that applies the configured settings, waits for the device to restart,
 * and then either moves to the next wizard step or shows a failure page. Creating the view calls
 * clickButton at once. That starts the shared QisController's asynchronous apply, shows the
 * applying view and begins a 2-second poll on a Handler. Each poll tick runs checkStatus, which
 * reads the controller's applyState and restartState, moves each finished value to a handled value
 * so it acts only once, and arms a watchdog that forces a timeout if a stage stays at 0 too long.
 * On restart success the page launches the system add-networks screen (Android 11 and later) or
 * calls goNext directly; on apply failure it stops polling and fades in the done view with its
 * retry button.
 */
package app.wizard;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.valvibex.aiwizard.AiWizardLightMainActivity;
import com.valvibex.aiwizard.R;

import app.extender.LogWrapper;
import app.extender.NetworkProfile;
import app.extender.QisController;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds at most one Handler at a time: it is non-null while polling and null after stopPolling.
 * The poll and both watchdogs are all posted on it, so one removal drops them together.
 */
public class ApplyingSettingFragment extends Fragment {
    /**
     * Shared controller whose applyState and restartState fields this page reads and rewrites. It
     * is assigned in onCreateView, so clickButton and checkStatus must not run before the view is
     * created.
     */
    QisController state = null;
    /**
     * Shown while applying or waiting for the restart; doneView replaces it only when the apply
     * fails.
     */
    ViewGroup applyingView = null;
    ViewGroup doneView = null;
    TextView titleText = null;
    ProgressBar progressBar = null;
    /**
     * subtitleText, detailText and footerText point at the content views of rows 2, 3 and 4 of the
     * done view; checkStatus fills them with failure details.
     */
    TextView subtitleText = null;
    TextView detailText = null;
    TextView footerText = null;

    private Handler handler = null;
    /**
     * Delay between poll ticks, also used for the first tick: polling started at time 0 ticks at 2
     * s, 4 s, 6 s and so on.
     */
    private long pollIntervalMs = 2000L;

    private long tickCount = 0;
    /**
     * Reposts itself before calling checkStatus. If checkStatus then calls stopPolling, the
     * pending repost is removed along with everything else. Reposting after checkStatus would
     * dereference the handler that stopPolling has just set to null.
     */
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(pollRunnable, pollIntervalMs);

            checkStatus();

            tickCount++;
        }
    };

    /**
     * Stores the section number in the arguments bundle under "section_number"; the fragment
     * framework keeps arguments when the fragment is recreated.
     */
    public static ApplyingSettingFragment newInstance(int sectionNumber) {
        ApplyingSettingFragment fragment = new ApplyingSettingFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Launches the system screen that asks the user to add the suggested networks; whatever the
     * outcome, its callback ends in goNext.
     */
    private final ActivityResultLauncher<Intent> wifiLauncher;

    {
        // Registered in an instance initializer so it runs during construction, because AndroidX
        // requires registerForActivityResult to be called before the fragment is created.
        wifiLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult result) {
                                handleResult(result);
                            }

                            public void handleResult(ActivityResult result) {
                                LogWrapper.logDebug("AiWizard", "ASLightApplyingSettingFragment mWiFiConnectLauncher onActivityResult");
                                // Result codes are only logged. A cancelled screen, a missing
                                // extra and every status code all reach the same goNext call
                                // below.
                                if (result.getResultCode() == Activity.RESULT_OK) {
                                    // Only the status code of the first network in the result list is checked.
                                    Intent data = result.getData();
                                    if (data != null && data.hasExtra(Settings.EXTRA_WIFI_NETWORK_RESULT_LIST)) {
                                        ArrayList<Integer> resultList = data.getIntegerArrayListExtra(Settings.EXTRA_WIFI_NETWORK_RESULT_LIST);
                                        if (resultList != null) {
                                            int resultCode = resultList.get(0);
                                            if (resultCode == Settings.ADD_WIFI_RESULT_SUCCESS) {
                                                LogWrapper.logDebug("AiWizard", "ASLightApplyingSettingFragment mWiFiConnectLauncher onActivityResult ADD_WIFI_RESULT_SUCCESS");
                                            } else if (resultCode == Settings.ADD_WIFI_RESULT_ADD_OR_UPDATE_FAILED) {
                                                LogWrapper.logDebug("AiWizard", "ASLightApplyingSettingFragment mWiFiConnectLauncher onActivityResult ADD_WIFI_RESULT_ADD_OR_UPDATE_FAILED");
                                            } else if (resultCode == Settings.ADD_WIFI_RESULT_ALREADY_EXISTS) {
                                                LogWrapper.logDebug("AiWizard", "ASLightApplyingSettingFragment mWiFiConnectLauncher onActivityResult ADD_WIFI_RESULT_ALREADY_EXISTS");
                                            }
                                        }
                                    }
                                }

                                goNext();
                            }
                        }
                );
    }

    /**
     * Builds one WPA2 suggestion per distinct SSID from the controller's band list and hands the
     * list to the system add-networks screen. The first band with a given SSID supplies the
     * passphrase, so a 2.4 GHz "Home" and a 5 GHz "Home" become one suggestion. Always returns
     * true; the outcome arrives later through wifiLauncher.
     */
    private boolean addWifiNetworkSuggestions() {
        LogWrapper.logDebug("AiWizard", "ASLightApplyingSettingFragment addWifiNetworkSuggestion");
        // Add Wi-Fi network suggestions, skipping repeated SSIDs

        List<WifiNetworkSuggestion> suggestionsList = new ArrayList<WifiNetworkSuggestion>();

        List<String> addedSsidList = new ArrayList<String>();
        for (int i = 0; i < state.wifiBands.size(); i++) {
            NetworkProfile network = state.wifiBands.get(i);

            if(!addedSsidList.contains(network.ssid)){
                LogWrapper.logDebug("AiWizard", "ASLightApplyingSettingFragment addWifiNetworkSuggestion add "+network.ssid);
                suggestionsList.add(WifiSuggestionFactory.createBuilder()
                        .setSsid(network.ssid)
                        .setWpa2Passphrase(network.wpaPsk)
                        .build());

                addedSsidList.add(network.ssid);
            }
        }

        Intent suggestionsIntent = new Intent(Settings.ACTION_WIFI_ADD_NETWORKS);
        // The cast holds because suggestionsList was created as an ArrayList, which is the list
        // type this Intent extra takes.
        suggestionsIntent.putExtra(Settings.EXTRA_WIFI_NETWORK_LIST, (ArrayList<WifiNetworkSuggestion>) suggestionsList);
        wifiLauncher.launch(suggestionsIntent);
        return true;
    }

    /**
     * Leaves the page: stops polling, which also drops any pending watchdog, restores the toolbar
     * hidden in clickButton, and asks the activity to advance. With no attached activity, only the
     * polling stops.
     */
    private void goNext(){
        LogWrapper.logDebug("AiWizard", "ASLightApplyingSettingFragment goNext");
        this.stopPolling();

        // Go next step
        AiWizardLightMainActivity activity = (AiWizardLightMainActivity) getActivity();
        if (activity != null) {
            activity.setToolbarVisibility(View.VISIBLE);
            activity.clickNextButton(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself.
        final View root = inflater.inflate(R.layout.as_light_applying_setting, container, false);

        state = QisController.getInstance();

        applyingView = (ViewGroup) root.findViewById(R.id.as_light_applying_view);
        doneView = (ViewGroup) root.findViewById(R.id.as_light_done_view);

        titleText = (TextView) applyingView.findViewById(R.id.as_light_applying_status);
        progressBar = (ProgressBar) applyingView.findViewById(R.id.as_light_applying_progress);

        ViewGroup section1 = (ViewGroup) root.findViewById(R.id.as_light_section1);
        ViewGroup section2 = (ViewGroup) root.findViewById(R.id.as_light_section2);
        ViewGroup section3 = (ViewGroup) root.findViewById(R.id.as_light_section3);
        ViewGroup section4 = (ViewGroup) root.findViewById(R.id.as_light_section4);

        // The four rows of the done view share one row layout, so each section is searched for the
        // same title and content ids. Rows 2 and 4 replace "router" with "repeater" in their text.
        TextView title, content;
        title = (TextView) section1.findViewById(R.id.as_light_row_title);
        content = (TextView) section1.findViewById(R.id.as_light_row_content);
        title.setText(getString(R.string.as_light_result_row1_title));
        content.setText(getString(R.string.as_light_result_row1_value));

        title = (TextView) section2.findViewById(R.id.as_light_row_title);
        content = (TextView) section2.findViewById(R.id.as_light_row_content);
        title.setText(getString(R.string.as_light_result_row2_title));
        content.setText(getString(R.string.as_light_apply_failed).replace("router", "repeater"));

        title = (TextView) section3.findViewById(R.id.as_light_row_title);
        content = (TextView) section3.findViewById(R.id.as_light_row_content);
        title.setText(getString(R.string.as_light_result_row3_title));
        content.setText(getString(R.string.as_light_result_device));

        title = (TextView) section4.findViewById(R.id.as_light_row_title);
        content = (TextView) section4.findViewById(R.id.as_light_row_content);
        title.setText(getString(R.string.as_light_result_row4_title));
        content.setText(getString(R.string.as_light_result_solution).replace("router", "repeater"));

        Button button = (Button) root.findViewById(R.id.as_light_retry_button);

        // The retry button reruns the whole apply flow through clickButton.
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickButton();
                    }
                }
        );

        root.requestFocus();
        // Hides the soft keyboard whenever the page root gains focus.
        root.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // Hides the retry button while the page fills less than 70% of the window height. For
        // example, a 1200 px page in a 2000 px window gives 0.6 and hides it. Layout passes where
        // either height is still 0 are skipped and leave the visibility unchanged.
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(root.getHeight() != 0 && root.getRootView().getHeight() != 0) {
                            if ((float)root.getHeight()/root.getRootView().getHeight() < 0.7f) {
                                button.setVisibility(View.GONE);
                            }else {
                                button.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

        subtitleText = (TextView) section2.findViewById(R.id.as_light_row_content);
        detailText = (TextView) section3.findViewById(R.id.as_light_row_content);
        // After the row 4 block, content still refers to row 4's content view, so footerText takes
        // the last row.
        footerText = content;

        // Starts applying as soon as the view exists. This call must stay after all view fields
        // above are assigned, because clickButton and the poll ticks use them.
        clickButton();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the poll and both watchdogs, so none of them runs on a page that has left.
        stopPolling();
    }

    /**
     * Starts or restarts the apply stage; it serves both as the first entry and as the retry
     * action.
     */
    public void clickButton() {

        LogWrapper.logDebug("AiWizard", "ASLightApplyingSettingFragment clickButton");

        // Show the applying view
        applyingView.setVisibility(View.VISIBLE);
        doneView.setVisibility(View.GONE);

        // Trigger to apply settings
        state.applySettingsAsync();

        // The applying title uses the same router-to-repeater text swap as the rest of the page.
        titleText.setText(getString(R.string.as_light_applying).replace("router", "repeater"));
        progressBar.setIndeterminate(true);

        // Hide toolbar
        AiWizardLightMainActivity activity = (AiWizardLightMainActivity) getActivity();
        if (activity != null) {
            // The toolbar stays hidden during applying; goNext and the failure branch of
            // checkStatus make it visible again.
            activity.setToolbarVisibility(View.INVISIBLE);
        }

        // Start polling
        this.startPolling();

        // Apply watchdog: 60 s after the click, an applyState still at 0 is forced to -1 and
        // stamped with the current time, and the next poll tick turns that into the failure page.
        // It must be posted after startPolling, because handler is null until then; stopPolling
        // cancels it.
        handler.postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    QisController qis = state;

                    // Too slow, show the error
                    if(qis.applyState == 0){
                        qis.applyState = -1;
                        qis.applyTime = System.currentTimeMillis();
                    }
                }
            },
            60000
        );
    }

    /**
     * Cancels every pending message on the handler, poll and watchdogs alike, then drops the
     * handler; a second call returns at once.
     */
    public void stopPolling() {
        if( handler == null ) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    /**
     * Does nothing while polling already runs, so repeated clicks keep the single Handler. A new
     * Handler binds to the calling thread's looper.
     */
    public void startPolling() {
        if( handler != null ) {
            return;
        }
        handler =  new Handler();
        handler.postDelayed(pollRunnable, pollIntervalMs);
    }

    /**
     * Runs once per poll tick. State values mean 0 not finished, 1 success and -1 failure or
     * timeout. This method turns 1 into 2 and -1 into -2, so each outcome is handled on one tick
     * only.
     */
    public void checkStatus() {

        QisController qis = state;

        // Polling for apply setting status (1: applied, -1: failed or timed out)
        if( qis.applyState == 1) {
            // Marked as handled before the restart wait starts, so later ticks skip this branch.
            qis.applyState = 2;

            qis.waitRouterRestartAsync();

            // update ui
            titleText.setText(getString(R.string.as_light_waiting_restart).replace("router","repeater"));
            progressBar.setIndeterminate(true);

            // Restart watchdog: if restartState is still 0 after 120 s it becomes -1, and a later
            // tick moves on through goNext.
            handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        QisController qis = state;

                        // Too slow, show the error
                        if (qis.restartState == 0) {
                            qis.restartState = -1;
                            qis.restartTime = System.currentTimeMillis();
                        }
                    }
                },
                120000
            );
        // applied setting status is fail or timeout
        }else if( qis.applyState == -1 ) {
            qis.applyState = -2;
            // Polling stops before the failure page is built; a retry through clickButton creates
            // a fresh Handler.
            this.stopPolling();

            // show the done page
            applyingView.setVisibility(View.GONE);

            // Alpha is set to 0 before the view is shown, so the 200 ms fade starts from fully
            // transparent rather than flashing in.
            doneView.setAlpha(0f);
            doneView.setVisibility(View.VISIBLE);

            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(doneView, "alpha", 0f, 1f);
            fadeIn.setDuration(200);
            fadeIn.start();

            // Show the toolbar
            AiWizardLightMainActivity activity = (AiWizardLightMainActivity) getActivity();
            if (activity != null) {
                activity.setToolbarVisibility(View.VISIBLE);
            }

            // Show the content
            String content = "";
            // Show the SSID
            content += getString(R.string.as_light_result_device) + "\n\n";
            // Row 3 lists the default router's SSID and BSSID, with any lower-case letters in the
            // BSSID turned upper-case.
            content += qis.defaultRouter.ssid + "\n";
            content += qis.defaultRouter.bssid.toUpperCase() + "\n";

            subtitleText.setText(getString(R.string.as_light_apply_failed).replace("router","repeater"));
            detailText.setText(content);
            footerText.setText(getString(R.string.as_light_result_solution).replace("router","repeater"));
            // Returns so the restart checks below do not run on the tick that shows the failure
            // page.
            return;
        }

        // Polling for the router restart status (1: restarted, -1: failed or timed out)
        if( qis.restartState == 1 ) {
            // On Android 11 (API 30) and later the networks are offered through the system screen,
            // and goNext runs from its result. Polling keeps ticking meanwhile, but restartState 2
            // stops this branch from repeating.
            qis.restartState = 2;

            // Wizard for Android 11 or later
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                addWifiNetworkSuggestions();
            } else {
                goNext();
            }

        }else if( qis.restartState == -1) {
            // A restart failure or timeout still advances the wizard rather than showing the
            // failure page.
            qis.restartState = -2;
            this.goNext();
        }
    }
}
