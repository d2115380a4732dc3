/*
 * Stand-in for the license broker that org.n52.security.service.licbro.client.LicenseBrokerConnector calls
 * (Axis 1, SOAP 1.1, GetLicenseModel); the broker itself is not part of this code.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * License broker stand-in: a localhost HTTP server answering <code>geodrm:GetLicenseModel</code> (one
 * <code>geodrm:ProductId</code> per product) with a <code>geodrm:LicenseModel</code> per product listing the
 * license offers of its catalogue (product id -> offers); an unknown product is answered with a SOAP fault.
 * Start: main(port, productId=offer,offer ...).
 */
public class LicenseBrokerStub implements HttpHandler {

    private static final String SOAP11_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private static final String GEODRM_NS = "urn:ogc:ows4:geodrm:licensing";

    /** product id -> String[] offers */
    private final Map m_catalogue;

    private HttpServer m_server;

    public LicenseBrokerStub(Map pCatalogue) {
        m_catalogue = pCatalogue;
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
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(pExchange.getRequestBody()).getDocumentElement();
            NodeList products = envelope.getElementsByTagNameNS(GEODRM_NS, "ProductId");
            if (envelope.getElementsByTagNameNS(GEODRM_NS, "GetLicenseModel").getLength() == 0 || products.getLength() == 0) {
                throw new IllegalArgumentException("Expected GetLicenseModel with ProductId elements.");
            }
            StringBuffer models = new StringBuffer("<geodrm:GetLicenseModelResponse xmlns:geodrm=\"" + GEODRM_NS + "\">");
            for (int i = 0; i < products.getLength(); i++) {
                String product = products.item(i).getTextContent().trim();
                String[] offers = (String[])m_catalogue.get(product);
                if (offers == null) {
                    throw new IllegalArgumentException("Unknown product: " + product);
                }
                models.append("<geodrm:LicenseModel productId=\"").append(escape(product)).append("\">");
                for (int j = 0; j < offers.length; j++) {
                    models.append("<geodrm:Offer>").append(escape(offers[j])).append("</geodrm:Offer>");
                }
                models.append("</geodrm:LicenseModel>");
            }
            answer = models.append("</geodrm:GetLicenseModelResponse>").toString();
        } catch (Exception e) {
            status = 500;
            answer = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                + "</faultstring></soapenv:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP11_NS
            + "\"><soapenv:Body>" + answer + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        pExchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        pExchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = pExchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String escape(String pText) {
        return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Arguments: port, then catalogue entries productId=offer,offer (split at the last '='). */
    public static void main(String[] pArgs) throws IOException {
        Map catalogue = new HashMap();
        for (int i = 1; i < pArgs.length; i++) {
            int split = pArgs[i].lastIndexOf('=');
            catalogue.put(pArgs[i].substring(0, split), pArgs[i].substring(split + 1).split(","));
        }
        int port = new LicenseBrokerStub(catalogue).start(Integer.parseInt(pArgs[0]));
        System.out.println("License broker stand-in at http://localhost:" + port + "/ for " + catalogue.keySet());
    }
}
