package com.galdazo.openingmanager.CreateOpening;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.galdazo.openingmanager.CustomViews.ChessBoardViewNew;
import com.galdazo.openingmanager.CustomViews.EngineEvaluationGraph;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.board.ChessCoordinate;
import com.galdazo.openingmanager.engine.Analysis;
import com.galdazo.openingmanager.engine.EngineLine;
import com.galdazo.openingmanager.explorer.ExplorerResult;
import com.galdazo.openingmanager.lichess.model.Opening;
import com.galdazo.openingmanager.editor.ChessMove;
import com.galdazo.openingmanager.editor.MoveNode;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Screen for building an opening repertoire. It forwards board, list and button events to
 * OpeningPresenter and redraws itself from the presenter's callbacks.
 */
public class CreateOpeningActivity extends AppCompatActivity implements ChessBoardViewNew.ChessBoardViewObserver,
		CandidateAdapter.CandidateListener, OpeningView  {

	private LinearLayout rootLayout;
	private LinearLayout bottomSheetLayout;
	private OpeningPresenter presenter;
	private Parcelable[] movesExtra;

	private RecyclerView candidatesList;
	private CandidateAdapter candidateMovesAdapter;
	private ItemTouchHelper candidateItemTouchHelper;
	private MoveTouchCallback candidateSwipeCallback;

	private RecyclerView bookMovesList;
	private PositionMovesAdapter openingMovesAdapter;

	private EditText commentField;
	private ChessBoardViewNew chessBoardView;
	private ImageButton addMovesButton;

	private int selectedMoveIndex = -1;
	private boolean canShowTranspositions = true;

	private void showTutorial(View boardView, View addingMovesButton, View infoView) {

		MaterialShowcaseView.Builder boardTooltipBuilder = new MaterialShowcaseView.Builder(this);
		boardTooltipBuilder.setTarget(boardView);
		boardTooltipBuilder.setContentText("Make moves to add them to your repertoire.");
		boardTooltipBuilder.setDismissOnTouch(true);
		MaterialShowcaseView boardTooltip = boardTooltipBuilder.build();

		MaterialShowcaseView.Builder addingMovesTooltipBuilder = new MaterialShowcaseView.Builder(this);
		addingMovesTooltipBuilder.setTarget(addingMovesButton);
		addingMovesTooltipBuilder.setContentText("Tap this button if you want to make moves without adding them.");
		addingMovesTooltipBuilder.setDismissOnTouch(true);
		MaterialShowcaseView addingMovesTooltip = addingMovesTooltipBuilder.build();

		MaterialShowcaseView.Builder infoViewTooltipBuilder = new MaterialShowcaseView.Builder(this);
		infoViewTooltipBuilder.setTarget(infoView);
		infoViewTooltipBuilder.setContentText("Tap the bottom sheet to show engine analysis or to add a comment for a position.");
		infoViewTooltipBuilder.setDismissOnTouch(true);
		MaterialShowcaseView infoViewTooltip = infoViewTooltipBuilder.build();

		//set up the sequence of tutorial prompts
		ShowcaseConfig config = new ShowcaseConfig();
		config.setDelay(300);
		config.setShape(new RectangleShape(0,0));
		config.setMaskColor(Color.BLACK);


		MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "CreateOpeningActivity");
		sequence.setConfig(config);
		sequence.addSequenceItem(boardTooltip);
		sequence.addSequenceItem(addingMovesTooltip);
		sequence.addSequenceItem(infoViewTooltip);
		sequence.start();
	}

	/**
	 * Shows a dialog that lets the user add a transition to another opening in which the
	 * same position is reached.
	 * If only one opening is possible, a simpler dialog is shown.
	 * @param currentMove - The current move in the OpeningTree
	 * @param transpositions - The entries of other opening trees where the same position was reached
	 */
	private void showTranspositionDialog(final MoveNode currentMove,	ArrayList<OpeningEntry> transpositions) {
		AlertDialog dialog;
		int numberOfTranspositions = transpositions.size();

		if (numberOfTranspositions == 1) {
			final OpeningEntry entry = transpositions.get(0);

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			// The warning about losing candidate moves is appended only when the current position
			// already has candidate moves.
			String alertMessage = "The current position is also reached in " + entry.name + ". Do you want to" +
					" add a transition to " + entry.name + " here?"
					+ ((currentMove.getMoves().size() != 0)?
					"\nThe candidate moves you have saved for this position will be lost."
					: "");
			dialogBuilder.setTitle("You transposed to another opening!")
					.setMessage(alertMessage)
					.setCancelable(true)
					.setPositiveButton("TRANSPOSE", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The entry's opening id and move id are handed over unchanged as the
							// target of the transition.
							presenter.addTransition(currentMove, entry.id, entry.moveId);
							dialog.cancel();
						}
					})
					.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			dialog = dialogBuilder.create();

		} else {

			// Inflated without a parent because the dialog hosts it through setView.
			LinearLayout optionsLayout = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.transition_options_recyclerview, null, false);
			RecyclerView optionsList = optionsLayout.findViewById(R.id.transpositionOptions);
			optionsList.setLayoutManager(new LinearLayoutManager(this));

			//Option Listener and Adapter for the options recyclerview
			TranspositionChoiceListener choiceListener = new TranspositionChoiceListener(currentMove);
			optionsList.setAdapter(new TransitionOptionsAdapter(transpositions, choiceListener));

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			String alertMessage = "The current position is also reached in the openings listed below."
					+ " Tap an opening to add a transition to it here."
					+ ((currentMove.getMoves().size() != 0)?
					"\nThe candidate moves you have saved for this position will be lost."
					: "");
			dialogBuilder.setTitle("You transposed to other openings!")
					.setMessage(alertMessage)
					.setView(optionsLayout)
					.setCancelable(true)
					.setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = dialogBuilder.create();
			// The listener gets the dialog only after create(), so tapping an option can close it.
			// onOptionClick checks for null in case a click arrives before this line.
			choiceListener.dialog = dialog;
		}

		dialog.show();
	}

	/**
	 * Puts a delay between multiple moves for drawing.
	 * @param index - The index moves (from extras) that will be made
	 */
	private void replayMoves(final int index) {

		// Each replayed move waits 1000 ms, and the next is scheduled only after the previous one
		// runs. Three moves finish about 3 s after the first call.
		new Handler().postDelayed(() -> {

			// The index stays in range because the replay starts at 0 only for a non-empty array
			// and the recursion stops at the last element.
			ChessMove move = (ChessMove) movesExtra[index];

			//only add the move if it could be made on the board
			if(chessBoardView.makeMove(move)) {
				onMoveMade(move.getFrom(), move.getTo(), move.getPromotion());
            }

			if(index < (movesExtra.length - 1)) {
				replayMoves(index + 1);
            } else {
			    // Re-enables the transposition snackbar, which showTranspositions suppresses while a replay
			    // is running.
			    canShowTranspositions = true;
            }

		}, 1000);
	}

	/**
	 * Swiping a candidate asks for confirmation before the presenter is told about the removal.
	 */
	private void confirmDeleteMove(int index) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Do you really want to delete this move?")
				.setMessage("Deleting this move will also delete ALL follow-up moves, unless they are" +
						" referenced by another variation.")
				.setCancelable(true)
				.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// cancel() also fires the OnCancelListener below, so the list is refreshed
						// after Delete as well.
						dialog.cancel();
						presenter.deleteMove(index);
					}
				})
				.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Redraws the rows so a swiped-away row shows again. Together with the
						// OnCancelListener this refresh runs twice after Cancel.
						candidateMovesAdapter.notifyDataSetChanged();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						candidateMovesAdapter.notifyDataSetChanged();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Adds a listener to the shared element enter transition of this activity.
	 * The Listener clears the cache of the chess board when the transition ends.
	 */
	private void attachTransitionListener() {
		getWindow().getSharedElementEnterTransition().addListener(new android.transition.Transition.TransitionListener() {
			@Override
			public void onTransitionStart(android.transition.Transition transition) {

			}

			@Override
			public void onTransitionEnd(android.transition.Transition transition) {
				// The board cache is cleared once the shared-element enter animation has finished.
				chessBoardView.clearCache();
			}

			@Override
			public void onTransitionCancel(android.transition.Transition transition) {

			}

			@Override
			public void onTransitionPause(android.transition.Transition transition) {

			}

			@Override
			public void onTransitionResume(android.transition.Transition transition) {

			}
		});
	}

	/**
	 * Wires the bottom sheet and its three pane buttons. After any button tap exactly one of the
	 * engine, comment and database panes is visible.
	 */
	private void setupEngineAndDbToggles() {

		//set up toggles
		final RelativeLayout engineLayout = findViewById(R.id.engineViewContainer);
		final RelativeLayout databaseLayout = findViewById(R.id.openingDbViewContainer);
		final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheetLayout);

		final ImageButton engineButton =	findViewById(R.id.showEngineButton);
		final ImageButton dbButton = 		findViewById(R.id.showDbButton);
		final ImageButton commentButton = findViewById(R.id.showCommentButton);

		// A tap on the sheet itself only ever collapses it, and only from STATE_EXPANDED.
		bottomSheetLayout.setOnClickListener((View) -> {
			if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
				behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
			}
		});

		// A collapsed sheet is expanded. An expanded sheet collapses only when this button's own
		// pane is already showing, so tapping another button while expanded just switches panes.
		engineButton.setOnClickListener((View) -> {
			//expand the bottom sheet if it's collapsed
			if (behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
				behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

			//otherwise collapse if the engine layout is shown
			} else if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED &&
					   engineLayout.getVisibility() == VISIBLE) {

				behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
			}
			//this code is always executed
			commentField.setVisibility(GONE);
			databaseLayout.setVisibility(GONE);
			engineLayout.setVisibility(VISIBLE);
		});

		commentButton.setOnClickListener((View) -> {

			if (behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
				behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			} else if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED &&
					   commentField.getVisibility() == VISIBLE)
			{
				behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
			}

			engineLayout.setVisibility(GONE);
			databaseLayout.setVisibility(GONE);
			commentField.setVisibility(VISIBLE);
		});

		dbButton.setOnClickListener((View) -> {

			if (behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
				behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			} else if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED &&
					   databaseLayout.getVisibility() == VISIBLE)
            {
				behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
			}

			engineLayout.setVisibility(GONE);
			commentField.setVisibility(GONE);
			databaseLayout.setVisibility(VISIBLE);
		});
	}

	private void showHelpDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Build your Opening")
				.setMessage("Making a move on the board will add it to your repertoire.\n" +
						"To delete a move, swipe it off the candidate move list on the bottom right.\n" +
						"To change the priority of a move, drag and drop it in the candidate move list.\n")
				.setCancelable(true)
				.setNegativeButton("Got it!", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	//LIFECYCLE

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_opening);

		Intent intent = getIntent();
		// -1 marks a missing "Opening" extra.
		long openingId = intent.getLongExtra("Opening", -1);
		if(openingId == -1) {
			finish();
		}

		// May be null or empty; showPosition replays moves only when there is at least one.
		movesExtra = intent.getParcelableArrayExtra("Moves");

		//find layout and view elements
		rootLayout = findViewById(R.id.root);
		commentField = findViewById(R.id.positionComment);

		bottomSheetLayout = findViewById(R.id.bottomSheet);
		setupEngineAndDbToggles();

		candidatesList = findViewById(R.id.candidates_list);
		bookMovesList = findViewById(R.id.bookMoveRecyclerView);
		chessBoardView = findViewById(R.id.chess_board_view);

		addMovesButton = findViewById(R.id.enable_or_disable_adding_moves);


		candidateMovesAdapter = new CandidateAdapter(this);
		candidatesList.setAdapter(candidateMovesAdapter);
		candidatesList.setLayoutManager(new LinearLayoutManager(this));

		openingMovesAdapter = new PositionMovesAdapter(null);
		bookMovesList.setAdapter(openingMovesAdapter);
		bookMovesList.setLayoutManager(new LinearLayoutManager(this));

		candidateSwipeCallback = new MoveTouchCallback(
				candidateMovesAdapter);
		candidateItemTouchHelper = new ItemTouchHelper(candidateSwipeCallback);
		candidateItemTouchHelper.attachToRecyclerView(candidatesList);
		candidateMovesAdapter.setTouchHelper(candidateItemTouchHelper);

		attachTransitionListener();

		//create the presenter for the opening and attach this view to it
		presenter = new OpeningPresenter(openingId);
		presenter.attachView(this);


		/*       Engine and Database Stuff        */

		//set up the OnCheckedChangeListeners for those switches
		LinearLayout engineStartLayout = findViewById(R.id.engineStartLayout);
		Switch engineOnSwitch = findViewById(R.id.engineOnSwitch);
		// This switch only starts the engine. Unchecking it does nothing here.
		engineOnSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				presenter.startEngine();
			}
		});

		LinearLayout engineView = findViewById(R.id.engineView);
		Switch engineOffSwitch = findViewById(R.id.engineOffSwitch);
		// This switch only stops the engine. Checking it, including the setChecked(true) in
		// updateEngineView, starts nothing.
		engineOffSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(!isChecked)
				presenter.stop();
		});

		ProgressBar spinner = findViewById(R.id.spinner);
		TextView errorMessage = findViewById(R.id.errorMessage);
		//observe the engine state so we can adjust the UI according to it
		presenter.getEngine().getState().observe(this, engineState -> {
			if(engineState == null) {
				return;
			}

			switch (engineState) {
				case STARTED:
					engineStartLayout.setVisibility(GONE);
					errorMessage.setVisibility(GONE);
					engineView.setVisibility(GONE);
					spinner.setVisibility(VISIBLE);
					break;

				case SHUT_DOWN:
					engineStartLayout.setVisibility(VISIBLE);
					// Resets the start switch so the next check fires the listener and starts the
					// engine again.
					engineOnSwitch.setChecked(false);

					errorMessage.setVisibility(GONE);
					engineView.setVisibility(GONE);
					spinner.setVisibility(GONE);

					// Clears engine arrows so moves from a stopped or failed engine are not left
					// on the board.
					chessBoardView.setEngineMoves(new ArrayList<>());
					break;

				case ERROR:
					engineStartLayout.setVisibility(GONE);
					engineView.setVisibility(GONE);
					spinner.setVisibility(GONE);

					errorMessage.setVisibility(VISIBLE);

					chessBoardView.setEngineMoves(new ArrayList<>());
					break;

			}
		});

		EngineEvaluationGraph evaluationGraph = findViewById(R.id.evaluationGraph);
		TextView depthView = findViewById(R.id.depthView);
		TextView[] engineLines = {(TextView) findViewById(R.id.line1),
				(TextView) findViewById(R.id.line2),(TextView) findViewById(R.id.line3),
				(TextView) findViewById(R.id.line4)
		};

		presenter.getEngine().getAnalysis().observe(this,
				new EngineAnalysisObserver(this,
						engineStartLayout, spinner, errorMessage, engineView, engineOffSwitch,
						evaluationGraph, depthView, engineLines));

		//get views necessary for the opening explorer
		ViewGroup openingDatabaseView = findViewById(R.id.openingDbView);
		TextView openingEcoName = findViewById(R.id.openingEcoName);
		TextView errorMessage_lichess = findViewById(R.id.dbErrorMessage);


		//observe the lichess openings in the opening explorer
		presenter.getLiveData().observe(this, explorerResult -> {
			if(explorerResult == null) {
				return;
			}

			/*
			Show nothing or an appropriate error message based on the status the retrieved data has.
			Note that an empty list of moves from the server will also be an error.
			 */
			if (explorerResult.status != ExplorerResult.Status.SUCCESS ||
				explorerResult.response.getMoves() == null ||
				explorerResult.response.getMoves().isEmpty())
			{
				openingDatabaseView.setVisibility(GONE);
				errorMessage_lichess.setVisibility(VISIBLE);

				String errorText;
				// SUCCESS reaching this branch means the move list was null or empty.
				if (explorerResult.status == ExplorerResult.Status.SUCCESS) {
					errorText = "Found no games with this position.";
				} else if (explorerResult.status == ExplorerResult.Status.CONNECTION_ISSUE) {
					errorText = "Something went wrong. Please check your internet connection.";
				} else {
					errorText = "Something went wrong.";
				}
				errorMessage_lichess.setText(errorText);


			} else {
				openingDatabaseView.setVisibility(VISIBLE);
				errorMessage_lichess.setVisibility(GONE);
				openingMovesAdapter.setMoves(explorerResult.response);

				Opening opening = explorerResult.response.getOpening();
				// The heading needs both name and ECO code, e.g. "Sicilian Defense (B20)";
				// otherwise it is hidden.
				if (opening == null || opening.getEco() == null || opening.getName() == null) {
					openingEcoName.setVisibility(GONE);

				} else {
					openingEcoName.setVisibility(VISIBLE);
					openingEcoName.setText(opening.getName() + " (" + opening.getEco() + ")");
				}

			}

		});

		//show a tutorial for the UI
		showTutorial(chessBoardView, addMovesButton, bottomSheetLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_create_opening, menu);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		presenter.detachView();
	}

	@Override
	public void onBackPressed() {

		// Back first collapses an expanded sheet and only leaves the screen when the sheet is not
		// expanded.
		BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheetLayout);
		if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The comment is stored before the engine stops and the sheet collapses, so text typed so
		// far is kept.
		presenter.setComment(commentField.getText().toString());
		presenter.stop();

		// Removes engine arrows from the board.
		chessBoardView.setEngineMoves(null);

		if(bottomSheetLayout != null) {

			BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheetLayout);
			behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//this is equivalent to the 'up button' that returns to the parent
		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == R.id.help){
			showHelpDialog();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	//OnClick methods

	public void onNextButtonClicked(View v) {
		// The typed comment is saved before navigating, because showNode overwrites the comment
		// field with the next position's comment.
		presenter.setComment(commentField.getText().toString());
		presenter.stepForward();
	}

	public void onLastButtonClicked(View v) {
		presenter.setComment(commentField.getText().toString());
		presenter.stepBack();
	}

	public void onSwapButtonClicked(View v) {
		chessBoardView.flipBoard();
	}

	public void onEnableOrDisableAddingMovesButtonClick(View view) {
		presenter.toggleAddingMoves();
	}

	//CALLBACKS FROM VIEWS AND PRESENTER

	/**
	 * Callback from the chessboard.
	 * @param origin - origin of the move made on the board
	 * @param target - target coordinate of the move made on the board
	 * @param promotion - If the move made was a pawn promotion this characters is the promotion
	 */
	@Override
	public void onMoveMade(ChessCoordinate origin, ChessCoordinate target, char promotion) {
		// The comment is saved first so it stays with the position the move is made from, not the
		// one it leads to.
		presenter.setComment(commentField.getText().toString());
		presenter.addMove(origin, target, promotion);
	}

	/**
	 * Callback from the presenter.
	 * Passes the main board position move and the extracted ChessBoard to the view so it can
	 * redraw the current board.
	 * @param move - The current position of the opening
	 */
	@Override
	public void showPosition(final MoveNode move, final ChessBoard argBoard,
							 final boolean playerWhite) {

		//change the title of the activity
		setTitle(presenter.getOpeningName());

		//set up the chessboard
			chessBoardView.setOrientation(playerWhite);
			//observe the board for the moves made by the user
			chessBoardView.setBoard(argBoard);
			// The board is reconfigured in full on each call, and any previous selection and
			// targets are cleared.
			chessBoardView.setChessBoardViewObserver(this);
			chessBoardView.clearTargets();
			chessBoardView.clearSelection();

		//update the chessboard and lists with up-to-date values
			chessBoardView.setCandMoves(move.getMoves());
			commentField.setText(move.getLabel());
			candidateMovesAdapter.setMoves(move.getMoveNotations());
			// The candidate list was just replaced, so an old selected index would point into the
			// previous list.
			selectedMoveIndex = -1;

		//show the user that moves are currently being added
		addMovesButton.setImageDrawable(getResources().getDrawable(R.drawable.adding_moves_enabled));


		//replay the moves passed with the intent
		if (movesExtra != null && movesExtra.length != 0) {
			canShowTranspositions = false;
			replayMoves(0);
		}

	}

	/**
	 * Callback from the presenter.
	 * Makes or takes back the given move on the board and shows the given position.
	 * @param node - The position to show.
	 */
	@Override
	public void showStep(MoveNode node, ChessMove firstMove,	boolean redraw) {

		// redraw true takes the move back on the board; false plays it forward.
		if(redraw)
			chessBoardView.takeBack(firstMove);
		else
			chessBoardView.makeMove(firstMove);

		showNode(node);
	}

	//Shows the candidate moves and the comment of the given position.
	@Override
	public void showNode(MoveNode move) {
		chessBoardView.setCandMoves(move.getMoves());
		commentField.setText(move.getLabel());
		candidateMovesAdapter.setMoves(move.getMoveNotations());
		// Resets selection for the same reason as in showPosition.
		selectedMoveIndex = -1;

		setTitle(presenter.getOpeningName());
	}

	@Override
	public void showTranspositions(MoveNode move,
									   ArrayList<OpeningEntry> candidateTransitions) {
		// Transposition offers are dropped while moves from the intent are being replayed.
		if(!canShowTranspositions) {
			return;
		}

		Snackbar snackbar = Snackbar.make(rootLayout,
				"You transposed to another opening!",
				Snackbar.LENGTH_LONG);
		snackbar.setAction("SHOW ACTIONS", (view) -> {
			showTranspositionDialog(move, candidateTransitions);
		});
		snackbar.show();
	}

	@Override
	public void setAddingMovesEnabled(boolean enabled) {

		addMovesButton.setImageDrawable(getResources().getDrawable(
				(enabled)? R.drawable.adding_moves_enabled : R.drawable.adding_moves_disabled));

	}

	/**
	 * Callback from the candidate move list.
	 * Highlights the currently selected candidate move on the chessBoardView.
	 *
	 * @param position the index of the selected candidate move
	 */
	@Override
	public void onItemClick(int position) {
		// Tapping the selected candidate again clears the selection: index 2 followed by 2 gives
		// -1.
		selectedMoveIndex = (selectedMoveIndex == position) ? -1 : position;
		chessBoardView.setSelectedCandMoveIndex(selectedMoveIndex);

	}

	/**
	 * Callback from the candidate move list.
	 * Asks the user to confirm the deletion of the item.
	 *
	 * @param position the index of the selected candidate move
	 */
	@Override
	public void onRemove(int position) {

		confirmDeleteMove(position);
	}

	/**
	 * Callback from the candidate move list.
	 * Passes the reordering of a candidate move to the presenter.
	 *
	 * @param movedFrom - position of the moved item before being moved
	 * @param movedTo -  The current target drop position
	 */
	@Override
	public void onMove(int movedFrom, int movedTo) {
		presenter.reorder(movedFrom, movedTo);
	}

	/**
	 * Fills the engine pane from one analysis result. Results without a first line are ignored, so
	 * the pane keeps its previous state.
	 */
	public void updateEngineView(LinearLayout engineStartLayout, ProgressBar spinner,
								 TextView errorMessage, LinearLayout engineView,
								 Switch engineSwitch,
								 EngineEvaluationGraph graph, TextView depthView,
								 TextView[] engineLines, Analysis result) {

		if(result == null || result.lines == null || result.lines[0] == null) {
			return;
		}

		engineStartLayout.setVisibility(GONE);
		spinner.setVisibility(GONE);
		errorMessage.setVisibility(GONE);
		engineView.setVisibility(VISIBLE);
		// Keeps the off-switch checked while analysis arrives; its listener reacts only to
		// unchecking.
		engineSwitch.setChecked(true);

		EngineLine bestLine = result.lines[0];
		if(bestLine.isMate()) {
			// A mate line is drawn at a fixed 100 or -100 for the side that mates (the side to move
			// when the engine's mate score is positive), instead of a numeric evaluation.
			graph.animateEvaluation((presenter.isWhiteToMove() == bestLine.score > 0) ? 100 : -100, 500);
		} else {
			graph.animateEvaluation(bestLine.getPawnScore(presenter.isWhiteToMove()), 500);
		}
		depthView.setText("Depth: " + bestLine.depth);

		int lineNumber = 0;
		List<ChessMove> bestMoves = new LinkedList<>();

		// Lines map to text views by slot. With lines [A, null, C], A is shown as "1." in
		// engineLines[0], slot 2 is emptied, and C is shown as "3." in engineLines[2].
		for(EngineLine line : result.lines) {

			//a missing line still takes up a line number
			if (line == null) {
				engineLines[lineNumber++].setText("");
				continue;
			}

			// Only the best moves of the first two slots go to the board. A null second slot means
			// only one arrow is drawn.
			if(lineNumber < 2) {
				bestMoves.add(line.move);
			}

			StringBuilder lineSB = new StringBuilder(++lineNumber + ". ");
			// At most the first 8 moves of each line are listed.
			for(int i = 0; i < Math.min(8, line.moves.size()); i++) {
				lineSB.append(line.moves.get(i)).append(' ');
			}

			String moves = lineSB.toString();
			// Evaluations are rounded to two decimals: 0.347 becomes 34.7, rounds to 35 and is
			// shown as 0.35.
			String evaluation = (line.isMate())
					? "Mate in " + Math.abs(line.score)
					: "(" + ((double) Math.round(line.getPawnScore(presenter.isWhiteToMove()) * 100) / 100) + ")";

			engineLines[lineNumber - 1].setText(evaluation + "   " + moves);
		}
		// Replaces the arrows drawn by the previous analysis.
		chessBoardView.setEngineMoves(bestMoves);

	}

	/**
	 * Hands each analysis from the engine to updateEngineView together with the engine pane views
	 * it was built with.
	 */
	private static class EngineAnalysisObserver implements Observer<Analysis> {

		private final CreateOpeningActivity activity;
		private final LinearLayout engineStartLayout;
		private final ProgressBar spinner;
		private final TextView errorMessage;
		private final LinearLayout engineView;
		private final Switch engineSwitch;
		private final EngineEvaluationGraph graph;
		private final TextView depthView;
		private final TextView[] engineLines;

		EngineAnalysisObserver(CreateOpeningActivity activity, LinearLayout engineStartLayout,
							   ProgressBar spinner, TextView errorMessage, LinearLayout engineView,
							   Switch engineSwitch, EngineEvaluationGraph graph, TextView depthView,
							   TextView[] engineLines) {
			this.activity = activity;
			this.engineStartLayout = engineStartLayout;
			this.spinner = spinner;
			this.errorMessage = errorMessage;
			this.engineView = engineView;
			this.engineSwitch = engineSwitch;
			this.graph = graph;
			this.depthView = depthView;
			this.engineLines = engineLines;
		}

		@Override
		public void onChanged(Analysis analysis) {
			activity.updateEngineView(engineStartLayout, spinner, errorMessage, engineView,
					engineSwitch, graph, depthView, engineLines, analysis);
		}
	}

	//listener for the options of the transposition dialog
	private class TranspositionChoiceListener implements TransitionOptionsAdapter.OptionListener {

		AlertDialog dialog = null;
		private MoveNode move;


		public TranspositionChoiceListener(MoveNode move) {
			this.move = move;
		}

		@Override
		public void onOptionClick(OpeningEntry transitionOption) {
			//close the dialog if it was set
			if(dialog != null) {
				dialog.cancel();
			}
			presenter.addTransition(move, transitionOption.id, transitionOption.moveId);
		}
	};
}
