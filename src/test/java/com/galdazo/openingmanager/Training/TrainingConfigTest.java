/*
 * Tests the training setup screen in one pass. Starting with no openings shows a snackbar and
 * starts nothing. With one opening passed in "openingIds", the test turns on infinity mode, turns
 * off transpositions and picks weakest-first. The drill intent must then carry a TrainingConfig
 * with those values. Because that opening has only a root position, the drill shows a no-positions
 * dialog and finishes. A fresh setup screen afterwards shows the settings chosen before the
 * earlier start.
 */
package com.galdazo.openingmanager.Training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Switch;

import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.TestHost;
import com.galdazo.openingmanager.Training.configureTraining.TrainingConfigActivity;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.database.OpeningDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TrainingConfigTest {

    @Test
    public void startWithoutOpeningsWarnsAStartedTrainingKeepsTheSwitchesAndOrder() {
        // No extras, so no openings are selected.
        TrainingConfigActivity empty = Robolectric.buildActivity(TrainingConfigActivity.class).setup().get();
        empty.onStartTrainingClicked(null);
        // The snackbar is added asynchronously, so its text view from the material library is
        // awaited before it is read.
        TestHost.await(() -> empty.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("Please select openings to train.", ((android.widget.TextView) empty.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertNull(shadowOf(empty).getNextStartedActivity());
        // The warning leaves the screen open.
        assertFalse(empty.isFinishing());

        long id = OpeningDao.insertOpening(AccountManager.getInstance().getCurrentAccount(), App.database, "Sicilian", false);
        // Only a root position and no moves, which is why the drill below finds nothing to train.
        OpeningDao.insertInitialPosition(App.database, id, OpeningDao.addPosition(id, null, ChessBoard.encode(new ChessBoard())), false);
        Intent withOpening = new Intent(App.appContext, TrainingConfigActivity.class).putExtra("openingIds", new long[]{id});
        TrainingConfigActivity first = Robolectric.buildActivity(TrainingConfigActivity.class, withOpening).setup().get();
        Switch infinity = first.findViewById(R.id.infinityModeSwitch);
        Switch transpositions = first.findViewById(R.id.includeTranspositionsSwitch);
        // The defaults are infinity mode off and transpositions on. The clicks below flip both.
        assertFalse(infinity.isChecked());
        assertTrue(transpositions.isChecked());
        infinity.performClick();
        transpositions.performClick();
        first.findViewById(R.id.weakestfirstTextView).performClick();
        first.onStartTrainingClicked(null);
        Intent drillIntent = shadowOf(first).getNextStartedActivity();
        // The drill receives its settings as a serialized TrainingConfig under "trainingConfig".
        TrainingConfig config = (TrainingConfig) drillIntent.getSerializableExtra("trainingConfig");
        assertEquals(TrainingConfig.TraversalType.WEAKEST_FIRST, config.traversalType);
        assertTrue(config.infinityMode);
        assertFalse(config.includeTranspositions);
        assertEquals(id, config.openingIds[0]);

        // The opening has no position to train: the drill says so and closes.
        TrainingActivity drill = Robolectric.buildActivity(TrainingActivity.class, drillIntent).setup().get();
        TestHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No positions to train in this opening!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.await(drill::isFinishing);

        TrainingConfigActivity again = Robolectric.buildActivity(TrainingConfigActivity.class).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.infinityModeSwitch)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.includeTranspositionsSwitch)).isChecked());
        // The traversal choice shows through isActivated: weakest-first is on and sequential is
        // off.
        assertTrue(again.findViewById(R.id.weakestfirstTextView).isActivated());
        assertFalse(again.findViewById(R.id.sequentialTextView).isActivated());
    }
}
