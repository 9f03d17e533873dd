// Stand-in for the crash-reporting kit that MyApplication hands to the SDK (GAPS.md §2).
package com.crashlytics.android;

public final class a_2 {
}
