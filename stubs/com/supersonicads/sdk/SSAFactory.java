// Stand-in for the SuperSonic ads SDK's factory (the SDK cannot be had here): hands out a plain
// publisher for the activity.
package com.supersonicads.sdk;

import android.app.Activity;

public class SSAFactory {
    public static SSAPublisher getPublisherInstance(Activity activity) {
        return new SSAPublisher(activity);
    }
}
