// Stand-in for the camera library's Facing: which sensor the camera stand-in uses.
package com.otaliastudios.cameraview;

public enum Facing {
    BACK, FRONT
}
