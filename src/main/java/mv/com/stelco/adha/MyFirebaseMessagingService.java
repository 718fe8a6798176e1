/*
 * Receives push messages and turns any notification payload into a system notification that opens
 * the screen matching the message's account and bill numbers; it also sends refreshed push tokens
 * to the server. onMessageReceived reads accountNo and billNo from the data payload, picks the
 * target activity from them and posts the notification on a high-importance channel. On Android O
 * and later that channel is created first. onNewToken marks a token update as pending in shared
 * preferences and clears the mark only when the server accepts the token.
 */
package mv.com.stelco.adha;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import mv.com.stelco.adha.api.ApiClient;
import mv.com.stelco.adha.api.EBillApi;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private String logTag = MyFirebaseMessagingService.class.getSimpleName();

	/**
	 * The channel id given here must equal the one passed to NotificationCompat.Builder, or
	 * notifications on Android O and later have no channel to post to.
	 */
	private void createNotificationChannel(NotificationManagerCompat notificationManager) {
		CharSequence name = getString(R.string.notification_channel_name);
		String description = getString(R.string.notification_channel_description);
		int importance = NotificationManager.IMPORTANCE_HIGH;
		NotificationChannel channel = new NotificationChannel("EXAMPLECO", name, importance);
		channel.setDescription(description);
		channel.enableLights(true);
		channel.setLightColor(0xff1b7cc5);

		// Register the channel with the system
		notificationManager.createNotificationChannel(channel);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// -1 marks a number absent from the data payload, and the routing below relies on these
		// defaults. Values are parsed with Double.parseDouble, so a non-numeric string throws
		// NumberFormatException.
		Double accountNo = -1.0;
		Double billNo = -1.0;
		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			Map<String, String> data = remoteMessage.getData();
			if (data.containsKey("accountNo") && data.get("accountNo") != null) {
				accountNo = Double.parseDouble(data.get("accountNo"));
			}
			if (data.containsKey("billNo") && data.get("billNo") != null) {
				billNo = Double.parseDouble(data.get("billNo"));
			}
		}
		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
			NotificationCompat.Builder builder;
			String title = "EXAMPLECO";
			if (remoteMessage.getNotification().getTitle() != null) {
				title = remoteMessage.getNotification().getTitle();
			}
			Intent intent = new Intent(this, BillDetailsActivity.class);
			intent.putExtra("accountNo", accountNo);
			intent.putExtra("billNo", billNo);

			// Without a bill number open the account's bills, without an account open the main screen
			if (accountNo > 0 && billNo < 1) {
				intent.setClass(this, BillsActivity.class);
			} else if (accountNo < 0) {
				intent = new Intent(this, MainActivity.class);
			}

			// NEW_TASK together with CLEAR_TASK replaces the app's existing task with the chosen
			// screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// Request code 0 is reused for every notification, so FLAG_UPDATE_CURRENT refreshes
			// the extras of an earlier matching PendingIntent. FLAG_IMMUTABLE satisfies the
			// mutability flag that Android 12 and later require.
			PendingIntent pendingIntent = PendingIntent.getActivity(this,0, intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				createNotificationChannel(notificationManager);
				builder = new NotificationCompat.Builder(getApplicationContext(), "EXAMPLECO");
			} else {
				builder = new NotificationCompat.Builder(getApplicationContext(), "EXAMPLECO");
			}
			builder.setSmallIcon(R.drawable.ic_notification_icon);
			builder.setContentTitle(title);
			builder.setContentText(remoteMessage.getNotification().getBody());
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
			builder.setContentIntent(pendingIntent);
			builder.setAutoCancel(true);
			// The fixed id 1 means each new notification replaces the one before.
			notificationManager.notify(1, builder.build());

		}
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
		// The pending flag is set before the upload so it stays true if the API is unavailable or
		// the request fails. Only an HTTP 200 clears it.
		sharedPref.edit().putBoolean(getString(R.string.pref_firebase_token_update_required), true).apply();
		// The token is sent together with the device's ANDROID_ID.
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		EBillApi api = ApiClient.getInstance(getApplicationContext()).getAuthenticatedApi();
		if (api == null) return;
		api.updateFirebaseToken(deviceId, token).enqueue(new Callback<Void>() {
			@Override
			public void onResponse(Call<Void> call, Response<Void> response) {
				if (response.code() == HttpURLConnection.HTTP_OK) {
					sharedPref.edit().putBoolean(getString(R.string.pref_firebase_token_update_required), false).apply();
					Log.d(logTag, "Firebase token updated successfully.");
				} else {
					Log.d(logTag, "Firebase token update failed.");
				}
			}

			@Override
			public void onFailure(Call<Void> call, Throwable t) {
				Log.d(logTag, "Firebase token update failed.");
			}
		});
	}
}
