/*
 * Parses a path string of 'M'-separated contours into BorderPoint outlines and matching PointIndex
 * bounds, then derives a whole-path extent and a focus point. The constructor only stores the
 * strings; parse must run before contours, bounds, longestIndex or the computed focus mean
 * anything. An optional start offset shifts coordinates and can push points near each contour's
 * right edge. The focus is either given outright or taken from the center of the contour with the
 * most entries.
 */
package app.track;

import android.content.Context;

import java.util.ArrayList;

import util.ImageUtils;

// Path outline parsed into contours with their bounds

public class TrackPath {

    private String pathData;
    /**
     * Comma-separated "x,y" or "x,y,depth"; an empty string means no offset.
     */
    private String startOffset;
    /**
     * Comma-separated "x,y" that replaces the computed focus; an empty string means the longest
     * contour's center is used.
     */
    private String focusOverride;

    public ArrayList contours = null;   // List[Border]

    public ArrayList bounds = null; // List[PointIndex]

    /**
     * Index into contours and bounds of the contour with the most space-separated entries; parse
     * does not reset it.
     */
    public int longestIndex;

    public BorderPoint focus = new BorderPoint (0f, 0f); // focal point

    /**
     * Holds the whole path's bounds: x and y both get the smallest x, width and height the
     * smallest y, scaleX and scaleY the largest x, offsetX and offsetY the largest y; visible
     * marks it as seeded.
     */
    public PointRecord extent = new PointRecord (0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);

    public TrackPath (Context context, String pathData, String startOffset, String focusOverride) {
        this.pathData = pathData;
        this.startOffset = startOffset;
        this.focusOverride = focusOverride;
    }

    // Each contour starts with 'M'. Its points are space-separated "x,y" pairs;
    // a 'V' entry reuses the previous x and an 'H' entry reuses the previous y.

    public void parse (String parentPath, int axis, int inset) {
        // Both lists are replaced and the extent starts over on every call, so a second parse
        // never appends to earlier results. bounds and contours stay index-aligned, with one
        // PointIndex per Border.
        this.contours = new ArrayList ();
        this.bounds = new ArrayList ();
        this.extent.visible = false;
        try {
            // Text before the first 'M' lands in segments[0] and is skipped, because the loop
            // starts at 1.
            String [] segments = pathData.split ("M");
            float ax = 0f;
            float by = 0f;
            float cz = 0f; // offsets
            if (!startOffset.equals ("")) {
                String [] offsets = startOffset.split (",");
                // A start offset with fewer than two values throws here, and the catch ends parse
                // with empty lists.
                ax = ImageUtils.toFloat (offsets [0]);
                by = ImageUtils.toFloat (offsets [1]);
                if (offsets.length == 3) {
                    cz = ImageUtils.toFloat (offsets [2]);
                }
            }
            int greatestCount = 0;
            for (int z = 1; z < segments.length; z++) { // one contour each
                String [] hexads = segments [z].split (" ");
                ArrayList points = new ArrayList (); // List[BorderPoint]
                Border border = new Border (points);
                PointIndex index = new PointIndex (0, 0, 0, 0, 0f, 0f, 0f, 0f, false, false, false, false, 0f, 0f, 0f, 0f);
                float lastX = 0f;
                float lastY = 0f;
                float currentX = 0f;
                float currentY = 0f;
                for (int h = 0; h < hexads.length; h++) {

                    // tidy up any H or V in the encoding
                    if (hexads[h].contains ("V")) {
                        // E.g. "V5" becomes lastX followed by ",5", keeping x and taking the new
                        // y; lastX is the raw value, without the start offset.
                        hexads [h] = hexads [h].replace ("V", ImageUtils.floatToString (lastX) + ",");
                    }
                    if (hexads[h].contains ("H")) {
                        // E.g. "H7" becomes "7," followed by lastY, taking the new x and keeping
                        // y.
                        hexads [h] = hexads [h].replace ("H", "") + "," + ImageUtils.floatToString (lastY);
                    }

                    // A leading or doubled space gives an empty entry; it splits to one element,
                    // so reading pairs[1] throws and parse stops.
                    String [] pairs = hexads [h].split (",");

                    // When inset is not 1, only the first entry sets the position, so every later
                    // point repeats the first point; ax and by are added to the position.
                    if (inset == 1 || h == 0) {
                        currentX = ImageUtils.toFloat (pairs [0]) + 0f + ax;
                        currentY = ImageUtils.toFloat (pairs [1]) + 0f + by;
                    }
                    lastX = ImageUtils.toFloat (pairs [0]);
                    lastY = ImageUtils.toFloat (pairs [1]);

                    BorderPoint point = new BorderPoint (currentX, currentY);
                    border.points.add (point);

                    // The first point seeds both min and max on each axis, together with its entry
                    // index h.
                    if (!index.hasMinX) {
                        index.minXIndex = h;
                        index.minX = currentX;
                        index.maxXIndex = h;
                        index.maxX = currentX;
                        index.hasMinX = true;
                        index.hasMaxX = true;
                    }
                    if (!index.hasMinY) {
                        index.minYIndex = h;
                        index.minY = currentY;
                        index.maxYIndex = h;
                        index.maxY = currentY;
                        index.hasMinY = true;
                        index.hasMaxY = true;
                    }
                    if (index.minX > currentX) {
                        index.minX = currentX;
                        index.minXIndex = h;
                    }
                    if (index.maxX < currentX) {
                        index.maxX = currentX;
                        index.maxXIndex = h;
                    }
                    if (index.minY > currentY) {
                        index.minY = currentY;
                        index.minYIndex = h;
                    }
                    if (index.maxY < currentY) {
                        index.maxY = currentY;
                        index.maxYIndex = h;
                    }
                }
                // Shift the points near the right edge by the depth offset
                if (cz != 0f) {
                    for (int a = 0; a < border.points.size (); a++) {
                        BorderPoint p = border.points.get (a);
                        // E.g. maxX 100 and cz 5: points with x above 95 move right by 5 and maxX
                        // becomes 105; a negative cz moves them left instead.
                        if (Math.abs (index.maxX - p.x) < Math.abs (cz)) {
                            p.x = p.x + cz;
                            p.baseX = p.baseX + cz;
                        }
                    }
                    index.maxX = index.maxX + cz;
                }
                // Find longest path in list
                if (greatestCount < hexads.length) {
                    // Strict < keeps the earlier contour on a tie; z - 1 turns the segment number
                    // into a contours index, because segments[0] is skipped.
                    greatestCount = hexads.length;
                    this.longestIndex = z - 1;
                }
                // The center is the middle of the contour's bounding box, e.g. x from 10 to 30
                // gives 20, and it is the contour's default focus.
                index.centerX = (index.minX + index.maxX) / 2f;
                index.centerY = (index.minY + index.maxY) / 2f;
                index.focusX = index.centerX;
                index.focusY = index.centerY;

                // The first contour seeds the extent; later ones can only widen it.
                if (!this.extent.visible) {
                    this.extent.y = index.minX;
                    this.extent.x = index.minX;
                    this.extent.height = index.minY;
                    this.extent.width = index.minY;
                    this.extent.scaleY = index.maxX;
                    this.extent.scaleX = index.maxX;
                    this.extent.offsetY = index.maxY;
                    this.extent.offsetX = index.maxY;
                    this.extent.visible = true;
                } else {
                    // Save dimensions for whole path
                    if (this.extent.y > index.minX) {
                        this.extent.y = index.minX;
                        this.extent.x = index.minX;
                    }
                    if (this.extent.height > index.minY) {
                        this.extent.height = index.minY;
                        this.extent.width = index.minY;
                    }
                    if (this.extent.scaleY < index.maxX) {
                        this.extent.scaleY = index.maxX;
                        this.extent.scaleX = index.maxX;
                    }
                    if (this.extent.offsetY < index.maxY) {
                        this.extent.offsetY = index.maxY;
                        this.extent.offsetX = index.maxY;
                    }
                }

                this.bounds.add (index);
                this.contours.add (border);
            }
            // An override with fewer than two values throws, and the catch leaves focus as it was.
            if (!this.focusOverride.equals ("")) {
                String [] split = this.focusOverride.split (",");
                this.focus.baseX = ImageUtils.toFloat (split [0]);
                this.focus.baseY = ImageUtils.toFloat (split [1]);
                this.focus.x = ImageUtils.toFloat (split [0]);
                this.focus.y = ImageUtils.toFloat (split [1]);
            }
            else {
                // With no contour, bounds is empty, get throws, and the catch leaves focus
                // unchanged.
                PointIndex index = (PointIndex) this.bounds.get (this.longestIndex);
                this.focus.baseX = index.focusX;
                this.focus.baseY = index.focusY;
                this.focus.x = this.focus.baseX;
                this.focus.y = this.focus.baseY;
            }
        }
        catch (Exception e) { }
    }

}

// end file
