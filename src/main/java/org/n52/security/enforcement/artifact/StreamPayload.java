package org.n52.security.enforcement.artifact;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * A binary payload, e.g. an image. The stream is read once at construction, so the content can be
 * read as often as needed.
 */
public class StreamPayload implements Payload {
    private byte[] mContent;

    public StreamPayload(InputStream pStream) throws IOException {
        mContent = IOUtils.toByteArray(pStream);
    }

    public InputStream getAsStream() {
        return new ByteArrayInputStream(mContent);
    }

    public String toString() {
        return new String(mContent);
    }
}
