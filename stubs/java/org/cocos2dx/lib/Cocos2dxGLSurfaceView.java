/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxGLSurfaceView (not the engine's code): the GL view
 * of the game, with its renderer, the edit text used for keyboard input, and the back key, which
 * the engine would pass to native code and which is only logged here.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private static final String TAG = "Cocos2dxGLSurfaceView";

    private Cocos2dxRenderer renderer;
    private EditText editText;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setFocusableInTouchMode(true);
    }

    public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusableInTouchMode(true);
    }

    /** A GLSurfaceView takes one renderer only; later calls are ignored. */
    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        if (this.renderer != null) {
            Log.w(TAG, "setCocos2dxRenderer: a renderer is already set");
            return;
        }
        this.renderer = renderer;
        setEGLContextClientVersion(2);
        setRenderer(renderer);
    }

    public void setCocos2dxEditText(EditText editText) {
        this.editText = editText;
    }

    /** Shows or hides the soft keyboard for the edit text (for this view if none is set). */
    public void setSoftKeyboardShown(boolean show) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (show) {
            if (this.editText != null) {
                this.editText.requestFocus();
                imm.showSoftInput(this.editText, 0);
            } else {
                imm.showSoftInput(this, 0);
            }
        } else {
            imm.hideSoftInputFromWindow(this.editText != null ? this.editText.getWindowToken() : getWindowToken(), 0);
        }
    }

    /** The engine starts its native side here; the stand-in has nothing to start. */
    public void onStart() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "back key down");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "back key up");
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
