import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Touch on a device with pointer events: taps on menu bars, scroll arrows and the soft-key areas
 * do what the keys do, areas of an earlier screen do not answer on a later one, and in a race the
 * side strips steer while the areas above and below the car act as fire and down.
 */
public class TouchJobsTest
{
    @Before
    public void toMainMenu()
    {
        // a fresh VM starts the boot loader's step counter at 0; here the classes stay loaded
        SelectionHandler.counterCm = 0;
        Game.toMainMenu();
        Game.sleep( 300 );
    }

    @After
    public void stopGame()
    {
        SelectionHandler.stopGame();
        Game.sleep( 300 );
    }

    @Test
    public void tapsOnMenuBarsArrowsAndSoftKeysActAsKeys()
    {
        // the down arrow below the bars, then the up arrow above them
        tap( 120, 270 );
        assertEquals( 1, SelectionHandler.menuSelection[0] );
        tap( 120, 77 );
        assertEquals( 0, SelectionHandler.menuSelection[0] );
        // pressing the second bar selects its row, lifting the finger confirms it: career
        GloftASP4.game.pointerPressed( 120, 173 );
        Game.sleep( 300 );
        assertEquals( 1, SelectionHandler.menuSelection[0] );
        assertEquals( 16, SelectionHandler.gameState );
        GloftASP4.game.pointerReleased( 120, 173 );
        Game.waitFor( 21, 3000 );
        // the right soft-key area goes back
        tap( 210, 310 );
        Game.waitFor( 16, 3000 );

        // options (row 3): a tap on the first bar toggles the sound; where the main menu had a
        // bar and options has none, a tap does nothing
        for ( int i = 0; i < 3; i++ )
        {
            Game.key( Game.DOWN );
        }
        Game.key( Game.FIRE );
        Game.waitFor( 18, 3000 );
        boolean sound = SelectionHandler.flagBb;
        tap( 120, 137 );
        assertEquals( !sound, SelectionHandler.flagBb );
        tap( 120, 100 );
        assertEquals( !sound, SelectionHandler.flagBb );
        assertEquals( 18, SelectionHandler.gameState );
    }

    @Test
    public void inARaceTheStripsSteerAndTheCarAreasAreFireAndDown()
    {
        Game.key( Game.FIRE );
        Game.waitFor( 47, 40000 );
        Game.sleep( 1000 );
        Sprite car = SelectionHandler.player;
        int lateral = car.lateralPos;
        GloftASP4.game.pointerPressed( 200, 200 );
        Game.sleep( 600 );
        assertTrue( SelectionHandler.keyStates[14] > 1 );
        assertTrue( car.lateralPos > lateral );
        GloftASP4.game.pointerReleased( 200, 200 );
        Game.sleep( 200 );
        assertTrue( SelectionHandler.keyStates[14] <= 0 );

        GloftASP4.game.pointerPressed( 20, 200 );
        Game.sleep( 300 );
        assertTrue( SelectionHandler.keyStates[13] > 0 );
        GloftASP4.game.pointerReleased( 20, 200 );

        GloftASP4.game.pointerPressed( car.posX, car.posY - 60 );
        Game.sleep( 300 );
        assertTrue( SelectionHandler.keyStates[15] > 0 );
        GloftASP4.game.pointerReleased( car.posX, car.posY - 60 );

        GloftASP4.game.pointerPressed( car.posX, ( car.posY + 271 ) / 2 );
        Game.sleep( 300 );
        assertTrue( SelectionHandler.keyStates[12] > 0 );
        GloftASP4.game.pointerReleased( car.posX, ( car.posY + 271 ) / 2 );
    }

    private static void tap( int x, int y )
    {
        GloftASP4.game.pointerPressed( x, y );
        Game.sleep( 250 );
        GloftASP4.game.pointerReleased( x, y );
        Game.sleep( 400 );
    }
}
