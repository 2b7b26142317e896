import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The career jobs, played from one start of the MIDlet the way a new player meets them: the name
 * keyboard, the career hub, car select and purchase, the reward item, stage and event select, a
 * wager on a duel won with the race-end cheat, then the money tally, the experience bar, the
 * unlock pages, tuning with an upgrade the race money opened, a reward item opened by its level,
 * then a takedown race and a speed-streak race. Each test goes on from the screen the one before
 * left.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class CareerJobsTest
{
    @Test
    public void t1NameEntryRefusesAnEmptyNameAndSavesUpToEightCharacters() throws Exception
    {
        Game.toMainMenu();
        // the cheat code without its money key: 2, 1, 6, 8 turn on the race-end keys; its 2 and 8
        // leave the cursor on the career row
        keys( new int[] { 50, 49, 54, 56 } );
        assertTrue( SelectionHandler.cheatEnabled );
        assertEquals( 0, SelectionHandler.totalScore );
        key( Game.FIRE );
        enter( 21 );
        assertEquals( "", SelectionHandler.inputText );
        // up wraps from "A" to the space bar, then up to "_" and right to OK (row 4, column 6):
        // both refuse an empty name
        keys( new int[] { Game.UP, Game.FIRE, Game.UP, Game.RIGHT, Game.RIGHT, Game.RIGHT } );
        assertEquals( 6, SelectionHandler.counterFk2 );
        key( Game.FIRE );
        assertEquals( 21, SelectionHandler.gameState );
        assertEquals( "", SelectionHandler.inputText );
        // left passes the gap to delete, then ".": eight of them, a ninth is refused; delete
        // takes one off, OK saves and opens the hub
        keys( new int[] { Game.LEFT, Game.LEFT, Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE,
            Game.FIRE, Game.FIRE, Game.FIRE } );
        assertEquals( "........", SelectionHandler.inputText );
        keys( new int[] { Game.RIGHT, Game.FIRE, Game.RIGHT, Game.FIRE } );
        enter( 22 );
        assertEquals( ".......", SelectionHandler.inputText );
        byte[] record = record();
        assertEquals( 7, record[LayoutConstants.nameOffset] );
        assertEquals( ".......", new String( record, LayoutConstants.nameOffset + 1, 7 ) );
    }

    @Test
    public void t2HubHasFourRowsAndASavedNameSkipsTheKeyboard()
    {
        keys( new int[] { Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN } );
        assertEquals( 3, row() );
        // the car row is marked new: two cars can be bought
        assertTrue( SelectionHandler.recordValues[0] > 0 );
        assertEquals( -1, SelectionHandler.recordValues[3] );
        key( Game.RIGHT_SOFT );
        enter( 16 );
        keys( new int[] { Game.DOWN, Game.FIRE } );
        enter( 22 );
        assertEquals( 0, row() );
    }

    @Test
    public void t3CarSelectRefusesWhatTheMoneyDoesNotCoverAndBuys() throws Exception
    {
        key( Game.FIRE );
        enter( 27 );
        // the cursor starts on the car in use; the next one is for sale at 65000
        assertEquals( SelectionHandler.config[0], row() );
        keys( new int[] { Game.RIGHT, Game.FIRE } );
        assertEquals( 2, row() );
        // the box says the money (0) is short and fire only closes it
        assertTrue( SelectionHandler.paused );
        key( Game.FIRE );
        assertFalse( SelectionHandler.paused );
        assertEquals( 1, SelectionHandler.dataGq[2] );
        assertEquals( 0, SelectionHandler.totalScore );

        // with 70000 the box's first row buys: the price moves from the money to the total spent
        SelectionHandler.totalScore = 70000;
        keys( new int[] { Game.FIRE, Game.FIRE } );
        assertEquals( 2, SelectionHandler.dataGq[2] );
        assertEquals( 5000, SelectionHandler.totalScore );
        assertEquals( 65000, SelectionHandler.bonusCount );
        // a bought car has colours: down picks the second; fire takes the car with it and saves
        key( Game.DOWN );
        key( Game.FIRE );
        enter( 22 );
        assertEquals( 2, SelectionHandler.config[0] );
        assertEquals( 1, SelectionHandler.cellFlags[2][0] );
        byte[] record = record();
        assertEquals( 2, record[LayoutConstants.leftMargin + 2] );
        assertEquals( 2, record[LayoutConstants.configOffset] );
        assertEquals( 5000, savedInt( record, LayoutConstants.moneyOffset ) );
    }

    @Test
    public void t4RewardItemsAreLockedAtTheStart()
    {
        keys( new int[] { Game.DOWN, Game.DOWN, Game.FIRE } );
        enter( 31 );
        keys( new int[] { Game.RIGHT, Game.FIRE } );
        assertEquals( 31, SelectionHandler.gameState );
        assertEquals( -1, SelectionHandler.config[4] );
        key( Game.RIGHT_SOFT );
        enter( 22 );
    }

    @Test
    public void t5StageAndEventSelectRefuseLockedOnes()
    {
        keys( new int[] { Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE } );
        enter( 25 );
        // stage 1 is locked, stage 0 open; event 1 of stage 0 is locked
        keys( new int[] { Game.RIGHT, Game.FIRE } );
        assertEquals( 25, SelectionHandler.gameState );
        keys( new int[] { Game.LEFT, Game.FIRE } );
        enter( 26 );
        // left wraps to event 4, locked too, and shows what it asks for
        keys( new int[] { Game.LEFT, Game.FIRE } );
        assertEquals( 4, row() );
        keys( new int[] { Game.RIGHT, Game.RIGHT, Game.FIRE } );
        assertEquals( 26, SelectionHandler.gameState );
        assertEquals( 1, row() );
    }

    @Test
    public void t6ExperienceOpensExactlyTheEventsItsThresholdsName() throws Exception
    {
        // event 1 of stage 0 asks for 10 points of experience; the points are set here as a race
        // would leave them, and the game's own check after a race runs
        assertEquals( 10, SelectionHandler.tableGn[0][1] );
        SelectionHandler.counterGw = 9;
        call( "unlockStageRewards" );
        assertEquals( 0, SelectionHandler.bankData[0][1] );
        SelectionHandler.counterGw = 10;
        call( "unlockStageRewards" );
        assertEquals( 1, SelectionHandler.bankData[0][1] );
        assertEventsFollowThresholds();
    }

    @Test
    public void t7WagerOffersOnlyCoveredStakesAndAWonDuelPaysTwiceTheStake() throws Exception
    {
        // event 1 is a duel: it asks for a stake first; 5000 covers the stakes 0, 2000 and 5000
        assertEquals( 5, SelectionHandler.eventSlots[0][1][0] );
        key( Game.FIRE );
        enter( 33 );
        assertEquals( 0, row() );
        int below = SelectionHandler.menuSelection[SelectionHandler.menuDepth - 1];
        int root = SelectionHandler.menuSelection[0];
        keys( new int[] { Game.RIGHT, Game.RIGHT, Game.RIGHT } );
        // 10000 is not covered, so the third step wraps round to 0; left from there finds 5000,
        // which the money just covers
        assertEquals( 0, row() );
        key( Game.LEFT );
        assertEquals( 2, row() );
        // the steps move the stake alone, not the rows of the screens beneath it
        assertEquals( below, SelectionHandler.menuSelection[SelectionHandler.menuDepth - 1] );
        assertEquals( root, SelectionHandler.menuSelection[0] );
        int money = SelectionHandler.totalScore;
        key( Game.FIRE );
        enter( 40 );
        assertEquals( 2, SelectionHandler.config[3] );
        assertEquals( 5, SelectionHandler.gameMode );
        // the stake is taken at the confirm
        assertEquals( money - 5000, SelectionHandler.totalScore );
        money = SelectionHandler.totalScore;
        enter( 47 );
        key( 57 );
        long end = System.currentTimeMillis() + 15000;
        while ( SelectionHandler.gameState == 47 && System.currentTimeMillis() < end )
        {
            key( Game.FIRE );
        }
        assertEquals( 10000, SelectionHandler.gridValues[9][1] );
        // the duel won on stage 0 opens car 4
        assertEquals( 1, SelectionHandler.dataGq[4] );

        // the tally: the reward for the duel, the stake won; all of it added to the money
        enter( 35 );
        assertEquals( SelectionHandler.bonusDropsA[0][1], SelectionHandler.gridValues[0][1] );
        assertTrue( SelectionHandler.gridValues[0][0] < SelectionHandler.gridValues[0][1] );
        assertTrue( SelectionHandler.bestScore >= SelectionHandler.gridValues[0][1] + 10000 );
        assertEquals( money + SelectionHandler.bestScore, SelectionHandler.totalScore );
        key( Game.FIRE );
        assertEquals( SelectionHandler.gridValues[0][1], SelectionHandler.gridValues[0][0] );
        key( Game.FIRE );
        enter( 36 );
        assertEquals( SelectionHandler.totalScore, savedInt( record(), LayoutConstants.moneyOffset ) );
    }

    @Test
    public void t8ExperienceBarRisesALevelAndTheUnlockPagesLeadBackToTheHub() throws Exception
    {
        assertEquals( SelectionHandler.bonusDropsA[0][0], SelectionHandler.counterGx );
        assertEquals( 70, SelectionHandler.counterGw );
        // fire ends the bar's climb, then the level display
        while ( SelectionHandler.gameState == 36 )
        {
            key( Game.FIRE );
        }
        int level = SelectionHandler.counterBe;
        assertTrue( SelectionHandler.fixedArrayGh[level - 1] <= 70 && 70 < SelectionHandler.fixedArrayGh[level] );
        // pages: stage 2, three events, car 4, the upgrades the money opened; fire turns them
        int[][] unlocked = SelectionHandler.cachedLevelData;
        assertEquals( 2, unlocked[0][0] );
        assertEquals( 4, unlocked[2][0] );
        assertEquals( null, unlocked[4] );
        for ( int page = 0; page < 4; page++ )
        {
            assertEquals( 37, SelectionHandler.gameState );
            key( Game.FIRE );
        }
        enter( 22 );
        assertUnlocksFollowThresholds();
        assertEquals( 1, record()[LayoutConstants.rowOffset + 2 * 5] );
    }

    @Test
    public void t9TuningPreviewsBuysAndEquipsAnUpgrade()
    {
        int car = SelectionHandler.config[0];
        keys( new int[] { Game.DOWN, Game.FIRE } );
        enter( 29 );
        // nine categories and, last, the way on to the stages: left wraps to it
        key( Game.LEFT );
        assertEquals( 9, row() );
        keys( new int[] { Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.FIRE } );
        enter( 30 );
        // item 1 of category 2 costs 2000; its preview (worked out on the next frame) raises stat 2
        key( Game.DOWN );
        frames( 1 );
        assertEquals( 1, SelectionHandler.cellRow[2] );
        assertTrue( SelectionHandler.arrayAk[2] > SelectionHandler.arrayAj[2] );
        int money = SelectionHandler.totalScore;
        keys( new int[] { Game.FIRE, Game.FIRE } );
        assertEquals( 2, SelectionHandler.cellStates[2][1] );
        assertEquals( money - 2000, SelectionHandler.totalScore );
        key( Game.FIRE );
        enter( 29 );
        assertEquals( 1, SelectionHandler.cellFlags[car][2] );
        key( Game.RIGHT_SOFT );
        enter( 22 );
    }

    @Test
    public void tAReachingLevelSixOpensExactlyTheFirstRewardItem() throws Exception
    {
        // item 0 asks for level 6, item 1 for 14; the level is set here and the game's check runs
        SelectionHandler.counterBe = 6;
        call( "unlockStarRewards" );
        assertEquals( 1, SelectionHandler.columnFlags[0] );
        assertEquals( 0, SelectionHandler.columnFlags[1] );
        keys( new int[] { Game.DOWN, Game.DOWN, Game.FIRE } );
        enter( 31 );
        key( Game.FIRE );
        enter( 22 );
        assertEquals( 0, SelectionHandler.config[4] );
        assertEquals( 0, record()[LayoutConstants.configOffset + 4] );
    }

    @Test
    public void tBAFewSlamsAtSteeringSpeedTakeDownAModeOneRivalAndCountAHit()
    {
        // event 2 of stage 0 is a takedown race (mode 1), open at 30 points
        race( 2 );
        assertEquals( 1, SelectionHandler.gameMode );
        // the frame loop is held: the player, at speed and steering right, slams the rival beside it
        SelectionHandler.paused2 = true;
        Game.sleep( 200 );
        Sprite player = SelectionHandler.player;
        Sprite rival = SelectionHandler.cannon;
        SelectionHandler.keyStates[14] = 5;
        for ( int i = 0; i < 40; i++ )
        {
            player.steer( 273 );
            player.move( 273 );
            player.lateral = 0;
        }
        SelectionHandler.keyStates[14] = 0;
        int steering = player.velZ;
        int lane = SelectionHandler.counterDh;
        rival.moveStep( player.distance - rival.distance );
        int slams = 0;
        while ( rival.state != 1 && slams < 10 )
        {
            rival.lateral = player.lateral + lane * 3 / 4 - 20;
            rival.velZ = 0;
            player.velZ = steering;
            rival.collide();
            rival.lateral = player.lateral + 2 * lane;
            rival.collide();
            slams++;
        }
        SelectionHandler.paused2 = false;
        assertEquals( 1, rival.state );
        assertTrue( "slams: " + slams, slams >= 3 && slams <= 5 );
        assertEquals( 1, SelectionHandler.activeLayer );
        assertFalse( player.crashed );
        // the race-end cheat wins it; the results lead back to the hub
        key( 57 );
        long end = System.currentTimeMillis() + 60000;
        while ( SelectionHandler.gameState != 22 && System.currentTimeMillis() < end )
        {
            key( Game.FIRE );
        }
        enter( 22 );
        // on the main menu the hits counted are no step of the cheat code: 2, 1, 6, 8 turn it off
        key( Game.RIGHT_SOFT );
        enter( 16 );
        keys( new int[] { 50, 49, 54, 56 } );
        assertFalse( SelectionHandler.cheatEnabled );
        key( Game.FIRE );
        enter( 22 );
    }

    @Test
    public void tCAStreakBankedOnTheFinishingFramePassesAllThreeGoals() throws Exception
    {
        // event 3 of stage 0 is a speed-streak race (mode 2), open at 100 points
        SelectionHandler.counterGw = Math.max( SelectionHandler.counterGw, 100 );
        call( "unlockStageRewards" );
        race( 3 );
        assertEquals( 2, SelectionHandler.gameMode );
        // held, the car is put a segment before the last line at top speed, a 25 s streak running
        SelectionHandler.paused2 = true;
        Game.sleep( 200 );
        Sprite player = SelectionHandler.player;
        player.place( SelectionHandler.counterEy, SelectionHandler.trackLength - 1, 0, 0 );
        player.phase = player.thresholds[3];
        Field streak = Sprite.class.getDeclaredField( "streak" );
        streak.setAccessible( true );
        streak.setInt( player, 25 << 12 );
        for ( int i = 0; i < SelectionHandler.cellArrayEj.length; i++ )
        {
            SelectionHandler.cellArrayEj[i].active = false; // no traffic knock ends the streak
        }
        SelectionHandler.bombCount = 1;
        SelectionHandler.counterEl = 0;
        SelectionHandler.counterEk = 3;
        SelectionHandler.paused2 = false;
        long end = System.currentTimeMillis() + 5000;
        while ( !SelectionHandler.finished && System.currentTimeMillis() < end )
        {
            Game.sleep( 5 );
        }
        assertTrue( SelectionHandler.counterEl >= SelectionHandler.arrayAq[2] );
        assertEquals( 0, SelectionHandler.counterEk );
    }

    /** From the hub: stage 0, the given event, on to the race. */
    private static void race( int event )
    {
        keys( new int[] { Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE } );
        enter( 25 );
        while ( row() != 0 )
        {
            key( Game.LEFT );
        }
        key( Game.FIRE );
        enter( 26 );
        while ( row() != event )
        {
            key( Game.RIGHT );
        }
        key( Game.FIRE );
        Game.waitFor( 47, 40000 );
    }

    /** Every stage, event, upgrade and reward item is open exactly when its threshold is reached. */
    private static void assertUnlocksFollowThresholds()
    {
        assertEventsFollowThresholds();
        long money = (long) SelectionHandler.totalScore + SelectionHandler.bonusCount;
        for ( int r = 2; r < SelectionHandler.cellStates.length; r++ )
        {
            for ( int c = 1; c < SelectionHandler.cellStates[r].length; c++ )
            {
                assertEquals( "upgrade " + r + "/" + c, money >= SelectionHandler.dataAh[r][c][0] * 10000,
                        SelectionHandler.cellStates[r][c] != 0 );
            }
        }
        for ( int r = 0; r < SelectionHandler.columnFlags.length; r++ )
        {
            assertEquals( "reward item " + r, SelectionHandler.counterBe >= GameTables.stageRewards[r][3],
                    SelectionHandler.columnFlags[r] != 0 );
        }
    }

    /** Each stage and event of a stage is open exactly when the experience reaches its threshold. */
    private static void assertEventsFollowThresholds()
    {
        for ( int s = 0; s < SelectionHandler.bankData.length; s++ )
        {
            for ( int k = 0; k < SelectionHandler.bankData[s].length; k++ )
            {
                assertEquals( "stage " + s + " event " + k, SelectionHandler.counterGw >= SelectionHandler.tableGn[s][k],
                        SelectionHandler.bankData[s][k] != 0 );
            }
        }
    }

    /** Waits for the state and for its first frame. */
    private static void enter( int state )
    {
        Game.waitFor( state, 20000 );
        frames( 2 );
    }

    /** Waits until n more frames have started, so the frames before them have run to the end. */
    private static void frames( int n )
    {
        int last = SelectionHandler.frameCounter + n;
        long end = System.currentTimeMillis() + 3000;
        while ( SelectionHandler.frameCounter < last && System.currentTimeMillis() < end )
        {
            Game.sleep( 5 );
        }
    }

    private static void keys( int[] codes )
    {
        for ( int i = 0; i < codes.length; i++ )
        {
            key( codes[i] );
        }
    }

    /**
     * A press and its release; the screens act on the release, which the game has taken by the time
     * this returns: the frame running now or the next one copies it and the one after acts on it.
     */
    private static void key( int code )
    {
        GloftASP4.game.keyPressed( code );
        GloftASP4.game.keyReleased( code );
        frames( 3 );
    }

    /** The cursor of the screen on top of the menu stack. */
    private static int row()
    {
        return SelectionHandler.menuSelection[SelectionHandler.menuDepth];
    }

    private static Object call( String name ) throws Exception
    {
        Method method = SelectionHandler.class.getDeclaredMethod( name, new Class[0] );
        method.setAccessible( true );
        return method.invoke( null, new Object[0] );
    }

    private static byte[] record() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore( "a4", true );
        byte[] record = store.getRecord( 1 );
        store.closeRecordStore();
        return record;
    }

    private static int savedInt( byte[] record, int offset )
    {
        return ( record[offset] & 0xff ) << 24 | ( record[offset + 1] & 0xff ) << 16 | ( record[offset + 2] & 0xff ) << 8
                | record[offset + 3] & 0xff;
    }
}
