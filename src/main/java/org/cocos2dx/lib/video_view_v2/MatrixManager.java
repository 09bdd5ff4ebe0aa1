package org.cocos2dx.lib.video_view_v2;

import android.graphics.Matrix;
import android.view.TextureView;

/**
 * Computes the transform that fits, scales and rotates the video inside a TextureView. A
 * TextureView stretches its content over the whole view; the matrix undoes that according to the
 * video size and the rotation, fitting it centred (FIT_CENTER, the only scale type).
 */
public class MatrixManager {
    private int videoWidth = 0;
    private int videoHeight = 0;
    /** The rotation the player reports as not yet applied to the frames. */
    private int intrinsicRotation = 0;
    /** A rotation asked for by the user; it takes precedence over the intrinsic one. */
    private Integer requestedRotation = null;

    /** The width is scaled by the pixel aspect ratio (0 or less counts as square pixels). */
    public void setVideoSize(int width, int height, float pixelWidthHeightRatio) {
        float pixelRatio = pixelWidthHeightRatio > 0f ? pixelWidthHeightRatio : 1f;
        // The pixel ratio widens the frame to its display width, e.g. 720 x 576 at ratio 1.4222
        // gives 1024 x 576.
        this.videoWidth = Math.round(width * pixelRatio);
        this.videoHeight = height;
    }

    public void setRotation(int degrees, boolean fromUser) {
        if (fromUser) {
            // Once set, it is never cleared here, so later intrinsic rotations no longer take
            // effect.
            this.requestedRotation = degrees;
        } else {
            this.intrinsicRotation = degrees;
        }
    }

    /** Sets the view's transform; does nothing until both the view and the video have a size. */
    public void apply(TextureView view) {
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        // A view not yet laid out, or a video of unknown size, has a zero side, and dividing by it
        // would give an infinite or NaN scale.
        if (viewWidth == 0 || viewHeight == 0 || videoWidth == 0 || videoHeight == 0) {
            return;
        }
        int rotation = requestedRotation != null ? requestedRotation : intrinsicRotation;
        // Brought into 0..359, e.g. -90 becomes 270 and 450 becomes 90.
        rotation = ((rotation % 360) + 360) % 360;
        boolean sideways = rotation == 90 || rotation == 270;
        // The content's size as it appears once rotated
        float contentWidth = sideways ? videoHeight : videoWidth;
        float contentHeight = sideways ? videoWidth : videoHeight;
        // Example: 1920 x 1080 content in a 1000 x 1000 view gives scale 0.5208 and a shown size
        // of 1000 x 562.5.
        float scale = Math.min(viewWidth / contentWidth, viewHeight / contentHeight);
        float shownWidth = contentWidth * scale;
        float shownHeight = contentHeight * scale;
        float centerX = viewWidth / 2f;
        float centerY = viewHeight / 2f;
        // Shrink the stretched frame to the rect that, once rotated about the centre, is
        // shownWidth x shownHeight.
        Matrix matrix = new Matrix();
        // Sideways, the rect before rotation takes the swapped sides, so a 90-degree turn gives
        // shownWidth x shownHeight.
        matrix.setScale((sideways ? shownHeight : shownWidth) / viewWidth,
                (sideways ? shownWidth : shownHeight) / viewHeight, centerX, centerY);
        // The rotation follows the scale and shares its pivot, so the result stays centred.
        matrix.postRotate(rotation, centerX, centerY);
        view.setTransform(matrix);
    }
}
