package com.norralin.ubimaplib.model.gl;

/**
 * What MapDataReader writes a mesh into: 2D vertices by number, then triangles by number.
 */
public interface Mesh {

	Mesh setVertex2D(float x, float y, int location);

	Mesh setTriangle(int point1, int point2, int point3, int triangleNo);
}
