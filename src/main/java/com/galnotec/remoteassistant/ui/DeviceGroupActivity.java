package com.galnotec.remoteassistant.ui;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.galnotec.remoteassistant.CacheHelper;
import com.galnotec.remoteassistant.R;
import com.galnotec.remoteassistant.Utils;
import com.galnotec.remoteassistant.services.DeviceGroupsRequestService;
import com.galnotec.remoteassistant.services.UpdateListenerService;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;

/**
 * The Devices entry: every device of the signed-in user (group 0 of DeviceGroupFragment), kept
 * up to date by the services it starts. Without a signed-in user it opens sign-in instead.
 */
@ContentView(R.layout.activity_main)
public class DeviceGroupActivity extends RoboFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (CacheHelper.getCurrentUserId(this) == -1) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // The wallpaper, as on sign-in; DeviceGroupFragment blurs it under each popup.
        Point displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);
        getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(),
            Utils.scaleImageResource(this, R.drawable.bg_wallpaper_default, displaySize.x, displaySize.y)));

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, DeviceGroupFragment.newInstance(0)).commit();
        }
        startService(new Intent(this, DeviceGroupsRequestService.class));
        startService(new Intent(this, UpdateListenerService.class));
    }
}
