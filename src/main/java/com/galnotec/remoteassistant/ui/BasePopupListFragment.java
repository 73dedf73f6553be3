/*
 * For device popups whose template is "DeviceHistory" (matched ignoring case), asks
 * DeviceHistoryRequestService for the device's history once the view exists, then listens through
 * LocalBroadcastManager for that service's success or error broadcast. Each broadcast reaches the
 * subclass as a boolean through onDeviceHistoryUpdated. The receiver is registered in
 * onViewCreated and unregistered in onDestroyView, so results are delivered only while this
 * fragment's view is alive.
 */
package com.galnotec.remoteassistant.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.galnotec.remoteassistant.services.DeviceHistoryRequestService;

import greendao.Device;

import junit.framework.Assert;

/**
 * An abstract fragment from which all popups that contains list of device history inherits.
 */
public abstract class BasePopupListFragment extends BaseDevicePopupFragment {
    /**
     * Stays null when the template is empty or is not "DeviceHistory", and that null is what lets
     * onDestroyView skip unregistering.
     */
    private BroadcastReceiver _historyUpdateReceiver;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Device device = getDevice();
        String popupTemplate = device.getPopupTemplate();

        // A null or empty template fails the TextUtils check first, so equalsIgnoreCase is never
        // called on null.
        if (!TextUtils.isEmpty(popupTemplate) && popupTemplate.equalsIgnoreCase("DeviceHistory")) {
            DeviceHistoryRequestService.requestDeviceHistory(getActivity(), device.getDeviceAddress());

            _historyUpdateReceiver = new HistoryUpdateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(DeviceHistoryRequestService.ACTION_DEVICE_HISTORY_UPDATE_SUCCESS);
            filter.addAction(DeviceHistoryRequestService.ACTION_DEVICE_HISTORY_UPDATE_ERROR);

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_historyUpdateReceiver, filter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (_historyUpdateReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_historyUpdateReceiver);
        }
    }

    private class HistoryUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Assert.assertNotNull(action);
            // The filter admits only the two history actions, so neither case is missed; the
            // assert stops a null action before the switch would throw on it.
            switch (action) {
                case DeviceHistoryRequestService.ACTION_DEVICE_HISTORY_UPDATE_SUCCESS:
                    onDeviceHistoryUpdated(true);
                    break;
                case DeviceHistoryRequestService.ACTION_DEVICE_HISTORY_UPDATE_ERROR:
                    onDeviceHistoryUpdated(false);
                    break;
            }

        }
    }

    /**
     * When Service that request device state from server for list will be finished, this method will
     * be invoked.
     *
     * @param success
     *  True if success request were finished, false otherwise.
     */
    public abstract void onDeviceHistoryUpdated(boolean success);
}
