// Stand-in for achartengine's time series, which the app fills as a plain XYSeries.
package org.achartengine.model;

public class TimeSeries extends XYSeries {

    public TimeSeries(String title) {
        super(title);
    }
}
