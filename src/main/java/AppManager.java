/*
 * Runs the application's lifecycle and resource access on top of a PlatformHost. A single
 * AppManager instance, set by its constructor, moves a static state number through start, pause
 * and destroy calls that come from the host and from display show and hide events. These calls
 * keep the host, the shown CanvasScreen and the PlayerCache audio thread in step. Resources are
 * looked up by name in an index loaded on first use from resource "0". Each entry is read from its
 * own file or as a byte range of a numbered container resource, and a nibble-table CRC routine
 * checksums byte ranges.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

public class AppManager {
    /**
     * Host set by initialize; getDisplay and most lifecycle calls go through it, so initialize
     * must run before them.
     */
    public static PlatformHost midlet;
    private static AppManager instance;
    /**
     * Lifecycle number: 0 new, 1 creating, 2 created, 4 started, 3 paused, 5 destroyed, 6 exited
     * after onDestroy. It is volatile so isPaused can read it without taking the lock.
     */
    private static volatile int state = 0;
    /**
     * Scene whose displayable is on screen. Only setScene replaces it, under the instance lock,
     * and start and pause show or hide it.
     */
    private volatile CanvasScreen currentScene = null;
    private static final int[] colors = {16777215, 0, 986895, 16777215, 14540287, 8959};
    private static final char[] punctuation = {',', '.', '@', ':', '*', '&', '?', '\\', '/', '=', '-', '{', '[', '('};
    private static final int[] flags = {1, 1, 0, 1, 1, 0, 1, 0, 0, 1, 1, 0, 0, 0};
    /**
     * Parallel arrays filled by loadIndex, one slot per index entry. resourceNames stays null
     * until the index loads, and findResource uses that as its loaded flag.
     */
    private static String[] resourceNames = null;
    private static short[] resourceFlags = null;
    private static int[] resourceOffsets = null;
    private static int[] resourceLengths = null;
    /**
     * Guards the one-time index load in findResource.
     */
    private static final Object lock = new Object();
    /**
     * Sixteen-entry lookup table for updateCrc, indexed by a 4-bit nibble.
     */
    private static final int[] crcTable = {0, 498536548, 997073096, 651767980, 1994146192, 1802195444, 1303535960, 1342533948, -306674912, -267414716, -690576408, -882789492, -1687895376, -2032938284, -1609899400, -1111625188};

    public static final Display getDisplay() {
        return Display.getDisplay(midlet.getMidlet());
    }

    /**
     * Only the first call creates a GameApp, whose construction is relied on to set instance
     * through this class's constructor. Later calls only replace the host.
     */
    public static final synchronized void initialize(PlatformHost host) {
        midlet = host;
        if (instance == null) {
            new GameApp();
        }
    }

    public AppManager() {
        instance = this;
    }

    /**
     * If midlet.create() throws, the host is told to exit, which destroys the application (state 5),
     * so startApplication then shows nothing.
     */
    private final synchronized void createApplication() {
        state = 1;
        try {
            midlet.create();
            state = 2;
        } catch (Throwable e) {
            midlet.exit();
        }
    }

    /**
     * The state becomes 6 even when onDestroy throws. Audio is shut down only afterwards, so the
     * audio thread is joined after the host is destroyed.
     */
    private final synchronized void exitApplication() {
        try {
            midlet.onDestroy(true);
        } catch (MIDletStateChangeException e) {
        } finally {
            state = 6;
        }
        PlayerCache.shutdown();
    }

    public static void start() {
        instance.startApplication();
    }

    /**
     * Creates the application on the first start. Only a created or paused application goes on to
     * start; in any other state the call does nothing. Audio resumes before onStart, and the scene
     * is shown after it.
     */
    private synchronized void startApplication() {
        if (state == 0) {
            createApplication();
        }
        if (state == 2 || state == 3) {
            state = 4;
            PlayerCache.resume();
            try {
                midlet.onStart();
            } catch (MIDletStateChangeException e) {
            }
            CanvasScreen s = this.currentScene;
            if (s != null) {
                s.show(true);
            }
        }
    }

    public static void pause() {
        instance.pauseApplication();
    }

    /**
     * Only a started application pauses. The finally block sets state 3 even if hiding, notifying
     * or draining throws, so a later start can still run. vibrate(0) turns off any running
     * vibration.
     */
    private synchronized void pauseApplication() {
        if (state == 4) {
            try {
                CanvasScreen s = this.currentScene;
                if (s != null) {
                    s.hide(true);
                }
                midlet.notifyPaused();
                PlayerCache.drain();
                vibrate(0);
            } finally {
                state = 3;
            }
        }
    }

    public static void terminate() {
        midlet.exit();
    }

    public static void destroy(boolean unconditional) {
        instance.destroyApplication();
    }

    /**
     * Marks state 5 first, so later start and pause calls are ignored. Only a created, started or
     * paused application (2, 3, 4) runs exitApplication, and a second destroy finds state 5 and
     * does nothing.
     */
    private synchronized void destroyApplication() {
        int previous = state;
        state = 5;
        try {
            if (previous == 2 || previous == 4 || previous == 3) {
                exitApplication();
            }
        } catch (Throwable e) {
        }
    }

    public static final boolean isPaused() {
        return state == 3;
    }

    /**
     * Display show events start or resume the application. Failures are swallowed so the event
     * callback never throws.
     */
    public static final void onShown(Displayable d) {
        try {
            start();
        } catch (Throwable e) {
        }
    }

    public static final void onHidden(Displayable d) {
        // Only the current scene's displayable triggers pause(); hiding any other screen leaves
        // the state unchanged.
        synchronized (instance) {
            CanvasScreen s = instance.currentScene;
            if (s != null && d == s.getDisplayable()) {
                pause();
            }
        }
    }

    /**
     * The argument is ignored; the shared instance is returned cast to GameApp.
     */
    public static final GameApp asController(Object obj) {
        return (GameApp) instance;
    }

    public static final CanvasScreen getCurrentScene() {
        return instance.currentScene;
    }

    /**
     * Does nothing for null or for the scene already current. The old scene is hidden before the
     * new displayable is set, and show and hide get false here, unlike the true passed by start
     * and pause.
     */
    public static final void setScene(CanvasScreen scene) {
        synchronized (instance) {
            if (instance.currentScene != scene && scene != null) {
                if (instance.currentScene != null) {
                    instance.currentScene.hide(false);
                }
                instance.currentScene = scene;
                getDisplay().setCurrent(scene.getDisplayable());
                scene.show(false);
            }
        }
    }

    /**
     * Negative durations are rejected here. Passing 0 to Display.vibrate turns vibration off.
     */
    public static final boolean vibrate(int durationMs) {
        if (durationMs < 0) {
            throw new IllegalArgumentException();
        }
        return getDisplay().vibrate(durationMs);
    }

    /**
     * Display.callSerially runs r later on the UI event thread, after the pending events.
     */
    public static final void runLater(Runnable r) {
        getDisplay().callSerially(r);
    }

    public static String getProperty(String key) {
        return midlet.getProperty(key);
    }

    public static synchronized boolean openUrl(String url) throws ConnectionNotFoundException {
        return midlet.openUrl(url);
    }

    /**
     * Loops because skip may skip fewer bytes than asked, and a skip of 0 or less is treated as
     * end of stream. An n of 0 or less skips nothing.
     */
    public static final void skipFully(InputStream stream, int n) throws IOException {
        int remaining = n;
        while (remaining > 0) {
            long skipped = stream.skip(remaining);
            if (skipped <= 0) {
                throw new EOFException();
            }
            remaining = (int) (remaining - skipped);
        }
    }

    /**
     * Turns backslashes into slashes and adds a leading slash, the absolute form
     * getResourceAsStream expects. For example, "snd\a.mid" becomes "/snd/a.mid". An empty path
     * stays empty.
     */
    public static final String toResourcePath(String path) {
        char[] chars = path.toCharArray();
        int i = 0;
        while (i < chars.length) {
            if (chars[i] == '\\') {
                chars[i] = '/';
            }
            i++;
        }
        if (i > 0 && chars[0] != '/') {
            return new StringBuffer(String.valueOf('/')).append(new String(chars)).toString();
        }
        return new String(chars);
    }

    /**
     * Builds the index-key form: slashes are normalised and one leading slash is removed, so
     * "/snd/a.mid" and "snd\a.mid" both become "snd/a.mid".
     */
    private static final String toEntryName(String name) {
        char[] chars = name.toCharArray();
        int i = 0;
        while (i < chars.length) {
            if (chars[i] == '/' || chars[i] == '\\') {
                chars[i] = '/';
            }
            i++;
        }
        if (i > 0 && chars[0] == '/') {
            return new String(chars, 1, chars.length - 1);
        }
        return new String(chars);
    }

    /**
     * When sizeOut is given, the call is only a size query: the length is stored and null
     * returned, and no stream is opened.
     */
    private static final byte[] readResource(String path, int offset, int length, byte[] into, int[] sizeOut) {
        if (sizeOut != null) {
            sizeOut[0] = length;
            return null;
        }
        // The lookup goes through the String class, so the path is read from the application's own
        // resources.
        InputStream in = path.getClass().getResourceAsStream(toResourcePath(path));
        if (in == null) {
            return null;
        }
        try {
            // A caller buffer shorter than length caps the read to the buffer's size. Bytes always
            // land starting at index 0.
            byte[] data = into;
            if (data == null) {
                data = new byte[length];
            } else if (length > data.length) {
                length = data.length;
            }
            try {
                skipFully(in, offset);
                int read = 0;
                // read may return fewer bytes than asked, so this loops. Reaching end of stream
                // early returns null rather than a partly filled array.
                while (length > 0) {
                    int got = in.read(data, read, length);
                    if (got >= 0) {
                        read += got;
                        length -= got;
                    } else {
                        return null;
                    }
                }
                return data;
            } catch (Throwable e) {
                return null;
            }
        } finally {
            try {
                in.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Container resources are named by their decimal id; for example, id 3 reads resource "/3".
     */
    private static final byte[] readEntryById(int id, int offset, int length, byte[] into, int[] sizeOut) {
        return readResource(toEntryName(new StringBuffer().append(id).toString()), offset, length, into, sizeOut);
    }

    // Index resource "0": entry count, then per entry its name, container id (-1 = own file), offset and length.
    private static final void loadIndex() throws IOException {
        // If resource "0" is missing, the stream is null and reading fails with an exception,
        // which findResource catches.
        InputStream in = "0".getClass().getResourceAsStream(toResourcePath("0"));
        try {
            DataInputStream reader = new DataInputStream(in);
            int count = reader.readInt();
            resourceNames = new String[count];
            resourceFlags = new short[count];
            resourceOffsets = new int[count];
            resourceLengths = new int[count];
            // Entries are stored back to front, so the first entry read goes to the last slot.
            // With a count of 3, the slots fill in the order 2, 1, 0.
            while (true) {
                int i = count - 1;
                if (count > 0) {
                    resourceNames[i] = reader.readUTF();
                    resourceFlags[i] = reader.readShort();
                    resourceOffsets[i] = reader.readInt();
                    resourceLengths[i] = reader.readInt();
                    count = i;
                } else {
                    return;
                }
            }
        } finally {
            in.close();
        }
    }

    private static final byte[] findResource(String name, int offset, byte[] into, int[] sizeOut) {
        synchronized (lock) {
            if (resourceNames == null) {
                try {
                    loadIndex();
                } catch (Exception e) {
                    // loadIndex may fail after it has assigned the arrays, so the names are reset
                    // here and the next call tries the load again.
                    resourceNames = null;
                }
            }
        }
        if (resourceNames == null) {
            return null;
        }
        for (int i = 0; i < resourceNames.length; i++) {
            if (resourceNames[i].equals(name)) {
                // Offsets are relative to the entry. For example, an entry of length 50 at offset
                // 100 in container 3, asked for at offset 10, reads 40 bytes of "/3" after
                // skipping 110. Entries marked -1 read the named file itself from the given
                // offset.
                return resourceFlags[i] == -1 ? readResource(name, offset, resourceLengths[i] - offset, into, sizeOut) : readEntryById(resourceFlags[i], resourceOffsets[i] + offset, resourceLengths[i] - offset, into, sizeOut);
            }
        }
        // A name not in the index gives null, as does any lookup when the index failed to load.
        return null;
    }

    public static final InputStream openResource(String path) {
        byte[] buf = findResource(toEntryName(path), 0, null, null);
        if (buf == null) {
            return null;
        }
        return new ByteArrayInputStream(buf);
    }

    /**
     * Uses the size-query path of readResource, so no resource bytes are read. An unknown name
     * leaves size[0] at 0.
     */
    public static final int resourceSize(String path) {
        int[] size = new int[1];
        byte[] buf = findResource(toEntryName(path), 0, null, size);
        if (buf == null) {
            return size[0];
        }
        return buf.length;
    }

    /**
     * Reads from offset to the end of the entry, into the given buffer if there is one (capped to
     * its size).
     */
    public static final byte[] readBytes(String path, int offset, byte[] into) {
        return findResource(toEntryName(path), offset, into, null);
    }

    /**
     * Format is an int count, then that many modified-UTF strings. Any read failure, including a
     * negative count, gives null rather than a partial array.
     */
    public static final String[] readStringArray(String name, boolean emptyToNull) {
        InputStream in = openResource(name);
        if (in == null) {
            return null;
        }
        String[] result = null;
        DataInputStream ds = new DataInputStream(in);
        try {
            try {
                int count = ds.readInt();
                result = new String[count];
                for (int i = 0; i < count; i++) {
                    result[i] = ds.readUTF();
                    if (emptyToNull && result[i].length() == 0) {
                        result[i] = null;
                    }
                }
            } finally {
                ds.close();
            }
        } catch (Exception ex) {
            return null;
        }
        return result;
    }

    /**
     * Processes each byte as two 4-bit table steps on a right-shifting register, low nibble first.
     * Passing the previous return value back in continues the checksum over more data.
     */
    public static final int updateCrc(byte[] data, int off, int len, int crc) {
        if (len == 0) {
            return crc;
        }
        int end = off + len;
        for (int i = off; i < end; i++) {
            int iterator = crc ^ (data[i] & 255);
            crc = crcTable[iterator & 15] ^ (iterator >>> 4);
            crc = crcTable[crc & 15] ^ (crc >>> 4);
        }
        return crc;
    }

    /**
     * Starts from all ones and inverts the result, so an empty range gives 0.
     */
    public static final int crc32(byte[] data, int off, int len) {
        return ~updateCrc(data, off, len, -1);
    }
}
