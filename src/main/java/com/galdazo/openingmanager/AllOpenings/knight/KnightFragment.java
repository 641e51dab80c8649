/*
 * Screen for the knight search for opening gaps. The user chooses all active openings or a custom
 * set, a max-moves value and a min-games value; KnightViewModel runs the search, and the gaps it
 * finds fill a white list and a black list. Tapping a gap opens CreateOpeningActivity with that
 * gap's opening and moves. The layout follows viewModel.getState(). Searches are limited by a
 * free-search counter kept in the "knight" shared preferences (default 3) unless PurchaseManager
 * reports a purchase. Openings chosen in SelectOpeningActivity come back through onActivityResult.
 */
package com.galdazo.openingmanager.AllOpenings.knight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.galdazo.openingmanager.CreateOpening.CreateOpeningActivity;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.Training.configureTraining.OpeningListAdapter;
import com.galdazo.openingmanager.Training.selectOpenings.SelectOpeningActivity;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.adspayment.PurchaseManager;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.editor.ChessMove;
import com.galdazo.openingmanager.util.Warmup;
import com.shawnlin.numberpicker.NumberPicker;

import java.util.ArrayList;
import java.util.List;

public class KnightFragment extends Fragment implements GapsAdapter.GapListener {


    private Button editButton;
    private RecyclerView whiteOpeningsRecycler;
    private OpeningListAdapter whiteOpeningsAdapter;
    private RecyclerView blackOpeningsRecycler;
    private OpeningListAdapter blackOpeningsAdapter;
    private RecyclerView whiteGapsRecycler;
    private GapsAdapter whiteGapsAdapter;
    private RecyclerView blackGapsRecycler;
    private GapsAdapter blackGapsAdapter;
    private KnightViewModel viewModel;
    private SharedPreferences preferences;

    /**
     * Above this size a confirmation dialog comes first: 12 openings show the warning, while 10
     * start at once.
     */
    private static int directSearchLimit = 10;

    /**
     * The search starts only from the positive button; Cancel, or dismissing the cancelable
     * dialog, starts nothing.
     */
    private void showLargeSearchWarning(KnightSearchModels.SearchParams params) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Hold your horses!")
                .setMessage("Searching a large number of openings may take a lot of time.")
                .setCancelable(true)
                .setNegativeButton("Cancel",
                        (dialog, id) -> dialog.cancel())
                .setPositiveButton("Run Pony!",
                        (dialog, id) ->
                        {
                            startSearch(params);
                        });

        builder.show();

    }

    /**
     * A free search is used up before runSearch, even when runSearch returns null and nothing
     * starts. Without a purchase and with no free search left, nothing starts.
     */
    private void startSearch(KnightSearchModels.SearchParams params)
    {
        // The search is blocked only when the counter is 0 and the state is exactly PURCHASED is
        // false. A purchased user who still has free searches also uses them up, because the
        // decrement stops at 0.
        if (getFreeSearches() == 0 && PurchaseManager.getInstance().getPurchaseState().getValue() != PurchaseManager.PurchaseState.PURCHASED) {
            return;
        }
        decrementFreeSearches();
        TextView freeSearchesLeftTxt = getView().findViewById(R.id.freeSearchesLeftTxt);
        // apply() updates the in-memory preferences at once, so this line reads the new value: 3
        // becomes "2 free searches left".
        freeSearchesLeftTxt.setText(getFreeSearches() + " free searches left");

        LiveData<Warmup> result = viewModel.runSearch(params);
        if(result == null) {
            return;
        }
        // Each value the search posts refreshes both gap adapters, so they redraw the list they
        // were given below.
        result.observe(this, (onSuccess) -> {
            refreshGaps();
        });
        // Both adapters get the same list; they differ only in the boolean given to them at
        // construction.
        List<KnightSearchModels.SearchGap> gaps = viewModel.getGaps();
        whiteGapsAdapter.setGaps(gaps);
        blackGapsAdapter.setGaps(gaps);

    }

    private void decrementFreeSearches()
    {
        int freeSearches = getFreeSearches();
        // Keeps the counter at 0 or above, so a purchased user's searches never drive it negative.
        if(freeSearches > 0)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("fsearches", freeSearches - 1);
            editor.apply();
        }
    }

    private int getFreeSearches()
    {
        // Created lazily because getFreeSearches runs from both startSearch and the purchase
        // observer; it needs an attached fragment for getContext().
        if(preferences == null)
        {
            preferences = getContext().getSharedPreferences("knight", Context.MODE_PRIVATE);
        }
        // A missing key means the user has not searched yet, so the default of 3 is returned.
        return preferences.getInt("fsearches", 3);
    }

    @Override
    public void onGapClick(KnightSearchModels.SearchGap gap) {
        Intent createOpeningIntent = new Intent(getActivity(), CreateOpeningActivity.class);
        createOpeningIntent.putExtra("Opening", gap.opening);
        // The move list is copied into a ChessMove array of exactly its size, so that it can
        // travel as an intent extra.
        ChessMove[] moves = new ChessMove[gap.moves.size()];
        gap.moves.toArray(moves);
        createOpeningIntent.putExtra("Moves", moves);

        startActivity(createOpeningIntent);
    }

    public static KnightFragment newInstance() {
        return new KnightFragment();
    }

    public KnightFragment() {
        // Required empty public constructor
    }

    private void refreshGaps() {
        whiteGapsAdapter.refresh();
        blackGapsAdapter.refresh();
    }

    private void updateEditButton() {
        // Runs from both list observers, so the label uses whichever counts are current: 0 white
        // and 2 black give "Edit", and 0 in both lists gives "Add".
        if (whiteOpeningsAdapter.getItemCount() + blackOpeningsAdapter.getItemCount() > 0) {
            editButton.setText("Edit");
        } else {
            editButton.setText("Add");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_knight, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked, so any RESULT_OK result replaces the selected ids. On
        // OK, data is assumed to be non-null and to hold "openingIds".
        if (resultCode == Activity.RESULT_OK)
        {
            viewModel.setSelectedOpeningIds(data.getLongArrayExtra("openingIds"));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to this fragment, so the search state lasts across configuration changes but not
        // past the fragment.
        viewModel = ViewModelProviders.of(this).get(KnightViewModel.class);

        Button newSearchButton = getView().findViewById(R.id.newSearchButton);
        LinearLayout searchConfigContainer = getView().findViewById(R.id.searchConfigContainer);
        Switch searchAllSwitch = getView().findViewById(R.id.searchAllSwitch);
        LinearLayout customSearchSetContainer = getView().findViewById(R.id.customSearchSetContainer);
        // The button only reveals the config area; when the switch is checked, the custom opening
        // set is hidden because every opening is searched.
        newSearchButton.setOnClickListener((v) -> searchConfigContainer.setVisibility(View.VISIBLE));
        searchAllSwitch.setOnCheckedChangeListener((x, isSearchEverything) ->
                customSearchSetContainer.setVisibility(isSearchEverything ? View.GONE : View.VISIBLE));

        editButton = getView().findViewById(R.id.editSelectedOpeningsButton);

        whiteOpeningsRecycler = getView().findViewById(R.id.white_openings_recyclerview);
        whiteOpeningsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        whiteOpeningsAdapter = new OpeningListAdapter(R.layout.white_openings_list_item);
        whiteOpeningsRecycler.setAdapter(whiteOpeningsAdapter);
        blackOpeningsRecycler = getView().findViewById(R.id.black_openings_recyclerview);
        blackOpeningsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        blackOpeningsAdapter = new OpeningListAdapter(R.layout.black_openings_list_item);
        blackOpeningsRecycler.setAdapter(blackOpeningsAdapter);

        // Bound to the view lifecycle, so these observers stop when the view is destroyed and are
        // attached again on the next onViewCreated.
        viewModel.getBlackOpenings().observe(getViewLifecycleOwner(), (openingRecords) -> {
            blackOpeningsAdapter.setOpenings(openingRecords);

            // Dynamically change label of the edit button
            updateEditButton();
        });

        viewModel.getWhiteOpenings().observe(getViewLifecycleOwner(), (openingRecords) -> {
            whiteOpeningsAdapter.setOpenings(openingRecords);

            // Dynamically change label of the edit button
            updateEditButton();
        });

        ScrollView configLayout = getView().findViewById(R.id.configLayout);
        NestedScrollView knightLayout = getView().findViewById(R.id.knightLayout);
        ImageButton playPauseButton = getView().findViewById(R.id.playPauseButton);
        ImageButton cancelButton = getView().findViewById(R.id.cancelButton);
        TextView knightMessage = getView().findViewById(R.id.knightMessage);
        LottieAnimationView knightAnimation = getView().findViewById(R.id.knightAnimation);

        whiteGapsAdapter = new GapsAdapter(this, true);
        whiteGapsRecycler = getView().findViewById(R.id.whiteGapsRecyclerView);
        whiteGapsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        whiteGapsRecycler.setAdapter(whiteGapsAdapter);
        blackGapsAdapter = new GapsAdapter(this, false);
        blackGapsRecycler = getView().findViewById(R.id.blackGapsRecyclerView);
        blackGapsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        blackGapsRecycler.setAdapter(blackGapsAdapter);

        viewModel.getState().observe(
                getViewLifecycleOwner(),
                state -> {
                    switch (state) {
                        // Going back to CONFIG empties both gap lists. The other states leave the
                        // layout visibility as earlier states set it; only KNIGHT_SEARCHING
                        // switches to the knight layout.
                        case CONFIG:
                            knightLayout.setVisibility(View.GONE);
                            configLayout.setVisibility(View.VISIBLE);
                            whiteGapsAdapter.setGaps(new ArrayList<>());
                            blackGapsAdapter.setGaps(new ArrayList<>());
                            refreshGaps();
                            break;
                        case KNIGHT_SEARCHING:
                            knightAnimation.playAnimation();
                            knightMessage.setText("Searching...");
                            knightLayout.setVisibility(View.VISIBLE);
                            configLayout.setVisibility(View.GONE);
                            playPauseButton.setVisibility(View.VISIBLE);
                            playPauseButton.setImageResource(R.drawable.pause);
                            cancelButton.setVisibility(View.GONE);
                            break;
                        case KNIGHT_PAUSED:
                            knightAnimation.pauseAnimation();
                            knightAnimation.setProgress(0);
                            knightMessage.setText("Search is paused.");
                            playPauseButton.setVisibility(View.VISIBLE);
                            playPauseButton.setImageResource(R.drawable.play);
                            cancelButton.setVisibility(View.VISIBLE);
                            break;
                        case KNIGHT_ERROR:
                            knightAnimation.pauseAnimation();
                            knightAnimation.setProgress(0);
                            knightMessage.setText("An error occured while searching. Please check your internet connection and resume or restart the search later.");
                            playPauseButton.setVisibility(View.VISIBLE);
                            playPauseButton.setImageResource(R.drawable.play);
                            cancelButton.setVisibility(View.VISIBLE);
                            break;
                        case KNIGHT_DONE:
                            knightAnimation.pauseAnimation();
                            knightAnimation.setProgress(0);
                            knightMessage.setText("Search finished. " +
                                    "The Omniscient Knight found " + viewModel.getGaps().size() + " possible opening gaps.");
                            playPauseButton.setVisibility(View.GONE);
                            cancelButton.setVisibility(View.VISIBLE);
                            break;
                    }
                });

        playPauseButton.setOnClickListener((x) -> {
            // Any state other than KNIGHT_SEARCHING resumes, so this button restarts the search
            // from both KNIGHT_PAUSED and KNIGHT_ERROR.
            if (viewModel.getState().getValue() == KnightViewModel.KnightState.KNIGHT_SEARCHING) {
                viewModel.pauseSearch();
            } else {
                viewModel.resumeSearch();
            }
        });

        cancelButton.setOnClickListener(v -> viewModel.cancelSearch());

        editButton.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SelectOpeningActivity.class);
            intent.putExtra("openingIds", viewModel.getSelectedOpeningIds());
            // Sends the current selection so that the picker can start from it; the result returns
            // to onActivityResult.
            startActivityForResult(intent,404);
        });

        NumberPicker maxMovesPicker = getView().findViewById(R.id.maxMovesPicker);
        NumberPicker minGamesPicker = getView().findViewById(R.id.minGamesPicker);
        Button goButton = getView().findViewById(R.id.goButton);
        goButton.setOnClickListener(v -> {
            // The size that decides whether to warn is the count of the current account's active
            // openings when the switch is on, and the number of selected ids otherwise. The
            // selected ids are passed in the params in both cases.
            int size = searchAllSwitch.isChecked() ? OpeningDao.countActiveOpenings(AccountManager.getInstance().getCurrentAccount()) : viewModel.getSelectedOpeningIds().length;
            KnightSearchModels.SearchParams params = new KnightSearchModels.SearchParams(
                            searchAllSwitch.isChecked(),
                            viewModel.getSelectedOpeningIds(),
                            maxMovesPicker.getValue(),
                            minGamesPicker.getValue());

            if(size > directSearchLimit) {
                showLargeSearchWarning(params);
            } else {
                startSearch(params);
            }

        });

        ImageButton googlePlayBtn = getView().findViewById(R.id.googlePlayBtn);
        TextView freeSearchesLeftTxt = getView().findViewById(R.id.freeSearchesLeftTxt);

        PurchaseManager.getInstance().getPurchaseState().observe(this,
                (purchaseState) ->
                {
                    // A null state is treated like NOT_PURCHASED. Any other state hides the
                    // purchase button and the counter, although startSearch still lets only
                    // PURCHASED through once the free searches run out.
                    if(purchaseState != null && purchaseState != PurchaseManager.PurchaseState.NOT_PURCHASED) {
                        googlePlayBtn.setVisibility(View.GONE);
                        freeSearchesLeftTxt.setVisibility(View.GONE);
                        newSearchButton.setVisibility(View.VISIBLE);
                        newSearchButton.setEnabled(true);
                    }
                    else
                    {
                        int freeSearchesLeft = getFreeSearches();
                        freeSearchesLeftTxt.setVisibility(View.VISIBLE);
                        // With 0 free searches left, the new-search button becomes invisible and
                        // disabled, so the config area can no longer be opened.
                        if(freeSearchesLeft > 0) {
                            freeSearchesLeftTxt.setText(freeSearchesLeft + " free searches left");

                            newSearchButton.setVisibility(View.VISIBLE);
                            newSearchButton.setEnabled(true);
                        }
                        else
                        {
                            freeSearchesLeftTxt.setText("Unlock the Omniscient Knight, Remove ads");
                            newSearchButton.setVisibility(View.INVISIBLE);
                            newSearchButton.setEnabled(false);
                        }

                        googlePlayBtn.setVisibility(View.VISIBLE);
                    }
                });

        googlePlayBtn.setOnClickListener(v -> PurchaseManager.getInstance().launchPurchase(getActivity()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
