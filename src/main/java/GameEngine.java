import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet and its PlatformHost: builds the screen, sound, controller and menu objects, runs the
 * game loop on its own thread, and holds the record store, resource reads and number helpers that
 * the other classes share. AppManager drives the lifecycle.
 */
public class GameEngine extends MIDlet implements PlatformHost, Runnable {
    public SpriteScreen screen;
    public SoundManager sound;
    public GameCanvasController controller;
    public MenuScreen menu;
    /**
     * Application properties Game-Demo (0 off, 1 demo, 2 demo with a buy item), Game-Demo-URL,
     * Game-UpSell (0 off, 1 info page, 2 open the URL), Game-UpSell-URL and Game-Cheats (0 or 1).
     * Absent means off.
     */
    public boolean demoEnabled;
    public int demoMode;
    public String demoUrl;
    public boolean upSellEnabled;
    public int upSellMode;
    public String upSellUrl;
    public boolean cheatsEnabled;
    public volatile boolean stopped = false;
    private volatile Thread loop;
    private final Random random = new Random();

    protected void startApp() {
        AppManager.initialize(this);
        AppManager.start();
    }

    protected void pauseApp() {
        AppManager.pause();
    }

    protected void destroyApp(boolean unconditional) {
        AppManager.destroy(unconditional);
    }

    public MIDlet getMidlet() {
        return this;
    }

    public String getProperty(String key) {
        return this.getAppProperty(key);
    }

    public boolean openUrl(String url) throws ConnectionNotFoundException {
        return this.platformRequest(url);
    }

    /**
     * First start: builds and wires the game objects, reads the properties and starts the loop.
     */
    public void create() {
        this.screen = new SpriteScreen(true);
        this.sound = new SoundManager();
        this.controller = new GameCanvasController();
        this.menu = new MenuScreen();
        String value = AppManager.getProperty("Game-Demo");
        this.demoMode = value == null ? 0 : Integer.parseInt(value.trim());
        this.demoEnabled = this.demoMode != 0;
        this.demoUrl = AppManager.getProperty("Game-Demo-URL");
        value = AppManager.getProperty("Game-UpSell");
        this.upSellMode = value == null ? 0 : Integer.parseInt(value.trim());
        this.upSellEnabled = this.upSellMode != 0;
        this.upSellUrl = AppManager.getProperty("Game-UpSell-URL");
        value = AppManager.getProperty("Game-Cheats");
        this.cheatsEnabled = value != null && Integer.parseInt(value.trim()) != 0;
        this.controller.attach(this);
        this.sound.init(this);
        this.menu.bindModel(this);
        this.loop = new Thread(this);
        this.loop.start();
    }

    /**
     * Every start and resume: a stage that was running comes back under the pause menu.
     */
    public void onStart() {
        this.onPause();
    }

    /**
     * Ends the loop. Called from the host, it waits while the loop saves and leaves; the loop then
     * skips its own terminate.
     */
    public void onDestroy(boolean unconditional) {
        Thread t = this.loop;
        this.loop = null;
        this.stopped = true;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Quits: the exit steps run, then the host is told the MIDlet is done.
     */
    public void exit() {
        AppManager.destroy(true);
        this.notifyDestroyed();
    }

    public void run() {
        this.screen.init(this);
        this.controller.restart();
        while (!this.stopped) {
            this.controller.runFrame();
            this.controller.waitFrame();
        }
        this.controller.stop();
        if (this.loop != null) {
            AppManager.terminate();
        }
    }

    /**
     * Opens the in-game pause menu over a running stage that is not already paused.
     */
    public void onPause() {
        GameCanvasController c = this.controller;
        if (c != null && c.state == 4 && c.stage != null && !c.stage.paused && !c.stage.loading) {
            this.menu.loadResources();
            this.menu.requestState(MenuScreen.STATE_PAUSE);
            c.stage.paused = true;
        }
    }

    /**
     * With sizeOnly the resource's size; otherwise buf is filled from byte offset on and the count
     * read is returned.
     */
    public int getDataLength(String name, byte[] buf, boolean sizeOnly, int length, int offset) {
        if (sizeOnly) {
            return AppManager.resourceSize(name);
        }
        byte[] data = AppManager.readBytes(name, offset, buf);
        return data == null ? 0 : data.length;
    }

    /**
     * Copies the saved record into buf; false, with buf untouched, when there is none.
     */
    public boolean loadRecord(byte[] buf) {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            try {
                if (store.getNumRecords() == 0) {
                    return false;
                }
                byte[] data = store.getRecord(1);
                System.arraycopy(data, 0, buf, 0, Math.min(data.length, buf.length));
                return true;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return false;
        }
    }

    public boolean saveRecord(byte[] buf) {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(buf, 0, buf.length);
                } else {
                    store.setRecord(1, buf, 0, buf.length);
                }
                return true;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return false;
        }
    }

    public int abs(int value) {
        return value < 0 ? -value : value;
    }

    public int sign(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    public int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    public int ceilDiv(int a, int b) {
        return (a + b - 1) / b;
    }

    /**
     * Uniform in 0..n-1; 0 when n is 0 or less.
     */
    public int randomBelow(int n) {
        return n <= 0 ? 0 : this.random.nextInt(n);
    }

    public int nextRandomByte() {
        return this.random.nextInt(256);
    }

    /**
     * Sine times 4096 of a binary angle: the whole int range is one turn.
     */
    public int sinSample(int angle) {
        return (int) (Math.sin(angle * (Math.PI / 2147483648.0)) * 4096);
    }

    /**
     * Moves current a step of the way toward target, step eighths of the distance but at least
     * one unit, so a larger step is faster and target is always reached.
     */
    public int roundToStep(int target, int current, int step) {
        int delta = (target - current) * step >> 3;
        if (delta == 0) {
            delta = this.sign(target - current);
        }
        return current + delta;
    }

    public void fillShorts(short[] values, short value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = value;
        }
    }

    public void clearInts(int[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
    }

    public void clearBytes(byte[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
    }
}
