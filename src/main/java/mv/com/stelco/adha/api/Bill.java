/*
 * Holds one bill as Gson reads it from the bills endpoint, along with its payment and meter
 * readings. The getters only return the stored fields. Any key missing from the JSON leaves its
 * field null.
 */
package mv.com.stelco.adha.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Bill {
    @SerializedName("AccountNo")
    @Expose
    private Long accountNo;

    @SerializedName("BillNo")
    @Expose
    private Long billNo;

    @SerializedName("BillRef")
    @Expose
    private String billRef;

    /**
     * Dates are kept as raw strings. Gson's date pattern applies only to Date fields, so the text
     * comes through unchanged and callers must parse it.
     */
    @SerializedName("BillDate")
    @Expose
    private String billDate;

    @SerializedName("BillDueDate")
    @Expose
    private String billDueDate;

    @SerializedName("Days")
    @Expose
    private Integer days;

    /**
     * Amount and AmountPaid are boxed Doubles, so an unpaid or missing amount reads as null rather
     * than 0.0, and unboxing a null throws.
     */
    @SerializedName("Amount")
    @Expose
    private Double amount;

    @SerializedName("DatePaid")
    @Expose
    private String datePaid;

    @SerializedName("UsagekWh")
    @Expose
    private Double usageKwh;

    @SerializedName("AmountPaid")
    @Expose
    private Double amountPaid;

    @SerializedName("PaymentMethod")
    @Expose
    private String paymentMethod;

    /**
     * ReceiptNo is typed as a Double, unlike the Long bill and account numbers, so it must be
     * formatted before being shown as a number.
     */
    @SerializedName("ReceiptNo")
    @Expose
    private Double receiptNo;

    /**
     * Meter readings are strings as sent by the server, not numbers.
     */
    @SerializedName("PreviousReading")
    @Expose
    private String previousReading;

    @SerializedName("PreviousReadingDate")
    @Expose
    private String previousReadingDate;

    @SerializedName("CurrentReading")
    @Expose
    private String currentReading;

    @SerializedName("CurrentReadingDate")
    @Expose
    private String currentReadingDate;

    @SerializedName("NoticeDueDate")
    @Expose
    private String noticeDueDate;

    public Long getAccountNo() {
        return accountNo;
    }

    public Double getAmount() {
        return amount;
    }

    public Double getAmountPaid() {
        return amountPaid;
    }

    public String getBillDate() {
        return billDate;
    }

    public String getBillDueDate() {
        return billDueDate;
    }

    public Long getBillNo() {
        return billNo;
    }

    public String getBillRef() {
        return billRef;
    }

    public String getCurrentReading() {
        return currentReading;
    }

    public String getCurrentReadingDate() {
        return currentReadingDate;
    }

    public String getDatePaid() {
        return datePaid;
    }

    public Integer getDays() {
        return days;
    }

    public String getNoticeDueDate() {
        return noticeDueDate;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getPreviousReading() {
        return previousReading;
    }

    public String getPreviousReadingDate() {
        return previousReadingDate;
    }

    public Double getReceiptNo() {
        return receiptNo;
    }

    public Double getUsageKwh() {
        return usageKwh;
    }
}
