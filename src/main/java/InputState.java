import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The device's touch capability, as the MIDP canvas reports it, and the pointer events the canvas
 * forwards. Touches go to the text prompt of states 6 and 8, which takes only taps on itself.
 */
final class InputState
{
    /**
     * True when the device delivers pointer events; the main menu then shows its extra row.
     */
    static boolean isSupported()
    {
        return GloftASP4.game.hasPointerEvents();
    }

    /**
     * 0 without pointer events, 1 with presses and releases only, 2 with drags as well.
     */
    static int getDeviceType()
    {
        if (GloftASP4.game.hasPointerMotionEvents())
        {
            return 2;
        }
        return GloftASP4.game.hasPointerEvents() ? 1 : 0;
    }

    /**
     * Draws the marker image; false when there is none (its file is optional).
     */
    static boolean drawImage(Graphics g, Image img, int x, int y, int anchor)
    {
        if (img == null)
        {
            return false;
        }
        g.drawImage(img, x, y, anchor);
        return true;
    }

    static void pointerPressed(int x, int y)
    {
        Prompt.press(x, y);
    }

    static void pointerReleased(int x, int y)
    {
        Prompt.release(x, y);
    }

    static void pointerDragged(int x, int y)
    {
        Prompt.drag(x, y);
    }
}
