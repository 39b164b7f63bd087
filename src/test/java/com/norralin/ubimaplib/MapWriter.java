package com.norralin.ubimaplib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: writes a map in the layout that data.MapDataReader and MapFileLoader read
 * (little-endian, colours big-endian RGBA, strings zero-padded in their fields).
 */
public final class MapWriter {

    /** One record's bytes. */
    public static final class Rec {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Rec i(int v) { return le(v, 4); }
        public Rec l(long v) { return le(v, 8); }
        public Rec s(int v) { return le(v, 2); }
        public Rec f(float v) { return i(Float.floatToIntBits(v)); }
        public Rec b(int v) { out.write(v); return this; }

        public Rec rgba(int r, int g, int b, int a) {
            out.write(r); out.write(g); out.write(b); out.write(a);
            return this;
        }

        public Rec str(String s, int field) {
            byte[] bytes = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
            out.write(bytes, 0, bytes.length);
            for (int k = bytes.length; k < field; k++) out.write(0);
            return this;
        }

        /** A rectangle as 4 vertices and the triangles (0,1,2), (0,2,3). */
        public Rec rect(float x0, float y0, float x1, float y1) {
            f(x0).f(y1).f(x0).f(y0).f(x1).f(y0).f(x1).f(y1);
            return i(0).i(1).i(2).i(0).i(2).i(3);
        }

        public Rec add(Rec other) { out.write(other.bytes(), 0, other.out.size()); return this; }

        public byte[] bytes() { return out.toByteArray(); }

        private Rec le(long v, int n) {
            for (int k = 0; k < n; k++) out.write((int) (v >>> (8 * k)) & 0xff);
            return this;
        }
    }

    private static final class Floor {
        int floor, width, height, areas, marks, nodes, edges;
        final Rec body = new Rec(), nodeRec = new Rec(), edgeRec = new Rec();
    }

    public final long mapId;
    private final List<Floor> floors = new ArrayList<>();

    public MapWriter(long mapId) {
        this.mapId = mapId;
    }

    /** Starts a floor; the floor mesh is the whole rectangle, 2 GL units high. */
    public MapWriter floor(int floor, int width, int height) {
        Floor f = new Floor();
        f.floor = floor;
        f.width = width;
        f.height = height;
        floors.add(f);
        return this;
    }

    public MapWriter area(long id, String name, String logo, int type, boolean clickable,
                   float x0, float y0, float x1, float y1) {
        Floor f = current();
        f.areas++;
        f.body.i(4).l(id).l(f.floor).str(name, 80).str(logo, 50).str(null, 50)
                .f((x0 + x1) / 2).f((y0 + y1) / 2).rgba(250, 240, 220, 255).rgba(120, 110, 100, 255)
                .b(clickable ? 0 : 1).i(type).rect(x0, y0, x1, y1);
        return this;
    }

    /** Marks follow all areas of their floor. */
    public MapWriter mark(long id, String picture, float x, float y, int type) {
        Floor f = current();
        f.marks++;
        f.body.l(id).l(f.floor).str(picture, 50).f(x).f(y).i(type);
        return this;
    }

    public MapWriter node(long modelId, float x, float y) {
        current().nodes++;
        current().nodeRec.f(x).f(y).l(modelId);
        return this;
    }

    public MapWriter edge(int node1, int node2, float weight) {
        current().edges++;
        current().edgeRec.i(node1).i(node2).f(weight);
        return this;
    }

    private Floor current() {
        return floors.get(floors.size() - 1);
    }

    private static Rec header(Floor f) {
        float halfWidth = (float) f.width / f.height;
        return new Rec().i(4).l(f.floor).s(f.floor).str("floor " + f.floor, 80).i(f.width).i(f.height)
                .rgba(230, 230, 230, 255).rgba(90, 90, 90, 255).f(10f).i(0).i(f.areas).i(f.marks)
                .rect(-halfWidth, -1, halfWidth, 1);
    }

    /** The .ubi and .idx files: [0] ubi, [1] idx. */
    public byte[][] files() {
        Rec ubi = new Rec().i(22566);
        Rec idx = new Rec().i(8997).i(floors.size());
        for (Floor f : floors) {
            idx.s(f.floor).l(ubi.out.size());
            ubi.add(header(f)).add(f.body).i(f.nodes).add(f.nodeRec).i(f.edges).add(f.edgeRec);
        }
        return new byte[][]{ubi.bytes(), idx.bytes()};
    }

    /** Writes {@code <dir>/<id>.map}: a zip of the .idx, the .ubi and the .ver. */
    public File writeMap(File dir, int version) throws IOException {
        byte[][] files = files();
        return zip(new File(dir, mapId + ".map"), mapId + ".ubi", files[0], mapId + ".idx", files[1],
                mapId + ".ver", String.valueOf(version).getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a zip of name, bytes, name, bytes, ... */
    public static File zip(File file, Object... entries) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int k = 0; k < entries.length; k += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[k]));
                zip.write((byte[]) entries[k + 1]);
                zip.closeEntry();
            }
        }
        return file;
    }

    /**
     * The sample map that stubs/data serves as 1.map (written from here once): floor 1 with two
     * shops with logos, an unnamed wall, an ATM, a lift and an exit that no path reaches; floor 2
     * with a shop and a lift. Nodes carry the ids of the models they serve.
     */
    public static MapWriter sample(long mapId) {
        return new MapWriter(mapId)
                .floor(1, 800, 600)
                .area(101, "Coffee", "logo_coffee.png", 2, true, -1.2f, 0.2f, -0.4f, 0.5f)
                .area(102, "Books", "logo_books.png", 1, true, 0.4f, 0.2f, 1.2f, 0.5f)
                .area(103, null, null, 30, false, -1.3f, -0.1f, -0.3f, 0f)
                .mark(201, "mark_atm.png", -0.8f, 0.1f, 1)
                .mark(202, "mark_lift.png", 0.8f, 0.1f, 10)
                .mark(203, "mark_exit.png", 0f, -0.9f, 7)
                .node(101, -0.8f, 0.2f).node(102, 0.8f, 0.2f).node(900, 0f, 0.2f)
                .node(201, -0.8f, 0.1f).node(202, 0.8f, 0.1f).node(203, 0f, -0.9f)
                .edge(0, 2, 0.8f).edge(2, 1, 0.8f).edge(0, 3, 0.6f).edge(1, 4, 0.6f)
                .floor(2, 800, 600)
                .area(301, "Toys", "logo_toys.png", 1, true, -0.5f, -0.5f, 0.5f, 0.5f)
                .mark(401, "mark_lift.png", 0.8f, -0.5f, 10)
                .node(301, 0f, 0f).node(401, 0.8f, -0.5f)
                .edge(0, 1, 1f);
    }
}
