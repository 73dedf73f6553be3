/*
 * Stores small pieces of session and UI state in one private SharedPreferences file and reads them
 * back with fixed defaults. Writes use apply, which updates the in-memory values at once and
 * persists to disk later, so a read right after a save already sees the new value. The user id,
 * user name and auth header are cleared together by clearLoginInfo. The autologin endpoint, bar
 * colours, controller flag and group update time survive that call.
 */
package com.galnotec.remoteassistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;

import org.joda.time.DateTime;

/**
 * A helper class for accessing global application cache
 */
public class CacheHelper {
  /**
   * User auth header that is stored.
   */
  private static final String PREF_KEY_REQ_AUTH_HEADER = "zgr3cnqk";
  /**
   * The keys are opaque literals; renaming one orphans the value already stored under the old key.
   */
  private static final String PREF_KEY_CURRENT_USER_ID = "y3uk";
  private static final String PREF_KEY_CURRENT_USER_NAME = "dw4k";
  private static final String PREF_KEY_DEVICE_GROUPS_LAST_UPDATE_TIME =
    "cmvjzw50rgv2r3jvdxbvcgruaw1lcg";
  /**
   * Autologin URL
   */
  private static final String PREF_KEY_AUTOLOGIN_ENDPOINT = "autoLoginEndpoint";
  /**
   * Status bar color.
   * If value is stored, it could be parsed by Color.parseColor
   * Default value is an empty string
   */
  private static final String PREF_KEY_STATUS_BAR_COLOR = "statusBarColor";
  /**
   * Navigation bar color.
   * If value is stored, it could be parsed by Color.parseColor
   * Default value is an empty string
   */
  private static final String PREF_KEY_NAVIGATION_BAR_COLOR = "navigationBarColor";
  private static final String PREF_KEY_IS_CONTROLLER_CONNECTED =
    "axndb250cm9sbgvyq29ubmvjdgvkcg";
  /**
   * Every key lives in this one file; renaming it would make every getter return its default.
   */
  private static final String PREFS_FILE = "ud.cache";

  private CacheHelper() {
    // this is a non-instantiable class
  }

  /**
   * The flag is stored blindly. An unset flag reads as false, so it looks the same as a saved
   * false.
   */
  public static void setIsConnectedToController(Context context, boolean connected) {
    final SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_FILE, Context
      .MODE_PRIVATE);
    sharedPrefs.edit()
      .putBoolean(PREF_KEY_IS_CONTROLLER_CONNECTED, connected)
      .apply();
  }

  public static boolean getIsConnectedToController(Context context) {
    final boolean defaultValue = false;
    return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
      .getBoolean(PREF_KEY_IS_CONTROLLER_CONNECTED, defaultValue);
  }

  /**
   * Passing null removes the key, so getAutoLoginEndpoint then returns null.
   */
  public static void saveAutoLoginEndpoint(Context context, String url) {
    SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putString(PREF_KEY_AUTOLOGIN_ENDPOINT, url);
    editor.apply();
  }

  public static String getAutoLoginEndpoint(Context context) {
    return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
      .getString(PREF_KEY_AUTOLOGIN_ENDPOINT, null);
  }

  /**
   * Saves only a non-empty string that Color.parseColor accepts. For example, "#FF0000" is stored,
   * while "#12" makes parseColor throw, so the method returns silently and any earlier colour
   * stays. The parse result is discarded because it only serves as a check.
   */
  public static void saveStatusBarColor(Context context, String statusBarColor) {
    if (TextUtils.isEmpty(statusBarColor)) {
      return;
    }
    try {
      Color.parseColor(statusBarColor);
    } catch (IllegalArgumentException e) {
      return;
    }
    SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    sharedPrefs.edit().putString(PREF_KEY_STATUS_BAR_COLOR, statusBarColor).apply();
  }

  /**
   * Returns the empty string when unset, so callers must test for empty before parsing it.
   */
  public static String getStatusBarColor(Context context) {
    return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
      .getString(PREF_KEY_STATUS_BAR_COLOR, "");
  }

  /**
   * Uses the same validation as saveStatusBarColor: empty or unparseable input is ignored without
   * error.
   */
  public static void saveNavigationBarColor(Context context, String navigationBarColor) {
    if (TextUtils.isEmpty(navigationBarColor)) {
      return;
    }
    try {
      Color.parseColor(navigationBarColor);
    } catch (IllegalArgumentException e) {
      return;
    }
    SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    sharedPrefs.edit().putString(PREF_KEY_NAVIGATION_BAR_COLOR, navigationBarColor).apply();
  }

  public static String getNavigationBarColor(Context context) {
    return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
      .getString(PREF_KEY_NAVIGATION_BAR_COLOR, "");
  }

  public static void saveCurrentUserId(Context context, long userId) {
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    prefs.edit().putLong(PREF_KEY_CURRENT_USER_ID, userId).apply();
  }

  /**
   * Returns -1 when no id was saved or after clearLoginInfo removed it.
   */
  public static long getCurrentUserId(Context context) {
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    return prefs.getLong(PREF_KEY_CURRENT_USER_ID, -1);
  }

  public static void saveCurrentUserName(Context context, String userName) {
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    prefs.edit().putString(PREF_KEY_CURRENT_USER_NAME, userName).apply();
  }

  public static String getCurrentUserName(Context context) {
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    return prefs.getString(PREF_KEY_CURRENT_USER_NAME, null);
  }

  /**
   * Removes the three login keys in a single edit.
   */
  public static void clearLoginInfo(Context context) {
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    prefs.edit()
      .remove(PREF_KEY_CURRENT_USER_ID)
      .remove(PREF_KEY_REQ_AUTH_HEADER)
      .remove(PREF_KEY_CURRENT_USER_NAME)
      .apply();
  }

  /**
   * Remove auth header.
   *
   * @param context is the application context
   */
  public static void clearAuthHeader(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // The contains check only avoids an empty apply, because removing an absent key changes
    // nothing.
    if (prefs.contains(PREF_KEY_REQ_AUTH_HEADER)) {
      editor.remove(PREF_KEY_REQ_AUTH_HEADER).apply();
    }
  }

  /**
   * Here the {@code Context.MODE_PRIVATE} is used to avoid auth header leaking.
   *
   * @param context    is the application context
   * @param authString is a new auth header that should be stored
   */
  public static void saveAuthHeader(Context context, String authString) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // A remove followed by a put on the same editor leaves the new value stored, so the net effect
    // is a plain overwrite.
    if (prefs.contains(PREF_KEY_REQ_AUTH_HEADER)) {
      editor.remove(PREF_KEY_REQ_AUTH_HEADER);
    }
    editor.putString(PREF_KEY_REQ_AUTH_HEADER, authString).apply();
  }

  /**
   * Here the {@code Context.MODE_PRIVATE} is used to avoid auth header leaking.
   *
   * @param context is the application context
   * @return a stored auth header.
   */
  public static String getAuthHeader(Context context) {
    // Returns null when no header is stored, such as after clearLoginInfo or clearAuthHeader.
    return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
      .getString(PREF_KEY_REQ_AUTH_HEADER, null);
  }

  public static void saveLastDeviceGroupUpdateTime(Context context) {
    // toString writes ISO-8601 text with the zone offset, which DateTime.parse reads back in
    // getLastDeviceGroupUpdateTime.
    final DateTime now = DateTime.now();
    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(PREF_KEY_DEVICE_GROUPS_LAST_UPDATE_TIME, now.toString()).apply();
  }

  public static DateTime getLastDeviceGroupUpdateTime(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    final String timeString = prefs.getString
      (CacheHelper.PREF_KEY_DEVICE_GROUPS_LAST_UPDATE_TIME, null);
    // A missing or empty string yields null, meaning no update was recorded, so callers must
    // handle null.
    if (!TextUtils.isEmpty(timeString)) {
      return DateTime.parse(timeString);
    } else {
      return null;
    }
  }
}
