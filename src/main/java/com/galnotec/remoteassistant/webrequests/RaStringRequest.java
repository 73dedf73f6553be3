/*
 * Volley string request that carries form parameters gathered through addParameter and adds an
 * Authorization header read from CacheHelper each time headers are asked for.
 */
package com.galnotec.remoteassistant.webrequests;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.galnotec.remoteassistant.CacheHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * A Volley string request that sends its parameters as a form and the stored auth header.
 */
public class RaStringRequest extends StringRequest {
  private final Map<String, String> _params = new HashMap<>();
  private final Context _context;

  public RaStringRequest(int method, String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener, Context context) {
    super(method, url, listener, errorListener);
    // The application context lets a queued request live on without holding the activity that
    // built it.
    _context = context.getApplicationContext();
  }

  public void addParameter(String name, String value) {
    _params.put(name, value);
  }

  @Override
  protected Map<String, String> getParams() {
    // Volley form-encodes this map into the body of POST and PUT requests.
    return _params;
  }

  @Override
  public Map<String, String> getHeaders() {
    Map<String, String> headers = new HashMap<>();
    // Read at each call rather than at construction, so the header has the value stored at send
    // time.
    headers.put("Authorization", CacheHelper.getAuthHeader(_context));
    return headers;
  }
}
