/*
 * Runs one bill's online payment in an embedded WebView and then shows, saves or shares a receipt
 * image. If the selected bill already has a receipt number, the receipt is filled from local
 * state. Otherwise the user picks bankId 1 or 2 and confirms, and startPayment loads the gateway
 * URL. PaymentWebViewClient records the request id from the first page's title and catches the
 * redirect back to the e-bill epay page. fetchPaymentStatus then fills the receipt views from the
 * API. Save and share both render the layout_print view to a PNG after a storage permission check,
 * and the permission callback resumes whichever action asked.
 */
package mv.com.stelco.adha;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import mv.com.stelco.adha.api.ApiClient;
import mv.com.stelco.adha.api.Bill;
import mv.com.stelco.adha.api.EBillAccount;
import mv.com.stelco.adha.api.Payment;

/**
 * The selected bill and account come from AppState, so the activity assumes they were set before
 * launch; most fields are views bound once in onCreate.
 */
public class EPayActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressDialog progressDialog;

    private AppCompatImageView bmlImage;
    private AppCompatImageView mibImage;

    private AppCompatButton agreeButton;

    private ConstraintLayout paymentMethodLayout;

    private ScrollView receiptScroll;
    private TextView dateText;
    private TextView accountText;
    private TextView billText;
    private TextView meterText;
    private TextView premiseText;
    private TextView amountText;
    private TextView amountPaidText;
    private TextView paymentMethodText;
    private TextView receiptText;
    private TextView statusText;
    private TextView remarksText;
    private TextView refundText;

    /**
     * Chosen gateway; onCreate seeds it from the "BANK" extra and the two image listeners
     * overwrite it with 1 or 2 before the agree button appears.
     */
    private int bankId = 1; // 1 => bml, 2 => mib
    /**
     * Held in memory and mirrored to preferences by saveRequestId, so fetchPaymentStatus can
     * recover it if this field is null or empty.
     */
    private String paymentRequestId;
    /**
     * Grayscale copy of the second bank's icon, reused whenever that option is shown as
     * unselected.
     */
    private Drawable mibIcon;
    /**
     * Last status fetched from the API; null until a 200 response arrives, and onBackPressed reads
     * its receipt number to decide whether to leave without asking.
     */
    private Payment paymentResult;

    /**
     * The two request codes let onRequestPermissionsResult resume either saving or sharing after
     * the same permission is granted.
     */
    private static final int WRITE_STORAGE_PERMISSIONS_REQUEST = 701;
    private static final int SHARE_STORAGE_PERMISSIONS_REQUEST = 702;

    /**
     * JavaScript and window opening are turned on because the gateway pages run in this WebView;
     * the lint warning is suppressed for that.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void startPayment() {
        // Clearing the stored request id first stops a later status lookup from picking up an id
        // left by an earlier payment.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // reset current payment request id
        preferences.edit().putString(getString(R.string.pref_current_payment_request_id), "").apply();

        // Kept in a field so PaymentWebViewClient can cancel it once a bank page loads or the main
        // frame fails.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Contacting Payment Gateway...");
        progressDialog.setCancelable(false);
        paymentMethodLayout.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.VISIBLE);

        WebSettings webSettings = webView.getSettings();
        // These settings, and the client set below, must be in place before loadUrl at the end of
        // this method, or the first page would load without them.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new PaymentWebViewClient());

        // The requester sent to the gateway is the stored mobile, else the stored email, else the
        // single account of the given type.
        String mobile = preferences.getString(getString(R.string.pref_mobile), null);
        String email = preferences.getString(getString(R.string.pref_email), null);

        if (mobile == null) {
            if (email == null) {
                AccountManager accountManager = AccountManager.get(this);
                Account[] accounts = accountManager.getAccountsByType("mv.com.stelco.ebill");
                // Only exactly one account is usable as a fallback; zero or several accounts close
                // the activity instead.
                if (accounts.length == 1) {
                    // no mobile or email stored, fall back to the account name
                    mobile = accounts[0].name;
                    // store the account name under the matching preference
                    boolean isEmail = AccountRules.isEmail(mobile);
                    // Storing the name under the matching key means the next payment finds it
                    // directly without going back to the AccountManager.
                    preferences.edit().putString(!isEmail ? getString(R.string.pref_mobile) : getString(R.string.pref_email), mobile).apply();
                } else {
                    finish();
                    mobile = email;
                    return;
                }
            } else {
                mobile = email;
            }
        }
        // Assumed non-null here, since onCreate returns before any payment can start when no bill
        // is selected.
        Bill bill = AppState.getSelectedBill();

        // Locale.US keeps %d in ASCII digits; only the requester is URI-encoded. With bankId 2 the
        // query carries bankId=2 and payMethod=3, and an email requester has its @ encoded as %40.
        String url = String.format(Locale.US, "https://ebill.acme.example/epay/home/sendtobank?accountNo=%s&billNo=%s&bankId=%d&payMethod=3&requestedBy=%s", bill.getAccountNo().toString(), bill.getBillNo().toString(), bankId, Uri.encode(mobile));

        // allow localStorage
        webView.getSettings().setDomStorageEnabled(true);
        // The dialog is not cancelable, so it stays up until PaymentWebViewClient cancels it on a
        // bank page or on a main-frame error.
        progressDialog.show();
        webView.loadUrl(url);
    }

    /**
     * Fills the receipt views from local bill data for a bill that is already paid, so no network
     * call is made.
     */
    private void fillReceipt() {
        EBillAccount account = AppState.getSelectedAccount();
        Bill bill = AppState.getSelectedBill();

        // Either one missing leaves the receipt views as the layout defines them.
        if (account == null || bill == null) {
            return;
        }

        // Receipt
        DateFormat apiFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
        // The API date comes as day/month/year and is shown with a three-letter English month; any
        // parse failure, including a null date, shows "N/A".
        DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.UK);

        try {
            this.dateText.setText(dateFormat.format(apiFormat.parse(bill.getDatePaid())));
        } catch (Exception ex) {
            this.dateText.setText("N/A");
        }

        // Pattern "0" prints whole numbers with no grouping separators, so an account number of
        // 1234567.0 appears as "1234567".
        DecimalFormat decimalFormat = new DecimalFormat("0");
        this.accountText.setText(decimalFormat.format(bill.getAccountNo()));
        this.billText.setText(decimalFormat.format(bill.getBillNo()));
        // Meter and premises come from the account, not the bill, so both must be selected for the
        // receipt to match.
        this.meterText.setText(account.getMeterNo());
        this.premiseText.setText(account.getPremises());

        // Receipt number
        this.receiptText.setText(decimalFormat.format(bill.getReceiptNo()));

        // Payment method
        this.paymentMethodText.setText(bill.getPaymentMethod());
        // Always two decimals with thousands grouping: 1234.5 becomes "MVR 1,234.50".
        DecimalFormat moneyFormat = new DecimalFormat("MVR #,##0.00");
        this.amountText.setText(moneyFormat.format(bill.getAmount()));
        this.amountPaidText.setText(moneyFormat.format(bill.getAmountPaid()));

        // Set status
        this.statusText.setText(R.string.text_paid);
        // Status is fixed to paid here because this path runs only for bills whose receipt number
        // is above zero.
        this.statusText.setTextColor(ContextCompat.getColor(this, R.color.daynight_text_color));
        this.remarksText.setText("-");
    }

    /**
     * Called with the title of the page that starts the payment; written through apply(), so the
     * preference write happens asynchronously.
     */
    private void saveRequestId(String transactionId) {
        paymentRequestId = transactionId;
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        preferences.edit().putString(getString(R.string.pref_current_payment_request_id), transactionId).apply();
    }

    /**
     * Asks the API for the outcome of the current request id and writes the result straight into
     * the receipt views shown by the redirect handler.
     */
    private void fetchPaymentStatus() {
        // Clearing the result first means the back button asks for confirmation until a new
        // response proves a receipt exists.
        paymentResult = null;
        // Falls back to the preference copy, which yields "" if nothing was stored.
        if (paymentRequestId == null || paymentRequestId.equals("")) {
            SharedPreferences preferences = getApplicationContext().getSharedPreferences(this.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            paymentRequestId = preferences.getString(getString(R.string.pref_current_payment_request_id), "");
        }

        // Uses the authenticated API, so a 401 is handled separately below.
        ApiClient apiClient = ApiClient.getInstance(getApplicationContext());
        Call<Payment> call = apiClient.getAuthenticatedApi().getPayment(paymentRequestId);

        // Retrofit delivers Android callbacks on the main thread, which is why the views are
        // updated directly in them.
        call.enqueue(new Callback<Payment>() {
            @Override
            public void onResponse(Call<Payment> call, Response<Payment> response) {
                // Only a 200 fills the receipt; other codes leave the views as they were and show
                // a snackbar.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    paymentResult = response.body();
                    DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.UK);
                    // The receipt time is the device clock when the response arrived, not a time
                    // sent by the API.
                    dateText.setText(dateFormat.format(Calendar.getInstance().getTime()));

                    DecimalFormat decimalFormat = new DecimalFormat("0");
                    accountText.setText(decimalFormat.format(paymentResult.getAccountNo()));
                    billText.setText(decimalFormat.format(paymentResult.getBillNo()));
                    meterText.setText(paymentResult.getMeterNo());
                    premiseText.setText(paymentResult.getPremises());

                    DecimalFormat moneyFormat = new DecimalFormat("MVR #,##0.00");
                    paymentMethodText.setText(R.string.text_epay);
                    amountText.setText(moneyFormat.format(paymentResult.getAmount()));

                    // A receipt number of zero means no payment was recorded, so receipt and
                    // amount paid show "-" instead of numbers.
                    if (paymentResult.getReceiptNo() != 0) {
                        receiptText.setText(decimalFormat.format(paymentResult.getReceiptNo()));
                        // Amount paid copies the already formatted amount, so both show the same
                        // text.
                        amountPaidText.setText(amountText.getText());
                    } else {
                        receiptText.setText("-");
                        amountPaidText.setText("-");
                    }

                    // A case-insensitive substring test: "Success", "SUCCESSFUL" and "payment
                    // success" all turn green, and anything else turns red.
                    if (paymentResult.getPaymentStatus().toLowerCase().contains("success")) {
                        statusText.setTextColor(ContextCompat.getColor(EPayActivity.this, R.color.shaheed_green));
                    } else {
                        statusText.setTextColor(ContextCompat.getColor(EPayActivity.this, R.color.shaheed_red));
                    }
                    statusText.setText(paymentResult.getPaymentStatus());

                    remarksText.setText(paymentResult.getPaymentDetails());
                } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    (Snackbar.make(findViewById(android.R.id.content), "Not Authorized.", Snackbar.LENGTH_SHORT)).show();
                } else {
                    (Snackbar.make(findViewById(android.R.id.content), R.string.error_generic, Snackbar.LENGTH_SHORT)).show();
                }
            }

            @Override
            public void onFailure(Call<Payment> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    (Snackbar.make(findViewById(android.R.id.content), R.string.error_connection_timed_out, Snackbar.LENGTH_SHORT)).show();
                } else {
                    (Snackbar.make(findViewById(android.R.id.content), R.string.error_generic, Snackbar.LENGTH_SHORT)).show();
                }
            }
        });
    }

    /**
     * Leaves with RESULT_OK when a paid receipt was fetched or when the WebView is not showing,
     * since && binds tighter than ||. While a payment page is visible, it asks first.
     */
    @Override
    public void onBackPressed() {
        if (paymentResult != null && paymentResult.getReceiptNo() != 0 || webView.getVisibility() != View.VISIBLE) {
            setResult(RESULT_OK);
            finish();
        } else {
            androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);
            alert.setTitle(R.string.app_name);
            alert.setMessage(R.string.text_epay_back_warning);
            // Confirming closes without setting RESULT_OK.
            alert.setPositiveButton(R.string.action_absolutely_sure, (dialogInterface, i) -> finish());
            alert.setNegativeButton(R.string.action_dismiss, (dialogInterface, i) -> dialogInterface.dismiss());
            alert.show();
        }
    }

    /**
     * Binds every view, hides the WebView, receipt and agree controls, and shows the payment
     * method picker unless the bill already has a receipt.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epay);

        Intent intent = getIntent();
        // Defaults to 1 when the extra is missing.
        this.bankId = intent.getIntExtra("BANK", 1);
        this.webView = findViewById(R.id.webview_epay);
        this.webView.setVisibility(View.INVISIBLE);

        this.receiptScroll = findViewById(R.id.sv_receipt);
        this.receiptScroll.setVisibility(View.INVISIBLE);
        this.dateText = findViewById(R.id.text_date);
        this.accountText = findViewById(R.id.text_account);
        this.billText = findViewById(R.id.text_bill);
        this.meterText = findViewById(R.id.text_meter);
        this.premiseText = findViewById(R.id.text_premise);
        this.amountText = findViewById(R.id.text_amount);
        this.amountPaidText = findViewById(R.id.text_amount_paid);
        this.paymentMethodText = findViewById(R.id.text_payment_method);
        this.receiptText = findViewById(R.id.text_receipt);
        this.statusText = findViewById(R.id.text_status);
        this.remarksText = findViewById(R.id.text_remarks);

        this.paymentMethodLayout = findViewById(R.id.layout_payment_method);
        this.paymentMethodLayout.setVisibility(View.VISIBLE);

        this.bmlImage = findViewById(R.id.image_bml);
        this.mibImage = findViewById(R.id.image_mib);

        // convert to gray
        Drawable buttonDrawable = ContextCompat.getDrawable(this, R.drawable.ic_mibfisapay);
        // mutate() gives this drawable its own state, so the grayscale filter does not change
        // other drawables loaded from the same resource. If the resource is missing, mibIcon stays
        // null.
        if (buttonDrawable != null) {
            AppState.toGrayscale(buttonDrawable.mutate());
            this.mibIcon = buttonDrawable;
        }
        this.mibImage.setImageDrawable(this.mibIcon);

        // Selecting either image swaps which logo is in color and reveals the agree button and
        // refund text, so a payment cannot start before a choice is made.
        this.bmlImage.setOnClickListener(view -> {
            bankId = 1;
            bmlImage.setImageDrawable(ContextCompat.getDrawable(EPayActivity.this, R.drawable.bmlpgvisa));
            mibImage.setImageDrawable(mibIcon);
            agreeButton.setVisibility(View.VISIBLE);
            refundText.setVisibility(View.VISIBLE);
        });

        // A fresh drawable is loaded here because mibIcon holds the grayscale version.
        this.mibImage.setOnClickListener(view -> {
            bankId = 2;
            bmlImage.setImageDrawable(ContextCompat.getDrawable(EPayActivity.this, R.drawable.bmlpgvisabw));
            mibImage.setImageDrawable(ContextCompat.getDrawable(EPayActivity.this, R.drawable.ic_mibfisapay));
            agreeButton.setVisibility(View.VISIBLE);
            refundText.setVisibility(View.VISIBLE);
        });

        // The listeners above refer to agreeButton and refundText, but they run only on a click,
        // after onCreate has assigned these fields.
        this.agreeButton = findViewById(R.id.button_agree);
        this.agreeButton.setVisibility(View.INVISIBLE);
        this.agreeButton.setOnClickListener(view -> {
            // Any bankId other than 1 or 2, for example from the intent extra, does nothing on
            // agree.
            switch (bankId) {
                case 1:
                case 2:
                    startPayment();
                    break;
            }
        });

        this.refundText = findViewById(R.id.text_refund);
        this.refundText.setVisibility(View.INVISIBLE);
        // LinkMovementMethod makes links inside the refund text clickable.
        this.refundText.setMovementMethod(new LinkMovementMethod());

        // With no bill selected there is nothing to pay or show; at this point the WebView is
        // invisible, so onBackPressed finishes straight away.
        Bill bill = AppState.getSelectedBill();
        if (bill == null) {
            onBackPressed();
            return;
        }
        // An existing receipt skips the picker and shows the stored receipt.
        if (bill.getReceiptNo() > 0) {
            this.paymentMethodLayout.setVisibility(View.INVISIBLE);
            this.receiptScroll.setVisibility(View.VISIBLE);
            fillReceipt();
        }
    }

    /**
     * Runs the action that asked for permission only if it was granted; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_STORAGE_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveReceiptToMediaStore();
                }
                break;
            case SHARE_STORAGE_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareReceiptImage();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Saving and sharing check the same write permission but use different request codes, so the
     * grant resumes the right action.
     */
    public void onSaveClick(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_PERMISSIONS_REQUEST);
        } else {
            saveReceiptToMediaStore();
        }
    }

    public void onShareClick(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SHARE_STORAGE_PERMISSIONS_REQUEST);
        } else {
            shareReceiptImage();
        }
    }

    /**
     * The view must already be laid out: a zero width or height makes createBitmap throw, and the
     * bitmap holds only what draw() paints at its current size.
     */
    private Bitmap renderViewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * On Android 10 (Q) and later the PNG is written through MediaStore into Pictures/<app name>;
     * older versions use saveReceiptToStorage.
     */
    private void saveReceiptToMediaStore() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            saveReceiptToStorage();
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Saving Receipt...");
        progressDialog.show();

        // Renders from the visible layout, so a receipt filled by fetchPaymentStatus is captured
        // as displayed.
        Bitmap bitmap = renderViewToBitmap(findViewById(R.id.layout_print));

        String relativeLocation = Environment.DIRECTORY_PICTURES + File.separator + getString(R.string.app_name);
        ContentValues contentValues = new ContentValues();

        // The file name uses the selected bill's receipt number, read from AppState rather than
        // from the fetched payment.
        contentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "Receipt#" + AppState.getSelectedBill().getReceiptNo().longValue());
        contentValues.put(MediaStore.Images.ImageColumns.TITLE, "Receipt#" + AppState.getSelectedBill().getReceiptNo().longValue());
        contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        contentValues.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis());
        contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        contentValues.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, relativeLocation);
        ContentResolver contentResolver = getContentResolver();
        Uri collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Uri imageUri = null;

        try {
            // The row is created first and then written through its output stream; either one
            // coming back null is treated as an IOException.
            imageUri = contentResolver.insert(collectionUri, contentValues);
            if (imageUri == null) throw new IOException("Failed to create MediaStore record.");
            OutputStream outputStream = contentResolver.openOutputStream(imageUri);
            if (outputStream == null) throw new IOException("Failed to get output stream.");

            // Quality 100 is ignored for PNG, which is lossless; a false result closes the stream
            // before the error is raised.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                outputStream.close();
                throw new IOException("Failed to save bitmap.");
            }
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            // Deleting the row keeps a failed write from leaving an empty image entry in the
            // gallery.
            if (imageUri != null)
                contentResolver.delete(imageUri, null, null);
            imageUri = null;
            e.printStackTrace();
            (Snackbar.make(findViewById(android.R.id.content), "Error saving receipt.", Snackbar.LENGTH_SHORT)).show();
        } catch (Exception e) {
            e.printStackTrace();
            (Snackbar.make(findViewById(android.R.id.content), "Error saving receipt.", Snackbar.LENGTH_SHORT)).show();
        } finally {
            // Runs on every path, so the dialog closes whether the write worked or failed.
            progressDialog.cancel();
        }

        // Only the IOException branch resets imageUri; after any other exception the URI is still
        // set and the success snackbar appears too.
        if (imageUri == null) {
            (Snackbar.make(findViewById(android.R.id.content), "Error saving receipt.", Snackbar.LENGTH_SHORT)).show();
            progressDialog.cancel();
        } else {
            Snackbar snackbar = (Snackbar.make(findViewById(android.R.id.content), "Receipt saved.", Snackbar.LENGTH_SHORT));
            final Uri finalImageUri = imageUri;
            // The Open action hands the saved image to any app that can view PNGs; if none can,
            // the exception is logged.
            snackbar.setAction(R.string.action_open, view -> {
                Intent openPhotoIntent = new Intent(Intent.ACTION_VIEW);
                openPhotoIntent.setDataAndType(finalImageUri, "image/png");
                openPhotoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(openPhotoIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            snackbar.show();
        }
    }

    /**
     * Writes the receipt PNG into an app cache subfolder and offers it through a share chooser by
     * way of a FileProvider content URI.
     */
    private void shareReceiptImage() {
        try {
            Bitmap bitmap = renderViewToBitmap(findViewById(R.id.layout_print));

            File externalCacheDirectory = new File(getCacheDir(), "receipts");
            // Continues if the folder already exists or was just created; otherwise it reports
            // failure.
            if (externalCacheDirectory.exists() || externalCacheDirectory.mkdirs()) {
                // Naming by current milliseconds gives each share its own file, so repeated shares
                // do not overwrite one another.
                File exportImage = new File(externalCacheDirectory, System.currentTimeMillis() + ".png");
                FileOutputStream fileOutputStream = new FileOutputStream(exportImage);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();

                // The authority string has to match the FileProvider declared for this app, or
                // getUriForFile throws and the catch below reports failure.
                Uri uri = FileProvider.getUriForFile(EPayActivity.this, "mv.com.stelco.adha.fileprovider", exportImage);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/png");
                startActivity(Intent.createChooser(intent, "Share receipt via"));
                exportImage.deleteOnExit();
            } else {
                Log.e("Receipt", "Unable to save receipt to cache.");
                (Snackbar.make(findViewById(android.R.id.content), "Sharing receipt failed.", Snackbar.LENGTH_SHORT)).show();
            }
        } catch (Exception e) {
            (Snackbar.make(findViewById(android.R.id.content), "Sharing receipt failed.", Snackbar.LENGTH_SHORT)).show();
            e.printStackTrace();
        }
    }

    /**
     * Used below Android 10: writes the PNG to the public Pictures folder, then adds a MediaStore
     * row that points at the file path.
     */
    private void saveReceiptToStorage() {
        final ProgressDialog progressDialog = new ProgressDialog(this);

        try {
            progressDialog.setMessage("Saving Receipt...");
            progressDialog.show();

            // The folder name is the app name in upper case; if it cannot be created, the method
            // stops and the finally block still closes the dialog.
            File imagesDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name).toUpperCase());
            if (!imagesDirectory.exists() && !imagesDirectory.mkdirs()) {
                (Snackbar.make(findViewById(android.R.id.content), "Error saving receipt.", Snackbar.LENGTH_SHORT)).show();
                return;
            }

            // createNewFile returns false if the file already exists, which ends in the error
            // snackbar rather than overwriting it.
            File imageLocation = new File(imagesDirectory.getPath() + File.separator + System.currentTimeMillis() + ".png");
            Bitmap bitmap = renderViewToBitmap(findViewById(R.id.layout_print));
            boolean isCreated = imageLocation.createNewFile();

            if (isCreated) {
                // Compress to file
                FileOutputStream fileOutputStream = new FileOutputStream(imageLocation);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.TITLE, "Acme Receipt");
                values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "Acme Receipt");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                    // The bucket id is the hash of the lower-cased full path. These fields are set
                    // only on Q and later.
                    values.put(MediaStore.Images.ImageColumns.BUCKET_ID, imageLocation.toString().toLowerCase(Locale.US).hashCode());
                    values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, imageLocation.getName().toLowerCase(Locale.US));
                }

                // The "_data" column holds the file path, which is how this row is linked to the
                // file written above.
                values.put("_data", imageLocation.getAbsolutePath());

                ContentResolver contentResolver = getContentResolver();
                // insert may return null; the Open action then starts a view intent with no data.
                final Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                final Snackbar notification = Snackbar.make(findViewById(android.R.id.content), "Receipt saved.", Snackbar.LENGTH_SHORT);
                notification.setAction(R.string.action_open, view -> {
                    Intent openPhotoIntent = new Intent(Intent.ACTION_VIEW);
                    openPhotoIntent.setDataAndType(uri, "image/png");
                    openPhotoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(openPhotoIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                notification.show();
            } else {
                (Snackbar.make(findViewById(android.R.id.content), "Error saving receipt.", Snackbar.LENGTH_SHORT)).show();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            (Snackbar.make(findViewById(android.R.id.content), "Error saving receipt.", Snackbar.LENGTH_SHORT)).show();
        } catch (IOException e) {
            e.printStackTrace();
            (Snackbar.make(findViewById(android.R.id.content), "Error saving receipt.", Snackbar.LENGTH_SHORT)).show();
        } finally {
            progressDialog.cancel();
        }
    }

    /**
     * Tracks the payment pages: it names the activity after each page, records the request id,
     * closes the progress dialog, and catches the return to the epay site.
     */
    private class PaymentWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The activity title follows each page's title.
            setTitle(view.getTitle());

            // The page that starts the payment puts its request id in its title, so the title is
            // stored as the id.
            if (url.toLowerCase().contains("sendtobank")) {
                // we will save the request id
                saveRequestId(view.getTitle());
            } else if (url.toLowerCase().contains("bankofmaldives.com.mv") || url.toLowerCase().contains("mib.com.mv")) {
                // The dialog closes only when a page from one of the two bank hosts finishes
                // loading.
                progressDialog.cancel();
            }
        }

        /**
         * Only main-frame failures hide the WebView and show a snackbar that stays until
         * dismissed; failed sub-resources are ignored.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            // lets show an error if main frame has failed
            if (request.isForMainFrame()) {
                webView.setVisibility(View.INVISIBLE);
                progressDialog.cancel();
                (Snackbar.make(findViewById(android.R.id.content), R.string.error_connection, Snackbar.LENGTH_INDEFINITE)).show();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Any epay URL other than the sendtobank one counts as the return from the bank. The
            // receipt is shown and the status fetched, and returning false lets the WebView load
            // that page in the background.
            if (!request.getUrl().toString().toLowerCase().contains("sendtobank") && request.getUrl().toString().toLowerCase().contains("https://ebill.acme.example/epay")) {
                // back on the e-bill epay page, show the receipt
                webView.setVisibility(View.INVISIBLE);
                paymentMethodLayout.setVisibility(View.INVISIBLE);
                receiptScroll.setVisibility(View.VISIBLE);
                fetchPaymentStatus();
                return false;
            }

            // Every other URL, bank pages included, is loaded in this same WebView rather than
            // passed to an outside browser. Returning true keeps the WebView from loading it twice.
            view.loadUrl(request.getUrl().toString());
            return true;
        }


        /**
         * Older Android versions call this String overload instead of the request one, so it
         * repeats the same checks.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.toLowerCase().contains("sendtobank") && url.toLowerCase().contains("https://ebill.acme.example/epay")) {
                // back on the e-bill epay page, show the receipt
                webView.setVisibility(View.INVISIBLE);
                paymentMethodLayout.setVisibility(View.INVISIBLE);
                receiptScroll.setVisibility(View.VISIBLE);
                fetchPaymentStatus();
                return false;
            }

            // Loading the URL here and returning true keeps the navigation in this WebView without
            // loading it twice.
            view.loadUrl(url);
            return true;
        }
    }
}
