/*
 * Fragment that shows a sales total for the user id stored under uid, plus a pie chart of the five
 * items sold most. onCreateView builds completedDID and dt, queries today's total, connects the
 * period spinner to onItemSelected and builds the chart through the inner PieChart class.
 * onItemSelected uses that shared state to rebuild the SQL selection for the chosen period and
 * query the total again. Each query goes through the content resolver and passes raw SQL fragments
 * as the selection string.
 */
package com.melterio.ui.intelligence;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melterio.R;
import com.melterio.data.PosandroBase;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.joda.time.DateTime;

public class Sales extends Fragment implements AdapterView.OnItemSelectedListener {

    private View view;
    private LinearLayout ln_dash1;

    /**
     * Summing fldTotal over the matching orders gives a single aggregate row, which is read at
     * column 0.
     */
    private static String total_projections[] = new String[]{"sum(fldTotal)"};
    private String completedDID;
    private DateTime dt;
    private String total_selection;
    private Spinner spn_filter_total_sales;
    private TextView txt_total_sales;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        LayoutInflater inflater = (LayoutInflater) layoutInflater.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = layoutInflater.inflate(R.layout.bi_sales, null);
        ln_dash1 = (LinearLayout) view.findViewById(R.id.ln_dash1);

        // create dateTime
        dt = new DateTime();

        txt_total_sales = (TextView) view.findViewById(R.id.txt_total_sales);
        spn_filter_total_sales = (Spinner) view.findViewById(R.id.spn_filter_total_sales);
        // Limits every query to orders completed by this user. The uid comes from the host
        // Intelligence activity and is 0 if none is stored.
        completedDID = "fldCompletedDID=" + ((Intelligence) getActivity()).preferences.getInt("uid", 0);

        // Today's filter, the same as spinner position 0. It is used for the first total shown
        // before the user picks a period.
        String total_selection = "fldStatus=" + 1 + " AND fldUpdatedDate > date('now', " + "'" + "0 day" + "') AND " + completedDID;

        // add data to spinner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.filter_orders, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spn_filter_total_sales.setAdapter(adapter);
        spn_filter_total_sales.setOnItemSelectedListener(this);

        Cursor total_cursor = getActivity().getContentResolver().query(PosandroBase.Order.CONTENT_URI, total_projections, total_selection, null, null);
        // total stays 0.0 if the cursor has no row. The loop keeps the last value, which is the
        // single aggregate row.
        Double total = 0.0;
        if (total_cursor.moveToFirst()) {
            do {
                total = total_cursor.getDouble(0);
            } while (total_cursor.moveToNext());
        }
        total_cursor.close();
        // Always two decimals, for example 1234.5 becomes "1234.50". No Locale is passed, so the
        // device locale chooses the decimal separator.
        txt_total_sales.setText(String.format("%.2f", total));

        // set data to PieChart
        pie = new PieChart();
        graphPie = pie.getIntent(getActivity());
        // The chart is 550 pixels tall. When PieChart returns null, an empty View with the same
        // size keeps the space in the layout.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 550);
        if (graphPie != null) {
            ln_dash1.addView(graphPie, lp);
        } else {
            View view = new View(getActivity());
            ln_dash1.addView(view, lp);
        }

        return view;
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Joda numbers weekdays from 1 for Monday to 7 for Sunday, and the week filter uses this
        // to find Monday.
        int day_of_week = dt.getDayOfWeek();
        TextView txt_total_sales = (TextView) getView().findViewById(R.id.txt_total_sales);
        switch (position) {
            case 0:
                // Filter today
                total_selection = "fldStatus=" + 1 + " AND fldUpdatedDate > date('now', " + "'" + "0 day" + "') AND " + completedDID;
                break;
            case 1:
                // Filter by this week
                total_selection = "fldStatus=" + 1 + " AND fldUpdatedDate > date('now', " + "'" + (1 - day_of_week) + " day" + "') AND " + completedDID;
                break;
            case 2:
                // Filter by this month
                total_selection = "fldStatus=" + 1 + " AND fldUpdatedDate > date('now', " + "'" + "0 month" + "', 'start of month') AND " + completedDID;
                break;
            case 3:
                // Filter by this year
                total_selection = "fldStatus=" + 1 + " AND fldUpdatedDate > date('now', " + "'" + "0 year" + "', 'start of year') AND " + completedDID;
                break;
        }

        // query total sales
        Cursor total_cursor = getActivity().getContentResolver().query(PosandroBase.Order.CONTENT_URI, total_projections, total_selection, null, null);
        if (total_cursor.moveToFirst()) {
            do {
                double total = total_cursor.getDouble(0);
                txt_total_sales.setText(String.format("%.2f", total));
            } while (total_cursor.moveToNext());
        }
        total_cursor.close();
    }

    // SeriesPie
    private CategorySeries seriesPie;
    private DefaultRenderer rendererPie;
    private GraphicalView graphPie;
    private PieChart pie;
    /**
     * Static, and replaced on every getIntent call. Its five entries match the five slices the
     * chart requires.
     */
    private static int colors[];

    public class PieChart {

        /**
         * Fills the outer fragment's seriesPie and rendererPie and returns the chart view, or null
         * when there is not enough data.
         */
        public GraphicalView getIntent(Context context) {
            seriesPie = new CategorySeries("Pie Graph");
            rendererPie = new DefaultRenderer();
            colors = new int[]{Color.parseColor("#005391"), Color.DKGRAY, Color.parseColor("#8a1525"), Color.parseColor("#364500"), Color.parseColor("#f9d033")};

            String projection[] = new String[]{
                    "o._id",
                    "count(*)",
                    "fldItem",
                    "sum(fldQty) as totalQty",
            };

            // the closing parenthesis in the selection lets the GROUP BY clause be appended to the query
            String selection = "fldStatus" + "=" + 1 + " AND " + completedDID + ") GROUP BY (" + "fldItemId";

            // The sort order text ranks the items by summed quantity, highest first, and its
            // trailing limit keeps at most five rows.
            Cursor cursor = getActivity().getContentResolver().query(PosandroBase.Order_Lines.CONTENT_URI, projection, selection, null, "totalQty desc limit 5");

            // The chart is built only when exactly five items come back. With fewer, null is
            // returned and the fragment shows the blank placeholder.
            if (cursor.moveToFirst() && cursor.getCount() == 5) {
                do {
                    String item;
                    int totalQty = 0;
                    item = cursor.getString(2);
                    totalQty = cursor.getInt(3);

                    seriesPie.add(item, totalQty);
                } while (cursor.moveToNext());
                cursor.close();

                // Adds one renderer per colour, in order, so each of the five slices gets its own
                // colour.
                for (int color : colors) {
                    SimpleSeriesRenderer seriesRenderer = new SimpleSeriesRenderer();
                    seriesRenderer.setColor(color);
                    rendererPie.addSeriesRenderer(seriesRenderer);
                }
                rendererPie.setClickEnabled(false);
                rendererPie.setPanEnabled(false);
                rendererPie.setShowLegend(false);
                rendererPie.setLabelsTextSize(12);

                return ChartFactory.getPieChartView(context, seriesPie, rendererPie);
            } else {
                cursor.close();
                return null;
            }

        }
    }

}
