/*
 * Builds a bar chart that compares daily order totals for the current week, the previous week and
 * the week before, and places it in the dashboard layout. onCreateView captures the current time
 * and a completed-by SQL filter, then asks the inner BarGraph for the chart view. BarGraph fills
 * three seven-slot arrays with one content provider query per day, turns them into three category
 * series and styles them. The shared dt and completedDID fields must be set before getIntent runs,
 * because every query reads them.
 */
package com.melterio.ui.intelligence;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.melterio.R;
import com.melterio.data.PosandroBase;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.joda.time.DateTime;

public class WeeklyTrend extends Fragment {
    private View v;
    private LinearLayout ln_dash1;
    
    private BarGraph bar;

    private GraphicalView graphBar;

    private XYMultipleSeriesDataset datasetBar;

    /**
     * Styles for the three series, matched to them by position: this week, last week, two weeks
     * ago.
     */
    private XYSeriesRenderer rendererBar;
    private XYSeriesRenderer rendererBar2;
    private XYSeriesRenderer rendererBar3;

    private XYMultipleSeriesRenderer mRendererBar;
    private DateTime dt;
    private String completedDID;

    /**
     * Daily totals indexed Monday=0 to Sunday=6 (Joda day of week minus one); getIntent recreates
     * all three arrays on every call, so the days after today in the current week stay zero.
     */
    private int[] this_week_sales;
    private int[] last_week_sales;
    private int[] two_weeks_ago_sales;
    /**
     * Single-column projection: the query yields one aggregate row whose first column is the
     * summed order total of the rows that match the where clause.
     */
    private String[] weekly_total_projections = { "sum(fldTotal)" };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(R.layout.bi_dashboard, null);
        ln_dash1 = v.findViewById(R.id.ln_dash1);

        // Fixes the clock for the whole chart; getIntent reads only the day of week from it, while
        // the SQL bounds use SQLite's own date('now').
        dt = new DateTime();

        // SQL fragment appended to every query so that only orders whose completing ID equals the
        // stored uid are counted, or 0 when no uid is stored; the cast requires the host activity
        // to be Intelligence, otherwise it throws ClassCastException.
        completedDID = "fldCompletedDID=" + ((Intelligence)getActivity()).preferences.getInt("uid", 0);

        bar = new BarGraph();
        // Every day's query runs here on the main thread, before the view is returned.
        graphBar = bar.getIntent(getActivity());
        // Full width, and a fixed height of 600 pixels.
        ln_dash1.addView(graphBar,  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 600));

        return v;
    }

    /**
     * Builds the weekly sales bar chart
     */
    class BarGraph {
        /*
         * This method creates view of bar chart
         */
        public GraphicalView getIntent(Context context) {
            // Joda day of week, Monday=1 to Sunday=7; it sets how many days of this week are
            // queried and where last week ends.
            int today = dt.getDayOfWeek();

            this_week_sales = new int[7];
            last_week_sales = new int[7];
            two_weeks_ago_sales = new int[7];

            // query this week
            int daysAgo = 0;
            int upperDaysAgo = 0;
            // Walks back from today to Monday, one day per pass. The first pass has no upper bound
            // and takes everything later than today's date; each later pass spans one day. On
            // Wednesday (3): i=3 queries after '0 day' into index 2, i=2 after '-1 day' and before
            // '0 day' into index 1, and i=1 after '-2 day' and before '-1 day' into index 0.
            for (int i = today; i > 0; i--) {
                String where = "fldStatus=1 AND fldUpdatedDate > date('now', '" + daysAgo + " day') AND " + completedDID;
                if (i != today) {
                    where += " AND fldUpdatedDate < date('now', '" + upperDaysAgo + " day')";
                    // The upper bound trails the lower bound by one day, so each window ends where
                    // the previous pass's window began.
                    upperDaysAgo--;
                }

                Cursor trend_s = getActivity().getContentResolver().query(PosandroBase.Order.CONTENT_URI, weekly_total_projections, where, null, null);
                // The cast truncates, so a total of 12.75 is charted as 12; if no row comes back,
                // the slot keeps its zero.
                if (trend_s.moveToFirst()) {
                    this_week_sales[i - 1] = (int)trend_s.getDouble(0);
                }
                trend_s.close();
                daysAgo--;
            }

            // query last week and the week before
            daysAgo = -today;
            // Last week ends today days back: on Wednesday (3), daysAgo is -3, so the first window
            // runs from '-3 day' to '-2 day' (Sunday). The week before uses the same windows
            // shifted by another seven days, '-10 day' to '-9 day'.
            int daysAgoPlus1 = daysAgo + 1;
            int weeksAgo = daysAgo - 7;
            int weeksAgoPlus1 = weeksAgo + 1;
            // Fills both earlier weeks backward from Sunday (index 6) to Monday (index 0), moving
            // all four bounds one day earlier on each pass.
            for (int i = 7; i > 0; i--) {
                String where = "fldStatus=1 AND fldUpdatedDate > date('now', '" + daysAgo + " day') AND fldUpdatedDate < date('now', '" + daysAgoPlus1 + " day') AND " + completedDID;
                Cursor trend_s = getActivity().getContentResolver().query(PosandroBase.Order.CONTENT_URI, weekly_total_projections, where, null, null);
                if (trend_s.moveToFirst()) {
                    last_week_sales[i - 1] = (int)trend_s.getDouble(0);
                }
                trend_s.close();
                daysAgo--;
                daysAgoPlus1--;

                where = "fldStatus=1 AND fldUpdatedDate > date('now', '" + weeksAgo + " day') AND fldUpdatedDate < date('now', '" + weeksAgoPlus1 + " day') AND " + completedDID;
                Cursor prev_s = getActivity().getContentResolver().query(PosandroBase.Order.CONTENT_URI, weekly_total_projections, where, null, null);
                if (prev_s.moveToFirst()) {
                    two_weeks_ago_sales[i - 1] = (int)prev_s.getDouble(0);
                }
                prev_s.close();
                weeksAgo--;
                weeksAgoPlus1--;
            }

            int i = 0;

            // Series titles become the legend entries.
            CategorySeries series1 = new CategorySeries("This Week");
            for (i = 0; i < this_week_sales.length; i++) {
                series1.add("Bar " + (i + 1), this_week_sales[i]);
            }

            CategorySeries series2 = new CategorySeries("Last Week");
            for (i = 0; i < last_week_sales.length; i++) {
                series2.add("Bar " + (i + 1), last_week_sales[i]);
            }

            CategorySeries series3 = new CategorySeries("2 Weeks ago");
            for (i = 0; i < two_weeks_ago_sales.length; i++) {
                series3.add("Bar " + (i + 1), two_weeks_ago_sales[i]);
            }

            datasetBar = new XYMultipleSeriesDataset();

            // Order matters: each series is styled by the renderer added at the same position, so
            // this week is white, last week gray and two weeks ago dark gray.
            datasetBar.addSeries(series1.toXYSeries());
            datasetBar.addSeries(series2.toXYSeries());
            datasetBar.addSeries(series3.toXYSeries());

            rendererBar = new XYSeriesRenderer();
            rendererBar.setDisplayChartValues(true);
            rendererBar.setChartValuesSpacing((float)1.0);
            rendererBar.setColor(Color.WHITE);

            rendererBar2 = new XYSeriesRenderer();
            rendererBar2.setDisplayChartValues(true);
            rendererBar2.setChartValuesSpacing((float)1.0);
            rendererBar2.setColor(Color.GRAY);

            rendererBar3 = new XYSeriesRenderer();
            rendererBar3.setDisplayChartValues(true);
            rendererBar3.setChartValuesSpacing((float)0.5);
            rendererBar3.setColor(Color.DKGRAY);

            mRendererBar = new XYMultipleSeriesRenderer();
            mRendererBar.addSeriesRenderer(rendererBar);
            mRendererBar.addSeriesRenderer(rendererBar2);
            mRendererBar.addSeriesRenderer(rendererBar3);

            mRendererBar.setChartTitle("Weekly Sales");
            mRendererBar.setYTitle("Total sales");
            // The y axis starts at zero; its top is left for the chart to fit to the tallest bar.
            mRendererBar.setYAxisMin(0.0);
            // Zero hides the numeric x labels, leaving only the text labels Mon to Sun at x 1 to
            // 7, where the seven values of each series sit.
            mRendererBar.setXLabels(0);
            mRendererBar.addXTextLabel(1.0, "Mon");
            mRendererBar.addXTextLabel(2.0, "Tue");
            mRendererBar.addXTextLabel(3.0, "Wed");
            mRendererBar.addXTextLabel(4.0, "Thu");
            mRendererBar.addXTextLabel(5.0, "Fri");
            mRendererBar.addXTextLabel(6.0, "Sat");
            mRendererBar.addXTextLabel(7.0, "Sun");
            // A range of 0 to 8 leaves a one-unit margin on each side of the bars at 1 and 7.
            mRendererBar.setXAxisMin(0.0);
            mRendererBar.setXAxisMax(8.0);
            mRendererBar.setLabelsTextSize(14);

            // The DEFAULT type draws the three series side by side at each day rather than
            // stacked.
            return ChartFactory.getBarChartView(context, datasetBar, mRendererBar, BarChart.Type.DEFAULT);
        }
    }

}
