/*
 * Loads camera parameters for the Device passed in the intent, then shows the camera in a
 * VideoFragmentMjpeg. GetCameraParamsTask fetches JSON from the web API on a background thread and
 * parses it with Gson. On the main thread a null result shows a toast and closes the activity, and
 * any other result adds the fragment. onStop cancels a pending load and onRestart starts it again,
 * while a restored fragment found by its tag skips the load.
 */
package com.galnotec.remoteassistant.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galnotec.remoteassistant.ApiConnection;
import com.galnotec.remoteassistant.BuildConfig;
import com.galnotec.remoteassistant.R;
import com.galnotec.remoteassistant.webapi.ApiCameraJson;

import greendao.Device;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_video_playback)
public class VideoPlaybackActivity extends RoboFragmentActivity
{
    /**
     * Intent extra key; the Device must be put in as a Serializable.
     */
    public static final String EXTRA_DEVICE_OBJECT = "deviceObject";

    private Device _device;

    @InjectView(R.id.fragment_container)
    private FrameLayout _fragmentContainer;

    /**
     * The pending load, or null once onPostExecute has run. onStop and onRestart use it to cancel
     * and restart the load.
     */
    private GetCameraParamsTask _getCameraParamsTask;

    private class GetCameraParamsTask extends AsyncTask<Void, Void, ApiCameraJson>
    {
        @Override
        protected ApiCameraJson doInBackground(Void... params)
        {
            // Joins the base URL, the camera endpoint path and a deviceAddress query parameter
            // holding the device's address.
            String endpoint = String.format("%s%s?deviceAddress=%s", "https://remote-helper.example/", ApiConnection.API_GET_CAMERA_ENDPOINT,_device.getDeviceAddress());
            InputStream is = null;

            ApiCameraJson cam = null;
            HttpURLConnection connection = null;
            try
            {
                connection = ApiConnection.connect(VideoPlaybackActivity.this, endpoint);
                is = connection.getInputStream();
                // The answer holds the camera's access data, so it is not logged.
                String response = IOUtils.toString(is);

                final Gson gson = new Gson();
                // Gson maps the JSON fields onto ApiCameraJson. cam stays null when connecting or
                // reading fails.
                cam = gson.fromJson(response, ApiCameraJson.class);
            }
            catch (IOException e)
            {
                // Only the exception message is logged.
                Log.d(BuildConfig.APPLICATION_ID, ExceptionUtils.getMessage(e));
            }
            finally
            {
                // Runs on success and on failure; closeQuietly accepts a null stream.
                IOUtils.closeQuietly(is);
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
            return cam;
        }

        @Override
        protected void onPostExecute(ApiCameraJson cameraInfo)
        {
            // Cleared so that onRestart does not start another load after a result has been
            // delivered.
            _getCameraParamsTask = null;

            if (cameraInfo == null)
            {
                Toast.makeText(VideoPlaybackActivity.this, "Failed to connect to camera", Toast.LENGTH_SHORT).show();
                // Without parameters no fragment can be shown, so the activity closes.
                finish();
            }
            else
            {
                // Tagged with VideoFragmentMjpeg.TAG, so onCreate finds it after the activity is
                // recreated.
                Fragment f = VideoFragmentMjpeg.newInstance(_device, cameraInfo);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.fragment_container, f, VideoFragmentMjpeg.TAG).commit();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_playback);

        _device = (Device) getIntent().getSerializableExtra(EXTRA_DEVICE_OBJECT);

        // A recreated activity already holds its restored video fragment.
        if (getSupportFragmentManager().findFragmentByTag(VideoFragmentMjpeg.TAG) == null)
        {
            _getCameraParamsTask = new GetCameraParamsTask();
            _getCameraParamsTask.execute();
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // A load that onStop cancelled starts again when the user comes back.
        if (_getCameraParamsTask != null && _getCameraParamsTask.isCancelled())
        {
            _getCameraParamsTask = new GetCameraParamsTask();
            _getCameraParamsTask.execute();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (_getCameraParamsTask != null)
        {
            // cancel(false) suppresses onPostExecute, so no fragment transaction is committed
            // after the activity stops; onRestart loads again.
            _getCameraParamsTask.cancel(false);
        }
    }
}
