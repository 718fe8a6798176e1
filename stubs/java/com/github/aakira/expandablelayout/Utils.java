// Stand-in for the expandable layout library's interpolator factory (com.github.aakira.expandablelayout),
// written from the app's callers.
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class Utils {
    public static final int LINEAR_INTERPOLATOR = 8;

    /** The interpolator of the given type: linear, or any other accelerate-decelerate. */
    public static TimeInterpolator createInterpolator(int type) {
        // The library builds a distinct interpolator for each type; here every type but linear
        // shares one.
        return type == LINEAR_INTERPOLATOR ? new LinearInterpolator() : new AccelerateDecelerateInterpolator();
    }
}
