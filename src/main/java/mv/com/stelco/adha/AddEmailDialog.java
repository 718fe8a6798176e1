/*
 * Runs a two-step email subscription inside a dialog, and the save button's label marks which step
 * it is on. In the first step the entered address is sent with addEmail. An HTTP 200 locks the
 * address field, reveals the code field and relabels the button, so the next click sends the
 * address and code with confirmEmail. Only a confirmed address is written to shared preferences,
 * under the same key the constructor reads to prefill the field. Cancel instead stores a flag
 * saying the dialog should not be shown again.
 */
package mv.com.stelco.adha;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import mv.com.stelco.adha.api.ApiClient;

import java.net.HttpURLConnection;

/**
 * Show a dialog to update user's email address.
 */
public class AddEmailDialog extends Dialog {


    private final TextInputLayout codeLayout;
    private final TextInputEditText emailInput;
    private final TextInputEditText codeInput;
    private final AppCompatButton saveButton;
    /**
     * Address read from preferences once, at construction, or an empty string when none is stored;
     * the first step compares the typed address against it.
     */
    private final String savedEmail;

    public AddEmailDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_email);

        codeLayout = findViewById(R.id.til_code);
        emailInput = findViewById(R.id.edit_email);
        codeInput = findViewById(R.id.edit_code);
        saveButton = findViewById(R.id.button_save);
        AppCompatButton cancelButton = findViewById(R.id.button_cancel);

        emailInput.setText("");
        codeInput.setText("");
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        savedEmail = sharedPreferences.getString(context.getString(R.string.pref_email), "");
        if (!savedEmail.equals("")) {
            emailInput.setText(savedEmail);
        }
        // Start in the first step: address editable, code field hidden, button labelled as
        // subscribe. The click handler chooses its branch from this label.
        emailInput.setEnabled(true);
        codeLayout.setVisibility(View.GONE);
        codeInput.setText("");
        saveButton.setText(getContext().getString(R.string.action_subscribe));

        cancelButton.setOnClickListener(v -> {
            //don't show this dialog again
            sharedPreferences.edit().putBoolean(getContext().getString(R.string.pref_show_email_dialog), false).apply();
            dismiss();
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The step is read from the button text, so the subscribe and verify strings must
                // differ. After a successful addEmail the label changes and this becomes false.
                final boolean isSubscribe = saveButton.getText().equals(getContext().getString(R.string.action_subscribe));

                if (isSubscribe) {
                    String email = "";
                    if (emailInput.getText() != null) {
                        email = emailInput.getText().toString();
                    }
                    // An address equal to the stored one apart from letter case means there is
                    // nothing to do, so the dialog closes with no request. With nothing stored, an
                    // empty field also matches and just closes.
                    if (email.equalsIgnoreCase(savedEmail)) {
                        dismiss();
                    } else {
                        ApiClient.getInstance(getContext()).getAuthenticatedApi().addEmail(email).enqueue(new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                if (response.code() == HttpURLConnection.HTTP_OK) {
                                    // Locking the field keeps the address later sent to
                                    // confirmEmail the same as the one the code was sent to.
                                    emailInput.setEnabled(false);
                                    codeLayout.setVisibility(View.VISIBLE);
                                    saveButton.setText(getContext().getString(R.string.action_verify));
                                    Snackbar.make(findViewById(android.R.id.content), R.string.text_check_email_for_verification_code, Snackbar.LENGTH_SHORT).show();
                                } else if (response.code() == HttpURLConnection.HTTP_CONFLICT){
                                    Snackbar.make(findViewById(android.R.id.content), R.string.text_email_exists, Snackbar.LENGTH_SHORT).show();
                                } else {
                                    Snackbar.make(findViewById(android.R.id.content), R.string.error_generic, Snackbar.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                Snackbar.make(findViewById(android.R.id.content), R.string.error_generic, Snackbar.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    String email = "";
                    if (emailInput.getText() != null) {
                        email = emailInput.getText().toString();
                    }
                    String code = "";
                    if (codeInput.getText() != null) {
                        code = codeInput.getText().toString();
                    }
                    // Codes shorter than six characters send nothing and show no message; the
                    // dialog stays on the verify step.
                    if (code.length() > 5) {
                        // Copied into a final local so the callback can store exactly the address
                        // that was confirmed.
                        final String emailToSave = email;
                        ApiClient.getInstance(getContext()).getAuthenticatedApi().confirmEmail(email, code).enqueue(new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                if (response.code() == HttpURLConnection.HTTP_OK) {
                                    // The address is stored only on success, so the next dialog
                                    // prefills with it and treats that same address as already
                                    // subscribed.
                                    SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                                    sharedPreferences.edit().putString(context.getString(R.string.pref_email), emailToSave).apply();
                                    Snackbar.make(findViewById(android.R.id.content), R.string.text_email_subscribed, Snackbar.LENGTH_SHORT).show();
                                    dismiss();
                                } else if (response.code() == HttpURLConnection.HTTP_CONFLICT){
                                    Snackbar.make(findViewById(android.R.id.content), R.string.text_email_exists, Snackbar.LENGTH_SHORT).show();
                                } else if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST){
                                    Snackbar.make(findViewById(android.R.id.content), R.string.error_invalid_code, Snackbar.LENGTH_SHORT).show();
                                } else {
                                    Snackbar.make(findViewById(android.R.id.content), R.string.error_generic, Snackbar.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                Snackbar.make(findViewById(android.R.id.content), R.string.error_generic, Snackbar.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


}
