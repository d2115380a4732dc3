/*
 * Checks that both default template providers return null for an unknown name and hand out a fresh
 * copy on every getTemplate call. A caller edits a returned spec, and a second lookup of the same
 * name must still show the stored values.
 */
package org.n52.security.service.config.support.mgmt.spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.n52.security.service.wss.PolicyEnforcementServiceImpl;

public class SpecTemplateProviderTest {

    @Test
    public void enforcementPointTemplatesAreHandedOutAsCopies() {
        EnfPointSpecTemplateProvider lProvider = new DefaultEnfPointSpecTemplateProvider();
        String lName = PolicyEnforcementServiceImpl.class.getName();
        assertNull(lProvider.getTemplate("unknown"));
        EnforcementPointSpec lCopy = lProvider.getTemplate(lName);
        ((IdRefPropertySpec) lCopy.getProperties().get(0)).setIdRef("changed");
        lCopy.addInterceptor(new InterceptorSpec("x"));
        lCopy.getAuthSchemes().addAuthScheme("httpauth");
        // This second lookup must show none of the edits made to lCopy; if the provider returned
        // its stored template, all three asserts below would fail.
        EnforcementPointSpec lTemplate = lProvider.getTemplate(lName);
        assertEquals("sessionService", ((IdRefPropertySpec) lTemplate.getProperties().get(0)).getIdRef());
        assertEquals(0, lTemplate.getInterceptors().size());
        assertEquals(0, lTemplate.getAuthSchemes().getAuthSchemes().size());
    }

    @Test
    public void interceptorTemplatesAreHandedOutAsCopies() {
        InterceptorSpecTemplateProvider lProvider = new DefaultInterceptorSpecTemplateProvider();
        String lName = "org.n52.security.enforcement.interceptors.wms.simplepermission.DefaultWMSGetMapInterceptor";
        assertNull(lProvider.getTemplate("unknown"));
        ((IdRefPropertySpec) lProvider.getTemplate(lName).getProperties().get(0)).setIdRef("changed");
        InterceptorSpec lTemplate = lProvider.getTemplate(lName);
        assertEquals(lName, lTemplate.getClazz());
        assertEquals("insufficientRightsMessage", ((IdRefPropertySpec) lTemplate.getProperties().get(0)).getIdRef());
    }
}
