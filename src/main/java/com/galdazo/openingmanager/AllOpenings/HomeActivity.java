/*
 * Hosts the main screen: a tabbed pager of openings, a side drawer listing accounts, floating
 * buttons for adding, importing and training, and dialogs for import, export and account deletion.
 * State lives in OpeningsViewModel. onCreate observes its accounts, selected account, selection
 * mode and selected openings to update the drawer, toolbar and contextual action mode. Flows that
 * leave the activity (Google sign-in, creating or picking a document) start with
 * startActivityForResult and come back through onActivityResult, which routes on the request code.
 * Files opened from other apps reach handleIncomingIntent at the end of onCreate, then go to an
 * account picker or straight into import.
 */
package com.galdazo.openingmanager.AllOpenings;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.galdazo.openingmanager.AllOpenings.listing.OpeningAdapter;
import com.galdazo.openingmanager.Info.InfoActivity;
import com.galdazo.openingmanager.NewOpening.NewOpeningActivity;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.Training.configureTraining.TrainingConfigActivity;
import com.galdazo.openingmanager.account.Account;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.account.AccountType;
import com.galdazo.openingmanager.account.GoogleSignInHelper;
import com.galdazo.openingmanager.client.model.Repertoire;
import com.galdazo.openingmanager.editor.OpeningRecord;
import com.galdazo.openingmanager.network.ApiClient;
import com.galdazo.openingmanager.util.RepertoireIO;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

public class HomeActivity extends AppCompatActivity implements AccountListAdapter.AccountSelectionListener, AccountListAdapter.AccountMenuListener, ImportDialogPresenter.ImportTarget {
    /**
     * Assigned in onCreate, so no method may use it before onCreate has run.
     */
    public OpeningsViewModel viewModel;
    /* Activity request codes */
    private static int REQUEST_ADD_ACCOUNT = 37;
    /**
     * Each code must differ from the others, because onActivityResult picks a handler by comparing
     * against them one after another. This one is public, unlike the rest.
     */
    public static int REQUEST_SIGN_IN = 38;
    private static int REQUEST_EXPORT_JSON = 39;
    private static int REQUEST_EXPORT_PGN = 40;
    private static int REQUEST_IMPORT_FILE = 41;
    private RecyclerView mAccountsRecyclerView;
    private AccountListAdapter mAccountListAdapter;
    /**
     * A new action mode is started only while this is null. confirmDeleteOpenings finishes it
     * after deleting, and the selected-openings observer passes it to updateSelectionTitle.
     */
    ActionMode actionMode;
    /**
     * The account last applied to the toolbar and drawer header. The selected-account observer
     * compares against it to skip repeated updates for an equal account.
     */
    private Account currentAccount;

    /**
     * Builds a Storage Access Framework create-document intent. MIME type and suggested file name
     * follow the format, and any format other than JSON is treated as PGN. The document the user
     * creates comes back through onActivityResult to exportJson or exportPgn.
     */
    private Intent createExportIntent(RepertoireIO.RepertoireFormat format) {
        var exportIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        exportIntent.addCategory(Intent.CATEGORY_OPENABLE);
        String fileName;
        if (format == RepertoireIO.RepertoireFormat.JSON) {
            exportIntent.setType("application/json");
            fileName = "repertoire.json";
        } else {
            exportIntent.setType("application/x-chess-pgn");
            fileName = "repertoire.pgn";
        }
        exportIntent.putExtra(Intent.EXTRA_TITLE, fileName);
        return exportIntent;
    }

    /**
     * Lists every account so the user can pick the import target. Row taps go to an
     * ImportDialogPresenter rather than to this activity. The presenter closes the dialog and
     * forwards the account and uri to onAccountPicked. The adapter is built without menu buttons.
     */
    private void showImportOptions(Uri uri) {
        var inflater = LayoutInflater.from(this);
        var accountListView = (LinearLayout) inflater.inflate(R.layout.import_options_recyclerview, null, false);

        var importOptions = (RecyclerView) accountListView.findViewById(R.id.importOptions);
        importOptions.setLayoutManager(new LinearLayoutManager(this));
        var presenter = new ImportDialogPresenter(uri, this);
        var importTargetAdapter = new AccountListAdapter(presenter, false);
        importTargetAdapter.setAccounts(viewModel.getAccounts().getValue());
        importTargetAdapter.setSelectedAccount(viewModel.getSelectedAccount().getValue());
        importOptions.setAdapter(importTargetAdapter);

        var dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Import Openings")
                .setMessage("Please choose an account to import the openings to:")
                .setView(accountListView)
                .setCancelable(true)
                .setPositiveButton("CANCEL", (dialog, id) -> dialog.cancel());
        // Given to the presenter before show(), so the first row tap can cancel the dialog.
        presenter.dialog = dialogBuilder.create();
        presenter.dialog.show();
    }

    /**
     * Shown by onAccountPicked when the imported file was not JSON. White passes perspective true
     * and Black passes false to importRepertoire, together with the already parsed repertoire.
     */
    private void showImportPerspectiveDialog(Account account, Repertoire repertoire) {
        var dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle("Import Openings")
                .setMessage("Please pick a perspective for the imported openings.")
                .setCancelable(true)
                .setNeutralButton("Cancel", (dialog, id) -> dialog.cancel())
                .setNegativeButton("Black", (dialog, id) ->
                        this.importRepertoire(account, repertoire, false))
                .setPositiveButton("White", (dialog, id) ->
                        this.importRepertoire(account, repertoire, true));

        dialogBuilder.show();
    }

    /**
     * saveRepertoire reports through LiveData, and a null value means failure. The observer
     * removes itself after the first value, so one import shows at most one snackbar.
     */
    private void importRepertoire(Account account, Repertoire repertoire, boolean perspective) {
        var mutableLiveData = this.viewModel.saveRepertoire(account, repertoire, perspective);
        mutableLiveData.observe(this, result -> {
            if (result == null) {
                this.showSnackbar("Couldn't import openings. Something went wrong.");
            } else {
                this.showSnackbar("Successfully imported openings!");
            }
            mutableLiveData.removeObservers(HomeActivity.this);
        });
    }

    private void showSnackbar(String message) {
        Snackbar.make(findViewById(R.id.drawer_layout), message, BaseTransientBottomBar.LENGTH_SHORT).show();
    }

    /**
     * "Remove locally" goes through removeAccount and "Delete" through deleteAccount. Both
     * report by snackbar, where a non-null result means success.
     */
    private void confirmDeleteAccount(Account account) {
        // Both action buttons also cancel the dialog right after subscribing, so the snackbar
        // appears after the dialog has closed.
        var alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Delete Account")
                .setMessage("All openings, training stats and other data for this account will be deleted. Would you like to only remove the account locally or delete it from all devices?")
                .setCancelable(true)
                .setNegativeButton("Remove locally", (dialog, id) -> {
                    var result = this.viewModel.removeAccount(account);
                    result.observe(this, repertoire ->
                            this.showSnackbar(repertoire != null
                                    ? "Account was successfully removed."
                                    : "Something went wrong."));
                    dialog.cancel();
                })
                .setNeutralButton("Cancel", (dialog, id) -> dialog.cancel())
                .setPositiveButton("Delete", (dialog, id) -> {
                    var result = this.viewModel.deleteAccount(account);
                    result.observe(this, repertoire ->
                            this.showSnackbar(repertoire != null
                                    ? "Account was successfully removed."
                                    : "Something went wrong."));
                    dialog.cancel();
                });
        alertDialogBuilder.create().show();
    }

    /**
     * Cancel sits on the positive button and Delete on the negative one. Delete closes the dialog,
     * asks the view model to delete the set, then ends the action mode, so actionMode must be
     * non-null when Delete is tapped.
     */
    void confirmDeleteOpenings(Set<OpeningRecord> openings) {
        var alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Delete Openings")
                .setMessage("Do you really want to delete the selected openings? All positions, moves and training data will be lost unrecoverably.")
                .setCancelable(true)
                .setPositiveButton("Cancel", (dialog, id) -> dialog.cancel())
                .setNegativeButton("Delete", (dialog, id) -> {
                    dialog.cancel();
                    this.viewModel.deleteOpenings(openings);
                    actionMode.finish();
                });
        alertDialogBuilder.show();
    }

    /**
     * Writes the selection as it is when the result returns, read again from the view model, not a
     * set captured when the export dialog was open. With nothing selected it returns early. If the
     * user backed out, data or its URI is missing, and nothing is written or reported.
     */
    private void exportJson(Intent data) {
        var openings = this.viewModel.getSelectedOpenings().getValue();
        if (openings.isEmpty()) {
            return;
        }
        if (data != null && data.getData() != null) {
            try {
                // openOutputStream can throw FileNotFoundException, a subclass of IOException, so
                // a failure to open lands in the same catch as a failure to write.
                OutputStream outputStream = getContentResolver().openOutputStream(data.getData());
                RepertoireIO.writeJsonToStream(outputStream, openings);
                this.showSnackbar("Openings successfully saved.");
            } catch (IOException e) {
                this.showSnackbar("Something went wrong.");
            }
        }
    }

    /**
     * Runs on every change to the selected openings, with mode null whenever no action mode
     * exists. Example: three selected openings give the title "3 selected", and a null set gives
     * "0 selected".
     */
    void updateSelectionTitle(ActionMode mode) {
        if (mode == null) {
            return;
        }
        var selectedOpenings = viewModel.getSelectedOpenings().getValue();
        var numSelected = selectedOpenings == null ? 0 : selectedOpenings.size();
        mode.setTitle(numSelected + " selected");
    }

    /**
     * The openings passed in are used only by Send. "Save in files" starts a create-document flow
     * instead, and exportJson or exportPgn later read the selection again from the view model.
     */
    void showExportDialog(Set<OpeningRecord> openings) {
        var inflater = LayoutInflater.from(this);
        var exportView = (LinearLayout) inflater.inflate(R.layout.export_dialog, null, false);

        var exportRadioGroup = (RadioGroup) exportView.findViewById(R.id.exportRadioGroup);

        var dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Export Openings")
                .setView(exportView)
                .setCancelable(true)
                .setNegativeButton("Save in files", (dialog, id) -> {
                    Intent exportIntent;
                    int requestCode;
                    // Any other checked id, including -1 when no radio button is checked, falls
                    // back to PGN.
                    if (exportRadioGroup.getCheckedRadioButtonId() == R.id.json) {
                        exportIntent = createExportIntent(RepertoireIO.RepertoireFormat.JSON);
                        requestCode = REQUEST_EXPORT_JSON;
                    } else {
                        exportIntent = createExportIntent(RepertoireIO.RepertoireFormat.PGN);
                        requestCode = REQUEST_EXPORT_PGN;
                    }
                    startActivityForResult(exportIntent, requestCode);
                })
                .setNeutralButton("Cancel", (dialog, id) -> dialog.cancel())
                .setPositiveButton("Send", (dialog, id) -> {
                    var format = exportRadioGroup.getCheckedRadioButtonId() == R.id.json
                            ? RepertoireIO.RepertoireFormat.JSON
                            : RepertoireIO.RepertoireFormat.PGN;
                    // exportOpenings yields an Intent that is started as given, or null on
                    // failure. The observer removes itself after the first value.
                    var mutableLiveData = this.viewModel.exportOpenings(openings, format);
                    mutableLiveData.observe(this, intent -> {
                        if (intent == null) {
                            this.showSnackbar("Couldn't export openings. Something went wrong.");
                        } else {
                            startActivity(intent);
                        }
                        mutableLiveData.removeObservers(HomeActivity.this);
                    });
                    // The dialog closes at once, while the observer stays registered on the
                    // activity until the result arrives.
                    dialog.cancel();
                });
        dialogBuilder.create().show();
    }

    private void exportPgn(Intent data) {
        var openings = this.viewModel.getSelectedOpenings().getValue();
        if (openings.isEmpty()) {
            return;
        }
        if (data != null && data.getData() != null) {
            try {
                OutputStream outputStream = getContentResolver().openOutputStream(data.getData());
                RepertoireIO.writePgnToStream(outputStream, openings);
                this.showSnackbar("Openings successfully saved.");
            } catch (IOException e) {
                this.showSnackbar("Something went wrong.");
            }
        }
    }

    /**
     * Handles a fresh Google sign-in for an existing account. The e-mail match swaps the parsed
     * account for the stored object carrying the new token, so updateAccountAuth and selectAccount
     * receive the stored account. With no match, the parsed account is used as it is.
     */
    private void handleSignInResult(Intent data) {
        Task<GoogleSignInAccount> signInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
        var account = GoogleSignInHelper.getInstance().parseSignInResult(signInAccountTask);
        if (account != null) {
            // The parsed account has id 0: the fresh token goes to the stored account with its e-mail
            for (Account stored : this.viewModel.getAccounts().getValue()) {
                if (stored.email.equals(account.email)) {
                    stored.googleAuthToken = account.googleAuthToken;
                    account = stored;
                }
            }
            this.viewModel.updateAccountAuth(account);
            this.viewModel.selectAccount(account);
        } else {
            this.showSnackbar("Sign in failed. Please check your internet connection and try again later.");
        }
    }

    /* Add an account from the sign-in result */
    private void handleAddAccountResult(Intent data) {
        Task<GoogleSignInAccount> signInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
        var account = GoogleSignInHelper.getInstance().parseSignInResult(signInAccountTask);
        if (account != null) {
            // The result carries succeeded and a status. A failed result whose status is none of
            // the three cases below shows no message.
            var futureResult = AccountManager.getInstance().createAccount(account);
            futureResult.observe(this, result -> {
                if (result.succeeded) {
                    this.showAccountAddedDialog();
                } else {
                    switch (result.status) {
                        case GENERIC:
                            Snackbar.make(findViewById(R.id.drawer_layout), "Something went wrong.", BaseTransientBottomBar.LENGTH_LONG).show();
                            break;
                        case NO_INTERNET:
                            Snackbar.make(findViewById(R.id.drawer_layout), "Something went wrong. Please check your internet connection.", BaseTransientBottomBar.LENGTH_LONG).show();
                            break;
                        case ACCOUNT_ALREADY_EXISTS:
                            Snackbar.make(findViewById(R.id.drawer_layout), "The account already exists!", BaseTransientBottomBar.LENGTH_LONG).show();
                            break;
                    }
                }
                // Removing the observer after the first result means this sign-in produces at most
                // one dialog or snackbar.
                futureResult.removeObservers(this);
            });
        } else {
            Snackbar.make(findViewById(R.id.drawer_layout), "Something went wrong.", BaseTransientBottomBar.LENGTH_LONG).show();
        }
    }

    /**
     * Result of the generic file chooser started by the import button. The picked URI always goes
     * to the account picker, even with a single account, unlike files shared in from other apps.
     */
    private void handleImportIntent(Intent data) {
        if (data != null && data.getData() != null) {
            this.showImportOptions(data.getData());
        }
    }

    private void handleIncomingIntent(Intent data) {
        // Only VIEW and SEND actions count as an incoming file. The URI comes from the intent
        // data, falling back to EXTRA_STREAM when the data is null.
        if (data != null && data.getAction() != null && (data.getAction().equals(Intent.ACTION_VIEW) || data.getAction().equals(Intent.ACTION_SEND))) {
            var uri = data.getData();
            if (uri == null) {
                uri = data.getParcelableExtra(Intent.EXTRA_STREAM);
            }
            // Clearing the action makes the action test above fail, so a later call with this same
            // Intent object does not import the file again.
            data.setAction("");
            if (uri != null) {
                if (this.viewModel.getAccounts().getValue().size() > 1) { // if there are at least two accounts, the user is still allowed to choose the account
                    showImportOptions(uri);
                } else { // otherwise, we just import the repertoire
                    this.onAccountPicked(this.viewModel.getAccounts().getValue().get(0), uri);
                }
            }
        }
    }

    private void showAccountAddedDialog() {
        var alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Account successfully added!")
                .setMessage("To transfer openings between accounts:\n1. Tap the 'Share' button or long click on an opening\n2. Select the openings to share\n3. Tap share again and choose Chess Reps as the target app")
                .setCancelable(true)
                .setPositiveButton("OK", (dialog, id) -> dialog.cancel());
        alertDialogBuilder.show();
    }

    /* Add an account */
    private void showAddAccountDialog() {
        var inflater = LayoutInflater.from(this);

        var googleSignInDialgoView = (LinearLayout) inflater.inflate(R.layout.google_signin_dialog, null, false);

        var signInButton = (SignInButton) googleSignInDialgoView.findViewById(R.id.signInButton);
        var consentCheckbox = (CheckBox) googleSignInDialgoView.findViewById(R.id.termsAndConditionsCheckbox);
        var consentTextView = (TextView) googleSignInDialgoView.findViewById(R.id.consentMessage);
        var consentMessage = Html.fromHtml("<a href=" + ApiClient.getComplianceUrl() + ">Consent to Privacy Policy & Terms of Service<a>");
        consentTextView.setText(consentMessage);
        // Without LinkMovementMethod the link text would show but not respond to taps.
        consentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        var consentWarning = (TextView) googleSignInDialgoView.findViewById(R.id.consentWarning);

        var dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Add or create an account")
                .setMessage("Sign in with Google to back up your repertoire and to synchronize it across devices.")
                .setView(googleSignInDialgoView)
                .setCancelable(true)
                .setNeutralButton("Cancel", (dialog, id) -> dialog.cancel());
        var dialog = dialogBuilder.create();

        // The listener is set after create() so it can cancel the dialog. Sign-in starts only once
        // the consent box is ticked. Otherwise the warning appears and the dialog stays open.
        signInButton.setOnClickListener(v -> {
            if (consentCheckbox.isChecked()) {
                startActivityForResult(GoogleSignInHelper.getInstance().buildSignInIntent(), REQUEST_ADD_ACCOUNT);
                dialog.cancel();
            } else {
                consentWarning.setVisibility(View.VISIBLE);
            }
        });

        dialog.show();
    }

    @Override
    public void onAccountMenuClick(View view, Account account) {
        // The popup has one item, so any item click means Delete and opens the confirmation
        // dialog.
        var menu = new PopupMenu(this, view);
        var items = menu.getMenu();
        items.add("Delete");
        menu.setOnMenuItemClickListener((MenuItem item) -> {
            confirmDeleteAccount(account);
            return true;
        });
        menu.show();
    }

    @Override
    public void onAccountSelected(Account account) {
        this.viewModel.selectAccount(account);
    }

    @Override
    public void onAccountPicked(Account account, Uri uri) {
        var mutableLiveData = this.viewModel.importRepertoire(account, uri);
        mutableLiveData.observe(this, result -> {
            if (result == null) {
                this.showSnackbar("Couldn't import openings. Something went wrong.");
            } else if (result.first != RepertoireIO.RepertoireFormat.JSON) {
                this.showImportPerspectiveDialog(account, result.second);
            } else {
                this.showSnackbar("Successfully imported openings!");
            }
            mutableLiveData.removeObservers(HomeActivity.this);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes only by request code and does not check resultCode, so a cancelled flow arrives
        // here too and each handler receives data as is, possibly null.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_ACCOUNT) {
            this.handleAddAccountResult(data);
        } else if (requestCode == REQUEST_SIGN_IN) {
            this.handleSignInResult(data);
        } else if (requestCode == REQUEST_EXPORT_JSON) {
            this.exportJson(data);
        } else if (requestCode == REQUEST_EXPORT_PGN) {
            this.exportPgn(data);
        } else if (requestCode == REQUEST_IMPORT_FILE) {
            this.handleImportIntent(data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);
        // ViewModelProviders returns the same view model across configuration changes, so accounts
        // and selection survive recreation of the activity.
        viewModel = ViewModelProviders.of(this).get(OpeningsViewModel.class);

        TabsPagerAdapter tabsPagerAdapter = new TabsPagerAdapter(this, getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(tabsPagerAdapter);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
        // Assumes the pager supplies at least three tabs. Index 2 is also the page on which the
        // floating buttons hide in onPageSelected.
        tabs.getTabAt(2).setIcon(R.drawable.knight_icon);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");

        setSupportActionBar(toolbar);

        /* Setup left sidebar */
        mAccountsRecyclerView = findViewById(R.id.accountList);
        mAccountsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAccountListAdapter = new AccountListAdapter(this, true);
        mAccountListAdapter.setMenuListener(this);
        mAccountsRecyclerView.setAdapter(mAccountListAdapter);
        ImageView headerImage = findViewById(R.id.navHeaderImage);
        TextView headerText = findViewById(R.id.navHeaderText);
        TextView emptyStateText = findViewById(R.id.emptyStateText);
        viewModel.getAccounts().observe(this, accounts -> {
            if (accounts == null) {
                return;
            }
            boolean isEmpty = accounts.size() <= 1; // a single account counts as empty
            emptyStateText.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            mAccountListAdapter.setAccounts(accounts);
        });
        viewModel.getSelectedAccount().observe(this, account -> {
            if (account == null) {
                return;
            }
            // Skips repeated emissions of an equal account, so the toolbar, header and highlight
            // are redrawn only when the selection changes.
            if (currentAccount != null && currentAccount.equals(account)) {
                return;
            }
            toolbar.setSubtitle(account.email);
            mAccountListAdapter.setSelectedAccount(account);
            headerText.setText(account.email);
            headerImage.setImageResource(account.type == AccountType.GOOGLE ? R.drawable.google : R.drawable.king_white_with_bicep);
            currentAccount = account;
        });

        viewModel.getSelectionMode().observe(this, eventMode -> {
            // Starts the contextual action mode when selection mode is requested and none is
            // running, whether the request came from the share menu item or elsewhere.
            if (actionMode == null && eventMode == OpeningAdapter.SelectionMode.SELECTION) {
                startSupportActionMode(new HomeActionModeCallback(this));
            }
        });
        // Keeps the action-mode title count current. updateSelectionTitle ignores a null
        // actionMode.
        viewModel.getSelectedOpenings().observe(this, openings -> this.updateSelectionTitle(actionMode));

        var fabMenu = (FloatingActionMenu) findViewById(R.id.fab_menu);
        var addButton = (FloatingActionButton) findViewById(R.id.fab2);
        addButton.setOnClickListener(view -> {
            Intent newOpeningIntent = new Intent(this, NewOpeningActivity.class);
            startActivity(newOpeningIntent);
            // The floating menu is open while its buttons can be tapped, so toggling it here
            // closes it, with animation.
            fabMenu.toggle(true);
        });
        var importButton = (FloatingActionButton) findViewById(R.id.fab1);
        importButton.setOnClickListener(view -> {
            var chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
            // Accepts any file type. The format is detected later, when viewModel.importRepertoire
            // reports it with the parsed repertoire.
            chooseFile.setType("*/*");
            startActivityForResult(chooseFile, REQUEST_IMPORT_FILE);
            fabMenu.toggle(true);
        });

        var trainingFab = (FloatingActionButton) findViewById(R.id.toTrainingFab);
        trainingFab.setOnClickListener(view -> {
            Intent trainingIntent = new Intent(this, TrainingConfigActivity.class);
            startActivity(trainingIntent);
        });

        var addAccountButton = (ImageButton) findViewById(R.id.addAccountButton);
        addAccountButton.setOnClickListener(view -> this.showAddAccountDialog());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 2 is the tab given the knight icon above. On it both floating controls
                // hide, and on any other page they show again, with animation turned off by the
                // false argument.
                if (position == 2) {
                    fabMenu.hideMenu(false);
                    trainingFab.hide(false);
                } else {
                    fabMenu.showMenu(false);
                    trainingFab.show(false);
                }
            }
        });

        // Runs last, after views and observers are set up, because the import reads the account
        // list from the view model at once and may open dialogs.
        handleIncomingIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // Shows the menu icon as the home button. Tapping it opens the drawer through the
        // android.R.id.home case below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.openDrawer(GravityCompat.START);
                return true;
            case R.id.share:
                // Share only requests selection mode. The selectionMode observer in onCreate then
                // starts the action mode.
                this.viewModel.setSelectionMode(OpeningAdapter.SelectionMode.SELECTION);
                return true;
            case R.id.info:
                var intent = new Intent(this, InfoActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
