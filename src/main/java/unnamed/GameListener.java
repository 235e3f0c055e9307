/*
 * Contract for an object that holds a current ItemGroup, advances, and accepts MenuEntry
 * listeners.
 */
package unnamed;

public interface GameListener
{
  public abstract ItemGroup getCurrent();
  
  public abstract void setCurrent(ItemGroup i, boolean b);

  public abstract void advance();
  
  public abstract void addListener(MenuEntry m);
}
