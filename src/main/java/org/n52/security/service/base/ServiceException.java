/*
 * Pairs an exception message with a code and renders both as an XML ServiceExceptionReport, a
 * UTF-8 text transferable.
 */
package org.n52.security.service.base;

import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.artifact.TransferableFactory;

/**
 * An error of a service, with an OGC exception code; <code>getAsTransferable()</code> gives it as an
 * OGC ServiceExceptionReport.
 */
public class ServiceException extends Exception {
    private String mCode;

    public ServiceException(String pMessage, String pCode) {
        super(pMessage);
        mCode = pCode;
    }

    public ServiceException(String pMessage, String pCode, Throwable pCause) {
        super(pMessage, pCause);
        mCode = pCode;
    }

    public String getCode() {
        return mCode;
    }

    public Transferable getAsTransferable() {
        // The code goes in as an attribute and the message as element text, so the quote escape
        // matters only for the code.
        String lReport = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<ServiceExceptionReport version=\"1.1.1\"><ServiceException code=\"" + escape(mCode) + "\">"
                + escape(getMessage()) + "</ServiceException></ServiceExceptionReport>";
        return TransferableFactory.getInstance().createTextualTransferable("text/vnd.ogc.se_xml", lReport, "UTF-8");
    }

    /**
     * Replaces & first so the & of entities made later isn't escaped again; e.g. a<b&c becomes
     * a&lt;b&amp;c, and null becomes an empty string.
     */
    private static String escape(String pText) {
        return pText == null ? "" : pText.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")
                .replaceAll("\"", "&quot;");
    }
}
