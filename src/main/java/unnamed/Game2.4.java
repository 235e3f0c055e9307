/*
 * Runs one complete race, from loading to scoring, and returns a number telling the caller what to
 * show next. runRace picks the track and the target split times from the shared state array: rival
 * times in the series mode, an online or cached ghost, or a target derived from cellTable. It
 * loads segment and slope data and builds every drawable as a record in one int buffer, which is
 * handed to midlet.intBuffer and activeBuffer. It then loops one frame at a time through a phase
 * machine of intro page, countdown, racing, coasting, results and pause. Each frame reads input
 * bits from idleCounter, steps the physics, records and replays ghost samples, and calls
 * renderScanline and throttle(50L). Afterwards it updates standings in state and releases the
 * loaded tables.
 */
package unnamed;
import java.util.Random;
import calrarel.CalraRel;

/**
 * Race data lives in fields, many of them static, so that tables loaded at the start of runRace
 * stay reachable while the race runs; runRace sets curveData, sampleData, scratchIntsA, layoutData
 * and the four 38-entry tables back to null before returning.
 */
public class Game2 extends com.hellomoto.fullscreen.c
{
    public int width;
    public int height;
    /**
     * Set once per race from a four-entry colour table indexed by state[2], so state[2] must be 0
     * to 3 when runRace starts.
     */
    public static int blockAlign;
    /**
     * Set to true after a race run with state[5] equal to 1 or 2; runRace never clears it.
     */
    public static boolean fadeEnabled;
    public long frameStart;
    /**
     * Milliseconds the current frame's work took, measured before throttle(50L) is called at the
     * end of the frame.
     */
    public long elapsedTime;
    /**
     * Read in groups of four per needle position; the first two entries of a group are copied into
     * entries 8 and 9 of the needle record.
     */
    public static int[] gaugeFrameSizes;
    /**
     * Track segments of nine bytes. Byte 0's low nibble is the surface type and byte 1 the length
     * in steps. Bytes 3 and 4 hold a signed 16-bit bend with the low byte first. Bytes 5 and 6 are
     * one-based left and right prop numbers, 0 meaning none. Byte 8 is the index of the next
     * segment, and 0 there closes the lap.
     */
    public static byte[] sampleData;
    /**
     * Slope records of three bytes: length in steps, signed slope per step, and the index of the
     * next record.
     */
    public static byte[] curveData;
    /**
     * Acceleration per speed band, indexed by speed >> 7 after clamping to 0..63.
     */
    public static int[] accelTable;
    public static int[] gaugeFrameIndex;
    /**
     * Colour per rating level, indexed by rating >> 3, so ratings from 0 to 24 use entries 0 to 3.
     */
    public static int[] statColors;
    /**
     * Track header read from the resource; in the series mode each entry pair holds a layout
     * number followed by a variant.
     */
    public static int[] scratchIntsA;
    /**
     * One 27-int record per layout: resource offsets for the track data and for the layer images,
     * per-variant frame and colour choices, rival base splits and spread, and three prop
     * image/code pairs.
     */
    public static int[] layoutData;
    public static int[] markerData;
    /**
     * Checkpoint objects, four ints per entry: distance, prop slot, lateral offset in pixels and
     * hit code; curveIndex walks it in steps of 4.
     */
    public static int[] obstacleTable;
    /**
     * Distances of the start and of the four quarter marks in track steps; entry 4 is the last
     * step before the lap closes.
     */
    public static int[] checkpointDistances;
    /**
     * Times in race ticks to beat at each quarter mark; entry 3 is the finish time.
     */
    public static int[] targetSplits;
    /**
     * Lean frame offset for each 4096-wide band of lateral force, 16 entries after the clamp to
     * 65535.
     */
    public static int[] leanFrames;
    /**
     * Rear-grip factor out of 256, indexed by slide from 0 to 15.
     */
    public static int[] alphaTable;
    /**
     * Shared progress array. runRace reads the race kind from entry 5 and the track choice from
     * entries 0 to 9. It writes the race time to entry 6, the target and its source to 63 and 64,
     * and the record rank to 65.
     */
    public static int[] state;
    /**
     * Records of 24 ints per layout; entry 7 is the default finish target when no ghost exists.
     */
    public static int[] cellTable;
    /**
     * Selects the online ghost string in GameUtils.vtbl and its text in GameUtils.Binf.
     */
    public static int activeIndex;
    /**
     * Ghost sample arrays indexed by layout number; a non-null entry becomes the opponent ghost.
     */
    public static short[][] ghostCache;
    /**
     * Recording buffer for this race: entry 0 sample count, entries 1 to 4 split times, then pairs
     * of lateral offset and packed distance.
     */
    public static short[] ghostTrace;
    /**
     * Number of ghost samples written so far; capped at 120 by every writer.
     */
    public int cursorValue;
    public static int popupHeight;
    /**
     * Value returned by runRace, chosen by the race kind and its outcome.
     */
    public int lineHeight;
    public static boolean offTrack;
    public static boolean paused;
    /**
     * When true, sideways speed is no longer added to the lateral position.
     */
    public static boolean positionFrozen;
    /**
     * True while the rider is being pulled back to the centre after a heavy crash or after leaving
     * the track too far; controls are zeroed meanwhile.
     */
    public static boolean active2;
    /**
     * Race clock in ticks. The displayed clock divides it by 20 per second, and it is capped at
     * 9600, which is eight minutes.
     */
    public int pendingCount;
    public static int renderMode;
    /**
     * Height of the rider above the ground in pixels, raised by crests and pulled down by
     * bounceSpeed; clamped at 0 on landing.
     */
    public static int baseOffset;
    /**
     * Record index of the road frames; renderScanline is called after it is set.
     */
    public int bufferEnd;
    public int scrollY;
    public int overlaySprite;
    public int baseY;
    /**
     * Position in obstacleTable, always a multiple of 4; it wraps to 0 after the last entry.
     */
    public int curveIndex;
    /**
     * Lateral position in 8.8 fixed point, 0 being the road centre; props are hit-tested against
     * frame >> 8 and ghost samples store frame >> 4.
     */
    public int frame;
    /**
     * Four ints per prop kind: width, height and frame count copied from its record, then the hit
     * code; a hit code of -1 means the kind has no image.
     */
    public int[] bonusTable;
    /**
     * Loop state: 0 countdown, 1 racing, 2 coasting after the finish, 3 results, 10 and 11 intro
     * pages, 250 pause; 255 or more ends the loop.
     */
    public static int phase;
    /**
     * Phase to return to when a pause or intro page ends; -1 once nothing is pending.
     */
    public static int minLevel;
    /**
     * Input bits: 1 and 2 steer, 4 drives the throttle or single-steps, 8 brakes, 0x20 pauses,
     * 0x40 starts a brake pulse, 0x80 quits.
     */
    public static int idleCounter;
    /**
     * Interpolated ghost lateral offset for this frame, from the same frame >> 4 scale as the
     * samples.
     */
    public int ghostOffset;
    /**
     * Interpolated ghost distance, packed as distance << 6 plus substep; -1 until the first sample
     * is read.
     */
    public int ghostDistance;
    /**
     * Holds the layout number while a race is set up, then that number times 27, the start of its
     * layoutData record.
     */
    public static int sourceLength;
    /**
     * Layout number times 24, the start of its cellTable record.
     */
    public static int sourcePos;
    public int[] drawBuffer;
    public int[] activeBuffer;
    public int[] overlayBuffer;
    public int counter;
    public int lapCount;
    public int checkpointCount;
    public int drawOrder;
    public boolean loaded2;
    public boolean debugOverlay;
    public long frameElapsed;
    /**
     * Indexed from 0 to 255 by an angle that runRace keeps within ±65535 and shifts right by 8;
     * products with these entries are scaled back with >> 8.
     */
    public static int[] sinTable;
    public static int[] cosTable;
    /**
     * Built at race start as 38 entries: ampTable falls from 255, colorTable rises with a floor of
     * 256, gainTable is 2^24 divided by the running sum of colorTable, accumTable grows by 40/256
     * per entry.
     */
    public static int[] ampTable;
    public static int[] gainTable;
    public static int[] colorTable;
    public static int[] accumTable;
    /**
     * Per-particle respawn delay in frames, decremented every frame while particles run.
     */
    public static int[] rateTable;
    public static int[] sectionTimes;
    /**
     * Points for finishing positions 0 to 5 of a round in the series mode.
     */
    public static int[] placementPoints;
    public static int[] screenTable;
    /**
     * Ghost being raced against, in the same layout as ghostTrace; null when racing only against
     * the target times.
     */
    public static short[] ghostData;
    /**
     * Steering input from -256 to 256, moved by 32 per frame while a steer bit is held and eased
     * back by 16 per frame otherwise.
     */
    public int lastIndex;
    /**
     * Extra steering and grip that builds up by 8 per frame below speed 2048 up to 104, decays
     * above it, and is zeroed at standstill.
     */
    public int steerBoost;
    /**
     * Layout choice read from state[59]: 0 builds the rider, shadow, wheel, brake and dust
     * sprites, 1 builds the cockpit and swinging handle instead.
     */
    public static int mode;
    /**
     * Text shown with the target: the online ghost's entry in GameUtils.Binf, or formatValue(257)
     * otherwise.
     */
    public static String commentRA;
    public int sfxIndex;
    public int[] keyBuffer;
    public static Random random;
    public static boolean collided;

    /**
     * Loops while phase is below 255; quit, the pause page's exit and the results page all leave
     * through phase 256. Every local below is race state that lives only for this call. The
     * restart in phase 3 resets the same set by hand, so any new local that carries race state
     * must be reset there too.
     */
    public final int runRace()
    {
        int wearCounter = 0;
        int segmentType = 0;
        int segmentPos = 0;
        int curvePos = 0;
        int curveStep = 0;
        int subStep = 0;
        int segmentStep = 0;
        int knockback = 0;
        int aheadPos = 0;
        int aheadStep = 10;
        int aheadDone = 0;
        int gaugeBase = 0;
        int wheelPhase = 0;
        int signTimer = 0;
        int dustCount = 0;
        int brakeTimer = 0;
        int signIndex = -1;
        int splashFrame = -1;
        int splashDx = 0;
        int countdown = 0;
        int particlesOn = 0;
        int splitTimer = 0;
        int displayTime = 0;
        int pedal = 0;
        int checkpoint = 1;
        int gear = 0;
        int gearWait = 0;
        int drift = 0;
        // Full grip is 256, and every grip product below is scaled back with >> 8.
        int grip = 256;
        int heading = 0;
        int slide = 0;
        int loadShift = 0;
        // Five ratings from 0 to 24, copied from state[12..16] in the series mode and raised by
        // prop hits and tyre wear; entry 0 lowers acceleration, 1 slows gear changes, 4 lowers
        // grip.
        int[] stats = {0, 0, 0, 0, 0};
        int bounceSpeed = 0;
        int hitWidth = 0;
        midlet.state = 0;
        pendingCount = 0;
        ghostOffset = 0;
        ghostDistance = -1;
        phase = 0;
        idleCounter = 0;
        curveIndex = 0;
        lastIndex = 0;
        int bikeSprite = -1;
        int puffSprite = -1;
        int shadowSprite = -1;
        int wheelSprite = -1;
        int dustLeft = -1;
        int dustRight = -1;
        int bikeWidth = 0;
        int brakeSprite = -1;
        int cockpitSprite = -1;
        int handleSprite = -1;
        // -1 means no new record; phase 3 stores the rank here when a time ranks in the top three.
        state[65] = -1;
        lineHeight = 0;
        ghostData = null;
        int lapDone = 0;
        int finishDistance = 0;
        baseOffset = 0;
        minLevel = -1;
        mode = 0;
        // Other race kinds start on the intro page of phase 10; minLevel mirrors it so the check
        // before the loop keeps it.
        phase = 10;
        minLevel = 10;
        GameUtils.openResource(2087808, 0);
        layoutData = GameUtils.readIntArray(85092888);
        scratchIntsA = GameUtils.readIntArray(12716668);
        // The layout choice must be read before any sprite is decoded, because the two layouts
        // build different record sets.
        mode = state[59];
        int trackIndex;
        int variant;
        // Race kinds: 0 the series against five rivals, 1 an online ghost that then falls through
        // to 2, 3 a race that is replayed against its own first run.
        switch(state[5])
        {
        case 0:
            {
                trackIndex = state[7];
                // Example: track 2, state[8] 1 and state[9] 2 give 24 + 6 + 4 = 34, so entry 34
                // holds the layout number and entry 35 the variant.
                int headerPos = trackIndex * 12 + state[8] * 6 + state[9] * 2;
                sourceLength = scratchIntsA[headerPos++];
                // sourcePos uses the plain layout number, so it must be computed before
                // sourceLength is scaled to its 27-int record.
                sourcePos = sourceLength * 24;
                sourceLength *= 27;
                variant = scratchIntsA[headerPos];
                int opponentSplits[] = new int[24];
                // Rival 0 is the player, so rivals 1 to 5 fill groups of four splits; the array
                // has room for six groups.
                for(int opponent = 1; opponent < 6; opponent++)
                {
                    for(int split = 0; split < 4; split++)
                    {
                        // Each split adds up to a quarter of the spread per quarter passed. With
                        // spread 400, randomBelow gets 100, 200, 300 and 400 for splits 0 to 3;
                        // with state[42] equal to 1 the spread is halved and every split also
                        // loses (5 - track) * 20 ticks, for example 60 ticks, three seconds, on
                        // track 2.
                        int spread = layoutData[sourceLength + 20];
                        if(state[42] == 1)
                        {
                            spread >>= 1;
                        }
                        opponentSplits[split + (opponent << 2)] = layoutData[sourceLength + 16 + split] + randomBelow((spread >> 2) * (split + 1));
                        if(state[42] == 1)
                        {
                            opponentSplits[split + (opponent << 2)] -= (5 - trackIndex) * 20;
                        }
                    }

                    // state[25..29] keep each rival's finish time for the standings after the
                    // race.
                    state[24 + opponent] = opponentSplits[(opponent << 2) + 3];
                }

                // Strictly lower finish wins, so on a tie the lower-numbered rival sets the
                // targets.
                int best = 999999;
                for(int opponent = 1; opponent < 6; opponent++)
                {
                    int finish = opponentSplits[(opponent << 2) + 3];
                    if(finish < best)
                    {
                        best = finish;
                        targetSplits[0] = opponentSplits[(opponent << 2) + 0];
                        targetSplits[1] = opponentSplits[(opponent << 2) + 1];
                        targetSplits[2] = opponentSplits[(opponent << 2) + 2];
                        targetSplits[3] = opponentSplits[(opponent << 2) + 3];
                        state[63] = targetSplits[3];
                        state[64] = opponent;
                    }
                }

                // Ratings are copied in from state so that gains made in earlier rounds carry
                // over; they are written back in the same order after the race.
                stats[0] = state[12];
                stats[1] = state[13];
                stats[4] = state[16];
                stats[2] = state[14];
                stats[3] = state[15];
                // The series mode skips the intro page and starts straight with the countdown.
                phase = 0;
                minLevel = 0;
                ghostData = null;
                break;
            }

        case 1:
            // Only when state[66] is 0 is the string turned into samples, one char per short,
            // keeping all 16 bits.
            if(state[66] == 0)
            {
                int length = GameUtils.vtbl[activeIndex].length();
                CalraRel.out.println((new StringBuilder()).append("Loading online ghost: ").append(activeIndex).append(", ").append(length).append(" entries").toString());
                ghostData = new short[length];
                for(int index = 0; index < length; index++)
                {
                    ghostData[index] = (short)GameUtils.vtbl[activeIndex].charAt(index);
                }

                // Entry 4 of a ghost is its finish time; -1 in state[64] marks a ghost or default
                // target rather than a rival.
                state[63] = ghostData[4];
                state[64] = -1;
                commentRA = GameUtils.Binf[activeIndex];
            }
            // fall through

        default:
            // Here the track comes from state[2] and the layout from state[1] + track * 3, so
            // there are three layouts per track.
            trackIndex = state[2];
            variant = state[0];
            sourceLength = state[1] + trackIndex * 3;
            sourcePos = sourceLength * 24;
            // An online ghost loaded above is kept; otherwise the cached ghost for this layout is
            // used if one exists.
            if(ghostData == null)
            {
                state[63] = cellTable[sourcePos + 7];
                state[64] = -1;
                commentRA = formatValue(257);
                if(ghostCache[sourceLength] != null)
                {
                    ghostData = ghostCache[sourceLength];
                } else
                {
                    ghostData = null;
                }
            }
            if(ghostData != null)
            {
                targetSplits[0] = ghostData[1];
                targetSplits[1] = ghostData[2];
                targetSplits[2] = ghostData[3];
                targetSplits[3] = ghostData[4];
            } else
            {
                // Without a ghost the target T is split in equal quarters; T = 2000 gives splits
                // of 500, 1000, 1500 and 2000 ticks.
                int target = cellTable[sourcePos + 7];
                targetSplits[3] = target;
                targetSplits[2] = targetSplits[3] - (target >> 2);
                targetSplits[1] = targetSplits[2] - (target >> 2);
                targetSplits[0] = targetSplits[1] - (target >> 2);
            }
            state[63] = targetSplits[3];
            sourceLength *= 27;
            // Kind 3 opens on the page of phase 11 instead of phase 10.
            if(state[5] == 3)
            {
                phase = 11;
                minLevel = 11;
            }
            break;
        }
        // The track data holds a segment count byte, the nine-byte segments, a slope count byte,
        // then the three-byte slope records.
        GameUtils.seekTo(layoutData[sourceLength + 0]);
        sampleData = GameUtils.readBytesFully(GameUtils.readUnsignedByte() * 9);
        curveData = GameUtils.readBytesFully(GameUtils.readUnsignedByte() * 3);
        GameUtils.openResource(2087808, 0);
        blockAlign = (new int[] {
            0, 0xffff00, 0, 0xffffff
        })[state[2]];
        // 245 entries are 5 header shorts plus 120 samples of two shorts each.
        ghostTrace = new short[245];
        cursorValue = 0;
        releaseAllPlayers();
        // The draw buffer is an int array whose entry 0 is the next free index. allocRecord,
        // decodeFrames and appendArray append records and return their start, so the order of
        // creation below fixes both the draw order and the index arithmetic used later.
        int nodes[] = new int[2000];
        nodes[0] = 1;
        activeBuffer = drawBuffer;
        midlet.intBuffer = nodes;
        throttle(0L);
        ampTable = new int[38];
        gainTable = new int[38];
        colorTable = new int[38];
        accumTable = new int[38];
        int slope = 76;
        int sum = 0;
        int entry = 0;
        int amp = 0xffff;
        int shift = 0;
        // Worked values: entry 0 gives 65535 * 76, which exceeds 0x400000, so colorTable[0] is
        // floored to 256 and gainTable[0] is 2^24 / 256 = 65536. Entry 8 has amp 51743 and
        // colorTable 511. Entry 37 has amp 1747, colorTable 7932, ampTable 6 and accumTable 5.
        while(entry < 38)
        {
            ampTable[entry] = amp >> 8;
            colorTable[entry] = 0x400000 - slope * amp >> 9;
            if(colorTable[entry] < 256)
            {
                colorTable[entry] = 256;
            }
            sum += colorTable[entry];
            gainTable[entry] = 0x1000000 / sum;
            accumTable[entry] = shift >> 8;
            entry++;
            amp -= 1724;
            shift += 40;
        }

        rateTable = new int[30];
        for(int k = 0; k < 30; k++)
        {
            rateTable[k] = randomBelow(20);
        }

        // buildGradient is called between loading steps with arguments that rise from 70 to 256.
        buildGradient(70);
        int skyRect = GameUtils.allocRecord(nodes, 655618);
        nodes[skyRect + 8] = width;
        nodes[skyRect + 9] = height;
        buildGradient(77);
        // A negative result means no image; the far layer is used without a check, the near layer
        // and the props are checked.
        int farLayer = GameUtils.decodeFrames(nodes, layoutData[sourceLength + 1], layoutData[sourceLength + 4 + variant], 917761);
        nodes[farLayer] = 917762;
        nodes[farLayer + 4] = 32;
        buildGradient(85);
        int nearLayer = GameUtils.decodeFrames(nodes, layoutData[sourceLength + 2], -1, 917761);
        if(nearLayer >= 0)
        {
            nodes[nearLayer] = 917762;
            nodes[nearLayer + 4] = 32;
        }
        buildGradient(92);
        int groundRect = GameUtils.allocRecord(nodes, 655618);
        nodes[groundRect + 8] = width;
        nodes[groundRect + 9] = height;
        buildGradient(100);
        bonusTable = new int[16];
        // Each prop kind stores width, height and frame count from its record, plus its hit code
        // from layoutData; slot 3, 7, 11 or 15 set to -1 makes the hit test skip the kind.
        int leftProp = GameUtils.decodeFrames(nodes, layoutData[sourceLength + 21], -1, 917761);
        if(leftProp >= 0)
        {
            bonusTable[0] = nodes[leftProp + 10];
            bonusTable[1] = nodes[leftProp + 11];
            bonusTable[2] = nodes[leftProp + 13];
            bonusTable[3] = layoutData[sourceLength + 22];
        } else
        {
            bonusTable[3] = -1;
        }
        buildGradient(105);
        int rightProp = GameUtils.decodeFrames(nodes, layoutData[sourceLength + 23], -1, 917761);
        if(rightProp >= 0)
        {
            bonusTable[4] = nodes[rightProp + 10];
            bonusTable[5] = nodes[rightProp + 11];
            bonusTable[6] = nodes[rightProp + 13];
            bonusTable[7] = layoutData[sourceLength + 24];
        } else
        {
            bonusTable[7] = -1;
        }
        buildGradient(110);
        int centerProp = GameUtils.decodeFrames(nodes, layoutData[sourceLength + 25], -1, 917761);
        if(centerProp >= 0)
        {
            bonusTable[8] = nodes[centerProp + 10];
            bonusTable[9] = nodes[centerProp + 11];
            bonusTable[10] = nodes[centerProp + 13];
            bonusTable[11] = layoutData[sourceLength + 26];
        } else
        {
            bonusTable[11] = -1;
        }
        buildGradient(115);
        // Slot 12 is the kind placed at the quarter marks by obstacleTable; code 0 makes it a
        // crash object.
        int extraProp = GameUtils.decodeFrames(nodes, 29968505, -1, 917761);
        if(extraProp >= 0)
        {
            bonusTable[12] = nodes[extraProp + 10];
            bonusTable[13] = nodes[extraProp + 11];
            bonusTable[14] = nodes[extraProp + 13];
            bonusTable[15] = 0;
        } else
        {
            bonusTable[15] = -1;
        }
        buildGradient(120);
        // After the road record, 658 more entries are reserved, and scrollY is set to the last of
        // them.
        bufferEnd = GameUtils.decodeFrames(nodes, layoutData[sourceLength + 3], -1, 655648);
        markerData = GameUtils.readIntArray(9054813);
        drawOrder = nodes[bufferEnd + 9];
        nodes[0] += 658;
        scrollY = nodes[0] - 1;
        buildGradient(160);
        int splashSprite = GameUtils.decodeFrames(nodes, 35735788, -1, 917761);
        GameUtils.openResource(2087808, 0);
        // Pairs of x and y offsets per lean frame. In layout 0 each x entry is reduced by 70 times
        // its pair index, so pair 3 loses 210.
        int puffOffsets[] = GameUtils.readIntArray(9065610);
        if(mode == 0)
        {
            shadowSprite = GameUtils.decodeFrames(nodes, 91244917, -1, 917761);
            bikeSprite = GameUtils.decodeFrames(nodes, 645810897, -1, 917761);
            bikeWidth = nodes[bikeSprite + 10];
            wheelSprite = GameUtils.decodeFrames(nodes, 103634093, -1, 917761);
            brakeSprite = GameUtils.decodeFrames(nodes, 26367545, -1, 917761);
            puffSprite = GameUtils.decodeFrames(nodes, 6509681, -1, 917761);
            for(int k = 0; k < puffOffsets.length; k += 2)
            {
                puffOffsets[k] -= (k >> 1) * 70;
            }

            // Each dust source is a pair: the decoded record and a copy appended right after it at
            // +14, which the frame loop uses as the trailing puff.
            dustLeft = GameUtils.decodeFrames(nodes, 9066142, -1, 917761);
            GameUtils.appendArray(nodes, nodes, dustLeft);
            dustRight = GameUtils.decodeFrames(nodes, 9066142, -1, 917761);
            GameUtils.appendArray(nodes, nodes, dustRight);
            // Bit 0 of entry 4 is the visibility flag; OR-ing keeps the other bits of the word.
            nodes[bikeSprite + 4] = nodes[bikeSprite + 4] | 1;
            nodes[shadowSprite + 4] = nodes[shadowSprite + 4] | 1;
        }
        int dustX[] = GameUtils.readIntArray(9328321);
        int dustY[] = GameUtils.readIntArray(9328357);
        buildGradient(200);
        overlaySprite = GameUtils.decodeFrames(nodes, 54220553, -1, 917761);
        // The ground line sits 38 pixels above the bottom, for example 170 on a 208-pixel screen,
        // and at row 79 in layout 1.
        int horizon = height - 38;
        if(mode != 0)
        {
            horizon = 79;
        }
        // Layer y values are kept in 8.8 fixed point: the far layer's bottom ends 2 pixels below
        // the horizon, and the shift binds after the subtraction.
        nodes[farLayer + 2] = horizon - nodes[farLayer + 11] + 2 << 8;
        nodes[farLayer + 9] = 8;
        nodes[skyRect + 11] -= nodes[farLayer + 11];
        if(nearLayer >= 0)
        {
            // The near layer is placed so that its bottom lines up with the far layer's bottom.
            nodes[nearLayer + 2] = nodes[farLayer + 2] + (nodes[farLayer + 11] - nodes[nearLayer + 11] << 8);
            nodes[nearLayer + 9] = 8;
        }
        nodes[groundRect + 2] = horizon;
        int shadowGap = 0;
        if(mode == 0)
        {
            // The rider is centred 4 pixels above the screen bottom and the shadow 3 pixels;
            // shadowGap keeps the rider above the shadow when baseOffset lifts it each frame.
            int centerX = width >> 1;
            nodes[bikeSprite + 1] = centerX - (bikeWidth >> 1);
            nodes[bikeSprite + 2] = height - nodes[bikeSprite + 11] - 4;
            nodes[bikeSprite + 7] = 8;
            nodes[shadowSprite + 1] = centerX - (bikeWidth >> 1);
            nodes[shadowSprite + 2] = height - nodes[shadowSprite + 11] - 3;
            nodes[shadowSprite + 7] = 8;
            shadowGap = nodes[bikeSprite + 2] - nodes[shadowSprite + 2];
        }
        frame = 0;
        int curveAccum = 0;
        int particleColors[] = {15200767, 11193336, 11193336, 10071495};
        int particleFloor[] = new int[30];
        int particleSpeed[] = new int[30];
        // The 30 particle records are contiguous with a stride of 10, which the particle loop
        // relies on by starting here.
        int firstParticle = nodes[0];
        int particleX = width / 10;
        // Particles are spaced a tenth of the width apart, wrapping back to the first tenth, and
        // start one row below the screen so none shows before its first respawn.
        for(int p = 0; p < 30; p++)
        {
            int particle = GameUtils.allocRecord(nodes, 655619);
            nodes[particle + 8] = 0;
            nodes[particle + 2] = height + 1;
            nodes[particle + 1] = particleX;
            nodes[particle + 4] = 1;
            particleX += width / 10;
            if(particleX > width)
            {
                particleX = width / 10;
            }
            particleFloor[p] = height;
        }

        // Particles never run on track 1; variant 3 always has them, and variant 2 has them when
        // randomBelow(10) returns 4 or more.
        if(variant >= 2 && trackIndex != 1)
        {
            if(variant == 3)
            {
                particlesOn = 1;
            } else
            if(randomBelow(10) >= 4)
            {
                particlesOn = 1;
            }
        }
        if(mode == 1)
        {
            GameUtils.openResource(2087808, 0);
            int cockpitTop = GameUtils.decodeFrames(nodes, 31021016, -1, 917761);
            cockpitSprite = GameUtils.decodeFrames(nodes, 358242383, -1, 917761);
            handleSprite = GameUtils.decodeFrames(nodes, 4545958, -1, 917761);
            nodes[cockpitSprite + 2] = height - nodes[cockpitSprite + 11];
            nodes[cockpitTop + 2] = nodes[cockpitSprite + 2] - nodes[cockpitTop + 11];
            nodes[cockpitTop + 4] = 1;
            nodes[cockpitSprite + 4] = 1;
            // The handle hangs from a pivot at x 88 and 76 pixels below the cockpit top, at radius
            // 72; the frame loop moves it around the same circle.
            nodes[handleSprite + 1] = 88 - (nodes[handleSprite + 10] >> 1);
            nodes[handleSprite + 2] = (nodes[cockpitSprite + 2] + 76) - 72;
            nodes[handleSprite + 4] = 1;
        }
        GameUtils.openResource(2087808, 0);
        if(mode == 1)
        {
            int cockpitRect = GameUtils.allocRecord(nodes, 655618);
            nodes[cockpitRect + 8] = width;
            nodes[cockpitRect + 9] = 31;
            nodes[cockpitRect + 7] = 4870746;
            nodes[cockpitRect + 4] = 1;
        }
        int margin = 4;
        int firstBar = nodes[0];
        // Four progress bars 42 pixels apart, each 10 ints long, start at width 0 and grey. Later
        // code finds bar n at firstBar + n * 10, so nothing may be allocated between them.
        for(int bar = 0; bar < 4; bar++)
        {
            int barRect = GameUtils.allocRecord(nodes, 655618);
            nodes[barRect + 1] = margin + 42 * bar;
            if(mode != 1)
            {
            }
            nodes[barRect + 2] = margin + 3;
            nodes[barRect + 8] = 0;
            nodes[barRect + 9] = 6;
            nodes[barRect + 7] = 7829367;
            nodes[barRect + 4] = nodes[barRect + 4] | 1;
        }

        int timerSprite = GameUtils.decodeFrames(nodes, 7036344, -1, 917761);
        int timerFrames = nodes[timerSprite + 13] << 1;
        nodes[timerSprite + 1] = margin;
        nodes[timerSprite + 2] = margin + 2;
        nodes[timerSprite + 5] = 0;
        nodes[timerSprite + 4] = nodes[timerSprite + 4] | 1;
        int tachSprite = -1;
        if(mode == 0)
        {
            tachSprite = GameUtils.decodeFrames(nodes, 61758931, -1, 917761);
            nodes[tachSprite + 1] = margin;
            nodes[tachSprite + 2] = margin + 18;
            nodes[tachSprite + 4] = nodes[tachSprite + 4] | 1;
        }
        buildGradient(220);
        // The needle is a plain record whose entries 8 and 9 are set each frame from
        // gaugeFrameSizes.
        int needle = GameUtils.allocRecord(nodes, 655619);
        int gearDigit = GameUtils.decodeFrames(nodes, 21585790, -1, 917761);
        if(mode == 0)
        {
            nodes[needle + 1] = nodes[tachSprite + 1] + (nodes[tachSprite + 10] >> 1);
            nodes[needle + 2] = nodes[tachSprite + 2] + (nodes[tachSprite + 11] >> 1);
            nodes[needle + 4] = nodes[needle + 4] | 1;
            nodes[needle + 7] = 0xff0000;
            nodes[gearDigit + 1] = nodes[tachSprite + 1] + 37;
            nodes[gearDigit + 2] = nodes[tachSprite + 2] + 6;
            nodes[gearDigit + 4] = 1;
        } else
        {
            nodes[needle + 1] = 59;
            nodes[needle + 2] = 174;
            nodes[needle + 4] = nodes[needle + 4] | 1;
            nodes[needle + 7] = 0xff0000;
            nodes[gearDigit + 1] = 69;
            nodes[gearDigit + 2] = 158;
            nodes[gearDigit + 4] = 1;
        }
        // Centred on screen in layout 0, 10 pixels higher on screens under 120 rows; fixed near
        // the top in layout 1.
        int signSprite = GameUtils.decodeFrames(nodes, 206135311, -1, 917761);
        if(mode == 0)
        {
            nodes[signSprite + 1] = width - nodes[signSprite + 10] >> 1;
            nodes[signSprite + 2] = height - nodes[signSprite + 10] >> 1;
            if(height < 120)
            {
                nodes[signSprite + 2] -= 10;
            }
        } else
        {
            nodes[signSprite + 1] = width - nodes[signSprite + 10] >> 1;
            nodes[signSprite + 2] = 16;
        }
        // The race clock sits at the right edge, below the timer in layout 0 and at row 14 in
        // layout 1.
        int clockSprite = GameUtils.decodeFrames(nodes, 12279487, -1, 917761);
        nodes[clockSprite + 1] = width - margin - nodes[clockSprite + 10];
        nodes[clockSprite + 2] = nodes[timerSprite + 2] + nodes[timerSprite + 11];
        if(mode != 0)
        {
            nodes[clockSprite + 2] = 14;
        }
        nodes[clockSprite + 4] = 1;
        int clockX = nodes[clockSprite + 1];
        // Frame 10 of this record is the sign shown when the displayed time is negative.
        int clockSign = GameUtils.decodeFrames(nodes, 37641966, -1, 917761);
        nodes[clockSign + 1] = clockX + 3;
        if(mode == 0)
        {
            nodes[clockSign + 2] = nodes[clockSprite + 2] + 1;
        } else
        {
            nodes[clockSign + 2] = 15;
        }
        nodes[clockSign + 7] = 10;
        nodes[clockSign + 4] = 1;
        // Five digits are copied from the sign record at x offsets 10, 22, 29, 39 and 46. All
        // records are 14 ints long, so digit k is found at clockSign + 14 * k.
        int minutesDigit = GameUtils.appendArray(nodes, nodes, clockSign);
        nodes[minutesDigit + 1] = clockX + 10;
        nodes[minutesDigit + 7] = 0;
        nodes[minutesDigit + 4] = 1;
        int tensDigit = GameUtils.appendArray(nodes, nodes, clockSign);
        nodes[tensDigit + 1] = clockX + 22;
        nodes[tensDigit + 7] = 0;
        nodes[tensDigit + 4] = 1;
        int secondsDigit = GameUtils.appendArray(nodes, nodes, clockSign);
        nodes[secondsDigit + 1] = clockX + 29;
        nodes[secondsDigit + 7] = 0;
        nodes[secondsDigit + 4] = 1;
        int tenthsDigit = GameUtils.appendArray(nodes, nodes, clockSign);
        nodes[tenthsDigit + 1] = clockX + 39;
        nodes[tenthsDigit + 7] = 0;
        nodes[tenthsDigit + 4] = 1;
        int hundredthsDigit = GameUtils.appendArray(nodes, nodes, clockSign);
        nodes[hundredthsDigit + 1] = clockX + 46;
        nodes[hundredthsDigit + 7] = 0;
        nodes[hundredthsDigit + 4] = 1;
        // second clock below the race clock shows the split difference
        int splitClock = GameUtils.appendArray(nodes, nodes, clockSprite);
        // The copy is moved down one clock height and hidden until a quarter mark is passed.
        nodes[splitClock + 2] += nodes[splitClock + 11];
        nodes[splitClock + 4] = 0;
        // splitDigits is the copied sign; the loop copies the sign and the five digits in order,
        // so they keep the 14-int spacing.
        int splitDigits = nodes[0];
        for(int src = clockSign; src < splitClock; src += 14)
        {
            int copy = GameUtils.appendArray(nodes, nodes, src);
            nodes[copy + 2] += nodes[splitClock + 11];
            nodes[copy + 4] = 0;
        }

        int statsX;
        int statsY;
        if(mode == 0)
        {
            statsX = nodes[clockSprite + 1] + (nodes[clockSprite + 10] - 48 >> 1);
            statsY = nodes[clockSprite + 2] + nodes[clockSprite + 11] + 20;
        } else
        {
            statsX = 91;
            statsY = 164;
        }
        // Five rating boxes whose colours follow the ratings each frame. stat3Bar must be
        // allocated right after the split-clock digits, because the hide loop runs from splitClock
        // up to it.
        int stat3Bar = GameUtils.allocRecord(nodes, 655618);
        nodes[stat3Bar + 1] = statsX + 6;
        nodes[stat3Bar + 2] = statsY + 0;
        nodes[stat3Bar + 8] = 35;
        nodes[stat3Bar + 9] = 22;
        nodes[stat3Bar + 7] = 0xffffff;
        nodes[stat3Bar + 4] = 1;
        int stat4Bar = GameUtils.allocRecord(nodes, 655618);
        nodes[stat4Bar + 1] = statsX + 7;
        nodes[stat4Bar + 2] = statsY + 2;
        nodes[stat4Bar + 8] = 33;
        nodes[stat4Bar + 9] = 18;
        nodes[stat4Bar + 7] = 0xffffff;
        nodes[stat4Bar + 4] = 1;
        int stat2Bar = GameUtils.allocRecord(nodes, 655618);
        nodes[stat2Bar + 1] = statsX + 9;
        nodes[stat2Bar + 2] = statsY + 6;
        nodes[stat2Bar + 8] = 29;
        nodes[stat2Bar + 9] = 10;
        nodes[stat2Bar + 7] = 0xffffff;
        nodes[stat2Bar + 4] = 1;
        int stat1Bar = GameUtils.allocRecord(nodes, 655618);
        nodes[stat1Bar + 1] = statsX + 28;
        nodes[stat1Bar + 2] = statsY + 9;
        nodes[stat1Bar + 8] = 12;
        nodes[stat1Bar + 9] = 4;
        nodes[stat1Bar + 7] = 0xffffff;
        nodes[stat1Bar + 4] = 1;
        int stat0Bar = GameUtils.allocRecord(nodes, 655618);
        nodes[stat0Bar + 1] = statsX + 41;
        nodes[stat0Bar + 2] = statsY + 7;
        nodes[stat0Bar + 8] = 5;
        nodes[stat0Bar + 9] = 8;
        nodes[stat0Bar + 7] = 0xffffff;
        nodes[stat0Bar + 4] = 1;
        int statsFrame = GameUtils.decodeFrames(nodes, 16211921, -1, 917761);
        nodes[statsFrame + 1] = statsX;
        nodes[statsFrame + 2] = statsY;
        nodes[statsFrame + 4] = 1;
        int countdownSprite = GameUtils.decodeFrames(nodes, 129786658, -1, 917761);
        nodes[countdownSprite + 1] = width - nodes[countdownSprite + 10] >> 1;
        nodes[countdownSprite + 2] = height - nodes[countdownSprite + 10] >> 1;
        buildGradient(240);
        // Sound players are created once per race and released after the loop; the returned
        // indices are passed to playIfEnabled and stopPlayer.
        int startSound = createPlayer(-1);
        int bumpSound = createPlayer(-1);
        int goodSplitSound = createPlayer(160201524);
        int roughSound = createPlayer(-1);
        int offTrackSound = createPlayer(-1);
        int skidSound = createPlayer(-1);
        int goSound = createPlayer(-1);
        int gearSound = createPlayer(-1);
        int badSplitSound = createPlayer(123501975);
        int recordSound = createPlayer(-1);
        int crashSound = createPlayer(262436683);
        // Reading ends here; the collector is run once everything for the race has been decoded.
        GameUtils.closeResource();
        System.gc();
        // Segment lengths are summed in units of 256; the bytes are read in the list's stored
        // order, not by following next links.
        int segments = sampleData.length / 9;
        checkpointDistances[0] = 0;
        int pos = 0;
        int totalLength = 0;
        for(; segments > 0; segments--)
        {
            totalLength += sampleData[pos + 1] << 8;
            pos += 9;
        }

        // Example: lengths summing to 400 steps give a total of 102400, so the marks fall at 100,
        // 200, 300 and 399.
        checkpointDistances[1] = totalLength >> 10;
        checkpointDistances[2] = totalLength >> 9;
        checkpointDistances[3] = totalLength + totalLength + totalLength >> 10;
        checkpointDistances[4] = (totalLength >> 8) - 1;
        // Two objects per quarter mark, one step before it, at lateral offsets -74 and +74 pixels,
        // using prop slot 3 and hit code 0.
        obstacleTable = new int[32];
        int offset = 0;
        for(int quarter = 0; quarter < 4; quarter++)
        {
            obstacleTable[offset++] = checkpointDistances[quarter + 1] - 1;
            obstacleTable[offset++] = 3;
            obstacleTable[offset++] = -74;
            obstacleTable[offset++] = 0;
            obstacleTable[offset++] = checkpointDistances[quarter + 1] - 1;
            obstacleTable[offset++] = 3;
            obstacleTable[offset++] = 74;
            obstacleTable[offset++] = 0;
        }

        buildGradient(256);
        lineHeight = 0;
        int speed = 0;
        throttle(0L);
        int segmentsPassed = 0;
        int distance = 0;
        // Sky and ground colours are chosen by variant from entries 8 to 11 and 12 to 15 of the
        // layout record.
        nodes[skyRect + 7] = layoutData[sourceLength + 8 + variant];
        nodes[skyRect + 4] = nodes[skyRect + 4] | 1;
        nodes[farLayer + 4] = nodes[farLayer + 4] | 1;
        if(nearLayer >= 0)
        {
            nodes[nearLayer + 4] = nodes[nearLayer + 4] | 1;
        }
        nodes[groundRect + 7] = layoutData[sourceLength + 12 + variant];
        nodes[groundRect + 4] = nodes[groundRect + 4] | 1;
        // The road is drawn once before the loop so that the first shown frame already has it.
        renderScanline(0, curveData, curvePos, curveStep, sampleData, segmentPos, segmentStep, subStep, distance);
        nodes[bufferEnd + 4] = nodes[bufferEnd + 4] | 1;
        activeBuffer = nodes;
        throttle(0L);
        // minLevel remembers the starting phase unless the race begins paused.
        if(phase != 250)
        {
            minLevel = phase;
        }
        while(phase < 255)
        {
            frameStart = System.currentTimeMillis();
            switch(phase)
            {
            // Countdown: the sprite shows frames 0, 1 and 2 for 16 frames each. After 48 frames
            // racing begins at speed 2048, with sprite frame 3 left up for 12 more frames and 30
            // dust puffs queued.
            case 0:
                if(countdown == 0)
                {
                    playIfEnabled(startSound, 1, 4);
                }
                countdown++;
                if(countdown >> 4 >= 3)
                {
                    phase++;
                    minLevel = -1;
                    speed = 2048;
                    countdown = 12;
                    nodes[countdownSprite + 7] = 3;
                    dustCount = 30;
                    playIfEnabled(goSound, 4, 3);
                } else
                {
                    nodes[countdownSprite + 4] = 1;
                    nodes[countdownSprite + 7] = countdown >> 4;
                    if(nodes[puffSprite + 4] == 0)
                    {
                        nodes[puffSprite + 4] = 1;
                        nodes[puffSprite + 7] = 0;
                    }
                }
                break;

            case 1:
                // record a ghost sample every 16 frames
                if((pendingCount & 0xf) == 0 && cursorValue < 120)
                {
                    try
                    {
                        // Sample k goes to slot 5 + 2k and is taken at tick 16k, matching the
                        // replay index pendingCount >> 4 below.
                        int slot = 5 + (cursorValue << 1);
                        if(lapDone == 0)
                        {
                            // Lateral offset is stored as frame >> 4, and distance as distance <<
                            // 6 plus the substep, read back unsigned, so distances up to 1023
                            // survive the round trip.
                            ghostTrace[slot] = (short)(frame >> 4);
                            ghostTrace[slot + 1] = (short)(distance << 6 | subStep);
                        } else
                        {
                            // After the lap closes, the last offset is repeated and the distance
                            // is pinned to the finish with a full substep.
                            ghostTrace[slot] = ghostTrace[slot - 2];
                            ghostTrace[slot + 1] = (short)(finishDistance << 6 | 0x3f);
                        }
                        cursorValue++;
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }
                pendingCount++;
                if(pendingCount > 9600)
                {
                    pendingCount = 9600;
                }
                displayTime = pendingCount;
                if(countdown > 0)
                {
                    countdown--;
                    if(countdown == 0)
                    {
                        nodes[countdownSprite + 4] = 0;
                        nodes[countdownSprite + 7] = 0;
                    }
                }
                // The quit bit ends the loop at once and writes 1 as the race time.
                if((idleCounter & 0x80) != 0)
                {
                    phase = 256;
                    idleCounter &= ~0x80;
                    state[6] = 1;
                }
                if(brakeTimer > 0)
                {
                    brakeTimer--;
                }
                if((idleCounter & 0x40) > 0)
                {
                    brakeTimer = 10;
                }
                // Braking lowers the pedal by 64 per frame down to -512; a brake pulse from bit
                // 0x40 lowers it by 32 for 10 frames and shifts load forward.
                if((idleCounter & 8) > 0)
                {
                    pedal -= 64;
                    if(pedal < -512)
                    {
                        pedal = -512;
                    }
                } else
                if(brakeTimer > 0)
                {
                    pedal -= 32;
                    if(pedal < -512)
                    {
                        pedal = -512;
                    }
                    loadShift -= 100;
                } else
                {
                    // With state[60] set, the pedal is released unless bit 4 is held; with
                    // state[60] at 0 it always rises by 32 per frame up to 256.
                    if(state[60] != 0 && (idleCounter & 4) == 0)
                    {
                        pedal -= 256;
                        if(pedal < 0)
                        {
                            pedal = 0;
                        }
                    } else
                    {
                        pedal += 32;
                        if(pedal > 256)
                        {
                            pedal = 256;
                        }
                    }
                    if(pedal < 0)
                    {
                        pedal = 0;
                    }
                }
                // Coasting slows by 200 per frame only when state[60] is 0.
                if(pedal == 0)
                {
                    if(state[60] == 0)
                    {
                        speed -= 200;
                        if(speed > 0)
                        {
                            loadShift -= 200;
                        }
                    }
                } else
                if(pedal > 0)
                {
                    if(speed >= 0x4000)
                    {
                        speed = 0x4000;
                    } else
                    {
                        // The speed band is clamped to the 64 entries of accelTable, and ratings
                        // of 16 or more halve the boost.
                        int rpm = speed >> 7;
                        if(rpm < 0)
                        {
                            rpm = 0;
                        }
                        if(rpm >= 64)
                        {
                            rpm = 63;
                        }
                        int boost = accelTable[rpm] >> (stats[0] >> 4);
                        speed += pedal * boost >> 8;
                        loadShift += pedal * boost >> 8;
                    }
                } else
                {
                    // A negative pedal is added straight to speed; at -512 full braking costs 512
                    // speed per frame.
                    int braking = pedal >> (stats[3] >> 4);
                    speed += pedal;
                    if(speed >= 0)
                    {
                        loadShift += pedal >> 1;
                    }
                }
                // Reaching the cap drops speed to 0x3f00, which keeps the gear code at 8 or below.
                if(speed < 0)
                {
                    speed = 0;
                } else
                if(speed >= 0x4000)
                {
                    speed = 0x3f00;
                }
                // Load transfer fades to a quarter each frame, so a brake pulse affects grip only
                // briefly.
                loadShift >>= 2;
                break;

            // After the fourth quarter mark the rider coasts at -256 per frame, from 0x3f00 to 0
            // in 63 frames, while ghost samples are still written every 16 ticks.
            case 2:
                pendingCount++;
                if(pendingCount > 9600)
                {
                    pendingCount = 9600;
                }
                if((pendingCount & 0xf) == 0 && cursorValue < 120)
                {
                    int slot = 5 + (cursorValue << 1);
                    if(lapDone == 0)
                    {
                        ghostTrace[slot] = (short)(frame >> 4);
                        ghostTrace[slot + 1] = (short)(distance << 6 | subStep);
                    } else
                    {
                        ghostTrace[slot] = ghostTrace[slot - 2];
                        ghostTrace[slot + 1] = (short)(finishDistance << 6 | 0x3f);
                    }
                    cursorValue++;
                }
                speed -= 256;
                pedal = -1;
                if(speed < 0)
                {
                    speed = 0;
                    phase = 3;
                    minLevel = -1;
                }
                break;

            // Results: a final sample is written, then pushRecord receives the layout number,
            // recovered as sourceLength / 27, and the race time.
            case 3:
                {
                    if(cursorValue < 120)
                    {
                        int slot = 5 + (cursorValue << 1);
                        if(lapDone == 0)
                        {
                            ghostTrace[slot] = (short)(frame >> 4);
                            ghostTrace[slot + 1] = (short)(distance << 6 | subStep);
                        } else
                        {
                            ghostTrace[slot] = ghostTrace[slot - 2];
                            ghostTrace[slot + 1] = (short)(finishDistance << 6 | 0x3f);
                        }
                        cursorValue++;
                    }
                    int rank = pushRecord(sourceLength / 27, state[6]);
                    if(rank >= 0 && rank < 3)
                    {
                        playIfEnabled(recordSound, 1, 1);
                        if(state[5] == 1 || state[5] == 2)
                        {
                            state[65] = rank;
                        }
                    }
                    buildPage(nodes, 179, height);
                    phase = 256;
                    // first run of this mode: restart the race against the lap just driven
                    if(state[5] == 3 && state[61] == 0)
                    {
                        // state[62] keeps the first run's time; every race local is reset to its
                        // starting value below, matching the declarations at the top.
                        state[62] = state[6];
                        aheadDone = 0;
                        lapDone = 0;
                        state[61] = 1;
                        segmentType = 0;
                        segmentPos = 0;
                        curvePos = 0;
                        curveStep = 0;
                        speed = 0;
                        aheadPos = 0;
                        aheadStep = 10;
                        subStep = 0;
                        segmentStep = 0;
                        knockback = 0;
                        distance = 0;
                        wheelPhase = 0;
                        signTimer = 0;
                        dustCount = 0;
                        brakeTimer = 0;
                        signIndex = -1;
                        splashFrame = -1;
                        splashDx = 0;
                        countdown = 0;
                        lastIndex = 0;
                        pedal = 0;
                        curveAccum = 0;
                        gear = 0;
                        gearWait = 0;
                        drift = 0;
                        grip = 256;
                        heading = 0;
                        loadShift = 0;
                        frame = 0;
                        pendingCount = 0;
                        displayTime = 0;
                        stats[0] = 0;
                        stats[1] = 0;
                        stats[2] = 0;
                        stats[3] = 0;
                        stats[4] = 0;
                        phase = 11;
                        // On restart the ground line is always placed 38 pixels above the bottom.
                        int restartHorizon = height - 38;
                        nodes[farLayer + 2] = restartHorizon - nodes[farLayer + 11] + 2 << 8;
                        nodes[farLayer + 9] = 8;
                        nodes[skyRect + 11] -= nodes[farLayer + 11];
                        if(nearLayer >= 0)
                        {
                            nodes[nearLayer + 2] = restartHorizon - nodes[nearLayer + 11] + 2 << 8;
                            nodes[nearLayer + 9] = 8;
                        }
                        nodes[groundRect + 2] = restartHorizon;
                        for(int bar = 0; bar < 4; bar++)
                        {
                            int barRect = firstBar + bar * 10;
                            nodes[barRect + 8] = 0;
                            nodes[barRect + 7] = 7829367;
                        }

                        checkpoint = 1;
                        // The lap just driven becomes the ghost: entry 0 gets its sample count and
                        // entries 1 to 4 already hold its splits, written at each quarter mark.
                        ghostData = ghostTrace;
                        ghostData[0] = (short)cursorValue;
                        targetSplits[0] = ghostData[1];
                        targetSplits[1] = ghostData[2];
                        targetSplits[2] = ghostData[3];
                        targetSplits[3] = ghostData[4];
                        // A new recording buffer is allocated because the old one is now being
                        // replayed.
                        ghostTrace = new short[261];
                        cursorValue = 0;
                        ghostOffset = 0;
                        ghostDistance = -1;
                    }
                    break;
                }

            case 10:
                {
                    int frames = nodes[timerSprite + 13] << 1;
                    buildPage(nodes, 340, height);
                    phase = 0;
                    minLevel = -1;
                    break;
                }

            case 11:
                buildPage(nodes, 607, height);
                phase = 0;
                minLevel = -1;
                break;

            case 250:
                {
                    // Pause: if buildPage returns a negative value the race ends; otherwise play
                    // resumes in the phase saved in minLevel.
                    resetPlayers();
                    int page = 162;
                    if(state[5] == 0)
                    {
                        page = 552;
                    }
                    if(buildPage(nodes, page, height) < 0)
                    {
                        paused = false;
                        phase = 256;
                        break;
                    }
                    paused = false;
                    phase = minLevel;
                    minLevel = -1;
                    activeBuffer = nodes;
                    break;
                }

            default:
                break;
            }
            // The pause request is taken after the phase step, and the current phase is saved so
            // that phase 250 can return to it.
            if((idleCounter & 0x20) != 0)
            {
                paused = true;
                minLevel = phase;
                phase = 250;
                idleCounter &= ~0x20;
            }
            nodes[overlaySprite + 4] = 0;
            // replay the ghost, interpolating between its samples
            if(ghostData != null)
            {
                // Example: at tick 40 the read position is 5 + 4 = 9, which is sample 2, and the
                // fraction 40 & 15 = 8 moves the ghost halfway toward sample 3. Replay needs a
                // following sample, so it stops one sample before the count in entry 0.
                int ghostPos = 5 + (pendingCount >> 3 & ~1);
                if(ghostPos < (ghostData[0] - 1 << 1) + 5)
                {
                    ghostOffset = ghostData[ghostPos++];
                    ghostDistance = ghostData[ghostPos++] & 0xffff;
                    if(ghostPos < ghostData.length)
                    {
                        int deltaOffset = ghostData[ghostPos++] - ghostOffset << 4;
                        ghostOffset += deltaOffset * (pendingCount & 0xf) >> 8;
                        int deltaDistance = (ghostData[ghostPos++] & 0xffff) - ghostDistance << 4;
                        ghostDistance += deltaDistance * (pendingCount & 0xf) >> 8;
                    }
                }
            }
            // Gear code is the speed band plus 1, for example 5000 >> 11 = 2 gives code 3;
            // standstill is code 0.
            int code = (speed >> 11) + 1;
            if(speed == 0)
            {
                code = 0;
            }
            // A lower code sets gearWait to 255 so that downshifts happen at once.
            if(code < gear)
            {
                gearWait = 255;
            }
            if(gear != code)
            {
                // Upshifts wait until gearWait reaches half of rating 1 rounded down to a multiple
                // of 4, for example 12 frames at rating 24. Shifts move one gear at a time.
                if(gearWait >= (stats[1] >> 1 & ~3))
                {
                    if(gear < code)
                    {
                        gear++;
                    } else
                    if(gear > code)
                    {
                        gear--;
                    }
                    playIfEnabled(gearSound, 1, 5);
                    nodes[gearDigit + 7] = gear;
                    gearWait = 0;
                    nodes[puffSprite + 4] = 1;
                    nodes[puffSprite + 7] = 0;
                } else
                {
                    // While an upshift waits, speed is held at the top of the current gear: gear 2
                    // gives 2048 + 1792 = 3840, whose code is again 2.
                    speed = (gear - 1 << 11) + 1792;
                    if(speed < 0)
                    {
                        speed = 0;
                    }
                    gearWait++;
                }
            }
            if(gear > 0)
            {
                // The needle position combines the gear and 16 steps within it: gear 3 at speed
                // 5000 gives 32 + 7 = 39, then 38 after the decrement.
                code = (gear - 1 << 4) + (speed >> 7 & 0xf);
            }
            if(code > 0)
            {
                code--;
            }
            nodes[needle + 8] = gaugeFrameSizes[gaugeBase + (gaugeFrameIndex[code] << 2)] >> 0;
            nodes[needle + 9] = gaugeFrameSizes[gaugeBase + ((gaugeFrameIndex[code] << 2) + 1)] >> 0;
            if(!paused)
            {
                int advance;
                // Forward progress is speed times the cosine of the heading angle, so sliding
                // sideways slows progress along the track.
                if(heading >= 0)
                {
                    advance = speed * cosTable[heading >> 8] >> 8;
                } else
                {
                    advance = speed * cosTable[-heading >> 8] >> 8;
                }
                if(advance < 0)
                {
                    advance = 0;
                }
                // In single-step mode each press of bit 4 advances by exactly 0x100, one quarter
                // step, and clears all input bits.
                if(loaded2)
                {
                    if((idleCounter & 4) > 0)
                    {
                        advance = 0x100;
                        idleCounter = 0;
                    } else
                    {
                        advance = 0;
                    }
                }
                // subStep counts in 64ths of a step; an advance of 8192 adds 32 per frame, which
                // is one step every second frame.
                int stepWeight = advance >> 8;
                subStep += stepWeight;
                int turnAccum = 0;
                while(subStep >= 64)
                {
                    segmentType = sampleData[segmentPos + 0] & 0xf;
                    if(advance == 0)
                    {
                        continue;
                    }
                    // check both roadside props and the track obstacles
                    for(int check = 0; check < 3; check++)
                    {
                        switch(check)
                        {
                        case 0:
                            // Prop number n maps to bonusTable slot (n - 1) * 4; left props sit
                            // 126 pixels left of the road centre, right props 126 pixels right.
                            code = sampleData[segmentPos + 5] - 1 << 2;
                            if(code < 0)
                            {
                                continue;
                            }
                            // Hit half-width is (40 + prop width) / 2, because the addition binds
                            // before the shift; a prop 30 wide gives 35.
                            hitWidth = 40 + bonusTable[code] >> 1;
                            code = bonusTable[code + 3];
                            offset = -126 + (frame >> 8);
                            break;

                        case 1:
                            code = sampleData[segmentPos + 6] - 1 << 2;
                            if(code < 0)
                            {
                                continue;
                            }
                            hitWidth = 40 + bonusTable[code] >> 1;
                            code = bonusTable[code + 3];
                            offset = 126 + (frame >> 8);
                            break;

                        case 2:
                            // A quarter-mark object is tested only when the current obstacleTable
                            // entry lies at exactly this distance.
                            if(obstacleTable[curveIndex] == distance)
                            {
                                int lane = obstacleTable[curveIndex + 1];
                                hitWidth = 40 + bonusTable[lane << 2] >> 1;
                                offset = obstacleTable[curveIndex + 2] + (frame >> 8);
                                code = obstacleTable[curveIndex + 3];
                                break;
                            }
                            code = -1;
                            break;

                        default:
                            break;
                        }
                        // Example: a left prop with half-width 35 is hit when frame >> 8 lies
                        // between 91 and 161, since its offset is -126 plus that value.
                        if(code >= 0 && offset <= hitWidth && offset >= -hitWidth)
                        {
                            // Hit codes with bit 0 set start a splash and a short vibration
                            // without slowing the rider.
                            if((code & 1) != 0)
                            {
                                if(splashFrame < 0)
                                {
                                    splashFrame = 0;
                                    if(offset < 0)
                                    {
                                        splashDx = 4;
                                    } else
                                    {
                                        splashDx = -4;
                                    }
                                    if(offset < 4 && offset > -4)
                                    {
                                        splashDx = 0;
                                    }
                                    if(splashSprite >= 0)
                                    {
                                        // The splash starts at the prop's screen position and then
                                        // drifts away from the side the prop was on, or straight
                                        // up when hit within 4 pixels of its centre.
                                        midlet.intBuffer[splashSprite + 1] = (width - 69 >> 1) + offset;
                                        midlet.intBuffer[splashSprite + 2] = 92;
                                    }
                                }
                                if(state[45] == 0 && state[44] == 1)
                                {
                                    vibrate(50, 20);
                                }
                            } else
                            {
                                playIfEnabled(crashSound, 1, 2);
                                if(state[45] == 0 && state[44] == 1)
                                {
                                    vibrate(75, 20);
                                }
                                // Below speed 13000 a crash costs 5376 speed and pushes the rider
                                // sideways; at higher speed the rider stops and recovery begins,
                                // with subStep left at 63.
                                if(speed < 13000)
                                {
                                    knockback = offset << 5;
                                    speed -= 5376;
                                    if(speed < 0)
                                    {
                                        speed = 0;
                                    }
                                } else
                                {
                                    if(state[45] == 0 && state[44] == 1)
                                    {
                                        vibrate(75, 20);
                                    }
                                    speed = 0;
                                    advance = 0;
                                    subStep = 63;
                                    active2 = true;
                                }
                            }
                            // Each hit raises one rating by 4, or by 2 when bit 1 of the hit code
                            // is set. It starts at a random one of ratings 0 to 2 and moves on
                            // cyclically past ratings already at 24, capping at 24.
                            if(!midlet.upgradesLocked)
                            {
                                int gain = 4;
                                if((code & 2) != 0)
                                {
                                    gain = 2;
                                }
                                code = randomBelow(3);
                                for(offset = 0; offset <= 4; offset++)
                                {
                                    if(stats[code] < 24)
                                    {
                                        stats[code] += gain;
                                        if(stats[code] > 24)
                                        {
                                            stats[code] = 24;
                                        }
                                        break;
                                    }
                                    code = code + 1 & 3;
                                }

                            }
                        }
                    }

                    // A crash that stopped the rider ends stepping for this frame.
                    if(advance == 0)
                    {
                        break;
                    }
                    // All obstacle entries at this distance are passed before moving on, so two
                    // objects at one mark are both tested first.
                    while(obstacleTable[curveIndex] == distance)
                    {
                        curveIndex += 4;
                        if(curveIndex >= obstacleTable.length)
                        {
                            curveIndex = 0;
                            break;
                        }
                    }
                    curveStep++;
                    code = curveData[curvePos + 0];
                    if(curveStep >= code)
                    {
                        // When a slope record ends inside this frame, it is credited with the part
                        // of stepWeight before the boundary. Example: subStep going from 40 to 80
                        // with stepWeight 40 credits 40 - 16 = 24 to the old record and leaves 16
                        // for the next.
                        curveAccum += curveData[curvePos + 1] * (stepWeight - (subStep - 64));
                        stepWeight = subStep - 64;
                        curveStep -= code;
                        curvePos = curveData[curvePos + 2] * 3;
                    }
                    segmentStep++;
                    distance++;
                    // The look-ahead starts 10 steps ahead, so it reaches each segment 10 steps
                    // early; once it wraps back to segment 0 no more warnings are set.
                    aheadStep++;
                    if(aheadStep >= sampleData[aheadPos + 1])
                    {
                        aheadPos = sampleData[aheadPos + 8] * 9;
                        if(aheadPos == 0)
                        {
                            aheadDone = 1;
                        }
                        aheadStep = 0;
                    }
                    if(segmentStep >= sampleData[segmentPos + 1])
                    {
                        segmentsPassed++;
                        // The finished segment's bend is credited with its share of stepWeight in
                        // the same way as the slopes.
                        turnAccum += (unsignedByte(sampleData[segmentPos + 3]) | sampleData[segmentPos + 3 + 1] << 8) * (stepWeight - (subStep - 64));
                        stepWeight = subStep - 64;
                        offset = sampleData[segmentPos + 0] & 0xf;
                        segmentPos = sampleData[segmentPos + 8] * 9;
                        segmentType = sampleData[segmentPos + 0] & 0xf;
                        segmentStep = 0;
                        // Returning to segment 0 closes the lap: the finish distance is kept for
                        // the ghost and the distance restarts at 0.
                        if(segmentPos == 0)
                        {
                            finishDistance = distance - 2;
                            segmentsPassed = 0;
                            distance = 0;
                            lapDone = 1;
                        }
                    }
                    subStep -= 64;
                    if(aheadDone == 0)
                    {
                        // warning sign for the bend ahead
                        if(aheadStep == 0)
                        {
                            // The bend value picks a warning sign by direction and strength: -100
                            // gives sign 2 and +50 gives sign 1, while values from -10 to 10 leave
                            // the current sign.
                            int bend = unsignedByte(sampleData[aheadPos + 3]) | sampleData[aheadPos + 3 + 1] << 8;
                            if(bend < -140)
                            {
                                signIndex = 4;
                                signTimer = 35;
                            } else
                            if(bend < -90)
                            {
                                signIndex = 2;
                                signTimer = 35;
                            } else
                            if(bend < -10)
                            {
                                signIndex = 0;
                                signTimer = 35;
                            } else
                            if(bend > 140)
                            {
                                signIndex = 5;
                                signTimer = 35;
                            } else
                            if(bend > 90)
                            {
                                signIndex = 3;
                                signTimer = 35;
                            } else
                            if(bend > 10)
                            {
                                signIndex = 1;
                                signTimer = 35;
                            }
                        }
                        // Ten steps before a slope record ends, sign 6 is shown for 18 frames if
                        // the record stored right after it has a slope below -4.
                        if(curveData[curvePos + 0] - curveStep == 10)
                        {
                            offset = curvePos + 3;
                            if(offset < curveData.length && curveData[offset + 1] < -4)
                            {
                                signIndex = 6;
                                signTimer = 18;
                            }
                        }
                    } else
                    {
                        signIndex = -1;
                    }
                }

                int turnTotal = turnAccum + (unsignedByte(sampleData[segmentPos + 3]) | sampleData[segmentPos + 3 + 1] << 8) * stepWeight;
                int climb = curveAccum + curveData[curvePos + 1] * stepWeight;
                // The weighted bend pushes the lateral position toward the bend's side by
                // sinTable[|turnTotal >> 8|] << 8.
                int temp = turnTotal >> 8;
                if(temp >= 0)
                {
                    frame += sinTable[temp] << 8;
                } else
                {
                    frame -= sinTable[-temp] << 8;
                }
                if(loaded2)
                {
                    speed = 0;
                }
                if(checkpoint < 5)
                {
                    // Example: between marks 100 and 200 at distance 150, the fraction is 50 << 8
                    // / 100 = 128, so the bar is 21 of 42 pixels wide.
                    int span = checkpointDistances[checkpoint] - checkpointDistances[checkpoint - 1];
                    temp = (distance - checkpointDistances[checkpoint - 1] << 8) / span;
                    int barRect = firstBar + (checkpoint - 1) * 10;
                    nodes[barRect + 8] = 42 * temp >> 8;
                    if(distance >= checkpointDistances[checkpoint])
                    {
                        // The tick count at each mark goes into ghost header entries 1 to 4, which
                        // later become the targets when this lap is replayed.
                        ghostTrace[checkpoint] = (short)pendingCount;
                        if(pendingCount <= targetSplits[checkpoint - 1])
                        {
                            playIfEnabled(goodSplitSound, 1, 1);
                            nodes[barRect + 7] = 0xff00;
                        } else
                        {
                            playIfEnabled(badSplitSound, 1, 1);
                            nodes[barRect + 7] = 0xff0000;
                        }
                        splitTimer = 80;
                        nodes[splitClock + 4] = 1;
                        // A positive difference means ahead of the target and shows sign frame 11;
                        // behind uses frame 10, the same sign as the race clock.
                        int diff = targetSplits[checkpoint - 1] - pendingCount;
                        temp = splitDigits;
                        if(diff < 0)
                        {
                            diff = 0 - diff;
                            nodes[temp + 4] = 1;
                            nodes[temp + 7] = 10;
                        } else
                        {
                            nodes[temp + 4] = 1;
                            nodes[temp + 7] = 11;
                        }
                        temp += 14;
                        // The difference is split like the race clock: 437 ticks show as 0:21.85.
                        int mins = diff / 1200;
                        nodes[temp + 7] = mins;
                        nodes[temp + 4] = 1;
                        temp += 14;
                        int rest = diff - mins * 1200;
                        int tens = rest / 200;
                        nodes[temp + 7] = tens;
                        nodes[temp + 4] = 1;
                        temp += 14;
                        int rest2 = rest - tens * 200;
                        int secs = rest2 / 20;
                        nodes[temp + 7] = secs;
                        nodes[temp + 4] = 1;
                        temp += 14;
                        int hundredths = (rest2 - secs * 20) * 5;
                        nodes[temp + 7] = hundredths / 10;
                        nodes[temp + 4] = 1;
                        temp += 14;
                        nodes[temp + 7] = hundredths - hundredths / 10 * 10;
                        nodes[temp + 4] = 1;
                        // After the fourth mark the race time is saved and the coasting phase
                        // begins.
                        if(++checkpoint >= 5)
                        {
                            phase = 2;
                            state[6] = pendingCount;
                        }
                    }
                }
                // A steep crest lifts the rider by the slope >> 14. Otherwise a fall speed of up
                // to 6 pixels per frame pulls it down, and on landing it rebounds at half speed
                // upward, playing a bump at landing speeds of 4 or more.
                if(climb < -256)
                {
                    baseOffset -= climb >> 14;
                    bounceSpeed = 0;
                } else
                {
                    if(bounceSpeed < 6)
                    {
                        bounceSpeed += 2;
                    }
                    baseOffset -= bounceSpeed;
                    if(baseOffset < 0)
                    {
                        if(bounceSpeed >= 4)
                        {
                            playIfEnabled(bumpSound, 1, 20);
                        }
                        baseOffset = 0;
                        bounceSpeed = -(bounceSpeed >> 1);
                    }
                }
                if(mode == 0)
                {
                    nodes[bikeSprite + 2] = nodes[shadowSprite + 2] - shadowGap - baseOffset;
                }
                // Both scenery layers move vertically with the slope in 8.8 fixed point, so the
                // horizon tilts with the climb.
                nodes[farLayer + 2] += climb << 2;
                if(nearLayer >= 0)
                {
                    nodes[nearLayer + 2] += climb << 2;
                }
                curveAccum = (climb - climb) + curveData[curvePos + 1] * stepWeight;
                // The road edge is 105 pixels from the centre in 8.8 fixed point.
                int edge = 0x6900;
                // Recovery moves the lateral position 8 pixels per frame back to the centre and
                // ends exactly at 0.
                if(active2)
                {
                    lastIndex = 0;
                    speed = 0;
                    pedal = 0;
                    knockback = 0;
                    drift = 0;
                    if(frame == 0)
                    {
                        active2 = false;
                    } else
                    if(frame < 0)
                    {
                        frame += 2048;
                        if(frame >= 0)
                        {
                            frame = 0;
                            active2 = false;
                        }
                    } else
                    if(frame > 0)
                    {
                        frame -= 2048;
                        if(frame <= 0)
                        {
                            frame = 0;
                            active2 = false;
                        }
                    }
                } else
                {
                    // Pressing against the current steer direction adds a second 32, so reversing
                    // from -64 reaches 0 in one frame.
                    if((idleCounter & 1) > 0)
                    {
                        lastIndex += 32;
                        if(lastIndex < 0)
                        {
                            lastIndex += 32;
                        }
                        if(lastIndex > 256)
                        {
                            lastIndex = 256;
                        }
                    } else
                    if((idleCounter & 2) > 0)
                    {
                        lastIndex -= 32;
                        if(lastIndex > 0)
                        {
                            lastIndex -= 32;
                        }
                        if(lastIndex < -256)
                        {
                            lastIndex = -256;
                        }
                    } else
                    if(lastIndex > 0)
                    {
                        lastIndex -= 16;
                        if(lastIndex < 0)
                        {
                            lastIndex = 0;
                        }
                    } else
                    if(lastIndex < 0)
                    {
                        lastIndex += 16;
                        if(lastIndex > 0)
                        {
                            lastIndex = 0;
                        }
                    }
                    if(speed == 0)
                    {
                        steerBoost = 0;
                    } else
                    if(speed < 2048 && steerBoost < 100)
                    {
                        steerBoost += 8;
                    } else
                    if(speed > 2048 && steerBoost > 0)
                    {
                        steerBoost -= 8;
                    }
                    temp = frame;
                    if(temp < 0)
                    {
                        temp = 0 - temp;
                    }
                    offTrack = false;
                    // Surface type 1 lowers base grip from 210 to 170 and plays the rough-road
                    // sound; each rating point of entry 4 takes off 2 more.
                    int baseGrip = 210;
                    if(sampleData[segmentPos + 0] == 1)
                    {
                        baseGrip = 170;
                        if(speed > 768)
                        {
                            playIfEnabled(roughSound, 1, 30);
                        }
                    }
                    grip = baseGrip - (stats[4] << 1);
                    // Beyond the edge, except on surface type 2, grip drops to 128 and speeds
                    // above 2000 lose 256 per frame.
                    if(segmentType != 2)
                    {
                        if(temp > edge)
                        {
                            stopPlayer(roughSound);
                            if(speed > 768)
                            {
                                playIfEnabled(offTrackSound, 1, 30);
                            }
                            offTrack = true;
                            grip = 128;
                            if(speed > 2000)
                            {
                                speed -= 256;
                            }
                        } else
                        {
                            offTrack = false;
                        }
                    }
                }
                if(mode == 1)
                {
                    // The handle moves on a circle of radius 72 about the pivot; the angle is
                    // |lastIndex| capped at 255, and it swings opposite to the sign of lastIndex.
                    nodes[handleSprite + 1] = 88 - (nodes[handleSprite + 10] >> 1);
                    if(lastIndex < 0)
                    {
                        temp = -lastIndex;
                        if(temp > 255)
                        {
                            temp = 255;
                        }
                        nodes[handleSprite + 1] += 72 * sinTable[temp] >> 8;
                    } else
                    {
                        temp = lastIndex;
                        if(temp > 255)
                        {
                            temp = 255;
                        }
                        nodes[handleSprite + 1] -= 72 * sinTable[temp] >> 8;
                    }
                    nodes[handleSprite + 2] = (nodes[cockpitSprite + 2] + 76) - (72 * cosTable[temp] >> 8);
                    nodes[handleSprite + 4] = 1;
                }
                nodes[stat3Bar + 7] = statColors[stats[3] >> 3];
                nodes[stat4Bar + 7] = statColors[stats[4] >> 3];
                nodes[stat2Bar + 7] = statColors[stats[2] >> 3];
                nodes[stat1Bar + 7] = statColors[stats[1] >> 3];
                nodes[stat0Bar + 7] = statColors[stats[0] >> 3];
                // Steering force grows with steerBoost, and is zero while baseOffset is below 0.
                int steerForce = lastIndex * (148 + steerBoost);
                if(baseOffset < 0)
                {
                    steerForce = 0;
                }
                grip += steerBoost;
                if(grip > 256)
                {
                    grip = 256;
                }
                // Forward load transfer shifts grip from the rear to the front; the rear is
                // further reduced by alphaTable for the current slide.
                int frontGrip = grip * (256 - loadShift) >> 8;
                int rearGrip = (grip * (256 + loadShift) >> 8) * alphaTable[slide] >> 8;
                int steerPart = steerForce * frontGrip >> 8;
                int driftPart = drift * (256 - rearGrip) >> 8;
                int lateral = steerPart + driftPart;
                // Normal riding adds 3 wear per frame, about 171 frames per rating point; a
                // lateral force beyond ±65535 adds 12, sheds speed and halves front grip.
                if(lateral < 65536 && lateral > -65536)
                {
                    wearCounter += 3;
                    if(wearCounter >= 512)
                    {
                        if(stats[4] < 24)
                        {
                            stats[4]++;
                        }
                        wearCounter = 0;
                    }
                } else
                {
                    speed -= 128;
                    frontGrip >>= 1;
                    if(slide > 0)
                    {
                        slide--;
                    }
                    wearCounter += 12;
                    if(wearCounter >= 512)
                    {
                        if(stats[4] < 24)
                        {
                            stats[4]++;
                        }
                        wearCounter = 0;
                    }
                }
                heading = steerPart + (driftPart * (256 - alphaTable[slide]) >> 8);
                // Slide is the gap between intended and actual direction, in 4096 units capped at
                // 15; a gap of 12288 gives 3, which raises dust and the skid sound.
                slide = lateral - heading >> 12;
                if(slide < 0)
                {
                    slide = 0 - slide;
                }
                if(slide > 15)
                {
                    slide = 15;
                }
                if(slide > 2)
                {
                    dustCount = 1;
                    playIfEnabled(skidSound, 1, 3);
                }
                if(lateral < -65535)
                {
                    lateral = -65535;
                } else
                if(lateral > 65535)
                {
                    lateral = 65535;
                }
                if(heading < -65535)
                {
                    heading = -65535;
                } else
                if(heading > 65535)
                {
                    heading = 65535;
                }
                // Sideways speed uses the sine of the heading and front grip, keeping the
                // heading's sign.
                int sideSpeed;
                if(heading >= 0)
                {
                    sideSpeed = speed * sinTable[heading >> 8] * frontGrip >> 16;
                } else
                {
                    sideSpeed = -(speed * sinTable[-heading >> 8] * frontGrip) >> 16;
                }
                drift = driftPart + (lateral * speed >> 13);
                if(mode == 0)
                {
                    // Lean frame 8 is upright and the offset grows with the lateral force; temp
                    // keeps this frame for the puff, wheel and brake sprites below.
                    if(lateral >= 0)
                    {
                        temp = 8 + leanFrames[lateral >> 12];
                        nodes[bikeSprite + 7] = temp;
                    } else
                    {
                        temp = 8 - leanFrames[-lateral >> 12];
                        nodes[bikeSprite + 7] = temp;
                    }
                }
                // Crash knockback fades by 256 per frame: a hit at offset -20 gives -640, which
                // lasts three frames.
                if(knockback != 0)
                {
                    if(knockback >= 0)
                    {
                        sideSpeed += knockback;
                        knockback -= 256;
                        if(knockback < 0)
                        {
                            knockback = 0;
                        }
                    } else
                    {
                        sideSpeed += knockback;
                        knockback += 256;
                        if(knockback > 0)
                        {
                            knockback = 0;
                        }
                    }
                }
                if(mode == 0)
                {
                    nodes[puffSprite + 1] = nodes[bikeSprite + 1] + puffOffsets[temp << 1];
                    nodes[puffSprite + 2] = nodes[bikeSprite + 2] + puffOffsets[(temp << 1) + 1];
                    if(++nodes[puffSprite + 7] == 4)
                    {
                        nodes[puffSprite + 4] = 0;
                    }
                    nodes[shadowSprite + 7] = nodes[bikeSprite + 7];
                    if(wheelSprite >= 0)
                    {
                        nodes[wheelSprite + 1] = nodes[bikeSprite + 1];
                        nodes[wheelSprite + 2] = nodes[bikeSprite + 2];
                        nodes[wheelSprite + 7] = temp;
                    }
                    if(brakeSprite >= 0)
                    {
                        if(pedal < 0)
                        {
                            nodes[brakeSprite + 1] = nodes[bikeSprite + 1];
                            nodes[brakeSprite + 2] = nodes[bikeSprite + 2];
                            nodes[brakeSprite + 7] = temp;
                            nodes[brakeSprite + 4] = 1;
                        } else
                        {
                            nodes[brakeSprite + 4] = 0;
                        }
                    }
                }
                // The far layer scrolls at a quarter and the near layer at half the sideways
                // speed. Both are wrapped into the range from minus their width << 8 up to 0.
                nodes[farLayer + 1] += sideSpeed >> 2;
                if(nodes[farLayer + 1] > 0)
                {
                    nodes[farLayer + 1] -= nodes[farLayer + 10] << 8;
                } else
                if(nodes[farLayer + 1] < -(nodes[farLayer + 10] << 8))
                {
                    nodes[farLayer + 1] += nodes[farLayer + 10] << 8;
                }
                if(nearLayer >= 0)
                {
                    nodes[nearLayer + 1] += sideSpeed >> 1;
                    if(nodes[nearLayer + 1] > 0)
                    {
                        nodes[nearLayer + 1] -= nodes[nearLayer + 10] << 8;
                    } else
                    if(nodes[nearLayer + 1] < -(nodes[nearLayer + 10] << 8))
                    {
                        nodes[nearLayer + 1] += nodes[nearLayer + 10] << 8;
                    }
                }
                if(mode == 0)
                {
                    // The trailing puff counts down and hides once its counter goes below 0. The
                    // leading puff rises 2 pixels per frame, and at a counter of 1 hands its
                    // position to the trailing one.
                    int dustNode = dustLeft + 14;
                    if(--nodes[dustNode + 7] < 0)
                    {
                        nodes[dustNode + 4] = 0;
                        nodes[dustNode + 1] += sideSpeed >> 10;
                        nodes[dustNode + 2] -= 2;
                    }
                    dustNode -= 14;
                    if(nodes[dustNode + 4] != 0)
                    {
                        nodes[dustNode + 1] += sideSpeed >> 9;
                        nodes[dustNode + 2] -= 2;
                        if(--nodes[dustNode + 7] <= 1)
                        {
                            int trail = dustNode + 14;
                            nodes[trail + 1] = nodes[dustNode + 1];
                            nodes[trail + 2] = nodes[dustNode + 2];
                            nodes[trail + 4] = nodes[dustNode + 4];
                            nodes[trail + 7] = 1;
                            nodes[dustNode + 4] = 0;
                        }
                    }
                    int dustNode2 = dustRight + 14;
                    if(--nodes[dustNode2 + 7] < 0)
                    {
                        nodes[dustNode2 + 4] = 0;
                        nodes[dustNode2 + 1] += sideSpeed >> 10;
                        nodes[dustNode2 + 2] -= 2;
                    }
                    dustNode2 -= 14;
                    if(nodes[dustNode2 + 4] != 0)
                    {
                        nodes[dustNode2 + 1] += sideSpeed >> 9;
                        nodes[dustNode2 + 2] -= 2;
                        if(--nodes[dustNode2 + 7] <= 1)
                        {
                            int trail2 = dustNode2 + 14;
                            nodes[trail2 + 1] = nodes[dustNode2 + 1];
                            nodes[trail2 + 2] = nodes[dustNode2 + 2];
                            nodes[trail2 + 4] = nodes[dustNode2 + 4];
                            nodes[trail2 + 7] = 1;
                            nodes[dustNode2 + 4] = 0;
                        }
                    }
                    // Wheel phase runs through 16384 speed units. In the upper half the wheel
                    // sprite is hidden, an off-track rider shakes up one pixel, and queued dust
                    // puffs spawn at the lean frame's offsets.
                    wheelPhase += speed;
                    if(wheelPhase > 16384 || speed == 0)
                    {
                        wheelPhase = 0;
                    }
                    if(wheelPhase >= 8192)
                    {
                        if(offTrack)
                        {
                            nodes[bikeSprite + 2]--;
                        }
                        if(dustCount > 0)
                        {
                            dustCount--;
                            int left = dustLeft;
                            if(nodes[left + 4] == 0)
                            {
                                // The left puff uses the odd entry of the lean frame's pair and
                                // the right puff the even one.
                                int frameIdx = nodes[bikeSprite + 7] << 1;
                                frameIdx++;
                                nodes[left + 1] = nodes[bikeSprite + 1] + dustX[frameIdx] - 5;
                                nodes[left + 2] = nodes[bikeSprite + 2] + dustY[frameIdx] - 5;
                                nodes[left + 4] = 1;
                                nodes[left + 7] = 3;
                            }
                            int right = dustRight;
                            if(nodes[right + 4] == 0)
                            {
                                int frameIdx = nodes[bikeSprite + 7] << 1;
                                nodes[right + 1] = nodes[bikeSprite + 1] + dustX[frameIdx] - 5;
                                nodes[right + 2] = nodes[bikeSprite + 2] + dustY[frameIdx] - 5;
                                nodes[right + 4] = 1;
                                nodes[right + 7] = 3;
                            }
                        }
                        if(wheelSprite >= 0)
                        {
                            nodes[wheelSprite + 4] = 0;
                        }
                    } else
                    if(wheelSprite >= 0)
                    {
                        nodes[wheelSprite + 4] = 1;
                    }
                }
                // Going past 210 pixels from the centre starts recovery.
                if(!positionFrozen && !active2)
                {
                    frame += sideSpeed;
                    if(frame < -53760 || frame > 53760)
                    {
                        active2 = true;
                    }
                }
                if(--signTimer <= 0)
                {
                    signTimer = 0;
                    signIndex = -1;
                }
                if(splashFrame >= 0)
                {
                    // A splash plays for 7 frames, showing each image for two frames while moving
                    // 5 pixels up and splashDx sideways, then hides.
                    if(++splashFrame < 8 && splashSprite >= 0)
                    {
                        nodes[splashSprite + 4] = nodes[splashSprite + 4] | 1;
                        nodes[splashSprite + 1] -= splashDx;
                        nodes[splashSprite + 2] -= 5;
                        nodes[splashSprite + 7] = splashFrame >> 1;
                    } else
                    {
                        if(splashSprite >= 0)
                        {
                            nodes[splashSprite + 4] = nodes[splashSprite + 4] & ~1;
                        }
                        splashFrame = -1;
                    }
                }
                if(particlesOn == 1)
                {
                    int particleNode = firstParticle;
                    for(int p = 0; p < 30; p++)
                    {
                        // A particle respawns when it has passed its floor and its delay has run
                        // out. It then gets a random size from 0 to 2, a fall speed of 12 to 15
                        // pixels, a new floor and a new delay, and restarts 16 pixels above the
                        // screen.
                        int y = nodes[particleNode + 2] + particleSpeed[p];
                        rateTable[p]--;
                        if(y > particleFloor[p] && rateTable[p] <= 0)
                        {
                            int size = randomBelow(3);
                            rateTable[p] = randomBelow(height >> 3);
                            particleSpeed[p] = 12 + (3 - size);
                            particleFloor[p] = size << 3;
                            nodes[particleNode + 7] = particleColors[size];
                            nodes[particleNode + 9] = 12 + (3 - size << 1);
                            nodes[particleNode + 2] = -16;
                        } else
                        {
                            nodes[particleNode + 2] = y;
                        }
                        particleNode += 10;
                    }

                }
                renderScanline(0, curveData, curvePos, curveStep, sampleData, segmentPos, segmentStep, subStep, distance);
                // The ground starts at the far layer's bottom or at baseY, whichever is higher on
                // screen.
                int groundTop = (nodes[farLayer + 2] >> 8) + nodes[farLayer + 11];
                if(baseY < groundTop)
                {
                    groundTop = baseY;
                }
                nodes[groundRect + 2] = groundTop;
                nodes[groundRect + 9] = height - groundTop;
                // Work time is measured before throttle(50L), which paces the frame.
                elapsedTime = System.currentTimeMillis() - frameStart;
                throttle(50L);
                // Once the split display's 80 frames run out, the split clock and its six digit
                // records are hidden each frame.
                if(--splitTimer < 0)
                {
                    splitTimer = 0;
                    for(int digitNode = splitClock; digitNode < stat3Bar; digitNode += 14)
                    {
                        nodes[digitNode + 4] = 0;
                    }

                }
                // Example: 1567 ticks give 1 minute, 1 ten, 8 seconds and 7 ticks, which is 35
                // hundredths, shown as 1:18.35.
                int shown = displayTime;
                if(shown < 0)
                {
                    shown = 0 - shown;
                    nodes[clockSign + 4] = 1;
                } else
                {
                    nodes[clockSign + 4] = 0;
                }
                int minutes = shown / 1200;
                nodes[clockSign + 14 + 7] = minutes;
                int remainder = shown - minutes * 1200;
                int tensOfSeconds = remainder / 200;
                nodes[clockSign + 28 + 7] = tensOfSeconds;
                int remainder2 = remainder - tensOfSeconds * 200;
                int seconds = remainder2 / 20;
                nodes[clockSign + 42 + 7] = seconds;
                int hundredths = (remainder2 - seconds * 20) * 5;
                nodes[clockSign + 56 + 7] = hundredths / 10;
                offset = hundredths - hundredths / 10 * 10;
                nodes[clockSign + 70 + 7] = offset;
                if(signIndex >= 0)
                {
                    nodes[signSprite + 7] = signIndex;
                    nodes[signSprite + 4] = 1;
                } else
                {
                    nodes[signSprite + 4] = 0;
                }
            }
        }
        // After the loop the sounds and the race are released, and a white backdrop with a centred
        // popup is drawn while scoring runs.
        resetPlayers();
        cleanupRace();
        renderMode = 1;
        GameUtils.resetBuffer(nodes, 0, false);
        GameUtils.resetBuffer(overlayBuffer, 15, false);
        truncateImages(38);
        int backdrop = GameUtils.allocRecord(nodes, 655618);
        nodes[backdrop + 7] = 0xffffff;
        nodes[backdrop + 8] = width;
        nodes[backdrop + 9] = height;
        nodes[backdrop + 4] = 1;
        nodes[GameUtils.allocNode(nodes, 4, height - popupHeight >> 1, 0, 149, 0, 0, 0) + 4] = 1;
        throttle(0L);
        releaseAllPlayers();
        switch(state[5])
        {
        case 0:
            {
                state[12] = stats[0];
                state[13] = stats[1];
                state[16] = stats[4];
                state[14] = stats[2];
                state[15] = stats[3];
                // The player's time gets 20 ticks for every unit of state[17] above 60, for
                // example 3 seconds at 63, and is added to the running total in state[43].
                state[24] = state[6];
                int penalty = (state[17] - 60) * 20;
                if(penalty > 0)
                {
                    state[24] += penalty;
                }
                state[17] = 0;
                state[43] += state[24];
                int fastest = 9999999;
                for(int rider = 1; rider < 6; rider++)
                {
                    if(state[24 + rider] <= fastest)
                    {
                        fastest = state[24 + rider];
                    }
                }

                // state[18..23] are running totals of every rider's times.
                for(int rider = 0; rider < 6; rider++)
                {
                    state[18 + rider] += state[24 + rider];
                }

                // Place counts the rivals whose totals are no better than the player's: 0 when all
                // five are at or behind, so ties go to the player.
                int playerTotal = state[18];
                int place = 5;
                for(int rider = 1; rider < 6; rider++)
                {
                    if(state[18 + rider] >= playerTotal)
                    {
                        place--;
                    }
                }

                state[10] = place;
                // state[9] counts races within a round (three) and state[8] rounds within an event
                // (two); state[7] counts events up to four.
                if(++state[9] >= 3)
                {
                    if(++state[8] >= 2)
                    {
                        for(int k = 0; k < 5; k++)
                        {
                            state[12 + k] = 0;
                        }

                        int sortPos = 0;
                        int order[] = {
                            0, 1, 2, 3, 4, 5
                        };
                        // Bubble sort by running totals, restarting from the front after every
                        // swap, giving the riders in finishing order.
                        do
                        {
                            if(state[18 + order[sortPos]] > state[18 + order[sortPos + 1]])
                            {
                                int swap = order[sortPos];
                                order[sortPos] = order[sortPos + 1];
                                order[sortPos + 1] = swap;
                                sortPos = 0;
                            } else
                            {
                                sortPos++;
                            }
                        } while(sortPos < 5);
                        // Points go only to riders whose last time is below 999999.
                        for(int finishPlace = 0; finishPlace < 6; finishPlace++)
                        {
                            if(state[24 + order[finishPlace]] < 999999)
                            {
                                state[30 + order[finishPlace]] += placementPoints[finishPlace];
                            }
                        }

                        for(int finishPlace = 0; finishPlace < 6; finishPlace++)
                        {
                        }

                        // Finishing a round in the top three sets the bit for the current event in
                        // state[58].
                        if(state[10] < 3)
                        {
                            state[58] = state[58] | 1 << state[7];
                        }
                        if(++state[7] >= 4)
                        {
                            // After the fourth event, state[11] counts the rivals with more points
                            // than the player, and the total time is offered to pushRecord under
                            // entry 12.
                            int leaderPoints = state[30];
                            int ahead = 0;
                            for(int rider = 1; rider < 6; rider++)
                            {
                                if(state[30 + rider] > leaderPoints)
                                {
                                    ahead++;
                                }
                            }

                            state[11] = ahead;
                            state[65] = pushRecord(12, state[43]);
                            if(ahead < 3)
                            {
                                if((state[58] & 0x10) == 16)
                                {
                                    screenTable[489] = 655360;
                                } else
                                {
                                    state[58] = state[58] | 0x10;
                                }
                                lineHeight = 483;
                                break;
                            }
                            lineHeight = 496;
                            break;
                        }
                        if(state[10] < 3)
                        {
                            lineHeight = 289;
                            break;
                        }
                        lineHeight = 276;
                        break;
                    }
                    lineHeight = 302;
                    state[9] = 0;
                    break;
                }
                lineHeight = 302;
                break;
            }

        case 1:
        case 2:
            lineHeight = 573;
            fadeEnabled = true;
            break;

        case 3:
            lineHeight = 616;
            break;

        default:
            break;
        }
        // Race buffers and loaded tables are dropped so that the collector can reclaim them before
        // the next screen.
        ghostData = null;
        ghostTrace = null;
        activeBuffer = null;
        GameUtils.resetBuffer(nodes, 0, false);
        activeBuffer = null;
        curveData = null;
        sampleData = null;
        scratchIntsA = null;
        layoutData = null;
        ampTable = null;
        gainTable = null;
        colorTable = null;
        accumTable = null;
        System.gc();
        return lineHeight;
    }
}
