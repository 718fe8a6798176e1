// Stand-in for html2bitmap's configurator (com.izettle.html2bitmap), written from WebBitmapTask:
// it sets up the WebView before the page loads.
package com.izettle.html2bitmap;

import android.webkit.WebView;

public class Html2BitmapConfigurator {
    public void configureWebView(WebView webView) {
    }
}
