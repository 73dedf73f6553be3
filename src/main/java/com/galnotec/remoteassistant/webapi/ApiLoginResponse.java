/*
 * Holds a login reply parsed by Gson: the user id, the controller id and MAC address, and the
 * service URL. toDao copies these four values into a UserAccount entity. getUserId exposes the id
 * without building that entity.
 */
package com.galnotec.remoteassistant.webapi;

import com.google.gson.annotations.SerializedName;

import greendao.UserAccount;

public final class ApiLoginResponse {
  @SerializedName("UserId")
  private long userId;

  @SerializedName("ControllerId")
  private long controllerId;

  @SerializedName("ControllerMac")
  private String controllerMacAddress;

  @SerializedName("ServiceUrl")
  private String serviceUrl;

  public long getUserId() {
    return userId;
  }

  public UserAccount toDao() {
    final UserAccount account = new UserAccount();
    account.setUserId(userId);
    account.setControllerId(controllerId);
    account.setControllerMacAddress(controllerMacAddress);
    account.setServiceUrl(serviceUrl);
    return account;
  }
}
