/*
 * Plain holder of three text views and a button, with package-private fields set by its user.
 */
package com.teltario.network;

import android.widget.Button;
import android.widget.TextView;

class InfoViewHolder {
	
	TextView ssidView      = null;
	TextView vendorView    = null;
	TextView bssidView     = null;
	Button   actionButton = null;
}
