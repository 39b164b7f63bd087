/*
 * Keeps the map's models with their sprites and answers queries over them: hit tests on points,
 * name search, and routes through a path graph. Areas and marks are added first, then setGraph
 * attaches each model to its graph node, and the route methods read those attached nodes, so the
 * order of calls matters. Map size and offset angle come from the floor area given to setMap, with
 * fallback values when none is set.
 */
package com.norralin.ubimaplib.model;

import com.norralin.ubimaplib.internal.Preconditions;
import com.norralin.ubimaplib.model.gl.Polygon;
import com.norralin.ubimaplib.model.gl.TextureSprite;
import com.norralin.ubimaplib.model.map.Area;
import com.norralin.ubimaplib.model.map.FloorArea;
import com.norralin.ubimaplib.model.map.MapModel;
import com.norralin.ubimaplib.model.map.Mark;
import com.norralin.ubimaplib.model.map.Path;
import com.norralin.ubimaplib.model.map.PathGraph;
import com.norralin.ubimaplib.model.map.PathNode;
import com.norralin.ubimaplib.model.map.PlanePoint;
import com.norralin.ubimaplib.mozz.SubstringMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ModelManager{

	/**
	 * Holds ModelEntry objects in insertion order; hitTest and findEntry return the first match in
	 * that order.
	 */
	protected final List models = Collections.synchronizedList(new ArrayList());			//保存MapModel和精灵的模型
	private PathGraph graph;		//路径图
	private int staticSpriteCount;
	
	protected FloorArea map;		//保存地图信息
	
	
	public ModelManager(){}
	
	public synchronized void setMap(FloorArea map){
		this.map = Preconditions.checkNotNull(map);
	}
	
	public synchronized boolean hasMap(){
		return this.map != null;
	}
	
	/**
	 * Returns -1 as a no-map marker rather than a size.
	 */
	public float getMapWidth(){
		if(map != null)
			return map.getWidth();
		return -1;
	}
	
	public float getMapHeight(){
		if(map != null)
			return map.getHeight();
		return -1;
	}
	
	/**
	 * 添加一个区域
	 * @param area
	 * @param sprite
	 */
	public void addArea(Area area, TextureSprite sprite){
		ModelEntry entry = new ModelEntry(sprite, area);
		models.add(entry);
	}
	
	/**
	 * 添加一个图标
	 * @param mark
	 * @param sprite
	 */
	public void addMark(Mark mark, TextureSprite sprite){
		ModelEntry entry = new ModelEntry(sprite, mark);
		models.add(entry);
	}
	
	/**
	 * 判断一个点存在于哪个ModelEntry内，如果没有则返回null
	 * @param x		点的x坐标
	 * @param y		点的y坐标
	 * @return
	 */
	public ModelEntry hitTest(float x, float y){
		// A model counts as hit only if it is clickable and the point lies inside its sprite's
		// vertex outline, so the point must be in the sprite's coordinates.
		Iterator itr = models.iterator();
		while( itr.hasNext() ){
			ModelEntry entry = (ModelEntry)itr.next();
			Polygon poly = entry.sprite;
			if(entry.model.isClickable() && poly.containsPoint(x, y))
				return entry;
		}
		return null;
	}
	
	/**
	 * 添加一个路径图(会自动与已经存在的mapmodel组成映射)
	 * @param graph
	 */
	public void setGraph(PathGraph graph){
		// Only entries already in models are attached; entries added later get no node from this
		// graph, so call this after all addArea and addMark calls.
		this.graph = graph;
		//建立PathNode与ModelEntry之间的映射
		Iterator itr = models.iterator();
		while(itr.hasNext()){
			ModelEntry entry = (ModelEntry)itr.next();
			MapModel model = entry.getModel();
			model.setAttachNode( this.graph.findNodeById(model.getId()) );
		}
	}
	
	/**
	 * 从MapModel到另一个MapModel
	 * @param s		开始的Mapmodel
	 * @param t		结束的Mapmodel
	 * @return
	 */
	public Path findRoute(MapModel s, MapModel t){
		// Needs setGraph to have been called first; with no graph this throws
		// NullPointerException.
		return graph.findPath(s.getAttachNode(), t.getAttachNode());
	}
	
	/**
	 * 从地图上的一点到一个MapModel
	 * @param p		开始的点
	 * @param t		终点
	 * @return
	 */
	public Path findRouteFromPoint(PlanePoint p, MapModel t){
		PathNode start = graph.nearestNode(p);
		return graph.findPath(start, t.getAttachNode());
	}
	
	/**
	 * 使用一个MapModel找到ModelEntry
	 * @param model
	 * @return
	 */
	public ModelEntry findEntry(MapModel model){
		Iterator itr = models.iterator();
		while(itr.hasNext()){
			ModelEntry entry = (ModelEntry)itr.next();
			// Compares by reference, so an equal but distinct model is not found.
			if(entry.model == model)
				return entry;
		}
		return null;
	}
	
	/**
	 * 查找出与给定字符串匹配的结果序列
	 * @param input
	 * @return
	 */
	public List search(String input){
		Iterator itr = models.iterator();
		List list = new ArrayList();
		while(itr.hasNext()){
			ModelEntry entry = (ModelEntry)itr.next();
			MapModel model = entry.model;
			// Areas are matched by name and marks by type name; only positive results are kept,
			// and each is written into the model's weight field before the list is sorted by the
			// models' natural ordering.
			if(model.isArea()){
				Area area = (Area)model;
				// An unnamed area, such as a wall, has a null name and is not matched.
				int length = area.getName() == null ? 0 : SubstringMatcher.longestCommonSubstring(area.getName(), input, null);
				if(length > 0){
					area.weight = length;
					list.add(area);
				}
			}else if(model.isMark()){
				Mark mark = (Mark)model;
				int length = SubstringMatcher.longestCommonSubstring(mark.getTypeName(), input, null);
				if(length > 0){
					mark.weight = length;
					list.add(mark);
				}
			}
		}
		Collections.sort(list);
		return list;
	}
	
	public int getOffsetAngle(){
		if(map != null)
			return map.getOffsetAngle();
		return 0;
	}
	
	public void setStaticSpriteCount(int count){
		staticSpriteCount = count;
	}
	public int getStaticSpriteCount(){
		return staticSpriteCount;
	}
	
}
