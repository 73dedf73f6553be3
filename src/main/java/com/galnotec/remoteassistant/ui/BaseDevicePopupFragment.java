package com.galnotec.remoteassistant.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v8.renderscript.RenderScript;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.remoteassistant.BuildConfig;
import com.galnotec.remoteassistant.R;
import com.galnotec.remoteassistant.blur.algorithms.RenderScriptGaussianBlur;
import com.galnotec.remoteassistant.services.DeviceHistoryRequestService;
import com.galnotec.remoteassistant.util.BlurUtil;

import greendao.Device;

import junit.framework.Assert;

import roboguice.fragment.RoboFragment;

/**
 * A base fragment to draw popup.
 * <p/>
 * This fragment provides convenient functionality to subclasses such as:
 * <ul>
 *     <li> Listeners for REST query responses</li>
 *     <li> Devices updates listening</li>
 *     <li> A background blurring functionality</li>
 * </ul>
 */
public class BaseDevicePopupFragment extends RoboFragment {

    public static final String TAG = BaseDevicePopupFragment.class.getSimpleName();

    public static final String EXTRA_DEVICE_OBJECT = "deviceObject";

    /**
     * Set from the arguments in onCreate and asserted non-null, so getDevice() is non-null from
     * then on.
     */
    private Device _device;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it outlives view recreation.
     */
    private final BroadcastReceiver _deviceUpdateReceiver = new DeviceUpdateBroadcastReceiver();

    /**
     * Called when we are receiving response from remote API.
     *
     * @param deviceAddress
     * Device address specified when request has performed.
     *
     * @param serverMessage
     *  Response message.
     */
    /*
        NOTE:
        You must override both  'onRequestResponseReceived' and 'onRequestErrorReceived'
            if you use responseErrorListener and responseListener for requests (otherwise
            you will lose some requests results)
     */
    protected void onRequestResponseReceived(String deviceAddress, String serverMessage) {}

    /**
     * Called when we are receiving error result from remote API.
     *
     * @param deviceAddress
     * Device address specified when request has performed.
     *
     * @param error
     *  Error message.
     */
    protected void onRequestErrorReceived (String deviceAddress, VolleyError error) {}

    /**
     * Only called when the broadcast names this fragment's device address.
     */
    protected void onDeviceUpdateReceived(String deviceAddress) {}

    //Response listeners
    private final Response.Listener<String> mResponseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            onRequestResponseReceived(getDevice().getDeviceAddress(), response);
        }
    };

    private final Response.ErrorListener mResponseErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            BaseDevicePopupFragment.this.onRequestErrorReceived(getDevice().getDeviceAddress(), error);
        }
    };

    protected Response.Listener<String> getResponseListener() {
        return mResponseListener;
    }

    protected Response.ErrorListener getResponseErrorListener() {
        return mResponseErrorListener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with arguments holding a serialized Device under
        // EXTRA_DEVICE_OBJECT.
        _device = (Device) getArguments().getSerializable(EXTRA_DEVICE_OBJECT);
        Assert.assertNotNull(_device);

        //Getting LocalBroadcastManager instance and registering receiver
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
        // Receives state changes for all devices. DeviceUpdateBroadcastReceiver filters by
        // address.
        IntentFilter deviceUpdateFilter = new IntentFilter(DeviceHistoryRequestService.ACTION_DEVICE_STATE_CHANGED);
        bm.registerReceiver(_deviceUpdateReceiver, deviceUpdateFilter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only an ACTION_DOWN inside the bubble is consumed. Every other touch returns false and
        // passes on.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean wasTouchHandled = false;
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        wasTouchHandled = checkTouchInside(event);
                        break;
                }
                return wasTouchHandled;
            }});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_device_control_panel, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
        bm.unregisterReceiver(_deviceUpdateReceiver);

        if (rs != null) {
            rs.destroy();
            rs = null;
        }
    }

    /**
     * Circle hit test. The centre is (bubble width/2, bubble height/2) and the radius is bubble
     * width/2. Example: width 200, height 160 gives centre (100, 80) and radius 100. A touch at
     * (150, 80) gives 50² = 2500 ≤ 10000, so it is inside.
     */
    private boolean checkTouchInside(MotionEvent event) {
        Resources res = getResources();

        final int circleRadius = res.getDimensionPixelSize(R.dimen.device_properties_bubble_height) / 2;
        final int popupBubbleRadius = res.getDimensionPixelSize(R.dimen.device_properties_bubble_width) / 2;
        Point touchPoint = new Point();
        touchPoint.set((int) event.getX(), (int) event.getY());//Get touch position
        Point center = new Point();
        center.set(popupBubbleRadius, circleRadius);//Get center of circle
        return (Math.pow(touchPoint.x - center.x, 2) + Math.pow(touchPoint.y - center.y, 2) <= Math
                .pow(popupBubbleRadius, 2));
    }

    public final Device getDevice() {
        return _device;
    }

    /**
     * Skips new blur requests while one is running. It is reset on both success and failure, so
     * one failed frame does not block later ones.
     */
    private volatile boolean isBlurProcessing;
    /**
     * Reused across calls and reallocated only when the target size changes.
     */
    private Bitmap dest;

    /**
     * Lazily created {@link RenderScript} instance, reused for all blur operations of this fragment.
     * Check {@link this#getRs()} for details
     */
    private RenderScript rs;

    /**
     * Created on first use, then shared by every blur in this fragment, and destroyed with it.
     */
    public RenderScript getRs() {
        if (rs == null) {
            rs = RenderScript.create(getActivity());
        }
        return rs;
    }

    /**
     * Draws v's parent, crops it to v's bounds, blurs the crop with radius 12 and sets the result as
     * v's background. Returns false when no view exists, a blur is already running, or any step
     * throws. The blur gets a copy, so dest, reused next call, is not passed to it. A downsampling
     * of 1 means full resolution. Larger values shrink both the bitmap and the crop by that
     * factor.
     */
    protected boolean updateBlurView(View v) {
        boolean result = false;
        //downsampling option
        int downsampling = 1;

        //blur radius
        int rad = 12;
        try {
            if (getView() != null && !isBlurProcessing) {
                isBlurProcessing = true;
                dest = drawViewToBitmap(dest, (View) v.getParent(), downsampling);
                Bitmap copyOfDest = dest.copy(dest.getConfig(), true);
                v.setBackgroundDrawable(new BitmapDrawable(getResources(),
                        BlurUtil.blur(getRs(),
                                getActivity(),
                                crop(copyOfDest, v, downsampling),
                                rad, RenderScriptGaussianBlur.BlurAlgorithm.RS_GAUSS_FAST)));
                isBlurProcessing = false;
                result = true;
            } else {
                Log.v(BuildConfig.APPLICATION_ID, "skip blur frame");
            }
        } catch (Exception e) {
            isBlurProcessing = false;
            Log.e(BuildConfig.APPLICATION_ID, "Could not create blur view", e);
            result = false;
        }
        return result;
    }

    /**
     * Crop bounds are scaled by 1/downSampling to match the shrunken bitmap. Example: factor 2,
     * view at (40, 100), size 300x200 gives crop (20, 50, 150, 100).
     */
    private Bitmap crop(Bitmap srcBmp, View canvasView, int downSampling) {
        final float scale = 1f / downSampling;
        return Bitmap.createBitmap(srcBmp,
                (int) Math.floor(canvasView.getX() * scale),
                (int) Math.floor(canvasView.getY() * scale),
                (int) Math.floor(canvasView.getWidth() * scale),
                (int) Math.floor(canvasView.getHeight() * scale)
        );
    }

    /**
     * Converts any view to {@link android.graphics.Bitmap}.
     *
     * @param dest Bitmap where new view will be draw. Could be null if there is no previous result bitmap.
     * @param view View that should be draw in new bitmap
     * @return New bitmap that contains view to-be-draw
     */
    private Bitmap drawViewToBitmap(Bitmap dest, View view, int downSampling) {
        final float scale = 1f / downSampling;
        final int viewWidth = view.getWidth();
        final int viewHeight = view.getHeight();
        // Size is rounded here but floored in crop. Example: a 301 px wide view at factor 2 gives
        // a 151 px bitmap (150.5 rounded) and a 150 px crop.
        final int bmpWidth = Math.round(viewWidth * scale);
        final int bmpHeight = Math.round(viewHeight * scale);
        if (dest == null ||
                dest.getWidth() != bmpWidth ||
                dest.getHeight() != bmpHeight)
            dest = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(dest);
        // Scaling is only needed when shrinking. At factor 1 the view is drawn 1:1.
        if (downSampling > 1) {
            c.scale(scale, scale);
        }
        view.draw(c);
        return dest;
    }
    private class DeviceUpdateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String deviceAddress = intent.getStringExtra(DeviceHistoryRequestService.EXTRA_CHANGED_DEVICE_ADDRESS);

            if (getDevice().getDeviceAddress().equals(deviceAddress)) {
                onDeviceUpdateReceived(deviceAddress);
            }
        }
    }
}
