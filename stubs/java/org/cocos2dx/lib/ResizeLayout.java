/*
 * Stand-in for the Cocos2d-x engine's ResizeLayout (not the engine's code): the FrameLayout at the
 * root of the game view, which the engine's helpers add their views to.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ResizeLayout extends FrameLayout {
    public ResizeLayout(Context context) {
        super(context);
    }

    public ResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
