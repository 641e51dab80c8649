// Stand-in for MaterialShowcaseView's RectangleShape (library not served on Maven Central): a rectangle cut out of the mask around the target.
package uk.co.deanwild.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A rectangle of the given size centred on the target; a size of 0 takes the target's own width
 * or height.
 */
public class RectangleShape implements Shape {
    private final int width;
    private final int height;

    public RectangleShape(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, Rect target) {
        int w = width > 0 ? width : target.width();
        int h = height > 0 ? height : target.height();
        int left = target.centerX() - w / 2;
        int top = target.centerY() - h / 2;
        canvas.drawRect(left, top, left + w, top + h, paint);
    }
}
