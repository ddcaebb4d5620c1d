package com.hg.android.cocos2dx;

import com.hg.android.cocos2dx.hgutil.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Builds the game activity without onCreate, whose signature check stays in force, and sets what
 * onCreate sets after the check, so that the plug-ins run on a real activity.
 */
public class BehindSignatureCheck {
  public static ActivityController<Application> controller;

  public static Application launch() {
    controller = Robolectric.buildActivity(Application.class);
    Application app = controller.get();
    ReflectionHelpers.setStaticField(Application.class, "instance", app);
    ReflectionHelpers.setStaticField(Cocos2dxActivity.class, "sContext", app);
    app.setContentView(R.layout.main);
    Cocos2dxGLSurfaceView glView = (Cocos2dxGLSurfaceView) app.findViewById(R.id.gl_surfaceview);
    ReflectionHelpers.setField(app, "mGLView", glView);
    return app;
  }
}
