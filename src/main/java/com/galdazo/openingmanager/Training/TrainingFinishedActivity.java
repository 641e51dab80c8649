/*
 * Shows the results of a training session. It reads the OpeningStatistics passed under the
 * "TrainingProgress" extra, lists them through OpeningScoreAdapter and fires a confetti burst
 * across the top of the screen. The finish button simply closes the screen.
 */
package com.galdazo.openingmanager.Training;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdazo.openingmanager.R;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.ParticleSystem;

public class TrainingFinishedActivity extends AppCompatActivity {

    private RecyclerView resultsList;

    private void startKonfetti() {
        KonfettiView konfettiView = findViewById(R.id.viewKonfetti);
        // The emitter is posted from onCreate, so it starts once the view has its width, once each
        // time the activity is created.
        ParticleSystem emitterConfig = konfettiView.build();
        // Particles use three fixed colors and are sent in every direction from 0 to 359 degrees.
        emitterConfig.addColors(new int[]{0xffffff00, 0xff00ff00, 0xffff00ff});
        emitterConfig.setDirection(0d, 359d);
        emitterConfig.setSpeed(8f, 10f);
        emitterConfig.setFadeOutEnabled(true);
        // Each particle lives 2000 ms and fades out as it goes.
        emitterConfig.setTimeToLive(2000L);
        emitterConfig.addShapes(new nl.dionsegijn.konfetti.models.Shape[]{nl.dionsegijn.konfetti.models.Shape.RECT, nl.dionsegijn.konfetti.models.Shape.CIRCLE});
        emitterConfig.addSizes(new nl.dionsegijn.konfetti.models.Size[]{new nl.dionsegijn.konfetti.models.Size(12, 5f)});
        // The emitter is a line from x = -50 to width + 50 at y = -50, just above the top edge, so
        // confetti falls in across the full width.
        emitterConfig.setPosition(-50f, Float.valueOf(konfettiView.getWidth() + 50f), -50f, Float.valueOf(-50f));
        // Emits 300 particles per second for 800 ms.
        emitterConfig.streamFor(300, 800L);
    }

    public void onFinishClicked(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_finished);
        this.setTitle("Training Results");
        //Receive trainingProgress object from intent
        OpeningStatistics statistics = (OpeningStatistics) getIntent().getSerializableExtra("TrainingProgress");
        resultsList = findViewById(R.id.openings_recyclerview);
        resultsList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the statistics and the row layout used for each result.
        OpeningScoreAdapter openingScoreAdapter = new OpeningScoreAdapter(statistics, R.layout.training_result);
        resultsList.setAdapter(openingScoreAdapter);
        findViewById(R.id.viewKonfetti).post(this::startKonfetti);
    }
}
