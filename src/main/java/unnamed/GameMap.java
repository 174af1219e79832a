package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Map of a dungeon level.
 * Holds the map data:
 * - four tile layers per field,
 * - creatures standing on the fields,
 * - items lying on the fields,
 * - quest steps read with the map,
 * - wall segments derived from the solid tiles.
 */
public final class GameMap {

    public short width;
    public short height;

    public Cell layer0[][];
    public Cell layer1[][];
    public Cell layer2[][];
    public Cell layer3[][];

    /** Creatures standing on each tile */
    private Creature entities[][];
    /** The items on each tile */
    private ObjectList items[][];

    /** Quest steps read together with the map */
    public QuestStep objects[];

    /** Obstacles at normal resolution. One obstacle is a line, which is represented in the form 0, 1, 2, 3 .. x1, y1, x2, y2 */
    public ObjectList wallSegments = new ObjectList();

    private ObjectList eventCache = null;

    public byte mapFlags = 0;

    /** Constructs map from serialized data */
    public GameMap(DataInputStream inputStream, ObjectList itemTypeTable, ObjectList pawnTypeTable, ElementFactory elementFactory) throws IOException {

        // Width and height are shorts in the stream. All grids below are indexed [x][y], so x
        // selects the column.
        this.width = inputStream.readShort();
        this.height = inputStream.readShort();
        this.mapFlags = inputStream.readByte();

        byte stepCount;
                
        // A step count of 0 leaves objects null rather than an empty array, so readers must check
        // for null.
        if((stepCount = inputStream.readByte()) == 0) {
            
            objects = null;

        } else {
            
            objects = new QuestStep[stepCount];
            
            for(int i = 0; i < stepCount; i++) {
                objects[i] = ElementFactory.readAnimation(inputStream,
                        DataLoader.primaryTable, itemTypeTable, pawnTypeTable, elementFactory);
            }
        }

        layer0 = new Cell[width][height];
        layer1 = new Cell[width][height];
        layer2 = new Cell[width][height];
        layer3 = new Cell[width][height];

        items = new ObjectList[width][height];
        entities = new Creature[width][height];
        
        for (byte y = 0; y < height; y++) {
            for (byte x = 0; x < width; x++) {
                
                byte header = inputStream.readByte(); // ( entity flag | items count | number of tiles )
                // The header packs three values. Bits 0-2 give the number of tile ids (0-7), bits
                // 3-6 the number of item ids (0-15), and bit 7 says whether a creature id follows.
                // Example: 0x9A (1001 1010) means 2 tiles, 3 items and a creature. The masks give
                // the same result when the byte is negative after sign extension.
                byte numBoards = (byte) (header & 0x7); // 00000111
                byte numItems = (byte) ((header & 0x78) >> 3); // 01111000
                byte flags = (byte) ((header & 0x80) >> 7); // 10000000

                // The read order per field is fixed: tile shorts, then one creature byte if
                // flagged, then item shorts. Any change here shifts every later field in the
                // stream.
                for (byte t = 0; t < numBoards; t++) {
                    short tileType = inputStream.readShort();
                    Cell cell = (Cell)DataLoader.secondaryTable.get(tileType);
                    // Kinds 0 and 1 hold one cell each, so a second cell of that kind on the same
                    // field replaces the first. Kind 2 fills layer2 first, then layer3. Cells of
                    // any other kind are read and dropped.
                    switch (cell.board.kind) {
                        case 0:
                            layer0[x][y] = cell;
                            break;

                        case 1:
                            layer1[x][y] = cell;
                            break;

                        case 2: {
                            if (layer2[x][y] == null) {
                                layer2[x][y] = cell;
                            } else if (layer3[x][y] == null) {
                                layer3[x][y] = cell;
                            } else {
                                throw new RuntimeException("Could not add additional on field " + x + "/" + y + ", because there is no free room!");
                            }
                        }
                    }
                }

                if (flags > 0) {
                    // The creature id is a single byte indexing pawnTypeTable. The creature starts
                    // with sprite row and column -1 and takes this field as its position.
                    Creature entity = (Pawn)pawnTypeTable.get(inputStream.readByte());
                    setEntityAt((int) x, (int) y, entity);
                    entity.spriteRow = -1;
                    entity.spriteCol = -1;
                    entity.posX = x;
                    entity.posY = y;

                } else {
                    setEntityAt((int) x, (int) y, null);
                }

                for (short i = 0; i < numItems; i++) {
                    Species item = (Species)itemTypeTable.get(inputStream.readShort());
                    addItemAt((int) x, (int) y, item);
                }
            }
        }
        
        // ***MAP_CONTENT***
        String checkCode = inputStream.readUTF();
        // The marker is read right after the last field, so a wrong tile, item or creature count
        // anywhere in the grid shows up here as a mismatch.
        if(!checkCode.equals("***MAP_CONTENT***")) throw new RuntimeException("Check code is not as expected. It should be ***MAP_CONTENT***");

        // Create walls for the map
        GameMap map = this;
        ObjectList obstacles = new ObjectList(20, 10);
        // Coordinates are in pixels. A tile is 32 wide and its centre lies at 32*u + 16, e.g. u =
        // 3 gives 112. The loops walk from the last tile back to 0 and keep x/y and u/v in step.
        for(short x = (short)(16 + ((this.width - 1) << 5)), u = (short)(this.width - 1); u >= 0; x -= 32, u--) {
            for(short y = (short)(16 + ((this.height - 1) << 5)), v = (short)(this.height - 1); v >= 0; y -= 32, v--) {

                // If it is a floor tile, check the four neighbors
                if(map.isInBounds(u, v) && !map.isSolidAt(u, v)) {

                    // Horizontal wall through the tile center, reaching towards the free east/west neighbors
                    boolean rightFree = false, leftFree = false;

                    // isInBounds is checked first because isSolidAt reports out-of-range positions
                    // as not solid, which would count the map border as free.
                    if(map.isInBounds(u + 1, v) && !map.isSolidAt(u + 1, v)) rightFree = true;
                    if(map.isInBounds(u - 1, v) && !map.isSolidAt(u - 1, v)) leftFree = true;

                    if(leftFree) {
                        if(rightFree) addWallSegment(obstacles, (short)(x - 16), y, (short)(x + 16), y);
                        else addWallSegment(obstacles, (short)(x - 16), y, x, y);
                    } else {
                        if(rightFree) addWallSegment(obstacles, x, y, (short)(x + 16), y);
                    }

                    // Vertical wall through the tile center, reaching towards the free north/south neighbors
                    boolean botFree = false, topFree = false;

                    if(map.isInBounds(u, v + 1) && !map.isSolidAt(u, v + 1)) botFree = true;
                    if(map.isInBounds(u, v - 1) && !map.isSolidAt(u, v - 1)) topFree = true;

                    if(topFree) {
                        if(botFree) addWallSegment(obstacles, x, (short)(y - 16), x, (short)(y + 16));
                        else addWallSegment(obstacles, x, (short)(y - 16), x, y);
                    } else {
                        if(botFree) addWallSegment(obstacles, x, y, x, (short)(y + 16));
                    }
                }
            }
        }

        // Each stored segment is a new array, so the pieces built in obstacles are copied, not
        // shared.
        map.wallSegments = new ObjectList();

        // Store the segments with their coordinates ordered from low to high
        short[] segment;
        // After this every segment holds [0] <= [2] and [1] <= [3]. applyEvents relies on it when
        // a tile frees up: it grows segments with [2] += 32 or [3] += 32, and that only moves the
        // far end if the order holds.
        for(short q = 0; q < obstacles.size; q++) {
            segment = new short[4];
            short[] source = (short[])obstacles.get(q);
            segment[0] = (short)Math.min(source[0], source[2]);
            segment[2] = (short)Math.max(source[0], source[2]);
            segment[1] = (short)Math.min(source[1], source[3]);
            segment[3] = (short)Math.max(source[1], source[3]);
            map.wallSegments.add(segment);
        }

    }

    /** Fills passed Array with all tile objects on a given tile. If no tiles are on the given tile, nothing is put into the Vector. */
    public final void collectTilesAt(int paramx, int paramy, ObjectList cells) {

        // The list is cleared first, so an out-of-range position leaves it empty. Cells are added
        // in layer order 0 to 3.
        cells.clear();

        if (paramx < 0 || paramy < 0 || paramx >= width || paramy >= height) {
            return;
        }

        if (layer0[paramx][paramy] != null) {
            cells.add(layer0[paramx][paramy]);
        }

        if (layer1[paramx][paramy] != null) {
            cells.add(layer1[paramx][paramy]);
        }

        if (layer2[paramx][paramy] != null) {
            cells.add(layer2[paramx][paramy]);
        }

        if (layer3[paramx][paramy] != null) {
            cells.add(layer3[paramx][paramy]);
        }
    }

    /** Appends an item entity to the map at position x/y */
    private void addItemAt(int x, int y, Species item) {

        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }

        // A list is created only for the first item on a field. Fields without items keep null,
        // and the removal branch in applyEvents sets a field back to null when its last item goes.
        if (items[x][y] == null) {
            items[x][y] = new ObjectList(1, 1);
        }

        items[x][y].add(item);
    }

    /** Returns the number of items on a given tile, 0 if there are none or the position is invalid */
    public final int countItemsAt(int xpos, int ypos) {

        if (xpos < 0 || ypos < 0 || xpos >= width || ypos >= height) {
            return 0;
        }

        if (items[xpos][ypos] == null) {
            return 0;
        }

        ObjectList list = items[xpos][ypos];

        return list.size;
    }

    /** Returns the list of items on x/y, even when they don't exist, an empty list will be returned then */
    public final ObjectList getItemsAt(int xcoord, int ycoord) {

        if (xcoord < 0 || ycoord < 0 || xcoord >= width || ycoord >= height) {
            return new ObjectList(0, 1);
        }

        // The stored list is returned live, so changes to it change the map. The empty list for a
        // field without items is new on each call and never stored, so adding to it does not reach
        // the map.
        if (items[xcoord][ycoord] == null) {
            return new ObjectList(0, 1);
        } else {
            return items[xcoord][ycoord];
        }
    }

    /** Returns a tile type id: 0 if invalid or blocked, 2 if a creature stands on it, otherwise 3 or 1 from the layers' status. */
    public final byte getTileKind(int xval, int yval) {

        if (xval < 0 || yval < 0 || xval >= width || yval >= height) {
            return 0;
        }

        // Layers are checked in order 0 to 3. Status 0 on any layer returns 0 at once, even after
        // a status 3 or with a creature present. Status 3 gives 3 unless a creature stands on the
        // field, which gives 2. Any other status leaves 1.
        byte retVal = 1;

        if (layer0[xval][yval] != null) {

            if (layer0[xval][yval].getStatus() == 3) {
                retVal = 3;
            } else if (layer0[xval][yval].getStatus() == 0) {
                return 0;
            }
        }

        if (layer1[xval][yval] != null) {

            if (layer1[xval][yval].getStatus() == 3) {
                retVal = 3;
            } else if (layer1[xval][yval].getStatus() == 0) {
                return 0;
            }

        }

        if (layer2[xval][yval] != null) {

            if (layer2[xval][yval].getStatus() == 3) {
                retVal = 3;
            } else if (layer2[xval][yval].getStatus() == 0) {
                return 0;
            }

        }

        if (layer3[xval][yval] != null) {

            if (layer3[xval][yval].getStatus() == 3) {
                retVal = 3;
            } else if (layer3[xval][yval].getStatus() == 0) {
                return 0;
            }

        }

        if (entities[xval][yval] != null) {
            return 2;
        }

        return retVal;
    }

    /** Returns true if a tile at xcoord/ycoord is solid and may not be entered. */
    private boolean isSolidAt(int paramx, int paramy) {

        // Out-of-range positions count as not solid; the wall builder checks isInBounds before
        // calling this.
        if (paramx < 0 || paramy < 0 || paramx >= width || paramy >= height) {
            return false;
        }

        // A tile without any layer counts as solid
        boolean returnVal = true;

        // A field is solid only if every present layer reports isSet(). One layer that does not
        // makes the field free.
        if (layer0[paramx][paramy] != null) {
            returnVal = layer0[paramx][paramy].isSet();
        }

        if (layer1[paramx][paramy] != null) {
            returnVal = returnVal && layer1[paramx][paramy].isSet();
        }

        if (layer2[paramx][paramy] != null) {
            returnVal = returnVal && layer2[paramx][paramy].isSet();
        }

        if (layer3[paramx][paramy] != null) {
            returnVal = returnVal && layer3[paramx][paramy].isSet();
        }

        return returnVal;
    }

    /** Returns an array with the x/y pos of the passed unit, or null if it is not on the map. This method is a linear search. */
    public final byte[] findEntityPosition(Creature unit) {

        // Creatures are compared by reference, not with equals.
        for (byte y = (byte) (height - 1); y >= 0; y--) {
            for (byte x = (byte) (width - 1); x >= 0; x--) {
                if (entities[x][y] == unit) {

                    byte[] pos = new byte[2];
                    pos[0] = x;
                    pos[1] = y;
                    return pos;
                }
            }
        }

        return null;
    }

    /** Returns the creature at xcoord/ycoord, or null if there is none or the position is invalid */
    public final Creature getEntityAt( int xpos,  int ypos) {

        if (xpos < 0 || ypos < 0 || xpos >= width || ypos >= height) {
            return null;
        }

        return entities[xpos][ypos];
    }

    /** Sets the creature at xcoord/ycoord; invalid positions are ignored */
    public final void setEntityAt( int xpos,  int ypos, Creature entity) {

        if (xpos < 0 || ypos < 0 || xpos >= width || ypos >= height) {
            return;
        }

        entities[xpos][ypos] = entity;
    }


    /** Returns true, if any layer of the tile reports a trigger for its board's type id */
    public final boolean isTriggerAt(int x, int y){

        // Unlike the other accessors this has no bounds check: x and y must lie inside the map or
        // the array access throws.
        if(this.layer0[x][y] != null && this.layer0[x][y].shiftBits(this.layer0[x][y].board.typeId) == 1) return true;
        if(this.layer1[x][y] != null && this.layer1[x][y].shiftBits(this.layer1[x][y].board.typeId) == 1) return true;
        if(this.layer2[x][y] != null && this.layer2[x][y].shiftBits(this.layer2[x][y].board.typeId) == 1) return true;
        if(this.layer3[x][y] != null && this.layer3[x][y].shiftBits(this.layer3[x][y].board.typeId) == 1) return true;

        return false;
    }

    /** Returns the list of slots for all pawns on the map whose path state is not 1.
     * The list is built on the first call and cached until the map content changes.
     * */
    public final ObjectList getEntityEvents(int xcoord, int ycoord) {

        // The cached list keeps the slots built with the xcoord/ycoord of the first call. Later
        // arguments are ignored until eventCache is set back to null, which applyEvents does after
        // a creature moves or dies.
        if (this.eventCache != null) {
            return this.eventCache;
        }

        this.eventCache = new ObjectList();
        Creature thing;

        for (int y = this.height - 1; y >= 0; y--) {
            for (int x = this.width - 1; x >= 0; x--) {

                if ((thing = this.entities[x][y]) != null) {

                    // A pawn killed in applyEvents gets pathState 1 and so drops out of this list.
                    if (thing instanceof Pawn && thing.pathState != 1) {
                        this.eventCache.add(new Slot(thing, xcoord, ycoord, x, y));
                    }
                }
            }
        }

        return this.eventCache;
    }

    /**
     * Applies a list of events to the map and its pawns. With previewExecution set, the guarded
     * board, container, hit point, position, modifier, side, slot and direction changes are
     * skipped. Map item changes, creature moves on the grid, death handling, modifier removal,
     * item bag changes and the custom move still run.
     */
    public final static void applyEvents(EffectList moves, GameMap map, boolean previewExecution) throws Exception {

        SlotMap gameInfo = null;

        for (short i = 0; i < moves.size; i++) {

            SlotMap s = (SlotMap)moves.get(i);

            switch (s.kind){
                case 1: // custom move of the active unit, applied after all events
                    // Only the last kind 1 entry is kept. It is applied once after the loop, so it
                    // sees the map after all other events.
                    gameInfo = s;
                    break;

                case 2: // cell modification
                    if(!previewExecution) {
                        ItemContainer board = (ItemContainer)s.getObject((byte) 9);
                        // The type id is changed before the search. findTilesOfType matches boards
                        // by reference, so every field using this board is updated.
                        board.typeId = (byte) s.getShort((byte) 6);
                        ObjectList tiles = map.findTilesOfType(board);
                        for(int k = 0; k < tiles.size; k++) {

                            short[] tileCoord = (short[]) tiles.get(k);
                            // Tile centre in pixels, e.g. tile (2, 4) gives (80, 144).
                            int xPos = (tileCoord[0] << 5) + 16;
                            int yPos = (tileCoord[1] << 5) + 16;

                            if(map.isSolidAt(tileCoord[0], tileCoord[1])) {

                                // The tile is solid now: cut the wall segments that cross or touch it
                                short[] seg;
                                for(int j = 0; j < map.wallSegments.size; j++) {

                                    seg = (short[]) map.wallSegments.get(j);

                                    // Look only at horizontal lines for the right x coord first
                                    if(seg[1] == seg[3] && seg[1] == yPos) {
                                        // Does the segment pass over the tile? Split it
                                        if((seg[0] < xPos && seg[2] > xPos) || (seg[2] < xPos && seg[0] > xPos)) {

                                            // Split example: a segment 48..176 on this row with
                                            // the tile at xPos 112 keeps 48..80, and a new segment
                                            // covers 144..176.
                                            short end = (short)Math.max(seg[0], seg[2]);
                                            seg[0] = (short)Math.min(seg[0], seg[2]);
                                            seg[2] = (short)(xPos - 32);

                                            short[] neo = new short[4];
                                            neo[0] = (short)(xPos + 32);
                                            neo[1] = seg[1];
                                            neo[2] = end;
                                            neo[3] = seg[3];
                                            // The new piece is appended to the list being walked,
                                            // so the loop reaches it later. It starts a tile past
                                            // the centre and matches neither branch.
                                            map.wallSegments.add(neo);

                                        // Does it touch? Shorten it by one tile!
                                        } else if(seg[1] == seg[3] && seg[1] == yPos && (seg[0] == xPos || seg[2] == xPos)){
                                            short lo = (short)Math.min(seg[0], seg[2]);
                                            short hi = (short)Math.max(seg[0], seg[2]);
                                            // Touch example with xPos 112: segment 112..176
                                            // becomes 144..176, and segment 48..112 becomes
                                            // 48..80.
                                            if(lo == xPos) {
                                                seg[0] = (short)(xPos + 32);
                                                seg[2] = hi;
                                            } else {
                                                seg[0] = lo;
                                                seg[2] = (short)(xPos - 32);
                                            }
                                        }
                                    }

                                    // Look only at vertical lines for the right x val first
                                    if(seg[0] == seg[2] && seg[0] == xPos) {

                                        // Does the segment pass over the tile? Split it
                                        if((seg[1] < yPos && seg[3] > yPos) || (seg[3] < yPos && seg[1] > yPos)) {

                                            short end = (short)Math.max(seg[1], seg[3]);
                                            seg[1] = (short)Math.min(seg[1], seg[3]);
                                            seg[3] = (short)(yPos - 32);

                                            short[] neo = new short[4];
                                            neo[0] = seg[0];
                                            neo[1] = (short)(yPos + 32);
                                            neo[2] = seg[0];
                                            neo[3] = end;
                                            map.wallSegments.add(neo);

                                        // Does it touch? Shorten it by one tile!
                                        } else if(seg[0] == seg[2] && seg[0] == xPos && (seg[1] == yPos || seg[3] == yPos)) {
                                            short lo = (short)Math.min(seg[1], seg[3]);
                                            short hi = (short)Math.max(seg[1], seg[3]);
                                            if(lo == yPos) {
                                                seg[1] = (short)(yPos + 32);
                                                seg[3] = hi;
                                            } else {
                                                seg[1] = lo;
                                                seg[3] = (short)(yPos - 32);
                                            }
                                        }
                                    }
                                }

                            } else {

                                // The tile is free now: find the wall segments ending next to it
                                // and extend or join them across the tile
                                short[] left1 = null;
                                short[] right1 = null;
                                short[] top1 = null;
                                short[] bot1 = null;

                                for(int j = 0; j < map.wallSegments.size && (left1 == null || right1 == null || top1 == null || bot1 == null); j++) {
                                    short[] seg = (short[]) map.wallSegments.get(j);

                                    // Look at all the horizontal lines first
                                    if(seg[1] == seg[3] && seg[1] == yPos) {

                                        // A neighbouring segment ends exactly one tile short of
                                        // the centre: its high end at xPos - 32 (left) or its low
                                        // end at xPos + 32 (right). Vertical segments are matched
                                        // the same way against yPos.
                                        if(Math.max(seg[0], seg[2]) == xPos - 32) {
                                            left1 = seg;
                                        } else if(Math.min(seg[0], seg[2]) == xPos + 32) {
                                            right1 = seg;
                                        }

                                    // Look at all the vertical lines
                                    } else if(seg[0] == seg[2] && seg[0] == xPos) {
                                        if(Math.max(seg[1], seg[3]) == yPos - 32) {
                                            top1 = seg;
                                        } else if(Math.min(seg[1], seg[3]) == yPos + 32) {
                                            bot1 = seg;
                                        }
                                    }

                                }

                                // Join example: 48..80 and 144..176 with xPos 112 become one
                                // segment 48..176, and the right piece is removed. With only one
                                // neighbour the segment grows by 32 to reach the centre. With
                                // none, nothing changes and no segment is created.
                                if(left1 != null && right1 != null) {
                                    left1[0] = (short)Math.min(left1[0], left1[2]);
                                    left1[2] = (short)Math.max(right1[0], right1[2]);
                                    map.wallSegments.remove(right1);
                                } else if(left1 != null) {
                                    left1[0] = (short)Math.min(left1[0], left1[2]);
                                    // This extends the high end only because stored segments keep
                                    // [0] <= [2].
                                    left1[2] += 32;
                                } else if(right1 != null) {
                                    right1[2] = (short)Math.max(right1[0], right1[2]);
                                    right1[0] -= 32;
                                }

                                if(top1 != null && bot1 != null) {
                                    top1[1] = (short)Math.min(top1[1], top1[3]);
                                    top1[3] = (short)Math.max(bot1[1], bot1[3]);
                                    map.wallSegments.remove(bot1);
                                } else if(top1 != null) {
                                    top1[1] = (short)Math.min(top1[1], top1[3]);
                                    top1[3] += 32;
                                } else if(bot1 != null) {
                                    bot1[3] = (short)Math.max(bot1[1], bot1[3]);
                                    bot1[1] -= 32;
                                }

                            }
                        }
                    }
                    break;

                case 3: { // item removal
                    Object triad = s.getObject((byte) 9);
                    Species item = (Species)DataLoader.tertiaryTable.get(s.getShort((byte) 1));

                    // Container removal is skipped in preview, but the map branch below also runs
                    // in preview.
                    if (triad != null && triad instanceof ItemContainer) { // remove item from container
                        ItemContainer c = (ItemContainer) triad;
                        if(!previewExecution) {
                            c.removeItem(item);
                        }
                    } else { // remove item from map

                        int xCoord = s.getShort((byte) 11);
                        int yCoord = s.getShort((byte) 12);

                        if(!(xCoord < 0 || yCoord < 0 || xCoord >= map.width || yCoord >= map.height)) {
                            if(map.items[xCoord][yCoord] != null) {
                                map.items[xCoord][yCoord].remove(item);
                                if(map.items[xCoord][yCoord].size == 0){
                                    // The empty list is dropped so the field returns to null,
                                    // which countItemsAt and getItemsAt treat as no items.
                                    map.items[xCoord][yCoord] = null;
                                }
                            }
                        }
                    }
                }
                break;

                case 4: { // item addition
                    Object container = s.getObject((byte) 9);
                    Species item = (Species)DataLoader.tertiaryTable.get(s.getShort((byte) 1));

                    if (container != null && container instanceof ItemContainer) { // ADD item TO container
                        ItemContainer c = (ItemContainer) container;
                        if(!previewExecution) {
                            c.addItem(item);
                        }
                    } else { // ADD item TO map
                        short xpos = s.getShort((byte) 11);
                        short ypos = s.getShort((byte) 12);
                        // addItemAt ignores positions outside the map.
                        map.addItemAt((int)xpos, (int)ypos, item);
                    }
                }
                break;

                case 5: { // creature move

                    short startx = s.getShort((byte) 3);
                    short starty = s.getShort((byte) 4);

                    Creature u = null;
                    // Nothing happens if no creature stands on the start field.
                    if ((u = map.getEntityAt((int) startx, (int) starty)) != null) {

                        u.spriteDir = (byte) s.getShort((byte) 0);

                        // Directions outside 0-7 leave boundsW unchanged.
                        switch (s.getShort((byte) 0)){
                            case 0:
                                u.boundsW = 37;
                                break;
                            case 1:
                            case 2:
                            case 3:
                                u.boundsW = 36;
                                break;
                            case 4:
                                u.boundsW = 38;
                                break;
                            case 5:
                            case 6:
                            case 7:
                                u.boundsW = 39;
                                break;
                        }

                        short targetx = s.getShort((byte) 11);
                        short targety = s.getShort((byte) 12);

                        // The start is cleared before the target is set, so a move onto the same
                        // field leaves the creature in place.
                        map.setEntityAt((int) startx, (int) starty, null);
                        map.setEntityAt(targetx, targety, u);

                        u.posX = (byte) s.getShort((byte) 11);
                        u.posY = (byte) s.getShort((byte) 12);

                        // The pawn whose frame is set is looked up by id (key 2), not taken from
                        // the grid.
                        Pawn p = (Pawn)DataLoader.quinaryTable.get(s.getShort((byte) 2));
                        p.frame = (byte) s.getShort((byte) 13);
                        // Positions changed, so the cached event list is dropped.
                        map.eventCache = null;
                    }
                }
                break;

                case 6: { // damage

                    Pawn u = (Pawn)DataLoader.quinaryTable.get(s.getShort((byte) 2));

                    if(!previewExecution) {
                        u.setHp((short) (u.hp - s.getShort((byte) 5)));
                    }

                    // The death check also runs in preview, against the current hp, since the
                    // subtraction above is skipped there.
                    if(u.hp <= 0) {

                        // Drop the items of the dead pawn onto its tile
                        byte[] pos = map.findEntityPosition(u);
                        ObjectList inventory = u.inventory;

                        // Drop order: inventory first, then equipment in Creature.slotOrder order,
                        // then the accessory, all on the pawn's own field.
                        for(short j = 0; j < inventory.size; j++) {
                            map.addItemAt(pos[0], pos[1], (Species) inventory.get(j));
                        }
                        // Equipment items of the pawn
                        for(int j = 0; j < Creature.slotOrder.length; j++) {
                            if(u.equipment[Creature.slotOrder[j]] != null) {
                                map.addItemAt(pos[0], pos[1], u.equipment[Creature.slotOrder[j]]);
                                u.unequip(u.equipment[Creature.slotOrder[j]]);
                            }
                        }
                        if(u.accessory != null) map.addItemAt(pos[0], pos[1], u.accessory);

                        // pathState 1 excludes the pawn from getEntityEvents. The cache is reset
                        // so the next call rebuilds without it.
                        u.pathState = 1;
                        map.setEntityAt((int) pos[0], (int) pos[1], null);
                        map.eventCache = null;
                    }
                }
                break;

                case 13: {
                    if(!previewExecution) {
                        Pawn p = (Pawn)DataLoader.quinaryTable.get(s.getShort((byte) 2));
                        p.setPosition(s.getShort((byte) 11), s.getShort((byte) 12));
                    }
                }
                break;

                // Add a modifier to a pawn
                case 16: {
                    if(!previewExecution) {
                        Pawn pawn = (Pawn) DataLoader.quinaryTable.get(s.getShort((byte) 2));
                        Glyph m = new Glyph((byte) s.getShort((byte) 19), s.getShort((byte) 17), s.getShort((byte) 20), s.getShort((byte) 18));
                        pawn.addEffect(m);
                    }
                }
                break;

                // Remove a modifier from a pawn
                case 17: {
                    Pawn u = (Pawn)DataLoader.quinaryTable.get(s.getShort((byte) 2));
                    Glyph t = new Glyph((byte) s.getShort((byte) 19), (byte) s.getShort((byte) 17), -1, -1);
                    u.effects.remove(t);
                    u.recalcStats();
                }
                break;

                case 18: {
                    if(!previewExecution) {
                        Pawn u = (Pawn) DataLoader.quinaryTable.get(s.getShort((byte) 2));
                        u.side = (byte) s.getShort((byte) 27);
                    }
                }
                break;

                case 11: {

                    if(!previewExecution) {
                        Pawn u = (Pawn) DataLoader.quinaryTable.get(s.getShort((byte) 2));
                        // The slot packs the active unit's spriteRow and spriteCol together with
                        // the target x/y.
                        u.slot = new Integer(Creature.packFour(SaveManager.getActiveUnit().spriteRow, SaveManager.getActiveUnit().spriteCol, s.getShort((byte) 11), s.getShort((byte) 12)));
                    }
                }
                break;

                case 15: { // direction change
                    if(!previewExecution) {
                        Pawn u = (Pawn) DataLoader.quinaryTable.get(s.getShort((byte) 2));
                        u.spriteDir = (byte) s.getShort((byte) 0);
                    }
                }
                break;

                case 8: {
                    String itemType = Config.getNameById(s.getShort((byte) 22));
                    String causeType = Config.getNameById(s.getShort((byte) 21));

                    SaveManager.itemBag.put(itemType, causeType);
                }
                break;

                case 9: {
                    String itemType = Config.getNameById(s.getShort((byte) 22));
                    SaveManager.itemBag.remove(itemType);
                }
                break;
            }
        }

        // Apply the custom move of the active unit
        if(gameInfo != null) {

            // The active unit's recorded field, read before any change.
            byte posx = SaveManager.getActiveUnit().posX;
            byte posy = SaveManager.getActiveUnit().posY;

            short targetx = gameInfo.getShort((byte) 11);
            short targety = gameInfo.getShort((byte) 12);
            short side = gameInfo.getShort((byte) 24);

            // Clear the active unit's old tile
            if(map.getEntityAt((int)posx, (int)posy) == SaveManager.getActiveUnit()){
                map.setEntityAt((int) posx, (int) posy, null);
            }

            // spriteRow is read before setTints, which receives it as its first argument.
            byte where = SaveManager.getActiveUnit().spriteRow;
            Creature w = null;
            // A UnitData on the target moves to the active unit's old field, so the two swap. A
            // creature of any other type on the target is overwritten below.
            if((w = map.getEntityAt(targetx, targety)) != null && w instanceof UnitData && map.isInBounds(posx, posy)) { // Swap a unit on the target onto the old tile
                map.setEntityAt(posx, posy, (UnitData)w);
                UnitData u = (UnitData)w;
                u.posX = posx;
                u.posY = posy;
            }
            SaveManager.setTints(where, side, targetx, targety);

            // Outside the map the active unit is not placed, though its old field has already been
            // cleared.
            if(map.isInBounds(targetx, targety)) {
                map.setEntityAt(targetx, targety, SaveManager.getActiveUnit());
            }

            Creature u = SaveManager.getActiveUnit();
            u.spriteDir = (byte) gameInfo.getShort((byte) 0);
            // A creature on the target may have been overwritten, so the cached event list is dropped.
            map.eventCache = null;
        }
    }

    public final boolean isInBounds(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return false;
        }
        return true;
    }

    /**
     * Function to find the location of tiles on the map that use the passed
     * board as part of their contents.
     */
    public final ObjectList findTilesOfType(ItemContainer board) {

        // Returns one short[]{x, y} per match. A field is listed once per matching layer, so it
        // appears twice when layer2 and layer3 share the board.
        ObjectList list = new ObjectList();
        ObjectList temp = new ObjectList(4, 1);

        for (short x = 0; x < width; x++) {
            for (short y = 0; y < height; y++) {
                temp.clear();
                this.collectTilesAt(x, y, temp);
                Cell t = null;
                for (int i = temp.size - 1; i >= 0; i--) {
                    t = (Cell) temp.get(i);
                    if (t.board == board) {
                        list.add(new short[]{x, y});
                    }
                }
            }
        }

        return list;
    }

    /**
     * Adds the segment (x1,y1)-(x2,y2) to segments, or merges it into an existing segment on the
     * same line that shares an endpoint. The search runs newest first and merges at most once.
     * Example: existing (48,80,80,80) and new (80,80,112,80) share 80 (B == C), so the existing
     * one becomes (48,80,112,80).
     */
    private final static void addWallSegment(ObjectList segments, short x1, short y1, short x2, short y2) {
        // Check if any obstacle joins it!

        boolean connected = false;
        int lastVal = segments.size - 1;
        short[] tempSeg;

        for(short q = (short)lastVal; q >= 0 && !connected; q--) { // Stop at the first merge

            tempSeg = (short[]) segments.get(q);

            short seg[] = tempSeg;

            // A segment identical to the new one, in either direction, is passed over rather than
            // merged. If nothing else matches, the duplicate is added.
            if(seg[0] == x1 && seg[1] == y1 && seg[2] == x2 && seg[3] == y2) continue; // must not be equal wall!
            if(seg[0] == x2 && seg[1] == y2 && seg[2] == x1 && seg[3] == y1) continue; // must not be equal wall inverted!

            // The same axis means both vertical with equal x, or both horizontal with equal y.
            // Segments on one line that overlap without sharing an endpoint are not merged.
            if((seg[0] == seg[2] && x1 == x2 && seg[0] == x1) || (seg[1] == seg[3] && y1 == y2 && seg[1] == y1)) { // They need to be on the same axis to merge
                // SEG:  A#.#B .. NEW:  #C.D#

                if(seg[2] == x1 && seg[3] == y1) { // B == C
                    // Extend B to D!
                    seg[2] = x2;
                    seg[3] = y2;
                    connected = true;
                } else if(seg[2] == x2 && seg[3] == y2) { // B == D
                    // Extend B to C!
                    seg[2] = x1;
                    seg[3] = y1;
                    connected = true;
                } else if(seg[0] == x1 && seg[1] == y1) { // A == C
                    // Extend A to D!
                    seg[0] = x2;
                    seg[1] = y2;
                    connected = true;
                } else if(seg[0] == x2 && seg[1] == y2) { // A == D
                    // Extend A to C!
                    seg[0] = x1;
                    seg[1] = y1;
                    connected = true;
                }
            }
        }

        if(!connected) {
            segments.add(new short[]{x1, y1, x2, y2});
        }
    }

}
