/*
 * Tests the camera screen. From the device list, a camera tile starts VideoPlaybackActivity, which
 * must show MjpegView frames, send one move command per arrow button, and keep the video stream
 * path out of the log. A second test holds the screen's AsyncTask loads with a
 * PausedExecutorService to check pause, resume and recreation. A third checks that a camera the
 * servers do not answer for closes the screen with a toast.
 */
package com.galnotec.remoteassistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.camera.simplemjpeg.MjpegView;
import com.galnotec.remoteassistant.AppDriver;
import com.galnotec.remoteassistant.CacheHelper;
import com.galnotec.remoteassistant.R;

import greendao.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackActivityTest {

  @After
  public void stopServices() {
    AppDriver.stopServices();
  }

  @Test
  public void cameraStreamsFramesAndSendsTheFourMoves() throws Exception {
    StandInServers servers = StandInServers.start();
    FragmentActivity devices = AppDriver.openDevices();
    ((ViewGroup) devices.findViewById(R.id.device_container)).findViewWithTag("cam-1").performClick();
    // The intent from the tile is launched through AppDriver, because Robolectric only records
    // started activities.
    Activity video = AppDriver.start(shadowOf(devices).getNextStartedActivity());

    AppDriver.waitFor("the video view", () -> video.findViewById(R.id.video_view) != null);
    MjpegView view = (MjpegView) video.findViewById(R.id.video_view);
    // A frame has arrived once the view's drawable is set, and streaming must still be on.
    AppDriver.waitFor("a frame", () -> view.getDrawable() != null);
    assertTrue(view.isStreaming());

    // All four buttons are tapped first and each move is then waited for in turn, so the commands
    // may arrive in any order.
    for (int button : new int[] {R.id.btn_turn_left, R.id.btn_turn_right, R.id.btn_turn_up, R.id.btn_turn_down}) {
      video.findViewById(button).performClick();
    }
    for (String move : new String[] {"Left", "Right", "Up", "Down"}) {
      AppDriver.waitFor(move, () -> servers.requests().contains(
        "GET /decoder_control.cgi?user=viewer&cmd=ptzMove" + move));
    }
    // The camera's details were requested for cam-1 over TLS.
    assertTrue(servers.requests().contains("TLS GET /device/GetFoscam?deviceAddress=cam-1"));
    // No log message may contain the stream path.
    for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
      assertFalse(log.msg, log.msg.contains("videostream.cgi"));
    }
  }

  @Test
  public void comingBackOrRecreatedTheScreenStreamsOneVideo() throws Exception {
    StandInServers.start();
    // Without the device list, the auth header is saved here so the screen can make its requests.
    CacheHelper.saveAuthHeader(RuntimeEnvironment.getApplication(), "Basic b25lQGV4YW1wbGUuY29tOnNlY3JldDE=");
    Device camera = new Device();
    camera.setDeviceAddress("cam-1");
    // Loads started by the first setup are queued on this executor and never run, and the screen
    // is paused and stopped while they wait.
    PausedExecutorService loads = new PausedExecutorService();
    ShadowPausedAsyncTask.overrideExecutor(loads);
    ActivityController<VideoPlaybackActivity> screen = Robolectric.buildActivity(VideoPlaybackActivity.class,
      new Intent(RuntimeEnvironment.getApplication(), VideoPlaybackActivity.class)
        .putExtra(VideoPlaybackActivity.EXTRA_DEVICE_OBJECT, camera)).setup();
    screen.pause().stop();
    // Clearing the override lets the loads of the next start run.
    ShadowPausedAsyncTask.overrideExecutor(null);

    // Coming back to the stopped screen must start the stream even though the first loads never
    // ran.
    screen.restart().resume();
    AppDriver.waitFor("the video view", () -> screen.get().findViewById(R.id.video_view) != null);
    MjpegView view = (MjpegView) screen.get().findViewById(R.id.video_view);
    AppDriver.waitFor("the stream", view::isStreaming);

    screen.pause();
    // Pausing stops the stream, and resuming starts it again on the same view.
    AppDriver.waitFor("the stopped stream", () -> !view.isStreaming());
    screen.resume();
    AppDriver.waitFor("the stream again", view::isStreaming);

    screen.recreate();
    AppDriver.settle(500);
    // After recreation the manager holds exactly one fragment, so no second video fragment was
    // added.
    assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
  }

  @Test
  public void aCameraWithoutAnswerIsClosedWithAToast() throws Exception {
    StandInServers.start();
    Device unknown = new Device();
    // No camera is set up under this address; the screen is started with only this device.
    unknown.setDeviceAddress("cam-404");
    Activity video = AppDriver.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
      VideoPlaybackActivity.class).putExtra(VideoPlaybackActivity.EXTRA_DEVICE_OBJECT, unknown));

    AppDriver.waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("Failed to connect to camera", ShadowToast.getTextOfLatestToast());
    // The failed connection both shows the toast and finishes the activity.
    assertTrue(video.isFinishing());
  }
}
