// Stand-in for Google Play Games services' request listener (Google Play Games services cannot be
// had here).
package com.google.android.gms.games.request;

public interface OnRequestReceivedListener {
    void onRequestReceived(GameRequest request);

    void onRequestRemoved(String requestId);
}
