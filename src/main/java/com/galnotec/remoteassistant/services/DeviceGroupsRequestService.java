/*
 * Downloads the device groups from the server and replaces the current user's stored groups with
 * them. The groups are then passed on to DeviceListRequestService.updateDevicesInGroups. A parsing
 * failure becomes an "Unexpected response from server" error, and any other exception, including
 * one raised while saving, becomes "Connection error". On success the update time is recorded in
 * CacheHelper before the broadcast; both outcomes go out through LocalBroadcastManager.
 */
package com.galnotec.remoteassistant.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.galnotec.remoteassistant.ApiConnection;
import com.galnotec.remoteassistant.BuildConfig;
import com.galnotec.remoteassistant.CacheHelper;
import com.galnotec.remoteassistant.database.DeviceRepository;
import com.galnotec.remoteassistant.webapi.ApiDeviceGroupsJson;

import greendao.DeviceGroup;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class DeviceGroupsRequestService
		extends IntentService
{
	public static final String ACTION_DEVICE_GROUP_UPDATE_SUCCESS = "com.galnotec.remoteassistant.webviewvariant.ACTION_DEVICE_GROUP_UPDATE_SUCCESS";
	public static final String ACTION_DEVICE_GROUP_UPDATE_ERROR = "com.galnotec.remoteassistant.webviewvariant.ACTION_DEVICE_GROUP_UPDATE_ERROR";
	/**
	 * Resolves to the application id, the simple class name and the suffix, joined by dots.
	 */
	public static final String EXTRA_ERROR_DESCRIPTION = String.format("%s.%s.%s", BuildConfig.APPLICATION_ID, DeviceGroupsRequestService.class.getSimpleName(), "EXTRA_ERROR_DESCRIPTION");

	public DeviceGroupsRequestService()
	{
		super(DeviceGroupsRequestService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String requestUrl = String.format("%s%s", ApiConnection.API_BASE_URL, ApiConnection.API_GET_DEVICE_GROUPS_ENDPOINT);
		HttpURLConnection connection = null;
		InputStream responseBodyStream = null;
		try
		{
			connection = ApiConnection.connect(DeviceGroupsRequestService.this, requestUrl);
			responseBodyStream = connection.getInputStream();

			Gson gson = new Gson();
			ApiDeviceGroupsJson deviceGroups = null;
			try
			{
				// Gson failures are swallowed so they fall into the null check below; an empty
				// body also yields null.
				deviceGroups = gson.fromJson(new InputStreamReader(responseBodyStream), ApiDeviceGroupsJson.class);
			}
			catch (JsonIOException | JsonSyntaxException ignored)
			{
			}

			if (deviceGroups != null)
			{
				saveGroupsToDatabase(deviceGroups);
				notifySuccess();
			}
			else
			{
				notifyError("Unexpected response from server");
			}

		}
		catch (Exception ignored)
		{
			// Catches everything, so database or downstream failures inside saveGroupsToDatabase
			// are also reported as a connection error.
			notifyError("Connection error");
		}
		finally
		{
			// Runs on every path; the null check covers a failure inside ApiConnection.connect.
			IOUtils.closeQuietly(responseBodyStream);
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private void saveGroupsToDatabase(ApiDeviceGroupsJson groupsJson)
	{
		List<DeviceGroup> deviceGroups = new ArrayList<>();
		Collection<ApiDeviceGroupsJson.DeviceGroupJson> groups = groupsJson.getGroups();
		long userId = CacheHelper.getCurrentUserId(this);
		// Clearing happens before the emptiness check, so a response with no groups leaves the
		// user with none stored.
		DeviceRepository.clearDeviceGroups(this, userId);
		if (groups != null && !groups.isEmpty())
		{
			for (ApiDeviceGroupsJson.DeviceGroupJson group : groups)
			{
				// Each group is stamped with the cached current user id, the same id
				// clearDeviceGroups just used.
				deviceGroups.add(group.toDao(userId));
			}
			DeviceRepository.updateDeviceGroups(this, deviceGroups);
			// Runs only when at least one group arrived, and only after the groups are stored.
			DeviceListRequestService.updateDevicesInGroups(DeviceGroupsRequestService.this, deviceGroups);
		}
	}

	private void notifySuccess()
	{
		// Saved only on success and before the broadcast, so receivers already see the new time.
		CacheHelper.saveLastDeviceGroupUpdateTime(DeviceGroupsRequestService.this);
		Intent success = new Intent(ACTION_DEVICE_GROUP_UPDATE_SUCCESS);
		LocalBroadcastManager.getInstance(DeviceGroupsRequestService.this).sendBroadcast(success);
	}

	private void notifyError(@Nullable String errorMsg)
	{
		Intent error = new Intent(ACTION_DEVICE_GROUP_UPDATE_ERROR);
		error.putExtra(EXTRA_ERROR_DESCRIPTION, errorMsg);
		LocalBroadcastManager.getInstance(DeviceGroupsRequestService.this).sendBroadcast(error);
	}
}
