/*
 * Chart value formatter that truncates each plotted float to whole milliseconds and renders it
 * through the shared time formatter.
 */
package app.nettool;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class MillisFormatter implements IValueFormatter {
    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return util.TimeFormat.formatMillis((long) value);
    }
}
