/*
 * Holds one species record as flat byte and short fields: sprite placement, flag bits, attack
 * dice, distance bands, display values and at most one move. The stream constructor takes names as
 * short keys resolved through Config, while NamedSpecies keeps literal strings; write emits the
 * field layout that NamedSpecies' stream constructor reads. performAttack combines the attacker's
 * slot species with dice rolls to settle one attack, and describe turns the fields into display
 * text. packResult and byteAt put three results into one int and take them back out.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Species {
    /**
     * Shared default built with variant 1, no sprite key, tier 3 and kind 4. From the skillset it
     * gets attackBonus 1 and defenseBonus 4 (the two rollDice arguments in performAttack),
     * speedBonus 0, tierIndex 2 (factor 10 in lookupTier), range 3, slot 23 and sizeB -6.
     */
    public static final Species NONE = new NamedSpecies((Config.loadString(118)), (Config.loadString(118)), (byte) 1, null, Short.MAX_VALUE, 0, 0, 3, 4, null, new int[]{1, 4, 0, 2, 3, 0, 23, 0, -6, 0, 0}, 0, null);
    /**
     * Keys into Config's name table, resolved on every getName and getCategory call; NamedSpecies
     * leaves them at 0 and overrides both getters.
     */
    private short nameKey;
    private short categoryKey;
    public byte tier;
    protected byte kind;
    public int baseValue = 0;
    protected short power = 0;
    protected short accuracy = 0;
    protected short flags = 0;
    protected short width;
    protected short height;
    protected byte offsetX;
    protected byte offsetY;
    public byte variant = 0;
    protected byte attackBonus = 0;
    protected byte defenseBonus = 0;
    protected byte speedBonus = 0;
    /**
     * Stays 3 unless a stream record or the int-array constructor supplies a value.
     */
    public byte range = 3;
    protected byte mode = 0;
    /**
     * Read from a stream only for a non-zero variant; describe passes it to
     * Config.getAttributeName.
     */
    protected byte slot = -1;
    protected byte tierIndex = 0;
    public byte thresholdA = 0;
    public byte thresholdB = 0;
    public byte thresholdC = 0;
    protected byte valueA = 0;
    protected byte valueB = 0;
    protected byte valueC = 0;
    protected byte valueD = 0;
    protected byte valueE = 0;
    protected byte valueF = 0;
    public byte offsetTotal = 0;
    protected byte sizeA = 0;
    public byte sizeB = 0;
    protected byte sizeC = 0;
    protected byte sizeD = 0;
    /**
     * The twelve extra bytes default in alternating pairs of -1 and 0; both stream constructors
     * overwrite all twelve, while the int-array constructors keep the defaults.
     */
    protected byte extraA = -1;
    protected byte extraB = 0;
    protected byte extraC = -1;
    protected byte extraD = 0;
    protected byte extraE = -1;
    protected byte extraF = 0;
    protected byte extraG = -1;
    protected byte extraH = 0;
    protected byte extraI = -1;
    protected byte extraJ = 0;
    protected byte extraK = -1;
    protected byte extraL = 0;
    /**
     * Of the constructors shown, only NamedSpecies' stream constructor fills this; getMoves turns
     * null into an empty array.
     */
    public QuestStep[] moves = null;
    protected byte lifetime = 0;

    static {
        new NamedSpecies((Config.loadString(119)), (Config.loadString(119)), (byte) 4, null, Short.MAX_VALUE, 0, 0, 2, -1, null, null, 0, null);
    }

    /**
     * Damage multiplier in tenths: 0 gives 22, 1 gives 16, and 2 or any other value gives 10, so
     * tierIndex 0 scales damage by 2.2.
     */
    private static byte lookupTier(byte index) {
        switch (index) {
            case 0:
                return 22;
            case 1:
                return 16;
            case 2:
                return 10;
            default:
                return 10;
        }
    }

    // The result packs an outcome code, the damage dealt and a further code (see packBytes).
    public static final int performAttack(final Creature attacker, final Creature defender, EffectList effects, final byte slotIndex, int distance) throws Exception {
        // SlotMap.EMPTY is queued for a Pawn defender before any roll, so the effect list gets it
        // whatever the outcome.
        if (defender instanceof Pawn) {
            effects.add(SlotMap.EMPTY);
        }
        // A slot species of variant 1 gives type 0, which later adds the attacker's hit; any other
        // variant gives type 1, which adds dodge.
        int type = attacker.getSlot(slotIndex).variant == 1 ? 0 : 1;
        int attackValue = attacker.computeEffect((byte) (type), slotIndex, defender, distance);
        int value = attackValue;
        // The computed effect plus a rollDice(1, 20) result must reach 15, otherwise the result is
        // outcome 2 with zero damage; an effect of 6 needs a roll of at least 9.
        int test = Config.rollDice(1, 20);
        if (value + test < 15) {
            return packResult((byte) (2), 0, (byte) (3));
        }
        int divisor;
        // A sum of 15 to 22 halves the damage total later, and 23 or more keeps it whole.
        if (value + test < 23) {
            divisor = 2;
        } else {
            divisor = 1;
        }
        // If the defender's bonus plus a second roll exceeds 20, passives still fire with zero
        // damage and the attack ends as outcome 3.
        if (defender.computeBonus((byte) (type), attacker.getCritValue((byte) (type), slotIndex)) + Config.rollDice(1, 20) > 20) {
            attacker.applyPassives(true, 0, defender, effects);
            return packResult((byte) (3), 0, (byte) (3));
        }
        // Distance picks one of three bonuses: up to thresholdA gives valueD, up to thresholdB
        // gives valueE, and beyond that valueF. With thresholds 2 and 5, distance 4 picks valueE.
        byte tierFactor = lookupTier(attacker.getSlot(slotIndex).tierIndex);
        byte rangeBonus;
        if (distance <= attacker.getSlot(slotIndex).thresholdA) {
            rangeBonus = attacker.getSlot(slotIndex).valueD;
        } else if (distance <= attacker.getSlot(slotIndex).thresholdB) {
            rangeBonus = attacker.getSlot(slotIndex).valueE;
        } else {
            rangeBonus = attacker.getSlot(slotIndex).valueF;
        }
        // attackBonus and defenseBonus are the two rollDice arguments; the sum then adds the
        // distance bonus, speedBonus and the attacker's hit or dodge.
        byte rollTotal = attacker.getSlot(slotIndex).attackBonus;
        int attackRoll = Config.rollDice(rollTotal, attacker.getSlot(slotIndex).defenseBonus);
        int total = attackRoll + rangeBonus + attacker.getSlot(slotIndex).speedBonus + ((type == 0) ? attacker.hit : attacker.dodge);
        int critBonus = 0;
        // Kind 17 effects add the defender's rounded initiative with a chance of amount percent.
        // Kind 19 adds amount/10 of the total minus the total, so amount 15 with total 20 adds 30
        // - 20 = 10. total only changes after the loop, so each effect works from the same base.
        for (int i = 0; i < attacker.effects.size; i++) {
            Glyph e = (Glyph) attacker.effects.get(i);
            boolean test1 = true;
            switch (e.kind) {
                case 17:
                    if (test1 && Config.rollDice(1, 100) <= e.amount) {
                        critBonus += defender.getRoundedInitiative();
                    }
                    break;
                case 19:
                    if (test1) {
                        critBonus += e.amount * total / 10 - total;
                    }
                    break;
            }
        }
        total += critBonus;
        // Damage is tierFactor times (total / divisor minus the defender's rounded initiative),
        // divided by 10 and narrowed to a byte. Example: factor 16, total 21, divisor 2,
        // initiative 4 gives 21/2 = 10, then 10 - 4 = 6, then 16*6/10 = 9.
        byte damage = (byte) ((tierFactor * (total / divisor - defender.getRoundedInitiative())) / 10);
        if (damage > 0) {
            // A Pawn loses no hp here: a type 6 SlotMap records its two map position bytes, its
            // index in DataLoader.quinaryTable and the damage. Other defenders lose hp at once.
            if (defender instanceof Pawn) {
                byte[] newArray = null;
                newArray = MapRenderer.currentMap.findEntityPosition(defender);
                effects.add(new SlotMap((byte) 6, new byte[]{11, 12, 2, 5}, new Object[]{new Short(newArray[0]), new Short(newArray[1]), new Short(DataLoader.quinaryTable.indexOf(defender)), new Short((short) (damage))}));
            } else {
                defender.setHp((short) (defender.hp - damage));
            }
            attacker.applyPassives(true, damage, defender, effects);
            // A hit returns outcome 1 with the damage and third code 1; zero or negative damage
            // falls through to outcome 4, after passives received that value.
            return packResult((byte) (1), damage, (byte) (1));
        }
        attacker.applyPassives(true, damage, defender, effects);
        return packResult((byte) (4), 0, (byte) (3));
    }

    protected Species() {

    }

    /**
     * Reads the compact record form: short name keys, sprite fields before lifetime, mode always
     * present, and the attack block for any non-zero variant. The order differs from what write
     * produces.
     */
    public Species(DataInputStream stream, ObjectMap table) throws IOException {
        nameKey = stream.readShort();
        categoryKey = stream.readShort();
        tier = stream.readByte();
        kind = stream.readByte();
        width = stream.readShort();
        height = stream.readShort();
        offsetX = stream.readByte();
        offsetY = stream.readByte();
        lifetime = stream.readByte();
        flags = stream.readShort();
        baseValue = stream.readInt();
        power = stream.readShort();
        accuracy = stream.readShort();
        mode = stream.readByte();
        variant = stream.readByte();
        if (variant != 0) {
            slot = stream.readByte();
            attackBonus = stream.readByte();
            defenseBonus = stream.readByte();
            speedBonus = stream.readByte();
            tierIndex = stream.readByte();
            range = stream.readByte();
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
        // A trailing count of shorts follows, and each index is put into table with this species
        // as the key.
        short count = stream.readShort();
        for (int i = 0; i < count; i++) {
            short index = stream.readShort();
            table.put(this, new Short(index));
        }
    }

    /**
     * Resolved on every call, so the text follows whatever Config's table holds at that moment.
     */
    public String getCategory() {
        return Config.getNameById(categoryKey);
    }

    public String getName() {
        return Config.getNameById(nameKey);
    }

    /**
     * Only the raw keys and sprite fields count, so two records with the same name and sprite but
     * different stats are equal.
     */
    public boolean equals(Object o) {
        if (o instanceof Species) {
            Species other = (Species) o;
            if (nameKey == other.nameKey && categoryKey == other.categoryKey && width == other.width && height == other.height && offsetY == other.offsetY && offsetX == other.offsetX) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * True when the value 4 is set in mode; the int-array constructor only ever ORs in the value
     * 2.
     */
    public final boolean isSpecial() {
        if ((mode & 4) > 0) {
            return true;
        }
        return false;
    }

    /**
     * A new ImageKey is built from the four sprite fields on each call.
     */
    public final ImageKey createBox() {
        return new ImageKey(width, height, offsetX, offsetY);
    }

    /**
     * Lines are joined with Config.LINE_BREAK. Variant 3 adds a signed sizeB line. Variants 1 and
     * 2 add the slot name, a rating of sizeA, a rating of sizeB for variant 1 only, and three
     * damage estimates. A non-zero offsetTotal adds a decimal line, and the category always ends
     * the text.
     */
    public final String describe() {
        StringBuffer description = new StringBuffer();
        description.append(Config.loadString(69)).append(": ").append(baseValue).append(Config.LINE_BREAK);
        if (variant == 3) {
            description.append(Config.loadString(66)).append(" ").append(sizeB > 0 ? "+" : "").append(sizeB).append(Config.LINE_BREAK);
        }
        if (variant == 1 || variant == 2) {
            description.append(Config.loadString(68)).append(": ").append(Config.getAttributeName(slot)).append(Config.LINE_BREAK);
        }
        if (variant == 1 || variant == 2) {
            description.append(Config.loadString(65));
            description.append("").append(Config.LINE_BREAK).append("   ");
            // Five buckets: below -3, -3 to -2, -1 to 1, 2 to 3, and 4 or more; sizeB below uses
            // the same buckets.
            if (sizeA < -3) {
                description.append(Config.loadString(56));
            } else if (sizeA < -1) {
                description.append(Config.loadString(224));
            } else if (sizeA < 2) {
                description.append(Config.loadString(237));
            } else if (sizeA < 4) {
                description.append(Config.loadString(238));
            } else {
                description.append(Config.loadString(275));
            }
            if (variant == 1) {
                description.append(Config.LINE_BREAK);
                description.append(Config.loadString(66)).append(Config.LINE_BREAK).append("   ");
                if (sizeB < -3) {
                    description.append(Config.loadString(56));
                } else if (sizeB < -1) {
                    description.append(Config.loadString(224));
                } else if (sizeB < 2) {
                    description.append(Config.loadString(237));
                } else if (sizeB < 4) {
                    description.append(Config.loadString(238));
                } else {
                    description.append(Config.loadString(275));
                }
            }
            description.append(Config.LINE_BREAK).append(Config.LINE_BREAK);
            description.append(Config.loadString(55));
            // For each row i, three samples use speedBonus plus 1, plus half defenseBonus, or plus
            // all of it, each minus 3*i and scaled by lookupTier. Negatives are dropped, and the
            // sum is divided by 3. For NONE, row 0 gives 1 + 2 + 4 = 7, so 7/3 = 2 picks the
            // second label; row 1 gives only 1, so 0 picks the first.
            for (int i = 0; i < 3; i++) {
                int average = 0;
                for (int j = 0; j < 3; j++) {
                    int min = 0;
                    switch (j) {
                        case 0:
                            min = (speedBonus + 1 - i * 3) * lookupTier(tierIndex) / 10;
                            break;
                        case 1:
                            min = (speedBonus + (defenseBonus >> 1) - i * 3) * lookupTier(tierIndex) / 10;
                            break;
                        case 2:
                            min = (speedBonus + defenseBonus - i * 3) * lookupTier(tierIndex) / 10;
                            break;
                    }
                    if (min > 0) {
                        average += min;
                    }
                }
                average /= 3;
                String output = null;
                if (average <= 1) {
                    output = Config.loadString(57);
                } else if (average <= 3) {
                    output = Config.loadString(58);
                } else if (average <= 5) {
                    output = Config.loadString(59);
                } else if (average <= 8) {
                    output = Config.loadString(60);
                } else if (average <= 12) {
                    output = Config.loadString(61);
                } else {
                    output = Config.loadString(62);
                }
                String prefix = null;
                // The default label shares case 0's text, but the loop only produces 0, 1 and 2.
                switch (i) {
                    default:
                    case 0:
                        prefix = Config.loadString(276);
                        break;
                    case 1:
                        prefix = Config.loadString(277);
                        break;
                    case 2:
                        prefix = Config.loadString(278);
                        break;
                }
                description.append(Config.LINE_BREAK).append(prefix).append(" <br>   ").append(output);
            }
            description.append(Config.LINE_BREAK);
        }

        // offsetTotal is shown in tenths: 15 prints "+1.5" and -7 prints "-0.7".
        if (offsetTotal != 0) {
            description.append(Config.loadString(70)).append(": ").append((offsetTotal > 0) ? "+" : "-").append(Math.abs(offsetTotal) / 10).append(".").append(Math.abs(offsetTotal) % 10).append(Config.LINE_BREAK);
        }
        description.append(Config.LINE_BREAK).append(getCategory());
        return description.toString();
    }

    /**
     * Never returns null, so callers can loop over the result directly.
     */
    public final QuestStep[] getMoves() {
        return (moves != null) ? moves : new QuestStep[0];
    }

    /**
     * True when flag and flags share any bit: flags 1022 with flag 2 gives true, with flag 1
     * false. If both values are negative, the int result of the AND is negative and counts as
     * false.
     */
    public final boolean hasFlag(short flag) {
        if ((flags & flag) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks the thresholds in order and returns the first matching value. With thresholds 2, 5
     * and 9, input 5 gives valueB and 10 gives 127. All-zero thresholds send every positive input
     * to 127.
     */
    public final byte getThreshold(int threshold) {
        if (threshold <= thresholdA) {
            return valueA;
        }
        if (threshold <= thresholdB) {
            return valueB;
        }
        if (threshold <= thresholdC) {
            return valueC;
        }
        return Byte.MAX_VALUE;
    }

    /**
     * Names go out as UTF strings from getName and getCategory, then the fields in the order
     * NamedSpecies' stream constructor reads them; mode is written only inside the variant 1 or 2
     * block.
     */
    public final void write(DataOutputStream stream) throws IOException {
        stream.writeUTF(getName());
        stream.writeUTF(getCategory());
        stream.writeByte(tier);
        stream.writeByte(kind);
        stream.writeByte(lifetime);
        stream.writeShort(flags);
        stream.writeInt(baseValue);
        stream.writeShort(power);
        stream.writeShort(accuracy);
        stream.writeShort(width);
        stream.writeShort(height);
        stream.writeByte(offsetX);
        stream.writeByte(offsetY);
        stream.writeByte(variant);
        if (variant == 1 || variant == 2) {
            stream.writeByte(slot);
            stream.writeByte(attackBonus);
            stream.writeByte(defenseBonus);
            stream.writeByte(speedBonus);
            stream.writeByte(tierIndex);
            stream.writeByte(range);
            stream.writeByte(mode);
            stream.writeByte(sizeA);
            stream.writeByte(sizeB);
            stream.writeByte(sizeC);
            stream.writeByte(sizeD);
        }
        if (variant == 2) {
            stream.writeByte(thresholdA);
            stream.writeByte(thresholdB);
            stream.writeByte(thresholdC);
            stream.writeByte(valueA);
            stream.writeByte(valueB);
            stream.writeByte(valueC);
            stream.writeByte(valueD);
            stream.writeByte(valueE);
            stream.writeByte(valueF);
        }
        stream.writeByte(offsetTotal);

        stream.writeByte(extraA);
        stream.writeByte(extraB);
        stream.writeByte(extraC);
        stream.writeByte(extraD);
        stream.writeByte(extraE);
        stream.writeByte(extraF);
        stream.writeByte(extraG);
        stream.writeByte(extraH);
        stream.writeByte(extraI);
        stream.writeByte(extraJ);
        stream.writeByte(extraK);
        stream.writeByte(extraL);
        // Only the first move is written, after a boolean saying whether one exists. Only action
        // types 9, 14 and 15 produce bytes, each led by its type byte; others, such as
        // NamedSpecies' type 2 guard, are skipped.
        int move_length_data = (moves != null) ? moves.length : 0;
        stream.writeBoolean(move_length_data > 0);
        if (move_length_data > 0) {
            QuestStep move = moves[0];
            int actions_length_data = 0;
            for (int i = actions_length_data; i < move.actions.length; i++) {
                Attributes action = move.actions[i];
                switch (action.type) {
                    case 9:
                        stream.writeByte(action.type);
                        stream.writeShort(action.getShort((byte) (1)));
                        stream.writeByte(action.getShort((byte) (11)));
                        break;
                    case 14:
                        stream.writeByte(action.type);
                        stream.writeShort(action.getShort((byte) (1)));
                        break;
                    case 15:
                        stream.writeByte(action.type);
                        ObjectList effectList = (ObjectList) action.getObject((byte) (8));
                        stream.writeByte(effectList.size);
                        for (int k = 0; k < effectList.size; k++) {
                            Glyph effect = (Glyph) effectList.get(k);
                            effect.write(stream);
                        }
                        stream.writeByte(action.getShort((byte) (12)));
                        break;
                }
            }
        }
    }

    /**
     * a fills the low byte, b is shifted up 8 and c up 16: packResult(1, 9, 1) = 1 | 2304 | 65536
     * = 67841. byteAt recovers each part only when a is non-negative and b stays within 0 to 255.
     */
    public static final int packResult(byte a, int b, byte c) {
        return a | (b << 8) | (c << 16);
    }

    /**
     * Index 1, 2 or 3 returns the byte packResult stored as a, b or c, so byteAt(67841, 2) is 9;
     * any other index throws.
     */
    public static final byte byteAt(int data, byte index) {
        switch (index) {
            case 1:
                return (byte) (data);
            case 2:
                return (byte) (data >> 8);
            case 3:
                return (byte) (data >> 16);
            default:
                throw new RuntimeException("Error: " + index);
        }
    }
}
