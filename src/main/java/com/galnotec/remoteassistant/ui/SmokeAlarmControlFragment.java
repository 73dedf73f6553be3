/*
 * Shows a smoke alarm's history as a list of dated rows, each with an idle or active alarm icon.
 * The adapter is made in onCreate and bound to the list in onViewCreated. A background task fills
 * it by reading the device's history from DeviceRepository. That task starts on each resume, and
 * again whenever onDeviceHistoryUpdated reports success. Only one task is tracked at a time:
 * starting a new one cancels the previous one, and onDestroyView cancels whatever is pending.
 */
package com.galnotec.remoteassistant.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnotec.remoteassistant.R;
import com.galnotec.remoteassistant.database.DeviceRepository;

import greendao.HistoryRecord;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class SmokeAlarmControlFragment extends BasePopupListFragment {

    private static class HistoryAdapter extends ArrayAdapter<HistoryRecord> {

        public HistoryAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1, new ArrayList<HistoryRecord>());
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_device_history, parent, false);
            }

            final HistoryRecord historyItem = getItem(position);
            final TextView text = (TextView) convertView.findViewById(R.id.text1);
            // The alarm state is shown by this image, and the text holds only the date.
            final ImageView picture = (ImageView) convertView.findViewById(R.id.img_picture);

            text.setText(historyItem.getFormattedDate());

            // Lowercasing first makes the match case-insensitive, and the test is for a substring.
            // For example, "Alarm-OFF" counts as idle, while any class without "off", including an
            // empty one, shows the active icon.
            if (historyItem.getCssClass().toLowerCase().contains("off")) {
                picture.setImageResource(R.drawable.ic_smoke_alarm_idle);
            } else {
                picture.setImageResource(R.drawable.ic_smoke_alarm_active);
            }

            return convertView;
        }
    }

    private class HistoryLoadTask extends AsyncTask<Void, Void, List<HistoryRecord>> {

        @Override
        protected List<HistoryRecord> doInBackground(Void... params) {
            final String address = getDevice().getDeviceAddress();
            return DeviceRepository.getHistoryForDevice(getActivity(), address);
        }

        @Override
        protected void onPostExecute(List<HistoryRecord> historyRecords) {
            // A cancelled AsyncTask does not reach onPostExecute, so only a load that completes
            // without being cancelled clears the field and fills the list.
            _historyLoadTask = null;
            onHistoryLoaded(historyRecords);
        }
    }

    private HistoryLoadTask _historyLoadTask;

    private HistoryAdapter _adapter;

    @SuppressWarnings("NullableProblems")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_smoke_alarm_control, container, false);
    }

    @Override
    public void onViewCreated(@SuppressWarnings("NullableProblems") View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _list.setAdapter(_adapter);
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
        _historyLoadTask = new HistoryLoadTask();
        _historyLoadTask.execute();
    }

    @Override
    public void onDestroyView() {
        if (null != _historyLoadTask) {
            // Passing false does not interrupt the query; it only keeps the query's result from
            // being delivered.
            _historyLoadTask.cancel(false);
        }
        super.onDestroyView();
    }

    private void onHistoryLoaded(List<HistoryRecord> historyRecords) {
        // Each load replaces the rows instead of appending to them.
        _adapter.clear();
        _adapter.addAll(historyRecords);
    }

    @Override
    public void onDeviceHistoryUpdated(boolean success) {
        // A failed update leaves the current rows and any pending load untouched.
        if (success) {
            if (null != _historyLoadTask) {
                // The older load is cancelled so that a stale result cannot arrive after the newer
                // one and overwrite it.
                _historyLoadTask.cancel(false);
            }
            _historyLoadTask = new HistoryLoadTask();
            _historyLoadTask.execute();
        }
    }

    @InjectView(R.id.list)
    private ListView _list;
}
