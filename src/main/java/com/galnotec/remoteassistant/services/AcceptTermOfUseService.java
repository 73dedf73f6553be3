/*
 * Tells the server that a user accepted the terms of use, running on the IntentService worker
 * thread. The account object arrives as a serializable extra, and its user id goes into the query
 * string of an empty POST. The outcome is broadcast locally with the same account object attached.
 * Each failure step sends the error broadcast and returns early.
 */
package com.galnotec.remoteassistant.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.galnotec.remoteassistant.ApiConnection;
import com.galnotec.remoteassistant.BuildConfig;
import com.galnotec.remoteassistant.webapi.LoginVariantsJson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import junit.framework.Assert;

import org.apache.commons.io.IOUtils;

public class AcceptTermOfUseService
		extends IntentService
{
	/**
	 * Each action string is the simple class name plus a suffix, e.g.
	 * "AcceptTermOfUseService.ACTION_TERMS_ACCEPT_SUCCESS".
	 */
	public static final String ACTION_TERMS_ACCEPT_SUCCESS = AcceptTermOfUseService.class.getSimpleName() + ".ACTION_TERMS_ACCEPT_SUCCESS";
	public static final String ACTION_TERMS_ACCEPT_ERROR = AcceptTermOfUseService.class.getSimpleName() + ".ACTION_TERMS_ACCEPT_ERROR";
	public static final String EXTRA_ACCOUNT_INFO = "accountInfo";

	public AcceptTermOfUseService()
	{
		super(AcceptTermOfUseService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		LoginVariantsJson.LoginJson accountInfo = (LoginVariantsJson.LoginJson) intent.getSerializableExtra(EXTRA_ACCOUNT_INFO);
		// A missing extra fails here with an assertion error, and no error broadcast is sent.
		Assert.assertNotNull(accountInfo);
		String query = "userId=" + accountInfo.getUserId();
		String urlString = ApiConnection.API_BASE_URL + ApiConnection.API_ACCEPT_TERMS_OF_SERVICE_ENDPOINT + "?" + query;
		URL url;
		try
		{
			url = new URL(urlString);
		}
		catch (MalformedURLException e)
		{
			notifyError(accountInfo);
			return;
		}
		HttpURLConnection conn;
		try
		{
			conn = (HttpURLConnection) url.openConnection();
		}
		catch (IOException e)
		{
			notifyError(accountInfo);
			return;
		}
		conn.setConnectTimeout(30000);
		// Enabling output makes HttpURLConnection send a POST; the empty byte array written below
		// gives it a zero-length body.
		conn.setDoOutput(true);
		OutputStream os = null;
		InputStream is = null;
		try
		{
			os = conn.getOutputStream();
			os.write(new byte[0]);
		}
		catch (IOException e)
		{
			notifyError(accountInfo);
			IOUtils.closeQuietly(os);
			return;
		}

		try
		{
			is = conn.getInputStream();
			String response = IOUtils.toString(is);
			// The body is only logged; success depends on reading it without an IOException,
			// whatever it says. HTTP error statuses surface as an IOException from getInputStream.
			Log.e(BuildConfig.APPLICATION_ID, response);
		}
		catch (IOException e)
		{
			notifyError(accountInfo);
			return;
		}
		finally
		{
			// Runs on the error return too, so both streams are closed on every path that gets
			// past the output step.
			IOUtils.closeQuietly(os);
			IOUtils.closeQuietly(is);
		}
		notifySuccess(accountInfo);

	}

	private void notifySuccess(LoginVariantsJson.LoginJson accountInfo)
	{
		Intent intent = new Intent(ACTION_TERMS_ACCEPT_SUCCESS);
		intent.putExtra(EXTRA_ACCOUNT_INFO, accountInfo);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void notifyError(LoginVariantsJson.LoginJson accountInfo)
	{
		Intent intent = new Intent(ACTION_TERMS_ACCEPT_ERROR);
		intent.putExtra(EXTRA_ACCOUNT_INFO, accountInfo);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
