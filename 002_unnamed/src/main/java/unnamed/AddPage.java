package unnamed;

/**
 * Registers a BBS as another board. Minimal for now.
 */
public class AddPage extends AppCanvas {
    public AddPage(AppCanvas parent) {
        super(parent);
    }
}
