/*
 * Shows the selected account's bills in a pull-to-refresh list and lets the user open a bill or
 * submit a meter reading. loadBills hands the fetch to the host BillsActivity, which answers
 * through onTariffsLoaded or onTariffsFailed; a failure offers a retry that loads again. The host
 * must implement BillsListener, and when it is a ConnectivityActivity it sends connect and
 * disconnect events to this fragment between onAttach and onDetach. Picking a bill stores it in
 * AppState before the details screen opens, and an OK result from that screen forces a reload.
 */
package mv.com.stelco.adha;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

import mv.com.stelco.adha.api.Bill;
import mv.com.stelco.adha.tariff.BillAdapter;
import mv.com.stelco.adha.tariff.DividerItemDecoration;

public class BillsFragment extends Fragment implements TariffsCallback, BillAdapter.OnBillClickListener, ConnectivityActivity.ConnectivityListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView billsList;

    private LinearLayout submitLayout;
    private Button submitButton;

    private TextView noInternetText;
    private Snackbar snackbar;
    /**
     * Set when a bill opens the details screen and cleared in onResume, so repeated taps before
     * that screen returns start only one activity.
     */
    private Boolean navigating = false;

    public BillsFragment() {
        // Required empty public constructor
    }

    public static BillsFragment newInstance() {
        BillsFragment fragment = new BillsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        navigating = false;
        if(getActivity() != null && getActivity() instanceof ConnectivityActivity) {
            boolean disconnected = ((ConnectivityActivity) getActivity()).isDisconnected();
            if(disconnected)
                noInternetText.setVisibility(View.VISIBLE);
        }
        // Checked on every resume, so the submit area follows whatever account AppState holds each
        // time this screen comes back.
        submitLayout.setVisibility(AccountRules.canSubmitReading(AppState.getSelectedAccount()) ? View.VISIBLE : View.GONE);
    }

    /**
     * The refresh flag goes straight to BillsActivity.fetchBills: pull-to-refresh, retry and an OK
     * return from bill details pass true, while the first load and reconnection pass false.
     */
    public void loadBills(Boolean refresh) {
        if(snackbar != null && snackbar.isShown())
            snackbar.dismiss();

        if(getActivity() != null && getActivity() instanceof ConnectivityActivity) {
            boolean disconnected = ((ConnectivityActivity) getActivity()).isDisconnected();
            if(disconnected) {
                // Offline, no fetch is made, and a spinner started by a pull is stopped here
                // because no callback will arrive to stop it.
                refreshLayout.setRefreshing(false);
                return;
            }
        }
        
        // Removing the adapter empties the list, so old bills are not shown while the new ones
        // load.
        billsList.setAdapter(null);
        ((BillsActivity)getActivity()).fetchBills(refresh, this);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The first load waits until the view exists, because loadBills uses refreshLayout and
        // billsList, which are set in onCreateView.
        loadBills(false);
    }

    @Override
    public void onDisconnected() {
        if(getActivity() == null) {
            return;
        }
        // Posted to the UI thread so the view changes there, whichever thread reported the event.
        getActivity().runOnUiThread(() -> {
            noInternetText.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onConnected() {
        if(getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            noInternetText.setVisibility(View.GONE);
            loadBills(false);
        });
    }

    @Override
    public void onTariffsLoaded(List<Bill> bills) {
        // Each load builds a new adapter, with this fragment as the click listener for the rows.
        refreshLayout.setRefreshing(false);
        BillAdapter adapter = new BillAdapter(getContext(), bills, this);
        billsList.setAdapter(adapter);
    }

    @Override
    public void onBillSelected(Bill bill) {
        if(!navigating) {
            navigating = true;
            AppState.setSelectedBill(bill);

            Intent intent = new Intent(getContext(), BillDetailsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 202);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the details screen (request 202) forces a refresh; every other
        // result goes to the default handling.
        if(requestCode == 202 && resultCode == Activity.RESULT_OK) {
            loadBills(true);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onTariffsFailed() {
        // Fetch callbacks can arrive after the view is gone, and without a view there is nothing
        // to anchor the snackbar to.
        if(getView() == null) {
            return;
        }
        refreshLayout.setRefreshing(false);
        // Indefinite, so the error stays until the user retries or the next loadBills dismisses
        // it.
        snackbar = Snackbar.make(getView(), R.string.error_generic, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.action_retry, new RetryClickListener());
        snackbar.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement BillsListener is rejected with a RuntimeException at
        // attach time.
        if (context instanceof BillsListener) {

        } else {
            throw new RuntimeException(context.toString()
                    + " must implement BillsListener");
        }

        // This registration is undone in onDetach, so the activity stops calling the fragment once
        // it is detached.
        if(context instanceof ConnectivityActivity) {
            ((ConnectivityActivity) context).addListener(this);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_bills, container, false);

        noInternetText = view.findViewById(R.id.text_no_internet);

        submitLayout = view.findViewById(R.id.layout_reading_submit);
        submitButton = view.findViewById(R.id.button_submit);

        // The submit area shows only if the rule allows submission when the view is created;
        // onResume checks again, so the click listener is always attached.
        if(AccountRules.canSubmitReading(AppState.getSelectedAccount())) {
            submitLayout.setVisibility(View.VISIBLE);
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage read and write permissions are requested on each click; the reading is
                // submitted through BillsActivity only when every requested permission is granted,
                // and nothing happens otherwise.
                Dexter.withContext(getContext())
                        .withPermissions(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        // Continuing on rationale goes straight back to the system prompt, without
                        // an explanation screen of its own.
                        permissionToken.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                        if(multiplePermissionsReport.areAllPermissionsGranted()) {
                            BillsActivity activity = (BillsActivity) getActivity();
                            // The fragment may be detached by the time the permission result
                            // arrives.
                            if(activity != null) {
                                activity.submitReading();
                            }
                        }
                    }
                }).check();
            }
        });

        billsList = view.findViewById(R.id.list_bills);
        billsList.setLayoutManager(new LinearLayoutManager(getContext()));

        DividerItemDecoration divider = new DividerItemDecoration(billsList.getContext());

        billsList.addItemDecoration(divider);

        refreshLayout = view.findViewById(R.id.swipe_refresh_bills);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadBills(true);
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if(getActivity() != null && getActivity() instanceof ConnectivityActivity) {
            ((ConnectivityActivity) getActivity()).removeListener(this);
        }
    }

    private class RetryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            loadBills(true);
        }
    }

    public interface BillsListener {

    }
}
