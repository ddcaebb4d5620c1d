// Stand-in for the SponsorPay SDK's error answer of the currency server (the SDK cannot be had
// here).
package com.sponsorpay.publisher.currency;

public class SPCurrencyServerErrorResponse {
    private final String mErrorMessage;

    public SPCurrencyServerErrorResponse(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
