/*
 * Lets the user build the starting position of a new opening by playing moves on a board, pick a
 * side and enter a name, then saves it and opens the opening editor. Moves made on the board view
 * arrive through onMoveMade and go to the view model's game. The previous and next buttons undo or
 * redo in that game and replay the returned move on the board view, which keeps the two in step.
 * onDone saves the game's current position, passes the new opening id to CreateOpeningActivity
 * under the "Opening" extra and closes this screen.
 */
package com.galdazo.openingmanager.NewOpening;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.galdazo.openingmanager.CreateOpening.CreateOpeningActivity;
import com.galdazo.openingmanager.CustomViews.ChessBoardViewNew;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.board.ChessCoordinate;
import com.galdazo.openingmanager.editor.ChessMove;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;

public class NewOpeningActivity extends AppCompatActivity implements ChessBoardViewNew.ChessBoardViewObserver {

    private NewOpeningViewModel viewModel;
    private TextView blackLabel;
    private TextView whiteLabel;
    private ChessBoardViewNew boardView;

    /**
     * The three showcases are chained in one sequence, so each appears only after the one before
     * it is dismissed by a touch, with the 300 ms delay from the shared config.
     */
    private void showIntroTutorial(View boardView, View choosePerspectiveRB, View openingName) {
        MaterialShowcaseView.Builder boardViewTutorialDialog = new MaterialShowcaseView.Builder(this);
        boardViewTutorialDialog.setTarget(boardView);
        boardViewTutorialDialog.setContentText("First, set up the initial position of your opening on the board.");
        boardViewTutorialDialog.setDismissOnTouch(true);
        MaterialShowcaseView boardViewTutorial = boardViewTutorialDialog.build();

        MaterialShowcaseView.Builder choosePerspectiveTutorialDialog = new MaterialShowcaseView.Builder(this);
        choosePerspectiveTutorialDialog.setTarget(choosePerspectiveRB);
        choosePerspectiveTutorialDialog.setContentText("Choose your side of the opening.");
        choosePerspectiveTutorialDialog.setDismissOnTouch(true);
        MaterialShowcaseView choosePerspectiveTutorial = choosePerspectiveTutorialDialog.build();

        MaterialShowcaseView.Builder openingNameTutorialDialog = new MaterialShowcaseView.Builder(this);
        openingNameTutorialDialog.setTarget(openingName);
        openingNameTutorialDialog.setContentText("Finally, enter a name for your opening.");
        openingNameTutorialDialog.setDismissOnTouch(true);
        MaterialShowcaseView openingNameTutorial = openingNameTutorialDialog.build();

        ShowcaseConfig tutorialConfiguration = new ShowcaseConfig();
        tutorialConfiguration.setDelay(300L);
        tutorialConfiguration.setShape(new RectangleShape(0,0));
        tutorialConfiguration.setMaskColor(ContextCompat.getColor(this, R.color.default_app_background));

        MaterialShowcaseSequence tutorialSequence = new MaterialShowcaseSequence(this, "");
        tutorialSequence.setConfig(tutorialConfiguration);
        tutorialSequence.addSequenceItem(boardViewTutorial);
        tutorialSequence.addSequenceItem(choosePerspectiveTutorial);
        tutorialSequence.addSequenceItem(openingNameTutorial);
        tutorialSequence.start();
    }

    private void enableHomeButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupSideToggle() {
        whiteLabel = findViewById(R.id.whiteView);
        blackLabel = findViewById(R.id.blackView);

        TextView[] labelViews = new TextView[] { whiteLabel, blackLabel };
        for (TextView label : labelViews) {
            label.setOnClickListener((View clicked) -> {
                // Tapping a label that is already active does nothing, so a label is turned off
                // only by activating the other one. Once white is preselected in onCreate, exactly
                // one side stays chosen, as in a radio group.
                if (!label.isActivated()) {
                    label.setActivated(true);
                    //Only one label may be activated, so all others get deactivated.
                    for (TextView otherLabel : labelViews) {
                        if (otherLabel != label) {
                            otherLabel.setActivated(false);
                        }
                    }
                }
            });
        }
    }

    private void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New Opening")
                .setMessage("Navigate to the initial position of your opening, pick your side and give it a name!")
                .setCancelable(true)
                .setNegativeButton("Got it!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onMoveMade(ChessCoordinate from, ChessCoordinate to, char promotionPiece) {
        // Records the move in the view model's game, which holds the position saveOpening later
        // encodes and which the previous and next buttons step through.
        viewModel.makeMove(from, to, promotionPiece);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_opening);
        boardView = findViewById(R.id.chess_board_view);
        // ViewModelProviders scopes the view model to this activity, so the game and its moves
        // survive configuration changes such as rotation.
        viewModel = ViewModelProviders.of(this).get(NewOpeningViewModel.class);
        setTitle("Create a new Opening!");

        boardView.setBoard(new ChessBoard());
        boardView.setChessBoardViewObserver(this);
        setupSideToggle();
        // This must run after setupSideToggle, which assigns whiteLabel, and it makes white the
        // default side.
        whiteLabel.setActivated(true);

        showIntroTutorial(boardView,
                findViewById(R.id.pickPerspectiveRadioGroup),
                findViewById(R.id.opening_name));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_opening, menu);
        enableHomeButton();
        return super.onCreateOptionsMenu(menu);
    }

    public void onDone(View view) {
        String openingName = ((EditText) findViewById(R.id.opening_name)).getText().toString();
        // The side comes from the label state and not from the board's flip state, so flipping the
        // board does not change the saved orientation.
        boolean orientationWhite = whiteLabel.isActivated();
        long openingId = viewModel.saveOpening(openingName, orientationWhite);

        Intent intent = new Intent(this, CreateOpeningActivity.class);
        intent.putExtra("Opening", openingId);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so backing out of the editor does not
        // return to an opening that is already saved.
        finish();
    }

    public void onLastButtonClicked(View view) {
        // A null result leaves the board view untouched. Otherwise the same move is taken back on
        // the view so that it matches the game.
        ChessMove move = viewModel.previousNode();
        if (move != null) {
            boardView.takeBack(move);
        }
    }

    public void onNextButtonClicked(View view) {
        ChessMove move = viewModel.nextNode();
        if (move != null) {
            boardView.makeMove(move);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.help:
                showHelpDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onSwapButtonClicked(View view) {
        // Only the view is flipped, and the game and the chosen side are unaffected.
        boardView.flipBoard();
    }
}
