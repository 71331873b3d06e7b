/*
 * Draws a line chart of monthly order totals for the current year against the previous year and
 * places it in the dashboard layout. onCreateView sets the clock, a year formatter and a
 * completed-by SQL filter, then the inner LineGraph fills two twelve-slot arrays with one content
 * provider query per month. It builds one series per year and sizes the y axis from the larger
 * peak. The month arrays are fields created with the fragment and reused by every getIntent call.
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
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class YearlyTrend extends Fragment {
    private View v;
    private LinearLayout ln_dash1;
    private LineGraph line;
    private GraphicalView graphLine;

    private XYMultipleSeriesDataset dataset;
    private XYSeriesRenderer renderer, renderer2;
    private XYMultipleSeriesRenderer mRenderer;
    private DateTime dt;
    private DateTimeFormatter formatter;
    private String completedDID;
    
    /**
     * Monthly totals indexed January=0 to December=11. They are created once per fragment, and
     * getIntent overwrites only the months whose query returns a row; this year's months after the
     * current one are never queried, so they stay zero.
     */
    private int[] this_year_sales = new int[12];
    private int[] last_year_sales = new int[12];
    /**
     * Also fixes the chart at twelve months, since the series loops and the x labels run over its
     * length.
     */
    private String[] month = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(R.layout.bi_dashboard, null);

        ln_dash1 = v.findViewById(R.id.ln_dash1);

        dt = new DateTime();
        // Four-digit year, used only as the legend titles of the two series.
        formatter = DateTimeFormat.forPattern("yyyy");
        // Keeps only orders completed under the stored uid, or 0 when none is stored; the cast
        // requires the host activity to be Intelligence.
        completedDID = "fldCompletedDID=" + ((Intelligence)getActivity()).preferences.getInt("uid", 0);
        
        line = new LineGraph();
        // Up to 24 month queries run here on the main thread before the view is returned.
        graphLine = line.getIntent(getActivity());
        ln_dash1.addView(graphLine,  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 600));

        return v;
    }

    /**
     * Builds the yearly sales line chart
     */
    public class LineGraph {
        /*
         * This method creates view of line chart
         */
        public GraphicalView getIntent(Context context) {
            // Joda month, January=1 to December=12; it sets how many months of this year are
            // queried and where last year's December ends.
            int thisMonth = dt.getMonthOfYear();

            // query this year
            int monthsAgo = 0;
            int upperMonthsAgo = 0;
            // Walks back one month at a time from the current month to January. The first pass has
            // no upper bound and takes everything since the first of this month. Each later pass
            // spans one whole month. SQLite applies the modifiers in order, so 'start of month' is
            // applied before '-1 month'. In April (4), index 3 holds 1 April onward and
            // index 2 holds March.
            for (int i = thisMonth; i > 0; i--) {
                String where = "fldStatus=1 AND fldUpdatedDate > date('now', 'start of month', '" + monthsAgo + " month') AND " + completedDID;
                if (i != thisMonth) {
                    where += " AND fldUpdatedDate < date('now', 'start of month', '" + upperMonthsAgo + " month')";
                    upperMonthsAgo--;
                }
                Cursor trend_s = getActivity().getContentResolver().query(PosandroBase.Order.CONTENT_URI, new String[] {"sum(fldTotal)"}, where, null, null);
                if (trend_s.moveToFirst()) {
                    // The cast truncates the sum to a whole number; a month with no row keeps its
                    // earlier value.
                    this_year_sales[i - 1] = (int)trend_s.getDouble(0);
                }
                trend_s.close();
                monthsAgo--;
            }

            // query last year
            monthsAgo = -thisMonth;
            int monthsAgoPlus1 = monthsAgo + 1;
            for (int i = 12; i > 0; i--) {
                String where = "fldStatus=1 AND fldUpdatedDate > date('now', 'start of month', '" + monthsAgo + " month') AND fldUpdatedDate < date('now', 'start of month', '" + monthsAgoPlus1 + " month') AND " + completedDID;
                Cursor trend_s = getActivity().getContentResolver().query(PosandroBase.Order.CONTENT_URI, new String[] {"sum(fldTotal)"}, where, null, null);
                if (trend_s.moveToFirst()) {
                    last_year_sales[i - 1] = (int)trend_s.getDouble(0);
                }
                trend_s.close();
                monthsAgo--;
                monthsAgoPlus1--;
            }

            // Legend titles are the current and previous years as four digits; expense_series
            // holds last year's monthly sales.
            XYSeries sales_series = new TimeSeries(formatter.print(dt));
            XYSeries expense_series = new TimeSeries(formatter.print(dt.minusYears(1)));
            int i = 0;
            // Both years' months set the y ceiling.
            int max = this_year_sales[i];

            // sales series
            for (i = 0; i < month.length; i++) {
                // Zero months get no point, so this year's line stops at its last month with
                // sales, and a month with no sales between two others is bridged by the line.
                if (this_year_sales[i] != 0) {
                    sales_series.add(i + 1, this_year_sales[i]);
                }

                if (this_year_sales[i] > max) {
                    max = this_year_sales[i];
                }
            }

            // last year series
            for (i = 0; i < month.length; i++) {
                if (last_year_sales[i] != 0) {
                    expense_series.add(i + 1, last_year_sales[i]);
                }

                if (last_year_sales[i] > max) {
                    max = last_year_sales[i];
                }
            }

            dataset = new XYMultipleSeriesDataset();
            // Renderers pair with series by position: this year is drawn as green squares and last
            // year as red diamonds.
            dataset.addSeries(sales_series);
            dataset.addSeries(expense_series);

            renderer = new XYSeriesRenderer();
            renderer.setColor(Color.GREEN);
            renderer.setPointStyle(PointStyle.SQUARE);
            renderer.setFillPoints(true);

            renderer2 = new XYSeriesRenderer();
            renderer2.setColor(Color.RED);
            renderer2.setPointStyle(PointStyle.DIAMOND);
            renderer2.setFillPoints(true);

            mRenderer = new XYMultipleSeriesRenderer();
            mRenderer.addSeriesRenderer(renderer);
            mRenderer.addSeriesRenderer(renderer2);

            mRenderer.setChartTitle("Sale Trends");

            // Hides the numeric x labels; the month names at x 1 to 12 take their place.
            mRenderer.setXLabels(0);
            for (i = 0; i < month.length; i++) {
                mRenderer.addXTextLabel(i + 1, month[i]);
            }

            mRenderer.setYAxisMin(0.0);
            // Uses integer division. A peak of 1000 gives a ceiling of 1500, and with no sales in
            // either year the ceiling is 0.
            mRenderer.setYAxisMax(max + (max / 2));
            mRenderer.setXAxisMin(0.0);
            // A range of 0 to 13 leaves a one-unit margin on both sides of the twelve months.
            mRenderer.setXAxisMax(13.0);
            mRenderer.setLabelsTextSize(14);

            return ChartFactory.getLineChartView(context, dataset, mRenderer);
        }
    }

}
