/*
 * Stand-in for the RenderScript support library's compute runtime, which no registry serves:
 * no scripts run on a device here; the intrinsics the app uses do their work in plain Java.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

  private RenderScript() {
  }

  public static RenderScript create(Context context) {
    return new RenderScript();
  }

  /**
   * Holds nothing outside the Java heap here, so there is nothing to release.
   */
  public void destroy() {
  }
}
