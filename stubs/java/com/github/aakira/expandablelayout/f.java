// Stand-in for the expandable layout library's interpolator factory (com.github.aakira.expandablelayout),
// written from the app's callers.
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class f {
    /** The interpolator of the given type: 8 linear, any other accelerate-decelerate. */
    public static TimeInterpolator a(int type) {
        return type == 8 ? new LinearInterpolator() : new AccelerateDecelerateInterpolator();
    }
}
