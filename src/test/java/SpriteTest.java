/*
 * Drives race objects frame by frame without the frame loop: each test calls steer, move and the
 * contact methods itself and reads the fields they leave. track rebuilds the static race state in
 * SelectionHandler before every test, because Sprite reads the track, keys, mode and rival slots
 * from there, and a change made by one test would otherwise carry into the next. Keys are
 * simulated by writing held counts into keyStates. The rank helper repeats the place rule of the
 * race state, so the overtaking tests check places the way the results read them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Race objects on a short straight track of 20 segments, three 200-unit lanes: driving, contacts,
 * overtaking and the lap and rank values the win rules of state 47 read.
 */
public class SpriteTest
{
    /**
     * The frame step passed to every steer, move and driveRival call, so all tests advance by the
     * same amount per frame.
     */
    private static final int T = 273;

    /**
     * Rebuilt by track before each test and installed as SelectionHandler.player, so that collide
     * on another object acts on this car.
     */
    private Sprite player;

    @BeforeClass
    public static void device()
    {
        Emulator.start();
    }

    @Before
    public void track()
    {
        // A 20-segment track with zeroed per-segment tables; counterDh and counterDi are set to
        // plus and minus 200, and the lateral of 500 used below lies past both.
        SelectionHandler.trackLength = 20;
        SelectionHandler.arrayDm = new int[20];
        SelectionHandler.arrayDn = new int[20];
        SelectionHandler.cameraX = 300;
        SelectionHandler.byteDf = 3;
        SelectionHandler.counterDh = 200;
        SelectionHandler.counterDi = -200;
        // All keys released: a test holds a key by writing a nonzero count at its index (12 down,
        // 14 right, 5 the '4' key, 15 fire) and releases it by writing 0.
        SelectionHandler.keyStates = new byte[20];
        SelectionHandler.gameState = 47;
        SelectionHandler.gameMode = 0;
        SelectionHandler.finished = false;
        // Three laps: the laps test shows the race runs until lane passes counterEy, ending with
        // lane at counterEy + 1.
        SelectionHandler.counterEy = 3;
        SelectionHandler.activeCount = 7;
        SelectionHandler.counterBs = 0;
        SelectionHandler.flagEc = false;
        SelectionHandler.compactLayout = false;
        SelectionHandler.arrayAt = new int[20];
        // A fresh camera object and no boss, traffic or rival, so only a test that fills
        // cellArrayEj or cannon has anything to meet.
        SelectionHandler.cameraRig = new Sprite(5);
        SelectionHandler.boss = null;
        SelectionHandler.cellEe = null;
        SelectionHandler.cellEi = null;
        SelectionHandler.cellArrayEj = null;
        SelectionHandler.cannon = null;
        // All seven opponents get the same nonzero speed pair; the laps test sets them to zero
        // instead.
        for (int i = 0; i < 7; i++)
        {
            Sprite.opponentSpeeds[i][0] = Sprite.opponentSpeeds[i][1] = 20;
        }
        Sprite.slowTimer = 0;
        Sprite.effectTimer = 0;
        player = new Sprite(0);
        for (int i = 0; i < 4; i++)
        {
            // Speeds here run at 4096 units per m/s (204800 is 50 m/s below), so each threshold is
            // 14 m/s higher and the fourth, 229376, is the 56 m/s of the note.
            player.thresholds[i] = 57344 * (i + 1); // gears up to 56 m/s
        }
        player.maxValue = 1000;
        // Lane 0, the last segment, offset 1023: one unit before that segment ends, so the first
        // frame crosses the line and lane becomes 1, as the first test asserts.
        player.place(0, 19, 1023, 0);
        player.active = true;
        SelectionHandler.player = player;
    }

    /**
     * One frame of the player alone, in the order steer, move, then the barrier check; no rival is
     * moved.
     */
    private void drive(int frames)
    {
        for (int i = 0; i < frames; i++)
        {
            player.steer(T);
            player.move(T);
            player.collideTrack();
        }
    }

    /**
     * Counts the cars ahead of the player, 0 being the lead: the rival's own rank plus one while
     * it is active and less than 100 units behind. Example: rank 6 with the rival 324 behind gives
     * 6; once it is ahead, 7.
     */
    private int rank(Sprite rival)
    {
        // The rank rule of updateGameState for modes 0, 1 and 4.
        return rival.rank + (rival.active && rival.gapTo(player) > -100 ? 1 : 0);
    }

    @Test
    public void playerDrivesBrakesSteersAndBurnsNitro()
    {
        drive(20);
        int speed = player.phase;
        assertTrue(speed > 0);
        assertEquals(1, player.lane);
        assertEquals(2, player.state);
        assertTrue(player.distance > player.lastDistance);
        assertEquals(speed, player.speed);

        SelectionHandler.keyStates[12] = 5; // down held
        drive(3);
        assertTrue(player.phase < speed);
        SelectionHandler.keyStates[12] = 0;

        SelectionHandler.keyStates[14] = 5; // right held
        drive(5);
        int right = player.lateral;
        assertTrue(right > 0);
        assertEquals(1, player.facing);
        SelectionHandler.keyStates[14] = 0;
        SelectionHandler.keyStates[5] = 5; // '4' held
        drive(8);
        assertTrue(player.lateral < right);
        SelectionHandler.keyStates[5] = 0;

        drive(200);
        int top = player.phase;
        assertEquals(4, Sprite.score);
        // A full nitro charge: pressing fire spends all of it, and the boost then lifts the speed
        // past the top reached without it.
        SelectionHandler.counterBs = 4096;
        SelectionHandler.keyStates[15] = 1; // fire pressed
        drive(1);
        SelectionHandler.keyStates[15] = 0;
        assertEquals(0, SelectionHandler.counterBs);
        drive(20);
        assertTrue(Sprite.slowTimer > 0);
        assertTrue(player.phase > top);
        assertTrue(player.effectLevel >= 2);
    }

    @Test
    public void aRaceWonByTakedownsBeforeTheLineRollsTheCarToAStop()
    {
        drive(100);
        assertTrue(player.phase > 0);
        SelectionHandler.finished = true; // mode 1's third takedown, or mode 4's target
        // With finished set the car only slows: 100 frames bring phase to 0 and finishState to -1.
        drive(100);
        assertEquals(0, player.phase);
        assertEquals(-1, player.finishState);
    }

    @Test
    public void hittingTrafficSlowsThePlayerAndAHardHitWrecksIt()
    {
        // A traffic car 200 units ahead in the same lane and segment, at a fifth of the player's
        // speed: the hit trades speed between them and leaves the player at least 320 behind.
        Sprite car = new Sprite(4);
        SelectionHandler.cellArrayEj = new Sprite[] { car };
        player.place(1, 5, 0, 0);
        player.phase = 204800; // 50 m/s
        car.place(1, 5, 200, 0);
        car.phase = 40960; // 10 m/s
        car.active = true;
        car.collide();
        assertTrue(player.phase < 204800);
        assertTrue(car.phase > 40960);
        assertTrue(player.gapTo(car) <= -320);
        assertFalse(player.crashed);

        // A lower maxValue and a standing car 100 ahead turn the second hit into a wreck: state 1,
        // crashed, and the race moves to state 48.
        player.maxValue = 100;
        player.place(1, 8, 0, 0);
        player.phase = 204800;
        car.place(1, 8, 100, 0);
        car.phase = 0;
        Sprite.effectTimer = 0;
        car.collide();
        assertEquals(1, player.state);
        assertTrue(player.crashed);
        assertEquals(48, SelectionHandler.gameState);
    }

    @Test
    public void aContactCostsSpeedOnceAndAWreckedCarIsNoLongerHit()
    {
        Sprite car = new Sprite(4);
        SelectionHandler.cellArrayEj = new Sprite[] { car };
        player.place(1, 5, 0, 0);
        car.place(1, 5, 0, 0);
        car.active = true;
        player.phase = 204800;
        car.phase = 204800;
        int speed = 0;
        // The same overlap five times: speed keeps the phase after the first call, and the final
        // phase must equal it, so only the first call of a contact costs speed.
        for (int i = 0; i < 5; i++)
        {
            car.lateral = player.lateral + 100; // side by side, overlapping
            car.collide();
            speed = i == 0 ? player.phase : speed;
        }
        assertTrue(speed < 204800);
        assertEquals(speed, player.phase);

        // Pressed against the barrier: the knock costs speed, the scrape after it does not.
        int before = speed;
        for (int i = 0; i < 5; i++)
        {
            // 500 lies past the plus 200 set in track, so every call touches the barrier; as with
            // the car, only the first one slows it.
            player.lateral = 500;
            player.collideTrack();
            speed = i == 0 ? player.phase : speed;
        }
        assertTrue(speed < before);
        assertEquals(speed, player.phase);

        // Rammed from behind the car is taken down, and is no obstacle after that.
        car.place(1, 5, 100, 0);
        // The car 100 ahead at speed 0 is hit from behind and taken down (state 1); moveStep then
        // sets the gap back to exactly 100, and a second collide changes neither the player's
        // speed nor that gap.
        car.lateral = player.lateral;
        car.phase = 0;
        car.collide();
        assertEquals(1, car.state);
        car.moveStep(100 - car.gapTo(player));
        speed = player.phase;
        car.collide();
        assertEquals(speed, player.phase);
        assertEquals(100, car.gapTo(player));
    }

    @Test
    public void modeTwoBanksAFastStreakWhenTheSpeedDropsAndAtTheFinish()
    {
        // After 150 frames at full throttle in mode 2, bombCount 1 marks a streak running, with
        // nothing banked yet.
        SelectionHandler.gameMode = 2;
        SelectionHandler.counterEl = 0;
        SelectionHandler.bombCount = 0;
        player.place(1, 0, 0, 0);
        drive(150);
        assertEquals(1, SelectionHandler.bombCount);
        assertTrue(SelectionHandler.counterEm2 >= 4);
        assertEquals(0, SelectionHandler.counterEl);

        SelectionHandler.keyStates[12] = 5; // braking below 90 % of the top speed
        drive(10);
        SelectionHandler.keyStates[12] = 0;
        // Braking banks the streak into counterEl, at least 4000, and shows it in whole thousands:
        // 4000 gives the message +4.
        int banked = SelectionHandler.counterEl;
        assertTrue(banked >= 4000);
        assertEquals(0, SelectionHandler.bombCount);
        assertEquals("+" + banked / 1000, SelectionHandler.message);
        assertTrue(SelectionHandler.counterEp2 > 0);

        // Driving on over the line banks the new streak too, more than 1000 above the first.
        while (player.lane <= SelectionHandler.counterEy)
        {
            drive(1);
        }
        assertTrue(SelectionHandler.counterEl > banked + 1000);
        assertEquals(0, SelectionHandler.bombCount);
    }

    @Test
    public void aKnockEndsTheModeTwoStreakUnbankedAndCostsASecondInModeThree()
    {
        SelectionHandler.gameMode = 2;
        SelectionHandler.counterEl = 0;
        player.place(1, 0, 0, 0);
        drive(150);
        assertEquals(1, SelectionHandler.bombCount);
        // A barrier knock drops the running streak and its counter, and the next frame banks
        // nothing.
        player.lateral = 500;
        player.collideTrack();
        assertEquals(0, SelectionHandler.bombCount);
        assertEquals(0, SelectionHandler.counterEm2);
        drive(1);
        assertEquals(0, SelectionHandler.counterEl);

        // In mode 3 the same kind of knock, on the other side, adds 1 to bonusAccum.
        SelectionHandler.gameMode = 3;
        SelectionHandler.bonusAccum = 0;
        Sprite.effectTimer = 0;
        player.lateral = -500;
        player.collideTrack();
        assertEquals(1, SelectionHandler.bonusAccum);
    }

    @Test
    public void rivalOvertakesAStandingPlayerAndIsTakenDownBySlams()
    {
        Sprite rival = new Sprite(1);
        // The rival copies the player's car and sits in the cannon slot; spawnOpponents gives it
        // rank 6, and in sight it counts as 7.
        rival.copyFrom(player);
        SelectionHandler.cannon = rival;
        player.place(1, 2, 0, 0);
        Sprite.spawnOpponents();
        assertEquals(6, rival.rank);
        assertEquals(7, rank(rival));

        rival.place(1, 1, 700, 0); // just behind, still in sight
        rival.lateral = 200;
        rival.resetPath();
        assertEquals(6, rank(rival));
        SelectionHandler.keyStates[12] = 5; // the player stands on the brake
        // 40 frames: the player brakes to 0 while the rival drives by, so it ends ahead and counts
        // again.
        for (int i = 0; i < 40; i++)
        {
            player.steer(T);
            player.move(T);
            rival.driveRival(T);
            rival.move(T);
        }
        assertEquals(0, player.phase);
        assertTrue(rival.gapTo(player) > 0);
        assertEquals(7, rank(rival));

        // Side by side, the player slams into it until it is wrecked.
        SelectionHandler.keyStates[12] = 0;
        rival.place(player.lane, player.segment, player.segmentOffset, 0);
        rival.resetPath();
        int hits = 0;
        // Each round pushes the rival into an overlap while the player moves sideways at 600, then
        // moves it 400 away so the next round is a new contact; one slam is not enough, and 50
        // rounds cap the loop.
        while (rival.state != 1 && hits < 50)
        {
            rival.lateral = player.lateral + 100;
            rival.velZ = 0;
            player.velZ = 600;
            rival.collide();
            rival.lateral = player.lateral + 400;
            rival.collide();
            hits++;
        }
        assertTrue(hits > 1);
        assertEquals(1, rival.state);
        assertTrue(Sprite.frames[0][0] >= Sprite.frames[0][1]);
    }

    @Test
    public void modeFourRacesOneTargetSoItsPlaceStaysAMedal()
    {
        Sprite rival = new Sprite(1);
        rival.copyFrom(player);
        SelectionHandler.cannon = rival;
        SelectionHandler.gameMode = 4;
        // In mode 4 the rival is the only target and counts as the one car ahead.
        Sprite.spawnOpponents();
        assertEquals(1, rank(rival));
        // passed and left behind it stays the target: no next opponent takes its place
        rival.moveStep(-3 * 1024);
        // Three 1024-unit segments back, past the 100-unit window: its rank stays 0, so the
        // player's place is 0.
        rival.driveRival(T);
        assertEquals(0, rank(rival));
    }

    @Test
    public void lapsCountToTheFinishAndEachPassGainsAPlaceUpToTheLead()
    {
        Sprite rival = new Sprite(1);
        rival.copyFrom(player);
        SelectionHandler.cannon = rival;
        SelectionHandler.counterEy = 5;
        for (int i = 0; i < 7; i++)
        {
            Sprite.opponentSpeeds[i][0] = Sprite.opponentSpeeds[i][1] = 0; // as the stage loader rates them
        }
        Sprite.spawnOpponents();
        // Seven cars ahead at the start; both cars have the same stats, and each drop of one place
        // must come with the rival more than 100 behind, with 3000 frames as the cap.
        int place = rank(rival);
        assertEquals(7, place);
        int frames = 0;
        while (player.lane <= SelectionHandler.counterEy && frames < 3000)
        {
            player.steer(T);
            player.move(T);
            rival.driveRival(T);
            rival.move(T);
            // The same car on full throttle: one place at each pass of the opponent ahead.
            int now = rank(rival);
            assertTrue(now == place || now == place - 1 && rival.gapTo(player) <= -100);
            place = now;
            frames++;
        }
        // After lane passes counterEy (5), lane, lap and lives all read 6 and the player leads.
        assertEquals(0, place);
        assertEquals(SelectionHandler.counterEy + 1, player.lane);
        assertEquals(player.lane, player.lap);
        assertEquals(player.lane, player.lives);
        assertTrue(Sprite.checkpoint >= 1 && Sprite.checkpoint < player.checkpointDistances.length);

        // The first steer past the line sets finishState to -1 and crashed; the car then rolls,
        // for at most 100 frames, until phase is 0.
        player.steer(T);
        assertEquals(-1, player.finishState);
        assertTrue(player.crashed);
        for (int i = 0; i < 100 && player.phase > 0; i++)
        {
            player.steer(T);
            player.move(T);
        }
        assertEquals(0, player.phase); // the results wait for this
        // Distance equal to lastDistance: the last frame moved the car no further.
        assertFalse(player.distance != player.lastDistance);
    }
}
