/*
 * Stand-in (not the vendor's code): the HTTP connection Connector.open gives. Like the phone it
 * sends a DoCoMo User-Agent and does not follow redirects.
 */
package javax.microedition.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.nttdocomo.io.HttpConnection;

final class HttpLink implements HttpConnection {
    static final String USER_AGENT = "DoCoMo/2.0 N905i(c100;TB;W24H16)";

    private final HttpURLConnection http;
    private ByteArrayOutputStream body = null;

    HttpLink(String url) throws IOException {
        http = (HttpURLConnection) new URL(url).openConnection();
        http.setInstanceFollowRedirects(false);
        http.setRequestProperty("User-Agent", USER_AGENT);
    }

    public void setRequestMethod(String method) throws IOException {
        http.setRequestMethod(method);
    }

    public OutputStream openOutputStream() {
        body = new ByteArrayOutputStream();
        return body;
    }

    public void connect() throws IOException {
        if (body != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toByteArray());
            }
        }
        http.connect();
    }

    public int getResponseCode() throws IOException {
        return http.getResponseCode();
    }

    public String getHeaderField(String name) {
        return http.getHeaderField(name);
    }

    public InputStream openInputStream() throws IOException {
        InputStream in = http.getResponseCode() >= 400 ? http.getErrorStream() : http.getInputStream();
        return in == null ? new ByteArrayInputStream(new byte[0]) : in;
    }

    public void close() {
        http.disconnect();
    }
}
