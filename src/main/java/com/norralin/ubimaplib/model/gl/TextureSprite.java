package com.norralin.ubimaplib.model.gl;

public class TextureSprite extends Polygon {
	private TextureRef texture;
	private int textureId;

	/**
	 * tex must be non-null. Its bitmap decides whether the polygon is textured.
	 */
	public TextureSprite(int vertexCount, int type, TextureRef tex, int renderType, int layer) {
		super(vertexCount, type, tex.getBitmap(), renderType, layer);
		this.texture = tex;
	}
	
	/**
	 * Leaves texture null, so getHandler throws until a texture exists.
	 */
	public TextureSprite(){}

	public void setHandler(int handler) {
		if (texture != null) {
			texture.setHandler(handler);
		}
	}
	
	@Override
	public synchronized void recycle(){
		super.recycle();
		// After recycle, setHandler does nothing and getHandler throws NullPointerException.
		texture = null;
	}
	
	public int getHandler() {
		return texture.getHandler();
	}	
	
	public final int getTextureId(){
		return textureId;
	}
	
	public final void setTextureId(int textureId){
		this.textureId = textureId;
	}

}
