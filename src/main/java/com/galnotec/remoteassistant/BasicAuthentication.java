package com.galnotec.remoteassistant;

import android.util.Base64;

/**
 * Composes credential information required for basic HTTP authentication.
 */
public class BasicAuthentication {
  /**
   * Do not allow instances to be created
   */
  private BasicAuthentication() {
  }

  /**
   * Generate a string with login and password encoded using BasicAuthentication.
   *
   * @param login    is a user's login
   * @param password is a user's password
   * @return a base-64 encoded string that contains a login and password separated by colon
   */
  public static String composeAuthHeader(final String login, final String password) {
    // Example: login "a" and password "b" give "a:b", which encodes to YTpi. getBytes uses the
    // platform default charset, which is UTF-8 on Android.
    final String credentials = login + ':' + password;
    final String encoded = new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP));
    return String.format("Basic %s", encoded);
  }
}
