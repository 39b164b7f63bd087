/*
 * Loads map data for a map id and floor into a ModelManager and a list of visible sprites, with
 * query as the entry point. query uses MapLoadState so it acts only on changes. On a map change it
 * picks the source by which files exist, unpacks the .map archive into a temp directory when
 * needed, and reads the floor index from the .idx and .ubi files into floorOffsets. On a floor
 * change it seeks to that floor's section of the .ubi file and builds area, label and mark sprites
 * plus the path graph, or shows a per-floor bitmap when no index is loaded.
 */
package com.norralin.ubimaplib.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.Log;
import android.util.SparseLongArray;

import com.norralin.ubimaplib.MapConfig;
import com.norralin.ubimaplib.Utils.AppUtils;
import com.norralin.ubimaplib.Utils.DirtyIntHolder;
import com.norralin.ubimaplib.internal.Preconditions;
import com.norralin.ubimaplib.model.ModelManager;
import com.norralin.ubimaplib.model.gl.CenteredSprite;
import com.norralin.ubimaplib.model.gl.ScaledSprite;
import com.norralin.ubimaplib.model.gl.TextureRef;
import com.norralin.ubimaplib.model.gl.TextureSprite;
import com.norralin.ubimaplib.model.map.Area;
import com.norralin.ubimaplib.model.map.Floor;
import com.norralin.ubimaplib.model.map.FloorArea;
import com.norralin.ubimaplib.model.map.MapModel;
import com.norralin.ubimaplib.model.map.Mark;
import com.norralin.ubimaplib.model.map.PathGraph;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapFileLoader implements MapQuery {

    /**
     * Maps a floor number to the byte offset of that floor's section in the .ubi file, as read
     * through the .idx file, and is null while no index is loaded. loadMapFloor reads it without a
     * null check, so it must be set whenever mapPrepared is true.
     */
    private SparseLongArray floorOffsets;
    /**
     * True when the current map has its index in floorOffsets, so floors are read from the .ubi
     * file. When false, query falls back to per-floor bitmaps.
     */
    private boolean mapPrepared;
    /**
     * Remembers the last map id and floor so that query reloads only what changed.
     */
    private MapLoadState state = new MapLoadState();
    /**
     * Static cache of label textures, shared by all loaders and keyed by area name plus logo or by
     * mark picture name.
     */
    private static Map<String, WeakReference<TextureRef>> logoCache = new HashMap<String, WeakReference<TextureRef>>();

    /**
     * The context argument is not used.
     */
    public MapFileLoader(Context context) {
    }

    /**
     * These three codes double as indexes into the array from getBitmapPaths (jpg, png, bmp), and
     * addFloorBitmap relies on that.
     */
    private static final int BITMAP_JPG = 0;
    private static final int BITMAP_PNG = 1;
    private static final int BITMAP_BMP = 2;

    /**
     * Source codes returned by getMapState. MAP_UBI is a packed .map archive, MAP_DIR_UBI is an
     * unpacked directory holding both .idx and .ubi, and MAP_DIR means no usable file was found.
     */
    private static final int MAP_UBI = 4;
    private static final int MAP_DIR = 5;
    private static final int MAP_DIR_UBI = 6;

    // magic numbers at the start of the .idx and .ubi files
    private static final int INDEX_MAGIC = 8997;
    private static final int UBI_MAGIC = 22566;

    /**
     * Checks files in priority order: an unpacked .ubi and .idx pair wins over the .map archive,
     * which wins over a floor bitmap. The floor argument only matters for the bitmap paths.
     */
    private static final int getMapState(long mapId, int floor) {
        File dirUbi = new File(getUbiFilePath(mapId));
        File dirIdx = new File(getIndexFilePath(mapId));
        if (dirUbi.exists() && dirIdx.exists()) {
            return MAP_DIR_UBI;
        }

        if (new File(getMapFilePath(mapId)).exists()) {
            return MAP_UBI;
        }

        // The first existing bitmap by array position decides, so when both a jpg and a png exist
        // the jpg is used.
        String[] bmps = getBitmapPaths(mapId, floor);
        for (int i = 0; i < bmps.length; i++) {
            if (new File(bmps[i]).exists()) {
                if (i == 0) {
                    return BITMAP_JPG;
                } else if (i == 1) {
                    return BITMAP_PNG;
                } else if (i == 2) {
                    return BITMAP_BMP;
                }
            }
        }
        // Reached when nothing exists. query treats this like any other non-bitmap result, and if
        // a floor then has to be loaded it throws NO_FILE.
        return MAP_DIR;
    }

    public static String getMapFilePath(long mapId) {
        // For map id 42 this is the data root followed by 42.map.
        return MapConfig.getDataRoot() + mapId + ".map";
    }

    private static String[] getBitmapPaths(long mapId, int floor) {
        // One path per image format, in the order that the bitmap codes index. For map 7 floor 2
        // the jpg path ends in ubi_bmp_7_2.jpg.
        return new String[]{MapConfig.getTempDir() + "ubi_bmp_" + mapId + "_" + floor + ".jpg",
                MapConfig.getTempDir() + "ubi_bmp_" + mapId + "_" + floor + ".png",
                MapConfig.getTempDir() + "ubi_bmp_" + mapId + "_" + floor + ".bmp"};
    }

    public static String getMapDirectory(long mapId) {
        // The unpacked map lives in a per-map temp directory such as ubi_map_42/, and the trailing
        // separator lets file names be appended directly.
        return MapConfig.getTempDir() + "ubi_map_" + mapId + File.separator;
    }

    /**
     * For map 42 this is ubi_map_42/42.idx in the temp directory, and getUbiFilePath builds the
     * matching 42.ubi.
     */
    private static String getIndexFilePath(long mapId) {
        return getMapDirectory(mapId) + mapId + ".idx";
    }

    private static String getUbiFilePath(long mapId) {
        return getMapDirectory(mapId) + mapId + ".ubi";
    }

    /**
     * Returns the floor list read from the index only on a call that detects a map change and
     * finds .ubi data; otherwise, including the image path branch, it returns null. currentFloor
     * receives the resolved floor, so a requested -99 comes back as the chosen default.
     */
    @Override
    public List query(String imagePath, long mapId, int floor, ModelManager modelManager,
                      List visibleSet,
                      DirtyIntHolder currentFloor) {
        try {
            // A non-null imagePath is decoded as an image and shown as a single centred
            // sprite. That branch always returns null, and it throws NO_FILE when decoding fails.
            if (imagePath != null) {
                Bitmap bmp = BitmapFactory.decodeFile(imagePath);
                if (bmp != null) {
                    Log.d("Creator", " UbiMapConfig.glPerPixel():" + MapConfig.getPixelScale());
                    visibleSet.add(new CenteredSprite(new TextureRef(bmp), new PointF(0f, 0f),
                            bmp.getWidth() * MapConfig.getPixelScale(),
                            bmp.getHeight() * MapConfig.getPixelScale(),
                            0, 0));
                    modelManager.setMap(new FloorArea(0, bmp.getWidth(), bmp.getHeight(), "", 0, 0, 0, ""));
                } else throw new MapTypeWrongException(MapTypeWrongException.NO_FILE);
                return null;
            }

            Preconditions.checkNotNull(modelManager);
            // Clearing here means logoCache only holds label textures created during this load.
            logoCache.clear();

            // This first update uses the raw floor, which may be -99, so a map change is detected
            // before the default floor is resolved from the new index.
            state.update(mapId, floor);

            List<Floor> floorList = null;

            // On a map change the source is probed again, and MAP_UBI unpacks the archive first
            // when its directory is missing. Any other non-index source clears floorOffsets, so
            // the previous map's index is not used.
            if (state.consumeMapChange()) {
                int type = getMapState(mapId, floor);
                if (type == MAP_UBI) {
                    prepareMapDirectory(mapId);
                    floorList = new ArrayList<Floor>();
                    loadFloorIndex(mapId, floorList);
                    mapPrepared = true;
                } else if (type == MAP_DIR_UBI) {
                    floorList = new ArrayList<Floor>();
                    loadFloorIndex(mapId, floorList);
                    mapPrepared = true;
                } else {
                    mapPrepared = false;
                    floorOffsets = null;
                }
            }

            // -99 asks for a default floor: floor 1 when the index holds it, otherwise the
            // smallest floor key, since SparseLongArray keeps its keys in ascending order. Without
            // an index of this map, -99 stays and the lookup below reports the missing map.
            if (floor == -99 && floorOffsets != null) {
                if (floorOffsets.get(1, -99) != -99) {
                    floor = 1;
                } else {
                    floor = floorOffsets.keyAt(0);
                }
            }
            // This second update stores the resolved floor. A -99 request on the same map has just
            // stored -99, so the floor flag is raised even when the resolved floor equals the old
            // one: with floor 1 loaded, asking for -99 reloads floor 1.
            state.update(mapId, floor);
            currentFloor.setValueSilently(floor);

            // With an index loaded, a floor change reads the floor from the .ubi file. Without
            // one, the map must have a bitmap for this floor, or NO_FILE is thrown.
            if (state.consumeFloorChange()) {
                if (mapPrepared) {
                    loadMapFloor(mapId, modelManager, visibleSet);
                } else {
                    int type = getMapState(mapId, floor);
                    if (type == BITMAP_JPG || type == BITMAP_PNG ||
                            type == BITMAP_BMP) {
                        addFloorBitmap(mapId, floor, type, modelManager, visibleSet);
                    } else throw new MapTypeWrongException(MapTypeWrongException.NO_FILE);
                }
            }
            return floorList;
        } catch (Throwable t) {
            // Any exception from the steps above, checked or not, reaches the caller unwrapped.
            throw sneakyThrow(t);
        }
    }

    /**
     * Replaces floorOffsets with this map's index and appends the map's floors to floorList.
     */
    private void loadFloorIndex(long mapId, List floorList) {
        floorOffsets = readFloorIndex(mapId, floorList);
    }

    /**
     * type must be BITMAP_JPG, BITMAP_PNG or BITMAP_BMP, because it indexes the three paths. The
     * bitmap becomes one sprite centred at the origin, sized as pixel count times the pixel scale:
     * 800 pixels at scale 0.01 give a width of 8.
     */
    static void addFloorBitmap(long mapId, int floor, int type, ModelManager modelManager,
                               List visibleSet) {
        Bitmap bmp = BitmapFactory.decodeFile(getBitmapPaths(mapId, floor)[type]);
        visibleSet.add(new CenteredSprite(new TextureRef(bmp), new PointF(0, 0),
                bmp.getWidth() * MapConfig.getPixelScale(),
                bmp.getHeight() * MapConfig.getPixelScale(), 0, 0));
    }

    /**
     * Unpacks the .map archive only when the map directory does not exist yet; an existing
     * directory is taken as already unpacked and left as it is. With neither a directory nor an
     * archive it throws NO_FILE.
     */
    static void prepareMapDirectory(long mapId) throws MapTypeWrongException, IOException {
        File dir = new File(getMapDirectory(mapId));
        boolean needUnzip = false;
        File map = new File(getMapFilePath(mapId));
        if (!dir.exists()) {
            if (map.exists()) {
                dir.mkdir();
                needUnzip = true;
            } else {
                throw new MapTypeWrongException("can't find the related map file:" + getMapFilePath(mapId), MapTypeWrongException.NO_FILE);
            }
        }
        if (needUnzip) {
            AppUtils.unzip(map, getMapDirectory(mapId));
        }
    }

    /**
     * The .idx file holds a magic int, an entry count, and that many entries read by
     * readSparseLongArray. The .ubi file is then walked to read each floor's header in ascending
     * offset order. Each header becomes a Floor in outFloor when outFloor is non-null, so outFloor
     * is ordered by file offset, not by floor number. The index is returned for later seeks by
     * floor.
     */
    static SparseLongArray readFloorIndex(long mapId, List outFloor) {
        try {
            FileInputStream idxInput = null;
            FileInputStream fis = null;
            MapDataReader indexReader = null;
            MapDataReader mapReader = null;
            SparseLongArray indexArray;
            try {
                idxInput = new FileInputStream(getIndexFilePath(mapId));
                indexReader = new MapDataReader(idxInput);
                int idxMagicS = indexReader.readLittleEndianInt();
                if (idxMagicS != INDEX_MAGIC) {
                    throw new MapTypeWrongException("Idx file format wrong!", MapTypeWrongException.WRONG_HEADER);
                }
                indexArray = indexReader.readSparseLongArray(indexReader.readLittleEndianInt());
                //now read the map file obtain the floor info.
                fis = new FileInputStream(getUbiFilePath(mapId));
                mapReader = new MapDataReader(fis);
                if (mapReader.readLittleEndianInt() != UBI_MAGIC) {
                    throw new MapTypeWrongException("ubi file format wrong", MapTypeWrongException.WRONG_HEADER);
                }
                // nowOffset is the start of the last header read and headerLength is the bytes it
                // took, so together they give the stream position. Before the first floor the
                // position is 4, just after the magic int.
                long nowOffset = 0;
                long headerLength = 4;
                long offsets[] = new long[indexArray.size()];
                for (int i = 0; i < indexArray.size(); i++) {
                    offsets[i] = indexArray.valueAt(i);
                }
                // Sorting visits sections in file order, so each delta is measured forward from
                // the last header read.
                Arrays.sort(offsets);
                for (int i = 0; i < offsets.length; i++) {
                    long offset = offsets[i];
                    // A zero or negative offset would point into or before the magic int, so it is
                    // rejected as a mismatch between the two files.
                    if (offset <= 0) {
                        throw new MapTypeWrongException("ubi or idx file format dosen't match", MapTypeWrongException.WRONG_INDEX);
                    }
                    // Distance from the current position to this floor's section. With offsets 100
                    // and 500 and a 60-byte first header, the first skip is 100-0-4 = 96 to reach
                    // 100; reading the header ends at 160, and the next skip is 500-100-60 = 340
                    // to reach 500.
                    long delta = offset - nowOffset - headerLength;
                    fis.skip(delta);
                    // The drop in available() across readMapHeader measures the header's length
                    // for the next delta.
                    long av = fis.available();
                    nowOffset = offset;
                    FloorArea floor = new FloorArea();
                    mapReader.readMapHeader(floor, null);
                    if (outFloor != null) {
                        outFloor.add(new Floor(floor));
                    }
                    headerLength = av - fis.available();
                }
            } catch (IOException e) {
                throw e;
            } finally {
                if (idxInput != null) {
                    idxInput.close();
                }
                if (indexReader != null) {
                    AppUtils.closeQuietly(indexReader);
                }

                if (fis != null) {
                    AppUtils.closeQuietly(fis);
                }
                if (mapReader != null) {
                    AppUtils.closeQuietly(mapReader);
                }
            }
            return indexArray;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads one floor's areas and marks from the .ubi file into outModel and tags each with floor.
     * If bytes remain after the marks, it reads the node list and attaches to every entry of
     * outModel, including entries present before the call, the node whose id matches the entry's
     * id. Edge weights are not read. IOException and IllegalAccessException become WRONG_CONTENT.
     */
    static void readFloor(long mapId, int floor, List outModel,
                          SparseLongArray floorOffsets) {
        try {
            Preconditions.checkAllNotNull(outModel, floorOffsets);
            FileInputStream fis = null;
            MapDataReader mapReader = null;
            try {
                fis = new FileInputStream(getUbiFilePath(mapId));
                mapReader = new MapDataReader(fis);
                if (mapReader.readLittleEndianInt() != UBI_MAGIC) {
                    throw new MapTypeWrongException("ubi file format wrong", MapTypeWrongException.WRONG_HEADER);
                }
                // A floor missing from the index yields the default 0, which the check below
                // rejects.
                long offset = floorOffsets.get(floor);
                if (offset <= 0) {
                    throw new MapTypeWrongException("dose not contain this floor" + floor, MapTypeWrongException.WRONG_INDEX);
                }
                // The four bytes of the magic int are already consumed, so offset 100 means
                // skipping 96.
                long delta = offset - 4;
                fis.skip(delta);
                FloorArea map = new FloorArea();
                mapReader.readMapHeader(map, null);
                for (int i = 0; i < map.getAreaNum(); i++) {
                    Area area = mapReader.readArea(null);
                    area.setArea(floor);
                    outModel.add(area);
                }

                //read Mark info
                for (int i = 0; i < map.getMarkNum(); i++) {
                    Mark mark = mapReader.readMark();
                    mark.setArea(floor);
                    outModel.add(mark);
                }
                // A floor section may end right after its marks, and in that case no nodes are
                // attached.
                if (mapReader.available() == 0) {
                    return;
                }
                //read Node info
                int numNodes = mapReader.readLittleEndianInt();
                PathGraph graph = new PathGraph(numNodes);
                for (int i = 0; i < numNodes; i++) {
                    graph.addNode(mapReader.readLocation());
                }
                for (int i = 0; i < outModel.size(); i++) {
                    MapModel area = (MapModel) outModel.get(i);
                    area.setAttachNode(graph.findNodeById(area.getId()));
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new MapTypeWrongException("read error", MapTypeWrongException.WRONG_CONTENT);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                throw new MapTypeWrongException("read error", MapTypeWrongException.WRONG_CONTENT);
            } finally {
                if (fis != null) {
                    AppUtils.closeQuietly(fis);
                }
                if (mapReader != null) {
                    AppUtils.closeQuietly(mapReader);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads every floor of the index in ascending offset order into outModel. Each area and mark
     * is tagged with the floor from its own header rather than from the index key. Unlike
     * readFloor, it expects a node list after every floor's marks.
     */
    static void readAllFloors(long mapId, List outModel,
                              SparseLongArray floorOffsets) {
        try {
            Preconditions.checkAllNotNull(outModel, floorOffsets);
            FileInputStream fis = null;
            MapDataReader mapReader = null;
            try {
                fis = new FileInputStream(getUbiFilePath(mapId));
                mapReader = new MapDataReader(fis);
                // The bytes available at the start are kept so that total minus available() later
                // gives the absolute position.
                long total = fis.available();
                // the magic number has already been read
                long nowOffset = 4;
                if (mapReader.readLittleEndianInt() != UBI_MAGIC) {
                    throw new MapTypeWrongException("ubi file format wrong", MapTypeWrongException.WRONG_HEADER);
                }
                long offsets[] = new long[floorOffsets.size()];
                for (int i = 0; i < offsets.length; i++) {
                    offsets[i] = floorOffsets.valueAt(i);
                }
                Arrays.sort(offsets);
                int nodeStart = 0;
                for (int i = 0; i < offsets.length; i++) {
                    // Because nowOffset is the absolute position, anything the previous floor left
                    // unread after its node list is jumped over here.
                    long delta = offsets[i] - nowOffset;
                    fis.skip(delta);
                    FloorArea map = new FloorArea();
                    mapReader.readMapHeader(map, null);
                    for (int j = 0; j < map.getAreaNum(); j++) {
                        Area area = mapReader.readArea(null);
                        area.setArea(map.getFloorArea());
                        outModel.add(area);
                    }
                    for (int j = 0; j < map.getMarkNum(); j++) {
                        Mark mark = mapReader.readMark();
                        mark.setArea(map.getFloorArea());
                        outModel.add(mark);
                    }

                    int numNodes = mapReader.readLittleEndianInt();
                    PathGraph graph = new PathGraph(numNodes);
                    for (int j = 0; j < numNodes; j++) {
                        graph.addNode(mapReader.readLocation());
                    }
                    // nodeStart carries over between floors, so each model is matched only against
                    // its own floor's graph. If the first floor adds five models, the second floor
                    // starts attaching at index 5.
                    for (; nodeStart < outModel.size(); nodeStart++) {
                        MapModel area = (MapModel) outModel.get(nodeStart);
                        area.setAttachNode(graph.findNodeById(area.getId()));
                    }
                    nowOffset = total - fis.available();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new MapTypeWrongException("read error", MapTypeWrongException.WRONG_CONTENT);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                throw new MapTypeWrongException("read error", MapTypeWrongException.WRONG_CONTENT);
            } finally {
                if (fis != null) {
                    AppUtils.closeQuietly(fis);
                }
                if (mapReader != null) {
                    AppUtils.closeQuietly(mapReader);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }


    /**
     * Loads the floor stored in state using floorOffsets. The floor header becomes the map, each
     * area is added with its sprite, each mark with its picture sprite, and the path graph is
     * built with edge weights. visibleSet may be null, in which case only modelManager is filled.
     * The map sprite and area sprites go into visibleSet first, and label and mark sprites are
     * collected in sprites and appended after them.
     */
    private void loadMapFloor(long mapId, ModelManager modelManager,
                              List visibleSet) {
        try {
            FileInputStream fis = null;
            List sprites = new ArrayList();
            MapDataReader mapReader = null;
            try {
                fis = new FileInputStream(getUbiFilePath(mapId));
                mapReader = new MapDataReader(fis);
                if (mapReader.readLittleEndianInt() != UBI_MAGIC) {
                    throw new MapTypeWrongException("ubi file format wrong", MapTypeWrongException.WRONG_HEADER);
                }
                int floor = state.getFloor();
                long offset = floorOffsets.get(floor);
                if (offset <= 0) {
                    throw new MapTypeWrongException("dosen't contain this floor", MapTypeWrongException.WRONG_INDEX);
                }
                long delta = offset - 4;
                fis.skip(delta);
                FloorArea map = new FloorArea();
                TextureSprite mapSprite = new TextureSprite();
                mapReader.readMapHeader(map, mapSprite);
                modelManager.setMap(map);
                if (visibleSet != null) {
                    visibleSet.add(mapSprite);
                }

                // Counts the label and mark sprites created. That count is what goes to
                // setStaticSpriteCount.
                int staticSpriteCount = 0;
                for (int i = 0; i < map.getAreaNum(); i++) {

                    TextureSprite areaSprite = new TextureSprite();
                    Area area = mapReader.readArea(areaSprite);
                    area.setArea(floor);
                    int textcolor;
                    if (MapConfig.hasTheme()) {
                        textcolor = MapConfig.getTheme().textColor();
                    } else {
                        textcolor = MapConfig.defaultTextColor;
                    }

                    modelManager.addArea(area, areaSprite);
                    if (visibleSet != null) {
                        visibleSet.add(areaSprite);
                    }
                    //check if the area has name or logo.
                    if ((area.getName() != null && !area.getName().trim().isEmpty())
                            || (area.getLogo() != null && !area.getLogo().trim().isEmpty())) {
                        //reuse a cached label texture if there is one.
                        TextureRef label = null;
                        // Name and logo are joined into the cache key, with null taken as empty.
                        // An area named Hall without a logo uses key Hall, and a later area with
                        // the same name and no logo reuses that texture.
                        String key = (area.getName() != null ? area.getName() : "") + (area.getLogo() != null ? area.getLogo() : "");
                        if (logoCache.containsKey(key)) {
                            label = logoCache.get(key).get();
                            if (label == null) {
                                // Because query clears the cache before each load, any entry found
                                // here was put in during this call. A cleared reference is treated
                                // as an error rather than rebuilt.
                                throw new IllegalStateException("Wrong status");
                            }
                        } else {
                            Bitmap labelBmp = null;
                            // A logo is read only when resolveResFile places it inside the
                            // resource directory. The bitmap is then passed to createLabelBitmap
                            // with the name, at a text size of 10 times the density, so 20 at
                            // density 2.
                            if (area.getLogo() != null) {
                                String logoPath = resolveResFile(area.getLogo());
                                if (logoPath != null) {
                                    labelBmp = BitmapFactory.decodeFile(logoPath);
                                }
                            }
                            labelBmp = AppUtils.createLabelBitmap(area.getName(),
                                    (int) (10 * MapConfig.getDensity()),
                                    textcolor, labelBmp);
                            if (labelBmp != null) {
                                label = new TextureRef(labelBmp);
                                logoCache.put(key, new WeakReference<TextureRef>(label));
                            }
                        }

                        // Label sprites use a scale of 2 divided by the screen height, so 0.002
                        // for a 1000-pixel screen. Unlike mark sprites, they are not registered
                        // with modelManager.
                        if (label != null) {
                            ScaledSprite labelSprite = new ScaledSprite(label,
                                    area.center(), 2f / MapConfig.getScreenHeight());
                            staticSpriteCount++;
                            sprites.add(labelSprite);
                        }
                    }
                }

                //read Mark info
                for (int i = 0; i < map.getMarkNum(); i++) {
                    Mark mark = mapReader.readMark();
                    mark.setArea(floor);
                    TextureRef label = null;
                    // Mark textures are cached under the picture name alone.
                    if (logoCache.containsKey(mark.getPicName())) {
                        label = logoCache.get(mark.getPicName()).get();
                        if (label == null) {
                            throw new IllegalStateException();
                        }
                    } else {
                        String picPath = resolveResFile(mark.getPicName());
                        Bitmap labelBmp = picPath != null ? BitmapFactory.decodeFile(picPath) : null;
                        // A mark whose picture cannot be resolved or decoded is skipped entirely:
                        // it gets no sprite, is not counted, and is not added to modelManager.
                        if (labelBmp == null) {
                            Log.e("UbiMap", "can't find res file");
                            continue;
                        }
                        label = new TextureRef(labelBmp);
                        logoCache.put(mark.getPicName(), new WeakReference<TextureRef>(label));
                    }

                    staticSpriteCount++;
                    ScaledSprite markSprite = new ScaledSprite(label, mark.center(),
                            2f / MapConfig.getScreenHeight());
                    sprites.add(markSprite);
                    modelManager.addMark(mark, markSprite);
                }

                // Appending after all areas puts every counted static sprite at the end of
                // visibleSet.
                if (visibleSet != null) {
                    for (TextureSprite m : (List<TextureSprite>) sprites) {
                        visibleSet.add(m);
                    }
                }

                modelManager.setStaticSpriteCount(staticSpriteCount);

                // A section that ends after the marks leaves the graph unset on modelManager.
                if (mapReader.available() == 0) {
                    return;
                }
                //read Node info
                int numNodes = mapReader.readLittleEndianInt();
                PathGraph graph = new PathGraph(numNodes);
                for (int i = 0; i < numNodes; i++) {
                    graph.addNode(mapReader.readLocation());
                }
                // Each edge is two ints followed by a float weight, all passed to setWeight.
                int numEdges = mapReader.readLittleEndianInt();
                if (numEdges > 0) {
                    for (int i = 0; i < numEdges; i++) {
                        graph.setWeight(mapReader.readLittleEndianInt(),
                                mapReader.readLittleEndianInt(), mapReader.readLittleEndianFloat());
                    }
                }
                modelManager.setGraph(graph);
            } catch (IOException e) {
                e.printStackTrace();
                throw new MapTypeWrongException("wrong format", MapTypeWrongException.WRONG_CONTENT);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                throw new MapTypeWrongException("wrong format", MapTypeWrongException.WRONG_CONTENT);
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns the path of a file in the resource directory, or null if the
     * name points outside of it.
     */
    private static String resolveResFile(String name) {
        if (name == null) {
            return null;
        }
        String path = MapConfig.getResDir() + name;
        try {
            // Canonical paths resolve .. and links, so a name such as ../x.png that leads out of
            // the directory fails the prefix test.
            String base = new File(MapConfig.getResDir()).getCanonicalPath();
            // The trailing separator stops a sibling directory such as res2 from matching a base
            // of res.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            String target = new File(path).getCanonicalPath();
            // The path returned is the unresolved one built from the name.
            return target.startsWith(base) ? path : null;
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return null;
        }
    }

    /**
     * Rethrows any throwable, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
