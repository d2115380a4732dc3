/*
 * Copies the sample security configuration and its rights document into a temporary directory,
 * then uses XmlSecurityConfigEditor to read decision and enforcement point specs, add, replace and
 * delete enforcement points, and write the result. update saves the file, keeping the previous one
 * as a .bak file, and refreshes an already loaded XmlSecurityConfig, which the test then queries
 * for the new and changed points. A second editor on the written file shows the change persisted.
 */
package org.n52.security.service.config.support.mgmt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.n52.security.service.config.EnforcementPointConfig;
import org.n52.security.service.config.XmlSecurityConfig;
import org.n52.security.service.config.support.mgmt.spec.DecisionPointSpec;
import org.n52.security.service.config.support.mgmt.spec.DefaultEnfPointSpecTemplateProvider;
import org.n52.security.service.config.support.mgmt.spec.EnforcementPointSpec;
import org.n52.security.service.config.support.mgmt.spec.IdRefPropertySpec;
import org.n52.security.service.config.support.mgmt.spec.InterceptorSpec;
import org.n52.security.service.gatekeeper.enforcement.interceptor.ReplaceURLGetCapabilitiesInterceptor;
import org.n52.security.service.gatekeeper.execption.DefaultWMSExceptionHandler;
import org.n52.security.service.pdp.DefaultPDPProxy;
import org.n52.security.service.wss.PolicyEnforcementServiceImpl;

public class XmlSecurityConfigEditorTest {

    @Test
    public void editsEnforcementPointsAndUpdatesTheLiveConfiguration() throws Exception {
        // the sample configuration with its rights document, in a directory of its own
        File lDir = Files.createTempDirectory("secconfig").toFile();
        File lFile = new File(lDir, "security-config.xml");
        // The relative path requires running from the project root.
        Files.copy(new File("src/main/webapp/WEB-INF/security-config.xml").toPath(), lFile.toPath());
        Files.copy(new File("src/main/webapp/WEB-INF/rights.xml").toPath(), new File(lDir, "rights.xml").toPath());
        // Original bytes kept to compare with the backup that update writes.
        byte[] lOriginal = Files.readAllBytes(lFile.toPath());
        XmlSecurityConfig lLive = new XmlSecurityConfig(lFile);
        // Live configuration and editor read the same file separately; edits stay in the editor
        // until update.
        XmlSecurityConfigEditor lEditor = new XmlSecurityConfigEditor(lFile);

        assertEquals("defaultDecisionPoint", ((DecisionPointSpec) lEditor.getDecisionPointsFrom("Gatekeeper").get(0)).getId());
        List lEnfPoints = lEditor.getEnforcementPointsFrom("Gatekeeper");
        assertEquals(2, lEnfPoints.size());
        EnforcementPointSpec lWms = (EnforcementPointSpec) lEnfPoints.get(0);
        assertEquals(5, lWms.getInterceptors().size());

        // The template brings default properties, among them sessionService with value none,
        // checked after the update.
        EnforcementPointSpec lNew = new DefaultEnfPointSpecTemplateProvider().getTemplate(PolicyEnforcementServiceImpl.class.getName());
        lNew.setId("WMS2");
        lNew.setEndpoint("http://localhost:9/wms");
        lNew.setExceptionHandlerClass(DefaultWMSExceptionHandler.class.getName());
        lNew.getAuthSchemes().addAuthScheme("httpauth");
        InterceptorSpec lInterceptor = new InterceptorSpec(ReplaceURLGetCapabilitiesInterceptor.class.getName());
        lInterceptor.addProperty(new IdRefPropertySpec("decisionService", "defaultDecisionPoint"));
        lNew.addInterceptor(lInterceptor);
        // A null second argument adds a new point.
        lEditor.addFor(lNew, null, "Gatekeeper");
        lWms.setEndpoint("http://localhost:8/wms");
        // Passing the id WMS replaces the existing point of that id with the edited spec.
        lEditor.addFor(lWms, "WMS", "Gatekeeper");
        // The copy adds a second point with id WMS; deleting WMS returns the removed id and takes
        // away one of them, so 2 + WMS2 + copy - 1 leaves 3.
        lEditor.addFor(lWms.copy(), null, "Gatekeeper");
        assertEquals("WMS", lEditor.deleteFor("WMS", "Gatekeeper"));
        assertNull(lEditor.deleteFor("nothing", "Gatekeeper"));
        assertEquals(3, lEditor.getEnforcementPointsFrom("Gatekeeper").size());
        try {
            // An unknown service id is rejected.
            lEditor.getEnforcementPointsFrom("nothing");
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }

        // Before update the live configuration does not know WMS2.
        assertNull(lLive.getServiceConfig("Gatekeeper").getEnforcementPointConfig("WMS2"));
        lEditor.update(lLive);
        // update kept the previous file bytes as security-config.xml.bak.
        assertArrayEquals(lOriginal, Files.readAllBytes(new File(lDir, "security-config.xml.bak").toPath()));
        EnforcementPointConfig lServed = lLive.getServiceConfig("Gatekeeper").getEnforcementPointConfig("WMS2");
        assertEquals("http://localhost:9/wms", lServed.getEndpoint());
        assertEquals("none", lServed.getProperties().get("sessionService"));
        assertTrue(((Collection) lServed.getProperties().get("authenticationSchemes")).contains("httpauth"));
        assertTrue(lServed.getInterceptors().next() instanceof ReplaceURLGetCapabilitiesInterceptor);
        assertTrue(lServed.getExceptionHandler() instanceof DefaultWMSExceptionHandler);
        // The remaining WMS point carries the edited endpoint.
        assertEquals("http://localhost:8/wms", lLive.getServiceConfig("Gatekeeper").getEnforcementPointConfig("WMS").getEndpoint());

        // In the rewritten file WMS2 is the second enforcement point.
        EnforcementPointSpec lReread = (EnforcementPointSpec) new XmlSecurityConfigEditor(lFile).getEnforcementPointsFrom("Gatekeeper").get(1);
        assertEquals("WMS2", lReread.getId());
        assertTrue(lReread.getAuthSchemes().getAuthSchemes().contains("httpauth"));
    }
}
