/*
 * Holds one notice for an account, with its title, body and issue date kept as plain strings from
 * JSON.
 */
package mv.com.stelco.adha.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Notification {
    @SerializedName("DateIssued")
    @Expose
    private String dateIssued;

    @SerializedName("Title")
    @Expose
    private String title;

    @SerializedName("Body")
    @Expose
    private String body;

    public String getBody() {
        return body;
    }

    public String getDateIssued() {
        return dateIssued;
    }

    public String getTitle() {
        return title;
    }
}
