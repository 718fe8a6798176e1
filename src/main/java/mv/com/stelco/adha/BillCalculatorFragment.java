/*
 * Collects a location, a customer category, two meter readings and a number of days, checks them
 * locally, and asks the authenticated API to compute a bill. The chosen location and category are
 * sent as 1-based positions in two fixed option arrays. The returned line items are listed in a
 * RecyclerView, and their sum is shown as a formatted total. A non-cancelable progress dialog
 * covers each request and is cancelled on every exit path of calculateBill. Between onAttach and
 * onDetach the fragment is registered with the hosting MainActivity as a connection listener, and
 * it toggles a no-internet banner from those callbacks and from onResume.
 */
package mv.com.stelco.adha;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import mv.com.stelco.adha.api.ApiClient;
import mv.com.stelco.adha.api.BillItem;
import mv.com.stelco.adha.tariff.BillDetailAdapter;

public class BillCalculatorFragment extends Fragment implements View.OnClickListener, MainActivity.ConnectionListener {

    /**
     * Only one snackbar is held at a time; each show helper dismisses the visible one before
     * making a new one.
     */
    private Snackbar snackbar;

    private ProgressDialog progressDialog;

    private TextView noInternetText;
    private AutoCompleteTextView locationInput;
    private AutoCompleteTextView categoryInput;
    private RecyclerView recyclerView;

    private TextView totalText;
    private RelativeLayout totalLayout;
    private EditText daysInput;
    private EditText previousReadingInput;
    private EditText currentReadingInput;

    /**
     * Labels for the two pickers. Their order fixes the numeric codes sent to the API (position
     * plus one), so reordering them changes the request.
     */
    private String[] locationOptions = {"Malé", "Islands"};
    private String[] categoryOptions = {"Domestic", "Commercial", "Government"};


    public BillCalculatorFragment() {
    }

    private void calculateBill() {
        // Hide the previous result so old items and an old total are not shown while the new
        // request runs.
        totalLayout.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Calculating...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Stays -1 when the field text matches no option, for example when nothing has been picked
        // yet, and -1 is then passed to the API unchanged. A match gives its 1-based position, so
        // "Islands" becomes 2 here and "Government" becomes 3 below.
        int location = -1;
        for (int i=0; i < locationOptions.length; i++) {
            if (locationInput.getText().toString().equals(locationOptions[i])) {
                location = i + 1;
                break;
            }
        }
        int category = -1;
        for (int i=0; i < categoryOptions.length; i++) {
            if (categoryInput.getText().toString().equals(categoryOptions[i])) {
                category = i + 1;
                break;
            }
        }

        int previousReading;
        int currentReading;
        int days;

        // parseInt rejects empty fields, non-digits and values outside int range. Any such failure
        // ends the method here with a message and no request.
        try {
            previousReading = Integer.parseInt(previousReadingInput.getText().toString());
            currentReading = Integer.parseInt(currentReadingInput.getText().toString());
            days = Integer.parseInt(daysInput.getText().toString());
        } catch (Exception e) {
            progressDialog.cancel();
            showSnackbarText("Please enter valid values.", Snackbar.LENGTH_SHORT).show();
            return;
        }

        // Readings must be non-negative and strictly rising, and days must be at least one. For
        // example, previous 1200, current 1350 and days 30 pass, while equal readings or days 0
        // are refused.
        if (previousReading < 0 || currentReading < 0 || previousReading >= currentReading || days < 1) {
            progressDialog.cancel();
            showSnackbarText("Please enter valid values.", Snackbar.LENGTH_SHORT).show();
            return;
        }

        ApiClient.getInstance(getContext()).getAuthenticatedApi().calculateBill(location, category, previousReading, currentReading, days).enqueue(new Callback<BillItem[]>() {

                                @Override
                                public void onResponse(Call<BillItem[]> call, Response<BillItem[]> response) {
                                    // Cancelled before the view check so the progress dialog is
                                    // closed even when the screen is already gone.
                                    progressDialog.cancel();
                                    // The user may have left the screen before the answer came.
                                    if (getView() == null) return;
                                    if (response.code() == HttpURLConnection.HTTP_OK) {
                                        // A null body becomes an empty list, which shows no rows
                                        // and a total of "MVR 0.00".
                                        List<BillItem> items = new ArrayList<>();
                                        if (response.body() != null) {
                                            items = Arrays.asList(response.body());
                                        }
                                        recyclerView.setAdapter(new BillDetailAdapter(getContext(), items));

                                        // The total is the sum of the item amounts as a double.
                                        // For example, items of 800.5 and 434 give 1234.5, which
                                        // the pattern formats as "MVR 1,234.50", with grouping and
                                        // two decimals.
                                        double billTotal = 0;
                                        for (BillItem item: items) {
                                            billTotal +=  item.getAmount();
                                        }
                                        DecimalFormat df = new DecimalFormat("MVR #,##0.00");
                                        String formatted = df.format(billTotal);
                                        totalText.setText(formatted);
                                        totalLayout.setVisibility(View.VISIBLE);
                                        recyclerView.setVisibility(View.VISIBLE);
                                    } else {
                                        showSnackbar(R.string.error_generic, Snackbar.LENGTH_SHORT).show();
                                    }
                                }
                                @Override
                                public void onFailure(Call<BillItem[]> call, Throwable t) {
                                    progressDialog.cancel();
                                    if (getView() == null) return;
                                    showSnackbar(R.string.error_generic, Snackbar.LENGTH_SHORT).show();
                                }
                            });
    }

    /**
     * Dismisses any visible snackbar, then builds a new one on the fragment view, anchored above
     * the bottom navigation, and returns it unshown for the caller to show. Without a view it
     * builds nothing and returns the previously held snackbar field as it is.
     */
    private Snackbar showSnackbar(int stringResId, int duration) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        if (getView() != null) {
            snackbar = Snackbar.make(getView(), stringResId, duration);
            snackbar.setAnchorView(R.id.bottom_navigation);
        }
        return snackbar;
    }

    /**
     * Same as showSnackbar, but takes literal text instead of a string resource.
     */
    private Snackbar showSnackbarText(CharSequence text, int duration) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        if (getView() != null) {
            snackbar = Snackbar.make(getView(), text, duration);
            snackbar.setAnchorView(R.id.bottom_navigation);
        }
        return snackbar;
    }

    public static BillCalculatorFragment newInstance() {
        BillCalculatorFragment fragment = new BillCalculatorFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the current state from the host on each resume rather than relying only on the
        // listener callbacks. The cast requires the host to be MainActivity.
        int visibility = View.GONE;
        if (!((MainActivity)getActivity()).isConnected()) {
            visibility = View.VISIBLE;
        }
        noInternetText.setVisibility(visibility);
    }

    @Override
    public void onConnected() {
        // The change is posted with runOnUiThread so view visibility is set on the UI thread. With
        // no activity attached it is skipped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    noInternetText.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onDisconnected() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    noInternetText.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Paired with removeConnectionListener in onDetach.
        if (context instanceof MainActivity) {
            ((MainActivity)context).addConnectionListener(this);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button_calculate :
                // The keyboard is hidden first. The calculation runs only when the input method
                // service is available.
                InputMethodManager imm = (InputMethodManager) (getContext()).getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(daysInput.getWindowToken(), 0);
                    calculateBill();
                }
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bill_calculator, container, false);

        noInternetText = view.findViewById(R.id.text_no_internet);
        locationInput = view.findViewById(R.id.text_location);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.item_spinner, locationOptions);
        locationInput.setAdapter(adapter);
        // Removing the key listener stops typing into the field, so its text comes from the
        // drop-down list.
        locationInput.setKeyListener(null);
        locationInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) (getContext()).getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    ((AutoCompleteTextView)v).showDropDown();
                }
                // Returning false lets the view go on handling the touch itself after the
                // drop-down is opened.
                return false;
            }
        });
        categoryInput = view.findViewById(R.id.text_category);
        adapter = new ArrayAdapter<String>(getContext(), R.layout.item_spinner, categoryOptions);
        categoryInput.setAdapter(adapter);
        categoryInput.setKeyListener(null);
        categoryInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) (getContext()).getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    ((AutoCompleteTextView)v).showDropDown();
                }
                return false;
            }
        });

        final LinearLayout dummyLayout = view.findViewById(R.id.layout_dummy);
        // Touches on the background close the keyboard and move focus to a placeholder layout, so
        // no reading field keeps focus. Returning true consumes the event.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // hide virtual keyboard
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    dummyLayout.requestFocus();
                }
                return true;
            }
        });
        recyclerView = view.findViewById(R.id.rv_bill_calculator);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        view.findViewById(R.id.button_calculate).setOnClickListener(this);
        previousReadingInput = view.findViewById(R.id.edit_previous_reading);
        currentReadingInput = view.findViewById(R.id.edit_current_reading);
        daysInput = view.findViewById(R.id.edit_days);
        totalText = view.findViewById(R.id.text_bill_total);
        totalLayout = view.findViewById(R.id.layout_bill_total);
        // Stays hidden until a successful calculation makes it visible.
        totalLayout.setVisibility(View.INVISIBLE);

        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters from the host so onConnected and onDisconnected stop reaching a detached
        // fragment.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).removeConnectionListener(this);
        }
    }


}
