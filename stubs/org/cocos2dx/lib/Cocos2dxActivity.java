// Stand-in for the cocos2d-x engine's Java activity (the engine is the host and is not rebuilt):
// it only keeps the running activity and the resource package that the game's code asks for.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Activity sContext = null;
    private static String sPackageName = null;

    public static Activity getInstance() {
        return sContext;
    }

    public static Context getContext() {
        return sContext;
    }

    /** The engine reads its resources from this package. */
    public static void setPackageName(Activity activity, String packageName) {
        sPackageName = packageName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }
}
