/*
 * Draws move arrows on a board canvas as a straight line from each origin point to its destination
 * point, capped with a filled circle of radius 40 at the destination. The constructor builds six
 * paints once, a stroke and a fill paint per colour, and every draw call reuses them.
 * drawFadingArrows uses the blue pair and fades each later arrow, while drawHighlightedArrows
 * draws the arrow at one index in amber and the rest in green. Both methods pair the two point
 * lists by index and need them to be the same length.
 */
package com.galdazo.openingmanager.CustomViews;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * Class responsible for rendering arrows specific to moves.
 */
public class MoveArrowRenderer {
    //The arrow paints
    private Paint greenStrokePaint = new Paint(), amberStrokePaint = new Paint();
    /**
     * Fill paints colour the destination circles and have no stroke width set, unlike the stroke
     * paints used for the lines.
     */
    private Paint greenFillPaint = new Paint(), amberFillPaint = new Paint();
    private Paint blueStrokePaint = new Paint(), blueFillPaint = new Paint();

    /**
     * Default constructor initializing the colors used for the various arrows.
     */
    public MoveArrowRenderer() {
        greenStrokePaint.setAntiAlias(true);
        greenStrokePaint.setStrokeWidth(6);
        greenStrokePaint.setColor(Color.parseColor("#76ff03"));
        greenStrokePaint.setStyle(Paint.Style.STROKE);
        greenStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        greenStrokePaint.setAlpha(150);

        amberStrokePaint.setAntiAlias(true);
        amberStrokePaint.setStrokeWidth(6);
        amberStrokePaint.setColor(Color.parseColor("#ffc107"));
        amberStrokePaint.setStyle(Paint.Style.STROKE);
        amberStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        amberStrokePaint.setAlpha(150);

        greenFillPaint.setAntiAlias(true);
        greenFillPaint.setColor(Color.parseColor("#76ff03"));
        greenFillPaint.setStyle(Paint.Style.FILL);
        greenFillPaint.setStrokeJoin(Paint.Join.ROUND);
        greenFillPaint.setAlpha(150);

        amberFillPaint.setAntiAlias(true);
        amberFillPaint.setColor(Color.parseColor("#ffc107"));
        amberFillPaint.setStyle(Paint.Style.FILL);
        amberFillPaint.setStrokeJoin(Paint.Join.ROUND);
        amberFillPaint.setAlpha(150);

        blueStrokePaint.setAntiAlias(true);
        blueStrokePaint.setStrokeWidth(6);
        blueStrokePaint.setColor(Color.parseColor("#03a5fc"));
        blueStrokePaint.setStyle(Paint.Style.STROKE);
        blueStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        // Blue starts more opaque than green and amber (240 versus 150 out of 255), but
        // drawFadingArrows overwrites both blue alphas for each arrow it draws.
        blueStrokePaint.setAlpha(240);

        blueFillPaint.setAntiAlias(true);
        blueFillPaint.setColor(Color.parseColor("#03a5fc"));
        blueFillPaint.setStyle(Paint.Style.FILL);
        blueFillPaint.setStrokeJoin(Paint.Join.ROUND);
        blueFillPaint.setAlpha(240);
    }

    public void drawFadingArrows(Canvas c, ArrayList<ChessBoardViewNew.PixelPoint> fromList, ArrayList<ChessBoardViewNew.PixelPoint> toList) {
        // Mismatched lengths throw before anything is drawn, and two empty lists draw nothing.
        if (fromList.size() != toList.size()) {
            throw new IllegalArgumentException("Length of Coord lists have to match.");
        }
        for (int i = 0; i < fromList.size(); i++) {
            // Opacity drops by 140 per index: arrow 0 gets 240 and arrow 1 gets 100. Arrow 2 would
            // get -40, which the clamp turns into 0, so from the third arrow on nothing visible is
            // drawn.
            int alpha = 240 - (i * 140);
            alpha = Math.max(0, alpha);
            blueStrokePaint.setAlpha(alpha);
            blueFillPaint.setAlpha(alpha);
            c.drawLine(fromList.get(i).x, fromList.get(i).y, toList.get(i).x, toList.get(i).y, blueStrokePaint);
            c.drawCircle(toList.get(i).x, toList.get(i).y, 40, blueFillPaint);
        }
    }

    public void drawHighlightedArrows(Canvas c, ArrayList<ChessBoardViewNew.PixelPoint> fromList, ArrayList<ChessBoardViewNew.PixelPoint> toList, int currentMoveIndex) {
        if (fromList.size() != toList.size()) {
            throw new IllegalArgumentException("Length of Coord lists have to match.");
        }
        for (int i = 0; i < fromList.size(); i++) {
            float x0 = fromList.get(i).x;
            float y0 = fromList.get(i).y;
            float x1 = toList.get(i).x;
            float y1 = toList.get(i).y;
            // An index outside the lists, such as -1, matches no arrow, so every arrow is drawn
            // green.
            if (i == currentMoveIndex) {
                c.drawLine(x0, y0, x1, y1, amberStrokePaint);
                c.drawCircle(toList.get(i).x, toList.get(i).y, 40, amberFillPaint);

            } else {
                c.drawLine(x0, y0, x1, y1, greenStrokePaint);
                c.drawCircle(toList.get(i).x, toList.get(i).y, 40, greenFillPaint);

            }
        }
    }

}
