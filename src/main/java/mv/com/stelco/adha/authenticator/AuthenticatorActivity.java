/*
 * Terms screen used as the authenticator's add-account activity. Agreeing launches
 * RegisterActivity for a result, forwarding this activity's extras. An OK result carries the
 * account name, type, auth token and refresh token; it creates the device account, stores both
 * tokens, returns the extras as the authenticator result and finishes. Any other result creates no
 * account.
 */
package mv.com.stelco.adha.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import mv.com.stelco.adha.R;

public class AuthenticatorActivity extends AccountAuthenticatorActivity {
    private AccountManager accountManager;

    /**
     * The empty body stops the back key from dismissing this screen.
     */
    @Override
    public void onBackPressed() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_authenticator);
        accountManager = AccountManager.get(getBaseContext());
        getIntent().getStringExtra("ACCOUNT_NAME");
        getIntent().getStringExtra("AUTH_TYPE");
        
        findViewById(R.id.button_agree).setOnClickListener(o -> {
            Intent intent = new Intent(getBaseContext(), RegisterActivity.class);
            
            // Forwards the caller's extras so the registration screen receives the same request
            // data.
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }

            startActivityForResult(intent, 1);
        });

        ((TextView)findViewById(R.id.text_terms)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void addAccountFromIntent(Intent intent) {
        String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String accountType = intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
        String refreshToken = intent.getStringExtra("REFRESH_TOKEN");
        Account account = new Account(accountName, accountType);

        // Creating the account on the device and setting the auth token we got
        accountManager.addAccountExplicitly(account, null, null);
        // Each token is stored under its own token type, so the auth token and the refresh token
        // can be read back separately.
        accountManager.setAuthToken(account, "https://stelco.com.mv/authtoken/ebill", authToken);
        accountManager.setAuthToken(account, "https://stelco.com.mv/authtoken/ebill_refresh", refreshToken);

        // Set result and finish this Activity
        setAccountAuthenticatorResult(intent.getExtras());
        // The extras go back to the AccountManager caller once this activity finishes.
        setResult(RESULT_OK);

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 matches the registration launch in onCreate.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Result was OK from register, complete the account set up
            addAccountFromIntent(intent);
        }
        else {
            // Not OK, so no account will be created
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
