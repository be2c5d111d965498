/*
 * Checks how a ShapeAppearanceModel gets its four corner treatments and sizes from Material
 * styles, style overlays, view attributes and builder calls, and how those sizes resolve against
 * bounds. The tests also cover when a model counts as a round rect, and how a ShapeClipper turns a
 * model into the outline a view clips to. Each corner size is resolved against explicit RectF
 * bounds, with assertCorners comparing all four at once. Under the xhdpi qualifier, a dp size
 * shows up as twice that many pixels.
 */
package shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

import com.google.android.material.R;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.RelativeCornerSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Material's own ShapeAppearance styles are the input; xhdpi makes 1dp two pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class ShapeAppearanceModelTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * An 80 by 80 square, so a size taken relative to it is easy to check: half of 80 is 40.
     */
    private final RectF square = new RectF(0, 0, 80, 80);

    @Test
    public void modelFromStyleReportsTheStyleCorners() {
        // Tooltip: rounded, 4dp
        ShapeAppearanceModel model = ShapeAppearanceModel.builderFromStyle(
                context, R.style.ShapeAppearance_MaterialComponents_Tooltip, 0).build();
        // The style's 4dp becomes 8px at xhdpi.
        assertCorners(model, square, 8, 8, 8, 8);
        assertTrue(model.getTopLeftCorner() instanceof RoundedCornerTreatment);
        assertTrue(model.getBottomRightCorner() instanceof RoundedCornerTreatment);
        assertTrue(model.isRoundRect(square));

        // the overlay turns everything to cut
        model = ShapeAppearanceModel.builderFromStyle(context,
                R.style.ShapeAppearance_MaterialComponents_Tooltip, R.style.ShapeAppearanceOverlay_Cut).build();
        // The overlay swaps the treatment only, so the corners are no longer rounded and the
        // round-rect check fails.
        assertTrue(model.getTopRightCorner() instanceof CutCornerTreatment);
        assertTrue(model.getBottomLeftCorner() instanceof CutCornerTreatment);
        assertFalse(model.isRoundRect(square));
    }

    @Test
    public void perCornerValuesOverrideTheSharedOnes() {
        // Test: rounded, 10px
        ShapeAppearanceModel model = ShapeAppearanceModel.builderFromStyle(context,
                R.style.ShapeAppearance_MaterialComponents_Test, R.style.ShapeAppearanceOverlay_TopLeftCut).build();
        assertTrue(model.getTopLeftCorner() instanceof CutCornerTreatment);
        assertTrue(model.getTopRightCorner() instanceof RoundedCornerTreatment);
        // Only the top-left treatment changes; every corner keeps the style's 10px.
        assertCorners(model, square, 10, 10, 10, 10);

        model = ShapeAppearanceModel.builderFromStyle(context, R.style.ShapeAppearance_MaterialComponents_Test,
                R.style.ShapeAppearanceOverlay_TopRightDifferentCornerSize).build();
        assertCorners(model, square, 10, 20, 10, 10);
        // One corner sized 20 beside three sized 10 rules out a round rect, even with all corners
        // rounded.
        assertFalse(model.isRoundRect(square));

        // from a view's attributes: a style without sizes falls back to the given size, but not where the
        // overlay sizes a corner
        ShapeAppearanceModel fromView = ShapeAppearanceModel.builderFromAttributes(context,
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.shapeAppearance, "@style/ShapeAppearance.MaterialComponents")
                        .addAttribute(R.attr.shapeAppearanceOverlay, "@style/ShapeAppearanceOverlay.BottomLeftDifferentCornerSize")
                        .build(), 0, 0, 6).build();
        // The trailing 6 fills every corner the style leaves unsized, while the overlay's
        // bottom-left 20 takes precedence. Arguments run top-left, top-right, bottom-right,
        // bottom-left, so the 20 is last.
        assertCorners(fromView, square, 6, 6, 6, 20);

        // a size set after a treatment wins over the treatment's
        ShapeAppearanceModel built = ShapeAppearanceModel.builder()
                .setTopRightCorner(CornerFamily.CUT, new AbsoluteCornerSize(12)).build();
        assertTrue(built.getTopRightCorner() instanceof CutCornerTreatment);
        // Corners never given a size resolve to 0.
        assertCorners(built, square, 0, 12, 0, 0);
    }

    @Test
    public void percentSizesFollowTheBoundsAbsoluteOnesDoNot() {
        ShapeAppearanceModel chip = ShapeAppearanceModel.builderFromStyle(context,
                R.style.ShapeAppearance_MaterialComponents_Test, R.style.ShapeAppearanceOverlay_MaterialComponents_Chip).build();
        assertTrue(chip.getTopLeftCornerSize() instanceof RelativeCornerSize);
        // The chip overlay's relative size gives 40 on the 80px square and 20 on a 40px one, so it
        // scales with the bounds.
        assertCorners(chip, square, 40, 40, 40, 40);
        assertCorners(chip, new RectF(0, 0, 40, 40), 20, 20, 20, 20);

        ShapeAppearanceModel test = ShapeAppearanceModel.builderFromStyle(
                context, R.style.ShapeAppearance_MaterialComponents_Test, 0).build();
        assertTrue(test.getTopLeftCornerSize() instanceof AbsoluteCornerSize);
        // An absolute size stays at 10 even on the smaller bounds.
        assertCorners(test, new RectF(0, 0, 40, 40), 10, 10, 10, 10);

        // transforms and copies keep the treatments and change only the sizes they are asked to
        ShapeAppearanceModel halved = ShapeAppearanceModel.builder().setTopRightCornerSize(20).build()
                .withTransformedCornerSizes(size -> new AbsoluteCornerSize(size.getCornerSize(square) / 2 + 1));
        // The transform maps each resolved size s to s / 2 + 1. Top-right 20 becomes 11, and the
        // unset corners (0) become 1.
        assertCorners(halved, square, 1, 11, 1, 1);
        ShapeAppearanceModel flat = chip.withCornerSize(3);
        assertCorners(flat, square, 3, 3, 3, 3);
        // A size-only copy shares the same treatment instances rather than new ones.
        assertSame(chip.getTopLeftCorner(), flat.getTopLeftCorner());
        assertSame(chip.getTopLeftCorner(), chip.toBuilder().build().getTopLeftCorner());
    }

    @Test
    public void roundRectOnlyWithEqualRoundedCornersForTheBounds() {
        ShapeAppearanceModel mixed = ShapeAppearanceModel.builder()
                .setTopLeftCornerSize(new RelativeCornerSize(0.5f))
                .setTopRightCornerSize(new RelativeCornerSize(0.5f))
                .setBottomLeftCornerSize(40)
                .setBottomRightCornerSize(40)
                .build();
        // On the square, 0.5 of the 80px height is 40, matching the absolute 40 on the bottom
        // corners.
        assertTrue(mixed.isRoundRect(square));
        // With a height of 120, the relative corners become 60 against the absolute 40, so the
        // sizes differ.
        assertFalse(mixed.isRoundRect(new RectF(0, 0, 80, 120)));
        // A default model's four corners are alike, so it also counts as a round rect.
        assertTrue(new ShapeAppearanceModel().isRoundRect(square));
        assertFalse(mixed.toBuilder().setBottomLeftCorner(new CutCornerTreatment()).build().isRoundRect(square));
    }

    @Test
    public void clipperOutlinesTheViewWithTheModelShapeAndFollowsItsSize() {
        // rounded 10px with a cut top-left corner
        ShapeAppearanceModel model = ShapeAppearanceModel.builderFromStyle(context,
                R.style.ShapeAppearance_MaterialComponents_Test, R.style.ShapeAppearanceOverlay_TopLeftCut).build();
        View view = new View(context);
        ShapeClipper clipper = ShapeClipper.create(view);
        // Under this configuration, create picks the outline-based clipper.
        assertTrue(clipper instanceof ClipOutlineShapeClipper);
        // The view is laid out before the clipper receives its model, bounds and clip flag, so the
        // outline has a real size when it is read.
        view.layout(0, 0, 100, 60);
        clipper.setShapeAppearanceModel(view, model);
        clipper.setBounds(view, new RectF(0, 0, 100, 60));
        clipper.setClipEnabled(view, true);
        assertTrue(view.getClipToOutline());

        Region outline = outlineOf(view);
        // The 10px cut removes every point with x + y below 10; here 2 + 2 = 4.
        assertFalse(outline.contains(2, 2));    // cut away
        assertTrue(outline.contains(7, 7));     // x + y > 10: past the cut
        // The bottom-right arc is centred at (90, 50) with radius 10. The point (99, 59) lies
        // about 12.7 away, while (96, 56) lies about 8.5 away.
        assertFalse(outline.contains(99, 59));  // rounded away
        assertTrue(outline.contains(96, 56));   // inside the arc
        assertTrue(outline.contains(50, 30));
        assertFalse(outline.contains(150, 30));

        // The view is resized to 200 by 120, which is rebuilt into the outline through setBounds.
        view.layout(0, 0, 200, 120);
        clipper.setBounds(view, new RectF(0, 0, 200, 120));
        outline = outlineOf(view);
        // This point lies outside the old 100 by 60 outline, so the outline has grown.
        assertTrue(outline.contains(150, 100));
        // Absolute corners keep their 10px radius, now centred at (190, 110): about 12.7 out
        // versus about 8.5 in.
        assertFalse(outline.contains(199, 119));
        assertTrue(outline.contains(196, 116));

        clipper.setClipEnabled(view, false);
        // Turning clipping off clears the view's clip-to-outline flag again.
        assertFalse(view.getClipToOutline());
    }

    /**
     * Reads the view's current outline through its provider and turns the outline path into a
     * Region for point tests.
     */
    private static Region outlineOf(View view) {
        Outline outline = new Outline();
        view.getOutlineProvider().getOutline(view, outline);
        Region region = new Region();
        // Region.setPath needs a clip region. A 2000px box around the origin is larger than any
        // view used here, so nothing of the outline is cut off.
        region.setPath(outline.mPath, new Region(-1000, -1000, 1000, 1000));
        return region;
    }

    /**
     * Compares the four resolved corner sizes clockwise from top-left against the given bounds,
     * allowing 0.01px of float error.
     */
    private static void assertCorners(ShapeAppearanceModel model, RectF bounds,
            float topLeft, float topRight, float bottomRight, float bottomLeft) {
        assertEquals(topLeft, model.getTopLeftCornerSize().getCornerSize(bounds), 0.01f);
        assertEquals(topRight, model.getTopRightCornerSize().getCornerSize(bounds), 0.01f);
        assertEquals(bottomRight, model.getBottomRightCornerSize().getCornerSize(bounds), 0.01f);
        assertEquals(bottomLeft, model.getBottomLeftCornerSize().getCornerSize(bounds), 0.01f);
    }
}
