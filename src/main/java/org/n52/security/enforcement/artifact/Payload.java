package org.n52.security.enforcement.artifact;

import java.io.IOException;
import java.io.InputStream;

/**
 * The content of a request or response. <code>toString()</code> gives the content as text.
 */
public interface Payload {

    InputStream getAsStream() throws IOException;
}
