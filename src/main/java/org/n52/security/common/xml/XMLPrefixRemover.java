package org.n52.security.common.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Removes the namespace prefixes of an element and its descendants (the namespaces stay), so that
 * code matching node names by their local names (as sunxacml does) reads them. The result is a copy in a
 * new document, so any DOM (e.g. an XMLBeans node, which cannot rename nodes) can be given.
 */
public class XMLPrefixRemover {

    public Element removePrefixes(Element pElement) {
        Document lDocument = DOMParser.createEmptyDocument();
        Element lCopy = copy(lDocument, pElement);
        lDocument.appendChild(lCopy);
        return lCopy;
    }

    private Element copy(Document pDocument, Element pElement) {
        Element lElement = pDocument.createElementNS(pElement.getNamespaceURI(), pElement.getLocalName());
        NamedNodeMap lAttributes = pElement.getAttributes();
        for (int i = 0; i < lAttributes.getLength(); i++) {
            Attr lAttribute = (Attr) lAttributes.item(i);
            if (!"xmlns".equals(lAttribute.getPrefix()) && !"xmlns".equals(lAttribute.getName())) {
                lElement.setAttributeNS(lAttribute.getNamespaceURI(), lAttribute.getName(), lAttribute.getValue());
            }
        }
        for (Node lChild = pElement.getFirstChild(); lChild != null; lChild = lChild.getNextSibling()) {
            if (lChild.getNodeType() == Node.ELEMENT_NODE) {
                lElement.appendChild(copy(pDocument, (Element) lChild));
            } else if (lChild.getNodeType() == Node.TEXT_NODE || lChild.getNodeType() == Node.CDATA_SECTION_NODE) {
                lElement.appendChild(pDocument.createTextNode(lChild.getNodeValue()));
            }
        }
        return lElement;
    }
}
