/*
 * Runs a turn-based tile game on a MIDP canvas. run() draws the logo and title screen and loops
 * over the main menu; loading a record-store save hands control to a KeyRepeater's runLoop for the
 * game session, while processKey handles each key by currentMode. processKey collects SlotMap
 * effects in an EffectList, passes them to runActions and then moves the hostile NPCs whenever a
 * turn ends. runActions applies effects to the current map, re-evaluates visibility through
 * updateWorldState and files persistent effects per map in MapRenderer.entityCache, which saveGame
 * serialises and loadGame replays. Nearly all state is static and shared (mode, phase, groupMode,
 * spell selection and the one-shot hint flags), and texts are read on demand from resources or
 * from the texts array while loadAllTexts has filled it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main game thread: title screen, menus, turn handling and save games.
 */
public abstract class Config extends Thread {

    /**
     * A line-break token padded with a space on each side, the same ' <br> ' form that the examine
     * text in processKey appends by hand.
     */
    public final static String LINE_BREAK = " " + "<br>" + " ";
    /**
     * A tab token padded with spaces in the same way as LINE_BREAK.
     */
    public final static String TAB_MARKER = " " + "<tab>" + " ";

    // ======
    // = Texts =
    // ======
    public static String[] texts = null;
    // ======
    // = Booleans =
    // ======
    public static boolean musicEnabled = false;
    /**
     * When true, FIRE acts like key 5 in modes 0 and 4 and opens attack targeting; when false,
     * FIRE in mode 0 opens the inventory instead. The controls entry of the Game... menu sets it:
     * the option read from text 249 clears it and 'Movement' sets it.
     */
    public static boolean movementEnabled = true;

    // Number of texts stored in one text resource
    private static short CHUNK_SIZE = 200;

    /**
     * Seeded from the clock when the class loads, so dice results differ between runs; rollDice is
     * its only reader in this class.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Counts how often 'Use' was picked from the main menu; it stops at 3, and the next pick shows
     * the hint from texts 32 and 33 once. Saved as one byte.
     */
    private static byte useCount = 0;
    /**
     * Saved and loaded as one byte, between alarmTriggered and trapWarned in the save layout.
     */
    public static byte difficulty = 0;
    // ======
    // = Fields for control =
    // ======
    private static boolean introShown = false;
    /**
     * This flag and the others down to alarmTriggeredFlag are written by saveGame and read back by
     * loadGame in the order listed in saveGame, not in declaration order, with useCount and
     * difficulty in between; a flag added here must go to the same position in both, or every
     * later field of a save is read shifted.
     */
    public static boolean gameWon = false;
    /**
     * Set the first time updateWorldState switches the phase to 2, when the battle notice from
     * texts 234 and 235 is shown; it keeps that notice from repeating, also across a save.
     */
    private static boolean fleeWarned = false;
    public static boolean helpShown = false;
    public static boolean tutorialShown = false;
    public static boolean hintShown = false;
    /**
     * Set when updateWorldState first leaves phase 2 while the party has more than one unit,
     * showing texts 245 and 246 once.
     */
    private static boolean lowStockWarned = false;
    public static boolean tipShown = false;
    /**
     * Set the first time the phase becomes 1, showing texts 263 and 236 once.
     */
    private static boolean endgameShown = false;
    /**
     * Set once the 'Use' hint has been shown after useCount went past 2.
     */
    private static boolean bonusShown = false;
    public static boolean alarmTriggered = false;
    /**
     * Set the first time a seen enemy stands at distance 1 during phase 2, showing texts 35 and 1
     * once.
     */
    private static boolean trapWarned = false;
    /**
     * Set the first time in phase 2 that the nearest seen enemy is farther than 1 and the active
     * unit holds a variant 2 weapon in equipment slot 4; shows texts 271 and 272.
     */
    private static boolean mapTipShown = false;
    /**
     * Set when castSpellMenu first offers the recently used spells, showing texts 273 and 274
     * once.
     */
    private static boolean skillTipShown = false;
    public static boolean autoSave = false;
    public static boolean hardMode = false;
    /**
     * Set at the first enemy turn that starts in phase 2, when texts 74 and 75 are shown.
     */
    private static boolean alarmTriggeredFlag = false;

    // ======
    // = Resource keys =
    // ======
    public static final ImageKey CELL_FRAME_IMAGE = new ImageKey(33, 0, 0, 0);
    /**
     * The single text resource that loadString reads by index; the chunked resources used by
     * getNameById and loadAllTexts are addressed with their own keys in group 37.
     */
    private static ImageKey TEXTS_KEY = new ImageKey(33, 1, 0, 0);
    public static final ImageKey MARKER_IMAGE = new ImageKey(33, 2, 0, 0);
    public static final ImageKey FALLBACK_ICON_IMAGE = new ImageKey(33, 3, 0, 0);
    public static final ImageKey MELEE_MARKER_IMAGE = new ImageKey(33, 4, 0, 0);
    public static final ImageKey AIM_ICON_IMAGE = new ImageKey(33, 5, 0, 0);
    public static final ImageKey CANCEL_ICON_IMAGE = new ImageKey(33, 6, 0, 0);
    public static final ImageKey TALL_PANEL_IMAGE = new ImageKey(33, 7, 0, 0);
    public static final ImageKey BATTLE_IMAGE = new ImageKey(33, 8, 0, 0);
    public static final ImageKey HUD_PORTRAITS_IMAGE = new ImageKey(33, 10, 0, 0);
    public static final ImageKey PANEL_PORTRAITS_IMAGE = new ImageKey(33, 11, 0, 0);
    public static final ImageKey SMALL_ICONS_IMAGE = new ImageKey(33, 12, 0, 0);
    public static final ImageKey MISSILES_IMAGE = new ImageKey(33, 13, 0, 0);
    public static final ImageKey PANEL_FRAME_IMAGE = new ImageKey(33, 18, 0, 0);
    public static final ImageKey BACKGROUND_IMAGE = new ImageKey(33, 19, 0, 0);
    /**
     * Image drawn near the bottom of the title screen on every pass of the menu loop in run.
     */
    private static ImageKey TITLE_IMAGE_KEY = new ImageKey(33, 21, 0, 0);
    public static final ImageKey LOGO_KEY = new ImageKey(33, 22, 0, 0);
    public static final ImageKey EMPTY_SLOTS_IMAGE = new ImageKey(33, 24, 0, 0);
    public static final ImageKey TITLED_PANEL_IMAGE = new ImageKey(33, 26, 0, 0);
    public static final ImageKey SHORT_PANEL_IMAGE = new ImageKey(33, 29, 0, 0);
    public static final ImageKey SPELL_ICONS_IMAGE = new ImageKey(33, 32, 0, 0);
    public static final ImageKey MENU_ROW_IMAGE = new ImageKey(33, 33, 0, 0);
    /**
     * The adventure resource: run reads only its header for the title text and background colour,
     * while loadGame parses all of it through loadLevel.
     */
    public static final ImageKey ADVENTURE_KEY = new ImageKey(33, 36, 0, 0);

    static {
        new ImageKey(33, 37, 0, 0);
    }
    /**
     * MIDI resource that playMusic streams when music is enabled.
     */
    private static ImageKey MUSIC_KEY = new ImageKey(33, 38, 0, 0);
    public static final ImageKey SPELL_TABLE_KEY = new ImageKey(33, 39, 0, 0);
    public static final ImageKey SPELL_TEXTS_KEY = new ImageKey(33, 40, 0, 0);
    public static final ImageKey RESOURCE_41 = new ImageKey(33, 41, 0, 0);

    /**
     * Stored by the constructor; used only to end the application from the quit command and from
     * the failure path of run.
     */
    private static MIDlet midlet = null;
    /**
     * Set by the constructor to the object it builds.
     */
    public static Config instance = null;
    /**
     * The music player started by playMusic; null when nothing plays, and stopMusic returns it to
     * null.
     */
    private static Player player = null;

    /**
     * Header read by loadLevel; isGameEnded takes the epilogue text id from its minPlayers field
     * and the credit text ids from playerIds.
     */
    protected static Adventure currentLevel = null;
    /**
     * Item picked for 'Use with...'; mode 5 looks for action groups on the target tile that accept
     * this item and finds none while it is null.
     */
    public static Species selectedItem = null;
    /**
     * Spell id being cast, -1 when none; set by castSpellFromSlot or mode 8 and reset to -1 at the
     * end of applySpell.
     */
    private static byte selectedSpell = -1;
    /**
     * Despite its name this holds the slot of the casting unit, built by castSpellMenu from the
     * caster's own coordinates; applySpell reads it as the spell's origin and sets it back to
     * null.
     */
    public static Slot selectedTarget = null;
    /**
     * Index into the list of enemies in line of sight that modes 6 and 7 rebuild on each key; -1
     * means no target is chosen and the view rests on the active unit.
     */
    public static byte targetIndex = -1;
    /**
     * 0 while the party moves as one map entity, 1 after divideGroup has put every ready unit on
     * the map; moveGroupTo sets it back to 0.
     */
    public static byte groupMode = 0;
    /**
     * Result of the last applied visibility check: 0 no hostile NPC seen, 1 seen, 2 seen and
     * seeing the party. Only in phase 2 do actions cost action points and units act one by one.
     */
    public static byte phase = 0;
    /**
     * Slot index of the unit chosen to act next; 127 marks that no unit has action points left,
     * which hands the turn to the enemies.
     */
    private static byte lowestInitiative = 0;
    /**
     * Key repeater of the running game; setCurrentMode writes its delay and interval, so it must
     * be set before setCurrentMode is called, as handleMenuCommand does.
     */
    protected static KeyRepeater activeTimer = null;
    /**
     * Time of the last successful save; the quit command asks whether to save only when more than
     * 10 seconds have passed since then.
     */
    private static long lastSaveTime = System.currentTimeMillis();

    /**
     * Input mode that processKey dispatches on, 0 to 8; -1 before any game has started.
     */
    public static int currentMode = -1;
    protected static GameCanvas canvas;
    /**
     * Rounds that must pass before phase 2 can be left: updateWorldState sets it to 2 on entering
     * battle and updateGroupState lowers it by one on each enemy turn in battle.
     */
    private static byte pendingRounds;
    /**
     * True while the enemies move inside processKey, false otherwise.
     */
    public static boolean processingTurn;
    protected String[] menuItems;
    /**
     * Fill colour of the title screen, taken from the adventure header's seed field.
     */
    private static int titleBackground;
    /**
     * Title text shown as the fourth line of the title screen, looked up from the adventure
     * header's turnLimit field.
     */
    private static String title;

    /**
     * Returns the sum of the given number of dice rolls, each in the range
     * [1,range].
     *
     * @param quantity number of dice
     * @param range range of each die
     * @return the sum of all rolls
     */
    public static final byte rollDice(int quantity, int range) {
        // The sum is kept in a byte, so totals above 127 wrap to negative values; rollDice(3, 6)
        // gives 3 to 18 and a quantity of 0 returns 0. range must be positive, because
        // Random.nextInt throws IllegalArgumentException otherwise.
        byte result = 0;
        for (byte i = 0; i < quantity; i++) {
            result += random.nextInt(range) + 1;
        }
        return result;
    }

    /**
     * Makes the current thread to sleep for the given amount of time.
     *
     * @param millis the number of milliseconds to sleep
     */
    public static final void sleep(long millis) {
        // An interrupt is swallowed, so the pause may end early without any sign to the caller.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * With music disabled this does nothing and the player stays null.
     */
    private static void playMusic() {
        if (!musicEnabled) {
            return;
        }
        try {
            // The class of a fresh Object is used only to reach getResourceAsStream; the leading
            // slash makes the name absolute from the root of the application's resources.
            InputStream stream = new Object().getClass().getResourceAsStream("/" + MUSIC_KEY.toFileName());
            player = Manager.createPlayer(stream, "audio/midi");
            // Any IOException or MediaException is ignored, so a missing or unplayable file just
            // leaves the game silent.
            player.start();
        } catch (IOException e) {
        } catch (MediaException e) {
        }
    }

    public static final void stopMusic() {
        // Stops and closes the player if one exists; the field is cleared even when stopping
        // throws, so a second call does nothing.
        if (player != null) {
            try {
                player.stop();
                player.close();
            } catch (MediaException e) {
                e.printStackTrace();
            }
            player = null;
        }
    }

    public Config(Display display, MIDlet midlet) {
        // Creates the shared canvas and makes it the current screen at once; the constructor does
        // not start the thread, and run draws on this canvas.
        canvas = new GameCanvas();
        display.setCurrent(canvas);

        Config.midlet = midlet;
        Config.instance = this;
    }

    /**
     * Resets the actions of all party members and makes the first one the
     * active unit.
     */
    private static void updateGroupState() throws Exception {
        // Resets the action points of every ready unit and makes the first of them both the active
        // slot and lowestInitiative, using UnitData.kindOf on its sizeCode as the slot index; with
        // no ready unit both become -1. It also uses up one of the pendingRounds that hold battle
        // open: updateWorldState calls it on entering battle just before setting pendingRounds to
        // 2, and processKey calls it after each enemy turn in phase 2.
        byte firstIndex = -1;
        ObjectList units = SaveManager.getReadyUnits();

        for (int i = 0; i < units.size; i++) {
            UnitData unit = (UnitData) units.get(i);
            unit.resetActionPoints();
            if (firstIndex == -1) {
                firstIndex = UnitData.kindOf(unit.sizeCode);
            }
        }
        lowestInitiative = firstIndex;
        SaveManager.activeSlot = firstIndex;

        pendingRounds--;
    }

    /**
     * Fills the whole canvas with rgb and, when msg is not empty, draws it centred; with repaint
     * set the canvas is flushed to the screen before returning.
     */
    public static final void showMessageScreen(int rgb, boolean repaint, String msg) throws IOException {
        Graphics g = canvas.getGraphics();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The clip is widened to the full canvas only for the fill and then restored, so a clip
        // left by earlier drawing does not limit the background.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        g.setColor(rgb);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        g.setClip(clipX, clipY, clipW, clipH);
        if (msg != null && msg.length() > 0) {
            // Centring halves the free space: on a 176-pixel wide canvas a 60-pixel text starts at
            // (176 - 60) >> 1 = 58, and the same is done vertically with the line height.
            TextRenderer.drawText(msg, true, false, (byte) 1,
                    g, (canvas.getWidth() - TextRenderer.width(msg, true, false)) >> 1,
                    (canvas.getHeight() - TextRenderer.lineHeight(true, false)) >> 1);
        }
        if (repaint) {
            canvas.repaint();
            // serviceRepaints blocks until the paint has run, so the screen shows this state
            // before the caller continues, for instance into a sleep.
            canvas.serviceRepaints();
        }
    }

    /**
     * Handles the result of main menu commands.
     */
    protected boolean handleMenuCommand(String command) throws Exception {
        // Matches the command against texts 218, 219 and 222, re-read on each comparison: 218
        // shows the help panel from texts 261 and 262, 219 loads a game and 222 ends the
        // application. Returning false stops the menu loop in run; every other outcome returns
        // true.
        if (command.equals(loadString(218))) {
            HelpPanel.show(canvas, new StringRows(loadString(261),
                    new String[][]{
                        {"", loadString(262)}
                    }), -1, -1);
        } else if (command.equals(loadString(219))) {

            // The renderer is set up here; MapRenderer.showMessage is used on the empty, failure
            // and cancel paths below.
            MapRenderer.setup(canvas);

            // Get the names of all stored recordsets
            String[] list = RecordStore.listRecordStores();
            // listRecordStores returns null when the suite owns no stores, which is treated as an
            // empty list.
            if (list == null) {
                list = new String[0];
            }

            // The single player save game always comes first
            ObjectList names = new ObjectList(2, 1);
            // Builds the save list: 'Player-savegame' is moved to the front by rebuilding the list
            // with it first, 'PartyStorage' and every store whose name contains 'victory' are left
            // out, and the rest keep their order.
            for (int i = 0; i < list.length; i++) {
                if (list[i].equals("Player-savegame")) {
                    ObjectList tmp = new ObjectList();
                    tmp.add("Player-savegame");
                    tmp.addAll(names);
                    names = tmp;
                } else if (!list[i].equals("PartyStorage") && list[i].indexOf("victory") == -1) {
                    names.add(list[i]);
                }
            }

            // Only when at least one save exists is 'Cancel' appended and the chooser shown;
            // otherwise the no-saves text 283 is shown below.
            if (names.size != 0) {
                names.add("Cancel");

                String[] nameList = new String[names.size];
                for (int i = 0; i < names.size; i++) {
                    nameList[i] = (String) names.get(i);
                }

                // Show the menu to select one
                String selected = OptionMenu.show((byte) 0, -1, -1, canvas, loadString(279), nameList, false);

                RecordStore sourceRecord = null;
                // The choice is compared by reference with the 'Cancel' literal; any other choice
                // opens that store, creating it if it does not exist.
                if (selected != "Cancel") {
                    sourceRecord = RecordStore.openRecordStore(selected, true);
                }

                // Load the game state
                if (sourceRecord != null) {
                    // loadGame returns null on success and an error text otherwise; on failure
                    // text 205 is shown and the title menu comes back.
                    String errorMessage = loadGame(sourceRecord, false);

                    if (errorMessage == null) {
                        updateWorldState();

                        MapRenderer.redraw(true, true);

                        stopMusic();

                        // The repeater must exist before setCurrentMode, which writes its timings;
                        // runLoop blocks for the whole game session, and the field is cleared once
                        // the game is left.
                        activeTimer = new KeyRepeater(0, 0, 1500);
                        setCurrentMode(0);
                        activeTimer.runLoop((byte) 0);
                        activeTimer = null;
                    } else {
                        MapRenderer.showMessage(loadString(205), "");
                    }
                }

                // Whether the game was played, failed to load or was cancelled, map resources are
                // released and SaveManager is reset to an empty game before the title menu is
                // shown again.
                MapRenderer.releaseResources();
                SaveManager.startGame(null, null, null, 0, 0, (short) 0);
                return true;
            }

            // There are no saved games
            MapRenderer.showMessage(loadString(283), "");
        } else if (command.equals(loadString(222))) {
            // Ends the application and returns false so that the menu loop in run stops.
            midlet.notifyDestroyed();
            return false;
        }
        return true;
    }

    /**
     * Loads an adventure from the supplied resource.
     *
     * @param source The resource where the adventure is stored.
     * @throws java.io.IOException When an IO error occurs or the resource is
     * not found.
     */
    public static final void loadLevel(String source) throws IOException {
        // The resource is a sequence of sections, each a short count with that many entries
        // followed by a marker string; a wrong marker raises a RuntimeException naming the
        // expected one. The order matters because later sections resolve references into tables
        // filled by earlier ones.
        DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream("/" + source));

        ElementFactory factory = new ElementFactory();
        // The palette header becomes currentLevel, and the same factory is passed to readAnimation
        // later. The container map below is handed to the Species, ItemContainer and Pawn readers;
        // its keys are later handled as those types and its values as Short indexes into the
        // action groups.
        currentLevel = ElementFactory.readPalette(stream, factory);

        // Holders of action groups and the index of their group
        ObjectMap container = new ObjectMap();

        // Import the items
        DataLoader.tertiaryTable.clear();
        // Items are read into the tertiary table, which is cleared first so a new level starts
        // from its own items.
        short count = stream.readShort();
        for (short i = 0; i < count; i++) {
            Species entry = new Species(stream, container);
            DataLoader.tertiaryTable.add(entry);
        }

        if (!stream.readUTF().equals("***ITEMS***")) {
            throw new RuntimeException("Expected '***ITEMS***' to load.");
        }

        // Remove all items from the quaternary table that are already known
        ObjectList toRemove = new ObjectList();
        // Items in the quaternary table that the tertiary table already holds, as judged by
        // indexOf, are removed from it first; the remainder is then appended, so each such item
        // appears once in the tertiary table.
        for (int i = 0; i < DataLoader.quaternaryTable.size; i++) {
            if (DataLoader.tertiaryTable.indexOf(DataLoader.quaternaryTable.get(i)) != -1) {
                toRemove.add(DataLoader.quaternaryTable.get(i));
            }
        }
        for (int i = 0; i < toRemove.size; i++) {
            DataLoader.quaternaryTable.remove(toRemove.get(i));
        }
        DataLoader.tertiaryTable.addAll(DataLoader.quaternaryTable);

        // Import the map elements
        count = stream.readShort();
        // Both map tables are replaced and sized from the element count; the parts table starts
        // empty and is filled in the next section.
        DataLoader.primaryTable = new ObjectList(count, 10);
        DataLoader.secondaryTable = new ObjectList(count, 10);
        for (int i = 0; i < count; i++) {
            // Elements receive the finished tertiary table, so they are read only after all items.
            DataLoader.primaryTable.add(new ItemContainer(stream, container, DataLoader.tertiaryTable));
        }

        String splitter = stream.readUTF();
        if (!splitter.equals("***MAP_ELEMENTS***")) {
            throw new RuntimeException("Check code is not as expected. It should be '***MAP_ELEMENTS***' but it is '" + splitter + "'!");
        }

        // Import the map element parts
        count = stream.readShort();
        for (int i = 0; i < count; i++) {
            // Each part refers into the element table, which is why elements are read before
            // parts.
            Cell part = new Cell(stream, DataLoader.primaryTable);
            DataLoader.secondaryTable.add(part);
        }

        splitter = stream.readUTF();
        if (!splitter.equals("***MAP_ELEMENT_PARTS***")) {
            throw new RuntimeException("Check code '" + splitter + " is not as expected. It should be " + "***MAP_ELEMENT_PARTS***");
        }

        // Import the NPCs
        count = stream.readShort();
        DataLoader.quinaryTable = new ObjectList(count, 10);
        for (short i = 0; i < count; i++) {
            // NPCs go into the quinary table; its indexes later identify NPCs inside effects, as
            // in the type 11 and 16 entries built in processKey.
            DataLoader.quinaryTable.add(new Pawn(stream, DataLoader.tertiaryTable, container));
        }

        if (!stream.readUTF().equals("***NPCS***")) {
            throw new RuntimeException("Expected '***NPCS***' to load.");
        }

        // Import the action groups
        ObjectList actionGroups = new ObjectList();
        count = stream.readShort();
        for (short i = 0; i < count; i++) {
            // Action groups are read after the entity sections because they receive the element,
            // item and NPC tables.
            actionGroups.add(ElementFactory.readAnimation(stream, DataLoader.primaryTable, DataLoader.tertiaryTable,
                    DataLoader.quinaryTable, factory));
        }

        if (!stream.readUTF().equals("***ACTIONGROUPSS***")) {
            throw new RuntimeException("Check code is not as expected. It should be ***ACTIONGROUPSS***");
        }

        // Bind the action groups to their holders
        while (container.keys.size > 0) {
            // Binds groups to owners by taking the first remaining key and removing it after use,
            // until the map is empty. The owner's array is copied into one that is one entry
            // longer with the group last, so an element holding two slots ends with three; an
            // owner with none gets a one-entry array.
            Object key = container.keyAt(0);
            // The stored value is a Short index into the list of groups read above.
            QuestStep group = (QuestStep) actionGroups.get(((Short) container.get(key)).shortValue());

            if (key instanceof ItemContainer) {
                ItemContainer holder = (ItemContainer) key;
                if (holder.slots != null) {
                    QuestStep[] groups = new QuestStep[holder.slots.length + 1];
                    System.arraycopy(holder.slots, 0, groups, 0, holder.slots.length);
                    groups[groups.length - 1] = group;
                    holder.slots = groups;
                } else {
                    QuestStep[] groups = new QuestStep[1];
                    groups[0] = group;
                    holder.slots = groups;
                }
            } else if (key instanceof Species) {
                Species holder = (Species) key;
                if (holder.moves != null) {
                    QuestStep[] groups = new QuestStep[holder.moves.length + 1];
                    System.arraycopy(holder.moves, 0, groups, 0, holder.moves.length);
                    groups[groups.length - 1] = group;
                    holder.moves = groups;
                } else {
                    QuestStep[] groups = new QuestStep[1];
                    groups[0] = group;
                    holder.moves = groups;
                }
            } else {
                // An owner of any other type stops loading with a RuntimeException.
                if (!(key instanceof Pawn)) {
                    throw new RuntimeException("Could not handle ActionGroupHolder " + key);
                }
                Pawn holder = (Pawn) key;
                QuestStep[] groups;
                if (holder.parts == null) {
                    groups = new QuestStep[1];
                    groups[0] = group;
                } else {
                    groups = new QuestStep[holder.parts.length + 1];
                    System.arraycopy(holder.parts, 0, groups, 0, holder.parts.length);
                    groups[groups.length - 1] = group;
                }
                holder.parts = groups;
            }

            container.remove(key);
        }

        // Import the image indices
        DataLoader.listeners.clear();
        // Frame table: for each image key the frame count, then frame width and height read with
        // readByte, stored together as a three-entry short array in DataLoader.listeners.
        count = stream.readShort();
        for (short i = 0; i < count; i++) {
            ImageKey key = new ImageKey(stream);
            short frameCount = stream.readShort();
            short frameWidth = (short) stream.readByte();
            short frameHeight = (short) stream.readByte();

            DataLoader.listeners.put(key, new short[]{frameCount, frameWidth, frameHeight});
        }

        if (!stream.readUTF().equals("***IMAGEIDXS***")) {
            throw new RuntimeException("Expected '***IMAGEIDXS***' to load.");
        }

        stream.close();
    }

    /**
     * Processes a key press event and changes the corresponding data of the
     * model.
     *
     * @param id the key code or game action
     * @return true if the game has to be left
     */
    public static boolean processKey(int id) throws Exception {
        // Collects every effect the key causes; the mode handlers only fill it, and it is applied
        // after the switch.
        EffectList effectList = new EffectList();

        // The higher the result, the more important the action was
        byte mainActionResult;

        // mainActionResult is the action cost of the handled key: 0 nothing happened, 1 a step, 3
        // a shot, 4 a spell, 10 a melee attack, 11 another action or waiting, -1 quit. In phase 2
        // it is subtracted from the active unit's action points; outside battle any positive value
        // starts an enemy turn.
        switch (currentMode) {

            // ======
            // = No restrictions - moving is allowed =
            // ======
            case 0: {
                byte result = 0;
                if (GameCanvas.isActionKey(id)) {
                    // Mode 0: a direction key steps onto the neighbouring tile, swaps with a party
                    // member or attacks an enemy standing there.
                    short ownX = (short) SaveManager.getActiveUnit().posX;
                    short ownY = (short) SaveManager.getActiveUnit().posY;
                    short[] destination = GameCanvas.offsetPosition(ownX, ownY, id);
                    short targetX = destination[0];
                    short targetY = destination[1];

                    // If the tile moved to is free, move there
                    if (targetX >= 0 && targetY >= 0
                            && targetX < MapRenderer.currentMap.width
                            && targetY < MapRenderer.currentMap.height
                            && MapRenderer.currentMap.getTileKind(targetX, targetY) == 1) {
                        // Tile kind 1 is free: the old cell is cleared now, and the type 1 move
                        // effect carries the destination under keys 11 and 12, the old position
                        // under 3 and 4, the direction slot under 0 and the unit's spriteCol under
                        // 24.
                        MapRenderer.currentMap.setEntityAt((int) ownX, (int) ownY, (Creature) null);
                        effectList.add(new SlotMap((byte) 1, new byte[]{11, 12, 3, 4, 0, 24},
                                new Object[]{new Short(destination[0]), new Short(destination[1]),
                                    new Short(ownX), new Short(ownY),
                                    new Short((short) GameCanvas.keyToSlot(id)),
                                    new Short((short) SaveManager.getActiveUnit().spriteCol)}));
                        result = 1;
                    } else {
                        GameMap map = MapRenderer.currentMap;
                        // Tile kind 2 holds an entity: a party member is swapped with by the same
                        // move effect, a Pawn of side 1 is attacked, and any other occupant leaves
                        // the result at 0 so nothing happens.
                        if (map.isInBounds(destination[0], destination[1]) && map.getTileKind(destination[0], destination[1]) == 2) {
                            Creature occupant = map.getEntityAt(destination[0], destination[1]);
                            if (occupant instanceof UnitData) {
                                // Swap places with the party member
                                map.setEntityAt((int) ownX, (int) ownY, (Creature) null);
                                effectList.add(new SlotMap((byte) 1, new byte[]{11, 12, 3, 4, 0, 24},
                                        new Object[]{new Short(destination[0]), new Short(destination[1]),
                                            new Short(ownX), new Short(ownY),
                                            new Short((short) GameCanvas.keyToSlot(id)),
                                            new Short((short) SaveManager.getActiveUnit().spriteCol)}));
                                result = 1;
                            } else if (occupant instanceof Pawn && ((Pawn) occupant).side == 1) {
                                // Attack the enemy
                                int attackResult = Species.performAttack(SaveManager.getActiveUnit(), occupant, effectList, (byte) 3, 1);
                                // The attack used performAttack with mode 3 at distance 1; its
                                // result drives the hit display in moveUnit, and the action costs
                                // 10.
                                MapRenderer.redraw(false, true);
                                MapRenderer.moveUnit(attackResult, SaveManager.getActiveUnit().posX,
                                        SaveManager.getActiveUnit().posY, destination[0], destination[1]);
                                result = 10;
                            }
                        }
                    }
                } else if (id == Canvas.KEY_NUM0) {
                    // wait
                    effectList.add(SlotMap.EMPTY);
                    // Waiting queues the empty effect, so runActions still re-checks the world,
                    // and its cost of 11 is charged in battle or starts an enemy turn outside it.
                    result = 11;
                } else if (id != Canvas.KEY_NUM5 && (id != Canvas.FIRE || !movementEnabled)) {
                    // Reached for keys other than 5, and for FIRE only while movementEnabled is
                    // false; key 5 and FIRE with movementEnabled go to the attack-mode choice in
                    // the else branch.
                    if (id == Canvas.KEY_STAR) {
                        // While the party is together star switches to examine mode; once divided
                        // it passes control to the unit SaveManager.getLowestInitiative returns
                        // and centres the view on it.
                        if (groupMode == 0) {
                            setCurrentMode(1);
                            MapRenderer.redraw(false, true);
                        } else {
                            // Switch to the next party member
                            SaveManager.activeSlot = SaveManager.getLowestInitiative();
                            Creature next = SaveManager.getUnit((int) SaveManager.activeSlot);
                            MapRenderer.centerOn(next.posX, next.posY, false, 0);
                        }
                    } else if (id == Canvas.KEY_POUND) {
                        result = showMainMenu(effectList);
                    } else if (id == Canvas.RIGHT) {
                        result = castSpellMenu(effectList);
                        MapRenderer.redraw(false, true);
                    } else if (id == Canvas.DOWN) {
                        // Uniting is possible only outside battle and only while divided.
                        if (phase != 2 && groupMode != 0) {
                            uniteGroup();
                        }
                    } else if (id == Canvas.LEFT) {
                        setCurrentMode(2);
                        MapRenderer.redraw(false, true);
                    } else if (id == Canvas.UP) {
                        InventoryScreen.openScreen(canvas, SaveManager.getActiveUnit().posX,
                                SaveManager.getActiveUnit().posY, null, (byte) 2);
                    } else if (id == Canvas.FIRE) {
                        // FIRE arrives here only with movementEnabled false, and then opens the
                        // inventory.
                        openInventory(effectList);
                    }
                } else {
                    // Choose the attack mode depending on the enemy distance
                    if (Pawn.minDistance(SaveManager.pool, SaveManager.getActiveUnit().posX,
                            SaveManager.getActiveUnit().posY) == 1) {
                        // The mode follows the distance to the nearest seen enemy: at 1 melee mode
                        // 4; farther with a variant 2 weapon in equipment slot 4 ranged mode 6
                        // with no target yet; otherwise the use mode 3. An enemy at distance 3
                        // with such a weapon thus leads to mode 6.
                        setCurrentMode(4);
                    } else if (Pawn.minDistance(SaveManager.pool, SaveManager.getActiveUnit().posX,
                            SaveManager.getActiveUnit().posY) > 1) {
                        if (SaveManager.getActiveUnit().equipment[4] != null) {
                            if (SaveManager.getActiveUnit().equipment[4].variant == 2) {
                                setCurrentMode(6);
                                targetIndex = -1;
                            } else {
                                setCurrentMode(3);
                            }
                        } else {
                            setCurrentMode(3);
                        }
                    } else {
                        setCurrentMode(3);
                    }
                    MapRenderer.redraw(false, true);
                }
                mainActionResult = result;
                break;
            }

            // ======
            // = Examine =
            // ======
            case 1: {
                byte result = 0;
                if (GameCanvas.isActionKey(id)) {
                    // Mode 1: the type 10 effect carries the direction slot under key 0, then the
                    // tile's texts are gathered and shown in a help panel.
                    effectList.add(new SlotMap((byte) 10, new byte[]{0},
                            new Short[]{new Short((short) GameCanvas.keyToSlot(id))}));
                    if (effectList.size == 0) {
                        effectList.add(SlotMap.EMPTY);
                    }
                    short[] position = GameCanvas.offsetPosition((short) SaveManager.getActiveUnit().posX,
                            (short) SaveManager.getActiveUnit().posY, id);

                    // Collect information
                    ObjectList parts = new ObjectList(4, 1);
                    // Descriptions come from each map element on the tile; the text id sits at
                    // shorts[typeId << 2], so an element with typeId 2 uses shorts[8]. Empty texts
                    // are skipped and parts are separated by blank lines.
                    MapRenderer.currentMap.collectTilesAt(position[0], position[1], parts);
                    StringRows rows = new StringRows("", null);
                    StringBuffer tileInfo = new StringBuffer();

                    for (byte i = 0; i < parts.size; i++) {
                        ItemContainer element = ((Cell) parts.get(i)).board;
                        String tileInfoPart = getNameById(element.shorts[element.typeId << 2]);
                        if (tileInfoPart.length() > 0) {
                            if (tileInfo.length() > 0) {
                                tileInfo.append(" <br> <br> ");
                            }
                            tileInfo.append(tileInfoPart);
                        }
                    }

                    // Every loose item on the tile then adds its name and its description.
                    ObjectList items = MapRenderer.currentMap.getItemsAt(position[0], position[1]);
                    for (byte i = 0; i < items.size; i++) {
                        if (tileInfo.length() > 0) {
                            tileInfo.append(" <br> <br> ");
                        }
                        Species item = (Species) items.get(i);
                        tileInfo.append(item.getName());
                        tileInfo.append(" <br> ");
                        tileInfo.append(item.describe());
                    }

                    if (tileInfo.length() > 0) {
                        rows.addRow(new String[]{"", tileInfo.toString()});
                    } else {
                        // Text 216 is shown when the tile has neither descriptions nor items.
                        rows.addRow(new String[]{"", loadString(216)});
                    }
                    // Mode 0 is restored before the panel appears; examining costs 11 like any
                    // other action.
                    setCurrentMode(0);
                    MapRenderer.redraw(false, true);
                    HelpPanel.show(canvas, rows, -1, -1);
                    MapRenderer.redraw(false, true);
                    result = 11;
                } else if (id == Canvas.KEY_POUND) {
                    result = showMainMenu(effectList);
                } else {
                    // Any other key leaves examine mode at no cost.
                    setCurrentMode(0);
                }
                mainActionResult = result;
                break;
            }

            // ======
            // = Watch the map =
            // ======
            case 2: {
                int result = 0;
                if (GameCanvas.isActionKey(id)) {
                    // Mode 2 moves the view focus one tile; the step is accepted for x from 1 to
                    // width - 1 and y from 1 to height - 1, and old minus new is passed to
                    // scrollFocus, so a step from column 5 to 6 passes -1.
                    short[] position = GameCanvas.offsetPosition(MapRenderer.focusX, MapRenderer.focusY, id);
                    if (position[0] > 0 && position[0] < MapRenderer.currentMap.width
                            && position[1] > 0 && position[1] < MapRenderer.currentMap.height) {
                        int oldX = MapRenderer.focusX - position[0];
                        int oldY = MapRenderer.focusY - position[1];
                        MapRenderer.focusX = position[0];
                        MapRenderer.focusY = position[1];
                        MapRenderer.scrollFocus(oldX, oldY, false);
                    }
                } else if (id == Canvas.KEY_NUM0) {
                    effectList.add(SlotMap.EMPTY);
                    result = 11;
                } else if (id == Canvas.KEY_NUM5 || id == Canvas.FIRE) {
                    // Leaving watch mode clears the renderer's title texts and centres the view
                    // back on the active unit.
                    MapRenderer.titleText = null;
                    MapRenderer.subtitleText = null;
                    setCurrentMode(0);
                    MapRenderer.centerOn(SaveManager.getActiveUnit().posX, SaveManager.getActiveUnit().posY, false, 0);
                }
                mainActionResult = (byte) result;
                break;
            }

            // ======
            // = Use something in a direction =
            // ======
            case 3: {
                byte result = 0;
                // Mode 3 uses whatever lies in the chosen direction: map elements and items on the
                // tile, or the action groups of an NPC standing there.
                short[] position = GameCanvas.offsetPosition((short) SaveManager.getActiveUnit().posX,
                        (short) SaveManager.getActiveUnit().posY, id);
                if (GameCanvas.isActionKey(id)) {
                    effectList.add(new SlotMap((byte) 10, new byte[]{0},
                            new Short[]{new Short((short) GameCanvas.keyToSlot(id))}));
                    setCurrentMode(0);
                    Creature occupant = MapRenderer.currentMap.getEntityAt(position[0], position[1]);
                    // With no Pawn on the tile, the element action groups and the tile's inventory
                    // are gathered to decide between acting and opening items.
                    if (occupant == null || !(occupant instanceof Pawn)) {
                        boolean hasActions = false;
                        boolean hasInventory = false;
                        ObjectList parts = new ObjectList(4, 1);
                        MapRenderer.currentMap.collectTilesAt(position[0], position[1], parts);

                        // First get all actions available as they should be used together
                        ObjectList actionGroups = new ObjectList();
                        boolean talk = false;
                        for (int i = 0; i < parts.size; i++) {
                            ItemContainer element = ((Cell) parts.get(i)).board;
                            // Trigger 0 groups of every element are collected; if any of their
                            // clauses has type 24, talk is set and containers no longer count as
                            // an inventory. Elements whose typeId is below count also add their
                            // trigger 4 groups.
                            ObjectList groups = element.getSlotsFor((byte) 0, null);
                            actionGroups.addAll(groups);
                            for (int j = 0; j < groups.size && !talk; j++) {
                                Attributes[] clauses = ((QuestStep) groups.get(j)).actions;
                                for (int k = 0; k < clauses.length && !talk; k++) {
                                    if (clauses[k].type == 24) {
                                        talk = true;
                                    }
                                }
                            }
                            if (element.typeId < element.count) {
                                actionGroups.addAll(element.getSlotsFor((byte) 4, null));
                            }
                        }
                        if (actionGroups.size > 0) {
                            hasActions = true;
                        }

                        // An element counts as an inventory only if it is a container whose typeId
                        // equals count; loose items on the tile count as well.
                        for (int i = 0; i < parts.size && !hasInventory && !talk; i++) {
                            ItemContainer element = ((Cell) parts.get(i)).board;
                            if (element.isContainer && element.typeId == element.count) {
                                hasInventory = true;
                            }
                        }
                        if (MapRenderer.currentMap.countItemsAt(position[0], position[1]) > 0) {
                            hasInventory = true;
                        }

                        boolean doActions = false;
                        boolean openItems = false;
                        // With both choices the player picks between texts 289 and 290; with only
                        // actions they run; in every other case the item path is taken, which
                        // reports text 14 if it finds nothing to open.
                        if (hasActions && hasInventory) {
                            String[] options = {loadString(289), loadString(290)};
                            if (OptionMenu.show(canvas, "What now?", options) == options[0]) {
                                doActions = true;
                            } else {
                                openItems = true;
                            }
                        } else if (hasActions) {
                            doActions = true;
                        } else {
                            openItems = true;
                        }

                        if (doActions) {
                            // applyEffect returns true when some group ran or the choice was
                            // cancelled; only then does the action cost 11.
                            if (applyEffect(actionGroups, effectList, position[0], position[1])) {
                                result = 11;
                            }
                        } else if (openItems) {
                            setCurrentMode(0);
                            // Labeled so that a container whose typeId differs from count can
                            // leave the block early with text 16.
                            inventory:
                            {
                                if (GameCanvas.isActionKey(id)) {
                                    effectList.add(SlotMap.EMPTY);
                                    short[] target = GameCanvas.offsetPosition((short) SaveManager.getActiveUnit().posX,
                                            (short) SaveManager.getActiveUnit().posY, id);
                                    Object holder = null;
                                    // Loose items take precedence: the map itself becomes the
                                    // holder and openScreen receives null; otherwise the first
                                    // container element on the tile becomes the holder.
                                    if (MapRenderer.currentMap.countItemsAt(target[0], target[1]) <= 0) {
                                        // Try to find an element with an inventory
                                        ObjectList cells = new ObjectList(4, 1);
                                        MapRenderer.currentMap.collectTilesAt(target[0], target[1], cells);
                                        for (int i = 0; i < cells.size && holder == null; i++) {
                                            ItemContainer element = ((Cell) cells.get(i)).board;
                                            if (element.isContainer) {
                                                if (element.typeId != element.count) {
                                                    MapRenderer.showMessage(loadString(16), "");
                                                    break inventory;
                                                }
                                                holder = element;
                                            }
                                        }
                                    } else {
                                        holder = MapRenderer.currentMap;
                                    }

                                    if (holder != null) {
                                        // If the inventory screen ends with 'Use with...', mode 5
                                        // follows to pick the tile the item is used on.
                                        if (InventoryScreen.openScreen(canvas, target[0], target[1],
                                                holder instanceof GameMap ? null : holder, (byte) 0).equals("Use with...")) {
                                            setCurrentMode(5);
                                        }
                                        MapRenderer.redraw(true, true);
                                    } else {
                                        MapRenderer.showMessage(loadString(14), "");
                                    }
                                }
                            }
                            // Opening items costs 11 whether or not a holder was found.
                            result = 11;
                        } else {
                            MapRenderer.showMessage(loadString(15), "");
                            result = 0;
                        }
                    } else {
                        // The NPC offers its own action groups
                        ObjectList groups = QuestStep.collectSteps(((Pawn) occupant).parts, (byte) 0, null);
                        if (groups.size > 0) {
                            applyEffect(groups, effectList, position[0], position[1]);
                            result = 11;
                        }
                    }
                    MapRenderer.redraw(false, true);
                } else if (id != Canvas.KEY_NUM5 && id != Canvas.FIRE) {
                    // Keys other than a direction, 5 and FIRE leave mode 3 at no cost; 5 and FIRE
                    // open the main menu in the else branch.
                    setCurrentMode(0);
                    MapRenderer.redraw(false, true);
                } else {
                    result = showMainMenu(effectList);
                }
                mainActionResult = result;
                break;
            }

            // ======
            // = Melee attack =
            // ======
            case 4: {
                byte result = 0;
                // Mode 4 attacks whatever non-party entity stands in the chosen direction, a Pawn
                // of any side included; an empty tile just returns to mode 0 at no cost.
                short[] position = GameCanvas.offsetPosition((short) SaveManager.getActiveUnit().posX,
                        (short) SaveManager.getActiveUnit().posY, id);
                if (GameCanvas.isActionKey(id)) {
                    Creature occupant = MapRenderer.currentMap.getEntityAt(position[0], position[1]);
                    setCurrentMode(0);
                    if (occupant != null && !(occupant instanceof UnitData)) {
                        int attackResult = Species.performAttack(SaveManager.getActiveUnit(), occupant, effectList, (byte) 3, 1);
                        MapRenderer.redraw(false, true);
                        MapRenderer.moveUnit(attackResult, SaveManager.getActiveUnit().posX,
                                SaveManager.getActiveUnit().posY, position[0], position[1]);
                        result = 10;
                    }
                } else if (id != Canvas.KEY_NUM5 && (id != Canvas.FIRE || !movementEnabled)) {
                    // Pound opens the main menu and other keys cancel; key 5, or FIRE with
                    // movementEnabled, reaches the else branch that also opens the menu.
                    if (id == Canvas.KEY_POUND) {
                        result = showMainMenu(effectList);
                    } else {
                        setCurrentMode(0);
                        MapRenderer.redraw(false, true);
                    }
                } else {
                    result = showMainMenu(effectList);
                }
                mainActionResult = result;
                break;
            }

            // ======
            // = Use the selected item with something =
            // ======
            case 5: {
                int result = 0;
                if (GameCanvas.isActionKey(id)) {
                    // Mode 5 applies selectedItem to the tile in the chosen direction: the trigger
                    // 2 groups of every element that match the item run, and text 15 appears when
                    // none did; the attempt costs 11 either way.
                    effectList.add(new SlotMap((byte) 10, new byte[]{0},
                            new Short[]{new Short((short) GameCanvas.keyToSlot(id))}));
                    setCurrentMode(0);
                    boolean found = false;
                    if (selectedItem != null) {
                        short[] position = GameCanvas.offsetPosition((short) SaveManager.getActiveUnit().posX,
                                (short) SaveManager.getActiveUnit().posY, id);
                        ObjectList parts = new ObjectList(4, 1);
                        MapRenderer.currentMap.collectTilesAt(position[0], position[1], parts);
                        for (byte i = 0; i < parts.size; i++) {
                            ObjectList children = ((Cell) parts.get(i)).board.getSlotsFor((byte) 2, selectedItem);
                            if (children.size > 0) {
                                applyEffect(children, effectList, position[0], position[1]);
                                found = true;
                            }
                        }
                    }
                    if (!found) {
                        MapRenderer.showMessage(loadString(15), "");
                    }
                    result = 11;
                } else {
                    // Any non-direction key drops the pending use.
                    setCurrentMode(0);
                }
                mainActionResult = (byte) result;
                break;
            }

            // ======
            // = Choose a target for a ranged attack or a spell =
            // ======
            case 6:
            case 7: {
                byte result = 0;
                // Modes 6 and 7 pick a target among the enemies in the pool that the active unit
                // can see. The pool is walked from its end, so hits lists them in reverse pool
                // order, and targetIndex refers into that list.
                ObjectList targets = SaveManager.pool;

                // Those in sight
                ObjectList hits = new ObjectList();
                for (int i = targets.size - 1; i >= 0; i--) {
                    Slot slot = (Slot) targets.get(i);
                    if (Pawn.hasLineOfSight(SaveManager.getActiveUnit().posX, SaveManager.getActiveUnit().posY,
                            slot.tileX, slot.tileY)) {
                        hits.add(slot);
                    }
                }

                // Keys 4, 6, left, right and pound cycle targets in the else branch; 5 and FIRE
                // act on the current target; 0 and star cancel; other keys are ignored.
                if (id != Canvas.KEY_NUM6 && id != Canvas.KEY_NUM4 && id != Canvas.LEFT
                        && id != Canvas.RIGHT && id != Canvas.KEY_POUND) {
                    if (id != Canvas.KEY_NUM5 && id != Canvas.FIRE) {
                        if (id == Canvas.KEY_NUM0 || id == Canvas.KEY_STAR) {
                            setCurrentMode(0);
                            MapRenderer.redraw(false, true);
                        }
                    } else if (targetIndex == -1) {
                        // With no target chosen, 5 or FIRE opens the main menu instead.
                        result = showMainMenu(null);
                    } else {
                        Slot targetSlot = (Slot) hits.get(targetIndex);

                        // Make the character look into the enemy direction
                        byte x = SaveManager.getActiveUnit().posX;
                        byte y = SaveManager.getActiveUnit().posY;
                        byte tx = targetSlot.tileX;
                        byte ty = targetSlot.tileY;
                        // The unit turns along the larger axis distance: from (3,3) toward (7,4)
                        // the x distance 4 wins and x - tx is negative, giving direction 2; a tie
                        // goes to the vertical case, 4 when the target lies below and 0 otherwise.
                        if (Math.abs(x - tx) > Math.abs(y - ty)) {
                            if (x - tx < 0) {
                                SaveManager.getActiveUnit().spriteDir = 2;
                                SaveManager.getActiveUnit().boundsW = ImageKey.keyCodeFor(0, 2);
                            } else {
                                SaveManager.getActiveUnit().spriteDir = 6;
                                SaveManager.getActiveUnit().boundsW = ImageKey.keyCodeFor(0, 6);
                            }
                        } else if (y - ty < 0) {
                            SaveManager.getActiveUnit().spriteDir = 4;
                            SaveManager.getActiveUnit().boundsW = ImageKey.keyCodeFor(0, 4);
                        } else {
                            SaveManager.getActiveUnit().spriteDir = 0;
                            SaveManager.getActiveUnit().boundsW = ImageKey.keyCodeFor(0, 0);
                        }

                        switch (currentMode) {
                            case 6: {
                                // A ranged shot uses its own effect list, applied at once by
                                // runActions before the view returns to the shooter; the outer
                                // list stays empty.
                                EffectList attackEffects = new EffectList();
                                byte fromX = SaveManager.getActiveUnit().posX;
                                byte fromY = SaveManager.getActiveUnit().posY;
                                byte toX = targetSlot.tileX;
                                byte toY = targetSlot.tileY;
                                int distance = Pawn.distance(fromX, fromY, toX, toY);
                                Species weapon = SaveManager.getActiveUnit().getSlot((byte) 4);
                                int shotResult;
                                // The weapon threshold at this distance decides whether a shot is
                                // possible; 127 or more means no shot, text 282 is shown and
                                // nothing is charged.
                                if (weapon.getThreshold(distance) < 127 && Pawn.hasLineOfSight(fromX, fromY, fromX, fromY)) {
                                    int attackResult = Species.performAttack(SaveManager.getActiveUnit(), targetSlot.creature,
                                            attackEffects, (byte) 4, distance);
                                    Pawn victim = (Pawn) targetSlot.creature;
                                    // A type 16 effect records glyph 42 on the victim: glyph kind,
                                    // index, subIndex and amount under keys 19, 17, 20 and 18, and
                                    // the victim's quinary table index under key 2; applySpell
                                    // builds the same entry for projectile spells.
                                    Glyph glyph = Glyph.create((byte) 42, 5, 48);
                                    byte[] keys = {19, 17, 20, 18, 2};
                                    Object[] values = new Object[5];
                                    values[0] = new Short((short) glyph.kind);
                                    values[1] = new Short((short) glyph.index);
                                    values[2] = new Short((short) glyph.subIndex);
                                    values[3] = new Short(glyph.amount);
                                    values[4] = new Short(DataLoader.quinaryTable.indexOf(victim));
                                    attackEffects.add(new SlotMap((byte) 16, keys, values));
                                    MapRenderer.fireProjectile(attackResult, weapon.range, fromX, fromY, toX, toY);
                                    runActions(attackEffects);
                                    sleep(300L);
                                    MapRenderer.centerOn(fromX, fromY, false, 0);
                                    targetIndex = -1;
                                    shotResult = 3;
                                } else {
                                    MapRenderer.showMessage(loadString(282), "");
                                    shotResult = 0;
                                }
                                result = (byte) shotResult;
                                break;
                            }
                            case 7:
                                // Mode 7 hands the chosen target to applySpell, which also pays
                                // the mana and clears the spell selection.
                                result = applySpell(targetSlot, effectList);
                                break;
                            default:
                                break;
                        }
                        setCurrentMode(0);
                        MapRenderer.redraw(false, true);
                    }
                } else {
                    // Cycle through the targets
                    if (hits.size == 0) {
                        // Cycling needs at least one visible enemy; otherwise text 281 is shown
                        // and mode 0 restored.
                        MapRenderer.showMessage(loadString(281), "");
                        setCurrentMode(0);
                        MapRenderer.redraw(false, true);
                    } else if (id != Canvas.KEY_NUM6 && id != Canvas.RIGHT && id != Canvas.KEY_POUND) {
                        // Keys 4 and left step back, the others forward, through -1 (no target)
                        // and the list: with three hits forward goes -1, 0, 1, 2, -1, and backward
                        // from -1 wraps to 2.
                        if (--targetIndex < -1) {
                            targetIndex = (byte) (hits.size - 1);
                        }
                    } else {
                        if (++targetIndex >= hits.size) {
                            targetIndex = -1;
                        }
                    }
                    // The view follows the chosen target, or returns to the active unit at -1.
                    if (targetIndex != -1) {
                        Slot slot = (Slot) hits.get(targetIndex);
                        MapRenderer.centerOn(slot.tileX, slot.tileY, false, 0);
                    } else {
                        MapRenderer.centerOn(SaveManager.getActiveUnit().posX, SaveManager.getActiveUnit().posY, false, 0);
                    }
                }
                mainActionResult = result;
                break;
            }

            // ======
            // = Choose one of the recently used spells =
            // ======
            case 8: {
                byte result = 0;
                // Mode 8 browses the caster's recently used spells: selectedSpellIndex runs from 0
                // to extraCount, where the last position opens the full spell list. With two
                // recent spells, left from 0 lands on 2 and right from 2 returns to 0.
                switch (id) {
                    case Canvas.LEFT:
                    case Canvas.KEY_NUM4:
                        if (--MapRenderer.selectedSpellIndex < 0) {
                            MapRenderer.selectedSpellIndex = ((UnitData) selectedTarget.creature).extraCount;
                        }
                        break;
                    case Canvas.RIGHT:
                    case Canvas.KEY_NUM6:
                        if (++MapRenderer.selectedSpellIndex >= ((UnitData) selectedTarget.creature).extraCount + 1) {
                            MapRenderer.selectedSpellIndex = 0;
                        }
                        break;
                    case Canvas.FIRE:
                    case Canvas.KEY_NUM5: {
                        UnitData caster = (UnitData) selectedTarget.creature;
                        // A recent spell is cast only if the caster's mp covers table entry 0 of
                        // the spell; table entry 4 then chooses: 0 casts on the caster, 1 enters
                        // target mode 7, 2 asks for a party member. Too little mana shows text 20
                        // and returns to mode 0.
                        if (MapRenderer.selectedSpellIndex < caster.extraCount) {
                            selectedSpell = caster.extraBytes[MapRenderer.selectedSpellIndex];
                            if (caster.mp >= Glyph.getTableEntry(selectedSpell, (byte) 0)) {
                                switch (Glyph.getTableEntry(selectedSpell, (byte) 4)) {
                                    case 0:
                                        setCurrentMode(0);
                                        result = castSpell(true, effectList);
                                        break;
                                    case 1:
                                        setCurrentMode(7);
                                        targetIndex = -1;
                                        break;
                                    case 2:
                                        setCurrentMode(0);
                                        result = castSpell(false, effectList);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // not enough mana
                            MapRenderer.redraw(false, true);
                            HelpPanel.show(canvas, new StringRows("", new String[][]{{"", loadString(20)}}), -1, -1);
                            setCurrentMode(0);
                            break;
                        }
                        // The last position opens the spell picker through castSpellFromSlot.
                        result = castSpellFromSlot(effectList);
                        break;
                    }
                    case Canvas.KEY_POUND:
                        result = showMainMenu(effectList);
                        break;
                    case Canvas.KEY_STAR:
                    case Canvas.KEY_NUM0:
                        setCurrentMode(0);
                        break;
                    default:
                        break;
                }
                MapRenderer.redraw(false, true);
                mainActionResult = result;
                break;
            }

            default:
                // Any mode outside 0 to 8 throws a RuntimeException with the mode number.
                throw new RuntimeException("Error: " + currentMode);
        }

        // Action points are charged only in battle.
        if (phase == 2) {
            SaveManager.getActiveUnit().spendActionPoints(mainActionResult);
        }

        // Effects are applied before anything below reads the new positions.
        runActions(effectList);

        GameCanvas.setLastPressedKey(-1);
        // Change sprites if direction changed
        if (effectList.indexOfType((byte) 1) != -1 && GameCanvas.getLastReleasedKey() != id) {
            // After a move, unless the same key was just released, boundsW is set from the
            // direction: 0 gives 37, 1 to 3 give 36, 4 gives 38, 5 to 7 give 39. The same table is
            // used for monsters that turned.
            switch (SaveManager.getActiveUnit().spriteDir) {
                case 0:
                    SaveManager.getActiveUnit().boundsW = 37;
                    break;
                case 1:
                case 2:
                case 3:
                    SaveManager.getActiveUnit().boundsW = 36;
                    break;
                case 4:
                    SaveManager.getActiveUnit().boundsW = 38;
                    break;
                case 5:
                case 6:
                case 7:
                    SaveManager.getActiveUnit().boundsW = 39;
                    break;
                default:
                    break;
            }
            MapRenderer.redraw(false, true);
        }

        // An end-of-game effect (type 14) plays the epilogue and credits and makes processKey
        // return true.
        if (isGameEnded(effectList)) {
            return true;
        }

        // Run the actions of the tiles the unit moves onto
        while (effectList.indexOfType((byte) 1) != -1) {
            // Each arrival may trigger trigger 1 groups of the new tile whose effects include
            // further moves, so the tile actions repeat until a pass produces no move; a pass with
            // no effects at all ends the loop, and each pass checks for the end of the game.
            effectList.clear();
            runActionsAt(effectList, SaveManager.getActiveUnit().posX, SaveManager.getActiveUnit().posY);
            if (effectList.size > 0) {
                runActions(effectList);
                if (isGameEnded(effectList)) {
                    return true;
                }
            }
        }

        boolean enemyTurn = false;

        // In battle the turn passes only once the active unit has no action points left.
        if (phase == 2) {
            if (SaveManager.getActiveUnit().actionPoints == 0) {
                sleep(300L);

                // Switch to the next unit where moves are left
                boolean anyAlive = false;
                lowestInitiative = 127;
                // Searches the slots starting at the active one and wrapping around: with three
                // units and active slot 1 the order is 1, 2, 0. Units whose pathState is 1 are
                // skipped and do not count as alive; the first with points left becomes the next
                // active slot.
                for (byte i = 0; i < SaveManager.countUnits() && lowestInitiative == 127; i++) {
                    int index = (i + UnitData.kindOf(SaveManager.getActiveUnit().sizeCode)) % SaveManager.countUnits();
                    UnitData unit = SaveManager.getUnit(index);
                    if (unit.pathState != 1) {
                        anyAlive = true;
                        if (unit.actionPoints > 0) {
                            lowestInitiative = UnitData.kindOf(unit.sizeCode);
                        }
                    }
                }

                // With no usable unit left the game ends with text 17.
                if (!anyAlive) {
                    MapRenderer.redraw(false, true);
                    HelpPanel.show(canvas, new StringRows("", new String[][]{{"", loadString(17)}}), -1, -1);
                    return true;
                }
                // 127 means every living unit has used its points, so the enemies move.
                if (lowestInitiative == 127) {
                    enemyTurn = true;
                } else {
                    SaveManager.activeSlot = lowestInitiative;
                }
            }
        } else if (mainActionResult > 0) {
            // Outside battle any action with a positive cost gives the enemies a turn; browsing
            // menus with cost 0 does not.
            enemyTurn = true;
        }

        if (enemyTurn) {
            // The first enemy turn of any battle shows texts 74 and 75 once; the flag is saved.
            if (!alarmTriggeredFlag && phase == 2) {
                alarmTriggeredFlag = true;
                MapRenderer.redraw(false, false);
                HelpPanel.show(MapRenderer.canvas, new StringRows(loadString(74),
                        new String[][]{{"", loadString(75)}}), -1, -1);
                MapRenderer.redraw(false, true);
            }

            processingTurn = true;
            effectList.clear();

            // ======
            // = Calculate monster moves =
            // ======
            ObjectList npcs = MapRenderer.currentMap.getEntityEvents(SaveManager.getActiveUnit().spriteRow,
                    SaveManager.getActiveUnit().spriteCol);
            // NPCs come from getEntityEvents for the active unit's spriteRow and spriteCol and are
            // walked from the end; each first gets fresh action points and its processTurn call.
            for (int i = npcs.size - 1; i >= 0; i--) {
                Slot npcSlot = (Slot) npcs.get(i);
                Pawn monster = (Pawn) npcSlot.creature;
                monster.resetActionPoints();
                monster.processTurn();
                byte x = npcSlot.tileX;
                byte y = npcSlot.tileY;
                boolean moved = false;
                boolean turned = false;

                // The loop also ends when the monster's pathState is 1. In battle it repeats while
                // the monster has action points; outside battle it runs at most once, because
                // moved is set at the end of the first pass.
                while (monster.pathState != 1) {
                    // In battle act while action points are left, otherwise once
                    if (!(phase == 2 && monster.actionPoints > 0) && (phase == 2 || moved)) {
                        break;
                    }

                    // Find a target that is not crowded by more than two others
                    ObjectList excluded = new ObjectList();
                    // findTarget picks a target, skipping excluded creatures; a target with more
                    // than two other hostile Pawns in the 3x3 square around it is excluded and
                    // another sought. At most items.size - 1 targets are excluded, so with three
                    // known targets the third candidate is kept even if crowded.
                    Slot target = monster.findTarget(x, y, excluded);
                    while (target != null) {
                        byte adjacent = 0;
                        boolean crowded = false;
                        int checkX = target.tileX - 1;
                        crowding:
                        for (int cx = 0; cx < 3; cx++) {
                            int checkY = target.tileY - 1;
                            for (int cy = 0; cy < 3; cy++) {
                                Creature other = MapRenderer.currentMap.getEntityAt(checkX, checkY);
                                if (other != null && other != monster && other instanceof Pawn
                                        && ((Pawn) other).side == 1 && ++adjacent > 2) {
                                    crowded = true;
                                    break crowding;
                                }
                                checkY++;
                            }
                            checkX++;
                        }
                        if (crowded && excluded.size < monster.items.size - 1) {
                            excluded.add(target.creature);
                            target = monster.findTarget(x, y, excluded);
                            continue;
                        }
                        break;
                    }

                    if (target != null) {
                        // Remember the target position
                        monster.slot = new Integer(Creature.packFour(target.posX, target.posY, target.tileX, target.tileY));
                        // The target's position is packed into monster.slot with Creature.packFour
                        // and read back later when the target is out of sight; the type 11 effect
                        // stores the monster's quinary index and the target tile, and runActions
                        // files that kind with the current map.
                        effectList.add(new SlotMap((byte) 11, new byte[]{2, 11, 12},
                                new Object[]{new Short(DataLoader.quinaryTable.indexOf(monster)),
                                    new Short((short) target.tileX), new Short((short) target.tileY)}));

                        // Adjacent means within one tile on both axes, diagonals included; a melee
                        // attack costs 10.
                        if (Math.abs(target.tileX - x) <= 1 && Math.abs(target.tileY - y) <= 1) {
                            // Attack if adjacent
                            MapRenderer.moveUnit(Species.performAttack(monster, target.creature, effectList, (byte) 3, 1),
                                    (int) x, (int) y, (int) target.tileX, (int) target.tileY);
                            monster.spendActionPoints((byte) 10);
                        } else if (monster.equipment[4] != null && monster.equipment[4].variant == 2) {
                            // A monster with a variant 2 weapon scores each known target by the
                            // weapon threshold at the ceiled Euclidean distance minus the target's
                            // rounded initiative, keeping the last best one for which stepToward
                            // without an effect list does not return -1; dx 3 and dy 4 give 5, dx
                            // 1 and dy 1 give ceil(1.414) = 2.
                            Species weapon = monster.equipment[4];

                            // Choose the target with the best hit chance
                            Slot focus = target;
                            int bestEffect = Integer.MIN_VALUE;
                            int range = Integer.MAX_VALUE;
                            for (int j = 0; j < monster.items.size; j++) {
                                Slot candidate = (Slot) monster.items.get(j);
                                int xDiff = Math.abs(x - candidate.tileX);
                                int yDiff = Math.abs(y - candidate.tileY);
                                int distance = (int) Math.ceil(Math.sqrt(xDiff * xDiff + yDiff * yDiff));
                                int effect = weapon.getThreshold(distance) - candidate.creature.getRoundedInitiative();
                                if (effect >= bestEffect
                                        && Pawn.stepToward(monster, x, y, (short) candidate.tileX, (short) candidate.tileY, null) != -1) {
                                    bestEffect = effect;
                                    focus = candidate;
                                    range = distance;
                                }
                            }

                            // Beyond thresholdC the monster steps closer for 1 point, or spends 11
                            // when no step is possible.
                            if (range > weapon.thresholdC) {
                                // Move closer
                                if (Pawn.stepToward(monster, x, y, (short) focus.tileX, (short) focus.tileY, effectList) != -1) {
                                    monster.spendActionPoints((byte) 1);
                                } else {
                                    monster.spendActionPoints((byte) 11);
                                }
                            } else {
                                // Within thresholdA it always shoots; between thresholdA and
                                // thresholdC a d10 roll of 7 or more makes it step closer instead,
                                // so it shoots six times in ten.
                                byte interest = -1;
                                if (range > weapon.thresholdA) {
                                    interest = rollDice(1, 10);
                                }
                                if (interest <= 6) {
                                    int attackResult = Species.performAttack(monster, focus.creature, effectList, (byte) 4, range);
                                    // The path is drawn only when centring on the shooter returns
                                    // true; then the view shows the target, the projectile and the
                                    // shooter again before 11 points are spent.
                                    if (MapRenderer.centerOn(x, y, true, 0)) {
                                        MapRenderer.drawPath(weapon.range, (int) x, (int) y, (int) focus.tileX, (int) focus.tileY);
                                    }
                                    MapRenderer.centerOn(focus.tileX, focus.tileY, true, 0);
                                    MapRenderer.fireProjectile(attackResult, weapon.range, x, y, focus.tileX, focus.tileY);
                                    MapRenderer.centerOn(x, y, true, 0);
                                    monster.spendActionPoints((byte) 11);
                                } else if (Pawn.stepToward(monster, x, y, (short) focus.tileX, (short) focus.tileY, effectList) != -1) {
                                    monster.spendActionPoints((byte) 1);
                                } else {
                                    monster.spendActionPoints((byte) 11);
                                }
                            }
                        } else if (monster.state != 0 && monster.state != 2 && monster.state != 3) {
                            // Monsters in states other than 0, 2 and 3 follow their own act
                            // behaviour; the others step toward the target, and one that cannot
                            // step forgets it with a type 12 effect and then acts.
                            monster.act(x, y, effectList);
                        } else if (Pawn.stepToward(monster, x, y, (short) target.tileX, (short) target.tileY, effectList) != -1) {
                            monster.spendActionPoints((byte) 1);
                        } else {
                            monster.slot = null;
                            effectList.add(new SlotMap((byte) 12, new byte[]{2},
                                    new Object[]{new Short(DataLoader.quinaryTable.indexOf(monster))}));
                            monster.act(x, y, effectList);
                        }
                    } else if (monster.slot != null) {
                        // No target in sight but a remembered position: on reaching it the memory
                        // is cleared and the monster steps toward the two coordinates its
                        // updateHpBar returns; otherwise it keeps walking to the remembered tile,
                        // acting on its own in states other than 0 and 3, and forgets the tile
                        // when it cannot step.
                        if (Creature.highByte(monster.slot.intValue()) == x
                                && Creature.lowByte(monster.slot.intValue()) == y) {
                            // The last known target position is reached - return home
                            monster.slot = null;
                            effectList.add(new SlotMap((byte) 12, new byte[]{2},
                                    new Object[]{new Short(DataLoader.quinaryTable.indexOf(monster))}));
                            Pawn.stepToward(monster, x, y, monster.updateHpBar()[0], monster.updateHpBar()[1], effectList);
                        } else if (monster.state != 0 && monster.state != 3) {
                            monster.act(x, y, effectList);
                        } else if (Pawn.stepToward(monster, x, y, (short) Creature.highByte(monster.slot.intValue()),
                                (short) Creature.lowByte(monster.slot.intValue()), effectList) != -1) {
                            monster.spendActionPoints((byte) 1);
                        } else {
                            monster.slot = null;
                            effectList.add(new SlotMap((byte) 12, new byte[]{2},
                                    new Object[]{new Short(DataLoader.quinaryTable.indexOf(monster))}));
                            monster.act(x, y, effectList);
                        }
                    } else {
                        monster.act(x, y, effectList);
                    }

                    // Checked after every monster step, so a party wiped out in the middle of the
                    // turn ends the game at once with text 17.
                    if (!SaveManager.hasActiveUnits()) {
                        MapRenderer.redraw(false, true);
                        HelpPanel.show(canvas, new StringRows("", new String[][]{{"", loadString(17)}}), -1, -1);
                        return true;
                    }

                    // Effects are applied after each step so the next step and the next monster
                    // see the updated map; turned records whether the last applied batch held a
                    // type 5 effect.
                    if (effectList.size > 0) {
                        runActions(effectList);
                        turned = effectList.indexOfType((byte) 5) != -1;
                        effectList.clear();
                    }

                    // The position is read back from the map because the applied effects may have
                    // moved the monster.
                    byte[] newPosition = MapRenderer.currentMap.findEntityPosition(monster);
                    x = newPosition[0];
                    y = newPosition[1];
                    moved = true;
                }

                if (turned) {
                    switch (monster.spriteDir) {
                        case 0:
                            monster.boundsW = 37;
                            break;
                        case 1:
                        case 2:
                        case 3:
                            monster.boundsW = 36;
                            break;
                        case 4:
                            monster.boundsW = 38;
                            break;
                        case 5:
                        case 6:
                        case 7:
                            monster.boundsW = 39;
                            break;
                        default:
                            break;
                    }
                    MapRenderer.redraw(false, true);
                }
            }

            // After all monsters every party unit gets its processTurn call, then one more check
            // ends the game if no unit is left.
            for (int i = 0; i < SaveManager.countUnits(); i++) {
                SaveManager.getUnit(i).processTurn();
            }

            if (!SaveManager.hasActiveUnits()) {
                MapRenderer.redraw(false, true);
                HelpPanel.show(canvas, new StringRows("", new String[][]{{"", loadString(17)}}), -1, -1);
                return true;
            }

            // In battle a new round starts: points are reset and pendingRounds counts down.
            if (phase == 2) {
                updateGroupState();
            }

            // Run the action groups of the map
            if (MapRenderer.currentMap.objects != null && MapRenderer.currentMap.objects.length != 0) {
                // The map's own action groups run once per enemy turn, with -1 for both
                // coordinates since they belong to no tile.
                effectList.clear();
                QuestStep[] groups = MapRenderer.currentMap.objects != null
                        ? MapRenderer.currentMap.objects : new QuestStep[0];
                for (int i = 0; i < groups.length; i++) {
                    groups[i].execute(effectList, -1, -1);
                }
                runActions(effectList);
            }

            processingTurn = false;
        }

        // Back in mode 0, a dead active unit hands over to the one getLowestInitiative returns
        // before the move state is updated and the view centred.
        if (currentMode == 0) {
            // Switch to the next unit if the active one died
            if (SaveManager.getActiveUnit().pathState == 1) {
                SaveManager.activeSlot = SaveManager.getLowestInitiative();
            }
            MapRenderer.updateMoveState();
            MapRenderer.centerOn(SaveManager.getActiveUnit().posX, SaveManager.getActiveUnit().posY, false, 0);
        }

        GameCanvas.setLastPressedKey(-1);

        // Only the quit path of the main menu yields -1, which makes processKey return true.
        if (mainActionResult == -1) {
            return true;
        }
        return false;
    }

    /**
     * Shows the epilogue and the end credits if the effects end the game.
     */
    private static boolean isGameEnded(EffectList effectList) throws Exception, IOException {
        // Only a type 14 effect ends the game: music, a black screen, the epilogue named by
        // currentLevel.minPlayers when that text is not empty, scrolling credits and a final logo
        // screen follow, after which map resources are released and true is returned.
        if (effectList.indexOfType((byte) 14) != -1) {

            playMusic();

            showMessageScreen(0, true, null);

            sleep(500L);

            if (getNameById(currentLevel.minPlayers) != null && getNameById(currentLevel.minPlayers).length() > 0) {
                MapRenderer.redraw(false, true);
                HelpPanel.show(canvas, new StringRows("Epilogue",
                        new String[][]{{"", getNameById(currentLevel.minPlayers)}}), -1, -1);
            }
            sleep(500L);

            // Show black screen
            canvas.getGraphics().setColor(0);
            canvas.getGraphics().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.repaint();
            canvas.serviceRepaints();

            Adventure level = currentLevel;
            // The image cache is cleared completely before one image per credit line is created.
            MapRenderer.clearCache((byte) 0);

            Image[] creditImages = new Image[level.playerIds.length];
            int[] creditPositions = new int[level.playerIds.length];

            // Each credit line starts 25 pixels below the previous one, or 50 when its text begins
            // with '+', which is then stripped: lines 'A', '+B', 'C' sit at 25, 75 and 100. The
            // first line always sits at 25.
            for (short i = 0; i < level.playerIds.length; i++) {
                String source = getNameById(level.playerIds[i]);

                // A leading "+" marks a bigger gap
                if (source.substring(0, 1).equals("+") && i > 0) {
                    if (i - 1 >= 0) {
                        creditPositions[i] = creditPositions[i - 1] + 50;
                    } else {
                        creditPositions[i] = 50;
                    }
                    source = source.substring(1);
                } else if (i - 1 >= 0) {
                    creditPositions[i] = creditPositions[i - 1] + 25;
                } else {
                    creditPositions[i] = 25;
                }

                // Each line is rendered once into its own black image of text width and line
                // height plus 2, so the scroll loop only draws images.
                creditImages[i] = Image.createImage(TextRenderer.width(source, false, true),
                        TextRenderer.lineHeight(false, true) + 2);
                Graphics g = creditImages[i].getGraphics();
                g.setColor(0);
                g.fillRect(0, 0, creditImages[i].getWidth(), creditImages[i].getHeight());
                TextRenderer.drawText(source, false, true, (byte) 1, creditImages[i].getGraphics(), 0, 0);
            }

            // Scroll up
            int startsAt = 0;
            // Scrolls one pixel per frame; line j is drawn at height - scrolled + its offset, and
            // startsAt admits the next line once scrolled reaches the current one's offset. The
            // last line stops at a third of the height and stays there.
            int scrolled = 0;
            // The scroll ends after the last offset plus the canvas height: with a 208-pixel
            // canvas and a last offset of 300 that is 508 frames, about 15 seconds at the 30 ms
            // pace.
            int endY = creditPositions[creditPositions.length - 1] + MapRenderer.canvas.getHeight();
            while (scrolled < endY) {
                long startTime = System.currentTimeMillis();
                for (int j = 0; j <= startsAt; j++) {
                    int y = MapRenderer.canvas.getHeight() - scrolled + creditPositions[j];

                    // The last line stays in the upper third of the screen
                    if (j == creditImages.length - 1 && y < MapRenderer.canvas.getHeight() / 3) {
                        y = MapRenderer.canvas.getHeight() / 3;
                    }
                    MapRenderer.canvas.getGraphics().drawImage(creditImages[j], 0, y, Graphics.TOP | Graphics.LEFT);
                }
                MapRenderer.canvas.repaint();
                MapRenderer.canvas.serviceRepaints();

                scrolled++;

                if (startsAt < creditImages.length - 1 && scrolled >= creditPositions[startsAt]) {
                    startsAt++;
                }

                // Frame pacing: the rest of the 30 ms frame is slept only when more than 5 ms
                // remain, so a 12 ms frame gives diff -18 and an 18 ms sleep.
                long diff = System.currentTimeMillis() - startTime - 30L;
                if (diff < -5L) {
                    sleep(-diff);
                }
            }

            sleep(500L);

            // A 25 by 26 region of the logo image is drawn centred below the pinned last line and
            // the footer at the bottom; the screen stays for 7.5 seconds.
            Image icon = MapRenderer.loadImage("/" + LOGO_KEY.toFileName());
            String footer = "(c) 2006 by J. Doe";
            MapRenderer.canvas.getGraphics().drawRegion(icon, 0, 63, 25, 26, 0,
                    (MapRenderer.canvas.getWidth() - 25) >> 1,
                    MapRenderer.canvas.getHeight() / 3 + TextRenderer.lineHeight(false, true) + 5,
                    Graphics.TOP | Graphics.LEFT);
            TextRenderer.drawText(footer, false, true, (byte) 0, MapRenderer.canvas.getGraphics(),
                    (MapRenderer.canvas.getWidth() - TextRenderer.width(footer, false, true)) >> 1,
                    MapRenderer.canvas.getHeight() - TextRenderer.lineHeight(false, true));
            MapRenderer.canvas.repaint();
            MapRenderer.canvas.serviceRepaints();
            sleep(7500L);

            showMessageScreen(0, true, null);
            MapRenderer.releaseResources();
            return true;
        }
        return false;
    }

    /**
     * Casts the selected spell on the caster himself or on a chosen party
     * member.
     */
    private static final byte castSpell(boolean singleTarget, EffectList effectList) throws Exception {
        // With singleTarget the caster itself is the target. Otherwise the player picks by name
        // one of the ready units in line of sight of the caster's tile, and 'Cancel' returns 0 at
        // no cost.
        UnitData target = null;

        if (!singleTarget) {
            ObjectList units = SaveManager.getReadyUnits();
            ObjectList slots = new ObjectList(3, 1);
            for (int i = 0; i < units.size; i++) {
                Creature unit = (UnitData) units.get(i);
                if (Pawn.hasLineOfSight(selectedTarget.tileX, selectedTarget.tileY, unit.posX, unit.posY)) {
                    slots.add(unit);
                }
            }

            String[] slotIds = new String[slots.size + 1];
            for (int i = 0; i < slots.size; i++) {
                slotIds[i] = ((UnitData) slots.get(i)).name;
            }
            slotIds[slotIds.length - 1] = "Cancel";

            String command = OptionMenu.show(canvas, loadString(4), slotIds);
            if (command == "Cancel") {
                setCurrentMode(0);
                return 0;
            }
            MapRenderer.redraw(false, true);

            // Find the unit that matches this command
            for (int i = 0; i < units.size && target == null; i++) {
                // The chosen name is matched against all ready units in order, so with duplicate
                // names the first is taken.
                UnitData unit = (UnitData) units.get(i);
                if (command.equals(unit.name)) {
                    target = unit;
                }
            }
        } else {
            target = (UnitData) selectedTarget.creature;
        }

        MapRenderer.centerOn(target.posX, target.posY, true, 0);

        int x1;
        int y1;
        int w1;
        int h1;
        // While the party is together and has several members the effect plays on the unit's
        // portrait, 20 pixels per slot (slot 2 starts at x 40) and 12 by 14 in size; otherwise on
        // its sprite on the map.
        if (groupMode == 0 && SaveManager.countUnits() > 1) {
            // Highlight the portrait of the unit
            x1 = UnitData.kindOf(target.sizeCode) * 20;
            y1 = 0;
            w1 = 12;
            h1 = 14;
        } else {
            Image img = MapRenderer.getTileImage(target.getBounds());
            x1 = MapRenderer.tileToScreenX(target.posX);
            y1 = MapRenderer.tileToScreenY(target.posY);
            w1 = img.getWidth();
            h1 = img.getHeight();
        }
        // Table entry 3 of the spell is passed as the effect to play.
        MapRenderer.playEffect(x1, y1, w1, h1, Glyph.getTableEntry(selectedSpell, (byte) 3));
        MapRenderer.redraw(false, true);

        // Together, the target gets the caster's coordinates because the whole party shares one
        // tile; divided, it keeps its own.
        if (groupMode == 0) {
            applySpell(new Slot(target, selectedTarget.posX, selectedTarget.posY, selectedTarget.tileX,
                    selectedTarget.tileY), effectList);
        } else {
            applySpell(new Slot(target, target.spriteRow, target.spriteCol, target.posX, target.posY), effectList);
        }

        MapRenderer.redraw(true, true);
        // A cast always costs 4 points.
        return 4;
    }

    /**
     * Calculates the effect of the selected spell on the creature in the given
     * slot.
     *
     * @param slot the slot with the target of the spell
     * @throws java.lang.Exception when the data has been corrupted
     */
    private static final byte applySpell(Slot slot, EffectList effectList) throws Exception {
        // Applies the spell to slot.creature using caster stats through UnitData.modifier; spell
        // ids without a case only move in the recent list and cost mana.
        byte spell = selectedSpell;
        Slot casterSlot = selectedTarget;
        int result = 0;
        UnitData caster = (UnitData) casterSlot.creature;

        // Move the spell to the front of the recently used spells
        int found = -1;
        // Moves the spell to the front of caster.extraBytes, most recent first. A spell already
        // there shifts the entries before it: [5, 2, 7] casting 2 gives [2, 5, 7]. A new spell
        // shifts the whole array and drops the last: casting 9 gives [9, 5, 2], and extraCount
        // grows only while below the array length.
        for (int i = caster.extraBytes.length - 1; i >= 0 && found == -1; i--) {
            if (spell == caster.extraBytes[i]) {
                found = i;
            }
        }
        int last;
        if (found != -1) {
            last = found;
        } else {
            last = caster.extraBytes.length - 1;
            if (caster.extraCount < caster.extraBytes.length) {
                caster.extraCount++;
            }
        }
        for (int i = last; i > 0; i--) {
            caster.extraBytes[i] = caster.extraBytes[i - 1];
        }
        caster.extraBytes[0] = spell;

        switch (spell) {
            // Spell 0: computeBonus(1, -bonus) plus d20 above 20 makes it miss; then
            // rollStatCheck(78) returning 0 blocks it and 1 halves it. Damage is (d6 + 3 + bonus -
            // target initiative) / divisor: roll 4, bonus 2 and initiative 1 give 8, or 4 when
            // halved.
            case 0: {
                byte bonus = UnitData.modifier((caster.charisma + caster.intellect) >> 1);
                if (bonus < 0) {
                    bonus = 0;
                }
                if (slot.creature.computeBonus((byte) 1, -bonus) + rollDice(1, 20) > 20) {
                    result = Species.packResult((byte) 3, 0, (byte) 3);
                    break;
                }
                int divisor = 1;
                int resistance = slot.creature.rollStatCheck((byte) 78);
                if (resistance == 0) {
                    result = Species.packResult((byte) 6, 0, (byte) 3);
                    break;
                }
                if (resistance == 1) {
                    divisor = 2;
                }
                int damage = (rollDice(1, 6) + 3 + bonus - slot.creature.getRoundedInitiative()) / divisor;
                if (damage > 0) {
                    Glyph.sendBattleInfo(slot.creature, damage, effectList);
                    result = Species.packResult((byte) 1, damage, (byte) 1);
                } else {
                    result = Species.packResult((byte) 4, 0, (byte) 3);
                }
                // The follow-up glyph gets 5, or 2 when halved, and is queued whether or not
                // damage was dealt.
                Glyph.sendDetails(Glyph.create(spell, 5 / divisor, -1), slot.creature, effectList);
                break;
            }
            case 1: {
                // Spell 1 hits every hostile Pawn in a square of radius 2 plus half the positive
                // charisma modifier around the target tile, 5 by 5 cells at radius 2. Each one not
                // fully resisting takes (d3 + power - distance) / divisor, so farther foes take
                // less and results of 0 or below send nothing.
                int power = UnitData.modifier(caster.charisma) >> 1;
                int radius = 2 + (power > 0 ? power : 0);
                int surroundX = slot.tileX - radius;
                for (int i = 0; i < (radius << 1) + 1; i++) {
                    int surroundY = slot.tileY - radius;
                    for (int j = 0; j < (radius << 1) + 1; j++) {
                        Creature intruder = MapRenderer.currentMap.getEntityAt(surroundX, surroundY);
                        int resistance;
                        if (intruder != null && intruder instanceof Pawn && ((Pawn) intruder).side == 1
                                && (resistance = intruder.rollStatCheck((byte) 78)) != 0) {
                            int divisor;
                            if (resistance == 1) {
                                divisor = 2;
                            } else {
                                divisor = 1;
                            }
                            int distance = Pawn.distance(slot.tileX, slot.tileY, surroundX, surroundY);
                            int damage = (rollDice(1, 3) + power - distance) / divisor;
                            if (damage > 0) {
                                Glyph.sendDetails(Glyph.create(spell, damage, -1), intruder, effectList);
                            }
                        }
                        surroundY++;
                    }
                    surroundX++;
                }
                break;
            }
            case 2:
            case 9:
            case 36: {
                // Parameters are packed at the given bit positions
                int part0 = 0;
                // Spells 2, 9 and 36 pack their strengths into 3-bit fields at bits 0, 3, 6, 9 and
                // 12 of one int, each field holding 0 to 7; spell 2 with a modifier of 1 sets
                // part9 = 3, giving 3 << 9 = 1536.
                int part3 = 0;
                int part6 = 0;
                int part9 = 0;
                int part12 = 0;
                switch (spell) {
                    case 2: {
                        byte bonus = UnitData.modifier(caster.intellect);
                        if (bonus < 0) {
                            bonus = 0;
                        }
                        part9 = 2 + bonus;
                        break;
                    }
                    case 9: {
                        int bonus = UnitData.modifier(caster.intellect) >> 1;
                        if (bonus < 0) {
                            bonus = 0;
                        }
                        part12 = 1 + bonus;
                        break;
                    }
                    case 36: {
                        int bonus = UnitData.modifier(caster.intellect) >> 1;
                        if (bonus < 0) {
                            bonus = 0;
                        }
                        part0 = 2 + bonus;
                        part3 = bonus;
                        part6 = 2 + bonus;
                        break;
                    }
                    default:
                        break;
                }
                // The glyph is created with 25 as its second argument and added to the target
                // directly, not through the effect list.
                slot.creature.addEffect(Glyph.create(spell, 25, part0 | part3 << 3 | part6 << 6 | part9 << 9 | part12 << 12));
                break;
            }
            case 3:
            case 41: {
                // Spells 3 and 41 use 4-bit fields at bits 0 and 4: spell 41 with a modifier of 2
                // gives 5 << 4 = 80, created with 50 as the second argument.
                int part0 = 0;
                int part4 = 0;
                switch (spell) {
                    case 3: {
                        byte bonus = UnitData.modifier(caster.intellect);
                        if (bonus < 0) {
                            bonus = 0;
                        }
                        part0 = 3 + bonus;
                        break;
                    }
                    case 41: {
                        byte bonus = UnitData.modifier(caster.intellect);
                        if (bonus < 0) {
                            bonus = 0;
                        }
                        part4 = 3 + bonus;
                        break;
                    }
                    default:
                        break;
                }
                slot.creature.addEffect(Glyph.create(spell, 50, part0 | part4 << 4));
                break;
            }
            case 4: {
                // Spell 4 averages half the intellect with the charisma before taking the
                // modifier; negative results count as 0.
                int half = caster.intellect >> 1;
                byte bonus = UnitData.modifier((half + caster.charisma) >> 1);
                if (bonus < 0) {
                    bonus = 0;
                }
                slot.creature.addEffect(Glyph.create(spell, 5, bonus));
                break;
            }
            case 5:
                // Spell 5 sets the fixed bits 0x820 and puts 2 plus half the intellect modifier
                // from bit 12 up: a modifier of 2 gives 0x820 | 0x3000 = 0x3820.
                Glyph.sendDetails(Glyph.create(spell, 25, 0x820 | ((2 + (UnitData.modifier(caster.intellect) >> 1)) << 12)),
                        slot.creature, effectList);
                break;
            case 6:
                slot.creature.addEffect(Glyph.create(spell, (byte) (10 + (UnitData.modifier(caster.intellect) << 1)), 0));
                break;
            case 7: {
                Creature healed = slot.creature;
                int bonus = UnitData.modifier(caster.intellect) << 1;
                if (bonus < 0) {
                    bonus = 0;
                }
                // Spell 7 heals 10 plus twice the positive modifier, capped at baseMaxHp: hp 12,
                // modifier 1 and maximum 20 give 24, cut to 20.
                int health = healed.hp + 10 + bonus;
                if (health > healed.baseMaxHp) {
                    health = healed.baseMaxHp;
                }
                slot.creature.setHp(health);
                break;
            }
            case 8: {
                int bonus = UnitData.modifier(caster.intellect) >> 1;
                if (bonus < 0) {
                    bonus = 0;
                }
                // Spell 8 adds bit 3 to 1 plus half the positive modifier: a bonus of 1 gives 2 |
                // 8 = 10.
                slot.creature.addEffect(Glyph.create((byte) 8, 25, (1 + bonus) | 8));
                break;
            }
            case 10: {
                int divisor = 1;
                // Spell 10: rollStatCheck(77) of 0 blocks it and 1 halves it. Damage is 3d6 plus
                // the modifier of doubled intellect; on any damage there is a 40 percent chance of
                // glyph 0, a 20 percent chance of glyph 18 and d4 - 1 extra through glyph 1, each
                // halved when resisted.
                int resistance = slot.creature.rollStatCheck((byte) 77);
                if (resistance != 0) {
                    if (resistance == 1) {
                        divisor = 2;
                    }
                    byte bonus = UnitData.modifier(caster.intellect << 1);
                    if (bonus < 0) {
                        bonus = 0;
                    }
                    int damage = (rollDice(3, 6) + bonus) / divisor;
                    if (damage > 0) {
                        Glyph.sendBattleInfo(slot.creature, damage, effectList);
                        result = Species.packResult((byte) 1, damage, (byte) 1);
                        if (rollDice(1, 100) <= 40) {
                            Glyph.sendDetails(Glyph.create((byte) 0, 5 / divisor, 0), slot.creature, effectList);
                        }
                        if (rollDice(1, 100) <= 20) {
                            Glyph.sendDetails(Glyph.create((byte) 18, 25, 2 / divisor), slot.creature, effectList);
                        }
                        int extra = (rollDice(1, 4) - 1) / divisor;
                        if (extra > 0) {
                            Glyph.sendDetails(Glyph.create((byte) 1, extra, -1), slot.creature, effectList);
                        }
                    }
                    break;
                }
                result = Species.packResult((byte) 6, 0, (byte) 3);
                break;
            }
            case 11: {
                int divisor = 1;
                // Spell 11 is checked against stat 82; damage is 2d8 + 2 plus the unclamped
                // intellect modifier, and a result of 0 or less reports as resisted.
                int resistance = slot.creature.rollStatCheck((byte) 82);
                if (resistance == 0) {
                    result = Species.packResult((byte) 6, 0, (byte) 3);
                    break;
                }
                if (resistance == 1) {
                    divisor = 2;
                }
                byte bonus = UnitData.modifier(caster.intellect);
                int damage = (rollDice(2, 8) + 2 + bonus) / divisor;
                if (damage > 0) {
                    Glyph.sendBattleInfo(slot.creature, damage, effectList);
                    result = Species.packResult((byte) 1, damage, (byte) 1);
                    break;
                }
                result = Species.packResult((byte) 6, 0, (byte) 3);
                break;
            }
            case 12: {
                int divisor = 1;
                int resistance = slot.creature.rollStatCheck((byte) 82);
                if (resistance != 0) {
                    if (resistance == 1) {
                        divisor = 2;
                    }
                    byte bonus = UnitData.modifier(caster.intellect);
                    if (bonus < 0) {
                        bonus = 0;
                    }
                    // Spell 12 packs two values halved when resisted: 2 + bonus/2 in the low bits
                    // and 4 + bonus from bit 6, so bonus 2 unresisted gives 3 | 6 << 6 = 387.
                    Glyph.sendDetails(Glyph.create(spell, 25, (2 + (bonus >> 1)) / divisor | ((4 + bonus) / divisor) << 6),
                            slot.creature, effectList);
                    break;
                }
                result = Species.packResult((byte) 6, 0, (byte) 3);
                break;
            }
            case 14: {
                int divisor = 1;
                int resistance = slot.creature.rollStatCheck((byte) 76);
                if (resistance != 0) {
                    if (resistance == 1) {
                        divisor = 2;
                    }
                    // The caster pays with his own health
                    int cost = rollDice(1, 6) + 2;
                    // Spell 14 costs the caster d6 + 2 hp, shown over the caster first; the target
                    // takes (4d4 + doubled-intellect modifier) / divisor, and result then reports
                    // that damage instead of the cost.
                    result = Species.packResult((byte) 1, cost, (byte) 1);
                    MapRenderer.centerOn(casterSlot.tileX, casterSlot.tileY, true, 0);
                    MapRenderer.showStatus(result, casterSlot.tileX, casterSlot.tileY, true);
                    casterSlot.creature.setHp(casterSlot.creature.hp - cost);
                    byte bonus = UnitData.modifier(caster.intellect << 1);
                    int damage = (rollDice(4, 4) + bonus) / divisor;
                    if (damage > 0) {
                        Glyph.sendBattleInfo(slot.creature, damage, effectList);
                        MapRenderer.centerOn(slot.tileX, slot.tileY, true, 0);
                        result = Species.packResult((byte) 1, damage, (byte) 1);
                    }
                    break;
                }
                result = Species.packResult((byte) 6, 0, (byte) 3);
                break;
            }
            case 16:
                slot.creature.addEffect(Glyph.create(spell, (byte) (10 + (UnitData.modifier(caster.intellect) << 1)), 0));
                break;
            case 18:
            case 38:
            case 40: {
                byte bonus;
                int amount;
                switch (spell) {
                    case 18:
                        bonus = UnitData.modifier(caster.intellect >> 1);
                        amount = 3;
                        break;
                    case 38:
                        bonus = UnitData.modifier(caster.intellect);
                        amount = 1;
                        break;
                    case 40:
                        bonus = UnitData.modifier(caster.intellect);
                        amount = 3;
                        break;
                    default:
                        bonus = 0;
                        amount = 0;
                        break;
                }
                // Spells 18, 38 and 40 add only a positive bonus to their base amount and report
                // that amount as result type 7.
                if (bonus > 0) {
                    amount += bonus;
                }
                Glyph.sendDetails(Glyph.create(spell, 25, amount), slot.creature, effectList);
                result = Species.packResult((byte) 7, amount, (byte) 1);
                break;
            }
            case 20: {
                int divisor = 1;
                int resistance = slot.creature.rollStatCheck((byte) 83);
                if (resistance == 0) {
                    result = Species.packResult((byte) 6, 0, (byte) 3);
                    break;
                }
                if (resistance == 1) {
                    divisor = 2;
                }
                byte bonus = UnitData.modifier(caster.intellect >> 1);
                // Spell 20 uses 4 plus the modifier of half the intellect as duration and (4 +
                // bonus/2) / divisor as amount; it reports result type 5 even when the amount is 0
                // and nothing is sent.
                int duration = 4 + bonus;
                int amount = (4 + (bonus >> 1)) / divisor;
                if (amount > 0) {
                    Glyph.sendDetails(Glyph.create((byte) 20, duration, amount), slot.creature, effectList);
                }
                result = Species.packResult((byte) 5, 0, (byte) 2);
                break;
            }
            case 21: {
                int divisor = 1;
                int resistance = slot.creature.rollStatCheck((byte) 76);
                if (resistance == 0) {
                    result = Species.packResult((byte) 6, 0, (byte) 3);
                    break;
                }
                if (resistance == 1) {
                    divisor = 2;
                }
                short bonus = (short) (UnitData.modifier(caster.intellect) >> 1);
                // Spell 21 stores half the intellect modifier in the low byte and the divisor, 1
                // or 2, from bit 8: bonus 1 halved gives 1 | 2 << 8 = 513.
                Glyph.sendDetails(Glyph.create(spell, 25, bonus | divisor << 8), slot.creature, effectList);
                break;
            }
            case 22: {
                int divisor = 1;
                int resistance = slot.creature.rollStatCheck((byte) 82);
                if (resistance != 0) {
                    if (resistance == 1) {
                        divisor = 2;
                    }
                    int half = UnitData.modifier(caster.intellect) >> 1;
                    int amount = (2 + (half > 0 ? half : 0)) / divisor;
                    // Spell 22 repeats one amount in four 3-bit fields: amount 2 gives 2 | 16 |
                    // 128 | 1024 = 1170.
                    Glyph.sendDetails(Glyph.create(spell, 25, (short) (amount | amount << 3 | amount << 6 | amount << 9)),
                            slot.creature, effectList);
                    break;
                }
                result = Species.packResult((byte) 6, 0, (byte) 3);
                break;
            }
            case 23:
            case 24:
            case 25:
            case 26:
            case 28:
            case 29:
            case 30:
                // Spells 23 to 30 except 27 share one form: 6 plus the unclamped intellect
                // modifier.
                slot.creature.addEffect(Glyph.create(spell, 25, 6 + UnitData.modifier(caster.intellect)));
                break;
            case 33: {
                int bonus = UnitData.modifier(caster.intellect) >> 1;
                if (bonus < 0) {
                    bonus = 0;
                }
                // Spell 33 adds bit 9 (0x200) to 2 plus half the positive modifier.
                slot.creature.addEffect(Glyph.create((byte) 33, 25, (2 + bonus) | 0x200));
                break;
            }
            case 34:
            case 35:
                // Spells 34 and 35 use 75 plus eight times the modifier, so a modifier of 1 gives
                // 83.
                slot.creature.addEffect(Glyph.create(spell, 75 + (UnitData.modifier(caster.intellect) << 3), 6));
                break;
            case 37: {
                int divisor = 1;
                int resistance = slot.creature.rollStatCheck((byte) 77);
                if (resistance != 0) {
                    if (resistance == 1) {
                        divisor = 2;
                    }
                    byte bonus = UnitData.modifier(caster.intellect);
                    if (bonus < 0) {
                        bonus = 0;
                    }
                    // Spell 37 uses (1 + positive modifier) / divisor and sends nothing when that
                    // is 0.
                    int amount = (1 + bonus) / divisor;
                    if (amount > 0) {
                        Glyph.sendDetails(Glyph.create(spell, amount, 0), slot.creature, effectList);
                    }
                    break;
                }
                result = Species.packResult((byte) 6, 0, (byte) 3);
                break;
            }
            case 39: {
                int divisor = 1;
                int resistance = slot.creature.rollStatCheck((byte) 77);
                if (resistance != 0) {
                    if (resistance == 1) {
                        divisor = 2;
                    }
                    // Spell 39 deals 2d4 plus three times the positive modifier, halved when
                    // resisted.
                    int bonus = UnitData.modifier(caster.intellect) * 3;
                    if (bonus < 0) {
                        bonus = 0;
                    }
                    int damage = (rollDice(2, 4) + bonus) / divisor;
                    if (damage > 0) {
                        Glyph.sendBattleInfo(slot.creature, damage, effectList);
                        result = Species.packResult((byte) 1, damage, (byte) 1);
                    }
                    break;
                }
                result = Species.packResult((byte) 6, 0, (byte) 3);
                break;
            }
            default:
                break;
        }

        // Pay the mana
        casterSlot.creature.setMp(casterSlot.creature.mp - Glyph.getTableEntry(spell, (byte) 0));

        // The mana of table entry 0 has just been paid for every spell reaching this point,
        // resisted ones included. Table entry 2 of 0 marks a flying spell: the type 16 glyph
        // effect is queued for the target, which must then be a Pawn, and a projectile is fired
        // from the caster; otherwise the effect plays on a Pawn target, party targets having had
        // theirs in castSpell.
        if (Glyph.getTableEntry(selectedSpell, (byte) 2) == 0) {
            Pawn victim = (Pawn) slot.creature;
            Glyph glyph = Glyph.create((byte) 42, 5, 48);
            byte[] keys = {19, 17, 20, 18, 2};
            Object[] values = new Object[5];
            values[0] = new Short((short) glyph.kind);
            values[1] = new Short((short) glyph.index);
            values[2] = new Short((short) glyph.subIndex);
            values[3] = new Short(glyph.amount);
            values[4] = new Short(DataLoader.quinaryTable.indexOf(victim));
            effectList.add(new SlotMap((byte) 16, keys, values));
            MapRenderer.fireProjectile(result, Glyph.getTableEntry(selectedSpell, (byte) 3), selectedTarget.tileX,
                    selectedTarget.tileY, slot.tileX, slot.tileY);
            sleep(300L);
        } else if (slot.creature instanceof Pawn) {
            Image img = MapRenderer.getTileImage(slot.creature.getBounds());
            MapRenderer.playEffect(MapRenderer.tileToScreenX(slot.tileX), MapRenderer.tileToScreenY(slot.tileY),
                    img.getWidth(), img.getHeight(), Glyph.getTableEntry(selectedSpell, (byte) 3));
        }

        // The view returns to the caster and all spell selection state is cleared, so the next
        // cast starts from castSpellMenu again.
        MapRenderer.centerOn(selectedTarget.tileX, selectedTarget.tileY, false, 0);

        targetIndex = -1;
        selectedSpell = -1;
        selectedTarget = null;

        // Every spell costs 4 points; result only feeds the animations.
        return 4;
    }

    /**
     * Applies the given effects to the map and stores them per map so they can
     * be saved and restored.
     */
    public static final void runActions(EffectList effectList) throws Exception {
        // Applies the effects to the current map, then lets the renderer run them; unless the
        // batch is a single type 15 effect, updateWorldState re-evaluates who sees whom.
        GameMap.applyEvents(effectList, MapRenderer.currentMap, false);
        MapRenderer.runTurn(effectList, true);

        if (effectList.size > 0) {
            if (effectList.size != 1 || effectList.indexOfType((byte) 15) == -1) {
                updateWorldState();
            }

            for (int i = 0; i < effectList.size; i++) {
                SlotMap effect = (SlotMap) effectList.get(i);

                // 0: stored for the current map, 1: stored globally, 2: not stored
                int scope;
                // The kind decides where an effect is kept for saving: kinds 3, 4, 5, 6, 11, 12,
                // 13, 15 and 16 under the current map's id, kinds 2, 8, 9, 17 and 18 under
                // 'Global', others not at all. saveGame writes only these lists and loadGame
                // replays them, so a kind that must survive a save needs a case here and a
                // matching case in saveGame.
                switch (effect.kind) {
                    case 3:
                    case 4:
                    case 5:
                    case 15:
                    case 6:
                    case 13:
                    case 11:
                    case 12:
                    case 16:
                        scope = 0;
                        break;
                    case 17:
                    case 2:
                    case 8:
                    case 18:
                    case 9:
                        scope = 1;
                        break;
                    default:
                        scope = 2;
                        break;
                }

                String active;
                switch (scope) {
                    case 0:
                        // The map id is the String returned by the active unit's updateHpBar;
                        // loadGame uses the same call to pick the map to load.
                        active = SaveManager.getActiveUnit().updateHpBar();
                        break;
                    case 1:
                        active = "Global";
                        break;
                    default:
                        active = null;
                        break;
                }

                if (active != null) {
                    // The list for a key is created on first use; effects are appended in the
                    // order they happened, which is the order loadGame replays them.
                    EffectList stored = (EffectList) MapRenderer.entityCache.get(active);
                    if (stored == null) {
                        stored = new EffectList();
                        MapRenderer.entityCache.put(active, stored);
                    }
                    stored.add(effect);
                }
            }
        }

        // Save the game if specified
        int index = effectList.indexOfType((byte) 19);
        // A type 19 effect saves the game under the text whose id its key 8 holds.
        if (index != -1) {
            saveGame(getNameById(((SlotMap) effectList.get(index)).getShort((byte) 8)));
        }

        // Store a victory record
        if (effectList.indexOfType((byte) 20) != -1) {
            // A type 20 effect writes a new victory store named after the highest serial found in
            // names containing 'victory', read from index 7 on, plus one and padded to three
            // digits: victory004 and victory012 lead to victory013.
            String[] stores = RecordStore.listRecordStores();
            if (stores == null) {
                stores = new String[0];
            }
            int highest = 0;
            for (int i = 0; i < stores.length; i++) {
                String name = stores[i];
                int serial;
                if (name.indexOf("victory") != -1 && (serial = Integer.parseInt(name.substring(7))) > highest) {
                    highest = serial;
                }
            }

            String suffix;
            if (++highest < 10) {
                suffix = "00" + highest;
            } else if (highest < 100) {
                suffix = "0" + highest;
            } else {
                suffix = "" + highest;
            }

            SaveManager.saveGame("victory" + suffix, "ExampleStudio", "CoA:ChimaeraDemo");
        }
    }

    /**
     * Checks which NPCs see the given unit (or the whole group if null) and
     * which of them are seen.
     *
     * @return 0 if nobody was seen, 1 if enemies were seen, 2 if they also see
     * the unit
     */
    private static final byte checkVisibility(UnitData person, ObjectList monsterCollection) throws Exception {
        // With person null the party is checked as one: the active unit's position, the lowest
        // reach among slots 0 to 3 as stealth and SaveManager.getMaxLevel as detection. Otherwise
        // the person's own position, reach and range are used.
        int state = 0;
        byte x;
        byte y;
        byte stealth;
        byte detection;
        if (person == null) {
            x = SaveManager.getActiveUnit().posX;
            y = SaveManager.getActiveUnit().posY;
            byte lowest = 127;
            for (int i = 0; i <= 3; i++) {
                Creature member = SaveManager.getUnit(i);
                if (member != null && member.reach < lowest) {
                    lowest = member.reach;
                }
            }
            stealth = lowest;
            detection = SaveManager.getMaxLevel();
        } else {
            x = person.posX;
            y = person.posY;
            stealth = person.reach;
            detection = person.range;
        }

        int sightRange = SaveManager.getMaxSpeed();
        for (int i = monsterCollection.size - 1; i >= 0; i--) {
            Slot npcSlot = (Slot) monsterCollection.get(i);
            // An NPC for which canReach returns false and that is in line of sight is copied into
            // the pool of seen enemies unless indexOf finds it there; the state becomes at least
            // 1.
            if (!Pawn.canReach(detection, npcSlot.creature.reach, sightRange, x, y, npcSlot.tileX, npcSlot.tileY)
                    && SaveManager.pool.indexOf(npcSlot) == -1
                    && Pawn.hasLineOfSight(x, y, npcSlot.tileX, npcSlot.tileY)) {
                SaveManager.pool.add(new Slot(npcSlot.creature, npcSlot.posX, npcSlot.posY, npcSlot.tileX, npcSlot.tileY));
                if (state < 1) {
                    state = 1;
                }
            }

            Pawn monster = (Pawn) npcSlot.creature;
            // If canReach from the NPC's range against stealth with 10 returns false and the NPC
            // has line of sight, the unit, or every ready unit when person is null, joins its
            // target list. The state rises to 2 only if it is already 1, so noticing the party
            // before any enemy was seen in this call leaves it at 0.
            if (!Pawn.canReach(npcSlot.creature.range, stealth, 10, npcSlot.tileX, npcSlot.tileY, x, y)
                    && Pawn.hasLineOfSight(npcSlot.tileX, npcSlot.tileY, x, y)) {
                if (person != null) {
                    monster.items.add(new Slot(person, person.spriteRow, person.spriteCol, person.posX, person.posY));
                } else {
                    ObjectList members = SaveManager.getReadyUnits();
                    for (int j = members.size - 1; j >= 0; j--) {
                        Creature member = (UnitData) members.get(j);
                        monster.items.add(new Slot(member, member.spriteRow, member.spriteCol, member.posX, member.posY));
                    }
                }
                if (state == 1) {
                    state = 2;
                }
            }
        }
        return (byte) state;
    }

    /**
     * Recalculates which enemies see the party and switches between the
     * explore and the battle phase.
     */
    protected static final void updateWorldState() throws IOException, Exception {
        // Gathers the hostile NPCs (side 1), clears their target lists and the pool, and rebuilds
        // both through checkVisibility, taking the highest state over all ready units when
        // divided.
        byte state = 0;

        ObjectList activeTiles = MapRenderer.currentMap.getEntityEvents(SaveManager.getActiveUnit().spriteRow,
                SaveManager.getActiveUnit().spriteCol);

        // Only enemies are of interest
        ObjectList monsterCollection = new ObjectList(activeTiles.size, 1);
        for (int i = 0; i < activeTiles.size; i++) {
            Slot pillar = (Slot) activeTiles.get(i);
            if (((Pawn) pillar.creature).side == 1) {
                monsterCollection.add(pillar);
            }
        }

        for (int i = monsterCollection.size - 1; i >= 0; i--) {
            Pawn monster = (Pawn) ((Slot) monsterCollection.get(i)).creature;
            if (monster.side == 1) {
                monster.items.clear();
            }
        }

        SaveManager.pool.clear();

        if (groupMode != 0) {
            ObjectList order = SaveManager.getReadyUnits();
            for (int i = 0; i < order.size; i++) {
                byte temp = checkVisibility((UnitData) order.get(i), monsterCollection);
                if (temp > state) {
                    state = temp;
                }
            }
        } else {
            state = checkVisibility(null, monsterCollection);
        }

        // A new phase is taken at once, except that leaving battle waits until pendingRounds has
        // run down to 0.
        if (phase != state) {
            if (phase != 2 || pendingRounds <= 0) {
                if (!lowStockWarned && phase == 2 && SaveManager.countUnits() > 1) {
                    MapRenderer.redraw(false, true);
                    lowStockWarned = true;
                    HelpPanel.show(canvas, new StringRows("", new String[][]{{loadString(245), loadString(246)}}), -1, -1);
                    MapRenderer.redraw(false, true);
                }

                phase = state;

                // Battle while together: the unit getBestUnit(63) returns replaces the group
                // entity on the map and becomes active, and divideGroup places the others on the
                // same spot.
                if (state == 2 && groupMode == 0) {
                    UnitData leader = SaveManager.getBestUnit((byte) 63);
                    MapRenderer.currentMap.setEntityAt(SaveManager.getActiveUnit().posX,
                            SaveManager.getActiveUnit().posY, leader);
                    SaveManager.activeSlot = UnitData.kindOf(leader.sizeCode);
                    divideGroup();
                }

                // Entering battle plays a sound, resets action points and holds the battle for two
                // rounds.
                if (state == 2) {
                    MapRenderer.playSound("s5.wav");
                    updateGroupState();
                    pendingRounds = 2;
                }

                // Notice on initial battle entrance
                if (!fleeWarned && phase == 2) {
                    MapRenderer.redraw(false, true);
                    fleeWarned = true;
                    HelpPanel.show(canvas, new StringRows("", new String[][]{{loadString(234), loadString(235)}}), -1, -1);
                    MapRenderer.redraw(false, true);
                }

                if (!endgameShown && phase == 1) {
                    MapRenderer.redraw(false, true);
                    endgameShown = true;
                    HelpPanel.show(canvas, new StringRows("", new String[][]{{loadString(263), loadString(236)}}), -1, -1);
                    MapRenderer.redraw(false, true);
                }
            }

            // A party of one still standing is always regrouped and takes the new phase at once,
            // even while pendingRounds holds back a larger party.
            if (SaveManager.countUnits() == 1 && SaveManager.hasActiveUnits()) {
                // moveGroupTo also sets groupMode back to 0 and makes the first ready unit active.
                moveGroupTo(SaveManager.getActiveUnit());
                phase = state;
            }

            MapRenderer.redraw(true, true);
        }

        // The two tips below are shown once each, depending on the distance to the nearest seen
        // enemy.
        if (!trapWarned && phase == 2 && Pawn.minDistance(SaveManager.pool,
                SaveManager.getActiveUnit().posX, SaveManager.getActiveUnit().posY) == 1) {
            MapRenderer.redraw(false, true);
            trapWarned = true;
            HelpPanel.show(canvas, new StringRows("", new String[][]{{loadString(35), loadString(1)}}), -1, -1);
            MapRenderer.redraw(false, true);
        }

        if (!mapTipShown && phase == 2 && Pawn.minDistance(SaveManager.pool,
                SaveManager.getActiveUnit().posX, SaveManager.getActiveUnit().posY) > 1) {
            if (SaveManager.getActiveUnit().equipment[4] != null) {
                if (SaveManager.getActiveUnit().equipment[4].variant == 2) {
                    MapRenderer.redraw(false, true);
                    mapTipShown = true;
                    HelpPanel.show(canvas, new StringRows("", new String[][]{{loadString(271), loadString(272)}}), -1, -1);
                    MapRenderer.redraw(false, true);
                }
            }
        }
    }

    /**
     * Loads a saved game from the given record store.
     *
     * @return null on success, otherwise an error message
     */
    protected static String loadGame(RecordStore sourceRecord, boolean oldVersion) throws IOException {

        // Loading text 10 is shown first. Record 1 holds the whole save, and the store is closed
        // as soon as its bytes are copied out.
        showMessageScreen(0, true, loadString(10));

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(sourceRecord.getRecord(1));
            sourceRecord.closeRecordStore();
            DataInputStream dis = new DataInputStream(bais);

            ObjectMap factory = new ObjectMap();
            // The quaternary table is emptied before loadLevel, so level loading merges no earlier
            // saved items in; the saved ones are read further down.
            DataLoader.quaternaryTable.clear();

            loadLevel(ADVENTURE_KEY.toFileName());

            // Flags and counters in exactly the order saveGame writes them.
            helpShown = dis.readBoolean();
            introShown = dis.readBoolean();
            fleeWarned = dis.readBoolean();
            gameWon = dis.readBoolean();
            tutorialShown = dis.readBoolean();
            hintShown = dis.readBoolean();
            lowStockWarned = dis.readBoolean();
            tipShown = dis.readBoolean();
            endgameShown = dis.readBoolean();
            bonusShown = dis.readBoolean();
            useCount = dis.readByte();
            alarmTriggered = dis.readBoolean();
            difficulty = dis.readByte();
            trapWarned = dis.readBoolean();
            mapTipShown = dis.readBoolean();
            skillTipShown = dis.readBoolean();
            hardMode = dis.readBoolean();
            alarmTriggeredFlag = dis.readBoolean();

            // The five Glyph id counters, also in saveGame's order.
            Glyph.nextPlainId = dis.readByte();
            Glyph.nextSixId = dis.readByte();
            Glyph.nextEighteenId = dis.readByte();
            Glyph.nextTwentyId = dis.readByte();
            Glyph.nextFortyTwoId = dis.readByte();

            groupMode = dis.readByte();
            // This byte is what saveGame writes from SaveManager.activeSlot; it becomes the active
            // slot again once the units are in place.
            byte stage = dis.readByte();
            phase = dis.readByte();

            DataLoader.quaternaryTable.clear();

            // Saved items are read into the quaternary table and appended to the tertiary table
            // loaded with the level.
            short entries = dis.readShort();
            for (int i = 0; i < entries; i++) {
                NamedSpecies temp = new NamedSpecies(dis);
                DataLoader.quaternaryTable.add(temp);
            }

            DataLoader.tertiaryTable.addAll(DataLoader.quaternaryTable);

            // saveGame writes seed, gold and SaveManager.stage here; the short comes back as the
            // last argument of startGame.
            int seed = dis.readInt();
            int gold = dis.readInt();
            short score = dis.readShort();
            byte count = dis.readByte();

            // SaveManager is reset with the saved values before the units are added, each into the
            // slot UnitData.kindOf derives from its sizeCode.
            SaveManager.startGame(null, null, null, gold, seed, score);

            for (int i = 0; i < count; i++) {
                UnitData unit = new UnitData(dis);
                SaveManager.setUnit(unit, UnitData.kindOf(unit.sizeCode));
            }

            SaveManager.activeSlot = stage;
            MapRenderer.syncFromPlayer();

            // Find a unit that can still act
            if (phase == 2) {
                // In battle lowestInitiative is advanced from its current value to the first slot
                // whose unit exists and has both action points and hp left.
                while (SaveManager.getUnit((int) lowestInitiative) == null
                        || SaveManager.getUnit((int) lowestInitiative).actionPoints <= 0
                        || SaveManager.getUnit((int) lowestInitiative).hp <= 0) {
                    lowestInitiative++;
                }
            }

            // Load the stored effects of all maps
            short actionAmount = dis.readShort();
            // Per-map effect lists follow: the key, a count, then each effect as its kind byte and
            // the fields that the SlotMap reader takes for that kind.
            for (int i = 0; i < actionAmount; i++) {
                String mapId = dis.readUTF();

                // With oldVersion, effects stored under the map id '0.5' are filed under '0.10'.
                if (oldVersion && mapId.equals("0.5")) {
                    mapId = "0.10";
                }

                short entries2 = dis.readShort();
                EffectList effectList = new EffectList();
                for (int j = 0; j < entries2; j++) {
                    byte type = dis.readByte();
                    effectList.add(new SlotMap(dis, type));
                }
                factory.put(mapId, effectList);
            }

            String activeMapId = SaveManager.getActiveUnit().updateHpBar();
            // The active unit's map is loaded; every other map named in the save, except 'Global',
            // is loaded and gets its effects applied without running them through the renderer.
            MapRenderer.currentMap = DataLoader.loadDatabase(activeMapId);

            // Apply the stored effects to all other maps
            for (byte j = 0; j < factory.keys.size; j++) {
                String id = (String) factory.keyAt(j);
                if (!id.equals(activeMapId) && !id.equals("Global")) {
                    GameMap.applyEvents((EffectList) factory.valueAt(j), DataLoader.loadDatabase(id), false);
                }
            }

            // The restored lists become entityCache, so later effects are appended to them and the
            // next save writes old and new together.
            MapRenderer.entityCache = factory;

            EffectList effectList = (EffectList) factory.get(activeMapId);
            MapRenderer.resetBuffer();

            // The active map gets its own list and then the global list, both applied and run with
            // the renderer's second argument false.
            if (effectList != null) {
                GameMap.applyEvents(effectList, MapRenderer.currentMap, false);
                MapRenderer.runTurn(effectList, false);
            }

            EffectList global = (EffectList) MapRenderer.entityCache.get("Global");
            if (global != null) {
                GameMap.applyEvents(global, MapRenderer.currentMap, false);
                MapRenderer.runTurn(global, false);
            }

            // Together, the group entity is placed and the tile's arrival actions repeat until no
            // more moves result, as in processKey; then visibility is recomputed.
            if (groupMode == 0) {
                MapRenderer.currentMap.setEntityAt(SaveManager.getActiveUnit().posX,
                        SaveManager.getActiveUnit().posY, SaveManager.getActiveUnit());
                EffectList startEffects = new EffectList();
                runActionsAt(startEffects, SaveManager.getActiveUnit().posX, SaveManager.getActiveUnit().posY);
                runActions(startEffects);
                while (startEffects.indexOfType((byte) 1) != -1) {
                    startEffects.clear();
                    runActionsAt(startEffects, SaveManager.getActiveUnit().posX, SaveManager.getActiveUnit().posY);
                    runActions(startEffects);
                }
                updateWorldState();
                return null;
            }

            // Divided, the units in slots 0 to 2 are put back on the map without arrival actions
            // or a visibility check.
            for (int i = 0; i < 3; i++) {
                Creature unit = SaveManager.getUnit(i);
                if (unit != null) {
                    MapRenderer.currentMap.setEntityAt(unit.posX, unit.posY, unit);
                }
            }
            return null;
        } catch (Exception e) {
            // Any exception, a wrong level marker included, becomes an error text for the caller
            // instead of propagating.
            return "Error: " + e;
        }
    }

    private static void saveGame(String title) throws Exception {
        // loadAllTexts is called first and texts is set back to null at the end, so the full text
        // array is held only while saving.
        byte backfireCount = 0;
        boolean saved = false;
        loadAllTexts();

        // Retry once after freeing memory
        while (!saved && backfireCount <= 1) {
            // An OutOfMemoryError in the first try frees part of the image cache for a second try;
            // a second failure clears the whole cache and ends the loop, storing nothing and
            // showing no message.
            backfireCount++;
            DataOutputStream dos = null;
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);

                // Field order must match loadGame byte for byte; the flags are written in this
                // order, not in declaration order.
                dos.writeBoolean(helpShown);
                dos.writeBoolean(introShown);
                dos.writeBoolean(fleeWarned);
                dos.writeBoolean(gameWon);
                dos.writeBoolean(tutorialShown);
                dos.writeBoolean(hintShown);
                dos.writeBoolean(lowStockWarned);
                dos.writeBoolean(tipShown);
                dos.writeBoolean(endgameShown);
                dos.writeBoolean(bonusShown);
                dos.writeByte(useCount);
                dos.writeBoolean(alarmTriggered);
                dos.writeByte(difficulty);
                dos.writeBoolean(trapWarned);
                dos.writeBoolean(mapTipShown);
                dos.writeBoolean(skillTipShown);
                dos.writeBoolean(hardMode);
                dos.writeBoolean(alarmTriggeredFlag);

                dos.writeByte(Glyph.nextPlainId);
                dos.writeByte(Glyph.nextSixId);
                dos.writeByte(Glyph.nextEighteenId);
                dos.writeByte(Glyph.nextTwentyId);
                dos.writeByte(Glyph.nextFortyTwoId);

                dos.writeByte(groupMode);
                // The active slot is written here and restored by loadGame only after the units
                // are loaded.
                dos.writeByte(SaveManager.activeSlot);
                dos.writeByte(phase);

                // Only the quaternary table's items are written; the tertiary items come back from
                // the adventure resource through loadLevel.
                dos.writeShort(DataLoader.quaternaryTable.size);
                for (int i = 0; i < DataLoader.quaternaryTable.size; i++) {
                    ((NamedSpecies) DataLoader.quaternaryTable.get(i)).write(dos);
                }

                dos.writeInt(SaveManager.seed);
                dos.writeInt(SaveManager.gold);
                dos.writeShort(SaveManager.stage);

                // Every unit writes itself; loadGame rebuilds each with the UnitData stream
                // constructor.
                int count = SaveManager.countUnits();
                dos.writeByte(count);
                for (byte i = 0; i < count; i++) {
                    SaveManager.getUnit((int) i).save(dos);
                }

                // Store the effects of all maps
                ObjectMap layers = MapRenderer.entityCache;
                // Each stored effect is written as its kind plus the fields for that kind; element
                // references become indexes into the primary table, -1 for none in kinds 3 and 4.
                // Kinds without a case write only the kind byte, so the SlotMap reader must expect
                // the same layout.
                dos.writeShort(layers.keys.size);
                for (short i = 0; i < layers.keys.size; i++) {
                    dos.writeUTF((String) layers.keyAt(i));
                    EffectList effectList = (EffectList) layers.valueAt(i);
                    dos.writeShort(effectList.size);
                    for (short j = 0; j < effectList.size; j++) {
                        SlotMap atom = (SlotMap) effectList.get(j);
                        dos.writeByte(atom.kind);
                        switch (atom.kind) {
                            case 2:
                                dos.writeShort(DataLoader.primaryTable.indexOf(atom.getObject((byte) 9)));
                                dos.writeByte(atom.getShort((byte) 6));
                                break;
                            case 3:
                            case 4: {
                                dos.writeShort(atom.getShort((byte) 11));
                                dos.writeShort(atom.getShort((byte) 12));
                                Object element = atom.getObject((byte) 9);
                                if (element != null) {
                                    dos.writeShort(DataLoader.primaryTable.indexOf(element));
                                } else {
                                    dos.writeShort(-1);
                                }
                                dos.writeShort(atom.getShort((byte) 1));
                                break;
                            }
                            case 5:
                                dos.writeShort(atom.getShort((byte) 11));
                                dos.writeShort(atom.getShort((byte) 12));
                                dos.writeShort(atom.getShort((byte) 0));
                                dos.writeShort(atom.getShort((byte) 2));
                                dos.writeShort(atom.getShort((byte) 3));
                                dos.writeShort(atom.getShort((byte) 4));
                                dos.writeByte(atom.getShort((byte) 13));
                                break;
                            case 6:
                                dos.writeShort(atom.getShort((byte) 11));
                                dos.writeShort(atom.getShort((byte) 12));
                                dos.writeShort(atom.getShort((byte) 2));
                                dos.writeByte(atom.getShort((byte) 5));
                                break;
                            case 8:
                                dos.writeShort(atom.getShort((byte) 22));
                                dos.writeShort(atom.getShort((byte) 21));
                                break;
                            case 11:
                            case 13:
                                dos.writeShort(atom.getShort((byte) 11));
                                dos.writeShort(atom.getShort((byte) 12));
                                dos.writeShort(atom.getShort((byte) 2));
                                break;
                            case 15:
                                dos.writeByte(atom.getShort((byte) 0));
                                dos.writeShort(atom.getShort((byte) 2));
                                break;
                            case 16:
                                dos.writeByte(atom.getShort((byte) 19));
                                dos.writeShort(atom.getShort((byte) 18));
                                dos.writeByte(atom.getShort((byte) 17));
                                dos.writeShort(atom.getShort((byte) 2));
                                dos.writeByte(atom.getShort((byte) 20));
                                break;
                            case 18:
                                dos.writeShort(atom.getShort((byte) 2));
                                dos.writeByte(atom.getShort((byte) 27));
                                break;
                            default:
                                break;
                        }
                    }
                }

                // Store the buffer in the first record
                RecordStore record = RecordStore.openRecordStore(title, true, 1, false);
                // The store was opened with authmode 1, RecordStore.AUTHMODE_ANY, and not writable
                // by other suites. A new store gets an empty record first so that record 1 exists
                // for setRecord to replace.
                if (record.getNumRecords() == 0) {
                    record.addRecord(null, 0, 0);
                }
                byte[] targetRecord = baos.toByteArray();
                record.setRecord(1, targetRecord, 0, targetRecord.length);

                dos.close();
                baos.close();
                record.closeRecordStore();

                lastSaveTime = System.currentTimeMillis();
                // Text 25 confirms the save, and lastSaveTime was updated just before for the quit
                // prompt.
                MapRenderer.showMessage(loadString(25), "");
                saved = true;
            } catch (OutOfMemoryError e) {
                if (backfireCount < 2) {
                    MapRenderer.clearCache(MapRenderer.partialClearLevel);
                } else {
                    MapRenderer.clearCache((byte) 0);
                }

                if (dos != null) {
                    dos.close();
                }
            }
        }

        texts = null;
    }

    /**
     * Builds the main menu and acts on the choice, returning the action cost for processKey: the
     * cost from castSpellMenu, -1 to quit, otherwise 0.
     */
    private static byte showMainMenu(EffectList effectList) throws Exception {
        byte mainActionResult = 0;
        ObjectList options = new ObjectList();

        // Spells are offered unless the party is divided and the active unit has no mana; dividing
        // or uniting only outside battle and with more than one unit.
        if (groupMode != 1 || SaveManager.getActiveUnit().maxMp > 0) {
            options.add("Cast spell...");
        }
        options.add("Inventory");
        options.add("Quests");
        if (phase != 2 && SaveManager.countUnits() > 1) {
            options.add(groupMode == 0 ? "Divide Group" : "Unite Group");
        }
        options.add("Watch");
        options.add("Inspect");
        options.add("Use");
        options.add("Help");
        options.add("Game...");
        options.add("Cancel");

        String[] array = new String[options.size];
        for (int i = 0; i < options.size; i++) {
            array[i] = (String) options.get(i);
        }

        String selected = OptionMenu.show(canvas, "What now?", array);

        if (selected == "Inspect") {
            setCurrentMode(1);
        } else if (selected == "Cast spell...") {
            mainActionResult = castSpellMenu(effectList);
        } else if (selected == "Watch") {
            setCurrentMode(2);
        } else if (selected.equals("Use")) {
            // Show the tutorial message
            if (useCount > 2) {
                // The first three picks of 'Use' only count; the fourth shows texts 32 and 33
                // once. Mode 3 follows either way.
                if (!bonusShown) {
                    MapRenderer.redraw(false, false);
                    bonusShown = true;
                    HelpPanel.show(canvas, new StringRows("", new String[][]{{loadString(32), loadString(33)}}), -1, -1);
                    MapRenderer.redraw(false, true);
                }
            } else {
                useCount++;
            }
            setCurrentMode(3);
        } else if (selected == "Inventory") {
            openInventory(effectList);
        } else if (selected == "Quests") {
            setCurrentMode(0);
            InventoryScreen.openScreen(canvas, SaveManager.getActiveUnit().posX, SaveManager.getActiveUnit().posY, null, (byte) 2);
        } else if (selected == "Divide Group") {
            divideGroup();
            setCurrentMode(0);
        } else if (selected == "Unite Group") {
            uniteGroup();
        } else if (selected == "Game...") {
            setCurrentMode(0);
            MapRenderer.redraw(false, true);

            // The Game... submenu: save to 'Player-savegame', the music and controls settings, or
            // quit.
            String musicOption = loadString(269);
            String controlsOption = loadString(270);
            String saveOption = loadString(36);
            String quitOption = loadString(37);

            String choice = OptionMenu.show((byte) 0, -1, -1, canvas, "Game...",
                    new String[]{saveOption, musicOption, controlsOption, quitOption, "Cancel"});

            if (choice == saveOption) {
                saveGame("Player-savegame");
            } else {
                if (choice == quitOption) {
                    // Ask for saving if the game was not saved in the last 10 seconds
                    if (System.currentTimeMillis() - lastSaveTime > 10000L) {
                        // Quitting more than 10 seconds after the last save asks first: yes (text
                        // 5) saves and quits, no quits, and Cancel returns 0 and stays in the
                        // game.
                        MapRenderer.redraw(false, true);
                        String yes = loadString(5);
                        String no = loadString(6);
                        String answer = OptionMenu.show((byte) 0, -1, -1, canvas, loadString(7),
                                new String[]{yes, no, "Cancel"});
                        if (answer == yes) {
                            saveGame("Player-savegame");
                        } else if (answer == "Cancel") {
                            setCurrentMode(0);
                            MapRenderer.redraw(false, true);
                            return 0;
                        }
                    }
                    setCurrentMode(0);
                    return -1;
                }

                // The music choice sets musicEnabled, which playMusic reads.
                if (choice == musicOption) {
                    MapRenderer.redraw(false, true);
                    String on = loadString(5);
                    String off = loadString(6);
                    String answer = OptionMenu.show((byte) 0, -1, -1, canvas, loadString(269), new String[]{on, off});
                    if (answer == on) {
                        musicEnabled = true;
                    } else if (answer == off) {
                        musicEnabled = false;
                    }
                } else if (choice == controlsOption) {
                    MapRenderer.redraw(false, true);
                    String keys = loadString(249);
                    String movement = "Movement";
                    // Picking text 249 turns movementEnabled off and 'Movement' turns it on;
                    // processKey decides from it what FIRE does.
                    String answer = OptionMenu.show((byte) 0, -1, -1, canvas, loadString(270), new String[]{keys, movement});
                    if (answer == keys) {
                        movementEnabled = false;
                    } else if (answer == movement) {
                        movementEnabled = true;
                    }
                }
            }
        } else if (selected == "Cancel") {
            setCurrentMode(0);
        } else if (selected.equals("Use with...")) {
            if (selectedItem == null) {
                setCurrentMode(0);
            } else {
                setCurrentMode(5);
            }
        } else if (selected == "Help") {
            setCurrentMode(0);
            MapRenderer.redraw(false, true);

            // Each help topic is a pair of texts, the title n and its body n + 1, such as 247 and
            // 248.
            String selection = OptionMenu.show((byte) 0, -1, -1, canvas, "Help",
                    new String[]{loadString(247), loadString(249), loadString(243), loadString(229), loadString(234), loadString(251),
                        loadString(241), loadString(239), loadString(253), "Cancel"});

            MapRenderer.redraw(false, true);

            if (selection.equals(loadString(247))) {
                HelpPanel.show(canvas, new StringRows("", new String[][]{{loadString(247), loadString(248)}}), -1, -1);
            } else if (selection.equals(loadString(249))) {
                HelpPanel.show(canvas, new StringRows("", new String[][]{{loadString(249), loadString(250)}}), -1, -1);
            } else if (selection.equals(loadString(243))) {
                HelpPanel.show(canvas, new StringRows("", new String[][]{{loadString(243), loadString(244)}}), -1, -1);
            } else if (selection.equals(loadString(229))) {
                HelpPanel.show(canvas, new StringRows("", new String[][]{{loadString(229), loadString(230)}}), -1, -1);
            } else if (selection.equals(loadString(234))) {
                HelpPanel.show(canvas, new StringRows("", new String[][]{{loadString(234), loadString(235)}}), -1, -1);
            } else if (selection.equals(loadString(251))) {
                HelpPanel.show(canvas, new StringRows("", new String[][]{{loadString(251), loadString(252)}}), -1, -1);
            } else if (selection.equals(loadString(241))) {
                HelpPanel.show(canvas, new StringRows("", new String[][]{{loadString(241), loadString(242)}}), -1, -1);
            } else if (selection.equals(loadString(239))) {
                HelpPanel.show(canvas, new StringRows("", new String[][]{{loadString(239), loadString(240)}}), -1, -1);
            } else if (selection.equals(loadString(253))) {
                HelpPanel.show(canvas, new StringRows("", new String[][]{{loadString(253), loadString(254)}}), -1, -1);
            }
        }

        MapRenderer.redraw(false, true);

        return mainActionResult;
    }

    /**
     * Opens the inventory of the active unit's tile in screen type 0. 'Use with...' switches to
     * mode 5; any other exit queues the empty effect when a list is given, so runActions still
     * re-checks visibility.
     */
    private static void openInventory(EffectList effectList) throws Exception {
        setCurrentMode(0);
        String selected = InventoryScreen.openScreen(canvas, SaveManager.getActiveUnit().posX,
                SaveManager.getActiveUnit().posY, null, (byte) 0);

        // Handle the case that the user wants to use the item on something
        if (selected.equals("Use with...")) {
            setCurrentMode(5);
            MapRenderer.redraw(false, true);
        } else if (effectList != null) {
            effectList.add(SlotMap.EMPTY);
        }

        MapRenderer.redraw(true, true);
    }

    /**
     * Unites the group if all members are close enough to the active unit.
     */
    private static void uniteGroup() throws Exception, IOException {
        // Unites only when every other ready unit is within 3 tiles of the active one on both
        // axes: with the active unit at (5,5), one at (8,2) passes and one at (9,5) fails with
        // text 21.
        UnitData active = SaveManager.getActiveUnit();
        byte x = active.posX;
        byte y = active.posY;

        ObjectList units = SaveManager.getReadyUnits();
        for (int i = 0; i < units.size; i++) {
            if (units.get(i) != SaveManager.getActiveUnit()
                    && (Math.abs(x - ((UnitData) units.get(i)).posX) > 3
                    || Math.abs(y - ((UnitData) units.get(i)).posY) > 3)) {
                HelpPanel.show(canvas, new StringRows("", new String[][]{{"", loadString(21)}}), -1, -1);
                setCurrentMode(0);
                return;
            }
        }

        moveGroupTo(active);

        setCurrentMode(0);
    }

    /**
     * Selects the unit that will cast the spell.
     */
    private static byte castSpellMenu(EffectList effectList) throws Exception, IOException {
        // Chooses the caster: together, among ready units with maxMp above 0 (text 26 if none, a
        // name menu only if several); divided, the active unit, returning 0 at once if it has no
        // mana.
        UnitData u = null;
        if (groupMode == 0) {
            // All units able to use magic
            ObjectList list = new ObjectList();
            ObjectList units = SaveManager.getReadyUnits();
            for (int i = 0; i < units.size; i++) {
                Creature object = (UnitData) units.get(i);
                if (object.maxMp > 0) {
                    list.add(object);
                }
            }

            if (list.size == 0) {
                setCurrentMode(0);
                MapRenderer.showMessage(loadString(26), "");
                return 0;
            }

            if (list.size > 1) {
                MapRenderer.redraw(false, true);

                String[] words = new String[list.size + 1];
                for (int i = 0; i < list.size; i++) {
                    words[i] = ((UnitData) list.get(i)).name;
                }
                words[words.length - 1] = "Cancel";

                String selected = OptionMenu.show(canvas, loadString(267), words);
                if (selected == "Cancel") {
                    setCurrentMode(0);
                    return 0;
                }

                for (int i = 0; i < words.length && u == null; i++) {
                    if (selected.equals(((UnitData) list.get(i)).name)) {
                        u = (UnitData) list.get(i);
                    }
                }
            } else {
                u = (UnitData) list.get(0);
            }
        } else {
            u = SaveManager.getActiveUnit();
            if (u.maxMp == 0) {
                return 0;
            }
        }

        // selectedTarget is the caster's slot, built from its own coordinates.
        selectedTarget = new Slot(u, u.spriteRow, u.spriteCol, u.posX, u.posY);

        // Offer the recently used spells if there are any
        if (u.extraBytes[0] != -1) {
            MapRenderer.selectedSpellIndex = 0;
            setCurrentMode(8);

            if (!skillTipShown) {
                skillTipShown = true;
                HelpPanel.show(canvas, new StringRows("", new String[][]{{loadString(273), loadString(274)}}), -1, -1);
            }
            return 0;
        }

        return castSpellFromSlot(effectList);
    }

    /**
     * Moves the whole group to the position of the given unit.
     */
    public static final void moveGroupTo(UnitData man) {
        // Moves every unit to man's coordinates. A unit's old cell is cleared only if the map
        // holds that very unit there, so another entity on the cell is left alone; afterwards only
        // the first ready unit is placed on the map as group entity and active unit.
        for (int i = 0; i < SaveManager.countUnits(); i++) {
            Creature object = SaveManager.getUnit(i);

            // Clean old data
            if (MapRenderer.currentMap.getEntityAt(object.posX, object.posY) == object) {
                MapRenderer.currentMap.setEntityAt((int) object.posX, (int) object.posY, (Creature) null);
                MapRenderer.redrawCell((int) object.posX, (int) object.posY);
            }

            object.spriteRow = man.spriteRow;
            object.spriteCol = man.spriteCol;
            object.posX = man.posX;
            object.posY = man.posY;
        }

        // Make the first unit the active one
        UnitData active = (UnitData) SaveManager.getReadyUnits().get(0);
        SaveManager.activeSlot = UnitData.kindOf(active.sizeCode);

        MapRenderer.currentMap.setEntityAt(active.posX, active.posY, active);
        MapRenderer.redrawCell((int) active.posX, (int) active.posY);

        groupMode = 0;
    }

    /**
     * Lets the caster pick a spell and casts it or switches to the target
     * selection.
     */
    private static final byte castSpellFromSlot(EffectList effectList) throws Exception {
        // Lets the caster pick from inventory2 through BoardView.pickOption; -1 means nothing was
        // picked. Table entry 4 then chooses between casting on the caster, target mode 7 and
        // asking for a party member, as in mode 8.
        byte mainActionResult = 0;

        UnitData u = (UnitData) selectedTarget.creature;

        byte selected = BoardView.pickOption(u, u.inventory2, "Cast spell...");

        if (selected != -1) {
            selectedSpell = selected;

            switch (Glyph.getTableEntry(selected, (byte) 4)) {
                case 0:
                    setCurrentMode(0);
                    mainActionResult = castSpell(true, effectList);
                    break;
                case 1:
                    setCurrentMode(7);
                    targetIndex = -1;
                    break;
                case 2:
                    setCurrentMode(0);
                    mainActionResult = castSpell(false, effectList);
                    break;
                default:
                    break;
            }
        } else {
            setCurrentMode(0);
        }

        MapRenderer.redraw(false, true);

        return mainActionResult;
    }

    /**
     * Splits the group.
     */
    private static final void divideGroup() {
        // Sets groupMode to 1 and gives every other ready unit the active unit's coordinates
        // through setPosition, then places it on the map at the position it then reports.
        groupMode = 1;

        ObjectList units = SaveManager.getReadyUnits();
        for (int i = 0; i < units.size; i++) {
            UnitData current = (UnitData) units.get(i);
            if (current != SaveManager.getActiveUnit()) {
                current.setPosition(SaveManager.getActiveUnit().spriteRow, SaveManager.getActiveUnit().spriteCol,
                        SaveManager.getActiveUnit().posX, SaveManager.getActiveUnit().posY);
                MapRenderer.currentMap.setEntityAt(current.posX, current.posY, current);
                MapRenderer.redrawCell((int) current.posX, (int) current.posY);
            }
        }
    }

    /**
     * Runs the action groups of all map elements at a specific position.
     *
     * @param x the x
     * @param y the y
     */
    protected static void runActionsAt(EffectList effectList, int x, int y) throws Exception {
        // Runs the trigger 1 groups of each map element at the tile one element at a time, so each
        // element may ask its own question through applyEffect.
        ObjectList tiles = new ObjectList(4, 1);
        MapRenderer.currentMap.collectTilesAt(x, y, tiles);

        for (byte i = 0; i < tiles.size; i++) {
            ItemContainer element = ((Cell) tiles.get(i)).board;
            applyEffect(element.getSlotsFor((byte) 1, null), effectList, x, y);
        }
    }

    /**
     * Asks the user which of the given action groups to run, if there is a
     * choice, and runs it.
     */
    private static boolean applyEffect(ObjectList options, EffectList effectList, int x, int y) throws Exception {
        // Counts satisfied groups of type 1 and type 0. With no type 0 and at most one type 1, the
        // first group of any type whose execute returns true runs without asking.
        boolean clicked = false;
        if (options.size == 0) {
            return false;
        }

        // Count the groups that run automatically and those to choose from
        short count = 0;
        short active = 0;
        for (short i = 0; i < options.size; i++) {
            QuestStep step = (QuestStep) options.get(i);
            if (step.type == 1 && step.condition.allSatisfied()) {
                count++;
            } else if (step.type == 0 && step.condition.allSatisfied()) {
                active++;
            }
        }

        if (active == 0 && count == 1 || active == 0 && count == 0) {
            return runStepsOfType((byte) -1, options, effectList, x, y);
        }

        // Otherwise every satisfied group not of type 2 gets a menu line, text 39 for a trigger of
        // kind 4 and the group's stepIndex text otherwise, followed by 'Cancel'.
        String[] words = new String[active + count + 1];
        short u = 0;
        for (short i = 0; i < options.size; i++) {
            QuestStep step = (QuestStep) options.get(i);
            if (step.type != 2 && step.condition.allSatisfied()) {
                if (step.trigger.kind == 4) {
                    words[u] = loadString(39);
                } else {
                    words[u] = getNameById(step.stepIndex);
                }
                u++;
            }
        }
        words[words.length - 1] = "Cancel";

        String choice = OptionMenu.show(canvas, "What now?", words);
        MapRenderer.redraw(false, true);

        if (choice != "Cancel") {
            for (byte i = 0; i < options.size && !clicked; i++) {
                QuestStep step = (QuestStep) options.get(i);
                // A kind 4 trigger carries a price in trigger.value, compared with stat 4 of the
                // active unit when divided or of the unit best in that stat when together; too
                // little shows text 23, else text 24 appears and the group runs. Either way the
                // choice counts as handled.
                if (step.trigger.kind == 4 && choice.equals(loadString(39))) {
                    // This action costs money
                    byte price = step.trigger.value;
                    int money;
                    if (groupMode == 1) {
                        money = SaveManager.getActiveUnit().getStat((byte) 4, true);
                    } else {
                        money = SaveManager.getBestUnit((byte) 4).getStat((byte) 4, true);
                    }
                    if (money < price) {
                        MapRenderer.showMessage(loadString(23), "");
                    } else {
                        MapRenderer.showMessage(loadString(24), "");
                        step.execute(effectList, x, y);
                    }
                    clicked = true;
                } else if (getNameById(step.stepIndex).equals(choice)) {
                    // Other lines run the group whose name matches, and clicked then reflects
                    // whether execute reported success.
                    clicked = step.execute(effectList, x, y);
                }
            }
        } else {
            clicked = true;
        }

        // Cancel counts as handled too. If nothing ran, the type 2 groups are tried as a fallback,
        // and false is returned only when none of them runs either.
        if (!clicked && !runStepsOfType((byte) 2, options, effectList, x, y)) {
            return false;
        }
        return true;
    }

    /**
     * Runs the action groups of the given kind until one of them was executed.
     *
     * @param type the kind of action group to run, -1 for all
     * @return true if any action group was executed
     */
    private static boolean runStepsOfType(byte type, ObjectList options,
            EffectList effectList, int x, int y) throws Exception {
        // Walks the groups in order and stops at the first matching one whose execute returns
        // true; -1 matches every type.
        boolean done = false;

        for (short i = 0; i < options.size && !done; i++) {
            QuestStep step = (QuestStep) options.get(i);
            if (step.type == type || type == -1) {
                done = step.execute(effectList, x, y);
            }
        }

        return done;
    }

    /**
     * Shows the logo on white for 3 seconds, asks whether to play music, reads the adventure
     * header for title and colour, then loops: draw the title screen, show the main menu and pass
     * the choice to handleMenuCommand until it returns false.
     */
    public void run() {
        try {
            Graphics g = canvas.getGraphics();

            showMessageScreen(0xffffff, false, null);

            Image logo = MapRenderer.loadImage("/" + LOGO_KEY.toFileName());
            // The gap between logo parts is a third of the height beyond 202 pixels, kept between
            // 0 and 10: 208 gives 2, 320 gives 10 and 180 gives 0.
            int offset = (canvas.getHeight() - 202) / 3;
            if (offset < 0) {
                offset = 0;
            } else if (offset > 10) {
                offset = 10;
            }

            // The logo is composed from five regions of one image stacked with that gap; the last
            // two are placed relative to the third.
            g.drawRegion(logo, 35, 55, 59, 33, 0, (canvas.getWidth() - 59) >> 1, offset, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(logo, 0, 89, 94, 99, 0, (canvas.getWidth() - 95) >> 1, offset + 33 + offset,
                    Graphics.TOP | Graphics.LEFT);
            g.drawRegion(logo, 0, 0, 93, 33, 0, (canvas.getWidth() - 156) >> 1, offset + 33 + offset + 99 + offset,
                    Graphics.TOP | Graphics.LEFT);
            g.drawRegion(logo, 16, 35, 17, 28, 0, ((canvas.getWidth() - 156) >> 1) + 92,
                    offset + 33 + offset + 99 + offset + 13, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(logo, 36, 34, 41, 20, 0, ((canvas.getWidth() - 156) >> 1) + 111,
                    offset + 33 + offset + 99 + offset + 11, Graphics.TOP | Graphics.LEFT);

            canvas.repaint();
            canvas.serviceRepaints();
            sleep(3000L);

            showMessageScreen(0, true, null);

            String musicOn = loadString(5);
            String musicOff = loadString(6);
            // Choosing text 5 enables music; any other answer leaves it off.
            if (OptionMenu.show((byte) 0, -1, -1, canvas, loadString(269), new String[]{musicOn, musicOff}) == musicOn) {
                musicEnabled = true;
            }

            // Only the palette header is read here; loadLevel parses the whole resource when a
            // game is loaded.
            DataInputStream dis = new DataInputStream(new Object().getClass()
                    .getResourceAsStream("/" + ADVENTURE_KEY.toFileName()));
            Adventure adventure = ElementFactory.readPalette(dis, new ElementFactory());
            title = getNameById(adventure.turnLimit);
            titleBackground = adventure.seed;
            dis.close();

            playMusic();

            // The body draws the title screen and the update step shows the menu, so each menu
            // appears over a freshly drawn screen; its y position is height - 176 - 10 + 83.
            for (boolean running = true; running; running = handleMenuCommand(OptionMenu.show((byte) 1, -1,
                    canvas.getHeight() - 176 - 10 + 83, canvas, loadString(217), menuItems))) {
                Graphics screen = canvas.getGraphics();
                int textY = 1;
                Image img = MapRenderer.getTileImage(TITLE_IMAGE_KEY);

                // Show splash screen
                showMessageScreen(titleBackground, false, null);
                screen.drawImage(img, (canvas.getWidth() - img.getWidth()) >> 1,
                        canvas.getHeight() - img.getHeight() - 10, Graphics.TOP | Graphics.LEFT);

                String text = null;
                // Four centred lines from y 1, each placed its line height plus 4 below the
                // previous one; the second line uses the non-header font.
                for (int i = 0; i < 4; i++) {
                    switch (i) {
                        case 0:
                            text = "Example Studio";
                            break;
                        case 1:
                            text = "presents";
                            break;
                        case 2:
                            text = "Chronicles of Avael";
                            break;
                        case 3:
                            text = title;
                            break;
                        default:
                            break;
                    }

                    boolean header = true;
                    if (i == 1) {
                        header = false;
                    }

                    TextRenderer.drawText(text, header, false, (byte) 1, screen,
                            (canvas.getWidth() - TextRenderer.width(text, header, false)) >> 1, textY);
                    textY += TextRenderer.lineHeight(header, false) + 4;
                }

                // Show the copyright notice
                screen.setColor(0);
                // A black strip 10 pixels high at the bottom holds the notice, drawn 3 pixels from
                // the left.
                screen.fillRect(0, canvas.getHeight() - 10, canvas.getWidth(), 10);
                TextRenderer.drawText("(c) by John Doe", false, false, (byte) 1, screen, 3,
                        canvas.getHeight() - TextRenderer.lineHeight(false, false));

                canvas.repaint();
                canvas.serviceRepaints();
            }
        } catch (Throwable t) {
            // Any error or exception during the title phase or a game session ends the
            // application.
            midlet.notifyDestroyed();
        }
    }

    /**
     * Switches the input mode and sets the key repeater to match; activeTimer must already exist.
     */
    public static final void setCurrentMode(int mode) throws Exception {
        // Watching is not possible in this situation
        if (mode == 2 && MapRenderer.currentMap.mapFlags == 1 && SaveManager.getMaxSpeed() == 1) {
            // Watching is refused on maps with mapFlags 1 while SaveManager.getMaxSpeed is 1; text
            // 204 is shown and mode 0 is used instead.
            HelpPanel.show(canvas, new StringRows("", new String[][]{{"", loadString(204)}}), -1, -1);
            mode = 0;
        }
        // Modes 0 and 2 set the repeater's delay and interval to 0, modes 1 and 3 to 7 set them to
        // -1, and any other mode, which only mode 8 reaches, to 400 and 150.
        switch (mode) {
            case 0:
            case 2:
                activeTimer.delay = (short) 0;
                activeTimer.interval = (short) 0;
                break;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                activeTimer.delay = (short) -1;
                activeTimer.interval = (short) -1;
                break;
            default:
                activeTimer.delay = (short) 400;
                activeTimer.interval = (short) 150;
                break;
        }
        currentMode = mode;
    }

    /**
     * Reads a text from the text resource.
     */
    public static final String loadString(int index) {
        // Reads one text from TEXTS_KEY by walking the file: after a leading short, each entry is
        // a readUTF string, a 2-byte length plus its bytes, so reading the length and skipping
        // that many bytes passes one entry. Index 2 skips two entries and reads the third.
        byte attempts = 0;
        while (attempts <= 1) {
            attempts++;
            try {
                DataInputStream stream = new DataInputStream(new Object().getClass()
                        .getResourceAsStream("/" + TEXTS_KEY.toFileName()));
                stream.readShort();
                for (int i = index - 1; i >= 0; i--) {
                    stream.skip(stream.readShort());
                }
                String text = stream.readUTF();
                stream.close();
                return text;
            } catch (OutOfMemoryError e) {
                // Out of memory clears part of the image cache and retries once; a second time it
                // clears the whole cache. Other exceptions are ignored, and after two tries the
                // empty string is returned.
                if (attempts < 2) {
                    MapRenderer.clearCache(MapRenderer.partialClearLevel);
                    continue;
                }
                MapRenderer.clearCache((byte) 0);
            } catch (Exception e) {
            }
        }
        return "";
    }

    /**
     * Maps a single flag bit from 2 to 512 to its text; any other value, combined bits included,
     * gives '--'.
     */
    public static final String getSlotName(short flag) {
        switch (flag) {
            case 2:
                return loadString(159);
            case 4:
                return loadString(160);
            case 8:
                return loadString(161);
            case 16:
                return loadString(162);
            case 32:
                return loadString(163);
            case 64:
                return loadString(166);
            case 128:
                return loadString(164);
            case 256:
                return loadString(165);
            case 512:
                return loadString(158);
            default:
                return "--";
        }
    }

    /**
     * Maps attribute ids to names, mostly texts from the text resource and a few fixed words; 60
     * and 61 share text 92 and unknown ids give 'None'.
     */
    public static final String getAttributeName(int id) {
        switch (id) {
            case 1:
                return loadString(120);
            case 2:
                return loadString(121);
            case 3:
                return loadString(122);
            case 4:
                return loadString(123);
            case 21:
                return loadString(124);
            case 22:
                return loadString(125);
            case 23:
                return loadString(126);
            case 24:
                return loadString(127);
            case 25:
                return loadString(128);
            case 26:
                return loadString(129);
            case 27:
                return loadString(130);
            case 30:
                return loadString(131);
            case 31:
                return loadString(132);
            case 32:
                return loadString(133);
            case 33:
                return loadString(134);
            case 34:
                return loadString(135);
            case 35:
                return loadString(136);
            case 36:
                return loadString(137);
            case 37:
                return loadString(138);
            case 38:
                return loadString(139);
            case 39:
                return loadString(140);
            case 50:
                return loadString(141);
            case 51:
                return loadString(142);
            case 52:
                return loadString(143);
            case 53:
                return loadString(144);
            case 54:
                return loadString(145);
            case 55:
                return loadString(146);
            case 56:
                return loadString(147);
            case 57:
                return loadString(148);
            case 60:
            case 61:
                return loadString(92);
            case 62:
                return "Movement";
            case 63:
                return "Detect";
            case 64:
                return "Stealth";
            case 65:
                return loadString(105);
            case 66:
                return loadString(106);
            case 67:
                return loadString(107);
            case 68:
                return loadString(108);
            case 69:
                return loadString(109);
            case 70:
                return loadString(110);
            case 71:
                return loadString(113);
            case 72:
                return loadString(114);
            case 73:
                return "Armour";
            case 74:
                return loadString(111);
            case 75:
                return loadString(112);
            case 100:
                return loadString(78);
            case 101:
                return loadString(79);
            case 102:
                return loadString(80);
            case 103:
                return loadString(81);
            case 104:
                return loadString(82);
            case 105:
                return loadString(83);
            default:
                return "None";
        }
    }

    /**
     * Loads all texts of the chunked text resources into memory.
     */
    public static final void loadAllTexts() throws IOException {
        // Reads every text of the chunked resources into the texts array so getNameById can index
        // it without file access; chunk n is the key (33, 37, n, 0).
        byte attempts = 0;
        boolean loaded = false;
        while (!loaded && attempts <= 1) {
            attempts++;
            loaded = true;
            int chunk = 0;
            int total = 0;
            ObjectList streams = new ObjectList();

            // Open all chunks until one is missing
            while (loaded) {
                // Opens chunks 0, 1, 2 and so on, adding each one's count to total, until a chunk
                // cannot be read; that failure ends the scan by clearing loaded, which is why
                // loaded is set back to true once the texts are read.
                ImageKey key = new ImageKey(33, 37, chunk, 0);
                DataInputStream stream = new DataInputStream(new Object().getClass()
                        .getResourceAsStream("/" + key.toFileName()));
                try {
                    total += stream.readShort();
                    streams.add(stream);
                } catch (Exception e) {
                    loaded = false;
                }
                chunk++;
            }

            try {
                texts = new String[total];
                // Text i is read from chunk i / CHUNK_SIZE, so every chunk but the last must hold
                // exactly CHUNK_SIZE texts; text 450 comes from chunk 2.
                for (int i = 0; i < total; i++) {
                    DataInputStream stream = (DataInputStream) streams.get(i / CHUNK_SIZE);
                    texts[i] = stream.readUTF();
                }
                loaded = true;
            } catch (OutOfMemoryError e) {
                // Out of memory leaves loaded false, and the outer loop retries once after freeing
                // the cache.
                if (attempts < 2) {
                    MapRenderer.clearCache(MapRenderer.partialClearLevel);
                } else {
                    MapRenderer.clearCache((byte) 0);
                }
            }

            // All opened chunks are closed after each attempt, failed or not.
            for (int i = 0; i < streams.size; i++) {
                ((DataInputStream) streams.get(i)).close();
            }
        }
    }

    /**
     * Returns the text with the given id, either from memory or from the text
     * resources.
     */
    public static final String getNameById(short id) {
        // Without the cache, id / CHUNK_SIZE selects the chunk and id % CHUNK_SIZE the entry
        // inside it: id 437 reads entry 37 of chunk 2 after skipping 37 entries.
        if (texts == null) {
            byte attempts = 0;
            while (attempts <= 1) {
                attempts++;
                try {
                    int chunk = id / CHUNK_SIZE;
                    int index = id % CHUNK_SIZE;
                    ImageKey key = new ImageKey(33, 37, chunk, 0);
                    DataInputStream stream = new DataInputStream(new Object().getClass()
                            .getResourceAsStream("/" + key.toFileName()));
                    stream.readShort();
                    for (int i = index - 1; i >= 0; i--) {
                        stream.skip(stream.readShort());
                    }
                    String text = stream.readUTF();
                    stream.close();
                    return text;
                } catch (OutOfMemoryError e) {
                    // Same retry rules as loadString: a partial cache clear, then a full one, then
                    // the empty string.
                    if (attempts < 2) {
                        MapRenderer.clearCache(MapRenderer.partialClearLevel);
                        continue;
                    }
                    MapRenderer.clearCache((byte) 0);
                } catch (Exception e) {
                }
            }
        } else if (id > 0 && id < texts.length) {
            // With the cache, only ids from 1 to texts.length - 1 are returned; any other id gives
            // the empty string.
            return texts[id];
        }
        return "";
    }

    /**
     * Text for target types 0 to 2; any other type gives '--'.
     */
    public static final String getTargetTypeName(byte type) {
        switch (type) {
            case 0:
                return loadString(167);
            case 1:
                return loadString(169);
            case 2:
                return loadString(168);
            default:
                return "--";
        }
    }
}
