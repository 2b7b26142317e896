import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.Common;

/**
 * Save and load through record store "a4": progress made in one run of the MIDlet is back after
 * it is ended through the menu and started again, every block of the record is read back from
 * where saveGame wrote it, and a record of the wrong length is reset instead of read.
 */
public class SaveJobsTest
{
    @After
    public void stopGame()
    {
        SelectionHandler.stopGame();
        Game.sleep( 300 );
    }

    @Test
    public void progressIsKeptAcrossExitAndRestart()
    {
        Common emulator = Emulator.start( "GloftASP4" );
        toMainMenu();
        // the cheat of the main menu: 2, 1, 6, 8, then 3 sets the money
        int[] cheat = { 50, 49, 54, 56, 51 };
        for ( int i = 0; i < cheat.length; i++ )
        {
            Game.key( cheat[i] );
        }
        assertEquals( 99999999, SelectionHandler.totalScore );
        // career (row 1; the cheat's 2 and 8 moved the row), first visit: the keyboard; "A", then
        // OK saves and opens the hub
        Game.key( Game.UP );
        Game.key( Game.DOWN );
        Game.key( Game.FIRE );
        Game.waitFor( 21, 5000 );
        Game.key( Game.FIRE );
        Game.key( Game.UP );
        Game.key( Game.UP );
        Game.key( Game.RIGHT );
        Game.key( Game.RIGHT );
        Game.key( Game.RIGHT );
        Game.key( Game.FIRE );
        Game.waitFor( 22, 5000 );
        // back to the main menu, then exit (last row) and confirm: state 0 saves and ends
        Game.key( Game.RIGHT_SOFT );
        Game.waitFor( 16, 5000 );
        for ( int i = 0; i < 8; i++ )
        {
            Game.key( Game.DOWN );
        }
        Game.key( Game.FIRE );
        Game.waitFor( 17, 5000 );
        Game.key( Game.DOWN );
        Game.key( Game.FIRE );
        Game.waitFor( -1, 5000 );
        Game.sleep( 500 );

        // forget the progress in memory, so only the store can bring it back
        SelectionHandler.totalScore = 0;
        SelectionHandler.inputText = null;
        SelectionHandler.bankData[5][4] = 0;
        SelectionHandler.cellStates[8][3] = 0;
        // a fresh VM starts the boot loader's step counter at 0; here the classes stay loaded
        SelectionHandler.counterCm = 0;
        SelectionHandler old = GloftASP4.game;
        emulator.initMIDlet( true );
        long end = System.currentTimeMillis() + 10000;
        while ( GloftASP4.game == old && System.currentTimeMillis() < end )
        {
            Game.sleep( 20 );
        }
        toMainMenu();
        assertEquals( "A", SelectionHandler.inputText );
        assertEquals( 99999999, SelectionHandler.totalScore );
        // the cheat's unlocks: the last event of the last stage, the last upgrade
        assertEquals( 1, SelectionHandler.bankData[5][4] );
        assertEquals( 1, SelectionHandler.cellStates[8][3] );
        // the name is kept, so career skips the keyboard
        Game.key( Game.DOWN );
        Game.key( Game.FIRE );
        Game.waitFor( 22, 5000 );
    }

    @Test
    public void saveThenLoadRestoresEveryBlockAndAWrongLengthIsReset() throws Exception
    {
        // the record store alone: saveGame and loadGame read and write only the fields set here
        Emulator.start();

        // a distinct value in every block of the record, then save, clear and load
        setProgress( 1 );
        call( "saveGame" );
        assertEquals( LayoutConstants.recordSize, record().length );
        setProgress( 0 );
        assertTrue( ( (Boolean) call( "loadGame" ) ).booleanValue() );
        assertTrue( SelectionHandler.boardReset && SelectionHandler.flagBb && SelectionHandler.dirty );
        assertArrayEquals( new int[] { 7, 42, 123456, 98765432, 65000, 37 }, new int[] { SelectionHandler.counterX,
                SelectionHandler.counterBc, SelectionHandler.counterGw, SelectionHandler.totalScore,
                SelectionHandler.bonusCount, SelectionHandler.comboCount } );
        assertEquals( "RACER 12", SelectionHandler.inputText );
        assertArrayEquals( table( 6, 5, 1 ), SelectionHandler.bestStars );
        assertArrayEquals( scores( 1 ), SelectionHandler.bestScores );
        assertArrayEquals( table( SelectionHandler.entryCount, 9, 2 ), SelectionHandler.cellFlags );
        assertArrayEquals( table( 1, LayoutConstants.levelCount, 3 )[0], SelectionHandler.columnFlags );
        assertArrayEquals( table( 9, 4, 4 ), SelectionHandler.cellStates );
        assertArrayEquals( table( 6, 5, 5 ), SelectionHandler.bankData );
        assertArrayEquals( table( 1, LayoutConstants.itemCount, 6 )[0], SelectionHandler.dataGq );
        assertArrayEquals( table( 1, 6, 7 )[0], SelectionHandler.config );

        // a record of another length is not read: the tables are reset and a full record written
        byte[] shortRecord = new byte[LayoutConstants.recordSize - 1];
        shortRecord[0] = 1;
        shortRecord[1] = 99;
        RecordStore store = RecordStore.openRecordStore( "a4", true );
        store.setRecord( 1, shortRecord, 0, shortRecord.length );
        store.closeRecordStore();
        assertFalse( ( (Boolean) call( "loadGame" ) ).booleanValue() );
        assertEquals( 7, SelectionHandler.counterX );
        assertEquals( -1, SelectionHandler.bestStars[0][0] );
        assertEquals( -1, SelectionHandler.bestScores[5][4] );
        assertEquals( LayoutConstants.recordSize, record().length );
    }

    /** Seed 1 gives every saved field a distinct value; seed 0 clears them all. */
    private static void setProgress( int seed )
    {
        SelectionHandler.counterX = 7 * seed;
        SelectionHandler.boardReset = seed != 0;
        SelectionHandler.flagBb = seed != 0;
        SelectionHandler.counterBc = 42 * seed;
        SelectionHandler.dirty = seed != 0;
        SelectionHandler.bestStars = table( 6, 5, seed );
        SelectionHandler.bestScores = scores( seed );
        SelectionHandler.cellFlags = table( SelectionHandler.entryCount, 9, 2 * seed );
        SelectionHandler.columnFlags = table( 1, LayoutConstants.levelCount, 3 * seed )[0];
        SelectionHandler.cellStates = table( 9, 4, 4 * seed );
        SelectionHandler.bankData = table( 6, 5, 5 * seed );
        SelectionHandler.dataGq = table( 1, LayoutConstants.itemCount, 6 * seed )[0];
        SelectionHandler.counterGw = 123456 * seed;
        SelectionHandler.totalScore = 98765432 * seed;
        SelectionHandler.bonusCount = 65000 * seed;
        SelectionHandler.comboCount = 37 * seed;
        SelectionHandler.inputText = seed == 0 ? null : "RACER 12";
        SelectionHandler.config = table( 1, 6, 7 * seed )[0];
    }

    private static byte[][] table( int rows, int columns, int seed )
    {
        byte[][] table = new byte[rows][columns];
        for ( int i = 0; seed != 0 && i < rows; i++ )
        {
            for ( int j = 0; j < columns; j++ )
            {
                table[i][j] = (byte) ( seed * 16 + i * 9 + j + 1 );
            }
        }
        return table;
    }

    private static int[][] scores( int seed )
    {
        int[][] scores = new int[6][5];
        for ( int k = 0; k < 6; k++ )
        {
            for ( int j = 0; j < 5; j++ )
            {
                scores[k][j] = seed * ( 100000 * k + 1000 * j - 1 );
            }
        }
        return scores;
    }

    private static byte[] record() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore( "a4", true );
        byte[] record = store.getRecord( 1 );
        store.closeRecordStore();
        return record;
    }

    private static void toMainMenu()
    {
        Game.waitFor( 14, 30000 );
        Game.key( Game.FIRE );
        Game.waitFor( 15, 5000 );
        Game.key( Game.FIRE );
        Game.waitFor( 16, 5000 );
    }

    private static Object call( String name ) throws Exception
    {
        Method method = SelectionHandler.class.getDeclaredMethod( name, new Class[0] );
        method.setAccessible( true );
        return method.invoke( null, new Object[0] );
    }
}
