/*
 * Sets up BillsActivity tests so the screen starts as it would after a tap on the accounts list.
 * Before each test FileProvider's static cache is cleared and the provider created again for this
 * test's paths. select signs in, adds the account on the stub if it is missing, and fills AppState
 * with the accounts, the selected account and its bills before openBills starts the activity. rows
 * binds each adapter position into a new holder without layout, and last searches the window's
 * views after the looper idles.
 */
package mv.com.stelco.adha;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import mv.com.stelco.adha.api.ApiClient;
import mv.com.stelco.adha.api.Category;
import mv.com.stelco.adha.api.EBillAccount;
import mv.com.stelco.adha.api.EBillApi;

import static org.robolectric.Shadows.shadowOf;

/** Opens an account's bills screen with the state and intent that a tap on the accounts list sets. */
public abstract class BillsTestBase extends ServerTestBase {

    /**
     * The host's part: FileProvider keeps its roots in a static cache, which would hold the data
     * directory of an earlier test; a device's process has one data directory. The provider is
     * started again with this test's roots.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The cache is a private static field, so it is cleared by reflection; this relies on
        // FileProvider keeping the name sCache.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The authority is the package name plus .fileprovider; create() with this info makes the
        // provider read its paths again for this test.
        ProviderInfo info = app().getPackageManager().resolveContentProvider(app().getPackageName() + ".fileprovider", 0);
        Robolectric.buildContentProvider(FileProvider.class).create(info);
    }

    /** Signs in, adds the account as AddAccountDialog sends it (once) and selects it as the list does. */
    protected EBillAccount select(long accountNo) throws IOException {
        signIn();
        EBillApi api = ApiClient.getInstance(app()).getAuthenticatedApi();
        EBillAccount account = find(api, accountNo);
        // Adds the account only when the server lacks it, so selecting the same number twice adds
        // nothing; the meter number follows from the account number, so 100004 gives M10004, and
        // the account goes into the first category.
        if (account == null) {
            api.addEbillAccount((double) accountNo, 0.0, "M" + (accountNo - 90000), "Home",
                    AppState.getAccounts().get(0).getId()).execute();
            account = find(api, accountNo);
        }
        AppState.setSelectedAccount(account);
        // Bills are loaded into AppState as the accounts list would before opening the screen.
        AppState.setBills(Arrays.asList(api.getBills(accountNo).execute().body()));
        return account;
    }

    private EBillAccount find(EBillApi api, long accountNo) throws IOException {
        // Reloads the categories into AppState on every call, so the lookup after an add sees the
        // new account; returns the first match, or null.
        AppState.setAccounts(Arrays.asList(api.getCategories().execute().body()));
        for (Category category : AppState.getAccounts()) {
            for (EBillAccount account : category.getEbillAccounts()) {
                if (account.getAccountNo() == accountNo) return account;
            }
        }
        return null;
    }

    protected BillsActivity openBills(long accountNo) throws IOException {
        select(accountNo);
        Intent intent = new Intent(app(), BillsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return Robolectric.buildActivity(BillsActivity.class, intent).setup().get();
    }

    /** Builds the activity that `from` started last, with its intent. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next started intent off the shadow; if none was started, the intent passed is
        // null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The text of view `id` in each row, as the list's adapter binds them. */
    @SuppressWarnings("unchecked")
    protected List<TextView> rows(RecyclerView list, int id) {
        // Waits for the adapter, set once data loads; each position is bound into a new holder of
        // view type 0 with no layout, so rows off screen are read too.
        waitFor(() -> list.getAdapter() != null);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<TextView> views = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            views.add(holder.itemView.findViewById(id));
        }
        return views;
    }

    protected static List<String> texts(List<TextView> views) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views) texts.add(view.getText().toString());
        return texts;
    }

    /** The text of the last snackbar shown on the activity, or null. */
    protected String snackbar(Activity activity) {
        TextView text = last(activity, com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The last view of that id in the activity's window, once the main looper is idle. */
    @SuppressWarnings("unchecked")
    protected <V extends View> V last(Activity activity, int id) {
        // Idles first, so a snackbar posted by a request that just finished is in the window
        // before the search.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View[] last = new View[1];
        find(activity.getWindow().getDecorView(), id, last);
        return (V) last[0];
    }

    private static void find(View view, int id, View[] last) {
        // Pre-order walk; a later match overwrites an earlier one, so the last view in tree order,
        // such as the newest snackbar, is returned.
        if (view.getId() == id) last[0] = view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), id, last);
        }
    }
}
