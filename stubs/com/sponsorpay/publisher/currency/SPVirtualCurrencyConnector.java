// Stand-in for the SponsorPay SDK's virtual currency connector (the SDK and its currency server
// cannot be had here): it keeps, per credentials, the coins earned and not yet reported, answers
// them in fetchDeltaOfCoins and resets them; unknown credentials get an error. It answers unpaid:
// only a caller's own credit() adds coins.
package com.sponsorpay.publisher.currency;

import android.content.Context;

import com.sponsorpay.SponsorPay;

import java.util.HashMap;

public class SPVirtualCurrencyConnector {
    /** Whether earned coins would be shown in a toast; the stand-in shows none. */
    private static boolean sShowToastNotification = true;
    /** Coins earned and not yet reported, by credentials token. */
    private static final HashMap<String, Double> sUnreportedCoins = new HashMap<String, Double>();

    private final String mCredentialsToken;
    private final SPCurrencyServerListener mListener;

    public SPVirtualCurrencyConnector(Context context, String credentialsToken, SPCurrencyServerListener listener) {
        mCredentialsToken = credentialsToken;
        mListener = listener;
    }

    public static void shouldShowToastNotification(boolean show) {
        sShowToastNotification = show;
    }

    /** Credits coins to a user, as the currency server does when the user completes an offer. */
    public static void credit(String credentialsToken, double coins) {
        Double unreported = sUnreportedCoins.get(credentialsToken);
        sUnreportedCoins.put(credentialsToken, (unreported == null ? 0 : unreported) + coins);
    }

    public void fetchDeltaOfCoins() {
        if (SponsorPay.isStarted(mCredentialsToken)) {
            Double delta = sUnreportedCoins.remove(mCredentialsToken);
            mListener.onSPCurrencyDeltaReceived(new SPCurrencyServerSuccessfulResponse(delta == null ? 0 : delta));
        } else {
            mListener.onSPCurrencyServerError(new SPCurrencyServerErrorResponse("unknown credentials " + mCredentialsToken));
        }
    }
}
