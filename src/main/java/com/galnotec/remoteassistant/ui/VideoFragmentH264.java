/*
 * Declares only a tag string, built from the class name, on top of BaseDevicePopupFragment.
 */
package com.galnotec.remoteassistant.ui;

public class VideoFragmentH264 extends BaseDevicePopupFragment
{
    public static final String TAG = VideoFragmentH264.class.getSimpleName();
}
