/*
 * Holds one fixed layout resource id, assigned once at class load.
 */
package layout;

public abstract class LayoutRes {
    public static final int layoutResId;

    static {
        layoutResId = 2130903195;
    }
}
