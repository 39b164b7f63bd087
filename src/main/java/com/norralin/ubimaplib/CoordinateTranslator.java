package com.norralin.ubimaplib;

/**
 * Interface for defining a coordinate translator. 
 * <p>
 * A coordinate translator maps a pair (x,y) of a source coordinate system to (x', y')
 * of a target coordinate system.
 */
public interface CoordinateTranslator {
    
    /**
     * Translate the coordinate pair (x,y) to a pair (x2, y2) of the target coordinate system.
     * @param x to be translated from the source coordinate system
     * @param y to be translated from the source coordinate system
     * 
     * @return a pair (x2, y2) of the target coordinate system realized by the translator
     */
    float[] translate(float x, float y);
    
    
	/**
	 * Called with a width and a height.
	 */
	public void onGetWidthAndHeight(float width, float height);
}
