/*
 * Represents one region of a floor map: an id, display name, logo file, center point and integer
 * type code, with floor membership and clickability kept in MapModel. The type code is turned into
 * a Chinese label through typeName. getIcon decodes the logo into a Bitmap from the resource
 * directory. Equality covers every field while hashing uses only the id.
 */
package com.norralin.ubimaplib.model.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.norralin.ubimaplib.MapConfig;
import com.norralin.ubimaplib.internal.Preconditions;

public class Area extends MapModel {
    /**
     * Type codes stored in areaType; typeName turns the ones listed in AREA_TYPES into display
     * labels.
     */
    public static final int AREA_WALL = 0x1e;  //30
    public static final int AREA_EMPTY = 0x1f; //31
    public static final int AREA_SHOP = 0x01;  //1
    public static final int AREA_FOOD = 0x02;  //2
    public static final int AREA_PARK = 0x00;  //0
    public static final int AREA_OFFICE = 0x03; //3
    public static final int AREA_FUNCTIONAL = 0x04; //4
    public static final int AREA_UNKNOWN = 0x63; //99

    private final String name;

    private final PointF center;

    private final int areaType;

    private final String logo;

    /**
     * Codes that typeName passes to Preconditions.checkIntInArray before choosing a label.
     */
    public static final int[] AREA_TYPES = new int[]{
            AREA_EMPTY, AREA_FOOD, AREA_PARK, AREA_SHOP, AREA_UNKNOWN, AREA_WALL
    };

    public Area(long id, String name, String logo,
                int areaType, PointF centerPoint, boolean clickable) {
        super(id, clickableByAreaType(areaType));
        this.clickable = clickable;
        this.center = Preconditions.checkNotNull(centerPoint);
        this.name = name;
        this.areaType = areaType;
        this.logo = logo;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public PointF center() {
        return center;
    }

    /**
     * The path is the resource directory and the logo joined by plain concatenation, and the file
     * is decoded again on every call; BitmapFactory returns null when the file cannot be decoded.
     */
    public Bitmap getIcon() {
        return BitmapFactory.decodeFile(MapConfig.getResDir() + logo);
    }

    public int areaType() {
        return areaType;
    }

    /**
     * Shop, food and park codes map to true; every other value, including office and functional,
     * reaches the final return false.
     */
    private static boolean clickableByAreaType(int areaType) {
        switch (areaType) {
            case AREA_SHOP:
            case AREA_FOOD:
            case AREA_PARK:
                return true;
            case AREA_EMPTY:
            case AREA_UNKNOWN:
            case AREA_WALL:
                return false;
        }
        return false;
    }


    public String getTypeName() {
        return typeName(areaType);
    }

    @Override
    public String toString() {
        return String.format("area=[id=%d, center=(%f, %f), type=%s, name=%s, logo=%s]",
                id, center.x, center.y, typeName(areaType), name, logo);
    }

    @Override
    protected Object clone() {
        // The constructor does not take the floor, so setArea copies areaBelong afterwards; the
        // center PointF reference is shared with the copy.
        final Area copyObj = new Area(id, name, logo, areaType, center, clickable);
        copyObj.setArea(areaBelong);
        return copyObj;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Area) {
            Area area = (Area) o;
            // Compares id, name, logo, center, clickability, type and floor; name and logo are
            // dereferenced on this area.
            return area.id == id && area.name.equals(name) &&
                    area.logo.equals(logo) && area.center.equals(center) &&
                    area.clickable == clickable && area.areaType == areaType &&
                    area.areaBelong == areaBelong;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal areas have the same id.
        return Long.hashCode(id);
    }

    /**
     * Maps each code in AREA_TYPES to a fixed Chinese label after the Preconditions check.
     */
    private static String typeName(int areaType) {
        Preconditions.checkIntInArray(AREA_TYPES, areaType, "Wrong area types");
        String name = null;
        switch (areaType) {
            case AREA_FOOD:
                name = "餐饮";
                break;
            case AREA_SHOP:
                name = "商铺";
                break;
            case AREA_PARK:
                name = "车位";
                break;
            case AREA_EMPTY:
                name = "空";
                break;
            case AREA_WALL:
                name = "墙体";
                break;
            case AREA_UNKNOWN:
                name = "未知";
                break;
        }
        return name;
    }
}
