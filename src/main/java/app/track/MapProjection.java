/*
 * Recomputes the screen position of every border point and label point of the shared regions from
 * their fixed map coordinates, one draw mode at a time. Each call to translate, setScale or
 * applyOffset changes one part of the transform and then reprojects every point, so the four calls
 * of a frame make four full passes. The limit fields hold the screen box of the last fitted
 * region, which is used to clamp dragging. The two coordinate helpers compute the same transform
 * for single values without touching any point.
 */
package app.track;

import android.content.Context;

import eu.valriza.game.asiamap.TMApplication;

import java.util.ArrayList;

/**
 * Projects the map coordinates (baseX/baseY) of the region borders and label points to screen
 * coordinates: screen = (map - pan) * scale + pan + offset. MapView sets the projection on every
 * frame with translate(-pan), setScale, applyOffset(pan) and applyOffset(offset), and then fits
 * the whole-map region to get the drag limits.
 */
public class MapProjection {

    /**
     * The game model's own MapRegion objects, so states set through the model show here.
     */
    public ArrayList regions; // List[MapRegion]

    private int screenWidth;
    private int screenHeight;
    /**
     * Selects the border set to project and fit: 2 means the iso borders, any other value the
     * contours.
     */
    private int drawMode = 1;
    private int rotation = 0;

    /**
     * The running transform, applied as (base + translate) * scale + offset; translate resets the
     * other three.
     */
    private float translateX = 0f;
    private float translateY = 0f;
    private float scale = 1f;
    private float offsetX = 0f;
    private float offsetY = 0f;

    /**
     * Edges of the last fitted region in screen coordinates, or the raw map size after setMapSize.
     */
    private float minX = 0f;
    private float maxX = 0f;
    private float minY = 0f;
    private float maxY = 0f;

    /**
     * The regions come from the game the application's cache manager holds; without one the list
     * is empty.
     */
    public MapProjection(Context context, int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        try {
            regions = ((TMApplication) context.getApplicationContext()).getCacheManager().getGame().getRegions();
        } catch (Exception e) {
            regions = new ArrayList();
        }
    }

    /**
     * The drag limits start as the whole map at scale 1, until the first fitRegion.
     */
    public void setMapSize(float x, float y) {
        minX = 0f;
        minY = 0f;
        maxX = x;
        maxY = y;
    }

    public void setDrawMode(int drawMode) {
        this.drawMode = drawMode;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public float getMinX() {
        return minX;
    }

    public float getMaxX() {
        return maxX;
    }

    public float getMinY() {
        return minY;
    }

    public float getMaxY() {
        return maxY;
    }

    /**
     * Starts a new projection for the draw mode, shifted by (dx, dy) at scale 1 with no offset.
     */
    public void translate(int drawMode, float dx, float dy) {
        this.drawMode = drawMode;
        translateX = dx;
        translateY = dy;
        // Resetting scale and offsets makes translate the start of each frame; without it,
        // applyOffset would keep adding to the previous frame's offsets.
        scale = 1f;
        offsetX = 0f;
        offsetY = 0f;
        project();
    }

    public void setScale(int drawMode, float scale) {
        this.drawMode = drawMode;
        this.scale = scale;
        // Example: a map x of 300 after translate(-100) projects to 200; setScale(2) then gives
        // 400, applyOffset(100) gives 500 and applyOffset(10) gives 510, the same as
        // toScreenCoordinate(300, 10, 2, 100).
        project();
    }

    /**
     * Offsets add up, so the pan and the drag offset can be applied one after the other.
     */
    public void applyOffset(int drawMode, float dx, float dy) {
        this.drawMode = drawMode;
        offsetX += dx;
        offsetY += dy;
        project();
    }

    /**
     * Recomputes every point of the current draw mode from its map coordinates, never from its
     * earlier screen value, because both modes can share the same Border objects.
     */
    private void project() {
        for (int i = 0; i < regions.size(); i++) {
            MapRegion region = (MapRegion) regions.get(i);
            // Only the current mode's borders are written here; points of the other mode keep the
            // screen values of their last projection.
            ArrayList list = drawMode == 2 ? region.getIsoBorders() : region.getBorders();
            for (int j = 0; j < list.size(); j++) {
                Border border = (Border) list.get(j);
                for (int k = 0; k < border.points.size(); k++) {
                    projectPoint(border.points.get(k));
                }
            }
            // The label point is projected too, so labels move with the borders.
            projectPoint(region.getLabelPoint());
        }
    }

    private void projectPoint(BorderPoint p) {
        p.x = (p.baseX + translateX) * scale + offsetX;
        p.y = (p.baseY + translateY) * scale + offsetY;
    }

    /**
     * Keeps the screen box of the region's projected points as the map edges. A null region leaves
     * the edges as they are.
     */
    public void fitRegion(MapRegion region) {
        if (region == null) {
            return;
        }
        ArrayList list = drawMode == 2 ? region.getIsoBorders() : region.getBorders();
        // The first point overwrites the old edges instead of being compared with them; a region
        // with no points leaves the edges unchanged.
        boolean first = true;
        for (int j = 0; j < list.size(); j++) {
            Border border = (Border) list.get(j);
            for (int k = 0; k < border.points.size(); k++) {
                BorderPoint p = border.points.get(k);
                // These are projected screen coordinates, so fit only after the frame's projection
                // calls.
                if (first || p.x < minX) minX = p.x;
                if (first || p.x > maxX) maxX = p.x;
                if (first || p.y < minY) minY = p.y;
                if (first || p.y > maxY) maxY = p.y;
                first = false;
            }
        }
    }

    /**
     * Horizontal screen span that covers both regions: the right edge furthest right less the left
     * edge furthest left. 0 when a region is missing or has no points.
     */
    public float measureSpan(MapRegion a, MapRegion b) {
        if (a == null || b == null) {
            return 0f;
        }
        // The box starts inverted so that any point narrows it; if neither region has points it
        // stays inverted and the span is 0. Example: a covers x from 50 to 120 and b from 100 to
        // 300, giving 300 − 50 = 250.
        float[] box = new float[] { Float.MAX_VALUE, -Float.MAX_VALUE };
        spanOf(a, box);
        spanOf(b, box);
        if (box[0] > box[1]) {
            return 0f;
        }
        return box[1] - box[0];
    }

    private void spanOf(MapRegion region, float[] box) {
        ArrayList list = drawMode == 2 ? region.getIsoBorders() : region.getBorders();
        for (int j = 0; j < list.size(); j++) {
            Border border = (Border) list.get(j);
            for (int k = 0; k < border.points.size(); k++) {
                BorderPoint p = border.points.get(k);
                // Only x is tracked; the vertical extent plays no part in the span.
                if (p.x < box[0]) box[0] = p.x;
                if (p.x > box[1]) box[1] = p.x;
            }
        }
    }

    /**
     * Inverse of toScreenCoordinate: (screen - pan - offset) / scale + pan.
     */
    public float toMapCoordinate(float screen, float offset, float scale, float pan) {
        // Example: a screen value of 510 with offset 10, scale 2 and pan 100 gives (510 − 100 −
        // 10) / 2 + 100 = 300. A scale of 0 gives an infinite or NaN float rather than an
        // exception.
        return (screen - pan - offset) / scale + pan;
    }

    /**
     * (map - pan) * scale + pan + offset, the projection the frames use.
     */
    public float toScreenCoordinate(float map, float offset, float scale, float pan) {
        return (map - pan) * scale + pan + offset;
    }

    @Override
    public String toString() {
        return "MapProjection " + screenWidth + "x" + screenHeight + " r" + rotation;
    }
}
