/*
 * Static helpers for bitmap effects. blur chooses one of three blur implementations from an enum
 * value, and blendRenderScript adds one bitmap onto another using a RenderScript blend intrinsic.
 * Callers supply the RenderScript context, and blendRenderScript writes its result into the
 * background bitmap it receives.
 */
package com.galnotec.remoteassistant.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlend;

import com.galnotec.remoteassistant.blur.algorithms.GaussianFastBlur;
import com.galnotec.remoteassistant.blur.algorithms.RenderScriptGaussianBlur;
import com.galnotec.remoteassistant.blur.algorithms.SuperFastBlur;

public class BlurUtil {

  public static Bitmap blur(RenderScript rs, Context ctx, Bitmap bitmap, int radius,
                            RenderScriptGaussianBlur.BlurAlgorithm blurAlgorithm) {

    // Unknown algorithms leave the bitmap unchanged
    Bitmap result = bitmap;

    // Each call builds a new instance of the chosen algorithm and returns whatever bitmap that
    // algorithm produces, which may differ from the input.
    switch (blurAlgorithm) {
      case RS_GAUSS_FAST:
        result = new RenderScriptGaussianBlur(rs).blur(radius, bitmap);
        break;

      case GAUSS_FAST:
        result = new GaussianFastBlur().blur(radius, bitmap);
        break;
        
      case SUPER_FAST_BLUR:
        result = new SuperFastBlur().blur(radius, bitmap);
        break;
    }

    return result;
  }


  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  public static Bitmap blendRenderScript(RenderScript rs, Bitmap background, Bitmap front) {
    // The guard throws before any allocation is made, so on older devices nothing is created that
    // would need to be destroyed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
      throw new IllegalStateException("Renderscript needs sdk >= 17");
    }

    Allocation bgAlloc = Allocation.createFromBitmap(rs, background, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
    Allocation frontAlloc = Allocation.createFromBitmap(rs, front, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

    ScriptIntrinsicBlend blend = ScriptIntrinsicBlend.create(rs, Element.U8_4(rs));
    // The add blend writes background plus front into frontAlloc, clamping each channel. For
    // example, a channel of 200 in one bitmap and 100 in the other becomes 255. Both bitmaps must
    // have the same size and use a four-byte-per-pixel format that matches U8_4.
    blend.forEachAdd(bgAlloc, frontAlloc);

    // The sum is copied into background before the allocations are destroyed, so background is
    // overwritten and then returned.
    frontAlloc.copyTo(background);
    bgAlloc.destroy();
    frontAlloc.destroy();
    blend.destroy();
    return background;
  }
}
