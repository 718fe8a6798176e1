package mv.com.stelco.adha.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a category grouping eBill accounts. toString returns the label, so string
 * conversion of a Category shows its label.
 */
public class Category {
    @SerializedName("Id")
    @Expose
    private String id;

    @SerializedName("Label")
    @Expose
    private String label;

    @SerializedName("Color")
    @Expose
    private Integer color;

    @SerializedName("EBillAccounts")
    @Expose
    private EBillAccount[] ebillAccounts;

    public Integer getColor() {
        return color;
    }

    public EBillAccount[] getEbillAccounts() {
        return ebillAccounts == null ? new EBillAccount[0] : ebillAccounts;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Sums TotalOutstanding over all accounts, e.g. 120.5 and 79.5 give 200.0, and an empty array
     * gives 0.0, as does a missing array. Every amount must be non-null.
     */
    public Double getTotalAmount() {
        double total = 0;

        for (EBillAccount account : getEbillAccounts())
            total += account.getTotalOutstanding();

        return total;
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
