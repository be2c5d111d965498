package shape;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import drawing.CanvasHelper;

/**
 * Provides clipping behavior for shape-aware Views.
 */
public abstract class ShapeClipper {

    /**
     * API 33 and later get the outline-based clipper; older versions get the legacy one.
     */
    public static ShapeClipper create(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new ClipOutlineShapeClipper(view);
        }
        return new LegacyShapeClipper(view);
    }

    /**
     * Reused for every recalculation. When bounds are inverted or the model is null, the previous
     * path stays as it was.
     */
    final Path clipPath = new Path();

    boolean clipEnabled = false;
    boolean shadowEnabled = false;
    RectF bounds = new RectF();
    ShapeAppearanceModel shapeAppearanceModel;


    /**
     * Subclasses should implement this method to control when clipping is needed.
     */
    abstract boolean needsClipping();

    /**
     * Subclasses should implement this method to control syncing the state of the current
     * ShapeClipper and the View it provides clips for.
     */
    abstract void invalidateView(View view);

    private boolean hasValidBounds() {
        // Zero width or height still counts as valid; only inverted edges fail.
        return bounds.left <= bounds.right && bounds.top <= bounds.bottom;
    }

    private void refreshClipPath() {
        if (hasValidBounds() && shapeAppearanceModel != null) {
            ShapePathProvider.getInstance().calculatePath(
                    shapeAppearanceModel, 1f, bounds, clipPath);
        }
    }

    /**
     * Clips the {@link Canvas} to the clip path when clipping is needed and the path is not empty,
     * sandwiched between {@link Canvas#save}/{@link Canvas#restore} calls, and draws with
     * {@link CanvasHelper.DrawOperation#draw}. Otherwise the operation draws unclipped.
     *
     * @param canvas a canvas
     * @param drawer a drawer
     */
    public void clipAndDraw(Canvas canvas, CanvasHelper.DrawOperation drawer) {
        // A path never calculated is empty, so nothing is clipped until valid bounds and a model
        // are both set.
        if (!needsClipping() || clipPath.isEmpty()) {
            drawer.draw(canvas);
            return;
        }
        // save and restore keep the clip from applying to drawing after this call.
        canvas.save();
        canvas.clipPath(clipPath);
        drawer.draw(canvas);
        canvas.restore();
    }


    /**
     * Controls the bounds that should be used to clip the view.
     *
     * @param view   The view to clip.
     * @param bounds The bounds of the view to clip.
     */
    public void setBounds(View view, RectF bounds) {
        // The RectF is stored by reference, so changing it later affects the next path
        // recalculation.
        this.bounds = bounds;
        refreshClipPath();
        invalidateView(view);
    }

    /**
     * Controls the shape that should be used to clip the view.
     *
     * @param view                 The view to clip.
     * @param shapeAppearanceModel The shape model to be used to clip the view.
     */
    public void setShapeAppearanceModel(
            @NonNull View view, @Nullable ShapeAppearanceModel shapeAppearanceModel) {
        this.shapeAppearanceModel = shapeAppearanceModel;
        refreshClipPath();
        invalidateView(view);
    }

    /**
     * Whether or not the view's child contents should be clipped.
     *
     * @param view        The view to clip.
     * @param clipEnabled Whether or not the view's child contents should be clipped.
     */
    public void setClipEnabled(View view, boolean clipEnabled) {
        // Invalidates only on a change, unlike setShadowEnabled, which always invalidates.
        if (clipEnabled != this.clipEnabled) {
            this.clipEnabled = clipEnabled;
            invalidateView(view);
        }
    }

    /**
     * Whether or not the view should display a shadow.
     *
     * @param view          The view to clip.
     * @param shadowEnabled Whether or not the view should display a shadow.
     */
    public void setShadowEnabled(View view, boolean shadowEnabled) {
        this.shadowEnabled = shadowEnabled;
        invalidateView(view);
    }
}
