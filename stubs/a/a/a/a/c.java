// Stand-in for the crash-reporting SDK's start: reports nothing.
package a.a.a.a;

import android.content.Context;

public final class c {
    public static void a(Context context, Object kit) {
    }
}
