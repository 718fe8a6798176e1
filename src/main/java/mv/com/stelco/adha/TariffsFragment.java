/*
 * Shows the tariff rates in a list, fetched through the authenticated API when the view is
 * created, on a snackbar retry and whenever the MainActivity host reports a reconnect. While a
 * request runs, the list is hidden and a progress bar is shown. Success fills a TariffAdapter, and
 * any other outcome shows an indefinite retry snackbar anchored above the bottom navigation. The
 * fragment registers as a connection listener on attach and removes itself on detach, and it uses
 * the host's isConnected both to skip requests and to show the no-internet text.
 */
package mv.com.stelco.adha;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.net.SocketTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import mv.com.stelco.adha.api.ApiClient;
import mv.com.stelco.adha.api.TariffPlan;
import mv.com.stelco.adha.tariff.DividerItemDecoration;
import mv.com.stelco.adha.tariff.TariffAdapter;

public class TariffsFragment extends Fragment implements MainActivity.ConnectionListener {

    private RecyclerView tariffList;
    private TextView noInternetText;
    private ProgressBar progressBar;
    /**
     * Holds the last successfully loaded tariff list; it is replaced only on a 200 with a body.
     */
    private List<TariffPlan> tariffs;
    private Snackbar snackbar;

    public TariffsFragment() {
        // Required empty public constructor
    }

    public static TariffsFragment newInstance() {
        TariffsFragment fragment = new TariffsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Skips the request when the host reports no connection, and onConnected reloads later. When
     * getActivity() is null the request still goes out.
     */
    private void loadTariffs() {
        if (snackbar != null && snackbar.isShown()) snackbar.dismiss();
        // The host is cast to MainActivity without a check, so a host of another type would throw
        // here.
        if (getActivity() != null && !((MainActivity) getActivity()).isConnected()) return;
        // The list stays hidden until a successful response makes it visible again.
        tariffList.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        ApiClient.getInstance(getContext()).getAuthenticatedApi().getTariffRates().enqueue(new Callback<TariffPlan[]>() {
            @Override
            public void onResponse(Call<TariffPlan[]> call, Response<TariffPlan[]> response) {
                // Each callback hides the progress bar first, so the spinner never outlives a
                // request.
                progressBar.setVisibility(View.INVISIBLE);
                // This needs both a 200 code and a non-null body; a 200 without a body goes to the
                // error snackbar.
                if (response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                    tariffs = Arrays.asList(response.body());
                    tariffList.setAdapter(new TariffAdapter(tariffs));
                    tariffList.setVisibility(View.VISIBLE);
                } else {
                    // Without getView() no snackbar is shown. The progress bar is already hidden and the
                    // list stays invisible.
                    if (getView() == null) return;
                    snackbar = Snackbar.make(getView(), R.string.error_generic, Snackbar.LENGTH_INDEFINITE);
                    // Anchoring keeps the snackbar above the bottom navigation bar rather than
                    // under it.
                    snackbar.setAnchorView(R.id.bottom_navigation);
                    snackbar.setAction(R.string.action_retry, new TariffsRetryListener());
                    snackbar.show();
                }
            }

            @Override
            public void onFailure(Call<TariffPlan[]> call, Throwable e) {
                progressBar.setVisibility(View.INVISIBLE);
                // A timeout gets its own message and every other failure shares the generic one;
                // both keep the retry action.
                if (e instanceof SocketTimeoutException) {
                    if (getView() == null) return;
                    snackbar = Snackbar.make(getView(), R.string.error_connection_timed_out, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAnchorView(R.id.bottom_navigation);
                    snackbar.setAction(R.string.action_retry, new TariffsRetryListener());
                    snackbar.show();
                } else {
                    if (getView() == null) return;
                    snackbar = Snackbar.make(getView(), R.string.error_generic, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAnchorView(R.id.bottom_navigation);
                    snackbar.setAction(R.string.action_retry, new TariffsRetryListener());
                    snackbar.show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets both states on every call. getActivity() is cast without a check, so this fragment must be
        // hosted by MainActivity here.
        noInternetText.setVisibility(((MainActivity) getActivity()).isConnected() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadTariffs();

    }

    @Override
    public void onDisconnected() {
        if (getActivity() == null) return;
        // The change is posted to the main thread whichever thread delivers the event.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                noInternetText.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onConnected() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The banner is hidden before loadTariffs runs its own connectivity check again.
                noInternetText.setVisibility(View.GONE);
                // load apis again
                loadTariffs();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity host gets this fragment as a listener.
        if (context instanceof MainActivity) {
            ((MainActivity) context).addConnectionListener(this);
        }
    }

    /**
     * This only defers to the superclass; no state is restored here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_tariffs, container, false);
        noInternetText = root.findViewById(R.id.text_no_internet);
        tariffList = root.findViewById(R.id.list_tariffs);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(
                getContext());
        // The divider and layout manager are set once here, and each load only swaps the adapter.
        tariffList.addItemDecoration(itemDecoration);
        tariffList.setLayoutManager(new LinearLayoutManager(getContext()));
        progressBar = root.findViewById(R.id.progressbar);

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the registration made in onAttach.
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).removeConnectionListener(this);
    }

    private class TariffsRetryListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Retry reruns the whole load, which dismisses this snackbar first.
            loadTariffs();
        }
    }
}
