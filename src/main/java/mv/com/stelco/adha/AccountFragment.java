/*
 * Shows the details of the selected billing account, plus a no-internet notice that follows
 * connectivity changes. Once the view exists, loadAccount takes the selected account from AppState
 * and requests its details through the authenticated API. On an HTTP 200 response, bindAccount
 * fills the layout's text views; a network failure shows a snackbar whose retry action repeats the
 * request. On attach the fragment registers as a listener with a ConnectivityActivity host and
 * unregisters on detach, so onDisconnected and onConnected can toggle the notice, and onConnected
 * reloads the account.
 */
package mv.com.stelco.adha;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import mv.com.stelco.adha.api.AccountDetails;
import mv.com.stelco.adha.api.ApiClient;
import mv.com.stelco.adha.api.EBillAccount;

import java.net.HttpURLConnection;

public class AccountFragment extends Fragment implements ConnectivityActivity.ConnectivityListener
{
    /**
     * Assigned in onCreateView and used without a null check by onResume and the connectivity
     * callbacks, so those rely on the view having been inflated.
     */
    private TextView noInternetText;

    // Creates the fragment with an empty arguments bundle
    public static AccountFragment newInstance()
    {
        AccountFragment frag = new AccountFragment();
        Bundle b = new Bundle();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Check if there is no internet and set the message visibility
        if (getActivity() != null && getActivity() instanceof ConnectivityActivity)
        {
            // Only shows the notice; it is hidden again only when onConnected runs.
            if (((ConnectivityActivity) getActivity()).isDisconnected())
            {
                noInternetText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // A request is issued each time a view is created, so a fragment whose view is recreated
        // fetches the details again.
        loadAccount();
    }

    private void loadAccount()
    {
        // With no selected account, no request is made and the fields keep whatever the layout
        // defines.
        EBillAccount billAccount = AppState.getSelectedAccount();

        if (billAccount != null)
        {
            // The application context comes from the activity, so a detached fragment skips the
            // call.
            if (getActivity() == null)
                return;

            // Retrofit's enqueue runs the request in the background and, on Android, calls back on
            // the main thread, so bindAccount can set views directly. The view may already be gone
            // by then.
            ApiClient.getInstance(getActivity().getApplicationContext()).getAuthenticatedApi().getAccountDetails(billAccount.getId()).enqueue(new Callback<AccountDetails>()
            {
                @Override
                public void onResponse(Call<AccountDetails> call, Response<AccountDetails> response)
                {
                    // Check the status code
                    switch (response.code())
                    {
                        // 200 OK + user account
                        case HttpURLConnection.HTTP_OK:
                            bindAccount(response.body());
                            break;
                    }
                }

                @Override
                public void onFailure(Call<AccountDetails> call, Throwable t)
                {
                    // The snackbar needs a view to anchor to. It stays until dismissed, and retry
                    // calls loadAccount, which reads the selected account again.
                    if (getView() != null)
                        Snackbar.make(getView(), R.string.error_generic, Snackbar.LENGTH_INDEFINITE).setAction(R.string.action_retry, v -> loadAccount()).show();
                }
            });
        }
    }

    private void bindAccount(AccountDetails account)
    {
        View view = getView();
        // Guards against a response that arrives after the view was destroyed.
        if (view == null) return;

        TextView premises = view.findViewById(R.id.text_premises);
        TextView billingAddress = view.findViewById(R.id.text_billing_address);
        TextView ownerName = view.findViewById(R.id.text_owner);
        TextView consumer = view.findViewById(R.id.text_consumer);
        TextView coName = view.findViewById(R.id.text_coname);
        TextView accountNo = view.findViewById(R.id.text_account);
        TextView meterNo = view.findViewById(R.id.text_meter);
        TextView category = view.findViewById(R.id.text_category);
        TextView phase = view.findViewById(R.id.text_phase);
        TextView xfactor = view.findViewById(R.id.text_xfactor);

        // Premises, billing address and co name are set as returned; the other fields go through
        // AppState.valueOrDash.
        premises.setText(account.getPremises());
        billingAddress.setText(account.getBillingAddress());
        ownerName.setText(AppState.valueOrDash(account.getOwnerName()));
        consumer.setText(AppState.valueOrDash(account.getConsumer()));
        coName.setText(account.getCoName());
        accountNo.setText(AppState.valueOrDash(account.getAccountNo().toString()));
        meterNo.setText(AppState.valueOrDash(account.getMeterNo()));
        category.setText(AppState.valueOrDash(account.getCategoryName()));
        phase.setText(AppState.valueOrDash(account.getPhase()));
        xfactor.setText(AppState.valueOrDash(account.getXfact()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_account, container, false);

        noInternetText =  view.findViewById(R.id.text_no_internet);

        return view;
    }

    @Override
    public void onDisconnected()
    {
        if (getActivity() != null)
        {
            // Views may only be changed on the UI thread, so the change is posted there, whatever
            // thread the callback runs on.
            getActivity().runOnUiThread(() -> noInternetText.setVisibility(View.VISIBLE));
        }
    }

    @Override
    public void onConnected()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(() ->
            {
                noInternetText.setVisibility(View.GONE);
                // Reloading after reconnection fetches details that a request made while offline
                // could not get.
                loadAccount();
            });
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Only a ConnectivityActivity host is registered with; under any other host the
        // connectivity callbacks are never called.
        if (context instanceof ConnectivityActivity)
        {
            ((ConnectivityActivity) context).addListener(this);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Mirrors the registration in onAttach, so the activity stops calling a detached fragment.
        if (getActivity() != null)
        {
            if (getActivity() instanceof ConnectivityActivity)
            {
                ((ConnectivityActivity) getActivity()).removeListener(this);
            }
        }
    }
}
