package shape;

/**
 * A cut corner, drawn by Material's treatment of the same name. The size it carries is readable
 * here; -1 means it carries none and the model's corner size applies.
 */
public class CutCornerTreatment extends com.google.android.material.shape.CutCornerTreatment {
  float size = -1;
}
