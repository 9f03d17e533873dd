// Stand-in for the video player library's BetterVideoPlayer, a renderer. It shows
// nothing: it keeps the source, the loop flag and whether it plays, and a source that is an
// existing file is prepared at once.
package com.halilibo.bettervideoplayer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class BetterVideoPlayer extends View {
    private BetterVideoCallback callback;
    private Uri source;
    private boolean loop;
    private boolean playing;

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(BetterVideoCallback callback) {
        this.callback = callback;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setSource(Uri source) {
        this.source = source;
        // Only a callback set before this call hears of it, and a source that is not an existing
        // local file is never prepared, while the library prepares any source asynchronously.
        if (source.getPath() != null && new File(source.getPath()).isFile() && callback != null) {
            callback.onPrepared(this);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void start() {
        playing = source != null;
    }

    public void pause() {
        playing = false;
    }

    /** No source, not playing. */
    public void reset() {
        source = null;
        playing = false;
    }
}
