package com.norralin.ubimaplib.model.gl;

public class TextureSprite extends Polygon {
	private TextureRef texture;
	private int vertexBufferId;

	/**
	 * tex must be non-null. Its bitmap decides whether the polygon is textured.
	 */
	public TextureSprite(int vertexCount, int type, TextureRef tex, int renderType, int layer) {
		super(vertexCount, type, tex.getBitmap(), renderType, layer);
		this.texture = tex;
	}
	
	/**
	 * Leaves texture null, so getHandle throws until a texture exists.
	 */
	public TextureSprite(){}

	public void setHandle(int handle) {
		if (texture != null) {
			texture.setHandle(handle);
		}
	}
	
	@Override
	public synchronized void recycle(){
		super.recycle();
		// After recycle, setHandle does nothing and getHandle throws NullPointerException.
		texture = null;
	}
	
	public int getHandle() {
		return texture.getHandle();
	}	
	
	public final int getVertexBufferId(){
		return vertexBufferId;
	}
	
	public final void setVertexBufferId(int vertexBufferId){
		this.vertexBufferId = vertexBufferId;
	}

}
