/*
 * First step of registration. A single field decides between email and SMS verification by
 * checking whether the trimmed text is an email address. When verification succeeds, this screen
 * relays the result unchanged and closes.
 */
package mv.com.stelco.adha.authenticator;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import mv.com.stelco.adha.AccountRules;
import mv.com.stelco.adha.R;

/**
 * Takes a mobile number or an email and opens the matching verify screen. Its RESULT_OK, with the
 * account name, type and tokens, goes back to AuthenticatorActivity as it is.
 */
public class RegisterActivity extends AppCompatActivity {

    private static final int VERIFY_REQUEST = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed verification leaves this screen open for another try.
        if (requestCode == VERIFY_REQUEST && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        EditText input = findViewById(R.id.edit_register);
        findViewById(R.id.button_register).setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            // Blank or space-only input is ignored, with no message.
            if (text.isEmpty()) {
                return;
            }
            Intent intent;
            // Anything that isn't an email, digits or not, is passed on as a phone number without
            // a format check.
            if (AccountRules.isEmail(text)) {
                intent = new Intent(this, VerifyEmailActivity.class);
                intent.putExtra("EMAIL_ADDRESS", text);
            } else {
                intent = new Intent(this, VerifySmsActivity.class);
                intent.putExtra("PHONE_NUMBER", text);
            }
            startActivityForResult(intent, VERIFY_REQUEST);
        });
    }
}
