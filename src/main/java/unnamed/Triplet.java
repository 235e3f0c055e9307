/*
 * Holds three ints named red, green and blue, which set assigns together; the no-argument
 * constructor leaves all three at 0.
 */
package unnamed;

import calrarel.CalraRel;

public class Triplet {
    public int red;
    public int green = 0;

    public int blue = 0;

    static {
        CalraRel.classLoaded("br");
    }

    public void set(int _red, int _green, int _blue) {
        this.red = _red;
        this.green = _green;
        this.blue = _blue;
    }

    public Triplet() {}

    public Triplet(int _red, int _green, int _blue) {
        set(_red, _green, _blue);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("br");
    }

    public static void staticSuperCleaningRoutine() {}
}
