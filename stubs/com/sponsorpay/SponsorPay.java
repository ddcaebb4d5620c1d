// Stand-in for the SponsorPay SDK's entry point (the SDK and its servers cannot be had here):
// start() keeps the credentials and hands back the token that names them.
package com.sponsorpay;

import android.app.Activity;

import java.util.HashMap;

public class SponsorPay {
    private static final HashMap<String, String> sSecurityTokens = new HashMap<String, String>();

    public static String start(String appId, String userId, String securityToken, Activity activity) {
        String credentialsToken = appId + "/" + userId;
        sSecurityTokens.put(credentialsToken, securityToken);
        return credentialsToken;
    }

    /** True for a token that start() handed out. */
    public static boolean isStarted(String credentialsToken) {
        return sSecurityTokens.containsKey(credentialsToken);
    }
}
