/*
 * Before each test, freshServer stops the inherited server, starts another and points the
 * ebill.api.url property at it, so the app's client reaches only this test's data. startMain runs
 * SplashActivity through setup and builds MainActivity from the intent the splash started. It
 * keeps the controller in mainController so later steps reach the same activity. The static
 * helpers run the main looper, switch bottom-navigation tabs, return the fragment in
 * content_frame, open the app's preference file and search view trees for exact text.
 */
package mv.com.stelco.adha;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import mv.com.stelco.adha.api.ApiClient;
import mv.com.stelco.adha.api.EBillApi;
import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: a fresh stub server per test and the app's start as the splash makes it. */
public abstract class AppTestBase extends ServerTestBase {
    /**
     * Null until startMain runs; tests read the same activity back from it after switching tabs or
     * leaving a screen.
     */
    ActivityController<MainActivity> mainController;

    /** A fresh stub server for each test, so no test sees another's users, emails or accounts. */
    @Before
    public void freshServer() throws Exception {
        server.stop();
        server = new StubServer(0).start();
        // Set after start from the new server's own URL, so the app's client never keeps pointing
        // at the stopped one.
        System.setProperty("ebill.api.url", server.baseUrl());
    }

    /** Starts SplashActivity and then MainActivity with the intent the splash sends. */
    MainActivity startMain() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        mainController = Robolectric.buildActivity(MainActivity.class, next(splash)).setup();
        // Runs what the activity posted while starting, so the first fragment is in place when the
        // activity is returned.
        idle();
        return mainController.get();
    }

    /**
     * Runs only what is due on the main looper now; work posted with a delay needs frames, which
     * moves the clock on.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a while: posted work and the frames that lay views out. */
    static void frames(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void tab(MainActivity main, int id) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
        idle();
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Whether a TextView under root shows exactly this text. */
    static boolean shows(View root, String text) {
        // Depth first over the whole tree, matching the whole text, so a part of a longer line
        // does not count.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The signed-in user's server through the app's own API client, for a test's own setup. */
    static EBillApi api() {
        return ApiClient.getInstance(RuntimeEnvironment.getApplication()).getAuthenticatedApi();
    }
}
