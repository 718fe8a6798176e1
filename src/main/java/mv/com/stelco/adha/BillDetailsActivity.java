/*
 * Shows one bill's total, a pay or receipt button and the bill's line items. The bill either comes
 * from AppState or is found by fetching the account's bills and matching the bill number. A bill
 * found that way is written to AppState so that EPayActivity can read it. Once a bill is known,
 * showBill makes a second request for its line items. A failure at either step shows a generic
 * snackbar and leaves the screen as it was.
 */
package mv.com.stelco.adha;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import mv.com.stelco.adha.api.ApiClient;
import mv.com.stelco.adha.api.Bill;
import mv.com.stelco.adha.api.BillItem;
import mv.com.stelco.adha.tariff.BillDetailAdapter;
import mv.com.stelco.adha.tariff.DividerItemDecoration;

/**
 * Shows the bill selected in AppState with its lines. Started with Double "accountNo" and "billNo"
 * extras (a launch or a push message), it fetches that account's bills and selects the bill
 * first. Passes EPayActivity's RESULT_OK back, so the bills list reloads.
 */
public class BillDetailsActivity extends AppCompatActivity {

    /**
     * Request code for EPayActivity, matched in onActivityResult.
     */
    private static final int PAY_REQUEST = 301;

    private TextView totalText;
    private RecyclerView detailList;
    private Button payButton;

    private void showError() {
        Snackbar.make(findViewById(android.R.id.content), R.string.error_generic, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Walks the account's bills in server order, and the first one with a matching number wins. A
     * non-200 answer, an empty body or no match all end in the same error, and the pay button then
     * stays disabled because showBill never runs.
     */
    private void loadBill(long accountNo, long billNo) {
        ApiClient.getInstance(this).getAuthenticatedApi().getBills(accountNo).enqueue(new Callback<Bill[]>() {
            @Override
            public void onResponse(Call<Bill[]> call, Response<Bill[]> response) {
                if (response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                    for (Bill bill : response.body()) {
                        if (bill.getBillNo() == billNo) {
                            AppState.setSelectedBill(bill);
                            showBill(bill);
                            return;
                        }
                    }
                }
                showError();
            }

            @Override
            public void onFailure(Call<Bill[]> call, Throwable t) {
                showError();
            }
        });
    }

    private void showBill(Bill bill) {
        // The title is the bill number after "#". For example, bill 42 gives "#42".
        setTitle("#" + bill.getBillNo());
        // The pattern adds grouping and exactly two decimals. For example, 4527.5 shows as "MVR
        // 4,527.50" in a locale that groups with commas.
        totalText.setText(new DecimalFormat("MVR #,##0.00").format(bill.getAmount()));
        // A bill with no paid date offers payment, and a paid one offers its receipt.
        payButton.setText(bill.getDatePaid() == null ? R.string.action_pay : R.string.action_view_receipt);
        // The button is enabled only here, so it can't start EPayActivity before a bill has been
        // shown.
        payButton.setEnabled(true);
        ApiClient.getInstance(this).getAuthenticatedApi().getBillDetails(bill.getAccountNo(), bill.getBillNo()).enqueue(new Callback<BillItem[]>() {
            @Override
            public void onResponse(Call<BillItem[]> call, Response<BillItem[]> response) {
                if (response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                    // Each answer builds a new adapter. The layout manager and divider set in
                    // onCreate stay.
                    detailList.setAdapter(new BillDetailAdapter(BillDetailsActivity.this, Arrays.asList(response.body())));
                } else {
                    showError();
                }
            }

            @Override
            public void onFailure(Call<BillItem[]> call, Throwable t) {
                showError();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled payment leaves this screen's result unchanged.
        if (requestCode == PAY_REQUEST && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        totalText = findViewById(R.id.text_bill_total);
        detailList = findViewById(R.id.list_bill_details);
        detailList.setLayoutManager(new LinearLayoutManager(this));
        detailList.addItemDecoration(new DividerItemDecoration(this));
        payButton = findViewById(R.id.button_pay);
        // EPayActivity reads the bill from AppState; it shows the receipt of a paid one.
        payButton.setEnabled(false);
        payButton.setOnClickListener(v -> startActivityForResult(new Intent(this, EPayActivity.class), PAY_REQUEST));

        if (getIntent().hasExtra("accountNo")) {
            // Both extras are read as doubles and cut to long. For example, 100001.0 gives 100001,
            // and a missing billNo reads as -1.
            loadBill((long) getIntent().getDoubleExtra("accountNo", -1), (long) getIntent().getDoubleExtra("billNo", -1));
        } else if (AppState.getSelectedBill() != null) {
            showBill(AppState.getSelectedBill());
        }
    }
}
