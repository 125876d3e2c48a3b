/*
 * Gives static access to one shared Config and to the scratchpad that AppStorage serves as its
 * file store.
 */
package unnamed;

/**
 * The phone's settings and scratchpad.
 */
public final class Device {
    private static final Config config = new Config();

    public static Config config() {
        return config;
    }

    public static ScratchPad scratchPad() {
        return (ScratchPad) AppStorage.getFileStore();
    }
}
