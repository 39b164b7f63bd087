/*
 * Makes a centered sprite sized from its bitmap times one scale factor used for both axes, and
 * keeps that size. Through the constructor chain it gets group FOREGROUND and layer -1.
 */
package com.norralin.ubimaplib.model.gl;

import android.graphics.PointF;

/** 
 * 以中心点为基准的贴图精灵<br />
 * 注：图片的坐标系统为游戏坐标系统(屏幕坐标系-y<br/>
 * */
public class ScaledSprite extends CenteredSprite{

	private float width, height;
	
	private ScaledSprite(TextureRef tex, PointF center, float width,	float height, int group) {
		super(tex, center, width, height, group, -1);
		this.width = width;
		this.height = height;
	}
	
	public ScaledSprite(TextureRef tex, PointF center, float scaleX){
		this(tex, center, tex.getBitmap().getWidth() * scaleX, tex.getBitmap().getHeight() * scaleX, FOREGROUND);
	}

	public float getWidth(){
		return width;
	}
	
	public float getHeight(){
		return height;
	}
	
}
