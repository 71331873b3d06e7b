// Stand-in for achartengine's renderer of one series. Nothing draws the chart, so how it would
// look is taken and not kept.
package org.achartengine.renderer;

public class SimpleSeriesRenderer {

    public void setColor(int color) {
    }
}
