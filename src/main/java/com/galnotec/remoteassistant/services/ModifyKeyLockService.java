/*
 * Opens or closes a key lock through the web API by posting the device address with value 0 for
 * open or 1 for close. onHandleIntent checks connectivity first and only then dispatches on the
 * action to openLock or closeLock, which share the same endpoint and request shape. A rejected or
 * failed request sends an error broadcast without extras. After a successful close, closeLock also
 * queues a DeviceHistoryRequestService update for that device.
 */
package com.galnotec.remoteassistant.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.galnotec.remoteassistant.ApiConnection;
import com.galnotec.remoteassistant.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import junit.framework.Assert;

import org.apache.commons.io.IOUtils;

public class ModifyKeyLockService extends IntentService {
    public static final String ACTION_KEY_LOCK_MODIFY_ERROR = "com.galnotec.remoteassistant.webviewvariant.ACTION_KEY_LOCK_MODIFY_ERROR";
    public static final String EXTRA_DEVICE_ADDRESS = "deviceAddress";
    public static final String ACTION_CLOSE_LOCK = "com.galnotec.remoteassistant.webviewvariant.ACTION_CLOSE_LOCK";
    public static final String ACTION_OPEN_LOCK = "com.galnotec.remoteassistant.webviewvariant.ACTION_OPEN_LOCK";

    public ModifyKeyLockService() {
        super(ModifyKeyLockService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // The connectivity check comes before the action test, so even an unrecognised action
        // produces the error broadcast when the device is offline.
        if (!Utils.hasInternetConnection(this)) {
            Utils.showNoInternetConnectionToast(this);
            notifyError();
            return;
        }

        // When online, actions other than these two are dropped without any broadcast.
        if (action.equals(ModifyKeyLockService.ACTION_CLOSE_LOCK)) {
            closeLock(intent);
        } else if (action.equals(ModifyKeyLockService.ACTION_OPEN_LOCK)) {
            openLock(intent);
        }
    }

    /**
     * Posts value 0 for the device; the request and response handling mirror closeLock, minus the
     * follow-up history refresh.
     */
    private void openLock(Intent intent) {
        final int OPEN_LOCK_VALUE = 0;

        final String deviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        Assert.assertNotNull(deviceAddress);

        final String path = String.format("%s%s", "http://devicehub.example/", ApiConnection.API_MODIFY_KEY_LOCK_ENDPOINT);

        HttpURLConnection urlConnection = null;

        OutputStream os = null;
        InputStream in = null;
        try {
            urlConnection = ApiConnection.connect(this, path);
            urlConnection.setDoOutput(true);

            // Form body such as deviceAddress=door1&value=0; IOUtils.write uses the platform
            // charset, which leaves it unchanged because URL encoding yields only ASCII
            // characters.
            String params = String.format("deviceAddress=%s&value=%d", URLEncoder.encode(deviceAddress, "UTF-8"), OPEN_LOCK_VALUE);
            os = urlConnection.getOutputStream();
            IOUtils.write(params, os);

            in = urlConnection.getInputStream();
            String response = IOUtils.toString(in);

            // Success means an empty body or the two-character JSON string ""; any other reply is
            // treated as a rejection.
            if (TextUtils.isEmpty(response) || response.equals("\"\"")) {
                notifySuccess();
            } else {
                notifyError();
            }
        } catch (IOException ex) {
            notifyError();
        } finally {
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(in);

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private void closeLock(Intent intent) {
        final int CLOSE_LOCK_VALUE = 1;

        final String deviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        Assert.assertNotNull(deviceAddress);

        final String path = String.format("%s%s", "http://devicehub.example/", ApiConnection.API_MODIFY_KEY_LOCK_ENDPOINT);

        HttpURLConnection urlConnection = null;

        OutputStream os = null;
        InputStream in = null;
        try {
            urlConnection = ApiConnection.connect(this, path);
            urlConnection.setDoOutput(true);

            String params = String.format("deviceAddress=%s&value=%d", URLEncoder.encode(deviceAddress, "UTF-8"), CLOSE_LOCK_VALUE);
            os = urlConnection.getOutputStream();
            IOUtils.write(params, os);

            in = urlConnection.getInputStream();
            String response = IOUtils.toString(in);
            if (TextUtils.isEmpty(response) || response.equals("\"\"")) {
                notifySuccess();

                // Only the close path triggers this refresh, and it identifies the device by
                // address alone.
                Intent updateIntent = new Intent(this, DeviceHistoryRequestService.class);
                updateIntent.putExtra(DeviceHistoryRequestService.EXTRA_DEVICE_ADDRESS_TO_UPDATE, deviceAddress);
                startService(updateIntent);
            } else {
                notifyError();
            }
        } catch (IOException ex) {
            notifyError();
        } finally {
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(in);

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private void notifySuccess() {
    }

    /**
     * The broadcast names neither the device nor the action, so receivers only learn that some
     * lock request failed.
     */
    private void notifyError() {
        Intent intent = new Intent(ACTION_KEY_LOCK_MODIFY_ERROR);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
