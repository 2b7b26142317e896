import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The jobs of the main menu, played from one start of the MIDlet in the order a player meets
 * them: the boot to the title, the menu itself, the cheat code, options, reset progress, help,
 * credits, statistics and exit. Each test goes on from the screen the one before left.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MenuJobsTest
{
    private static final int WHITE = 0xffffff;

    @Test
    public void t1StartToTitle() throws Exception
    {
        Game.start();
        Game.waitFor( 2, 5000 );
        assertNotNull( "the logo", SelectionHandler.imageZ );
        Game.waitFor( 12, 10000 );
        Game.waitFor( 14, 20000 );
        // the question's second row: sound on
        Game.key( Game.DOWN );
        Game.key( Game.FIRE );
        Game.waitFor( 15, 5000 );
        assertTrue( SelectionHandler.flagBb );
        assertEquals( 100, volume() );
        // the prompt above y 270 blinks on the white title
        boolean on = false;
        boolean off = false;
        for ( int i = 0; i < 25 && !( on && off ); i++ )
        {
            int colour = pixel( 120, 265 );
            on |= colour != WHITE;
            off |= colour == WHITE;
            Game.sleep( 40 );
        }
        assertTrue( on && off );
        Game.key( Game.FIRE );
        Game.waitFor( 16, 5000 );
    }

    @Test
    public void t2MainMenu()
    {
        // three 50-pixel rows from y 123; the highlight moves with the selection
        assertEquals( 3, SelectionHandler.counterAv );
        int lit = pixel( 40, 123 );
        int unlit = pixel( 40, 173 );
        assertTrue( lit != unlit && unlit != 0 );
        Game.key( Game.DOWN );
        assertEquals( lit, pixel( 40, 173 ) );
        assertEquals( unlit, pixel( 40, 123 ) );
        // eight rows (the touch row at 2): the window follows to the last row and stops there
        for ( int i = 0; i < 7; i++ )
        {
            Game.key( Game.DOWN );
        }
        assertEquals( 7, SelectionHandler.menuSelection[0] );
        assertEquals( 5, SelectionHandler.counterAu );
        keys( new int[] { Game.UP, Game.UP, Game.UP } );
        assertEquals( 4, SelectionHandler.counterAu );
        toRow( 7 );
        // fire enters the row's node (exit asks first); right soft comes back
        Game.key( Game.FIRE );
        Game.waitFor( 17, 3000 );
        Game.key( Game.RIGHT_SOFT );
        Game.waitFor( 16, 3000 );
    }

    @Test
    public void t3CheatCode()
    {
        // a wrong key on the way starts the code over: 2, 1, 0, 6, 8 does nothing
        keys( new int[] { 50, 49, 48, 54, 56 } );
        assertFalse( SelectionHandler.cheatEnabled );
        keys( new int[] { 50, 49, 54, 56 } );
        assertTrue( SelectionHandler.cheatEnabled );
        assertTrue( "CHEAT MODE at the top", pixel( 65, 9 ) != 0 );
        Game.key( 51 );
        assertEquals( 99999999, SelectionHandler.totalScore );
        assertArrayEquals( new byte[] { 1, 1, 1 }, SelectionHandler.columnFlags );
        for ( int i = 1; i < SelectionHandler.dataGq.length; i++ )
        {
            assertTrue( SelectionHandler.dataGq[i] != 0 );
        }
    }

    @Test
    public void t4OptionsSoundAndUnits() throws Exception
    {
        toRow( 3 );
        Game.key( Game.FIRE );
        Game.waitFor( 18, 3000 );
        Game.key( Game.FIRE );
        assertFalse( SelectionHandler.flagBb );
        assertEquals( 0, volume() );
        Game.key( Game.FIRE );
        assertTrue( SelectionHandler.flagBb );
        assertEquals( 100, volume() );
        // speed units swap and are saved at once (with the rest: the cheat's money)
        boolean kmh = SelectionHandler.boardReset;
        Game.key( Game.DOWN );
        Game.key( Game.FIRE );
        assertEquals( !kmh, SelectionHandler.boardReset );
        byte[] record = record();
        assertEquals( kmh ? 0 : 1, record[2] );
        assertEquals( 99999999, money( record ) );
    }

    @Test
    public void t5ResetProgress() throws Exception
    {
        // the confirm box's first row keeps everything
        Game.key( Game.DOWN );
        Game.key( Game.FIRE );
        Game.waitFor( 34, 3000 );
        Game.key( Game.FIRE );
        Game.waitFor( 18, 3000 );
        assertEquals( 99999999, SelectionHandler.totalScore );
        // the second row clears the progress and saves it
        Game.key( Game.DOWN );
        Game.key( Game.DOWN );
        Game.key( Game.FIRE );
        Game.waitFor( 34, 3000 );
        Game.key( Game.DOWN );
        Game.key( Game.FIRE );
        Game.waitFor( 18, 3000 );
        assertEquals( 0, SelectionHandler.totalScore );
        assertArrayEquals( new byte[] { 0, 0, 0 }, SelectionHandler.columnFlags );
        assertFalse( SelectionHandler.cheatEnabled );
        assertEquals( 0, money( record() ) );
        Game.key( Game.RIGHT_SOFT );
        Game.waitFor( 16, 3000 );
    }

    @Test
    public void t6HelpPages()
    {
        toRow( 5 );
        Game.key( Game.FIRE );
        Game.waitFor( 19, 3000 );
        // the left arrow at x 40 shows from the second page on; left stops at the first page
        assertEquals( 0, pixel( 40, 155 ) );
        Game.key( Game.RIGHT );
        assertEquals( 1, SelectionHandler.menuSelection[0] );
        assertTrue( pixel( 40, 155 ) != 0 );
        Game.key( Game.LEFT );
        Game.key( Game.LEFT );
        assertEquals( 0, SelectionHandler.menuSelection[0] );
        assertEquals( 16, SelectionHandler.idSetF.length );
        Game.key( Game.RIGHT_SOFT );
        Game.waitFor( 16, 3000 );
    }

    @Test
    public void t7Credits() throws Exception
    {
        toRow( 6 );
        Game.key( Game.FIRE );
        Game.waitFor( 20, 3000 );
        // the text scrolls a pixel a frame; its second line ends with the JAD's MIDlet-Version
        String line = BitReader.getString( 31 ) + jadVersion();
        long end = System.currentTimeMillis() + 3000;
        while ( !line.equals( SelectionHandler.creditsText ) && System.currentTimeMillis() < end )
        {
            Game.sleep( 20 );
        }
        assertEquals( line, SelectionHandler.creditsText );
        assertTrue( SelectionHandler.counterAy > 15 );
        Game.key( Game.RIGHT_SOFT );
        Game.waitFor( 16, 3000 );
    }

    @Test
    public void t8Statistics()
    {
        // stars per race (0, 1, 2), units owned (2 of 10 at the start), stage flags set
        SelectionHandler.bestStars[0][0] = 0;
        SelectionHandler.bestStars[0][1] = 1;
        SelectionHandler.bestStars[2][3] = 2;
        SelectionHandler.bestStars[5][4] = 2;
        SelectionHandler.columnFlags[1] = 1;
        toRow( 4 );
        Game.key( Game.FIRE );
        Game.waitFor( 23, 3000 );
        Game.sleep( 200 );
        assertArrayEquals( new int[] { 1, 1, 2, 2, 1 }, SelectionHandler.arrayBg );
        Game.key( Game.RIGHT_SOFT );
        Game.waitFor( 16, 3000 );
    }

    @Test
    public void t9Exit() throws Exception
    {
        toRow( 7 );
        Game.key( Game.FIRE );
        Game.waitFor( 17, 3000 );
        // money not yet saved: the exit saves it before the MIDlet ends
        SelectionHandler.totalScore = 4321;
        Game.key( Game.DOWN );
        Game.key( Game.FIRE );
        Game.waitFor( -1, 3000 );
        long end = System.currentTimeMillis() + 3000;
        while ( MIDletBridge.getCurrentMIDlet() instanceof GloftASP4 && System.currentTimeMillis() < end )
        {
            Game.sleep( 20 );
        }
        assertFalse( MIDletBridge.getCurrentMIDlet() instanceof GloftASP4 );
        assertEquals( 4321, money( record() ) );
    }

    /** Moves the main menu's selection to row with up and down. */
    private static void toRow( int row )
    {
        Game.waitFor( 16, 3000 );
        for ( int i = 0; i < 8 && SelectionHandler.menuSelection[0] != row; i++ )
        {
            Game.key( SelectionHandler.menuSelection[0] > row ? Game.UP : Game.DOWN );
        }
        assertEquals( row, SelectionHandler.menuSelection[0] );
    }

    private static void keys( int[] codes )
    {
        for ( int i = 0; i < codes.length; i++ )
        {
            Game.key( codes[i] );
        }
    }

    /** The colour at x, y of the frame shown, read until two reads agree (not in mid-frame). */
    static int pixel( int x, int y )
    {
        int last = -1;
        while ( true )
        {
            Image image = Image.createImage( 240, 320 );
            GloftASP4.game.paint( image.getGraphics() );
            int[] rgb = new int[1];
            image.getRGB( rgb, 0, 1, x, y, 1, 1 );
            if ( ( rgb[0] & 0xffffff ) == last )
            {
                return last;
            }
            last = rgb[0] & 0xffffff;
            Game.sleep( 15 );
        }
    }

    /** The volume that channel 0 (music and menu sounds) plays at. */
    private static int volume() throws Exception
    {
        Field volumes = BitReader.class.getDeclaredField( "volumes" );
        volumes.setAccessible( true );
        return ( (int[]) volumes.get( null ) )[0];
    }

    private static byte[] record() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore( "a4", false );
        byte[] data = store.getRecord( 1 );
        store.closeRecordStore();
        return data;
    }

    private static int money( byte[] record )
    {
        int at = LayoutConstants.moneyOffset;
        return ( record[at] & 0xff ) << 24 | ( record[at + 1] & 0xff ) << 16 | ( record[at + 2] & 0xff ) << 8 | record[at + 3] & 0xff;
    }

    private static String jadVersion() throws Exception
    {
        BufferedReader jad = new BufferedReader( new FileReader( "src/main/jad/GloftASP4.jad" ) );
        try
        {
            for ( String line = jad.readLine(); line != null; line = jad.readLine() )
            {
                if ( line.startsWith( "MIDlet-Version:" ) )
                {
                    return line.substring( 15 ).trim();
                }
            }
            return null;
        }
        finally
        {
            jad.close();
        }
    }
}
