package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * The bike game's screen and loop. Each timer tick is one physics step, 20 ms of ride time.
 * Behind the menu the autopilot rides the chosen level again and again. In a ride the keys steer
 * (up throttle, down brake, left and right lean), the start line starts the time, and the finish,
 * a broken frame or a crash ends the ride; fire then rides the next level after a finish, or the
 * same again, and a soft key goes back to the menu. The physics, the level and the menus change
 * only under the physics' lock, which step holds too.
 */
public class MicroCanvas extends Canvas implements PublicKeys {
    static final int MENU = 0;
    static final int RIDE = 1;
    static final int OVER = 2;
    // By the step result that ended the ride: Finish (1, 2), Frame broken (3), Crash (5)
    private static final String[] ENDS = { "", "\u0424\u0438\u043d\u0438\u0448", "\u0424\u0438\u043d\u0438\u0448",
            "\u0420\u0430\u043c\u0430 \u0441\u043b\u043e\u043c\u0430\u043d\u0430", "", "\u0410\u0432\u0430\u0440\u0438\u044f" };

    private final Micro micro;
    int state = MENU;
    /** The step result that ended the ride. */
    int result;
    private int throttle;
    private int lean;

    static {
        CalraRel.classLoaded("a");
    }

    public MicroCanvas(Micro micro) {
        this.micro = micro;
        setFullScreenMode(true);
    }

    void startRide() {
        micro.bike.reset(true);
        Pen.ticks = 0;
        throttle = 0;
        lean = 0;
        state = RIDE;
    }

    void tick() {
        MathUtil bike = micro.bike;
        synchronized (bike) {
            if (state != OVER) {
                if (state == RIDE) {
                    bike.setSteerInput(throttle, lean);
                }
                int r = bike.step();
                if (state == MENU) {
                    if (r != 0 && r != 4) {
                        bike.pause();
                    }
                } else if (r == 4) {
                    Pen.ticks = 0;
                } else if (r != 0) {
                    result = r;
                    state = OVER;
                    if (r < 3) {
                        micro.handler.unlock();
                    }
                }
                bike.saveState();
            }
        }
        repaint();
    }

    protected void paint(Graphics g) {
        MathUtil bike = micro.bike;
        int w = getWidth();
        int h = getHeight();
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        synchronized (bike) {
            bike.restoreState();
            int x = bike.getSteerX();
            int y = bike.getSteerY();
            bike.notifyHost(x - w / 2, x + w / 2);
            micro.sprites.setView(g, x - w / 2, y + h / 2, w, h);
            bike.draw(micro.sprites);
            if (state == MENU) {
                micro.handler.getCurrent().paint(g, w, h);
                return;
            }
            // The progress from the start line to the finish, and the time in seconds
            int progress = bike.getCameraX();
            progress = progress < 0 ? 0 : progress;
            g.setColor(0, 0, 0);
            g.drawRect(4, 4, w - 9, 5);
            g.fillRect(4, 4, (w - 8) * progress >> 16, 6);
            int time = Pen.ticks * 2;
            g.drawString(time / 100 + "." + time % 100 / 10 + time % 10, w - 4, 12, Graphics.TOP | Graphics.RIGHT);
            if (state == OVER) {
                g.drawString(ENDS[result], w / 2, h / 3, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        CalraRel.globalKeyPressed(this, keyCode);
    }

    protected void keyReleased(int keyCode) {
        CalraRel.globalKeyReleased(this, keyCode);
    }

    public void __keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        synchronized (micro.bike) {
            if (state == MENU) {
                micro.handler.keyPressed(action, keyCode);
            } else if (keyCode == -6 || keyCode == -7) {
                state = MENU;
                micro.bike.pause();
            } else if (state == OVER) {
                if (action == FIRE && result < 3) {
                    micro.handler.advance();
                } else if (action == FIRE) {
                    startRide();
                }
            } else {
                steer(action, 1);
            }
        }
        repaint();
    }

    public void __keyRepeated(int keyCode) {
    }

    public void __keyReleased(int keyCode) {
        int action = getGameAction(keyCode);
        synchronized (micro.bike) {
            steer(action, 0);
        }
    }

    private void steer(int action, int on) {
        if (action == UP) {
            throttle = on;
        } else if (action == DOWN) {
            throttle = -on;
        } else if (action == RIGHT) {
            lean = on;
        } else if (action == LEFT) {
            lean = -on;
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("a");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
