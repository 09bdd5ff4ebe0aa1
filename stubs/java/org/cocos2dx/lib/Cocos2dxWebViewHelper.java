/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxWebViewHelper (not the engine's code): keeps the
 * layout the engine's web views would be added to.
 */
package org.cocos2dx.lib;

public class Cocos2dxWebViewHelper {
    private static ResizeLayout sLayout;

    public Cocos2dxWebViewHelper(ResizeLayout layout) {
        sLayout = layout;
    }
}
