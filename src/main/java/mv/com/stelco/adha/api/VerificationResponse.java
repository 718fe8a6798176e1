/*
 * Holds the id of a sent verification code and the earliest time another may be requested.
 */
package mv.com.stelco.adha.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class VerificationResponse {
    @SerializedName("Id")
    @Expose
    private String id;

    /**
     * Parsed as a Date with ApiClient's Gson pattern "yyyy-MM-dd'T'HH:mm:ssZ"; text in any other
     * format fails to parse.
     */
    @SerializedName("NextRequestTime")
    @Expose
    private Date nextRequestTime;

    public String getId() {
        return id;
    }

    public Date getNextRequestTime() {
        return nextRequestTime;
    }
}
