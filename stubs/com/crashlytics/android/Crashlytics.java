// Stand-in for the crash-reporting kit that MyApplication hands to the SDK.
package com.crashlytics.android;

public final class Crashlytics {
}
