/*
 * Runs the library inside a Robolectric host activity and checks three things. Creating a map view
 * leaves MapConfig with the host's key, a 160 dpi density and an existing temp directory, and
 * gives the view three children. After a pan and a zoom, the renderer's per-label and start-marker
 * matrices agree with its model-view matrix. URLS builds download addresses from the ubimap.server
 * system property and picks a resource pack name from the density. Each test builds its own view
 * through TestHost and shares no state with the others.
 */
package com.norralin.ubimaplib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;
import android.widget.ImageView;
import android.widget.TextView;

import com.norralin.ubimaplib.data.URLS;
import com.norralin.ubimaplib.model.map.MapModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** The library in its host: Loader, the map view, libubimap. */
@RunWith(RobolectricTestRunner.class)
public class HostTest {

    @Test
    public void loaderAndMapViewStartInTheHost() {
        // The child checks fix the layout order: the GL surface first, then a text view whose text
        // begins with "UbiMap", then an image view.
        UbiMapView view = new UbiMapView(TestHost.activity());

        assertEquals(TestHost.KEY, MapConfig.getApiKey());
        assertEquals(160, MapConfig.getDensityDpi());
        assertTrue(new File(MapConfig.getTempDir()).isDirectory());
        assertEquals(3, view.getChildCount());
        assertTrue(view.getChildAt(0) instanceof MapSurfaceView);
        assertTrue(((TextView) view.getChildAt(1)).getText().toString().startsWith("UbiMap"));
        assertTrue(view.getChildAt(2) instanceof ImageView);

        // The screen height is checked only after the surface is shown, and surfaceReady must
        // already be true, since FloorLoadTask polls that flag before it loads anything.
        UbiRender renderer = TestHost.showSurface(view);
        assertTrue(renderer.surfaceReady);
        assertEquals(TestHost.HEIGHT, MapConfig.getScreenHeight());
    }

    @Test
    public void nativeTranslationPlacesLabelsAndIconsWhereTheViewPutsTheirCentres() throws Exception {
        UbiMapView view = TestHost.sampleView(21, new TestHost.Events());
        UbiRender renderer = TestHost.renderer(view);
        MapModel coffee = (MapModel) ((List) view.search("Coffee")).get(0);
        view.markAsStart(coffee);
        renderer.pan(120, -40);
        renderer.setScaleFocus(300, 200);
        renderer.zoom(1.5f, 1.5f, 1f);

        // Private renderer fields are read by name: the model-view matrix, one 16-float matrix per
        // static label, and the label centres stored as x,y pairs.
        float[] m = (float[]) TestHost.get(renderer, "ModelViewMatrix");
        float[] labels = (float[]) TestHost.get(renderer, "ModelViewStaticMatrix");
        float[] centres = (float[]) TestHost.get(renderer, "polygonStaticCenterPointCache");
        assertTrue(renderer.polygonStaticCount > 0);
        // Each label matrix must be a plain translation that moves its centre to where the
        // model-view matrix puts it. In the column-major 4x4 of android.opengl.Matrix, entries 12
        // and 13 are the x and y translation, so the placed point minus the centre must equal
        // them.
        for (int i = 0; i < renderer.polygonStaticCount; i++) {
            float[] placed = new float[4];
            Matrix.multiplyMV(placed, 0, m, 0, new float[]{centres[2 * i], centres[2 * i + 1], 0, 1}, 0);
            assertEquals(placed[0] - centres[2 * i], labels[i * 16 + 12], 1e-5f);
            assertEquals(placed[1] - centres[2 * i + 1], labels[i * 16 + 13], 1e-5f);
            assertEquals(1f, labels[i * 16], 0f); // the label keeps its size
            assertEquals(1f, labels[i * 16 + 5], 0f);
        }
        float[] icon = new float[4];
        // The start marker, set on Coffee, must sit at the screen position of Coffee's attach node
        // under the same model-view matrix.
        Matrix.multiplyMV(icon, 0, m, 0, new float[]{coffee.getAttachNode().x, coffee.getAttachNode().y, 0, 1}, 0);
        float[] startMatrix = (float[]) TestHost.get(renderer, "StartAndEndViewMatrix");
        assertArrayEquals(new float[]{icon[0], icon[1]}, new float[]{startMatrix[12], startMatrix[13]}, 1e-5f);
    }

    @Test
    public void urlsComeFromTheServerSettingAndTheDensity() {
        // The server base comes only from this system property and is cleared in finally, so later
        // assertions and other tests run with no server set and get an empty address.
        System.setProperty("ubimap.server", "http://127.0.0.1:8080");
        try {
            assertEquals("http://127.0.0.1:8080/maps/42", URLS.mapDownload(42));
        } finally {
            System.clearProperty("ubimap.server");
        }
        assertEquals("", URLS.mapDownload(42));
        // The dpi values sit on bucket edges: 121, just above 120, already counts as mdpi, and
        // 481, just above 480, counts as xxxhdpi.
        int[] dpis = {120, 121, 160, 240, 320, 480, 481};
        String[] names = {"ldpi", "mdpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
        for (int i = 0; i < dpis.length; i++) {
            assertEquals("res_" + names[i] + ".zip", URLS.res(dpis[i]));
        }
    }
}
