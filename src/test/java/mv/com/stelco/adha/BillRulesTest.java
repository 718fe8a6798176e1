/*
 * Checks display rules on adapters and single activities, with no main screen. BillAdapter status
 * lines are tested for due, notice and paid dates set relative to today, and its day counts across
 * a daylight saving change. BillDetailAdapter formats each kind of bill line, ImagePickerActivity
 * checks the meter reading, and EPayActivity formats receipt numbers and amounts. Bills and items
 * are built from JSON through Gson, so each test decides exactly which fields are present.
 */
package mv.com.stelco.adha;

import android.content.Intent;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import mv.com.stelco.adha.api.Bill;
import mv.com.stelco.adha.api.BillItem;
import mv.com.stelco.adha.api.EBillAccount;
import mv.com.stelco.adha.tariff.BillAdapter;
import mv.com.stelco.adha.tariff.BillDetailAdapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules under jobs 9, 14, 15 and 17: status lines, line formats, the reading check, receipt numbers. */
public class BillRulesTest extends BillsTestBase {
    private static final Gson GSON = new Gson();

    private static String day(LocalDate date) {
        return date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    /**
     * Number, days, amount and usage are fixed; a null notice or paid date leaves that field out
     * of the JSON, so the bill has no value there rather than an empty one.
     */
    private static Bill bill(String billDate, String due, String notice, String paid) {
        return GSON.fromJson("{'BillNo': 1, 'BillDate': '" + billDate + "', 'BillDueDate': '" + due + "', 'Days': 30, 'Amount': 10.0, "
                + "'UsagekWh': 5.0" + (notice == null ? "" : ", 'NoticeDueDate': '" + notice + "'")
                + (paid == null ? "" : ", 'DatePaid': '" + paid + "'") + "}", Bill.class);
    }

    /** A list in the app's theme showing the adapter's rows. */
    private RecyclerView list(RecyclerView.Adapter<?> adapter) {
        // The theme wrapper lets row layouts that use theme attributes inflate; the list is never
        // measured, since rows() binds holders itself.
        RecyclerView list = new RecyclerView(new ContextThemeWrapper(app(), R.style.AppTheme));
        list.setLayoutManager(new LinearLayoutManager(app()));
        list.setAdapter(adapter);
        return list;
    }

    private List<String> dueLines(Bill... bills) {
        return texts(rows(list(new BillAdapter(app(), Arrays.asList(bills), bill -> { })), R.id.text_bill_due));
    }

    @Test
    public void billLinesCountDaysAndNotices() {
        // Every date is an offset from today, so the expected lines hold on whichever day the test
        // runs.
        LocalDate today = LocalDate.now();
        String date = day(today.minusDays(20));
        // In order: due in 3 days; due today; a passed notice date does not change a bill not yet
        // due; past due with a passed notice reads as expired; an unparseable due date and paid
        // date are shown as given.
        assertEquals(Arrays.asList("Due in 3 day(s)", "Due today", "Due in 3 day(s)", "Red notice expired", "Due on soon", "Paid on later"),
                dueLines(bill(date, day(today.plusDays(3)), null, null), bill(date, day(today), null, null),
                        bill(date, day(today.plusDays(3)), day(today.minusDays(1)), null),
                        bill(date, day(today.minusDays(2)), day(today.minusDays(1)), null),
                        bill(date, "soon", null, null), bill(date, day(today), null, "later")));

        RecyclerView list = list(new BillAdapter(app(), Arrays.asList(bill("June", day(today), null, null)), bill -> { }));
        assertEquals("June", rows(list, R.id.text_bill_date).get(0).getText().toString());
    }

    /** Whole calendar days also across a daylight saving change (a 23 or 25 hour day). */
    @Test
    public void dayCountsHoldAcrossDaylightSavingChanges() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // The default zone is set as well as the ZoneId the test counts in, so the screen and
            // the expectations start from the same today.
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
            ZoneRules rules = ZoneId.of("Europe/London").getRules();
            LocalDate today = LocalDate.now(ZoneId.of("Europe/London"));
            // after lies one day past the next clock change and before one day ahead of the
            // previous one, so both spans hold such a day; with the next change 10 days off, after
            // is 11 days ahead and the line reads Due in 11 day(s).
            LocalDate after = rules.nextTransition(Instant.now()).getDateTimeAfter().toLocalDate().plusDays(1);
            LocalDate before = rules.previousTransition(Instant.now()).getDateTimeBefore().toLocalDate().minusDays(1);
            // The third bill is overdue but has a notice date still ahead, so its line counts to
            // the notice instead of showing the overdue days.
            assertEquals(Arrays.asList("Due in " + ChronoUnit.DAYS.between(today, after) + " day(s)",
                    "Overdue by " + ChronoUnit.DAYS.between(before, today) + " day(s)",
                    "Red notice expires in " + ChronoUnit.DAYS.between(today, after) + " day(s)"),
                    dueLines(bill(day(today), day(after), null, null), bill(day(before), day(before), null, null),
                            bill(day(before), day(before), day(after), null)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void billDetailLinesAreFormattedByKind() {
        // One line of each kind the adapter tells apart by description; the fine's description is
        // in capitals and is still treated as a fine.
        List<BillItem> items = Arrays.asList(GSON.fromJson("[{'Description': 'Units For 30 Days', 'Quantity': 1234.5, 'Rate': 1.6, 'Amount': 1975.2},"
                + "{'Description': 'Fuel surcharge', 'Quantity': 190, 'Rate': 0.1, 'Amount': 19},"
                + "{'Description': 'Credit from last bill', 'Quantity': 1, 'Rate': 5, 'Amount': 5},"
                + "{'Description': 'Late payment FINE', 'Quantity': 2400, 'Rate': 0.05, 'Amount': 120},"
                + "{'Description': 'Meter rent', 'Quantity': 1, 'Rate': 25, 'Amount': 25}]", BillItem[].class));
        RecyclerView list = list(new BillDetailAdapter(app(), items));
        // Usage lines show kWh with two decimals, fines a grouped whole number, other lines the
        // plain quantity; fuel and credit lines show none.
        assertEquals(Arrays.asList("1,234.50 kWh", "", "", "2,400", "1"), texts(rows(list, R.id.text_bill_detail_quantity)));
        // A fine's rate 0.05 shows as 5.00%, and only the usage line's rate carries MVR.
        assertEquals(Arrays.asList("MVR 1.60", "", "", "5.00%", "25.00"), texts(rows(list, R.id.text_bill_detail_rate)));
        assertEquals(Arrays.asList("MVR 1,975.20", "MVR 19.00", "MVR 5.00", "MVR 120.00", "MVR 25.00"),
                texts(rows(list, R.id.text_bill_detail_amount)));

        // A row reused for a fuel line shows nothing of the usage line it held.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        ((BillDetailAdapter) list.getAdapter()).onBindViewHolder((BillDetailAdapter.BillDetailViewHolder) holder, 0);
        ((BillDetailAdapter) list.getAdapter()).onBindViewHolder((BillDetailAdapter.BillDetailViewHolder) holder, 1);
        // Binding position 1 into a holder that held position 0 must clear the quantity, or a
        // recycled row would keep 1,234.50 kWh.
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.text_bill_detail_quantity)).getText().toString());
    }

    @Test
    public void meterReadingIsCheckedBeforeThePhoto() {
        AppState.setSelectedAccount(GSON.fromJson("{'Id': 'a1', 'AccountNo': 100001, 'MeterNo': 'M10001'}", EBillAccount.class));
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class,
                new Intent(app(), ImagePickerActivity.class).putExtra("option", 1)).setup().get();
        List<String> messages = new ArrayList<>();
        // -1, blank and abc fail the reading check; 0 and 12.5 pass it and stop at the missing
        // photo, which shows the reading is checked first.
        for (String reading : new String[]{"-1", "", "abc", "0", "12.5"}) {
            ((EditText) picker.findViewById(R.id.edit_reading)).setText(reading);
            picker.findViewById(R.id.button_submit).performClick();
            String shown = null;
            // Polls at most 30 times 100 ms of looper time; with no snackbar, null is recorded and
            // the list comparison fails.
            for (int i = 0; i < 30 && (shown = snackbar(picker)) == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            messages.add(shown);
            // The short snackbar times out and leaves before the next try.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        assertEquals(Arrays.asList("Invalid Meter Reading.", "Invalid Meter Reading.", "Invalid Meter Reading.",
                "Please select image.", "Please select image."), messages);
    }

    @Test
    public void receiptNumbersAreWholeAndAmountsGrouped() {
        AppState.setSelectedAccount(GSON.fromJson("{'AccountNo': 1234567, 'MeterNo': 'M1', 'Premises': 'Villa'}", EBillAccount.class));
        // ReceiptNo arrives as a double in exponent form and must show as the whole 12345678;
        // Amount 1234567.891 rounds to two places with grouping.
        AppState.setSelectedBill(GSON.fromJson("{'AccountNo': 1234567, 'BillNo': 98765, 'ReceiptNo': 1.2345678E7, 'Amount': 1234567.891,"
                + "'AmountPaid': 1234.5, 'DatePaid': '2025-12-31', 'PaymentMethod': 'Card'}", Bill.class));
        EPayActivity epay = Robolectric.buildActivity(EPayActivity.class).setup().get();
        List<String> shown = new ArrayList<>();
        for (int id : new int[]{R.id.text_account, R.id.text_bill, R.id.text_receipt, R.id.text_amount, R.id.text_amount_paid, R.id.text_date}) {
            shown.add(((TextView) epay.findViewById(id)).getText().toString());
        }
        // Account and bill numbers show whole and ungrouped, unlike the amounts, and this DatePaid
        // value shows as N/A.
        assertEquals(Arrays.asList("1234567", "98765", "12345678", "MVR 1,234,567.89", "MVR 1,234.50", "N/A"), shown);
    }
}
