/*
 * Exercises each device popup against the servers from StandInServers. A test taps a tile, works
 * the popup's controls, then waits until the matching request reaches the servers or the popup
 * changes. Every wait goes through AppDriver.waitFor, so each step holds until its condition is
 * met. Failures are forced mid-test by saving a different auth header through refuseCommands; the
 * popups are then expected to put their controls back, show a toast, or leave no timer that
 * crashes later. The history tests check both the list a popup draws and the rows kept by
 * DeviceRepository.
 */
package com.galnotec.remoteassistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnotec.remoteassistant.AppDriver;
import com.galnotec.remoteassistant.CacheHelper;
import com.galnotec.remoteassistant.R;
import com.galnotec.remoteassistant.database.DeviceRepository;
import com.galnotec.remoteassistant.services.DeviceHistoryRequestService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class DevicePopupsTest {
  /**
   * Holds the servers of the current test; the tests read recorded requests and each device's
   * server-side state from it.
   */
  private StandInServers servers;
  private FragmentActivity devices;

  /**
   * Every test starts with the servers up and the device list open, so the helpers below can work
   * on the tiles at once.
   */
  @Before
  public void openDevices() throws Exception {
    servers = StandInServers.start();
    devices = AppDriver.openDevices();
  }

  @After
  public void stopServices() {
    AppDriver.stopServices();
  }

  /** Taps the device's tile and gives the popup's view. */
  private View open(String address) {
    ((ViewGroup) devices.findViewById(R.id.device_container)).findViewWithTag(address).performClick();
    // The pause lets the click's fragment transaction commit, so the lookup by the shared tag
    // finds the popup just opened.
    AppDriver.settle(50);
    return devices.getSupportFragmentManager().findFragmentByTag(BaseDevicePopupFragment.TAG).getView();
  }

  /**
   * Gives the fragment registered under the shared tag, for calls that need the fragment rather
   * than its view.
   */
  private BaseDevicePopupFragment popup() {
    return (BaseDevicePopupFragment) devices.getSupportFragmentManager().findFragmentByTag(BaseDevicePopupFragment.TAG);
  }

  /**
   * Replaces the saved auth header with another one; commands sent after this are expected to
   * fail.
   */
  private void refuseCommands() {
    CacheHelper.saveAuthHeader(devices, "Basic bm9ib2R5Om5vdGhpbmc=");
  }

  /**
   * Waits until a recorded request starts with the given text and contains every given part.
   */
  private void waitForRequest(String start, String... parts) {
    AppDriver.waitFor(start, () -> AppDriver.received(servers, start, parts));
  }

  @Test
  public void switchSendsItsLevelAndAnErrorRestoresTheToggle() {
    View view = open("sw-1");
    CompoundButton toggle = (CompoundButton) view.findViewById(R.id.btn_dimmer_toggle);
    // The switch starts off. A tap should send value 100 and hide the toggle while the command is
    // in flight.
    assertFalse(toggle.isChecked());

    toggle.performClick();
    assertEquals(View.GONE, toggle.getVisibility());
    waitForRequest("POST /device/DimmerModify", "deviceAddress=sw-1", "value=100");
    AppDriver.waitFor("the device event", () -> toggle.getVisibility() == View.VISIBLE);
    // The toggle comes back only after the device event, and the server's stored state shows the
    // new level.
    assertEquals(100, servers.device("sw-1").get("StateValue").getAsInt());

    refuseCommands();
    toggle.performClick();
    // With the refused header, the toggle comes back on the error path with its check undone, so
    // it is off again.
    AppDriver.waitFor("the error", () -> toggle.getVisibility() == View.VISIBLE);
    assertFalse(toggle.isChecked());
  }

  @Test
  public void dimmerSendsToggleAndLevelRefreshesItsRowAndAnErrorRestoresTheSlider() {
    View view = open("dim-1");
    CompoundButton toggle = (CompoundButton) view.findViewById(R.id.light_toggle);
    SeekBar level = (SeekBar) view.findViewById(R.id.light_level);
    assertTrue(toggle.isChecked());
    assertEquals(60, level.getProgress());

    toggle.performClick();
    // Unchecking the light sends value 0, with the address and value as a form body.
    waitForRequest("POST /device/DimmerModify deviceAddress=dim-1&value=0");
    // The command must also update the stored row; the second entry of the list read with 101 and
    // 1 is expected to be this dimmer.
    AppDriver.waitFor("the refreshed row",
      () -> DeviceRepository.getDeviceListInGroup(devices, 101, 1).get(1).getStateValue() == 0);

    level.setProgress(30);
    ((DimmerControlFragment) popup()).onStopTrackingTouch(level);
    waitForRequest("POST /device/DimmerModify deviceAddress=dim-1&value=30");

    refuseCommands();
    level.setProgress(10);
    ((DimmerControlFragment) popup()).onStopTrackingTouch(level);
    // After the refused 10, the slider returns to 60, the level shown when the popup opened, not
    // the 30 sent in between, and it is visible again.
    AppDriver.waitFor("the restored slider", () -> level.getProgress() == 60 && level.getVisibility() == View.VISIBLE);
  }

  @Test
  public void lockOpensWhenUncheckedAndAnErrorRestoresTheToggle() {
    View view = open("lock-1");
    CompoundButton toggle = (CompoundButton) view.findViewById(R.id.key_lock_toggle);
    // The lock toggle starts checked; unchecking it sends value 0.
    assertTrue(toggle.isChecked());

    toggle.performClick();
    waitForRequest("POST /device/LockModify deviceAddress=lock-1&value=0");
    AppDriver.waitFor("the device event", () -> toggle.getVisibility() == View.VISIBLE);

    refuseCommands();
    // The toggle is forced off first, so the tap turns it on and sends a new command, which the
    // refused header makes fail.
    toggle.setChecked(false);
    toggle.performClick();
    AppDriver.waitFor("the error", () -> toggle.getVisibility() == View.VISIBLE);
    assertTrue(toggle.isChecked());
    // The server still shows the unlocked icon from the first command, so the failed command
    // changed nothing there.
    assertEquals("lock-unlocked", servers.device("lock-1").get("ListIcon").getAsString());
  }

  @Test
  public void thermostatBatchesTapsIntoThePointsOfItsModeAndSetsTheMode() {
    View view = open("th-1");
    TextView temperature = (TextView) view.findViewById(R.id.text_temperature);
    CompoundButton mode = (CompoundButton) view.findViewById(R.id.switch_mode);
    // The mode switch starts checked, and in that mode the plus button moves the heat point.
    assertTrue(mode.isChecked());

    view.findViewById(R.id.btn_plus).performClick();
    view.findViewById(R.id.btn_plus).performClick();
    // Two taps move the shown value from 70 to 72 at once, but only one request, carrying 72, is
    // expected.
    assertEquals("72 ℉", temperature.getText().toString());
    waitForRequest("POST /device/ThermostatSetHeatPoints deviceAddress=th-1&value=72");
    // The extra wait covers a delayed send; a request with 71 would mean the first tap went out on
    // its own.
    AppDriver.settle(1200);
    assertFalse(AppDriver.received(servers, "POST /device/ThermostatSetHeatPoints deviceAddress=th-1&value=71"));

    mode.performClick();
    // Tapping the switch sends mode 2, and the server stores it.
    waitForRequest("POST /device/ThermostatSetMode deviceAddress=th-1&thermostatMode=2");
    assertEquals(2, servers.device("th-1").get("ThermostatMode").getAsInt());

    mode.setChecked(false);
    // With the switch unchecked, minus targets the cool point, and the request carries 69.
    view.findViewById(R.id.btn_minus).performClick();
    waitForRequest("POST /device/ThermostatSetCoolPoints deviceAddress=th-1&value=69");

    refuseCommands();
    view.findViewById(R.id.btn_minus).performClick();
    // This failure shows only as a toast; no control state is checked.
    AppDriver.waitFor("the error", () -> "Failed to execute command".equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void popupsBlurWhatIsBehindThemAndAClosedPopupIsLeftAlone() {
    View dimmer = open("dim-1");
    // The popup view's parent is the container whose background receives the blurred image.
    View container = (View) dimmer.getParent();
    AppDriver.waitFor("the blurred background", () -> container.getBackground() instanceof BitmapDrawable);
    View level = dimmer.findViewById(R.id.light_level);
    // The level bar must sit below the top of its parent before updateBlurView is asked about it,
    // and the call is expected to return true.
    assertTrue(level.getY() > 0);
    assertTrue(popup().updateBlurView(level));

    // Opening the door popup replaces the dimmer's; the container's current background is kept to
    // compare after a fresh layout pass.
    open("door-1");
    Drawable closed = container.getBackground();
    devices.getWindow().getDecorView().requestLayout();
    AppDriver.settle(100);
    // A layout of the whole window must not give the closed popup's container a new background.
    assertSame(closed, container.getBackground());
  }

  @Test
  public void popupsClosedBeforeTheirTimerFiresDoNotCrash() {
    // Throwables reaching the default handler are gathered in this list; comparing it with an
    // empty list prints any that arrived.
    List<Throwable> crashes = new ArrayList<>();
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    try {
      // Each popup is left with pending work (a level command from the dimmer, a plus tap on the
      // thermostat) and then closed by opening the next one.
      SeekBar level = (SeekBar) open("dim-1").findViewById(R.id.light_level);
      level.setProgress(30);
      ((DimmerControlFragment) popup()).onStopTrackingTouch(level);
      open("th-1").findViewById(R.id.btn_plus).performClick();
      open("door-1");
      // The pause outlasts the 1200 wait used in the thermostat test, so timers left by closed
      // popups get their chance to fire before the check.
      AppDriver.settle(1500);
    } finally {
      // Restored in finally so the handler does not leak into other tests, even when opening a
      // popup throws.
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
    assertEquals(new ArrayList<Throwable>(), crashes);
  }

  @Test
  public void smokeAlarmAsksForFreshHistoryAndShowsIt() {
    View view = open("smoke-1");
    ListView list = (ListView) view.findViewById(R.id.list);
    // The smoke history arrives from the servers after the popup opens, so the test waits for both
    // entries.
    AppDriver.waitFor("the history", () -> list.getAdapter().getCount() == 2);

    View first = list.getAdapter().getView(0, null, list);
    // Rows are built through the adapter directly. The first entry shows the active icon and the
    // second the idle one.
    assertEquals("Jan 4, 18:00", ((TextView) first.findViewById(R.id.text1)).getText().toString());
    assertEquals(R.drawable.ic_smoke_alarm_active,
      shadowOf(((ImageView) first.findViewById(R.id.img_picture)).getDrawable()).getCreatedFromResId());
    View second = list.getAdapter().getView(1, null, list);
    assertEquals(R.drawable.ic_smoke_alarm_idle,
      shadowOf(((ImageView) second.findViewById(R.id.img_picture)).getDrawable()).getCreatedFromResId());
  }

  @Test
  public void sensorPopupsShowReadingsAndStoredHistory() {
    // Both histories are requested and stored before any popup opens, so these popups can show
    // stored rows.
    DeviceHistoryRequestService.requestDeviceHistory(devices, "door-1");
    DeviceHistoryRequestService.requestDeviceHistory(devices, "ms-1");
    AppDriver.waitFor("the stored history", () -> DeviceRepository.getHistoryForDevice(devices, "ms-1").size() == 2
      && DeviceRepository.getHistoryForDevice(devices, "door-1").size() == 2);

    View door = open("door-1");
    // The door reads closed now, while its first history row shows the open icon.
    assertEquals("Closed", ((TextView) door.findViewById(R.id.text_door_state)).getText().toString());
    ListView doorHistory = (ListView) door.findViewById(R.id.list);
    AppDriver.waitFor("the door history", () -> doorHistory.getAdapter().getCount() == 2);
    View opened = doorHistory.getAdapter().getView(0, null, doorHistory);
    assertEquals(R.drawable.ic_door_open,
      shadowOf(((ImageView) opened.findViewById(R.id.img_picture)).getDrawable()).getCreatedFromResId());

    View sensor = open("ms-1");
    assertEquals("72°", ((TextView) sensor.findViewById(R.id.text_temperature_level)).getText().toString());
    assertEquals("90%", ((TextView) sensor.findViewById(R.id.text_battery_level)).getText().toString());
    assertEquals("300", ((TextView) sensor.findViewById(R.id.text_luminance_level)).getText().toString());
    ListView sensorHistory = (ListView) sensor.findViewById(R.id.list);
    AppDriver.waitFor("the sensor history", () -> sensorHistory.getAdapter().getCount() == 2);
    TextView humidity = (TextView) sensorHistory.getAdapter().getView(0, null, sensorHistory).findViewById(R.id.text1);
    // The sensor row joins the reading and its time with a tab, and the humidity icon sits in the
    // left compound drawable slot.
    assertEquals("Humidity 40% \t Jan 5, 10:00", humidity.getText().toString());
    assertEquals(R.drawable.ic_humidity, shadowOf(humidity.getCompoundDrawables()[0]).getCreatedFromResId());
  }
}
