/*
 * Stand-in for the AuthN (authentication) service that
 * org.n52.security.service.authn.client.AuthNConnector calls; the service itself is not part of this code.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * AuthN service stand-in: a localhost HTTP server answering the SOAP 1.2 requests of AuthNRequestCreator
 * (authenticate, registerNewUser, removeUser, getAllUsers). Users (password, roles) live in memory, starting
 * with an admin user (roles "admin", "user"); registered users get the role "user". authenticate answers a SAML 1.1
 * samlp:Response valid for one hour; errors are answered as &lt;ServiceException code="..."&gt; in the body.
 * Start: main(port, adminUser, adminPassword).
 */
public class AuthNServiceStub implements HttpHandler {

    public static final String ROLE_ATTRIBUTE = "urn:conterra:names:sdi-suite:policy:attribute:role";

    private static final String SOAP12_NS = "http://www.w3.org/2003/05/soap-envelope";

    /** user name -> String[] {password, role, ...} */
    private final Map m_users = new TreeMap();

    private HttpServer m_server;

    public AuthNServiceStub(String pAdminUser, String pAdminPassword) {
        m_users.put(pAdminUser, new String[] {pAdminPassword, "admin", "user"});
    }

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
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(pExchange.getRequestBody()).getDocumentElement();
            Element body = (Element)envelope.getElementsByTagNameNS(SOAP12_NS, "Body").item(0);
            answer = answer(firstElement(body));
        } catch (Exception e) {
            answer = serviceException("InvalidRequest", String.valueOf(e.getMessage()));
        }
        byte[] bytes = ("<soapenv:Envelope xmlns:soapenv=\"" + SOAP12_NS + "\"><soapenv:Body>" + answer
            + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        pExchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=UTF-8");
        pExchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = pExchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized String answer(Element pRequest) {
        String operation = pRequest.getLocalName();
        String[] credentials = decodePair(childText(pRequest, "CREDENTIALS"));
        String[] user = (String[])m_users.get(credentials[0]);
        if (user == null || !user[0].equals(credentials[1])) {
            return serviceException("AuthenticationFailed", "Wrong user name or password.");
        }
        if (operation.equals("authenticate")) {
            return samlResponse(credentials[0], user);
        }
        if (Arrays.asList(user).lastIndexOf("admin") < 1) {
            return serviceException("NotAuthorized", credentials[0] + " is not an administrator.");
        }
        if (operation.equals("registerNewUser")) {
            String[] newUser = decodePair(childText(pRequest, "NEWUSER"));
            if (m_users.containsKey(newUser[0])) {
                return serviceException("UserExists", "User " + newUser[0] + " exists already.");
            }
            m_users.put(newUser[0], new String[] {newUser[1], "user"});
            return "<registerNewUserResponse>" + escape(newUser[0]) + "</registerNewUserResponse>";
        }
        if (operation.equals("removeUser")) {
            String name = decode(childText(pRequest, "REMOVEUSER"));
            if (m_users.remove(name) == null) {
                return serviceException("UnknownUser", "User " + name + " does not exist.");
            }
            return "<removeUserResponse>" + escape(name) + "</removeUserResponse>";
        }
        if (operation.equals("getAllUsers")) {
            StringBuffer users = new StringBuffer("<getAllUsersResponse>");
            for (Iterator it = m_users.keySet().iterator(); it.hasNext();) {
                users.append("<USER>").append(escape((String)it.next())).append("</USER>");
            }
            return users.append("</getAllUsersResponse>").toString();
        }
        return serviceException("InvalidRequest", "Unknown request " + operation + ".");
    }

    private static String samlResponse(String pUser, String[] pUserRecord) {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        StringBuffer saml = new StringBuffer("<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\""
            + " xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" MajorVersion=\"1\" MinorVersion=\"1\""
            + " ResponseID=\"_" + UUID.randomUUID() + "\" IssueInstant=\"" + now + "\">"
            + "<samlp:Status><samlp:StatusCode Value=\"samlp:Success\"/></samlp:Status>"
            + "<saml:Assertion MajorVersion=\"1\" MinorVersion=\"1\" AssertionID=\"_" + UUID.randomUUID()
            + "\" Issuer=\"AuthNServiceStub\" IssueInstant=\"" + now + "\">"
            + "<saml:Conditions NotBefore=\"" + now + "\" NotOnOrAfter=\"" + now.plus(1, ChronoUnit.HOURS) + "\"/>"
            + "<saml:AttributeStatement><saml:Subject><saml:NameIdentifier>" + escape(pUser)
            + "</saml:NameIdentifier></saml:Subject>"
            + "<saml:Attribute AttributeName=\"" + ROLE_ATTRIBUTE
            + "\" AttributeNamespace=\"urn:conterra:names:sdi-suite:policy:attribute\">");
        for (int i = 1; i < pUserRecord.length; i++) {
            saml.append("<saml:AttributeValue>").append(escape(pUserRecord[i])).append("</saml:AttributeValue>");
        }
        return saml.append("</saml:Attribute></saml:AttributeStatement></saml:Assertion></samlp:Response>").toString();
    }

    private static String serviceException(String pCode, String pMessage) {
        return "<ServiceException code=\"" + pCode + "\">" + escape(pMessage) + "</ServiceException>";
    }

    private static Element firstElement(Node pParent) {
        Node node = pParent.getFirstChild();
        while (node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element)node;
    }

    private static String childText(Element pParent, String pName) {
        return pParent.getElementsByTagName(pName).item(0).getTextContent().trim();
    }

    /** "base64(a),base64(b)" -> {a, b} */
    private static String[] decodePair(String pText) {
        int comma = pText.indexOf(',');
        return new String[] {decode(pText.substring(0, comma)), decode(pText.substring(comma + 1))};
    }

    private static String decode(String pBase64) {
        return new String(Base64.getDecoder().decode(pBase64), StandardCharsets.UTF_8);
    }

    private static String escape(String pText) {
        return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] pArgs) throws IOException {
        int port = new AuthNServiceStub(pArgs[1], pArgs[2]).start(Integer.parseInt(pArgs[0]));
        System.out.println("AuthN service stand-in at http://localhost:" + port + "/");
    }
}
