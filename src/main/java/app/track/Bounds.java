/*
 * A plain mutable box record used by border points and region bounds; its constructor takes the
 * size before the position.
 */
package app.track;

/**
 * A position with a width and a height. The fields are public, so they can be read and set from
 * other packages.
 */
public class Bounds {

    public float x;

    public float y;

    public float width;

    public float height;

    public Bounds(float width, float height, float x, float y) {
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }
}
