/*
 * Checks BlurUtil on small bitmaps. Every BlurAlgorithm must soften a black-to-white edge, and
 * blendRenderScript must add one bitmap's channels onto another. One RenderScript is created per
 * test instance and passed to each call.
 */
package com.galnotec.remoteassistant.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v8.renderscript.RenderScript;

import com.galnotec.remoteassistant.blur.algorithms.RenderScriptGaussianBlur.BlurAlgorithm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlurUtilTest {
  private final RenderScript rs = RenderScript.create(RuntimeEnvironment.getApplication());

  /** Black on the left half, white on the right. */
  private static Bitmap halves() {
    // The bitmap is 20 by 4 pixels: columns 0 to 9 are black and 10 to 19 white, so the edge lies
    // between columns 9 and 10.
    Bitmap bitmap = Bitmap.createBitmap(20, 4, Bitmap.Config.ARGB_8888);
    for (int x = 0; x < 20; x++) {
      for (int y = 0; y < 4; y++) {
        bitmap.setPixel(x, y, x < 10 ? Color.BLACK : Color.WHITE);
      }
    }
    return bitmap;
  }

  @Test
  public void everyAlgorithmBlursTheEdge() {
    for (BlurAlgorithm algorithm : BlurAlgorithm.values()) {
      Bitmap blurred = BlurUtil.blur(rs, RuntimeEnvironment.getApplication(), halves(), 3, algorithm);
      // With radius 3, column 9 picks up white from the right and column 10 picks up black from
      // the left. Column 0, far from the edge, stays pure black, and alpha stays fully opaque.
      int nearEdge = Color.red(blurred.getPixel(9, 2));
      assertNotEquals(algorithm.name(), 0, nearEdge);
      assertNotEquals(algorithm.name(), 255, Color.red(blurred.getPixel(10, 2)));
      assertEquals(algorithm.name(), 0, Color.red(blurred.getPixel(0, 2)));
      assertEquals(algorithm.name(), 255, Color.alpha(blurred.getPixel(9, 2)));
    }
  }

  @Test
  public void blendAddsFrontOntoBackground() {
    Bitmap background = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    background.eraseColor(Color.argb(255, 100, 200, 0));
    Bitmap front = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    front.eraseColor(Color.argb(255, 50, 100, 30));
    Bitmap result = BlurUtil.blendRenderScript(rs, background, front);
    // The result is the background bitmap itself, written in place.
    assertSame(background, result);
    // Channels add and clip: red 100 + 50 = 150, green 200 + 100 = 300 clipped to 255, blue 0 + 30
    // = 30.
    assertEquals(Color.argb(255, 150, 255, 30), result.getPixel(1, 1));
  }
}
