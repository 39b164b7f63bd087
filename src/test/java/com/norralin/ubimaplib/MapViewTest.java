/*
 * Drives a shown map view through touch events and API calls, then checks the renderer's private
 * matrices and flags. show loads the sample map under the test's own id and joins the animation
 * thread, so the first fade has ended before any check. touch builds one MotionEvent with a
 * pointer per x,y pair and sends it through the surface view; tap, pinch and release are built on
 * it. Position updates run as the renderer's scrollTask, so tests wait on that Future before
 * reading position results.
 */
package com.norralin.ubimaplib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.norralin.ubimaplib.model.gl.TextureSprite;
import com.norralin.ubimaplib.model.map.Area;
import com.norralin.ubimaplib.model.map.MapModel;
import com.norralin.ubimaplib.model.map.Mark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;
import java.util.concurrent.Future;

/**
 * The map view's touch, position, route and marker jobs on floor 1 of the sample map, on an
 * 800x600 surface: map point (x, y) starts at screen (400 + 300x, 300 - 300y).
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
    private final TestHost.Events events = new TestHost.Events();

    private UbiMapView view;
    private MapSurfaceView surface;
    private UbiRender renderer;

    private void show(long mapId) throws Exception {
        view = TestHost.sampleView(mapId, events);
        surface = TestHost.surface(view);
        renderer = TestHost.renderer(view);
        ((Thread) TestHost.get(renderer, "animationThread")).join(); // the first fade
    }

    /** A touch event; xy holds each finger's x and y. */
    private void touch(int action, float... xy) {
        // Two floats make one pointer, so an odd last value is dropped; pointer ids follow the
        // index so later events keep each finger's id.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Down and event times are 0, x and y precision are 1, and meta, buttons, device, edge,
        // source and flags are all 0; the event goes through dispatchTouchEvent as a real touch
        // would.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Two fingers land 200 px apart at the middle row, then move to the given points. */
    private void pinch(float... to) {
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        // The second finger's down carries pointer index 1 in the action's index bits, and both
        // fingers' coordinates are sent.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 300, 500, 300);
        touch(MotionEvent.ACTION_MOVE, to);
    }

    private void release() throws InterruptedException {
        // A single ACTION_UP ends the gesture; the wait on the animation thread lets any animation
        // it starts finish before the asserts.
        touch(MotionEvent.ACTION_UP, 300, 300);
        ((Thread) TestHost.get(renderer, "animationThread")).join();
    }

    private MapModel find(String text) {
        return (MapModel) view.search(text).get(0);
    }

    private float[] matrix(String name) {
        return (float[]) TestHost.get(renderer, name);
    }

    private boolean flag(String name) {
        return (Boolean) TestHost.get(renderer, name);
    }

    /**
     * Future.get blocks until the renderer's scrollTask ends and rethrows any failure from it.
     */
    private void awaitScroll() throws Exception {
        ((Future) TestHost.get(renderer, "scrollTask")).get();
    }

    @Test
    public void tapsReportAreasMarksAndEmptyMapAndMoveTheHighlight() throws Exception {
        show(41);
        // By the class mapping, screen (160, 195) is map (-0.8, 0.35), inside Coffee's rectangle
        // from -1.2 to -0.4 and 0.2 to 0.5.
        tap(160, 195);
        assertEquals("Coffee", ((Area) events.last).getName());
        assertTrue(renderer.showHighlight);
        float[] icons = matrix("StartAndEndViewMatrix");
        // The highlight is the third 16-float matrix in StartAndEndViewMatrix; its translation, at
        // offsets 44 and 45, is Coffee's node (-0.8, 0.2).
        assertArrayEquals(new float[]{-0.8f, 0.2f}, new float[]{icons[44], icons[45]}, 1e-5f);

        // Screen (160, 270) is map (-0.8, 0.1), the ATM mark's point.
        tap(160, 270);
        assertEquals(201, ((Mark) events.last).getId());
        tap(250, 315); // the wall, which is not clickable
        // Screen (250, 315) is map (-0.5, -0.05), inside the wall. A hit on an area that is not
        // clickable reports the raw screen point and turns the highlight off.
        assertArrayEquals(new float[]{250, 315}, (float[]) events.last, 0f);
        assertFalse(renderer.showHighlight);
        assertFalse(events.offMainThread);
    }

    @Test
    public void oneFingerPansTheMap() throws Exception {
        show(42);
        touch(MotionEvent.ACTION_DOWN, 400, 300);
        // The pan is measured from 405, not 400, so this first 5 px move adds nothing to the shift
        // checked below.
        touch(MotionEvent.ACTION_MOVE, 405, 300);
        touch(MotionEvent.ACTION_MOVE, 500, 300);
        touch(MotionEvent.ACTION_MOVE, 530, 300);
        touch(MotionEvent.ACTION_UP, 530, 300);

        // 1.05 x 95 px, then 30 px, at 2/600 map units a pixel
        assertEquals(-(1.05f * 95 + 30) / 300, renderer.screenToMap(400, 300)[0], 1e-4f);
        assertEquals(2, events.names.size()); // switch and loadData: no tap
    }

    @Test
    public void pinchZoomsAndHidesLabelsThatOverlap() throws Exception {
        show(43);
        pinch(370, 300, 430, 300); // 200 px apart to 60: zoom 0.3
        release();

        assertEquals(0.3f, surface.zoom, 1e-5f);
        assertEquals(0f, surface.rotation, 0f);
        // Coffee, Books, ATM, Lift, Exit: the ATM and the lift now touch a shop's label
        assertArrayEquals(new byte[]{1, 1, 3, 3, 1}, renderer.polygonStaticDrawControlCache);
        assertTrue(renderer.polygonsOverlap(0, 2));
        assertTrue(renderer.polygonsOverlap(1, 3));
        // At zoom 0.3 the ATM and exit labels stay apart, and so do the two shop labels.
        assertFalse(renderer.polygonsOverlap(2, 4));
        assertFalse(renderer.polygonsOverlap(0, 1));
    }

    @Test
    public void positionAngleHideAndFollow() throws Exception {
        show(44);
        view.position(400, 150); // floor pixels: map (0, 0.5)
        awaitScroll();
        float[] icon = matrix("PositionViewMatrix");
        // Floor pixel (400, 150) on the 800x600 floor is map (0, 0.5), which lands in the icon
        // matrix's translation entries 12 and 13.
        assertArrayEquals(new float[]{0, 0.5f}, new float[]{icon[12], icon[13]}, 1e-4f);
        assertTrue(flag("isLocating"));

        // The same array is read again without fetching it, so the angle updates the matrix in
        // place. At 90 degrees its first column becomes (cos 90, sin 90) = (0, 1).
        view.angle(90);
        assertEquals(0f, icon[0], 1e-5f);
        assertEquals(1f, icon[1], 1e-5f);

        // Follow mode centres the view on the position, so screen (400, 300) maps to it. The next
        // position, floor x 600, moves the centre to map x 200/300 = 2/3.
        view.switchFollowMode();
        assertArrayEquals(new float[]{0, 0.5f}, renderer.screenToMap(400, 300), 1e-4f);
        view.position(600, 150);
        awaitScroll();
        assertArrayEquals(new float[]{2 / 3f, 0.5f}, renderer.screenToMap(400, 300), 1e-4f);

        view.hidePosition();
        assertFalse(flag("isLocating"));
    }

    @Test
    public void navigateDrawsTheShortestRouteOrReportsNone() throws Exception {
        show(45);
        MapModel coffee = find("Coffee"), books = find("Books"), lift = find("Lift");

        // The route runs Coffee's node, the corridor node, Books' node, then the lift node;
        // pendingVertexCount counts floats, two per point.
        assertTrue(view.navigate(coffee, lift));
        renderer.onDrawFrame(null);
        assertEquals(8, TestHost.get(renderer, "pendingVertexCount")); // Coffee, corridor, Books, lift
        FloatBuffer route = (FloatBuffer) TestHost.get(renderer, "pendingVertices");
        // Index 2 is the second point's x, that of the corridor node at x 0.
        assertEquals(0f, route.get(2), 0f);
        // The exit's node has no edge, so no route exists and navigate returns false.
        assertFalse(view.navigate(coffee, find("Exit")));

        assertTrue(view.navigate(165, 275, books)); // starts at the ATM's node
        renderer.onDrawFrame(null);
        assertEquals(8, TestHost.get(renderer, "pendingVertexCount"));
        // Floor pixel (160, 270) is map (-0.8, 0.1), the ATM's node. From there the route to the
        // lift has five points, or 10 floats: ATM, Coffee, corridor, Books, lift.
        view.position(160, 270);
        assertTrue(view.navigateMeTo(lift));
        renderer.onDrawFrame(null);
        assertEquals(10, TestHost.get(renderer, "pendingVertexCount"));

        view.clearPath();
        // clearPath turns off drawing of the route line.
        assertFalse(flag("drawPolyline"));
    }

    /** Start at the coffee shop, end at the lift, highlight on the book shop. */
    private void markAll() {
        view.markAsStart(find("Coffee"));
        view.markAsEnd(find("Lift"));
        view.markAsHighlight(find("Books"));
    }

    @Test
    public void markersSitAtTheModelsNodes() throws Exception {
        show(46);
        markAll();

        float[] icons = matrix("StartAndEndViewMatrix");
        // Marker matrices come in the order start, end, highlight, with translations at 12/13,
        // 28/29 and 44/45. They hold Coffee's node (-0.8, 0.2), the lift's (0.8, 0.1) and Books'
        // (0.8, 0.2).
        assertArrayEquals(new float[]{-0.8f, 0.2f, 0.8f, 0.1f, 0.8f, 0.2f},
                new float[]{icons[12], icons[13], icons[28], icons[29], icons[44], icons[45]}, 1e-5f);
        assertTrue(flag("showStart") && flag("showEnd") && renderer.showHighlight);
        view.clearStart();
        view.clearEnd();
        assertFalse(flag("showStart") || flag("showEnd"));
    }

    @Test
    public void everyStateDrawsWithTheResourcePack() throws Exception {
        show(47);
        markAll();
        view.navigate(find("Coffee"), find("Lift"));
        view.position(400, 150);
        pinch(250, 300, 550, 300);
        release();

        renderer.onDrawFrame(null);
        // With start, end, highlight, a route, a position and a zoomed-in pinch all set, a single
        // frame must have loaded every icon from the resource pack.
        for (String icon : new String[]{"hasBackground", "hasLocateIcon", "hasStartIcon", "hasEndIcon", "hasHighlightIcon"}) {
            assertTrue(icon, flag(icon));
        }
        int[] textures = (int[]) TestHost.get(renderer, "polygonTextures");
        assertTrue(textures[textures.length - 1] > 0); // the last mark's picture
        TextureSprite atm = renderer.floorModel.findEntry(find("ATM")).sprite; // uploaded and recycled
        assertTrue(atm.hasTexture());
        assertThrows(IllegalStateException.class, atm::getTextureWidth);
    }

    @Test
    public void gestureRulesSlopBaselineClampAndRotation() throws Exception {
        show(48);
        touch(MotionEvent.ACTION_DOWN, 400, 60);
        touch(MotionEvent.ACTION_MOVE, 401, 60);
        touch(MotionEvent.ACTION_MOVE, 412, 68); // 12 + 8 px: within the slop
        touch(MotionEvent.ACTION_UP, 412, 68);
        // A move that stays inside the slop is still reported as a tap on the map, and the map
        // does not pan.
        assertTrue(events.has("map"));
        assertEquals(0f, renderer.screenToMap(400, 300)[0], 0f);

        pinch(300, 300, 600, 300); // the first finger's position is the baseline: 200 to 300
        assertEquals(1.5f, surface.zoom, 1e-5f);
        // Zoom is clamped. 800 px apart against the 200 px baseline would be 4, but it stays at 3;
        // 10 px apart would be 0.05, but it stays at 0.2.
        touch(MotionEvent.ACTION_MOVE, 0, 300, 800, 300);
        assertEquals(3f, surface.zoom, 0f);
        touch(MotionEvent.ACTION_MOVE, 390, 300, 400, 300);
        assertEquals(0.2f, surface.zoom, 0f);
        release();

        pinch(300, 300, 500, 310); // about 3 degrees: no rotation
        assertEquals(0f, surface.rotation, 0f);
        touch(MotionEvent.ACTION_MOVE, 300, 300, 500, 340); // about 11 degrees
        float turned = surface.rotation;
        assertNotEquals(0f, turned, 0f);
        touch(MotionEvent.ACTION_MOVE, 300, 300, 500, 345); // then every change turns it
        assertNotEquals(turned, surface.rotation, 0f);
        release();

        float before = surface.zoom; // a pan, then a pinch from where the first finger is now
        touch(MotionEvent.ACTION_DOWN, 400, 300);
        touch(MotionEvent.ACTION_MOVE, 450, 300);
        touch(MotionEvent.ACTION_MOVE, 500, 300);
        // The first finger is at 500 after the pan and the second lands at 700, so the baseline is
        // 200 px.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500, 300, 700, 300);
        touch(MotionEvent.ACTION_MOVE, 500, 300, 900, 300); // 200 to 400 px
        assertEquals(2 * before, surface.zoom, 1e-5f);
        release();
    }

    @Test
    public void followModeNeedsAFloorPositionAndEndsWithAPan() throws Exception {
        show(49);
        view.switchFollowMode();
        assertFalse(flag("isFollowMode")); // no position yet
        view.position(400, 150);
        awaitScroll();
        view.switchFollowMode();
        assertTrue(flag("isFollowMode"));
        // Any pan, including a programmatic panBy, ends follow mode.
        surface.panBy(10, 0);
        assertFalse(flag("isFollowMode"));
    }
}
