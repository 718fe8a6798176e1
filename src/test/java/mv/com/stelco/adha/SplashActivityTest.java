/*
 * Checks what the splash does for a signed-in user. It opens MainActivity and clears the Firebase
 * token flag. Depending on the version reply's effective date, it shows an optional or a blocking
 * update dialog. It still opens the app when that reply is odd or the request fails, and it opens
 * a bill's details from launch extras. Some tests change the server's Android version or point
 * ebill.api.url elsewhere; restoreServer puts both back after each test.
 */
package mv.com.stelco.adha;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends ServerTestBase {

    @After
    public void restoreServer() {
        // Puts back version 1, thirty days on. The tests below show that the second argument
        // counts days from today: 1 is tomorrow and 0 is today.
        server.setAndroidVersion(1, 30);
        // Restores the URL that oddOrFailedVersionRepliesStillOpenTheApp points at its own server.
        System.setProperty("ebill.api.url", server.baseUrl());
    }

    private SplashActivity start(Intent launch) {
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    private AlertDialog dialogAfter(Dialog previous) {
        // A dialog counts only once it differs from the one passed in, so a second dialog in the
        // same test isn't taken for the first.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void signedInStartOpensMainScreen() {
        signIn();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        assertNotNull(((android.widget.TextView) splash.findViewById(R.id.text_tip)).getText());
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
        // the Firebase token goes up once: the 200 clears the flag
        SharedPreferences prefs = app().getSharedPreferences(app().getString(R.string.preference_file_key), 0);
        String flag = app().getString(R.string.pref_firebase_token_update_required);
        // With a default of true, a missing key keeps the wait going; it passes only once the flag
        // is stored as false.
        waitFor(() -> !prefs.getBoolean(flag, true));
    }

    @Test
    public void updateDialogsFollowTheEffectiveDate() {
        signIn();
        // effective tomorrow: optional, its dismiss opens the app
        server.setAndroidVersion(2, 1);
        SplashActivity splash = start(null);
        AlertDialog optional = dialogAfter(null);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // The message must end with tomorrow's date in dd MMMM yyyy form and a full stop. It is
        // also the assertion text, so a failure shows what was displayed.
        assertTrue(message(optional), message(optional).endsWith(new SimpleDateFormat("dd MMMM yyyy").format(tomorrow.getTime()) + "."));
        // While the optional dialog is up, the splash has started nothing.
        assertNull(shadowOf(splash).getNextStartedActivity());
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());

        // effective today: blocking from midnight on, only the store link leads out
        server.setAndroidVersion(2, 0);
        SplashActivity blocked = start(null);
        // The second splash's dialog must be a new one, not the optional dialog still recorded as
        // latest.
        AlertDialog blocking = dialogAfter(optional);
        assertEquals(app().getString(R.string.alert_update_force), message(blocking));
        // The blocking dialog can't be cancelled and its negative button is hidden, so the store
        // button is the only way on.
        assertFalse(shadowOf(blocking).isCancelable());
        assertEquals(View.GONE, blocking.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        blocking.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts a view of AccountRules' store URI and finishes the splash.
        assertEquals(AccountRules.getPlayStoreUri(blocked), next(blocked).getDataString());
        assertTrue(blocked.isFinishing());
    }

    @Test
    public void oddOrFailedVersionRepliesStillOpenTheApp() throws Exception {
        signIn();
        // A one-element array, so the handler sees replies the test sets later.
        String[] reply = {"{\"LatestVersion\":2,\"EffectiveDate\":\"31/02/2099\"}"};
        // A separate HTTP server on a free port answers every path with the current reply and
        // status 200, in place of the stub server's version call.
        HttpServer version = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        version.createContext("/", exchange -> {
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        version.start();
        System.setProperty("ebill.api.url", "http://127.0.0.1:" + version.getAddress().getPort() + "/api/v1/");
        // a lenient parse: 31 February rolls over to 3 March
        start(null);
        assertTrue(message(dialogAfter(null)).contains("03 March 2099"));
        // a date that can't be read opens the app
        reply[0] = "{\"LatestVersion\":2,\"EffectiveDate\":\"2099-03-03\"}";
        assertEquals(MainActivity.class.getName(), next(start(null)).getComponent().getClassName());
        // the version request fails: the app opens
        version.stop(0);
        assertEquals(MainActivity.class.getName(), next(start(null)).getComponent().getClassName());
    }

    @Test
    public void launchExtrasOpenTheBill() {
        signIn();
        // The account and bill numbers go in as string extras.
        Intent launch = new Intent(app(), SplashActivity.class).putExtra("accountNo", "100001").putExtra("billNo", "5003");
        Intent details = next(start(launch));
        assertEquals(BillDetailsActivity.class.getName(), details.getComponent().getClassName());
        // They arrive at BillDetailsActivity as double extras, so "100001" becomes 100001.0.
        // getDoubleExtra would give the default 0 for an extra of another type.
        assertEquals(100001.0, details.getDoubleExtra("accountNo", 0), 0);
        assertEquals(5003.0, details.getDoubleExtra("billNo", 0), 0);
    }
}
