package shape;

/**
 * A rounded corner, drawn by Material's treatment of the same name. The radius it carries is
 * readable here; -1 means it carries none and the model's corner size applies.
 */
public class RoundedCornerTreatment
    extends com.google.android.material.shape.RoundedCornerTreatment {
  float radius = -1;
}
