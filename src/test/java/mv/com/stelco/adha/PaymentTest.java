/*
 * Covers the bill details screen and the online payment flow with Robolectric and the stub server
 * from BillsTestBase. openBill is the shared entry: it opens an account's bills, taps one row and
 * returns the details activity that tap started. The payment test plays the WebView: it fetches
 * the gateway page itself and feeds the finished page and the bank's return address to the app's
 * WebViewClient. It then checks the receipt before and after the server marks the payment paid,
 * and the result that reaches the details screen. A paid bill's receipt is drawn with native
 * graphics so it can be shared and saved as a real PNG, and WebBitmapTask must hand its callback a
 * bitmap of the asked width.
 */
package mv.com.stelco.adha;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15-17 and 23: bill details, payment through the gateway, the receipt, page to bitmap. */
public class PaymentTest extends BillsTestBase {

    /** Taps the bill in that row of the account's bills and opens the details screen it starts. */
    private BillDetailsActivity openBill(long accountNo, int row) throws Exception {
        BillsActivity bills = openBills(accountNo);
        RecyclerView list = bills.findViewById(R.id.list_bills);
        rows(list, R.id.text_bill_due);
        // A holder of view type 0 is created and bound by hand to the wanted position, so any row
        // can be tapped whether or not the list laid it out. The click then goes to the listener
        // that binding sets on the item view.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, row);
        holder.itemView.performClick();
        // next returns the activity that click started, typed as BillDetailsActivity.
        return next(bills, BillDetailsActivity.class);
    }

    /**
     * Reads a TextView's text by id; the cast fails if the id names some other kind of view on
     * that screen.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void billDetailsListLinesByKind() throws Exception {
        // Row 0 of account 100002 is bill 6002.
        BillDetailsActivity details = openBill(100002, 0);
        assertEquals("#6002", details.getTitle().toString());
        // The total is the sum of the three line amounts: 1,475.00 + 812.50 + 120.00 = 2,407.50.
        assertEquals("MVR 2,407.50", text(details, R.id.text_bill_total));
        assertEquals("Pay", text(details, R.id.button_pay));
        RecyclerView lines = details.findViewById(R.id.list_bill_details);
        // Each kind of line formats differently. Energy bands show kWh with two decimals and a
        // per-kWh rate; the fine shows its base without decimals and a percentage as its rate.
        assertEquals(Arrays.asList("0 - 500 kWh for 30 days", "Above 500 kWh for 30 days", "Late payment fine"),
                texts(rows(lines, R.id.text_bill_detail_title)));
        assertEquals(Arrays.asList("500.00 kWh", "250.00 kWh", "2,400"), texts(rows(lines, R.id.text_bill_detail_quantity)));
        assertEquals(Arrays.asList("MVR 2.95", "MVR 3.25", "5.00%"), texts(rows(lines, R.id.text_bill_detail_rate)));
        // Each amount is quantity times rate: 500 × 2.95 = 1,475.00, 250 × 3.25 = 812.50, and 5%
        // of 2,400 = 120.00.
        assertEquals(Arrays.asList("MVR 1,475.00", "MVR 812.50", "MVR 120.00"), texts(rows(lines, R.id.text_bill_detail_amount)));
    }

    /** A main-frame navigation, as the WebView hands it to its client. */
    private static WebResourceRequest request(String url) {
        // Only the URL varies. The request is always main-frame and a redirect, has no gesture,
        // uses GET and has null headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void paymentRunsThroughTheGatewayAndShowsItsStatus() throws Exception {
        // Row 1 of account 100002 is the unpaid bill 6001 for MVR 2,120.00.
        BillDetailsActivity details = openBill(100002, 1);
        waitFor(() -> details.findViewById(R.id.button_pay).isEnabled());
        details.findViewById(R.id.button_pay).performClick();
        // The started request is peeked, not taken, so next can still take it and build
        // EPayActivity. The test keeps its intent to hand the result back at the end.
        Intent payIntent = shadowOf(details).peekNextStartedActivityForResult().intent;
        EPayActivity epay = next(details, EPayActivity.class);
        epay.findViewById(R.id.image_mib).performClick();
        // the picked bank shows in colour, the other one grey
        assertNull(((ImageView) epay.findViewById(R.id.image_mib)).getDrawable().getColorFilter());
        // The bank that was not picked is shown with its black-and-white drawable.
        assertEquals(R.drawable.bmlpgvisabw, shadowOf(((ImageView) epay.findViewById(R.id.image_bml)).getDrawable()).getCreatedFromResId());
        epay.findViewById(R.id.button_agree).performClick();
        WebView webView = epay.findViewById(R.id.webview_epay);
        assertEquals(View.VISIBLE, webView.getVisibility());
        String url = shadowOf(webView).getLastLoadedUrl();
        // Agreeing loads the gateway's send-to-bank page, with account, bill, bank, pay method and
        // USER in the query.
        assertTrue(url, url.endsWith("/epay/home/sendtobank?accountNo=100002&billNo=6001&bankId=2&payMethod=3&requestedBy=" + USER));

        // The test plays the WebView: it loads the gateway page from the stub server and reports
        // the finished page, whose title is the payment request id, to the app's client.
        String html;
        // The stub's base URL ends in the API path. Removing that and appending the page path from
        // /epay/ on gives the same page on the stub's host.
        try (InputStream in = new URL(server.baseUrl().replace("/api/v1/", "") + url.substring(url.indexOf("/epay/"))).openStream()) {
            // The \A delimiter matches only at the start of input, so next returns the whole page
            // as one token.
            html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        // 7 is the length of "<title>", so the substring is exactly the title text, the payment
        // request id.
        String paymentId = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A WebView subclass reports the id as its title, which is what the client reads from the
        // finished page.
        client.onPageFinished(new WebView(epay) {
            @Override
            public String getTitle() {
                return paymentId;
            }
        }, url);

        // Back while the gateway page is up shows the warning instead of leaving. The test answers
        // with the negative button and goes on in the same activity.
        epay.onBackPressed();
        androidx.appcompat.app.AlertDialog warning = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(epay.getString(R.string.text_epay_back_warning), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        warning.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();

        // The bank sends the user back to the e-bill site before anything is paid.
        client.shouldOverrideUrlLoading(webView, request("https://ebill.acme.example/epay/home/result?id=" + paymentId));
        // The return address carries the payment id. The app shows the receipt for a payment the
        // server still has as pending: Pending in red, with dashes for the receipt number and
        // amount paid.
        assertEquals(View.VISIBLE, epay.findViewById(R.id.sv_receipt).getVisibility());
        waitFor(() -> text(epay, R.id.text_status).length() > 0);
        assertEquals(Arrays.asList("Pending", "-", "-", "MVR 2,120.00", "100002", "6001", "Online payment"), receipt(epay));
        assertEquals(epay.getColor(R.color.shaheed_red), ((TextView) epay.findViewById(R.id.text_status)).getCurrentTextColor());

        // markPaid flips the same payment to paid on the stub server. The same return address then
        // gives Success in green.
        assertTrue(server.markPaid(paymentId));
        client.shouldOverrideUrlLoading(webView, request("https://ebill.acme.example/epay/home/result?id=" + paymentId));
        waitFor(() -> text(epay, R.id.text_status).equals("Success"));
        List<String> paid = receipt(epay);
        // The server issues the receipt number on payment; only its 9100 prefix and two more
        // digits are fixed.
        assertTrue(paid.get(1), paid.get(1).matches("9100\\d\\d"));
        assertEquals("MVR 2,120.00", paid.get(2));
        assertEquals(epay.getColor(R.color.shaheed_green), ((TextView) epay.findViewById(R.id.text_status)).getCurrentTextColor());

        // Back after the result finishes the activity with RESULT_OK. Handing that result to the
        // details screen sets the details screen's own result to RESULT_OK too.
        epay.onBackPressed();
        assertTrue(epay.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(epay).getResultCode());
        shadowOf(details).receiveResult(payIntent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
    }

    /**
     * Receipt fields in order: status, receipt number, amount paid, bill amount, account, bill,
     * payment method.
     */
    private static List<String> receipt(Activity epay) {
        return Arrays.asList(text(epay, R.id.text_status), text(epay, R.id.text_receipt), text(epay, R.id.text_amount_paid),
                text(epay, R.id.text_amount), text(epay, R.id.text_account), text(epay, R.id.text_bill),
                text(epay, R.id.text_payment_method));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void receiptOfAPaidBillIsSavedAndShared() throws Exception {
        // Native graphics make drawing and PNG encoding real, so the shared and saved images
        // decode to the receipt's size. Row 1 of account 100001 is bill 5002, already paid, so the
        // button reads View Receipt and the payment screen opens straight on the receipt.
        BillDetailsActivity details = openBill(100001, 1);
        waitFor(() -> details.findViewById(R.id.button_pay).isEnabled());
        assertEquals("View Receipt", text(details, R.id.button_pay));
        details.findViewById(R.id.button_pay).performClick();
        EPayActivity epay = next(details, EPayActivity.class);
        assertEquals(View.VISIBLE, epay.findViewById(R.id.sv_receipt).getVisibility());
        // The expected payment date is 22 days before today, printed as dd-MMM-yyyy with UK month
        // names.
        String paidOn = LocalDate.now().minusDays(22).format(java.time.format.DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.UK));
        assertEquals(Arrays.asList("Paid", "900002", "MVR 251.67", "MVR 251.67", "100001", "5002", "Cash"), receipt(epay));
        assertEquals(paidOn, text(epay, R.id.text_date));
        assertEquals("M10001", text(epay, R.id.text_meter));

        // The host: the media store's next image record.
        ShadowContentResolver resolver = shadowOf(epay.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The shadow resolver returns this stream for the image record expected at id 1 under the
        // external images URI, so whatever the app writes there lands in saved.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);
        View receipt = epay.findViewById(R.id.layout_print);
        // Share asks for the permission first; once it is granted the receipt is shared, not saved
        button(epay, "Share").performClick();
        // The permission is granted in the shadow app, so later checks see it. The answer is then
        // delivered by hand with the request's own code and permissions.
        ShadowActivity.PermissionsRequest asked = shadowOf(epay).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        epay.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(epay).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream decodes to an image as tall as layout_print, so the whole receipt view
        // was drawn.
        try (InputStream in = app().getContentResolver().openInputStream(shared)) {
            assertEquals(receipt.getHeight(), BitmapFactory.decodeStream(in).getHeight());
        }
        // Sharing inserts nothing into the media store; the image reaches the chooser only through
        // the stream URI.
        assertTrue(resolver.getInsertStatements().isEmpty());

        // Save, with the permission already granted, inserts one image record. It names the record
        // after the receipt number, files it under Pictures and the app name, and writes the PNG
        // into the registered stream.
        button(epay, "Save").performClick();
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("Receipt#900002", insert.getContentValues().getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME));
        assertEquals("Pictures/" + epay.getString(R.string.app_name), insert.getContentValues().getAsString(MediaStore.Images.ImageColumns.RELATIVE_PATH));
        // The bytes written to the stream decode to an image as wide as layout_print.
        Bitmap image = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        assertEquals(receipt.getWidth(), image.getWidth());
        assertEquals("Receipt saved.", snackbar(epay));
    }

    /**
     * Finds a receipt action by its label inside sv_receipt. FIND_VIEWS_WITH_TEXT matches
     * case-insensitively by containment and the first match is taken; views.get(0) throws if
     * nothing matches.
     */
    private static View button(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.findViewById(R.id.sv_receipt).findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.get(0);
    }

    @Test
    public void webBitmapTaskHandsItsCallbackABitmap() {
        // A one-slot array lets the lambda hand the bitmap out, since a lambda can't assign a
        // local variable.
        Bitmap[] result = new Bitmap[1];
        WebBitmapTask.BitmapCallback callback = bitmap -> result[0] = bitmap;
        // The task renders the page 100 wide and delivers through the callback; the test polls
        // until the bitmap has arrived.
        new WebBitmapTask(app(), "https://example.org/page", 100, callback).execute();
        waitFor(() -> result[0] != null);
        assertEquals(100, result[0].getWidth());
        assertNotNull(callback);
    }
}
