/*
 * Checks DeviceRepository against the database of the Robolectric application. The first test
 * stores groups, devices and history for two users, then reads them back filtered by user, group
 * and device address. Its steps must stay in this order, because each one relies on the rows the
 * earlier steps left. The second test pins which DeviceType idDeviceType derives from a device's
 * list template, popup template and list icon.
 */
package com.galnotec.remoteassistant.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galnotec.remoteassistant.database.DeviceRepository.DeviceType;

import greendao.Device;
import greendao.DeviceGroup;
import greendao.HistoryRecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceRepositoryTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Builds a device with a fixed icon, with enabled set to true and state value 40. The later
   * update to 90 and false is visible only because these values differ.
   */
  private static Device device(String address, long userId, long groupId) {
    Device d = new Device();
    d.setDeviceAddress(address);
    d.setUserId(userId);
    d.setGroupId(groupId);
    d.setName("name " + address);
    d.setListIcon("light-on");
    d.setIsEnabled(true);
    d.setStateValue(40);
    return d;
  }

  @Test
  public void storesAndReadsGroupsDevicesAndHistory() {
    // Groups 1 and 2 belong to user 7 and group 3 to user 8. Clearing user 7 must therefore leave
    // user 8's only group, named Other.
    DeviceRepository.updateDeviceGroups(context, Arrays.asList(
      new DeviceGroup(null, 1, "Home", 7), new DeviceGroup(null, 2, "Garage", 7), new DeviceGroup(null, 3, "Other", 8)));
    assertEquals(2, DeviceRepository.getDeviceGroups(context, 7).size());
    DeviceRepository.clearDeviceGroups(context, 7);
    assertEquals(0, DeviceRepository.getDeviceGroups(context, 7).size());
    assertEquals("Other", DeviceRepository.getDeviceGroups(context, 8).get(0).getName());

    // Devices a and b belong to user 7, in groups 1 and 2, and c belongs to user 8 in group 1. So
    // group 1 of user 7 holds one device, and user 7 has two in all.
    DeviceRepository.updateDevices(context, Arrays.asList(device("a", 7, 1), device("b", 7, 2), device("c", 8, 1)));
    assertEquals(1, DeviceRepository.getDeviceListInGroup(context, 7, 1).size());
    assertEquals(2, DeviceRepository.getAllDeviceList(context, 7).size());

    // A new object with address a carries the change. The read-back expects updateDevice to have
    // replaced the stored row's state value and enabled flag rather than adding a second row.
    Device changed = device("a", 7, 1);
    changed.setStateValue(90);
    changed.setIsEnabled(false);
    DeviceRepository.updateDevice(context, changed);
    Device stored = DeviceRepository.getDeviceListInGroup(context, 7, 1).get(0);
    assertEquals(Integer.valueOf(90), stored.getStateValue());
    assertEquals(Boolean.FALSE, stored.getIsEnabled());
    assertEquals("a", stored.getDeviceAddress());

    // Device c shares group 1 but belongs to user 8, so clearing is expected to leave it in place.
    DeviceRepository.clearDevicesInGroup(context, 7, 1);
    assertTrue(DeviceRepository.getDeviceListInGroup(context, 7, 1).isEmpty());
    assertEquals(1, DeviceRepository.getAllDeviceList(context, 8).size());

    // Two updates for device b, one record each. Afterwards only the Closed record is expected, so
    // each update replaces the device's earlier history instead of appending to it.
    HistoryRecord first = new HistoryRecord(null, "b", "Opened", "d1", "door-open", null, null, "Jan 1", 0);
    DeviceRepository.updateHistoryForDevice(context, Collections.singletonList(first), "b");
    HistoryRecord second = new HistoryRecord(null, "b", "Closed", "d2", "door-closed", null, null, "Jan 2", 0);
    DeviceRepository.updateHistoryForDevice(context, Collections.singletonList(second), "b");
    List<HistoryRecord> history = DeviceRepository.getHistoryForDevice(context, "b");
    assertEquals(1, history.size());
    assertEquals("Closed", history.get(0).getActionText());
  }

  private static Device typed(String listTemplate, String popupTemplate, String listIcon) {
    Device d = new Device();
    d.setListTemplate(listTemplate);
    d.setPopupTemplate(popupTemplate);
    d.setListIcon(listIcon);
    return d;
  }

  /**
   * The expectations fix the precedence between fields. A Switch list template with a DIMMER popup
   * gives SWITCH, and a Lock template with a door-lock icon gives LOCK, not DOOR. Icon words match
   * regardless of case, as Door-Open and FLOOD show, while the lowercase dimmer template with a
   * Lock popup and a bulb icon gives UNKNOWN.
   */
  @Test
  public void idDeviceTypeRules() {
    assertEquals(DeviceType.UNKNOWN, DeviceRepository.idDeviceType(null));
    assertEquals(DeviceType.LIGHT_DIMMER, DeviceRepository.idDeviceType(typed("Dimmer", "DimmerSwitch", null)));
    assertEquals(DeviceType.SWITCH, DeviceRepository.idDeviceType(typed("Switch", "BigDIMMER", null)));
    assertEquals(DeviceType.THERMOSTAT, DeviceRepository.idDeviceType(typed("NestThermostat", null, null)));
    assertEquals(DeviceType.WATER_TEMPERATURE_SENSOR, DeviceRepository.idDeviceType(typed("WaterTemperature", null, null)));
    assertEquals(DeviceType.MULTISENSOR_TEMPERATURE, DeviceRepository.idDeviceType(typed("MultiSensorTemperature", null, null)));
    assertEquals(DeviceType.FOSCAM, DeviceRepository.idDeviceType(typed("Foscam", null, null)));
    assertEquals(DeviceType.LOCK, DeviceRepository.idDeviceType(typed("Lock", "DeviceLock", "door-lock")));
    assertEquals(DeviceType.DOOR, DeviceRepository.idDeviceType(typed("Sensor", null, "Door-Open")));
    assertEquals(DeviceType.SMOKE_ALARM, DeviceRepository.idDeviceType(typed(null, null, "smoke-off")));
    assertEquals(DeviceType.WATER_ALARM, DeviceRepository.idDeviceType(typed(null, null, "FLOOD")));
    assertEquals(DeviceType.UNKNOWN, DeviceRepository.idDeviceType(typed("dimmer", "Lock", "bulb")));
  }
}
