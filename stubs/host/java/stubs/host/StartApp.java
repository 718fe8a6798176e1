/*
 * Starts the app in its host, Robolectric, as Android starts it from the launcher: the stub
 * server runs on a free port of 127.0.0.1, a user is signed in on it and on the device, and
 * SplashActivity opens the next screen, which is shown and saved to target/start.png.
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(0).start();
        System.setProperty("ebill.api.url", server.baseUrl());
        AppHost.start();
        String[] tokens = server.issueTokens("7770000");
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account("7770000", "mv.com.stelco.ebill");
        manager.addAccountExplicitly(account, null, null);
        manager.setAuthToken(account, "https://stelco.com.mv/authtoken/ebill", tokens[0]);
        manager.setAuthToken(account, "https://stelco.com.mv/authtoken/ebill_refresh", tokens[1]);

        Activity screen = Robolectric.setupActivity(Class.forName("mv.com.stelco.adha.SplashActivity").asSubclass(Activity.class));
        Intent next = null;
        // Unlike a launch on a device, the wait for the next screen stops after 500 rounds of 20
        // ms, about ten seconds. If nothing starts, the splash itself is drawn.
        for (int i = 0; i < 500 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(screen).getNextStartedActivity();
            Thread.sleep(20);
        }
        if (next != null) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // The next screen gets a fixed 50 rounds of 20 ms, about a second, to settle before it
            // is drawn, whatever it is still waiting for.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        View view = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing " + screen.getClass().getSimpleName() + ": " + screen.getTitle() + " (target/start.png)");
        server.stop();
    }
}
