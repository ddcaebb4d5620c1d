// Stand-in for the SponsorPay SDK's answer with the coins earned since the last request (the SDK
// cannot be had here).
package com.sponsorpay.publisher.currency;

public class SPCurrencyServerSuccessfulResponse {
    private final double mDeltaOfCoins;

    public SPCurrencyServerSuccessfulResponse(double deltaOfCoins) {
        mDeltaOfCoins = deltaOfCoins;
    }

    public double getDeltaOfCoins() {
        return mDeltaOfCoins;
    }
}
