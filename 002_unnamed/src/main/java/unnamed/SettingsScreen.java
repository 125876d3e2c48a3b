package unnamed;

/**
 * The settings. Minimal for now.
 */
public class SettingsScreen extends AppCanvas {
    public SettingsScreen(AppCanvas parent) {
        super(parent);
    }
}
