/*
 * Runs one full-screen UI screen whose behaviour is picked by mode: a scrolling menu, a text
 * viewer, a character-picker input screen, a slideshow, a progress screen, or a background task
 * that reports through a Gauge. Each screen reads the untyped dat array, whose slots hold images,
 * strings, index arrays and scroller records that paint and run both use. showNotify starts run on
 * a thread; run animates or works and repaints, and paint draws the current mode's state. The
 * repaint flag and repaintAndWait let run wait for each frame, and key presses change dat indices
 * while pause holds.
 */
package com.jalderia.bsmenu2.sony;

import com.hellomoto.fullscreen.FullCn;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * Runnable supplies the per-screen worker thread started from showNotify, and PlayerListener lets
 * playSound learn when a sound stops so another can start.
 */
public class MenuCanvas extends FullCn implements Runnable, PlayerListener, PublicKeys
{
	/* MIDP */
	public Command com_1 = new Command("",Command.SCREEN,0);
	public Command com_2 = new Command("",Command.SCREEN,0);
	
	/* MenuCanvas */
	public int mode = 2;
	/**
	 * Shared by every instance, so all canvases read and write the same menu state, colours, fonts
	 * and images.
	 */
	public static MenuManager mm;
	/**
	 * Holds the Graphics most recently passed to paint; it is overwritten on each paint call.
	 */
	public static Graphics g;
	/**
	 * Layout depends on mode. For mode 9, slot 1 is the entry strings, slot 2[0] the selected
	 * index, slot 3 the scroller records and slot 4 one int[] per entry holding scroll offset,
	 * width, base x and step.
	 */
	public Object dat;
	public Thread less;
	public Random rnd = new Random(new Date().getTime());
	public CommandListener listener;
	/**
	 * Counts running run calls on this canvas; showNotify starts a new thread only while it is
	 * zero, so showing the screen again does not start a second loop.
	 */
	public int lessCount;
	public boolean hiding;
	/**
	 * Set by showNotify before the thread starts. The run loops of modes 9, 10, 11, 3 and 12
	 * continue while it is true, and KEYPRESSED ignores keys once it is false.
	 */
	public boolean pause;
	/**
	 * Added to every x that paint draws, so changing it slides the whole screen sideways;
	 * yHideOffset does the same vertically.
	 */
	public int xHideOffset;
	public int yHideOffset;
	/**
	 * Set by repaintAndWait and cleared at the end of paint; this handshake tells the worker
	 * thread that a frame has been drawn.
	 */
	public boolean repaint;
	public int com_3 = -6;
	/**
	 * playSound does nothing unless this is true.
	 */
	public boolean mediaSecurity;
	/**
	 * Set true when playback starts; playSound refuses to start another sound until playerUpdate
	 * or a failed start clears it.
	 */
	public boolean playerStarted;
	/**
	 * True when playSound built the Player itself from a resource, so playerUpdate closes it on
	 * stop; caller-supplied players are left open.
	 */
	public boolean resMedia;
	/**
	 * Key-sequence matching in matchKeyCode runs only while this is set.
	 */
	public boolean code;
	/**
	 * One key-code array per registered sequence, in the order they were added.
	 */
	public int[][] codeCom;
	/**
	 * Sliding window of the most recent keys, as long as the longest sequence.
	 */
	public int[] codeInput;
	public int codeInputPos;
	public int latchCom;
	public String[] texts;
	
	/**
	 * Lazily built CRC-32 lookup table shared by all PNG builds; cleared by
	 * staticSuperCleaningRoutine and rebuilt on the next crc32 call.
	 */
	private static long[] crcTable;
	
	public MenuCanvas()
	{
	}
	
	/**
	 * The mode and dat given here decide what paint draws and which branch run executes.
	 */
	public MenuCanvas(int i,Object dat)
	{
		this.mode = i;
		this.dat = dat;
	}
	
	/* MIDP */
	public void showNotify()
	{
		// Starts the worker only for screens with a mode other than 2 and only when no run call is
		// active; pause is set before start so the loops in run see it on entry.
		if (mode != 2 && lessCount == 0)
		{
			less = new Thread(this);
			pause = true;
			less.start();
		}
	}
	
	public void hideNotify()
	{
	}
	
	/* MenuCanvas */
	public void updateGauge(Gauge gauge)
	{
	}
	
	public void drawOverlay(Graphics g)
	{
	}
	
	public void paint(Graphics _g)
	{
		// Kept in the static field so other code can reach the current Graphics after paint.
		g = _g;
		if (mode == 9)
		{
			// Menu screen: fill with the background colour, centre the optional background image,
			// then draw the entries.
			g.setColor(mm.backgroundColor);
			g.fillRect(0,0,getWidth(),getHeight());
			
			if (((Object[])dat)[0] != null)
			{
				g.drawImage(((Image)(((Object[])dat)[0])),getWidth() / 2,getHeight() / 2,Graphics.VCENTER | Graphics.HCENTER);
			}
			if (mm.menuOrientation == 1)
			{
				// With orientation 1 one entry is shown, clipped between the two arrow images so a
				// scrolled label cannot overdraw them.
				g.setClip
				(xHideOffset + mm.arrowImages[0].getWidth(),
				yHideOffset + mm.menuTop,
				getWidth() - (mm.arrowImages[0].getWidth() * 2),
				mm.lineHeight);
				
				// x is the entry's base x plus its current scroll offset, both taken from its
				// int[] in slot 4.
				drawText(g,((String[])(((Object[])dat)[1]))[((int[])(((Object[])dat)[2]))[0]],mm.fontImages,
				xHideOffset + (((((int[][])(((Object[])dat)[4]))[((int[])(((Object[])dat)[2]))[0]])[2]) + (((((int[][])(((Object[])dat)[4]))[((int[])(((Object[])dat)[2]))[0]])[0]))),yHideOffset + mm.menuTop,Graphics.LEFT | Graphics.TOP);
				g.setClip(0,0,getWidth(),getHeight());
				
				// Left arrow only when an earlier entry exists; the right arrow below needs a
				// later one.
				if (((int[])(((Object[])dat)[2]))[0] > 0)
				{
					g.drawImage(mm.arrowImages[2],xHideOffset,yHideOffset + mm.menuTop,Graphics.LEFT | Graphics.TOP);
				}
				
				if (((int[])(((Object[])dat)[2]))[0] < ((String[])(((Object[])dat)[1])).length - 1)
				{
					g.drawImage(mm.arrowImages[3],xHideOffset + getWidth(),yHideOffset + mm.menuTop,Graphics.RIGHT | Graphics.TOP);
				}
			}
			// With orientation 2, three rows are drawn: previous entry, selected entry, next
			// entry.
			if (mm.menuOrientation == 2)
			{
				if (((int[])(((Object[])dat)[2]))[0] > 0)
				{
					// textColor is swapped for inactiveColor and restored afterwards, because the
					// system-font path of drawText reads mm.textColor.
					int j = mm.textColor;
					mm.textColor = mm.inactiveColor;
					
					drawText(g,((String[])(((Object[])dat)[1]))[((int[])(((Object[])dat)[2]))[0] - 1],mm.inactiveFont,xHideOffset + ((((int[][])(((Object[])dat)[4]))[((int[])(((Object[])dat)[2]))[0] - 1])[2]) + ((((int[][])(((Object[])dat)[4]))[((int[])(((Object[])dat)[2]))[0] - 1])[0]),
					yHideOffset + mm.menuTop,Graphics.LEFT | Graphics.TOP);
					mm.textColor = j;
				}
				
				// The selected entry sits on the middle row, one line height plus spacing below
				// menuTop.
				drawText(g,((String[])(((Object[])dat)[1]))[((int[])(((Object[])dat)[2]))[0]],mm.fontImages,xHideOffset + ((((int[][])(((Object[])dat)[4]))[((int[])(((Object[])dat)[2]))[0]])[2]) + ((((int[][])(((Object[])dat)[4]))[((int[])(((Object[])dat)[2]))[0]])[0]),yHideOffset + mm.menuTop + mm.lineHeight + mm.lineSpacing,Graphics.LEFT | Graphics.TOP);
				
				if (((int[])(((Object[])dat)[2]))[0] < ((String[])(((Object[])dat)[1])).length - 1)
				{
					int i = mm.textColor;
					mm.textColor = mm.inactiveColor;
					
					drawText(g,((String[])(((Object[])dat)[1]))[((int[])(((Object[])dat)[2]))[0] + 1],mm.inactiveFont,xHideOffset + ((((int[][])(((Object[])dat)[4]))[((int[])(((Object[])dat)[2]))[0] + 1])[2]) + ((((int[][])(((Object[])dat)[4]))[((int[])(((Object[])dat)[2]))[0] + 1])[0]),
					yHideOffset + mm.menuTop + (mm.lineHeight * 2) + (mm.lineSpacing * 2),Graphics.LEFT | Graphics.TOP);
					mm.textColor = i;
				}
				
				if (((int[])(((Object[])dat)[2]))[0] > 0)
				{
					// Arrows sit above the first row and below the third; each shows only when
					// there is an entry in that direction.
					g.drawImage(mm.arrowImages[0],xHideOffset + (getWidth() / 2),yHideOffset + mm.menuTop - mm.arrowImages[0].getHeight(),Graphics.HCENTER | Graphics.TOP);
				}
				
				if (((int[])(((Object[])dat)[2]))[0] < ((String[])(((Object[])dat)[1])).length - 1)
				{
					g.drawImage(mm.arrowImages[1],xHideOffset + (getWidth() / 2),yHideOffset + mm.menuTop + (mm.lineHeight * 3) + (mm.lineSpacing * 2),Graphics.HCENTER | Graphics.TOP);
				}
			}
			
			drawScrollers(g);
		}
		if (mode == 3)
		{
			// Mode 3 leaves all drawing to MenuManager.paintScreen and adds only the scroller
			// labels.
			mm.paintScreen(g);
			drawScrollers(g);
		}
		if (mode == 10)
		{
			g.setColor(mm.backgroundColor);
			g.fillRect(0,0,getWidth(),getHeight());
			if (((Object[])dat)[0] != null)
			{
				g.drawImage(((Image)(((Object[])dat)[0])),getWidth() / 2,getHeight() / 2,Graphics.VCENTER | Graphics.HCENTER);
			}
			
			// Text-viewer screen: slot 1 is the title, drawn at its base x in slot 4[4] plus its
			// scroll offset in slot 4[2].
			drawText(g,(String)(((Object[])dat)[1]),mm.fontImages,xHideOffset + ((int[])(((Object[])dat)[4]))[4] + ((int[])(((Object[])dat)[4]))[2],yHideOffset,Graphics.LEFT | Graphics.TOP);
			
			// Slot 4[0] is the body's vertical offset, zero or negative; below zero means text is
			// hidden above, so the up arrow shows.
			if ((((int[])(((Object[])dat)[4]))[0]) < 0)
			{
				g.drawImage(mm.arrowImages[0],xHideOffset + (getWidth() / 2),yHideOffset + mm.lineHeight,Graphics.HCENTER | Graphics.TOP);
			}
			
			// Slot 4[1] is the body height. The down arrow shows while the hidden part above is
			// smaller than body height minus the viewport height, that is while text remains
			// below.
			if ((-((int[])(((Object[])dat)[4]))[0]) < ((int[])(((Object[])dat)[4]))[1] - (getHeight() - (mm.lineHeight * 2) - mm.lineSpacing - (mm.arrowImages[0].getHeight() * 2)))
			{
				g.drawImage(mm.arrowImages[1],xHideOffset + (getWidth() / 2),yHideOffset + getHeight() - mm.lineHeight - mm.lineSpacing - mm.arrowImages[1].getHeight(),Graphics.HCENTER | Graphics.TOP);
			}
			
			// The viewport lies between the title line plus one arrow height and the bottom label
			// line plus one arrow height.
			g.setClip
			(xHideOffset,
			yHideOffset + mm.lineHeight + mm.arrowImages[0].getHeight(),
			getWidth(),
			getHeight() - (mm.lineHeight * 2) - mm.lineSpacing - (mm.arrowImages[0].getHeight() * 2));
			// Adding the negative offset moves the body up; the clip set above hides lines outside
			// the viewport.
			drawText(g,(String)(((Object[])dat)[2]),mm.fontImages,xHideOffset + (getWidth() / 2),yHideOffset + mm.lineHeight + mm.arrowImages[0].getHeight() + ((int[])(((Object[])dat)[4]))[0],Graphics.HCENTER | Graphics.TOP);
			
			drawScrollers(g);
		}
		if (mode == 11)
		{
			g.setColor(mm.backgroundColor);
			g.fillRect(0,0,getWidth(),getHeight());
			if (((Object[])dat)[0] != null)
			{
				g.drawImage((Image)(((Object[])dat)[0]),getWidth() / 2,getHeight() / 2,Graphics.VCENTER | Graphics.HCENTER);
			}
			
			// Input screen: title at base x slot 4[2] plus scroll offset slot 4[0].
			drawText(g,(String)(((Object[])dat)[1]),mm.fontImages,xHideOffset + ((int[])(((Object[])dat)[4]))[2] + ((int[])(((Object[])dat)[4]))[0],yHideOffset,Graphics.LEFT | Graphics.TOP);
			
			// perRow is glyphs per grid row and rows the grid's rows, rounded up. For 26 glyphs and 8
			// per row, rows = 4.
			int perRow = getWidth() / mm.cellWidth;
			int rows;
			if (!(mm.useSystemFont))
			{
				if (((mm.fontImages.length / perRow) * perRow) == mm.fontImages.length)
				{
					rows = mm.fontImages.length / perRow;
				}
				else
				{
					rows = (mm.fontImages.length / perRow) + 1;
				}
			}
			else
			{
				rows = mm.characters.length / perRow;
				if (((mm.characters.length / perRow) * perRow) != mm.characters.length)
				{
					rows++;
				}
			}
			
			// Centres the grid horizontally; e.g. width 176 and cellWidth 20 give 8 per row and
			// offX (176 - 160) / 2 = 8.
			int offX = (getWidth() - (perRow * mm.cellWidth)) / 2;
			// Centres the rows in the space left after the title line, the bottom text lines and
			// their spacing.
			int offY = mm.lineHeight + mm.lineSpacing +
			((getHeight() - (mm.lineHeight * 3) - (mm.lineSpacing * 3) - (rows * mm.lineHeight)) / 2);
			int cursorRow = mm.selectedChar / perRow;
			int cursorColumn = mm.selectedChar - (perRow * cursorRow);
			
			// When the grid is taller than that space, it starts just below the title instead,
			// shifted down by half of the cursor's extra height.
			if (offY < mm.lineHeight + mm.lineSpacing)
			{
				offY = mm.lineHeight + mm.lineSpacing +
				((mm.cursorImage.getHeight() - mm.lineHeight) / 2);
			}
			
			// When the cursor row would fall below the visible area, the grid is pulled up so that
			// row's centre plus half the cursor height ends at the area's bottom edge.
			if (offY + (cursorRow * mm.lineHeight) + (mm.lineHeight / 2) + (mm.cursorImage.getHeight() / 2) > getHeight() - (mm.lineHeight * 2) - (mm.lineSpacing * 2))
			{
				offY = getHeight() - (mm.lineHeight * 2) - (mm.lineSpacing * 2) - ((cursorRow * mm.lineHeight) + (mm.lineHeight / 2) + (mm.cursorImage.getHeight() / 2));
			}
			
			// Clip to the grid area so rows pushed outside it are not drawn over the title or the
			// bottom lines.
			g.setClip(xHideOffset,yHideOffset + mm.lineHeight + mm.lineSpacing,getWidth(),getHeight() -
			(mm.lineHeight * 3) - (mm.lineSpacing * 3));
			int n = 0;
			
			// n walks glyphs row by row, so cell (row, column) shows glyph row * perRow + column,
			// the same index scheme selectedChar uses.
			for (int row = 0;row < rows;row++)
			{
				for (int column = 0;column < perRow;column++)
				{
					if ((!(mm.useSystemFont)) && n < mm.fontImages.length)
					{
						g.drawImage(mm.fontImages[n],xHideOffset + offX + (column * mm.cellWidth) + (mm.cellWidth / 2),yHideOffset + offY + (row * mm.lineHeight),Graphics.HCENTER | Graphics.TOP);
					}
					else if (mm.useSystemFont && n < mm.characters.length)
					{
						g.drawChar(mm.characters[n],xHideOffset + offX + (column * mm.cellWidth) + (mm.cellWidth / 2),yHideOffset + offY + (row * mm.lineHeight),Graphics.HCENTER | Graphics.TOP);
					}
					n++;
				}
			}
			
			if (!(mm.useSystemFont))
			{
				g.drawImage(mm.cursorImage,xHideOffset + offX + (cursorColumn * mm.cellWidth) + (mm.cellWidth / 2),yHideOffset + offY + (cursorRow * mm.lineHeight) + (mm.lineHeight / 2),Graphics.VCENTER | Graphics.HCENTER);
			}
			else
			{
				// With the system font the cursor is a rectangle one pixel larger than the cell on
				// each side.
				g.drawRect(xHideOffset + offX + (cursorColumn * mm.cellWidth) + (mm.cellWidth / 2) - (mm.cellWidth / 2) - 1,yHideOffset + offY + (cursorRow * mm.lineHeight) + (mm.lineHeight / 2) - (mm.lineHeight / 2) - 1,mm.cellWidth + 1,mm.lineHeight + 1);
			}
			
			drawScrollers(g);
			// Slot 2 is drawn centred above the bottom label line.
			drawText(g,(String)(((Object[])dat)[2]),mm.fontImages,xHideOffset + (getWidth() / 2),yHideOffset + getHeight() - (mm.lineHeight * 2) - mm.lineSpacing,Graphics.HCENTER | Graphics.TOP);
		}
		
		if (mode == 12)
		{
			// When mm.state is 9 the overridable drawOverlay paints instead of the progress bar;
			// the default draws nothing.
			if (mm.state == 9)
			{
				drawOverlay(g);
			}
			else
			{
				mm.drawProgress(g,((Gauge)(((Object[])dat)[0])).getValue());
			}
		}
		
		if (mode == 1)
		{
			// Slideshow: slot 1 holds one background colour per slide and slot 2 is {slide, hold
			// time, frame, skip flag}.
			g.setColor(((int[])(((Object[])dat)[1]))[((int[])(((Object[])dat)[2]))[0]]);
			g.fillRect(0,0,getWidth(),getHeight());
			
			if (((int[])(((Object[])dat)[2]))[0] > 0)
			{
				// The previous slide's last frame is the one still held.
				((Image[][])(((Object[])dat)[0]))[((int[])(((Object[])dat)[2]))[0] - 1][((Image[][])(((Object[])dat)[0]))[((int[])(((Object[])dat)[2]))[0] - 1].length - 1] = null;
			}
			// Loads the frame on demand if run has not loaded it; an IOException leaves it null.
			if (((Image[][])(((Object[])dat)[0]))[((int[])(((Object[])dat)[2]))[0]][((int[])(((Object[])dat)[2]))[2]] == null)
			{
				try
				{
					((Image[][])(((Object[])dat)[0]))[((int[])(((Object[])dat)[2]))[0]][((int[])(((Object[])dat)[2]))[2]] = CalraRel.createImage(mm.slideNames[((int[])(((Object[])dat)[2]))[0]] + ".png","com.jalderia.bsmenu2.sony.b");
				}
				catch (IOException e)
				{}
			}
			g.drawImage(((Image[][])(((Object[])dat)[0]))[((int[])(((Object[])dat)[2]))[0]][((int[])(((Object[])dat)[2]))[2]],xHideOffset + (getWidth() / 2),yHideOffset + (getHeight() / 2),Graphics.VCENTER | Graphics.HCENTER);
		}
		// Cleared last so repaintAndWait only returns after the whole frame, including any image
		// load above, is done.
		repaint = false;
	}
	
	/**
	 * Draws each record in slot 3 at the bottom line. Record [1] holds a key code, scroll offset,
	 * text width, base x and step; the clip is 3/7 of the screen width, e.g. 176 / 7 * 3 = 75.
	 */
	public final void drawScrollers(Graphics g)
	{
		for (int i = 0;i < ((Object[][])(((Object[])dat)[3])).length;i++)
		{
			g.setClip
			(xHideOffset + ((int[])((((Object[][])(((Object[])dat)[3])))[i][1]))[3],
			yHideOffset + getHeight() - mm.lineHeight,
			getWidth() / 7 * 3, mm.lineHeight);
			
			drawText(g,(String)(((Object[][])(((Object[])dat)[3])))[i][0],mm.fontImages,xHideOffset + ((int[])((((Object[][])(((Object[])dat)[3])))[i][1]))[3] + ((int[])((((Object[][])(((Object[])dat)[3])))[i][1]))[1],yHideOffset + getHeight() - mm.lineHeight,Graphics.LEFT | Graphics.TOP);
			g.setClip(0,0,getWidth(),getHeight());
		}
	}
	
	/**
	 * Moves each scroller three steps per tick and reverses its step when the offset reaches 0 or
	 * offset plus width equals the 3/7 clip width; a zero step never scrolls.
	 */
	public final void advanceScrollers()
	{
		for (int i = 0;i < ((Object[][])(((Object[])dat)[3])).length;i++)
		{
			for (int j = 0;j < 3;j++)
			{
				if ((((int[])(((Object[][])(((Object[])dat)[3])))[i][1])[4]) != 0)
				{
					((int[])(((Object[][])(((Object[])dat)[3])))[i][1])[1] += ((int[])(((Object[][])(((Object[])dat)[3])))[i][1])[4];
					// The tests use equality, so offsets must land exactly on a bound. E.g. a
					// 95-pixel label in a 75-pixel clip with step -1 runs its offset from 0 to -20
					// and back.
					if (((int[])(((Object[][])(((Object[])dat)[3])))[i][1])[1] == 0 ||
					((int[])(((Object[][])(((Object[])dat)[3])))[i][1])[1] +
					((int[])(((Object[][])(((Object[])dat)[3])))[i][1])[2] == getWidth() / 7 * 3)
					{
						((int[])(((Object[][])(((Object[])dat)[3])))[i][1])[4] =
						-((int[])(((Object[][])(((Object[])dat)[3])))[i][1])[4];
					}
				}
			}
		}
	}
	
	/**
	 * duration runs in milliseconds from 1 to 999 and is advanced by step times the time each
	 * frame took, so one pass lasts about a second. The offset is screen height times (duration /
	 * 1000) squared, computed in 16.16 fixed point.
	 */
	public final void animateOffsetY(int duration,int step,int axis)
	{
		long start;
		while (duration > 0 && duration < 1000)
		{
			start = System.currentTimeMillis();
			// E.g. height 320, duration 500: v = 32768, squared 2^30, v >> 16 = 16384, and (320 *
			// 16384) >> 16 = 80 pixels, multiplied by axis and step.
			long v = (duration << 16) / 1000;
			v *= v;
			yHideOffset = axis * step * ((getHeight() * (int)(v >> 16)) >> 16);
			repaintAndWait();
			duration += step * ((int)(System.currentTimeMillis() - start));
		}
	}
	
	/**
	 * Same scheme as animateOffsetY, scaled by screen width and applied to xHideOffset.
	 */
	public final void animateOffsetX(int duration,int step,int axis)
	{
		long start;
		while (duration > 0 && duration < 1000)
		{
			start = System.currentTimeMillis();
			long v = (duration << 16) / 1000;
			v *= v;
			xHideOffset = axis * step * ((getWidth() * (int)(v >> 16)) >> 16);
			repaintAndWait();
			duration += step * ((int)(System.currentTimeMillis() - start));
		}
	}
	
	/**
	 * Starts near a full screen away and counts duration down towards 0, so the screen eases in
	 * from one of four random sides; offsets are reset once it ends.
	 */
	public final void randomSlideIn()
	{
		xHideOffset = 0;
		yHideOffset = 0;
		
		switch (randomInt(4))
		{
			case 0:
			animateOffsetY(999,-1,-1);
			break;
			case 1:
			animateOffsetY(999,-1,+1);
			break;
			case 2:
			animateOffsetX(999,-1,-1);
			break;
			case 3:
			animateOffsetX(999,-1,+1);
			break;
		}
		
		xHideOffset = 0;
		yHideOffset = 0;
	}
	
	/**
	 * Counts duration up from 1, easing the screen out to a random side. The offsets are not
	 * reset, so the screen stays moved until something sets them again.
	 */
	public final void randomSlideOut()
	{
		xHideOffset = 0;
		yHideOffset = 0;
		
		switch (randomInt(4))
		{
			case 0:
			animateOffsetY(1,+1,-1);
			break;
			case 1:
			animateOffsetY(1,+1,+1);
			break;
			case 2:
			animateOffsetX(1,+1,-1);
			break;
			case 3:
			animateOffsetX(1,+1,+1);
			break;
		}
	}
	
	/**
	 * Blocks the calling thread, polling every 10 ms, until paint clears the flag; an interrupt
	 * ends the wait early.
	 */
	public final void repaintAndWait()
	{
		repaint = true;
		repaint();
		
		try
		{
			// paint() clears the flag once the frame is drawn
			while (repaint)
			{
				Thread.sleep(10);
			}
		}
		catch (InterruptedException e)
		{}
	}
	
	public void run()
	{
		int z;
		// Paired with the decrement at the end; showNotify checks this count before starting
		// another thread.
		lessCount++;
		
		if (mode == 12)
		{
			// The worker canvas gets the mode from slot 1[0] and the Gauge in slot 0 as its dat,
			// so its run executes the matching gauge task while this thread repaints progress.
			new Thread(new MenuCanvas((((int[])(((Object[])dat)[1]))[0]),(((Object[])dat)[0]))).start();
			
			// Repaints every 200 ms until the Gauge reaches 100, then paints once more and hands
			// mm.state the value from slot 1[1].
			while (pause)
			{
				repaint();
				
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{}
				
				if (((Gauge)(((Object[])dat)[0])).getValue() == 100)
				{
					pause = false;
				}
			}
			
			repaint();
			
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{}
			
			mm.state = ((int[])(((Object[])dat)[1]))[1];
		}
		
		// Plays each slide in order, resetting frame index and skip flag before showing its first
		// frame.
		if (mode == 1)
		{
			for (int i = 0;i < ((Image[][])(((Object[])dat)[0])).length;i++)
			{
				((int[])(((Object[])dat)[2]))[0] = i;
				((int[])(((Object[])dat)[2]))[2] = 0;
				((int[])(((Object[])dat)[2]))[3] = 0;
				
				repaintAndWait();
				
				if (MenuManager.transitionType == 3)
				{
					randomSlideIn();
				}
				
				int x;
				
				try
				{
					// Frames 1 to length-1 are loaded as name_index.png as they are reached. The
					// previous frame is released and System.gc called first, so only about one
					// frame stays in memory.
					for (int j = 0;j < ((Image[][])(((Object[])dat)[0]))[((int[])(((Object[])dat)[2]))[0]].length - 1;j++)
					{
						// A key press set the skip flag; the loop jumps to the last frame, loads
						// it, and ends.
						if (((int[])(((Object[])dat)[2]))[3] == 1)
						{
							j = ((Image[][])(((Object[])dat)[0]))[((int[])(((Object[])dat)[2]))[0]].length - 1;
							((int[])(((Object[])dat)[2]))[2] = j;
							
							if (((Image[][])(((Object[])dat)[0]))[((int[])(((Object[])dat)[2]))[0]][((int[])(((Object[])dat)[2]))[2] ] == null)
							{
								((Image[][])(((Object[])dat)[0]))[((int[])(((Object[])dat)[2]))[0]][((int[])(((Object[])dat)[2]))[2] ] = CalraRel.createImage(mm.slideNames[i] + "_" + j + ".png","com.jalderia.bsmenu2.sony.b");
							}
						}
						else
						{
							long start = System.currentTimeMillis();
							((Image[][])(((Object[])dat)[0]))[((int[])(((Object[])dat)[2]))[0]][((int[])(((Object[])dat)[2]))[2] ] = null;
							System.gc();
							((int[])(((Object[])dat)[2]))[2]++;
							
							if (((Image[][])(((Object[])dat)[0]))[((int[])(((Object[])dat)[2]))[0]][((int[])(((Object[])dat)[2]))[2] ] == null)
							{
								((Image[][])(((Object[])dat)[0]))[((int[])(((Object[])dat)[2]))[0]][((int[])(((Object[])dat)[2]))[2] ] = CalraRel.createImage(mm.slideNames[i] + "_" + (j + 1) + ".png","com.jalderia.bsmenu2.sony.b");
							}
							
							repaintAndWait();
							// Holds each frame for about 200 ms counting load and paint time; when
							// that time is already used up, it sleeps 1 ms.
							x = 200 - ((int)(System.currentTimeMillis() - start));
							
							if (x < 0)
							{
								x = 1;
							}
							try
							{
								Thread.sleep(x);
							}
							catch (InterruptedException e)
							{}
						}
					}
				}
				catch (IOException e)
				{}
				repaint();
				
				try
				{
					// Slot 2[1] is how long the final frame stays up before the next slide.
					Thread.sleep((((int[])(((Object[])dat)[2]))[1]));
				}
				catch (InterruptedException e)
				{}
				
				// Every slide but the last slides out; the last is left for mm.state = 1 to
				// replace.
				if (i < ((Image[][])(((Object[])dat)[0])).length - 1)
				{
					if (MenuManager.transitionType == 3)
					{
						randomSlideOut();
					}
				}
			}
			mm.state = 1;
		}
		
		// z picks the dat slot and x the index of a single scrolling title inside it; its width
		// sits at x+1 and its step at x+3. z = -1 means no title loop.
		z = -1;
		int x = 0;
		
		if (mode == 9)
		{
			// When mm.menuState is 9, resources are reloaded and the new menu background is stored
			// in slot 0 before the screen slides in.
			if (mm.menuState == 9)
			{
				mm.freeResources();
				mm.loadResources();
				((Object[])dat)[0] = mm.menuBackground;
			}
			
			if (MenuManager.transitionType == 3)
			{
				randomSlideIn();
			}
			
			// In single-entry layout the labels scroll within the width left between the two
			// arrows, matching the clip used in paint.
			int width = getWidth();
			if (mm.menuOrientation == 1)
			{
				width = width - mm.arrowImages[0].getWidth() * 2;
			}
			
			while (pause)
			{
				for (int i = 0;i < ((String[])(((Object[])dat)[1])).length;i++)
				{
					for (int j = 0;j < 3;j++)
					{
						// Each entry bounces like a scroller, three steps per 200 ms tick, between
						// offset 0 and offset plus width equal to the available width.
						if ((((int[][])(((Object[])dat)[4]))[i][3]) != 0)
						{
							((int[][])(((Object[])dat)[4]))[i][0] += ((int[][])(((Object[])dat)[4]))[i][3];
							if (((((int[][])(((Object[])dat)[4]))[i])[0]) == 0 ||
							(((((int[][])(((Object[])dat)[4]))[i])[0])) +
							(((((int[][])(((Object[])dat)[4]))[i])[1])) == width)
							{
								((int[][])(((Object[])dat)[4]))[i][3] =
								-((int[][])(((Object[])dat)[4]))[i][3];
							}
						}
					}
				}
				advanceScrollers();
				repaint();
				
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{}
			}
		}
		
		if (mode == 3)
		{
			if (MenuManager.transitionType == 3)
			{
				randomSlideIn();
			}
			z = 2;
		}
		
		if (mode == 10)
		{
			if (MenuManager.transitionType == 3)
			{
				randomSlideIn();
			}
			z = 4;
			x = 2;
		}
		
		if (mode == 11)
		{
			mm.freeResources();
			mm.loadResources();
			((Object[])dat)[0] = mm.inputBackground;
			if (MenuManager.transitionType == 3)
			{
				randomSlideIn();
			}
			z = 4;
			x = 0;
		}
		
		// Shared loop for modes 3, 10 and 11: bounces the chosen title against the full screen
		// width and advances the scrollers until pause is cleared.
		if (z != -1)
		{
			while (pause)
			{
				for (int j = 0;j < 3;j++)
				{
					if ((((int[])(((Object[])dat)[z]))[x + 3]) != 0)
					{
						((int[])(((Object[])dat)[z]))[x] += ((int[])(((Object[])dat)[z]))[x + 3];
						if (((((int[])(((Object[])dat)[z]))[x]) == 0) ||
						(((((int[])(((Object[])dat)[z]))[x])) + ((((int[])(((Object[])dat)[z]))[x + 1])) ==
						getWidth()))
						{
							((int[])(((Object[])dat)[z]))[x + 3] = -((int[])(((Object[])dat)[z]))[x + 3];
						}
					}
				}
				
				advanceScrollers();
				repaint();
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{}
			}
		}
		
		if (mode == 9)
		{
			if (MenuManager.transitionType == 3)
			{
				randomSlideOut();
			}
		}
		if (mode == 3 || mode == 10 || mode == 11)
		{
			if (MenuManager.transitionType == 3)
			{
				randomSlideOut();
				// After sliding out, one more frame is drawn at the final offsets.
				repaintAndWait();
			}
		}
		
		if (mode == 4)
		{
			// Modes 4 to 8 are gauge tasks, usually run by the canvas started in the mode 12
			// branch; they hand the Gauge in dat to the hooks of mm.canvas.
			mm.canvas.onProgress(mm.progress,(Gauge)dat);
		}
		if (mode == 5)
		{
			mm.canvas.onStart((Gauge)dat);
		}
		
		if (mode == 6)
		{
			try
			{
				// If the "s" record cannot be applied, it is deleted and its menu entry is removed
				// so a bad save is not offered again. The task still ends at 100, so the progress
				// screen moves on.
				mm.canvas.applyData(mm.readRecord("s"),(Gauge)(dat));
			}
			catch (Exception e)
			{
				try
				{
					CalraRel.deleteRecordStore("s","com.jalderia.bsmenu2.sony.b");
				}
				catch (Exception ee)
				{}
				mm.entries = mm.removeEntry(mm.entries,mm.entryNames[1]);
				((Gauge)(dat)).setValue(100);
			}
		}
		
		if (mode == 7)
		{
			mm.canvas.onFinish();
			
			// Saves loadData's bytes to record "s"; when the write succeeds and the entry named
			// entryNames[1] is missing, it is inserted first. The Gauge reaches 100 either way so
			// the progress screen ends.
			if (mm.writeRecord("s",mm.canvas.loadData((Gauge) (dat))))
			{
				if (mm.indexOfEntry(mm.entries,mm.entryNames[1]) == -1)
				{
					mm.entries = mm.insertEntry(mm.entries,mm.entryNames[1],0);
				}
			}
			
			((Gauge)(dat)).setValue(100);
			mm.canvas.onCleanup();
		}
		if (mode == 8)
		{
			mm.performTask((Gauge)(dat));
		}
		
		// Every run ends here, including gauge tasks, so mm.update and mm.freeResources run once
		// per screen or task.
		lessCount--;
		mm.update();
		mm.freeResources();
	}
	
	/**
	 * Acts only while pause is set. Slideshow keys just raise the skip flag; the other screens
	 * check the scroller commands first.
	 */
	public void KEYPRESSED(int keyCode)
	{
		if (pause)
		{
			if (mode == 1)
			{
				((int[])(((Object[])dat)[2]))[3] = 1;
			}
			
			if (mode == 9 || mode == 10 || mode == 3 || mode == 11)
			{
				boolean isSystemCom = false;
				for (int i = 0;i < ((Object[][])(((Object[])dat)[3])).length;i++)
				{
					// FIRE triggers the first scroller whose key code is -6, passing its Command
					// in record [2] to mm.commandAction; the screen's own navigation is then
					// skipped.
					if (getGameAction(keyCode) == FIRE)
					{
						if ((((int[])(((Object[][])(((Object[])dat)[3])))[i][1])[0]) == -6)
						{
							mm.commandAction((Command)(((Object[][])(((Object[])dat)[3])))[i][2],this);
							isSystemCom = true;
							break;
						}
					}
				}
				
				if (mode == 9 && !(isSystemCom))
				{
					if (mm.menuOrientation == 1 && getGameAction(keyCode) == LEFT ||
					mm.menuOrientation == 2 && getGameAction(keyCode) == UP)
					{
						// The selection index stays within 0 and entry count - 1; extra presses at
						// either end do nothing.
						if (((int[])(((Object[])dat)[2]))[0] > 0)
						{
							((int[])(((Object[])dat)[2]))[0]--;
						}
					}
					
					if (mm.menuOrientation == 1 && getGameAction(keyCode) == RIGHT ||
					mm.menuOrientation == 2 && getGameAction(keyCode) == DOWN)
					{
						if (((int[])(((Object[])dat)[2]))[0] < ((String[])(((Object[])dat)[1])).length - 1)
						{
							((int[])(((Object[])dat)[2]))[0]++;
						}
					}
				}
				
				if (mode == 10 && !(isSystemCom))
				{
					if ((getGameAction(keyCode)) == UP)
					{
						// Scrolls one line plus spacing at a time and never past the top, where
						// the offset is 0.
						if ((((int[])(((Object[])dat)[4]))[0]) < 0)
						{
							((int[])(((Object[])dat)[4]))[0] += mm.lineHeight + mm.lineSpacing;
						}
					}
					
					if ((getGameAction(keyCode)) == DOWN)
					{
						// Moves down only while text remains below, using the same viewport height
						// as paint.
						if (-((int[])(((Object[])dat)[4]))[0] < ((int[])(((Object[])dat)[4]))[1] - (getHeight() - (mm.lineHeight * 2) - mm.lineSpacing - (mm.arrowImages[0].getHeight() * 2)))
						{
							((int[])(((Object[])dat)[4]))[0] -= mm.lineHeight + mm.lineSpacing;
						}
					}
				}
				
				if (mode == 11 && !(isSystemCom))
				{
					if (getGameAction(keyCode) == UP)
					{
						// Up and down move one grid row of width / cellWidth glyphs; each move
						// happens only when the target index exists.
						if (mm.selectedChar - (getWidth() / mm.cellWidth) >= 0)
						{
							mm.selectedChar -= (getWidth() / mm.cellWidth);
						}
					}
					
					if (getGameAction(keyCode) == DOWN)
					{
						if (mm.selectedChar + (getWidth() / mm.cellWidth) < (mm.useSystemFont ? mm.characters.length : mm.fontImages.length))
						{
							mm.selectedChar += (getWidth() / mm.cellWidth);
						}
					}
					
					if (getGameAction(keyCode) == LEFT)
					{
						if (mm.selectedChar > 0)
						{
							mm.selectedChar--;
						}
					}
					
					if (getGameAction(keyCode) == RIGHT)
					{
						if (mm.selectedChar + 1 < (mm.useSystemFont ? mm.characters.length : mm.fontImages.length))
						{
							mm.selectedChar++;
						}
					}
				}
			}
		}
	}
	
	/**
	 * The hooks below do nothing here; run calls them on mm.canvas for the gauge tasks, and
	 * loadData returns null.
	 */
	public void onProgress(int i,Gauge g)
	{}
	
	public void onStart(Gauge g)
	{}
	
	public byte[] loadData(Gauge g)
	{
		return null;
	}
	
	public void applyData(byte[] data,Gauge g) throws Exception
	{}
	
	public boolean isDone()
	{
		return false;
	}
	
	public void onFinish()
	{}
	
	public void onCleanup()
	{}
	
	/**
	 * A String argument names a MIDI resource, opened relative to the root; a Player argument is
	 * restarted with this canvas as its only listener from here. Any exception clears
	 * playerStarted so a later call can try again.
	 */
	public final void playSound(Object obj)
	{
		try
		{
			if (mediaSecurity && !(playerStarted))
			{
				if (obj instanceof String)
				{
					Player player;
					resMedia = true;
					player = Manager.createPlayer
					(CalraRel.getResourceAsStream
					(this.getClass(),"/" + ((String)obj),"com.jalderia.bsmenu2.sony.b"),"audio/midi");
					player.addPlayerListener(this);
					player.start();
					playerStarted = true;
				}
				else if (obj instanceof Player)
				{
					resMedia = false;
					((Player)obj).removePlayerListener(this);
					((Player)obj).addPlayerListener(this);
					((Player)obj).start();
					playerStarted = true;
				}
			}
		}
		catch (Exception e)
		{
			playerStarted = false;
		}
	}
	
	/**
	 * Synchronized with itself; on end of media or stop, a player made from a resource is closed
	 * and playerStarted cleared.
	 */
	public final synchronized void playerUpdate(Player player,String event,Object eventData)
	{
		if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED)
		{
			if (resMedia)
			{
				player.close();
			}
			playerStarted = false;
		}
	}
	
	/**
	 * Bitmap mode maps each character to the index of the first group string in c that contains
	 * it, space to 0xFFFF and CR or LF to 0xFFFE. E.g. c = {"Aa","Bb"} turns "ab" into chars 0 and
	 * 1.
	 */
	public final String encodeText(String text,String[] c)
	{
		String encode = "";
		if (!mm.useSystemFont)
		{
			char character;
			for (int i = 0;i < text.length();i++)
			{
				character = text.charAt(i);
				if (character == ' ')
				{
					encode += (char)0xFFFF;
				}
				else if (character == '\n' || character == '\r')
				{
					encode += (char)0xFFFE;
				}
				else
				{
					boolean c2 = false;
					// c1 is a char, so encode += c1 appends the character whose code is the group
					// index, not its digits.
					for (char c1 = 0;c1 < c.length;c1++)
					{
						if ((c[c1].indexOf(text.charAt(i))) != -1)
						{
							encode += c1;
							c2 = true;
							break;
						}
					}
					// A character found in no group is left out of the result and sets
					// useSystemFont, so later calls return text unchanged.
					if (!(c2))
					{
						mm.useSystemFont = true;
					}
				}
			}
		}
		else
		{
			encode = text;
		}
		return encode;
	}
	
	/**
	 * Returns the width of the widest line in pixels. Bitmap text is in encodeText form and each
	 * glyph except the last adds charSpacing.
	 */
	public final int measureText(String text)
	{
		if (!mm.useSystemFont)
		{
			int i = 0;
			int z = 0;
			char character;
			for (int x = 0;x < text.length();x++)
			{
				character = text.charAt(x);
				if (character == (char)0xFFFF)
				{
					i += mm.spaceWidth;
				}
				else if (character == (char)0xFFFE)
				{
					z = Math.max(z,i);
					i = 0;
				}
				else
				{
					// Glyph codes index fontImages directly. E.g. widths 5 and 6 with charSpacing
					// 1 give 5 + 1 + 6 = 12 for a two-glyph text.
					i += mm.fontImages[text.charAt(x)].getWidth() +
					(x < text.length() - 1 ? mm.charSpacing : 0);
				}
			}
			return Math.max(z,i);
		}
		else
		{
			int i = 0;
			// With the system font, lines are split on "\n" and the widest stringWidth wins.
			if ((text.indexOf("\n")) == -1)
			{
				i = mm.font.stringWidth(text);
			}
			while ((text.indexOf("\n")) != -1)
			{
				i = Math.max(i,mm.font.stringWidth
				(text.substring(0,text.indexOf("\n"))));
				text = text.substring(text.indexOf("\n") + 1);
			}
			i = Math.max(i,mm.font.stringWidth(text));
			return i;
		}
	}
	
	/**
	 * In bitmap mode c must be a glyph code from encodeText, since it indexes fontImages.
	 */
	public final int charWidth(char c)
	{
		if (!mm.useSystemFont)
		{
			return mm.fontImages[c].getWidth();
		}
		else
		{
			return mm.font.charWidth(c);
		}
	}
	
	/**
	 * Counts mm.lineBreak characters; e.g. two breaks, lineHeight 12 and lineSpacing 2 give 3 * 12
	 * + 2 * 2 = 40.
	 */
	public final int textHeight(String text)
	{
		int lines = 0;
		int i = 0;
		if (mm.useSystemFont)
		{
			i = mm.font.getHeight();
		}
		for (int x = 0;x < text.length();x++)
		{
			if ((text.charAt(x)) == mm.lineBreak)
			{
				lines++;
			}
		}
		return (lines + 1) * mm.lineHeight + lines * mm.lineSpacing;
	}
	
	/**
	 * Draws multi-line text. For bitmap fonts text must be in encodeText form and glyphs indexed by
	 * glyph code. Lines wholly above or below the clip are skipped.
	 */
	public final void drawText(Graphics g,String text,Image[] glyphs,int x,int y,int anc)
	{
		// Bottom anchoring moves y up by all lines but one, so the last line sits at the given y.
		if ((anc & Graphics.BOTTOM) > 0)
		{
			y -= textHeight(text) - mm.lineHeight;
		}
		if (!mm.useSystemFont)
		{
			// skip the lines above the clip area
			while (y < g.getClipY() &&
			y + mm.lineHeight < g.getClipY())
			{
				y += mm.lineHeight + mm.lineSpacing;
				if ((text.indexOf((char)0xFFFE)) != -1)
				{
					text = text.substring((text.indexOf((char)0xFFFE)) + 1);
				}
				else
				{
					text = "";
				}
			}
			char character;
			int r;
			int startX = x;
			// RIGHT and HCENTER shift x by the width of the first line only; each later line is
			// measured again at its break.
			if ((anc & Graphics.RIGHT) > 0)
			{
				x -= (text.indexOf(((char)0xFFFE)) == -1 ?
				measureText(text) : measureText(text.substring(0,text.indexOf((char)0xFFFE))));
			}
			if ((anc & Graphics.HCENTER) > 0)
			{
				x -= (text.indexOf(((char)0xFFFE)) == -1 ?
				measureText(text) / 2 : measureText(text.substring(0,text.indexOf((char)0xFFFE))) / 2);
			}
			for (r = 0;r < text.length();r++)
			{
				character = text.charAt(r);
				// Spaces advance x by spaceWidth without drawing; text that ends in spaces returns
				// here.
				while (character == (char)0xFFFF)
				{
					x += mm.spaceWidth;
					r++;
					if (r >= text.length())
					{
						return;
					}
					character = text.charAt(r);
				}
				
				while (character == (char)0xFFFE)
				{
					x = startX;
					if ((anc & Graphics.RIGHT) > 0)
					{
						x -= (text.substring(r + 1).indexOf((char)0xFFFE)) == -1 ?
						measureText(text.substring(r + 1)) : measureText(text.substring(r + 1,(r + 1) + (text.substring(r + 1).indexOf((char)0xFFFE))));
					}
					if ((anc & Graphics.HCENTER) > 0)
					{
						x -= (text.substring(r + 1).indexOf((char)0xFFFE)) == -1 ?
						measureText(text.substring(r + 1)) / 2 : measureText(text.substring(r + 1,(r + 1) + (text.substring(r + 1).indexOf((char)0xFFFE)))) / 2;
					}
					y += mm.lineHeight + mm.lineSpacing;
					// Once a line starts below the clip, r is moved past the end so drawing stops.
					if (y > g.getClipY() + g.getClipHeight())
					{
						r = text.length();
					}
					r++;
					if (r >= text.length())
					{
						return;
					}
					character = text.charAt(r);
				}
				
				// A glyph is drawn only when its left or right edge lies strictly inside the
				// clip's horizontal span.
				if ((
				(x > g.getClipX() && x < g.getClipX() + g.getClipWidth()) ||
				(x + glyphs[character].getWidth() > g.getClipX() &&
				x + glyphs[character].getWidth() <
				g.getClipX() + g.getClipWidth())
				))
				{
					// Mask 0x32 keeps only the BOTTOM, TOP and VCENTER bits of anc; LEFT is forced
					// because x already includes the horizontal alignment.
					g.drawImage(glyphs[character],x,y,(anc & 0x32) | Graphics.LEFT);
				}
				x += glyphs[character].getWidth() + mm.charSpacing;
			}
		}
		else
		{
			// System-font text is split on "\n" here, not on 0xFFFE, and anc goes straight to
			// drawString.
			g.setColor(mm.textColor);
			g.setFont(mm.font);
			
			while ((text.indexOf("\n")) != -1)
			{
				g.drawString(text.substring(0,text.indexOf("\n")),x,y,anc);
				text = text.substring(text.indexOf("\n") + 1);
				y += mm.lineHeight + mm.lineSpacing;
			}
			g.drawString(text,x,y,anc);
		}
	}
	
	/**
	 * Greedy word wrap: words are split on mm.wordSeparator and fitted to maxWidth, mm.lineBreak
	 * inside a chunk forces a line end, and words wider than maxWidth are split with mm.hyphen.
	 */
	public final String wrapText(String text,int maxWidth)
	{
		int lineWidth = 0;
		String paragraphLeft;
		String wordLeft;
		String resultOut = "";
		// A trailing separator makes the loop below handle the last word too.
		text += mm.wordSeparator;
		
		while ((text.indexOf(mm.wordSeparator)) != -1)
		{
			paragraphLeft = text.substring(0,text.indexOf(mm.wordSeparator));
			text = text.substring((text.indexOf(mm.wordSeparator)) + 1);
			
			while ((paragraphLeft.indexOf(mm.lineBreak)) != -1)
			{
				wordLeft = paragraphLeft.substring(0,paragraphLeft.indexOf(mm.lineBreak));
				
				int wordWidth = measureText(wordLeft);
				
				paragraphLeft = paragraphLeft.substring(
				(paragraphLeft.indexOf(mm.lineBreak)) + 1,paragraphLeft.length());
				
				// Every word before an embedded break closes its line, so lineWidth is reset below
				// whichever branch runs.
				if (lineWidth + (lineWidth > 0 ? mm.spaceWidth + mm.charSpacing : 0) + wordWidth <= maxWidth)
				{
					resultOut += (lineWidth > 0 ? "" + mm.wordSeparator : "") + wordLeft + mm.lineBreak;
				}
				else if (wordWidth > maxWidth)
				{
					int t = 0;
					if (resultOut.length() > 0)
					{
						resultOut += mm.lineBreak;
					}
					
					for (int i = 0;i < wordLeft.length();i++)
					{
						if (t + (t > 0 ? mm.charSpacing : 0) + charWidth(wordLeft.charAt(i)) <=
						maxWidth)
						{
							resultOut += wordLeft.charAt(i);
							t += (t > 0 ? mm.charSpacing : 0) + charWidth(wordLeft.charAt(i));
						}
						else
						{
							// On overflow the last character added is replaced by the hyphen and
							// the break, and i -= 2 with the loop's i++ processes that character
							// again on the new line. E.g. width 10, 4-pixel glyphs, spacing 1:
							// "abcd" gives "a-", "b-", "cd".
							resultOut = resultOut.substring(0,resultOut.length() - 1) + mm.hyphen + mm.lineBreak;
							t = 0;
							i -= 2;
						}
					}
					resultOut += mm.lineBreak;
				}
				else
				{
					// A word that fits an empty line but not the current one starts a new line.
					resultOut += mm.lineBreak + wordLeft + mm.lineBreak;
				}
				lineWidth = 0;
			}
			
			// lineWidth carries the current line's width between words, including spaceWidth +
			// charSpacing before each word after the first.
			int wordWidth = measureText(paragraphLeft);
			if (lineWidth + (lineWidth > 0 ? mm.spaceWidth + mm.charSpacing : 0) + wordWidth <= maxWidth)
			{
				resultOut += (lineWidth > 0 ? "" + mm.wordSeparator : "") + paragraphLeft;
				lineWidth += (lineWidth > 0 ? mm.spaceWidth + mm.charSpacing : 0) + wordWidth;
			}
			else if (wordWidth <= maxWidth)
			{
				resultOut += mm.lineBreak + paragraphLeft;
				lineWidth = wordWidth;
			}
			else
			{
				if (resultOut.length() > 0)
				{
					resultOut += mm.lineBreak;
				}
				
				lineWidth = 0;
				for (int i = 0;i < paragraphLeft.length();i++)
				{
					if (lineWidth + (lineWidth > 0 ? mm.charSpacing : 0) +
					charWidth(paragraphLeft.charAt(i)) <= maxWidth)
					{
						resultOut += paragraphLeft.charAt(i);
						lineWidth += (lineWidth > 0 ? mm.charSpacing : 0) +
						charWidth(paragraphLeft.charAt(i));
					}
					else
					{
						resultOut = resultOut.substring(0,resultOut.length() - 1) + mm.hyphen + mm.lineBreak;
						lineWidth = 0;
						i -= 2;
					}
				}
			}
		}
		return resultOut;
	}
	
	/**
	 * Appends the sequence and grows codeInput to the longest sequence seen; the first call also
	 * creates codeInput.
	 */
	public final void addCodeSequence(int[] sequence)
	{
		if (codeCom != null)
		{
			int[][] codeCom2 = new int[codeCom.length + 1][];
			for (int i = 0;i < codeCom.length;i++)
			{
				codeCom2[i] = codeCom[i];
			}
			codeCom2[codeCom.length] = sequence;
			this.codeCom = codeCom2;
		}
		else
		{
			this.codeCom = new int[][]
			{sequence};
			codeInput = new int[sequence.length];
		}
		
		if (sequence.length > codeInput.length)
		{
			codeInput = new int[sequence.length];
		}
	}
	
	/**
	 * Maps each character to its phone-keypad key, letters grouped as printed on keys 2 to 9 in
	 * either case; '*', '#' and digits map to their own keys, and any other character leaves 0.
	 */
	public final void addKeyCodes(String word)
	{
		int[] a = new int[word.length()];
		
		for (int i = 0;i < a.length;i++)
		{
			if (word.charAt(i) == '0')
				a[i] = KEY_NUM0;
			if (word.charAt(i) == '1')
				a[i] = KEY_NUM1;
			if (word.charAt(i) == '2' || (word.charAt(i) >= 'a' && word.charAt(i) <= 'c') || (word.charAt(i) >= 'A' && word.charAt(i) <= 'C'))
				a[i] = KEY_NUM2;
			if (word.charAt(i) == '3' || (word.charAt(i) >= 'd' && word.charAt(i) <= 'f') || (word.charAt(i) >= 'D' && word.charAt(i) <= 'F'))
				a[i] = KEY_NUM3;
			if (word.charAt(i) == '4' || (word.charAt(i) >= 'g' && word.charAt(i) <= 'i') || (word.charAt(i) >= 'G' && word.charAt(i) <= 'I'))
				a[i] = KEY_NUM4;
			if (word.charAt(i) == '5' || (word.charAt(i) >= 'j' && word.charAt(i) <= 'l') || (word.charAt(i) >= 'J' && word.charAt(i) <= 'L'))
				a[i] = KEY_NUM5;
			if (word.charAt(i) == '6' || (word.charAt(i) >= 'm' && word.charAt(i) <= 'o') || (word.charAt(i) >= 'M' && word.charAt(i) <= 'O'))
				a[i] = KEY_NUM6;
			if (word.charAt(i) == '7' || (word.charAt(i) >= 'p' && word.charAt(i) <= 's') || (word.charAt(i) >= 'P' && word.charAt(i) <= 'S'))
				a[i] = KEY_NUM7;
			if (word.charAt(i) == '8' || (word.charAt(i) >= 't' && word.charAt(i) <= 'v') || (word.charAt(i) >= 'T' && word.charAt(i) <= 'V'))
				a[i] = KEY_NUM8;
			if (word.charAt(i) == '9' || (word.charAt(i) >= 'w' && word.charAt(i) <= 'z') || (word.charAt(i) >= 'W' && word.charAt(i) <= 'Z'))
				a[i] = KEY_NUM9;
			if (word.charAt(i) == '*')
				a[i] = KEY_STAR;
			if (word.charAt(i) == '#')
				a[i] = KEY_POUND;
		}
		addCodeSequence(a);
	}
	
	/**
	 * Records keyCode in a sliding window and returns the index of the code sequence that ends the
	 * input, else -1; the later sequences are tried first. Only active when code is set.
	 */
	public final int matchKeyCode(int keyCode)
	{
		int i = -1;
		if (code)
		{
			codeInput[codeInputPos] = keyCode;
			codeInputPos++;
			for (int c = codeCom.length - 1;c >= 0;c--)
			{
				// Compares with the last keys typed; "3tracker" is tried before the "tracker" it
				// ends with.
				if (codeCom[c].length <= codeInputPos)
				{
					i = c;
					for (int p = 0;p < codeCom[c].length;p++)
					{
						if (codeCom[c][p] != codeInput[codeInputPos - codeCom[c].length + p])
						{
							i = -1;
						}
					}
					
					if (i != -1)
					{
						codeInputPos = 0;
						mm.refreshMenu(false,false);
						mm.canvas.showNotify();
					}
				}
			}
			// When the window is full the oldest key is dropped and the rest shift left, so the
			// next key goes in the last slot.
			if (codeInputPos == codeInput.length)
			{
				codeInputPos--;
				for (int i2 = 0;i2 < codeInput.length - 1;i2++)
				{
					codeInput[i2] = codeInput[i2 + 1];
				}
			}
		}
		return i;
	}
	
	/**
	 * Maps nextInt to 0 or above without overflow, since -(i + 1) turns Integer.MIN_VALUE into
	 * Integer.MAX_VALUE. The quotient ranges 0 to limit inclusive; with limit 4, 2147483647 /
	 * 536870911 = 4.
	 */
	public final int randomInt(int limit)
	{
		int i;
		if ((i = rnd.nextInt()) < 0)
		{
			i = -(i + 1);
		}
		return i / (Integer.MAX_VALUE / limit);
	}
	
	/**
	 * Expects a 4-byte big-endian length followed by that many bytes; when the length cannot be
	 * read, null is returned.
	 */
	public static final byte[] readBytes(InputStream is)
	{
		DataInputStream dis;
		byte[] data = null;
		
		try
		{
			dis = new DataInputStream(is);
			data = new byte[dis.readInt()];
			dis.readFully(data);
			dis.close();
		}
		catch (Exception e)
		{}
		return data;
	}
	
	/**
	 * Works in place on the packed image format that createPngImage reads: byte 7 is the colour
	 * count and the RGB triples start at byte 8. Each channel is scaled by brightness percent in
	 * 16.16 fixed point and clamped to 0..255.
	 */
	public static final byte[] adjustBrightness(byte[] png,int brightness)
	{
		int x;
		int y;
		int gx;
		
		// palette entry count, stored unsigned
		if ((gx = png[7]) < 0)
		{
			gx += 256;
		}
		
		if (brightness < 0)
		{
			for (x = 0;x < gx * 3;x++)
			{
				if ((y = png[8 + x]) < 0)
				{
					y += 256;
				}
				// E.g. brightness -50, y = 200: (50 << 16) / 100 = 32768, times 200 shifted right
				// 16 = 100, so y becomes 100; +50 would give 300, clamped to 255.
				y -= ((((-brightness) << 16) / 100) * y) >> 16;
				if (y < 0)
				{
					y = 0;
				}
				png[8 + x] = (byte)y;
			}
		}
		else
		{
			for (x = 0;x < gx * 3;x++)
			{
				if ((y = png[8 + x]) < 0)
				{
					y += 256;
				}
				y += (((brightness << 16) / 100) * y) >> 16;
				if (y > 255)
				{
					y = 255;
				}
				png[8 + x] = (byte)y;
			}
		}
		
		return png;
	}
	
	/* Builds an indexed PNG (IHDR, PLTE, optional tRNS, stored IDAT, IEND) from packed image data */
	public static final Image createPngImage(byte[] palette)
	{
		// Packed layout: big-endian width at bytes 2-3 and height at 4-5, flags at 6, colour count
		// at 7, palette from 8, then one byte per pixel row by row.
		int width = (palette[2] & 0xFF) << 8 | palette[3] & 0xFF;
		int height = (palette[4] & 0xFF) << 8 | palette[5] & 0xFF;
		// pixel bytes plus one filter byte per row
		int dataLength = height * width + height * width / width;
		// Signature and header chunk take 33 bytes, palette chunk header 8 plus data and 4 CRC
		// bytes, optional transparency chunk 13, data chunk length, type and CRC 12, zlib wrapping
		// 11 (2 header, 5 stored-block header, 4 Adler-32), then the pixel data and a 12-byte end
		// chunk.
		byte[] png = new byte[41 + (palette[7] & 0xFF) * 3 + 4 + ((palette[6] & 0x80) > 0 ? 13 : 0) + 12 + 11 + dataLength + 12];
		
		png[0] = -119;
		png[1] = 80;
		png[2] = 78;
		png[3] = 71;
		png[4] = 13;
		png[5] = 10;
		png[6] = 26;
		png[7] = 10;
		png[8] = 0;
		png[9] = 0;
		png[10] = 0;
		png[11] = 13;
		png[12] = 73;
		png[13] = 72;
		png[14] = 68;
		png[15] = 82;
		png[16] = (byte) (width >> 24);
		png[17] = (byte) (width >> 16);
		png[18] = (byte) (width >> 8);
		png[19] = (byte) width;
		png[20] = (byte) (height >> 24);
		png[21] = (byte) (height >> 16);
		png[22] = (byte) (height >> 8);
		png[23] = (byte) height;
		// Flag bits 3 to 6 become the header's bit-depth field and bits 0 to 2 its colour-type
		// field; bit 7 requests the transparency chunk.
		png[24] = (byte) (palette[6] >> 3 & 0x0F);
		png[25] = (byte) (palette[6] & 7);
		
		// Each chunk CRC covers its type and data, here bytes 12 to 28: 4 type bytes plus 13
		// header data bytes.
		int crc = crc32(png,12,29);
		png[29] = (byte) (crc >> 24);
		png[30] = (byte) (crc >> 16);
		png[31] = (byte) (crc >> 8);
		png[32] = (byte) crc;
		
		int colors;
		if ((colors = palette[7]) < 0)
		{
			colors += 256;
		}
		png[33] = (byte) (colors * 3 >> 24);
		png[34] = (byte) (colors * 3 >> 16);
		png[35] = (byte) (colors * 3 >> 8);
		png[36] = (byte) (colors * 3);
		png[37] = 80;
		png[38] = 76;
		png[39] = 84;
		png[40] = 69;
		System.arraycopy(palette,8,png,41,colors * 3);
		
		int pos = 41 + colors * 3;
		crc = crc32(png,37,pos);
		png[pos++] = (byte) (crc >> 24);
		png[pos++] = (byte) (crc >> 16);
		png[pos++] = (byte) (crc >> 8);
		png[pos++] = (byte) crc;
		
		// Points at the type field of the chunk after the palette, used as the start of the next
		// CRC.
		int chunkStart = 37 + (12 + colors * 3);
		if ((palette[6] & 0x80) > 0)
		{
			// tRNS chunk making palette index 0 transparent
			pos += 3;
			// A one-byte chunk; the data byte is left at its array default of 0 by the pos++
			// below.
			png[pos++] = 1;
			png[pos++] = 116;
			png[pos++] = 82;
			png[pos++] = 78;
			png[pos++] = 83;
			pos++;
			crc = crc32(png,chunkStart,pos);
			png[pos++] = (byte) (crc >> 24);
			png[pos++] = (byte) (crc >> 16);
			png[pos++] = (byte) (crc >> 8);
			png[pos++] = (byte) crc;
			chunkStart += 13;
		}
		
		png[pos++] = (byte) (11 + dataLength >> 24);
		png[pos++] = (byte) (11 + dataLength >> 16);
		png[pos++] = (byte) (11 + dataLength >> 8);
		png[pos++] = (byte) (11 + dataLength);
		png[pos++] = 73;
		png[pos++] = 68;
		png[pos++] = 65;
		png[pos++] = 84;
		// zlib header and a single stored block
		png[pos++] = 120;
		png[pos++] = -38;
		png[pos++] = 1;
		// The stored block's length is written little-endian, followed by its ones' complement, as
		// zlib stored blocks need.
		png[pos++] = (byte) (dataLength & 0xFF);
		png[pos++] = (byte) (dataLength >> 8 & 0xFF);
		png[pos++] = (byte) ((dataLength ^ 0xFF) & 0xFF);
		png[pos++] = (byte) ((dataLength >> 8 ^ 0xFF) & 0xFF);
		// Skips the filter byte before row 0; each row then skips the next filter byte, and pos--
		// undoes the extra skip. E.g. width 3, height 2 gives 0,p,p,p,0,p,p,p.
		pos++;
		for (int row = 0;row < height;row++)
		{
			System.arraycopy(palette,8 + colors * 3 + row * width,png,pos,width);
			pos += width + 1;
		}
		pos--;
		
		// Adler-32 of the uncompressed data bytes, filter bytes included, appended big-endian
		// after the stored block.
		int adlerA = 1;
		int adlerB = 0;
		for (int i = pos - dataLength;i < pos;i++)
		{
			adlerA = (adlerA + (png[i] & 0xFF)) % 65521;
			adlerB = (adlerB + adlerA) % 65521;
		}
		int adler = (adlerB << 16) + adlerA;
		png[pos++] = (byte) (adler >> 24 & 0xFF);
		png[pos++] = (byte) (adler >> 16 & 0xFF);
		png[pos++] = (byte) (adler >> 8 & 0xFF);
		png[pos++] = (byte) (adler & 0xFF);
		
		// The data chunk CRC runs from its type field through the Adler-32 checksum.
		crc = crc32(png,chunkStart,pos);
		png[pos++] = (byte) (crc >> 24);
		png[pos++] = (byte) (crc >> 16);
		png[pos++] = (byte) (crc >> 8);
		png[pos++] = (byte) crc;
		
		// The end chunk's four length bytes stay zero; its type and fixed CRC follow.
		pos += 4;
		png[pos++] = 73;
		png[pos++] = 69;
		png[pos++] = 78;
		png[pos++] = 68;
		png[pos++] = -82;
		png[pos++] = 66;
		png[pos++] = 96;
		png[pos] = -126;
		
		return Image.createImage(png,0,png.length);
	}
	
	/**
	 * Standard table-driven CRC-32 over b[start] to b[end - 1]; & 0xff strips sign extension from
	 * each byte.
	 */
	private static final int crc32(byte[] b,int start,int end)
	{
		int n;
		int k;
		long c;
		long crc;
		
		if (crcTable == null)
		{
			crcTable = new long[256];
			for (n = 0;n < 256;n++)
			{
				c = (long) n;
				for (k = 0;k < 8;k++)
				{
					if ((c & 1L) == 1L)
					{
						c = 0xedb88320L ^ (c >> 1);
					}
					else
					{
						c = c >> 1;
					}
				}
				crcTable[n] = c;
			}
		}
		
		crc = 0xffffffffL;
		for (n = start;n < end;n++)
		{
			crc = crcTable[(int)((crc ^ b[n]) & 0xffL)] ^ (crc >> 8);
		}
		return (int)(crc ^ 0xffffffffL);
	}
	static 
	{
		// Reports class load to CalraRel; staticClinitSuperClone below makes the same call on
		// demand.
		CalraRel.classLoaded("com.jalderia.bsmenu2.sony.b");
	}
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("com.jalderia.bsmenu2.sony.b");
	}
	/**
	 * Key events go through CalraRel's global handlers; the __key methods reach the superclass
	 * handlers directly.
	 */
	public void keyPressed(int keyCode)
	{
		CalraRel.globalKeyPressed(this,keyCode);
	}
	public void __keyPressed(int keyCode)
	{
		super.__keyPressed(keyCode);
	}
	public void keyRepeated(int keyCode)
	{
		CalraRel.globalKeyRepeated(this,keyCode);
	}
	public void __keyRepeated(int keyCode)
	{
		super.__keyRepeated(keyCode);
	}
	public void keyReleased(int keyCode)
	{
		CalraRel.globalKeyReleased(this,keyCode);
	}
	public void __keyReleased(int keyCode)
	{
		super.__keyReleased(keyCode);
	}
	/**
	 * Clears the shared statics, including the CRC table, which crc32 rebuilds on its next call.
	 */
	public static void staticSuperCleaningRoutine()
	{
		mm=null;
		g=null;
		crcTable=null;
	}
}
