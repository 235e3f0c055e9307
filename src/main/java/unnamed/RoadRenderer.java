/*
 * Loads one stage's track from a pak resource and draws it as a pseudo-3D road of horizontal
 * strips, with roadside objects, cars and a scrolling skyline. loadStage fills the static tables:
 * segment distances with road heights, slope (turn) values, object records and tile definitions.
 * buildFrames then pre-scales one image per strip size from a skyline sprite sheet. Each frame,
 * updateCamera advances segmentIndex, slopeIndex, baseY and objectCursor from the player, and
 * render uses them. render calls projectSprites and then computeCarPositions before drawing back
 * to front. Many methods pass intermediate values through the shared static scratch fields, so
 * calls must not be interleaved.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class RoadRenderer
{
	/**
	 * Scratch value shared by every method and reused for unrelated quantities (counters, heights,
	 * image indices); drawObject reads it as the strip index that render's loop sets, so
	 * overwriting it between those calls moves the objects.
	 */
	public static int tempCurve;
	public static int tempDistance;
	public static int tempCurveNext;
	public static int tempDistanceNext;
	public static int objectIndex;
	public static byte[] buffer;
	/**
	 * Assigned from ResourceLoader.sineTables[2] before each use; indices are masked with 1023,
	 * and subtracting 256 reads the entry a quarter of that range earlier.
	 */
	public static short[] sineTable;
	/**
	 * Holds two rows of one pre-scaled strip while buildFrames builds it; sized four times the
	 * sprite sheet width.
	 */
	public static int[] lineBuffer;
	public static int stageIndex;
	/**
	 * Per-strip results of projectSprites, 204 slots but only even indices written: image index
	 * into frontImages or backImages (-1 when the strip is too close), left x, and track distance
	 * of the strip.
	 */
	public static int[] spriteImage;
	public static int[] spriteX;
	public static int[] spriteY;
	public static int laneOffset;
	public static int cameraPosition;
	public static int horizonOffset;
	/**
	 * Road height at each segment boundary, in the same units as segmentDistances; loadStage
	 * builds both as running sums shifted left by 3.
	 */
	public static int[] curveHeights;
	/**
	 * Cumulative track distance of each segment boundary; indices past the end are wrapped by
	 * adding the last entry, so the track repeats.
	 */
	public static int[] segmentDistances;
	public static int segmentIndex;
	public static int visibleCount;
	/**
	 * Signed turn amount per slope section; slopeDistances holds each section's cumulative start
	 * distance, built like segmentDistances.
	 */
	public static int[] slopeValues;
	public static int[] slopeDistances;
	public static int slopeIndex;
	public static byte[] spriteData;
	public static int frameCounter;
	/**
	 * Five ints per object: three unsigned bytes, a signed byte doubled and an unsigned byte
	 * doubled; objectScales holds each object's 32-bit value shifted left by 11.
	 */
	public static int[] objectParams;
	public static int[] objectScales;
	public static boolean[] objectActive;
	public static SpriteSheet skyline;
	public static int spawnCounter;
	public static int cameraY;
	public static int baseY;
	public static int scrollX;
	public static int scrollOffset;
	public static int timeLimit;
	public static int segmentLength;
	public static int projectionScale;
	public static int cameraHeight;
	/**
	 * Output of intersectSegments: the crossing point on the first segment, valid only when it
	 * returned true.
	 */
	public static int hitX;
	public static int hitY;
	public static int paletteCount;
	public static byte[] paletteData;
	public static byte[] tileMap;
	public static int[] defOffsets;
	public static byte[] defIndices;
	public static int loadedFlag;
	/**
	 * Delta-coded 16-bit positions turned into running totals by loadStage, with one type byte per
	 * marker in markerTypes.
	 */
	public static int[] markerPositions;
	public static byte[] markerTypes;
	public static int markerIndex;
	public int[] bonusPositions;
	public byte[] bonusTypes;
	public int bonusIndex;
	public static byte[] tileFrame;
	public static byte[] tileColorA;
	public static byte[] tileColorB;
	/**
	 * Per tile, decoded from 4 bytes: tileFrame is the low 6 bits of byte 0 and tileType its top 2
	 * bits, tileColorA and tileColorB are the low and high nibbles of byte 1, and tileOffsets is
	 * bytes 2 and 3 little-endian.
	 */
	public static short[] tileOffsets;
	public static byte[] tileType;
	public static byte skylineIndex;
	public static int sunX;
	public static int skyColor;
	public static int sunY;
	public static byte startSkyIndex;
	public static byte stageCount;
	public static byte[][] tileDefs;
	public static int[] tileShades;
	public static byte[] paletteSeeds;
	public static int[] tuningValues;
	public static int wallColor;
	public static int colorA;
	public static int colorB;
	public static int objectCursor;
	public static boolean needsRedraw;
	/**
	 * Six ints per roadside object: slots 0 to 3 are size values, slot 4 the fill colour and slot
	 * 5 the track position; updateCamera treats a zero position as the end of the list.
	 */
	public static int[] objectData;
	/**
	 * Scratch vectors for intersectSegments: a is the ray direction, p the ray start relative to
	 * the segment start, b the segment direction.
	 */
	public int ax;
	public int ay;
	public int px;
	public int py;
	public int bx;
	public int by;
	/**
	 * Holds the cross product in intersectSegments, but projectSprites and computeCarPositions
	 * reuse it as the corrected depth of a hit, and loadStage as the base road height.
	 */
	public int determinant;
	public int segmentT;
	public int lateral;
	public int accumulatedSlope;
	public int lastSlopeX;
	public int tileDefCount = 0;
	public Image[][] frameImages;
	public Image[] frontImages;
	public Image[] backImages;
	public Image[] currentImages;
	public int frameCount;

	/**
	 * Sets the projection constants; staticSuperCleaningRoutine zeroes them and
	 * staticClinitSuperClone repeats this block to restore them.
	 */
	static
	{
		CalraRel.classLoaded("ci");
		segmentLength     = 800;
		projectionScale   = 264;
		cameraHeight      = 110;
		paletteSeeds      = new byte[5];
		tuningValues      = new int[7];
	}

	/**
	 * loadStage must run first because it reads startSkyIndex and skyColor, which buildFrames then
	 * uses.
	 */
	public RoadRenderer(int mapId)
	{
		this.loadStage(mapId);
		this.buildFrames(startSkyIndex);
	}

	/**
	 * Intersects segment (ax1,ay1)-(bx1,by1) with segment (cx,cy)-(dx,dy) in 8-bit fixed point.
	 * Returns false for parallel segments or when either parameter falls outside [0,256), that is
	 * outside the half-open segment; otherwise stores the crossing in hitX and hitY. Example:
	 * (0,0)-(10,0) against (5,-5)-(5,5) gives determinant 100, both parameters 50*256/100 = 128,
	 * and a hit at (5,0).
	 */
	public boolean intersectSegments(int ax1, int ay1, int bx1, int by1, int cx, int cy, int dx, int dy)
	{
		this.ax = bx1 - ax1;
		this.ay = by1 - ay1;
		this.px = ax1 - cx;
		this.py = ay1 - cy;
		this.bx = dx - cx;
		this.by = dy - cy;
		this.determinant = this.by * this.ax - this.bx * this.ay;
		// A zero cross product means the segments are parallel or degenerate, and it is the
		// divisor below.
		if (this.determinant == 0)
			return false;
		// Parameter along the second segment (C to D), scaled by 256.
		this.segmentT = (this.ax * this.py - this.ay * this.px << 8) / this.determinant;
		if (this.segmentT < 0 || this.segmentT >= 256)
			return false;
		// Parameter along the first segment (A to B); this value is reused to place the hit.
		this.segmentT = (this.bx * this.py - this.by * this.px << 8) / this.determinant;
		if (this.segmentT < 0 || this.segmentT >= 256)
			return false;
		// The hit is taken on the first segment: start plus t times its direction, shifted back
		// out of 8-bit fixed point.
		hitX = ax1 + (this.segmentT * this.ax >> 8);
		hitY = ay1 + (this.segmentT * this.ay >> 8);
		return true;
	}

	/**
	 * Linear interpolation of valueArray at position y between entries shape and shape+1 of
	 * scaleArray. Example: scale {0,80,160}, values {10,30,50}, shape 0, y 40 gives 10 + 20*40/80
	 * = 20.
	 */
	public int interpolate(int[] scaleArray, int[] valueArray, int shape, int y)
	{
		int startY;
		int height;
		int finishY;
		int finishX;
		// Indices at or past the end wrap to the start of both arrays, and their positions are
		// shifted by the last position so the track continues as a second lap; both arrays must
		// have the same length.
		if (shape + 1 >= scaleArray.length)
		{
			if (shape >= scaleArray.length)
			{
				startY = valueArray[shape - valueArray.length];
				height = scaleArray[scaleArray.length - 1] + scaleArray[shape - scaleArray.length];
			} else {
				startY = valueArray[shape];
				height = scaleArray[shape];
			}
			finishY = valueArray[shape + 1 - valueArray.length];
			finishX = scaleArray[scaleArray.length - 1] + scaleArray[shape + 1 - scaleArray.length];
		} else {
			startY = valueArray[shape];
			height = scaleArray[shape];
			finishY = valueArray[shape + 1];
			finishX = scaleArray[shape + 1];
		}
		// Interpolates from startY toward finishY over the positions height..finishX; y is not
		// clamped, so a y outside the span extrapolates.
		return startY + (finishY - startY) * (y - height) / (finishX - height);
	}

	/**
	 * Same lookup as interpolate, but returns the segment's value change per unit position
	 * multiplied by y, i.e. a slope scaled by y rather than a point value.
	 */
	public int slopeAt(int[] scaleArray, int[] valueArray, int shape, int y)
	{
		int startY;
		int height;
		int finishY;
		int finishX;
		if (shape + 1 >= scaleArray.length)
		{
			if (shape >= scaleArray.length)
			{
				startY = valueArray[shape - valueArray.length];
				height = scaleArray[scaleArray.length - 1] + scaleArray[shape - scaleArray.length];
			} else {
				startY = valueArray[shape];
				height = scaleArray[shape];
			}
			finishY = valueArray[shape + 1 - valueArray.length];
			finishX = scaleArray[scaleArray.length - 1] + scaleArray[shape + 1 - scaleArray.length];
		} else {
			startY = valueArray[shape];
			height = scaleArray[shape];
			finishY = valueArray[shape + 1];
			finishX = scaleArray[shape + 1];
		}
		// Bumps a zero-length span to length 1 so the division below cannot divide by zero.
		if (finishX == height)
			++finishX;
		return (finishY - startY) * y / (finishX - height);
	}

	/**
	 * Traces up to 102 rays, one per even entry of the 204-slot sprite arrays, from the camera
	 * against the height profile; for each hit it chooses a strip size from its depth and works
	 * out the strip's x from the accumulated turns. It stops early when a ray finds nothing within
	 * segmentLength << 3 of the current segment, and visibleCount records how many slots were
	 * filled.
	 */
	public void projectSprites()
	{
		int drawY = cameraY >> 8;
		int mapIndex = segmentIndex;
		int slopeIdx = slopeIndex;
		// Starting ray angle; each ray turns by 2 more (see the end of the loop), so later rays
		// sweep toward the horizon.
		int angle1 = 1024 + horizonOffset - 53;
		this.lateral = 0;
		this.accumulatedSlope = 0;
		this.lastSlopeX = cameraPosition >> 8;
		sineTable = ResourceLoader.sineTables[2];
		int sprI = 0;
		// cast one ray per pair of scanlines and find the road segment it hits
		while (sprI < 204)
		{
			// Loads the two segment endpoints as (height, distance) pairs, wrapping past the end
			// of the track as interpolate does.
			if (mapIndex + 1 >= segmentDistances.length)
			{
				if (mapIndex >= segmentDistances.length)
				{
					tempCurve = curveHeights[mapIndex - curveHeights.length];
					tempDistance = segmentDistances[segmentDistances.length - 1] + segmentDistances[mapIndex - segmentDistances.length];
				} else {
					tempCurve = curveHeights[mapIndex];
					tempDistance = segmentDistances[mapIndex];
				}
				tempCurveNext = curveHeights[mapIndex + 1 - curveHeights.length];
				tempDistanceNext = segmentDistances[segmentDistances.length - 1] + segmentDistances[mapIndex + 1 - segmentDistances.length];
			} else {
				tempCurve = curveHeights[mapIndex];
				tempDistance = segmentDistances[mapIndex];
				tempCurveNext = curveHeights[mapIndex + 1];
				tempDistanceNext = segmentDistances[mapIndex + 1];
			}
			// The ray runs from (drawY, baseY) for segmentLength along the current angle; on a
			// miss the next segment is tried, so mapIndex only advances across rays.
			while (!intersectSegments(drawY, baseY, drawY + segmentLength * sineTable[angle1 - 256 & 1023] / 4095, baseY + segmentLength * sineTable[angle1 & 1023] / 4095, tempCurve, tempDistance, tempCurveNext, tempDistanceNext))
			{
				// Gives up once the tested segment is more than segmentLength << 3 (6400 with the
				// default 800) beyond the current segment; the remaining slots stay unused.
				if (tempDistance - segmentDistances[segmentIndex] > segmentLength << 3)
				{
					visibleCount = sprI;
					return;
				}
				if (++mapIndex + 1 >= segmentDistances.length)
				{
					if (mapIndex >= segmentDistances.length)
					{
						tempCurve = curveHeights[mapIndex - curveHeights.length];
						tempDistance = segmentDistances[segmentDistances.length - 1] + segmentDistances[mapIndex - segmentDistances.length];
					} else {
						tempCurve = curveHeights[mapIndex];
						tempDistance = segmentDistances[mapIndex];
					}
					tempCurveNext = curveHeights[mapIndex + 1 - curveHeights.length];
					tempDistanceNext = segmentDistances[segmentDistances.length - 1] + segmentDistances[mapIndex + 1 - segmentDistances.length];
					continue;
				}
				tempCurve = curveHeights[mapIndex];
				tempDistance = segmentDistances[mapIndex];
				tempCurveNext = curveHeights[mapIndex + 1];
				tempDistanceNext = segmentDistances[mapIndex + 1];
			}
			// Depth of the hit along the view axis: the distance past baseY is divided by one
			// table entry and multiplied by another, with Short.MAX_VALUE as the fixed-point
			// scale.
			this.determinant = (hitY - baseY) * Short.MAX_VALUE / sineTable[Math.abs(53 + angle1) & 1023];
			this.determinant = this.determinant * sineTable[angle1 & 1023] / Short.MAX_VALUE;
			// Strip size index, inversely proportional to depth; it picks one of the pre-scaled
			// images, so nearer hits use larger indices.
			tempCurve = 96 * projectionScale / this.determinant;
			if (slopeIdx + 1 >= slopeDistances.length)
			{
				if (slopeIdx >= slopeDistances.length)
				{
					tempDistance = slopeValues[slopeIdx - slopeValues.length];
				} else {
					tempDistance = slopeValues[slopeIdx];
				}
				tempCurveNext = slopeDistances[slopeDistances.length - 1] + slopeDistances[slopeIdx + 1 - slopeDistances.length];
			} else {
				tempDistance = slopeValues[slopeIdx];
				tempCurveNext = slopeDistances[slopeIdx + 1];
			}
			// Walks every slope section the ray has passed since lastSlopeX, turning each
			// section's value times its length into an offset added to accumulatedSlope.
			while (hitY > tempCurveNext)
			{
				this.lateral = tempDistance * (tempCurveNext - this.lastSlopeX);
				this.lastSlopeX = tempCurveNext;
				tempDistance = Short.MAX_VALUE - sineTable[this.lateral >> 9 & 1023];
				tempCurveNext = sineTable[(this.lateral >> 9) - 256 & 1023];
				this.accumulatedSlope += 50 * (this.lateral > 0 ? 1 : (this.lateral < 0 ? -1 : 0)) * ResourceLoader.sqrt(tempDistance * tempDistance + tempCurveNext * tempCurveNext) / 4095;
				if (++slopeIdx + 1 >= slopeDistances.length)
				{
					if (slopeIdx >= slopeDistances.length)
					{
						tempDistance = slopeValues[slopeIdx - slopeValues.length];
					} else {
						tempDistance = slopeValues[slopeIdx];
					}
					tempCurveNext = slopeDistances[slopeDistances.length - 1] + slopeDistances[slopeIdx + 1 - slopeDistances.length];
					continue;
				}
				tempDistance = slopeValues[slopeIdx];
				tempCurveNext = slopeDistances[slopeIdx + 1];
			}
			// Adds the partial contribution of the section that contains the hit, and remembers
			// hitY so the next ray continues from here.
			this.lateral = tempDistance * (hitY - this.lastSlopeX);
			this.lastSlopeX = hitY;
			tempDistance = Short.MAX_VALUE - sineTable[this.lateral >> 9 & 1023];
			tempCurveNext = sineTable[(this.lateral >> 9) - 256 & 1023];
			this.accumulatedSlope += 50 * (this.lateral > 0 ? 1 : (this.lateral < 0 ? -1 : 0)) * ResourceLoader.sqrt(tempDistance * tempDistance + tempCurveNext * tempCurveNext) / 4095;
			// Indices at or above frontImages.length mean the strip is too close for any image;
			// render stops its drawing loop at the first such -1.
			if (tempCurve < this.frontImages.length)
			{
				// buildFrames leaves every even index and some small odd ones empty, so this steps
				// down to the nearest built image.
				while (this.frontImages[tempCurve] == null && tempCurve > 0)
				{
					--tempCurve;
				}
				spriteImage[sprI] = tempCurve;
				// Centers the image at 176 pixels, then shifts it by laneOffset scaled with depth
				// and by the accumulated turn offset divided by 16.
				spriteX[sprI] = (176 - this.frontImages[tempCurve].getWidth() >> 1) + laneOffset * projectionScale / this.determinant + (this.accumulatedSlope >> 4);
				spriteY[sprI] = hitY;
			} else {
				spriteImage[sprI] = -1;
			}
			// Each ray fills every second slot, and render reads the slots in the same steps of 2.
			angle1 += 2;
			sprI += 2;
		}
		visibleCount = sprI;
	}

	/**
	 * Drops the stage tables and resets the per-run counters. segmentLength, projectionScale,
	 * cameraHeight, paletteSeeds and tuningValues are left as they are, so the renderer keeps its
	 * constants.
	 */
	public void releaseResources()
	{
		buffer = null;
		sineTable = null;
		lineBuffer = null;
		frameImages = null;
		tileFrame = null;
		tileColorA = null;
		tileColorB = null;
		tileOffsets = null;
		tileType = null;
		slopeValues = null;
		slopeDistances = null;
		objectData = null;
		segmentDistances = null;
		curveHeights = null;
		spriteImage = null;
		spriteX = null;
		spriteY = null;
		skyline = null;
		spriteData = null;
		paletteData = null;
		tileMap = null;
		defOffsets = null;
		defIndices = null;
		bonusPositions = null;
		bonusTypes = null;
		tileDefs = null;
		tileShades = null;
		objectParams = null;
		objectScales = null;
		objectActive = null;
		frameCounter = 0;
		laneOffset = 0;
		cameraPosition = 0;
		horizonOffset = 0;
		segmentIndex = 0;
		visibleCount = 0;
		scrollX = 0;
		slopeIndex = 0;
		spawnCounter = 0;
		cameraY = 0;
		baseY = 0;
		scrollOffset = 0;
		timeLimit = 0;
		hitX = 0;
		hitY = 0;
		paletteCount = 0;
		loadedFlag = 0;
		markerIndex = 0;
		bonusIndex = 0;
		objectCursor = 0;
	}

	/**
	 * Moves the camera and the player's vertical state along the track for one frame: advances the
	 * segment, object and slope cursors, handles leaving and landing on the road through
	 * player.flags, and scrolls the skyline.
	 */
	public void updateCamera(Car player)
	{
		// The camera looks from 50 units behind its position; this distance becomes baseY, the
		// start of every ray.
		tempCurve = (cameraPosition >> 8) - 50;
		while (segmentIndex + 2 < segmentDistances.length && tempCurve > segmentDistances[segmentIndex + 1])
		{
			++segmentIndex;
		}
		baseY = tempCurve;
		// Advances objectCursor to the last object that lies no further than segmentLength << 4
		// (12800 by default) ahead of the player; a zero position ends the list.
		while (this.objectData[5 + (objectCursor + 1) * 6] != 0 && this.objectData[5 + (objectCursor + 1) * 6]  <= (player.distance >> 8) + (segmentLength << 4))
		{
			++objectCursor;
		}
		// Road height under the player and under the camera point, both shifted into the same
		// 8-bit fixed point as player.roadPos.
		tempDistance = this.interpolate(segmentDistances, curveHeights, segmentIndex, player.distance >> 8) << 8;
		tempCurveNext = this.interpolate(segmentDistances, curveHeights, segmentIndex, tempCurve) << 8;
		Car.worldY = tempDistance;
		// While bit 131072 is clear, the player follows the road; the previous segment's slope
		// times half the throttle becomes the vertical speed.
		if ((player.flags & 131072) == 0)
		{
			if (segmentIndex - 1 >= 0)
			{
				player.slopeSpeed = this.slopeAt(segmentDistances, curveHeights, segmentIndex - 1, player.throttle >> 1);
			}
			// If that speed would lift the player more than 1920 (7.5 units in fixed point) above
			// the road, bit 131072 is set and bit 262144 cleared, leaving the road; otherwise the
			// player and camera snap to the road surface.
			if (player.roadPos + player.slopeSpeed > tempDistance + 1920)
			{
				player.flags |= 131072;
				player.flags &= -262145;
			} else {
				player.roadPos = tempDistance;
				cameraY = tempCurveNext + (cameraHeight << 8);
			}
		}
		// Vertical speed drops each frame by 4*(1+throttle)*Car.speed/100 >> 8, and the result
		// moves roadPos.
		player.slopeSpeed -= 4 * (1 + player.throttle) * Car.speed / 100 >> 8;
		player.roadPos += player.slopeSpeed;
		// The camera follows upward movement at 3/4 of the speed and downward movement scaled by
		// 19*Car.speed/2000.
		if (player.slopeSpeed > 0)
		{
			cameraY += player.slopeSpeed * 3 / 4;
		} else {
			cameraY += player.slopeSpeed * 19 * Car.speed / 2000;
		}
		// While airborne, distance gains 256 (one unit) per frame, and the camera is kept no lower
		// than road height plus cameraHeight.
		if ((player.flags & 131072) != 0)
		{
			player.distance += 256;
			if (cameraY < tempCurveNext + (cameraHeight << 8))
			{
				cameraY = tempCurveNext + (cameraHeight << 8);
			}
		}
		// Within 3840 (15 units) of the road, bit 262144 is set; at or below the surface the
		// player lands, vertical speed resets, bit 16384 is set if bit 131072 was set, and bit
		// 131072 is cleared.
		if (player.roadPos - tempDistance < 3840)
		{
			player.flags |= 262144;
			if (player.roadPos <= tempDistance)
			{
				cameraY = tempCurveNext + (cameraHeight << 8);
				player.roadPos = tempDistance;
				player.slopeSpeed = 0;
				if ((player.flags & 131072) != 0)
				{
					player.flags |= 16384;
				}
				player.flags &= -131073;
			}
		}
		// Leaves slopeIndex two entries before the end, as segmentIndex above.
		while (slopeIndex + 2 < slopeDistances.length && tempCurve > slopeDistances[slopeIndex + 1])
		{
			++slopeIndex;
		}
		// The skyline scrolls against the current turn, scaled by tilt input and throttle;
		// positive and negative turns use mirrored factors.
		if (slopeValues[slopeIndex] > 0)
		{
			scrollX += -slopeValues[slopeIndex] * ((240 + Car.tiltInput) * (player.throttle >> 8)) >> 20;
		} else {
			scrollX += slopeValues[slopeIndex] * ((Car.tiltInput - 240) * (player.throttle >> 8)) >> 20;
		}
		// Each check corrects once, so scrollX stays within 0..175 as long as one frame's change
		// is below 176.
		if (scrollX < 0)
		{
			scrollX += 176;
		}
		if (scrollX >= 176)
		{
			scrollX -= 176;
		}
		// The horizon offset is fixed at -10 and passed on to the player.
		horizonOffset = -10;
		player.lateralOffset = horizonOffset;
	}

	/**
	 * Reads entry constantId of /STAGE.pak field by field in a fixed order; multi-byte values are
	 * little-endian. Any exception ends loading silently and leaves the fields assigned so far,
	 * and the skyline is then not loaded.
	 */
	public void loadStage(int constantId)
	{
		stageIndex = constantId;
		// The sprite arrays are allocated once and reused for later stages.
		if (spriteImage == null)
		{
			spriteImage = new int[204];
			spriteX = new int[204];
			spriteY = new int[204];
		}
		try
		{
			// Header: a tile map count with one byte per entry, then paletteCount entries of 8
			// bytes each.
			ResourceLoader.loadPak("/STAGE.pak", constantId);
			stageCount = (byte) ResourceLoader.stream.read();
			tileMap = new byte[stageCount];
			for (tempCurve = 0; tempCurve < stageCount; ++tempCurve)
			{
				tileMap[tempCurve] = (byte) ResourceLoader.stream.read();
			}
			paletteCount = ResourceLoader.stream.read() & 255;
			paletteData = new byte[paletteCount * 8];
			ResourceLoader.stream.read(paletteData);
			this.determinant = ResourceLoader.stream.read() & 255;
			// Segment count as a 16-bit value; the next two byte blocks hold distance deltas and
			// height deltas.
			tempCurve = ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8;
			curveHeights = new int[tempCurve];
			segmentDistances = new int[tempCurve];
			buffer = new byte[tempCurve];
			tempCurveNext = 0;
			ResourceLoader.stream.read(buffer);
			// Distance deltas are unsigned and summed: bytes 5,5 give 40 and 80 after the shift by
			// 3.
			for (tempDistance = 0; tempDistance < tempCurve; ++tempDistance)
			{
				tempCurveNext += buffer[tempDistance] & 255;
				segmentDistances[tempDistance] = tempCurveNext << 3;
			}
			tempCurveNext = 0;
			ResourceLoader.stream.read(buffer);
			// Height deltas are signed and summed onto the base height before the shift: base 10
			// with deltas 2 and -1 gives (12)<<3 = 96 and (11)<<3 = 88.
			for (tempDistance = 0; tempDistance < tempCurve;)
			{
				tempCurveNext += buffer[tempDistance];
				curveHeights[tempDistance] = this.determinant + tempCurveNext << 3;
				++tempDistance;
			}
			// The slope list is read the same way, but its values are stored as signed bytes
			// without summing.
			tempCurve = ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8;
			slopeDistances = new int[tempCurve];
			slopeValues = new int[tempCurve];
			buffer = new byte[tempCurve];
			tempCurveNext = 0;
			ResourceLoader.stream.read(buffer);
			for (tempDistance = 0; tempDistance < tempCurve; ++tempDistance)
			{
				tempCurveNext += buffer[tempDistance] & 255;
				slopeDistances[tempDistance] = tempCurveNext << 3;
			}
			ResourceLoader.stream.read(buffer);
			for (tempDistance = 0; tempDistance < tempCurve; ++tempDistance)
			{
				slopeValues[tempDistance] = buffer[tempDistance];
			}
			int[] objectEntry = new int[5];
			int j = 0;
			// Three 32-bit colours: wallColor marks type 1 objects, and colorA and colorB
			// alternate on the others.
			wallColor = ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8 | (ResourceLoader.stream.read() & 255) << 16 | (ResourceLoader.stream.read() & 255) << 24;
			colorA = ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8 | (ResourceLoader.stream.read() & 255) << 16 | (ResourceLoader.stream.read() & 255) << 24;
			colorB = ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8 | (ResourceLoader.stream.read() & 255) << 16 | (ResourceLoader.stream.read() & 255) << 24;
			// objectData gets 10 ints per counted object; the count that follows is the number of
			// entries in the object list.
			tempCurve = (ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8) * 5 * 2;
			objectData = new int[tempCurve];
			tempCurve = ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8;
			tempCurveNext = 0;
			tempDistance = 0;
			objectEntries:
			while (tempDistance < tempCurve)
			{
				tempDistanceNext = ResourceLoader.stream.read();
				if (tempDistanceNext == 0)
				{
					// type 0 entries only advance the track position
					while (true)
					{
						// Each gap entry adds its 32-bit length, shifted by 3, to the position; if
						// the list ends while skipping, the whole object list is done.
						++tempDistance;
						tempCurveNext += (ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8 | (ResourceLoader.stream.read() & 255) << 16 | (ResourceLoader.stream.read() & 255) << 24) << 3;
						if (tempDistance < tempCurve)
						{
							tempDistanceNext = ResourceLoader.stream.read();
							if (tempDistanceNext == 0)
								continue;
						}
						if (tempDistance >= tempCurve)
							break objectEntries;
						break;
					}
				}
				// Type 1 overrides slot 4 of the record about to be written, which the previous
				// record had already filled with an alternating colour.
				if (tempDistanceNext == 1)
				{
					this.objectData[j + 4] = wallColor;
				}
				// Entry body: a 32-bit total length, then five 16-bit values: the spacing, then
				// the four sizes copied into slots 0 to 3.
				tempDistanceNext = ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8 | (ResourceLoader.stream.read() & 255) << 16 | (ResourceLoader.stream.read() & 255) << 24;
				objectEntry[0] = ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8;
				objectEntry[1] = ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8;
				objectEntry[2] = ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8;
				objectEntry[3] = ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8;
				objectEntry[4] = ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8;
				// repeat the object every objectEntry[0] units over the given length
				do
				{
					// Writes one record, then sets the next record's colour from the parity of
					// objectIndex, alternating colorA and colorB.
					this.objectData[j + 5] = tempCurveNext;
					this.objectData[j] = objectEntry[1];
					this.objectData[j + 1] = objectEntry[2];
					this.objectData[j + 2] = objectEntry[3];
					this.objectData[j + 3] = objectEntry[4];
					j += 6;
					this.objectData[j + 4] = (objectIndex & 1) == 0 ? colorA : colorB;
					++objectIndex;
					// Example: length 25 and spacing 10 give records at p and p+80 and leave the
					// position at p+120, the 5-unit remainder shifted by 3; the entry then counts
					// as consumed.
					tempDistanceNext -= objectEntry[0];
					if (tempDistanceNext < objectEntry[0])
					{
						tempCurveNext += tempDistanceNext << 3;
						++tempDistance;
						break;
					}
					tempCurveNext += objectEntry[0] << 3;
				} while (true);
			}
			// Seven bytes of sprite data per entry, then one byte giving the number of object
			// parameter sets.
			tempCurve = ResourceLoader.stream.read() & 255;
			tempCurve *= 7;
			spriteData = new byte[tempCurve];
			ResourceLoader.stream.read(spriteData);
			tempCurve = ResourceLoader.stream.read() & 255;
			objectParams = new int[tempCurve * 5];
			objectScales = new int[tempCurve];
			objectActive = new boolean[tempCurve];
			for (tempDistance = 0; tempDistance < tempCurve; ++tempDistance)
			{
				objectParams[tempDistance * 5 + 0] = ResourceLoader.stream.read() & 255;
				objectParams[tempDistance * 5 + 1] = ResourceLoader.stream.read() & 255;
				objectParams[tempDistance * 5 + 2] = ResourceLoader.stream.read() & 255;
				// The signed byte is sign-extended before doubling; the next byte is masked
				// unsigned before doubling.
				objectParams[tempDistance * 5 + 3] = (byte) ResourceLoader.stream.read() << 1;
				objectParams[tempDistance * 5 + 4] = (ResourceLoader.stream.read() & 255) << 1;
				objectScales[tempDistance] = (ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8 | (ResourceLoader.stream.read() & 255) << 16 | (ResourceLoader.stream.read() & 255) << 24) << 11;
			}
			tempCurve = ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8;
			markerPositions = new int[tempCurve];
			markerTypes = new byte[tempCurve];
			// Both marker and bonus positions are stored as 16-bit deltas and summed here; the
			// type bytes follow as one block each.
			for (tempCurveNext = tempDistance = 0; tempDistance < tempCurve; ++tempDistance)
			{
				tempCurveNext += ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8;
				markerPositions[tempDistance] = tempCurveNext;
			}
			ResourceLoader.stream.read(markerTypes);
			markerIndex = 0;
			tempCurve = ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8;
			this.bonusPositions = new int[tempCurve];
			this.bonusTypes = new byte[tempCurve];
			for (tempCurveNext = tempDistance = 0; tempDistance < tempCurve; ++tempDistance)
			{
				tempCurveNext += ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8;
				this.bonusPositions[tempDistance] = tempCurveNext;
			}
			ResourceLoader.stream.read(this.bonusTypes);
			this.bonusIndex = 0;
			// The tile list is optional; with a count of zero the tile arrays keep their previous
			// contents.
			tempCurve        = ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8;
			if (tempCurve > 0)
			{
				tileFrame        = new byte[tempCurve];
				tileColorA       = new byte[tempCurve];
				tileColorB       = new byte[tempCurve];
				tileOffsets      = new short[tempCurve];
				tileType         = new byte[tempCurve];
				buffer           = new byte[tempCurve * 4];
				ResourceLoader.stream.read(buffer);
				for (tempDistance = 0; tempDistance < tempCurve; ++tempDistance)
				{
					// Byte 0 carries the frame in its low 6 bits and the type in its top 2 bits.
					tileFrame[tempDistance]   = (byte)(buffer[tempDistance * 4 + 0] & 0x3F);
					tileColorA[tempDistance]  = (byte)(buffer[tempDistance * 4 + 1] & 0x0F);
					tileColorB[tempDistance]  = (byte)((buffer[tempDistance * 4 + 1] & 0xF0) >> 4);
					tileOffsets[tempDistance] = (short)((buffer[tempDistance * 4 + 2] & 0xFF) + ((buffer[tempDistance * 4 + 3] & 0xFF) << 8));
					tileType[tempDistance]    = (byte)((buffer[tempDistance * 4 + 0] & 0xC0) >> 6);
				}
			}
			// Skyline entry index, then sun position and sky colour as 32-bit values, the first
			// sky frame index and the scroll offset.
			skylineIndex   = (byte) ResourceLoader.stream.read();
			sunX           = ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8 | (ResourceLoader.stream.read() & 255) << 16 | (ResourceLoader.stream.read() & 255) << 24;
			skyColor       = ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8 | (ResourceLoader.stream.read() & 255) << 16 | (ResourceLoader.stream.read() & 255) << 24;
			sunY           = ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8 | (ResourceLoader.stream.read() & 255) << 16 | (ResourceLoader.stream.read() & 255) << 24;
			startSkyIndex  = (byte) ResourceLoader.stream.read();
			scrollOffset   = ResourceLoader.stream.read() & 255;
			// The time limit byte is multiplied by 100.
			timeLimit      = (ResourceLoader.stream.read() & 255) * 100;
			ResourceLoader.stream.read(paletteSeeds);
			for (tempCurve = 0; tempCurve < 7; ++tempCurve)
			{
				tuningValues[tempCurve] = ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8;
			}
			// Difficulty 1 halves the sixth tuning value.
			if (ResourceLoader.difficulty == 1)
			{
				tuningValues[5] /= 2;
			}
			// Drops the previous stage's tile definitions before new ones are allocated for this
			// stage's count.
			if (tileDefs != null)
			{
				for (tempCurve = 0; tempCurve < tileDefCount; ++tempCurve)
				{
					tileDefs[tempCurve] = null;
				}
				tileDefs = null;
			}
			// Each definition gets its own 8-byte buffer so it can be filled from paletteData
			// below.
			tileDefCount = stageCount;
			tileDefs     = new byte[stageCount][];
			for (tempCurve = 0; tempCurve < stageCount;)
			{
				tileDefs[tempCurve] = new byte[8];
				++tempCurve;
			}
			tileShades = new int[stageCount * 3];
			tempDistance = ResourceLoader.stream.read();
			defOffsets = new int[tempDistance];
			for (tempCurve = 0; tempCurve < tempDistance; ++tempCurve)
			{
				defOffsets[tempCurve] = ResourceLoader.stream.read() & 255 | (ResourceLoader.stream.read() & 255) << 8 | (ResourceLoader.stream.read() & 255) << 16 | (ResourceLoader.stream.read() & 255) << 24;
			}
			// A matrix of tempDistance rows by stageCount columns; only the first row is used to
			// choose the definitions here.
			defIndices = new byte[tempDistance * stageCount];
			ResourceLoader.stream.read(defIndices);
			for (tempCurve = 0; tempCurve < tempDistance; ++tempCurve)
			{
				String string = "Def at " + defOffsets[tempCurve] + " ";
				for (tempCurveNext = 0; tempCurveNext < stageCount; ++tempCurveNext)
				{
					string = string + defIndices[tempCurveNext + tempCurve * stageCount] + " ";
				}
			}
			// Index -1 marks an unused slot and sets byte 1 to -1; any other value copies that
			// 8-byte palette entry, and byte 0 is then mapped through tileMap.
			for (tempCurve = 0; tempCurve < stageCount; ++tempCurve)
			{
				if (defIndices[tempCurve] != -1)
				{
					System.arraycopy(paletteData, (defIndices[tempCurve] & 255) * 8, tileDefs[tempCurve], 0, 8);
					tileDefs[tempCurve][0] = tileMap[tileDefs[tempCurve][0]];
				} else {
					tileDefs[tempCurve][1] = -1;
				}
			}
			loadedFlag = 1;
			buffer = null;
			for (tempCurve = 0; tempCurve < stageCount; ++tempCurve)
			{
				// Slot 2 of each shade triple is byte 6 shifted by 8 and slot 1 is its negative;
				// slot 0 stays 0.
				tileShades[tempCurve * 3 + 2] = (tileDefs[tempCurve][6] & 255) << 8;
				tileShades[tempCurve * 3 + 1] = (- (tileDefs[tempCurve][6] & 255)) << 8;
			}
			// Close failures are ignored so the skyline can still be loaded.
			try
			{
				ResourceLoader.stream.close();
				ResourceLoader.stream = null;
			}
			catch (Exception exception)
			{	}
			// The skyline is loaded after STAGE.pak is closed, because ResourceLoader.stream holds one pak
			// at a time.
			ResourceLoader.loadPak("/SKYLINE.pak", skylineIndex);
			RoadRenderer.skyline = new SpriteSheet();
			RoadRenderer.skyline.load(ResourceLoader.stream);
			try
			{
				ResourceLoader.stream.close();
				ResourceLoader.stream = null;
			}
			catch (Exception exception)
			{	}
			RoadRenderer.skyline.resetPalette();
			return;
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Places each of the first carCount cars: road height from the segment list, depth from the
	 * same projection as projectSprites, and screen x from the turns accumulated up to the car.
	 * The segment and slope cursors only move forward and accumulatedSlope carries over from car
	 * to car, so cars are read in order of increasing distance.
	 */
	public void computeCarPositions(Car[] carArray, int carCount)
	{
		Car car;
		// Starts from the cursors updateCamera left, independently of the ones projectSprites
		// advanced.
		int mapIndex = segmentIndex;
		int slopeIdx = slopeIndex;
		int angle1 = -1024 + horizonOffset;
		this.accumulatedSlope = 0;
		this.lastSlopeX = cameraPosition >> 8;
		sineTable = ResourceLoader.sineTables[2];
		for (this.segmentT = 0; this.segmentT < carCount; ++this.segmentT)
		{
			car = carArray[this.segmentT];
			hitY = car.distance >> 8;
			if (mapIndex + 1 >= segmentDistances.length)
			{
				tempDistanceNext = segmentDistances[segmentDistances.length - 1] + segmentDistances[mapIndex + 1 - segmentDistances.length];
			} else {
				tempDistanceNext = segmentDistances[mapIndex + 1];
			}
			while (hitY > tempDistanceNext)
			{
				if (++mapIndex + 1 >= segmentDistances.length)
				{
					tempDistanceNext = segmentDistances[segmentDistances.length - 1] + segmentDistances[mapIndex + 1 - segmentDistances.length];
					continue;
				}
				tempDistanceNext = segmentDistances[mapIndex + 1];
			}
			// Road height at the car, minus 10240 (40 units in fixed point), plus the car's lane
			// shifted into fixed point.
			tempCurve = (this.interpolate(segmentDistances, curveHeights, mapIndex, hitY) << 8) - 10240 + (car.lane << 8);
			car.roadPos = tempCurve;
			// Same depth correction as projectSprites, but from angle -1024 + horizonOffset; a
			// zero depth becomes 1 because it divides the projections below.
			this.determinant = (hitY - baseY) * Short.MAX_VALUE / sineTable[Math.abs(53 + angle1) & 1023];
			this.determinant = this.determinant * sineTable[angle1 & 1023] / Short.MAX_VALUE;
			if (this.determinant == 0)
			{
				this.determinant = 1;
			}
			tempCurve = 96 * projectionScale / this.determinant;
			if (slopeIdx + 1 >= slopeDistances.length)
			{
				if (slopeIdx >= slopeDistances.length)
				{
					tempDistance = slopeValues[slopeIdx - slopeValues.length];
				} else {
					tempDistance = slopeValues[slopeIdx];
				}
				tempCurveNext = slopeDistances[slopeDistances.length - 1] + slopeDistances[slopeIdx + 1 - slopeDistances.length];
			} else {
				tempDistance = slopeValues[slopeIdx];
				tempCurveNext = slopeDistances[slopeIdx + 1];
			}
			while (hitY > tempCurveNext)
			{
				this.lateral = tempDistance * (tempCurveNext - this.lastSlopeX);
				this.lastSlopeX = tempCurveNext;
				// large turns are applied in steps of 131072
				while (Math.abs(this.lateral >> 7) > 1024)
				{
					// Takes 131072 off toward zero and adds a full step's contribution first, so
					// the index lateral >> 9 stays within 256 for each lookup.
					tempDistanceNext = this.lateral - (this.lateral > 0 ? 1 : (this.lateral < 0 ? -1 : 0)) * 131072;
					this.lateral = (this.lateral > 0 ? 1 : (this.lateral < 0 ? -1 : 0)) * 131072;
					tempDistance = Short.MAX_VALUE - sineTable[this.lateral >> 9 & 1023];
					tempCurveNext = sineTable[(this.lateral >> 9) - 256 & 1023];
					this.accumulatedSlope += 50 * (this.lateral > 0 ? 1 : (this.lateral < 0 ? -1 : 0)) * ResourceLoader.sqrt(tempDistance * tempDistance + tempCurveNext * tempCurveNext) / 4095;
					this.lateral = tempDistanceNext;
				}
				tempDistance = Short.MAX_VALUE - sineTable[this.lateral >> 9 & 1023];
				tempCurveNext = sineTable[(this.lateral >> 9) - 256 & 1023];
				this.accumulatedSlope += 50 * (this.lateral > 0 ? 1 : (this.lateral < 0 ? -1 : 0)) * ResourceLoader.sqrt(tempDistance * tempDistance + tempCurveNext * tempCurveNext) / 4095;
				if (++slopeIdx + 1 >= slopeDistances.length)
				{
					if (slopeIdx >= slopeDistances.length)
					{
						tempDistance = slopeValues[slopeIdx - slopeValues.length];
					} else {
						tempDistance = slopeValues[slopeIdx];
					}
					tempCurveNext = slopeDistances[slopeDistances.length - 1] + slopeDistances[slopeIdx + 1 - slopeDistances.length];
					continue;
				}
				tempDistance = slopeValues[slopeIdx];
				tempCurveNext = slopeDistances[slopeIdx + 1];
			}
			// Bit 65536 is cleared only on a straight section when ResourceLoader.lastTurn is -1.
			if (tempDistance == 0 && ResourceLoader.lastTurn == -1)
			{
				car.flags &= -65537;
			} else {
				car.flags |= 65536;
			}
			// Final partial section up to the car, split the same way when it is large.
			this.lateral = tempDistance * (hitY - this.lastSlopeX);
			this.lastSlopeX = hitY;
			while (Math.abs(this.lateral >> 7) > 1024)
			{
				tempDistanceNext = this.lateral - (this.lateral > 0 ? 1 : (this.lateral < 0 ? -1 : 0)) * 131072;
				this.lateral = (this.lateral > 0 ? 1 : (this.lateral < 0 ? -1 : 0)) * 131072;
				tempDistance = Short.MAX_VALUE - sineTable[this.lateral >> 9 & 1023];
				tempCurveNext = sineTable[(this.lateral >> 9) - 256 & 1023];
				this.accumulatedSlope += 50 * (this.lateral > 0 ? 1 : (this.lateral < 0 ? -1 : 0)) * ResourceLoader.sqrt(tempDistance * tempDistance + tempCurveNext * tempCurveNext) / 4095;
				this.lateral = tempDistanceNext;
			}
			tempDistance = Short.MAX_VALUE - sineTable[this.lateral >> 9 & 1023];
			tempCurveNext = sineTable[(this.lateral >> 9) - 256 & 1023];
			this.accumulatedSlope += 50 * (this.lateral > 0 ? 1 : (this.lateral < 0 ? -1 : 0)) * ResourceLoader.sqrt(tempDistance * tempDistance + tempCurveNext * tempCurveNext) / 4095;
			// Screen x is the turn offset divided by 16, minus the car's sideways distance from
			// the player scaled by projectionScale over depth.
			car.screenX = (this.accumulatedSlope >> 4) - (car.x - ResourceLoader.player.x) * projectionScale / this.determinant;
			car.lateralOffset = this.accumulatedSlope >> 2;
		}
	}

	/**
	 * Draws one frame: sky fill and two skyline copies, then road strips from farthest to nearest
	 * with objects and cars slotted in by distance, and finally a sky fill over the rows beyond
	 * the last strip.
	 */
	public void render(Graphics g, Car[] carArray, int count)
	{
		this.projectSprites();
		this.computeCarPositions(carArray, count);
		// After computeCarPositions, lastSlopeX is the farthest car's distance (or the camera's
		// when count is 0); the road height there sets how high the skyline sits.
		tempCurve = this.interpolate(segmentDistances, curveHeights, segmentIndex, this.lastSlopeX) >> 8;
		skyline.selectFrame(0);
		// Top of the sky fill, kept no lower than the row where the farthest drawn strip begins.
		tempDistance = 102 + tempCurve - 33 + SpriteSheet.height - 19;
		if (tempDistance > 204 - visibleCount - 19)
		{
			tempDistance = 204 - visibleCount - 19;
		}
		g.setColor(skyColor);
		g.setClip(0, tempDistance, 176, 204 - tempDistance - 19);
		g.fillRect(0, tempDistance, 176, 204 - tempDistance - 19);
		g.setClip(0, 29, 176, 204 - visibleCount - 48);
		// Two copies 176 apart, offset by scrollX % 352, so the skyline scrolls without a gap; bit
		// 0 of effects[2] shakes it by one pixel.
		skyline.drawFrame(0, scrollX % 352, 102 + tempCurve + 33 - (ResourceLoader.player.effects[2] & 1) - 19, 0, 0);
		skyline.drawFrame(0, scrollX % 352 - 176, 102 + tempCurve + 33 - (ResourceLoader.player.effects[2] & 1) - 19, 0, 0);
		g.setClip(0, 29, 176, 156);
		tempDistance = count - 1;
		// Shake: nextInt() % 2 is -1, 0 or 1, so each offset is -2, 0 or 2 pixels while effects[2]
		// is non-zero and bit 256 is set.
		if (ResourceLoader.player.effects[2] != 0 && (ResourceLoader.player.flags & 256) != 0)
		{
			tempCurveNext = (ResourceLoader.random.nextInt() % 2) << 1;
			tempDistanceNext = (ResourceLoader.random.nextInt() % 2) << 1;
		} else {
			tempCurveNext = tempDistanceNext = 0;
		}
		// Objects are drawn backwards from the farthest one updateCamera kept, so nearer objects
		// are drawn later and appear in front.
		objectIndex = objectCursor;
		needsRedraw = false;
		tempDistance = count - 1;
		tempCurve = visibleCount - 2;
		// draw from far to near, interleaving roadside objects and cars
		while (tempCurve >= 0 && spriteImage[tempCurve] >= 0)
		{
			// Objects beyond this strip's distance are drawn before the strip so the strip covers
			// their bases.
			while (objectIndex >= 0 && this.objectData[5 + objectIndex * 6] > spriteY[tempCurve])
			{
				this.drawObject(g);
				--objectIndex;
			}
			// Cars farther than this strip are updated (and so drawn) now, keeping depth order
			// with the strips.
			while (tempDistance >= 0)
			{
				Car car = carArray[tempDistance];
				if ((car.distance >> 8) > spriteY[tempCurve])
				{
					--tempDistance;
					car.update(ResourceLoader.player);
					continue;
				}
				break;
			}
			// Bit 9 of the strip's distance switches between the two frame sets every 512 units,
			// which gives alternating road bands.
			if ((spriteY[tempCurve] >> 9 & 1) == 0)
			{
				currentImages = frontImages;
			} else {
				currentImages = backImages;
			}
			// Anchor 20 is Graphics.TOP | Graphics.LEFT; slot i is drawn at row 204 - i - 1 - 19,
			// so farther slots sit higher.
			g.drawImage(currentImages[spriteImage[tempCurve]], spriteX[tempCurve] + tempCurveNext, 204 - tempCurve - 1 + tempDistanceNext - 19, 20);
			tempCurve -= 2;
		}
		g.setColor(skyColor);
		// Fills from the top of the last drawn strip upward, using the index where the loop
		// stopped.
		g.fillRect(0, 204 - tempCurve - 1 + tempDistanceNext - 19, 176, tempCurve + 1 - tempDistanceNext);
		while (tempDistance >= 0)
		{
			carArray[tempDistance--].update(ResourceLoader.player);
		}
		// A second pass updates cars whose state is 4 with bit 256 set only for that call.
		tempDistance = count - 1;
		while (tempDistance >= 0)
		{
			Car car = carArray[tempDistance];
			if (car.state == 4)
			{
				car.flags |= 256;
				car.update(ResourceLoader.player);
				car.flags &= -257;
			}
			--tempDistance;
		}
	}

	/**
	 * Draws the object at objectIndex as filled rectangles centred on the current strip, sized by
	 * its four size values times 192 over its distance ahead of the player. It relies on render's
	 * current strip in tempCurve and the shake offsets in tempCurveNext and tempDistanceNext, so
	 * it is only meaningful inside render's loop.
	 */
	public void drawObject(Graphics g)
	{
		int dist = this.objectData[5 + objectIndex * 6] - (ResourceLoader.player.distance >> 8);
		// Example: size 50 at distance 400 gives 50*192/400 = 24 pixels.
		int w1 =  (this.objectData[0 + objectIndex * 6] * 192) / (dist);
		int w2 = (this.objectData[1 + objectIndex * 6] * 192) / (dist);
		int w3 = (this.objectData[2 + objectIndex * 6] * 192) / (dist);
		int w4 = (this.objectData[3 + objectIndex * 6] * 192) / (dist);
		// Horizontal centre of the current strip's image, including the shake offset.
		int cx = spriteX[tempCurve] + tempCurveNext + (this.frontImages[spriteImage[tempCurve]].getWidth() >> 1);
		// needsRedraw is set when slots 1 and 3 differ and the object is within segmentLength <<
		// 3.
		if (w2 != w4 && dist < segmentLength << 3)
		{
			needsRedraw = true;
		}
		g.setColor(this.objectData[4 + objectIndex * 6]);
		int cy = 204 - tempCurve - 1 + tempDistanceNext - 19;
		// Top bar of width 2*w3 and height w2 - w4, placed w2 above the strip row.
		g.fillRect(cx - w3, cy - w2, w3 << 1, w2 - w4);
		// Other colours get two full posts of height 2*w2 beside the bar; wall objects get
		// half-height posts with the area below the strip row painted in sky colour.
		if (this.objectData[4+objectIndex*6] != wallColor)
		{
			g.fillRect(cx - w1, cy - w2, w1 - w3, w2 << 1);
			g.fillRect(cx + w3, cy - w2, w1 - w3, w2 << 1);
		} else {
			g.fillRect(cx - w1, cy - w2, w1 - w3, w2);
			g.fillRect(cx + w3, cy - w2, w1 - w3, w2);
			g.setColor(skyColor);
			g.fillRect(cx - w1, cy, w1 << 1, w2);
		}
	}

	/**
	 * For each frame of the chosen sky sprite sheet, builds up to 96 two-row images, each a
	 * horizontally mirrored, scaled sample of the sheet with its palette faded toward skyColor by
	 * distance. frontImages and backImages are frames 0 and 1, so the sheet needs at least two
	 * frames.
	 */
	public void buildFrames(int skyIdx)
	{
		SpriteSheet sky = ResourceLoader.skylineSprites[skyIdx];
		int nFrames = sky.entryStarts.length;
		int[] paletteStart = sky.paletteFrames[0];
		int[] paletteEnd = sky.paletteFrames[1];
		// Old images are released before the new set is allocated.
		if (this.frameImages != null)
		{
			for (tempCurve = 0; tempCurve < this.frameCount; ++tempCurve)
			{
				this.frameImages[tempCurve] = null;
			}
			this.frameImages = null;
		}
		this.frameCount = nFrames;
		this.frameImages = new Image[nFrames][];
		for (tempCurve = 0; tempCurve < nFrames; ++tempCurve)
		{
			sky.selectFrame(tempCurve);
			lineBuffer = new int[SpriteSheet.width * 2 * 2];
			this.frameImages[tempCurve] = new Image[96];
			this.currentImages = this.frameImages[tempCurve];
			// Only odd slots 96 - d - 1 for even d are built, so every even slot stays null;
			// projectSprites walks down past nulls.
			int[] palette = new int[sky.paletteFrames[0].length];
			// one scaled, colour-faded strip per distance step
			for (tempDistance = 0; tempDistance < 96; tempDistance += 2)
			{
				for (tempCurveNext = SpriteSheet.width * 2 - 1; tempCurveNext >= 0; --tempCurveNext)
				{
					lineBuffer[tempCurveNext] = 0;
				}
				// Up to d = 48 the palette fades from skyColor to the start palette, and slots
				// with d divisible by 4 are skipped; up to 76 it blends start to end; beyond that
				// end back to skyColor. Example: d = 26 gives 100*26/48 = 54 percent.
				if (tempDistance <= 48)
				{
					if ((tempDistance & 3) == 0)
					{
						currentImages[96 - tempDistance - 1] = null;
						continue;
					}
					int fs = 100 * tempDistance / 48;
					if (fs > 100)
					{
						fs = 100;
					}
					for (tempCurveNext = 0; tempCurveNext < palette.length; ++tempCurveNext)
					{
						palette[tempCurveNext] = ResourceLoader.blendColor(skyColor, paletteStart[tempCurveNext], fs);
					}
				} else if (tempDistance <= 76) {
					int fs = 100 * (tempDistance - 48) / 28;
					if (fs > 100)
					{
						fs = 100;
					}
					for (tempCurveNext = 0; tempCurveNext < palette.length; ++tempCurveNext)
					{
						palette[tempCurveNext] = ResourceLoader.blendColor(paletteStart[tempCurveNext], paletteEnd[tempCurveNext], fs);
					}
				} else {
					int fs = 100 * (tempDistance - 76) / 19;
					if (fs > 100)
					{
						fs = 100;
					}
					for (tempCurveNext = 0; tempCurveNext < palette.length; ++tempCurveNext)
					{
						palette[tempCurveNext] = ResourceLoader.blendColor(paletteEnd[tempCurveNext], skyColor, fs);
					}
				}
				sky.setPalette(palette, null);
				sky.decodeRow(tempCurve, SpriteSheet.width * SpriteSheet.height);
				// Source step in 8-bit fixed point: the width shrinks linearly from the full width
				// at d = 0 toward 1. Example: width 64, d = 48 gives (3072+48)/96 = 32, so the
				// step is 16384/32 = 512, two source pixels per output pixel.
				tempCurveNext = (SpriteSheet.width << 8) / ((SpriteSheet.width * (96 - tempDistance) + 1 * tempDistance) / 96);
				int offset = 0;
				int source = SpriteSheet.width - 1 << 8;
				// Centre of the output row; with the example above it is 16384/512 - 1 = 31.
				int loopAux = (SpriteSheet.width << 8) / tempCurveNext - 1;
				// Samples the source from its right edge leftward and writes each pixel on both
				// sides of the centre, so the row is mirrored. In the example, pixels 63, 61, …, 1
				// fill indices 0 through 62.
				while (source >= 0)
				{
					lineBuffer[loopAux - offset] = SpriteSheet.pixelBuffer[source >> 8];
					lineBuffer[loopAux + offset] = SpriteSheet.pixelBuffer[source >> 8];
					source -= tempCurveNext;
					++offset;
				}
				// Copies the first row into the second, giving an image loopAux*2 wide and 2 rows
				// tall.
				System.arraycopy(lineBuffer, 0, lineBuffer, loopAux << 1, loopAux << 1);
				currentImages[96 - tempDistance - 1] = Image.createRGBImage(lineBuffer, loopAux * 2, 2, false);
			}
		}
		this.frontImages = this.frameImages[0];
		this.backImages = this.frameImages[1];
	}

	/**
	 * Repeats the static initializer, restoring the constants that staticSuperCleaningRoutine sets
	 * to zero.
	 */
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("ci");
		segmentLength     = 800;
		projectionScale   = 264;
		cameraHeight      = 110;
		paletteSeeds      = new byte[5];
		tuningValues      = new int[7];
	}
	/**
	 * Resets every static field to zero or null, including segmentLength, projectionScale,
	 * cameraHeight, paletteSeeds and tuningValues; instance fields keep their values.
	 */
	public static void staticSuperCleaningRoutine()
	{
		tempCurve			= 0;
		tempDistance		= 0;
		tempCurveNext		= 0;
		tempDistanceNext	= 0;
		objectIndex			= 0;
		buffer				= null;
		sineTable			= null;
		lineBuffer			= null;
		stageIndex			= 0;
		spriteImage			= null;
		spriteX				= null;
		spriteY				= null;
		laneOffset			= 0;
		cameraPosition		= 0;
		horizonOffset		= 0;
		curveHeights		= null;
		segmentDistances	= null;
		segmentIndex		= 0;
		visibleCount		= 0;
		slopeValues			= null;
		slopeDistances		= null;
		slopeIndex			= 0;
		spriteData			= null;
		frameCounter		= 0;
		objectParams		= null;
		objectScales		= null;
		objectActive		= null;
		skyline				= null;
		spawnCounter		= 0;
		cameraY				= 0;
		baseY				= 0;
		scrollX				= 0;
		scrollOffset		= 0;
		timeLimit			= 0;
		segmentLength		= 0;
		projectionScale		= 0;
		cameraHeight		= 0;
		hitX				= 0;
		hitY				= 0;
		paletteCount		= 0;
		paletteData			= null;
		tileMap				= null;
		defOffsets			= null;
		defIndices			= null;
		loadedFlag			= 0;
		markerPositions		= null;
		markerTypes			= null;
		markerIndex			= 0;
		tileFrame			= null;
		tileColorA			= null;
		tileColorB			= null;
		tileOffsets			= null;
		tileType			= null;
		skylineIndex		= 0;
		sunX				= 0;
		skyColor			= 0;
		sunY				= 0;
		startSkyIndex		= 0;
		stageCount			= 0;
		tileDefs			= null;
		tileShades			= null;
		paletteSeeds		= null;
		tuningValues		= null;
		wallColor			= 0;
		colorA				= 0;
		colorB				= 0;
		objectCursor		= 0;
		needsRedraw			= false;
		objectData			= null;
	}
}
