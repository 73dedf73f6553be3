/*
 * Replacement for the simplemjpeg library's view, which no registry serves: a thread reads the
 * frames of an MjpegInputStream and the view shows the latest one, with the frame rate if asked.
 */
package com.camera.simplemjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Extends ImageView and shows each frame by posting setImageBitmap to the UI thread, whereas the
 * simplemjpeg view is a SurfaceView that draws frames on its own thread.
 */
public class MjpegView extends ImageView {

  public static final int SIZE_STANDARD = 1;
  public static final int SIZE_BEST_FIT = 4;
  public static final int SIZE_FULLSCREEN = 8;

  private final Paint fpsPaint = new Paint();
  private MjpegInputStream source;
  private Thread playback;
  private volatile boolean streaming;
  private boolean showFps;
  private long playbackStart;
  private int frames;

  public MjpegView(Context context, AttributeSet attrs) {
    super(context, attrs);
    fpsPaint.setColor(Color.WHITE);
    fpsPaint.setTextSize(24);
  }

  /**
   * Starts showing the stream's frames; null shows nothing.
   */
  public void setSource(MjpegInputStream stream) {
    source = stream;
    if (stream == null) {
      return;
    }
    streaming = true;
    playbackStart = System.currentTimeMillis();
    playback = new Thread(new Runnable() {
      @Override
      public void run() {
        play(source);
      }
    }, "MjpegView");
    playback.start();
  }

  private void play(MjpegInputStream stream) {
    try {
      Bitmap frame;
      while (streaming && (frame = stream.readMjpegFrame()) != null) {
        final Bitmap shown = frame;
        post(new Runnable() {
          @Override
          public void run() {
            frames++;
            setImageBitmap(shown);
          }
        });
      }
    } catch (IOException ignored) {
      // the stream ended or was closed by stopPlayback
    }
    streaming = false;
  }

  public void setDisplayMode(int mode) {
    switch (mode) {
      case SIZE_STANDARD:
        setScaleType(ScaleType.CENTER);
        break;
      case SIZE_FULLSCREEN:
        setScaleType(ScaleType.FIT_XY);
        break;
      default:
        setScaleType(ScaleType.FIT_CENTER);
    }
  }

  public void showFps(boolean show) {
    showFps = show;
    invalidate();
  }

  public boolean isStreaming() {
    return streaming;
  }

  public void stopPlayback() {
    streaming = false;
    try {
      if (source != null) {
        source.close();
      }
      if (playback != null) {
        playback.join(1000);
      }
    } catch (IOException | InterruptedException ignored) {
      // the thread ends with the closed stream
    }
  }

  public void freeCameraMemory() {
    setImageBitmap(null);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (showFps && frames > 0) {
      long seconds = Math.max(1, (System.currentTimeMillis() - playbackStart) / 1000);
      canvas.drawText(frames / seconds + " fps", 8, 32, fpsPaint);
    }
  }
}
