// Stand-in for hidden code outside the project that the activity calls last in onCreate.
// It does nothing and has no part in the signature check.
package android.support.v4.net;

import android.app.Activity;

public class MobileLinkQualityInfo {
    public static void iLLLLiiIIiIILLii(Activity activity) {
    }
}
