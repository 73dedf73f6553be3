/*
 * Shows one device group's devices as a horizontal row of tiles, or every device of the current
 * user when the group id is 0, and opens a control popup with a blurred background above a tapped
 * tile. onCreate asks DeviceListRequestService for a server refresh, and onResume starts
 * DeviceLoaderTask to read the list from DeviceRepository. A success broadcast from that service
 * starts a new loader, and each finished load rebuilds the tiles through onDeviceListLoaded,
 * tagging every tile with its device address. State-change broadcasts use that address to find the
 * cached Device and its tile and rebind the tile in place. A tap either opens video playback or
 * runs displayDeviceProperties, which removes the previous popup, adds a fresh container,
 * positions it, shifts the scroll strip and attaches the popup fragment.
 */
package com.galnotec.remoteassistant.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v8.renderscript.RenderScript;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotec.remoteassistant.BuildConfig;
import com.galnotec.remoteassistant.CacheHelper;
import com.galnotec.remoteassistant.R;
import com.galnotec.remoteassistant.blur.algorithms.RenderScriptGaussianBlur;
import com.galnotec.remoteassistant.database.DeviceRepository;
import com.galnotec.remoteassistant.services.DeviceHistoryRequestService;
import com.galnotec.remoteassistant.services.DeviceListRequestService;
import com.galnotec.remoteassistant.util.BlurUtil;

import greendao.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;

/**
 * Displays list of devices that belong to the group. This group always belongs to the current
 * user.
 */
@SuppressWarnings("all")
public final class DeviceGroupFragment extends Fragment {

    /**
     * Extra data to pass group ID to group fragment.
     */
    public static final String EXTRA_DEVICE_GROUP_ID = "deviceGroupId";
    /**
     * Last loaded device list, replaced on every rebuild; getDeviceByAddress locks on it while
     * searching, so lookups from clicks and state broadcasts see a whole list.
     */
    private final List<Device> _devices = Collections.synchronizedList(new ArrayList<Device>());
    /**
     * Group being shown. 0 means all of the user's devices: the loader then queries every device
     * and the list-update receiver accepts success for any group. -1 is rejected in onCreate.
     */
    protected long _deviceGroupId;
    /**
     * Current user id from CacheHelper, passed to each repository query.
     */
    protected long _userId;
    /**
     * Loader whose result is still pending; onPostExecute sets it back to null, and onResume and
     * matching list-update broadcasts replace it.
     */
    private DeviceLoaderTask _deviceLoaderTask;
    private ViewGroup _deviceContainer;
    private ProgressBar _progressDeviceListLoading;
    private HorizontalScrollView _scrollView;
    /**
     * Display size in pixels, read once in onCreate; only x is used, as the screen width for popup
     * placement.
     */
    private final Point _displaySize = new Point();

    /**
     * Registered in onCreate and unregistered in onDestroy, so state changes are received for the
     * whole fragment lifetime, not only while a view exists.
     */
    private final DeviceEventReceiver _deviceEventReceiver = new DeviceEventReceiver();
    private final IntentFilter _deviceEventFilter = new IntentFilter();
    private final IntentFilter _intentFilter = new IntentFilter();
    /**
     * Registered in onViewCreated and unregistered in onDestroyView, so list reloads are triggered
     * only while the view exists.
     */
    private final BroadcastReceiver _deviceListUpdateReceiver = new DeviceListUpdateListener();

    private ViewGroup _rootView;
    private ViewGroup _popupContainer;
    /**
     * The popup fragment and its container are set together by displayDeviceProperties and
     * addDialogHolderView, and cleared together by removePopUp.
     */
    private Fragment _popUpFragment;
    private ViewGroup _scrollParent;
    /**
     * Candidate ids for popup containers, filled in onCreate; findFreeId hands out the first one
     * not present in the activity.
     */
    private List<Integer> _listOfIds = new ArrayList<>();

    /**
     * RenderScript context created by getRs on the first blur and destroyed in onDestroy.
     */
    private RenderScript rs;
    /**
     * Re-entry guard for updateBlurView, which the layout listener can trigger on every layout
     * pass.
     */
    private volatile boolean isWorking;
    /**
     * Window background bitmap most recently read by updateBlurView.
     */
    private Bitmap dest;

    /**
     * The group id travels in the arguments bundle so it survives fragment recreation; onCreate
     * reads it back with -1 as the default, which fails its assertion.
     */
    public static DeviceGroupFragment newInstance(long deviceGroupId) {
        Bundle args = new Bundle();
        args.putLong(EXTRA_DEVICE_GROUP_ID, deviceGroupId);

        DeviceGroupFragment fragment = new DeviceGroupFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_device_group, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _deviceContainer = (ViewGroup) view.findViewById(R.id.device_container);
        _progressDeviceListLoading = (ProgressBar) view.findViewById(R.id.progress_loading_device_list);
        _scrollView = (HorizontalScrollView) view.findViewById(R.id.scroll);
        _rootView = (ViewGroup) view.findViewById(R.id.device_fragment_root);
        _scrollParent = (ViewGroup) view.findViewById(R.id.device_scroll_container);
        // An ACTION_DOWN anywhere on the fragment's root view closes the popup and removes the
        // scroll spacers; returning false leaves the touch unconsumed, so child views still
        // receive the gesture.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    removePopUp();
                    resetSpacersWidth();
                }
                return false;
            }
        });

        // asynchronous device list loading. Process result from service call
        _intentFilter.addAction(DeviceListRequestService.ACTION_DEVICE_LIST_UPDATE_SUCCESS);
        _intentFilter.addAction(DeviceListRequestService.ACTION_DEVICE_LIST_UPDATE_ERROR);
        // Paired with the unregister call in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_deviceListUpdateReceiver, _intentFilter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unregister the receiver registered in onViewCreated
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_deviceListUpdateReceiver);

        // cancel device loader if not done yet
        if (_deviceLoaderTask != null) {
            // cancel(false) does not interrupt a running doInBackground; AsyncTask skips
            // onPostExecute for a cancelled task, so no result is applied to the destroyed view.
            _deviceLoaderTask.cancel(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // user must be logged in
        _userId = CacheHelper.getCurrentUserId(getActivity());
        // user id must have valid id
        Assert.assertTrue(_userId != -1);

        // get device group id
        _deviceGroupId = getArguments().getLong(EXTRA_DEVICE_GROUP_ID, -1);

        // device group must be real
        Assert.assertTrue(_deviceGroupId != -1);

        // Only real groups request a server refresh. The all-devices fragment (0) starts no
        // request itself, but it reloads whenever a success broadcast arrives for any group.
        if (_deviceGroupId > 0) {
            // trigger ws to fetch up to date device list on server
            final Intent requestDevices = new Intent(getActivity(), DeviceListRequestService.class);
            requestDevices.putExtra(DeviceListRequestService.EXTRA_DEVICE_GROUP_ID, _deviceGroupId);
            getActivity().startService(requestDevices);
        }

        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Fills _displaySize with the default display's width and height in pixels.
        display.getSize(_displaySize);

        // listen for device state changes
        _deviceEventFilter.addAction(DeviceHistoryRequestService.ACTION_DEVICE_STATE_CHANGED);
        // Registered here rather than with the view, which is why onDestroy, not onDestroyView,
        // unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_deviceEventReceiver, _deviceEventFilter);

        // Five container ids, so at most five popup containers can exist in the activity at once;
        // a sixth makes findFreeId throw.
        _listOfIds.add(R.id.popup_container_1);
        _listOfIds.add(R.id.popup_container_2);
        _listOfIds.add(R.id.popup_container_3);
        _listOfIds.add(R.id.popup_container_4);
        _listOfIds.add(R.id.popup_container_5);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume re-reads the local repository; the new task replaces the stored reference.
        _deviceLoaderTask = new DeviceLoaderTask();
        _deviceLoaderTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_deviceEventReceiver);

        if (rs != null) {
            rs.destroy();
            rs = null;
        }
    }

    /**
     * Hides the tile container and shows the spinner; does nothing once the view is gone, because
     * the cached widget fields would belong to a destroyed hierarchy.
     */
    protected void showProgress() {
        if (getView() != null) {
            _deviceContainer.setVisibility(View.GONE);
            _progressDeviceListLoading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverse of showProgress, with the same guard against a missing view.
     */
    protected void hideProgress() {
        if (getView() != null) {
            _deviceContainer.setVisibility(View.VISIBLE);
            _progressDeviceListLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Can be called when nothing is shown: each step checks its own field, and both fields end up
     * null so the next popup starts clean.
     */
    private void removePopUp() {
        FragmentManager fm = getFragmentManager();
        if (_popUpFragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.remove(_popUpFragment).commit();
        }

        if (_popupContainer != null) {
            _rootView.removeView(_popupContainer);
        }

        _popUpFragment = null;
        _popupContainer = null;
    }

    /**
     * Removes the spacers added by alignScrollView, so the tiles return to their unshifted
     * positions before the next alignment is measured.
     */
    private void resetSpacersWidth() {
        View spacerLeft = _deviceContainer.findViewById(R.id.scroll_spacer_left);
        View spacerRight = _deviceContainer.findViewById(R.id.scroll_spacer_right);

        if (spacerLeft != null) {
            _deviceContainer.removeView(spacerLeft);
        }

        if (spacerRight != null) {
            _deviceContainer.removeView(spacerRight);
        }
    }

    /**
     * Rebuilds all tiles from a fresh list. It returns early when the view is gone, because the
     * async result can arrive after onDestroyView.
     */
    protected void onDeviceListLoaded(List<Device> devices) {
        if (getView() == null) {
            // we no longer attached to activity, do nothing
            return;
        }

        // Also drops any spacers, because they are children of the same container.
        _deviceContainer.removeAllViews();
        _scrollView.requestLayout();

        synchronized (_devices) {
            _devices.clear();
        }
        // The cache is refreshed before the tiles are built, so clicks and state events that
        // follow look up the new Device objects.
        _devices.addAll(devices);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        Resources res = getResources();

        // recreate list
        for (final Device dev : devices) {
            final ViewGroup.LayoutParams params;
            // Copies the container's layout params as a template and overrides only the size with
            // the fixed tile dimensions.
            params = new ViewGroup.LayoutParams(_deviceContainer.getLayoutParams());

            params.height = res.getDimensionPixelSize(R.dimen.device_view_height);
            params.width = res.getDimensionPixelSize(R.dimen.device_view_width);

            final View view = getDeviceView(dev, inflater);
            view.setLayoutParams(params);
            _deviceContainer.addView(view);
        }
    }

    @SuppressLint("InflateParams")
    private View getDeviceView(Device dev, LayoutInflater inflater) {
        // The device type selects both the layout and the binder. The bind methods are reused by
        // refreshDeviceView on views that already exist, so each one sets every field it owns.
        DeviceRepository.DeviceType deviceType = DeviceRepository.idDeviceType(dev);
        View view;

        switch (deviceType) {
            case SWITCH:
                view = inflater.inflate(R.layout.device_view, null);
                bindSwitchView(view, dev);
                break;
            case LIGHT_DIMMER:
                view = inflater.inflate(R.layout.device_view, null);
                bindDimmerView(view, dev);
                break;
            case THERMOSTAT:
                view = inflater.inflate(R.layout.thermostat_view, null);
                bindThermostatView(view, dev);
                break;
            case DOOR:
                view = inflater.inflate(R.layout.device_view, null);
                bindDoorView(view, dev);
                break;
            case LOCK:
                view = inflater.inflate(R.layout.lock_view, null);
                bindKeyLockView(view, dev);
                break;
            case FOSCAM:
                view = inflater.inflate(R.layout.device_view, null);
                bindFoscamView(view, dev);
                break;
            case MULTISENSOR_TEMPERATURE:
                view = inflater.inflate(R.layout.multi_sensor_view, null);
                bindMultisensorTemperatureView(view, dev);
                break;
            case WATER_TEMPERATURE_SENSOR:
                view = inflater.inflate(R.layout.water_sensor_view, null);
                bindWaterTemperatureView(view, dev);
                break;
            case SMOKE_ALARM:
                view = inflater.inflate(R.layout.smoke_alarm_view, null);
                bindSmokeAlarmView(view, dev);
                break;
            case WATER_ALARM:
                view = inflater.inflate(R.layout.water_alarm_view, null);
                bindWaterAlarmView(view, dev);
                break;
            default:

                view = inflater.inflate(R.layout.device_view, null);

                final TextView name = (TextView) view.findViewById(R.id.text_top);
                name.setText(dev.getName());

                final TextView extra = (TextView) view.findViewById(R.id.text_bottom);
                extra.setText(dev.getListFriendlyText());

                // The default tile opens the generic popup class; on a freshly inflated view the
                // check always passes.
                if (!view.hasOnClickListeners()) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            displayDeviceProperties(v, dev, BaseDevicePopupFragment.class);
                        }
                    });
                }
                break;
        }

        // The device address tag is the key used by getDeviceViewByAddress and
        // _deviceClickListener to map a tile back to its device.
        view.setTag(dev.getDeviceAddress());
        return view;
    }

    private void bindSwitchView(View view, Device dev) {
        final TextView devName = (TextView) view.findViewById(R.id.text_top);
        devName.setText(dev.getName());

        ImageView pic = (ImageView) view.findViewById(R.id.img_device_pic);
        // The icon is chosen by a case-insensitive "off" substring in the list icon name, so a
        // name such as "Switch_Off" selects the off drawable; switches reuse the dimmer drawables.
        if (dev.getListIcon().toLowerCase().contains("off")) {
            pic.setImageDrawable(getResources().getDrawable(R.drawable.ic_dimmer_off));
        } else {
            pic.setImageDrawable(getResources().getDrawable(R.drawable.ic_dimmer_on));
        }
        TextView textBottom = (TextView) view.findViewById(R.id.text_bottom);
        textBottom.setText(dev.getListFriendlyText());

        // The listener is installed only once, so rebinding the same view from refreshDeviceView
        // does not replace it.
        if (!view.hasOnClickListeners()) {
            view.setOnClickListener(_deviceClickListener);
        }
    }

    private void bindDimmerView(View view, Device device) {
        final TextView devName = (TextView) view.findViewById(R.id.text_top);
        devName.setText(device.getName());

        ImageView pic = (ImageView) view.findViewById(R.id.img_device_pic);
        if (device.getListIcon().toLowerCase().contains("off")) {
            pic.setImageDrawable(getResources().getDrawable(R.drawable.ic_dimmer_off));
        } else {
            pic.setImageDrawable(getResources().getDrawable(R.drawable.ic_dimmer_on));
        }

        // A null state value shows as 0; friendly text "On" with state 75 renders "On, 75%".
        int stateValue = device.getStateValue() == null ? 0 : device.getStateValue();
        TextView textBottom = (TextView) view.findViewById(R.id.text_bottom);
        textBottom.setText(String.format("%s, %s%%", device.getListFriendlyText(), stateValue));

        if (!view.hasOnClickListeners()) {
            view.setOnClickListener(_deviceClickListener);
        }
    }

    private void bindThermostatView(View view, Device dev) {
        ImageView pic = (ImageView) view.findViewById(R.id.img_device_pic);
        pic.setImageDrawable(getResources().getDrawable(R.drawable.ic_thermostat));

        TextView textTop = (TextView) view.findViewById(R.id.text_top);
        textTop.setText(dev.getName());

        TextView textBottom = (TextView) view.findViewById(R.id.text_bottom);
        // The thermostat's state value is shown as the temperature; a null value prints as "null
        // ℉" through %s.
        textBottom.setText(String.format("%s ℉", dev.getStateValue()));

        ImageView imgMode = (ImageView) view.findViewById(R.id.mode_indicator);
        ImageView imgFan = (ImageView) view.findViewById(R.id.fan_mode_indicator);

        // Only MODE_HEATING shows the heating icon and any other mode shows cooling; likewise,
        // only FAN_IDLE shows the idle fan icon.
        if (dev.getThermostatMode() == ThermostatControlFragment.ThermostatMode.MODE_HEATING.getIntValue()) {
            imgMode.setImageResource(R.drawable.ic_heating);
        } else {
            imgMode.setImageResource(R.drawable.ic_cooling);
        }

        if (dev.getFanState() == ThermostatControlFragment.ThermostatFanState.FAN_IDLE.getIntValue()) {
            imgFan.setImageResource(R.drawable.ic_fan_idle);
        } else {
            imgFan.setImageResource(R.drawable.ic_fan_air);
        }

        if (!view.hasOnClickListeners()) {
            view.setOnClickListener(_deviceClickListener);
        }
    }

    private void bindDoorView(View view, Device dev) {
        final TextView devName = (TextView) view.findViewById(R.id.text_top);
        devName.setText(dev.getName());

        ImageView pic = (ImageView) view.findViewById(R.id.img_device_pic);
        // Doors read their state from the friendly text rather than the list icon: any text
        // containing "closed" counts as closed.
        if (dev.getListFriendlyText().toLowerCase().contains("closed")) {
            pic.setImageDrawable(getResources().getDrawable(R.drawable.ic_door_closed));
        } else {
            pic.setImageResource(R.drawable.ic_door_open);
        }
        TextView textBottom = (TextView) view.findViewById(R.id.text_bottom);
        textBottom.setText(dev.getListFriendlyText());

        if (!view.hasOnClickListeners()) {
            view.setOnClickListener(_deviceClickListener);
        }
    }

    private void bindKeyLockView(View view, Device dev) {
        ImageView pic = (ImageView) view.findViewById(R.id.img_device_pic);

        // The check must look for "unlocked", because "locked" is also a substring of "unlocked".
        if (dev.getListIcon().toLowerCase().contains("unlocked")) {
            pic.setImageResource(R.drawable.ic_lock_unlocked);
        } else {
            pic.setImageResource(R.drawable.ic_lock_locked);
        }

        TextView textTop = (TextView) view.findViewById(R.id.text_top);
        textTop.setText(dev.getName());

        TextView textBottom = (TextView) view.findViewById(R.id.text_bottom);
        textBottom.setText(dev.getListFriendlyText());

        // A missing battery level is shown as "-1 %".
        int batteryLevel = dev.getBatteryLevel() != null ? dev.getBatteryLevel() : -1;
        TextView textLevel = (TextView) view.findViewById(R.id.text_battery_level);
        textLevel.setText(String.format("%s %%", batteryLevel));

        if (!view.hasOnClickListeners()) {
            view.setOnClickListener(_deviceClickListener);
        }
    }

    /**
     * Camera tiles show only the name; their taps go to the video activity through
     * _deviceClickListener.
     */
    private void bindFoscamView(View view, Device dev) {
        final TextView devName = (TextView) view.findViewById(R.id.text_top);
        devName.setText(dev.getName());

        if (!view.hasOnClickListeners()) {
            view.setOnClickListener(_deviceClickListener);
        }
    }

    private void bindMultisensorTemperatureView(View view, Device dev) {
        TextView name = (TextView) view.findViewById(R.id.text_top);
        name.setText(dev.getName());

        ImageView pic = (ImageView) view.findViewById(R.id.img_device_pic);
        pic.setImageDrawable(getResources().getDrawable(R.drawable.ic_thermostat));

        TextView textBottom = (TextView) view.findViewById(R.id.text_bottom);
        // The three readings are formatted with %s, so a null value prints as "null".
        textBottom.setText(String.format("%s ℉", dev.getTemperature()));

        TextView textLuminance = (TextView) view.findViewById(R.id.text_luminance);
        textLuminance.setText(String.format("%s", dev.getLuminance()));

        TextView textHumidity = (TextView) view.findViewById(R.id.text_humidity);
        textHumidity.setText(String.format("%s%%", dev.getHumidity()));

        if (!view.hasOnClickListeners()) {
            view.setOnClickListener(_deviceClickListener);
        }
    }

    private void bindWaterTemperatureView(View view, Device dev) {
        TextView textTop = (TextView) view.findViewById(R.id.text_top);
        textTop.setText(dev.getName());

        ImageView pic = (ImageView) view.findViewById(R.id.img_device_pic);
        pic.setImageResource(R.drawable.ic_water_sensor);

        TextView battery = (TextView) view.findViewById(R.id.text_battery);
        // Unlike the lock and alarm tiles, a null battery level here is not defaulted and prints
        // "null%".
        battery.setText(String.format("%s%%", dev.getBatteryLevel()));

        TextView temp = (TextView) view.findViewById(R.id.text_temperature);
        temp.setText(String.format("%s ℉", dev.getTemperature()));

        if (!view.hasOnClickListeners()) {
            view.setOnClickListener(_deviceClickListener);
        }
    }

    private void bindSmokeAlarmView(View view, Device dev) {
        ImageView pic = (ImageView) view.findViewById(R.id.img_device_pic);

        // An icon name containing "off" means idle; anything else shows the active alarm.
        if (dev.getListIcon().toLowerCase().contains("off")) {
            pic.setImageResource(R.drawable.ic_smoke_alarm_idle);
        } else {
            pic.setImageResource(R.drawable.ic_smoke_alarm_active);
        }

        TextView textTop = (TextView) view.findViewById(R.id.text_top);
        textTop.setText(dev.getName());

        TextView textBottom = (TextView) view.findViewById(R.id.text_bottom);
        textBottom.setText(dev.getListFriendlyText());

        int batteryLevel = dev.getBatteryLevel() != null ? dev.getBatteryLevel() : -1;
        TextView textLevel = (TextView) view.findViewById(R.id.text_battery_level);
        textLevel.setText(String.format("%s %%", batteryLevel));

        if (!view.hasOnClickListeners()) {
            view.setOnClickListener(_deviceClickListener);
        }
    }

    private void bindWaterAlarmView(View view, Device dev) {
        ImageView pic = (ImageView) view.findViewById(R.id.img_device_pic);

        if (dev.getListIcon().toLowerCase().contains("off")) {
            pic.setImageResource(R.drawable.ic_water_alarm_idle);
        } else {
            pic.setImageResource(R.drawable.ic_water_alarm_active);
        }

        TextView textTop = (TextView) view.findViewById(R.id.text_top);
        textTop.setText(dev.getName());

        TextView textBottom = (TextView) view.findViewById(R.id.text_bottom);
        textBottom.setText(dev.getListFriendlyText());

        int batteryLevel = dev.getBatteryLevel() != null ? dev.getBatteryLevel() : -1;
        TextView textLevel = (TextView) view.findViewById(R.id.text_battery_level);
        textLevel.setText(String.format("%s %%", batteryLevel));

        if (!view.hasOnClickListeners()) {
            view.setOnClickListener(_deviceClickListener);
        }
    }

    /**
     * Any popup already shown is removed first, so at most one popup and one container per
     * fragment exist. The new container is then placed, its background blur is hooked to layout
     * passes, the fragment is attached, and the scroll strip is shifted so the tile sits under the
     * popup's centre.
     */
    private void displayDeviceProperties(View clickedView, final Device device, Class clz) {
        final FragmentManager fragmentManager = getFragmentManager();
        removePopUp();
        resetSpacersWidth();
        final ViewGroup popUpContainer = addDialogHolderView(clickedView);

        Resources res = getResources();
        final int screenWidth = _displaySize.x;
        final int halfScreen = screenWidth / 2;
        final int devViewWidth = res.getDimensionPixelSize(R.dimen.device_view_width);
        int[] location = new int[2];
        clickedView.getLocationInWindow(location);
        final int devViewX = location[0];
        int devViewCenterX = devViewX + devViewWidth / 2;
        int leftPosition;
        // The side is chosen by where the tile's centre lies. With a 1080 px screen, a tile at
        // x=600 that is 200 px wide has centre 700, which is not below 540, so the popup is
        // right-aligned.
        if (devViewCenterX < halfScreen) {
            // align pop up to left
            leftPosition = alignPopUpLeftSide(clickedView);
        } else {
            // align pop up to right
            leftPosition = alignPopUpRightSide(clickedView);
        }

        int[] measurements = new int[2];
        popUpContainer.getLocationInWindow(measurements);

        // wait until popUpContainer is measured.
        final ViewTreeObserver viewTreeObserver = popUpContainer.getViewTreeObserver();
        // The listener runs on every later layout pass while the popup is shown, and removes
        // itself on the first pass after the popup is closed. The size check skips passes before
        // the container has been measured.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (popUpContainer.getParent() == null) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                } else if (popUpContainer.getMeasuredHeight() > 0 && popUpContainer.getMeasuredWidth() > 0) {
                    updateBlurView(popUpContainer);
                }
            }
        });

        final int popUpX = leftPosition;
        // The x offset is posted, so it is applied on a later main-thread message, after the
        // container added by addDialogHolderView exists in the hierarchy.
        popUpContainer.post(new Runnable() {
            @Override
            public void run() {
                popUpContainer.setX(popUpX);
            }
        });

        Bundle args = new Bundle();
        // The popup receives the Device as a Serializable under EXTRA_DEVICE_OBJECT.
        args.putSerializable(BaseDevicePopupFragment.EXTRA_DEVICE_OBJECT, device);

        _popUpFragment = Fragment.instantiate(getActivity(), clz.getName(), args);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The fragment goes into the container whose id findFreeId chose, so the transaction
        // targets this fragment's own container.
        transaction.add(popUpContainer.getId(), _popUpFragment,BaseDevicePopupFragment.TAG).commit();

        alignScrollView(clickedView, leftPosition);
    }

    /**
     * Camera taps open VideoPlaybackActivity with the device instead of showing a popup.
     */
    private void showVideoStream(View clickedView, final Device clickedDevice) {
        Intent playVideo = new Intent(getActivity(), VideoPlaybackActivity.class);
        playVideo.putExtra(VideoPlaybackActivity.EXTRA_DEVICE_OBJECT, clickedDevice);
        startActivity(playVideo);
    }

    @SuppressWarnings("deprecation")
    private ViewGroup addDialogHolderView(View v) {
        Resources res = getResources();

        FrameLayout frame = new FrameLayout(getActivity());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                res.getDimensionPixelSize(R.dimen.device_properties_bubble_width),
                res.getDimensionPixelSize(R.dimen.device_properties_bubble_height)
        );
        // The popup has a fixed bubble size, and the ABOVE rule stacks it directly over the scroll
        // strip within the root layout.
        params.addRule(RelativeLayout.ABOVE, _scrollParent.getId());
        frame.setId(findFreeId());
        _rootView.addView(frame, params);

        _popupContainer = frame;
        return frame;
    }

    /**
     * Centres the bubble on the tile but clamps at the left screen edge. With a 600 px bubble and
     * a 200 px tile at x=50, centre 150 minus 300 is -150, so the result is 0.
     */
    private int alignPopUpLeftSide(View clickedDeviceView) {
        Resources res = getResources();
        final int bubbleWidth = res.getDimensionPixelSize(R.dimen.device_properties_bubble_width);
        final int devViewWidth = res.getDimensionPixelSize(R.dimen.device_view_width);
        final int halfBubbleWidth = bubbleWidth / 2;
        final int halfDevViewWidth = devViewWidth / 2;
        int[] location = new int[2];
        clickedDeviceView.getLocationInWindow(location);
        final int devViewX = location[0];
        final int devViewCenterX = devViewX + halfDevViewWidth;
        final boolean hasSpaceLeft = devViewCenterX - halfBubbleWidth > 0;

        int leftSide;
        if (hasSpaceLeft) {
            leftSide = devViewCenterX - halfBubbleWidth;
        } else {
            leftSide = 0;
        }
        return leftSide;
    }

    /**
     * Centres the bubble on the tile unless its right edge would pass the screen, in which case it
     * is flush with the right edge. Screen 1080, bubble 600, tile at x=800 of width 200:
     * 900+300=1200 > 1080, so the result is 480.
     */
    private int alignPopUpRightSide(View clickedDeviceView) {
        Resources res = getResources();
        final int screenWidth = _displaySize.x;
        final int bubbleWidth = res.getDimensionPixelSize(R.dimen.device_properties_bubble_width);
        final int devViewWidth = res.getDimensionPixelSize(R.dimen.device_view_width);
        final int halfBubbleWidth = bubbleWidth / 2;
        final int halfDevViewWidth = devViewWidth / 2;

        int[] location = new int[2];
        clickedDeviceView.getLocationInWindow(location);
        final int devViewX = location[0];
        final int devViewCenterX = devViewX + devViewWidth / 2;
        final boolean hasEnoughSpaceRight = devViewCenterX + halfBubbleWidth <= screenWidth;
        int leftSide;

        if (hasEnoughSpaceRight) {
            leftSide = devViewX + halfDevViewWidth - halfBubbleWidth;
        } else {
            leftSide = screenWidth - bubbleWidth;
        }

        return leftSide;
    }

    /**
     * First scrolls by the gap between the popup centre and the tile centre, then re-reads the
     * tile position, because the scroll view stops at its ends. A remaining gap is closed with a
     * spacer: the popup clamped at 0 with a 600 px bubble has centre 300, and a tile centred at
     * 150 at the start of the strip cannot scroll further, so a 150 px left spacer pushes it
     * right.
     */
    private void alignScrollView(View clickedView, int popupPosition) {
        Resources res = getResources();
        final int bubbleWidth = res.getDimensionPixelSize(R.dimen.device_properties_bubble_width);
        final int devViewWidth = res.getDimensionPixelSize(R.dimen.device_view_width);
        final int halfBubbleWidth = bubbleWidth / 2;
        final int halfDevViewWidth = devViewWidth / 2;

        int popupCenter = popupPosition + halfBubbleWidth; // center of the X axis of popup

        //first assumption on which way we should shift the scroll
        int[] location = new int[2];
        clickedView.getLocationInWindow(location);
        final int devViewX = location[0];
        int devViewCenter = devViewX + halfDevViewWidth; // center of the X axis of device view

        final int shift = popupCenter - devViewCenter;

        _scrollView.scrollBy(shift * -1, 0);

        clickedView.getLocationInWindow(location);
        devViewCenter = location[0] + halfDevViewWidth;
        int shift2 = popupCenter - devViewCenter;

        // The 2 px tolerance absorbs rounding from halving the integer widths.
        if (Math.abs(shift2) >= 2) {
            if (shift2 < 0) {
                // The tile is right of the popup centre. The right spacer adds scrollable room at
                // the end, and the scroll is posted so it runs after the spacer has been laid out.
                addRightSpacer(shift2 * -1);
                final int finalShift = shift2 * -1;
                _scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        _scrollView.smoothScrollBy(finalShift, 0);
                    }
                });
            } else {
                // The tile is left of the popup centre. Inserting a spacer at index 0 moves all
                // tiles right by shift2, with no scroll needed.
                addLeftSpacer(shift2);
            }
        }
    }

    /**
     * Searches the whole activity, not only this fragment, so ids held by other live instances of
     * this fragment are skipped. It throws IllegalStateException, after logging, once all five ids
     * are in use.
     */
    private Integer findFreeId() {
        for (Integer id : _listOfIds) {
            final View tmp = getActivity().findViewById(id);
            if (tmp == null) {
                return id;
            }
        }

        Log.e(BuildConfig.APPLICATION_ID,
                "You've got OffscreenPageLimit set to more then there's available unique IDs for the pop up container" +
                        "Either add more identifiers into resources, or decrease the OffscreenPageLimit of ViewPager");
        throw new IllegalStateException("You've got OffscreenPageLimit set to more then there's available unique IDs for the pop up container" +
                "Either add more identifiers into resources, or decrease the OffscreenPageLimit of ViewPager");
    }

    /**
     * A zero-height view of the given width appended after the tiles; its fixed id lets
     * resetSpacersWidth find and remove it.
     */
    private View addRightSpacer(int width) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(_deviceContainer.getLayoutParams());
        params.width = width;
        params.height = 0;
        View spacer = new View(getActivity());
        spacer.setLayoutParams(params);
        spacer.setId(R.id.scroll_spacer_right);
        _deviceContainer.addView(spacer);
        return spacer;
    }

    /**
     * Same as addRightSpacer, but inserted at index 0 so that it shifts every tile to the right.
     */
    private View addLeftSpacer(int width) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(_deviceContainer.getLayoutParams());
        params.width = width;
        params.height = 0;
        View spacer = new View(getActivity());
        spacer.setLayoutParams(params);
        spacer.setId(R.id.scroll_spacer_left);
        _deviceContainer.addView(spacer, 0);
        return spacer;
    }

    /**
     * Rebinds an existing tile in place. A null view, when no tile carries the address, is
     * ignored, and the default branch updates only the two text fields.
     */
    protected final void refreshDeviceView(View view, Device device) {
        if (view != null) {
            DeviceRepository.DeviceType deviceType = DeviceRepository.idDeviceType(device);
            switch (deviceType) {
                case SWITCH:
                    bindSwitchView(view, device);
                    break;
                case LIGHT_DIMMER:
                    bindDimmerView(view, device);
                    break;
                case THERMOSTAT:
                    bindThermostatView(view, device);
                    break;
                case DOOR:
                    bindDoorView(view, device);
                    break;
                case LOCK:
                    bindKeyLockView(view, device);
                    break;
                case FOSCAM:
                    bindFoscamView(view, device);
                    break;
                case MULTISENSOR_TEMPERATURE:
                    bindMultisensorTemperatureView(view, device);
                    break;
                case WATER_TEMPERATURE_SENSOR:
                    bindWaterTemperatureView(view, device);
                    break;
                case SMOKE_ALARM:
                    bindSmokeAlarmView(view, device);
                    break;
                case WATER_ALARM:
                    bindWaterAlarmView(view, device);
                    break;
                default:
                    final TextView name = (TextView) view.findViewById(R.id.text_top);
                    name.setText(device.getName());

                    final TextView extra = (TextView) view.findViewById(R.id.text_bottom);
                    extra.setText(device.getListFriendlyText());
            }
        }
    }

    /**
     * Linear search of the cached list under its lock; a null or empty address returns null
     * without searching.
     */
    protected final Device getDeviceByAddress(String address) {
        if (!TextUtils.isEmpty(address)) {
            synchronized (_devices) {
                for (Device device : _devices) {
                    if (device.getDeviceAddress().equals(address)) {
                        return device;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Scans the children for a matching tag; spacers carry no tag, and the null check skips them.
     * Returns null before any view exists.
     */
    protected final View getDeviceViewByAddress(String deviceAddress) {
        Assert.assertNotNull(deviceAddress);
        //if device container doesn't exist, than return null
        if (_deviceContainer == null) {
            return null;
        }

        for (int i = 0; i < _deviceContainer.getChildCount(); ++i) {
            final View childAt = _deviceContainer.getChildAt(i);
            final String tag = (String) childAt.getTag();

            if (tag != null && tag.equals(deviceAddress)) {
                return childAt;
            }
        }

        return null;
    }

    /**
     * Both lookups use the same address; refreshDeviceView does nothing when no tile has it.
     */
    protected void onDeviceStateChangedEvent(String changedDeviceAddress) {
        final Device d = getDeviceByAddress(changedDeviceAddress);
        final View v = getDeviceViewByAddress(changedDeviceAddress);

        refreshDeviceView(v, d);
    }

    /**
     * Maps the device type to its popup fragment class; WATER_TEMPERATURE_SENSOR and any unlisted
     * type fall to BaseDevicePopupFragment.
     */
    private Class getClassByDeviceType(Device device) {
        Class fragmentClass;
        DeviceRepository.DeviceType deviceType = DeviceRepository.idDeviceType(device);
        switch (deviceType) {
            case SWITCH:
                fragmentClass = SwitchControlFagment.class;
                break;
            case LIGHT_DIMMER:
                fragmentClass = DimmerControlFragment.class;
                break;
            case THERMOSTAT:
                fragmentClass = ThermostatControlFragment.class;
                break;
            case DOOR:
                fragmentClass = DoorControlFragment.class;
                break;
            case LOCK:
                fragmentClass = KeyLockControlFragment.class;
                break;
            case FOSCAM:
                fragmentClass = VideoFragmentMjpeg.class;
                break;
            case MULTISENSOR_TEMPERATURE:
                fragmentClass = MultiSensorControlFragment.class;
                break;
            case SMOKE_ALARM:
                fragmentClass = SmokeAlarmControlFragment.class;
                break;
            case WATER_ALARM:
                fragmentClass = WaterAlarmControlFragment.class;
                break;
            default:
                fragmentClass = BaseDevicePopupFragment.class;
        }
        return fragmentClass;
    }

    /**
     * RenderScript is created lazily on the first blur, then reused until the fragment is
     * destroyed.
     */
    public RenderScript getRs() {
        if (rs == null) {
            rs = RenderScript.create(getActivity());
        }
        return rs;
    }

    /**
     * Builds the popup's frosted background. It copies the window's background bitmap, crops the
     * rectangle under the popup, blurs it with radius 6 and sets the result as the popup
     * background. Returns true only when a blur was applied. It skips the frame when the view is
     * gone or a blur is already running, and the catch clears the flag again on any failure, such
     * as a background that is not a BitmapDrawable.
     */
    private boolean updateBlurView(View v) {
        final int inSampleSize = 1;
        final int blurRadius = 6;
        try {
            if (getView() != null && !isWorking) {
                isWorking = true;
                dest = ((BitmapDrawable) getActivity().getWindow().getDecorView().getBackground()).getBitmap();

                // Cropping and blurring work on a mutable copy rather than the window's own
                // background bitmap.
                Bitmap bitmapCopy = dest.copy(dest.getConfig(), true);
                Bitmap portion = crop(bitmapCopy, v, inSampleSize);
                v.setBackgroundDrawable(new BitmapDrawable(getResources(),
                        BlurUtil.blur(getRs(), getActivity(), portion, blurRadius, RenderScriptGaussianBlur.BlurAlgorithm.RS_GAUSS_FAST)));
                isWorking = false;
                return true;
            } else {
                Log.v(BuildConfig.APPLICATION_ID, "skip blur frame");
            }
        } catch (Exception e) {
            isWorking = false;
            Log.e(BuildConfig.APPLICATION_ID, "Could not create blur view", e);
        }
        return false;
    }

    /**
     * With downsampling 1 the factor is 1, so the crop rectangle is the view's x, y, width and
     * height in pixels. x and y come from getX and getY, the view's position in its parent. A
     * rectangle outside the source makes createBitmap throw, which updateBlurView catches.
     */
    private Bitmap crop(Bitmap srcBmp, View canvasView, int downsampling) {
        final float factor = 1.0f / downsampling;

        return Bitmap.createBitmap(srcBmp,
                (int) Math.floor(canvasView.getX() * factor),
                (int) Math.floor(canvasView.getY() * factor),
                (int) Math.floor(canvasView.getWidth() * factor),
                (int) Math.floor(canvasView.getHeight() * factor));
    }

    /**
     * Reuses dest only when its size matches the scaled view size, otherwise allocates ARGB_8888.
     * With downSampling 2 a 600x400 view gives a 300x200 bitmap, and the canvas is scaled by 0.5
     * so the whole view fits.
     */
    private Bitmap drawViewToBitmap(Bitmap dest, View view, int downSampling){
        final float factor = 1.0f / downSampling;

        final int viewWidth = view.getWidth();
        final int viewHeight = view.getHeight();
        final int bmpWidth = Math.round(viewWidth * factor);
        final int bmpHeight = Math.round(viewHeight * factor);

        if (dest == null || dest.getWidth() != bmpWidth || dest.getHeight() != bmpHeight) {
            dest = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(dest);
        if (downSampling > 1) {
            canvas.scale(factor, factor);
        }

        view.draw(canvas);

        return dest;
    }

    /**
     * Shared listener for typed tiles: the tag gives the address, the address gives the cached
     * Device, and the type decides between video playback and a popup class.
     */
    private final View.OnClickListener _deviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String devAddress = (String) v.getTag();

            final Device dev = getDeviceByAddress(devAddress);

            if (DeviceRepository.idDeviceType(dev) == DeviceRepository.DeviceType.FOSCAM) {
                showVideoStream(v, dev);
            } else {
                displayDeviceProperties(v, dev, getClassByDeviceType(dev));
            }
        }
    };

    // broadcast receiver for device state updates
    private final class DeviceEventReceiver extends BroadcastReceiver {

        // ----------------------------------------------------------------------
        // Broadcast Receiver
        // ----------------------------------------------------------------------

        @Override
        @SuppressWarnings("all")
        public void onReceive(Context context, Intent intent) {
            // Only the state-changed action is handled; its broadcast must carry the changed
            // device address, or the assertion throws.
            String action = intent.getAction();
            switch (action) {
                case DeviceHistoryRequestService.ACTION_DEVICE_STATE_CHANGED:
                    final String devAddress = intent.getStringExtra(DeviceHistoryRequestService.EXTRA_CHANGED_DEVICE_ADDRESS);
                    Assert.assertNotNull(devAddress);
                    onDeviceStateChangedEvent(devAddress);
                    break;
            }
        }
    }

    private class DeviceListUpdateListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case DeviceListRequestService.ACTION_DEVICE_LIST_UPDATE_SUCCESS:
                    // A missing group id defaults to -1, which fails the assertion.
                    final long groupId = intent.getLongExtra(DeviceListRequestService.EXTRA_DEVICE_GROUP_ID, -1);
                    Assert.assertTrue(groupId != -1);
                    // only update list for the same group. But also update list if it's all device group fragment (no group id)
                    if (groupId == _deviceGroupId || _deviceGroupId == 0) {
                        // The pending loader is cancelled, so an older, slower load cannot
                        // overwrite the newer result.
                        if (_deviceLoaderTask != null) {
                            _deviceLoaderTask.cancel(false);
                        }

                        _deviceLoaderTask = new DeviceLoaderTask();
                        _deviceLoaderTask.execute();
                    }
                    break;
                case DeviceListRequestService.ACTION_DEVICE_LIST_UPDATE_ERROR:
                    // Errors leave the current list on screen unchanged.
                    break;
            }
        }
    }

    /**
     * Reads the device list off the main thread and applies it on the main thread in
     * onPostExecute.
     */
    private class DeviceLoaderTask extends AsyncTask<Void, Void, List<Device>> {

        @Override
        protected List<Device> doInBackground(Void... params) {
            final Context context = getActivity();

            // A detached fragment has no context, so an empty list is returned instead of
            // querying.
            if (context == null) {
                return new ArrayList<>();
            }
            // Group 0 loads every device of the user; any other id loads only that group.
            return _deviceGroupId != 0 ? DeviceRepository.getDeviceListInGroup(context, _userId, _deviceGroupId)
                    : DeviceRepository.getAllDeviceList(context, _userId);
        }

        @Override
        protected void onPostExecute(List<Device> devices) {
            // The reference is cleared before applying, so later cancel calls no longer target a
            // finished task.
            _deviceLoaderTask = null;

            // onDeviceListLoaded itself still returns early if the view was destroyed in the
            // meantime.
            if (!isCancelled()) {
                onDeviceListLoaded(devices);
            }
        }
    }

}
