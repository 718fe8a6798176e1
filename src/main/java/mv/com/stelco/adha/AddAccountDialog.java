/*
 * Collects a new bill account (category, label, account number and meter number) in a dialog and
 * registers it through the authenticated API. onCreate must run first: it binds the input fields,
 * fills the category spinner and sets the starting selection, which recolors the title and
 * spinner. Pressing save runs addAccount, which parses the inputs, shows a blocking progress
 * dialog and enqueues the request. Its callback either hands the created account to the Listener
 * and closes the dialog, or reports an error through the Listener and leaves the dialog open so
 * the user can try again.
 */
package mv.com.stelco.adha;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;

import java.net.HttpURLConnection;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import mv.com.stelco.adha.api.ApiClient;
import mv.com.stelco.adha.api.Category;
import mv.com.stelco.adha.api.EBillAccount;
import mv.com.stelco.adha.tariff.SpinnerCategoryAdapter;

public class AddAccountDialog extends Dialog implements View.OnClickListener {
    /**
     * Receives the created account and every error message; this dialog never displays errors
     * itself.
     */
    private final Listener listener;
    private final Activity activity;
    /**
     * Backs the spinner adapter, so a spinner position is used directly as an index into this
     * list.
     */
    private final List<Category> categories;
    
    private AppCompatSpinner categorySpinner;
    private EditText accountLabelInput;
    private EditText accountNumberInput;
    private EditText meterNumberInput;
    private EditText billNumberInput;
    private TextView titleView;
    
    /**
     * Position selected in the spinner when onCreate runs.
     */
    private final int initialCategoryPosition;
    
    public AddAccountDialog(Activity activity, List<Category> categories, int initialCategoryPosition, Listener listener) {
        super(activity);
        
        this.activity = activity;
        this.categories = categories;
        this.initialCategoryPosition = initialCategoryPosition;
        this.listener = listener;
    }
    
    /**
     * Uses the views bound in onCreate, so it works only after onCreate has run.
     */
    private void clearInputs() {
        accountLabelInput.setText("");
        accountNumberInput.setText("");
        billNumberInput.setText("");
        meterNumberInput.setText("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                cancel();
                break;
            case R.id.button_save:
                addAccount();
                break;
        }
    }
    
    /**
     * Validation happens before the request: any input problem ends here with an error message and
     * no network call, and the progress dialog is closed on every exit path.
     */
    private void addAccount() {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Adding...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        InputMethodManager inputManager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(accountNumberInput.getWindowToken(), 0);
        }

        String categoryId;
        Double accountNumber;
        // The month-end balance is not asked for and is always sent as 0.0.
        Double monthEndBalance = 0.0;
        String meterNumber;
        String accountLabel;

        try {
            
            int selectedCategoryPosition = categorySpinner.getSelectedItemPosition();
            // A position at or past the end of the list falls back to the first category: with 3
            // categories, position 5 becomes 0.
            int categoryPosition = selectedCategoryPosition < categories.size() ? selectedCategoryPosition : 0;
            
            categoryId = categories.get(categoryPosition).getId();
            // Any exception in this block is reported as an invalid account number. That includes
            // a non-numeric or empty field ("" throws NumberFormatException) and an empty
            // categories list, where get(0) throws. For example, "12345" parses to 12345.0.
            accountNumber = Double.parseDouble(accountNumberInput.getText().toString());
            meterNumber = meterNumberInput.getText().toString();
            accountLabel = accountLabelInput.getText().toString();
        }
        catch (Exception e) {
            Log.e("AddAccountDialog", e.toString());
            listener.showError("Invalid Account Number.");
            progressDialog.cancel();
            return;
        }

        ApiClient.getInstance(activity.getApplicationContext()).getAuthenticatedApi().addEbillAccount(
                accountNumber,
                monthEndBalance,
                meterNumber,
                accountLabel,
                categoryId
        ).enqueue(new Callback<EBillAccount>() {
            @Override
            public void onResponse(Call<EBillAccount> call,Response<EBillAccount> response) {
                // Closed before branching, so the progress dialog is hidden whichever way the
                // response goes.
                progressDialog.cancel();

                // Only 201 counts as success; a 200 would fall into the error branch.
                if (response.code() == HttpURLConnection.HTTP_CREATED) {
                    // Successful
                    EBillAccount account = response.body();

                    listener.onAccountAdded(account);

                    clearInputs();
                    cancel();
                }
                else {
                    // 403 maps to the restricted-account message and 409 to the already-added
                    // message. Every other status, for example 400 or 500, gets the invalid
                    // account/meter message.
                    String message =
                            response.code() == HttpURLConnection.HTTP_FORBIDDEN ?
                                    "Account is restricted. Please contact Contoso Power Customer Services." :
                                    response.code() == HttpURLConnection.HTTP_CONFLICT ?
                                            "Account already added." :
                                            "Invalid Account/Meter Number.";

                    listener.showError(message);
                }
            }

            @Override
            public void onFailure(Call<EBillAccount> call,Throwable t) {
                // Reached on network errors or an unreadable response; the dialog stays open with
                // its inputs intact.
                progressDialog.cancel();
                listener.showError("Error. Please try again.");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_add_account);
        
        titleView = findViewById(R.id.text_title);
        
        categorySpinner = findViewById(R.id.spinner_category);
        SpinnerCategoryAdapter categoryAdapter = new SpinnerCategoryAdapter(getContext(), categories);
        categorySpinner.setAdapter(categoryAdapter);
        
        // Registered before setSelection below, so the initial selection also recolors the title
        // and spinner.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Guards against positions the adapter may report beyond the category list.
                if (position < categories.size()) {
                    Category category = categories.get(position);
                    titleView.setBackgroundColor(category.getColor());
                    categorySpinner.setBackgroundColor(category.getColor());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        categorySpinner.setSelection(initialCategoryPosition);

        AppCompatButton cancelButton = findViewById(R.id.button_cancel);
        AppCompatButton saveButton = findViewById(R.id.button_save);

        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        accountLabelInput = findViewById(R.id.edit_account_label);
        accountNumberInput = findViewById(R.id.edit_account_number);

        billNumberInput = findViewById(R.id.edit_bill_number);
        meterNumberInput = findViewById(R.id.edit_meter_number);

        // Fields start empty every time the dialog is created.
        clearInputs();
    }

    /**
     * Implemented by the host to show errors and receive the account the server created.
     */
    public interface Listener {
        void showError(String message);
        void onAccountAdded(EBillAccount account);
    }
}
