/*
 * Sets up every server-backed Robolectric test of the app. One StubServer runs per test class, and
 * its base URL reaches ApiClient through the ebill.api.url system property. ApiClient's static
 * instance and token, and AppState's accounts, bills and selections, are cleared before and after
 * each test. Subclasses call signIn to put server-issued tokens on a device account, then drive
 * activities and poll with waitFor, which idles the main looper while the server's replies are
 * posted to it.
 */
package mv.com.stelco.adha;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import mv.com.stelco.adha.api.ApiClient;
import stubs.host.AppHost;
import stubs.server.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the stub server of stubs/server, started on a free port of 127.0.0.1 and
 * named to ApiClient through its setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    /**
     * The account type that signIn adds the device account under, and that SignInTest expects to
     * find.
     */
    static final String ACCOUNT_TYPE = "mv.com.stelco.ebill";
    static final String USER = "7771234";
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 asks for a free port, as the class comment says; baseUrl then reports the port
        // actually chosen, so parallel runs don't clash.
        server = new StubServer(0).start();
        System.setProperty("ebill.api.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Runs both before and after each test, so nothing left by an earlier test class or by this
     * test reaches the next one.
     */
    @Before
    @After
    public void forgetClient() throws Exception {
        // ApiClient keeps its instance and token in static fields, which outlive one test.
        for (String name : new String[]{"instance", "authToken"}) {
            Field field = ApiClient.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // AppState is reset through its static setters, so each test starts with no accounts,
        // bills or selection.
        AppState.setAccounts(null);
        AppState.setBills(null);
        AppState.setSelectedAccount(null);
        AppState.setSelectedBill(null);
    }

    @Before
    public void startHost() throws Exception {
        AppHost.start();
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs USER in on the server and adds the device account with both tokens. */
    protected Account signIn() {
        // tokens[0] is stored as the access token and tokens[1] as the refresh token, under the
        // two token types used below.
        String[] tokens = server.issueTokens(USER);
        AccountManager manager = AccountManager.get(app());
        Account account = new Account(USER, ACCOUNT_TYPE);
        // There is no password and no user data; the account exists only to hold the two tokens.
        manager.addAccountExplicitly(account, null, null);
        manager.setAuthToken(account, "https://stelco.com.mv/authtoken/ebill", tokens[0]);
        manager.setAuthToken(account, "https://stelco.com.mv/authtoken/ebill_refresh", tokens[1]);
        return account;
    }

    /** The intent of the next activity that `activity` starts, once it has. */
    protected Intent next(Activity activity) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so the first non-null read is
        // the only chance to see it. The one-element array lets the lambda keep it.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Idles the main looper until the condition holds, as callbacks from the server arrive. */
    protected void waitFor(BooleanSupplier condition) {
        // Allows ten seconds in all, checking every 20 ms. The condition is read after each idle,
        // so whatever a server reply posted to the main looper has run by then.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Reaching the deadline fails the test instead of returning quietly.
        fail("condition not met in time");
    }
}
