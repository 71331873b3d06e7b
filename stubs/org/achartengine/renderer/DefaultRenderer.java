// Stand-in for achartengine's chart renderer. Nothing draws the chart, so how it would look is
// taken and not kept.
package org.achartengine.renderer;

public class DefaultRenderer {

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
    }

    public void setClickEnabled(boolean enabled) {
    }

    public void setPanEnabled(boolean enabled) {
    }

    public void setShowLegend(boolean showLegend) {
    }

    public void setLabelsTextSize(float textSize) {
    }
}
