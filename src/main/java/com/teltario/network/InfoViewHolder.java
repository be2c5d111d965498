package com.teltario.network;

import android.widget.Button;
import android.widget.TextView;

/**
 * Plain holder for one row's views. All fields start null.
 */
class InfoViewHolder {
	
	TextView titleView     = null;
	TextView detailView    = null;
	TextView subtitleView  = null;
	Button   actionButton = null;
}
