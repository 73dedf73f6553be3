/*
 * Fetches the device list of one device group from the web API, mirrors it into the local
 * database, then reports the outcome through local broadcasts. Callers queue one intent per group,
 * either through updateDevicesInGroups or directly, and IntentService handles those intents one
 * after another on its worker thread. onHandleIntent downloads and parses the JSON. It then either
 * replaces the whole group through saveDevicesToDatabase or, when a device address is supplied,
 * rewrites only that device through updateOneDeviceInDatabase. A completed request broadcasts a
 * group success, a single-device success or an error.
 */
package com.galnotec.remoteassistant.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.galnotec.remoteassistant.ApiConnection;
import com.galnotec.remoteassistant.CacheHelper;
import com.galnotec.remoteassistant.R;
import com.galnotec.remoteassistant.database.DeviceRepository;
import com.galnotec.remoteassistant.webapi.ApiDeviceListJson;

import greendao.Device;
import greendao.DeviceGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import junit.framework.Assert;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public final class DeviceListRequestService extends IntentService {
    /**
     * Required long extra naming the group to fetch; onHandleIntent asserts it is not -1, the
     * default it uses when the extra is missing.
     */
    public static final String EXTRA_DEVICE_GROUP_ID = "deviceGroupId";
    /**
     * Optional device address; when present and non-empty, only that device's row is rewritten
     * instead of the whole group.
     */
    public static final String EXTRA_DEVICE_ADDRESS_TO_UPDATE = "deviceAddressToUpdate";

    public static final String ACTION_DEVICE_LIST_UPDATE_SUCCESS = "com.galnotec.remoteassistant.webviewvariant.ACTION_DEVICE_LIST_UPDATE_SUCCESS";
    public static final String ACTION_DEVICE_LIST_UPDATE_ERROR = "com.galnotec.remoteassistant.webviewvariant.ACTION_DEVICE_LIST_UPDATE_ERROR";
    public static final String ACTION_ONE_DEVICE_IN_GROUP_UPDATED = "com.galnotec.remoteassistant.webviewvariant.ACTION_ONE_DEVICE_IN_GROUP_UPDATED";
    public static final String EXTRA_UPDATED_DEVICE_ADDRESS = "updatedDeviceAddress";
    public static final String EXTRA_ERROR_DESCRIPTION = "errorDescription";

    public DeviceListRequestService() {
        super(DeviceListRequestService.class.getSimpleName());
    }

    /**
     * Starts the service once per group, so a list of three groups queues three separate downloads
     * that run in order; an empty list starts nothing.
     */
    public static void updateDevicesInGroups(Context context, List<DeviceGroup> groups) {
        for (DeviceGroup group : groups) {
            Intent serviceIntent = new Intent(context, DeviceListRequestService.class);
            serviceIntent.putExtra(DeviceListRequestService.EXTRA_DEVICE_GROUP_ID, group.getGroupId());
            context.startService(serviceIntent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long groupId = intent.getLongExtra(EXTRA_DEVICE_GROUP_ID, -1);
        Assert.assertTrue(groupId != -1);

        // Null or empty selects the full-group refresh below, since TextUtils.isEmpty covers both
        // cases.
        String devAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS_TO_UPDATE);

        // The group id is appended as a query parameter, so group 7 requests the list endpoint
        // with ?groupId=7.
        String url = String.format("%s%s?groupId=%d", "http://devicehub.example/", ApiConnection.API_GET_DEVICE_LIST_ENDPOINT, groupId);

        InputStream in = null;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = ApiConnection.connect(this, url);
            in = urlConnection.getInputStream();

            Gson gson = new Gson();

            ApiDeviceListJson response = null;

            // Malformed JSON is swallowed here so that it reaches the null check below; Gson also
            // returns null for an empty body, which lands in the same error branch.
            try {
                response = gson.fromJson(new InputStreamReader(in), ApiDeviceListJson.class);
            } catch (JsonIOException | JsonSyntaxException ignored) {
            }

            if (response == null) {
                notifyError(getString(R.string.unexpected_server_response));
            } else if (TextUtils.isEmpty(devAddress)) {
                saveDevicesToDatabase(response, groupId);
                notifyAllDevicesUpdateSuccess(groupId);
            } else {
                updateOneDeviceInDatabase(response, devAddress, groupId);
                notifyOneDevicesUpdateSuccess(groupId, devAddress);
            }
        } catch (IOException ex) {
            // Network and stream failures are reported with the exception's own message rather
            // than the fixed unexpected-response string.
            notifyError(ExceptionUtils.getMessage(ex));
        } finally {
            // Runs on every path, including parse errors and error broadcasts, so the stream and
            // connection are released either way.
            IOUtils.closeQuietly(in);

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Writes at most one device: the first entry whose address equals devAddress. When the list is
     * null, empty or has no match, nothing is stored, yet onHandleIntent still sends the
     * single-device success broadcast.
     */
    private void updateOneDeviceInDatabase(ApiDeviceListJson response, String devAddress, long groupId) {
        final long userId = CacheHelper.getCurrentUserId(this);

        Collection<ApiDeviceListJson.DeviceJson> list = response.getDevices();

        if(list == null || list.isEmpty()) {
            return;
        }

        for (ApiDeviceListJson.DeviceJson dev : list) {
            if (dev.getDeviceAddress().equals(devAddress)) {
                DeviceRepository.updateDevice(this, dev.toDao(userId, groupId));
                break;
            }
        }
    }

    private void notifyOneDevicesUpdateSuccess(long groupId, String devAddress) {
        Intent intent = new Intent(ACTION_ONE_DEVICE_IN_GROUP_UPDATED);
        intent.putExtra(EXTRA_DEVICE_GROUP_ID, groupId);
        intent.putExtra(EXTRA_UPDATED_DEVICE_ADDRESS, devAddress);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void notifyAllDevicesUpdateSuccess(long groupId) {
        Intent intent = new Intent(ACTION_DEVICE_LIST_UPDATE_SUCCESS);
        intent.putExtra(EXTRA_DEVICE_GROUP_ID, groupId);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void notifyError(String message) {
        Intent intent = new Intent(ACTION_DEVICE_LIST_UPDATE_ERROR);
        intent.putExtra(EXTRA_ERROR_DESCRIPTION, message);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Replaces the group's stored devices for the current user with the server's list, each
     * converted through toDao with that user and group id.
     */
    private void saveDevicesToDatabase(ApiDeviceListJson response, long groupId) {
        final long userId = CacheHelper.getCurrentUserId(this);

        Collection<ApiDeviceListJson.DeviceJson> list = response.getDevices();

        // Clearing happens before the empty check, so a server answer with no devices leaves the
        // group empty locally instead of keeping stale rows.
        DeviceRepository.clearDevicesInGroup(this, userId, groupId);

        if(list == null || list.isEmpty()) {
            return;
        }

        List<Device> devices = new ArrayList<>();

        for (ApiDeviceListJson.DeviceJson dev : list) {
            Device daoDev = dev.toDao(userId, groupId);
            devices.add(daoDev);
        }

        // All converted devices are handed to the repository in one call rather than one call per
        // device.
        DeviceRepository.updateDevices(this, devices);
    }
}
