/*
 * Contract for switching the activity between a loading fragment and the game fragment.
 */
package org.cocos2dx.lib

interface FragmentNavigator {
    fun showLoadingFragment()
    fun showGameFragment()
}
