import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The modal text screen of states 4 to 8: open() sets its text, the game paints it every frame
 * and feeds it the code of the key pressed until handleKey reports it finished, which confirm
 * (25), back (26) or a tap on its panel does.
 */
final class Prompt
{
    static final byte CONFIRM = 25;
    static final byte BACK = 26;
    // The panel leaves the top and the soft-key strip at the bottom free.
    static final int PANEL_X = 10;
    static final int PANEL_Y = 40;
    static final int PANEL_BOTTOM_GAP = 60;
    static final int MARGIN = 8;

    private static int width;
    private static int height;
    private static String text;
    // Set once the prompt has been painted, so touches on other screens are not taken as taps.
    private static boolean shown;
    private static boolean pressedInside;
    private static boolean tapped;

    /**
     * Takes the screen size. The prompt draws inside the game's own canvas, so it needs neither
     * the MIDlet nor the display that the caller passes.
     */
    static void init(MIDlet m, Display d, int w, int h)
    {
        width = w;
        height = h;
    }

    /**
     * Sets the text to show; mode 0, the only one the game uses, is plain text.
     */
    static void open(String s, int mode)
    {
        text = s;
    }

    static void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawRect(PANEL_X, PANEL_Y, width - 2 * PANEL_X - 1, height - PANEL_Y - PANEL_BOTTOM_GAP - 1);
        if (text != null)
        {
            Font font = Font.getDefaultFont();
            g.setFont(font);
            int y = PANEL_Y + MARGIN;
            int start = 0;
            while (start < text.length())
            {
                int end = lineEnd(font, start, width - 2 * (PANEL_X + MARGIN));
                g.drawString(text.substring(start, end).trim(), width >> 1, y, Graphics.TOP | Graphics.HCENTER);
                y += font.getHeight();
                start = end;
            }
        }
        shown = true;
    }

    /**
     * Returns true, and closes the prompt, on confirm, back, or a tap since the last call.
     */
    static boolean handleKey(byte code)
    {
        if (code != CONFIRM && code != BACK && !tapped)
        {
            return false;
        }
        shown = false;
        pressedInside = false;
        tapped = false;
        return true;
    }

    static void press(int x, int y)
    {
        pressedInside = shown && inside(x, y);
    }

    static void drag(int x, int y)
    {
        pressedInside = pressedInside && inside(x, y);
    }

    // A tap is a press and a release on the panel with no drag off it in between.
    static void release(int x, int y)
    {
        if (pressedInside && inside(x, y))
        {
            tapped = true;
        }
        pressedInside = false;
    }

    private static boolean inside(int x, int y)
    {
        return x >= PANEL_X && x < width - PANEL_X && y >= PANEL_Y && y < height - PANEL_BOTTOM_GAP;
    }

    // End of the line that starts at start: as many characters as fit, broken after a space when
    // the text goes on; at least one character.
    private static int lineEnd(Font font, int start, int maxWidth)
    {
        int end = start;
        int lastSpace = -1;
        while (end < text.length() && font.substringWidth(text, start, end + 1 - start) <= maxWidth)
        {
            if (text.charAt(end) == ' ')
            {
                lastSpace = end;
            }
            end++;
        }
        if (end < text.length() && lastSpace >= start)
        {
            return lastSpace + 1;
        }
        return end > start ? end : start + 1;
    }
}
