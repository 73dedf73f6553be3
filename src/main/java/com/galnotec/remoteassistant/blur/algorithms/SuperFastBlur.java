package com.galnotec.remoteassistant.blur.algorithms;

import android.graphics.Bitmap;

/**
 * One box blur pass, across the rows and then down the columns, in plain Java.
 */
public class SuperFastBlur {

  public Bitmap blur(int radius, Bitmap bitmap) {
    return blur(radius, bitmap, 1);
  }

  static Bitmap blur(int radius, Bitmap bitmap, int passes) {
    final int w = bitmap.getWidth();
    final int h = bitmap.getHeight();
    int[] pixels = new int[w * h];
    int[] buffer = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
    for (int i = 0; i < passes; i++) {
      average(pixels, buffer, w, h, radius, 1, w);
      average(buffer, pixels, h, w, radius, w, 1);
    }
    Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    result.setPixels(pixels, 0, w, 0, 0, w, h);
    return result;
  }

  /**
   * Each pixel of a line becomes the mean of the 2 * radius + 1 pixels around it, channel by
   * channel; pixels past either end of the line repeat its edge pixel.
   */
  private static void average(int[] src, int[] dst, int length, int lines, int radius, int step,
                              int lineStride) {
    final int count = 2 * radius + 1;
    for (int line = 0; line < lines; line++) {
      final int base = line * lineStride;
      for (int i = 0; i < length; i++) {
        int a = 0, r = 0, g = 0, b = 0;
        for (int j = i - radius; j <= i + radius; j++) {
          int c = src[base + Math.min(length - 1, Math.max(0, j)) * step];
          a += c >>> 24;
          r += (c >> 16) & 0xFF;
          g += (c >> 8) & 0xFF;
          b += c & 0xFF;
        }
        dst[base + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
      }
    }
  }
}
