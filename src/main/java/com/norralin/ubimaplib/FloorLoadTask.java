/*
 * Loads one floor of a map on a background thread into a shared renderer, then reports the outcome
 * on the UI thread. doInBackground waits for the renderer surface and reloads only when the floor
 * tag differs from the last one set. It then resets the renderer's floor state and fills it from
 * the map data store while holding mapLock. onPostExecute turns the result code into listener
 * callbacks and an error toast.
 */
package com.norralin.ubimaplib;

import android.os.AsyncTask;
import android.widget.Toast;

import com.norralin.ubimaplib.data.MapTypeWrongException;
import com.norralin.ubimaplib.model.ModelManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class FloorLoadTask extends AsyncTask<Void, Void, Integer> {

    final UbiRender renderer;
    final int floorTag;
    final long mapId;

    FloorLoadTask(UbiRender renderer, int floorTag, long mapId) {
        this.renderer = renderer;
        this.floorTag = floorTag;
        this.mapId = mapId;
    }

    protected void onPreExecute() {
    }

    protected Integer doInBackground(Void... voids) {
        return loadMap();
    }

    private List loadedObjects;

    // Returns 1 on success, -1 when parsing failed, 0 when the floor tag did not change
    private Integer loadMap() {
        // Polls every 200 ms until the surface is ready; an interrupt ends the wait early and
        // loading goes on anyway.
        while (!renderer.surfaceReady) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                break;
            }
        }

        // Only a change of floorTag triggers a reload; the same tag with a new mapId returns 0.
        renderer.currentFloor.setValue(floorTag);
        if(renderer.currentFloor.takeChanged()){

            if (renderer.listener != null) {
                renderer.listener.onLoadStart(floorTag, mapId);
            }

            // Floor state is replaced before the query so the store fills fresh containers; on
            // failure the renderer keeps these empty ones.
            renderer.pendingPolygons = new ArrayList<>();
            renderer.floorModel = new ModelManager();
            renderer.clearRoute();
            renderer.selectedPolygonId = -1;
            renderer.showHighlight = false;

            try {
                renderer.mapLock.lock();
                loadedObjects = renderer.mapDataStore.query(null, mapId, floorTag, renderer.floorModel, renderer.pendingPolygons, renderer.currentFloor);
                renderer.mapLock.unlock();

                // These flags are set only when the query returns, so a failed load leaves them as
                // they were.
                renderer.staticDataDirty = true;
                renderer.isMapDataLoaded = true;
                return 1;
            }catch (IOException e) {
                e.printStackTrace();
            } catch (MapTypeWrongException e) {
                e.printStackTrace();
            }
            // Reached only when query threw, so the lock taken above is still held.
            renderer.mapLock.unlock();
            return -1;
        }
        return 0;
    }

    /**
     * Runs on the UI thread; a result of 0 produces no callback or toast.
     */
    protected void onPostExecute(Integer reloadOper) {

        if(reloadOper==1) {

            if(renderer.listener!=null) renderer.listener.onLoadSuccess(loadedObjects);

        }else if (reloadOper==-1) {

            Toast.makeText(renderer.context, "Parse map wrong", Toast.LENGTH_LONG).show();
            if(renderer.listener!=null) renderer.listener.onLoadFailed();
        }
    }
}
