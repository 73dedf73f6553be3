/*
 * Drives the device group screen through Robolectric. One test starts the screen with no signed-in
 * user and expects it to hand off to sign-in. The other starts the servers from StandInServers,
 * opens the device list through AppDriver, and checks each tile's reading and what tapping the
 * tile opens. Tiles are looked up by a tag equal to the device address, and the popup or video
 * screen that opens must carry that same address.
 */
package com.galnotec.remoteassistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnotec.remoteassistant.AppDriver;
import com.galnotec.remoteassistant.R;

import greendao.Device;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class DeviceGroupActivityTest {

  /**
   * Runs after each test so that services started through AppDriver do not carry over into the
   * next test.
   */
  @After
  public void stopServices() {
    AppDriver.stopServices();
  }

  /**
   * Reads a tile's child view as a plain string; a view under the id that is not a TextView makes
   * the cast throw.
   */
  private static String text(View tile, int id) {
    return ((TextView) tile.findViewById(id)).getText().toString();
  }

  @Test
  public void withoutASignedInUserTheEntryOpensSignIn() {
    // Nothing about a user is saved before setup, so the activity must redirect while it is being
    // created; finishing keeps it off the back stack.
    DeviceGroupActivity activity = Robolectric.buildActivity(DeviceGroupActivity.class).setup().get();
    assertEquals(LoginActivity.class.getName(),
      shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void eachDeviceHasATileOfItsTypeAndATapOpensItsPopup() throws Exception {
    StandInServers.start();
    FragmentActivity devices = AppDriver.openDevices();
    ViewGroup tiles = (ViewGroup) devices.findViewById(R.id.device_container);
    assertEquals("On, 60%", text(tiles.findViewWithTag("dim-1"), R.id.text_bottom));
    assertEquals("70 ℉", text(tiles.findViewWithTag("th-1"), R.id.text_bottom));
    assertEquals("80 %", text(tiles.findViewWithTag("lock-1"), R.id.text_battery_level));
    assertEquals("40%", text(tiles.findViewWithTag("ms-1"), R.id.text_humidity));
    assertEquals("120 ℉", text(tiles.findViewWithTag("wt-1"), R.id.text_temperature));
    assertEquals("85 %", text(tiles.findViewWithTag("smoke-1"), R.id.text_battery_level));

    // LinkedHashMap keeps the taps in the listed order. Each expected class is compared exactly,
    // so wt-1 must open BaseDevicePopupFragment itself and not a subclass.
    Map<String, Class<?>> popups = new LinkedHashMap<>();
    popups.put("sw-1", SwitchControlFagment.class);
    popups.put("dim-1", DimmerControlFragment.class);
    popups.put("th-1", ThermostatControlFragment.class);
    popups.put("door-1", DoorControlFragment.class);
    popups.put("lock-1", KeyLockControlFragment.class);
    popups.put("ms-1", MultiSensorControlFragment.class);
    popups.put("wt-1", BaseDevicePopupFragment.class);
    popups.put("smoke-1", SmokeAlarmControlFragment.class);
    popups.put("flood-1", WaterAlarmControlFragment.class);
    for (Map.Entry<String, Class<?>> popup : popups.entrySet()) {
      tiles.findViewWithTag(popup.getKey()).performClick();
      // The click's fragment transaction gets time to commit before the popup is looked up by the
      // tag all popups share.
      AppDriver.settle(50);
      BaseDevicePopupFragment shown = (BaseDevicePopupFragment) devices.getSupportFragmentManager()
        .findFragmentByTag(BaseDevicePopupFragment.TAG);
      assertEquals(popup.getKey(), popup.getValue(), shown.getClass());
      // The device address in the failure message names the tile that went wrong.
      assertEquals(popup.getKey(), shown.getDevice().getDeviceAddress());
    }

    // The camera tile starts an activity instead of showing a popup, and the device travels in the
    // "deviceObject" extra.
    tiles.findViewWithTag("cam-1").performClick();
    Intent video = shadowOf(devices).getNextStartedActivity();
    assertEquals(VideoPlaybackActivity.class.getName(), video.getComponent().getClassName());
    assertEquals("cam-1", ((Device) video.getSerializableExtra("deviceObject")).getDeviceAddress());
  }
}
