/*
 * Drives the enforcement-point management pages the way Struts would, calling each form's validate
 * and then the action's execute, against a copy of the sample security-config.xml in a temporary
 * directory. setUp builds one dynamic proxy that answers as request, session and servlet context
 * over a shared attribute map. That map holds the live XmlSecurityConfig and the edit form that
 * the list action stores. The helpers list and submit chain the list page and the edit page in the
 * order their forwards imply. After each step a test checks the file on disk, its .bak copy, the
 * live config and, in one case, a running Gatekeeper.
 */
package org.n52.security.service.config.support.mgmt.struts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.axis2.transport.http.AxisServlet;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Before;
import org.junit.Test;
import org.n52.security.enforcement.interceptors.DefaultWMSErrorHandler;
import org.n52.security.enforcement.interceptors.LicenseReferenceToPrincipalInterceptor;
import org.n52.security.enforcement.interceptors.wms.simplepermission.DefaultWMSGetMapInterceptor;
import org.n52.security.service.config.EnforcementPointConfig;
import org.n52.security.service.config.XmlSecurityConfig;
import org.n52.security.service.config.support.axis2.Axis2SecurityConfigUtil;
import org.n52.security.service.config.support.mgmt.spec.EnforcementPointSpec;
import org.n52.security.service.gatekeeper.client.GatekeeperConnector;

import stubs.WMSStub;

/**
 * The management pages' forms and actions as Struts calls them (validate, then execute; the forwards as in
 * struts-config.xml), on a copy of the sample configuration, with one stand-in for request, session and
 * servlet context.
 */
public class EnforcementPointMgmtTest {
    /**
     * Backing store for getAttribute, setAttribute and removeAttribute on all three proxied
     * interfaces, so request, session and context attributes share one map and the tests can read
     * back what the actions put there.
     */
    private final Map m_attributes = new HashMap();
    /**
     * findForward builds a forward whose name and path are both the requested name, so a test can
     * compare execute's result by name ("list", "edit", "success", "cancel") without loading
     * struts-config.xml.
     */
    private final ActionMapping m_mapping = new ActionMapping() {
        public ActionForward findForward(String pName) {
            return new ActionForward(pName, pName, false);
        }
    };
    private File m_file;
    private XmlSecurityConfig m_live;
    private HttpServletRequest m_request;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh temporary copy, so saves and deletions never touch
        // src/main/webapp; rights.xml is placed beside the config, as in WEB-INF.
        File lDir = Files.createTempDirectory("mgmt").toFile();
        m_file = new File(lDir, "security-config.xml");
        Files.copy(new File("src/main/webapp/WEB-INF/security-config.xml").toPath(), m_file.toPath());
        Files.copy(new File("src/main/webapp/WEB-INF/rights.xml").toPath(), new File(lDir, "rights.xml").toPath());
        // The actions find this object under CONFIG_ATTRIBUTE; tests check it after a save to see
        // that changes reach the in-memory configuration, not only the file.
        m_live = new XmlSecurityConfig(m_file);
        m_attributes.put(Axis2SecurityConfigUtil.CONFIG_ATTRIBUTE, m_live);
        // One proxy serves as request, session and context at once. getSession and
        // getServletContext return the proxy itself, and attribute calls go to m_attributes.
        // getInitParameter answers with the temporary file's path whatever name is asked,
        // getResourceAsStream opens the path below src/main/webapp, and every other method returns
        // null.
        m_request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {
            HttpServletRequest.class, HttpSession.class, ServletContext.class}, (pProxy, pMethod, pArgs) -> {
                switch (pMethod.getName()) {
                case "getAttribute": return m_attributes.get(pArgs[0]);
                case "setAttribute": return m_attributes.put(pArgs[0], pArgs[1]);
                case "removeAttribute": return m_attributes.remove(pArgs[0]);
                case "getInitParameter": return m_file.getPath();
                case "getResourceAsStream": return new java.io.FileInputStream("src/main/webapp" + pArgs[0]);
                case "getSession": case "getServletContext": return pProxy;
                default: return null;
                }
            });
    }

    /** Submits the list page; returns its form (holding the listed points). */
    private EnforcementPointMgmtForm list(String pActionType, String pSelectedId) throws Exception {
        EnforcementPointMgmtForm lForm = new EnforcementPointMgmtForm();
        lForm.setActionType(pActionType);
        lForm.setSelectedEnforcementPointId(pSelectedId);
        // Validation has to pass before execute is called, as Struts would only run the action
        // after an empty error list.
        assertTrue(lForm.validate(m_mapping, m_request).isEmpty());
        String lForward = new EnforcementPointMgmtAction().execute(m_mapping, lForm, m_request, null).getName();
        // The expected forward is "edit" only when the action type is exactly "add" or "edit";
        // null and every other type, such as "save" or "delete", stay on "list".
        assertEquals(pActionType == null || !pActionType.matches("add|edit") ? "list" : "edit", lForward);
        return lForm;
    }

    private EnforcementPointEditForm editPage() {
        // Reads back the edit form that the list action put in the attribute map under EDIT_FORM;
        // the tests call this only after list("add", …) or list("edit", …).
        return (EnforcementPointEditForm) m_attributes.get(EnforcementPointMgmtAction.EDIT_FORM);
    }

    /** Submits the edit page, then the list page as its forward does. */
    private String submit(String pActionType) throws Exception {
        EnforcementPointEditForm lForm = editPage();
        lForm.setActionType(pActionType);
        assertTrue(lForm.validate(m_mapping, m_request).isEmpty());
        // After the edit action, the list page runs with "save" when the forward is "success" and
        // with "list" otherwise, following the forward back to the list page.
        String lForward = new EnforcementPointSaveEditAction().execute(m_mapping, lForm, m_request, null).getName();
        list(lForward.equals("success") ? "save" : "list", null);
        return lForward;
    }

    private String text() throws Exception {
        return Files.readString(m_file.toPath());
    }

    @Test
    public void editedEndpointIsWrittenAndServed() throws Exception {
        // Snapshot of the unedited file; the save must leave exactly this content in the .bak
        // file.
        String lBefore = text();
        // The sample configuration lists WMS as its first enforcement point.
        assertEquals("WMS", ((EnforcementPointSpec) list(null, null).getEnforcementPoints().get(0)).getId());
        list("edit", "WMS");
        assertEquals("http://localhost:8092/wms", editPage().getEndpointUrl());
        editPage().setEndpointUrl("http://localhost:8093/wms");
        // submit saves the edit form and then runs the list page with "save".
        assertEquals("success", submit("save"));
        assertTrue(text().contains("endpoint=\"http://localhost:8093/wms\""));
        // The previous content is kept in a file named like the config with ".bak" appended.
        assertEquals(lBefore, Files.readString(new File(m_file + ".bak").toPath()));
        // The same change must show up in m_live under the Gatekeeper service, not only on disk.
        assertEquals("http://localhost:8093/wms",
                m_live.getServiceConfig("Gatekeeper").getEnforcementPointConfig("WMS").getEndpoint());
    }

    @Test
    public void addedPointWithLicenseAndHttpAuth() throws Exception {
        list("add", null);
        EnforcementPointEditForm lForm = editPage();
        lForm.setId("WMS2");
        lForm.setEndpointType("WMS");
        lForm.setEndpointUrl("http://localhost:8093/wms");
        // Only the GetMap interceptor is selected; the license switch below adds another
        // interceptor ahead of it.
        lForm.setSelectedInterceptorNames(new String[] {DefaultWMSGetMapInterceptor.class.getName()});
        lForm.setSelectedExceptionHandler(DefaultWMSErrorHandler.class.getName());
        lForm.setLicenseEnabled(true);
        lForm.setHttpAuthEnabled(true);
        assertEquals("success", submit("save"));
        // A new XmlSecurityConfig reads the written file back, so the checks below test what was
        // persisted.
        EnforcementPointConfig lPoint = new XmlSecurityConfig(m_file).getServiceConfig("Gatekeeper")
                .getEnforcementPointConfig("WMS2");
        // With licensing enabled, LicenseReferenceToPrincipalInterceptor comes first, then the
        // selected DefaultWMSGetMapInterceptor.
        Iterator lInterceptors = lPoint.getInterceptors();
        assertTrue(lInterceptors.next() instanceof LicenseReferenceToPrincipalInterceptor);
        assertTrue(lInterceptors.next() instanceof DefaultWMSGetMapInterceptor);
        // Enabling HTTP auth makes "httpauth" the only authentication scheme, and enabling the
        // license switches the capabilities file name.
        assertEquals(Collections.singletonList("httpauth"), lPoint.getProperties().get("authenticationSchemes"));
        assertEquals("WSSv1_1_01Capabilities_License.xml", lPoint.getProperties().get("capabilitiesFileName"));
        assertTrue(m_live.getServiceConfig("Gatekeeper").getEnforcementPointConfig("WMS2") != null);
    }

    @Test
    public void mistakesAreReportedNotSaved() throws Exception {
        String lBefore = text();
        list("add", null);
        EnforcementPointEditForm lForm = editPage();
        // Each row holds id, endpoint type, endpoint URL, the property that must carry the error
        // and the expected message key. For example, "WMS" is already taken, "a b" contains a
        // space, and "localhost/wms" has no scheme.
        String[][] lCases = {
            {"", "WMS", "http://localhost/wms", "enforcementPointId", "mgmt.error.edit.enforcementPointId.missing"},
            {"WMS", "WMS", "http://localhost/wms", "enforcementPointId", "mgmt.error.edit.enforcementPointId.inuse"},
            {"a b", "WMS", "http://localhost/wms", "enforcementPointId", "mgmt.error.edit.enforcementPointId.format"},
            {"a", "", "http://localhost/wms", "endpointType", "mgmt.error.edit.endpointType.missing"},
            {"a", "WMS", "localhost/wms", "endpointUrl", "mgmt.error.edit.endpointUrl.invalid"}};
        // The same form is reused, but all three fields are reset on every row, so only one value
        // is wrong at a time and exactly one error is expected.
        for (int i = 0; i < lCases.length; i++) {
            lForm.setId(lCases[i][0]);
            lForm.setEndpointType(lCases[i][1]);
            lForm.setEndpointUrl(lCases[i][2]);
            ActionErrors lErrors = lForm.validate(m_mapping, m_request);
            assertEquals(lCases[i][4], 1, lErrors.size());
            assertEquals(lCases[i][4], ((ActionMessage) lErrors.get(lCases[i][3]).next()).getKey());
        }
        // "edit" and "delete" without a selected point must be rejected by the list form's own
        // validation.
        String[] lTypes = {"edit", "delete"};
        for (int i = 0; i < lTypes.length; i++) {
            EnforcementPointMgmtForm lListForm = new EnforcementPointMgmtForm();
            lListForm.setActionType(lTypes[i]);
            ActionErrors lErrors = lListForm.validate(m_mapping, m_request);
            assertEquals("mgmt.error.selectEnforcementPoint",
                    ((ActionMessage) lErrors.get("selectedEnforcementPoint").next()).getKey());
        }
        // No case reaches execute, so the file must be unchanged byte for byte.
        assertEquals(lBefore, text());
    }

    @Test
    public void cancelLeavesConfigurationAndDeleteRemoves() throws Exception {
        String lBefore = text();
        list("edit", "WMS");
        editPage().setEndpointUrl("http://localhost:8093/wms");
        // Cancel forwards "cancel", so submit follows with list("list") and the edited URL is
        // dropped from both file and list.
        assertEquals("cancel", submit("cancel"));
        assertEquals(lBefore, text());
        assertEquals("http://localhost:8092/wms",
                ((EnforcementPointSpec) list(null, null).getEnforcementPoints().get(0)).getEndpoint());
        // After WMS is removed, the form still lists one point; the file is checked only after the
        // following "save".
        assertEquals(1, list("delete", "WMS").getEnforcementPoints().size());
        list("save", null);
        assertFalse(text().contains("id=\"WMS\""));
        // The live configuration loses WMS as well.
        assertNull(m_live.getServiceConfig("Gatekeeper").getEnforcementPointConfig("WMS"));
    }

    @Test
    public void savedPointIsServedByTheGatekeeperUntilDeleted() throws Exception {
        WMSStub lWms = new WMSStub(0, new String[] {"quay"});
        // Jetty's port 0 lets the server pick a free port, read back through getURI below.
        Server lServer = new Server(0);
        WebAppContext lWebApp = new WebAppContext("src/main/webapp", "/security");
        lWebApp.setParentLoaderPriority(true);
        // The web app shares m_live with the actions, so a save through the management pages
        // changes what the running Gatekeeper serves.
        lWebApp.setAttribute(Axis2SecurityConfigUtil.CONFIG_ATTRIBUTE, m_live);
        lServer.setHandler(lWebApp);
        lServer.start();
        try {
            // Puts the running web app's Axis2 configuration context into the shared attribute
            // map, linking the management actions to the services that the requests below reach.
            m_attributes.put(AxisServlet.CONFIGURATION_CONTEXT, lWebApp.getServletContext().getAttribute(AxisServlet.CONFIGURATION_CONTEXT));
            list("add", null);
            editPage().setId("harbour-7");
            editPage().setEndpointType("WMS");
            editPage().setEndpointUrl(lWms.getURL());
            editPage().setSelectedExceptionHandler(DefaultWMSErrorHandler.class.getName());
            assertEquals("success", submit("save"));
            // A saved point is served under /services/ followed by its id, here harbour-7.
            String lService = lServer.getURI() + "/services/harbour-7";
            assertTrue(GatekeeperConnector.getGatekeeperResponse(null, null, "SERVICE=WMS&REQUEST=GetCapabilities", lService,
                    "Get/KVP").toString().contains("<Name>quay</Name>"));
            list("delete", "harbour-7");
            list("save", null);
            // After delete and save, the point's WSDL URL answers 404, so the service is no longer
            // deployed.
            assertEquals(404, ((java.net.HttpURLConnection) new java.net.URL(lService + "?wsdl").openConnection()).getResponseCode());
        } finally {
            lServer.stop();
            lWms.stop();
        }
    }
}
