/*
 * Runs WPS setup for a repeater picked from a grid of devices, then reports whether the target
 * BSSID shows up among the devices held by the shared ExtenderEngine. onCreate copies the engine's
 * device list once, registers a time listener and wires a ViewFlipper whose pages go from picker
 * to progress to result. Picking a device starts WPS on it, runs a 90 s progress bar and schedules
 * a discovery at 60 s. Meanwhile the listener recomputes wpsSuccess, which the bar's end handler
 * reads to choose the result icon and buttons. onDestroy detaches from the engine and stops the
 * bar.
 */
package com.teltario.aiextender;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.extender.RouterDevice;
import app.extender.ExtenderEngine;
import app.extender.ExtenderSession;
import app.extender.LogHelper;

import ui.DrawableHelper;

import java.util.Iterator;
import java.util.LinkedList;

public class WPSSetupActivity extends AppCompatActivity {
    private String bssid;
    private Button closeButton;
    /**
     * Snapshot of the engine's devices taken in onCreate. The grid and the click handler both
     * index into it, so a grid position is also a list index. It is not refreshed when the user
     * tries again.
     */
    private LinkedList devices;
    private View footerView;
    private ViewFlipper flipper;
    private Button actionButton;
    private String modelName;
    private ProgressBar progressBar;
    private ObjectAnimator progressAnimation;
    private ImageView resultIcon;
    private ImageView deviceIcon;
    private ExtenderEngine wpsManager;
    private final String logTag = "RPWPSSetup";
    /**
     * Written by the time listener and read when the progress bar ends and when the action button
     * is tapped. It stays false until a match is found.
     */
    boolean wpsSuccess = false;
    /**
     * Listener that the engine calls with a time value. Each call starts from false and sets
     * wpsSuccess only if some device in the engine's current list has a MAC equal to bssid,
     * ignoring case, so "AA:BB" matches "aa:bb". A device missing on a later call turns the result
     * back to false.
     */
    ExtenderEngine.TimeListener updateCallback = new ExtenderEngine.TimeListener() {
        @Override
        public boolean onTick(long currentTime) {
            LogHelper.logDebug("RPWPSSetup", "callback updateUI in wps");
            WPSSetupActivity.this.wpsSuccess = false;
            Iterator it = WPSSetupActivity.getWpsManager(WPSSetupActivity.this).devices.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                RouterDevice device = (RouterDevice) it.next();
                LogHelper.logDebug("RPWPSSetup", "model name : " + device.macAddress + " / ProductID:" + device.productId);
                if (WPSSetupActivity.getBssid(WPSSetupActivity.this).equalsIgnoreCase(device.macAddress)) {
                    LogHelper.logDebug("RPWPSSetup", "MAC address match!");
                    WPSSetupActivity.this.wpsSuccess = true;
                    break;
                }
            }
            LogHelper.logDebug("RPWPSSetup", "WPS setup success : " + WPSSetupActivity.this.wpsSuccess);
            return true;
        }
    };

    /**
     * Static accessors for the anonymous listeners. Each returns the field's current value, so
     * after onDestroy getWpsManager yields null, which the delayed runnable checks.
     */
    static ExtenderEngine getWpsManager(WPSSetupActivity activity) {
        return activity.wpsManager;
    }

    static String getBssid(WPSSetupActivity activity) {
        return activity.bssid;
    }

    static Button getCloseButton(WPSSetupActivity activity) {
        return activity.closeButton;
    }

    static View getFooterView(WPSSetupActivity activity) {
        return activity.footerView;
    }

    static ViewFlipper getFlipper(WPSSetupActivity activity) {
        return activity.flipper;
    }

    static LinkedList getDevices(WPSSetupActivity activity) {
        return activity.devices;
    }

    static Button getActionButton(WPSSetupActivity activity) {
        return activity.actionButton;
    }

    static ProgressBar getProgressBar(WPSSetupActivity activity) {
        return activity.progressBar;
    }

    static ImageView getResultIcon(WPSSetupActivity activity) {
        return activity.resultIcon;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wps_setup);
        Intent intent = getIntent();
        // Both extras are null when absent. bssid is compared against device MACs on every
        // listener call.
        this.bssid = intent.getStringExtra("BSSID");
        this.modelName = intent.getStringExtra("modelName");
        this.wpsManager = ExtenderEngine.getInstance();
        // The engine keeps this listener until onDestroy sets it to null.
        this.wpsManager.setTimeListener(this.updateCallback);
        this.devices = new LinkedList();
        // Copies the elements, not the list, so later changes to the engine's list don't shift
        // grid positions.
        for (int i = 0; i < this.wpsManager.devices.size(); i++) {
            this.devices.offer(this.wpsManager.devices.get(i));
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        if (toolbar != null) {
            toolbar.setTitle("Setup new repeater!");
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.back_selector);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WPSSetupActivity.this.finish();
                }
            });
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        }
        this.flipper = (ViewFlipper) findViewById(R.id.wpsSetupFlipper);
        this.flipper.setInAnimation(this, R.anim.slide_left_in);
        this.flipper.setOutAnimation(this, R.anim.slide_left_out);
        this.progressBar = (ProgressBar) findViewById(R.id.progressWpsSetup);
        ((Button) findViewById(R.id.btnManual)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advances the flipper one page without starting WPS.
                WPSSetupActivity.getFlipper(WPSSetupActivity.this).showNext();
            }
        });
        GridView deviceList = (GridView) findViewById(R.id.deviceList);
        deviceList.setAdapter(new ModelGridAdapter());
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A tap starts WPS on the device at that position, in its own thread with a fresh
            // session, then moves to the progress page.
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                ((RouterDevice) WPSSetupActivity.getDevices(WPSSetupActivity.this).get(position)).startWpsInThread(new ExtenderSession());
                WPSSetupActivity.getFlipper(WPSSetupActivity.this).showNext();
                // Reset to 0 so that a retry starts the bar from empty.
                WPSSetupActivity.getProgressBar(WPSSetupActivity.this).setProgress(0);
                // Animates the bar's progress property from 0 to 100. The reference is kept so
                // that onDestroy can cancel it.
                ObjectAnimator animation = WPSSetupActivity.this.progressAnimation = ObjectAnimator.ofInt(WPSSetupActivity.getProgressBar(WPSSetupActivity.this), "progress", 0, 100);
                animation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Moves from the progress page to the result page. The icon and button
                        // text follow wpsSuccess as it stands at this moment.
                        WPSSetupActivity.getFlipper(WPSSetupActivity.this).showNext();
                        WPSSetupActivity.getResultIcon(WPSSetupActivity.this).setImageResource(WPSSetupActivity.this.wpsSuccess ? R.drawable.asus_trans_success_icon : R.drawable.asus_trans_failure_icon);
                        WPSSetupActivity.getActionButton(WPSSetupActivity.this).setText(WPSSetupActivity.this.wpsSuccess ? "OK" : "Try again");
                        // The close button and footer appear only after a failure.
                        WPSSetupActivity.getCloseButton(WPSSetupActivity.this).setVisibility(!WPSSetupActivity.this.wpsSuccess ? View.VISIBLE : View.GONE);
                        WPSSetupActivity.getFooterView(WPSSetupActivity.this).setVisibility(!WPSSetupActivity.this.wpsSuccess ? View.VISIBLE : View.GONE);
                    }
                });
                // 90 000 ms, so the bar moves one percent every 0.9 s and the result page appears
                // about 90 s after the tap.
                animation.setDuration(90000L).start();
                // At 60 s, 30 s before the bar ends and the result is read, a discovery is started
                // on the engine with a new session.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogHelper.logDebug("RPWPSSetup", "updateUI");
                        ExtenderSession session = new ExtenderSession();
                        ExtenderEngine engine = WPSSetupActivity.getWpsManager(WPSSetupActivity.this);
                        // the activity may already be destroyed when this fires
                        if (engine != null) {
                            engine.discoverDevicesAsync(session);
                        }
                    }
                }, 60000L);
            }
        });
        this.footerView = findViewById(R.id.wARLibCloseLayout);
        this.deviceIcon = (ImageView) findViewById(R.id.deviceIcon);
        this.deviceIcon.setImageDrawable(DrawableHelper.load(this, R.drawable.asus_ic_defaultrouter, R.drawable.asus_ic_defaultrouter));
        this.resultIcon = (ImageView) findViewById(R.id.resultIcon);
        this.closeButton = (Button) findViewById(R.id.btnClose);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WPSSetupActivity.this.finish();
            }
        });
        this.actionButton = (Button) findViewById(R.id.btnReTry);
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After success the button closes the screen. After failure it returns to the
                // first page, which shows the same device snapshot again.
                if (WPSSetupActivity.this.wpsSuccess) {
                    WPSSetupActivity.this.finish();
                } else {
                    WPSSetupActivity.getFlipper(WPSSetupActivity.this).setDisplayedChild(0);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clearing the listener stops the shared engine from calling into this activity. Nulling
        // wpsManager makes the pending 60 s runnable skip discovery. A running progress bar is
        // cancelled without its end listener, which would update this screen's views.
        this.wpsManager.setTimeListener(null);
        this.wpsManager = null;
        if (this.progressAnimation != null) {
            this.progressAnimation.removeAllListeners();
            this.progressAnimation.cancel();
        }
        super.onDestroy();
    }

    /**
     * Holds a cell's icon and label views in the cell's tag, so recycled cells skip findViewById.
     */
    static class ModelViewHolder {
        ImageView icon;
        TextView label;
    }

    /**
     * Grid over the copied device list. Every cell shows the same default router icon with the
     * device's name as label.
     */
    class ModelGridAdapter extends BaseAdapter {
        /**
         * Inflates one cell without attaching it to the parent and stores its holder as the tag,
         * which getView depends on.
         */
        public View createView(ViewGroup parent) {
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gridcell_device, parent, false);
            ModelViewHolder holder = new ModelViewHolder();
            holder.icon = (ImageView) rowView.findViewById(R.id.imgIcon);
            holder.label = (TextView) rowView.findViewById(R.id.txtTitle);
            rowView.setTag(holder);
            return rowView;
        }

        @Override
        public int getCount() {
            return WPSSetupActivity.getDevices(WPSSetupActivity.this).size();
        }

        /**
         * Items and ids aren't exposed; the click listener reads devices by position straight from
         * the list.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when one is given, so only new cells are inflated and the holder
            // is read back from the tag.
            View view = convertView;
            if (view == null) {
                view = createView(parent);
            }
            ModelViewHolder holder = (ModelViewHolder) view.getTag();
            holder.icon.setImageDrawable(DrawableHelper.load(WPSSetupActivity.this, R.drawable.asus_ic_defaultrouter, R.drawable.asus_ic_defaultrouter));
            holder.label.setText(((RouterDevice) WPSSetupActivity.getDevices(WPSSetupActivity.this).get(position)).name);
            return view;
        }
    }
}
