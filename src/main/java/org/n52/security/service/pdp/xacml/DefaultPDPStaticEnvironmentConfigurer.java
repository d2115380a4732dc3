/*
 * Swaps sunxacml's default attribute factory for one that knows the standard data types plus the
 * XML "any" type, so requests and policies can carry XML elements as attribute values.
 * XACML1DecisionServiceImpl calls initEnvironment in its constructor, before it builds its PDP,
 * and calls after the first one change nothing.
 */
package org.n52.security.service.pdp.xacml;

import com.sun.xacml.attr.AttributeFactory;
import com.sun.xacml.attr.AttributeFactoryProxy;
import com.sun.xacml.attr.AttributeProxy;
import com.sun.xacml.attr.AttributeValue;
import com.sun.xacml.attr.BaseAttributeFactory;
import com.sun.xacml.attr.StandardAttributeFactory;

import org.apache.log4j.Logger;
import org.n52.security.service.pdp.xacml.attributes.AnyXMLAttributeValue;
import org.w3c.dom.Node;

/**
 * Registers the project's XACML attribute types with sunxacml: the default attribute factory becomes the
 * standard one plus {@link AnyXMLAttributeValue}.
 */
public class DefaultPDPStaticEnvironmentConfigurer {

	private static final Logger sLogger = Logger.getLogger(DefaultPDPStaticEnvironmentConfigurer.class);

	public void initEnvironment() {
		synchronized (DefaultPDPStaticEnvironmentConfigurer.class) {
			// This check makes repeat calls return early, and the class lock stops two concurrent
			// first calls from both replacing the factory.
			if (AttributeFactory.getInstance().getSupportedDatatypes().contains(AnyXMLAttributeValue.identifier)) {
				return;
			}
			final BaseAttributeFactory lFactory = new BaseAttributeFactory(StandardAttributeFactory.getFactory()
					.getStandardDatatypes());
			// The proxy turns both XML nodes and plain strings into AnyXMLAttributeValue.
			lFactory.addDatatype(AnyXMLAttributeValue.identifier, new AttributeProxy() {
				public AttributeValue getInstance(Node pRoot) throws Exception {
					return AnyXMLAttributeValue.getInstance(pRoot);
				}

				public AttributeValue getInstance(String pValue) {
					return AnyXMLAttributeValue.getInstance(pValue);
				}
			});
			// This affects every later AttributeFactory.getInstance() caller in the process,
			// including the check above on the next call.
			AttributeFactory.setDefaultFactory(new AttributeFactoryProxy() {
				public AttributeFactory getFactory() {
					return lFactory;
				}
			});
			sLogger.info("Registered XACML data type " + AnyXMLAttributeValue.identifier);
		}
	}
}
