/*
 * Accumulates a route as interleaved x,y floats in a growable FloatBuffer, together with a total
 * distance set separately; PathGraph fills it while computing shortest routes. Points are appended
 * with relative puts and read back by index with absolute gets.
 */
package com.norralin.ubimaplib.model.map;

import java.nio.FloatBuffer;

@SuppressWarnings("WeakerAccess")
public class Path {
    private FloatBuffer points;
    private float distance;
    private int capacity = 20;
    @SuppressWarnings("unused")
    private int count = 0;

    public Path() {
        points = FloatBuffer.allocate(capacity);
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getDistance() {
        return this.distance;
    }

    /**
     * Flipping limits the old buffer to the written floats, so the copy leaves newBuf positioned
     * right after them, ready for more appends.
     */
    private void grow() {
        FloatBuffer newBuf = FloatBuffer.allocate(this.capacity * 2);
        points.flip();
        newBuf.put(points);
        capacity *= 2;
        points = newBuf;
    }

    public void addPoint(PlanePoint p) {
        addPoint(p.x, p.y);

    }

    public int getPointCount() {
        return points.position() / 2;
    }

    public void addPoint(float x, float y) {
        // The initial capacity of 20 floats holds ten points; the eleventh call doubles it to 40.
        if (points.position() + 2 > capacity) grow();
        points.put(x).put(y);
        count += 2;
    }

    public PlanePoint getPoint(int index) {
        return new PlanePoint(points.get(index * 2), points.get(index * 2 + 1));
    }


    public FloatBuffer getPoints() {
        return points;
    }

    @Override
    public String toString() {
        StringBuilder strb = new StringBuilder();
        strb.append("path: distance=").append(distance);
        float[] m = points.duplicate().array();
        for (int i = 0; i < m.length / 2; i++) {
            strb.append("(").append(m[i * 2]).append(",").append(m[i * 2 + 1]).append(")").append("->");
        }
        return strb.toString();
    }
}
