package com.galnotec.remoteassistant.blur.algorithms;

import android.graphics.Bitmap;

/**
 * A Gaussian blur approximated by three box blur passes, in plain Java.
 */
public class GaussianFastBlur {

  public Bitmap blur(int radius, Bitmap bitmap) {
    return SuperFastBlur.blur(radius, bitmap, 3);
  }
}
