/*
 * Sends license manager requests over SOAP and turns the replies into XMLBeans license objects.
 * Each public method builds a request Document through the RequestBuilder, sends it with
 * executeCall to the endpoint given at construction, and parses the returned element with the
 * matching response document factory. Transport and parse failures are logged and rethrown as
 * LicenseManagerClientException, with the endpoint named in the message. The string-subject
 * overloads wrap the value in a Subject carrying the XACML subject-id attribute and then follow
 * the same path as the Subject overloads.
 */
package org.n52.security.service.licman.client;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.n52.security.service.licman.Subject;
import org.n52.security.service.licman.license.LicenseReferenceType;
import org.n52.security.service.licman.license.LicenseType;
import org.n52.security.service.licman.protocol.GetLicenseReferencesResponseDocument;
import org.n52.security.service.licman.protocol.GetLicenseResponseDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LicenseManagerClient {

    private static Logger LOG = Logger.getLogger(LicenseManagerClient.class);
    
    private static boolean sDebug = LOG.isDebugEnabled();

    /**
     * Endpoint address passed unchanged to every SOAP call and quoted in each error message; it is
     * set only in the constructor.
     */
    private String mLicenseMangerEndpoint;

    /**
     * Builds the request documents; the XMLBeans implementation is fixed at construction and this
     * class offers no way to swap it.
     */
    private RequestBuilder mBuilder = new XMLBeansRequestBuilder();

    public LicenseManagerClient(String pLicenseMangerEndpoint)
    {
    	if (sDebug){
    		LOG.debug("LicenseManagerClient()");
    	}
    	mLicenseMangerEndpoint = pLicenseMangerEndpoint;
    }
    
    /**
     * Fetches one license by id: it builds the GetLicense request, sends it, parses the reply and
     * returns its license element. Each of the three checked failures is logged and wrapped, so
     * callers only have to handle LicenseManagerClientException.
     */
    public LicenseType getLicense(String pLicenseId) throws LicenseManagerClientException
    {
    	if (sDebug){
    		LOG.debug("getLicense()");
    	}
    	Document lDocument = mBuilder.createGetLicenseRequest(pLicenseId);
        try
        {
            Element lGetLicenseRes = executeCall(lDocument);
            GetLicenseResponseDocument lGetLicenseResponseDocument = GetLicenseResponseDocument.Factory.parse(lGetLicenseRes);
            // Serialising the whole response is only worth doing when debug output is on.
            if (LOG.isDebugEnabled())
            {
                LOG.debug("Retrieved license: " + lGetLicenseResponseDocument.xmlText());
            }
            return lGetLicenseResponseDocument.getGetLicenseResponse().getLicense();
        }
        catch (CommunicationException ex)
        {
            LOG.error(ex.getMessage(), ex);
            throw new LicenseManagerClientException("Cannot retrieve License with id '" + pLicenseId + "' from LicenseManager (" + mLicenseMangerEndpoint + "). Error during service request: " + ex.getMessage(), ex);
        }
        catch (XmlException ex)
        {
            LOG.error(ex.getMessage(), ex);
            throw new LicenseManagerClientException("Cannot transform service response for License with id '" + pLicenseId + "' from LicenseManager (" + mLicenseMangerEndpoint + "). Error during parsing xml beans object: " + ex.getMessage(), ex);
        }
        catch (ParserConfigurationException ex)
        {
            LOG.error(ex.getMessage(), ex);
            throw new LicenseManagerClientException("Cannot retrieve LicenseReferences from LicenseManager (" + mLicenseMangerEndpoint + "). Error during parsing xml beans object: " + ex.getMessage(), ex);
        }
    }

    /**
     * Asks for the license references of a subject on a resource and returns only the reference
     * array taken from the parsed reply.
     */
    public LicenseReferenceType[] getLicenseReferences(Subject pSubject, String pResource) throws LicenseManagerClientException
    {
    	if (sDebug){
    		LOG.debug("getLicenseReferences()");
    	}
        Document lDocument = createGetLicenseReferencesRequest(pSubject, pResource);
        return executeLicenseReferenceCall(lDocument);
    }
    
    /**
     * Convenience form that treats the string as an XACML subject-id; for example, a user name
     * becomes a Subject with that name and the subject-id attribute.
     */
    public LicenseReferenceType[] getLicenseReferences(String pSubject, String pResource) throws LicenseManagerClientException
    {
        return getLicenseReferences(new Subject(pSubject, "urn:oasis:names:tc:xacml:1.0:subject:subject-id"), pResource);
    }
    
    public GetLicenseReferencesResponseDocument getLicenseReferencesResponseDocument(String pSubject, String pResource)	throws LicenseManagerClientException {
    	return getLicenseReferencesResponseDocument(new Subject(pSubject, "urn:oasis:names:tc:xacml:1.0:subject:subject-id"), pResource);			
	}
    
	/**
	 * Sends the same request as getLicenseReferences(Subject, String), but returns the whole
	 * parsed response document instead of only the reference array.
	 */
	public GetLicenseReferencesResponseDocument getLicenseReferencesResponseDocument(Subject pSubject, String pResource) throws LicenseManagerClientException
    {
		if (sDebug){
    		LOG.debug("getLicenseReferences()");
    	}
        Document lDocument = createGetLicenseReferencesRequest(pSubject, pResource);
        return executeGetLicenseReferencesCall(lDocument);
    }
    
    /**
     * Variant whose request is built from a SAML subject string alone, with no resource.
     */
    public LicenseReferenceType[] getLicenseReferences(String pSAMLSubject) throws LicenseManagerClientException
    {
    	if (sDebug){
    		LOG.debug("getLicenseReferences()");
    	}
        Document lDocument = mBuilder.createGetLicenseReferenceRequest(pSAMLSubject);
        return executeLicenseReferenceCall(lDocument);
    }
    
    private Document createGetLicenseReferencesRequest(Subject pSubject, String pResource)
    {
    	return mBuilder.createGetLicenseReferenceRequest(pSubject, pResource);
    } 
    
    /**
     * Unwraps the reference array from the parsed response, so the array-returning methods share
     * the send, parse and error handling of executeGetLicenseReferencesCall.
     */
    private LicenseReferenceType[] executeLicenseReferenceCall(Document pDocument) throws LicenseManagerClientException
    {
    	if (sDebug){
    		LOG.debug("executeLicenseReferenceCall()");
    	}
    	return executeGetLicenseReferencesCall(pDocument).getGetLicenseReferencesResponse().getLicenseReferenceArray();
    }
    
    /**
     * Sends a reference request and parses the reply element. Communication, parser setup and XML
     * errors are each logged and wrapped, with the endpoint in the message.
     */
    private GetLicenseReferencesResponseDocument executeGetLicenseReferencesCall(Document pDocument) throws LicenseManagerClientException {
    	if (sDebug){
    		LOG.debug("executeLicenseReferenceCall()");
    	}
        try
        {
            Element lGetLicenseReferencesResponse = executeCall(pDocument);
            return GetLicenseReferencesResponseDocument.Factory.parse(lGetLicenseReferencesResponse);
        }
        catch (CommunicationException ex)
        {
            LOG.error(ex.getMessage(),ex);
            throw new LicenseManagerClientException("Cannot retrieve LicenseReferences from LicenseManager (" + mLicenseMangerEndpoint + "). Error during service request: " + ex.getMessage(), ex);
        }
        catch (ParserConfigurationException ex)
        {
            LOG.error(ex.getMessage(),ex);
            throw new LicenseManagerClientException("Cannot retrieve LicenseReferences from LicenseManager (" + mLicenseMangerEndpoint + "). Error during parsing xml beans object: " + ex.getMessage(), ex);
        }
        catch (XmlException ex)
        {
            LOG.error(ex.getMessage(),ex);
            throw new LicenseManagerClientException("Cannot retrieve LicenseReferences from LicenseManager (" + mLicenseMangerEndpoint + "). Error during parsing xml beans object: " + ex.getMessage(), ex);
        }
    }
    
    /**
     * A new SOAPClient is created for each call, so this class keeps no client between requests.
     * Failures surface as CommunicationException or ParserConfigurationException for the callers
     * to wrap.
     */
    private Element executeCall(Document pDocument) throws CommunicationException, ParserConfigurationException
    {
    	if (sDebug){
    		LOG.debug("executeCall()");
    	}
        return new SOAPClient().executeCall(pDocument, mLicenseMangerEndpoint);
    }
}
