import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Host of the running MIDlet.
 */
public interface PlatformHost {

    void notifyPaused();

    MIDlet getMidlet();

    String getProperty(String key);

    /**
     * Declared to throw ConnectionNotFoundException, which callers must handle when opening fails.
     */
    boolean canOpen(String url) throws ConnectionNotFoundException;

    /**
     * Both lifecycle methods may throw MIDletStateChangeException.
     */
    void destroyApp2(boolean unconditional) throws MIDletStateChangeException;
    void startApp2() throws MIDletStateChangeException;

    void resume();

    void pause();
}
