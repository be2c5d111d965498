package shape;

import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.EdgeTreatment;

/**
 * Makes the corner and edge treatments of a {@link ShapeAppearanceModel}. Each call returns a new
 * treatment that carries no size.
 */
final class ShapeTreatments {

  private ShapeTreatments() {}

  /** The default corner: rounded. */
  static CornerTreatment createCornerTreatment() {
    return new RoundedCornerTreatment();
  }

  /** A cut corner for {@link CornerFamily#CUT}; rounded for ROUNDED and any other value. */
  static CornerTreatment createCornerTreatment(int cornerFamily) {
    if (cornerFamily == CornerFamily.CUT) {
      return new CutCornerTreatment();
    }
    return createCornerTreatment();
  }

  /** The default edge: a straight line, exactly {@link EdgeTreatment}. */
  static EdgeTreatment createEdgeTreatment() {
    return new EdgeTreatment();
  }
}
