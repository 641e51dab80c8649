/*
 * Shows white and black openings in two lists fed by the host HomeActivity's shared view model,
 * with an empty view when the model reports no openings. Selection mode lives in the view model. A
 * long press in either adapter reports through onModeChanged, and the model's selectionMode
 * observer then pushes that mode to both adapters. Selections from both lists are merged and
 * passed to selectOpenings. A sync runs whenever the selected account changes, or when the user
 * swipes to refresh. The adapters must exist (onViewCreated) before onActivityCreated wires the
 * observers that fill them.
 */
package com.galdazo.openingmanager.AllOpenings.listing;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.galdazo.openingmanager.AllOpenings.HomeActivity;
import com.galdazo.openingmanager.AllOpenings.OpeningsViewModel;
import com.galdazo.openingmanager.OpeningDetail.OpeningDetailActivity;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.account.Account;
import com.galdazo.openingmanager.account.AccountType;
import com.galdazo.openingmanager.editor.OpeningRecord;
import com.galdazo.openingmanager.sync.OpeningSyncManager;

import java.util.HashSet;
import java.util.Set;

public class OpeningsFragment extends Fragment implements OpeningAdapter.OpeningSelectionListener, OpeningAdapter.ModeListener {

    private OpeningAdapter whiteAdapter;
    private OpeningAdapter blackAdapter;

    private RecyclerView whiteRecycler;
    private RecyclerView blackRecycler;

    private OpeningsViewModel viewModel;
    private SwipeRefreshLayout swipeRefresh;

    private LinearLayout listContainer;
    private TextView emptyView;

    /**
     * Last account a sync was started for; the account observer uses it to skip re-emissions of an
     * equal account.
     */
    private Account lastAccount;

    /**
     * feedback decides whether success and most failures produce a snackbar (true for swipe
     * refresh, false for automatic syncs). retried stops a sign-in loop: a signed-out result
     * triggers one revalidation, and only its follow-up sync runs with retried true.
     */
    private void syncOpenings(boolean feedback, boolean retried) {
        Account a = viewModel.getSelectedAccount().getValue();
        LiveData<OpeningSyncManager.SyncResult> l;

        l = OpeningSyncManager.getInstance().sync(a);
        l.observe(this, result -> {
            // Null results are skipped, and the observer stays attached until a real result
            // arrives.
            if (result == null)
                return;

            String message = null;
            swipeRefresh.setRefreshing(false);

            if (result.isSuccess()) {
                if (feedback)
                    message = "Sync successful.";
            } else {
                switch (result.getError()) {
                    case SIGNED_OUT: {
                        if (!retried) {
                            viewModel.validateAccount(a).observe(this, outcome -> onSignInResult(a, outcome));
                        } else if (feedback){
                            message = "Signin failed.";
                        }
                        break;
                    }

                    case ACCOUNT_DELETED: {
                        // Account deletion is reported even when feedback is false, and the
                        // account is then removed locally.
                        showSnackbar("Sync failed: Account was deleted on the server.");
                        viewModel.removeAccount(result.account).observe(this, outcome -> {
                            if (outcome != null)
                                showSnackbar("Account was successfully deleted.");
                        } );
                        if (feedback)
                            message = "Something went wrong.";
                        break;
                    }

                    case NO_CONNECTION: {
                        if (feedback)
                            message = "Couldn't connect to the server. Please check your connection and try again later.";
                        break;
                    }

                    case GENERIC: {
                        if (feedback)
                            message = "Something went wrong.";
                        break;
                    }

                    default:
                        break;
                }
            }

            if (message != null) {
                showSnackbar(message);
            }

            // Detaches after the first non-null result, so each sync call handles its outcome
            // once.
            l.removeObservers(this);
        });
    }

    private void onSignInResult(Account a, OpeningsViewModel.Outcome outcome) {
        // A successful revalidation retries silently with retried set, so a second signed-out
        // result shows at most a message instead of validating again.
        if (outcome == OpeningsViewModel.Outcome.SUCCESS)
            syncOpenings(false, true);
        else {
            // Let the user sign in again; HomeActivity handles this request code
            getActivity().startActivityForResult(viewModel.getSignInIntent(a), HomeActivity.REQUEST_SIGN_IN);
        }
    }

    private void showSnackbar(String message) {
        // A sync result can arrive after the view is gone; the message is then dropped.
        if (getView() != null) {
            Snackbar.make(getView().findViewById(R.id.contentRoot), message, Snackbar.LENGTH_SHORT).show();
        }
    }


    /**
     * Union of both adapters' selections; the HashSet removes duplicates if the same record is
     * selected in both.
     */
    private Set<OpeningRecord> getSelectedOpenings() {
        Set<OpeningRecord> all = new HashSet<>();
        all.addAll(whiteAdapter.getSelected());
        all.addAll(blackAdapter.getSelected());
        return all;
    }

    public static OpeningsFragment newInstance () {
        return new OpeningsFragment();
    }

    private void updateEmptyView() {
        if (viewModel.getOpeningCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the list's space in the layout.
            listContainer.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
            listContainer.setVisibility(View.VISIBLE);
        }
    }

    public OpeningsFragment() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared together with the view; onModeChanged checks for null because of this.
        viewModel = null;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_opening, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        whiteRecycler = getView().findViewById(R.id.white_openings_recyclerview);
        whiteRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        whiteAdapter = new OpeningAdapter(this, R.layout.white_opening, true, R.drawable.white_border);
        whiteAdapter.setModeListener(this);
        whiteRecycler.setAdapter(whiteAdapter);

        blackRecycler = getView().findViewById(R.id.black_openings_recyclerview);
        blackRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        blackAdapter = new OpeningAdapter(this, R.layout.black_opening, true, R.drawable.blue_border);
        blackAdapter.setModeListener(this);
        blackRecycler.setAdapter(blackAdapter);

        swipeRefresh = getView().findViewById(R.id.swipeRefreshLayout);
        emptyView = getView().findViewById(R.id.emptView);
        listContainer = getView().findViewById(R.id.listContainer);

        swipeRefresh.setOnRefreshListener(() -> {
            syncOpenings(true, false);
        });

        // Only enable swipeRefresh when we actually have an account
        if (viewModel == null || viewModel.getSelectedAccount().getValue() == null)
            swipeRefresh.setEnabled(false);
        else
            swipeRefresh.setEnabled(viewModel.getSelectedAccount().getValue().type != AccountType.OFFLINE);
    }

    @Override
    public void onModeChanged(OpeningAdapter.SelectionMode newMode) {
        if (viewModel != null) {
            // The selectionMode observer applies this mode to both adapters, so a long press in one
            // list switches the other list too.
            viewModel.setSelectionMode(newMode);
            viewModel.selectOpenings(getSelectedOpenings());
        }
    }

    @Override
    public void onOpeningClicked(OpeningRecord opening) {
        // In selection mode the adapter has already toggled the record, so the merged set is
        // simply pushed again; otherwise the tap opens the detail screen for that opening id.
        if (viewModel.getSelectionMode().getValue() == OpeningAdapter.SelectionMode.SELECTION)
            viewModel.selectOpenings(getSelectedOpenings());
        else {
            Intent intent = new Intent(getActivity(), OpeningDetailActivity.class);
            intent.putExtra("openingId", opening.id);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requires the host activity to be a HomeActivity and shares its view model. Observers
        // bound to the view lifecycle are dropped in onDestroyView.
        viewModel = ((HomeActivity) getActivity()).viewModel;

        viewModel.getBlackOpenings().observe(getViewLifecycleOwner(), openingRecords -> {
            // setItems also clears that adapter's selection whenever its list is re-emitted.
            blackAdapter.setItems(openingRecords);
            updateEmptyView();
        });
        viewModel.getWhiteOpenings().observe(getViewLifecycleOwner(), openingRecords -> {
            whiteAdapter.setItems(openingRecords);
            updateEmptyView();
        });

        viewModel.getSelectedAccount().observe(getViewLifecycleOwner(), account -> {
            if (account == null)
                return;

            // Only react when the account actually changed
            if (lastAccount != null && lastAccount.equals(account))
                return;

            // Enabled for every account type except OFFLINE; the new account is then synced
            // without snackbar feedback.
            swipeRefresh.setEnabled(account.type != AccountType.OFFLINE);
            syncOpenings(false, false);
            lastAccount = account;
        });

        // Pushing a mode into an adapter can call onModeChanged, which sets the same mode again;
        // this repeats only once, because setMode notifies its listener only on a real change.
        viewModel.getSelectionMode().observe(getViewLifecycleOwner(), selectionMode -> {
            // Fall back to click mode if no selection mode is set
            if (selectionMode == null || selectionMode == OpeningAdapter.SelectionMode.CLICK) {
                blackAdapter.setMode(OpeningAdapter.SelectionMode.CLICK);
                whiteAdapter.setMode(OpeningAdapter.SelectionMode.CLICK);
            } else {
                blackAdapter.setMode(selectionMode);
                whiteAdapter.setMode(selectionMode);
            }

        });
    }
}
