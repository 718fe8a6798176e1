package mv.com.stelco.adha.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

/**
 * Authenticator for the account type that VerifySmsActivity returns. It allows one account per
 * device and hands sign-in to AuthenticatorActivity.
 */
public class EbillAuthenticator extends AbstractAccountAuthenticator {

    private String logTag = EbillAuthenticator.class.getSimpleName();
    private final Context context;

    public EbillAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    /*
     * The user has requested to add a new account to the system. Only one account is allowed;
     * otherwise we return an intent that will launch our login screen.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        Log.d(logTag, "addAccount");

        // we only let one account. Return an error if user tries to add another
        AccountManager manager = AccountManager.get(context);
        Account[] accountList = manager.getAccountsByType("mv.com.stelco.ebill");
        // Any existing account of this type blocks adding another. The caller gets an error bundle
        // instead of a login intent.
        if (accountList.length >= 1) {
            Bundle reply = new Bundle();
            reply.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
            reply.putString(AccountManager.KEY_ERROR_MESSAGE, "Only one Acme account is allowed per device.");
            return reply;
        }

        // The response is passed along so the login screen can report its result back to
        // AccountManager. IS_ADDING_ACCOUNT marks this path, while getAuthToken passes
        // ACCOUNT_NAME instead.
        final Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("IS_ADDING_ACCOUNT", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /* (non-Javadoc)
     * @see android.accounts.AbstractAccountAuthenticator#confirmCredentials(android.accounts.AccountAuthenticatorResponse, android.accounts.Account, android.os.Bundle)
     */
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                     Bundle options) {
        return null;
    }

    /* (non-Javadoc)
     * @see android.accounts.AbstractAccountAuthenticator#getAuthToken(android.accounts.AccountAuthenticatorResponse, android.accounts.Account, java.lang.String, android.os.Bundle)
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {

        // If the caller requested an authToken type we don't support, then return an error
        if (!authTokenType.equals("https://stelco.com.mv/authtoken/ebill")) {
            // The match is exact and case-sensitive here, while getAuthTokenLabel ignores case. A
            // null authTokenType throws on the equals call above.
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        // Return the cached auth token if there is one, otherwise launch the login screen.
        final AccountManager am = AccountManager.get(context);

        // Reads only the token cached by AccountManager, without any network call. Null and empty
        // both count as missing.
        String authToken = am.peekAuthToken(account, authTokenType);
        // Logs only whether a token exists, never its value.
        Log.d(logTag, "peekAuthToken returned - " + (TextUtils.isEmpty(authToken) ? "no token" : "a token"));

        if (!TextUtils.isEmpty(authToken)) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }

        // With no cached token, the caller gets an intent to the login screen for this account
        // instead of a token.
        final Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("ACCOUNT_TYPE", account.type);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("ACCOUNT_NAME", account.name);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /**
     * Get the auth token label
     *
     * @param authTokenType type of token to get a label for
     * @return String containing a string label for the auth token
     **/
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Any other type gets its own name with " (label)" appended.
        if ("https://stelco.com.mv/authtoken/ebill".equalsIgnoreCase(authTokenType))
            return "Acme EBill Access";
        else
            return authTokenType + " (label)";
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }

    /* (non-Javadoc)
     * @see android.accounts.AbstractAccountAuthenticator#hasFeatures(android.accounts.AccountAuthenticatorResponse, android.accounts.Account, java.lang.String[])
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                              String[] features) {
        return null;
    }
}
