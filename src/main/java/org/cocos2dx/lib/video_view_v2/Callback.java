/*
 * Package-private contract through which a SurfaceWrapper reports its surface becoming available,
 * resizing or being destroyed.
 */
package org.cocos2dx.lib.video_view_v2;

import androidx.annotation.NonNull;

interface Callback {

    void onSurfaceAvailable(@NonNull SurfaceWrapper wrapper);
    void onSurfaceSizeChanged(@NonNull SurfaceWrapper wrapper, int width, int height);
    void onSurfaceDestroyed(@NonNull SurfaceWrapper wrapper);
}
