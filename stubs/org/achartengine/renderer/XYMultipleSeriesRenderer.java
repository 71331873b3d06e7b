// Stand-in for achartengine's renderer of an XY chart. Nothing draws the chart, so how it would
// look is taken and not kept.
package org.achartengine.renderer;

public class XYMultipleSeriesRenderer extends DefaultRenderer {

    public void setChartTitle(String title) {
    }

    public void setYTitle(String title) {
    }

    public void setXLabels(int xLabels) {
    }

    public void addXTextLabel(double x, String text) {
    }

    public void setXAxisMin(double min) {
    }

    public void setXAxisMax(double max) {
    }

    public void setYAxisMin(double min) {
    }

    public void setYAxisMax(double max) {
    }
}
