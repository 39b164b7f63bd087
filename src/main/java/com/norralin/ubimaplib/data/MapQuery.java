/*
 * Contract for loading one map floor's data into a list; failures surface as IOException or
 * MapTypeWrongException.
 */
package com.norralin.ubimaplib.data;

import com.norralin.ubimaplib.Utils.DirtyIntHolder;
import com.norralin.ubimaplib.model.ModelManager;

import java.io.IOException;
import java.util.List;

public interface MapQuery {

    List query(String imagePath, long mapId, int floor, ModelManager modelManager, List visibleSet, DirtyIntHolder currentFloor)
            throws IOException, MapTypeWrongException;
}
