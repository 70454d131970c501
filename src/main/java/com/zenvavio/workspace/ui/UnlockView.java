/*
 * Draws the slide-to-unlock label with a moving highlight band. refresh builds a horizontal
 * gradient that runs from the text colour to the highlight colour and back, and installs it as the
 * paint's shader. setBandOffset stores a position, and onDraw turns that position into a
 * translation of the gradient just before the text is drawn. A new colour or new text only shows
 * after refresh is called again, while setBandOffset only triggers a redraw.
 */
package com.zenvavio.workspace.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The slide-to-unlock text. The text colour is the base colour; a band in the highlight colour
 * is painted over it by a gradient shader whose position UnlockHelper moves.
 */
public class UnlockView extends TextView {

    private int highlightColor;
    private LinearGradient band;
    private final Matrix bandMatrix = new Matrix();
    private float bandWidth;
    /**
     * 0 puts the band just left of the view, 1 just right of it.
     */
    private float bandOffset;

    public UnlockView(Context context) {
        super(context);
    }

    public UnlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the band's colour; call refresh afterwards.
     */
    @Override
    public void setHighlightColor(int color) {
        this.highlightColor = color;
        // The value is kept in a field because refresh reads it from there when it builds the
        // gradient.
        super.setHighlightColor(color);
    }

    /**
     * Rebuilds the band from the current text and colours. The band is a third of the text wide.
     */
    public final void refresh() {
        // The band is a third of the measured text width. The floor of 1 keeps the two ends of the
        // gradient apart when the text is empty and measures 0.
        this.bandWidth = Math.max(1F, getPaint().measureText(getText().toString()) / 3F);
        int base = getCurrentTextColor();
        this.band = new LinearGradient(0F, 0F, this.bandWidth, 0F,
                new int[]{base, this.highlightColor, base}, null, Shader.TileMode.CLAMP);
        // The shader is set on the view's own paint, so TextView's normal text drawing paints
        // through it.
        getPaint().setShader(this.band);
        invalidate();
    }

    public final void setBandOffset(float offset) {
        this.bandOffset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.band != null) {
            // offset 0 shifts the band by -bandWidth, so it ends at x 0, and offset 1 shifts it to
            // getWidth(). With a width of 300 and a band of 60, offset 0.5 shifts it by 0.5 * 360
            // - 60 = 120. CLAMP keeps the base colour on both sides of the band.
            this.bandMatrix.setTranslate(this.bandOffset * (getWidth() + this.bandWidth) - this.bandWidth, 0F);
            this.band.setLocalMatrix(this.bandMatrix);
        }
        // When refresh has not yet run, band is null and the text draws in its plain colour.
        super.onDraw(canvas);
    }
}
