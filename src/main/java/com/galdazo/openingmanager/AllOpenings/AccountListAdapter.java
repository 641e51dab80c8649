/*
 * Shows accounts as RecyclerView rows, each with its e-mail, an icon for its type, a highlight for
 * the selected account and an optional menu button. The owner supplies the rows through
 * setAccounts and the highlight through setSelectedAccount, and both redraw every row. Row clicks
 * go to the AccountSelectionListener given to the constructor. Menu-button clicks go to the
 * AccountMenuListener set later with setMenuListener. showMenuButtons is fixed at construction and
 * decides both whether the button is visible and whether each holder wires its click.
 */
package com.galdazo.openingmanager.AllOpenings;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.account.Account;
import com.galdazo.openingmanager.account.AccountType;

import java.util.ArrayList;
import java.util.List;

public class AccountListAdapter extends RecyclerView.Adapter<AccountListAdapter.AccountViewHolder> {

    private List<Account> accounts;
    private Account selectedAccount;
    private AccountSelectionListener selectionListener;
    private AccountMenuListener menuListener;
    /**
     * Set only in the constructor, and read by each holder's constructor, so it must be known
     * before any holder is built.
     */
    private boolean showMenuButtons;

    public interface AccountSelectionListener {
        void onAccountSelected(Account account);
    }

    public interface AccountMenuListener {
        void onAccountMenuClick(View view, Account account);
    }

    public AccountListAdapter(AccountSelectionListener listener, boolean enableMenuButtons) {
        super();
        this.showMenuButtons = enableMenuButtons;
        this.accounts = new ArrayList<>();
        this.selectionListener = listener;
    }

    @Override
    public int getItemCount() {
        // setAccounts stores whatever it is given, so a null list is possible here and counts as
        // zero rows.
        return accounts == null ? 0 : accounts.size();
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        var inflater = LayoutInflater.from(parent.getContext());
        var view = inflater.inflate(R.layout.account_item, parent, false);
        return new AccountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, int position) {
        var account = accounts.get(position);
        holder.nameText.setText(account.email);
        holder.typeIcon.setImageResource(account.type == AccountType.GOOGLE ? R.drawable.google : R.drawable.king_white_with_bicep);
        // The highlight needs at least two listed accounts, so a lone account is never highlighted
        // even when selected. Matching uses Account.equals, not identity.
        if (selectedAccount != null && selectedAccount.equals(account) && accounts.size() > 1) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(App.appContext, R.color.light_gray));
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (showMenuButtons && account.type != AccountType.OFFLINE) { // offline accounts get no menu
            holder.menuButton.setVisibility(View.VISIBLE);
        } else {
            // GONE takes the button out of the layout, so the row reserves no space for it.
            holder.menuButton.setVisibility(View.GONE);
        }
    }

    public void setMenuListener(AccountMenuListener listener) {
        this.menuListener = listener;
    }

    public void setSelectedAccount(Account account) {
        this.selectedAccount = account;
        // Rebinding every row both clears the old highlight and draws the new one.
        this.notifyDataSetChanged();
    }

    public void setAccounts(List<Account> accounts) {
        // The list is kept by reference, not copied, so later changes the caller makes to it show
        // up at the next rebind.
        this.accounts = accounts;
        this.notifyDataSetChanged();
    }

    class AccountViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView typeIcon;
        ImageButton menuButton;
        /**
         * Holds the same view as the itemView field inherited from RecyclerView.ViewHolder.
         */
        View itemView;

        public AccountViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameText = itemView.findViewById(R.id.accountName);
            typeIcon = itemView.findViewById(R.id.accountTypeIcon);
            menuButton = itemView.findViewById(R.id.contextMenu);

            itemView.setOnClickListener(v -> {
                // Ignores clicks whose index from getAdapterPosition() is negative or past the end of the list, so
                // accounts.get below cannot throw while the list is changing.
                if (accounts.size() <= getAdapterPosition() || getAdapterPosition() < 0) {
                    return;
                }
                // The position is read again at click time, so the row's current index picks the
                // account, not the index it had when bound.
                selectionListener.onAccountSelected(accounts.get(getAdapterPosition()));
            });

            // The click listener is attached only when menu buttons are enabled. menuListener may
            // still be null until setMenuListener is called, so it is checked on each click, and
            // the position is checked as for row clicks.
            if (showMenuButtons) {
                menuButton.setOnClickListener(v -> {
                    if (menuListener != null && getAdapterPosition() >= 0 && getAdapterPosition() < accounts.size()) {
                        menuListener.onAccountMenuClick(v, accounts.get(getAdapterPosition()));
                    }
                });
            }
        }
    }
}
