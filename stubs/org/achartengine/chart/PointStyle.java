// Stand-in for achartengine's point shapes.
package org.achartengine.chart;

public enum PointStyle {
    SQUARE, DIAMOND
}
