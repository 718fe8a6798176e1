/*
 * Drives the signed-in main screen through Robolectric. It covers the bottom tabs and their
 * titles, the no-internet notice on each networked tab, the tab a fresh start restores, and back
 * with the drawer open. It also covers the email subscription dialog against the stub server, and
 * the About screen's links and night-mode switch. connect and settle stand in for the device: one
 * swaps the active network and broadcasts the change, the other steps frames so the drawer's slide
 * completes. The tests share the app's preferences and the stub server from the base class, so
 * each one signs in first, and the one that changes the night mode puts the default back before it
 * ends.
 */
package mv.com.stelco.adha;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4, 5 and 20: the main screen, the email subscription and About. */
public class MainScreenTest extends AppTestBase {

    /** What the device does when the network comes or goes: new network info, then the broadcast. */
    void connect(boolean connected) {
        // The shadow manager's active network is replaced before the broadcast goes out, so a
        // receiver that asks for the network while handling it already sees the new state.
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network with subtype 0 and isAvailable true; only the detailed and plain states
        // differ between connected and disconnected.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // idle lets the broadcast be delivered and handled before the caller reads the notice's
        // visibility.
        idle();
    }

    /** Lets the drawer's slide run to its end, as the frames of a device would. */
    static void settle(DrawerLayout drawer) {
        // Twenty rounds, each stepping frames(50) and then calling computeScroll, which is where
        // DrawerLayout moves its drag helpers on; without the second call the slide would not
        // reach its end and isDrawerOpen would not change.
        for (int i = 0; i < 20; i++) {
            frames(50);
            drawer.computeScroll();
        }
    }

    @Test
    public void mainScreenTabsConnectivityBackAndEmailCheck() {
        signIn();
        MainActivity main = startMain();
        // The first main screen after sign-in offers the email dialog. The test waits until that
        // dialog is actually showing, then dismisses it without pressing cancel, so the rest runs
        // on the bare screen.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AddEmailDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // With no tab stored yet, the accounts tab is the one shown.
        assertTrue(shown(main) instanceof EbillAccountsFragment);
        assertEquals("Accounts", main.getSupportActionBar().getTitle().toString());

        // ids and titles are parallel arrays, and the accounts tab comes last so the loop ends on
        // the tab it started from.
        int[] ids = {R.id.nav_bill_calculator, R.id.nav_tarrif_rates, R.id.nav_stelco, R.id.nav_ebill_accounts};
        String[] titles = {"Bill Calculator", "Tariff Rates", "About", "Accounts"};
        for (int i = 0; i < ids.length; i++) {
            tab(main, ids[i]);
            assertEquals(titles[i], main.getSupportActionBar().getTitle().toString());
            // Only fragments whose layout holds text_no_internet get the connectivity check; for
            // the other tabs findViewById returns null and they are skipped.
            View noInternet = shown(main).getView().findViewById(R.id.text_no_internet);
            if (noInternet != null) {
                connect(false);
                // The tab title is the assertion message, so a failure names the tab whose notice
                // did not toggle.
                assertEquals(titles[i], View.VISIBLE, noInternet.getVisibility());
                connect(true);
                assertEquals(titles[i], View.GONE, noInternet.getVisibility());
            }
        }
        // Choosing Tariff Rates stores that tab. A second start must then come up on it, with the
        // same title and the bottom bar's item selected.
        tab(main, R.id.nav_tarrif_rates);
        MainActivity again = startMain();
        assertTrue(shown(again) instanceof TariffsFragment);
        assertEquals("Tariff Rates", again.getSupportActionBar().getTitle().toString());
        assertEquals(R.id.nav_tarrif_rates, ((BottomNavigationView) again.findViewById(R.id.bottom_navigation)).getSelectedItemId());

        DrawerLayout drawer = again.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back with the drawer open closes only the drawer; the activity must not start finishing.
        again.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(again.isFinishing());
    }

    @Test
    public void storedTabNumbersMapToTabs() {
        signIn();
        // The email dialog is switched off, so each start shows the stored tab with nothing over
        // it.
        prefs().edit().putBoolean("show_email_dialog", false).apply();
        // stored, ids and shown are parallel: 1 to 4 pick accounts, calculator, tariffs and About,
        // while 9 names no tab and falls back to About.
        int[] stored = {1, 2, 3, 4, 9};
        int[] ids = {R.id.nav_ebill_accounts, R.id.nav_bill_calculator, R.id.nav_tarrif_rates, R.id.nav_stelco, R.id.nav_stelco};
        Class<?>[] shown = {EbillAccountsFragment.class, BillCalculatorFragment.class, TariffsFragment.class, AboutFragment.class, AboutFragment.class};
        for (int i = 0; i < stored.length; i++) {
            // The number is written before each new activity starts, since the activity reads it
            // when it starts.
            prefs().edit().putInt("selected_main_bottom_navigation_item", stored[i]).apply();
            MainActivity main = startMain();
            assertEquals(shown[i], shown(main).getClass());
            assertEquals(ids[i], ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
            // an unknown number is stored again as About's
            assertEquals(Math.min(stored[i], 4), prefs().getInt("selected_main_bottom_navigation_item", 0));
        }
    }

    @Test
    public void emailSubscriptionSendsVerifiesAndCancels() {
        signIn();
        startMain();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AddEmailDialog);
        Dialog asked = ShadowDialog.getLatestDialog();
        // Cancel, unlike the plain dismiss in the first test, writes show_email_dialog as false.
        asked.findViewById(R.id.button_cancel).performClick();
        assertFalse(asked.isShowing());
        assertFalse(prefs().getBoolean("show_email_dialog", true));
        // A second start then opens no new dialog, so the latest dialog is still the cancelled
        // one.
        MainActivity main = startMain();
        assertEquals(asked, ShadowDialog.getLatestDialog());

        // The toolbar's subscribe item opens the dialog on demand, even with show_email_dialog
        // already false.
        shadowOf(main).clickMenuItem(R.id.action_subscribe);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView email = dialog.findViewById(R.id.edit_email), code = dialog.findViewById(R.id.edit_code), save = dialog.findViewById(R.id.button_save);
        View root = dialog.getWindow().getDecorView();
        // The stub server treats this first address as already registered, so the dialog shows its
        // error and stays at the send step.
        email.setText("taken@example.com");
        save.performClick();
        waitFor(() -> shows(root, "This email address is already in use."));
        // A free address makes the dialog send a code: Save turns into Verify, the email field
        // locks and the code field appears.
        email.setText("me@example.com");
        save.performClick();
        waitFor(() -> "Verify".equals(save.getText().toString()));
        assertFalse(email.isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.til_code).getVisibility());
        // The stub server's last message to that address carries the code; stripping every
        // non-digit leaves just the code.
        String sent = server.lastMessage("me@example.com").replaceAll("\\D", "");
        // The wrong code is picked so that it always differs from the sent one, which makes the
        // invalid-code message certain.
        code.setText(sent.equals("123456") ? "654321" : "123456");
        save.performClick();
        waitFor(() -> shows(root, "Invalid verification code."));
        // The right code closes the dialog. The address is then held both by the server for USER
        // and in the preferences under email.
        code.setText(sent);
        save.performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("me@example.com", server.email(USER));
        assertEquals("me@example.com", prefs().getString("email", null));
    }

    @Test
    public void aboutShowsVersionOpensLinksAndCyclesNightMode() throws Exception {
        // The host never destroys the activities of earlier tests; AppCompat would recreate them.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        // sActivityDelegates is private and static in AppCompatDelegate, so it is reached by
        // reflection and emptied before any mode change below.
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        signIn();
        MainActivity main = startMain();
        tab(main, R.id.nav_stelco);
        View about = shown(main).getView();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.text_version)).getText().toString());
        // links and uris are parallel. The first two are phone numbers opened with ACTION_DIAL,
        // the website with ACTION_VIEW.
        int[] links = {R.id.text_report_faults, R.id.text_billing_inquiries, R.id.text_website};
        String[] uris = {"tel:5550100", "tel:5550199", "http://www.examplepowerco.example/"};
        for (int i = 0; i < links.length; i++) {
            about.findViewById(links[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(i < 2 ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, intent.getAction());
            assertEquals(uris[i], intent.getDataString());
        }
        String web = "https://play.google.com/store/apps/details?id=mv.com.stelco.adha";
        // checkActivities(true) makes starting an intent that no activity resolves fail instead of
        // being recorded, so what the app opens depends on which handlers are registered.
        shadowOf(app()).checkActivities(true);
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), handler("browser"));
        // With only a browser able to show the web address, the Play link opens that address.
        about.findViewById(R.id.text_play).performClick();
        assertEquals(web, shadowOf(main).getNextStartedActivity().getDataString());
        String store = "market://details?id=mv.com.stelco.adha";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), handler("store"));
        // Once a handler for the store address exists, the same link opens the store address
        // instead, so it is preferred whenever it resolves.
        about.findViewById(R.id.text_play).performClick();
        assertEquals(store, shadowOf(main).getNextStartedActivity().getDataString());

        // Each tap on image_tip moves the night mode one step: yes, no, follow system, then yes
        // again. Every step is set on AppCompatDelegate and saved as night_mode.
        int[] cycle = {AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_YES};
        for (int mode : cycle) {
            // The view is looked up through mainController on every round rather than through
            // main, because a mode change may recreate the activity.
            shown(mainController.get()).getView().findViewById(R.id.image_tip).performClick();
            idle();
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode());
            assertEquals(mode, prefs().getInt("night_mode", 0));
        }
        // The default is reset by hand, and the application's onCreate must bring back the saved
        // yes from night_mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        app().onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // A main screen started after that runs with a night configuration.
        Configuration config = startMain().getResources().getConfiguration();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, config.uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // the next test's application starts in the default mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        idle();
    }

    /**
     * Builds just enough of a ResolveInfo, a package and an activity name, for the shadow package
     * manager to report the intent as resolvable by that handler.
     */
    private static ResolveInfo handler(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = name;
        info.activityInfo.name = name + ".Main";
        return info;
    }
}
