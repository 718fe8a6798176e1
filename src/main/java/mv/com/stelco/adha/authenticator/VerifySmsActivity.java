/*
 * Walks a phone number through SMS verification and login, then hands the resulting tokens back as
 * an activity result. After onCreate wires the views, onPostCreate calls requestSms, which asks
 * the server to send a code, registers an SMS Retriever receiver and starts a once-per-second
 * countdown to the next allowed request. A six-digit code, typed or filled in from the retrieved
 * SMS, starts VerifyCodeTask, whose success starts LoginTask. The verification id from the SMS
 * request, the device id and the client id are shared fields that both network steps read.
 */
package mv.com.stelco.adha.authenticator;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.material.snackbar.Snackbar;
import com.jaredrummler.android.device.DeviceName;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import mv.com.stelco.adha.R;
import mv.com.stelco.adha.api.ApiClient;
import mv.com.stelco.adha.api.TokenResponse;
import mv.com.stelco.adha.api.VerificationResponse;

public class VerifySmsActivity extends AppCompatActivity {

    /**
     * Set from each successful SMS request; it stays null until the first one succeeds and is sent
     * with the code to both registerPhone and login.
     */
    private String verificationId;
    private ProgressDialog progressDialog;
    private EditText codeInput;
    private String phoneNumber;

    private Timer timer;
    /**
     * Static and replaced in every onCreate; it only holds a weak reference to the activity, so
     * queued countdown messages do nothing once the screen is gone.
     */
    private static Handler timerHandler;
    /**
     * The server's next allowed request time; while it is null, updateCountdown does nothing.
     */
    private Date expiryDate;
    private TextView timerText;
    private TextView sendSmsButton;

    /**
     * Read from ANDROID_ID in onCreate and sent with both the SMS request and phone registration.
     */
    private String deviceId;
    private String clientId;
    private BroadcastReceiver smsReceiver;

    /**
     * Starts login with the same phone number, verification id and code that registration
     * accepted, reading ANDROID_ID again into a local that hides the field of the same name.
     */
    @SuppressLint("HardwareIds")
    private void startLoginTask(String phoneNumber, String verificationId, String smsCode) {
        String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        new LoginTask(this, phoneNumber, verificationId, smsCode, deviceId).execute();
    }

    private void registerSmsReceiver() {
        IntentFilter smsFilter = new IntentFilter();
        smsFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
        // A retry calls this again, so the earlier receiver is removed before the new one replaces
        // it.
        if (smsReceiver != null) this.unregisterReceiver(smsReceiver);
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    // The status decides whether the extras carry a message; only SUCCESS leads on
                    // to reading it.
                    Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                    // SUCCESS means the SMS was retrieved
                    if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                        // Get SMS message contents
                        String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        // Filling the field triggers the text watcher, so a six-digit code found
                        // here starts verification with no user input.
                        fillCodeFromSms(message);
                    }
                }
            }
        };
        // The previous call's receiver was unregistered above, so a retry keeps one listener for
        // the action.
        this.registerReceiver(smsReceiver, smsFilter);

        // Start listening for a matching SMS message; it is delivered via the broadcast above.
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        // These listeners only observe the start of the retriever; the code itself arrives through
        // the broadcast receiver.
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Successfully started retriever, expect broadcast intent
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failed to start retriever
            }
        });
    }

    /**
     * Registers the phone with the entered code and, when the server answers 200, moves on to
     * login. The call is only queued here and its callbacks drive the UI.
     */
    private static class VerifyCodeTask extends AsyncTask<String, Void, Intent> {

        private WeakReference<VerifySmsActivity> activityRef;

        String phoneNumber;
        String deviceId;
        String clientId;
        String verificationId;
        String smsCode;

        VerifyCodeTask(VerifySmsActivity context, String phoneNumber, String deviceId,
                       String clientId, String verificationId, String smsCode) {
            this.activityRef = new WeakReference<>(context);

            this.phoneNumber = phoneNumber;
            this.deviceId = deviceId;
            this.clientId = clientId;
            this.verificationId = verificationId;
            this.smsCode = smsCode;
        }

        @Override
        protected Intent doInBackground(String... params) {
            // The weak reference is checked once here; the callbacks below then use the activity
            // held in this local.
            final VerifySmsActivity activity = this.activityRef.get();
            if (activity == null) {
                return null;
            }
            // enqueue returns at once and Retrofit runs the callbacks on the main thread, which is
            // why they can touch views.
            ApiClient.getInstance(activity.getApplicationContext()).getPublicApi()
                    .registerPhone(phoneNumber, deviceId, clientId, verificationId, smsCode)
                    .enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            // Dismisses the verifying dialog shown by the text watcher, whatever
                            // the response code.
                            activity.progressDialog.cancel();
                            if (response.code() == HttpURLConnection.HTTP_OK) {
                                // The verification id and the SMS code go to LoginTask, and login
                                // receives them in that order after the phone number.
                                activity.startLoginTask(phoneNumber, verificationId, smsCode);
                            } else {
                                // Clearing the field lets the user type a fresh six digits, which
                                // starts another verification.
                                activity.codeInput.setText("");
                                Snackbar.make(activity.findViewById(android.R.id.content),
                                        R.string.error_invalid_code, Snackbar.LENGTH_LONG).show();
                            }

                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            activity.progressDialog.cancel();
                            activity.codeInput.setText("");
                            Snackbar snackbar;
                            if (t instanceof SocketTimeoutException) {
                                snackbar = Snackbar.make(activity.findViewById(android.R.id.content),
                                        R.string.error_connection_timed_out, Snackbar.LENGTH_LONG);
                            } else {
                                snackbar = Snackbar.make(activity.findViewById(android.R.id.content),
                                        R.string.error_generic, Snackbar.LENGTH_LONG);
                            }
                            snackbar.show();
                        }
                    });
            // The result is always null because the outcome is handled in the callbacks, not in
            // onPostExecute.
            return null;

        }

        @Override
        protected void onPostExecute(Intent intent) {
            super.onPostExecute(intent);
        }

    }

    /**
     * Runs each countdown tick on the thread whose looper it was created on, which is the main
     * thread in onCreate, so updateCountdown can change views.
     */
    private static class TimerHandler extends Handler {
        private WeakReference<VerifySmsActivity> activityRef;

        TimerHandler(VerifySmsActivity context) {
            this.activityRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            VerifySmsActivity activity = activityRef.get();
            if (activity != null) {
                activity.updateCountdown();
            }
        }
    }

    /**
     * Exchanges the phone number, verification id and code for tokens using the password grant,
     * then returns them to the caller and finishes the screen.
     */
    private static class LoginTask extends AsyncTask<String, Void, Intent> {

        private WeakReference<VerifySmsActivity> activityRef;

        private String phoneNumber;
        private String verificationId;
        private String smsCode;
        private String deviceId;

        LoginTask(VerifySmsActivity context,
                  String phoneNumber, String verificationId, String smsCode, String deviceId) {
            this.activityRef = new WeakReference<>(context);
            this.phoneNumber = phoneNumber;
            this.verificationId = verificationId;
            this.smsCode = smsCode;
            this.deviceId = deviceId;
        }

        @Override
        protected Intent doInBackground(String... params) {
            final VerifySmsActivity activity = this.activityRef.get();
            if (activity == null) {
                return null;
            }

            // The positional order must match the login method's parameters: grant type, phone
            // number, verification id, SMS code, device id.
            ApiClient.getInstance(activity.getApplicationContext()).getPublicApi()
                    .login("password", phoneNumber, verificationId, smsCode, deviceId)
                    .enqueue(new Callback<TokenResponse>() {
                        @Override
                        public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                            activity.progressDialog.cancel();
                            if (response.code() == HttpURLConnection.HTTP_OK) {
                                Intent intent = new Intent();
                                String authToken = null;
                                String refreshToken = null;
                                // The account name is the phone number and the type is fixed, so
                                // the caller receives both even when the response has no body.
                                intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, phoneNumber);
                                intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "mv.com.stelco.ebill");
                                // With no body, the result still reports success but carries no
                                // auth or refresh token.
                                if (response.body() != null) {
                                    authToken = response.body().getAccessToken();
                                    refreshToken = response.body().getRefreshToken();
                                    intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
                                    intent.putExtra("REFRESH_TOKEN", refreshToken);
                                }
                                // save phone number to shared preference
                                activity.getApplicationContext()
                                        .getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                                        .edit()
                                        .putString(activity.getString(R.string.pref_mobile), phoneNumber)
                                        .apply();
                                // Returns the intent to the activity that started this screen for
                                // a result, then closes the screen.
                                activity.setResult(Activity.RESULT_OK, intent);
                                activity.finish();
                            } else {
                                Snackbar.make(activity.findViewById(android.R.id.content),
                                        R.string.error_invalid_code, Snackbar.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<TokenResponse> call, Throwable t) {
                            activity.progressDialog.cancel();
                            Snackbar snackbar;
                            if (t instanceof SocketTimeoutException) {
                                snackbar = Snackbar.make(activity.findViewById(android.R.id.content),
                                        R.string.error_connection_timed_out, Snackbar.LENGTH_LONG);
                            } else {
                                snackbar = Snackbar.make(activity.findViewById(android.R.id.content),
                                        R.string.error_generic, Snackbar.LENGTH_LONG);
                            }
                            snackbar.show();
                        }
                    });
            return null;
        }

        /**
         * Runs as soon as doInBackground returns, which is right after the call is queued, not
         * when the response arrives.
         */
        @Override
        protected void onPostExecute(Intent intent) {
            VerifySmsActivity activity = activityRef.get();
            if (activity != null) {
                activity.progressDialog.cancel();
            }
            super.onPostExecute(intent);
        }
    }

    private void startVerifyTask(String phoneNumber, String deviceId,
                                 String clientId, String verificationId, String smsCode) {
        new VerifyCodeTask(this, phoneNumber, deviceId, clientId, verificationId, smsCode).execute();
    }

    private class RetryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            requestSms();
        }
    }

    /**
     * Must run after onCreate because it uses codeInput, phoneNumber and deviceId. It is called
     * from onPostCreate, from the send button once the countdown ends, and from every retry
     * action.
     */
    private void requestSms() {
        // The receiver is registered before the request goes out, so an SMS that arrives quickly
        // is not missed.
        registerSmsReceiver();
        codeInput.setText("");
        // The dialog cannot be dismissed by the user; each callback below cancels it.
        progressDialog = new ProgressDialog(VerifySmsActivity.this);
        progressDialog.setMessage(getString(R.string.text_requesting_sms));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The server replies with a verification id and the earliest time another SMS may be
        // requested.
        ApiClient.getInstance(getApplicationContext()).getPublicApi()
                .sendVerificationSms(phoneNumber, deviceId)
                .enqueue(new Callback<VerificationResponse>() {
                    @Override
                    public void onResponse(Call<VerificationResponse> call, Response<VerificationResponse> response) {
                        progressDialog.cancel();
                        VerificationResponse responseBody;
                        if (response.code() == HttpURLConnection.HTTP_OK) {
                            responseBody = response.body();
                            if (responseBody != null) {
                                verificationId = responseBody.getId();
                                expiryDate = responseBody.getNextRequestTime();
                                // A cancelled Timer cannot schedule again, so the old countdown is
                                // stopped and replaced before scheduling; on the first request the
                                // Timer from onCreate is used as is.
                                if (timer != null) {
                                    timer.cancel();
                                    timer = new Timer();
                                }
                                scheduleCountdown();
                            }
                        } else {
                            // An indefinite snackbar with a retry action lets the user repeat the
                            // whole request, including re-registering the receiver.
                            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                                    R.string.error_generic, Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction(R.string.action_retry, new RetryClickListener());
                            snackbar.show();
                        }
                    }

                    @Override
                    public void onFailure(Call<VerificationResponse> call, Throwable t) {
                        progressDialog.cancel();
                        Snackbar snackbar;
                        if (t instanceof SocketTimeoutException) {
                            snackbar = Snackbar.make(findViewById(android.R.id.content),
                                    R.string.error_connection_timed_out, Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction(R.string.action_retry, new RetryClickListener());
                        } else {
                            snackbar = Snackbar.make(findViewById(android.R.id.content),
                                    R.string.error_generic, Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction(R.string.action_retry, new RetryClickListener());
                        }
                        snackbar.show();
                    }
                });
    }

    /**
     * The TimerTask runs on the Timer's background thread, so it only posts a message and leaves
     * the view updates to timerHandler.
     */
    private void scheduleCountdown() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timerHandler.obtainMessage().sendToTarget();
            }
        };
        // The first tick comes after one millisecond, then one every second, until the timer is
        // cancelled.
        timer.schedule(task, 1, 1000);
    }

    /**
     * Left empty so the back button has no effect; the screen closes only through the register
     * link or a successful login.
     */
    @Override
    public void onBackPressed() {

    }

    @SuppressLint("HardwareIds")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verifysms);

        // The number to verify comes from the starting intent; the spans, text and requests below
        // all use it.
        phoneNumber = getIntent().getStringExtra("PHONE_NUMBER");

        TextView verifyNumber = findViewById(R.id.text_verify_number);
        // Only the format string is upper-cased, before the number is inserted.
        verifyNumber.setText(String.format(getString(R.string.format_verify_mobile).toUpperCase(), phoneNumber));

        TextView detectSms = findViewById(R.id.text_detect_sms);
        String detectText = String.format(getString(R.string.format_detect_sms), phoneNumber);
        SpannableString spannableString = new SpannableString(detectText);
        // The bold range is set around the number's position: if the number starts at index 20,
        // characters 15 through 26 are bold.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD),
                detectText.indexOf(phoneNumber) - 5, detectText.indexOf(phoneNumber) + 7,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The clickable range is the last 13 characters of the text; with a 60-character text it
        // covers indices 47 to 59.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(VerifySmsActivity.this.getBaseContext(),
                        RegisterActivity.class);
                // Clears the activities above RegisterActivity and then finishes this one, so the
                // user goes back to entering a number.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }, detectText.length() - 13, detectText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        detectSms.setText(spannableString);
        detectSms.setMovementMethod(LinkMovementMethod.getInstance());


        codeInput = findViewById(R.id.text_sms_code);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Verification starts only at exactly six characters, so clearing the field or
                // typing a shorter code sends nothing.
                if (s.toString().length() == 6) {
                    progressDialog = new ProgressDialog(VerifySmsActivity.this);
                    progressDialog.setMessage(getString(R.string.text_verifying));
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // Uses whatever verificationId the latest successful SMS request stored.
                    startVerifyTask(phoneNumber, deviceId, clientId, verificationId, s.toString());
                }
            }
        });

        this.sendSmsButton = findViewById(R.id.text_send_sms);
        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The send button works only while its label is the send-SMS text, which
                // updateCountdown sets once the wait is over; during the wait it shows please-wait
                // and clicks are ignored.
                if (sendSmsButton.getText().toString().toLowerCase().equals(
                        getString(R.string.text_send_sms).toLowerCase())) {
                    requestSms();
                }
            }
        });
        this.timerText = findViewById(R.id.text_sms_timer);

        // Read before onPostCreate runs requestSms, which sends this value.
        deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        clientId = DeviceName.getDeviceName();

        // Both the timer and its handler must exist before requestSms schedules the countdown.
        timer = new Timer();
        timerHandler = new TimerHandler(this);

    }

    @Override
    protected void onDestroy() {
        // Stops the countdown thread and the SMS listener with the screen.
        timer.cancel();
        if (smsReceiver != null) this.unregisterReceiver(smsReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first SMS request is made once the whole view setup in onCreate is done.
        requestSms();
    }


    public void fillCodeFromSms(String message) {
        // Takes the first run of digits in the message: in "Code 123456 expires in 5 min" that is
        // 123456.
        Pattern intsOnly = Pattern.compile("\\d+");
        Matcher makeMatch = intsOnly.matcher(message);
        // A message with no digits leaves the field unchanged.
        if (makeMatch.find()) {
            String inputInt = makeMatch.group();
            this.codeInput.setText(inputInt);
        }
    }

    public void updateCountdown() {
        if (this.expiryDate == null) {
            return;
        }
        // Milliseconds left until another SMS may be requested; zero or less means the wait is
        // over.
        long dateDifference = (this.expiryDate.getTime()) - (new Date().getTime());
        // Each tick past the expiry sets the same texts again until the next request stores a new
        // expiry.
        if (dateDifference < 1) {
            this.sendSmsButton.setText(R.string.text_send_sms);
            this.timerText.setText(getString(R.string.text_time_zero));
        } else {
            // For 3,725,000 ms left: 3725 s gives second 5, 62 min gives minute 2 and hour 1, so
            // the timer shows 01:02:05; hours are not wrapped.
            long second = (dateDifference / 1000) % 60;
            long minute = (dateDifference / (1000 * 60)) % 60;
            long hour = (dateDifference / (1000 * 60 * 60));

            sendSmsButton.setText(R.string.text_please_wait);
            timerText.setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", hour, minute, second));
        }
    }
}
