// Stand-in for the SponsorPay SDK's virtual currency connector (the SDK and its currency server
// cannot be had here): no offer can be completed through the stand-ins, so a started user has
// earned no coins; unknown credentials get an error.
package com.sponsorpay.publisher.currency;

import android.content.Context;

import com.sponsorpay.SponsorPay;

public class SPVirtualCurrencyConnector {
    /** Whether earned coins would be shown in a toast; the stand-in never has coins to show. */
    private static boolean sShowToastNotification = true;

    private final String mCredentialsToken;
    private final SPCurrencyServerListener mListener;

    public SPVirtualCurrencyConnector(Context context, String credentialsToken, SPCurrencyServerListener listener) {
        mCredentialsToken = credentialsToken;
        mListener = listener;
    }

    public static void shouldShowToastNotification(boolean show) {
        sShowToastNotification = show;
    }

    public void fetchDeltaOfCoins() {
        if (SponsorPay.isStarted(mCredentialsToken)) {
            mListener.onSPCurrencyDeltaReceived(new SPCurrencyServerSuccessfulResponse(0));
        } else {
            mListener.onSPCurrencyServerError(new SPCurrencyServerErrorResponse("unknown credentials " + mCredentialsToken));
        }
    }
}
