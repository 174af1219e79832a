/*
 * Models a combat unit whose effective stats are rebuilt from base values, equipped items and
 * active timed effects. Both constructors fill the base fields, one from explicit arguments and
 * one from a DataInputStream that resolves item indices against a supplied list, and both finish
 * by refreshing the HP and MP bars and calling recalcStats. Equipment changes, addEffect and
 * effect expiry all call recalcStats, which resets every effective field from its base and then
 * feeds item bonus pairs and decoded effect bitfields through applyStat. Combat helpers read the
 * effective fields. processTurn ticks effect durations, applies per-turn effects and hands queued
 * SlotMap messages to Config.runActions, applying changes directly for UnitData and only queuing
 * them for other owners.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Creature {

   /**
    * Maps each loop step to the equipment index used by the loading, saving and stat loops.
    */
   public static final byte[] slotOrder;

   public short maxHp;
   /**
    * Despite its name, this is the working cap: recalcStats sets it to maxHp plus any stat-61
    * bonuses and clamps hp to it.
    */
   public short baseMaxHp;
   public short hp;
   public short maxMp;
   /**
    * Working MP cap, rebuilt by recalcStats from maxMp plus stat-60 bonuses; mp is clamped to it.
    */
   public short baseMaxMp;
   public short mp;
   /**
    * Unmodified values. recalcStats copies each into its effective counterpart before adding
    * bonuses, so bonuses never pile up across recalculations.
    */
   protected byte baseAttack;
   protected byte baseDefense;
   protected byte baseSpeed;
   protected byte baseAccuracy;
   private byte baseEvasion;
   private byte baseCrit;
   private byte baseLuck;
   private byte baseWeight;
   protected byte baseHit;
   protected byte baseDodge;
   private byte baseInitiative;
   protected byte baseTempo;
   protected byte baseRange;
   protected byte baseReach;
   /**
    * Effective stats, rebuilt by recalcStats and changed between rebuilds only through applyStat.
    * They are bytes, so sums outside -128..127 wrap.
    */
   public byte attack;
   private byte defense;
   private byte speed;
   private byte accuracy;
   private byte evasion;
   private byte crit;
   private byte luck;
   private byte weight;
   public byte hit;
   public byte dodge;
   private byte initiative;
   public byte tempo;
   public byte range;
   public byte reach;
   /**
    * Per-element resistances from the constructor or stream; the eff copies below are what
    * rollStatCheck reads.
    */
   protected byte resistFire;
   protected byte resistWater;
   protected byte resistElectric;
   protected byte resistGrass;
   protected byte resistGround;
   protected byte resistNormal;
   protected byte resistIce;
   protected byte resistPoison;
   private byte effFire;
   private byte effWater;
   private byte effElectric;
   private byte effGrass;
   private byte effGround;
   private byte effNormal;
   private byte effIce;
   private byte effPoison;
   /**
    * processTurn stops handling further effects once this becomes 1.
    */
   public byte pathState;
   public byte spriteDir;
   public byte spriteRow;
   public byte spriteCol;
   /**
    * Both constructors start these at -1; processTurn passes them to MapRenderer.
    */
   public byte posX;
   public byte posY;
   /**
    * Active Glyph effects whose kind and amount bitfields drive recalcStats, applyPassives and
    * processTurn. processTurn decrements subIndex each turn and expires the effect at zero;
    * negative subIndex values never expire.
    */
   public ObjectList effects;
   protected short boundsX;
   protected short boundsY;
   public byte boundsW;
   protected byte boundsH;
   /**
    * Indexed by slot, with null for empty; getSlot substitutes Species.NONE so readers never see
    * null.
    */
   public Species[] equipment;
   protected Species accessory;
   public ObjectList inventory;
   /**
    * Full-bar width used by both bar formulas: 14 from the value constructor, 25 from the stream
    * constructor.
    */
   private byte barScale;
   public byte mpBarWidth;
   public byte hpBarWidth;
   /**
    * Set by updateHpBar to one of three values for hp below 25 percent, below 85 percent, and 85
    * percent or more.
    */
   public int hpBarColor;
   /**
    * Points for the current turn: reset from tempo, reduced by spendActionPoints and zeroed by
    * some effects in processTurn.
    */
   public byte actionPoints;
   /**
    * Rebuilt by recalcStats as the largest of 1, any equipped item's lifetime and any kind 34 or
    * 35 effect amount.
    */
   public byte turnCount;

   /**
    * Packs four values big-endian, with high in bits 24-31; e.g. packFour(1, 2, 3, 4) gives
    * 0x01020304. Arguments are not masked, so values outside 0..255 spill into neighbouring bytes.
    */
   public static final int packFour(int high, int upper, int lower, int low) {
      return low | lower << 8 | upper << 16 | high << 24;
   }

   /**
    * Bits 8-15 as a signed byte; e.g. 0x1234 gives 0x12.
    */
   public static final byte highByte(int value) {
      return (byte)(value >> 8);
   }

   /**
    * Low 8 bits as a signed byte; e.g. 0x12FF gives -1.
    */
   public static final byte lowByte(int value) {
      return (byte)(value & 255);
   }

   /**
    * resistances needs at least eight entries, in the order normal, fire, water, grass, electric,
    * ice, poison, ground. Tempo, range and reach bases start at -1, and hit, dodge and initiative
    * bases at 0; the other stat bases are never assigned here and stay 0.
    */
   protected Creature(int maxHp, int hp, int maxMp, int mp, int[] stats, int[] modifiers, int level, int experience, int gold, int rank, int flags, int[] resistances, ImageKey bounds) {
      this.pathState = 0;
      this.spriteDir = 4;
      this.spriteRow = -1;
      this.spriteCol = -1;
      this.posX = -1;
      this.posY = -1;
      this.effects = new ObjectList();
      // Sized to slotOrder so every slot index it lists fits.
      this.equipment = new Species[slotOrder.length];
      this.accessory = null;
      this.inventory = new ObjectList();
      this.maxHp = (short)maxHp;
      this.hp = (short)hp;
      this.maxMp = (short)maxMp;
      this.mp = (short)mp;
      this.baseHit = 0;
      this.baseDodge = 0;
      this.baseTempo = -1;
      this.baseInitiative = 0;
      this.baseRange = -1;
      this.baseReach = -1;
      this.barScale = 14;
      this.resistNormal = (byte)resistances[0];
      this.resistFire = (byte)resistances[1];
      this.resistWater = (byte)resistances[2];
      this.resistGrass = (byte)resistances[3];
      this.resistElectric = (byte)resistances[4];
      this.resistIce = (byte)resistances[5];
      this.resistPoison = (byte)resistances[6];
      this.resistGround = (byte)resistances[7];
      // The bars use the raw hp and mp before recalcStats may clamp them to the boosted caps.
      this.updateHpBar();
      this.updateMpBar();
      this.recalcStats();
   }

   /**
    * Reads four shorts for HP and MP, fourteen base-stat bytes, eight resistance bytes, a signed
    * byte count of effects, the bounds, one short per equipment slot, a short inventory count
    * followed by that many shorts, and an accessory short. Item shorts are indices into items.
    */
   protected Creature(DataInputStream in, ObjectList items, byte version) throws IOException {
      this.pathState = 0;
      this.spriteDir = 4;
      this.spriteRow = -1;
      this.spriteCol = -1;
      this.posX = -1;
      this.posY = -1;
      this.effects = new ObjectList();
      this.equipment = new Species[slotOrder.length];
      this.accessory = null;
      this.inventory = new ObjectList();
      this.maxHp = in.readShort();
      this.hp = in.readShort();
      this.maxMp = in.readShort();
      this.mp = in.readShort();
      this.baseAttack = in.readByte();
      this.baseDefense = in.readByte();
      this.baseHit = in.readByte();
      this.baseSpeed = in.readByte();
      this.baseAccuracy = in.readByte();
      this.baseDodge = in.readByte();
      this.baseInitiative = in.readByte();
      this.baseTempo = in.readByte();
      this.baseRange = in.readByte();
      this.baseReach = in.readByte();
      this.baseEvasion = in.readByte();
      this.baseCrit = in.readByte();
      this.baseLuck = in.readByte();
      this.baseWeight = in.readByte();
      this.resistNormal = in.readByte();
      this.resistFire = in.readByte();
      this.resistWater = in.readByte();
      this.resistGrass = in.readByte();
      this.resistElectric = in.readByte();
      this.resistIce = in.readByte();
      this.resistPoison = in.readByte();
      this.resistGround = in.readByte();
      byte effectCount;
      // A zero or negative count reads no effects.
      if ((effectCount = in.readByte()) > 0) {
         for(int i = 0; i < effectCount; ++i) {
            this.effects.add(new Glyph(in));
         }
      }

      this.boundsX = in.readShort();
      this.boundsY = in.readShort();
      this.boundsW = in.readByte();
      this.boundsH = in.readByte();
      this.barScale = 25;

      // Slots are read in slotOrder order, so the stream layout follows that table.
      for(int slotIndex = 0; slotIndex < slotOrder.length; ++slotIndex) {
         byte slot = slotOrder[slotIndex];
         short itemIndex;
         // -1 marks an empty slot; any other value must index a Species in items, as the cast
         // requires.
         if ((itemIndex = in.readShort()) != -1) {
            this.equipment[slot] = (Species)items.get(itemIndex);
         } else {
            this.equipment[slot] = null;
         }
      }

      short itemCount;
      // A zero or negative count leaves the inventory empty; entries are added in stream order
      // without a cast.
      if ((itemCount = in.readShort()) > 0) {
         for(int i = 0; i < itemCount; ++i) {
            short itemIndex = in.readShort();
            this.inventory.add(items.get(itemIndex));
         }
      }

      short accessoryIndex;
      // Unless the index is -1, the accessory is resolved from items; otherwise it stays null.
      if ((accessoryIndex = in.readShort()) != -1) {
         this.accessory = (Species)items.get(accessoryIndex);
      }

      this.updateHpBar();
      this.updateMpBar();
      this.recalcStats();
   }

   /**
    * Width is barScale*100/max*hp/100 in integer steps, where max is the larger of maxHp and hp so
    * that over-full hp still fits. For example, barScale 14, maxHp 50 and hp 25 give 1400/50 = 28,
    * then 28*25/100 = 7. Widths below 1 are raised to 1, so zero or negative hp still yields width
    * 1.
    */
   private final void updateHpBar() {
      int max = Math.max(this.maxHp, this.hp);
      this.hpBarWidth = (byte)((int)this.barScale * 100 / max * this.hp / 100);

      if (this.hpBarWidth < 1) {
         this.hpBarWidth = 1;
      }

      int percent;
      // The percent uses the same max; e.g. hp 20 of 100 gives 20 and takes the first value, 60
      // the second, 90 the third.
      if ((percent = this.hp * 100 / max) < 25) {
         this.hpBarColor = 16711680;
      } else if (percent < 85) {
         this.hpBarColor = 16776960;
      } else {
         this.hpBarColor = 65280;
      }
   }

   /**
    * Same formula as the HP bar but with no minimum width; a zero maximum gives width 0 rather
    * than dividing.
    */
   private final void updateMpBar() {
      int max = Math.max(this.maxMp, this.mp);
      if (max == 0) {
         this.mpBarWidth = 0;
      } else {
         this.mpBarWidth = (byte)((int)this.barScale * 100 / max * this.mp / 100);
      }

   }

   /**
    * Stores hp truncated to a short and refreshes width and colour; it does not clamp to the cap.
    */
   public void setHp(int value) throws Exception {
      this.hp = (short)value;
      this.updateHpBar();
   }

   /**
    * Returns -1 unless the mode matches the item's variant. Mode 0 with variant 1 sums attack,
    * sizeA and the target's mode-0 evasion value; mode 1 with variant 2 sums speed, the item's
    * threshold for level, sizeA and the target's luck. A null target adds 0; e.g. attack 5, sizeA
    * 3 and target value 2 give 10.
    */
   public int computeEffect(byte mode, byte slot, Creature target, int level) {
      Species item = this.getSlot(slot);
      if (mode == 0 && item.variant == 1) {
         return this.attack + item.sizeA + (target != null ? target.getEvasionValue((byte)0) : 0);
      } else if (mode == 1 && item.variant == 2) {
         byte threshold = item.getThreshold(level);
         int total = this.speed + threshold;
         return total + item.sizeA + (target != null ? target.getEvasionValue((byte)1) : 0);
      } else {
         return -1;
      }
   }

   /**
    * Mode 0 adds defense, slot 3's sizeB, slot 4's sizeB only when positive, and bonus; other
    * modes add accuracy, the positive slot-4 sizeB and bonus. E.g. defense 4, sizeB values 2 and
    * -1, and bonus 1 give 7, since the negative slot-4 value is dropped.
    */
   public int computeBonus(byte mode, int bonus) {
      byte offHand;
      if (mode == 0) {
         byte mainHand = this.getSlot((byte)3).sizeB;
         return (offHand = this.getSlot((byte)4).sizeB) > 0 ? this.defense + mainHand + offHand + bonus : this.defense + mainHand + bonus;
      } else {
         return (offHand = this.getSlot((byte)4).sizeB) > 0 ? this.accuracy + offHand + bonus : this.accuracy + bonus;
      }
   }

   /**
    * Never returns null, so callers read fields directly; slot must lie in 0..11.
    */
   public final Species getSlot(byte slot) {
      return this.equipment[slot] == null ? Species.NONE : this.equipment[slot];
   }

   /**
    * base is the item's speedBonus plus hit (mode 0) or dodge (other modes). The low end is base+1
    * floored at 0 and the high end is defenseBonus+base; e.g. speedBonus 2, hit 1 and defenseBonus
    * 6 give "4-9".
    */
   public final String formatRange(byte slot, byte mode) {
      Species item = this.getSlot(slot);
      StringBuffer buffer = new StringBuffer();
      int base = item.speedBonus;
      byte modifier;
      if (mode == 0) {
         modifier = this.hit;
      } else {
         modifier = this.dodge;
      }

      base += modifier;
      return buffer.append(base + 1 > 0 ? base + 1 : 0).append("-").append(item.defenseBonus + base).toString();
   }

   /**
    * An item already in the slot is pushed back to inventory first, so passing null just unequips.
    * Stats are recalculated after every call.
    */
   protected final void setSlot(Species item, short slot) {
      if (this.equipment[slot] != null) {
         this.inventory.add(this.equipment[slot]);
      }

      this.equipment[slot] = item;
      this.recalcStats();
   }

   public abstract String getName();

   /**
    * Builds a fresh ImageKey from the stored bounds on each call.
    */
   public final ImageKey getBounds() {
      return new ImageKey(this.boundsX, this.boundsY, this.boundsW, this.boundsH);
   }

   /**
    * Removes only the first matching entry and reports whether one was found.
    */
   public final boolean removeFromInventory(Species item) {
      short index;
      if ((index = this.inventory.indexOf(item)) != -1) {
         this.inventory.removeAt(index);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Clears every slot holding this exact object. Each setSlot moves the item into inventory, and
    * the removal below then takes one entry out again. An item equipped once and not carried ends
    * up in neither place and returns true; one neither equipped nor carried returns false.
    */
   public final boolean unequip(Species item) {
      for(short slot = 0; slot < slotOrder.length; ++slot) {
         if (this.equipment[slot] == item) {
            this.setSlot((Species)null, slot);
         }
      }

      boolean removed = this.removeFromInventory(item);
      // Covers the case where no slot matched, since setSlot already recalculated for each cleared
      // slot.
      this.recalcStats();
      return removed;
   }

   public final void addToInventory(Species item) {
      this.inventory.add(item);
   }

   /**
    * Like setHp, stores without clamping and refreshes only the MP bar.
    */
   public final void setMp(int value) {
      this.mp = (short)value;
      this.updateMpBar();
   }

   /**
    * Writes HP and MP, the eight resistances from normal to ground, path and sprite state,
    * position, one short per slot, then an effect count and each effect. Slot items go out as
    * their index in DataLoader.tertiaryTable, or -1 when empty.
    */
   public void save(DataOutputStream out) throws IOException {
      out.writeShort(this.maxHp);
      out.writeShort(this.hp);
      out.writeShort(this.maxMp);
      out.writeShort(this.mp);
      out.writeByte(this.resistNormal);
      out.writeByte(this.resistFire);
      out.writeByte(this.resistWater);
      out.writeByte(this.resistGrass);
      out.writeByte(this.resistElectric);
      out.writeByte(this.resistIce);
      out.writeByte(this.resistPoison);
      out.writeByte(this.resistGround);
      out.writeByte(this.pathState);
      out.writeByte(this.spriteDir);
      out.writeByte(this.spriteRow);
      out.writeByte(this.spriteCol);
      out.writeByte(this.posX);
      out.writeByte(this.posY);

      for(short i = 0; i < slotOrder.length; ++i) {
         short slot = (short)slotOrder[i];
         Species item;
         if ((item = this.equipment[slot]) != null) {
            out.writeShort(DataLoader.tertiaryTable.indexOf(item));
         } else {
            out.writeShort(-1);
         }
      }

      // The count goes out as a single byte, so only its low 8 bits are kept.
      out.writeByte(this.effects.size);

      for(int i = 0; i < this.effects.size; ++i) {
         ((Glyph)this.effects.get(i)).write(out);
      }

   }

   /**
    * Rebuilds effective stats from scratch: it copies base values, applies each equipped item,
    * then each active effect, and finally clamps hp and mp to the new caps. Every pass starts from
    * base values, so repeated calls give the same result.
    */
   public void recalcStats() {
      this.turnCount = 1;
      this.baseMaxHp = this.maxHp;
      this.baseMaxMp = this.maxMp;
      this.attack = this.baseAttack;
      this.defense = this.baseDefense;
      this.speed = this.baseSpeed;
      this.accuracy = this.baseAccuracy;
      this.evasion = this.baseEvasion;
      this.crit = this.baseCrit;
      this.luck = this.baseLuck;
      this.weight = this.baseWeight;
      this.hit = this.baseHit;
      this.dodge = this.baseDodge;
      this.initiative = this.baseInitiative;
      this.tempo = this.baseTempo;
      this.range = this.baseRange;
      this.reach = this.baseReach;
      this.effNormal = this.resistNormal;
      this.effFire = this.resistFire;
      this.effWater = this.resistWater;
      this.effGrass = this.resistGrass;
      this.effElectric = this.resistElectric;
      this.effIce = this.resistIce;
      this.effPoison = this.resistPoison;
      this.effGround = this.resistGround;

      int i;
      for(int slotIndex = 0; slotIndex < slotOrder.length; ++slotIndex) {
         byte slot = slotOrder[slotIndex];
         Species item;
         if ((item = this.equipment[slot]) != null) {
            // Item offsetTotal goes straight onto initiative, without the zero floor that stat 73
            // applies.
            this.initiative = (byte)(this.initiative + item.offsetTotal);
            if (item.lifetime > this.turnCount) {
               this.turnCount = item.lifetime;
            }

            // pairs of (stat id, amount)
            byte[] bonuses = new byte[]{item.extraA, item.extraB, item.extraC, item.extraD, item.extraE, item.extraF, item.extraG, item.extraH, item.extraI, item.extraJ, item.extraK, item.extraL};

            // Six pairs, each sent to applyStat; ids it does not recognise, such as 0, change
            // nothing.
            for(i = 0; i < bonuses.length >> 1; ++i) {
               this.applyStat(bonuses[i << 1], bonuses[(i << 1) + 1]);
            }
         }
      }

      // Each effect decodes its amount into stat changes, with the kind choosing the bit layout.
      for(i = 0; i < this.effects.size; ++i) {
         Glyph effect = (Glyph)this.effects.get(i);
         int first;
         int second;
         int third;
         int fourth;
         switch(effect.kind) {
         // Five 3-bit fields from bit 0: defense up, evasion down, accuracy up, luck down, and
         // initiative up by ten times the last field. E.g. amount 0x1001 raises defense by 1 and
         // initiative by 10.
         case 2:
         case 9:
         case 36:
            first = Glyph.extractBits(effect.amount, 0, 3);
            second = -Glyph.extractBits(effect.amount, 3, 3);
            third = Glyph.extractBits(effect.amount, 6, 3);
            fourth = -Glyph.extractBits(effect.amount, 9, 3);
            int fifth = Glyph.extractBits(effect.amount, 12, 3) * 10;
            this.applyStat(66, first);
            this.applyStat(69, second);
            this.applyStat(68, third);
            this.applyStat(74, fourth);
            this.applyStat(73, fifth);
            break;
         // The low nibble adds to reach and the next nibble to range.
         case 3:
         case 41:
         case 42:
            first = Glyph.extractBits(effect.amount, 0, 4);
            second = Glyph.extractBits(effect.amount, 4, 4);
            this.applyStat(64, first);
            this.applyStat(63, second);
            break;
         // Speed gains 4 plus the amount, and dodge gains 1.
         case 4:
            this.applyStat(67, 4 + effect.amount);
            this.applyStat(72, 1);
            break;
         // Four 3-bit fields from bit 0, subtracted from attack, defense, speed and accuracy in
         // that order.
         case 5:
         case 12:
         case 22:
            first = -Glyph.extractBits(effect.amount, 0, 3);
            second = -Glyph.extractBits(effect.amount, 3, 3);
            third = -Glyph.extractBits(effect.amount, 6, 3);
            fourth = -Glyph.extractBits(effect.amount, 9, 3);
            this.applyStat(65, first);
            this.applyStat(66, second);
            this.applyStat(67, third);
            this.applyStat(68, fourth);
            break;
         // Bits 0-2 add to hit, 3-5 to attack, 9-11 to evasion and 12-14 to crit; bits 6-8 are not
         // read.
         case 8:
            first = Glyph.extractBits(effect.amount, 0, 3);
            second = Glyph.extractBits(effect.amount, 3, 3);
            third = Glyph.extractBits(effect.amount, 9, 3);
            fourth = Glyph.extractBits(effect.amount, 12, 3);
            this.applyStat(71, first);
            this.applyStat(65, second);
            this.applyStat(69, third);
            this.applyStat(70, fourth);
            break;
         // Lowers initiative by ten per unit of amount; applyStat floors it at zero.
         case 18:
         case 38:
         case 40:
            this.applyStat(73, -(effect.amount * 10));
            break;
         // first is the low byte and second the high byte. Hit drops by (2+first)/second and dodge
         // by first/second, each only when positive; e.g. first 5 and second 3 lower hit by 2 and
         // dodge by 1.
         case 21:
            first = effect.amount & 255;
            second = (effect.amount & 65280) >> 8;
            third = (2 + first) / second;
            fourth = first / second;
            if (third > 0) {
               this.applyStat(71, -third);
            }

            if (fourth > 0) {
               this.applyStat(72, -fourth);
            }
            break;
         // Kinds 23 to 30 add the raw amount to one resistance copy each: ice, normal, ground,
         // electric, fire, water and poison.
         case 23:
            this.applyStat(82, effect.amount);
            break;
         case 24:
            this.applyStat(81, effect.amount);
            break;
         case 25:
            this.applyStat(80, effect.amount);
            break;
         case 26:
            this.applyStat(78, effect.amount);
            break;
         case 28:
            this.applyStat(76, effect.amount);
            break;
         case 29:
            this.applyStat(77, effect.amount);
            break;
         case 30:
            this.applyStat(83, effect.amount);
            break;
         // A positive bits 0-2 value raises both hit and dodge; a positive bits 3-5 value raises
         // evasion.
         case 32:
            first = Glyph.extractBits(effect.amount, 0, 3);
            second = Glyph.extractBits(effect.amount, 3, 3);
            if (first > 0) {
               this.applyStat(71, first);
               this.applyStat(72, first);
            }

            if (second > 0) {
               this.applyStat(69, second);
            }
            break;
         // Four 3-bit fields add to hit, attack, defense and dodge.
         case 33:
            first = Glyph.extractBits(effect.amount, 0, 3);
            second = Glyph.extractBits(effect.amount, 3, 3);
            third = Glyph.extractBits(effect.amount, 6, 3);
            fourth = Glyph.extractBits(effect.amount, 9, 3);
            this.applyStat(71, first);
            this.applyStat(65, second);
            this.applyStat(66, third);
            this.applyStat(72, fourth);
            break;
         // Raises turnCount to the amount, cast to byte, when the amount is larger.
         case 34:
         case 35:
            if (this.turnCount < effect.amount) {
               this.turnCount = (byte)effect.amount;
            }
         }
      }

      // Clamping comes after all bonuses, so losing a max-HP bonus also lowers hp.
      if (this.hp > this.baseMaxHp) {
         this.hp = this.baseMaxHp;
      }

      if (this.mp > this.baseMaxMp) {
         this.mp = this.baseMaxMp;
      }

   }

   /**
    * Adds amount to the effective field chosen by stat id, 60 to 83; unknown ids are ignored. Byte
    * fields wrap on overflow, while the two max fields are shorts. Only initiative (73) is floored
    * at zero; e.g. initiative 5 with amount -20 becomes 0.
    */
   public void applyStat(int stat, int amount) {
      switch(stat) {
      case 60:
         this.baseMaxMp += amount;
         return;
      case 61:
         this.baseMaxHp += amount;
         return;
      case 62:
         this.tempo = (byte)(this.tempo + amount);
         return;
      case 63:
         this.range = (byte)(this.range + amount);
         return;
      case 64:
         this.reach = (byte)(this.reach + amount);
         return;
      case 65:
         this.attack = (byte)(this.attack + amount);
         return;
      case 66:
         this.defense = (byte)(this.defense + amount);
         return;
      case 67:
         this.speed = (byte)(this.speed + amount);
         return;
      case 68:
         this.accuracy = (byte)(this.accuracy + amount);
         return;
      case 69:
         this.evasion = (byte)(this.evasion + amount);
         return;
      case 70:
         this.crit = (byte)(this.crit + amount);
         return;
      case 71:
         this.hit = (byte)(this.hit + amount);
         return;
      case 72:
         this.dodge = (byte)(this.dodge + amount);
         return;
      case 73:
         this.initiative = (byte)(this.initiative + amount);
         if (this.initiative < 0) {
            this.initiative = 0;
            return;
         }
         break;
      case 74:
         this.luck = (byte)(this.luck + amount);
         return;
      case 75:
         this.weight = (byte)(this.weight + amount);
         return;
      case 76:
         this.effFire = (byte)(this.effFire + amount);
         return;
      case 77:
         this.effWater = (byte)(this.effWater + amount);
         return;
      case 78:
         this.effElectric = (byte)(this.effElectric + amount);
         return;
      case 79:
         this.effGrass = (byte)(this.effGrass + amount);
         return;
      case 80:
         this.effGround = (byte)(this.effGround + amount);
         break;
      case 81:
         this.effNormal = (byte)(this.effNormal + amount);
         return;
      case 82:
         this.effIce = (byte)(this.effIce + amount);
         return;
      case 83:
         this.effPoison = (byte)(this.effPoison + amount);
      default:
      }
   }

   /**
    * Mode 0 adds evasion to the larger of slot 3's sizeC and slot 4's sizeC, counting slot 4 only
    * when it holds a variant-1 item. Otherwise slot 4 is ruled out by -128, the smallest byte.
    * Other modes return luck alone.
    */
   public final int getEvasionValue(byte mode) {
      return mode == 0 ? this.evasion + Math.max(this.getSlot((byte)3).sizeC, this.getSlot((byte)4).variant == 1 ? this.getSlot((byte)4).sizeC : -128) : this.luck;
   }

   /**
    * Mode 0 gives crit plus the slot item's sizeD, other modes weight plus sizeD; an empty slot
    * adds Species.NONE's sizeD.
    */
   public final int getCritValue(byte mode, byte slot) {
      return mode == 0 ? this.crit + this.getSlot(slot).sizeD : this.weight + this.getSlot(slot).sizeD;
   }

   /**
    * Divides by ten and rounds up only when the remainder exceeds 5: 46 gives 5, while 45 gives 4.
    */
   public final byte getRoundedInitiative() {
      int rounded = this.initiative / 10;
      if (this.initiative % 10 > 5) {
         ++rounded;
      }

      return (byte)rounded;
   }

   /**
    * Uses the effective tempo, bonuses included.
    */
   public final void resetActionPoints() {
      this.actionPoints = this.tempo;
   }

   /**
    * Cost 10 takes half of baseTempo rounded up (7 takes 4), cost 11 empties the pool, and any
    * other cost is subtracted as is. The result never goes below zero. The half uses baseTempo,
    * not the boosted tempo.
    */
   public final void spendActionPoints(byte cost) {
      byte half;
      switch(cost) {
      case 10:
         half = (byte)(this.baseTempo >> 1);
         if ((this.baseTempo & 1) > 0) {
            ++half;
         }

         this.actionPoints -= half;
         break;
      case 11:
         this.actionPoints = 0;
         break;
      default:
         this.actionPoints -= cost;
      }

      if (this.actionPoints < 0) {
         this.actionPoints = 0;
      }

   }

   /**
    * Fires on-hit passive effects against target. Changes for Pawn targets are queued into
    * actions, while other targets, cast to UnitData, receive the new effect directly. target is
    * dereferenced by kind 16 when damage is positive, and by kind 43 when its chance roll
    * succeeds.
    */
   public final void applyPassives(boolean active, int damage, Creature target, EffectList actions) {
      for(int i = 0; i < this.effects.size; ++i) {
         Glyph effect = (Glyph)this.effects.get(i);
         switch(effect.kind) {
         // Amount layout: power in bits 0-3, limit 4-6, type 7-9, charges 10-12 and tick 13-15.
         // While charges remain, each call spends one, even when damage is zero.
         case 16:
            int charges;
            if ((charges = Glyph.extractBits(effect.amount, 10, 3)) > 0) {
               int type = Glyph.extractBits(effect.amount, 7, 3);
               int power = Glyph.extractBits(effect.amount, 0, 4);
               if (damage > 0) {
                  int check;
                  // The poison-resistance check returns 0 to resist fully, 1 for half power and 2
                  // for full power.
                  if ((check = target.rollStatCheck((byte)83)) != 0) {
                     int divisor = 1;
                     if (check == 1) {
                        divisor = 2;
                     }

                     int inflicted;
                     // E.g. power 5 with a half result inflicts 2, while power 1 halved is 0 and
                     // applies nothing.
                     if ((inflicted = power / divisor) > 0) {
                        if (target instanceof Pawn) {
                           Glyph.sendDetails(Glyph.create((byte)20, type, inflicted), target, actions);
                        } else {
                           ((UnitData)target).addEffect(Glyph.create((byte)20, type, inflicted));
                        }
                     }
                  }
               }

               charges = charges - 1;
               int limit = Glyph.extractBits(effect.amount, 4, 3);
               int tick = Glyph.extractBits(effect.amount, 13, 3);
               // Repacks every field with one charge fewer; e.g. power 5, limit 3, type 2, charges
               // 2 is 2357 and becomes 1333.
               effect.amount = (short)(power | limit << 4 | type << 7 | charges << 10 | tick << 13);
               // Only a Pawn owner queues an update carrying kind, index, subIndex, amount and its
               // quinaryTable index.
               if (this instanceof Pawn) {
                  actions.add(new SlotMap((byte)16, new byte[]{19, 17, 20, 18, 2}, new Object[]{new Short((short)effect.kind), new Short((short)effect.index), new Short((short)effect.subIndex), new Short(effect.amount), new Short(DataLoader.quinaryTable.indexOf(this))}));
               }
            }
            break;
         // Bits 0-7 are the chance compared with Config.rollDice(1, 20), and bits 8-15 the
         // strength. The electric-resistance check then decides between none, half and full
         // strength.
         case 43:
            int chance = Glyph.extractBits(effect.amount, 0, 8);
            if (Config.rollDice(1, 20) <= chance) {
               int strength = Glyph.extractBits(effect.amount, 8, 8);
               int result;
               if ((result = target.rollStatCheck((byte)78)) != 0) {
                  int reduction = 1;
                  if (result == 1) {
                     reduction = 2;
                  }

                  // Glyph.create is called again in the UnitData branch, so that branch gets its
                  // own instance.
                  Glyph inflictedEffect = Glyph.create((byte)0, strength / reduction, -1);
                  if (target instanceof Pawn) {
                     Glyph.sendDetails(inflictedEffect, target, actions);
                  } else {
                     ((UnitData)target).addEffect(Glyph.create((byte)0, strength / reduction, -1));
                  }
               }
            }
         }
      }

   }

   /**
    * A forward pass ticks durations and applies per-turn effects, and a backward pass expires or
    * reports effects. Expired effects are then removed, and all queued messages run through
    * Config.runActions. UnitData owners change hp and their effect list directly; other owners
    * only queue SlotMap messages.
    */
   public final void processTurn() throws Exception {
      EffectList actions = new EffectList();

      int i;
      // The pass ends early once pathState becomes 1.
      for(i = 0; i < this.effects.size && this.pathState != 1; ++i) {
         Glyph effect = (Glyph)this.effects.get(i);
         // Durations tick before the effect acts, so the cases below see the remaining count; zero
         // and negative values are left alone.
         if (effect.subIndex > 0) {
            --effect.subIndex;
         }

         int value;
         switch(effect.kind) {
         case 0:
            // Damage is Config.rollDice(1, subIndex+1) plus half of subIndex, minus rounded
            // initiative; e.g. subIndex 4, a roll of 3 and initiative 20 give 3+2-2 = 3. A result
            // of zero or less does nothing.
            if ((value = Config.rollDice(1, effect.subIndex + 1) + (effect.subIndex >> 1) - this.getRoundedInitiative()) > 0) {
               if (this instanceof Pawn) {
                  Glyph.sendBattleInfo(this, value, actions);
                  MapRenderer.centerOn(this.posX, this.posY, true, 0);
                  MapRenderer.showStatus(Species.packResult((byte)1, value, (byte)1), this.posX, this.posY, true);
               } else {
                  ((UnitData)this).setHp(((UnitData)this).hp - value);
               }
            }
            break;
         // Empties action points for this turn.
         case 1:
         case 37:
            this.actionPoints = 0;
            break;
         case 5:
            // A nonzero bits 12-14 field empties action points once and is then cleared, keeping
            // the four lower 3-bit fields. The update is queued for any owner.
            if ((value = Glyph.extractBits(effect.amount, 12, 3)) > 0) {
               this.actionPoints = 0;
               effect.amount = (short)(Glyph.extractBits(effect.amount, 0, 3) | Glyph.extractBits(effect.amount, 3, 3) << 3 | Glyph.extractBits(effect.amount, 6, 3) << 6 | Glyph.extractBits(effect.amount, 9, 3) << 9);
               actions.add(new SlotMap((byte)16, new byte[]{19, 17, 20, 18, 2}, new Object[]{new Short((short)effect.kind), new Short((short)effect.index), new Short((short)effect.subIndex), new Short(effect.amount), new Short(DataLoader.quinaryTable.indexOf(this))}));
            }
            break;
         case 6:
            // Regains 1 hp per turn, capped at baseMaxHp.
            this.setHp((value = this.hp + 1) > this.baseMaxHp ? this.baseMaxHp : value);
            break;
         // Below the limit, tick counts turns, and every seventh turn becomes a new charge: tick
         // wraps to 0 and charges rise by one. Power and type are kept when repacking.
         case 16:
            value = Glyph.extractBits(effect.amount, 10, 3);
            int limit = Glyph.extractBits(effect.amount, 4, 3);
            if (value < limit) {
               int tick = Glyph.extractBits(effect.amount, 13, 3);
               if (++tick >= 7) {
                  tick = 0;
                  ++value;
               }

               int type = Glyph.extractBits(effect.amount, 7, 3);
               effect.amount = (short)(Glyph.extractBits(effect.amount, 0, 4) | limit << 4 | type << 7 | value << 10 | tick << 13);
               if (this instanceof Pawn) {
                  actions.add(new SlotMap((byte)16, new byte[]{19, 17, 20, 18, 2}, new Object[]{new Short((short)effect.kind), new Short((short)effect.index), new Short((short)effect.subIndex), new Short(effect.amount), new Short(DataLoader.quinaryTable.indexOf(this))}));
               }
            }
            break;
         // Deals amount as damage each turn; the map is centred and the status shown for every
         // owner, not just Pawn.
         case 20:
            if (this instanceof Pawn) {
               Glyph.sendBattleInfo(this, effect.amount, actions);
            } else {
               ((UnitData)this).setHp(((UnitData)this).hp - effect.amount);
            }

            MapRenderer.centerOn(this.posX, this.posY, true, 0);
            MapRenderer.showStatus(Species.packResult((byte)1, effect.amount, (byte)2), this.posX, this.posY, true);
         }
      }

      ObjectList expired = null;

      // Walks backward; entries with negative subIndex are never expired or reported.
      for(i = this.effects.size - 1; i >= 0; --i) {
         Glyph effect;
         if ((effect = (Glyph)this.effects.get(i)).subIndex >= 0) {
            byte[] keys;
            Object[] values;
            // At zero, a UnitData owner collects the effect for removal. Other owners queue a kind
            // 17 message instead, and the effect stays in their local list.
            if (effect.subIndex == 0) {
               if (this instanceof UnitData) {
                  if (expired == null) {
                     expired = new ObjectList();
                  }

                  expired.add(effect);
               } else {
                  keys = new byte[]{19, 17, 2};
                  values = new Object[]{new Short((short)effect.kind), new Short((short)effect.index), new Short(DataLoader.quinaryTable.indexOf(this))};
                  actions.add(new SlotMap((byte)17, keys, values));
               }
            } else if (!(this instanceof UnitData)) {
               keys = new byte[]{19, 17, 20, 18, 2};
               values = new Object[]{new Short((short)effect.kind), new Short((short)effect.index), new Short((short)effect.subIndex), new Short(effect.amount), new Short(DataLoader.quinaryTable.indexOf(this))};
               actions.add(new SlotMap((byte)16, keys, values));
            }
         }
      }

      // Removal waits until the loop has finished, so the list it walks never shrinks mid-pass.
      // Stats are rebuilt once, since the removed effects may have carried bonuses.
      if (expired != null) {
         for(i = expired.size - 1; i >= 0; --i) {
            this.effects.remove(expired.get(i));
         }

         if (expired.size > 0) {
            this.recalcStats();
         }
      }

      // Messages run only after all effects are processed, in the order they were queued.
      Config.runActions(actions);
   }

   /**
    * Drops the given effect if already listed, appends it at the end and rebuilds stats so its
    * bonuses apply at once.
    */
   public final void addEffect(Glyph effect) {
      this.effects.remove((Object)effect);
      this.effects.add(effect);
      this.recalcStats();
   }

   /**
    * Maps element ids 76-83 to the matching resistance copy and throws for any other id. If roll
    * plus resistance exceeds 25 it returns 0, above 20 it returns 1, otherwise 2; e.g. roll 18
    * with resistance 5 gives 23 and returns 1.
    */
   public final int rollStatCheck(byte stat) {
      byte resistance;
      switch(stat) {
      case 76:
         resistance = this.effFire;
         break;
      case 77:
         resistance = this.effWater;
         break;
      case 78:
         resistance = this.effElectric;
         break;
      case 79:
         resistance = this.effGrass;
         break;
      case 80:
         resistance = this.effGround;
         break;
      case 81:
         resistance = this.effNormal;
         break;
      case 82:
         resistance = this.effIce;
         break;
      case 83:
         resistance = this.effPoison;
         break;
      default:
         throw new RuntimeException(new StringBuffer().append("Error: ").append(stat).toString());
      }

      byte roll;
      if ((roll = Config.rollDice(1, 20)) + resistance > 25) {
         return 0;
      } else {
         return roll + resistance > 20 ? 1 : 2;
      }
   }

   static {
      // Identity order 0 to 11, so equipment has twelve slots; changing it changes which slot each
      // stream position and loop step refers to.
      slotOrder = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
   }
}
