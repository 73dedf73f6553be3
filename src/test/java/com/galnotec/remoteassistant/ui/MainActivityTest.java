/*
 * Runs MainActivity with a signed-in session stored through CacheHelper before each test and
 * checks the web view it hosts. The tests cover the page it loads, back navigation through the
 * page history, sign-out caught from a page load, and colours set by the page through its
 * JavaScript interface. Robolectric's ShadowWebView records the loads and back calls that the
 * assertions read.
 */
package com.galnotec.remoteassistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.galnotec.remoteassistant.CacheHelper;
import com.galnotec.remoteassistant.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The application context shares the stored values with every activity built in a test.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void signedIn() {
    // Saves the four values the screen reads at start, the same ones a successful sign-in stores.
    CacheHelper.saveAutoLoginEndpoint(context, "/Home/AutoLogin?session=s-101/");
    CacheHelper.saveAuthHeader(context, "Basic b25lQGV4YW1wbGUuY29tOnNlY3JldDE=");
    CacheHelper.saveCurrentUserId(context, 101);
    CacheHelper.saveCurrentUserName(context, "one@example.com");
  }

  private static ShadowWebView webView(MainActivity activity) {
    return shadowOf((WebView) activity.findViewById(R.id.webview));
  }

  @Test
  public void portalLoadsTheAutoLoginUrlAndBackWalksItsHistory() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowWebView web = webView(activity);
    // The loaded URL carries the stored endpoint without its leading and trailing slash.
    assertEquals("https://portal.example/Home/AutoLogin?session=s-101", web.getLastLoadedUrl());

    web.pushEntryToHistory("https://portal.example/Devices");
    // The shadow web view must be told it can go back; the back key is then consumed and goBack is
    // called once.
    web.setCanGoBack(true);
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals(1, web.getGoBackInvocations());
  }

  @Test
  public void signOutClearsTheSessionAndShowsSignIn() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView view = (WebView) activity.findViewById(R.id.webview);

    // A load of the log-out page is passed straight to the web view client, as the page itself
    // would trigger it.
    webView(activity).getWebViewClient().onLoadResource(view, "https://portal.example/Home/LogOut");

    assertEquals(LoginActivity.class.getName(),
      shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
    assertEquals(null, CacheHelper.getAutoLoginEndpoint(context));
    assertEquals(null, CacheHelper.getAuthHeader(context));
    // After sign-out the user id reads -1 and the text values read null.
    assertEquals(-1, CacheHelper.getCurrentUserId(context));
    assertEquals(null, CacheHelper.getCurrentUserName(context));
  }

  @Test
  public void visualStyleIsSavedAppliedAndKeptAndABadColourIsIgnored() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    AppWebViewFragment.JsInterface page =
      (AppWebViewFragment.JsInterface) webView(activity).getJavascriptInterface("android");

    page.setVisualStyle("{\"Style\":{\"statusBarColor\":\"#112233\",\"navigationBarColor\":\"#445566\"}}");
    // The second call carries an unparseable colour; the test expects it to change nothing, not
    // even the stored status bar colour.
    page.setVisualStyle("{\"Style\":{\"statusBarColor\":\"not a colour\"}}");
    // The colours are applied on the main looper, so it is idled before the window is read.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(Color.parseColor("#112233"), activity.getWindow().getStatusBarColor());
    assertEquals(Color.parseColor("#445566"), activity.getWindow().getNavigationBarColor());
    assertEquals("#112233", CacheHelper.getStatusBarColor(context));

    // A new activity applies the saved colours at start.
    MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Color.parseColor("#112233"), next.getWindow().getStatusBarColor());
    assertEquals(Color.parseColor("#445566"), next.getWindow().getNavigationBarColor());
  }
}
