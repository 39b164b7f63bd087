/*
 * Holds one floor's level, image size, north offset angle, pixels-per-meter scale and name, either
 * from a bare level number or copied field by field from a FloorArea.
 */
package com.norralin.ubimaplib.model.map;

public class Floor {
    public int width, height, offsetAngle, area;
    public float scale;
    public String name;

    public Floor(int area) {
        this.area = area;
    }

    public Floor(FloorArea floorArea) {
        this.area = floorArea.getFloorArea();
        this.scale = floorArea.getScale();
        this.offsetAngle = floorArea.getOffsetAngle();
        this.width = floorArea.getWidth();
        this.height = floorArea.getHeight();
        this.name = floorArea.getName();
    }

    /**
     * Positive levels print as F plus the level; zero and negatives become basements shifted by
     * one, so 0 gives B1 and -2 gives B3. The name field is not consulted.
     */
    public String getName() {
        if (area > 0)
            return "F" + area;
        else
            return "B" + (Math.abs(area) + 1);
    }

    @Override
    public String toString() {
        return "[floor of " + area + ", width=" + width + ", height=" + height + ", angleOffsetOfNorth=" + offsetAngle + ", scale=" + scale + " pixelPerMeter]";
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Floor) {
            Floor floor = (Floor) o;
            return  floor.area == area &&
                    floor.scale == scale && floor.offsetAngle == offsetAngle &&
                    floor.width == width && floor.height == height;
        }
        return false;
    }
}
