/*
 * Holds one eBill account as it appears in account responses and inside a Category. Label and
 * favorite can be changed locally through setters. Changing them here does not send anything to
 * the server.
 */
package mv.com.stelco.adha.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EBillAccount {
    @SerializedName("AccountNo")
    @Expose
    private Long accountNo;

    @SerializedName("Id")
    @Expose
    private String id;

    @SerializedName("Label")
    @Expose
    private String label;

    @SerializedName("PremisesRoad")
    @Expose
    private String premisesRoad;

    @SerializedName("Premises")
    @Expose
    private String premises;

    @SerializedName("MeterNo")
    @Expose
    private String meterNo;

    /**
     * A boxed Double that stays null when the key is missing. Category's total unboxes it for each
     * account, so a null amount there would throw.
     */
    @SerializedName("TotalOutstanding")
    @Expose
    private Double totalOutstanding;

    @SerializedName("CategoryId")
    @Expose
    private String categoryId;

    /**
     * A primitive, so a missing key reads as false.
     */
    @SerializedName("Favorite")
    @Expose
    private boolean favorite;

    public boolean isFavorite() {
        return favorite;
    }

    public Long getAccountNo() {
        return accountNo;
    }

    public String getCategoryId() {
        return categoryId;
    }

    /**
     * Returns the premises unchanged; the summary and getPremises give the same value.
     */
    public String getPremisesSummary() {
        return getPremises();
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getMeterNo() {
        return meterNo;
    }

    public String getPremises() {
        return premises;
    }

    public String getPremisesRoad() {
        return premisesRoad;
    }

    /**
     * Returns the road unchanged, the same as getPremisesRoad.
     */
    public String getPremisesRoadSummary() {
        return getPremisesRoad();
    }

    public Double getTotalOutstanding() {
        return totalOutstanding;
    }

    /**
     * Changes only this object; the server keeps its own favorite flag until it is told otherwise.
     */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    // Does nothing; the value is not stored.
    public void setLegacyId(String legacyId) {
    }
}
