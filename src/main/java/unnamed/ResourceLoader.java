package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * The cMIDlet game's canvas and loop, which RoadRenderer calls Game. It loads the road-surface
 * sheets, lets the player choose the difficulty, then races the stages of STAGE.pak one after
 * another: a stage ends when its time limit runs out or its end is reached. The right soft key
 * ends the game through cMIDlet; after the MIDlet's pause, any key resumes.
 * A pak is a u16 entry count, one u32 size per entry, then the entries, all little endian.
 */
public class ResourceLoader extends com.hellomoto.fullscreen.e implements Runnable, PublicKeys
{
	/** Milliseconds a frame. */
	public static final int FRAME = 50;
	public static short[][] sineTables;
	public static InputStream stream;
	public static int difficulty;
	public static int lastTurn;
	public static Car player;
	public static Random random;
	public static SpriteSheet[] skylineSprites;
	public static int stages;
	public static int stage;
	/** Time left in the stage, in hundredths of a second, as RoadRenderer.timeLimit counts it. */
	public static int timeLeft;
	/** 0 choosing the difficulty, 1 racing, 2 the stage is over (for endFrames frames). */
	public static int state;
	public static int endFrames;
	public static RoadRenderer road;
	public static Car[] opponents;
	public static Car[] cars;
	public static int carCount;
	public boolean running;
	public boolean paused;
	public boolean exit;
	/** Game-action bits of the keys held, and of those pressed since the last frame. */
	public int keys;
	public int pressed;

	static
	{
		CalraRel.classLoaded("ch");
		lastTurn = -1;
	}

	public ResourceLoader()
	{
		setFullScreenMode(true);
		this.running = true;
	}

	/** Colour a at percent 0 to colour b at 100, channel by channel. */
	public static int blendColor(int a, int b, int percent)
	{
		int color = 0;
		for (int shift = 0; shift < 32; shift += 8)
		{
			int ca = a >>> shift & 255;
			color |= (ca + ((b >>> shift & 255) - ca) * percent / 100) << shift;
		}
		return color;
	}

	/** Integer square root; 0 for a negative number. */
	public static int sqrt(int n)
	{
		int root = 0;
		for (int bit = 1 << 30; bit != 0; bit >>= 2)
		{
			if (n >= root + bit)
			{
				n -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
		}
		return root;
	}

	/** Leaves stream on entry index of the pak, read whole, and returns the pak's entry count. */
	public static int loadPak(String path, int index) throws IOException
	{
		DataInputStream in = new DataInputStream(CalraRel.getResourceAsStream(ResourceLoader.class, path, "ch"));
		int count = in.readUnsignedByte() | in.readUnsignedByte() << 8;
		int skip = 0;
		int size = 0;
		for (int i = 0; i < count; i++)
		{
			int entry = in.readUnsignedByte() | in.readUnsignedByte() << 8 | in.readUnsignedByte() << 16 | in.readUnsignedByte() << 24;
			if (i < index)
			{
				skip += entry;
			} else if (i == index) {
				size = entry;
			}
		}
		byte[] data = new byte[skip + size];
		in.readFully(data);
		in.close();
		stream = new ByteArrayInputStream(data, skip, size);
		return count;
	}

	public void run()
	{
		try
		{
			// RoadRenderer reads table 2: the cosine, 1024 steps to the turn.
			sineTables = new short[3][];
			sineTables[2] = new short[1024];
			for (int i = 0; i < 1024; i++)
			{
				sineTables[2][i] = (short) Math.floor(Short.MAX_VALUE * Math.cos(i * Math.PI / 512) + 0.5);
			}
			random = new Random();
			skylineSprites = new SpriteSheet[loadPak("/SKYLINE.pak", 0)];
			for (int i = 0; i < skylineSprites.length; i++)
			{
				loadPak("/SKYLINE.pak", i);
				skylineSprites[i] = new SpriteSheet();
				skylineSprites[i].load(stream);
			}
			stages = loadPak("/STAGE.pak", 0);
			stream = null;
		}
		catch (Exception e)
		{
			this.exit = true;
		}
		while (this.running)
		{
			long start = System.currentTimeMillis();
			if (!this.paused)
			{
				this.tick();
			}
			repaint();
			serviceRepaints();
			if (this.exit)
			{
				cMIDlet.instance.destroyApp(true);
				return;
			}
			long wait = FRAME - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(wait > 0 ? wait : 1);
			}
			catch (InterruptedException e)
			{	}
		}
	}

	/** One frame: the difficulty choice, the race, or the pause between stages. */
	public synchronized void tick()
	{
		int hit = this.pressed;
		this.pressed = 0;
		if (state == 0)
		{
			if ((hit & (1 << LEFT | 1 << RIGHT)) != 0)
			{
				difficulty ^= 1;
			}
			if ((hit & 1 << FIRE) != 0)
			{
				stage = 0;
				this.startStage();
			}
		} else if (state == 1) {
			player.drive((this.keys & (1 << UP | 1 << FIRE)) != 0 ? 1 : ((this.keys & 1 << DOWN) != 0 ? -1 : 0),
					((this.keys & 1 << RIGHT) != 0 ? 1 : 0) - ((this.keys & 1 << LEFT) != 0 ? 1 : 0));
			player.move();
			// Opponents ahead within the renderer's look-ahead, sorted by distance.
			carCount = 0;
			for (int i = 0; i < opponents.length; i++)
			{
				Car car = opponents[i];
				car.move();
				int ahead = (car.distance - player.distance) >> 8;
				if (ahead > 0 && ahead < RoadRenderer.segmentLength << 3)
				{
					int j = carCount++;
					for (; j > 0 && cars[j - 1].distance > car.distance; --j)
					{
						cars[j] = cars[j - 1];
					}
					cars[j] = car;
				}
			}
			RoadRenderer.cameraPosition = player.distance;
			RoadRenderer.laneOffset = player.x;
			road.updateCamera(player);
			timeLeft = Math.max(0, timeLeft - FRAME / 10);
			if (timeLeft == 0 || player.distance >> 8 >= RoadRenderer.segmentDistances[RoadRenderer.segmentDistances.length - 1])
			{
				state = 2;
				endFrames = 40;
			}
		} else if (--endFrames == 0) {
			road.releaseResources();
			road = null;
			state = 0;
			if (++stage < stages)
			{
				this.startStage();
			}
		}
	}

	public void startStage()
	{
		road = new RoadRenderer(stage);
		timeLeft = RoadRenderer.timeLimit;
		player = new Car(0, 0, 0, 0xE02020);
		opponents = new Car[4];
		cars = new Car[4];
		carCount = 0;
		for (int i = 0; i < 4; i++)
		{
			opponents[i] = new Car((1 + i) * RoadRenderer.tuningValues[4] << 8, (i & 1) == 0 ? -RoadRenderer.tuningValues[6] : RoadRenderer.tuningValues[6], (RoadRenderer.tuningValues[5] + 2 * i) << 8, 0x2040E0 + 0x404000 * i);
		}
		// The camera must stand behind the player before the first frame is drawn.
		road.updateCamera(player);
		state = 1;
	}

	protected synchronized void paint(Graphics g)
	{
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		if (road == null)
		{
			g.setColor(0xFFFFFF);
			g.drawString("DIFFICULTY < " + (difficulty + 1) + " >", 88, 80, Graphics.TOP | Graphics.HCENTER);
			g.drawString("5: START", 88, 104, Graphics.TOP | Graphics.HCENTER);
		} else {
			// The renderer leaves the sky above the skyline unpainted, and the rows of the HUD.
			SpriteSheet.setGraphics(g);
			g.setColor(RoadRenderer.skyColor);
			g.fillRect(0, 29, 176, 156);
			road.render(g, cars, carCount);
			player.update(player);
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0xFFFFFF);
			g.drawString("STAGE " + (stage + 1), 2, 8, Graphics.TOP | Graphics.LEFT);
			g.drawString("TIME " + timeLeft / 100 + (timeLeft % 100 < 10 ? ".0" : ".") + timeLeft % 100, 174, 8, Graphics.TOP | Graphics.RIGHT);
			g.drawString("SPEED " + (player.throttle >> 8) * 6, 2, 188, Graphics.TOP | Graphics.LEFT);
			if (state == 2)
			{
				g.drawString(timeLeft == 0 ? "TIME UP" : "STAGE CLEAR", 88, 80, Graphics.TOP | Graphics.HCENTER);
			}
		}
		g.setColor(0xFFFFFF);
		g.drawString("EXIT", 174, 188, Graphics.TOP | Graphics.RIGHT);
		if (this.paused)
		{
			g.drawString("PAUSED", 88, 60, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** Any key ends the pause; the right soft key ends the game. */
	protected synchronized void KEYPRESSED(int keyCode)
	{
		if (this.paused)
		{
			this.paused = false;
		} else if (keyCode == -7) {
			this.exit = true;
		} else {
			this.keys |= this.action(keyCode);
			this.pressed |= this.action(keyCode);
		}
	}

	protected synchronized void KEYRELEASED(int keyCode)
	{
		this.keys &= ~this.action(keyCode);
	}

	/** The digits 2, 4, 5, 6 and 8 stand for the arrows and fire. */
	public int action(int keyCode)
	{
		switch (keyCode)
		{
			case KEY_NUM2:
				return 1 << UP;
			case KEY_NUM4:
				return 1 << LEFT;
			case KEY_NUM5:
				return 1 << FIRE;
			case KEY_NUM6:
				return 1 << RIGHT;
			case KEY_NUM8:
				return 1 << DOWN;
		}
		try
		{
			return 1 << getGameAction(keyCode);
		}
		catch (IllegalArgumentException e)
		{
			return 0;
		}
	}

	public void pause()
	{
		this.paused = true;
	}

	public void shutdown()
	{
		this.running = false;
	}

	public void keyPressed(int keyCode)
	{
		CalraRel.globalKeyPressed(this, keyCode);
	}

	public void __keyPressed(int keyCode)
	{
		super.__keyPressed(keyCode);
	}

	public void keyRepeated(int keyCode)
	{
		CalraRel.globalKeyRepeated(this, keyCode);
	}

	public void __keyRepeated(int keyCode)
	{
		super.__keyRepeated(keyCode);
	}

	public void keyReleased(int keyCode)
	{
		CalraRel.globalKeyReleased(this, keyCode);
	}

	public void __keyReleased(int keyCode)
	{
		super.__keyReleased(keyCode);
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("ch");
		lastTurn = -1;
	}

	public static void staticSuperCleaningRoutine()
	{
		sineTables = null;
		stream = null;
		difficulty = 0;
		lastTurn = 0;
		player = null;
		random = null;
		skylineSprites = null;
		stages = 0;
		stage = 0;
		timeLeft = 0;
		state = 0;
		endFrames = 0;
		road = null;
		opponents = null;
		cars = null;
		carCount = 0;
	}
}
