package unnamed;

/**
 * Switches between the open screens. Minimal for now.
 */
public class ScreenSwitcher extends AppCanvas {
    public ScreenSwitcher(AppCanvas parent) {
        super(parent);
    }
}
