/*
 * Holds one line of a bill or of a calculated bill: description, quantity, rate and amount. The
 * numbers are primitive doubles, so a missing key gives 0.0, not null.
 */
package mv.com.stelco.adha.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BillItem {

    @SerializedName("Description")
    @Expose
    private String description;

    @SerializedName("Quantity")
    @Expose
    private double quantity;

    @SerializedName("Rate")
    @Expose
    private double rate;

    @SerializedName("Amount")
    @Expose
    private double amount;

    public double getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getRate() {
        return rate;
    }
}
