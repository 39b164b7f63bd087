/*
 * Holds library-wide settings in a lazily created singleton reached through static methods:
 * display density, screen size and the pixel scale derived from it, zoom limits, theme, API key, a
 * processing flag and file paths. The data root, temp and res getters build on one another from
 * the static base path, and each returned path ends with a separator. Loader fills in density,
 * base path and API key, and MapSurfaceView reads the zoom limits to clamp pinch zoom.
 */
package com.norralin.ubimaplib;

import android.graphics.Color;

import java.io.File;

public class MapConfig {
    /**
     * Kept static rather than on the instance and set through setBasePath; before that,
     * getBasePath yields the text "null" followed by a separator.
     */
    private static String basePath;


    public static final String getDataRoot() {
        return getBasePath() + File.separator;
    }


    public static final String getTempDir() {
        return getDataRoot() + "tmp" + File.separator;
    }


    public static final String getResDir() {
        return getTempDir() + "res" + File.separator;
    }


    /**
     * Colours as RGBA floats from 0 to 1; 192 / 255f is about 0.753, so accentColor is full red,
     * three-quarter green, no blue and opaque.
     */
    static final float[] backgroundColor = new float[]{0.9f, 0.9f, 0.9f, 1.0f};
    static final float[] accentColor = new float[]{1f, 192 / 255f, 0f, 1f};
    static final float[] accentDarkColor = new float[]{204 / 255f, 164 / 255f, 41 / 255f, 1f};
    public static final int defaultTextColor = Color.argb(255, 111, 111, 101);//111 111 101

    public static final boolean debugMode = DebugConfig.debugEnabled;

    static int maxPolygonCount = 1500;
    static int maxStaticCount = 800;
    /**
     * Bounds for the pinch zoom in MapSurfaceView.onTouch; the constructor sets them to 3 and 0.2.
     */
    float maxZoom, minZoom;
    int screenWidth, screenHeight;
    float density = 0f;
    int densityDpi = 0;
    boolean processing;
    private Theme theme;
    private String ShituKey;
    float pixelScale;


    private static MapConfig instance;


    private MapConfig() {
        maxZoom = 3f;
        minZoom = 0.2f;
        processing = false;
    }


    /**
     * Creation happens under the class lock, so concurrent first calls still build a single
     * instance.
     */
    static MapConfig getInstance() {
        synchronized (MapConfig.class) {
            if (null == instance)
                instance = new MapConfig();
        }
        return instance;
    }

    public static boolean hasTheme() {
        return getInstance().theme != null;
    }


    public static float getDensity() {
        return getInstance().density;
    }


    public static int getDensityDpi() {
        return getInstance().densityDpi;
    }




    public static Theme getTheme() {
        return getInstance().theme;
    }


    public static void setTheme(Theme theme) {
        getInstance().theme = theme;
    }


    public static void setApiKey(String key) {
        getInstance().ShituKey = key;
    }


    public static String getApiKey() {
        return getInstance().ShituKey;
    }


    public static void beginProcessing() {
        getInstance().processing = true;
    }


    public static void endProcessing() {
        getInstance().processing = false;
    }


    public static boolean isProcessing() {
        return getInstance().processing;
    }


    static void setBasePath(String basePath) {
        MapConfig.basePath = basePath;
    }


    public static String getBasePath() {
        // Appends a separator to the stored path, so "a/b" comes back as "a/b/".
        return basePath + File.separator;
    }


    public static void setScreenSize(int w, int h) {
        getInstance().screenHeight = h;
        getInstance().screenWidth = w;
        // pixelScale is 2 divided by the height in pixels, one pixel's share of a 2-unit span
        // across the screen height; a height of 1000 gives 0.002, and the width is not used.
        getInstance().pixelScale = 2f / h;
    }


    public static int getScreenHeight() {
        return getInstance().screenHeight;
    }


    public static float getPixelScale() {
        return getInstance().pixelScale;
    }


}
