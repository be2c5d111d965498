package app.nettool;

/**
 * The long cast drops any fraction, so 1500.9 is formatted as 1500.
 */
public class MillisFormatter implements q0.g_2 {
    @Override
    public String a(float value, p0.j_2 axis, int entryCount, w0.g_2 viewPortHandler) {
        return util.TimeFormat.formatMillis((long) value);
    }
}
