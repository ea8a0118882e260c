/**
 * Stand-in for the SMS promotion screen of the operator builds, which this build has no service
 * for. GameCore shows it in state 10; it closes at once and draws nothing.
 */
public final class SmsPromo {
    public boolean update() {
        return false;
    }

    public void drawStage() {
    }
}
