/*
 * Stores a polygon's vertices and triangle indices in buffers for a renderer, with an optional
 * bitmap texture. Each vertex takes x, y, z, plus u, v when a bitmap is given; callers fill
 * vertices with setVertex and setUV and triangles with setTriangle, then read the buffers back. A
 * texture state tracks no texture, a live bitmap or a recycled one, and the texture getters check
 * it.
 */
package com.norralin.ubimaplib.model.gl;

import android.graphics.Bitmap;

import com.norralin.ubimaplib.internal.Preconditions;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

public class Polygon implements Mesh { 

	protected Bitmap bitmap;// 贴图
	protected FloatBuffer vertices;// 顶点XYZ坐标，纹理UV坐标
	protected ShortBuffer indices;// 顶点索引坐标
	protected int group;// 0表示前景，1表示背景
	protected int vertexCount;
	protected int layer;
	private int stride;

	/**
	 * Set to CREATEDPOLYGON or USINGTEXTURE by the constructor or init, and to RECYCLEDTEXTURE by
	 * recycle.
	 */
	private byte textureState;

	/**
	 * Two triangles sharing the 0-2 diagonal, filling the six index slots of a four-vertex
	 * polygon.
	 */
	protected static final short[] INDICES = new short[] { 0, 1, 2, 0, 2, 3 };
	protected static final int VERTEX_UPPERLEFT = 0;// 左上角为第一个点
	protected static final int VERTEX_BOTTOMLEFT = VERTEX_UPPERLEFT + 1;// 左下角为第二个点
	protected static final int VERTEX_BOTTOMRIGHT = VERTEX_BOTTOMLEFT + 1;
	protected static final int VERTEX_UPPERRIGHT = VERTEX_BOTTOMRIGHT + 1;
	
	static private final int CREATEDPOLYGON = 2;
	static private final int USINGTEXTURE = 4;
	static private final int RECYCLEDTEXTURE = 8;

	public static final int FOREGROUND = 0;
	public static final int BACKGROUND = 1;
	public static final int TEMPGROUND = -1;

	/**
	 * 绘制一个多边型图形形成的图元<br/>
	 * 如果传入Bitmap，则自动映射材质；如果不传入实际图像，则按颜色渲染<br/>
	 * 坐标系由调用类实现<br/>
	 * <br/>
	 * 
	 * @param vertexCount
	 *            绘制图元的顶点数量，必须为正数
	 * @param type
	 *            图元类型，只能为1或2
	 * @param bitmap
	 * @param renderType
	 * @param layer
	 */
	public Polygon(int vertexCount, int type, Bitmap bitmap, int renderType, int layer) {
		// type must be 1 or 2 but is only checked, not stored.
		Preconditions.checkIntInArray(new int[] { 1, 2 }, type, "wrong type");
		Preconditions.checkArgument(vertexCount > 0, "wrong vertex");
		if (bitmap != null) {
			textureState = USINGTEXTURE;
		} else {
			textureState = CREATEDPOLYGON;
		}
		// A fan of n vertices needs n - 2 triangles of three indices, so four vertices give six
		// slots; a count of 1 gives a negative capacity and allocate throws
		// IllegalArgumentException.
		indices = ShortBuffer.allocate((vertexCount - 2) * 3);
		this.vertexCount = vertexCount;
		this.bitmap = bitmap;
		this.group = renderType;
		this.layer = layer;
		// Three floats per vertex without a texture, five with one, so a textured quad takes 20
		// floats.
		this.stride = (bitmap == null) ? 3 : 5;
		vertices = FloatBuffer.allocate((stride)
				* this.vertexCount);
	}
	
	/**
	 * 图层固定为最顶层(-1)
	 */
	public Polygon(int vertexCount, int type, Bitmap bitmap, int renderType){
		this(vertexCount, type, bitmap, renderType, -1);
	}
	
	/**
	 * Leaves the buffers null, so init must run before any other method.
	 */
	public Polygon(){}
	
	public void init(int vertexCount, int type, Bitmap bitmap, int renderType, int layer) {
		Preconditions.checkIntInArray(new int[] { 1, 2 }, type, "wrong type");
		Preconditions.checkArgument(vertexCount > 0, "wrong vertex");
		if (bitmap != null) {
			textureState = USINGTEXTURE;
		} else {
			textureState = CREATEDPOLYGON;
		}
		indices = ShortBuffer.allocate((vertexCount - 2) * 3);
		this.vertexCount = vertexCount;
		this.bitmap = bitmap;
		this.group = renderType;
		this.layer = layer;
		this.stride = (bitmap == null) ? 3 : 5;
		vertices = FloatBuffer.allocate((stride)
				* this.vertexCount);
	}
	


	/**
	 * 设置一个顶点的XYZ坐标<br/>
	 * 请注意，坐标基点由自身决定
	 * 
	 * @param x
	 * @param y
	 * @param z
	 * @param location
	 *            顶点序号
	 */
	public Polygon setVertex(float x, float y, float z, int location) {
		Preconditions.checkArgument(location < vertexCount
				&& location >= 0,
				"location must less than vertex number");
		// Absolute puts ignore the buffer position; with stride 5, vertex 2 writes x, y, z at
		// indices 10, 11 and 12.
		vertices.put(location * stride, x);
		vertices.put(location * stride + 1, y);
		vertices.put(location * stride + 2, z);
		return this;
	}
	
	public Polygon setVertex2D(float x, float y, int location) {
		return setVertex(x, y, 0, location);
	}
	
	public Polygon setUV(float x, float y, int location){
		if (!hasTexture())
			throw new UnsupportedOperationException("this polygon contains no texture, can't add uv coordinate");
		Preconditions.checkArgument((x <= 1 || x >= 0) && (y <= 1 || y >= 0),
				"uv coordinate must be in [0,1]");
		Preconditions.checkArgument(location < vertexCount
				&& location >= 0,
				"location must be positive and be less than vertex number");
		// u and v follow x, y, z at offsets 3 and 4, which exist only when stride is 5.
		vertices.put(location * stride + 3, x);
		vertices.put(location * stride + 4, y);
		return this;
	}
	
	public Polygon setTriangle(int point1, int point2, int point3, int triangleNo){
		Preconditions.checkArgument(triangleNo >= 0 && triangleNo < vertexCount,
				"location must be positive and be less than vertex number");
		// Indices are cast to short, so vertex numbers must stay within short range.
		indices.put(triangleNo * 3, (short) point1);
		indices.put(triangleNo * 3 + 1, (short) point2);
		indices.put(triangleNo * 3 + 2, (short) point3);
		return this;
	}

	/**
	 * 获取顶点BUFFER
	 * 
	 * @return
	 */
	public FloatBuffer getVertexBuffer() {
		vertices.position(0);
		return vertices;
	}

	/**
	 * 获取顶点索引BUFFER
	 * 
	 * @return
	 */
	public ShortBuffer getIndexBuffer() {
		indices.position(0);
		return indices;
	}

	/**
	 * 获得顶点数量
	 * 
	 * @return
	 */
	public int getVertexCount() {
		return vertexCount;
	}

	public Bitmap getBitmap() {
		if (hasTexture())
			return bitmap;
		throw new UnsupportedOperationException("this polygon contains no texture");
	}

	public int getTextureWidth() {
		if (hasTexture()){
			// A recycled texture still counts for hasTexture but its bitmap is gone, so size
			// queries throw IllegalStateException.
			if((textureState) == USINGTEXTURE)
				return bitmap.getWidth();
			throw new IllegalStateException("texture has been consumed.");
		}
		throw new UnsupportedOperationException("this polygon contains no texture");
	}

	public int getTextureHeight() {
		if (hasTexture()){
			if((textureState) == USINGTEXTURE)
				return bitmap.getHeight();
			throw new IllegalStateException("texture has been consumed.");
		}
		throw new UnsupportedOperationException("this polygon contains no texture");
	}
	
	public int getStride(){
		return stride;
	}

	public boolean hasTexture() {
		return textureState == USINGTEXTURE || textureState == RECYCLEDTEXTURE;
	}
	
	public int getGroup(){
		return group;
	}
	
	public int getLayer(){
		return layer;
	}
	
	/**
	 * 回收文理
	 */
	public synchronized void recycle(){
		if(bitmap != null){
			bitmap.recycle();
			bitmap = null;
			// Moving to RECYCLEDTEXTURE keeps hasTexture true and the stride still fits setUV,
			// while getBitmap now returns null.
			textureState = RECYCLEDTEXTURE;
		}
	}
	
	public float getX(int i){
		return vertices.get(i * stride);
	}
	
	public float getY(int i){
		return vertices.get(i * stride + 1);
	}

	/**
	 * 计算一个点是否在某个多边形内 PNPOLY - Point Inclusion in Polygon Test<br/>
	 * 注：多边形采用XY坐标系，屏幕也为此坐标系<br/>
	 */
	public boolean containsPoint(float x, float y) {

		// Ray casting: each edge that straddles y and crosses it left of x flips result. For the
		// square (-1,1), (-1,-1), (1,-1), (1,1) and point (0,0), only the left edge from vertex 1
		// to 0 crosses, at x -1, so the result is true.
		int i, j = vertexCount - 1;
		boolean result = false;
		for (i = 0; i < vertexCount; j = i++) {
			if ((getY(i) < y && getY(j) >= y) || ((getY(j) < y)
					&& getY(i) >= y)) {
				if (getX(i) <= x || getX(j) <= x) {
					if (getX(i)
							+ ((y - getY(i)) / (getY(j) - getY(i)))
							* (getX(j) - getX(i)) < x) {
						result = !result;
					}
				}

			}
		}
		return result;
	}
	
	@Override
	public String toString(){
		return Arrays.toString(vertices.array()) + "\n" + Arrays.toString(indices.array());
	}

}
