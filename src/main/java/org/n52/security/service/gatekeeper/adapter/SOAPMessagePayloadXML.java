/*
 * Wraps the first child element of a SOAP body as a W3C DOM document and offers it as a request
 * payload. The constructor converts the AXIOM element once. getAsStream and toString then
 * serialize that stored document through a JAXP transformer on every call.
 */
package org.n52.security.service.gatekeeper.adapter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axiom.soap.SOAPBody;
import org.apache.axis2.util.XMLUtils;
import org.apache.log4j.Logger;
import org.n52.security.enforcement.artifact.Payload;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML Document payload type
 *
 */
public class SOAPMessagePayloadXML implements Payload {
    // ~ Instance fields
    // ========================================================

    /** Store the text within the envelope. Usually XML */
    private Document m_Document;

    /** The logger. */
    private Logger sLogger = Logger.getLogger( SOAPMessagePayloadXML.class.getName() );

    // ~ Methods
    // ================================================================

    public SOAPMessagePayloadXML(SOAPBody soapBody) {
        Element element = null;

        // copy the AXIOM elemente to a DOM element
        try {
            // Only the body's first element is copied, so any sibling elements in the body are not
            // part of the payload.
            element = XMLUtils.toDOM(soapBody.getFirstElement());
        }
        catch (Exception e) {
            sLogger.warn("Converting to W3C Document failed");
        }

        this.m_Document = element.getOwnerDocument();
    }

    public InputStream getAsStream() {
        // getBytes() uses the platform default charset.
        return new ByteArrayInputStream(toString().getBytes());
    }

    public Document getDocument() {
        return m_Document;
    }

    /**
     * Serializes the document as indented XML.
     */
    public String toString() {
        Transformer sTrans;
        StringWriter stringWriter = new StringWriter();

        try {
            // A new transformer is built for each call, so calls share no transformer state.
            sTrans = TransformerFactory.newInstance().newTransformer();
            // The key "indent" is the standard JAXP indent output property.
            sTrans.setOutputProperty("indent", "yes");
            sTrans.transform(new DOMSource(this.m_Document), new StreamResult(stringWriter));
        }
        catch (TransformerException e) {
            sLogger.error("Error transforming Document", e);
            // Wrapping in RuntimeException lets transform failures pass through getAsStream, which
            // declares no checked exception.
            throw new RuntimeException(e);
        }
        catch (TransformerFactoryConfigurationError e) {
            sLogger.error("Error transforming Document", e);
            throw new RuntimeException(e);
        }

        return stringWriter.toString();
    }

}
