// Stand-in for MaterialShowcaseView's MaterialShowcaseView and its Builder (library not served on Maven Central): a mask over
// the screen with the target cut out and the content text beside it, dismissed by a touch.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;
import uk.co.deanwild.materialshowcaseview.shape.Shape;

/**
 * One tutorial step: covers the activity's window with the mask colour, leaves the target clear
 * and shows the content text below the target (or above it when the target is in the lower
 * half). A touch dismisses it when dismissOnTouch is set.
 */
public class MaterialShowcaseView extends FrameLayout {

    interface DismissListener {
        void onDismissed(MaterialShowcaseView view);
    }

    private final TextView contentTextView;
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect targetBounds = new Rect();
    private final int textMargin;
    private View target;
    private boolean dismissOnTouch;
    private long delay = 0;
    private Shape shape = new RectangleShape(0, 0);
    private int maskColor = ShowcaseConfig.DEFAULT_MASK_COLOUR;
    private DismissListener dismissListener;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        textMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        contentTextView = new TextView(context);
        contentTextView.setTextColor(Color.WHITE);
        contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        contentTextView.setPadding(textMargin, 0, textMargin, 0);
        addView(contentTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    void setConfig(ShowcaseConfig config) {
        delay = config.getDelay();
        shape = config.getShape();
        maskColor = config.getMaskColor();
    }

    void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    /** Adds the view over the activity's window after the configured delay. */
    void show(final Activity activity) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (activity.isFinishing()) return;
            ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }, delay);
    }

    /** Removes the view and tells the sequence, which then shows its next item. */
    void hide() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (dismissListener != null) {
            dismissListener.onDismissed(this);
        }
    }

    private Rect findTargetBounds() {
        if (target == null) {
            targetBounds.setEmpty();
            return targetBounds;
        }
        int[] targetLocation = new int[2];
        int[] ownLocation = new int[2];
        target.getLocationInWindow(targetLocation);
        getLocationInWindow(ownLocation);
        int left = targetLocation[0] - ownLocation[0];
        int top = targetLocation[1] - ownLocation[1];
        targetBounds.set(left, top, left + target.getWidth(), top + target.getHeight());
        return targetBounds;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Rect bounds = findTargetBounds();
        int textHeight = contentTextView.getMeasuredHeight();
        int y = bounds.centerY() < getHeight() / 2
                ? bounds.bottom + textMargin
                : bounds.top - textMargin - textHeight;
        contentTextView.setY(Math.max(0, Math.min(y, getHeight() - textHeight)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(maskColor);
        Rect bounds = findTargetBounds();
        if (!bounds.isEmpty()) {
            shape.draw(canvas, clearPaint, bounds);
        }
        canvas.restoreToCount(layer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The mask takes every touch, so the screen below waits until the step is dismissed.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && dismissOnTouch) {
            hide();
        }
        return true;
    }

    /**
     * Builds one showcase step for an activity.
     */
    public static class Builder {
        private final MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            showcaseView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            showcaseView.target = target;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            showcaseView.contentTextView.setText(text);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            showcaseView.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public MaterialShowcaseView build() {
            return showcaseView;
        }
    }
}
