/*
 * Dialog for changing the selected account's label and category. The constructor captures the
 * category list and the selected account from AppState. onCreate fills the spinner, preselects the
 * account's category and loads its label, and onShow focuses the label and opens the keyboard.
 * Save sends both values through the authenticated API and reports the outcome to the
 * EditAccountListener, while Cancel just closes the dialog.
 */
package mv.com.stelco.adha;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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

public class EditAccountDialog extends Dialog implements View.OnClickListener, DialogInterface.OnShowListener{

    public interface EditAccountListener{
        void onError(String message);
        void onAccountSaved(EBillAccount account);
    }

    private TextView titleText;
    private EditAccountListener listener;
    private AppCompatSpinner categorySpinner;
    private EBillAccount account;
    private List<Category> categories;
    private Context context;
    private EditText labelInput;

    public EditAccountDialog(Context context, EditAccountListener listener) {
        super(context);
        this.context = context;
        // The category list comes from AppState.getAccounts(); spinner positions index into it, so
        // the adapter and saveAccount must both use this same list.
        categories = AppState.getAccounts();
        // The account is read once here, so a later change of selection in AppState does not reach
        // an open dialog.
        account = AppState.getSelectedAccount();
        this.listener = listener;
    }

    /**
     * Sends the edited label and category. Only a 200 result reports the updated account
     * and closes the dialog. Any other result, or a failure, reports an error and leaves the
     * dialog open so the user can try again.
     */
    private void saveAccount(){
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Updating...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Hides the keyboard before the progress dialog covers the form.
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(labelInput.getWindowToken(), 0);
        String categoryId, label;

        // A spinner with no selection gives position -1, which makes get throw; the catch reports
        // this and closes the progress dialog without sending anything.
        try{
            categoryId = categories.get(categorySpinner.getSelectedItemPosition()).getId();
            label = labelInput.getText().toString();
        }
        catch (Exception e){
            listener.onError("Invalid data detected.");
            progressDialog.cancel();
            return;
        }
        ApiClient.getInstance(context.getApplicationContext())
                .getAuthenticatedApi()
                .updateAccount(account.getId(), label, categoryId)
                .enqueue(new Callback<EBillAccount>() {
                    @Override
                    public void onResponse(Call<EBillAccount> call, Response<EBillAccount> response) {
                        progressDialog.cancel();
                        if(response.code() == HttpURLConnection.HTTP_OK){
                            EBillAccount updated = response.body();
                            listener.onAccountSaved(updated);
                            // Here cancel() closes the edit dialog itself, after the listener has
                            // received the updated account.
                            cancel();
                        }
                        else{
                            if(response.code() >= 400){

                            }
                            // Every non-200 code, including 4xx and 5xx, gets the same message.
                            listener.onError("Invalid data.");
                        }
                    }

                    @Override
                    public void onFailure(Call<EBillAccount> call, Throwable e) {
                        progressDialog.cancel();
                        listener.onError("Error. Please try again.");

                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this handler and are told apart by view id.
        switch (v.getId()){
            case R.id.button_save:
                saveAccount();
                break;
            case R.id.button_cancel:
                cancel();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edit_account);
        titleText = findViewById(R.id.text_title);
        categorySpinner = findViewById(R.id.spinner_category);
        SpinnerCategoryAdapter adapter = new SpinnerCategoryAdapter(getContext(), categories);
        categorySpinner.setAdapter(adapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The title bar and the spinner both take the chosen category's color.
                Category c = categories.get(position);
                titleText.setBackgroundColor(c.getColor());
                categorySpinner.setBackgroundColor(c.getColor());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Matches the account's category id while ignoring case, so "ab" matches "AB"; with no
        // match, position stays -1 and then falls back to the first category.
        int position = -1;
        for(int i = 0; i < categories.size(); i++){
            if(account.getCategoryId().toLowerCase().equals(categories.get(i).getId().toLowerCase())){
                position = i;
                break;
            }
        }
        if(position < 0) position = 0;
        categorySpinner.setSelection(position);

        AppCompatButton cancelButton = findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);
        AppCompatButton saveButton = findViewById(R.id.button_save);
        saveButton.setOnClickListener(this);

        labelInput = findViewById(R.id.edit_account_label);
        labelInput.setText(account.getLabel());
        // Selecting the whole label lets typing replace it.
        labelInput.setSelection(0, labelInput.getText().length());
        // Focus and keyboard are requested in onShow, after the dialog is on screen, rather than
        // here in onCreate.
        setOnShowListener(this);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        labelInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(labelInput, InputMethodManager.SHOW_IMPLICIT);
    }
}
