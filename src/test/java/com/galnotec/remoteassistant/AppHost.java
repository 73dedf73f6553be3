package com.galnotec.remoteassistant;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
    show(launch(Intent.CATEGORY_LAUNCHER));
  }

  @After
  public void stop() {
    AppDriver.stopServices();
  }

  @SuppressWarnings("unchecked")
  static Activity launch(String category) throws ClassNotFoundException {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category)
      .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    String name = RuntimeEnvironment.getApplication().getPackageManager()
      .queryIntentActivities(intent, 0).get(0).activityInfo.name;
    intent.setClassName(RuntimeEnvironment.getApplication(), name);
    Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent)
      .setup().get();
    AppDriver.settle(1000);
    return activity;
  }

  static void show(Activity activity) {
    System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
    for (String line : AppDriver.screen(activity)) {
      System.out.println("  " + line);
    }
  }
}
