/*
 * Stand-in for the CLDC interface javax.microedition.io.Connection (not the vendor's code).
 */
package javax.microedition.io;

import java.io.IOException;

public interface Connection {
    void close() throws IOException;
}
