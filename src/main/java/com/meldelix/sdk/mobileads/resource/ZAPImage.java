package com.meldelix.sdk.mobileads.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

/**
 * Images the SDK draws itself, so it needs no resources of the app: the close button of
 * full-screen ads, a white X on a dark circle (lighter while pressed).
 */
public class ZAPImage {
    /**
     * Size of the close button in density-independent pixels.
     */
    private static final int CLOSE_BUTTON_SIZE_DP = 40;

    public static BitmapDrawable getCloseButtonOnDrawable(Context context) {
        return closeButton(context, Color.GRAY);
    }

    public static BitmapDrawable getCloseButtonOffDrawable(Context context) {
        return closeButton(context, Color.DKGRAY);
    }

    private static BitmapDrawable closeButton(Context context, int circleColor) {
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2.0 the button is 80 × 80 px; at 1.5 it is 60 × 60 px.
        int size = Math.round(CLOSE_BUTTON_SIZE_DP * density);
        // A new bitmap is drawn on every call; nothing is cached.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(circleColor);
        float radius = size / 2f;
        // The radius is 1 dp short of half the size, so the anti-aliased edge stays inside the
        // bitmap.
        canvas.drawCircle(radius, radius, radius - density, paint);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
        // The X spans the middle 40% of the button: at 80 px it runs from 24 to 56 px on each
        // axis.
        float inset = size * 0.3f;
        canvas.drawLine(inset, inset, size - inset, size - inset, paint);
        canvas.drawLine(size - inset, inset, inset, size - inset, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
