/*
 * Popup that controls one dimmer device: a toggle switches it on or off and a slider sets its
 * illumination level, and each change is sent as an Intent to ModifyDimmerService. Before each
 * send, a fresh random request id is put in the Intent and saved in a private SharedPreferences
 * file under the device address. While a request is pending, the controls are swapped for a
 * progress bar. A local error broadcast for this device, or a device update from the base class,
 * brings them back and resets the slider from the stored device state. The broadcast receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.galnotec.remoteassistant.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.galnotec.remoteassistant.R;
import com.galnotec.remoteassistant.services.DeviceListRequestService;
import com.galnotec.remoteassistant.services.ModifyDimmerService;

import greendao.Device;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import roboguice.inject.InjectView;

public final class DimmerControlFragment extends BaseDevicePopupFragment implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Intent extra that carries the slider's progress value in level-change requests.
	 */
	public static final String EXTRA_ILLUMINATION_LEVEL = "illuminationLevel";

	public static final String ACTION_CHANGE_ILLUMINATION_LEVEL = "com.galnotec.remoteassistant.webviewvariant.ACTION_CHANGE_ILLUMINATION_LEVEL";

	/**
	 * Name of the private preference file that maps each device address to a set holding the id of
	 * its latest request.
	 */
	public static final String SHARED_PREFS_FILE = "com.galnotec.remoteassistant.webviewvariant.dimmer-cache";

	@InjectView(R.id.light_level)
	private SeekBar _lightLevel;

	@InjectView(R.id.light_toggle)
	private CompoundButton _lightToggle;

	@InjectView(R.id.progress)
	private ProgressBar _progressBar;

	/**
	 * Receiver and filter are built once per fragment; the filter only gets its actions in
	 * onCreate, just before registration.
	 */
	private final BroadcastReceiver _requestStateReceiver = new RequestStateBroadcastReceiver();
	private final IntentFilter _requestStateFilter = new IntentFilter();


	/**
	 * Created in onCreate on the main thread, so it posts to that thread's looper; the timer
	 * thread uses it to reach the views.
	 */
	private Handler _uiThreadHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_dimmer_control, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Initial state comes from the device record supplied by the base class: the enabled flag
		// sets the toggle and the state value sets the slider.
		_lightToggle.setChecked(getDevice().getIsEnabled());
		// A click listener rather than a checked-change listener, so the setChecked calls that
		// restore state never send a request.
		_lightToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLight();
			}
		});
		_lightLevel.setProgress(getDevice().getStateValue().intValue());
		_lightLevel.setOnSeekBarChangeListener(this);
	}

	private void toggleLight() {
		// Read after the click has already flipped the button, so it is the state the user asks
		// for: checked sends ON, unchecked sends OFF.
		final boolean isChecked = _lightToggle.isChecked();

		showProgress();

		final Intent toggleIntent = new Intent(getActivity(), ModifyDimmerService.class);
		toggleIntent.putExtra(ModifyDimmerService.EXTRA_DEVICE_ADDRESS, getDevice().getDeviceAddress());
		toggleIntent.putExtra(DeviceListRequestService.EXTRA_DEVICE_GROUP_ID, (long) getDevice().getGroupId());
		if(isChecked) {
			toggleIntent.setAction(SwitchControlFagment.ACTION_SWITCH_DIMMER_ON);
		} else {
			toggleIntent.setAction(SwitchControlFagment.ACTION_SWITCH_DIMMER_OFF);
		}
		String requestId = UUID.randomUUID().toString();
		toggleIntent.putExtra(ModifyDimmerService.EXTRA_REQUEST_ID, requestId);
		final Set<String> idSet = new HashSet<String>();
		idSet.add(requestId);
		// putStringSet replaces any set stored before under this address, so the set holds only
		// this request's id; apply writes it asynchronously.
		final SharedPreferences.Editor editor = getActivity().getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE).edit();
		editor.putStringSet(getDevice().getDeviceAddress(), idSet).apply();
		getActivity().startService(toggleIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_uiThreadHandler = new Handler();

		// Only the error and success actions are registered, and the receiver acts on error alone.
		_requestStateFilter.addAction(ModifyDimmerService.ACTION_DIMMER_SWITCH_REQUEST_ERROR);
		_requestStateFilter.addAction(ModifyDimmerService.ACTION_DIMMER_SWITCH_REQUEST_SUCCESS);

		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
		bm.registerReceiver(_requestStateReceiver, _requestStateFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
		bm.unregisterReceiver(_requestStateReceiver);
	}

	/**
	 * Slider moves are not sent while dragging; only the release in onStopTrackingTouch schedules
	 * a request.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		// Send the new level one second after the user releases the slider
		final Timer timer = new Timer();
		// Each release makes its own Timer, so two quick releases send two requests, each reading
		// the slider when its own timer fires.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				attemptToSendRequest(seekBar, timer);

			}
		}, 1000);
	}

	/**
	 * Runs on a timer thread; synchronized keeps overlapping timers from sending at the same time.
	 * A popup closed before its timer fires has no activity any more, and sends nothing.
	 */
	private synchronized void attemptToSendRequest(final SeekBar seekBar, Timer timer) {
		// The task runs once, and cancelling lets this timer's thread end once the task returns.
		timer.cancel();
		final Context context = getActivity();
		if (context == null) {
			return;
		}
		// Views may only be changed on the UI thread, so the progress bar is shown through the
		// handler while the request is built here.
		_uiThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				showProgress();
			}
		});

		String requestId = UUID.randomUUID().toString();
		final Intent changeIllumination = new Intent(context, ModifyDimmerService.class);
		changeIllumination.setAction(ACTION_CHANGE_ILLUMINATION_LEVEL);
		changeIllumination.putExtra(ModifyDimmerService.EXTRA_REQUEST_ID, requestId);
		changeIllumination.putExtra(ModifyDimmerService.EXTRA_DEVICE_ADDRESS, getDevice().getDeviceAddress());
		changeIllumination.putExtra(DeviceListRequestService.EXTRA_DEVICE_GROUP_ID, (long) getDevice().getGroupId());
		final Set<String> idSet = new HashSet<String>();
		idSet.add(requestId);
		final SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE).edit();
		// commit writes synchronously on this background thread, so the id is stored before the
		// service is started.
		editor.putStringSet(getDevice().getDeviceAddress(), idSet).commit();
		changeIllumination.putExtra(EXTRA_ILLUMINATION_LEVEL, seekBar.getProgress());
		context.startService(changeIllumination);
	}

	/**
	 * Hides the slider and the toggle together, so no second change can be made while one is
	 * pending.
	 */
	private void showProgress() {
		_lightLevel.setVisibility(View.GONE);
		_lightToggle.setVisibility(View.GONE);
		_progressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		_lightLevel.setVisibility(View.VISIBLE);
		_lightToggle.setVisibility(View.VISIBLE);
		_progressBar.setVisibility(View.GONE);
	}

	private class RequestStateBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Success broadcasts also pass the filter but change nothing here; the controls come
			// back when a device update arrives.
			if(intent.getAction().equals(ModifyDimmerService.ACTION_DIMMER_SWITCH_REQUEST_ERROR)) {
				final String deviceAddress = intent.getStringExtra(ModifyDimmerService.EXTRA_DEVICE_ADDRESS);
				onRequestErrorReceived(deviceAddress);
			}
		}
	}

	private void onRequestErrorReceived(String deviceAddress) {
		Device device = getDevice();
		// Errors for other devices are ignored. For this one the slider and the toggle go back to
		// the stored state, dropping the user's new choice.
		if(device.getDeviceAddress().equals(deviceAddress)) {
			hideProgress();
			_lightLevel.setProgress(device.getStateValue().intValue());
			_lightToggle.setChecked(device.getIsEnabled());
		}
	}

	@Override
	public void onDeviceUpdateReceived(String deviceAddress) {

		// Unlike the error path, only the slider is reset from the stored state; the toggle keeps
		// its current check.
		Device device = getDevice();
		if(device.getDeviceAddress().equals(deviceAddress)) {
			hideProgress();
			_lightLevel.setProgress(device.getStateValue().intValue());
		}
	}
}
