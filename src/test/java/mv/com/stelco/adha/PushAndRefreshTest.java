/*
 * Checks how push messages become notifications and which screen each one opens, that a new push
 * token reaches the server, and how the API client handles expired and revoked tokens. tapped
 * feeds MyFirebaseMessagingService a message and returns the intent behind the notification it
 * posts. Later steps start that intent directly, as a tap would. The token tests read the access
 * and refresh tokens from AccountManager under the ACCESS and REFRESH types and have the stub
 * server expire or revoke them. They then check that a call was refreshed and retried, or that the
 * tokens were dropped and the splash screen led back to sign-in.
 */
package mv.com.stelco.adha;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import mv.com.stelco.adha.api.ApiClient;
import mv.com.stelco.adha.api.EBillApi;
import mv.com.stelco.adha.authenticator.AuthenticatorActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Builds on BillsTestBase for USER, ACCOUNT_TYPE, the stub server and helpers such as signIn,
 * next, rows and forgetClient.
 */
public class PushAndRefreshTest extends BillsTestBase {
    /**
     * The token types under which AccountManager keeps this account's access and refresh tokens.
     */
    private static final String ACCESS = "https://stelco.com.mv/authtoken/ebill";
    private static final String REFRESH = "https://stelco.com.mv/authtoken/ebill_refresh";

    /** A push message with a notification payload; the intent its notification opens. */
    private Intent tapped(MyFirebaseMessagingService service, String... data) {
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "New bill");
        message.putString("gcm.n.body", "A bill has been issued.");
        // data holds keys and values in turn, so its length must be even; an odd length throws on
        // data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            message.putString(data[i], data[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(message));
        // Every message is read back from notification id 1, so this always checks the newest
        // notification the service posted.
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("New bill", shadowOf(notification).getContentTitle());
        assertEquals("A bill has been issued.", shadowOf(notification).getContentText());
        // The intent saved in the notification's PendingIntent is what a tap would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushMessagesOpenTheirScreenAndNewTokensReachTheServer() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // accountNo and billNo arrive as strings and reach the intent as doubles, so 5003 reads
        // back as 5003.0.
        Intent bill = tapped(service, "accountNo", "100001", "billNo", "5003");
        assertEquals(BillDetailsActivity.class.getName(), bill.getComponent().getClassName());
        assertEquals(5003.0, bill.getDoubleExtra("billNo", 0), 0);
        // the next bill's notification opens that bill, not the last one
        bill = tapped(service, "accountNo", "100002", "billNo", "6002");
        assertEquals(100002.0, bill.getDoubleExtra("accountNo", 0), 0);
        assertEquals(6002.0, bill.getDoubleExtra("billNo", 0), 0);
        // An account alone opens the bills list, and a message with no data opens the main screen.
        assertEquals(BillsActivity.class.getName(), tapped(service, "accountNo", "100001").getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), tapped(service).getComponent().getClassName());

        signIn();
        EBillApi api = ApiClient.getInstance(app()).getAuthenticatedApi();
        // Both accounts are added under the first category the server lists, so the bills screens
        // below find them for USER.
        String category = api.getCategories().execute().body()[0].getId();
        api.addEbillAccount(100001.0, 0.0, "M10001", "Home", category).execute();
        api.addEbillAccount(100002.0, 0.0, "M10002", "Cafe", category).execute();
        // the app cold (nothing in AppState): the bills push opens the account it names
        forgetClient();
        // The activity is built from the notification's own intent, as a tap would start it.
        BillsActivity bills = Robolectric.buildActivity(BillsActivity.class, tapped(service, "accountNo", "100002")).setup().get();
        waitFor(() -> "Cafe".contentEquals(bills.getTitle()));
        // The account's first bill is 6002 for 2,407.50, the same bill the details test reads.
        assertEquals("2,407.50", rows(bills.findViewById(R.id.list_bills), R.id.text_bill_amount).get(0).getText().toString());
        // an account the user has not added ends as a 401 does
        BillsActivity other = Robolectric.buildActivity(BillsActivity.class, tapped(service, "accountNo", "100003")).setup().get();
        waitFor(other::isFinishing);
        // The activity finishes with 401 as its result code.
        assertEquals(401, shadowOf(other).getResultCode());
        // The test waits until the server holds the new token for USER and the update-required
        // flag in the preference file reads false.
        service.onNewToken("push-token-2");
        SharedPreferences prefs = app().getSharedPreferences(app().getString(R.string.preference_file_key), 0);
        waitFor(() -> "push-token-2".equals(server.firebaseToken(USER))
                && !prefs.getBoolean(app().getString(R.string.pref_firebase_token_update_required), true));
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallRetried() throws Exception {
        Account account = signIn();
        AccountManager manager = AccountManager.get(app());
        // The tokens from before expiry are kept to prove that both get replaced.
        String access = manager.peekAuthToken(account, ACCESS);
        String refresh = manager.peekAuthToken(account, REFRESH);
        server.expireTokens(USER);
        EBillApi api = ApiClient.getInstance(app()).getAuthenticatedApi();
        // The call still ends with 200 after the server expired the tokens. The client refreshes,
        // stores a new access token and a new refresh token, and retries.
        assertEquals(200, api.getCategories().execute().code());
        assertNotEquals(access, manager.peekAuthToken(account, ACCESS));
        assertNotEquals(refresh, manager.peekAuthToken(account, REFRESH));
        // calls that get 401 together, each through its own client, share one refresh
        server.expireTokens(USER);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Integer>> codes = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Each API instance is taken on the test thread; only the call itself runs on the
            // pool.
            EBillApi client = ApiClient.getInstance(app()).getAuthenticatedApi();
            codes.add(pool.submit(() -> client.getCategories().execute().code()));
        }
        for (Future<Integer> code : codes) assertEquals(200, (int) code.get());
        pool.shutdown();
        // a 401 that a refresh can't mend (an account not added) is not retried with the same token
        access = manager.peekAuthToken(account, ACCESS);
        // Account 100001 was never added in this test, so the server answers 401 even with a fresh
        // token, and the stored access token stays as it was.
        assertEquals(401, api.getBills(100001L).execute().code());
        assertEquals(access, manager.peekAuthToken(account, ACCESS));
    }

    @Test
    public void refusedRefreshDropsTheTokensAndOpensTheSplash() throws IOException {
        Account account = signIn();
        // revokeTokens makes the refresh fail as well, so the call ends with 401.
        server.revokeTokens(USER);
        assertEquals(401, ApiClient.getInstance(app()).getAuthenticatedApi().getCategories().execute().code());
        AccountManager manager = AccountManager.get(app());
        // Both tokens are removed from the account, and the app starts the splash screen.
        assertNull(manager.peekAuthToken(account, ACCESS));
        assertNull(manager.peekAuthToken(account, REFRESH));
        Intent start = shadowOf(app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), start.getComponent().getClassName());
        // the splash's token request leads to the sign-in screen for the same account
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, start).setup().get();
        Intent signIn = next(splash);
        assertEquals(AuthenticatorActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(USER, signIn.getStringExtra("ACCOUNT_NAME"));
        // once that screen reports new tokens, the account keeps them and the splash opens the app
        AuthenticatorActivity terms = Robolectric.buildActivity(AuthenticatorActivity.class, signIn).setup().get();
        // Agreeing to the terms starts the next sign-in step; its result is played back with
        // tokens the server has just issued.
        terms.findViewById(R.id.button_agree).performClick();
        String[] tokens = server.issueTokens(USER);
        shadowOf(terms).receiveResult(next(terms), Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, USER).putExtra(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE)
                .putExtra(AccountManager.KEY_AUTHTOKEN, tokens[0]).putExtra("REFRESH_TOKEN", tokens[1]));
        // The account is updated in place, not added a second time.
        assertEquals(1, manager.getAccountsByType(ACCOUNT_TYPE).length);
        assertEquals(tokens[1], manager.peekAuthToken(account, REFRESH));
        // With the new tokens stored, the splash goes on to MainActivity.
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
    }
}
