/*
 * Tests that a drill shows an interstitial ad at its end only while the pro product is not
 * purchased. The helper drillShowsAd runs a sequential drill over one stored position, plays e4,
 * moves past the last position, and reads the activity's private interstitialAd by reflection. An
 * ad that no longer reports loaded counts as shown. The test stores the e4 opening, lets ads load
 * through the test hook, waits for ad initialisation, and runs one drill. It then buys pro and
 * runs a second drill.
 */
package com.galdazo.openingmanager.Training;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.android.billingclient.api.BillingClient;
import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.TestHost;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.editor.ChessMove;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TrainingAdTest {

    /** Runs a one-position drill to its end; true when its loaded interstitial was shown. */
    private static boolean drillShowsAd(long openingId) throws Exception {
        TrainingConfig config = new TrainingConfig();
        config.openingIds = new long[]{openingId};
        config.traversalType = TrainingConfig.TraversalType.SEQUENTIAL;
        ActivityController<TrainingActivity> controller = Robolectric.buildActivity(TrainingActivity.class,
                new Intent(App.appContext, TrainingActivity.class).putExtra("trainingConfig", config)).setup();
        TrainingActivity drill = controller.get();
        // The title begins with "Position 1" only once the drill has loaded its positions.
        TestHost.await(() -> drill.getTitle().toString().startsWith("Position 1"));
        ChessMove e4 = ChessMove.fromAlgebraic("e2e4");
        // The move is passed straight to the drill's callback instead of being tapped on the
        // board.
        drill.onMoveMade(e4.getFrom(), e4.getTo(), 'x');
        TestHost.await(() -> true);
        // Only one position exists, so moving on ends the drill.
        drill.onNextPositionButtonClicked(null);
        TestHost.await(drill::isFinishing);
        java.lang.reflect.Field field = TrainingActivity.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        // Showing the ad uses up its load, so a false isLoaded after the drill counts as shown.
        // This relies on the ad having loaded first, which setLoadsForTest(true) provides.
        boolean shown = !((InterstitialAd) field.get(drill)).isLoaded();
        // Tears the first drill down so the second call starts a fresh activity and ad.
        controller.pause().stop().destroy();
        return shown;
    }

    @Test
    public void interstitialShowsOnlyWhenLoadedAndNotPurchased() throws Exception {
        // Starts the process lifecycle so billing connects and the purchase state exists before
        // the drills run.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        long id = OpeningDao.insertOpening(AccountManager.getInstance().getCurrentAccount(), App.database, "e4", true);
        long root = OpeningDao.addPosition(id, null, ChessBoard.encode(new ChessBoard()));
        OpeningDao.insertInitialPosition(App.database, id, root, false);
        ChessBoard after = new ChessBoard();
        after.applyMove(ChessMove.fromAlgebraic("e2e4"));
        // The single stored move e2e4, with priority 0, links the root to the position after 1.e4.
        // That is the one position the drill asks about.
        OpeningDao.insertMove(id, ChessMove.fromAlgebraic("e2e4"), root, OpeningDao.addPosition(id, null, ChessBoard.encode(after)), 0, "e4");
        InterstitialAd.setLoadsForTest(true);
        TestHost.await(com.galdazo.openingmanager.adspayment.AdsInitializer::isInitialized);

        assertTrue(drillShowsAd(id));
        BillingClient.setPurchasedForTest("chess_reps_pro");
        // One looper pass lets the new purchase state reach its observers before the second drill
        // starts.
        TestHost.await(() -> true);
        assertFalse(drillShowsAd(id));
    }
}
