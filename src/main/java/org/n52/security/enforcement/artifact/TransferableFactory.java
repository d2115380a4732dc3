/*
 * A single shared instance builds each Transferable: both public methods wrap their input in a
 * payload and pass it to create, which attaches the attributes to a new TransferableImpl. The
 * textual variant gives the encoding to the payload as well as to the attribute, while the stream
 * variant uses it only for the attribute.
 */
package org.n52.security.enforcement.artifact;

import java.io.IOException;
import java.io.InputStream;

/**
 * Creates Transferables with a <code>Content-Type</code> and, where given, a
 * <code>Content-Encoding</code> attribute.
 */
public class TransferableFactory {
    /**
     * The factory holds no state, so one instance serves every caller.
     */
    private static final TransferableFactory sInstance = new TransferableFactory();

    public static TransferableFactory getInstance() {
        return sInstance;
    }

    /**
     * The IOException can only come from the StreamPayload constructor, because create throws no
     * checked exception.
     */
    public Transferable createStreamTransferable(String pMimeType, InputStream pStream, String pEncoding)
            throws IOException {
        return create(pMimeType, new StreamPayload(pStream), pEncoding);
    }

    public Transferable createTextualTransferable(String pMimeType, String pText, String pEncoding) {
        return create(pMimeType, new TextualPayload(pText, pEncoding), pEncoding);
    }

    private Transferable create(String pMimeType, Payload pPayload, String pEncoding) {
        TransferableImpl lTransferable = new TransferableImpl(pPayload);
        lTransferable.addAttribute(new SimpleTransferAttribute("Content-Type", pMimeType));
        // A null encoding leaves the attribute out, so getAttributeValue("Content-Encoding") then
        // returns null.
        if (pEncoding != null) {
            lTransferable.addAttribute(new SimpleTransferAttribute("Content-Encoding", pEncoding));
        }
        return lTransferable;
    }
}
