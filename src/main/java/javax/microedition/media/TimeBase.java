package javax.microedition.media;

/**
 * The clock type that Manager.getSystemTimeBase names; the bundle's Manager gives none.
 */
public interface TimeBase {
}
