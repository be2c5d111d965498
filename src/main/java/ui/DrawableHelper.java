package ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Loads a drawable resource, falling back to a default one when the first cannot be had.
 */
public abstract class DrawableHelper {
    public static Drawable load(Context context, int resId, int defaultResId) {
        Drawable drawable = null;
        try {
            drawable = AppCompatResources.getDrawable(context, resId);
        } catch (Resources.NotFoundException e) {
            drawable = null;
        }
        if (drawable == null) {
            drawable = AppCompatResources.getDrawable(context, defaultResId);
        }
        return drawable;
    }
}
