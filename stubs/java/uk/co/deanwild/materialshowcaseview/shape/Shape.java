// Stand-in for MaterialShowcaseView's Shape (library not served on Maven Central): the highlight cut out of the mask around the target.
package uk.co.deanwild.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The area left clear around a showcase target; drawn with a clearing paint over the mask.
 */
public interface Shape {
    void draw(Canvas canvas, Paint paint, Rect target);
}
