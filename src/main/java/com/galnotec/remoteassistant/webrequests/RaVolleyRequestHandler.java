/*
 * Holds one lazily created Volley request queue for the whole process; callers reach it through
 * getInstance and add requests to it.
 */
package com.galnotec.remoteassistant.webrequests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue.
 */
public final class RaVolleyRequestHandler {
  private static RaVolleyRequestHandler sInstance;

  private final RequestQueue _requestQueue;

  private RaVolleyRequestHandler(Context context) {
    _requestQueue = Volley.newRequestQueue(context.getApplicationContext());
  }

  /**
   * synchronized so concurrent first calls build only one queue; the context passed on later calls
   * is ignored.
   */
  public static synchronized RaVolleyRequestHandler getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new RaVolleyRequestHandler(context);
    }
    return sInstance;
  }

  public <T> void addToRequestQueue(Request<T> request) {
    _requestQueue.add(request);
  }
}
