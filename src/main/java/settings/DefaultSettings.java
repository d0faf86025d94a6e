package settings;

/**
 * The app's default settings. DatabaseInitializer constructs it while it writes the first config
 * rows; the defaults themselves are written there.
 */
public class DefaultSettings {
    /**
     * Holds no state; constructing it does nothing on its own.
     */
    public DefaultSettings() {
    }
}
