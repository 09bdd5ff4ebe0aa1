package org.cocos2dx.lib

/**
 * Both defaults mean the game shows immediately and the signal is ignored.
 */
interface ICocos2dxV2Activity {
    /**
     * If a derived class wants the game fragment to be shown at some later point, it should implement this
     * and return false.
     */
    fun isGameReadyToShow() : Boolean = true

    /** Is called by the game fragment, to signal the activity that the game is ready to show */
    fun onGameReadyToShow() {}
}
