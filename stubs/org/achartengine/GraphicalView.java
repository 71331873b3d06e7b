// Stand-in for achartengine's chart view: an empty View that keeps the chart's data (a
// CategorySeries or an XYMultipleSeriesDataset) and renderer, for a run to read.
package org.achartengine;

import android.content.Context;
import android.view.View;

import org.achartengine.renderer.DefaultRenderer;

public class GraphicalView extends View {

    public final Object dataset;
    public final DefaultRenderer renderer;

    GraphicalView(Context context, Object dataset, DefaultRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }
}
