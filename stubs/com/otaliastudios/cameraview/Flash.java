// Stand-in for the camera library's Flash: the torch setting of the camera stand-in.
package com.otaliastudios.cameraview;

public enum Flash {
    /**
     * Lacks the library's ON and AUTO.
     */
    OFF, TORCH
}
