/*
 * Keeps the game's global state in static fields: gold, stage, seed, an item map, a pool, and up
 * to three units in slots 0 to 2, with activeSlot choosing the current one. startGame resets that
 * state. loadGame rebuilds it from record 1 of a record store and refills the slots through
 * setUnit, and saveGame writes the same header and per-unit data back to that record. Several
 * queries look only at units whose pathState is 0, as collected by getReadyUnits.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Stores the global state of the game.
 */
public abstract class SaveManager {

	public static int		gold;
	public static short		stage;
	public static int		seed;

	public static ObjectMap		itemBag	= new ObjectMap();
	public static ObjectList	pool	= new ObjectList();

	private static UnitData	primaryUnit, tertiaryUnit;
	static UnitData			secondaryUnit;
	private static UnitData	spareUnit	= null;
	public static byte		activeSlot;

	/**
	 * Leaves all three slots empty; loadGame refills them through setUnit afterwards. stage ends
	 * up as startingStage.
	 */
	public static final void startGame(UnitData primaryUnit, UnitData secondaryUnit, UnitData tertiaryUnit,
			int startGold, int seed, short startingStage) {
		pool.clear();
		itemBag.clear();
		gold = startGold;
		stage = 0;
		SaveManager.seed = seed;
		stage = startingStage;

		SaveManager.primaryUnit = null;
		SaveManager.tertiaryUnit = null;
		SaveManager.secondaryUnit = null;

	}

	/**
	 * Stores the unit in the given slot. Slots other than 0, 1 and 2 are ignored.
	 * 
	 * @param unit
	 * @param slot
	 */
	public static void setUnit(UnitData unit, byte slot) {
		switch (slot) {
			case 0:
				primaryUnit = unit;
				break;
			case 1:
				secondaryUnit = unit;
				break;
			case 2:
				tertiaryUnit = unit;
				break;
		}
	}

	public static final UnitData getActiveUnit() {
		// activeSlot 3 means there is no active unit and gives null. Any value outside 0 to 3
		// throws a RuntimeException naming the slot.
		switch (activeSlot) {
			case 0:
				return primaryUnit;
			case 1:
				return secondaryUnit;
			case 2:
				return tertiaryUnit;
			case 3:
				return null;
			default:
				throw new RuntimeException("Error: " + activeSlot);
		}
	}

	public static final void setTints(int r, int g, int b, int delta) {
		// In group mode 0 the values go to every filled slot, visiting 2, 1, 0. Otherwise only the
		// active unit changes, and it must not be null. Each value is narrowed to a byte, so 200
		// becomes -56.
		if (Config.groupMode == 0) {
			for (int i = 2; i >= 0; i--) {
				Creature unit = getUnit(i);
				if (unit != null) {
					unit.spriteRow = (byte) r;
					unit.spriteCol = (byte) g;
					unit.posX = (byte) b;
					unit.posY = (byte) delta;
				}
			}
		} else {
			Creature unit = getActiveUnit();
			unit.spriteRow = (byte) r;
			unit.spriteCol = (byte) g;
			unit.posX = (byte) b;
			unit.posY = (byte) delta;
		}
	}

	/**
	 * Returns the unit that belongs to the given slot, or null if the slot is empty or unknown.
	 * 
	 * @param slot
	 * @return
	 */
	public static final UnitData getUnit(int slot) {
		switch (slot) {
			case 0:
				return primaryUnit;
			case 1:
				return secondaryUnit;
			case 2:
				return tertiaryUnit;
			case 3:
				return null;
			default:
				return null;
		}
	}

	public static final byte getLowestInitiative() {
		int count = countUnits();
		UnitData active = getActiveUnit();
		short kindOf = (short) UnitData.kindOf(active.sizeCode);
		byte initiative = Byte.MAX_VALUE;
		// Assumes slots 0 to count-1 are all filled. For example, with three units and an active
		// unit of kind 1, slots 2, 0 and 1 are tried in that order, and the first whose pathState
		// is not 1 gives the result. If none qualifies, activeSlot is returned.
		for (byte i = 0; i < count && initiative == Byte.MAX_VALUE; i++) {
			// starting after the active unit, successive units rotate in a
			// circle until one that is not dead is found
			int slot = (kindOf + i + 1) % count;
			UnitData unit = getUnit(slot);

			if (unit.pathState != 1) {
				initiative = UnitData.kindOf(unit.sizeCode);
			}
		}
		if (initiative == Byte.MAX_VALUE) {
			initiative = activeSlot;
		}
		return initiative;
	}

	public static final byte getMaxLevel() {
		byte maxLevel = 0;
		ObjectList units = getReadyUnits();
		for (int i = 0; i < units.size; i++) {
			Creature unit = (UnitData) units.get(i);
			if (unit.range > maxLevel) {
				maxLevel = unit.range;
			}
		}
		return maxLevel;
	}

	public static final ObjectList getReadyUnits() {
		ObjectList units = new ObjectList(3, 1);
		if (primaryUnit != null && primaryUnit.pathState == 0) {
			units.add(primaryUnit);
		}
		if (secondaryUnit != null && secondaryUnit.pathState == 0) {
			units.add(secondaryUnit);
		}
		if (tertiaryUnit != null && tertiaryUnit.pathState == 0) {
			units.add(tertiaryUnit);
		}
		return units;
	}

	public static final boolean loadGame(String recordStoreName, String developerName, String gameName) throws Exception {
		try {
			RecordStore store = null;
			// When the name matches, this suite's own store is opened; otherwise another suite's
			// store is opened by vendor and suite name. Neither call creates a store, so a missing
			// one ends in the exception below rather than in a false result.
			if (gameName == "GaA-ChimaeraStones") { // own record store
				store = RecordStore.openRecordStore(recordStoreName, false);
			} else { // record store of another suite
				store = RecordStore.openRecordStore(recordStoreName, developerName, gameName);
			}
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				return false;
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
			DataInputStream dis = new DataInputStream(bais);

			// The header order (seed, gold, stage) matches saveGame, and startGame resets global
			// state before any unit is read.
			final int seed = dis.readInt();
			final int gold = dis.readInt();
			final short stage = dis.readShort();

			DataLoader.quaternaryTable.clear();

			startGame(null, null, null, gold, seed, stage);

			final byte unitCount = dis.readByte();
			for (int i = 0; i < unitCount; i++) {
				// Each unit goes into the slot given by its own sizeCode, so if two units share a
				// kind only the later one is kept.
				UnitData unit = new UnitData(dis, true);
				setUnit(unit, UnitData.kindOf(unit.sizeCode));
			}

			dis.close();
			bais.close();
			store.closeRecordStore();
			return true;

		} catch (Throwable e) {
			e.printStackTrace();
			// Every failure, including a corrupt record, surfaces as a plain Exception whose
			// message is the original one prefixed with a zero and a comma.
			throw new Exception(0 + ", " + e.getMessage());
		}
	}

	public static final void saveGame(String recordStoreName, String developerName, String gameName) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		dos.writeInt(seed);
		dos.writeInt(gold);
		dos.writeShort(stage);

		// unit information

		ObjectList units = new ObjectList();
		for (byte i = 0; i < 3; i++) {
			UnitData unit = getUnit(i);
			if (unit != null) {
				units.add(unit);
			}
		}
		// This count and the ones below are written with writeByte, which keeps only the low eight
		// bits.
		dos.writeByte(units.size);

		for (int i = 0; i < units.size; i++) {
			UnitData unit = (UnitData) units.get(i);

			// Per-unit layout: maxHp and maxMp, eight resistance bytes, writeFields, equipped
			// species as pairs of a slot byte and a species, carried species, then glyphs.
			// UnitData(dis, true) in loadGame must read back the same layout.
			dos.writeShort(unit.maxHp);
			dos.writeShort(unit.maxMp);
			dos.writeByte(unit.resistNormal);
			dos.writeByte(unit.resistFire);
			dos.writeByte(unit.resistWater);
			dos.writeByte(unit.resistGrass);
			dos.writeByte(unit.resistElectric);
			dos.writeByte(unit.resistIce);
			dos.writeByte(unit.resistPoison);
			dos.writeByte(unit.resistGround);

			unit.writeFields(dos);

			// equipped species
			ObjectMap equipped = new ObjectMap();
			for (short j = 0; j < Creature.slotOrder.length; j++) {
				byte slot = Creature.slotOrder[j];
				Species s = unit.equipment[slot];
				// Only species accepted by UnitData.isValidTarget are saved, whether equipped or
				// carried; all others are left out of the record.
				if (s != null && UnitData.isValidTarget(s)) {
					equipped.put(new Byte(slot), s);
				}
			}
			dos.writeByte(equipped.keys.size);
			for (int j = 0; j < equipped.keys.size; j++) {
				dos.writeByte(((Byte) equipped.keyAt(j)).byteValue());
				Species s = (Species) equipped.valueAt(j);
				s.write(dos);
			}

			// carried species
			ObjectList bag = unit.inventory;
			ObjectList persistentBag = new ObjectList();
			for (short j = 0; j < bag.size; j++) {
				Species s = (Species) bag.get(j);
				if (UnitData.isValidTarget(s)) {
					persistentBag.add(s);
				}
			}
			dos.writeByte(persistentBag.size);
			for (int j = 0; j < persistentBag.size; j++) {
				Species s = (Species) persistentBag.get(j);
				s.write(dos);
			}

			// glyphs
			dos.writeByte(unit.effects.size);
			for (int j = 0; j < unit.effects.size; j++) {
				Glyph g = (Glyph) unit.effects.get(j);
				g.write(dos);
			}

		}

		RecordStore store = null;
		// Creates the store if it is missing. The second branch opens it with AUTHMODE_ANY and
		// writable set to false, so other suites can read it but not write to it.
		if (developerName == "CyroVio" && gameName == "GaA-ChimaeraStones") {
			store = RecordStore.openRecordStore(recordStoreName, true);
		} else {
			store = RecordStore.openRecordStore(recordStoreName, true, RecordStore.AUTHMODE_ANY, false);
		}
		byte[] bytes = baos.toByteArray();

		// A fresh store first gets an empty record so that record ID 1 exists; setRecord then
		// overwrites that record.
		if (store.getNumRecords() < 1) {
			store.addRecord(null, 0, 0);
		}
		store.setRecord(1, bytes, 0, bytes.length);
		baos.close();
		dos.close();
		store.closeRecordStore();
	}

	public static final boolean hasActiveUnits() {
		if ((primaryUnit != null && primaryUnit.pathState != 1 && primaryUnit.hp > 0)
				|| (tertiaryUnit != null && tertiaryUnit.pathState != 1 && tertiaryUnit.hp > 0)
				|| (secondaryUnit != null && secondaryUnit.pathState != 1 && secondaryUnit.hp > 0)) {
			return true;
		} else {
			return false;
		}
	}

	public static final UnitData getBestUnit(byte mightOrCharm) {
		int bestValue = Integer.MIN_VALUE;
		UnitData bestUnit = null;
		ObjectList units = getReadyUnits();
		// The strict comparison keeps the earliest ready unit on ties, and the result is null when
		// no unit is ready.
		for (int i = 0; i < units.size; i++) {
			UnitData unit = (UnitData) units.get(i);
			if (unit.getStat(mightOrCharm, true) > bestValue) {
				bestUnit = unit;
				bestValue = unit.getStat(mightOrCharm, true);
			}
		}
		return bestUnit;
	}

	public static final int getMaxSpeed() {
		// Starts at 1, so the result is at least 1 even when no unit is ready.
		byte fastest = 1;
		ObjectList units = getReadyUnits();
		for (int i = 0; i < units.size; i++) {
			UnitData unit = (UnitData) units.get(i);
			if (unit.turnCount > fastest) {
				fastest = unit.turnCount;
			}
		}
		return fastest;
	}

	public static int countUnits() {
		byte count = 0;
		if (primaryUnit != null) {
			count++;
		}
		if (tertiaryUnit != null) {
			count++;
		}
		if (secondaryUnit != null) {
			count++;
		}
		return count;
	}

}
