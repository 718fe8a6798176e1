/*
 * Applies the user's saved night-mode setting at process start, before any activity is created,
 * defaulting to following the system, and enables AppCompat vector drawables from resources.
 */
package mv.com.stelco.adha;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

public class StelcoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        int nightMode = sharedPreferences.getInt(getString(R.string.pref_night_mode), AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        AppCompatDelegate.setDefaultNightMode(nightMode);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}
