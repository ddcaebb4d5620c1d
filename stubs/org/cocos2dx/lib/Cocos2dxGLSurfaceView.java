// Stand-in for the cocos2d-x engine's GL view (the engine and its native renderer are the host
// and are not rebuilt): a GLSurfaceView with no renderer, so pause and resume start no GL thread.
// Like the engine's view, it is focusable in touch mode.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private Cocos2dxEditText mTextField;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setFocusableInTouchMode(true);
    }

    public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusableInTouchMode(true);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    /** The text field that takes the game's keyboard input. */
    public void setTextField(Cocos2dxEditText textField) {
        mTextField = textField;
    }
}
