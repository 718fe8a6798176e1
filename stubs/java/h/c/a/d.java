// Stand-in for the page-to-bitmap renderer behind WebBitmapTask (h.c.a), written from its caller:
// the configurator that sets up the WebView before the page loads.
package h.c.a;

import android.webkit.WebView;

public interface d {
    void a(WebView webView);
}
