package unnamed;

/**
 * The list of board names. Minimal for now.
 */
public class ListBoardPage extends AppCanvas {
    public ListBoardPage(AppCanvas parent, String[][] boards) {
        super(parent);
    }
}
