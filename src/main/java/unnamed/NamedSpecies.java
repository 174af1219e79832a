/*
 * A Species that stores its name and category as literal strings, so getName and getCategory
 * return them directly instead of resolving short keys through Config. It can be built from a
 * sprite ImageKey alone, from int arrays of stats (as Species.NONE and Species' static block do),
 * or from a stream whose fields come in the order Species.write emits them, followed by at most
 * one move. equals compares the strings and sprite fields against any Species.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class NamedSpecies extends Species {
    private String name;
    private String title;

    /**
     * Sprite-only form: sheetX and sheetY become width and height, and variant and frame become
     * the offsets. tier and kind are -1, and flags 1022 sets bits 1 to 9 but not bit 0, so
     * hasFlag(1) is false and hasFlag(2) is true.
     */
    public NamedSpecies(String n, String t, ImageKey key) {
        name = n;
        title = t;
        width = key.sheetX;
        height = key.sheetY;
        offsetX = key.variant;
        offsetY = key.frame;
        tier = -1;
        kind = -1;
        flags = 1022;
    }

    /**
     * tier and kind are narrowed to bytes. A non-null threshold array needs at least 9 entries and
     * a skillset at least 11; every entry is narrowed to a byte.
     */
    public NamedSpecies(String name, String title, byte variant, ImageKey key, short Trank, int units, int cI, int tier, int kind, int[] threshold, int[] skillset, int Signature, int[] extraData) {
        this.name = name;
        this.title = title;
        this.variant = variant;
        // key may be null, as for Species.NONE; the four sprite fields then keep their zero
        // defaults.
        if (key != null) {
            this.width = key.sheetX;
            this.height = key.sheetY;
            this.offsetX = key.variant;
            this.offsetY = key.frame;
        }
        // Short.MAX_VALUE has all 15 low bits set, so hasFlag is true for every positive flag.
        this.flags = Short.MAX_VALUE;
        this.baseValue = 0;
        this.power = 0;
        this.tier = (byte) (tier);
        this.kind = (byte) (kind);
        if (threshold != null) {
            this.thresholdA = (byte) (threshold[0]);
            this.thresholdB = (byte) (threshold[1]);
            this.thresholdC = (byte) (threshold[2]);
            this.valueA = (byte) (threshold[3]);
            this.valueB = (byte) (threshold[4]);
            this.valueC = (byte) (threshold[5]);
            this.valueD = (byte) (threshold[6]);
            this.valueE = (byte) (threshold[7]);
            this.valueF = (byte) (threshold[8]);
        }
        if (skillset != null) {
            this.attackBonus = (byte) (skillset[0]);
            this.defenseBonus = (byte) (skillset[1]);
            this.speedBonus = (byte) (skillset[2]);
            this.tierIndex = (byte) (skillset[3]);
            this.range = (byte) (skillset[4]);
            // Only whether skillset[5] is non-zero matters: it ORs the value 2 into mode and never
            // clears bits; isSpecial tests the value 4 instead.
            this.mode |= (skillset[5] != 0) ? 2 : 0;
            this.slot = (byte) (skillset[6]);
            this.sizeA = (byte) (skillset[7]);
            this.sizeB = (byte) (skillset[8]);
            this.sizeC = (byte) (skillset[9]);
            this.sizeD = (byte) (skillset[10]);
        }
        this.offsetTotal = 0;
    }

    /**
     * Reads two UTF strings where Species' stream constructor reads two short keys, and the order
     * differs from that constructor: sprite fields follow accuracy, and mode is read only inside
     * the variant 1 or 2 block.
     */
    public NamedSpecies(DataInputStream stream) throws IOException {
        name = stream.readUTF();
        title = stream.readUTF();
        tier = stream.readByte();
        kind = stream.readByte();
        lifetime = stream.readByte();
        flags = stream.readShort();
        baseValue = stream.readInt();
        power = stream.readShort();
        accuracy = stream.readShort();
        width = stream.readShort();
        height = stream.readShort();
        offsetX = stream.readByte();
        offsetY = stream.readByte();
        variant = stream.readByte();
        // Variants 1 and 2 carry eleven attack bytes and variant 2 adds nine threshold bytes;
        // other variants leave those fields at their defaults.
        if (variant == 1 || variant == 2) {
            slot = stream.readByte();
            attackBonus = stream.readByte();
            defenseBonus = stream.readByte();
            speedBonus = stream.readByte();
            tierIndex = stream.readByte();
            range = stream.readByte();
            mode = stream.readByte();
            sizeA = stream.readByte();
            sizeB = stream.readByte();
            sizeC = stream.readByte();
            sizeD = stream.readByte();
        }
        if (variant == 2) {
            thresholdA = stream.readByte();
            thresholdB = stream.readByte();
            thresholdC = stream.readByte();
            valueA = stream.readByte();
            valueB = stream.readByte();
            valueC = stream.readByte();
            valueD = stream.readByte();
            valueE = stream.readByte();
            valueF = stream.readByte();
        }
        offsetTotal = stream.readByte();

        extraA = stream.readByte();
        extraB = stream.readByte();
        extraC = stream.readByte();
        extraD = stream.readByte();
        extraE = stream.readByte();
        extraF = stream.readByte();
        extraG = stream.readByte();
        extraH = stream.readByte();
        extraI = stream.readByte();
        extraJ = stream.readByte();
        extraK = stream.readByte();
        extraL = stream.readByte();
        // A true flag means one action record follows; the species then gets exactly one QuestStep
        // whose actions are a guard and that action.
        boolean hasMove = stream.readBoolean();
        if (hasMove) {
            moves = new QuestStep[1];
            QuestStep move = new QuestStep(new Header((byte) 0), new ConditionSet());
            // The guard is an Attributes of type 2 holding this species under key 4.
            Attributes guard = new Attributes((byte) 2, new byte[]{4}, new Object[]{this});
            byte action_type_data = 0;
            Attributes action = null;
            // The type byte fixes what follows: 9 reads a short then a byte (keys 1 and 11), 14
            // reads a short (key 1), and 15 reads a count and that many Glyph records. Any other
            // type reads nothing more and leaves action null.
            switch (action_type_data = stream.readByte()) {
                case 9:
                    action = new Attributes(action_type_data, new byte[]{1, 11}, new Object[]{new Short(stream.readShort()), new Short((short) stream.readByte())});
                    break;
                case 14:
                    action = new Attributes(action_type_data, new byte[]{1}, new Object[]{new Short(stream.readShort())});
                    break;
                case 15:
                    byte weaponCount_data = stream.readByte();
                    ObjectList weaponEffects = new ObjectList(weaponCount_data, 1);
                    for (int i = 0; i < weaponCount_data; i++) {
                        Glyph effect = new Glyph(stream);
                        weaponEffects.add(effect);
                    }
                    action = new Attributes(action_type_data, new byte[]{8, 12}, new Object[]{weaponEffects, new Short((short) 0)});
                    break;
            }
            move.actions = new Attributes[]{guard, action};
            moves[0] = move;
        }
    }

    public final String getCategory() {
        return title;
    }

    public final String getName() {
        return name;
    }

    /**
     * Uses the other side's getName and getCategory, so a plain Species matches when its looked-up
     * strings and its sprite fields match; tier, variant, stats and moves are ignored.
     */
    public final boolean equals(Object o) {
        if (o instanceof Species) {
            Species other = (Species) o;
            if (name.equals(other.getName()) && title.equals(other.getCategory()) && width == other.width && height == other.height && offsetY == other.offsetY && offsetX == other.offsetX) {
                return true;
            }
            return false;
        }
        return false;
    }
}
