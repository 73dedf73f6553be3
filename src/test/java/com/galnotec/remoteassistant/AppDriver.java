package com.galnotec.remoteassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnotec.remoteassistant.ui.DeviceGroupActivity;
import com.galnotec.remoteassistant.ui.LoginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServers;

/**
 * Does for the tests and the start command what Android does for the app: runs the services it
 * starts (an IntentService once per intent, other services once, kept alive) and the main
 * looper, and reads what a screen shows.
 */
public final class AppDriver {
  private static final long TIMEOUT_MS = 15000;
  private static final Map<Class<?>, ServiceController<?>> LIVE_SERVICES = new HashMap<>();

  private AppDriver() {
  }

  /** Starts the activity of the intent, as Android would, and lets it settle. */
  @SuppressWarnings("unchecked")
  public static Activity start(Intent intent) {
    try {
      Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
      Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
      settle(300);
      return activity;
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** Types the credentials on the sign-in screen and taps Sign in. */
  public static void submitSignIn(Activity signInScreen, String userName, String password) {
    ((EditText) signInScreen.findViewById(R.id.edit_user_name)).setText(userName);
    ((EditText) signInScreen.findViewById(R.id.edit_password)).setText(password);
    signInScreen.findViewById(R.id.btn_login).performClick();
  }

  /** Signs in on the sign-in screen and starts the screen it opens next. */
  public static Activity signIn(Activity signInScreen, String userName, String password) {
    submitSignIn(signInScreen, userName, password);
    return start(nextActivity(signInScreen));
  }

  /**
   * Signs in with the seed account that has devices and opens the Devices entry, once its ten
   * tiles are shown and the update listener has greeted the dispatcher.
   */
  public static FragmentActivity openDevices() {
    Context app = RuntimeEnvironment.getApplication();
    signIn(start(new Intent(app, LoginActivity.class)), "one@example.com", "secret1");
    FragmentActivity devices = (FragmentActivity) start(new Intent(app, DeviceGroupActivity.class));
    ViewGroup tiles = (ViewGroup) devices.findViewById(R.id.device_container);
    waitFor("the device tiles", () -> tiles.getChildCount() == 10);
    waitFor("the dispatcher greeting", () -> CacheHelper.getIsConnectedToController(app));
    return devices;
  }

  /** Whether the stand-in received a request that starts so and holds each part. */
  public static boolean received(StandInServers servers, String start, String... parts) {
    for (String request : servers.requests()) {
      boolean all = request.startsWith(start);
      for (String part : parts) {
        all &= request.contains(part);
      }
      if (all) {
        return true;
      }
    }
    return false;
  }

  /** Waits for the activity to start another one, and gives its intent. */
  public static Intent nextActivity(Activity activity) {
    waitFor("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
    return shadowOf(activity).getNextStartedActivity();
  }

  /** Runs the main looper and the started services until the condition holds. */
  public static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + TIMEOUT_MS;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      runStartedServices();
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Lets the app run for a while, for things that must not happen. */
  public static void settle(long millis) {
    long end = System.currentTimeMillis() + millis;
    waitFor("time to pass", () -> System.currentTimeMillis() > end);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void runStartedServices() {
    Intent intent;
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      try {
        Class cls = Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(cls)) {
          Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
        } else if (LIVE_SERVICES.containsKey(cls)) {
          LIVE_SERVICES.get(cls).withIntent(intent).startCommand(0, 1);
        } else {
          LIVE_SERVICES.put(cls, Robolectric.buildService((Class<? extends Service>) cls, intent)
            .create().startCommand(0, 1));
        }
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Stops the long-running services, as Android would when the app ends. */
  public static void stopServices() {
    for (ServiceController<?> service : LIVE_SERVICES.values()) {
      service.destroy();
    }
    LIVE_SERVICES.clear();
  }

  /** The texts and controls on the activity's screen and in an open dialog, one line each. */
  public static List<String> screen(Activity activity) {
    List<String> lines = new ArrayList<>();
    describe(activity.getWindow().getDecorView(), lines);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      lines.add("dialog:");
      describe(dialog.getWindow().getDecorView(), lines);
    }
    return lines;
  }

  private static void describe(View view, List<String> lines) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof WebView) {
      lines.add("[web page] " + shadowOf((WebView) view).getLastLoadedUrl());
    } else if (view instanceof EditText) {
      lines.add("[field] " + ((EditText) view).getHint() + ": " + ((EditText) view).getText());
    } else if (view instanceof CompoundButton) {
      lines.add("[toggle " + (((CompoundButton) view).isChecked() ? "on" : "off") + "] "
        + ((TextView) view).getText());
    } else if (view instanceof android.widget.Button) {
      lines.add("[button] " + ((TextView) view).getText());
    } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      lines.add(((TextView) view).getText().toString());
    } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && view.getId() > 0) {
      lines.add("[image] " + view.getResources().getResourceEntryName(view.getId()));
    }
    if (view instanceof ListView) {
      ListView list = (ListView) view;
      for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
        describe(list.getAdapter().getView(i, null, list), lines);
      }
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        describe(((ViewGroup) view).getChildAt(i), lines);
      }
    }
  }
}
