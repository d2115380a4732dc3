/*
 * Serializes a DOM node to a String. A new identity Transformer, created without a stylesheet,
 * copies the node unchanged into a StringWriter on each call. An element yields just its subtree,
 * and transform errors propagate as TransformerException.
 */
package org.n52.security.common.xml;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Writes DOM documents (or elements) as text.
 */
public class DOMSerializer {

    public static DOMSerializer createNew() {
        return new DOMSerializer();
    }

    public String serializeToString(Node pNode) throws TransformerException {
        StringWriter lWriter = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(pNode), new StreamResult(lWriter));
        return lWriter.toString();
    }
}
