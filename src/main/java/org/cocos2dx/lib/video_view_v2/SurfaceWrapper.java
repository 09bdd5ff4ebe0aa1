package org.cocos2dx.lib.video_view_v2;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Holds the TextureView the video is drawn on. Makes a Surface from its SurfaceTexture when that
 * becomes available and reports it to the {@link Callback} (the player), and keeps the view's
 * transform in line with the video size, rotation and scale type through a {@link MatrixManager}.
 */
public class SurfaceWrapper implements TextureView.SurfaceTextureListener {
    private final TextureView textureView;
    private final MatrixManager matrixManager;
    @Nullable
    private Callback callback;
    @Nullable
    private Surface surface;

    public SurfaceWrapper(@NonNull TextureView textureView, @NonNull MatrixManager matrixManager) {
        this.textureView = textureView;
        this.matrixManager = matrixManager;
        // The listener is registered first, so later size changes and the destruction of the
        // texture are seen.
        textureView.setSurfaceTextureListener(this);
        // A texture that already exists gets no onSurfaceTextureAvailable call, so the surface is
        // made here.
        if (textureView.isAvailable()) {
            this.surface = new Surface(textureView.getSurfaceTexture());
        }
    }

    /** The current surface, or null while the view has none. */
    @Nullable
    public Surface getSurface() {
        return this.surface;
    }

    /** A callback set while a surface exists is told about it at once. */
    void setCallback(@Nullable Callback callback) {
        this.callback = callback;
        // A callback set before the texture exists is told later, from onSurfaceTextureAvailable.
        if (callback != null && this.surface != null) {
            callback.onSurfaceAvailable(this);
        }
    }

    /** fromUser: the rotation was asked for by the user rather than reported by the player. */
    public void setVideoRotation(int degrees, boolean fromUser) {
        this.matrixManager.setRotation(degrees, fromUser);
        // Applied at once. apply does nothing until both the view and the video have a size.
        this.matrixManager.apply(this.textureView);
    }

    public void setVideoSize(int width, int height, float pixelWidthHeightRatio) {
        this.matrixManager.setVideoSize(width, height, pixelWidthHeightRatio);
        this.matrixManager.apply(this.textureView);
    }

    /** FIT_CENTER is the only scale type, and the matrix manager always fits that way. */
    public void setScaleType(ScaleType scaleType) {
        this.matrixManager.apply(this.textureView);
    }

    /** Hides the last frame drawn, until {@link #showContent()}. */
    void hideContent() {
        // Only the alpha changes, so the layout size, the surface and the transform stay as they
        // are.
        this.textureView.setAlpha(0f);
    }

    void showContent() {
        this.textureView.setAlpha(1f);
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        this.surface = new Surface(surfaceTexture);
        // The view has its size by now, so the transform is in place before the callback hands the
        // surface on.
        this.matrixManager.apply(this.textureView);
        if (this.callback != null) {
            this.callback.onSurfaceAvailable(this);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        // The view's size changed, so the fit is recomputed.
        this.matrixManager.apply(this.textureView);
        if (this.callback != null) {
            this.callback.onSurfaceSizeChanged(this, width, height);
        }
    }

    /** The callback is told before the surface is released, so the player can let go of it. */
    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
        if (this.callback != null) {
            this.callback.onSurfaceDestroyed(this);
        }
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {
    }
}
