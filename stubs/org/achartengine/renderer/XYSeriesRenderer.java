// Stand-in for achartengine's renderer of one XY series. Nothing draws the chart, so how it would
// look is taken and not kept.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

    public void setDisplayChartValues(boolean display) {
    }

    public void setChartValuesSpacing(float spacing) {
    }

    public void setPointStyle(PointStyle style) {
    }

    public void setFillPoints(boolean fill) {
    }
}
