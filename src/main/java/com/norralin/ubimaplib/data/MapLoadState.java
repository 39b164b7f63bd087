/*
 * Tracks the requested map id and floor and raises one-shot flags when either changes; a map
 * change raises both. Each consume call returns its flag and clears it, so every change is handled
 * once. Both flags start raised, so the first query loads.
 */
package com.norralin.ubimaplib.data;

class MapLoadState {

    private long mapId;
    private int floor;
    private boolean mapChanged = true;
    private boolean floorChanged = true;

    public synchronized void update(long mapId, int floor) {
        if (this.mapId != mapId) {
            this.mapId = mapId;
            this.floor = floor;
            mapChanged = true;
            floorChanged = true;
        } else if (this.floor != floor) {
            floorChanged = true;
            this.floor = floor;
        }
    }

    public synchronized boolean consumeMapChange() {
        boolean ret = mapChanged;
        mapChanged = false;
        return ret;
    }

    public synchronized boolean consumeFloorChange() {
        boolean ret = floorChanged;
        floorChanged = false;
        return ret;
    }

    public synchronized int getFloor() {
        return floor;
    }
}
