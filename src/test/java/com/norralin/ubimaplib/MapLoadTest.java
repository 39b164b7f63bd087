/*
 * Exercises map loading end to end: sample maps written by MapWriter, a plain image, and a floor
 * stored as a bitmap file, along with search ranking and the view-free UbiMapDataHelper and
 * MapDataReader paths. It also covers theme colours and what happens when a load fails. Loads
 * finish in the background, so each test waits with TestHost.await on a renderer flag or a
 * listener event. It then calls onDrawFrame itself so the pending floor data reaches the renderer
 * before renderer fields are read. events.names lists the callbacks in order, and events.last
 * holds the latest payload.
 */
package com.norralin.ubimaplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.norralin.ubimaplib.data.MapDataReader;
import com.norralin.ubimaplib.data.UbiMapDataHelper;
import com.norralin.ubimaplib.model.gl.Polygon;
import com.norralin.ubimaplib.model.map.Area;
import com.norralin.ubimaplib.model.map.Floor;
import com.norralin.ubimaplib.model.map.FloorArea;
import com.norralin.ubimaplib.model.map.MapModel;
import com.norralin.ubimaplib.model.map.Mark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/** Loading floors and images, search, the map-file readers without a view, and the theme. */
@RunWith(RobolectricTestRunner.class)
public class MapLoadTest {

    @Test
    public void loadShowsTheDefaultFloorAndListsTheFloors() throws Exception {
        TestHost.Events events = new TestHost.Events();
        UbiMapView view = TestHost.sampleView(31, events);
        UbiRender renderer = TestHost.renderer(view);

        // The first recorded event is the floor switch, and the floor list arrives as the latest
        // payload, one Floor per floor of the sample.
        assertEquals("switch-99", events.names.get(0));
        List floors = (List) events.last;
        assertEquals(2, floors.size());
        assertEquals("F1", ((Floor) floors.get(0)).getName());
        assertEquals(800f, renderer.floorModel.getMapWidth(), 0f);
        assertEquals(5, renderer.polygonStaticCount); // two shop labels and three marks
        // A load without a floor number creates a progress dialog, which must be dismissed again
        // once loading ends.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        assertFalse(dialog.isShowing());
        // Listener callbacks must all arrive on the main thread.
        assertFalse(events.offMainThread);
    }

    @Test
    public void loadWithAFloorSwitchesFloorWithoutListingFloorsOrADialog() throws Exception {
        TestHost.Events events = new TestHost.Events();
        UbiMapView view = TestHost.sampleView(32, events);
        UbiRender renderer = TestHost.renderer(view);
        Dialog firstDialog = ShadowDialog.getLatestDialog();
        // Dialogs are turned off before the second load; the final check confirms no new dialog
        // was created.
        view.permitDialog(false);

        view.load(32, 2);
        // FloorLoadTask sets staticDataDirty only after a successful query, so waiting on it means
        // floor 2's data is in place; the frame is drawn by hand afterwards.
        TestHost.await(() -> renderer.staticDataDirty);
        renderer.onDrawFrame(null);

        assertTrue(events.has("switch2"));
        // Only the first load's loadData event is present, so switching floors does not report the
        // floor list again.
        assertEquals(1, events.names.stream().filter("loadData"::equals).count());
        assertEquals(1, view.search("Toys").size());
        for (Object found : view.search("Coffee")) {
            assertEquals(2, ((MapModel) found).getArea()); // Coffee is on floor 1
        }
        assertSame(firstDialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void loadImageShowsItAsTheMap() throws Exception {
        UbiMapView view = new UbiMapView(TestHost.activity());
        TestHost.Events events = new TestHost.Events();
        view.setOnMapListener(events);
        UbiRender renderer = TestHost.showSurface(view);
        // With invalid image data refused, this test depends on plan.png being a real decodable
        // image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File image = new File(MapConfig.getTempDir(), "plan.png");
        // The image is copied into MapConfig's temp directory, and its path there is what gets
        // loaded.
        Files.copy(new File("src/test/resources/plan.png").toPath(), image.toPath(), StandardCopyOption.REPLACE_EXISTING);

        view.load(image.getPath());
        TestHost.await(() -> renderer.isMapDataLoaded);
        renderer.onDrawFrame(null);

        // An image load gives exactly one texture, and a texture name above 0 shows GL generated
        // it; no failedLoad event may appear.
        assertEquals(24f, renderer.floorModel.getMapWidth(), 0f);
        int[] textures = (int[]) TestHost.get(renderer, "polygonTextures");
        assertEquals(1, textures.length);
        assertTrue(textures[0] > 0);
        assertFalse(events.has("failedLoad"));
    }

    @Test
    public void floorStoredAsABitmapIsDrawn() throws Exception {
        UbiMapView view = new UbiMapView(TestHost.activity());
        UbiRender renderer = TestHost.showSurface(view);
        // A file named ubi_bmp_<mapId>_<floor>.png in the temp directory is what load(37, 2)
        // draws, as a single texture.
        Files.copy(new File("src/test/resources/plan.png").toPath(),
                new File(MapConfig.getTempDir(), "ubi_bmp_37_2.png").toPath(), StandardCopyOption.REPLACE_EXISTING);

        view.load(37, 2);
        TestHost.await(() -> renderer.isMapDataLoaded);
        renderer.onDrawFrame(null);

        assertEquals(1, ((int[]) TestHost.get(renderer, "polygonTextures")).length);
    }

    @Test
    public void searchFindsAreasByNameAndMarksByTypeNameBestFirst() throws Exception {
        UbiMapView view = TestHost.sampleView(33, new TestHost.Events());

        List found = view.search("Coff");
        assertEquals("Coffee", ((Area) found.get(0)).getName());
        // The results must be ordered by weight, highest first, with the best name match, Coffee,
        // leading.
        for (int i = 1; i < found.size(); i++) {
            assertTrue(((MapModel) found.get(i - 1)).weight >= ((MapModel) found.get(i)).weight);
        }
        List lifts = view.search("Lift");
        // A mark is found through its type's name: the lift mark, id 202, comes first with weight
        // 4.
        assertEquals(202, ((Mark) lifts.get(0)).getId());
        assertEquals(4, ((Mark) lifts.get(0)).weight);
        assertTrue(view.search("zzz").isEmpty());
    }

    @Test
    public void dataHelperReadsFloorsAndPlacesWithoutAView() throws Exception {
        // The activity is created only so the host and MapConfig exist; the helper reads the
        // installed map without any view.
        TestHost.activity();
        TestHost.installMap(MapWriter.sample(34));

        List floors = UbiMapDataHelper.allFloor(34);
        assertEquals(2, floors.size());
        // MapWriter wrote floor 2 as 800x600, so the second Floor reports floor number 2 in area
        // and 600 as height.
        assertEquals(2, ((Floor) floors.get(1)).area);
        assertEquals(600, ((Floor) floors.get(1)).height);

        List firstFloor = UbiMapDataHelper.allPoi(34, 1);
        // Floor 1 yields six places: three areas, the unnamed wall among them, and three marks;
        // Books is second in written order.
        assertEquals(6, firstFloor.size());
        MapModel books = (MapModel) firstFloor.get(1);
        assertEquals("Books", ((Area) books).getName());
        // Books' attach node is the node carrying id 102, written at x 0.8.
        assertEquals(0.8f, books.getAttachNode().x, 0f);
        List all = UbiMapDataHelper.allPoi(34);
        // All floors give eight places: floor 1's six, then Toys and floor 2's lift. Toys is
        // seventh, and its node id 301 matches the area's id.
        assertEquals(8, all.size());
        MapModel toys = (MapModel) all.get(6);
        assertEquals(2, toys.getArea());
        assertEquals(301, toys.getAttachNode().id);
    }

    @Test
    public void themeColoursTheAreas() throws Exception {
        // The proxy Theme answers each colour method with the hash of the method's name, so every
        // colour it gives is fixed and can be asked for again in the asserts.
        Theme theme = (Theme) Proxy.newProxyInstance(Theme.class.getClassLoader(), new Class[]{Theme.class},
                (proxy, method, args) -> method.getName().hashCode());
        // A one-floor map with a shop area and a food area; only the .ubi bytes, element [0], are
        // read.
        byte[] floor = new MapWriter(1).floor(1, 10, 10)
                .area(5, "Shop", "logo.png", Area.AREA_SHOP, true, 0, 0, 1, 1)
                .area(6, "Food", "logo.png", Area.AREA_FOOD, true, 1, 0, 2, 1).files()[0];
        MapDataReader reader = new MapDataReader(new ByteArrayInputStream(floor));
        // The writer puts a 4-byte number before the first floor header, so skipping it leaves the
        // reader at the header, which must be read before any area.
        reader.skipBytes(4);
        reader.readMapHeader(new FloorArea(), null);
        Polygon shop = new Polygon();
        Polygon food = new Polygon();
        // The theme is global in MapConfig, so it is reset in finally to keep other tests on the
        // default colours.
        MapConfig.setTheme(theme);
        try {
            reader.readArea(shop);
            reader.readArea(food);
        } finally {
            MapConfig.setTheme(null);
        }
        // The reader stores an area's fill colour in the polygon's group and its border colour in
        // its layer.
        assertEquals(theme.shopColor(), shop.getGroup());
        assertEquals(theme.shopBorderColor(), shop.getLayer());
        assertEquals(theme.foodColor(), food.getGroup());
        assertEquals(theme.foodBorderColor(), food.getLayer());
    }

    @Test
    public void harmlessMistakesEndInFailedLoadData() throws Exception {
        TestHost.activity();
        byte[][] files = MapWriter.sample(36).files();
        files[0][0] = 0; // the .ubi's magic number
        // The broken .ubi is zipped as 36.map under the data root, together with its intact index
        // and a version file.
        MapWriter.zip(new File(MapConfig.getDataRoot(), "36.map"), "36.ubi", files[0], "36.idx", files[1], "36.ver", "3".getBytes());
        File notAnImage = new File(MapConfig.getTempDir(), "notes.png");
        Files.write(notAnImage.toPath(), "not an image".getBytes());
        ShadowBitmapFactory.setAllowInvalidImageData(false);

        // There are three kinds of failure: a map id with no file, a map whose .ubi does not
        // parse, and a .png file that is not an image. Each must end in failedLoad.
        assertLoadFails(view -> view.load(9999));
        assertLoadFails(view -> view.load(36));
        assertLoadFails(view -> view.load(notAnImage.getPath()));
        // The latest toast carries the same text that FloorLoadTask shows when a query throws.
        assertEquals("Parse map wrong", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLoadDoesNotBlockTheNextLoadOfAFloor() throws Exception {
        TestHost.Events events = new TestHost.Events();
        UbiMapView view = TestHost.sampleView(38, events);
        UbiRender renderer = TestHost.renderer(view);

        // A failed load of a missing map must leave later loads working: after it, floor 1 of the
        // sample loads, draws its five labels, and is searchable.
        view.load(9999);
        TestHost.await(() -> events.has("failedLoad"));
        // The names are cleared so the wait below sees the new loadData event, not the one from
        // the first load.
        events.names.clear();
        view.load(38, 1);
        TestHost.await(() -> events.has("loadData"));
        renderer.onDrawFrame(null);

        assertEquals(5, renderer.polygonStaticCount);
        Area coffee = (Area) view.search("Coffee").get(0);
        assertEquals("Coffee", coffee.getName());
        assertEquals(1, coffee.getArea());
    }

    /**
     * Each failing load gets its own view, listener and shown surface, so one failure cannot
     * affect the next.
     */
    private static void assertLoadFails(java.util.function.Consumer<UbiMapView> load) {
        UbiMapView view = new UbiMapView(TestHost.activity());
        TestHost.Events events = new TestHost.Events();
        view.setOnMapListener(events);
        TestHost.showSurface(view);
        load.accept(view);
        TestHost.await(() -> events.has("failedLoad"));
    }
}
