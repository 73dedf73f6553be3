/*
 * Static helpers shared by screens and services: a connectivity check, a long toast that can be
 * requested from any thread, and a drawable resource decoded and scaled to an exact pixel size.
 */
package com.galnotec.remoteassistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Helpers shared by screens and services.
 */
public final class Utils {

  private Utils() {
    // this is a non-instantiable class
  }

  public static boolean hasInternetConnection(Context context) {
    ConnectivityManager manager =
      (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // getActiveNetworkInfo gives null when there is no default network, so null counts as offline.
    NetworkInfo network = manager.getActiveNetworkInfo();
    return network != null && network.isConnected();
  }

  public static void showNoInternetConnectionToast(Context context) {
    showNoInternetConnectionToast(context, context.getString(R.string.no_internet_connection));
  }

  /**
   * Services call this from their worker threads, so the toast is shown on the main thread.
   */
  public static void showNoInternetConnectionToast(final Context context, final String message) {
    // Posting to a Handler on the main looper lets worker threads call this; the toast shows
    // later, after this method has returned.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        // The application context keeps the queued toast from holding an activity.
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
      }
    });
  }

  public static Bitmap scaleImageResource(Context context, int resId, int width, int height) {
    Bitmap source = BitmapFactory.decodeResource(context.getResources(), resId);
    // Width and height are used as given, so the aspect ratio changes when they differ from the
    // resource's; true filters while scaling.
    return Bitmap.createScaledBitmap(source, width, height, true);
  }
}
