package org.n52.security.service.pdp.xacml.attributes;

import com.sun.xacml.attr.AttributeValue;

import java.io.StringWriter;
import java.net.URI;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * An XACML attribute value of type <code>http://www.w3.org/2001/XMLSchema#any</code>: the XML element inside
 * the <code>AttributeValue</code>, kept as text.
 */
public class AnyXMLAttributeValue extends AttributeValue {

	/** The data type of this attribute value. */
	public static final String identifier = "http://www.w3.org/2001/XMLSchema#any";

	private String mXml;

	public AnyXMLAttributeValue(String pXml) {
		super(URI.create(identifier));
		mXml = pXml;
	}

	/**
	 * Reads the value from an <code>AttributeValue</code> node: its first child element as XML text, or its text
	 * when it holds no element.
	 */
	public static AnyXMLAttributeValue getInstance(Node pRoot) throws Exception {
		for (Node lChild = pRoot.getFirstChild(); lChild != null; lChild = lChild.getNextSibling()) {
			if (lChild.getNodeType() == Node.ELEMENT_NODE) {
				Transformer lTransformer = TransformerFactory.newInstance().newTransformer();
				lTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				StringWriter lWriter = new StringWriter();
				lTransformer.transform(new DOMSource(lChild), new StreamResult(lWriter));
				return new AnyXMLAttributeValue(lWriter.toString());
			}
		}
		return new AnyXMLAttributeValue(pRoot.getTextContent());
	}

	public static AnyXMLAttributeValue getInstance(String pValue) {
		return new AnyXMLAttributeValue(pValue);
	}

	/** @return the XML text of this value. */
	public String getXml() {
		return mXml;
	}

	public String encode() {
		return mXml;
	}
}
