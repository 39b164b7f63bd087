package com.norralin.ubimaplib.model.gl;

import android.graphics.Bitmap;

import com.norralin.ubimaplib.internal.Preconditions;

/**
 * Holds a bitmap and the positive handle set for it. The handle reads 0 until setHandler is
 * called.
 */
public class TextureRef {

	private Bitmap bitmap;
	private int handler;

	public TextureRef(Bitmap tex) {
		bitmap = tex;
	}

	public void setHandler(int handler) {
		// Zero and negative handles are rejected.
		Preconditions.checkArgument(handler > 0, "handler must be positive");
		this.handler = handler;
	}
	
	public Bitmap getBitmap(){
		return bitmap;
	}

	public int getHandler() {
		return this.handler;
	}

}
