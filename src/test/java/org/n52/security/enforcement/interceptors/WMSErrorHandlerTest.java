/*
 * Checks that the WMS error handlers answer a denied request in the exception format it asks for:
 * service exception XML by default, or a blank or in-image picture with the requested size and
 * format. Requests arrive as query strings, or, for the gatekeeper handler, also as SOAP bodies
 * whose p elements carry the parameters.
 */
package org.n52.security.enforcement.interceptors;

import java.awt.image.BufferedImage;
import java.io.StringReader;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.util.XMLUtils;
import org.junit.Test;
import org.n52.security.enforcement.artifact.QueryStringPayload;
import org.n52.security.enforcement.artifact.TextualPayload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.artifact.TransferableImpl;
import org.n52.security.service.gatekeeper.adapter.SOAPMessagePayloadKVP;
import org.n52.security.service.gatekeeper.execption.DefaultWMSExceptionHandler;

public class WMSErrorHandlerTest {
    /**
     * Image parameters appended to each query; exception images must follow WIDTH, HEIGHT and
     * FORMAT.
     */
    private static final String IMAGE = "&WIDTH=120&HEIGHT=30&FORMAT=image/png";

    private Transferable handle(String pQuery) {
        return new DefaultWMSErrorHandler().handleException(new Exception("no <rights>"),
                new TransferableImpl(new QueryStringPayload(pQuery)));
    }

    private BufferedImage image(Transferable pResponse) throws Exception {
        assertEquals("image/png", pResponse.getAttributeValue("Content-Type"));
        return ImageIO.read(pResponse.getPayload().getAsStream());
    }

    @Test
    public void answersInRequestedExceptionFormat() throws Exception {
        Transferable lXml = handle("REQUEST=GetMap" + IMAGE);
        assertEquals("text/vnd.ogc.se_xml", lXml.getAttributeValue("Content-Type"));
        // The exception message is XML-escaped inside a ServiceException with code
        // AuthorizationFailed.
        assertTrue(lXml.toString(), lXml.toString().indexOf(
                "<ServiceException code=\"AuthorizationFailed\">no &lt;rights&gt;</ServiceException>") > 0);

        BufferedImage lBlank = image(handle("EXCEPTIONS=application/vnd.ogc.se_blank" + IMAGE));
        assertEquals(120, lBlank.getWidth());
        assertEquals(30, lBlank.getHeight());
        // The last pixel is opaque white, as a blank image should be.
        assertEquals(0xFFFFFFFF, lBlank.getRGB(119, 29));

        // A lower-case parameter name still selects the in-image format; the loop then looks for
        // any opaque red pixel of the drawn message.
        BufferedImage lInImage = image(handle("exceptions=application/vnd.ogc.se_inimage" + IMAGE));
        boolean lRed = false;
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 30; y++) {
                lRed |= lInImage.getRGB(x, y) == 0xFFFF0000;
            }
        }
        assertTrue(lRed);
    }

    @Test
    public void jpegExceptionImagesHaveTheRequestedSize() throws Exception {
        // Short forms without the application/vnd.ogc prefix are accepted as well.
        String[] lTypes = {"se_blank", "se_inimage"};
        for (int i = 0; i < lTypes.length; i++) {
            SOAPEnvelope lEnvelope = OMAbstractFactory.getSOAP12Factory().getDefaultEnvelope();
            lEnvelope.getBody().addChild(XMLUtils.toOM(new StringReader("<r><p name=\"EXCEPTIONS\">" + lTypes[i]
                    + "</p><p name=\"WIDTH\">120</p><p name=\"HEIGHT\">30</p><p name=\"FORMAT\">image/jpeg</p></r>")));
            // The same request goes to both handlers: as a query string to the default handler and
            // as a SOAP body to the gatekeeper handler.
            Transferable[] lAnswers = {handle("EXCEPTIONS=" + lTypes[i] + IMAGE.replace("png", "jpeg")),
                    new DefaultWMSExceptionHandler().handleException(new Exception("no"),
                            new TransferableImpl(new SOAPMessagePayloadKVP(lEnvelope.getBody())))};
            for (int j = 0; j < lAnswers.length; j++) {
                assertEquals("image/jpeg", lAnswers[j].getAttributeValue("Content-Type"));
                assertEquals(120, ImageIO.read(lAnswers[j].getPayload().getAsStream()).getWidth());
            }
        }
    }

    @Test
    public void imageFormatWithParametersOrWithoutWriterOrSize() throws Exception {
        String[] lTypes = {"se_blank", "se_inimage"};
        for (int i = 0; i < lTypes.length; i++) {
            String lQuery = "EXCEPTIONS=" + lTypes[i] + "&WIDTH=120&HEIGHT=30&FORMAT=image/";
            Transferable lPng = new DefaultWMSErrorHandler().handleException(new Exception(),
                    new TransferableImpl(new QueryStringPayload(lQuery + "png;mode=8bit")));
            assertEquals(120, ImageIO.read(lPng.getPayload().getAsStream()).getWidth());
            // No image writer for svg, so an InvalidFormat exception is returned instead.
            assertTrue(handle(lQuery + "svg").toString().indexOf("code=\"InvalidFormat\"") > 0);
            // Without size and format no image can be made, giving InvalidParameterValue.
            assertTrue(handle("EXCEPTIONS=" + lTypes[i]).toString().indexOf("code=\"InvalidParameterValue\"") > 0);
        }
    }

    @Test
    public void gatekeeperHandlerRejectsNonKvpPayload() throws Exception {
        Transferable lOther = new DefaultWMSExceptionHandler().handleException(new Exception("x"),
                new TransferableImpl(new TextualPayload("EXCEPTIONS=BLANK", null)));
        // A plain text payload is not read as parameters, so the handler answers with an Internal
        // Server Error exception.
        assertTrue(lOther.toString().indexOf("code=\"Internal Server Error\"") > 0);
    }
}
