/*
 * Sends thermostat commands to the web API: switching a device between cooling and heating mode,
 * or setting the cooling or heating target temperature. onHandleIntent checks connectivity, then
 * routes each of the four actions to its own method. Each method posts a form body with the
 * URL-encoded device address and reads the reply. Both mode switches share one endpoint with a
 * thermostatMode parameter taken from ThermostatControlFragment.ThermostatMode, while the two
 * temperature setters use separate endpoints with a value parameter. Results go out as success or
 * error broadcasts that carry no extras.
 */
package com.galnotec.remoteassistant.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.galnotec.remoteassistant.ApiConnection;
import com.galnotec.remoteassistant.Utils;
import com.galnotec.remoteassistant.ui.ThermostatControlFragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import junit.framework.Assert;

import org.apache.commons.io.IOUtils;

public class ModifyThermostatService extends IntentService {
    /** Use this service for any action connected wth controlling thermostat device type */

    public static final String ACTION_SET_THERMOSTAT_MODE_COOLING = "com.galnotec.remoteassistant.webviewvariant.ACTION_SET_THERMOSTAT_MODE_COOLING";
    public static final String ACTION_SET_THERMOSTAT_MODE_HEATING = "com.galnotec.remoteassistant.webviewvariant.ACTION_SET_THERMOSTAT_MODE_HEATING";
    public static final String ACTION_MODIFY_TEMPERATURE_COOLING = "com.galnotec.remoteassistant.webviewvariant.ACTION_MODIFY_TEMPERATURE_COOLING";
    public static final String ACTION_MODIFY_TEMPERATURE_HEATING = "com.galnotec.remoteassistant.webviewvariant.ACTION_MODIFY_TEMPERATURE_HEATING";

    /**
     * Neither result broadcast carries extras, so a receiver cannot tell which device or command
     * it refers to.
     */
    public static final String ACTION_MODIFY_THERMOSTAT_ERROR = "com.galnotec.remoteassistant.webviewvariant.ACTION_MODIFY_THERMOSTAT_ERROR";
    public static final String ACTION_MODIFY_THERMOSTAT_SUCCESS = "com.galnotec.remoteassistant.webviewvariant.ACTION_MODIFY_THERMOSTAT_SUCCESS";

    public static final String EXTRA_DEVICE_ADDRESS = "deviceAddress";
    /**
     * Integer temperature for the two temperature actions; -1 is the missing-extra default and is
     * rejected by assertion, so -1 itself can never be sent.
     */
    public static final String EXTRA_TEMPERATURE_VALUE = "temperatureValue";

    public ModifyThermostatService() {
        super(ModifyThermostatService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // The error is broadcast before the action is looked at, so any action, known or not, gets
        // it when offline and no request method runs.
        if (!Utils.hasInternetConnection(this)) {
            Utils.showNoInternetConnectionToast(this);
            notifyError();
            return;
        }

        // The string switch compares actions by equals; actions outside these four fall through
        // without any broadcast.
        switch (action) {
            case ACTION_SET_THERMOSTAT_MODE_COOLING:
                switchCoolingMode(intent);
                break;
            case ACTION_SET_THERMOSTAT_MODE_HEATING:
                switchHeatingMode(intent);
                break;
            case ACTION_MODIFY_TEMPERATURE_COOLING:
                modifyCoolingTemperature(intent);
                break;
            case ACTION_MODIFY_TEMPERATURE_HEATING:
                modifyHeatingTemperature(intent);
                break;
        }
    }

    /**
     * Posts the cooling target for one device; address t1 with 22 becomes
     * deviceAddress=t1&value=22 on the cooling temperature endpoint.
     */
    private void modifyCoolingTemperature(Intent intent) {
        String deviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        int temperature = intent.getIntExtra(EXTRA_TEMPERATURE_VALUE, -1);

        Assert.assertNotNull(deviceAddress);
        Assert.assertTrue(temperature != -1);

        String path = String.format("%s%s", "http://devicehub.example/", ApiConnection.API_MODIFY_THERMOSTAT_COOLING_TEMPERATURE_ENDPOINT);

        OutputStream os = null;
        InputStream is = null;

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = ApiConnection.connect(this, path);
            urlConnection.setDoOutput(true);

            // URL encoding keeps the body ASCII, so the platform charset used by IOUtils.write
            // does not change the bytes sent.
            String params = String.format("deviceAddress=%s&value=%d", URLEncoder.encode(deviceAddress, "UTF-8"), temperature);
            os = urlConnection.getOutputStream();
            IOUtils.write(params, os);

            is = urlConnection.getInputStream();
            String response = IOUtils.toString(is);

            // An empty body or the JSON empty string literal counts as acceptance; any other reply
            // text is reported as an error.
            if(TextUtils.isEmpty(response) || response.equals("\"\"")) {
                notifySuccess();
            } else {
                notifyError();
            }
        } catch (IOException ex) {
            notifyError();
        } finally {
            // Runs on success and failure alike; closeQuietly tolerates the nulls left when
            // connect or getOutputStream throws, and disconnect comes after both streams are
            // closed.
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(is);

            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Same request flow as modifyCoolingTemperature; only the heating temperature endpoint
     * differs.
     */
    private void modifyHeatingTemperature(Intent intent) {
        String deviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        int temperature = intent.getIntExtra(EXTRA_TEMPERATURE_VALUE, -1);

        Assert.assertNotNull(deviceAddress);
        Assert.assertTrue(temperature != -1);

        String path = String.format("%s%s", "http://devicehub.example/", ApiConnection.API_MODIFY_THERMOSTAT_HEATING_TEMPERATURE_ENDPOINT);

        OutputStream os = null;
        InputStream is = null;

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = ApiConnection.connect(this, path);
            urlConnection.setDoOutput(true);

            String params = String.format("deviceAddress=%s&value=%d", URLEncoder.encode(deviceAddress, "UTF-8"), temperature);
            os = urlConnection.getOutputStream();
            IOUtils.write(params, os);

            is = urlConnection.getInputStream();
            String response = IOUtils.toString(is);

            if(TextUtils.isEmpty(response) || response.equals("\"\"")) {
                notifySuccess();
            } else {
                notifyError();
            }
        } catch (IOException ex) {
            notifyError();
        } finally {
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(is);

            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Shares the mode endpoint with switchCoolingMode; only the thermostatMode value taken from
     * MODE_HEATING differs.
     */
    private void switchHeatingMode(Intent intent) {
        String deviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        Assert.assertNotNull(deviceAddress);

        String path = String.format("%s%s", "http://devicehub.example/", ApiConnection.API_SET_THERMOSTAT_MODE_ENDPOINT);

        OutputStream os = null;
        InputStream is = null;

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = ApiConnection.connect(this, path);
            urlConnection.setDoOutput(true);

            // The mode travels as the enum's integer from getIntValue, so changing those integers
            // changes what the server receives.
            String params = String.format("deviceAddress=%s&thermostatMode=%d", URLEncoder.encode(deviceAddress, "UTF-8"), ThermostatControlFragment.ThermostatMode.MODE_HEATING.getIntValue());
            os = urlConnection.getOutputStream();
            IOUtils.write(params, os);

            is = urlConnection.getInputStream();
            String response = IOUtils.toString(is);

            if(TextUtils.isEmpty(response) || response.equals("\"\"")) {
                notifySuccess();
            } else {
                notifyError();
            }
        } catch (IOException ex) {
            notifyError();
        } finally {
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(is);

            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Mirror of switchHeatingMode that sends the MODE_COOLING integer instead.
     */
    private void switchCoolingMode(Intent intent) {
        String deviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        Assert.assertNotNull(deviceAddress);

        String path = String.format("%s%s", "http://devicehub.example/", ApiConnection.API_SET_THERMOSTAT_MODE_ENDPOINT);

        OutputStream os = null;
        InputStream is = null;

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = ApiConnection.connect(this, path);
            urlConnection.setDoOutput(true);

            String params = String.format("deviceAddress=%s&thermostatMode=%d", URLEncoder.encode(deviceAddress, "UTF-8"), ThermostatControlFragment.ThermostatMode.MODE_COOLING.getIntValue());
            os = urlConnection.getOutputStream();
            IOUtils.write(params, os);

            is = urlConnection.getInputStream();
            String response = IOUtils.toString(is);

            if(TextUtils.isEmpty(response) || response.equals("\"\"")) {
                notifySuccess();
            } else {
                notifyError();
            }
        } catch (IOException ex) {
            notifyError();
        } finally {
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(is);

            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Sent for offline, rejected and failed requests alike, with no detail about which one
     * occurred.
     */
    private void notifyError() {
        Intent intent = new Intent(ACTION_MODIFY_THERMOSTAT_ERROR);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sent only after the server replied with an empty body or an empty JSON string.
     */
    private void notifySuccess() {
        Intent intent = new Intent(ACTION_MODIFY_THERMOSTAT_SUCCESS);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
