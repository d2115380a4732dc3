/*
 * Runs the Gatekeeper web application in an embedded Jetty server, using a copy of the sample
 * security configuration whose WMS endpoint is rewritten to a WMSStub URL. Requests go through
 * GatekeeperConnector with a SAML ticket obtained once from AuthNServiceStub for alice. start
 * fills the static fields once and every test shares them; stop shuts the three servers down after
 * the last test. The tests cover capabilities filtering, GetMap image attachments, the SOAP and
 * Post/XML bindings, refused tickets and unknown bindings. They also call
 * DefaultWMSExceptionHandler and SOAPRequestForward directly.
 */
package org.n52.security.service.gatekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMText;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.util.XMLUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.artifact.TransferableImpl;
import org.n52.security.enforcement.chain.impl.SOAPRequestForward;
import org.n52.security.service.authn.client.AuthNConnector;
import org.n52.security.service.config.XmlSecurityConfig;
import org.n52.security.service.config.support.axis2.Axis2SecurityConfigUtil;
import org.n52.security.service.gatekeeper.adapter.SOAPMessagePayloadKVP;
import org.n52.security.service.gatekeeper.adapter.SOAPMessagePayloadXML;
import org.n52.security.service.gatekeeper.client.GatekeeperClientException;
import org.n52.security.service.gatekeeper.client.GatekeeperConnector;
import org.n52.security.service.gatekeeper.execption.DefaultWMSExceptionHandler;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import stubs.AuthNServiceStub;
import stubs.WMSStub;

/**
 * The Gatekeeper web application served by Jetty, protecting the WMS stand-in with the sample configuration,
 * called by GatekeeperConnector with tickets of the AuthN stand-in.
 */
public class GatekeeperTest {
    private static WMSStub sWms;
    private static AuthNServiceStub sAuthN;
    private static Server sServer;
    private static String sGatekeeper;
    /**
     * Fetched once and reused by every test; missingOrExpiredTicketIsRefused alters only a deep
     * clone, so this node stays valid.
     */
    private static Node sTicket;

    @BeforeClass
    public static void start() throws Exception {
        sWms = new WMSStub(0, new String[] {"roads", "rivers", "cities"});
        sAuthN = new AuthNServiceStub("alice", "secret");
        // start(0) returns the port the AuthN service bound, which forms the URL the ticket is
        // requested from.
        sTicket = AuthNConnector.getSamlTicket("alice", "secret", "http://localhost:" + sAuthN.start(0) + "/authn");
        File lDir = Files.createTempDirectory("gatekeeper").toFile();
        File lConfig = new File(lDir, "security-config.xml");
        // Only the WMS endpoint URL is rewritten; every other setting, including the point id
        // "WMS", comes from the sample file unchanged.
        Files.writeString(lConfig.toPath(), Files.readString(new File("src/main/webapp/WEB-INF/security-config.xml")
                .toPath()).replace("http://localhost:8092/wms", sWms.getURL()));
        Files.copy(new File("src/main/webapp/WEB-INF/rights.xml").toPath(), new File(lDir, "rights.xml").toPath());
        sServer = new Server(0);
        WebAppContext lWebApp = new WebAppContext("src/main/webapp", "/security");
        lWebApp.setParentLoaderPriority(true);
        // The configuration reaches the web app as a context attribute under CONFIG_ATTRIBUTE
        // rather than from its WEB-INF file.
        lWebApp.setAttribute(Axis2SecurityConfigUtil.CONFIG_ATTRIBUTE, new XmlSecurityConfig(lConfig));
        sServer.setHandler(lWebApp);
        sServer.start();
        // Any trailing slash of the server URI is removed first, so the join with "/services/WMS"
        // has a single slash.
        sGatekeeper = sServer.getURI().toString().replaceAll("/$", "") + "/services/WMS";
    }

    @AfterClass
    public static void stop() throws Exception {
        sServer.stop();
        sWms.stop();
        sAuthN.stop();
    }

    private static OMElement call(Node pTicket, String pRequest, String pBinding) throws Exception {
        // Returns the element three levels below the SOAP body's first element, which the tests
        // treat as the service's answer: capabilities, an image element or feature info.
        SOAPEnvelope lResponse = GatekeeperConnector.getGatekeeperResponse(pTicket, null, pRequest, sGatekeeper, pBinding);
        return lResponse.getBody().getFirstElement().getFirstElement().getFirstElement();
    }

    private static BufferedImage image(OMElement pImage) throws Exception {
        // The image arrives as a binary text node (an attachment), not as inline XML, so isBinary
        // is asserted before its DataHandler stream is decoded.
        OMText lAttachment = (OMText) pImage.getFirstOMChild();
        assertTrue(lAttachment.isBinary());
        return ImageIO.read(lAttachment.getDataHandler().getInputStream());
    }

    @Test
    public void capabilitiesComeBackWithTheGatekeeperUrlAndWithoutDeniedLayers() throws Exception {
        String lCapabilities = call(sTicket, "SERVICE=WMS&REQUEST=GetCapabilities&VERSION=1.1.1", "Get/KVP").toString();
        assertTrue(lCapabilities, lCapabilities.contains("<Name>roads</Name>"));
        // For alice's ticket, rivers must be filtered out while roads stays.
        assertFalse(lCapabilities.contains("<Name>rivers</Name>"));
        // Service addresses in the capabilities are replaced by the Gatekeeper's own URL, so the
        // WMS address must not appear.
        assertTrue(lCapabilities.contains(sGatekeeper));
        assertFalse(lCapabilities.contains(sWms.getURL()));
    }

    @Test
    public void getMapAnswersAnImageAttachmentOfThePermittedLayers() throws Exception {
        // SLD is percent-encoded; the check below requires it to reach the WMS exactly as sent.
        BufferedImage lImage = image(call(sTicket, "SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1&LAYERS=roads,rivers"
                + "&STYLES=a,b&SRS=EPSG:4326&BBOX=0,0,10,10&WIDTH=64&HEIGHT=32&FORMAT=image/png"
                + "&SLD=http%3A%2F%2Fsld.local%2Fs%3Fid%3D1%26v%3D2", "Get/KVP"));
        assertEquals(64, lImage.getWidth());
        assertEquals(32, lImage.getHeight());
        // "LAYERS=roads&" shows the list was cut to roads alone, so rivers was dropped before
        // forwarding.
        assertTrue(sWms.getLastRequest(), sWms.getLastRequest().contains("LAYERS=roads&"));
        assertFalse(sWms.getLastRequest().contains("rivers"));
        assertTrue(sWms.getLastRequest(), sWms.getLastRequest().contains("SLD=http%3A%2F%2Fsld.local%2Fs%3Fid%3D1%26v%3D2"));
    }

    @Test
    public void soapBindingAfterAnImageAnswerGetsThePermittedCapabilities() throws Exception {
        // A GetMap with an image answer runs first, so the SOAP binding is checked on the same
        // Gatekeeper right after an attachment response.
        image(call(sTicket, "SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1&LAYERS=roads&STYLES=&SRS=EPSG:4326"
                + "&BBOX=0,0,10,10&WIDTH=8&HEIGHT=8&FORMAT=image/png", "Get/KVP"));
        SOAPEnvelope lEnvelope = OMXMLBuilderFactory.createSOAPModelBuilder(new java.io.StringReader(
                "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\"><e:Header><Security/><OriginalBinding>"
                + "SOAP</OriginalBinding></e:Header><e:Body><GetCapabilities service=\"WMS\" version=\"1.1.1\"/>"
                + "</e:Body></e:Envelope>")).getSOAPEnvelope();
        // The ticket goes into the Security element, the header's first child, as a converted OM
        // element.
        lEnvelope.getHeader().getFirstElement().addChild(XMLUtils.toOM((Element) sTicket));
        String lCapabilities = GatekeeperConnector.callSoapServiceForMessage(sGatekeeper, lEnvelope).getBody().toString();
        assertTrue(lCapabilities, lCapabilities.contains("<Name>roads</Name>"));
        assertFalse(lCapabilities.contains("<Name>rivers</Name>"));
    }

    @Test
    public void postXmlAnswerComesBackForPermittedLayersOnly() throws Exception {
        String lInfo = "<GetFeatureInfo><QUERY_LAYERS>roads</QUERY_LAYERS><X>3</X><Y>4</Y></GetFeatureInfo>";
        // roads is permitted and answers FeatureInfoResponse; the same query for cities must fail
        // with AuthorizationFailed and an Insufficient rights message.
        assertEquals("FeatureInfoResponse", call(sTicket, lInfo, "Post/XML").getLocalName());
        try {
            call(sTicket, lInfo.replace("roads", "cities"), "Post/XML");
            fail();
        } catch (GatekeeperClientException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("AuthorizationFailed:") && e.getMessage().contains("Insufficient rights"));
        }
    }

    @Test
    public void missingOrExpiredTicketIsRefused() throws Exception {
        String lGetMap = "SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1&LAYERS=roads&STYLES=&SRS=EPSG:4326&BBOX=0,0,10,10"
                + "&WIDTH=20&HEIGHT=10&FORMAT=image/png";
        // A deep clone keeps the shared ticket intact; setting NotOnOrAfter on its first
        // Conditions element to a past instant makes the clone expired.
        Element lExpired = (Element) sTicket.cloneNode(true);
        ((Element) lExpired.getElementsByTagNameNS("*", "Conditions").item(0)).setAttribute("NotOnOrAfter",
                "2000-01-01T00:00:00Z");
        Node lBogus = XMLUtils.toDOM((OMElement) XMLUtils.toOM(new java.io.StringReader("<Ticket>let me in</Ticket>")));
        // No ticket, the expired ticket and a non-SAML element must each fail with the same
        // message about a subject with no username or id.
        Node[] lTickets = {null, lExpired, lBogus};
        for (int i = 0; i < lTickets.length; i++) {
            try {
                call(lTickets[i], lGetMap, "Get/KVP");
                fail();
            } catch (GatekeeperClientException e) {
                assertTrue(e.getMessage(), e.getMessage().endsWith("Subject for PDP request contains no username or id"));
            }
        }
        // A denied layer requested with EXCEPTIONS=application/vnd.ogc.se_blank is answered with a
        // blank image of the requested size instead of a fault; pixel (19,9), the bottom-right
        // corner of the 20x10 image, is opaque white 0xFFFFFFFF.
        BufferedImage lBlank = image(call(sTicket, lGetMap.replace("LAYERS=roads", "LAYERS=rivers")
                + "&EXCEPTIONS=application/vnd.ogc.se_blank", "Get/KVP"));
        assertEquals(20, lBlank.getWidth());
        assertEquals(0xFFFFFFFF, lBlank.getRGB(19, 9));
    }

    @Test
    public void missingOrUnknownBindingIsAnsweredByTheExceptionHandler() throws Exception {
        // Four headers: an unknown OriginalBinding value, Security without OriginalBinding, an
        // empty header and no header at all; each must get the handler's ServiceException text.
        String[] lBindings = {"<e:Header><Security/><OriginalBinding>Get/Fax</OriginalBinding></e:Header>",
            "<e:Header><Security/></e:Header>", "<e:Header/>", ""};
        for (int i = 0; i < lBindings.length; i++) {
            SOAPEnvelope lEnvelope = OMXMLBuilderFactory.createSOAPModelBuilder(new java.io.StringReader(
                    "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\">" + lBindings[i]
                    + "<e:Body><RequestProperty><property name=\"REQUEST\">GetMap</property>"
                    + "</RequestProperty></e:Body></e:Envelope>")).getSOAPEnvelope();
            String lAnswer = GatekeeperConnector.callSoapServiceForMessage(sGatekeeper, lEnvelope).getBody().toString();
            assertTrue(lAnswer, lAnswer.contains(">Missing or unknown DCP parameter</ServiceException>"));
        }
    }

    /**
     * Builds a SOAP body with one property element per pair and passes it to the exception handler
     * as a KVP payload along with a plain Exception. Pairs split on "&" and only on the first "=",
     * so "FORMAT=image/png; mode=8bit" becomes name FORMAT with value "image/png; mode=8bit".
     * Values are inserted into the XML as they are.
     */
    private static Transferable handle(String pQuery) throws Exception {
        String lXml = "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\"><e:Body><R>";
        String[] lPairs = pQuery.split("&");
        for (int i = 0; i < lPairs.length; i++) {
            lXml += "<property name=\"" + lPairs[i].replaceFirst("=", "\">") + "</property>";
        }
        SOAPEnvelope lEnvelope = OMXMLBuilderFactory.createSOAPModelBuilder(new java.io.StringReader(
                lXml + "</R></e:Body></e:Envelope>")).getSOAPEnvelope();
        return new DefaultWMSExceptionHandler().handleException(new Exception(),
                new TransferableImpl(new SOAPMessagePayloadKVP(lEnvelope.getBody())));
    }

    @Test
    public void exceptionHandlerDrawsImagesOrAnswersBadSizesAndFormatsWithServiceExceptions() throws Exception {
        // INIMAGE draws an image of the requested width even though the format carries a ";
        // mode=8bit" parameter.
        Transferable lImage = handle("EXCEPTIONS=INIMAGE&WIDTH=8&HEIGHT=4&FORMAT=image/png; mode=8bit");
        assertEquals(8, ImageIO.read(lImage.getPayload().getAsStream()).getWidth());
        String[] lBad = {"WIDTH=8&FORMAT=image/png", "WIDTH=8&HEIGHT=x", "WIDTH=8&HEIGHT=4&FORMAT=image/svg"};
        for (int i = 0; i < lBad.length; i++) {
            String lAnswer = handle("EXCEPTIONS=BLANK&" + lBad[i]).getPayload().toString();
            // The first two cases (missing HEIGHT, non-numeric HEIGHT) expect
            // InvalidParameterValue; the third, an image/svg format, expects InvalidFormat.
            assertTrue(lAnswer, lAnswer.contains(i < 2 ? "code=\"InvalidParameterValue\"" : "code=\"InvalidFormat\""));
        }
    }

    @Test
    public void soapRequestForwardReturnsTheServiceAnswer() throws Exception {
        // A default SOAP 1.2 envelope, with the GetFeatureInfo document added as the body's only
        // child.
        SOAPEnvelope lEnvelope = OMAbstractFactory.getSOAP12Factory().getDefaultEnvelope();
        lEnvelope.getBody().addChild(XMLUtils.toOM(new java.io.StringReader(
                "<GetFeatureInfo><QUERY_LAYERS>roads</QUERY_LAYERS><X>1</X><Y>2</Y></GetFeatureInfo>")));
        // Forwards straight to the WMS URL with SOAP action "urn:method", bypassing the
        // Gatekeeper; the answer must echo the layer and the coordinates.
        String lAnswer = new SOAPRequestForward(new URL(sWms.getURL()), "urn:method").forward(
                new TransferableImpl(new SOAPMessagePayloadXML(lEnvelope.getBody()))).getPayload().toString();
        assertTrue(lAnswer, lAnswer.contains("<Layer name=\"roads\" x=\"1\" y=\"2\""));
    }
}
