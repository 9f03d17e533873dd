// Stand-in for the camera library's CameraListener: told of each recorded clip.
package com.otaliastudios.cameraview;

import java.io.File;

public abstract class CameraListener {
    public void onVideoTaken(File video) {
    }
}
