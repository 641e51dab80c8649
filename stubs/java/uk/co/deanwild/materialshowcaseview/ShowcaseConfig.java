// Stand-in for MaterialShowcaseView's ShowcaseConfig (library not served on Maven Central): delay, shape and mask colour shared by a sequence's items.
package uk.co.deanwild.materialshowcaseview;

import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;
import uk.co.deanwild.materialshowcaseview.shape.Shape;

/**
 * Settings a MaterialShowcaseSequence applies to each of its items.
 */
public class ShowcaseConfig {
    static final int DEFAULT_MASK_COLOUR = 0xDD335075;

    private long delay = 0;
    private Shape shape = new RectangleShape(0, 0);
    private int maskColor = DEFAULT_MASK_COLOUR;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    long getDelay() {
        return delay;
    }

    Shape getShape() {
        return shape;
    }

    int getMaskColor() {
        return maskColor;
    }
}
