package unnamed;

/**
 * Posts a reply in the program. Minimal for now.
 */
public class PostForm extends AppCanvas {
    public PostForm(AppCanvas parent, String title, String host, String board, String key, String id, String password, String quote, String number) {
        super(parent);
    }
}
