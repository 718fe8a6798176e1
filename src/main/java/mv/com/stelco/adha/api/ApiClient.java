/*
 * Gives the app two Retrofit views of the eBill API that share one base URL and one JSON date
 * pattern. The authenticated client adds a bearer header to every request. The token for that
 * header lives in a static field, filled lazily from the first "mv.com.stelco.ebill"
 * AccountManager account. On a 401, OkHttp calls the shared TokenAuthenticator. It either reuses a
 * token another request already stored, or trades the refresh token for new tokens through the
 * public client. It then writes the new tokens back to AccountManager and the static field, so
 * later requests pick them up.
 */
package mv.com.stelco.adha.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import mv.com.stelco.adha.SplashActivity;

/**
 * Builds Retrofit clients for the eBill API: one that sends the stored bearer token
 * and refreshes it on authentication failures, and one without authentication.
 */
public class ApiClient {
    /**
     * The one shared instance. getInstance swaps in the caller's context on every call, so later
     * client builds and token refreshes use the most recent context.
     */
    private static ApiClient instance;
    /**
     * Static and read at send time by the interceptor, so a token replaced by the authenticator
     * takes effect for later requests without rebuilding any client.
     */
    private static String authToken;
    private Context context;
    /**
     * Rebuilt on every getAuthenticatedApi call. Unlike publicApi, it is not returned from a
     * cache.
     */
    private EBillApi authenticatedApi;
    /**
     * Built once, then reused by getPublicApi and by the token refresh.
     */
    private EBillApi publicApi;
    /**
     * Created once and shared by every authenticated client. Because authenticate is synchronized,
     * refreshes from concurrent 401s run one at a time.
     */
    private TokenAuthenticator tokenAuthenticator;

    public ApiClient(Context context) {
        this.context = context;
    }

    private OkHttpClient buildAuthClient() {
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request original = chain.request();

                    Request.Builder requestBuilder = original.newBuilder();
                    // The header is built when each request goes out, from whatever the static
                    // token holds at that moment.
                    requestBuilder.addHeader("Authorization", "Bearer " + authToken);

                    Request request = requestBuilder.build();
                    return chain.proceed(request);
                }
            });

            // OkHttp calls this on a 401 response to get a retry request. A null return hands the
            // 401 to the caller. Every client shares one authenticator, so refreshes run one at a
            // time.
            if (tokenAuthenticator == null) tokenAuthenticator = new TokenAuthenticator(context);
            // Keeps the authenticator's context in step with the client's current context.
            tokenAuthenticator.context = context;
            builder.authenticator(tokenAuthenticator);

            return builder.build();
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private OkHttpClient buildPublicClient() {
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            return builder.build();
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }

        // Replaced even when the instance already exists, so the last caller's context wins.
        instance.context = context;
        return instance;
    }

    public EBillApi getAuthenticatedApi() {
        // AccountManager is read only while no token is cached; after that, only the authenticator
        // changes the value.
        if (authToken == null) {
            AccountManager accountManager = AccountManager.get(context);
            Account[] existingAccounts = accountManager.getAccountsByType("mv.com.stelco.ebill");

            if (existingAccounts.length < 1) {
                // With no account on the device, callers get null instead of an API and must
                // handle that.
                return null;
            }

            try {
                authToken = accountManager.peekAuthToken(existingAccounts[0], "https://stelco.com.mv/authtoken/ebill");
            } catch (Exception ex) {
                // On failure the exception is printed and the token stays null.
                ex.printStackTrace();
            }
        }

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        // A new OkHttp client on each call, but it reuses the one tokenAuthenticator.
        OkHttpClient httpClient = buildAuthClient();

        Retrofit.Builder builder = new Retrofit.Builder();
        // A base URL set as a system property overrides the built-in default.
        builder.baseUrl(System.getProperty("ebill.api.url", "https://api.utility.example/api/v1/"));
        builder.addConverterFactory(GsonConverterFactory.create(gson));
        builder.client(httpClient);

        Retrofit retrofit = builder.build();
        authenticatedApi = retrofit.create(EBillApi.class);
        return authenticatedApi;
    }

    public EBillApi getPublicApi() {
        if (publicApi != null)
            return publicApi;

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        // This client has no authenticator, so a 401 from the refresh call is returned as a
        // response and does not start another refresh.
        OkHttpClient httpClient = buildPublicClient();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(System.getProperty("ebill.api.url", "https://api.utility.example/api/v1/"));
        builder.addConverterFactory(GsonConverterFactory.create(gson));
        builder.client(httpClient);

        Retrofit retrofit = builder.build();
        publicApi = retrofit.create(EBillApi.class);
        return publicApi;
    }


    public class TokenAuthenticator implements Authenticator {
        private Context context;

        public TokenAuthenticator(Context context) {
            this.context = context;
        }

        @Override
        public synchronized Request authenticate(Route route, Response response) throws IOException {

            // With no context there is no AccountManager to read, so OkHttp hands the 401 back to
            // the caller.
            if (context == null) return null;

            AccountManager accountManager = AccountManager.get(context);
            Account[] existingAccounts = accountManager.getAccountsByType("mv.com.stelco.ebill");

            if (existingAccounts.length < 1) {
                return null;
            }

            // Both tokens are read from the first account, the same one getAuthenticatedApi uses.
            String refreshToken = accountManager.peekAuthToken(existingAccounts[0],
                    "https://stelco.com.mv/authtoken/ebill_refresh");

            String accessToken = accountManager.peekAuthToken(existingAccounts[0],
                    "https://stelco.com.mv/authtoken/ebill");

            // Another request refreshed the tokens while this one waited: retry with the new one.
            if (accessToken != null && !("Bearer " + accessToken).equals(response.request().header("Authorization"))) {
                authToken = accessToken;
                // Example: the request sent "Bearer abc" and the store now holds "xyz", so the
                // request is retried with "Bearer xyz" and no refresh call is made.
                return response.request().newBuilder().header("Authorization", "Bearer " + accessToken).build();
            }

            String deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // Runs synchronously on the thread OkHttp uses for the failing call, which blocks
            // other 401s waiting on this synchronized method.
            retrofit2.Response<TokenResponse> resp = getPublicApi()
                    .refreshToken(
                            "refresh_token",
                            refreshToken,
                            deviceId)
                    .execute();

            // Retrofit gives a null body for non-2xx responses, so a null here marks a failed
            // refresh.
            TokenResponse tokenResponse = resp.body();

            if (tokenResponse == null) {
                int code = resp.code();

                if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
                    // The refresh token was rejected: drop the stored tokens and restart from the splash screen.
                    Log.d("RetrofitHelper", "authenticate: Bad Request");
                    authToken = null;
                    accountManager.invalidateAuthToken("mv.com.stelco.ebill", accessToken);
                    accountManager.invalidateAuthToken("mv.com.stelco.ebill", refreshToken);

                    Intent intent = new Intent(context, SplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // FLAG_ACTIVITY_NEW_TASK lets the stored context start the activity even when
                    // it is not an Activity.
                    context.startActivity(intent);
                } else {
                    Log.d("RetrofitHelper", "authenticate: code=" + code);
                }

                // Returning null stops OkHttp from retrying and gives the caller the original 401.
                return null;
            }

            // Both new tokens are stored before the access token is read back, so later requests
            // and waiting authenticators find the same pair.
            accountManager.setAuthToken(existingAccounts[0],
                    "https://stelco.com.mv/authtoken/ebill_refresh",
                    tokenResponse.getRefreshToken());

            accountManager.setAuthToken(existingAccounts[0],
                    "https://stelco.com.mv/authtoken/ebill",
                    tokenResponse.getAccessToken());

            authToken = accountManager.peekAuthToken(existingAccounts[0],
                    "https://stelco.com.mv/authtoken/ebill");

            String bearerHeader = "Bearer " + authToken;
            String authHeader = response.request().header("Authorization");

            // Retry only when the new token differs from the one already sent.
            if (authToken != null && (authHeader == null || !authHeader.equalsIgnoreCase(bearerHeader))) {
                Request.Builder requestBuilder = response.request().newBuilder();
                requestBuilder.header("Authorization", bearerHeader);
                return requestBuilder.build();
            }

            // When the stored token equals the one already sent, a retry would send the same
            // header again, so the 401 is returned instead.
            return null;
        }
    }
}
