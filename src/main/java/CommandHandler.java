import javax.microedition.lcdui.Command;

/**
 * Handles a command fired on a screen.
 */
public interface CommandHandler {
    /**
     * Returns nothing, so the caller cannot tell whether the command was handled.
     */
    void onCommand(Command cmd, CanvasScreen screen);
}
