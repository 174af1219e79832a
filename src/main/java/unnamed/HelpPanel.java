/*
 * Shows a modal, scrollable text panel framed by skin images, and can also draw the same wrapped
 * text into a caller-given rectangle with no frame. show picks one of three frame layouts (titled,
 * tall untitled, short untitled) and wraps the StringRows into the shared lines and headerLines
 * lists through layoutText. It then draws the frame and the first page and blocks in a KeyRepeater
 * loop, while handleKey scrolls, confirms or leaves and redraws through drawLines. showScrollable
 * reuses layoutText and drawLines with zero margins and returns the clamped start line for the
 * caller to keep. All state is static, so each call overwrites the previous one's layout, and
 * reset drops the held references.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class HelpPanel {

    /**
     * The space between content and border.
     */
    private static short marginLeft, marginRight, marginTop, marginBottom;

    /**
     * The width and height of the text area.
     */
    private static short contentWidth,
            contentHeight;

    /**
     * Sheet that the border and top strip regions are cut from; it is swapped per layout and set
     * to null when show ends.
     */
    private static Image skinImage;

    /**
     * highlightIndex is the source x of the top strip, or -1 when no top strip is drawn (the
     * titled layout); W and H give the source region before highlightTransform rotates it, so a 16
     * by 130 region lands as a bar 130 wide and 16 tall.
     */
    private static int highlightIndex,
            highlightY,
            highlightW,
            highlightH,
            highlightTransform;

    /**
     * With a 90 or 270 degree transform, bottomWidth becomes the drawn height of the strip and
     * bottomHeight its drawn width.
     */
    private static int bottomSrcX, bottomSrcY, bottomWidth, bottomHeight;
    private static int bottomTransform;

    private static int titleSrcX, titleSrcY;
    /**
     * panelWidthInit is the titled panel width, taken from the length of the rotated bottom strip;
     * bottomSize is the strip's drawn height and becomes marginBottom.
     */
    private static int panelWidthInit, bottomSize;

    private static int leftBorderHeight;

    private static int leftBorderWidth;
    private static int leftSrcWidth,
            leftSrcHeight,
            leftSrcY;

    /**
     * In both untitled layouts the right border is the left border region turned by 180 degrees.
     */
    private static int rightSrcX, rightSrcY, rightSrcWidth, rightSrcHeight;
    private static int rightTransform;
    private static int rightBorderWidth;

    /**
     * Drawn height of the top strip, used as marginTop in the untitled layouts.
     */
    private static int topRowHeight;

    /**
     * Drawn width of the top strip, which is also the box width of both untitled layouts.
     */
    private static int highlightBoxWidth;
    private static int boxWidth,
            boxHeight;
    private static int backgroundColor;

    /**
     * The upper-left corner of the panel.
     */
    private static int originX, originY;

    /**
     * Index of the first line shown; handleKey keeps it between 0 and lines.size - visibleLines.
     */
    private static short scrollOffset;

    private static GameCanvas screen;
    /**
     * Wrapped rows as Strings, which may still hold <b>, <tab> or <Image: markers for drawLines to
     * interpret.
     */
    private static ObjectList lines;

    // Contains lines that should be displayed bold.
    private static ObjectList headerLines;

    private static boolean scrollable;

    private static int visibleLines;

    /**
     * Compared by reference in showScrollable to decide whether the text must be laid out again.
     */
    private static StringRows text;

    /**
     * Blocks until the key loop returns. posX and posY are honoured only by the short untitled
     * layout and only when they are not -1; the titled and tall layouts always centre the box.
     */
    public final static void show(final GameCanvas parent, StringRows text, int posX, int posY) throws Exception {

        screen = parent;

        originX = posX;
        originY = posY;

        scrollOffset = 0;

        HelpPanel.text = text;

        // The clip is saved here because the frame drawing below widens it to the whole screen; it
        // is put back after the loop.
        final Graphics parentGraphics = screen.getGraphics();
        final int clipX = parentGraphics.getClipX();
        final int clipY = parentGraphics.getClipY();
        final int clipW = parentGraphics.getClipWidth();
        final int clipH = parentGraphics.getClipHeight();

        // Titled layout: the bottom strip is 8 by 176 rotated 90 degrees, so it draws 176 wide and
        // 8 tall, and the box is 176 wide and 8 + 167 = 175 tall.
        if (text.name.length() > 0) {
            skinImage = MapRenderer.getTileImage(Config.TITLED_PANEL_IMAGE);

            highlightIndex = -1;

            //bottomborder
            bottomSrcX = 26;
            bottomSrcY = 0;

            bottomWidth = 8;
            bottomHeight = 176;
            bottomTransform = Sprite.TRANS_ROT90;
            bottomSize = bottomWidth;

            panelWidthInit = bottomHeight;
            //titlebar
            titleSrcX = 0;
            titleSrcY = 0;

            //leftborder
            leftSrcWidth = 12;
            leftSrcHeight = 167;
            leftSrcY = 0;

            leftBorderHeight = leftSrcHeight;
            leftBorderWidth = leftSrcWidth;
            //rightborder
            rightSrcX = 13;
            rightSrcY = 0;

            rightSrcWidth = 13;
            rightSrcHeight = 167;
            rightTransform = Sprite.TRANS_NONE;

            rightBorderWidth = rightSrcWidth;

            boxWidth = panelWidthInit;
            boxHeight = bottomSize + leftBorderHeight;

            // Halving the free space centres the box, e.g. a 240 wide screen gives (240 - 176) >>
            // 1 = 32.
            originX = (screen.getWidth() - panelWidthInit) >> 1;

            originY = (screen.getHeight() - boxHeight) >> 1;

            marginLeft = (short) leftBorderWidth;
            marginRight = (short) rightBorderWidth;
            marginTop = 4;
            marginBottom = (short) bottomSize;

            // 176 - 12 - 13 - 4 = 147 and 175 - 4 - 8 = 163.
            contentWidth = (short) (boxWidth - marginLeft - marginRight - 4); // space for scrollbar
            contentHeight = (short) (boxHeight - marginTop - marginBottom);

            backgroundColor = 0xf3e2c5;
            visibleLines = 12;

        } else { // no header!

            // Untitled: the final frame depends on how many lines the text wraps to, so only the
            // top strip and a wrapping width are fixed before layoutText.
            skinImage = MapRenderer.getTileImage(Config.TALL_PANEL_IMAGE);

            highlightIndex = 23;
            highlightY = 0;
            highlightW = 16;
            highlightH = 130;
            highlightTransform = Sprite.TRANS_ROT90;

            highlightBoxWidth = highlightH;
            topRowHeight = highlightW;

            // 130 * 0.9 - 4 = 113 pixels, the width the untitled text is wrapped to.
            contentWidth = (short) ((double) highlightBoxWidth * 0.9 - 4.0); // space for scrollbar
        }

        // Must run between the two halves: it reads contentWidth and text, and the untitled branch
        // below needs lines.size.
        layoutText();

        if (text.name.length() == 0) {

            //titlebar   
            titleSrcX = 0;
            titleSrcY = 0;

            //leftborder
            leftSrcWidth = 7;
            leftSrcHeight = 128;
            leftSrcY = 0;

            leftBorderHeight = leftSrcHeight;
            leftBorderWidth = leftSrcWidth;

            backgroundColor = 0xdac7a4;

            // More than 4 wrapped lines select the tall frame; up to 4 select the short one.
            if (lines.size > 4) {
                //bottomborder
                skinImage = MapRenderer.getTileImage(Config.TALL_PANEL_IMAGE);

                bottomSrcX = 7;
                bottomSrcY = 0;

                bottomWidth = 16;
                bottomHeight = 130;
                bottomTransform = Sprite.TRANS_ROT90;
                bottomSize = bottomWidth;

                //rightborder
                rightSrcX = 0;
                rightSrcY = 0;

                rightSrcWidth = leftBorderWidth;
                rightSrcHeight = leftBorderHeight;
                rightTransform = Sprite.TRANS_ROT180;
                rightBorderWidth = rightSrcWidth;

                boxWidth = highlightBoxWidth;
                // 16 + 16 + 128 = 160 tall, leaving a content height of 128 for 9 lines.
                boxHeight = topRowHeight + bottomSize + leftBorderHeight;

                originX = (screen.getWidth() - boxWidth) >> 1;
                originY = (screen.getHeight() - boxHeight) >> 1;

                marginLeft = (short) leftBorderWidth;
                marginRight = (short) rightBorderWidth;
                marginTop = (short) topRowHeight;
                marginBottom = (short) bottomSize;

                contentHeight = (short) (boxHeight - marginTop - marginBottom);

                visibleLines = 9;
            } else {
                // Short frame: 4 + 4 + 72 = 80 tall with a content height of 72 for 4 lines.
                skinImage = MapRenderer.getTileImage(Config.SHORT_PANEL_IMAGE);

                //titlebar
                highlightIndex = 5;
                highlightY = 0;
                highlightW = 4;
                highlightH = 130;
                highlightTransform = Sprite.TRANS_ROT90;

                highlightBoxWidth = highlightH;
                topRowHeight = highlightW;

                //bottomborder
                bottomSrcX = 5;
                bottomSrcY = 0;

                bottomWidth = 4;
                bottomHeight = 130;
                bottomTransform = Sprite.TRANS_ROT270;
                bottomSize = bottomWidth;

                titleSrcX = 0;
                titleSrcY = 0;

                //leftborder
                leftSrcWidth = 5;
                leftSrcHeight = 72;
                leftSrcY = 0;

                leftBorderHeight = leftSrcHeight;
                leftBorderWidth = leftSrcWidth;

                //rightborder
                rightSrcX = 0;
                rightSrcY = 0;

                rightSrcWidth = leftSrcWidth;
                rightSrcHeight = leftSrcHeight;
                rightTransform = Sprite.TRANS_ROT180;
                rightBorderWidth = rightSrcWidth;

                boxWidth = highlightBoxWidth;
                boxHeight = topRowHeight + bottomSize + leftBorderHeight;

                // recalculate panel x and y
                if (originX == -1) {
                    originX = (screen.getWidth() - boxWidth) >> 1;
                }
                if (originY == -1) {
                    originY = (screen.getHeight() - boxHeight) >> 1;
                }

                marginLeft = (short) leftBorderWidth;
                marginRight = (short) rightBorderWidth;
                marginTop = (short) topRowHeight;
                marginBottom = (short) bottomSize;

                contentHeight = (short) (boxHeight - marginTop - marginBottom);
                // 130 - 5 - 5 - 4 = 116; the lines were already wrapped at 113, so this value only
                // affects the cleared area and the scrollbar position.
                contentWidth = (short) (boxWidth - marginLeft - marginRight - 4); // space for scrollbar

                visibleLines = 4;
            }
        }

        // Also decides whether handleKey scrolls and whether drawLines draws a scrollbar.
        scrollable = lines.size > visibleLines;
        final Graphics frameGraphics = screen.getGraphics();
        frameGraphics.setClip(0, 0, screen.getWidth(), screen.getHeight());

        // The first button is painted only when there is more than one page of lines.
        if (scrollable) {
            MapRenderer.paintButton((byte) 10, (byte) 0);
        }
        MapRenderer.paintButton((byte) 9, (byte) 1);

        // After the top strip is drawn, marginTop becomes its height so the side borders and the
        // text start below it.
        if (highlightIndex != -1) {
            //titlebar
            frameGraphics.drawRegion(skinImage, highlightIndex, 0, highlightW, highlightH, highlightTransform, originX, originY, Graphics.LEFT | Graphics.TOP);
            marginTop = (byte) topRowHeight;
        }

        //leftborder
        frameGraphics.drawRegion(skinImage, 0, 0, leftSrcWidth, leftSrcHeight, Sprite.TRANS_NONE, originX, originY + marginTop, Graphics.LEFT | Graphics.TOP);
        //rightborder
        frameGraphics.drawRegion(skinImage, rightSrcX, 0, rightSrcWidth, rightSrcHeight, rightTransform, originX + boxWidth - rightBorderWidth, originY + marginTop, Graphics.LEFT | Graphics.TOP);
        //bottomborder
        frameGraphics.drawRegion(skinImage, bottomSrcX, 0, bottomWidth, bottomHeight, bottomTransform, originX, originY + boxHeight - bottomSize, Graphics.LEFT | Graphics.TOP);

        // draw text
        drawLines(scrollOffset, backgroundColor);

        ((Canvas) screen).repaint();
        ((Canvas) screen).serviceRepaints();
        // At this point the frame and the first page are on screen; the repeater is given 42 as
        // its extra key, a code that handleKey also treats as scroll down.
        KeyRepeater repeater = new KeyRepeater(400, 100, 1500);
        repeater.extraKeyEnabled = true;
        repeater.extraKey = 42;
        repeater.runLoop((byte) 2);

        // Once the loop returns, the caller's clip comes back and the image, list and text
        // references are dropped, which also makes the next showScrollable call lay out its text
        // again.
        parentGraphics.setClip(clipX, clipY, clipW, clipH);
        skinImage = null;
        screen = null;
        lines = null;
        text = null;
    }

    /**
     * Wraps text into lines: the title first, then for each row an optional heading and its body
     * split into words. Each heading's index goes into headerLines so drawLines draws it bold.
     */
    private final static void layoutText() throws IOException {

        lines = new ObjectList();

        headerLines = new ObjectList();

        // add header if present
        if (text.name.length() > 0) {

            lines.add(text.name);

            // Stored as a Short so drawLines can find the index with indexOf(new Short(l)).
            headerLines.add(new Short((short) (lines.size - 1)));
        }

        // split strings into lines
        for (short m = 0; m < HelpPanel.text.getRows().length; m++) {

            int pos = 0;
            if (HelpPanel.text.getRows()[m][0].length() > 0) {
                lines.add(HelpPanel.text.getRows()[m][0]);

                headerLines.add(new Short((short) (lines.size - 1)));
            }
            // This local shadows the static field, which is why the row array is reached through
            // HelpPanel.text.
            String text = HelpPanel.text.getRows()[m][1];

            StringBuffer sb = new StringBuffer();

            // An empty body adds no line at all, only the heading if there is one.
            do {
                int rowWidth = 0;

                sb.setLength(0);

                while (pos < text.length()) {

                    // A word runs through its trailing space; the last word runs to the end, e.g.
                    // "ab cd" gives "ab " and then "cd".
                    int next = text.indexOf(" ", pos) + 1;

                    if (next == 0) {
                        next = text.length();
                    }
                    String text2 = text.substring(pos, next);

                    //if the word contains a line break...
                    if (text2.indexOf("<br>") != -1) {
                        // The buffer is flushed as a line and the word holding the marker is
                        // dropped together with any text glued to it.
                        lines.add(sb.toString());

                        pos = next;

                        rowWidth = 0;

                        sb.setLength(0);
                        continue;
                    }
                    if (text2.indexOf("<tab>") != -1) {
                        // The row width jumps to three quarters of the content width, e.g. 147 -
                        // 36 = 111, and the word keeps its marker so drawLines can place the
                        // column.
                        int pos2 = contentWidth - (contentWidth >> 2);

                        if (rowWidth < pos2) {
                            rowWidth = pos2;
                        }

                        sb.append(text2);
                        pos = next;
                        continue;
                    }
                    if (text2.indexOf("<Image:") != -1) {
                        // The buffered text becomes a line, then the image token gets a line of
                        // its own.
                        lines.add(sb.toString());

                        lines.add(text.substring(pos, next));

                        pos = next;

                        rowWidth = 0;

                        sb.setLength(0);
                        continue;
                    }
                    if (text2.indexOf("<ClassMem:") != -1) {

                        // For "<ClassMem:Kn,Wi>" the scan starts at the colon, steps past each
                        // separator and reads "Kn" and then "Wi", stopping at the closing bracket.
                        ObjectList categories = new ObjectList();

                        // two-letter class codes, each preceded by one separator character
                        for (int pos2 = "<ClassMem:".length() - 1; !text2.substring(pos2, pos2 + 1).equals(">"); pos2 += 2) {
                            pos2++;
                            categories.add(text2.substring(pos2, pos2 + 2));
                        }

                        String name = null;

                        // take the name of the first unit matching one of the listed classes
                        for (int n = 0; n < categories.size && name == null; ++n) {
                            // An unknown code keeps the default of 2, the same value as "Kn".
                            int rang = 2;
                            Object category = categories.get(n);

                            if (category.equals("Cl")) {
                                rang = 8;
                            } else if (category.equals("Kn")) {
                                rang = 2;
                            } else if (category.equals("Me")) {
                                rang = 256;
                            } else if (category.equals("Pa")) {
                                rang = 4;
                            } else if (category.equals("Ra")) {
                                rang = 512;
                            } else if (category.equals("Sh")) {
                                rang = 64;
                            } else if (category.equals("Th")) {
                                rang = 128;
                            } else if (category.equals("Wa")) {
                                rang = 32;
                            } else if (category.equals("Wi")) {
                                rang = 16;
                            }

                            // A class matches only when the unit stored for its kind has exactly
                            // this sizeCode; the first match wins.
                            byte kind = UnitData.kindOf((short) rang);

                            // there's a unit in the party with this rang
                            if (SaveManager.getUnit((int) kind).sizeCode == rang) {
                                name = SaveManager.getUnit((int) kind).name;
                            }
                        }
                        // With no match, the name of the unit from getBestUnit is used instead.
                        if (name == null) {
                            name = SaveManager.getBestUnit((byte) 2).name;
                        }

                        final String s = name + ": ";

                        int width = TextRenderer.width(s, false, false);

                        // An empty row takes the text even when it is too wide, so the loop always
                        // advances.
                        if (rowWidth == 0 || (rowWidth + width < contentWidth)) {
                            sb.append(s);
                            rowWidth += width;
                            pos = next;

                            if (pos < text.length()) {
                                continue;
                            }
                        }
                        // current text doesn't fit in current row
                        lines.add(sb.toString());
                        // pos is not advanced, so the same token is tried again on the now empty
                        // row.
                        rowWidth = 0;

                        sb.setLength(0);
                        continue;
                    }
                    String word = new String(text2);
                    boolean bold = false;

                    if (text2.indexOf("<b>") != -1) {

                        bold = true;

                        // The marker is stripped only for measuring; the buffer keeps it so
                        // drawLines can draw the word bold.
                        word = text2.substring("<b>".length());
                    }

                    int width = TextRenderer.width(word, bold, false);

                    // word fits in line
                    if (rowWidth == 0 || (rowWidth + width < contentWidth)) {
                        // Accepting any word on an empty row means a word wider than the content
                        // still gets a line of its own instead of looping.
                        sb.append(text2);
                        rowWidth += width;
                        pos = next;

                        // check if text is complete
                        if (pos < text.length()) {
                            // When the last word is accepted, control falls through so the buffer
                            // is flushed as the final line.
                            continue;
                        }
                    }
                    // current text doesn't fit in current row
                    lines.add(sb.toString());
                    rowWidth = 0;
                    sb.setLength(0);
                }
            } while (pos < text.length());
        } // end for all text

    } // layoutText()


    /**
     * Clears the content area and draws up to visibleLines lines from scrollIndex, choosing bold,
     * image, tab or inline bold handling per line, then draws the scrollbar when needed.
     */
    private final static void drawLines(short scrollIndex, int backColor) throws IOException {

        Graphics screengraphics = screen.getGraphics();

        // clear area
        screengraphics.setColor(backColor);
        // The extra 4 pixels also clear the scrollbar column to the right of the text.
        screengraphics.fillRect(originX + marginLeft, originY + marginTop, contentWidth + 4, contentHeight);

        // draw visible lines
        int y = originY + marginTop + 4;
        // The bold height is the step between rows, so bold and normal lines share one pitch.
        int charHeight = TextRenderer.lineHeight(true, false);
        int tabwidth, pos2;

        final int x = originX + marginLeft;

        // Stops after visibleLines rows or at the end of the list, so a short list leaves the rest
        // of the area blank.
        for (short l = scrollIndex; (l - scrollIndex) < visibleLines && l < lines.size; l++) {

            String line = (String) lines.get(l);

            if (headerLines.indexOf(new Short(l)) != -1) {
                TextRenderer.drawText(line, true, false, (byte) 0, screengraphics, x, y);

            } else if (line.indexOf("<Image:") != -1) {
                // An image line moves y by its height plus 2 but still counts as one of the
                // visibleLines rows.
                ImageKey key = new ImageKey(line);
                // loading and drawing images
                Image lineimage = MapRenderer.getTileImage(key);
                screen.getGraphics().drawImage(lineimage, originX + marginLeft, y, Graphics.LEFT | Graphics.TOP);
                y += lineimage.getHeight() + 2;
                // an image line advances only by the image height
                continue;

            } else {
                if (line.indexOf("<tab>") != -1) {

                    // Same three-quarter column as in layoutText, measured from the content's left
                    // edge.
                    tabwidth = x + contentWidth - (contentWidth >> 2);

                    pos2 = line.indexOf("<tab>");
                    TextRenderer.drawText(line.substring(0, pos2), false, false, (byte) 0, screengraphics, x, y);
                    // Skips the marker plus the one character after it, which is the space that
                    // ended the tab word.
                    TextRenderer.drawText(line.substring(pos2 + "<tab>".length() + 1), false, false, (byte) 0, screengraphics, tabwidth, y);

                } else {
                    int pos0 = x;
                    int pos1 = 0;
                    pos2 = line.indexOf("<b>", 0);
                    int pos3;
                    while (pos2 != -1) {
                        // draw normal text in front of current highlight
                        tabwidth = pos0 + TextRenderer.drawText(line.substring(pos1, pos2), false, false, (byte) 0, screengraphics, pos0, y);

                        // A bold run ends after the next space or at the end of the line; it is
                        // drawn 2 pixels higher, and the width drawText returns moves the pen
                        // forward.
                        pos3 = line.indexOf(" ", pos2) + 1;
                        if (pos3 == 0) {
                            pos3 = line.length();
                        }
                        // draw highlight                            
                        pos0 = tabwidth + TextRenderer.drawText(line.substring(pos2 + "<b>".length(), pos3), true, false, (byte) 0, screengraphics, tabwidth, y - 2);
                        pos1 = pos3;

                        // find next highlighted keyword
                        pos2 = line.indexOf("<b>", pos1);
                    }
                    // Draws any normal text left after the last bold run.
                    if (pos1 < line.length()) {
                        TextRenderer.drawText(line.substring(pos1), false, false, (byte) 0, screengraphics, pos0, y);
                    }
                } // else (<tab> not found)
            } // else (<Image> not found)
            y += charHeight;
        } // for all visible lines
        // The bar sits just right of the text, inset by 1 pixel at the top and bottom.
        if (scrollable) {
            drawScrollbar(screengraphics, originX + marginLeft + contentWidth, originY + marginTop + 1, contentHeight - 2, lines.size, visibleLines, scrollIndex);
        }
    }

    /**
     * Draws a 4 pixel outline and a 1 pixel thumb scaled by count. For h = 161, count = 30,
     * widthFactor = 12 and offsetFactor = 6: barHeight = 153, about 5.1 pixels per item, so the
     * thumb starts 4 + 30 pixels down and is 61 tall.
     */
    public final static void drawScrollbar(Graphics g, int x, int y, int h, int count, int widthFactor, int offsetFactor) {
        g.setColor(0x00000000);

        // outline
        g.drawRect(x, y, 4, h);

        // scroll area
        final int barHeight = h - 8;
        final float pixelsPerItem = (float) barHeight / (float) count;
        g.fillRect(x + 2, y + 4 + (int) ((float) (offsetFactor) * pixelsPerItem), 1, (int) ((float) (widthFactor) * pixelsPerItem));
    }

    /**
     * Returns true when the panel should close; otherwise redraws the current page and returns
     * false.
     */
    public final static boolean handleKey(int keycode) throws Exception {

        switch (keycode) {
            case 1:
            case 50:
                if (scrollable) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                }
                break;

            case 6:
            case 42:
            case 56:
                if (scrollable) {
                    // The limit keeps the last page full, e.g. 20 lines with 12 visible stop at
                    // offset 8.
                    if (scrollOffset < lines.size - visibleLines) {
                        scrollOffset++;
                    }
                }
                break;

            case 8:
            case 53: {
                // ask for confirmation; leave unless "Cancel" was chosen
                String buttons[] = {Config.loadString(3), "Cancel"};
                // The confirmation is centred with no title, and passing false keeps OptionMenu
                // from running its Cancel and Exit checks.
                String option;
                if ((option = OptionMenu.show((byte) 0, -1, -1, screen, "", buttons, false)) != "Cancel") {
                    return true;
                }
                break;
            }

            case 35:
            case 48:
                return true; // leave help panel
        }
        // Runs for every key that does not close the panel, including unlisted codes and a
        // cancelled confirmation.
        drawLines(scrollOffset, backgroundColor);
        ((Canvas) screen).repaint();
        return false;
    }

    /**
     * Draws the text into the given rectangle with no frame and returns the start line after
     * clamping, which the caller should pass back in next time.
     */
    public final static int showScrollable(final StringRows messages, int savedStartLine, GameCanvas target, int x, int y, int width, int height, int bgcolor) throws IOException {

        marginBottom = marginLeft = marginRight = marginTop = 0; // no margins in showScrollable

        screen = target;
        originX = x;
        originY = y;
        contentWidth = (short) (width - 4);
        contentHeight = (short) height;

        // Layout is redone only for a different object, so changing the rectangle while passing
        // the same StringRows keeps the old wrapping.
        if (text != messages) {
            // text changed
            text = messages;

            layoutText();

            // recalculate scroll area
            visibleLines = 0;
            boxHeight = 0;
            // Counts whole rows strictly below the height, e.g. a height of 50 with 12 pixel rows
            // gives 4, while a height of 48 gives 3.
            while (boxHeight + TextRenderer.lineHeight(true, false) < contentHeight) {

                boxHeight += TextRenderer.lineHeight(true, false);
                visibleLines++;
            }
            scrollable = lines.size > visibleLines;
        }

        // adjust start position within list
        savedStartLine = (savedStartLine >= 0 && scrollable) ? (savedStartLine > (lines.size - visibleLines)) ? (lines.size - visibleLines) : savedStartLine : 0;

        // The start was clamped above: negative or unscrollable gives 0, and past the last page
        // gives lines.size - visibleLines, e.g. 18 with 20 lines and 4 visible becomes 16.
        drawLines((short) savedStartLine, bgcolor);
        ((Canvas) screen).repaint();

        return savedStartLine;
    }

    /**
     * Clearing text forces the next showScrollable call to lay its text out again.
     */
    public static final void reset() {
        screen = null;
        lines = null;
        headerLines = null;
        text = null;
    }
} // end class
