/*
 * Wraps a byte array as a read-only DataSource with a fixed name and content type; the array is
 * kept by reference, not copied.
 */
package org.n52.security.service.gatekeeper.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A read-only DataSource over a byte array, e.g. an image sent as attachment.
 */
public class ByteArrayDataSource implements DataSource {
    private String mName;
    private byte[] mData;
    private String mContentType;

    public ByteArrayDataSource(String pName, byte[] pData, String pContentType) {
        mName = pName;
        mData = pData;
        mContentType = pContentType;
    }

    public String getContentType() {
        return mContentType;
    }

    /**
     * Each call makes a new stream starting at offset zero, so any number of readers can each read
     * the whole array.
     */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(mData);
    }

    public String getName() {
        return mName;
    }

    public OutputStream getOutputStream() throws IOException {
        throw new IOException("read-only data source");
    }
}
