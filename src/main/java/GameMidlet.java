/*
 * Drives a MIDlet game loop by queuing run on the display thread with callSerially and queuing it
 * again at the end of each pass. Lifecycle callbacks only set flags (paused, resumePending,
 * destroyed) that the next pass acts on, so state changes happen on the loop thread.
 * repaintQueued, guarded by synchronization, keeps startApp from queuing a second loop while one
 * is still pending. Subclasses supply update, paint, input and state handling, and update receives
 * a frame time averaged over eight samples.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet implements Runnable {
    private int[] samples;
    private boolean started;
    private boolean destroyForced;
    private long lastTime;
    private boolean resumePending;
    private boolean initialized;
    private int sampleSum;
    private boolean repaintQueued;
    private boolean paused;
    private int sampleIndex;
    public boolean destroyed;
    /**
     * Set by the constructor so static helpers can reach the running MIDlet.
     */
    private static GameMidlet instance;
    private static Thread loopThread;

    public GameMidlet() {
        GameMidlet.instance = this;
        Platform.init(this);
    }
    
    public static GameMidlet getInstance() {
        return instance;
    }
    
    public final void run() {
        try {
            if(!this.initialized) {
                // samples must exist before resetTiming writes to it.
                this.samples = new int[8];
                this.resetTiming();
                Platform.load();
                this.setState(2);
                this.initialized = true;
            }
            
            if(this.resumePending) {
                this.setState(1);
                Platform.setMode(1);
                this.paused = false;
                this.resumePending = false;
                Platform.refresh();
            }
            
            if(!this.paused && !this.destroyed) {
                this.update(this.computeTick());
                Platform.setMode(2);
                Platform.refresh();
                Platform.flush();
            }
            
            // Gives other threads a turn between frames.
            Thread.yield();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Clearing repaintQueued lets a later startApp queue the loop again; otherwise the
            // next pass is queued at once.
            if(this.destroyed || this.paused) {
                synchronized(this) {
                    this.repaintQueued = false;
                }
            } else {
                Display.getDisplay(this).callSerially(this);
            }
        }
        
        // A non-forced destroy, as from requestUrl, ends here on the loop thread with cleanup and
        // notifyDestroyed.
        if(this.destroyed && !this.destroyForced) {
            Platform.halt();
            Platform.release();
            this.setState(3);
            this.notifyDestroyed();
        }
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        Platform.halt();
        Platform.release();
        this.destroyForced = unconditional;
        this.destroyed = true;
        // A forced destroy finishes immediately and waits for any loop thread instead of leaving
        // cleanup to run.
        if(unconditional) {
            this.setState(3);
            try {
                if(loopThread != null) {
                    loopThread.join();
                    loopThread = null;
                }
            } catch(Exception e) {
            }
        }
    }

    public final void pauseApp() {
        // Repeated pause calls are ignored, so pause and halt run once per pause.
        if(!this.paused) {
            Platform.pause();
            Platform.halt();
            this.setState(0);
            Platform.setMode(0);
            this.paused = true;
        }
    }

    public final void startApp() throws MIDletStateChangeException {
        if(this.started && this.paused) {
            // Resetting lastTime keeps the time spent paused out of the first frame sample.
            this.lastTime = System.currentTimeMillis();
            this.resumePending = true;
            synchronized(this) {
                if(this.paused && !this.repaintQueued) {
                    this.repaintQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
        } else if(!this.started) {
            Platform.begin(true);
            synchronized(this) {
                if(!this.repaintQueued) {
                    this.repaintQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            this.started = true;
        }
    }

    public abstract void paint(Graphics g);
    public abstract void update(int i);
    public abstract void postInput(int key, int type);
    public abstract void setState(int state);

    public static Dispatcher createDispatcher() {
        return new Dispatcher();
    }
    
    public final void resetTiming() {
        this.lastTime = System.currentTimeMillis();
        this.sampleIndex = 0;
        
        // Eight samples of 40 make 320, so sampleSum matches the array and the first average is
        // 40.
        for(int i = 0; i < 8; i++) {
            this.samples[i] = 40;
        }
        
        this.sampleSum = 320;
    }
    
    // Average of the last 8 frame durations, each capped at 500 ms.
    public final int computeTick() {
        long currentTime = System.currentTimeMillis();
        int dt = (int)(currentTime - this.lastTime);
        this.lastTime = currentTime;
        // Stored samples are raw, so each is capped again when removed, keeping the sum equal to
        // the capped values. Example: all 40 and a 1000 ms frame give 320 - 40 + 500 = 780,
        // returning 97.
        this.sampleSum -= Math.min(this.samples[this.sampleIndex], 500);
        this.sampleSum += Math.min(dt, 500);
        this.samples[this.sampleIndex] = dt;
        // The + is evaluated before &, so the index wraps from 7 back to 0.
        this.sampleIndex = this.sampleIndex + 1 & 7;
        return this.sampleSum >> 3;
    }

    public static void showScreen(Displayable displayable) {
        Display.getDisplay(instance).setCurrent(displayable);
    }

    public static boolean requestUrl(String url) {
        boolean launched = true;
        try {
            instance.platformRequest(url);
            // After a successful request the app is asked to close without forcing it; any
            // exception from either call makes the result false.
            instance.destroyApp(false);
        } catch(Exception e) {
            launched = false;
        }
        return launched;
    }
}
