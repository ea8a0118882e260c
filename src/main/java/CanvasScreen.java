/*
 * Binds game screens to one shared MIDP GameCanvas. The first CanvasScreen built creates the
 * static lock and CanvasSurface. show makes a screen the surface's owner and hide detaches it, and
 * the surface forwards key and command events to the current owner. Only one held key is tracked,
 * so a new press first releases the previous one. Repaints go through requestFlush, which merges
 * requests into one AppManager.runLater task that paints and flushes only while the screen is
 * still current.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class CanvasScreen {
    /**
     * Shared by all screens; show, hide and the key handlers synchronize on it, so those never
     * interleave.
     */
    private static Object lock;
    /**
     * Takes dirtyRect and resets flushCount, then paints only if the screen is current. It checks
     * again before flushing because the screen may lose focus while painting; with no dirty
     * rectangle the whole canvas is flushed.
     */
    private final Runnable flushTask = new Runnable(){

        public synchronized void run() {
            int[] dirty = CanvasScreen.this.dirtyRect;
            CanvasScreen.this.dirtyRect = null;
            // A zero count means an earlier run already served the pending requests.
            if (CanvasScreen.this.flushCount == 0) {
                return;
            }
            CanvasScreen.this.flushCount = 0;
            if (CanvasScreen.this.isActive()) {
                Painter painter = CanvasScreen.this.createGraphics();
                if (dirty != null) {
                    painter.setClip(dirty[0], dirty[1], dirty[2], dirty[3]);
                }
                CanvasScreen.this.renderFrame(painter, dirty);
                if (CanvasScreen.this.isActive()) {
                    if (dirty != null) {
                        canvas.flushGraphics(dirty[0], dirty[1], dirty[2], dirty[3]);
                    } else {
                        canvas.flushGraphics();
                    }
                }
            }
        }
    };
    private volatile int[] dirtyRect = null;
    /**
     * Counts requests since the last run; only the step from 0 to 1 schedules the task.
     */
    private volatile int flushCount = 0;
    public volatile int pressedKey = 0;
    private String title = null;
    private boolean shown = false;
    private CommandHandler listener = null;
    private boolean fullscreen = false;
    private Command leftAction = null;
    private Command rightAction = null;
    private Command leftCommand = null;
    private Command rightCommand = null;
    /**
     * One surface for every screen, created by the first constructor call.
     */
    public static CanvasSurface canvas;

    public final Displayable getDisplayable() {
        return canvas;
    }

    public final boolean isCurrent() {
        // requestFlush, key handling and command handling all act only while this holds: the
        // screen is the manager's scene and the app is not paused.
        if (AppManager.getCurrentScene() == this && !AppManager.isPaused()) {
            return true;
        }
        return false;
    }

    public abstract void paint(Painter painter);

    public Painter createGraphics() {
        return canvas.createGraphics();
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        if (this.isCurrent()) {
            canvas.applyFullscreen(fullscreen);
            this.requestFlush();
        }
    }

    /**
     * Returns true for any non-null command when a listener exists, even if the listener throws,
     * since the exception is swallowed.
     */
    public final boolean dispatchCommand(Command command) {
        CommandHandler listener = this.listener;
        if (command == null || listener == null) {
            return false;
        }
        try {
            listener.onCommand(command, this);
        }
        catch (Throwable t) {
            // empty catch block
        }
        return true;
    }

    public final boolean isActive() {
        return this.isCurrent();
    }

    /**
     * Falls back to 0 if the platform call throws.
     */
    public int mapGameAction(int keyCode) {
        int action = 0;
        try {
            action = canvas.getGameAction(keyCode);
        }
        catch (Throwable throwable) {
            // empty catch block
        }
        return action;
    }

    public void onDeactivate() {
    }

    public void onActivate() {
    }

    public void onKeyPress(int keyCode) {
    }

    public void onKeyRelease(int keyCode) {
    }

    /**
     * The surface is installed as command listener only when this screen has a listener; otherwise
     * commands go nowhere.
     */
    private final void attach() {
        canvas.owner = this;
        canvas.applyFullscreen(this.fullscreen);
        this.addCommands();
        canvas.setCommandListener(this.listener == null ? null : canvas);
    }

    /**
     * Reverses attach; once owner is null the surface drops key and command events.
     */
    private final void detach() {
        canvas.setCommandListener(null);
        this.removeCommands();
        canvas.owner = null;
    }

    /**
     * The shown flag turns repeat calls into no-ops; quiet skips the immediate paint and repaint.
     */
    public final void show(boolean quiet) {
        synchronized (lock) {
            if (!this.shown) {
                this.shown = true;
                this.attach();
                this.onActivate();
                if (!quiet) {
                    this.renderFrame(this.createGraphics(), null);
                    canvas.repaint();
                }
            }
        }
    }

    public final void hide(boolean pause) {
        synchronized (lock) {
            if (this.shown) {
                this.shown = false;
                this.onDeactivate();
                this.detach();
            }
        }
    }

    /**
     * Exceptions from paint are swallowed, so they never reach show or the flush task.
     */
    public final void renderFrame(Painter painter, int[] dirty) {
        try {
            this.paint(painter);
        }
        catch (Throwable t) {
            // empty catch block
        }
    }

    /**
     * Three calls before the task runs raise flushCount to 3 but schedule it once, giving a single
     * paint.
     */
    public final void requestFlush() {
        if (!this.isActive()) {
            return;
        }
        synchronized (this.flushTask) {
            this.dirtyRect = null;
            if (this.flushCount++ == 0) {
                AppManager.runLater(this.flushTask);
            }
        }
    }

    /**
     * Any key still held gets its release callback before the new key's press callback.
     */
    public final void pressKey(int keyCode) {
        synchronized (lock) {
            if (!this.isActive() || keyCode == 0) {
                return;
            }
            this.releaseHeldKey();
            this.pressedKey = keyCode;
            try {
                this.onKeyPress(keyCode);
            }
            catch (Throwable t) {
                // empty catch block
            }
        }
    }

    /**
     * A release for any key other than the held one is ignored.
     */
    public final void releaseKey(int keyCode) {
        synchronized (lock) {
            if (!this.isActive() || keyCode == 0 || this.pressedKey != keyCode) {
                return;
            }
            boolean matched = keyCode == this.pressedKey;
            this.pressedKey = 0;
            if (matched) {
                try {
                    this.onKeyRelease(keyCode);
                }
                catch (Throwable t) {
                    // empty catch block
                }
            }
        }
    }

    /**
     * Called from pressKey and handleCommand; Java locks are reentrant, so holding the lock
     * already does not block. An exception from onKeyRelease here is not caught and reaches the
     * caller.
     */
    private final void releaseHeldKey() {
        synchronized (lock) {
            if (this.pressedKey != 0) {
                int k = this.pressedKey;
                this.pressedKey = 0;
                this.onKeyRelease(k);
            }
        }
    }

    /**
     * Releases any held key before mapping the platform command to the left or right action.
     */
    public final void handleCommand(Command command) {
        if (!this.isActive() || command == null) {
            return;
        }
        this.releaseHeldKey();
        if (command == this.leftCommand) {
            this.dispatchCommand(this.leftAction);
        } else if (command == this.rightCommand) {
            this.dispatchCommand(this.rightAction);
        }
    }

    private final void removeCommands() {
        if (this.leftCommand != null) {
            canvas.removeCommand(this.leftCommand);
        }
        if (this.rightCommand != null) {
            canvas.removeCommand(this.rightCommand);
        }
    }

    private final void addCommands() {
        if (this.leftCommand != null) {
            canvas.addCommand(this.leftCommand);
        }
        if (this.rightCommand != null) {
            canvas.addCommand(this.rightCommand);
        }
    }

    /**
     * The static lock and surface stay null until the first screen is constructed.
     */
    public CanvasScreen() {
        if (lock == null) {
            lock = new Object();
        }
        if (canvas == null) {
            canvas = new CanvasSurface();
        }
    }

    protected static final class CanvasSurface
    extends GameCanvas
    implements CommandListener {
        /**
         * Each handler reads this volatile field once into a local, so a concurrent detach cannot
         * null it between the check and the call.
         */
        public volatile CanvasScreen owner = null;
        public final int width = 240;
        public final int height = 266;
        public int fullHeight;
        private final int[] buffer = new int[4];
        private boolean fullscreenMode = false;

        @Override
        public void hideNotify() {
            AppManager.onHidden(this);
        }

        @Override
        public void showNotify() {
            AppManager.onShown(this);
        }

        @Override
        public void keyPressed(int keyCode) {
            CanvasScreen owner = this.owner;
            if (owner == null) {
                return;
            }
            owner.pressKey(keyCode);
        }

        @Override
        public void keyReleased(int keyCode) {
            CanvasScreen owner = this.owner;
            if (owner == null) {
                return;
            }
            owner.releaseKey(keyCode);
        }

        public Painter createGraphics() {
            return new Painter(this.getGraphics());
        }

        @Override
        public void commandAction(Command command, Displayable displayable) {
            CanvasScreen owner = this.owner;
            if (owner == null) {
                return;
            }
            owner.handleCommand(command);
        }

        /**
         * Calls setFullScreenMode only on a change; because fullscreenMode starts false, the
         * constructor's request for true takes effect.
         */
        public final void applyFullscreen(boolean fullscreen) {
            if (fullscreen != this.fullscreenMode) {
                this.fullscreenMode = fullscreen;
                this.setFullScreenMode(fullscreen);
            }
        }

        public CanvasSurface() {
            // Passing false lets the platform deliver key events to keyPressed and keyReleased.
            super(false);
            this.applyFullscreen(true);
            this.fullHeight = 320;
        }
    }
}
