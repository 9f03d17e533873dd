// Stand-in for the video player library's callback: a(player) is called when a source
// is prepared.
package com.halilibo.bettervideoplayer;

public abstract class a_2 {
    public abstract void a(BetterVideoPlayer player);
}
