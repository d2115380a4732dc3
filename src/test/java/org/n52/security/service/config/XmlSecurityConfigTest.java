/*
 * Checks that XmlSecurityConfig reads a configuration file and builds the objects it names: a
 * decision point, and an enforcement point with properties, interceptors and an exception handler.
 * Properties can be plain values, idRef references to a decision point or to a service property,
 * or sets; a broken reference or cut-off XML must fail with ConfigurationException.
 */
package org.n52.security.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;
import org.n52.security.service.gatekeeper.enforcement.interceptor.ReplaceURLGetCapabilitiesInterceptor;
import org.n52.security.service.gatekeeper.execption.DefaultWMSExceptionHandler;
import org.n52.security.service.gatekeeper.pdpproxy.RemotePDPProxy;

public class XmlSecurityConfigTest {

    /**
     * decisionService refers by idRef to the decision point remote, message refers to the service
     * property msg, and authenticationSchemes holds a set of two entries.
     */
    private static final String CONFIG = "<SecurityConfig xmlns='http://www.52north.org/security/config'><Services>"
            + "<Service id='Gatekeeper'><Property name='msg' value='denied'/><DecisionPoints>"
            + "<DecisionPoint id='remote' class='org.n52.security.service.gatekeeper.pdpproxy.RemotePDPFactory'>"
            + "<Property name='remoteLocation' value='http://localhost:1/pdp'/></DecisionPoint></DecisionPoints>"
            + "<EnforcementPoints><EnforcementPoint id='ep' endpoint='http://localhost:2/wms' endpointType='WMS'"
            + " class='org.n52.security.service.wss.PolicyEnforcementServiceImpl'>"
            + "<Property name='decisionService' idRef='remote'/><Property name='message' idRef='msg'/>"
            + "<Property name='authenticationSchemes'><Set><Entry value='httpauth'/><Entry value='noauth'/></Set></Property>"
            + "<Interceptor class='org.n52.security.service.gatekeeper.enforcement.interceptor.ReplaceURLGetCapabilitiesInterceptor'/>"
            + "<ExceptionHandler class='org.n52.security.service.gatekeeper.execption.DefaultWMSExceptionHandler'/>"
            + "</EnforcementPoint></EnforcementPoints></Service></Services></SecurityConfig>";

    @Test
    public void buildsConfiguredObjectsAndRejectsBadConfigurations() throws Exception {
        EnforcementPointConfig lEnfPoint = new XmlSecurityConfig(write(CONFIG)).getServiceConfig("Gatekeeper")
                .getEnforcementPointConfig("ep");
        assertEquals("http://localhost:2/wms", lEnfPoint.getEndpoint());
        Map lProperties = lEnfPoint.getProperties();
        // The idRef resolves to the object the decision point factory built, not to the id string.
        assertTrue(lProperties.get("decisionService") instanceof RemotePDPProxy);
        // An idRef naming a service property yields that property's value.
        assertEquals("denied", lProperties.get("message"));
        // The set comes out as a list keeping the entry order.
        assertEquals(Arrays.asList(new String[] {"httpauth", "noauth"}), lProperties.get("authenticationSchemes"));
        Iterator lInterceptors = lEnfPoint.getInterceptors();
        assertTrue(lInterceptors.next() instanceof ReplaceURLGetCapabilitiesInterceptor);
        assertTrue(!lInterceptors.hasNext());
        // The exact class, not a subclass.
        assertSame(DefaultWMSExceptionHandler.class, lEnfPoint.getExceptionHandler().getClass());

        // One reference to an id that does not exist and one document cut off after 120
        // characters.
        String[] lBad = {CONFIG.replace("idRef='msg'", "idRef='nothing'"), CONFIG.substring(0, 120)};
        for (int i = 0; i < lBad.length; i++) {
            try {
                new XmlSecurityConfig(write(lBad[i]));
                fail("no ConfigurationException for " + lBad[i]);
            } catch (ConfigurationException e) {
                // expected
            }
        }
    }

    /**
     * The temporary file is deleted when the JVM exits.
     */
    private static File write(String pXml) throws Exception {
        File lFile = File.createTempFile("security-config", ".xml");
        lFile.deleteOnExit();
        Files.writeString(lFile.toPath(), pXml);
        return lFile;
    }
}
