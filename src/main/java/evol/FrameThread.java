/*
 * Runs a background loop that repaints the screen about every interval milliseconds and keeps a
 * minutes:seconds clock. The constructor starts the thread at once. reset and the timing block in
 * run both lock on this object, so the clock values and timestamps change together. Each pass adds
 * the time since the previous pass to elapsedMillis, then shortens the next sleep by the time the
 * pass itself took.
 */
package evol;

import calrarel.CalraRel;

public final class FrameThread extends Thread {
	private com.hellomoto.fullscreen.e screen;
	
	public volatile boolean running;
	
	public volatile boolean paused;
	
	public int interval;
	
	public int minutes = 0;
	
	public int seconds = 0;
	
	public int totalSeconds = 0;
	
	public long elapsedMillis = 0L;
	
	public long lastTick = 0L;
	
	public long lastSleepMark = 0L;
	
	public int sleepTime;
	
	public boolean ticking;

	static {
		CalraRel.classLoaded("evol.k");
	}
	
	public FrameThread(com.hellomoto.fullscreen.e screen, int interval) {
		this.screen = screen;
		this.interval = interval;
		this.sleepTime = 0;
		this.ticking = true;
		this.running = true;
		this.paused = false;
		this.start();
	}
	
	public final synchronized void reset(int minutes, int seconds) {
		this.elapsedMillis = 0L;
		this.seconds = seconds;
		this.minutes = minutes;
		this.totalSeconds = 0;
		this.lastTick = System.currentTimeMillis();
		this.lastSleepMark = System.currentTimeMillis();
	}
	
	public final void run() {
		while (this.running) {
			// While paused, the loop spins on yield instead of blocking, and no repaint happens
			// until paused is cleared.
			while (this.paused)
				Thread.yield();
			this.screen.repaint();
			synchronized (this) {
				// Subtracting now leaves minus the time since the previous pass; subtracting that
				// again below adds the gap to elapsedMillis.
				this.lastTick -= System.currentTimeMillis();
				this.lastSleepMark -= System.currentTimeMillis();
				if (this.ticking) {
					this.elapsedMillis -= this.lastTick;
					// At most one second is taken per pass, so a gap over two seconds carries the
					// rest into later passes.
					if (this.elapsedMillis > 999L) {
						this.elapsedMillis -= 1000L;
						this.seconds++;
						this.totalSeconds++;
						if (this.seconds > 59) {
							this.seconds -= 60;
							this.minutes++;
						}
					}
				}
				// lastSleepMark now holds minus the time since waking. With interval 50 and 12 ms
				// spent in this pass, sleepTime is 38, and the bounds keep it between 1 and
				// interval.
				this.sleepTime = (int) (this.interval + this.lastSleepMark);
				if (this.sleepTime < 0)
					this.sleepTime = 1;
				else if (this.sleepTime > this.interval)
					this.sleepTime = this.interval;
				this.lastTick = System.currentTimeMillis();
			}
			try {
				Thread.sleep(this.sleepTime);
			} catch (InterruptedException interruptedexception) {
				/* empty */
			}
			this.lastSleepMark = System.currentTimeMillis();
		}
	}
	
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("evol.k");
	}
	
	public static void staticSuperCleaningRoutine() {
	}
}
