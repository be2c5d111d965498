/*
 * Describes a shape as four corners, each a treatment plus a size, and four edge treatments, and
 * builds such descriptions from code or from theme attributes. Models are made through the nested
 * Builder, which can start empty, start from an existing model via toBuilder, or be filled from a
 * shape-appearance style. A style's cornerFamily and cornerSize attributes are read per corner,
 * with fallback to the shared values. Methods that change corner sizes copy the model into a
 * Builder, change it and build a new model, leaving the original's fields as they were.
 * isRoundRect tells whether the result, at given bounds, is a plain rounded rectangle.
 */
package shape;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.annotation.StyleRes;

import com.google.android.material.R;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.RelativeCornerSize;

public class ShapeAppearanceModel {
  /**
   * A corner size of 0.5 relative to the bounds it is measured against, kept as a shared constant.
   */
  public static final CornerSize HALF_CORNER_SIZE = new RelativeCornerSize(0.5f);
  /**
   * Per-corner treatments and sizes plus the four edge treatments. The private constructor takes
   * them from a Builder, and Builder(source) reads them back by reference.
   */
  CornerTreatment topLeftCorner;
  CornerTreatment topRightCorner;
  CornerTreatment bottomRightCorner;
  CornerTreatment bottomLeftCorner;
  CornerSize topLeftCornerSize;
  CornerSize topRightCornerSize;
  CornerSize bottomRightCornerSize;
  CornerSize bottomLeftCornerSize;
  EdgeTreatment topEdge;
  EdgeTreatment rightEdge;
  EdgeTreatment bottomEdge;
  EdgeTreatment leftEdge;


  /**
   * Returns a fully configurable {@link Builder} for {@link ShapeAppearanceModel}s.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Passes 0 as the default corner size, so corners whose style sets no size get an absolute size
   * of 0 px; an overlay id of 0 means no overlay.
   */
  public static Builder builderFromStyle(
      Context context,
      @StyleRes int shapeAppearanceResId,
      @StyleRes int shapeAppearanceOverlayResId) {
    return builderFromStyle(context, shapeAppearanceResId, shapeAppearanceOverlayResId, 0);
  }

  /**
   * Wraps the integer pixel default in an AbsoluteCornerSize.
   */
  private static Builder builderFromStyle(
      Context context,
      @StyleRes int shapeAppearanceResId,
      @StyleRes int shapeAppearanceOverlayResId,
      int cornerSize) {
    return createBuilderFromStyle(
        context, shapeAppearanceResId, shapeAppearanceOverlayResId, new AbsoluteCornerSize(cornerSize));
  }

  /**
   * Reads the style once and resolves each corner through two fallback chains. The family goes
   * per-corner attribute, then cornerFamily, then ROUNDED; the size goes per-corner attribute,
   * then cornerSize, then defaultCornerSize. For example, cornerSize=8dp with
   * cornerSizeTopLeft=50% gives a relative 0.5 top-left corner and 8dp in pixels for the other
   * three.
   */
  private static Builder createBuilderFromStyle(
      Context context,
      @StyleRes int shapeAppearanceResId,
      @StyleRes int shapeAppearanceOverlayResId,
      CornerSize defaultCornerSize) {
    ContextThemeWrapper style = new ContextThemeWrapper(context, shapeAppearanceResId);
    if (shapeAppearanceOverlayResId != 0) {
      // The overlay wraps the base style, so any attribute it sets takes precedence over the base
      // value when read below.
      style = new ContextThemeWrapper(style, shapeAppearanceOverlayResId);
    }
    TypedArray a = style.obtainStyledAttributes(R.styleable.ShapeAppearance);
    try {
      int cornerFamily = a.getInt(R.styleable.ShapeAppearance_cornerFamily, CornerFamily.ROUNDED);
      int cornerFamilyTopLeft = a.getInt(R.styleable.ShapeAppearance_cornerFamilyTopLeft, cornerFamily);
      int cornerFamilyTopRight = a.getInt(R.styleable.ShapeAppearance_cornerFamilyTopRight, cornerFamily);
      int cornerFamilyBottomRight =
          a.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomRight, cornerFamily);
      int cornerFamilyBottomLeft = a.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomLeft, cornerFamily);
      CornerSize corner = readCornerSize(a, R.styleable.ShapeAppearance_cornerSize, defaultCornerSize);
      CornerSize cornerTopLeft =
          readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeTopLeft, corner);
      CornerSize cornerTopRight =
          readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeTopRight, corner);
      CornerSize cornerBottomRight =
          readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeBottomRight, corner);
      CornerSize cornerBottomLeft =
          readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeBottomLeft, corner);
      // Each family-and-size setter sets the treatment first and the size second, so the style's
      // size replaces any size carried by the new treatment.
      return new Builder()
          .setTopLeftCorner(cornerFamilyTopLeft, cornerTopLeft)
          .setTopRightCorner(cornerFamilyTopRight, cornerTopRight)
          .setBottomRightCorner(cornerFamilyBottomRight, cornerBottomRight)
          .setBottomLeftCorner(cornerFamilyBottomLeft, cornerBottomLeft);
    } finally {
      // Runs in finally so the TypedArray is returned even if a read throws.
      a.recycle();
    }
  }

  /**
   * @param context The context to read attributes from.
   * @param attrs The attributes to read the shape appearance style from.
   * @param defStyleAttr The default style attribute to read from the theme.
   * @param defStyleRes The default style resource to read from when other style sources are not
   *                    defined.
   * @return The shape appearance builder initialized by the style set in {@code attrs}.
   */
  public static Builder builderFromAttributes(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    // Uses 0 px as the fallback corner size.
    return builderFromAttributes(context, attrs, defStyleAttr, defStyleRes, 0);
  }

  public static Builder builderFromAttributes(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes, int cornerSize) {
    return createBuilderFromAttributes(context, attrs, defStyleAttr, defStyleRes,
        new AbsoluteCornerSize(cornerSize));
  }

  /**
   * Reads only the two style resource ids from the view attributes, each 0 when absent. The
   * TypedArray is recycled before the style is read, since only those ints are needed.
   */
  public static Builder createBuilderFromAttributes(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes,
      CornerSize defaultCornerSize) {
    TypedArray a =
        context.obtainStyledAttributes(
            attrs, R.styleable.MaterialShape, defStyleAttr, defStyleRes);

    int shapeAppearanceResId =
        a.getResourceId(R.styleable.MaterialShape_shapeAppearance, 0);

    int shapeAppearanceOverlayResId = a.getResourceId(R.styleable.MaterialShape_shapeAppearanceOverlay, 0);
    a.recycle();
    return createBuilderFromStyle(
        context, shapeAppearanceResId, shapeAppearanceOverlayResId, defaultCornerSize);
  }

  private static CornerSize readCornerSize(
      TypedArray a, int index, CornerSize defaultValue) {
    // peekValue gives null when the attribute is not set, which selects the fallback.
    TypedValue value = a.peekValue(index);
    if (value == null) {
      return defaultValue;
    }
    // A dimension becomes an absolute pixel size for the current display density; 8dp at density
    // 2.0 gives 16 px.
    if (value.type == TypedValue.TYPE_DIMENSION) {
      return new AbsoluteCornerSize(
          TypedValue.complexToDimensionPixelSize(value.data, a.getResources().getDisplayMetrics()));
    }
    // A fraction becomes a relative size; with base and parent both 1.0, "50%" gives 0.5.
    if (value.type == TypedValue.TYPE_FRACTION) {
      return new RelativeCornerSize(value.getFraction(1.0f, 1.0f));
    }
    // Any other value type also falls back to the default.
    return defaultValue;
  }


  /**
   * The getters return the stored objects themselves, not copies.
   */
  public EdgeTreatment getTopEdge() {
    return topEdge;
  }


  public CornerTreatment getBottomLeftCorner() {
    return bottomLeftCorner;
  }

  public CornerSize getBottomLeftCornerSize() {
    return bottomLeftCornerSize;
  }

  public EdgeTreatment getBottomEdge() {
    return bottomEdge;
  }


  public CornerTreatment getBottomRightCorner() {
    return bottomRightCorner;
  }

  public CornerSize getBottomRightCornerSize() {
    return bottomRightCornerSize;
  }

  public EdgeTreatment getLeftEdge() {
    return leftEdge;
  }


  public EdgeTreatment getRightEdge() {
    return rightEdge;
  }


  public CornerTreatment getTopLeftCorner() {
    return topLeftCorner;
  }

  public CornerSize getTopLeftCornerSize() {
    return topLeftCornerSize;
  }


  public CornerTreatment getTopRightCorner() {
    return topRightCorner;
  }

  public CornerSize getTopRightCornerSize() {
    return topRightCornerSize;
  }

  /** Returns whether this {@link ShapeAppearanceModel} will result in a rounded rectangle. */
  public boolean isRoundRect(RectF bounds) {
    // Edges count as default only when each one's class is exactly EdgeTreatment; any subclass
    // makes the result false.
    boolean hasDefaultEdges = leftEdge.getClass().equals(EdgeTreatment.class)
        && rightEdge.getClass().equals(EdgeTreatment.class)
        && topEdge.getClass().equals(EdgeTreatment.class)
        && bottomEdge.getClass().equals(EdgeTreatment.class);

    // The top-left size at these bounds is the reference the other three must match with exact
    // float equality. Relative and absolute sizes may therefore match for some bounds and not for
    // others.
    float cornerSizeLtr = this.topLeftCornerSize.getCornerSize(bounds);

    boolean cornersHaveSameSize = this.topRightCornerSize.getCornerSize(bounds) == cornerSizeLtr
        && this.bottomLeftCornerSize.getCornerSize(bounds) == cornerSizeLtr
        && this.bottomRightCornerSize.getCornerSize(bounds) == cornerSizeLtr;

    // All corners must be RoundedCornerTreatments.
    boolean allRoundedCorners = (topRightCorner instanceof RoundedCornerTreatment)
        && (topLeftCorner instanceof RoundedCornerTreatment)
        && (bottomRightCorner instanceof RoundedCornerTreatment)
        && (bottomLeftCorner instanceof RoundedCornerTreatment);

    // All three checks must pass: four RoundedCornerTreatments of 8 px with default edges give
    // true, while a single CutCornerTreatment gives false.
    return hasDefaultEdges && cornersHaveSameSize && allRoundedCorners;
  }

  /**
   * The builder receives this model's treatment and size objects by reference.
   */
  public Builder toBuilder() {
    return new Builder(this);
  }

  /** Returns a copy of this model with all corner sizes set to {@code cornerSize}. */
  public ShapeAppearanceModel withCornerSize(float cornerSize) {
    // Only the sizes change: each corner gets its own AbsoluteCornerSize of the given pixels,
    // while treatments and edges carry over.
    return toBuilder().setAllCornerSizes(cornerSize).build();
  }

  /** Returns a copy of this model with all corner sizes set to {@code cornerSize}. */
  public ShapeAppearanceModel withCornerSize(CornerSize cornerSize) {
    // The same CornerSize object is shared by all four corners of the new model.
    return toBuilder().setAllCornerSizes(cornerSize).build();
  }

  /** Returns a copy of this model with every corner size passed through {@code transform}. */
  public ShapeAppearanceModel withTransformedCornerSizes(CornerSizeTransform transform) {
    // transform is called four times, in the order top-left, top-right, bottom-left, bottom-right,
    // each time with the model's current size for that corner.
    return toBuilder()
        .setTopLeftCornerSize(transform.apply(getTopLeftCornerSize()))
        .setTopRightCornerSize(transform.apply(getTopRightCornerSize()))
        .setBottomLeftCornerSize(transform.apply(getBottomLeftCornerSize()))
        .setBottomRightCornerSize(transform.apply(getBottomRightCornerSize()))
        .build();
  }


  /**
   * Maps one corner size to another; withTransformedCornerSizes applies it to each corner.
   */
  public interface CornerSizeTransform {
    CornerSize apply(CornerSize cornerSize);
  }

  /**
   * Copies the builder's references. Builder setters replace fields rather than mutate the
   * objects, so later builder calls leave an already built model unchanged.
   */
  private ShapeAppearanceModel(Builder builder) {
    topLeftCorner = builder.topLeftCorner;
    topRightCorner = builder.topRightCorner;
    bottomRightCorner = builder.bottomRightCorner;
    bottomLeftCorner = builder.bottomLeftCorner;
    topLeftCornerSize = builder.topLeftCornerSize;
    topRightCornerSize = builder.topRightCornerSize;
    bottomRightCornerSize = builder.bottomRightCornerSize;
    bottomLeftCornerSize = builder.bottomLeftCornerSize;
    topEdge = builder.topEdge;
    rightEdge = builder.rightEdge;
    bottomEdge = builder.bottomEdge;
    leftEdge = builder.leftEdge;
  }

  /**
   * Gives every corner a default treatment from ShapeTreatments and an absolute size of 0 px, plus
   * default edges, matching the Builder() defaults.
   */
  public ShapeAppearanceModel() {
    topLeftCorner = ShapeTreatments.createCornerTreatment();
    topRightCorner = ShapeTreatments.createCornerTreatment();
    bottomRightCorner = ShapeTreatments.createCornerTreatment();
    bottomLeftCorner = ShapeTreatments.createCornerTreatment();
    topLeftCornerSize = new AbsoluteCornerSize(0);
    topRightCornerSize = new AbsoluteCornerSize(0);
    bottomRightCornerSize = new AbsoluteCornerSize(0);
    bottomLeftCornerSize = new AbsoluteCornerSize(0);
    topEdge = ShapeTreatments.createEdgeTreatment();
    rightEdge = ShapeTreatments.createEdgeTreatment();
    bottomEdge = ShapeTreatments.createEdgeTreatment();
    leftEdge = ShapeTreatments.createEdgeTreatment();
  }

  /**
   * Builds {@link ShapeAppearanceModel} instances.
   */
  public static final class Builder {
    /**
     * Mirrors the model's twelve fields; build() hands them over as they are.
     */
    private CornerTreatment topLeftCorner;
    private CornerTreatment topRightCorner;
    private CornerTreatment bottomRightCorner;
    private CornerTreatment bottomLeftCorner;
    private CornerSize topLeftCornerSize;
    private CornerSize topRightCornerSize;
    private CornerSize bottomRightCornerSize;
    private CornerSize bottomLeftCornerSize;
    private EdgeTreatment topEdge;
    private EdgeTreatment rightEdge;
    private EdgeTreatment bottomEdge;
    private EdgeTreatment leftEdge;

    /**
     * Same defaults as the public ShapeAppearanceModel constructor.
     */
    public Builder() {
      topLeftCorner = ShapeTreatments.createCornerTreatment();
      topRightCorner = ShapeTreatments.createCornerTreatment();
      bottomRightCorner = ShapeTreatments.createCornerTreatment();
      bottomLeftCorner = ShapeTreatments.createCornerTreatment();
      topLeftCornerSize = new AbsoluteCornerSize(0);
      topRightCornerSize = new AbsoluteCornerSize(0);
      bottomRightCornerSize = new AbsoluteCornerSize(0);
      bottomLeftCornerSize = new AbsoluteCornerSize(0);
      topEdge = ShapeTreatments.createEdgeTreatment();
      rightEdge = ShapeTreatments.createEdgeTreatment();
      bottomEdge = ShapeTreatments.createEdgeTreatment();
      leftEdge = ShapeTreatments.createEdgeTreatment();
    }

    /** A Builder initialized with the values of {@code source}. */
    public Builder(ShapeAppearanceModel source) {
      topLeftCorner = source.topLeftCorner;
      topRightCorner = source.topRightCorner;
      bottomRightCorner = source.bottomRightCorner;
      bottomLeftCorner = source.bottomLeftCorner;
      topLeftCornerSize = source.topLeftCornerSize;
      topRightCornerSize = source.topRightCornerSize;
      bottomRightCornerSize = source.bottomRightCornerSize;
      bottomLeftCornerSize = source.bottomLeftCornerSize;
      topEdge = source.topEdge;
      rightEdge = source.rightEdge;
      bottomEdge = source.bottomEdge;
      leftEdge = source.leftEdge;
    }

    /**
     * Reads the size a treatment carries: a RoundedCornerTreatment's radius or a
     * CutCornerTreatment's size. Any other type returns -1, and callers then leave the corner size
     * untouched.
     */
    private static float getSizeOf(CornerTreatment cornerTreatment) {
      if (cornerTreatment instanceof RoundedCornerTreatment) {
        return ((RoundedCornerTreatment) cornerTreatment).radius;
      } else if (cornerTreatment instanceof CutCornerTreatment) {
        return ((CutCornerTreatment) cornerTreatment).size;
      }
      return -1;
    }

    public Builder setTopLeftCornerSize(float topLeftCornerSize) {
      // A float is stored as an absolute pixel size.
      this.topLeftCornerSize = new AbsoluteCornerSize(topLeftCornerSize);
      return this;
    }

    public Builder setTopLeftCornerSize(CornerSize topLeftCornerSize) {
      this.topLeftCornerSize = topLeftCornerSize;
      return this;
    }


    /**
     * Sets the treatment first and the size second. setTopRightCorner(treatment) may derive a size
     * from the treatment, and the explicit size given here then overrides it.
     */
    public Builder setTopRightCorner(
        int cornerFamily, CornerSize topRightCornerSize) {
      return setTopRightCorner(ShapeTreatments.createCornerTreatment(cornerFamily))
          .setTopRightCornerSize(topRightCornerSize);
    }


    /**
     * Besides storing the treatment, copies any size it carries into topRightCornerSize as
     * absolute pixels; a rounded treatment of radius 12 sets the size to 12.
     */
    public Builder setTopRightCorner(
        CornerTreatment topRightCorner) {
      this.topRightCorner = topRightCorner;
      float size = getSizeOf(topRightCorner);
      if (size != -1) {
        setTopRightCornerSize(size);
      }
      return this;
    }


    public Builder setTopRightCornerSize(float topRightCornerSize) {
      this.topRightCornerSize = new AbsoluteCornerSize(topRightCornerSize);
      return this;
    }


    public Builder setTopRightCornerSize(CornerSize topRightCornerSize) {
      this.topRightCornerSize = topRightCornerSize;
      return this;
    }


    /**
     * The builder stays usable after build; each call yields a new model holding the builder's
     * current values.
     */
    public ShapeAppearanceModel build() {
      return new ShapeAppearanceModel(this);
    }


    /**
     * Each corner gets its own AbsoluteCornerSize of the same value.
     */
    public Builder setAllCornerSizes(float cornerSize) {
      return setTopLeftCornerSize(cornerSize)
          .setTopRightCornerSize(cornerSize)
          .setBottomRightCornerSize(cornerSize)
          .setBottomLeftCornerSize(cornerSize);
    }


    /**
     * All four corners receive the same CornerSize instance.
     */
    public Builder setAllCornerSizes(CornerSize cornerSize) {
      return setTopLeftCornerSize(cornerSize)
          .setTopRightCornerSize(cornerSize)
          .setBottomRightCornerSize(cornerSize)
          .setBottomLeftCornerSize(cornerSize);
    }


    /**
     * Same order as the top-right variant: the explicit size wins over any size derived from the
     * treatment.
     */
    public Builder setBottomLeftCorner(
        int cornerFamily, CornerSize bottomLeftCornerSize) {
      return setBottomLeftCorner(ShapeTreatments.createCornerTreatment(cornerFamily))
          .setBottomLeftCornerSize(bottomLeftCornerSize);
    }


    /**
     * Sets the bottom-left size from the treatment when getSizeOf recognises its type; otherwise
     * the current size stays.
     */
    public Builder setBottomLeftCorner(
        CornerTreatment bottomLeftCorner) {
      this.bottomLeftCorner = bottomLeftCorner;
      float size = getSizeOf(bottomLeftCorner);
      if (size != -1) {
        setBottomLeftCornerSize(size);
      }
      return this;
    }


    public Builder setBottomLeftCornerSize(float bottomLeftCornerSize) {
      this.bottomLeftCornerSize = new AbsoluteCornerSize(bottomLeftCornerSize);
      return this;
    }


    public Builder setBottomLeftCornerSize(
        CornerSize bottomLeftCornerSize) {
      this.bottomLeftCornerSize = bottomLeftCornerSize;
      return this;
    }


    /**
     * Same order as the top-right variant: the explicit size wins over any size derived from the
     * treatment.
     */
    public Builder setBottomRightCorner(
        int cornerFamily, CornerSize bottomRightCornerSize) {
      return setBottomRightCorner(ShapeTreatments.createCornerTreatment(cornerFamily))
          .setBottomRightCornerSize(bottomRightCornerSize);
    }


    /**
     * Sets the bottom-right size from the treatment when getSizeOf recognises its type; otherwise
     * the current size stays.
     */
    public Builder setBottomRightCorner(
        CornerTreatment bottomRightCorner) {
      this.bottomRightCorner = bottomRightCorner;
      float size = getSizeOf(bottomRightCorner);
      if (size != -1) {
        setBottomRightCornerSize(size);
      }
      return this;
    }


    public Builder setBottomRightCornerSize(float bottomRightCornerSize) {
      this.bottomRightCornerSize = new AbsoluteCornerSize(bottomRightCornerSize);
      return this;
    }


    public Builder setBottomRightCornerSize(
        CornerSize bottomRightCornerSize) {
      this.bottomRightCornerSize = bottomRightCornerSize;
      return this;
    }


    /**
     * Same order as the top-right variant: the explicit size wins over any size derived from the
     * treatment.
     */
    public Builder setTopLeftCorner(
        int cornerFamily, CornerSize topLeftCornerSize) {
      return setTopLeftCorner(ShapeTreatments.createCornerTreatment(cornerFamily))
          .setTopLeftCornerSize(topLeftCornerSize);
    }


    /**
     * Sets the top-left size from the treatment when getSizeOf recognises its type; otherwise the
     * current size stays.
     */
    public Builder setTopLeftCorner(
        CornerTreatment topLeftCorner) {
      this.topLeftCorner = topLeftCorner;
      float size = getSizeOf(topLeftCorner);
      if (size != -1) {
        setTopLeftCornerSize(size);
      }
      return this;
    }


  }
}
