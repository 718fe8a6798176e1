// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), written from the
// app's callers (UsageFragment): a plain stand-in that keeps what it is given and draws nothing.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }

    /**
     * Only LEFT; MPAndroidChart also has RIGHT.
     */
    public enum AxisDependency {
        LEFT
    }

    public void setPosition(YAxisLabelPosition position) {
    }

    public void setSpaceTop(float percent) {
    }
}
