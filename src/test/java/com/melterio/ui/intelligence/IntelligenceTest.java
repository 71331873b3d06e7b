/*
 * Writes completed orders dated today, a week ago and a year ago, opens Intelligence from Home
 * with the owner's PIN, and reads the datasets that each tab handed to its achartengine chart. The
 * orders are tied to this till by the uid preference, which order() stores as fldCompletedDID.
 */
package com.melterio.ui.intelligence;

import com.melterio.TestHost;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.melterio.R;
import com.melterio.Till;
import com.melterio.data.PosandroBase;
import com.melterio.ui.Home;
import com.melterio.utils.Shared;
import java.util.List;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sales, weekly and yearly tabs: the figures they hand to the chart renderer. */
@RunWith(RobolectricTestRunner.class)
public class IntelligenceTest {
    private final ContentResolver db = RuntimeEnvironment.getApplication().getContentResolver();
    private int till;

    /**
     * Inserts a completed order dated with the shared formatter and returns its new row id, which
     * the lines use as fldOrderID.
     */
    private long order(double total, DateTime when) {
        ContentValues o = new ContentValues();
        o.put("fldStatus", 1);
        o.put("fldCompletedDID", till);
        o.put("fldTotal", total);
        o.put("fldUpdatedDate", Shared.fmt.print(when));
        return ContentUris.parseId(db.insert(PosandroBase.Order.CONTENT_URI, o));
    }

    private static GraphicalView chart(Fragment tab) {
        // The chart is taken as the last child of the tab's ln_dash1 container.
        ViewGroup charts = tab.getView().findViewById(R.id.ln_dash1);
        return (GraphicalView) charts.getChildAt(charts.getChildCount() - 1);
    }

    /**
     * The y value at x in the series, or 0 when no point has that x.
     */
    private static double y(XYSeries series, int x) {
        for (double[] point : series.points) {
            if (point[0] == x) return point[1];
        }
        return 0;
    }

    @Test
    public void chartsShowTodayLastWeekAndLastYear() {
        Home home = Till.home();
        till = PreferenceManager.getDefaultSharedPreferences(home).getInt("uid", 0);
        DateTime now = new DateTime();
        long today = order(40, now);
        // Five items with quantities falling from 5 to 1; the pie's categories must come out in
        // this same order.
        String[] items = {"Flat white", "Espresso", "Croissant", "Tea", "Scone"};
        for (int i = 0; i < items.length; i++) {
            ContentValues line = new ContentValues();
            line.put("fldOrderID", today);
            line.put("fldItemID", 100 + i);
            line.put("fldItem", items[i]);
            line.put("fldQty", 5 - i);
            db.insert(PosandroBase.Line.CONTENT_URI, line);
        }
        order(9, now.minusDays(7));
        order(70, now.minusYears(1));

        home.findViewById(R.id.img_intelligence).performClick();
        TestHost.pin("1234");
        Intelligence bi = Till.next(home, Intelligence.class);
        List<Fragment> tabs = bi.getSupportFragmentManager().getFragments();
        Fragment sales = tabs.stream().filter(f -> f instanceof Sales).findFirst().get();
        assertEquals("40.00", ((TextView) sales.getView().findViewById(R.id.txt_total_sales)).getText().toString());
        CategorySeries pie = (CategorySeries) chart(sales).dataset;
        assertArrayEquals(items, pie.categories.toArray());

        List<XYSeries> weeks = ((XYMultipleSeriesDataset) chart(tabs.stream().filter(f -> f instanceof WeeklyTrend).findFirst().get()).dataset).series;
        // Weekly series 0 is this week and series 1 the one before, indexed by Joda day of week
        // (Monday is 1). Seven days back falls on the same weekday.
        assertEquals(40, y(weeks.get(0), now.getDayOfWeek()), 0);
        assertEquals(9, y(weeks.get(1), now.getDayOfWeek()), 0);

        List<XYSeries> years = ((XYMultipleSeriesDataset) chart(tabs.stream().filter(f -> f instanceof YearlyTrend).findFirst().get()).dataset).series;
        // The order from a week ago joins this month only if it falls in the same month. On the
        // 3rd, for example, it lands in the previous month, so the expected figure is 40, not 49.
        double thisMonth = 40 + (now.minusDays(7).getMonthOfYear() == now.getMonthOfYear() ? 9 : 0);
        assertEquals(thisMonth, y(years.get(0), now.getMonthOfYear()), 0);
        assertEquals(70, y(years.get(1), now.getMonthOfYear()), 0);
    }
}
