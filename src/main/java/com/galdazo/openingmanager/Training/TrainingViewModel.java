/*
 * Runs one training session as a state machine exposed through LiveData. startTraining picks a
 * TrainingStrategy from the configured traversal type and publishes its first position. submitMove
 * checks each move against the current opening's expected move, updates that opening's score and
 * moves through the attempt states. nextPosition either serves the next position or, when none
 * remain, starts recording results on a background AsyncTask; statistics is set just before the
 * state becomes TRAINING_FINISHED. Every change uses postValue, so observers see it only after the
 * main thread dispatches it.
 */
package com.galdazo.openingmanager.Training;

import android.app.Application;
import android.os.AsyncTask;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.galdazo.openingmanager.Training.sequence.BreadthOpeningQueue;
import com.galdazo.openingmanager.Training.sequence.ShuffledOpeningQueue;
import com.galdazo.openingmanager.Training.sequence.SortedOpeningQueue;
import com.galdazo.openingmanager.board.ChessCoordinate;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.editor.ChessMove;
import com.galdazo.openingmanager.editor.MoveNode;

import java.util.Set;

public class TrainingViewModel extends AndroidViewModel {

    private MutableLiveData<Pair<MoveNode, String>> currentPosition = new MutableLiveData<>();
    private TrainingStrategy strategy;

    private MutableLiveData<TrainingState> state = new MutableLiveData<>();
    private OpeningStatistics statistics;

    public TrainingViewModel(Application application) {
        super(application);
    }

    /**
     * Blends the result of an attempt into the score of the current opening
     * (two thirds old score, one third new result).
     *
     * @param performance 1 for a first-attempt success, 0.5 for a second-attempt success, 0 for a failure
     **/
    private void updateRating(double performance) {
        // For example, a score of 0.5 with a first-attempt success gives 0.5*2/3 + 1/3 ≈ 0.6667,
        // which the ceiling below stores as 0.67; each failure moves the score a third of the way
        // toward 0.
        double updatedScore = getCurrentOpening().getScore() * (2.0 / 3.0) + performance * (1.0 / 3.0);
        // Round up to two decimal places.
        updatedScore = Math.ceil(updatedScore * 100) / 100;
        getCurrentOpening().setScore(updatedScore);
    }

    private MoveNode getCurrentOpening() {
        // Relies on currentPosition already holding a value, which is set only through postValue
        // in startTraining and nextPosition.
        return getCurrentPosition().getValue().first;
    }

    public void startTraining(TrainingConfig trainingConfig) {
        switch (trainingConfig.traversalType) {
            case RANDOM:
                strategy = new ShuffledOpeningQueue();
                break;
            case SEQUENTIAL:
                strategy = new BreadthOpeningQueue();
                break;
            case WEAKEST_FIRST:
                strategy = new SortedOpeningQueue();
                break;
        }
        // The strategy has to be chosen before initialize is called; the switch covers every
        // TraversalType constant.
        strategy.initialize(trainingConfig.openingIds, trainingConfig.infinityMode, trainingConfig.includeTranspositions);
        // An empty selection ends in NO_POSITIONS_TO_TRAIN, and no position is published.
        if (strategy.hasPositions()) {
            currentPosition.postValue(strategy.getCurrentPosition());
            state.postValue(TrainingState.FIRST_ATTEMPT);
        } else {
            state.postValue(TrainingState.NO_POSITIONS_TO_TRAIN);
        }
    }

    public void submitMove(ChessCoordinate srcCoord, ChessCoordinate dstCoord, char promote) {
        // Moves that arrive in any other state, such as after a result or while results are being
        // processed, are ignored.
        if (state.getValue() == TrainingState.FIRST_ATTEMPT || state.getValue() == TrainingState.SECOND_ATTEMPT) {
            MoveNode opening = getCurrentOpening();
            ChessMove attemptedMove = new ChessMove(srcCoord, dstCoord, promote);
            if (attemptedMove.equals(opening.getFirstMove())) {
                // The attempt kind is read before SUCCESS is posted, so the right performance
                // value is chosen: 1 for the first try, 0.5 for the second.
                boolean firstAttempt = state.getValue() == TrainingState.FIRST_ATTEMPT;
                state.postValue(TrainingState.SUCCESS);
                updateRating(firstAttempt ? 1 : 0.5);
            } else {
                if (state.getValue() == TrainingState.SECOND_ATTEMPT) {
                    updateRating(0);
                }
                // A first miss gives a second attempt and leaves the score unchanged; a second
                // miss has already recorded 0 above and ends in FAILURE.
                state.postValue((state.getValue() == TrainingState.FIRST_ATTEMPT) ? TrainingState.SECOND_ATTEMPT : TrainingState.FAILURE);
            }
        }
    }

    public void processResult() {
        state.postValue(TrainingState.PROCESSING_RESULT);
        // The strategy's openings and selected ids go to OpeningDao.recordTraining off the main
        // thread; the result comes back in onPostExecute.
        new StatisticsTask().execute(new Pair<>(strategy.getOpenings(), strategy.getSelectedIds()));
    }

    public int getTotalCount() {
        return strategy.getPositionCount();
    }

    public int getServedCount() {
        return strategy.getServedCount();
    }

    public MutableLiveData<Pair<MoveNode, String>> getCurrentPosition() {
        return currentPosition;
    }

    public OpeningStatistics getStatistics() {
        return statistics;
    }

    public MutableLiveData<TrainingState> getState() {
        return state;
    }

    public void nextPosition() {
        // Only a finished attempt can advance; calls made in any other state do nothing.
        if (state.getValue() == TrainingState.FAILURE || state.getValue() == TrainingState.SUCCESS) {
            if (strategy.hasPositions()) {
                currentPosition.postValue(strategy.getCurrentPosition());
                state.postValue(TrainingState.FIRST_ATTEMPT);
            } else {
                // When the strategy has no positions left, the session ends by recording results
                // instead of serving another position.
                processResult();
            }
        }
    }

    public enum TrainingState {
        NO_POSITIONS_TO_TRAIN,
        FIRST_ATTEMPT,
        SECOND_ATTEMPT,
        FAILURE,
        SUCCESS,
        PROCESSING_RESULT,
        TRAINING_FINISHED
    }

    /**
     * Records the training results in a background thread.
     */
    private class StatisticsTask extends AsyncTask<Pair<Set<MoveNode>, Set<Long>>, Void, OpeningStatistics> {
        @Override
        protected OpeningStatistics doInBackground(Pair<Set<MoveNode>, Set<Long>>... setPair) {
            return OpeningDao.recordTraining(setPair[0].first, setPair[0].second);
        }

        @Override
        protected void onPostExecute(OpeningStatistics openingStatistics) {
            super.onPostExecute(openingStatistics);
            // Stored before TRAINING_FINISHED is posted, so an observer that reacts to that state
            // can read getStatistics.
            statistics = openingStatistics;
            state.postValue(TrainingState.TRAINING_FINISHED);
        }
    }
}
