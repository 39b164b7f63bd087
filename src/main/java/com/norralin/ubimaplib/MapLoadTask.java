/*
 * Loads a map file into the renderer's state on a background thread and reports the outcome on the
 * main thread. doInBackground waits until the render surface is ready, then resets the renderer's
 * floor, route, selection and pending polygon list. It fills them through mapDataStore.query while
 * holding mapLock and returns 1 on success or -1 on a read or map-type error. onPostExecute passes
 * that code to onResult, which notifies the renderer's listener and, on failure, also shows a
 * toast.
 */
package com.norralin.ubimaplib;

import android.os.AsyncTask;
import android.widget.Toast;

import com.norralin.ubimaplib.data.MapTypeWrongException;
import com.norralin.ubimaplib.model.ModelManager;

import java.io.IOException;
import java.util.ArrayList;

class MapLoadTask extends AsyncTask<Void, Void, Integer> {

    final UbiRender render;
    final String mapPath;

    MapLoadTask(UbiRender render, String mapPath) {
        this.render = render;
        this.mapPath = mapPath;
    }


    protected void onPreExecute() {

    }


    @Override
    protected Integer doInBackground(Void... params) {
        return loadMapData(params);
    }

    protected Integer loadMapData(Void... param) {
        int floorTag = -99;
        long mapId = -99L;
        // Polls every 200 ms until the surface is ready; an interrupt ends the wait early and
        // loading carries on regardless.
        while (!render.surfaceReady) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                break;
            }
        }

        // -99 is also the map id and floor passed to the query below. onLoadStart runs here on the
        // background thread, which is why MapSurfaceView opens its dialog through a Handler.
        render.currentFloor.setValue(floorTag);
        if (render.listener != null) render.listener.onLoadStart(floorTag, mapId);
        render.pendingPolygons = new ArrayList<>();
        render.floorModel = new ModelManager();
        render.clearRoute();
        render.selectedPolygonId = -1;
        render.showHighlight = false;

        // mapLock is released after the query on success and in each catch; the dirty and loaded
        // flags are set only once the query has returned.
        try {
            render.mapLock.lock();
            render.mapDataStore.query(mapPath, -99L, -99, render.floorModel, render.pendingPolygons, render.currentFloor);
            render.mapLock.unlock();
            render.staticDataDirty = true;
            render.isMapDataLoaded = true;
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
            render.mapLock.unlock();
            return -1;
        } catch (MapTypeWrongException e) {
            e.printStackTrace();
            render.mapLock.unlock();
            return -1;
        }
    }

    /**
     * 该方法会在onPostExecute中运行
     *
     * @param result 执行的结果码
     */
    protected void onResult(Integer result) {
        // Success passes null data, so MapSurfaceView.onLoadSuccess skips
        // UbiMapListener.onLoadData; result codes other than 1 and -1 trigger nothing.
        if (result == 1) {
            if (render.listener != null) render.listener.onLoadSuccess(null);
        } else if (result == -1) {
            Toast.makeText(render.context, "Parse map wrong", Toast.LENGTH_LONG).show();
            if (render.listener != null) render.listener.onLoadFailed();
        }
    }

    /**
     * 此方法调用时已经在主线程了
     *
     * @param result 执行的结果码
     */
    protected final void onPostExecute(Integer result) {
        onResult(result);
    }


}
