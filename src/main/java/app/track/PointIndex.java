/*
 * Holds the bounding box of one contour as public fields that the constructor sets and callers may
 * change: for each side, the position of its extreme point in the Border's point list, its
 * coordinate value and a flag, plus a centre and a focus point.
 */
package app.track;

/**
 * Bounding box of one contour: the indexes of its extreme points in the Border, their values, the
 * flags that tell whether each value is set, and the box centre and focus.
 */
public class PointIndex {

    /**
     * Positions in the Border's point list, not coordinates, so they only mean something for the
     * Border the box was built from.
     */
    public int minXIndex;
    public int maxXIndex;
    public int minYIndex;
    public int maxYIndex;

    public float minX;
    public float maxX;
    public float minY;
    public float maxY;

    /**
     * A min or max value should be read only when its flag is true; the constructor stores
     * whatever value it is given either way.
     */
    public boolean hasMinX;
    public boolean hasMaxX;
    public boolean hasMinY;
    public boolean hasMaxY;

    public float centerX;
    public float centerY;
    public float focusX;
    public float focusY;

    /**
     * Copies all sixteen arguments unchanged; nothing checks that a min is below its max or that
     * an index is in range.
     */
    public PointIndex(int minXIndex, int maxXIndex, int minYIndex, int maxYIndex, float minX, float maxX, float minY, float maxY, boolean hasMinX, boolean hasMaxX, boolean hasMinY, boolean hasMaxY, float centerX, float centerY, float focusX, float focusY) {
        this.minXIndex = minXIndex;
        this.maxXIndex = maxXIndex;
        this.minYIndex = minYIndex;
        this.maxYIndex = maxYIndex;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.hasMinX = hasMinX;
        this.hasMaxX = hasMaxX;
        this.hasMinY = hasMinY;
        this.hasMaxY = hasMaxY;
        this.centerX = centerX;
        this.centerY = centerY;
        this.focusX = focusX;
        this.focusY = focusY;
    }
}
