package org.n52.security.service.gatekeeper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.security.auth.login.LoginException;
import javax.xml.soap.SOAPException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMText;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.kernel.http.HTTPConstants;
import org.apache.axis2.util.XMLUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.DOMWriter;
import org.n52.security.authentication.AuthenticationException;
import org.n52.security.authentication.AuthenticationService;
import org.n52.security.authentication.Credential;
import org.n52.security.authentication.CredentialFactory;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.artifact.TransferableImpl;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.enforcement.exception.ExceptionHandler;
import org.n52.security.service.base.ServiceException;
import org.n52.security.service.config.EnforcementPointConfig;
import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.ServiceConfig;
import org.n52.security.service.config.support.axis2.Axis2SecurityConfigUtil;
import org.n52.security.service.gatekeeper.adapter.EnforcementFacade;
import org.n52.security.service.gatekeeper.adapter.SOAPMessagePayloadKVP;
import org.n52.security.service.gatekeeper.util.ByteArrayDataSource;
import org.w3c.dom.Element;

/**
 * Axis2 service which authenticates incoming requests, passes them through the
 * configured enforcement chain to the protected service and returns the response.
 *
 */
public class Gatekeeper {

    // ~ Static variables/initializers
    // =========================================================

    /** Key to store the Subject within the MessageContext. */
    public static final String SUBJECT = "SUBJECT";

    /** Key to store the HandoverObject at the MessageContext. */
    public static final String HANDOVER = "HANDOVER";

    /** The unique identifier for the security services. */
    private static final String SERVICE_NAME = "Gatekeeper";

    // ~ Instance fields
    // ========================================================

    private transient SecurityConfig m_securityConfig;

    private EnforcementFacade enforcementAdapter;

    private ExceptionHandler m_exceptionhandler;

    private OMElement m_GkResponse;

    private MessageContext m_MsgCtx;

    /** The logger. */
    private Logger sLogger = Logger.getLogger(Gatekeeper.class.getName());

    // ~ Methods
    // ================================================================

    /**
     * Handles the current request of the message context.
     *
     * @return the response message
     * @throws AxisFault 
     * @throws ServiceException 
     */
    public OMElement method() throws AxisFault, ServiceException {
        // retrieve basic information required later on
        // to forward the request
        m_MsgCtx = MessageContext.getCurrentMessageContext();
        m_securityConfig = Axis2SecurityConfigUtil.getSecurityConfig(m_MsgCtx);
        
        if (m_securityConfig == null) {
        	throw new AxisFault("no SecurityConfiguration found in MessageContext");
        }
        
        ServiceConfig sc = getSecurityServiceConfig();
        if (sc == null) {
        	throw new AxisFault("no ServiceConfiguration with id <"+m_MsgCtx.getAxisService().getName()+"> found, please configure it appropriate.");
        }

        SOAPEnvelope env = m_MsgCtx.getEnvelope();

        enforcementAdapter = getEnforcementFacade();

        // init as AXIOM
        Element root = null;

        // copy the AXIOM element to a DOM element
        try {
            root = XMLUtils.toDOM(env);
        }
        catch (Exception e) {
            sLogger.error("Error converting AXIOM to W3C Element", e);
        }

        // the encoded credential is taken from the first element of the SOAP header
        Credential credential = null;
        if (env.getHeader() != null && env.getHeader().getFirstElement() != null
                && env.getHeader().getFirstElement().getFirstElement() != null) {
        String encodedCredential = env.getHeader().getFirstElement().getFirstElement().toString();
        credential =
                CredentialFactory.getDefaultFactory().create(CredentialFactory.AUTHN_METHOD_SAMLRESPONSE,
                                                             encodedCredential);
        }

        // authenticate
        Subject subject = new Subject();
        SecuredServiceRequest securedServiceRequest = null;
        try {

            securedServiceRequest = enforcementAdapter.getSecureServiceRequest(env);
            subject = enforcementAdapter.authenticate(credential);
        }
        /*
         * failed logins, illegal arguments and authentication errors on "abilities" requests are
         * still passed to the enforcement chain; all other errors go to the exception handler
         */
        catch (Exception e) {

            Transferable transferable;
        	if (e instanceof LoginException 
        			|| e instanceof IllegalArgumentException 
        			|| (e instanceof AuthenticationException && securedServiceRequest != null && securedServiceRequest.getPayload().toString().indexOf("abilities") != -1)
        			) {
        		transferable = this.doAuthorization(subject, securedServiceRequest);
        	} else {
        		transferable = getExceptionHandler().handleException(e, securedServiceRequest != null ? securedServiceRequest
        				: new TransferableImpl(new SOAPMessagePayloadKVP(env.getBody())));
        	}
        	
        	m_GkResponse = copyToSOAPOrHandle(transferable);
        	return m_GkResponse;
        }

        // run the enforcement chain
        Transferable transferable = this.doAuthorization(subject, securedServiceRequest);
        m_GkResponse = copyToSOAPOrHandle(transferable);

        // return the Enforcement Facade Response to the caller
        return m_GkResponse;
    }

    /**
     * Copies the Transferable into the SOAP response; if that fails, the exception handler's answer
     * to the failure is copied instead.
     */
    private OMElement copyToSOAPOrHandle(Transferable pTransferable) throws AxisFault {
        try {
            return copyTransferableContentToSOAP(pTransferable);
        } catch (Exception e) {
            sLogger.debug("Error copying Transferable to SOAP", e);
            try {
                return copyTransferableContentToSOAP(getExceptionHandler().handleException(e, pTransferable));
            } catch (Exception e1) {
                throw AxisFault.makeFault(e1);
            }
        }
    }

    private String getencodedCredential() {

        return null;
    }

    // the EnforcementFacade is created anew for every call
    private EnforcementFacade getEnforcementFacade() {
        EnforcementFacade facade = null;

        EnforcementPointConfig enforcementPoint = getSecurityServiceConfig().getEnforcementPointConfig(getEnforcementPointId());

        // get interceptors
        List interceptorList = new ArrayList();
        Iterator i = enforcementPoint.getInterceptors();

        while (i.hasNext()) {
            interceptorList.add(i.next());
        }

        // get endpoint
        String protectedServiceURL = enforcementPoint.getEndpoint();

        // get authentication service
        AuthenticationService authnService = getSecurityServiceConfig().getAuthenticationService();

        m_exceptionhandler = enforcementPoint.getExceptionHandler();

        try {
            facade = new EnforcementFacade(protectedServiceURL, authnService, interceptorList);
            // the URL of this service stands for the protected service in what the client gets
            facade.setFacadeUrl(((HttpServletRequest) m_MsgCtx.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST))
                    .getRequestURL().toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return facade;
    }

    /**
     * invokes the secured service and return the result
     * 
     * @param subject the current subject
     * @return result of the secured service
     */
    private Transferable doAuthorization(Subject subject, SecuredServiceRequest securedServiceRequest) {
        try {
            Transferable transferable = enforcementAdapter.authorize( subject, securedServiceRequest );

            if (transferable == null) {
                throw new Exception("Error: Authorization failed");
            }

            return transferable;
        }
        catch (Exception e) {
            return getExceptionHandler().handleException( e, securedServiceRequest);
        }
    }

    /**
     * Copies the content of the transferable into the response: XML content is returned as
     * element, image content as MTOM attachment, anything else as an empty default envelope.
     * 
     * @param transferable
     * @throws IOException
     * @throws DocumentException
     * @throws SOAPException
     */
    private OMElement copyTransferableContentToSOAP(Transferable transferable) throws IOException, DocumentException,
            SOAPException {
        MessageContext msgCtx = MessageContext.getCurrentMessageContext();
        ConfigurationContext confCtx = msgCtx.getConfigurationContext();

        InputStream ogcInputStream = transferable.getPayload().getAsStream();
        // Transform the Transferable to a SOAP Element for the
        // MessageContext
        Document doc = DocumentHelper.createDocument();
        SOAPFactory soapFac = OMAbstractFactory.getSOAP12Factory();
        SOAPEnvelope resp = soapFac.getDefaultEnvelope();

        String response_mime = ((String) transferable.getAttribute("Content-Type").getValue());

        // use a fallback Content-Type retrieved from the byte content
        if (response_mime == null)
            response_mime = HttpURLConnection.guessContentTypeFromStream(ogcInputStream);
        
        if (response_mime == null)
            response_mime = "";

        // TODO support other content types
        if (response_mime.indexOf("xml") != -1) {

            confCtx.setProperty("enableMTOM", "false");

            StringBuffer xml = new StringBuffer();

            // convert the input stream into a string buffer
            InputStreamReader isr = new InputStreamReader(ogcInputStream);
            BufferedReader br = new BufferedReader(isr);
            String line = "";
            while ((line = br.readLine()) != null) {
                xml.append(line).append("\n");
            }

            doc = DocumentHelper.parseText(xml.toString());
            br.close();

            // copy as W3CDocument to OMElement
            org.w3c.dom.Document w3cDocument = new DOMWriter().write(doc);
            OMElement xmlResponse = null;
            try {
                xmlResponse = XMLUtils.toOM(w3cDocument.getDocumentElement());
            }
            catch (Exception e) {
                sLogger.error("Error copying Transferable to SOAP", e);
            }

            return xmlResponse;
        }
        else if (response_mime.indexOf("image") != -1) {

            confCtx.setProperty("enableMTOM", "true");
            MessageContext.setCurrentMessageContext(msgCtx);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int cha;
            while ((cha = ogcInputStream.read()) != -1) {
                byteArrayOutputStream.write(cha);
            }

            byte[] byteArray = byteArrayOutputStream.toByteArray();

            // handle content as data handler
            ByteArrayDataSource byteDataSource = new ByteArrayDataSource("Image Data", byteArray, response_mime);
            DataHandler dataHandler = new DataHandler(byteDataSource);

            OMFactory fac = OMAbstractFactory.getOMFactory();
            OMNamespace omNs = fac.createOMNamespace("http://52n.org/image", "qk");
            
            // create input message
            OMElement imageElement = fac.createOMElement("image", omNs);
            OMText textData = fac.createOMText(dataHandler, true);
            imageElement.addChild(textData);

            return imageElement;
        }

        else {
            return resp;
        }
    }

    /**
     * @return the exception handler
     */
    public ExceptionHandler getExceptionHandler() {
        return m_exceptionhandler;
    }

    /**
     * Retrieve the service configuration from the security configuration. The service configuration
     * must be available under the identifier <code>Gatekeeper</code>. No namespace is associated
     * with the service identifier.
     * 
     * @return the configuration of the security service
     */
    protected ServiceConfig getSecurityServiceConfig() {
        return getSecurityConfig().getServiceConfig(SERVICE_NAME);
    }

    /**
     * Retrieve the security config bundle object of this security service.
     * 
     * @return the configuration for this security service
     */
    protected SecurityConfig getSecurityConfig() {
        return m_securityConfig;
    }

    /**
     * The id of the enforcement point is the name of the current Axis service.
     * 
     * @return the id of the enforcement point
     */
    private String getEnforcementPointId() {        
        String id = m_MsgCtx.getAxisService().getName();

        // TODO ensure that the id is a NCName in order to
        // enable matching enforcement points with the configured ones
        return id;
    }
}
