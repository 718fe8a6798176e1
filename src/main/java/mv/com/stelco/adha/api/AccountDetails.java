/*
 * Holds one account's details as Gson reads them from a JSON response, with each field filled from
 * the key in its SerializedName. The getters only return what Gson stored. A key missing from the
 * response leaves its field null, so callers must check before using a value.
 */
package mv.com.stelco.adha.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccountDetails {
    /**
     * Kept as a boxed Long so that a missing AccountNo stays null instead of becoming 0; unboxing
     * a null value throws.
     */
    @SerializedName("AccountNo")
    @Expose
    private Long accountNo;

    @SerializedName("MeterNo")
    @Expose
    private String meterNo;

    @SerializedName("Premises")
    @Expose
    private String premises;

    @SerializedName("BillingAddress")
    @Expose
    private String billingAddress;

    @SerializedName("OwnerName")
    @Expose
    private String ownerName;

    @SerializedName("Consumer")
    @Expose
    private String consumer;

    @SerializedName("COName")
    @Expose
    private String coName;

    @SerializedName("CategoryName")
    @Expose
    private String categoryName;

    @SerializedName("Xfact")
    @Expose
    private String xfact;

    @SerializedName("Phase")
    @Expose
    private String phase;

    public Long getAccountNo() {
        return accountNo;
    }

    public String getBillingAddress() {
        return billingAddress;
    }

    public String getCoName() {
        return coName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getConsumer() {
        return consumer;
    }

    public String getMeterNo() {
        return meterNo;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getPhase() {
        return phase;
    }

    public String getPremises() {
        return premises;
    }

    public String getXfact() {
        return xfact;
    }
}
