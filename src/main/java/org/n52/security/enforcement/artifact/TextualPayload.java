package org.n52.security.enforcement.artifact;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * A payload of text in a given character encoding (UTF-8 when none is given).
 */
public class TextualPayload implements Payload {
    private String mText;
    private String mEncoding;

    public TextualPayload(String pText, String pEncoding) {
        mText = pText;
        mEncoding = (pEncoding == null || pEncoding.equals("")) ? "UTF-8" : pEncoding;
    }

    public InputStream getAsStream() throws UnsupportedEncodingException {
        return new ByteArrayInputStream(mText.getBytes(mEncoding));
    }

    public String toString() {
        return mText;
    }
}
