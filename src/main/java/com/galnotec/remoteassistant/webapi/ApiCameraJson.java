/*
 * Holds a camera description parsed by Gson, including the stream, snapshot, control and parameter
 * URLs and the H.264 and unknown-camera flags. A nested object holds the connection and pan/zoom
 * details. Gson fills the private fields by their SerializedName keys. Keys missing from the JSON
 * leave strings and the nested object null, booleans false and numbers 0. Both classes are
 * Serializable with fixed UIDs, so a serialized camera keeps working as long as those values and
 * the field layout stay unchanged.
 */
package com.galnotec.remoteassistant.webapi;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Read-only from outside: the private constructor and getter-only access mean that instances come
 * only from deserialization.
 */
public final class ApiCameraJson implements Serializable {
  private static final long serialVersionUID = 490334882557313467L;

  @SerializedName("Foscam")
  private FoscamJson foscam;

  @SerializedName("Name")
  private String name;

  @SerializedName("Address")
  private String address;

  @SerializedName("IsUnknownCamera")
  private boolean isUnknownCamera;

  @SerializedName("IsH264Camera")
  private boolean isH264Camera;

  @SerializedName("VideostreamUrl")
  private String streamUrl;

  @SerializedName("SnapshotUrl")
  private String snapshotUrl;

  @SerializedName("ControlUrl")
  private String controlUrl;

  @SerializedName("GetParamsUrl")
  private String getParamsUrl;

  @SerializedName("GetH264CameraSettings")
  private String getH264SettingsUrl;

  @SerializedName("GetSubstreamFormatUrl")
  private String getSubStreamUrl;

  @SerializedName("SetParamsUrl")
  private String setParamsUrl;

  private ApiCameraJson() {
  }

  public FoscamJson getFoscam() {
    return foscam;
  }

  public String getName() {
    return name;
  }

  public String getAddress() {
    return address;
  }

  public boolean isUnknownCamera() {
    return isUnknownCamera;
  }

  public boolean isH264Camera() {
    return isH264Camera;
  }

  public String getStreamUrl() {
    return streamUrl;
  }

  public String getSnapshotUrl() {
    return snapshotUrl;
  }

  public String getControlUrl() {
    return controlUrl;
  }

  public String getGetParamsUrl() {
    return getParamsUrl;
  }

  public String getGetH264SettingsUrl() {
    return getH264SettingsUrl;
  }

  public String getGetSubStreamUrl() {
    return getSubStreamUrl;
  }

  public String getSetParamsUrl() {
    return setParamsUrl;
  }

  /**
   * Holds the nested "Foscam" object. Most of its fields are public and read directly rather than
   * through getters.
   */
  public static final class FoscamJson implements Serializable {
    private static final long serialVersionUID = -3321610301216216265L;

    @SerializedName("Url")
    public String url;

    @SerializedName("User")
    private String userName;

    @SerializedName("Password")
    private String password;

    @SerializedName("Port")
    public int port;

    @SerializedName("SupportsPan")
    public boolean hasSupportPan;

    @SerializedName("SupportsZoom")
    public boolean hasSupportZoom;

    @SerializedName("CameraType")
    public int cameraType;

    @SerializedName("HorizontalRotation")
    public int horizontalRotation;

    @SerializedName("RefreshTileInterval")
    public int refreshInterval;

    private FoscamJson() {
    }
  }
}
