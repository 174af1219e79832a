/*
 * Holds a unit's attributes, reach values, saves, feats and skills on top of Creature. recalcStats
 * turns them into Creature's base values through fixed threshold tables, then calls the superclass
 * version. Units are built from literal arrays, from an index-based save record, or from a record
 * carrying full species data that registers new species in the DataLoader tables. setStat and
 * getStat reach every stored value by a numeric code, and each setStat call reruns recalcStats.
 * setPosition places a unit beside the active unit on MapRenderer.currentMap, and setHp handles a
 * unit dropping to zero hit points.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Every constructor sets all six core stats and the bounds from kindOf(sizeCode), and finishes
 * with recalcStats.
 */
public final class UnitData extends Creature {

    public String	name;
    public short	sizeCode;
    /**
     * Index in DataLoader.tertiaryTable of the species setHp makes when this unit reaches zero hit
     * points; -1 until then. It is saved and read back, so the entry is reused.
     */
    public int		cacheIndex = -1;
    public byte		strength = 10, dexterity = 9, constitution = 12;
    public byte		wisdom = 12, intellect = 11, charisma = 10;
    private byte	reachA = -1, reachB = -1, reachC = -1, reachD = -1,
	reachE = -1, reachF = -1, reachG = -1;
    /**
     * Base saves, reached through setStat/getStat codes 2, 3, 4 and 1; saveBaseAll feeds the
     * rating behind baseReach.
     */
    private byte	saveFortBase = -1, saveRefBase = -1, saveWillBase = -1, saveBaseAll = -1;
    /**
     * Totals reset to the bases by recalcStats and shifted by applyStat; getStat returns them when
     * add is set.
     */
    private byte	fortTotal = -1, refTotal = -1, willTotal = -1;
    /**
     * Stream records carry only the feats their size code selects, so the others stay -1.
     */
    private byte	featA = -1, featB = -1, featC = -1, featD = -1, featE = -1,
	featF = -1, featG = -1, featH = -1, featI = -1, featJ = -1;
    private byte	skillA = -1, skillB = -1, skillC = -1, skillD = -1, skillE = -1,
	skillF = -1, skillG = -1, skillH = -1;
    public byte		armorBase;
    public byte		extraCount;
    /**
     * Stored in a record only when baseMaxMp is above 0; extraCount counts the entries read as
     * anything but -1.
     */
    public byte[]	extraBytes = { -1, -1, -1, -1 };
    public ObjectList	inventory2;
    private byte	category;

    /**
     * Maps the powers of two from 2 to 256 to 0 through 7, so 16 gives 3; any other value, 512
     * included, gives 8.
     */
    public static
    final byte levelIndexOf(short level) {

	switch (level) {
	case 2:
	    return 0;
	case 4:
	    return 1;
	case 8:
	    return 2;
	case 16:
	    return 3;
	case 32:
	    return 4;
	case 64:
	    return 5;
	case 128:
	    return 6;
	case 256:
	    return 7;
	}

	return 8;
    }

    /**
     * Array positions scatter into the fields as assigned below. core needs 6 entries, reach 7,
     * saves 4 (reflex, will, shared base, fortitude) and skills 8. feats may be null; otherwise it
     * needs 10 entries. hp and mp are each passed twice to Creature.
     */
    public UnitData(String name, short sizeCode, byte category, short hp, short mp,
	    byte[] core, byte[] reach, byte[] saves, byte[] feats, byte[] skills,
	    int[] parts, ObjectList inventory2) {

	super(hp, hp, mp, mp, null, null, -1, 0, -1, -1, 14, parts, null);

	this.name = name;
	this.sizeCode = sizeCode;
	this.category = category;
	this.inventory2 = inventory2;
	// kindOf throws on any size code outside its table, so an unknown code fails before any stat
	// is set.
	switch (kindOf(sizeCode)) {
	    case 0:
	    boundsX = 45;
	    boundsY = 103;
	    boundsW = 38;
	    boundsH = 4;
	    break;

	    case 1:
	    boundsX = 44;
	    boundsY = 105;
	    boundsW = 38;
	    boundsH = 4;
	    break;

	    case 2:
	    boundsX = 43;
	    boundsY = 104;
	    boundsW = 38;
	    boundsH = 4;
	    break;

	    default:
	    throw new RuntimeException("Error: " +
		    kindOf(sizeCode));
	}

	// Core stats.
	charisma = core[0];
	dexterity = core[1];
	constitution = core[2];
	intellect = core[3];
	wisdom = core[4];
	strength = core[5];

	// Reach values.
	reachB = reach[0];
	reachC = reach[1];
	reachA = reach[2];
	reachD = reach[3];
	reachF = reach[4];
	reachG = reach[5];
	reachE = reach[6];

	// Saves.
	saveRefBase = saves[0];
	saveWillBase = saves[1];
	saveBaseAll = saves[2];
	saveFortBase = saves[3];

	// Feats (optional).
	if (feats != null) {
	    featA = feats[0];
	    featB = feats[1];
	    featC = feats[2];
	    featE = feats[3];
	    featD = feats[4];
	    featF = feats[5];
	    featG = feats[6];
	    featI = feats[7];
	    featH = feats[8];
	    featJ = feats[9];
	}

	// Skills.
	skillF = skills[0];
	skillE = skills[1];
	skillB = skills[2];
	skillC = skills[3];
	skillH = skills[4];
	skillD = skills[5];
	skillA = skills[6];
	skillG = skills[7];

	recalcStats();
    }

    /**
     * Record layout: four shorts and eight part bytes for Creature, six bytes of path, sprite and
     * position state, one tertiaryTable index per entry of Creature.slotOrder, a byte-counted list
     * of Glyph effects, the readFields block, cacheIndex, actionPoints, and a short-counted list
     * of inventory indices. Java evaluates the super arguments left to right, so they are read in
     * the order written.
     */
    public UnitData(DataInputStream dis)
    throws IOException {

	super(dis.readShort(), dis.readShort(),
		dis.readShort(), dis.readShort(),
		null, null, -1, 0, -1, -1, 14,
		new int[] {
		    (int) dis.readByte(),
		    (int) dis.readByte(),
		    (int) dis.readByte(),
		    (int) dis.readByte(),
		    (int) dis.readByte(),
		    (int) dis.readByte(),
		    (int) dis.readByte(),
		    (int) dis.readByte() },
		    null);

	pathState = dis.readByte();
	spriteDir = dis.readByte();
	spriteRow = dis.readByte();
	spriteCol = dis.readByte();
	posX = dis.readByte();
	posY = dis.readByte();

	// One table index per equipment slot, -1 for an empty slot.
	for (short i = 0; i < Creature.slotOrder.length; ++i) {
	    byte slot = Creature.slotOrder[i];
	    short ind;

	    if ((ind = dis.readShort()) == -1)
		setSlot(null, (short) slot);
	    else
		setSlot((Species) DataLoader.tertiaryTable.get(ind),
			(short) slot);
	}

	int max = (int) dis.readByte();
	for (int i = 0; i < max; ++i)
	    addEffect(new Glyph(dis));

	readFields(dis);
	cacheIndex = dis.readInt();
	actionPoints = dis.readByte();

	max = dis.readShort();
	// These are the tertiaryTable indices that save writes with indexOf.
	for (int i = 0; i < max; ++i)
	    addToInventory((Species) DataLoader.tertiaryTable.get(dis.readShort()));

	recalcStats();
    }

    public
    final String getName() {
	return name;
    }

    /**
     * Thresholds: 8 or less gives -2, 9 to 10 gives -1, 11 to 13 gives 0, 14 to 16 gives 1, 17 to
     * 18 gives 2, 19 gives 3, and anything above 19 jumps to 5.
     */
    public static final byte modifier(int attr) {
	if (attr <= 8)
	    return -2;

	if (attr <= 10)
	    return -1;

	if (attr <= 13)
	    return 0;

	if (attr <= 16)
	    return 1;

	if (attr <= 18)
	    return 2;

	if (attr <= 19)
	    return 3;

	return 5;
    }

    /**
     * Example: wisdom 12, intellect 11, constitution 12 and saveBaseAll 3 give baseRange 15,
     * armorBase 4 + 1 = 5, baseAttack 4 and baseDefense 2. The rating is 3 + 0 = 3, so baseReach
     * is -1. baseSpeed is 1 + 1 = 2, and baseAccuracy is 0.
     */
    public final void recalcStats() {

	// Base save bonuses.
	fortTotal = saveFortBase;
	willTotal = saveWillBase;
	refTotal = saveRefBase;

	if (wisdom <= 8)
	    baseRange = 13;
	else if (wisdom <= 10)
	    baseRange = 14;
	else if (wisdom <= 12)
	    baseRange = 15;
	else if (wisdom <= 14)
	    baseRange = 16;
	else if (wisdom <= 16)
	    baseRange = 17;
	else if (wisdom <= 18)
	    baseRange = 18;
	else if (wisdom <= 19)
	    baseRange = 19;
	else
	    baseRange = 21;

	// With saveBaseAll at its -1 default and constitution 12, the rating is -1, giving baseReach
	// -3.
	int rating = saveBaseAll + modifier(constitution);

	if (rating <= -1)
	    baseReach = -3;
	else if (rating <= 1)
	    baseReach = -2;
	else if (rating <= 3)
	    baseReach = -1;
	else if (rating <= 4)
	    baseReach = 0;
	else if (rating <= 5)
	    baseReach = 1;
	else if (rating <= 6)
	    baseReach = 2;
	else if (rating <= 8)
	    baseReach = 3;
	else if (rating <= 11)
	    baseReach = 4;
	else if (rating <= 14)
	    baseReach = 5;
	else if (rating <= 17)
	    baseReach = 6;
	else if (rating <= 19)
	    baseReach = 7;
	else
	    baseReach = 8;

	if (strength <= 8)
	    baseHit = -1;
	else if (strength <= 13)
	    baseHit = 0;
	else if (strength <= 16)
	    baseHit = 1;
	else if (strength <= 18)
	    baseHit = 2;
	else if (strength <= 19)
	    baseHit = 3;
	else
	    baseHit = 4;

	if (strength <= 16)
	    baseDodge = 0;
	else if (strength <= 19)
	    baseDodge = 1;
	else
	    baseDodge = 2;

	if (constitution <= 17)
	    baseTempo = 3;
	else if (constitution <= 19)
	    baseTempo = 4;
	else
	    baseTempo = 5;

	// Armor value from intelligence, then raised by wisdom.
	if (intellect <= 8)
	    armorBase = 3;
	else if (intellect <= 13)
	    armorBase = 4;
	else if (intellect <= 17)
	    armorBase = 5;
	else if (intellect <= 19)
	    armorBase = 6;
	else
	    armorBase = 7;

	if (wisdom <= 9)
	    armorBase = armorBase;
	else if (wisdom <= 13)
	    ++armorBase;
	else if (wisdom <= 17)
	    armorBase += 2;
	else if (wisdom <= 19)
	    armorBase += 3;
	else
	    armorBase += 4;

	if (constitution <= 8) {
	    baseAttack = 2;
	    baseDefense = 0;
	} else if (constitution <= 10) {
	    baseAttack = 3;
	    baseDefense = 1;
	} else if (constitution <= 13) {
	    baseAttack = 4;
	    baseDefense = 2;
	} else if (constitution <= 16) {
	    baseAttack = 5;
	    baseDefense = 3;
	} else if (constitution <= 18) {
	    baseAttack = 6;
	    baseDefense = 4;
	} else if (constitution <= 19) {
	    baseAttack = 7;
	    baseDefense = 4;
	} else {
	    baseAttack = 7;
	    baseDefense = 5;
	}

	// Constitution sets speed and accuracy first, and the wisdom step adds to them, so the order
	// matters. Constitution 18 with wisdom 16 gives speed 4 + 3 = 7 and accuracy 1 + 1 = 2.
	if (constitution <= 9) {
	    baseSpeed = 0;
	    baseAccuracy = 0;
	} else if (constitution <= 12) {
	    baseSpeed = 1;
	    baseAccuracy = 0;
	} else if (constitution <= 15) {
	    baseSpeed = 2;
	    baseAccuracy = 0;
	} else if (constitution <= 17) {
	    baseSpeed = 3;
	    baseAccuracy = 1;
	} else if (constitution <= 19) {
	    baseSpeed = 4;
	    baseAccuracy = 1;
	} else {
	    baseSpeed = 5;
	    baseAccuracy = 2;
	}

	if (wisdom <= 9)
	    baseSpeed = baseSpeed;
	else if (wisdom <= 12)
	    ++baseSpeed;
	else if (wisdom <= 15)
	    baseSpeed += 2;
	else if (wisdom <= 17) {
	    baseSpeed += 3;
	    ++baseAccuracy;
	} else if (wisdom <= 19) {
	    baseSpeed += 4;
	    ++baseAccuracy;
	} else {
	    baseSpeed += 4;
	    baseAccuracy += 2;
	}

	super.recalcStats();
    }

    /**
     * Searches a 9 by 9 window centred on the cursor, wave by wave, for tiles of kind 1. It
     * returns the tile from the first such wave that is nearest to args by Chebyshev distance. It
     * returns args when no kind 1 tile is reached inside the window.
     */
    private static
    byte[] findStepTo (byte[] args, int cursorX, int cursorY) {
	byte[][] edit = new byte[9][9];

	GameMap map = MapRenderer.currentMap;
	// sizeX >> 1 is 4, so grid cell (i, j) stands for map tile (cursorX + i - 4, cursorY + j - 4).
	// Tiles of kind 0 become -1 and are never reached; the rest start at -2.
	int sizeX = edit.length;
	int sizeY = edit[0].length;

	// Copy the map around the cursor into the "edit" array.
	for (int i = 0; i < sizeX; ++i)
	    for (int j = 0; j < sizeY; ++j)
		if (map.getTileKind(i - (sizeX >> 1) + cursorX,
			    j - (sizeY >> 1) + cursorY) == 0)
		    edit[i][j] = -1;
		else
		    edit[i][j] = -2;

	// The centre is the start position.
	edit[sizeX >> 1][sizeY >> 1] = 0;

	// count numbers the wave being marked, and each newly reached cell takes that number.
	byte count = 0;
	boolean updated = true;
	ObjectList gotMap = new ObjectList();

	// Stops after the first wave that collects a kind 1 tile, or after a wave that marks nothing.
	// A cell marked in the current pass holds count, not count - 1, so it cannot spread within the
	// same pass.
	loop: while (updated)
	    if (gotMap.size != 0)
		break loop;
	    else {
		++count;
		updated = false;

		// Spread one step from the cells reached in the previous wave.
		for (int i = 0; i < edit.length; ++i)
		    for (int j = 0; j < edit[0].length; ++j) {
			// minus 1 from count for "adjacent to"
			if ((edit[i][j]) == -2 &&
			    Pawn.hasNeighbor(edit, i, j, (byte) (count - 1))) {
			    edit[i][j] = count;
			    updated = true;

			    // Collect the reached tiles of kind 1.
			    if (map.getTileKind(i - (sizeX >> 1) + cursorX,
					j - (sizeY >> 1) + cursorY) == 1)
				gotMap.add(new byte[] {
					(byte) (i - (sizeX >> 1) + cursorX),
					(byte) (j - (sizeY >> 1) + cursorY) });
			}
		    }
	    }

	// Only a strictly smaller distance replaces the choice, so ties keep the earlier tile in scan
	// order. With args (5, 5), the candidates (4, 6) at distance 1 and (7, 5) at distance 2 yield
	// (4, 6).
	int test = -1;
	int diff = Integer.MAX_VALUE;

	// Pick the collected tile nearest to args (Chebyshev distance).
	for (int i = 0; i < gotMap.size; ++i) {
	    byte[] tiles = (byte[]) gotMap.get(i);
	    int distance = Math.max(Math.abs(args[0] - tiles[0]),
		    Math.abs(args[1] - tiles[1]));

	    if (distance < diff) {
		diff = distance;
		test = i;
	    }
	}

	if (test != -1)
	    return (byte[]) gotMap.get(test);

	return args;
    }

    /**
     * The cursor goes to spriteRow/spriteCol, and posX/posY come from the base. For caseID 1 and
     * 2, the base is first shifted by a table keyed on the active unit's spriteDir; a direction
     * outside 0 to 7 leaves it unshifted. With caseID 2, spriteDir 5 and base (10, 7), the target
     * is (10, 6).
     */
    public final void setPosition(byte cursorX, byte cursorY, byte baseX, byte baseY) {
	byte posX = 0;
	byte posY = 0;
	byte[] norm = {baseX, baseY};

	// 0: this is the active unit; 1 and 2: placed beside the active unit by its facing.
	byte caseID;
	if (this == SaveManager.getActiveUnit())
	    caseID = 0;
	else
	    switch (kindOf(sizeCode)) {
	    case 0:
		// A kind 0 unit takes the first table only while the active unit is
		// SaveManager.secondaryUnit.
		caseID = (SaveManager.getActiveUnit() == SaveManager.secondaryUnit)?
		    (byte) 1 : 2;
		break;
	    case 1:
		caseID = 1;
		break;
	    case 2:
		caseID = 2;
		break;
	    default:
		caseID = 3;
		break;
	    }

	if (caseID == 1) {
	    switch (SaveManager.getActiveUnit().spriteDir) {
	    case 0:
		norm[0] = (byte) (baseX - 1);
		norm[1] = (byte) (baseY + 1);
		break;

	    case 1:
		norm[0] = (byte) (baseX - 1);
		norm[1] = baseY;
		break;

	    case 2:
		norm[0] = (byte) (baseX - 1);
		norm[1] = (byte) (baseY - 1);;
		break;

	    case 3:
		norm[0] = baseX;
		norm[1] = (byte) (baseY + 1);
		break;

	    case 4:
		norm[0] = (byte) (baseX + 1);
		norm[1] = (byte) (baseY - 1);
		break;

	    case 5:
		norm[0] = (byte) (baseX + 1);
		norm[1] = baseY;
		break;

	    case 6:
		norm[0] = (byte) (baseX + 1);
		norm[1] = (byte) (baseY - 1);
		break;

	    case 7:
		norm[0] = baseX;
		norm[1] = (byte) (baseY + 1);
		break;
	    }

	    // The search is centred on the base tile; the shifted tile only ranks candidates by
	    // distance and comes back unchanged if none is found.
	    if (MapRenderer.currentMap.getTileKind(
			norm[0], norm[1]) != 1) {
		norm = findStepTo(norm, baseX, baseY);
	    }
	} else
	if (caseID == 2) {
	    switch (SaveManager.getActiveUnit().spriteDir) {
	    case 0:
		norm[0] = (byte) (baseX + 1);
		norm[1] = (byte) (baseY + 1);
		break;

	    case 1:
		norm[0] = baseX;
		norm[1] = (byte) (baseY + 1);
		break;

	    case 2:
		norm[0] = (byte) (baseX - 1);
		norm[1] = (byte) (baseY + 1);
		break;

	    case 3:
		norm[0] = (byte) (baseX - 1);
		norm[1] = baseY;
		break;

	    case 4:
		norm[0] = (byte) (baseX - 1);
		norm[1] = (byte) (baseY - 1);;
		break;

	    case 5:
		norm[0] = baseX;
		norm[1] = (byte) (baseY - 1);
		break;

	    case 6:
		norm[0] = (byte) (baseX + 1);
		norm[1] = (byte) (baseY + 1);
		break;

	    case 7:
		norm[0] = (byte) (baseX + 1);
		norm[1] = baseY;
		break;
	    }

	    if (MapRenderer.currentMap.getTileKind(
			norm[0], norm[1]) != 1) {
		norm = findStepTo(norm, baseX, baseY);
	    }
	}

	posX = norm[0];
	posY = norm[1];

	spriteRow = cursorX;
	spriteCol = cursorY;
	this.posX = posX;
	this.posY = posY;
    }

    /**
     * Groups size codes: 2, 4 and 512 give 0; 64, 128 and 256 give 1; 8, 16 and 32 give 2; any
     * other code throws.
     */
    public static
    final byte kindOf(short foot) {
	switch (foot) {
	    case 2:
	    case 4:
	    case 512:
	    return 0;

	    case 64:
	    case 128:
	    case 256:
	    return 1;

	    case 8:
	    case 16:
	    case 32:
	    return 2;

	    default:
	    throw new RuntimeException("Error: " + foot);
	}
    }

    /**
     * Sets the given stat to the amount and recalculates the derived values.
     */
    public
    final void setStat(byte kindB, int amt8b) {

	// Codes: 100 to 105 core attributes, 1 to 4 saves, 21 to 27 reach, 30 to 39 feats, 50 to 57
	// skills, 60 and 61 maxMp and maxHp. Unknown codes throw before recalcStats runs. Byte fields
	// keep only the low eight bits, so 130 is stored as -126.
	switch (kindB) {
	    case 100:
	    strength = (byte) amt8b;
	    break;

	    case 101:
	    dexterity = (byte) amt8b;
	    break;

	    case 104:
	    intellect = (byte) amt8b;
	    break;

	    case 102:
	    constitution = (byte) amt8b;
	    break;

	    case 103:
	    wisdom = (byte) amt8b;
	    break;

	    case 105:
	    charisma = (byte) amt8b;
	    break;

	    case 2:
	    saveFortBase = (byte) amt8b;
	    break;

	    case 3:
	    saveRefBase = (byte) amt8b;
	    break;

	    case 4:
	    saveWillBase = (byte) amt8b;
	    break;

	    case 1:
	    saveBaseAll = (byte) amt8b;
	    break;


	    case 21:
	    reachA = (byte) amt8b;
	    break;

	    case 22:
	    reachB = (byte) amt8b;
	    break;

	    case 23:
	    reachC = (byte) amt8b;
	    break;

	    case 24:
	    reachD = (byte) amt8b;
	    break;

	    case 25:
	    reachE = (byte) amt8b;
	    break;

	    case 26:
	    reachF = (byte) amt8b;
	    break;

	    case 27:
	    reachG = (byte) amt8b;
	    break;


	    case 30:
	    featA = (byte) amt8b;
	    break;

	    case 31:
	    featB = (byte) amt8b;
	    break;

	    case 32:
	    featC = (byte) amt8b;
	    break;

	    case 33:
	    featD = (byte) amt8b;
	    break;

	    case 34:
	    featE = (byte) amt8b;
	    break;

	    case 35:
	    featF = (byte) amt8b;
	    break;

	    case 36:
	    featG = (byte) amt8b;
	    break;

	    case 37:
	    featH = (byte) amt8b;
	    break;

	    case 38:
	    featI = (byte) amt8b;
	    break;

	    case 39:
	    featJ = (byte) amt8b;
	    break;


	    case 50:
	    skillA = (byte) amt8b;
	    break;

	    case 51:
	    skillB = (byte) amt8b;
	    break;

	    case 52:
	    skillC = (byte) amt8b;
	    break;

	    case 53:
	    skillD = (byte) amt8b;
	    break;

	    case 54:
	    skillE = (byte) amt8b;
	    break;

	    case 55:
	    skillF = (byte) amt8b;
	    break;

	    case 56:
	    skillG = (byte) amt8b;
	    break;

	    case 57:
	    skillH = (byte) amt8b;
	break;

	    case 60:
	    maxMp = (short) amt8b;
	    break;

	    case 61:
	    maxHp = (short) amt8b;
	    break;

	    default:
	    throw new RuntimeException("Error: " + kindB);
	}

	// Must recalculate because some of these are compounded (ie, baseAttack).
	recalcStats();
    }

    /**
     * Retrieves the specified stat amount; with add set, modifiers are included.
     */
    public
    final int getStat(byte kindB, boolean add) {

	// Takes setStat's codes plus 63 for range. With add false, stored values come back as they
	// are. With add true, fortitude and reflex return their totals, adding the charisma modifier
	// only when saveFortBase or refTotal is positive; will returns willTotal; 60 and 61 return
	// baseMaxMp and baseMaxHp.
	switch (kindB) {
	    case 100:
	    return strength;

	    case 101:
	    return dexterity;

	    case 104:
	    return intellect;

	    case 102:
	    return constitution;

	    case 103:
	    return wisdom;

	    case 105:
	    return charisma;

	    case 2:
	    if (add) {
		if (saveFortBase > 0)
		    return fortTotal + modifier(charisma);
		else
		    return fortTotal;
	    } else
		return saveFortBase;

	    case 3:
	    if (add) {
		if (refTotal > 0)
		    return refTotal + modifier(charisma);
		else
		    return refTotal;
	    } else
		return saveRefBase;

	    case 4:
	    if (add)
		return willTotal;
	    else
		return saveWillBase;

	    case 1:
	    return saveBaseAll;


	    case 21:
	    return reachA;

	    case 22:
	    return reachB;

	    case 23:
	    return reachC;

	    case 24:
	    return reachD;

	    case 25:
	    return reachE;

	    case 26:
	    return reachF;

	    case 27:
	    return reachG;


	    case 30:
	    return featA;

	    case 31:
	    return featB;

	    case 32:
	    return featC;

	    case 33:
	    return featD;

	    case 34:
	    return featE;

	    case 35:
	    return featF;

	    case 36:
	    return featG;

	    case 37:
	    return featH;

	    case 38:
	    return featI;

	    case 39:
	    return featJ;


	    // Skills of 0 or below, the -1 default included, come back unchanged whatever add says.
	    case 50:
	    if (skillA > 0)
		return skillA +
		    ((add)?
		     modifier(constitution) : 0);
	    else
		return skillA;

	    case 51:
	    if (skillB > 0)
		return skillB +
		    ((add)?
		     modifier(charisma) : 0);
	    else
		return skillB;

	    case 52:
	    if (skillC > 0)
		return skillC + ((add)?
			(modifier(charisma) >> 1) +
			(modifier(intellect) >> 1) : 0);
	    else
		return skillC;

	    case 53:
	    // Example: skillD 3 with constitution 14 and wisdom 15 gives 3 + (1 >> 1) + (1 >> 1) + 1 =
	    // 4, the last 1 because wisdom is odd. >> rounds down, so a modifier of -1 still counts as
	    // -1.
	    if (skillD > 0)
		return skillD + ((add)?
			(modifier(constitution) >> 1) +
			(modifier(wisdom) >> 1) +
			((wisdom & 0x1) > 0? 1 : 0) : 0);
	    else
		return skillD;

	    case 54:
	    if (skillE > 0)
		return skillE + ((add)?
			(modifier(constitution) >> 1) +
			(modifier(wisdom) >> 1) +
			((wisdom & 0x1) > 0? 1 : 0) : 0);
	    else
		return skillE;

	    case 55:
	    if (skillF > 0)
		return skillF + ((add)?
			(modifier(constitution) >> 1) +
			(modifier(wisdom) >> 1) +
			((wisdom & 0x1) > 0? 1 : 0) : 0);
	    else
		return skillF;

	    case 56:
	    if (skillG > 0)
		return skillG + ((add)?
			(modifier(intellect) >> 1) +
			(modifier(constitution) >> 1) +
			((constitution & 0x1) > 0? 1 : 0) : 0);
	    else
		return skillG;

	    case 57:
	    return skillH;

	    case 60:
	    return (add)? baseMaxMp : maxMp;

	    case 61:
	    return (add)? baseMaxHp : maxHp;

	    case 63:
	    return range;

	    default:
	    throw new RuntimeException("Error: " + kindB);
	}
    }

    /**
     * Adds the stat of the species in the given slot to the base result, never below 0.
     */
    public
    final int computeEffect(byte mode, byte slotIndex, Creature target, int dmg) {

	// Example: a superclass result of 3 with a stat of -5 sums to -2 and returns 0.
	dmg = super.computeEffect(mode, slotIndex, target, dmg);

	// The slot given by slotIndex must hold a species, since its slot field picks the stat; an empty
	// slot throws NullPointerException.
	Species s = getSlot(slotIndex);

	dmg += getStat(s.slot, true);

	if (dmg < 0) {
	    return 0;
	}

	return dmg;
    }

    /**
     * Only mode 0 adds a stat, taken through the slot field of the species in slot 3; an empty
     * slot 3 throws NullPointerException, as in computeEffect.
     */
    public
    final int computeBonus(byte mode, int dmg) {

	dmg = super.computeBonus(mode, dmg);

	if (mode == 0) {
	    Species s = getSlot((byte) 3);
	    dmg += getStat(s.slot, true);
	}

	if (dmg < 0)
	    dmg = 0;

	return dmg;
    }

    /**
     * Builds a unit from a record holding full species data instead of table indices. A species
     * equal to a tertiaryTable entry is replaced by that entry; an unknown one is added to
     * quaternaryTable and tertiaryTable.
     */
    public UnitData(DataInputStream dis, boolean gray)
    throws Exception {

	// Call the base parser.
	super(dis.readShort(), (byte) 1,
		dis.readShort(), (byte) 1,
		null, null, -1, 0, -1, -1, 14,
		new int[] {
		    (int) dis.readByte(),
		    (int) dis.readByte(),
		    (int) dis.readByte(),
		    (int) dis.readByte(),
		    (int) dis.readByte(),
		    (int) dis.readByte(),
		    (int) dis.readByte(),
		    (int) dis.readByte() },
		    null);

	// Record layout: two shorts and eight part bytes for Creature, the readFields block, a
	// byte-counted list of slot index and species pairs, a byte-counted list of inventory species,
	// then a byte-counted list of Glyph effects.
	byte slotIndex;
	setHp(maxHp);
	setMp(maxMp);

	readFields(dis);

	Species item;
	short ind;
	int max = (int) dis.readByte();
	for (int i = 0; i < max; ++i) {
	    slotIndex = dis.readByte();
	    item = new NamedSpecies(dis);

	    // A new species goes into both tables, so save can later write it as a tertiaryTable
	    // index.
	    if ((ind = DataLoader.tertiaryTable.indexOf(item)) != -1)
		item = (Species) DataLoader.tertiaryTable.get(ind);
	    else {
		DataLoader.quaternaryTable.add(item);
		DataLoader.tertiaryTable.add(item);
	    }

	    setSlot(item, (short) slotIndex);
	}

	max = (int) dis.readByte();
	for (int i = 0; i < max; ++i) {
	    item = new NamedSpecies(dis);

	    if ((ind = DataLoader.tertiaryTable.indexOf(item)) != -1)
		item = (Species) DataLoader.tertiaryTable.get(ind);
	    else {
		DataLoader.quaternaryTable.add(item);
		DataLoader.tertiaryTable.add(item);
	    }

	    addToInventory(item);
	}

	recalcStats();

	max = (int) dis.readByte();
	// Effects go straight into effects here, whereas the index-based constructor uses addEffect.
	for (int i = 0; i < max; ++i)
	    effects.add(new Glyph(dis));

	// Values already above the base maxima are kept.
	if (this.hp < this.baseMaxHp)
	    this.setHp(this.baseMaxHp);

	if (this.mp < this.baseMaxMp)
	    this.setMp(this.baseMaxMp);
    }

    /**
     * True for a species with no moves, or with one move whose trigger kind is 0 and which has
     * exactly two actions. One must be of type 9 or 14, or of type 15 with short 12 equal to 0.
     * The other must be of type 2 with object 4 equal to the species itself.
     */
    static
    final boolean isValidTarget(Species skill) {

	if (skill.getMoves().length == 0) {
	    return true;
	} else
	if (skill.getMoves().length == 1) {
	    QuestStep st = skill.getMoves()[0];
	    if (st.trigger.kind == 0 &&
		    st.actions.length == 2) {
		boolean f0 = false;
		boolean f1 = false;
		for (int i = 0; i < st.actions.length; ++i) {
		    Attributes at = st.actions[i];

		    if (at.type == 9 ||
			    at.type == 14)
			f0 = true;
		    else
		    if (at.type == 15 &&
			    at.getShort((byte) 12) == 0)
			f0 = true;
		    if (at.type == 2 &&
			    at.getObject((byte) 4) == skill)
			f1 = true;
		}

		if (f0 && f1)
		    return true;
	    }
	}

	return false;
    }

    /**
     * Reads, in writeFields' order: size code, category, name, extraBytes, the core stats, reach,
     * saves, the feats chosen by size code, skills and inventory2. extraBytes and inventory2
     * appear only when baseMaxMp is above 0, so the writer and the reader must see the same
     * baseMaxMp for the stream to stay aligned.
     */
    private
    final void readFields(DataInputStream dis)
    throws IOException {

	sizeCode = dis.readShort();
	category = dis.readByte();
	name = dis.readUTF();
	if (baseMaxMp > 0) {
	    for (int i = 0; i < extraBytes.length; ++i)
		if ((extraBytes[i] = dis.readByte()) != -1)
		    ++extraCount;
	}

	boundsW = ImageKey.keyCodeFor(
		(byte) 0, spriteDir);
	switch (kindOf(sizeCode)) {
	    case 0:
	    boundsX = 45;
	    boundsY = 103;
	    boundsW = 38;
	    boundsH = 4;

	    break;

	    case 1:
	    boundsX = 44;
	    boundsY = 105;
	    boundsW = 38;
	    boundsH = 4;
	    break;

	    case 2:
	    boundsX = 43;
	    boundsY = 104;
	    boundsW = 38;
	    boundsH = 4;
	    break;

	    default:
	    throw new RuntimeException("Error: " +
		    kindOf(sizeCode));
	}

	// Core stats.
	charisma = dis.readByte();
	dexterity = dis.readByte();
	constitution = dis.readByte();
	intellect = dis.readByte();
	wisdom = dis.readByte();
	strength = dis.readByte();

	// Reach values.
	reachB = dis.readByte();
	reachC = dis.readByte();
	reachA = dis.readByte();
	reachD = dis.readByte();
	reachF = dis.readByte();
	reachG = dis.readByte();
	reachE = dis.readByte();

	// Saves.
	saveFortBase = dis.readByte();
	saveRefBase = dis.readByte();
	saveWillBase = dis.readByte();
	saveBaseAll = dis.readByte();

	// Feats, depending on the size code.
	switch (sizeCode) {
	    // Codes 4 and 8 carry feats C, A and B. Codes 32 and 64 carry J and fall through to 16's
	    // six feats, D to I. Any other code carries none.
	    case 4:
	    case 8:
	    featC = dis.readByte();
	    featA = dis.readByte();
	    featB = dis.readByte();
	    break;

	    case 32:
	    case 64:
	    featJ = dis.readByte();
	    case 16:
	    featD = dis.readByte();
	    featE = dis.readByte();
	    featF = dis.readByte();
	    featG = dis.readByte();
	    featH = dis.readByte();
	    featI = dis.readByte();
	    break;
	}

	// Skills.
	skillA = dis.readByte();
	skillB = dis.readByte();
	skillC = dis.readByte();
	skillD = dis.readByte();
	skillE = dis.readByte();
	skillF = dis.readByte();
	skillG = dis.readByte();
	skillH = dis.readByte();

	int size;
	if (baseMaxMp > 0) {
	    inventory2 = new ObjectList(size =
		    (int) dis.readByte(), 1);
	    for (int i = 0; i < size; ++i)
		inventory2.add((Byte) dis.readByte());
	}
    }

    /**
     * Mirrors readFields field for field; the stream holds no tags, so a change to one side's
     * order or conditions must also be made on the other.
     */
    final
    void writeFields(DataOutputStream dos)
    throws IOException {

	dos.writeShort(sizeCode);
	dos.writeByte(category);
	dos.writeUTF(name);
	if (baseMaxMp > 0)
	    for (int i = 0; i < extraBytes.length; ++i)
		dos.writeByte(extraBytes[i]);

	// Core stats.
	dos.writeByte(charisma);
	dos.writeByte(dexterity);
	dos.writeByte(constitution);
	dos.writeByte(intellect);
	dos.writeByte(wisdom);
	dos.writeByte(strength);

	// Reach values.
	dos.writeByte(reachB);
	dos.writeByte(reachC);
	dos.writeByte(reachA);
	dos.writeByte(reachD);
	dos.writeByte(reachF);
	dos.writeByte(reachG);
	dos.writeByte(reachE);

	// Saves.
	dos.writeByte(saveFortBase);
	dos.writeByte(saveRefBase);
	dos.writeByte(saveWillBase);
	dos.writeByte(saveBaseAll);

	// Feats, depending on the size code.
	switch (sizeCode) {
	    case 4:
	    case 8:
	    dos.writeByte(featC);
	    dos.writeByte(featA);
	    dos.writeByte(featB);
	    break;

	    case 32:
	    case 64:
	    dos.writeByte(featJ);
	    case 16:
	    dos.writeByte(featD);
	    dos.writeByte(featE);
	    dos.writeByte(featF);
	    dos.writeByte(featG);
	    dos.writeByte(featH);
	    dos.writeByte(featI);
	    break;
	}

	// Skills.
	dos.writeByte(skillA);
	dos.writeByte(skillB);
	dos.writeByte(skillC);
	dos.writeByte(skillD);
	dos.writeByte(skillE);
	dos.writeByte(skillF);
	dos.writeByte(skillG);
	dos.writeByte(skillH);

	if (baseMaxMp > 0) {
	    dos.writeByte(inventory2.size);
	    for (int i = 0; i < inventory2.size; ++i)
		dos.writeByte(((Byte) inventory2.get(i)).
			byteValue());
	}
    }

    /**
     * After the superclass record, this writes exactly what the index-based constructor reads from
     * readFields onward, with inventory species as tertiaryTable indices.
     */
    public
    final void save(DataOutputStream dos)
    throws IOException {

	super.save(dos);
	writeFields(dos);
	dos.writeInt(cacheIndex);

	dos.writeByte(actionPoints);
	ObjectList items = inventory;
	dos.writeShort(items.size);
	for (int i = 0; i < items.size; ++i)
	    dos.writeShort(DataLoader.tertiaryTable.
		    indexOf(items.get(i)));
    }

    /**
     * A value of 0 or less removes the unit. While Config.autoSave is false, it sets the flag,
     * redraws and shows a HelpPanel with strings 287 and 288; later calls skip the panel. It then
     * sets pathState to 1, clears the map entity at its position and runs a SlotMap action of kind
     * 4 with the position and the species' index.
     */
    public
    final void setHp(int x)
    throws Exception {

	super.setHp(x);
	if (x <= 0) {
	    if (!Config.autoSave) {
		Config.autoSave = true;
		MapRenderer.redraw(false, false);

		HelpPanel.show(MapRenderer.canvas, new StringRows("", new String[][] {
		    { Config.loadString(287),
			Config.loadString(288) }
		}), -1, -1);

		MapRenderer.redraw(false, true);
	    }

	    pathState = 1;
	    boundsW = ImageKey.keyCodeFor(
		    (byte) 4, (byte) -1);

	    MapRenderer.currentMap.setEntityAt(posX, posY, null);
	    NamedSpecies npc;

	    // cacheIndex keeps this species to one entry per unit, across repeated calls and across
	    // save and reload.
	    if (cacheIndex == -1) {
		DataLoader.quaternaryTable.add(npc =
			new NamedSpecies(name,
			    Config.loadString(286),
			    getBounds()));

		DataLoader.tertiaryTable.add(npc);
		cacheIndex = DataLoader.tertiaryTable.indexOf(npc);
	    } else
		npc = (NamedSpecies) DataLoader.tertiaryTable.
		    get(cacheIndex);

	    EffectList dropEffects = new EffectList();
	    dropEffects.add(new SlotMap((byte) 4, new byte[] {
			11, 12, 9, 1 },
			new Object[] {
			new Short((short) posX), new Short((short) posY),
			null, new Short(DataLoader.tertiaryTable.indexOf(npc))
			}));

	    Config.runActions(dropEffects);
	}
    }

    /**
     * Puts the species in its primary slot if free, else in its secondary slot
     * if free, else in its primary slot.
     */
    public
    final void assignSlot(Species item) {
	// kind -1 means the species has no secondary slot.
	if (equipment[item.tier] == null)
	    setSlot(item, (short) item.tier);
	else
	if (item.kind != -1 &&
		equipment[item.kind] == null)
	    setSlot(item, (short) item.kind);
	else
	    setSlot(item, (short) item.tier);
    }

    /**
     * Totals are bytes, so the sum keeps its low eight bits, and the next recalcStats resets them
     * to the bases.
     */
    public
    final void applyStat(int stat, int factor) {

	switch (stat) {
	    case 2:
	    fortTotal += factor;
	    break;

	    case 3:
	    refTotal += factor;
	    break;

	    case 4:
	    willTotal += factor;
	    break;

	    default:
	    super.applyStat(stat, factor);
	    return;
	}
    }

    /**
     * Thresholds depend on the size-code group, and the groups differ from kindOf's. Size code 2
     * with uxp 250 is at least 200 but below 400, so it gives tier 3. A size code in no group
     * throws.
     */
    public
    final byte getTier(int uxp) {
	switch (sizeCode) {
	    case 128:
	    case 256:
	    if (uxp < 80)
		return 1;
	    else
	    if (uxp < 160)
		return 2;
	    else
	    if (uxp < 330)
		return 3;
	    else
	    if (uxp < 600)
		return 4;
	    return 5;

	    case 512:
	    case 2:
	    if (uxp < 100)
		return 1;
	    else
	    if (uxp < 200)
		return 2;
	    else
	    if (uxp < 400)
		return 3;
	    else
	    if (uxp < 700)
		return 4;
	    return 5;

	    case 4:
	    case 8:
	    case 64:
	    if (uxp < 120)
		return 1;
	    else
	    if (uxp < 240)
		return 2;
	    else
	    if (uxp < 470)
		return 3;
	    else
	    if (uxp < 800)
		return 4;
	    return 5;

	    case 16:
	    case 32:
	    if (uxp < 140)
		return 1;
	    else
	    if (uxp < 280)
		return 2;
	    else
	    if (uxp < 540)
		return 3;
	    else
	    if (uxp < 900)
		return 4;
	    return 5;
	}

	throw new RuntimeException("Error: " + uxp);
    }

    /**
     * Steps every three levels: up to 3 gives 1, then 5, 10, 15 and 20, and 25 above 15, so lev 7
     * gives 10.
     */
    public static final
    int proficiencyBonusFor(int lev) {

	if (lev <= 3)
	    return 1;
	else
	if (lev <= 6)
	    return 5;
	else
	if (lev <= 9)
	    return 10;
	else
	if (lev <= 12)
	    return 15;
	else
	if (lev <= 15)
	    return 20;

	return 25;
    }

    /**
     * Uses the same three-level steps with values 1, 2, 4, 6, 8 and 10, so lev 7 gives 4.
     */
    public static final
    int tierScore(int lev) {

	if (lev <= 3)
	    return 1;
	else
	if (lev <= 6)
	    return 2;
	else
	if (lev <= 9)
	    return 4;
	else
	if (lev <= 12)
	    return 6;
	else
	if (lev <= 15)
	    return 8;

	return 10;
    }

    /**
     * Joins spriteRow and spriteCol with a dot, so row 3 and column 12 give "3.12".
     */
    public
    final String updateHpBar() {
	return
	    spriteRow + "." +
	    spriteCol;
    }
}
