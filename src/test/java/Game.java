/**
 * Drives the game as a player would: starts the MIDlet in the emulator, presses keys through the
 * canvas's key callbacks and waits for the frame loop to reach a state.
 */
final class Game
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static SelectionHandler start()
    {
        Emulator.start( "GloftASP4" );
        long end = System.currentTimeMillis() + 10000;
        while ( GloftASP4.game == null && System.currentTimeMillis() < end )
        {
            sleep( 20 );
        }
        return GloftASP4.game;
    }

    /** From the start to the main menu, sound off: the boot question, then the title. */
    static SelectionHandler toMainMenu()
    {
        SelectionHandler game = start();
        waitFor( 14, 30000 );
        key( FIRE );
        waitFor( 15, 5000 );
        key( FIRE );
        waitFor( 16, 5000 );
        return game;
    }

    static void waitFor( int state, long ms )
    {
        long end = System.currentTimeMillis() + ms;
        while ( SelectionHandler.gameState != state )
        {
            if ( System.currentTimeMillis() > end )
            {
                throw new AssertionError( "state " + SelectionHandler.gameState + ", waited for " + state );
            }
            sleep( 10 );
        }
    }

    /** A press and a release, each held for a few frames (a frame is at least 66 ms). */
    static void key( int code )
    {
        GloftASP4.game.keyPressed( code );
        sleep( 200 );
        GloftASP4.game.keyReleased( code );
        sleep( 200 );
    }

    static void hold( int code, long ms )
    {
        GloftASP4.game.keyPressed( code );
        sleep( ms );
        GloftASP4.game.keyReleased( code );
        sleep( 200 );
    }

    static void sleep( long ms )
    {
        try
        {
            Thread.sleep( ms );
        }
        catch ( InterruptedException e )
        {
            throw new RuntimeException( e );
        }
    }
}
