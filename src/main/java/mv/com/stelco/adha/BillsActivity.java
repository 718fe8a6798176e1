/*
 * Hosts one account's tabs. A bottom navigation bar swaps one fragment at a time into
 * content_frame, and the fragments call back here to fetch bills, start a reading submission or
 * edit the account. The selected account and its bills are shared with the other screens through
 * AppState. fetchBills fills the bills there, and selectAccount clears both the account and the
 * bills before it looks the account up. A 401 on the bills request, or an account missing from the
 * categories, closes the screen with result 401.
 */
package mv.com.stelco.adha;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

import java.net.HttpURLConnection;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import mv.com.stelco.adha.api.ApiClient;
import mv.com.stelco.adha.api.Bill;
import mv.com.stelco.adha.api.Category;
import mv.com.stelco.adha.api.EBillAccount;

/**
 * Hosts the bills, usage, account and notifications tabs of the account selected in AppState, or
 * of the Double "accountNo" extra (a push message), selected from the user's categories first.
 * Finishes with result code 401 when the server no longer knows the account, so the accounts list
 * reloads.
 */
public class BillsActivity extends ConnectivityActivity implements BottomNavigationView.OnNavigationItemSelectedListener, BillsFragment.BillsListener, UsageFragment.OnFragmentInteractionListener, EditAccountDialog.EditAccountListener {

    private static final int SUBMIT_READING_REQUEST = 205;

    /**
     * The fragment tag is the menu id as text.
     */
    private void showFragment(int itemId) {
        Fragment fragment;
        // Any id other than usage, account or notifications falls to the bills tab, nav_bills
        // included.
        switch (itemId) {
            case R.id.nav_usage:
                fragment = UsageFragment.newInstance();
                break;
            case R.id.nav_account:
                fragment = AccountFragment.newInstance();
                break;
            case R.id.nav_notifications:
                fragment = NotificationsFragment.newInstance();
                break;
            default:
                fragment = BillsFragment.newInstance();
                break;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment the frame held, so only one tab's fragment is attached
        // at a time.
        ft.replace(R.id.content_frame, fragment, Integer.toString(itemId));
        // commit is asynchronous, so the new fragment attaches on a later pass of the main loop.
        ft.commit();
    }

    /**
     * Stores the user's categories in AppState as the accounts list does, selects the account and
     * loads the tabs; an account the user has not added ends as a 401 from the server does.
     */
    private void selectAccount(long accountNo) {
        // Clearing both means nothing from an earlier account is reused while the categories load.
        // A fetchBills call in that window fails instead of answering with old bills.
        AppState.setSelectedAccount(null);
        AppState.setBills(null);
        ApiClient.getInstance(this).getAuthenticatedApi().getCategories().enqueue(new Callback<Category[]>() {
            @Override
            public void onResponse(Call<Category[]> call, Response<Category[]> response) {
                if (response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                    // The categories are stored before the search, so they are kept even when the
                    // account is not found.
                    AppState.setAccounts(Arrays.asList(response.body()));
                    for (Category category : response.body()) {
                        for (EBillAccount account : category.getEbillAccounts()) {
                            // The first match across all categories wins. The number being
                            // compared is the double extra cut to long.
                            if (account.getAccountNo() == accountNo) {
                                // Reuses the edit callback to store the account in AppState and
                                // set the title before the bills tab reads it.
                                onAccountSaved(account);
                                showFragment(R.id.nav_bills);
                                return;
                            }
                        }
                    }
                    setResult(401);
                    finish();
                } else {
                    // On a failed categories request the bills tab still opens. With no selected
                    // account, its fetch then reports failure.
                    showFragment(R.id.nav_bills);
                }
            }

            @Override
            public void onFailure(Call<Category[]> call, Throwable t) {
                showFragment(R.id.nav_bills);
            }
        });
    }

    /**
     * Answers from AppState unless refresh is set or no bills are stored; otherwise fetches the
     * selected account's bills and stores them in AppState before calling back.
     */
    public void fetchBills(Boolean refresh, TariffsCallback callback) {
        EBillAccount account = AppState.getSelectedAccount();
        // refresh is unboxed here, so it must not be null. A stored list is returned as it is,
        // even an empty one.
        if (!refresh && AppState.getBills() != null) {
            callback.onTariffsLoaded(AppState.getBills());
            return;
        }
        // Reached, for example, when selectAccount cleared the account and its categories request
        // then failed.
        if (account == null) {
            callback.onTariffsFailed();
            return;
        }
        ApiClient.getInstance(this).getAuthenticatedApi().getBills(account.getAccountNo()).enqueue(new Callback<Bill[]>() {
            @Override
            public void onResponse(Call<Bill[]> call, Response<Bill[]> response) {
                if (response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                    AppState.setBills(Arrays.asList(response.body()));
                    // The callback gets the list read back from AppState, the same list that later
                    // non-refresh calls return.
                    callback.onTariffsLoaded(AppState.getBills());
                } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // The accounts list reloads on this result.
                    setResult(401);
                    finish();
                } else {
                    callback.onTariffsFailed();
                }
            }

            @Override
            public void onFailure(Call<Bill[]> call, Throwable t) {
                // Network failures only reach the callback, while a 401 closes the whole screen.
                callback.onTariffsFailed();
            }
        });
    }

    /**
     * Asks for the photo's source; ImagePickerActivity reads option 1 as the gallery, anything
     * else as the camera.
     */
    public void submitReading() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_submit_reading);
        // which is the chosen index in reading_sources, passed on as the option extra.
        builder.setItems(R.array.reading_sources, (dialogInterface, which) -> {
            Intent intent = new Intent(BillsActivity.this, ImagePickerActivity.class);
            intent.putExtra("option", which);
            startActivityForResult(intent, SUBMIT_READING_REQUEST);
        });
        builder.show();
    }

    @Override
    public void onAccountSaved(EBillAccount account) {
        // Called by EditAccountDialog after a save and by selectAccount. The stored account is
        // what fetchBills and the tabs read.
        AppState.setSelectedAccount(account);
        setTitle(account.getLabel());
    }

    @Override
    public void onError(String message) {
        // A toast shows above the dialog, which stays open for another try.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bills, menu);
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Reselecting the current tab does nothing, so its fragment is not rebuilt. Returning true
        // keeps the item shown as selected.
        if (!menuItem.isChecked()) {
            showFragment(menuItem.getItemId());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The dialog needs the categories and the account from AppState.
        if (item.getItemId() == R.id.action_edit) {
            // When either value is missing, the tap is still consumed and nothing opens.
            if (AppState.getAccounts() != null && AppState.getSelectedAccount() != null) {
                new EditAccountDialog(this, this).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bills);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(this);
        bottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        // A recreated activity keeps the fragment the manager restored. A push message's account
        // is selected before the tabs load.
        if (savedInstanceState == null && getIntent().hasExtra("accountNo")) {
            selectAccount((long) getIntent().getDoubleExtra("accountNo", -1));
        } else if (savedInstanceState == null) {
            showFragment(R.id.nav_bills);
        }
        // On the push path, selectAccount has already cleared the account synchronously, so the
        // title is set later by onAccountSaved.
        if (AppState.getSelectedAccount() != null) {
            setTitle(AppState.getSelectedAccount().getLabel());
        }
    }
}
