/*
 * Builds a textured strip centered on the origin whose texture coordinates scale with count so the
 * bitmap repeats along it, in the TEMPGROUND group with layer -1.
 */
package com.norralin.ubimaplib.model.gl;

import android.graphics.Bitmap;

import com.norralin.ubimaplib.internal.Preconditions;

public class RepeatedQuad extends Polygon{

	private float repeatCount;
	
	public RepeatedQuad(Bitmap tex, float width, float count) {
		super(4, 1, tex, TEMPGROUND);
		
		Preconditions.checkArgument(count > 0, "count must be positive.");
		// Must be set before buildVertices, whose texture coordinates read it.
		this.repeatCount = count;
		
		buildVertices(width * 2, 2);
	}

	protected void buildVertices(float width, float height) {
		indices.put(INDICES);

		vertices.clear();

		setVertex2D(0 - width / 2, 0 + height / 2, VERTEX_UPPERLEFT);
		setVertex2D(0 - width / 2, 0 - height / 2, VERTEX_BOTTOMLEFT);
		setVertex2D(0 + width / 2, 0 - height / 2, VERTEX_BOTTOMRIGHT);
		setVertex2D(0 + width / 2, 0 + height / 2, VERTEX_UPPERRIGHT);

		if (hasTexture()) {
			setUV(0, 0, VERTEX_UPPERLEFT);
			// With width 5 and count 10 the quad is 10 by 2, giving u = 1/10 * 2/10 * 10 = 0.2 and
			// v = 1/10 * 10 = 1.
			setUV( 1 / width * (height / width) * repeatCount,0, VERTEX_BOTTOMLEFT);
			setUV( 1 / width * (height / width) * repeatCount,1 / width * repeatCount , VERTEX_BOTTOMRIGHT);
			setUV(0, 1 / width * repeatCount, VERTEX_UPPERRIGHT);
		}
	}

}
