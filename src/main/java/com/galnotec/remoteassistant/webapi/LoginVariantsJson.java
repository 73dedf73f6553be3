/*
 * Parses the list of login options that Gson reads from the "Logins" key. Each entry holds a
 * session id, a user id, a login name, personal and address details, the date the terms of service
 * were accepted, and an auto-login URL. The entries are Serializable so they can be passed around
 * whole. The list accessor never returns null.
 */
package com.galnotec.remoteassistant.webapi;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class LoginVariantsJson {

  @SerializedName("Logins")
  private List<LoginJson> _loginList;

  @NonNull
  public List<LoginJson> getLoginList() {
    // When the key is missing, a new empty list is returned on each call. Items added to that list
    // are not kept, and iterating it runs zero times.
    return _loginList != null ? _loginList : new ArrayList<LoginJson>();
  }

  /**
   * A static nested class with a public no-argument constructor, so it can be created outside the
   * outer class as well as by Gson. Fields left out of the JSON read as null, or 0 for the user
   * id.
   */
  public static class LoginJson implements Serializable {
    private static final long serialVersionUID = 1148016619210286465L;

    @SerializedName("SessionId")
    private String _sessionId;

    @SerializedName("UserId")
    private long _userId;

    @SerializedName("Login")
    private String _login;

    @SerializedName("FirstName")
    private String _firstName;

    @SerializedName("LastName")
    private String _lastName;

    @SerializedName("TenantName")
    private String _tenantName;

    @SerializedName("City")
    private String _city;

    @SerializedName("State")
    private String _state;

    @SerializedName("Zip")
    private String _zipCode;

    /**
     * The field and getter names are spelled this way, while the JSON key is "Address1". Renaming
     * the field is safe as long as the annotation stays.
     */
    @SerializedName("Address1")
    private String _adress1;

    @SerializedName("Address2")
    private String _address2;

    @SerializedName("UserFullAddress")
    private String _fullAddress;

    @SerializedName("AcceptedTermsOfServiceDate")
    private String _acceptedTermsOfServiceDate;

    @SerializedName("AutoLoginUrl")
    private String _autoLoginUrl;

    public long getUserId() {
      return _userId;
    }

    public String getLogin() {
      return _login;
    }

    public String getSessionId() {
      return _sessionId;
    }

    public String getFirstName() {
      return _firstName;
    }

    public String getLastName() {
      return _lastName;
    }

    public String getTenantName() {
      return _tenantName;
    }

    public String getCity() {
      return _city;
    }

    public String getState() {
      return _state;
    }

    public String getZipCode() {
      return _zipCode;
    }

    public String getAdress1() {
      return _adress1;
    }

    public String getAddress2() {
      return _address2;
    }

    public String getFullAddress() {
      return _fullAddress;
    }

    public String getAcceptedTermsOfServiceDate() {
      return _acceptedTermsOfServiceDate;
    }

    public String getAutoLoginUrl() {
      return _autoLoginUrl;
    }

    public LoginJson() {
    }
  }

  private LoginVariantsJson() {
  }
}
