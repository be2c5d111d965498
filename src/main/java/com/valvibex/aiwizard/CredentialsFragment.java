/*
 * Collects the account name, password and password confirmation for the extender login and stores
 * them in the shared QisController singleton. It lets the wizard advance only when they pass
 * validation. onCreateView fills three input rows from the session's current values. The toolbar
 * next item, the Next button and the keyboard submit action on the confirm field all reset
 * warningAccepted and call submitCredentials. A weak password opens a warning dialog whose OK sets
 * warningAccepted and resubmits. The host activity's clickNextButton therefore runs only after
 * every check passes or that warning is accepted.
 */
package com.valvibex.aiwizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.extender.LogWrapper;
import app.extender.QisController;

public class CredentialsFragment extends Fragment {
    /**
     * Holds the account-name field.
     */
    CustomLightEditText accountInput = null;
    /**
     * Password field, filled in onCreateView; submitCredentials reads its trimmed text into
     * session.loginPassword.
     */
    CustomLightEditText passwordInput = null;
    /**
     * Confirmation field; its trimmed text must equal the trimmed password exactly, case included,
     * or submission stops with a mismatch toast.
     */
    CustomLightEditText confirmInput = null;
    /**
     * True only between the OK tap in the weak-password dialog and the resubmission it triggers.
     * Every user-started submit resets it to false, so the warning is shown again on each fresh
     * attempt with a weak password.
     */
    private boolean warningAccepted = false;

    /**
     * Builds the fragment with the section number stored in its arguments under "section_number".
     */
    public static CredentialsFragment newInstance(int sectionNumber) {
        CredentialsFragment fragment = new CredentialsFragment();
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
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // findItem returns null when the host's menu has no such item, so visibility is changed
        // only if the item exists.
        MenuItem menuItem = menu.findItem(R.id.action_next);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            // Clears any earlier acceptance so a weak password is warned about again on this
            // attempt.
            warningAccepted = false;
            submitCredentials();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Validates the login fields and moves on to the next page
    public void submitCredentials() {
        LogWrapper.logDebug("AiWizard", "nextButton onClick");
        QisController session = QisController.getInstance();
        // The session is written before any check, so rejected input stays in the session and
        // onCreateView shows it again when the page is rebuilt.
        session.loginAccount = accountInput.getText().trim();
        session.loginPassword = passwordInput.getText().trim();
        session.loginNewPassword = confirmInput.getText().trim();

        // Checks run in this order, and only the first failure shows a toast: name, password
        // validity, the literal admin password, confirmation mismatch, then weakness.
        if (!session.isValidRouterName(session.loginAccount)) {
            Toast.makeText(getActivity(), getString(R.string.wizard_error_invalid_router_name), Toast.LENGTH_LONG).show();
        } else if (!session.isValidWepKey(session.loginPassword)) {
            Toast.makeText(getActivity(), getString(R.string.wizard_error_invalid_router_password), Toast.LENGTH_LONG).show();
        } else if (session.loginPassword.equals("admin")) {
            Toast.makeText(getActivity(), getString(R.string.wizard_error_new_account_same_gui_admin), Toast.LENGTH_SHORT).show();
        } else if (!session.loginPassword.equals(session.loginNewPassword)) {
            Toast.makeText(getActivity(), getString(R.string.wizard_error_confirm_password_mismatch), Toast.LENGTH_SHORT).show();
        } else if (session.isWeakPassword(session.loginPassword) && !warningAccepted) {
            showSecurityWarning();
        } else {
            ((AiWizardLightMainActivity) getActivity()).clickNextButton(null);
        }
    }

    /**
     * Shows the weak-password dialog with the summary and hint joined by a newline. OK accepts the
     * password, while Cancel only closes the dialog and leaves warningAccepted false.
     */
    private void showSecurityWarning() {
        String title = getString(R.string.wizard_password_strength_warning_title);
        String message = getString(R.string.wizard_password_strength_warning_summary) + "\n"
                + getString(R.string.wizard_password_strength_warning_hint);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Set before resubmitting so the weakness check is skipped on this pass. All other
                // checks still run again against the current field text.
                warningAccepted = true;
                submitCredentials();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_credentials, container, false);
        View headerView = rootView.findViewById(R.id.section_header);
        View accountInputView = rootView.findViewById(R.id.section_input_first);
        View passwordInputView = rootView.findViewById(R.id.section_input_second);
        View confirmInputView = rootView.findViewById(R.id.section_input_third);

        TextView headerTitle = (TextView) headerView.findViewById(R.id.listitem_text_title);
        TextView headerSubTitle = (TextView) headerView.findViewById(R.id.listitem_text_subtitle);
        headerTitle.setText(getString(R.string.wizard_lets_secure_it));
        // Replaces the phrase "wireless router" in the summary string with "range extender"; text
        // without that exact phrase is shown unchanged.
        headerSubTitle.setText(getString(R.string.wizard_secure_network_summary).replace("wireless router", "range extender"));

        QisController session = QisController.getInstance();
        TextView accountTextView = (TextView) accountInputView.findViewById(R.id.listitem_text_title);
        TextView accountSubTextView = (TextView) accountInputView.findViewById(R.id.listitem_text_subtitle);
        CustomLightEditText accountInputEditText = (CustomLightEditText) accountInputView.findViewById(R.id.listitem_input_edittext);
        accountTextView.setText(getString(R.string.wizard_user_name));
        accountSubTextView.setText("");
        // Each field is prefilled from the session, so values entered earlier, even rejected ones,
        // reappear when the view is recreated.
        accountInputEditText.setText(session.loginAccount);
        accountInputEditText.setHint(getString(R.string.wizard_new_username_hint));
        accountInputEditText.editText.setInputType(145);
        accountInput = accountInputEditText;

        TextView passwordTextView = (TextView) passwordInputView.findViewById(R.id.listitem_text_title);
        TextView passwordSubTextView = (TextView) passwordInputView.findViewById(R.id.listitem_text_subtitle);
        CustomLightEditText passwordInputEditText = (CustomLightEditText) passwordInputView.findViewById(R.id.listitem_input_edittext);
        passwordTextView.setText(getString(R.string.wizard_router_password));
        passwordSubTextView.setText("");
        // Both password fields are put in password mode through CustomLightEditText before their
        // text is set.
        passwordInputEditText.setPasswordEnabled(true);
        passwordInputEditText.setText(session.loginPassword);
        passwordInputEditText.setHint(getString(R.string.wizard_router_password_hint));
        passwordInput = passwordInputEditText;

        TextView confirmTextView = (TextView) confirmInputView.findViewById(R.id.listitem_text_title);
        TextView confirmSubTextView = (TextView) confirmInputView.findViewById(R.id.listitem_text_subtitle);
        CustomLightEditText confirmPasswordInputEditText = (CustomLightEditText) confirmInputView.findViewById(R.id.listitem_input_edittext);
        confirmTextView.setText(getString(R.string.wizard_confirm_password));
        confirmSubTextView.setText("");
        confirmPasswordInputEditText.setPasswordEnabled(true);
        confirmPasswordInputEditText.setText(session.loginNewPassword);
        confirmPasswordInputEditText.setHint(getString(R.string.wizard_confirm_password_hint));
        confirmInput = confirmPasswordInputEditText;
        // Pressing the keyboard's submit action on the last field behaves like the Next button,
        // acceptance reset included.
        confirmPasswordInputEditText.setCallback(new CustomLightEditText.EditorActionCallback() {
            @Override
            public boolean onSubmit() {
                warningAccepted = false;
                submitCredentials();
                return true;
            }
        });

        Button nextButton = (Button) rootView.findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogWrapper.logDebug("AiWizard", "nextButton onClick");
                // Click feedback: the button jumps to 1.2 times its size, then animates back to 1
                // over 100 ms.
                view.setScaleX(1.2f);
                view.setScaleY(1.2f);
                view.animate().scaleX(1).scaleY(1).setDuration(100).start();
                warningAccepted = false;
                submitCredentials();
            }
        });

        // The root view takes focus first, so no input field starts focused. Whenever it gains
        // focus later, the listener hides the soft keyboard for its window.
        rootView.requestFocus();
        rootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        return rootView;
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
