/*
 * Shows a thermostat's power, set temperature and heating/cooling mode in a popup, and sends
 * changes to ModifyThermostatService as intents. Clicking the mode switch starts the service at
 * once. Plus/minus taps update the shown value and are debounced through a Timer, whose task posts
 * the progress view to the main thread through a Handler and then sends the final value. While a
 * command is pending, the controls are swapped for a progress bar. A local broadcast from the
 * service, caught by a receiver registered in onCreate and removed in onDestroy, ends that state,
 * and on success the values are reloaded from getDevice().
 */
package com.galnotec.remoteassistant.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotec.remoteassistant.R;
import com.galnotec.remoteassistant.services.ModifyThermostatService;

import greendao.Device;

import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

public class ThermostatControlFragment extends BaseDevicePopupFragment
{
    /**
     * Maps each mode to the integer the device record stores. The mode switch is checked exactly
     * when getThermostatMode() equals MODE_HEATING's value of 1.
     */
    public enum ThermostatMode
    {
        MODE_HEATING(1),
        MODE_COOLING(2);

        private final int mode;

        private ThermostatMode(int mode)
        {
            this.mode = mode;
        }

        public int getIntValue()
        {
            return mode;
        }
    }

    /**
     * Fan states as integers: idle is 0 and working is 1.
     */
    public enum ThermostatFanState
    {
        FAN_IDLE(0),
        FAN_WORKING(1);

        private final int state;

        private ThermostatFanState(int state)
        {
            this.state = state;
        }

        public int getIntValue()
        {
            return state;
        }
    }

    /**
     * Runs on the main thread for the two service actions added to _eventFilter. An error shows a
     * toast and a success reloads the view, and both end the progress state.
     */
    private class ThermostatEventBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Switching on a String throws NullPointerException if the intent carries no action.
            switch (action)
            {
                case ModifyThermostatService.ACTION_MODIFY_THERMOSTAT_ERROR:
                    onCommandError();
                    break;

                case ModifyThermostatService.ACTION_MODIFY_THERMOSTAT_SUCCESS:
                    onCommandSuccess();
                    break;

                default:
                    hideProgress();
                    break;
            }
        }
    }

    /**
     * Runs on the Timer's background thread one second after the last tap. Views must not be
     * touched there, so showProgress is posted to the main thread through _uiThreadHandler, while
     * the request is built and sent on this thread.
     */
    private class TemperatureRequestTask extends TimerTask
    {
        @Override
        public void run()
        {
            _uiThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    showProgress();
                }
            });

            sendModifyTemperatureRequest();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_thermostat_control, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // updateView needs getView() to be non-null, so it runs after super.onViewCreated. It also
        // loads _currentTemperature before any tap can change it.
        updateView();

        _switchMode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The click fires after the switch has flipped, so isChecked() already holds the
                // new state: checked means heating.
                ThermostatMode mode = _switchMode.isChecked() ? ThermostatMode.MODE_HEATING : ThermostatMode.MODE_COOLING;
                toggleThermostatMode(mode);
            }
        });

        _btnTemperatureMinus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                decreaseTemperature();
            }
        });

        _btnTemperaturePlus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                increaseTemperature();
            }
        });

        // Created on the main thread, so its posts run there. Taps are handled on that same
        // thread, so none can schedule a task before this assignment.
        _uiThreadHandler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        _eventFilter.addAction(ModifyThermostatService.ACTION_MODIFY_THERMOSTAT_ERROR);
        _eventFilter.addAction(ModifyThermostatService.ACTION_MODIFY_THERMOSTAT_SUCCESS);

        // Registered here and removed in onDestroy, so the receiver spans the whole fragment
        // lifetime, not only the view's.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_eventReceiver, _eventFilter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_eventReceiver);
        // Drops a pending temperature request and ends the timer's thread.
        _requestTimer.cancel();
    }

    /**
     * Called by the base class on device updates. It refreshes the same widgets as updateView,
     * also ends the progress state, and resets _currentTemperature to the stored value.
     */
    @Override
    protected void onDeviceUpdateReceived(String deviceAddress)
    {
        hideProgress();

        _switchPower.setChecked(getDevice().getIsEnabled());

        _currentTemperature = getDevice().getStateValue();
        _textTemperature.setText(String.format("%s \u2109", _currentTemperature));

        _switchMode.setChecked(getDevice().getThermostatMode() == ThermostatMode.MODE_HEATING.getIntValue());
    }

    private void toggleThermostatMode(ThermostatMode mode)
    {
        // Progress stays up until the service's success or error broadcast arrives.
        showProgress();

        Intent modifyThermostat;
        switch (mode)
        {
            case MODE_HEATING:
                modifyThermostat = new Intent(getActivity(), ModifyThermostatService.class);
                modifyThermostat.setAction(ModifyThermostatService.ACTION_SET_THERMOSTAT_MODE_HEATING);
                modifyThermostat.putExtra(ModifyThermostatService.EXTRA_DEVICE_ADDRESS, getDevice().getDeviceAddress());
                getActivity().startService(modifyThermostat);
                break;

            case MODE_COOLING:
                modifyThermostat = new Intent(getActivity(), ModifyThermostatService.class);
                modifyThermostat.setAction(ModifyThermostatService.ACTION_SET_THERMOSTAT_MODE_COOLING);
                modifyThermostat.putExtra(ModifyThermostatService.EXTRA_DEVICE_ADDRESS, getDevice().getDeviceAddress());
                getActivity().startService(modifyThermostat);
                break;
        }
    }

    /**
     * Synchronized with decreaseTemperature and sendModifyTemperatureRequest, so replacing the
     * task and clearing it never interleave. Each tap cancels the pending task and schedules a new
     * one a second later, so taps less than a second apart send one request. Starting from 70,
     * three quick taps show 71, 72 and 73 but send only 73.
     */
    private synchronized void increaseTemperature()
    {
        ++_currentTemperature;
        _textTemperature.setText(String.format("%s \u2109", _currentTemperature));

        if (_temperatureRequestTask != null)
        {
            _temperatureRequestTask.cancel();
        }
        _temperatureRequestTask = new TemperatureRequestTask();
        // A TimerTask can be scheduled only once, hence the new instance. schedule throws
        // IllegalStateException once onDestroy has cancelled the timer.
        _requestTimer.schedule(_temperatureRequestTask, 1000);
    }

    private synchronized void decreaseTemperature()
    {
        // Mirrors increaseTemperature one degree lower; the value is not bounded here.
        --_currentTemperature;
        _textTemperature.setText(String.format("%s \u2109", _currentTemperature));

        if (_temperatureRequestTask != null)
        {
            _temperatureRequestTask.cancel();
        }
        _temperatureRequestTask = new TemperatureRequestTask();
        _requestTimer.schedule(_temperatureRequestTask, 1000);
    }

    /**
     * This is called from the timer thread, and synchronized with the taps that replace the task.
     * Clearing the task reference first lets the next tap schedule a fresh task instead of
     * cancelling one that has already run. A popup closed meanwhile has no activity, and sends
     * nothing.
     */
    private synchronized void sendModifyTemperatureRequest()
    {
        _temperatureRequestTask = null;

        final Context context = getActivity();
        if (context == null)
        {
            return;
        }
        Intent modifyThermostat = new Intent(context, ModifyThermostatService.class);
        modifyThermostat.putExtra(ModifyThermostatService.EXTRA_DEVICE_ADDRESS, getDevice().getDeviceAddress());
        modifyThermostat.putExtra(ModifyThermostatService.EXTRA_TEMPERATURE_VALUE, _currentTemperature);

        // The mode switch is read when the request is sent, so the action follows the mode shown
        // at that moment: checked sends the heating action, unchecked the cooling one.
        ThermostatMode mode = _switchMode.isChecked() ? ThermostatMode.MODE_HEATING : ThermostatMode.MODE_COOLING;
        switch (mode)
        {
            case MODE_HEATING:
                modifyThermostat.setAction(ModifyThermostatService.ACTION_MODIFY_TEMPERATURE_HEATING);
                break;

            case MODE_COOLING:
                modifyThermostat.setAction(ModifyThermostatService.ACTION_MODIFY_TEMPERATURE_COOLING);
                break;
        }
        context.startService(modifyThermostat);
    }

    /**
     * Hides every direct child of the root and shows the progress bar. Setting the bar after the
     * loop keeps it visible even if it is one of those children. Does nothing while _rootView is
     * null.
     */
    private void showProgress()
    {
        if (_rootView != null)
        {
            for (int i = 0; i < _rootView.getChildCount(); ++i)
            {
                _rootView.getChildAt(i).setVisibility(View.GONE);
            }
            _progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverse of showProgress. The bar is hidden after the loop, so it ends up gone even if the
     * loop made it visible.
     */
    private void hideProgress()
    {
        if (_rootView != null)
        {
            for (int i = 0; i < _rootView.getChildCount(); ++i)
            {
                _rootView.getChildAt(i).setVisibility(View.VISIBLE);
            }
            _progressBar.setVisibility(View.GONE);
        }
    }

    private void onCommandSuccess()
    {
        hideProgress();

        // Reloads power, temperature and mode from getDevice(), which also replaces the tapped
        // value in _currentTemperature.
        updateView();
    }

    private void onCommandError()
    {
        hideProgress();

        Toast.makeText(getActivity(), "Failed to execute command", Toast.LENGTH_SHORT).show();
    }

    private void updateView()
    {
        View view = getView();
        if (view == null)
        {
            // Fails fast rather than touching widgets before the fragment's view exists.
            throw new IllegalStateException("updateView() must be called after the view is created");
        }

        //SwitchControl
        Device device = getDevice();
        _switchPower.setChecked(getDevice().getIsEnabled());

        //Temperature value
        _currentTemperature = device.getStateValue();
        _textTemperature.setText(String.format("%s \u2109",_currentTemperature));

        //Mode switch state
        _switchMode.setChecked(getDevice().getThermostatMode() == ThermostatMode.MODE_HEATING.getIntValue());
    }

    @InjectView(R.id.device_control_bubble_root)
    private ViewGroup _rootView;

    @InjectView(R.id.switch_power)
    private CompoundButton _switchPower;

    @InjectView(R.id.switch_mode)
    private CompoundButton _switchMode;

    @InjectView(R.id.progress)
    private ProgressBar _progressBar;

    @InjectView(R.id.btn_minus)
    private ImageButton _btnTemperatureMinus;

    @InjectView(R.id.btn_plus)
    private ImageButton _btnTemperaturePlus;

    @InjectView(R.id.text_temperature)
    private TextView _textTemperature;

    /**
     * volatile because taps write it on the main thread and the timer thread reads it when
     * building the request.
     */
    private volatile int _currentTemperature;

    /**
     * Its single background thread runs every TemperatureRequestTask for this fragment.
     */
    private final Timer _requestTimer = new Timer();
    /**
     * The pending debounce task, or null once it has run. It is only read and written inside the
     * synchronized methods.
     */
    private TemperatureRequestTask _temperatureRequestTask;
    private Handler _uiThreadHandler;

    private final IntentFilter _eventFilter = new IntentFilter();
    private final BroadcastReceiver _eventReceiver = new ThermostatEventBroadcastReceiver();
}
