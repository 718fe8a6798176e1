/*
 * Holds one payment record as Gson reads it. The numeric fields are primitive doubles, so a
 * missing key gives 0.0, not null. Callers cannot tell a missing receipt or bill number apart from
 * zero.
 */
package mv.com.stelco.adha.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Payment {

    /**
     * Typed as a double here, while Bill and AccountDetails use a Long for the same key.
     */
    @SerializedName("AccountNo")
    @Expose
    private double accountNo;

    @SerializedName("BillNo")
    @Expose
    private double billNo;

    @SerializedName("ReceiptNo")
    @Expose
    private double receiptNo;

    @SerializedName("Amount")
    @Expose
    private double amount;

    @SerializedName("MeterNo")
    @Expose
    private String meterNo;

    @SerializedName("Premises")
    @Expose
    private String premises;

    @SerializedName("PaymentDetails")
    @Expose
    private String paymentDetails;

    @SerializedName("PaymentStatus")
    @Expose
    private String paymentStatus;

    public double getAccountNo() {
        return accountNo;
    }

    public double getAmount() {
        return amount;
    }

    public double getBillNo() {
        return billNo;
    }

    public String getMeterNo() {
        return meterNo;
    }

    public String getPremises() {
        return premises;
    }

    public double getReceiptNo() {
        return receiptNo;
    }

    public String getPaymentDetails() {
        return paymentDetails;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }
}
