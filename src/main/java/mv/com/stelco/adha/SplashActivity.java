/*
 * Shows a random tip while it checks the app version against the public API, then obtains an
 * account auth token and opens the app. Each resume calls checkAppVersion. Its callback either
 * shows an update dialog or falls through to openApp, and a failed request also goes to openApp.
 * openApp asks AccountManager for a token and, when a stored flag says so, sends the Firebase
 * token until the server accepts it. It then starts MainActivity or BillDetailsActivity in a new,
 * cleared task, and if the token cannot be obtained the activity just finishes.
 */
package mv.com.stelco.adha;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import mv.com.stelco.adha.api.EBillApi;
import mv.com.stelco.adha.api.ApiClient;
import mv.com.stelco.adha.api.VersionInfo;

public class SplashActivity extends AppCompatActivity {

    private String tag = SplashActivity.class.getSimpleName();

    private AccountManager accountManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView tipText = findViewById(R.id.text_tip);
        String[] tips = getResources().getStringArray(R.array.energy_tips);
        // Math.random is in [0, 1), so the scaled value cast to int lies between 0 and length - 1.
        // With 10 tips, 0.97 gives 9.7 and shows tip 9.
        double tipIndex = Math.random() * tips.length;
        tipText.setText(tips[(int) tipIndex]);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Because this runs in onResume, the check is repeated each time the splash comes back to
        // the foreground.
        checkAppVersion();
    }

    /**
     * Checks the minimum version required.
     */
    private void checkAppVersion() {
        final SplashActivity activity = this;
        // Set here because openApp, which is reached from every path through the callback, uses
        // it.
        accountManager = AccountManager.get(this);
        ApiClient.getInstance(activity.getApplicationContext()).getPublicApi().getAndroidVersion().enqueue(new Callback<VersionInfo>() {
            @Override
            public void onResponse(Call<VersionInfo> call, Response<VersionInfo> response) {
                if (response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                    VersionInfo version = response.body();
                    // Only a strictly newer latest version leads to a prompt. An equal or lower
                    // version, a non-200 status or an empty body go straight to openApp.
                    if (AccountRules.getVersionCode(activity) < version.getLatestVersion()) {
                        //update is available
                        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                        try {
                            // The effective date has no time part, so it parses to the start of
                            // that day in local time. Once that moment has passed, diff is
                            // negative and the update is forced, so on the effective day itself
                            // the update is already mandatory.
                            Date date = dateFormat.parse(version.getEffectiveDate());
                            Calendar today = Calendar.getInstance();
                            long diff = date.getTime() - today.getTime().getTime(); //result in millis
                            if (diff <= 0) {
                                //update is mandatory
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(R.string.app_name);
                                builder.setMessage(R.string.alert_update_force);
                                builder.setPositiveButton(R.string.action_update, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Tries the first URI from AccountRules; if no installed
                                        // app can handle it, it falls back to the web URL. finish
                                        // runs either way.
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(AccountRules.getPlayStoreUri(activity)));
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(AccountRules.getPlayStoreWebUrl(activity)));
                                            startActivity(intent);
                                        } finally {
                                            finish();
                                        }
                                    }
                                });
                                builder.setCancelable(false);
                                builder.show();
                            } else {
                                //update is optional
                                DateFormat format = new SimpleDateFormat("dd MMMM yyyy");
                                String message = String.format(
                                        getString(R.string.alert_update_available),
                                        format.format(date));

                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(R.string.app_name);
                                builder.setMessage(message);
                                builder.setPositiveButton(R.string.action_update, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(AccountRules.getPlayStoreUri(activity)));
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(AccountRules.getPlayStoreWebUrl(activity)));
                                            startActivity(intent);
                                        } finally {
                                            finish();
                                        }
                                    }
                                });
                                builder.setNegativeButton(R.string.action_dismiss, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        //continue with app launch
                                        openApp("mv.com.stelco.ebill", "https://stelco.com.mv/authtoken/ebill");
                                    }
                                });
                                builder.show();
                            }
                            // Stops the launch below from running while a dialog waits for the
                            // user. A date that fails to parse skips this return and launches
                            // normally after logging.
                            return;
                        } catch (ParseException e) {
                            Log.e("checkVersion", e.getMessage());
                        }
                    }
                }
                // Reached when no update is pending, when the response was not usable, or when the
                // effective date failed to parse.
                openApp("mv.com.stelco.ebill", "https://stelco.com.mv/authtoken/ebill");
            }

            @Override
            public void onFailure(Call<VersionInfo> call, Throwable t) {
                //update check failed. Continue with app launch.
                Log.d("MainActivity", "version error");
                openApp("mv.com.stelco.ebill", "https://stelco.com.mv/authtoken/ebill");
            }
        });
    }


    /**
     * Fetch the authtoken and start the MainActivity.
     * Abort and exit if token cannot be fetched.
     */
    private void openApp(String accountType, String authtokenType) {
        // Passing this activity lets AccountManager show its own screens when an account has to be
        // chosen or added. With a null handler, the callback runs on the main thread when the
        // request completes.
        accountManager.getAuthTokenByFeatures(accountType, authtokenType, null, this, null, null,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        //fetched access token from AccountManager
                        try {
                            //don't need to store this in application level.
                            future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                            ApiClient.getInstance(getApplicationContext()).getAuthenticatedApi();

                            final SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                            // Defaults to true, so a fresh install sends its token. The flag is
                            // cleared only after an HTTP 200, so a failed send is tried again on a
                            // later launch.
                            boolean firebaseTokenUpdateRequired = sharedPreferences.getBoolean(getString(R.string.pref_firebase_token_update_required), true);
                            if (firebaseTokenUpdateRequired) {
                                //update firebase token
                                EBillApi api = ApiClient.getInstance(getApplicationContext()).getAuthenticatedApi();
                                String firebaseToken = FirebaseInstanceId.getInstance().getToken();
                                String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                // Asynchronous: the next activity is started without waiting for
                                // this result.
                                api.updateFirebaseToken(deviceId, firebaseToken).enqueue(new Callback<Void>() {
                                    @Override
                                    public void onResponse(Call<Void> call, Response<Void> response) {
                                        if (response.code() == HttpURLConnection.HTTP_OK) {
                                            sharedPreferences.edit().putBoolean(getString(R.string.pref_firebase_token_update_required), false).apply();
                                            Log.d(tag,"Firebase token updated successfully.");
                                        } else {
                                            Log.d(tag,"Firebase token update failed.");
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Void> call, Throwable t) {
                                        Log.d(tag,"Firebase token update failed.");
                                    }
                                });
                            }

                            Intent intent = new Intent(SplashActivity.this, MainActivity.class);

                            //open the bill details when the launch intent names a bill
                            if (getIntent().hasExtra("accountNo")) {
                                intent = new Intent(SplashActivity.this, BillDetailsActivity.class);
                                // Both extras arrive as strings and are forwarded as Double
                                // values. A missing or non-numeric value throws into the catch
                                // below, which finishes without opening any screen.
                                Double accountNo = Double.parseDouble(getIntent().getStringExtra("accountNo"));
                                Double billNo = Double.parseDouble(getIntent().getStringExtra("billNo"));
                                intent.putExtra("accountNo", accountNo);
                                intent.putExtra("billNo", billNo);
                            }
                            // NEW_TASK with CLEAR_TASK replaces the whole task, so the splash is
                            // not left behind when the user presses back.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            //couldn't retrieve authtoken.
                            finish();
                        }
                    }
                },
                null);
    }
}
