/*
 * Builds a textured rectangle of a given width and height around a center point, with y growing
 * upward, as a four-vertex sprite drawn as two triangles.
 */
package com.norralin.ubimaplib.model.gl;

import android.graphics.PointF;

/** 
 * 以中心点为基准的贴图精灵<br />
 * 注：图片的坐标系统为游戏坐标系统(屏幕坐标系-y<br/>
 * */
public class CenteredSprite extends TextureSprite {

	protected PointF center;

	public CenteredSprite(TextureRef tex, PointF center, float width,
			float height, int type, int group) {
		super(4, 1, tex, type, group);
		this.center = center;
		buildVertices(width, height);
	}

	protected void buildVertices(float width, float height) {
		// Triangles 0-1-2 and 0-2-3 cover the quad; center (0,0) with size 2 by 2 gives corners
		// (-1,1), (-1,-1), (1,-1), (1,1).
		indices.put(INDICES);

		vertices.clear();

		setVertex2D(center.x - width / 2, center.y + height / 2, VERTEX_UPPERLEFT);
		setVertex2D(center.x - width / 2, center.y - height / 2, VERTEX_BOTTOMLEFT);
		setVertex2D(center.x + width / 2, center.y - height / 2, VERTEX_BOTTOMRIGHT);
		setVertex2D(center.x + width / 2, center.y + height / 2, VERTEX_UPPERRIGHT);

		if (hasTexture()) {
			setUV(0, 1, VERTEX_UPPERLEFT);
			setUV(0, 0, VERTEX_BOTTOMLEFT);
			setUV(1, 0, VERTEX_BOTTOMRIGHT);
			setUV(1, 1, VERTEX_UPPERRIGHT);
		}
	}

	public PointF getCenter() {
		return center;
	}

}
