package org.n52.security.service.gatekeeper.pdpproxy;

import com.sun.xacml.Obligation;
import com.sun.xacml.attr.AttributeValue;
import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.ctx.Attribute;
import com.sun.xacml.ctx.RequestCtx;
import com.sun.xacml.ctx.ResponseCtx;
import com.sun.xacml.ctx.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.ServiceException;
import javax.xml.soap.SOAPException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.log4j.Logger;
import org.n52.security.authentication.principals.AttributePrincipal;
import org.n52.security.authentication.principals.UsernameIDPrincipal;
import org.n52.security.common.attributes.StringAttributeValue;
import org.n52.security.common.util.XMLUtils;
import org.n52.security.common.util.XPathHelper;
import org.n52.security.decision.DecisionProcessingException;
import org.n52.security.decision.PDPProxy;
import org.n52.security.decision.PDPRequest;
import org.n52.security.decision.PDPRequestCollection;
import org.n52.security.decision.PDPResponse;
import org.n52.security.decision.PDPResponseCollection;
import org.n52.security.decision.Target;
import org.n52.security.service.gatekeeper.loginmodule.signaturelogin.LicensePrincipal;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A proxy class for a remote PDP. It serialises the requests being made and
 * sends them over the Web.
 */
public class RemotePDPProxy implements PDPProxy {

    private String pdpURL;

    private static Logger sLogger = Logger.getLogger(RemotePDPProxy.class);

    private static DocumentBuilder dBuilder;

    private static Transformer sTrans;

    /**
     * Shared by all threads using this proxy; sendRequest is synchronized so only one invocation
     * uses it at a time.
     */
    Call call = null;

    static {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setValidating(false);

            dBuilder = dbf.newDocumentBuilder();

            sTrans = TransformerFactory.newInstance().newTransformer();
            sTrans.setOutputProperty(OutputKeys.INDENT, "yes");
        } catch (Exception e) {
            e.printStackTrace();
            sLogger.error(null, e);
        }//catch
    }//static

    public RemotePDPProxy(String pdpURL) {
        try {
            this.pdpURL = pdpURL;
            // Setup errors are swallowed; call may then be null, which sendRequest reports as a
            // SOAPException.
            prepareCall();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void prepareCall() {
        try {
            call = (Call) new Service().createCall();
            call.setTargetEndpointAddress(pdpURL);
            // Operation name must match the remote service's operation.
            call.setOperationName("process");
        } catch (ServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Evaluate the requests contained in the provided PDPRequestCollection and
     * return a PDPResponseCollection containing the results of the evaluation.
     * 
     * @param pdpReqCol
     *            The PDPRequestCollection.
     * @return A PDPResponseCollection containing the results of the evaluation.
     * @throws DecisionProcessingException
     *             If any error occurs (Exceptions are logged).
     * 
     */
    public PDPResponseCollection request(PDPRequestCollection pdpReqCol) throws DecisionProcessingException {

        PDPResponseCollection responseCollection = new PDPResponseCollection();

        try {
            for (Iterator it = pdpReqCol.iterator(); it.hasNext();) {

                PDPRequest pdpRequest = (PDPRequest) it.next();
                Target target = pdpRequest.getTarget();

            
                RequestCtx request = prepareRequest(target);

                // get license id principal
                Set licenses = target.getSubject().getPrincipals(org.n52.security.service.gatekeeper.loginmodule.signaturelogin.LicensePrincipal.class);
                // A subject without a LicensePrincipal cannot be sent, since the license assertion
                // becomes the SOAP header.
                if (licenses.isEmpty())
                    throw new Exception("License is Missing");
                // With several license principals, whichever the set iterator yields first is
                // used.
                LicensePrincipal licenseIDPrincipal = (LicensePrincipal) licenses.iterator().next();

                // sent request
                Node responseNode = sendRequest(request, licenseIDPrincipal);
            
            

            	// The response is serialised only for debug logging; transform errors here do not
            	// affect the decision.
            	if (sLogger.isDebugEnabled())
                { 
                    try {
                        java.io.StringWriter tResponseWriter = new java.io.StringWriter();
						synchronized (sTrans) { sTrans.transform(new DOMSource(responseNode), new StreamResult(tResponseWriter)); }
						sLogger.debug("Response:\n" + tResponseWriter.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}            
            new XPathHelper(responseNode);           
            
            // Assumes the response envelope's first child is the body and its first child the
            // XACML Response; whitespace text nodes or an empty body would break this navigation.
            Node tResponseNode = responseNode.getFirstChild().getFirstChild();
            ResponseCtx xacmlResponse = ResponseCtx.getInstance(tResponseNode);

            // Only the first result is read; a response with several results has the rest ignored,
            // and an empty result set throws and becomes a DecisionProcessingException.
            Result xacmlResult = (Result) xacmlResponse.getResults().iterator().next();

            // retrieve obligations
            Iterator xacmlObligationsIter = xacmlResult.getObligations().iterator();

            List obligationsList = new ArrayList();
            while (xacmlObligationsIter.hasNext()) {

                // get xacml obligation
                Obligation xacmlObligation = (Obligation) xacmlObligationsIter.next();

                // create list for parameters
                List tAttrList = new ArrayList();

                // get assignements
                List xacmlAttrList = xacmlObligation.getAssignments();
                Iterator xacmlAttrIter = xacmlAttrList.iterator();

                while (xacmlAttrIter.hasNext()) {
                    // transform to N52 attribute
                    Attribute xacmlAttr = (Attribute) xacmlAttrIter.next();
                    org.n52.security.common.attributes.Attribute attribute = new org.n52.security.common.attributes.Attribute(xacmlAttr.getId().toString(),
                            new StringAttributeValue(xacmlAttr.getValue().encode()));

                    tAttrList.add(attribute);
                }

                // create obligation
                org.n52.security.decision.Obligation tObligation = new org.n52.security.decision.Obligation(xacmlObligation.getFulfillOn(), 
                        xacmlObligation.getId().toString(), tAttrList);

                obligationsList.add(tObligation);
            }

            // map XACML decision to N52 decision code
            int xacmlDecision = xacmlResult.getDecision();
            // XACML decisions map to local codes: permit, deny; indeterminate, not-applicable
            // and anything else are indeterminate.
            int n52Decision = PDPResponse.INDETERMINATE;
            switch (xacmlDecision) {
            case Result.DECISION_PERMIT:
                n52Decision = PDPResponse.PERMIT;
                break;

            case Result.DECISION_DENY:
                n52Decision = PDPResponse.DENY;
                break;

            case Result.DECISION_INDETERMINATE:
                n52Decision = PDPResponse.INDETERMINATE;
                break;

            default:
                n52Decision = PDPResponse.INDETERMINATE;
                break;
            }

            PDPResponse response = new PDPResponse(n52Decision, pdpRequest, obligationsList);
            responseCollection.add(response);

        }
        return responseCollection;

    } catch (Exception e) {
        sLogger.error("Error during PDP request.", e);
        throw new DecisionProcessingException("Error during PDP request.", e);
    }
    }

    /**
     * Prepares a request sent to the PDP. It is assumed that the Subject in the
     * target does contain at least a UsernameIDPrincipal.
     * 
     * @param target
     *            The Target.
     * @return The prepared XACML Request.
     * @throws org.n52.security.service.base.ServiceException
     *             If Subject does not contain a UsernameIDPrincipal.
     * @throws URISyntaxException If an attribute id is not a valid URI. 
     */
    private static RequestCtx prepareRequest(Target target) throws URISyntaxException,
            org.n52.security.service.base.ServiceException {

        Set subjectSet = new HashSet();
        Set resourceAttrsSet = new HashSet();
        Set actionAttrsSet = new HashSet();
        Set environmentAttrsSet = new HashSet();

        // Subject

        // Attribute Set
        Set attributeSet = new HashSet();

        Subject inputSubject = target.getSubject();

        Set usernamePrincipals = inputSubject.getPrincipals(
                    org.n52.security.authentication.principals.UsernameIDPrincipal.class);
        // When several UsernameIDPrincipals exist, the first one the set iterator yields is sent
        // as the subject id.
        UsernameIDPrincipal userNameIDPrincipal = usernamePrincipals.isEmpty()
            ? null : (UsernameIDPrincipal) usernamePrincipals.iterator().next();
        
        if (userNameIDPrincipal == null){
            sLogger.warn("Subject contains no UsernameIDPrincipal! Answering with ServiceException!");
            throw new org.n52.security.service.base.ServiceException("Username lost.","ServiceError");
        }    
        
        addSubjectToList("urn:oasis:names:tc:xacml:1.0:subject:subject-id", userNameIDPrincipal.getName(), attributeSet);

        com.sun.xacml.ctx.Subject subject = new com.sun.xacml.ctx.Subject(attributeSet);
        subjectSet.add(subject);

        // Resource

        URI resourceID = new URI("urn:oasis:names:tc:xacml:1.0:resource:resource-id");

        String resource = target.getResource();
        // Values are escaped before being wrapped as StringAttribute, so the encoded request
        // carries entity references as text.
        resource = escapeXml(resource);


        AttributeValue resourceAttributeValue = new StringAttribute(resource);
        Attribute resourceAttribute = new Attribute(resourceID, null, null, resourceAttributeValue);

        resourceAttrsSet.add(resourceAttribute);

        // action

        URI actionID = new URI("urn:oasis:names:tc:xacml:1.0:action:action-id");

        String action = target.getAction();

        AttributeValue actionAttributeValue = new StringAttribute(escapeXml(action));
        Attribute actionAttribute = new Attribute(actionID, null, null, actionAttributeValue);

        actionAttrsSet.add(actionAttribute);

        // The environment set is always empty; only subject, resource and action attributes are
        // sent.
        return new RequestCtx(subjectSet, resourceAttrsSet, actionAttrsSet, environmentAttrsSet);
    }

    /**
     * Adds a string-valued subject attribute to the given set.
     * 
     * @param id
     *            The attribute id.
     * @param value
     *            The attribute value.
     * @param attributeSet
     *            The set the attribute is added to.
     * @throws URISyntaxException
     *             If the id is not a valid URI.
     */

    private static void addSubjectToList(String id, String value, Set attributeSet) throws URISyntaxException {

        URI subjectID = new URI(id);
        AttributeValue subjectAttributeValue = new StringAttribute(escapeXml(value));
        Attribute subjectAttribute = new Attribute(subjectID, null, null, subjectAttributeValue);
        attributeSet.add(subjectAttribute);
    }

    /**
     * Replaces the XML special characters of a text value by entity references.
     * 
     * @param value
     *            The text value.
     * @return The value with XML special characters replaced.
     */
    private static String escapeXml(String value) {
        // Null passes through unchanged. Example: a&b<c becomes a&amp;b&lt;c.
        if (value == null)
            return null;
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Sends a request and returns a received response. Synchronized
     * to guarantee sequential processing of requests.
     * 
     * @param request
     *            The request to be sent.
     * @param licenseIDPrincipal
     *            License containing context for access decision
     * @return The response SOAP envelope as DOM node.
     * @throws SOAPException
     *             If an exception occurs whilst processing a SOAP message.
     * @throws SAXException
     *             If an exception is thrown by the SAX parser.
     * @throws IOException
     *             If some IOException occurs.
     * @throws ServiceException 
     */
    private synchronized Node sendRequest(RequestCtx request, LicensePrincipal licenseIDPrincipal) throws SOAPException,
            SAXException, IOException, ServiceException {

        // The license assertion document is placed into the SOAP header, the encoded XACML request
        // into the body.
        Document headerDoc = licenseIDPrincipal.getLicenseAssertion();

        Document bodyDoc = makeDocument(request);
        sLogger.info("XACML request to:" + pdpURL);

        if(call  == null)
            throw new SOAPException("Call is null");
        
        return SOAPClient.sendXML(bodyDoc,headerDoc,call);
    }

    /**
     * Generates an XML document from the specified XACML request.
     * 
     * @param request
     *            The XACML Request.
     * @return The generated XML document.
     * @throws SAXException
     *             If exception is thrown by SAX.
     * @throws IOException
     *             If IOException occurs.
     */
    private static Document makeDocument(RequestCtx request) throws SAXException, IOException {
        ByteArrayOutputStream lBos = new ByteArrayOutputStream (512);        
        request.encode(lBos);
        // Converts bytes with the platform default charset, so non-ASCII values depend on that
        // charset matching the encoder's output.
        String lXmL = lBos.toString();
        return XMLUtils.getDocumentBuilder().parse(new InputSource(new StringReader(lXmL)));
    }//makeDocument

    /**
     * Builds a Subject and adds the specified information.
     * 
     * @param userName
     *            The user's name.
     * @param pRoleId
     *            The user's role.
     * @return The created Subject.
     */
    private static Subject buildSubject(String userName, String pRoleId) {

        Subject s = new Subject();

        Set lPrincipals = new HashSet(8);

        lPrincipals.add(new UsernameIDPrincipal(userName));

        // Attribute id under which the role is carried as an AttributePrincipal.
        String roleAttributeId = "urn:conterra:names:sdi-suite:policy:attribute:role";
        lPrincipals.add(new AttributePrincipal(roleAttributeId, pRoleId));

        s.getPrincipals().addAll(lPrincipals);

        return s;
    }

    /**
     * Returns the String with the request to retrieve a license specified by its
     * ID.
     * 
     * @param licId
     *            The id of the requested license.
     * @return The String-formatted request.
     */
    public String getLicenseRequest(String licId) {
        StringBuffer req = new StringBuffer("");
        req.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        req.append("<PreparePolicy>");
        // Escaped because the id is spliced into raw markup; a null id yields the text null.
        req.append("<LicenseId>" + escapeXml(licId) + "</LicenseId>");
        req.append("</PreparePolicy>");
        return req.toString();
    }

    /**
     * generate a licenseIDRequest
     * 
     * @param licenseID
     *            retrieve license specified by ID
     * @return The request as DOM Document
     * @throws Exception
     */
    public Document getLicenseByAssertionRequest(String licenseID) throws Exception {

        Document licReq = dBuilder.newDocument();

        Element root = licReq.createElement("PreparePolicy");

        Element licenseIDElement = licReq.createElement("LicenseId");
        // setTextContent escapes on serialisation, so no manual escaping is needed here.
        licenseIDElement.setTextContent(licenseID);
        root.appendChild(licenseIDElement);

        licReq.appendChild(root);

        return licReq;
    }

    /**
     * Returns a geoAuthZ request.
     * 
     * @param id
     * @param role
     * @param resId
     * @param resType
     * @param action
     * @return The String-formatted request.
     */
    public String geoAuthZRequest(String id, String role, String resId, String resType, String action) {

        StringBuffer req = new StringBuffer("");
        req.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        req.append("<Request>");

        req.append("<Subject SubjectCategory=\"urn:oasis:names:tc:xacml:1.0:subject-category:access-subject\">");
        req.append("<Attribute " + "AttributeId=\"urn:oasis:names:tc:xacml:1.0:subject:subject-id\" "
                + "DataType=\"http://www.w3.org/2001/XMLSchema#string\">");
        req.append("<AttributeValue>" + escapeXml(id) + "</AttributeValue>");
        req.append("</Attribute>");
        req.append("</Subject>");

        // Resource
        req.append("<Resource>");
        req.append("<Attribute " + "AttributeId=\"urn:oasis:names:tc:xacml:1.0:resource:resource-id\" "
                + "DataType=\"http://www.w3.org/2001/XMLSchema#string\">");
        req.append("<AttributeValue>" + escapeXml(resId) + "</AttributeValue>");
        req.append("</Attribute>");

        req.append("<Attribute " + "AttributeId=\"urn:oasis:names:tc:xacml:1.0:resource:resource-type\" "
                + "DataType=\"http://www.w3.org/2001/XMLSchema#string\">");
        req.append("<AttributeValue>" + escapeXml(resType) + "</AttributeValue>");
        req.append("</Attribute>");
        req.append("</Resource>");

        // Action
        req.append("<Action>");
        req.append("<Attribute " + "AttributeId=\"urn:oasis:names:tc:xacml:1.0:action:action-id\" "
                + "DataType=\"http://www.w3.org/2001/XMLSchema#string\">");
        req.append("<AttributeValue>" + escapeXml(action) + "</AttributeValue>");
        req.append("</Attribute>");
        req.append("</Action>");

        req.append("</Request>");

        return req.toString();
    }

    /**
     * Variant that sends user group and id as subject attributes and an empty Action element.
     */
    public String geoAuthZRequest(String userid, String usergroup, String resourceid, String resourcetype) {
        
        StringBuffer reqStr = new StringBuffer();
        reqStr.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        reqStr.append("<Request>");
                
        reqStr.append("<Subject SubjectCategory=\"urn:oasis:names:tc:xacml:1.0:subject-category:access-subject\">");
        
        reqStr.append("<Attribute " + 
                      "AttributeId=\"urn:ogc:ows4:subject:group\" " +
                      "DataType=\"http://www.w3.org/2001/XMLSchema#string\">");
        reqStr.append("<AttributeValue>" + escapeXml(usergroup) + "</AttributeValue>");
        reqStr.append("</Attribute>");
                
        reqStr.append("<Attribute " + 
                      "AttributeId=\"urn:oasis:names:tc:xacml:1.0:subject:subject-id\" " + 
                      "DataType=\"http://www.w3.org/2001/XMLSchema#string\">");
        reqStr.append("<AttributeValue>" + escapeXml(userid) + "</AttributeValue>");
        reqStr.append("</Attribute>");
        
        reqStr.append("</Subject>");
        
        // Resource
        reqStr.append("<Resource>");
                
        reqStr.append("<Attribute " + 
                      "AttributeId=\"urn:oasis:names:tc:xacml:1.0:resource:resource-id\" " + 
                      "DataType=\"http://www.w3.org/2001/XMLSchema#string\">");
        reqStr.append("<AttributeValue>" + escapeXml(resourceid) + "</AttributeValue>");
        reqStr.append("</Attribute>");
        
        reqStr.append("<Attribute " + 
                      "AttributeId=\"urn:oasis:names:tc:xacml:1.0:resource:resource-type\" " + 
                      "DataType=\"http://www.w3.org/2001/XMLSchema#string\">");
        reqStr.append("<AttributeValue>" + escapeXml(resourcetype) + "</AttributeValue>");
        reqStr.append("</Attribute>");
        
        reqStr.append("</Resource>");

        // Action
        reqStr.append("<Action/>");        
        reqStr.append("</Request>");
        
        return reqStr.toString();
    }
}
