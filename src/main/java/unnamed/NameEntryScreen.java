/*
 * Runs the character creation flow as a small state machine held in nextStep: step 0 picks a
 * variant, step 2 picks a class and sets itemFlag, step 1 runs name entry, and step 4 builds the
 * unit, confirms it and stores it in a SaveManager slot. Name entry keeps its state in the static
 * text buffer and the mode byte. handleKey edits them with multi-tap cycling through
 * nextCharInGroup and then calls redraw, which paints the name box and cursor into the 176-pixel
 * panel that drawPanel draws. While the unit is built, the build*Lines helpers add effects, items
 * or MP to it and return header/body row pairs for the summary panel. buildDamageLines and the
 * class-512 case add copper to scoreDelta, which showMenu adds to SaveManager.gold on exit. All
 * state is static, so showMenu must first set canvas, origin and background before redraw or
 * handleKey can draw.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Character creation screen: the player picks a class, enters a name with
 * multi-tap keys and confirms the generated unit.
 *
 * Text entry modes: in mode 0 pressing the same digit key again cycles the last
 * character through that key's letters; in mode 1 the next digit key starts a
 * new character.
 */
public abstract class NameEntryScreen {

    // ===== Mode fields =====
    static byte mode = 1;

    // ===== Text state =====
    private static StringBuffer text = new StringBuffer("");

    // ===== Multi-tap: character pools per key (lowercase + uppercase) =====
    private static final char[] key2Letters = { 'a','b','c','A','B','C' };
    /**
     * Pool order sets the cycle: lowercase first, then uppercase, after which nextCharInGroup
     * wraps back to the first lowercase letter.
     */
    private static final char[] key3Letters = { 'd','e','f','D','E','F' };
    private static final char[] key4Letters = { 'g','h','i','G','H','I' };
    private static final char[] key5Letters = { 'j','k','l','J','K','L' };
    private static final char[] key6Letters = { 'm','n','o','M','N','O' };
    /**
     * Keys 7 and 9 carry four letters per case, so their pools hold eight entries and take eight
     * presses to wrap, against six for the other keys.
     */
    private static final char[] key7Letters = { 'p','q','r','s','P','Q','R','S' };
    private static final char[] key8Letters = { 't','u','v','T','U','V' };
    private static final char[] key9Letters = { 'w','x','y','z','W','X','Y','Z' };

    // ===== UI layout =====
    private static GameCanvas canvas;

    /**
     * State of showMenu's loop: 0 shows the variant menu, 2 the class menu, 1 name entry, and 4
     * unit building and confirmation. handleKey sets it to 4 or 2 from its confirm menu.
     */
    private static byte nextStep;
    /**
     * Top-left corner of the 176x176 panel, centred on the canvas by showMenu; every drawing call
     * in this class is offset from originX and originY.
     */
    private static int   originX;
    private static int   originY;
    /**
     * Snapshot of the name buffer, taken when the name-entry loop returns. The unit is built with
     * it and it is drawn as the unit's title in the confirmation menu.
     */
    private static String resultText;
    /**
     * Set from the class menu to one of the powers of two from 2 to 512, or to -1 when no label
     * matches; every per-class table in step 4 switches on it.
     */
    private static short  itemFlag;   // selected class flag
    /**
     * Copy of the category passed to showMenu.
     */
    private static byte   category;
    /**
     * 0 or 1 from the first menu; it picks between the two default names and is passed to the
     * UnitData constructor.
     */
    private static byte   variant;
    /**
     * Reset to zero whenever the built unit is rejected, so only copper from the accepted unit
     * reaches SaveManager.gold.
     */
    private static int    scoreDelta; // gold gained during this screen session
    /**
     * Cleared when showMenu starts and set by every key that reaches the mode switch in handleKey.
     * While it is false, showMenu refills the buffer with the class's default name on each pass.
     */
    private static boolean redrawPending;

    /**
     * Sprite drawn on the four panel corners; showMenu loads it at the start and sets it to null
     * before returning true.
     */
    private static Image background;

    // ===== Drawing =====
    private static final void drawPanel(Graphics g) {
        // Panel body first, in the same colour redraw uses as the help-text background. Dark lines
        // on the inner left and top edges and a second colour on the bottom and right follow,
        // giving a bevel.
        g.setColor(9142903);
        g.fillRect(originX, originY, 176, 173);

        g.setColor(0);
        g.drawLine(originX + 2, originY, originX + 2, originY + 176 - 2);
        g.drawLine(originX + 2, originY + 2, originX + 176 - 2, originY + 2);

        g.setColor(7432802);
        g.drawLine(originX + 3, originY + 176 - 3, originX + 176 - 6, originY + 176 - 3);
        g.drawLine(originX + 176 - 3, originY, originX + 176 - 3, originY + 176 - 2);

        // Corner sprites sit at offsets -2 and 176-5 on each axis, so they straddle the panel's
        // corners.
        InventoryScreen.drawSprite(background, (byte) 0, originX - 2, originY - 2, 0);
        InventoryScreen.drawSprite(background, (byte) 0, originX + 176 - 5, originY - 2, 0);
        InventoryScreen.drawSprite(background, (byte) 0, originX - 2, originY + 176 - 5, 0);
        InventoryScreen.drawSprite(background, (byte) 0, originX + 176 - 5, originY + 176 - 5, 0);

        // Frame drawn last, two pixels wide on each side, so it paints over the corner sprites
        // where they overlap it.
        g.setColor(13222843);
        g.drawLine(originX, originY, originX + 176, originY);
        g.drawLine(originX, originY + 1, originX + 176, originY + 1);
        g.drawLine(originX, originY + 176 - 2, originX + 176, originY + 176 - 2);
        g.drawLine(originX, originY + 176 - 1, originX + 176, originY + 176 - 1);

        g.drawLine(originX, originY, originX, originY + 176);
        g.drawLine(originX + 1, originY, originX + 1, originY + 176);
        g.drawLine(originX + 176 - 1, originY, originX + 176 - 1, originY + 176);
        g.drawLine(originX + 176 - 2, originY, originX + 176 - 2, originY + 176);
    }

    // ===== Main redraw =====
    static final void redraw() throws IOException {
        // Repaints the whole panel each time, so nothing from the previous state of the name box
        // is left behind.
        Graphics g = canvas.getGraphics();
        drawPanel(g);
        // The two soft-key buttons lie outside the panel, so the clip is widened to the full
        // canvas for them and narrowed back to the panel afterwards.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        MapRenderer.paintButton((byte) 7, (byte) 0);
        MapRenderer.paintButton((byte) 8, (byte) 1);
        g.setClip(originX, originY, 176, 176);
        // Title is the name of the class chosen in the class menu.
        TextRenderer.drawText(Config.getSlotName(itemFlag), true, false, (byte) 0, g, originX + 5, originY + 3);

        g.setColor(0);
        // Name box: a black 156x20 field at (10,40) inside the panel, with a darker top-left edge
        // and a light bottom-right edge.
        g.fillRect(originX + 10, originY + 40, 156, 20);
        g.setColor(3158064);
        g.drawLine(originX + 10, originY + 40, originX + 165, originY + 40);
        g.drawLine(originX + 10, originY + 40, originX + 10, originY + 60);
        g.setColor(0xc0c0c0);
        g.drawLine(originX + 11, originY + 60, originX + 166, originY + 60);
        g.drawLine(originX + 166, originY + 41, originX + 166, originY + 60);

        // Cursor: line in mode 1, filled block over the last character in mode 0.
        g.setColor(0xffffff);
        // In mode 1, or with an empty buffer, a vertical line is drawn just after the text at x =
        // 15 + text width. The empty check also keeps the substring below from running on length
        // 0.
        if (mode == 1 || text.length() == 0) {
            g.drawLine(originX + 15 + TextRenderer.width(text.toString(), false, false), originY + 42,
                       originX + 15 + TextRenderer.width(text.toString(), false, false), originY + 57);
        } else {
            g.setColor(100, 100, 100);
            // Mode 0 marks the character still being cycled. The block starts 13 pixels in plus
            // the width of all but the last character, two pixels left of where that character is
            // drawn at offset 15.
            g.fillRect(originX + 13 + TextRenderer.width(text.toString().substring(0, text.length() - 1), false, false), originY + 42, 10, 16);
        }

        // Labels and help are repainted after the box, and the name is drawn last so it sits on
        // top of the cursor block.
        TextRenderer.drawText(Config.loadString(192),  false, false, (byte) 0, canvas.getGraphics(), originX + 10, originY + 25);
        TextRenderer.drawText(Config.loadString(193),  false, false, (byte) 0, canvas.getGraphics(), originX + 22, originY + 65);

        // One-row help text in a 150x30 scroll area below the box, on the panel colour as
        // background.
        HelpPanel.showScrollable(new StringRows("", new String[][]{{"", Config.loadString(291) }}), 0, canvas, originX + 22, originY + 80, 150, 30, 9142903);

        TextRenderer.drawText(text.toString(), false, false, (byte) 1, canvas.getGraphics(), originX + 15, originY + 45);
        ((Canvas) canvas).repaint();
    }

    /**
     * Returns entry to mode 1, so the next digit starts a new character, and repaints. An
     * IOException from redraw is dropped.
     */
    public static final void restart() {
        mode = 1;
        try { redraw(); } catch (IOException e) {}
    }

    /**
     * Returns the next character in the multi-tap group for the given key.
     * Returns '\0' if the current character does not belong to this key's group.
     */
    private static final char nextCharInGroup(char current, int key) {
        // Key codes 50 to 57 are the digits 2 to 9. Any other code gets an empty group, so the
        // loop finds nothing.
        char[] group;
        switch (key) {
            case 50: group = key2Letters; break;
            case 51: group = key3Letters; break;
            case 52: group = key4Letters; break;
            case 53: group = key5Letters; break;
            case 54: group = key6Letters; break;
            case 55: group = key7Letters; break;
            case 56: group = key8Letters; break;
            case 57: group = key9Letters; break;
            default: group = new char[0]; break;
        }
        // Linear search for the current char, with the successor index wrapping by modulo.
        // Example: key 55 with 's' (index 3) gives 'P'; with 'S' (index 7) the index wraps to 0
        // and gives 'p'.
        for (int i = 0; i < group.length; i++) {
            if (group[i] == current)
                return group[(i + 1) % group.length];
        }
        return '\0';   // current char is not in this group
    }

    /**
     * Handles key input for NameEntryScreen.
     * Key codes 48..57 are the digits 0..9; 2 and 42 delete; 35 and 8 open the confirm menu.
     */
    public static final boolean handleKey(int keyId) throws Exception {
        // The confirm menu is checked before the mode switch, so these keys work at any length and
        // in either mode. The chosen label is compared by identity with the entries of the array
        // passed in. The third entry returns false and leaves the name as it is.
        if (keyId == 35 || keyId == 8) {
            String cont = Config.loadString(184);
            String cancel = Config.loadString(185);
            String choice = OptionMenu.show((byte)0, -1, -1, canvas, "",
                new String[]{ cont, cancel, "Cancel" });

            if (choice == cont) {
                // Continue moves showMenu on to building the unit; the second option sends it back
                // to the class menu.
                nextStep = 4;
                return true;
            } else if (choice == cancel) {
                nextStep = 2;
                return true;
            }
            return false;
        }

        // The static mode field changes as keys arrive, so the same key behaves differently
        // depending on the keys before it.
        switch (mode) {
            case 1: {
                int key = keyId;
                // Names are capped at 15 characters; at the cap only deletion is handled.
                if (text.length() < 15) {
                    // A digit key starts a new character; letters switch to cycling mode.
                    switch (key) {
                        // 0 inserts a space and 1 an apostrophe without changing mode. Each letter
                        // key appends its group's first lowercase letter and switches to mode 0,
                        // so a repeat press cycles that letter.
                        case 48: text.append(" "); break;
                        case 49: text.append("'"); break;
                        case 50: text.append("a"); mode = 0; break;
                        case 51: text.append("d"); mode = 0; break;
                        case 52: text.append("g"); mode = 0; break;
                        case 53: text.append("j"); mode = 0; break;
                        case 54: text.append("m"); mode = 0; break;
                        case 55: text.append("p"); mode = 0; break;
                        case 56: text.append("t"); mode = 0; break;
                        case 57: text.append("w"); mode = 0; break;
                        case 2:
                        // Deletion in mode 1 leaves the mode unchanged.
                        case 42: if (text.length() > 0) text.deleteCharAt(text.length() - 1); break;
                    }
                } else {
                    switch (key) {
                        case 2: // fall through
                        case 42: if (text.length() > 0) text.deleteCharAt(text.length() - 1); break;
                    }
                }
                // Marks the name as edited, so showMenu stops reloading the default name, then
                // repaints the box.
                redrawPending = true;
                redraw();
                break;
            }

            case 0: {
                int key = keyId;
                if (text.length() < 15) {
                    // Reading the last character needs a non-empty buffer. Within this class, mode
                    // 0 is set right after a letter is appended, and deleting in mode 0 switches
                    // back to mode 1.
                    char cur = text.charAt(text.length() - 1);
                    char next;
                    switch (key) {
                        // The same key as the last letter cycles it in place: after 'b', key 50
                        // replaces it with 'c'. A different key finds the last char outside its
                        // group and gets '\0'. It then appends that key's first letter and stays
                        // in mode 0, so 'b' followed by key 51 gives "bd".
                        case 50: {
                            if ((next = nextCharInGroup(cur, key)) != '\0') text.setCharAt(text.length() - 1, next);
                            else text.append("a");
                            break;
                        }
                        case 51: {
                            if ((next = nextCharInGroup(cur, key)) != '\0') text.setCharAt(text.length() - 1, next);
                            else text.append("d");
                            break;
                        }
                        case 52: {
                            if ((next = nextCharInGroup(cur, key)) != '\0') text.setCharAt(text.length() - 1, next);
                            else text.append("g");
                            break;
                        }
                        case 53: {
                            if ((next = nextCharInGroup(cur, key)) != '\0') text.setCharAt(text.length() - 1, next);
                            else text.append("j");
                            break;
                        }
                        case 54: {
                            if ((next = nextCharInGroup(cur, key)) != '\0') text.setCharAt(text.length() - 1, next);
                            else text.append("m");
                            break;
                        }
                        case 55: {
                            if ((next = nextCharInGroup(cur, key)) != '\0') text.setCharAt(text.length() - 1, next);
                            else text.append("p");
                            break;
                        }
                        case 56: {
                            if ((next = nextCharInGroup(cur, key)) != '\0') text.setCharAt(text.length() - 1, next);
                            else text.append("t");
                            break;
                        }
                        case 57: {
                            if ((next = nextCharInGroup(cur, key)) != '\0') text.setCharAt(text.length() - 1, next);
                            else text.append("w");
                            break;
                        }
                        // Space ends cycling by returning to mode 1. The apostrophe keeps mode 0,
                        // but because it belongs to no group, the next letter key appends instead
                        // of cycling.
                        case 48: text.append(' '); mode = 1; break;
                        case 49: text.append("'"); break;
                        case 2:
                        // Deleting while cycling drops the letter being built and returns to mode
                        // 1. The next letter key then starts a new character instead of cycling
                        // the one now at the end.
                        case 42: if (text.length() > 0) { text.deleteCharAt(text.length() - 1); mode = 1; } break;
                    }
                } else {
                    // At 15 characters a letter key cannot cycle the last letter either; only
                    // deletion works.
                    switch (keyId) {
                        case 2: // fall through
                        case 42: if (text.length() > 0) { text.deleteCharAt(text.length() - 1); mode = 1; } break;
                    }
                }
                redrawPending = true;
                redraw();
                break;
            }

            default:
                break;
        }
        // Text edits report false; only the first two confirm-menu choices return true.
        return false;
    }

    // ===================================================================
    //  MENU COORDINATOR
    //  scoreDelta collects the gold granted while generating the unit and
    //  is added to SaveManager.gold at the end.
    // ===================================================================
    public static final boolean showMenu(byte category, boolean isLandlordScreen) throws Exception {
        // Corner sprite is loaded on each call and released at the end of a call that returns
        // true.
        background = MapRenderer.getTileImage(Config.BACKGROUND_IMAGE);

        UnitData unit = null;
        // The parameter shadows the static field inside this method, so the rest of showMenu reads
        // the parameter value.
        NameEntryScreen.category = category;

        canvas = MapRenderer.canvas;
        Graphics g = canvas.getGraphics();
        // Centres the 176x176 panel. Subtraction binds tighter than the shift, so a canvas 240
        // wide gives (240-176)>>1 = 32.
        originX = canvas.getWidth() - 176 >> 1;
        originY = canvas.getHeight() - 176 >> 1;
        g.setClip(originX, originY, 176, 176);

        String[] partnerOptions = null;

        boolean done = false;
        // The copper total restarts at zero for each creation session.
        scoreDelta = 0;

        // Ensures the default name for the chosen class is loaded on the first pass.
        redrawPending = false;

        nextStep = 0;

        String schoolName;
        // The opening help names a school for the category: categories 0 and 2 have their own
        // strings, and any other category uses the third.
        switch (category) {
            case 0: schoolName = Config.loadString(195); break;
            case 2: schoolName = Config.loadString(155); break;
            default: schoolName = Config.loadString(156);
        }
        HelpPanel.show(canvas, new StringRows(Config.loadString(196),
            new String[][] {{"", schoolName}}), -1, -1);

        Config.showMessageScreen(0, false, null);

        // Each pass rebuilds the class list and then tests the steps in the order 0, 2, 1, 4. A
        // single pass can therefore run several steps when one sets nextStep to a later one.
        while (!done) {
            // The class list depends on the category and on units already in SaveManager slots.
            // For category 1, a slot-0 unit with sizeCode 4 drops the third class. For category 2,
            // a slot-1 unit with sizeCode 64 drops the first class; otherwise a slot-0 unit with
            // sizeCode 4 drops the third. Other categories leave partnerOptions null.
            if (category == 0) {
                partnerOptions = new String[] {
                    Config.loadString(159), Config.loadString(158),
                    Config.loadString(160),
                    "Help",
                    Config.loadString(185)
                };
            } else if (category == 1) {
                if (SaveManager.getUnit(0).sizeCode == 4)
                    partnerOptions = new String[] {
                        Config.loadString(164), Config.loadString(165),
                        "Help",
                        Config.loadString(185)
                    };
                else partnerOptions = new String[] {
                    Config.loadString(164), Config.loadString(165),
                    Config.loadString(166),
                    "Help",
                    Config.loadString(185)
                };
            } else if (category == 2) {
                if (SaveManager.getUnit(1).sizeCode == 64) partnerOptions = new String[] {
                    Config.loadString(161), Config.loadString(163),
                    "Help",
                    Config.loadString(185)
                };
                else {
                    if (SaveManager.getUnit(0).sizeCode == 4) partnerOptions = new String[] {
                        Config.loadString(162), Config.loadString(161),
                        "Help",
                        Config.loadString(185)
                    };
                    else partnerOptions = new String[] {
                        Config.loadString(162), Config.loadString(161),
                        Config.loadString(163),
                        "Help",
                        Config.loadString(185)
                    };
                }
            }

            // The panel is repainted at the top of every pass, so each step's menu starts on a
            // clean panel.
            drawPanel(g);
            ((Canvas) canvas).repaint();

            if (nextStep == 0) {
                int lineY = originY + 3;
                TextRenderer.drawText(Config.getTargetTypeName(category), true, false, (byte) 0, g, originX + 5, lineY);
                lineY += TextRenderer.lineHeight(true, false) + 7;

                String[] options;
                // The cancel entry is offered only when isLandlordScreen is true. Choosing it is
                // the only exit from showMenu that returns false, and it resets the clip to the
                // full canvas first.
                if (isLandlordScreen) options = new String[] { Config.loadString(189), Config.loadString(190), Config.loadString(185) };
                else options = new String[] { Config.loadString(189), Config.loadString(190) };

                TextRenderer.drawText(Config.loadString(188), true, false, (byte) 0, g, originX + 5, lineY);
                lineY += TextRenderer.lineHeight(true, false);

                ((Canvas) canvas).repaint();
                String m = OptionMenu.show((byte) 1, originX + 10, lineY, canvas, "", options);
                if (m.equals(Config.loadString(185))) {
                    g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                    return false;
                } else if (m.equals(Config.loadString(189))) {
                    variant = 0;
                    nextStep = 2;
                } else { variant = 1; nextStep = 2; }
            }

            if (nextStep == 2) {
                int lineY = originY + 3;
                drawPanel(g);
                ((Canvas) canvas).repaint();
                TextRenderer.drawText(Config.getTargetTypeName(category), true, false, (byte) 0, g, originX + 5, lineY);
                lineY += TextRenderer.lineHeight(true, false) + 7;
                TextRenderer.drawText(Config.loadString(191), true, false, (byte) 0, g, originX + 5, lineY);
                lineY += TextRenderer.lineHeight(true, false);

                ((Canvas) canvas).repaint();
                // Class step: cancel returns to the variant menu, and Help shows per-category
                // descriptions and repeats this step on the next pass. Any other label is mapped
                // to itemFlag.
                String m = OptionMenu.show((byte) 1, originX + 10, lineY, canvas, "", partnerOptions);
                if (m.equals(Config.loadString(185))) nextStep = 0;
                else if (m == "Help") {
                    // The message screen is shown before and after the help panel, as around the
                    // opening help.
                    Config.showMessageScreen(0, false, null);
                    if (category == 0)
                        HelpPanel.show(canvas, new StringRows(Config.loadString(167), new String[][]{
                            {Config.loadString(159), Config.loadString(207)},
                            {Config.loadString(160), Config.loadString(209)},
                            {Config.loadString(158), Config.loadString(208)}
                        }), -1, originY);
                    else if (category == 2) {
                        HelpPanel.show(canvas, new StringRows(Config.loadString(168), new String[][]{
                            {Config.loadString(162), Config.loadString(210)},
                            {Config.loadString(163), Config.loadString(212)},
                            {Config.loadString(161), Config.loadString(211)}
                        }), -1, originY);
                    }
                    else if (category == 1)
                        HelpPanel.show(canvas, new StringRows(Config.loadString(169), new String[][]{
                            {Config.loadString(164), Config.loadString(213)},
                            {Config.loadString(165), Config.loadString(214)},
                            {Config.loadString(166), Config.loadString(215)}
                        }), -1, originY);
                    Config.showMessageScreen(0, false, null);
                } else {
                    // Labels are mapped to flags by string equality, each class label to a
                    // distinct power of two. An unmatched label gives -1, which later makes the
                    // statInit switch throw.
                    itemFlag = m.equals(Config.loadString(161)) ? (short)8
                               : m.equals(Config.loadString(159)) ? (short)2
                               : m.equals(Config.loadString(165)) ? (short)256
                               : m.equals(Config.loadString(160)) ? (short)4
                               : m.equals(Config.loadString(158)) ? (short)512
                               : m.equals(Config.loadString(166)) ? (short)64
                               : m.equals(Config.loadString(164)) ? (short)128
                               : m.equals(Config.loadString(163)) ? (short)32
                               : m.equals(Config.loadString(162)) ? (short)16
                               : (short)-1;
                    nextStep = 1;
                    mode = 1; // first key press starts a new character
                }
            }

            // Default name for the chosen class until the player edits it.
            if (!redrawPending) {
                // Runs on every pass until a key is handled, so going back to the class menu
                // before typing swaps in the new class's default name. Once redrawPending is set,
                // the typed name is kept even if the class changes. A flag with no case leaves the
                // buffer empty.
                text.setLength(0);
                switch (itemFlag) {
                    case 2:
                        if (variant == 0) text.append(Config.loadString(296));
                        else text.append(Config.loadString(297));
                        break;
                    case 4:
                        if (variant == 0) text.append(Config.loadString(300));
                        else text.append(Config.loadString(301));
                        break;
                    // For class 8 the variant mapping is reversed: variant 1 takes the first of
                    // its two strings.
                    case 8:
                        if (variant == 1) text.append(Config.loadString(294));
                        else text.append(Config.loadString(295));
                        break;
                    case 16:
                        if (variant == 0) text.append(Config.loadString(310));
                        else text.append(Config.loadString(311));
                        break;
                    case 32:
                        if (variant == 0) text.append(Config.loadString(308));
                        else text.append(Config.loadString(309));
                        break;
                    case 64:
                        if (variant == 0) text.append(Config.loadString(304));
                        else text.append(Config.loadString(305));
                        break;
                    case 128:
                        if (variant == 0) text.append(Config.loadString(306));
                        else text.append(Config.loadString(307));
                        break;
                    case 256:
                        if (variant == 0) text.append(Config.loadString(298));
                        else text.append(Config.loadString(299));
                        break;
                    case 512:
                        if (variant == 0) text.append(Config.loadString(302));
                        else text.append(Config.loadString(303));
                        break;
                }
            }

            if (nextStep == 1) {
                // Name entry runs inside a KeyRepeater loop. handleKey is the method here that
                // edits text and moves nextStep to 4 or 2 from its confirm menu.
                redraw();
                new KeyRepeater(400, 150, 1500).runLoop((byte) 5);
                // The buffer is copied on return. The whole canvas is then blanked to black and
                // the clip put back on the panel.
                resultText = text.toString();
                g.setColor(0);
                g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                g.setClip(originX, originY, 176, 176);
            }

            // Build step: each class flag selects fixed tables for stats, hp and mp and the other
            // arrays passed to UnitData. Classes 2, 128, 256 and 512 have no glyphSlotB row and
            // get null. Classes other than 4, 8, 16, 32 and 64 get a null item list.
            if (nextStep == 4) {
                // --- Build the unit for the chosen class ---
                byte[] stats = null;
                int hp = 0;
                int mp = 0;
                switch (itemFlag) {
                    // Classes 2, 128, 256 and 512 set no MP here, so mp stays 0 for them.
                    case 2:   stats = new byte[] {9, 14, 11, 8, 10, 14}; hp = 35; break;
                    case 4:   stats = new byte[] {12, 14, 10, 10, 8, 12}; hp = 30; mp = 15; break;
                    case 8:   stats = new byte[] {16, 10, 10, 12, 9, 9}; hp = 30; mp = 20; break;
                    case 16:  stats = new byte[] {13, 9, 8, 16, 12, 8}; hp = 25; mp = 30; break;
                    case 32:  stats = new byte[] {10, 7, 11, 15, 15, 8}; hp = 20; mp = 30; break;
                    case 64:  stats = new byte[] {9, 7, 14, 12, 14, 10}; hp = 20; mp = 20; break;
                    case 128: stats = new byte[] {10, 10, 16, 10, 12, 8}; hp = 25; break;
                    case 256: stats = new byte[] {9, 13, 14, 9, 10, 13}; hp = 35; break;
                    case 512: stats = new byte[] {8, 11, 13, 8, 16, 10}; hp = 30; break;
                }

                byte[] baseSnapshot = null;
                switch (itemFlag) {
                    case 2:   baseSnapshot = new byte[] {5, 5, 3, 5, 4, 1, 4};     break;
                    case 4:   baseSnapshot = new byte[] {4, 3, 1, 1, -1, -1, 4};   break;
                    case 8:   baseSnapshot = new byte[] {-1, 4, 1, 2, 0, 1, -1};   break;
                    case 16:  baseSnapshot = new byte[] {0, 2, 2, 3, 0, 0, -1};    break;
                    case 32:  baseSnapshot = new byte[] {0, 1, 3, 2, 0, 1, -1};    break;
                    case 64:  baseSnapshot = new byte[] {1, 1, 4, -1, 3, 5, -1};   break;
                    case 128: baseSnapshot = new byte[] {1, 2, 3, -1, 0, 4, -1};   break;
                    case 256: baseSnapshot = new byte[] {4, 5, 4, 4, 1, 4, 2};     break;
                    case 512: baseSnapshot = new byte[] {3, 3, 3, 4, 5, 2, 1};     break;
                }

                byte[] glyphSlotA = null;
                switch (itemFlag) {
                    case 2:   glyphSlotA = new byte[] {3, 0, 1, 3};    break;
                    case 4:   glyphSlotA = new byte[] {4, -1, 0, 0};   break;
                    case 8:   glyphSlotA = new byte[] {6, -1, 0, 6};   break;
                    case 16:  glyphSlotA = new byte[] {3, 0, 0, 4};    break;
                    case 32:  glyphSlotA = new byte[] {-1, 1, 3, 4};   break;
                    case 64:  glyphSlotA = new byte[] {-1, 3, 6, 2};   break;
                    case 128: glyphSlotA = new byte[] {1, 6, 4, 6};    break;
                    case 256: glyphSlotA = new byte[] {1, 0, 1, 3};    break;
                    case 512: glyphSlotA = new byte[] {4, 0, 6, 0};    break;
                }

                byte[] glyphSlotB = null;
                switch (itemFlag) {
                    case 4:   glyphSlotB = new byte[] {2, 2, 0, -1, -1, -1, -1, -1, -1, -1}; break;
                    case 8:   glyphSlotB = new byte[] {4, 4, 4, -1, -1, -1, -1, -1, -1, -1}; break;
                    case 16:  glyphSlotB = new byte[] {-1, -1, -1, 4, 4, 4, 4, 4, 4, -1}; break;
                    case 32:  glyphSlotB = new byte[] {-1, -1, -1, 2, 4, 0, 4, 4, 2, 4}; break;
                    case 64:  glyphSlotB = new byte[] {-1, -1, -1, 2, 0, 0, 0, 0, 0, 2}; break;
                }

                byte[] glyphPower = null;
                switch (itemFlag) {
                    case 2:   glyphPower = new byte[] {-1, -1, -1, -1, -1, -1, 6, -1};  break;
                    case 4:   glyphPower = new byte[] {-1, -1, 3, -1, -1, -1, 3, -1};   break;
                    case 8:   glyphPower = new byte[] {-1, -1, 6, -1, -1, -1, -1, -1};  break;
                    case 16:  glyphPower = new byte[] {1, -1, -1, -1, 4, -1, -1, -1};   break;
                    case 32:  glyphPower = new byte[] {-1, -1, -1, -1, 4, -1, -1, 1};   break;
                    case 64:  glyphPower = new byte[] {-1, -1, -1, -1, -1, -1, -1, 4};  break;
                    case 128: glyphPower = new byte[] {-1, -1, -1, 5, -1, 6, -1, -1};   break;
                    case 256: glyphPower = new byte[] {-1, -1, -1, 1, -1, 2, 4, -1};    break;
                    case 512: glyphPower = new byte[] {5, 5, -1, -1, -1, -1, -1, -1};   break;
                }

                // The modifier of the second stat fills the seventh entry of every statInit row
                // below.
                byte modifier = UnitData.modifier(stats[1]);
                int[] statInit = null;
                switch (itemFlag) {
                    case 2:   statInit = new int[] {1, 1, 0, 1, 2, 2, modifier, 2}; break;
                    case 4:   statInit = new int[] {3, 6, 0, 3, 3, 6, modifier, 3}; break;
                    case 8:   statInit = new int[] {2, 4, 0, 2, 2, 4, modifier, 2}; break;
                    case 16:  statInit = new int[] {2, 2, 0, 2, 2, 0, modifier, 2}; break;
                    case 32:  statInit = new int[] {2, 2, 0, 2, 2, 0, modifier, 2}; break;
                    case 64:  statInit = new int[] {2, 2, 0, 2, 2, 0, modifier, 2}; break;
                    case 128: statInit = new int[] {1, 1, 0, 1, 2, 2, modifier, 2}; break;
                    case 256: statInit = new int[] {1, 1, 0, 1, 2, 2, modifier, 2}; break;
                    case 512: statInit = new int[] {1, 1, 0, 1, 2, 4, modifier, 2}; break;
                    // An unknown itemFlag, such as -1 from an unmatched label, stops here with a
                    // RuntimeException naming the flag.
                    default: throw new RuntimeException("Error: " + itemFlag);
                }

                // Starting items are boxed Byte values, added in order.
                ObjectList items = new ObjectList();
                switch (itemFlag) {
                    case 4:
                        items.add(new Byte((byte) 7));
                        items.add(new Byte((byte) 9));
                        break;
                    case 8:
                        items.add(new Byte((byte) 7));
                        items.add(new Byte((byte) 38));
                        items.add(new Byte((byte) 9));
                        items.add(new Byte((byte) 35));
                        break;
                    case 16:
                        items.add(new Byte((byte) 2));
                        items.add(new Byte((byte) 0));
                        items.add(new Byte((byte) 34));
                        items.add(new Byte((byte) 6));
                        items.add(new Byte((byte) 12));
                        break;
                    case 32:
                        items.add(new Byte((byte) 21));
                        items.add(new Byte((byte) 1));
                        items.add(new Byte((byte) 34));
                        items.add(new Byte((byte) 11));
                        items.add(new Byte((byte) 22));
                        break;
                    case 64:
                        items.add(new Byte((byte) 21));
                        items.add(new Byte((byte) 4));
                        break;
                    default:
                        items = null;
                        break;
                }

                // Built from resultText, the name as it stood when the key loop ended, not from
                // the live buffer.
                unit = new UnitData(resultText,
                    itemFlag, variant, (short) hp, (short) mp, stats, baseSnapshot, glyphSlotA, glyphSlotB, glyphPower, statInit, items);

                // The summary panel starts from a per-class title row; the bonus rows gathered
                // next are appended to it.
                StringRows help;
                switch (itemFlag) {
                    case 2:   help = new StringRows(Config.loadString(102), new String[][]{{Config.loadString(41), Config.loadString(84)}}); break;
                    case 4:   help = new StringRows(Config.loadString(102), new String[][]{{Config.loadString(122), Config.loadString(54)}}); break;
                    case 8:   help = new StringRows(Config.loadString(102), new String[][]{{Config.loadString(122), Config.loadString(54)}, {Config.loadString(121), Config.loadString(28)}}); break;
                    case 16:  help = new StringRows(Config.loadString(102), new String[][]{{Config.loadString(100), Config.loadString(52)}}); break;
                    case 32:  help = new StringRows(Config.loadString(102), new String[][]{{"", ""}}); break;
                    case 64:  help = new StringRows(Config.loadString(102), new String[][]{{Config.loadString(120), Config.loadString(268)}}); break;
                    case 128: help = new StringRows(Config.loadString(102), new String[][]{{Config.loadString(123), Config.loadString(157)}, {Config.loadString(121), Config.loadString(28)}}); break;
                    case 256: help = new StringRows(Config.loadString(102), new String[][]{{Config.loadString(41), Config.loadString(84)}}); break;
                    case 512: help = new StringRows(Config.loadString(102), new String[][]{{Config.loadString(120), Config.loadString(268)}}); break;
                    default: help = null;
                }
                ObjectList bonuses = new ObjectList();
                // Bonus rows switch on unit.sizeCode, whose cases use the same values as itemFlag.
                // Each helper both changes the unit and returns a header/body pair. The copper and
                // MP helpers act on scoreDelta and maxMp right here, before the summary is shown.
                switch (unit.sizeCode) {
                    case 2:
                        bonuses.add(buildStrengthLines(unit));
                        break;
                    case 4:
                        bonuses.add(buildStrengthLines(unit));
                        bonuses.add(buildStatLines(unit));
                        break;
                    case 8:
                        bonuses.add(buildStatLines(unit));
                        break;
                    case 16:
                        bonuses.add(buildItemLines(unit));
                        bonuses.add(buildBonusLines(unit));
                        break;
                    case 32:
                        bonuses.add(buildGoldLines(unit));
                        bonuses.add(buildBonusLines(unit));
                        bonuses.add(buildLevelLines(unit));
                        break;
                    case 64:
                        bonuses.add(buildGoldLines(unit));
                        bonuses.add(buildLevelLines(unit));
                        break;
                    case 128:
                        bonuses.add(buildNoneLines());
                        bonuses.add(buildDamageLines(unit));
                        break;
                    case 256:
                        bonuses.add(buildStrengthLines(unit));
                        bonuses.add(buildNoneLines());
                        bonuses.add(buildDamageLines(unit));
                        break;
                    case 512:
                        {
                            // Inline copper grant: four times the stat plus a roll. For example,
                            // stat 5 gives 20 plus rollDice(1, 7). The amount goes into scoreDelta
                            // and into the row text.
                            int lvl = unit.getStat((byte) 54, true);
                            int gain = (lvl << 2) + Config.rollDice(1, lvl + 2);
                            scoreDelta += gain;
                            StringBuffer sb = new StringBuffer().append(Config.loadString(48))
                                .append(Config.LINE_BREAK).append(Config.loadString(150))
                                .append(gain).append(" ").append("Copper");
                            StringBuffer header = new StringBuffer().append(Config.loadString(145))
                                .append(" (").append(lvl).append(")");
                            bonuses.add(new String[]{ header.toString(), sb.toString() });
                        }
                        bonuses.add(buildItemLines(unit));
                        break;
                }
                // Rows are appended in the order the cases added them.
                for (int bi = 0; bi < bonuses.size; bi++) help.addRow((String[]) bonuses.get(bi));
                Config.showMessageScreen(0, false, null);
                HelpPanel.show(canvas, help, -1, -1);
                Config.showMessageScreen(0, false, null);

                drawPanel(g);
                int lineY = originY + 3;
                // Each class gets a fixed set of tertiaryTable entries assigned as slots. Classes
                // 2, 128 and 256 also get entry 26 in their inventory.
                switch (unit.sizeCode) {
                    case 2:
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(0));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(1));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(19));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(12));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(15));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(18));
                        unit.addToInventory((Species)DataLoader.tertiaryTable.get(26));
                        break;
                    case 4:
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(0));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(13));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(14));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(15));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(18));
                        break;
                    case 8:
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(4));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(11));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(16));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(17));
                        break;
                    case 16:
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(6));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(10));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(17));
                        break;
                    case 32:
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(5));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(10));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(17));
                        break;
                    case 64:
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(3));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(9));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(11));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(16));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(17));
                        break;
                    case 128:
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(3));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(8));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(11));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(16));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(17));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(25));
                        unit.addToInventory((Species)DataLoader.tertiaryTable.get(26));
                        break;
                    case 256:
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(1));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(12));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(15));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(17));
                        unit.addToInventory((Species)DataLoader.tertiaryTable.get(26));
                        break;
                    case 512:
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(7));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(3));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(12));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(15));
                        unit.assignSlot((Species)DataLoader.tertiaryTable.get(18));
                        break;
                    default:
                        break;
                }

                // New characters start with full HP and MP.
                if (unit.hp < unit.maxHp) unit.setHp(unit.maxHp);
                // Runs after all bonuses and slot assignments, so the unit starts at whatever
                // maxima they produced.
                if (unit.mp < unit.maxMp) unit.setMp(unit.maxMp);

                // Confirmation menu: accept, go back to name entry, inspect, or the last option,
                // which returns to the variant menu.
                String[] partyOptions = new String[] { Config.loadString(184), Config.loadString(185), "Look...", Config.loadString(186) };

                boolean chosen = false;
                while (!chosen) {
                    TextRenderer.drawText(resultText, true, false, (byte) 0, g, originX + 5, lineY);
                    // lineY is not reset inside this loop, so each pass, for example after
                    // Look..., draws the name one line lower.
                    lineY += TextRenderer.lineHeight(false, false) + 7;
                    ((Canvas) canvas).repaint();

                    String m = OptionMenu.show((byte) 1, -1, lineY, canvas, "", partyOptions);
                    // Accept stores the unit in the category's slot, clears the name buffer and
                    // ends the outer loop. scoreDelta is kept for the gold update.
                    if (m.equals(Config.loadString(184))) {
                        chosen = true;
                        done = true;
                        nextStep = 0;
                        text.setLength(0);
                        SaveManager.setUnit(unit, category);
                    } else if (m.equals("Look...")) {
                        // Temporarily make the new unit's slot active so the viewer shows it.
                        SaveManager.setUnit(unit, category);
                        // The unit stays stored in the slot after viewing; only activeSlot is put
                        // back.
                        byte prevActive = SaveManager.activeSlot;
                        SaveManager.activeSlot = category;
                        InventoryScreen.openScreen(canvas, -1, -1, null, (byte) 1);
                        g.setClip(originX, originY, 176, 176);
                        Config.showMessageScreen(0, false, null);
                        drawPanel(g);
                        ((Canvas) canvas).repaint();
                        SaveManager.activeSlot = prevActive;
                    } else if (m.equals(Config.loadString(185))) {
                        // This goes back to name entry. Confirming again builds a new unit from
                        // the edited name, so this unit's copper is discarded.
                        nextStep = 1;
                        chosen = true;
                        scoreDelta = 0;
                    } else {
                        // The last option returns to the variant menu and drops this unit's
                        // copper.
                        nextStep = 0;
                        chosen = true;
                        scoreDelta = 0;
                    }
                }
            }
        }

        // Copper from the accepted unit is added once, after the loop.
        SaveManager.gold += scoreDelta;
        // A unit for another category joins at the party's position. In group mode 1 it takes slot
        // 0's sprite and map cell and is placed on the map; otherwise it copies the active unit's
        // direction, sprite and position without touching the map. Category 0 instead triggers a
        // save.
        if (category != 0) {
            if (Config.groupMode == 1) {
                unit.setPosition(SaveManager.getUnit(0).spriteRow, SaveManager.getUnit(0).spriteCol, SaveManager.getUnit(0).posX, SaveManager.getUnit(0).posY);
                MapRenderer.currentMap.setEntityAt(unit.posX, unit.posY, unit);
                MapRenderer.redrawCell((int) unit.posX, (int) unit.posY);
            } else {
                unit.spriteDir = SaveManager.getActiveUnit().spriteDir;
                unit.spriteRow = SaveManager.getActiveUnit().spriteRow;
                unit.spriteCol = SaveManager.getActiveUnit().spriteCol;
                unit.posX = SaveManager.getActiveUnit().posX;
                unit.posY = SaveManager.getActiveUnit().posY;
            }
        } else SaveManager.saveGame("PartyStorage", "CyroVio", "GaA-ChimaeraStones");
        // The clip is restored to the full canvas for the caller.
        canvas.getGraphics().setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        background = null;
        return true;
    }

    /** Adds six effects scaled by stat 51 and returns its description rows. */
    private static final String[] buildStatLines(UnitData unit) {
        // Effect 28 gets the full stat value and the other five get half, rounded down by the
        // shift. For example, stat 7 gives 7 for effect 28 and 3 for each of the others.
        int lvl = unit.getStat((byte) 51, true);
        unit.addEffect(Glyph.create((byte) 28, -1, lvl));
        unit.addEffect(Glyph.create((byte) 24, -1, lvl >> 1));
        unit.addEffect(Glyph.create((byte) 26, -1, lvl >> 1));
        unit.addEffect(Glyph.create((byte) 25, -1, lvl >> 1));
        unit.addEffect(Glyph.create((byte) 23, -1, lvl >> 1));
        unit.addEffect(Glyph.create((byte) 30, -1, lvl >> 1));
        StringBuffer sb = new StringBuffer().append(Config.loadString(29)).append(Config.LINE_BREAK)
            .append(Glyph.loadText((byte) 28)).append(Config.LINE_BREAK)
            .append(Glyph.loadText((byte) 24)).append(Config.LINE_BREAK)
            .append(Glyph.loadText((byte) 26)).append(Config.LINE_BREAK)
            .append(Glyph.loadText((byte) 25)).append(Config.LINE_BREAK)
            .append(Glyph.loadText((byte) 30));
        StringBuffer header = new StringBuffer().append(Config.loadString(142)).append(" (").append(lvl).append(")");
        return new String[] { header.toString(), sb.toString() };
    }

    /** Gives the unit random items depending on stat 55 and lists them. */
    private static final String[] buildItemLines(UnitData unit) {
        // Item count by stat: up to 3 gives one type-1 item, 4 to 6 three type-1 items, and 7 to 9
        // two type-1 items and one type-2. Above 9 nothing is added and the body shows only its
        // first line.
        int lvl = unit.getStat((byte) 55, true);
        ObjectList items = new ObjectList();
        if (lvl <= 3) addRandomItems(1, 1, items);
        else if (lvl <= 6) addRandomItems(3, 1, items);
        else if (lvl <= 9) { addRandomItems(2, 1, items); addRandomItems(1, 2, items); }
        StringBuffer sb = new StringBuffer(); sb.append(Config.loadString(46)).append(Config.LINE_BREAK);
        // Each item is added to the unit's inventory as it is listed, with line breaks between the
        // names.
        for (int i = 0; i < items.size; i++) { unit.addToInventory((Species) items.get(i)); if (i != 0) sb.append(Config.LINE_BREAK); sb.append(((Species) items.get(i)).getName()); }
        StringBuffer header = new StringBuffer().append(Config.loadString(146)).append(" (").append(lvl).append(")"); return new String[] { header.toString(), sb.toString() };
    }

    /**
     * Fixed text row that does not change the unit.
     */
    private static final String[] buildNoneLines() {
        StringBuffer loreText = new StringBuffer();
        loreText.append(Config.loadString(51)).append(Config.LINE_BREAK);
        loreText.append(Config.loadString(149));
        return new String[] {
            Config.loadString(143),
            loreText.toString()
        };
    }

    private static final String[] buildLevelLines(UnitData unit) {
        // Shows stat 39 between two strings without changing the unit; the header carries no
        // level.
        int lvl = unit.getStat((byte) 39, true);
        String loreText = new StringBuffer()
            .append(Config.loadString(50)).append(Config.LINE_BREAK)
            .append(Config.loadString(151)).append(lvl).append(Config.loadString(152))
            .toString();
        StringBuffer sb = new StringBuffer(); sb.append(Config.loadString(140));
        return new String[] {
            sb.toString(), loreText
        };
    }

    /** Adds `count` random items of `type` to `target`: type 1 picks entry 20 or 21, type 2 entry 22 or 23. */
    private static final void addRandomItems(int count,
            int type, ObjectList target) {
        // Type 1 sends a roll of 1 to entry 20 and any other roll to 21. Type 2 uses rollDice(1,
        // 3), where 1 gives entry 22 and any other result 23. Other types add nothing.
        for (int i = 0; i < count; i++) {
            byte roll;
            switch (type) {
                case 1:
                    roll = Config.rollDice(1, 2);
                    if (roll == 1) target.add(DataLoader.tertiaryTable.get(20));
                    else           target.add(DataLoader.tertiaryTable.get(21));
                    break;
                case 2:
                    roll = Config.rollDice(1, 3);
                    if (roll == 1) target.add(DataLoader.tertiaryTable.get(22));
                    else           target.add(DataLoader.tertiaryTable.get(23));
                    break;
            }
        }
    }

    /** Raises the unit's base MP by 1 or 2 depending on stat 57 and refills MP. */
    private static final String[] buildBonusLines(UnitData unit) {
        int lvl = unit.getStat((byte) 57, true);
        // A stat up to 3 adds 1 to maxMp and anything above adds 2, then current MP is set to the
        // new maximum. For example, maxMp 20 with stat 5 becomes 22.
        int mpLoss = (lvl <= 3 ? 1 : 2);
        unit.maxMp = (short) (unit.maxMp + mpLoss);
        unit.setMp(unit.maxMp);
        StringBuffer sb = new StringBuffer(); sb.append(Config.loadString(49)).append(Config.LINE_BREAK).append("+").append(mpLoss).append(" ").append(Config.loadString(92));
        StringBuffer header = new StringBuffer().append(Config.loadString(148)).append(" (").append(lvl).append(")"); return new String[] { header.toString(), sb.toString() };
    }

    /** Adds effect 16 with a packed value chosen by stat 56. */
    private static final String[] buildGoldLines(UnitData unit) {
        int lvl = unit.getStat((byte) 56, true);
        int csr;
        // The packed value is picked from three constants by stat band: up to 3, 4 to 6, and above
        // 6. The text shows two fields read back with Glyph.extractBits at offsets 0 and 7.
        if (lvl <= 3) csr = 3378;
        else if (lvl <= 6) csr = 3634;
        else csr = 4548;
        unit.addEffect(Glyph.create((byte) 16, -1, csr));
        StringBuffer sb = new StringBuffer(); sb.append(Config.loadString(97)).append(Config.LINE_BREAK).append(Config.loadString(153)).append(" ").append(Glyph.extractBits((short) csr, 0, 4)).append(", ").append(Config.loadString(154)).append(" ").append(Glyph.extractBits((short) csr, 7, 3));
        StringBuffer header = new StringBuffer().append(Config.loadString(147)).append(" (").append(lvl).append(")"); return new String[] { header.toString(), sb.toString() };
    }

    /** Adds effect 32 whose three packed values grow with stat 50. */
    private static final String[] buildStrengthLines(UnitData unit) {
        int DoD = 0, RtU = 0, moved = 0;
        int roll = unit.getStat((byte) 50, true);
        // Each threshold reached adds to one counter: 1, 7 and 13 to moved, 4 and 16 to DoD, and
        // 10 to RtU. Every counter stays below 8, so it fits its 3-bit field.
        if (roll >= 1) moved++;
        if (roll >= 4) DoD++;
        if (roll >= 7) moved += 1;
        if (roll >= 10) RtU++;
        if (roll >= 13) moved += 1;
        if (roll >= 16) DoD += 1;
        // Packs three 3-bit fields. For example, stat 10 gives DoD 1, RtU 1 and moved 2, so csr =
        // 1 | 8 | 128 = 137.
        int csr = DoD | (RtU << 3) | (moved << 6);
        unit.addEffect(Glyph.create((byte) 32, -1, csr));
        StringBuffer sb = new StringBuffer(); sb.append(Config.loadString(2)).append(Config.LINE_BREAK)
            .append(Config.loadString(113)).append(": ");
        // DoD gets a plus sign when it is positive; moved is shown negated.
        if (DoD > 0) sb.append("+");
        sb.append(DoD).append(Config.LINE_BREAK)
            .append(Config.loadString(105)).append(": ").append(RtU)
            .append(Config.LINE_BREAK)
            .append(Config.loadString(115)).append(": ").append(-moved);
        StringBuffer header = new StringBuffer().append(Config.loadString(141)).append(" (").append(roll).append(")"); return new String[] { header.toString(), sb.toString() };
    }

    /** Grants copper based on stat 53 plus a dice roll; the amount goes into scoreDelta. */
    private static final String[] buildDamageLines(UnitData unit) {
        int lvl = unit.getStat((byte) 53, true);
        // Twice the stat plus a roll. For example, stat 4 gives 8 plus rollDice(1, 6).
        int plunder = (lvl << 1) + Config.rollDice(1, lvl + 2);
        scoreDelta += plunder;
        StringBuffer sb = new StringBuffer(); sb.append(Config.loadString(96))
            .append(Config.LINE_BREAK)
            .append(Config.loadString(150))
            .append(plunder).append(" ").append("Copper");
        StringBuffer header = new StringBuffer().append(Config.loadString(144)).append(" (").append(lvl).append(")"); return new String[] { header.toString(), sb.toString() };
    }
}
