/*
 * Renders a scrolling tile map on a MIDP game canvas and animates turn events on it. Ground tiles
 * (layer 0) are kept in mapBuffer, a ring buffer one tile larger than the view on every side.
 * paintViewport copies that buffer at the wrapping scrollOffX/scrollOffY, then draws layer 1,
 * creatures, fog from visibleGrid, mode markers and the HUD directly on the canvas. A focus move
 * either scrolls the buffer by one tile (scrollFocus, which then refills the exposed margin) or
 * rebuilds it (resetBuffer through centerOn). Images pass through a hit-ordered cache, and loaders
 * that run out of memory clear half of it, then all of it, and retry; setup must run first because
 * it sets canvas and sizes the view, buffer and fog grid.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public abstract class MapRenderer
 {

    /**
     * Must run before any drawing call, because it sets canvas, sizes the view in tiles and
     * allocates mapBuffer and the fog grid that the other methods index into.
     */
    public static final void setup(GameCanvas gameCanvas) throws IOException {
        // These go through getTileImage, so they also occupy image cache slots; a clearCache
        // empties those slots, but these fields keep their own references.
        cellFrame = getTileImage(Config.CELL_FRAME_IMAGE);
        markerImage = getTileImage(Config.MARKER_IMAGE);
        fallbackIcon = getTileImage(Config.FALLBACK_ICON_IMAGE);
        // A lastFocusX/Y of -1 makes the first focus event handled by runTurn count as a map
        // change, unless the active unit's spriteRow/spriteCol are themselves -1.
        focusX = lastFocusX = -1;
        focusY = lastFocusY = -1;
        entityCache = new ObjectMap();
        lastScrollY = lastScrollX = 0;
        canvas = gameCanvas;
        // An offset of 32 skips the left and top margin tiles, so buffer pixel (32,32) appears at
        // canvas (0,0); resetBuffer restores the same value.
        scrollOffY = MapRenderer.scrollOffX = 32;
        // tilesWide is the width in whole tiles rounded up, while halfViewW halves the
        // rounded-down count. Example: a 176-pixel canvas gives 176>>5 = 5 and halfViewW 2, and
        // since 176&31 is 16, tilesWide becomes 6.
        halfViewW = (tilesWide = (short) (canvas.getWidth() >> 5)) >> 1;
        if ((canvas.getWidth() & 31) != 0)
            tilesWide++;
        // The height gets the same rounding; halfViewW and halfViewH are the screen column and row
        // of the focus tile, as tileToScreenX and tileToScreenY show.
        halfViewH = (tilesHigh = (short) (canvas.getHeight() >> 5)) >> 1;
        if ((canvas.getHeight() & 31) != 0)
            tilesHigh++;
        // visibleGrid and mapBuffer both add one margin tile on every side of the view. Index 0 is
        // the column left of the screen and the row above it.
        visibleGrid = new boolean[tilesWide + 2][tilesHigh + 2];
        bufferTilesW = (short) (tilesWide + 2);
        bufferTilesH = (short) (tilesHigh + 2);
        // Example: tilesWide 6 and tilesHigh 7 give an 8 by 9 tile buffer, 256 by 288 pixels. The
        // buffer is two tiles wider and taller than the view, which paintViewport and scrollFocus
        // rely on when they wrap offsets.
        mapBuffer = Image.createImage(bufferTilesW << 5, bufferTilesH << 5);
        // The shift binds after the subtraction, so both labels are centred horizontally. paintHud
        // draws string 18 at y 2 and string 19 at labelY, one text line above the bottom edge.
        labelLeftX = (short) (canvas.getWidth() - TextRenderer.width(Config.loadString(18), false, true) >> 1);
        labelRightX = (short) (canvas.getWidth() - TextRenderer.width(Config.loadString(19), false, true) >> 1);
        labelY = (short) (canvas.getHeight() - TextRenderer.lineHeight(false, true));
    }

    /**
     * Linear search over the first cacheCount entries. A hit increments that entry's count and, if
     * the count now exceeds that of the entry just before it, swaps the two and returns the lower
     * index. Example: counts [5, 5] and a hit on index 1 make it 6, so it moves to index 0.
     * Repeated hits therefore move popular images toward the front, which is the half that a
     * partial clearCache keeps. Returns -1 when no key is equal.
     */
    private static int findCacheIndex(ImageKey key) {
        for (int index = 0; index < cacheCount; ++index) {
            if (cacheKeys[index].equals(key)) {
                ++cacheHits[index];
                if (index > 0 && cacheHits[index - 1] < cacheHits[index]) {
                    ImageKey tmpKey = cacheKeys[index];
                    Image tmpImage = cacheImages[index];
                    int tmpw = cacheHits[index];
                    cacheKeys[index] = cacheKeys[index - 1];
                    cacheImages[index] = cacheImages[index - 1];
                    cacheHits[index] = cacheHits[index - 1];
                    cacheKeys[index - 1] = tmpKey;
                    cacheImages[index - 1] = tmpImage;
                    cacheHits[index - 1] = tmpw;
                    return index - 1;
                }
                return index;
            }
        }
        return -1;
    }

    /**
     * Appends at the end with a hit count of 1, so a new image is among the first dropped by a
     * partial clear. When the three parallel arrays are full, each grows by 15 slots and its old
     * contents are copied over. It does not look for an equal key; both callers search with
     * findCacheIndex first.
     */
    private static void addToCache(ImageKey key, Image image) {
        if (cacheCount >= cacheKeys.length) {
            ImageKey[] newKeys = new ImageKey[cacheKeys.length + 15];
            Image[] newImages = new Image[cacheImages.length + 15];
            int[] newHits = new int[cacheHits.length + 15];
            System.arraycopy(cacheKeys, 0, newKeys, 0, cacheKeys.length);
            cacheKeys = null;
            cacheKeys = newKeys;
            System.arraycopy(cacheImages, 0, newImages, 0, cacheImages.length);
            cacheImages = null;
            cacheImages = newImages;
            System.arraycopy(cacheHits, 0, newHits, 0, cacheHits.length);
            cacheHits = null;
            cacheHits = newHits;
        }
        cacheKeys[cacheCount] = key;
        cacheImages[cacheCount] = image;
        cacheHits[cacheCount] = 1;
        ++cacheCount;
    }

    /**
     * Builds a tinted image from a one-bit resource. The cache key is keycode with its third field
     * replaced by tintIndex, so each tint of the same bitmap is cached separately. Returns null
     * when both attempts run out of memory: the first failure drops half the cache, the second
     * empties it.
     */
    public static final Image loadTileImage(ImageKey keycode, byte tintIndex) throws IOException {
        Image image = null;
        ImageKey oldSheetKey = new ImageKey(keycode.sheetX, keycode.sheetY, tintIndex, keycode.frame);
        int i;
        if ((i = findCacheIndex(oldSheetKey)) != -1) {
            image = cacheImages[i];
        }
        if (image == null) {
            for (byte attempt = 0; image == null && attempt <= 1; ++attempt) {
                try {

                    int j = 0;
                    // tintIndex selects the RGB value given to opaque pixels; any index outside 0
                    // to 5 keeps 0.
                    switch (tintIndex) {
                        case 0:
                            j = 0;
                            break;
                        case 1:
                            j = 16777215;
                            break;
                        case 2:
                            j = 15018538;
                            break;
                        case 3:
                            j = 8174920;
                            break;
                        case 4:
                            j = 3158064;
                            break;
                        case 5:
                            j = 14411781;
                            break;
                    }

                    DataInputStream data;
                    // The resource starts with width and height as two big-endian shorts, the byte
                    // order DataInputStream reads, followed by the packed pixel bits.
                    short imgW = (data = new DataInputStream(new Object().getClass().
                            getResourceAsStream(new StringBuffer().append("/").
                            append(keycode.toFileName()).toString()))).readShort();
                    short imgH = data.readShort();

                    // one bit per pixel: a clear bit is an opaque pixel in the tint color
                    int[] pixels = new int[imgW * imgH];
                    short k = 0;
                    // Pixels fill row by row, eight per byte, lowest bit first. The inner loop
                    // stops mid-byte at the last pixel, so spare bits of the final byte are
                    // ignored. Example: a byte of 0x01 makes its first pixel transparent and the
                    // next seven opaque.
                    while (k < pixels.length) {
                        byte packed = data.readByte();
                        for (int bitIndex = 0; bitIndex < 8 && k < pixels.length; k++, bitIndex++) {
                            if ((packed & 1 << bitIndex) <= 0) {
                                pixels[k] = -16777216 | j;
                            }
                            else {
                                pixels[k] = 0;
                            }
                        }
                    }
                    data.close();
                    // processAlpha is true, so the pixels set to 0 stay fully transparent.
                    image = Image.createRGBImage(pixels, imgW, imgH, true);
                    addToCache(oldSheetKey, image);
                } catch (OutOfMemoryError oomEx) {
                    if (attempt < 1) {
                        clearCache(partialClearLevel);
                    } else {
                        clearCache((byte) 0);
                    }
                    image = null;
                }
            }
        }
        return image;
    }

    /**
     * Returns the cached image for tileKey, or loads and caches it. If DataLoader.listeners maps
     * the key to a short[] of region x, width and height, the image is cut from a whole sheet
     * named after sheetX, taken at x regionX and y 0. Otherwise the file named by
     * tileKey.toFileName() is loaded whole. A failed load, or a region x of -1, returns null and
     * caches nothing, so the next call tries again.
     */
    public static final Image getTileImage(ImageKey tileKey) {
        Image image = null;
        int i;
        if ((i = findCacheIndex(tileKey)) != -1) {
            image = cacheImages[i];
        }
        if (image == null) {
            StringBuffer pathBuf = new StringBuffer();
            short[] regionInfo;
            if ((regionInfo = (short[]) DataLoader.listeners.get(tileKey)) != null) {
                // Sheets are keyed by sheetX alone, so every region of one sheet number reuses a
                // single loaded image. They live in imageCache, which clearCache does not empty.
                Integer sheetId = new Integer(tileKey.sheetX);
                Image sheetImage = (Image) imageCache.get(sheetId);
                if (sheetImage == null) {
                    sheetImage = loadImage(pathBuf.append("/").
                        append(tileKey.sheetX).append(".png").toString());
                    imageCache.put(sheetId, sheetImage);
                }
                short regionX = regionInfo[0];
                short regionW = regionInfo[1];
                short regionH = regionInfo[2];
                if (regionX != -1 && (sheetImage != null)) {
                    image = cropImage(sheetImage, regionX, 0, regionW, regionH);
                    addToCache(new ImageKey(tileKey), image);
                }
            } else {
                pathBuf.setLength(0);
                image = loadImage(pathBuf.append("/").
                    append(tileKey.toFileName()).toString());
                if (image != null)
                    addToCache(new ImageKey(tileKey), image);
            }
        }
        return image;
    }

    /**
     * Tries the allocation up to three times; after the first OutOfMemoryError it drops half the
     * image cache, after later ones all of it. Every clear also closes the cached sound players.
     * Returns null if all three tries fail.
     */
    public static final int[] allocIntArray(int size) {
        int[] result = null;
        for (byte attempt = 0; result == null && attempt <= 2; attempt++) {
            try {
                result = new int[size];
            } catch (OutOfMemoryError oomEx) {
                if (attempt < 1) {
                    clearCache(partialClearLevel);
                } else {
                    clearCache((byte) 0);
                }
                result = null;
            }
        }
        return result;
    }

    /**
     * Same three-try pattern for Image.createImage's region copy with no transform; returns null
     * after three failures.
     */
    private static Image cropImage(Image src, int x, int y, int width, int height) {
        Image dest = null;
        for (byte attempt = 0; dest == null && attempt <= 2; attempt++) {
            try {
                dest = Image.createImage(src, x, y, width, height, 0);
            } catch (OutOfMemoryError oomEx) {
                if (attempt < 1) {
                    clearCache(partialClearLevel);
                } else {
                    clearCache((byte) 0);
                }
                dest = null;
            }
        }
        return dest;
    }

    /**
     * Unlike the other loaders it catches any Throwable, so a missing or unreadable file (an
     * IOException) also clears the cache before each retry. After three failures it returns null.
     */
    public static final Image loadImage(String path) {
        Image image = null;
        for (byte attempt = 0; image == null && attempt <= 2; attempt++) {
            try {
                image = Image.createImage(path);
            } catch (Throwable ex) {
                if (attempt < 1) {
                    clearCache(partialClearLevel);
                } else {
                    clearCache((byte) 0);
                }
                image = null;
            }
        }
        return image;
    }

    /**
     * Plays one of five known clips, and does nothing while Config.musicEnabled is false. A player
     * is created on first use and kept in its static field until clearCache closes it. Every
     * exception, including one from start, is swallowed, so sound trouble never reaches the
     * caller.
     */
    public static final void playSound(String name) {
        if (!Config.musicEnabled) {
            return;
        }

        try {
            Player player = null;
            // Names are compared by reference. Every call in this class passes one of these
            // literals, and Java interns string literals, so they match.
            if (name == "s1.wav") {
                player = sfxS1;
            } else if (name == "s2.wav") {
                player = sfxS2;
            } else if (name == "s3.wav") {
                player = sfxS3;
            } else if (name == "s5.wav") {
                player = sfxS5;
            } else if (name == "s4.mp3") {
                player = musicS4;
            }

            if (player == null) {
                // Up to three tries. An OutOfMemoryError while opening the stream or creating the
                // player clears half the cache, then all of it. A missing resource or a failing
                // createPlayer leaves player null, so the loop retries those too.
                for (byte attempt = 0; player == null && attempt <= 2; attempt++) {
                    try {

                        InputStream stream = null;
                        if ((stream = new Object().
                                getClass().
                                getResourceAsStream(new StringBuffer().append("/").
                                append(name).toString())) != null) {
                            try {
                                if (name == "s1.wav") {
                                    player = sfxS1 = Manager.createPlayer(stream, "audio/x-wav");
                                } else if (name == "s2.wav") {
                                    player = sfxS2 = Manager.createPlayer(stream, "audio/x-wav");
                                } else if (name == "s3.wav") {
                                    player = sfxS3 = Manager.createPlayer(stream, "audio/x-wav");
                                } else if (name == "s5.wav") {
                                    player = sfxS5 = Manager.createPlayer(stream, "audio/x-wav");
                                } else if (name == "s4.mp3") {
                                    player = musicS4 = Manager.createPlayer(stream, "audio/mpeg");
                                }
                            } catch (Exception ex) {
                                player = null;
                            }
                        }
                    } catch (OutOfMemoryError oomEx) {
                        if (attempt < 1) {
                            clearCache(partialClearLevel);
                        } else {
                            clearCache((byte) 0);
                        }
                        player = null;
                    }
                }
            }

            if (player != null) {
                player.start();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Applies the visual side of one list of turn events. A first pass redraws touched cells into
     * mapBuffer and sorts events into focus, message and encounter groups. A second pass animates
     * the queued encounter moves. Then either a new map is loaded, when the focus event brings the
     * active unit onto another map, or the view scrolls or redraws. silent decides whether kind 5
     * events are animated; kinds outside 0 to 20 throw a RuntimeException.
     */
    public static final void runTurn(EffectList effects, boolean silent) throws Exception {
        int scrollDx = 0;
        int scrollDy = 0;
        // needInputCheck becomes the updateVisibility flag of the final redraw, so fog is
        // recomputed only after a kind 1 or kind 2 event; useBulkRedraw decides whether that final
        // full redraw happens at all.
        boolean needInputCheck = false;
        boolean useBulkRedraw = false;
        SlotMap focusEvent = null;
        ObjectList showMsgEvents = new ObjectList();
        ObjectList encounterEvents = new ObjectList();

        for (short index = 0; index < effects.size; index++) {
            SlotMap event = (SlotMap) effects.get(index);
            switch (event.kind) {
                // These kinds need no drawing here.
                case 0:
                case 8:
                case 9:
                case 11:
                case 12:
                case 13:
                case 14:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    break;
                case 1:
                    // Only the last kind 1 event in the list is kept; it is acted on after the
                    // animations.
                    focusEvent = event;
                    needInputCheck = true;
                    useBulkRedraw = true;
                    break;
                case 2:

                    ItemContainer container = (ItemContainer) event.getObject((byte) 9);

                    // Every cell findTilesOfType reports for this container is redrawn into the
                    // buffer.
                    ObjectList changedCells = currentMap.findTilesOfType(container);
                    for (short s = 0; s < changedCells.size; s++) {
                        short[] coords = (short[]) changedCells.get(s);
                        redrawCell(coords[0], coords[1]);
                    }

                    needInputCheck = true;
                    useBulkRedraw = true;
                    break;
                case 3:
                case 4:
                    // Kinds 3 and 4 redraw the cell at fields 11 and 12 only when field 9 holds no
                    // object; useBulkRedraw records whether any redrawn cell lay inside the
                    // buffer.
                    if (event.getObject((byte) 9) == null) {
                        useBulkRedraw |= redrawCell(event.getShort((byte) 11), event.getShort((byte) 12));
                    }
                    break;
                case 5:

                    // Kind 5 events are queued for animation only when silent is true. The
                    // recursive call after a map load passes false, so the replayed ones are
                    // applied to the map but not animated.
                    if (silent) {
                        encounterEvents.add(event);
                    }
                    break;
                case 6:

                    useBulkRedraw |= redrawCell(event.getShort((byte) 11), event.getShort((byte) 12));
                    break;
                case 7:
                    showMsgEvents.add(event);
                    useBulkRedraw = true;
                    break;
                case 10:

                    // The pose code derived from field 0 goes into the active unit's boundsW, the
                    // same field the walk and push animations set each frame before a sprite is
                    // drawn.
                    UnitData actor = SaveManager.getActiveUnit();
                    byte facing = ImageKey.keyCodeFor(0, event.getShort((byte) 0));
                    actor.boundsW = facing;
                    useBulkRedraw = true;
                    break;
                case 15:

                    Pawn mover = (Pawn) DataLoader.quinaryTable.get(event.getShort((byte) 2));
                    // A pawn whose pathState is 1 keeps its pose, and its cell is not redrawn.
                    if (mover.pathState != 1) {
                        facing = ImageKey.keyCodeFor(0, event.getShort((byte) 0));
                        mover.boundsW = facing;

                        byte[] target = currentMap.findEntityPosition(mover);

                        useBulkRedraw |= redrawCell(target[0], target[1]);
                    }
                    break;
                default:
                    throw new RuntimeException(new StringBuffer().append("Error ").
                            append(event.kind).toString());
            }

        }

        // skipCamera stays true until a mover that is not on side 1 touches the view. Once cleared
        // it stays cleared for the rest of the list, so later centerOn calls recentre even on
        // targets already inside the view.
        boolean skipCamera = true;
        for (short k = 0; k < encounterEvents.size; k++) {
            boolean proceed = false;
            SlotMap event = (SlotMap) encounterEvents.get(k);
            Pawn mover = (Pawn) DataLoader.quinaryTable.get(event.getShort((byte) 2));
            // A side-1 mover is animated only when some Slot in SaveManager.pool holds it; any
            // other mover only when either end cell lies strictly within half the view size of the
            // focus.
            if (mover.side == 1) {

                ObjectList units = SaveManager.pool;
                for (int l = units.size - 1; l >= 0 && !proceed; l--) {
                    Slot slot = (Slot) units.get(l);
                    if (mover == slot.creature) {
                        proceed = true;
                    }
                }
            } else {
                short fromX = event.getShort((byte) 11);
                short fromY = event.getShort((byte) 12);
                short toX = event.getShort((byte) 3);
                short toY = event.getShort((byte) 4);

                // Example: focusX 10 and tilesWide 6 give 10 - 3 < x < 10 + 3, so columns 8 to 12
                // count as in view.
                if ((fromX > focusX - (tilesWide >> 1) && fromX < focusX + (tilesWide >> 1) && fromY > focusY - (tilesHigh >> 1) && fromY < focusY + (tilesHigh >> 1)) || (toX > focusX - (tilesWide >> 1) && toX < focusX + (tilesWide >> 1) && toY > focusY - (tilesHigh >> 1) && toY < focusY + (tilesHigh >> 1))) {
                    proceed = true;
                    skipCamera = false;
                }
            }

            if (proceed) {
                if (mover.pathState != 1) {

                    short fromX = event.getShort((byte) 11);
                    short fromY = event.getShort((byte) 12);
                    short toX = event.getShort((byte) 3);
                    short toY = event.getShort((byte) 4);

                    // offscreen tests only the fields 11/12 cell. When that cell is out of view,
                    // the mover is shown for 300 ms on the fields 3/4 cell with the view centred
                    // there, and then both cells are restored before the walk animation.
                    boolean offscreen = !(fromX > focusX - (tilesWide >> 1) && fromX < focusX + (tilesWide >> 1) && fromY > focusY - (tilesHigh >> 1) && fromY < focusY + (tilesHigh >> 1));
                    if (offscreen) {
                        Config.sleep(300L);

                        currentMap.setEntityAt((int) fromX, (int) fromY, null);
                        currentMap.setEntityAt(toX, toY, mover);
                        centerOn(toX, toY, skipCamera, 0);

                        Config.sleep(300L);

                        currentMap.setEntityAt(fromX, fromY, mover);
                        currentMap.setEntityAt((int) toX, (int) toY, null);
                    }

                    // The creature is lifted off its cell so the per-frame layer redraws do not
                    // paint it in a fixed spot; it is placed back after the last frame.
                    Pawn creature = (Pawn) currentMap.getEntityAt(fromX, fromY);
                    currentMap.setEntityAt((int) fromX, (int) fromY, null);

                    // dx and dy point from the fields 3/4 cell to the fields 11/12 cell, and each
                    // frame moves the sprite 6 pixels per unit of them.
                    int dx = fromX - toX;
                    int dy = fromY - toY;
                    byte motionX = (byte) (dx * 6);
                    byte motionY = (byte) (dy * 6);

                    byte walkDir = mapTerrain(GameCanvas.directionOf(dx, dy));

                    short offsetX = 0;
                    short offsetY = 0;
                    Graphics g = canvas.getGraphics();
                    // The sprite is drawn at the fields 3/4 cell plus the offset, and the last
                    // frame snaps to exactly one tile. With five walk frames and dx 1 the x
                    // offsets are 6, 12, 18, 24, then 32.
                    for (int step = 0; step < walkFrames[walkDir].length; step++) {
                        long frameStart = System.currentTimeMillis();

                        // Only the 2 by 2 block whose top-left takes the smaller of each
                        // coordinate is repainted, which covers both cells when they are adjacent.
                        // Layer 0 goes first, then the cursor, the moving sprite, and layer 1 with
                        // entities on top.
                        drawLayer(Math.min(toX, fromX), Math.min(toY, fromY), 2, 2, (byte) 0, false, false, g, tileToScreenX(Math.min(toX, fromX)), tileToScreenY(Math.min(toY, fromY)));
                        paintCursor(0, 0);

                        if (step == walkFrames[walkDir].length - 1) {
                            offsetX = (short) (dx << 5);
                            offsetY = (short) (dy << 5);
                        } else {
                            offsetX += motionX;
                            offsetY += motionY;
                        }

                        byte frame = walkFrames[walkDir][step];
                        creature.boundsW = frame;

                        g.drawImage(getTileImage(creature.getBounds()),
                            tileToScreenX(toX) + offsetX,
                            tileToScreenY(toY) + offsetY, 20);
                        if (creature.side == 1) {
                            drawHealthBar(creature, tileToScreenX(toX) + offsetX, tileToScreenY(toY) + offsetY, g);
                        }

                        drawLayer(Math.min(toX, fromX), Math.min(toY, fromY), 2, 2, (byte) 1, false, true, g, tileToScreenX(Math.min(toX, fromX)), tileToScreenY(Math.min(toY, fromY)));

                        paintHud(g, true);

                        g.setColor(0);
                        // Cells of the 2 by 2 area that are false in visibleGrid are blacked out
                        // again after the redraw. The +1 skips the margin index.
                        short gridX = (short) (Math.min(toX, fromX) - (focusX - halfViewW) + 1);
                        short gridY = (short) (Math.min(toY, fromY) - (focusY - halfViewH) + 1);
                        for (int col = 0; col < 2; col++) {
                            for (int row = 0; row < 2; row++) {

                                if ((gridX + col <= 0) || (gridX + col >= visibleGrid.length) || (gridY + row <= 0) || (gridY + row >= visibleGrid[0].length)) {
                                    continue;
                                }
                                if (visibleGrid[(gridX + col)][(gridY + row)] == true) {
                                    continue;
                                }
                                g.fillRect(tileToScreenX(Math.min(toX, fromX) + col), tileToScreenY(Math.min(toY, fromY) + row), 32, 32);
                            }
                        }

                        // Only the 64 by 64 block is pushed to the screen, and serviceRepaints
                        // waits until it is shown.
                        canvas.repaint(tileToScreenX(Math.min(toX, fromX)),
                            tileToScreenY(Math.min(toY, fromY)),
                            64, 64);
                        canvas.serviceRepaints();

                        long frameEnd = System.currentTimeMillis();
                        // Frames aim at 40 ms. If the work left more than 10 ms of that, the rest
                        // is slept, but never after the last frame.
                        long overrun = frameEnd - frameStart - 40L;

                        if ((step < walkFrames[walkDir].length - 1) && (overrun < -10L)) {
                            Config.sleep(-overrun);
                        }
                    }

                    // Puts the creature back on the fields 11/12 cell, where the sprite finished.
                    currentMap.setEntityAt(fromX, fromY, creature);
                }
                // An animated event has already painted its cells, so the final full redraw is
                // skipped unless the focus branch below asks for it again.
                useBulkRedraw = false;
            }
        }

        if (focusEvent != null) {
            // The active unit's spriteRow/spriteCol identify the map it is on. A difference from
            // lastFocusX/Y means it has entered another map, which is loaded here, and the call
            // ends inside this branch.
            if ((lastFocusX != SaveManager.getActiveUnit().spriteRow) || (lastFocusY != SaveManager.getActiveUnit().spriteCol)) {

                // Half of the image cache is dropped before the new map's tiles are loaded.
                clearCache(partialClearLevel);

                for (short k = 0; k < showMsgEvents.size; k++) {
                    SlotMap event = (SlotMap) showMsgEvents.get(k);

                    showMessage(Config.getNameById(event.getShort((byte) 7)),
                        Config.getNameById(event.getShort((byte) 8)));
                    // A 200 ms pause follows each message only when there are several.
                    if (showMsgEvents.size > 1) {
                        Config.sleep(200L);
                    }
                }

                // Events remembered for the map being left are looked up in entityCache under
                // "lastFocusX.lastFocusY", for example "3.7".
                StringBuffer buf = new StringBuffer();
                buf.append(lastFocusX).append(".").append(lastFocusY);
                EffectList mem = (EffectList) entityCache.get(buf.toString());
                ObjectList toRemove = new ObjectList();

                // Move-like events (kinds 5, 6, 11, 15 and 16) of creatures whose pathState is not
                // 1 are dropped from that memory. They are gathered first and removed afterwards,
                // so removal does not shift the indices still being scanned.
                for (int i = 0; (mem != null) && (i < mem.size); i++) {
                    SlotMap event = (SlotMap) mem.get(i);
                    if ((event.kind == 5) || (event.kind == 11) || (event.kind == 16) || (event.kind == 6) || (event.kind == 15)) {
                        Creature mover = (Creature) DataLoader.quinaryTable.get(event.getShort((byte) 2));
                        if (mover.pathState != 1) {
                            toRemove.add(event);
                        }
                    }
                }
                for (int i = 0; i < toRemove.size; i++) {
                    mem.remove(toRemove.get(i));
                }

                // Every entity listed by getEntityEvents(-1, -1) has its slot cleared, its effects
                // emptied and its hp reset to baseMaxHp before the map is replaced.
                ObjectList mapSlots = currentMap.getEntityEvents(-1, -1);
                for (int i = 0; i < mapSlots.size; i++) {
                    Slot slot = (Slot) mapSlots.get(i);
                    Pawn unit = (Pawn) slot.creature;
                    unit.slot = null;

                    unit.effects.clear();
                    unit.setHp(unit.baseMaxHp);
                }

                // updateHpBar's return value is the key given to DataLoader.loadDatabase and then
                // looked up in entityCache.
                String pendingDb = SaveManager.getActiveUnit().updateHpBar();
                currentMap = null;

                currentMap = DataLoader.loadDatabase(pendingDb);

                lastFocusX = (short) SaveManager.getActiveUnit().spriteRow;
                lastFocusY = (short) SaveManager.getActiveUnit().spriteCol;
                focusX = (short) SaveManager.getActiveUnit().posX;
                focusY = (short) SaveManager.getActiveUnit().posY;
                // The new map starts from a fully rebuilt buffer around the new focus.
                resetBuffer();

                // If events are remembered under the new map's key, they are replayed. A kind 13
                // event whose creature has no kind 5 event gets a synthesized kind 5 move from the
                // kind 13 position (fields 11/12) to where the creature now stands, with field 0
                // set to -1 and field 13 set to its frame.
                if (entityCache.get(pendingDb) != null) {
                    EffectList newMem = (EffectList) entityCache.get(pendingDb);
                    ObjectList seenCreatures = new ObjectList();
                    // Both scans walk backwards and burnEffects is also appended backwards, so the
                    // synthesized events land in the same order as their kind 13 sources.
                    for (int i = newMem.size - 1; i >= 0; i--) {
                        SlotMap event = (SlotMap) newMem.get(i);
                        if (event.kind == 5) {
                            seenCreatures.add(DataLoader.quinaryTable.get(event.getShort((byte) 2)));
                        }
                    }
                    EffectList burnEffects = new EffectList();
                    for (int i = newMem.size - 1; i >= 0; i--) {
                        SlotMap event = (SlotMap) newMem.get(i);
                        if (event.kind == 13) {
                            Pawn creature = (Pawn) DataLoader.quinaryTable.get(event.getShort((byte) 2));
                            if (seenCreatures.indexOf(creature) == -1) {
                                short spawnX = event.getShort((byte) 11);
                                short spawnY = event.getShort((byte) 12);
                                byte[] entEvt = currentMap.findEntityPosition(creature);
                                burnEffects.add(new SlotMap((byte) 5,
                                    new byte[]{2, (byte) 11, (byte) 12, (byte) 3, (byte) 4, (byte) 0, (byte) 13},
                                    new Object[]{new Short(event.getShort((byte) 2)), new Short(spawnX), new Short(spawnY), new Short((short) entEvt[0]),
                                        new Short((short) entEvt[1]), new Short((short) -1), new Short((short) creature.frame)}));
                            }
                        }
                    }
                    for (int i = burnEffects.size - 1; i >= 0; i--) {
                        newMem.add(burnEffects.get(i));
                    }

                    // The replayed events update the map first, then runTurn draws them with
                    // silent false.
                    GameMap.applyEvents(newMem, currentMap, true);
                    runTurn(newMem, false);
                }

                // The focus event is applied alone, after the replay, so it acts on the freshly
                // loaded map.
                EffectList triggerEvents = new EffectList();
                triggerEvents.add(focusEvent);
                GameMap.applyEvents(triggerEvents, currentMap, false);

                redraw(true, true);

                // The hint made of strings 243 and 244 shows once, on a map with mapFlags 1 while
                // the party's max speed is 1; Config.hintShown is set before it is shown.
                if ((!Config.hintShown)
                    && (currentMap.mapFlags == 1) && (SaveManager.getMaxSpeed() == 1)) {
                    Config.hintShown = true;
                    redraw(false, false);
                    HelpPanel.show(canvas, new StringRows("", new String[][]{
                        {
                            Config.loadString(243),
                            Config.loadString(244)
                        }
                    }), -1, -1);
                    redraw(false, true);
                }
                // Returning here skips the scroll code below; the full redraw above already shows
                // the new map.
                return;
            }
            // Same map: the view follows the active unit. scrollDx/scrollDy are the buffer's last
            // focus minus the unit's position, so one step right gives -1.
            updateMoveState();

            scrollDx = lastScrollX - SaveManager.getActiveUnit().posX;
            scrollDy = lastScrollY - SaveManager.getActiveUnit().posY;
            useBulkRedraw = true;

            focusX = (short) SaveManager.getActiveUnit().posX;
            focusY = (short) SaveManager.getActiveUnit().posY;
        }

        // A step of exactly one tile on either or both axes is animated by scrollFocus; no
        // movement, or a jump of two or more tiles, only redraws.
        if (((scrollDx == 0) && (scrollDy == 0)) || (Math.abs(scrollDx) > 1) || (Math.abs(scrollDy) > 1)) {
            for (short k = 0; k < showMsgEvents.size; k++) {
                SlotMap event = (SlotMap) showMsgEvents.get(k);
                showMessage(Config.getNameById(event.getShort((byte) 7)), Config.getNameById(event.getShort((byte) 8)));
                // The view is redrawn after every message but the last, so each panel is shown on
                // a fresh frame.
                if (k != showMsgEvents.size - 1) {
                    redraw(false, true);
                }

                if (showMsgEvents.size > 1) {
                    Config.sleep(200L);
                }
            }
            if (useBulkRedraw) {
                redraw(needInputCheck, true);
            }
        } else {
            // When the unit starts from a trigger cell, moveState 0 is forced during the scroll so
            // the cursor is drawn beneath layer 1; the saved value is restored afterwards.
            byte saved = moveState;
            if (currentMap.isTriggerAt(lastScrollX, lastScrollY)) {
                moveState = 0;
            }
            scrollFocus(scrollDx, scrollDy, true);
            moveState = saved;
            for (short k = 0; k < showMsgEvents.size; k++) {
                SlotMap event = (SlotMap) showMsgEvents.get(k);
                showMessage(Config.getNameById(event.getShort((byte) 7)), Config.getNameById(event.getShort((byte) 8)));
                if (showMsgEvents.size > 1) {
                    Config.sleep(200L);
                }
            }
        }
    }

    /**
     * The shift binds after the subtraction, giving (worldX - focusX + halfViewW) * 32. Example:
     * focusX 10 and halfViewW 2 put world column 8 at x 0 and the focus column at x 64.
     */
    public static final int tileToScreenX(int worldX) {
        return worldX - (focusX - halfViewW) << 5;
    }

    public static final int tileToScreenY(int worldY) {
        return worldY - (focusY - halfViewH) << 5;
    }

    /**
     * Redraws one world cell into mapBuffer, layer 0 and then layer 1 without entities, when it
     * lies inside the buffer's tile window, and returns whether it did.
     */
    public static final boolean redrawCell(int worldX, int worldY) {
        int viewOffsetX;
        int viewOffsetY;
        // Both branches give an origin of lastScrollX - halfViewW - 1, the margin column of the
        // layout the buffer was last filled for, which differs from the current focus while a
        // scroll is still pending.
        if ((lastScrollX == focusX) && (lastScrollY == focusY)) {
            viewOffsetX = focusX - halfViewW - 1;
            viewOffsetY = focusY - halfViewH - 1;
        } else {
            viewOffsetX = focusX - halfViewW - 1 + (lastScrollX - focusX);
            viewOffsetY = focusY - halfViewH - 1 + (lastScrollY - focusY);
        }
        if ((worldX >= viewOffsetX) && (worldX <= viewOffsetX + bufferTilesW - 1) && (worldY >= viewOffsetY) && (worldY <= viewOffsetY + bufferTilesH - 1)) {
            // The cell's ring-buffer position is its tile offset from the first view column, plus
            // scrollOffX, wrapped; adding the buffer width first keeps the margin column from
            // going negative. Example: width 256 and scrollOffX 32 put the origin column at (-32 +
            // 32 + 256) % 256 = 0 and origin + 7 at 224.
            int bufferX = ((worldX - viewOffsetX - 1 << 5) + scrollOffX + mapBuffer.getWidth()) % mapBuffer.getWidth();
            int bufferY = ((worldY - viewOffsetY - 1 << 5) + scrollOffY + mapBuffer.getHeight()) % mapBuffer.getHeight();
            drawLayer(worldX, worldY, 1, 1, (byte) 0, false, false, mapBuffer.getGraphics(), bufferX, bufferY);
            drawLayer(worldX, worldY, 1, 1, (byte) 1, false, false, mapBuffer.getGraphics(), bufferX, bufferY);
            return true;
        }
        return false;
    }

    /**
     * level selects tile layer 0 or 1. clearFirst clears the area to black first. With
     * withEntities and layer 1, entities are drawn too: those on trigger cells below the tiles,
     * all others above them.
     */
    private static final void drawLayer(int startX, int startY, int numCols, int numRows, byte level, boolean clearFirst, boolean withEntities, Graphics g, int destX, int destY) {

        if (level == -1) {
            throw new RuntimeException("Cannot draw with drawLevel -1 any more!");
        }

        if (currentMap == null) {
            return;
        }

        if (clearFirst) {
            g.setColor(0);
            g.fillRect(destX, destY, numCols << 5, numRows << 5);
        }

        if ((withEntities) && (level == 1)) {
            drawObjects(startX, startY, numCols, numRows, (byte) 0, g, destX, destY);
        }

        ObjectList list = new ObjectList(4, 1);
        for (int worldX = startX; worldX < startX + numCols; worldX++) {
            for (int worldY = startY; worldY < startY + numRows; worldY++) {
                if (currentMap.isInBounds(worldX, worldY)) {

                    currentMap.collectTilesAt(worldX, worldY, list);
                    short listSize = list.size;
                    for (int bucket = 0; bucket < listSize; bucket++) {
                        Cell tile = (Cell) list.get(bucket);
                        byte layerId = tile.board.typeId;
                        // Only tiles whose shiftBits for their own layer id equal level are drawn
                        // on this pass.
                        if (tile.shiftBits(layerId) != level) {
                            continue;
                        }
                        ItemContainer group = tile.board;

                        // Each layer id owns four shorts in group.shorts, starting at layerId * 4.
                        // Entries +1 and +2 are the sheet coordinates, and +3 packs the subtype in
                        // its high byte and the frame in its low byte. Example: 0x0203 gives
                        // subType 2 and frame 3.
                        byte subType = (byte) (group.shorts[(layerId << 2) + 3] >> 8);

                        byte frameIndex = (byte) group.shorts[(layerId << 2) + 3];

                        ImageKey key = new ImageKey(group.shorts[(layerId << 2) + 1], group.shorts[(layerId << 2) + 2], subType, frameIndex);
                        Image curTile = getTileImage(key);

                        // A tile at (0,0) of its group is drawn as one image, clipped to 32 by 32
                        // and centred in the cell. Example: a 20-pixel-wide image starts 6 pixels
                        // in.
                        if (tile.getX() == 0 && tile.getY() == 0) {
                            int drawW = Math.min(32, curTile.getWidth());
                            int drawH = Math.min(32, curTile.getHeight());
                            g.drawRegion(curTile,
                                0, 0,
                                drawW, drawH,
                                0, destX + (worldX - startX << 5) + (32 - drawW >> 1),
                                destY + (worldY - startY << 5) + (32 - drawH >> 1), 20);
                        } else {
                            // Other tiles show one 32-pixel piece of a larger image, chosen by the
                            // tile's position modulo the piece counts. Example: a 64 by 96 image
                            // has 2 by 3 pieces, so getX 3 reads from x 32; a partial last piece
                            // is clipped to what remains.
                            int cols = (int) Math.ceil(curTile.getWidth() / 32.0D);
                            int rows = (int) Math.ceil(curTile.getHeight() / 32.0D);
                            int srcX = tile.getX() % cols << 5;
                            int srcY = tile.getY() % rows << 5;
                            g.drawRegion(curTile,
                                srcX, srcY,
                                Math.min(32, curTile.getWidth() - srcX), Math.min(32, curTile.getHeight() - srcY),
                                0, destX + (worldX - startX << 5),
                                destY + (worldY - startY << 5), 20);
                        }
                    }
                    // Items are drawn only on the layer-0 pass, on top of the ground tiles of
                    // their cell.
                    if (level == 0) {
                        ObjectList curItems = currentMap.getItemsAt(worldX, worldY);
                        for (short i = 0; i < curItems.size; i++) {
                            Species def = (Species) curItems.get(i);
                            Image img = getTileImage(def.createBox());
                            int cellX = destX + (worldX - startX << 5);
                            int cellY = destY + (worldY - startY << 5);

                            // free area of the cell (x, y, width, height), narrowed by the cell's tile layers
                            byte[] area;
                            if (worldX >= 0 && worldY >= 0 && worldX < currentMap.width && worldY < currentMap.height) {
                                // Layers 0 and 1 can only pull the area's x and y into negatives,
                                // where the lowest value wins; layers 2 and 3 take the highest
                                // value. Each layer may narrow the width and height below 32.
                                byte categoryX = 0;
                                byte categoryY = 0;
                                byte categoryW = 32;
                                byte categoryH = 32;
                                Cell layer = currentMap.layer0[worldX][worldY];
                                if (layer != null) {
                                    if (layer.colorA < 0) {
                                        categoryX = layer.colorA;
                                    }
                                    if (layer.colorB < 0) {
                                        categoryY = layer.colorB;
                                    }
                                    if (layer.widthCells < 32) {
                                        categoryW = layer.widthCells;
                                    }
                                    if (layer.heightCells < 32) {
                                        categoryH = layer.heightCells;
                                    }
                                }
                                layer = currentMap.layer1[worldX][worldY];
                                if (layer != null) {
                                    if (layer.colorA < categoryX) {
                                        categoryX = layer.colorA;
                                    }
                                    if (layer.colorB < categoryY) {
                                        categoryY = layer.colorB;
                                    }
                                    if (layer.widthCells < categoryW) {
                                        categoryW = layer.widthCells;
                                    }
                                    if (layer.heightCells < categoryH) {
                                        categoryH = layer.heightCells;
                                    }
                                }
                                layer = currentMap.layer2[worldX][worldY];
                                if (layer != null) {
                                    if (layer.colorA > categoryX) {
                                        categoryX = layer.colorA;
                                    }
                                    if (layer.colorB > categoryY) {
                                        categoryY = layer.colorB;
                                    }
                                    if (layer.widthCells < categoryW) {
                                        categoryW = layer.widthCells;
                                    }
                                    if (layer.heightCells < categoryH) {
                                        categoryH = layer.heightCells;
                                    }
                                }
                                layer = currentMap.layer3[worldX][worldY];
                                if (layer != null) {
                                    if (layer.colorA > categoryX) {
                                        categoryX = layer.colorA;
                                    }
                                    if (layer.colorB > categoryY) {
                                        categoryY = layer.colorB;
                                    }
                                    if (layer.widthCells < categoryW) {
                                        categoryW = layer.widthCells;
                                    }
                                    if (layer.heightCells < categoryH) {
                                        categoryH = layer.heightCells;
                                    }
                                }
                                area = new byte[]{categoryX, categoryY, categoryW, categoryH};
                            } else {
                                area = new byte[]{0, 0, 0, 0};
                            }
                            int offsetX;
                            int offsetY;
                            // The low two bits of item index plus cell coordinates pick one of
                            // four ±4/±3 nudges, so several items in one cell, and items in
                            // neighbouring cells, are spread to different corners.
                            switch ((i + worldX + worldY) & 0x3) {
                                case 0:
                                    offsetX = -4;
                                    offsetY = -3;
                                    break;
                                case 1:
                                    offsetX = 4;
                                    offsetY = 3;
                                    break;
                                case 2:
                                    offsetX = 4;
                                    offsetY = -3;
                                    break;
                                case 3:
                                    offsetX = -4;
                                    offsetY = 3;
                                    break;
                                default:
                                    offsetX = 4;
                                    offsetY = 3;
                            }
                            int drawX;
                            // An image wider than the free area is aligned to the area's right
                            // edge; otherwise it is centred in the area and nudged. Example: area
                            // 0, 0, 32, 32, a 16 by 16 image and nudge (-4, -3) give x 4 and y 5.
                            if (area[2] < img.getWidth()) {
                                drawX = area[0] + area[2] - img.getWidth();
                            } else {
                                drawX = offsetX + (area[0] + (area[2] - img.getWidth() >> 1));
                            }
                            int drawY;
                            if (area[3] < img.getHeight()) {
                                drawY = area[1] + area[3] - img.getHeight();
                            } else {
                                drawY = offsetY + (area[1] + (area[3] - img.getHeight() >> 1));
                            }
                            g.drawImage(img, cellX + drawX, cellY + drawY, 20);
                        }
                    }
                }
            }
        }

        if ((withEntities) && (level == 1)) {
            drawObjects(startX, startY, numCols, numRows, (byte) 1, g, destX, destY);
        }
    }

    /**
     * Refills the whole ring buffer with layer 0 around the current focus, margins included,
     * clearing it first. lastScrollX/Y then equal the focus, which redrawCell and scrollFocus read
     * as the buffer matching the focus.
     */
    public static final void resetBuffer() {
        scrollOffY = MapRenderer.scrollOffX = 32;

        drawLayer(focusX - halfViewW - 1, focusY - halfViewH - 1, tilesWide + 2, tilesHigh + 2, (byte) 0, true, false, mapBuffer.getGraphics(), 0, 0);

        lastScrollX = focusX;
        lastScrollY = focusY;
    }

    public static final void redraw(boolean updateVisibility, boolean flush) throws IOException {
        redrawRegion(0, 0, canvas.getWidth(), canvas.getHeight(), updateVisibility, flush);
    }

    /**
     * updateVisibility recomputes visibility first. flush also flushes to the screen and
     * draws the bottom buttons.
     */
    private static void redrawRegion(int x, int y, int width, int height, boolean updateVisibility, boolean flush) throws IOException {
        if (updateVisibility) {
            computeVisibility();
        }
        // Passed no scroll offset and unitFollows true, so the cursor is drawn at its own tile.
        paintViewport(x, y, width, height, (short) 0, (short) 0, true, flush);
        // flush repaints the whole canvas even when only a small region was redrawn, and
        // serviceRepaints blocks until that is on screen.
        if (flush) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * Composes one frame on the canvas inside the given clip: ground from mapBuffer, the cursor
     * and layer 1 with entities, fog, the mode marker at the focus tile, a phase banner and the
     * HUD. scrolledX/Y are the pixels moved so far during scrollFocus, and unitFollows keeps the
     * cursor on its tile instead of shifting it with the scroll. Does nothing while no map is
     * loaded.
     */
    private static final void paintViewport(int clipX, int clipY, int clipW, int clipH, short scrolledX, short scrolledY, boolean unitFollows, boolean showButtons) throws IOException {

        if (currentMap == null) {
            return;
        }

        Graphics graphics = canvas.getGraphics();
        graphics.setClip(clipX, clipY, clipW, clipH);
        int contentW = tilesWide << 5;
        int contentH = tilesHigh << 5;

        int bufW = mapBuffer.getWidth();
        int bufH = mapBuffer.getHeight();

        // The visible window starts at scrollOffX/scrollOffY and may wrap past the buffer's right
        // and bottom edges, so up to four pieces are copied. Example: buffer width 256, view width
        // 192 and scrollOffX 96: the main copy takes 160 pixels from x 96, and the wrapped piece
        // takes the other 32 from x 0 and places them at canvas x 160.
        if ((scrollOffX + contentW > bufW) && (scrollOffY + contentH > bufH)) {
            // The corner that wraps in both directions, from the buffer's top-left, placed at the
            // canvas's lower right.
            int i = 0;
            int j = 0;
            int k = (scrollOffX + contentW) % bufW;
            int regionH = (scrollOffY + contentH) % bufH;
            int destX = bufW - scrollOffX;
            int destY = bufH - scrollOffY;
            canvas.getGraphics().drawRegion(mapBuffer, i, j, k, regionH, 0, destX, destY, 20);
        }

        // Wrapped only vertically: the buffer's top rows fill the lower part of the canvas.
        if (scrollOffY + contentH > bufH) {
            int i = scrollOffX;
            int j = 0;
            int k = bufW - scrollOffX;
            int regionH = (scrollOffY + contentH) % bufH;
            int destX = 0;
            int destY = bufH - scrollOffY;
            canvas.getGraphics().drawRegion(mapBuffer, i, j, k, regionH, 0, destX, destY, 20);
        }
        // The unwrapped piece, clipped to what fits before the buffer's right and bottom edges.
        int i = scrollOffX;
        int j = scrollOffY;
        int k = Math.min(bufW - scrollOffX, contentW);
        int regionH = Math.min(bufH - scrollOffY, contentH);
        int destX = 0;
        canvas.getGraphics().drawRegion(mapBuffer, i, j, k, regionH, 0, destX, 0, 20);
        // Wrapped only horizontally.
        if (scrollOffX + contentW > bufW) {
            i = 0;
            j = scrollOffY;
            k = (scrollOffX + contentW) % bufW;
            regionH = bufH - scrollOffY;
            destX = bufW - scrollOffX;
            canvas.getGraphics().drawRegion(mapBuffer, i, j, k, regionH, 0, destX, 0, 20);
        }

        // During scrollFocus, focusX/Y already hold the new focus. jumpOffX/Y cancel that one-tile
        // jump and scrolledX/Y add the pixels scrolled so far. Example: one tile to the right, after
        // the first frame scrolledX is 6 and jumpOffX is -32, so layer 1 is drawn at x -6 instead of
        // -32.
        int jumpOffX = scrolledX < 0 ? 32 : scrolledX > 0 ? -32 : 0;
        int jumpOffY = scrolledY < 0 ? 32 : scrolledY > 0 ? -32 : 0;
        // moveState 0 paints the cursor before layer 1, so layer-1 tiles and all entities are
        // drawn over it; moveState 1 paints it after them.
        if (moveState == 0) {
            if (unitFollows) {
                paintCursor(0, 0);
            } else {
                paintCursor(-jumpOffX - scrolledX, -jumpOffY - scrolledY);
            }
        }

        // The margin column and row start at -32, moved by the scroll correction so that layer 1
        // lines up with the ground copied from the buffer.
        drawLayer(focusX - halfViewW - 1, focusY - halfViewH - 1, tilesWide + 2, tilesHigh + 2, (byte) 1, false, true, graphics, -32 - (jumpOffX + scrolledX), -32 - (jumpOffY + scrolledY));

        if (moveState == 1) {
            if (unitFollows) {
                paintCursor(0, 0);
            } else {
                paintCursor(-jumpOffX - scrolledX, -jumpOffY - scrolledY);
            }
        }

        graphics.setColor(0);

        // With mapFlags 1 and a max speed of 1, the fog is four black rectangles around a 64 by 64
        // window centred on the focus tile, from halfViewW * 32 - 16 to halfViewW * 32 + 48
        // across, and visibleGrid is not used.
        if ((currentMap.mapFlags == 1) && (SaveManager.getMaxSpeed() == 1)) {
            graphics.fillRect(-32, -32, tilesWide + 1 << 5, (halfViewH << 5) + 16);
            graphics.fillRect(-32, (halfViewH + 1 << 5) + 16, tilesWide + 2 << 5, tilesHigh >> 1 << 5);
            graphics.fillRect(-32, (halfViewH << 5) - 16, (halfViewW << 5) + 16, 64);
            graphics.fillRect((halfViewW + 1 << 5) + 16, (halfViewH << 5) - 16, halfViewW << 5, 64);
        } else {
            // Each grid column is scanned top to bottom. Consecutive hidden cells form one run,
            // filled with a single black rectangle when a visible cell ends it or the column ends.
            // Example: hidden, hidden, visible, hidden gives a 64-pixel rectangle at the first
            // cell and a 32-pixel one at the last.
            int curX = -1;
            int curH = 0;
            boolean shouldDraw = false;

            for (byte tileX = 0; tileX < visibleGrid.length; tileX++) {
                for (byte tileY = 0; tileY < visibleGrid[tileX].length; tileY++) {
                    if (!visibleGrid[tileX][tileY]) {
                        curH++;
                        if (curX == -1) {
                            curX = tileY;
                        }
                    } else if ((curX != -1) && (curH > 0)) {
                        shouldDraw = true;
                    }
                    if ((tileY != visibleGrid[tileX].length - 1) && (!shouldDraw)) {
                        continue;
                    }
                    // Grid indices are one higher than screen tiles because of the margin, hence
                    // the -1; the scroll correction moves the fog together with the ground.
                    graphics.fillRect((tileX - 1 << 5) - (jumpOffX + scrolledX),
                        (curX - 1 << 5) - (jumpOffY + scrolledY),
                        32, curH << 5);
                    curX = -1;
                    curH = 0;
                    shouldDraw = false;
                    graphics.setColor(0);
                }
            }
        }

        Image overlayImage = null;
        Graphics g = canvas.getGraphics();

        int playerX = SaveManager.getActiveUnit().posX;
        int playerY = SaveManager.getActiveUnit().posY;
        // Config.currentMode picks the marker drawn over the focus tile; modes 6 and 7 also label
        // the aim, and mode 8 draws a spell bar.
        switch (Config.currentMode) {
            case 3:
                overlayImage = markerImage;
                break;
            case 4:
                overlayImage = getTileImage(Config.MELEE_MARKER_IMAGE);
                break;
            case 1:
                overlayImage = fallbackIcon;
                break;
            case 5:
                overlayImage = getTileImage(Config.selectedItem.createBox());
                break;
            case 6:
                overlayImage = getTileImage(Config.AIM_ICON_IMAGE);
                Species spell = SaveManager.getActiveUnit().getSlot((byte) 4);
                int distSq = Pawn.distance(playerX, playerY, focusX, focusY);
                String distText;
                // The range text is empty without a target, is the spell's threshold for this
                // distance when that is not 127 and the line is clear, and is "--" otherwise.
                if (Config.targetIndex == -1) {
                    distText = "";
                } else if ((spell.getThreshold(distSq) != 127) && (Pawn.hasLineOfSight(playerX, playerY, focusX, focusY))) {
                    distText = new StringBuffer().
                        append("").
                        append(spell.getThreshold(distSq)).toString();
                } else {
                    distText = "--";
                }
                TextRenderer.drawText(distText, false, true, (byte) 1, g, (halfViewW << 5) - TextRenderer.width(distText, false, true), (halfViewH << 5) + overlayImage.getHeight());

                Creature onCell;
                // The name of any entity other than the active unit under the focus is drawn
                // centred just above the focus tile.
                if ((onCell = currentMap.getEntityAt(focusX, focusY)) != null
                    && onCell != SaveManager.getActiveUnit()) {
                    distText = onCell.getName();
                    TextRenderer.drawText(distText, false, true, (byte) 1, g, (halfViewW << 5) - (TextRenderer.width(distText, false, true) >> 1), (halfViewH << 5) - TextRenderer.lineHeight(false, true) - 7);
                }

                break;
            case 7:

                overlayImage = getTileImage(Config.AIM_ICON_IMAGE);
                String text = "--";
                int x = halfViewW << 5;
                int y = (halfViewH << 5) + overlayImage.getHeight();
                // Mode 7 prints "--" only when there is no line of sight and never shows a number.
                if (!Pawn.hasLineOfSight(playerX, playerY, focusX, focusY)) {
                    TextRenderer.drawText(text, false, true, (byte) 1, g, x, y);
                }
                if ((onCell = currentMap.getEntityAt(focusX, focusY)) != null
                    && onCell != SaveManager.getActiveUnit()) {
                    text = onCell.getName();
                    TextRenderer.drawText(text, false, true, (byte) 1, g, (halfViewW << 5) - (TextRenderer.width(text, false, true) >> 1), (halfViewH << 5) - TextRenderer.lineHeight(false, true) - 7);
                }

                break;
            case 2:
            default:

                break;
            case 8:
                // Mode 8 lists the spell codes in the selected unit's extraBytes, 14 pixels apart
                // from the focus tile's x; a spell is drawn disabled when the unit's mp is below
                // the first table entry for its code.
                UnitData eventMenu = (UnitData) Config.selectedTarget.creature;
                byte[] entries = eventMenu.extraBytes;

                int curX = halfViewW << 5;
                int curY = (halfViewH << 5) - 11 - 3;
                byte eventMenuCount = eventMenu.extraCount;
                for (int entryIndex = 0; entryIndex < eventMenuCount; entryIndex++) {
                    byte spellCode = entries[entryIndex];
                    boolean disabled = false;
                    if (eventMenu.mp < Glyph.getTableEntry(spellCode, (byte) 0)) {
                        disabled = true;
                    }
                    Glyph.drawIcon(g, spellCode, curX, curY, disabled);
                    // The selected entry gets a two-rectangle frame of 12 and 14 pixels, with its
                    // name drawn above it.
                    if (entryIndex == selectedSpellIndex) {
                        g.setColor(16777215);
                        g.drawRect(curX - 1, curY - 1, 12, 12);
                        g.setColor(0);
                        g.drawRect(curX - 2, curY - 2, 14, 14);
                        int spellX = -2;
                        int spellW;
                        if (curX + (spellW = TextRenderer.width(Glyph.loadText(spellCode), false, true)) > canvas.getWidth()) {
                            spellX -= canvas.getWidth() - spellW;
                        }
                        TextRenderer.drawText(Glyph.loadText(spellCode), false, true, (byte) 1, g,
                            curX + spellX, curY - TextRenderer.lineHeight(false, true) - 2);
                    }
                    curX += 14;
                }
                // One more icon, code -1, follows the spells. selectedSpellIndex equal to the
                // spell count selects it, and its label is string 27.
                Glyph.drawIcon(g, (byte) -1, curX, curY, false);
                if (eventMenuCount == selectedSpellIndex) {
                    g.setColor(16777215);
                    g.drawRect(curX - 1, curY - 1, 12, 12);
                    g.setColor(0);
                    g.drawRect(curX - 2, curY - 2, 14, 14);
                    TextRenderer.drawText(Config.loadString(27), false, true, (byte) 1, g, curX - 2, curY - TextRenderer.lineHeight(false, true) - 2);
                }

                break;
        }

        if (overlayImage != null) {
            // cellFrame outlines the focus tile, except in aim modes 6 and 7 when a target is
            // chosen; the marker itself is centred in the cell.
            if (((Config.currentMode != 6) && (Config.currentMode != 7)) || (Config.targetIndex == -1)) {
                g.drawImage(cellFrame, halfViewW << 5, halfViewH << 5, 20);
            }
            g.drawImage(overlayImage, (halfViewW << 5) + ((32 - overlayImage.getWidth()) >> 1), (halfViewH << 5) + ((32 - overlayImage.getHeight()) >> 1), 20);
        }

        overlayImage = null;
        // Phases 1 and 2 each add a banner centred at the top; other phases add none.
        switch (Config.phase) {
            case 1:
                overlayImage = getTileImage(Config.TALL_PANEL_IMAGE);
                break;
            case 2:
                overlayImage = getTileImage(Config.BATTLE_IMAGE);
        }
        if (overlayImage != null) {
            graphics.drawImage(overlayImage, canvas.getWidth() - overlayImage.getWidth() >> 1, 0, 20);
        }
        paintHud(graphics, showButtons);
        // The clip is reset so later drawing on the canvas graphics is not limited to this region.
        graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * showButtons only controls the bottom buttons. The party bar, compass and focus markers are
     * always drawn.
     */
    private static void paintHud(Graphics g, boolean showButtons) throws IOException {

        // The left button follows the mode. The right one is the Menu button (kind 8), except in
        // modes 6 and 7, which put kind 13 there instead. Mode 2 draws strings 18 and 19 instead
        // of a left button, loading them once into titleText/subtitleText.
        if (showButtons) {
            int flag = 1;
            switch (Config.currentMode) {
                case 1:
                case 3:
                case 4:
                case 5:
                case 8:
                    paintButton((byte) 12, (byte) 0);
                    break;
                case 2:

                    if (titleText == null) {
                        titleText = Config.loadString(18);
                    }
                    if (subtitleText == null) {
                        subtitleText = Config.loadString(19);
                    }

                    TextRenderer.drawText(titleText, false, true, (byte) 1, g, labelLeftX, 2);

                    TextRenderer.drawText(subtitleText, false, true, (byte) 1, g, labelRightX, labelY);
                    break;
                case 6:
                case 7:
                    paintButton((byte) 12, (byte) 0);
                    paintButton((byte) 13, (byte) 1);
                    flag = 0;
                    break;
                default:

                    if (Config.groupMode == 1) {
                        paintButton((byte) 2, (byte) 0);
                    } else {
                        paintButton((byte) 0, (byte) 0);
                    }
                    break;
            }
            if (flag != 0) {
                paintButton((byte) 8, (byte) 1);
            }
        }

        // Each party member takes a 20-pixel slot: a 13-pixel portrait, a 2-pixel hp bar 14 pixels
        // further, an mp bar 3 after that, and a spare column; bars grow upward from y 15.
        // Example: the first slot puts its portrait at 1, hp at 15 and mp at 18, and the second
        // portrait starts at 21.
        int partyCount = SaveManager.countUnits();
        g.setColor(6710886);
        g.fillRect(0, 0, partyCount * 20 + 1, 15);

        Image eqImage = getTileImage(Config.HUD_PORTRAITS_IMAGE);
        byte partyW = 1;
        for (byte seenCount = 0; seenCount < partyCount; seenCount++) {
            UnitData unit = SaveManager.getUnit((int) seenCount);

            // The portrait is the 13-pixel column levelIndexOf(sizeCode) of the portrait sheet.
            int iconX = UnitData.levelIndexOf(unit.sizeCode) * 13;
            g.setColor(16777215);
            g.drawRegion(eqImage, iconX, 0, 13, 14, 0, partyW, 1, 20);

            partyW = (byte) (partyW + 14);
            int barH = unit.hpBarWidth;
            g.setColor(unit.hpBarColor);
            g.fillRect(partyW, 14 - barH + 1, 2, barH);

            partyW = (byte) (partyW + 3);
            barH = unit.mpBarWidth;
            if (unit.mpBarWidth > 0) {
                g.setColor(3081983);
                g.fillRect(partyW, 14 - barH + 1, 2, barH);
            }

            partyW = (byte) (partyW + 2);

            // In phase 2 each unit's actionPoints are printed below its slot, starting one pixel
            // left of its portrait.
            if (Config.phase == 2) {
                TextRenderer.drawText(new StringBuffer().
                    append("").
                    append(unit.actionPoints).toString(), false, true, (byte) 1, g, partyW - 13 - 7, 17);
            }

            partyW = (byte) (partyW + 1);
        }
        g.setColor(16711680);
        // Group mode 0 frames the whole bar, any other group mode only the active slot at
        // activeSlot * 20.
        if (Config.groupMode == 0) {
            g.drawRect(0, 0, partyCount * 20 + 1, 15);
        } else {
            g.drawRect(SaveManager.activeSlot * 20, 0, 21, 15);
        }
        // The circle radius is the party's max level in group mode 0 and the active unit's range
        // otherwise, at one pixel per tile, the same values computeVisibility uses as sight range.
        byte radius;
        if (Config.groupMode == 0) {
            radius = SaveManager.getMaxLevel();
        } else {
            UnitData curUnit = SaveManager.getActiveUnit();
            radius = curUnit.range;
        }
        // The compass centre is 32 pixels right of compassX at y 33. Party slots are plotted one pixel
        // per tile relative to the active unit, and the rectangle marks the view.
        int compassX = canvas.getWidth() - 64 + 1;
        int compassMidX = compassX + 32;
        int unitX = SaveManager.getActiveUnit().posX;
        int unitY = SaveManager.getActiveUnit().posY;
        g.setColor(16777215);
        g.drawArc(compassX + 32 - radius, 33 - radius, radius << 1, radius << 1, 0, 360);
        g.drawLine(compassMidX, 33, compassMidX, 33);
        g.drawLine(compassMidX, 11, compassMidX, 48);

        g.drawLine(compassMidX - 15, 33, compassMidX + 15, 33);
        g.drawLine(compassMidX, 11, compassMidX - 2, 15);
        g.drawLine(compassMidX, 11, compassMidX + 2, 15);
        TextRenderer.drawText("N", false, true, (byte) 1, g, compassMidX - 2, 2);
        TextRenderer.drawText("S", false, true, (byte) 1, g, compassMidX - 2, 54);
        TextRenderer.drawText("W", false, true, (byte) 1, g, compassMidX - 28, 28);
        TextRenderer.drawText("E", false, true, (byte) 1, g, compassMidX + 23, 28);

        // Each pooled slot is a 3 by 3 dot placed at its tile offset from the active unit, centred
        // on the compass midpoint.
        ObjectList sorties = SaveManager.pool;
        g.setColor(16711680);
        for (int i = sorties.size - 1; i >= 0; i--) {

            Slot slot = (Slot) sorties.get(i);

            int slotX = slot.posX;
            int slotY = slot.posY;
            g.fillRect(compassX + 32 + (slotX - unitX) - 1, 33 + (slotY - unitY) - 1, 3, 3);
        }

        // The rectangle's corner is one tile up and left of the view's first tile, mirroring the
        // margin, and it measures tilesWide by tilesHigh pixels.
        int focusDx = focusX - unitX - 1;
        int focusDy = focusY - unitY - 1;
        int viewBoxX = compassX + 32 + focusDx - halfViewW;
        int viewBoxY = 33 + focusDy - halfViewH;
        g.setColor(16777215);
        g.drawRect(viewBoxX, viewBoxY, tilesWide, tilesHigh);

        // In group mode 1, outside turn processing, four corner brackets mark the focus tile; they
        // are drawn once in the light colour and again in colour 0 one pixel inward.
        if ((Config.groupMode == 1) && (!Config.processingTurn)) {
            int markX = tileToScreenX(focusX);
            int markY = tileToScreenY(focusY);
            g.setColor(16777215);

            g.drawLine(markX - 2, markY - 5, markX + 4 - 2, markY - 5);
            g.drawLine(markX - 2, markY - 5, markX - 2, markY - 5 + 4);
            g.drawLine(markX - 2, markY + 32, markX - 2 + 4, markY + 32);
            g.drawLine(markX - 2, markY + 32, markX - 2, markY - 4 + 32);
            g.drawLine(markX + 32 - 4, markY - 5, markX + 32 - 4 - 4, markY - 5);
            g.drawLine(markX + 32 - 4, markY - 5, markX + 32 - 4, markY - 5 + 4);
            g.drawLine(markX + 32 - 4, markY + 32, markX + 32 - 4 - 4, markY + 32);
            g.drawLine(markX + 32 - 4, markY + 32, markX + 32 - 4, markY - 4 + 32);

            g.setColor(0);
            g.drawLine(markX - 2 + 1, markY - 5 + 1, markX + 4 - 2 + 1, markY - 5 + 1);
            g.drawLine(markX - 2 + 1, markY - 5 + 1, markX - 2 + 1, markY - 5 + 4 + 1);
            g.drawLine(markX - 2 + 1, markY + 32 - 1, markX - 2 + 4, markY + 32 - 1);
            g.drawLine(markX - 2 + 1, markY + 32 - 1, markX - 2 + 1, markY - 4 + 32);
            g.drawLine(markX + 32 - 4 - 2, markY - 5 + 1, markX + 32 - 4 - 4, markY - 5 + 1);
            g.drawLine(markX + 32 - 4 - 1, markY - 5 + 1, markX + 32 - 4 - 1, markY - 5 + 4 + 1);
            g.drawLine(markX + 32 - 4 - 1, markY + 32 - 1, markX + 32 - 4 - 4 - 1, markY + 32 - 1);
            g.drawLine(markX + 32 - 4 - 1, markY + 32 - 1, markX + 32 - 4 - 1, markY - 4 + 32 - 1);
        }
    }

    /**
     * The button is 32 by 19 at the bottom-left when side is 0, otherwise at the
     * bottom-right. Kind 11 and unknown kinds only paint the background.
     */
    public static final void paintButton(byte kind, byte side) throws IOException {
        // Does nothing until setup has set canvas.
        if (canvas == null) {
            return;
        }
        /* Graphics context of the canvas */
        Graphics g = canvas.getGraphics();

        /* Button background color */
        g.setColor(12369084);

        /* Draw the boundaries of the button */
        int x;
        int y = canvas.getHeight() - 19;

        if (side == 0) {
            x = 0;
        } else {
            x = canvas.getWidth() - 32;
        }

        g.fillRoundRect(x, y, 32, 19, 5, 5);
        Image actionImage;
        switch (kind) {
            case 0:

                actionImage = fallbackIcon;
                g.drawImage(actionImage,
                    x + ((32 - actionImage.getWidth()) >> 1),
                    y + ((19 - actionImage.getHeight()) >> 1), 20);
                return;
            case 2:
                // Kind 2 shows a small icon followed by the portrait of the unit at
                // SaveManager.getLowestInitiative().
                byte unitIndex = SaveManager.getLowestInitiative();
                UnitData u = SaveManager.getUnit((int) unitIndex);

                int i = UnitData.levelIndexOf(u.sizeCode) * 13;
                Image unitImage = getTileImage(Config.HUD_PORTRAITS_IMAGE);

                g.drawRegion(getTileImage(Config.SMALL_ICONS_IMAGE), 22, 0, 7, 11, 0, x + 6, y + 4, 20);

                g.drawRegion(unitImage, i, 0, 11, 14, 0, x + 6 + 7, y + 4, 20);
                return;
            case 12:

                actionImage = getTileImage(Config.CANCEL_ICON_IMAGE);
                g.drawImage(actionImage,
                    x + ((32 - actionImage.getWidth()) >> 1),
                    y + ((19 - actionImage.getHeight()) >> 1), 20);
                return;
            case 13:
                actionImage = getTileImage(Config.AIM_ICON_IMAGE);
                int padX = (32 - (actionImage.getWidth() + 7 + 2)) >> 1;
                g.drawImage(actionImage,
                    x + padX,
                    y + ((19 - actionImage.getHeight()) >> 1), 20);

                g.drawRegion(getTileImage(Config.SMALL_ICONS_IMAGE),
                    22, 0, 7, 11, 0,
                    x + padX + 2 + actionImage.getWidth(), y + 9 - 5 - 1, 20);
                return;
            case 4:
            case 5:
            case 6:
                // Kinds 4, 5 and 6 pair the same small icon with an 8-pixel glyph read from x 37,
                // 29 and 45 of the small-icons sheet, and shift both 8 pixels right.
                int dX;
                if (kind == 5) {
                    dX = 29;
                } else {
                    if (kind == 4) {
                        dX = 37;
                    } else {
                        dX = 45;
                    }
                }
                x += 8;

                g.drawRegion(getTileImage(Config.SMALL_ICONS_IMAGE),
                    22, 0, 7, 11, 0, x, y + 4, 20);

                g.drawRegion(getTileImage(Config.SMALL_ICONS_IMAGE),
                    dX, 0, 8, 11, 0, x + 7, y + 4, 20);
                return;
            // Kind 10 is the only kind that leaves the switch; it draws the arrow below in colour
            // 0.
            case 10:
                g.setColor(0);
                break;
            case 11:
            default:

                return;
            // Kind 7 draws a short bar plus the small icon rotated by 180 degrees (transform 3 is
            // Sprite.TRANS_ROT180).
            case 7:
                g.setColor(0);

                g.fillRect(x + 5, y + 5, 2, 9);
                g.drawRegion(getTileImage(Config.SMALL_ICONS_IMAGE),
                    22, 0, 7, 11, 3,
                    x + 7, y + 9 - 5 - 1, 20);
                return;
            case 8:
                String label = "Menu";
                TextRenderer.drawText(label, false, false, (byte) 0, g,
                    x + ((32 - TextRenderer.width(label, false, false)) >> 1),
                    y + ((19 - TextRenderer.lineHeight(false, false)) >> 1) + 1);
                return;
            case 9:
                label = Config.loadString(223);
                TextRenderer.drawText(label, false, false, (byte) 0, g,
                    x + ((32 - TextRenderer.width(label, false, false)) >> 1),
                    y + ((19 - TextRenderer.lineHeight(false, false)) >> 1) + 1);
                return;
        }

        // Six lines, each one pixel lower and two pixels shorter, form a downward triangle 11
        // pixels wide and 6 high.
        int arrowX = 11;
        int arrowY = 6;

        for (int i = 0; i < 6; i++) {

            g.drawLine(x + arrowX + i,
                y + arrowY + i,
                x + arrowX + 10 - i,
                y + arrowY + i);
        }
    }

    /**
     * Draws the active unit in group mode 0, otherwise the unit in activeSlot, raised by its
     * sprite's height above 32 so taller sprites extend upward from the cell. offsetX/offsetY
     * shift it while the view scrolls.
     */
    private static final void paintCursor(int offsetX, int offsetY) {
        Image image;
        if (Config.groupMode == 0) {
            image = getTileImage(SaveManager.getActiveUnit().getBounds());
            canvas.getGraphics().drawImage(image, offsetX + tileToScreenX((int) SaveManager.getActiveUnit().posX), offsetY + tileToScreenY(SaveManager.getActiveUnit().posY) - (image.getHeight() - 32), 20);
            return;
        }

        Creature data;
        if ((data = SaveManager.getUnit((int) SaveManager.activeSlot)) != null) {
            image = getTileImage(data.getBounds());
            canvas.getGraphics().drawImage(image, offsetX + tileToScreenX((int) data.posX), offsetY + tileToScreenY(data.posY) - (image.getHeight() - 32), 20);
        }
    }

    /**
     * Draws the creature on each in-bounds cell of the block. Pass 0 takes only trigger cells and
     * pass 1 all others, so drawLayer puts creatures on trigger cells under layer 1 and the rest
     * over it.
     */
    private static final void drawObjects(int startX, int startY, int cols, int rows, byte pass, Graphics g, int originX, int originY) {

        if (currentMap == null) {
            return;
        }

        for (int worldX = startX; worldX < startX + cols; worldX++) {
            for (int worldY = startY; worldY < startY + rows; worldY++) {

                if (currentMap.isInBounds(worldX, worldY)) {
                    boolean okToDraw = false;
                    if (currentMap.isTriggerAt(worldX, worldY)) {
                        if (pass == 0) {
                            okToDraw = true;
                        }

                    } else if (pass == 1) {
                        okToDraw = true;
                    }

                    boolean shouldDraw = true;

                    Creature curChar = currentMap.getEntityAt(worldX, worldY);
                    Image bounds = null;
                    int liftY = 0;

                    if (curChar == null) {
                        shouldDraw = false;
                    } else {
                        bounds = getTileImage(curChar.getBounds());
                        // A UnitData is skipped when kindOf(sizeCode) equals activeSlot, or when
                        // its pathState is 1; the others are raised by their sprite height above
                        // 32, like the cursor.
                        if (curChar instanceof UnitData) {
                            if (UnitData.kindOf(((UnitData) curChar).sizeCode) != SaveManager.activeSlot) {
                                if (curChar.pathState == 1) {
                                    shouldDraw = false;
                                }
                            } else {
                                shouldDraw = false;
                            }
                            liftY = bounds.getHeight() - 32;
                        } else if (((Pawn) curChar).side == 1) {
                            shouldDraw = false;

                            ObjectList units = SaveManager.pool;
                            for (int i = units.size - 1; i >= 0 && !shouldDraw; i--) {
                                Slot chk = (Slot) units.get(i);
                                if (chk.creature == curChar) {
                                    shouldDraw = true;
                                }
                            }

                        }
                    }

                    if ((!shouldDraw) || (!okToDraw)) {
                        continue;
                    }
                    int x = originX + (worldX - startX << 5);
                    int y = originY + (worldY - startY << 5) - liftY;
                    g.drawImage(bounds, x, y, 20);

                    if ((curChar instanceof Pawn)
                        && (((Pawn) curChar).side == 1)) {

                        // Side-1 pawns also get a health bar at the cell's unraised position.
                        drawHealthBar(currentMap.getEntityAt(worldX, worldY), originX + (worldX - startX << 5), originY + (worldY - startY << 5), g);
                    }
                }
            }
        }
    }

    /**
     * A 2-pixel bar 27 pixels into the cell, aligned with the cell's bottom. Example: hpBarWidth
     * 10 fills y + 22 to y + 32.
     */
    private static final void drawHealthBar(Creature creature, int x, int y, Graphics g) {
        g.setColor(creature.hpBarColor);
        int barTop = y + 32 - creature.hpBarWidth;
        g.fillRect(x + 27, barTop, 2, creature.hpBarWidth);
    }

    /**
     * Animates an action of the creature on (fromX, fromY) toward (toX, toY): it centres the view
     * if needed, sets pose group 3 facing the target, plays a sound, flashes the result at the
     * target, then restores pose group 0 and redraws.
     */
    public static final void moveUnit(int result, int fromX, int fromY, int toX, int toY) throws IOException {
        // The view moves only if the source is not well inside it (margin 1), and the 300 ms pause
        // follows only an actual jump.
        if (centerOn(fromX, fromY, true, 1)) {
            Config.sleep(300L);
        }

        int fromScreenX = tileToScreenX(fromX);
        int fromScreenY = tileToScreenY(fromY);
        int toScreenX = tileToScreenX(toX);
        int toScreenY = tileToScreenY(toY);

        int dir;

        // The vertical difference is tested first: a target below gives 4 and above gives 0;
        // otherwise right gives 2, and left or the same cell gives 6.
        if (fromScreenY - toScreenY < 0) {
            dir = 4;
        } else if (fromScreenY - toScreenY > 0) {
            dir = 0;
        } else if (fromScreenX - toScreenX < 0) {
            dir = 2;
        } else {
            dir = 6;
        }

        Creature creature = currentMap.getEntityAt(fromX, fromY);

        creature.spriteDir = (byte) dir;
        byte frame = ImageKey.keyCodeFor(3, dir);
        creature.boundsW = frame;

        Image g = getTileImage(creature.getBounds());

        // Only the sprite's rectangle at the source is repainted for the pose change.
        redrawRegion(fromScreenX,
            fromScreenY,
            g.getWidth(), g.getHeight(),
            false, true);

        // Result byte 1 picks the sound; values outside 1 to 4 play none.
        switch (Species.byteAt(result, (byte) 1)) {
            case 1:
            case 3:
            case 4:
                playSound("s2.wav");
                break;
            case 2:
                playSound("s1.wav");
                break;
        }

        showStatus(result, toScreenX, toScreenY, false);
        frame = ImageKey.keyCodeFor(0, dir);
        creature.boundsW = frame;

        redraw(false, true);
    }

    /**
     * posX/posY are tile coordinates when tileCoords is set and screen pixels otherwise; both are
     * passed on to flashText. Empty text shows nothing.
     */
    public static final void showStatus(int result, int posX, int posY, boolean tileCoords) throws IOException {
        int style;
        // Result byte 3 picks the style: 1 gives 2, 2 gives 3, anything else 1.
        switch (Species.byteAt(result, (byte) 3)) {
            case 1:
                style = 2;
                break;
            case 2:
                style = 3;
                break;
            default:
                style = 1;
        }

        boolean numeric;
        String text;
        // Byte 1 picks the text. A value of 1 prints byte 2 as a bold number; 2 to 6 select
        // strings 255 to 259; 7 appends the negated byte 2 to string 260 in style 1. Example: byte
        // 1 of 7 and byte 2 of -5 give string 260 followed by "5".
        if (Species.byteAt(result, (byte) 1) == 1) {
            numeric = true;
            text = new StringBuffer().
                append("").
                append(Species.byteAt(result, (byte) 2)).toString();
        } else {
            text = "";
            switch (Species.byteAt(result, (byte) 1)) {
                case 2:
                    text = Config.loadString(255);
                    break;
                case 3:
                    text = Config.loadString(256);
                    break;
                case 4:
                    text = Config.loadString(257);
                    break;
                case 5:
                    text = Config.loadString(258);
                    break;
                case 6:
                    text = Config.loadString(259);
                    break;
                case 7:
                    text = new StringBuffer().
                        append(Config.loadString(260)).
                        append(-Species.byteAt(result, (byte) 2)).toString();
                    style = 1;
            }
            numeric = false;
        }

        if (text.length() > 0) {
            flashText(text, (byte) style, numeric, posX, posY, tileCoords);
        }
    }

    /**
     * tileCoords treats the position as tile coordinates. The text rises in four steps by
     * (2,-4), (3,-3), (4,-2), (4,-2). The first step holds 70 ms, each later one 100 ms minus the
     * time spent restoring the background, never less than 0.
     */
    public static final void flashText(String text, byte style, boolean bold, int posX, int posY, boolean tileCoords) throws IOException {

        if (tileCoords) {
            posX = tileToScreenX(posX);
            posY = tileToScreenY(posY);
        }

        long delay = 70L;
        for (byte b = 0; b < 4; b++) {
            int textW = TextRenderer.width(text, bold, true);
            int textH = TextRenderer.lineHeight(bold, true);
            // Each step centres the text across the 32-pixel cell, 8 pixels below posY, and
            // repaints only its own rectangle.
            int x = posX + (32 - textW >> 1);
            int y = posY + 8;

            TextRenderer.drawText(text, bold, true, style, canvas.getGraphics(), x, y);

            canvas.repaint(x, y, textW, textH);
            canvas.serviceRepaints();

            Config.sleep(delay);

            long restoreStart = System.currentTimeMillis();

            // The background is restored by redrawing the viewport clipped to the text rectangle,
            // without recomputing visibility.
            redrawRegion(x, y, textW, textH, false, true);
            if ((delay = 100L - (System.currentTimeMillis() - restoreStart)) < 0L) {
                delay = 0L;
            }

            if (b == 0) {
                posX += 2;
                posY -= 4;
            } else if (b == 1) {
                posX += 3;
                posY -= 3;
            } else if (b > 1) {
                posX += 4;
                posY -= 2;
            }
        }
    }

    /**
     * Effect 7 flashes the whole screen once; any other effect plays s4.mp3 and scatters sparks
     * over the given pixel area.
     */
    public static final void playEffect(int areaX, int areaY, int areaW, int areaH, byte effect) throws IOException {

        if (effect == 7) {
            int[] pixels = allocIntArray(canvas.getWidth() * canvas.getHeight());
            GameCanvas gameCanvas;
            (gameCanvas = canvas).backbuffer.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());

            // Each channel is multiplied by 16 and capped at 255, and a result below 10, which
            // only a zero channel gives, becomes 100. Example: 5 becomes 80, 20 becomes 255, and 0
            // becomes 100.
            for (int i = pixels.length - 1; i >= 0; i--) {
                int red = (pixels[i] & 0xFF0000) >> 16;
                red <<= 4;
                if (red > 255) {
                    red = 255;
                } else if (red < 10) {
                    red = 100;
                }
                int green = (pixels[i] & 0xFF00) >> 8;
                green <<= 4;
                if (green > 255) {
                    green = 255;
                } else if (green < 10) {
                    green = 100;
                }
                int blue = pixels[i] & 0xFF;
                blue <<= 4;
                if (blue > 255) {
                    blue = 255;
                } else if (blue < 10) {
                    blue = 100;
                }

                pixels[i] = (blue | green << 8 | red << 16);
            }

            // processAlpha false draws the result opaque; after 200 ms the full view is redrawn to
            // end the flash.
            canvas.getGraphics().drawRGB(pixels, 0, canvas.getWidth(),
                0, 0, canvas.getWidth(), canvas.getHeight(), false);

            canvas.repaint();

            Config.sleep(200L);

            redraw(false, true);
            return;
        }

        playSound("s4.mp3");

        // The 3-pixel shift centres each 7 by 7 spark on the position rolled for it.
        areaX -= 3;
        areaY -= 3;

        Image image = getTileImage(Config.MISSILES_IMAGE);

        int lastX = -1;
        int lastY = -1;

        // Fourteen sparks: each new one is shown for 30 ms before the previous one is erased, so
        // at most two are on screen, and the last is erased after the loop.
        for (int j = 0; j < 14; j++) {
            int k = areaX + Config.rollDice(1, areaW);
            int m = areaY + Config.rollDice(1, areaH);
            canvas.getGraphics().drawRegion(image,
                32, 20, 7, 7,
                0, k, m, 20);

            canvas.repaint();
            canvas.serviceRepaints();

            Config.sleep(30L);
            if ((lastX != -1) && (lastY != -1)) {
                redrawRegion(lastX, lastY, 7, 7, false, true);
            }
            lastX = k;
            lastY = m;
        }

        redrawRegion(lastX, lastY, 7, 7, false, true);
    }

    /**
     * Animates a projectile of the given kind from one tile centre to another. The path is sampled
     * every step pixels, and the pieces are shown one at a time: each is drawn, held for about 20
     * ms and erased by pasting back the pixels it covered.
     */
    public static final void drawPath(byte kind, int fromX, int fromY, int toX, int toY) {
        int i = tileToScreenX(fromX);
        int j = tileToScreenY(fromY);
        int k = tileToScreenX(toX);
        int m = tileToScreenY(toY);
        Graphics g = canvas.getGraphics();
        Image image = getTileImage(Config.MISSILES_IMAGE);

        int step = 32;
        int srcX = 23;
        int srcY = 0;
        int srcW = 4;
        int srcH = 5;
        int transform = 0;
        int offsetX = 0;
        int offsetY = 0;

        // dY is source minus target in screen y, so a positive dY means the target is higher on
        // screen.
        int dX = k - i;
        int dY = j - m;
        int spin = 0;

        int[] dirTable = {0, 5, 3, 6};
        // The transforms are MIDP Sprite constants: 0 is none, 3 rotates 180, 5 rotates 90 and 6
        // rotates 270 degrees.
        switch (kind) {
            case 0:
            case 1:
            case 9:
            case 10:
                int absX = Math.abs(dX);
                int absY = Math.abs(dY);
                // A direction counts as straight when one axis is more than twice the other, and
                // then only that axis's sign matters. Otherwise the diagonal quadrant picks the
                // turn, and up-right keeps 0.
                if (absX > (absY << 1)) {
                    if (dX < 0) {
                        transform = 3;
                    } else {
                        transform = 0;
                    }
                } else if (absY > (absX << 1)) {
                    if (dY < 0) {
                        transform = 5;
                    } else {
                        transform = 6;
                    }
                } else if ((dX < 0) && (dY > 0)) {
                    transform = 6;
                } else if ((dX < 0) && (dY < 0)) {
                    transform = 3;
                } else if ((dX > 0) && (dY < 0)) {
                    transform = 5;
                }
                spin = 0;
                step = 32;
                switch (kind) {
                    case 0:
                    case 1:
                        // Kinds 0 and 1 share one pair of pieces, 32 by 3 for straight shots and
                        // 23 by 23 for diagonals; kinds 9 and 10 have their own pairs.
                        if ((absX > (absY << 1)) || (absY > (absX << 1))) {
                            srcX = 0;
                            srcY = 24;
                            srcW = 32;
                            srcH = 3;
                        } else {
                            srcX = 0;
                            srcY = 0;
                            srcW = 23;
                            srcH = 23;
                        }
                        break;
                    case 9:
                        if ((absX > (absY << 1)) || (absY > (absX << 1))) {
                            srcX = 94;
                            srcY = 0;
                            srcW = 20;
                            srcH = 7;
                        } else {
                            srcX = 94;
                            srcY = 7;
                            srcW = 14;
                            srcH = 15;
                        }
                        break;
                    case 10:
                        if ((absX > (absY << 1)) || (absY > (absX << 1))) {
                            srcX = 74;
                            srcY = 0;
                            srcW = 20;
                            srcH = 10;
                        } else {
                            srcX = 74;
                            srcY = 11;
                            srcW = 18;
                            srcH = 16;
                        }
                        break;
                }

                break;
            case 2:
                srcX = 23;
                srcY = 0;
                srcW = 4;
                srcH = 5;

                spin = 0;

                step = 32;
                break;
            // Kinds 4 and 5 spin: each drawn piece takes the next transform from dirTable, sampled
            // every 20 pixels; kind 6 uses 24. Kinds without a case keep the initial 4 by 5 piece,
            // stride 32 and transform 0.
            case 4:
                srcX = 27;
                srcY = 0;
                srcW = 12;
                srcH = 12;

                spin = 1;

                step = 20;
                break;
            case 5:
                srcX = 39;
                srcY = 0;
                srcW = 19;
                srcH = 19;

                spin = 1;

                step = 20;
                break;
            case 6:
                srcX = 60;
                srcY = 0;
                srcW = 14;
                srcH = 14;

                spin = 0;

                step = 24;
                break;
        }

        short startX = (short) (i + 16);
        byte stride = (byte) step;
        short endY = (short) (m + 16);
        short endX = (short) (k + 16);
        short curY = (short) (j + 16);
        short curX = startX;

        // points along the line from the source cell center to the target cell center, every stride pixels
        short[] points = new short[((Math.max(Math.abs(startX - endX), Math.abs(curY - endY)) + 1) << 1) / stride + 2];

        // Example: a 96-pixel horizontal path with stride 32 allocates (97 * 2) / 32 + 2 = 8
        // shorts and fills four points, at 0, 32, 64 and 96 pixels.
        short count = 0;
        int dy = endY - curY;
        int dx = endX - curX;
        int stepY;
        if (dy < 0) {
            dy = -dy;
            stepY = -1;
        } else {
            stepY = 1;
        }
        int stepX;
        if (dx < 0) {
            dx = -dx;
            stepX = -1;
        } else {
            stepX = 1;
        }
        int twoDy = dy << 1;
        int twoDx = dx << 1;
        // The start point counts as index 0 and is kept only when strictly inside the canvas;
        // later points may lie on its edge.
        if ((0 % stride == 0) && (curX > 0) && (curX < canvas.getWidth()) && (curY > 0) && (curY < canvas.getHeight())) {
            points[0] = curX;
            points[1] = curY;
            count = 2;
        }

        short index = 1;
        // Bresenham's line: the longer axis steps every pixel and the shorter one whenever the
        // error term is non-negative. index counts the major-axis steps, so every stride-th
        // position is stored.
        if (twoDx > twoDy) {
            int fraction = twoDy - (twoDx >> 1);
            while (curX != endX) {
                if (fraction >= 0) {
                    curY += stepY;
                    fraction -= twoDx;
                }
                curX += stepX;
                fraction += twoDy;
                if ((index % stride == 0) && (curX >= 0) && (curX <= canvas.getWidth()) && (curY >= 0) && (curY <= canvas.getHeight())) {

                    points[(count++)] = curX;
                    points[(count++)] = curY;
                }
                index++;
            }
        } else {
            int fraction = twoDx - (twoDy >> 1);
            while (curY != endY) {
                if (fraction >= 0) {
                    curX += stepX;
                    fraction -= twoDy;
                }
                curY += stepY;
                fraction += twoDx;
                if ((index % stride == 0) && (curX >= 0) && (curX <= canvas.getWidth()) && (curY >= 0) && (curY <= canvas.getHeight())) {

                    points[(count++)] = curX;
                    points[(count++)] = curY;
                }
                index++;
            }
        }

        int drawn = 0;
        short[] pxpath = points;
        // Unused slots stay 0, so the loop ends at the first point whose x is 0.
        for (int pointIdx = 0; (pointIdx < pxpath.length - 1) && (pxpath[pointIdx] > 0); pointIdx += 2) {
            int pieceTransform;
            if (spin != 0) {
                pieceTransform = dirTable[(drawn & 0x3)];
            } else {
                pieceTransform = transform;
            }
            int pieceW = srcW;
            int pieceH = srcH;
            // Turns of 90 or 270 degrees swap the piece's width and height and shift it by half
            // its size in the travel direction.
            if ((pieceTransform == 5) || (pieceTransform == 6)) {
                pieceW = srcH;
                pieceH = srcW;
                if (dX > 0) {
                    offsetX = pieceW >> 1;
                } else {
                    offsetX = -pieceW >> 1;
                }
                if (dY > 0) {
                    offsetY = pieceH >> 1;
                } else {
                    offsetY = -pieceH >> 1;
                }
            }
            int pieceX = pxpath[pointIdx] + offsetX;
            int pieceY = pxpath[(pointIdx + 1)] + offsetY;
            if ((pieceX > 0) && (pieceY > 0)) {
                long frameStart = System.currentTimeMillis();
                drawn++;

                // The pixels under the piece are copied from the back buffer first, clipped to the
                // canvas, and pasted back after the frame, so no trail is left.
                int backX = Math.min(pieceX, canvas.getWidth());
                int backY = Math.min(pieceY, canvas.getHeight());
                int backW = Math.min(pieceW, canvas.getWidth() - backX);
                int backH = Math.min(pieceH, canvas.getHeight() - backY);
                Image background = null;
                if ((backW > 0) && (backH > 0)) {
                    background = cropImage(canvas.backbuffer, backX, backY, backW, backH);
                }
                g.drawRegion(image, srcX, srcY, srcW, srcH, pieceTransform, pieceX, pieceY, 20);
                canvas.repaint(pieceX, pieceY, pieceW, pieceH);
                canvas.serviceRepaints();

                long frameEnd = System.currentTimeMillis();
                // Pieces aim at 20 ms; the rest is slept when more than 10 ms remain.
                long wait = frameEnd - frameStart - 20L;
                if (wait < -10L) {
                    Config.sleep(-wait);
                }

                if (background != null) {
                    g.drawImage(background, pieceX, pieceY, 20);
                }
                canvas.repaint(pieceX, pieceY, pieceW, pieceH);
            }
        }
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * Plays s3.wav, animates the projectile path, then flashes the result over the target tile,
     * given in screen coordinates.
     */
    public static final void fireProjectile(int result, byte kind, int fromX, int fromY, int toX, int toY) throws IOException {

        int screenX = tileToScreenX(toX);
        int screenY = tileToScreenY(toY);

        playSound("s3.wav");

        drawPath(kind, fromX, fromY, toX, toY);

        showStatus(result, screenX, screenY, false);
    }

    /**
     * Sets the loaded-map identity and the focus from the active unit; mapBuffer and lastScrollX/Y
     * are left unchanged.
     */
    public static final void syncFromPlayer() {
        lastFocusX = (short) SaveManager.getActiveUnit().spriteRow;
        lastFocusY = (short) SaveManager.getActiveUnit().spriteCol;
        focusX = (short) SaveManager.getActiveUnit().posX;
        focusY = (short) SaveManager.getActiveUnit().posY;
    }

    /**
     * Draws an unflushed frame for the panel to sit on, shows the panel, then redraws and flushes
     * so the panel is gone.
     */
    public static final void showMessage(String message, String title) throws Exception {
        redraw(false, false);
        HelpPanel.show(canvas, new StringRows(title, new String[][]{{"", message}}), -1, -1);
        redraw(false, true);
    }

    /**
     * Maps a direction code from GameCanvas.directionOf to a row of walkFrames and pushFrames: 0
     * gives 2, 1 to 3 give 0, 5 to 7 give 1, and anything else gives 3.
     */
    private static final byte mapTerrain(byte direction) {
        switch (direction) {
            case 0:
                return 2;
            case 1:
            case 2:
            case 3:
                return 0;
            case 5:
            case 6:
            case 7:
                return 1;
            default:
                return 3;
        }
    }

    /**
     * Scrolls the view by one tile over pushFrames[dirRow].length frames of 6 pixels each. The last
     * frame snaps to exactly 32 from the start. Example: 6, 12, 18, 24, then 32.
     */
    public static final void scrollFocus(int scrollDx, int scrollDy, boolean animateUnit) throws IOException {
        short scrolledX = 0;
        short scrolledY = 0;
        // scrollDx is the old focus minus the new one, so a move right (-1) advances the buffer
        // offset by 6 pixels per frame.
        int stepX = -scrollDx * 6;
        int stepY = -scrollDy * 6;
        short startOffX = scrollOffX;
        short startOffY = scrollOffY;

        // Visibility is computed once before the animation, for the focus already set by the
        // caller.
        computeVisibility();

        byte dirRow = mapTerrain(GameCanvas.directionOf(-scrollDx, -scrollDy));

        if (animateUnit) {
            byte firstFrame = pushFrames[dirRow][0];
            SaveManager.getActiveUnit().boundsW = firstFrame;
        }

        for (byte frameIndex = 0; frameIndex < pushFrames[dirRow].length; frameIndex++) {
            long frameStart = System.currentTimeMillis();

            // Besides snapping the offset, the last frame resets scrolledX/Y to 0, because
            // focusX/Y already describe the position now drawn.
            if (frameIndex == pushFrames[dirRow].length - 1) {
                scrollOffX = (short) (startOffX + -(scrollDx << 5));
                scrollOffY = (short) (startOffY + -(scrollDy << 5));
                scrolledX = 0;
                scrolledY = 0;
            } else {
                scrollOffX += stepX;
                scrollOffY += stepY;
                scrolledX += stepX;
                scrolledY += stepY;
            }
            // Keeps the offsets inside the ring buffer after each step.
            if (scrollOffX < 0) {
                scrollOffX += mapBuffer.getWidth();
            }
            if (scrollOffX > mapBuffer.getWidth()) {
                scrollOffX -= mapBuffer.getWidth();
            }

            if (scrollOffY < 0) {
                scrollOffY += mapBuffer.getHeight();
            }
            if (scrollOffY > mapBuffer.getHeight()) {
                scrollOffY -= mapBuffer.getHeight();
            }

            paintViewport(0, 0, canvas.getWidth(), canvas.getHeight(), scrolledX, scrolledY, animateUnit, true);

            canvas.repaint();
            canvas.serviceRepaints();

            // The unit's pose for the next frame is set after painting; the first pose was set
            // before the loop.
            if ((animateUnit) && (frameIndex + 1 < pushFrames[dirRow].length)) {

                byte frame = pushFrames[dirRow][(frameIndex + 1)];
                SaveManager.getActiveUnit().boundsW = frame;
            }

            long frameEnd = System.currentTimeMillis();
            // Frames aim at 60 ms; the rest is slept when more than 5 ms remain.
            long overrun = frameEnd - frameStart - 60L;

            if (overrun < -5L) {
                Config.sleep(-overrun);
            }
        }

        // After the scroll, the buffer still holds the old layout, so the margin column or row
        // that came into range is refilled with layer 0, and lastScrollX/Y then catch up with the
        // focus. A dirX of -1 means the view moved right.
        byte dirX = (byte) (lastScrollX - focusX);
        byte dirY = (byte) (lastScrollY - focusY);
        if ((dirX != 0) || (dirY != 0)) {
            Image bufImage = mapBuffer;

            Graphics bufGraphics = mapBuffer.getGraphics();

            int colX = 0;
            // Moving right refills the new right margin column of the world; moving left refills
            // the left margin column.
            if (dirX == -1) {
                colX = focusX - halfViewW + tilesWide;
            } else if (dirX == 1) {
                colX = focusX - halfViewW - 1;
            }
            int rowY;
            int stripPx;
            int k;
            int stripTile;
            if (dirX != 0) {
                // The column is drawn from the top margin row, 32 pixels above scrollOffY,
                // wrapping as needed.
                stripPx = scrollOffY - 32;

                if (stripPx < 0) {
                    stripPx += bufImage.getHeight();
                }
                k = 0;
                // The right margin sits 64 pixels before scrollOffX in the ring, because the
                // buffer is exactly two tiles wider than the view: scrollOffX + tilesWide * 32
                // wraps to scrollOffX - 64. The left margin is at scrollOffX - 32.
                if (dirX == -1) {
                    k = scrollOffX - 64;

                    if (k < 0) {
                        k += bufImage.getWidth();
                    }
                } else if (dirX == 1) {
                    k = scrollOffX - 32;

                    if (k < 0) {
                        k += bufImage.getWidth();
                    }
                }
                stripTile = focusY - halfViewH - 1;
                // The strip may wrap past the bottom of the buffer. The first call fills the tiles
                // down to the edge, and the second fills the rest from y 0. Example: a
                // 288-pixel-high buffer with stripPx at 64 gets 7 tiles, then 2.
                drawLayer(colX, stripTile, 1, bufImage.getHeight() - stripPx >> 5, (byte) 0, true, false, bufGraphics, k, stripPx);

                if (stripPx != 0) {
                    drawLayer(colX, stripTile + (bufImage.getHeight() - stripPx >> 5), 1, tilesHigh + 2 - (bufImage.getHeight() - stripPx >> 5), (byte) 0, true, true, bufGraphics, k, 0);
                }
            }

            // Rows work the same way: a dirY of 1 (moved up) refills the top margin row at
            // scrollOffY - 32, and -1 refills the bottom one at scrollOffY - 64.
            rowY = 0;
            if (dirY == 1) {
                rowY = focusY - halfViewH - 1;
            } else if (dirY == -1) {
                rowY = focusY - halfViewH + tilesHigh;
            }
            if (dirY != 0) {
                stripPx = scrollOffX - 32;

                if (stripPx < 0) {
                    stripPx += bufImage.getWidth();
                }
                k = 0;
                if (dirY == 1) {
                    k = scrollOffY - 32;

                    if (k < 0) {
                        k += bufImage.getHeight();
                    }
                } else if (dirY == -1) {
                    k = scrollOffY - 64;

                    if (k < 0) {
                        k += bufImage.getHeight();
                    }
                }
                stripTile = focusX - halfViewW - 1;
                drawLayer(stripTile, rowY, bufImage.getWidth() - stripPx >> 5, 1, (byte) 0, true, true, bufGraphics, stripPx, k);

                if (stripPx != 0) {
                    drawLayer(stripTile + (bufImage.getWidth() - stripPx >> 5), rowY, tilesWide + 2 - (bufImage.getWidth() - stripPx >> 5), 1, (byte) 0, true, true, bufGraphics, 0, k);
                }
            }

            lastScrollX = focusX;
            lastScrollY = focusY;
        }
    }

    /**
     * When keepIfInside is true and the target lies strictly inside the view shrunk by margin
     * tiles on each side, the view stays put. Returns true only when the focus jumped, the buffer
     * was rebuilt and visibility was recomputed.
     */
    public static final boolean centerOn(int tileX, int tileY, boolean keepIfInside, int margin) throws IOException {
        if ((keepIfInside)
            && (tileX > focusX - (tilesWide >> 1) + margin) && (tileX < focusX + (tilesWide >> 1) - margin) && (tileY > focusY - (tilesHigh >> 1) + margin) && (tileY < focusY + (tilesHigh >> 1) - margin)) {

            redraw(false, true);
            return false;
        }
        if ((focusX == tileX) && (focusY == tileY)) {
            redraw(false, true);
            return false;
        }
        focusX = (short) tileX;
        focusY = (short) tileY;

        // A jump rebuilds the whole buffer instead of scrolling it.
        resetBuffer();
        redraw(true, true);
        return true;
    }

    /**
     * Level 0 empties every cache slot. Any other level keeps the first half, where findCacheIndex
     * moves frequently hit entries. Example: 7 entries keep indices 0 to 2. At every level all
     * sound players are closed and dropped, and playSound creates them again on demand; the arrays
     * keep their grown length.
     */
    public static final void clearCache(byte level) {
        if (level == 0) {
            for (int index = cacheKeys.length - 1; index >= 0; index--) {
                cacheKeys[index] = null;
                cacheImages[index] = null;
                cacheHits[index] = 0;
            }
            cacheCount = 0;
        } else {
            int half = cacheCount >> 1;
            for (int index = half; index < cacheCount; index++) {
                cacheKeys[index] = null;
                cacheImages[index] = null;
                cacheHits[index] = 0;
            }
            cacheCount = half;
        }
        if (sfxS3 != null) {
            sfxS3.close();
            sfxS3 = null;
        }
        if (sfxS5 != null) {
            sfxS5.close();
            sfxS5 = null;
        }
        if (sfxS2 != null) {
            sfxS2.close();
            sfxS2 = null;
        }
        if (sfxS1 != null) {
            sfxS1.close();
            sfxS1 = null;
        }
        if (musicS4 != null) {
            musicS4.close();
            musicS4 = null;
        }
    }

    /**
     * Empties the image cache and drops the view state, the map, the canvas and the DataLoader
     * tables; setup sets the view fields again.
     */
    public static final void releaseResources() {
        clearCache((byte) 0);
        cellFrame = null;
        markerImage = null;
        fallbackIcon = null;
        visibleGrid = null;
        currentMap = null;
        entityCache = null;
        canvas = null;
        mapBuffer = null;
        DataLoader.quaternaryTable.clear();
        DataLoader.tertiaryTable.clear();
        DataLoader.primaryTable.clear();
        DataLoader.quinaryTable.clear();
        DataLoader.secondaryTable.clear();
    }

    /**
     * Fills visibleGrid, margins included, with whether each cell is seen by a party member;
     * paintViewport blacks out the false cells. In group mode 0 only unit 0 looks; otherwise every
     * unit from 0 to countUnits() - 1 does.
     */
    private static final void computeVisibility() {
        short mapWidth = currentMap.width;
        short mapHeight = currentMap.height;

        short playerX = (short) SaveManager.getActiveUnit().posX;
        short playerY = (short) SaveManager.getActiveUnit().posY;
        int lastMember;
        if (Config.groupMode == 0) {
            lastMember = 0;
        } else {
            lastMember = SaveManager.countUnits() - 1;
        }

        ObjectList obstacles = new ObjectList();
        // Only walls whose bounding box meets a pixel rectangle around the grid, stretched to
        // include the active unit, are tested. Wall coordinates are in pixels, as the comparisons
        // with tile * 32 show.
        int minTileX = Math.min(focusX - halfViewW, playerX);
        int minPixX = minTileX << 5;
        int minTileY = Math.min(focusY - halfViewH, playerY);
        int minPixY = minTileY << 5;
        int maxTileX = Math.max(visibleGrid.length - 1 + focusX - halfViewW, playerX);
        int maxPixX = maxTileX << 5;
        int maxTileY = Math.max(visibleGrid[0].length - 1 + focusY - halfViewH, playerY);
        int maxPixY = maxTileY << 5;
        ObjectList wallList = currentMap.wallSegments;
        for (int i = wallList.size - 1; i >= 0; i--) {
            short[] coords = (short[]) wallList.get(i);
            if (((coords[0] < minPixX) && (coords[2] < minPixX)) || ((coords[0] > maxPixX) && (coords[2] > maxPixX))
                || ((coords[1] < minPixY) && (coords[3] < minPixY)) || ((coords[1] > maxPixY) && (coords[3] > maxPixY))) {
                continue;
            }

            obstacles.add(coords);
        }

        boolean visible = false;
        int unitX = 0;
        // Grid index i maps to world column focusX - halfViewW - 1 + i, so index 0 is the margin;
        // cell centres are at tile * 32 + 16.
        int cellX = (visibleGrid.length - 1 + focusX) - halfViewW - 1;
        int cellCenterX = (cellX << 5) + 16;
        // The loop walks both axes backwards, so the world coordinates cellX/cellY and their centre
        // pixels cellCenterX/cellCenterY are stepped down together with the indices.
        for (int i = visibleGrid.length - 1; i >= 0; i--) {
            int cellY = (visibleGrid[i].length - 1 + focusY) - halfViewH - 1;
            int cellCenterY = (cellY << 5) + 16;

            for (int j = visibleGrid[i].length - 1; j >= 0; j--) {
                visible = false;

                // Cells outside the map count as visible and are not fogged.
                if ((cellX >= 0) && (cellY >= 0) && (cellX < mapWidth) && (cellY < mapHeight)) {
                    for (int partyIndex = 0; (partyIndex <= lastMember) && (!visible); partyIndex++) {
                        // Setting visible to true before the checks ends the party loop when the
                        // cell is adjacent to this unit. The range and wall checks reset it to
                        // false, which tries the next unit.
                        visible = true;

                        UnitData curUnit = SaveManager.getUnit(partyIndex);
                        unitX = (short) curUnit.posX;
                        int unitY = (short) curUnit.posY;
                        if ((Math.abs(unitX - cellX) <= 1) && (Math.abs(unitY - cellY) <= 1)) {
                            continue;
                        }

                        int sightRange;
                        if (Config.groupMode == 0) {
                            sightRange = SaveManager.getMaxLevel();
                        } else {
                            sightRange = curUnit.range;
                        }
                        if (currentMap.mapFlags == 1) {
                            sightRange = Math.min(sightRange, SaveManager.getMaxSpeed());
                        }
                        // A cell beyond sightRange by Pawn.distance is not seen by this unit. On a
                        // map with mapFlags 1 the range is also capped at the max speed.
                        if (Pawn.distance(unitX, unitY, cellX, cellY) > sightRange) {
                            visible = false;
                            continue;
                        }
                        int unitCenterX = (unitX << 5) + 16;
                        int unitCenterY = (unitY << 5) + 16;
                        int unitShiftX = 0;
                        int unitShiftY = 0;
                        int cellShiftX = 0;
                        int cellShiftY = 0;

                        // Each end of the sight line is pulled one pixel toward the other on each
                        // axis before the wall test.
                        if (unitCenterX < cellCenterX) {
                            unitShiftX = 1;
                            cellShiftX = -1;
                        } else if (unitCenterX > cellCenterX) {
                            unitShiftX = -1;
                            cellShiftX = 1;
                        }

                        if (unitCenterY < cellCenterY) {
                            unitShiftY = 1;
                            cellShiftY = -1;
                        } else if (unitCenterY > cellCenterY) {
                            unitShiftY = -1;
                            cellShiftY = 1;
                        }
                        for (int k = obstacles.size - 1; k >= 0; k--) {
                            short[] seg = (short[]) obstacles.get(k);

                            // Any crossing wall hides the cell from this unit, and the party loop
                            // moves on to the next unit.
                            if (Pawn.segmentsCross(unitCenterX + unitShiftX, unitCenterY + unitShiftY, cellCenterX + cellShiftX, cellCenterY + cellShiftY, seg[0], seg[1], seg[2], seg[3])) {
                                visible = false;
                            }
                        }
                    }
                } else {
                    visible = true;
                }
                visibleGrid[i][j] = visible;
                cellY--;
                cellCenterY -= 32;
            }
            cellX--;
            cellCenterX -= 32;
        }
    }

    /**
     * True for cells that are seen or lie off the map; indexed [column][row], with one margin tile
     * on every side.
     */
    private static boolean[][] visibleGrid;

    /**
     * A trigger cell under the active unit sets moveState 0, so paintViewport puts the cursor
     * under layer 1; any other cell sets 1, which puts it on top.
     */
    public static final void updateMoveState() 
        {
            if (currentMap.isTriggerAt(SaveManager.getActiveUnit().posX, SaveManager.getActiveUnit().posY)) {
                moveState = 0;
                return;
            }
            moveState = 1;
        }

    /**
     * 0 or 1; read by paintViewport to order the cursor against layer 1.
     */
    private static byte moveState = 0;

    /**
     * View width in tiles, rounded up so that a partial tile column is covered.
     */
    private static short tilesWide;

    /**
     * View height in tiles, rounded up the same way.
     */
    private static short tilesHigh;

    /**
     * Screen column of the focus tile: half the rounded-down tile count.
     */
    private static int halfViewW;

    /**
     * Screen row of the focus tile, computed the same way.
     */
    private static int halfViewH;

    /**
     * Ring buffer holding layer 0 for the view plus one margin tile on each side.
     */
    private static Image mapBuffer;

    /**
     * Buffer x shown at canvas x 0: 32 after resetBuffer, and wrapped within the buffer width
     * while scrolling.
     */
    private static short scrollOffX;

    /**
     * Same as scrollOffX, for rows.
     */
    private static short scrollOffY;
    /**
     * Buffer size in tiles: tilesWide + 2 and tilesHigh + 2.
     */
    private static short bufferTilesW;
    private static short bufferTilesH;
    /**
     * Precomputed in setup for paintHud's mode-2 labels.
     */
    private static short labelLeftX;
    private static short labelRightX;
    private static short labelY;
    /**
     * World tile shown at screen column halfViewW and row halfViewH.
     */
    public static short focusX = 0;
    public static short focusY = 0;
    /**
     * Every drawing call paints on this canvas; setup sets it and releaseResources clears it.
     */
    public static GameCanvas canvas;
    /**
     * Remembered event lists per map key, read and pruned by runTurn when the map changes.
     */
    public static ObjectMap entityCache;
    /**
     * drawLayer, drawObjects and paintViewport return early while this is null.
     */
    public static GameMap currentMap = null;
    /**
     * Focus the contents of mapBuffer were last laid out for; redrawCell maps world cells into the
     * buffer through it.
     */
    private static int lastScrollX;
    private static int lastScrollY;
    /**
     * The active unit's spriteRow/spriteCol when the current map was loaded; runTurn compares
     * against them to detect a map change.
     */
    private static short lastFocusX = 0;
    private static short lastFocusY = 0;
    /**
     * Filled from strings 18 and 19 the first time paintHud needs them.
     */
    public static String titleText = null;
    public static String subtitleText = null;
    /**
     * Selected entry in the mode-8 spell bar; a value equal to the spell count selects the extra
     * entry after the spells.
     */
    public static byte selectedSpellIndex = -1;

    /**
     * Number of used slots in the three parallel cache arrays below.
     */
    private static int cacheCount = 0;

    /**
     * Index i of cacheKeys, cacheImages and cacheHits describes one entry; every add, swap and
     * clear updates all three together.
     */
    private static ImageKey[] cacheKeys = new ImageKey[50];

    private static Image[] cacheImages = new Image[50];

    /**
     * Hit counts that findCacheIndex uses to move entries toward the front.
     */
    private static int[] cacheHits = new int[50];

    /**
     * Whole sheet images by sheet number, used for region crops in getTileImage; clearCache does
     * not touch it.
     */
    private static ObjectMap imageCache = new ObjectMap();

    /**
     * Walk poses for runTurn's move animation: one row per mapTerrain result, one pose per frame,
     * five frames each.
     */
    private static final byte[][] walkFrames
        = {
        {
        40,
        40,
        44,
        44,
        44
    },
    {
    43,
    43,
    47,
    47,
    47
},
{
41,
41,
45,
45,
45
},
{
42,
42,
46,
46,
46
}
};

/**
 * Poses for the active unit while scrollFocus moves the view, indexed like walkFrames; the row
 * length sets the number of scroll frames.
 */
private static final byte[][] pushFrames
    = {
    {
    40,
    44,
    61,
    65,
    69
},
{
43,
47,
64,
68,
72
},
{
41,
45,
62,
66,
70
},
{
42,
46,
63,
67,
71
}
};
public static byte defaultDrawMode = 0;

/**
 * Level passed to clearCache after a first OutOfMemoryError: any nonzero value keeps half the
 * cache, and 0 would empty it.
 */
public static byte partialClearLevel = 1;
/**
 * Loaded once in setup: the focus-tile frame, the mode-3 marker, and the icon used by mode 1 and
 * by button kind 0.
 */
private static Image cellFrame;
private static Image markerImage;
private static Image fallbackIcon;
/**
 * Sound players created on first use by playSound and closed by every clearCache.
 */
private static Player sfxS1 = null;
private static Player sfxS2 = null;
private static Player sfxS3 = null;
private static Player musicS4 = null;
private static Player sfxS5 = null;

}
