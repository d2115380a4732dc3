package org.n52.security.service.licman;

/**
 * Names of the license attributes (the <code>Name</code> of an attribute in a license's AttributeStatement).
 */
public interface AttributeTypes {

	/** The order id of the license. */
	String ATTRIBUTE_ORDER_ID = "urn:opengeospatial:ows4:geodrm:orderID";

	/** The product id of the license. */
	String ATTRIBUTE_PRODUCT_ID = "urn:opengeospatial:ows4:geodrm:productID";
}
