/*
 * Reads a license reference from XML text into an immutable object. createFrom collects the two
 * named SAML attributes and the first Conditions window, and validate later checks that window
 * against the clock. Reading and validation are separate steps, so a reference can be parsed once
 * and checked again at later times. Both steps report failures as the unchecked
 * DecisionProcessingException.
 */
package org.n52.security.authentication;

import java.io.Reader;
import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.n52.security.common.xml.DOMParser;
import org.n52.security.common.xml.DOMParserOptions;
import org.n52.security.decision.DecisionProcessingException;
import org.n52.security.service.licman.util.ConfigProperties;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A license reference: a SAML 2.0 assertion whose attributes name a license
 * (<code>&lt;prefix&gt;licenseID</code>) and the license manager that holds it
 * (<code>&lt;prefix&gt;licenseManagerURL</code>), valid within its Conditions.
 */
public class LicenseReference {
    private String mLicenseId;
    private String mLicenseManagerURL;
    /**
     * A null value means the window has no lower bound; the same holds for mNotOnOrAfter as an
     * upper bound.
     */
    private Date mNotBefore;
    private Date mNotOnOrAfter;

    private LicenseReference() {
    }

    public static LicenseReference createFrom(Reader pReader) {
        try {
            Document lDocument = DOMParser.createNew(DOMParserOptions.getDefault()).parse(new InputSource(pReader));
            LicenseReference lReference = new LicenseReference();
            // Attribute names are matched as this configured prefix followed by licenseID or
            // licenseManagerURL.
            String lPrefix = ConfigProperties.getSamlAssertionAttributePrefix();
            // The "*" namespace wildcard matches Attribute elements in any namespace, in document
            // order. If a name occurs twice, the later element overwrites the earlier value.
            NodeList lAttributes = lDocument.getElementsByTagNameNS("*", "Attribute");
            for (int i = 0; i < lAttributes.getLength(); i++) {
                Element tAttribute = (Element) lAttributes.item(i);
                // getTextContent joins all descendant text, so a value nested in an AttributeValue
                // child is picked up too.
                String tValue = tAttribute.getTextContent().trim();
                if (tAttribute.getAttribute("Name").equals(lPrefix + "licenseID")) {
                    lReference.mLicenseId = tValue;
                } else if (tAttribute.getAttribute("Name").equals(lPrefix + "licenseManagerURL")) {
                    lReference.mLicenseManagerURL = tValue;
                }
            }
            NodeList lConditions = lDocument.getElementsByTagNameNS("*", "Conditions");
            if (lConditions.getLength() > 0) {
                // Only the first Conditions element counts; any later ones are ignored.
                Element lCondition = (Element) lConditions.item(0);
                lReference.mNotBefore = parseDate(lCondition.getAttribute("NotBefore"));
                lReference.mNotOnOrAfter = parseDate(lCondition.getAttribute("NotOnOrAfter"));
            }
            // The validity window is optional, but both attributes are required.
            if (lReference.mLicenseId == null || lReference.mLicenseManagerURL == null) {
                throw new DecisionProcessingException("License reference lacks the license id or license manager URL");
            }
            return lReference;
        } catch (DecisionProcessingException e) {
            throw e;
        } catch (Exception e) {
            // Parse errors and malformed dates end up here as a DecisionProcessingException that
            // keeps the original cause.
            throw new DecisionProcessingException("Cannot read license reference: " + e.getMessage(), e);
        }
    }

    private static Date parseDate(String pValue) throws DatatypeConfigurationException {
        // getAttribute returns an empty string for an absent attribute, so a missing bound becomes
        // null and leaves that side of the window open.
        return pValue.equals("") ? null
                : DatatypeFactory.newInstance().newXMLGregorianCalendar(pValue).toGregorianCalendar().getTime();
    }

    public String getLicenseId() {
        return mLicenseId;
    }

    public String getLicenseManagerURL() {
        return mLicenseManagerURL;
    }

    /**
     * Rejects the reference outside its validity window, widened by the given offset on both ends.
     */
    public void validate(long pTimeOffsetMillis) throws DecisionProcessingException {
        long lNow = System.currentTimeMillis();
        // Example: NotBefore 10:00:00 with an offset of 60000 ms accepts any time from 09:59:00
        // on.
        if (mNotBefore != null && lNow < mNotBefore.getTime() - pTimeOffsetMillis) {
            throw new DecisionProcessingException("License reference is not valid before <" + mNotBefore + ">");
        }
        // NotOnOrAfter is exclusive. With 12:00:00 and an offset of 0, a check at exactly 12:00:00
        // already fails.
        if (mNotOnOrAfter != null && lNow >= mNotOnOrAfter.getTime() + pTimeOffsetMillis) {
            throw new DecisionProcessingException("License reference has expired on <" + mNotOnOrAfter + ">");
        }
    }
}
