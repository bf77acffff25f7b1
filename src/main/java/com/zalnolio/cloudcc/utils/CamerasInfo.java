/*
 * Reports the camera count and the largest supported picture size of the first front or first back
 * camera, using the android.hardware.Camera API. Each lookup opens the matching camera, scans its
 * picture sizes and releases it. The result is {width, height}, left at {0, 0} when no such camera
 * exists or it cannot be opened.
 */
package com.zalnolio.cloudcc.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

public class CamerasInfo {
    @TargetApi(9)
    public static int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    @SuppressLint("NewApi")
    public static int[] getMaxResolutionOfFrontCamera() {
        // Only the first front-facing camera is examined; the break after it runs even when
        // Camera.open failed, which leaves {0, 0}.
        int numCameras = getNumberOfCameras();
        int[] resolution = { 0, 0 };
        for (int i = 0; i < numCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {// 前置
                Camera camera = null;
                try {
                    // Open throws when the camera is in use or unavailable; the error is logged
                    // and camera stays null.
                    camera = Camera.open(i);
                } catch (Exception e) {
                    Log.e("zalnolio", "open front camera error:" + e.getMessage());
                }

                if (camera != null) {
                    List<Camera.Size> list = camera.getParameters()
                            .getSupportedPictureSizes();
                    long sizeTemp = 0;
                    for (int j = 0; j < list.size(); j++) {
                        // The largest area wins, and strict > keeps the earlier of two equal
                        // areas. For example, sizes 640x480 (307200) and 1280x720 (921600) give
                        // {1280, 720}.
                        if (list.get(j).width * list.get(j).height > sizeTemp) {
                            sizeTemp = list.get(j).width * list.get(j).height;
                            resolution[0] = list.get(j).width;
                            resolution[1] = list.get(j).height;
                        }
                    }
                    // Releasing frees the camera for later open calls, here and in other apps.
                    camera.release();
                }
                break;
            }
        }
        return resolution;
    }

    @SuppressLint("NewApi")
    public static int[] getMaxResolutionOfBackCamera() {
        int numCameras = getNumberOfCameras();
        int[] resolution = { 0, 0 };
        for (int i = 0; i < numCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);

            // Same search as the front method, applied to the first back-facing camera.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {// 后置
                Camera camera = null;
                try {
                    camera = Camera.open(i);
                } catch (Exception e) {
                    Log.e("zalnolio", "open back camera error:" + e.getMessage());
                }

                if (camera != null) {
                    List<Camera.Size> list = camera.getParameters().
                            getSupportedPictureSizes();
                    long sizeTemp = 0;
                    for (int j = 0; j < list.size(); j++) {
                        if (list.get(j).width * list.get(j).height > sizeTemp) {
                            sizeTemp = list.get(j).width * list.get(j).height;
                            resolution[0] = list.get(j).width;
                            resolution[1] = list.get(j).height;
                        }
                    }
                    camera.release();
                }
                break;
            }
        }

        return resolution;
    }
}
