/*
 * Covers the sign-in screen against the servers from StandInServers: the form, the account picker
 * for a user with more than one login, the terms dialog, field errors, and the shortcut taken when
 * a session is already saved. A successful path ends with MainActivity started and the auto-login
 * endpoint, auth header, user id and name kept through CacheHelper. signIn builds a fresh activity
 * and submits the form through AppDriver, so no test reuses an earlier activity.
 */
package com.galnotec.remoteassistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galnotec.remoteassistant.AppDriver;
import com.galnotec.remoteassistant.CacheHelper;
import com.galnotec.remoteassistant.R;
import com.galnotec.remoteassistant.database.DatabaseData;
import com.galnotec.remoteassistant.webapi.LoginVariantsJson;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
  /**
   * Gives access to the requests the servers recorded.
   */
  private StandInServers servers;

  @Before
  public void startServers() throws Exception {
    servers = StandInServers.start();
  }

  @After
  public void stopServices() {
    AppDriver.stopServices();
  }

  private static LoginActivity signIn(String userName, String password) {
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    AppDriver.submitSignIn(activity, userName, password);
    return activity;
  }

  /**
   * Class name of the next activity the given one started, read through AppDriver.
   */
  private static String startedActivity(LoginActivity activity) {
    return AppDriver.nextActivity(activity).getComponent().getClassName();
  }

  /**
   * The picker shows only after the server answers, so this waits until the latest dialog is an
   * AlertDialog that is showing.
   */
  private static AlertDialog pickerWhenShown() {
    AppDriver.waitFor("the account picker",
      () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  @Test
  public void launcherOpensSignInForm() {
    // Building from the package's launch intent checks that the launcher entry leads here with the
    // form visible.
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
    // Two logins are parsed from JSON so the picker can be tested without the servers; item 1 is
    // the second login.
    LoginVariantsJson logins = new Gson().fromJson("{\"Logins\":["
      + "{\"UserId\":1,\"Login\":\"home\",\"AcceptedTermsOfServiceDate\":\"2026-01-01\",\"AutoLoginUrl\":\"a\"},"
      + "{\"UserId\":2,\"Login\":\"office\",\"AcceptedTermsOfServiceDate\":\"2026-01-01\",\"AutoLoginUrl\":\"b\"}]}",
      LoginVariantsJson.class);
    AccountPickerDialog.newInstance(logins.getLoginList())
      .show(activity.getSupportFragmentManager(), AccountPickerDialog.TAG);
    // Idling the main looper lets the dialog fragment commit and show before it is clicked.
    shadowOf(Looper.getMainLooper()).idle();

    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);

    // Picking the second account stores its AutoLoginUrl "b" and opens the portal.
    assertEquals("b", CacheHelper.getAutoLoginEndpoint(activity));
    assertEquals(MainActivity.class.getName(),
      shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void oneAccountGoesToThePortalAndStoresTheDeviceSession() {
    LoginActivity activity = signIn("one@example.com", "secret1");

    assertEquals(MainActivity.class.getName(), startedActivity(activity));
    // A user with one login skips the picker; the stored endpoint and user id 101 come from the
    // server's reply.
    assertEquals("/Home/AutoLogin?session=s-101/", CacheHelper.getAutoLoginEndpoint(activity));
    // The expected header is "Basic " followed by the Base64 of user name, colon and password.
    assertEquals("Basic " + Base64.getEncoder().encodeToString(
      "one@example.com:secret1".getBytes(StandardCharsets.UTF_8)), CacheHelper.getAuthHeader(activity));
    assertEquals(101, CacheHelper.getCurrentUserId(activity));
    assertEquals("one@example.com", CacheHelper.getCurrentUserName(activity));
    // The controller MAC address from the reply is stored under the user id.
    assertEquals("00:1A:2B:3C:4D:01", DatabaseData.getUserInfo(activity, 101).getControllerMacAddress());
    // The credentials go as a TLS form post with the at sign encoded as %40, and a TLS GET of the
    // login endpoint is also recorded.
    assertTrue(servers.requests().contains("TLS POST /mobileapi/getlogins email=one%40example.com&password=secret1"));
    assertTrue(servers.requests().contains("TLS GET /MobileApi/Login"));
  }

  @Test
  public void twoAccountsShowThePickerAndThePickGoesOn() {
    LoginActivity activity = signIn("two@example.com", "secret2");
    AlertDialog picker = pickerWhenShown();
    // The picker lists both accounts; choosing item 1 carries on with that account's session and
    // user id 201.
    assertEquals(2, picker.getListView().getAdapter().getCount());

    shadowOf(picker).clickOnItem(1);

    assertEquals(MainActivity.class.getName(), startedActivity(activity));
    assertEquals("Home/AutoLogin?session=s-202", CacheHelper.getAutoLoginEndpoint(activity));
    assertEquals(201, CacheHelper.getCurrentUserId(activity));
  }

  @Test
  public void termsAreShownAcceptedAndPosted() {
    LoginActivity activity = signIn("new@example.com", "secret3");
    // For this user the terms dialog appears before the portal, so the test waits for its
    // fragment.
    AppDriver.waitFor("the terms", () -> activity.getSupportFragmentManager()
      .findFragmentByTag(TermsOfServiceDialog.TAG) != null);
    TermsOfServiceDialog terms = (TermsOfServiceDialog) activity.getSupportFragmentManager()
      .findFragmentByTag(TermsOfServiceDialog.TAG);
    TextView text = (TextView) terms.getView().findViewById(R.id.text_terms);
    assertTrue(text.getText().toString().contains("Use the remote assistant"));

    // Confirming posts acceptance for user 301 and then opens the portal with that user's session.
    terms.getView().findViewById(R.id.btn_confirm).performClick();

    assertEquals(MainActivity.class.getName(), startedActivity(activity));
    assertTrue(servers.requests().contains("POST /User/AcceptTermsOfService?userId=301"));
    assertEquals("Home/AutoLogin?session=s-301", CacheHelper.getAutoLoginEndpoint(activity));
  }

  @Test
  public void termsThatCannotBePostedLeaveTheUserOnSignIn() {
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    // A login with UserId 999 and no name is passed straight to onTermsAccepted, without the
    // dialog.
    LoginVariantsJson.LoginJson unknown = new Gson().fromJson("{\"UserId\":999,\"AutoLoginUrl\":\"x\"}",
      LoginVariantsJson.LoginJson.class);

    activity.onTermsAccepted(unknown);
    AppDriver.waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);

    // The failed post shows the connection toast, starts no activity and stores no endpoint.
    assertEquals("Connection error. Please try again later", ShadowToast.getTextOfLatestToast());
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
    assertEquals(null, CacheHelper.getAutoLoginEndpoint(activity));
  }

  @Test
  public void checkedMistakesShowOnTheFields() {
    // The empty user name is rejected by the form itself, so its error is present without waiting.
    LoginActivity empty = signIn("", "secret1");
    assertEquals("This field is required",
      ((EditText) empty.findViewById(R.id.edit_user_name)).getError().toString());

    LoginActivity unknown = signIn("one@example.com", "wrong");
    EditText password = (EditText) unknown.findViewById(R.id.edit_password);
    // A wrong password is known only after the server answers, so the error is waited for, and no
    // endpoint is saved.
    AppDriver.waitFor("the password error", () -> password.getError() != null);
    assertEquals("This password is incorrect", password.getError().toString());
    assertEquals(null, CacheHelper.getAutoLoginEndpoint(unknown));
  }

  @Test
  public void secondStartGoesStraightToThePortal() {
    // A saved endpoint alone makes the next start skip the form.
    CacheHelper.saveAutoLoginEndpoint(RuntimeEnvironment.getApplication(), "Home/AutoLogin?session=s-101");

    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

    assertEquals(MainActivity.class.getName(), startedActivity(activity));
    assertTrue(activity.isFinishing());
  }
}
