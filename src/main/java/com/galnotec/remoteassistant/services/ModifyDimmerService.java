/*
 * Sends a dimmer level for one device to the web API and broadcasts whether the server accepted
 * it. onHandleIntent turns the intent's action into a level: 100 for switch-on, 0 for switch-off,
 * or the supplied illumination level. On acceptance it queues a DeviceListRequestService refresh
 * of just that device, so the local database picks up the new state. Once a request has been
 * attempted, it drops the device's entry from the switch control's shared preferences file,
 * whatever the HTTP outcome.
 */
package com.galnotec.remoteassistant.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.galnotec.remoteassistant.ApiConnection;
import com.galnotec.remoteassistant.Utils;
import com.galnotec.remoteassistant.ui.DimmerControlFragment;
import com.galnotec.remoteassistant.ui.SwitchControlFagment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import junit.framework.Assert;

import org.apache.commons.io.IOUtils;

public class ModifyDimmerService extends IntentService {
    /**
     * Use this service for any type of device dimmer modification (switches, lights etc.)
     */
    public static final String EXTRA_DEVICE_ADDRESS = "deviceAddress";
    public static final String ACTION_DIMMER_SWITCH_REQUEST_ERROR = "com.galnotec.remoteassistant.webviewvariant.ACTION_DIMMER_SWITCH_REQUEST_ERROR";
    public static final String ACTION_DIMMER_SWITCH_REQUEST_SUCCESS = "com.galnotec.remoteassistant.webviewvariant.ACTION_DIMMER_SWITCH_REQUEST_SUCCESS";
    public static String EXTRA_REQUEST_ID = "requestId";

    public ModifyDimmerService() {
        super(ModifyDimmerService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        int state;
        if (action.equals(SwitchControlFagment.ACTION_SWITCH_DIMMER_ON)) {
            state = 100;
        } else if (action.equals(SwitchControlFagment.ACTION_SWITCH_DIMMER_OFF)) {
            state = 0;
        } else if (action.equals(DimmerControlFragment.ACTION_CHANGE_ILLUMINATION_LEVEL)) {
            // -1 is the missing-extra default, so a caller must supply the level for this action
            // or the assertion fails.
            state = intent.getIntExtra(DimmerControlFragment.EXTRA_ILLUMINATION_LEVEL, -1);
            Assert.assertTrue(state != -1);
        } else {
            // Any other action is ignored without a broadcast.
            return;
        }

        String deviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        Assert.assertNotNull(deviceAddress);

        String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
        Assert.assertNotNull(requestId);

        // Without connectivity no request is made, and the preference entry cleared in the finally
        // block below is left in place.
        if (!Utils.hasInternetConnection(this)) {
            Utils.showNoInternetConnectionToast(this);
            notifyError(deviceAddress);
        } else {
            String url = String.format("%s%s", "http://devicehub.example/", ApiConnection.API_MODIFY_DIMMER_ENDPOINT);

            HttpURLConnection urlConnection = null;
            OutputStream outputStream = null;
            InputStream in = null;
            try {
                urlConnection = ApiConnection.connect(this, url);
                urlConnection.setDoOutput(true);

                // Form-encoded body with the address URL-encoded so reserved characters survive;
                // address 10:00 with switch-on becomes deviceAddress=10%3A00&value=100.
                String dimmerModifyParams = String.format("deviceAddress=%s&value=%s", URLEncoder.encode(deviceAddress, "UTF-8"), state);
                outputStream = urlConnection.getOutputStream();
                outputStream.write(dimmerModifyParams.getBytes("UTF-8"));

                in = urlConnection.getInputStream();
                String response = IOUtils.toString(in);

                // The server signals acceptance with an empty body or a JSON empty string literal;
                // any other text counts as failure.
                if (TextUtils.isEmpty(response) || response.equals("\"\"")) {
                    notifySuccess(deviceAddress);

                    Intent updateIntent = new Intent(this, DeviceListRequestService.class);
                    updateIntent.putExtra(DeviceListRequestService.EXTRA_DEVICE_ADDRESS_TO_UPDATE, deviceAddress);
                    // The group id is passed through from this intent, so callers must set it,
                    // because DeviceListRequestService asserts that it is not -1.
                    updateIntent.putExtra(DeviceListRequestService.EXTRA_DEVICE_GROUP_ID, intent.getLongExtra(DeviceListRequestService.EXTRA_DEVICE_GROUP_ID, -1));
                    this.startService(updateIntent);
                } else {
                    notifyError(deviceAddress);
                }
            } catch (IOException ex) {
                notifyError(deviceAddress);
            } finally {
                IOUtils.closeQuietly(outputStream);
                IOUtils.closeQuietly(in);

                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

                // Runs after acceptance, rejection and IOException alike, so the device's entry is
                // removed once the request finishes either way; commit writes it synchronously.
                SharedPreferences preferences = getSharedPreferences(SwitchControlFagment.SHARED_PREF_FILE, Context.MODE_PRIVATE);
                if (preferences.contains(deviceAddress)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove(deviceAddress).commit();
                }
            }
        }
    }

    private void notifyError(String deviceAddress) {
        Intent intent = new Intent(ACTION_DIMMER_SWITCH_REQUEST_ERROR);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void notifySuccess(String deviceAddress) {
        Intent intent = new Intent(ACTION_DIMMER_SWITCH_REQUEST_SUCCESS);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
