/*
 * Computes a region's area from the map coordinates of its contours with the shoelace formula; the
 * class only holds that static method.
 */
package app.track;

import java.util.ArrayList;

/**
 * Area of a region in map units, from the map coordinates of its borders.
 */
public final class AreaCalculator {

    private AreaCalculator() {
    }

    /**
     * Shoelace formula over each contour of getBorders(), using baseX/baseY, so the result does
     * not depend on the projection. The contours' areas are added up. For example, a 200 by 100
     * rectangle gives 20000.
     */
    public static double compute(MapRegion region) {
        double total = 0;
        ArrayList borders = region.getBorders();
        for (int i = 0; i < borders.size(); i++) {
            Border border = (Border) borders.get(i);
            int n = border.points.size();
            double sum = 0;
            for (int j = 0; j < n; j++) {
                BorderPoint a = border.points.get(j);
                BorderPoint b = border.points.get((j + 1) % n);
                // Both values become doubles before multiplying. Example: the triangle (0,0),
                // (4,0), (0,3) gives the terms 0, 12 and 0, a sum of 12 and an area of 6.
                sum += (double) a.baseX * b.baseY - (double) b.baseX * a.baseY;
            }
            // abs makes clockwise and anticlockwise contours count the same; a contour with no
            // points adds 0.
            total += Math.abs(sum) / 2.0;
        }
        return total;
    }
}
