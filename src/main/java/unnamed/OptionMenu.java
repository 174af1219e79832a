/*
 * Shows a modal vertical menu of strings and returns the chosen one. show sizes and places the
 * panel, for mode 0 builds a brightened copy of the row image for the selected entry, paints, and
 * blocks in a KeyRepeater loop; handleKey moves the selection with wrap-around, confirms, or jumps
 * to a "Cancel" entry. After the choice, a menu that owns the top bar may count Cancel and Exit
 * choices in Config. Shared static state means one menu at a time.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class OptionMenu {

    private static byte iconWidth, iconHeight;

    private static byte hasTitle;

    private static String title;

    private static String[] options;

    private static int selected;

    private static Image backgroundImage = null;

    private static Image highlightImage = null;

    private static int panelX, panelY, panelWidth, panelHeight;

    private static GameCanvas screen;

    static {
        // The row image's size fixes the panel width and the height of each row.
        Image tmp = MapRenderer.getTileImage(Config.MENU_ROW_IMAGE);

        iconWidth = (byte) tmp.getWidth();
        iconHeight = (byte) tmp.getHeight();
    }

    public static final String show(final GameCanvas canvas, String title, String[] options) throws Exception {

        return show((byte) 0, -1, -1, canvas, title, options, true);
    }

    public static final String show(byte mode, int x, int y, final GameCanvas canvas, String title, String[] options) throws Exception {

        return show(mode, x, y, canvas, title, options, true);
    }

    /**
     * x or y of -1 centres the panel on that axis; ownsTopBar enables the Cancel and Exit counting
     * after the choice.
     */
    public static final String show(byte mode, int x, int y, final GameCanvas canvas, String titleIn, String[] opt, boolean ownsTopBar) throws Exception {

        screen = canvas;
        title = titleIn;
        options = opt;

        selected = 0;

        if (title.length() > 0) {
            hasTitle = 1;
        } else {
            hasTitle = 0;
        }

        // recalculate menu h and w
        panelWidth = iconWidth;
        // A title adds one row, e.g. 3 options with a title give 4 * iconHeight.
        panelHeight = iconHeight * (options.length + hasTitle);

        // if necessary recalculate menu x and y
        if (x == -1) {
            panelX = (screen.getWidth() - panelWidth) >> 1;
        } else {
            panelX = x;
        }

        if (y == -1) {
            panelY = (screen.getHeight() - panelHeight) >> 1;
        } else {
            panelY = y;
        }

        // build a brightened copy of the background for the selected entry
        if (mode == 0) {
            backgroundImage = MapRenderer.getTileImage(Config.MENU_ROW_IMAGE);

            // The pixels are read as packed ARGB ints so each channel can be scaled.
            int numNeeded = backgroundImage.getWidth() * backgroundImage.getHeight();
            int[] rgb = MapRenderer.allocIntArray(numNeeded);

            backgroundImage.getRGB(rgb, 0, backgroundImage.getWidth(), 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());

            int p;
            int a;
            int r;
            int g;
            int b;
            int tmp;

            for (int i = rgb.length - 1; i >= 0; --i) {

                p = rgb[i];

                // The arithmetic shift may leave alpha negative, but shifting it back by 24
                // restores the same top byte.
                a = p >> 24;
                r = (p & 0x00FF0000) >> 16;
                g = (p & 0x0000FF00) >> 8;
                b = p & 0x000000FF;

                // Each channel is scaled by 1.2 and capped, e.g. 200 becomes 240 while 230 becomes
                // 255.
                tmp = (int) (r * 1.2);
                if (tmp > 255) {
                    tmp = 255;
                }
                r = tmp;

                tmp = (int) (g * 1.2);
                if (tmp > 255) {
                    tmp = 255;
                }
                g = tmp;

                tmp = (int) (b * 1.2);
                if (tmp > 255) {
                    tmp = 255;
                }
                b = tmp;

                rgb[i] = (a << 24) | (r << 16) | (g << 8) | (b);
            }

            // Passing true keeps the alpha channel of the original row image.
            highlightImage = Image.createRGBImage(rgb, backgroundImage.getWidth(), backgroundImage.getHeight(), true);
        }

        paint();

        new KeyRepeater(400, 150, 1500).runLoop((byte) 1);

        //set return value
        String str = options[selected];

        // Each Cancel or Exit raises Config.difficulty by one until it is above 5; the next such
        // choice sets Config.alarmTriggered and shows a help panel once, after which this branch
        // no longer runs.
        if (ownsTopBar && (!Config.alarmTriggered)) {

            if (str.equals("Cancel") || str.equals("Exit")) {
                if (Config.difficulty > 5) {
                    if (!Config.alarmTriggered) {

                        Config.alarmTriggered = true;

                        // The flag is set before this call, and the help panel's own confirmation
                        // menu passes false, so the nested menu cannot re-enter this branch.
                        HelpPanel.show(screen, new StringRows("", new String[][]{{Config.loadString(72), Config.loadString(73)}}), -1, -1);
                    }
                } else {
                    Config.difficulty++;
                }
            }
        }
        title = null;
        options = null;
        // Clearing the image means any mode other than 0 draws the plain text style on the next
        // call.
        backgroundImage = null;
        highlightImage = null;

        return str;
    }

    /**
     * Returns true when a choice is made; moving past either end wraps, e.g. up from 0 with 3
     * options gives 2.
     */
    public static final boolean handleKey(int key) {
        switch (key) {
            case 1:
            case 50:
                selected--;
                if (selected < 0) {
                    selected = options.length - 1;
                }
                paint();
                break;
            case 6:
            case 56:
                selected++;
                if (selected == options.length) {
                    selected = 0;
                }
                paint();
                break;
            case 8:
            case 53:
                return true;
            case 35:
            case 42:
            case 48:
                // select the "Cancel" entry, if there is one
                for (int i = 0; i < options.length; i++) {
                    if ("Cancel".equals(options[i])) {
                        selected = i;
                        return true;
                    }
                }
                // Without a "Cancel" entry these keys do nothing.
                break;
        }
        return false;
    }

    private static void paint() {
        try {

            int y = panelY;
            Graphics gCanvas = screen.getGraphics();

            if (title.length() > 0) {
                if (backgroundImage != null) {
                    gCanvas.drawImage(backgroundImage, panelX, y, Graphics.TOP | Graphics.LEFT);
                }
                TextRenderer.drawText(title, true, false, (byte) 0, gCanvas, panelX + 4, y + 3);
                y += iconHeight;
            }
            int i;
            int fontStyle;

            // Without a background image the options are drawn bold, indented 10 pixels, and
            // styled 1 when selected or 4 otherwise.
            boolean isImage = (backgroundImage == null);
            for (i = 0; i < options.length; i++) {
                if (i == selected) {
                    fontStyle = 1;
                } else {
                    fontStyle = 4;
                }
                // with a background image the selection is shown by the highlighted image
                if (backgroundImage != null) {
                    fontStyle = 0;
                    if (i == selected) {
                        gCanvas.drawImage(highlightImage, panelX, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        gCanvas.drawImage(backgroundImage, panelX, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
                TextRenderer.drawText(options[i], isImage, false, (byte) fontStyle, gCanvas, panelX + 4 + (backgroundImage == null ? 10 : 0), y + 4);
                // Plain rows step 1 pixel less than the image height.
                y += iconHeight - (backgroundImage == null ? 1 : 0);
            } // end for i
            ((Canvas) screen).repaint(panelX, panelY, panelWidth, panelHeight);
            ((Canvas) screen).serviceRepaints();
        } catch (IOException ioError) {
        }
        ((Canvas) screen).repaint(panelX, panelY, panelWidth, panelHeight);
        ((Canvas) screen).serviceRepaints();
    }
} // end class
