/*
 * Callbacks from MapSurfaceView for taps on an area, a mark or empty map, for loaded data, load
 * failure and floor switches.
 */
package com.norralin.ubimaplib;

import com.norralin.ubimaplib.model.map.Area;
import com.norralin.ubimaplib.model.map.Mark;

import java.util.List;

public interface UbiMapListener {
    void onClickArea(Area area);

    void onLoadData(List data);
    void onFailedLoadData();

    void onSwitchFloor(int floorTag);

    /**
     *
     * @param x 同触摸事件
     * @param y
     */
    void onClickMap(float x, float y);

    void onClickMark(Mark mark);
}
