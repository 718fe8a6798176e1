package mv.com.stelco.adha;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.webkit.WebView;

import h.c.a.c;
import h.c.a.d;

import java.lang.ref.WeakReference;

/**
 * Builds a bitmap of the page at url off the main thread. It holds only weak references, so a
 * pending task keeps neither the caller's context nor its callback alive.
 */
class WebBitmapTask extends AsyncTask<Void, Void, Bitmap> {
    private final WeakReference<Context> contextRef;
    private final WeakReference<BitmapCallback> callbackRef;
    private final String url;
    private final int scale;

    WebBitmapTask(Context context, String url, int scale, BitmapCallback callback) {
        // Stores the application context, so the task never holds onto an Activity.
        contextRef = new WeakReference<>(context.getApplicationContext());
        this.url = url;
        this.scale = scale;
        callbackRef = new WeakReference<>(callback);
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        Context context = contextRef.get();

        d callback = new d() {
            @Override
            public void a(WebView webView) {
                // Renders page text at 90 percent of normal size in the WebView used for the
                // capture.
                webView.getSettings().setTextZoom(90);
            }
        };

        c.c_2 builder = new c.c_2();

        builder.e(context);
        builder.d(h.c.a.f.d.c(url));
        builder.b(scale);
        builder.f(200);
        builder.g(200);
        builder.h(true);
        builder.j(1000L);
        builder.i(90);
        builder.c(callback);

        Bitmap bitmap = builder.a().a();

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        BitmapCallback callback = callbackRef.get();

        // If the callback has been garbage collected, the bitmap is dropped.
        if(callback != null) {
            callback.onBitmapLoaded(bitmap);
        }
    }

    interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }
}
