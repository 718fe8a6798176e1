/*
 * Holds the latest Android version number and its effective date as text, read from the version
 * endpoint. A missing version key gives 0.
 */
package mv.com.stelco.adha.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VersionInfo {
    @SerializedName("LatestVersion")
    @Expose
    private int latestVersion;

    @SerializedName("EffectiveDate")
    @Expose
    private String effectiveDate;

    public String getEffectiveDate() {
        return effectiveDate;
    }

    public int getLatestVersion() {
        return latestVersion;
    }
}
