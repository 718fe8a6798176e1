/*
 * Drives BillsActivity against the stub server after BillsTestBase has signed in and selected an
 * account. It covers the bills list with its status lines and pull to refresh, the usage chart and
 * its legend toggles, and the account details. It also covers the notifications tab, the edit
 * dialog and the meter photo upload through ImagePickerActivity. Failures are made by pointing the
 * API URL property at a port just freed, and each such test restores the property in finally so
 * later steps reach the server again. Server changes such as payments, a deleted account or a new
 * category are made through the stub or the app's own client before the screen reloads.
 */
package mv.com.stelco.adha;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import mv.com.stelco.adha.api.ApiClient;
import mv.com.stelco.adha.api.Category;
import mv.com.stelco.adha.api.EBillAccount;
import mv.com.stelco.adha.api.EBillApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9-14: the bills screen of an account and its tabs, edit action and meter reading. */
public class BillsActivityTest extends BillsTestBase {

    private static void pull(View refreshLayout) throws Exception {
        // What the pull gesture ends in: the layout shows its spinner and calls its refresh listener.
        ((SwipeRefreshLayout) refreshLayout).setRefreshing(true);
        // The listener is private, so it is read by reflection; this relies on SwipeRefreshLayout
        // keeping the field name mListener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refreshLayout)).onRefresh();
    }

    /**
     * Like the main screen's tab helper, for BillsActivity; the idle lets the new tab's fragment
     * be committed.
     */
    private void tab(BillsActivity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void billsShowStatusLinesRefreshAndA401ReloadsTheAccounts() throws Exception {
        // The account is kept so it can be deleted on the server later in this test.
        EBillAccount account = select(100002);
        BillsActivity activity = openBills(100002);
        RecyclerView list = activity.findViewById(R.id.list_bills);
        List<TextView> due = rows(list, R.id.text_bill_due);
        // The counts and amounts come from the stub's bills for account 100002; the notice line is
        // drawn in red.
        assertEquals(Arrays.asList("Red notice expires in 7 day(s)", "Overdue by 44 day(s)"), texts(due));
        assertEquals(Arrays.asList("2,407.50", "2,120.00"), texts(rows(list, R.id.text_bill_amount)));
        // Usage keeps one decimal and no grouping, unlike the amounts.
        assertEquals("750.0 kWh in 30 day(s)", rows(list, R.id.text_bill_usagekwh).get(0).getText().toString());
        assertEquals(activity.getColor(R.color.shaheed_red), due.get(0).getCurrentTextColor());

        // Once the stub marks the payment made, a pull must show the first bill paid today, in
        // green.
        assertTrue(server.markPaid(server.newPayment(100002, 6002, 1)));
        pull(activity.findViewById(R.id.swipe_refresh_bills));
        waitFor(() -> list.getAdapter() != null);
        due = rows(list, R.id.text_bill_due);
        // Today's date in dd MMM yyyy in the default locale, the form the paid line uses.
        assertEquals("Paid on " + new SimpleDateFormat("dd MMM yyyy").format(new Date()), due.get(0).getText().toString());
        assertEquals(activity.getColor(R.color.shaheed_green), due.get(0).getCurrentTextColor());

        // a refresh that fails stops its spinner and offers Retry
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_bills);
        String url = System.getProperty("ebill.api.url");
        // A ServerSocket on port 0 takes a free port, and closing it at the end of the try leaves
        // nothing listening there, so the next request cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("ebill.api.url", "http://127.0.0.1:" + closed.getLocalPort() + "/api/v1/");
        }
        try {
            pull(swipe);
            waitFor(() -> snackbar(activity) != null);
            // The failed load must also end the spinner, not only show the snackbar.
            assertFalse(swipe.isRefreshing());
        } finally {
            System.setProperty("ebill.api.url", url);
        }

        // The account is removed on the server (another device): the next load gets 401.
        ApiClient.getInstance(app()).getAuthenticatedApi().deleteAccount(account.getId()).execute();
        // This pull gets 401 for the deleted account, and the activity must finish with 401 as its
        // result code.
        pull(activity.findViewById(R.id.swipe_refresh_bills));
        waitFor(activity::isFinishing);
        assertEquals(401, shadowOf(activity).getResultCode());
    }

    @Test
    public void usageChartPlotsBothSeriesAndKeepsOneShown() throws Exception {
        BillsActivity activity = openBills(100001);
        tab(activity, R.id.nav_usage);
        LineChart chart = activity.findViewById(R.id.chart_power);
        assertEquals(Arrays.asList("Usage (kWh)", "Usage (MVR)"), labels(chart));
        LineDataSet usage = (LineDataSet) chart.getData().getDataSets().get(0);
        LineDataSet cost = (LineDataSet) chart.getData().getDataSets().get(1);
        // Both series have one point per bill of account 100001, kWh in the first set and MVR in
        // the second.
        assertEquals(Arrays.asList(190f, 150f, 190f), ys(usage));
        assertEquals(Arrays.asList(326.5f, 251.67f, 345.5f), ys(cost));

        // Highlights x = 1 through the first set; both series are marked there, so the marker
        // gives one text per series.
        chart.highlightValue(1f, 0, true);
        assertEquals(Arrays.asList("150.00 kWh", "MVR 251.67"), markers(chart));

        View usageLegend = activity.findViewById(R.id.layout_legend_usage);
        View costLegend = activity.findViewById(R.id.layout_legend_cost);
        // Hiding kWh leaves MVR; tapping MVR's legend while it is the only series shown brings kWh
        // back and hides MVR, so the chart is never empty; a second tap shows both. The marker
        // texts follow the shown series.
        usageLegend.performClick();
        assertEquals(Arrays.asList("Usage (MVR)"), labels(chart));
        assertEquals(Arrays.asList("MVR 251.67"), markers(chart));
        costLegend.performClick();
        assertEquals(Arrays.asList("Usage (kWh)"), labels(chart));
        assertEquals(Arrays.asList("150.00 kWh"), markers(chart));
        costLegend.performClick();
        assertEquals(Arrays.asList("Usage (kWh)", "Usage (MVR)"), labels(chart));
    }

    private static List<String> labels(LineChart chart) {
        List<String> labels = new ArrayList<>();
        for (Object set : chart.getData().getDataSets()) labels.add(((LineDataSet) set).getLabel());
        return labels;
    }

    private static List<Float> ys(LineDataSet set) {
        List<Float> ys = new ArrayList<>();
        for (Entry entry : set.getValues()) ys.add(entry.getY());
        return ys;
    }

    /** The marker's text for each highlight, as the chart draws it. */
    private static List<String> markers(LineChart chart) {
        // One MarkerView serves every highlight, so its text is read right after each
        // refreshContent.
        List<String> texts = new ArrayList<>();
        MarkerView marker = chart.getMarker();
        for (Highlight highlight : chart.getHighlighted()) {
            marker.refreshContent(new Entry(highlight.getX(), highlight.getY()), highlight);
            texts.add(((TextView) marker.findViewById(R.id.tv_content)).getText().toString());
        }
        return texts;
    }

    @Test
    public void accountDetailsShowDashesForBlanks() throws Exception {
        BillsActivity activity = openBills(100004);
        tab(activity, R.id.nav_account);
        TextView account = activity.findViewById(R.id.text_account);
        // The details load after the tab opens; the account number appearing shows they have
        // arrived.
        waitFor(() -> account.getText().length() > 0);
        int[] ids = {R.id.text_premises, R.id.text_billing_address, R.id.text_owner, R.id.text_consumer,
                R.id.text_account, R.id.text_meter, R.id.text_category, R.id.text_phase, R.id.text_xfactor};
        List<String> shown = new ArrayList<>();
        for (int id : ids) shown.add(((TextView) activity.findViewById(id)).getText().toString());
        // The blank consumer field shows as a dash.
        assertEquals(Arrays.asList("Island Health Centre, Hospital Road", "Island Council Office", "Island Council", "-",
                "100004", "M10004", "Government", "Three", "5"), shown);
    }

    @Test
    public void notificationsListEmptyTextAndRetry() throws Exception {
        BillsActivity activity = openBills(100001);
        tab(activity, R.id.nav_notifications);
        RecyclerView list = activity.findViewById(R.id.list_notifications);
        assertEquals(Arrays.asList("New bill", "Payment received"), texts(rows(list, R.id.text_title)));

        String url = System.getProperty("ebill.api.url");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("ebill.api.url", "http://127.0.0.1:" + closed.getLocalPort() + "/api/v1/");
        }
        try {
            pull(activity.findViewById(R.id.swipe_refresh_notifications));
            waitFor(() -> snackbar(activity) != null);
            // A failed notifications load shows the generic error string.
            assertEquals(activity.getString(R.string.error_generic), snackbar(activity));
        } finally {
            System.setProperty("ebill.api.url", url);
        }
        // Retry runs after the URL is restored, so the list loads its two notifications again.
        last(activity, com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(2, rows(list, R.id.text_title).size());
        // with no account selected a pull loads nothing and stops its spinner
        AppState.setSelectedAccount(null);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_notifications);
        // With no selected account the refresh ends at once, with its spinner off.
        pull(swipe);
        assertFalse(swipe.isRefreshing());

        BillsActivity empty = openBills(100002);
        tab(empty, R.id.nav_notifications);
        // Called only to wait for the adapter; account 100002 has no notifications, so the empty
        // text shows.
        rows(empty.findViewById(R.id.list_notifications), R.id.text_title);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void editAccountSavesLabelAndCategory() throws Exception {
        BillsActivity activity = openBills(100001);
        EBillApi api = ApiClient.getInstance(app()).getAuthenticatedApi();
        // A second category is created on the server, so the account has one to move to.
        Category work = api.createCategory("Work", 0xFF388E3C).execute().body();
        // The accounts are reloaded into AppState, so the dialog's spinner lists the new category
        // at position 1, the one picked below.
        AppState.setAccounts(Arrays.asList(api.getCategories().execute().body()));
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        EditAccountDialog dialog = (EditAccountDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_category)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.edit_account_label)).setText("Office");
        dialog.findViewById(R.id.button_save).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("Office", activity.getTitle().toString());
        // The server must hold the account under Work with the new label, and AppState's selected
        // account must carry the new category as well.
        Category saved = api.getCategories().execute().body()[1];
        assertEquals(work.getId(), saved.getId());
        assertEquals("Office", saved.getEbillAccounts()[0].getLabel());
        assertEquals(work.getId(), AppState.getSelectedAccount().getCategoryId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void meterReadingUploadsTheCameraPhotoAsJpeg() throws Exception {
        BillsActivity activity = openBills(100004);
        // Account 100004 has a reading to submit on the stub, so its submit row is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_reading_submit).getVisibility());
        // The storage permissions are granted so the flow does not stop at a permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.button_submit).performClick();
        // Idles so the chooser dialog is shown; its first choice leads to the camera, as the
        // capture intent checked below confirms.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ImagePickerActivity picker = next(activity, ImagePickerActivity.class);
        // M10004 is the meter number that select() gives account 100004.
        assertEquals("M10004", ((TextView) picker.findViewById(R.id.text_meter)).getText().toString());

        // The camera app writes its photo (here a PNG) to the file it is given and returns RESULT_OK,
        // with no data.
        ShadowActivity.IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF336699);
        // The output Uri is the one the picker put in the camera intent; it resolves through the
        // FileProvider that BillsTestBase starts again for each test.
        try (OutputStream out = app().getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With EXTRA_OUTPUT set the result carries no data, so the picker must read the photo from
        // its own file.
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ((EditText) picker.findViewById(R.id.edit_reading)).setText("8750.5");
        picker.findViewById(R.id.button_submit).performClick();
        waitFor(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        byte[] uploaded = server.lastMeterPhoto(100004);
        // A JPEG stream starts with the bytes FF D8, so the PNG written above was re-encoded; a
        // width of 40 shows it was not scaled.
        assertEquals((byte) 0xFF, uploaded[0]);
        assertEquals((byte) 0xD8, uploaded[1]);
        assertEquals(40, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());
    }
}
