/*
 * Hosts the app's web view fragment and tints the system bars. onCreate restores the cached status
 * and navigation bar colours. onAppStyleChanged parses new style JSON from the fragment, caches
 * both colours and applies them, so they survive the next launch. Back presses go to the fragment
 * first, and onLogOut clears the cached session before returning to LoginActivity.
 */
package com.galnotec.remoteassistant.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.galnotec.remoteassistant.CacheHelper;
import com.galnotec.remoteassistant.R;
import com.galnotec.remoteassistant.webapi.StyleJson;

import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.ContentView;

@ContentView(R.layout.activity_main)
public class MainActivity extends RoboActionBarActivity implements AppWebViewFragment.WebActionsListener {
    /**
     * Colours the status bar on KitKat, where the window has no status bar colour setter.
     */
    private SystemBarTintManager _tintManager;
    /**
     * Created on the main thread in onCreate, so colour changes posted through it run on the main
     * thread whichever thread calls parseStyleAttributes.
     */
    private Handler _uiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        Window window = getWindow();
        // From Lollipop on, the window draws the bar backgrounds so setStatusBarColor works;
        // KitKat only gets a translucent status bar for the tint manager to colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        } else
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.activity_main);

        _uiHandler = new Handler();

        FragmentManager fm = getSupportFragmentManager();
        // Reuses a fragment restored with the activity state, found by its tag, instead of adding
        // a second one.
        Fragment fragment = fm.findFragmentByTag(AppWebViewFragment.TAG);
        if (fragment == null) {
            fragment = new AppWebViewFragment();
            fm.beginTransaction().add(R.id.fragment_container, fragment, AppWebViewFragment.TAG).commit();
        } else {
            fm.beginTransaction().attach(fragment).commit();
        }

        _tintManager = new SystemBarTintManager(this);
        String navigationBarColor = CacheHelper.getNavigationBarColor(this);
        String statusBarColor = CacheHelper.getStatusBarColor(this);
        // Cached colours are applied only when present, so a first launch keeps the theme's bars.
        if (!TextUtils.isEmpty(statusBarColor)) {
            applyStatusBarColor(statusBarColor);
        }
        if (!TextUtils.isEmpty(navigationBarColor)) {
            applyNavigationBarColor(navigationBarColor);
        }
    }

    @Override
    public void onLogOut() {
        // LoginActivity treats a non-empty endpoint as logged in, so it is cleared before
        // returning there.
        CacheHelper.saveAutoLoginEndpoint(this, null);
        CacheHelper.clearLoginInfo(this);
        Intent login = new Intent(this, LoginActivity.class);
        login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(login);
        finish();
    }

    @Override
    public void onAppStyleChanged(String json) {
        parseStyleAttributes(json);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment gets Back first, e.g. to step back in its own history; only unhandled
        // presses reach the default handling, which finishes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(AppWebViewFragment.TAG);
            if (fragment != null) {
                boolean handled = ((AppWebViewFragment) fragment).checkBackButtonClick();
                if (handled)
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void parseStyleAttributes(String json) {
        // Empty or unparsable JSON is ignored, leaving the current colours and cache unchanged.
        if (TextUtils.isEmpty(json)) return;

        Gson gson = new Gson();
        StyleJson styleJson;
        try {
            styleJson = gson.fromJson(json, StyleJson.class);
        } catch (Exception ignore) {
            return;
        }

        final String navigationBarColor = styleJson.getStyleAttributes().getNavigationBarColor();
        final String statusBarColor = styleJson.getStyleAttributes().getStatusBarColor();

        // Both colours are cached before they are applied, so the next onCreate restores them.
        CacheHelper.saveNavigationBarColor(this, navigationBarColor);
        CacheHelper.saveStatusBarColor(this, statusBarColor);

        applyNavigationBarColor(navigationBarColor);
        applyStatusBarColor(statusBarColor);
    }

    private void applyNavigationBarColor(final String color) {
        if (!TextUtils.isEmpty(color)) {
            _uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Color.parseColor throws IllegalArgumentException for an unrecognised
                        // value, and the colour is then skipped; before Lollipop the navigation
                        // bar is left unchanged.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            getWindow().setNavigationBarColor(Color.parseColor(color));
                        }
                    } catch (IllegalArgumentException ignore) {}
                }
            });
        }
    }


    private void applyStatusBarColor(final String color) {
        if (!TextUtils.isEmpty(color)) {
            _uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            getWindow().setStatusBarColor(Color.parseColor(color));
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // Pre-Lollipop devices need the tint manager to color the status bar
                            _tintManager.setStatusBarTintEnabled(true);
                            _tintManager.setStatusBarTintColor(Color.parseColor(color));
                        }
                    } catch (IllegalArgumentException ignore) {}
                }
            });
        }
    }

}
