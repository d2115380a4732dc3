/*
 * Stand-in for a WMS 1.1.1, the protected OGC service behind the Gatekeeper: GetCapabilities, GetMap
 * (PNG) and GetFeatureInfo as KVP GET, POSTed XML or a SOAP 1.1/1.2 envelope. Args: port layer...
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.util.*;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small WMS 1.1.1 on localhost that knows a fixed list of layers and records the last request.
 */
public class WMSStub {
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    private HttpServer m_server;
    private List m_layers;
    private volatile String m_lastRequest;

    /** Starts the WMS on localhost at pPort (0: a free port) serving the named layers. */
    public WMSStub(int pPort, String[] pLayers) throws IOException {
        m_layers = Arrays.asList(pLayers);
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
    }

    /** The service URL (no query string). */
    public String getURL() {
        return "http://localhost:" + m_server.getAddress().getPort() + "/wms";
    }

    /** The query string or body of the last request received. */
    public String getLastRequest() {
        return m_lastRequest;
    }

    public void stop() {
        m_server.stop(0);
    }

    private void handle(HttpExchange pEx) throws IOException {
        String lSoapNs = null;
        Map lParams = new HashMap();
        String[] lAnswer; // {content type, text; for image/png the base64 of the image}
        try {
            if ("POST".equals(pEx.getRequestMethod())) {
                byte[] lBody = pEx.getRequestBody().readAllBytes();
                m_lastRequest = new String(lBody, "UTF-8");
                DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();
                lFactory.setNamespaceAware(true);
                Element lRoot = lFactory.newDocumentBuilder().parse(new ByteArrayInputStream(lBody)).getDocumentElement();
                if ("Envelope".equals(lRoot.getLocalName())) {
                    lSoapNs = lRoot.getNamespaceURI();
                    lRoot = firstChild((Element) lRoot.getElementsByTagNameNS(lSoapNs, "Body").item(0));
                }
                lParams.put("REQUEST", lRoot.getLocalName());
                NamedNodeMap lAttrs = lRoot.getAttributes();
                for (int i = 0; i < lAttrs.getLength(); i++) {
                    lParams.put(lAttrs.item(i).getLocalName().toUpperCase(), lAttrs.item(i).getNodeValue());
                }
                // child elements named like the KVP parameters; repeated ones join with commas
                for (Element e = firstChild(lRoot); e != null; e = next(e)) {
                    String lKey = e.getLocalName().toUpperCase();
                    String lValue = e.getTextContent().trim();
                    lParams.put(lKey, lParams.containsKey(lKey) ? lParams.get(lKey) + "," + lValue : lValue);
                }
            } else {
                String lQuery = pEx.getRequestURI().getRawQuery();
                m_lastRequest = lQuery;
                String[] lPairs = lQuery == null ? new String[0] : lQuery.split("&");
                for (int i = 0; i < lPairs.length; i++) {
                    String[] lPair = lPairs[i].split("=", 2);
                    lParams.put(URLDecoder.decode(lPair[0], "UTF-8").toUpperCase(),
                            lPair.length > 1 ? URLDecoder.decode(lPair[1], "UTF-8") : "");
                }
            }
            lAnswer = answer(lParams);
        } catch (Exception e) {
            lAnswer = exception("InvalidRequest", "Could not read the request: " + e);
        }
        String lType = lAnswer[0];
        boolean lPng = lType.equals("image/png");
        byte[] lBytes = lPng ? Base64.getDecoder().decode(lAnswer[1]) : lAnswer[1].getBytes("UTF-8");
        if (lSoapNs != null) {
            String lContent = lPng ? "<GetMapResponse format=\"image/png\">" + lAnswer[1] + "</GetMapResponse>"
                    : lAnswer[1].substring(XML.length());
            lBytes = (XML + "<soap:Envelope xmlns:soap=\"" + lSoapNs + "\"><soap:Body>" + lContent
                    + "</soap:Body></soap:Envelope>").getBytes("UTF-8");
            lType = (lSoapNs.endsWith("2003/05/soap-envelope") ? "application/soap+xml" : "text/xml") + "; charset=UTF-8";
        }
        pEx.getResponseHeaders().set("Content-Type", lType);
        pEx.sendResponseHeaders(200, lBytes.length);
        OutputStream lOut = pEx.getResponseBody();
        lOut.write(lBytes);
        lOut.close();
    }

    private static Element firstChild(Element pEl) {
        Node n = pEl.getFirstChild();
        return n == null || n instanceof Element ? (Element) n : next(n);
    }

    private static Element next(Node pNode) {
        Node n = pNode.getNextSibling();
        return n == null || n instanceof Element ? (Element) n : next(n);
    }

    private String[] answer(Map pParams) throws IOException {
        // GetCapabilities is answered without checking for SERVICE=WMS, and REQUEST values match
        // in any letter case, whereas WMS 1.1.1 requires SERVICE there and treats parameter values
        // as case-sensitive.
        String lRequest = (String) pParams.get("REQUEST");
        if ("GetCapabilities".equalsIgnoreCase(lRequest)) {
            return new String[] {"application/vnd.ogc.wms_xml", capabilities()};
        }
        boolean lMap = "GetMap".equalsIgnoreCase(lRequest);
        if (!lMap && !"GetFeatureInfo".equalsIgnoreCase(lRequest)) {
            return exception("OperationNotSupported", "Unknown request " + lRequest);
        }
        // For GetMap only LAYERS, WIDTH and HEIGHT are read here, so a map is returned even when
        // VERSION, STYLES, SRS, BBOX or FORMAT is missing, although WMS 1.1.1 requires all five.
        String lLayerList = (String) pParams.get(lMap ? "LAYERS" : "QUERY_LAYERS");
        String[] lLayers = lLayerList == null || lLayerList.length() == 0 ? new String[0] : lLayerList.split(",");
        for (int i = 0; i < lLayers.length; i++) {
            if (!m_layers.contains(lLayers[i])) {
                return exception("LayerNotDefined", "Layer not defined: " + lLayers[i]);
            }
        }
        try {
            if (!lMap) {
                // INFO_FORMAT is ignored and the answer is always text/xml, and the map parameters
                // that WMS 1.1.1 requires in a GetFeatureInfo request are not read.
                String lXml = XML + "<FeatureInfoResponse>", lXY = "\" x=\""
                        + Integer.parseInt((String) pParams.get("X")) + "\" y=\"" + Integer.parseInt((String) pParams.get("Y"));
                for (int i = 0; i < lLayers.length; i++) {
                    lXml += "<Layer name=\"" + lLayers[i] + lXY + "\"/>";
                }
                return new String[] {"text/xml", lXml + "</FeatureInfoResponse>"};
            }
            // The answer is a PNG whatever FORMAT names, where WMS 1.1.1 answers an unsupported
            // format with the exception code InvalidFormat.
            int lWidth = Integer.parseInt((String) pParams.get("WIDTH"));
            int lHeight = Integer.parseInt((String) pParams.get("HEIGHT"));
            BufferedImage lImage = new BufferedImage(lWidth, lHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D lG = lImage.createGraphics();
            for (int i = 0; i < lLayers.length; i++) {
                lG.setColor(new Color(lLayers[i].hashCode() | 0xFF000000));
                lG.drawLine(0, lHeight * (i + 1) / (lLayers.length + 1), lWidth, lHeight * i / (lLayers.length + 1));
                lG.drawString(lLayers[i], 4, 14 * (i + 1));
            }
            ByteArrayOutputStream lPng = new ByteArrayOutputStream();
            ImageIO.write(lImage, "png", lPng);
            return new String[] {"image/png", Base64.getEncoder().encodeToString(lPng.toByteArray())};
        } catch (RuntimeException e) {
            return exception("InvalidParameterValue", "WIDTH, HEIGHT (GetMap) or X, Y (GetFeatureInfo) wrong: " + e);
        }
    }

    private String capabilities() {
        String lHref = "<OnlineResource xlink:type=\"simple\" xlink:href=\"" + getURL() + "?\"/>";
        String lDcp = "<DCPType><HTTP><Get>" + lHref + "</Get><Post>" + lHref + "</Post></HTTP></DCPType>";
        String lXml = XML + "<WMT_MS_Capabilities version=\"1.1.1\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n"
                + "<Service><Name>OGC:WMS</Name><Title>WMS stand-in</Title>" + lHref
                + "<AccessConstraints>Gatekeeper users only</AccessConstraints></Service><Capability><Request>"
                + "<GetCapabilities><Format>application/vnd.ogc.wms_xml</Format>" + lDcp + "</GetCapabilities>"
                + "<GetMap><Format>image/png</Format>" + lDcp + "</GetMap>"
                + "<GetFeatureInfo><Format>text/xml</Format>" + lDcp + "</GetFeatureInfo>"
                + "</Request><Exception><Format>application/vnd.ogc.se_xml</Format></Exception>"
                + "<Layer><Title>WMS stand-in</Title><SRS>EPSG:4326</SRS>";
        for (int i = 0; i < m_layers.size(); i++) {
            lXml += "<Layer queryable=\"1\"><Name>" + m_layers.get(i) + "</Name><Title>" + m_layers.get(i) + "</Title></Layer>";
        }
        return lXml + "</Layer></Capability></WMT_MS_Capabilities>";
    }

    private static String[] exception(String pCode, String pMessage) {
        return new String[] {"application/vnd.ogc.se_xml", XML + "<ServiceExceptionReport version=\"1.1.1\">"
                + "<ServiceException code=\"" + pCode + "\">" + pMessage.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
                + "</ServiceException></ServiceExceptionReport>"};
    }

    /** Arguments: port, then layer names. */
    public static void main(String[] pArgs) throws Exception {
        WMSStub lStub = new WMSStub(Integer.parseInt(pArgs[0]), Arrays.copyOfRange(pArgs, 1, pArgs.length));
        System.out.println("WMS stand-in at " + lStub.getURL() + " with layers " + lStub.m_layers);
        Thread.currentThread().join();
    }
}
