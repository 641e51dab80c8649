/*
 * Draws an evaluation bar whose left part is white and whose rest is a dark square colour. The
 * split point is set by an evaluation clamped to -14..14, and a red line marks the middle, where
 * the evaluation is 0. The value comes from the evaluation layout attribute, from setEvaluation,
 * or from animateEvaluation, which steps toward a clamped target and redraws through setEvaluation
 * on each frame.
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

import androidx.core.content.ContextCompat;

import com.galdazo.openingmanager.R;

public class EngineEvaluationGraph extends View {
    private Paint linePaint;
    private Float evaluation = 0f;
    private Paint whitePaint;
    private Paint darkPaint;

    public EngineEvaluationGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EngineEvaluationGraph);
        float e = a.getFloat(R.styleable.EngineEvaluationGraph_evaluation, -1);
        // An attribute value of exactly -1 counts as unset, so the evaluation stays 0.
        if (e != -1) {
            evaluation = clampEvaluation(e);
        }
        a.recycle();
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(2);

        whitePaint = new Paint();
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(Color.WHITE);
        darkPaint = new Paint();
        darkPaint.setStyle(Paint.Style.FILL);
        darkPaint.setColor(ContextCompat.getColor(getContext(), R.color.DarkSquare_blue_white));
    }

    public EngineEvaluationGraph(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    /**
     * Clamping to -14..14 keeps the split inside the view, since onDraw maps -14 to the left edge
     * and 14 to the right edge.
     */
    private float clampEvaluation(float e) {
        if (e < -14) {
            e = -14;
        } else if (e > 14) {
            e = 14;
        }
        return e;
    }

    public void animateEvaluation(float evaluation, long duration) {
        // Starts from the value currently drawn. The target is clamped before animating, so no
        // animation time is spent beyond the range the bar can show.
        ValueAnimator va = ValueAnimator.ofFloat(this.evaluation, clampEvaluation(evaluation));
        va.setDuration(duration);
        //noinspection Convert2Lambda
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setEvaluation((float) animation.getAnimatedValue());
            }
        });
        va.start();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Maps -14..14 to 0..1. An evaluation of 7 gives 7 / 14 / 2 + 0.5 = 0.75, so white covers
        // three quarters of the width; an evaluation of 0 gives 0.5, exactly on the red line.
        float percentage = (evaluation / 14) / 2 + 0.5f;
        canvas.drawRect(0, 0, canvas.getWidth() * percentage, canvas.getHeight(), whitePaint);
        canvas.drawRect(canvas.getWidth() * percentage, 0, canvas.getWidth(), canvas.getHeight(), darkPaint);
        canvas.drawLine((float) (canvas.getWidth() / 2.0), 0, (float) (canvas.getWidth() / 2.0), canvas.getHeight(), linePaint);
    }

    public void setEvaluation(float evaluation) {
        this.evaluation = clampEvaluation(evaluation);
        invalidate();
    }
}
