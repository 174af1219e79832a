/*
 * Loads the map database: the base name gets a ".dat" suffix, a loading message is shown, and the
 * resource is read as a DataInputStream into a GameMap that receives the shared static
 * tertiaryTable and quinaryTable.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class DataLoader {
    public static ObjectList primaryTable = new ObjectList();
    public static ObjectList secondaryTable = new ObjectList();
    public static ObjectList tertiaryTable = new ObjectList();
    public static ObjectList quaternaryTable = new ObjectList();
    public static ObjectList quinaryTable = new ObjectList();
    public static ObjectMap listeners = new ObjectMap();

    public static final GameMap loadDatabase(String dataFileName) throws IOException {
        dataFileName = dataFileName + ".dat";
        Config.showMessageScreen(0, true, (Config.loadString(8)));
        final Class currentClass = new Object().getClass();
        // The leading slash makes the path absolute on the classpath, so a name "level1" is opened
        // as "/level1.dat".
        final DataInputStream stream = new DataInputStream(currentClass.getResourceAsStream("/" + dataFileName));
        final ElementFactory elementFactory = new ElementFactory();
        GameMap map = new GameMap(stream, tertiaryTable, quinaryTable, elementFactory);
        stream.close();
        return map;
    }
}
