/*
 * Holds one creature with two byte coordinate pairs, and gives value equality over those five
 * fields.
 */
package unnamed;

public final class Slot {
    public Creature creature;
    public byte posX;
    public byte posY;
    public byte tileX;
    public byte tileY;

    /**
     * Each int argument is narrowed to a byte, so 200 becomes -56; callers must keep values within
     * -128 to 127.
     */
    public Slot(Creature a, int px, int py, int lx, int ly) {
        creature = a;
        posX = (byte) (px);
        posY = (byte) (py);
        tileX = (byte) (lx);
        tileY = (byte) (ly);
    }

    public final boolean equals(Object o) {
        if (o instanceof Slot) {
            Slot s = (Slot) o;
            // The creature is compared by reference, and the position and lengths by value.
            if (creature == s.creature && posX == s.posX && posY == s.posY && tileX == s.tileX && tileY == s.tileY) {
                return true;
            }
            return false;
        }
        return false;
    }
}
