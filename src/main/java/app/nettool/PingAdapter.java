package app.nettool;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Text rows of the static IP screen's list, one line each.
 */
public class PingAdapter extends ArrayAdapter<String> {

    public PingAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }
}
