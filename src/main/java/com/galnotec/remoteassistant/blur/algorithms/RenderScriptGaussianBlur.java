/*
 * Blurs a copy of a bitmap with RenderScript: the source and the copy become allocations, the blur
 * intrinsic reads the first and writes the second, and the result is copied back into the copy.
 */
package com.galnotec.remoteassistant.blur.algorithms;

import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

/**
 * Gaussian blur through RenderScript's blur intrinsic.
 */
public class RenderScriptGaussianBlur {

  public enum BlurAlgorithm {
    RS_GAUSS_FAST,
    GAUSS_FAST,
    SUPER_FAST_BLUR
  }

  private final RenderScript _rs;

  public RenderScriptGaussianBlur(RenderScript rs) {
    _rs = rs;
  }

  public Bitmap blur(int radius, Bitmap bitmap) {
    // The copy is mutable ARGB_8888 so blurred pixels can be written into it; the caller's bitmap
    // is not changed.
    Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    Allocation input = Allocation.createFromBitmap(_rs, bitmap,
      Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
    Allocation output = Allocation.createFromBitmap(_rs, result,
      Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
    ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(_rs, Element.U8_4(_rs));
    // The intrinsic accepts radii above 0 and up to 25 only.
    script.setRadius(radius);
    script.setInput(input);
    script.forEach(output);
    output.copyTo(result);
    return result;
  }
}
