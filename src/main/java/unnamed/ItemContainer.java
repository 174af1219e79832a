package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Represents an object that may act as an item container.
 *
 */
public final class ItemContainer {

    public short[] shorts;
    public byte typeId = 0;
    public byte count = 0;
    protected byte rowCount;
    private byte colCount;
    protected Cell[] cells;
    public byte kind;
    public QuestStep[] slots;
    public boolean isContainer = false;
    private ObjectList items = null;

    /**
     * Reads kind, typeId, count and the grid size, then count + 1 records, then slot indexes, then
     * optional item ids. The field order must match the stream.
     */
    public ItemContainer(DataInputStream input, ObjectMap unfilledSlots, ObjectList species) throws IOException {

        kind = input.readByte();
        typeId = input.readByte();
        count = input.readByte();
        rowCount = input.readByte();
        colCount = input.readByte();
        cells = new Cell[rowCount * colCount];
        // Four shorts per record, e.g. count 2 gives 12.
        shorts = new short[(count + 1) << 2];

        byte i;

        for (i = 0; i < (count + 1); ++i) {
            shorts[i << 2] = input.readShort();
            shorts[(i << 2) + 1] = input.readShort();
            shorts[(i << 2) + 2] = input.readShort();
            byte b1 = input.readByte();
            byte b2 = input.readByte();
            // b1 becomes the high byte and b2 the low byte, e.g. 1 and 2 give 0x0102.
            shorts[(i << 2) + 3] = (short) ((b1 << 8) | (b2 & 0xFF));
        }

        int len = (int) input.readShort();

        for (int k = 0; k < len; ++k) {
            short index = input.readShort();
            // Each slot index is recorded in unfilledSlots against this object.
            unfilledSlots.put(this, new Short(index));
        }
        // isContainer must be set before addItem runs below, or addItem throws.
        isContainer = input.readBoolean();

        if (isContainer) {

            int itemCount = (int) input.readShort();

            for (short s = 0; s < itemCount; ++s) {
                addItem((Species) (species.get(input.readShort())));
            }
        }
    }

    protected ItemContainer() {
    }

    /**
     * Adds an item to this container.
     * An exception is thrown if this object is no item-container.
     */
    public final void addItem(Species item) {

        if (!isContainer) {
            throw new RuntimeException("This object is no item-container!");
        }
        // lazy initialisation
        if (items == null) {
            // The list stays null until the first item arrives.
            items = new ObjectList(1, 1);
        }
        items.add(item);
    }

    /**
     * Removes an item from this container.
     * An exception is thrown if this object is no item-container.
     */
    public final void removeItem(Species item) {

        if (!isContainer) {
            throw new RuntimeException("This object is no item-container!");
        }
        items.remove(item);
        if (items.size == 0) {
            // An empty container goes back to a null list, so getItemCount returns 0 and getItem
            // returns null.
            items = null;
        }
    }

    public final int getItemCount() {

        return (items == null) ? 0 : items.size;
    }

    public final Species getItem(int index) {

        // no items held
        if (items == null) {
            return null;
        }
        return (Species) items.get(index);
    }

    public final ObjectList getSlotsFor(byte type, Species item) {

        if (slots != null) {
            return QuestStep.collectSteps(slots, type, item);
        }
        return new ObjectList(0, 1);
    }

    /**
     * True when a step for action 0 with all conditions met has a type 1 action whose first short
     * is 0.
     */
    public final boolean canUse() {

        ObjectList candidates = getSlotsFor((byte) 0, null);
        QuestStep step;

        for (int i = 0; i < candidates.size; i++) {

            step = (QuestStep) candidates.get(i);
            if (step.condition.allSatisfied()) {

                for (int j = 0; j < step.actions.length; j++) {
                    Attributes action = step.actions[j];
                    if (action.type == 1) {

                        int itemNum = action.getShort((byte) 0);

                        if (itemNum == 0) {
                            return true;
                        }
                    }
                }
            }

        } // end for

        return false;
    }

    /**
     * The cell registered at x/y, or null.
     */
    public final Cell get(int x, int y) {
        return cells[y * rowCount + x];
    }

    public final void set(Cell cell, int x, int y) {
        cells[y * rowCount + x] = cell;
    }

    /**
     * True when the element is not in its final state and its use step can run, so a pawn may
     * open it.
     */
    public final boolean isSet() {
        return typeId != count && canUse();
    }
} // end class
