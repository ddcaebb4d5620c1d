// Stand-in for Google Play services' API result (Google Play services cannot be had here):
// every result carries its status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
