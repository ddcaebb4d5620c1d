// Stand-in for the SponsorPay SDK's publisher (the SDK and its offer wall cannot be had here):
// keeps the texts of the wall's dialogs and builds the intent that opens the wall (OfferWallActivity).
package com.sponsorpay.publisher;

import android.content.Context;
import android.content.Intent;

import java.util.EnumMap;

/**
 * The credentials, stay-open flag and placement go into the intent, but this stub's
 * OfferWallActivity reads only the currency name, so they change nothing.
 */
public class SponsorPayPublisher {
    public enum UIStringIdentifier {
        ERROR_DIALOG_TITLE, DISMISS_ERROR_DIALOG, GENERIC_ERROR, LOADING_INTERSTITIAL, LOADING_OFFERWALL
    }

    private static final EnumMap<UIStringIdentifier, String> sStrings = new EnumMap<UIStringIdentifier, String>(UIStringIdentifier.class);

    static {
        sStrings.put(UIStringIdentifier.ERROR_DIALOG_TITLE, "Error");
        sStrings.put(UIStringIdentifier.DISMISS_ERROR_DIALOG, "Dismiss");
        sStrings.put(UIStringIdentifier.GENERIC_ERROR, "An error happened.");
        sStrings.put(UIStringIdentifier.LOADING_INTERSTITIAL, "Loading...");
        sStrings.put(UIStringIdentifier.LOADING_OFFERWALL, "Loading offers...");
    }

    public static String getUIString(UIStringIdentifier identifier) {
        return sStrings.get(identifier);
    }

    public static void setCustomUIString(UIStringIdentifier identifier, String text) {
        sStrings.put(identifier, text);
    }

    public static Intent getIntentForOfferWallActivity(String credentialsToken, Context context, Boolean shouldStayOpen, String currencyName, String placementId) {
        Intent intent = new Intent(context, OfferWallActivity.class);
        intent.putExtra("credentials", credentialsToken);
        intent.putExtra("stay.open", shouldStayOpen);
        intent.putExtra("currency.name", currencyName);
        intent.putExtra("placement", placementId);
        return intent;
    }
}
