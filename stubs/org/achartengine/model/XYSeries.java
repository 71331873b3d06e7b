// Stand-in for achartengine's series of (x, y) points: it keeps its title and points in the order
// added.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

    public final String title;
    public final List<double[]> points = new ArrayList<>();

    public XYSeries(String title) {
        this.title = title;
    }

    public void add(double x, double y) {
        points.add(new double[]{x, y});
    }
}
