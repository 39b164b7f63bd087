package com.norralin.ubimaplib.model.gl;

import android.graphics.Bitmap;

import com.norralin.ubimaplib.internal.Preconditions;

/**
 * Holds a bitmap and the positive handle set for it. The handle reads 0 until setHandle is
 * called.
 */
public class TextureRef {

	private Bitmap bitmap;
	private int handle;

	public TextureRef(Bitmap tex) {
		bitmap = tex;
	}

	public void setHandle(int handle) {
		// Zero and negative handles are rejected.
		Preconditions.checkArgument(handle > 0, "handle must be positive");
		this.handle = handle;
	}
	
	public Bitmap getBitmap(){
		return bitmap;
	}

	public int getHandle() {
		return this.handle;
	}

}
