/*
 * Runs one training session. onCreate starts TrainingViewModel with the TrainingConfig from the
 * intent, then observes two values: the current position, a pair of MoveNode stats and FEN, and
 * the session state. Board moves go to submitMove, and each state change updates the board, the
 * instruction text and the buttons, with a colored flash and a score animation for the outcome.
 * When the state reaches TRAINING_FINISHED, the results screen opens, sometimes after an
 * interstitial ad. The stats and FEN helpers need a current position to be loaded.
 */
package com.galdazo.openingmanager.Training;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.galdazo.openingmanager.CustomViews.ChessBoardViewNew;
import com.galdazo.openingmanager.CustomViews.CorrectIncorrectRatioGraph;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.adspayment.AdsInitializer;
import com.galdazo.openingmanager.adspayment.PurchaseManager;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.board.ChessCoordinate;
import com.galdazo.openingmanager.editor.ChessMove;
import com.galdazo.openingmanager.editor.MoveNode;

import java.util.ArrayList;

public class TrainingActivity extends AppCompatActivity implements ChessBoardViewNew.ChessBoardViewObserver {

    private TrainingViewModel viewModel;
    private LinearLayout rootLayout;

    private CorrectIncorrectRatioGraph scoreGraph;
    private TextView scoreText;
    private ProgressBar spinner;
    private ChessBoardViewNew chessBoard;
    private InterstitialAd interstitialAd;


    /**
     * Fades the background to the color and back, each half taking time / 2. For 500 ms that is
     * 250 ms there and 250 ms back.
     */
    private void flashBackground(int color, long time) {
        int defaultBackground = getResources().getColor(R.color.default_app_background);
        int targetColor = getResources().getColor(color);
        ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), defaultBackground, targetColor);
        colorAnim.setDuration(time / 2);
        colorAnim.addUpdateListener(animator -> rootLayout.setBackgroundColor((int) animator.getAnimatedValue()));

        ValueAnimator colorAnimEnd = ValueAnimator.ofObject(new ArgbEvaluator(), targetColor, defaultBackground);
        colorAnimEnd.setDuration(time / 2);
        colorAnimEnd.addUpdateListener(animator -> rootLayout.setBackgroundColor((int) animator.getAnimatedValue()));

        // The fade back starts only when the first fade ends, so the two halves run in sequence.
        colorAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                colorAnimEnd.start();
            }
        });
        colorAnim.start();
    }

    private MoveNode getCurrentStats() {
        // The pair's first element is the MoveNode with the score and the expected move; the
        // second is the FEN. The value must not be null here.
        return viewModel.getCurrentPosition().getValue().first;
    }

    private String getCurrentFen() {
        return viewModel.getCurrentPosition().getValue().second;
    }

    @Override
    public void onMoveMade(ChessCoordinate from, ChessCoordinate to, char promotionChar) {
        viewModel.submitMove(from, to, promotionChar);
    }

    private void loadInterstitialAd() {
        // The ad is built only when ads are initialized. Otherwise interstitialAd stays null and
        // the results open at once.
        if (AdsInitializer.isInitialized()) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.admob_id_intersitial));
            interstitialAd.loadAd(new AdRequest.Builder().build());
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Closing the ad is what moves on to the results screen.
                    openResults();
                }
            });
        }
    }

    private void showAdThenFinish() {
        PurchaseManager.PurchaseState purchaseState = PurchaseManager.getInstance().getPurchaseState().getValue();
        if (purchaseState == null) {
            // An unknown purchase state counts as not purchased.
            purchaseState = PurchaseManager.PurchaseState.NOT_PURCHASED;
        }
        // Results open at once unless there is an ad object, isLoaded() is true and the state is
        // NOT_PURCHASED.
        if (interstitialAd == null || !interstitialAd.isLoaded() || purchaseState != PurchaseManager.PurchaseState.NOT_PURCHASED) {
            openResults();
        } else {
            //the ad listener opens the results afterwards
            interstitialAd.show();
        }
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = builder.setTitle("Finish Training Session")
                .setMessage("Do you want to end this session?")
                .setCancelable(true)
                .setNegativeButton("Cancel", (dialog1, which) -> {
                })
                .setPositiveButton("Finish", (dialog12, which) -> {
                    // Finish asks the view model to process the result; Cancel just closes the
                    // dialog.
                    viewModel.processResult();
                })
                .create();
        alert.show();
    }

    private void showFailure() {
        flashBackground(R.color.wrong_move, 500);
        scoreGraph.animateRatio(getCurrentStats().getScore(), 500);
        scoreText.setText(Math.round(getCurrentStats().getScore() * 100) + "%");
        //reset the board to correctly highlight the correct move
        ChessBoard board = ChessBoard.decode(getCurrentFen());
        chessBoard.setBoard(board);
        ArrayList<ChessMove> move = new ArrayList<>(1);
        move.add(getCurrentStats().getFirstMove());
        chessBoard.setCandMoves(move);
    }

    private void flashWrong() {
        flashBackground(R.color.wrong_move, 500);
    }

    private void showNoPositionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = builder.setTitle("No positions to train in this opening!")
                .setMessage("Add some candidate moves to this opening to start training.")
                .setCancelable(true)
                .setNegativeButton("OK", (dialog1, which) -> {
                    // OK and cancelling the dialog both finish the activity, so the session ends.
                    dialog1.cancel();
                    finish();
                })
                .setOnCancelListener(dialogInterface -> finish())
                .create();
        alert.show();
    }

    private void showSuccess() {
        flashBackground(R.color.correct_move, 500);
        scoreGraph.animateRatio(getCurrentStats().getScore(), 500);
        scoreText.setText(Math.round(getCurrentStats().getScore() * 100) + "%");
    }

    private void openResults() {
        Intent intent = new Intent(this, TrainingFinishedActivity.class);
        // The statistics travel as a serializable extra under "TrainingProgress", the key
        // TrainingFinishedActivity reads.
        intent.putExtra("TrainingProgress", viewModel.getStatistics());
        startActivity(intent);
        // Finishing here means going back from the results does not return to training.
        finish();
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training);
        viewModel = ViewModelProviders.of(this).get(TrainingViewModel.class);

        TrainingConfig config = (TrainingConfig) getIntent().getSerializableExtra("trainingConfig");
        viewModel.startTraining(config);

        rootLayout = findViewById(R.id.rootView);
        scoreText = findViewById(R.id.score);
        scoreGraph = findViewById(R.id.scoreGraph);
        spinner = findViewById(R.id.spinner);
        FloatingActionButton nextPositionButton = findViewById(R.id.next_position_button);
        TextView instructionTextView = findViewById(R.id.instructionTextView);
        chessBoard = findViewById(R.id.chess_board_view);

        // An empty board is shown until the first position is posted.
        chessBoard.setBoard(new ChessBoard());
        chessBoard.setChessBoardViewObserver(this);
        chessBoard.setShouldIgnoreTouches(false);

        //attach observers
        viewModel.getCurrentPosition().observe(this, currentPair -> {
            if (currentPair == null) {
                return;
            }
            ChessBoard board = ChessBoard.decode(currentPair.second);
            chessBoard.setBoard(board);
            chessBoard.setCandMoves(new ArrayList<>());
            // The board is turned to the side to move, so the trainee sees the position from their
            // own side.
            chessBoard.setOrientation(board.isWhiteToMove());
            scoreText.setText(Math.round(currentPair.first.getScore() * 100) + "%");
            // The ratio bar is reset to 0 and then animated up to the current score for each new
            // position.
            scoreGraph.setRatio(0.0);
            scoreGraph.animateRatio(currentPair.first.getScore(), 500);

            // A total count of -1 is shown as the infinity sign. The title puts the served
            // count first.
            String totalCount = (viewModel.getTotalCount() == -1) ? "\u221e" : String.valueOf(viewModel.getTotalCount());
            setTitle("Position " + viewModel.getServedCount() + " / " + totalCount);
        });

        // States come from the view model, and each case sets the buttons, the text and touch
        // handling for that step.
        viewModel.getState().observe(this, state -> {
            switch (state) {
                case NO_POSITIONS_TO_TRAIN:
                    showNoPositionsDialog();
                    break;
                case FIRST_ATTEMPT:
                    // FIRST_ATTEMPT turns touches back on, because FAILURE and SUCCESS turn them
                    // off.
                    chessBoard.setShouldIgnoreTouches(false);
                    nextPositionButton.setVisibility(View.INVISIBLE);
                    instructionTextView.setText("Make your #1 candidate move for this position!");
                    break;
                case SECOND_ATTEMPT:
                    nextPositionButton.setVisibility(View.INVISIBLE);
                    instructionTextView.setText("That wasn't the move. Try again!");
                    flashWrong();
                    // The board is redrawn from the FEN to undo the wrong move, and touches stay
                    // on for the second try.
                    ChessBoard board = ChessBoard.decode(getCurrentFen());
                    chessBoard.setBoard(board);
                    break;
                case FAILURE:
                    nextPositionButton.setVisibility(View.VISIBLE);
                    // The expected move's notation comes from the current MoveNode.
                    instructionTextView.setText("The correct move was " + getCurrentStats().getFirstNotation() + ".");
                    showFailure();
                    chessBoard.setShouldIgnoreTouches(true);
                    break;
                case SUCCESS:
                    nextPositionButton.setVisibility(View.VISIBLE);
                    instructionTextView.setText("Correct!");
                    showSuccess();
                    chessBoard.setShouldIgnoreTouches(true);
                    break;
                case PROCESSING_RESULT:
                    // The spinner is only made visible in this observer.
                    spinner.setVisibility(View.VISIBLE);
                    instructionTextView.setText("Finishing...");
                    break;
                case TRAINING_FINISHED:
                    showAdThenFinish();
                    break;
            }
        });
        loadInterstitialAd();
    }

    public void onNextPositionButtonClicked(View view) {
        // The next-position button is made visible only in the SUCCESS and FAILURE states.
        viewModel.nextPosition();
    }

    public void onSwapButtonClicked(View view) {
        // Flips only the board view; the view model and the position are unchanged.
        chessBoard.flipBoard();
    }
}
