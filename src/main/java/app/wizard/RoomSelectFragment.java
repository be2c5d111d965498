/*
 * Lets the user name the room where the device stands, then moves the wizard on. A fixed list of
 * room names is loaded into an inner BaseAdapter that draws the rows and also handles clicks on
 * them. Tapping a room stores its value in the shared QisController session as papWireless and
 * calls the hosting AiWizardLightMainActivity's clickNextButton. The "Other" row opens a dialog
 * for a typed name, which takes the same path once the text has been stripped of spaces. When the
 * fragment stops, the action bar title is cleared.
 */
package app.wizard;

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
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valvibex.aiwizard.AiWizardLightMainActivity;
import com.valvibex.aiwizard.R;

import app.extender.LogWrapper;
import app.extender.QisController;

import java.util.ArrayList;

/**
 * This fragment is shown for RoomSelect step.
 */
public class RoomSelectFragment extends Fragment
{

    /**
     * Filled from the singleton in onCreateView. The adapter and the dialog each fetch the
     * singleton again on their own.
     */
    QisController appState = null;

    /**
     * Built fresh in every onCreateView call, so the room list is loaded again each time the view
     * is re-created.
     */
    RoomListAdapter adapter = null;
    ListView listView = null;

    public static RoomSelectFragment newInstance(int sectionNumber) {
        RoomSelectFragment fragment = new RoomSelectFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public RoomSelectFragment() {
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
        // Returns early when the fragment is no longer attached, because getActivity then gives
        // null and the cast result could not be used.
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity)getActivity();
        if (activity == null) return;
        activity.getSupportActionBar().setTitle("");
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
        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.wizard_light_roomselect, container, false);

        ViewGroup header = (ViewGroup)rootView.findViewById(R.id.listViewRowNode1);
        TextView titleText = (TextView)header.findViewById(R.id.email);
        TextView subtitleText = (TextView)header.findViewById(R.id.description);
        // The header row reuses the generic row layout: its "email" view holds the title and its
        // "description" view is emptied.
        titleText.setText(R.string.aiwizard_label_select_room);
        subtitleText.setText("");

        appState = QisController.getInstance();

        // populateRooms must run before the adapter is handed to the list, so the first draw
        // already shows the full room list.
        this.adapter = new RoomListAdapter(getActivity());
        adapter.populateRooms();

        this.listView = (ListView) rootView.findViewById(R.id.listView1);
        listView.setAdapter(this.adapter);
        // The same adapter object handles clicks, so onItemClick reads the same parallel lists
        // that getView used to draw the rows.
        listView.setOnItemClickListener(this.adapter);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Draws a generic wizard row list from three parallel lists and reacts to taps on those rows.
     * The type string of each row picks the layout it is drawn with and what a tap does. The lists
     * are public, so outside code can change them too, and it must call notifyDataSetChanged
     * afterwards.
     */
    public class RoomListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        /**
         * labels, values and types are read by the same position, so all three must always have
         * the same length. labels is the text shown, values goes into the row's tag and the
         * session, and types picks the row layout.
         */
        public ArrayList<String> labels = new ArrayList<>();
        public ArrayList<String> values = new ArrayList<>();
        public ArrayList<String> types = new ArrayList<>();
        private Context context;
        private LayoutInflater inflater;

        public RoomListAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public String getItem(int position) {
            // Returns the shown label, not the value that gets stored when the row is tapped.
            return labels.get(position);
        }

        public void populateRooms() {
            // Clearing all three lists first keeps them the same length and stops rooms from
            // appearing twice if this is called again.
            this.labels.clear();
            this.values.clear();
            this.types.clear();
            this.labels.add("Living Room");
            this.values.add("LivingRoom");
            this.types.add("Type1");
            this.labels.add("Dining Room");
            this.values.add("DiningRoom");
            this.types.add("Type1");
            this.labels.add("Bedroom");
            this.values.add("Bedroom");
            this.types.add("Type1");
            this.labels.add("Office");
            this.values.add("Office");
            this.types.add("Type1");
            this.labels.add("Aisle");
            this.values.add("Aisle");
            this.types.add("Type1");
            this.labels.add("Stairwell");
            this.values.add("Stairwell");
            this.types.add("Type1");
            this.labels.add("Hall");
            this.values.add("Hall");
            this.types.add("Type1");
            this.labels.add("Kitchen");
            this.values.add("Kitchen");
            this.types.add("Type1");
            this.labels.add("Attic");
            this.values.add("Attic");
            this.types.add("Type1");
            this.labels.add("Basement");
            this.values.add("Basement");
            this.types.add("Type1");
            this.labels.add("Yard");
            this.values.add("Yard");
            this.types.add("Type1");
            this.labels.add("Garage");
            this.values.add("Garage");
            this.types.add("Type1");
            // Value "Other" is not stored directly. onItemClick sees it and opens the custom room
            // dialog instead.
            this.labels.add("Other");
            this.values.add("Other");
            this.types.add("Type1");
            // Tells the ListView to ask for the count and the rows again, so the new entries are
            // drawn.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The row count comes from labels alone, which is why values and types must be at
            // least as long.
            return labels.size();
        }

        @Override
        public long getItemId(int position) {
            // onItemClick turns this id back into an index into the lists, so it must stay equal
            // to the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call and convertView is never reused, so no
            // bound value or listener carries over from a scrolled-away row.
            View rowView = null;
            int layoutId = 0;

            // Every entry in types must match one of the names below, ignoring case; otherwise rowView
            // stays null and the lookup after the chain fails.
            if (this.types.get(position).equalsIgnoreCase("Section")) {
                layoutId = R.layout.wizard_light_aiwizard_listviewrow_section;
                rowView = inflater.inflate(layoutId, parent, false);
            } else if (this.types.get(position).equalsIgnoreCase("Type1")) {
                layoutId = R.layout.wizard_light_aiwizard_listviewrow_type1;
                rowView = inflater.inflate(layoutId, parent, false);
            } else if (this.types.get(position).equalsIgnoreCase("Type2")) {
                layoutId = R.layout.wizard_light_aiwizard_listviewrow_type2;
                rowView = inflater.inflate(layoutId, parent, false);
            } else if (this.types.get(position).equalsIgnoreCase("Type3")) {
                layoutId = R.layout.wizard_light_aiwizard_listviewrow_type3;
                rowView = inflater.inflate(layoutId, parent, false);
            } else if (this.types.get(position).equalsIgnoreCase("Switch")) {
                layoutId = R.layout.wizard_light_aiwizard_listviewrow_switch;
                rowView = inflater.inflate(layoutId, parent, false);
            } else if (this.types.get(position).equalsIgnoreCase("Input1")) {
                layoutId = R.layout.wizard_light_aiwizard_listviewrow_input1;
                rowView = inflater.inflate(layoutId, parent, false);
            } else if (this.types.get(position).equalsIgnoreCase("Input2")) {
                layoutId = R.layout.wizard_light_aiwizard_listviewrow_input2;
                rowView = inflater.inflate(layoutId, parent, false);
            } else if (this.types.get(position).equalsIgnoreCase("Selection")) {
                layoutId = R.layout.wizard_light_aiwizard_listviewrow_selection;
                rowView = inflater.inflate(layoutId, parent, false);
            } else if (this.types.get(position).equalsIgnoreCase("Image")) {
                layoutId = R.layout.wizard_light_aiwizard_listviewrow_img;
                rowView = inflater.inflate(layoutId, parent, false);
            } else if (this.types.get(position).equalsIgnoreCase("Progress1")) {
                layoutId = R.layout.wizard_light_aiwizard_listviewrow_progress1;
                rowView = inflater.inflate(layoutId, parent, false);
            } else if (this.types.get(position).equalsIgnoreCase("Progress2")) {
                layoutId = R.layout.wizard_light_aiwizard_listviewrow_progress2;
                rowView = inflater.inflate(layoutId, parent, false);
            } else if (this.types.get(position).equalsIgnoreCase("Button1")) {
                layoutId = R.layout.wizard_light_aiwizard_listviewrow_button1;
                rowView = inflater.inflate(layoutId, parent, false);
            } else if (this.types.get(position).equalsIgnoreCase("Button2")) {
                layoutId = R.layout.wizard_light_aiwizard_listviewrow_button2;
                rowView = inflater.inflate(layoutId, parent, false);
            } else if (this.types.get(position).equalsIgnoreCase("Title1")) {
                layoutId = R.layout.wizard_light_aiwizard_listviewrow_title1;
                rowView = inflater.inflate(layoutId, parent, false);
            } else if (this.types.get(position).equalsIgnoreCase("Title2")) {
                layoutId = R.layout.wizard_light_aiwizard_listviewrow_title2;
                rowView = inflater.inflate(layoutId, parent, false);
            } else if (this.types.get(position).equalsIgnoreCase("Title3")) {
                layoutId = R.layout.wizard_light_aiwizard_listviewrow_title3;
                rowView = inflater.inflate(layoutId, parent, false);
            } else if (this.types.get(position).equalsIgnoreCase("Step")) {
                layoutId = R.layout.wizard_light_aiwizard_listviewrow_step;
                rowView = inflater.inflate(layoutId, parent, false);
            }

            // Every row layout must contain a TextView with id "email", because each row type gets
            // its label through it.
            TextView labelText = (TextView)rowView.findViewById(R.id.email);
            labelText.setText(this.labels.get(position));
            if (this.types.get(position).equalsIgnoreCase("Section")) {
            } else if (this.types.get(position).equalsIgnoreCase("Type1")) {
                TextView valueText = (TextView)rowView.findViewById(R.id.description);
                valueText.setText(this.values.get(position));
                // Type1 rows still store the value in the hidden description view, but only the
                // label is visible. Every room row is Type1.
                valueText.setVisibility(View.GONE);
            } else if (this.types.get(position).equalsIgnoreCase("Type2")) {
                TextView valueText = (TextView)rowView.findViewById(R.id.description);
                valueText.setText(this.values.get(position));
            } else if (this.types.get(position).equalsIgnoreCase("Type3")) {
                TextView valueText = (TextView)rowView.findViewById(R.id.description);
                valueText.setText(this.values.get(position));
            } else if (this.types.get(position).equalsIgnoreCase("Switch")) {
                Switch switchView = (Switch)rowView.findViewById(R.id.switch1);
                // The switch is on only when the value is "ON", ignoring case. Any other value,
                // including "on " with a space, leaves it off.
                if (this.values.get(position).equalsIgnoreCase("ON") == true) switchView.setChecked(true);
                else switchView.setChecked(false);
            } else if (this.types.get(position).equalsIgnoreCase("Input1")) {
                TextView valueText = (TextView)rowView.findViewById(R.id.description);
                valueText.setText(this.values.get(position));
            } else if (this.types.get(position).equalsIgnoreCase("Input2")) {
                TextView valueText = (TextView)rowView.findViewById(R.id.description);
                valueText.setText(this.values.get(position));
            } else if (this.types.get(position).equalsIgnoreCase("Selection")) {
                TextView valueText = (TextView)rowView.findViewById(R.id.description);
                valueText.setText(this.values.get(position));
            } else if (this.types.get(position).equalsIgnoreCase("Image")) {
            } else if (this.types.get(position).equalsIgnoreCase("Progress1")) {
                WebView webView = (WebView)rowView.findViewById(R.id.webview1);
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setHorizontalScrollBarEnabled(false);
                webView.setVerticalScrollBarEnabled(false);
                // A transparent WebView without scroll bars plays the bundled loading HTML page as
                // an animated indicator.
                webView.loadUrl("file:///android_asset/aiwizard_gif_loading.html");
            } else if (this.types.get(position).equalsIgnoreCase("Progress2")) {
                WebView webView = (WebView)rowView.findViewById(R.id.webview1);
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setHorizontalScrollBarEnabled(false);
                webView.setVerticalScrollBarEnabled(false);
                webView.loadUrl("file:///android_asset/aiwizard_gif_loading.html");
            } else if (this.types.get(position).equalsIgnoreCase("Button1")) {
                Button button = (Button)rowView.findViewById(R.id.button1);
                button.setText(this.values.get(position));
                // Button1 rows get their text from the value but stay hidden.
                button.setVisibility(View.GONE);
            } else if (this.types.get(position).equalsIgnoreCase("Button2")) {
                Button button = (Button)rowView.findViewById(R.id.button1);
                button.setText(this.values.get(position));
            } else if (this.types.get(position).equalsIgnoreCase("Title1")) {
                TextView valueText = (TextView)rowView.findViewById(R.id.description);
                valueText.setText(this.values.get(position));
            } else if (this.types.get(position).equalsIgnoreCase("Title2")) {
                TextView valueText = (TextView)rowView.findViewById(R.id.description);
                valueText.setText(this.values.get(position));
            } else if (this.types.get(position).equalsIgnoreCase("Title3")) {
                TextView valueText = (TextView)rowView.findViewById(R.id.description);
                valueText.setText(this.values.get(position));
            } else if (this.types.get(position).equalsIgnoreCase("Step")) {
                TextView valueText = (TextView)rowView.findViewById(R.id.description);
                valueText.setText(this.values.get(position));

                ImageView stepImage = (ImageView)rowView.findViewById(R.id.imageView1);
                // The step picture is chosen by comparing the label with the localized step names.
                // A label that matches none of the three keeps the image set in the layout.
                if (this.labels.get(position).equalsIgnoreCase(getString(R.string.aiwizard_navi_step_system) ) == true) stepImage.setImageResource(R.drawable.aiwizard_navi_step_01);
                else if (this.labels.get(position).equalsIgnoreCase(getString(R.string.aiwizard_navi_step_select) ) == true) stepImage.setImageResource(R.drawable.aiwizard_navi_step_02);
                else if (this.labels.get(position).equalsIgnoreCase(getString(R.string.aiwizard_navi_step_apply) ) == true) stepImage.setImageResource(R.drawable.aiwizard_navi_step_03);
            }

            // The tag carries the value to onItemClick. For example, the "Living Room" row is
            // tagged "LivingRoom", and that string is what gets stored.
            rowView.setTag(this.values.get(position));
            return rowView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View clickedView, int index, long id) {
            // Logs the tapped row's tag, index and id, which helps to check that the id matches
            // the index.
            LogWrapper.logDebug("DemoAiWizard", "onItemClick "+clickedView.getTag()+" "+index+" "+id);
            // Relies on getItemId returning the position, so the narrowing cast from long to int
            // cannot lose digits for a list this short.
            int position = (int) id;

            if (this.types.get(position).equalsIgnoreCase("Section")) {
            } else if (this.types.get(position).equalsIgnoreCase("Type1")) {
                // String.valueOf turns the tag into text; getView has set a tag on every row
                // before any tap can happen.
                String config = String.valueOf(clickedView.getTag());

                // The dialog starts with an empty name field. Returning here without moving on
                // keeps the user on this step until the dialog is confirmed.
                if (config.equalsIgnoreCase("Other")) showCustomRoomDialog("");
                else {
                    QisController session = QisController.getInstance();
                    // Writes the chosen room value into the shared session under papWireless
                    // before moving to the next step, so that step can read it.
                    session.papWireless = config;

                    ((AiWizardLightMainActivity)getActivity()).clickNextButton(null);
                }
            } else if (this.types.get(position).equalsIgnoreCase("Type2")) {
            } else if (this.types.get(position).equalsIgnoreCase("Type3")) {
            } else if (this.types.get(position).equalsIgnoreCase("Switch")) {
            } else if (this.types.get(position).equalsIgnoreCase("Input1")) {
            } else if (this.types.get(position).equalsIgnoreCase("Input2")) {
            } else if (this.types.get(position).equalsIgnoreCase("Selection")) {
            } else if (this.types.get(position).equalsIgnoreCase("Image")) {
            } else if (this.types.get(position).equalsIgnoreCase("Progress1")) {
            } else if (this.types.get(position).equalsIgnoreCase("Progress2")) {
            } else if (this.types.get(position).equalsIgnoreCase("Button1")) {
            } else if (this.types.get(position).equalsIgnoreCase("Button2")) {
            } else if (this.types.get(position).equalsIgnoreCase("Title1")) {
            } else if (this.types.get(position).equalsIgnoreCase("Title2")) {
            } else if (this.types.get(position).equalsIgnoreCase("Title3")) {
            } else if (this.types.get(position).equalsIgnoreCase("Step")) {
            }
        }
    }

    /**
     * Opens a dialog for a typed room name, with the field filled from config. Confirming with a
     * non-empty name stores it and moves on; cancelling or an empty name only closes the dialog.
     */
    public void showCustomRoomDialog(String config) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.aiwizard_title_custom_room_dialog);
        // Back or a tap outside closes the dialog without changing the session.
        builder.setCancelable(true);

        View dialogView = View.inflate(getActivity(), R.layout.wizard_light_aiwizard_dialog_custom_room, null);
        builder.setView(dialogView);
        final EditText roomNameText = (EditText)dialogView.findViewById(R.id.editText);
        // Focus goes to the field so the user can start typing at once.
        roomNameText.setText(config);
        roomNameText.requestFocus();

        // A listener must be given here, or the builder creates no positive button, and getButton
        // would return null below.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Do nothing here because we override this button later to change the close behaviour.
            }
        });

        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Do nothing here because we override this button later to change the close behaviour.
            }
        });

        final AlertDialog dialog = builder.create();
        // The dialog's buttons exist only after show(), so the calls that style them and replace
        // the click handling must come after this.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.GRAY);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.GRAY);
        // Replacing the button's own View listener skips the dialog's automatic dismiss, so the
        // dialog closes only where dismiss is called below. The neutral button keeps its default
        // handling and still closes the dialog on tap.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QisController session = QisController.getInstance();
                // All spaces are removed, not only leading and trailing ones. For example, "Guest
                // Room" becomes "GuestRoom", and "   " becomes an empty string.
                String config = roomNameText.getText().toString().replace(" ", "");
                // An empty name closes the dialog without writing to the session or moving on, so
                // papWireless keeps its earlier value.
                if (config.length() == 0) { dialog.dismiss(); }
                else {
                    // The typed name takes the same path as a tapped room: it is stored in
                    // papWireless, then the wizard moves to the next step.
                    session.papWireless = config;
                    dialog.dismiss();

                    ((AiWizardLightMainActivity)getActivity()).clickNextButton(null);
                }
            }
        });
    }

}
