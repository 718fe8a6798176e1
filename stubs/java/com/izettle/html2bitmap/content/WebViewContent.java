// Stand-in for html2bitmap's page source (com.izettle.html2bitmap.content), written from
// WebBitmapTask: a URL.
package com.izettle.html2bitmap.content;

public class WebViewContent {
    public final String url;

    private WebViewContent(String url) {
        this.url = url;
    }

    public static WebViewContent url(String url) {
        return new WebViewContent(url);
    }
}
