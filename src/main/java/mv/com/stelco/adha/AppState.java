/*
 * Holds state shared between screens in static fields: the category list, the selected e-bill
 * account, its bills and the selected bill. One screen sets each value and a later screen reads
 * it, so a setter must run before the matching getter is relied on. Two display helpers turn blank
 * text into a dash and grey out a drawable.
 */
package mv.com.stelco.adha;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

import java.util.List;

import mv.com.stelco.adha.api.Bill;
import mv.com.stelco.adha.api.Category;
import mv.com.stelco.adha.api.EBillAccount;

public class AppState {
    private static List<Category> accounts;
    private static EBillAccount selectedAccount;
    private static List<Bill> bills;
    private static Bill selectedBill;

    /**
     * Returns "-" for null or whitespace-only input, so "  " gives "-", while " 42 " is returned
     * as is, untrimmed.
     */
    public static String valueOrDash(String value) {
        if(value == null)
            return "-";

        if(value.trim().length() == 0)
            return "-";

        return value;
    }

    public static List<Category> getAccounts() {
        return accounts;
    }

    public static EBillAccount getSelectedAccount() {
        return selectedAccount;
    }

    public static List<Bill> getBills() {
        return bills;
    }

    public static Bill getSelectedBill() {
        return selectedBill;
    }

    public static void setAccounts(List<Category> accounts) {
        AppState.accounts = accounts;
    }

    public static void setSelectedAccount(EBillAccount selectedAccount) {
        AppState.selectedAccount = selectedAccount;
    }

    public static void setBills(List<Bill> bills) {
        AppState.bills = bills;
    }

    public static void setSelectedBill(Bill selectedBill) {
        AppState.selectedBill = selectedBill;
    }

    public static Drawable toGrayscale(Drawable drawable) {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 removes all colour; the filter is set on the passed drawable itself, and
        // that same drawable is returned.
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        drawable.setColorFilter(filter);
        return drawable;
    }
}
