/*
 * Bound service that hands the system the account authenticator's binder. onCreate builds one
 * EbillAuthenticator, and onBind returns its binder for every bind. Log calls run only when
 * verbose logging is enabled for the tag.
 */
package mv.com.stelco.adha.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Service to start AccountManager authenticator
 */
public class AuthenticationService extends Service {

    private static final String TAG = "AuthenticationService";
    private EbillAuthenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "getBinder()...  returning the AccountAuthenticator binder for intent "
                    + intent);
        }
        // onCreate always runs before onBind, so the authenticator is already set.
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "EBill Authentication Service started.");
        }
        authenticator = new EbillAuthenticator(this);
    }

    @Override
    public void onDestroy() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "EBill Authentication Service stopped.");
        }
    }
}
