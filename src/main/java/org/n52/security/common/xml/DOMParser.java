/*
 * Turns XML into DOM documents. createNew builds a parser whose DocumentBuilder is made once from
 * the options, and parse reads an InputSource with that builder. createEmptyDocument gives a blank
 * namespace-aware document for building new trees.
 */
package org.n52.security.common.xml;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses XML into DOM documents.
 */
public class DOMParser {
    private DocumentBuilder mBuilder;

    /**
     * The options are read only here, so changing the options object later does not affect this
     * parser.
     */
    private DOMParser(DOMParserOptions pOptions) {
        mBuilder = newBuilder(pOptions.isNamespaceAware());
    }

    public static DOMParser createNew(DOMParserOptions pOptions) {
        return new DOMParser(pOptions);
    }

    /**
     * @throws IllegalArgumentException if the source cannot be read or is not well-formed XML.
     */
    public Document parse(InputSource pSource) {
        // Syntax errors and read errors both become the unchecked IllegalArgumentException,
        // keeping the original exception as its cause.
        try {
            return mBuilder.parse(pSource);
        } catch (SAXException e) {
            throw new IllegalArgumentException("Cannot parse XML: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read XML: " + e.getMessage(), e);
        }
    }

    /**
     * This builder is always namespace aware, whatever options were used elsewhere.
     */
    public static Document createEmptyDocument() {
        return newBuilder(true).newDocument();
    }

    private static DocumentBuilder newBuilder(boolean pNamespaceAware) {
        DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();
        lFactory.setNamespaceAware(pNamespaceAware);
        try {
            return lFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
