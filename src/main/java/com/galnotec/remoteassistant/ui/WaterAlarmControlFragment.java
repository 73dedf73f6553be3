/*
 * Shows a device's history in a list inside a popup, with each row giving the record's formatted
 * date and an idle or active water alarm icon. The adapter is created in onCreate and attached to
 * the injected list in onViewCreated. Each onResume starts a background task that reads the
 * history for the popup's device from DeviceRepository. On the main thread, the task's result
 * replaces the adapter contents. onDestroyView cancels any task still running, so a finished load
 * does not fill a list whose view is gone.
 */
package com.galnotec.remoteassistant.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class WaterAlarmControlFragment extends BaseDevicePopupFragment {

  @InjectView(R.id.list)
  private ListView _list;
  
  private HistoryAdapter _adapter;
  /**
   * Non-null only while a load is pending, because onPostExecute clears it. onDestroyView uses it
   * to cancel that load.
   */
  private HistoryLoadTask _historyLoadTask;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.dialog_smoke_alarm_control, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The adapter already exists here because onCreate runs before the view is created, so the
    // list never gets a null adapter.
    _list.setAdapter(_adapter);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    _adapter = new HistoryAdapter(getActivity());
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    // A fresh task is needed on every resume because an AsyncTask instance can execute only once,
    // and this also reloads history that may have changed while paused.
    _historyLoadTask = new HistoryLoadTask();
    _historyLoadTask.execute();
  }

  @Override
  public void onDestroyView() {
    if (_historyLoadTask != null) {
      // cancel(false) does not interrupt a repository read already in progress, but a cancelled
      // AsyncTask skips onPostExecute, so the adapter is not refilled after the view is destroyed.
      _historyLoadTask.cancel(false);
    }
    super.onDestroyView();
  }
  
  private void onHistoryLoaded(List<HistoryRecord> result) {
    // Clearing first makes each load replace the rows instead of appending to them, so a second
    // resume does not duplicate entries.
    _adapter.clear();
    _adapter.addAll(result);
  }

  private static class HistoryAdapter extends ArrayAdapter<HistoryRecord> {

    public HistoryAdapter(Context context) {
      // Starts with its own empty list so that clear and addAll in onHistoryLoaded can change the
      // contents.
      super(context, android.R.layout.simple_list_item_1, new ArrayList<HistoryRecord>());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        // Reuses convertView when the list recycles a row and inflates row_device_history only
        // when there is none.
        view = LayoutInflater.from(getContext()).inflate(R.layout.row_device_history, parent, false);
      }

      HistoryRecord item = getItem(position);

      TextView text = (TextView)view.findViewById(R.id.text1);
      ImageView picture = (ImageView)view.findViewById(R.id.img_picture);
      
      text.setText(item.getFormattedDate());

      // The icon follows the record's CSS class, matched without regard to case. "Off" or
      // "alarm-OFF" gives the idle icon, and "on" or "active" gives the active one.
      if (item.getCssClass().toLowerCase().contains("off")) {
        picture.setImageResource(R.drawable.ic_water_alarm_idle);
      } else {
        picture.setImageResource(R.drawable.ic_water_alarm_active);
      }

      return view;
    }
  }
  
  private class HistoryLoadTask extends AsyncTask<Void, Void, List<HistoryRecord>> {

    @Override
    protected List<HistoryRecord> doInBackground(Void... params) {
      // Runs on the worker thread, which performs the repository read off the main thread.
      String address = getDevice().getDeviceAddress();

      return DeviceRepository.getHistoryForDevice(getActivity(), address);
    }

    @Override
    protected void onPostExecute(List<HistoryRecord> result) {
      // The reference is cleared before the rows are applied, so a later onDestroyView has nothing
      // left to cancel.
      _historyLoadTask = null;
      onHistoryLoaded(result);
    }
  }
}
