package evol;

import calrarel.CalraRel;

/**
 * Plain mutable triple of coordinates with no validation.
 */
public final class Point3D {
    public int x;
    public int y;
    public int z;

public Point3D(int x,int y,int z){
this.x=x;
this.y=y;
this.z=z;
}

static {
CalraRel.classLoaded("evol.h");}

public static void staticClinitSuperClone(){
CalraRel.classLoaded("evol.h");
}
public static void staticSuperCleaningRoutine(){}
}
