/*
 * Plays audio clips on one background thread, which owns a queue of up to 30 clips with open MIDP
 * Players. Callers post a command byte under the worker monitor and wake the thread. On each pass
 * the worker handles the command, starts at most one queued clip that still has plays owed,
 * notifies doneLock, and then waits a few milliseconds. drain and resume stop and restart sound
 * across an application pause, and shutdown ends the thread. Instances double as clips, while the
 * instance built for the worker holds the queue.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class PlayerCache implements AudioClip, Runnable {
    /**
     * Worker wait in milliseconds between passes. It also sets the 40 ms ((5 + 5) << 2) that flush
     * and drain wait for a pass.
     */
    private static int pollInterval = 5;
    /**
     * Whether any player was started on the last pass; read by getPlayingState.
     */
    private static boolean playing = false;
    /**
     * Pending command, overwritten by each setCommand. If two arrive during one wait, only the
     * last is handled.
     */
    private static byte command = 0;
    private static PlayerCache current = null;
    /**
     * While set, the worker starts no player. drain and shutdown set it, and resume clears it.
     */
    private static volatile boolean suspended = false;
    private static boolean running = false;
    /**
     * Marks a drain or resume in progress. It steers command 1 into holding the queue and command
     * 3 into releasing it.
     */
    private static boolean flushing = false;
    /**
     * Set for one pass when a held queue is released, so clips with autoRewind off are rewound
     * instead of replayed.
     */
    private static boolean rewindRequested = false;
    /**
     * The worker runs on its own PlayerCache instance, and only that instance's queue and
     * holdQueue are used.
     */
    private static Thread worker = new Thread(new PlayerCache());
    private static Object doneLock = new Object();
    private String resourcePath;
    private byte[] data;
    private int dataOffset;
    private int dataLength;
    private int loopCount;
    /**
     * Plays still owed: a positive count counts down, -1 loops, and 0 means nothing is pending.
     */
    private int playCount;
    private boolean autoRewind = true;
    private String mimeType;
    private Player player;
    private int capacity = 30;
    /**
     * Clips with live players, ordered oldest request first. The first element is closed when a
     * new clip arrives at capacity.
     */
    private Vector queue = new Vector<>(this.capacity);
    /**
     * While true the worker starts nothing. A drain sets it, and the next resume clears it.
     */
    private boolean holdQueue = false;

    static {
        worker.start();
    }

    /**
     * Prefixes a slash, which AppManager.openResource strips again when the player is created.
     */
    public static AudioClip createSource(String resourcePath, String mimeType) {
        String path = "/" + resourcePath;
        return new PlayerCache(path, mimeType);
    }

    /**
     * Must be called while holding the worker monitor, as every caller here does; otherwise
     * notifyAll throws IllegalMonitorStateException.
     */
    private static void setCommand(byte cmd) {
        command = cmd;
        worker.notifyAll();
    }

    public static int getPlayingState() {
        int i;
        synchronized (worker) {
            i = playing ? 1 : 0;
        }
        return i;
    }

    /**
     * Stops, rewinds and clears all queued clips through command 1, then waits up to 40 ms for the
     * worker to finish a pass. A timeout returns without any confirmation.
     */
    public static void flush() {
        synchronized (worker) {
            setCommand((byte) 1);
        }
        synchronized (doneLock) {
            try {
                doneLock.wait((pollInterval + 5) << 2);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Each call sets the clip's loopCount: -1 loops forever, otherwise the clip gets one play.
     * While suspended, everything is flushed first, and a null clip stops all sound.
     */
    public static void setCurrentSource(AudioClip clip, boolean overrideLoop) {
        if (suspended) {
            flush();
        }
        if (clip != null) {
            synchronized (worker) {
                ((PlayerCache) clip).loopCount = overrideLoop ? -1 : 1;
                current = (PlayerCache) clip;
                setCommand((byte) 3);
            }
            return;
        }
        flush();
        synchronized (worker) {
            current = null;
            setCommand((byte) 3);
        }
    }

    /**
     * Stops playing clips in place, keeps their owed plays and holds the queue. For example, a
     * one-shot clip that was started has playCount 0; stopping it raises the count to 1, so resume
     * plays it again from where it stopped.
     */
    public static final void drain() {
        flushing = true;
        suspended = true;
        synchronized (worker) {
            setCommand((byte) 1);
        }
        synchronized (doneLock) {
            try {
                doneLock.wait((pollInterval + 5) << 2);
            } catch (Throwable e) {
            }
        }
        flushing = false;
    }

    /**
     * Does nothing unless a drain suspended playback. The released clips restart on the worker's
     * next pass.
     */
    public static final void resume() {
        if (!suspended) {
            return;
        }
        flushing = true;
        suspended = false;
        synchronized (worker) {
            setCommand((byte) 3);
        }
    }

    /**
     * Joins the worker after command 4 closes the players. The thread is started once in the
     * static block, so no later command is handled.
     */
    public static final void shutdown() {
        suspended = true;
        synchronized (worker) {
            setCommand((byte) 4);
        }
        try {
            if (worker.isAlive()) {
                worker.join();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * With autoRewind false, a clip stopped by drain is rewound on resume rather than played
     * again.
     */
    public static final void setAutoRewind(AudioClip clip, boolean autoRewind) {
        if (clip != null) {
            ((PlayerCache) clip).autoRewind = autoRewind;
        }
    }

    public PlayerCache() {
    }

    private PlayerCache(String resourcePath, String mimeType) {
        this.resourcePath = resourcePath;
        this.mimeType = mimeType;
    }

    @Override // java.lang.Runnable
    public void run() {
        // The whole loop holds the worker monitor and releases it only inside wait, so callers can
        // post commands only between passes.
        running = true;
        synchronized (worker) {
            do {
                // 1 = stop all, 2 = prefetch current, 3 = play current, 4 = shut down
                switch (command) {
                    case 1:
                        // On the drain path, current is cleared and players stop in place with
                        // their owed plays kept. A plain flush stops, rewinds and clears them all.
                        if (this.queue.size() > 0) {
                            if (flushing) {
                                current = null;
                                refreshPlayers(this.queue, true, false, false);
                                this.holdQueue = true;
                                break;
                            } else {
                                refreshPlayers(this.queue, true, true, true);
                                break;
                            }
                        } else {
                            break;
                        }
                    case 2:
                        // A prefetch is skipped when the queue is full; otherwise it continues in
                        // case 3, where a new clip gets playCount 0 and is loaded but not started.
                        if (this.queue.size() == this.capacity) {
                            break;
                        }
                    case 3:
                        if (this.holdQueue && flushing) {
                            rewindRequested = true;
                            this.holdQueue = false;
                        } else if (current == null) {
                            refreshPlayers(this.queue, true, true, false);
                        } else if (this.queue.contains(current)) {
                            // A clip already queued is moved to the end, so eviction removes the
                            // least recently requested clip. The other clips are stopped, rewound
                            // and cleared.
                            this.queue.removeElement(current);
                            refreshPlayers(this.queue, true, true, true);
                            if (current.loopCount == -1) {
                                current.playCount = -1;
                            } else {
                                PlayerCache playerCache = current;
                                playerCache.playCount++;
                            }
                            this.queue.addElement(current);
                        } else {
                            refreshPlayers(this.queue, true, true, true);
                            // At capacity, the oldest clip's player is closed and dropped to make
                            // room.
                            if (this.queue.size() == this.capacity) {
                                try {
                                    ((PlayerCache) this.queue.firstElement()).player.close();
                                    ((PlayerCache) this.queue.firstElement()).player = null;
                                    this.queue.removeElement(this.queue.firstElement());
                                } catch (Throwable e) {
                                }
                            }
                            // A prefetch gets playCount 0; a play gets the loopCount set by
                            // setCurrentSource.
                            current.playCount = command == 2 ? 0 : current.loopCount;
                            try {
                                // A clip with a byte range plays from memory; otherwise its
                                // resource path is opened through AppManager.
                                if (current.data != null) {
                                    current.player = Manager.createPlayer(new ByteArrayInputStream(current.data, current.dataOffset, current.dataLength), current.mimeType);
                                } else {
                                    current.player = Manager.createPlayer(AppManager.openResource(current.resourcePath), current.mimeType);
                                }
                                if (command == 2) {
                                    try {
                                        if (current.player != null) {
                                            current.player.prefetch();
                                        }
                                    } catch (Throwable e) {
                                    }
                                }
                                // The clip is queued only when its player was created. On failure
                                // (an exception, or no player for its type) the clip is dropped and
                                // the command is lost.
                                if (current.player != null) this.queue.addElement(current);
                            } catch (Throwable e) {
                            }
                        }
                        // A resume after a drain that held nothing leaves no hold to release, so
                        // flushing is cleared here too.
                        flushing = false;
                        break;
                    case 4:
                        // Stops and closes the players, then returns, ending the thread that
                        // shutdown joins.
                        for (int i = 0; i < this.queue.size(); i++) {
                            if (this.queue.elementAt(i) != null) {
                                try {
                                    running = false;
                                    Player tempClip = ((PlayerCache) this.queue.elementAt(i)).player;
                                    tempClip.stop();
                                    tempClip.close();
                                    playing = false;
                                } catch (Throwable e) {
                                }
                            }
                        }
                        return;
                }
                // The command is consumed before the play scan.
                command = (byte) 0;
                boolean result = false;
                if (!this.holdQueue) {
                    // Scans oldest first, starts only the first non-started clip with plays owed,
                    // then stops scanning; a finite count drops by one for each start. Player
                    // states 400 and 300 are STARTED and PREFETCHED.
                    for (int i2 = 0; i2 < this.queue.size(); i2++) {
                        if (this.queue.elementAt(i2) != null) {
                            PlayerCache tempHandle = (PlayerCache) this.queue.elementAt(i2);
                            Player tempClip2 = tempHandle.player;
                            if (tempClip2.getState() == 400) {
                                result = true;
                            }
                            if (rewindRequested && !tempHandle.autoRewind && (tempHandle.playCount != 0 || tempHandle.playCount == -1)) {
                                tempHandle.playCount = 0;
                                try {
                                    if (tempClip2.getState() == 300) {
                                        tempClip2.setMediaTime(0L);
                                    }
                                } catch (Throwable e) {
                                }
                            } else if (tempHandle.playCount != 0 || tempHandle.playCount == -1) {
                                try {
                                    if (tempClip2.getState() != 400) {
                                        if (tempHandle.playCount != -1) {
                                            tempHandle.playCount--;
                                        }
                                        // While suspended, the owed play is still counted down,
                                        // but the player is not started.
                                        if (!suspended) {
                                            tempClip2.start();
                                            result = true;
                                        }
                                        break;
                                    }
                                } catch (Throwable e) {
                                }
                            }
                        }
                    }
                }
                playing = result;
                rewindRequested = false;
                try {
                    // Wakes any flush or drain waiting for the pass, then waits up to pollInterval
                    // or until setCommand notifies.
                    synchronized (doneLock) {
                        doneLock.notifyAll();
                    }
                    worker.wait(pollInterval);
                } catch (Throwable e) {
                }
                for (int i3 = 0; i3 < this.queue.size(); i3++) {
                    PlayerCache tempHandle2 = (PlayerCache) this.queue.elementAt(i3);
                    // A finished clip with no pending plays loses its loop count, so a later drain
                    // gives it one play rather than a loop. The current clip is spared while a
                    // command is pending.
                    if (tempHandle2.player.getState() != 400 && ((command == 0 || tempHandle2 != current) && tempHandle2.playCount == 0)) {
                        tempHandle2.loopCount = 0;
                    }
                }
            } while (running);
        }
    }

    /**
     * Stops started players when stop or rewind is set. Stopping leaves a player prefetched, so
     * the rewind check that follows catches it too. resetPriority clears owed plays; otherwise a
     * player stopped here gets back the play it was on (or -1 if looping), so it can restart
     * later.
     */
    private void refreshPlayers(Vector queue, boolean stop, boolean rewind, boolean resetPriority) {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.elementAt(i) != null) {
                Player tempClip = ((PlayerCache) queue.elementAt(i)).player;
                boolean stopped = false;
                try {
                    if ((stop || rewind) && tempClip.getState() == 400) {
                        tempClip.stop();
                        playing = false;
                        stopped = true;
                    }
                } catch (Throwable e) {
                }
                try {
                    if (rewind && tempClip.getState() == 300) {
                        tempClip.setMediaTime(0L);
                    }
                } catch (Throwable e) {
                }
                if (resetPriority) {
                    ((PlayerCache) queue.elementAt(i)).playCount = 0;
                } else if (stopped) {
                    if (((PlayerCache) queue.elementAt(i)).loopCount == -1) {
                        ((PlayerCache) queue.elementAt(i)).playCount = -1;
                    } else {
                        PlayerCache playerCache = (PlayerCache) queue.elementAt(i);
                        playerCache.playCount++;
                    }
                }
            }
        }
    }
}
