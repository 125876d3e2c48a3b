package unnamed;

import java.util.Vector;

/**
 * Asks for a search word (typed, or one of the search history) and calls the parent's
 * search(word, forward, all): forward, backward or all of them.
 */
public class SearchInputPage extends AppCanvas {
    private String word;

    public SearchInputPage(AppCanvas parent) {
        super(parent);
        word = getApp().getSearchWord();
        // With no word, the word link (0) is selected; otherwise the last direction used: 1
        // forward, 2 backward.
        build(word.length() == 0 ? 0 : getApp().isSearchForward() ? 1 : 2);
    }

    /** The word, the three searches, then the history (links 4 and on). */
    private void build(int selected) {
        StringBuffer text = new StringBuffer("検索語:");
        LinkText.appendLink(0, "", word.length() == 0 ? "(入力)" : word, text);
        text.append('\n');
        LinkText.appendLink(1, "", "↓前方検索", text);
        text.append(' ');
        LinkText.appendLink(2, "", "↑後方検索", text);
        text.append(' ');
        LinkText.appendLink(3, "", "全て", text);
        text.append("\n履歴:\n");
        Vector history = getApp().getSearchHistory();
        for (int n = 0; n < history.size(); n++) {
            // History links start at 4, after the word and the three searches. onSelect treats
            // every index above 3 as a history word and takes its link text.
            LinkText.appendLink(4 + n, (String) history.elementAt(n), text);
            text.append('\n');
        }
        showText(text.toString());
        getViewState().selected = selected;
    }

    public String getTitle() {
        return "【検索】";
    }

    protected void onSelect(int index, String target) {
        if (index == 0) {
            openInput(word, 1);
        } else if (index <= 3) {
            // An empty word makes the three search links do nothing.
            if (word.length() > 0) {
                // This page closes before the parent searches, so the parent shows the result.
                confirmClose();
                getParentScreen().search(word, index == 1, index == 3);
            }
        } else {
            word = target;
            // A chosen history word selects forward search next, as a typed one does.
            build(1);
        }
    }

    public void processIMEEvent(int type, String text) {
        if (type == IME_COMMITTED) {
            word = text;
            build(1);
        }
    }
}
