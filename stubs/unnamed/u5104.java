// Stand-in for hidden code outside the project that the activity calls first in onCreate.
// It does nothing and has no part in the signature check.
package unnamed;

import android.app.Activity;

public class u5104 {
    public static void 三(Activity activity) {
    }
}
