/*
 * Drives a new user's sign-in end to end against the stub server. The path runs from a splash with
 * no account, through the host's authenticator screen, the terms, and registration, to the SMS or
 * email verify screen, whose code is read back from the server's last message. verifyScreen walks
 * that path and waits until the first code is sent. signedIn then passes the verify screen's
 * result up the activity chain by hand and checks the single account, its two tokens and the
 * splash's move to MainActivity. The tests vary how the code arrives and check that a closed
 * screen leaves no timer thread or SMS receiver behind.
 */
package mv.com.stelco.adha;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import mv.com.stelco.adha.authenticator.AuthenticatorActivity;
import mv.com.stelco.adha.authenticator.EbillAuthenticator;
import mv.com.stelco.adha.authenticator.RegisterActivity;
import mv.com.stelco.adha.authenticator.VerifyEmailActivity;
import mv.com.stelco.adha.authenticator.VerifySmsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends ServerTestBase {
    /**
     * MOBILE and EMAIL are what the user types on the register screen; the server's lastMessage is
     * looked up by the same value.
     */
    private static final String MOBILE = "7654321";
    private static final String EMAIL = "new.user@example.com";

    private SplashActivity splash;
    private AuthenticatorActivity terms;
    private RegisterActivity register;
    private Intent toRegister, toVerify;
    private ActivityController<? extends Activity> verifyController;
    /**
     * Captured when JUnit builds each test instance, before any verify screen starts its Timer.
     * Later checks can then tell that screen's timer threads from ones already running.
     */
    private final Set<Thread> timersBefore = timers();

    /** No account: the splash's token request makes the host open the authenticator's screen. */
    private <T extends Activity> T verifyScreen(String who, Class<T> screen) {
        // setup runs create, start and resume. With no account, the splash's token request goes to
        // HostAccountManager, which starts the authenticator's screen from the splash.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent host = next(splash);
        assertEquals(AuthenticatorActivity.class.getName(), host.getComponent().getClassName());
        terms = Robolectric.buildActivity(AuthenticatorActivity.class, host).setup().get();
        terms.findViewById(R.id.button_agree).performClick();
        // Each step's starting intent is kept, because receiveResult later needs the very intent
        // that started the child to find its request.
        toRegister = next(terms);
        register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        ((TextView) register.findViewById(R.id.edit_register)).setText(who);
        register.findViewById(R.id.button_register).performClick();
        toVerify = next(register);
        // The typed value picks the screen: MOBILE leads to VerifySmsActivity and EMAIL to
        // VerifyEmailActivity.
        assertEquals(screen.getName(), toVerify.getComponent().getClassName());
        verifyController = Robolectric.buildActivity(screen, toVerify).setup();
        T verify = screen.cast(verifyController.get());
        // the code is sent once the countdown to the next request runs (lastMessage outlives a test)
        TextView send = verify.findViewById(screen == VerifySmsActivity.class ? R.id.text_send_sms : R.id.text_send_email);
        // The send label's id differs between the SMS and email screens, so it is chosen by screen
        // class. The please-wait text shows the first request has gone out.
        waitFor(() -> send.getText().toString().equals(verify.getString(R.string.text_please_wait)));
        return verify;
    }

    /** The verify screen's result goes back through RegisterActivity to AuthenticatorActivity. */
    private Account signedIn(Activity verify, String who) {
        // The verify screen finishes itself once the code is checked, which happens through
        // callbacks on the main looper.
        waitFor(verify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        // Robolectric does not pass results between activities by itself, so they are handed on by
        // hand from child to parent. The verify screen's result goes to RegisterActivity, whose
        // own result then goes to AuthenticatorActivity.
        shadowOf(register).receiveResult(toVerify, Activity.RESULT_OK, shadowOf(verify).getResultIntent());
        assertTrue(register.isFinishing());
        shadowOf(terms).receiveResult(toRegister, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        assertTrue(terms.isFinishing());
        AccountManager manager = AccountManager.get(app());
        Account[] accounts = manager.getAccountsByType(ACCOUNT_TYPE);
        // Exactly one account of the type may exist, named by what was typed, with both the access
        // and refresh tokens cached.
        assertEquals(1, accounts.length);
        assertEquals(who, accounts[0].name);
        assertNotNull(manager.peekAuthToken(accounts[0], "https://stelco.com.mv/authtoken/ebill"));
        assertNotNull(manager.peekAuthToken(accounts[0], "https://stelco.com.mv/authtoken/ebill_refresh"));
        // the host hands the new account's token to the splash, which opens the app
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
        return accounts[0];
    }

    private static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<>();
        // java.util.Timer threads are named "Timer-" plus a number by default, which is how
        // countdown threads are told apart from other threads.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) timers.add(thread);
        }
        return timers;
    }

    /** Closing the verify screen ends its countdown thread and its SMS listener. */
    private void closedScreenLeavesNothingRunning() {
        // Takes the screen through pause, stop and destroy, as leaving it would.
        verifyController.pause().stop().destroy();
        // Passes once every live Timer thread was already running when the test began. A countdown
        // still running keeps this waiting until waitFor fails.
        waitFor(() -> timersBefore.containsAll(timers()));
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)));
    }

    private static String code(String message) {
        // Drops every non-digit, so "Your verification code is 123456." gives "123456". Any other
        // digits in the message would be joined in.
        return message.replaceAll("\\D", "");
    }

    private void smsArrives(int status, String message) {
        // Imitates the SMS Retriever's result as a broadcast carrying the Status and message
        // extras that SmsRetriever defines.
        app().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(status))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message));
        // An always-true condition idles the main looper once, so the receiver has run before the
        // caller checks anything.
        waitFor(() -> true);
    }

    @Test
    public void mobileSignInByTheSmsRetrieverAddsTheOnlyAccount() {
        VerifySmsActivity verify = verifyScreen(MOBILE, VerifySmsActivity.class);
        // The server's last message to MOBILE is delivered as the retrieved SMS, so nothing is
        // typed.
        smsArrives(CommonStatusCodes.SUCCESS, server.lastMessage(MOBILE));
        signedIn(verify, MOBILE);
        // a second account is refused
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, new EbillAuthenticator(app())
                .addAccount(null, ACCOUNT_TYPE, null, null, null).getInt(AccountManager.KEY_ERROR_CODE));
    }

    @Test
    public void wrongCodeIsClearedAndTheTypedCodeSignsIn() {
        VerifySmsActivity verify = verifyScreen(MOBILE, VerifySmsActivity.class);
        TextView field = verify.findViewById(R.id.text_sms_code);
        String right = code(server.lastMessage(MOBILE));
        // Builds a code certain to be wrong because its first digit differs. For a right code of
        // 912345 the field gets 000000; for 123456 it gets 999999.
        field.setText(right.charAt(0) == '9' ? "000000" : "999999");
        // Setting the text alone starts the check, with no button pressed. A rejected code empties
        // the field and then shows the invalid-code snackbar.
        waitFor(() -> field.length() == 0);
        waitFor(() -> verify.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals(verify.getString(R.string.error_invalid_code),
                ((TextView) verify.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        // Typing the right code after a failed check still signs in.
        field.setText(right);
        signedIn(verify, MOBILE);
    }

    @Test
    public void emailSignInSavesTheEmail() {
        VerifyEmailActivity verify = verifyScreen(EMAIL, VerifyEmailActivity.class);
        ((TextView) verify.findViewById(R.id.text_sms_code)).setText(code(server.lastMessage(EMAIL)));
        // The email screen's code field shares the id text_sms_code, and typing the emailed code
        // alone signs in.
        signedIn(verify, EMAIL);
        closedScreenLeavesNothingRunning();
        // Mode 0 is Context.MODE_PRIVATE; the file is the one named by preference_file_key.
        SharedPreferences prefs = app().getSharedPreferences(app().getString(R.string.preference_file_key), 0);
        assertEquals(EMAIL, prefs.getString(app().getString(R.string.pref_email), null));
        // A default of true means a missing key fails the check, so the flag must have been
        // written as false.
        assertFalse(prefs.getBoolean(app().getString(R.string.pref_show_email_dialog), true));
        assertEquals(EMAIL, server.email(EMAIL));
    }

    @Test
    public void smsCodeIsTheFirstRunOfDigitsOfARetrievedSms() {
        VerifySmsActivity verify = verifyScreen(MOBILE, VerifySmsActivity.class);
        TextView field = verify.findViewById(R.id.text_sms_code);
        // a timed-out retriever fills nothing
        smsArrives(CommonStatusCodes.TIMEOUT, "<#> Your verification code is 123456.");
        // A TIMEOUT status leaves the field empty even though the message carries a code.
        assertEquals("", field.getText().toString());
        // the app hash after the code has digits too; a shorter first run never verifies
        smsArrives(CommonStatusCodes.SUCCESS, "<#> Code 12 of 123456\nFA+9qCX9VSu");
        // Only the first run of digits, 12, is taken. Stripping every non-digit as code() does
        // would give 121234569, including the 9 of the app hash.
        assertEquals("12", field.getText().toString());
        smsArrives(CommonStatusCodes.SUCCESS, "<#> Your verification code is " + code(server.lastMessage(MOBILE)) + ".\nFA+9qCX9VSu");
        // With the real code as the first run of digits, the retrieved SMS alone finishes the
        // screen.
        waitFor(verify::isFinishing);
    }

    @Test
    public void countdownShowsTheWaitAndThenAllowsAResend() throws Exception {
        VerifySmsActivity verify = verifyScreen(MOBILE, VerifySmsActivity.class);
        TextView send = verify.findViewById(R.id.text_send_sms);
        TextView timer = verify.findViewById(R.id.text_sms_timer);
        // the server allows the next SMS a minute on
        waitFor(() -> timer.getText().toString().matches("00:0[01]:\\d\\d") && !timer.getText().toString().equals("00:00:00"));
        assertEquals(verify.getString(R.string.text_please_wait), send.getText().toString());
        // While the countdown runs, a click on send must open no dialog, so the latest dialog
        // stays the same object.
        Dialog latest = ShadowDialog.getLatestDialog();
        send.performClick();
        assertSame(latest, ShadowDialog.getLatestDialog());

        // expiryDate is private, so it is set by reflection and updateCountdown is called directly
        // instead of waiting.
        Field expiry = VerifySmsActivity.class.getDeclaredField("expiryDate");
        expiry.setAccessible(true);
        // 3725_500 ms is 1 h 2 min 5.5 s, shown as 01:02:05. The extra 500 ms keeps the seconds at
        // 05 while time passes before updateCountdown runs.
        expiry.set(verify, new Date(System.currentTimeMillis() + 3725_500));
        verify.updateCountdown();
        assertEquals("01:02:05", timer.getText().toString());
        // 100 hours shows as 100:00:00, so hours are neither held to two digits nor wrapped at 24.
        expiry.set(verify, new Date(System.currentTimeMillis() + 100 * 3600_000L + 500));
        verify.updateCountdown();
        assertEquals("100:00:00", timer.getText().toString());

        // A past expiry shows 00:00:00, not a negative time, and turns the label back to the send
        // text.
        expiry.set(verify, new Date(System.currentTimeMillis() - 1000));
        verify.updateCountdown();
        assertEquals("00:00:00", timer.getText().toString());
        assertEquals(verify.getString(R.string.text_send_sms), send.getText().toString());
        // The first code is kept so the resend can be seen as a change in the last message.
        String first = server.lastMessage(MOBILE);
        send.performClick();
        waitFor(() -> !first.equals(server.lastMessage(MOBILE)));
        // the resent code arrives once, starts one check and leaves no dialog up
        smsArrives(CommonStatusCodes.SUCCESS, server.lastMessage(MOBILE));
        signedIn(verify, MOBILE);
        // Every dialog shown during the test must be closed by now.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
        closedScreenLeavesNothingRunning();
    }
}
