/*
 * Shows one stored opening, with its board, name, last training time, score ratio, a graph of
 * training scores over time and a list of related openings. It also offers train, edit, rename and
 * delete actions. onCreate wires the views and observes the OpeningSnapshot LiveData. onStart asks
 * the view model to load the id taken from the intent, and each snapshot posted there redraws
 * every section in the single observer. The train and edit buttons and the rename item read the
 * current snapshot and return early while it is null. Tapping a related opening restarts this
 * activity for that opening.
 */
package com.galdazo.openingmanager.OpeningDetail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.galdazo.openingmanager.CreateOpening.CreateOpeningActivity;
import com.galdazo.openingmanager.CustomViews.ChessBoardViewNew;
import com.galdazo.openingmanager.CustomViews.CorrectIncorrectRatioGraph;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.Training.configureTraining.TrainingConfigActivity;
import com.galdazo.openingmanager.Training.OpeningRating;
import com.galdazo.openingmanager.board.ChessBoard;

import java.util.Date;
import java.util.List;

/**
 * Also serves as the click listener for the related-openings list, so TransposedAdapter reports
 * taps back here through onItemClicked.
 */
public class OpeningDetailActivity extends AppCompatActivity implements TransposedAdapter.TransposedListener {
    private OpeningSnapshot viewModel;
    /**
     * Taken from the "openingId" extra, and -1 when the extra is missing; it is passed to the view
     * model on every onStart.
     */
    private long openingId;
    private TransposedAdapter transposedAdapter;

    ////buttons
    private void openCreateOpening(View view) {
        // Like rename, this needs a loaded snapshot; before loading or after deletion the tap is
        // ignored.
        if (viewModel.getOpening().getValue() == null) {
            return;
        }
        Intent createOpeningActivity = new Intent(this, CreateOpeningActivity.class);
        // The edit screen receives the id under the key "Opening", not "openingId", so the two
        // screens use different extra names.
        createOpeningActivity.putExtra("Opening", viewModel.getOpening().getValue().openingId);
        // The board view is the shared element, named "chess", so the board animates into the edit
        // screen.
        startActivity(createOpeningActivity, androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this, findViewById(R.id.chess_board_view), "chess").toBundle());
    }

    private void openTraining(View view) {
        if (viewModel.getOpening().getValue() == null) {
            return;
        }
        Intent trainingConfigActivity = new Intent(this, TrainingConfigActivity.class);
        // The training config takes an array of ids; here it holds just this one opening.
        trainingConfigActivity.putExtra("openingIds", new long[]{viewModel.getOpening().getValue().openingId});
        startActivity(trainingConfigActivity);
        // This screen is finished, so it does not stay on the back stack behind the training
        // config screen.
        finish();
    }

    /////3dots
    private void showDeleteDialog() {
        // Unlike the buttons and rename, this dialog does not check for a loaded snapshot before
        // offering deletion.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete Opening")
                .setMessage("Do you really want to delete this opening? " +
                        "All positions, moves and training data will be lost unrecoverably.")
                .setCancelable(true)
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // deleteOpening also posts null to the LiveData, which the observer
                        // ignores, and the screen then closes.
                        viewModel.deleteOpening();
                        finish();
                    }
                });
        builder.show();
    }

    ////graph
    private void configureGraph(GraphView graph) {
        GridLabelRenderer graphRenderer = graph.getGridLabelRenderer();
        //set ranges
        graph.getViewport().setYAxisBoundsManual(true);
        // Scores are plotted on a fixed Y range of 0 to 1.
        graph.getViewport().setMinY(0);
        graph.getViewport().setMaxY(1);
        graph.getViewport().setXAxisBoundsManual(true);
        // These X bounds only hold until showTrainingGraph replaces them with timestamps once
        // there is data.
        graph.getViewport().setMinX(0);
        graph.getViewport().setMaxX(3);
        graph.getViewport().setScrollable(true);

        //x label
        graphRenderer.setLabelFormatter(new com.jjoe64.graphview.helper.DateAsXAxisLabelFormatter(this));
        graphRenderer.setNumHorizontalLabels(4);
        graphRenderer.setHumanRounding(false);
        graphRenderer.setHorizontalAxisTitle("Time");

        //color
        graphRenderer.setHorizontalAxisTitleColor(Color.WHITE);
        int gridColour = androidx.core.content.ContextCompat.getColor(this, R.color.light_gray);
        graphRenderer.setGridColor(gridColour);
        graphRenderer.setHorizontalLabelsColor(gridColour);
        graphRenderer.setVerticalLabelsColor(gridColour);

        graphRenderer.setPadding(48);

    }

    /**
     * Plots one point per training result: x is the timestamp, y is the score. An empty list
     * returns right after setHorizontalLabelsVisible(false), with no series added.
     */
    private void showTrainingGraph(GraphView graph, List<OpeningRating> trainingProgress) {
        GridLabelRenderer graphRenderer = graph.getGridLabelRenderer();
        if (trainingProgress.isEmpty()) {
            graphRenderer.setHorizontalLabelsVisible(false);
            return;
        }
        graphRenderer.setHorizontalLabelsVisible(true);
        // Every snapshot redraw calls this method, so old series are cleared to stop lines from
        // stacking.
        graph.removeAllSeries();
        com.jjoe64.graphview.series.DataPoint[] values = new com.jjoe64.graphview.series.DataPoint[trainingProgress.size()];

        for (int i = 0; i < trainingProgress.size(); i++) {
            // Each timestamp is treated as milliseconds since the epoch, so the x value is the
            // Date's time.
            values[i] = new com.jjoe64.graphview.series.DataPoint(new Date(trainingProgress.get(i).timestamp), trainingProgress.get(i).score);
        }
        com.jjoe64.graphview.series.LineGraphSeries<com.jjoe64.graphview.series.DataPoint> series = new com.jjoe64.graphview.series.LineGraphSeries<>(values);
        // The visible window covers at most the last 15 entries in list order. With 20 results,
        // minX is the timestamp at index 5 and maxX the one at index 19. With 3 results, the
        // window spans index 0 to index 2.
        int cappedSize = Math.min(trainingProgress.size(), 15);
        graph.getViewport().setMinX((new Date(trainingProgress.get(trainingProgress.size() - cappedSize).timestamp).getTime()));
        graph.getViewport().setMaxX((new Date(trainingProgress.get(trainingProgress.size() - 1).timestamp).getTime()));
        graph.getViewport().setXAxisBoundsManual(true);
        graph.addSeries(series);
    }

    ////related openings
    @Override
    public void onItemClicked(OpeningSnapshot.OpeningSnapshotData.RelatedOpening relatedOpening) {
        // Opens a fresh detail screen for the tapped opening and finishes this one, so going back
        // does not return to the previous opening.
        Intent detailIntent = new Intent(this, OpeningDetailActivity.class);
        detailIntent.putExtra("openingId", relatedOpening.openingId);
        startActivity(detailIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opening_detail);

        //reference ui elements
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // -1 is the default when the extra is absent, and in that case the activity finishes.
        openingId = getIntent().getLongExtra("openingId", -1);
        if (openingId == -1) {
            finish();
        }

        final ChessBoardViewNew chessBoard = findViewById(R.id.chess_board_view);
        final TextView lastTrained = findViewById(R.id.last_trained);
        final TextView scoreTitle = findViewById(R.id.scoreTitle);
        final CorrectIncorrectRatioGraph correctIncorrectRatioGraph = findViewById(R.id.graph);
        final TextView score = findViewById(R.id.score);
        final TextView transposedToHeading = findViewById(R.id.transposedToTextView);
        final RecyclerView transposedToList = findViewById(R.id.transposedToRecyclerView);
        transposedToList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with an empty list and is filled by setItems from the observer.
        transposedAdapter = new TransposedAdapter(this);
        transposedToList.setAdapter(transposedAdapter);

        final GraphView graph = findViewById(R.id.graphView);
        configureGraph(graph);

        //viewmodel
        viewModel = ViewModelProviders.of(this).get(OpeningSnapshot.class);
        viewModel.getOpening().observe(this, opening -> {
            // A null value appears before the first load and after deletion, and nothing is
            // redrawn for it.
            if (opening == null) {
                return;
            }
            showTrainingGraph(graph, opening.points);
            toolbar.setTitle(opening.name);
            // The stored position is a FEN string, decoded into a board model for the view.
            chessBoard.setBoard(ChessBoard.decode(opening.fen));
            chessBoard.setOrientation(opening.orientation);
            // A null lastTrained means there are no results yet. Otherwise it is shown as a
            // relative span such as "5 minutes ago".
            lastTrained.setText(opening.lastTrained == null ? "No training results yet." :
                    "Last trained: " + DateUtils.getRelativeTimeSpanString(opening.lastTrained));
            // A null ratio hides the score title, the percentage and the ratio bar together.
            if (opening.ratio == null) {
                scoreTitle.setVisibility(View.GONE);
                score.setVisibility(View.GONE);
                correctIncorrectRatioGraph.setVisibility(View.GONE);
            } else {
                scoreTitle.setVisibility(View.VISIBLE);
                score.setVisibility(View.VISIBLE);
                correctIncorrectRatioGraph.setVisibility(View.VISIBLE);
                // A ratio of 0.734 gives Math.round(73.4) = 73, shown as "73%".
                score.setText(Math.round(opening.ratio * 100) + "%");
                correctIncorrectRatioGraph.setRatio(opening.ratio);
            }
            // An empty list hides the heading and the list. Otherwise the adapter's list is
            // replaced and redrawn.
            if (opening.transposedTo.isEmpty()) {
                transposedToHeading.setVisibility(View.GONE);
                transposedToList.setVisibility(View.GONE);
            } else {
                transposedToHeading.setVisibility(View.VISIBLE);
                transposedToList.setVisibility(View.VISIBLE);
                transposedAdapter.setItems(opening.transposedTo);
            }
        });


        FloatingActionButton trainButton = findViewById(R.id.train_button);
        trainButton.setOnClickListener(view -> openTraining(view));
        FloatingActionButton createButton = findViewById(R.id.create_button);
        createButton.setOnClickListener(view -> openCreateOpening(view));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_openings, menu);
        // The up arrow is enabled here, and onOptionsItemSelected handles it by finishing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            case R.id.rename_opening: {
                if (viewModel.getOpening().getValue() == null) {
                    // Returning false leaves the rename item unhandled while no snapshot is
                    // loaded.
                    return false;
                }
                final EditText editText = new EditText(this);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Rename Opening")
                        .setView(editText)
                        .setMessage("Give your opening a new name:")
                        .setCancelable(true)
                        .setPositiveButton("Save", (dialog, id) -> {
                            // renameOpening writes through OpeningDao and posts nothing itself, so
                            // the title changes only when a newer snapshot is posted.
                            viewModel.renameOpening(editText.getText().toString());
                            dialog.cancel();
                        })
                        .setNegativeButton("Cancel", (dialog, id) -> {
                            dialog.cancel();
                        }).show();

                return true;
            }
            case R.id.delete_opening: {
                showDeleteDialog();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading again on every start refreshes the screen when the user returns, for example
        // from the edit screen.
        viewModel.loadOpening(openingId);
    }

}
