/*
 * Static helpers that several screens share, each working from a Context or an account and caching
 * nothing. The version values come from the package manager. The store links are built from the
 * package name. Each tip key has a once-only flag in the app's private preferences file. The other
 * two checks cover meter numbers and email text.
 */
package mv.com.stelco.adha;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Patterns;

import mv.com.stelco.adha.api.EBillAccount;

/**
 * Small rules shared by several screens: the installed version, the store links, the one-time
 * tips, who may submit a meter reading and what counts as an email address.
 */
public class AccountRules {

    /**
     * The installed package's version code, or 0 when the package info can't be read.
     */
    public static int getVersionCode(Context context) {
        // getPackageInfo turns a NameNotFoundException into null, which this line maps to 0.
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The installed package's version name, or "" when the package info can't be read.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * The app's store listing, opened by the store app.
     */
    public static String getPlayStoreUri(Context context) {
        return "market://details?id=" + context.getPackageName();
    }

    /**
     * The same listing as a web page, for when no store app handles the market link.
     */
    public static String getPlayStoreWebUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * Whether the tip under this key has been shown before. Each tip shows once, so the first
     * call returns false and sets the flag.
     */
    public static boolean isTapTargetShown(Context context, String key) {
        // The flag lives in the preferences file named by preference_file_key, so it survives
        // restarts and every later call with the same key returns true.
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        boolean shown = preferences.getBoolean(key, false);
        if (!shown) {
            // apply writes to disk later, but the value in memory changes at once, so a second
            // call straight after this one already returns true.
            preferences.edit().putBoolean(key, true).apply();
        }
        return shown;
    }

    /**
     * A meter reading can be submitted for an account with a meter number. null is false.
     */
    public static boolean canSubmitReading(EBillAccount account) {
        // A meter number made only of spaces counts as missing, because trim leaves a length of 0.
        // For example, "  " gives false.
        return account != null && account.getMeterNo() != null && account.getMeterNo().trim().length() > 0;
    }

    /**
     * True only for non-null text that the platform's EMAIL_ADDRESS pattern matches in full.
     * RegisterActivity uses it to choose email verification over SMS.
     */
    public static boolean isEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks only for the basic package info.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
