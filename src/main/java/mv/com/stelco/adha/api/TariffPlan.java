/*
 * Holds a named tariff and its bands, each with a band label and a rate kept as text. The rates
 * array is returned as stored and is null when the key is missing.
 */
package mv.com.stelco.adha.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TariffPlan {
    @SerializedName("Title")
    @Expose
    private String title;

    @SerializedName("Rates")
    @Expose
    private TariffRate[] rates;

    public TariffRate[] getRates() {
        return rates;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A non-static inner class, so each rate instance is tied to an enclosing TariffPlan.
     */
    public class TariffRate {
        @SerializedName("Band")
        @Expose
        private String band;

        @SerializedName("Rate")
        @Expose
        private String rate;

        public String getBand() {
            return band;
        }

        public String getRate() {
            return rate;
        }
    }
}
