package org.n52.security.common.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Removes the namespace prefixes of an element and its descendants (the namespaces stay), so that
 * code matching node names by their local names (as sunxacml does) reads them.
 */
public class XMLPrefixRemover {

    public Element removePrefixes(Element pElement) {
        Element lElement = pElement;
        if (pElement.getPrefix() != null) {
            lElement = (Element) pElement.getOwnerDocument().renameNode(pElement, pElement.getNamespaceURI(),
                    pElement.getLocalName());
        }
        NamedNodeMap lAttributes = lElement.getAttributes();
        for (int i = lAttributes.getLength() - 1; i >= 0; i--) {
            Attr lAttribute = (Attr) lAttributes.item(i);
            if ("xmlns".equals(lAttribute.getPrefix())) {
                lElement.removeAttributeNode(lAttribute);
            }
        }
        NodeList lChildren = lElement.getChildNodes();
        for (int i = 0; i < lChildren.getLength(); i++) {
            if (lChildren.item(i).getNodeType() == Node.ELEMENT_NODE) {
                removePrefixes((Element) lChildren.item(i));
            }
        }
        return lElement;
    }
}
