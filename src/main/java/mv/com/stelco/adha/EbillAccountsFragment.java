/*
 * Lists the user's e-bill accounts grouped by category, fetching them from the API on every
 * resume, pull, reconnection, added account and retry. refreshAccounts stores the categories in
 * AppState and in a field, then rebuilds the list with the remembered category expanded. Tapping
 * an account fetches its bills into AppState before BillsActivity opens. Errors use one shared
 * snackbar field, and the host MainActivity supplies the connection state and events. The options
 * menu adds accounts, opens category management and email subscription, and shows one-time hints.
 */
package mv.com.stelco.adha;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.snackbar.Snackbar;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import mv.com.stelco.adha.api.ApiClient;
import mv.com.stelco.adha.api.Bill;
import mv.com.stelco.adha.api.Category;
import mv.com.stelco.adha.api.EBillAccount;
import mv.com.stelco.adha.tariff.AccountCategoryAdapter;

public class EbillAccountsFragment extends Fragment implements AddAccountDialog.Listener, AccountCategoryAdapter.AccountCategoryListener, MainActivity.ConnectionListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView accountsList;
    private TextView noInternetText;
    private AddAccountDialog addAccountDialog;
    private ProgressDialog progressDialog;
    private Snackbar snackbar;
    /**
     * The category list from the last successful load; it is given to the add-account dialog when
     * that dialog is first built.
     */
    private List<Category> accounts;

    /**
     * Index of the expanded category. It is restored from shared preferences in onCreateView and
     * saved in onCategoryExpanded, and defaults to 0.
     */
    private int selectedCategory = 0;

    /**
     * Dismisses any visible snackbar and builds a new one in the snackbar field without showing
     * it. It returns null when the view is gone, so callers check for null, then set an action on
     * the field and call show.
     */
    private Snackbar showSnackbar(int string, int duration) {
        if(snackbar != null && snackbar.isShown())
            snackbar.dismiss();

        if(getView() == null) {
            return null;
        }

        snackbar = Snackbar.make(getView(), string, duration);

        // Anchored to the bottom navigation so the snackbar appears above that bar.
        snackbar.setAnchorView(R.id.bottom_navigation);

        return snackbar;
    }

    /**
     * Same as showSnackbar, but for text known only at run time, such as an error message passed
     * back by the add-account dialog.
     */
    private Snackbar showTextSnackbar(CharSequence text, int duration) {
        if(snackbar != null && snackbar.isShown())
            snackbar.dismiss();

        if(getView() == null) {
            return null;
        }

        snackbar = Snackbar.make(getView(), text, duration);

        snackbar.setAnchorView(R.id.bottom_navigation);

        return snackbar;
    }

    public EbillAccountsFragment() {
        // Required empty public constructor
    }

    public static EbillAccountsFragment newInstance() {
        EbillAccountsFragment fragment = new EbillAccountsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing without a MainActivity or a connection. The dialog is built on first use with
     * the category list and index current at that moment, then reused, and a call while it is
     * already showing does not show it again.
     */
    private void showAddAccountDialog(int selected) {
        MainActivity activity = (MainActivity) getActivity();

        if(activity == null) {
            return;
        }

        if(!activity.isConnected()) {
            return;
        }

        if(addAccountDialog == null) {
            addAccountDialog = new AddAccountDialog(activity, accounts, selected,this);
        }

        if(!addAccountDialog.isShowing()) {
            addAccountDialog.show();
        }
    }

    private void showAddAccountTip() {
        if (getActivity() == null) {
            return;
        }

        List<Category> categories = AppState.getAccounts();

        if(categories == null) {
            return;
        }

        // The add-account hint goes ahead only when there is exactly one category and it has no
        // accounts; one category with 0 accounts continues, while two categories, or one category
        // with 1 account, return here.
        if (categories.size() != 1 || categories.get(0).getEbillAccounts().length > 0) {
            return;
        }

        // The hint is skipped when AccountRules reports this preference key as already shown.
        boolean isShown = AccountRules.isTapTargetShown(getActivity().getApplicationContext(), getString(R.string.pref_tap_target_add_account));

        if (isShown) {
            return;
        }

        FragmentActivity activity = getActivity();

        TapTarget target = TapTarget.forView(
                getActivity().findViewById(R.id.action_add_account),
                "Add new account.",
                ""
        );
        target.outerCircleColor(R.color.colorAccent);
        target.outerCircleAlpha(0.96f);
        target.targetCircleColor(R.color.white);
        target.titleTextSize(20);
        target.titleTextColor(R.color.white);
        target.descriptionTextSize(10);
        target.descriptionTextColor(R.color.white);
        target.textColor(R.color.white);
        target.dimColor(R.color.black);
        target.drawShadow(true);
        target.cancelable(true);
        target.tintTarget(true);
        target.transparentTarget(false);
        target.targetRadius(60);

        TapTargetView.showFor(activity, target, new TapTargetView.Listener() {
            @Override
            public void onTargetClick(TapTargetView tapTargetView) {
                super.onTargetClick(tapTargetView);
            }
        });
    }

    private void showCategoriesTip() {
        if (getActivity() == null) {
            return;
        }

        List<Category> categories = AppState.getAccounts();

        if(categories == null) {
            return;
        }

        // The categories hint goes ahead when the list is empty or holds one category with at
        // least two accounts; one category with 3 accounts continues, while two categories, or one
        // with 1 account, return here.
        if (categories.size() > 1 || (categories.size() == 1 && categories.get(0).getEbillAccounts().length < 2)) {
            return;
        }

        boolean isShown = AccountRules.isTapTargetShown(getActivity().getApplicationContext(), getString(R.string.pref_tap_target_manage_categories));

        if (isShown) {
            return;
        }

        FragmentActivity activity = getActivity();
        TapTarget target = TapTarget.forView(
                getActivity().findViewById(R.id.action_categories),
                "Categorise your accounts.",
                ""
        );
        target.outerCircleColor(R.color.colorAccent);
        target.outerCircleAlpha(0.96f);
        target.targetCircleColor(R.color.white);
        target.titleTextSize(20);
        target.titleTextColor(R.color.white);
        target.descriptionTextSize(10);
        target.descriptionTextColor(R.color.white);
        target.textColor(R.color.white);
        target.dimColor(R.color.black);
        target.drawShadow(true);
        target.cancelable(true);
        target.tintTarget(true);
        target.transparentTarget(false);
        target.targetRadius(60);

        TapTargetView.showFor(activity, target, new TapTargetView.Listener() {
            @Override
            public void onTargetClick(TapTargetView tapTargetView) {
                super.onTargetClick(tapTargetView);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Adding needs a loaded, non-empty category list; otherwise the tap is consumed with no
        // effect.
        if (id == R.id.action_add_account) {
            List<Category> accounts = AppState.getAccounts();

            if(accounts != null && accounts.size() > 0) {
                showAddAccountDialog(selectedCategory);
            }
            return true;
        } else if (id == R.id.action_categories) {
            Intent intent = new Intent(getContext(), CategoryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            List<Category> accounts = AppState.getAccounts();

            // Category management (request 110) opens only when categories are loaded; otherwise a
            // short error snackbar with retry is shown, using the field that showSnackbar just
            // filled.
            if(accounts != null && accounts.size() > 0) {
                startActivityForResult(intent, 110);
            } else if(getView() != null && showSnackbar(R.string.error_generic, Snackbar.LENGTH_SHORT) != null) {
                snackbar.setAction(R.string.action_retry, new RetryClickListener());
                snackbar.show();
            }
            return true;
        } else if(id == R.id.action_subscribe) {
            if(getContext() != null) {
                AddEmailDialog addEmailDialog = new AddEmailDialog(getContext());
                addEmailDialog.show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() != null) {
            // Casts the host to MainActivity; the offline label follows its connection state on
            // each resume.
            boolean connected = ((MainActivity) getActivity()).isConnected();
            noInternetText.setVisibility(connected ? View.GONE : View.VISIBLE);
        }

        // Categories are fetched again on every resume, which also covers coming back from other
        // screens.
        refreshAccounts();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    void refreshAccounts() {
        // Any exception in this probe ends the refresh before views or the API are touched; the
        // null checks above it only log.
        try {
            if(getActivity() == null) {
                Log.d("refreshAccounts", "null activity");
            }

            if(getContext() == null) {
                Log.d("refreshAccounts", "null context");
            }
            // throws when the fragment is not attached
            getString(R.string.error_generic);
        } catch (Exception e) {
            return;
        }

        if(snackbar != null && snackbar.isShown())
            snackbar.dismiss();

        // Offline: no request is made, and a spinner started by a pull is stopped.
        if(!((MainActivity) getActivity()).isConnected()) {
            refreshLayout.setRefreshing(false);
            return;
        }

        // The spinner is also turned on for loads that a pull did not start, and both callbacks
        // below turn it off.
        refreshLayout.setRefreshing(true);
        ApiClient.getInstance(getContext().getApplicationContext())
                .getAuthenticatedApi()
                .getCategories()
                .enqueue(new Callback<Category[]>() {
                    @Override
                    public void onResponse(Call<Category[]> call, Response<Category[]> response) {
                        refreshLayout.setRefreshing(false);

                        // Only a 200 with a body counts as success; any other status, or a missing
                        // body, shows an indefinite error with retry.
                        if(response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                            // Arrays.asList gives a fixed-size list over the response array,
                            // shared by this field and AppState.
                            accounts = Arrays.asList(response.body());
                            AppState.setAccounts(accounts);

                            // The adapter opens with the remembered category expanded and reports
                            // account taps and expansions back to this fragment.
                            AccountCategoryAdapter adapter = new AccountCategoryAdapter(accounts, selectedCategory, getContext(), EbillAccountsFragment.this);

                            accountsList.setAdapter(adapter);
                        } else {
                            if(getView() == null) {
                                return;
                            }
                            if(showSnackbar(R.string.error_generic, Snackbar.LENGTH_INDEFINITE) == null) {
                                return;
                            }
                            snackbar.setAction(R.string.action_retry, new RetryClickListener());
                            snackbar.show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Category[]> call, Throwable t) {
                        refreshLayout.setRefreshing(false);

                        // A socket timeout gets its own message; every other failure uses the
                        // generic one, and both offer retry.
                        if(t instanceof SocketTimeoutException) {
                            if(showSnackbar(R.string.error_connection_timed_out, Snackbar.LENGTH_INDEFINITE) == null) {
                                return;
                            }
                            snackbar.setAction(R.string.action_retry, new RetryClickListener());
                            snackbar.show();
                        } else {
                            if(showSnackbar(R.string.error_generic, Snackbar.LENGTH_INDEFINITE) == null) {
                                return;
                            }
                            snackbar.setAction(R.string.action_retry, new RetryClickListener());
                            snackbar.show();
                        }
                    }
                });
    }

    @Override
    public void onDisconnected() {
        if(getActivity() == null) {
            return;
        }

        // Runs on the UI thread so views change there, whichever thread reports the event; an open
        // snackbar is closed so only the offline label remains.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }

                noInternetText.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onConnected() {
        if(getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On reconnect the label is hidden and the categories are loaded again.
                noInternetText.setVisibility(View.GONE);
                refreshAccounts();
            }
        });
    }

    @Override
    public void showError(String message) {
        // The dialog gets this fragment as its listener only when it is built in
        // showAddAccountDialog, so the field is set by the time it reports an error.
        addAccountDialog.dismiss();

        if(showTextSnackbar(message, Snackbar.LENGTH_LONG) != null) {
            snackbar.show();
        }
    }

    @Override
    public void onAccountAdded(EBillAccount account) {
        // A new account is shown by reloading every category from the server.
        refreshAccounts();
    }

    @Override
    public void onAccountClick(EBillAccount account) {
        MainActivity activity = (MainActivity) getActivity();

        if(activity == null) {
            return;
        }

        if(!activity.isConnected()) {
            return;
        }

        // One progress dialog is reused; while it is showing, further taps return here, so only
        // one bills request runs at a time.
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
        } else {
            if(progressDialog.isShowing()) {
                return;
            }
        }

        progressDialog.setMessage("Loading Account...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The request takes its account number from the selected account in AppState, so that
        // account must be set before this call.
        ApiClient.getInstance(getContext())
                .getAuthenticatedApi()
                .getBills(AppState.getSelectedAccount().getAccountNo())
                .enqueue(new Callback<Bill[]>() {
                    @Override
                    public void onResponse(Call<Bill[]> call, Response<Bill[]> response) {
                        progressDialog.cancel();

                        if(response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                            // The bills reach BillsActivity through AppState, which is set before
                            // the activity starts with request 201.
                            AppState.setBills(Arrays.asList(response.body()));

                            Intent intent = new Intent(getActivity(), BillsActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivityForResult(intent, 201);
                        } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            if(showSnackbar(R.string.error_account_not_found, Snackbar.LENGTH_SHORT) == null) {
                                return;
                            }
                            snackbar.show();
                        } else {
                            if(showSnackbar(R.string.error_generic, Snackbar.LENGTH_SHORT) == null) {
                                return;
                            }
                            snackbar.show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Bill[]> call, Throwable t) {
                        progressDialog.cancel();

                        if(t instanceof SocketTimeoutException) {
                            if(showSnackbar(R.string.error_connection_timed_out, Snackbar.LENGTH_SHORT) == null) {
                                return;
                            }
                            snackbar.show();
                        } else {
                            if(showSnackbar(R.string.error_generic, Snackbar.LENGTH_SHORT) == null) {
                                return;
                            }
                            snackbar.show();
                        }
                    }
                });
    }

    @Override
    public void onCategoryExpanded(int category) {
        // Kept in memory and in shared preferences, so onCreateView can reopen the same category
        // next time.
        selectedCategory = category;

        if (getActivity() != null) {
            SharedPreferences sharedPreferences = getActivity()
                    .getApplicationContext()
                    .getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

            sharedPreferences
                    .edit()
                    .putInt(getContext().getString(R.string.pref_selected_ebill_account_category), selectedCategory)
                    .apply();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BillsActivity finishing with result code 401 makes the accounts list reload; requests
        // other than 201 and 110 go to the default handling.
        if(requestCode == 201 && resultCode == 401) {
            refreshAccounts();
        } else if(requestCode == 110) {
            // results from the categories screen are ignored
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Connection events are subscribed here and unsubscribed in onDetach.
        if(context instanceof MainActivity) {
            ((MainActivity) context).addConnectionListener(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() != null) {
            getActivity().getMenuInflater().inflate(R.menu.main, menu);
        }
        
        // The hints run 2000 ms after the menu is created, because both look up menu item views in
        // the activity. Their conditions never overlap, so at most one hint appears.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showAddAccountTip();
                showCategoriesTip();
            }
        }, 2000);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Lets the fragment add the main menu through onCreateOptionsMenu.
        setHasOptionsMenu(true);

        // Restores the last expanded category, or 0 when none was saved, before the first
        // refreshAccounts in onResume builds the adapter.
        selectedCategory = getActivity().getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getInt(getContext().getString(R.string.pref_selected_ebill_account_category), 0);

        View view = inflater.inflate(R.layout.fragment_ebill_accounts, container, false);

        noInternetText = view.findViewById(R.id.text_no_internet);

        refreshLayout = view.findViewById(R.id.swipe_refresh_ebill_accounts);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull runs the same refresh; when offline it only stops the spinner.
                refreshAccounts();
            }
        });

        accountsList = view.findViewById(R.id.rv_ebill_account_categories);
        accountsList.setLayoutManager(new LinearLayoutManager(getContext()));

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        
        if(getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).removeConnectionListener(this);
        }
    }

    private class RetryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            refreshAccounts();
        }
    }
}
