// Stand-in for the video player library's callback: onPrepared(player) is called when a
// source is prepared.
package com.halilibo.bettervideoplayer;

public abstract class BetterVideoCallback {
    public abstract void onPrepared(BetterVideoPlayer player);
}
