// Tile-map renderer: loads level layers, manages tileset textures, and
// handles screen scrolling, transitions, and trigger activation.
public final class MapRenderer {

    /**
     * Collaborators copied from the game object by bind; loadLevel, the scroll methods and the
     * transition methods read through them, so bind has to run before any of those.
     */
    public GameCore           core;
    public GameCanvasController      controller;
    public SpriteScreen     graphics;
    public GameEngine       util;
    public GameWorld           player;

    /**
     * Per-layer reference sizes read only by drawLayer in modes 3 to 5, where the layer's scroll
     * is scaled by its own entry over entry 0; entry 0 is the divisor, so it must be nonzero
     * whenever a layer uses those modes.
     */
    public int[] layerScaleX = new int[3];
    public int[] layerScaleY = new int[3];
    /**
     * Five rectangles stored flat as x, y, w, h; a slot whose width (offset 2) is 0 counts as free
     * for addRect, clearRects and containsPoint.
     */
    public int[] hitRects = new int[20];
    /**
     * Size of layer 1 in world units, set in loadLevel and used only to choose the probe point for
     * startOffset.
     */
    public int   layerPxHeight, layerPxWidth;
    /**
     * Y that findEdge returns for the horizontal middle of layer 1, scanning from one tile above
     * its bottom, or Integer.MAX_VALUE when no surface is found.
     */
    public int   startOffset;
    /**
     * Terrain property bytes from the hit library, 16 per collision tile; tileAt indexes them by
     * the value found in tileIndexMap.
     */
    public byte  tileData[];
    /**
     * Layer 1 collision map with one 16-bit entry per tile, in the same row-major order as
     * layerTiles[1].
     */
    public short tileIndexMap[];
    /**
     * unitSize is the world-unit size of one 32-pixel tile; quarterUnit is a quarter of it and is
     * the step findEdge uses to scan; chunkSize spans eight tiles.
     */
    public int   chunkSize, pixelRatio, unitSize, quarterUnit;

    /**
     * Per-layer column and row counts from the scene header; layerCounts is cols*rows, or 0 when
     * the column byte is 0, and a 0 count makes every loop here skip that layer.
     */
    public int layerCols[]  = new int[3];
    public int layerRows[]  = new int[3];
    public int layerCounts[]  = new int[3];
    /**
     * Parallax mode per layer, picked by the switch in drawLayer; loadLevel sets 6 for layer 0 and
     * 1 for the other two.
     */
    public int layerModes[] = new int[3];

    // Three layers of tile indices; layer 0 scrolls with parallax
    public short layerTiles[][];

    /**
     * Width and height of layer 1 in world units, the basis for the scroll limits and for the mode
     * 6/7 parallax ratio.
     */
    public int     worldWidth;
    public int     worldHeight;
    /**
     * Layer 0 dimensions divided by 8; minScrollY is set to one tile only when firstLayerRows is
     * above 1.
     */
    public int     firstLayerCols;
    public int     firstLayerRows;
    /**
     * Tiles drawn per row and rows drawn per layer by drawLayer, counted with spare tiles so
     * partly visible edge tiles are covered.
     */
    public int     visibleCols;
    public int     visibleRows;
    public int     viewWidthPx;
    public int     viewHeightPx;
    /**
     * Texture handles filled by buildTileSet; each texture is 256x224 pixels and holds 56 tiles of
     * 32x32 (8 columns by 7 rows), so tile n lives in texture n / 56.
     */
    public int  tileTextures[] = new int[56];

    /**
     * scrollX/scrollY is the drawn camera position and targetScrollX/targetScrollY is where
     * updateScroll moves it, both in world units.
     */
    public int     scrollX;
    public int     scrollY;
    public int     targetScrollX;
    public int     targetScrollY;
    /**
     * Set by loadLevel so the next scrollTo jumps straight to its target without easing.
     */
    public boolean firstFrame;
    /**
     * Step size passed to util.roundToStep on every updateScroll call.
     */
    public int  scrollSpeed = 2;
    /**
     * Scroll limits that loadLevel computes from layer 1; scrollTo and updateScroll clamp X to
     * 0..maxScrollX and Y to minScrollY..maxScrollY.
     */
    public int     maxScrollX;
    public int     maxScrollY;
    public int     minScrollY;
    public int     minScrollY0;
    public boolean loaded;
    public boolean layer2OverSprites = false;

    // Level transition tables: 6 bytes per entry
    // [0]=sourceScene, [1]=triggerType, [2]=tileCol, [3]=tileRow,
    // [4]=destScene,   [5]=index of the matching entry of destScene

    static final byte EDGE_LEFT    = 0;
    static final byte EDGE_TOP     = 1;
    static final byte EDGE_RIGHT   = 2;
    static final byte EDGE_BOTTOM  = 3;
    /**
     * Door trigger types; they are the only values of 4 or more, which is why checkTriggers and
     * applyTrigger skip every entry whose type is below TRIGGER_UP.
     */
    static final byte TRIGGER_UP = 4;
    static final byte TRIGGER_DOWN = 5;

    // Level 0
    public static final byte transitionsA[] = {
        0x00, EDGE_RIGHT, 0x14, 0x01, 0x01, 0x00,
        0x01, EDGE_LEFT, 0x00, 0x03, 0x00, 0x00,
        0x01, EDGE_RIGHT, 0x00, 0x13, 0x02, 0x00,
        0x01, EDGE_RIGHT, 0x00, 0x03, 0x0A, 0x01,
        0x02, EDGE_LEFT, 0x00, 0x0E, 0x01, 0x01,
        0x02, EDGE_RIGHT, 0x00, 0x0E, 0x03, 0x00,
        0x03, EDGE_LEFT, 0x00, 0x08, 0x02, 0x01,
        0x03, EDGE_RIGHT, 0x00, 0x08, 0x04, 0x00,
        0x04, EDGE_LEFT, 0x00, 0x08, 0x03, 0x01,
        0x04, EDGE_RIGHT, 0x00, 0x08, 0x05, 0x00,
        0x05, EDGE_LEFT, 0x00, 0x08, 0x04, 0x01,
        0x05, EDGE_RIGHT, 0x00, 0x08, 0x06, 0x00,
        0x06, EDGE_LEFT, 0x00, 0x09, 0x05, 0x01,
        0x06, EDGE_LEFT, 0x00, 0x03, 0x07, 0x00,
        0x07, EDGE_RIGHT, 0x00, 0x03, 0x06, 0x01,
        0x07, EDGE_LEFT, 0x00, 0x03, 0x08, 0x00,
        0x08, EDGE_RIGHT, 0x00, 0x03, 0x07, 0x01,
        0x08, EDGE_LEFT, 0x00, 0x03, 0x09, 0x00,
        0x09, EDGE_RIGHT, 0x00, 0x03, 0x08, 0x01,
        0x09, EDGE_LEFT, 0x00, 0x08, 0x0A, 0x00,
        0x0A, EDGE_RIGHT, 0x00, 0x08, 0x09, 0x01,
        0x0A, EDGE_LEFT, 0x00, 0x03, 0x01, 0x02,
    };

    // Level 1
    public static final byte transitionsB[] = {
        0x00, EDGE_RIGHT, 0x00, 0x02, 0x01, 0x00,
        0x00, EDGE_RIGHT, 0x00, 0x0B, 0x03, 0x00,
        0x01, EDGE_LEFT, 0x00, 0x08, 0x00, 0x00,
        0x01, EDGE_RIGHT, 0x00, 0x08, 0x02, 0x00,
        0x02, EDGE_LEFT, 0x00, 0x08, 0x01, 0x01,
        0x03, EDGE_LEFT, 0x00, 0x08, 0x00, 0x01,
        0x03, EDGE_RIGHT, 0x00, 0x08, 0x06, 0x00,
        0x04, EDGE_RIGHT, 0x00, 0x02, 0x05, 0x00,
        0x04, EDGE_RIGHT, 0x00, 0x0B, 0x07, 0x00,
        0x05, EDGE_LEFT, 0x00, 0x08, 0x04, 0x00,
        0x05, EDGE_RIGHT, 0x00, 0x08, 0x06, 0x02,
        0x06, EDGE_LEFT, 0x00, 0x02, 0x03, 0x01,
        0x06, EDGE_RIGHT, 0x00, 0x07, 0x08, 0x00,
        0x06, EDGE_LEFT, 0x00, 0x0B, 0x05, 0x01,
        0x07, EDGE_LEFT, 0x00, 0x08, 0x04, 0x01,
        0x07, EDGE_RIGHT, 0x00, 0x08, 0x09, 0x00,
        0x08, EDGE_LEFT, 0x00, 0x08, 0x06, 0x01,
        0x08, EDGE_RIGHT, 0x00, 0x07, 0x0B, 0x00,
        0x09, EDGE_LEFT, 0x00, 0x02, 0x07, 0x01,
        0x09, EDGE_LEFT, 0x00, 0x0B, 0x0A, 0x00,
        0x0A, EDGE_RIGHT, 0x00, 0x08, 0x09, 0x01,
        0x0B, EDGE_LEFT, 0x00, 0x02, 0x08, 0x01,
        0x0B, EDGE_RIGHT, 0x00, 0x14, 0x0C, 0x00,
        0x0C, EDGE_LEFT, 0x00, 0x08, 0x0B, 0x01,
        0x0C, TRIGGER_UP, 0x05, 0x08, 0x0E, 0x00,
        0x0D, EDGE_LEFT, 0x00, 0x11, 0x11, 0x01,
        0x0E, EDGE_LEFT, 0x04, 0x07, 0x0C, 0x01,
        0x0E, EDGE_RIGHT, 0x01, 0x07, 0x0F, 0x00,
        0x0F, EDGE_LEFT, 0x00, 0x07, 0x0E, 0x01,
        0x0F, EDGE_RIGHT, 0x00, 0x07, 0x10, 0x00,
        0x10, EDGE_LEFT, 0x00, 0x11, 0x0F, 0x01,
        0x10, EDGE_RIGHT, 0x00, 0x11, 0x11, 0x00,
        0x11, EDGE_LEFT, 0x00, 0x11, 0x10, 0x01,
        0x11, EDGE_RIGHT, 0x00, 0x11, 0x0D, 0x00,
    };

    // Level 2
    public static final byte transitionsC[] = {
        0x00, TRIGGER_UP, 0x0D, 0x08, 0x01, 0x00,
        0x00, TRIGGER_UP, 0x31, 0x08, 0x01, 0x03,
        0x01, TRIGGER_DOWN, 0x0D, 0x08, 0x00, 0x00,
        0x01, TRIGGER_UP, 0x13, 0x08, 0x02, 0x01,
        0x01, TRIGGER_UP, 0x1A, 0x08, 0x02, 0x02,
        0x01, TRIGGER_DOWN, 0x30, 0x08, 0x00, 0x01,
        0x01, TRIGGER_UP, 0x36, 0x08, 0x02, 0x05,
        0x02, TRIGGER_UP, 0x0D, 0x08, 0x03, 0x00,
        0x02, TRIGGER_DOWN, 0x14, 0x08, 0x01, 0x01,
        0x02, TRIGGER_DOWN, 0x21, 0x08, 0x01, 0x02,
        0x02, TRIGGER_UP, 0x28, 0x08, 0x03, 0x01,
        0x02, TRIGGER_UP, 0x36, 0x08, 0x03, 0x02,
        0x02, TRIGGER_DOWN, 0x39, 0x08, 0x01, 0x04,
        0x03, TRIGGER_DOWN, 0x0A, 0x08, 0x02, 0x00,
        0x03, TRIGGER_DOWN, 0x1E, 0x08, 0x02, 0x03,
        0x03, TRIGGER_DOWN, 0x29, 0x08, 0x02, 0x04,
    };

    // Level 3
    public static final byte transitionsD[] = {
        0x00, EDGE_RIGHT, 0x00, 0x0B, 0x03, 0x00,
        0x00, EDGE_RIGHT, 0x00, 0x02, 0x01, 0x01,
        0x01, EDGE_RIGHT, 0x00, 0x08, 0x02, 0x00,
        0x01, EDGE_LEFT, 0x00, 0x08, 0x00, 0x01,
        0x02, EDGE_LEFT, 0x00, 0x08, 0x01, 0x00,
        0x03, EDGE_LEFT, 0x00, 0x08, 0x00, 0x00,
        0x03, EDGE_RIGHT, 0x00, 0x08, 0x04, 0x01,
        0x04, EDGE_RIGHT, 0x00, 0x08, 0x06, 0x00,
        0x04, EDGE_LEFT, 0x00, 0x08, 0x03, 0x01,
        0x05, EDGE_RIGHT, 0x00, 0x08, 0x07, 0x01,
        0x06, EDGE_LEFT, 0x00, 0x08, 0x04, 0x00,
        0x06, EDGE_RIGHT, 0x00, 0x08, 0x08, 0x00,
        0x07, EDGE_RIGHT, 0x00, 0x08, 0x09, 0x02,
        0x07, EDGE_LEFT, 0x00, 0x08, 0x05, 0x00,
        0x08, EDGE_LEFT, 0x00, 0x08, 0x06, 0x01,
        0x08, EDGE_RIGHT, 0x00, 0x08, 0x09, 0x00,
        0x09, EDGE_LEFT, 0x00, 0x0B, 0x08, 0x01,
        0x09, EDGE_RIGHT, 0x00, 0x07, 0x0A, 0x00,
        0x09, EDGE_LEFT, 0x00, 0x02, 0x07, 0x00,
        0x0A, EDGE_LEFT, 0x00, 0x08, 0x09, 0x01,
        0x0A, EDGE_RIGHT, 0x00, 0x08, 0x0B, 0x00,
        0x0B, EDGE_LEFT, 0x00, 0x08, 0x0A, 0x01,
    };

    // Level 4
    public static final byte transitionsE[] = {
        0x00, EDGE_RIGHT, 0x03, 0x08, 0x01, 0x00,
        0x01, EDGE_LEFT, 0x00, 0x08, 0x00, 0x00,
        0x01, EDGE_RIGHT, 0x0A, 0x08, 0x02, 0x00,
        0x02, EDGE_LEFT, 0x00, 0x08, 0x01, 0x00,
    };

    // Combined transition table (indexed by level number)
    public static final byte[][] transitionTables = {
        transitionsA, transitionsB, transitionsC, transitionsD, transitionsE
    };

    // Level index to starting scene mapping
    public static final byte levelStartScenes[] = { 0x00, 0x01, 0x00, 0x02, 0x00 };

    // Seven byte pairs
    public static final byte sequenceBytes[] = { 1,3, 1,5, 1,7, 2,0, 2,1, 2,4, 3,5 };

    public static final int[] scratch = new int[1];

    /**
     * Must be called before the other methods, since those methods dereference core, controller,
     * graphics, util and player without checking for null.
     */
    public void bind(GameCore game) {
        core        = game;
        controller  = game.controller;
        graphics    = game.renderer;
        util        = game.context;
        player      = game.stage;
    }

    /**
     * id must be below 5, the length of levelStartScenes; negative ids become 0.
     */
    public void setLevel(int id) {
        // An id of 5 or more makes levelStartScenes[id] throw ArrayIndexOutOfBoundsException
        // before any state is written.
        if (id < 0) id = 0;

        // Level index
        core.level  = (byte) id;

        // Starting scene of the level
        core.scene = levelStartScenes[id];

        // Pending level and scene follow the current ones
        core.pendingLevel    = core.level;
        // With the pending pair equal to the current pair, nothing looks pending until
        // startTransition or applyTrigger writes a new scene.
        core.pendingScene   = core.scene;
    }

    public void loadLevel() {
        // Registers this renderer as the controller's current map before any of the level data is
        // read.
        controller.map = this;

        byte scene = core.scene;
        byte level = core.level;
        byte mapId = level;
        byte levelId = level;
        byte sceneCode = scene;

        // Drops the previous level's arrays before the new ones are allocated.
        layerTiles = null;
        tileData = null;
        tileIndexMap = null;
        core.loadedLevel      = levelId;
        core.loadedScene    = sceneCode;

        // Resets the camera so that the first scrollTo after loading snaps to its target.
        firstFrame = true;
        scrollX = 0;
        scrollY = 0;
        targetScrollX = 0;
        targetScrollY = 0;

        // unitSize is toUnits(256) divided by 8 and rounded up; if toUnits(256) is 65536, unitSize
        // is 8192 and quarterUnit is 2048.
        unitSize = graphics.toUnits(256);
        unitSize = util.ceilDiv(unitSize, 8);
        quarterUnit = unitSize >> 2;
        pixelRatio  = 65536 / 240;  // = 273

        // Two-digit file name: mapId 3 gives "03_v1.srn" and mapId 16 gives "16_v1.srn".
        String mapFile = (mapId / 10) + "" + (mapId % 10) + "_v1.srn";
        // The call with a null buffer returns the length used to size rawData, and the second call
        // fills that buffer.
        int fileSize = util.getDataLength(mapFile, null, true, 0, 0);
        byte rawData[] = new byte[fileSize];
        util.getDataLength(mapFile, rawData, false, 0, 0);
        loaded = true;
        // Starts at -8 so that the first pass of the loop, with all counts still 0, adds 0 + 8 and
        // lands on offset 0.
        int pos = 'H' - 80;  // = -8

        layerCounts[0] = 0;
        layerCounts[1] = 0;
        layerCounts[2] = 0;
        int layer;
        int checkByte;

        // Walk the scene records until the requested one
        do {
            // Size of the previous record's data: 2 bytes per tile for layers 0 and 2, and 4 for
            // layer 1, because layer 1 stores a collision map and its tile indices, each 2 bytes
            // per tile. The 8-byte header is added after this.
            layer = (layerCounts[0] << 1)
                    + (layerCounts[1] << 2)
                    + (layerCounts[2] << 1);
            pos  += layer + 8;
            // Byte 1 holds the scene number in its low 7 bits and byte 0 holds the level id. If no
            // record matches both, pos runs past rawData and an array read throws.
            layer = rawData[pos + 1] & 0x7F;

            checkByte = rawData[pos + 0];

            for (int i = 0; i < 3; ++i) {
                // Header bytes 2 to 7 hold a column/row pair for each of the three layers.
                layerCols[i] = rawData[pos + 2 + (i << 1)];
                layerRows[i] = rawData[pos + 3 + (i << 1)];
                if (layerCols[i] != 0) {
                    if (i == 0) {
                        firstLayerCols = layerCols[i] >> 3;
                        firstLayerRows = layerRows[i] >> 3;
                    }
                    layerCounts[i] = layerCols[i] * layerRows[i];
                } else {
                    layerCounts[i] = 0;
                }
            }
        } while (layer != sceneCode || checkByte != levelId);

        // The fresh array leaves every entry null, so a layer with a count of 0 stays null.
        layerTiles = null;
        layerTiles = new short[3][];

        for (int i = 0; i < 3; ++i) {
            layerTiles[i] = null;
            if (layerCounts[i] != 0) {
                layerTiles[i] = new short[layerCounts[i]];

                // Only layer 1 sets the pixel extent, because it is the collision layer that
                // startOffset is probed against.
                if (i == 1) {
                    layerPxWidth  = layerCols[i] * unitSize;
                    layerPxHeight = layerRows[i] * unitSize;
                }
            }
        }

        // Read layer tile indices
        pos += 8;
        // Remembers the file offset where the collision map begins; tileListByteCount is measured
        // from here, and the second read starts here.
        layer = pos;
        // On the first pass only the source tile ids are needed to build the unique set, so the
        // collision map is skipped; readLayerTiles' return value is not used.
        pos  += layerCounts[1] * 2;  // skip the collision map

        for (int i = 0; i < 3; ++i) {
            if (layerCounts[i] != 0) {
                readLayerTiles(i, rawData, pos);
                pos += layerCounts[i] * 2;
            }
        }

        int tileListByteCount = pos - layer;
        rawData = null;

        // Collect unique tile IDs used across all layers
        short uniqueIds[] = new short[layerCounts[0] + layerCounts[1] + layerCounts[2]];
        // Fills unused slots with -1 (0xFFFF); buildTileSet skips -1 entries, so slots past
        // uniqueCount decode nothing.
        util.fillShorts(uniqueIds, (short) 0xFFFF);
        // Slot 0 is reserved for tile id 0, so empty tiles remap to atlas slot 0, which drawLayer
        // never draws.
        int uniqueCount = 1;
        uniqueIds[0] = 0;  // always include empty tile

        for (int i = 0; i < 3; ++i) {
            short tiles[] = layerTiles[i];
            for (int j = 0; j < layerCounts[i]; ++j) {
                int k;
                // Linear search over the ids found so far, which costs tiles times distinct ids; k
                // ends at uniqueCount when the id is new.
                for (k = 0; uniqueIds[k] != tiles[j] && k < uniqueCount; ++k);
                if (k == uniqueCount) {
                    uniqueIds[uniqueCount++] = tiles[j];
                }
            }
        }

        // The layer arrays are cleared here and read again after buildTileSet, from the same byte
        // range of the map file.
        for (int i = 0; i < 3; ++i) {
            layerTiles[i] = null;
        }

        // Rounds the atlas size up to whole rows of 8 tiles: 13 unique ids give a tileCount of 16.
        buildTileSet(uniqueIds, (uniqueCount + 7) / 8 * 8, mapId, sceneCode);

        byte remappedData[] = new byte[tileListByteCount];
        mapFile = (mapId / 10) + "" + (mapId % 10) + "_v1.srn";
        // Reads tileListByteCount bytes starting at the collision map's file offset, so
        // remappedData begins with the collision map and then the layers, which is why pos
        // restarts at 0.
        util.getDataLength(mapFile, remappedData, false, tileListByteCount, layer);

        pos          = 0;
        tileIndexMap = new short[layerCounts[1]];
        // Collision map entries are big-endian 16-bit values.
        for (int i = 0; i < layerCounts[1] << 1; i += 2) {
            tileIndexMap[i >> 1] = (short)
                (((remappedData[pos + i    ] & 0xFF) << 8) +
                  (remappedData[pos + i + 1] & 0xFF));
        }

        // Steps past the collision map to the first layer's tile indices.
        pos = pos + layerCounts[1] * 2;
        for (int i = 0; i < 3; ++i) {
            if (layerCounts[i] != 0) {
                layerTiles[i] = new short[layerCounts[i]];
                readLayerTiles(i, remappedData, pos);
                pos += layerCounts[i] * 2;
            }
        }

        remappedData = null;

        // Remap source tile IDs to their uniqueIds[] indices, i.e. their slots in the texture atlas
        for (int i = 0; i < 3; ++i) {
            short tiles[] = layerTiles[i];
            for (int j = 0; j < layerCounts[i]; ++j) {
                int k  = 0;
                // Every id read here was collected into uniqueIds from the same bytes, so this
                // search always ends inside the filled part. Example: with uniqueIds {0, 37, 12},
                // tile 12 becomes 2.
                short id = (short) (tiles[j] & 0xFFFF);
                while (uniqueIds[k] != id) { ++k; }
                tiles[j] = (short) k;
            }
        }

        uniqueIds = null;
        // Terrain property library shared by all levels, indexed by tileAt at 16 bytes per
        // collision tile.
        mapFile       = "hit_lib_v1.hit";
        fileSize  = util.getDataLength(mapFile, null, true, 0, 0);
        tileData    = new byte[fileSize];
        util.getDataLength(mapFile, tileData, false, 0, 0);

        // Number of tiles covering the view
        visibleCols     = util.ceilDiv(65536, unitSize) + 2;
        // With unitSize 8192, 65536 gives 8 + 2 = 10 columns and 87381 gives 11 + 1 = 12 rows.
        visibleRows     = util.ceilDiv(87381, unitSize) + 1;
        // Size of the drawn area in world units, whole tiles only.
        viewHeightPx    = visibleRows * unitSize;
        viewWidthPx     = visibleCols * unitSize;
        chunkSize       = unitSize << 3;
        // Probes at the horizontal middle of layer 1, starting one tile above its bottom, in mode
        // 0.
        startOffset     = findEdge(layerPxWidth >> 1, layerPxHeight - unitSize, 0);
        worldWidth      = layerCols[1] * unitSize;
        worldHeight     = layerRows[1] * unitSize;
        // One view width (0x10000) plus half a tile short of the world width: 40 columns at 8192
        // gives 327680 - 65536 - 4096 = 258048.
        maxScrollX      = worldWidth   - 0x10000 - (unitSize >> 1);
        minScrollY0     = layerRows[1] * unitSize;
        // Leaves 9 tiles (320 / 32 - 1) of height below the top: 20 rows at 8192 gives 163840 -
        // 73728 = 90112. Both limits are floored at 0 for maps smaller than the view.
        maxScrollY      = worldHeight  - (320 / 32 - 1) * unitSize;
        if (maxScrollY < 0) maxScrollY = 0;
        if (maxScrollX < 0) maxScrollX = 0;
        // Keeps the top tile row out of view when layer 0 has more than one 8-row block.
        minScrollY      = (firstLayerRows > 1) ? unitSize : 0;
        scrollX         = 0;
        scrollY         = 0;
        targetScrollX   = 0;
        targetScrollY   = 0;
        // Mode 6 gives layer 0 proportional parallax in drawLayer; mode 1 falls into the default
        // case, so layers 1 and 2 scroll one to one with the camera.
        layerModes[0] = 6;
        layerModes[1] = 1;
        layerModes[2] = 1;
        rawData       = null;
    }

    public boolean isReady() {
        return true;
    }

    public void scrollTo(int targetX, int targetY) {
        // Only the target moves here; updateScroll eases scrollX and scrollY toward it on later
        // frames.
        targetScrollX = util.clamp(targetX, 0, maxScrollX);
        targetScrollY = util.clamp(targetY, minScrollY, maxScrollY);

        // Skip easing on the first frame
        if (firstFrame) {
            scrollX    = targetScrollX;
            scrollY    = targetScrollY;
            firstFrame = false;
        }
    }

    public int tileIndex(int x, int y, int layerCols, int layerRows) {
        // Clamping keeps the result on the grid: positions past an edge map to the edge tile, and
        // negative x or y truncates to 0. Example: unitSize 8192, x 20000, y 9000 and 40 columns
        // give row 1, column 2, index 42.
        return util.clamp(y / unitSize, 0, layerRows - 1) * layerCols
             + util.clamp(x / unitSize, 0, layerCols - 1);
    }

    // Scan from y to find the nearest terrain edge at world x
    public int findEdge(int x, int y, int mode) {
        // Phase one steps downward in quarter-tile steps until it meets a nonzero property byte;
        // in mode 0, bytes with bit 7 set count as empty. It returns Integer.MAX_VALUE once scanY
        // passes the last quarter row.
        boolean foundSolid = true;
        // Snaps y down to the quarter-tile grid: with quarterUnit 2048, y 5000 becomes 4096.
        int scanY = (y / quarterUnit) * quarterUnit;
        byte tile = 0;
        int maxY = layerRows[1] * unitSize - quarterUnit;
        while (tile == 0) {
            tile = tileAt(x, scanY);
            if (tile == 0 || (mode == 0 && (tile & 0x80) != 0)) {
                scanY += quarterUnit;
                if (scanY > maxY) return Integer.MAX_VALUE;
                tile = 0;
                foundSolid = false;
            } else {
                foundSolid = true;
            }
        }
        // Phase two, in modes 0 and 1, walks upward while the cell stays solid (in mode 0, while
        // bit 7 is also clear), then steps back to the top solid cell. Any other mode steps one
        // quarter down at once.
        if (foundSolid) {
            while (tile != 0) {
                tile = tileAt(x, scanY);
                if (tile == 0 || (mode != 1 && (mode != 0 || (tile & 0x80) != 0))) {
                    scanY += quarterUnit;
                    tile = 0;
                } else {
                    scanY -= quarterUnit;
                    if (scanY < 0) return Integer.MAX_VALUE;
                }
            }
        }

        tile = tileAt(x, scanY);
        // Returns the cell one quarter above scanY. In modes 0 and 1 that is the free cell
        // directly above the surface; in other modes it is the first solid cell that phase one
        // found.
        return (scanY / quarterUnit - 1) * quarterUnit;
    }

    public void releaseTextures() {
        // After the handles are freed, clearing the array to zeros stops buildTileSet from freeing
        // them again, since it frees only nonzero entries.
        for (int i = 0; i < 56; ++i) {
            graphics.freeImage(tileTextures[i]);
        }
        util.clearInts(tileTextures);
        layerTiles = null;
        tileData       = null;
        tileIndexMap   = null;
    }

    // Return the terrain property byte at world (x, y)
    // Each tile has a 4x4 grid of property bytes (16 bytes per tile in tileData)
    public byte tileAt(int x, int y) {
        // Uses layer 1's grid; tileIndex already clamps, so the range check fails only for an
        // empty grid.
        int index = tileIndex(x, y, layerCols[1], layerRows[1]);
        if (index < 0 || index >= layerCols[1] * layerRows[1]) return -1;
        short tile = tileIndexMap[index];
        // With unitSize 8192 and x 13000: 13000 % 8192 = 4808, and 4808 / 2048 = 2, so subX is
        // 2. propIndex = subY * 4 + subX + tile * 16.
        int subX = x % unitSize / (unitSize >> 2) & 3;
        // The sub-row, times 4, is added to the sub-column, and tile << 4 selects that tile's
        // 16-byte block in tileData.
        int propIndex = (((y % unitSize / (unitSize >> 2) & 3) << 2) + subX) + (tile << 4);
        // The value is returned as a signed byte, so property bytes with bit 7 set come back
        // negative; findEdge tests that bit with & 0x80.
        return (byte)(tileData[propIndex] & 0xFF);
    }

    public void updateScroll() {
        // Steps the camera toward its target through util.roundToStep with scrollSpeed, then
        // clamps it again so it stays inside the scroll limits.
        scrollX = util.roundToStep(targetScrollX, scrollX, scrollSpeed);
        scrollY = util.roundToStep(targetScrollY, scrollY, scrollSpeed);
        scrollX = util.clamp(scrollX, 0, maxScrollX);
        scrollY = util.clamp(scrollY, minScrollY, maxScrollY);
    }

    public void startTransition(int direction) {
        int curEntry, destEntry;
        curEntry  = -1;
        destEntry = -1;

        // state.level holds the level index set in setLevel, so it selects the table;
        // state.scene is the scene.
        byte curTableData[] = transitionTables[core.level];
        int  entryCount     = curTableData.length / 6;
        // Entries whose squared tile distance is 100000 or more can never be chosen; the strict
        // less-than keeps the earlier entry when two distances tie.
        int  bestScore      = 100000;
        int  destIdx        = -1;
        byte destDest       = 0;

        for (curEntry = 0; curEntry < entryCount; ++curEntry) {
            if (curTableData[curEntry * 6 + 0] != core.scene ||
                curTableData[curEntry * 6 + 1] != direction) continue;
            // The player's position is converted to pixels and divided by 32 to get a tile column
            // and row, which are compared with the entry's column and row.
            int dx = graphics.unitsToWidth(player.playerX) / 32 - curTableData[curEntry * 6 + 2];
            int dy = graphics.unitsToWidth(player.playerY) / 32 - curTableData[curEntry * 6 + 3];
            if (dx * dx + dy * dy < bestScore) {
                bestScore = dx * dx + dy * dy;
                destIdx  = curEntry;
                destDest = curTableData[destIdx * 6 + 5];
            }
        }

        if (destIdx != -1) {
            int  wCol = -1;
            int  wRow = -1;
            int  matchCount = 0;

            // Finds the destination: the destDest-th entry, counting from 0, whose source scene
            // equals the chosen entry's destination scene. Example in transitionsA: scene 0
            // EDGE_RIGHT leads to scene 1, index 0, which is (1, EDGE_LEFT, col 0, row 3).
            for (destEntry = 0; destEntry < entryCount; ++destEntry) {
                if (curTableData[destIdx * 6 + 4] == curTableData[destEntry * 6 + 0]) {
                    if (matchCount == destDest) { wCol = curTableData[destEntry * 6 + 2]; wRow = curTableData[destEntry * 6 + 3]; break; }
                    ++matchCount;
                }
            }

            core.pendingLevel    = core.level;
            core.pendingScene   = curTableData[destIdx * 6 + 4];
            // Continuing that example, row 3 becomes 4, giving pixel (0, 128). If no destination
            // entry matched, wCol and wRow stay -1 and the pixel position is (-32, 0).
            wRow++;  // spawn one tile below the entry row
            int wX = wCol * 32;  // tile col -> pixels
            int wY = wRow * 32;  // tile row -> pixels
            int placeX     = graphics.toUnits(wX);
            int placeY    = graphics.toUnitsAlt(wY);
            // entryEdge holds the edge direction 0-3, while applyTrigger stores -1.
            core.entryEdge        = direction;
            core.entryX    = placeX;
            core.entryY   = placeY;
            return;
        }
        // Reached only when no entry of this scene has the given direction; the pending scene is
        // left untouched.
        player.offEdgeTicks++;
    }

    /**
     * Both flags are cleared on every call and set only while the player is near a TRIGGER_UP or
     * TRIGGER_DOWN entry.
     */
    public void checkTriggers() {
        // Only door entries count, and the player's row is taken one tile up. A squared distance
        // below 4 covers the 3x3 block of tiles around the entry, diagonals included (1 + 1 = 2),
        // but not tiles two steps away (4).
        int curEntry;
        byte curTableData[] = transitionTables[core.level];
        int  entryCount     = curTableData.length / 6;
        player.nearUpDoor = false;
        player.nearDownDoor   = false;

        for (curEntry = 0; curEntry < entryCount; ++curEntry) {
            if (core.scene != curTableData[curEntry * 6 + 0] || curTableData[curEntry * 6 + 1] < TRIGGER_UP) continue;
            int wCol  = graphics.unitsToWidth(player.playerX) / 32;
            int wRow  = graphics.unitsToWidth(player.playerY) / 32;
            wRow--;
            byte eCol = curTableData[curEntry * 6 + 2];
            byte eRow = curTableData[curEntry * 6 + 3];
            int  dx   = wCol - eCol;
            int  dy   = wRow - eRow;
            if (dx * dx + dy * dy < 4) {
                if (curTableData[curEntry * 6 + 1] == TRIGGER_UP) {
                    player.nearUpDoor = true;
                }
                if (curTableData[curEntry * 6 + 1] == TRIGGER_DOWN) {
                    player.nearDownDoor = true;
                }
            }
        }
    }

    public void applyTrigger() {
        int curEntry;
        int destEntry;
        byte destLevel = 0;
        byte destDest  = 0;
        byte curTableData[] = transitionTables[core.level];
        int  entryCount     = curTableData.length / 6;

        // Uses the same 3x3 proximity test as checkTriggers; there is no break, so when several
        // triggers are in range the last one in table order wins.
        for (curEntry = 0; curEntry < entryCount; ++curEntry) {
            if (core.scene != curTableData[curEntry * 6 + 0] || curTableData[curEntry * 6 + 1] < TRIGGER_UP) continue;
            int wCol = graphics.unitsToWidth(player.playerX) / 32;
            int wRow = graphics.unitsToWidth(player.playerY) / 32;
            wRow--;
            byte col = curTableData[curEntry * 6 + 2];
            byte row = curTableData[curEntry * 6 + 3];
            int  dx = wCol - col;
            int  dy = wRow - row;
            if (dx * dx + dy * dy < 4) {
                destLevel = curTableData[curEntry * 6 + 4];
                destDest  = curTableData[curEntry * 6 + 5];
            }
        }

        // If no trigger was in range, destLevel and destDest stay 0, so the first entry of scene 0
        // supplies the spawn point. Despite its name, destLevel holds a scene number.
        int wCol = -1;
        int wRow = -1;
        destEntry = 0;
        for (curEntry = 0; curEntry < entryCount; ++curEntry) {
            if (destLevel != curTableData[curEntry * 6 + 0]) continue;
            if (destEntry == destDest) { wCol = curTableData[curEntry * 6 + 2]; wRow = curTableData[curEntry * 6 + 3]; break; }
            ++destEntry;
        }

        core.pendingScene = destLevel;
        core.pendingLevel = core.level;
        wRow++;
        int placeX      = graphics.toUnits(wCol * 32);
        int placeY     = graphics.toUnitsAlt(wRow * 32);
        // -1 marks a door entry, as opposed to the 0 to 3 edge codes that startTransition stores.
        core.entryEdge    = -1;
        core.entryX = placeX;
        core.entryY = placeY;
    }

    public boolean checkSceneExits() {
        int placeX  = player.playerX;
        int placeY = player.playerY;
        // The exits are tested in the order right, left, top, bottom, and the first hit wins. The
        // right threshold sits 1200 units inside the last tile's middle: 40 columns at 8192 gives
        // 319488 + 4096 - 1200 = 322384.
        if (placeX >= (layerCols[1] - 1) * unitSize + ((unitSize >> 1) - 1200) ) {
            startTransition(EDGE_RIGHT);
            return true;
        }
        if (placeX <= unitSize / 2) {
            startTransition(EDGE_LEFT);
            return true;
        }
        if (placeY <= unitSize / 2) {
            startTransition(EDGE_TOP);
            return true;
        }
        if (placeY >= (layerRows[1] - 1) * unitSize + ((unitSize >> 1) - 1200) ) {
            startTransition(EDGE_BOTTOM);
            return true;
        }

        // On level 1, door proximity is refreshed only once flag 0 is set; until then the
        // near-door flags keep whatever they last held.
        if (core.hasFlag(0) || core.level != 1) {
            checkTriggers();
        }
        return false;
    }

    public void buildTileSet(short tileIds[], int tileCount, int mapId, int sceneCode) {
        byte csrData[];
        byte modData[];
        byte palData[];
        byte pixels[];
        byte encodeTable[];
        int  i          = 0;
        int  rleIdx     = 0;
        int  j;
        int  pos;
        int  blocks;
        int  palBase;

        // Each tile id's low 14 bits pick a 32x32 block in the .mod file, and its top two bits are
        // flip flags. The block is decoded into slot i of pixels, which holds 1024 bytes per tile
        // with one palette index per pixel.
        String prefix = mapId / 10 + "" + mapId % 10;
        String csrFile = prefix + "_8x8.csr";
        int csrSize = util.getDataLength(csrFile, null, true, 0, 0);
        byte csrData_[] = new byte[csrSize];
        csrData = csrData_;
        util.getDataLength(csrFile, csrData_, false, 0, 0);
        String modName = prefix + "_b3.mod";
        int modSize = util.getDataLength(modName, null, true, 0, 0);
        byte modData_[] = new byte[modSize];
        modData = modData_;
        util.getDataLength(modName, modData_, false, 0, 0);
        byte pixels_[] = new byte[tileCount * 1024];
        pixels = pixels_;
        for (i = 0; i < tileCount; ++i) {
            if (tileIds[i] != -1) {
                decodeBlock(modData, tileIds[i] & 0x3FFF, csrData, pixels, i, tileIds[i] & 0xC000);
            }
        }
        modData = null;
        csrData = null;
        byte encTbl[] = new byte[768];
        encodeTable = encTbl;
        String palFile = "pal_lib_v1.col";
        int palSize = util.getDataLength(palFile, null, true, 0, 0);
        byte palData_[] = new byte[palSize];
        palData = palData_;
        util.getDataLength(palFile, palData_, false, 0, 0);
        // The first two bytes give the offset of the colour data; bank b starts at palCount + b *
        // 32.
        int palCount  = ((palData[0] & 0xFF) << 8) + (palData[1] & 0xFF);
        int outIdx    = 0;
        pos = 4;  // skip 4-byte palette file header
        int maxVar = 0;
        int maxLvl = 0;
        // Each record is a scene byte, then a byte with the level in its low nibble and the bank
        // count in its high nibble, then that many bank bytes; rleIdx skips the previous record's
        // bank bytes. mapId 16 matches level 0.
        do {
            pos += rleIdx;
            maxVar = palData[pos++] & 0xFF;
            maxLvl = palData[pos] & 0xF;
            rleIdx = (palData[pos++] >> 4) & 0xF;
        } while (maxVar != sceneCode || maxLvl != ((mapId == 16) ? 0 : mapId));

        // Builds 16 slots of 48 bytes, one per bank. This matches drawTile8, whose pixel values
        // are bank * 16 + nibble, and a 0xFF bank byte leaves its 48 bytes at 0.
        for (i = 0; i < rleIdx; ++i) {
            blocks = palData[pos++] & 0xFF;
            if (blocks != 0xFF) {
                int srcOff = (blocks << 5) + palCount;
                for (j = 0; j < 16; ++j) {
                    palBase = ((palData[srcOff++] & 0xFF) << 8) +
                               (palData[srcOff++] & 0xFF);
                    // Each 15-bit colour is split into 5-bit fields widened to 8 bits: red from
                    // bits 0-4, green from 5-9, blue from 10-14. Example: 0x7FFF gives 0xF8, 0xF8,
                    // 0xF8.
                    encodeTable[outIdx++] = (byte)((palBase << 3) & 0xF8);
                    encodeTable[outIdx++] = (byte)((palBase >> 2) & 0xF8);
                    encodeTable[outIdx++] = (byte)((palBase >> 7) & 0xF8);
                }
            } else {
                outIdx += 48;
            }
        }
        if (mapId == 1 && sceneCode == 5) {
            // Bytes 474 to 476 are colour slot 158 (474 / 3), which is overwritten for map 1,
            // scene 5.
            encodeTable[474] = 40;  // R
            encodeTable[475] = 40;  // G
            encodeTable[476] = 40;  // B
        }

        palData = null;
        i = 0;
        // Cuts pixels into textures of 56 tiles each. Since tileCount is a multiple of 8, the last
        // texture's height is exact: 72 tiles give one 224-high texture and then one 64-high
        // texture (16 / 8 * 32). The source offset i * 256 * 224 is where texture i's rows begin.
        while (tileCount > 0) {
            if (tileTextures[i] != 0) {
                graphics.freeImage(tileTextures[i]);
            }
            int encodeH = (tileCount < 56) ? (tileCount / 8 * 32) : 224;
            tileTextures[i] = graphics.encodeAndStore(256, encodeH, 256, pixels, encodeTable, 255, i * 256 * 224, 0);
            tileCount -= 56;
            ++i;
        }

        pixels      = null;
        encodeTable = null;
    }

    public void drawTile8(byte src[], int srcTile, byte dst[], int dstBase, int tileIdx, int palBase, int flipFlags) {
        int row;
        int stride;
        // High nibble is the left pixel of each pair. The added palette offset makes each output
        // byte bank * 16 + colour.
        int srcOff = (srcTile << 5);   // srcTile * 32 bytes per 8x8 tile (4bpp: 4 bytes/row)
        int pal    = palBase << 4;     // palette bank -> 16-color offset

        // pixels[dstBase + col + row*256]
        dstBase += ((tileIdx & 3) << 3) + ((tileIdx >> 2) << 3) * 256;
        // Bit 0 flips vertically, starting from the cell's bottom row and stepping up one 256-byte
        // row at a time; bit 1 mirrors each row horizontally.
        if ((flipFlags & 1) != 0) { stride = -256; dstBase += 7 * 256; }
        else                      { stride =  256; }

        if ((flipFlags & 2) != 0) {
            for (row = 0; row < 8; ++row) {
                int px = src[srcOff++];
                dst[dstBase + 7] = (byte)(((px >> 4) & 0xF) + pal & 0xFF);
                dst[dstBase + 6] = (byte)((  px      & 0xF) + pal & 0xFF);
                px = src[srcOff++];
                dst[dstBase + 5] = (byte)(((px >> 4) & 0xF) + pal & 0xFF);
                dst[dstBase + 4] = (byte)((  px      & 0xF) + pal & 0xFF);
                px = src[srcOff++];
                dst[dstBase + 3] = (byte)(((px >> 4) & 0xF) + pal & 0xFF);
                dst[dstBase + 2] = (byte)((  px      & 0xF) + pal & 0xFF);
                px = src[srcOff++];
                dst[dstBase + 1] = (byte)(((px >> 4) & 0xF) + pal & 0xFF);
                dst[dstBase + 0] = (byte)((  px      & 0xF) + pal & 0xFF);
                dstBase += stride;
            }
        } else {
            for (row = 0; row < 8; ++row) {
                int px = src[srcOff++];
                dst[dstBase + 0] = (byte)(((px >> 4) & 0xF) + pal & 0xFF);
                dst[dstBase + 1] = (byte)((  px      & 0xF) + pal & 0xFF);
                px = src[srcOff++];
                dst[dstBase + 2] = (byte)(((px >> 4) & 0xF) + pal & 0xFF);
                dst[dstBase + 3] = (byte)((  px      & 0xF) + pal & 0xFF);
                px = src[srcOff++];
                dst[dstBase + 4] = (byte)(((px >> 4) & 0xF) + pal & 0xFF);
                dst[dstBase + 5] = (byte)((  px      & 0xF) + pal & 0xFF);
                px = src[srcOff++];
                dst[dstBase + 6] = (byte)(((px >> 4) & 0xF) + pal & 0xFF);
                dst[dstBase + 7] = (byte)((  px      & 0xF) + pal & 0xFF);
                dstBase += stride;
            }
        }
    }

    public void drawTile(int x, int y, int tileIndex, int frame) {
        int atlasCol = tileIndex & 7;
        // Must match the layout decodeBlock writes: tile 57 is texture 1, column 1 (57 & 7), row 0
        // ((57 >> 3) % 7).
        int atlasRow = (tileIndex >> 3) % 7;
        graphics.drawFrame(tileTextures[tileIndex / 56], x, y, 32, 32, atlasCol * 32, atlasRow * 32, false);
    }

    public void decodeBlock(byte blocks[], int blockIdx, byte src[], byte dst[], int tileIdx, int flipFlags) {
        int colStart;
        int palBase;
        int flipMode;
        int row;
        int col;
        int srcByte;
        int dstBase;
        int rowStep;
        int niMult;
        int nextCol;

        // Block 0 is left undecoded, so its slot keeps the zeros from the new pixels array.
        if (blockIdx == 0) return;

        // Bit 1 of flipMode lays cells out right to left (3, 2, 1, 0), and bit 0 starts from the
        // bottom row of cells (12 to 15) and moves up. XOR with each cell's own flags also mirrors
        // the cell's pixels.
        flipMode  = (flipFlags >> 14) & 3;  // bits 14-15: horizontal/vertical flip flags
        if ((flipMode & 2) != 0) {
            nextCol = -1;
            colStart = 3;
        } else {
            nextCol = 1;
            colStart = 0;
        }
        if ((flipMode & 1) != 0) { colStart += 12; rowStep = -4; }
        else                     { rowStep =  4; }

        // Slot layout is 8 tiles per 256-pixel row: tile 57 lands at column 1, tile row 7, byte 32
        // + 7 * 32 * 256 = 57376, which is texture 1's first row, matching drawTile.
        dstBase = 0 + ((tileIdx & 7) << 5) + ((tileIdx >> 3) << 5) * 256;

        // Each 32x32 block is stored as 48 bytes: 16 entries of 3 bytes, one per 8x8 sub-tile
        // (flip/palette byte + 2-byte tile index).
        srcByte = 4 + blockIdx * 48;
        for (row = 0; row < 4; ++row) {
            int sc = colStart;
            for (col = 0; col < 4; ++col) {
                // The high nibble of the first byte carries the cell's flip bits and the low
                // nibble its palette bank.
                niMult = (blocks[srcByte] >> 4) ^ flipMode;
                palBase = blocks[srcByte++] & 0xF;
                int rawIdx = ((blocks[srcByte++] & 0xFF) << 8) + (blocks[srcByte++] & 0xFF);
                drawTile8(src, rawIdx, dst, dstBase, sc, palBase, niMult);
                sc += nextCol;
            }
            colStart += rowStep;
        }
    }

    public void drawLayer(int curLayer) {
        int numLayerTiles = layerCounts[curLayer];
        int layerType     = layerModes[curLayer];
        int layerColCount = layerCols[curLayer];
        int layerRowCount = layerRows[curLayer];
        short tiles[]     = layerTiles[curLayer];
        int  refWidth     = layerScaleX[curLayer];
        int  refHeight    = layerScaleY[curLayer];

        if (numLayerTiles == 0) return;

        int scrollXAdj = scrollX;
        int scrollYAdj = scrollY;

        // Adjust scroll for parallax according to the layer mode
        switch (layerType) {
        default:
            break;
        case 2:
            scrollXAdj >>= 1;
            break;

        case 3:
            scrollXAdj = scrollXAdj * refWidth / layerScaleX[0];
            break;

        case 4:
            scrollYAdj = scrollYAdj * refHeight / layerScaleY[0];
            break;

        case 5:
            scrollXAdj = scrollXAdj * refWidth / layerScaleX[0];
            scrollYAdj = scrollYAdj * refHeight / layerScaleY[0];
            break;

        case 6:
        case 7: {
            int layerRangeX = layerCols[curLayer] * unitSize - 0x10000 >> 8;
            int mapRangeX = worldWidth - 0x10000 >> 8;
            if (mapRangeX > 0) {
                scrollXAdj = scrollXAdj * layerRangeX / mapRangeX;
            }
            int layerRangeY = layerRows[curLayer] * unitSize - 87381 >> 8;
            int mapRangeY = worldHeight - 87381 >> 8;
            if (mapRangeY > 0) {
                scrollYAdj = scrollYAdj * layerRangeY / mapRangeY;
            }
            break;
        }
        }

        // Top-left tile under the adjusted camera, clamped onto the layer's grid.
        int rowStart = tileIndex(scrollXAdj, scrollYAdj, layerColCount, layerRowCount);
        if (rowStart > numLayerTiles) {
            return;
        }

        // The sub-tile remainder shifts the whole grid left and up, so tiles move smoothly between
        // whole-tile steps.
        int offsetX = scrollXAdj % unitSize;
        int offsetY = scrollYAdj % unitSize;

        int startX = graphics.unitsToX(-offsetX);
        int drawY = graphics.unitsToY(-offsetY);

        for (int row = 0; row < visibleRows; row++) {
            int drawX = startX;
            // Layers other than 1 stop after layerRows[1] - 1 rows: with 20 collision rows they
            // draw at most 19.
            if (curLayer != 1 && row > layerRows[1] - 2) {
                break;
            }

            if (rowStart < 0) {
                rowStart = 0;
            }

            int cursor = rowStart;

            for (int col = 0; col < visibleCols; col++) {
                // Running past the end of the layer ends the whole draw, not just the current row.
                if (cursor >= numLayerTiles) {
                    return;
                }

                short tile = tiles[cursor++];
                if (tile != 0) {
                    drawTile(drawX, drawY, tile, 0);
                }

                // The screen position advances 32 per tile regardless of unitSize.
                drawX += 32;
            }

            drawY += 32;
            // Steps down one map row, whatever the number of columns drawn.
            rowStart += layerColCount;
        }
    }

    public void addRect(int x, int y, int w, int h) {
        int numRects = 5;  // number of rects is fixed at 5
        // Takes the first free slot; when all five are in use the rectangle is dropped. A
        // rectangle with width 0 is never kept, since it would read as free.
        for (int i = 0; i < numRects * 4; i += 4) {
            if (hitRects[i + 2] == 0) {
                hitRects[i + 0] = x;
                hitRects[i + 1] = y;
                hitRects[i + 2] = w;
                hitRects[i + 3] = h;
                return;
            }
        }
    }

    public void clearRects() {
        int numRects = 5;  // number of rects is fixed at 5
        // Only the width fields are cleared, which is enough to free every slot.
        for (int i = 2; i < numRects * 4; i += 4) {
            hitRects[i] = 0;
        }
    }

    public boolean containsPoint(int px, int py) {
        int numRects = 5;  // number of rects is fixed at 5
        for (int i = 0; i < numRects * 4; i += 4) {
            if (hitRects[i + 2] != 0) {
                int x1 = hitRects[i + 0];
                int x2 = hitRects[i + 2] + x1;
                int y1 = hitRects[i + 1];
                int y2 = y1 + hitRects[i + 3];
                // Edges are inclusive: the rectangle (10, 20, 5, 5) contains both (10, 20) and
                // (15, 25).
                if (px >= x1 && px <= x2 && py <= y2 && py >= y1)
                    return true;
            }
        }

        return false;
    }

    // Read (cols * rows) 16-bit tile indices from data[pos..] into layerTiles[layer].
    // Returns packed bounds: (cropRight << 16) + cropBottom
    public int readLayerTiles(int layer, byte[] data, int pos) {
        // out must already hold at least cols * rows entries; the bytes are read big-endian.
        short[] out  = layerTiles[layer];
        int cols = layerCols[layer];
        int rows = layerRows[layer];
        int cropRight = 0;
        int cropBottom = 0;
        int idx = 0;

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++, idx++) {
                out[idx] = (short)(((data[pos + (idx << 1)]     & 0xFF) << 8) +
                                    (data[pos + (idx << 1) + 1] & 0xFF));
                if (out[idx] != 0) {
                    if (col > cropRight)  cropRight  = col;
                    if (row > cropBottom) cropBottom = row;
                }
            }
        }
        // Example: with the last nonzero tile at column 30 and row 12, the result is (25 << 16) +
        // 7; a layer that is all zeros gives 0.
        return (util.clamp(cropRight  - 5, 0, cols) << 16)
             + (util.clamp(cropBottom - 5, 0, rows));
    }
}
