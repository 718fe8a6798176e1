/*
 * Renders the web page at a URL into a bitmap off the main thread and hands the result to a
 * callback. The caller builds the task with a context, URL, width and callback and then executes
 * it; doInBackground drives Html2Bitmap, and onPostExecute delivers the bitmap.
 */
package mv.com.stelco.adha;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.izettle.html2bitmap.Html2Bitmap;
import com.izettle.html2bitmap.Html2BitmapConfigurator;
import com.izettle.html2bitmap.content.WebViewContent;

import java.lang.ref.WeakReference;

class WebBitmapTask extends AsyncTask<Void, Void, Bitmap> {
    /**
     * Both references are weak: the application context is kept, and if the callback has been
     * collected by the time rendering ends, the bitmap is dropped.
     */
    private final WeakReference<Context> contextRef;
    private final WeakReference<BitmapCallback> callbackRef;
    private final String url;
    private final int bitmapWidth;

    WebBitmapTask(Context context, String url, int bitmapWidth, BitmapCallback callback) {
        contextRef = new WeakReference<>(context.getApplicationContext());
        this.url = url;
        this.bitmapWidth = bitmapWidth;
        callbackRef = new WeakReference<>(callback);
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        Context context = contextRef.get();

        Html2BitmapConfigurator configurator = new Html2BitmapConfigurator() {
            @Override
            public void configureWebView(WebView webView) {
                // Sets the WebView text zoom to 90 percent, the same value given to the builder
                // below.
                webView.getSettings().setTextZoom(90);
            }
        };

        Html2Bitmap.Builder builder = new Html2Bitmap.Builder();

        builder.setContext(context);
        builder.setContent(WebViewContent.url(url));
        builder.setBitmapWidth(bitmapWidth);
        builder.setMeasureDelay(200);
        builder.setScreenshotDelay(200);
        builder.setStrictMode(true);
        builder.setTimeout(1000L);
        builder.setTextZoom(90);
        builder.setConfigurator(configurator);

        return builder.build().getBitmap();
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        BitmapCallback callback = callbackRef.get();

        if(callback != null) {
            // AsyncTask calls onPostExecute on the main thread, so the callback can update views
            // directly.
            callback.onBitmapLoaded(bitmap);
        }
    }

    interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }
}
