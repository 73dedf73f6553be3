/*
 * Fetches the action history of one device and stores it in place of that device's saved history.
 * requestDeviceHistory is the entry point: it rejects an empty address and starts the service with
 * the address as an extra. onHandleIntent encodes that address into the query and parses the JSON
 * body. On success it sends two local broadcasts, a history update and a state change carrying the
 * requested address; parse failures and IOExceptions send the error broadcast instead.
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
import com.galnotec.remoteassistant.R;
import com.galnotec.remoteassistant.database.DeviceRepository;
import com.galnotec.remoteassistant.webapi.DeviceHistoryJson;

import greendao.HistoryRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public final class DeviceHistoryRequestService
		extends IntentService
{

	public static final String ACTION_DEVICE_HISTORY_UPDATE_SUCCESS = "com.galnotec.remoteassistant.webviewvariant.ACTION_DEVICE_HISTORY_UPDATE_SUCCESS";
	public static final String ACTION_DEVICE_HISTORY_UPDATE_ERROR = "com.galnotec.remoteassistant.webviewvariant.ACTION_DEVICE_HISTORY_UPDATE_ERROR";
	public static final String EXTRA_ERROR_DESCRIPTION = "errorDescription";
	public static final String EXTRA_DEVICE_ADDRESS_TO_UPDATE = "deviceAddressToUpdate";
	public static final String ACTION_DEVICE_STATE_CHANGED = "com.galnotec.remoteassistant.webviewvariant.ACTION_DEVICE_STATE_CHANGED";
	/**
	 * The extra is named "deviceStateData" but carries only the device address string.
	 */
	public static final String EXTRA_CHANGED_DEVICE_ADDRESS = "deviceStateData";

	public static void requestDeviceHistory(Context context, String deviceAddress)
	{
		// Throws at the call site, so an empty address never reaches the worker thread.
		if (TextUtils.isEmpty(deviceAddress))
		{
			throw new IllegalStateException("Request history for a device: Device address can not be empty.");
		}
		Intent intent = new Intent(context, DeviceHistoryRequestService.class);
		intent.putExtra(EXTRA_DEVICE_ADDRESS_TO_UPDATE, deviceAddress);
		context.startService(intent);
	}

	public DeviceHistoryRequestService()
	{
		super(DeviceHistoryRequestService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String deviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS_TO_UPDATE);
		// Example: the address "a b/c" gives "?deviceAddress=a+b%2Fc". A null extra makes the
		// query read "deviceAddress=null", because String.format prints null as text.
		final String requestUrl = String.format("%s%s?deviceAddress=%s", ApiConnection.API_BASE_URL, ApiConnection.API_GET_DEVICE_HISTORY_ENDPOINT, encodeQueryValue(deviceAddress));
		InputStream responseBody = null;
		HttpURLConnection connection = null;
		try
		{
			connection = ApiConnection.connect(DeviceHistoryRequestService.this, requestUrl);

			responseBody = connection.getInputStream();

			DeviceHistoryJson history = null;

			Gson parser = new Gson();
			try
			{
				// Parse errors are swallowed and, like an empty body, leave history null.
				history = parser.fromJson(new InputStreamReader(responseBody), DeviceHistoryJson.class);
			}
			catch (JsonIOException | JsonSyntaxException ignored)
			{
			}

			if (history != null)
			{
				saveDevicesHistory(history);
				notifyDeviceHistoryUpdateSuccess();
				// This broadcast uses the address from the request, while saving uses the address
				// from the response body.
				notifyOneDeviceUpdateSuccess(deviceAddress);
			}
			else
			{
				notifyError(getString(R.string.unexpected_server_response));
			}
		}
		catch (IOException e)
		{
			// ExceptionUtils.getMessage yields the exception's short class name and message. Only
			// IOException is caught here, so a runtime exception from saving sends no broadcast.
			String errorMsg = ExceptionUtils.getMessage(e);
			notifyError(errorMsg);
		}
		finally
		{
			IOUtils.closeQuietly(responseBody);
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	// URL-encodes a query parameter value; null is passed through unchanged.
	private static String encodeQueryValue(String value)
	{
		if (value == null)
		{
			return null;
		}
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}

	private void notifyOneDeviceUpdateSuccess(String deviceAddress)
	{
		Intent intent = new Intent(ACTION_DEVICE_STATE_CHANGED);
		intent.putExtra(EXTRA_CHANGED_DEVICE_ADDRESS, deviceAddress);
		LocalBroadcastManager.getInstance(DeviceHistoryRequestService.this).sendBroadcast(intent);
	}

	private void notifyDeviceHistoryUpdateSuccess()
	{
		Intent intent = new Intent(ACTION_DEVICE_HISTORY_UPDATE_SUCCESS);
		LocalBroadcastManager.getInstance(DeviceHistoryRequestService.this).sendBroadcast(intent);
	}

	private void notifyError(@Nullable String errorMsg)
	{
		Intent intent = new Intent(ACTION_DEVICE_HISTORY_UPDATE_ERROR);
		intent.putExtra(EXTRA_ERROR_DESCRIPTION, errorMsg);
		LocalBroadcastManager.getInstance(DeviceHistoryRequestService.this).sendBroadcast(intent);
	}

	private void saveDevicesHistory(DeviceHistoryJson json)
	{
		Collection<DeviceHistoryJson.HistoryRecordJson> recordsJson = json.getRecords();
		// A null record list keeps the existing history; an empty list still goes through and
		// clears it.
		if (recordsJson != null)
		{
			List<HistoryRecord> records = new ArrayList<>();
			for (DeviceHistoryJson.HistoryRecordJson record : recordsJson)
			{
				// Each record takes the device address from the response body, not from any field
				// of the record.
				records.add(record.toDao(json.getDeviceAddress()));
			}
			DeviceRepository.updateHistoryForDevice(DeviceHistoryRequestService.this, records, json.getDeviceAddress());
		}
	}


}
