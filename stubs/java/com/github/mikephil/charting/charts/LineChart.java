// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), written from the
// app's callers (UsageFragment): a plain stand-in that keeps what it is given and draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends BarLineChartBase<ChartData<ILineDataSet>> {
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
