/*
 * Declares a list field for queued runnables and a long counter.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

class RunnablesHelper {
    private final List mQueuedRunnables = new ArrayList();
    private long mCount = 0;

}
