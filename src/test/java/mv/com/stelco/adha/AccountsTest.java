/*
 * Robolectric tests that drive MainActivity's accounts tab and CategoryActivity against the app's
 * API. Each test signs in through AppTestBase, seeds data straight through api() calls, then
 * starts the screen and waits until the adapter reaches an expected count before reading rows. The
 * row helpers look views up by adapter position, so frames are pumped first to get the rows bound.
 * The expanded category's position and the tip flags persist in preferences, which the tests set
 * and check between activity starts.
 */
package mv.com.stelco.adha;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6, 7 and 8: the accounts list, adding an account and the categories. */
public class AccountsTest extends AppTestBase {

    /** The categories list of the accounts tab once the server's answer is shown. */
    RecyclerView categories(MainActivity main, int count) {
        RecyclerView list = main.findViewById(R.id.rv_ebill_account_categories);
        // waitFor polls until the adapter holds count items, and frames(100) then lets layout bind
        // the rows that row() reads.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        frames(100);
        return list;
    }

    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not bound, so callers must
        // let layout run first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static boolean expanded(RecyclerView list, int position) {
        return row(list, position).findViewById(R.id.expandableLayout).getVisibility() == View.VISIBLE;
    }

    static void pull(SwipeRefreshLayout layout) throws Exception {
        // What the library calls when a pull has gone far enough.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The field is private, so reflection is needed. Renaming that field in the library breaks
        // this helper.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void accountsListTotalsExpandedCategoryRefreshRetryAndShare() throws Exception {
        signIn();
        // The first category is the one the server creates for a new user, shown below as My
        // Accounts.
        String home = api().getCategories().execute().body()[0].getId();
        String work = api().createCategory("Work", 0xFF388E3C).execute().body().getId();
        api().addEbillAccount(100001.0, 0.0, "M10001", "Home", home).execute();
        api().addEbillAccount(100002.0, 0.0, "M10002", "Cafe", work).execute();
        MainActivity main = startMain();
        RecyclerView list = categories(main, 2);
        assertEquals("My Accounts (1)", text(row(list, 0), R.id.text_account_label));
        // The totals come from the server's bills for these accounts, in the MVR format with
        // grouping.
        assertEquals("MVR 345.50", text(row(list, 0), R.id.text_account_count));
        assertEquals("Work (1)", text(row(list, 1), R.id.text_account_label));
        assertEquals("MVR 4,527.50", text(row(list, 1), R.id.text_account_count));
        assertEquals("345.50", text(row(list, 0), R.id.text_account_outstanding));
        // With no stored choice, the first category starts expanded.
        assertTrue(expanded(list, 0) && !expanded(list, 1));

        row(list, 1).findViewById(R.id.layout_title_bar).performClick();
        assertTrue(!expanded(list, 0) && expanded(list, 1));
        // Expanding a category stores its position under selected_ebill_account_category.
        assertEquals(1, prefs().getInt("selected_ebill_account_category", 0));

        RecyclerView accounts = row(list, 1).findViewById(R.id.rv_ebill_accounts);
        frames(100);
        // A long press shares the account. The started intent is a chooser wrapping a text share
        // that puts label, account number and meter number on separate lines.
        accounts.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Coral Cafe\nAccount: 100002\nMeter: M10002", share.getStringExtra(Intent.EXTRA_TEXT));

        // A fresh activity reopens the stored category.
        main = startMain();
        list = categories(main, 2);
        assertTrue(!expanded(list, 0) && expanded(list, 1));

        // This account is added behind the screen's back, so only a refresh can show it.
        api().addEbillAccount(100004.0, 0.0, "M10004", "Clinic", home).execute();
        String url = System.getProperty("ebill.api.url");
        // Pointing the API property at a port that can't be reached makes the pull fail, so the
        // error snackbar appears.
        System.setProperty("ebill.api.url", "http://127.0.0.1:1/api/v1/");
        pull(main.findViewById(R.id.swipe_refresh_ebill_accounts));
        View root = main.getWindow().getDecorView();
        waitFor(() -> shows(root, "Something went wrong. Please try again."));
        // The property is restored before Retry, so the retry reaches the server and the new
        // account turns the label into My Accounts (2).
        System.setProperty("ebill.api.url", url);
        TextView retry = root.findViewById(R.id.snackbar_action);
        assertEquals("Retry", retry.getText().toString());
        retry.performClick();
        RecyclerView reloaded = list;
        waitFor(() -> reloaded.getAdapter() != null && shows(reloaded, "My Accounts (2)"));
    }

    static int tips(View view) {
        // Counts TapTargetView instances anywhere in the view tree, recursing through each group's
        // children.
        int count = view instanceof TapTargetView ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += tips(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    @Test
    public void eachTipShowsOnce() throws Exception {
        signIn();
        MainActivity main = startMain();
        categories(main, 1);
        // 2500 ms of frames gives the tip time to appear.
        frames(2500);
        // A user with no accounts sees only the add-account tip, and showing it sets that tip's
        // flag.
        assertEquals(1, tips(main.getWindow().getDecorView()));
        assertTrue(prefs().getBoolean("tap_target_add_account", false));

        String home = api().getCategories().execute().body()[0].getId();
        api().addEbillAccount(100001.0, 0.0, "M10001", "Home", home).execute();
        api().addEbillAccount(100002.0, 0.0, "M10002", "Cafe", home).execute();
        main = startMain();
        categories(main, 1);
        frames(2500);
        // With accounts present, the tip for managing categories shows instead.
        assertEquals(1, tips(main.getWindow().getDecorView()));
        assertTrue(prefs().getBoolean("tap_target_manage_categories", false));
        main = startMain();
        categories(main, 1);
        frames(2500);
        // Both flags are now set, so a third start shows no tip.
        assertEquals(0, tips(main.getWindow().getDecorView()));
    }

    @Test
    public void expandedCategoryRules() throws Exception {
        signIn();
        api().createCategory("Work", 0xFF388E3C).execute();
        // a remembered category past the end of the list: none expanded
        prefs().edit().putInt("selected_ebill_account_category", 2).apply();
        RecyclerView list = categories(startMain(), 2);
        assertTrue(!expanded(list, 0) && !expanded(list, 1));
        // Two clicks leave the first row expanded, because a click on the open row does not close
        // it.
        row(list, 0).findViewById(R.id.layout_title_bar).performClick();
        row(list, 0).findViewById(R.id.layout_title_bar).performClick();
        assertTrue(expanded(list, 0) && !expanded(list, 1));
        assertEquals(0, prefs().getInt("selected_ebill_account_category", -1));
        // a rebound row is still the open one that the next expansion closes
        list.getAdapter().notifyDataSetChanged();
        frames(100);
        assertTrue(expanded(list, 0));
        row(list, 1).findViewById(R.id.layout_title_bar).performClick();
        assertTrue(!expanded(list, 0) && expanded(list, 1));
        assertEquals(1, prefs().getInt("selected_ebill_account_category", -1));
    }

    @Test
    public void addAccountListsItOrSaysWhyNot() {
        signIn();
        MainActivity main = startMain();
        RecyclerView list = categories(main, 1);
        View root = main.getWindow().getDecorView();
        // Each case is an account number, a meter number and the text expected afterwards. The
        // order matters: the fourth case adds 100001 and the fifth tries it again. The third has a
        // letter in place of a digit.
        String[][] cases = {
                {"100003", "M10003", "Account is restricted. Please contact Contoso Power Customer Services."},
                {"100001", "M99999", "Invalid Account/Meter Number."},
                {"10O001", "M10001", "Invalid Account Number."},
                {"100001", "M10001", "My Accounts (1)"},
                {"100001", "M10001", "Account already added."}};
        for (String[] c : cases) {
            shadowOf(main).clickMenuItem(R.id.action_add_account);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof AddAccountDialog && dialog.isShowing());
            // The title bar's colour is checked on every opening.
            assertEquals(0xFF1976D2, ((ColorDrawable) dialog.findViewById(R.id.text_title).getBackground()).getColor());
            ((TextView) dialog.findViewById(R.id.edit_account_label)).setText("Home");
            ((TextView) dialog.findViewById(R.id.edit_account_number)).setText(c[0]);
            ((TextView) dialog.findViewById(R.id.edit_meter_number)).setText(c[1]);
            dialog.findViewById(R.id.button_save).performClick();
            // Every case, whether it succeeds or fails, closes the dialog and shows its text
            // somewhere in the window.
            waitFor(() -> !dialog.isShowing() && shows(root, c[2]));
        }
    }

    @Test
    public void categoriesAddEditWithPickedColourAndDelete() {
        signIn();
        MainActivity main = startMain();
        categories(main, 1);
        shadowOf(main).clickMenuItem(R.id.action_categories);
        // Robolectric does not launch the started intent itself, so it is handed to buildActivity.
        CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = screen.findViewById(R.id.list_categories);
        assertEquals(1, list.getAdapter().getItemCount());

        screen.findViewById(R.id.button_add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.edit_category_label)).setText("Work");
        add.findViewById(R.id.button_save).performClick();
        // Saving reloads the list from the server, so the count rises only after that request
        // returns.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        frames(100);
        assertEquals("Work", text(row(list, 1), R.id.text_category));

        row(list, 1).findViewById(R.id.button_edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        TextView name = edit.findViewById(R.id.edit_category_label);
        assertEquals("Work", name.getText().toString());
        name.setText("Office");
        edit.findViewById(R.id.button_color).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        frames(100);
        GridView grid = picker.findViewById(R.id.gridView);
        // The expected colour is read from the picker's own adapter, so the assertion does not
        // depend on the palette's values.
        int colour = (Integer) grid.getAdapter().getItem(3);
        // Clicking the swatch selects it. The positive button then reports the colour through
        // CategoryActivity.onColorSelected to the open dialog.
        grid.getChildAt(3).findViewById(R.id.cpv_color_panel_view).performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        edit.findViewById(R.id.button_save).performClick();
        // Waits on AppState, which loadCategories refills after the update.
        waitFor(() -> "Office".equals(AppState.getAccounts().get(1).getLabel()));
        assertEquals(colour, (int) AppState.getAccounts().get(1).getColor());
        frames(100);
        assertEquals("Office", text(row(list, 1), R.id.text_category));
        assertEquals(colour, ((ColorDrawable) row(list, 1).findViewById(R.id.view_category).getBackground()).getColor());

        row(list, 1).findViewById(R.id.button_edit).performClick();
        // Deleting from the edit dialog reloads the list back to a single category.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_delete).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
    }
}
