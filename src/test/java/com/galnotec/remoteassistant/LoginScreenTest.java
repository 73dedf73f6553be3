package com.galnotec.remoteassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;



import com.galnotec.remoteassistant.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

  @Test
  public void launcherOpensSignInForm() {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage("com.galnotec.remoteassistant");
    Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    Button signIn = activity.findViewById(R.id.btn_login);
    assertEquals("Sign in", signIn.getText().toString());
    assertTrue(activity.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
  }
}
