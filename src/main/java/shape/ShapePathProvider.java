package shape;

import android.graphics.Path;
import android.graphics.RectF;

import com.google.android.material.shape.ShapeAppearancePathProvider;

/**
 * Calculates the outline path of a {@link ShapeAppearanceModel}. The corners and edges are drawn by
 * Material's path provider, which is handed a Material model with the same treatments and sizes.
 */
final class ShapePathProvider {

  private static final ShapePathProvider INSTANCE = new ShapePathProvider();

  private ShapePathProvider() {}

  static ShapePathProvider getInstance() {
    return INSTANCE;
  }

  /**
   * Replaces the contents of {@code path} with the outline of {@code model} in {@code bounds}.
   * interpolation scales the corners, 1 being their full size.
   */
  void calculatePath(ShapeAppearanceModel model, float interpolation, RectF bounds, Path path) {
    com.google.android.material.shape.ShapeAppearanceModel shape =
        com.google.android.material.shape.ShapeAppearanceModel.builder()
            .setTopLeftCorner(model.getTopLeftCorner())
            .setTopRightCorner(model.getTopRightCorner())
            .setBottomRightCorner(model.getBottomRightCorner())
            .setBottomLeftCorner(model.getBottomLeftCorner())
            .setTopLeftCornerSize(model.getTopLeftCornerSize())
            .setTopRightCornerSize(model.getTopRightCornerSize())
            .setBottomRightCornerSize(model.getBottomRightCornerSize())
            .setBottomLeftCornerSize(model.getBottomLeftCornerSize())
            .setTopEdge(model.getTopEdge())
            .setRightEdge(model.getRightEdge())
            .setBottomEdge(model.getBottomEdge())
            .setLeftEdge(model.getLeftEdge())
            .build();
    ShapeAppearancePathProvider.getInstance().calculatePath(shape, interpolation, bounds, path);
  }
}
