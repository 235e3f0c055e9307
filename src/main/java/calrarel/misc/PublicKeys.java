package calrarel.misc;

/**
 * The key entry points of a canvas that the runtime calls back after CalraRel.globalKey*.
 */
public interface PublicKeys {
    public void __keyPressed(int keyCode);

    public void __keyRepeated(int keyCode);

    public void __keyReleased(int keyCode);
}
