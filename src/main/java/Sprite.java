/**
 * A game object of a race: the player's car (kind 0), the rival it races (1), a roaming rival
 * car (2), the police (3), civilian traffic (4), the helicopter that hovers ahead (5) and the
 * roadblock (6). SelectionHandler drives each object once per frame with the frame step t
 * (4096 = one second) and reads its position, speed, lap and rank values for the camera, the
 * HUD and the win rules.
 *
 * Track model: the stage loader fills SelectionHandler's segment tables; a segment is 1024
 * units long, an object sits at (lane = lap, segment, segmentOffset) and lateral (0 = road
 * centre, plus to the right, in the units of the road half-width cameraX). Speeds are m/s in
 * 12-bit fixed point (the unit scaleValue turns into km/h or mph); one metre is 64 units.
 *
 * Controls: the canvas holds one key at a time, so steering could never be combined with a held
 * throttle key: the car drives on full throttle by itself, down (8) brakes, left/right (4/6)
 * steer and a press of up, fire, 2 or 5 burns the nitro gauge (SelectionHandler.counterBs).
 *
 * Several callers name one value differently (the canvas slices were renamed one by one); the
 * names in the alias groups below hold the same value and are refreshed after every change.
 */
public final class Sprite
{
    private static final int SEG = 1024;
    /** Length of a car for contacts. */
    private static final int LEN = 320;
    /** Braking, 20 m/s per second. */
    private static final int BRAKE = 81920;
    /** Top speed of an object whose record gives none: 55 m/s. */
    private static final int DEFAULT_TOP = 225280;
    /** A rival passed and out of sight this far behind the player comes back NEXT ahead as the
     * next opponent; one this far ahead comes back behind as the opponent that follows. */
    private static final int BEHIND = 2 * LEN;
    private static final int NEXT = 3 * SEG / 2;
    private static final int FAR = 8 * SEG;
    private static final int TURN = 24;

    // Graphics hooks set by the race loader.
    static Button playerGraphics;
    /** Police car. */
    static Button cannonGraphics;
    /** Sparks and smoke: animation 0. */
    static Button effectGraphics;
    /** Traffic car, frame 0. */
    static Button impactGraphics;
    /** Shadow, frame 1. */
    static Button shadowGraphics;
    /** Helicopter, frame 0. */
    static Button pickupGraphics;
    /** Add-on drawn over the player's car, animations stats[10] and stats[11]. */
    static Button overlayGraphics;
    /** What drawWeather draws splashes with (its animation 2): the effect sprite. */
    static Button effects;

    // Per-level data the canvas nulls when it releases a race; nothing here fills them.
    static Object frameCache;
    static Object moduleCache;
    static Object offsetCache;
    static Object widthCache;
    static Object heightCache;
    static Object flagCache;
    static Object paletteCache;
    static Object animCache;
    static Object timingCache;
    static Object byteTables;
    static Object sharedTable;
    static Object[] tableCache;

    /** Colour tables of the player's car record. */
    static byte[][] palettes;
    /** Effect slots {effect id, age}; the stage loader makes eight fresh ones per level. */
    static int[][] animTable = new int[8][2];
    /** Row 0: {damage, durability} of the rival; a takedown comes when damage reaches it. */
    static int[][] frames = { { 0, 1 } };
    /** Per opponent, by race position, {current, base} rating: it races at 80 + rating / 2 percent
     * of its top speed (the duel's one rival at 95 + rating / 2); the current value leans against
     * its lead on the player. */
    static int[][] opponentSpeeds = new int[7][2];
    /** The player's next lap checkpoint, an index into its checkpointDistances (at least 1). */
    static int checkpoint = 1;
    /** Extra scale of bodies and of shadows drawn through drawScaledSprite, 4096 = 1. */
    static int scaleFactor = 4096;
    static int depthFactor = 4096;
    /** Hits the player took; time left in which another hit does no damage. */
    static int effectCount;
    static int effectTimer;
    /** Traffic cars spawned so far; index of the traffic car last passed closely, -1 none. */
    static int eventCount;
    static int eventTarget = -1;
    /** Lane of the next traffic car. */
    static int fadeFrames;
    /** The player's gear, shown on the HUD. */
    static int score = 1;
    /** Nitro time left. */
    static int slowTimer;
    /** Lane the rival is heading for, -1 none yet. */
    static int targetLane = -1;

    private static final int[] effectRate = new int[8];
    private static final int[] effectLife = new int[8];
    private static int opponentTotal = 1;
    private static final int[] box = new int[4];

    /** Kind, 0..6 (see the class comment). */
    int type;
    /** 0 = the rival the mode-4 win needs, 1 = any other object. */
    int variant;
    /** In play and drawn. */
    boolean active;
    /** 0 placed, 2 racing, 1 wrecked; level is the same value. */
    int state;
    int level;
    int previousState;

    // Track position. segment = trackIndex = position; segmentOffset = depth = x = row =
    // trackOffset; lateral = angle = lateralPos; lane (the lap, 1 on the first) = lap = lives.
    int lane;
    int lap;
    int lives;
    int segment;
    int trackIndex;
    int position;
    int segmentOffset;
    int depth;
    int x;
    int row;
    int trackOffset;
    int lateral;
    int angle;
    int lateralPos;
    /** Height above the road. */
    int height;
    /** Race distance from the start line (negative before it) and its value a frame ago. */
    int distance;
    int lastDistance;
    int[] checkpointDistances;
    /** Line crossings timed so far (the canvas starts flying-start modes at -1). */
    int lapIndex;
    /** -1 once the race is over for the player (past the last line, or won before it), 0 before. */
    int finishState;

    /** Forward speed; velX is the same value. */
    int phase;
    int velX;
    /** Speed shown on the HUD: the forward speed, or the revs the intro sets. */
    int speed;
    /** Sideways speed, units per second. */
    int velZ;
    /** Throttle, 0..4096. */
    int charge;
    /** Cruise speed of the flying start (modes 2 and 3). */
    int topSpeed;
    /** Heading against the road (2048 a turn), steering side -1/0/1, effect level 0..3. */
    int direction;
    int facing;
    int effectLevel;
    /** Collisions off: wrecked, or the player after the finish. */
    boolean crashed;
    /** Wrecked (drawn on its roof). */
    boolean hidden;
    /** Controls locked while pose (spin time) runs. */
    boolean locked;
    int pose;
    /** Race position counted from 0: opponents ahead of the one this rival stands for. */
    int rank;
    int screenX;
    int screenY;
    int posX;
    int posY;
    /** Camera view; the intro switches it. */
    int viewIndex;

    // Car record ("/7"), read by the canvas.
    boolean isFlying;
    int mass;
    /** Grip: damps the drift in curves. */
    int weight;
    /** Top speeds of gears 1-4; factors is the same array (upgrades raise them). */
    int[] thresholds;
    int[] factors;
    /** Acceleration curve: the speed after 0, 1, 2 ... seconds of full throttle. */
    int[] steps;
    /** [0] acceleration and [1] handling (4096 = 100 %), [2] durability, [6] width in percent of
     * a car (set for kinds 2 and 6), [9] ramming strength, [10]/[11] add-on animations. */
    short[] stats;
    int maxValue;
    byte tier;
    /** Share of its speed the car loses off the road and at barriers, 4096 = 1 (upgrades lower it). */
    int rate;

    private int damage;
    private boolean brake;
    private int steerDir;
    private int cap;
    private int cruise;
    private int home;
    private int revs;
    private int timer;
    private int lastSpeed;
    private int lastGap;
    /** Lap already counted into lapIndex. */
    private int countedLane;
    /** Mode 2: time of the running speed streak (4096 = one second). */
    private int streak;
    private int drawScale = 4096;
    private boolean touching;
    private boolean atWall;
    private boolean nearMissed;

    Sprite(int kind)
    {
        type = kind;
        variant = kind == 1 ? 0 : 1;
        init(0, 0, 0, 0);
    }

    /** Clears the car record and puts the object at lap, segment, offset, lateral. */
    void init(int lap, int seg, int off, int lat)
    {
        thresholds = new int[4];
        factors = thresholds;
        steps = null;
        stats = null;
        rate = 4096;
        mass = 0;
        weight = 0;
        maxValue = 0;
        tier = 0;
        isFlying = false;
        lane = lap;
        countedLane = lap;
        segment = seg;
        segmentOffset = off;
        lateral = lat;
        damage = 0;
        sync();
    }

    /** Takes over another car's record, with its own copies of the tables it may change. */
    void copyFrom(Sprite o)
    {
        if (o.stats != null)
        {
            stats = new short[o.stats.length];
            System.arraycopy(o.stats, 0, stats, 0, stats.length);
        }
        System.arraycopy(o.thresholds, 0, thresholds, 0, 4);
        steps = o.steps;
        mass = o.mass;
        weight = o.weight;
        maxValue = o.maxValue;
        tier = o.tier;
        isFlying = o.isFlying;
        rate = o.rate;
    }

    /**
     * Puts the object at rest on the road centre at lap, segment, offset, moved on by ahead units
     * (a negative offset counts back over earlier segments): the race start, a respawn.
     */
    void place(int lap, int seg, int off, int ahead)
    {
        lane = lap;
        segment = seg;
        segmentOffset = 0;
        advance(off + ahead);
        lateral = 0;
        velZ = 0;
        phase = 0;
        speed = 0;
        charge = 0;
        state = 0;
        crashed = false;
        hidden = false;
        locked = false;
        pose = 0;
        damage = 0;
        touching = false;
        if (type == 0)
        {
            finishState = 0;
            streak = 0;
            int n = Math.max(SelectionHandler.counterEy, 1) + 2;
            checkpointDistances = new int[n];
            for (int i = 0; i < n; i++)
            {
                checkpointDistances[i] = i * (SelectionHandler.trackLength << 10);
            }
        }
        sync();
        lastDistance = distance;
        countedLane = lane;
    }

    /** Puts this object dist units ahead of o, racing at its speed. */
    void attach(Sprite o, int dist)
    {
        place(o.lane, o.segment, o.segmentOffset, dist);
        lateral = o.lateral;
        phase = o.phase;
        direction = o.direction;
        state = 2;
        active = true;
        lastGap = gapTo(SelectionHandler.player);
        sync();
    }

    void release()
    {
        active = false;
        stats = null;
        steps = null;
        thresholds = null;
        factors = null;
        checkpointDistances = null;
    }

    /** The rival after a respawn: undamaged and racing again. */
    void resetPath()
    {
        damage = 0;
        frames[0][0] = 0;
        state = 2;
        crashed = false;
        hidden = false;
        velZ = 0;
        targetLane = -1;
        lastGap = gapTo(SelectionHandler.player);
        sync();
    }

    /** Race distance of this object minus o's: positive while this one is ahead. */
    int gapTo(Sprite o)
    {
        return distance - o.distance;
    }

    /** Opponents still ahead of the player, counting this rival if it is. */
    int getRemaining()
    {
        return rank + (gapTo(SelectionHandler.player) > 0 ? 1 : 0);
    }

    /** Moves the object d units along the track (no physics). */
    void moveStep(int d)
    {
        advance(d);
        sync();
    }

    // ---- the player ----------------------------------------------------------------------

    /** Reads the key slots into throttle, brake, steering and nitro for this frame. */
    void steer(int t)
    {
        previousState = state;
        byte[] k = SelectionHandler.keyStates;
        int top = topOf();
        steerDir = 0;
        brake = false;
        charge = 4096;
        if (pose > 0)
        {
            pose -= t;
            if (pose <= 0)
            {
                pose = 0;
                locked = false;
            }
        }
        if (slowTimer > 0)
        {
            slowTimer = Math.max(slowTimer - t, 0);
        }
        if (lane > SelectionHandler.counterEy || SelectionHandler.finished)
        {
            // Past the last line, or the race won by takedowns before it (modes 1 and 4): no
            // more contacts, roll out to a stop (the results wait for it).
            finishState = -1;
            crashed = true;
            charge = 0;
            brake = true;
        }
        else if (SelectionHandler.gameState == 50)
        {
            // Flying-start intro (modes 2 and 3): roll towards the line at the cruise speed.
            top = topSpeed;
            charge = phase < topSpeed ? 4096 : 0;
        }
        else if (locked || state == 1)
        {
            charge = 0;
        }
        else
        {
            if (k[13] > 0 || k[5] > 0)
            {
                steerDir = -1;
            }
            else if (k[14] > 0 || k[7] > 0)
            {
                steerDir = 1;
            }
            brake = k[12] > 0 || k[9] > 0;
            if (brake)
            {
                charge = 0;
            }
            if ((k[11] == 1 || k[15] == 1 || k[3] == 1 || k[6] == 1)
                    && slowTimer <= 0 && SelectionHandler.counterBs >= 1024)
            {
                // The whole gauge burns at once; the HUD drains its trail over slowTimer.
                slowTimer = SelectionHandler.counterBs * 3;
                SelectionHandler.counterBs = 0;
            }
        }
        if (slowTimer > 0)
        {
            top += top >> 2;
        }
        cap = top;
        facing = steerDir;
    }

    /** Revs the engine in the intro: the HUD shows the revs as a speed (the canvas moves the
     * needle that the launch test reads). */
    void update(int t)
    {
        revs = Math.min(revs + t + (t >> 1), 4096);
        speed = 200 + (int) ((long) topOf() * revs >> 13);
    }

    /** One frame of motion: speed from throttle, brake, slope and road, then sideways and along. */
    void move(int t)
    {
        lastDistance = distance;
        if (type == 0)
        {
            tickEffects();
            if (effectTimer > 0)
            {
                effectTimer -= t;
            }
        }
        int v = phase;
        int top = cap;
        boolean offRoad = lateral > SelectionHandler.cameraX || lateral < -SelectionHandler.cameraX;
        if (offRoad)
        {
            top = top * 2 / 5;
            v -= ((v >> 3) * rate >> 12) * t >> 12;
        }
        if (brake)
        {
            v -= BRAKE * t >> 12;
        }
        else if (v < top && charge > 0)
        {
            v = Math.min(v + ((accel(v, top) * charge >> 12) * t >> 12), top);
        }
        if (v > top)
        {
            v = Math.max(v - Math.max((v - top) * t >> 11, BRAKE / 4 * t >> 12), top);
        }
        // Uphill slows, downhill speeds up: about 2 m/s per second on the steepest slope.
        v -= SelectionHandler.arrayDn[segment] * 100 * t >> 12;
        if (v < 0)
        {
            v = 0;
        }
        phase = v;
        speed = v;

        int grip = v >= 61440 ? 4096 : (v << 12) / 61440;
        int handling = stats != null ? 2048 + (stats[1] >> 1) : 4096;
        int target = (steerDir * laneWidth() * 3 * grip >> 12) * handling >> 12;
        int ease = (target - velZ) * Math.min(t * 6, 4096) >> 12;
        velZ = ease == 0 ? target : velZ + ease;
        int drift = 0;
        if (type == 0)
        {
            // A curve carries the car to its outside (a positive curve bends left).
            drift = (SelectionHandler.arrayDm[segment] * (v >> 12) * 5 >> 6) * 4096 / (4096 + Math.max(weight, 0));
        }
        lateral += (velZ + drift) * t >> 12;
        direction = Math.max(-256, Math.min(256, velZ * 326 / Math.max(v >> 6, 64)));

        int oldLane = lane;
        advance(v * t >> 18);
        if (type == 0)
        {
            lapIndex += lane - countedLane;
            countedLane = lane;
            if (lane != oldLane)
            {
                // The HUD redraws its lap group (bit 8) only when flagged.
                SelectionHandler.counterBy |= 8;
            }
            if (state == 0 && lane >= 1 && !crashed)
            {
                state = 2;
            }
            int top0 = topOf();
            effectLevel = slowTimer > 0 ? (v > top0 ? 3 : 2) : (v > top0 * 9 / 10 ? 1 : 0);
            int gear = 1;
            for (int i = 0; i < 3; i++)
            {
                if (v > thresholds[i])
                {
                    gear++;
                }
            }
            score = gear;
            if (SelectionHandler.gameMode == 2)
            {
                keepStreak(t, v >= top0 * 9 / 10 && lane <= SelectionHandler.counterEy);
            }
            if (v != lastSpeed)
            {
                // Likewise its speedometer group (bit 0x10000).
                SelectionHandler.counterBy |= 0x10000;
                lastSpeed = v;
            }
        }
        sync();
        if (type == 0 && checkpointDistances != null)
        {
            checkpoint = Math.max(1, Math.min(lane, checkpointDistances.length - 1));
        }
    }

    /** Keeps the object between the barriers one lane beyond each road edge. */
    void collideTrack()
    {
        int wall = SelectionHandler.cameraX + laneWidth() - halfWidth();
        if (lateral > wall || lateral < -wall)
        {
            int side = lateral > 0 ? 1 : -1;
            lateral = side * wall;
            int into = Math.max(velZ * side, 0);
            velZ = -side * (into >> 1);
            int loss = (phase >> 3) * rate >> 12;
            if (!atWall)
            {
                // The knock costs speed once; scraping along the barrier after it does not.
                atWall = true;
                phase -= loss;
                if (type == 0)
                {
                    SelectionHandler.startShake(2048, 4, 2, 2);
                    play(1, 4096, false, 6);
                }
                // A lane is about three metres wide.
                hurt(((loss >> 12) + into * 3 / laneWidth()) * 10);
            }
            sync();
        }
        else
        {
            atWall = false;
        }
    }

    /** Contact of this object with the player: speeds and sides exchanged, damage, events. */
    void collide()
    {
        Sprite p = SelectionHandler.player;
        if (!active || p == null || crashed)
        {
            return;
        }
        int gap = gapTo(p);
        int side = lateral - p.lateral;
        int reach = halfWidth() + p.halfWidth();
        int absGap = Math.abs(gap);
        int absSide = Math.abs(side);
        if (absGap >= LEN || absSide >= reach)
        {
            touching = false;
            if (absGap > LEN * 2)
            {
                nearMissed = false;
            }
            else if (!nearMissed && (type == 4 || type == 2) && state != 1 && absGap < LEN
                     && absSide < reach + (laneWidth() >> 1) && p.phase > 125000)
            {
                nearMissed = true;
                Sprite[] traffic = SelectionHandler.cellArrayEj;
                for (int i = 0; traffic != null && i < traffic.length; i++)
                {
                    if (traffic[i] == this)
                    {
                        eventTarget = i;
                    }
                }
                SelectionHandler.triggerEvent(0);
            }
            return;
        }
        int mp = p.effectiveMass();
        int mt = effectiveMass();
        int impact;
        int hitType;
        if (reach - absSide < (LEN - absGap) >> 1)
        {
            // Side by side: pushed apart, the harder-moving one shoves the other.
            int sign = side >= 0 ? 1 : -1;
            int push = ((reach - absSide) >> 1) + 1;
            lateral += sign * push;
            p.lateral -= sign * push;
            int rel = (p.velZ - velZ) * sign;
            if (rel > 0)
            {
                velZ += (int) ((long) sign * rel * mp / (mp + mt));
                p.velZ -= (int) ((long) sign * rel * mt / (mp + mt));
            }
            impact = (Math.abs(rel) << 12) * 3 / laneWidth();
            if (!touching)
            {
                phase -= phase >> 4;
                p.phase -= p.phase >> 4;
            }
            hitType = 1;
        }
        else
        {
            // Nose to tail: the faster one hands speed to the slower, both bounce apart.
            Sprite back = gap > 0 ? p : this;
            Sprite front = gap > 0 ? this : p;
            int mb = back.effectiveMass();
            int mf = front.effectiveMass();
            int vb = back.phase;
            int vf = front.phase;
            impact = Math.max(vb - vf, 0);
            if (impact > 0)
            {
                int common = (int) (((long) vb * mb + (long) vf * mf) / (mb + mf));
                int bounce = impact >> 3;
                back.phase = Math.max(common - bounce, 0);
                front.phase = common + bounce;
            }
            int overlap = LEN - absGap;
            front.advance(overlap >> 1);
            back.advance(-(overlap - (overlap >> 1)));
            front.sync();
            back.sync();
            hitType = gap > 0 ? 2 : 3;
        }
        sync();
        p.sync();
        if (touching)
        {
            return;
        }
        touching = true;
        if (impact >> 5 > p.pose)
        {
            // A hard knock spins the player out for a moment.
            p.pose = impact >> 5;
            p.locked = true;
        }
        SelectionHandler.startShake(impact > 61440 ? 3072 : 1024, impact > 61440 ? 6 : 3, 2, 2);
        play(1, 4096, false, 6);
        p.hurt((impact >> 12) * ram() / 10);
        hurt((impact >> 12) * p.ram() / 10);
        if (state != 1)
        {
            SelectionHandler.onHit(this, hitType);
        }
    }

    // ---- opponents, police, traffic, helicopter, roadblock --------------------------------------

    /** The rival: races at its rating, keeps a free lane, and stands for the next opponent
     * ahead once the player has passed it (or behind, once it pulls far ahead): the place
     * changes at each pass, the object moves out of sight. */
    void driveRival(int t)
    {
        previousState = state;
        Sprite p = SelectionHandler.player;
        brake = false;
        steerDir = 0;
        if (state == 0 || p == null)
        {
            charge = 0;
            cap = 0;
            return;
        }
        if (state != 1 && frames[0][0] >= frames[0][1])
        {
            takedown();
        }
        int gap = gapTo(p);
        if (state == 1)
        {
            charge = 0;
            cap = 0;
            brake = true;
        }
        else
        {
            int[] row = opponentSpeeds[Math.max(0, Math.min(rank, opponentSpeeds.length - 1))];
            row[0] = row[1] - Math.max(-10, Math.min(10, gap / SEG * 2));
            cap = (int) ((long) topOf() * ((SelectionHandler.gameMode == 5 ? 95 : 80) + row[0] / 2) / 100);
            charge = 4096;
            steerTo(freeLane());
            if (lastGap > 0 && gap <= 0 && gap > -SEG && active)
            {
                SelectionHandler.triggerEvent(1);
            }
        }
        lastGap = gap;
        facing = steerDir;
        if (SelectionHandler.gameMode == 5)
        {
            active = gap < 10 * SEG && gap > -10 * SEG;
        }
        else if (gap < -BEHIND && rank > 0)
        {
            rank--;
            recycle(p, NEXT);
        }
        else if (gap > FAR && rank + 1 < opponentTotal)
        {
            rank++;
            recycle(p, 64 - BEHIND);
        }
    }

    /** The roaming rival car: turns up ahead every ten seconds while traffic runs. */
    void driveAi(int t)
    {
        previousState = state;
        Sprite p = SelectionHandler.player;
        brake = false;
        steerDir = 0;
        charge = 0;
        cap = 0;
        if (p == null)
        {
            return;
        }
        if (!active)
        {
            timer += t;
            if (timer > 40960 && SelectionHandler.flagEc)
            {
                timer = 0;
                spawnAhead(p, 10 * SEG, topOf(p) * 3 / 5);
            }
            return;
        }
        int gap = gapTo(p);
        if (state == 1)
        {
            brake = true;
        }
        else
        {
            // Keeps its lane, but moves across to block a player coming up behind it; with the
            // player on its tail it holds its line.
            charge = 4096;
            cap = cruise;
            if (gap <= 0 || gap > 2 * LEN)
            {
                steerTo(gap > 0 && gap < 3 * SEG ? p.lateral : home);
            }
        }
        if (gap < -2 * SEG || gap > 20 * SEG)
        {
            active = false;
        }
    }

    /** The police: chases the player and rams it; gives up once left fifteen segments behind. */
    void driveChaser(int t)
    {
        previousState = state;
        Sprite p = SelectionHandler.player;
        brake = false;
        steerDir = 0;
        charge = 0;
        cap = 0;
        if (!active || p == null)
        {
            return;
        }
        if (state == 1)
        {
            brake = true;
        }
        else
        {
            int gap = gapTo(p);
            cap = gap > 0 ? p.phase * 9 / 10 : topOf() * 23 / 20;
            charge = 4096;
            if (gap <= 0)
            {
                // Once ahead it keeps its line and drops back for another run.
                steerTo(p.lateral);
            }
            if (gap < -15 * SEG)
            {
                active = false;
            }
        }
        facing = steerDir;
    }

    /** The helicopter: hovers six segments ahead of the player until its time is up. */
    void follow(int t)
    {
        Sprite p = SelectionHandler.player;
        if (!active || p == null)
        {
            return;
        }
        timer -= t;
        if (timer <= 0)
        {
            active = false;
            return;
        }
        int lat = lateral;
        place(p.lane, p.segment, p.segmentOffset, 6 * SEG);
        lateral = lat + ((p.lateral - lat) * Math.min(t * 2, 4096) >> 12);
        phase = p.phase;
        state = 2;
        sync();
    }

    /** A traffic car: cruises in its lane, and comes back ahead once the player has passed it. */
    void animate(int t)
    {
        previousState = state;
        Sprite p = SelectionHandler.player;
        if (p == null)
        {
            return;
        }
        if (!active)
        {
            timer -= t;
            if (timer <= 0 && SelectionHandler.flagEc)
            {
                spawnAhead(p, (8 + (eventCount & 3)) * SEG, topOf(p) * (35 + 5 * (eventCount & 3)) / 100);
            }
            return;
        }
        brake = state == 1;
        charge = brake ? 0 : 4096;
        cap = brake ? 0 : cruise;
        steerDir = 0;
        move(t);
        int gap = gapTo(p);
        if (gap < -2 * SEG || gap > 16 * SEG)
        {
            active = false;
            timer = 8192;
        }
    }

    /** The roadblock: stops a player who runs into it, and goes once passed. */
    void updateEffect(int t)
    {
        Sprite p = SelectionHandler.player;
        if (!active || p == null)
        {
            return;
        }
        int gap = gapTo(p);
        if (gap < -2 * SEG)
        {
            active = false;
            return;
        }
        if (!p.crashed && Math.abs(gap) < LEN && Math.abs(lateral - p.lateral) < halfWidth() + p.halfWidth())
        {
            if (!touching)
            {
                touching = true;
                int impact = p.phase;
                p.phase >>= 2;
                if (gap > 0)
                {
                    p.moveStep(-(LEN - gap));
                }
                SelectionHandler.startShake(3072, 6, 3, 3);
                play(1, 4096, false, 6);
                p.hurt((impact >> 12) * ram() / 10);
                SelectionHandler.onHit(this, 2);
            }
        }
        else
        {
            touching = false;
        }
    }

    // ---- spawning and resets ------------------------------------------------------------------

    /** Race start: the rival on the grid beside the player as the last of the opponents; in
     * modes 4 and 5 it is the one target (no field: the place, and so the medal, is 0 or 1). */
    static void spawnOpponents()
    {
        Sprite p = SelectionHandler.player;
        Sprite c = SelectionHandler.cannon;
        opponentTotal = SelectionHandler.gameMode == 5 || SelectionHandler.gameMode == 4 ? 1 : SelectionHandler.activeCount;
        targetLane = -1;
        if (p != null && c != null)
        {
            boolean duel = SelectionHandler.gameMode == 5;
            c.place(p.lane, p.segment, p.segmentOffset, duel ? 0 : LEN + 64);
            c.lateral = duel ? 0 : laneWidth();
            c.rank = opponentTotal - 1;
            c.variant = 0;
            c.phase = 0;
            c.charge = 0;
            c.state = duel ? 0 : 2;
            c.active = !duel;
            c.hidden = false;
            c.lastGap = c.gapTo(p);
            c.sync();
            frames[0][0] = 0;
            frames[0][1] = c.durability();
        }
        Sprite[] others = { SelectionHandler.boss, SelectionHandler.cellEe, SelectionHandler.cellEi,
                            SelectionHandler.cameraRig };
        for (int i = 0; i < others.length; i++)
        {
            if (others[i] != null)
            {
                others[i].active = false;
                others[i].timer = 0;
            }
        }
    }

    /** Race start: the traffic cars ahead (where the stage has traffic), counters cleared. */
    static void resetTraffic()
    {
        effects = effectGraphics;
        eventCount = 0;
        eventTarget = -1;
        effectCount = 0;
        effectTimer = 0;
        slowTimer = 0;
        score = 1;
        clearEffects();
        spawnTrafficAhead();
    }

    /** Respawn: traffic put ahead again, near misses forgotten. */
    static void resetTargets()
    {
        eventTarget = -1;
        effectTimer = 0;
        spawnTrafficAhead();
    }

    /** End of a wreck: traffic, the roaming rival and the police leave the road. */
    static void resetAll()
    {
        Sprite[] traffic = SelectionHandler.cellArrayEj;
        for (int i = 0; traffic != null && i < traffic.length; i++)
        {
            traffic[i].active = false;
        }
        if (SelectionHandler.boss != null)
        {
            SelectionHandler.boss.active = false;
        }
        if (SelectionHandler.cellEe != null)
        {
            SelectionHandler.cellEe.active = false;
        }
    }

    /** A wreck: everything on the road stops where it is. */
    static void clearAll()
    {
        Sprite[] all = objects();
        for (int i = 0; i < all.length; i++)
        {
            all[i].phase = 0;
            all[i].speed = 0;
            all[i].velZ = 0;
            all[i].charge = 0;
            all[i].sync();
        }
    }

    /** Sends the police after the player, three segments behind it. */
    static void resetCell()
    {
        Sprite c = SelectionHandler.cellEe;
        Sprite p = SelectionHandler.player;
        if (c == null || p == null || c.active)
        {
            return;
        }
        c.place(p.lane, p.segment, p.segmentOffset, -3 * SEG);
        c.lateral = p.lateral + laneWidth();
        c.phase = p.phase;
        c.state = 2;
        c.hidden = false;
        c.active = true;
        c.sync();
    }

    /** Sends the helicopter for twenty seconds. */
    static void resetCamera()
    {
        Sprite c = SelectionHandler.cameraRig;
        Sprite p = SelectionHandler.player;
        if (c == null || p == null)
        {
            return;
        }
        c.active = true;
        c.timer = 81920;
        c.height = 900;
        c.lateral = p.lateral;
        c.follow(0);
    }

    /** Puts the roadblock twelve segments ahead, across the half of the road the player is on. */
    static void pulse()
    {
        Sprite c = SelectionHandler.cellEi;
        Sprite p = SelectionHandler.player;
        if (c == null || p == null || c.active)
        {
            return;
        }
        c.place(p.lane, p.segment, p.segmentOffset, 12 * SEG);
        c.lateral = p.lateral >= 0 ? SelectionHandler.cameraX >> 1 : -(SelectionHandler.cameraX >> 1);
        c.phase = 0;
        c.touching = false;
        c.active = true;
        c.sync();
    }

    // ---- effects ------------------------------------------------------------------------------

    /** Starts effect id at the player: rate/4096 steps a frame, for life steps unless it loops. */
    static void play(int id, int rate, boolean loop, int life)
    {
        for (int i = 0; i < animTable.length && i < effectLife.length; i++)
        {
            if (effectLife[i] == 0)
            {
                animTable[i][0] = id;
                animTable[i][1] = 0;
                effectRate[i] = rate;
                effectLife[i] = loop ? -life : life;
                return;
            }
        }
    }

    static void clearEffects()
    {
        for (int i = 0; i < effectLife.length; i++)
        {
            effectLife[i] = 0;
        }
        effectTimer = 0;
    }

    /** The intro frame: effects run, the revs fall back when no key holds them. */
    static void updateAll(int t)
    {
        tickEffects();
        Sprite p = SelectionHandler.player;
        if (p != null && p.revs > 0)
        {
            p.revs = Math.max(p.revs - (t >> 1), 0);
        }
    }

    private static void tickEffects()
    {
        for (int i = 0; i < animTable.length && i < effectLife.length; i++)
        {
            if (effectLife[i] != 0)
            {
                animTable[i][1] += effectRate[i];
                if (effectLife[i] > 0 && animTable[i][1] >> 12 >= effectLife[i])
                {
                    effectLife[i] = 0;
                }
            }
        }
    }

    // ---- drawing ------------------------------------------------------------------------------

    /**
     * Projects the object onto the road slice offset slices from the camera (the slice tables
     * computeTrackSlices fills); false when it lies before the near plane.
     */
    boolean project(int offset)
    {
        int z = SelectionHandler.arrayDn2[offset] + (SelectionHandler.arrayDq[offset] * segmentOffset >> 12);
        if (z < 500)
        {
            return false;
        }
        int wx = SelectionHandler.arrayDm2[offset] + (SelectionHandler.arrayDp[offset] * segmentOffset >> 12) + lateral;
        int wy = SelectionHandler.arrayDo[offset] + (SelectionHandler.arrayDr[offset] * segmentOffset >> 12) + height;
        int s = (SelectionHandler.focalLength << 12) / z;
        screenX = 120 + (wx * s >> 12);
        screenY = SelectionHandler.horizonY - (wy * s >> 12);
        posX = screenX;
        posY = screenY;
        // Full size at the player's distance behind the camera, like the roadside decor.
        drawScale = (640 + SelectionHandler.cameraOffset << 12) / z;
        return true;
    }

    void draw()
    {
        ScaledGraphics g = SelectionHandler.renderer;
        boolean turning = direction > TURN || direction < -TURN;
        int flags = direction < -TURN ? 1 : 0;
        if (pose > 0 && (pose >> 9 & 1) != 0)
        {
            flags ^= 1;
        }
        if (hidden)
        {
            flags |= 2;
        }
        int s = Math.min(drawScale * scaleFactor >> 12, 8192);
        switch (type)
        {
            case 0:
                if (playerGraphics != null)
                {
                    playerGraphics.paintFrame(g, playerGraphics.getAnimFrame(turning ? 2 : 1, 0), screenX, screenY, flags);
                }
                if (overlayGraphics != null && stats != null)
                {
                    overlayGraphics.paintFrame(g, overlayGraphics.getAnimFrame(stats[turning ? 11 : 10], 0), screenX, screenY, flags);
                }
                drawEffects(g);
                break;
            case 1:
                SelectionHandler.drawScaledSprite(turning ? 0 : 1, s, screenX, screenY, flags);
                break;
            case 2:
                SelectionHandler.drawScaledSprite(state == 1 ? 3 : 2, s, screenX, screenY, flags);
                break;
            case 3:
                if (cannonGraphics != null)
                {
                    cannonGraphics.paintFrame(g, 0, screenX, screenY, flags);
                }
                break;
            case 4:
                if (impactGraphics != null)
                {
                    impactGraphics.paintFrame(g, 0, screenX, screenY, flags);
                }
                break;
            case 6:
                SelectionHandler.drawScaledSprite(4, s, screenX, screenY, 0);
                break;
            default:
                break;
        }
    }

    void drawShadow()
    {
        if (type == 0)
        {
            if (shadowGraphics != null)
            {
                shadowGraphics.paintFrame(SelectionHandler.renderer, 1, screenX, screenY, 0);
            }
        }
        else
        {
            SelectionHandler.drawScaledSprite(5, Math.min(drawScale * depthFactor >> 12, 8192), screenX, screenY, 0);
        }
    }

    /** The helicopter, drawn above the road at slice 2. */
    void render()
    {
        if (pickupGraphics == null)
        {
            return;
        }
        int z = SelectionHandler.arrayDn2[2];
        if (z < 500)
        {
            return;
        }
        int s = (SelectionHandler.focalLength << 12) / z;
        screenX = 120 + ((SelectionHandler.arrayDm2[2] + lateral) * s >> 12);
        screenY = SelectionHandler.horizonY - ((SelectionHandler.arrayDo[2] + height) * s >> 12);
        pickupGraphics.paintFrame(SelectionHandler.renderer, 0, screenX, screenY, SelectionHandler.frameCount >> 1 & 1);
    }

    /** Draws frame of b at x, y with only its left elapsed/total part shown. */
    static void drawReveal(Button b, int frame, int x, int y, int elapsed, int total)
    {
        b.getFrameBounds(box, frame, x, y, 0);
        int w = (box[2] - box[0]) * Math.max(0, Math.min(elapsed, total)) / total;
        int cx = ScaledGraphics.getClipX();
        int cy = ScaledGraphics.getClipY();
        int cw = ScaledGraphics.getClipWidth();
        int ch = ScaledGraphics.getClipHeight();
        ScaledGraphics.clipRect(box[0], box[1], w, box[3] - box[1]);
        b.paintFrame(SelectionHandler.renderer, frame, x, y, 0);
        ScaledGraphics.setClip(cx, cy, cw, ch);
    }

    private void drawEffects(ScaledGraphics g)
    {
        if (effectGraphics == null)
        {
            return;
        }
        int n = effectGraphics.getAnimLength(0);
        for (int i = 0; n > 0 && i < animTable.length && i < effectLife.length; i++)
        {
            if (effectLife[i] != 0)
            {
                effectGraphics.paintAnimFrame(g, 0, (animTable[i][1] >> 12) % n, screenX, screenY, 0);
            }
        }
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** Refreshes the alias names and the race distance after a change. */
    private void sync()
    {
        lap = lane;
        lives = lane;
        trackIndex = segment;
        position = segment;
        depth = segmentOffset;
        x = segmentOffset;
        row = segmentOffset;
        trackOffset = segmentOffset;
        angle = lateral;
        lateralPos = lateral;
        level = state;
        velX = phase;
        distance = (lane - 1) * (SelectionHandler.trackLength << 10) + (segment << 10) + segmentOffset;
    }

    /** Moves d units along the track, counting a lap at each pass of the line. */
    private void advance(int d)
    {
        segmentOffset += d;
        while (segmentOffset >= SEG)
        {
            segmentOffset -= SEG;
            if (++segment >= SelectionHandler.trackLength)
            {
                segment = 0;
                lane++;
            }
        }
        while (segmentOffset < 0)
        {
            segmentOffset += SEG;
            if (--segment < 0)
            {
                segment = SelectionHandler.trackLength - 1;
                lane--;
            }
        }
    }

    /** Speed gained per second at speed v below top: the record's curve, or an easing default. */
    private int accel(int v, int top)
    {
        int a;
        int n = steps == null ? 0 : steps.length - 1;
        if (n >= 1 && steps[n] > 0)
        {
            long u = (long) v * steps[n] / top;
            int k = 0;
            while (k < n - 1 && steps[k + 1] <= u)
            {
                k++;
            }
            a = (int) ((long) (steps[k + 1] - steps[k]) * top / steps[n]);
            if (a <= 0)
            {
                a = top >> 3;
            }
        }
        else
        {
            a = (top - v) / 3 + top / 20;
        }
        if (stats != null)
        {
            a = a * (2048 + (stats[0] >> 1)) >> 12;
        }
        return a;
    }

    private int topOf()
    {
        return topOf(this);
    }

    /** Top speed of car c: its top gear, else the end of its curve, else 55 m/s. */
    private static int topOf(Sprite c)
    {
        int v = c.thresholds != null ? c.thresholds[3] : 0;
        if (v <= 0 && c.steps != null)
        {
            v = c.steps[c.steps.length - 1];
        }
        return v > 0 ? v : DEFAULT_TOP;
    }

    private int durability()
    {
        return maxValue > 0 ? maxValue : type == 4 ? 300 : type == 2 ? 1500 : 1000;
    }

    private int ram()
    {
        return stats != null && stats[9] > 0 ? stats[9] : 200;
    }

    private int effectiveMass()
    {
        return mass > 0 ? mass : type == 2 ? 8192 : 4096;
    }

    private int halfWidth()
    {
        int w = laneWidth() * 3 / 8;
        if ((type == 2 || type == 6) && stats != null && stats[6] > 0)
        {
            w = w * stats[6] / 100;
        }
        return w;
    }

    private static int laneWidth()
    {
        return SelectionHandler.counterDh > 0 ? SelectionHandler.counterDh : Math.max(SelectionHandler.cameraX, 1);
    }

    private static int laneCentre(int k)
    {
        int n = SelectionHandler.byteDf;
        if (n <= 0)
        {
            return 0;
        }
        k %= n;
        if (k < 0)
        {
            k += n;
        }
        return SelectionHandler.counterDi + k * laneWidth();
    }

    private void steerTo(int target)
    {
        int d = target - lateral;
        int dead = laneWidth() >> 3;
        steerDir = d > dead ? 1 : d < -dead ? -1 : 0;
    }

    /** The rival's lane: the one it holds, unless a car within three segments ahead sits in it. */
    private int freeLane()
    {
        int n = Math.max((int) SelectionHandler.byteDf, 1);
        if (targetLane < 0 || targetLane >= n)
        {
            targetLane = (lateral - SelectionHandler.counterDi + (laneWidth() >> 1)) / laneWidth();
            targetLane = Math.max(0, Math.min(targetLane, n - 1));
        }
        Sprite[] all = objects();
        for (int i = 0; i < all.length; i++)
        {
            Sprite o = all[i];
            int ahead = o.gapTo(this);
            if (o != this && o.active && (o.type == 2 || o.type == 4 || o.type == 6)
                    && ahead > 0 && ahead < 3 * SEG
                    && Math.abs(o.lateral - laneCentre(targetLane)) < halfWidth() + o.halfWidth())
            {
                targetLane = targetLane + 1 < n ? targetLane + 1 : targetLane - 1;
                break;
            }
        }
        return n > 1 ? laneCentre(targetLane) : 0;
    }

    /** The rival reappears d units from the player as the next opponent, undamaged. */
    private void recycle(Sprite p, int d)
    {
        place(p.lane, p.segment, p.segmentOffset, d);
        lateral = laneCentre(rank);
        phase = d > 0 ? p.phase * 9 / 10 : p.phase;
        frames[0][0] = 0;
        state = 2;
        hidden = false;
        targetLane = -1;
        lastGap = d;
        sync();
    }

    private void spawnAhead(Sprite p, int ahead, int speed)
    {
        place(p.lane, p.segment, p.segmentOffset, ahead);
        lateral = laneCentre(fadeFrames++);
        home = lateral;
        cruise = speed;
        phase = speed;
        state = 2;
        hidden = false;
        nearMissed = false;
        active = true;
        eventCount++;
        sync();
    }

    private static void spawnTrafficAhead()
    {
        Sprite p = SelectionHandler.player;
        Sprite[] traffic = SelectionHandler.cellArrayEj;
        for (int i = 0; traffic != null && p != null && i < traffic.length; i++)
        {
            traffic[i].active = false;
            traffic[i].timer = 0;
            if (SelectionHandler.flagEc)
            {
                traffic[i].spawnAhead(p, (4 + 4 * i) * SEG, topOf(p) * (35 + 5 * i) / 100);
            }
        }
    }

    /** Adds damage; a wreck for the player, a takedown for anything else, at its durability. */
    private void hurt(int amount)
    {
        if (type == 0)
        {
            if (finishState == -1 || effectTimer > 0 || state == 1)
            {
                return;
            }
            effectCount++;
            effectTimer = 2048;
            // A knock costs a second in mode 3 and ends the mode-2 streak unbanked.
            if (SelectionHandler.gameMode == 3)
            {
                SelectionHandler.bonusAccum++;
            }
            else if (SelectionHandler.gameMode == 2)
            {
                streak = 0;
                SelectionHandler.bombCount = 0;
                SelectionHandler.counterEm2 = 0;
            }
        }
        damage += amount;
        if (type == 1)
        {
            frames[0][0] = damage;
        }
        if (damage >= durability() && state != 1)
        {
            if (type == 0)
            {
                // The wreck wait (state 48) clears the roadblock, which modes 2 and 3 do not
                // have: there the car takes the knocks and drives on.
                if (SelectionHandler.gameMode != 2 && SelectionHandler.gameMode != 3)
                {
                    wreck();
                }
            }
            else
            {
                takedown();
            }
        }
    }

    /** Mode 2: a streak runs while the car is fast; when it ends its time goes on the clock. */
    private void keepStreak(int t, boolean fast)
    {
        if (fast)
        {
            streak += t;
            SelectionHandler.bombCount = 1;
            SelectionHandler.counterEm2 = streak >> 12;
        }
        else if (SelectionHandler.bombCount > 0)
        {
            SelectionHandler.counterEl += (int) ((long) streak * 1000 >> 12);
            SelectionHandler.message = "+" + (streak >> 12);
            SelectionHandler.counterEp2 = 30;
            SelectionHandler.bombCount = 0;
            SelectionHandler.counterEm2 = 0;
            streak = 0;
        }
    }

    private void wreck()
    {
        state = 1;
        crashed = true;
        hidden = true;
        locked = true;
        charge = 0;
        sync();
        SelectionHandler.startLevel();
    }

    private void takedown()
    {
        state = 1;
        crashed = true;
        hidden = true;
        charge = 0;
        steerDir = 0;
        sync();
        SelectionHandler.onHit(this, 0);
        if (type == 1 || type == 3)
        {
            SelectionHandler.startShake();
        }
    }

    private static Sprite[] objects()
    {
        Sprite[] traffic = SelectionHandler.cellArrayEj;
        Sprite[] one = { SelectionHandler.player, SelectionHandler.cannon, SelectionHandler.boss,
                         SelectionHandler.cellEe, SelectionHandler.cellEi, SelectionHandler.cameraRig };
        int n = traffic == null ? 0 : traffic.length;
        for (int i = 0; i < one.length; i++)
        {
            if (one[i] != null)
            {
                n++;
            }
        }
        Sprite[] all = new Sprite[n];
        n = 0;
        for (int i = 0; i < one.length; i++)
        {
            if (one[i] != null)
            {
                all[n++] = one[i];
            }
        }
        for (int i = 0; traffic != null && i < traffic.length; i++)
        {
            all[n++] = traffic[i];
        }
        return all;
    }
}
