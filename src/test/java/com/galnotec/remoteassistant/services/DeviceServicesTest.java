/*
 * Runs the device services end to end against the servers started by StandInServers. Each test
 * starts signed in with the seed account and ends with AppDriver stopping the long-running
 * services. Results are observed in three places: the local broadcasts collected by the receiver
 * that listen registers, the rows DeviceRepository then holds, and the requests the servers
 * recorded. AppDriver.waitFor drives the main looper and the started services until an expected
 * count is reached, so the assertions that follow read settled state.
 */
package com.galnotec.remoteassistant.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.galnotec.remoteassistant.AppDriver;
import com.galnotec.remoteassistant.CacheHelper;
import com.galnotec.remoteassistant.database.DeviceRepository;
import com.galnotec.remoteassistant.ui.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
  /**
   * The controller address expected in the listener's greeting, and the connection the test sends
   * events to.
   */
  private static final String MAC = "00:1A:2B:3C:4D:01";
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Filled in arrival order, so tests can assert which broadcast came first.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  private StandInServers servers;

  @Before
  public void signIn() throws Exception {
    servers = StandInServers.start();
    AppDriver.signIn(AppDriver.start(new Intent(context, LoginActivity.class)), "one@example.com", "secret1");
  }

  @After
  public void stopServices() {
    // Destroys the services AppDriver kept alive, such as the update listener, so that a listener
    // from one test does not run into the next.
    AppDriver.stopServices();
  }

  private void listen(String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    // The receiver is never unregistered, and it only sees broadcasts sent through
    // LocalBroadcastManager.
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  private List<String> actions() {
    List<String> names = new ArrayList<>();
    for (Intent intent : broadcasts) {
      names.add(intent.getAction());
    }
    return names;
  }

  @Test
  public void groupsAndTheirDevicesAreStored() {
    listen(DeviceGroupsRequestService.ACTION_DEVICE_GROUP_UPDATE_SUCCESS,
      DeviceListRequestService.ACTION_DEVICE_LIST_UPDATE_SUCCESS);
    context.startService(new Intent(context, DeviceGroupsRequestService.class));
    // Three broadcasts fit one group success plus one device list success for each of the two
    // groups asserted below.
    AppDriver.waitFor("three broadcasts", () -> broadcasts.size() == 3);

    assertEquals(2, DeviceRepository.getDeviceGroups(context, 101).size());
    assertEquals(5, DeviceRepository.getDeviceListInGroup(context, 101, 1).size());
    // Index 1 of group 2 is expected to have no error and index 2 to have one, so the test depends
    // on the order in which the list is stored.
    assertEquals("Garage sensor", DeviceRepository.getDeviceListInGroup(context, 101, 2).get(1).getName());
    assertFalse(DeviceRepository.getDeviceListInGroup(context, 101, 2).get(1).getHasError());
    assertTrue(DeviceRepository.getDeviceListInGroup(context, 101, 2).get(2).getHasError());
    // Ten devices in all, five of them in group 1, leaves five in group 2.
    assertEquals(10, DeviceRepository.getAllDeviceList(context, 101).size());
    assertTrue(actions().contains(DeviceGroupsRequestService.ACTION_DEVICE_GROUP_UPDATE_SUCCESS));
    assertTrue(CacheHelper.getLastDeviceGroupUpdateTime(context) != null);
  }

  @Test
  public void historyIsStoredThenTheDeviceStateIsAnnounced() {
    listen(DeviceHistoryRequestService.ACTION_DEVICE_HISTORY_UPDATE_SUCCESS,
      DeviceHistoryRequestService.ACTION_DEVICE_STATE_CHANGED);
    // The history must be stored before the state change is announced. The assertions check the
    // order of the two broadcasts, and that the second one carries the device address.
    DeviceHistoryRequestService.requestDeviceHistory(context, "door-1");
    AppDriver.waitFor("two broadcasts", () -> broadcasts.size() == 2);

    assertEquals(2, DeviceRepository.getHistoryForDevice(context, "door-1").size());
    assertEquals(DeviceHistoryRequestService.ACTION_DEVICE_HISTORY_UPDATE_SUCCESS, actions().get(0));
    assertEquals(DeviceHistoryRequestService.ACTION_DEVICE_STATE_CHANGED, actions().get(1));
    assertEquals("door-1", broadcasts.get(1).getStringExtra(DeviceHistoryRequestService.EXTRA_CHANGED_DEVICE_ADDRESS));
  }

  @Test
  public void refusedRequestsAreAnnouncedWithTheirMessage() {
    listen(DeviceListRequestService.ACTION_DEVICE_LIST_UPDATE_ERROR,
      DeviceHistoryRequestService.ACTION_DEVICE_HISTORY_UPDATE_ERROR,
      DeviceGroupsRequestService.ACTION_DEVICE_GROUP_UPDATE_ERROR);
    // Overwriting the saved auth header makes the list and history requests fail with an error
    // text that contains 401. The groups request is expected to report only Connection error.
    CacheHelper.saveAuthHeader(context, "Basic bm9ib2R5Om5vdGhpbmc=");
    context.startService(new Intent(context, DeviceListRequestService.class)
      .putExtra(DeviceListRequestService.EXTRA_DEVICE_GROUP_ID, 1L));
    // The three requests are started together and their errors are expected to arrive in this
    // order: list, history, groups.
    DeviceHistoryRequestService.requestDeviceHistory(context, "door-1");
    context.startService(new Intent(context, DeviceGroupsRequestService.class));
    AppDriver.waitFor("three errors", () -> broadcasts.size() == 3);

    assertTrue(broadcasts.get(0).getStringExtra(DeviceListRequestService.EXTRA_ERROR_DESCRIPTION).contains("401"));
    assertTrue(broadcasts.get(1).getStringExtra(DeviceHistoryRequestService.EXTRA_ERROR_DESCRIPTION).contains("401"));
    assertEquals("Connection error", broadcasts.get(2).getStringExtra(DeviceGroupsRequestService.EXTRA_ERROR_DESCRIPTION));
    // A refused history request must store nothing for door-1.
    assertTrue(DeviceRepository.getHistoryForDevice(context, "door-1").isEmpty());
  }

  @Test
  public void listenerGreetsWithTheControllerAndFetchesHistoryOnADeviceEvent() {
    context.startService(new Intent(context, UpdateListenerService.class));
    AppDriver.waitFor("the greeting", () -> CacheHelper.getIsConnectedToController(context));
    // The greeting must match exactly: a DISPATCHER line carrying the ControllerID JSON with this
    // controller's mac.
    assertTrue(servers.requests().contains(
      "DISPATCHER ${\"type\":\"ControllerID\",\"args\":[{\"Key\":\"mac\",\"Value\":\"" + MAC + "\"}]}"));

    // A bare $ and then an event naming node lock-1 are pushed over the controller connection.
    // After the lock is opened, lock-1's history is expected to be fetched and stored, with
    // Unlocked as the first record.
    servers.sendToController(MAC, "$");
    servers.sendToController(MAC, "${\"args\":[{\"Key\":\"node\",\"Value\":\"lock-1\"}]}");
    context.startService(new Intent(context, ModifyKeyLockService.class)
      .setAction(ModifyKeyLockService.ACTION_OPEN_LOCK).putExtra("deviceAddress", "lock-1"));
    AppDriver.waitFor("the lock's history", () -> !DeviceRepository.getHistoryForDevice(context, "lock-1").isEmpty());
    assertEquals("Unlocked", DeviceRepository.getHistoryForDevice(context, "lock-1").get(0).getActionText());
  }

  private int greetings() {
    int count = 0;
    for (String request : servers.requests()) {
      // Each recorded request that starts with DISPATCHER counts as one greeting, so every
      // reconnect raises the count by one.
      count += request.startsWith("DISPATCHER ") ? 1 : 0;
    }
    return count;
  }

  private static boolean listenerRuns() {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      // The test has no handle on the listener, so it is found as a live thread named
      // SocketThread.
      if (thread.getName().equals("SocketThread") && thread.isAlive()) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void listenerReconnectsAfterTheServerEndsTheConnectionAndStopsWithTheService() {
    context.startService(new Intent(context, UpdateListenerService.class));
    AppDriver.waitFor("the greeting", () -> greetings() == 1);

    servers.dropControllers();
    // Fifteen seconds of settling give the listener time to notice the dropped connection. waitFor
    // then allows its own timeout for the second greeting.
    AppDriver.settle(15000);
    AppDriver.waitFor("the second greeting", () -> greetings() == 2);

    // After a second drop the services are stopped, and the listener thread is expected to end
    // rather than reconnect.
    servers.dropControllers();
    AppDriver.settle(200);
    AppDriver.stopServices();
    AppDriver.waitFor("the listener to end", () -> !listenerRuns());
  }
}
