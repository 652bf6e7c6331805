/*
 * Wraps a seek bar's drawable in a LayerDrawable with the same layers and ids, and paints a white,
 * shadowed elapsed-time label centred over them. setTimePosition formats the time and works out
 * the label position from the current bounds. draw then paints the layers followed by the label.
 */
package com.norvolin.tvlib.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;

public final class TimeSeekDrawable extends LayerDrawable {

    private final TextPaint mTxtPaint = new TextPaint();

    /**
     * Starting at -1 ensures the first call with any real time formats a label.
     */
    private int mTime = -1;
    private String mFormattedTime;
    private float mLabelX;
    private float mLabelY;

    public TimeSeekDrawable(Drawable seekDrawable) {
        // getLayers is static because it must run before the superclass constructor.
        super(getLayers(seekDrawable));
        if (seekDrawable instanceof LayerDrawable) {
            LayerDrawable c = ((LayerDrawable) seekDrawable);
            int ctLayers = getNumberOfLayers();
            for (int i = 0; i < ctLayers; i++) {
                // Copying the layer ids lets a ProgressBar still find its background and progress
                // layers by id.
                setId(i, c.getId(i));
            }
        } else {
            setId(0, android.R.id.background);
        }
        mTxtPaint.setAntiAlias(true);
        mTxtPaint.setColor(Color.WHITE);
        mTxtPaint.setTextSize(22);
        mTxtPaint.setShadowLayer(4, 0, 0, Color.BLACK);

    }

    public void setTimePosition(int time) {
        if (mTime != time) {
            mTime = time;
            // Seconds are formatted as elapsed time, e.g. 125 becomes 02:05.
            mFormattedTime = DateUtils.formatElapsedTime(time);
            Rect rTxt = new Rect();
            mTxtPaint.getTextBounds(mFormattedTime, 0, mFormattedTime.length(),
                    rTxt);
            Rect r = getBounds();
            // Centres the text box within the bounds; y is a baseline, so half the text height is
            // added below the centre.
            mLabelX = (r.right + r.left - rTxt.right + rTxt.left) >> 1;
            mLabelY = (r.top + r.bottom + rTxt.bottom - rTxt.top) >> 1;

            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!TextUtils.isEmpty(mFormattedTime)) {
            canvas.drawText(mFormattedTime, mLabelX, mLabelY, mTxtPaint);
        }
    }

    private static Drawable[] getLayers(Drawable other) {
        Drawable[] layers;
        if (other instanceof LayerDrawable) {
            LayerDrawable c = ((LayerDrawable) other);
            int ctLayers = c.getNumberOfLayers();
            layers = new Drawable[ctLayers];

            for (int i = 0; i < ctLayers; i++) {
                layers[i] = c.getDrawable(i);
            }
        } else {
            layers = new Drawable[1];
            layers[0] = other;
        }
        return layers;
    }

}
