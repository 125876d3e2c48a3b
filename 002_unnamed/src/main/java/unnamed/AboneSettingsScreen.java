package unnamed;

/**
 * A thread's NG words. Minimal for now.
 */
public class AboneSettingsScreen extends AppCanvas {
    public AboneSettingsScreen(AppCanvas parent, String[] aboneLists) {
        super(parent);
    }
}
