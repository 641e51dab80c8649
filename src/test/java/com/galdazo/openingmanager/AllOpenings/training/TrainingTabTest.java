/*
 * Tests the training tab of HomeActivity: the repertoire counts, the share trained within a month,
 * the average score and its graph, the pie numbers in TrainingViewModel, and the order of openings
 * the two train buttons pass on. store writes each opening with one root position. When a score is
 * given, it also sets the opening's last training and adds one Performance row dated daysAgo days
 * back.
 */
package com.galdazo.openingmanager.AllOpenings.training;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.galdazo.openingmanager.AllOpenings.HomeActivity;
import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.TestHost;
import com.galdazo.openingmanager.Training.configureTraining.TrainingConfigActivity;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.database.OpeningDao;
import com.jjoe64.graphview.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrainingTabTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /** Stores an opening with its root position and, when trained, its last training and performance row. */
    private static long store(String name, boolean white, Double score, long daysAgo) {
        long id = OpeningDao.insertOpening(AccountManager.getInstance().getCurrentAccount(), App.database, name, white);
        // Every opening gets one root position, so three openings give three positions before the
        // extra one added below.
        OpeningDao.insertInitialPosition(App.database, id, OpeningDao.addPosition(id, null, ChessBoard.encode(new ChessBoard())), false);
        if (score != null) {
            // The training time is now minus daysAgo days. The same time and score go to the
            // Opening row and to a new Performance row.
            long when = System.currentTimeMillis() - daysAgo * DAY;
            App.database.execSQL("UPDATE Opening SET LastTrained = ?, LastPerformance = ? WHERE _id = ?", new Object[]{when, score, id});
            App.database.execSQL("INSERT INTO Performance (Opening, TimeStamp, Score) VALUES (?, ?, ?)", new Object[]{id, when, score});
        }
        return id;
    }

    @Test
    public void tabShowsTheRepertoireCountsFreshnessScoresAndTrainsTheWeakest() {
        long fresh = store("Ruy Lopez", true, 0.8, 2);
        long untrained = store("Sicilian", false, null, 0);
        long stale = store("London", true, 0.4, 40);
        // An extra position for Ruy Lopez brings the total to 4.
        OpeningDao.addPosition(fresh, null, ChessBoard.encode(new ChessBoard()));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView counts = home.findViewById(R.id.positionOpeningCountView);
        TestHost.await(() -> counts.getText().length() > 0);
        assertEquals("Your repertoire contains 3 openings with 4 positions in total.", counts.getText().toString());
        // Only Ruy Lopez, trained 2 days ago, falls within the month; London at 40 days and the
        // untrained Sicilian do not, so 1 of 3 gives 33%.
        assertEquals("You trained 33% of your repertoire within the last month",
                ((TextView) home.findViewById(R.id.freshnessScore)).getText().toString());
        // The average covers trained openings only: (0.8 + 0.4) / 2 = 0.6, shown as 60%.
        assertEquals("Your average opening score is 60%", ((TextView) home.findViewById(R.id.averagePositionScore)).getText().toString());

        Fragment tab = null;
        // The tab's fragment is found by type, and its ViewModel holds the stats the pie is drawn
        // from.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) if (f instanceof TrainingFragment) tab = f;
        TrainingStats stats = ViewModelProviders.of(tab).get(TrainingViewModel.class).getStats().getValue();
        assertEquals(2, stats.trainedOpeningCount);    // the pie: trained against untrained
        assertEquals(1, stats.untrainedOpeningCount);

        GraphView graph = home.findViewById(R.id.graphView);
        // The graph is hidden until its expand button is pressed, and then it holds one series.
        assertEquals(View.GONE, graph.getVisibility());
        home.findViewById(R.id.avgPositionScoreExpandBtn).performClick();
        assertEquals(View.VISIBLE, graph.getVisibility());
        assertEquals(1, graph.getSeries().size());

        RecyclerView weakest = home.findViewById(R.id.weakestOpeningsRecyclerview);
        // The weakest list shows all three openings.
        assertEquals(3, weakest.getAdapter().getItemCount());
        home.findViewById(R.id.trainWeakestButton).performClick();
        Intent setup = shadowOf(home).getNextStartedActivity();
        assertEquals(TrainingConfigActivity.class.getName(), setup.getComponent().getClassName());
        // Both buttons pass the untrained opening first, then London, then Ruy Lopez. Here the
        // lowest score and the oldest training give the same order, so the test does not tell the
        // two orders apart.
        assertArrayEquals(new long[]{untrained, stale, fresh}, setup.getLongArrayExtra("openingIds"));
        home.findViewById(R.id.trainLeastRecentButton).performClick();
        assertArrayEquals(new long[]{untrained, stale, fresh}, shadowOf(home).getNextStartedActivity().getLongArrayExtra("openingIds"));
    }
}
