/*
 * Holds one map region: fixed data from construction, plus border lists whose point objects
 * MapProjection rewrites on every frame. A tap goes first through contains, a cheap box check that
 * uses precomputed extreme-point indexes for each contour, and then through hitTest, an even-odd
 * test on the exact contours of one draw mode. The bounds are computed once from a PointRecord
 * extent and the label point and do not follow later projection. Only the state, area, visibility
 * and neighbour list change after construction.
 */
package app.track;

import java.util.ArrayList;

/**
 * One region of the map: its location, type, owner key, layer, size and value, its borders in
 * two draw modes (contours for mode 1, iso borders for mode 2) with their point indexes, its
 * label point, neighbours and the state the map view marks it with.
 */
public class MapRegion {

    private Location location;
    private String title;
    private int type;
    private int baseWidth;
    private int baseHeight;
    private String ownerKey;
    private int layer;
    private int selectable;
    private int size;
    private int value;
    private ArrayList borders; // List[Border]
    /**
     * Parallel to borders: entry i gives the positions of the leftmost, rightmost, top and bottom
     * points of contour i; isoBorderIndexes pairs with isoBorders in the same way.
     */
    private ArrayList borderIndexes; // List[PointIndex]
    private ArrayList isoBorders; // List[Border]
    private ArrayList isoBorderIndexes; // List[PointIndex]
    private BorderPoint labelPoint;
    private Bounds bounds;
    private int area;
    private String neighborCodes;
    private int state;
    private int visible = 0;
    /**
     * Starts empty and is filled through getNeighbors, which returns this list itself.
     */
    private ArrayList neighbors = new ArrayList(); // List[Neighbor]

    /**
     * The bounds are taken once from the extent of the contours and the label point: width and
     * height are the extent's size, x and y the label point's map coordinates.
     */
    public MapRegion(Location location, String title, int type, int baseWidth, int baseHeight, String ownerKey, int layer, int selectable, int size, int value, ArrayList borders, ArrayList borderIndexes, ArrayList isoBorders, ArrayList isoBorderIndexes, BorderPoint labelPoint, PointRecord extent, int area, String neighborCodes, int state) {
        this.location = location;
        this.title = title;
        this.type = type;
        this.baseWidth = baseWidth;
        this.baseHeight = baseHeight;
        this.ownerKey = ownerKey;
        this.layer = layer;
        this.selectable = selectable;
        this.size = size;
        this.value = value;
        this.borders = borders;
        this.borderIndexes = borderIndexes;
        this.isoBorders = isoBorders;
        this.isoBorderIndexes = isoBorderIndexes;
        this.labelPoint = labelPoint;
        // TrackPath keeps minX in extent.x, minY in extent.width, maxX in extent.scaleX and maxY
        // in extent.offsetX.
        this.bounds = new Bounds(extent.scaleX - extent.x, extent.offsetX - extent.width, labelPoint.baseX, labelPoint.baseY);
        this.area = area;
        this.neighborCodes = neighborCodes;
        this.state = state;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Same object as getLocation().
     */
    public Location getKey() {
        return location;
    }

    public String getCode() {
        return location.getCode();
    }

    public int getType() {
        return type;
    }

    public int getLayer() {
        return layer;
    }

    /**
     * 1 when a tap can select the region, 0 when it cannot.
     */
    public int isSelectable() {
        return selectable;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public ArrayList getNeighbors() {
        return neighbors;
    }

    public String getNeighborCodes() {
        return neighborCodes;
    }

    public String getOwnerKey() {
        return ownerKey;
    }

    public int getSize() {
        return size;
    }

    public int getValue() {
        return value;
    }

    public int getArea() {
        return area;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public Bounds getBounds() {
        return bounds;
    }

    public BorderPoint getLabelPoint() {
        return labelPoint;
    }

    public ArrayList getBorders() {
        return borders;
    }

    public ArrayList getBorderIndexes() {
        return borderIndexes;
    }

    public ArrayList getIsoBorders() {
        return isoBorders;
    }

    public ArrayList getIsoBorderIndexes() {
        return isoBorderIndexes;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    /**
     * Quick test against the screen boxes of the contours of both draw modes. A point outside
     * every box is outside the region; a point inside a box still needs hitTest.
     */
    public boolean contains(float x, float y) {
        // The iso-border boxes are checked only when no contour box matched.
        return boxContains(borders, borderIndexes, x, y) || boxContains(isoBorders, isoBorderIndexes, x, y);
    }

    private boolean boxContains(ArrayList list, ArrayList indexes, float x, float y) {
        for (int i = 0; i < list.size(); i++) {
            Border border = (Border) list.get(i);
            // indexes needs at least as many entries as list, or this get throws.
            PointIndex index = (PointIndex) indexes.get(i);
            // Empty contours are skipped, because their indexes would point at no element.
            if (border.points.size() == 0) {
                continue;
            }
            // Four index lookups replace a scan of every point. The values are the current screen
            // coordinates, so the box follows the last projection. The edges are inclusive and y
            // grows downward, so the minimum y is the top.
            float left = border.points.get(index.minXIndex).x;
            float right = border.points.get(index.maxXIndex).x;
            float top = border.points.get(index.minYIndex).y;
            float bottom = border.points.get(index.maxYIndex).y;
            if (x >= left && x <= right && y >= top && y <= bottom) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact test on the screen coordinates of the borders of the given draw mode (1 contours, 2
     * iso borders): even-odd ray casting on each contour. Returns the location id when the point
     * lies inside any contour, else 0.
     */
    public long hitTest(int drawMode, float x, float y) {
        ArrayList list = drawMode == 2 ? isoBorders : borders;
        for (int i = 0; i < list.size(); i++) {
            Border border = (Border) list.get(i);
            int n = border.points.size();
            boolean inside = false;
            // k trails j by one point and starts at the last point, so the first pair is the
            // closing edge from the last point back to the first.
            for (int j = 0, k = n - 1; j < n; k = j++) {
                BorderPoint a = border.points.get(j);
                BorderPoint b = border.points.get(k);
                // The edge a-b crosses the horizontal ray to the right of (x, y).
                if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                    inside = !inside;
                }
            }
            if (inside) {
                // The first contour that contains the point decides; the remaining contours are
                // not tested.
                return location.getId();
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return location.getCode() + " " + title;
    }
}
