package com.teltario.network;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 效能要求，ViewHolder 視需要比照上層物件結構進行調整。
 *
 */
 class ScanViewHolder {
    TextView ssidView;
    TextView bssidView;
    TextView vendorView;
    TextView levelView;
    TextView frequencyView;
    TextView channelView;
    /**
     * Each bound row shows exactly one of onIcon and offIcon, chosen by in24GHzBand.
     */
    ImageView onIcon;
    ImageView offIcon;
    ImageView lockIcon;

    LinearLayout rowLayout;
    /**
     * Its max is set to 100 once, when the row is inflated.
     */
    ProgressBar signalBar;
}
