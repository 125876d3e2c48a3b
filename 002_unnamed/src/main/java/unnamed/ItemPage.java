package unnamed;

/**
 * Moves and deletes the items of a list. Minimal for now.
 */
public class ItemPage extends AppCanvas {
    public ItemPage(AppCanvas parent, ItemList list) {
        super(parent);
    }
}
