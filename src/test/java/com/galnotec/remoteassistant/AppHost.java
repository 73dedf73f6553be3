package com.galnotec.remoteassistant;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

/**
 * The start command (see README): brings up the stand-in servers, then starts the app as Android
 * would, the Application from the manifest and then the launcher activity, and prints what the
 * screen shows. Not part of the test suite: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

  @Test
  public void start() throws Exception {
    StandInServers.start();
    System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
    Activity signIn = launch("Remote Assistant");
    show(signIn);

    System.out.println("Signing in as one@example.com");
    show(AppDriver.signIn(signIn, "one@example.com", "secret1"));

    Activity devices = launch("Devices");
    ViewGroup tiles = (ViewGroup) devices.findViewById(R.id.device_container);
    AppDriver.waitFor("the device tiles", () -> tiles.getChildCount() == 10);
    show(devices);
  }

  @After
  public void stop() {
    AppDriver.stopServices();
  }

  /** Starts the launcher entry with this label, as the home screen would. */
  static Activity launch(String label) throws ClassNotFoundException {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
      .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    for (ResolveInfo entry : pm.queryIntentActivities(intent, 0)) {
      if (label.equals(entry.loadLabel(pm).toString())) {
        System.out.println("Opening the launcher entry " + label);
        intent.setClassName(RuntimeEnvironment.getApplication(), entry.activityInfo.name);
        return AppDriver.start(intent);
      }
    }
    throw new AssertionError("no launcher entry " + label);
  }

  static void show(Activity activity) {
    System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
    for (String line : AppDriver.screen(activity)) {
      System.out.println("  " + line);
    }
  }
}
