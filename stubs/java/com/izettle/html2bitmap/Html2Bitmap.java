// Stand-in for html2bitmap (com.izettle.html2bitmap), the page-to-bitmap renderer behind
// WebBitmapTask, written from its caller: a plain stand-in that loads the URL into a WebView set up
// by the caller's configurator, on the main looper, lays it out at the bitmap's width and draws it
// into a bitmap of that width and the page's height. getBitmap() is meant to be called off the
// main thread, where it waits for the main looper.
package com.izettle.html2bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.izettle.html2bitmap.content.WebViewContent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Html2Bitmap {
    private final Builder options;
    private WebView webView;
    private Bitmap bitmap;

    private Html2Bitmap(Builder options) {
        this.options = options;
    }

    /**
     * Loads the page, waits until it has finished (at most the builder's timeout), lays it out
     * after the measure delay and draws it after the screenshot delay.
     */
    public Bitmap getBitmap() {
        final CountDownLatch finished = new CountDownLatch(1);
        onMain(new Runnable() {
            @Override
            public void run() {
                webView = new WebView(options.context);
                if (options.textZoom != null) {
                    webView.getSettings().setTextZoom(options.textZoom);
                }
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        finished.countDown();
                    }
                });
                if (options.configurator != null) {
                    options.configurator.configureWebView(webView);
                }
                webView.loadUrl(options.content.url);
            }
        });
        try {
            // After the timeout the page is laid out and drawn however far it has loaded;
            // html2bitmap gives up and returns null instead.
            finished.await(options.timeout, TimeUnit.MILLISECONDS);
            Thread.sleep(options.measureDelay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                webView.measure(View.MeasureSpec.makeMeasureSpec(options.bitmapWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                webView.layout(0, 0, options.bitmapWidth, webView.getMeasuredHeight());
            }
        });
        try {
            Thread.sleep(options.screenshotDelay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                bitmap = Bitmap.createBitmap(options.bitmapWidth, Math.max(1, webView.getHeight()), Bitmap.Config.ARGB_8888);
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

    public static class Builder {
        private Context context;
        private WebViewContent content;
        private int bitmapWidth;
        private int measureDelay;
        private int screenshotDelay;
        /**
         * Unset fields stay 0, so with no setTimeout the page load is not waited for;
         * html2bitmap's builder starts with a nonzero timeout, delays and width.
         */
        private long timeout;
        private Integer textZoom;
        private Html2BitmapConfigurator configurator;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setContent(WebViewContent content) {
            this.content = content;
            return this;
        }

        public Builder setBitmapWidth(int bitmapWidth) {
            this.bitmapWidth = bitmapWidth;
            return this;
        }

        /** Milliseconds to wait after the page has loaded before it is laid out. */
        public Builder setMeasureDelay(int measureDelay) {
            this.measureDelay = measureDelay;
            return this;
        }

        /** Milliseconds to wait after the layout before the page is drawn. */
        public Builder setScreenshotDelay(int screenshotDelay) {
            this.screenshotDelay = screenshotDelay;
            return this;
        }

        /** Accepted for the caller; the stand-in has no use for it. */
        public Builder setStrictMode(boolean strictMode) {
            return this;
        }

        /** The longest wait in milliseconds for the page to finish loading. */
        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setTextZoom(Integer textZoom) {
            this.textZoom = textZoom;
            return this;
        }

        public Builder setConfigurator(Html2BitmapConfigurator configurator) {
            this.configurator = configurator;
            return this;
        }

        public Html2Bitmap build() {
            return new Html2Bitmap(this);
        }
    }
}
