/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxEditBoxHelper (not the engine's code): keeps the
 * layout the engine's edit boxes would be added to.
 */
package org.cocos2dx.lib;

public class Cocos2dxEditBoxHelper {
    private static ResizeLayout sLayout;

    public Cocos2dxEditBoxHelper(ResizeLayout layout) {
        sLayout = layout;
    }
}
