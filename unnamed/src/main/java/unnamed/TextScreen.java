package unnamed;

import com.nttdocomo.net.URLEncoder;
import com.nttdocomo.ui.Dialog;
import com.nttdocomo.ui.Display;

import w2ch.app.W2Ch;

/**
 * A text with links: one the program made (local: posts of a ThreadReader), or a page, PDF or
 * image through the server's web (an image opens in an ImagePage). Selecting a link opens it:
 * an anchor or ID in the reader, a thread or board in the program, a URL in a new TextScreen.
 */
public class TextScreen extends AppCanvas {
    private static final String[] MENU = {"1:先頭", "3:\uff8c\uff9e\uff6f\uff78\uff8f\uff70\uff78登録", "9:最後"};
    private static final String[] LOCAL_MENU = {"1:先頭", "9:最後"};

    /** The page shown, null for a local text. */
    protected String url = null;
    protected String referer = null;
    private String title = "【\uff83\uff77\uff7d\uff84】";

    public TextScreen(AppCanvas parent) {
        super(parent);
    }

    /** A text the program gives with showText (local: its links lead back to the parent reader). */
    public TextScreen(AppCanvas parent, boolean local) {
        super(parent);
    }

    public String getTitle() {
        return title;
    }

    /**
     * The server's web for the URL (a URL of the server itself as it is): the page as text, or
     * the image made to fit the screen; extra adds parameters.
     */
    static String webUrl(String url, String referer, String extra) {
        String server = W2Ch.getServerUrl();
        // URLs on the server itself are fetched as they are, not wrapped again.
        if (url.startsWith(server)) {
            return url;
        }
        String[] login = W2Ch.loginInfo();
        // w and h are the screen width and the height less two lines, the size an image is fitted
        // to. extra goes last without encoding, so it must begin with &.
        return server + "web?url=" + URLEncoder.encode(url) + (referer == null ? "" : "&ref=" + URLEncoder.encode(referer))
            + "&utn=" + (login == null ? "" : URLEncoder.encode(login[0])) + "&w=" + Utils.getScreenWidth()
            + "&h=" + (Display.getHeight() - 2 * lineHeight()) + extra;
    }

    /** Loads the URL through the server. */
    public void load(final String url, final String referer) {
        this.url = url;
        this.referer = referer;
        // The URL serves as title until the text gives its own.
        title = url;
        startTask(new Response(this) {
            protected void execute() throws Exception {
                byte[] body = request(webUrl(url, referer, ""), null);
                // Any status but 200 is an error, with the status and URL in its message.
                if (status != 200) {
                    throw new Exception("ページを取得できません(" + status + ")\n" + url);
                }
                String type = header("Content-Type");
                // Images are told by Content-Type alone; every other type is shown as text.
                if (type != null && type.startsWith("image")) {
                    showImage(body);
                } else {
                    // Decoded with the platform's default encoding.
                    String text = new String(body);
                    if (type != null && type.startsWith("text/html")) {
                        text = fromHtml(text);
                    }
                    // A 【…】 heading that starts within the first two characters becomes the title.
                    int open = text.indexOf('【');
                    if (open >= 0 && open < 2 && text.indexOf('】') > open) {
                        title = text.substring(open, text.indexOf('】') + 1);
                    }
                    showText(text);
                    refresh();
                }
            }
        });
    }

    /** HTML (the server's osusume): its anchors become links, br new lines; other tags are dropped. */
    static String fromHtml(String html) {
        StringBuffer text = new StringBuffer();
        int link = 0;
        int from = 0;
        for (int open = html.indexOf('<'); open >= 0; open = html.indexOf('<', from)) {
            int close = html.indexOf('>', open);
            // An unclosed < ends the scan, and the rest is appended as it is.
            if (close < 0) {
                break;
            }
            text.append(html.substring(from, open));
            String tag = html.substring(open + 1, close);
            // An anchor is taken to run up to the next closing tag. Its text is that span, and the
            // scan resumes after that closing tag's >.
            int href = tag.indexOf("href=\"");
            int end = html.indexOf("</", close);
            from = close + 1;
            if (href >= 0 && end >= 0) {
                href += "href=\"".length();
                // Links are numbered from 0 in page order.
                LinkText.appendLink(link++, tag.substring(href, tag.indexOf('"', href)), html.substring(close + 1, end), text);
                from = html.indexOf('>', end) + 1;
            } else if (tag.toLowerCase().startsWith("br")) {
                text.append('\n');
            }
        }
        return text.append(html.substring(from)).toString();
    }

    /** An image came: shown in an ImagePage instead of this screen. */
    protected void showImage(byte[] jpeg) {
        // This screen is released, and the image page gets this screen's parent as its own parent.
        release();
        ImagePage page = new ImagePage(getParentScreen());
        DisplayManager.setCurrent(page);
        page.show(url, jpeg);
    }

    public void showText(String text) {
        // Every new text starts at the top with its first link selected.
        getViewState().scrollTop = 0;
        getViewState().selected = LinkText.firstLink(text);
        super.showText(text);
    }

    protected String[] getMenuItems() {
        return url == null ? LOCAL_MENU : MENU;
    }

    protected void onCommand(int type, int key) {
        // Key 3 bookmarks only a loaded page; for a local text it goes to the default handling.
        if (type == Display.KEY_PRESSED_EVENT && key == 3 && url != null) {
            WebItem item = new WebItem();
            item.title = title;
            item.url = url;
            getApp().getWebBookmarks().addBookmark(item);
            showPopup(new ErrorMessage("登録しました", Dialog.DIALOG_INFO));
            return;
        }
        super.onCommand(type, key);
    }

    protected void onSelect(int index, String target) {
        AppCanvas parent = getParentScreen();
        String[] spec = parseSpec(target);
        // Anchors and IDs go back to the reader only when the parent is a ThreadReader. This
        // screen closes first.
        if (parent instanceof ThreadReader && (target.startsWith(">>") || target.startsWith("ID:"))) {
            confirmClose();
            if (target.startsWith(">>")) {
                ((ThreadReader) parent).jumpToReference(target);
            } else {
                ((ThreadReader) parent).showPostsById(target);
            }
        } else if (target.startsWith("color")) {
            openColor(target);
        } else if (isThreadUrl(target)) {
            getApp().openThread(this, target, null);
        } else if (spec != null) {
            openBoard(this, spec[2], spec, "");
        } else if (target.startsWith("http")) {
            // This page's URL goes along as the referer.
            TextScreen screen = new TextScreen(this);
            DisplayManager.setCurrent(screen);
            screen.load(target, url);
        }
    }
}
