/*
 * Stand-in for the part of Android's process start that Robolectric leaves out: the VM reports
 * itself as a device's does (so Retrofit hands callbacks to the main thread), and the content
 * providers that the manifest declares (Firebase's init provider, the FileProvider) are created
 * before the app's code runs.
 */
package stubs.host;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppHost {

    public static void start() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        Context app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers) {
            // Each call builds new instances of every declared provider, whereas Android creates
            // each provider once per process start.
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
    }
}
