/*
 * Runs a setup wizard as a series of pages that replace one another in a single frame.
 * fragmentStack records the tags of the pages shown so far, and its last entry is the current
 * page. clickNextButton pushes the next tag and commits a replace, while clickBackButton pops the
 * top tag and builds the page for the new top; the system back key and the toolbar home item both
 * go through clickBackButton. Data shared between pages lives in the shared QisController
 * instance, which onCreate resets unless the activity is being recreated. When the activity
 * finishes, onDestroy unbinds the process from its network and unregisters the controller's
 * network callback. The tag list survives recreation through onSaveInstanceState and onCreate.
 */
package com.valvibex.aiwizard;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import app.extender.QisController;
import app.extender.LogWrapper;

import java.util.ArrayList;

import app.wizard.ApplyingSettingFragment;
import app.wizard.WifiScanFragment;
import app.wizard.RoomSelectFragment;
import app.wizard.NetworkStatusFragment;
import app.wizard.WizardStatusFragment;

public class AiWizardLightMainActivity extends AppCompatActivity {
    /**
     * Set in onCreate from the shared controller. The Next logic reads signInState, the device
     * setup mode and the router product id from it, so it must be set before any click handler
     * runs.
     */
    QisController setupState = null;
    /**
     * Page tags, oldest first, with index size-1 being the page in the frame. It is a raw list
     * that only ever receives String tags in this class, so reads cast back to String. onCreate
     * either adds the first tag or swaps in the saved list.
     */
    ArrayList fragmentStack=new ArrayList();
    AlertDialog backDialog=null;
    AlertDialog confirmDialog=null;
    /**
     * Looked up in onCreate. Its background switches between a fully transparent and an opaque
     * form of the same blue as the wizard passes the welcome page.
     */
    Toolbar toolbar=null;
    /**
     * Set by launchHelpActivity and cleared in onResume.
     */
    boolean launchingSubScreen=false;

    public AiWizardLightMainActivity() {
    }

    /**
     * Steps back one page. With fewer than two tags it finishes the activity instead; otherwise it
     * pops the top tag and builds a new fragment for the tag now on top, using left-to-right slide
     * animations. view is null when the call comes from the back key, the home item or this method
     * itself.
     */
    public void clickBackButton(View view) {
        LogWrapper.logDebug("AiWizard", "clickBackButton");
        if (view != null) {
            // Press feedback: the view shrinks to 95% and animates back to full size over 100 ms.
            view.setScaleX(0.95f);
            view.setScaleY(0.95f);
            view.animate().scaleX(1).scaleY(1).setDuration(100).start();
        }
        hideKeyboard();
        // One tag means the first page is showing, so Back leaves the wizard. An empty list also
        // stops here, so get is never called with index -1.
        if (fragmentStack.size() < 2) {
            finish();
            return;
        }
        int topIndex = fragmentStack.size() - 1;
        String topTag = (String)fragmentStack.get(topIndex);
        // Leaving the connecting or applying page, or the welcome page that Back leaves through the connecting tag,
        // depends on getSupportActionBar().isShowing(); when it returns false the stack and screen stay as they are.
        if (topTag.equalsIgnoreCase("ASLightConnectingFragment") || topTag.equalsIgnoreCase("ASLightWelcomeFragment")) {
            if (!getSupportActionBar().isShowing()) {
                return;
            }
        } else if (topTag.equalsIgnoreCase("ASLightApplyingSettingFragment") &&!getSupportActionBar().isShowing()) {
            return;
        }
        // Pop, then read the new top; the size check above leaves at least one tag. Example:
        // [ConnectToDevice, Connecting, Welcome] becomes [ConnectToDevice, Connecting], the
        // connecting branch recurses, and that call pops to [ConnectToDevice] and shows the Wi-Fi
        // scan page.
        fragmentStack.remove(topIndex);
        topIndex = fragmentStack.size() - 1;
        topTag = (String)fragmentStack.get(topIndex);
        // Each branch builds a fresh fragment instance and passes the same tag that now sits on
        // top of the list.
        if (topTag.equalsIgnoreCase("ASLightConnectToDeviceFragment")) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.as_light_slide_in_left, R.anim.as_light_slide_out_right);
            transaction.replace(R.id.as_light_fragment_frame, WifiScanFragment.newInstance(0), "ASLightConnectToDeviceFragment");
            transaction.commit();
        } else if (topTag.equalsIgnoreCase("ASLightConnectingFragment")) {
            // The connecting page is not shown again; the method runs once more, which pops that
            // tag too (under the same getSupportActionBar().isShowing() check) and lands on the page before it.
            clickBackButton(null);
        } else if (topTag.equalsIgnoreCase("ASLightWelcomeFragment")) {
            // Returning to the welcome page restores the transparent toolbar that clickNextButton
            // replaced with the opaque color when leaving it.
            toolbar.setBackgroundColor(Color.parseColor("#00368ED1"));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.as_light_slide_in_left, R.anim.as_light_slide_out_right);
            transaction.replace(R.id.as_light_fragment_frame, NetworkStatusFragment.newInstance(0), "ASLightWelcomeFragment");
            transaction.commit();
        } else if (topTag.equalsIgnoreCase("ASLightPlaceSettingFragment")) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.as_light_slide_in_left, R.anim.as_light_slide_out_right);
            transaction.replace(R.id.as_light_fragment_frame, RoomSelectFragment.newInstance(0), "ASLightPlaceSettingFragment");
            transaction.commit();
        } else if (topTag.equalsIgnoreCase("ASLightPapSettingFragment")) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.as_light_slide_in_left, R.anim.as_light_slide_out_right);
            transaction.replace(R.id.as_light_fragment_frame, NetworkSelectFragment.newInstance(0), "ASLightPapSettingFragment");
            transaction.commit();
        } else if (topTag.equalsIgnoreCase("ASLightWifiSettingFragment")) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.as_light_slide_in_left, R.anim.as_light_slide_out_right);
            transaction.replace(R.id.as_light_fragment_frame, SsidPasswordFragment.newInstance(0), "ASLightWifiSettingFragment");
            transaction.commit();
        } else if (topTag.equalsIgnoreCase("ASLightSecuritySettingFragment")) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.as_light_slide_in_left, R.anim.as_light_slide_out_right);
            transaction.replace(R.id.as_light_fragment_frame, CredentialsFragment.newInstance(0), "ASLightSecuritySettingFragment");
            transaction.commit();
        }
    }
    

    /**
     * Steps forward one page, using the top tag. The order is ConnectToDevice, Connecting,
     * Welcome, PlaceSetting, PapSetting, WifiSetting, SecuritySetting, ApplyingSetting. Some steps
     * only advance when a controller condition holds; otherwise the method returns with the list
     * unchanged. The method reads the list without a size check, so it needs at least one tag.
     */
    public void clickNextButton(View view) {
        LogWrapper.logDebug("AiWizard", "clickNextButton");
        if (view != null) {
            view.setScaleX(0.95f);
            view.setScaleY(0.95f);
            view.animate().scaleX(1).scaleY(1).setDuration(100).start();
        }
        hideKeyboard();
        int topIndex = fragmentStack.size() - 1;
        String topTag = (String)fragmentStack.get(topIndex);
        if (topTag.equalsIgnoreCase("ASLightConnectToDeviceFragment")) {
            // The tag is pushed before the transaction is committed. The list therefore names the
            // new page even though commit applies the replace asynchronously.
            fragmentStack.add("ASLightConnectingFragment");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.as_light_slide_in_right, R.anim.as_light_slide_out_left);
            transaction.replace(R.id.as_light_fragment_frame,WizardStatusFragment.newInstance(0),"ASLightConnectingFragment");
            transaction.commit();
        } else if (topTag.equalsIgnoreCase("ASLightConnectingFragment")) {
            // The wizard stays on the connecting page until the controller's signInState equals 2;
            // for any other value Next does nothing.
            if (setupState.signInState != 2) {
                return;
            }
            fragmentStack.add("ASLightWelcomeFragment");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.as_light_slide_in_right, R.anim.as_light_slide_out_left);
            transaction.replace(R.id.as_light_fragment_frame, NetworkStatusFragment.newInstance(0), "ASLightWelcomeFragment");
            transaction.commit();
        } else if (topTag.equalsIgnoreCase("ASLightWelcomeFragment")) {
            // The welcome page advances only when the setup mode string contains one of these two
            // substrings. For any other mode, nothing is pushed and the page stays.
            if (setupState.deviceModel.setupMode.contains("SetupRepeater") ||
                    setupState.deviceModel.setupMode.contains("SetupClientMode")) {
                fragmentStack.add("ASLightPlaceSettingFragment");
                // Leaving the welcome page switches the toolbar to the opaque color;
                // clickBackButton sets the transparent one again when it comes back here.
                toolbar.setBackgroundColor(Color.parseColor("#FF368ED1"));
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.as_light_slide_in_right, R.anim.as_light_slide_out_left);
               transaction.replace(R.id.as_light_fragment_frame, RoomSelectFragment.newInstance(0), "ASLightPlaceSettingFragment");
                transaction.commit();
                return;
            }
        } else if (topTag.equalsIgnoreCase("ASLightPlaceSettingFragment")) {
            fragmentStack.add("ASLightPapSettingFragment");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.as_light_slide_in_right, R.anim.as_light_slide_out_left);
            transaction.replace(R.id.as_light_fragment_frame, NetworkSelectFragment.newInstance(0), "ASLightPapSettingFragment");
            transaction.commit();
        } else if (topTag.equalsIgnoreCase("ASLightPapSettingFragment")) {
            fragmentStack.add("ASLightWifiSettingFragment");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.as_light_slide_in_right, R.anim.as_light_slide_out_left);
            transaction.replace(R.id.as_light_fragment_frame, SsidPasswordFragment.newInstance(0), "ASLightWifiSettingFragment");
            transaction.commit();
        } else if (topTag.equalsIgnoreCase("ASLightWifiSettingFragment")){
            // heHidden starts from heHideSupported, and a product id containing RT-AX92U
            // forces both to true. contains is a substring match, so longer ids that include it
            // match as well.
            boolean heHidden = this.setupState.heHideSupported;
            if (setupState.routerProductId.contains("RT-AX92U")) {
                setupState.heHideSupported = true;
                heHidden = true;
            }
            // highEfficiencyEnabled is set to true only when HE is supported and not hidden.
            // Otherwise it keeps whatever value it already had.
            if (this.setupState.heSupported && !heHidden) {
                this.setupState.highEfficiencyEnabled = true;
            }
            fragmentStack.add("ASLightSecuritySettingFragment");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.as_light_slide_in_right, R.anim.as_light_slide_out_left);
            transaction.replace(R.id.as_light_fragment_frame, CredentialsFragment.newInstance(0), "ASLightSecuritySettingFragment");
            transaction.commit();
        } else if (topTag.equalsIgnoreCase("ASLightSecuritySettingFragment")){
            fragmentStack.add("ASLightApplyingSettingFragment");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.as_light_slide_in_right, R.anim.as_light_slide_out_left);
            transaction.replace(R.id.as_light_fragment_frame, ApplyingSettingFragment.newInstance(0), "ASLightApplyingSettingFragment");
            transaction.commit();
        } else if (topTag.equalsIgnoreCase("ASLightApplyingSettingFragment")){
            // The applying page is the last step. Next there reports RESULT_OK to the caller and
            // closes the activity.
            setResult(RESULT_OK);
            this.finish();
        }
    }

    /**
     * Hides the soft keyboard for the focused view, if any; with no focused view there is nothing
     * to hide. Any exception is logged and swallowed, so the click handlers that call this carry
     * on.
     */
    public void hideKeyboard() {
        LogWrapper.logDebug("AiWizard", "hideKeyboard");
        try {
            if (this.getCurrentFocus() != null) {
                ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).
                        hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            LogWrapper.logDebug("AiWizard", "hideKeyboard exception");
        }
    }

    /**
     * Returns false when the layout gave no toolbar. Otherwise it applies the given View
     * visibility constant and returns true.
     */
    public boolean setToolbarVisibility(int visibility) {
        View view = this.toolbar;
        if (view == null) {
            return false;
        }
        view.setVisibility(visibility);
        return true;
    }

    /**
     * Marks that a sub screen is opening, then passes this activity to the controller's
     * sendFeedback. Always returns true.
     */
    public boolean launchHelpActivity() {
        launchingSubScreen = true;
        QisController.getInstance().sendFeedback(this);
        return true;
    }

    /**
     * The system back key uses the same page logic as the on-screen button, so it leaves the
     * activity only from the first page.
     */
    public void onBackPressed() {
        this.clickBackButton(null);
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_aiwizard_light_main);
        this.setupState =  QisController.getInstance();
        // The controller is a shared instance; it is reset before the first page reads it. A recreated activity
        // (rotation) whose controller still holds the picked device keeps it, with its restored page and tags.
        boolean restored = bundle != null && this.setupState.defaultRouter != null;
        if (!restored) {
            this.setupState.reset();
        }
        // The toolbar becomes the action bar so the up arrow arrives as android.R.id.home in
        // onOptionsItemSelected. The title is blanked.
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        Toolbar toolbarView = this.toolbar;
        if (toolbarView != null) {
            this.setSupportActionBar(toolbarView);
            this.getSupportActionBar().setTitle("");
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (restored) {
            // On recreation the saved tag list replaces the empty one. No transaction is committed
            // here, because the fragment manager restores the displayed fragment by itself.
            this.fragmentStack = bundle.getStringArrayList("fragmentStack");
        } else {
            this.fragmentStack.add("ASLightConnectToDeviceFragment");
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.as_light_fragment_frame, WifiScanFragment.newInstance(0), "ASLightConnectToDeviceFragment");
            transaction.commit();
        }
        // keep the screen on while the wizard runs
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Saves the tag list under the key that onCreate reads back.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("fragmentStack", fragmentStack);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_aiwizard,menu);
        return true;
    }

    /**
     * Cleanup runs only when the activity is finishing, not when it is destroyed for recreation. A
     * rotation therefore keeps the network binding and callback for the new instance.
     */
    protected void onDestroy() {
        if (this.isFinishing() == true) {
            int sdkInt = Build.VERSION.SDK_INT;
            ConnectivityManager connectivityManager =(ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                connectivityManager.bindProcessToNetwork(null);
                LogWrapper.logDebug("AiWizard", "bindProcessToNetwork null");
            }
            // Unregistering the callback is limited to Android 10 and later. Clearing the three
            // controller fields together keeps a later finish from unregistering the same callback
            // again.
            if(sdkInt >= Build.VERSION_CODES.Q) {
                if ((this.setupState.networkCallbackActive == true) && (this.setupState.networkCallback != null)) {
                    ConnectivityManager callbackManager =(ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (callbackManager != null) {
                        callbackManager.unregisterNetworkCallback(setupState.networkCallback);
                        LogWrapper.logDebug("AiWizard", "unregisterNetworkCallback");
                        setupState.networkCallbackActive = false;
                        setupState.networkCallback = null;
                        setupState.boundNetwork = null;
                    }
                 }
             }
        }
        LogWrapper.logDebug("AiWizard", "AiWizardMainActivity onDestroy");
        super.onDestroy();
    }

    /**
     * The up arrow acts as Back, the settings item closes the wizard without calling setResult,
     * and the help item opens feedback. Any other item goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            this.clickBackButton(null);
            return true;
        } else if (itemId == R.id.action_settings) {
            this.finish();
            return true;
        } else if (itemId == R.id.action_help) {
            this.launchHelpActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        LogWrapper.logDebug("AiWizard", "AiWizardMainActivity onPause");
        super.onPause();
        this.isFinishing();
    }

    protected void onResume() {
        LogWrapper.logDebug("AiWizard", "AiWizardMainActivity onResume");
        super.onResume();
        // Cleared on each return to the foreground, including the return from the screen opened by
        // launchHelpActivity.
        launchingSubScreen = false;
    }

    protected void onStart() {
        LogWrapper.logDebug("AiWizard", "AiWizardMainActivity onStart");
        super.onStart();
    }

    protected void onStop() {
        LogWrapper.logDebug("AiWizard", "AiWizardMainActivity onStop");
        super.onStop();
    }
}
