/*
 * Runs the connect-then-sign-in check of a setup wizard page and shows either progress or a
 * failure report. onCreateView binds the views and calls startCheck, which asks the shared
 * QisController to connect, starts a 2-second poll on a Handler and arms a one-minute connect
 * timeout. Each poll tick runs updateStatus, which reads the controller's connectState and
 * signInState and moves each to a further value so that every outcome is handled once. It then
 * starts sign-in, advances the wizard or fades in the result panel. Every timer shares the one
 * Handler, so stopPolling cancels them all together.
 */
package app.wizard;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valvibex.aiwizard.AiWizardLightMainActivity;
import com.valvibex.aiwizard.R;

import app.extender.QisController;

public class WizardStatusFragment extends Fragment {

    /**
     * Singleton from QisController.getInstance(); its connectState, signInState and router fields
     * are the status the poll reacts to, and this fragment also writes the states to mark
     * progress.
     */
    QisController controller = null;

    /**
     * progressLayout and resultLayout are shown one at a time: startCheck shows progress, and each
     * failure path hides it and fades in the result.
     */
    ViewGroup progressLayout = null;
    ViewGroup resultLayout = null;

    TextView statusText = null;

    ProgressBar progressBar = null;

    /**
     * These alias the value TextViews of rows 2 to 4 and are assigned at the end of onCreateView;
     * the failure branches overwrite the placeholder texts set there.
     */
    TextView titleText = null;
    TextView detailText = null;
    TextView hintText = null;

    View row1 = null;
    View row2 = null;
    View row3 = null;
    View row4 = null;

    /**
     * Shown instead of the four rows when Build.MODEL matches the one model string checked in
     * updateStatus.
     */
    View nexusNotice = null;

    /**
     * Created by startPolling and set back to null by stopPolling; null means no tick and no
     * timeout is pending.
     */
    private Handler handler = null;
    /**
     * Delay in milliseconds between ticks, and also before the first tick.
     */
    private long pollIntervalMs = 2000;
    /**
     * Counts ticks since the fragment was created; stopPolling does not reset it.
     */
    private long tickCount = 0;

    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Rescheduling before updateStatus matters: if updateStatus calls stopPolling,
            // removeCallbacksAndMessages also drops this just-posted tick, whereas posting
            // afterwards would dereference the handler that stopPolling has set to null.
            handler.postDelayed(pollTask, pollIntervalMs);

            updateStatus();

            tickCount++;
        }
    };

    /**
     * Stores sectionNumber in the arguments Bundle under the key section_number.
     */
    public static WizardStatusFragment newInstance(int sectionNumber) {
        WizardStatusFragment fragment = new WizardStatusFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public WizardStatusFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called; both only defer to the base class.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View rootView = inflater.inflate(R.layout.as_light_connecting, container, false);

        controller = QisController.getInstance();

        progressLayout = (ViewGroup) rootView.findViewById(R.id.progressLayout);
        resultLayout = (ViewGroup) rootView.findViewById(R.id.resultLayout);

        statusText = (TextView) progressLayout.findViewById(R.id.progressLabel);

        progressBar = (ProgressBar) progressLayout.findViewById(R.id.progressBar);

        row1 = rootView.findViewById(R.id.row1);
        row2 = rootView.findViewById(R.id.row2);
        row3 = rootView.findViewById(R.id.row3);
        row4 = rootView.findViewById(R.id.row4);

        nexusNotice = rootView.findViewById(R.id.nexusNotice);

        // Each row layout reuses the ids itemName and itemValue, so lookups are scoped to the row
        // view; a lookup on rootView would return only the first match.
        TextView row1Label = (TextView) row1.findViewById(R.id.itemName);
        TextView row1Value = (TextView) row1.findViewById(R.id.itemValue);
        row1Label.setText(getString(R.string.as_light_result_row1_title));
        row1Value.setText(getString(R.string.as_light_result_row1_value));

        TextView row2Label = (TextView) row2.findViewById(R.id.itemName);
        TextView row2Value = (TextView) row2.findViewById(R.id.itemValue);
        row2Label.setText(getString(R.string.as_light_result_row2_title));
        row2Value.setText(getString(R.string.as_light_connect_failed));

        TextView row3Label = (TextView) row3.findViewById(R.id.itemName);
        TextView row3Value = (TextView) row3.findViewById(R.id.itemValue);
        row3Label.setText(getString(R.string.as_light_result_row3_title));
        row3Value.setText(getString(R.string.as_light_result_device));

        TextView row4Label = (TextView) row4.findViewById(R.id.itemName);
        TextView row4Value = (TextView) row4.findViewById(R.id.itemValue);
        row4Label.setText(getString(R.string.as_light_result_row4_title));
        row4Value.setText(getString(R.string.as_light_result_solution));

        // Tapping the button reruns the whole check from the connect step.
        final Button fakeLoginButton = (Button) rootView.findViewById(R.id.fakeLoginButton);
        fakeLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCheck();
            }
        });
        rootView.requestFocus();
        // Hides the soft keyboard whenever the root view gains focus, using the window token of
        // the focused view.
        rootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Activity activity = getActivity();
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // Hide the button while the view takes less than 70% of the root view's height
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Heights are 0 before the first layout pass, and dividing then would give NaN or
                // infinity, so the check waits for a real size.
                if (rootView.getHeight() == 0 || rootView.getRootView().getHeight() == 0) return;

                // Example: a 1200-pixel root view in a 2000-pixel window gives 0.6, which is below
                // 0.7, so the button is hidden.
                float screenHeightRatio = (float) rootView.getHeight() / rootView.getRootView().getHeight();
                if (screenHeightRatio < 0.7f) {
                    fakeLoginButton.setVisibility(View.GONE);
                } else {
                    fakeLoginButton.setVisibility(View.VISIBLE);
                }
            }
        });

        titleText = row2Value;
        detailText = row3Value;
        hintText = row4Value;

        // Starts the check as soon as the view exists, before it is returned, so the first tick
        // fires 2 seconds after the page is created.
        startCheck();

        return rootView;
    }

    /**
     * Resets the page to the progress panel and begins a connection attempt. It can be called
     * again from the button, because startPolling reuses a running poll instead of adding a second
     * one.
     */
    public void startCheck() {
        progressLayout.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);

        // 開始嚐試 connect 網路
        this.controller.connectToDeviceAsync();

        // String.replace is case sensitive, so only the lowercase word changes: a text reading
        // connecting to router becomes connecting to repeater, while Router would stay.
        statusText.setText(getString(R.string.as_light_connecting).replace("router", "repeater"));
        progressBar.setIndeterminate(true);

        AiWizardLightMainActivity activity = (AiWizardLightMainActivity)getActivity();
        if (activity != null) {
            // Hides the toolbar for the length of the check; each failure path and the sign-in
            // success path make it visible again.
            activity.setToolbarVisibility(View.INVISIBLE);
        }

        // startPolling must run first because it creates the handler that the timeout below is
        // posted on.
        startPolling();
        // Mark the connection as failed if it has not finished within a minute
        this.handler.postDelayed(new Runnable() {
            public void run() {
                // The timeout only moves a still-pending 0 to -1 and stamps connectTime. The
                // failure panel is drawn by the next poll tick, at most 2000 ms later, and any
                // other value means the attempt already finished, so nothing changes.
                if (controller.connectState == 0) {
                    controller.connectState = -1;
                    controller.connectTime = System.currentTimeMillis();
                    return;
                }
            }
        }, 60000);
    }

    /**
     * A null token removes every Runnable on this handler: the poll tick and any pending connect
     * or sign-in timeout.
     */
    public void stopPolling() {
        if (this.handler == null) return;
        this.handler.removeCallbacksAndMessages(null);
        this.handler = null;
    }

    public void startPolling() {
        // Returns early when a handler exists, so repeated starts keep one poll rather than two
        // interleaved ones.
        if (this.handler != null) return;
        this.handler = new Handler();
        this.handler.postDelayed(pollTask, pollIntervalMs);
    }

    /**
     * connectState is handled before signInState in each tick. The 1 branch falls through, so a
     * sign-in result already present is checked in the same tick, while the -1 branch returns
     * early.
     */
    public void updateStatus() {
        if (this.controller.connectState == 1) {
            // Moving 1 to 2 makes later ticks skip this branch, so sign-in starts and its timeout
            // is armed only once.
            this.controller.connectState = 2;

            this.controller.startSignInAsync();

            statusText.setText(getString(R.string.as_light_signing_in).replace("router", "repeater"));
            progressBar.setIndeterminate(true);

            // Mark the sign-in as failed if it has not finished in time
            this.handler.postDelayed(new Runnable() {
                public void run() {
                    // After 100 seconds with signInState still 0, this sets -1 and reveals the
                    // result panel. The next tick then enters the signInState -1 branch, which
                    // fills in the texts and stops the poll; a stopPolling before then removes
                    // this timeout.
                    if (controller.signInState == 0) {
                        controller.signInState = -1;
                        controller.signInTime = System.currentTimeMillis();

                        progressLayout.setVisibility(View.GONE);

                        // Alpha is set to 0 before the view becomes visible so the 200 ms fade
                        // starts from fully transparent.
                        resultLayout.setAlpha(0.0f);
                        resultLayout.setVisibility(View.VISIBLE);

                        ObjectAnimator fade = ObjectAnimator.ofFloat(resultLayout, "alpha", 0.0f, 1.0f);
                        fade.setDuration(200);
                        fade.start();

                        AiWizardLightMainActivity activity = (AiWizardLightMainActivity)getActivity();
                        if (activity != null) {
                            activity.setToolbarVisibility(View.VISIBLE);
                        }
                        return;
                    }
                }
            }, 100000);
        }
        else if (this.controller.connectState == -1) {
            // -2 marks the failure as shown, and stopPolling also ends the ticks, so this branch
            // runs at most once per check.
            this.controller.connectState = -2;

            stopPolling();

            progressLayout.setVisibility(View.GONE);

            resultLayout.setAlpha(0.0f);
            resultLayout.setVisibility(View.VISIBLE);

            ObjectAnimator fade = ObjectAnimator.ofFloat(resultLayout, "alpha", 0.0f, 1.0f);
            fade.setDuration(200);
            fade.start();

            AiWizardLightMainActivity activity = (AiWizardLightMainActivity)getActivity();
            if (activity != null) {
                activity.setToolbarVisibility(View.VISIBLE);
            }

            String resultTitle = getString(R.string.as_light_result_device);
            // Example: an ssid of HomeNet and a bssid of aa:bb:cc:dd:ee:ff give the heading, a
            // blank line, HomeNet and then AA:BB:CC:DD:EE:FF.
            String resultText = resultTitle + "\n\n";
            resultText += this.controller.defaultRouter.ssid + "\n";
            resultText += this.controller.defaultRouter.bssid.toUpperCase() + "\n";

            titleText.setText(getString(R.string.as_light_connect_failed).replace("router", "repeater"));
            detailText.setText(resultText);

            String hint = getString(R.string.as_light_connect_hint_power) + "\n" + getString(R.string.as_light_connect_hint_distance);
            hint += "\n\n" + getString(R.string.as_light_connect_hint_wifi);
            hint += "\n" + getString(R.string.as_light_connect_hint_reset);
            hint += "\n\n" + getString(R.string.as_light_result_solution);
            hint += "\n\n";
            hintText.setText(hint.replace("router", "repeater"));

            String deviceName = Build.DEVICE;
            String modelName = Build.MODEL;
            Log.i("AiWizard", "deviceName = " + deviceName);
            Log.i("AiWizard", "modelName = " + modelName);

            // equalsIgnoreCase matches the model string in any letter case; on that model the four
            // rows give way to the single notice.
            if (modelName.equalsIgnoreCase("Nexus 7")) {
                row1.setVisibility(View.GONE);
                row2.setVisibility(View.GONE);
                row3.setVisibility(View.GONE);
                row4.setVisibility(View.GONE);

                nexusNotice.setVisibility(View.VISIBLE);
            }
            else {
                row1.setVisibility(View.VISIBLE);
                row2.setVisibility(View.VISIBLE);
                row3.setVisibility(View.VISIBLE);
                row4.setVisibility(View.VISIBLE);

                nexusNotice.setVisibility(View.GONE);
            }

            return;
        }

        if (this.controller.signInState == 1) {
            // Setting 2 and stopping the poll before clickNextButton keeps the wizard from
            // advancing twice; if getActivity returns null, the page stays where it is.
            this.controller.signInState = 2;

            stopPolling();

            AiWizardLightMainActivity activity = (AiWizardLightMainActivity)getActivity();
            if (activity != null) {
                activity.setToolbarVisibility(View.VISIBLE);
                activity.clickNextButton(null);
            }
            return;
        }
        else if (this.controller.signInState == -1) {
            this.controller.signInState = -2;

            stopPolling();

            progressLayout.setVisibility(View.GONE);

            resultLayout.setAlpha(0.0f);
            resultLayout.setVisibility(View.VISIBLE);

            ObjectAnimator fade = ObjectAnimator.ofFloat(resultLayout, "alpha", 0.0f, 1.0f);
            fade.setDuration(200);
            fade.start();

            AiWizardLightMainActivity activity = (AiWizardLightMainActivity)getActivity();
            if (activity != null) {
                activity.setToolbarVisibility(View.VISIBLE);
            }

            String resultTitle = getString(R.string.as_light_signin_failed).replace("router", "repeater");
            String resultHeading = getString(R.string.as_light_result_device);
            String resolutionText = getString(R.string.as_light_result_solution).replace("router", "repeater");

            // Product id and firmware are appended only when non-empty, each on its own line after
            // the uppercased bssid.
            String resultText = this.controller.defaultRouter.ssid + "\n";
            resultText += this.controller.defaultRouter.bssid.toUpperCase();
            if (this.controller.routerProductId.length() > 0) {
                resultText += "\n" + this.controller.routerProductId;
            }
            if (this.controller.routerFirmware.length() > 0) {
                resultText += "\n" + this.controller.routerFirmware;
            }

            // With no product id, the no-info texts are used. An apiLevel that is empty (read as
            // -1) or below 1 gives the unsupported and update-firmware texts. At 1 or more, those
            // texts are used only when the product id contains DSL- or CM-; otherwise the device
            // heading and repeater-worded solution stay. Example: CM-100 with apiLevel 2 is
            // unsupported, while X-100 with apiLevel 2 keeps the defaults.
            if (this.controller.routerProductId.length() > 0) {
                int apiLevel = -1;
                if (this.controller.apiLevel.length() > 0) {
                    apiLevel = Integer.parseInt(this.controller.apiLevel);
                }
                if (apiLevel >= 1) {
                    if (this.controller.routerProductId.contains("DSL-") || this.controller.routerProductId.contains("CM-")) {
                        resultHeading = getString(R.string.as_light_signin_unsupported);
                        // The [VERSION] placeholder is removed rather than filled, so the text
                        // carries no version number.
                        resolutionText = getString(R.string.as_light_signin_update_firmware).replace("[VERSION]", "");
                    }
                } else {
                    resultHeading = getString(R.string.as_light_signin_unsupported);
                    resolutionText = getString(R.string.as_light_signin_update_firmware).replace("[VERSION]", "");
                }
            }
            else {
                resultHeading = getString(R.string.as_light_signin_no_info);
                resolutionText = getString(R.string.as_light_result_solution);
            }

            titleText.setText(resultTitle);
            // Unlike the connect-failure panel, the heading here can change with the router info
            // above, and the hint is a single resolution text.
            detailText.setText(resultHeading + "\n\n" + resultText);
            hintText.setText(resolutionText);

            String deviceName = Build.DEVICE;
            String modelName = Build.MODEL;
            Log.i("AiWizard", "deviceName = " + deviceName);
            Log.i("AiWizard", "modelName = " + modelName);

            if (modelName.equalsIgnoreCase("Nexus 7")) {
                row1.setVisibility(View.GONE);
                row2.setVisibility(View.GONE);
                row3.setVisibility(View.GONE);
                row4.setVisibility(View.GONE);

                nexusNotice.setVisibility(View.VISIBLE);
            }
            else {
                row1.setVisibility(View.VISIBLE);
                row2.setVisibility(View.VISIBLE);
                row3.setVisibility(View.VISIBLE);
                row4.setVisibility(View.VISIBLE);

                nexusNotice.setVisibility(View.GONE);
            }

            return;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the poll and both timeouts, so none of them runs on a page that has left.
        stopPolling();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Polling keeps running while the fragment is paused or stopped; only onDestroyView
        // cancels it.
        super.onPause();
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
    public void onStop() {
        super.onStop();
    }
}
