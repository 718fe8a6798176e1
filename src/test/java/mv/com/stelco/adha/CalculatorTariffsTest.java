/*
 * Runs the bill calculator and tariff rate tabs of MainActivity against the stub server.
 * calculator() signs in, starts the main screen and opens the calculator tab, and calculate()
 * fills the five inputs in a fixed order and presses Calculate. Results arrive after a request, so
 * each test waits for a message or for the total to show. It then runs frames so the result rows
 * are laid out before it reads them by position.
 */
package mv.com.stelco.adha;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 18 and 19: the bill calculator and the tariff rates, with the input checks and formats. */
@Config(qualifiers = "w360dp-h2000dp") // tall enough for every line and plan to be laid out
public class CalculatorTariffsTest extends AppTestBase {

    View calculator() {
        signIn();
        MainActivity main = startMain();
        tab(main, R.id.nav_bill_calculator);
        return shown(main).getView();
    }

    /** Fills the calculator's fields and presses Calculate. */
    static void calculate(View calc, String... values) {
        ((AutoCompleteTextView) calc.findViewById(R.id.text_location)).setText(values[0], false);
        ((AutoCompleteTextView) calc.findViewById(R.id.text_category)).setText(values[1], false);
        ((TextView) calc.findViewById(R.id.edit_previous_reading)).setText(values[2]);
        ((TextView) calc.findViewById(R.id.edit_current_reading)).setText(values[3]);
        ((TextView) calc.findViewById(R.id.edit_days)).setText(values[4]);
        // The two dropdowns are set with setText(text, false), so no filtering or dropdown runs;
        // values go in the order location, category, previous reading, current reading, days.
        calc.findViewById(R.id.button_calculate).performClick();
    }

    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition finds only rows already laid out, so tests run frames
        // before calling this.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void calculatorChecksReadingsAndListsTheServersLinesAndTotal() {
        View calc = calculator();
        View total = calc.findViewById(R.id.layout_bill_total);
        // Equal readings, meaning no usage, are refused with a message, and the total stays
        // hidden.
        calculate(calc, "Malé", "Domestic", "1350", "1350", "30");
        waitFor(() -> shows(calc.getRootView(), "Please enter valid values."));
        assertEquals(View.INVISIBLE, total.getVisibility());

        // 1000 to 1800 is 800 kWh over 30 days; above the 200 kWh band that leaves 600 kWh at MVR
        // 2.20, or 1,320.00, and the three lines total 1,665.00.
        calculate(calc, "Malé", "Domestic", "1000", "1800", "30");
        waitFor(() -> total.getVisibility() == View.VISIBLE);
        frames(100);
        RecyclerView lines = calc.findViewById(R.id.rv_bill_calculator);
        assertEquals(3, lines.getAdapter().getItemCount());
        View last = row(lines, 2);
        assertEquals("Above 200 kWh for 30 days", text(last, R.id.text_bill_detail_title));
        assertEquals("600.00 kWh", text(last, R.id.text_bill_detail_quantity));
        assertEquals("MVR 2.20", text(last, R.id.text_bill_detail_rate));
        assertEquals("MVR 1,320.00", text(last, R.id.text_bill_detail_amount));
        assertEquals("MVR 1,665.00", text(calc, R.id.text_bill_total));
    }

    @Test
    public void calculatorInputChecks() {
        View calc = calculator();
        View total = calc.findViewById(R.id.layout_bill_total);
        // Refused in turn: a blank previous reading, a negative one, a previous reading above the
        // current one, zero days and a decimal reading.
        String[][] refused = {
                {"Malé", "Domestic", "", "1800", "30"},
                {"Malé", "Domestic", "-5", "1800", "30"},
                {"Malé", "Domestic", "1800", "1000", "30"},
                {"Malé", "Domestic", "1000", "1800", "0"},
                {"Malé", "Domestic", "1000", "1800.5", "30"}};
        for (String[] values : refused) {
            calculate(calc, values);
            waitFor(() -> shows(calc.getRootView(), "Please enter valid values."));
            assertEquals(View.INVISIBLE, total.getVisibility());
            frames(3000); // the message goes before the next case
            assertFalse(shows(calc.getRootView(), "Please enter valid values."));
        }
        // no location picked: the server refuses the request
        calculate(calc, "", "Domestic", "1000", "1800", "30");
        // A blank location reaches the server, and its refusal shows the generic message.
        waitFor(() -> shows(calc.getRootView(), "Something went wrong. Please try again."));
        assertEquals(View.INVISIBLE, total.getVisibility());
        // each option is sent as its place in the list: Islands, Government
        calculate(calc, "Islands", "Government", "0", "1000", "30");
        waitFor(() -> total.getVisibility() == View.VISIBLE);
        // Islands and Government, 1000 kWh over 30 days, total MVR 3,000.00 on the stub.
        assertEquals("MVR 3,000.00", text(calc, R.id.text_bill_total));
        // a new calculator's refusal arrives after the user has left it
        MainActivity main = mainController.get();
        tab(main, R.id.nav_tarrif_rates);
        tab(main, R.id.nav_bill_calculator);
        // Sends the request and then leaves the tab at once, so the response comes back to a
        // fragment no longer shown.
        calculate(shown(main).getView(), "", "Domestic", "1000", "1800", "30");
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_tarrif_rates);
        main.getSupportFragmentManager().executePendingTransactions();
        // The latest dialog must still end up closed when that late response arrives.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void moneyAndEnergyFormats() {
        View calc = calculator();
        // The expected figures fit two lower bands of 103.33 kWh each, 100 kWh per 30 days
        // stretched to 31 (100 × 31 / 30), and 103.33 at 1.50 is MVR 155.00; the rest, 1,000,000 −
        // 206.66 = 999,793.34 kWh, falls in the top band.
        calculate(calc, "Islands", "Domestic", "0", "1000000", "31");
        View total = calc.findViewById(R.id.layout_bill_total);
        waitFor(() -> total.getVisibility() == View.VISIBLE);
        frames(100);
        RecyclerView lines = calc.findViewById(R.id.rv_bill_calculator);
        assertEquals("103.33 kWh", text(row(lines, 0), R.id.text_bill_detail_quantity));
        assertEquals("MVR 155.00", text(row(lines, 0), R.id.text_bill_detail_amount));
        assertEquals("999,793.34 kWh", text(row(lines, 2), R.id.text_bill_detail_quantity));
        assertEquals("MVR 2,049,576.35", text(row(lines, 2), R.id.text_bill_detail_amount));
        // Seven-figure totals keep their thousands groups and two decimals.
        assertEquals("MVR 2,049,907.01", text(calc, R.id.text_bill_total));
    }

    @Test
    public void tariffPlansWithBandsOneOpenAtATime() {
        signIn();
        MainActivity main = startMain();
        tab(main, R.id.nav_tarrif_rates);
        RecyclerView plans = main.findViewById(R.id.list_tariffs);
        // The stub serves six plans, and the adapter is set once they load.
        waitFor(() -> plans.getAdapter() != null && plans.getAdapter().getItemCount() == 6);
        frames(100);
        assertEquals("Malé - Domestic", text(row(plans, 0), R.id.text_tarrif_title));
        RecyclerView bands = row(plans, 0).findViewById(R.id.list_bands);
        assertEquals(3, bands.getAdapter().getItemCount());
        assertEquals("101 - 200 kWh", text(row(bands, 1), R.id.text_band));
        assertEquals("MVR 1.85", text(row(bands, 1), R.id.text_rate));
        // Only the first plan is open at the start.
        assertTrue(open(plans, 0) && !open(plans, 1) && !open(plans, 2));

        // Tapping another plan's title opens it and closes the open one, so one plan is open at a
        // time.
        row(plans, 2).findViewById(R.id.text_tarrif_title).performClick();
        assertTrue(!open(plans, 0) && !open(plans, 1) && open(plans, 2));
        // The button of the plan already open leaves it open rather than closing it.
        row(plans, 2).findViewById(R.id.layout_button).performClick();
        assertTrue(open(plans, 2));
        // Another plan's button opens that plan and closes the rest.
        row(plans, 1).findViewById(R.id.layout_button).performClick();
        assertTrue(!open(plans, 0) && open(plans, 1) && !open(plans, 2));
    }

    static boolean open(RecyclerView plans, int position) {
        return row(plans, position).findViewById(R.id.expandableLayout).getVisibility() == View.VISIBLE;
    }
}
