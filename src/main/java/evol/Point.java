/*
 * Holds a mutable pair of int coordinates, and both the static block and staticClinitSuperClone
 * pass "evol.a" to CalraRel.classLoaded.
 */
package evol;

import calrarel.CalraRel;

public final class Point {
    public int x;
    public int y;

public Point(int x,int y){
this.x=x;
this.y=y;
}


static {
CalraRel.classLoaded("evol.a");}

public static void staticClinitSuperClone(){
CalraRel.classLoaded("evol.a");
}
public static void staticSuperCleaningRoutine(){}
}
