package shape;

import android.view.View;

/**
 * Before API 33 an outline clips only to rectangles, round rectangles and circles, so this clipper
 * clips the canvas in clipAndDraw while clipping is enabled. The view keeps its own outline and
 * shadow.
 */
class LegacyShapeClipper extends ShapeClipper {

    LegacyShapeClipper(View view) {
    }

    @Override
    boolean needsClipping() {
        return clipEnabled;
    }

    @Override
    void invalidateView(View view) {
        view.invalidate();
    }
}
