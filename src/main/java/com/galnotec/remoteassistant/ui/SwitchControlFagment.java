/*
 * Shows a switch popup with one toggle that turns a dimmer fully on or off through a POST request.
 * The toggle's starting state comes from the device's list icon. A click sends the toggle's new
 * state through the shared Volley request queue, and a progress bar takes the toggle's place while
 * the request runs. When an error or a device update is reported, the progress bar is hidden and
 * the toggle is reset from the device's icon again.
 */
package com.galnotec.remoteassistant.ui;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.galnotec.remoteassistant.R;
import com.galnotec.remoteassistant.services.ModifyDimmerService;
import com.galnotec.remoteassistant.webrequests.RaStringRequest;
import com.galnotec.remoteassistant.webrequests.RaVolleyRequestHandler;

import roboguice.inject.InjectView;

@SuppressWarnings("WeakerAccess")
public final class SwitchControlFagment extends BaseDevicePopupFragment {

    public static String ACTION_SWITCH_DIMMER_ON = "com.galnotec.remoteassistant.webviewvariant.ACTION_SWITCH_DIMMER_ON";
    public static String ACTION_SWITCH_DIMMER_OFF = "com.galnotec.remoteassistant.webviewvariant.ACTION_SWITCH_DIMMER_OFF";

    public static String SHARED_PREF_FILE = "com.galnotec.remoteassistant.webviewvariant.switch-control-cache";

    private final IntentFilter _requestStateFilter = new IntentFilter();
    private final IntentFilter _deviceUpdateFilter = new IntentFilter();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_switch_control, container, false);
    }

    @Override
    public void onViewCreated(@SuppressWarnings("NullableProblems") View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toggle is on unless the icon name contains "off" in any case, so "switch_off" reads
        // as off and "switch_on" as on.
        _btnDimmerToggle.setChecked(!getDevice().getListIcon().toLowerCase().contains("off"));
        _btnDimmerToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CompoundButton flips its checked state before the click listener runs, so
                // isChecked here is the state the user just chose.
                toggleSwitchState(_btnDimmerToggle.isChecked());
            }
        });
    }

    private void toggleSwitchState(boolean state) {
        // The dimmer is driven only to its two ends: checked sends 100 and unchecked sends 0.
        int value = state ? 100 : 0;
        final String reqUrl = "http://remoteassistant.example/device/DimmerModify";

        // Responses and failures are routed to listeners obtained from the base class.
        RaStringRequest req = new RaStringRequest(Request.Method.POST, reqUrl,
                getResponseListener(), getResponseErrorListener(), getActivity());
        req.addParameter("deviceAddress", getDevice().getDeviceAddress());
        req.addParameter("value", Integer.toString(value));
        // Hiding the toggle while the request runs keeps a second click from sending another
        // request before this one settles.
        showProgress();

        RaVolleyRequestHandler.getInstance(getActivity()).addToRequestQueue(req);
    }

    private void showProgress() {
        _btnDimmerToggle.setVisibility(View.GONE);
        _progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _requestStateFilter.addAction(ModifyDimmerService.ACTION_DIMMER_SWITCH_REQUEST_ERROR);
        _requestStateFilter.addAction(ModifyDimmerService.ACTION_DIMMER_SWITCH_REQUEST_SUCCESS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void hideProgress() {
        _btnDimmerToggle.setVisibility(View.VISIBLE);
        _progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onRequestErrorReceived(String address, VolleyError error) {
        hideProgress();
        // Re-reading the icon undoes the toggle flip from the click, because the device's recorded
        // state is read again instead of the value that was sent.
        _btnDimmerToggle.setChecked(!getDevice().getListIcon().toLowerCase().contains("off"));
    }

    @Override
    protected void onDeviceUpdateReceived(String address) {
        hideProgress();
        // The toggle follows the device's refreshed icon instead of the value that was sent.
        _btnDimmerToggle.setChecked(!getDevice().getListIcon().toLowerCase().contains("off"));
    }

    @InjectView(R.id.progress)
    private ProgressBar _progressBar;

    @InjectView(R.id.btn_dimmer_toggle)
    private CompoundButton _btnDimmerToggle;
}
