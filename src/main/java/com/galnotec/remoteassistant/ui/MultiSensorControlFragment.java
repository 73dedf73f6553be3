/*
 * Shows a multi-sensor device popup with two parts: the device's current temperature, battery,
 * humidity and luminance readings, and a list of its history records. The adapter is built in
 * onCreate and bound to the list in onViewCreated. Each onResume starts a background task that
 * reads the device's history from DeviceRepository by device address. The task's result then
 * replaces the adapter's contents on the main thread. The pending task is kept in a field so
 * onDestroyView can cancel it, and the task clears that field once it delivers.
 */
package com.galnotec.remoteassistant.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnotec.remoteassistant.R;
import com.galnotec.remoteassistant.database.DeviceRepository;

import greendao.Device;
import greendao.HistoryRecord;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class MultiSensorControlFragment extends BaseDevicePopupFragment {

    /**
     * Renders each history record as one text row: the action text parsed as HTML, a tab, then the
     * formatted date, with a leading icon chosen from the record's CSS class.
     */
    private static class HistoryAdapter extends ArrayAdapter<HistoryRecord> {

        public HistoryAdapter(Context context) {
            // Starts with an empty list; rows arrive later through addAll in onHistoryLoaded.
            super(context, android.R.layout.simple_list_item_1, new ArrayList<HistoryRecord>());
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                // Recycled rows are reused as they are, so every branch below must set the icon,
                // including the no-icon case, or a reused row would keep a stale icon.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_device_history, parent, false);
            }

            final HistoryRecord historyItem = getItem(position);
            final TextView text = (TextView) convertView.findViewById(R.id.text1);

            //noinspection deprecation
            text.setText(String.format("%s \t %s", Html.fromHtml(historyItem.getActionText()),
                    historyItem.getFormattedDate()));
            // Picks the row icon from the record's CSS class by exact, case-sensitive match. A
            // class matching none of these shows no icon.
            if (historyItem.getCssClass().equals("humidity-history")) {
                text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_humidity, 0, 0, 0);
            } else if (historyItem.getCssClass().equals("luminance-history")) {
                text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_luminance, 0, 0, 0);
            } else if (historyItem.getCssClass().equals("temperature-history")) {
                text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thermostat, 0, 0, 0);
            } else if (historyItem.getCssClass().equals("motion-on")) {
                text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_motion_sensor_active, 0, 0, 0);
            } else if (historyItem.getCssClass().equals("motion-off")) {
                text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_motion_sensor_idle, 0, 0, 0);
            } else {
                text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            return convertView;
        }
    }

    /**
     * Runs the repository query off the main thread and hands the resulting list back on the main
     * thread.
     */
    private class HistoryLoadTask extends AsyncTask<Void, Void, List<HistoryRecord>> {

        @Override
        protected List<HistoryRecord> doInBackground(Void... params) {
            // The address is read when the task runs in the background, not when the task is
            // created.
            final String address = getDevice().getDeviceAddress();
            return DeviceRepository.getHistoryForDevice(getActivity(), address);
        }

        @Override
        protected void onPostExecute(List<HistoryRecord> historyRecords) {
            // Clearing the field marks that no load is pending, so onDestroyView has nothing to
            // cancel. A task cancelled before it finishes goes to onCancelled instead of this
            // method, so in that case the field keeps the cancelled task.
            _historyLoadTask = null;
            onHistoryLoaded(historyRecords);
        }
    }

    /**
     * The load currently in flight, or null once it has delivered its result.
     */
    private HistoryLoadTask _historyLoadTask;

    private HistoryAdapter _adapter;

    @SuppressWarnings("NullableProblems")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_multisensor_control, container, false);
    }

    @Override
    public void onViewCreated(@SuppressWarnings("NullableProblems") View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter already exists here because onCreate runs before the view is created.
        _listView.setAdapter(_adapter);

        Device device = getDevice();
        // Values are formatted with %s, so a reading of 21.5 shows as "21.5°" and a null reading
        // shows as "null°".
        _textTemperature.setText(String.format("%s°", device.getTemperature()));
        // "%%" produces a literal percent sign, so a battery level of 80 becomes "80%".
        _textBattery.setText(String.format("%s%%", device.getBatteryLevel()));
        _textHumidity.setText(String.format("%s%%", device.getHumidity()));
        _textLuminance.setText(String.format("%s", device.getLuminance()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _adapter = new HistoryAdapter(getActivity());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResume() {
        super.onResume();
        // A new task starts on every resume, so returning to the popup reloads the history.
        _historyLoadTask = new HistoryLoadTask();
        _historyLoadTask.execute();
    }

    private void onHistoryLoaded(List<HistoryRecord> historyRecords) {
        // Clearing before adding makes each load replace the rows instead of appending to them.
        _adapter.clear();
        _adapter.addAll(historyRecords);
    }

    @Override
    public void onDestroyView() {
        if (null != _historyLoadTask) {
            // cancel(false) lets a running query finish but keeps its result from reaching
            // onPostExecute, so no rows are added after the view is gone.
            _historyLoadTask.cancel(false);
        }
        super.onDestroyView();
    }

    @InjectView(R.id.text_battery_level)
    private TextView _textBattery;

    @InjectView(R.id.text_humidity_level)
    private TextView _textHumidity;

    @InjectView(R.id.text_temperature_level)
    private TextView _textTemperature;

    @InjectView(R.id.text_luminance_level)
    private TextView _textLuminance;

    @InjectView(R.id.list)
    private ListView _listView;
}
