package org.cocos2dx.lib.video_view_v2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that, while an aspect ratio is specified and known, measures itself to the largest
 * size of that ratio that fits the space it is offered.
 */
public class AspectRatioLayout extends FrameLayout {
    /** Width divided by height; 0 while unknown. */
    private float aspectRatio = 0f;
    private boolean isAspectRatioSpecified = false;

    public AspectRatioLayout(Context context) {
        super(context);
    }

    public AspectRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the ratio from a video size and its pixel aspect ratio (a value of 0 or less counts as
     * square pixels). A zero width or height makes the ratio unknown.
     */
    public void setAspectRatio(int width, int height, float pixelWidthHeightRatio) {
        float pixelRatio = pixelWidthHeightRatio > 0f ? pixelWidthHeightRatio : 1f;
        // For example, 1920x1080 with square pixels gives 1.78, and 1440x1080 with pixel ratio
        // 0.75 gives 1.0.
        float ratio = width > 0 && height > 0 ? width * pixelRatio / height : 0f;
        // The layout is redone only on a real change, so repeated size reports cost nothing.
        if (ratio != this.aspectRatio) {
            this.aspectRatio = ratio;
            requestLayout();
        }
    }

    /** While false the layout measures like a plain FrameLayout. */
    public void setIsAspectRatioSpecified(boolean specified) {
        if (specified != this.isAspectRatioSpecified) {
            this.isAspectRatioSpecified = specified;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        boolean widthFree = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        boolean heightFree = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED;
        // With both sides unconstrained there is no space to fit into, so the plain measure
        // applies.
        if (!isAspectRatioSpecified || aspectRatio <= 0f || (widthFree && heightFree)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Height follows width when height is free or the full-height width would not fit:
        // 1000x1000 offered at 16:9 gives 1000x563.
        if (heightFree || (!widthFree && width < height * aspectRatio)) {
            height = Math.round(width / aspectRatio);
        } else {
            width = Math.round(height * aspectRatio);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
