/*
 * Draws an interactive chessboard and turns touches into moves on a wrapped ChessGame. onDraw
 * paints several layers in order: a stretched board bitmap, the pieces from the game's character
 * grid, the highlighted target squares, the candidate and engine arrows, the selected piece, and
 * last a promotion picker. onTouchEvent runs a small state machine over selectedSquare, dragPixel,
 * dragging, targets and promotionActive. A touch selects a square and asks SanWriter for its legal
 * targets. A second tap, or a drag released on a valid square, plays the move, while a promotion
 * first waits for a tap on the picker. Each completed move goes through resetState and then to the
 * observer.
 */
package com.galdazo.openingmanager.CustomViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.util.Pair;

import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.board.ChessCoordinate;
import com.galdazo.openingmanager.board.ChessGame;
import com.galdazo.openingmanager.board.SanWriter;
import com.galdazo.openingmanager.editor.ChessMove;
import com.galdazo.openingmanager.util.BitmapSampler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChessBoardViewNew extends View {
    private ChessGame board;
    /**
     * Maps board characters to piece drawables: uppercase letters use the white pieces, lowercase
     * the black, and 'H'/'h' stand for knights.
     */
    private HashMap<Character, Integer> pieceResIds = createPieceResIds();
    /**
     * The square touched first. While it is set, drawPieces leaves its piece out and
     * drawDraggedPiece paints it on top, and the next touch is treated as a move attempt.
     */
    private ChessCoordinate selectedSquare;
    /**
     * Decoded bitmaps keyed by drawable id, shared by pieces, target markers and promotion
     * choices. Each is decoded on first use at one eighth of the view size.
     */
    private HashMap<Integer, Bitmap> bitmapCache = new HashMap<>();
    private Bitmap boardBitmap;
    private MoveArrowRenderer arrows = new MoveArrowRenderer();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<ChessMove> candMoves;
    private List<ChessMove> engineMoves;
    /**
     * Index handed to the arrow renderer together with the candidate arrows; setCandMoves puts it
     * back to -1 for each new list.
     */
    private int selectedCandIndex = -1;
    /**
     * True draws file 0 on the left and rank 0 at the bottom; false mirrors both axes.
     */
    private boolean orientation = true;
    /**
     * Finger position in view pixels while a piece is dragged; otherwise the selected square's
     * top-left corner, or null when nothing is selected.
     */
    private PixelPoint dragPixel;
    // target squares of the selected piece with their highlight flag
    private List<Pair<ChessCoordinate, Boolean>> targets;
    private ChessBoardViewObserver observer;
    /**
     * While true, onDraw overlays the piece picker and onTouchEvent only handles a pick or a
     * cancel.
     */
    private boolean promotionActive;
    // pending promotion move (from, to)
    private Pair<ChessCoordinate, ChessCoordinate> promotionMove;
    /**
     * When set, onTouchEvent returns false without consuming any event.
     */
    private boolean ignoreTouches;

    /**
     * Set on ACTION_MOVE and cleared on ACTION_UP or ACTION_CANCEL. It switches drawDraggedPiece
     * from drawing at the square to drawing at the finger position.
     */
    private boolean dragging;

    /**
     * Chains to the attribute constructor with no attributes, then wraps the given position in a
     * new ChessGame so the view draws pieces and accepts touches.
     */
    public ChessBoardViewNew(Context context, ChessBoard b, ChessBoardViewObserver observer) {
        this(context, null);
        this.observer = observer;
        board = new ChessGame(b);
    }

    /**
     * Used when inflated from a layout. Board and observer stay null here, so only the background
     * is drawn and touches are ignored until setBoard and setChessBoardViewObserver are called.
     */
    public ChessBoardViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChessBoardViewNew(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Converts a file and rank to the top-left pixel of its square. Example on an 800x800 view
     * with orientation true: file 2, rank 0 gives x = 200 and y = 7 * 100 = 700, the bottom row.
     */
    private PixelPoint toPixel(int file, int line) {
        PixelPoint p = new PixelPoint();
        if (orientation) {
            p.x = (int) (file * getWidth() / 8.0);
            p.y = (int) ((7 - line) * getHeight() / 8.0);
        } else {
            p.x = (int) ((7 - file) * getWidth() / 8.0);
            p.y = (int) (line * getHeight() / 8.0);
        }

        return p;
    }

    private PixelPoint squareTopLeft(ChessCoordinate s) {
        return toPixel(s.file, s.rank);
    }

    /**
     * Offsets the top-left corner by half a square, which adds 50 to each coordinate on an
     * 800-pixel view. Arrows start and end at these centers.
     */
    private PixelPoint squareCenter(ChessCoordinate s) {
        PixelPoint p = squareTopLeft(s);
        p.x += (int) (getWidth() / 16.0);
        p.y += (int) (getHeight() / 16.0);
        return p;
    }

    /**
     * Inverse of toPixel. Coordinates are first clamped to the view, so a drag past the edge maps
     * to an edge square: with width 800, x = 900 becomes 799, and 799 / 100 = 7.99 truncates to
     * file 7.
     */
    private ChessCoordinate pixelToSquare(int x, int y) {
        if (orientation) {
            return new ChessCoordinate((int) (Math.max(0, Math.min(x, getWidth() - 1)) / (getWidth() / 8.0)),
                    7 - (int) (Math.max(0, Math.min(y, getHeight() - 1)) / (getHeight() / 8.0)));
        } else {
            return new ChessCoordinate(
                    7 - (int) (Math.max(0, Math.min(x, getWidth() - 1)) / (getWidth() / 8.0)),
                    (int) (Math.max(0, Math.min(y, getHeight() - 1)) / (getHeight() / 8.0)));
        }
    }

    /** Clears the highlighted target squares */
    public void clearTargets() {
        // Uses an empty list rather than null; drawTargets draws nothing in either case.
        targets = new ArrayList<>();
    }

    /** Makes some move, clears targets and selection and redraws the board. */
    public boolean makeMove(ChessMove move) {
        // The view state is reset and redrawn whether or not the game accepted the move; the
        // returned flag is the only sign of failure.
        boolean r = board.makeMove(move.getFrom(), move.getTo(), move.getPromotion());
        resetState();
        return r;
    }

    /**
     * Flipping changes only the pixel mapping. Game state, selection and arrows are kept and
     * redrawn mirrored.
     */
    public void flipBoard() {
        orientation = !orientation;
        invalidate();
    }

    /** Takes back the last move, clears targets and selection and redraws the board. */
    public void takeBack(ChessMove move) {
        board.undo();
        resetState();
    }

    public void clearCache() {
        // Dropping the bitmaps makes the next draw decode the board and each piece again at the
        // view's current size.
        boardBitmap = null;
        bitmapCache = new HashMap<>();
    }

    /** Forgets the last touched square and the drag position */
    public void clearSelection() {
        selectedSquare = null;
        dragPixel = null;
    }

    /**
     * Pairs each legal target with whether moving selectedSquare there is castling. drawTargets
     * colours castling targets dark_red and the rest grey. selectedSquare must already be set.
     */
    private List<Pair<ChessCoordinate, Boolean>> computeTargets(ArrayList<ChessCoordinate> legalMoves) {
        List<Pair<ChessCoordinate, Boolean>> newTargets = new ArrayList<>();
        for (ChessCoordinate target : legalMoves) {
            newTargets.add(new Pair<>(target, board.isCastleMove(selectedSquare, target)));
        }
        return newTargets;
    }

    private void drawBackground(Canvas canvas) {
        if (boardBitmap == null) {
            // Decoded lazily on the first draw, sampled for the current view size, then reused;
            // drawBitmap stretches it over the whole view.
            boardBitmap = BitmapSampler.decodeSampledBitmap(getResources(), R.drawable.chessboard, getWidth(), getHeight());
        }
        Rect sourceRect = new Rect(0, 0, boardBitmap.getWidth(), boardBitmap.getHeight());
        Rect destRect = new Rect(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(boardBitmap, sourceRect, destRect, paint);
    }

    private void drawPiece(Canvas canvas, int resId, ChessCoordinate s) {
        Bitmap tmpBitmap;
        // Also used for the target-marker drawables, which get a square-sized slot just like a
        // piece.
        if (bitmapCache.containsKey(resId)) {
            tmpBitmap = bitmapCache.get(resId);
        } else {
            tmpBitmap = BitmapSampler.decodeSampledBitmap(getResources(), resId, (int) (getWidth() / 8.0), (int) (getHeight() / 8.0));
            bitmapCache.put(resId, tmpBitmap);
        }
        Rect sourceRect = new Rect(0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight());
        PixelPoint topLeft = squareTopLeft(s);
        // The destination is exactly one square, so a cached bitmap of any size is scaled to fit.
        Rect destRect = new Rect(topLeft.x, topLeft.y, topLeft.x + getWidth() / 8, topLeft.y + getHeight() / 8);
        canvas.drawBitmap(tmpBitmap, sourceRect, destRect, paint);
    }

    private void drawPieces(Canvas canvas) {
        char[][] squares = board.getBoard().getSquares();
        for (int file = 0; file < 8; file++) {
            for (int line = 0; line < 8; line++) {
                // 'x' marks an empty square. The selected square's piece is skipped here because
                // drawDraggedPiece paints it later, above targets and arrows. Every other
                // character must be a key of pieceResIds.
                if (squares[file][line] != 'x' && (selectedSquare == null || !(selectedSquare.file == file && selectedSquare.rank == line))) {
                    drawPiece(canvas, pieceResIds.get(squares[file][line]), new ChessCoordinate(file, line));
                }
            }
        }
    }

    private void drawCandArrows(Canvas canvas) {
        if (candMoves == null) {
            return;
        }
        ArrayList<PixelPoint> startPoints = new ArrayList<>();
        ArrayList<PixelPoint> endPoints = new ArrayList<>();
        for (int i = 0; i < candMoves.size(); i++) {
            startPoints.add(squareCenter(candMoves.get(i).getFrom()));
            endPoints.add(squareCenter(candMoves.get(i).getTo()));
        }
        // The start and end lists share indices, so arrow i runs from the center of move i's
        // origin to the center of its destination.
        arrows.drawHighlightedArrows(canvas, startPoints, endPoints, selectedCandIndex);
    }

    private void drawEngineArrows(Canvas canvas) {
        if (engineMoves == null) {
            return;
        }
        ArrayList<PixelPoint> startPoints = new ArrayList<>();
        ArrayList<PixelPoint> endPoints = new ArrayList<>();
        for (int i = 0; i < engineMoves.size(); i++) {
            startPoints.add(squareCenter(engineMoves.get(i).getFrom()));
            endPoints.add(squareCenter(engineMoves.get(i).getTo()));
        }
        arrows.drawFadingArrows(canvas, startPoints, endPoints);
    }

    private void drawTargets(Canvas canvas) {
        if (targets == null) {
            return;
        }
        for (Pair<ChessCoordinate, Boolean> target : targets) {
            drawPiece(canvas, target.second ? R.drawable.dark_red : R.drawable.grey, target.first);
        }
    }

    private void drawDraggedPiece(Canvas canvas) {
        // Looks up the piece still standing on selectedSquare in the game; onDraw calls this only
        // while a square is selected.
        int resourceId = pieceResIds.get(board.getBoard().pieceAt(selectedSquare));
        Bitmap tmpBitmap;
        if (bitmapCache.containsKey(resourceId)) {
            tmpBitmap = bitmapCache.get(resourceId);
        } else {
            tmpBitmap = BitmapSampler.decodeSampledBitmap(getResources(), resourceId, (int) (getWidth() / 8.0), (int) (getHeight() / 8.0));
            bitmapCache.put(resourceId, tmpBitmap);
        }
        Rect sourceRect = new Rect(0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight());
        Rect destRect;
        if (!dragging) {
            PixelPoint topLeft = squareTopLeft(selectedSquare);
            destRect = new Rect(topLeft.x,
                    topLeft.y, (int) (topLeft.x + getWidth() / 8.0),
                    (int) (topLeft.y + getHeight() / 8.0));
        } else {
            // Half the side of the drawn piece. For example, (int)(800 / 16) * 2 = 100, so the
            // piece is drawn at 200x200, twice a square, centered on the finger.
            int size = ((int) (getWidth() / 16.0) * 2);
            destRect = new Rect(dragPixel.x - size,
                    dragPixel.y - size, dragPixel.x + size, dragPixel.y + size);
        }

        canvas.drawBitmap(tmpBitmap, sourceRect, destRect, paint);
    }

    private HashMap<Character, Integer> createPieceResIds() {
        HashMap<Character, Integer> result = new HashMap<>();
        result.put('P', R.drawable.whitepawn);
        result.put('p', R.drawable.blackpawn);
        result.put('R', R.drawable.whiterook);
        result.put('r', R.drawable.blackrook);
        result.put('H', R.drawable.whiteknight);
        result.put('h', R.drawable.blackknight);
        result.put('B', R.drawable.whitebishop);
        result.put('b', R.drawable.blackbishop);
        result.put('Q', R.drawable.whitequeen);
        result.put('q', R.drawable.blackqueen);
        result.put('K', R.drawable.whiteking);
        result.put('k', R.drawable.blackking);
        return result;
    }

    // dims the board and draws the four promotion pieces in a row across the middle
    private void drawPromotionChoices(Canvas canvas) {
        // A translucent white wash dims the board under the picker.
        canvas.drawColor(Color.parseColor("#99FFFFFF"));
        String choices = "BQRH";
        // A promotion landing on rank 0 uses the lowercase, black pieces. The order bishop, queen,
        // rook, knight must match the hit test in onTouchEvent.
        if (promotionMove.second.rank == 0) {
            choices = choices.toLowerCase();
        }
        for (int i = 0; i < 4; i++) {
            char piece = choices.charAt(i);
            Bitmap tmpBitmap;
            int resourceId = pieceResIds.get(piece);
            if (bitmapCache.containsKey(resourceId)) {
                tmpBitmap = bitmapCache.get(resourceId);
            } else {
                tmpBitmap = BitmapSampler.decodeSampledBitmap(getResources(), resourceId, (int) (getWidth() / 8.0), (int) (getHeight() / 8.0));
                bitmapCache.put(resourceId, tmpBitmap);
            }
            Rect sourceRect = new Rect(0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight());
            // Slots are 0.2 of the width wide with gaps of a thirtieth of the width, starting at
            // 0.05. On a 900x900 view the pieces span x 45-225, 255-435, 465-645 and 675-855, and
            // y 360-540.
            int left = (int) (i * (getWidth() * 0.2 + getWidth() * 0.03333333333333333) + getWidth() * 0.05);
            int top = (int) (getHeight() * 0.5 - getWidth() * 0.1);
            canvas.drawBitmap(tmpBitmap,
                    sourceRect,
                    new Rect(
                            left,
                            top,
                            left + (int) (getWidth() * 0.1 * 2),
                            top + (int) (getWidth() * 0.1 * 2)),
                    paint);
        }
    }

    /**
     * Shared by every path that ends a move or replaces the position. It does not touch the
     * dragging flag.
     */
    private void resetState() {
        clearTargets();
        clearSelection();
        invalidate();
    }

    /**
     * Snaps the drag position back to the selected square after a rejected drop or a cancelled
     * gesture.
     */
    private void updateDragPixel() {
        if (selectedSquare == null) {
            return;
        }
        dragPixel = squareTopLeft(selectedSquare);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The background is drawn even with no game, so an unconfigured view still shows an empty
        // board.
        drawBackground(canvas);
        if (board == null) {
            return;
        }
        drawPieces(canvas);
        drawTargets(canvas);
        drawCandArrows(canvas);
        drawEngineArrows(canvas);
        if (selectedSquare != null) {
            drawDraggedPiece(canvas);
        }
        // Drawn last so the dimming covers pieces and arrows alike.
        if (promotionActive) {
            drawPromotionChoices(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int chosenWidth, chosenHeight;
        // A bounded width decides the side and the height copies it. Only an unbounded width falls
        // back to the height, which keeps the view square in both cases.
        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
            chosenWidth = widthSize;
            chosenHeight = widthSize;
        } else if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) {
            chosenHeight = heightSize;
            chosenWidth = heightSize;
        } else {
            // With neither side bounded the two sizes can differ, and squares are then drawn as
            // rectangles because toPixel scales width and height separately.
            Log.w("", "WARNING: ChessBoardView bounds are unspecified");
            chosenWidth = widthSize;
            chosenHeight = heightSize;
        }
        setMeasuredDimension(chosenWidth, chosenHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves these events to other views.
        if (observer == null || board == null || ignoreTouches) {
            return false;
        }

        // While the picker is open every event is consumed, and only ACTION_DOWN picks or cancels.
        if (promotionActive) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // cancel
                if (event.getY() < getHeight() * 0.5 - getHeight() * 0.1
                        || event.getY() > getHeight() * 0.5 + getHeight() * 0.1) {
                    // A tap outside the vertical band from 0.4 to 0.6 of the height drops the
                    // pending move without playing it; selectedSquare stays as it was.
                    promotionActive = false;
                    promotionMove = null;
                    return true;
                }
                String choices = "BQRH";
                if (promotionMove.second.rank == 0) {
                    choices = choices.toLowerCase();
                }
                char choice;
                // The three x thresholds fall in the middle of the gaps between drawn slots. On a
                // 900-pixel view they are 240, 450 and 660, so any tap inside the band picks the
                // nearest piece.
                if (event.getX() < getWidth() * 0.2 + getWidth() * 0.05 + getWidth() * 0.016666666666666666) {
                    choice = choices.charAt(0);
                } else if (event.getX() < getWidth() * 0.4 + getWidth() * 0.05 + getWidth() * 0.05) {
                    choice = choices.charAt(1);
                } else if (event.getX() < getWidth() * 0.6000000000000001 + getWidth() * 0.05 + getWidth() * 0.08333333333333333) {
                    choice = choices.charAt(2);
                } else {
                    choice = choices.charAt(3);
                }
                // The chosen letter keeps its colour case and is passed unchanged both to the game
                // and to the observer.
                board.makeMove(promotionMove.first, promotionMove.second, choice);
                promotionActive = false;
                ChessMove m = new ChessMove(promotionMove.first, promotionMove.second, choice);
                promotionMove = null;
                // Runs before the observer callback, so the observer already sees a cleared
                // selection and a redrawn board.
                resetState();
                observer.onMoveMade(m.getFrom(),
                        m.getTo(),
                        choice);
                return true;
            }
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // First touch: select the touched square and start the drag at the finger.
                // updateTargets clears the selection again if the square has no legal moves, which
                // covers empty squares.
                if (selectedSquare == null) {
                    selectedSquare = pixelToSquare((int) event.getX(), (int) event.getY());
                    dragPixel = new PixelPoint((int) event.getX(), (int) event.getY());
                    updateTargets();
                } else {
                    ChessCoordinate touchSquare = pixelToSquare((int) event.getX(), (int) event.getY());
                    // This condition is true unless the move is both valid and a promotion; that
                    // case opens the picker instead.
                    if (!board.isPromotion(selectedSquare, touchSquare)
                            || !board.isValidMove(selectedSquare, touchSquare)) {
                        // An invalid target replaces the selection. Tapping another piece switches
                        // to it, and tapping a square with no moves deselects.
                        if (!board.isValidMove(selectedSquare, touchSquare)) {
                            selectedSquare = touchSquare;
                            dragPixel = new PixelPoint((int) event.getX(), (int) event.getY());
                            updateTargets();
                        } else {
                            // A valid move that is not a promotion. 'Q' is passed to the game
                            // here, while the observer receives 'x' as its promotion character.
                            board.makeMove(selectedSquare, touchSquare, 'Q');
                            // Saved before resetState, because resetState sets selectedSquare to
                            // null.
                            ChessCoordinate from = selectedSquare;
                            resetState();
                            // notify the observer about the move
                            observer.onMoveMade(from,
                                    touchSquare,
                                    'x');
                        }
                    } else {
                        promotionActive = true;
                        // Stored until a tap on the picker; the game is not changed yet.
                        promotionMove = new Pair<>(selectedSquare, touchSquare);
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Nothing is selected, for example after a tap that already completed a move on
                // ACTION_DOWN, so the event is consumed and ignored.
                if (selectedSquare == null) {
                    return true;
                }
                dragging = true;
                // Clamped so the center of the dragged piece never leaves the view.
                dragPixel.x = (Math.max(0, Math.min((int) event.getX(), getWidth() - 1)));
                dragPixel.y = (Math.max(0, Math.min((int) event.getY(), getHeight() - 1)));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (selectedSquare == null) {
                    return true;
                }
                dragging = false;
                ChessCoordinate touchSquare = pixelToSquare((int) event.getX(), (int) event.getY());
                // if drag end on same square as start, keep it selected
                if (touchSquare.equals(selectedSquare)) {
                    // A plain tap also ends here: ACTION_DOWN selects and ACTION_UP on the same
                    // square keeps the piece selected and snapped back, waiting for a second tap.
                    updateDragPixel();
                    invalidate();
                } else {
                    if (!board.isPromotion(selectedSquare, touchSquare)
                            || !board.isValidMove(selectedSquare, touchSquare)) {
                        if (!board.isValidMove(selectedSquare, touchSquare)) {
                            // An illegal drop snaps the piece back and keeps it selected.
                            updateDragPixel();
                            invalidate();
                        }
                        // legal move without promotion
                        else {
                            board.makeMove(selectedSquare, touchSquare, 'Q');
                            ChessCoordinate from = selectedSquare;
                            resetState();
                            // notify the observer about the move
                            observer.onMoveMade(from,
                                    touchSquare,
                                    'x');
                        }
                    } else {
                        promotionActive = true;
                        promotionMove = new Pair<>(selectedSquare, touchSquare);
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture keeps the selection and returns the piece to its square.
                dragging = false;
                updateDragPixel();
                invalidate();
                break;
        }
        return true;
    }

    private void updateTargets() {
        // Asks SanWriter for the legal destinations of the selected square in the current
        // position.
        ArrayList<ChessCoordinate> legalMoves = SanWriter.legalMoves(board.getBoard(), selectedSquare);
        List<Pair<ChessCoordinate, Boolean>> newTargets;
        if (legalMoves.isEmpty()) {
            // With no legal moves the selection is dropped, so no piece is drawn lifted and the
            // next touch starts a fresh selection.
            selectedSquare = null;
            newTargets = new ArrayList<>();
        } else {
            newTargets = computeTargets(legalMoves);
        }
        targets = newTargets;
        invalidate();
    }

    /** Externally sets a new board position, clears targets and selection and redraws the board. */
    public void setBoard(ChessBoard b) {
        // An existing ChessGame receives the new position in place rather than being replaced.
        if (board != null) {
            board.setBoard(b);
        } else {
            board = new ChessGame(b);
        }
        resetState();
    }

    /** Sets the observer who is notified about piece moves. */
    public void setChessBoardViewObserver(ChessBoardViewObserver observer) {
        this.observer = observer;
    }

    public void setOrientation(boolean orientation) {
        this.orientation = orientation;
        invalidate();
    }

    public boolean getOrientation() {
        return orientation;
    }

    /** Set candidates moves to be shown as arrows on board */
    public void setCandMoves(List<ChessMove> candMoves) {
        this.candMoves = candMoves;
        // Resets the highlighted index so an index meant for an earlier list is not applied to
        // this one.
        selectedCandIndex = -1;
        invalidate();
    }

    /** Set engines moves to be shown as arrows on board */
    public void setEngineMoves(List<ChessMove> engineMoves) {
        this.engineMoves = engineMoves;
        invalidate();
    }

    public void setSelectedCandMoveIndex(int selectedCandIndex) {
        this.selectedCandIndex = selectedCandIndex;
        invalidate();
    }

    public void setShouldIgnoreTouches(boolean shouldIgnoreTouches) {
        // No redraw is needed, since only onTouchEvent reads this flag.
        ignoreTouches = shouldIgnoreTouches;
    }

    /** A pixel position on the view */
    static class PixelPoint {
        int x;
        int y;

        /**
         * Both fields start at 0; toPixel fills them in.
         */
        public PixelPoint() {

        }

        public PixelPoint(int x, int y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return "x: " + x + " y: " + y;
        }
    }

    public interface ChessBoardViewObserver {
        /**
         * promotion is the piece letter picked in the overlay, uppercase for white and lowercase
         * for black, for promotions, and 'x' for every other move.
         */
        void onMoveMade(ChessCoordinate fromCoordinate, ChessCoordinate toCoordinate, char promotion);
    }
}
