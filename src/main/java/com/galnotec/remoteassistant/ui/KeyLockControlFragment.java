/*
 * Popup that locks or unlocks one key-lock device by sending an open or close Intent, with the
 * device address, to ModifyKeyLockService. The toggle is checked when the device is locked, which
 * is read from whether its list icon name contains "unlocked". Sending a request swaps every
 * control in the root view for a progress bar. A local error broadcast, or any device update from
 * the base class, brings the controls back and resets the toggle from the stored state. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.galnotec.remoteassistant.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import com.galnotec.remoteassistant.R;
import com.galnotec.remoteassistant.services.ModifyKeyLockService;

import roboguice.inject.InjectView;

public final class KeyLockControlFragment extends BaseDevicePopupFragment {


	/**
	 * Checked means locked (closed) and unchecked means unlocked.
	 */
	@InjectView(R.id.key_lock_toggle)
	private CompoundButton _toggle;

	@InjectView(R.id.progress)
	private ProgressBar _progressBar;

	@InjectView(R.id.device_control_bubble_root)
	private ViewGroup _rootView;

	private BroadcastReceiver _requestStateReceiver;
	private IntentFilter _requestStateFilter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_key_lock_control, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Case-insensitive: an icon name such as "lock_unlocked" gives unlocked and an unchecked
		// toggle, while any other name, "locked" included, gives a checked toggle.
		final boolean isUnlocked = getDevice().getListIcon().toLowerCase().contains("unlocked");
		_toggle.setChecked(!isUnlocked);
		// A click listener, so the setChecked calls that restore state never send a request.
		_toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read after the click has flipped the button, so it holds the state the user asks
				// for.
				final boolean isClosed = _toggle.isChecked();
				toggleLockState(isClosed);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_requestStateReceiver = new ServiceNotificationReceiver();
		// Only the error action is registered; in every other case the controls come back through
		// onDeviceUpdateReceived.
		_requestStateFilter = new IntentFilter(ModifyKeyLockService.ACTION_KEY_LOCK_MODIFY_ERROR);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_requestStateReceiver, _requestStateFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_requestStateReceiver);
	}

	private class ServiceNotificationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(ModifyKeyLockService.ACTION_KEY_LOCK_MODIFY_ERROR)) {
				onRequestErrorReceived();
			}
		}
	}

	@Override
	protected void onDeviceUpdateReceived(String deviceAddress) {
		// The address is not compared, so an update for any device restores the controls and
		// re-reads this device's icon.
		hideProgress();
		final boolean isUnlocked = getDevice().getListIcon().toLowerCase().contains("unlocked");
		_toggle.setChecked(!isUnlocked);
	}

	private void onRequestErrorReceived() {
		hideProgress();
		// Sets the toggle back to the stored state, undoing the flip the click made, because the
		// request failed.
		final boolean isUnlocked = getDevice().getListIcon().toLowerCase().contains("unlocked");
		_toggle.setChecked(!isUnlocked);
	}

	private void toggleLockState(boolean isClosed) {
		showProgress();
		final Intent toggleLock = new Intent(getActivity(), ModifyKeyLockService.class);
		toggleLock.putExtra(ModifyKeyLockService.EXTRA_DEVICE_ADDRESS, getDevice().getDeviceAddress());
		if(isClosed) {
			toggleLock.setAction(ModifyKeyLockService.ACTION_CLOSE_LOCK);
		} else {
			toggleLock.setAction(ModifyKeyLockService.ACTION_OPEN_LOCK);
		}
		getActivity().startService(toggleLock);
	}

	private void showProgress() {
		// Every child of the root is hidden, not just the toggle; the progress bar is set after
		// the loop so its visibility wins even if it is one of those children.
		for (int i = 0; i < _rootView.getChildCount(); i++) {
			_rootView.getChildAt(i).setVisibility(View.GONE);
		}
		_progressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		// Mirror of showProgress: all children are shown, then the bar is hidden last for the same
		// reason.
		for (int i = 0; i < _rootView.getChildCount(); i++) {
			_rootView.getChildAt(i).setVisibility(View.VISIBLE);
		}
		_progressBar.setVisibility(View.GONE);
	}
}
