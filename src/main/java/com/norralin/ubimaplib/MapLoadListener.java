/*
 * Load callbacks from rendering to MapSurfaceView, which shows and dismisses its dialog.
 */
package com.norralin.ubimaplib;

import java.util.List;

/**
 * 开始加载某个地图时调用onLoadStart
 * 当onLoadSuccess或onLoadFailed，说明结束了
 */
interface MapLoadListener {
    void onLoadStart(int floorTag, long mapId);
    void onLoadSuccess(List data);
    void onLoadFailed();
}
