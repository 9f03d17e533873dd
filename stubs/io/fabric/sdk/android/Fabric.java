// Stand-in for the crash-reporting SDK's start: reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    /**
     * Returns void here; the SDK's with returns the Fabric instance.
     */
    public static void with(Context context, Object kit) {
    }
}
