package unnamed;

/**
 * Asks for a search word and calls the parent's search(word, forward, all). Minimal for now.
 */
public class SearchInputPage extends AppCanvas {
    public SearchInputPage(AppCanvas parent) {
        super(parent);
    }
}
