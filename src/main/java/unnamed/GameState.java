package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * A car or race object: the player (kind 0), the rival racer (1), the escort (2), the bonus
 * vehicle (3), traffic (4), the checkpoint (5) and the target of race type 3 (6). GameCanvas2
 * .loadHeader fills the data of a car record (pack "/7") into it and applyStats scales it by the
 * fitted upgrades; the race moves, collides and draws it.
 *
 * Units: a segment of the track is 1024 long and a unit is a centimetre (GameCanvas2 shows 1024
 * as 10.24 m); lateral is the distance from the middle of the road, positive to the right; speeds
 * are m/s << 12, as the car record gives them, and times are 4096 a second.
 *
 * The player accelerates by itself: left and right steer, down brakes (a tap while steering hard
 * starts a drift, held by steering on), up or select fire a boost when the gauge holds a quarter.
 * Seven other racers run unseen as a distance and a speed each (pObjData); the one closest ahead
 * of the player drives on the road as the rival (kind 1), and its rank counts the racers ahead of
 * the player. In the duel (race type 1) the rival is the player's own car in another colour and
 * joins on the second lap, bonusCredits segments ahead. Ramming a rival, the bonus vehicle or the
 * target wears its health (life, its mass at the start) down by the impact in km/h times the
 * player's mass over its own, and at 0 it is wrecked; running into traffic or the escort from
 * behind at 60 km/h more than them wrecks the player.
 */
public final class GameState {

    static {
        CalraRel.classLoaded("GameState");
    }

    /** Length and width of a car. */
    static final int LENGTH = 400;

    static final int WIDTH = 180;

    /** 100 km/h as a speed. */
    static final int KMH100 = 113778;

    /** Closing speed (km/h) at which running into traffic wrecks the player. */
    static final int CRASH_KMH = 60;

    final int kind;

    /** Car record: the driver overlay (sprite 8) is left out. */
    boolean noOverlay;

    /** Car record: braking distance from 100 km/h, metres << 12 (upgrade stat 2 shortens it). */
    int baseDistance;

    short[][] vel_values;

    /**
     * The four speeds of the record: top speed, top speed with the boost, top speed off the road,
     * speed after a respawn (upgrade stat 0 raises them).
     */
    int[] vel_scaled = new int[4];

    /** Gear speeds, from 0. */
    int[] speedSteps;

    /**
     * Car parameters: 0 grip in steering (4096 = 2), 2 the 0-100 km/h time, 6 the cruising speed
     * of a car the game drives (km/h), 9 the mass (10 kg a unit), 10 and 11 the overlay's animations
     * while driving and wrecked.
     */
    short[] params;

    /** Car record: 0-100 km/h time in milliseconds (upgrade stat 1 shortens it). */
    int accelTime;

    /** Number of colours of the car. */
    int variantCount;

    /** The player car's six lists of the record. */
    static byte[][] v_Sective;

    static Sprite markerSprite;

    static Sprite actorSprite;

    static Sprite bonusSprite;

    static Sprite effectSprite;

    static Sprite trailSprite;

    static Sprite tintedSprite;

    static Sprite checkpointSprite;

    static Sprite overlaySprite;

    boolean active;

    boolean visible;

    /** 0 driving, 1 wrecked; the player is 2 once the duel's rival has joined. */
    int state;

    int previousState;

    /** What a hit on it pays (GameCanvas2.activateBonus): 1 racer, 2 traffic, 3 bonus vehicle. */
    int type;

    /** 0 for the target of race type 3. */
    int variant;

    /** Scaled sprite (GameCanvas2.buttonImages) of a rival or traffic car. */
    int model;

    int speed;

    /** Of the rival: the racers ahead of the player. */
    int rank;

    int lap;

    int segment;

    /** Position in the segment, 0..1023. */
    int segmentPos;

    int lateral;

    /** Height above the road, which the camera follows. */
    int height;

    /** Boost and speed effects: above 1 rays, above 2 streaks. */
    int stage;

    int screenX;

    int screenY;

    /** Size drawn, 4096 at the player's distance from the camera. */
    int scale;

    /** -1, 0, 1: the way the player steers. */
    int tilt;

    /** Touching the player this frame. */
    boolean colliding;

    /** The player passes through cars (after a respawn). */
    boolean collisionsDisabled;

    /** Lateral speed, cm/s. */
    int offsetX;

    int offsetY;

    /** The player: touching a wall. */
    int mode;

    boolean braking;

    boolean drifting;

    int driftTime;

    /** -1 or 1: the way the drift goes. */
    int driftSide;

    /** -4096 (hard left) .. 4096 (hard right). */
    int steering;

    /** Sum of the heading changes of the segments passed (the background's turn). */
    int trackPosition;

    /** Camera of GameCanvas2.curveX/Y/Z: 0 the intro, 1 driving, 2 boost, 3 drift. */
    int cameraMode;

    /** Health left and at the start; the target's is damage[0]. */
    int[] life = new int[2];

    /** Lane driven to by a car the game drives. */
    int lane;

    /** Cruising speed traffic was spawned with. */
    private int cruiseSpeed;

    /** Ahead of the player last frame (passing it pays a near miss or an overtake). */
    boolean ahead;

    /** Hit by the player since it last passed. */
    boolean touched;

    /** Pushed into another car or a wall while touching the player. */
    boolean slammed;

    /** The player: above 200 km/h (the speed bonus pays once until it drops below 180). */
    boolean fast;

    /**
     * GameCanvas2 clears these (and level, stepCount, minX, maxX, pendingCount, pendingFlag) when a
     * race starts or ends; the race itself needs nothing of them.
     */
    static int[][] cursorRows;

    static byte[][] fontBytes;

    static byte[] mapBytes;

    static byte[] levelData;

    /** The player's gear, from 1. */
    static int segmentIndex;

    static int level;

    static int stepCount;

    /** The racer of pObjData shown as the rival, or -1. */
    static int focusIndex;

    static int minX;

    static int maxX;

    static int pendingCount;

    static int pendingFlag;

    /** Per racer: how much of the player's top speed above 60% it drives at, and its start. */
    static int[][] stageLimits = new int[7][2];

    /** Time left of the boost. */
    static int boostDecay;

    /** Index in cars of the car touching the player (its hit counts once), or -1. */
    static int lockedTarget;

    /** Health left and at the start of the target of race type 3. */
    static int[][] damage = new int[1][2];

    /** Per racer: distance from the start of lap 0, and speed. */
    static int[][] pObjData;

    /** Every car of the race, the player first. */
    static GameState[] cars;

    /** Effects at the player's car: frame of effectSprite, time left, lifetime, rise, at the front. */
    static int[][] effects = new int[4][5];

    /** The player's speed shown on the HUD, km/h. */
    static int shownSpeed;

    GameState(int kind) {
        this.kind = kind;
    }

    /** Takes the car data of another object (the rival drives the player's car). */
    void copyFrom(GameState car) {
        noOverlay = car.noOverlay;
        baseDistance = car.baseDistance;
        vel_values = car.vel_values;
        vel_scaled = new int[4];
        System.arraycopy(car.vel_scaled, 0, vel_scaled, 0, 4);
        speedSteps = car.speedSteps;
        params = new short[12];
        System.arraycopy(car.params, 0, params, 0, 12);
        accelTime = car.accelTime;
        variantCount = car.variantCount;
    }

    /** Takes the place and speed of car, offset further on. */
    void copyFrom(GameState car, int offset) {
        reset(car.lap, car.segment, car.segmentPos, car.lateral);
        moveTo(total() + offset);
        speed = car.speed;
        snapToTrack();
        ahead = true;
        life[0] = life[1] = mass();
    }

    void release() {
        vel_values = null;
        vel_scaled = null;
        speedSteps = null;
        params = null;
        life = null;
    }

    /** Draws step time / duration of animation anim. */
    static void drawLayer(Sprite sprite, int anim, int x, int y, int time, int duration) {
        int steps = sprite.animLength(anim);
        int step = Math.min(Math.max(time * steps / duration, 0), steps - 1);
        sprite.paintFrameClip(GameCanvas2.graphics, anim, step, x, y, 0);
    }

    // ---------------------------------------------------------------- places on the track

    /** Puts the car standing at the place given, the background's turn starting from 0. */
    void reset(int lap, int segment, int segmentPos, int lateral) {
        this.lap = lap;
        this.segment = segment;
        this.segmentPos = segmentPos;
        this.lateral = lateral;
        trackPosition = 0;
        speed = 0;
        steering = 0;
        offsetX = 0;
        height = 0;
        state = 0;
        previousState = 0;
        braking = false;
        drifting = false;
        driftTime = 0;
        colliding = false;
        slammed = false;
        touched = false;
    }

    /** Puts the car offset further on from the start of segment, at the speed after a respawn. */
    void placeAt(int lap, int segment, int lateral, int offset) {
        reset(lap, segment, 0, lateral);
        moveTo(offset + total());
        int left = leftEdge(this.segment) + (WIDTH >> 1);
        int right = rightEdge(this.segment) - (WIDTH >> 1);
        this.lateral = Math.min(Math.max(lateral, left), right);
        speed = vel_scaled[3];
        visible = active;
    }

    /** Puts the car in the middle of the lane nearest to it. */
    void snapToTrack() {
        lane = laneAt(segment, lateral);
        lateral = laneCentre(lane);
        height = 0;
    }

    /** Distance from the start of lap 0. */
    int total() {
        return ((lap * GameCanvas2.entityCount + segment) << 10) + segmentPos;
    }

    int distanceTo(GameState other) {
        return total() - other.total();
    }

    /** How far the car is ahead of the player; the duel's rival waits bonusCredits segments past the line. */
    int lead() {
        GameState player = GameCanvas2.activeState;
        if (!active) {
            return (GameCanvas2.entityCount - player.segment + GameCanvas2.bonusCredits) << 10;
        }
        return distanceTo(player);
    }

    /** Jumps to distance t from the start of lap 0. */
    void moveTo(int t) {
        int length = GameCanvas2.entityCount << 10;
        lap = t >= 0 ? t / length : -1 - (-1 - t) / length;
        t -= lap * length;
        segment = t >> 10;
        segmentPos = t & 1023;
        trackPosition = headingAt(segment);
    }

    /** Moves d along the track, segment by segment. */
    void shift(int d) {
        segmentPos += d;
        while (segmentPos >= 1024) {
            segmentPos -= 1024;
            trackPosition += GameCanvas2.dataIndexesA[segment];
            if (kind == 0) {
                GameCanvas2.gravity += GameCanvas2.dataIndexesB[segment];
            }
            if (++segment >= GameCanvas2.entityCount) {
                segment = 0;
                lap++;
            }
            if (kind == 0) {
                enterSegment();
            }
        }
        while (segmentPos < 0) {
            segmentPos += 1024;
            if (--segment < 0) {
                segment = GameCanvas2.entityCount - 1;
                lap--;
            }
            trackPosition -= GameCanvas2.dataIndexesA[segment];
            if (kind == 0) {
                GameCanvas2.gravity -= GameCanvas2.dataIndexesB[segment];
            }
        }
    }

    /** Moves the car by its speed over time. */
    void advance(int time) {
        if (active) {
            shift(travel(speed, time));
        }
    }

    static int travel(int speed, int time) {
        return (speed * time >> 12) * 100 >> 12;
    }

    /** The player enters a segment: laps, the speed trap half way round, the duel's rival. */
    private void enterSegment() {
        if (segment == 0) {
            GameCanvas2.dirtyFlags |= 8;
            if (lap == GameCanvas2.limitA && lap > 1) {
                GameCanvas2.setSequence(59);
            }
        }
        if (segment == GameCanvas2.entityCount >> 1) {
            GameCanvas2.triggerBonus(5);
        }
        if (GameCanvas2.difficulty == 1 && lap >= 2 && GameCanvas2.showHud && state == 0) {
            state = 2;
            GameCanvas2.setSequence(63);
        }
    }

    /** The walls beside segment s: 1 left, 2 right; a block (a tunnel) has both. */
    static int walls(int s) {
        int flags = GameCanvas2.bufferB[s] & 0xC3;
        return flags >= 0xC0 ? 3 : flags >= 0x80 ? flags & 3 : 0;
    }

    static int headingAt(int segment) {
        int heading = 0;
        for (int s = 0; s < segment; s++) {
            heading += GameCanvas2.dataIndexesA[s];
        }
        return heading;
    }

    static int laneCentre(int lane) {
        return GameCanvas2.hudCountB + lane * GameCanvas2.hudCountA;
    }

    /** Left edge of the road in segment s; its cut lanes are off the road. */
    static int leftEdge(int s) {
        return -GameCanvas2.hudWidth2 + (GameCanvas2.dataBytes[s] >> 2 & 3) * GameCanvas2.hudCountA;
    }

    static int rightEdge(int s) {
        return GameCanvas2.hudWidth2 - (GameCanvas2.dataBytes[s] >> 4 & 3) * GameCanvas2.hudCountA;
    }

    /** The open lane of segment s nearest to x. */
    static int laneAt(int s, int x) {
        int first = GameCanvas2.dataBytes[s] >> 2 & 3;
        int last = Math.max(first, GameCanvas2.hudState - 1 - (GameCanvas2.dataBytes[s] >> 4 & 3));
        int offset = x - GameCanvas2.hudCountB + (GameCanvas2.hudCountA >> 1);
        int lane = offset < 0 ? 0 : offset / GameCanvas2.hudCountA;
        return Math.min(Math.max(lane, first), last);
    }

    /** A lane of the level's traffic lanes (all lanes when it names none). */
    static int trafficLane() {
        if (GameCanvas2.hudCountC == 0) {
            return DataReader.random(0, GameCanvas2.hudState);
        }
        int n = DataReader.random(0, GameCanvas2.hudCountC);
        int lane = 0;
        for (; lane < GameCanvas2.hudState; lane++) {
            if ((GameCanvas2.hudCountD >> lane & 1) != 0 && n-- == 0) {
                break;
            }
        }
        return lane;
    }

    static int kmh(int value) {
        return (value << 12) * 10 / 36;
    }

    static int toKmh(int speed) {
        return (speed * 36 / 10 + 2048) >> 12;
    }

    int mass() {
        return params != null && params[9] > 0 ? params[9] : 150;
    }

    int accelRate() {
        return accelTime > 0 ? KMH100 * 1000 / accelTime : KMH100 / 5;
    }

    int brakeRate() {
        return (int) ((long) KMH100 * KMH100 / (2L * baseDistance));
    }

    /** Speed of racer i: the player's top speed times 60% plus its share. */
    static int racerSpeed(int i) {
        return GameCanvas2.activeState.vel_scaled[0] / 100 * (60 + stageLimits[i][0]);
    }

    /** Places the car segments ahead of the player in a traffic lane, driving and unhurt. */
    void spawnAhead(int segments, int cruise) {
        GameState player = GameCanvas2.activeState;
        active = true;
        placeAt(player.lap, player.segment, laneCentre(trafficLane()), (segments << 10) + player.segmentPos);
        snapToTrack();
        speed = cruise;
        ahead = true;
        life[0] = life[1] = mass();
    }

    // ---------------------------------------------------------------- driving

    /** Raises the speed to the top speed, the boost's while it lasts. */
    void accelerate(int time) {
        int top = kind == 0 && boostDecay > 0 ? vel_scaled[1] : vel_scaled[0];
        if (speed < top) {
            int rate = accelRate() * time >> 12;
            speed = Math.min(top, speed + (kind == 0 && boostDecay > 0 ? rate << 1 : rate));
        }
    }

    void updateActive(int time) {
        previousState = state;
        byte[] keys = GameCanvas2.inputKeys;
        boolean racing = !GameCanvas2.isVictory;
        if (GameCanvas2.cameraZoom2 > 0) {
            GameCanvas2.cameraZoom2 -= time;
        }
        collisionsDisabled = GameCanvas2.cameraZoom2 > 0;

        int want = 0;
        if (racing && keys[3] != 0) {
            want = -4096;
        } else if (racing && keys[4] != 0) {
            want = 4096;
        }
        int rate = (want == 0 ? 2 : 4) * time;
        steering += Math.min(Math.max(want - steering, -rate), rate);
        tilt = steering > 1024 ? 1 : steering < -1024 ? -1 : 0;

        braking = racing && keys[2] != 0;
        if (braking && !drifting && Math.abs(steering) >= 2048 && speed > vel_scaled[3]) {
            drifting = true;
            driftSide = steering > 0 ? 1 : -1;
            spawnEffect(18, 2048, false, 6);
        }
        if (drifting) {
            driftTime += time;
            if (steering * driftSide < 1024 || speed <= vel_scaled[3] || !racing) {
                if (driftTime >= 4096) {
                    GameCanvas2.triggerBonus(4);
                }
                drifting = false;
                driftTime = 0;
            }
        }

        if (racing && (keys[1] != 0 || keys[5] != 0) && boostDecay <= 0 && GameCanvas2.bgTarget >= 1024) {
            GameCanvas2.bgTarget -= 1024;
            boostDecay = 8192;
            GameCanvas2.lineSpacing = 200;
            GameCanvas2.dirtyFlags |= 0x20000;
            spawnEffect(19, 8192, false, 0);
        }
        if (boostDecay > 0) {
            boostDecay -= time;
            if (boostDecay <= 0) {
                boostDecay = 0;
                GameCanvas2.dirtyFlags |= 0x40000;
            }
        }

        int left = leftEdge(segment);
        int right = rightEdge(segment);
        boolean offRoad = lateral < left || lateral > right;
        if (!racing || braking && !drifting) {
            speed = Math.max(0, speed - (brakeRate() * time >> 12));
        } else if (offRoad && speed > vel_scaled[2] || speed > (boostDecay > 0 ? vel_scaled[1] : vel_scaled[0])) {
            speed = Math.max(0, speed - (brakeRate() * time >> 13));
        } else if (drifting) {
            speed = Math.max(0, speed - (brakeRate() * time >> 15));
        } else {
            accelerate(time);
        }

        int gears = speedSteps.length - 1;
        while (segmentIndex < gears && speed > speedSteps[segmentIndex]) {
            segmentIndex++;
        }
        while (segmentIndex > 1 && speed < speedSteps[segmentIndex - 1]) {
            segmentIndex--;
        }

        offsetX = (steering * (200 + (speed >> 9)) >> 12) * params[0] >> 11;
        int push = (GameCanvas2.dataIndexesA[segment] * travel(speed, time) >> 9) * (speed >> 6) / Math.max(1, vel_scaled[0] >> 6);
        if (drifting) {
            offsetX = offsetX * 3 >> 1;
            push >>= 1;
        }
        lateral += (offsetX * time >> 12) + push;
        int half = WIDTH >> 1;
        int walls = walls(segment);
        boolean wall = false;
        if ((walls & 1) != 0 && lateral - half < left) {
            lateral = left + half;
            wall = true;
        } else if ((walls & 2) != 0 && lateral + half > right) {
            lateral = right - half;
            wall = true;
        }
        int grass = GameCanvas2.hudWidth2 + 600;
        lateral = Math.min(Math.max(lateral, -grass), grass);
        if (wall) {
            speed -= speed >> 5;
            GameCanvas2.startShake(1024, 3, 0, 1);
            if (mode == 0) {
                spawnEffect(20, 2048, true, 4);
            }
            mode = 1;
        } else {
            mode = 0;
        }

        if (speed > 227555) {
            if (!fast) {
                fast = true;
                GameCanvas2.triggerBonus(3);
            }
        } else if (speed < 204800) {
            fast = false;
        }

        stage = boostDecay > 0 ? speed > vel_scaled[0] ? 3 : 2 : speed > 227555 ? 1 : 0;
        setCamera(boostDecay > 0 ? 2 : drifting ? 3 : 1);
        GameCanvas2.groundLevel = trackPosition + (drifting ? steering >> 5 : 0);
        int shown = toKmh(speed);
        if (shown != shownSpeed) {
            shownSpeed = shown;
            GameCanvas2.dirtyFlags |= 0x10000;
        }
    }

    void setCamera(int camera) {
        if (cameraMode != camera) {
            cameraMode = camera;
            GameCanvas2.fxStrength = 6144;
        }
    }

    /** Drives a car of the game at cruise speed in its lane, behind a slower car or into a free lane. */
    void drive(int time, int cruise) {
        if (state == 1) {
            speed = Math.max(0, speed - (KMH100 * time >> 12));
            steering += time << 2;
            return;
        }
        GameState blocker = null;
        for (int i = 0; i < cars.length; i++) {
            GameState car = cars[i];
            int d = car.distanceTo(this);
            if (car != this && car.active && d > 0 && d < 2048 && Math.abs(car.lateral - lateral) < WIDTH
                    && car.speed < cruise) {
                blocker = car;
            }
        }
        if (blocker != null) {
            int other = lane + (lane + 1 < GameCanvas2.hudState ? 1 : -1);
            if (other >= 0 && laneFree(other)) {
                lane = other;
            } else {
                cruise = blocker.speed;
            }
        }
        int target = laneCentre(laneAt(segment, laneCentre(lane)));
        int move = 300 * time >> 12;
        offsetX = target > lateral ? 300 : target < lateral ? -300 : 0;
        lateral += Math.min(Math.max(target - lateral, -move), move);
        int rate = accelRate() * time >> 12;
        speed = speed < cruise ? Math.min(cruise, speed + rate) : Math.max(cruise, speed - (rate << 1));
    }

    private boolean laneFree(int lane) {
        for (int i = 0; i < cars.length; i++) {
            GameState car = cars[i];
            if (car != this && car.active && Math.abs(car.distanceTo(this)) < 3072
                    && Math.abs(car.lateral - laneCentre(lane)) < WIDTH) {
                return false;
            }
        }
        return true;
    }

    /** Pays bonus when the player passes the car within within of it, untouched. */
    private void checkPass(int bonus, int within) {
        boolean now = distanceTo(GameCanvas2.activeState) > 0;
        if (ahead && !now && !touched && state != 1
                && Math.abs(lateral - GameCanvas2.activeState.lateral) < within) {
            GameCanvas2.triggerBonus(bonus);
        }
        if (!now) {
            touched = false;
        }
        ahead = now;
    }

    /** The rival: the racers run on, the one closest ahead of the player drives on the road. */
    void updateFlag(int time) {
        GameState player = GameCanvas2.activeState;
        if (GameCanvas2.difficulty == 1) {
            if (active) {
                drive(time, racerSpeed(6));
                checkPass(1, Integer.MAX_VALUE);
            }
            visible = active;
            return;
        }
        int[][] racers = pObjData;
        for (int i = 0; i < 7; i++) {
            if (i != focusIndex) {
                int rate = accelRate() * time >> 12;
                racers[i][1] = Math.min(racerSpeed(i), racers[i][1] + rate);
                racers[i][0] += travel(racers[i][1], time);
            }
        }
        if (focusIndex >= 0) {
            drive(time, racerSpeed(focusIndex));
            racers[focusIndex][0] = total();
            racers[focusIndex][1] = speed;
            int d = distanceTo(player);
            if (d < -3072 || d > 10240) {
                active = false;
                focusIndex = -1;
            } else {
                checkPass(1, Integer.MAX_VALUE);
            }
        }
        if (focusIndex < 0) {
            int nearest = -1;
            for (int i = 0; i < 7; i++) {
                int d = racers[i][0] - player.total();
                if (d > 0 && d < 6144 && (nearest < 0 || d < racers[nearest][0] - player.total())) {
                    nearest = i;
                }
            }
            if (nearest >= 0) {
                showRacer(nearest, nearest % GameCanvas2.hudState);
            }
        }
        int before = 0;
        int at = player.total();
        for (int i = 0; i < 7; i++) {
            int t = i == focusIndex ? total() : racers[i][0];
            if (t > at && !(i == focusIndex && colliding)) {
                before++;
            }
        }
        rank = before;
        visible = active;
    }

    /** Puts racer i on the road as the rival. */
    void showRacer(int i, int lane) {
        active = true;
        reset(0, 0, 0, 0);
        moveTo(pObjData[i][0]);
        this.lane = laneAt(segment, laneCentre(lane));
        lateral = laneCentre(this.lane);
        speed = pObjData[i][1];
        life[0] = life[1] = mass();
        focusIndex = i;
        ahead = distanceTo(GameCanvas2.activeState) > 0;
    }

    /** The escort: drives at its cruising speed until the player leaves it behind. */
    void updateMenu(int time) {
        if (active) {
            drive(time, kmh(params[6]));
            if (distanceTo(GameCanvas2.activeState) < -3072) {
                active = false;
            }
        }
        visible = active;
    }

    /** The bonus vehicle: as the escort, and it is gone once far ahead. */
    void updateBonus(int time) {
        if (active) {
            drive(time, kmh(params[6]));
            int d = distanceTo(GameCanvas2.activeState);
            if (d < -3072 || d > 12 << 10) {
                active = false;
            }
        }
        visible = active;
    }

    /** The checkpoint: scores count twice until the player passes it. */
    void updateCheckpoint(int time) {
        if (active && distanceTo(GameCanvas2.activeState) < 0) {
            active = false;
            GameCanvas2.dirtyFlags |= 0x400;
            GameCanvas2.queueEffect(0, true);
        }
        visible = active;
    }

    /** Traffic: drives in its lane, and comes back ahead once the player has left it behind. */
    void updateScene(int time) {
        GameState player = GameCanvas2.activeState;
        if (!active) {
            spawnAhead(5 + DataReader.random(0, 3), kmh(DataReader.random(50, 91)));
            cruiseSpeed = speed;
        }
        drive(time, cruiseSpeed);
        advance(time);
        checkPass(0, WIDTH + 120);
        int d = distanceTo(player);
        if (d < -2048 || d > 8 << 10) {
            active = false;
        }
        visible = active;
    }

    /** The target of race type 3: back ahead after the player's crash; it collides by itself. */
    void updateAbout(int time) {
        if (GameCanvas2.difficulty != 3) {
            return;
        }
        GameState player = GameCanvas2.activeState;
        if (!active && life[0] > 0) {
            int left = life[0];
            spawnAhead(6, 0);
            life[0] = left;
            setSequence(64);
        }
        drive(time, Math.min(kmh(params[6]), player.vel_scaled[0] / 10 * 9));
        advance(time);
        if (colliding && !player.collisionsDisabled) {
            checkCollisions();
            resolveCollision();
        }
        visible = active;
    }

    private static void setSequence(int text) {
        GameCanvas2.setSequence(text);
    }

    // ---------------------------------------------------------------- collisions

    boolean touches(GameState car) {
        return Math.abs(distanceTo(car)) < LENGTH && Math.abs(lateral - car.lateral) < WIDTH;
    }

    /**
     * The player marks the cars touching it; a car pushed by the player checks whether it is
     * slammed into another car or a wall.
     */
    void checkCollisions() {
        if (kind == 0) {
            for (int i = 1; i < cars.length; i++) {
                GameState car = cars[i];
                car.colliding = active && car.active && car.state != 1 && !collisionsDisabled && touches(car);
                if (!car.colliding && lockedTarget == i) {
                    lockedTarget = -1;
                }
            }
            return;
        }
        int walls = walls(segment);
        int half = WIDTH >> 1;
        slammed = (walls & 1) != 0 && lateral - half <= leftEdge(segment)
                || (walls & 2) != 0 && lateral + half >= rightEdge(segment);
        for (int i = 1; i < cars.length; i++) {
            if (cars[i] != this && cars[i].active && touches(cars[i])) {
                slammed = true;
            }
        }
    }

    /** The car touching the player: they bump, and the first frame of the touch hurts and pays. */
    void resolveCollision() {
        GameState player = GameCanvas2.activeState;
        int d = distanceTo(player);
        int impact = 0;
        int hitType;
        if (LENGTH - Math.abs(d) < WIDTH - Math.abs(lateral - player.lateral)) {
            GameState back = d > 0 ? player : this;
            GameState front = d > 0 ? this : player;
            int closing = back.speed - front.speed;
            if (closing > 0) {
                int mb = back.mass();
                int mf = front.mass();
                back.speed -= closing * mf / (mb + mf);
                front.speed += closing * mb / (mb + mf);
                impact = toKmh(closing);
            }
            back.shift(front.distanceTo(back) - LENGTH);
            if (back != player) {
                return;
            }
            hitType = 1;
        } else {
            int side = lateral >= player.lateral ? 1 : -1;
            int gap = WIDTH - Math.abs(lateral - player.lateral);
            lateral += side * (gap + 1 >> 1);
            player.lateral -= side * (gap + 1 >> 1);
            impact = (player.offsetX - offsetX) * side * 36 / 1000;
            hitType = 2;
        }
        if (slammed) {
            hitType = 3;
            impact <<= 1;
        }
        int index = 0;
        while (cars[index] != this) {
            index++;
        }
        if (lockedTarget == index || impact <= 0) {
            return;
        }
        lockedTarget = index;
        touched = true;
        GameCanvas2.startShake(2048, 5, 2, 1);
        if (type == 2) {
            if (hitType == 1 && impact >= CRASH_KMH) {
                player.speed = 0;
                GameCanvas2.startTaunt();
            } else {
                GameCanvas2.activateBonus(this, hitType);
            }
            return;
        }
        life[0] -= impact * player.mass() / mass();
        if (life[0] <= 0) {
            life[0] = 0;
            state = 1;
            GameCanvas2.startShake(4096, 8, 4, 2);
            GameCanvas2.enableFlash();
            GameCanvas2.activateBonus(this, 0);
        } else {
            GameCanvas2.activateBonus(this, hitType);
        }
    }

    // ---------------------------------------------------------------- drawing

    /** Projects the car standing in slice of the road; false when it is too near to draw. */
    boolean prepare(int slice) {
        int depth = GameCanvas2.enemyFrames[slice] + (GameCanvas2.bulletY[slice] * segmentPos >> 12);
        if (depth < 500) {
            return false;
        }
        int x = GameCanvas2.enemyY[slice] + (GameCanvas2.bulletX[slice] * segmentPos >> 12) + lateral;
        int z = GameCanvas2.enemyStates[slice] + (GameCanvas2.bulletFrames[slice] * segmentPos >> 12) + height;
        int s = (GameCanvas2.cameraY2 << 12) / depth;
        screenX = 88 + (x * s >> 12);
        screenY = GameCanvas2.batteryLevel - (z * s >> 12);
        scale = (640 + GameCanvas2.lineSpacing << 12) / depth;
        return true;
    }

    /** A wrecked car spins: it is drawn mirrored every other frame. */
    private int spin() {
        return state == 1 ? GameCanvas2.frameCounter >> 1 & 1 : 0;
    }

    /** Draws the frame of sprite for the size: its frames grow from the farthest to the nearest. */
    private void drawSized(Sprite sprite) {
        int n = sprite.frameWidths.length;
        int frame = Math.min(Math.max(scale * n - 1 >> 12, 0), n - 1);
        sprite.drawFrame(GameCanvas2.graphics, frame, screenX, screenY, spin());
    }

    void draw() {
        Graphics g = GameCanvas2.graphics;
        switch (kind) {
        case 0:
            drawPlayer(g);
            return;
        case 1:
            GameCanvas2.drawScaledSprite(scale >= 4096 ? 1 : model, scale, screenX, screenY, spin());
            if (GameCanvas2.difficulty == 1) {
                drawArrow(g);
            }
            return;
        case 2:
            GameCanvas2.drawScaledSprite(model, scale, screenX, screenY, spin());
            return;
        case 3:
            drawSized(bonusSprite);
            return;
        case 4:
            GameCanvas2.drawScaledSprite(model, scale, screenX, screenY, spin());
            return;
        default:
            drawSized(trailSprite);
            drawArrow(g);
            return;
        }
    }

    /** Marks the car to beat with a red arrow above it. */
    private void drawArrow(Graphics g) {
        int top = screenY - (32 * scale >> 12);
        g.setColor(0xff2020);
        GameCanvas2.fillTriangle(screenX - 5, top - 8, screenX + 5, top - 8, screenX, top - 2);
    }

    private void drawPlayer(Graphics g) {
        int frame;
        if (state == 1) {
            frame = 7;
        } else if (drifting) {
            frame = 4 + (Math.abs(steering) > 3072 ? 1 : 0);
        } else if (tilt != 0) {
            frame = Math.abs(steering) > 3072 ? 3 : 2;
        } else {
            frame = braking ? 6 : boostDecay > 0 ? 8 : 1;
        }
        actorSprite.drawFrame(g, frame, screenX, screenY, steering > 0 ? 1 : 0);
        if (!noOverlay) {
            drawLayer(overlaySprite, params[state == 1 ? 11 : 10], screenX, screenY, steering + 4096, 8193);
        }
        for (int i = 0; i < effects.length; i++) {
            int[] e = effects[i];
            if (e[1] > 0) {
                int y = screenY - (e[4] != 0 ? 20 : 4) - (e[2] - e[1]) * e[3] / e[2];
                effectSprite.drawFrame(g, e[0], screenX, y, 0);
                e[1] -= GameCanvas2.frameDelta;
            }
        }
        GameCanvas2.drawEffects(screenX, screenY - 30);
    }

    /** The shadow of the player and of near traffic. */
    void drawShadow() {
        if (kind == 0 || scale >= 3072) {
            GameCanvas2.drawScaledSprite(5, scale, screenX, screenY, 0);
        }
    }

    /** The checkpoint, drawn with the slices behind the player's. */
    void drawMarker() {
        int slice = segment - GameCanvas2.enemyX[0];
        if (slice < 0) {
            slice += GameCanvas2.entityCount;
        }
        if (slice < 8 && prepare(slice)) {
            drawSized(checkpointSprite);
        }
    }

    // ---------------------------------------------------------------- the race

    /** The player crashes: the cars stop touching, the boost and the drift end, smoke rises. */
    static void resetState() {
        for (int i = 0; i < cars.length; i++) {
            cars[i].colliding = false;
        }
        lockedTarget = -1;
        boostDecay = 0;
        GameState player = GameCanvas2.activeState;
        player.drifting = false;
        player.braking = false;
        spawnEffect(21, 12288, true, 20);
    }

    static void spawnBonusItem() {
        GameState car = GameCanvas2.bonusItem;
        car.spawnAhead(6, kmh(car.params[6]));
        setSequence(61);
    }

    static void spawnCheckpoint() {
        GameState gate = GameCanvas2.checkpoint;
        gate.active = true;
        gate.placeAt(GameCanvas2.activeState.lap, GameCanvas2.activeState.segment, 0, 40 << 10);
        GameCanvas2.dirtyFlags |= 0x200;
        setSequence(60);
    }

    /** Sends the escort ahead of the player. */
    static void spawnPickup() {
        GameState escort = GameCanvas2.menuScene;
        if (!escort.active) {
            escort.spawnAhead(6, kmh(escort.params[6]));
            setSequence(62);
        }
    }

    /** Shows frame of effectSprite at the player's car for time, rising rise pixels. */
    static void spawnEffect(int frame, int time, boolean front, int rise) {
        for (int i = 0; i < effects.length; i++) {
            int[] e = effects[i];
            if (e[1] <= 0) {
                e[0] = frame;
                e[1] = time;
                e[2] = time;
                e[3] = rise;
                e[4] = front ? 1 : 0;
                return;
            }
        }
    }

    static void clearTraffic() {
        for (int i = 0; i < GameCanvas2.allScenes.length; i++) {
            GameCanvas2.allScenes[i].active = false;
            GameCanvas2.allScenes[i].visible = false;
        }
    }

    static void clearParticles() {
        for (int i = 0; i < effects.length; i++) {
            effects[i][1] = 0;
        }
    }

    /** The camera behind the player again, as it drives. */
    static void resetCamera() {
        GameState player = GameCanvas2.activeState;
        player.cameraMode = 1;
        GameCanvas2.cameraX = GameCanvas2.curveX[1];
        GameCanvas2.cameraY2 = GameCanvas2.curveY[1];
        GameCanvas2.heatLevel = GameCanvas2.curveZ[1];
        GameCanvas2.fxStrength = 0;
        GameCanvas2.lineSpacing = 0;
        GameCanvas2.mapRow = GameCanvas2.dataIndexesB[player.segment];
        GameCanvas2.messageTimer = player.height;
    }

    /** The countdown: the cars wait on the grid; at the start the race's notice shows. */
    static void updateIntro(int time) {
        for (int i = 0; i < cars.length; i++) {
            cars[i].visible = cars[i].active;
        }
        if (GameCanvas2.stageStep == 8) {
            GameCanvas2.ammoTimer = 16384;
        }
    }

    /** The grid: the racers wait half a segment apart ahead of the player, the last of them shown. */
    static void rebuildLayout() {
        GameState player = GameCanvas2.activeState;
        cars = new GameState[] { player, GameCanvas2.flagItem, GameCanvas2.menuScene, GameCanvas2.bonusItem,
                GameCanvas2.aboutScene, GameCanvas2.allScenes[0], GameCanvas2.allScenes[1] };
        for (int i = 0; i < 7; i++) {
            pObjData[i][0] = player.total() + 512 * (7 - i);
            pObjData[i][1] = 0;
        }
        if (GameCanvas2.difficulty != 1) {
            GameCanvas2.flagItem.showRacer(6, 1);
        }
    }

    /** Everything else a race starts with. */
    static void resetLayout() {
        GameState player = GameCanvas2.activeState;
        segmentIndex = 1;
        boostDecay = 0;
        lockedTarget = -1;
        shownSpeed = -1;
        clearParticles();
        player.visible = true;
        player.cameraMode = 0;
        player.model = 0;
        player.fast = false;
        GameState rival = GameCanvas2.flagItem;
        rival.type = 1;
        rival.variant = 1;
        GameCanvas2.menuScene.type = 2;
        GameCanvas2.menuScene.model = 4;
        GameCanvas2.bonusItem.type = 3;
        for (int i = 0; i < GameCanvas2.allScenes.length; i++) {
            GameCanvas2.allScenes[i].type = 2;
            GameCanvas2.allScenes[i].model = 2 + i;
        }
        GameState target = GameCanvas2.aboutScene;
        target.type = 1;
        target.variant = 0;
        target.life = damage[0];
        target.life[0] = target.life[1] = target.mass();
        if (GameCanvas2.difficulty == 3) {
            target.spawnAhead(4, 0);
            target.lane = 1;
            target.lateral = laneCentre(1);
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("GameState");
        stageLimits = new int[7][2];
        damage = new int[1][2];
        effects = new int[4][5];
    }

    public static void staticSuperCleaningRoutine() {
        v_Sective = null;
        markerSprite = null;
        actorSprite = null;
        bonusSprite = null;
        effectSprite = null;
        trailSprite = null;
        tintedSprite = null;
        checkpointSprite = null;
        overlaySprite = null;
        cursorRows = null;
        fontBytes = null;
        mapBytes = null;
        levelData = null;
        segmentIndex = 0;
        level = 0;
        stepCount = 0;
        focusIndex = 0;
        minX = 0;
        maxX = 0;
        pendingCount = 0;
        pendingFlag = 0;
        stageLimits = null;
        boostDecay = 0;
        lockedTarget = 0;
        damage = null;
        pObjData = null;
        cars = null;
        effects = null;
        shownSpeed = 0;
    }
}
