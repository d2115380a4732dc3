/*
 * Tests that LicenseFactory turns the sample license XML into a License. Covered are the header
 * fields, the optional reading of the policies with targets inherited from the PolicySet,
 * enveloped signing that survives encoding, and skipping a SAML attribute that has no value.
 * licenseDocument parses a fresh DOM on every call, so a test may mutate its copy without
 * affecting the others. The other test classes use it as their shared fixture.
 */
package org.n52.security.service.licman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.junit.Test;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.common.xml.DOMParserOptions;
import org.n52.security.service.licman.util.ConfigProperties;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class LicenseFactoryTest {

	/**
	 * XACML subject-id attribute id, which every expected Subject carries.
	 */
	static final String SUBJECT_ID = "urn:oasis:names:tc:xacml:1.0:subject:subject-id";

	/** The sample license lic-1 (PolicySet ps-1 with policies p1, p2; order-1, product-1). */
	public static Document licenseDocument() {
		// Each call parses the resource again, so callers always get an independent document they
		// may edit.
		return DOMParser.createNew(DOMParserOptions.getDefault()).parse(
				new InputSource(LicenseFactoryTest.class.getResourceAsStream("/license.xml")));
	}

	@Test
	public void testCreate() throws Exception {
		// The one-argument create does not read the policies, which is why the list is asserted
		// empty at the end of this block.
		License lLicense = LicenseFactory.getInstance().create(licenseDocument());
		assertEquals("lic-1", lLicense.getLicenseId());
		assertEquals(ConfigProperties.getLicenseManagerName(), lLicense.getIssuer());
		assertEquals(ConfigProperties.getLicenseManagerURI(), lLicense.getIssuerFormat());
		assertEquals("alice", lLicense.getSubject());
		assertEquals(new Date(1577836800000L), lLicense.getNotBefore());
		assertEquals(new Date(1893456000000L), lLicense.getNotAfter());
		assertEquals("order-1", lLicense.getOrderID());
		assertEquals("product-1", lLicense.getProductID());
		assertTrue(lLicense.getPolicies().isEmpty());

		// Here the second flag is true and the policies are read. testCreateSigned sets the first
		// flag instead and gets a signature.
		List lPolicies = LicenseFactory.getInstance().create(licenseDocument(), false, true).getPolicies();
		assertEquals(2, lPolicies.size());
		// p1 has no subjects/resources of its own: inherited from the PolicySet; its action is its own
		PolicyWrapper lP1 = (PolicyWrapper) lPolicies.get(0);
		assertEquals(URI.create("p1"), lP1.getPolicyId());
		assertEquals(URI.create("ps-1"), lP1.getPolicySetId());
		// The set helper drops null, so set(a, b) is the two subjects and set(x, null) is the
		// single element x.
		assertEquals(set(new Subject("alice", SUBJECT_ID), new Subject("bob", SUBJECT_ID)), lP1.getTarget()
				.getSubjects().getTargets());
		assertEquals(set("layerA", null), lP1.getTarget().getResources().getTargets());
		assertEquals(set("GetMap", null), lP1.getTarget().getActions().getTargets());
		// p2's subjects alice, carol are restricted to those of the PolicySet; any action on both levels
		PolicyWrapper lP2 = (PolicyWrapper) lPolicies.get(1);
		assertEquals(URI.create("p2"), lP2.getPolicyId());
		assertEquals(set(new Subject("alice", SUBJECT_ID), null), lP2.getTarget().getSubjects().getTargets());
		assertEquals(set("layerA", null), lP2.getTarget().getResources().getTargets());
		// An empty action target set stands for any action.
		assertTrue(lP2.getTarget().getActions().getTargets().isEmpty());
	}

	@Test
	public void testCreateSigned() throws Exception {
		License lLicense = LicenseFactory.getInstance().create(licenseDocument(), true, false);
		// verified as written to the store
		ByteArrayOutputStream lOut = new ByteArrayOutputStream();
		// The license is encoded and parsed again, so the signature is checked on the stored bytes
		// rather than on the in-memory DOM.
		lLicense.encode(lOut);
		Document lSigned = DOMParser.createNew(DOMParserOptions.getDefault()).parse(
				new InputSource(new ByteArrayInputStream(lOut.toByteArray())));
		Element lSignature = (Element) lSigned.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature").item(0);
		// Enveloped form: the Signature element must be a direct child of the root element.
		assertEquals(lSigned.getDocumentElement(), lSignature.getParentNode());
		assertTrue(new XMLSignature(lSignature, "").checkSignatureValue(LicenseManagerKeystore.getCert()));

		// Changing the subject after signing must make verification fail, which shows the NameID
		// is covered by the signed content.
		lSigned.getElementsByTagNameNS("*", "NameID").item(0).setTextContent("mallory");
		assertFalse(new XMLSignature(lSignature, "").checkSignatureValue(LicenseManagerKeystore.getCert()));
	}

	@Test
	public void testCreateSkipsAttributeWithoutValue() throws Exception {
		Document lDocument = licenseDocument();
		// In the fixture the first SAML AttributeValue holds the order id, so removing it leaves
		// that attribute without a value.
		Node lValue = lDocument.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "AttributeValue").item(0);
		lValue.getParentNode().removeChild(lValue);
		License lLicense = LicenseFactory.getInstance().create(lDocument);
		// The factory yields a null order id instead of failing, and it still reads the product
		// attribute that follows.
		assertNull(lLicense.getOrderID());
		assertEquals("product-1", lLicense.getProductID());
	}

	/**
	 * Builds the expected target set from up to two values; passing null for one of them gives a
	 * one-element set.
	 */
	private static HashSet set(Object pOne, Object pTwo) {
		HashSet lSet = new HashSet(Arrays.asList(new Object[] { pOne, pTwo }));
		lSet.remove(null);
		return lSet;
	}
}
