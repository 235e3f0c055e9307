package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * A car on the road, the player's or an opponent's. Distances and heights are 8.8 fixed point in
 * the road's units; x grows to the left, as RoadRenderer places cars. RoadRenderer.updateCamera
 * moves the player up and down (jumps and landing); this class moves cars along the road and
 * draws them.
 */
public final class Car
{
	/** Half the road's width in x: the width of the road-surface sheet's rows. */
	public static final int ROAD = 64;
	public static int worldY;
	public static int speed;
	public static int tiltInput;
	public int distance;
	public int flags;
	public int slopeSpeed;
	public int throttle;
	public int roadPos;
	public int lateralOffset;
	public int lane;
	public int x;
	public int screenX;
	public int state;
	public int[] effects;
	public int color;

	static
	{
		CalraRel.classLoaded("cj");
		speed = 100;
	}

	public Car(int distance, int x, int throttle, int color)
	{
		this.distance = distance;
		this.x = x;
		this.throttle = throttle;
		this.color = color;
		this.lane = 40;
		this.effects = new int[3];
	}

	/**
	 * The player's controls: accel 1 speeds up, -1 brakes, 0 coasts; turn 1 steers right, -1
	 * left. Off the road the car slows down, and a curve pushes it to its outside.
	 */
	public void drive(int accel, int turn)
	{
		this.throttle += accel > 0 ? RoadRenderer.tuningValues[1] : (accel < 0 ? -RoadRenderer.tuningValues[2] : -RoadRenderer.tuningValues[3]);
		if (this.x > ROAD || this.x < -ROAD)
		{
			this.throttle -= this.throttle >> 4;
		}
		this.throttle = Math.max(0, Math.min(RoadRenderer.tuningValues[0] << 8, this.throttle));
		tiltInput += turn != 0 ? turn * 60 : (tiltInput > 0 ? -60 : (tiltInput < 0 ? 60 : 0));
		tiltInput = Math.max(-240, Math.min(240, tiltInput));
		if (this.throttle > 0)
		{
			this.x -= tiltInput / 80;
		}
		this.x += RoadRenderer.slopeValues[RoadRenderer.slopeIndex] * (this.throttle >> 8) >> 10;
		this.x = Math.max(-2 * ROAD, Math.min(2 * ROAD, this.x));
	}

	/**
	 * Moves the car along the road. A landing (flag 16384, set by RoadRenderer.updateCamera) shakes
	 * the view for a few frames through effects[2] and flag 256.
	 */
	public void move()
	{
		this.distance += this.throttle;
		if ((this.flags & 16384) != 0)
		{
			this.flags = (this.flags & -16385) | 256;
			this.effects[2] = 8;
		}
		if (this.effects[2] > 0 && --this.effects[2] == 0)
		{
			this.flags &= -257;
		}
	}

	/**
	 * Draws the car. An opponent stands on the strip that RoadRenderer.render is drawing, scaled by
	 * its depth from the camera; the player is drawn at the foot of the view, raised by a quarter
	 * of its height above the camera's road.
	 */
	public void update(Car player)
	{
		Graphics g = SpriteSheet.graphics;
		g.setColor(this.color);
		if (this == player)
		{
			g.fillRect(72, 168 - ((this.roadPos - RoadRenderer.cameraY >> 8) + RoadRenderer.cameraHeight >> 2), 32, 12);
			return;
		}
		int depth = (this.distance >> 8) - RoadRenderer.baseY;
		if (depth <= 0)
		{
			return;
		}
		int w = 12 * RoadRenderer.projectionScale / depth;
		int y = 204 - RoadRenderer.tempCurve - 1 + RoadRenderer.tempDistanceNext - 19;
		g.fillRect(88 + this.screenX + RoadRenderer.tempCurveNext - w, y - w, w << 1, w);
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("cj");
		speed = 100;
	}

	public static void staticSuperCleaningRoutine()
	{
		worldY = 0;
		speed = 0;
		tiltInput = 0;
	}
}
