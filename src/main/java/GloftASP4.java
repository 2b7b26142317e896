import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas on the display and runs its frame loop in a thread of its
 * own. The canvas ends the application through destroyApp when its loop stops.
 */
public class GloftASP4 extends MIDlet
{
    static GloftASP4 instance;
    static Display display;
    static SelectionHandler game;

    /**
     * Starts the game the first time; a resume after pauseApp finds it running and does nothing.
     */
    protected void startApp()
    {
        if (instance == this)
        {
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        game = new SelectionHandler();
        display.setCurrent(game);
        new Thread(game).start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
