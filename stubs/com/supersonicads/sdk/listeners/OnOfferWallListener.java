// Stand-in for the SuperSonic ads SDK's offer wall callbacks (the SDK cannot be had here).
package com.supersonicads.sdk.listeners;

public interface OnOfferWallListener {
    boolean onOWAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);

    void onOWGeneric(String arg0, String arg1);

    void onOWShowSuccess();

    void onOWAdClosed();

    void onGetOWCreditsFailed(String description);

    void onOWShowFail(String description);
}
