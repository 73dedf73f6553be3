/*
 * Replacement for the simplemjpeg library's stream reader, which no registry serves: reads a
 * multipart (multipart/x-mixed-replace) JPEG stream one frame at a time. A frame is the bytes
 * from a JPEG start marker (FF D8) to its end marker (FF D9); part headers in between are skipped.
 */
package com.camera.simplemjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MjpegInputStream extends BufferedInputStream {

  private int skip = 1;

  public MjpegInputStream(InputStream in) {
    super(in);
  }

  /**
   * Decode only every n-th frame and drop the others; 1 decodes every frame.
   */
  public void setSkip(int skip) {
    this.skip = Math.max(1, skip);
  }

  /**
   * Returns the next decoded frame, or null at the end of the stream.
   */
  public Bitmap readMjpegFrame() throws IOException {
    byte[] jpeg = null;
    for (int i = 0; i < skip; i++) {
      jpeg = readJpeg();
      if (jpeg == null) {
        return null;
      }
    }
    return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
  }

  private byte[] readJpeg() throws IOException {
    int previous = -1;
    int b;
    while ((b = read()) != -1 && !(previous == 0xFF && b == 0xD8)) {
      previous = b;
    }
    if (b == -1) {
      return null;
    }
    ByteArrayOutputStream frame = new ByteArrayOutputStream();
    frame.write(0xFF);
    frame.write(0xD8);
    previous = b;
    while ((b = read()) != -1) {
      frame.write(b);
      if (previous == 0xFF && b == 0xD9) {
        return frame.toByteArray();
      }
      previous = b;
    }
    return null;
  }
}
