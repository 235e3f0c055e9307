/*
 * Builds and draws a pseudo-3D road each frame from per-segment track tables. updateFrame advances
 * every scene, then derives the camera from the active state: its segment, its depth within a
 * 1024-unit segment, its heading, lateral offset and eased height and pitch, plus the parallax
 * layer offsets. projectTrack turns that camera into world and screen coordinates for the eight
 * segments ahead and writes them by index into shared static arrays. drawRoad reads those arrays
 * front to back, painting walls, ground and two-row road strips while narrowing a shared clip
 * window. Entry 8 of each array holds the far end, so the arrays need nine elements.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import calrarel.misc.PublicKeys;

public final class GameCanvas2 extends Canvas implements Runnable, PublicKeys {

    static int[] colorTable;
    static int[] enemyYPositions;
    static int[][] gridB2;
    static Graphics graphics;
    static byte[] inputKeys;
    static int lives;
    static boolean enterPending;
    static boolean enteringScreen;
    static Image frameImageD;
    static int difficulty;
    static boolean isVictory;
    static boolean running;
    static int dirtyFlags;
    /**
     * Last bonusCount seen by updateFrame; a change from it raises dirty bit 0x10 unless
     * difficulty is 2.
     */
    static int cameraY;
    static boolean bonusActive;
    /**
     * Perspective factor: the 12-bit scale of a point is (cameraY2 << 12) divided by its depth.
     */
    static int cameraY2;
    static int cameraX;
    static int lineSpacing;
    static int charSpacing;
    /**
     * Eased toward the camera segment's dataIndexesB value; every segment's value has it
     * subtracted in projectTrack.
     */
    static int mapRow;
    /**
     * Segment holding the camera; it is the player's segment or the one before it.
     */
    static int mapTileX;
    /**
     * Camera depth inside segment mapTileX, 0..1023 after updateFrame.
     */
    static int finishY;
    static int lastWear;
    static int bonusTimer;
    static int messageTimer;
    static int groundLevel;
    static int gravity;
    /**
     * Screen row origin for heights; updateFrame sets it to 116 plus half of heatLevel.
     */
    static int batteryLevel;
    static int backShift;
    static int hudX;
    static int backLayerY;
    static int frontShift;
    static int hudY;
    static int frontLayerY;
    static int hudWidth;
    static int hudHeight;
    static int heatLevel;
    static int colorBottom;
    static int colorAccent;
    static int fogStart;
    /**
     * Road strip images, indexed first by segment parity, then by (width - 22) >> 3.
     */
    static Image[][] frameImages;
    static int colorHighlight;
    static int colorShadow;
    static int hudWidth2;
    /**
     * Lane count used to split the road width when lanes are cut.
     */
    static byte hudState;
    /**
     * Per-frame lane width in source pixels, used to trim cut lanes from a road strip.
     */
    static short[] frameWidths;
    static int entityCount;
    static int[] dataIndexesA;
    static int[] dataIndexesB;
    static byte[] dataBytes;
    static int[] offsetTable;
    static int[][] pointTable;
    static byte[] tileBytes;
    static byte[] bufferB;
    static int[] enemyX;
    static int[] enemyY;
    static int[] enemyFrames;
    static int[] enemyStates;
    static int[] bulletX;
    static int[] bulletY;
    static int[] bulletFrames;
    static int[] particleX;
    static int[] particleY;
    static int[] particleFrames;
    static int[] particleStates;
    /**
     * Both counters are zeroed for every projected segment in projectTrack.
     */
    static short[] frontCount;
    static short[] backCount;
    static int entityCount2;
    /**
     * Per entry: screen x of the road's left edge, even screen y, width (0 = not visible);
     * particleX holds the 12-bit perspective scale.
     */
    static int[] entityXs;
    static int[] entityYs;
    static int[] entityTypes;
    static int borderColor;
    static int effectFrame;
    static GameState activeState;
    static GameState menuScene;
    static GameState bonusItem;
    static GameState checkpoint;
    static GameState flagItem;
    static GameState aboutScene;
    static GameState[] allScenes;
    static int bonusCount;
    static int frameCounter;
    static int cameraX2;

    // Projects the next eight track segments from the camera into screen space.
    private static void projectTrack() throws Exception {
        int i = 0;
        int screenW = 0;
        int screenX = 0;
        int screenY = 0;

        // Walks forward from the camera's segment; angle accumulates the dataIndexesA values and
        // angleDelta is the segment's dataIndexesB value relative to mapRow.
        int mapDataIndex = mapTileX;
        int angle = charSpacing;
        int angleDelta = dataIndexesB[mapDataIndex] - mapRow;

        // The camera position is negated so that the camera becomes the origin of the projected
        // coordinates.
        int worldX = -lastWear;
        int worldY = -finishY;
        int worldZ = -cameraX;
        // Vertical offset from the start of the player's segment: segmentPos times the table entry
        // at 512 minus that segment's relative value, in 12-bit fixed point.
        int currDeltaY = activeState.segmentPos * MathUtil.sinTable[(512 - (dataIndexesB[activeState.segment] - mapRow)) & 0x7FF] >> 12;

        // When the camera trails into the previous segment, a whole segment's worth (1024, via <<
        // 10) of that segment's offset is added.
        if (activeState.segment != mapTileX) {
            currDeltaY += MathUtil.sinTable[(512 - (dataIndexesB[mapTileX] - mapRow)) & 0x7FF] << 10 >> 12;
        }

        worldZ -= currDeltaY + messageTimer;
        // Twice hudWidth2, the full road width, since left edges are taken as x minus hudWidth2.
        int roadHalfW = hudWidth2 << 1;

        int angleBonusFrequency = 0;

        // Entry i is the start of segment i; direction components are 12-bit fixed point, so
        // adding them >> 2 advances exactly one 1024-unit segment.
        for (i = 0; i < 8; ++i) {
            frontCount[i] = 0;
            backCount[i] = 0;
            int currXO = -MathUtil.sinTable[(512 - angle) & 0x7FF];
            angleBonusFrequency = MathUtil.sinTable[angle & 0x7FF] * MathUtil.sinTable[angleDelta & 0x7FF] >> 12;
            short currYO = MathUtil.sinTable[(512 - angleDelta) & 0x7FF];

            // Keeps the segment index, world start and direction of entry i for later per-segment
            // use.
            enemyX[i] = mapDataIndex;
            enemyY[i] = worldX;
            enemyFrames[i] = worldY;
            enemyStates[i] = worldZ;
            bulletX[i] = currXO;
            bulletY[i] = angleBonusFrequency;
            bulletFrames[i] = currYO;

            int prevXLeft = worldX - hudWidth2;
            int prevYLeft = worldY;
            int prevZLeft = worldZ;

            worldX += currXO >> 2;
            worldY += angleBonusFrequency >> 2;
            worldZ += currYO >> 2;

            screenX = worldX - hudWidth2;
            screenY = worldY;
            screenW = worldZ;

            // Zero width and zero scale mark the entry as not visible; drawRoad skips any pair
            // containing one.
            entityTypes[i] = 0;
            particleX[i] = 0;

            // Only segments whose end lies at depth 500 or more are projected; anything nearer is
            // behind the near plane.
            if (screenY >= 500) {
                // Clip the segment start against the near plane
                if (prevYLeft < 500) {
                    // The divisor is positive because the end is at or past 500 and the start is
                    // before it; e.g. start depth 300 and end 700 moves the start halfway along.
                    prevXLeft = prevXLeft + (screenX - prevXLeft) * (500 - prevYLeft) / (screenY - prevYLeft);
                    prevZLeft = prevZLeft + (screenW - prevZLeft) * (500 - prevYLeft) / (screenY - prevYLeft);
                    prevYLeft = 500;
                }

                // Example: cameraY2 160 at depth 640 gives (160 << 12) / 640 = 1024, a quarter of
                // unit scale.
                int v35 = (cameraY2 << 12) / prevYLeft;
                // Greater height gives a smaller row; x is centred on column 88, half of the
                // 176-pixel width.
                int v36 = batteryLevel - (prevZLeft * v35 >> 12);
                int v37 = 88 + (prevXLeft * v35 >> 12);
                int v38 = roadHalfW * v35 >> 12;
                // Rounds the row up to even (37 becomes 38, 38 stays 38) because drawRoad draws
                // strips two rows at a time.
                int v39 = v36 + 1 & -2;
                // The clamp keeps (width - 22) >> 3 within 0..62, the frame index drawRoad uses; a
                // narrow road is recentred, e.g. width 16 moves x left by 3.
                if (v38 < 22) {
                    v37 += v38 - 22 >> 1;
                    v38 = 22;
                } else if (v38 > 518) {
                    int v40 = v38 - 518;
                    v37 += (v40 >> 1) + v40 * lastWear / (hudWidth2 << 1);
                    v38 = 518;
                }

                entityXs[i] = v37;
                entityYs[i] = v39;
                entityTypes[i] = v38;
                particleX[i] = v35;
            }

            ++mapDataIndex;
            if (mapDataIndex >= entityCount) {
                mapDataIndex = 0;
            }

            // Heading accumulates per segment while the relative value is taken fresh for each
            // one.
            angle += dataIndexesA[mapDataIndex];
            angleDelta = dataIndexesB[mapDataIndex] - mapRow;
        }

        // Here i is 8: the far end of the last segment is projected only past the near plane and
        // while its depth component is positive, without near-plane clipping or the upper width
        // clamp.
        entityTypes[i] = 0;
        particleX[i] = 0;
        if (screenY >= 500 && angleBonusFrequency > 0) {
            int v16 = (cameraY2 << 12) / screenY;
            int v17 = batteryLevel - (screenW * v16 >> 12);
            int v18 = 88 + (screenX * v16 >> 12);
            int v19 = roadHalfW * v16 >> 12;
            int v20 = v17 + 1 & -2;
            enemyY[i] = worldX;
            enemyFrames[i] = worldY;
            enemyStates[i] = worldZ;
            if (v19 < 22) {
                v18 += v19 - 22 >> 1;
                v19 = 22;
            }

            entityXs[i] = v18;
            entityYs[i] = v20;
            entityTypes[i] = v19;
            particleX[i] = v16;
        }
    }

    // Draws the projected segments front to back, narrowing the clip area as walls cover the screen.
    private static void drawRoad() {
        int prevLeftCut = 0;
        int prevRightCut = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        boolean continuing = false;
        boolean wallLeft = false;
        boolean wallRight = false;
        int segment = mapTileX;
        // Lowest screen row still free; each drawn segment lowers it to its top road row, so
        // farther segments draw above it and walls stop at it.
        entityCount2 = 180;
        // Clip window in screen x, 176 pixels wide and shifted by cameraX2; walls shrink it from
        // either side.
        int clipTop = 180;
        int clipLeft = 0 - cameraX2;
        int clipWidth = 176;
        int clipRight = clipLeft + 176;
        graphics.setColor(0xFF0000);
        setFullClip();
        for (int i = 0; i < 8; ++i) {
            boolean leftDrawn = false;
            boolean rightDrawn = false;
            // Both ends must be visible; entityTypes[i + 1] reaches index 8.
            if (entityTypes[i] != 0 && entityTypes[i + 1] != 0) {
                // Saves the window this segment starts with; road strips clip against it and walls
                // may narrow it.
                particleY[i] = clipTop;
                particleFrames[i] = clipLeft;
                particleStates[i] = clipWidth;
                int nearX = entityXs[i];
                int nearY = entityYs[i];
                int nearW = entityTypes[i];
                int farX = entityXs[i + 1];
                int farY = entityYs[i + 1];
                int farW = entityTypes[i + 1];
                // Bits 2-3 and 4-5 give lanes cut from the left and right, each 0..3.
                int leftCut = dataBytes[segment] >> 2 & 3;
                int rightCut = dataBytes[segment] >> 4 & 3;
                int nearLeft;
                int farLeft;
                int nearWidth;
                int farWidth;
                if (leftCut <= 0 && rightCut <= 0) {
                    nearLeft = nearX;
                    farLeft = farX;
                    nearWidth = nearW;
                    farWidth = farW;
                } else if (leftCut + rightCut >= hudState) {
                    nearLeft = nearX + (nearW >> 1);
                    farLeft = farX + (farW >> 1);
                    nearWidth = 0;
                    farWidth = 0;
                } else {
                    // Example: width 120, 4 lanes, one cut each side: lane 30, left edge +30,
                    // width 60.
                    int nearLane = nearW / hudState;
                    int farLane = farW / hudState;
                    int nearShift = nearLane * leftCut;
                    int farShift = farLane * leftCut;
                    nearLeft = nearX + nearShift;
                    nearWidth = nearW - (nearShift + nearLane * rightCut);
                    farLeft = farX + farShift;
                    farWidth = farW - (farShift + farLane * rightCut);
                }
                // A change of cut ends the current run, so wall or slope sides are read afresh.
                if (leftCut != prevLeftCut || rightCut != prevRightCut) {
                    continuing = false;
                }
                prevLeftCut = leftCut;
                prevRightCut = rightCut;
                byte flags = bufferB[segment];
                // Drawn only when the segment overlaps rows 36..180.
                if (nearY >= 36 && farY <= 180) {
                    int depth = enemyFrames[i];
                    // Fog runs 0..256 from fogStart to depth 8192; e.g. fogStart 4096 and depth
                    // 6144 give 128.
                    int fog = depth > fogStart ? (depth - fogStart << 8) / (8192 - fogStart) : 0;
                    // Full-height walls beside the road
                    if ((flags & 0xC0) == 128) {
                        if (!continuing) {
                            wallLeft = (flags & 1) != 0;
                            wallRight = (flags & 2) != 0;
                        }
                        // Colours alternate by segment parity and are blended with colorAccent by
                        // fog.
                        int wallColor = (segment & 1) == 0 ? borderColor : effectFrame;
                        int color = blendColor(colorAccent, wallColor, fog);
                        graphics.setColor(color);
                        int wallBottom = entityCount2;
                        if (wallLeft) {
                            int left;
                            int right;
                            // If the far edge lies left of the near edge, the wall hides road left
                            // of the near edge, so the saved window starts there.
                            if (nearLeft < farLeft) {
                                left = nearLeft;
                                right = farLeft;
                            } else {
                                left = farLeft;
                                right = nearLeft;
                                if (nearLeft > clipLeft) {
                                    particleStates[i] += particleFrames[i] - right;
                                    particleFrames[i] = right;
                                }
                            }
                            if (right > clipRight) {
                                right = clipRight;
                            }
                            // At a run's start or on the first segment the wall reaches the
                            // screen's left edge, otherwise it continues from the window; the
                            // window then starts at the wall's right edge so farther segments stay
                            // in the gap.
                            if (right > clipLeft) {
                                if (!continuing || i == 0) {
                                    left = 0 - cameraX2;
                                }
                                if (left < clipLeft) {
                                    left = clipLeft;
                                }
                                graphics.fillRect(left, 36, right - left, wallBottom - 36);
                                clipWidth += clipLeft - right;
                                clipLeft = right;
                            }
                            leftDrawn = true;
                        }
                        // Mirror of the left wall using right edges; a far right edge right of the
                        // near one cuts the saved window at the near right edge.
                        if (wallRight) {
                            int right = nearLeft + nearWidth;
                            int left;
                            if ((left = farLeft + farWidth) > right) {
                                int swap = right;
                                right = left;
                                left = swap;
                                if (swap < clipRight) {
                                    particleStates[i] = left - particleFrames[i];
                                }
                            }
                            if (left < clipLeft) {
                                left = clipLeft;
                            }
                            if (left < clipRight) {
                                if (!continuing || i == 0) {
                                    right = 176 - cameraX2;
                                }
                                if (right > clipRight) {
                                    right = clipRight;
                                }
                                graphics.fillRect(left, 36, right - left, wallBottom - 36);
                                clipWidth = left - clipLeft;
                            }
                            rightDrawn = true;
                        }
                        continuing = true;
                    }
                    clipRight = clipLeft + clipWidth;
                    // A far end lower on screen than the near end faces away: no fill, only the
                    // top bound is updated.
                    if (nearY < farY) {
                        if (nearY < clipTop) {
                            clipTop = nearY + 1;
                        }
                        particleY[i] = clipTop;
                    } else if (nearY >= farY) {
                        // Starts at nearY but stays two rows above what is drawn (entityCount2)
                        // and at most at row 178, keeping the strip inside 180.
                        int rowY = nearY;
                        if (nearY >= entityCount2) {
                            rowY = entityCount2 - 2;
                        } else if (rowY >= 180) {
                            rowY = 178;
                        }
                        if (farY < 36) {
                            farY = 36;
                        }
                        if (rowY >= farY && particleStates[i] > 0) {
                            int groundColor = (segment & 1) == 0 ? colorHighlight : colorShadow;
                            int color = blendColor(colorBottom, groundColor, fog);
                            // Sloped edges beside the road
                            if ((flags & 0xC0) == 64) {
                                int kind = flags & 0xF;
                                int edgeBase = pointTable[kind][segment & 1];
                                int edgeColor = blendColor(colorAccent, edgeBase, fog);
                                int offset = offsetTable[kind];
                                int farScale = particleX[i + 1];
                                // At a run's start the sides are latched and the near outer edge
                                // is pushed out by offset times the near scale.
                                if (!continuing) {
                                    wallLeft = false;
                                    wallRight = false;
                                    byte sides = tileBytes[kind];
                                    int nearOffset = offset * particleX[i] >> 12;
                                    if ((sides & 1) != 0) {
                                        leftEdge = nearLeft - nearOffset;
                                        wallLeft = true;
                                    }
                                    if ((sides & 2) != 0) {
                                        rightEdge = nearLeft + nearWidth + nearOffset;
                                        wallRight = true;
                                    }
                                    continuing = true;
                                }
                                int farOffset = offset * farScale >> 12;
                                int innerLeft = 0;
                                if (wallLeft) {
                                    int from = leftEdge;
                                    int to;
                                    // The far outer edge carries over as the next segment's near
                                    // edge, keeping a run continuous; inner edges overlap the road
                                    // by 4 pixels.
                                    leftEdge = to = farLeft - farOffset;
                                    fillRightSlope(from, to, nearLeft + 4, farLeft + 4, nearY, farY, clipLeft, color, edgeColor);
                                    leftDrawn = true;
                                    innerLeft = Math.max(nearLeft, farLeft);
                                }
                                if (wallRight) {
                                    int from = rightEdge;
                                    int to;
                                    rightEdge = to = farLeft + farWidth + farOffset;
                                    fillLeftSlope(from, to, nearLeft + nearWidth - 4, farLeft + farWidth - 4, nearY, farY, innerLeft, clipRight, color, edgeColor);
                                    rightDrawn = true;
                                }
                            }
                            // A side with no wall or slope gets flat ground from the window edge
                            // to 4 pixels past the road edge, rows farY to nearY.
                            if (!leftDrawn) {
                                int min = Math.min(Math.max(nearLeft, farLeft) + 4, clipRight);
                                if (clipLeft < min) {
                                    graphics.setColor(color);
                                    graphics.fillRect(clipLeft, farY, min - clipLeft, nearY - farY);
                                }
                            }
                            if (!rightDrawn) {
                                int max = Math.max(Math.min(nearLeft + nearWidth, farLeft + farWidth) - 4, clipLeft);
                                if (clipRight > max) {
                                    graphics.setColor(color);
                                    graphics.fillRect(max, farY, clipRight - max, nearY - farY);
                                }
                            }
                            // Road surface, drawn two rows at a time in 16.16 fixed point
                            int stepX = (farX - nearX << 16) / (farY - nearY - 1);
                            int stepW = (farW - nearW << 16) / (farY - nearY - 1);
                            int rowX = (nearX << 16) + (rowY - nearY) * stepX;
                            int rowW = (nearW << 16) + (rowY - nearY) * stepW;
                            int stepX2 = stepX << 1;
                            int stepW2 = stepW << 1;
                            int top;
                            if (leftCut + rightCut < hudState) {
                                // frame (width - 22) >> 3 picks one image per 8-pixel width band
                                // (width 40 gives frame 2), centred on the strip.
                                Image[] images = frameImages[segment & 1];
                                while (rowY >= farY) {
                                    int width = rowW >> 16;
                                    int frame = (width - 22) >> 3;
                                    int imageWidth = images[frame].getWidth();
                                    int x = (rowX >> 16) - (imageWidth - width >> 1);
                                    int srcX = frameWidths[frame] * leftCut;
                                    int destX = x + srcX;
                                    int srcW = imageWidth - (srcX + frameWidths[frame] * rightCut);
                                    int overLeft;
                                    // Trims the source so the strip stays inside the saved window
                                    // on both sides.
                                    if ((overLeft = destX - particleFrames[i]) < 0) {
                                        srcW += overLeft;
                                        srcX -= overLeft;
                                        destX = particleFrames[i];
                                    }
                                    int overRight;
                                    if ((overRight = particleFrames[i] + particleStates[i] - (destX + srcW)) < 0) {
                                        srcW += overRight;
                                    }
                                    if (srcW > 0) {
                                        // Anchor 20 is TOP | LEFT; each call draws a two-row strip
                                        // with no transform.
                                        graphics.drawRegion(images[frame], srcX, 0, srcW, 2, 0, destX, rowY, 20);
                                    }
                                    rowY -= 2;
                                    rowX -= stepX2;
                                    rowW -= stepW2;
                                }
                                // The last drawn row becomes the new free bottom for farther
                                // segments.
                                top = rowY + 2;
                            } else {
                                top = farY;
                            }
                            entityCount2 = top;
                        }
                    }
                }
                if (++segment >= entityCount) {
                    segment = 0;
                }
                // Flag bit 0x20 ends the run after this segment.
                if ((flags & 0x20) != 0) {
                    continuing = false;
                }
            } else if (++segment >= entityCount) {
                segment = 0;
            }
        }
        // Stores the final window at index 8.
        particleFrames[8] = clipLeft;
        particleStates[8] = clipWidth;
    }

    /**
     * Updates every scene, resolves collisions, recomputes bonusCount, then derives camera and
     * parallax values that projectTrack reads.
     */
    private static void updateFrame(int frameTime) throws Exception {
        frameCounter++;

        activeState.updateActive(frameTime);
        activeState.advance(frameTime);

        menuScene.updateMenu(frameTime);
        menuScene.advance(frameTime);

        flagItem.updateFlag(frameTime);
        flagItem.advance(frameTime);

        bonusItem.updateBonus(frameTime);
        bonusItem.advance(frameTime);

        checkpoint.updateCheckpoint(frameTime);

        for (int i = 0; i < allScenes.length; ++i) {
            allScenes[i].updateScene(frameTime);
        }

        // Collisions are resolved only while the active state allows them; flag and bonus check
        // their own collisions before resolving.
        activeState.checkCollisions();

        if (!activeState.collisionsDisabled) {
            for (int i = 0; i < allScenes.length; ++i) {
                if(allScenes[i].colliding){
                    allScenes[i].resolveCollision();
                }
            }

            if(flagItem.colliding){
                flagItem.checkCollisions();

                flagItem.resolveCollision();
            }

            if(menuScene.colliding){

                menuScene.resolveCollision();
            }

        }

        aboutScene.updateAbout(frameTime);

        if (!activeState.collisionsDisabled && bonusItem.colliding) {
            bonusItem.checkCollisions();
            bonusItem.resolveCollision();
        }

        if (!isVictory) {
            // Difficulty 1 gives 0 or 1: with the flag colliding, 1 when within 100 of the active
            // state, else 1 when its lead is positive.
            if (difficulty == 1) {
                if (flagItem.colliding) {
                    bonusCount = 0;
                    if (flagItem.distanceTo(activeState) > -100) {
                        ++bonusCount;
                    }
                } else {
                    bonusCount = flagItem.lead() <= 0 ? 0 : 1;
                }
            } else {
                // Other difficulties use the flag's rank, plus one when it is colliding and within
                // 100.
                bonusCount = flagItem.rank;
                if (flagItem.colliding && flagItem.distanceTo(activeState) > -100) {
                    ++bonusCount;
                }
            }
        }

        if (cameraY != bonusCount) {
            if (difficulty != 2) {
                dirtyFlags |= 0x10;
            }

            cameraY = bonusCount;
        }

        batteryLevel = 116 + (heatLevel >> 1);
        bonusTimer = 0;
        // Eases height toward the active state by clamp(5 * frameTime, 0, 4096) / 4096 of the gap;
        // frameTime 100 closes about 12%.
        messageTimer += (activeState.height - messageTimer) * Math.min(Math.max(5 * frameTime, 0), 4096) >> 12;
        mapTileX = activeState.segment;
        // The camera trails 640 + lineSpacing behind the player; segmentPos 300 with lineSpacing 0
        // gives -340, i.e. 684 in the previous segment.
        finishY = activeState.segmentPos - (640 + lineSpacing);
        int angle;
        if (finishY < 0) {
            finishY += 1024;
            --mapTileX;
            if (mapTileX < 0) {
                mapTileX += entityCount;
            }

            // Heading at the camera position, interpolated from the player's segment value.
            charSpacing = -(dataIndexesA[activeState.segment] * activeState.segmentPos) >> 10;
            lastWear = activeState.lateral;
            lastWear -= MathUtil.sinTable[(512 - charSpacing) & 2047] << 10 >> 12;
            angle = charSpacing + dataIndexesA[activeState.segment];
        } else {
            charSpacing = dataIndexesA[activeState.segment] * (1024 - activeState.segmentPos) >> 10;
            lastWear = activeState.lateral;
            angle = charSpacing;
        }

        // Subtracts the lateral distance covered along the heading over segmentPos, so lastWear is
        // the camera's offset relative to the road.
        lastWear -= (MathUtil.sinTable[(512 - angle) & 2047] * activeState.segmentPos) >> 12;
        if (!bonusActive) {
            lastWear += bonusTimer;
        }

        // Pitch eases toward the camera segment's value at rate clamp(3 * frameTime, 0, 4096) /
        // 4096.
        mapRow += (dataIndexesB[mapTileX] - mapRow) * Math.min(Math.max(3 * frameTime, 0), 4096) >> 12;

        int currX0 = groundLevel + (dataIndexesA[activeState.segment] * activeState.segmentPos >> 10);
        // Parallax shift wraps to 0..2047 and scales to the 176-pixel width; 1024 gives 88. The
        // different divisors make the two layers move at different rates.
        backShift = ((currX0 << 7) / hudWidth & 2047) * 176 >> 11;
        frontShift = ((currX0 << 7) / hudHeight & 2047) * 176 >> 11;

        int currY0 = gravity + (dataIndexesB[activeState.segment] * activeState.segmentPos >> 10);
        // Vertical layer offsets combine the track value at the player, the eased pitch and
        // heatLevel, again divided per layer.
        int backLayerOffset = heatLevel + (((MathUtil.sinTable[(512 - mapRow) & 2047] << 13) / hudWidth) >> 12);
        int frontLayerOffset = heatLevel + (((MathUtil.sinTable[(512 - mapRow) & 2047] << 13) / hudHeight) >> 12);

        backLayerY = hudX + (currY0 << 2) / hudWidth + backLayerOffset;
        frontLayerY = hudY + (currY0 << 2) / hudHeight + frontLayerOffset;
        updateShake(frameTime);
        updateTimers(frameTime);

        if (difficulty == 1) {
            // prepareMenu runs only on the frame the state first becomes 2.
            if (activeState.state == 2 && activeState.state != activeState.previousState) {
                prepareMenu();
            }

            // Fires on every frame spent on a segment whose index is a multiple of 50.
            if (!flagItem.colliding && flagItem.lead() > 0 && (activeState.segment % 50) == 0) {
                triggerEffect(15);
            }
        }
    }

}
