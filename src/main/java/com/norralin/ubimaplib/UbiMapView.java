/*
 * Public map widget: a RelativeLayout holding a MapSurfaceView, a small grey caption centred at
 * the bottom and a logo at the bottom right. The caption and logo are added after the map, so they
 * draw on top of it. The public methods forward loading, position, heading, follow mode,
 * navigation, marking, search and dialog control to the MapSurfaceView. The last reported position
 * is kept so navigateMeTo can route from it, and all four constructors build the same children
 * through initView.
 */
package com.norralin.ubimaplib;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norralin.ubimaplib.model.map.MapModel;

import java.util.List;

public final class UbiMapView extends RelativeLayout implements View.OnClickListener {

    public UbiMapView(Context context) {
        super(context);
        initView(context);
    }

    public UbiMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public UbiMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(21)
    public UbiMapView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private MapSurfaceView map;

    /**
     * setTextSize(8) is in scaled pixels, the default unit; the margins are in pixels and lift the
     * caption and logo 20 px above the bottom edge, with the logo 5 px in from the right.
     */
    private void initView(Context context) {
        map = new MapSurfaceView(context);
        TextView text = new TextView(context);
        text.setText("UbiMap v1.31 All rights reserved");
        text.setTextSize(8);
        text.setTextColor(Color.parseColor("#7f7f7f"));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.setMargins(0, 0, 0, 20);

        addView(map);

        addView(text, params);
        ImageView logo = new ImageView(context);
        Bitmap bmp = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);
        BitmapDrawable background = new BitmapDrawable(bmp);
        logo.setImageDrawable(background);
        logo.setBackgroundColor(Color.TRANSPARENT);
        // The logo view is sized to the decoded bitmap's pixel width and height, so the image is
        // shown unscaled.
        LayoutParams params2 = new LayoutParams(bmp.getWidth(), bmp.getHeight());
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params2.setMargins(0, 0, 5, 20);

        addView(logo, params2);

    }


    public void load(long mapId, int floorTag) {
        map.loadFloor(mapId, floorTag);
    }


    public void load(long mapId) {
        // Passes -99 as floorTag, the same value MapLoadTask sets as the current floor.
        map.loadFloor(mapId, -99);
    }

    public void load(String mapFilePath) {
        // A null path only logs an error and loads nothing.
        if (mapFilePath != null)
            map.loadMap(mapFilePath);
        else Log.e("UbiMap", "MapUrl can't be null");
    }

    /**
     * Last point passed to position(); both start at 0, so navigateMeTo before any position call
     * routes from (0, 0).
     */
    private float lastX, lastY;

    /**
     * 更新位置
     */
    public void position(float x, float y) {
        this.lastX = x;
        this.lastY = y;
        map.setPosition(x, y);
    }

    /**
     * 更新朝向
     */
    public void angle(float heading) {
        map.setAngle(heading);
    }


    public void hidePosition() {
        map.hidePosition();
    }


    public void switchFollowMode() {
        map.switchFollowMode();
    }

    public void setOnMapListener(UbiMapListener listener) {
        map.setOnMapListener(listener);
    }

    public void onClick(View view) {
    }

    /**
     * The render request is needed because the surface draws only on request, so a new route would
     * not appear on screen until something else triggered a frame.
     */
    public boolean navigate(MapModel from, MapModel to) {
        boolean result = map.navigateBetween(from, to);
        map.requestRender();
        return result;
    }

    public boolean navigate(float x, float y, MapModel target) {
        boolean result = map.navigateFromPoint(x, y, target);
        map.requestRender();
        return result;
    }

    /**
     * This class only ever passes false to setDrawStart and setDrawEnd.
     */
    public void clearStart() {
        map.setDrawStart(false);
    }

    public void clearEnd() {
        map.setDrawEnd(false);
    }

    public boolean navigateMeTo(MapModel target) {
        return navigate(lastX, lastY, target);
    }

    public void markAsStart(MapModel model) {
        map.markAsStart(model);
    }

    public void markAsEnd(MapModel model) {
        map.markAsEnd(model);
    }

    public void markAsHighlight(MapModel model) {
        map.markAsHighlight(model);
    }

    public List search(String query) {
        return map.search(query);
    }

    public void clearPath() {
        map.clearPath();
    }

    /**
     * Passing false stops the loading dialog from opening on later loads, and dismisses one that
     * is showing.
     */
    public void permitDialog(boolean permit) {
        map.setDialogPermitted(permit);
    }


    /**
     * Encoded image bytes that initView decodes with BitmapFactory for the corner logo.
     */
    private static byte[] logoBytes = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 98, 0, 0, 0, 28, 8, 6, 0, 0, 0, -102, -115, 106, -65, 0, 0, 0, 4, 115, 66, 73, 84, 8, 8, 8, 8, 124, 8, 100, -120, 0, 0, 2, -73, 73, 68, 65, 84, 104, -127, -19, -102, -65, 111, -45, 80, 16, -57, -65, -105, 68, 6, 42, 89, -116, 25, -87, 69, -2, -128, 100, 38, -109, 113, 80, -77, -63, -42, -79, -108, -83, -19, -97, -112, 66, 5, 21, 83, -41, -106, -65, -127, 127, 1, 22, 88, 50, -43, -74, -100, -63, -99, -100, 118, -77, -104, 18, -90, 72, -56, -24, 88, 28, 19, 37, -114, -11, 28, 59, -2, -91, 124, -92, 72, -15, -67, -25, 123, -9, 114, 62, -33, -99, 29, 98, 102, -58, 26, -120, -120, -106, 101, 81, -13, -93, 8, -45, -107, -107, -18, -72, 123, -52, -125, 6, 0, -48, -9, -33, 43, 3, -36, 123, -70, -10, -92, -88, -7, 113, 117, -59, -47, 61, 56, 31, -84, -116, -99, -98, -100, -126, -103, 59, 68, 100, -122, -23, 99, -26, -74, -21, -70, -72, -66, -71, 94, 25, -69, -4, 116, 41, 108, -41, -74, -87, -27, 109, 64, 82, 116, 93, 7, -128, -29, -120, 41, -17, -4, 57, -123, -90, -12, -114, -80, 70, 22, 60, -49, 59, 99, -26, -57, -53, 99, -52, -4, -56, -13, -68, 51, 107, 100, -27, 97, 90, 44, 74, -17, -120, -39, 108, 6, -5, -50, 6, -128, -41, 33, -61, 111, -20, 59, 27, -77, -39, 44, 99, -85, -30, 83, 122, 71, 0, -128, -95, 27, 64, -8, -19, -23, -40, 31, 43, 60, -115, -84, 22, 18, -83, -120, -30, 36, -10, 57, -50, -40, -63, 100, 58, -23, 49, -13, 62, 17, 61, -8, -21, 61, -101, 78, -89, 61, 103, -20, -92, 98, -41, 58, -120, -120, -46, -48, -111, -119, 35, -62, 42, -95, 101, -110, 84, 93, -52, 12, -45, 48, -95, -86, -22, 17, -128, 11, 95, 124, 100, -104, 6, 68, 126, -93, -80, 106, 76, -124, -59, -86, 43, -87, -114, 74, -36, -102, 0, -64, 52, 77, 48, -13, 7, 102, -82, -7, -97, 11, -45, 8, -83, 104, 11, 73, 38, 17, -79, 124, 69, -117, 68, 72, 92, 38, -45, 9, -100, -79, -125, -42, -13, -42, 75, 32, -72, 93, 109, -84, 111, -71, -57, -40, -28, -118, -113, -93, 35, -77, -120, 32, -97, 109, -82, -79, -112, -76, -33, 26, 70, -14, 36, -99, -122, -51, -94, 58, 50, 75, -42, 89, -32, -105, -86, -121, 0, 96, -37, 118, 32, 87, -10, 21, -36, 63, -36, -25, 102, -105, 8, -91, -49, 17, -83, 86, 43, -8, -18, 121, 30, -84, -111, -123, -47, 104, 4, -49, -13, 2, -71, -86, -86, 121, -104, 22, -117, -46, 59, -94, 127, -48, 71, -83, -10, 127, 27, -70, -82, -29, 86, -65, 13, -114, -107, 125, 5, -118, -94, -28, 97, 90, 44, 74, -17, -120, 102, -77, -119, 78, -69, 19, 28, -69, -82, 11, -41, 117, -125, -29, 50, 68, 3, 80, 1, 71, 0, -128, -90, 105, -112, 36, 105, 69, -18, 71, -61, -49, 28, 76, -118, 77, 37, 28, 33, -53, -14, 85, -9, 69, 119, 69, -18, 71, -61, -105, -52, 13, -38, -128, 74, 56, 2, -64, 85, -73, -37, -123, 44, -53, -127, 96, 30, 13, 68, -12, 53, 71, -69, -124, -119, 116, 4, -121, -80, -23, 66, 73, -49, -113, -126, -120, 126, 73, -110, -12, 94, -45, -76, 64, -106, 70, 52, -120, -40, 44, 50, 46, -78, -17, -75, 125, 68, -102, -35, -17, 54, 58, -23, 16, 62, 119, -38, -99, -113, -61, -31, 16, 123, 79, -10, 18, 71, -125, 72, 39, 61, 56, 31, 68, -66, -27, -117, -45, -115, 87, -90, -95, 35, -94, -65, -52, 124, -46, 63, -24, -33, -44, -21, 117, -96, 36, -71, 97, 78, -30, 71, -72, 69, 96, -15, 17, 2, 51, -65, 2, -16, -121, -120, 126, 44, -56, -74, -66, -57, -80, -85, 95, -12, -99, 56, 17, 81, -93, 40, -1, 98, 72, 11, 34, -6, 22, 34, -37, -22, 30, -45, -8, -105, 72, 85, -86, -90, -46, -77, 115, 68, 65, -40, 57, -94, 32, -20, 28, 81, 16, 42, -107, -88, -13, 34, -115, 100, -3, 15, -88, 100, 72, 96, 61, 7, 113, -69, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
}
