package com.norralin.ubimaplib.model.map;

/*
 name: floor name
 area: floor level
 width: floor image width
 height: floor image height
 offsetAngle: offset angle from image upside to north
 scale: image pixels per meter
 areaNum: count of Area object in this floor
 markNum: count of Mark object in this floor
*/
public class FloorArea extends MapModel {
    private int floorArea;
    private String name;
    private int width;
    private int height;
    private float scale;
    private int offsetAngle;
    private String label;
    private int areaNum, markNum;

    public FloorArea(int floorArea, int width, int height, String label, int areaNum, int markNum, int offsetAngle, final String name) {
        // Id 0 passes the non-negative check in MapModel, so all FloorArea objects share that id.
        super(0, false);
        // scale is not assigned by this constructor. It stays 0 until its setter is called.
        this.floorArea = floorArea;
        this.width = width;
        this.height = height;
        this.label = label;
        this.areaNum = areaNum;
        this.markNum = markNum;
        this.offsetAngle = offsetAngle;
        this.name = name;
    }

    public FloorArea() {
        // Default floor: level 0, zero size, null label and an empty name.
        this(0, 0, 0, null, 0, 0, 0, "");
    }

    public int getFloorArea() {
        return floorArea;
    }

    public void setFloorArea(int floorArea) {
        this.floorArea = floorArea;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String toString() {
        // name, scale, offsetAngle and label are left out of this text.
        return "floorArea=[area="
                + floorArea
                + ",width=" + this.width
                + ",height=" + this.height
                + ", areaNum=" + this.areaNum
                + ",markNum=" + this.markNum
                + "]";
    }

    public int getAreaNum() {
        return areaNum;
    }

    public void setAreaNum(int areaNum) {
        this.areaNum = areaNum;
    }

    public int getMarkNum() {
        return markNum;
    }

    public void setMarkNum(int markNum) {
        this.markNum = markNum;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public int getOffsetAngle() {
        return offsetAngle;
    }

    public void setOffsetAngle(int offsetAngle) {
        this.offsetAngle = offsetAngle;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
