/*
 * A plane point tagged with an id; PathGraph locates and matches nodes by comparing this id.
 */
package com.norralin.ubimaplib.model.map;

public class PathNode extends PlanePoint {
    public final long id;

    public PathNode(float x, float y, long id) {
        super(x, y);
        this.id = id;
    }

    public PathNode() {
        this(0, 0, 0);
    }

    @Override
    public String toString() {
        return "[Node: x=" + x + ", y=" + y + ", id=" + id + "]";
    }

}
