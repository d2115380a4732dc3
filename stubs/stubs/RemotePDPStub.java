/*
 * Stand-in for the remote XACML PDP that org.n52.security.service.gatekeeper.pdpproxy.RemotePDPProxy (made by
 * RemotePDPFactory) calls; that PDP itself is not part of this code. It gets the licenses from the License Manager
 * that a license reference names.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.n52.security.authentication.LicenseReference;
import org.n52.security.common.xml.DOMSerializer;
import org.n52.security.common.xml.XMLPrefixRemover;
import org.n52.security.service.pdp.xacml.policyfinder.LicenseManagerLicenseResolver;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.xacml.AbstractPolicy;
import com.sun.xacml.EvaluationCtx;
import com.sun.xacml.MatchResult;
import com.sun.xacml.PDP;
import com.sun.xacml.PDPConfig;
import com.sun.xacml.PolicySet;
import com.sun.xacml.ctx.RequestCtx;
import com.sun.xacml.ctx.ResponseCtx;
import com.sun.xacml.ctx.Result;
import com.sun.xacml.ctx.Status;
import com.sun.xacml.finder.AttributeFinder;
import com.sun.xacml.finder.PolicyFinder;
import com.sun.xacml.finder.PolicyFinderModule;
import com.sun.xacml.finder.PolicyFinderResult;
import com.sun.xacml.finder.impl.CurrentEnvModule;

/**
 * Remote PDP stand-in: a localhost HTTP server answering the SOAP 1.1 message of RemotePDPProxy (operation
 * <code>process</code>): the license reference (a SAML 2.0 assertion with the attributes licenseID and
 * licenseManagerURL) in the header, the XACML Request in the body. It gets the license (a <code>License</code> whose
 * Statements hold XACML 1.x PolicySets) from the reference's License Manager (LicenseManagerLicenseResolver),
 * evaluates the request with sunxacml against the single PolicySet of the license whose target matches it and
 * answers the XACML Response (with the policies' obligations) in the body; a license outside its Conditions gives
 * Indeterminate, a message without license reference or request, or a license the License Manager does not give, a
 * SOAP fault.
 * Start: main(port).
 */
public class RemotePDPStub implements HttpHandler {

    private static final String SOAP11_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private static final String POLICY_NS = "urn:oasis:names:tc:xacml:1.0:policy";

    private HttpServer m_server;

    /** Listens on localhost:pPort (0 = a free port) and returns the port. */
    public int start(int pPort) throws IOException {
        m_server = HttpServer.create(new InetSocketAddress("localhost", pPort), 0);
        m_server.createContext("/", this);
        m_server.start();
        return m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }

    public void handle(HttpExchange pExchange) throws IOException {
        String answer;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(pExchange.getRequestBody()).getDocumentElement();
            Element reference = firstElement(envelope.getElementsByTagNameNS(SOAP11_NS, "Header").item(0));
            Element request = firstElement(envelope.getElementsByTagNameNS(SOAP11_NS, "Body").item(0));
            if (reference == null || request == null) {
                throw new IllegalArgumentException("the message needs a license reference in its header and a request in its body");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            evaluate(license(reference), new XMLPrefixRemover().removePrefixes(request)).encode(out);
            answer = out.toString("UTF-8").trim();
        } catch (Exception e) {
            status = 500;
            answer = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + escape(String.valueOf(e))
                + "</faultstring></soapenv:Fault>";
        }
        byte[] bytes = ("<soapenv:Envelope xmlns:soapenv=\"" + SOAP11_NS + "\"><soapenv:Body>" + answer
            + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        pExchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        pExchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = pExchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The license that the License Manager of the reference returns for the reference's license id. */
    private static Element license(Element pReference) throws Exception {
        LicenseReference reference = LicenseReference.createFrom(new StringReader(
                DOMSerializer.createNew().serializeToString(pReference)));
        return (Element)new LicenseManagerLicenseResolver().resolveLicense(reference).getDomNode();
    }

    private ResponseCtx evaluate(Element pLicense, Element pRequest) throws Exception {
        NodeList conditions = pLicense.getElementsByTagNameNS("*", "Conditions");
        if (conditions.getLength() > 0) {
            Element condition = (Element)conditions.item(0);
            String notBefore = condition.getAttribute("NotBefore");
            String notOnOrAfter = condition.getAttribute("NotOnOrAfter");
            long now = System.currentTimeMillis();
            if (notBefore.length() > 0 && millis(notBefore) > now || notOnOrAfter.length() > 0 && millis(notOnOrAfter) <= now) {
                return new ResponseCtx(new Result(Result.DECISION_INDETERMINATE, new Status(
                    Collections.singletonList(Status.STATUS_PROCESSING_ERROR), "license is not valid now")));
            }
        }
        List policySets = new ArrayList();
        NodeList nodes = pLicense.getElementsByTagNameNS(POLICY_NS, "PolicySet");
        for (int i = 0; i < nodes.getLength(); i++) {
            if ("Statement".equals(nodes.item(i).getParentNode().getLocalName())) {
                policySets.add(PolicySet.getInstance(new XMLPrefixRemover().removePrefixes((Element)nodes.item(i))));
            }
        }
        PolicyFinder policyFinder = new PolicyFinder();
        policyFinder.setModules(Collections.singleton(new LicensePolicies(policySets)));
        AttributeFinder attributeFinder = new AttributeFinder();
        attributeFinder.setModules(Collections.singletonList(new CurrentEnvModule()));
        return new PDP(new PDPConfig(attributeFinder, policyFinder, null)).evaluate(RequestCtx.getInstance(pRequest));
    }

    private static long millis(String pDateTime) throws Exception {
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(pDateTime).toGregorianCalendar().getTimeInMillis();
    }

    private static Element firstElement(Node pParent) {
        for (Node child = pParent == null ? null : pParent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                return (Element)child;
            }
        }
        return null;
    }

    private static String escape(String pText) {
        return pText.replace("&", "&amp;").replace("<", "&lt;");
    }

    /** The license's policy sets: the one whose target matches the request; more than one is an error. */
    private static class LicensePolicies extends PolicyFinderModule {
        private final List m_policySets;

        LicensePolicies(List pPolicySets) {
            m_policySets = pPolicySets;
        }

        public boolean isRequestSupported() {
            return true;
        }

        public void init(PolicyFinder pFinder) {
        }

        public PolicyFinderResult findPolicy(EvaluationCtx pContext) {
            AbstractPolicy found = null;
            for (Iterator it = m_policySets.iterator(); it.hasNext();) {
                AbstractPolicy policy = (AbstractPolicy)it.next();
                MatchResult match = policy.match(pContext);
                if (match.getResult() == MatchResult.INDETERMINATE) {
                    return new PolicyFinderResult(match.getStatus());
                }
                if (match.getResult() == MatchResult.MATCH) {
                    if (found != null) {
                        return new PolicyFinderResult(new Status(Collections.singletonList(Status.STATUS_PROCESSING_ERROR),
                            "too many applicable policy sets in the license"));
                    }
                    found = policy;
                }
            }
            return found == null ? new PolicyFinderResult() : new PolicyFinderResult(found);
        }
    }

    public static void main(String[] pArgs) throws IOException {
        int port = new RemotePDPStub().start(Integer.parseInt(pArgs[0]));
        System.out.println("Remote PDP stand-in at http://localhost:" + port + "/");
    }
}
