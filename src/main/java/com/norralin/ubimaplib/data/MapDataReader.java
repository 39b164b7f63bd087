/*
 * Parses the binary map format from a byte stream. DataInputStream's big-endian reads are
 * byte-swapped into little-endian values, and fixed-width zero-terminated strings are read field
 * by field. Whole records are decoded for a floor header, an area, a mark and a path location. The
 * header and area readers read their fields in file order, then color the given Polygon from the
 * active Theme when one exists or else from the file, and last consume the outline through
 * readMeshData. Calls must follow the file's record order, since every reader advances the same
 * stream position.
 */
package com.norralin.ubimaplib.data;

import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseLongArray;

import com.norralin.ubimaplib.Theme;
import com.norralin.ubimaplib.MapConfig;
import com.norralin.ubimaplib.internal.Preconditions;
import com.norralin.ubimaplib.model.gl.Mesh;
import com.norralin.ubimaplib.model.gl.Polygon;
import com.norralin.ubimaplib.model.map.Area;
import com.norralin.ubimaplib.model.map.FloorArea;
import com.norralin.ubimaplib.model.map.Mark;
import com.norralin.ubimaplib.model.map.PathNode;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MapDataReader extends DataInputStream {

	public MapDataReader(InputStream in) {
		super(in);
	}

	/**
	 * Swaps the two bytes, so 0x3412 becomes 0x1234; the result is a short, so a swapped value of
	 * 0x8000 or more turns negative once widened to int.
	 */
	public static short swapShort(short value) {
		return (short) ((((value) >> 8) & 0xff) | (((value) << 8) & 0xff00));
	}

	public int readLittleEndianShort() throws IOException {
		return swapShort(readShort());
	}

	/**
	 * readInt decodes four bytes big-endian; writing them back big-endian and rereading them
	 * little-endian reverses the byte order, so the bytes 01 00 00 00 give 1.
	 */
	public int readLittleEndianInt() throws IOException {
		ByteBuffer byteBuffer = ByteBuffer.allocate(4);
		byteBuffer.putInt(readInt());
		byteBuffer.flip();
		return byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/**
	 * Same round trip as readLittleEndianInt, over eight bytes.
	 */
	public long readLittleEndianLong() throws IOException {
		ByteBuffer tmp = ByteBuffer.allocate(8);
		tmp.putLong(readLong());
		tmp.flip();
		return tmp.order(ByteOrder.LITTLE_ENDIAN).getLong();
	}

	// Reads a zero-terminated UTF-8 string from a field of maxLength bytes.
	public String readString(int maxLength) throws IOException {
		byte[] tmp = new byte[maxLength];

		int i = 0;
		byte b;
		// Stops at the first zero byte, which is consumed, or after maxLength bytes.
		while (i < maxLength && (b = readByte()) != 0) {
			tmp[i++] = b;
		}

		byte[] tmp2 = new byte[i];
		System.arraycopy(tmp, 0, tmp2, 0, i);
		// Skips the rest of the field so the stream lands on the next one: with maxLength 80 and a
		// 5-byte name, 6 bytes were read and 74 are skipped.
		skipBytes(maxLength - i - 1);
		// A field whose first byte is zero yields null rather than an empty string.
		if (i != 0) {
			return new String(tmp2, "utf-8");
		}
		return null;
	}

	/**
	 * Float bits are stored little-endian like ints and reinterpreted after the same byte swap.
	 */
	public float readLittleEndianFloat() throws IOException {
		ByteBuffer tmp = ByteBuffer.allocate(4);
		tmp.putInt(readInt());
		tmp.flip();
		return Float.intBitsToFloat(tmp.order(ByteOrder.LITTLE_ENDIAN).getInt());
	}

	private static final ByteBuffer buffer = ByteBuffer.allocate(4);

	/**
	 * Each entry is a 2-byte little-endian key followed by an 8-byte little-endian value, 10 bytes
	 * per entry; a repeated key overwrites the earlier value.
	 */
	public SparseLongArray readSparseLongArray(int length) throws IOException {
		SparseLongArray array = new SparseLongArray(length);
		for (int i = 0; i < length; i++) {
			array.put(readLittleEndianShort(), readLittleEndianLong());
		}
		return array;
	}

	// Colors are stored as RGBA.
	public int readColor() throws IOException {
		// Read big-endian with no swap: 0x11223344 gives red 0x11, green 0x22, blue 0x33 and alpha
		// 0x44.
		int colorInt = readInt();
		int a = colorInt & 0xff;
		int r = (colorInt >> 24) & 0xff;
		int g = (colorInt >> 16) & 0xff;
		int b = (colorInt >> 8) & 0xff;

		return Color.argb(a, r, g, b);
	}

	public void readMapHeader(FloorArea floorArea, Polygon polygon)
			throws IOException {

		Preconditions.checkNotNull(floorArea);

		// The vertex count comes first in the record, but its mesh data is read only after all
		// header fields.
		int vertexCount = readLittleEndianInt();
		// floor id, not used
		readLittleEndianLong();
		int floorType = readLittleEndianShort();
		String name = readString(80);

		int width = readLittleEndianInt();
		int height = readLittleEndianInt();
		int _areaColor = readColor();
		int _areaBorderColor = readColor();

		float scale = readLittleEndianFloat();
        int offsetAngle = readLittleEndianInt();
		int areaNum = readLittleEndianInt();
		int markNum = readLittleEndianInt();

		if (floorArea != null) {
			floorArea.setFloorArea(floorType);
			floorArea.setHeight(height);
			floorArea.setWidth(width);
			floorArea.setAreaNum(areaNum);
			floorArea.setMarkNum(markNum);
			floorArea.setScale(scale);
            floorArea.setOffsetAngle(offsetAngle);
			floorArea.setName(name);
		}

		if (polygon != null) {
			// A configured Theme overrides the colors stored in the file.
			if (MapConfig.hasTheme()) {
				polygon.init(vertexCount, 2, null, MapConfig.getTheme()
						.floorColor(), MapConfig.getTheme().floorBorderColor());
			} else {
				polygon.init(vertexCount, 2, null, _areaColor, _areaBorderColor);
			}
			this.readMeshData(polygon, vertexCount);
		} else {
			// Without a polygon the mesh is still read, so the stream moves past it.
			this.readMeshData(null, vertexCount);
		}
	}

	public Area readArea(Polygon polygon) throws IOException {
		int vertexCount = readLittleEndianInt();
		long areaId = readLittleEndianLong();
		// floor id, not used
		readLittleEndianLong();
		String name = readString(80);
		String logo = readString(50);
		// partner area id, not used
		readString(50);
		float tagPosX = readLittleEndianFloat();
		float tagPosY = readLittleEndianFloat();
		int _areaColor = readColor();
		int _areaBorderColor = readColor();
		// A zero byte marks the area enabled; any other value disables it.
		boolean isEnabled = readByte() == 0;
		int areaType = readLittleEndianInt();
		Area area = new Area(areaId, name, logo, areaType, new PointF(
				tagPosX, tagPosY), isEnabled);

		if (polygon != null) {
			// Theme colors are chosen by area type through areaColor and areaBorderColor.
			if (MapConfig.hasTheme()) {
				polygon.init(vertexCount, 2, null, areaColor(area,
						MapConfig.getTheme()), areaBorderColor(area,
						MapConfig.getTheme()));
			} else {
				polygon.init(vertexCount, 2, null, _areaColor, _areaBorderColor);
			}
		}

		// Runs even when polygon is null, to consume the mesh bytes.
		this.readMeshData(polygon, vertexCount);
		return area;
	}

	public Mark readMark() throws IOException {
		long id = readLittleEndianLong();
		// floor id, not used
		readLittleEndianLong();
		String name = readString(50);
		float posX = readLittleEndianFloat();
		float posY = readLittleEndianFloat();
		int type = readLittleEndianInt();
		return new Mark(id, name, new PointF(posX, posY), type);
	}

	public PathNode readLocation() throws IOException {
		float x = readLittleEndianFloat();
		float y = readLittleEndianFloat();
		long overlayId = readLittleEndianLong();

		return new PathNode(x, y,overlayId);
	}

	// Reads vertexCount 2D vertices followed by vertexCount - 2 triangles.
	protected void readMeshData(Mesh mesh, int vertexCount)
			throws IOException {
		// Vertices are always consumed; each one is two floats, 8 bytes.
		for (int i = 0; i < vertexCount; i++) {
			float x = readLittleEndianFloat();
			float y = readLittleEndianFloat();
			if (mesh != null) {
				mesh.setVertex2D(x, y, i);
			}
		}

		// A polygon of n vertices is stored as n - 2 triangles of three int indices, so 5 vertices
		// give 3 triangles and 40 + 36 bytes in all; fewer than 3 vertices read no triangles.
		for (int i = 0; i < vertexCount - 2; i++) {
			int a = readLittleEndianInt();
			int b = readLittleEndianInt();
			int c = readLittleEndianInt();
			if (mesh != null) {
				// Indices are checked only when a mesh will receive them, so bad data fails as an
				// IOException before reaching setTriangle.
				checkVertexIndex(a, vertexCount);
				checkVertexIndex(b, vertexCount);
				checkVertexIndex(c, vertexCount);
				mesh.setTriangle(a, b, c, i);
			}
		}
	}

	private static void checkVertexIndex(int index, int vertexCount)
			throws IOException {
		if (index < 0 || index >= vertexCount) {
			throw new IOException("vertex index " + index
					+ " out of range for " + vertexCount + " vertices");
		}
	}

	/**
	 * Area types outside the six listed cases get -1, which as an ARGB int is opaque white.
	 */
	private static int areaColor(Area area, Theme theme) {
		switch (area.areaType()) {
		case Area.AREA_PARK:
			return theme.parkColor();
		case Area.AREA_SHOP:
			return theme.shopColor();
		case Area.AREA_WALL:
			return theme.wallColor();
		case Area.AREA_FOOD:
			return theme.foodColor();
		case Area.AREA_EMPTY:
			return theme.emptyColor();
		case Area.AREA_UNKNOWN:
			return theme.unknowColor();
		default:
			return -1;
		}
	}

	/**
	 * Border counterpart of areaColor, with the same -1 fallback.
	 */
	private static int areaBorderColor(Area area, Theme theme) {
		switch (area.areaType()) {
		case Area.AREA_PARK:
			return theme.parkBorderColor();
		case Area.AREA_SHOP:
			return theme.shopBorderColor();
		case Area.AREA_WALL:
			return theme.wallBorderColor();
		case Area.AREA_FOOD:
			return theme.foodBorderColor();
		case Area.AREA_EMPTY:
			return theme.emptyBorderColor();
		case Area.AREA_UNKNOWN:
			return theme.unknowBorderColor();
		default:
			return -1;
		}
	}
}
