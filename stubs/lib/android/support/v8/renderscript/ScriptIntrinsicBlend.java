/*
 * Stand-in for the RenderScript support library (see RenderScript): the blend intrinsic, of which
 * the app uses the add operation.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlend {

  private ScriptIntrinsicBlend() {
  }

  public static ScriptIntrinsicBlend create(RenderScript rs, Element e) {
    return new ScriptIntrinsicBlend();
  }

  /**
   * Runs in plain Java here and holds nothing to release.
   */
  public void destroy() {
  }

  /**
   * aout = ain + aout, channel by channel, each sum capped at 255.
   */
  public void forEachAdd(Allocation ain, Allocation aout) {
    for (int i = 0; i < aout.pixels.length; i++) {
      int sum = 0;
      for (int shift = 0; shift < 32; shift += 8) {
        int c = ((ain.pixels[i] >>> shift) & 0xFF) + ((aout.pixels[i] >>> shift) & 0xFF);
        sum |= Math.min(c, 255) << shift;
      }
      aout.pixels[i] = sum;
    }
  }
}
