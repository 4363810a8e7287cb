/*
 * Turns a Border's point list into an android.graphics.Path by moving to the first point, drawing
 * straight lines through the others in list order and closing back to the start.
 */
package app.track;

import android.graphics.Path;

/**
 * Builds the drawing path of a border from its screen coordinates.
 */
public final class PathBuilder {

    private PathBuilder() {
    }

    /**
     * A closed path through the points in order; an empty border gives an empty path.
     */
    public static Path build(Border border) {
        Path path = new Path();
        for (int i = 0; i < border.points.size(); i++) {
            BorderPoint p = border.points.get(i);
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        // Guarding on size leaves the path of an empty border with no operations at all.
        if (border.points.size() > 0) {
            path.close();
        }
        return path;
    }
}
