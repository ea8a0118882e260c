/*
 * Declares what a MIDlet host supplies: lifecycle hooks for create, start, destroy, pause and
 * exit, plus access to the MIDlet, its properties and URL opening.
 */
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

    boolean openUrl(String url) throws ConnectionNotFoundException;

    void onDestroy(boolean unconditional) throws MIDletStateChangeException;
    void onStart() throws MIDletStateChangeException;

    void exit();

    void create();
}
