// Stand-in for the SponsorPay SDK's logger switch (the SDK cannot be had here).
package com.sponsorpay.utils;

public class SponsorPayLogger {
    private static boolean sLogging;

    public static void enableLogging(boolean enable) {
        sLogging = enable;
    }
}
