package unnamed;

import com.nttdocomo.io.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

import w2ch.app.W2Ch;

/**
 * A request to the server in its own thread (run calls execute). Each reply's status and the
 * headers thread-speed, readed-max-resno and max-resno of the last reply that had them are kept
 * (a further block from lobj has none); the session the server names in the header jsessionid
 * goes with every later request as ";jsessionid=ID".
 */
public class Response extends Thread {
    /**
     * Static, so one session is shared by every request of the program.
     */
    private static String session = null;

    public String speed = null;
    public String position = null;
    public String count = null;
    public int status = 0;
    protected final AppCanvas owner;
    private boolean showProgress = true;
    private HttpConnection connection = null;

    public Response(AppCanvas owner) {
        this.owner = owner;
    }

    public void setShowProgress(boolean show) {
        showProgress = show;
    }

    /** Runs execute; the progress is shown on the screen shown when it starts, the screen shown at the end is painted. */
    public void run() {
        // The screen is taken at the start so the status is cleared on the same screen, even if
        // another is shown by then.
        AppCanvas screen = (AppCanvas) DisplayManager.getCurrent();
        try {
            if (showProgress) {
                screen.showStatus(new String[] {"通信中..."});
            }
            execute();
        } catch (Throwable e) {
            owner.showError(e);
        } finally {
            close();
            if (showProgress) {
                screen.clearStatus();
            }
            AppCanvas shown = (AppCanvas) DisplayManager.getCurrent();
            shown.paint(shown.getGraphics());
        }
    }

    protected void execute() throws Exception {
    }

    /** GET (post null) or POST of the URL; returns the body of the reply. */
    protected byte[] request(String url, byte[] post) throws Exception {
        // Only one connection is open per task, so the previous reply's headers are no longer
        // readable after this.
        close();
        if (session != null) {
            url = withSession(url, session);
        }
        connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
        if (post != null) {
            connection.setRequestMethod(HttpConnection.POST);
            OutputStream out = connection.openOutputStream();
            out.write(post);
            out.close();
        } else {
            connection.setRequestMethod(HttpConnection.GET);
        }
        connection.connect();
        status = connection.getResponseCode();
        // The session only changes when a reply names one.
        if (header("jsessionid") != null) {
            session = header("jsessionid");
        }
        // The three headers are replaced together, and only when max-resno is present, so block
        // replies keep the earlier values.
        if (header("max-resno") != null) {
            speed = header("thread-speed");
            position = header("readed-max-resno");
            count = header("max-resno");
        }
        return FileStore.readAll(connection.openInputStream());
    }

    /** The URL with the session (";jsessionid=ID" before its query). */
    static String withSession(String url, String session) {
        int query = url.indexOf('?');
        // For example, "a/b?x=1" with session "S" gives "a/b;jsessionid=S?x=1".
        return query < 0 ? url + ";jsessionid=" + session
            : url.substring(0, query) + ";jsessionid=" + session + url.substring(query);
    }

    /** GET of the URL; a large reply (header blk) is fetched block by block from lobj. */
    protected byte[] requestBlocks(String url) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(request(url, null));
        // The first reply's status is restored afterwards, because each block request overwrites
        // status.
        int first = status;
        // Each block reply may name the next blk; the loop ends at a reply without one.
        for (String blk = header("blk"); blk != null; blk = header("blk")) {
            body.write(request(W2Ch.getServerUrl() + "lobj?blk=" + blk, null));
        }
        status = first;
        return body.toByteArray();
    }

    /** A header of the last reply, null if it had none. */
    public String header(String name) {
        try {
            return connection == null ? null : connection.getHeaderField(name);
        } catch (Exception e) {
            return null;
        }
    }

    private void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
    }
}
