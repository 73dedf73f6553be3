/*
 * Popup for a door sensor that shows the door's current state and a list of its history records.
 * The state label is chosen from the device's list text. The history is read from DeviceRepository
 * by a background AsyncTask each time the fragment resumes, then loaded into an adapter created
 * once in onCreate. Any load still pending is cancelled when the view is destroyed.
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

public final class DoorControlFragment extends BaseDevicePopupFragment {

	/**
	 * Each row shows the record's formatted date with a door icon; the row layout is inflated only
	 * when no recycled view is passed in.
	 */
	private static class HistoryAdapter extends ArrayAdapter<HistoryRecord> {

		public HistoryAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1, new ArrayList<HistoryRecord>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			if(view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.row_device_history, parent, false);
			}

			final HistoryRecord record = getItem(position);
			final TextView text = (TextView) view.findViewById(R.id.text1);
			final ImageView picture = (ImageView) view.findViewById(R.id.img_picture);
			text.setText(record.getFormattedDate());

			// Case-insensitive match: an action text such as "Door Closed" contains "close" and
			// gets the closed icon, while any other text gets the open icon.
			if(record.getActionText().toLowerCase().contains("close")) {
				picture.setImageResource(R.drawable.ic_door_closed);
			} else {
				picture.setImageResource(R.drawable.ic_door_open);
			}

			return view;
		}
	}

	@InjectView(R.id.list)
	private ListView _list;

	@InjectView(R.id.text_door_state)
	private TextView _textDoorState;

	private HistoryAdapter _adapter;

	private HistoryLoadTask _historyLoadTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_door_control, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		_list.setAdapter(_adapter);
		// Any list text containing "closed" in any case shows Closed; every other text, including
		// an empty one, shows Open.
		if(getDevice().getListFriendlyText().toLowerCase().contains("closed")) {
			_textDoorState.setText("Closed");
			_textDoorState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_door_closed, 0, 0, 0);
		} else {
			_textDoorState.setText("Open");
			_textDoorState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_door_open, 0, 0, 0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made before the view exists, so onViewCreated can attach it and the same adapter is kept
		// when the view is recreated.
		_adapter = new HistoryAdapter(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new load starts on every resume, so the list is refreshed each time the popup comes
		// back; the reference is kept so the load can be cancelled.
		_historyLoadTask = new HistoryLoadTask();
		_historyLoadTask.execute();
	}

	@Override
	public void onDestroyView() {
		if(_historyLoadTask != null) {
			// cancel(false) does not interrupt the query, but AsyncTask then skips onPostExecute,
			// so the list is not touched after the view is gone.
			_historyLoadTask.cancel(false);
		}
		super.onDestroyView();
	}

	private class HistoryLoadTask extends AsyncTask<Void, Void, List<HistoryRecord>> {

		@Override
		protected List<HistoryRecord> doInBackground(Void... params) {

			// Runs off the UI thread and queries by this device's address, using the activity as
			// context.
			final String address = getDevice().getDeviceAddress();
			return DeviceRepository.getHistoryForDevice(getActivity(), address);
		}

		@Override
		protected void onPostExecute(List<HistoryRecord> result) {
			// Cleared so that onDestroyView does not try to cancel a finished task.
			_historyLoadTask = null;
			onHistoryLoaded(result);
		}
	}

	private void onHistoryLoaded(List<HistoryRecord> result) {
		// Clearing first replaces the rows instead of appending to them; ArrayAdapter refreshes
		// the list after each change by default.
		_adapter.clear();
		_adapter.addAll(result);
	}
}
