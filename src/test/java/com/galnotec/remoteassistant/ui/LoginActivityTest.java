package com.galnotec.remoteassistant.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.galnotec.remoteassistant.CacheHelper;
import com.galnotec.remoteassistant.R;
import com.galnotec.remoteassistant.webapi.LoginVariantsJson;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

  @Test
  public void launcherOpensSignInForm() {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage("com.galnotec.remoteassistant");
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    Button signIn = (Button) activity.findViewById(R.id.btn_login);
    assertEquals("Sign in", signIn.getText().toString());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
  }

  @Test
  public void pickerReportsTheChosenAccount() {
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    LoginVariantsJson logins = new Gson().fromJson("{\"Logins\":["
      + "{\"UserId\":1,\"Login\":\"home\",\"AcceptedTermsOfServiceDate\":\"2026-01-01\",\"AutoLoginUrl\":\"a\"},"
      + "{\"UserId\":2,\"Login\":\"office\",\"AcceptedTermsOfServiceDate\":\"2026-01-01\",\"AutoLoginUrl\":\"b\"}]}",
      LoginVariantsJson.class);
    AccountPickerDialog.newInstance(logins.getLoginList())
      .show(activity.getSupportFragmentManager(), AccountPickerDialog.TAG);
    shadowOf(Looper.getMainLooper()).idle();

    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);

    assertEquals("b", CacheHelper.getAutoLoginEndpoint(activity));
    assertEquals(MainActivity.class.getName(),
      shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }
}
