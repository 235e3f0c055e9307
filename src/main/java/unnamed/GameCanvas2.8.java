/*
 * Draws one frame of a pseudo-3D road view on a MIDP canvas, built from horizontal depth slices
 * kept in shared static arrays. drawFrame paints the horizon and the two wrapping parallax layers,
 * then passes every visible GameState to insertObject, which files each one into a per-slice list
 * sorted by depth, and only then calls drawScene. drawScene walks the slices from 7 down to 0 and
 * paints each one under its own clip: banner, floor and walls, an encoded shape, then shadows and
 * objects, so nearer slices cover farther ones. World points project as x = 88 + (wx * scale >>
 * 12) and y = batteryLevel - (wy * scale >> 12), with scale in 1/4096 units.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import calrarel.misc.PublicKeys;

public final class GameCanvas2 extends Canvas implements Runnable, PublicKeys {
    static int[] values;
    static int[] offsets;
    static int[] buffer;
    static int[] scratch;

    // Scene
    static Graphics graphics;
    static int lives;
    static boolean dirty;
    static boolean running;
    static boolean paused;
    static boolean loaded;
    static boolean started;
    static int lineSpacing;
    /**
     * Slice 7 accepts an object only when its depth is below this value; slices 0 to 6 accept any
     * depth.
     */
    static int nearLimit;
    /**
     * Screen y where world height 0 projects; every projected y is this value minus the scaled
     * height.
     */
    static int batteryLevel;

    // Background layers
    static Image backLayer;
    static Image frontLayer;
    /**
     * Column at which the back layer wraps; drawFrame draws it as two regions split here, so it
     * must stay within 0 to 176.
     */
    static int backShift;
    static int backLayerY;
    static int frontShift;
    static int frontLayerY;
    static int heatLevel;

    // Colors
    static int colorHigh;
    static int colorSecondary;
    static int colorBottom;
    static int colorAccent;
    /**
     * Distance where fog begins; the weight climbs from 0 here to 256 at distance 8192, so this
     * must stay below 8192.
     */
    static int fogStart;
    static int laneOffset;
    static int colorGrid;
    static int colorWall;
    static int colorFloor;
    static int entityCount;

    /**
     * Number of command parts in each model, indexed by the model number from a shape word.
     */
    static byte[] dataStream;
    /**
     * Per-model command lists; element 0 of each command picks colour (0), rectangle (1), triangle
     * (2) or line (3).
     */
    static short[][][] animFrames;
    /**
     * Vertical world offset for each sprite number.
     */
    static int[] doorX;
    /**
     * Sprite number for each item, read as an unsigned byte.
     */
    static byte[] bufferA;
    /**
     * Horizontal world offset for each item.
     */
    static short[] itemsA;
    /**
     * Shape word per slice type: the top nibble picks model, panel or sprite, bit 0x800 mirrors
     * it, and the low 11 bits are the index.
     */
    static short[] entityFlags;
    /**
     * Block flags per slice type: both 0xc0 bits mark a floor-and-wall block and 0x10 adds an
     * arch.
     */
    static byte[] bufferB;

    // Per-slice data
    static int[] enemyX;
    /**
     * Per-slice arrays, with 0 the nearest and last painted: enemyX holds the slice type that
     * indexes bufferB and entityFlags, enemyY the world x offset, enemyFrames the distance,
     * enemyStates the world y and particleX the projection scale.
     */
    static int[] enemyY;
    static int[] enemyFrames;
    static int[] enemyStates;
    static int[] particleX;
    /**
     * Bottom screen y of each slice's clip; the clip always starts at y = 36.
     */
    static int[] particleY;
    /**
     * Left x of each slice's clip rectangle.
     */
    static int[] particleFrames;
    /**
     * Width of each slice's clip; for slice 8 a value of 0 or less skips the sky and both layers.
     */
    static int[] clipWidths;
    /**
     * Number of entries used in each backObjects2 row.
     */
    static short[] frontCount;
    /**
     * Per-slice objects kept sorted from greatest to least depth, so drawScene paints the farthest
     * first.
     */
    static GameState[][] backObjects2;
    /**
     * Number of entries used in each backObjects row.
     */
    static short[] backCount;
    /**
     * Per-slice shadow casters, meaning objects of kind 0 or 4, stored in insertion order and
     * drawn before the sorted objects.
     */
    static GameState[][] backObjects;
    /**
     * Lowest screen y the parallax layers may reach; both layers are cut off here.
     */
    static int finishY;
    /**
     * Screen left x of each slice's road span; entityTypes holds its width and entityYs its base
     * screen y.
     */
    static int[] entityXs;
    static int[] entityYs;
    static int[] entityTypes;

    static int entityHealth;
    static int entityTimer;
    /**
     * entityTimer, entityShade and entityFrame are the blend weights for a panel's front, near
     * side and far side.
     */
    static int entityShade;
    static int entityFrame;
    /**
     * Base colour of each panel.
     */
    static int[] entityTargets;
    /**
     * Width of each panel in world units; entityShortsB holds the matching heights.
     */
    static short[] entityShortsA;
    static short[] entityShortsB;
    static int bgColorA;
    static int bgColorB;
    static int bgColorC;
    static int bgColorD;
    static int bgColorE;
    /**
     * Width of each arch pillar, in 1/1024 of the slice width.
     */
    static int explosionTimer;
    /**
     * Arch rise above a block top, as a ratio of blockHeight applied to the block's on-screen
     * height.
     */
    static int archHeight;
    static int blockHeight;

    // Level / scene flow
    static GameState activeState;
    static GameState menuScene;
    static GameState bonusItem;
    static GameState checkpoint;
    static GameState flagItem;
    static GameState aboutScene;
    static GameState[] allScenes;
    /**
     * When set, drawFrame skips the allScenes objects and the ray and streak overlay.
     */
    static boolean demoMode;

    // Grid animation
    static int[][] pageSizes;
    /**
     * Set by drawScene from the spread between slices 0 and 3 and read afterwards by drawFrame as
     * the x shift of the ray ends.
     */
    static int pageCount;
    static int frameCounter;
    /**
     * Horizontal offset subtracted from every full-width fill and layer position.
     */
    static int cameraX2;
    /**
     * Signed height of an extra band, filled above y = 36 when positive and below y = 180 when
     * negative.
     */
    static int gestureY;
    /**
     * Flat triples of start x, start y and bottom inset, addressed as index * 3.
     */
    static int[] knightMoves;
    /**
     * One list of knightMoves triple indices for each of the 8 animation frames.
     */
    static int[][] adjacencyTable;

    /**
     * Paints slices far to near, so each nearer slice covers what lies behind it. Per-slice
     * objects must already be filed by insertObject.
     */
    private static void drawScene() throws Exception {
        int prevLeft = 0;
        int prevRight = 0;
        int prevTop = 0;
        boolean hasPrevious = false;
        // Example: enemyY[3] = 120 and enemyY[0] = 20 give 10.
        pageCount = (enemyY[3] - enemyY[0]) / 10;
        for (int slice = 7; slice >= 0; slice--) {
            // Graphics.clipRect only narrows the current clip, so the full clip is restored before
            // each slice is narrowed to its own strip.
            setFullClip();
            graphics.clipRect(particleFrames[slice], 36, clipWidths[slice], particleY[slice] - 36);
            int type = enemyX[slice];
            int sliceX = enemyY[slice];
            int distance = enemyFrames[slice];
            int sliceY = enemyStates[slice];
            int scale = particleX[slice];

            // Fog amount for color blending
            int fog = distance > fogStart ? (distance - fogStart << 8) / (8192 - fogStart) : 0;

            // Checkered banner across the road
            if (type == 0 && distance > 500) {
                int bannerTop = sliceY + 800;
                int bannerBottom = sliceY + 500;
                int left;
                int right = (left = entityXs[slice]) + entityTypes[slice];
                // The banner spans world heights 500 to 800 above the slice base.
                int top = batteryLevel - (bannerTop * scale >> 12);
                int bottom = batteryLevel - (bannerBottom * scale >> 12);
                for (int row = 0; row < 2; row++) {
                    // Each row starts on the opposite parity, so the 2 by 8 cells form a
                    // checkerboard; the +1 on cell sizes closes gaps left by the >> 3 rounding.
                    int parity = row & 1;
                    for (int column = 0; column < 8; column++) {
                        graphics.setColor(parity == 0 ? 0 : 0xffffff);
                        fillClipped(((right - left) * column >> 3) + left, ((bottom - top) * row >> 1) + top,
                                (right - left >> 3) + 1, (bottom - top >> 1) + 1);
                        parity = parity + 1 & 1;
                    }
                }

                graphics.setColor(0);
                // Posts run from the banner top down to the slice's base line.
                graphics.drawLine(left, top, left, entityYs[slice]);
                graphics.drawLine(right, top, right, entityYs[slice]);
            }

            // Drawn between slices, so slices 1 and 0, painted later, can cover the marker.
            if (checkpoint.visible && slice == 2)
                checkpoint.drawMarker();

            byte blockFlags;
            // Floor and walls
            if ((blockFlags = bufferB[type]) != 0 && (blockFlags & 0xc0) == 192) {
                int left;
                int right;
                int top;
                // Slice 0 spans the full 176-pixel width from y = 36 rather than its projected
                // span.
                if (slice == 0) {
                    left = 0 - cameraX2;
                    right = 176 - cameraX2;
                    top = 36;
                } else {
                    right = (left = entityXs[slice]) + entityTypes[slice];
                    top = batteryLevel - ((sliceY + blockHeight) * scale >> 12);
                }
                // The previous block is the one from slice + 1, farther away. The wall fills from
                // this top to that top, and the floor fills the strips beside that narrower span.
                // slice + 1 is valid because hasPrevious is only set after a pass.
                if (hasPrevious) {
                    int floorColor;
                    int wallColor;
                    // Even and odd slice types alternate colour pairs, striping consecutive
                    // blocks.
                    if ((type & 1) == 0) {
                        floorColor = bgColorA;
                        wallColor = bgColorB;
                    } else {
                        floorColor = bgColorC;
                        wallColor = bgColorD;
                    }
                    if (fog > 0) {
                        floorColor = blendColor(colorAccent, floorColor, fog);
                        wallColor = blendColor(colorAccent, wallColor, fog);
                    }
                    int nextBottom = entityYs[slice + 1];
                    graphics.setColor(wallColor);
                    fillClipped(left, top, right - left, prevTop - top);
                    graphics.setColor(floorColor);
                    fillClipped(left, prevTop, prevLeft - left, nextBottom - prevTop);
                    fillClipped(prevRight, prevTop, right - prevRight, nextBottom - prevTop);
                }
                prevLeft = left;
                prevRight = right;
                prevTop = top;
                hasPrevious = true;
                if ((blockFlags & 0x10) != 0) {
                    // Example: a span 100 wide with explosionTimer 512 gives pillars 50 wide.
                    int sideWidth = (right - left) * explosionTimer >> 10;
                    int base = entityYs[slice];
                    int archTop = top - (base - top) * archHeight / blockHeight;
                    int archColor = bgColorE;
                    if (fog > 0)
                        archColor = blendColor(colorAccent, archColor, fog);
                    graphics.setColor(archColor);
                    fillClipped(left - sideWidth, archTop, sideWidth, base - archTop);
                    fillClipped(right, archTop, sideWidth, base - archTop);
                    fillClipped(left, archTop, right - left, top - archTop);
                    // Clearing this stops the next nearer block from joining its wall and floor to
                    // the arch.
                    hasPrevious = false;
                }
            }

            short shape;
            if ((shape = entityFlags[type]) != 0 && distance > 500) {
                if ((shape & 0xf000) == 12288 && slice != 0 && slice < 15) {
                    boolean mirrored = (shape & 0x800) != 0;
                    int model = shape & 0x7ff;
                    int color = 0;
                    // Colour persists across parts and starts at black, so a colour command must
                    // come before the shapes it tints.
                    for (int part = 0; part < dataStream[model]; part++) {
                        short[] command;
                        if ((command = animFrames[model][part])[0] == 0) {
                            color = command[3] + (command[2] << 8) + (command[1] << 16);
                            if (fog != 0)
                                color = blendColor(colorAccent, color, fog);
                        } else if (command[0] == 1) {
                            int right;
                            int left;
                            if (mirrored) {
                                // Mirroring negates the x offset, so the rectangle extends left
                                // from sliceX - command[1].
                                left = (right = -command[1] + sliceX) - command[3];
                            } else {
                                right = (left = command[1] + sliceX) + command[3];
                            }
                            int bottom;
                            int top = (bottom = command[2] + sliceY) + command[4];
                            int screenLeft = 88 + (left * scale >> 12);
                            int screenRight = 88 + (right * scale >> 12);
                            int screenTop = batteryLevel - (top * scale >> 12);
                            int screenBottom = batteryLevel - (bottom * scale >> 12);
                            graphics.setColor(color);
                            fillClipped(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                        } else if (command[0] == 2) {
                            // The top two bits of each y word add a slice offset for that vertex
                            // and the low 13 bits hold its height. Example: 0x4000 | 300 means
                            // slice + 1, height 300.
                            int index1 = slice + (command[2] >> 14);
                            int index2 = slice + (command[4] >> 14);
                            int index3 = slice + (command[6] >> 14);
                            if (index1 < 8 && index2 < 8 && index3 < 8) {
                                int scale1 = particleX[index1];
                                int scale2 = particleX[index2];
                                int scale3 = particleX[index3];
                                // A vertex on a slice whose scale is 0 cannot be projected, so the
                                // whole triangle is skipped.
                                if (scale1 != 0 && scale2 != 0 && scale3 != 0) {
                                    int y1 = (command[2] & 0x1fff) + enemyStates[index1];
                                    int y2 = (command[4] & 0x1fff) + enemyStates[index2];
                                    int y3 = (command[6] & 0x1fff) + enemyStates[index3];
                                    int x1;
                                    int x2;
                                    int x3Offset;
                                    if (mirrored) {
                                        x1 = -command[1] + enemyY[index1];
                                        x2 = -command[3] + enemyY[index2];
                                        x3Offset = -command[5];
                                    } else {
                                        x1 = command[1] + enemyY[index1];
                                        x2 = command[3] + enemyY[index2];
                                        x3Offset = command[5];
                                    }
                                    int x3 = x3Offset + enemyY[index3];
                                    int screenX1 = 88 + (x1 * scale1 >> 12);
                                    int screenX2 = 88 + (x2 * scale2 >> 12);
                                    int screenX3 = 88 + (x3 * scale3 >> 12);
                                    int screenY1 = batteryLevel - (y1 * scale1 >> 12);
                                    int screenY2 = batteryLevel - (y2 * scale2 >> 12);
                                    int screenY3 = batteryLevel - (y3 * scale3 >> 12);
                                    graphics.setColor(color);
                                    fillTriangle(screenX1, screenY1, screenX2, screenY2, screenX3, screenY3);
                                }
                            }
                        } else if (command[0] == 3) {
                            int index1 = slice + (command[2] >> 14);
                            int index2 = slice + (command[4] >> 14);
                            if (index1 <= 8 && index2 <= 8) {
                                int scale1 = particleX[index1];
                                int scale2 = particleX[index2];
                                if (scale1 != 0 && scale2 != 0) {
                                    int y1 = (command[2] & 0x1fff) + enemyStates[index1];
                                    int y2 = (command[4] & 0x1fff) + enemyStates[index2];
                                    int x1;
                                    int x2Offset;
                                    if (mirrored) {
                                        x1 = -command[1] + enemyY[index1];
                                        x2Offset = -command[3];
                                    } else {
                                        x1 = command[1] + enemyY[index1];
                                        x2Offset = command[3];
                                    }
                                    int x2 = x2Offset + enemyY[index2];
                                    int screenX1 = 88 + (x1 * scale1 >> 12);
                                    int screenX2 = 88 + (x2 * scale2 >> 12);
                                    int screenY1 = batteryLevel - (y1 * scale1 >> 12);
                                    int screenY2 = batteryLevel - (y2 * scale2 >> 12);
                                    graphics.setColor(color);
                                    graphics.drawLine(screenX1, screenY1, screenX2, screenY2);
                                }
                            }
                        }
                    }
                }
                if ((shape & 0xf000) == 8192) {
                    // Panels read slice + 1, so slice 7 is skipped. The continue also skips slice
                    // 7's shadow and object lists.
                    if (slice >= 7)
                        continue;
                    boolean mirrored = (shape & 0x800) != 0;
                    int panel = shape & 0x7ff;
                    int near = laneOffset + entityHealth;
                    short width = entityShortsA[panel];
                    if (mirrored)
                        near = -near - width;
                    int far = near + width;
                    int nearX = 88 + ((sliceX + near) * scale >> 12);
                    int farX = 88 + ((sliceX + far) * scale >> 12);
                    int topY = batteryLevel - ((sliceY + entityShortsB[panel]) * scale >> 12);
                    int bottomY = batteryLevel - (sliceY * scale >> 12);
                    int nextScale = particleX[slice + 1];
                    int nextY = enemyStates[slice + 1];
                    int nextTopY = batteryLevel - ((nextY + entityShortsB[panel]) * nextScale >> 12);
                    int nextBottomY = batteryLevel - (nextY * nextScale >> 12);
                    int frontColor = blendColor(entityTargets[panel], 0, entityTimer);
                    if (fog != 0)
                        frontColor = blendColor(colorAccent, frontColor, fog);
                    graphics.setColor(frontColor);
                    fillClipped(nearX, topY, farX - nearX, bottomY - topY);
                    int nextFarX = 88 + ((enemyY[slice + 1] + far) * nextScale >> 12);
                    int nextNearX = 88 + ((enemyY[slice + 1] + near) * nextScale >> 12);
                    int ax;
                    int ay;
                    int bx;
                    int by;
                    int cx;
                    int cy;
                    // If the far edge at the farther slice projects further right, the far side
                    // face shows; otherwise the near side face shows. Each face is a quad built
                    // from two triangles, the second drawn after the branch in the same colour.
                    if (nextFarX > farX) {
                        int sideColor = blendColor(entityTargets[panel], 0xffffff, entityFrame);
                        if (fog != 0)
                            sideColor = blendColor(colorAccent, sideColor, fog);
                        graphics.setColor(sideColor);
                        fillTriangle(farX, topY, nextFarX, nextTopY, farX, bottomY);
                        ax = nextFarX;
                        ay = nextTopY;
                        bx = farX;
                        by = bottomY;
                        cx = nextFarX;
                        cy = nextBottomY;
                    } else {
                        int sideColor = blendColor(entityTargets[panel], 0, entityShade);
                        if (fog != 0)
                            sideColor = blendColor(colorAccent, sideColor, fog);
                        graphics.setColor(sideColor);
                        fillTriangle(nextNearX, nextTopY, nearX, topY, nextNearX, nextBottomY);
                        ax = nearX;
                        ay = topY;
                        bx = nextNearX;
                        by = nextBottomY;
                        cx = nearX;
                        cy = bottomY;
                    }
                    fillTriangle(ax, ay, bx, by, cx, cy);
                }
                if ((shape & 0xf000) == 4096) {
                    boolean facingRight = (shape & 0x800) == 0;
                    int item = shape & 0x7ff;
                    short offsetX = itemsA[item];
                    int sprite = bufferA[item] & 0xff;
                    int worldX = offsetX + sliceX;
                    int worldY = doorX[sprite] + sliceY;
                    // distance > 500 keeps the divisor non-zero. Example: lineSpacing 0 and
                    // distance 1280 give (640 << 12) / 1280 = 2048, capped at 4096.
                    drawScaledSprite(10 + sprite, Math.min(4096, (640 + lineSpacing << 12) / distance),
                            88 + (worldX * scale >> 12), batteryLevel - (worldY * scale >> 12), facingRight ? 1 : 0);
                }
            }
            if (slice > 12)
                continue;
            GameState[] gameobject = backObjects[slice];
            short shadowCount = backCount[slice];
            // Shadows go first so that the slice's objects paint over them.
            for (int n = 0; n < shadowCount; n++)
                gameobject[n].drawShadow();

            gameobject = backObjects2[slice];
            short spriteCount = frontCount[slice];
            for (int n = 0; n < spriteCount; n++)
                gameobject[n].draw();

        }

        // Leaves the full clip in place for the code that draws after this.
        setFullClip();
    }

    /**
     * Fills a horizontal band split by a slanted edge between (bottomX, bottomY) and (topX, topY):
     * fillColor goes from limitX to the edge and outerColor from the edge to the larger of edgeA
     * and edgeB. Nothing is drawn unless that larger edge passes limitX.
     */
    private static void fillRightSlope(int bottomX, int topX, int edgeA, int edgeB, int bottomY, int topY, int limitX,
            int outerColor, int fillColor) {
        int cutY = bottomY;
        int innerX;
        int innerY;
        int outerX;
        if (topX > bottomX) {
            if (bottomX < limitX) {
                // Finds where the slant crosses limitX. Example: topX 100, bottomX 40, topY 50,
                // bottomY 110 and limitX 70 give 50 + 60 * -30 / -60 + 1 = 81.
                cutY = topY + (bottomY - topY) * (limitX - topX) / (bottomX - topX) + 1;
                bottomX = limitX;
            }
            innerX = bottomX;
            innerY = topY;
            outerX = topX;
        } else {
            if (topX < limitX)
                topX = limitX;
            innerX = topX;
            innerY = bottomY;
            outerX = bottomX;
        }
        int maxEdge;
        if ((maxEdge = Math.max(edgeA, edgeB)) > limitX) {
            if (maxEdge > outerX) {
                graphics.setColor(outerColor);
                // The outer rectangle is painted first and the fill triangle after it, so the
                // triangle covers the outer colour on its side of the slant.
                graphics.fillRect(innerX, topY, maxEdge - innerX, bottomY - topY);
            }
            graphics.setColor(fillColor);
            if (outerX > limitX) {
                graphics.fillTriangle(bottomX, cutY, topX, topY, innerX, innerY);
            }
            if (innerX > limitX)
                graphics.fillRect(limitX, topY, innerX - limitX, bottomY - topY);
        }
    }

    /**
     * Mirror of fillRightSlope. fillColor runs from the slant right to maxX and outerColor left to
     * the smaller edge, clamped at minX, only when that edge is below maxX.
     */
    private static void fillLeftSlope(int bottomX, int topX, int edgeA, int edgeB, int bottomY, int topY, int minX,
            int maxX, int outerColor, int fillColor) {
        int cutY = bottomY;
        int innerX;
        int outerX;
        int innerY;
        if (topX < bottomX) {
            if (bottomX > maxX) {
                // Same crossing interpolation as fillRightSlope, against maxX.
                cutY = topY + (bottomY - topY) * (maxX - topX) / (bottomX - topX) + 1;
                bottomX = maxX;
            }
            innerX = bottomX;
            outerX = topX;
            innerY = topY;
        } else {
            if (topX > maxX)
                topX = maxX;
            innerX = topX;
            outerX = bottomX;
            innerY = bottomY;
        }
        int minEdge;
        if ((minEdge = Math.min(edgeA, edgeB)) < maxX) {
            if (minEdge < outerX) {
                graphics.setColor(outerColor);
                if (minEdge < minX)
                    minEdge = minX;
                graphics.fillRect(minEdge, topY, innerX - minEdge, bottomY - topY);
            }
            graphics.setColor(fillColor);
            if (outerX < maxX) {
                graphics.fillTriangle(bottomX, cutY, topX, topY, innerX, innerY);
            }
            if (innerX < maxX)
                graphics.fillRect(innerX, topY, maxX - innerX, bottomY - topY);
        }
    }

    /**
     * Builds the whole frame in back-to-front order: backdrop, horizon, sky and parallax layers
     * for slice 8, then objects are filed and drawScene paints the slices, then the overlay is
     * added for later stages.
     */
    private static void drawFrame() throws Exception {
        loadBackdrop();
        setFullClip();
        drawHorizon();
        setFullClip();
        int frontHeight = frontLayer.getHeight();
        int frontBottom;
        // Cuts the front layer so it ends at finishY.
        if ((frontBottom = frontLayerY + frontHeight) > finishY) {
            frontHeight = finishY - frontLayerY;
            frontBottom = finishY;
        }
        if (clipWidths[8] > 0) {
            setFullClip();
            if (gestureY > 0) {
                graphics.setColor(colorHigh);
                graphics.fillRect(0 - cameraX2, 36 - gestureY, 176, gestureY);
            } else if (gestureY < 0) {
                graphics.setColor(colorFloor);
                graphics.fillRect(0 - cameraX2, 180, 176, -gestureY);
            }
            // Layers are confined to slice 8's strip between y = 36 and 180.
            graphics.clipRect(particleFrames[8], 36, clipWidths[8], 144);
            int backHeight = backLayer.getHeight();
            int backBottom;
            if ((backBottom = backLayerY + backHeight) > finishY) {
                backHeight = finishY - backLayerY;
                backBottom = finishY;
            }
            if (backLayerY > 36) {
                graphics.setColor(colorHigh);
                graphics.fillRect(0 - cameraX2, 36, 176, Math.min(backLayerY, finishY) - 36);
            }
            // A gap between the two layers is filled with colorSecondary; otherwise the back layer
            // is shortened to end where the front layer ends.
            if (backBottom < frontBottom) {
                graphics.setColor(colorSecondary);
                fillClipped(0 - cameraX2, backBottom, 176, frontBottom - backBottom);
            } else {
                backHeight = frontBottom - backLayerY;
            }
            // Each layer wraps horizontally, so it is drawn in two pieces
            if (backHeight > 0) {
                // Each wrapping layer is split at its shift. Example: backShift 40 puts source
                // columns 0 to 135 at x 40 and columns 136 to 175 at x 0, before the camera
                // offset.
                graphics.drawRegion(backLayer, 0, 0, 176 - backShift, backHeight, 0, backShift - cameraX2, backLayerY, 0);
                graphics.drawRegion(backLayer, 176 - backShift, 0, backShift, backHeight, 0, -cameraX2, backLayerY, 0);
            }
            if (frontHeight > 0) {
                graphics.drawRegion(frontLayer, 0, 0, 176 - frontShift, frontHeight, 0, frontShift - cameraX2, frontLayerY, 0);
                graphics.drawRegion(frontLayer, 176 - frontShift, 0, frontShift, frontHeight, 0, -cameraX2, frontLayerY, 0);
            }
            if (frontBottom < finishY) {
                graphics.setColor(colorBottom);
                graphics.fillRect(0 - cameraX2, frontBottom, 176, finishY - frontBottom);
            }
        }
        // insertObject places an object after others of equal depth, so later insertions draw on
        // top; activeState is filed last.
        if (!demoMode) {
            for (int k6 = 0; k6 < allScenes.length; k6++)
                insertObject(allScenes[k6]);

        }
        insertObject(aboutScene);
        insertObject(menuScene);
        insertObject(flagItem);
        insertObject(bonusItem);
        insertObject(activeState);
        drawScene();
        if (!demoMode && activeState.stage > 1) {
            setFullClip();
            intersectClip(1, 37, 174, 142);
            for (int l6 = 0; l6 < 5; l6++) {
                // The table index is masked into 0 to 2047, so 512 minus the angle wraps. Example:
                // an angle of 600 reads index 1960. That reading supplies the x component and the
                // plain angle supplies the y component.
                int rayX = Trig.sine[512 - pageSizes[l6][0] & 0x7ff] << 4;
                int rayY = Trig.sine[pageSizes[l6][0] & 0x7ff] << 4;
                // Each ray runs from radius 20 out to this length, measured from (88, 112 +
                // heatLevel), with its end shifted right by pageCount.
                int length = (60 - heatLevel + pageSizes[l6][1]) / 10;
                graphics.setColor(pageSizes[l6][0] < 624 || pageSizes[l6][0] > 1416 ? colorWall : colorGrid);
                graphics.drawLine(88 + (rayX * 20 >> 12), 112 + heatLevel + (rayY * 20 >> 12), 88 + pageCount + (rayX * length >> 12), 112 + heatLevel + (rayY * length >> 12));
            }

            if (activeState.stage > 2) {
                // Advances one frame every 2 counter ticks and cycles through 8 frames.
                int frame = frameCounter >> 1 & 7;
                int[] drops = adjacencyTable[frame];
                for (int j7 = 0; j7 < drops.length; j7++) {
                    int base = drops[j7] * 3;
                    int startX = knightMoves[base] + activeState.screenX - activeState.tilt * 15;
                    int startY = knightMoves[base + 1] + activeState.screenY;
                    int endY = 180 - knightMoves[base + 2];
                    // Project towards the vanishing point at (88, 125)
                    int endX = startY == 125 ? startX : 88 - ((88 - startX << 12) / (125 - startY) * (125 - endY) >> 12);
                    graphics.setColor(0xdecaa5);
                    graphics.drawLine(startX, startY, endX, endY);
                }

            }
        }
    }

    /**
     * Files a visible object into the lists of the slice it stands on, which drawScene then
     * paints. This must run before drawScene in each frame, and the lists are only ever appended
     * to here.
     */
    private static void insertObject(GameState gameobject) {
        if (!gameobject.visible)
            return;
        int slice;
        // The segment is relative to slice 0 and wraps around entityCount. Example: segment 3,
        // enemyX[0] = 198 and entityCount 200 give 5.
        if ((slice = gameobject.segment - enemyX[0]) < 0)
            slice += entityCount;
        if (slice >= 7 && (slice != 7 || gameobject.depth >= nearLimit))
            return;
        // Only objects whose prepare accepts this slice are filed.
        if (gameobject.prepare(slice)) {
            short count = frontCount[slice];
            GameState[] sorted = backObjects2[slice];
            int pos = 0;
            // When the row is full, the object is left out of the draw list but can still enter
            // the shadow list.
            if (count < sorted.length) {
                // Keep the list ordered from far to near
                for (; pos < count && sorted[pos].depth >= gameobject.depth; pos++)
                    ;
                for (int j3 = count; j3 > pos; j3--)
                    sorted[j3] = sorted[j3 - 1];

                sorted[pos] = gameobject;
                frontCount[slice]++;
            }
            // Objects of kind 0 or 4 also cast shadows, appended unsorted.
            if (gameobject.kind == 0 || gameobject.kind == 4) {
                backObjects[slice][backCount[slice]] = gameobject;
                backCount[slice]++;
            }
        }
    }

}
