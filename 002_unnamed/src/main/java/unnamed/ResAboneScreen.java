package unnamed;

/**
 * NG words from a post. Minimal for now.
 */
public class ResAboneScreen extends AppCanvas {
    public ResAboneScreen(AppCanvas parent, String[] aboneLists, String[] fields) {
        super(parent);
    }
}
