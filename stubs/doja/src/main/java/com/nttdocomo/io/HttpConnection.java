/*
 * Stand-in for the DoJa interface com.nttdocomo.io.HttpConnection (not the vendor's code).
 */
package com.nttdocomo.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

/**
 * Declares only part of DoJa's HttpConnection, which also defines HEAD.
 */
public interface HttpConnection extends Connection {
    String GET = "GET";
    String POST = "POST";

    void setRequestMethod(String method) throws IOException;

    OutputStream openOutputStream() throws IOException;

    void connect() throws IOException;

    int getResponseCode() throws IOException;

    String getHeaderField(String name) throws IOException;

    InputStream openInputStream() throws IOException;
}
