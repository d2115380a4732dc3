/*
 * Creates namespace-aware DocumentBuilders.
 */
package org.n52.security.common.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * XML helpers.
 */
public class XMLUtils {

    /**
     * A namespace aware DocumentBuilder.
     */
    public static DocumentBuilder getDocumentBuilder() {
        // A new factory and builder are made on every call; namespace awareness is what lets
        // getLocalName and getElementsByTagNameNS work on the parsed result.
        DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();
        lFactory.setNamespaceAware(true);
        try {
            return lFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
