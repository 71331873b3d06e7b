// Stand-in for achartengine's bar chart: only its kinds, which the factory takes.
package org.achartengine.chart;

public class BarChart {

    public enum Type {
        DEFAULT
    }
}
