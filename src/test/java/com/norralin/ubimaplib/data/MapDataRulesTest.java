/*
 * Robolectric tests for the binary map readers, the floor index, unzipping and the loader's change
 * flags. Records are built byte by byte with MapWriter.Rec and read back through MapDataReader
 * over in-memory streams. Tests that touch disk first build the test Activity so the map and temp
 * folders resolve.
 */
package com.norralin.ubimaplib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;
import android.util.SparseLongArray;

import com.norralin.ubimaplib.MapConfig;
import com.norralin.ubimaplib.MapWriter;
import com.norralin.ubimaplib.MapWriter.Rec;
import com.norralin.ubimaplib.TestHost;
import com.norralin.ubimaplib.Utils.AppUtils;
import com.norralin.ubimaplib.model.gl.Polygon;
import com.norralin.ubimaplib.model.map.Area;
import com.norralin.ubimaplib.model.map.FloorArea;
import com.norralin.ubimaplib.model.map.Floor;
import com.norralin.ubimaplib.model.map.Mark;
import com.norralin.ubimaplib.model.map.PathNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The map-file readers and the loader's change flags. */
@RunWith(RobolectricTestRunner.class)
public class MapDataRulesTest {

    /**
     * Wraps a hand-built record in an in-memory stream, so a reader test needs no files.
     */
    private static MapDataReader reader(Rec rec) {
        return new MapDataReader(new ByteArrayInputStream(rec.bytes()));
    }

    @Test
    public void floorIndexGivesEachFloorsOffsetAndHeader() throws Exception {
        TestHost.activity();
        MapWriter map = MapWriter.sample(51);
        TestHost.installMap(map);
        List floors = new ArrayList();

        // readFloorIndex fills floors with one entry per floor and returns each floor's byte
        // offset into the .ubi file, keyed by floor number.
        SparseLongArray offsets = MapFileLoader.readFloorIndex(51, floors);

        assertEquals(2, offsets.size());
        // Floor 1 starts at byte 4 of the .ubi, just past its leading four bytes.
        assertEquals(4, offsets.get(1));
        MapDataReader ubi = new MapDataReader(new ByteArrayInputStream(map.files()[0]));
        // Skipping to floor 2's offset in the raw .ubi bytes must land on that floor's header.
        ubi.skipBytes((int) offsets.get(2));
        FloorArea second = new FloorArea();
        // The header is read here with no mesh.
        ubi.readMapHeader(second, null);
        assertEquals(2, second.getFloorArea());
        // The list entries must equal a Floor built from the header read at that offset.
        assertEquals(new Floor(second), floors.get(1));
        assertEquals(10f, ((Floor) floors.get(0)).scale, 0f);
    }

    @Test
    public void recordsReadFieldByField() throws Exception {
        // The short -1 is the floor area, "Hall" fills an 80-byte field, and 640 and 480 are the
        // width and height.
        Rec floor = new Rec().i(4).l(9).s(-1).str("Hall", 80).i(640).i(480)
                .rgba(0x11, 0x22, 0x33, 0x44).rgba(1, 2, 3, 4).f(2.5f).i(30).i(0).i(0).rect(0, 0, 1, 1);
        FloorArea header = new FloorArea();
        Polygon mesh = new Polygon();
        reader(floor).readMapHeader(header, mesh);
        assertEquals(-1, header.getFloorArea());
        assertEquals("Hall", header.getName());
        assertEquals(480, header.getHeight());
        assertEquals(30, header.getOffsetAngle());
        // The first colour is written as r, g, b, a and becomes the mesh group in ARGB order, so
        // the alpha 0x44 moves to the front.
        assertEquals(Color.argb(0x44, 0x11, 0x22, 0x33), mesh.getGroup());
        // The rect becomes the mesh's four vertices, and the fourth has x 1.
        assertEquals(1f, mesh.getX(3), 0f);

        // The null logo is written as an empty 50-byte field. The floats 0.5 and -0.5 are the
        // centre, and the byte 1 makes the area not clickable.
        Rec area = new Rec().i(4).l(7).l(9).str("Café", 80).str(null, 50).str("x", 50).f(0.5f).f(-0.5f)
                .rgba(1, 2, 3, 255).rgba(4, 5, 6, 255).b(1).i(Area.AREA_FOOD).rect(0, -1, 1, 0);
        Polygon areaMesh = new Polygon();
        Area read = reader(area).readArea(areaMesh);
        assertEquals(7, read.getId());
        assertEquals("Café", read.getName());
        assertNull(read.getLogo()); // an empty string reads as null
        assertEquals(-0.5f, read.center().y, 0f);
        assertFalse(read.isClickable()); // only a zero byte is clickable
        // The rect spans x 0..1 and y -1..0, so it holds the centre (0.5,-0.5).
        assertTrue(areaMesh.containsPoint(0.5f, -0.5f));

        // One stream holds a mark and then a location, so readLocation must start exactly where
        // readMark stopped. The location reads x 0.25, y 0.75 and then the id 8.
        MapDataReader rest = reader(new Rec().l(8).l(9).str("atm.png", 50).f(1).f(2).i(1)
                .f(0.25f).f(0.75f).l(8));
        Mark mark = rest.readMark();
        assertEquals("atm.png", mark.getPicName());
        assertEquals(2f, mark.center().y, 0f);
        PathNode node = rest.readLocation();
        assertEquals(8, node.id);
        assertEquals(0.75f, node.y, 0f);

        // 46 + 4 = 50 characters fill the field exactly. The fields that follow still read
        // correctly only if the reader stops at the field width.
        String full = "m".repeat(46) + ".png"; // fills its 50 bytes, with no terminator
        Mark wide = reader(new Rec().l(8).l(9).str(full, 50).f(1).f(2).i(1)).readMark();
        assertEquals(full, wide.getPicName());
        assertEquals(2f, wide.center().y, 0f);
    }

    @Test
    public void wrongMagicNumbersAndTriangleIndicesAreRejected() throws Exception {
        TestHost.activity();
        byte[][] files = MapWriter.sample(52).files();
        File dir = new File(MapFileLoader.getMapDirectory(52));
        dir.mkdirs();
        Files.write(new File(dir, "52.ubi").toPath(), files[0]);
        // Changing the first byte of the .idx file must make readFloorIndex throw
        // MapTypeWrongException.
        files[1][0] = 1;
        Files.write(new File(dir, "52.idx").toPath(), files[1]);
        try {
            MapFileLoader.readFloorIndex(52, null);
            fail("a wrong .idx magic must be rejected");
        } catch (Exception e) {
            assertTrue(e instanceof MapTypeWrongException);
        }

        // After the four vertex pairs come two triangles, 0,1,4 and 0,2,3. Index 4 points past the
        // last vertex, 3.
        Rec badTriangle = new Rec().i(4).l(7).l(9).str("A", 80).str("a.png", 50).str(null, 50).f(0).f(0)
                .rgba(1, 2, 3, 255).rgba(4, 5, 6, 255).b(0).i(1)
                .f(0).f(0).f(1).f(0).f(1).f(1).f(0).f(1).i(0).i(1).i(4).i(0).i(2).i(3);
        try {
            reader(badTriangle).readArea(new Polygon());
            fail("a triangle index past the vertices must be rejected");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("vertex index 4"));
        }
    }

    @Test
    public void unzipMakesFoldersOfDirectoryEntries() throws Exception {
        TestHost.activity();
        File zip = new File(MapConfig.getTempDir(), "folders.zip");
        // The directory entry "pics/" has no bytes, and the file below it must still land inside a
        // created folder.
        MapWriter.zip(zip, "pics/", new byte[0], "pics/a.png", "png".getBytes());
        File out = new File(MapConfig.getTempDir(), "folders");
        AppUtils.unzip(zip, out.getPath());
        assertEquals("png", new String(Files.readAllBytes(new File(out, "pics/a.png").toPath())));
    }

    @Test
    public void loadStateRaisesEachChangeOnce() {
        MapLoadState state = new MapLoadState();
        // Arguments are map then floor. The first update raises both flags, and each consume
        // clears its own flag.
        state.update(5, 1);
        assertTrue(state.consumeMapChange());
        assertTrue(state.consumeFloorChange());
        assertFalse(state.consumeFloorChange());

        // Repeating the same map and floor raises nothing. A new floor raises only the floor flag,
        // and a new map raises both, even though the floor number stays 2.
        state.update(5, 1);
        assertFalse(state.consumeMapChange());
        assertFalse(state.consumeFloorChange());
        state.update(5, 2);
        assertFalse(state.consumeMapChange());
        assertTrue(state.consumeFloorChange());
        state.update(6, 2);
        assertTrue(state.consumeMapChange());
        assertTrue(state.consumeFloorChange());
        assertEquals(2, state.getFloor());
    }
}
