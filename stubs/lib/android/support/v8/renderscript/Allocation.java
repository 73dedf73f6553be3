/*
 * Stand-in for the RenderScript support library (see RenderScript): an allocation holds a copy of
 * a bitmap's ARGB pixels.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

  public static final int USAGE_SCRIPT = 0x0001;

  public enum MipmapControl {
    MIPMAP_NONE
  }

  final int width;
  final int height;
  final int[] pixels;

  private Allocation(Bitmap bitmap) {
    width = bitmap.getWidth();
    height = bitmap.getHeight();
    pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
  }

  public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
    return new Allocation(bitmap);
  }

  public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips,
                                            int usage) {
    return new Allocation(bitmap);
  }

  public void copyTo(Bitmap bitmap) {
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
  }

  /**
   * The pixels are a plain Java array here, which the collector frees; nothing to release.
   */
  public void destroy() {
  }
}
