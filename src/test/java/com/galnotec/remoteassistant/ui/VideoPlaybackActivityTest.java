package com.galnotec.remoteassistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.camera.simplemjpeg.MjpegView;
import com.galnotec.remoteassistant.AppDriver;
import com.galnotec.remoteassistant.R;

import greendao.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
    Activity video = AppDriver.start(shadowOf(devices).getNextStartedActivity());

    AppDriver.waitFor("the video view", () -> video.findViewById(R.id.video_view) != null);
    MjpegView view = (MjpegView) video.findViewById(R.id.video_view);
    AppDriver.waitFor("a frame", () -> view.getDrawable() != null);
    assertTrue(view.isStreaming());

    for (int button : new int[] {R.id.btn_turn_left, R.id.btn_turn_right, R.id.btn_turn_up, R.id.btn_turn_down}) {
      video.findViewById(button).performClick();
    }
    for (String move : new String[] {"Left", "Right", "Up", "Down"}) {
      AppDriver.waitFor(move, () -> servers.requests().contains(
        "GET /decoder_control.cgi?user=viewer&cmd=ptzMove" + move));
    }
    assertTrue(servers.requests().contains("GET /device/GetFoscam?deviceAddress=cam-1"));
  }

  @Test
  public void aCameraWithoutAnswerIsClosedWithAToast() throws Exception {
    StandInServers.start();
    Device unknown = new Device();
    unknown.setDeviceAddress("cam-404");
    Activity video = AppDriver.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
      VideoPlaybackActivity.class).putExtra(VideoPlaybackActivity.EXTRA_DEVICE_OBJECT, unknown));

    AppDriver.waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("Failed to connect to camera", ShadowToast.getTextOfLatestToast());
    assertTrue(video.isFinishing());
  }
}
