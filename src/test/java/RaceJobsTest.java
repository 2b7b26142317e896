import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The race jobs, played from one start of the MIDlet: a quick race from the main menu, its intro,
 * driving and steering, the pause menu (resume, toggles, mission info), a wreck, a restart, a
 * finished race with its win rule and quitting to the menu. Each test goes on from where the one
 * before left the game.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class RaceJobsTest
{
    @Test
    public void t1QuickRaceLoadsCountsDownAndDrives() throws Exception
    {
        Game.toMainMenu();
        Game.key( Game.FIRE );
        Game.waitFor( 40, 5000 );
        assertTrue( "a quick race", SelectionHandler.bonusMode );
        Game.waitFor( 50, 20000 );
        // the launch revs: held fire swings the needle up and shows the revs as the speed
        while ( SelectionHandler.counterEs2 < 4 && SelectionHandler.gameState == 50 )
        {
            Game.sleep( 20 );
        }
        GloftASP4.game.keyPressed( Game.FIRE );
        Game.sleep( 500 );
        assertTrue( SelectionHandler.cameraAngle > 1100 );
        assertEquals( SelectionHandler.cameraAngle, SelectionHandler.baseAngle, 200 );
        assertTrue( SelectionHandler.player.speed > 200 );
        GloftASP4.game.keyReleased( Game.FIRE );
        Game.waitFor( 47, 15000 );
        Sprite player = SelectionHandler.player;
        int start = player.distance;
        Game.hold( Game.UP, 1500 );
        assertTrue( player.distance > start + 500 );
        assertTrue( player.phase > 0 );
        // the speedometer is redrawn while racing
        int needle = SelectionHandler.baseAngle;
        Game.sleep( 800 );
        assertTrue( SelectionHandler.baseAngle != needle );
    }

    @Test
    public void t2SteeringMovesTheCarSideways()
    {
        Sprite player = SelectionHandler.player;
        int lateral = player.lateral;
        Game.hold( Game.LEFT, 500 );
        assertTrue( player.lateral < lateral - 50 );
        lateral = player.lateral;
        Game.hold( Game.RIGHT, 700 );
        assertTrue( player.lateral > lateral + 50 );
    }

    @Test
    public void t3PauseKeepsTheRaceAndResumes()
    {
        Game.key( Game.LEFT_SOFT );
        Game.waitFor( 43, 2000 );
        // its labels: font 0 keeps its plain and highlighted glyphs through the race's unload
        Button font = SelectionHandler.buttons[0];
        assertTrue( font.moduleImages[0][0] != null && font.moduleImages[1][0] != null );
        Sprite player = SelectionHandler.player;
        int distance = player.distance;
        Game.sleep( 400 );
        assertEquals( distance, player.distance );
        // rows 2 and 3 toggle sound and units; row 4 shows the mission's two pages
        boolean sound = SelectionHandler.flagBb;
        boolean units = SelectionHandler.boardReset;
        keys( new int[] { Game.DOWN, Game.DOWN, Game.FIRE } );
        assertEquals( !sound, SelectionHandler.flagBb );
        keys( new int[] { Game.DOWN, Game.FIRE } );
        assertEquals( !units, SelectionHandler.boardReset );
        keys( new int[] { Game.DOWN, Game.FIRE } );
        Game.waitFor( 46, 2000 );
        Game.key( Game.RIGHT );
        assertEquals( 1, SelectionHandler.menuSelection[1] );
        Game.key( Game.RIGHT_SOFT );
        Game.waitFor( 43, 2000 );
        // back on the pause menu's first row: resume
        Game.key( Game.FIRE );
        Game.waitFor( 47, 2000 );
        assertEquals( distance, player.distance, 1000 );
        Game.sleep( 500 );
        assertTrue( player.distance > distance );
        // the scene is redrawn over the whole width: the right edge is no leftover of the menu
        assertEquals( MenuJobsTest.pixel( 20, 100 ), MenuJobsTest.pixel( 225, 100 ) );
    }

    @Test
    public void t4WreckWaitsAndRespawns() throws Exception
    {
        Sprite player = SelectionHandler.player;
        // the next knock against the barrier wrecks the car
        Field damage = Sprite.class.getDeclaredField( "damage" );
        damage.setAccessible( true );
        damage.setInt( player, 990 );
        boolean wrecks = SelectionHandler.gameMode != 2 && SelectionHandler.gameMode != 3;
        for ( int i = 0; i < 4 && SelectionHandler.gameState == 47; i++ )
        {
            Game.hold( i % 2 == 0 ? Game.LEFT : Game.RIGHT, 1200 );
        }
        if ( wrecks )
        {
            // state 48 (held there by the black frame of 51) then racing again, on the road
            Game.waitFor( 51, 5000 );
            Game.waitFor( 47, 3000 );
            assertEquals( 0, player.lateral, 50 );
            assertFalse( player.hidden );
        }
        else
        {
            // modes 2 and 3 have no wreck: the car drives on
            assertEquals( 47, SelectionHandler.gameState );
        }
        // the flag that wins mode 4 (set by a takedown) is not cleared by the frames after it
        if ( SelectionHandler.gameMode != 4 )
        {
            SelectionHandler.bossActive = true;
            Game.sleep( 300 );
            assertTrue( SelectionHandler.bossActive );
            SelectionHandler.bossActive = false;
        }
    }

    @Test
    public void t5RestartRunsTheIntroAgain()
    {
        // row 1, then the confirm box's second row: back on the grid, counting down
        Game.key( Game.LEFT_SOFT );
        Game.waitFor( 43, 2000 );
        keys( new int[] { Game.DOWN, Game.FIRE } );
        Game.waitFor( 44, 2000 );
        // a track with two weather points, as its load leaves them: the setup keeps their count
        SelectionHandler.arrayFm = new int[] { 100, 1, 0, 200, SelectionHandler.counterEy, 0 };
        SelectionHandler.counterFn2 = 2;
        keys( new int[] { Game.DOWN, Game.FIRE } );
        Game.waitFor( 50, 2000 );
        assertTrue( SelectionHandler.player.distance <= 0 );
        assertEquals( 2, SelectionHandler.counterFn2 );
        assertEquals( 100, SelectionHandler.counterFo2 );
        Game.waitFor( 47, 15000 );
    }

    @Test
    public void t6FinishedRaceAppliesItsWinRuleAndQuitLeaves()
    {
        // the tester's instant finish ('9') ends the race at a rank the mode's rule then judges
        SelectionHandler.cheatEnabled = true;
        Game.key( 57 );
        assertTrue( SelectionHandler.finished );
        Game.sleep( 300 );
        int mode = SelectionHandler.gameMode;
        int rank = SelectionHandler.counterEk;
        boolean won = mode == 5 ? rank == 0
            : mode == 1 ? SelectionHandler.activeLayer >= SelectionHandler.arrayAq[2]
            : mode == 4 ? SelectionHandler.bossActive
            : mode == 0 ? rank <= 2 : rank < 3;
        assertEquals( won, SelectionHandler.flagAr );
        // quit (row 5 and its confirm) tears the race down to the main menu
        Game.key( Game.LEFT_SOFT );
        Game.waitFor( 43, 2000 );
        keys( new int[] { Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE } );
        Game.waitFor( 44, 2000 );
        keys( new int[] { Game.DOWN, Game.FIRE } );
        Game.waitFor( 41, 2000 );
        Game.waitFor( 16, 15000 );
    }

    @Test
    public void t7CarsDrawnWithAlphaLeaveTheirClearPixels()
    {
        // the scaled cars go through drawRGB with alpha into the frame image (the frame loop is
        // held meanwhile: it binds ScaledGraphics to the screen every frame)
        SelectionHandler.paused2 = true;
        Game.sleep( 200 );
        Image image = Image.createImage( 2, 1 );
        Graphics g = image.getGraphics();
        g.setColor( 0xffffff );
        g.fillRect( 0, 0, 2, 1 );
        new ScaledGraphics( g ).drawRGB( new int[] { 0, 0xff0000ff }, 0, 2, 0, 0, 2, 1, true );
        int[] rgb = new int[2];
        image.getRGB( rgb, 0, 2, 0, 0, 2, 1 );
        SelectionHandler.paused2 = false;
        assertEquals( 0xffffff, rgb[0] & 0xffffff );
        assertEquals( 0x0000ff, rgb[1] & 0xffffff );
    }

    private static void keys( int[] codes )
    {
        for ( int i = 0; i < codes.length; i++ )
        {
            Game.key( codes[i] );
        }
    }
}
