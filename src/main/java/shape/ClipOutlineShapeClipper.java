package shape;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Clips through the view's outline, which can take any path from API 33 on, so the canvas itself
 * is never clipped. The outline casts the view's shadow only while shadows are enabled.
 */
class ClipOutlineShapeClipper extends ShapeClipper {

    ClipOutlineShapeClipper(View view) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // An empty path leaves the outline empty: nothing is clipped and no shadow is cast.
                if (!clipPath.isEmpty()) {
                    outline.setPath(clipPath);
                    outline.setAlpha(shadowEnabled ? 1f : 0f);
                }
            }
        });
    }

    @Override
    boolean needsClipping() {
        return false;
    }

    @Override
    void invalidateView(View view) {
        view.setClipToOutline(clipEnabled);
        view.invalidateOutline();
    }
}
