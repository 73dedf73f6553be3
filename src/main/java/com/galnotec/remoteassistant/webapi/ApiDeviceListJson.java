/*
 * Parses the "Devices" array into DeviceJson objects that Gson fills from the keys named in the
 * annotations. toDao copies every parsed field into a Device entity and adds the user and group
 * ids, which the JSON does not carry. Values missing from the JSON reach the entity as null
 * strings, false flags or zero numbers.
 */
package com.galnotec.remoteassistant.webapi;

import com.google.gson.annotations.SerializedName;

import greendao.Device;

import java.util.Collection;

public final class ApiDeviceListJson {

  /**
   * A non-static inner class with one field per device property. The thermostat, motion and
   * multisensor fields are read from every device, so devices without those features take the
   * defaults.
   */
  public final class DeviceJson {
    @SerializedName("ListIcon")
    private String listIcon;

    @SerializedName("ListFriendlyText")
    private String listFriendlyText;

    @SerializedName("ListTemplate")
    private String listTemplate;

    @SerializedName("PopupTemplate")
    private String popupTemplate;

    @SerializedName("CustomDeviceView")
    private String customDeviceView;

    @SerializedName("DeviceAddress")
    private String deviceAddress;

    @SerializedName("Name")
    private String name;

    @SerializedName("Enabled")
    private boolean isEnabled;

    @SerializedName("DisableRefresh")
    private boolean hasDisableRefresh;

    @SerializedName("ButteryLevel")
    private int batteryLevel;

    @SerializedName("IsOffline")
    private boolean isOffline;

    @SerializedName("StateValue")
    private int stateValue;

    @SerializedName("CoolPoints")
    private int coolPoints;

    @SerializedName("HeatPoints")
    private int heatPoints;

    @SerializedName("ThermostatMode")
    private int thermostatMode;

    @SerializedName("HeatCoolState")
    private int heatCoolState;

    @SerializedName("FanState")
    private int fanState;

    @SerializedName("IsHeatPoint")
    private boolean isHeatPoint;

    @SerializedName("SupportAutoMode")
    private boolean hasAutoModeSupport;

    @SerializedName("ExistsError")
    private boolean hasError;

    @SerializedName("ExistsMotion")
    private boolean hasMotionDetector;

    @SerializedName("IsMotionOn")
    private boolean isMotionDetectorEnabled;

    @SerializedName("ExistsMultisensor")
    private boolean hasMultisensor;

    @SerializedName("Humidity")
    private int humidity;

    @SerializedName("Temperature")
    private int temperature;

    @SerializedName("Luminance")
    private int luminance;

    private DeviceJson() {
    }

    /**
     * The only getter, which lets callers match a parsed device by address without building a
     * Device entity.
     */
    public String getDeviceAddress() {
      return deviceAddress;
    }

    /**
     * A new DeviceJson field reaches the database only if it is also copied here. devGroupId
     * places the device in a group, and both ids come from the caller.
     */
    public Device toDao(long userId, long devGroupId) {
      final Device d = new Device();
      d.setUserId(userId);
      d.setGroupId(devGroupId);
      d.setListIcon(listIcon);
      d.setListFriendlyText(listFriendlyText);
      d.setListTemplate(listTemplate);
      d.setPopupTemplate(popupTemplate);
      d.setDeviceAddress(deviceAddress);
      d.setName(name);
      d.setIsEnabled(isEnabled);
      d.setHasDisableRefresh(hasDisableRefresh);
      d.setCustomDeviceView(customDeviceView);
      d.setBatteryLevel(batteryLevel);
      d.setHasError(hasError);
      d.setIsOffline(isOffline);
      d.setStateValue(stateValue);
      d.setCoolPoints(coolPoints);
      d.setHeatPoints(heatPoints);
      d.setThermostatMode(thermostatMode);
      d.setHeatCoolState(heatCoolState);
      d.setFanState(fanState);
      d.setIsHeatPoint(isHeatPoint);
      d.setHasAutoModeSupport(hasAutoModeSupport);
      d.setHasMotionDetector(hasMotionDetector);
      d.setHasMultisensor(hasMultisensor);
      d.setIsMotionDetectorEnabled(isMotionDetectorEnabled);
      d.setHumidity(humidity);
      d.setTemperature(temperature);
      d.setLuminance(luminance);
      return d;
    }
  }

  @SerializedName("Devices")
  private Collection<DeviceJson> devices;

  private ApiDeviceListJson() {
  }

  public Collection<DeviceJson> getDevices() {
    return devices;
  }
}
