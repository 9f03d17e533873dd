// Stand-in for the camera library's start-up hook that CameraActivity calls: the
// camera stand-in needs no set-up, so it does nothing.
package com.otaliastudios.cameraview;

public final class g {
    public static void a() {
    }
}
