package com.norralin.ubimaplib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.norralin.ubimaplib.Utils.AppUtils;
import com.norralin.ubimaplib.data.MapFileLoader;
import com.norralin.ubimaplib.model.map.Area;
import com.norralin.ubimaplib.model.map.Mark;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helper playing the host's part: an Activity with the ShituKey meta-data, the files a
 * download leaves, the GL thread's surface callbacks, and waiting for the main looper.
 */
public final class TestHost {
    public static final String KEY = "test-key";
    public static final int WIDTH = 800, HEIGHT = 600;

    /** An Activity of an app whose manifest names the ShituKey, after Loader.loadWindowParas. */
    public static Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle metaData = new Bundle();
        metaData.putString("ShituKey", KEY);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        Loader.loadWindowParas(activity);
        return activity;
    }

    /** The stand-in's resource pack, unzipped into the res folder as a download leaves it. */
    public static void installRes() throws IOException {
        AppUtils.unzip(new File("stubs/data/res_mdpi.zip"), MapConfig.getResDir());
    }

    /** The map as a download leaves it: {@code <data root>/<id>.map}, unzipped into its folder. */
    public static void installMap(MapWriter map) throws IOException {
        File zip = map.writeMap(new File(MapConfig.getDataRoot()), 3);
        AppUtils.unzip(zip, MapFileLoader.getMapDirectory(map.mapId));
    }

    static MapSurfaceView surface(UbiMapView view) {
        return (MapSurfaceView) view.getChildAt(0);
    }

    static UbiRender renderer(UbiMapView view) {
        return (UbiRender) get(surface(view), "renderer");
    }

    /** Plays the GL thread, which never runs here: the surface is created and sized. */
    static UbiRender showSurface(UbiMapView view) {
        UbiRender renderer = renderer(view);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
        return renderer;
    }

    /** A view showing floor 1 of the sample map, drawn once. */
    static UbiMapView sampleView(long mapId, Events events) throws IOException {
        Activity activity = activity();
        installRes();
        installMap(MapWriter.sample(mapId));
        UbiMapView view = new UbiMapView(activity);
        view.setOnMapListener(events);
        UbiRender renderer = showSurface(view);
        view.load(mapId);
        await(() -> events.has("loadData"));
        renderer.onDrawFrame(null);
        return view;
    }

    /** Runs the main looper until done, for at most 10 seconds. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A private field, for what only the GL output would show. */
    public static Object get(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Records the listener calls that reach the host, in order. */
    public static final class Events implements UbiMapListener, UbiMapDownloadListener {
        public final List<String> names = new CopyOnWriteArrayList<>();
        public volatile Object last;
        public volatile float progress;
        /** Set when a call arrives on another thread than the main one. */
        public volatile boolean offMainThread;

        public boolean has(String name) {
            return names.contains(name);
        }

        private void on(String name, Object value) {
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            last = value;
            names.add(name);
        }

        @Override public void onClickArea(Area area) { on("area", area); }
        @Override public void onLoadData(List data) { on("loadData", data); }
        @Override public void onFailedLoadData() { on("failedLoad", null); }
        @Override public void onSwitchFloor(int floorTag) { on("switch" + floorTag, floorTag); }
        @Override public void onClickMap(float x, float y) { on("map", new float[]{x, y}); }
        @Override public void onClickMark(Mark mark) { on("mark", mark); }
        @Override public void onDownloadStart() { on("start", null); }
        @Override public void onDownloading(float percent) { progress = percent; }
        @Override public void onDownloadSuccess() { on("success", null); }
        @Override public void onNoNeedDownload() { on("noNeed", null); }
        @Override public void onFailed(String description) { on("failed", description); }
    }
}
