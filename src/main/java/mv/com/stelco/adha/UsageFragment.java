/*
 * Plots the bill history as a line chart of energy use in kWh and billed amount in MVR, reading
 * the bill list in reverse order, with legend views that toggle each series. After inflation,
 * configureChart sets up the axes, the marker view and a tap listener. plotData then rebuilds the
 * chart from AppState.getBills(), and it runs again on each legend tap and when onTariffsLoaded
 * delivers bills. The shared flags usageEnabled and costEnabled decide which datasets exist and at
 * which index, and both the tap listener and the highlight restore depend on that mapping. The
 * host must implement OnFragmentInteractionListener; connectivity updates are only registered with
 * a ConnectivityActivity.
 */
package mv.com.stelco.adha;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import mv.com.stelco.adha.api.Bill;

public class UsageFragment extends Fragment implements TariffsCallback, ConnectivityActivity.ConnectivityListener
{
    private TextView                          noInternetText, usageText, costText;
    private View                              usageView, costView;
    private LineChart                         lineChart;
    /**
     * Which series are drawn. The legend handlers keep at least one of them true. When both are
     * true, usage is dataset 0 and cost is dataset 1; otherwise the single enabled series is
     * dataset 0.
     */
    private Boolean                           usageEnabled = true, costEnabled = true;

    // Creates the fragment with an empty arguments bundle
    public static UsageFragment newInstance()
    {
        UsageFragment frag = new UsageFragment();
        Bundle b = new Bundle();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Check if there is no internet and set the message visibility
        if (getActivity() != null && getActivity() instanceof ConnectivityActivity)
        {
           // Only shows the notice; onConnected is what hides it.
           if (((ConnectivityActivity) getActivity()).isDisconnected())
           {
               noInternetText.setVisibility(View.VISIBLE);
           }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Chart setup must come before plotData, because plotData replaces the x-axis formatter
        // and relies on the marker and listener being installed.
        configureChart();

        // Draws the bills already cached in AppState; with a null or empty list nothing is
        // plotted.
        plotData(AppState.getBills());
    }

    private void plotData(List<Bill> usages)
    {
        //save the previous highlighted positions
        Highlight [] previousHighlights = lineChart.getHighlighted();

        lineChart.highlightValues(null);

        ArrayList<Entry> usageValues = new ArrayList<>();
        ArrayList<Entry> costValues = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();

        Double minUsage = Double.MAX_VALUE, minCost = Double.MAX_VALUE;

        if (usages != null && usages.size() > 0)
        {
            // Bills are read back to front: with three bills, entry 0 takes the bill at index 2
            // and entry 2 the bill at index 0. The x value doubles as the index into labels.
            for (int i = 0; i < usages.size(); i++)
            {
                usageValues.add(new Entry(i, usages.get(usages.size() - i - 1).getUsageKwh().floatValue()));
                // Labels are added in the same reversed order, so labels.get(x) is the bill date
                // for the entry at x.
                labels.add(usages.get(usages.size() - i - 1).getBillDate());
                if (minUsage > usages.get(usages.size() - i - 1).getUsageKwh()) minUsage = usages.get(usages.size() - i - 1).getUsageKwh();
            }

            for (int i = 0; i < usages.size(); i++)
            {
                costValues.add(new Entry(i, usages.get(usages.size() - i - 1).getAmount().floatValue()));
                if (minCost > usages.get(usages.size() - i - 1).getAmount()) minCost = usages.get(usages.size() - i - 1).getAmount();
            }

            // A new formatter is installed on every rebuild so the axis labels match the current
            // list.
            LabelAxisFormatter formatter = new LabelAxisFormatter(lineChart, labels);
            lineChart.getXAxis().setValueFormatter(formatter);

            // Both sets use the left axis, so kWh and MVR share one scale; the right axis only
            // draws its line.
            LineDataSet usageSet = new LineDataSet(usageValues, "Usage (kWh)");
            usageSet.setColor(ContextCompat.getColor(getContext(), R.color.usage_kwh));
            usageSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            usageSet.setLineWidth(2f);
            usageSet.setCircleRadius(6f);
            usageSet.setCircleHoleRadius(3f);
            usageSet.setCircleColor(ContextCompat.getColor(getContext(), R.color.usage_kwh));
            usageSet.setDrawValues(false);

            LineDataSet costSet = new LineDataSet(costValues, "Usage (MVR)");
            costSet.setColor(ContextCompat.getColor(getContext(), R.color.shaheed_red));
            costSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            costSet.setLineWidth(2f);
            costSet.setCircleRadius(6f);
            costSet.setCircleHoleRadius(3f);
            costSet.setCircleColor(ContextCompat.getColor(getContext(), R.color.shaheed_red));
            costSet.setDrawValues(false);

            // Usage is added before cost, which gives the index mapping that the tap listener
            // rebuilds on its own.
            ChartData<ILineDataSet> data = new LineData();

            if (usageEnabled)
            {
                data.addDataSet(usageSet);
            }

            if (costEnabled)
            {
                data.addDataSet(costSet);
            }

            data.setValueTextSize(10f);

            lineChart.setData(data);

            // Restore the highlights
            if (previousHighlights != null)
            {
                for (int i = 0; i < previousHighlights.length; i++)
                {
                    // With both series, each saved x is highlighted in datasets 0 and 1; otherwise
                    // only dataset 0 exists. Passing true calls the selection listener, which
                    // replaces these plain highlights with labeled ones.
                    if (costEnabled & usageEnabled)
                    {
                        lineChart.highlightValue(previousHighlights[i].getX(), 0, true);
                        lineChart.highlightValue(previousHighlights[i].getX(), 1, true);
                    }
                    else
                    {
                        lineChart.highlightValue(previousHighlights[i].getX(), 0, true);
                    }
                }
            }

            lineChart.setVisibility(View.VISIBLE);
            // notifyDataSetChanged recomputes the data bounds after setData, and invalidate
            // redraws the view.
            lineChart.notifyDataSetChanged();
            lineChart.invalidate();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_usage, container, false);

        noInternetText =  view.findViewById(R.id.text_no_internet);

        lineChart = view.findViewById(R.id.chart_power);

        usageView = view.findViewById(R.id.view_usage);
        costView = view.findViewById(R.id.view_cost);
        usageText = view.findViewById(R.id.text_usage);
        costText = view.findViewById(R.id.text_cost);

        LinearLayout legendUsage = view.findViewById(R.id.layout_legend_usage);
        LinearLayout legendCost = view.findViewById(R.id.layout_legend_cost);

        legendUsage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A three-way toggle. Both on: usage turns off. Usage off: it turns back on. Usage
                // as the only series: it turns off and cost turns on, so tapping usage when only
                // usage shows switches to cost alone.
                if (usageEnabled && costEnabled)
                {
                    usageEnabled = false;
                    usageView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray));
                    usageText.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
                }
                else if (!usageEnabled)
                {
                    usageEnabled = true;
                    usageView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.shaheed_blue));
                    usageText.setTextColor(ContextCompat.getColor(getContext(), R.color.shaheed_blue));
                }
                else if (usageEnabled)
                {
                    usageEnabled = false;
                    costEnabled = true;
                    usageView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray));
                    usageText.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
                    costView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.shaheed_red));
                    costText.setTextColor(ContextCompat.getColor(getContext(), R.color.shaheed_red));
                }

                // Replots from AppState rather than from a list passed to onTariffsLoaded, so the
                // chart reflects whatever AppState holds now.
                plotData(AppState.getBills());
            }
        });

        legendCost.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Mirrors the usage handler. Tapping cost when only cost shows switches to usage
                // alone instead of leaving the chart empty.
                if (usageEnabled && costEnabled)
                {
                    costEnabled = false;
                    costView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray));
                    costText.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
                }
                else if (!costEnabled)
                {
                    costEnabled = true;
                    costView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.shaheed_red));
                    costText.setTextColor(ContextCompat.getColor(getContext(), R.color.shaheed_red));
                }
                else if (costEnabled)
                {
                    costEnabled = false;
                    usageEnabled = true;
                    costView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray));
                    costText.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
                    usageView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.shaheed_blue));
                    usageText.setTextColor(ContextCompat.getColor(getContext(), R.color.shaheed_blue));
                }

                plotData(AppState.getBills());
            }
        });

        return view;
    }

    @Override
    public void onDisconnected()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(() -> noInternetText.setVisibility(View.VISIBLE));
        }
    }

    @Override
    public void onConnected()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(() -> noInternetText.setVisibility(View.GONE));
        }
    }

    @Override
    public void onTariffsLoaded(List<Bill> usages)
    {
        // Plots the list it is given directly; later legend taps read AppState.getBills() instead.
        plotData(usages);
    }

    @Override
    public void onTariffsFailed()
    {
        // On failure the chart is still shown, holding whatever data it already had.
        lineChart.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Throws at attach time when the host lacks the interface, before any connectivity
        // registration.
        if (!(context instanceof OnFragmentInteractionListener))
        {
            throw new RuntimeException(context.toString()+ " must implement OnFragmentInteractionListener");
        }

        // Only a ConnectivityActivity host delivers connectivity callbacks; others just skip
        // registration.
        if (context instanceof ConnectivityActivity)
        {
            ((ConnectivityActivity) context).addListener(this);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        if (getActivity() != null)
        {
            if (getActivity() instanceof ConnectivityActivity)
            {
                ((ConnectivityActivity) getActivity()).removeListener(this);
            }
        }
    }

    /**
     * Has no methods; its only role is the type check in onAttach.
     */
    public interface OnFragmentInteractionListener
    {
    }

    /**
     * Label formatter
     */
    private static class LabelAxisFormatter extends ValueFormatter
    {
        private List<String> mLabels;

        public LabelAxisFormatter(BarLineChartBase<?> chart, List<String> labels)
        {
            mLabels = labels;
        }

        @Override
        public String getAxisLabel(float value, AxisBase axis)
        {
            // Truncates the axis value to an index: 2.0 gives labels.get(2). Values outside
            // 0..size-1 fall back to the default formatting.
            int index = (int)value;
            if (index >= 0 && index < mLabels.size())
            {
                return mLabels.get(index);
            }
            else
            {
                return super.getAxisLabel(value, axis);
            }
        }
    }

    /**
     * Custom marker view. Shows a label close to the marker
     */
    private static class ChartMarkerView extends MarkerView
    {
        private LinearLayout layoutMarker;
        private TextView contentText;
        /**
         * Computed on the first call and then reused, so later changes in the marker's size do not
         * move it.
         */
        private MPPointF offset;

        public ChartMarkerView(Context context, int layoutResource)
        {
            super(context, layoutResource);

            layoutMarker = findViewById(R.id.layout_marker);
            contentText = findViewById(R.id.tv_content);
        }

        @Override
        public MPPointF getOffset()
        {
            if(offset == null)
            {
                // center the marker horizontally and place it above the point
                offset = new MPPointF(-(getWidth() / 2), -getHeight()*2.0f);
            }
            return offset;
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight)
        {
            // Highlights built by the tap listener carry their own colour and formatted text. Any
            // other highlight gets a black background and the entry's y value to two decimals.
            if (highlight instanceof HighlightWithLabel)
            {
                HighlightWithLabel h = (HighlightWithLabel)highlight;

                layoutMarker.setBackgroundColor(h.getColor());

                contentText.setText(h.getLabel());
            }
            else
            {
                layoutMarker.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
                contentText.setText(String.format("%.2f", e.getY()));
            }

            contentText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            // MarkerView.refreshContent measures and lays out the marker, so it runs after the
            // text has been changed.
            super.refreshContent(e, highlight);
        }
    }

    private void configureChart()
    {
        lineChart.getDescription().setEnabled(false);
        lineChart.setPinchZoom(true);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setDrawGridBackground(false);
        lineChart.setClickable(false);

        XAxis x = lineChart.getXAxis();
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setDrawGridLines(false);
        // A granularity of 1 keeps axis labels on whole x values, which are the indexes
        // LabelAxisFormatter maps to dates.
        x.setGranularity(1f);
        x.setLabelCount(6);
        x.setAxisLineColor(ContextCompat.getColor(getContext(), R.color.daynight_text_color));
        x.setTextColor(ContextCompat.getColor(getContext(), R.color.daynight_text_color));

        YAxis y = lineChart.getAxisLeft();
        y.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        // Leaves 15 percent of headroom above the highest plotted value.
        y.setSpaceTop(15f);
        y.setAxisLineColor(ContextCompat.getColor(getContext(), R.color.daynight_text_color));
        y.setTextColor(ContextCompat.getColor(getContext(), R.color.daynight_text_color));

        AxisBase rightAxis = lineChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawAxisLine(true);
        rightAxis.setDrawLabels(false);

        // create a custom MarkerView (extend MarkerView) and specify the layout
        // to use for it
        ChartMarkerView markerView = new ChartMarkerView(getContext(), R.layout.item_marker);

        lineChart.setMarker(markerView);

        // The chart's own legend is hidden because the legend layouts in fragment_usage serve as
        // both legend and toggles.
        lineChart.getLegend().setEnabled(false);

        lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener()
        {
            @Override
            public void onValueSelected(Entry e, Highlight h)
            {
                // Get the tapped x value in all available datasets
                Highlight [] allHighlights = new Highlight[((LineData)lineChart.getData()).getDataSets().size()];

                int usageIndex = -1, costIndex = -1;

                // Setup the highlight properties. Create label and markers for the usage and cost datasets
                //             ___
                //           _|___| <-- label
                // -0-----0--0-<>-0-- <-- markers
                //
                if (usageEnabled)
                {
                    // Recomputes the index mapping that plotData used when adding the sets: usage
                    // first when enabled, and cost after it, or at 0 when it is the only series.
                    usageIndex = 0;

                    if (costEnabled)
                    {
                        costIndex = 1;
                    }
                }
                else
                {
                    costIndex = 0;
                }

                // Create the usage label
                if (usageIndex >= 0)
                {
                    LineDataSet usageDataSet = (LineDataSet) ((LineData) lineChart.getData()).getDataSets().get(usageIndex);

                    for (int i = 0; i < usageDataSet.getValues().size(); i++)
                    {
                        // Every dataset uses x values 0 to n-1, so at most one entry matches the
                        // tapped x.
                        if (usageDataSet.getValues().get(i).getX() == e.getX())
                        {
                            // The label uses this dataset's own y value; 1234.5 formats as
                            // "1,234.50 kWh" in an English locale.
                            String label = new DecimalFormat("#,##0.00 kWh").format(usageDataSet.getValues().get(i).getY());
                            int color = ContextCompat.getColor(getContext(), R.color.shaheed_blue);

                            allHighlights[usageIndex] = new HighlightWithLabel(e.getX(), e.getY(), usageIndex, label, color);
                        }
                    }

                }

                // Create the cost label
                if (costIndex >= 0)
                {
                    LineDataSet costDataSet = (LineDataSet) ((LineData) lineChart.getData()).getDataSets().get(costIndex);

                    for (int i = 0; i < costDataSet.getValues().size(); i++)
                    {
                        if (costDataSet.getValues().get(i).getX() == e.getX())
                        {
                            // Same as the usage label with the currency as a prefix: 1234.5
                            // becomes "MVR 1,234.50".
                            String label = new DecimalFormat("MVR #,##0.00").format(costDataSet.getValues().get(i).getY());
                            int color = ContextCompat.getColor(getContext(), R.color.shaheed_red);

                            allHighlights[costIndex] = new HighlightWithLabel(e.getX(), e.getY(), costIndex, label, color);
                        }
                    }
                }

                // Replaces the single tapped highlight with one labeled highlight per visible
                // series.
                lineChart.highlightValues(allHighlights);
            }

            @Override
            public void onNothingSelected()
            {

            }
        });
    }

    /**
     * A highlight that also carries the marker text and background colour, which
     * ChartMarkerView.refreshContent reads.
     */
    private class HighlightWithLabel extends Highlight
    {
        private String label;
        private int color;

        public HighlightWithLabel(float x, float y, int dataSetIndex, String label, int color)
        {
            super(x, y, dataSetIndex);

            this.label = label;
            this.color = color;
        }

        public int getColor()
        {
            return color;
        }

        public String getLabel()
        {
            return label;
        }
    }

}
