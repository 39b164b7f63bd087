/*
 * Draws the map on an OpenGL ES 2 surface and turns touch input into map actions. onTouch tracks
 * one gesture per touch sequence in gestureMode: a tap becomes a hit lookup through the renderer,
 * a drag past 20 px becomes panning, and two fingers drive pinch zoom and rotation. Each step
 * requests a render, because frames are drawn only on request. As the MapLoadListener it opens a
 * loading dialog through LoadingHandler and passes results on to the UbiMapListener. The other
 * package methods forward position, follow mode, route and search calls from UbiMapView to the
 * UbiRender.
 */
package com.norralin.ubimaplib;

import android.app.ProgressDialog;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.norralin.ubimaplib.data.MapFileLoader;
import com.norralin.ubimaplib.internal.Preconditions;
import com.norralin.ubimaplib.model.map.Area;
import com.norralin.ubimaplib.model.map.MapModel;
import com.norralin.ubimaplib.model.map.Mark;

import java.util.List;

public final class MapSurfaceView extends GLSurfaceView implements View.OnTouchListener, MapLoadListener {

    private UbiRender renderer;
    private float touchDownX, touchDownY;
    /**
     * 3 after ACTION_DOWN until the finger travels more than 20 px, 1 while panning, 2 once a
     * second finger starts a pinch.
     */
    private byte gestureMode;
    /**
     * Allows one pinch start per touch sequence: cleared when a pinch starts and set again only on
     * ACTION_UP.
     */
    private boolean gestureReady = true;
    /**
     * True while the pinch has not yet begun rotating, so rotation waits for a turn of more than 5
     * degrees.
     */
    private boolean scaleReady = true;
    Context context;
    private float scaleStartDistance, scaleBaseZoom;
    private float rotateStartSlope;
    private float rotateLastSlope;
    private Handler uiHandler;
    /**
     * Total offset from the down point at the last move; -1000 on both axes marks that no move has
     * been seen yet.
     */
    private float dragDeltaX, dragDeltaY;
    private float scaleCenterX, scaleCenterY;
    private UbiMapListener mapListener;

    /**
     * 单次移动事件的平移量
     */
    private float frameDeltaX, frameDeltaY;

    private static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)));
    }

    /**
     * The y difference is negated, so the slope is measured as if y pointed up; a vertical pair
     * always gives positive infinity whatever its direction.
     */
    private static float slope(float x1, float y1, float x2, float y2) {
        return x1 == x2 ? Float.POSITIVE_INFINITY : (y2 - y1) / (x1 - x2);
    }

    /**
     * Signed angle in degrees between two lines from their slopes, using tan θ = (k0 − k1) / (1 +
     * k0·k1); atan keeps it between -90 and 90, and slopes 1 and 0 give 45.
     */
    private static float angleBetween(float k0, float k1) {
        return (float) Math.toDegrees(Math.atan((k0 - k1) / (1 + k0 * k1)));
    }

    void setOnMapListener(UbiMapListener listener) {
        this.mapListener = Preconditions.checkNotNull(listener);
    }

    /**
     * GLSurfaceView needs setEGLContextClientVersion before setRenderer and setRenderMode after
     * it. LoadingHandler is built on the constructing thread, so messages sent from the loading
     * thread are handled there.
     */
    private void setupView(Context context) {
        this.context = context;
        setEGLContextClientVersion(2);
        uiHandler = new LoadingHandler(this);
        MapFileLoader fileLoader = new MapFileLoader(context);
        renderer = new UbiRender(context, fileLoader, this);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setOnTouchListener(this);
        // Load callbacks from the renderer come back to this view's MapLoadListener methods.
        renderer.setListener(this);
        zoom = scaleBaseZoom = 1f;
    }

    MapSurfaceView(Context context) {
        super(context);
        setupView(context);
    }

    /**
     * zoom is the current absolute zoom and rotation the running sum of applied degrees; volatile,
     * so a read on another thread sees the latest write.
     */
    volatile float rotation, zoom;

    public boolean onTouch(View s, MotionEvent e) {
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A new touch sequence starts as a possible tap, and the -1000 pair tells the
                // first move to record only a baseline.
                gestureMode = 3;
                touchDownX = e.getX();
                touchDownY = e.getY();
                dragDeltaX = dragDeltaY = -1000f;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Runs only when exactly two pointers are down and no pinch has started since the
                // last ACTION_UP, so lifting and putting back a finger keeps the first baseline.
                if (e.getPointerCount() == 2 && gestureReady) {
                    gestureMode = 2;
                    renderer.enableHighlightSuppression();
                    // The pinch baseline uses the first finger's current position, which a pan
                    // may have moved from its down point.
                    scaleStartDistance = (distance(e.getX(0), e.getY(0), e.getX(1), e.getY(1)));
                    rotateStartSlope = slope(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
                    scaleCenterX = (e.getX(0) + e.getX(1)) / 2f;
                    scaleCenterY = (e.getY(0) + e.getY(1)) / 2f;
                    rotateLastSlope = rotateStartSlope;
                    // The new pinch scales from the current zoom instead of from 1.
                    scaleBaseZoom = zoom;
                    gestureReady = false;
                    scaleReady = true;
                    renderer.setScaleFocus(scaleCenterX, scaleCenterY);
                }
                break;
            case MotionEvent.ACTION_UP:
                gestureReady = true;
                // Still in mode 3 means the finger never passed the 20 px threshold, so the touch
                // counts as a click at the down point.
                if (gestureMode == 3) {
                    handleClick(touchDownX, touchDownY);
                } else renderer.markPositionDirty();
                renderer.disableHighlightSuppression();
                // Only a finished pinch starts the animation thread.
                if (gestureMode == 2) renderer.startAnimationThread();
                break;
            case MotionEvent.ACTION_MOVE:
                if (gestureMode == 3) {
                    // The first move after a down only stores its offset, so the next move's frame
                    // delta is measured from that point.
                    if (dragDeltaX == -1000f && dragDeltaY == -1000f) {
                        dragDeltaY = e.getY() - touchDownY;
                        dragDeltaX = e.getX() - touchDownX;
                        break;
                    }
                    frameDeltaX = e.getX() - touchDownX - dragDeltaX;
                    frameDeltaY = e.getY() - touchDownY - dragDeltaY;
                    dragDeltaY = e.getY() - touchDownY;
                    dragDeltaX = e.getX() - touchDownX;
                    // Switches to panning once |dx| + |dy| from the down point exceeds 20 px. Down
                    // at (100, 100), then moves to (105, 103) and (112, 110): the first only
                    // records the baseline, the second gives a sum of 22 and pans by 1.05 × (7, 7)
                    // = (7.35, 7.35). Movement before the switch is not panned.
                    if (Math.abs(dragDeltaY) + Math.abs(dragDeltaX) > 20f) {
                        gestureMode = 1;
                        renderer.enableHighlightSuppression();
                        panBy(1.05f * frameDeltaX, 1.05f * frameDeltaY);
                    }
                    break;
                } else if (gestureMode == 1) {
                    frameDeltaX = e.getX() - touchDownX - dragDeltaX;
                    frameDeltaY = e.getY() - touchDownY - dragDeltaY;
                    dragDeltaY = e.getY() - touchDownY;
                    dragDeltaX = e.getX() - touchDownX;
                    panBy(frameDeltaX, frameDeltaY);
                } else if (e.getPointerCount() == 2 && gestureMode == 2) {
                    final float dis1 = distance(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
                    final float slope = slope(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
                    final float angle = angleBetween(slope, rotateLastSlope);
                    // Zoom follows the finger distance relative to the pinch start: fingers 200 px
                    // apart at zoom 1 that move to 300 px give 1.5, and 800 px would give 4,
                    // clamped to maxZoom 3.
                    float currentZoom = dis1 / scaleStartDistance * scaleBaseZoom;
                    if (currentZoom > MapConfig.getInstance().maxZoom)
                        currentZoom = MapConfig.getInstance().maxZoom;
                    if (currentZoom < MapConfig.getInstance().minZoom)
                        currentZoom = MapConfig.getInstance().minZoom;

                    // rotateLastSlope stays at the start slope until the threshold is crossed, so
                    // small turns add up toward 5 degrees; after that, every change is applied.
                    if (scaleReady) {
                        if (Math.abs(angle) > 5f) {
                            rotateBy(angle);
                            rotateLastSlope = slope;
                            scaleReady = false;
                        }
                    } else {
                        rotateBy(angle);
                        rotateLastSlope = slope;
                    }
                    // The renderer takes a relative factor, so the change from the previous zoom
                    // is passed: going from 1.5 to 1.8 gives 1.2.
                    float factor = currentZoom / zoom;
                    zoom = currentZoom;

                    zoomBy(factor);


                }
                break;
        }
        // In when-dirty mode each event has to ask for a frame; returning true marks the event
        // handled, so the rest of the sequence keeps arriving here.
        requestRender();
        return true;

    }

    void loadFloor(long mapId, int floorTag) {
        renderer.loadFloor(mapId, floorTag);
        // The listener is told the requested floorTag after the request has been handed to the
        // renderer.
        if (mapListener != null) mapListener.onSwitchFloor(floorTag);
    }

    void loadMap(String url) {
        renderer.loadMap(url);
    }

    /**
     * Every manual pan, zoom and rotation turns follow mode off, and switchFollowMode is what
     * turns it back on.
     */
    public void panBy(float dx, float dy) {
        renderer.setFollowMode(false);
        renderer.pan(dx, dy);
        requestRender();
    }

    private void zoomBy(float level) {
        renderer.setFollowMode(false);
        renderer.zoom(level, level, 1f);
        requestRender();
    }

    private void rotateBy(float degrees) {
        renderer.setFollowMode(false);
        rotation += degrees;
        renderer.rotate(degrees);
        requestRender();
    }

    /**
     * A hit that is neither an area nor a mark calls nothing; an empty spot reports the screen
     * coordinates to onClickMap.
     */
    private void handleClick(float x, float y) {
        MapModel model = renderer.findModelAt(x, y);
        if (mapListener != null) {
            if (model != null) {
                if (model.isArea()) mapListener.onClickArea((Area) model);
                else if (model.isMark()) mapListener.onClickMark((Mark) model);
            } else mapListener.onClickMap(x, y);
        }
    }

    private boolean dialogDisabled = false;
    ProgressDialog pd;

    /**
     * Disabling the dialog dismisses one that is showing.
     */
    public void setDialogPermitted(boolean isPermit) {
        this.dialogDisabled = !isPermit;
        if (dialogDisabled && pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    @Override
    public void onLoadStart(int floorTag, long mapId) {
        if (!dialogDisabled)
            uiHandler.sendEmptyMessage(LoadingHandler.OPEN_LOADING);
    }

    @Override
    public void onLoadSuccess(List data) {
        requestRender();
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
        if (mapListener != null && data != null) mapListener.onLoadData(data);
    }

    @Override
    public void onLoadFailed() {
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
        if (mapListener != null) mapListener.onFailedLoadData();
    }

    void setPosition(float x, float y) {
        renderer.animateTo(x, y);
        requestRender();
    }

    void setAngle(float a) {
        renderer.updateHeading(a);
        requestRender();
    }

    void hidePosition() {
        renderer.clearLocating();
        requestRender();
    }

    void switchFollowMode() {
        // Follow mode is turned on before applyFollow is called.
        renderer.setFollowMode(true);
        renderer.applyFollow();
        requestRender();
    }

    void setDrawStart(boolean draw) {
        renderer.setShowStart(draw);
    }

    void setDrawEnd(boolean draw) {
        renderer.setShowEnd(draw);
    }

    boolean navigateBetween(MapModel mark1, MapModel mark2) {
        return renderer.findRoute(mark1, mark2);
    }

    boolean navigateFromPoint(float x, float y, MapModel mark) {
        return renderer.findPathTo(x, y, mark);
    }

    void markAsStart(MapModel mark) {
        renderer.setStartModel(mark);
    }

    void markAsEnd(MapModel mark) {
        renderer.setEndModel(mark);
    }

    void markAsHighlight(MapModel mark) {
        renderer.selectModel(mark);
    }

    void clearPath() {
        renderer.clearRoute();
    }

    final List search(String query) {
        return renderer.findModels(query);
    }
}
