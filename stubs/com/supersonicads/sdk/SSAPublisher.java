// Stand-in for the SuperSonic ads SDK's publisher (the SDK and its offer wall cannot be had here):
// the "offer wall" is a plain dialog naming what was asked for; closing it tells the listener.
package com.supersonicads.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.supersonicads.sdk.listeners.OnOfferWallListener;

import java.util.Map;

public class SSAPublisher {
    private Activity mActivity;

    SSAPublisher(Activity activity) {
        mActivity = activity;
    }

    public void onPause(Activity activity) {
        // The plain wall has nothing running to pause.
    }

    public void onResume(Activity activity) {
        // The plain wall has nothing running to resume.
    }

    public void release(Activity activity) {
        mActivity = null;
    }

    public void showOfferWall(String appKey, String userId, Map<String, String> extraParams, final OnOfferWallListener listener) {
        if (mActivity == null) {
            listener.onOWShowFail("publisher released");
            return;
        }
        AlertDialog wall = new AlertDialog.Builder(mActivity)
                .setTitle("Offer wall")
                .setMessage("app " + appKey + ", user " + userId + ", params " + extraParams)
                .setPositiveButton("Close", null)
                .create();
        wall.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                listener.onOWAdClosed();
            }
        });
        wall.show();
        listener.onOWShowSuccess();
    }
}
