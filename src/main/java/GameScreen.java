/*
 * Full-screen canvas with two run modes chosen by bit 0x1000 of flags. With the bit set, keys go
 * to the Strategy2 instance, and the thread from startLoop ticks about every 50 ms, updating and
 * repainting the game and handing it a frame-time scale. Without it, the thread waits up to
 * sleepMillis or until a key release wakes it, then passes the flags to onCommand once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends Canvas implements Runnable {

    public boolean updating;

    public boolean running;

    private long frameTime;

    private long lastFrameStart;

    private int sleepMillis;

    private int flags;

    private Strategy2 logic;

    public GameScreen(Strategy2 logic, int sleepMillis, int flags) {
        setFullScreenMode(true);
        this.logic = logic;
        this.sleepMillis = sleepMillis;
        this.flags = flags;
    }

    public void startLoop(boolean running, boolean updating) {
        this.running = running;
        this.updating = updating;
        new Thread(this).start();
    }

    public void paint(Graphics g) {
        logic.paint(g);
    }

    protected void keyPressed(int keyCode) {
        if ((flags & 0x1000) != 0) {
            logic.onKeyPressed(keyCode);
        }
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
        if ((flags & 0x1000) != 0) {
            logic.onKeyReleased(keyCode);
        } else {
            // Overwrites flags so the woken run thread passes 4 | 0x400 to onCommand instead of
            // the original flags.
            flags = 4;
            synchronized (this) {
                this.notifyAll();
            }
        }
    }

    public void run() {
        if ((flags & 0x1000) != 0) {
            do {
                if (updating) {
                    long currentFrameStart = System.currentTimeMillis();
                    logic.updateGame();
                    repaint();
                    serviceRepaints();
                    // serviceRepaints finishes painting before the clock is read, so frameTime
                    // covers both update and paint.
                    frameTime = Math.abs(System.currentTimeMillis() - currentFrameStart);
                    // frame time relative to a 50 ms frame, 16.16 fixed point, clamped to 1..4
                    int frameScale = ((int) frameTime << 16) / 50;
                    // Example: a 100 ms frame gives (100 << 16) / 50 = 131072, a scale of 2; a 30
                    // ms frame is raised to 65536.
                    if (frameScale < 65536) {
                        frameScale = 65536;
                    } else if (frameScale > 262144) {
                        frameScale = 262144;
                    }
                    logic.frameScale = frameScale;
                }
                // lastFrameStart starts at 0, so the first tick never sleeps; after that each tick
                // is padded out to 50 ms.
                long elapsedTime = System.currentTimeMillis() - lastFrameStart;
                if (elapsedTime < 50) {
                    try {
                        Thread.sleep(50 - elapsedTime);
                    } catch (Exception e1) {
                    }
                }
                lastFrameStart = System.currentTimeMillis();
            } while (running);
        } else {
            synchronized (this) {
                try {
                    this.wait(sleepMillis);
                } catch (Exception e1) {
                }
            }
            logic.onCommand(flags | 0x400, false);
        }
    }

    public void hideNotify() {
        logic.pauseApp();
    }

    public void showNotify() {
    }

}
