/*
 * Shows the result of the router's network check and lets the user continue the wizard from it.
 * When the view is built, it reads the shared QisController singleton and fills in the router's
 * product id, the router picture and a text for the detected WAN type and status. The confirm
 * button copies the detected WAN type into the session, turns manual setup off and asks the
 * hosting AiWizardLightMainActivity to move to the next step. A second, manual-setup button is
 * wired the same way but left invisible.
 */
package app.wizard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valvibex.aiwizard.AiWizardLightMainActivity;
import com.valvibex.aiwizard.R;

import app.extender.QisController;

/**
 * This fragment is shown for NetworkStatus step.
 */
public class NetworkStatusFragment extends Fragment
{

    /**
     * Set in onCreateView and read later by both click listeners, so those listeners see the same
     * shared controller state.
     */
    QisController appState = null;

    /**
     * Puts the step number into the arguments bundle under "section_number"; Android keeps
     * fragment arguments when it re-creates the fragment.
     */
    public static NetworkStatusFragment newInstance(int sectionNumber) {
        NetworkStatusFragment fragment = new NetworkStatusFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android needs a public no-argument constructor to re-create the fragment after a
     * configuration change or process restart.
     */
    public NetworkStatusFragment() {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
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

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework would not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.wizard_light_networkstatus, container, false);

        ViewGroup row1 = (ViewGroup)rootView.findViewById(R.id.listViewRowNode1);
        ViewGroup row2 = (ViewGroup)rootView.findViewById(R.id.listViewRowNode2);
        ViewGroup row3 = (ViewGroup)rootView.findViewById(R.id.listViewRowNode3);
        ViewGroup row4 = (ViewGroup)rootView.findViewById(R.id.listViewRowNode4);

        appState = QisController.getInstance();

        TextView title1 = (TextView)row1.findViewById(R.id.email);
        TextView description1 = (TextView)row1.findViewById(R.id.description);

        TextView title2 = (TextView)row2.findViewById(R.id.email);
        TextView description2 = (TextView)row2.findViewById(R.id.description);
        ImageView image2 = (ImageView)row2.findViewById(R.id.imageView1);

        title2.setText(appState.routerProductId);

        Bitmap routerImage = appState.routerImage;
        // Falls back to the bundled default router drawable when the controller holds no
        // downloaded image.
        if (routerImage != null) image2.setImageBitmap(routerImage);
        else image2.setImageResource(R.drawable.aiwizard_img_router_default);

        String wanType = "";
        // Shows the value once when type and status match, ignoring case. For example, "DHCP" and
        // "dhcp" give "DHCP", while "DHCP" and "Ethernet No Plug" give "DHCP, Ethernet No Plug".
        if (appState.wanTypeDetected.equalsIgnoreCase(appState.wanStatusDetected) == true) wanType = appState.wanTypeDetected;
        else wanType = appState.wanTypeDetected+", "+appState.wanStatusDetected;
        // Only these two English status phrases are swapped for localized strings. Any other text
        // from the controller is shown as it is.
        wanType = wanType.replace("IP Conflict", getString(R.string.aiwizard_wan_statusnode_ipconflict));
        wanType = wanType.replace("Ethernet No Plug", getString(R.string.aiwizard_wan_statusnode_ethernet_noplug));
        description2.setText(wanType);

        Button button = (Button)row3.findViewById(R.id.button1);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copying the detected type into wanType is what the next step reads as the chosen
                // connection type. manualSetup is cleared in case an earlier choice had set it.
                appState.wanType = appState.wanTypeDetected;
                appState.manualSetup = false;

                ((AiWizardLightMainActivity)getActivity()).clickNextButton(view);
            }
        });

        Button manualSetupButton = (Button)row4.findViewById(R.id.button1);

        manualSetupButton.setText("Manual Setup");
        manualSetupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appState.manualSetup = true;

                ((AiWizardLightMainActivity)getActivity()).clickNextButton(view);
            }
        });
        // INVISIBLE hides the button and stops it from taking clicks, but it still keeps its space
        // in the layout, unlike GONE.
        manualSetupButton.setVisibility(View.INVISIBLE);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
