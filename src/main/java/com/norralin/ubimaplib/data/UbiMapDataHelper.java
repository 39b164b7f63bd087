/*
 * Static helpers that read floors and points of interest for a map through MapFileLoader. The
 * map's floor index, a SparseLongArray, is cached in SoftCache under a LongKey of the map id.
 * allFloor always rereads the index and refreshes the cache. The allPoi methods reuse a cached
 * index when it is still there.
 */
package com.norralin.ubimaplib.data;

import android.util.SparseLongArray;

import java.util.ArrayList;
import java.util.List;

public class UbiMapDataHelper {

    private UbiMapDataHelper() {
    }

    public static List allFloor(long id) {
        List result = new ArrayList();
        SparseLongArray indices = MapFileLoader.readFloorIndex(id, result);
        // Replaces any cached index for this map with the fresh one.
        SoftCache.getInstance().put(new LongKey(id), indices);
        return result;
    }

    public static List allPoi(long mapId, int floorId) {
        LongKey key = new LongKey(mapId);
        List result = new ArrayList();
        SparseLongArray indices = (SparseLongArray) SoftCache.getInstance().get(key);
        // A miss covers both a map never read and an index reclaimed by the collector; rereading
        // passes null because only the index is needed here.
        if (indices == null) {
            indices = MapFileLoader.readFloorIndex(mapId, null);
            SoftCache.getInstance().put(key, indices);
        }
        MapFileLoader.readFloor(mapId, floorId, result, indices);
        return result;
    }

    public static List allPoi(long mapId) {
        LongKey key = new LongKey(mapId);
        List result = new ArrayList();
        SparseLongArray indices = (SparseLongArray) SoftCache.getInstance().get(key);
        if (indices == null) {
            indices = MapFileLoader.readFloorIndex(mapId, null);
            SoftCache.getInstance().put(key, indices);
        }
        MapFileLoader.readAllFloors(mapId, result, indices);
        return result;
    }
}
