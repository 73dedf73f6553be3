/*
 * Parses a device's history reply, which has the device name, the device address and a list of
 * records. The records carry no address of their own, so toDao takes the address as an argument.
 * Callers can pass the parent's getDeviceAddress. The resulting HistoryRecord fields, such as the
 * formatted date and CSS class, are what the water alarm history list shows.
 */
package com.galnotec.remoteassistant.webapi;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import greendao.HistoryRecord;

import java.util.Collection;

public final class DeviceHistoryJson {
  @SerializedName("Name")
  private String deviceName;
  
  @SerializedName("DeviceAddress")
  private String deviceAddress;
  
  @SerializedName("History")
  private Collection<HistoryRecordJson> records;

  public Collection<HistoryRecordJson> getRecords() {
    // Null when the reply has no "History" key.
    return records;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public String getDeviceAddress() {
    return deviceAddress;
  }

  public static final class HistoryRecordJson {
    @SerializedName("ActionText")
    private String actionText;
    
    @SerializedName("ActionDate")
    private String actionDate;
    
    @SerializedName("CssClass")
    private String cssClass;
    
    @SerializedName("Value")
    private String value;
    
    @SerializedName("PreviousValue")
    private String previousValue;
    
    @SerializedName("FormattedDate")
    private String formattedDate;
    
    @SerializedName("TMZOffset")
    private int timeZoneOffset;

    /**
     * Copies every parsed field into a new entity. The address argument links each record to its
     * device, which is how a later lookup by address finds it.
     */
    public HistoryRecord toDao(@NonNull final String deviceAddress) {
      final HistoryRecord h = new HistoryRecord();
      h.setTimezoneOffset(timeZoneOffset);
      h.setActionDate(actionDate);
      h.setActionText(actionText);
      h.setCssClass(cssClass);
      h.setValue(value);
      h.setPreviousValue(previousValue);
      h.setFormattedDate(formattedDate);
      h.setDeviceAddress(deviceAddress);
      return h;
    }
  }
}
