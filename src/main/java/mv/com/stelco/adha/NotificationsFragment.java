/*
 * Shows the selected account's notifications in a list with pull-to-refresh. loadNotifications
 * runs when the view is created, on a swipe, on a snackbar retry and on reconnect. Each run clears
 * the list and fetches through the authenticated API, then either fills the adapter and empty view
 * or shows a retry snackbar. On attach, the fragment registers with a ConnectivityActivity host to
 * receive connect and disconnect events, which toggle the no-internet text.
 */
package mv.com.stelco.adha;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import mv.com.stelco.adha.api.EBillAccount;
import mv.com.stelco.adha.api.ApiClient;
import mv.com.stelco.adha.api.Notification;
import mv.com.stelco.adha.tariff.DividerItemDecoration;
import mv.com.stelco.adha.tariff.NotificationAdapter;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NotificationsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NotificationsFragment extends Fragment implements ConnectivityActivity.ConnectivityListener{

    private RecyclerView notificationList;
    private Snackbar snackbar;
    private TextView noInternetText;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefresh;

    public NotificationsFragment() {
        // Required empty public constructor
    }

    public static NotificationsFragment newInstance() {
        NotificationsFragment fragment = new NotificationsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loads notifications for the selected account. It returns without a request when getContext() is null,
     * when the host reports disconnected, or when no account is selected. onConnected calls it
     * again after reconnecting.
     */
    private void loadNotifications(){
        // A retry or refresh removes any open error snackbar before starting again.
        if(snackbar != null && snackbar.isShown()) snackbar.dismiss();
        if(getContext() == null) return;
        // The offline check only applies under a ConnectivityActivity host; any other host goes
        // straight on to the request.
        if(getActivity() != null && getActivity() instanceof ConnectivityActivity){
            if(((ConnectivityActivity)getActivity()).isDisconnected()) {
                swipeRefresh.setRefreshing(false);
                return;
            }
        }
        // Removing the adapter empties the list while the new request runs.
        notificationList.setAdapter(null);
        swipeRefresh.setRefreshing(true);
        EBillAccount account = AppState.getSelectedAccount();
        if(account == null) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        ApiClient.getInstance(getContext().getApplicationContext())
                .getAuthenticatedApi()
                .getNotifications(account.getId())
                .enqueue(new Callback<Notification[]>() {
                    @Override
                    public void onResponse(Call<Notification[]> call, Response<Notification[]> response) {
                        if(response.code() == HttpURLConnection.HTTP_OK){
                            // A 200 with no body leaves the list empty and shows no message; only
                            // the spinner stops.
                            if(response.body() != null){
                                // Arrays.asList wraps the response array as a fixed-size list.
                                List<Notification> notifications = Arrays.asList(response.body());
                                notificationList.setAdapter(new NotificationAdapter(getContext(), notifications));
                                // The empty view shows when there are zero notifications;
                                // otherwise it is made invisible, not gone.
                                if(notifications.size() < 1) emptyView.setVisibility(View.VISIBLE);
                                else emptyView.setVisibility(View.INVISIBLE);
                            }
                        }
                        else if(getView() != null){
                            snackbar = Snackbar.make(getView(), R.string.error_generic, Snackbar.LENGTH_LONG);
                            snackbar.setAction(R.string.action_retry, new NotificationsRetryListener());
                            snackbar.show();
                        }
                        // Both branches end the refresh spinner, whatever the result.
                        swipeRefresh.setRefreshing(false);
                    }

                    @Override
                    public void onFailure(Call<Notification[]> call, Throwable e) {
                        if(getView() != null){
                            snackbar = Snackbar.make(getView(), R.string.error_generic, Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction(R.string.action_retry, new NotificationsRetryListener());
                            snackbar.show();
                        }
                        swipeRefresh.setRefreshing(false);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() != null && getActivity() instanceof ConnectivityActivity){
            // This only ever shows the no-internet text; onConnected is what hides it.
            if(((ConnectivityActivity)getActivity()).isDisconnected()) noInternetText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadNotifications();
    }

    private class NotificationsRetryListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            loadNotifications();
        }
    }

    @Override
    public void onDisconnected() {
        if(getActivity() == null) return;
        // Posted with runOnUiThread, so the view change runs on the main thread whichever thread
        // the host calls from.
        Runnable ui = () -> noInternetText.setVisibility(View.VISIBLE);
        getActivity().runOnUiThread(ui);
    }

    @Override
    public void onConnected() {
        if(getActivity() == null) return;
        Runnable ui = () -> {
            noInternetText.setVisibility(View.GONE);
            // A reconnect clears the banner and reloads the list.
            loadNotifications();
        };
        getActivity().runOnUiThread(ui);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This registration is what lets the host's onConnect and onDisconnect reach this
        // fragment.
        if(context instanceof ConnectivityActivity){
            ((ConnectivityActivity) context).addListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = getLayoutInflater().inflate(R.layout.fragment_notifications, container, false);
        noInternetText = root.findViewById(R.id.text_no_internet);
        emptyView = root.findViewById(R.id.tv_empty);
        notificationList = root.findViewById(R.id.list_notifications);
        notificationList.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(
                notificationList.getContext());
        notificationList.addItemDecoration(itemDecoration);
        swipeRefresh = root.findViewById(R.id.swipe_refresh_notifications);
        // Each pull calls loadNotifications, which ends the refresh indicator on every path.
        swipeRefresh.setOnRefreshListener(this::loadNotifications);
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters so the host stops calling into a detached fragment.
        if(getActivity() != null && getActivity() instanceof ConnectivityActivity) ((ConnectivityActivity)getActivity()).removeListener(this);
    }
}
