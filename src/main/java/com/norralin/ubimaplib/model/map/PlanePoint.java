/*
 * Mutable 2D point whose distanceTo returns the straight-line Euclidean distance, computed in
 * double and narrowed to float.
 */
package com.norralin.ubimaplib.model.map;

@SuppressWarnings("WeakerAccess")
public class PlanePoint {
    public float x;

    public float y;

    public PlanePoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float distanceTo(PlanePoint p) {
        return (float) Math.sqrt((p.x - x) * (p.x - x) + (p.y - y) * (p.y - y));
    }
}
