/*
 * Plays a camera's MJPEG stream and sends pan/tilt commands, using the ApiCameraJson read from the
 * fragment arguments in onCreate. Each onResume starts a PlayVideoTask, which opens the stream URL
 * on a background thread; back on the main thread it hands the stream to the MjpegView found in
 * onViewCreated, or shows a toast when nothing opened. onPause stops playback on a separate thread
 * and cancels a pending task, whose onCancelled aborts a connection that arrives late. The four
 * arrow buttons share one listener, which maps the button id to a command appended to the control
 * URL and sent by a TurnCameraTask.
 */
package com.galnotec.remoteassistant.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.camera.simplemjpeg.MjpegInputStream;
import com.camera.simplemjpeg.MjpegView;
import com.galnotec.remoteassistant.R;
import com.galnotec.remoteassistant.webapi.ApiCameraJson;

import greendao.Device;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;

import junit.framework.Assert;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

import roboguice.inject.InjectView;

public class VideoFragmentMjpeg extends BaseDevicePopupFragment
{
    public static final String TAG = VideoFragmentMjpeg.class.getSimpleName();

    //commands
    private static final String CMD_PREFIX      = "cmd=";
    /**
     * Each name goes after an ampersand and CMD_PREFIX at the end of the control URL: a control
     * URL U gives U&cmd=ptzMoveLeft.
     */
    private static final String CMD_MOVE_LEFT   = "ptzMoveLeft";
    private static final String CMD_MOVE_RIGHT  = "ptzMoveRight";
    private static final String CMD_MOVE_UP     = "ptzMoveUp";
    private static final String CMD_MOVE_DOWN   = "ptzMoveDown";

    /**
     * Read from the arguments in onCreate. Every task dereferences it, so it must be set before
     * onResume starts the stream.
     */
    private ApiCameraJson _cameraInfo;

    /**
     * Opens the stream once per resume. doInBackground returns an open MjpegInputStream or null,
     * and exactly one of onPostExecute or onCancelled receives it.
     */
    private class PlayVideoTask extends AsyncTask<Void, Void, MjpegInputStream>
    {
        /**
         * Assigned on the background thread before the request runs. onCancelled uses it only when
         * a stream exists, so it is set by then.
         */
        private HttpGet _request;

        @Override
        protected MjpegInputStream doInBackground(Void... params)
        {
            MjpegInputStream stream = null;

            DefaultHttpClient httpclient = new DefaultHttpClient();
            //Set connection  timeout
            HttpParams httpParams = httpclient.getParams();
            // 10000 ms limits both connecting and each wait for socket data.
            int connectionTimeout = 10000;
            org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
            org.apache.http.params.HttpConnectionParams.setSoTimeout(httpParams, connectionTimeout);

            try
            {
                _request = new HttpGet(URI.create(_cameraInfo.getStreamUrl()));

                HttpResponse res = httpclient.execute(_request);
                int statusCode = res.getStatusLine().getStatusCode();
                // Only a 401 answer is turned away; the body of any other status is wrapped as the
                // stream.
                if (statusCode != HttpStatus.SC_UNAUTHORIZED)
                {
                    stream = new MjpegInputStream(res.getEntity().getContent());
                }
            }
            catch (ClientProtocolException e)
            {
            }
            catch (ConnectTimeoutException e)
            {
            }
            catch (IOException e)
            {
            }

            // Null after a 401 or any caught exception, and onPostExecute reports that with a
            // toast.
            return stream;
        }

        @Override
        protected void onPostExecute(MjpegInputStream stream)
        {
            // Cleared so that onPause finds no task to cancel once the result has been delivered.
            _playVideoTask= null;
            _videoView.setSource(stream);

            if (stream != null)
            {
                // The display options apply only when a stream opened; the source above is set in
                // either case.
                stream.setSkip(1);
                _videoView.setDisplayMode(MjpegView.SIZE_BEST_FIT);
                _videoView.showFps(true);
            }
            else
            {
                // Shown both for a 401 and for a failed connection; the message does not tell them
                // apart.
                Toast.makeText(getActivity(), "Can't connect to camera", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * A stream that arrives after onPause cancelled the task is not shown: aborting its request
         * closes the connection without reading the rest of the stream.
         */
        @Override
        protected void onCancelled(MjpegInputStream stream)
        {
            if (stream != null)
            {
                _request.abort();
            }
        }
    }

    /**
     * Fetches camera parameters with a 5 s limit and reads the body. It holds the camera's access
     * data, so nothing is logged or stored, and failures are silent.
     */
    private class GetCameraParametersTask extends AsyncTask<Void,Void,Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            //Set connection  timeout
            HttpParams httpParams = httpclient.getParams();
            int connectionTimeout = 5000;
            org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
            org.apache.http.params.HttpConnectionParams.setSoTimeout(httpParams, connectionTimeout);

            try
            {
                HttpGet httpget = new HttpGet(URI.create(_cameraInfo.getGetParamsUrl()));

                HttpResponse res = httpclient.execute(httpget);
                int statusCode = res.getStatusLine().getStatusCode();

                if (statusCode != HttpStatus.SC_UNAUTHORIZED)
                {
                    InputStream is  = res.getEntity().getContent();
                    String response = IOUtils.toString(is);
                }
            }
            catch (ClientProtocolException e)
            {
            }
            catch (SocketTimeoutException | ConnectTimeoutException e)
            {
            }
            catch (IOException e)
            {
            }
            return null;
        }
    }

    /**
     * Sends one pan/tilt request, each with its own client, shut down when done. command[0] must
     * be a full URL, and a null value fails the assertion. The status is read but ignored and
     * errors are swallowed, so a failed move gives no feedback.
     */
    private class TurnCameraTask extends AsyncTask<String,Void,Void>
    {
        @Override
        protected Void doInBackground(String... command)
        {
            String commandValue = command[0];
            Assert.assertNotNull(commandValue);

            DefaultHttpClient httpclient = new DefaultHttpClient();
            //Set connection  timeout
            HttpParams httpParams = httpclient.getParams();
            // Ten seconds for both connecting and reading, as for the stream.
            int connectionTimeout = 10000;
            org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
            org.apache.http.params.HttpConnectionParams.setSoTimeout(httpParams, connectionTimeout);

            try
            {
                HttpGet httpget = new HttpGet(URI.create(commandValue));

                HttpResponse res = httpclient.execute(httpget);
                res.getStatusLine().getStatusCode();
            }
            catch (ClientProtocolException e)
            {
            }
            catch (ConnectTimeoutException e)
            {
            }
            catch (IOException e)
            {
            }
            finally
            {
                // The answer is not read; shutting the client down closes its connection.
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * The four direction buttons, all wired to _rotateCameraListener in onViewCreated.
     */
    @InjectView(R.id.btn_turn_left)
    private View _btnTurnLeft;

    @InjectView(R.id.btn_turn_right)
    private View _btnTurnRight;

    @InjectView(R.id.btn_turn_down)
    private View _btnTurnDown;

    @InjectView(R.id.btn_turn_up)
    private View _btnTurnUp;

    /**
     * One listener serves all four buttons; the clicked view's id picks the direction.
     */
    private View.OnClickListener _rotateCameraListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            rotateCamera(v);
        }
    };

    private void rotateCamera(View btn)
    {
        // Ids other than the four buttons fall through and send nothing.
        switch(btn.getId())
        {
            case R.id.btn_turn_left:
                turnCameraLeft();
                break;
            case R.id.btn_turn_right:
                turnCameraRight();
                break;
            case R.id.btn_turn_up:
                turnCameraUp();
                break;
            case R.id.btn_turn_down:
                turnCameraDown();
                break;
        }
    }

    private void turnCameraDown()
    {
        // Builds the control URL, an ampersand, "cmd=" and ptzMoveDown. Each click starts a
        // separate TurnCameraTask, so repeated clicks send repeated requests.
        String command = String.format("%s&%s%s",_cameraInfo.getControlUrl(), CMD_PREFIX, CMD_MOVE_DOWN);
        new TurnCameraTask().execute(command);
    }

    private void turnCameraUp()
    {
        // Same URL shape as turnCameraDown, with ptzMoveUp.
        String command = String.format("%s&%s%s",_cameraInfo.getControlUrl(), CMD_PREFIX, CMD_MOVE_UP);
        new TurnCameraTask().execute(command);
    }

    private void turnCameraRight()
    {
        String command = String.format("%s&%s%s",_cameraInfo.getControlUrl(), CMD_PREFIX, CMD_MOVE_RIGHT);
        new TurnCameraTask().execute(command);
    }

    private void turnCameraLeft()
    {
        String command = String.format("%s&%s%s",_cameraInfo.getControlUrl(), CMD_PREFIX, CMD_MOVE_LEFT);
        new TurnCameraTask().execute(command);
    }

    /**
     * Argument key for the camera parameters; the device uses EXTRA_DEVICE_OBJECT from the base
     * class.
     */
    private static final String EXTRA_CAMERA_INFO_OBJECT = "cameraInfo";

    /**
     * Looked up in onViewCreated and null until then, which the checks in onPause and onDestroy
     * allow for.
     */
    private MjpegView _videoView;

    /**
     * The stream task in flight: set in onResume and cleared by onPostExecute.
     */
    private PlayVideoTask _playVideoTask;

    /**
     * Puts both objects in the argument bundle, which the framework keeps when it recreates the
     * fragment. onCreate reads the camera parameters back from it.
     */
    public static VideoFragmentMjpeg newInstance(Device device, ApiCameraJson cameraParams)
    {
        VideoFragmentMjpeg fragment = new VideoFragmentMjpeg();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_DEVICE_OBJECT, device);
        args.putSerializable(EXTRA_CAMERA_INFO_OBJECT, cameraParams);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Found by id, unlike the buttons, which are injected.
        _videoView = (MjpegView) view.findViewById(R.id.video_view);

        //setup buttons to react on clicks
        _btnTurnLeft.setOnClickListener(_rotateCameraListener);
        _btnTurnRight.setOnClickListener(_rotateCameraListener);
        _btnTurnDown.setOnClickListener(_rotateCameraListener);
        _btnTurnUp.setOnClickListener(_rotateCameraListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Requires arguments built by newInstance; without them getArguments() returns null and
        // this line throws.
        _cameraInfo = (ApiCameraJson)getArguments().getSerializable(EXTRA_CAMERA_INFO_OBJECT);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A new stream request starts on every resume, paired with the stop in onPause.
        _playVideoTask = new PlayVideoTask();
        _playVideoTask.execute();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Only a view that is streaming is stopped. stopPlayback runs on a new thread instead of
        // the main thread, and the field is checked again there.
        if (_videoView != null && _videoView.isStreaming())
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (_videoView != null)
                    {
                        _videoView.stopPlayback();
                    }
                }
            }).start();
        }

        if (_playVideoTask != null )
        {
            // cancel(false) does not interrupt a connection in progress; the task then ends in
            // onCancelled instead of onPostExecute.
            _playVideoTask.cancel(false);
        }
    }

    @Override
    public void onDestroy()
    {
        // The view is null if onViewCreated never ran, so the release is skipped then.
        if (_videoView != null)
        {
            _videoView.freeCameraMemory();
        }
        super.onDestroy();
    }
}
