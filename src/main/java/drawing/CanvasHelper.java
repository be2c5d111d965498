package drawing;

import android.graphics.Canvas;

/**
 * Drawing steps handed to code that prepares a {@link Canvas} (clips it, for one) before they run.
 */
public final class CanvasHelper {

  private CanvasHelper() {}

  /** One drawing step. */
  public interface DrawOperation {
    void draw(Canvas canvas);
  }
}
