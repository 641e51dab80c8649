/*
 * Holds the chess game behind the new-opening screen and applies, undoes and redoes moves on it.
 * It saves the opening with the game's current board as the opening's initial position.
 */
package com.galdazo.openingmanager.NewOpening;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.board.ChessCoordinate;
import com.galdazo.openingmanager.board.ChessGame;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.editor.ChessMove;

public class NewOpeningViewModel extends AndroidViewModel {
    /**
     * Created once per view model. Its current board, after any undos or redos, is what
     * saveOpening stores.
     */
    private ChessGame game;

    public NewOpeningViewModel(Application application) {
        super(application);

        game = new ChessGame();
    }

    /**
     * The order is required: the node needs the opening id, and insertInitialPosition needs both ids. The
     * method returns the opening id, not the node id.
     */
    public long saveOpening(String openingName, boolean orientationWhite) {
        long openingId = OpeningDao.insertOpening(AccountManager.getInstance().getCurrentAccount(), App.database, openingName, orientationWhite);
        // The position is added with a null parent, and its id becomes the root id passed to
        // insertInitialPosition.
        long rootId = OpeningDao.addPosition(openingId,null, ChessBoard.encode(game.getBoard()));
        OpeningDao.insertInitialPosition(App.database, openingId, rootId,true);
        return openingId;
    }

    public void makeMove(ChessCoordinate from, ChessCoordinate to, char promotionPiece) {
        game.makeMove(from, to, promotionPiece);
    }

    public ChessMove nextNode() {
        return game.redoMove();
    }

    public ChessMove previousNode() {
        return game.undoMove();
    }
}
