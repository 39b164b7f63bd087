/*
 * Pairs a drawable texture sprite with the map model it shows, so a hit on the sprite's outline
 * leads back to the model; neither may be null.
 */
package com.norralin.ubimaplib.model;

import com.norralin.ubimaplib.internal.Preconditions;
import com.norralin.ubimaplib.model.gl.TextureSprite;
import com.norralin.ubimaplib.model.map.MapModel;

public class ModelEntry{
	public final TextureSprite sprite;			//模型对应的精灵
	public final MapModel model;				//地图模型
	
	public ModelEntry(TextureSprite sprite, MapModel model){
		this.sprite = Preconditions.checkNotNull(sprite);
		this.model = Preconditions.checkNotNull(model);
	}
	
	public MapModel getModel(){
		return model;
	}
}
