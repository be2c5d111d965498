/*
 * View holder caching five text views of one list row for reuse.
 */
package app.nettool;

import android.widget.TextView;

class ResultViewHolder
{
	TextView titleText;
	TextView valueText;

	TextView detailText;
	TextView statusText;
	TextView extraText;
}
