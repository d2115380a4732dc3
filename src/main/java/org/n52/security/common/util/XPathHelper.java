/*
 * Evaluates XPath expressions against the one DOM node given to the constructor. querySimpleXPath
 * returns the string value and queryXPath returns the matched node set. Both report a bad
 * expression as the unchecked IllegalArgumentException, with the expression in the message.
 */
package org.n52.security.common.util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates XPath expressions on a DOM node.
 */
public class XPathHelper {
    private Node mNode;
    /**
     * Each helper compiles nothing ahead of time; each query evaluates its expression text afresh
     * with this XPath object.
     */
    private XPath mXPath = XPathFactory.newInstance().newXPath();

    public XPathHelper(Node pNode) {
        mNode = pNode;
    }

    /**
     * The string value of the expression.
     */
    public String querySimpleXPath(String pExpression) {
        try {
            // Under XPath string conversion, an expression that matches nothing yields an empty
            // string rather than null.
            return mXPath.evaluate(pExpression, mNode);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Invalid XPath expression " + pExpression + ": " + e.getMessage());
        }
    }

    public NodeList queryXPath(String pExpression) {
        try {
            return (NodeList) mXPath.evaluate(pExpression, mNode, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Invalid XPath expression " + pExpression + ": " + e.getMessage());
        }
    }
}
