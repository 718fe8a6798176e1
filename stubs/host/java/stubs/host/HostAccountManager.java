/*
 * Stand-in for the part of Android's account host that Robolectric does not shadow:
 * AccountManager.getAuthTokenByFeatures. With an account of the type whose token is cached it asks
 * for the first one's token. Otherwise it asks the app's own authenticator service, through its
 * binder, to add an account (with none) or for the first account's token (getAuthToken), starts
 * the screen the authenticator hands back, and asks for the token once that screen reports it.
 * Registered in src/test/resources/robolectric.properties.
 */
package stubs.host;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import static org.robolectric.Shadows.shadowOf;

@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType,
            String[] features, Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        Account[] accounts = getAccountsByType(accountType);
        // The first account is always used, whereas Android shows a chooser when several accounts
        // match. Here a cached token, not the account count, decides whether the authenticator is
        // asked at all.
        if (accounts.length > 0 && peekAuthToken(accounts[0], authTokenType) != null) {
            return getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
        }
        try {
            Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(activity.getPackageName());
            ResolveInfo info = activity.getPackageManager().resolveService(bind, 0);
            Service service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), bind).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
            IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
            IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle result) {
                    Intent screen = result.getParcelable(AccountManager.KEY_INTENT);
                    if (screen != null) {
                        activity.startActivity(screen);
                    } else if (result.getString(AccountManager.KEY_AUTHTOKEN) != null) {
                        getAuthTokenByFeatures(accountType, authTokenType, features, activity,
                                addAccountOptions, getAuthTokenOptions, callback, handler);
                    }
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            };
            if (accounts.length > 0) {
                authenticator.getAuthToken(response, accounts[0], authTokenType, getAuthTokenOptions);
            } else {
                authenticator.addAccount(response, accountType, authTokenType, features, addAccountOptions);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The caller here reads only its callback, which runs once the account's token is cached.
        return null;
    }
}
