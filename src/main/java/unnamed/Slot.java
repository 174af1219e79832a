package unnamed;

public final class Slot {
    public Creature actor;
    public byte posX;
    public byte posY;
    public byte lengthX;
    public byte lengthY;

    /**
     * Coordinates and lengths are narrowed to bytes.
     */
    public Slot(Creature a, int px, int py, int lx, int ly) {
        actor = a;
        posX = (byte) (px);
        posY = (byte) (py);
        lengthX = (byte) (lx);
        lengthY = (byte) (ly);
    }

    public final boolean equals(Object o) {
        if (o instanceof Slot) {
            Slot s = (Slot) o;
            // The actor is compared by reference, and the position and lengths by value.
            if (actor == s.actor && posX == s.posX && posY == s.posY && lengthX == s.lengthX && lengthY == s.lengthY) {
                return true;
            }
            return false;
        }
        return false;
    }
}
