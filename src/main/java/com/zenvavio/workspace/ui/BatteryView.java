/*
 * Draws a battery fill over a battery bitmap. When the view is sized, it scans outward from the
 * bitmap's center until the center color ends and takes that region as the fill area. setLevel
 * then sets the fill's right edge as a share of that width and picks its color, and onDraw paints
 * the rectangle over the image. The drawable must be a BitmapDrawable by the time the view is
 * sized.
 */
package com.zenvavio.workspace.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BatteryView extends ImageView {

    private int level;
    private Paint paint;
    private float rightEdge;
    private RectF bounds;

    public BatteryView(Context context) {
        super(context);
        paint = new Paint();
        bounds = new RectF();
    }

    public BatteryView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        paint = new Paint();
        bounds = new RectF();
    }

    public final void setLevel(int level, boolean charging) {
        // Levels below 5 are raised to 5 so a sliver always shows. Charging draws green, levels
        // above 10 draw white, and anything else uses the fixed ARGB color below.
        if (level < 5) {
            level = 5;
        }
        this.level = level;
        if(charging) {
            paint.setColor(Color.GREEN);
        } else if(level > 10) {
            paint.setColor(Color.WHITE);
        } else {
            paint.setColor(0xDFFF2D18);
        }

        updateBounds();

        postInvalidate();
    }

    private void updateBounds() {
        // rightEdge stays 0 until onSizeChanged finds it, and until then the rectangle is left
        // unchanged.
        if (rightEdge > 0) {
            // right = left + level/100 × (rightEdge − left); level 50, left 10 and rightEdge 90
            // give right 50.
            bounds.right = bounds.left + (level / 100f) * (rightEdge - bounds.left);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        // Each scan starts one pixel from the center and stops at the first pixel whose color
        // differs from the center's. If no pixel differs, that bound keeps its previous value.
        final int width = bitmap.getWidth() / 2;
        final int height = bitmap.getHeight() / 2;

        int color = bitmap.getPixel(width, height);
        int wsum = bitmap.getWidth() / 2;
        int hsum = bitmap.getHeight() / 2;
        int n;

        for (n = 1; n < wsum + 1; n++) {
            if (bitmap.getPixel(width + n, height) != color) {
                rightEdge = width + n;
                break;
            }
        }
        // The fill width is zeroed so onDraw recomputes it from the current level through
        // updateBounds.
        bounds.right = 0f;

        for (n = 1; n < wsum + 1; n++) {
            if (bitmap.getPixel(width - n, height) != color) {
                bounds.left = width - n;
                break;
            }
        }

        for (n = 1; n < hsum + 1; n++) {
            if (bitmap.getPixel(width, height + n) != color) {
                bounds.bottom = height + n;
                break;
            }
        }

        for (n = 1; n < hsum + 1; n++) {
            if (bitmap.getPixel(width, height - n) != color) {
                bounds.top = height - n;
                break;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Recomputes when the fill has no width yet, for example when setLevel ran before the size
        // was known.
        if (bounds.right <= 0 || bounds.right <= bounds.left) {
            updateBounds();
        }
        canvas.drawRect(bounds, paint);
    }
}
