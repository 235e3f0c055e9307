/*
 * Serves two roles. As a TimerTask it forwards its id to micro.handler.onTimer when it fires, and
 * as a MenuEntry it paints a label ending in ">" and opens an ItemGroup on key 1 or 2. Each
 * constructor fills only the fields for one role, so run needs the (taskId, target) constructor
 * and handleKey needs the three-argument one.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class Task extends TimerTask implements MenuEntry
{

    public int x;
    public int y;
    public int width;
    public int height;
    public int speed;
    public int delay;
    public int forceX;
    public int forceY;
    public int torque;
    int id;
    Micro micro;
    private String name;
    private ItemGroup listener;
    private GameListener owner;

    public Task()
    {
        reset();
    }

    /**
     * Zeroes the position, size and motion fields. Only the no-argument constructor calls reset.
     */
    public void reset()
    {
        width = 0;
        y = 0;
        x = 0;
        delay = 0;
        speed = 0;
        height = 0;
        torque = 0;
        forceY = 0;
        forceX = 0;
    }

    public Task(int taskId, Micro target)
    {
        micro = target;
        id = taskId;
    }

    public void run()
    {
        micro.handler.onTimer(id);
    }

    public Task(String s, ItemGroup group, GameListener gameListener)
    {
        name = (new StringBuffer()).append(s).append(">").toString();
        listener = group;
        owner = gameListener;
    }

    public void setText(String s)
    {
        // Rebuilds the label with the same ">" suffix that the three-argument constructor adds.
        name = (new StringBuffer()).append(s).append(">").toString();
    }

    public String getName()
    {
        return name;
    }

    public boolean isFocusable()
    {
        return true;
    }

    public void handleKey(int key)
    {
        switch(key)
        {
        case 1:
        case 2:
            // The order matters: this entry is registered with owner first, then the group's
            // parent is set to the screen that is still current, and only then is the group shown.
            owner.addListener(this);
            listener.setParent(owner.getCurrent());
            owner.setCurrent(listener, false);
            break;
        }
    }

    public void setListener(ItemGroup group)
    {
        listener = group;
    }

    public void paint(Graphics g, int i, int j)
    {
        // x comes from j and y from i. Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawString(name, j, i, 20);
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("n");
    }

    public static void staticSuperCleaningRoutine()
    {
    }

    static 
    {
        CalraRel.classLoaded("n");
    }
}
