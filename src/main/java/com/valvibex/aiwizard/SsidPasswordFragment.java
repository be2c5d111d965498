/*
 * Collects the extender's new SSID and password for up to three Wi-Fi bands and hands them on to
 * the next wizard step. onCreateView fills one SSID/password pair of fields per entry in the
 * shared QisController's wifiBands list and hides the rows for bands that are absent. Edits to the
 * first band's fields spread to the other bands, and a dialog can copy papSsid and papPassword
 * into every field. Every path to the next step goes through validateAndGoNext, which writes the
 * fields back into the NetworkProfile objects and checks them. weakPasswordConfirmed links that
 * method to the weak-password dialog, which can re-run it.
 */
package com.valvibex.aiwizard;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.extender.LogWrapper;
import app.extender.NetworkProfile;
import app.extender.QisController;
import app.extender.WifiStringUtils;

public class SsidPasswordFragment extends Fragment {

    /**
     * Key under which newInstance stores its index in the fragment's arguments bundle.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Shared wizard state from QisController.getInstance(). It is assigned in onCreateView, so
     * methods that read it rely on the view having been created first.
     */
    QisController wizardSession = null;

    /**
     * Fields for the SSID and password of wifiBands index 0, 1 and 2. A pair stays null when its
     * band is absent, which is why the listeners and dialog below check for null before using the
     * second and third pairs.
     */
    CustomLightEditText ssidEdit1 = null;
    CustomLightEditText passwordEdit1 = null;
    CustomLightEditText ssidEdit2 = null;
    CustomLightEditText passwordEdit2 = null;
    CustomLightEditText ssidEdit3 = null;
    CustomLightEditText passwordEdit3 = null;

    /**
     * Set only by the weak-password dialog's OK button. Each user action that starts validation
     * resets it to false, so every fresh attempt asks about weak passwords again.
     */
    private boolean weakPasswordConfirmed = false;

    public SsidPasswordFragment() {
    }

    /**
     * Factory that stores index in the arguments bundle under ARG_SECTION_NUMBER, where the
     * framework keeps it when it recreates the fragment.
     */
    public static SsidPasswordFragment newInstance(int index) {
        SsidPasswordFragment fragment = new SsidPasswordFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates the form and reads the session, then fills and wires each present band. It also
        // starts the background spin and attaches the listeners that sync fields across bands.
        View view = inflater.inflate(R.layout.ssid_password_form, container, false);
        wizardSession = QisController.getInstance();

        ViewGroup ssidHeaderContainer = view.findViewById(R.id.ssidPassword_header_container);
        ViewGroup ssidContainer1 = view.findViewById(R.id.ssidPassword_ssid_container1);
        ViewGroup pwdContainer1 = view.findViewById(R.id.ssidPassword_password_container1);
        ViewGroup ssidContainer2 = view.findViewById(R.id.ssidPassword_ssid_container2);
        ViewGroup pwdContainer2 = view.findViewById(R.id.ssidPassword_password_container2);
        ViewGroup ssidContainer3 = view.findViewById(R.id.ssidPassword_ssid_container3);
        ViewGroup pwdContainer3 = view.findViewById(R.id.ssidPassword_password_container3);

        //
        // Header
        //
        TextView titleTextView = ssidHeaderContainer
                .findViewById(R.id.iconLabelSubtitle_titleTextView);
        TextView subtitleTextView = ssidHeaderContainer
                .findViewById(R.id.iconLabelSubtitle_subtitleTextView);

        titleTextView.setText(getString(R.string.ssid_password_title));
        // The replace changes the subtitle only when the localized string contains the exact
        // phrase "wireless network"; otherwise it is shown unchanged.
        subtitleTextView.setText(getString(R.string.ssid_password_message).
                                    replace("wireless network", "extender network"));
        // Fill SSID, password of AP, band
        if (wizardSession.wifiBands.size() >= 1) {
            // The first band's rows are never hidden here, unlike the second and third, which are
            // hidden in the else branches below.
            NetworkProfile networkInfo = wizardSession.wifiBands.get(0);

            //
            // SSID
            //
            TextView titleTextView1 = ssidContainer1.findViewById(R.id.iconLabelForm_titleTextView);
            TextView subtitleTextView1 = ssidContainer1.findViewById(R.id.iconLabelForm_subtitleTextView);
            CustomLightEditText ssidEdit = ssidContainer1.findViewById(R.id.iconLabelForm_editText);

            titleTextView1.setText(networkInfo.frequencyName);
            subtitleTextView1.setText(R.string.ssid_title);
            ssidEdit.setText(networkInfo.ssid);
            ssidEdit.setHint(getString(R.string.enter_ssid));
            // Caps the SSID at 32 characters. Whether non-ASCII input is accepted follows the
            // session's utf8SsidSupported flag.
            ssidEdit.setMaxLength(32);
            ssidEdit.setPasswordEnabled(false);
            ssidEdit.setUTF8Enabled(wizardSession.utf8SsidSupported);

            //
            // Password
            //
            TextView titleTextView2 = pwdContainer1.findViewById(R.id.iconLabelForm_titleTextView);
            TextView subtitleTextView2 = pwdContainer1.findViewById(R.id.iconLabelForm_subtitleTextView);
            CustomLightEditText pwdEdit = pwdContainer1.findViewById(R.id.iconLabelForm_editText);

            titleTextView2.setText(networkInfo.frequencyName);
            subtitleTextView2.setText(R.string.password);
            pwdEdit.setPasswordEnabled(true);
            pwdEdit.setText(networkInfo.wpaPsk);
            pwdEdit.setHint(getString(R.string.enter_wifi_password));

            // Kept in fields so that validateAndGoNext, the text watchers and the same-network
            // dialog can reach these views later.
            ssidEdit1 = ssidEdit;
            passwordEdit1 = pwdEdit;
        }

        if (wizardSession.wifiBands.size() >= 2) {
            NetworkProfile networkInfo = wizardSession.wifiBands.get(1);

            //
            // SSID
            //
            TextView titleTextView1 = ssidContainer2.findViewById(R.id.iconLabelForm_titleTextView);
            TextView subtitleTextView1 = ssidContainer2.findViewById(R.id.iconLabelForm_subtitleTextView);
            CustomLightEditText ssidEdit = ssidContainer2.findViewById(R.id.iconLabelForm_editText);

            titleTextView1.setText(networkInfo.frequencyName);
            subtitleTextView1.setText(R.string.ssid_title);
            ssidEdit.setText(networkInfo.ssid);
            ssidEdit.setHint(getString(R.string.enter_ssid));
            ssidEdit.setMaxLength(32);
            ssidEdit.setPasswordEnabled(false);
            ssidEdit.setUTF8Enabled(wizardSession.utf8SsidSupported);

            //
            // Password
            //
            TextView titleTextView2 = pwdContainer2.findViewById(R.id.iconLabelForm_titleTextView);
            TextView subtitleTextView2 = pwdContainer2.findViewById(R.id.iconLabelForm_subtitleTextView);
            CustomLightEditText pwdEdit = pwdContainer2.findViewById(R.id.iconLabelForm_editText);

            titleTextView2.setText(networkInfo.frequencyName);
            subtitleTextView2.setText(R.string.password);
            pwdEdit.setPasswordEnabled(true);
            pwdEdit.setText(networkInfo.wpaPsk);
            pwdEdit.setHint(getString(R.string.enter_wifi_password));

            ssidEdit2 = ssidEdit;
            passwordEdit2 = pwdEdit;

            // The submit callback goes only on the password field of the last present band. With
            // two bands, only passwordEdit2 gets it; with three, passwordEdit3 does instead.
            if (wizardSession.wifiBands.size() == 2) {
                passwordEdit2.setCallback(new CustomLightEditText.EditorActionCallback() {
                    @Override
                    public boolean onSubmit() {
                        // Same reset-then-validate sequence as the Next button and the menu
                        // action.
                        weakPasswordConfirmed = false;
                        validateAndGoNext();
                        return true;
                    }
                });
            }
        } else {
            // With fewer than two bands, both rows of band 2 are removed from the layout and
            // ssidEdit2 and passwordEdit2 stay null.
            ssidContainer2.setVisibility(View.GONE);
            pwdContainer2.setVisibility(View.GONE);
        }

        if (wizardSession.wifiBands.size() >= 3) {
            NetworkProfile networkInfo = wizardSession.wifiBands.get(2);

            //
            // SSID
            //
            TextView titleTextView1 = ssidContainer3.findViewById(R.id.iconLabelForm_titleTextView);
            TextView subtitleTextView1 = ssidContainer3.findViewById(R.id.iconLabelForm_subtitleTextView);
            CustomLightEditText ssidEdit = ssidContainer3.findViewById(R.id.iconLabelForm_editText);

            titleTextView1.setText(networkInfo.frequencyName);
            subtitleTextView1.setText(R.string.ssid_title);
            ssidEdit.setText(networkInfo.ssid);
            ssidEdit.setHint(getString(R.string.enter_ssid));
            ssidEdit.setMaxLength(32);
            ssidEdit.setPasswordEnabled(false);
            ssidEdit.setUTF8Enabled(wizardSession.utf8SsidSupported);

            //
            // Password
            //
            TextView titleTextView2 = pwdContainer3.findViewById(R.id.iconLabelForm_titleTextView);
            TextView subtitleTextView2 = pwdContainer3.findViewById(R.id.iconLabelForm_subtitleTextView);
            CustomLightEditText pwdEdit = pwdContainer3.findViewById(R.id.iconLabelForm_editText);

            titleTextView2.setText(networkInfo.frequencyName);
            subtitleTextView2.setText(R.string.password);
            pwdEdit.setPasswordEnabled(true);
            pwdEdit.setText(networkInfo.wpaPsk);
            pwdEdit.setHint(getString(R.string.enter_wifi_password));

            ssidEdit3 = ssidEdit;
            passwordEdit3 = pwdEdit;

            if (wizardSession.wifiBands.size() == 3) {
                passwordEdit3.setCallback(new CustomLightEditText.EditorActionCallback() {
                    @Override
                    public boolean onSubmit() {
                        weakPasswordConfirmed = false;
                        validateAndGoNext();
                        return true;
                    }
                });
            }
        } else {
            // With fewer than three bands, both rows of band 3 are removed and ssidEdit3 and
            // passwordEdit3 stay null.
            ssidContainer3.setVisibility(View.GONE);
            pwdContainer3.setVisibility(View.GONE);
        }

        TextView useSameNetworkTextView = view.findViewById(R.id.ssidPassword_sameNetworkTextView);
        useSameNetworkTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LogWrapper.logDebug("AiWizard", "useSameNetworkTextView onClick");
                // Press feedback: the label shrinks to 95% and animates back to full size in 100
                // ms before the dialog opens.
                view.setScaleX(0.95f);
                view.setScaleY(0.95f);
                view.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                showUseSameNetworkDialog();
            }
        });

        ImageView imageView = view.findViewById(R.id.ssidPassword_backgroundImageView);
        // 2160 degrees over 60,000 ms is six full turns, one every 10 seconds, after which the
        // image stops.
        ObjectAnimator rotate = ObjectAnimator.ofFloat(imageView, "rotation",
                0F, 2160F);
        rotate.setDuration(60 * 1000);
        rotate.start();

        Button nextButton = view.findViewById(R.id.ssidPassword_nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LogWrapper.logDebug("AiWizard", "nextButton onClick");
                // Press feedback: the button jumps to 120% and settles back to normal size in 100
                // ms.
                view.setScaleX(1.2f);
                view.setScaleY(1.2f);
                view.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                weakPasswordConfirmed = false;
                validateAndGoNext();
            }

        });

        // Hide keyboard when lost focus
        view.requestFocus();
        // Whenever the root view itself gains focus, the soft keyboard is hidden using the root's
        // window token. The requestFocus call just above gives the root focus first.
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }

        });

        // Every change to the first SSID overwrites the other bands' SSIDs, discarding manual
        // edits there. For example, "Home" becomes "Home_5G-1" and "Home_5G-2" when
        // highestBandIndex is above 1, or "Home_5G" for band 2 otherwise.
        ssidEdit1.addTextWatcher(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (ssidEdit2 != null) {
                    if (wizardSession.highestBandIndex > 1) {
                        ssidEdit2.setText(ssidEdit1.getText() + "_5G-1");
                    } else {
                        ssidEdit2.setText(ssidEdit1.getText() + "_5G");
                    }
                }

                if (ssidEdit3 != null) {
                    ssidEdit3.setText(ssidEdit1.getText() + "_5G-2");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        // Every change to the first password overwrites the other bands' passwords. For example,
        // typing "secret12" in band 1 puts "secret12" in bands 2 and 3, discarding anything typed
        // there.
        passwordEdit1.addTextWatcher(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (passwordEdit2 != null) {
                    passwordEdit2.setText(passwordEdit1.getText());
                }

                if (passwordEdit3 != null) {
                    passwordEdit3.setText(passwordEdit1.getText());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        return view;
    }

    /**
     * Asks the user to accept a weak password. Only OK moves on; Cancel leaves the user on this
     * page.
     */
    private void showWeakPasswordWarning() {
        String title = getString(R.string.weak_password_title);
        String message = getString(R.string.weak_password_message_1) +
                "\n" + getString(R.string.weak_password_message_2);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The flag is set before validation re-runs, so the weak-password check passes on
                // this run. The SSID and WPA key checks still run again from band 0.
                weakPasswordConfirmed = true;
                validateAndGoNext();
            }

        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Only dismisses the dialog. weakPasswordConfirmed stays false, so the next
                // attempt warns again.
                dialog.dismiss();
            }

        });
        builder.show();
    }

    /**
     * Copies each present band's fields into its NetworkProfile, then checks the bands in order.
     * For each band it checks the SSID, then the WPA key, then the weak-password test. The first
     * failure shows a message or dialog and stops, leaving the user on this page.
     */
    public void validateAndGoNext() {
        //
        // Fill the new SSID and password for each band
        //
        if (wizardSession.wifiBands.size() >= 1) {
            NetworkProfile networkInfo = wizardSession.wifiBands.get(0);

            // The profiles live in the shared session and are written before any check. Edited
            // values therefore stay in wizardSession even when validation then fails.
            networkInfo.ssid = ssidEdit1.getText();
            networkInfo.wpaPsk = passwordEdit1.getText();
        }

        if (wizardSession.wifiBands.size() >= 2) {
            NetworkProfile networkInfo = wizardSession.wifiBands.get(1);

            networkInfo.ssid = ssidEdit2.getText();
            networkInfo.wpaPsk = passwordEdit2.getText();
        }

        if (wizardSession.wifiBands.size() >= 3) {
            NetworkProfile networkInfo = wizardSession.wifiBands.get(2);

            networkInfo.ssid = ssidEdit3.getText();
            networkInfo.wpaPsk = passwordEdit3.getText();
        }

        //
        // Check SSID and password
        //
        for (int i = 0; i < wizardSession.wifiBands.size(); i ++) {
            NetworkProfile networkInfo = wizardSession.wifiBands.get(i);
            if (!WifiStringUtils.isValidSsid(networkInfo.ssid, wizardSession.utf8SsidSupported)) {
                // "[Name]" in the localized message is replaced by the band's frequencyName so the
                // user knows which band failed.
                String msg = getString(R.string.invalid_ssid).
                        replace("[Name]", networkInfo.frequencyName);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                return;
            }

            // Key validity is decided by the session, not by WifiStringUtils like the SSID check
            // above.
            if (!wizardSession.isValidWpaKey(networkInfo.wpaPsk)) {
                // Same "[Name]" substitution as for the SSID message, so the toast names the band
                // whose password was rejected.
                String msg = getString(R.string.invalid_password).
                        replace("[Name]", networkInfo.frequencyName);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                return;
            }

            // A weak password blocks only until the warning's OK sets weakPasswordConfirmed. One
            // confirmation then covers every band in that run.
            if (wizardSession.isWeakPassword(networkInfo.wpaPsk) && (!weakPasswordConfirmed)) {
                showWeakPasswordWarning();
                return;
            }
        }

        // Reached only when every band passes. The cast throws ClassCastException unless getActivity()
        // returns an AiWizardLightMainActivity.
        ((AiWizardLightMainActivity) getActivity()).clickNextButton(null);
    }

    /**
     * Offers to reuse papSsid and papPassword for every band. The dialog shows the SSID itself as
     * its message.
     */
    public void showUseSameNetworkDialog() {
        String title = getString(R.string.sameNetworkConfirmation_title);
        String message = wizardSession.papSsid;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // Back or an outside tap closes the dialog through the empty cancel listener below and
        // changes no field.
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Band 1 is set before bands 2 and 3. If its text watcher rewrites their SSIDs
                // with suffixes, the later assignments still leave all three equal to papSsid.
                if (ssidEdit1 != null) {
                    ssidEdit1.setText(wizardSession.papSsid);
                }

                if (ssidEdit2 != null) {
                    ssidEdit2.setText(wizardSession.papSsid);
                }

                if (ssidEdit3 != null) {
                    ssidEdit3.setText(wizardSession.papSsid);
                }

                // Setting passwordEdit1 also fires its mirroring watcher; the explicit assignments
                // to bands 2 and 3 give them the same papPassword either way.
                if (passwordEdit1 != null) {
                    passwordEdit1.setText(wizardSession.papPassword);
                }

                if (passwordEdit2 != null) {
                    passwordEdit2.setText(wizardSession.papPassword);
                }

                if (passwordEdit3 != null) {
                    passwordEdit3.setText(wizardSession.papPassword);
                }
            }

        });

        // A neutral button rather than a negative one is used for Cancel. That is why
        // BUTTON_NEUTRAL is read back below.
        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
            }

        });

        AlertDialog alert = builder.create();
        alert.show();

        //
        // Gray positive and neutral buttons
        //
        Button okButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setTextColor(Color.GRAY);

        Button cancelButton = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
        cancelButton.setTextColor(Color.GRAY);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar's next action behaves like the Next button: it resets the weak-password
            // flag and validates.
            case R.id.action_next:
                weakPasswordConfirmed = false;
                validateAndGoNext();
                return true;
        }

        // Items other than action_next go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // findItem returns null when the menu holds no item with this id, hence the check before
        // making it visible.
        MenuItem item = menu.findItem(R.id.action_next);
        if (item != null) {
            item.setVisible(true);
        }
    }

    /**
     * This override and the lifecycle overrides below only call super and add no behavior of their
     * own.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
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
