// Stand-in for the page-to-bitmap renderer behind WebBitmapTask (h.c.a.f), written from its caller:
// the page source, a URL.
package h.c.a.f;

public class d {
    public final String url;

    private d(String url) {
        this.url = url;
    }

    public static d c(String url) {
        return new d(url);
    }
}
