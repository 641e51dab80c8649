// Stand-in for MPAndroidChart's PieChart (not served on Maven Central): draws the pie from its entries.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

/**
 * A donut chart: one slice per entry in its data set's colours, a hole in the middle, each value
 * written inside its slice or outside it at the end of a two-part line, the entry labels beside
 * the values when enabled, and a legend row at the bottom when enabled. animateXY grows the slices
 * from nothing.
 */
public class PieChart extends View {
    private static final float HOLE_RADIUS = 0.5f;
    private static final float TRANSPARENT_CIRCLE_RADIUS = 0.55f;

    private PieData data;
    private final Legend legend = new Legend();
    private Description description;
    private boolean drawEntryLabels = true;
    private int entryLabelColor = Color.WHITE;
    private int holeColor = Color.WHITE;
    private int centerTextColor = Color.BLACK;
    private int transparentCircleAlpha = 100;
    private float phase = 1f;

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    /**
     * No touch handling is set up, so taps neither highlight slices nor rotate the chart, unlike
     * the library's PieChart.
     */
    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        textPaint.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
        invalidate();
    }

    /**
     * Grows the slices from nothing over the longer of the two durations, in milliseconds.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
        // A single phase grows the slices over the longer of the two durations, whereas the
        // library runs separate X and Y animators, each over its own duration.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(durationMillisX, durationMillisY));
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        phase = 0f;
        animator.start();
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * The description is stored but never drawn, unlike the library, which draws its text at the
     * bottom right by default.
     */
    public void setDescription(Description description) {
        this.description = description;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
        invalidate();
    }

    public void setHoleColor(int color) {
        holeColor = color;
        invalidate();
    }

    /** This stand-in has no center text; the colour is kept for callers. */
    public void setCenterTextColor(int color) {
        centerTextColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSet() == null) {
            return;
        }
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float total = 0;
        for (PieEntry entry : entries) {
            total += Math.max(0, entry.getValue());
        }

        float legendHeight = legend.isEnabled() ? textPaint.getTextSize() * 1.6f : 0;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom() - legendHeight;
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        boolean outside = set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
        float radius;
        if (outside) {
            // Room for both parts of the value line and the text at its end.
            float reach = 1 + set.getValueLinePart1Length();
            radius = Math.min((width / 2 - textPaint.getTextSize() * 2) / (reach + set.getValueLinePart2Length()),
                    (height / 2 - textPaint.getTextSize()) / reach);
        } else {
            radius = Math.min(width, height) / 2;
        }
        if (radius <= 0) {
            return;
        }

        if (total > 0) {
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            float angle = 270f;
            for (int i = 0; i < entries.size(); i++) {
                float sweep = 360f * Math.max(0, entries.get(i).getValue()) / total * phase;
                slicePaint.setColor(set.getColor(i));
                canvas.drawArc(oval, angle, sweep, true, slicePaint);
                angle += sweep;
            }
        }

        if (transparentCircleAlpha > 0) {
            slicePaint.setColor(Color.argb(transparentCircleAlpha, 255, 255, 255));
            canvas.drawCircle(cx, cy, radius * TRANSPARENT_CIRCLE_RADIUS, slicePaint);
        }
        slicePaint.setColor(holeColor);
        canvas.drawCircle(cx, cy, radius * HOLE_RADIUS, slicePaint);

        // Values appear only once the growth animation has finished; the library also draws them
        // while it runs.
        if (total > 0 && phase >= 1f) {
            drawValues(canvas, set, entries, total, cx, cy, radius, outside);
        }
        if (legend.isEnabled()) {
            drawLegend(canvas, set, entries);
        }
    }

    private void drawValues(Canvas canvas, PieDataSet set, List<PieEntry> entries, float total,
                            float cx, float cy, float radius, boolean outside) {
        float angle = 270f;
        for (int i = 0; i < entries.size(); i++) {
            float value = Math.max(0, entries.get(i).getValue());
            float sweep = 360f * value / total;
            double middle = Math.toRadians(angle + sweep / 2);
            angle += sweep;
            if (value == 0) {
                continue;
            }
            String text = formatValue(value);
            String label = entries.get(i).getLabel();
            boolean withLabel = drawEntryLabels && label != null && !label.isEmpty();
            float cos = (float) Math.cos(middle);
            float sin = (float) Math.sin(middle);
            float x, y;
            if (outside) {
                float start = radius * set.getValueLinePart1OffsetPercentage() / 100f;
                float bend = radius * (1 + set.getValueLinePart1Length());
                float bendX = cx + bend * cos;
                float bendY = cy + bend * sin;
                float endX = bendX + Math.signum(cos == 0 ? 1 : cos) * radius * set.getValueLinePart2Length();
                linePaint.setColor(set.getValueTextColor());
                canvas.drawLine(cx + start * cos, cy + start * sin, bendX, bendY, linePaint);
                canvas.drawLine(bendX, bendY, endX, bendY, linePaint);
                textPaint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                x = endX + (cos >= 0 ? 1 : -1) * textPaint.getTextSize() / 3;
                y = bendY + textPaint.getTextSize() / 3;
            } else {
                float r = radius * (1 + HOLE_RADIUS) / 2;
                textPaint.setTextAlign(Paint.Align.CENTER);
                x = cx + r * cos;
                y = cy + r * sin + textPaint.getTextSize() / 3;
            }
            textPaint.setColor(set.getValueTextColor());
            canvas.drawText(text, x, y, textPaint);
            // The data set's X value position is ignored here, so labels always go just below the
            // value, whereas the library places them by that setting.
            if (withLabel) {
                textPaint.setColor(entryLabelColor);
                canvas.drawText(label, x, y + textPaint.getTextSize() * 1.2f, textPaint);
            }
        }
    }

    private void drawLegend(Canvas canvas, PieDataSet set, List<PieEntry> entries) {
        float size = textPaint.getTextSize();
        float x = getPaddingLeft();
        float y = getHeight() - getPaddingBottom() - size * 0.3f;
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(entryLabelColor);
        for (int i = 0; i < entries.size(); i++) {
            slicePaint.setColor(set.getColor(i));
            canvas.drawRect(x, y - size * 0.8f, x + size * 0.8f, y, slicePaint);
            x += size * 1.2f;
            String label = entries.get(i).getLabel() == null ? "" : entries.get(i).getLabel();
            canvas.drawText(label, x, y, textPaint);
            x += textPaint.measureText(label) + size;
        }
    }

    /** Whole numbers without decimals, others with one. */
    private static String formatValue(float value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.format("%.1f", value);
    }
}
