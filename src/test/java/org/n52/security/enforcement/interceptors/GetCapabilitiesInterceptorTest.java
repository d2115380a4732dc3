/*
 * Checks two capabilities interceptors that rewrite a service response so clients see the facade
 * URL instead of the service's own address. The handover helper builds a GET request to a fixed
 * service URL whose forward has a facade URL set, plus a textual response, so each case varies
 * only the query, the MIME type and the body.
 */
package org.n52.security.enforcement.interceptors;

import java.net.URL;
import java.util.HashMap;

import static org.junit.Assert.*;

import org.junit.Test;
import org.n52.security.enforcement.artifact.QueryStringPayload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.artifact.TransferableFactory;
import org.n52.security.enforcement.chain.InterceptorHandover;
import org.n52.security.enforcement.chain.impl.HttpGetRequestForward;
import org.n52.security.enforcement.chain.impl.SecuredServiceHttpRequest;
import org.n52.security.service.gatekeeper.enforcement.interceptor.ReplaceURLGetCapabilitiesInterceptor;

public class GetCapabilitiesInterceptorTest {
    /**
     * The links point to a host that is neither the service URL nor the facade, so replacement in
     * XML must work by element position, not by matching the service URL.
     */
    private static final String CAPS = "<WMT_MS_Capabilities xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
            + "<Service><OnlineResource xlink:href=\"http://mirror.local/about\"/></Service>"
            + "<Capability><Request><GetMap><DCPType><HTTP><Get><OnlineResource xlink:href=\"http://mirror.local/cgi?\"/>"
            + "</Get></HTTP></DCPType></GetMap></Request></Capability></WMT_MS_Capabilities>";

    private InterceptorHandover handover(String pQuery, String pMimeType, String pBody) throws Exception {
        HttpGetRequestForward lForward = new HttpGetRequestForward(new URL("http://wms.local/wms"));
        lForward.setFacadeUrl("http://gk.local/facade");
        InterceptorHandover lHandover = new InterceptorHandover(new HashMap());
        lHandover.setRequest(new SecuredServiceHttpRequest(new QueryStringPayload(pQuery), lForward));
        lHandover.setResponse(TransferableFactory.getInstance().createTextualTransferable(pMimeType, pBody, null));
        return lHandover;
    }

    @Test
    public void replacesServiceUrlByFacadeUrl() throws Exception {
        String lXml = new DefaultGetCapabilitiesInterceptor().doResponse(null,
                handover("REQUEST=GetMap", "application/vnd.ogc.wms_xml", CAPS)).toString();
        // The default interceptor rewrites the GetMap Get link to the facade, keeping the trailing
        // question mark, and leaves the Service link alone; it acts on the WMS XML type even for a
        // GetMap request.
        assertTrue(lXml, lXml.indexOf("mirror.local/cgi") < 0 && lXml.indexOf("xlink:href=\"http://gk.local/facade?\"") > 0
                && lXml.indexOf("mirror.local/about") > 0);
        // With no MIME type the response comes back unchanged.
        assertEquals(CAPS, new DefaultGetCapabilitiesInterceptor().doResponse(null,
                handover("REQUEST=GetMap", null, CAPS)).toString());
        // The URL-replacing interceptor also leaves a typeless response untouched, even for
        // GetCapabilities.
        assertEquals(CAPS, new ReplaceURLGetCapabilitiesInterceptor(new HashMap()).doResponse(null,
                handover("REQUEST=GetCapabilities", null, CAPS)).toString());

        ReplaceURLGetCapabilitiesInterceptor lReplace = new ReplaceURLGetCapabilitiesInterceptor(new HashMap());
        // The lower-case request name still counts as GetCapabilities; for text/xml both links
        // lose the mirror host and the Service element still starts with its OnlineResource.
        lXml = lReplace.doResponse(null, handover("request=getcapabilities", "text/xml", CAPS)).toString();
        assertTrue(lXml, lXml.indexOf("mirror.local") < 0 && lXml.indexOf("<Service><OnlineResource") > 0);
        Transferable lText = lReplace.doResponse(null,
                handover("REQUEST=GetCapabilities", "text/plain", "at http://wms.local/wms now"));
        // Plain text gets a string replacement of the forward's service URL by the facade URL.
        assertEquals("at http://gk.local/facade now", lText.toString());
        lText = lReplace.doResponse(null, handover("REQUEST=GetMap", "text/plain", "at http://wms.local/wms"));
        // A GetMap response is not rewritten by this interceptor.
        assertEquals("at http://wms.local/wms", lText.toString());
    }

    @Test
    public void replaceKeepsOtherLinksAndTheElementOrder() throws Exception {
        String lXml = new ReplaceURLGetCapabilitiesInterceptor(new HashMap()).doResponse(null, handover("REQUEST=GetCapabilities",
                "text/xml", CAPS.replace("</Service>", "<Fees>none</Fees></Service>").replace("</Capability>",
                "<Layer><Style><LegendURL><OnlineResource xlink:href=\"http://mirror.local/l.png\"/></LegendURL></Style></Layer></Capability>"))).toString();
        // The LegendURL link inside Layer keeps its host, while the rewritten Service
        // OnlineResource gains xlink:type simple and stays in front of Fees.
        assertTrue(lXml, lXml.indexOf("\"http://mirror.local/l.png\"") > 0 && lXml.indexOf("mirror.local/cgi") < 0
                && lXml.indexOf("<Service><OnlineResource xlink:href=\"http://gk.local/facade?\" xlink:type=\"simple\"/><Fees>") > 0);
    }
}
