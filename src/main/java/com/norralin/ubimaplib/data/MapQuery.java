package com.norralin.ubimaplib.data;

import com.norralin.ubimaplib.Utils.DirtyIntHolder;
import com.norralin.ubimaplib.model.ModelManager;

import java.io.IOException;
import java.util.List;

/**
 * Single-method query contract over one floor; matches come back as the returned list.
 */
public interface MapQuery {

    List query(String key, long floorId, int floorType, ModelManager manager, List overlays, DirtyIntHolder resultStatus)
            throws IOException, MapTypeWrongException;
}
