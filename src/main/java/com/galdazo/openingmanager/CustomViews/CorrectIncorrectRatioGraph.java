/*
 * Shows a horizontal bar filled from the left edge to ratio times the view width, coloured along
 * ColorGradient for that ratio at alpha 184. The ratio comes from the ratio layout attribute, from
 * setRatio, or from animateRatio, which steps from the current ratio to a target and sends every
 * frame through setRatio.
 */
package com.galdazo.openingmanager.CustomViews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.util.ColorGradient;

public class CorrectIncorrectRatioGraph extends View {
    private Paint strokePaint;
    private Paint fillPaint = new Paint();
    private Float ratio = 0f;

    public CorrectIncorrectRatioGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setStyle(Paint.Style.FILL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CorrectIncorrectRatioGraph);
        // An attribute value of exactly -1 counts as unset. The ratio then stays 0 and onDraw
        // fills nothing.
        float r = a.getFloat(R.styleable.CorrectIncorrectRatioGraph_ratio, -1);
        if (r != -1) {
            fillPaint.setColor(ratioColor(r));
            ratio = r;
        }
        a.recycle();
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(6);
    }

    public CorrectIncorrectRatioGraph(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    private int ratioColor(double ratio) {
        // Alpha 184 of 255 leaves the fill about 72% opaque.
        return ColorUtils.setAlphaComponent(ColorGradient.gradientColor((float) ratio), 184);
    }

    public void animateRatio(double ratio, long duration) {
        // Starts from the ratio currently shown, so the bar moves smoothly from wherever it is.
        ValueAnimator va = ValueAnimator.ofFloat(this.ratio, (float) ratio);
        va.setDuration(duration);
        //noinspection Convert2Lambda
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setRatio((float) animation.getAnimatedValue());
            }
        });
        va.start();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Example: a width of 300 and a ratio of 0.4 fill the left 120 pixels; a ratio of 1 fills
        // the whole bar.
        float w = canvas.getWidth() * (ratio == null ? 0 : ratio);
        canvas.drawRect(0, 0, w, canvas.getHeight(), fillPaint);
    }

    public void setRatio(double r) {
        // Colour and width change together, so the hue always matches the length drawn.
        fillPaint.setColor(ratioColor(r));
        ratio = (float) r;
        invalidate();
    }
}
