/**
 * Adds no members; all its behaviour is inherited from AppManager.
 */
public final class GameApp extends AppManager {
}
