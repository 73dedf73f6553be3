package com.galnotec.remoteassistant;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.galnotec.remoteassistant.database.DatabaseData;

import greendao.UserAccount;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import junit.framework.Assert;

/**
 * API endpoints and their description
 */
@SuppressWarnings("WeakerAccess")
public class ApiConnection {

  /**
   * This is the domain that should be used by default to make calls to the API
   */
  public static final String API_BASE_URL = BuildConfig.API_BASE_URL;
  /**
   * The HTTPS base from BuildConfig.
   */
  public static final String API_BASE_URL_HTTPS = BuildConfig.API_HTTPS_BASE_URL;
  /**
   * This endpoint is used to login
   */
  public static final String API_LOGIN_ENDPOINT = "MobileApi/Login";
  /**
   * This endpoint is used to save accepted terms of service
   */
  public static final String API_ACCEPT_TERMS_OF_SERVICE_ENDPOINT = "User/AcceptTermsOfService";
  /**
   * This endpoint is used to get terms of service
   */
  public static final String API_GET_TERMS_OF_SERVICE_ENDPOINT = "User/GetTermsOfService";
  /**
   * Endpoint paths have no leading slash and the BuildConfig base URLs end with '/', so appending
   * a path to a base gives exactly one slash.
   */
  public static final String API_GET_LOGINS_ENDPOINT = "mobileapi/getlogins";
  /**
   * Get device groups available to current user
   */
  public static final String API_GET_DEVICE_GROUPS_ENDPOINT ="common/GetUserGroups";
  /**
   * This endpoint is used to obtain customer information
   */
  public static final String API_GET_CUSTOMER_INFO_ENDPOINT = "home/GetCustomerInfo";
  public static final String API_GET_DEVICE_LIST_ENDPOINT = "device/GetDevices";
  /**
   * This endpoint is used to get device history
   */
  public static final String API_GET_DEVICE_HISTORY_ENDPOINT = "device/GetDeviceHistory";
  public static final String API_MODIFY_KEY_LOCK_ENDPOINT = "device/LockModify";
  public static final String API_MODIFY_DIMMER_ENDPOINT = "device/DimmerModify";

  public static final String API_SET_THERMOSTAT_MODE_ENDPOINT = "device/ThermostatSetMode";
  public static final String API_MODIFY_THERMOSTAT_HEATING_TEMPERATURE_ENDPOINT =
    "device/ThermostatSetHeatPoints";
  public static final String API_MODIFY_THERMOSTAT_COOLING_TEMPERATURE_ENDPOINT =
    "device/ThermostatSetCoolPoints";
  public static final String API_GET_CAMERA_ENDPOINT = "device/GetFoscam";
  /**
   * In milliseconds, as setConnectTimeout expects.
   */
  private static final int TEN_SECONDS = 10_000;

  private ApiConnection() {
    // this is a non-instantiable class
  }

  /**
   * Open a connection to the server with the stored auth header
   */
  public static HttpURLConnection connect(Context context, @NonNull String urlAddress)
    throws IOException {
    URL url = null;
    try {
      url = new URL(urlAddress);
    } catch (MalformedURLException e) {
      Assert.assertNotNull(url);
    }

    // openConnection does not contact the server yet, so the header and timeout below still take
    // effect.
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    // The stored header already starts with "Basic " (see BasicAuthentication).
    conn.setRequestProperty("Authorization", CacheHelper.getAuthHeader(context));
    // Only the connect timeout is set; reading uses the connection's default timeout.
    conn.setConnectTimeout(TEN_SECONDS);
    return conn;
  }

  /**
   * Prepare a data in a JSON format for a socket connection
   */
  @NonNull
  public static String composeSocketGreetingJson(Context context){
    // getCurrentUserId returns -1 when no user has been saved.
    final long currentUserId = CacheHelper.getCurrentUserId(context);
    final UserAccount userAccount = DatabaseData.getUserInfo(context, currentUserId);
    SocketGreetingJson jsonMessage = new SocketGreetingJson(userAccount.getControllerMacAddress());
    Gson gson = new Gson();

    StringBuilder fullMessage = new StringBuilder();
    // Framing is '$', then the JSON, then '\n'. Example: $
    // {"type":"ControllerID","args":[{"Key":"mac","Value":"<controller mac>"}]} followed by a
    // newline.
    fullMessage.append('$');
    fullMessage.append(gson.toJson(jsonMessage));
    fullMessage.append('\n');
    return fullMessage.toString();
  }

  private static final class SocketGreetingJson {
    @SerializedName("type") private final String type;
    @SerializedName("args") private final Collection<JsonArg> args;

    /**
     * Create data that will be used as greeting JSON
     *
     * @param controllerMac is Controller's MAC address
     */
    public SocketGreetingJson(@NonNull String controllerMac) {
      this.type = "ControllerID";
      this.args = new ArrayList<>();
      final JsonArg jsonArg = new JsonArg(controllerMac);
      args.add(jsonArg);
    }

    /**
     * A single key/value pair. The key is always "mac".
     */
    private static final class JsonArg {
      @SerializedName("Key") private final String key;
      @SerializedName("Value") private final String mac;

      /**
       * Create a data for a single argument for a socket connection greeting.
       * Currently only controller MAC is sent.
       *
       * @param controllerMac is Controller's MAC address
       */
      public JsonArg(@NonNull String controllerMac) {
        this.key = "mac";
        this.mac = controllerMac;
      }
    }
  }
}
