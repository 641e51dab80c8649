/*
 * Lets the user set up a training session: which openings to train (shown split into white and
 * black lists), one of three traversal orders, infinity mode and transpositions. Settings are
 * restored from the activity's private preferences on creation and written back when training
 * starts. The selected ids come from the launching intent or from SelectOpeningActivity's result
 * and are held in TrainingConfigViewModel, whose LiveData lists fill the two adapters. Starting
 * builds a TrainingConfig, passes it to TrainingActivity as a serializable extra and closes this
 * screen.
 */
package com.galdazo.openingmanager.Training.configureTraining;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.Training.TrainingActivity;
import com.galdazo.openingmanager.Training.TrainingConfig;
import com.galdazo.openingmanager.Training.selectOpenings.SelectOpeningActivity;

/**
 * Trainer configures the training session.
 */
public class TrainingConfigActivity extends AppCompatActivity {
    private Switch infinityModeSwitch;
    private Switch includeTranspositionsSwitch;
    private RecyclerView whiteRecycler;
    private OpeningListAdapter whiteAdapter;
    private RecyclerView blackRecycler;
    private OpeningListAdapter blackAdapter;
    private TextView sequentialView;
    private TextView randomView;
    private TextView weakestFirstView;
    private Button editButton;
    private TrainingConfigViewModel viewModel;
    private SharedPreferences preferences;

    private void updateEditButtonText() {
        // The counts come from the adapters, so the label matches the lists actually shown: "Add"
        // while both are empty, "Edit" once either has an entry.
        editButton.setText((blackAdapter.getItemCount() + whiteAdapter.getItemCount() > 0) ? "Edit" : "Add");
    }

    private void restoreSettings() {
        boolean infinityMode = preferences.getBoolean("infinityMode", false);
        boolean includeTranspositions = preferences.getBoolean("includeTranspositions", true);
        // The saved int is an enum ordinal, so reordering TraversalType changes which order a
        // stored value restores; with no stored value, SEQUENTIAL is used.
        TrainingConfig.TraversalType traversalType = TrainingConfig.TraversalType.values()[preferences.getInt("traversalType", TrainingConfig.TraversalType.SEQUENTIAL.ordinal())];

        infinityModeSwitch.setChecked(infinityMode);
        includeTranspositionsSwitch.setChecked(includeTranspositions);
        // Only the restored view is activated; this runs after setupTraversalViews, when none of
        // the views is active yet.
        switch (traversalType) {
            case RANDOM:
                randomView.setActivated(true);
                break;
            case SEQUENTIAL:
                sequentialView.setActivated(true);
                break;
            case WEAKEST_FIRST:
                weakestFirstView.setActivated(true);
                break;
        }
    }

    private void setupTraversalViews() {
        sequentialView = findViewById(R.id.sequentialTextView);
        randomView = findViewById(R.id.randomTextView);
        weakestFirstView = findViewById(R.id.weakestfirstTextView);
        TextView[] traversalTypeViews = {sequentialView, randomView, weakestFirstView};

        for (TextView view : traversalTypeViews) {
            view.setOnClickListener(v -> {
                // Clicking the already active view does nothing, so a click can never clear the
                // choice and the three views act as a single-choice group.
                if (!view.isActivated()) {
                    view.setActivated(true);
                    for (TextView nonActiveView : traversalTypeViews) {
                        if (nonActiveView != view) {
                            nonActiveView.setActivated(false);
                        }
                    }
                }
            });
        }
    }

    public void showSelectOpeningsWarning() {
        Snackbar.make(findViewById(R.id.rootView), "Please select openings to train.", Snackbar.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result replaces the selection with the returned openingIds; a missing extra
        // reaches the view model as null and becomes an empty selection there.
        if (resultCode == RESULT_OK) {
            viewModel.setSelectedIds(data.getLongArrayExtra("openingIds"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_config);
        setTitle("New Training Session");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Button and switches.
        editButton = findViewById(R.id.editSelectedOpeningsButton);
        infinityModeSwitch = findViewById(R.id.infinityModeSwitch);
        includeTranspositionsSwitch = findViewById(R.id.includeTranspositionsSwitch);
        // Must run before restoreSettings, which activates one of the views looked up here.
        setupTraversalViews();

        // Setup white openings adapter.
        whiteRecycler = findViewById(R.id.white_openings_recyclerview);
        whiteRecycler.setLayoutManager(new LinearLayoutManager(this));
        whiteAdapter = new OpeningListAdapter(R.layout.white_openings_list_item);
        whiteRecycler.setAdapter(whiteAdapter);

        // Setup black openings adapter.
        blackRecycler = findViewById(R.id.black_openings_recyclerview);
        blackRecycler.setLayoutManager(new LinearLayoutManager(this));
        blackAdapter = new OpeningListAdapter(R.layout.black_openings_list_item);
        blackRecycler.setAdapter(blackAdapter);

        // Load ViewModel and preferences.
        viewModel = ViewModelProviders.of(this).get(TrainingConfigViewModel.class);
        // getPreferences returns a file private to this activity, so these settings are kept apart
        // from other screens.
        preferences = getPreferences(MODE_PRIVATE);

        // Needs the switches and the traversal views above to be looked up already.
        restoreSettings();

        // Fill list with selected openings.
        long[] selectedIds = getIntent().getLongArrayExtra("openingIds");
        // A launch without openingIds gives an empty selection; setSelectedIds loads the matching
        // openings right away.
        viewModel.setSelectedIds(selectedIds);

        // Set observers to adapters.
        viewModel.getBlackOpenings().observe(this, openings -> {
            blackAdapter.setOpenings(openings);
            updateEditButtonText();
        });
        viewModel.getWhiteOpenings().observe(this, openings -> {
            whiteAdapter.setOpenings(openings);
            updateEditButtonText();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    public void onSelectOpeningsClicked(View view) {
        Intent intent = new Intent(this, SelectOpeningActivity.class);
        intent.putExtra("openingIds", viewModel.getSelectedIds());
        // The chosen ids come back through onActivityResult.
        startActivityForResult(intent, 404);
    }

    public void onStartTrainingClicked(View view) {
        TrainingConfig trainingConfig = new TrainingConfig();

        // Warning if no openings selected.
        if (viewModel.getSelectedIds() == null || viewModel.getSelectedIds().length == 0) {
            showSelectOpeningsWarning();
            return;
        }
        // The view model's array is used directly; for the traversal order below, SEQUENTIAL is
        // the fallback when neither random nor weakest-first is active.
        trainingConfig.openingIds = viewModel.getSelectedIds();

        // Transfer traversal type
        if (randomView.isActivated())
            trainingConfig.traversalType = TrainingConfig.TraversalType.RANDOM;
        else if (weakestFirstView.isActivated())
            trainingConfig.traversalType = TrainingConfig.TraversalType.WEAKEST_FIRST;
        else
            trainingConfig.traversalType = TrainingConfig.TraversalType.SEQUENTIAL;

        // Set infinity mode.
        trainingConfig.infinityMode = infinityModeSwitch.isChecked();
        // Set include transpositions mode.
        trainingConfig.includeTranspositions = includeTranspositionsSwitch.isChecked();

        // Save training settings.
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("infinityMode", trainingConfig.infinityMode);
        edit.putBoolean("includeTranspositions", trainingConfig.includeTranspositions);
        edit.putInt("traversalType", trainingConfig.traversalType.ordinal());
        // apply writes in the background, so the activity can finish right after without waiting
        // for the write.
        edit.apply();

        // Start training.
        Intent intent = new Intent(this, TrainingActivity.class);
        intent.putExtra("trainingConfig", trainingConfig);
        startActivity(intent);
        // Finishing removes this screen, so leaving the training screen does not return here.
        finish();
    }
}
