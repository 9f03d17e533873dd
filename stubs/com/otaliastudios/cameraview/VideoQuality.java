// Stand-in for the camera library's VideoQuality: the frame size that CameraView records.
package com.otaliastudios.cameraview;

public enum VideoQuality {
    /**
     * Holds two of the library's sizes; MAX_480P and others are absent.
     */
    MAX_720P, MAX_1080P
}
