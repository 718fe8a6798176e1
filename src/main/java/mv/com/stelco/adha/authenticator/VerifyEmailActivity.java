/*
 * Verifies an email address with a six-digit code and then logs in with it. Once the activity is
 * created it requests a verification email, and the response brings back a token and the earliest
 * time for the next request. A Timer sends a tick each second through a Handler, which updates the
 * countdown and restores the resend label when that time arrives. Typing six characters starts
 * VerifyCodeTask; when the server accepts the code it starts PasswordLoginTask, which saves the
 * email and hands the account extras back to the caller through setResult. All requests share the
 * one progressDialog field, and each callback cancels it.
 */
package mv.com.stelco.adha.authenticator;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.jaredrummler.android.device.DeviceName;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import mv.com.stelco.adha.R;
import mv.com.stelco.adha.api.ApiClient;
import mv.com.stelco.adha.api.TokenResponse;
import mv.com.stelco.adha.api.VerificationResponse;

public class VerifyEmailActivity extends AppCompatActivity {
  private String email;
  private String deviceId;
  private String clientId;
  /**
   * Id from the latest successful verification-email response, sent with both registerEmail and
   * login; it stays null until such a response arrives.
   */
  private String verificationToken;

  private TextView timerText;
  private TextView sendEmailButton;
  private EditText codeInput;
  /**
   * Next allowed request time from the server; updateCountdown reads it, so it must be set before
   * the countdown starts.
   */
  private Date expiryDate;
  private Timer countdownTimer;
  /**
   * Static, and replaced in onCreate with a handler that weakly references the newest activity;
   * because it is created on the main thread, ticks posted from the Timer thread are handled
   * there.
   */
  private static Handler sharedHandler;

  /**
   * One shared dialog: each new request overwrites this field, and the callbacks cancel whichever
   * dialog is current.
   */
  private ProgressDialog progressDialog;

  @SuppressLint("HardwareIds")
  private void loginWithPassword(String email, String verificationToken, String code) {
    // The login task gets the activity's email field and a freshly read ANDROID_ID.
    String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    new PasswordLoginTask(this, this.email, verificationToken, code, deviceId).execute();
  }

  private void verifyEmailCode(String email, String deviceId, String clientId,
      String verificationToken, String code) {
    new VerifyCodeTask(this, this.email, deviceId, clientId, verificationToken,
        code).execute();
  }

  private void requestVerificationCode() {
    // Clearing the field fires afterTextChanged with length 0, which is not 6, so no verification
    // is triggered.
    codeInput.setText("");
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.text_requesting_email));
    progressDialog.setCancelable(false);
    progressDialog.show();
    ApiClient.getInstance(getApplicationContext()).getPublicApi()
        .sendVerificationEmail(email, deviceId).enqueue(new Callback<VerificationResponse>() {
      @Override
      public void onResponse(
          Call<VerificationResponse> call, Response<VerificationResponse> response) {
        progressDialog.cancel();
        // request successful
        if (response.code() == HttpURLConnection.HTTP_OK) {
          VerificationResponse verificationResponse = response.body();
          // With an empty body nothing further happens: the dialog is already closed and no
          // countdown starts.
          if (verificationResponse != null) {
            verificationToken = verificationResponse.getId();
            expiryDate = verificationResponse.getNextRequestTime();
            // A cancelled java.util.Timer cannot schedule new tasks, so a fresh one replaces it
            // before startCountdown.
            if (countdownTimer != null) {
              countdownTimer.cancel();
              countdownTimer = new Timer();
            }
            startCountdown();
          }
        } else {
          Snackbar snackbar = Snackbar.make(findViewById(
              android.R.id.content), R.string.error_generic, Snackbar.LENGTH_INDEFINITE);
          snackbar.setAction(R.string.action_retry, new ResendClickListener());
          snackbar.show();
        }
      }

      @Override
      public void onFailure(
          Call<VerificationResponse> call, Throwable t) {
        progressDialog.cancel();
        // request failed
        Snackbar snackbar;
        if (t instanceof SocketTimeoutException) {
          snackbar = Snackbar.make(findViewById(
              android.R.id.content),
              R.string.error_connection_timed_out, Snackbar.LENGTH_INDEFINITE);
          snackbar.setAction(R.string.action_retry, new ResendClickListener());
        } else {
          snackbar = Snackbar.make(findViewById(
              android.R.id.content), R.string.error_generic,
              Snackbar.LENGTH_INDEFINITE);
          snackbar.setAction(R.string.action_retry, new ResendClickListener());
        }
        snackbar.show();
      }
    });
  }

  /**
   * The retry action reruns the whole request, including clearing the input and showing a new
   * dialog.
   */
  private class ResendClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      requestVerificationCode();
    }
  }

  private void startCountdown() {
    // The task runs on the Timer's own thread, so it only posts an empty message; the handler then
    // calls updateCountdown on the main thread.
    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        sharedHandler.obtainMessage().sendToTarget();
      }
    };
    // First tick after 1 ms, then one every 1000 ms; ticks keep coming after expiry, and
    // updateCountdown just keeps showing zero.
    countdownTimer.schedule(timerTask, 1, 1000);
  }

  /**
   * The back press is swallowed, so the user leaves only by logging in or by the change-email
   * link.
   */
  @Override
  public void onBackPressed() {
    // do nothing
  }

  @Override
  protected void onDestroy() {
    // Stops the countdown thread with the screen.
    countdownTimer.cancel();
    super.onDestroy();
  }

  @SuppressLint("HardwareIds")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_verifyemail);
    email = getIntent().getStringExtra("EMAIL_ADDRESS");

    TextView verifyNumberText = findViewById(R.id.text_verify_number);
    String content = String.format(getString(R.string.format_verify_email)
        .toUpperCase(), email);
    verifyNumberText.setText(content);

    TextView detectEmailText = findViewById(R.id.text_detect_email);
    String changeNumberContent = getString(R.string.format_detect_email);
    Spannable changeNumberSpan = new SpannableString(changeNumberContent);
    ClickableSpan clickableSpan = new ClickableSpan() {
      @Override
      public void onClick(View textView) {
        // Returns to RegisterActivity, clearing the activities above it, and finishes this screen.
        Intent intent = new Intent(getBaseContext(), RegisterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
      }
    };
    // the last 13 characters of the text are the clickable link
    changeNumberSpan.setSpan(clickableSpan, changeNumberContent.length() - 13,
        changeNumberContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    detectEmailText.setText(changeNumberSpan);
    detectEmailText.setMovementMethod(LinkMovementMethod.getInstance());

    codeInput = findViewById(R.id.text_sms_code);
    codeInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
      }

      @Override
      public void afterTextChanged(Editable editable) {
        String inputValue = editable.toString();
        // Only a length of exactly 6 triggers verification; typing a seventh character or clearing
        // the field does not.
        if (inputValue.length() == 6) {
          progressDialog = new ProgressDialog(VerifyEmailActivity.this);
          progressDialog.setMessage(getString(R.string.text_verifying));
          progressDialog.setCancelable(false);
          progressDialog.show();
          verifyEmailCode(email, deviceId, clientId, verificationToken, editable
              .toString());
        }
      }
    });

    sendEmailButton = findViewById(R.id.text_send_email);
    sendEmailButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Resending works only while the label matches the send text, ignoring case; while the
        // countdown shows the please-wait text, clicks do nothing.
        if (sendEmailButton.getText().toString().toLowerCase().equals(getString(R.string.text_send_email).toLowerCase())) {
          requestVerificationCode();
        }
      }
    });

    timerText = findViewById(R.id.text_email_timer);

    // Set here, before onPostCreate sends the first request that uses deviceId.
    deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    clientId = DeviceName.getDeviceName();

    // The timer and handler must exist before the first response arrives, because its callback
    // calls startCountdown.
    countdownTimer = new Timer();
    sharedHandler = new CountdownHandler(this);
  }

  public void updateCountdown() {
    long timeNow = new Date().getTime();
    // Milliseconds left until a new email may be requested.
    long time = expiryDate.getTime() - timeNow;
    // Under 1 ms means the wait is over, so the send label returns and the resend click works
    // again.
    if (time < 1) {
      sendEmailButton.setText(R.string.text_send_email);
      timerText.setText(getString(R.string.text_time_zero));
    } else {
      // each time unit in milli-seconds
      final long secInMs = 1000;
      final long minInMs = secInMs * 60;
      final long hrInMs = minInMs * 60;
      final long secDepth = 60;
      final long minDepth = 60;

      // Example: 3,725,000 ms gives hours 1, mins 62 % 60 = 2 and secs 3725 % 60 = 5, shown as
      // "01:02:05"; hours are not capped.
      long hours = (time / hrInMs);
      long mins = (time / minInMs) % minDepth;
      long secs = (time / secInMs) % secDepth;
      sendEmailButton.setText(R.string.text_please_wait);
      timerText.setText(String.format(Locale.ENGLISH, "%02d:"+
          "%02d:%02d",hours,mins,secs));
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Runs after onCreate has finished, so the views, deviceId and timer are ready.
    requestVerificationCode();
  }

  /**
   * Checks a code against the server. doInBackground only enqueues the Retrofit call and always
   * returns null; on Android, Retrofit runs the callbacks on the main thread, which is why they
   * can touch views. The activity is held weakly so the task does not keep it alive.
   */
  private static class VerifyCodeTask extends AsyncTask<String, Void, Intent> {
		private WeakReference<VerifyEmailActivity> activityRef;
		String email, deviceId, clientId, verificationToken, code;

		VerifyCodeTask(VerifyEmailActivity context, String email, String deviceId, String clientId,
												 String verificationToken, String code) {
			this.activityRef = new WeakReference<>(context);
			this.email = email;
			this.deviceId = deviceId;
			this.clientId = clientId;
			this.verificationToken = verificationToken;
			this.code = code;
		}

		@Override
		protected Intent doInBackground(String... strings) {
			VerifyEmailActivity activity = activityRef.get();
			if(activity == null) {
				// If the activity is already gone, no request is sent.
				return null;
			} else {
				ApiClient.getInstance(activity.getApplicationContext()).getPublicApi()
						.registerEmail(email, deviceId, clientId, verificationToken, code)
						.enqueue(new Callback<Void>() {
							@Override
							public void onResponse(Call<Void> call,
														Response<Void> response) {
								activity.progressDialog.cancel();
								// code verification successful
								if (response.code() == HttpURLConnection.HTTP_OK) {
									// If the server accepts the code, login follows at once with
									// the same token and code.
									activity.loginWithPassword(VerifyCodeTask.this.email, VerifyCodeTask.this.verificationToken, code);
								} else {
									// A rejected code is cleared so the user can type a new one;
									// clearing does not trigger another check.
									activity.codeInput.setText("");
									Snackbar.make(activity.findViewById(
											android.R.id.content),
											R.string.error_invalid_code, Snackbar.LENGTH_LONG).show();
								}
							}

							@Override
							public void onFailure(Call<Void> call, Throwable t) {
								activity.progressDialog.cancel();
								// code verification failed
								activity.codeInput.setText("");
								if (t instanceof SocketTimeoutException) {
									Snackbar.make(activity.findViewById(
											android.R.id.content),
											R.string.error_connection_timed_out, Snackbar.LENGTH_LONG).show();
								} else {
									Snackbar.make(activity.findViewById(
											android.R.id.content),
											R.string.error_generic, Snackbar.LENGTH_LONG).show();
								}
							}
						});
			}
			return null;
		}
	}

	/**
	 * Logs in with the verified token and code and returns the account to the caller. As in
	 * VerifyCodeTask, the work happens in Retrofit callbacks, and the activity is held weakly.
	 */
	private static class PasswordLoginTask extends AsyncTask<String, Void, Intent> {
		private WeakReference<VerifyEmailActivity> activityRef;
		private String email;
		private String verificationToken;
		private String code;
		private String deviceId;

		PasswordLoginTask(VerifyEmailActivity context, String email, String verificationToken, String code,
											String deviceId) {
			this.activityRef = new WeakReference<>(context);
			this.email = email;
			this.verificationToken = verificationToken;
			this.code = code;
			this.deviceId = deviceId;
		}

		@Override
		protected Intent doInBackground(String... strings) {
			VerifyEmailActivity activity = activityRef.get();
			if(activity == null)
				return null;

			// The first argument "password" is sent as the login type, together with email, token,
			// code and device id.
			ApiClient.getInstance(activity.getApplicationContext()).getPublicApi()
					.login("password", email, verificationToken, code, deviceId)
					.enqueue(new Callback<TokenResponse>() {

						@Override
						public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
							activity.progressDialog.cancel();
							if(response.code() == HttpURLConnection.HTTP_OK) {
								// Account name and type are always set; the access and refresh
								// tokens are added only when the body is present.
								Intent res = new Intent();
								res.putExtra(AccountManager.KEY_ACCOUNT_NAME, PasswordLoginTask.this.email);
								res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "mv.com.stelco.ebill");
								if(response.body() != null) {
									res.putExtra(AccountManager.KEY_AUTHTOKEN, response.body().getAccessToken());
									res.putExtra("REFRESH_TOKEN", response.body().getRefreshToken());
								}

								// Saves the email and turns off the email dialog flag in the
								// private preference file, through two separate edits.
								SharedPreferences sharedPref = activity.getApplicationContext().getSharedPreferences(
										activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
								sharedPref.edit().putString(activity.getString(R.string.pref_email), PasswordLoginTask.this.email).apply();
								sharedPref.edit().putBoolean(activity.getString(R.string.pref_show_email_dialog), false)
										.apply();

								// Hands the intent back to the caller and closes this screen.
								activity.setResult(Activity.RESULT_OK, res);
								activity.finish();
							} else {
								Snackbar.make(activity.findViewById(
										android.R.id.content),
										R.string.error_invalid_code, Snackbar.LENGTH_LONG).show();
							}
						}

						@Override
						public void onFailure(Call<TokenResponse> call, Throwable t) {
							activity.progressDialog.cancel();
							if (t instanceof SocketTimeoutException) {
								Snackbar.make(activity.findViewById(
										android.R.id.content),
										R.string.error_connection_timed_out, Snackbar.LENGTH_LONG).show();
							} else {
								Snackbar.make(activity.findViewById(
										android.R.id.content),
										R.string.error_generic, Snackbar.LENGTH_LONG).show();
							}
						}
					});
			return null;
		}
	}

	/**
	 * Turns each Timer message into a countdown update; ticks are dropped once the activity has
	 * been collected.
	 */
	private static class CountdownHandler extends Handler {
		private WeakReference<VerifyEmailActivity> activityRef;

		CountdownHandler(VerifyEmailActivity context) {
			this.activityRef = new WeakReference<>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			VerifyEmailActivity activity = activityRef.get();
			if (activity != null) {
				activity.updateCountdown();
			}
		}
	}
}
