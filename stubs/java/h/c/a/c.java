// Stand-in for the page-to-bitmap renderer behind WebBitmapTask (h.c.a), written from its caller:
// a plain stand-in that loads the URL into a WebView set up by the caller's configurator, on the
// main looper, and draws it into a bitmap of the asked width and height. a() is meant to be called
// off the main thread, where it waits for the main looper.
package h.c.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class c {
    private final c_2 options;
    private WebView webView;
    private Bitmap bitmap;

    private c(c_2 options) {
        this.options = options;
    }

    /** Loads the page, waits until it has finished (at most the builder's wait) and draws it. */
    public Bitmap a() {
        final CountDownLatch finished = new CountDownLatch(1);
        onMain(new Runnable() {
            @Override
            public void run() {
                webView = new WebView(options.context);
                webView.getSettings().setJavaScriptEnabled(options.javaScript);
                if (options.scale > 0) {
                    webView.setInitialScale(options.scale);
                }
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        finished.countDown();
                    }
                });
                if (options.configurator != null) {
                    options.configurator.a(webView);
                }
                webView.measure(View.MeasureSpec.makeMeasureSpec(options.width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(options.height, View.MeasureSpec.EXACTLY));
                webView.layout(0, 0, options.width, options.height);
                webView.loadUrl(options.source.url);
            }
        });
        try {
            finished.await(options.waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                bitmap = Bitmap.createBitmap(options.width, options.height, Bitmap.Config.ARGB_8888);
                webView.draw(new Canvas(bitmap));
                webView.destroy();
            }
        });
        return bitmap;
    }

    private static void onMain(final Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The renderer's builder. */
    public static class c_2 {
        private Context context;
        private h.c.a.f.d source;
        private int scale;
        private int width;
        private int height;
        private boolean javaScript;
        private long waitMillis;
        private d configurator;

        /** The context the WebView is made with. */
        public c_2 e(Context context) {
            this.context = context;
            return this;
        }

        /** The page. */
        public c_2 d(h.c.a.f.d source) {
            this.source = source;
            return this;
        }

        /** The WebView's initial scale in percent (0: its default). */
        public c_2 b(int scale) {
            this.scale = scale;
            return this;
        }

        /** The bitmap's width in pixels. */
        public c_2 f(int width) {
            this.width = width;
            return this;
        }

        /** The bitmap's height in pixels. */
        public c_2 g(int height) {
            this.height = height;
            return this;
        }

        /** Whether the page may run JavaScript. */
        public c_2 h(boolean javaScript) {
            this.javaScript = javaScript;
            return this;
        }

        /** The longest wait in milliseconds for the page to finish loading. */
        public c_2 j(long waitMillis) {
            this.waitMillis = waitMillis;
            return this;
        }

        /** Accepted for the caller; the stand-in has no use for it. */
        public c_2 i(int value) {
            return this;
        }

        /** The configurator that sets up the WebView before the page loads. */
        public c_2 c(d configurator) {
            this.configurator = configurator;
            return this;
        }

        public c a() {
            return new c(this);
        }
    }
}
