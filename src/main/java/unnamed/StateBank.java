/*
 * Holds one game state: score, level, time, lives, an active flag, and six Task slots that are
 * created once and reused.
 */
package unnamed;

import calrarel.CalraRel;

public class StateBank {
    public boolean active;
    public int score;
    public int lives;
    public int level;
    public int time;
    public Task[] slots;

    static {
        CalraRel.classLoaded("k");
    }
    
    public StateBank(){
		this.slots = new Task[6];
		for (int i = 0; i < 6; i++) {
			this.slots[i] = new Task();
		}
		reset();
	}
    
    public void reset(){
			// Clears everything except lives, which keeps its value, and resets each slot in place
			// rather than replacing it.
			this.time = 0;
			this.level = 0;
			this.score = 0;
			this.active = true;
			for (int i = 0; i < 6; i++) {
				this.slots[i].reset();
			}
		}
    public static void staticClinitSuperClone(){CalraRel.classLoaded("k");}

    public static void staticSuperCleaningRoutine(){}
}
