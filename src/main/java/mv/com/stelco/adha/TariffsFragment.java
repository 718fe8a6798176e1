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

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

import m.d;
import m.f_2;
import m.t;

import mv.com.stelco.adha.api.ApiClient;
import mv.com.stelco.adha.api.TariffPlan;
import mv.com.stelco.adha.tariff.DividerItemDecoration;
import mv.com.stelco.adha.tariff.TariffAdapter;

/**
 * Lists tariff plans and reloads them when MainActivity reports the connection is back.
 */
public class TariffsFragment extends Fragment implements MainActivity.ConnectionListener {

    private RecyclerView tariffList;
    private TextView noInternetText;
    private ProgressBar progressBar;
    private List<TariffPlan> tariffs;
    private Snackbar snackbar;

    public TariffsFragment() {
        // Required empty public constructor
    }

    public static TariffsFragment newInstance() {
        TariffsFragment fragment = new TariffsFragment();
        Bundle args = new Bundle();
        fragment.w1(args);
        return fragment;
    }

    /**
     * Skips the request when the host reports no connection, and onConnected reloads later. When
     * v() is null the request still goes out.
     */
    private void loadTariffs() {
        if (snackbar != null && snackbar.G()) snackbar.t();
        // The cast means a non-null host must be a MainActivity.
        if (v() != null && !((MainActivity) v()).isConnected()) return;
        // The list stays hidden and the progress bar visible until a response or failure arrives.
        tariffList.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        ApiClient.getInstance(C()).getAuthenticatedApi().getTariffs().X(new f_2<TariffPlan[]>() {
            @Override
            public void a(d<TariffPlan[]> call, t<TariffPlan[]> response) {
                progressBar.setVisibility(View.INVISIBLE);
                // Only a 200 result with a non-null body shows the list. Everything else gets an
                // indefinite retry snackbar.
                if (response.b() == 200 && response.a() != null) {
                    tariffs = Arrays.asList(response.a());
                    tariffList.setAdapter(new TariffAdapter(tariffs));
                    tariffList.setVisibility(View.VISIBLE);
                } else {
                    // Without Y() no snackbar is shown. The progress bar is already hidden and the
                    // list stays invisible.
                    if (Y() == null) return;
                    snackbar = Snackbar.make(Y(), R.string.error_generic, Snackbar.LENGTH_INDEFINITE);
                    snackbar.L(R.id.bottom_navigation);
                    snackbar.setAction(R.string.action_retry, new TariffsRetryListener());
                    snackbar.Q();
                }
            }

            @Override
            public void b(d<TariffPlan[]> call, Throwable e) {
                progressBar.setVisibility(View.INVISIBLE);
                // A timeout gets its own message. All other failures share the generic one, and
                // both retry the same way.
                if (e instanceof TimeoutException) {
                    if (Y() == null) return;
                    snackbar = Snackbar.make(Y(), R.string.error_connection_timed_out, Snackbar.LENGTH_INDEFINITE);
                    snackbar.L(R.id.bottom_navigation);
                    snackbar.setAction(R.string.action_retry, new TariffsRetryListener());
                    snackbar.Q();
                } else {
                    if (Y() == null) return;
                    snackbar = Snackbar.make(Y(), R.string.error_generic, Snackbar.LENGTH_INDEFINITE);
                    snackbar.L(R.id.bottom_navigation);
                    snackbar.setAction(R.string.action_retry, new TariffsRetryListener());
                    snackbar.Q();
                }
            }
        });
    }

    @Override
    public void L0() {
        super.L0();
        // Sets both states on every call. v() is cast without a check, so this fragment must be
        // hosted by MainActivity here.
        noInternetText.setVisibility(((MainActivity) v()).isConnected() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads once the views used by loadTariffs are bound.
        loadTariffs();

    }

    @Override
    public void onDisconnected() {
        if (v() == null) return;
        // Posted to the UI thread because view changes must run there.
        v().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                noInternetText.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onConnected() {
        if (v() == null) return;
        v().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                noInternetText.setVisibility(View.GONE);
                // load apis again
                loadTariffs();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers only with a MainActivity host. Others send no connection events.
        if (context instanceof MainActivity) {
            ((MainActivity) context).addConnectionListener(this);
        }
    }

    @Override
    public void q0(Bundle savedInstanceState) {
        super.q0(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_tariffs, container, false);
        noInternetText = root.findViewById(R.id.text_no_internet);
        tariffList = root.findViewById(R.id.list_tariffs);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(
                C());
        tariffList.addItemDecoration(itemDecoration);
        tariffList.setLayoutManager(new LinearLayoutManager(C()));
        progressBar = root.findViewById(R.id.progressbar);

        return root;
    }

    @Override
    public void y0() {
        super.y0();
        // Pairs with addConnectionListener in onAttach so MainActivity stops calling this
        // fragment.
        if (v() instanceof MainActivity) ((MainActivity) v()).removeConnectionListener(this);
    }

    /**
     * Retry re-runs loadTariffs from the top, including its connection check.
     */
    private class TariffsRetryListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            loadTariffs();
        }
    }
}
